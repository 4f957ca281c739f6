/*
 * Backs a list of password entries to pick from, each row showing only the item's icon and title.
 * Rows are recycled through a SelectItemHolder kept in each view's tag, and setItems swaps in a
 * new list and triggers a redraw.
 */
package app.ui.passwordlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class SelectItemAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<PasswordItem> items;

    public SelectItemAdapter(Context context) {
        super();
        // Empty until setItems is called, so getCount is 0 and getItem at any position throws
        // until then.
        items = new ArrayList<PasswordItem>();
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public PasswordItem getItem(int position) {
        return items.get(position);
    }

    public void setItems(ArrayList<PasswordItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectItemHolder holder;
        // The holder tags the newly inflated view in its constructor. A recycled convertView is
        // taken to come from this adapter and so to carry a SelectItemHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_password_select_item, null);
            holder = new SelectItemHolder(convertView);
        } else {
            holder = (SelectItemHolder) convertView.getTag();
        }
        holder.updateView(getItem(position), position);
        return convertView;
    }

    public class SelectItemHolder {
        public ImageView iconView;
        public TextView nameView;

        public SelectItemHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(this);
        }

        public final void updateView(PasswordItem item, int position) {
            // The title is set as it is, with no fallback for a null or blank value.
            iconView.setBackgroundResource(item.getIconResId(context));
            nameView.setText(item.title);
        }
    }
}
