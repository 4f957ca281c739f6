/*
 * Mirrors avatar images (category 9) between the avatar folder under cloudRoot and a copy under
 * backupRoot, and keeps backup content records in step with that copy. uploadPendingFiles copies
 * each file whose name matches a contact's hashed id into the backup tree and hands the list of
 * kept names to the DAO for pruning. syncFileRecords then inserts or refreshes one SyncEntry per
 * backed-up avatar, skipping those whose name-and-size hash is unchanged. Paths cross between the
 * two trees by swapping the cloudRoot and backupRoot prefixes. relativePath keys are the backup
 * path with backupRoot removed.
 */
package app.backup.sync;

import android.content.Context;

import app.backup.db.BackupContentDao;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.contacts.Contact;
import app.crypto.file.SecureMediaStore;
import app.crypto2.Md5Hasher;
import app.message.restore.SyncEntry;
import app.session.UserSession;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class MediaSyncManager {
    /**
     * Fixed to category 9, the only code uploadPendingFiles handles; the result is false whatever
     * happens.
     */
    public boolean startUpload(Context context) {
        int categoryCode = 9;
        uploadPendingFiles(context, categoryCode);
        return false;
    }

    public final void uploadPendingFiles(Context context, int categoryCode) {
        File targetDir = null;
        // Only category 9 has a folder; for any other code targetDir stays null, localNames stays
        // empty, and deleteByCode removes every record of that code.
        if (categoryCode == 9) {
            targetDir = new File(StoragePaths.avatarDir);
        }
        ArrayList<String> localNames = new ArrayList<>();
        LinkedList<Contact> contacts = UserSession.getInstance().getContacts();
        Md5Hasher hasher = new Md5Hasher();
        if (targetDir != null) {
            if (targetDir.exists()) {
                File[] files = targetDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // -1 marks no matching contact; a contact whose accountId is negative is
                        // treated the same way.
                        long avatarAccountId = -1;
                        // Avatar files are named after the hash of the contact id
                        for (Contact contact : contacts) {
                            // The loop does not stop at a match, so if several contacts share a
                            // contactId the last one in the list supplies accountId; every file
                            // rehashes every contact id.
                            String serverId = String.valueOf(contact.contactId);
                            // For example, contactId 12 hashes the bytes of the string "12" and
                            // expects a file named with that hex digest plus .png.
                            String md5Name = hasher.md5Hex(serverId.getBytes()) + ".png";
                            if (fileName != null && fileName.equals(md5Name)) {
                                avatarAccountId = contact.accountId;
                            }
                        }
                        if (avatarAccountId >= 0) {
                            String fromFilePath = file.getPath();
                            // The backup path is the local path with the root (cloudRoot) stripped and
                            // backupRoot prefixed, e.g. cloudRoot + "/avatar/a.png" becomes
                            // backupRoot + "/avatar/a.png".
                            String toFilePath = StoragePaths.backupRoot + fromFilePath.replace(StoragePaths.cloudRoot, "");
                            File toFile = new File(toFilePath);
                            String dirPath = toFile.getParent();
                            TelviVexUtil.ensureDirExists(dirPath);
                            // The account id is passed to verifyFile as a string; only a result of
                            // 0 also copies the file as it is to the backup path.
                            int ret = new SecureMediaStore().verifyFile(file.getAbsolutePath(), toFilePath, String.valueOf(avatarAccountId));
                            if (ret == 0) {
                                TelviVexUtil.copyFile(file.getAbsolutePath(), toFilePath);
                            }
                            // Matched names always end in .png, so every matched file is listed
                            // here, whether or not verification or copying succeeded.
                            if (fileName.contains(".png")) {
                                // The name is kept without the backupRoot prefix, the same form
                                // toRelativePath gives the relativePath keys.
                                String localName = toFile.getPath().replace(StoragePaths.backupRoot, "");
                                localNames.add(localName);
                            }
                        }
                    }
                }
            }
        }

        // With no matched files, including a missing or empty folder, every record of the category
        // is removed; otherwise the kept names go to deleteMissing.
        if (localNames.size() == 0) {
            BackupContentDao.deleteByCode(context, categoryCode);
        } else {
            BackupContentDao.deleteMissing(context, categoryCode, localNames);
        }
    }

    public boolean removeLocalFile(Context context, String userId, SyncEntry ef, boolean flag) {
        if (flag) {
            // flag picks the tree: true checks the backup copy, false the local file. Neither
            // helper deletes anything; each returns fileExists for the path it builds.
            return deleteRelativeFile(ef);
        } else {
            return deleteAbsoluteFile(ef);
        }
    }

    public final boolean deleteRelativeFile(SyncEntry ef) {
        try {
            // The name taken from remotePath is placed under avatarDir, then moved into the backup
            // tree by stripping cloudRoot and prefixing backupRoot.
            String fileName = TelviVexUtil.getFileName(ef.remotePath);
            String sourcePath = "";
            if (ef.type == 9) {
                sourcePath = StoragePaths.avatarDir + fileName;
            }
            // For a type other than 9, sourcePath is still empty here, so the path checked is
            // backupRoot itself.
            sourcePath = sourcePath.replace(StoragePaths.cloudRoot, "");
            String path = StoragePaths.backupRoot + sourcePath;
            return TelviVexUtil.fileExists(path);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean deleteAbsoluteFile(SyncEntry ef) {
        try {
            String fileName = TelviVexUtil.getFileName(ef.remotePath);
            // This variant checks the file in the local avatar folder; for types other than 9 the
            // path stays empty.
            String path = "";
            if (ef.type == 9) {
                path = StoragePaths.avatarDir + fileName;
            }
            return TelviVexUtil.fileExists(path);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void refreshFiles(Context context, int categoryCode, int workType, String cloudPathPrefix) {
        // Category 9 is passed whatever categoryCode the caller gives.
        syncFileRecords(context, 9, workType);
    }

    public final void syncFileRecords(Context context, int categoryCode, int workType) {
        File targetDir = null;
        if (categoryCode == 9) {
            // Reads the backup copy of the avatar folder, avatarDir with cloudRoot replaced by
            // backupRoot, which is where uploadPendingFiles writes its copies.
            targetDir = new File(StoragePaths.avatarDir.replace(StoragePaths.cloudRoot, StoragePaths.backupRoot));
        }
        LinkedList<Contact> contacts = UserSession.getInstance().getContacts();
        Md5Hasher hasher = new Md5Hasher();
        if (targetDir != null) {
            if (targetDir.exists()) {
                File[] files = targetDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file != null) {
                            // Zero-length files are skipped and get no record.
                            if (file.length() > 0) {
                                String relativePath = toRelativePath(file);
                                long avatarAccountId = -1;
                                // Same matching as in uploadPendingFiles: the file must be named
                                // after the MD5 of a contact id plus .png.
                                for (Contact contact : contacts) {
                                    String fileName = file.getName();
                                    String serverId = String.valueOf(contact.contactId);
                                    String md5Name = hasher.md5Hex(serverId.getBytes()) + ".png";
                                    if (fileName != null && fileName.equals(md5Name)) {
                                        avatarAccountId = contact.accountId;
                                    }
                                }
                                if (avatarAccountId >= 0) {
                                    // Records are found by category and backup-relative path, e.g.
                                    // backupRoot + "/x/a.png" is looked up as "/x/a.png".
                                    SyncEntry syncEntry = BackupContentDao.findByCodeAndKey(context, categoryCode, relativePath);
                                    String hash = computeFileHash(file);
                                    if (syncEntry != null) {
                                        String existHash = syncEntry.fileHash;
                                        // The hash depends only on name and size, so an existing
                                        // record is rewritten only when its stored hash differs,
                                        // which for the same file means its size changed.
                                        if (existHash.equals(hash)) {
                                            continue;
                                        }
                                        // An existing record keeps its relativePath and
                                        // remotePath; only type, size, time, hash, meta and work
                                        // type are refreshed, and status is set back to 0.
                                        syncEntry.workType = workType;
                                        syncEntry.type = categoryCode;
                                        syncEntry.fileSize = file.length();
                                        syncEntry.updateTime = System.currentTimeMillis();
                                        syncEntry.fileHash = hash;
                                        syncEntry.metaJson = buildMetaJson(categoryCode, avatarAccountId);
                                        syncEntry.uploadStatus = 0;
                                        BackupContentDao.updateOrInsert(context, syncEntry, syncEntry.id);
                                    } else {
                                        syncEntry = new SyncEntry();
                                        syncEntry.relativePath = relativePath;
                                        // A new record gets remoteAvatarDir plus the file name as
                                        // remotePath and starts with retryCount 0.
                                        syncEntry.remotePath = buildRemotePath(categoryCode, file);
                                        syncEntry.fileSize = file.length();
                                        syncEntry.uploadStatus = 0;
                                        syncEntry.extra = "";
                                        syncEntry.type = categoryCode;
                                        syncEntry.workType = workType;
                                        syncEntry.metaJson = buildMetaJson(categoryCode, avatarAccountId);
                                        syncEntry.retryCount = 0;
                                        syncEntry.updateTime = System.currentTimeMillis();
                                        syncEntry.fileHash = hash;
                                        BackupContentDao.insert(context, syncEntry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a backed-up file from sourcePath back to its local place under the root (cloudRoot).
     */
    public void uploadFile(Context context, String userId, String boundary, SyncEntry syncEntry, boolean isMultipart) {
        // targetPath is cloudRoot + relativePath, e.g. "/x/a.png" gives cloudRoot + "/x/a.png",
        // the inverse of stripping backupRoot in toRelativePath.
        String targetPath = toLocalPath(syncEntry.relativePath);
        String targetParent = TelviVexUtil.getParentPath(targetPath);
        TelviVexUtil.ensureDirExists(targetParent);
        long authorId = 0;
        try {
            // authorId is read from the metaJson written by buildMetaJson; if the key is missing
            // or the text does not parse, it stays 0 and that 0 is passed on below.
            JSONObject metaJson = new JSONObject(syncEntry.metaJson);
            authorId = metaJson.getLong("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When sourcePath is empty it defaults to the backup copy, backupRoot + relativePath, and
        // that value is written back into the entry.
        if (TextUtil.isEmpty(syncEntry.sourcePath)) {
            syncEntry.sourcePath = StoragePaths.backupRoot + syncEntry.relativePath;
        }
        int decryptResult = new SecureMediaStore().verifyEncryptedFile(syncEntry.sourcePath, targetPath, String.valueOf(authorId));
        // Only a result of 0 from verifyEncryptedFile leads to a plain copy; any other result
        // copies nothing here.
        if (decryptResult == 0) {
            TelviVexUtil.copyFile(syncEntry.sourcePath, targetPath);
        }
    }

    public final String buildRemotePath(int categoryCode, File file) {
        String fileName = file.getName();
        String remotePath = "";
        // Any category other than 9 gets an empty remote path.
        if (categoryCode == 9) {
            remotePath = StorageConfig.remoteAvatarDir + fileName;
        }
        return remotePath;
    }

    public String buildMetaJson(int categoryCode, long authorId) {
        JSONObject object = new JSONObject();
        try {
            // For example, authorId 42 in category 9 gives an object holding authorId 42 and type
            // avatarType; other categories carry authorId only.
            object.put("authorId", authorId);
            if (categoryCode == 9) {
                object.put("type", StorageConfig.avatarType);
            }
        } catch (Exception e) {
            // On failure the error is logged and the keys already added are still returned as
            // text.
            e.printStackTrace();
            Logger.logError("getDatMetaJsonAction", e.getMessage());
        }
        return object.toString();
    }

    public final String toLocalPath(String relativePath) {
        String localPath = StoragePaths.cloudRoot + relativePath;
        return localPath;
    }

    public static String buildLocalPath(SyncEntry syncEntry) {
        String path = syncEntry.remotePath;
        // If remotePath has no "/", lastIndexOf gives -1 and the whole string becomes the base
        // name; "d/e/a.png" gives "a.png".
        int index = path.lastIndexOf("/");
        String fileBaseName = path.substring(index + 1);
        String localFilePath = "";
        String metaText = syncEntry.metaJson;
        try {
            JSONObject metaJson = new JSONObject(metaText);
            metaJson.getInt("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only type 9 maps into the backup avatar folder; other types get an empty path.
        if (syncEntry.type == 9) {
            localFilePath = StoragePaths.avatarDir.replace(StoragePaths.cloudRoot, StoragePaths.backupRoot) + fileBaseName;
        }
        return localFilePath;
    }

    public final String toRelativePath(File file) {
        String filePath = file.getPath();
        // String.replace removes every occurrence of backupRoot, not only a leading one; e.g.
        // backupRoot + "/x/a.png" gives "/x/a.png".
        String relativePath = filePath.replace(StoragePaths.backupRoot, "");
        return relativePath;
    }

    public final String computeFileHash(File file) {
        String hash = "";
        String fileId = toRelativePath(file);
        // Only .png paths get a hash; any other file gets an empty string.
        if (fileId.endsWith(".png")) {
            String fileName = file.getName();
            String fileSize = String.valueOf(file.length());
            // The seed is the name, an underscore and the byte size, e.g. a.png of 2048 bytes
            // gives "a.png_2048", so a change in content that keeps the size yields the same hash.
            String seed = fileName + "_" + fileSize;
            hash = new Md5Hasher().md5ToString(seed.getBytes());
        }
        return hash;
    }
}
