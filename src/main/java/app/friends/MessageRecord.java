/*
 * Carries one friend-control message row, built either from a database cursor or from a DtMessage
 * being sent, and saved through FriendControlDao.saveMessage. replaceDb and insertDb call that
 * same method.
 */
package app.friends;

import android.content.Context;
import android.database.Cursor;

import app.telvivex.db.FriendControlDao;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class MessageRecord {
	
	public int messageId;
	public long userId;
	public int msgType;
	public int msgSubType;
	public byte[] meta;
	public String label;
	public int authorityId;
	public long timestamp;
	
	public int isReceive;
	
	/**
	 * Reads meta from the column named mateData. Label and timestamp are not read and stay at
	 * their defaults.
	 */
	public MessageRecord(Cursor cursor) {
		messageId = cursor.getInt(cursor.getColumnIndex("id"));
		msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
		msgSubType = cursor.getInt(cursor.getColumnIndex("msgSubType"));
		meta = cursor.getBlob(cursor.getColumnIndex("mateData"));
		authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		userId = cursor.getLong(cursor.getColumnIndex("userId"));
		isReceive = cursor.getInt(cursor.getColumnIndex("isReceive"));
	}
	
	/**
	 * Keeps a reference to the message's meta array rather than a copy. otherParty is stored as
	 * userId, and timestamp stays 0.
	 */
	public MessageRecord(IncomingMessage incomingMsg, int authorityId, long otherParty, int isReceive) {
		DtMessage msg = incomingMsg.msg;
		msgType = msg.enumMsgType;
		msgSubType = msg.msgSubType;
		this.meta = msg.pUTF8_Meta;
		this.authorityId = authorityId;
		this.userId = otherParty;
		this.isReceive = isReceive;
	}
	
	public MessageRecord() {
	}
	
	public MessageRecord(IncomingMessage incomingMsg, int authorityId, long otherParty, int isReceive, long timestamp) {
		DtMessage msg = incomingMsg.msg;
		msgType = msg.enumMsgType;
		msgSubType = msg.msgSubType;
		this.meta = msg.pUTF8_Meta;
		this.authorityId = authorityId;
		this.userId = otherParty;
		this.isReceive = isReceive;
		this.timestamp = timestamp;
	}
	
	public void replaceDb(Context context) {
		FriendControlDao.saveMessage(this, context);
	}
	
	public void insertDb(Context context) {
		FriendControlDao.saveMessage(this, context);
	}
	
}
