package app.config2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.regex.Pattern;

import ws.cysano.im.ui.KexinApp;

/**
 * The absolute storage layout. Every field is a directory ending with File.separator (so a file
 * name can be appended), except the few plain names at the end. The fields stay null until
 * KexinApp.initAppRoot picks a layout through one of the setup methods; each setup fills every
 * field from one root folder named "burnerline". Several names hold one folder: they get one value.
 *
 * Layout under the root R:
 * R                        per-user folders "&lt;userId&gt;/My Document" and "&lt;userId&gt;/temp" (documents and
 *                          voice records), the native core's data folder
 * R/log/                   daily log files
 * R/key/                   keys.txt, the key backup written locally and uploaded to the cloud
 * R/temp/                  temporary files, the per-user temp root
 * R/images/hidden/         encrypted photos of the vault, thumbnails in R/images/hidden/thumbnails/
 * R/videos/hidden/         encrypted videos of the vault, thumbnails in R/videos/hidden/thumbnails/
 * R/message/               chat media files
 * R/backup/                the cloud transfer folder (localRoot, internalRoot): files staged for the backup
 *                          and files downloaded by a restore, mirroring R (the vault's root, cloudRoot)
 * The databases (kexin.db, MSGCloud.db, ...) stay in the app's own databases folder (databaseDir).
 */
public class StoragePaths {

    // ---- roots
    public static String appRoot;
    public static String APP_ROOT_PATH;
    public static String basePath;
    public static String localRoot;
    public static String localRootPath;
    public static String rootPath;
    public static String rootDir;
    public static String rootPrefix;
    public static String pathPrefix;
    public static String storageDir;
    public static String extractPath;
    public static String cysaNoDir;
    public static String appDataDir;
    public static String dataDir;
    public static String dataDirPath;
    /** A regular expression matching the root, for replaceFirst: strips it to a relative path. */
    public static String sdcardRootPattern;
    /** Roots of older installs (the shared storage); a path under one is relative after it. */
    public static String[] prefixes = new String[0];

    // ---- per-user folders ("<userId>/My Document", "<userId>/temp")
    public static String docRoot;
    public static String docRootPath;
    public static String privateDocRoot;
    public static String privateDocDir;
    public static String privateRoot;
    public static String privateKeyPath;
    public static String documentRoot;
    public static String documentRootDir;
    public static String documentsPath;
    public static String userDocumentDirPath;
    public static String userRoot;
    public static String userRootPath;
    public static String userRootDir;
    public static String userDataRoot;
    public static String userDirPath;
    public static String userPath;
    public static String defaultUserPath;
    public static String userImageDir;
    public static String receivePath;
    public static String cacheRootPath;
    public static String recordRoot;
    public static String recordRoot4;
    public static String recordRoot5;
    public static String recordRootDir;
    public static String recordSendRootDir;
    public static String recordDir;
    public static String RECORD_ROOT;
    public static String VOICEMAIL_ROOT;

    // ---- databases (the app's databases folder)
    public static String internalRoot;
    public static String databaseDir;
    public static String databaseDirPath;
    public static String dataRootPath;
    public static String dbDir;
    public static String dbDirPath;
    public static String dataFolder;
    public static String baseDir;
    public static String cloudDbDirPath;
    public static String MSG_CLOUD_DIR;
    public static String BLOCK_DATA_PATH;

    // ---- logs and keys
    public static String logDir;
    public static String logDirectory;
    public static String logDirPath;
    public static String keysDir;
    public static String keysDirPath;
    public static String keysDirectory;
    public static String keyDir;
    public static String keyDirPath;
    public static String cloudKeyDirPath;
    public static String directory;

    // ---- temporary files
    public static String tempDir;
    public static String TEMP_DIR;
    public static String tempDirPath;
    public static String tempDirectory;
    public static String tempPath;
    public static String tempRootDir;
    public static String secureTempDir;
    public static String videoTempDir;
    public static String SAVE_PATH;
    public static String decryptDir;
    public static String DECRYPT_DIR;
    public static String encryptDir;
    public static String cacheRoot;
    public static String cacheDir;
    public static String chunkDir;
    public static String workDir;
    public static String cachedPhotoDir;
    public static String archiveDir;

    // ---- transfers
    public static String downloadDir;
    public static String downloadDirectory;
    public static String downloadPath;
    public static String apkDownloadPath;
    public static String downloadTempDirPath;
    public static String uploadDirectory;
    public static String uploadTempDir;
    public static String uploadDataDirPath;

