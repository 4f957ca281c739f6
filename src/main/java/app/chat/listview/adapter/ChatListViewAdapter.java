package app.chat.listview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * The rows of the chat screen (ChatListViewActivity): one per message, own messages on the right
 * with their send state, received ones on the left.
 */
public class ChatListViewAdapter extends BaseAdapter {

    /** row ids (ChatGroupMessage.id) whose file is downloading, with the progress */
    public static ConcurrentHashMap<Long, Integer> downloadingIds = new ConcurrentHashMap<Long, Integer>();

    /** upload/download progress (0-99) by row id */
    public HashMap<Long, Integer> progressById = new HashMap<Long, Integer>();
    /** rows that show the "ask to save" footer */
    public ArrayList<Long> requestSaveIds = new ArrayList<Long>();
    /** rows marked as search hits */
    public ArrayList<Long> searchResultIds = new ArrayList<Long>();

    public final Context context;
    public List<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();

    public ChatListViewAdapter(Context context, List<ChatGroupMessage> messages) {
        this.context = context;
        setMessages(messages);
    }

    public void setMessages(List<ChatGroupMessage> messages) {
        this.messages = messages == null ? new ArrayList<ChatGroupMessage>() : messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatGroupMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).id;
    }

    /** the unread dot of a received message not yet read (isReadedFlag -2) */
    public static void showUnreadMark(ChatGroupMessage msg, ChatMessageViewHolder vh, Context context) {
        if (vh != null && vh.unreadText != null) {
            vh.unreadText.setVisibility(-2 == msg.isReadedFlag ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessageViewHolder vh;
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            vh = new ChatMessageViewHolder();
            vh.dateText = new TextView(context);
            vh.messageText = new TextView(context);
            vh.readText = new TextView(context);
            vh.unreadText = new TextView(context);
            vh.unreadText.setText("\u25CF");
            vh.warningLayout = new android.widget.RelativeLayout(context);
            row.addView(vh.dateText);
            row.addView(vh.messageText);
            row.addView(vh.readText);
            row.addView(vh.unreadText);
            // the "next" button of a search hit (MessageSearcher marks it; it steps to the next hit)
            vh.groupLayout = new android.widget.RelativeLayout(context);
            vh.leftButton = new android.widget.Button(context);
            vh.rightButton = new android.widget.Button(context);
            for (android.widget.Button next : new android.widget.Button[] {vh.leftButton, vh.rightButton}) {
                next.setText(R.string.chat_item_search_next);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof ChatListViewActivity
                                && null != ((ChatListViewActivity) context).searcher) {
                            ((ChatListViewActivity) context).searcher.moveToPrevious();
                        }
                    }
                });
                vh.groupLayout.addView(next);
            }
            row.addView(vh.groupLayout);
            row.setTag(vh);
        } else {
            row = (LinearLayout) convertView;
            vh = (ChatMessageViewHolder) row.getTag();
        }
        ChatGroupMessage msg = getItem(position);
        vh.warningLayout.setTag(msg);
        vh.groupLayout.setTag(msg);
        boolean self = 1 == msg.isSelf;
        boolean hit = searchResultIds.contains(msg.id);
        vh.rightButton.setVisibility(hit && self ? View.VISIBLE : View.GONE);
        vh.leftButton.setVisibility(hit && !self ? View.VISIBLE : View.GONE);
        row.setGravity(self ? Gravity.END : Gravity.START);
        vh.dateText.setText(msg.time);
        vh.messageText.setText(contentOf(msg));
        Integer progress = progressById.get(msg.id);
        if (self) {
            vh.readText.setVisibility(View.VISIBLE);
            vh.readText.setText(progress != null ? progress + "%" : stateOf(msg));
        } else {
            vh.readText.setVisibility(progress != null ? View.VISIBLE : View.GONE);
            vh.readText.setText(progress != null ? progress + "%" : "");
        }
        showUnreadMark(msg, vh, context);
        return row;
    }

    /** the text of a message; a file message shows its file's name */
    public static String contentOf(ChatGroupMessage msg) {
        switch (msg.messageType) {
            case 0:
            case 6:
            case 9:
            case 100:
            case 105:
            case 106:
            case 107:
                return msg.message;
            case 17:
                return msg.message;
            default:
                if (msg.message == null) {
                    return "";
                }
                return null != msg.fileDescribeInfo && !"".equals(msg.fileDescribeInfo) && 6 != msg.messageType
                        && 3 != msg.messageType ? msg.fileDescribeInfo : new File(msg.message).getName();
        }
    }

    /** the send state of an own message: isReadedFlag 10 sending, 0 failed, 3 delivered, 4 read */
    public static String stateOf(ChatGroupMessage msg) {
        switch (msg.isReadedFlag) {
            case 10:
            case 12:
                return "\u2026";
            case 0:
                return "!";
            case 3:
                return "\u2713";
            case 4:
                return "\u2713\u2713";
            default:
                return "";
        }
    }
}
