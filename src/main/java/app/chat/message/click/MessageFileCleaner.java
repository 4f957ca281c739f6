/*
 * Deletes the files behind a type-102 message: the scompress image, its fcompress counterpart and,
 * for the user's own messages, the original/encrypttmp copy. Other types and null messages are
 * ignored.
 */
package app.chat.message.click;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * 消息文件清理工具：负责删除消息关联的临时文件和缓存文件。
 */
public class MessageFileCleaner {

    /**
     * 删除消息关联的文件。
     */
    public static void deleteMessageFiles(ChatGroupMessage message, Context context) {
        if (message == null) return;

        int messagetype = message.messageType;
        if (102 == messagetype) {
            String srcFile = message.message;
            // For example, ".../scompress/x" maps to ".../fcompress/x".
            String srcCompressFile = srcFile.replaceFirst("scompress", "fcompress");
            File scompressFile = new File(srcFile);
            File fcompressFile = new File(srcCompressFile);
            FileUtils.deleteFile(scompressFile);
            FileUtils.deleteFile(fcompressFile);

            // The temporary original copy is removed only when isSelf equals 1.
            if (1 == message.isSelf) {
                String originalPath = srcFile.replaceFirst("scompress", "original/encrypttmp");
                File originalFile = new File(originalPath);
                FileUtils.deleteFile(originalFile);
            }
        }
    }
}
