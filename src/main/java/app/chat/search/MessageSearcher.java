/*
 * Steps backwards through keyword search results in a chat list. search fills results from the
 * database for the keyword and scope, and moveToPrevious needs those results to exist. It finds
 * currentMessageId among the results and makes the previous one current, wrapping from the first
 * result to the last. On a wrap it reloads the activity's messages; otherwise it re-highlights in
 * place. The new id goes to the adapter's searchResultIds and the activity before scrolling.
 * Highlighting shows a "next" button on the sender side of the current message's visible row and
 * hides it on the others.
 */
package app.chat.search;

import android.view.View;
import android.widget.ListView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.chat.listview.adapter.ChatListViewAdapter;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class MessageSearcher {
    public ListView listView;
    public ChatListViewAdapter chatViewState;
    public ChatGroupMessageList messageList;
    public List<ChatGroupMessageItem> results;
    public Long currentMessageId;
    public String keyword;
    public ChatListViewActivity activity;
    public int searchScope;

    public MessageSearcher(String keyword, Long currentMessageId,
                           ChatListViewActivity activity, ChatListViewAdapter chatViewState, ListView listView,
                           ChatGroupMessageList messageList, int searchScope) {
        this.keyword = keyword;
        this.currentMessageId = currentMessageId;
        this.activity = activity;
        this.chatViewState = chatViewState;
        this.listView = listView;
        this.messageList = messageList;
        this.searchScope = searchScope;
    }

    public void search() {
        // A null or empty keyword leaves results as it was, so a first call with no keyword leaves
        // it null.
        if (keyword != null && !"".equals(keyword)) {
            results = ChatGroupMessageTableOperation.searchChatGroupMessages(
                    activity, keyword, searchScope);
        }
    }

    public void moveToPrevious() {
        int pos;
        int total = results.size();
        for (int i = 0; i < total; i++) {
            ChatGroupMessageItem gm = results.get(i);
            // If currentMessageId matches no result, the loop ends without changing anything.
            if (currentMessageId != gm.message.id) {
                continue;
            }
            if (i == 0) {
                // Wrap around to the last result
                clearHighlight();
                currentMessageId = results.get(total - 1).message.id;
                updateCurrentId();
                activity.loadChatMessages();
                pos = findCurrentPosition();
                activity.scrollToPosition(pos);
                // The wrap path reloads messages and then reports the activity's messageCount; the
                // non-wrap path does neither.
                activity.notifyCheckFailed(activity.messageCount);
            } else {
                currentMessageId = results.get(i - 1).message.id;
                updateCurrentId();
                // highlightMatch also hides the button on the other visible rows, so the previous
                // match loses its button without a separate clear.
                highlightMatch();
                pos = findCurrentPosition();
                activity.scrollToPosition(pos);
            }
            break;
        }
    }

    public void clearHighlight() {
        View child;
        ChatMessageViewHolder holder;
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        // Walks only the children on screen, indexed from the first visible row.
        for (int i = 0; i <= lastVisible - firstVisible; i++) {
            child = listView.getChildAt(i);
            if (null == child) {
                continue;
            }
            holder = (ChatMessageViewHolder) child.getTag();
            if (null == holder) {
                continue;
            }
            ChatGroupMessage cgm = (ChatGroupMessage) holder.groupLayout.getTag();
            if (cgm.id == currentMessageId) {
                // Own messages (isSelf 1) use the right button and others use the left, matching
                // highlightMatch.
                if (1 == cgm.isSelf) {
                    holder.rightButton.setVisibility(View.GONE);
                } else {
                    holder.leftButton.setVisibility(View.GONE);
                }
            }

        }
    }

    public void highlightMatch() {
        View child;
        ChatMessageViewHolder holder;
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        for (int i = 0; i <= lastVisible - firstVisible; i++) {
            child = listView.getChildAt(i);
            if (null == child) {
                continue;
            }
            holder = (ChatMessageViewHolder) child.getTag();
            if (null == holder) {
                continue;
            }
            ChatGroupMessage cgm = (ChatGroupMessage) holder.groupLayout.getTag();
            if (cgm.id == currentMessageId) {
                if (1 == cgm.isSelf) {
                    holder.rightButton.setVisibility(View.VISIBLE);
                    holder.rightButton.setText(R.string.chat_item_search_next);
                } else {
                    holder.leftButton.setVisibility(View.VISIBLE);
                    holder.leftButton.setText(R.string.chat_item_search_next);
                }
            } else {
                if (1 == cgm.isSelf) {
                    holder.rightButton.setVisibility(View.GONE);
                } else {
                    holder.leftButton.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Returns a 1-based position: a match on the third message gives 3. With no match it returns
     * the list size, for example 5 for five messages.
     */
    public final int findCurrentPosition() {
        int i = 0;
        for (ChatGroupMessage cgm : messageList) {
            ++i;
            if (currentMessageId == cgm.id) {
                break;
            }
        }

        return i;
    }

    public final void updateCurrentId() {
        // searchResultIds is left holding only the current id.
        chatViewState.searchResultIds.clear();
        chatViewState.searchResultIds.add(currentMessageId);
        activity.groupIdValue = currentMessageId;
    }

    /**
     * Replaces the list that findCurrentPosition scans.
     */
    public void setMessageList(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }
}
