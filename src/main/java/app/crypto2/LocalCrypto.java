/*
 * Encrypts and decrypts strings, byte arrays, thumbnails and whole files through one AesCrypto
 * instance, and decodes encrypted images into Bitmaps. File encryption splits the source into
 * 65536-byte blocks plus a remainder and passes each block to the cipher with a position mode: 1
 * first, 2 middle, 3 last, 4 only. When KeyManager reports key type 1, the output is framed with a
 * 4-byte little-endian header holding the plain length, and a 4-byte length goes before every
 * encrypted block. The decrypt methods read that framing back through readIntFromFile, or for key
 * type 2 assume fixed 64k blocks, and then either stream the blocks to a file or copy them into
 * one array. Text results are URL-safe Base64, and read and write errors are logged and come back
 * as false, null or an empty string.
 */
package app.crypto2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.crypto.file.FileCrypto;
import app.util.BitmapUtil;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.ui.KexinApp;

public class LocalCrypto {
    /**
     * The one AesCrypto that the encrypt and decrypt methods here call into. It is created with
     * each LocalCrypto and is public, so callers can reach or replace it.
     */
    public AesCrypto cipher;

    public LocalCrypto() {
        cipher = new AesCrypto();
    }

    /**
     * call this function to encrypt a file block by block.
     * @param srcFilePath local path of source file
     * @param encFilePath local path of dest file, source file will be encrypted to this path
     * @param keyHashCode key hash code
     * @param cb listener of this call
     * @return true means encrypt operation succeed
     */
    public boolean encryptFile(String srcFilePath, String encFilePath,
            int keyHashCode, FileCryptoListener cb) {
        // The int key becomes its decimal string because the core routine and the cipher take the
        // key as a String. isUri false opens the source as a plain file path.
        return encryptUriFileIntern(srcFilePath, encFilePath,
                String.valueOf(keyHashCode), cb, false);
    }

    /**
     * call this function to encrypt a file block by block.
     * @param srcFilePath local path of source file
     * @param encFilePath local path of dest file, source file will be encrypted to this path
     * @param encKeyHashCode key hash code
     * @return true means encrypt operation succeed
     */
    public boolean encryptFileWithKey(String srcFilePath, String encFilePath, String encKeyHashCode) {
        // No listener is passed, so cancellation, progress and onFinished are all skipped and the
        // caller sees only the boolean.
        return encryptUriFileIntern(srcFilePath, encFilePath, encKeyHashCode, null, false);
    }

