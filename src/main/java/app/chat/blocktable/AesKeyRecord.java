/*
 * Converts one key record between a KeyBackupEntry, a database cursor row and its own public
 * fields. readFromEntity and toEntity run in opposite directions: entry.type values 0, 3 and 2 map
 * to keyType 1, 2 and 4 and back again. For type 0 entries the id sits in rowId or uid depending
 * on keyState, so reading an entry and writing it again puts the id back in the same field.
 */
package app.chat.blocktable;

import android.database.Cursor;

import app.keyrestore.KeyBackupEntry;

public class AesKeyRecord {
    public long keyId;
    public int keyType;
    public String keyValue;
    public long keyTimestamp;
    public int keyState;
    public int keyFlags;

    /**
     * readKeyFields and mapKeyType both read entry.type and neither reads keyType, so their order
     * here does not change the result.
     */
    public void readFromEntity(KeyBackupEntry entry) {
        readKeyFields(entry);
        mapKeyType(entry);
        keyValue = entry.encryptedData;
        keyFlags = entry.version;
    }

    public KeyBackupEntry toEntity() {
        KeyBackupEntry entry = new KeyBackupEntry();
        writeKeyType(entry);
        writeKeyFields(entry);
        entry.encryptedData = keyValue;
        entry.version = keyFlags;
        return entry;
    }

    public void readFromCursor(Cursor cursor) {
        keyId = cursor.getLong(cursor.getColumnIndex("AESKey_field1"));
        keyType = cursor.getInt(cursor.getColumnIndex("AESKey_field2"));
        keyValue = cursor.getString(cursor.getColumnIndex("AESKey_field3"));
        keyTimestamp = cursor.getLong(cursor.getColumnIndex("AESKey_field4"));
        keyState = cursor.getInt(cursor.getColumnIndex("AESKey_field5"));
        keyFlags = cursor.getInt(cursor.getColumnIndex("AESKey_field7"));
    }

    /**
     * Any other entry.type leaves keyType as it was; writeKeyType likewise leaves entry.type
     * unchanged for keyType values other than 1, 2 and 4.
     */
    public final void mapKeyType(KeyBackupEntry entry) {
        if (entry.type == 0) {
            keyType = 1;
        } else if (3 == entry.type) {
            keyType = 2;
        } else if (2 == entry.type) {
            keyType = 4;
        }
    }

    public void writeKeyType(KeyBackupEntry entry) {
        if (1 == keyType) {
            entry.type = 0;
        } else if (2 == keyType) {
            entry.type = 3;
        } else if (4 == keyType) {
            entry.type = 2;
        }
    }

    /**
     * Example: keyType 1, keyState 0 and keyId 42 give uid 42 and rowId 0; readKeyFields on that
     * entry sees rowId 0 and restores keyState 0 and keyId 42. Other key types put the id in both
     * fields.
     */
    public void writeKeyFields(KeyBackupEntry entry) {
        if (1 == keyType) {
            if (1 == keyState) {
                entry.rowId = keyId;
                entry.uid = 0L;
            } else {
                entry.uid = keyId;
                entry.rowId = 0L;
            }
        } else {
            entry.uid = entry.rowId = keyId;
        }
    }

    public final void readKeyFields(KeyBackupEntry entry) {
        if (entry.type == 0) {
            if (entry.rowId != 0L) {
                keyState = 1;
                keyId = entry.rowId;
            } else {
                keyState = 0;
                keyId = entry.uid;
            }
            // The entry carries no timestamp: type 0 entries get 0, and other types copy the id
            // into keyTimestamp.
            keyTimestamp = 0L;
        } else {
            keyState = 0;
            keyId = entry.rowId;
            keyTimestamp = keyId;
        }
    }
}
