/*
 * Holds one SMS row and converts it to and from MessageRecord. loadFromCursor fills the fields
 * from named cursor columns, copyFrom maps a MessageRecord into them, and toMessage rebuilds a
 * groupType-32 MessageRecord from them. The kind field carries the message type between the two
 * forms.
 */
package app.chat.blocktable;

import android.database.Cursor;

import app.config2.StoragePaths;
import app.util.TextUtil;

public class SmsRecord {
    public long localId;
    public long remoteId;
    public String chatIdText;
    public String account;
    public String body;
    public String subject;
    public String address;
    public String replacedAddress; // set from MessageRecord.content for messageType 1001
    public int state;
    public int priority;
    public int direction;
    public double rate;
    public int threadNumber;
    public int kind;
    public boolean hasAttachment;
    public int retryCount;
    public int groupKind;
    public int flagCode;

    public String sourceTag;
    public String extraInfo;

    public String thumbnail;
    public String mediaPath;
    public String mediaType;
    public String mimeType;
    public String fileName;
    public String checksum;
    public int attempts;

    /**
     * messageType 1001, 1002 and 1003 become kind 1, 4 and 1003, and any other type becomes kind
     * 0. Paths are saved relative to the app root.
     */
    public void copyFrom(MessageRecord src) {
        this.localId = src.groupId;
        this.remoteId = src.cloudId;
        this.chatIdText = "" + src.userId;
        this.account = src.senderName;

        if (1001 == src.messageType) {
            if (!TextUtil.isEmpty(src.fileUrl))
                this.address = src.fileUrl.replaceFirst(StoragePaths.APP_ROOT_PATH, "");
            if (!TextUtil.isEmpty(src.content))
                this.replacedAddress = src.content.replaceFirst(StoragePaths.APP_ROOT_PATH, "");
            this.kind = 1;
        } else if (1002 == src.messageType) {
            if (!TextUtil.isEmpty(src.content))
                this.address = src.content.replaceFirst(StoragePaths.APP_ROOT_PATH, "");
            this.body = src.title;
            this.kind = 4;
        } else if (1003 == src.messageType) {
            this.body = src.content;
            this.kind = 1003;
        } else {
            this.body = src.content;
            this.kind = 0;
        }

        // The numeric fields are copied across under different names, and toMessage reverses each
        // pairing.
        this.direction = src.sourceType;
        this.rate = src.amount;
        this.threadNumber = src.flags;
        this.priority = src.groupOwnerId;
        this.state = src.authorityId;
        this.hasAttachment = src.hasContent;

        this.sourceTag = src.extra;
        this.extraInfo = src.subject;
        this.retryCount = src.visibility;
        this.flagCode = src.reserved1;
        this.groupKind = src.reserved2;
    }

    /**
     * Reverses copyFrom: kind 1, 4 and 1003 (and also 19) become messageType 1001, 1002 and 1003,
     * and any other kind becomes 1000. The result is always marked groupType 32.
     */
    public MessageRecord toMessage() {
        MessageRecord msg = new MessageRecord();
        msg.groupId = this.localId;
        msg.cloudId = this.remoteId;
        // If chatIdText is null or not numeric, the error is ignored and userId keeps its default.
        try {
            msg.userId = Long.parseLong(this.chatIdText);
        } catch (Exception ex) {
        }
        msg.groupType = 32;
        msg.senderName = this.account;

        if (1 == this.kind) {
            // For kind 1, content carries the address only when direction is 0; otherwise both
            // content and title are empty.
            if (this.direction == 0) {
                msg.content = this.address;
                msg.title = "";
            } else {
                msg.content = "";
                msg.title = "";
            }
            msg.messageType = 1001;
        } else if (4 == this.kind) {
            msg.content = this.address;
            msg.title = this.body;
            msg.messageType = 1002;
        } else if (1003 == this.kind || 19 == this.kind) {
            msg.content = this.body;
            msg.messageType = 1003;
        } else {
            msg.content = this.body;
            msg.messageType = 1000;
        }
        msg.sourceType = this.direction;
        msg.amount = this.rate;
        msg.flags = this.threadNumber;
        msg.groupOwnerId = this.priority;
        msg.authorityId = this.state;
        msg.hasContent = this.hasAttachment;

        msg.extra = sourceTag;
        msg.subject = extraInfo;
        msg.visibility = retryCount;
        msg.reserved1 = flagCode;
        msg.reserved2 = groupKind;

        return msg;
    }

    /**
     * A null or empty account and a null body are stored as "" instead of null.
     */
    public void loadFromCursor(Cursor cursor) {
        this.localId = cursor.getLong(cursor.getColumnIndex("SMS_field0"));
        this.remoteId = cursor.getLong(cursor.getColumnIndex("SMS_field1"));
        this.chatIdText = cursor.getString(cursor.getColumnIndex("SMS_field2"));
        this.state = cursor.getInt(cursor.getColumnIndex("SMS_field6"));
        this.priority = cursor.getInt(cursor.getColumnIndex("SMS_field7"));
        this.direction = cursor.getInt(cursor.getColumnIndex("SMS_field8"));

        String name = cursor.getString(cursor.getColumnIndex("SMS_field3"));
        if (!TextUtil.isEmpty(name)) {
            this.account = name;
        } else {
            this.account = "";
        }
        if (!cursor.isNull(cursor.getColumnIndex("SMS_field4"))) {
            this.body = cursor.getString(cursor.getColumnIndex("SMS_field4"));
        } else {
            this.body = "";
        }

        this.rate = cursor.getDouble(cursor.getColumnIndex("SMS_field5"));
        this.threadNumber = cursor.getInt(cursor.getColumnIndex("SMS_field9"));
        this.kind = cursor.getInt(cursor.getColumnIndex("SMS_field22"));
        // direction and kind are read above, so this check can rely on them. hasAttachment is only
        // ever set to true here and otherwise keeps its earlier value.
        if (direction == 0 && 1 == kind && !cursor.isNull(cursor.getColumnIndex("SMS_field18")) && !TextUtil.isEmpty(cursor.getString(cursor.getColumnIndex("SMS_field18")))) {
            hasAttachment = true;
        }

        this.address = cursor.getString(cursor.getColumnIndex("SMS_field10"));
        this.subject = cursor.getString(cursor.getColumnIndex("SMS_field11"));
        this.thumbnail = cursor.getString(cursor.getColumnIndex("SMS_field12"));

        this.mediaPath = cursor.getString(cursor.getColumnIndex("SMS_field13"));
        this.mediaType = cursor.getString(cursor.getColumnIndex("SMS_field14"));
        this.mimeType = cursor.getString(cursor.getColumnIndex("SMS_field15"));
        this.fileName = cursor.getString(cursor.getColumnIndex("SMS_field16"));
        this.checksum = cursor.getString(cursor.getColumnIndex("SMS_field17"));
        this.attempts = cursor.getInt(cursor.getColumnIndex("SMS_field23"));

        this.groupKind = cursor.getInt(cursor.getColumnIndex("SMS_field25"));
        this.retryCount = cursor.getInt(cursor.getColumnIndex("SMS_field24"));

        this.flagCode = cursor.getInt(cursor.getColumnIndex("SMS_field26"));
    }

}
