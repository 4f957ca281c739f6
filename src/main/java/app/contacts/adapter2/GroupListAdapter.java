package app.contacts.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.friends.GroupInfo;
import app.friends.GroupList;
import app.session.UserSession;
import app.util.BitmapUtils;

import java.util.HashMap;

import ws.cysano.burnerline.R;

public class GroupListAdapter extends BaseAdapter {

    private GroupList groups;
    private Context context;

    private LayoutInflater inflater;
    private View.OnClickListener itemClickListener;
    /**
     * Maps a group's circleId to its unread count. Groups missing from the map show no badge.
     */
    private HashMap<Long, Integer> selectedMap;

    public GroupListAdapter(Context context, GroupList groups, View.OnClickListener clickListener, HashMap<Long, Integer> selectedMap) {
        this.context = context;
        this.groups = groups;
        this.itemClickListener = clickListener;
        this.selectedMap = selectedMap;
        inflater = LayoutInflater.from(context);
    }

    class GroupViewHolder {
        TextView nameText;
        ImageView messageIcon;
        FrameLayout badgeLayout;
        TextView badgeCount;
        ImageView avatarView;
        ImageView divider;
    }

    @Override
    public GroupInfo getItem(int position) {
        // No bounds check here; the position goes straight to GroupList.get.
        return groups.get(position);
    }
    
    public void updateData(GroupList groups, HashMap<Long, Integer> selectedMap) {
    	this.groups = groups;
        this.selectedMap = selectedMap;
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        GroupViewHolder holder;
        if (v == null) {
            // Generate a new row
            holder = new GroupViewHolder();
            v = inflater.inflate(R.layout.group_listview_item, null);
            holder.avatarView = (ImageView) v.findViewById(R.id.group_listview_item_imageView);
            holder.nameText = (TextView) v.findViewById(R.id.group_listview_item_textview);

            holder.badgeLayout = (FrameLayout) v.findViewById(R.id.group_listview_item_framelayout);
            holder.messageIcon = (ImageView) v.findViewById(R.id.group_listview_item_message_imageView);
            holder.badgeCount = (TextView) v.findViewById(R.id.group_listview_item_messagecount_textview);
            holder.divider = (ImageView) v.findViewById(R.id.divide_line);
            // save the view's reference in the wrapper
            v.setTag(holder);
        } else {
            holder = (GroupViewHolder) v.getTag();
        }
        try {
            GroupInfo group = getItem(position);
            // Set both ways because a recycled last row may later be bound to a middle position.
            if(position == groups.size() -1){
                holder.divider.setVisibility(View.GONE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }
            Bitmap bitmap = group.getPhoto();
            if (bitmap != null) {
                Bitmap toPng = BitmapUtils.toRoundedBitmap(bitmap, 2000);
                holder.avatarView.setImageBitmap(toPng);
            } else {
                holder.avatarView.setImageResource(R.drawable.circle);
            }

            // The circleId tag tells the shared click listener which group was tapped. The
            // listener sits on the badge layout, not on the row.
            holder.badgeLayout.setTag(group.circleId);
            holder.badgeLayout.setOnClickListener(itemClickListener);

            holder.nameText.setText(group.groupName);
            if (selectedMap.containsKey(group.circleId)) {
                int unReadMessageCount = selectedMap.get(group.circleId);
                if (unReadMessageCount == 0) {
                    holder.badgeCount.setVisibility(View.GONE);
                } else {
                    String badge = "";
                    // Example: 150 shows "99+" and 42 shows "42".
                    if (unReadMessageCount > 99) {
                        badge = "99+";
                    } else {
                        badge = unReadMessageCount + "";
                    }
                    holder.badgeCount.setVisibility(View.VISIBLE);
                    holder.badgeCount.setText(badge);
                    holder.badgeCount.setPadding(3, 0, 3, 0);
                }
            } else {
                holder.badgeCount.setVisibility(View.GONE);
            }

            // Rows with inviteState 1 and a nonzero ownerId other than the current user get the
            // highlight colour. Every other row is reset to the normal colour, because rows are
            // recycled.
            if(group.inviteState == 1 &&
                    group.ownerId != 0 &&
                    group.ownerId != UserSession.getInstance().getSettingsStore().userId){
                v.setBackgroundColor(context.getResources().getColor(R.color.color_e6f6ff));
            }else{
                v.setBackgroundColor(context.getResources().getColor(R.color.chat_item_listview_pressed_no));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

}
