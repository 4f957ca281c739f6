/*
 * Keeps the picture backup table and the album pictures on disk in step. downloadPictures walks
 * the album rows, copies each big picture and its medium and small thumbnails to localRoot, and
 * inserts one SyncEntry per file, with meta JSON from buildAlbumMeta or buildOriginalMeta.
 * syncPicture goes the other way for a single entry: for a big picture it re-creates the album and
 * AlbumData rows, then copies the file under cloudRoot. resolveLocalPath turns an entry's
 * remotePath and meta back into a disk path, which restoreFile, restoreAlbum, fileExists and
 * deleteFile use to report presence. removeOrphanRecords drops code-1 records whose names are no
 * longer found in datDirPath.
 */
package app.backup.sync;

import android.content.Context;

import app.backup.db.BackupContentDao;
import album.db.AlbumDataDao;
import album.db.AlbumDb;
import app.product.AlbumInfo;
import app.message.restore.LocalBlockData;
import app.message.restore.SyncEntry;
import app.cloud.quota.BackupUtils;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.crypto.file.SecureMediaStore;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.model.albums.AlbumData;

public class PictureCloudSync {
    /**
     * Matching is by exact, case-sensitive suffix, so "A.DAT" is rejected. A null filename throws
     * inside the try, is caught, and gives false.
     */
    public static FilenameFilter datFileFilter() {
        return new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                boolean accept = false;
                try {
                    if (filename.endsWith(".dat")) {
                        accept = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return accept;
            }
        };
    }
    /**
     * Collects every .dat name in datDirPath, plus the medium and small thumbnail names that exist
     * beside it. It then removes each code-1 record whose relativePath, with "images/hidden/"
     * taken out, is not in that list. Returns true when the record list is null or empty, and
     * false whenever there were records, whether or not any were removed.
     */
    public boolean removeOrphanRecords(Context context) {
        boolean result = true;
        File cloudDir = new File(StoragePaths.datDirPath);
        // 存放原始pic 名字
        ArrayList<String> picNames = new ArrayList<String>();
        // A missing directory leaves picNames empty, so every listed record is removed below.
        if (cloudDir.exists()) {
            // 数据文件都是dat文件
            File[] dataFilenames = cloudDir.listFiles(datFileFilter());
            if (dataFilenames != null && dataFilenames.length > 0) {
                // 遍历数据文件下的所有文件
                for (File f : dataFilenames) {
                    String fileName = f.getName();
                    picNames.add(fileName);
                    // Thumbnail names come from getMediumThumb and getSmallThumb and are kept only
                    // when datDirPath plus that name exists.
                    String mediumThumb = getMediumThumb(fileName);
                    if (new File(StoragePaths.datDirPath + mediumThumb).exists()) {
                        picNames.add(mediumThumb);
                    }
                    String smallThumb = getSmallThumb(fileName);
                    if (new File(StoragePaths.datDirPath + smallThumb).exists()) {
                        picNames.add(smallThumb);
                    }
                }
            }
        }
        ArrayList<SyncEntry> pictures = BackupContentDao.listByCode(context, 1);
        if (pictures == null) {
            return result;
        }
        if (pictures.isEmpty()) {
            return result;
        }
        result = false;
        for (SyncEntry picture : pictures) {
            String pictureName = picture.relativePath;
            // Matching is exact string equality; for "images/hidden/123.dat" the lookup uses
            // "123.dat".
            if (picNames.contains(pictureName.replace("images/hidden/", ""))) {
                continue;
            }
            BackupContentDao.removeEntryByName(context, pictureName, 1);
        }
        return result;
    }