    /**
     * core function to encrypt file.
     * @param srcFilePath local path of source file
     * @param encFilePath local path of dest file, source file will be encrypted to this path
     * @param keyHashCode key hash code
     * @param cb listener of this call
     * @param isUri true means the source file is opened through its content uri
     * @return true means encrypt operation succeed
     */
    public final boolean encryptUriFileIntern(String srcFilePath, String encFilePath,
            String keyHashCode, FileCryptoListener cb, boolean isUri) {
        // ret is the single failure flag: 0 while every step has worked, 1 once any step fails.
        // Later steps test it to skip work, and a nonzero value at the end deletes the partly
        // written output.
        int ret = 0;
        File fileSource;
        File fileSaved = new File(encFilePath);
        FileInputStream fisEdit = null;
        FileOutputStream fos = null;

        // open source and dest streams
        if (isUri) {
            // fileSource is still built from the path in the uri branch because its length() sets
            // the block count below, even though the bytes come from the content resolver.
            fileSource = new File(srcFilePath);
            // The path is mapped to a content uri and opened read-only. The AutoCloseInputStream
            // owns the ParcelFileDescriptor, so closing fisEdit at the end also releases the
            // descriptor.
            Uri uri = BitmapUtil.getImageUriFromPath(srcFilePath);
            try {
                ParcelFileDescriptor parcelFileDescriptor = KexinApp.getInstance()
                        .getApplicationContext().getContentResolver()
                        .openFileDescriptor(uri, "r");
                FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                fisEdit = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                fos = new FileOutputStream(fileSaved);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("encryptFile", "Open file uri " + e.getMessage());
                ret = 1;
            }
        } else {
            fileSource = new File(srcFilePath);
            try {
                fisEdit = new FileInputStream(fileSource);
                fos = new FileOutputStream(fileSaved);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("encryptFile", "Open fileStream Failed " + e.getMessage());
                ret = 1;
            }
        }
        // A failed open sets ret but does not return. Every later step that uses a stream either
        // checks ret or checks the stream for null, so the method still reaches the close,
        // callback and delete steps.
        if (fisEdit == null || fos == null) {
            Logger.logError("encryptFile", "file stream is null");
            ret = 1;
        }

        // calc block info for encryption
        int srcFileLen = (int) fileSource.length();
        // srcFileLen is the source size cast to int, so the block arithmetic below covers only
        // sizes that fit in an int.
        int blockLen, blockNum;
        // Whole 65536-byte blocks go through the loop below, and the remainder srcFileLen % 65536
        // is handled after it. Example: 150000 bytes gives blockNum 2 (131072 bytes) and a last
        // block of 18928. A file of fewer than 65536 bytes gets blockNum 0 and is left entirely to
        // the remainder step.
        if (srcFileLen >= 65536) {
            blockLen = 65536;
            blockNum = srcFileLen / 65536;
        } else {
            blockLen = srcFileLen;
            blockNum = 0;
        }
        // An empty source gives blockLen 0 and fails here. The empty dest file that opening fos
        // created is then deleted at the end, so nothing is kept for a zero-byte input.
        if (blockLen == 0) {
            Logger.logError("encryptFile", "encSrcLen == 0");
            ret = 1;
        }

        // fetchKeyParts is called only for its return value, with both part outputs null. A result
        // of 1 selects the framed layout with the header and length prefixes, and any other value
        // writes bare encrypted blocks back to back.
        KeyManager localKey = new KeyManager();
        int keyType = localKey.fetchKeyParts(null, null, keyHashCode);

        // write orig file length to header if use int as key
        if (keyType == 1 && !writeIntToFile(srcFileLen, fos)) {
            Logger.logError("encryptFile", "first writeIntValueToFile Failed");
            ret = 1;
        }

        // write data(blocks) to dest file
        if (blockNum > 0 && ret == 0) {
            // One 65536-byte buffer is reused for every full block, and readRet is tested only for
            // end of stream.
            byte[] encSrcBuffer = new byte[blockLen];
            byte[] encDestBuffer = null;
            int encMode = 3;
            int readRet;
            for (int i = 0; i < blockNum; i++) {
                // Cancellation is polled once per full block, before its read. A cancel therefore
                // takes effect at the next block boundary, and the partial output is deleted at
                // the end.
                if (cb != null && cb.isCancelled()) {
                    // cancel operation
                    Logger.logError("encryptFile", "cb error");
                    ret = 1;
                    break;

                }
                try {
                    readRet = fisEdit.read(encSrcBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logError("encryptFile", "Read first data Failed " + e.getMessage());
                    ret = 1;
                    break;
                }
                if (readRet == -1) {
                    Logger.logError("encryptFile", "first readRet == -1");
                    ret = 1;
                    break;
                }

                // block position mode: 1 first, 2 middle, 3 last, 4 the only block
                if (srcFileLen % 65536 == 0) {
                    // With no remainder a single block gets mode 4. For 131072 bytes, blockNum is
                    // 2, so i 0 gets mode 1 and i 1 (blockNum - 1) gets mode 3.
                    if (i == 0 && blockNum == 1) {
                        encMode = 4;
                    } else if (blockNum >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        } else if (i == blockNum - 1) {
                            encMode = 3;
                        } else {
                            encMode = 2;
                        }
                    }
                } else {
                    // With a remainder the loop counts blockNum + 1 blocks, so no full block gets
                    // mode 3 and the remainder step marks the true last block. Example: 150000
                    // bytes gives blockNum 2, so i 0 gets mode 1 and i 1 gets mode 2 (1 is not
                    // blockNum + 1 - 1 = 2), and the 18928-byte remainder later gets mode 3.
                    if (i == 0 && blockNum + 1 == 1) {
                        encMode = 4;
                    } else if (blockNum+1 >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        } else if (i == blockNum + 1 - 1) {
                            encMode = 3;
                        } else {
                            encMode = 2;
                        }
                    }
                }
                encDestBuffer = cipher.encryptByKeyMode(encSrcBuffer, keyHashCode, encMode);
                if (encDestBuffer != null) {
                    // In the framed layout each encrypted block's length is written before it,
                    // because the decrypt routines read it back with readIntFromFile to size each
                    // block buffer and read.
                    int encDestLen = encDestBuffer.length;
                    // write encrypted block length if use int as key
                    if (keyType == 1 && !writeIntToFile(encDestLen, fos)) {
                        Logger.logError("encryptFile", "writeIntValueToFile failed");
                        ret = 1;
                        break;
                    }
                    try {
                        // write encrypted block to dest file
                        fos.write(encDestBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.logError("encryptFile", "Write Failed " + e.getMessage());
                        ret = 1;
                        break;
                    }
                } else {
                    Logger.logError("encryptFile", "encrypt return null");
                    ret = 1;
                    break;
                }

                // progress callback
                if (cb != null) {
                    // totalNum is the count of full blocks only. The remainder block reports no
                    // progress, and a source of fewer than 65536 bytes gets no onProgress calls.
                    cb.onProgress(blockNum, i);
                }
            } // end for
        }


        // process the remaining block ensure all the "srcFileLen" data was written into dest file
        int lastBlockLen = srcFileLen % 65536;
        // The remainder is read and encrypted as one more block only if nothing failed or was
        // cancelled in the loop. Its mode is 4 when it is the whole file (blockNum 0) and 3
        // otherwise. Example: a 1000-byte file skips the loop and writes a single mode-4 block
        // made from 1000 input bytes.
        if (lastBlockLen > 0 && ret == 0) {
            byte[] srcBuffer = new byte[lastBlockLen];
            byte[] dstBuffer = null;
            int encMode;
            int ret1 = 0;
            try {
                ret1 = fisEdit.read(srcBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logError("encryptFile", "Read data Failed " + e.getMessage());
                ret = 1;
            }
            // ret1 is tested only for -1. The ret == 0 guard keeps a read exception, which already
            // set ret, from also being reported as end of stream.
            if (ret == 0 && ret1 == -1) {
                Logger.logError("encryptFile", "readRet == -1");
                ret = 1;
            } else if (ret == 0) {
                if (blockNum == 0) {
                    encMode = 4;
                } else {
                    encMode = 3;
                }
                dstBuffer = cipher.encryptByKeyMode(srcBuffer, keyHashCode, encMode);
                if (dstBuffer != null) {
                    int dstLen = dstBuffer.length;
                    // write encrypted block length if use int as key
                    if (keyType == 1 && !writeIntToFile(dstLen, fos)) {
                        Logger.logError("encryptFile", "last writeIntValueToFile failed");
                        ret = 1;
                    } else {
                        try {
                            // write encrypted block to dest file
                            fos.write(dstBuffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.logError("encryptFile", "Write last data Failed " + e.getMessage());
                            ret = 1;
                        }
                    }
                } else {
                    Logger.logError("encryptFile", "last encrypt failed");
                    ret = 1;
                }
            }
        }

        // close stream files
        if (fisEdit != null) {
            try {
                fisEdit.close();
            } catch (IOException e) {
                Logger.logError("encryptFile", "fis close exception " + e.getMessage());
                ret = 1;
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Logger.logError("encryptFile", "fos close exception " + e.getMessage());
                ret = 1;
            }
        }

        // callback
        if (cb != null) {
            // The listener gets the final ret, 0 or 1, after the streams are closed and before a
            // failed output file is removed.
            cb.onFinished(ret);
        }

        // return finally
        if (ret == 0) {
            return true;
        } else {
            // Any failure, including cancellation, removes the dest file, so no truncated
            // ciphertext is left where encFilePath points.
            FileUtils.deleteFile(fileSaved);
            return false;
        }
    }

    /**
     * same as encryptFile() except the source file is opened through its content uri.
     */
    public boolean encryptUriFile(String srcFilePath, String encFilePath, int keyHashCode) {
        // Same as encryptFile except that isUri true opens the source through the content
        // resolver, and no listener is passed.
        return encryptUriFileIntern(srcFilePath, encFilePath,
                String.valueOf(keyHashCode), null, true);
    }

    /**
     * call this function to encrypt string, encrypt operation will NOT be
     * executed in sub thread;
     *
     * @param srcString  the string to be encrypted
     * @param keyHashCode key hash code
     * @return the result string after encrypted
     */
    public String encryptText(String srcString, int keyHashCode) {
        return encryptTextWithKey(srcString, String.valueOf(keyHashCode));
    }

    /**
     * call this function to encrypt string, encrypt operation will NOT be
     * executed in sub thread;
     *
     * @param srcString  the string to be encrypted
     * @param encKeyHashCode key hash code
     * @return the result string after encrypted
     */
    public String encryptTextWithKey(String srcString, String encKeyHashCode) {
        // Null and empty input both give an empty string. That is also the result when the cipher
        // returns null, so callers cannot tell these cases apart.
        if (srcString == null) {
            return "";
        }
        if (srcString.length() == 0) {
            return "";
        }
        // getBytes uses the platform default charset, and decryptTextWithKey rebuilds the text
        // with new String(bytes) in the default charset. Both ends therefore need the same charset
        // setting for non-ASCII text to survive.
        byte[] bSrcContent = srcString.getBytes();
        byte[] bDstBuffer = cipher.encryptByKey(bSrcContent, encKeyHashCode);
        if (bDstBuffer != null) {
            // URL_SAFE swaps + and / for - and _, and decryptTextWithKey decodes with the same
            // flag. Without NO_WRAP or NO_PADDING, Android still adds padding and line breaks to
            // the output.
            return Base64.encodeToString(bDstBuffer, Base64.URL_SAFE);
        }
        return "";
    }

    /**
     * call this function to encrypt text(tempkey),encrypt operation will NOT be
     * executed in sub thread;
     *
     * @param srcString Text to be encrypted
     * @return encryted text
     */
    public String encryptTextDefault(String srcString) {
        // Same steps as encryptTextWithKey, but encryptTempKey takes no key from the caller.
        // decryptTextDefault reverses it.
        if (srcString == null) {
            return "";
        }
        if (srcString.length() == 0) {
            return "";
        }
        byte[] bSrcContent = srcString.getBytes();
        byte[] bDstBuffer = cipher.encryptTempKey(bSrcContent);
        if (bDstBuffer != null) {
            return Base64.encodeToString(bDstBuffer, Base64.URL_SAFE);
        }
        return "";
    }

    /**
     * call this function to encrypt thumbnail bytes into a file.
     *
     * @param srcBuffer   bytes of the thumbnail
     * @param encFilePath local path of dest file, the bytes will be encrypted
     *                    to this path
     * @param keyHashCode key hash code
     * @return true means encrypt operation succeed
     */
    public boolean encryptThumb(byte[] srcBuffer, String encFilePath, int keyHashCode) {
        return encryptThumbIntern(srcBuffer, encFilePath, String.valueOf(keyHashCode));
    }

    /**
     * Writes the whole buffer as a single encryptBytesWithKey result, with no header, blocks or
     * mode. decryptThumbnailToBytes reads that layout back by decrypting the whole file in one
     * piece.
     */
    public boolean encryptThumbIntern(byte[] srcBuffer, String encFilePath, String encKeyHashCode) {
        int ret = 0;
        byte[] bTmpBuffer;
        if (srcBuffer == null) {
            Logger.logError("encryptThumb", "buffer empty");
            return false;
        }
        int srcBufferLen = srcBuffer.length;
        if (srcBufferLen == 0) {
            Logger.logError("encryptThumb", "srcBufferLen == 0");
            return false;
        }
        File fileSaved = new File(encFilePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileSaved);
            // If encryption returns null, fos.write throws a NullPointerException, which the catch
            // of Exception turns into a false result.
            bTmpBuffer = encryptBytesWithKey(srcBuffer, encKeyHashCode);
            fos.write(bTmpBuffer);
            fos.close();
        } catch (Exception e) {
            Logger.logError("encryptThumb", "exception " + e.getMessage());
            e.printStackTrace();
            ret = 1;
            // The stream is closed again on error so that a failure before fos.close still
            // releases the file handle. A close that already ran has no further effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns an integer downscale factor for BitmapFactory. Callers pass (width, height,
     * desiredHeight, desiredWidth), so origWidth is divided by the third argument and origHeight
     * by the fourth, and the axis with the larger ratio decides.
     */
    public int calcInSampleSize(int origWidth, int origHeight, int desiredHeight, int desiredWidth) {
        int inSampleSize;
        int bigInSampleSize;
        int desiredLen;
        // bigInSampleSize is the length that the next larger factor would give. Example: orig 4000
        // by 3000 with targets 1000 and 800 compares 3.75 with 4.0 and takes the else branch, so
        // inSampleSize 4, bigInSampleSize 4000 / 5 = 800 and desiredLen 1000.
        if ((float) origHeight / desiredWidth > (float) origWidth / desiredHeight) {
            inSampleSize = origHeight / desiredWidth;
            bigInSampleSize = origHeight / (inSampleSize + 1);
            desiredLen = desiredWidth;
        } else {
            inSampleSize = origWidth / desiredHeight;
            bigInSampleSize = origWidth / (inSampleSize + 1);
            desiredLen = desiredHeight;
        }
        // A ratio under 2 gives 0 or 1 and is clamped to 1, so such images decode at full size.
        // Otherwise the factor goes up by one when the larger factor still keeps more than 75
        // percent of the target: in the example above 800 / 1000 = 0.8 exceeds 0.75, so 4 becomes
        // 5. Zero targets never reach here, because the bitmap decoders send them to the
        // size-based branch.
        if (inSampleSize <= 1) {
            inSampleSize = 1;
        } else if (!((float) bigInSampleSize / desiredLen <= 0.75f)) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * read int value from fis
     *
     * @param fis FileInputStream to be read
     * @return int value, -1 represent read error
     */
    public final int readIntFromFile(FileInputStream fis) {
        // Reads four bytes least significant first, mirroring writeIntToFile: bytes 0x10 0x27 0x00
        // 0x00 give 10000. A null stream or a read exception returns -1.
        if (fis == null) {
            return -1;
        }
        int ret = 0;
        byte[] lenContainer = new byte[4];
        try {
            // The read count is not used. At end of stream the buffer stays zeroed and the result
            // is 0, which the decrypters treat as a length to derive from the file size when it is
            // the header, and as a failure when it is a block length.
            fis.read(lenContainer);

            // & 0xFF stops a negative byte from sign-extending into the higher bits before the
            // shift and OR.
            ret |= (lenContainer[0] & 0xFF) << 0;
            ret |= (lenContainer[1] & 0xFF) << 8;
            ret |= (lenContainer[2] & 0xFF) << 16;
            ret |= (lenContainer[3] & 0xFF) << 24;
        } catch (IOException e) {
            ret = -1;
            e.printStackTrace();
            Logger.logError("readIntValueToFile", "exception " + e.getMessage());
        }
        return ret;
    }

    /**
     * Returns false for a null stream, so a caller whose stream failed to open fails here as well.
     */
    public final boolean writeIntToFile(int length, FileOutputStream fos) {
        if (fos == null) {
            return false;
        }
        try {
            // FileOutputStream.write(int) keeps only the low 8 bits, so the four calls emit the
            // int little-endian: 70000 (0x00011170) is written as 0x70 0x11 0x01 0x00.
            fos.write(length);
            fos.write(length >> 8);
            fos.write(length >> 16);
            fos.write(length >> 24);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("writeIntValueToFile", "exception " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * function to decrypt a file whose header holds the plain length and whose blocks
     * each start with their encrypted length; a zero header means the length is derived
     * from the size of the encrypted file.
     * @param encFilePath local path of encrypted file
     * @param decFilePath local path of decrypted file
     * @param encKeyHashCode key
     * @param decryptor re-encrypts every decrypted block before it is written
     * @param cb listener of this call
     * @return true means success
     */
    public boolean decryptFileWithDecryptor(String encFilePath, String decFilePath, String encKeyHashCode, FileCrypto decryptor, FileCryptoListener cb) {
        // Turns a framed file into the format produced by the supplied FileCrypto. Each block goes
        // through cipher.decryptByKey with no mode, then through decryptor.encryptBytesWithMode
        // with the block's position mode, and the result is written to decFilePath.
        int ret = 0, blockNum;

        //encFile is the file encrypted file to be decrypted
        File fileEncSrc = new File(encFilePath);

        //decFile is the file decrypted file to write to.
        File fileDecDest = new File(decFilePath);

        // Creating the parent directory first lets FileOutputStream open a path inside a folder
        // that does not exist yet.
        String paraentPath = fileDecDest.getParent();
        FileUtils.ensureDir(paraentPath);

        FileInputStream fis = null;
        FileOutputStream fos = null;
        // A missing source finishes the listener with 1 and broadcasts action_file_not_exist
        // before returning. No output stream has been opened yet, so no file is created or
        // deleted.
        if (!fileEncSrc.exists()) {
            ret = 1;
            if (cb != null) {
                cb.onFinished(ret);
            }
            Logger.logError("decryptFile", "a Src file not exist");

            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return false;
        }

        try {
            fis = new FileInputStream(fileEncSrc);
            fos = new FileOutputStream(fileDecDest);
        } catch (Exception e) {
            e.printStackTrace();

            // remember that writing to the storage failed
            PreferenceStore.putBoolean2("SDCardWrite", true, UserSession.getInstance().getAppContext());

            Logger.logError("decryptFile", "Open fileStream Failed " + e.getMessage());
            ret = 1;
        }
        if (fis == null || fos == null) {
            ret = 1;
            Logger.logError("decryptFile", "fileStream is null");
        }

        //encSrcLen is the plain length read from the header
        int encSrcLen = 0;
        if (ret == 0) {
            // The header is read without any key type check, so the input is expected in the
            // framed layout.
            encSrcLen = readIntFromFile(fis);
            if (encSrcLen == 0) {
                // derive the length from the size of the encrypted file
                int srcFileLen = (int) fileEncSrc.length() - 1;
                // The size-based estimate counts one extra byte per 65536-byte block, and a
                // partial block adds just 1, enough to raise blockNum by one. Example: a
                // 200000-byte file gives 199999 / 65537 = 3, so 196608, plus 1 for the remainder
                // of 3388, which makes 196609 and 4 blocks.
                encSrcLen = (srcFileLen / 65537) * 65536;
                if (srcFileLen % 65537 > 0) {
                    encSrcLen++;
                }
            }

            // Ceiling division: a length of 150000 gives (150000 + 65535) / 65536 = 3 blocks. A
            // length of 0 or the -1 from a failed header read gives 0 blocks, which fails.
            blockNum = (encSrcLen + 65536 - 1) / 65536;
            if (blockNum == 0) {
                ret = 1;
                Logger.logError("decryptFile", "Failed : block num is 0");
            }
        }
        else {
            blockNum = 0;

        }

        byte[] encSrcBuffer = null, decDstBuffer = null;
        byte[] encDestBuffer = null;
        int encMode = 3;
        int srcLen = 0;
        // The block buffer is reallocated only when a block's stored length differs from the
        // previous one, so runs of equal-length blocks share one array.
        int last_srcLen = 0;
        if (blockNum > 0 && ret == 0) {
            for (int i = 0; i < blockNum; i++) {
                if (cb != null && cb.isCancelled()) {
                    // cancel operation
                    ret = 1;
                    Logger.logError("decryptFile", "cb error");
                    break;
                }
                srcLen = readIntFromFile(fis);

                if (srcLen > 0) {
                    // save block len since we don't want to create a new buffer every time
                    if (srcLen !=  last_srcLen)  {

                        // Lengths above a plain 65536-byte block are accepted, but anything over
                        // 50 MiB (52428800 bytes) fails before the allocation, so a corrupt length
                        // prefix cannot ask for a huge array.
                        if ( srcLen > 65536 ) {

                            if ( srcLen > 50*1024*1024 )  {
                                Logger.logError("decryptFile - buffer size incorrect", "srcFile " + encFilePath + ", blockLen = " + srcLen + ", blockNum = " + blockNum);
                                ret = 1;
                                break;
                            }
                        }
                    	encSrcBuffer = new byte[srcLen];
                    	last_srcLen = srcLen;
                	}

                    if (encSrcBuffer != null) {
                        try {
                            int readRet = fis.read(encSrcBuffer);
                            if (readRet == -1) {
                                Logger.logError("decryptFile", "Failed : read file return -1");
                                ret = 1;
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.logError("decryptFile", "read file Failed " + e.getMessage());
                            ret = 1;
                            break;
                        }

                        // determine encrypt mode: 1 first, 2 middle, 3 last, 4 the only block
                        if (blockNum == 1)  {
                            encMode = 4;
                        }
                        else if (blockNum >= 2) {
                            if (i == 0) {
                                encMode = 1;
                            }
                            else if (i == blockNum - 1) {
                                encMode = 3;
                            }
                            else {
                                encMode = 2;
                            }
                        }

                        // The mode goes only to decryptor, not to the cipher here, so each written
                        // block is the decryptor's encryption of the plain bytes rather than plain
                        // data.
                        decDstBuffer = cipher.decryptByKey(encSrcBuffer, encKeyHashCode);

                        if (decDstBuffer != null) {
                            try {
                                encDestBuffer = decryptor.encryptBytesWithMode(decDstBuffer, encKeyHashCode, encMode);
                                fos.write(encDestBuffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                                ret = 1;
                                Logger.logError("decryptFile", "write file Failed " + e.getMessage());
                                break;
                            }
                        } else {
                            ret = 1;
                            Logger.logError("decryptFile", "decrypt failed");
                            break;
                        }
                    }
                    // Progress is reported after each block with the total block count and the
                    // zero-based index, so the last call passes blockNum - 1.
                    if (cb != null) {
                        cb.onProgress(blockNum, i);
                    }
                } else {
                    ret = 1;
                    Logger.logError("decryptFile", "Failed : block len <= 0");
                    break;
                }
            }
        }

        // The streams are closed on every path past the open. A failed close counts as failure and
        // leads to the output being deleted.
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                Logger.logError("decryptFile", "fis close exception " + e.getMessage());
                ret = 1;
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.logError("decryptFile", "fos close exception " + e.getMessage());
                ret = 1;
            }
        }

        if (cb != null) {
            cb.onFinished(ret);
        }

        if (ret == 0) {
            return true;
        } else {
            // Any failure, cancellation included, deletes the output, so a half-converted file is
            // not kept.
            FileUtils.deleteFile(fileDecDest);
            return false;
        }
    }

    public byte[] decryptBytes(byte[] encBuffer, int keyHashCode) {
        // The int key becomes its decimal string, the same conversion the int-key encrypt methods
        // use, so decryptBytes reverses encryptBytes called with the same int.
        return cipher.decryptByKey(encBuffer, String.valueOf(keyHashCode));
    }

    public byte[] decryptBytesWithKey(byte[] encBuffer, String keyHashCode) {
        return cipher.decryptByKey(encBuffer, keyHashCode);
    }

    public byte[] decryptBytesWithIv(byte[] encBuffer, byte[] keyHashCode) {
        // The byte array is handed to decryptEcb unchanged, with no string conversion and no
        // KeyManager lookup. encryptBytesWithIv is its counterpart.
        return cipher.decryptEcb(encBuffer, keyHashCode);
    }

    public byte[] decryptBytesDefault(byte[] encBuffer) {
        // decryptTempKey takes no key from the caller and reverses what encryptTempKey produced.
        return cipher.decryptTempKey(encBuffer);
    }

    public boolean decryptFile(String encFilePath, String decFilePath, int keyHashCode) {
        // Runs without a listener, so only the boolean reports the outcome.
        return decryptFileIntern(encFilePath, decFilePath, String.valueOf(keyHashCode), null);
    }

    public boolean decryptFileWithCallback(String encFilePath, String decFilePath, int keyHashCode, FileCryptoListener cb) {
        // Same as decryptFile but forwards cb for cancellation, progress and the final onFinished
        // code.
        return decryptFileIntern(encFilePath, decFilePath, String.valueOf(keyHashCode), cb);
    }

    /**
     * function to decrypt a file; with key type 1 the header holds the plain length and
     * every block starts with its encrypted length, with key type 2 the blocks are 64k.
     * @param encFilePath local path of encrypted file
     * @param decFilePath local path of decrypted file
     * @param encKeyHashCode key
     * @return true means success
     */
    public boolean decryptFileWithKey(String encFilePath, String decFilePath, String encKeyHashCode) {
        // encKeyHashCode is already a String, so String.valueOf returns it unchanged, except that
        // a null key becomes the text "null".
        return decryptFileIntern(encFilePath, decFilePath, String.valueOf(encKeyHashCode), null);
    }

    /**
     * Core file decrypter behind decryptFile, decryptFileWithCallback and decryptFileWithKey, and
     * through them the bitmap decoders. The KeyManager key type picks the layout: 1 reads the
     * header and a length before each block, 2 treats the whole file as bare 65536-byte blocks,
     * and any other value yields zero blocks and fails.
     */
    public final boolean decryptFileIntern(String encFilePath, String decFilePath, String keyHashCode, FileCryptoListener cb) {
        int ret = 0, srcLen, blockNum;

        //encFile is the file encrypted file to be decrypted
        File fileEncSrc = new File(encFilePath);

        //decFile is the file decrypted file to write to.
        File fileDecDest = new File(decFilePath);

        // Unlike decryptFileWithDecryptor, a null parent, as for a bare file name, is logged
        // instead of passed to ensureDir.
        String paraentPath = fileDecDest.getParent();
        if (paraentPath != null)
            FileUtils.ensureDir(paraentPath);
        else
            Logger.logInfo("LocalCrypto", "file_dest parent path error");


        FileInputStream fis = null;
        FileOutputStream fos = null;
        // A missing source is reported to the listener and by broadcast before any output stream
        // exists, so no file is left behind.
        if (!fileEncSrc.exists()) {
            ret = 1;
            if (cb != null) {
                cb.onFinished(ret);
            }
            Logger.logError("decryptFile", "Src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return false;
        }

        try {
            fis = new FileInputStream(fileEncSrc);
            fos = new FileOutputStream(fileDecDest);
        } catch (Exception e) {
            e.printStackTrace();

            // remember that writing to the storage failed
	        PreferenceStore.putBoolean2("SDCardWrite", true, UserSession.getInstance().getAppContext());

            Logger.logError("decryptFile", "Open fileStream Failed " + e.getMessage());
            ret = 1;
        }
        if (fis == null || fos == null) {
            ret = 1;
            Logger.logError("decryptFile", "fileStream is null");
        }

        KeyManager localKey = new KeyManager();
        // The key type is fetched even when the streams failed to open, but it is used only while
        // ret is still 0.
        int keyType = localKey.fetchKeyParts(null, null, keyHashCode);

        if (ret == 0) {
            if (keyType == 1) {
                srcLen = readIntFromFile(fis);
                if (srcLen == 0) {
                    // derive the length from the size of the encrypted file
                    int srcFileLen = (int) fileEncSrc.length() - 1;
                    srcLen = (srcFileLen / 65537) * 65536;
                    if (srcFileLen % 65537 > 0) {
                        srcLen++;
                    }
                }
            } else if (keyType == 2){
                // With key type 2 the file size itself is the plain length, so the file is taken
                // to hold no header or prefixes, and each encrypted block is taken to be as long
                // as its plain block.
                srcLen = (int) fileEncSrc.length();
            } else {
                // unknown key type
                srcLen = 0;
            }

            blockNum = (srcLen + 65536 - 1) / 65536;
            if (blockNum == 0) {
                ret = 1;
                Logger.logError("decryptFile", "Failed : block num is 0");
            }
        }
        else {
            blockNum = 0;
            srcLen = 0;
        }

        byte[] encSrcBuffer = null, decDstBuffer = null;
        int encMode = 3;
        int blockLen = 0;
        int last_blockLen = 0;
        if (blockNum > 0 && ret == 0) {
            for (int i = 0; i < blockNum; i++) {
                if (cb != null && cb.isCancelled()) {
                    // cancel operation
                    ret = 1;
                    Logger.logError("decryptFile", "cb error");
                    break;
                }
                // Key type 1 takes each block length from its prefix. Key type 2 uses 65536 for
                // all blocks but the last, which gets srcLen % 65536, or a full 65536 when that is
                // 0. Example: 150000 bytes reads 65536, 65536 and 18928.
                if (keyType == 1) {
                    blockLen = readIntFromFile(fis);
                } else if (keyType == 2){
                    if (i == blockNum - 1) {
                        int lastBlockLen = srcLen % 65536;
                        if (lastBlockLen > 0) {
                            blockLen = lastBlockLen;
                        }
                        else {
                            blockLen = 65536;
                        }
                    } else {
                        blockLen = 65536;
                    }
                }

                if (blockLen > 0) {
                    // save block len since we don't want to create a new buffer every time
                    if (blockLen !=  last_blockLen)  {

                        // Same 50 MiB ceiling as decryptFileWithDecryptor, checked before the
                        // buffer is allocated so a corrupt prefix fails cleanly.
                        if ( blockLen > 65536 ) {

                            if ( blockLen > 50*1024*1024 )  {
                                Logger.logError("decryptFile - buffer size incorrect", "srcFile " + encFilePath + ", blockLen = " + blockLen + ", blockNum = " + blockNum);
                                ret = 1;
                                break;
                            }
                        }
                    	encSrcBuffer = new byte[blockLen];
                    	last_blockLen = blockLen;
                	}

                    if (encSrcBuffer != null) {
                        try {
                            int readRet;
                            readRet = fis.read(encSrcBuffer);
                            if (readRet == -1) {
                                Logger.logError("decryptFile", "Failed : read file return -1");
                                ret = 1;
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.logError("decryptFile", "read file Failed " + e.getMessage());
                            ret = 1;
                            break;
                        }

                        // determine encrypt mode: 1 first, 2 middle, 3 last, 4 the only block
                        if (blockNum == 1)  {
                            encMode = 4;
                        }
                        else if (blockNum >= 2) {
                            if (i == 0) {
                                encMode = 1;
                            }
                            else if (i == blockNum - 1) {
                                encMode = 3;
                            }
                            else {
                                encMode = 2;
                            }
                        }

                        // Here the position mode goes to the cipher, and the plain result is
                        // written straight to the output.
                        decDstBuffer = cipher.decryptByKeyMode(encSrcBuffer, keyHashCode, encMode);

                        if (decDstBuffer != null) {
                            try {
                                fos.write(decDstBuffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                                ret = 1;
                                Logger.logError("decryptFile", "write file Failed " + e.getMessage());
                                break;
                            }
                        } else {
                            ret = 1;
                            Logger.logError("decryptFile", "decrypt failed");
                            break;
                        }
                    }
                    // Reported after each block is written, with blockNum and the zero-based
                    // index.
                    if (cb != null) {
                        cb.onProgress(blockNum, i);
                    }
                }
                else {
                    ret = 1;
                    Logger.logError("decryptFile", "Failed : block len <= 0");
                    break;
                }
            }
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (Exception e) {
                Logger.logError("decryptFile", "fis close exception " + e.getMessage());
                ret = 1;
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.logError("decryptFile", "fos close exception " + e.getMessage());
                ret = 1;
            }
        }

        if (cb != null) {
            cb.onFinished(ret);
        }

        if (ret == 0) {
            return true;
        } else {
            // The output is deleted on any failure, so when this returns false the bitmap
            // decoders' temporary file is already gone.
            FileUtils.deleteFile(fileDecDest);
            return false;
        }
    }

    /**
     * decrypts an image file to a temporary file and decodes it.
     * @param filePath
     * @param desiredWidth
     * @param desiredHeight
     * @param encryptPwd
     * @return null if any error happens
     */
    public synchronized Bitmap decryptBitmap(String filePath, int desiredWidth, int desiredHeight, String encryptPwd) {

        // A null path returns null at once, without the missing-file broadcast that an absent file
        // triggers below.
        if (filePath == null) {
            return null;
		}

        File fileSrcEnc = new File(filePath);
        if (!fileSrcEnc.exists()) {
            Logger.logError("decryptPic", "l src file not exists");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
    		return null;
    	}

        Bitmap bp = null;
        int ret = 0;
        String timeString = System.currentTimeMillis() + "";
        // The plain image goes next to the encrypted file, named with the current time in
        // milliseconds plus .tmp. getParentFile must not be null, so filePath needs a directory
        // part.
        String fileName = fileSrcEnc.getParentFile().getPath() + "/" + timeString + ".tmp";

        // On failure decryptFileIntern has already removed the temp file. On success it is removed
        // at the end of this method, so no plain copy remains once the method returns.
        if (!decryptFileWithKey(filePath, fileName, encryptPwd)) {
            ret = 1;
        }
        // EXIF orientation is read from the plain temp file even when decryption failed, but it is
        // used only after a successful decode.
        int orientation = BitmapUtils.getExifRotation(fileName);
        FileInputStream fis = null;
        if (ret == 0) {
            try {
                fis = new FileInputStream(fileName);
            } catch (FileNotFoundException e) {
                Logger.logError("decryptPic", "file stream exception " + e.getMessage());
                ret = 1;
            }
        }
        FileInputStream fisEnc = null;
        if (ret == 0) {
            // A zero target size switches to a sample rate from the encrypted file's size: (bytes
            // / 716800) * 2, clamped to 1..10. Example: 2000000 bytes gives 2 * 2 = 4, and any
            // file under 716800 bytes gives 0, raised to 1.
            if (desiredHeight == 0 || desiredWidth == 0) {
                try {
                    fisEnc = new FileInputStream(fileSrcEnc);
                    // Nothing has been read from fisEnc yet, so available() reports the whole file
                    // size here.
                    long availableLength = fisEnc.available();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int sampleRate = (int) ((availableLength) / 716800) * 2;
                    if (sampleRate < 1) {
                        sampleRate = 1;
                    }
                    if (sampleRate > 10) {
                        sampleRate = 10;
                    }
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = sampleRate;
                    options.inPurgeable = true;
                    options.inJustDecodeBounds = false;

                    // The image is decoded from fis, the plain temp file, because fisEnc serves
                    // only for the size. The decoded bitmap is then replaced by its rotation for
                    // the EXIF orientation.
                    bp = BitmapFactory.decodeStream(fis, null, options);
                    bp = BitmapUtils2.rotateBitmap(bp, orientation);
                } catch (Throwable e) {
                    Logger.logError("decryptPic", "0 bitmap handle exception " + e.getMessage());
                    e.printStackTrace();
                }
                finally {
                	if (fisEnc != null) {
                		try {
                			fisEnc.close();
						} catch (Exception e) {
						}
                	}
                }
                // A decode or rotation error is caught as Throwable, including OutOfMemoryError,
                // and shows up here as a null bitmap, which fails the call.
                if (bp == null) {
                    Logger.logError("decryptPic", "0 bitmap == null after handle exception");
                    ret = 1;
                }

            } else {
                // With a target size, a bounds-only decode of the temp file reads its real
                // dimensions, and outWidth and outHeight of -1 mean that decode failed.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);
                int width = options.outWidth;
                int height = options.outHeight;
                if (height != -1 && width != -1) {
                    // Arguments follow calcInSampleSize's own order: width, height, then
                    // desiredHeight and desiredWidth.
                    options.inSampleSize = calcInSampleSize(width, height, desiredHeight, desiredWidth);
                    options.inPurgeable = true;
                    options.inJustDecodeBounds = false;
                    try {
                        bp = BitmapFactory.decodeStream(fis, null, options);
                        bp = BitmapUtils2.rotateBitmap(bp, orientation);
                    } catch (Throwable e) {
                        Logger.logError("decryptPic", "1 bitmap handle exception " + e.getMessage());
                        e.printStackTrace();
                    }
                    if (bp == null) {
                        Logger.logError("decryptPic", "1 bitmap == null after handle exception");
                        ret = 1;
                    }
                } else {
                    Logger.logError("decryptPic", "options incorrect");
                    ret = 1;
                }
            }
            // fis is closed whichever branch ran. A close error is only printed, because the
            // bitmap is already decoded.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The temp file is removed on success and failure alike, so the plain image does not stay
        // beside the encrypted one.
        File tmpFile = new File(fileName);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        if (ret == 0) {
            return bp;
        }
        return null;
    }

    public synchronized Bitmap decryptBitmapWithKey(String filePath, int desiredWidth, int desiredHeight, int keyHashCode) {
        // The int key becomes its decimal string before the shared decode path runs.
        return decryptBitmapIntern(filePath, desiredWidth, desiredHeight, String.valueOf(keyHashCode));
    }

    /**
     * decrypts an image file to a temporary file and decodes it.
     */
    public synchronized Bitmap decryptBitmapIntern(String filePath, int desiredWidth, int desiredHeight, String keyHashCode) {

        // Follows decryptBitmap step for step, except in the zero-size branch, where fisEnc is
        // closed right after its size is taken and the divisor is 204800.
        if (filePath == null) {
            return null;
		}

        File fileSrcEnc = new File(filePath);
        if (!fileSrcEnc.exists()) {
            Logger.logError("decryptPic", "d src file not exists");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
    		return null;
    	}
        
        Bitmap bp = null;
        int ret = 0;
        String timeString = System.currentTimeMillis() + "";
        String fileName = fileSrcEnc.getParentFile().getPath() + "/" +timeString + ".tmp";

        if (!decryptFileWithKey(filePath, fileName, keyHashCode)) {
            ret = 1;
        }
        int orientation = BitmapUtils.getExifRotation(fileName);
        FileInputStream fis = null;
        if (ret == 0) {
            try {
                fis = new FileInputStream(fileName);
            } catch (FileNotFoundException e) {
                Logger.logError("decryptPic", "file stream exception " + e.getMessage());
                ret = 1;
            }
        }
        FileInputStream fisEnc = null;
        if (ret == 0) {
            if (desiredHeight == 0 || desiredWidth == 0) {
                try {
                    fisEnc = new FileInputStream(fileSrcEnc);
                    long length = fisEnc.available();
                    fisEnc.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Example: 500000 bytes gives (500000 / 204800) * 2 = 4, 300000 gives 2, and
                    // anything under 204800 is raised to 1. The rate is capped at 10.
                    int sampleRate = (int) ((length) / 204800) * 2;
                    if (sampleRate < 1) {
                        sampleRate = 1;
                    }
                    if (sampleRate > 10) {
                        sampleRate = 10;
                    }

                    options.inJustDecodeBounds = true;
                    options.inSampleSize = sampleRate;
                    options.inPurgeable = true;
                    options.inJustDecodeBounds = false;
                    bp = BitmapFactory.decodeStream(fis, null, options);
                    bp = BitmapUtils2.rotateBitmap(bp, orientation);
                } catch (Throwable e) {
                    Logger.logError("decryptPic", "0 bitmap handle exception " + e.getMessage());
                    e.printStackTrace();
                }
                if (bp == null) {
                    ret = 1;
                    Logger.logError("decryptPic", "0 bitmap == null after handle exception");
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);
                int width = options.outWidth;
                int height = options.outHeight;
                if (height != -1 && width != -1) {
                    options.inSampleSize = calcInSampleSize(width, height, desiredHeight, desiredWidth);
                    options.inPurgeable = true;
                    options.inJustDecodeBounds = false;
                    try {
                        bp = BitmapFactory.decodeStream(fis, null, options);
                        bp = BitmapUtils2.rotateBitmap(bp, orientation);
                    } catch (Throwable e) {
                        Logger.logError("decryptPic", "1 bitmap handle exception " + e.getMessage());
                        e.printStackTrace();
                    }
                    if (bp == null) {
                        ret = 1;
                        Logger.logError("decryptPic", "1 bitmap == null after handle exception");
                    }
                } else {
                    Logger.logError("decryptPic", "options incorrect");
                    ret = 1;

                }

            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        File tmpFile = new File(fileName);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        if (ret == 0) {
            return bp;
        }
        return null;
    }

    /**
     * function to decrypt a file into memory; with key type 1 the header holds the plain
     * length and every block starts with its encrypted length, with key type 2 the blocks are 64k.
     * @param encFilePath local path of encrypted file
     * @param encKeyHashCode key
     * @return the decrypted bytes, null on failure
     */
    public byte[] decryptPicToBytes(String encFilePath, String encKeyHashCode) {
        // Uses decryptFileIntern's layout rules but copies each block's plain output into one
        // array of srcLen bytes at offset i * 65536. Every block except the last is therefore
        // expected to decrypt to exactly 65536 bytes.
        int ret = 0, srcLen, blockNum;
        File fileSrcEnc = new File(encFilePath);
        byte[] bTmpByte;
        FileInputStream fisEnc;
        if (!fileSrcEnc.exists()) {
            Logger.logError("decryptPicToByte", "src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return null;
        }
        try {
            fisEnc = new FileInputStream(fileSrcEnc);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.logError("decryptPicToByte", "file stream exception " + e.getMessage());
            return null;
        }

        KeyManager localKey = new KeyManager();
        // Key type 1 reads the header, key type 2 uses the file size, and any other type gives 0
        // and returns null below.
        int keyType = localKey.fetchKeyParts(null, null, encKeyHashCode);


        if (keyType == 1) {
            srcLen = readIntFromFile(fisEnc);
            if (srcLen == 0) {
                // derive the length from the size of the encrypted file
                int srcFileLen = (int) fileSrcEnc.length() - 1;
                srcLen = (srcFileLen / 65537) * 65536;
                if (srcFileLen % 65537 > 0) {
                    srcLen++;
                }
            }
        } else if (keyType == 2){
            srcLen = (int) fileSrcEnc.length();
        } else {
            // unknown key type
            srcLen = 0;
        }

        // A length of 0 or less ends the call here, before srcLen is used to size the output
        // array, and the stream is closed first.
        if (srcLen <= 0) {
            Logger.logError("decryptPicToByte", "srcFileLen <= 0");
            try {
                fisEnc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        blockNum = (srcLen + 65536 - 1) / 65536;
        if (blockNum == 0) {
            ret = 1;
            Logger.logError("decryptPicToByte", "blockNum == 0");
        }


        int readLen;
        // The output array is exactly srcLen bytes: the header length for key type 1, the file
        // size for key type 2.
        byte[] bdecDstBuffer = new byte[srcLen];
        byte[] encSrcBuffer = null;
        int encMode = 3;
        int blockLen = 0, last_blockLen = 0;
        if (blockNum > 0 && ret == 0) {
            for (int i = 0; i < blockNum; i++) {

                // No listener is taken here, so there is no cancellation check or progress report
                // per block.
                if (keyType == 1) {
                    blockLen = readIntFromFile(fisEnc);
                } else if (keyType == 2){
                    if (i == blockNum - 1) {
                        int lastBlockLen = srcLen % 65536;
                        if (lastBlockLen > 0) {
                            blockLen = lastBlockLen;
                        }
                        else {
                            blockLen = 65536;
                        }
                    } else {
                        blockLen = 65536;
                    }
                }

                if (blockLen <= 0) {
                    ret = 1;
                    Logger.logError("decryptPicToByte", "blockLen <= 0");
                    break;
                }

                // save block len since we don't want to create a new buffer every time
                if (blockLen !=  last_blockLen)  {
                	encSrcBuffer = new byte[blockLen];
                	last_blockLen = blockLen;
            	}

                if (encSrcBuffer != null) {
                    try {
                        readLen = fisEnc.read(encSrcBuffer);
                        if (readLen == -1) {
                            Logger.logError("decryptPicToByte", "readRet == -1");
                            ret = 1;
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ret = 1;
                        Logger.logError("decryptPicToByte", "read exception " + e.getMessage());
                        break;
                    }
                    // determine encrypt mode: 1 first, 2 middle, 3 last, 4 the only block
                    if (blockNum == 1)  {
                        encMode = 4;
                    }
                    else if (blockNum >= 2) {
                        if (i == 0) {
                            encMode = 1;
                        }
                        else if (i == blockNum - 1) {
                            encMode = 3;
                        }
                        else {
                            encMode = 2;
                        }
                    }
                    bTmpByte = cipher.decryptByKeyMode(encSrcBuffer, encKeyHashCode, encMode);
                    if (bTmpByte != null) {
                        // Example: with 150000 plain bytes the blocks land at offsets 0, 65536 and
                        // 131072, and the last fills 18928 bytes.
                        System.arraycopy(bTmpByte, 0, bdecDstBuffer, i * 65536, bTmpByte.length);
                    } else {
                        ret = 1;
                        Logger.logError("decryptPicToByte", "decRetByte == null");
                        break;
                    }
                }

            }
        }
        try {
            fisEnc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ret only ever holds 0 or 1 here. On 1 the partly filled array is dropped and null is
        // returned.
        if (ret == 1) {
            return null;
        } else {
            return bdecDstBuffer;
        }
    }

    public String decryptText(String srcString, int keyHashCode) {
        // The int key becomes its decimal string, as in encryptText, so the two pair up for the
        // same int.
        return decryptTextWithKey(srcString, String.valueOf(keyHashCode));
    }

    public String decryptTextLong(String srcString, long keyHashCode) {
        // A long key is turned into its decimal string the same way, so an int and a long of equal
        // value give the same key string.
        return decryptTextWithKey(srcString, String.valueOf(keyHashCode));
    }

    /**
     * Reverses encryptTextWithKey: URL-safe Base64 decode, decryptByKey, then a String in the
     * default charset. Null, empty or undecodable input and a null cipher result all give "".
     */
    public String decryptTextWithKey(String srcString, String keyHashCode) {
        String decStr = "";
        if (srcString == null) {
            return decStr;
        }
        if (srcString.length() == 0) {
            return decStr;
        }
        byte[] bSrcContent;
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad characters or
            // padding, and that case is logged at debug level and returns "".
            bSrcContent = Base64.decode(srcString, Base64.URL_SAFE);
        } catch (IllegalArgumentException ex) {
            Logger.logDebug("local crypto decryptText", ex.getMessage());
            return "";
        }
        byte[] bDstBuffer = cipher.decryptByKey(bSrcContent, keyHashCode);
        if (bDstBuffer != null) {
            decStr = new String(bDstBuffer);
        }
        return decStr;
    }

    /**
     * Counterpart of encryptTextDefault. It follows decryptTextWithKey step by step but calls
     * decryptTempKey, so no key is passed.
     */
    public String decryptTextDefault(String srcString) {
        String decStr = "";
        if (srcString == null) {
            return decStr;
        }
        if (srcString.length() == 0) {
            return decStr;
        }
        byte[] bSrcContent;
        try {
            bSrcContent = Base64.decode(srcString, Base64.URL_SAFE);
        } catch (IllegalArgumentException ex) {
            Logger.logDebug("local crypto decryptText", ex.getMessage());
            return "";
        }
        byte[] bDstBuffer = cipher.decryptTempKey(bSrcContent);
        if (bDstBuffer != null) {
            decStr = new String(bDstBuffer);
        }
        return decStr;
    }

    public Bitmap decryptThumbnail(String encFilePath, int desiredWidth, int desiredHeight, int keyHashCode) {
        // The int key becomes its decimal string. The size arguments are passed along but are not
        // used for decoding.
        return decryptThumbnailIntern(encFilePath, desiredWidth, desiredHeight, String.valueOf(keyHashCode));
    }

    public Bitmap decryptThumbnailIntern(String encFilePath,
            int desiredWidth, int desiredHeight, String keyHashCode) {
        Bitmap bp = null;
        // decryptThumbnailToBytes does not use the desired size, so the bitmap decodes at full
        // resolution. An OutOfMemoryError is logged and followed by a garbage collection request,
        // and null is returned.
        byte[] bTmpByte = decryptThumbnailToBytes(encFilePath, desiredWidth, desiredHeight, keyHashCode);
        if (bTmpByte != null) {
            try {
                bp = BitmapFactory.decodeByteArray(bTmpByte, 0, bTmpByte.length);
            } catch (OutOfMemoryError e) {
                Logger.logError("LocalCrypto", "decryptThumb Out Of Memory Error length:" + bTmpByte.length + e.getLocalizedMessage());
                System.gc();
            }
        }
        return bp;
    }

    public byte[] decryptThumbnailToBytes(String encFilePath, int desiredWidth, int desiredHeight, String keyHashCode) {
        File fileSrcEnc = new File(encFilePath);
        if (!fileSrcEnc.exists()) {
            Logger.logError("decryptThumbToByte", "src file not exist");
            BroadcastSender.sendBroadcast("action_file_not_exist", UserSession.getInstance().getAppContext());
            return null;
        }
        try {
            // The whole file is read with one read call into an array of its full size and
            // decrypted in one piece, matching the single-block output of encryptThumbIntern.
            byte[] bdecDstBuffer = new byte[(int) fileSrcEnc.length()];
            FileInputStream fisEnc = new FileInputStream(fileSrcEnc);
            int readRet = fisEnc.read(bdecDstBuffer);
            fisEnc.close();
            // An empty file gives an empty array and a read count of 0, which is logged and
            // returns null.
            if (readRet > 0) {
                byte[] bTmpByte = decryptBytesWithKey(bdecDstBuffer, keyHashCode);
                return bTmpByte;
            } else {
                Logger.logError("decryptThumbToByte", "readRet <= 0");
            }
        } catch (Exception e) {
            Logger.logError("decryptThumbToByte", "exception " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public boolean encryptBytesToFile(byte[] srcBytes, String destFilePath, int keyHashCode) {
        // The int key becomes its decimal string before the shared path runs.
        return encryptBytesToFileWithKey(srcBytes, destFilePath, String.valueOf(keyHashCode));
    }

    /**
     * In-memory counterpart of encryptUriFileIntern: the same 65536-byte split, modes and key type
     * 1 framing, with blocks copied out of bytesSrc and no listener.
     */
    public boolean encryptBytesToFileWithKey(byte[] bytesSrc, String destFilePath, String keyHashCode) {
        if (bytesSrc == null) {
            return false;
        }
        int bytesSrcLen = bytesSrc.length;
        if (bytesSrcLen == 0) {
            return false;
        }
        File fileSaved = new File(destFilePath);

        FileOutputStream fos = null;
        int ret = 0;
        try {
            fos = new FileOutputStream(fileSaved);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = 1;
        }
        // If the stream failed to open, writeIntToFile also fails on the null stream, and both
        // block steps are skipped because ret is 1.
        if (fos == null) {
            ret = 1;
        }

        KeyManager localKey = new KeyManager();
        int keyType = localKey.fetchKeyParts(null, null, keyHashCode);

        // write orig file length to header if use int as key
        if (keyType == 1 && !writeIntToFile(bytesSrcLen, fos)) {
            ret = 1;
        }

        int encSrcLen, encDestLen;
        int blockLen;
        int blockNum;

        if (bytesSrcLen >= 65536) {
            blockLen = 65536;
            blockNum = bytesSrcLen / 65536;
        } else {
            blockNum = 0;
            blockLen = bytesSrcLen;
        }
        if (blockLen == 0) {
            ret = 1;
        }

        byte[] encSrcBuffer;
        byte[] encDestBuffer = null;
        int encMode = 3;
        if (blockNum > 0 && ret == 0) {
            encSrcBuffer = new byte[blockLen];
            for (int i = 0; i < blockNum; i++) {
                // Each full block is copied from offset i * 65536. With 200000 bytes blockNum is
                // 3, the copies start at 0, 65536 and 131072, and the 3392-byte remainder comes
                // from 196608.
                System.arraycopy(bytesSrc, i * 65536, encSrcBuffer, 0, 65536);

                if (blockLen != 0) {
                    // determine encrypt mode: 1 first, 2 middle, 3 last, 4 the only block
                    if (bytesSrcLen % 65536 == 0) {
                        if (i == 0 && blockNum == 1) {
                            encMode = 4;
                        } else if (blockNum >= 2) {
                            if (i == 0) {
                                encMode = 1;
                            } else if (i == blockNum - 1) {
                                encMode = 3;
                            } else {
                                encMode = 2;
                            }
                        }
                    } else {
                        // Same rule as in encryptUriFileIntern: with a remainder the full blocks
                        // get 1 and then 2, and only the remainder gets 3.
                        if (i == 0 && blockNum + 1 == 1) {
                            encMode = 4;
                        } else if (blockNum + 1 >= 2) {
                            if (i == 0) {
                                encMode = 1;
                            } else if (i == blockNum + 1 - 1) {
                                encMode = 3;
                            } else {
                                encMode = 2;
                            }
                        }
                    }

                    encDestBuffer = cipher.encryptByKeyMode(encSrcBuffer, keyHashCode, encMode);

                    if (encDestBuffer != null) {
                        encDestLen = encDestBuffer.length;
                        // write encrypted block length if use int as key
                        if (keyType == 1 && !writeIntToFile(encDestLen, fos)) {
                            ret = 1;
                            break;
                        }
                        try {
                            fos.write(encDestBuffer);
                        } catch (IOException e) {
                            ret = 1;
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        ret = 1;
                        break;
                    }
                } else {
                    ret = 1;
                    break;
                }
            }
        }

        int lastBlockLen = bytesSrcLen % 65536;
        if (lastBlockLen > 0 && ret == 0) {
            encSrcLen = lastBlockLen;
            encSrcBuffer = new byte[encSrcLen];
            // The remainder starts right after the last full block, at blockNum * 65536, and runs
            // to the end of bytesSrc.
            System.arraycopy(bytesSrc, blockNum * 65536, encSrcBuffer, 0, lastBlockLen);
            if (encSrcLen != 0) {
                // determine encrypt mode.
                if (blockNum == 0) {
                    encMode = 4;
                } else {
                    encMode = 3;
                }
                encDestBuffer = cipher.encryptByKeyMode(encSrcBuffer, keyHashCode, encMode);
                if (encDestBuffer != null) {
                    encDestLen = encDestBuffer.length;
                    // write encrypted block length if use int as key
                    if (keyType == 1 && !writeIntToFile(encDestLen, fos)) {
                        ret = 1;
                    } else {
                        try {
                            fos.write(encDestBuffer);
                        } catch (IOException e) {
                            ret = 1;
                            e.printStackTrace();
                        }
                    }
                } else {
                    ret = 1;
                }
            } else {
                ret = 1;
            }
        }

        // A failed close returns false at once. This method deletes nothing, so on any failure the
        // partly written file stays at destFilePath.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * call this function to encrypt bytes, encrypt operation will NOT be
     * executed in sub thread;
     *
     * @param srcBytes   the bytes to be encrypted
     * @param keyHashCode key hash code
     * @return the result bytes after encrypted
     */
    public byte[] encryptBytes(byte[] srcBytes, int keyHashCode) {
        // Encrypts in a single call with no blocks, header or mode. decryptBytes with the same int
        // key reverses it.
        return cipher.encryptByKey(srcBytes, String.valueOf(keyHashCode));
    }

    public byte[] encryptBytesWithKey(byte[] srcBytes, String keyHashCode) {
        // Same single-call encryption as encryptBytes but with the key string as given.
        // decryptBytesWithKey reverses it.
        return cipher.encryptByKey(srcBytes, keyHashCode);
    }

    public byte[] encryptBytesWithIv(byte[] srcBytes, byte[] keyHashCode) {
        // The byte array goes to encryptEcb unchanged, with no KeyManager lookup.
        // decryptBytesWithIv is its counterpart.
        return cipher.encryptEcb(srcBytes, keyHashCode);
    }

    /**
     * call this function to encrypt a file block by block.
     *
     * @param srcFilePath local path of source file
     * @param encFilePath local path of dest file, source file will be encrypted
     *                    to this path
     * @param keyHashCode key hash code
     * @return true means encrypt operation succeed
     */
    public boolean encryptFileToPath(String srcFilePath, String encFilePath,
            int keyHashCode) {
        // Same as encryptFile without a listener, so only the boolean reports cancellation-free
        // success or failure.
        return encryptUriFileIntern(srcFilePath, encFilePath, String.valueOf(keyHashCode), null, false);
    }

    /**
     * Lets callers follow and stop the file routines. isCancelled is polled before each block,
     * onProgress follows each block with the block total and zero-based index (full blocks only
     * when encrypting), and onFinished gets 0 for success or 1 for failure.
     */
    public interface FileCryptoListener {
        public void onProgress(int totalNum, int curProgress);

        public void onFinished(int retCode);

        public boolean isCancelled();
    }

}
