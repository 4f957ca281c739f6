/*
 * Routes each incoming message, by its type and subtype, to a handler that reads the message meta,
 * finds or creates the local ChatGroup, and writes message rows through
 * ChatGroupMessageTableOperation. dispatchMessage is the entry point. File and voice handlers
 * resolve the sender's authority, build the group with buildChatGroup, save the composed
 * ChatGroupMessage, mark offline rows, then hand a download task to DownloadAdapter. Command
 * handlers parse the meta as a JSON array to update delivery, read and lock columns, or to delete
 * and recall rows, then cancel notifications, post a refresh and broadcast the affected ids. The
 * methods keep no fields: all state lives in the database, UserSession and the Android services
 * they call.
 */
package app.chat.groupsend;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import app.chat.requestsave.RequestSaveMsgHandler;
import app.chat.requestsave.RequestSaveMsgReceiver;
import app.chat.groupsync.BlockMessageSync;
import app.chat.util.DateTimeUtils;
import app.chat.util.MessageDeduplicator;
import app.util.AppStateUtil;
import app.util.HandlerManager;
import app.util.Logger;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.session.UserSession;
import app.chatgroup.ChatGroupMember;
import app.download.MessageSender;
import app.call.intercept.BroadcastSender;
import app.message.secure.DeleteMessageHandler;
import app.message.secure.KeyExchangeMessage;
import app.message.secure.SecretChatInfo;
import app.message.secure.SessionHeader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.FileVoiceMsgMeta;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

// Dispatches incoming messages to the handler for their type.

public class IncomingMsgHandler {

