package app.download;

import java.io.Serializable;

/**
 * One chat file to upload and then announce to the chat. UploadTaskDispatcher fills the request
 * (message, chat, lock); UploadManager queues it (stored Java-serialized by TransferTaskDao, so
 * the fields are the record format) and keeps its progress; SendMsgUtil announces the uploaded
 * object; WalkieTalkieManager uses it for voice parts.
 */
public class UploadTask implements Serializable {
    private static final long serialVersionUID = 1L;

    // the request (UploadTaskDispatcher)
    public String content;
    public String subPath;
    public String sourcePath;
    public int chatType;
    public long chatId;
    public int groupType;
    public int messageType;
    /** the chatgroupmessage row */
    public long messageId;
    public long jucoreMsgId;
    public long ownerId;
    public int authorityId;
    public int lockLevel;
    /** minutes of a timed lock */
    public int lockTime;
    public long fileTimeDuration;
    public int taskType;
    public String extra;
    public long timestamp;

    // the queue (UploadManager)
    public long taskId;
    public int status;
    public boolean finished;
    public int contentType;
    public int contentLength;
    public String uploadFilePath;
    public String errorReason;

    /** the account (authority) the task belongs to */
    public int userId;
    /** the message type as UploadManager reads it (messageType) */
    public int msgType;

    // the meta slots of the file announcement (SendMsgUtil.sendFileTransfer, read by FileMsgMeta):
    // fileId the sender's public id, fileName the object id, fileKey the total length, docSize the
    // thumbnail length, hash the duration
    public long fileId;
    public String fileName;
    public String fileKey;
    public long docSize;
    public String hash;
    public String filePath;

    /** the uploaded object (-1 asks for a new one) */
    public long objectId;

    // the end of a recording (ChatTalkActivity): the talk's length in ms and the stop result (the
    // bytes recorded)
    public int duration;
    public int resultCode;
}
