package app.download;

import app.chat.groupsend.SendMsgUtil;
import app.crypto.CryptoManager;
import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Prepares a chat file for upload and announces it once uploaded.
 * <p>
 * The encrypt methods take the file (task.content, stored encrypted with the account's local key
 * where it is one of ours), encrypt it with the chat's AES key, as DownloadTaskHandler decrypts
 * it on the other side ((0, friend, 0) in a one-to-one chat, else (group, owner, type) or
 * (group, group, type)), write it to task.uploadFilePath and set contentLength and contentType.
 * dispatchUploadTask sends the message that tells the chat about the uploaded object.
 */
public class UploaderTaskDeal {

    public static final String TAG = "UploaderTaskDeal";

    public void encryptPhoto(UploadTask task) throws IOException {
        // a photo message names its small copy ("scompress"); the full one is sent ("fcompress"),
        // as MsgFieldConverter.getMessagePath reads it
        if (null != task.content && task.content.contains("scompress")) {
            String full = task.content.replaceFirst("scompress", "fcompress");
            if (new File(full).exists()) {
                task.content = full;
            }
        }
        // a photo goes block-chained (LargeFileCrypto), as DownloadTaskHandler.saveDecryptedFile opens it
        task.contentType = 0;
        task.contentLength = 0;
        File out = new File(task.uploadFilePath);
        if (null != out.getParentFile()) {
            out.getParentFile().mkdirs();
        }
        out.delete();
        task.contentLength = appendBlockChained(task, task, task.uploadFilePath + ".photo");
    }

    /**
     * Appends the plain file of source (readPlain), staged at plainPath, to task.uploadFilePath,
     * block-chained with the chat's key as the other side opens it; the length written.
     */
    public final int appendBlockChained(UploadTask task, UploadTask source, String plainPath) throws IOException {
        File plain = new File(plainPath);
        FileOutputStream fos = new FileOutputStream(plain);
        try {
            fos.write(readPlain(source));
        } finally {
            fos.close();
        }
        String out = task.uploadFilePath;
        int length;
        if (0 == task.groupType) {
            length = LargeFileCrypto.encryptFileAppend(plainPath, out, 0, task.chatId, 0);
        } else {
            length = LargeFileCrypto.encryptFileAppend(plainPath, out, task.chatId, task.ownerId, task.groupType);
            if (0 == length) {
                length = LargeFileCrypto.encryptFileAppend(plainPath, out, task.chatId, task.chatId, task.groupType);
            }
        }
        plain.delete();
        if (0 == length) {
            throw new IOException("no AES key for chat " + task.chatId + " type " + task.groupType);
        }
        return length;
    }

    public void encryptVcard(UploadTask task) throws IOException {
        encrypt(task, 1);
    }

    /**
     * A location (3) goes as DownloadTaskHandler opens it (state 2): its map snapshot (task.content)
     * encrypted with the chat's key first (docSize bytes, writeSCompressFile), then its position
     * (task.sourcePath, "longitude,latitude,zoom") encrypted with the same key (decryptTextMessage).
     */
    public void encryptLocation(UploadTask task) throws IOException {
        encrypt(task, 2);
        task.docSize = task.contentLength;
        byte[] position = encryptForChat((null == task.sourcePath ? "" : task.sourcePath).getBytes(), task);
        FileOutputStream fos = new FileOutputStream(task.uploadFilePath, true);
        try {
            fos.write(position);
        } finally {
            fos.close();
        }
        task.contentLength += position.length;
    }

    /**
     * A video (5) goes as DownloadTaskHandler opens it: its small picture (task.content) encrypted
     * with the chat's key first (docSize bytes, decryptMediaThumbnail), then the video (the
     * message's subPath) block-chained, as a photo is (decryptVideoThumbnail).
     */
    public void encryptVideo(UploadTask task) throws IOException {
        File thumb = new File(null == task.content ? "" : task.content);
        if (thumb.isFile() && thumb.length() > 0) {
            encrypt(task, 3);
        } else {
            new File(task.uploadFilePath).delete();
            task.contentType = 3;
            task.contentLength = 0;
        }
        task.docSize = task.contentLength;
        ChatGroupMessage row = ChatGroupMessageTableOperation.getMessageByMsgId(UserSession.getInstance().getAppContext(),
                task.jucoreMsgId, task.authorityId);
        UploadTask video = new UploadTask();
        video.content = null == row ? null : row.subPath;
        video.authorityId = task.authorityId;
        video.uploadFilePath = task.uploadFilePath + ".video";
        appendBlockChained(task, video, video.uploadFilePath);
        task.contentLength = (int) new File(task.uploadFilePath).length();
    }

