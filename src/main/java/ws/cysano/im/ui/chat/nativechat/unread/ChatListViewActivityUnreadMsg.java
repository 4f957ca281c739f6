package ws.cysano.im.ui.chat.nativechat.unread;

import android.os.Bundle;
import android.util.DisplayMetrics;

import app.chatgroup.ChatGroupMessageList;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * The chat screen showing only the chat's unread messages (isReadedFlag -2).
 */
public class ChatListViewActivityUnreadMsg extends ChatListViewActivity {

    public static int screenShortSide;
    public static int screenLongSide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenShortSide = Math.min(dm.widthPixels, dm.heightPixels);
        screenLongSide = Math.max(dm.widthPixels, dm.heightPixels);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadChatMessages() {
        if (null == chatGroup) {
            return;
        }
        isLoading = true;
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadUnreadMessages(this, chatGroup.id, chatMode);
        setMessages(list);
        messageCount = list.size();
        isLoading = false;
    }
}
