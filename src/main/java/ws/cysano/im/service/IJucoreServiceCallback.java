package ws.cysano.im.service;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

/**
 * What the message handlers report to the core service (CMCoreService implements it and registers
 * it with MessageDispatcher): new chat messages, command messages, friend events and calls.
 */
public interface IJucoreServiceCallback {
    void beDeactived(long userId);

    void newCmdMessage();

    void newCmdMessage(long groupId, int count);

    void newCmdMessageNumsChange(int count);

    void newFriendDelete(long userId);

    void newFriendInviteIn(String message, Friend friend);

    void newFriendInviteResponse(String message, boolean accepted, Friend friend);

    void newFriendResponse(int requestId, boolean accepted, Friend friend);

    void newFriendRequest(int requestId, Friend friend);

    void newMessage(ChatGroupMessage message, ChatGroup group, DownloadAdapter adapter,
            IncomingMessage incomingMessage);

    void newMissedVoipCallNoti(Friend friend);

    void newBriveToMsgNumsChange(int count, ChatGroup group);

    void newVoipCallMessage(int callType, Friend friend);

    boolean briveToSendSmsExtentMax(byte status);

    boolean briveToSendSmsReturnStatus(byte status, long messageId);
}
