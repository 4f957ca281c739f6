/*
 * Shows a list of friends, one row each with a name, an id text and a head image loaded
 * asynchronously. Rows are reused through a FriendViewHolder stored as the view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AsyncImageLoader;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

public class FriendListAdapter2 extends BaseAdapter {

    public ArrayList<Friend> friends;
    public Context context;
    public AsyncImageLoader headLoader;

    public FriendListAdapter2(ArrayList<Friend> friends, Context context) {
        this.friends = friends;
        this.context = context;
        // The loader is given the friend drawable as its default image and loads heads by photo
        // id.
        headLoader = new AsyncImageLoader(context, R.drawable.friend);
    }

    @Override
    public int getCount() {
        return friends == null ? 0 : friends.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //获取数据
        final Friend friend = friends.get(position);
        FriendViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.
                    info_friend_list_item, null);
            holder = new FriendViewHolder();
            holder.headImage = (ImageView) convertView
                    .findViewById(R.id.info_friendlist_item_head_imageview);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.info_friendlist_item_middle_name_textview);
            holder.kexinIdText = (TextView) convertView
                    .findViewById(R.id.info_friendlist_item_middle_kexinId_textview);
            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }

        // A null entry skips binding altogether.
        if (null != friend) {

            //显示好友信息和头像
            holder.nameText.setText(friend.getName());
            // Appending an empty string turns kID into text, so setText receives text rather than
            // a number it could read as a resource id.
            holder.kexinIdText.setText(friend.kID + "");
            headLoader.displayImage(holder.headImage, friend.phoId);
        }

        return convertView;
    }

    public class FriendViewHolder {
        public ImageView headImage;
        public TextView nameText;
        public TextView kexinIdText;
    }
}
