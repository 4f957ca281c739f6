/*
 * Holds one file transfer row. fromMessage builds it from a MessageRecord, and readCursor reads it
 * from a cursor over Transfer_field columns. fromMessage copies by position: timestamp goes into
 * fileSize, messageType into transferStatus, cloudId into createdTime and groupType into fileType.
 * Sizes, paths and times are left to the caller, as BlockToIosMigrator shows.
 */
package app.chat.blocktable;

import android.database.Cursor;

public class TransferRecord {
	public long transferId;
	public long sessionId;
	public long userId;
	public long fileSize;
	public long createdTime;
	public int fileType;
	public String remotePath;
	public String localPath;
	public int transferStatus;
	public int category;
	public int direction;
	public long totalSize;
	public long processedSize;
	public long remainingSize;
	public long updatedTime;
	public int authorityId;
	public double progress;
	public int flagU;
	public int flagV;
	public int retryCount;
	public String extraInfo;
	public boolean isActive;
	public String thumbnailPath;

	public void fromMessage(MessageRecord msg) {
		transferId = msg.groupId;
		sessionId = msg.groupNumber;
		userId = msg.userId;
		fileSize = msg.timestamp;
		// Only sourceType 1 gives direction 1; every other value gives 0.
		direction = (msg.sourceType == 1) ? 1 : 0;
		category = msg.blockId;
		fileType = msg.groupType;
		transferStatus = msg.messageType;
		createdTime = msg.cloudId;
		isActive = true;
		authorityId = msg.authorityId;
		// progress is a primitive double, so the Double in msg.amount is unboxed here.
		progress = msg.amount;
	}

	/**
	 * Both paths are cleared first and then read back, so a null column leaves null. isActive and
	 * thumbnailPath are not read, so a reused object keeps them.
	 */
	public void readCursor(Cursor cursor) {
		remotePath = null;
		localPath = null;
		transferId = cursor.getLong(cursor.getColumnIndex("Transfer_field1"));
		sessionId  = cursor.getLong(cursor.getColumnIndex("Transfer_field2"));
		userId = cursor.getLong(cursor.getColumnIndex("Transfer_field4"));
		processedSize = cursor.getLong(cursor.getColumnIndex("Transfer_field11"));
		remainingSize = cursor.getLong(cursor.getColumnIndex("Transfer_field13"));
		direction = cursor.getInt(cursor.getColumnIndex("Transfer_field14"));
		category = cursor.getInt(cursor.getColumnIndex("Transfer_field3"));
		fileType = cursor.getInt(cursor.getColumnIndex("Transfer_field7"));
		transferStatus = cursor.getInt(cursor.getColumnIndex("Transfer_field8"));
		localPath = cursor.getString(cursor.getColumnIndex("Transfer_field9"));
		remotePath = cursor.getString(cursor.getColumnIndex("Transfer_field10"));
		// totalSize is read as long.
		totalSize = cursor.getLong(cursor.getColumnIndex("Transfer_field12"));
		fileSize = cursor.getLong(cursor.getColumnIndex("Transfer_field5"));
		createdTime = cursor.getLong(cursor.getColumnIndex("Transfer_field6"));
		updatedTime = cursor.getLong(cursor.getColumnIndex("Transfer_field15"));
		authorityId = cursor.getInt(cursor.getColumnIndex("Transfer_field17"));
		progress = cursor.getDouble(cursor.getColumnIndex("Transfer_field18"));
		flagU = cursor.getInt(cursor.getColumnIndex("Transfer_field19"));
		flagV = cursor.getInt(cursor.getColumnIndex("Transfer_field20"));
		retryCount = cursor.getInt(cursor.getColumnIndex("Transfer_field21"));
		extraInfo = cursor.getString(cursor.getColumnIndex("Transfer_field26"));
	}
}
