/*
 * Encrypts and decrypts byte buffers, Base64 text and whole files, handing every cipher operation
 * to the AesCrypto in `cipher` or to the Jucore crypto engine. Files use two layouts. The first is
 * a headerless stream cut at 65536-byte boundaries, where each block is ciphered with a mode of
 * START, MIDDLE, END or ONLY by its position. The second starts with a little-endian block count
 * and puts a little-endian length before each block. The block-file methods share one pattern:
 * open both streams, loop over blocks while checking cancellation and reporting progress, close
 * both streams, then report a 0/1 status once through the callback. decryptFileWithCipher reads
 * the first layout and writes length-prefixed blocks re-encrypted with a LocalCrypto.
 */
package app.crypto.file;

import android.util.Base64;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;
import app.util.Logger;
import app.call.intercept.BroadcastSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Block-wise AES encryption and decryption of files, buffers and text.
 */

public class FileCrypto {
    /**
     * The block-file methods drive this callback. They call isCancelled before each block, call
     * onProgress after each block is written, and call onResult exactly once at the end. The early
     * return for a missing source also calls onResult(1).
     */
    public interface CryptoCallback {
        // result: 0 on success, 1 on failure
        void onResult(int result);
        /**
         * blocks is the total the loop runs over and ulCurBlock is the zero-based index just
         * finished, so a three-block run reports (3,0), (3,1), (3,2). encryptFileBlocks passes
         * only its count of full blocks.
         */
        void onProgress(int blocks, int ulCurBlock);
        /**
         * A true return stops the loop before the next block is read, and the run then ends with
         * status 1.
         */
        boolean isCancelled();
    }

    /**
     * Shared by every method here. decryptFileWithCipher reaches it as this.cipher, because its
     * LocalCrypto parameter of the same name hides it.
     */
    public AesCrypto cipher = new AesCrypto();

    /**
     * The id is turned into its decimal text, so keyId 7 decrypts exactly as decryptBytes(src,
     * "7") would.
     */
    public byte[] decryptBytesByKeyId(byte[] src, int keyId) {
        return cipher.decryptByKey(src, String.valueOf(keyId));
    }

    public byte[] decryptBytes(byte[] src, String key) {
        return cipher.decryptByKey(src, key);
    }

    /**
     * Uses the given key and IV bytes directly instead of a named key. The result is whatever
     * decryptWithKeyAndIv returns.
     */
    public byte[] decryptBytesWithRawKey(byte[] encryptedData, byte[] rawKeyBytes, byte[] rawIVBytes) {
        return cipher.decryptWithKeyAndIv(encryptedData, rawKeyBytes, rawIVBytes);
    }

    /**
     * Runs the block decryption with no callback, so the caller gets no progress reports, cannot
     * cancel, and sees only the boolean result.
     */
    public boolean decryptFile(String srcFileName, String dstFileName, String key) {
        return decryptFileBlocks(srcFileName, dstFileName, String.valueOf(key), null);
    }

