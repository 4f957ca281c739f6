/*
 * Converts media files, byte buffers and text between two encrypted forms: the one handled by
 * LocalCrypto (keyCipher) and the one handled by FileCrypto (cryptoHelper). Both forms are keyed
 * by a tag, or by a numeric index turned into a tag. Most conversions first call
 * KeyManager.fetchKeyParts for the tag and branch on its result: -1 fails, 1 converts, and 2
 * either passes the data through or reports 0. Video and voice work goes through fixed temporary
 * file names. For video, ffmpeg remuxing runs between the decrypt and encrypt steps. Voice is also
 * moved to and from the walkie-talkie store with a raw key.
 */
package app.crypto.file;

import app.ffmpeg.FfmpegManager;
import app.config2.StoragePaths;
import app.crypto2.KeyManager;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ws.cysano.im.JucoreAdp.Jucore;

public class SecureMediaStore {

    /**
     * Static, so every instance shares this pair and each construction replaces it with new
     * objects.
     */
    public static LocalCrypto keyCipher;
    public static FileCrypto cryptoHelper;

    public SecureMediaStore() {
        keyCipher = new LocalCrypto();
        cryptoHelper = new FileCrypto();
    }

    /**
     * Decrypts the FileCrypto-form file at srcPath into a temp file, reads it into memory and
     * stores it as voice destFileId with the tag's raw key. A missing or empty temp file has
     * length 0 and gives false. The fetchKeyParts result is not checked, and only the key buffer
     * is passed on.
     */
    public boolean importVoice(String srcPath, String destFileId, String tag) {
        String tmpPath = StoragePaths.secureTempDir + "tmp.sec";
        cryptoHelper.decryptFile(srcPath, tmpPath, tag);
        File tmpFile = new File(tmpPath);
        if (tmpFile.length() < 1) {
            return false;
        }
        int fileSize = (int) (tmpFile.length());
        byte[] voiceData = new byte[fileSize];
        try {
            FileInputStream fis = new FileInputStream(tmpFile);
            fis.read(voiceData);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The plain voice is removed from disk once it is held in memory.
        tmpFile.delete();
        byte[] key = new byte[16];
        byte[] plain_iv = new byte[16];
        KeyManager keyManager = new KeyManager();
        keyManager.fetchKeyParts(key, plain_iv, tag);
        boolean ret = Jucore.getInstance().getWalkieTalkie()
                .WTVoiceDataBuffer2Local(destFileId, voiceData, fileSize, key);
        return ret;
    }

    public String decryptSecretByIndex(String encryptedText, int index) {
        String result = cryptoHelper.decryptTextWithId(encryptedText, index);
        return result;
    }

    public String encryptSecretByIndex(String text, int index) {
        return cryptoHelper.encryptTextWithId(text, index);
    }

    /**
     * Reads the whole file with one read call into a buffer sized from File.length. A missing file
     * has length 0, the stream then throws and the result is null. An existing empty file gives an
     * empty array.
     */
    public final byte[] readFileBytes(String path) {
        File f = new File(path);
        int size = (int) f.length();
        byte buffer[] = new byte[size];
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            in.read(buffer);
        } catch (Exception e) {
            buffer = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return buffer;
    }

    public void deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Creates or truncates the file. Any failure is dropped silently, so callers cannot tell that
     * a write failed.
     */
    public final void writeFile(String path, byte[] buffer) {
        File audioFile = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(audioFile);
            out.write(buffer);
            out.flush();
        } catch (Exception e) {
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public byte[] decryptBytesByIndex(byte[] data, int index) {
        String tag = String.valueOf(index);
        return decryptBytesByTag(data, tag);
    }

    /**
     * Turns LocalCrypto-form bytes into FileCrypto form by decrypting with keyCipher, then
     * encrypting with cryptoHelper. A fetchKeyParts result of 2 returns the data unchanged. A
     * result of -1, or any value besides 1 and 2, gives null.
     */
    public byte[] decryptBytesByTag(byte[] data, String tag) {
        KeyManager keyManager = new KeyManager();
        int ret = keyManager.fetchKeyParts(null, null, tag);
        if (ret == -1) {
            return null;
        }
        if (ret == 2) {
            return data;
        }
        if (ret == 1) {
            byte[] decryptedData = keyCipher.decryptBytesWithKey(data, tag);
            return cryptoHelper.encryptBytes(decryptedData, tag);
        }
        return null;
    }

    public byte[] decryptFile(String path, int index) {
        byte[] fileBytes = readFileBytes(path);
        if (fileBytes != null) {
            return decryptBytesByIndex(fileBytes, index);
        }
        return null;
    }

    /**
     * Writes nothing when the read or the conversion returns null, so an existing destination
     * stays as it was.
     */
    public void decryptFileTo(String srcPath, String dstPath, int index) {
        byte[] fileBytes = readFileBytes(srcPath);
        if (fileBytes != null) {
            byte[] bytes = decryptBytesByIndex(fileBytes, index);
            if (bytes != null) {
                writeFile(dstPath, bytes);
            }
        }
    }

    public int verifyFileByIndex(String filePath, String thumbPath, int index) {
        String tag = String.valueOf(index);
        return verifyFile(filePath, thumbPath, tag);
    }

    /**
     * Returns 1 when LocalCrypto.decryptFileWithDecryptor, given cryptoHelper, reports success.
     * Returns 0 when fetchKeyParts gives 2, and -1 otherwise, including any result other than -1,
     * 1 and 2.
     */
    public int verifyFile(String filePath, String thumbPath, String tag) {
        KeyManager keyManager = new KeyManager();
        int ret = keyManager.fetchKeyParts(null, null, tag);
        if (ret == -1) {
            return -1;
        }
        if (ret == 2) {
            return 0;
        }
        boolean isValid = false;
        if (ret == 1) {
            isValid = keyCipher.decryptFileWithDecryptor(filePath, thumbPath, tag, cryptoHelper, null);
            if (isValid) {
                return 1;
            }
        }
        return -1;
    }

    public String decryptTextByIndex(String encryptedText, int index) {
        String tag = String.valueOf(index);
        return decryptText(encryptedText, tag);
    }

    /**
     * Decrypts with LocalCrypto, then encrypts the plain text with FileCrypto under the same tag.
     */
    public String decryptText(String encryptedText, String tag) {
        String sourceText = keyCipher.decryptTextWithKey(encryptedText, tag);
        return cryptoHelper.encryptText(sourceText, tag);
    }

    public int verifyDataByIndex(String filePath, String thumbPath, int index) {
        String tag = String.valueOf(index);
        return verifyData(filePath, thumbPath, tag);
    }

    /**
     * Unlike verifyFile, any fetchKeyParts result other than -1 and 1 (not only 2) returns 0.
     * Result 1 decrypts the thumbnail at filePath to bytes and writes it to thumbPath in
     * FileCrypto form.
     */
    public int verifyData(String filePath, String thumbPath, String tag) {
        KeyManager keyManager = new KeyManager();
        int ret = keyManager.fetchKeyParts(null, null, tag);
        if (ret == -1) {
            return -1;
        }
        if (ret == 1) {
            byte[] thumbData = keyCipher.decryptThumbnailToBytes(filePath, 0, 0, tag);
            boolean isValid = cryptoHelper.encryptThumbToFile(thumbData, thumbPath, tag);
            if (isValid) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    public int convertVideoByIndex(String srcPath, String dstPath, String format, int index) {
        String tag = String.valueOf(index);
        return convertVideo(srcPath, dstPath, format, tag);
    }

    /**
     * Decrypts a LocalCrypto file, remuxes it and writes it back in FileCrypto block form. A
     * format of 3gp, in any case, is decrypted into tmp.3gp and transcoded into tmp.mp4. Any other
     * format, null included, is decrypted straight into tmp.mp4. Either way tmp.mp4 is copied into
     * tmp.mov, which is what gets encrypted. Returns 0 for an empty source path, -1 when
     * decrypting or encrypting fails, and 1 on success.
     */
    public int convertVideo(String srcPath, String dstPath, String format, String tag) {
        if (FileUtils.isEmpty(srcPath)) {
            return 0;
        }
        String tmp3gp = StoragePaths.videoTempDir + "tmp.3gp";
        String tmpMp4 = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMov = StoragePaths.videoTempDir + "tmp.mov";
        // Stale temps from an earlier run are cleared first, and on the -1 paths they stay until
        // the next call clears them. The names are fixed and shared, so two conversions must not
        // run at the same time.
        deleteFile(tmp3gp);
        deleteFile(tmpMp4);
        deleteFile(tmpMov);
        String tmp = tmpMp4;
        if (format != null && format.equalsIgnoreCase("3gp")) {
            tmp = tmp3gp;
        }
        boolean isDecrypted = keyCipher.decryptFileWithKey(srcPath, tmp, tag);
        if (!isDecrypted) {
            return -1;
        }
        if (format != null && format.equalsIgnoreCase("3gp")) {
            FfmpegManager.transcodeMpeg4(tmp3gp, tmpMp4);
        }
        FfmpegManager.transcodeCopyVideo(tmpMp4, tmpMov);
        boolean isEncrypted = cryptoHelper.encryptBlockFile(tmpMov, dstPath, tag, null);
        if (!isEncrypted) {
            return -1;
        }
        deleteFile(tmp3gp);
        deleteFile(tmpMp4);
        deleteFile(tmpMov);
        return 1;
    }

    /**
     * Same flow as convertVideo for mp4 input, without the 3gp step. The output is written with
     * FileCrypto.encryptFile rather than the block form.
     */
    public int convertMp4Video(String filePath, String destPath, String tag) {
        if (FileUtils.isEmpty(filePath)) {
            return 0;
        }
        String tmpMp4 = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMov = StoragePaths.videoTempDir + "tmp.mov";
        deleteFile(tmpMp4);
        deleteFile(tmpMov);
        boolean isDecrypted = keyCipher.decryptFileWithKey(filePath, tmpMp4, tag);
        if (!isDecrypted) {
            return -1;
        }
        FfmpegManager.transcodeCopyVideo(tmpMp4, tmpMov);
        boolean isEncrypted = cryptoHelper.encryptFile(tmpMov, destPath, tag);
        if (!isEncrypted) {
            return -1;
        }
        deleteFile(tmpMp4);
        deleteFile(tmpMov);
        return 1;
    }

    /**
     * Reverse of importVoice: reads voice fileId from the walkie-talkie store with the tag's raw
     * key, writes the plain bytes to tmp.sec and encrypts that file into destPath with FileCrypto.
     * A null or empty read returns false before any file is written.
     */
    public boolean exportVoice(String fileId, String destPath, String tag) {
        byte[] key = new byte[16];
        byte[] plain_iv = new byte[16];
        KeyManager keyManager = new KeyManager();
        keyManager.fetchKeyParts(key, plain_iv, tag);
        byte[] voiceData = Jucore.getInstance().getWalkieTalkie()
                .WTVoiceDataLocal2Buffer(fileId, key);
        if (voiceData == null || voiceData.length == 0) {
            return false;
        }

        String localTmp = StoragePaths.secureTempDir + "tmp.sec";
        File tmpFile = new File(localTmp);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            fos.write(voiceData);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ce) {
                }
            }
            tmpFile.delete();
            return false;
        }
        boolean retval = cryptoHelper.encryptFile(localTmp, destPath, tag);
        // The plain temp copy is deleted whether encryption succeeded or not.
        tmpFile.delete();
        return retval;
    }

    public byte[] encryptBytesByIndex(byte[] data, int index) {
        String tag = String.valueOf(index);
        return encryptBytesByTag(data, tag);
    }

    /**
     * Opposite direction to decryptBytesByTag: decrypts with FileCrypto, then encrypts with
     * LocalCrypto. The same result codes choose null, pass-through or conversion.
     */
    public byte[] encryptBytesByTag(byte[] data, String tag) {
        KeyManager keyManager = new KeyManager();
        int ret = keyManager.fetchKeyParts(null, null, tag);
        if (ret == -1) {
            return null;
        }
        if (ret == 2) {
            return data;
        }
        if (ret == 1) {
            byte[] decryptedBytes = cryptoHelper.decryptBytes(data, tag);
            return keyCipher.encryptBytesWithKey(decryptedBytes, tag);
        }
        return null;
    }

    public void encryptFileTo(String srcPath, String dstPath, int index) {
        byte[] fileBytes = readFileBytes(srcPath);
        if (fileBytes != null) {
            byte[] bytes = encryptBytesByIndex(fileBytes, index);
            if (bytes != null) {
                writeFile(dstPath, bytes);
            }
        }
    }

    /**
     * The FileCrypto-to-LocalCrypto counterpart of verifyFile, with the same return codes.
     */
    public int verifyEncryptedFile(String filePath, String thumbPath, String tag) {
        KeyManager keyManager = new KeyManager();
        int ret = keyManager.fetchKeyParts(null, null, tag);
        if (ret == -1) {
            return -1;
        }
        if (ret == 2) {
            return 0;
        }
        boolean isValid = false;
        if (ret == 1) {
            isValid = cryptoHelper.decryptFileWithCipher(filePath, thumbPath, tag, keyCipher, null);
            if (isValid) {
                return 1;
            }
        }
        return -1;
    }

    public String encryptTextByIndex(String text, int index) {
        String tag = String.valueOf(index);
        return encryptText(text, tag);
    }

    /** Encrypt the text string, returns an encrypted text */
    public String encryptText(String text, String tag) {
        String sourceText = cryptoHelper.decryptText(text, tag);
        return keyCipher.encryptTextWithKey(sourceText, tag);
    }

    public int verifyVoiceByIndex(String voicePath, String voiceTempPath, int index) {
        String tag = String.valueOf(index);
        return verifyVoice(voicePath, voiceTempPath, tag);
    }

    /**
     * Result 1 decrypts the voice with FileCrypto and stores it in LocalCrypto form at
     * voiceTempPath, giving 1 or -1. Any other result except -1 gives 0.
     */
    public int verifyVoice(String voicePath, String voiceTempPath, String tag) {
        KeyManager keyManager = new KeyManager();
        int ret = keyManager.fetchKeyParts(null, null, tag);
        if (ret == -1) {
            return -1;
        }
        if (ret == 1) {
            byte[] voiceData = cryptoHelper.decryptThumbToBytes(voicePath, 0, 0, tag);
            boolean isValid = keyCipher.encryptThumbIntern(voiceData, voiceTempPath, tag);
            if (isValid) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /** Re-encrypts the video */
    public int importVideoByIndex(String filePath, String destPath, int index) {
        String tag = String.valueOf(index);
        return importVideo(filePath, destPath, tag);
    }

    /** Re-encrypts the video */
    public int importVideo(String filePath, String destPath, String tag) {
        if (FileUtils.isEmpty(filePath)) {
            return 0;
        }
        String tmpMp4 = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMov = StoragePaths.videoTempDir + "tmp.mov";
        deleteFile(tmpMp4);
        deleteFile(tmpMov);

        boolean isDecrypted = cryptoHelper.decryptBlockFile(filePath, tmpMov, tag, null);
        if (!isDecrypted) {
            return -1;
        }
        FfmpegManager.copyStreams(tmpMov, tmpMp4);

        boolean isEncrypted = keyCipher.encryptFileWithKey(tmpMp4, destPath, tag);
        if (!isEncrypted) {
            return -1;
        }
        deleteFile(tmpMp4);
        deleteFile(tmpMov);
        return 1;
    }

    /** Re-encrypts the video */
    public int importMovie(String filePath, String destPath, String tag) {
        if (FileUtils.isEmpty(filePath)) {
            return 0;
        }
        String tmpMp4 = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMov = StoragePaths.videoTempDir + "tmp.mov";
        deleteFile(tmpMp4);
        deleteFile(tmpMov);

        boolean isDecrypted = cryptoHelper.decryptFile(filePath, tmpMov, tag);
        if (!isDecrypted) {
            return -1;
        }
        FfmpegManager.copyStreams(tmpMov, tmpMp4);

        boolean isEncrypted = keyCipher.encryptFileWithKey(tmpMp4, destPath, tag);
        if (!isEncrypted) {
            return -1;
        }
        deleteFile(tmpMp4);
        deleteFile(tmpMov);
        return 1;
    }

    public int encryptMedia(String srcPath, String dstPath, String tag) {
        boolean isEncrypted = cryptoHelper.decryptBlockFile(srcPath, dstPath, tag, null);
        if (!isEncrypted) {
            return -1;
        }
        return 1;
    }

}
