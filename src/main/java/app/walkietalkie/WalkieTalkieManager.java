/*
 * Starts, stops and feeds native walkie-talkie sessions through Jucore, resolving the AES chat key
 * each one needs before the native call. Each entry point passes a 16-byte buffer through
 * KeyManager.fetchKeyParts, then looks up key bytes from CryptoManager by chat or task
 * identifiers. It returns false when no key of at least 16 bytes is found. startWalkieTalkie picks
 * one of four paths by request.startMode, while transferLocalVoice and downloadVoice hand voice
 * files to native transfer calls using the same key lookup.
 */
package app.walkietalkie;

import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto2.KeyManager;
import app.download.DownloadQueue;
import app.download.DownloadTask;
import app.download.MessageSender;
import app.download.UploadTask;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

public class WalkieTalkieManager {

    /**
     * Returns false only when key lookup fails in modes 0, 2 or 3. Mode 1 only posts, and any
     * other startMode does nothing, yet both still return true.
     */
    public static boolean startWalkieTalkie(WalkieTalkieRequest request) {
        KeyManager secretHandler = new KeyManager();
        int currentUserId = UserSession.getInstance().getCurrentUserId();

        byte[] partOneRaw = new byte[16];
        // The user id seeds the key-part fetch; the second 16-byte array is created inline and
        // never kept, so only partOneRaw reaches the native call.
        secretHandler.fetchKeyParts(partOneRaw, new byte[16], String.valueOf(currentUserId));
        Logger.logInfo("WalkieTalkieManager", "CreateWalkieTalkie, startMode: " + request.startMode);
        if (request.startMode == 0) {
            byte[] keyData;
            // The chat's key: a one-to-one chat pairs 0 with the friend, as the download below does.
            // Other types try (chat, owner) first, then retry with the chat in both positions.
            if (request.transfer.groupType == 0) {
                keyData = CryptoManager.getAESKeyBytes(0L, request.transfer.chatId, request.transfer.groupType);
            } else {
                keyData = CryptoManager.getAESKeyBytes(request.transfer.chatId, request.transfer.ownerId, request.transfer.groupType);
                if (keyData == null)
                    keyData = CryptoManager.getAESKeyBytes(request.transfer.chatId, request.transfer.chatId, request.transfer.groupType);
            }
            // A null or short key stops before anything is posted; an 8-byte result, for example,
            // returns false with no upload queued.
            if (keyData == null)
                return false;
            if (keyData.length < 16) {
                return false;
            }

            request.transfer.uploadFilePath = StoragePaths.uploadDirectory + String.valueOf(System.currentTimeMillis()) + ".up";
            // The upload task is posted with its new uploadFilePath before the native session is
            // created.
            MessageSender.postFirstObject(request.transfer);
            Jucore.getInstance().getWalkieTalkie().CreateWalkieTalkie(request.transfer.content, request.transfer.uploadFilePath, 0, request.sessionId,
                    partOneRaw, keyData, 0, false);
        } else if (request.startMode == 1) {
            // Mode 1 only posts the download task and creates no native session, so no key is
            // looked up.
            MessageSender.postSecondObject(request.fileTask);
        } else if (request.startMode == 3) {
            byte[] keyData;
            // For downloads, the task fields fill the chat roles: mode 0 pairs 0 with ownerId, and
            // other modes try (rangeStart, rangeEnd) and then (rangeStart, rangeStart).
            if (request.fileTask.mode == 0) {
                keyData = CryptoManager.getAESKeyBytes(0L, request.fileTask.ownerId, request.fileTask.mode);
            } else {
                keyData = CryptoManager.getAESKeyBytes(request.fileTask.rangeStart, request.fileTask.rangeEnd, request.fileTask.mode);
                if (keyData == null)
                    keyData = CryptoManager.getAESKeyBytes(request.fileTask.rangeStart, request.fileTask.rangeStart, request.fileTask.mode);
            }
            if (keyData == null)
                return false;
            if (keyData.length < 16) {
                return false;
            }
            boolean isLocalFile = hasLocalFile(request.fileTask);
            Jucore.getInstance().getWalkieTalkie().CreateWalkieTalkie(request.fileTask.extraInfo, request.fileTask.filePath, 1, request.sessionId,
                    partOneRaw, keyData, 0, isLocalFile);
        } else if (request.startMode == 2) {
            byte[] keyData;
            DownloadTask targetTask = null;
            // A linear scan finds the first queued download whose messageId equals sessionId; any
            // later match is ignored.
            int taskCount = DownloadQueue.taskQueue.size();
            for (int i = 0; i < taskCount; i++) {
                if (DownloadQueue.taskQueue.get(i).messageId == request.sessionId) {
                    targetTask = DownloadQueue.taskQueue.get(i);
                    break;
                }
            }
            String srcPath = "";
            boolean isLocalFile = false;
            if (targetTask != null) {
                if (targetTask.mode == 0) {
                    keyData = CryptoManager.getAESKeyBytes(0L, targetTask.ownerId, targetTask.mode);
                } else {
                    keyData = CryptoManager.getAESKeyBytes(targetTask.rangeStart, targetTask.rangeEnd, targetTask.mode);
                    if (keyData == null)
                        keyData = CryptoManager.getAESKeyBytes(targetTask.rangeStart, targetTask.rangeStart, targetTask.mode);
                }
                isLocalFile = hasLocalFile(targetTask);
                srcPath = targetTask.filePath;
            } else {
                // With no matching task, a new 16-byte array passes the length check, so the
                // native session is still created with an empty source path and isLocalFile false.
                keyData = new byte[16];
            }

            if (keyData == null)
                return false;
            if (keyData.length < 16) {
                return false;
            }
            // Mode 2 passes request.userId where the other modes pass message content or extra
            // info.
            Jucore.getInstance().getWalkieTalkie().CreateWalkieTalkie(request.userId, srcPath, 2, request.sessionId,
                    partOneRaw, keyData, 0, isLocalFile);
        }

        return true;
    }

