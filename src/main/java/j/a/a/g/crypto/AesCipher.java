/*
 * Wraps the JCE Cipher for AES in CBC mode. Its calls take raw data and key bytes and return the
 * result, or log and return null when input is empty or the cipher throws. Every method builds a
 * fresh Cipher per call but shares the public ivSpec field. When a call finds ivSpec null, initIv
 * fills it with a 16-byte zero IV, so a caller that assigns ivSpec beforehand controls the IV for
 * all later calls on the same instance. The fallback decrypt retries without padding only when the
 * padded attempt reports a padding error.
 */
package j.a.a.g.crypto;

import app.util.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Filled by initIv next to ivSpec; the cipher calls read only ivSpec.
     */
    public byte[] ivBytes = null;
    public IvParameterSpec ivSpec = null;

    public AesCipher() {}

    /**
     * Returns the ciphertext, or null on empty data, an empty key or any exception. The key length
     * must suit AES (16, 24 or 32 bytes), or init throws and the result is null.
     */
    public byte[] encryptAes(byte[] dataByte, byte[] keyByte) {

        byte[] ret = null;

        if (dataByte == null || dataByte.length == 0) {
            Logger.logError("AESEncrypt", "data empty!");
            return ret;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.logError("AESEncrypt", "keyByte empty!");
            return ret;
        }

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV is created on first use, so encrypt and decrypt calls on one instance use the
            // same IV.
            if (ivSpec == null) {
                initIv();
            }
            aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            // PKCS7 padding rounds the output up to the next multiple of 16 bytes, and a full
            // block is added when the input is already aligned: 5 bytes give 16, 16 bytes give 32.
            ret = aesCipher.doFinal(dataByte);

        } catch (Exception e) {
            e.printStackTrace();
            String errorStr = e.getMessage();
            if (errorStr != null) {
                Logger.logError("AESEncrypt exception", errorStr);
            }
            ret = null;
        }

        return ret;
    }

    /**
     * Inverse of encryptAes with the same mode, padding and IV source. A wrong key or damaged data
     * makes doFinal throw, and the catch below turns that into null.
     */
    public byte[] decryptAes(byte[] dataByte, byte[] keyByte) {

        byte[] ret = null;

        if (dataByte == null || dataByte.length == 0) {
            Logger.logError("AESDecrypt", "data empty!");
            return ret;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.logError("AESEncrypt", "keyByte empty!");
            return ret;
        }

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            if (ivSpec == null) {
                initIv();
            }

            aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            ret = aesCipher.doFinal(dataByte);

        } catch (Exception e) {
            e.printStackTrace();
            String errorStr = e.getMessage();
            if (errorStr != null) {
                Logger.logError("AESDecrypt exception", errorStr);
            }
            ret = null;
        }

        return ret;
    }

    /**
     * Decrypts with PKCS5 padding; on a padding failure retries without padding.
     */
    public byte[] decryptAesWithFallback(byte[] dataByte, byte[] keyByte) {

        byte[] ret = null;

        if (dataByte == null || dataByte.length == 0) {
            Logger.logError("AESDecrypt", "data empty!");
            return ret;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.logError("AESEncrypt", "keyByte empty!");
            return ret;
        }

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (ivSpec == null) {
                initIv();
            }

            aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            ret = aesCipher.doFinal(dataByte);
        } catch (BadPaddingException e) {
            try {

                SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
                // NoPadding returns every decrypted byte, trailing padding included, and accepts
                // only input whose length is a multiple of 16. Any other length throws, and the
                // method returns null.
                Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding");
                if (ivSpec == null) {
                    initIv();
                }

                aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                ret = aesCipher.doFinal(dataByte);
            } catch (Exception de) {
                String errorStr = e.getMessage();
                if (errorStr != null) {
                    Logger.logError("AESDecrypt exception", errorStr);
                }
                ret = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorStr = e.getMessage();
            if (errorStr != null) {
                Logger.logError("AESDecrypt exception", errorStr);
            }
            ret = null;
        }

        return ret;
    }

    /**
     * Encrypts with the fixed all-zero IV.
     */
    public byte[] encryptAesWithIv(byte[] dataByte, byte[] keyByte) {

        byte[] ret = null;

        if (dataByte == null || dataByte.length == 0) {
            Logger.logError("AESEncrypt", "data empty!");
            return ret;
        }

        if (keyByte == null || keyByte.length == 0) {
            Logger.logError("AESEncrypt", "keyByte empty!");
            return ret;
        }

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Same steps as encryptAes; initIv supplies the IV only while ivSpec is still null on
            // this instance.
            if (ivSpec == null) {
                initIv();
            }
            aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            ret = aesCipher.doFinal(dataByte);

        } catch (Exception e) {
            e.printStackTrace();
            String errorStr = e.getMessage();
            if (errorStr != null) {
                Logger.logError("AESEncrypt exception", errorStr);
            }
            ret = null;
        }

        return ret;
    }

    public final void initIv() {

        // 16 bytes matches the AES block size, which CBC requires of the IV. A new byte array
        // already holds zeros, so the loop below only restates that.
        ivBytes = new byte[16];

        for(int i = 0; i < 16; i++) {
            ivBytes[i] = 0;
        }

        ivSpec = new IvParameterSpec(ivBytes);
    }
}
