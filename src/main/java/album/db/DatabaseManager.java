/*
 * Keeps lazily opened SQLiteDatabase handles so the DAO classes share connections, reached through
 * the getInstance singleton. The user, backup and cloud handles are single fields, and whichever
 * path opens one first fixes it until a close method nulls the field. Block database files are
 * cached per block number in four maps picked by export type, which getDbForPath derives from
 * directory markers in the path. closeMainDbs and closeRemainingDbs release handles and clear the
 * caches, so the next getter call reopens from its path.
 */
package album.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.message.secure.MediaPaths;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DatabaseManager {
    public static DatabaseManager instance;

    public SQLiteDatabase primaryDb = null;
    public SQLiteDatabase cacheDb = null;

    // user db
    public SQLiteDatabase userDb = null;
    // backup db
    public SQLiteDatabase backupDb = null;
    // MSGCloud.db
    public SQLiteDatabase cloudDb = null;
    // msgTemp
    public HashMap<Integer, SQLiteDatabase> msgTempDbs = new HashMap<>();
    // iosUploadBlock
    public HashMap<Integer, SQLiteDatabase> iosUploadDbs = new HashMap<>();
    // msgRestore
    public HashMap<Integer, SQLiteDatabase> msgRestoreDbs = new HashMap<>();
    // iosRestoreBlock
    public HashMap<Integer, SQLiteDatabase> iosRestoreDbs = new HashMap<>();

    // closes only the cursor; the database stays open
    public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Closes the handle as well as the cursor, but resets none of this manager's fields. Only
     * closeMainDbs and closeRemainingDbs clear the cached references.
     */
    public static void closeDbAndCursor(SQLiteDatabase db, Cursor cursor) {
        if (db != null) {
            db.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 单例模式
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Opens only when nothing is cached, the path is non-empty and the file already exists, so
     * openOrCreateDatabase never creates a file here. After that, every call returns the same
     * handle whatever path it passes. A missing file with nothing cached yields null.
     */
    public SQLiteDatabase getUserDb(String fullPath) {
        if (userDb == null && !TextUtil.isEmpty(fullPath) && new File(fullPath).exists()) {
            userDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
        }
        return userDb;
    }

    /**
     * Same caching rules as getUserDb, held in backupDb.
     */
    public SQLiteDatabase getBackupDb(String fullPath) {
        if (backupDb == null && !TextUtil.isEmpty(fullPath) && new File(fullPath).exists()) {
            backupDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
        }
        return backupDb;
    }

    /**
     * close Database
     */
    public void closeMainDbs() {
        if (primaryDb != null) {
            primaryDb.close();
            primaryDb = null;
        }
        if (cacheDb != null) {
            cacheDb.close();
            cacheDb = null;
        }
        if (userDb != null) {
            userDb.close();
            userDb = null;
        }
        if (backupDb != null) {
            backupDb.close();
            backupDb = null;
        }

        closeRemainingDbs();
    }

    /** Closes every database this manager opened; see closeMainDbs. */
    public void closeAll() {
        closeMainDbs();
    }

    public void closeRemainingDbs() {
        // close cloud db
        if (cloudDb != null){
            cloudDb.close();
            cloudDb = null;
        }

        closeDbMap(msgTempDbs);
        closeDbMap(iosUploadDbs);
        closeDbMap(msgRestoreDbs);
        closeDbMap(iosRestoreDbs);
    }

    /**
     * Closes every non-null handle, then clears the map after the loop rather than during it, so
     * getBlockDb reopens blocks on demand.
     */
    public void closeDbMap(HashMap<Integer, SQLiteDatabase> dbMap) {
        if (dbMap == null || dbMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, SQLiteDatabase> entry : dbMap.entrySet()) {
            SQLiteDatabase db = entry.getValue();
            if (db != null) {
                db.close();
            }
        }
        dbMap.clear();
    }

    // expType: 2 msgTemp, 3 iosUploadBlock, 4 msgRestore, 5 iosRestoreBlock
    public SQLiteDatabase getBlockDb(int expType, String fullPath, int blockNum) {
        HashMap<Integer, SQLiteDatabase> dbMap = null;
        if (2 == expType) {
            dbMap = msgTempDbs;
        } else if (3 == expType) {
            dbMap = iosUploadDbs;
        } else if (4 == expType) {
            dbMap = msgRestoreDbs;
        } else if (5 == expType) {
            dbMap = iosRestoreDbs;
        }

        if (dbMap == null) {
            return null;
        }

        SQLiteDatabase blockDb = dbMap.get(blockNum);
        if (blockDb == null && !TextUtil.isEmpty(fullPath) && new File(fullPath).exists()) {
            blockDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
            dbMap.put(blockNum, blockDb);
        }
        return blockDb;
    }

    /**
     * Example: a path ending in msgTemp/Block_12.db matches the msgTemp marker, so expType is 2.
     * The name returned by MediaPaths.removeExtension, Block_12, gives the text after the first
     * underscore, 12, which getBlockDb uses as its cache key.
     */
    public SQLiteDatabase getDbForPath(String fullPath) {
        // 1: cloud db, 2-5: block dbs, 0: unknown path
        int expType = 0;
        if (!TextUtil.isEmpty(fullPath)) {
            // The cloud check comes first, so a path containing MSGCloud.db is treated as the
            // cloud database even inside a block directory.
            if (fullPath.contains("MSGCloud.db")) {
                expType = 1;
            } else if (fullPath.contains("msgTemp" + File.separator + "Block_")) {
                expType = 2;
            } else if (fullPath.contains("iosUploadBlock" + File.separator + "Block_")) {
                expType = 3;
            } else if (fullPath.contains("msgRestore" + File.separator + "Block_")) {
                expType = 4;
            } else if (fullPath.contains("iosRestoreBlock" + File.separator + "Block_")) {
                expType = 5;
            }
        }

        if (expType == 0) {
            Logger.logInfo("ExternalDBService", "fullPath = " + fullPath);
            return null;
        }

        if (1 != expType) {
            int blockNum = 0;
            File file = new File(fullPath);
            if (file.exists()) {
                String name = MediaPaths.removeExtension(file.getName());
                String numStr = name.substring(name.indexOf("_") + 1);
                try {
                    blockNum = Integer.parseInt(numStr);
                } catch (Exception ignored) {
                }
            }
            // A missing file or an unparsable suffix leaves blockNum at 0, and block 0 is never
            // opened or cached.
            if (blockNum != 0) {
                return getBlockDb(expType, fullPath, blockNum);
            }
            return null;
        }

        if (cloudDb == null && !TextUtil.isEmpty(fullPath) && new File(fullPath).exists()) {
            cloudDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
        }
        return cloudDb;
    }
}
