/*
 * Encrypts and decrypts byte arrays with an RSA public key given as a Base64 X.509 string, using
 * PKCS#1 v1.5 padding. Both methods split the input into blocks sized for a 1024-bit key, run each
 * block through doFinal and join the outputs in order. Base64 decoding comes from the inherited
 * Base64Util.decode.
 */
package app.plan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher extends Base64Util {
    /**
     * 128 bytes is the ciphertext size for a 1024-bit RSA key, so each encrypted block read during
     * decryption has this length.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;
    /**
     * PKCS#1 v1.5 padding takes 11 bytes, leaving 117 bytes of plaintext per encryption block.
     */
    private static final int MAX_ENCRYPT_BLOCK = MAX_DECRYPT_BLOCK - 11;

    /**
     * Reverses a private-key RSA operation chunk by chunk. Each 128-byte chunk decrypts to at most
     * 117 bytes, so 256 bytes of input give at most 234 bytes. Empty input returns an empty array
     * without calling the cipher. Key and padding errors surface as the declared exceptions.
     */
    public static byte[] decryptWithPublicKey(byte[] encryptedData, String publicKey)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = decode(publicKey);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicK);

        int inputLen = encryptedData.length;
        int offSet = 0;
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] cache;
        while (true) {
            if ((inputLen - offSet) > 0) {
                if ((inputLen - offSet) > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the block count, so block i starts at i*128; 256
                // bytes give offsets 0 and 128, and 256 ends the loop.
                offSet = i * MAX_DECRYPT_BLOCK;
            } else {
                break;
            }
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    /**
     * Encrypt data with public key
     *
     * @param sourceBytes to be encrypted data
     * @param publicKey   public key
     * @return encrypted data
     */
    public static byte[] encryptWithPublicKey(byte[] sourceBytes, String publicKey)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = decode(publicKey);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicK);

        int inputLen = sourceBytes.length;
        int offSet = 0;
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] cache;
        while (true) {
            if ((inputLen - offSet) > 0) {
                // Example: 300 bytes split into chunks of 117, 117 and 66; each becomes one
                // 128-byte block, so the result is 384 bytes.
                if ((inputLen - offSet) > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(sourceBytes, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(sourceBytes, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            } else {
                break;
            }
        }
        byte[] encryptedData = out.toByteArray();
        out.close();
        return encryptedData;
    }
}
