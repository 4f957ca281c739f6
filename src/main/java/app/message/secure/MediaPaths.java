/*
 * Holds a message and the file paths for its media, and creates fresh paths under the storage
 * directories. Most path methods name their files after the current time in milliseconds. They
 * assign each path through buildPath, which creates the target directory first. Each method fills
 * only its own group of fields and leaves the others as they were. The two static helpers split a
 * file name at its last dot.
 */
package app.message.secure;

import java.io.File;
import java.util.Date;

import app.config2.StoragePaths;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class MediaPaths {
    public String extraInfo = "";
    public ChatGroupMessage message;
    public String videoDirPath;
    public String videoPath;
    public String audioPath;
    public String voicePath;
    public String voiceDataPath;
    public String bigFilePath;
    public String imageThumbPath;
    public String imageDataPath;
    public String imageExtraPath;
    public String imageSecondPath;
    public String originalPath = null;
    public String originalDataPath = null;
    public String avatarPath;
    public String documentPath;
    public String scaledPath;
    public String thumbPath;
    public String extraPath;
    public String rawPath;
    public int mediaType;
    public String filePath;
    public String fileDataPath;
    public String mediaPath;
    public String mediaDirPath;
    public String htmlPath;
    public String groupDataPath = null;
    public String groupDataBackupPath = null;
    public int messageType;
    public int compressType;
    public int quality;
    /** size of the saved photo (PhotoUtil) */
    public int width;
    public int height;

    /**
     * Returns the text after the last dot, so "clip.tar.mp4" gives "mp4". A name with no dot, or
     * with the dot as its last character as in "name.", comes back unchanged, and null or empty
     * input is passed through as is.
     */
    public static String getExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int idx = fileName.lastIndexOf('.');
            if (idx > -1) {
                idx++;
                if (idx < fileName.length()) {
                    return fileName.substring(idx);
                }
            }
        }
        return fileName;
    }

    /**
     * Cuts at the last dot: "a.b.jpg" gives "a.b" and ".hidden" gives "". Names without a dot,
     * null and empty input are returned unchanged.
     */
    public static String removeExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int idx = fileName.lastIndexOf('.');
            if (idx > -1 && idx < fileName.length()) {
                return fileName.substring(0, idx);
            }
        }
        return fileName;
    }

    /**
     * Returns only the file name; the full path is stored in mediaPath.
     */
    public String generateJpgName() {
        String name = new Date().getTime() + ".jpg";
        this.mediaPath = buildPath(StoragePaths.MEDIA_DIR, name);
        return name;
    }

    public void prepareThumbnailPaths() {
        // All four paths share one timestamp, so two calls in the same millisecond produce the
        // same names.
        String ts = "" + new Date().getTime();
        this.imageThumbPath = buildPath(StoragePaths.IMAGE_THUMB_DIR, ts + ".jpg");
        this.imageDataPath = buildPath(StoragePaths.IMAGE_DATA_DIR, ts + ".dat");
        this.imageExtraPath = buildPath(StoragePaths.IMAGE_EXTRA_DIR, ts + ".dat");
        this.imageSecondPath = buildPath(StoragePaths.IMAGE_SECOND_DIR, ts + ".dat");
    }

    public void prepareCachePaths() {
        String ts = "" + new Date().getTime();
        this.originalPath = buildPath(StoragePaths.ORIGINAL_DIR, ts + ".jpg");
        this.originalDataPath = buildPath(StoragePaths.ORIGINAL_DIR, ts + ".dat");
        this.groupDataPath = buildPath(StoragePaths.GROUP_DATA_DIR, ts + ".dat");
        // The backup sits beside groupDataPath, with the same timestamp and a "_2" suffix.
        this.groupDataBackupPath = buildPath(StoragePaths.GROUP_DATA_DIR, ts + "_2.dat");
    }

    public void prepareTempPaths() {
        String ts = "" + new Date().getTime();
        this.videoDirPath = buildPath(StoragePaths.TEMP_DIR, ts + ".jpg");
        this.audioPath = buildPath(StoragePaths.AUDIO_DIR, ts + ".dat");
        this.voicePath = buildPath(StoragePaths.VOICE_DIR, ts + ".dat");
        this.voiceDataPath = buildPath(StoragePaths.VOICE_DATA_DIR, ts + ".dat");
    }

    public void setUserPath(String userId) {
        // userId is used as the directory, which buildPath creates if it is missing. The timestamp
        // is appended with no separator and no extension.
        this.mediaDirPath = buildPath(userId, "" + new Date().getTime());
    }

    public void toFileCompressPath(String compressPath) {
        // Only the first "scompress" is replaced, so "/c/scompress/1.dat" becomes
        // "/c/fcompress/1.dat". A path without it is returned unchanged.
        this.scaledPath = compressPath.replaceFirst("scompress", "fcompress");
    }

    public void prepareAudioPaths() {
        String ts = "" + new Date().getTime();
        this.avatarPath = buildPath(StoragePaths.AVATAR_DIR, ts + ".jpg");
        this.documentPath = buildPath(StoragePaths.DOCUMENT_DIR, ts + ".dat");
        this.scaledPath = buildPath(StoragePaths.SCALED_DIR, ts + ".dat");
        this.thumbPath = buildPath(StoragePaths.THUMB_DIR, ts + ".dat");
    }

    public String generateHtmlName() {
        String name = new Date().getTime() + ".html";
        this.htmlPath = buildPath(StoragePaths.HTML_DIR, name);
        return name;
    }

    public void prepareRawPath() {
        String ts = "" + new Date().getTime();
        this.rawPath = buildPath(StoragePaths.RAW_DIR, ts);
    }

    public void prepareVideoPaths(String dir) {
        String ts = "" + new Date().getTime();
        this.mediaDirPath = buildPath(dir, ts + ".mp4");
        this.mediaPath = buildPath(dir, ts + "_temp.mov");
    }

    public void prepareLocalPath() {
        String ts = "" + new Date().getTime();
        this.bigFilePath = buildPath(StoragePaths.BIG_FILE_DIR, ts);
    }

    public void prepareDataPath(String name) {
        this.fileDataPath = buildPath(StoragePaths.FILE_DATA_DIR, name);
    }

    public void setFilePath(String name) {
        this.filePath = buildPath(StoragePaths.FILE_DIR, name);
    }

    public void prepareAllPaths() {
        String ts = "" + new Date().getTime();
        String dat = ts + ".dat";
        // filePath and fileDataPath get the same .dat name in different directories, and videoPath
        // reuses that name as well.
        this.filePath = buildPath(StoragePaths.FILE_DIR, dat);
        this.fileDataPath = buildPath(StoragePaths.FILE_DATA_DIR, dat);
        this.mediaPath = buildPath(StoragePaths.VIDEO_DIR, ts + ".mp4");
        this.videoPath = buildPath(StoragePaths.VIDEO_DIR, dat);
    }

    public String buildPath(String dirPath, String fileName) {
        // Creates dirPath and any missing parent directories before the path is handed out.
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        new File(dirPath, fileName);
        // The two parts are joined as plain text with no separator added, so dirPath has to end
        // with one for the result to point inside it. For example, "/m/" and "1.jpg" give
        // "/m/1.jpg".
        return dirPath + fileName;
    }
}