    // ---- vault photos and videos
    public static String imagesDir;
    public static String hiddenDir;
    public static String HIDDEN_PHOTO_DIR;
    public static String HIDDEN_IMAGE_DIR;
    public static String photoDir;
    public static String albumDir;
    public static String imageHiddenDir;
    public static String pictureAlbumDirPath;
    public static String THUMBNAIL_DIR;
    public static String thumbDir;
    public static String photoThumbDir;
    public static String hiddenThumbDir;
    public static String videoDir;
    public static String videoHiddenDir;
    public static String videoAlbumDirPath;
    public static String DIR_APP;
    public static String videoThumbDir;
    public static String videoThumbDirPath;
    public static String VIDEO_THUMBNAIL_DIR;
    public static String CAPTURE_DIR;
    public static String DIR_BASE;
    public static String scanPath;
    public static String mediaDir;

    // ---- cloud restore and backup staging
    public static String cloudRoot;
    public static String cloudRootDir;
    public static String cloudDataDirPath;
    public static String datDirPath;
    public static String thumbDirPath;
    public static String pictureDirPath;
    public static String pictureCloudDir;
    public static String backupRoot;
    public static String backupRootPath;
    public static String backupDir;

    // ---- chat files
    public static String chatFileDirPath;
    public static String chatSharedDirPrefix;
    public static String chatCacheDirPrefix;
    public static String sentDirPrefix;
    public static String receivedDirPrefix;
    public static String fileDirPrefix;
    public static String FILE_MSG_DIR;
    public static String FILE_DIR;
    public static String FILE_DATA_DIR;
    public static String MEDIA_DIR;
    public static String IMAGE_THUMB_DIR;
    public static String IMAGE_DATA_DIR;
    public static String IMAGE_EXTRA_DIR;
    public static String IMAGE_SECOND_DIR;
    public static String ORIGINAL_DIR;
    public static String GROUP_DATA_DIR;
    public static String AUDIO_DIR;
    public static String VOICE_DIR;
    public static String VOICE_DATA_DIR;
    public static String DOCUMENT_DIR;
    public static String SCALED_DIR;
    public static String THUMB_DIR;
    public static String HTML_DIR;
    public static String RAW_DIR;
    public static String BIG_FILE_DIR;
    public static String VIDEO_DIR;
    public static String typeFile;
    public static String typeImage;
    public static String typeVideo;
    public static String avatarDir;
    public static String AVATAR_DIR;
    public static String mmsRootDir;
    public static String mapDir;
    public static String mapThumbnailPath;

    // ---- appearance, stickers, icons
    public static String lockScreenDir;
    public static String LOCK_SCREEN_DIR;
    public static String LOCK_SCREEN;
    public static String LOCK_SCREEN_PATH;
    public static String CUSTOM_LOCK_DIR;
    public static String chatBgDir;
    public static String chatBackgroundDir;
    public static String CUSTOM_BG_DIR;
    public static String stickerDirectory;
    public static String iconRootPath;

    // ---- plain names
    /** The camera folder name, matched inside MediaStore paths. */
    public static String cameraDirName = "Camera";
    /** Type prefixes of a document's hash, followed by the time in milliseconds. */
    public static String VIDEO_DOC_PREFIX = "video_";
    public static String PHOTO_DOC_PREFIX = "photo_";

    public static final String ROOT_NAME = "burnerline";

    /** Whether the Excmn layout uses the app's own external folder (true) or the shared storage. */
    public static boolean newStorageEnabled = true;

    /** The default layout: the root under KexinApp.cacheRootDir. */
    public static void setupInternalRoot(boolean useExternalStorage) {
        applyRoot(externalRoot(useExternalStorage));
    }

    /** The Excmn layout: like the default one, on the storage the migration chose. */
    public static void setupExternalRoot(boolean useExternalStorage) {
        newStorageEnabled = useExternalStorage;
        applyRoot(externalRoot(useExternalStorage));
    }

    /** The vault layout: the root in the app's private files folder. */
    public static void setupVaultRoot() {
        Context context = context();
        String files = context != null ? context.getFilesDir().getAbsolutePath()
                : Environment.getDataDirectory().getAbsolutePath();
        applyRoot(files + File.separator + ROOT_NAME + File.separator);
    }

    /**
     * Called by the migration from the sibling app once it knows which storage the data came from:
     * picks the storage root again and lays the Excmn layout on it.
     */
    public static void setNewStorageEnabled(boolean enabled) {
        KexinApp app = KexinApp.getInstance();
        if (app != null) {
            app.initCacheRootDir();
        }
        setupExternalRoot(enabled);
    }

    /**
     * KexinApp.cacheRootDir is the app's "burnerline" folder on external storage, or the shared
     * storage root (old storage) where the "burnerline" folder is created.
     */
    public static String externalRoot(boolean useExternalStorage) {
        String base = KexinApp.cacheRootDir;
        if (base == null || base.length() == 0) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (base.endsWith(File.separator)) {
            base = base.substring(0, base.length() - 1);
        }
        if (useExternalStorage && base.endsWith(File.separator + ROOT_NAME)) {
            return base + File.separator;
        }
        return base + File.separator + ROOT_NAME + File.separator;
    }

