/*
 * Builds one ChatGroup and one ChatGroupMessage from a database cursor row, decrypting the message
 * text and sub-path with LocalCrypto under the caller's privateSns value. The two-argument
 * constructor reads every column by name and then rewrites paths for most message types. The
 * three-argument constructor reads by position when the cursor has no "_id" column, and ends by
 * parsing an activation code. Items sort newest-first by message time, count as equal when their
 * groups share an id, and checkPermission hands the message's sub-path, self flag and lock level
 * to EmoticonSpans.
 */
package app.chatgroup;

import android.database.Cursor;

import app.chat.util.EmoticonSpans;
import app.crypto2.LocalCrypto;
import app.plan.number.ActivateCodeChecker;
import app.util.BurnerlinePathUtil;

import java.io.Serializable;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatGroupMessageItem implements Comparable<ChatGroupMessageItem>, Serializable {
    public ChatGroup group;
    public ChatGroupMessage message;

    public ChatGroupMessageItem() {
    }

    /**
     * Every column is looked up by name, and getColumnIndex returns -1 for a name the cursor
     * lacks, so each name read below must be present in the query.
     */
    public ChatGroupMessageItem(Cursor cursor, int privateSns) {
        // The group is built from the same row as the message, so the row must carry the columns
        // ChatGroup reads as well as the message columns below.
        group = new ChatGroup(cursor);
        message = new ChatGroupMessage();

        LocalCrypto localCrypto = new LocalCrypto();

        message.id = cursor.getInt(cursor.getColumnIndex("_id"));
        message.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
        message.chatterName = cursor.getString(cursor.getColumnIndex("chatterName"));
        message.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
        message.time = cursor.getString(cursor.getColumnIndex("time"));
        message.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
        String msg = cursor.getString(cursor.getColumnIndex("message"));
        // The path rewrite below acts on this decrypted value, not on the stored text.
        message.message = localCrypto.decryptText(msg, privateSns);
        // convert message path to burnerline path
        if (message.messageType != 0 && 9 != message.messageType && 100 != message.messageType
                && 17 != message.messageType && 11 != message.messageType) {
            // Reached for every type except 0, 9, 100, 17 and 11; a type 3 row, for instance, has
            // its message rewritten while a type 11 row keeps the decrypted text.
            message.message = BurnerlinePathUtil.toBurnerlinePath(message.message);
        }
        message.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
        message.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
        message.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
        String subMsg = cursor.getString(cursor.getColumnIndex("subMessage"));
        message.subPath = localCrypto.decryptText(subMsg, privateSns);
        // convert the subpath to burner line path
        if (message.messageType != 0 && 9 != message.messageType && 100 != message.messageType
                && 17 != message.messageType) {
            // This check leaves out type 11, so a type 11 row has its sub-path rewritten even
            // though its message text was not.
            message.subPath = BurnerlinePathUtil.toBurnerlinePath(message.subPath);
        }
        message.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
        message.isDeleteFromRemote = cursor.getInt(cursor.getColumnIndex("isDeleteFromRemote"));
    }

    /**
     * Unlike the two-argument constructor, this one also fills isReadedFlag, applies no
     * BurnerlinePathUtil rewrite, and finishes by parsing any activation code.
     */
    public ChatGroupMessageItem(Cursor cursor, int privateSns, boolean isInner) {
        group = new ChatGroup(cursor);
        message = new ChatGroupMessage();

        LocalCrypto localCrypto = new LocalCrypto();
        // A -1 index means the cursor has no "_id" name, so columns are read by position; the
        // query must then return them in exactly the order 0 to 12 used here.
        if (-1 == cursor.getColumnIndex("_id")) {
            message.id = cursor.getInt(0);
            message.messageType = cursor.getInt(1);
            message.chatterName = cursor.getString(2);
            message.faceIndex = cursor.getString(3);
            message.time = cursor.getString(4);
            String msg = cursor.getString(5);
            message.message = localCrypto.decryptText(msg, privateSns);
            message.chatGroupId = cursor.getInt(6);
            message.isSelf = cursor.getInt(7);
            message.kexinId = cursor.getString(8);
            String subMsg = cursor.getString(9);
            message.subPath = localCrypto.decryptText(subMsg, privateSns);
            message.lockLevel = cursor.getInt(10);
            message.isDeleteFromRemote = cursor.getInt(11);
            message.isReadedFlag = cursor.getInt(12);
        } else {
            // _id
            message.id = cursor.getInt(cursor.getColumnIndex("_id"));
            message.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
            message.chatterName = cursor.getString(cursor.getColumnIndex("chatterName"));
            message.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
            message.time = cursor.getString(cursor.getColumnIndex("time"));
            String msg = cursor.getString(cursor.getColumnIndex("message"));
            message.message = localCrypto.decryptText(msg, privateSns);
            message.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
            message.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
            message.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
            String subMsg = cursor.getString(cursor.getColumnIndex("subMessage"));
            message.subPath = localCrypto.decryptText(subMsg, privateSns);
            message.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
            message.isDeleteFromRemote = cursor.getInt(cursor.getColumnIndex("isDeleteFromRemote"));
            message.isReadedFlag = cursor.getInt(cursor.getColumnIndex("isReadedFlag"));
        }
        // Runs last because it tests isReadedFlag and messageType and reads the decrypted message,
        // all set above.
        parseActivateCode(message);
    }

    /**
     * Parses the activation code carried by an activation code message
     */
    public final void parseActivateCode(ChatGroupMessage message) {
        // Only a message with type 107 and isReadedFlag -2 gets receiveActivateCodeMsg set; for
        // any other pair that field is left untouched.
        if (-2 == message.isReadedFlag && 107 == message.messageType) {
            // The decrypted text goes through ActivateCodeChecker.formatNumber and the result is
            // stored in a separate field, leaving message.message as it was.
            message.receiveActivateCodeMsg = ActivateCodeChecker.getInstance().formatNumber(message.message);

        }
    }

    /**
     * Equality depends only on group ids, so two items holding different messages from the same
     * group are equal; a null group gives false, and a null argument falls through to
     * Object.equals, which returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (null != o) {
            if (group != null && o != null) {
                ChatGroup otherGroup = ((ChatGroupMessageItem) o).group;
                boolean equals = otherGroup != null && group.id == otherGroup.id;
                return equals;
            }
            return false;
        }
        return super.equals(o);
    }

    /**
     * Compares the other item's time string to this one's, so sorting puts later strings first:
     * with "09:30" here and "10:05" there the result is positive and "10:05" sorts ahead. A null
     * message or time on either side gives 0.
     */
    @Override
    public int compareTo(ChatGroupMessageItem another) {
        int value = 0;
        if (null != message && null != another && null != another.message) {
            if (another.message.time != null && message.time != null) {
                value = another.message.time.compareTo(message.time);
            }
        }
        return value;
    }

    /**
     * Dereferences message directly, so it must be set before this is called.
     */
    public boolean checkPermission(String key) {
        boolean isNeedKey = EmoticonSpans.matchesIgnoreCase(key, message.subPath, message.isSelf, message.lockLevel);
        return isNeedKey;
    }
}
