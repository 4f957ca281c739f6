/*
 * Moves hidden videos and their thumbnails between local storage under rootDir and a cloud mirror
 * under cloudRootDir, and keeps the backup table and album database in step. uploadLocalVideos
 * reads video albums, copies or converts each video and its thumbnail into the mirror, and inserts
 * two SyncEntry rows whose metaJson comes from buildAlbumJson or buildVideoJson. downloadItem does
 * the reverse for one entry, recreating album rows before importing the file. processItem and the
 * check methods read the "type" in metaJson and ask buildFilePath for the local path to test.
 * Local and cloud paths are converted by swapping the rootDir and cloudRootDir prefixes through
 * string replacement.
 */
package app.backup.sync;

import android.content.Context;

import app.backup.db.BackupContentDao;
import app.product.AlbumInfo;
import app.cloud.quota.BackupUtils;
import app.message.restore.CloudBlockData;
import app.message.restore.SyncEntry;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.crypto.file.SecureMediaStore;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import album.db.AlbumDataDao;
import album.db.AlbumDb;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.model.albums.AlbumData;

public class VideoCloudManager {

    public static String TAG = "VideoCloudManager";

    // accepts only files ending with .dat
    public static FilenameFilter datFileFilter() {
        // A new filter is built on each call; endsWith is case-sensitive, so a name like
        // "clip.DAT" is rejected.
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                try {

                    if (filename.endsWith(".dat")) {
                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        };
    }

    // resolves the local .dat path a backup entry refers to
    public static String buildFilePath(SyncEntry entry) {

        // Every ".dat" in the name is removed, then the name is cut at its first dot. For example
        // "abc.mp4.dat" becomes "abc.mp4" and then "abc".
        String fileName = TelviVexUtil.getFileName(entry.remotePath);
        fileName = fileName.replace(".dat", "");
        if (fileName.contains(".")) {
            int index = fileName.indexOf(".");
            try {
                fileName = fileName.substring(0, index);
            } catch (Exception e) {

            }
        }

        try {
            // metaJson is parsed before the timestamp test. Unparsable JSON or a missing "type" or
            // "video" key makes the method return "" even for timestamp names.
            JSONObject json = new JSONObject(entry.metaJson);
            if (BackupUtils.isValidTimestamp(fileName)) {

                // A timestamp-style name keeps entry.fileName unchanged rather than the trimmed
                // name.
                return StoragePaths.videoDir + entry.fileName;

            } else if (json.getString("type").equals(StorageConfig.videoType)) {

                return StoragePaths.videoDir + fileName + ".dat";

            } else {
                // The "video" key is the one buildVideoJson writes, so thumbnail entries resolve
                // to videoThumbDir plus the name before its first dot, plus ".dat".
                fileName = json.getString("video");
                if (fileName.contains(".")) {
                    int index = fileName.indexOf(".");
                    try {
                        fileName = fileName.substring(0, index);
                    } catch (Exception e) {

                    }

                }
                return StoragePaths.videoThumbDir + fileName + ".dat";

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";

    }

    /**
     * uploadAlbum and downloadItem read these keys back. defaultFlag 1 maps to true and any other
     * value maps to false. All three thumb keys hold the same path.
     */
    public static String buildAlbumJson(String albumName, int defaultFlag, int authorId, String videoPath, String videoTime, String videoFormate) {
        JSONObject json = new JSONObject();
        try {
            json.put("authorId", authorId);
            if (defaultFlag == 1) {
                json.put("defaultFlag", true);
            } else {
                json.put("defaultFlag", false);
            }
            json.put("albumName", albumName);
            json.put("largeThumb", videoPath);
            json.put("mediumThumb", videoPath);
            json.put("smallThumb", videoPath);
            json.put("type", StorageConfig.videoType);
            json.put("videoTime", videoTime);
            json.put("videoFormate", videoFormate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The "video" value is what buildFilePath's thumbnail branch reads back.
     */
    public static String buildVideoJson(int authorId, String filePath) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", StorageConfig.smallSize);
            json.put("authorId", authorId);
            json.put("video", filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    // removes backup entries whose local video files are gone; returns true when there are no entries
    public boolean cleanOrphanFiles(Context context) {

        // Builds the set of names present on disk: each .dat video name, plus its thumbnail path
        // with videoDir replaced away when a same-named file exists in videoThumbDir.
        File videoFile = new File(StoragePaths.videoDir);
        ArrayList<String> videoList = new ArrayList<String>();
        if (videoFile.exists()) {
            File[] fs = videoFile.listFiles(datFileFilter());
            if (fs != null && fs.length > 0) {
                for (File file : fs) {

                    String fileName = file.getName();
                    videoList.add(fileName);

                    String fileThumbName = getDatPath(file);
                    File videoThumb = new File(fileThumbName);
                    if (videoThumb.exists()) {
                        fileThumbName = fileThumbName.replace(StoragePaths.videoDir, "");
                        videoList.add(fileThumbName);
                    }
                }
            }
        }

        // A null list and an empty list are handled alike, and nothing is removed in either case.
        ArrayList<SyncEntry> backupList = BackupContentDao.listByCode(context, 2);
        if (backupList == null) {
            return true;
        }

        if (backupList.isEmpty()) {
            return true;
        }

        for (SyncEntry backupItem : backupList) {
            String filePath = backupItem.relativePath;

            // relativePath is compared after "video/hidden/" is stripped. For example
            // "video/hidden/abc.dat" is kept only if "abc.dat" was found above. The match is an
            // exact string match.
            if (videoList.contains(filePath.replace("video/hidden/", ""))) {

            } else {
                BackupContentDao.removeEntryByName(context, filePath, 2);
            }
        }
        // Returns false whenever entries existed, whether or not any were removed.
        return false;
    }

    /**
     * An empty metaJson counts as done (true), and a parse failure returns false. isTemp selects
     * the cloud-side checks. Otherwise small entries are checked locally and video entries are
     * checked against the album database through uploadAlbum.
     */
    public boolean processItem(Context context, String password, SyncEntry entry, boolean isTemp) {

        String json = entry.metaJson;

        if (TextUtil.isEmpty(json)) {
            return true;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            String fileType = jsonObj.getString("type");
            if (fileType.equals(StorageConfig.smallSize)) {
                if (entry.relativePath.contains(".dat")) {
                    if (isTemp) {
                        return checkDatFileExists(entry);
                    } else {
                        return checkFileExists(entry);
                    }
                } else {
                    return checkFileExists(entry);
                }
            } else if (fileType.equals(StorageConfig.videoType)) {
                if (isTemp) {
                    return checkHiddenFileExists(entry);
                } else {
                    return uploadAlbum(entry, context, password);
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds the same AlbumInfo that downloadItem creates, including the same name encryption
     * per defaultFlag, so the lookup finds albums restored there. Unlike downloadItem, it never
     * creates a missing album.
     */
    public final boolean uploadAlbum(SyncEntry entry, Context context, String password) {
        String json = entry.metaJson;
        if (TextUtil.isEmpty(json)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String fileType = jsonObject.getString("type");
            if (fileType.equals(StorageConfig.videoType)) {

                int authorId = jsonObject.getInt("authorId");
                // Each key read with getString, getInt or getBoolean is required here. A missing
                // key throws, is caught, and gives false.
                boolean defaultFlag = jsonObject.getBoolean("defaultFlag");
                String videoTime = jsonObject.getString("videoTime");
                String videoFormate = jsonObject.getString("videoFormate");
                String albumName = jsonObject.getString("albumName");

                if (authorId == 0) {
                    return false;
                }

                AlbumInfo albumInfo = new AlbumInfo();
                albumInfo.albumType = Integer.parseInt("4");
                albumInfo.authorityId = authorId;

                if (defaultFlag) {
                    albumInfo.defaultFlag = 1;
                    albumInfo.albumName = new LocalCrypto().encryptText("Default Video Album", authorId);
                } else {
                    albumInfo.albumName = new SecureMediaStore().encryptTextByIndex(albumName, authorId);
                    albumInfo.defaultFlag = 0;
                }

                int albumId = AlbumDb.queryOrderIdByName(albumInfo, context, password);
                if (albumId <= 0) {
                    return false;
                }

                String filePath = buildFilePath(entry);

                AlbumData data = new AlbumData();
                data.photoCount = albumId;
                data.ownerName = filePath;
                data.coverWidth = 0;
                data.coverHeight = 4;
                data.sortOrder = 0;
                data.flag = authorId;

                data.privacy = 1;

                data.owner = videoTime;
                data.thumbnail = videoFormate;

                // The result is whatever existsVideoData reports for the row built with the
                // entry's path, time and format.
                return AlbumDataDao.existsVideoData(data, context, password, videoTime, videoFormate);

            } else if (fileType.equals(StorageConfig.smallSize)) {

                // Small entries only need their resolved local .dat file to exist.
                String filePath = buildFilePath(entry);
                if (new File(filePath).exists()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Types other than video and small report true. A parse failure is caught and falls through to
     * the local file test.
     */
    public final boolean checkFileExists(SyncEntry entry) {
        String json = entry.metaJson;
        if (TextUtil.isEmpty(json)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String fileType = jsonObject.getString("type");
            if (fileType.equals(StorageConfig.videoType) || fileType.equals(StorageConfig.smallSize)) {

            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String filePath = buildFilePath(entry);
        if (TelviVexUtil.fileExists(filePath)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean checkDatFileExists(SyncEntry entry) {
        String json = entry.metaJson;
        if (TextUtil.isEmpty(json)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);

            String fileType = jsonObject.getString("type");
            if (fileType.equals(StorageConfig.videoType) || fileType.equals(StorageConfig.smallSize)) {

            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps the local path into the mirror. For example, with rootDir "/r/", the path
        // "/r/video/a.dat" becomes cloudRootDir + "video/a.dat".
        String filePath = buildFilePath(entry);
        filePath = filePath.replace(StoragePaths.rootDir, "");

        if (TelviVexUtil.fileExists(StoragePaths.cloudRootDir + filePath)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the two methods above, metaJson type is not checked here, so any entry is tested
     * against its mirror path.
     */
    public final boolean checkHiddenFileExists(SyncEntry entry) {

        String filePath = buildFilePath(entry);
        filePath = filePath.replace(StoragePaths.rootDir, "");

        if (TelviVexUtil.fileExists(StoragePaths.cloudRootDir + filePath)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * copies every local video and its thumbnail into the cloud folder and records a backup entry for each
     */
    public void uploadLocalVideos(Context context, int dataGeneration, int userId, String password) {

        // The cloud thumbnail directory is created before the loop, because thumbnail copies
        // target it.
        TelviVexUtil.ensureDirExists(StoragePaths.videoThumbDir.replace(StoragePaths.rootDir, StoragePaths.cloudRootDir));

        ArrayList<CloudBlockData> videoAlbums = AlbumDataDao.queryVideoAlbumsWithData("4",
                0, password);
        if (videoAlbums == null || videoAlbums.isEmpty()) {
            return;
        }

        SecureMediaStore secure = new SecureMediaStore();

        // Each album yields up to two entries: the video first, then its thumbnail. Skipping the
        // thumbnail never undoes the video entry.
        for (CloudBlockData album : videoAlbums) {
            SyncEntry entry = new SyncEntry();
            entry.workType = userId;
            entry.type = 2;
            entry.dataId = album.kind;

            String firstFile = album.dataA;
            // Albums without a first file, or whose file is missing on disk, get no entry at all.
            if (TextUtil.isEmpty(firstFile)) {
                continue;
            }

            File f = new File(firstFile);
            if (f.exists()) {
                entry.fileSize = f.length();
            } else {
                continue;
            }
            String tempPath = stripPrefix(firstFile);
            String storePath = getRemotePath(tempPath);

            // A -1 result skips the album. A result of 0 means the file is copied unchanged. Any
            // other value leaves the conversion's output as the stored copy.
            int result = secure.convertVideoByIndex(firstFile, storePath, album.cloudPath, album.blockId);

            if (result == -1) {

                continue;
            } else if (result == 0) {
                TelviVexUtil.copyFile(firstFile, storePath);
            }

            // relativePath is stored without rootDir, and downloadItem later prefixes rootDir
            // again.
            entry.relativePath = firstFile.replace(StoragePaths.rootDir, "");

            String albumTitle = album.text;
            // The title is decrypted with blockId, which is stored as authorId. uploadAlbum and
            // downloadItem re-encrypt it with that id.
            String text = secure.decryptTextByIndex(albumTitle, album.blockId);
            int defaultFlag = album.cloudStatus;

            String videoPath = album.cloudPath;
            String thumbPath = f.getName();

            // The thumbnail is expected at videoThumbDir under the video's own file name, the same
            // rule getDatPath uses.
            String thumbFilePath = StoragePaths.videoThumbDir + thumbPath;
            String smallThumb = thumbFilePath.replace(StoragePaths.videoDir, "");
            entry.fileName = thumbPath;
            entry.remotePath = StorageConfig.videoDirPath + thumbPath;
            // Argument order matters. smallThumb fills the thumb keys, cloudText fills videoTime,
            // and cloudPath fills videoFormate.
            entry.metaJson = buildAlbumJson(text, defaultFlag, album.blockId,
                    smallThumb, album.cloudText, videoPath);
            entry.updateTime = System.currentTimeMillis();
            entry.uploadStatus = 0;

            BackupContentDao.insert(context, entry);

            SyncEntry videoItem = new SyncEntry();
            videoItem.workType = userId;
            videoItem.type = 2;

            File videoThumbFile = new File(thumbFilePath);
            if (videoThumbFile.exists()) {
                videoItem.fileSize = videoThumbFile.length();
            } else {
                continue;
            }

            videoItem.dataId = album.kind;

            String relativeThumbPath = stripPrefix(thumbFilePath);
            String storeThumbPath = getRemotePath(relativeThumbPath);

            // verifyDataByIndex follows the same -1, 0 or other result convention as the video
            // conversion.
            result = secure.verifyDataByIndex(thumbFilePath, storeThumbPath, album.blockId);
            if (result == -1) {

                continue;
            } else if (result == 0) {

                TelviVexUtil.copyFile(thumbFilePath, storeThumbPath);
            }

            videoItem.relativePath = thumbFilePath.replace(StoragePaths.rootDir, "");

            videoItem.fileName = smallThumb;

            videoItem.remotePath = StorageConfig.videoDirPath + videoItem.fileName;
            // Passing the plain file name lets buildFilePath resolve this entry to videoThumbDir.
            videoItem.metaJson = buildVideoJson(album.blockId, thumbPath);
            videoItem.updateTime = System.currentTimeMillis();
            videoItem.uploadStatus = 0;
            BackupContentDao.insert(context, videoItem);

        }
    }

    /**
     * Restores one entry from its cloud copy at localPath into rootDir + entry.relativePath, then deletes
     * the cloud copy. Early returns keep the cloud copy: an empty jsonInfo, a path outside
     * rootDir, a missing source, authorId 0, a video row already present, a -1 result, or a caught
     * exception.
     */
    public void downloadItem(Context context, final String password, final String filePath, SyncEntry entry, boolean isTemp) {

        // videoThumbDir is created on every call, even when the entry is then rejected.
        File dir = new File(StoragePaths.videoThumbDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String json = entry.metaJson;
        if (TextUtil.isEmpty(json)) {
            return;
        }

        if (TextUtil.isEmpty(entry.localPath)) {
            // With no localPath recorded, the cloud copy is assumed to mirror relativePath under
            // cloudRootDir.
            entry.localPath = StoragePaths.cloudRootDir + entry.relativePath;
        }

        SecureMediaStore secure = new SecureMediaStore();

        String targetPath = StoragePaths.rootDir + entry.relativePath;
        // The containment check runs before any directory is created for the target.
        if (!isWithinDir(StoragePaths.rootDir, targetPath)) {
            Logger.logDebug(TAG, "video path outside root:" + entry.relativePath);
            return;
        }
        TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(targetPath));
        File sourceFile = new File(entry.localPath);

        try {
            JSONObject jsonObject = new JSONObject(json);
            String fileType = jsonObject.getString("type");
            if (fileType.equals(StorageConfig.smallSize)) {

                if (!sourceFile.exists()) {
                    Logger.logDebug(TAG, "videp not exist:" + entry.localPath);
                    return;
                }
                String fileName = TelviVexUtil.getFileName(entry.relativePath);
                int authorId = jsonObject.getInt("authorId");

                // When entry.fileName lacks ".dat", the target is rebuilt from its parent
                // directory and the file name of relativePath.
                if (!entry.fileName.contains(".dat")) {
                    targetPath = TelviVexUtil.getParentPath(targetPath) + File.separator + fileName;
                }

                // Returns on -1, copies unchanged on 0, and otherwise keeps the verified output.
                int result = secure.verifyVoiceByIndex(entry.localPath, targetPath, authorId);
                if (result == -1) {
                    return;
                } else if (result == 0) {
                    TelviVexUtil.copyFile(entry.localPath, targetPath);
                }

            } else if (fileType.equals(StorageConfig.videoType)) {
                int authorId = jsonObject.getInt("authorId");
                String videoAlbumName = null;
                boolean defaultFlag = false;
                // defaultFlag and videoFormate are optional, defaulting to false and "mp4".
                // videoTime and albumName are required, and a missing one ends the call through
                // the outer catch.
                try {
                    defaultFlag = jsonObject.getBoolean("defaultFlag");
                } catch (Exception ex) {
                    defaultFlag = false;
                }
                String videoTime = jsonObject.getString("videoTime");
                String videoFormate = "mp4";
                try {
                    videoFormate = jsonObject.getString("videoFormate");
                } catch (Exception e) {

                }

                videoAlbumName = jsonObject.getString("albumName");

                if (authorId == 0) {
                    return;
                }
                AlbumInfo albumInfo = new AlbumInfo();
                albumInfo.albumType = Integer.parseInt("4");
                albumInfo.authorityId = authorId;

                if (defaultFlag) {
                    albumInfo.defaultFlag = 1;
                    albumInfo.albumName = new LocalCrypto().encryptText("Default Video Album", authorId);
                } else {
                    albumInfo.albumName = secure.encryptTextByIndex(videoAlbumName, authorId);
                    albumInfo.defaultFlag = 0;
                }

                Logger.logInfo(TAG, "check album name:" + videoAlbumName + ", defaultFlag:" + defaultFlag + ", album.text:" + albumInfo.albumName);

                // A lookup result of zero or less means the album is absent, so it is inserted and
                // the new value is used.
                int albumOrder = AlbumDb.queryOrderIdByName(albumInfo, context, password);
                if (albumOrder <= 0) {
                    albumOrder = AlbumDb.insertAlbum(albumInfo, context, password);
                }
                AlbumData albumData = new AlbumData();
                albumData.photoCount = albumOrder;
                albumData.ownerName = StoragePaths.rootDir + entry.relativePath;
                albumData.coverWidth = 0;
                albumData.coverHeight = 4;
                albumData.sortOrder = 0;
                albumData.flag = authorId;

                albumData.privacy = 1;

                albumData.owner = videoTime;
                albumData.thumbnail = videoFormate;

                // A non-zero id means the row exists. It is re-pointed when it names another
                // album, and the method returns before importing the file.
                int id = AlbumDataDao.getVideoDataId(albumData, context, password);
                if (id != 0) {
                    if (id != albumOrder) {
                        AlbumDataDao.updateVideoAlbumId(albumData, albumOrder, password);
                    }
                    return;
                } else {
                    Logger.logInfo(TAG, "check has albumData  : false");
                    boolean result = AlbumDataDao.insertAlbumData(albumData, context, password);
                    Logger.logInfo(TAG, "save albumData result : " + result);
                    // A failed insert is retried once, and the second result is not checked.
                    if (!result) {
                        AlbumDataDao.insertAlbumData(albumData, context, password);
                    }
                }

                // The album row is written before the import, so a -1 result returns with the row
                // already in place.
                int zipResult = secure.importVideoByIndex(entry.localPath, targetPath, authorId);
                if (zipResult == -1) {
                    return;
                } else if (zipResult == 0) {
                    TelviVexUtil.copyFile(entry.localPath, targetPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Not reached after a caught exception or a -1 result, so the cloud copy is kept when
        // nothing was written locally.
        sourceFile.delete();
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. For example, base "/d/root"
     * and target "/d/root/../x" give "/d/x", which lacks the prefix "/d/root/", so the result is
     * false. The base itself also passes. An IOException while resolving gives false.
     */
    private static boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inverse of stripPrefix. "video/a.dat" becomes cloudRootDir + "video/a.dat".
     */
    public final String getRemotePath(String filePath) {
        return StoragePaths.cloudRootDir + filePath;
    }

    public final String stripPrefix(String filePath) {
        return filePath.replace(StoragePaths.rootDir, "");
    }

    /**
     * Pairs a video file with the same-named file in videoThumbDir. cleanOrphanFiles uses it.
     */
    public final String getDatPath(File file) {
        String name = file.getName();

        return StoragePaths.videoThumbDir + name;
    }
}