    public static boolean destroyWalkieTalkie() {
        return Jucore.getInstance().getWalkieTalkie().DestroyWalkieTalkie();
    }

    /**
     * Uses the same chat-key lookup as start mode 0 but seeds the key parts with taskId instead of
     * the current user id, then hands content and uploadFilePath to the native call.
     */
    public static boolean transferLocalVoice(UploadTask voiceTransfer) {
        KeyManager secretHandler = new KeyManager();
        byte[] partOneRaw = new byte[16];
        secretHandler.fetchKeyParts(partOneRaw, new byte[16], String.valueOf(voiceTransfer.taskId));

        byte[] keyData;
        if (voiceTransfer.groupType == 0) {
            keyData = CryptoManager.getAESKeyBytes(0L, voiceTransfer.chatId, voiceTransfer.groupType);
        } else {
            keyData = CryptoManager.getAESKeyBytes(voiceTransfer.chatId, voiceTransfer.ownerId, voiceTransfer.groupType);
            if (keyData == null)
                keyData = CryptoManager.getAESKeyBytes(voiceTransfer.chatId, voiceTransfer.chatId, voiceTransfer.groupType);
        }
        if (keyData == null)
            return false;
        if (keyData.length < 16) {
            return false;
        }
        // ret is returned as is, and contentLength is refreshed from the file whenever it exists,
        // whether or not the native call succeeded.
        boolean ret = Jucore.getInstance().getWalkieTalkie().WTVoiceDataLocal2Transfer(voiceTransfer.content, voiceTransfer.uploadFilePath, partOneRaw, keyData);

        // contentLength is refreshed after the native call. The int cast wraps for files over
        // Integer.MAX_VALUE bytes.
        File voiceFile = new File(voiceTransfer.uploadFilePath);
        if (voiceFile.exists()) {
            voiceTransfer.contentLength = (int) voiceFile.length();
        }

        return ret;
    }

    /**
     * Key parts are seeded with dbType, and the key lookup matches start mode 3; a failed lookup
     * returns false without calling native code.
     */
    public static boolean downloadVoice(DownloadTask fileTask) {
        KeyManager secretHandler = new KeyManager();
        byte[] partOneRaw = new byte[16];
        secretHandler.fetchKeyParts(partOneRaw, new byte[16], String.valueOf(fileTask.dbType));

        byte[] keyData;
        if (fileTask.mode == 0) {
            keyData = CryptoManager.getAESKeyBytes(0L, fileTask.ownerId, fileTask.mode);
        } else {
            keyData = CryptoManager.getAESKeyBytes(fileTask.rangeStart, fileTask.rangeEnd, fileTask.mode);
            if (keyData == null)
                keyData = CryptoManager.getAESKeyBytes(fileTask.rangeStart, fileTask.rangeStart, fileTask.mode);
        }
        if (keyData == null)
            return false;
        if (keyData.length < 16) {
            return false;
        }
        boolean ret = Jucore.getInstance().getWalkieTalkie().WTVoiceDataTransfer2Local(fileTask.extraInfo, fileTask.filePath, partOneRaw, keyData);

        return ret;
    }

    /**
     * Tells CreateWalkieTalkie whether a download's file is already on disk; an empty path or a
     * missing file gives false.
     */
    public static boolean hasLocalFile(DownloadTask task) {
        if (TextUtil.isEmpty(task.filePath))
            return false;
        File voiceFile = new File(task.filePath);
        if (!voiceFile.exists())
            return false;
        return true;
    }

}
