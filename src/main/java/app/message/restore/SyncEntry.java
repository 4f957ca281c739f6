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
    public String dataKey;
    public String dataSource;
    public long field4;
    public int flag;
    public int field6;
    public String field7;
    public int dataCode;
    public int category;
    public int field10;
    public int state;
    public String field12;
    public long field13;
    public String field14;
    public String field15;
    public String field16;

    // What the module helpers and the transfer threads call the entry's parts.
    /** Module of the entry: 1 photo, 2 video, 3 document, 4/5 audio, 6 password, 7 settings, 9 note. */
    public int type;
    /** Backup record (BackupTaskList row) the entry belongs to. */
    public int workType;
    /** Path under StoragePaths.localRoot. */
    public String relativePath;
    public String remotePath;
    public String localPath;
    public String localFilePath;
    public String cloudPath;
    public String downloadPath;
    public String sourcePath;
    public String path;
    public String fileName;
    public long fileSize;
    public long size;
    /** 1 once uploaded, 0 while pending. */
    public int uploadStatus;
    public int status;
    public int pending;
    /** 1 once downloaded by a restore, 0 while pending. */
    public int downloadStatus;
    public int syncStatus;
    public int syncState;
    public int progress;
    public int retryCount;
    public String extra;
    public String meta;
    public String metaJson;
    public String jsonInfo;
    public String fileHash;
    public String md5;
    public long updateTime;
    public long modifiedTime;
    public long modifyTime;
    public long createTime;
    public long userId;
    public int code;
    public String tag;
    public int dataType;
    public long dataId;
    // Multipart upload state: part reached, upload id and the parts' etags.
    public int partIndex;
    public int partNo;
    public int uploadedParts;
    public String uploadId;
    public String etag;
    public String etagsJson;
    public String indexData;
    public String version;
    public int recordId;
}
