package app.config;

import app.telvivex.db.PreferenceStore;

/**
 * Setting keys of the cloud backup and restore state, as CMCoreService names them; the values are
 * the keys the cloud screens read (PreferenceStore), so both see one stored value.
 */
public class PrefKeys {
    public static final String BACKUP_STATE = PreferenceStore.uploadState;
    public static final String BACKUP_MODE = PreferenceStore.backupType;
    public static final String MSG_BACKUP_STATE = PreferenceStore.msgBackupState;
    public static final String RESTORE_STATE = PreferenceStore.restoreState;
    public static final String RESTORE_START_TIME = PreferenceStore.restoreStartTime;
    public static final String AUTO_RESTORE = PreferenceStore.isAutoRestore;
    public static final String AUTO_RESTORE_STATE = PreferenceStore.autoRestoreState;
    public static final String AUTO_RESTORE_START_TIME = PreferenceStore.autoRestoreStartTime;
    /** A manual restore has begun and its data is not merged yet. */
    public static final String RESTORE_PENDING = "RestorePending";
    /** The email of the cloud account. */
    public static final String CLOUD_KEY = PreferenceStore.bindedEmail;
}
