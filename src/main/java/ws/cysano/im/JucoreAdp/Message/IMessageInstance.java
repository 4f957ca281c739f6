/*
 * Declares the message operations that MessageInstance implements: allocating message IDs,
 * confirming, fetching and deleting offline messages, requesting messages, and sending or
 * signaling a DtMessage to one user, many users, followers, friends, a group or a session. Every
 * operation except AllocMessageID and SetMessageIDCache reports its outcome as a boolean.
 */
package ws.cysano.im.JucoreAdp.Message;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessageExtend;

public abstract interface IMessageInstance {
	public abstract long AllocMessageID();
	
	public abstract boolean ConfirmOfflineMsgDelivered(long nReciver, long nTimeSeq);
	
	public abstract boolean DelWebOfflineMessageByID(long UserID, int eOfflineMsgType, long nMessageID, boolean bHotDel);
	
	public abstract boolean DelWebOfflineMessageByTime(long UserID, int eOfflineMsgType, long nMsgEndTimestamp, boolean bHotDel);
	
	public abstract boolean GetWebOfflineMessage(long UserID, int eOfflineMsgType, boolean bHotDel);
	
	public abstract boolean RequestAllMessage();
	
	public abstract boolean RequestMessage(long nSession, long nMessageID);
	
	public abstract boolean SendMsgExToUser(long dwUserID, DtMessage Msg, DtMessageExtend msgExtend, int nControlFlag);
	
	public abstract boolean SendMsgToFollowers(DtMessage Msg, int nControlFlag);
	
	public abstract boolean SendMsgToFriends(DtMessage Msg, int nControlFlag);
	
	public abstract boolean SendMsgToGroup(long GroupID, int GroupType, DtMessage Msg, int nControlFlag);
	
	/**
	 * The bCacheMsg overloads let the caller store the message in MsgCache before it is sent; in
	 * MessageInstance they then delegate to the four-argument form.
	 */
	public abstract boolean SendMsgToGroup(long GroupID, int GroupType, DtMessage Msg, int nControlFlag, boolean bCacheMsg);
	
	public abstract boolean SendMsgToSession(long dwSessionID, DtMessage Msg, int nControlFlag);
	
	public abstract boolean SendMsgToUser(long dwUserID, DtMessage Msg, int nControlFlag);
	
	public abstract boolean SendMsgToUser(long dwUserID, DtMessage Msg, int nControlFlag, boolean bCacheMsg);
	
	/**
	 * Multi-recipient forms take the ID array plus a separate count, and both are passed on to the
	 * API.
	 */
	public abstract boolean SendMsgToUser(long dwUserIDArray[], long UserCount, DtMessage Msg, int nControlFlag);
	
	public abstract boolean SendSecondNumActivateMsgToFollowers(DtMessage Msg, int nControlFlag);
	
	/**
	 * The cache set here is what MessageInstance.AllocMessageID checks for repeated IDs; null
	 * disables the check.
	 */
	public abstract void SetMessageIDCache(IMessageIDCache MessageIDCache);
	
	public abstract boolean SignalingMessage(long dwUserID, DtMessage Msg, int nControlFlag);
	
	public abstract boolean SignalingMessage(long dwUserID[], long nCount, DtMessage Msg, int nControlFlag);

	public abstract boolean RequestAllMessage(long UserID, long RemoteSeq);
}
