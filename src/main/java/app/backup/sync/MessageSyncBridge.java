/*
 * Moves AES key records between KeyBackupManager and the AesKeyTableOperation table. importHistory
 * collects the manager's keys, converts each entry to an AesKeyRecord and inserts the whole list
 * in one call. exportHistory does the reverse for one userKey and passes the converted entries to
 * restoreKeys. clearHistory empties the table.
 */
package app.backup.sync;

import android.content.Context;

import app.backup.db.AesKeyTableOperation;
import app.chat.blocktable.AesKeyRecord;
import app.keyrestore.KeyBackupEntry;
import app.keyrestore.KeyBackupManager;

import java.util.ArrayList;

public class MessageSyncBridge {

    public static void importHistory(Context ctx) {
        KeyBackupManager kbm = new KeyBackupManager();
        ArrayList<KeyBackupEntry> entities = kbm.collectKeys(ctx);

        ArrayList<AesKeyRecord> destItems = new ArrayList<AesKeyRecord>();
        for (KeyBackupEntry ent : entities) {
            AesKeyRecord aesKeyRecord = new AesKeyRecord();
            aesKeyRecord.readFromEntity(ent);
            destItems.add(aesKeyRecord);
        }
        // The insert runs once, after the whole conversion. An exception from readFromEntity
        // therefore leaves the table as it was.
        AesKeyTableOperation.insertAllAesKeys(destItems);
    }

    public static void clearHistory() {
        AesKeyTableOperation.clearAesKeys();
    }

    public static void exportHistory(String userKey, Context ctx) {
        ArrayList<AesKeyRecord> objs = AesKeyTableOperation.loadAesKeys(userKey);
        ArrayList<KeyBackupEntry> dst = new ArrayList<KeyBackupEntry>();
        for (AesKeyRecord item : objs) {
            // toEntity is the reverse of readFromEntity used by importHistory.
            KeyBackupEntry entry2 = item.toEntity();
            dst.add(entry2);
        }
        KeyBackupManager backupManager = new KeyBackupManager();
        backupManager.restoreKeys(dst, ctx);
    }
}
