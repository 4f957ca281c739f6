/*
 * Encrypts a string and writes it to a file path. The text is UTF-8 encoded, then encrypted by
 * LocalCrypto with the current session user's id, and the result replaces whatever the path held.
 * Failures are absorbed rather than thrown, so a caller gets no signal when the write did not
 * happen.
 */
package app.notes.ui;

import app.crypto2.LocalCrypto;
import app.session.UserSession;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NoteFileWriter {

    /**
     * @param content    原字串
     * @param attFileUri 檔案路徑
     */
    public static void saveEncryptedText(String content, String attFileUri) {
        // Null content writes nothing and leaves any existing file at the path untouched.
        if (content == null) {
            return;
        }
        LocalCrypto localCrypto = new LocalCrypto();
        int userId = UserSession.getInstance().getCurrentUserId();
        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            // The stream opens in overwrite mode, so an existing file is truncated before the
            // encrypted bytes are written.
            fileOutputStream = new FileOutputStream(attFileUri);
            byte[] encryptData = localCrypto.encryptBytes(data, userId);
            fileOutputStream.write(encryptData);
            fileOutputStream.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
        } finally {
            try {
                // Closing in finally releases the handle on the error paths too; the null check
                // covers a failed open.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
}
