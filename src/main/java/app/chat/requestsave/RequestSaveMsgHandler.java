package app.chat.requestsave;

import android.content.Context;

import app.chat.groupsend.MessageSenderInfo;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.AppStateUtil;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;

/**
 * After friend A request another friend B for approval of data saving,
 * this handler class deals the message which is a request message send from A to B.
 * From friend A's view, A send request message, B receive it.
 * <p/>
 * Including insert the record into database,  etc
 */
public class RequestSaveMsgHandler {
    /**
     * Receive when friend request save message from people.
     * <p/>
     * insert the record into database, notify the callback, etc
     *
     * @param context          context
     * @param incomingMessage  object received
     * @param jucoreCallBack   callback notified of the new message
     */
    public void handleRequestSave(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback jucoreCallBack) {
        // Unlike the receiver, this path does not check friend for null; it is passed to
        // compositeRequestSaveChatGroupMessage as found.
        long friendId = incomingMessage.fromUser.userID;
        Friend friend = AppStateUtil.getFriendById(friendId);
        MessageSenderInfo msgInfo = new MessageSenderInfo();
        msgInfo.resolveAuthority(friendId, context);

        // invalid authorityId, drop the message
        int authorityId = msgInfo.authorityId;
        // 0 is rejected as well, though the log text names only -1.
        if (-1 == authorityId || 0 == authorityId) {
            Logger.logInfo("ReceiverRequestSaveMsg", "authorityId = -1");
            return;
        }

        // insert a records into database
        RequestSaveMsgMeta requestSaveMsgMeta = new RequestSaveMsgMeta(incomingMessage.msg.pUTF8_Meta);
        long fid = requestSaveMsgMeta.objectId;


        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTableOperation.getJoinedMessageByFileObjectIdAndAuthority(fid, msgInfo.authorityId);
        // A request whose original message is not found is dropped without a log entry.
        if (null == chatGroupChatGroupMessage) {
            return;
        }
        ChatGroup chatGroup = chatGroupChatGroupMessage.cg;
        ChatGroupMessage chatGroupMessage = new ChatGroupMessage();

        // set value
        chatGroupMessage.compositeRequestSaveChatGroupMessage(chatGroupChatGroupMessage, requestSaveMsgMeta, incomingMessage, friendId, friend);
        long id = ChatGroupMessageTableOperation.saveMessage(chatGroupMessage, context, chatGroup.authorityId, chatGroup.groupType);

        // update data8 to indicate saved message
        long savedMsgFlag = 16L == incomingMessage.msgFlag ? 1L : 0L;
        // 1 only when msgFlag equals exactly 16, otherwise 0.
        ChatGroupMessageTableOperation.updateLongColumnById(context, id, savedMsgFlag, "data8");

        // pass the new message to the callback
        if ((msgInfo.role == 0 || msgInfo.role == 1 || -1 == msgInfo.role)
                && chatGroupMessage.aeskeyDecryptFlag == 0) {
            jucoreCallBack.newMessage(chatGroupMessage, chatGroup, null, incomingMessage);
        }
    }

}
