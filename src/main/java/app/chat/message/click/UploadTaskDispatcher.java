/*
 * Builds UploadTask records from message fields and hands them to MessageSender. Each add method
 * fills the same identity fields (content, chat, lock level, types, ids) and sets its own
 * taskType. The fixed values are 8 for documents, 0 for plain uploads, 2 for sub-path tasks, 3 for
 * message uploads, 6 for file uploads and 4 for group tasks, while the composite and timed
 * builders choose one per messageType. resumeTask, submitTask and addTimedUploadTask post through
 * postFirstObjectCode12, addGroupUploadTask posts nothing, and the others use postFirstObject.
 * Builders that read a ChatGroupMessage parse its lockTime string first, so a non-numeric value
 * throws and no task is posted or returned.
 */
package app.chat.message.click;

import app.download.MessageSender;
import app.download.UploadTask;
import app.util.Logger;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class UploadTaskDispatcher {

    /**
     * post a file transfer task that carries only the given timestamp.
     * 
     * @param timestamp,the required timestamp of the task.
     * 
     */
    public void resumeTask(long timestamp) {
        // Every field other than timestamp, taskType included, stays as a new UploadTask holds it.
        UploadTask task = new UploadTask();
        task.timestamp = timestamp;
        MessageSender.postFirstObjectCode12(task);
    }

    /**
     * submit the required file transfer task into the upload queue.
     * 
     * @param task,the required file transfer task.
     * 
     */
    public void submitTask(UploadTask task) {
        // Posts the caller's task exactly as given, with no field set or checked here. A task
        // built by addGroupUploadTask can be posted this way.
        MessageSender.postFirstObjectCode12(task);
    }

    /**
     * add a document into the upload queue.
     * 
     */
    public void addDocumentTask(String content,
                                int chatType,
                                long chatId,
                                int lockLevel,
                                int groupType,
                                int messageType,
                                long messageId,
                                long ownerId,
                                long jucoreMsgId,
                                int authorityId,
                                int lockTime,
                                String subPath) {
        // All twelve arguments are copied straight into same-named fields; only taskType is fixed.
        UploadTask task = new UploadTask();
        task.content = content;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.messageId = messageId;
        task.ownerId = ownerId;
        task.jucoreMsgId = jucoreMsgId;
        task.authorityId = authorityId;
        // Value 8 is shared with addGroupMessageTask. The sub path travels in task.subPath here,
        // whereas addSubPathTask stores its sub path in sourcePath.
        task.taskType = 8;
        task.lockTime = lockTime;
        task.subPath = subPath;
        MessageSender.postFirstObject(task);
        // Logged after posting, so the line appears only when the post call returned without
        // throwing.
        Logger.logInfo("UploadAdapter",
                "add document to upload task. jucoreMsgId = "
                        + jucoreMsgId + " messageType = "
                        + messageType);
    }

    /**
     * add the document of a message into the upload queue.
     * 
     */
    public void addGroupMessageTask(ChatGroupMessage cgm,
                                    int chatType,
                                    long chatId,
                                    long ownerId,
                                    int groupType,
                                    int authorityId) {
        UploadTask task = new UploadTask();
        // Builds the same task as addDocumentTask, but content, lock level, messageType, ids, lock
        // time and sub path come from the message, with messageId taken from cgm.id.
        task.content = cgm.message;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = cgm.lockLevel;
        task.groupType = groupType;
        task.messageType = cgm.messageType;
        task.messageId = cgm.id;
        task.ownerId = ownerId;
        task.jucoreMsgId = cgm.jucoreMsgId;
        task.authorityId = authorityId;
        task.taskType = 8;
        // lockTime is a String on the message. parseInt throws NumberFormatException for null,
        // empty or non-numeric text: "30" gives 30, but "30s" throws before anything is posted.
        task.lockTime = Integer.parseInt(cgm.lockTime);
        task.subPath = cgm.subPath;
        MessageSender.postFirstObject(task);
        Logger.logInfo("UploadAdapter",
                "add document to upload task. jucoreMsgId = "
                        + cgm.jucoreMsgId + " messageType = "
                        + cgm.messageType);
    }

    /**
     * add a composite task into the upload queue, its task type chosen by the message type.
     * 
     */
    public void addCompositeTask(String content,
                                 int chatType,
                                 long chatId,
                                 int lockLevel,
                                 int groupType,
                                 int messageType,
                                 long messageId,
                                 long ownerId,
                                 long jucoreMsgId,
                                 int authorityId,
                                 int lockTime) {
        UploadTask task = new UploadTask();
        task.content = content;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.messageId = messageId;
        task.ownerId = ownerId;
        task.jucoreMsgId = jucoreMsgId;
        task.authorityId = authorityId;
        // messageType 4 gives taskType 1, 2 gives 0 and 60 gives 7. Any other messageType leaves
        // taskType as a new UploadTask holds it.
        if (4 == messageType) {
            task.taskType = 1;
        } else {
            if (2 == messageType) {
                task.taskType = 0;
            } else {
                if (60 == messageType) {
                    task.taskType = 7;
                }
            }
        }
        task.lockTime = lockTime;
        // Unlike the other builders, this one logs before posting and omits messageType from the
        // line.
        Logger.logInfo("UploadAdapter", "compositTask jucoreMsgId= " + jucoreMsgId);
        MessageSender.postFirstObject(task);
    }

    /**
     * add a message into the upload queue.
     * 
     */
    public void addUploadTask(String content,
                              int chatType,
                              long chatId,
                              int lockLevel,
                              int groupType,
                              int messageType,
                              long messageId,
                              long ownerId,
                              long jucoreMsgId,
                              int authorityId,
                              int lockTime,
                              int priority) {
        // taskType is fixed at 0 whatever messageType is, whereas the composite and timed builders
        // pick 0 only for messageType 2.
        UploadTask task = new UploadTask();
        task.content = content;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.messageId = messageId;
        task.ownerId = ownerId;
        task.jucoreMsgId = jucoreMsgId;
        task.authorityId = authorityId;
        task.taskType = 0;
        task.lockTime = lockTime;
        // The priority travels as decimal text in extra: priority 3 becomes "3", and -1 becomes
        // "-1".
        task.extra = "" + priority;
        MessageSender.postFirstObject(task);
        Logger.logInfo("UploadAdapter", "add upload task jucoreMsgId = "
                + jucoreMsgId + " messageType = "
                + messageType);
    }

    /**
     * add a task carrying the given sub path into the upload queue.
     * 
     */
    public void addSubPathTask(String smallImagePath,
                               int chatType,
                               long chatId,
                               int lockLevel,
                               int groupType,
                               int messageType,
                               long messageId,
                               long ownerId,
                               long jucoreMsgId,
                               int authorityId,
                               String subPath,
                               int lockTime) {
        UploadTask task = new UploadTask();
        // The small image path becomes content, and subPath goes into sourcePath rather than
        // subPath. taskType 2 matches what addTimedUploadTask picks for messageType 3.
        task.content = smallImagePath;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.messageId = messageId;
        task.ownerId = ownerId;
        task.jucoreMsgId = jucoreMsgId;
        task.authorityId = authorityId;
        task.sourcePath = subPath;
        task.taskType = 2;
        task.lockTime = lockTime;
        MessageSender.postFirstObject(task);
    }

    /**
     * add the message into the upload queue.
     * 
     */
    public UploadTask addMessageUploadTask(ChatGroupMessage cgm,
                                           int chatType,
                                           long chatId,
                                           int groupType,
                                           long ownerId,
                                           int authorityId) {
        UploadTask task = new UploadTask();
        task.content = cgm.message;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = cgm.lockLevel;
        task.groupType = groupType;
        task.messageType = cgm.messageType;
        task.messageId = cgm.id;
        task.ownerId = ownerId;
        task.jucoreMsgId = cgm.jucoreMsgId;
        task.authorityId = authorityId;
        // taskType 3; fileTimeDuration is carried over from the message, as in addFileUploadTask.
        task.taskType = 3;
        task.lockTime = Integer.parseInt(cgm.lockTime);
        task.fileTimeDuration = cgm.fileTimeDuration;
        MessageSender.postFirstObject(task);
        Logger.logInfo("UploadAdapter", "add upload task jucoreMsgId = "
                + cgm.jucoreMsgId + " messageType = " + cgm.messageType);

        // Returns the task it just posted, so the caller can read fields such as taskType and
        // jucoreMsgId.
        return task;
    }

    /**
     * submit a task for the given message type and create time.
     * 
     */
    public void addTimedUploadTask(String content,
                                   int chatType,
                                   long chatId,
                                   int lockLevel,
                                   int groupType,
                                   int messageType,
                                   long messageId,
                                   long ownerId,
                                   long jucoreMsgId,
                                   int authorityId,
                                   long createTime) {
        UploadTask task = new UploadTask();
        task.content = content;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.messageId = messageId;
        task.ownerId = ownerId;
        task.jucoreMsgId = jucoreMsgId;
        task.authorityId = authorityId;
        // messageType 4 gives taskType 1, 2 gives 0 and 3 gives 2, agreeing with the composite
        // builder for 4 and 2. Type 60 is not mapped here, so it and any other type keep taskType
        // as a new UploadTask holds it.
        if (messageType == 4) {
            task.taskType = 1;
        } else {
            if (messageType == 2) {
                task.taskType = 0;
            } else {
                if (messageType == 3) {
                    task.taskType = 2;
                }
            }
        }

        // createTime goes into timestamp and no lockTime is set. The post uses the
        // postFirstObjectCode12 route, like resumeTask.
        task.timestamp = createTime;
        MessageSender.postFirstObjectCode12(task);
    }

    /**
     * add the message into the upload queue with flags set to 1.
     * 
     */
    public UploadTask addFileUploadTask(ChatGroupMessage cgm,
                                        int chatType,
                                        long chatId,
                                        int groupType,
                                        long ownerId,
                                        int authorityId) {
        // Filled from the message as addMessageUploadTask does, differing in taskType,
        // contentLength and the log line.
        UploadTask task = new UploadTask();
        task.content = cgm.message;
        task.chatType = chatType;
        task.chatId = chatId;
        task.lockLevel = cgm.lockLevel;
        task.groupType = groupType;
        task.messageType = cgm.messageType;
        task.messageId = cgm.id;
        task.ownerId = ownerId;
        task.jucoreMsgId = cgm.jucoreMsgId;
        task.authorityId = authorityId;
        // taskType 6 is set nowhere else in this class.
        task.taskType = 6;
        task.lockTime = Integer.parseInt(cgm.lockTime);
        // contentLength is set only here and in addGroupUploadTask: 1 until the voice file is built
        // from the recording (WalkieTalkieManager.transferLocalVoice). This method writes no log line.
        task.contentLength = 0x1;
        task.fileTimeDuration = cgm.fileTimeDuration;
        MessageSender.postFirstObject(task);

        return task;
    }

    /**
     * build a task for the group message without posting it.
     * 
     */
    public UploadTask addGroupUploadTask(ChatGroup chatGroup,
                                         ChatGroupMessage cgm,
                                         int publicUserId) {
        UploadTask task = new UploadTask();
        task.content = cgm.message;
        // publicUserId is stored in fileId. chatType and groupType both come from
        // chatGroup.groupType, and the chat and owner ids are parsed from the group's strings, so
        // a non-numeric groupId or groupOwnerId throws NumberFormatException.
        task.fileId = publicUserId;
        task.chatType = chatGroup.groupType;
        task.chatId = Long.parseLong(chatGroup.groupId);
        task.lockLevel = cgm.lockLevel;
        task.groupType = chatGroup.groupType;
        task.messageType = cgm.messageType;
        task.messageId = cgm.id;
        task.ownerId = Long.parseLong(chatGroup.groupOwnerId);
        task.jucoreMsgId = cgm.jucoreMsgId;
        task.authorityId = chatGroup.authorityId;
        task.taskType = 4;
        task.lockTime = Integer.parseInt(cgm.lockTime);
        // a recording's length is not known yet: the most a voice message holds (614400), until the
        // final length comes at its end (UploadManager.setContentLength)
        task.contentLength = 0x96000;
        // The task is returned unposted and reaches MessageSender only when a caller posts it, for
        // example through submitTask.
        return task;
    }

}
