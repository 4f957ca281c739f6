/*
 * Provides voicemail helpers for the current user. They check whether a phone number has voicemail
 * turned on, decrypt a stored voicemail file into a destination file, and upload a file on a
 * background thread. The upload result is reported only by a broadcast sent with the Context
 * passed to the constructor.
 */
package app.voicemail.audio;

import android.content.Context;
import android.os.Bundle;

import app.call.intercept.BroadcastSender;
import j.a.a.g.crypto.AesCipher;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.storage.s3.S3Uploader;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public class VoiceMailHelper {

    public Context context;

    public VoiceMailHelper() {
    }

    public VoiceMailHelper(Context context) {
        this.context = context;
    }

    /**
     * Judge current phone number is enable or not to enable voice mail service
     */
    public boolean isVoicemailEnabled(String phoneNumber) {
        // Looks up the active phone entry for the current user id and this number. A missing entry
        // counts as disabled, and only a useVoicemail value of exactly 1 enables it.
        UserSession session = UserSession.getInstance();
        PrivatePhoneItemOfMine privatePhoneItem = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(session.getCurrentUserId()), phoneNumber);
        return null != privatePhoneItem && 1 == privatePhoneItem.useVoicemail;
    }

    /**
     * Decrypt the voice
     *
     * @return true  success, false, failed
     */
    public boolean decryptVoiceMail(String fileKeyPage, String fileNamePage, String vmPath) {
        // Returns false early when the key or source file is missing. The destination is only
        // opened after the key has been read and the source opened.
        File fileKey = new File(fileKeyPage);
        File fileAdpcm = new File(fileNamePage);
        File fileMp3 = new File(vmPath);
        if ((!fileKey.exists()) || (!fileAdpcm.exists())) {
            Logger.logError("VoiceMailUtils", "decryptVoiceMailMp3 - file not exist");
            return false;
        }
        byte[] key = new byte[16];
        FileInputStream in = null;
        // get key
        try {
            in = new FileInputStream(fileKey);
            // A single read fills at most the first 16 bytes of the key file; any further bytes in
            // that file are ignored.
            in.read(key);
        } catch (IOException e) {
            Logger.logError("VoiceMailUtils",
                    "decryptVoiceMailMp3 - get key failed "
                            + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // open src file
        try {
            in = new FileInputStream(fileAdpcm);
        } catch (Exception e) {
            Logger.logError(
                    "VoiceMailUtils",
                    "decryptVoiceMailMp3 - open src file stream failed "
                            + e.getMessage());
            return false;
        }
        // open dst file
        FileOutputStream out;
        try {
            out = new FileOutputStream(fileMp3);
        } catch (Exception e) {
            Logger.logError(
                    "VoiceMailUtils",
                    "decryptVoiceMailMp3 - open dst file stream failed "
                            + e.getMessage());
            // The source stream is closed here because the cleanup after the loop is never reached
            // on this path.
            try {
                in.close();
            } catch (IOException e1) {
                e.printStackTrace();
            }
            return false;
        }

        // do decrypt and write - read from adpcm file, decrypt it, write it to
        // mp3 file
        byte[] buf = new byte[65536];// 64k
        boolean ret = true;
        AesCipher aesCipher = new AesCipher();
        for (; ; ) {
            int len;
            try {
                len = in.read(buf);
            } catch (IOException e) {
                Logger.logError("VoiceMailUtils",
                        "decryptVoiceMailMp3 - read failed "
                                + e.getMessage());
                ret = false;
                break;
            }

            if (len <= -1) {
                break;
            }
            byte[] decryptedBuf = null;
            // A short read is copied into an array of exactly len bytes so the cipher sees only
            // the bytes actually read; a full 65536-byte read is passed as is. Each chunk is
            // decrypted on its own with the same key, and the results are appended in order.
            if (len > 0 && len < 65536) {
                byte[] remainBuf = new byte[len];
                System.arraycopy(buf, 0, remainBuf, 0, len);
                decryptedBuf = aesCipher.decryptAesWithFallback(remainBuf, key);
            } else {
                decryptedBuf = aesCipher.decryptAesWithFallback(buf, key);
            }

            // A null or empty result stops the loop with false; whatever was already written stays
            // in the destination file.
            if ((decryptedBuf == null) || (decryptedBuf.length == 0)) {
                ret = false;
                Logger.logError("VoiceMailUtils",
                        "decryptVoiceMailMp3 - decrypt failed");
                break;
            }

            try {
                out.write(decryptedBuf);
            } catch (IOException e) {
                ret = false;
                Logger.logError("VoiceMailUtils", "decryptVoiceMailMp3 - write failed " + e.getMessage());
                break;
            }
        }

        // Both streams are closed on every path that reaches the loop, whether it ended at end of
        // file or on an error.
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Upload voice mail file in a background thread
     * @param filePath voice file path
     */
    public void uploadVoiceMail(final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = filePath;
                // The uploaded name is the text after the last slash. A path without a slash is
                // used whole, since lastIndexOf gives -1 and substring then starts at 0.
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                String result = S3Uploader.getInstance().uploadFile(filePath, fileName);
                // Runs on the new thread, so the broadcast from onUploadResult is sent from that
                // thread too.
                onUploadResult(result);
            }
        }).start();
    }

    /**
     * broadcast the upload result
     * @param result result of upload
     */
    public final void onUploadResult(String result) {
        // Only the exact string "fail" counts as failure and sends status 11. Any other result,
        // including null, is treated as success and sent as the url with status 12.
        if ("fail".equals(result)) {
            Logger.logInfo("VoiceMailUtils", "upload file failed!");
            Bundle bundle = new Bundle();
            bundle.putInt("fileStatus", 11);
            BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_VOICEMAIL_UPLOAD_FILE, context, bundle);
        } else {
            Logger.logInfo("VoiceMailUtils", "upload file success!");
            Bundle bundle = new Bundle();
            bundle.putInt("fileStatus", 12);
            bundle.putString("url", result);
            BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_VOICEMAIL_UPLOAD_FILE, context, bundle);
        }
    }
}
