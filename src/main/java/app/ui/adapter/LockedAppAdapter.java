/*
 * Shows a list of apps, each row built from a map holding a Drawable under "Itemlogo" and a name
 * under "Itemname". The constructor copies the given maps into the adapter's own list, and getView
 * binds the logo and name onto a new or recycled row.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;

public class LockedAppAdapter extends BaseAdapter {
    public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    public Context context;

    public class ItemHolder {
        public TextView name;
        public TextView check;
        public ImageView logo;
    }

    /**
     * A null argument leaves the list empty; the list is new, but the maps in it are shared with
     * the caller.
     */
    public LockedAppAdapter(Context context, ArrayList<HashMap<String, Object>> lockedLogos) {
        this.context = context;
        if (lockedLogos != null) {
            items.clear();
            items.addAll(lockedLogos);
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ItemHolder holder = null;

        if (convertView == null) {
            holder = new ItemHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.locked_app_manager_item, null);
            holder.logo = ((ImageView) view.findViewById(R.id.Itemlogo));
            holder.name = ((TextView) view.findViewById(R.id.Itemname));
            holder.check = ((TextView) view.findViewById(R.id.Itemcheck));

            view.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
            view = convertView;
        }

        // Visibility and enabled state are reset on every bind so a reused row cannot stay hidden
        // or disabled.
        holder.logo.setVisibility(View.VISIBLE);
        holder.name.setVisibility(View.VISIBLE);
        holder.check.setVisibility(View.VISIBLE);
        view.setEnabled(true);

        // A missing logo clears the image so a reused row does not show the previous app's icon; a
        // missing name gives empty text.
        Drawable logo = (Drawable) items.get(position).get("Itemlogo");
        if (logo != null)
            holder.logo.setImageDrawable(logo);
        else
            holder.logo.setImageDrawable(null);

        holder.name.setText((String) items.get(position).get("Itemname"));

        return view;
    }
}
