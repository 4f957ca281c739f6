/*
 * Models one file-transfer record for a chat attachment, mirroring a table whose columns carry the
 * BCL_ prefix, and works out where the attachment lives locally and in cloud storage. A caller
 * sets moduleType first with setModuleFromType, because updateFromMessage, resolveFilePaths and
 * resolvePaths all branch on it. Paired modules share paths through the static maps: the first of
 * a pair stores a path with cachePath, and its partner reads it back with getCachedPath. On a
 * miss, getCachedPath falls back to the partner's database record. Both methods key on the fields
 * parseMetadata pulls out of metadata.
 */
package app.chat.db;

import android.database.Cursor;

import app.chat.util.ManifestConstants;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.db.helper.MsgDatabaseSchema;
import app.message.secure.MediaPaths;
import app.session.UserSession;
import app.util.TextUtil;
import album.db.ExternalMsgDb;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatFileTask {
    public int subIndex;
    // Shared path caches
    public static HashMap<Long, String> cloudPathByKey = new HashMap();
    /**
     * Used when typeCode is not 1: the outer key is ownerId and the inner key is itemId, and
     * cachePath creates the inner map on first use. cloudPathByKey above is keyed by itemId alone
     * and serves typeCode 1; being static, both are shared by every instance.
     */
    public static HashMap<Long, HashMap<Long, String>> cloudPathsByOwner = new HashMap();
    public static HashMap<Long, String> localPathByKey = new HashMap();
    public static HashMap<Long, HashMap<Long, String>> localPathsByOwner = new HashMap();
    public static HashMap<Long, String> alternatePathByKey = new HashMap();
    public static HashMap<Long, HashMap<Long, String>> alternatePathsByOwner = new HashMap();
    public long fileSize;
    public int status;
    public int offset;
    public String version;
    /**
     * Set to 1 by initialize and to 2 through 14 by setModuleFromType. The pairs 2/3, 4/5, 7/8 and
     * 12/13 split one message into a small-file transfer and a big-file transfer, and the
     * comparators order tasks by this value.
     */
    public int moduleType;
    public int extraFlag;
    public int downloaded;
    public long timestamp;
    public int sortIndex;
    public String uploadId;
    public String spareField;
    public String extraText;
    /**
     * Holds either a single number (initialCounter from initialize, or the block when moduleType
     * is 1) or a colon-separated isSelf:msgId:senderId:pwdId key; parseMetadata and
     * parseSortIndexes read it back.
     */
    public String metadata;
    public int typeCode;
    public long itemId;
    public long ownerId;
    public long rowId;
    public String localPath;
    public String cloudPath;
    /** Where a restore downloaded the file (DownloadThread). */
    public String downloadPath;
    public int pwdId;

    /**
     * Builds the same four-part layout that updateFromMessage writes into metadata. For the user's
     * own messages (isSelf 1) the third field is the session's publicUserId rather than
     * cgm.kexinId; for example, isSelf 0, msg 42, kexinId 7 and pwdId 3 give "0:42:7:3".
     */
    public String buildMessageKey(ChatGroupMessage cgm) {
        if (1 == cgm.isSelf) {
            return cgm.isSelf + ":" + cgm.jucoreMsgId + ":" + UserSession.getInstance().getSettingsStore().publicUserId + ":" + cgm.pwdId;
        }
        return cgm.isSelf + ":" + cgm.jucoreMsgId + ":" + cgm.kexinId + ":" + cgm.pwdId;
    }

    /**
     * Resets transfer state for a fresh task: module 1, empty paths, a current timestamp, and
     * metadata holding initialCounter as plain text, which parseSortIndexes later reads as
     * sortIndex.
     */
    public void initialize(int initialCounter, int majorIndex, long minorIndex, long secretId, int extra) {
        this.localPath = "";
        this.cloudPath = "";
        this.fileSize = 0;
        this.status = 0;
        this.offset = 0;
        this.version = "";
        this.moduleType = 1;
        this.downloaded = 0;
        this.metadata = "" + initialCounter;
        this.timestamp = new Date().getTime();
    }

    /**
     * Path resolution runs first, so moduleType must already be set, and the counters are reset
     * whatever it returns. With moduleType 1, metadata is just the block number; otherwise it is a
     * key such that isSelf 1, msg 42, sender 7 and pwdId 3 give "1:42:7:3". parseMetadata turns
     * that into typeCode 1, itemId 42, ownerId 7 and pwdId 3.
     */
    public boolean updateFromMessage(int messageType, int block, int isSelf, long jucoreMsgId, long senderId, ChatGroupMessage cgm) {
        // resolve (validate) a file's existence;
        // if it doesn't exist then return false.
        boolean hasFileInfo = resolveFilePaths(cgm);
        this.fileSize = 0;
        this.status = 0;
        this.offset = 0;
        this.version = "";
        this.downloaded = 0;
        if (1 == moduleType) {
            this.metadata = "" + block;
        } else {
            this.metadata = isSelf + ":" + jucoreMsgId + ":" + senderId + ":" + cgm.pwdId;
        }
        this.timestamp = new Date().getTime();
        return hasFileInfo;
    }

    // Maps a message type to its module; for paired types the flag selects the small-file module
    public void setModuleFromType(int messageType, boolean isFileCloudAlbum) {
        // Types not listed here leave moduleType unchanged, for example the 1 set by initialize.
        // The four flag-dependent types are exactly the ones isDownloadableType accepts.
        switch (messageType) {
            case 2:
                if (isFileCloudAlbum) {
                    this.moduleType = 2;
                } else {
                    this.moduleType = 3;
                }
                break;
            case 3:
                this.moduleType = 10;
                break;
            case 4:
                this.moduleType = 11;
                break;
            case 5:
                if (isFileCloudAlbum) {
                    this.moduleType = 4;
                } else {
                    this.moduleType = 5;
                }
                break;
            case 18:
                this.moduleType = 6;
                break;
            case 60:
                this.moduleType = 9;
                break;
            case 61:
                if (isFileCloudAlbum) {
                    this.moduleType = 7;
                } else {
                    this.moduleType = 8;
                }
                break;
            case 102:
                if (isFileCloudAlbum) {
                    this.moduleType = 12;
                } else {
                    this.moduleType = 13;
                }
                break;
            case 103:
                this.moduleType = 14;
                break;
        }
    }

    /**
     * Fills localPath for the current module from a new MediaPaths, removing the first match of
     * the sdcard root pattern. For the small module of each pair (2, 4, 7, 12), it also caches a
     * second path for the partner module. The partner (3, 5, 8, 13) reads that path back through
     * getCachedPath, so the small module must be resolved first under the same metadata. Module 1
     * and unknown modules leave localPath as it was.
     */
    public void resolvePaths() {
        MediaPaths mediaPaths = new MediaPaths();
        if (2 == moduleType) {
            mediaPaths.prepareAudioPaths();
            localPath = mediaPaths.thumbPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
            cachePath(mediaPaths.scaledPath.replaceFirst(StoragePaths.sdcardRootPattern, ""));
        } else if (3 == moduleType) {
            localPath = getCachedPath();
        } else if (4 == moduleType) {
            mediaPaths.prepareAllPaths();
            localPath = mediaPaths.filePath.replaceFirst(StoragePaths.sdcardRootPattern, "");
            cachePath(mediaPaths.fileDataPath.replaceFirst(StoragePaths.sdcardRootPattern, ""));
        } else if (5 == moduleType) {
            localPath = getCachedPath();
        } else if (6 == moduleType) {
            mediaPaths.prepareRawPath();
            localPath = mediaPaths.rawPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
        } else if (7 == moduleType) {
            mediaPaths.setUserPath(StoragePaths.typeFile);
            // Module 7's local path is the media directory plus the manifest suffix; the module 8
            // fallback in getCachedPath strips that suffix again.
            localPath = (mediaPaths.mediaDirPath + ManifestConstants.MANIFEST_SUFFIX).replaceFirst(StoragePaths.sdcardRootPattern, "");
            cachePath(mediaPaths.mediaDirPath.replaceFirst(StoragePaths.sdcardRootPattern, ""));
        } else if (8 == moduleType) {
            localPath = getCachedPath();
        } else if (9 == moduleType) {
            mediaPaths.setUserPath(StoragePaths.typeImage);
            localPath = mediaPaths.mediaDirPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
        } else if (10 == moduleType) {
            mediaPaths.setUserPath(StoragePaths.typeVideo);
            localPath = mediaPaths.mediaDirPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
        } else if (11 == moduleType) {
            mediaPaths.prepareLocalPath();
            localPath = mediaPaths.bigFilePath.replaceFirst(StoragePaths.sdcardRootPattern, "");
        } else if (12 == moduleType) {
            mediaPaths.prepareAudioPaths();
            localPath = mediaPaths.thumbPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
            cachePath(mediaPaths.scaledPath.replaceFirst(StoragePaths.sdcardRootPattern, ""));
        } else if (13 == moduleType) {
            localPath = getCachedPath();
        } else if (14 == moduleType) {
            mediaPaths.setUserPath(StoragePaths.typeVideo);
            localPath = mediaPaths.mediaDirPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
        }
    }

    /**
     * Returns false only when cgm.message (or, for module 8, the sub-file) is not an existing
     * file. Otherwise it returns true, even when no branch matches the type and module and both
     * paths stay untouched. fName is the file name and sName is that name plus "s", so
     * "/x/img.jpg" gives "img.jpg" and "img.jpgs"; modules 2, 4 and 12 put sName under the
     * small-file directory.
     */
    public final boolean resolveFilePaths(ChatGroupMessage cgm) {
        File file = new File(cgm.message);
        if (!file.exists()) {
            return false;
        }
        String fName = file.getName();
        String sName = file.getName() + "s";
        int msgType = cgm.messageType;
        String emptyStr = "";

        switch (msgType) {
            case 2: {
                if (2 == moduleType) {
                    this.localPath = cgm.message.replaceFirst(StoragePaths.sdcardRootPattern, "");
                    this.cloudPath = StorageConfig.msgSmallFileDirPath + sName;
                } else if (3 == moduleType) {
                    // The big module points at the path whose first "scompress" is changed to
                    // "fcompress", and keeps the plain file name in the big-file directory.
                    this.localPath = cgm.message.replaceFirst("scompress",
                            "fcompress").replaceFirst(StoragePaths.sdcardRootPattern, "");
                    this.cloudPath = StorageConfig.msgBigFileDirPath + fName;
                }
                break;
            }
            case 60:
            case 3:
            case 4:
                this.localPath = cgm.message.replaceFirst(StoragePaths.sdcardRootPattern, "");
                this.cloudPath = StorageConfig.msgSmallFileDirPath + fName;
                break;
            case 5: {
                if (4 == moduleType) {
                    this.localPath = StoragePaths.sentDirPrefix.replaceFirst(
                            StoragePaths.sdcardRootPattern, "") + fName;
                    this.cloudPath = StorageConfig.msgSmallFileDirPath + sName;
                } else if (5 == moduleType) {
                    this.localPath = StoragePaths.receivedDirPrefix.replaceFirst(
                            StoragePaths.sdcardRootPattern, "") + fName;
                    this.cloudPath = StorageConfig.msgBigFileDirPath + fName;
                }
                break;
            }
            case 18: {
                this.localPath = StoragePaths.fileDirPrefix.replaceFirst(
                        StoragePaths.sdcardRootPattern, "") + fName;
                this.cloudPath = StorageConfig.msgSmallFileDirPath + fName;
                break;
            }
            case 61: {
                if (7 == moduleType) {
                    this.localPath = cgm.message.replaceFirst(StoragePaths.sdcardRootPattern, "");
                    this.cloudPath = StorageConfig.msgSmallFileDirPath + fName;
                } else if (8 == moduleType) {
                    // The cloud name is the sub-file's base name plus the extension taken from fileDescribeInfo
                    this.localPath = cgm.subPath.replaceFirst(StoragePaths.sdcardRootPattern, "");
                    // The sub-file must exist as well; when this returns false, localPath has
                    // already been overwritten.
                    file = new File(cgm.subPath);
                    if (!file.exists()) {
                        return false;
                    }
                    String subName = MediaPaths.removeExtension(file.getName());
                    String ext = cgm.fileDescribeInfo;
                    if (!TextUtil.isEmpty(ext)) {
                        // Only the text before the last space is used, for example "report.pdf"
                        // from "report.pdf 1024", and MediaPaths.getExtension of it becomes the
                        // suffix. Text with no space gives two empty parts, so the cloud name gets
                        // no extension.
                        String[] descr = ChatFileTask.splitAtLastSpace(ext);
                        if (2 == descr.length) {
                            ext = descr[0];
                            emptyStr = TextUtil.isEmpty(ext) ? emptyStr : MediaPaths.getExtension(ext);
                        }
                    }
                    if (TextUtil.isEmpty(emptyStr)) {
                        this.cloudPath = StorageConfig.msgBigFileDirPath + subName;
                    } else {
                        this.cloudPath = StorageConfig.msgBigFileDirPath + subName + "." + emptyStr;
                    }
                }
                break;
            }
            case 102: {
                if(12 == moduleType) {
                    this.localPath = cgm.message.replaceFirst(StoragePaths.sdcardRootPattern, "");
                    this.cloudPath = StorageConfig.msgSmallFileDirPath + sName;
                } else if (13 == moduleType) {
                    this.localPath = cgm.message.replaceFirst("scompress",
                            "fcompress").replaceFirst(StoragePaths.sdcardRootPattern, "");
                    this.cloudPath = StorageConfig.msgBigFileDirPath + fName;
                }
                break;
            }
            case 103: {
                this.localPath = cgm.message.replaceFirst(StoragePaths.sdcardRootPattern, "");
                this.cloudPath = StorageConfig.msgSmallFileDirPath + fName;
                break;
            }
            // Types with no file mapping still count as success and leave both paths as they were.
            default:
                return true;
        }

        return true;
    }

    /**
     * Always returns two strings, both empty for null, empty or space-free input. The space stays
     * at the start of the second part, so "a b c" gives "a b" and " c".
     */
    public static String[] splitAtLastSpace(String text) {
        String[] parts = new String[2];
        parts[0] = parts[1] = "";
        if (text != null && text.length() > 0) {
            int pos = text.lastIndexOf(" ");
            if (pos > -1 && pos < text.length()) {
                parts[0] = text.substring(0, pos);
                parts[1] = text.substring(pos, text.length());
            }
        }
        return parts;
    }

    /**
     * Looks up the partner's cached path under the keys from parseMetadata: the flat map when
     * typeCode is 1, the per-owner map otherwise. On a miss it loads the partner module's record
     * by the same metadata and rewrites that record's localPath. The rewrite is "scompress" to
     * "fcompress" for 3 and 13, "videothumb" to "videos" for 5, and removal of the manifest suffix
     * for 8. replaceFirst treats the search text as a regular expression and changes only the
     * first match.
     */
    public final String getCachedPath() {
        parseMetadata();
        String cachePath = "";

        if (1 == typeCode) {
            cachePath = cloudPathByKey.get(itemId);
        } else if (cloudPathsByOwner.containsKey(ownerId)) {
            HashMap<Long, String> pathMap = cloudPathsByOwner.get(ownerId);
            if (pathMap != null) {
                cachePath = pathMap.get(itemId);
            }
        }
        if (!TextUtil.isEmpty(cachePath)) {
            return cachePath;
        }

        // Fall back to the path stored for the paired module's record
        if (3 == moduleType) {
            // The second argument is the partner module's number (2 for 3, 4 for 5, 7 for 8, 12
            // for 13); a null record leaves the result empty.
            ChatFileTask record = ExternalMsgDb.getBclRecord(metadata, 2, MsgDatabaseSchema.DATABASE_NAME);
            if (record != null) {
                cachePath = record.localPath.replaceFirst("scompress", "fcompress");
            }
        } else if (5 == moduleType) {
            ChatFileTask record = ExternalMsgDb.getBclRecord(metadata, 4, MsgDatabaseSchema.DATABASE_NAME);
            if (record != null) {
                cachePath = record.localPath.replaceFirst("videothumb", "videos");
            }
        } else if (8 == moduleType) {
            ChatFileTask record = ExternalMsgDb.getBclRecord(metadata, 7, MsgDatabaseSchema.DATABASE_NAME);
            if (record != null) {
                cachePath = record.localPath.replaceFirst(
                        ManifestConstants.MANIFEST_SUFFIX, "");
            }
        } else if (13 == moduleType) {
            ChatFileTask record = ExternalMsgDb.getBclRecord(metadata, 12, MsgDatabaseSchema.DATABASE_NAME);
            if (record != null) {
                cachePath = record.localPath.replaceFirst("scompress", "fcompress");
            }
        }

        return cachePath;
    }

    /**
     * Stores under the same keys getCachedPath reads, and a later call with the same keys
     * overwrites the earlier path.
     */
    public final void cachePath(String path) {
        parseMetadata();
        if (1 == typeCode) {
            cloudPathByKey.put(itemId, path);
        } else {
            if (!cloudPathsByOwner.containsKey(ownerId)) {
                HashMap<Long, String> newMap = new HashMap();
                cloudPathsByOwner.put(ownerId, newMap);
            }
            HashMap<Long, String> oldMap = cloudPathsByOwner.get(ownerId);
            oldMap.put(itemId, path);
        }
    }

    /**
     * Fills typeCode, itemId, ownerId and pwdId in that order. Any missing part or parse error is
     * swallowed, so fields before the failure are updated and the rest keep their old values. For
     * metadata "5", typeCode becomes 5 and reading part two throws, leaving itemId, ownerId and
     * pwdId unchanged. Empty metadata changes nothing.
     */
    public void parseMetadata() {
        if (!TextUtil.isEmpty(metadata)) {
            String[] indexes = metadata.split(":");
            try {
                typeCode = Integer.parseInt(indexes[0]);
                itemId = Long.parseLong(indexes[1]);
                ownerId = Long.parseLong(indexes[2]);
                pwdId = Integer.parseInt(indexes[3]);
            } catch (Exception ignored) {
                /* Do nothing, ignore the exception. */
            }
        }
    }

    /**
     * Reads the first two colon-separated parts as sortIndex and subIndex, or the whole text as
     * sortIndex when there is no colon; a part that is not an integer leaves its field unchanged.
     * "3:7" gives 3 and 7, "12" gives sortIndex 12 and keeps the old subIndex, and "1:42:7:3"
     * gives 1 and 42.
     */
    public void parseSortIndexes() {
        if (!TextUtil.isEmpty(metadata)) {
            String sortText = "";
            String subText = "";
            if (metadata.contains(":")) {
                String[] indexes = metadata.split(":");
                sortText = indexes[0];
                subText = indexes[1];
            } else {
                sortText = metadata;
            }
            try {
                sortIndex = Integer.parseInt(sortText);
            } catch (Exception ignored) {
            }
            try {
                subIndex = Integer.parseInt(subText);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * False for exactly five types (0, 6, 17, 100 and 104), the ones
     * ChatGroupMessageRecord.fromMessage handles in its encryption branch; every other value is
     * true.
     */
    public static boolean isSupportedType(int fileType) {
        return ((0 != fileType)
                && (17 != fileType)
                && (6 != fileType)
                && (100 != fileType)
                && (104 != fileType));
    }

    /**
     * True only for 2, 5, 61 and 102, the types that setModuleFromType splits into a small-file
     * module and a big-file module.
     */
    public static boolean isDownloadableType(int msgType) {
        return ((2 == msgType)
                || (5 == msgType)
                || (61 == msgType)
                || (102 == msgType));
    }

    public ChatFileTask() {
    }

    /**
     * Reads the row at the cursor's current position by column name, so the BCL_ names must match
     * the query. typeCode, itemId, ownerId, pwdId, sortIndex and subIndex are not columns; the
     * parse methods derive them later from metadata.
     */
    public ChatFileTask(Cursor cursor) {
        int idx = cursor.getColumnIndex("BCL_I_ID");
        rowId = cursor.getLong(idx);
        idx = cursor.getColumnIndex("BCL_T_LOCAL_PATH");
        localPath = cursor.getString(idx);
        idx = cursor.getColumnIndex("BCL_T_CLOUD_PATH");
        cloudPath = cursor.getString(idx);
        idx = cursor.getColumnIndex("BCL_L_SIZE");
        fileSize = cursor.getLong(idx);
        idx = cursor.getColumnIndex("BCL_I_STATUS");
        status = cursor.getInt(idx);
        idx = cursor.getColumnIndex("BCL_I_OFFSET");
        offset = cursor.getInt(idx);
        idx = cursor.getColumnIndex("BCL_T_VERSION");
        version = cursor.getString(idx);
        idx = cursor.getColumnIndex("BCL_T_MODULE");
        moduleType = cursor.getInt(idx);
        idx = cursor.getColumnIndex("BCL_I_DOWNLOADED");
        downloaded = cursor.getInt(idx);
        idx = cursor.getColumnIndex("BCL_T_METADATA");
        metadata = cursor.getString(idx);
        idx = cursor.getColumnIndex("BCL_F_TIMESTAMP");
        timestamp = cursor.getLong(idx);
        idx = cursor.getColumnIndex("BCL_T_UPLOADID");
        uploadId = cursor.getString(idx);
        idx = cursor.getColumnIndex("BCL_T_FIELD4");
        spareField = cursor.getString(idx);
    }
}
