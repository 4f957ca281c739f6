// Stand-in for the native AES library (JNI, not shipped here): the same AES modes computed with javax.crypto.
package ws.cysano.im.model.local_crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * encrypt/decrypt: AES-ECB with PKCS#7 padding. CBCSplitEncrypt/CBCSplitDecrypt: AES-CBC over one
 * block of a split buffer or file; the caller chains the IV (the last 16 cipher bytes of the block
 * before). The last flag (needIv, true for the last or only block) pads with PKCS#7; the other
 * blocks are whole multiples of 16 bytes and keep their length. Keys of 16, 24 or 32 bytes are
 * used as given, other lengths are zero-filled or cut to 16 bytes.
 */
public class NativeAESCrypto {

    public NativeAESCrypto() {
    }

    public byte[] encrypt(byte[] src, int srcLen, byte[] key, int keyLen) throws Exception {
        return ecb(Cipher.ENCRYPT_MODE, src, srcLen, key, keyLen);
    }

    public byte[] decrypt(byte[] src, int srcLen, byte[] key, int keyLen) throws Exception {
        return ecb(Cipher.DECRYPT_MODE, src, srcLen, key, keyLen);
    }

    public byte[] CBCSplitEncrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen,
            boolean needIv) throws Exception {
        return cbc(Cipher.ENCRYPT_MODE, src, srcLen, iv, key, keyLen, needIv);
    }

    public byte[] CBCSplitDecrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen,
            boolean needIv) throws Exception {
        return cbc(Cipher.DECRYPT_MODE, src, srcLen, iv, key, keyLen, needIv);
    }

    private static byte[] ecb(int mode, byte[] src, int srcLen, byte[] key, int keyLen)
            throws Exception {
        if (src == null || key == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, keySpec(key, keyLen));
        return cipher.doFinal(src, 0, Math.min(srcLen, src.length));
    }

    private static byte[] cbc(int mode, byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen,
            boolean last) throws Exception {
        if (src == null || key == null) {
            return null;
        }
        int len = Math.min(srcLen, src.length);
        // A block that is not a whole number of AES blocks can only be the padded one.
        boolean pad = last || (mode == Cipher.ENCRYPT_MODE && len % 16 != 0);
        Cipher cipher = Cipher.getInstance(pad ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
        cipher.init(mode, keySpec(key, keyLen), new IvParameterSpec(iv16(iv)));
        return cipher.doFinal(src, 0, len);
    }

    private static SecretKeySpec keySpec(byte[] key, int keyLen) {
        int n = Math.min(keyLen, key.length);
        byte[] k = (n == 16 || n == 24 || n == 32) ? Arrays.copyOf(key, n) : Arrays.copyOf(key, 16);
        return new SecretKeySpec(k, "AES");
    }

    private static byte[] iv16(byte[] iv) {
        return iv == null ? new byte[16] : Arrays.copyOf(iv, 16);
    }
}