    public static Context context() {
        if (KexinApp.getInstance() != null) {
            return KexinApp.getInstance();
        }
        return AppContextHolder.appContext;
    }

    /** The folder the app's SQLiteOpenHelpers open their files in (kexin.db, MSGCloud.db). */
    public static String databasesRoot() {
        Context context = context();
        if (context != null) {
            return context.getDatabasePath("kexin.db").getParent() + File.separator;
        }
        return Environment.getDataDirectory().getAbsolutePath() + File.separator + "data"
                + File.separator + "ws.cysano.burnerline" + File.separator + "databases" + File.separator;
    }

    /** Fills every path from the root r (ending with File.separator). */
    public static void applyRoot(String r) {
        String s = File.separator;

        appRoot = r;
        APP_ROOT_PATH = r;
        basePath = r;
        rootPath = r;
        rootDir = r;
        rootPrefix = r;
        pathPrefix = r;
        storageDir = r;
        extractPath = r;
        cysaNoDir = r;
        appDataDir = r;
        dataDir = r;
        dataDirPath = r;
        sdcardRootPattern = Pattern.quote(r);
        String shared = Environment.getExternalStorageDirectory().getAbsolutePath() + s + ROOT_NAME + s;
        prefixes = shared.equals(r) ? new String[0] : new String[]{shared};

        docRoot = r;
        docRootPath = r;
        privateDocRoot = r;
        privateDocDir = r;
        privateRoot = r;
        privateKeyPath = r;
        documentRoot = r;
        documentRootDir = r;
        documentsPath = r;
        userDocumentDirPath = r;
        userRoot = r;
        userRootPath = r;
        userRootDir = r;
        userDataRoot = r;
        userDirPath = r;
        userPath = r;
        defaultUserPath = r;
        userImageDir = r;
        receivePath = r;
        cacheRootPath = r;
        recordRoot = r;
        recordRoot4 = r;
        recordRoot5 = r;
        recordRootDir = r;
        recordSendRootDir = r;
        recordDir = r;
        RECORD_ROOT = r;
        VOICEMAIL_ROOT = r;

        String db = databasesRoot();
        databaseDir = db;
        databaseDirPath = db;
        dbDir = db;
        dbDirPath = db;
        dataFolder = db;
        baseDir = db;
        BLOCK_DATA_PATH = db;

        String log = r + "log" + s;
        logDir = log;
        logDirectory = log;
        logDirPath = log;
        String key = r + "key" + s;
        keysDir = key;
        keysDirPath = key;
        keysDirectory = key;
        keyDir = key;
        keyDirPath = key;
        cloudKeyDirPath = key;
        directory = key;

        String temp = r + "temp" + s;
        tempDir = temp;
        TEMP_DIR = temp;
        tempDirPath = temp;
        tempDirectory = temp;
        tempPath = temp;
        tempRootDir = temp;
        secureTempDir = temp;
        videoTempDir = temp;
        SAVE_PATH = temp;
        decryptDir = r + "decrypt" + s;
        DECRYPT_DIR = decryptDir;
        encryptDir = r + "encrypt" + s;
        cacheRoot = r + "cache" + s;
        // LargeFileCrypto deletes the parent of the work and chunk folders: each has its own parent.
        cacheDir = r + "largefile" + s + "cache" + s;
        chunkDir = r + "chunk" + s + "data" + s;
        workDir = r + "work" + s + "data" + s;
        cachedPhotoDir = r + "photocache" + s;
        archiveDir = r + "archive" + s;

        String download = r + "download" + s;
        downloadDir = download;
        downloadDirectory = download;
        downloadPath = download;
        apkDownloadPath = download;
        downloadTempDirPath = download;
        String upload = r + "upload" + s;
        uploadDirectory = upload;
        uploadTempDir = upload;
        uploadDataDirPath = upload;
        // the transfer queues write their .d/.down/.up files straight into these folders
        new File(download).mkdirs();
        new File(upload).mkdirs();

        imagesDir = r + "images" + s;
        String hidden = imagesDir + "hidden" + s;
        hiddenDir = hidden;
        HIDDEN_PHOTO_DIR = hidden;
        HIDDEN_IMAGE_DIR = hidden;
        photoDir = hidden;
        albumDir = hidden;
        imageHiddenDir = hidden;
        pictureAlbumDirPath = hidden;
        String thumbs = hidden + "thumbnails" + s;
        THUMBNAIL_DIR = thumbs;
        thumbDir = thumbs;
        photoThumbDir = thumbs;
        hiddenThumbDir = thumbs;
        String videos = r + "videos" + s + "hidden" + s;
        videoDir = videos;
        videoHiddenDir = videos;
        videoAlbumDirPath = videos;
        DIR_APP = videos;
        String videoThumbs = videos + "thumbnails" + s;
        videoThumbDir = videoThumbs;
        videoThumbDirPath = videoThumbs;
        VIDEO_THUMBNAIL_DIR = videoThumbs;
        String camera = r + "camera" + s;
        CAPTURE_DIR = camera;
        DIR_BASE = camera;
        scanPath = camera;
        mediaDir = r + "media" + s;

        // The cloud backup takes the vault's files from the root (cloudRoot) and stages them, under the
        // same relative path, in the transfer folder (localRoot), where the uploads read and the
        // downloads land (UploadThread, DownloadThread, PictureCloudSync, VideoCloudManager).
        cloudRoot = r;
        cloudDataDirPath = r;
        datDirPath = hidden;
        thumbDirPath = thumbs;
        pictureDirPath = r + StorageConfig.pictureDirPath;
        pictureCloudDir = pictureDirPath;
        String backup = r + StorageConfig.backupDirPath;
        backupRoot = backup;
        // a restore's message list (MSGCloud.db) is downloaded next to the staged databases (LocalPaths.MSG_BACKUP_DIR)
        cloudDbDirPath = backup + "message" + s;
        MSG_CLOUD_DIR = cloudDbDirPath;
        backupRootPath = backup;
        backupDir = backup;
        localRoot = backup;
        localRootPath = backup;
        cloudRootDir = backup;
        // The choose screen's download of the backup list (BTL_2015.db) and the restore states it reads
        // (CloudOperationChooseActivity, BackupDownloadThread) sit in the staging dir too.
        internalRoot = backup;
        // The backup's data root is the staging dir: the offline db is built, zipped and restored there,
        // next to the staged kexin.db (CMCoreService.prepareBackup / mergeRestoredData).
        dataRootPath = backup;

        // Chat files: paths are stored relative to the root, so restored ones resolve under it.
        chatFileDirPath = r;
        // a restored message block: DatabaseManager.getDbForPath opens it by its folder (msgRestore/Block_<n>)
        chatSharedDirPrefix = r + "msgRestore" + s;
        chatCacheDirPrefix = r;
        String chat = r + StorageConfig.messageDirPath;
        FILE_DIR = chat + "file" + s;
        FILE_MSG_DIR = FILE_DIR;
        sentDirPrefix = FILE_DIR;
        fileDirPrefix = FILE_DIR;
        FILE_DATA_DIR = chat + "filedata" + s;
        receivedDirPrefix = FILE_DATA_DIR;
        MEDIA_DIR = chat + "media" + s;
        IMAGE_THUMB_DIR = chat + "image" + s + "thumb" + s;
        IMAGE_DATA_DIR = chat + "image" + s + "data" + s;
        IMAGE_EXTRA_DIR = chat + "image" + s + "extra" + s;
        IMAGE_SECOND_DIR = chat + "image" + s + "second" + s;
        ORIGINAL_DIR = chat + "original" + s;
        GROUP_DATA_DIR = chat + "group" + s;
        AUDIO_DIR = chat + "audio" + s;
        VOICE_DIR = chat + "voice" + s;
        VOICE_DATA_DIR = chat + "voicedata" + s;
        DOCUMENT_DIR = chat + "document" + s;
        // A picture's small file is its big file's path with "scompress" for "fcompress".
        THUMB_DIR = chat + "scompress" + s;
        SCALED_DIR = chat + "fcompress" + s;
        // a received photo is written into these three by the downloader (DownloadTaskHandler)
        new File(ORIGINAL_DIR).mkdirs();
        new File(THUMB_DIR).mkdirs();
        new File(SCALED_DIR).mkdirs();
        HTML_DIR = chat + "html" + s;
        RAW_DIR = chat + "raw" + s;
        BIG_FILE_DIR = chat + "bigfile" + s;
        VIDEO_DIR = chat + "video" + s;
        typeFile = chat + "manifest" + s;
        typeImage = chat + "picture" + s;
        typeVideo = VIDEO_DIR;
        avatarDir = r + "avatar" + s;
        AVATAR_DIR = avatarDir;
        // An MMS message names its small picture; the big one is the same name under fcompress.
        mmsRootDir = THUMB_DIR;
        mapDir = r + "map" + s;
        mapThumbnailPath = mapDir;

        String lock = r + "lockscreen" + s;
        lockScreenDir = lock;
        LOCK_SCREEN_DIR = lock;
        LOCK_SCREEN = lock;
        LOCK_SCREEN_PATH = lock;
        CUSTOM_LOCK_DIR = lock;
        String chatBg = r + "chatbg" + s;
        chatBgDir = chatBg;
        chatBackgroundDir = chatBg;
        CUSTOM_BG_DIR = chatBg;
        stickerDirectory = r + "sticker" + s;
        iconRootPath = r + "icon" + s;
    }
}
