package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.burnerline.R;

/**
 * Lists ringtone names and puts a check mark on the row at the selected position. A spacer view is
 * shown on every row whose title text equals the first entry's name. The selection is set at
 * construction or through setSelectedIndex, and rows pick it up the next time they are bound.
 */
public class NotificationRingtoneAdapter extends BaseAdapter {
    public String[] ringtones = null;
    /**
     * Overwritten by the constructor, so the initial 1 only matters before construction finishes.
     */
    public int selectedIndex = 1;
    public Context context;
    public LayoutInflater inflater;

    public NotificationRingtoneAdapter(Context context, String[] records, int selectedIndex) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.ringtones = records;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Only stores the index; visible rows keep their old check mark until the list rebinds them,
     * for example after notifyDataSetChanged.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        if (ringtones == null)
            return 0;

        return ringtones.length;
    }

    @Override
    public Object getItem(int position) {
        return ringtones[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_rington_listview_item, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.notification_rington_textview);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.notification_rington_imageview);
            holder.nullSpaceText = (TextView) convertView.findViewById(R.id.notification_rington_null_space);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleText.setText(ringtones[position]);

        // The comparison is by text, not position, so a later entry with the same name as the
        // first one also shows the spacer.
        if (holder.titleText.getText().equals(ringtones[0])) {
            holder.nullSpaceText.setVisibility(View.VISIBLE);
        } else {
            holder.nullSpaceText.setVisibility(View.GONE);
        }

        if (position == selectedIndex) {
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so titles line up whether
            // or not a row is selected.
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView titleText;
        public ImageView checkImage;
        public TextView nullSpaceText;
    }

}
