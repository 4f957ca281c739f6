/*
 * Sends DtMessage objects through the Jucore adapter API after preparing them in place, and
 * allocates message IDs with an optional duplicate guard. Most send methods follow one sequence:
 * they give the message an ID from AllocMessageID when its msgId is 0, append a zero byte to the
 * meta bytes through ensureMetaEndWithZero, refresh msgMetaLen from the resulting array, trace the
 * call for some targets, and then pass the fields to the matching API call. The caching overloads
 * store the message in MsgCache first and then run the plain overload. The IMessageIDCache held in
 * msgIdCacheImpl is shared by every send that needs an ID, because each one allocates through
 * AllocMessageID.
 */
package ws.cysano.im.JucoreAdp.Message;

import message.cache.MsgCache;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessageExtend;

public class MessageInstance implements IMessageInstance {

    /**
     * Public and settable through SetMessageIDCache; when it is null, AllocMessageID does no
     * duplicate checking.
     */
    public IMessageIDCache msgIdCacheImpl = null;

    @Override
    public long AllocMessageID() {
        // Without a cache, the API's ID is returned directly, with no check and no recording.
        if (msgIdCacheImpl == null) {
            return Jucore.getInstance().getJucoreAdpApi().AllocMessageID();
        } else {
            // keep allocating until an ID not already in the cache is found
            long msgID;
            do {
                msgID = Jucore.getInstance().getJucoreAdpApi().AllocMessageID();
            } while (msgIdCacheImpl.contains(msgID));
            // Recording the accepted ID makes later allocations through this instance skip it if
            // the API returns it again.
            msgIdCacheImpl.addToCache(msgID);
            return msgID;
        }
    }

    @Override
    public boolean ConfirmOfflineMsgDelivered(long nReciver, long nTimeSeq) {
        return Jucore.getInstance().getJucoreAdpApi().ConfirmOfflineMsgDelivered(nReciver, nTimeSeq);
    }

    @Override
    public boolean DelWebOfflineMessageByID(long UserID, int eOfflineMsgType, long nMessageID, boolean bHotDel) {
        return Jucore.getInstance().getJucoreAdpApi().DelWebOfflineMessageByID(UserID, eOfflineMsgType, nMessageID, bHotDel);
    }

    @Override
    public boolean DelWebOfflineMessageByTime(long UserID, int eOfflineMsgType, long nMsgEndTimestamp, boolean bHotDel) {
        return Jucore.getInstance().getJucoreAdpApi().DelWebOfflineMessageByTime(UserID, eOfflineMsgType, nMsgEndTimestamp, bHotDel);
    }

    @Override
    public boolean GetWebOfflineMessage(long UserID, int eOfflineMsgType, boolean bOnlyGetAbstract) {
        return Jucore.getInstance().getJucoreAdpApi().GetWebOfflineMessage(UserID, eOfflineMsgType, bOnlyGetAbstract);
    }

    @Override
    public boolean RequestAllMessage() {
        return Jucore.getInstance().getJucoreAdpApi().RequestAllMessage();
    }

    @Override
    public boolean RequestMessage(long nSession, long nMessageID) {
        return Jucore.getInstance().getJucoreAdpApi().RequestMessage(nSession, nMessageID);
    }

    @Override
    public boolean SendMsgExToUser(long dwUserID, DtMessage Msg, DtMessageExtend msgExtend, int nControlFlag) {
        // A msgId of 0 means unassigned; the new ID is written into the caller's DtMessage, so the
        // caller sees it after the call.
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        // The meta array may be replaced by a longer copy, so the message field is reassigned and
        // its length recomputed; msgContentLen is passed as stored and never recomputed here.
        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        // When meta is null, msgMetaLen keeps whatever value the caller set.
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        CMJTracer.i("SendMsgToUser", "from:" + Jucore.myUserId + ", to:" + dwUserID + ", msgType:" + Msg.enumMsgType
                + ", msgSubType:" + Msg.msgSubType + ", msgId:" + Msg.msgId + ", eCtrl:" + nControlFlag);
        // msgExtend is read field by field after the message is prepared, supplying the format
        // levels and the push-only text, meta, display name and template.
        return Jucore.getInstance().getJucoreAdpApi().SendMsgExToUser(dwUserID, nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta,
                msgExtend.mySupportMaxMsgFormatLevel, msgExtend.targetMsgFormatLevelRequire,
                msgExtend.pushonlyText, msgExtend.pushonlyMeta, msgExtend.pushDisplayName, msgExtend.pushTemplate);
    }

