/*
 * Renders call records as rows in one of two layouts, chosen once by showFriendView. The compact
 * layout has time, duration and a call-back button; the fuller one adds avatar, name, number and a
 * selection badge. getView builds or reuses a row holder, then binds the direction icon, button
 * tag, time, status text and colors. The call-back button carries a tag written during binding,
 * which the shared click listener parses to call a friend by id or dial a raw number. Properties
 * that vary per record are set on both branches, so recycled rows do not keep a previous record's
 * look.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callhistory.CallRecord;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.AsyncImageLoader;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

public class CallHistoryAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes made by the caller appear on the next rebind.
     */
    public List<CallRecord> calls;

    public ContentResolver contentResolver;
    public ImageLoader friendAvatarLoader;
    public AsyncImageLoader strangerAvatarLoader;

    public ContactPhotoLoader avatarLoader;

    /**
     * Fixed at construction; it picks the inflated layout and guards every access to holder fields
     * that exist only in the fuller layout.
     */
    public boolean showFriendView;

    public Activity activity;

    /**
     * Shared by every call-back button. The tag has the form state_value, built in getView: "1_42"
     * is parsed to friend id 42 and looked up in the session's friend list, while any other state,
     * such as "0_5551234", dials the second part directly as a number.
     */
    public View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            String[] parameter = tag.split("_");
            if (parameter[0].equals("1")) {
                long id;
                id = Long.parseLong(parameter[1]);

                Friend friend = UserSession.getInstance().getOwnFriends().getFriendById(id);
                // The flag is raised before the verification check, so it stays set even when the
                // dialog is shown instead of a call.
                UserSession.getInstance().getBillingHelper().sCall = true;
                // Without a verified number no call is placed and a one-button dialog is shown
                // instead.
                if (UserSession.getOrCreate(activity).hasVerifiedNumber) {
                    PhoneCallUtil.callFriend(activity, friend, friend.getName());
                } else {
                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setTitle(R.string.net_error_title);
                    dialog.setMessage(R.string.net_error2);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                }
            } else {
                String phoneNumber = parameter[1];
                PhoneCallUtil.callNumber(activity, phoneNumber);
            }
        }
    };

    /**
     * The friend and stranger loaders are built here with the same placeholder drawable;
     * avatarLoader comes from the caller.
     */
    public CallHistoryAdapter(List<CallRecord> callHistory, boolean showFriendView, ContactPhotoLoader avatarLoader, Activity activity) {
        this.calls = callHistory;

        this.activity = activity;
        this.contentResolver = activity.getContentResolver();
        this.showFriendView = showFriendView;
        this.avatarLoader = avatarLoader;

        this.friendAvatarLoader = new ImageLoader(activity, R.drawable.friend);
        this.strangerAvatarLoader = new AsyncImageLoader(activity, R.drawable.friend);
    }

    @Override
    public int getCount() {
        if (calls == null) {
            return 0;
        } else {
            return calls.size();
        }
    }

    /**
     * getItem returns null and getItemId returns 0 for every row, so callers needing the record
     * read calls directly.
     */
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
        CallHistoryHolder holder = null;
        // A row is inflated only when none is offered for reuse; the holder goes into the view's
        // tag so later calls skip findViewById.
        if (convertView == null) {
            holder = new CallHistoryHolder();
            // In this compact layout icon, nameView, phoneView, badge and headLayout stay null,
            // which is why binding touches them only when showFriendView is true.
            if (!showFriendView) {
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.call_history_this_item, null);
                holder.callBackButton = (ImageView) convertView
                        .findViewById(R.id.call_history_this_item_call_back_imageView);
                // The listener is attached once per inflated row; what it acts on comes from the
                // tag that is reset on every bind.
                holder.callBackButton.setOnClickListener(callClickListener);
                holder.callIcon = (ImageView) convertView
                        .findViewById(R.id.call_history_item_call_icon_imageview);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.call_history_item_time_textview);
                holder.talkTimeView = (TextView) convertView
                        .findViewById(R.id.call_history_item_talk_time_textview);
                convertView.setTag(holder);
            } else {
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.call_history_item, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.call_history_item_icon_imageView);
                holder.headLayout = (RelativeLayout) convertView
                        .findViewById(R.id.contacts_item_head_relativelayout);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.call_history_item_name_textview);
                holder.phoneView = (TextView) convertView
                        .findViewById(R.id.call_history_item_phone_textview);
                holder.callBackButton = (ImageView) convertView
                        .findViewById(R.id.call_history_item_call_back_imageView);
                holder.callBackButton.setOnClickListener(callClickListener);
                holder.badge = (ImageView) convertView
                        .findViewById(R.id.small_badge_imageView);
                holder.callIcon = (ImageView) convertView
                        .findViewById(R.id.call_history_item_call_icon_imageview);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.call_history_item_time_textview);
                holder.talkTimeView = (TextView) convertView
                        .findViewById(R.id.call_history_item_talk_time_textview);
                convertView.setTag(holder);
            }
        } else {
            holder = (CallHistoryHolder) convertView.getTag();
        }

        CallRecord call = calls.get(position);
        if (showFriendView) {
            // Badge visibility is set both ways because a reused row may still show the previous
            // record's badge.
            if (call != null && call.selected) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }
        if (showFriendView) {
            // A visible value of 0 takes the photo from the caller's avatarLoader keyed by
            // startTime; any other value loads from the friend loader's disk cache keyed by
            // groupId.
            if (call.visible == 0) {
                avatarLoader.requestPhoto(holder.icon, call.startTime);
            } else {
                friendAvatarLoader.setImageWithDiskCache(holder.icon, call.groupId);
            }
            holder.nameView.setText(call.displayName);
            // phoneView shows a number only when friendId is 0. For other friends the icon gets a
            // further load from strangerAvatarLoader after the one above.
            if (call.friendId == 0) { // is a stranger
                holder.phoneView.setText(call.phoneNumber);
            } else {
                // Clearing the text matters for reused rows that last showed a number.
                holder.phoneView.setText("");
                strangerAvatarLoader.displayImage(holder.icon, call.startTime);
            }
        }

        // Directions 1 and 4 get the incoming icon and everything else the outgoing one; the
        // missed check further down can replace either.
        switch (call.direction) {
            // in incoming
            case 1:
            case 4:
                holder.callIcon
                        .setBackgroundResource(R.drawable.ic_calllog_incomming);
                break;
            default:
                // out going
                holder.callIcon
                        .setBackgroundResource(R.drawable.ic_calllog_outgoing);
                break;
        }
        // Builds the tag the click listener parses: state 1 pairs with friendId, any other state
        // with phoneNumber. Example: state 2 with number 5551234 gives "2_5551234", which the
        // listener dials as a number.
        if (call.state == 1) {
            holder.callBackButton.setTag(call.state + "_"
                    + call.friendId);
        } else {
            holder.callBackButton.setTag(call.state + "_"
                    + call.phoneNumber);
        }

        holder.timeView.setText(TextUtil.formatTimeForDisplay(call.sortKey,
                activity, false));
        // callType 1 is checked first, so a record that also has direction 4 shows the missed
        // text; otherwise the status string is shown as it is.
        if (call.callType == 1) {
            holder.talkTimeView.setText(R.string.missed);
        } else if (call.direction == 4) {
            holder.talkTimeView.setText(R.string.decline);
        } else {
            holder.talkTimeView.setText(call.status);
        }

        // Same condition as the missed and declined texts above: the missed icon replaces the one
        // set by the direction switch and the texts turn red. The else branch restores the normal
        // colors, which a recycled row would otherwise keep from a red record.
        if (call.callType == 1
                || call.direction == 4) {
            holder.callIcon.setBackgroundResource(R.drawable.ic_calllog_missed);
            if (showFriendView) {
                holder.phoneView.setTextColor(activity.getResources().getColor(R.color.red));
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.red));
            }
            holder.timeView.setTextColor(activity.getResources().getColor(R.color.red));
            holder.talkTimeView.setTextColor(activity.getResources().getColor(R.color.red));
        } else {
            if (showFriendView) {
                holder.phoneView.setTextColor(activity.getResources().getColor(R.color.friends_black));
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.friends_black));
            }
            holder.timeView.setTextColor(activity.getResources().getColor(R.color.call_history_gray));
            holder.talkTimeView.setTextColor(activity.getResources().getColor(R.color.call_history_gray));
        }
        return convertView;
    }

    /**
     * Cached child views of one row; which fields are filled depends on the layout chosen by
     * showFriendView.
     */
    public class CallHistoryHolder {
        public RelativeLayout headLayout;
        public ImageView icon;
        public TextView nameView;
        public TextView phoneView;
        public ImageView badge;
        public ImageView callBackButton;
        public ImageView callIcon;
        public TextView timeView;
        public TextView talkTimeView;
    }
}
