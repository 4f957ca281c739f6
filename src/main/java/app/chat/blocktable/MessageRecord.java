/*
 * Holds one chat message row in the form written to the block table. fromServerMessage fills it
 * from a ChatGroupMessageRecord, and readCursor fills it from a cursor over MSG_field columns.
 * Fields are copied by position, not by name: msgStatus goes to groupOwnerId and fileObjectId to
 * timestamp, so target names don't describe the source. Fields a method does not set keep their
 * defaults or earlier values. fromServerMessage leaves groupType, authorityId and groupNumber to
 * its caller.
 */
package app.chat.blocktable;

import android.database.Cursor;

import app.chat.db.ChatGroupMessageRecord;
import app.util.TextUtil;
import user.profile.UserProfile;
import app.session.UserSession;

public class MessageRecord {
    public long groupId = 0;
    public long groupNumber = 0;
    public long timestamp = 0;
    public long userId = 0;
    public int flags = 0;
    public long friendId = 0;
    public int groupType = 0;
    /**
     * messageType and sendStatus start at -1 rather than 0.
     */
    public int messageType = -1;
    public int sourceType = 0;
    public int groupOwnerId = 0;
    public int sendStatus = -1;
    public int fileStatus = 0;
    public int sendMode = 0;
    public int msgSource = 0;
    public boolean isRead = false;
    public int authorityId = 0;
    public int uploadStatus = 0;
    public long cloudId;
    //for groupId == Long.MAX_VALUE
    public int subType;
    public String senderName;
    public int blockId = 0;
    public boolean isDeleted = false;
    public String textValue;
    public String title = "";
    public String fileUrl;
    public int visibility = 0;
    public String content;
    public Double amount;
    public String extra;
    public String subject;
    public boolean hasContent;
    public long remoteId;
    public boolean hasFile;
    public boolean isCall;
    public int statusCode;
    public int msgCategory;
    public TransferRecord extraRecord;
    public boolean isReadOnly;
    public int retryCount;
    public boolean isPinned;
    public int reserved1;
    public int reserved2;

    public void fromServerMessage(ChatGroupMessageRecord msg) {
        groupId = msg.chatGroupId;
        sourceType = msg.isSelf;
        // For own messages (isSelf 0) both ids come from the session profile; with no profile they
        // stay at their earlier values.
        if (sourceType == 0) {
            UserProfile profile = UserSession.getInstance().getSettingsStore();
            if (profile != null) {
                friendId = profile.publicUserId;
                userId = profile.userId;
            }
        } else {
            // A value that does not parse leaves friendId or userId unchanged, 0 on a new object.
            try {
                friendId = Long.parseLong(msg.kexinId);
            } catch (Exception e) {
            }
            try {
                userId = Long.parseLong(msg.userId);
            } catch (Exception e) {
            }
        }
        // cloudId and remoteId both take jucoreMsgId.
        cloudId = msg.jucoreMsgId;
        timestamp = msg.fileObjectId;
        messageType = msg.messageType;
        content = msg.message;
        flags = msg.readedCount;
        groupOwnerId = msg.msgStatus;
        sendMode = msg.deleteCount;
        sendStatus = msg.lockLevel;
        // time is parsed as a number into amount; if it does not parse, amount keeps its earlier
        // value, null on a new object.
        try {
            amount = Double.parseDouble(msg.time);
        } catch (Exception e) {

        }
        extra = msg.lockBeginOrDeleteTime;
        subject = msg.senderReceivedReceiverReadTime;
        remoteId = msg.jucoreMsgId;
        msgCategory = msg.msgSubStatus;
        statusCode = msg.giftType;

        try {
            retryCount = Integer.parseInt(msg.lockTime);
        } catch (Exception e) {
        }

        // hasContent is always true for a server message, and isCall is true only when msgCategory
        // is 19.
        hasContent = true;
        visibility = msg.cloudBlock;
        if (19 == msgCategory) {
            isCall = true;
        } else {
            isCall = false;
        }
    }

