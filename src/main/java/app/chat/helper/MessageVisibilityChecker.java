package app.chat.helper;

import android.widget.Adapter;
import android.widget.ListView;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Whether a message's row is on screen in the chat list.
 */
public class MessageVisibilityChecker {

    public boolean isMessageVisible(ListView listView, ChatGroupMessage message) {
        if (null == listView || null == message) {
            return false;
        }
        Adapter adapter = listView.getAdapter();
        if (null == adapter) {
            return false;
        }
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = Math.max(0, first); i <= last && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item == message
                    || (item instanceof ChatGroupMessage && ((ChatGroupMessage) item).id == message.id)) {
                return true;
            }
        }
        return false;
    }
}
