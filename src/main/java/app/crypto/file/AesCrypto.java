/*
 * Encrypts and decrypts byte arrays with AES-CBC through a native helper. The key and IV come from
 * KeyManager for a tag, or from the caller. In the tag-keyed calls, the mode argument picks the IV
 * and the split flag. Modes 1 and 2 also save the last ciphertext block in a per-thread buffer, so
 * the next call on the same thread continues the chain. A tag equal to TempKey in any case is
 * routed to the temp-key methods. Empty input and failures inside the crypto step are logged and
 * give null.
 */
package app.crypto.file;

import app.session.FileLog;
import app.crypto2.KeyManager;
import app.util.Logger;

import ws.cysano.im.model.local_crypto.NativeAESCrypto;

public class AesCrypto {
    /**
     * Last cipher block of the previous chained call, kept per thread: a file's blocks are chained
     * on one thread, and chains running on other threads at the same time do not mix.
     */
    private static final ThreadLocal<byte[]> chainIv = ThreadLocal.withInitial(() -> new byte[16]);

    /**
     * Native AES-CBC engine that every crypto call in this class delegates to, one per instance.
     */
    public NativeAESCrypto nativeCrypto;

    public AesCrypto() {
        nativeCrypto = new NativeAESCrypto();
    }

    /**
     * Mode 4 matches no case in the switch, so it uses the tag's own IV with the split flag on and
     * leaves the saved chain block untouched.
     */
    public byte[] encryptByKey(byte[] src, String tag) {
        return encryptByKeyMode(src, tag, 4);
    }

    /**
     * Mode 1 uses the tag's IV. Mode 2 continues from the saved block. Mode 3 starts from the
     * saved block without updating it. Any other value behaves like 4. A file encrypted as one
     * mode 1 call followed by mode 2 calls on the same thread is chained end to end. The tag is
     * dereferenced before the try, so a null tag throws instead of giving null.
     */
    public byte[] encryptByKeyMode(byte[] src, String tag, int mode) {
        if (src == null || src.length == 0) {
            Logger.logError("encrypt", "src empty!");
            FileLog.logStackTrace();
            return null;
        }
        if (tag.equalsIgnoreCase("TempKey")) {
            return encryptTempKey(src);
        }
        byte[] result = null;
        try {
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            KeyManager keyManager = new KeyManager();
            keyManager.fetchKeyPartsWithMd5(key, iv, tag);
            // This is the thread's own array, not a copy, so the arraycopy below changes what
            // later calls on this thread start from.
            byte[] defaultIv = chainIv.get();
            // modes 2 and 3 chain from the last block of the previous call
            boolean useSplitIv = true;
            switch (mode) {
                case 1:
                    useSplitIv = false;
                    break;
                case 2:
                    iv = defaultIv;
                    useSplitIv = false;
                    break;
                case 3:
                    iv = defaultIv;
                    break;
            }
            result = nativeCrypto.CBCSplitEncrypt(src, src.length, iv, key, 16,
                    useSplitIv);
            // Only modes 1 and 2 store the last 16 output bytes as the next start, so chained
            // calls must run in order on one thread.
            if (mode == 1 || mode == 2) {
                System.arraycopy(result, result.length - defaultIv.length, defaultIv, 0,
                        defaultIv.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("AES_CRYPTO", "encrypt failed!");
        }
        return result;
    }

    public byte[] encryptTempKey(byte[] src) {
        return null;
    }

    public byte[] decryptByKey(byte[] src, String tag) {
        return decryptByKeyMode(src, tag, 4);
    }

    /**
     * Mirror of encryptByKeyMode with the same mode table. Decryption must repeat the encryption's
     * modes in the same order, so each chunk starts from the block that preceded it.
     */
    public byte[] decryptByKeyMode(byte[] src, String tag, int mode) {
        if (src == null || src.length == 0) {
            Logger.logError("decrypt", "encrypted data empty!");
            FileLog.logStackTrace();
            return null;
        }
        if (tag.equalsIgnoreCase("TempKey")) {
            return decryptTempKey(src);
        }
        byte[] result = null;
        try {
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            KeyManager keyManager = new KeyManager();
            keyManager.fetchKeyPartsWithMd5(key, iv, tag);
            byte[] defaultIv = chainIv.get();
            // modes 2 and 3 chain from the last block of the previous call
            boolean useSplitIv = true;
            switch (mode) {
                case 1:
                    useSplitIv = false;
                    break;
                case 2:
                    iv = defaultIv;
                    useSplitIv = false;
                    break;
                case 3:
                    iv = defaultIv;
                    break;
            }
            result = nativeCrypto.CBCSplitDecrypt(src, src.length, iv, key, 16,
                    useSplitIv);
            // The saved block is taken from the input ciphertext, which is the same block the
            // encrypt side saved from its output, so both sides advance the chain alike.
            if (mode == 1 || mode == 2) {
                System.arraycopy(src, src.length - defaultIv.length, defaultIv, 0,
                        defaultIv.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("AES_CRYPTO", "decrypt failed!");
        }
        return result;
    }

    /**
     * Uses the caller's key and IV with the split flag on, passing key.length rather than a fixed
     * 16. Empty input or a null key or IV gives null.
     */
    public byte[] encryptWithKeyAndIv(byte[] src, byte[] key, byte[] iv) {
        if (src == null || src.length == 0) {
            Logger.logError("iosencrypt", "src empty!");
            FileLog.logStackTrace();
            return null;
        }
        if (key == null || iv == null) {
            Logger.logError("iosencrypt", "key or iv empty!");
            FileLog.logStackTrace();
            return null;
        }
        byte[] result = null;
        try {
            result = nativeCrypto.CBCSplitEncrypt(src, src.length, iv, key, key.length,
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] decryptWithKeyAndIv(byte[] src, byte[] key, byte[] iv) {
        if (src == null || src.length == 0) {
            Logger.logError("iosdecrypt", "encrypted data empty!");
            FileLog.logStackTrace();
            return null;
        }
        if (key == null || iv == null) {
            Logger.logError("iosdecrypt", "key or iv empty!");
            FileLog.logStackTrace();
            return null;
        }
        byte[] result = null;
        try {
            result = nativeCrypto.CBCSplitDecrypt(src, src.length, iv, key, key.length,
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] decryptTempKey(byte[] src) {
        return null;
    }

}
