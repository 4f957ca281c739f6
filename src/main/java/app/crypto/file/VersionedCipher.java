/*
 * Builds and opens password-protected key blocks. Keys come from KeyManager.pbkdf2Bytes over a
 * password and an MD5-salted copy of it, and only a key size of 16 produces output. A block from
 * createCipherBundle holds derived password bytes, a key and an IV. verifyBlock accepts a password
 * only if the first part matches. Separate helpers read, add and strip a 10-byte Version header.
 */
package app.crypto.file;

import app.crypto2.KeyManager;
import app.crypto2.Md5Hasher;
import app.util.TextUtil;

import java.util.Arrays;

/**
 * Derives password based keys for key blocks and handles their version headers.
 */
public class VersionedCipher {

    /**
     * Returns null for any empty string or a size under 16. The tag's key and IV go into the
     * bundle. The payload is the derived old-password bytes, key and IV laid end to end, encrypted
     * only when newKeySize is 16 and left null otherwise.
     */
    public CipherBundle createCipherBundle(String keyTag, String pwSalt, String oldPass,
            int newKeySize) {
        if (TextUtil.isEmpty(keyTag) || TextUtil.isEmpty(pwSalt) || TextUtil.isEmpty(oldPass)
                || newKeySize < 16) {
            return null;
        }
        CipherBundle bundle = new CipherBundle();
        bundle.key = new byte[newKeySize];
        bundle.iv = new byte[16];
        KeyManager keyManager = new KeyManager();
        keyManager.fetchKeyPartsWithMd5(bundle.key, bundle.iv, keyTag);
        Md5Hasher md5Hasher = new Md5Hasher();
        byte[] oldPwSalt = md5Hasher.md5Salted(oldPass.getBytes(), oldPass);
        byte[] oldPwHash = new KeyManager().pbkdf2Bytes(pwSalt, oldPwSalt, 9876,
                newKeySize * 8);
        byte[] oldKeyCipher = new byte[oldPwHash.length + bundle.key.length + bundle.iv.length];
        System.arraycopy(oldPwHash, 0, oldKeyCipher, 0, oldPwHash.length);
        System.arraycopy(bundle.key, 0, oldKeyCipher, oldPwHash.length, bundle.key.length);
        System.arraycopy(bundle.iv, 0, oldKeyCipher, oldPwHash.length + bundle.key.length,
                bundle.iv.length);
        bundle.payload = null;
        if (newKeySize == 16) {
            bundle.payload = new FileCrypto().encryptBytesWithRawKey(oldKeyCipher, oldPwHash,
                    oldPwSalt);
        }
        return bundle;
    }

    /**
     * Compares the first 10 bytes with the known headers, and anything else reads as Version:00.
     * Input shorter than 10 bytes throws.
     */
    public String detectVersion(byte[] cipherBytes) {
        byte[] verBytes = "Version:01".getBytes();
        byte[] headBytes = new byte[verBytes.length];
        System.arraycopy(cipherBytes, 0, headBytes, 0, headBytes.length);
        if (Arrays.equals(headBytes, "Version:01".getBytes())) {
            return "Version:01";
        }
        if (Arrays.equals(headBytes, "Version:02".getBytes())) {
            return "Version:02";
        }
        return "Version:00";
    }

    /**
     * The IV is fixed for a given size. It starts at 1, and each byte is the previous one squared
     * plus one, mod 120, so for 16 bytes it runs 1, 2, 5, 26, 77, 50, 101, then repeats 2, 5, 26,
     * 77, 50, 101, 2, 5, 26. decryptBlock derives the same key and IV, so the two are inverse for
     * one password.
     */
    public byte[] encryptBlock(byte[] src, String pw, int keySize) {
        Md5Hasher md5Hasher = new Md5Hasher();
        byte[] pwSalt = md5Hasher.md5Salted(pw.getBytes(), pw);
        KeyManager keyManager = new KeyManager();
        byte[] pw2 = keyManager.pbkdf2Bytes(pw + ".AzByCxDwEvFu.987", pwSalt,
                9878, keySize * 8);
        byte[] iv = new byte[keySize];
        iv[0] = 1;
        for (int i = 1; i < keySize; i++) {
            iv[i] = (byte) ((iv[i - 1] * iv[i - 1] + 1) % 120);
        }
        if (keySize == 16) {
            return new FileCrypto().encryptBytesWithRawKey(src, pw2, iv);
        }
        return null;
    }

    /**
     * Derives the key the way createCipherBundle derived oldPwHash and decrypts with it. The
     * password is accepted only when the first keySize plain bytes equal that key. The result is
     * then marker byte 2 followed by the next keySize + 16 bytes, 33 bytes for size 16. A wrong
     * password or another size gives null.
     */
    public byte[] verifyBlock(String keySaltStr, byte[] encrypted, String password, int keySize) {
        if (encrypted == null || encrypted.length == 0 || TextUtil.isEmpty(keySaltStr)
                || TextUtil.isEmpty(password) || keySize < 16) {
            return null;
        }
        Md5Hasher md5Hasher = new Md5Hasher();
        byte[] pwBytes = password.getBytes();
        byte[] pwSalt = md5Hasher.md5Salted(pwBytes, password);
        KeyManager keyManager = new KeyManager();
        byte[] key = keyManager.pbkdf2Bytes(keySaltStr, pwSalt, 9876,
                keySize * 8);
        byte[] plain = null;
        if (keySize == 16) {
            plain = new FileCrypto().decryptBytesWithRawKey(encrypted, key, pwSalt);
        }
        byte[] result = new byte[keySize + 16 + 1];
        byte[] temp = new byte[keySize];
        if (plain != null && plain.length >= 16) {
            System.arraycopy(plain, 0, temp, 0, keySize);
            System.arraycopy(plain, keySize, result, 1, keySize + 16);
            result[0] = (byte) 2;
            if (Arrays.equals(temp, key)) {
                return result;
            }
        }
        return null;
    }

    public byte[] decryptBlock(byte[] enc, String pw, int keySize) {
        Md5Hasher md5Hasher = new Md5Hasher();
        byte[] pwSalt = md5Hasher.md5Salted(pw.getBytes(), pw);
        KeyManager keyManager = new KeyManager();
        byte[] pw2 = keyManager.pbkdf2Bytes(pw + ".AzByCxDwEvFu.987", pwSalt,
                9878, keySize * 8);
        byte[] iv = new byte[keySize];
        iv[0] = 1;
        for (int i = 1; i < keySize; i++) {
            iv[i] = (byte) ((iv[i - 1] * iv[i - 1] + 1) % 120);
        }
        if (keySize == 16) {
            return new FileCrypto().decryptBytesWithRawKey(enc, pw2, iv);
        }
        return null;
    }

    /**
     * Drops the first 10 bytes without checking which header they hold.
     */
    public byte[] stripVersionHeader(byte[] source) {
        byte[] verBytes = "Version:01".getBytes();
        byte[] result = new byte[source.length - verBytes.length];
        System.arraycopy(source, verBytes.length, result, 0, result.length);
        return result;
    }

    public byte[] addVersionHeader(byte[] cipher) {
        return addHeader(cipher, "Version:01");
    }

    public byte[] addHeader(byte[] cipher, String version) {
        byte[] verBytes = version.getBytes();
        byte[] content = new byte[verBytes.length + cipher.length];
        System.arraycopy(verBytes, 0, content, 0, verBytes.length);
        System.arraycopy(cipher, 0, content, verBytes.length, cipher.length);
        return content;
    }

}