    @Override
    public boolean SendMsgToFollowers(DtMessage Msg, int nControlFlag) {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        // Followers and friends sends take no target ID and are not traced.
        return Jucore.getInstance().getJucoreAdpApi().SendMsgToFollowers(nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }

    @Override
    public boolean SendMsgToFriends(DtMessage Msg, int nControlFlag) {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        return Jucore.getInstance().getJucoreAdpApi().SendMsgToFriends(nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }

    @Override
    public boolean SendMsgToSession(long dwSessionID, DtMessage Msg, int nControlFlag) {
        return false;
    }

    @Override
    public boolean SendMsgToGroup(long GroupID, int GroupType, DtMessage Msg, int nControlFlag, boolean bCacheMsg) {
        // The ID is assigned before caching so MsgCache receives the message with its final msgId;
        // the delegate then finds a nonzero msgId and does not allocate again.
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        if (bCacheMsg) {
            MsgCache.addGroupMsg(GroupID, GroupType, Msg, nControlFlag);
        }

        // Meta normalization, tracing and the API call all happen in the four-argument overload,
        // after any caching.
        return this.SendMsgToGroup(GroupID, GroupType, Msg, nControlFlag);
    }

    @Override
    public boolean SendMsgToUser(long dwUserID, DtMessage Msg, int nControlFlag, boolean bCacheMsg) {
        // This follows the same order as the group caching overload: allocate, optionally cache
        // through MsgCache.addUserMsg, then send through the three-argument overload.
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        if (bCacheMsg) {
            MsgCache.addUserMsg(dwUserID, Msg, nControlFlag);
        }

        return this.SendMsgToUser(dwUserID, Msg, nControlFlag);
    }

    @Override
    public boolean SendSecondNumActivateMsgToFollowers(DtMessage Msg, int nControlFlag) {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        // Unlike the other sends, this API call takes the control flag last.
        return Jucore.getInstance().getJucoreAdpApi().SendSecondNumActivateMsgToFollowers(Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta, nControlFlag);
    }

    @Override
    public void SetMessageIDCache(IMessageIDCache MessageIDCache) {
        // Replaces any earlier cache; passing null turns AllocMessageID back into a plain
        // pass-through.
        msgIdCacheImpl = MessageIDCache;
    }

    @Override
    public boolean SignalingMessage(long dwUserID, DtMessage Msg, int nControlFlag) {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        return Jucore.getInstance().getJucoreAdpApi().SignalingMessage(dwUserID, nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }

    /**
     * Guarantees a trailing zero byte without touching the input. Null and empty arrays come back
     * as they are, an array already ending in 0 is returned itself, and anything else is copied
     * into an array one byte longer. Example: the two bytes of "[]" become a three-byte array
     * ending in 0, so msgMetaLen becomes 3.
     */
    public byte[] ensureMetaEndWithZero(byte[] meta) {
        if (meta == null) {
            return null;
        }

        // An empty array gets no terminator, leaving msgMetaLen at 0.
        if (meta.length == 0) {
            return meta;
        }

        if (meta[meta.length - 1] == 0) {
            return meta;
        }

        byte[] newMeta = new byte[meta.length + 1];
        System.arraycopy(meta, 0, newMeta, 0, meta.length);
        newMeta[meta.length] = 0;

        return newMeta;
    }

    @Override
    public boolean RequestAllMessage(long UserID, long RemoteSeq) {
        return Jucore.getInstance().getJucoreAdpApi().RequestAllMessage(UserID, RemoteSeq);
    }

    /**
     * UserCount is forwarded as given alongside the array; the trace records the count, not the
     * individual IDs.
     */
    @Override
    public boolean SendMsgToUser(long dwUserIDArray[], long UserCount, DtMessage Msg, int nControlFlag)
    {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        CMJTracer.i("SendMsgToUsers", "from:" + Jucore.myUserId + ", dstCount:" + UserCount + ", msgType:" + Msg.enumMsgType
                + ", msgSubType:" + Msg.msgSubType + ", msgId:" + Msg.msgId + ", eCtrl:" + nControlFlag);

        return Jucore.getInstance().getJucoreAdpApi().SendMsgToUser(dwUserIDArray, UserCount, nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }

    @Override
    public boolean SignalingMessage(long dwUserID[], long nCount, DtMessage Msg, int nControlFlag)
    {
        // Batch signaling prepares the message the same way as the single-user form and sends the
        // array and count together.
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        return Jucore.getInstance().getJucoreAdpApi().SignalingMessage(dwUserID, nCount, nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }

    @Override
    public boolean SendMsgToUser(long dwUserID, DtMessage Msg, int nControlFlag)
    {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);
        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        CMJTracer.i("SendMsgToUser", "from:" + Jucore.myUserId + ", to:" + dwUserID + ", msgType:" + Msg.enumMsgType
                + ", msgSubType:" + Msg.msgSubType + ", msgId:" + Msg.msgId + ", eCtrl:" + nControlFlag);

        return Jucore.getInstance().getJucoreAdpApi().SendMsgToUser(dwUserID, nControlFlag, Msg.msgId, Msg.enumMsgType,
                Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }

    @Override
    public boolean SendMsgToGroup(long GroupID, int GroupType, DtMessage Msg, int nControlFlag) {
        if (Msg.msgId == 0) {
            Msg.msgId = this.AllocMessageID();
        }

        Msg.pUTF8_Meta = ensureMetaEndWithZero(Msg.pUTF8_Meta);

        if (Msg.pUTF8_Meta != null) {
            Msg.msgMetaLen = Msg.pUTF8_Meta.length;
        }

        CMJTracer.i("SendMsgToGroup", "from:" + Jucore.myUserId + ", to:" + GroupID + ", msgType:" + Msg.enumMsgType
                + ", msgSubType:" + Msg.msgSubType + ", msgId:" + Msg.msgId + ", eCtrl:" + nControlFlag);

        // Meta is parsed as a JSON array only for logging, and only when it is longer than one
        // byte, which skips a meta holding just its terminator; a parse failure is logged and the
        // send still goes ahead.
        if (Msg.pUTF8_Meta != null && Msg.pUTF8_Meta.length > 1) {
            try {
                // new String decodes the meta bytes with the platform default charset.
                JSONArray json = new JSONArray(new String(Msg.pUTF8_Meta));
                CMJTracer.e("SendMsgToUser", "meta data: " + json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                CMJTracer.e("SendMsgToUser", "print meta data failed!");
            }

        }

        // GroupType and the prepared fields go to the API in one call, and its boolean is the
        // method's result.
        return Jucore.getInstance().getJucoreAdpApi().SendMsgToGroup(GroupID, GroupType, nControlFlag, Msg.msgId,
                Msg.enumMsgType, Msg.msgSubType, Msg.msgContentLen, Msg.pUTF8_Content, Msg.msgMetaLen, Msg.pUTF8_Meta);
    }
}
