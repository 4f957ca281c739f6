package app.message.restore;

/**
 * One row of the cloud backup content list (BCL.db, table BackupContentList, read and written by
 * BackupContentDao): a file of the vault or a database zip that a backup uploads and a restore
 * downloads. The module helpers (app.backup.sync) fill it from the local files, the upload and
 * download threads (app.cloud.quota) move it and record how far they got.
 */
public class SyncEntry {
    // The stored columns, FIELD1 to FIELD16 in BackupContentDao's order.
    /** FIELD1: row id, the largest stored id plus one. */
    public int id;
    /** FIELD2: the file's path under StoragePaths.localRoot; one row per path. */
    public String relativePath;
    /** FIELD3: the file's key in the cloud. */
    public String remotePath;
    /** FIELD4 */
    public long fileSize;
    /** FIELD5: 1 once uploaded, 0 while the backup still has to send it. */
    public int uploadStatus;
    /** FIELD6 and FIELD7: parts of a multipart upload sent so far, and the upload's id. */
    public int partIndex;
    public String uploadId;
    /** FIELD8: module: 1 photo, 2 video, 3 document, 4/5 audio, 6 password, 7 settings, 9 note. */
    public int type;
    /** FIELD9: the backup record (BackupTaskList row) the entry belongs to. */
    public int workType;
    /** FIELD10 */
    public int retryCount;
    /** FIELD11: 1 once a restore downloaded it, 0 while pending. */
    public int downloadStatus;
    /** FIELD12: what the module needs to put the file back (album, owner, names), as JSON. */
    public String metaJson;
    /** FIELD13 */
    public long updateTime;
    /** FIELD14: hash of the file when it was listed, to skip unchanged files. */
    public String fileHash;
    /** FIELD15 */
    public String extra;
    /** FIELD16: etags of the parts sent (JSON list), for resuming a multipart upload. */
    public String indexData;

    // Working values of one pass, not stored.
    /** Absolute path while the file is processed. */
    public String localPath;
    public String localFilePath;
    public String downloadPath;
    public String sourcePath;
    public String fileName;
    public int code;
    public String tag;
    public long dataId;
    /** Version the cloud answered for the upload. */
    public String version;
}
