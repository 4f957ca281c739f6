package app.contacts.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.circle.msg.GroupRequest;
import app.telvivex.db.PhotoDao;
import app.util.AsyncImageLoader;
import app.util.ContactPhotoLoader;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class GroupRequestAdapter extends BaseAdapter {

    private Context context;
    private AsyncImageLoader avatarLoader;
    private ContactPhotoLoader photoLoader;
    private LayoutInflater inflater;
    private ArrayList<GroupRequest> items;
    private View.OnClickListener listener;

    public GroupRequestAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.listener = listener;
        this.photoLoader = new ContactPhotoLoader(context, R.drawable.contact_friend_bg);
        this.avatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
    }

    public void clearItems(){
        if (! items.isEmpty()) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GroupRequest getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies into the adapter's own list; null or empty input leaves it empty.
     */
    public void setItems(ArrayList<GroupRequest> items) {
        if (! this.items.isEmpty()) {
            this.items.clear();
        }
        if (items != null && ! items.isEmpty()) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    final class GroupRequestViewHolder {
        TextView nameText;
        ImageView acceptIcon;
        ImageView avatarView;
        ImageView divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupRequestViewHolder holder;
        if (convertView == null) {
            holder = new GroupRequestViewHolder();
            convertView = inflater.inflate(R.layout.group_request_adapter, null);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.head_icon);
            holder.acceptIcon = (ImageView) convertView.findViewById(R.id.add);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.divider = (ImageView) convertView.findViewById(R.id.diver_imageView);
            convertView.setTag(holder);
        } else {
            holder = (GroupRequestViewHolder) convertView.getTag();
        }
        GroupRequest item = items.get(position);
        // Set both ways because rows are recycled.
        if(position == getCount()-1){
            holder.divider.setVisibility(View.GONE);
        }else{
            holder.divider.setVisibility(View.VISIBLE);
        }
        // The photo id is looked up on every bind and stored on the item. Only a positive id loads
        // an avatar; otherwise the default drawable is set.
        item.photoId = PhotoDao.getPhotoIdByTargetAndType(item.recommendedId, 4, context);
        if (item.photoId > 0) {
            avatarLoader.displayImage(holder.avatarView, item.photoId);
        } else {
            holder.avatarView.setImageResource(R.drawable.contact_friend_bg);
        }
        holder.nameText.setText(item.name);
        // The listener is fixed at construction, so either every row or none gets it. The tag
        // tells it which request was tapped.
        if (listener != null) {
            holder.acceptIcon.setTag(item);
            holder.acceptIcon.setOnClickListener(listener);
        }
        return convertView;
    }
}
