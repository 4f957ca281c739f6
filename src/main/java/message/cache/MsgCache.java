package message.cache;

import app.telvivex.db.ResendMsgTable;
import app.session.UserSession;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/*
 * cached messages.
 */

public class MsgCache {
    /**
     * Null until loadMsgs runs; while null, the add and remove calls do nothing.
     */
    public static ArrayList<CachedMsg> cachedMsgs;
    public static int cacheOwnerId = -1;    // owner account of the cached messages; default is -1

    // load cached messages from db
    public static void loadMsgs() {
        clearMsgs();
        cachedMsgs = ResendMsgTable.loadAllMessages();
        Logger.logInfo("MsgCache", "read cached msgs: " + cachedMsgs.size());
    }

    //set the cached message owner
    public static void setCacheOwnerId(int ownerId) {
        cacheOwnerId = ownerId;
    }

    // add one message sent to user
    public static void addUserMsg(long receiverId, DtMessage dtMessage, int sendFlags) {
        if (cachedMsgs == null)
            return;

        CachedMsg cachedMsg = new CachedMsg();
        cachedMsg.cachedTime = System.currentTimeMillis();
        cachedMsg.chatType = 0; // to user
        cachedMsg.chatId = receiverId;
        cachedMsg.message = dtMessage;
        cachedMsg.sendFlags = sendFlags;
        cachedMsg.retryCount = 0;
        cachedMsgs.add(cachedMsg);
        // The table row is keyed by cacheOwnerId, so setCacheOwnerId must come before adding
        // messages.
        ResendMsgTable.saveMessage(cachedMsg.cachedTime, dtMessage.msgId, cacheOwnerId, cachedMsg, null);
        Logger.logInfo("MsgCache", "add a cached msg: " + dtMessage.msgId);
    }

    //add a message sent to group
    public static void addGroupMsg(long receiverId, int groupId, DtMessage dtMessage, int sendFlags) {
        if (cachedMsgs == null)
            return;

        CachedMsg cachedMsg = new CachedMsg();
        cachedMsg.cachedTime = System.currentTimeMillis();
        cachedMsg.chatType = 1; // to group
        cachedMsg.chatId = receiverId;
        cachedMsg.groupId = groupId;
        cachedMsg.message = dtMessage;
        cachedMsg.sendFlags = sendFlags;
        cachedMsg.retryCount = 0;
        cachedMsgs.add(cachedMsg);

        ResendMsgTable.saveMessage(cachedMsg.cachedTime, dtMessage.msgId, cacheOwnerId, cachedMsg, null);
        Logger.logInfo("MsgCache", "add a cached msg: " + dtMessage.msgId);
    }

    // remove a msg from cached msgs
    public static void removeMsg(long msgId) {
        if (cachedMsgs == null)
            return;

        int cnt = cachedMsgs.size();

        // Only the first entry with this id is removed, from both the list and the table.
        for (int i = 0; i < cnt; i++) {
            CachedMsg cachedMsg = cachedMsgs.get(i);
            if (msgId == cachedMsg.message.msgId) {
                cachedMsgs.remove(i);
                ResendMsgTable.deleteByMsgId(msgId);
                Logger.logInfo("MsgCache", "del a cached msg: " + msgId);
                break;
            }
        }
    }

    // remove all cached messages of the given authority.
    public static void removeAllMsgs(long authorityId) {
        // The whole in-memory list is emptied whatever authorityId is given; only the table delete
        // is limited to that authority.
        clearMsgs();
        ResendMsgTable.deleteByAuthorityId(authorityId);
        Logger.logInfo("MsgCache", "del all my cached msgs");
    }

    public static void clearMsgs() {
        if (cachedMsgs == null) {
            return;
        } else {
            cachedMsgs.clear();
        }
    }

    // handle the first cached msg that is due: drop it after too many retries, else resend it.
    public static void resendPending() {
        UserSession us = UserSession.getInstance();

        if (!us.hasVerifiedNumber) {
            return;
        }

        if (cachedMsgs == null)
            return;

        if (cachedMsgs.size() < 1)
            return;

        long currentTime = System.currentTimeMillis();

        for (Iterator<CachedMsg> itor = cachedMsgs.iterator();
             itor.hasNext(); ) {
            CachedMsg cached = itor.next();

            // cachedTime is reset on each resend, as is the table timestamp, so an entry is due
            // again 15 s after its last send.
            if ((currentTime - cached.cachedTime) < 15 * 1000) {
                continue;
            }

            // An entry is dropped after four resends; this removes it from the list and deletes its
            // table row.
            if (cached.retryCount > 3) {
                itor.remove();
                ResendMsgTable.deleteByMsgId(cached.message.msgId);
                break;
            }

            // A chatType other than 0 or 1 sends nothing but still counts as a retry.
            if (cached.chatType == 0) {
                Jucore.getInstance().getMessageInstance().SendMsgToUser(cached.chatId, cached.message, cached.sendFlags);
            } else if (cached.chatType == 1) {
                Jucore.getInstance().getMessageInstance().SendMsgToGroup(cached.chatId, cached.groupId, cached.message, cached.sendFlags);
            }

            cached.retryCount++;
            cached.cachedTime = currentTime;
            ResendMsgTable.updateTimeStamp(currentTime, cached.message.msgId);
            Logger.logInfo("MsgCache", "resend a cached msg: " + cached.message.msgId);
            //just send one msg each time
            break;
        }
    }
}