    /**
     * Bad JSON in the meta is printed and the method returns before touching the database. Subtype
     * 2 is a single read receipt and subtype 9 a batch passed to handleBatchMsgs. Any other
     * subtype is parsed and then ignored.
     */
    public static void handleReadFlagMsg(int subProtoType, IncomingMessage inMsg, Context context, IJucoreServiceCallback callback) {
        JSONArray contentArray = null;
        try {
            contentArray = new JSONArray(new String(inMsg.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        long senderId = inMsg.fromUser.userID;
        switch (subProtoType) {
            case 2:
                // The message id sits at index 1 here, while the other commands read index 0.
                // optLong yields 0 when the entry is missing or not numeric.
                long singleMsgId = contentArray.optLong(1);
                Logger.logInfo("MsgInManage ReadFlag", "msgId = " + singleMsgId + " userId = " + senderId);
                MessageDeduplicator dedupe = new MessageDeduplicator();
                // The duplicate check keys on the message id and the sender, so a repeated receipt
                // returns before the read count is raised a second time.
                if (dedupe.isDuplicateGroupMessage(context, singleMsgId, senderId)) {
                    return;
                }
                // The count is raised before the self message is looked up, so it changes even
                // when no own message with this id is found.
                ChatGroupMessageTableOperation.incrementReadedCount(context, singleMsgId, 4);
                // if lock level is time, update lock begin time
                ChatGroupMessage selfMsg = ChatGroupMessageTableOperation.getSelfMessageByMsgId(context, singleMsgId);
                if (selfMsg != null) {
                    if (1 == selfMsg.lockLevel) {
                        Logger.logInfo("update LockBeginTime :::: msgId ==============", " msgId=" + singleMsgId);
                        // The lock start uses the local clock in Unix seconds, whereas the read
                        // time stored below comes from the sender's message timestamp.
                        ChatGroupMessageTableOperation.setLockBeginTimeBySelfMsgId(context, singleMsgId, DateTimeUtils.nowUnixSeconds());
                    }
                }
                // The sender's timestamp is formatted into a date-time long and written to the
                // senderReceivedReceiverReadTime column of the own message.
                ChatGroupMessageTableOperation.updateColumnBySelfMsgId(context, singleMsgId, DateTimeUtils.formatEpochSecondsDateTimeLong(inMsg.msgTimestamp), "senderReceivedReceiverReadTime");
                if (callback != null) {
                    callback.newCmdMessage();
                }
                break;

            case 9:
                handleBatchMsgs(contentArray, senderId, context, callback, inMsg.msgFlag);
                break;

            default:
                break;
        }
    }

    /**
     * Collects messages whose requestSaveFlag is 10 and whose fileObjectId is nonzero, then
     * deletes their rows keyed by file object id in one batch call. For a list with no such
     * messages, no database call is made. For example, flags [10, 10, 0] with object ids [5, 0, 9]
     * select only the first message.
     */
    public static void saveFileMessages(ArrayList<ChatGroupMessage> msgArray){
        ArrayList<ChatGroupMessage> fileArray = new ArrayList<>();
        //get all request save message
        for (ChatGroupMessage msg : msgArray) {
            if (10 == msg.requestSaveFlag && 0 != msg.fileObjectId) {
                fileArray.add(msg);
            }
        }
        if (fileArray.size() > 0) {
            ChatGroupMessageTableOperation.batchDeleteByFileObjectIdAndReceiverMiddle(fileArray);
        }
    }

    /**
     * The lookup depends on the type. Type 0 matches group id, type and authority. Type 10 matches
     * the owner given by Usrid. Every other type matches id and type only. When nothing is found,
     * a new row is inserted: type 10 starts with lastLockLevel 3 and lastLockTime 0, and other
     * types start with 1 and 5. For example, buildChatGroup(ctx, 42, 1, 2, 7) with no stored row
     * inserts groupId "42", owner "7" and authority 2.
     */
    public static ChatGroup buildChatGroup(Context context, long inMsgGrpID, int inMsgType, int inMsgAuthrty, long Usrid) {
        ChatGroup cg;
        if(inMsgType == 0)
            cg = ChatGroupTable.getByGroupIdTypeAuthority(context, inMsgGrpID, inMsgType, inMsgAuthrty);
        else if(10 == inMsgType)
            cg = ChatGroupTable.getOwnedGroup(context, inMsgGrpID, Usrid, inMsgType);
        else
            cg = ChatGroupTable.getByGroupIdAndType(context, inMsgGrpID, inMsgType);
        if(cg == null) {
            Logger.logInfo("buildChatGroupObject", "cg create");
            cg = new ChatGroup();
            cg.groupType = inMsgType;
            // Ids are kept as strings, and the file and voice handlers later parse groupOwnerId
            // and groupId back with Long.parseLong.
            cg.groupId = inMsgGrpID + "";
            cg.authorityId = inMsgAuthrty;
            cg.groupOwnerId = Usrid + "";
            if(10 == inMsgType) {
                cg.lastLockLevel = 3;
                cg.lastLockTime = 0;
            } else
            {
                cg.lastLockLevel = 1;
                cg.lastLockTime = 5;
            }
            // The returned row id is stored so callers can use cg.id for later column updates.
            cg.id = ChatGroupTable.insert(cg, context);
        } else if (inMsgType == 0) {
            // For an existing direct-chat group whose isReadAlertReceivedShow is 1, column data6
            // is reset to "0" on each new message.
            if (1 == cg.isReadAlertReceivedShow) {
                ChatGroupTable.updateStringColumn(context, cg.id, "0", "data6");
            }
        }
        Logger.logInfo("buildChatGroupObject", cg.toString());
        return cg;
    }

    /**
     * The pipeline runs in order: resolve authority, parse the file meta, reject unauthorised
     * senders, build or find the group, compose and save the message, then create the download
     * task. Chat types 0, 1, 2 and 3 are handled. Types 2 and 3 fall back to targetID when groupId
     * is 0, and types 1 to 3 need a non-null version.
     */
    public static void handleFileMsg(Context context, IncomingMessage inMsg, IJucoreServiceCallback callback) {
        long senderId = inMsg.fromUser.userID;
        Logger.logInfo("MsgInManage dealFileMsg+++++++++++++++++++++++++++++ sender user id", senderId + "");

        MessageSenderInfo sender = new MessageSenderInfo();
        sender.resolveAuthority(senderId, context);
        FileMsgMeta fileMetaPtr = new FileMsgMeta(inMsg.msg.pUTF8_Meta);

        // For direct chats the sender is added as a friend if absent, and an authority of -1 or 0
        // stops the message before anything is stored.
        if (fileMetaPtr.chatType == 0) {
            sender.addFriendIfMissing(senderId, fileMetaPtr.publidUsrID, context);
            if (-1 == sender.authorityId || 0 == sender.authorityId) {
                Logger.logInfo("MsgInManage", "dealFileMsg authorityId = -1");
                return;
            }
        }

        if (1 == fileMetaPtr.chatType || 3 == fileMetaPtr.chatType || 2 == fileMetaPtr.chatType) {
            if (3 == fileMetaPtr.chatType || 2 == fileMetaPtr.chatType) {
                if (fileMetaPtr.groupId == 0) {
                    fileMetaPtr.groupId = fileMetaPtr.targetID;
                }
                // Chat type 3 asks for the role with group type 31, and chat type 2 with 32.
                int chatgroupType = 3 == fileMetaPtr.chatType ? 31 : 32;
                sender.resolveGroupRole(fileMetaPtr.groupId, context, chatgroupType);
                if (-1 == sender.authorityId || 0 == sender.authorityId) {
                    Logger.logInfo("MsgInManage", "mix or circle chat authrorityId = -1");
                    return;
                }
            }
            // Group-kind metas without a version are dropped here, after the authority check.
            if (null == fileMetaPtr.version) {
                Logger.logInfo("MsgInManage", "dealFileMsg old circle");
                return;
            }
        }

        ChatGroup chatGrp = null;
        switch (fileMetaPtr.chatType) {
            case 0:
                // A direct chat uses the sender's id as both the group id and the owner id, so
                // each peer maps to one type-0 group.
                chatGrp = buildChatGroup(context, senderId, 0, sender.authorityId, senderId);
                break;
            case 1:
                chatGrp = buildChatGroup(context, fileMetaPtr.groupId, 1, sender.authorityId, senderId);
                break;
            case 2:
                if (fileMetaPtr.groupId == 0)
                    fileMetaPtr.groupId = fileMetaPtr.targetID;
                chatGrp = buildChatGroup(context, fileMetaPtr.groupId, 2, sender.authorityId, senderId);
                ChatGroupMember member = new ChatGroupMember();
                member.recordInvite(chatGrp, senderId, fileMetaPtr.publidUsrID);
                break;
            case 3:
                if (fileMetaPtr.groupId == 0)
                    fileMetaPtr.groupId = fileMetaPtr.targetID;
                // Circles take their owner id from effectiveUserId rather than the raw sender id.
                long circleOwnerId = sender.effectiveUserId(senderId);
                chatGrp = buildChatGroup(context, fileMetaPtr.groupId, 3, sender.authorityId, circleOwnerId);
                break;
        }

        // Only chat type 1 can reach this point with authority -1, because types 0, 2 and 3
        // returned earlier on -1. Such a sender takes the authority stored on the group.
        if (-1 == sender.authorityId) {
            sender.authorityId = chatGrp.authorityId;
        }
        ChatGroupMessage chatGroupMsg = new ChatGroupMessage();
        chatGroupMsg.compositeChatGroupMessage(fileMetaPtr, inMsg, chatGrp, senderId);

        // Only direct chats reject a message whose AES key failed to decrypt. The sender gets a
        // send-failed notice for that message id and nothing is saved.
        if (0 == chatGrp.groupType) {
            if (-1 == chatGroupMsg.aeskeyDecryptFlag) {
                Logger.logInfo("MsgInManage", "aes decrypt failed . msgId = " + inMsg.msg.msgId);
                SendMsgUtil.sendSendFailedNotice(senderId, inMsg.msg.msgId);
                return;
            }
        }

        // saveMessage returns the new row id, which is used for the offline mark and is cast to
        // int for the download task.
        long msgId = ChatGroupMessageTableOperation.saveMessage(chatGroupMsg, context, chatGrp.authorityId, chatGrp.groupType);

        // mark offline messages
        ChatGroupMessageTableOperation.updateLongColumnById(context, msgId, ((16L == inMsg.msgFlag) ? 1L : 0L), "data8");

        DownloadAdapter downloadAdapter;
        // Roles 0, 1 and -1 create the download task and report the new message to the callback.
        // Role 2 creates the task and sets isReadedFlag to -2 without calling the callback. Any
        // other role stores the row but creates no task.
        switch (sender.role) {
            case 0:
            case 1:
            case -1:
                downloadAdapter = new DownloadAdapter();
                downloadAdapter.compositTask(chatGroupMsg.message,
                        (int) msgId,
                        Long.parseLong(chatGrp.groupOwnerId),
                        Long.parseLong(chatGrp.groupId),
                        senderId,
                        fileMetaPtr.objectID,
                        fileMetaPtr.thumbnailLength,
                        fileMetaPtr.totalLength,
                        chatGrp.groupType,
                        sender.authorityId,
                        chatGroupMsg.messageType,
                        chatGroupMsg.lockLevel,
                        chatGroupMsg.jucoreMsgId,
                        chatGroupMsg.chatterName);
                callback.newMessage(chatGroupMsg, chatGrp, null, inMsg);
                break;
            case 2:
                downloadAdapter = new DownloadAdapter();
                downloadAdapter.compositTask(chatGroupMsg.message,
                        (int) msgId,
                        Long.parseLong(chatGrp.groupOwnerId),
                        Long.parseLong(chatGrp.groupId),
                        senderId,
                        fileMetaPtr.objectID,
                        fileMetaPtr.thumbnailLength,
                        fileMetaPtr.totalLength,
                        chatGrp.groupType,
                        sender.authorityId,
                        chatGroupMsg.messageType,
                        chatGroupMsg.lockLevel,
                        chatGroupMsg.jucoreMsgId,
                        chatGroupMsg.chatterName);
                // An isReadedFlag of -2 is the value that later makes recall commands mark the row
                // as recalled instead of deleting it, and lets its notification be cancelled.
                ChatGroupMessageTableOperation.updateLongColumnById(context, msgId, -2, "isReadedFlag");
                break;
        }
    }

    /**
     * The sender must be in the own friend list, and the friend's authority scopes the message
     * lookups. Subtype 51 confirms delivery of one own message. Subtype 50 cancels downloads for a
     * list of file object ids and deletes the matching rows.
     */
    public static void handleFileSubTypeCmd(int subProtoType, IncomingMessage inMsg, Context context, IJucoreServiceCallback callback) {
        long senderId = inMsg.fromUser.userID;
        Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(senderId);
        if (null == friend) {
            Logger.logInfo("MsgInManage", "#################dealSubType friend is NULL");
            return;
        }
        int authorityId = friend.authorityId;
        JSONArray contentArray = null;
        try {
            contentArray = new JSONArray(new String(inMsg.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        switch (subProtoType) {
            case 51:
                // The confirmed message id is at index 0, and deliverConfirm is set to 1 only when
                // an own message with that id and authority exists.
                long deliverMsgId = contentArray.optLong(0);
                ChatGroupMessage temp = ChatGroupMessageTableOperation.getSelfMessageByMsgIdAndAuthority(context, deliverMsgId, authorityId);
                Logger.logInfo("enumMSGSubType_TransferCmd_Deliverconfirm", " msgId=" + deliverMsgId);
                if (null != temp) {
                    int lockLevel = temp.lockLevel;
                    Logger.logInfo("enumMSGSubType_TransferCmd_Deliverconfirm", " msgId=" + deliverMsgId + " cgm=" + temp);
                    ChatGroupMessageTableOperation.updateLongColumnById(context, temp.id, 0x01, "deliverConfirm");
                    callback.newCmdMessage();
                }
                break;
            case 50:
                DownloadAdapter downloadAdapter = new DownloadAdapter();
                // Index 0 holds the declared count and index 1 the array of object-id strings.
                int length = contentArray.optInt(0);
                ArrayList<String> usedObjectIdArray = new ArrayList<>();
                if (length > 0) {
                    JSONArray objectIdArray = contentArray.optJSONArray(1);
                    // The loop runs over the smaller of the two counts. For example, [3,
                    // ["12","x","0"]] cancels and keeps "12", logs and skips "x", and skips "0"
                    // because it is not above zero.
                    int count = (null == objectIdArray) ? 0 : Math.min(length, objectIdArray.length());
                    for (int i = 0; i < count; i++) {
                        long objectId_long;
                        try {
                            objectId_long = Long.parseLong(objectIdArray.optString(i));
                        } catch (NumberFormatException e) {
                            Logger.logInfo("MsgInManage", "NumberFormatException = " + objectIdArray.optString(i));
                            continue;
                        }
                        if (objectId_long > 0) {
                            downloadAdapter.compositCancelDownloadTask(objectId_long);
                            usedObjectIdArray.add(objectIdArray.optString(i));
                        }
                    }
                    if (usedObjectIdArray.size() > 0) {
                        // Rows are deleted by fileObjectId for this sender only, using the ids
                        // kept above.
                        ChatGroupMessageTableOperation.deleteMessagesInIdArray(usedObjectIdArray, "fileObjectId", senderId, context);
                        // The count change is reported as -1 whatever the number of rows deleted.
                        callback.newCmdMessageNumsChange(-1);
                    }
                }
                break;
        }
    }

    /**
     * Subtype 34 carries a key exchange, decrypted with the current user's id. Subtype 35 carries
     * secret chat info. Other subtypes do nothing.
     */
    public static void handleExtendedCmd(int subProtoType, IncomingMessage inMsg, Context context, IJucoreServiceCallback callback) {
        switch (subProtoType) {
            case 34:
                new KeyExchangeMessage(inMsg.msg.pUTF8_Meta).decryptAndDispatch(inMsg.fromUser.userID, context, UserSession.getInstance().getCurrentUserId());
                break;
            case 35:
                new SecretChatInfo(inMsg.msg.pUTF8_Meta).processSecretMessage(inMsg.fromUser.userID, context);
                break;
        }
    }

    /**
     * The whole message is passed to RequestSaveMsgReceiver, which handles dispatch types 25, 26,
     * 27, 32 and 35.
     */
    public static void handleProcessorMsg(Context context, IncomingMessage inMsg, IJucoreServiceCallback callback) {
        new RequestSaveMsgReceiver().handleRequestSave(context, inMsg, callback);
    }

    /**
     * Acts only when requestSaveFlag is 10, and deletes by file object id only when a joined row
     * for that id is found.
     */
    public static void deleteSavedFile(ChatGroupMessage msg) {
        if(10 == msg.requestSaveFlag) {
            ChatGroupChatGroupMessage copy = ChatGroupMessageTableOperation.getJoinedMessageByFileObjectId(msg.fileObjectId);
            if (null != copy) {
                ChatGroupMessageTableOperation.deleteByFileObjectIdAndReceiverMiddle(msg.fileObjectId);
            }
        }
    }

    /**
     * The whole message is passed to RequestSaveMsgHandler, which handles dispatch types 22, 23,
     * 24, 33 and 36.
     */
    public static void handleAltMsg(Context context, IncomingMessage inMsg, IJucoreServiceCallback callback) {
        new RequestSaveMsgHandler().handleRequestSave(context, inMsg, callback);
    }

    /**
     * The array holds message ids from one sender, which are looked up together. Each found row
     * adds its Jucore id and row id to the arrays. Rows with isReadedFlag -2 are marked recalled
     * and the rest are deleted. Album entries, notifications, the UI and listeners are then
     * updated. An empty array does nothing.
     */
    public static void handleBatchMsgs(JSONArray contentArray, long senderId, Context context, IJucoreServiceCallback callback, long msgFlag) {
        if(contentArray.length() > 0) {
            ArrayList<String> msgIdArraySelf = new ArrayList<>();
            ArrayList<String> msgIdArrayOthers = new ArrayList<>();
            ArrayList<ChatGroupMessage> deletedMessagesBatch = new ArrayList<>();
            ArrayList<ChatGroupMessage> temp = ChatGroupMessageTableOperation.getMessagesByMsgIds(context, contentArray, senderId);
            // The arrays are sized to the lookup result. A null entry leaves its slots at 0, and
            // those zeros are still sent to the album delete and the broadcasts.
            long[] msgIdArray = new long[temp.size()];
            long[] dbIdArray = new long[temp.size()];

            for (int i = 0; i < temp.size(); i++) {
                ChatGroupMessage comment = temp.get(i);
                if(comment != null) {
                    msgIdArray[i] = comment.jucoreMsgId;
                    // Offline batches (msgFlag 16) skip cancelling notifications.
                    if (16L != msgFlag) {
                        cancelMessageNotification(msgIdArray[i], comment, context);
                    }
                    dbIdArray[i] = comment.id;
                    // A -2 flag sends the id to the recall list. Every other flag value sends it
                    // to the delete list.
                    if(-2 == comment.isReadedFlag)
                        msgIdArraySelf.add(String.valueOf(msgIdArray[i]));
                    else
                        msgIdArrayOthers.add(String.valueOf(msgIdArray[i]));

                    deletedMessagesBatch.add(comment);
                }
            }

            // The request-save file copies are found from the in-memory list, so they are read
            // from the rows just fetched.
            saveFileMessages(temp);
            ChatGroupMessageTableOperation.deleteMessagesInMsgIdArray(msgIdArrayOthers, senderId + "", context);
            ChatGroupMessageTableOperation.markRecalledByMsgIds(msgIdArraySelf, senderId + "", context);

            BlockMessageSync.syncMessages(deletedMessagesBatch);

            for (int i = 0; i < msgIdArray.length; i++) {
                AlbumDataTableOperation.deleteByMsgId(msgIdArray[i], context);
            }

            sendRefreshMessage();
            // Both broadcasts use the same action and key: first with database row ids, then with
            // Jucore message ids.
            broadcastMsgIds(dbIdArray, context);
            broadcastMsgIds(msgIdArray, context);
            // for update message nums
            callback.newCmdMessageNumsChange(contentArray.length());
        }
    }

    /**
     * The sender must be a friend, and the friend's authority scopes the lookups. Subtype 0 checks
     * a reply code. Subtype 1 confirms delivery. Subtype 14 handles batch reads. Subtype 10 marks
     * a send failure. Subtype 8 deletes by id list. Subtype 6 recalls or deletes one message.
     */
    public static void handleTextCmd(int subProtoType, IncomingMessage inMsg, Context context, IJucoreServiceCallback callback) {
        long senderId = inMsg.fromUser.userID;
        Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(senderId);
        if (null == friend) {
            Logger.logInfo("MsgInManage", "dealSubType friend is NULL");
            return;
        }
        int authorityId = friend.authorityId;
        JSONArray contentArray = null;
        try {
            contentArray = new JSONArray(new String(inMsg.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        switch (subProtoType) {
            case 0:
                Long senderUserId = inMsg.fromUser.userID;
                String returnPublicId = contentArray.optString(0);
                // Only an exact match of the first element notifies the callback with the sender
                // id and 0. Any other value is ignored.
                if ("3_2_0".equals(returnPublicId)) {
                    if (null != callback) {
                        callback.newCmdMessage(senderUserId, 0);
                    }
                }
                break;
            case 1:
                long msgId = contentArray.optLong(0);
                ChatGroupMessage temp = ChatGroupMessageTableOperation.getSelfMessageByMsgIdAndAuthority(context, msgId, authorityId);
                Logger.logInfo("enumMSGSubType_TextCmd_deliverConfirm", " msgId=" + msgId);
                if (null != temp) {
                    int lockLevel = temp.lockLevel;
                    Logger.logInfo("enumMSGSubType_TextCmd_deliverConfirm", " msgId=" + msgId + " cgm=" + temp);
                    ChatGroupMessageTableOperation.updateLongColumnById(context, temp.id, 0x01, "deliverConfirm");
                    // The received time is stored only for lock levels 0 and 3, while
                    // deliverConfirm is set for every level.
                    if (0 == temp.lockLevel || 3 == temp.lockLevel) {
                        ChatGroupMessageTableOperation.updateStringColumnById(context, temp.id, DateTimeUtils.formatEpochSecondsDateTimeLong(inMsg.msgTimestamp), "senderReceivedTime");
                    }
                    if (callback != null)
                        callback.newCmdMessage();
                }
                break;
            case 14:
                new BatchReadsHandler().handleBatchReads(contentArray, senderId, context, callback, inMsg.msgFlag);
                break;
            case 10:
                // msgId and temp are the variables declared in case 1. Java keeps them in scope
                // across the switch, so each case must assign them before use.
                msgId = contentArray.optLong(0);
                temp = ChatGroupMessageTableOperation.getSelfMessageByMsgIdAndAuthority(context, msgId, authorityId);
                if (null != temp) {
                    // The send-failed notice changes only the user's own messages, resetting
                    // isReadedFlag to 0.
                    if (1 == temp.isSelf) {
                        Logger.logInfo("MsgInManage", "enumMSGSubType_TextCmd_NotifySenderSendFailed msgId = " + msgId);
                        ChatGroupMessageTableOperation.updateLongColumnById(context, temp.id, 0x00, "isReadedFlag");
                        callback.newCmdMessage();
                    }
                }
                break;
            case 8:
                new DeleteMessageHandler().deleteMessagesByIds(contentArray, context);
                callback.newCmdMessage();
                break;
            case 6:
                msgId = contentArray.optLong(0);
                // The lookup also matches the sender id as a string, so one peer cannot remove
                // another peer's message.
                temp = ChatGroupMessageTableOperation.getMessageByMsgIdKexinAuthority(context, msgId, authorityId, senderId + "");
                if (null != temp) {
                    cancelMessageNotification(msgId, temp, context);

                    // Rows flagged -2 are recalled with their photo, while others are deleted with
                    // their photo.
                    if (-2 == temp.isReadedFlag) {
                        ChatGroupMessageTableOperation.recallMessageAndDeletePhoto(temp, context);
                    } else {
                        ChatGroupMessageTableOperation.deleteMessageAndPhoto(temp, context);
                    }
                    deleteSavedFile(temp);
                    callback.newCmdMessageNumsChange(-1);
                    sendRefreshMessage();
                    broadcastMsgIds(new long[]{temp.id}, context);
                }

                // The Jucore id broadcast and the delete reply to the sender run even when no
                // local row matched.
                broadcastJucoreMsgIds(new String[]{msgId + ""}, context);
                SendMsgUtil.sendDelete(inMsg.fromUser.userID, msgId);

                break;
        }
    }

    /**
     * cancel sender's notification
     */
    public static void cancelMessageNotification(long jucoreMsgId, ChatGroupMessage groupMsg, Context context) {
        // kexinId must parse as a long, or parseLong throws. The notification is cancelled only
        // for an incoming message (isSelf 0) with isReadedFlag -2 whose joined row exists, and the
        // group is taken from that joined row.
        ChatGroupChatGroupMessage messageDB = ChatGroupMessageTableOperation.getJoinedMessageByMsgIdAndKexinId(jucoreMsgId, Long.parseLong(groupMsg.kexinId));
        if (null != messageDB) {
            if (0 == groupMsg.isSelf &&
                    -2 == groupMsg.isReadedFlag) {
                cancelGroupNotification(messageDB.cg, context);
            }
        }
    }

    /**
     * Groups of type 9 are skipped, and a group id that does not parse is logged and skipped.
     */
    public static void cancelGroupNotification(ChatGroup chatGroup, Context context) {
        if (9 != chatGroup.groupType) {
            UserSession userSession = UserSession.getInstance();
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            long groupId;
            try {
                groupId = Long.parseLong(chatGroup.groupId);
            } catch (NumberFormatException e) {
                Logger.logInfo("MsgInManage", "NumberFormatException = " + chatGroup.groupId);
                return;
            }
            if (chatGroup.groupType == 0) {
                Friend friend = userSession.getOwnFriends().findByUserId(groupId);
                if (null != friend) {
                    // For direct chats the notification id is the friend's kID cast to int.
                    nManager.cancel((int) friend.kID);
                }
            } else {
                // Other groups use the absolute value of the group id truncated to int. For
                // example, 4294967301 truncates to 5 and cancels notification 5.
                int notifyId = Math.abs((int) groupId);
                nManager.cancel(notifyId);
            }
        }
    }

    public static void handleTextMsg(Context context, IncomingMessage inMsg, IJucoreServiceCallback callback, IncomingGroupMessage groupInMsg) {
        // Plain text, and its group form, is handled entirely by TextMessageReceiver.
        new TextMessageReceiver().receiveText(context, inMsg, callback, groupInMsg);
    }

    /**
     * The meta is read as a SessionHeader. Its type goes to column data3 of the message matching
     * the header id and this sender, and its value is posted through MessageSender. Authority 2
     * then sets the row's isReadedFlag to -2. Any other authority leaves the flag unchanged.
     */
    public static void handleVoiceEndMsg(Context context, IncomingMessage inMsg, IJucoreServiceCallback callback) {
        long senderId = inMsg.fromUser.userID;
        Logger.logInfo("MsgInManage dealVoiceEndMsg+++++++++++++++++++++++++++++ sender user id", senderId + "");
        Friend sender = AppStateUtil.getFriendById(senderId);
        int authorityId = AppStateUtil.getAuthorityLevel(sender);
        SessionHeader sessionHeader = new SessionHeader(inMsg.msg.pUTF8_Meta);
        ChatGroupMessageTableOperation.updateColumnByMsgIdAndKexinId(context, sessionHeader.id, sessionHeader.type + "", "data3", senderId);
        MessageSender.postSecondWithBundle(sessionHeader.id, sessionHeader.value);
        Logger.logInfo("MsgInManage", "dealVoiceEndMsg totalLength = " + sessionHeader.value);
        callback.newCmdMessage();
        switch (authorityId) {
            case 0:
            case 1:
            case -1:
                break;
            case 2:
                ChatGroupMessageTableOperation.updateColumnByMsgIdAndKexinId(context, sessionHeader.id, "-2", "isReadedFlag", senderId);
                break;
        }
    }

    /**
     * Follows the same authority, group and save steps as handleFileMsg, but parses a
     * FileVoiceMsgMeta, runs no AES-failure check and builds voice download tasks.
     */
    public static void handleVoiceMsg(Context context, IncomingMessage inMsg, IJucoreServiceCallback callback) {
        long senderId = inMsg.fromUser.userID;
        Logger.logInfo("MsgInManage dealVoiceMsg+++++++++++++++++++++++++++++ sender user id", senderId + "");

        MessageSenderInfo sender = new MessageSenderInfo();
        sender.resolveAuthority(senderId, context);
        FileVoiceMsgMeta voiceMetaPtr = new FileVoiceMsgMeta(inMsg.msg.pUTF8_Meta);

        if (0 == voiceMetaPtr.chatType) {
            sender.addFriendIfMissing(senderId, voiceMetaPtr.publidUsrID, context);
            if (-1 == sender.authorityId || 0 == sender.authorityId) {
                Logger.logInfo("MsgInManage", "authorityId = -1");
                return;
            }
        }

        if (1 == voiceMetaPtr.chatType || 3 == voiceMetaPtr.chatType || 2 == voiceMetaPtr.chatType) {
            if (3 == voiceMetaPtr.chatType || 2 == voiceMetaPtr.chatType) {
                if (voiceMetaPtr.groupId == 0) {
                    voiceMetaPtr.groupId = voiceMetaPtr.targetID;
                }
                int chatgroupType = 3 == voiceMetaPtr.chatType ? 31 : 32;
                sender.resolveGroupRole(voiceMetaPtr.groupId, context, chatgroupType);
                if (-1 == sender.authorityId || 0 == sender.authorityId) {
                    Logger.logInfo("MsgInManage", "mix or circle chat authrorityId = -1");
                    return;
                }
            }
            // Unlike the file path, a missing version returns without logging.
            if (null == voiceMetaPtr.version) {
                return;
            }
        }

        ChatGroup chatGrp = null;
        switch (voiceMetaPtr.chatType) {
            case 0:
                chatGrp = buildChatGroup(context, senderId, 0, sender.authorityId, senderId);
                break;
            case 1:
                chatGrp = buildChatGroup(context, voiceMetaPtr.groupId, 1, sender.authorityId, senderId);
                break;
            case 2:
                if (voiceMetaPtr.groupId == 0)
                    voiceMetaPtr.groupId = voiceMetaPtr.targetID;
                chatGrp = buildChatGroup(context, voiceMetaPtr.groupId, 2, sender.authorityId, senderId);
                ChatGroupMember member = new ChatGroupMember();
                member.recordInvite(chatGrp, senderId, voiceMetaPtr.publidUsrID);
                break;
            case 3:
                if (voiceMetaPtr.groupId == 0)
                    voiceMetaPtr.groupId = voiceMetaPtr.targetID;
                long circleOwnerId = sender.effectiveUserId(senderId);
                chatGrp = buildChatGroup(context, voiceMetaPtr.groupId, 3, sender.authorityId, circleOwnerId);
                break;
        }

        // As with files, only chat type 1 can still hold -1 here, and it takes the group's stored
        // authority.
        if (-1 == sender.authorityId) {
            sender.authorityId = chatGrp.authorityId;
        }
        ChatGroupMessage chatGroupMsg = new ChatGroupMessage();
        chatGroupMsg.compositeChatGroupMessage(voiceMetaPtr, inMsg, chatGrp, senderId);

        long msgId = ChatGroupMessageTableOperation.saveMessage(chatGroupMsg, context, chatGrp.authorityId, chatGrp.groupType);

        // mark offline messages
        ChatGroupMessageTableOperation.updateLongColumnById(context, msgId, ((16L == inMsg.msgFlag) ? 1L : 0L), "data8");

        DownloadAdapter downloadAdapter;
        switch (sender.role) {
            case 0:
            case 1:
            case -1:
                downloadAdapter = new DownloadAdapter();
                downloadAdapter.compositVoiceTask(chatGroupMsg.message,
                        (int) msgId,
                        Long.parseLong(chatGrp.groupOwnerId),
                        Long.parseLong(chatGrp.groupId),
                        senderId,
                        voiceMetaPtr.objectID,
                        voiceMetaPtr.thumbnailLength,
                        voiceMetaPtr.totalLength,
                        chatGrp.groupType,
                        sender.authorityId,
                        chatGroupMsg.messageType,
                        chatGroupMsg.lockLevel,
                        chatGroupMsg.jucoreMsgId,
                        chatGroupMsg.chatterName);
                // The voice download adapter itself is handed to the callback, while the file path
                // passes null.
                callback.newMessage(chatGroupMsg, chatGrp, downloadAdapter, inMsg);
                break;
            case 2:
                downloadAdapter = new DownloadAdapter();
                downloadAdapter.compositVoiceTask(chatGroupMsg.message,
                        (int) msgId,
                        Long.parseLong(chatGrp.groupOwnerId),
                        Long.parseLong(chatGrp.groupId),
                        senderId,
                        voiceMetaPtr.objectID,
                        voiceMetaPtr.thumbnailLength,
                        voiceMetaPtr.totalLength,
                        chatGrp.groupType,
                        sender.authorityId,
                        chatGroupMsg.messageType,
                        chatGroupMsg.lockLevel,
                        chatGroupMsg.jucoreMsgId,
                        chatGroupMsg.chatterName);
                // Role 2 queues the voice download as soon as the message is received, then marks
                // the row -2.
                downloadAdapter.addVoiceTaskToDownloadTaskOnReceive();
                ChatGroupMessageTableOperation.updateLongColumnById(context, msgId, -2, "isReadedFlag");
                break;
        }
    }

    /**
     * Posts an Android Message with what = 7 through HandlerManager to the handler registered
     * under id 140.
     */
    public static void sendRefreshMessage() {
        Message msgm = new Message();
        msgm.what = 7;
        HandlerManager.sendMessage(140, msgm);
    }

    /**
     * Types 2 to 5, 60 and 61 are files. Types 12 and 17 are commands, split further by subtype.
     * Type 16 is a file command. Type 18 is voice (subtype 52) or voice end (subtype 82). Type 1
     * is text and 101 is group. The remaining listed types go to the two request-save handlers.
     */
    public static void dispatchMessage(final Context context, final IncomingMessage inMsg, final IJucoreServiceCallback callback, final IncomingGroupMessage msgInGroupMsg) {
        int enumMsgType = inMsg.msg.enumMsgType;
        int msgSubType = inMsg.msg.msgSubType;
        Logger.logInfo("MsgInManage", "test enumMsgType-->" + enumMsgType + "msgSubType-->" + msgSubType);
        switch (enumMsgType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 60:
            case 61:
                handleFileMsg(context, inMsg, callback);
                break;
            case 12:
            case 17:
                if (34 == msgSubType || 35 == msgSubType) {
                    handleExtendedCmd(msgSubType, inMsg, context, callback);
                } else if (2 == msgSubType || 9 == msgSubType) {
                    handleReadFlagMsg(msgSubType, inMsg, context, callback);
                } else {
                    handleTextCmd(msgSubType, inMsg, context, callback);
                }
                break;
            case 16:
                handleFileSubTypeCmd(msgSubType, inMsg, context, callback);
                break;
            case 18:
                if (52 == msgSubType) {
                    handleVoiceMsg(context, inMsg, callback);
                } else if (82 == msgSubType) {
                    handleVoiceEndMsg(context, inMsg, callback);
                }
                break;
            case 1:
                handleTextMsg(context, inMsg, callback, msgInGroupMsg);
                break;
            case 101:
                new GroupMessageReceiver().receiveMessage(context, inMsg, callback, msgInGroupMsg);
                break;
            case 25:
            case 26:
            case 27:
            case 32:
            case 35:
                handleProcessorMsg(context, inMsg, callback);
                break;
            case 22:
            case 23:
            case 24:
            case 33:
            case 36:
                handleAltMsg(context, inMsg, callback);
                break;
            default:
                break;
        }
        // confirm delivery of offline messages
        if (16L == inMsg.msgFlag) {
            // This runs after the switch, so an offline message is acknowledged to Jucore even
            // when its handler returned early or its type was not handled.
            Logger.logInfo("MsgInManage", "it is an offline messag");
            Jucore.getInstance().getMessageInstance().ConfirmOfflineMsgDelivered(inMsg.fromUser.userID, inMsg.msg.msgId);
        }
    }

    /**
     * Sends the group id under key "circleId" with the ACTION_DELETE_CIRCLE broadcast.
     */
    public static void openCircle(long groupId, Context context) {
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", groupId);
        BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DELETE_CIRCLE, context, bundle);
    }

    /**
     * Sends the long array under key "msgIdArray" with ACTION_DELETE_FILE_BY_MSG_ID. Callers pass
     * database row ids as well as Jucore message ids.
     */
    public static void broadcastMsgIds(long[] ms, Context context) {
        Bundle bundle = new Bundle();
        bundle.putLongArray("msgIdArray", ms);
        BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DELETE_FILE_BY_MSG_ID, context, bundle);
    }

    /**
     * Puts the string array into the bundle as a Serializable under key "jucoreMsgIdStringArray"
     * and broadcasts ACTION_DELETE_FILE.
     */
    public static void broadcastJucoreMsgIds(String[] jucoreMsgIdsStr, Context context) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("jucoreMsgIdStringArray", jucoreMsgIdsStr);
        BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DELETE_FILE, context, bundle);
    }

}
