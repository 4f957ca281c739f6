/*
 * Sends friend-invite messages to another user and records each sent one locally. Every method
 * builds the same InviteFriendResult from the current user's settings store and own public key,
 * then serializes it to JSON. It wraps that in a DtMessage of type 10, subtype 65, allocates a
 * message id, sends it through the Jucore message instance and saves an outgoing MessageRecord via
 * insertDb. The variants differ only in their fixed tag strings, whether a content body or a
 * version is included, which SendMsgToUser overload is used, and the extra calls around the send.
 */
package app.friends;

import android.content.Context;

import app.session.UserSession;
import app.circle.msg.MessageSender;
import app.crypto.CryptoManager;
import app.guide.GuideManager;
import app.invite.InviteFriendResult;
import user.profile.UserProfile;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class InviteSender {

	public static void sendFriendInvite(long receiverId, long profileVersion, Context ctx) {
		UserProfile userprofile = UserSession.getInstance()
				.getSettingsStore();
		CryptoManager cryptoManager = new CryptoManager();
		String myPubKey = cryptoManager.getMyPubKeyString();
		// Without a public key the method returns before sending or storing anything; every
		// variant opens with this same check.
		if (TextUtil.isEmpty(myPubKey)) {
			Logger.logInfo("sendInviteMessage", "failed cause my publicKey is empty!");
			return;
		}
		// Values are paired as written: the mobile goes into the invite code, gender into the
		// remark, userId and publicUserId into the received and sent time fields, and the public
		// key into the avatar URL.
		InviteFriendResult result = new InviteFriendResult();
        result.setNickname(userprofile.nickName);
        result.setInviteCode(userprofile.mobile);
        result.setRemark(userprofile.gender);
        result.setReceivedTime(userprofile.userId);
        result.setSentTime(userprofile.publicUserId);
        result.setAvatarUrl(myPubKey);
        result.setCountry("1_3_0");
        result.setShareUrl("1_4_2");
        result.setStatus(0);
        // Only this variant sets a version, taken from the caller's profileVersion; the others set
        // an extra tag instead.
        result.setVersion(profileVersion);
        
        
        DtMessage msg = new DtMessage() ;
        msg.enumMsgType = 10 ;
        msg.msgSubType = 65 ;
        msg.msgContentLen = 0 ;
        
        // meta is sent NUL-terminated
        String jsonStr = result.toJson() + "\0";
      
        // getBytes uses the platform default charset, which is UTF-8 on Android. The length
        // includes the terminator: JSON "{}" becomes "{}\0", 3 bytes, so msgMetaLen is 3.
        msg.pUTF8_Meta = jsonStr.getBytes() ;
        msg.msgMetaLen = msg.pUTF8_Meta.length ;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID() ;
       
        // This variant uses the three-argument SendMsgToUser; the others pass an extra true.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(receiverId, msg,
        		768) ;

        // The stored record is built from the message just sent, so its meta holds the same
        // NUL-terminated bytes.
        IncomingMessage inMsg = new IncomingMessage();
        inMsg.msg.enumMsgType = msg.enumMsgType;
        inMsg.msg.msgSubType = msg.msgSubType;
        inMsg.msg = msg;
        // The current user's id becomes the record's authorityId and the receiver is stored as its
        // userId. isReceive is 0 in every record this class stores.
        int receiverUCid = UserSession.getInstance().getCurrentUserId();
        
        MessageRecord sendinviteMessage = new MessageRecord(inMsg, receiverUCid, receiverId, 0);
        sendinviteMessage.insertDb(ctx);
	}
	
	/** A friend request to userId: the invite with its type-10 message (sendInviteAndRefresh). */
	public static void sendFriendRequest(long userId, Context context) {
		sendInviteAndRefresh(userId, context);
	}

	/**
	 * Builds the invite with the same payload as sendInviteWithContent minus the content. It sends
	 * the invite after a type-10 message, stores it, and then enables the add-friend guide.
	 */
	public static void sendInviteAndRefresh(long userId, Context context) {
		UserProfile userprofile = UserSession.getInstance()
				.getSettingsStore();
		CryptoManager cryptoManager = new CryptoManager();
		String myPubKey = cryptoManager.getMyPubKeyString();
		if (TextUtil.isEmpty(myPubKey)) {
			Logger.logInfo("sendInviteMessage", "failed cause my publicKey is empty!");
			return;
		}
		
		InviteFriendResult result = new InviteFriendResult();
        result.setNickname(userprofile.nickName);
        result.setInviteCode(userprofile.mobile);
        result.setRemark(userprofile.gender);
        result.setReceivedTime(userprofile.userId);
        result.setSentTime(userprofile.publicUserId);
        result.setAvatarUrl(myPubKey);
        result.setCountry("1_3_0");
        result.setShareUrl("1_4_0");
        result.setStatus(0);
        result.setExtra("1_6_2");
        
        DtMessage msg = new DtMessage() ;
        msg.enumMsgType = 10 ;
        msg.msgSubType = 65 ;
        msg.msgContentLen = 0 ;
        
        String jsonStr = result.toJson() + "\0"; 
        msg.pUTF8_Meta = jsonStr.getBytes() ;
        msg.msgMetaLen = msg.pUTF8_Meta.length ;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID() ;
        
        // sendType10Message goes to the same user before the invite itself, in the same order as
        // in sendInviteWithContent.
        MessageSender.sendType10Message(userId);
        
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
        		768, true) ;

        IncomingMessage inMsg = new IncomingMessage();
        inMsg.msg.enumMsgType = msg.enumMsgType;
        inMsg.msg.msgSubType = msg.msgSubType;
        inMsg.msg = msg;
        int receiverUCid = UserSession.getInstance().getCurrentUserId();       
        MessageRecord sendinviteMessage = new MessageRecord(inMsg, receiverUCid, userId, 0);
        sendinviteMessage.insertDb(context);
        
        // Runs only after the record is stored, and only in this variant.
        GuideManager.enableAddFriendGuide();
	}
	
	/**
	 * Like sendInviteAndRefresh, except that a caller-supplied content body travels with the meta
	 * and publicUserId goes into the stored record. The guide is not enabled.
	 */
	public static void sendInviteWithContent(long userId, Context context, String content, long publicUserId) {
		UserProfile userprofile = UserSession.getInstance()
				.getSettingsStore();
		CryptoManager cryptoManager = new CryptoManager();
		String myPubKey = cryptoManager.getMyPubKeyString();
		if (TextUtil.isEmpty(myPubKey)) {
			Logger.logInfo("sendInviteMessage", "failed cause my publicKey is empty!");
			return;
		}
		
		InviteFriendResult result = new InviteFriendResult();
        result.setNickname(userprofile.nickName);
        result.setInviteCode(userprofile.mobile);
        result.setRemark(userprofile.gender);
        result.setReceivedTime(userprofile.userId);
        result.setSentTime(userprofile.publicUserId);
        result.setAvatarUrl(myPubKey);
        result.setCountry("1_3_0");
        result.setShareUrl("1_4_0");
        result.setStatus(0);
        result.setExtra("1_6_2");
        
        DtMessage msg = new DtMessage() ;
        msg.enumMsgType = 10 ;
        msg.msgSubType = 65 ;
        
        String jsonStr = result.toJson() + "\0"; 
        // The content body is NUL-terminated too, and msgContentLen counts that byte: content "hi"
        // is sent as 3 bytes.
        content += '\0';
        msg.pUTF8_Meta = jsonStr.getBytes() ;
        msg.pUTF8_Content = content.getBytes();
        
        msg.msgContentLen = msg.pUTF8_Content.length;
        msg.msgMetaLen = msg.pUTF8_Meta.length ;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID() ;
        
        MessageSender.sendType10Message(userId);
        
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
        		768, true) ;

        IncomingMessage inMsg = new IncomingMessage();
        inMsg.msg.enumMsgType = msg.enumMsgType;
        inMsg.msg.msgSubType = msg.msgSubType;
        inMsg.msg = msg;
        int receiverUCid = UserSession.getInstance().getCurrentUserId();       
        // Only this variant stores the receiver's public ID, in the record's timestamp field, for the
        // friend request list to show. The others leave it 0.
        MessageRecord sendinviteMessage = new MessageRecord(inMsg, receiverUCid, userId, 0, publicUserId);
        sendinviteMessage.insertDb(context);
	}
	
	
	/**
	 * Same as sendInviteAndRefresh, but with its own share and extra tags, no sendType10Message
	 * call and no guide change.
	 */
	public static void sendReinstallInvite(long userId, Context context) {
		Logger.logInfo("sendReinstallInviteMessage", "function start!");
		UserProfile userprofile = UserSession.getInstance()
				.getSettingsStore();
		CryptoManager cryptoManager = new CryptoManager();
		String myPubKey = cryptoManager.getMyPubKeyString();
		if (TextUtil.isEmpty(myPubKey)) {
			Logger.logInfo("sendReinstallInviteMessage", "failed cause my publicKey is empty!");
			return;
		}
		
		InviteFriendResult result = new InviteFriendResult();
        result.setNickname(userprofile.nickName);
        result.setInviteCode(userprofile.mobile);
        result.setRemark(userprofile.gender);
        result.setReceivedTime(userprofile.userId);
        result.setSentTime(userprofile.publicUserId);
        result.setAvatarUrl(myPubKey);
        result.setCountry("1_3_0");
        result.setShareUrl("1_4_1");
        result.setStatus(0);
        result.setExtra("1_6_1");
        
        DtMessage msg = new DtMessage() ;
        msg.enumMsgType = 10 ;
        msg.msgSubType = 65 ;
        msg.msgContentLen = 0 ;
        
        String jsonStr = result.toJson() + "\0"; 
        msg.pUTF8_Meta = jsonStr.getBytes() ;
        msg.msgMetaLen = msg.pUTF8_Meta.length ;
        msg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID() ;
        
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, msg,
        		768, true) ;

        IncomingMessage inMsg = new IncomingMessage();
        inMsg.msg.enumMsgType = msg.enumMsgType;
        inMsg.msg.msgSubType = msg.msgSubType;
        inMsg.msg = msg;
        int receiverUCid = UserSession.getInstance().getCurrentUserId();       
        MessageRecord sendinviteMessage = new MessageRecord(inMsg, receiverUCid, userId, 0);
        sendinviteMessage.insertDb(context);
	}
	
}
