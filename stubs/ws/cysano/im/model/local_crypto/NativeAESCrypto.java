// Stand-in for the native AES library (JNI, not shipped here): the same AES modes computed with javax.crypto.
package ws.cysano.im.model.local_crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * encrypt/decrypt: AES-ECB with PKCS#7 padding (key wrapping; the length grows to whole blocks).
 * CBCSplitEncrypt/CBCSplitDecrypt: AES-CBC over one block of a buffer or file split in 64 KiB
 * parts, keeping its length, since the file readers re-split the encrypted file at the same
 * offsets. The caller chains the IV (the last 16 cipher bytes of the part before). Only the last
 * part (needIv true) may end in a partial AES block: it is closed by ciphertext stealing (CBC-CS3),
 * or, shorter than one AES block, by XOR with the encrypted IV. Keys of 16, 24 or 32 bytes are used
 * as given, other lengths are zero-filled or cut to 16 bytes.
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
        if (src == null || key == null) {
            return null;
        }
        return cbcEncrypt(Arrays.copyOf(src, Math.min(srcLen, src.length)), iv16(iv), keySpec(key, keyLen));
    }

    public byte[] CBCSplitDecrypt(byte[] src, int srcLen, byte[] iv, byte[] key, int keyLen,
            boolean needIv) throws Exception {
        if (src == null || key == null) {
            return null;
        }
        return cbcDecrypt(Arrays.copyOf(src, Math.min(srcLen, src.length)), iv16(iv), keySpec(key, keyLen));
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

    private static byte[] cbcEncrypt(byte[] p, byte[] iv, SecretKeySpec key) throws Exception {
        int n = p.length;
        int r = n % 16;
        if (r == 0) {
            return cbc(Cipher.ENCRYPT_MODE, p, iv, key);
        }
        if (n < 16) {
            return xor(p, block(Cipher.ENCRYPT_MODE, iv, key));
        }
        int m = n - r;
        byte[] c = cbc(Cipher.ENCRYPT_MODE, Arrays.copyOf(p, m), iv, key);
        byte[] lastFull = Arrays.copyOfRange(c, m - 16, m);
        byte[] tail = Arrays.copyOf(Arrays.copyOfRange(p, m, n), 16);
        byte[] x = block(Cipher.ENCRYPT_MODE, xor(tail, lastFull), key);
        byte[] out = new byte[n];
        System.arraycopy(c, 0, out, 0, m - 16);
        System.arraycopy(x, 0, out, m - 16, 16);
        System.arraycopy(lastFull, 0, out, m, r);
        return out;
    }

    private static byte[] cbcDecrypt(byte[] c, byte[] iv, SecretKeySpec key) throws Exception {
        int n = c.length;
        int r = n % 16;
        if (r == 0) {
            return cbc(Cipher.DECRYPT_MODE, c, iv, key);
        }
        if (n < 16) {
            return xor(c, block(Cipher.ENCRYPT_MODE, iv, key));
        }
        int m = n - r;
        byte[] x = Arrays.copyOfRange(c, m - 16, m);
        byte[] d = block(Cipher.DECRYPT_MODE, x, key);
        byte[] lastFull = new byte[16];
        System.arraycopy(c, m, lastFull, 0, r);
        System.arraycopy(d, r, lastFull, r, 16 - r);
        byte[] tail = xor(Arrays.copyOf(d, r), lastFull);
        byte[] head = new byte[m];
        System.arraycopy(c, 0, head, 0, m - 16);
        System.arraycopy(lastFull, 0, head, m - 16, 16);
        byte[] out = Arrays.copyOf(cbc(Cipher.DECRYPT_MODE, head, iv, key), n);
        System.arraycopy(tail, 0, out, m, r);
        return out;
    }

    private static byte[] cbc(int mode, byte[] data, byte[] iv, SecretKeySpec key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] block(int mode, byte[] data, SecretKeySpec key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /** a XOR b over the length of a (b at least as long). */
    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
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
