/*
 * Handles the category-6 picture directory, pictureDirPath, in the backup table. uploadFolder
 * copies each file whose name maps to a user id into the localRoot tree, then prunes category
 * records not in the copied set. scanLocalFiles walks that local copy and inserts or refreshes one
 * SyncEntry per file, and uploadFile copies one entry back under cloudRoot. Paths move between the
 * two trees by swapping cloudRoot and localRoot, and only category 6 produces a path.
 */
package app.backup.sync;

import android.content.Context;

import app.backup.db.BackupContentDao;
import app.message.restore.SyncEntry;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto.file.SecureMediaStore;
import app.telvivex.db.PasswordTableOperation;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class PictureFileSync {
    /**
     * Runs the category-6 upload pass and returns false whatever happens.
     */
    public boolean syncAll(Context ctx) {
        uploadFolder(ctx, 6);
        return false;
    }

    /**
     * Both branches only report whether a file exists. With excludeCloudAlbum set, the copy under
     * localRoot is checked; otherwise the original under pictureDirPath is checked.
     */
    public boolean syncFile(Context ctx, String tag, SyncEntry entry, boolean excludeCloudAlbum) {
        if (excludeCloudAlbum) {
            return deleteCloudFile(entry);
        } else {
            return deleteLocalFile(entry);
        }
    }

    public final boolean deleteCloudFile(SyncEntry entry) {

        try {
            String fileName = TelviVexUtil.getFileName(entry.remotePath);
            String path = "";

            // For any type other than 6 the path stays empty, so the check is on localRoot alone.
            if (entry.type == 6) {
                path = StoragePaths.pictureCloudDir + fileName;
            }
            path = path.replace(StoragePaths.cloudRoot, "");

            String fullPath = StoragePaths.localRoot + path;
            return TelviVexUtil.fileExists(fullPath);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean deleteLocalFile(SyncEntry entry) {
        try {
            String fileName = TelviVexUtil.getFileName(entry.remotePath);
            String path = "";
            // For any type other than 6 the empty path is checked.
            if (entry.type == 6) {
                path = StoragePaths.pictureDirPath + fileName;
            }
            return TelviVexUtil.fileExists(path);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * authorId stays 0 when the meta is missing or has no authorId, and that 0 is still passed to
     * verifyEncryptedFile. Only a result of 0 triggers copyFile.
     */
    public void uploadFile(Context ctx, String tag, String userId, SyncEntry file, boolean isSafeBox) {
        String cloudFilePath = toRemotePath(file.relativePath);
        String destDir = TelviVexUtil.getParentPath(cloudFilePath);
        TelviVexUtil.ensureDirExists(destDir);

        long authorId = 0;
        try {
            JSONObject jsonObject = new JSONObject(file.metaJson);
            authorId = jsonObject.getLong("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // localPath is filled in on the passed entry itself.
        if (TextUtil.isEmpty(file.localPath)) {
            file.localPath = StoragePaths.localRoot + file.relativePath;
        }
        SecureMediaStore secureMedia = new SecureMediaStore();
        int result = secureMedia.verifyEncryptedFile(file.localPath, cloudFilePath, authorId + "");
        if (result == 0) {
            TelviVexUtil.copyFile(file.localPath, cloudFilePath);
        }
    }
    public final String toRemotePath(String relativePath) {
        String rootPath = StoragePaths.cloudRoot;
        return rootPath + relativePath;
    }
    /**
     * Category 6 is the only one with a folder. Any other category leaves paths empty and so
     * clears all of its records through deleteByCode.
     */
    public final void uploadFolder(Context ctx, int category) {
        File parent = null;
        if (category == 6) {
            parent = new File(StoragePaths.pictureDirPath);
        }
        ArrayList<String> paths = new ArrayList<String>();
        if (parent != null && parent.exists()) {
            File[] files = parent.listFiles();
            if (files != null && files.length > 0) {

                for (File f : files) {

                    SecureMediaStore secureMedia = new SecureMediaStore();
                    // Files whose name gives a negative user id are left out of paths, so their
                    // records go in the prune below.
                    long userId = PasswordTableOperation.queryUserIdByDetail(f.getName(), ctx);
                    if (userId >= 0) {
                        // cloudRoot + "p/a" becomes localRoot + "p/a"; getRelativePath then strips
                        // localRoot again, so paths holds the part under the root.
                        String cloudPath = StoragePaths.localRoot + f.getPath().replace(StoragePaths.cloudRoot, "");
                        File cloudFile = new File(cloudPath);
                        TelviVexUtil.ensureDirExists(cloudFile.getParent());
                        // The path is added to paths even when verifyFile returns -1 and nothing
                        // was copied.
                        int result = secureMedia.verifyFile(f.getAbsolutePath(), cloudPath, userId + "");
                        if (result == 0) {
                            TelviVexUtil.copyFile(f.getAbsolutePath(), cloudPath);
                        }
                        paths.add(getRelativePath(cloudFile));
                    }
                }
            }
        }

        // An empty set deletes every record of the category; otherwise deleteMissing is given the
        // paths that were kept.
        if (paths.size() == 0) {
            BackupContentDao.deleteByCode(ctx, category);
        } else {
            BackupContentDao.deleteMissing(ctx, category, paths);
        }
    }

    /**
     * 扫描本地私密相册,更新到备份数据库中
     */
    public final void scanLocalFiles(Context ctx, int category, int authorId) {
        File parent = null;
        if (category == 6) {
            String localPath = StoragePaths.pictureDirPath.replace(StoragePaths.cloudRoot,
                    StoragePaths.localRoot);
            parent = new File(localPath);
        }
        if (parent != null && parent.exists()) {
            File[] files = parent.listFiles();
            if (files != null && files.length > 0) {

                for (File file : files) {
                    // Empty files and names with no user id are skipped and get no record.
                    if (file != null && file.length() > 0) {

                        String localPath = getRelativePath(file);
                        long userId = PasswordTableOperation.queryUserIdByDetail(file.getName(), ctx);
                        if (userId >= 0) {
                            // Records are keyed by category and the file's path with localRoot
                            // removed.
                            SyncEntry entry = BackupContentDao.findByCodeAndKey(ctx, category, localPath);
                            String fileName = getFileName(file);
                            if (entry != null) {
                                // An existing record is rewritten when its stored file name or size
                                // differs. A rewrite keeps the record id and resets status to 0.
                                if (!entry.fileName.equals(fileName) || entry.fileSize != file.length()) {
                                    entry.workType = authorId;
                                    entry.type = category;
                                    entry.fileSize = file.length();
                                    entry.updateTime = System.currentTimeMillis();
                                    entry.fileName = fileName;
                                    entry.metaJson = buildMetaJson(category, userId);
                                    entry.uploadStatus = 0;
                                    BackupContentDao.updateOrInsert(ctx, entry, entry.id);
                                }
                            } else {
                                // New records get code 0, an empty tag, and a remotePath from
                                // getPathFor, which for category 6 is pmDirPath + file name.
                                entry = new SyncEntry();
                                entry.relativePath = localPath;
                                entry.remotePath = getPathFor(category, file);
                                entry.fileSize = file.length();
                                entry.uploadStatus = 0;
                                entry.tag = "";
                                entry.type = category;
                                entry.metaJson = buildMetaJson(category, userId);
                                entry.workType = authorId;
                                entry.code = 0;
                                entry.updateTime = System.currentTimeMillis();
                                entry.fileName = fileName;
                                BackupContentDao.insert(ctx, entry);
                            }
                        }
                    }
                }
            }
        }
    }

    public final String getPathFor(int category, File file) {
        String path = "";
        if (category == 6) {
            String cloudPath = StorageConfig.pmDirPath;
            path = cloudPath + file.getName();
        }
        return path;
    }

    public final String getFileName(File file) {
        return file.getName();
    }

    public final String getRelativePath(File file) {
        return file.getPath().replace(StoragePaths.localRoot, "");
    }

    /**
     * Always scans category 6, whatever category is passed.
     */
    public void refreshLocal(Context ctx, int category, int authorId, String tag) {
        scanLocalFiles(ctx, 6, authorId);

    }


    /**
     * Takes the last remotePath segment; with no "/" present, lastIndexOf gives -1 and the whole
     * string is used. Only type 6 yields a path: pictureDirPath with cloudRoot swapped for
     * localRoot, plus that name. Other types return an empty string.
     */
    public static String buildRemotePath(SyncEntry entry) {

        int slash = entry.remotePath.lastIndexOf("/");
        String fileName = entry.remotePath.substring(slash + 1);
        String cloudFilePath = "";
        try {
            JSONObject jsonObject = new JSONObject(entry.metaJson);
            jsonObject.getInt("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (entry.type == 6) {
            cloudFilePath = StoragePaths.pictureDirPath.replace(StoragePaths.cloudRoot, StoragePaths.localRoot) + fileName;
        }

        return cloudFilePath;
    }

    /**
     * "type" (StorageConfig.zeroValue) is added only for category 6; other categories get authorId
     * alone.
     */
    public String buildMetaJson(int category, long userId) {
        JSONObject meta = new JSONObject();
        try {
            meta.put("authorId", userId);
            if (category == 6) {
            meta.put("type", StorageConfig.zeroValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getPicMetaJsonAction", e.getMessage());
        }
        return meta.toString();
    }

}
