/*
 * Packs the offline database into a zip under backupRoot and records that zip as one backup
 * content entry of type 7, stored under dbEntryKey. migrateDatabase first opens and closes the
 * database through its helper and runs the user-data backup, then zips only if no zip exists yet.
 * resetDatabase runs the database backup, zips every time and then deletes the plain database
 * file. Both then update the existing entry or insert a new one with the same relative and remote
 * paths. Both return 0 when cacheDirPath does not exist and workType otherwise, even when a step
 * inside failed.
 */
package app.backup.sync;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.backup.db.BackupContentDao;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.db.helper.BackupDatabaseContext;
import app.db.helper.DataTransferManager;
import app.db.helper.OfflineDbHelper;
import app.message.restore.SyncEntry;
import app.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;

public class DatabaseMigrator {
    public static int migrateDatabase(Context context, String dbVersion, String cacheDirPath, int retryCount, int workType) {
        File file = new File(cacheDirPath);
        // A missing cache directory is the only case that returns 0; every other path, including a
        // caught exception, returns workType.
        if (!file.exists()) {
            return 0;
        }

        try {
            BackupDatabaseContext backupContext = new BackupDatabaseContext(context);
            SQLiteOpenHelper mysqlOpenHelper = new OfflineDbHelper(backupContext);
            // Opening a readable database through the helper and closing it at once makes
            // SQLiteOpenHelper create or upgrade the file on disk before it is backed up and
            // zipped.
            mysqlOpenHelper.getReadableDatabase();
            mysqlOpenHelper.close();
            DataTransferManager.backupUserData(context);

            final String relativeDataDir = StoragePaths.backupRoot.replace(StoragePaths.localRoot, "");
            final String dbPath = relativeDataDir + OfflineDbHelper.dbName;

            String destPath = StoragePaths.backupRoot + StorageConfig.dbZipName;
            String srcPath  = StoragePaths.backupRoot + OfflineDbHelper.dbName;
            File destFile = new File(destPath);
            File srcFile = new File(srcPath);
            String absoluteDbPath = StoragePaths.backupRoot + StorageConfig.dbZipName;
            // The zip is built only once: a zip left by an earlier run is kept as it is, and
            // fileSize below then records that older file.
            if(!destFile.exists()){
                ArrayList<File> srcArray = new ArrayList<>();
                srcArray.add(srcFile);
                ZipUtil.zipFileList(srcArray, destFile);
            }
            // Looks up the single type 7 entry under dbEntryKey, so repeated runs rewrite the same
            // record instead of adding another.
            SyncEntry backupDbItem = BackupContentDao.findByCodeAndSource(context, 7, StorageConfig.dbEntryKey);
            if(backupDbItem != null) {
                backupDbItem.workType = workType;
                // Relative to localRoot (the backup folder), where UploadThread reads it.
                backupDbItem.relativePath = absoluteDbPath.replace(StoragePaths.localRoot, "");
                backupDbItem.remotePath = StorageConfig.remoteDbDir + StorageConfig.dbZipName;
                // File.length() returns 0 when the file does not exist, so if zipping failed the
                // record carries size 0.
                backupDbItem.fileSize = destFile.length();
                // Status and extra are reset on each run, so an entry from an earlier run is
                // written back with status 0, the same as a new one.
                backupDbItem.uploadStatus = 0;
                backupDbItem.extra = "";
                backupDbItem.updateTime = System.currentTimeMillis();
                BackupContentDao.updateOrInsert(context, backupDbItem, backupDbItem.id);
            } else {
                // Only a new entry sets type 7 and partIndex 0; an existing entry keeps the values
                // it was stored with.
                backupDbItem  = new SyncEntry();
                backupDbItem.workType = workType;
                backupDbItem.relativePath = absoluteDbPath.replace(StoragePaths.localRoot, "");
                backupDbItem.remotePath = StorageConfig.remoteDbDir + StorageConfig.dbZipName;
                backupDbItem.fileSize = destFile.length();
                backupDbItem.uploadStatus = 0;
                backupDbItem.partIndex = 0;
                backupDbItem.extra = "";
                backupDbItem.type = 7;
                backupDbItem.updateTime = System.currentTimeMillis();
                BackupContentDao.insert(context, backupDbItem);
            }
        } catch (Exception e) {
            // A failure from the helper, the backup, zipping or the DAO is printed and swallowed,
            // and the method still returns workType.
            e.printStackTrace();
        }
        return workType;
    }

    public static int resetDatabase(Context context, String dbVersion, String cacheDirPath, int retryCount, int workType) {
        File file = new File(cacheDirPath);
        if(!file.exists()) {
            return 0;
        }

        try {
            // Unlike migrateDatabase, this path does not open the helper first and calls
            // backupDatabases instead of backupUserData.
            DataTransferManager.backupDatabases(context);
            final String relativeDataDir = StoragePaths.backupRoot.replace(StoragePaths.localRoot, "");
            final String dbPath = relativeDataDir + OfflineDbHelper.dbName;
            String destPath = StoragePaths.backupRoot + StorageConfig.dbZipName;
            String srcPath  = StoragePaths.backupRoot + OfflineDbHelper.dbName;
            File destFile = new File(destPath);
            File srcFile = new File(srcPath);
            String absoluteDbPath = StoragePaths.backupRoot + StorageConfig.dbZipName;
            ArrayList<File> srcArray = new ArrayList<>();
            srcArray.add(srcFile);
            // The zip is made on every call here, whether or not one already exists.
            ZipUtil.zipFileList(srcArray, destFile);
            // After zipping, the plain database file is removed, leaving only the zip under
            // backupRoot.
            srcFile.delete();

            // Same update-or-insert as in migrateDatabase, with fileSize taken from the zip just
            // written.
            SyncEntry backupDbItem = BackupContentDao.findByCodeAndSource(context, 7, StorageConfig.dbEntryKey);
            if(backupDbItem != null) {
                backupDbItem.workType = workType;
                backupDbItem.relativePath = absoluteDbPath.replace(StoragePaths.localRoot, "");
                backupDbItem.remotePath = StorageConfig.remoteDbDir + StorageConfig.dbZipName;
                backupDbItem.fileSize = destFile.length();
                backupDbItem.uploadStatus = 0;
                backupDbItem.extra = "";
                backupDbItem.updateTime = System.currentTimeMillis();
                BackupContentDao.updateOrInsert(context, backupDbItem, backupDbItem.id);
            } else {
                backupDbItem  = new SyncEntry();
                backupDbItem.workType = workType;
                backupDbItem.relativePath = absoluteDbPath.replace(StoragePaths.localRoot, "");
                backupDbItem.remotePath = StorageConfig.remoteDbDir + StorageConfig.dbZipName;
                backupDbItem.fileSize = destFile.length();
                backupDbItem.uploadStatus = 0;
                backupDbItem.partIndex = 0;
                backupDbItem.extra = "";
                backupDbItem.type = 7;
                backupDbItem.updateTime = System.currentTimeMillis();
                BackupContentDao.insert(context, backupDbItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return workType;
    }
}
