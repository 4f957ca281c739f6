package app.chat.listview.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;
import app.message.list.ItemViewHolder;
import app.util.ContactNameLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.messages.widget.MessagesCommItemView;

/**
 * The conversation list (ChatActivity) and its search screens: one row per chat, its last message
 * and unread count, drawn by MessagesCommItemView. With filtering on, rows highlight the search
 * keyword; with a compact layout they are the search result rows.
 */
public class MessageListAdapter extends BaseAdapter {

    public final Context context;
    public HashMap<Integer, Integer> unreadCounts;
    public ChatGroupMessageList messages;
    public int recordId;
    public Handler handler;
    public List<ChatGroupMessageItem> items;
    public ContactNameLoader nameLoader;
    public ConcurrentHashMap<Integer, ChatGroupMessageItem> selectedItems = new ConcurrentHashMap<Integer, ChatGroupMessageItem>();
    public boolean filtering;
    public boolean compactLayout;
    public String searchKeyword;
    public boolean paused;

    public MessageListAdapter(Context context, HashMap<Integer, Integer> unreadCounts, ChatGroupMessageList messages,
            int recordId, Handler handler, List<ChatGroupMessageItem> items) {
        this.context = context;
        this.recordId = recordId;
        this.handler = handler;
        this.nameLoader = new ContactNameLoader(context);
        updateData(unreadCounts, messages, items);
    }

    public void updateData(HashMap<Integer, Integer> unreadCounts, ChatGroupMessageList messages,
            List<ChatGroupMessageItem> items) {
        setUnreadCounts(unreadCounts);
        setMessageList(messages);
        setItems(items);
    }

    public void setItems(List<ChatGroupMessageItem> items) {
        this.items = null == items ? new ArrayList<ChatGroupMessageItem>() : items;
    }

    public void setUnreadCounts(HashMap<Integer, Integer> unreadCounts) {
        this.unreadCounts = null == unreadCounts ? new HashMap<Integer, Integer>() : unreadCounts;
    }

    public void setMessageList(ChatGroupMessageList messages) {
        this.messages = null == messages ? new ChatGroupMessageList() : messages;
    }

    public ConcurrentHashMap<Integer, ChatGroupMessageItem> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(ConcurrentHashMap<Integer, ChatGroupMessageItem> selectedItems) {
        this.selectedItems = null == selectedItems ? new ConcurrentHashMap<Integer, ChatGroupMessageItem>() : selectedItems;
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    public void setCompactLayout(boolean compact) {
        this.compactLayout = compact;
    }

    /** the name shown for a chat (a contact's or number's name), by its groupId */
    public String getNameById(String groupId) {
        try {
            return nameLoader.getDisplayName(Long.parseLong(groupId));
        } catch (NumberFormatException e) {
            return groupId;
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        notifyDataSetChanged();
    }

    /** stops the name loader; the adapter is not used afterwards */
    public void release() {
        nameLoader.shutdown();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatGroupMessageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        ChatGroupMessageItem item = items.get(position);
        return null == item.group ? position : item.group.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessagesCommItemView view;
        ItemViewHolder holder;
        if (convertView instanceof MessagesCommItemView && convertView.getTag() instanceof ItemViewHolder) {
            view = (MessagesCommItemView) convertView;
            holder = (ItemViewHolder) convertView.getTag();
        } else {
            view = new MessagesCommItemView(context);
            holder = new ItemViewHolder(view);
            view.setTag(holder);
        }
        view.setUnreadCounts(unreadCounts);
        view.bind(getItem(position), holder, nameLoader, unreadCounts, filtering ? searchKeyword : null);
        // a search result row: the search screens' item click reads its message and chat from these
        // tags and opens the chat at that message (the row leaves the tap to the list)
        view.setId(filtering ? R.id.message_item_layout : View.NO_ID);
        view.setTag(R.id.messages_item_message_textView, getItem(position).message.id);
        view.setTag(R.id.messages_item_count_textView, getItem(position).message.chatGroupId);
        view.setClickable(!filtering);
        return view;
    }
}
