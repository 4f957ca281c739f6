package app.chat.requestsave;

import android.content.Context;
import android.os.Bundle;

import app.call.intercept.BroadcastSender;
import app.chat.groupsend.MessageSenderInfo;
import app.download.SaveRequest;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.MsgStateDao;
import app.telvivex.db.SaveRequestDao;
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
 * friend A will receive a response message.
 * This receiver class will deals the message which is the response of approval.
 * <p/>
 * Including save file , insert the record into database,  etc
 */
public class RequestSaveMsgReceiver {

    /**
     * Receive the approval message to save messages or files.
     * Save file , insert the record into database, send broadcast, etc
     *
     * @param context          context
     * @param incomingMessage  object received.
     * @param jucoreCallBack   callback notified of the new message
     */
    public void handleRequestSave(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback jucoreCallBack) {
        // Only a response that has a valid authority, a known friend and a stored original message
        // for the meta's objectId is saved. The authority check comes first.
        long friendId = incomingMessage.fromUser.userID;
        Friend friend = AppStateUtil.getFriendById(friendId);
        MessageSenderInfo msgInfo = new MessageSenderInfo();
        msgInfo.resolveAuthority(friendId, context);
        int authorityId = msgInfo.authorityId;
        if (-1 == authorityId || 0 == authorityId) { // data error authorityId , drop the message.

            Logger.logInfo("ReceiverRequestSaveMsg", "authorityId = -1");
            return;
        }

        if (friend == null) {
            Logger.logInfo("ReceiverRequestSaveMsg", "friend null");
            return;
        }
        // objectId points back to the original file message. The lookup is limited to the sender's
        // authority.
        RequestSaveMsgMeta requestSaveMsgMeta = new RequestSaveMsgMeta(incomingMessage.msg.pUTF8_Meta);
        long fileObjectId = requestSaveMsgMeta.objectId;


        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTableOperation.getJoinedMessageByFileObjectIdAndAuthority(fileObjectId, msgInfo.authorityId);
        if (null == chatGroupChatGroupMessage) {
            Logger.logInfo("ReceiverRequestSaveMsg", "chatGroupChatGroupMessage null . objectId = " + fileObjectId);
            return;
        }
        ChatGroup chatGroup = chatGroupChatGroupMessage.cg;

        // set chat group value
        ChatGroupMessage chatGroupMessage = new ChatGroupMessage();
        chatGroupMessage.compositeReceiveAgreeRequestSaveChatGroupMessage(chatGroupChatGroupMessage, requestSaveMsgMeta, incomingMessage, friendId, friend);

        // insert the record into database
        long chatId = ChatGroupMessageTableOperation.saveMessage(chatGroupMessage, context, chatGroup.authorityId, chatGroup.groupType);

        // update data8 to indicate saved message
        long savedMsgFlag = 16L == incomingMessage.msgFlag ? 1L : 0L;
        // Set to 1 only when msgFlag equals exactly 16. A flag with 16 plus other bits still gives
        // 0.
        ChatGroupMessageTableOperation.updateLongColumnById(context, chatId, savedMsgFlag, "data8");

        SaveRequest sr = SaveRequest.getInstance();
        // The case labels are compared against the type of the newly composed message. Other types
        // are only stored and passed to the callback.
        switch (chatGroupMessage.messageType) {
            case 2:
            case 5:
                // The album row is updated before the broadcast and before the background save
                // starts.
                AlbumDataTableOperation.updateFieldByMsgId(chatGroupChatGroupMessage.cgm.jucoreMsgId,
                        context, 4);
                Bundle b = new Bundle();
                b.putLong("msgId", chatGroupChatGroupMessage.cgm.jucoreMsgId);
                BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_APPLY_SAVE_RESULT, context, b);
                sr.saveAlbumItemInBackground(chatGroupChatGroupMessage.cgm.jucoreMsgId, chatGroup.authorityId,
                        context);
                break;
            case 61:
                MsgStateDao.updateState(chatGroupChatGroupMessage.cgm.jucoreMsgId, context, 3);
                Bundle bundle = new Bundle();
                bundle.putLong("msgId", chatGroupChatGroupMessage.cgm.jucoreMsgId);
                BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_APPLY_SAVE_RESULT, context, bundle);
                sr.saveDocumentInBackground(context, chatGroupMessage.message, chatGroup.authorityId);
                break;
            case 60:
                // Keyed by objectId, not jucoreMsgId. Its broadcast uses its own action and the
                // extra "fileObjectId" instead of "msgId".
                SaveRequestDao.updateStatus(requestSaveMsgMeta.objectId, SaveRequestDao.defaultType, context);
                Bundle bundle1 = new Bundle();
                bundle1.putLong("fileObjectId", requestSaveMsgMeta.objectId);
                BroadcastSender.sendBroadcastWithBundle("approve_save_request_bc", context, bundle1);
                sr.saveNoteInBackground(context, chatGroupMessage.message, chatGroup.authorityId);
                break;
            default:
                break;
        }

        // update chatting room or FavoriteRoom to display new message
        if ((msgInfo.role == 0 || msgInfo.role == 1 || -1 == msgInfo.role)
                && chatGroupMessage.aeskeyDecryptFlag == 0) {
            // Only roles 0, 1 and -1, and only when aeskeyDecryptFlag is 0, reach the callback.
            // Otherwise the message stays stored but no callback is made.
            jucoreCallBack.newMessage(chatGroupMessage, chatGroup, null, incomingMessage);
        }
    }

}
