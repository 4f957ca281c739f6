/*
 * Builds a ChatGroup and one ChatGroupMessage from a single cursor row, so the row must carry both
 * the group columns that ChatGroup(Cursor) reads and the message columns read here. The group half
 * is always read through ChatGroup(Cursor). The message and subMessage text is decrypted with
 * LocalCrypto using the given authorityId, and for message types other than 0, 9 and 100 it is
 * then passed through PathUtil.toLocalPath. The cursor-only constructor reads identifiers and
 * flags but no text.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import app.crypto2.LocalCrypto;
import app.util.PathUtil;

/**
 * Combines a chat group and one of its messages in one object
 * 
 */
public class ChatGroupChatGroupMessage {
	/**
	 * the chat group
	 */
	public ChatGroup cg;
	
	/**
	 * the chat group message
	 */
	public ChatGroupMessage cgm;
	
	/**
	 * Default constructor
	 * 
	 */
	public ChatGroupChatGroupMessage() {
		super();
	}
	
	/**
	 * Get the chat group & message from the cursor
	 * 
	 * @param cursor
	 * @param authorityId
	 */
	public void createChatGroupChatGroupMessage(Cursor cursor, int authorityId) {
		LocalCrypto localCrypto =  new LocalCrypto();
		// ChatGroup(Cursor) decrypts its own data3 column with the row's authorityId column, not
		// with the authorityId parameter used below for the message text.
		this.cg = new ChatGroup(cursor);
		
		this.cgm = new ChatGroupMessage();
		String messageString = cursor.getString(cursor.getColumnIndex("message"));
		this.cgm.message = localCrypto.decryptText(messageString, authorityId);
		// messageType must be read before the path check below, which depends on it.
		this.cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
		// For types 0, 9 and 100 the decrypted text is kept as is; for any other type, say 5, it
		// is rewritten by PathUtil.toLocalPath.
		if (this.cgm.messageType != 0 && 9 != this.cgm.messageType && 100 != this.cgm.messageType) {
			this.cgm.message = PathUtil.toLocalPath(this.cgm.message);
		}
		
		this.cgm.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
		String subPathString = cursor.getString(cursor.getColumnIndex("subMessage"));
		this.cgm.subPath = localCrypto.decryptText(subPathString, authorityId);
		// The same type rule applies to subPath, which is also decrypted before the check.
		if (this.cgm.messageType != 0 && 9 != this.cgm.messageType && 100 != this.cgm.messageType) {
			this.cgm.subPath = PathUtil.toLocalPath(this.cgm.subPath);
		}
		this.cgm.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
		this.cgm.fileProgress = cursor.getInt(cursor.getColumnIndex("fileProgress"));		
		this.cgm.fileTimeDuration = cursor.getLong(cursor.getColumnIndex("filetimeduration"));
		this.cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
		// kexinId, isSelf and lockLevel are set here but not by the two-argument constructor.
		this.cgm.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
		this.cgm.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
		this.cgm.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
	}	
	
	/**
	 * Get the chat group and the message's cloud fields
	 * 
	 * @param cursor
	 */
	public ChatGroupChatGroupMessage(Cursor cursor) {
		// Nothing is decrypted here. cgm.message, cgm.subPath and chatGroupId are left as
		// ChatGroupMessage() leaves them, and messageType is copied without any path conversion.
		this.cg = new ChatGroup(cursor);
		this.cgm = new ChatGroupMessage();
		
		this.cgm.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
		this.cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
		this.cgm.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
		// requestSaveFlag and fileObjectId are read only by this constructor.
		this.cgm.requestSaveFlag = cursor.getInt(cursor.getColumnIndex("requestSaveFlag"));
		this.cgm.fileObjectId = cursor.getLong(cursor.getColumnIndex("fileObjectId"));
		this.cgm.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
		this.cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
	}	
	
	/**
	 * Get the chat group & message from the cursor
	 * 
	 * @param cursor
	 * @param authorityId
	 */
	public ChatGroupChatGroupMessage(Cursor cursor, int authorityId) {
		LocalCrypto localCrypto = new LocalCrypto();
		this.cg = new ChatGroup(cursor);
		this.cgm = new ChatGroupMessage();
		
		// Reads the same fields in the same order as createChatGroupChatGroupMessage, but stops
		// after jucoreMsgId.
		String messageString = cursor.getString(cursor.getColumnIndex("message"));
		this.cgm.message = localCrypto.decryptText(messageString, authorityId);
		this.cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
		if (this.cgm.messageType != 0 && 9 != this.cgm.messageType && 100 != this.cgm.messageType) {
			this.cgm.message = PathUtil.toLocalPath(this.cgm.message);
		}
		
		this.cgm.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
		String subPathString = cursor.getString(cursor.getColumnIndex("subMessage"));
		this.cgm.subPath = localCrypto.decryptText(subPathString, authorityId);
		if (this.cgm.messageType != 0 && 9 != this.cgm.messageType && 100 != this.cgm.messageType) {
			this.cgm.subPath = PathUtil.toLocalPath(this.cgm.subPath);
		}
		this.cgm.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
		this.cgm.fileProgress = cursor.getInt(cursor.getColumnIndex("fileProgress"));		
		this.cgm.fileTimeDuration = cursor.getLong(cursor.getColumnIndex("filetimeduration"));
		this.cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
	}		
}
