package app.model.paths;

import java.io.File;

import app.config2.StoragePaths;

/**
 * Where the cloud backup and restore stage their files on the device. Read by CMCoreService once
 * the storage layout is set up (StoragePaths).
 */
public class LocalPaths {
    /** Databases and zips on their way to or from the cloud. */
    public static String BACKUP_DIR = StoragePaths.backupRoot;
    /** The message database (MSGCloud.db) and its files. */
    public static String MSG_BACKUP_DIR = StoragePaths.backupRoot + "message" + File.separator;
}
