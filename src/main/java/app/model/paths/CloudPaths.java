package app.model.paths;

import app.config2.StorageConfig;

/**
 * The cloud side of the backup: remote folders and file names, and the actions of the cloud
 * exception broadcast ("cloud_action").
 */
public class CloudPaths {
    public static String REMOTE_DIR = StorageConfig.otherDirPath;
    public static String MSG_REMOTE_DIR = StorageConfig.messageDirPath;
    public static String BTL_ZIP = StorageConfig.btlDbZipName;
    public static String BCL_ZIP = StorageConfig.bclZipName;
    public static String SETTINGS_ZIP = StorageConfig.miliaoDbZipName;

    /** The setting holding the cloud space url. */
    public static String SECRET_PREF_KEY = StorageConfig.cloudSpaceUrlKey;

    public static int ACTION_BACKUP = StorageConfig.modeLocal;
    public static int ACTION_RESTORE = StorageConfig.modeCloud;
    public static int ACTION_MSG_BACKUP = StorageConfig.modeShared;
}
