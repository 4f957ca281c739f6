/*
 * Moves user keys and app data between the main database kexin.db and an offline database file
 * under the data root path. backupUserData writes key material for the local record and for each
 * external user into the offline file, then backupRsaKeys adds the RSA pair; backupDatabases
 * copies folders, password items, hidden numbers and friend history the same way. restoreData
 * reads it back: users and per-user keys go into kexin.db, folder and record moves happen only
 * when auto-restore is off, and then come the RSA pair and the history. Key rows share a FileInfo
 * layout where length marks the kind (1 user key, 2 RSA public, 3 RSA private) and the name
 * carries the owner id.
 */
package app.db.helper;

import android.content.Context;
import android.os.Environment;

import app.session.UserSession;
import app.chat.model.FileInfo;
import app.backup.sync.FileSyncUtils;
import app.backup.sync.FriendHistoryMigrator;
import app.backup.sync.HiddenNumberMigrator;
import app.backup.sync.PasswordFolderSync;
import app.config2.StoragePaths;
import app.crypto2.CipherPayload;
import app.crypto2.KeyManager;
import app.crypto2.Md5Hasher;
import app.crypto.file.CipherBundle;
import app.crypto.file.UserKeyRestorer;
import app.crypto.file.VersionedCipher;
import app.keyrestore.RsaKeyRestorer;
import user.profile.FileRecord;
import album.db.DatabaseManager;
import album.db.KeyChainTable;
import album.db.SettingTable;
import album.db.UserTable;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataTransferManager {

    /**
     * The private data directory of the app
     */
    public static String baseDataPath = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.example.securechat/";

    /**
     * Backs up the own key and the friends' keys, then the RSA key pair
     */
    public static boolean backupUserData(Context context) {
        List<FileRecord> externalUserList = null;
        String userPath = null;
        String user_db_path = null;
        VersionedCipher aes = new VersionedCipher();
        String key;
        FileInfo friendInfo;
        userPath = StoragePaths.dataRootPath;
        FileUtils.ensureDirectory(userPath);
        // Offline database file that every backup row below is written into.
        user_db_path = userPath + OfflineDbHelper.dbName;

        externalUserList = KexinUserTable.getAll(context);

        Md5Hasher md5 = new Md5Hasher();
        FileRecord my = new FileRecord();
        // Record id 0 is used for the local record, so its tag and the id parsed back on restore
        // are both 0.
        my.recordId = 0;

        String randomString = TextUtil.randomString(6);
        byte[] randomBytes = randomString.getBytes();

        // The local string is the MD5 hex of six random characters, so each backup produces a
        // different one.
        my.localPath = md5.md5Hex(randomBytes);
        // The bundle is built from the id and that hashed string; restore needs the string again,
        // which is why it is kept in mimeType below.
        CipherBundle cipherBundle = aes.createCipherBundle(String.valueOf(my.recordId),
                my.localPath, "com.example.messenger", 16);
        friendInfo = new FileInfo();
        // Length 1 marks a user key row; the RSA rows use 2 and 3.
        friendInfo.length = 1;
        friendInfo.data = cipherBundle.getPayload();
        friendInfo.mimeType = my.localPath;
        // restoreData parses the id back from the text after the last underscore of this tag.
        friendInfo.name = AppInstallUtil.buildKeyTag(my.recordId, context);
        KeyChainTable.insert(friendInfo, context, user_db_path);

        for (FileRecord externalUser : externalUserList) {
            key = String.valueOf(externalUser.recordId);

            // Each external user is copied into the offline user table before its key row, so
            // restore finds both.
            UserTable.insertExternalUser(externalUser, context, user_db_path);
            CipherBundle cb = aes.createCipherBundle(key, externalUser.localPath,
                    "com.example.messenger", 16);
            friendInfo = new FileInfo();
            friendInfo.length = 1;
            friendInfo.data = cb.getPayload();
            friendInfo.mimeType = externalUser.localPath;
            friendInfo.name = AppInstallUtil.buildKeyTag(externalUser.recordId, context);

            KeyChainTable.insert(friendInfo, context, user_db_path);
        }

        // backup RSA key
        backupRsaKeys(context, user_db_path);

        // Returns true whenever it completes; insert results are not checked.
        return true;
    }

    /**
     * Backup database
     */

    public static boolean backupDatabases(Context context) {

        String path = StoragePaths.dataRootPath;
        FileUtils.ensureDirectory(path);
        String user_db_path = path + OfflineDbHelper.dbName;
        // The sync steps write into the offline file in this order, and friend history is then
        // read from kexin.db in the same root.
        FileSyncUtils.syncAllFolders(context, user_db_path);
        PasswordFolderSync.importPasswordItems(context, user_db_path);
        HiddenNumberMigrator.moveHiddenNumbers(context, user_db_path);
        String mainDbPath = StoragePaths.dataRootPath + "kexin.db";
        FriendHistoryMigrator.moveFriendsData(mainDbPath, user_db_path);

        return true;
    }

    /**
     * Reads the auto-restore setting from the main database
     */
    public static boolean isAutoRestoreEnabled() {
        boolean isAutoRestore = false;
        boolean result = false;
        String path = StoragePaths.dataRootPath;
        String dbPath = path + "kexin.db";
        // Reads the flag straight from kexin.db under the data root, so it reflects the main
        // database's copy of the setting.
        isAutoRestore = SettingTable.getBooleanSetting(PreferenceStore.isAutoRestore, dbPath);
        result = isAutoRestore;
        return result;

    }

    /**
     * Create the temp directory of the user
     *
     * @param userId
     */
    public static void createUserDirs(int userId) {

        // Example: userId 7 gives the folder userDirPath + "/7/temp"; mkdirs also creates any
        // missing parents.
        String userPath = StoragePaths.userDirPath;
        File path = new File(userPath);
        if (!path.exists()) {
            path.mkdirs();
        }
        File dir = null;
        dir = new File(userPath + "/" + String.valueOf(userId) + "/" + "temp");
        if (!dir.exists()) {

            dir.mkdirs();
        }

    }

    /*
     * Create the directory of user personal document
     */
    public static void createUserDocumentDirs(int userId) {
        String documentPath = null;

        documentPath = StoragePaths.userDocumentDirPath;
        File userfile = new File(documentPath);
        if (!userfile.exists()) {
            // mkdir creates only the last path segment, while the mkdirs calls below also create
            // parents.
            new File(documentPath).mkdir();
        }
        File userDocDir = null;
        // Each user gets "My Document" and "temp" under documentPath/<userId>.
        userDocDir = new File(documentPath + "/" + String.valueOf(userId) + "/"
                + "My Document");
        if (!userDocDir.exists()) {
            userDocDir.mkdirs();
        }
        File userTempDir = null;
        userTempDir = new File(documentPath + "/" + String.valueOf(userId) + "/" + "temp");
        if (!userTempDir.exists()) {
            userTempDir.mkdirs();
        }
    }

    /**
     * Restore data
     */
    public static boolean restoreData(Context context) {
        String user_db_path = null;
        List<FileRecord> userList = null;
        VersionedCipher aes = new VersionedCipher();

        String dbPath = StoragePaths.dataRootPath;
        File mariaDbDir = new File(dbPath);
        // Without the data root directory there is nothing to restore, so it returns false.
        if (!mariaDbDir.isDirectory()) {
            return false;
        }

        user_db_path = dbPath + OfflineDbHelper.dbName;

        File user_db_File = new File(user_db_path);
        DatabaseManager db = DatabaseManager.getInstance();
        // Open main database handles are closed before rows are written into kexin.db, and again
        // after the folder steps.
        db.closeMainDbs();
        // A missing or zero-length offline file counts as no backup and gives false.
        if (user_db_File.exists() && user_db_File.length() > 0) {

            // restore key from disk to database
            String friend_db_path = StoragePaths.dataRootPath + "kexin.db";

            userList = UserTable.queryUserList(context, user_db_path);
            // Restore stops with false when the offline user table cannot be read.
            if (userList == null) {
                Logger.logError("DataBaseTransferManager", "userList is null return");
                return false;
            }
            List<FileInfo> keyList = KeyChainTable.queryAll(context, user_db_path);
            for (FileRecord user : userList) {

                // Each user is inserted along with the full key list read from the offline file.
                UserTable.insertUser(user, context, friend_db_path, keyList);
            }

            // add the user key
            ArrayList<CipherPayload> keys = new ArrayList<CipherPayload>();
            KeyManager km = new KeyManager();
            UserKeyRestorer userKeyRestorer = new UserKeyRestorer();
            for (FileInfo info : keyList) {
                String keyTag = info.name;
                // Example: a tag "x_12" yields "12" and key type 12; a tag without an underscore
                // yields the whole name, and a non-numeric id makes Integer.valueOf throw.
                String id = keyTag.substring(keyTag.lastIndexOf("_") + 1);
                // mimeType holds the hashed string saved at backup, so it is passed back to unwrap
                // the block.
                byte[] block = aes.verifyBlock(info.mimeType, info.data,
                        "com.example.messenger", 16);
                CipherPayload payload = new CipherPayload();
                payload.keyType = Integer.valueOf(id);
                payload.payload = block;
                // Keys already present are left as they are; only missing key types are restored
                // into kexin.db.
                if (km.isKeyMissing(payload.keyType)) {
                    userKeyRestorer.restoreUserKey(payload.payload, payload.keyType, friend_db_path);
                }
            }

            for (CipherPayload payload : keys) {
                km.putKeyIfAbsent(payload.keyType, payload.payload);
            }

            UserTable.checkMainPasswordProtection(context, user_db_path);
            // With auto-restore on, the folder, mapping, attachment and password-folder steps are
            // skipped; users, keys, the RSA pair and history still move.
            boolean isAutoRestore = isAutoRestoreEnabled();
            if (!isAutoRestore) {
                FileSyncUtils.applyToFolder(context, user_db_path, friend_db_path);

                HiddenNumberMigrator.moveRecordMappings(context, user_db_path, friend_db_path);
                HiddenNumberMigrator.moveRecordAttachments(context, user_db_path, friend_db_path);


            }
            DatabaseManager.getInstance().closeMainDbs();
            // restore RSA key
            RsaKeyRestorer rsaKeyRestorer = new RsaKeyRestorer();
            List<FileInfo> RsaKeyList = KeyChainTable.queryRsaKeys(context, user_db_path);
            // The pair is restored only when exactly two RSA rows come back; element 1 is passed
            // first and element 0 second, so the query's order decides which blob fills which
            // argument.
            if (null != RsaKeyList && RsaKeyList.size() == 2) {
                rsaKeyRestorer.restoreKeyPair(RsaKeyList.get(1).data,
                        RsaKeyList.get(0).data, context, friend_db_path);
            }

            if (!isAutoRestore) {
                PasswordFolderSync.processFolderItems(context, user_db_path, friend_db_path);
            }

            // History is moved in every restore that gets this far, whatever the setting.
            FriendHistoryMigrator.moveHistoryData(user_db_path, friend_db_path);
        } else {
            Logger.logInfo("DataBaseTransferManager", "miliao db not exist");
            return false;
        }

        return true;
    }

    /**
     * Backup RSA key
     *
     * @param context
     */
    public static void backupRsaKeys(Context context, String dbpath) {
        app.crypto.KeyManager manager = new app.crypto.KeyManager();
        FileInfo fileInfo = null;

        // The public key is stored as its raw encoding; only the private key is encrypted below.
        byte[] rsaPublicKey = manager.getMyPublicKeyEncoded();
        VersionedCipher versionedCipher = new VersionedCipher();

        // save the publicKey to key table of database
        fileInfo = new FileInfo();
        fileInfo.length = 2;// public
        fileInfo.data = rsaPublicKey;
        // The owner id is the session's user id as text.
        fileInfo.name = UserSession.getInstance().getSettingsStore().userId + "";

        boolean addPublic = KeyChainTable.insert(fileInfo, context, dbpath);

        // A failed insert is retried once; the outcome is only logged, and the method returns
        // nothing either way.
        if (!addPublic) {
            Logger.logError("RsaKeyBackup", "add public failed!");
            addPublic = KeyChainTable.insert(fileInfo, context, dbpath);

            Logger.logInfo("RsaKeyBackup", "try add again, ret:" + addPublic);
        }

        // save the private key
        byte[] p = versionedCipher.encryptBlock(manager.getMyPrivateKeyEncoded(),
                "com.example.vault", 16);
        fileInfo = new FileInfo();
        fileInfo.length = 3;
        fileInfo.data = p;
        fileInfo.name = UserSession.getInstance().getSettingsStore().userId + "";

        boolean addPrivate = KeyChainTable.insert(fileInfo, context, dbpath);

        if (!addPrivate) {
            Logger.logError("RsaKeyBackup", "add private failed!");

            addPrivate = KeyChainTable.insert(fileInfo, context, dbpath);

            Logger.logInfo("RsaKeyBackup", "try add again, ret:" + addPrivate);
        }

    }

}
