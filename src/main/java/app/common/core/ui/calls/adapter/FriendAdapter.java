package app.common.core.ui.calls.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

/**
 * Friends to pick for a VoIP call (ChooseVoipDialFriendActivity). Each row shows the friend's name;
 * its dial area carries the Friend as tag and hands clicks to the screen's dial listener, and the
 * row itself is the Friend for item clicks.
 */
public class FriendAdapter extends BaseAdapter {

    public Context context;
    public View.OnClickListener dialListener;
    public List<Friend> friends = new ArrayList<Friend>();

    public FriendAdapter(Context context, View.OnClickListener dialListener) {
        this.context = context;
        this.dialListener = dialListener;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends != null ? friends : new ArrayList<Friend>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.friends_child_item, parent, false);
        }
        Friend friend = friends.get(position);
        ((TextView) convertView.findViewById(R.id.friends_child_item_name_textview)).setText(friend.getName());
        View dial = convertView.findViewById(R.id.friends_child_dial_relativelayout);
        dial.setTag(friend);
        dial.setOnClickListener(dialListener);
        return convertView;
    }
}
