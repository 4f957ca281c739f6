/*
 * Callback contract for group chat events: group changes with a code, file download results with
 * their message and adapter, connection loss and recovery, member status, pause and resume, and a
 * yes/no check whether a group message can be handled.
 */
package app.call.intercept;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

public interface ChatGroupListener {

    void onGroupChanged(int code, ChatGroup chatGroup);

    void onGroupFileDownload(String path, String circleId, long msgId, int code, int origin,
                             DownloadAdapter arc, ChatGroupMessage message);

    void onReconnect();

    void onDisconnect();

    void onMemberStatus(byte status, long userId);

    void onPause2();

    void onResume2();

    boolean canHandleGroupMessage(ChatGroup group, ChatGroupMessage dtMessage);
}