    /**
     * Reverses encryptFileBlocks. It reads the source in 65536-byte frames plus a shorter final
     * frame, deciphers each frame with its positional key mode, and appends the plaintext to
     * dstFileName. It returns true only when every read, decrypt, write and close succeeds.
     * Otherwise it deletes the destination.
     */
    public final boolean decryptFileBlocks(String srcFileName, String dstFileName, String key, final CryptoCallback cb) {
        int status = 0;  // 0: success; 1: failed
        // Must equal the 65536-byte cut used by encryptFileBlocks, or the frame boundaries and key
        // modes would no longer line up with how the data was encrypted.
        int fileBlockLen = 65536;

        File srcFile = new File(srcFileName);

        //make dst file's parent dir.
        File dstFile = new File(dstFileName);
        // The destination's parent directory is created before the source is checked, so that
        // directory can exist even when the method then returns for a missing source.
        FileUtils.ensureDirectory(dstFile.getParent());

        // A missing source ends the run here. The callback gets 1, the file-not-exist broadcast
        // goes out, and the destination is never opened, so nothing is deleted.
        if (!srcFile.exists()) {
            if (cb != null)
                cb.onResult(1);
            Logger.logError("decryptFile", "ios Src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        int decSrcLen = 0;
        byte[] newTempData = null;

        try {
            fis = new FileInputStream(srcFile);
            // Opening the output stream creates the destination file or truncates an existing one.
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();

            // set sd card state
            PreferenceStore.putBoolean2("SDCardWrite", true, UserSession.getInstance().getAppContext());

            Logger.logError("decryptFile", "Open fileStream Failed " + e.getMessage());
            status = 1;

        }
        // If the input opened and the output threw, fis is non-null here. It is still closed
        // further down because the close steps test each stream separately.
        if (fis == null || fos == null) {
            Logger.logError("decryptFile", "fileStream is null");
            status = 1;
        }

        int srcLen = 0, blockNum = 0, readRet = 0;
        if (0 == status) {
            // The length is narrowed to int, so the block arithmetic expects a source under 2 GiB.
            srcLen = (int) srcFile.length();
            // This is a ceiling division. For a 150000-byte source, (150000 + 65535) / 65536 = 3
            // blocks.
            blockNum = (srcLen + fileBlockLen - 1) / fileBlockLen;  // block size = 64K/block

            // An empty source gives 0 blocks, so the run fails and the empty destination that was
            // just created is deleted.
            if (0 == blockNum) {
                status = 1;
                Logger.logError("decryptFile", "Failed : block num is 0");
            }
        }

        // This starting value is never used for ciphering. Every block overwrites it before the
        // decrypt call.
        int keyMode = 3;// START = 1, MIDDLE = 2, END = 3, ONLY = 4
        if (blockNum > 0 && 0 == status) {
            for (int dwCurBlock = 0; dwCurBlock < blockNum; dwCurBlock++) {

                // Cancellation is only checked between blocks. A block already being read,
                // decrypted or written finishes first.
                if (cb != null && cb.isCancelled()) {
                    status = 1;
                    Logger.logError("decryptFile", "cb error");
                    break;
                }

                int tmpFrameLen = fileBlockLen;

                // Only the last block can be short. For 150000 bytes the last frame is 150000 %
                // 65536 = 18928 bytes, and an exact multiple of 65536 keeps a full last frame.
                if ((blockNum - 1 == dwCurBlock) && (srcLen % fileBlockLen > 0)) {
                    tmpFrameLen = srcLen % fileBlockLen;
                }

                // The buffer is reallocated only when the frame size changes. A run of full blocks
                // reuses one 64 KiB array, and only a short final frame gets a fresh one.
                if (tmpFrameLen != decSrcLen) {
                    if (tmpFrameLen > fileBlockLen) {
                        if (tmpFrameLen > 50 * 1024 * 1024) {
                            status = 1;
                            Logger.logError("decryptFile - buffer size incorrect", "srcFile " + srcFileName +
                                    ", blockLen = " + tmpFrameLen + ", blockNum = " + blockNum);
                            break;
                        }
                    }
                    decSrcLen = tmpFrameLen;
                    newTempData = new byte[decSrcLen];
                }

                if (newTempData != null) {
                    try {
                        readRet = fis.read(newTempData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("decryptFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    // A return of -1 means the stream ended before the expected frame, so the run
                    // fails.
                    if (-1 == readRet) {
                        status = 1;
                        Logger.logError("decryptFile", "Failed : read file return -1");
                        break;
                    }

                    // Modes follow block position. One block is ONLY (4). For three blocks the
                    // sequence is START (1), MIDDLE (2), END (3), which matches what
                    // encryptFileBlocks assigns to a file of that length.
                    if (blockNum == 1) {
                        keyMode = 4;//ONLY
                    } else if (blockNum >= 2) {
                        if (dwCurBlock == 0) {
                            keyMode = 1;//START
                        } else if (dwCurBlock == (blockNum - 1)) {
                            keyMode = 3;//END
                        } else {
                            keyMode = 2;//MIDDLE
                        }
                    }

                    // A null result marks a decryption failure, which stops the loop and leads to
                    // deletion of the partial output.
                    byte[] dateStr = cipher.decryptByKeyMode(newTempData, key, keyMode);
                    if (dateStr == null) {
                        status = 1;
                        Logger.logError("decryptFile", "decrypt failed");
                        break;
                    }

                    try {
                        fos.write(dateStr);
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("decryptFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                // Progress is reported after the block's plaintext has been written. The last call
                // carries index blockNum - 1.
                if (cb != null)
                    cb.onProgress(blockNum, dwCurBlock);
            }
        }


        // Both streams are closed on every path that opened them. A failed close turns an
        // otherwise successful run into status 1.
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("decryptFile", "fis close exception " + e.getMessage());
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("decryptFile", "fos close exception " + e.getMessage());
            }
        }

        // The callback learns the result before any cleanup. On failure, the destination is
        // deleted after this call.
        if (cb != null) {
            cb.onResult(status);
        }

        if (status == 0) {
            return true;
        }

        // On any failure the partly written plaintext is removed, so a destination left on disk by
        // this method is complete.
        FileUtils.delete(dstFile);

        return false;
    }

    /**
     * Uses the decimal text of keyIndex as the key name, the same way decryptBytesByKeyId does.
     */
    public String decryptTextWithId(String srcText, int keyIndex) {
        return decryptText(srcText, String.valueOf(keyIndex));
    }

    /**
     * Reverses encryptText. It decodes Base64, decrypts the bytes, and builds a String. A null or
     * empty input, malformed Base64, and a failed decryption all return "", so callers cannot tell
     * an error apart from empty text.
     */
    public String decryptText(String srcText, String key) {
        if (srcText == null)
            return "";

        if (srcText.length() == 0)
            return "";

        byte[] decryptCB;
        try {
            // NO_WRAP matches the single-line Base64 that encryptText produces. Malformed input
            // throws IllegalArgumentException, which becomes "".
            decryptCB = Base64.decode(srcText, Base64.NO_WRAP);
        } catch (IllegalArgumentException ex) {
            Logger.logDebug("local crypto decryptText", ex.getMessage());
            return "";
        }

        byte[] textBuf = cipher.decryptByKey(decryptCB, key);
        if (textBuf != null) {
            // Decoded with the platform default charset, which matches the getBytes() call in
            // encryptText on the same device.
            return new String(textBuf);
        }

        return "";
    }

    /**
     * Encrypts the whole buffer in one encryptBytes call with no block splitting, and writes the
     * result to the file named by srcFile, which is the output here. A null or empty buffer
     * returns false before any file is touched.
     */
    public boolean encryptThumbToFile(byte[] srcBuffer, String srcFile, String key) {
        boolean result = true;

        if (srcBuffer == null) {
            Logger.logError("encryptThumb", "buffer empty");
            return false;
        }

        if (srcBuffer.length == 0) {
            Logger.logError("encryptThumb", "srcBufferLen == 0");
            return false;
        }

        File file = new File(srcFile);
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the target before encryption runs. A later
            // failure leaves that file on disk.
            fos = new FileOutputStream(file);

            byte[] encryptCB = encryptBytes(srcBuffer, key);
            fos.write(encryptCB);
            // On success the stream is closed inside the try. The catch closes it only on the
            // failure path.
            fos.close();

        } catch (Exception e) {
            Logger.logError("ios encryptThumb", "exception " + e.getMessage());
            e.printStackTrace();
            result = false;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Reads the entire file into one array sized by its length and decrypts it with the string key
     * in a single decryptBytes call. It returns null if the file is missing, empty, unreadable or
     * fails to decrypt.
     */
    public byte[] decryptThumbToBytes(String srcFile, int decryptLen, int key_id, String key) {
        byte[] resultBuffer = null;
        File tempFile = new File(srcFile);
        if (!tempFile.exists()) {
            Logger.logError("decryptThumbToByte", "ios src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return null;
        }
        FileInputStream fis = null;
        try {
            // The whole ciphertext is held in memory at once, and the int cast means the file is
            // expected to be under 2 GiB.
            byte[] fileBuffer = new byte[(int) tempFile.length()];
            fis = new FileInputStream(tempFile);
            int readRet = fis.read(fileBuffer);
            fis.close();
            // For a zero-length file the array has length 0, so read returns 0 and the method
            // returns null.
            if (readRet <= 0) {
                Logger.logError("decryptThumbToByte", "readRet <= 0");
                return null;
            }
            // If decryption fails, decryptBytes' null result is passed straight back to the
            // caller.
            resultBuffer = decryptBytes(fileBuffer, key);
        } catch (Exception e) {
            Logger.logError("decryptThumbToByte", "exception " + e.getMessage());
            e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return resultBuffer;
    }

    /**
     * The integer id becomes its decimal text, so key_id 12 encrypts exactly like
     * encryptBytes(srcBuffer, "12").
     */
    public byte[] encryptBytesByKeyId(byte[] srcBuffer, int key_id) {
        return cipher.encryptByKey(srcBuffer, String.valueOf(key_id));
    }

    public byte[] encryptBytes(byte[] srcBuffer, String key) {
        return cipher.encryptByKey(srcBuffer, key);
    }


    /**
     * keyMode uses the same numbering as the file methods: START 1, MIDDLE 2, END 3, ONLY 4.
     */
    public byte[] encryptBytesWithMode(byte[] srcBuffer, String key, int keyMode) {
        return cipher.encryptByKeyMode(srcBuffer, key, keyMode);
    }


    public byte[] encryptBytesWithRawKey(byte[] plainData, byte[] rawKeyBytes, byte[] rawIVBytes) {
        return cipher.encryptWithKeyAndIv(plainData, rawKeyBytes, rawIVBytes);
    }

    /**
     * Runs the block encryption with no callback, so the caller gets no progress reports and
     * cannot cancel.
     */
    public boolean encryptFile(String srcFileName, String dstFileName, String key) {
        return encryptFileBlocks(srcFileName, dstFileName, key, null);
    }

    /**
     * Splits the source into full 65536-byte blocks and one trailing remainder, encrypts each with
     * a positional key mode, and writes the ciphertext back to back with no header.
     * decryptFileBlocks later splits the stream at the same 65536-byte boundaries. It returns true
     * only if every step succeeds, and otherwise deletes the destination.
     */
    public final boolean encryptFileBlocks(String srcFileName, final String dstFileName, String key, final CryptoCallback cb) {
        File srcFile = new File(srcFileName);
        File dstFile = new File(dstFileName);
        int status = 0;  // 0: success; 1: failed
        FileInputStream fis = null;
        FileOutputStream fos = null;

        // There is no existence check here. A missing source surfaces as an open failure, with no
        // broadcast and no preference update.
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
            Logger.logError("encryptFile", "Open fileStream Failed " + e.getMessage());

        }

        if (fis == null || fos == null) {
            Logger.logError("encryptFile", "file stream is null");
            status = 1;
        }

        // File.length returns 0 for a missing file, so that case also ends with encSrcLen 0 below.
        int srcLen = (int) srcFile.length();
        int blockNum, encSrcLen;
        // Only a file strictly larger than 65536 bytes has full blocks. For 150000 bytes, blockNum
        // = 2 full blocks; for exactly 65536 bytes, blockNum = 0 and the whole file becomes the
        // tail.
        if (srcLen > 65536) {
            blockNum = srcLen / 65536;
            encSrcLen = 65536;
        } else {
            encSrcLen = srcLen;
            blockNum = 0;
        }

        // An empty source fails here. The destination opened above is then deleted at the end.
        if (encSrcLen == 0) {
            status = 1;
            Logger.logError("encryptFile", "encSrcLen == 0");
        }

        if (blockNum > 0 && 0 == status) {
            int readRet = 0;
            int keyMode;//START = 1, MIDDLE = 2, END = 3, ONLY = 4
            // One 64 KiB buffer is reused for every full block.
            byte[] srcBuffer = new byte[encSrcLen];

            for (int dwCurBlock = 0; dwCurBlock < blockNum; dwCurBlock++) {

                if (cb != null && cb.isCancelled()) {
                    status = 1;
                    Logger.logError("encryptFile", "cb error");
                    break;
                }

                try {
                    readRet = fis.read(srcBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = 1;
                    Logger.logError("encryptFile", "Read first data Failed " + e.getMessage());
                    break;
                }
                if (-1 == readRet) {
                    status = 1;
                    Logger.logError("encryptFile", "first readRet == -1");
                    break;
                }
                // When the length is an exact multiple of 65536 there is no tail. For 131072
                // bytes, the two full blocks get START then END. blockNum here is always at least
                // 2, because an exact 65536 goes to the tail path.
                if (srcLen % 65536 == 0) {
                    if (dwCurBlock == 0 && blockNum == 1) {
                        keyMode = 4;//ONLY
                    } else if (blockNum >= 2) {
                        if (dwCurBlock == 0) {
                            keyMode = 1;//START
                        } else if (dwCurBlock == blockNum - 1) {
                            keyMode = 3;//END
                        } else {
                            keyMode = 2;//MIDDLE
                        }
                    } else {
                        keyMode = 3;//END
                    }
                } else {
                    // With a remainder, the tail counts as one extra block. The last full block is
                    // therefore never END: 150000 bytes gives START, MIDDLE for the full blocks
                    // and END for the 18928-byte tail.
                    int tmpBlockNum = blockNum + 1;
                    if (dwCurBlock == 0 && tmpBlockNum == 1) {
                        keyMode = 4;//ONLY
                    } else if (tmpBlockNum >= 2) {
                        if (dwCurBlock == 0) {
                            keyMode = 1;//START
                        } else if (dwCurBlock == tmpBlockNum - 1) {
                            keyMode = 3;//END
                        } else {
                            keyMode = 2;//MIDDLE
                        }
                    } else {
                        keyMode = 3;//END
                    }
                }

                // A null result stops the loop, which also skips the tail step because status is
                // no longer 0.
                byte[] dateStr = cipher.encryptByKeyMode(srcBuffer, key, keyMode);
                if (dateStr == null) {
                    status = 1;
                    Logger.logError("encryptFile", "encrypt return null");
                    break;
                }

                try {
                    fos.write(dateStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = 1;
                    Logger.logError("encryptFile", "Write Failed " + e.getMessage());
                    break;
                }

                // Progress covers full blocks only, reported against the full-block count. A file
                // of 65536 bytes or less produces no progress calls.
                if (cb != null) {
                    cb.onProgress(blockNum, dwCurBlock);
                }
            }
        }

        //---------------------------
        //encrypt the rest of the data
        //---------------------------
        int last_srcLen = blockNum == 0 ? srcLen : srcLen % 65536;
        // The tail is the whole file when there are no full blocks, and otherwise the remainder
        // after them. For 150000 bytes that is 18928 bytes. An exact multiple above 65536 has no
        // tail and skips this step.
        if (last_srcLen > 0 && 0 == status) {
            int readRet = 0;
            byte[] srcBuffer = new byte[last_srcLen];

            try {
                readRet = fis.read(srcBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                status = 1;
                Logger.logError("encryptFile", "Read data Failed " + e.getMessage());
            }
            // skipped when the read above failed
            if (status == 0) {
                if (-1 == readRet) {
                    status = 1;
                    Logger.logError("encryptFile", "readRet == -1");
                } else {
                    int keyMode;//START = 1, MIDDLE = 2, END = 3, ONLY = 4
                    // A file with no full blocks is ciphered as a single ONLY block. Otherwise the
                    // tail closes the chain as END.
                    if (blockNum == 0) {
                        keyMode = 4;
                    } else {
                        keyMode = 3;//END
                    }
                    byte[] dateStr = cipher.encryptByKeyMode(srcBuffer, key, keyMode);
                    if (dateStr == null){
                        status = 1;
                        Logger.logError("encryptFile", "last encrypt failed");
                    }else{
                        try {
                            fos.write(dateStr);
                        } catch (IOException e) {
                            e.printStackTrace();
                            status = 1;
                            Logger.logError("encryptFile", "Write last data Failed " + e.getMessage());
                        }
                    }
                }
            }
        }

        // Both streams are closed regardless of status. A close failure marks the whole run
        // failed.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                status = 1;
                Logger.logError("encryptFile", "fis close exception " + e.getMessage());
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                status = 1;
                Logger.logError("encryptFile", "fos close exception " + e.getMessage());
            }
        }

        if (cb != null) {
            cb.onResult(status);
        }

        if (status == 0) {
            return true;
        }

        // Any failure removes the partial ciphertext before returning false.
        FileUtils.delete(dstFile);

        return false;
    }

    public String encryptTextWithId(String srcText, int keyIndex) {
        return encryptText(srcText, String.valueOf(keyIndex));
    }

    /**
     * Encodes the text with the platform default charset, encrypts it, and returns single-line
     * Base64. A null or empty input, or a null result from encryption, returns "".
     */
    public String encryptText(String srcText, String key) {
        if (srcText == null)
            return "";

        if (srcText.length() == 0)
            return "";

        byte[] textBuf = srcText.getBytes();

        byte[] file128Buf = cipher.encryptByKey(textBuf, key);

        if (file128Buf != null) {
            return Base64.encodeToString(file128Buf, Base64.NO_WRAP);
        }

        return "";
    }

    /**
     * An absent or empty key returns false without calling the callback. Otherwise the string key
     * is used with the length-prefixed 512 KiB block layout.
     */
    public boolean encryptBlockFile(String srcFile, String dstFile, String key, CryptoCallback cb) {
        if (key == null || key.length() == 0)
            return false;

        return encryptBlockFileWithKey(srcFile, dstFile, key, null, cb);
    }

    /**
     * An absent or empty key returns false without calling the callback. Otherwise the
     * length-prefixed file is decrypted with the string key.
     */
    public boolean decryptBlockFile(String srcFile, String dstFile, String key, CryptoCallback cb) {
        if (key == null || key.length() == 0)
            return false;

        return decryptBlockFileWithKey(srcFile, dstFile, key, null, cb);
    }

    /**
     * Reads the layout written by encryptBlockFileWithKey: a little-endian block count, then for
     * each block a little-endian length followed by that many ciphertext bytes. Each block is
     * decrypted and its plaintext appended to dstFileName. Unlike decryptFileBlocks, a failed run
     * leaves the destination file in place.
     */
    public final boolean decryptBlockFileWithKey(String srcFileName, String dstFileName, String userCK, byte[] userCKBytes, final CryptoCallback cb) {
        // Here the value is only the threshold above which the 50 MiB size check applies. Block
        // lengths come from the file and can exceed it.
        int fileBlockLen = 65536;

        File srcFile = new File(srcFileName);

        //make dst file's parent dir.
        File dstFile = new File(dstFileName);
        FileUtils.ensureDirectory(dstFile.getParent());

        if (!srcFile.exists()) {
            if (cb != null)
                cb.onResult(1);
            Logger.logError("SegmentI2AFile", "ios Src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        int status = 0;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();

            // set sd card state
            PreferenceStore.putBoolean2("SDCardWrite", true, UserSession.getInstance().getAppContext());

            Logger.logError("SegmentI2AFile", "Open fileStream Failed " + e.getMessage());
            status = 1;

        }
        if (fis == null || fos == null) {
            Logger.logError("SegmentI2AFile", "fileStream is null");
            status = 1;
        }

        // the file starts with the block count, each block with its length
        int blockNum = 0;
        if (0 == status) {
            // A truncated or empty source yields 0 or -1 from readIntFromFile, so no blocks are
            // attempted.
            blockNum = readIntFromFile(fis);
            if (blockNum <= 0) {
                Logger.logError("SegmentI2AFile", "Failed : block num is 0");
                status = 1;
            }
        }

        if (blockNum > 0 && 0 == status) {
            int len = 0;
            int decSrcLen = 0;
            byte[] newTempData = null;
            byte[] decryptCB = null;

            for (int i = 0; i < blockNum; i++) {

                if (cb != null && cb.isCancelled()) {
                    status = 1;
                    Logger.logError("SegmentI2AFile", "cb error");
                    break;
                }

                // Each block's length prefix is read right before its bytes. A missing prefix at
                // end of file reads as 0 and fails the run.
                len = readIntFromFile(fis);
                if (len <= 0) {
                    status = 1;
                    Logger.logError("SegmentI2AFile", "Failed : block len <= 0 .block num = " + blockNum + " len = " + len);
                    break;
                }

                if (len != decSrcLen) {
                    if (len > fileBlockLen) {
                        // A length field above 52428800 bytes (50 MiB) is rejected before any
                        // allocation, so a damaged prefix cannot request a huge buffer.
                        if (len > 50 * 1024 * 1024) {
                            status = 1;
                            Logger.logError("SegmentI2AFile - buffer size incorrect", "srcFile " + srcFileName +
                                    ", blockLen = " + len + ", blockNum = " + blockNum);
                            break;
                        }
                    }
                    decSrcLen = len;
                    newTempData = new byte[decSrcLen];
                }

                if (newTempData != null) {
                    int readRet;
                    try {
                        readRet = fis.read(newTempData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("SegmentI2AFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    if (-1 == readRet) {
                        status = 1;
                        Logger.logError("SegmentI2AFile", "Failed : read file return -1");
                        break;
                    }

                    // When both keys are supplied, the raw key bytes are used with Jucore's
                    // AES-128 decryption and the string key is ignored.
                    if (userCKBytes != null) {
                        decryptCB = Jucore.getInstance().getCrypto().JuAES128DecryptEx(newTempData, userCKBytes);
                    } else if (userCK != null) {
                        decryptCB = decryptBytes(newTempData, userCK);
                    }

                    if (decryptCB == null) {
                        status = 1;
                        Logger.logError("SegmentI2AFile", "decrypt failed");
                        break;
                    }

                    try {
                        // A block that decrypts to zero bytes adds nothing to the output but still
                        // counts as a processed block.
                        if(decryptCB.length > 0){
                            fos.write(decryptCB);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("SegmentI2AFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                if (cb != null)
                    cb.onProgress(blockNum, i);
            }
        }


        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("SegmentI2AFile", "fis close exception " + e.getMessage());
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("SegmentI2AFile", "fos close exception " + e.getMessage());
            }
        }

        if (cb != null) {
            cb.onResult(status);
        }

        // Reports success purely from status. The destination is not deleted on failure.
        return 0 == status;
    }

    /**
     * Decrypts a headerless 64 KiB-block file the way decryptFileBlocks does, using this.cipher
     * and userCK. It then re-encrypts each plaintext block with the given LocalCrypto and writes a
     * length-prefixed file. That file starts with a 4-byte little-endian total plaintext length,
     * which is patched in after the streams are closed. On failure the destination is deleted.
     */
    public boolean decryptFileWithCipher(String srcFileName, String dstFileName, String userCK, LocalCrypto cipher, final CryptoCallback cb) {
        int fileBlockLen = 65536;

        File srcFile = new File(srcFileName);

        //make dst file's parent dir.
        File dstFile = new File(dstFileName);
        FileUtils.ensureDirectory(dstFile.getParent());

        if (!srcFile.exists()) {
            if (cb != null) {
                cb.onResult(1);
            }
            Logger.logError("decryptFile", "ios Src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        int status = 0;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();
            // set sd card state
            PreferenceStore.putBoolean2("SDCardWrite", true, UserSession.getInstance().getAppContext());

            Logger.logError("decryptFile", "Open fileStream Failed " + e.getMessage());
            status = 1;

        }
        if (fis == null || fos == null) {
            Logger.logError("decryptFile", "fileStream is null");
            status = 1;
        }

        int srcLen;
        int blockNum;
        int readRet = 0;
        int keyMode = 3;// START = 1, MIDDLE = 2, END = 3, ONLY = 4
        int plainTextLengthTotal = 0;
        int decSrcLen = 0;
        byte[] newTempData = null;
        if (0 == status) {
            srcLen = (int) srcFile.length();
            // This uses the same ceiling division as decryptFileBlocks: a 150000-byte source gives
            // 3 frames of 65536, 65536 and 18928 bytes.
            blockNum = (srcLen + fileBlockLen - 1) / fileBlockLen;  // block size = 64K/block

            if(blockNum == 0){
                Logger.logError("decryptFile", "Failed : block num is 0");
                status = 1;
            }
        } else {
            srcLen = 0;
            blockNum = 0;
        }

        if(blockNum>0 && status == 0){
            // placeholder for the total plain length, written at position 0 after closing
            writeIntToFile(0, fos);

            for (int dwCurBlock = 0; dwCurBlock < blockNum; dwCurBlock++) {
                if (cb != null && cb.isCancelled()) {
                    status = 1;
                    Logger.logError("decryptFile", "cb error");
                    break;
                }

                int tmpFrameLen = fileBlockLen;

                if ((blockNum - 1 == dwCurBlock) && (srcLen % fileBlockLen > 0)) {
                    tmpFrameLen = srcLen % fileBlockLen;
                }

                if (tmpFrameLen != decSrcLen) {
                    if (tmpFrameLen > fileBlockLen) {
                        if (tmpFrameLen > 50 * 1024 * 1024) {
                            status = 1;
                            Logger.logError("decryptFile - buffer size incorrect", "srcFile " + srcFileName +
                                    ", blockLen = " + tmpFrameLen + ", blockNum = " + blockNum);
                            break;
                        }
                    }
                    decSrcLen = tmpFrameLen;
                    newTempData = new byte[decSrcLen];
                }

                if (newTempData != null) {
                    try {
                        readRet = fis.read(newTempData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("decryptFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    if (-1 == readRet) {
                        status = 1;
                        Logger.logError("decryptFile", "Failed : read file return -1");
                        break;
                    }

                    // The modes match decryptFileBlocks, so a file written by encryptFileBlocks
                    // decrypts with the same START/MIDDLE/END/ONLY sequence.
                    if (blockNum == 1) {
                        keyMode = 4;//ONLY
                    } else if (blockNum >= 2) {
                        if (dwCurBlock == 0) {
                            keyMode = 1;//START
                        } else if (dwCurBlock == (blockNum - 1)) {
                            keyMode = 3;//END
                        } else {
                            keyMode = 2;//MIDDLE
                        }
                    }
                    // this.cipher is the AesCrypto field. The bare name cipher in this method
                    // means the LocalCrypto parameter.
                    byte[] decryptCB = this.cipher.decryptByKeyMode(newTempData, userCK, keyMode);
                    if (decryptCB == null) {
                        status = 1;
                        Logger.logError("decryptFile", "decrypt failed");
                        break;
                    }
                    // The total sums plaintext sizes, including blocks that come out empty. Two
                    // blocks of 65536 and 18928 plain bytes give 84464.
                    plainTextLengthTotal += decryptCB.length;

                    try {
                        if(decryptCB.length > 0){
                            // Each plaintext block is encrypted again with the LocalCrypto
                            // parameter under the same userCK before being stored.
                            byte[] newDecryptCB = cipher.encryptBytesWithKey(decryptCB, userCK);
                            if (newDecryptCB == null) {
                                status = 1;
                                Logger.logError("decryptFile", "encrypt failed");
                                break;
                            }
                            // The prefix records the re-encrypted length, which need not equal the
                            // plaintext length that goes into the header total.
                            writeIntToFile(newDecryptCB.length, fos);
                            fos.write(newDecryptCB);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("decryptFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                if (cb != null)
                    cb.onProgress(blockNum, dwCurBlock);
            }

        }

        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("decryptFile", "fis close exception " + e.getMessage());
            }
        }

        try {
            if(fos != null){
                fos.close();
            }
            // The header is patched through the native client after fos is closed, so it works on
            // the finished file. It runs on failed runs too, before the file is deleted. Only an
            // exception from here marks the run failed.
            writeIntAtPos(plainTextLengthTotal,0, dstFileName);

        } catch (Exception e) {
            status = 1;
            Logger.logError("decryptFile", "fos close exception " + e.getMessage());
        }

        if (cb != null) {
            cb.onResult(status);
        }

        if (status == 0) {
            return true;
        }

        FileUtils.delete(dstFile);

        return false;
    }


    /**
     * Splits the source into 512 KiB blocks and encrypts each one on its own: with encryptBytes
     * when encryCK is set, otherwise with Jucore's AES-128 and encryCKBytes. It writes a
     * little-endian block count, then each ciphertext preceded by its little-endian length. The
     * result is what decryptBlockFileWithKey reads. The destination is not deleted on failure.
     */
    public final boolean encryptBlockFileWithKey(String srcFileName, String dstFileName, String encryCK, byte[] encryCKBytes, final CryptoCallback cb) {
        // This block size (524288 bytes) is independent of the 65536 used by the headerless
        // layout. The reader needs no matching constant, because every block carries its own
        // length.
        int fileBlockLen = 512 * 1024;

        File srcFile = new File(srcFileName);

        //make dst file's parent dir.
        File dstFile = new File(dstFileName);
        FileUtils.ensureDirectory(dstFile.getParent());

        if (!srcFile.exists()) {
            if (cb != null)
                cb.onResult(1);
            Logger.logError("SegmentA2IFile", "ios tmp Src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return false;
        }


        FileInputStream fis = null;
        FileOutputStream fos = null;
        int status = 0;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;

            // set sd card state
            PreferenceStore.putBoolean2("SDCardWrite", true, UserSession.getInstance().getAppContext());

            Logger.logError("SegmentA2IFile", "Open fileStream Failed " + e.getMessage());
        }
        if (fis == null || fos == null) {
            status = 1;
            Logger.logError("SegmentA2IFile", "fileStream is null");
        }

        int blockNum = 0;
        int encoSrcLen = 0;
        if (0 == status) {
            encoSrcLen = (int) srcFile.length();
            // Ceiling division again: a 1200000-byte source gives (1200000 + 524287) / 524288 = 3
            // blocks.
            blockNum = (encoSrcLen + fileBlockLen - 1) / fileBlockLen;
            if (0 == blockNum) {
                status = 1;
                Logger.logError("SegmentA2IFile", "Failed : block num is 0");
            }
        }

        if(blockNum > 0 && status==0){
            // the file starts with the block count, each block with its length
            writeIntToFile(blockNum, fos);


            int len = 0;
            int encSrcLen = 0;
            int readRet;
            byte[] srcBuffer = null;
            byte[] encodeBuffer = null;

            for (int i = 0; i < blockNum; i++) {

                if (cb != null && cb.isCancelled()) {
                    status = 1;
                    Logger.logError("SegmentA2IFile", "cb error");
                    break;
                }

                if (i == blockNum - 1) {
                    // The last block takes whatever is left. For 1200000 bytes it is 1200000 - 2 *
                    // 524288 = 151424 bytes, and the earlier blocks are full 524288-byte blocks.
                    len = encoSrcLen - i * fileBlockLen;
                } else {
                    len = fileBlockLen;
                }

                // A non-positive length is rejected before any read.
                if (len <= 0) {
                    status = 1;
                    Logger.logError("SegmentA2IFile", "Failed : block len <= 0");
                    break;
                }

                if (len != encSrcLen) {
                    if (len > fileBlockLen) {
                        if (len > 50 * 1024 * 1024) {
                            status = 1;
                            Logger.logError("SegmentA2IFile - buffer size incorrect", "srcFile " + srcFileName +
                                    ", blockLen = " + len + ", blockNum = " + blockNum);
                            break;
                        }
                    }
                    encSrcLen = len;
                    // The buffer is reallocated only when the block length changes, so all full
                    // blocks share one array and only a shorter last block gets a new one.
                    srcBuffer = new byte[encSrcLen];
                }

                if (srcBuffer != null) {
                    try {
                        readRet = fis.read(srcBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("SegmentA2IFile", "read file Failed " + e.getMessage());
                        break;
                    }
                    if (-1 == readRet) {
                        status = 1;
                        Logger.logError("SegmentA2IFile", "Failed : read file return -1");
                        break;
                    }

                    try{
                        // When both keys are given, this method uses the string key, whereas
                        // decryptBlockFileWithKey uses the byte key.
                        if (encryCK != null) {
                            encodeBuffer = encryptBytes(srcBuffer, encryCK);
                        } else if (encryCKBytes != null) {
                            encodeBuffer = Jucore.getInstance().getCrypto().JuAES128EncryptEx(srcBuffer, encryCKBytes);
                        }

                        // With neither key set, encodeBuffer stays null and the first block fails
                        // here.
                        if (encodeBuffer == null) {
                            status = 1;
                            Logger.logError("SegmentA2IFile", "encrypt failed");
                            break;
                        }
                        // The prefix stores the ciphertext length, which can differ from len. The
                        // reader sizes its buffer from this prefix.
                        writeIntToFile(encodeBuffer.length, fos);
                        fos.write(encodeBuffer);

                    } catch (IOException e) {
                        e.printStackTrace();
                        status = 1;
                        Logger.logError("SegmentA2IFile", "write file Failed " + e.getMessage());
                        break;
                    }
                }

                if (cb != null) {
                    cb.onProgress(blockNum, i);
                }
            }
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("SegmentA2IFile", "fis close exception " + e.getMessage());
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                status = 1;
                Logger.logError("SegmentA2IFile", "fos close exception " + e.getMessage());
            }
        }

        if (cb != null) {
            cb.onResult(status);
        }

        // Success is reported purely from status, and any partial destination is left on disk.
        return 0 == status;
    }

    // reads a little-endian int
    public final int readIntFromFile(FileInputStream fis) {
        // A null stream gives -1. At end of file read returns -1 and leaves the zeroed buffer
        // unchanged, so the method returns 0, which the callers treat as a failure.
        if (fis == null)
            return -1;

        try {
            byte[] tmpBuff = new byte[4];
            fis.read(tmpBuff);
            // The bytes are assembled lowest first: 00 00 01 00 gives 65536, and 10 00 00 00 gives
            // 16.
            return (0x00 << 24 | (tmpBuff[3] & 0xff) << 24 |
                    (tmpBuff[2] & 0xff) << 16 |
                    (tmpBuff[1] & 0xff) << 8 | (tmpBuff[0] & 0xff));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("readIntValueToFile", "exception " + e.getMessage());
        }

        return -1;
    }

    // writes a little-endian int
    public final boolean writeIntToFile(int value, FileOutputStream fos) {
        // A null stream returns false without writing. An IOException partway through can leave
        // fewer than four bytes written.
        if (fos == null)
            return false;

        try {
            // The lowest byte is written first, so 524288 becomes 00 00 08 00. readIntFromFile
            // reverses this order.
            fos.write(value & 0xFF);
            fos.write((value >> 8) & 0xFF);
            fos.write((value >> 16) & 0xFF);
            fos.write((value >> 24) & 0xFF);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("writeIntValueToFile", "exception " + e.getMessage());
        }
        return false;
    }

    /**
     * Hands the native client an int, a byte offset and a path. decryptFileWithCipher uses it with
     * offset 0 to fill its placeholder header after the file is closed.
     */
    public final boolean writeIntAtPos(int cbValue, int pos, String dstFileName){
        return Jucore.getInstance().getClientInstance().WriteIntValueToFileAtPos(cbValue, pos, dstFileName);
    }
}