    /**
     * A document (61): its manifest (task.content) encrypted with the chat's key, then its data
     * file (task.subPath) as stored, encrypted with the key the manifest names ("aes"). docSize is
     * the manifest part's length, which DownloadTaskHandler splits off (writeDocumentManifest,
     * saveDecryptedFile).
     */
    public void encryptDocument(UploadTask task) throws IOException {
        encrypt(task, 8); // UploadManager opens the prepared file of a document (processQueue) as kind 8
        task.docSize = task.contentLength;
        File data = new File(null == task.subPath ? "" : task.subPath);
        if (data.isFile()) {
            FileOutputStream fos = new FileOutputStream(task.uploadFilePath, true);
            try {
                fos.write(readAll(data));
            } finally {
                fos.close();
            }
            task.contentLength += (int) data.length();
        }
    }

    public final void encrypt(UploadTask task, int contentType) throws IOException {
        task.contentType = contentType;
        task.contentLength = 0;
        byte[] plain = readPlain(task);
        byte[] encrypted = encryptForChat(plain, task);
        if (null == encrypted) {
            throw new IOException("no AES key for chat " + task.chatId + " type " + task.groupType);
        }
        File out = new File(task.uploadFilePath);
        if (null != out.getParentFile()) {
            out.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(out);
        try {
            fos.write(encrypted);
        } finally {
            fos.close();
        }
        task.contentLength = encrypted.length;
        Logger.logInfo(TAG, "prepared " + task.uploadFilePath + " length = " + task.contentLength);
    }

    /** the file's plain bytes: decrypted with the account's local key when it is stored encrypted */
    public final byte[] readPlain(UploadTask task) throws IOException {
        if (null == task.content) {
            throw new IOException("no file");
        }
        File source = new File(task.content);
        if (!source.exists()) {
            throw new IOException("missing " + task.content);
        }
        String plainPath = task.uploadFilePath + ".plain";
        File plainFile = new File(plainPath);
        try {
            if (new LocalCrypto().decryptFile(task.content, plainPath, task.authorityId) && plainFile.exists()) {
                return readAll(plainFile);
            }
        } catch (RuntimeException e) {
            Logger.logInfo(TAG, "not locally encrypted: " + task.content);
        } finally {
            plainFile.delete();
        }
        return readAll(source);
    }

    public final byte[] encryptForChat(byte[] plain, UploadTask task) {
        CryptoManager crypto = new CryptoManager();
        if (0 == task.groupType) {
            return crypto.aesEncryptById(plain, 0, task.chatId, 0);
        }
        byte[] encrypted = crypto.aesEncryptById(plain, task.chatId, task.ownerId, task.groupType);
        if (null == encrypted) {
            encrypted = crypto.aesEncryptById(plain, task.chatId, task.chatId, task.groupType);
        }
        return encrypted;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The object is uploaded (objectId set): fills the announcement's slots and sends it to the
     * chat. Documents (61) go as document transfers, voice (18) as the first and the last voice part.
     */
    public void dispatchUploadTask(UploadTask task) {
        if (null == task) {
            return;
        }
        task.msgType = task.messageType;
        task.userId = task.authorityId;
        task.fileId = UserSession.getInstance().getSettingsStore().publicUserId;
        task.fileName = String.valueOf(task.objectId);
        task.fileKey = String.valueOf(task.contentLength);
        task.hash = String.valueOf(task.fileTimeDuration);
        if (null == task.filePath) {
            task.filePath = task.content;
        }
        Logger.logInfo(TAG, "dispatch msgId = " + task.jucoreMsgId + " objectId = " + task.objectId
                + " type = " + task.messageType);
        switch (task.messageType) {
            case 61:
                SendMsgUtil.sendDocumentTransfer(task);
                break;
            case 18:
                SendMsgUtil.sendVoiceFirstTransfer(task);
                // the recording has ended (its final length closed the upload): the last part tells
                // the talk's length and the bytes recorded, as IncomingMsgHandler.handleVoiceEndMsg
                // reads them (data3, the download's length)
                task.fileKey = String.valueOf(task.duration);
                task.hash = String.valueOf(task.contentLength);
                SendMsgUtil.sendVoiceLastTransfer(task);
                break;
            default:
                SendMsgUtil.sendFileTransfer(task);
                break;
        }
    }
}