    /**
     * Reads the row the cursor is already on, looking each column up by name on every call.
     */
    public void readCursor(Cursor cursor) {
        groupId = cursor.getLong(cursor.getColumnIndex("MSG_field1"));
        groupNumber = cursor.getLong(cursor.getColumnIndex("MSG_field7"));
        friendId = cursor.getLong(cursor.getColumnIndex("MSG_field6"));
        sourceType = cursor.getInt(cursor.getColumnIndex("MSG_field12"));
        userId = cursor.getLong(cursor.getColumnIndex("MSG_field4"));
        cloudId = cursor.getLong(cursor.getColumnIndex("MSG_field2"));
        timestamp = cursor.getLong(cursor.getColumnIndex("MSG_field3"));
        messageType = cursor.getInt(cursor.getColumnIndex("MSG_field10"));
        groupType = cursor.getInt(cursor.getColumnIndex("MSG_field9"));
        content = cursor.getString(cursor.getColumnIndex("MSG_field11"));
        flags = cursor.getInt(cursor.getColumnIndex("MSG_field13"));
        groupOwnerId = cursor.getInt(cursor.getColumnIndex("MSG_field14"));
        sendMode = cursor.getInt(cursor.getColumnIndex("MSG_field21"));
        sendStatus = cursor.getInt(cursor.getColumnIndex("MSG_field17"));
        authorityId = cursor.getInt(cursor.getColumnIndex("MSG_field20"));
        amount = cursor.getDouble(cursor.getColumnIndex("MSG_field15"));
        extra = cursor.getString(cursor.getColumnIndex("MSG_field27"));
        msgSource = cursor.getInt(cursor.getColumnIndex("MSG_field8"));
        subject = cursor.getString(cursor.getColumnIndex("MSG_field28"));
        uploadStatus = cursor.getInt(cursor.getColumnIndex("MSG_field22"));
        remoteId = cursor.getLong(cursor.getColumnIndex("MSG_field16"));
        fileStatus = cursor.getInt(cursor.getColumnIndex("MSG_field18"));
        textValue = cursor.getString(cursor.getColumnIndex("MSG_field29"));
        msgCategory = cursor.getInt(cursor.getColumnIndex("MSG_field24"));
        statusCode = cursor.getInt(cursor.getColumnIndex("MSG_field26"));
        senderName = cursor.getString(cursor.getColumnIndex("MSG_field5"));

        // subType and title are read only for rows whose groupId is Long.MAX_VALUE; other rows
        // keep the earlier values, title "" on a new object.
        if (Long.MAX_VALUE == groupId) {
            subType = cursor.getInt(cursor.getColumnIndex("MSG_field25"));
            title = cursor.getString(cursor.getColumnIndex("MSG_field30"));
        }

        // hasContent and hasFile are only ever set to true here, so a reused object keeps true
        // from an earlier row.
        if (!TextUtil.isEmpty(cursor.getString(cursor.getColumnIndex("MSG_field32")))) {
            hasContent = true;
        }

        if (!TextUtil.isEmpty(cursor.getString(cursor.getColumnIndex("MSG_field33")))) {
            hasFile = true;
        }


        // The retry count is stored as text; an empty or non-numeric value keeps the earlier
        // count.
        String rtCount = cursor.getString(cursor.getColumnIndex("MSG_field35"));
        if (!TextUtil.isEmpty(rtCount)) {
            try {
                retryCount = Integer.parseInt(rtCount);
            } catch (Exception e) {

            }
        }

        visibility = cursor.getInt(cursor.getColumnIndex("MSG_field39"));
        reserved1 = cursor.getInt(cursor.getColumnIndex("MSG_field40"));
        reserved2 = cursor.getInt(cursor.getColumnIndex("MSG_field38"));
    }
}
