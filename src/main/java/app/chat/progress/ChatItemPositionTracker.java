/*
 * Tracks a signed pixel offset of each chat item from a screen edge, keyed by message id, and
 * marks the message read once scrolling carries it past that edge. moveItems applies each scroll
 * delta to every entry. When the delta covers an entry's offset, it calls the activity's
 * markMessageReadById and drops the entry. The map and the screen height are static, so every
 * instance shares them. activity must be set before any entry reaches its threshold.
 */
package app.chat.progress;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatItemPositionTracker {
    public static ChatItemPositionTracker instance = null;
    /**
     * Entries with value 0 match no branch in moveItems, so they are never changed or removed.
     */
    public static ConcurrentHashMap<Long, Integer> itemHeights = new ConcurrentHashMap<Long, Integer>();
    public static int screenHeight = 0;

    public ChatListViewActivity activity;

    public static synchronized ChatItemPositionTracker getInstance() {
        if (instance == null) {
            instance = new ChatItemPositionTracker();
        }
        return instance;
    }

    public void moveItems(float moveDistance) {
        Log.i("ChatItemPositionInScreen", "map size = " + itemHeights.size());
        // ConcurrentHashMap iterators are weakly consistent, so calling removeItem during this
        // loop does not throw.
        Iterator<Map.Entry<Long, Integer>> iterator = itemHeights.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> entry = iterator.next();
            long messageId = entry.getKey();
            int itemHeight = entry.getValue();

            if (moveDistance < 0) {
                // up ---> down
                if (itemHeight < 0) {
                    // Example: offset -50 with moveDistance -80 is covered, so the message is
                    // marked read and removed; offset -100 with moveDistance -30 becomes -70.
                    if (Math.abs(itemHeight) <= Math.abs(moveDistance)) {
                        Log.i("ChatItemPositionInScreen", "up ---> down =  moveDistance = "
                                + moveDistance + " , itemHeight =" + itemHeight);
                        activity.markMessageReadById(messageId);
                        removeItem(messageId);
                    } else {
                        // The cast drops the fraction: a move of -30.7 adds 30, while the test
                        // above used the full 30.7.
                        itemHeight = itemHeight + (int) Math.abs(moveDistance);
                        itemHeights.put(messageId, itemHeight);
                    }
                } else if (itemHeight > 0) {
                    int distance = screenHeight - itemHeight;
                    // A positive offset is left as it is when the move would carry it past
                    // screenHeight: with screenHeight 1000, offset 300 and move -800, 800 exceeds
                    // 700, so the entry is skipped.
                    if (Math.abs(moveDistance) > distance) {
                        continue;
                    } else {
                        itemHeight = itemHeight + (int) Math.abs(moveDistance);
                        itemHeights.put(messageId, itemHeight);
                    }
                }

            } else if (moveDistance > 0) {
                // down ---> up
                if (itemHeight > 0) {
                    if (itemHeight <= moveDistance) {
                        Log.i("ChatItemPositionInScreen", "down ---> up =  moveDistance = "
                                + moveDistance + " , itemHeight =" + itemHeight);
                        activity.markMessageReadById(messageId);
                        removeItem(messageId);
                    } else {
                        itemHeight = itemHeight - (int) Math.abs(moveDistance);
                        itemHeights.put(messageId, itemHeight);
                    }
                } else if (itemHeight < 0) {
                    // Negative offsets only grow further from zero on this side, so they are never
                    // marked read by an upward move.
                    itemHeight = itemHeight - (int) Math.abs(moveDistance);
                    itemHeights.put(messageId, itemHeight);
                }

            } else {
                // A zero move exits on the first entry and leaves the map unchanged.
                break;
            }
        }
    }

    // remove item from container when reach bottom/top
    public final void removeItem(final long messageId) {
        itemHeights.remove(messageId);
    }

}
