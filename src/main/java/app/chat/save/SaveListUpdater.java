/*
 * Manages "request save" marks on chat list rows that share a fileObjectId. applySaveRequest looks
 * for another message in the loaded list with the same file and no save flag. When it finds one,
 * it scrolls to it; otherwise it rebuilds the list from the database and scrolls to the top. It
 * then records that message's id in the adapter's requestSaveIds and shows the footer hint on its
 * row. removeSaveRequest hides the hint, drops the id and scrolls to a copy that does carry a save
 * flag. Positions returned by the duplicate searches are 1-based, and the hint only changes on
 * rows currently on screen.
 */
package app.chat.save;

import android.view.View;
import android.widget.ListView;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.chat.listview.adapter.ChatListViewAdapter;
import app.chatgroup.ChatGroupMessageList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class SaveListUpdater {

    public static void removeSaveRequest(ChatGroupMessage msg,
                                         ListView listView, ChatGroupMessageList messageList,
                                         ChatListViewActivity activity, ChatListViewAdapter chatViewState) {
        setSaveHintVisible(msg, listView, false);
        chatViewState.requestSaveIds.remove(Long.valueOf(msg.id));
        scrollToDuplicate(listView, msg, messageList, activity);
    }

    public static void applySaveRequest(ChatGroupMessage msg,
                                        ListView listView, ChatGroupMessageList messageList,
                                        int width, ChatListViewActivity activity, ChatListViewAdapter chatViewState) {
        DuplicateMatch dup = findDuplicateBefore(msg, listView, messageList);
        ChatGroupMessage targetMsg;
        int handle;
        if (dup == null) {
            // No loaded copy found: reload the list around the stored message
            targetMsg = ChatGroupMessageTableOperation.getUnlockedByFileObjectId(
                    null, msg.fileObjectId, width);
            ChatGroupMessageList list = new ChatGroupMessageList();
            // The activity, its rebuilt adapter and its cache manager all receive the same new
            // list, and the view jumps to position 0.
            list.removeMessages(targetMsg.id, width);
            activity.setMessages(list);
            activity.initAdapter();
            activity.notifyCheckFailed(list.size());
            activity.cacheManager.setMessages(list);
            activity.scrollToPosition(0);
        } else {
            // The position is 1-based, so a match on the first list item scrolls to 1.
            handle = dup.position;
            targetMsg = dup.message;
            activity.scrollToPosition(handle);
        }
        // Runs after either branch, so the hint is applied to whichever message was chosen,
        // whether it came from the loaded list or from the database.
        chatViewState.requestSaveIds.add(targetMsg.id);
        setSaveHintVisible(targetMsg, listView, true);
    }

    public static void scrollToDuplicate(ListView listView, ChatGroupMessage msg,
                                         ChatGroupMessageList messageList, ChatListViewActivity activity) {
        DuplicateMatch match = findDuplicateAfter(msg, listView, messageList);
        if (match != null) {
            activity.scrollToPosition(match.position);
        }
    }

    public static void setSaveHintVisible(ChatGroupMessage msg, ListView listView, boolean visible) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        // getChildAt indexes from the first visible row, so rows 10 to 14 on screen are children 0
        // to 4 (lastVisible - firstVisible + 1 children).
        for (int i = 0; i <= lastVisible - firstVisible; i++) {
            View child = listView.getChildAt(i);
            if (child == null) {
                continue;
            }
            // Children without a view holder tag are skipped; a tag of another type would fail the
            // cast.
            ChatMessageViewHolder holder = (ChatMessageViewHolder) child.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage childMsg = (ChatGroupMessage) holder.groupLayout.getTag();
            // Rows are matched by message id, and the loop stops at the first match.
            if (childMsg.id != msg.id) {
                continue;
            }
            if (visible) {
                holder.footerText.setVisibility(View.VISIBLE);
                holder.footerText.setText(R.string.chat_item_request_save_back);
            } else {
                holder.footerText.setVisibility(View.GONE);
            }
            break;
        }
    }

    public static DuplicateMatch findDuplicateBefore(ChatGroupMessage msg,
                                                     ListView listView, ChatGroupMessageList messageList) {
        int idx = 0;
        for (ChatGroupMessage item : messageList) {
            idx++;
            // Skips messages with a different file and the message itself, so a message never
            // matches itself.
            if (item.fileObjectId != msg.fileObjectId || item.id == msg.id) {
                continue;
            }
            // Only copies with a zero requestSaveFlag qualify here; findDuplicateAfter takes the
            // opposite case.
            if (item.requestSaveFlag != 0) {
                continue;
            }
            // idx is raised before the tests, so the third item in the list yields position 3.
            return new DuplicateMatch(idx, item);
        }
        return null;
    }

    public static DuplicateMatch findDuplicateAfter(ChatGroupMessage msg,
                                                    ListView listView, ChatGroupMessageList messageList) {
        int idx = 0;
        for (ChatGroupMessage item : messageList) {
            idx++;
            if (item.fileObjectId != msg.fileObjectId || item.id == msg.id) {
                continue;
            }
            // Only copies that already carry a save flag qualify.
            if (item.requestSaveFlag == 0) {
                continue;
            }
            return new DuplicateMatch(idx, item);
        }
        return null;
    }

    /**
     * Pairs the 1-based list position of a match with the matched message.
     */
    public static class DuplicateMatch {
        public int position;
        public ChatGroupMessage message;

        public DuplicateMatch(int position, ChatGroupMessage message) {
            this.position = position;
            this.message = message;
        }
    }
}
