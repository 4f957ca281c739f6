/*
 * Holds one stored chat message as public fields, filled either from the current row of a database
 * Cursor or left at Java defaults by the no-argument constructor.
 */
package app.chat.db;

import android.database.Cursor;

public class ChatMessage {
    public int messageType;
    public long createTime;
    public long sendTime;
    public long receiveTime;
    public int sendState;
    public long groupId;
    public String content;
    public String mediaPath;
    public int readState;
    public int deleteState;
    public int flags;
    public int retryCount;
    public String thumbnail;
    public String remark;

    /**
     * Looks up every column by its name, so the cursor's query must include each CHAT_fieldN
     * column read here and must already be on a row; columns CHAT_field13 to CHAT_field17 are not
     * read.
     */
    public ChatMessage(Cursor cursor) {
        messageType = cursor.getInt(cursor.getColumnIndex("CHAT_field1"));
        createTime = cursor.getLong(cursor.getColumnIndex("CHAT_field2"));
        sendTime = cursor.getLong(cursor.getColumnIndex("CHAT_field3"));
        receiveTime = cursor.getLong(cursor.getColumnIndex("CHAT_field4"));
        sendState = cursor.getInt(cursor.getColumnIndex("CHAT_field5"));
        groupId = cursor.getLong(cursor.getColumnIndex("CHAT_field6"));
        content = cursor.getString(cursor.getColumnIndex("CHAT_field7"));
        mediaPath = cursor.getString(cursor.getColumnIndex("CHAT_field8"));
        readState = cursor.getInt(cursor.getColumnIndex("CHAT_field9"));
        deleteState = cursor.getInt(cursor.getColumnIndex("CHAT_field10"));
        flags = cursor.getInt(cursor.getColumnIndex("CHAT_field11"));
        retryCount = cursor.getInt(cursor.getColumnIndex("CHAT_field12"));
        thumbnail = cursor.getString(cursor.getColumnIndex("CHAT_field18"));
        remark = cursor.getString(cursor.getColumnIndex("CHAT_field19"));
    }

    /**
     * Leaves numeric fields at zero and string fields null, so callers fill in only what they
     * need.
     */
    public ChatMessage() {

    }


}