    /**
     * Resolves where a record's file lives on disk, with ".original" dropped. Big maps to
     * datDirPath + base + ".dat", medium to thumbDirPath + original base + "_2.dat" and small to
     * thumbDirPath + original base + ".dat". An unknown type or bad JSON gives an empty string.
     */
    public static String resolveLocalPath(SyncEntry entry) {
        // Every occurrence of pictureDirPath is removed, not only a leading one.
        String fileName = entry.remotePath.replace(StorageConfig.pictureDirPath, "");
        String path = "";
        // All occurrences are removed, e.g. "thumbnails/123_2.dat" gives "123". A base name that
        // passes isValidTimestamp maps straight to datDirPath + that file name, and others go by
        // the meta type below.
        String cloudFile = fileName.replace("thumbnails/", "")
                .replace("_2", "")
                .replace(".dat", "");
        try {
            // Meta that is not valid JSON throws JSONException, which is caught below, so the
            // empty path is returned.
            JSONObject jsonObject = new JSONObject(entry.metaJson);

            // The timestamp test runs before the type is read, so such a name resolves even when
            // the meta has no "type" key, as long as the meta parses.
            boolean flag = BackupUtils.isValidTimestamp(cloudFile);
            if (flag) {
                path = StoragePaths.datDirPath + fileName;
                return path;
            }
            // Thumbnail paths are rebuilt from the meta's "original" name, not from remotePath.
            // For example, original "123.original.dat" gives thumbDirPath + "123_2.dat" for medium
            // and thumbDirPath + "123.dat" for small. A type matching none of the three leaves the
            // path empty.
            String originType = jsonObject.getString("type");
            if (originType.equals(StorageConfig.sizeBig)) {
                cloudFile = cloudFile.replace(".original","");
                path = StoragePaths.datDirPath + cloudFile + ".dat";
            } else if (originType.equals(StorageConfig.sizeMedium)) {
                fileName = jsonObject.getString("original");
                fileName = fileName.replace(".original", "").replace(".dat", "");
                path = StoragePaths.thumbDirPath + fileName + "_2.dat";
            } else if (originType.equals(StorageConfig.sizeSmall)) {
                fileName = jsonObject.getString("original");
                fileName = fileName.replace(".original", "").replace(".dat", "");
                path = StoragePaths.thumbDirPath + fileName + ".dat";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Reports whether the file or album one entry describes is present. Empty meta counts as done
     * and returns true; unreadable meta or an unknown type returns false. With userCheckFlag set,
     * each type is checked through deleteFile under localRoot. Otherwise a big picture is checked
     * through restoreAlbum and a thumbnail through fileExists. For a thumbnail whose relativePath
     * lacks ".dat", the flag is ignored and fileExists decides.
     */
    public boolean restoreFile(Context context, String tag, SyncEntry entry, boolean userCheckFlag) {
        String metaStr = entry.metaJson;
        if (TextUtil.isEmpty(metaStr)) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(metaStr);
            String type = jsonObject.getString("type");
            if (type.equals(StorageConfig.sizeBig)) {
                // 恢复具体的原始相册
                if (userCheckFlag) {
                    return deleteFile(entry);
                } else {
                    return restoreAlbum(entry, context, tag);
                }

            } else if (type.equals(StorageConfig.sizeMedium)) {

                if (entry.relativePath.contains(".dat")) {
                    if (userCheckFlag) {
                        return deleteFile(entry);
                    } else {
                        return fileExists(entry);
                    }
                } else {
                    return fileExists(entry);
                }

            } else if (type.equals(StorageConfig.sizeSmall)) {
                if (entry.relativePath.contains(".dat")) {
                    if (userCheckFlag) {
                        return deleteFile(entry);
                    } else {
                        return fileExists(entry);
                    }
                } else {
                    return fileExists(entry);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the AlbumInfo the same way syncPicture does, looks up its order id, and returns
     * whether a matching AlbumData row exists; it inserts nothing. Medium and small entries return
     * whether the resolved path exists. Big and any other type fall through to the album lookup.
     */
    public final boolean restoreAlbum(SyncEntry entry, Context context, String tag) {
        String metaStr = entry.metaJson;
        if (TextUtil.isEmpty(metaStr)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(metaStr);
            String type = jsonObject.getString("type");
            if (type.equals(StorageConfig.sizeBig)) {
            } else if (type.equals(StorageConfig.sizeMedium)) {
                String path = resolveLocalPath(entry);
                File file = new File(path);
                return file.exists();
            } else if (type.equals(StorageConfig.sizeSmall)) {
                String path = resolveLocalPath(entry);
                File file = new File(path);
                return file.exists();
            }
            int authorId = jsonObject.getInt("authorId");
            boolean defaultFlag = jsonObject.getBoolean("defaultFlag");
            String albumName = jsonObject.getString("albumName");
            // An authorId of 0, and further on an orderId of 0 or less, both mean "not restored"
            // and give false.
            if (authorId == 0) {
                return false;
            }
            SecureMediaStore secureMedia = new SecureMediaStore();
            AlbumInfo albumInfo = new AlbumInfo();
            // These AlbumInfo fields must match the ones syncPicture sets so that queryOrderId
            // finds the same album. The default album's name is always encrypted from the fixed
            // text "Default Album", and albumName from the meta is not used for it.
            albumInfo.albumType = Integer.parseInt("1");
            albumInfo.defaultFlag = 0;
            albumInfo.authorityId = authorId;
            if (defaultFlag) {
                albumInfo.defaultFlag = 1;
                LocalCrypto crypto = new LocalCrypto();
                albumInfo.albumName = crypto.encryptText("Default Album",
                        authorId);
            } else {
                albumInfo.defaultFlag = 0;
                albumInfo.albumName = secureMedia.encryptTextByIndex(albumName, authorId);
            }
            int orderId = AlbumDb.queryOrderId(albumInfo, context, tag);

            if (orderId <= 0) {
                return false;
            }
            // The title here is resolveLocalPath's result, while syncPicture stores cloudRoot +
            // relativePath. The lookup therefore finds that row only when both strings are equal.
            String path = resolveLocalPath(entry);

            AlbumData albumData = new AlbumData();
            albumData.photoCount = orderId;
            albumData.title = path;
            albumData.coverWidth = 0;
            albumData.coverHeight = 1;
            albumData.sortOrder = 0;
            albumData.flag = authorId;

            return AlbumDataDao.existsAlbumData(albumData, context, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns what TelviVexUtil.fileExists reports for the resolved path; an empty resolved path
     * is passed as is.
     */
    public final boolean fileExists(SyncEntry entry) {
        String fullPath = resolveLocalPath(entry);
        boolean isFilExist = TelviVexUtil.fileExists(fullPath);
        if (isFilExist) {
            return true;
        }
        return false;
    }
    /**
     * Only checks existence. It strips cloudRoot from the resolved path, prefixes localRoot, and
     * returns whether that file exists; for example, cloudRoot + "a/b.dat" becomes localRoot +
     * "a/b.dat".
     */
    public final boolean deleteFile(SyncEntry entry) {
        String path = resolveLocalPath(entry);
        path = path.replace(StoragePaths.cloudRoot, "");
        String fullPath = StoragePaths.localRoot + path;
        return TelviVexUtil.fileExists(fullPath);
    }

    /**
     * Writes one backup entry back under cloudRoot at cloudRoot + relativePath. A big picture
     * first finds or creates its album and AlbumData row, then is verified and copied. Medium and
     * small thumbnails are only verified and copied. When the pass reaches the end, the source
     * file at localPath is deleted.
     */
    public void syncPicture(Context context, String tag, String userId, SyncEntry entry, boolean downloadFlag) {
        File cloudDir = new File(StoragePaths.thumbDirPath);
        if (!cloudDir.exists()) {
            cloudDir.mkdirs();
        }

        String metaStr = entry.metaJson;
        if (TextUtil.isEmpty(metaStr)) {
            return ;
        }
        // The entry is changed in place, so the caller also sees the filled-in localPath.
        if (TextUtil.isEmpty(entry.localPath)) {
            entry.localPath = StoragePaths.localRoot + entry.relativePath;
        }
        String cloudFilePath = StoragePaths.cloudRoot + entry.relativePath;
        String destDir = TelviVexUtil.getParentPath(cloudFilePath);
        TelviVexUtil.ensureDirExists(destDir);

        SecureMediaStore secureMedia = new SecureMediaStore();

        File file = new File(entry.localPath);
        try {
            JSONObject jsonObject = new JSONObject(metaStr);
            String originType = jsonObject.getString("type");
            if (originType.equals(StorageConfig.sizeBig)) {
                int authorId = jsonObject.getInt("authorId");
                boolean defaultFlag = jsonObject.getBoolean("defaultFlag");
                String albumName = jsonObject.getString("albumName");
                if (authorId == 0) {
                    return;
                }

                AlbumInfo albumInfo = new AlbumInfo();
                albumInfo.albumType = Integer.parseInt("1");
                albumInfo.defaultFlag = 0;
                albumInfo.authorityId = authorId;
                if (defaultFlag) {
                    albumInfo.defaultFlag = 1;
                    LocalCrypto crypto = new LocalCrypto();
                    albumInfo.albumName = crypto.encryptText("Default Album",
                            authorId);
                } else {
                    albumInfo.defaultFlag = 0;
                    albumInfo.albumName = secureMedia.encryptTextByIndex(albumName, authorId);
                }
                // A missing album (orderId of 0 or less) is inserted, so repeated restores of the
                // same album reuse one album row.
                int orderId = AlbumDb.queryOrderId(albumInfo, context, tag);

                if (orderId <= 0) {
                    orderId = AlbumDb.insertAlbum(albumInfo, context, tag);
                }

                AlbumData albumData = new AlbumData();
                albumData.photoCount = orderId;
                albumData.title = StoragePaths.cloudRoot + entry.relativePath;
                albumData.coverWidth = 0;
                albumData.coverHeight = 1;
                albumData.sortOrder = 0;
                albumData.flag = authorId;
                // A nonzero rowIndex means the picture row already exists. updateImageAlbumId runs
                // only when rowIndex differs from orderId, and the method then returns, so no copy
                // and no delete happen for a known picture.
                int rowIndex = AlbumDataDao.getAlbumDataId(albumData, context, tag);
                if (rowIndex != 0) {
                    if (rowIndex != orderId) {
                        AlbumDataDao.updateImageAlbumId(albumData, orderId, tag);
                    }
                    return;
                }
                Logger.logInfo("PictureCloudManager",
                        "check has albumData : " + false);
                boolean isAddAlbumDataSuccess = AlbumDataDao.insertAlbumData(albumData, context, tag);

                Logger.logInfo("PictureCloudManager",
                        "deal restore -> save pic : " + isAddAlbumDataSuccess);
                // A failed insert is retried once; the retry's result is not read, and the copy
                // step runs either way.
                if (!isAddAlbumDataSuccess) {
                    AlbumDataDao.insertAlbumData(albumData, context, tag);
                }

                // A result of -1 ends the method with nothing copied or deleted; 0 makes copyFile
                // do the copy; any other value goes straight on to the delete.
                int result = secureMedia.verifyEncryptedFile(entry.localPath, cloudFilePath, authorId + "");
                if (result == -1) {
                    return;
                } else if (result == 0) {
                    TelviVexUtil.copyFile(entry.localPath, cloudFilePath);
                }
            } else if (originType.equals(StorageConfig.sizeMedium)) {

                int authorId = jsonObject.getInt("authorId");
                String fileName = TelviVexUtil.getFileName(entry.relativePath);
                // A name containing ".dat" keeps cloudFilePath unchanged; other names are joined
                // onto the parent directory with File.separator.
                if (fileName.contains(".dat")) {

                } else {
                    cloudFilePath = TelviVexUtil.getParentPath(cloudFilePath) + File.separator + fileName;
                }

                // Thumbnails go through verifyVoice rather than verifyEncryptedFile, with the same
                // handling of -1 and 0 as the big-picture branch.
                int result = secureMedia.verifyVoice(entry.localPath, cloudFilePath, authorId + "");
                if (result == -1) {
                    return;
                } else if (result == 0) {
                    TelviVexUtil.copyFile(entry.localPath, cloudFilePath);
                }
            } else if (originType.equals(StorageConfig.sizeSmall)) {
                int authorId = jsonObject.getInt("authorId");
                String fileName = TelviVexUtil.getFileName(entry.relativePath);
                if (fileName.contains(".dat")) {

                } else {
                    cloudFilePath = TelviVexUtil.getParentPath(cloudFilePath) + File.separator + fileName;
                }

                int result = secureMedia.verifyVoice(entry.localPath, cloudFilePath, authorId + "");
                if (result == -1) {
                    return;
                } else if (result == 0) {
                    TelviVexUtil.copyFile(entry.localPath, cloudFilePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Not reached after a caught exception or a -1 result, so localPath is kept when nothing
        // was written locally. The other early returns above skip this delete too.
        file.delete();
    }

    // 将相册图片及其中图、小图加入备份表
    public void downloadPictures(Context context, int code, int userId, String tag) {
        // Each album row from queryAlbumsWithData is processed in order: the big picture at dataA,
        // then its medium thumbnail, then its small one. Each file is copied to localRoot and
        // recorded with its own SyncEntry. A missing file or a -1 verify result skips the rest of
        // that album, so a picture with no medium thumbnail gets no small-thumbnail record either.
        String contentDir = StoragePaths.thumbDirPath;
        // Every cloudRoot occurrence becomes localRoot, giving the local twin of thumbDirPath.
        String localDir = contentDir.replace(StoragePaths.cloudRoot, StoragePaths.localRoot);

        TelviVexUtil.ensureDirExists(localDir);

        ArrayList<LocalBlockData> albums = AlbumDataDao.queryAlbumsWithData("1", 0, tag);
        if (albums == null || albums.isEmpty()) {
            return;
        }
        SecureMediaStore secureMedia = new SecureMediaStore();
        for (LocalBlockData album : albums) {
            SyncEntry entry = new SyncEntry();
            entry.workType = userId;
            entry.type = 1;
            entry.code = album.code;
            // Rows with an empty dataA, or with no file at that path, are skipped before any
            // record is written.
            if (TextUtil.isEmpty(album.dataA)) {
                continue;
            }
            File file = new File(album.dataA);
            if (file.exists()) {
            } else {
                continue;
            }
            entry.fileSize = file.length();
            String fileName = stripRoot(album.dataA);
            String localPath = toLocalPath(fileName);
            // verifyFileByIndex gets the album's blockId. A result of -1 skips this album, 0 makes
            // copyFile copy dataA to the local path, and other values go on without a copy.
            int result = secureMedia.verifyFileByIndex(album.dataA, localPath, album.blockId);
            if (result == -1) {
                continue;
            }
            if (result == 0) {
                TelviVexUtil.copyFile(album.dataA, localPath);
            }
            String relativePath = album.dataA.replace(StoragePaths.cloudRoot, "");
            entry.relativePath = relativePath;
            // 名称
            String name = secureMedia.decryptTextByIndex(album.text, album.blockId);
            int defaultFlag = album.localFlag;
            String originalName = file.getName();
            entry.fileName = originalName;
            entry.remotePath = StorageConfig.pictureDirPath + originalName;
            entry.metaJson = buildAlbumMeta(originalName, name, defaultFlag, album.blockId);
            entry.updateTime = System.currentTimeMillis();
            entry.uploadStatus = 0;
            BackupContentDao.insert(context, entry);

            // Each thumbnail gets a fresh SyncEntry with the same workType, type and code as its
            // big picture.
            entry = new SyncEntry();
            entry.workType = userId;
            entry.type = 1;
            entry.code = album.code;
            // 保存middle图片
            String mediumThumb = getMediumThumb(originalName);
            String mediumPath = StoragePaths.datDirPath + mediumThumb;
            file = new File(mediumPath);
            if (file.exists()) {
            } else {
                continue;
            }
            entry.fileSize = file.length();
            fileName = stripRoot(mediumPath);
            localPath = toLocalPath(fileName);
            result = secureMedia.verifyDataByIndex(mediumPath, localPath, album.blockId);
            if (result == -1) {
                continue;
            }
            if (result == 0) {
                TelviVexUtil.copyFile(mediumPath, localPath);
            }
            entry.relativePath = mediumPath.replace(StoragePaths.cloudRoot, "");
            entry.fileName = mediumThumb;
            entry.remotePath = StorageConfig.pictureDirPath + mediumThumb;
            // Thumbnail meta holds only type, authorId and the big picture's file name as
            // "original", which resolveLocalPath uses to rebuild the thumbnail path.
            entry.metaJson = buildOriginalMeta(StorageConfig.sizeMedium, album.blockId, originalName);
            entry.updateTime = System.currentTimeMillis();
            entry.uploadStatus = 0;
            BackupContentDao.insert(context, entry);

            entry = new SyncEntry();
            entry.workType = userId;
            entry.type = 1;
            entry.code = album.code;
            // 保存small 图片
            String smallThumb = getSmallThumb(originalName);
            String smallPath = StoragePaths.datDirPath + smallThumb;
            file = new File(smallPath);
            if (file.exists()) {
            } else {
                continue;
            }
            entry.fileSize = file.length();
            fileName = stripRoot(smallPath);
            localPath = toLocalPath(fileName);
            result = secureMedia.verifyDataByIndex(smallPath, localPath, album.blockId);
            if (result == -1) {
                continue;
            }
            if (result == 0) {
                TelviVexUtil.copyFile(smallPath, localPath);
            }
            entry.relativePath = smallPath.replace(StoragePaths.cloudRoot, "");
            entry.fileName = smallThumb;
            entry.remotePath = StorageConfig.pictureDirPath + smallThumb;
            entry.metaJson = buildOriginalMeta(StorageConfig.sizeSmall, album.blockId, originalName);
            entry.updateTime = System.currentTimeMillis();
            entry.uploadStatus = 0;
            BackupContentDao.insert(context, entry);
        }
    }

    public final String stripRoot(String path) {
        return path.replace(StoragePaths.cloudRoot, "");
    }

    /**
     * Keeps the big picture's name: thumbDirPath + fileName with every datDirPath occurrence
     * removed. When thumbDirPath lies under datDirPath, the result is relative to datDirPath and
     * can be appended to it.
     */
    public final String getSmallThumb(String fileName) {
        fileName = StoragePaths.thumbDirPath + fileName;
        fileName = fileName.replace(StoragePaths.datDirPath, "");
        return fileName;
    }

    /**
     * Cuts at the first dot, so "123.original.dat" becomes "123_2.dat". A name with no dot makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public final String getMediumThumb(String fileName) {
        int pos = fileName.indexOf(".");
        fileName = fileName.substring(0, pos) + "_2.dat";
        fileName = StoragePaths.thumbDirPath + fileName;
        fileName = fileName.replace(StoragePaths.datDirPath, "");
        return fileName;
    }

    public final String toLocalPath(String relativePath) {
        return StoragePaths.localRoot + relativePath;
    }
    /**
     * A defaultFlag of 1 becomes true and any other value false. Both thumbnail names are stored
     * beside albumName and the big type. A failing put is logged, and the JSON built up to that
     * point is returned.
     */
    public String buildAlbumMeta(String fileName, String name, int defaultFlag, int authorId) {
        JSONObject json = new JSONObject();
        try {
            json.put("authorId", authorId);
            if (defaultFlag == 1) {
                json.put("defaultFlag", true);
            } else {
                json.put("defaultFlag", false);
            }
            json.put("albumName", name);
            json.put("type", StorageConfig.sizeBig);
            json.put("mediumThumb", getMediumThumb(fileName));
            json.put("smallThumb", getSmallThumb(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getPicMetaJsonAction", e.getMessage());
        }
        return json.toString();
    }
    /**
     * Builds the thumbnail meta that resolveLocalPath and restoreFile read: type, authorId, and
     * the big picture's name as "original".
     */
    public String buildOriginalMeta(String type, int authorId, String originName) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("authorId", authorId);
            json.put("original", originName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getPicMetaJsonAction", e.getMessage());
        }
        return json.toString();
    }
}
