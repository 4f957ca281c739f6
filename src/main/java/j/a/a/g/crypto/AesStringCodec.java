/*
 * Turns bytes into URL-safe, unwrapped Base64 ciphertext and back again. It derives a 16-byte AES
 * key from a password string and hands the cipher work to a new AesCipher on each call.
 */
package j.a.a.g.crypto;

import android.util.Base64;

import app.util.TextUtil;

public class AesStringCodec {

    public String encryptToBase64(String keyPassword, byte[] message) {
        // An empty string, not null, is the result for empty input or a failed encryption.
        String s = "";
        if (!TextUtil.isEmpty(keyPassword) && message != null && message.length != 0) {
            // The key is the first 16 bytes of the password in the platform default charset,
            // zero-filled when shorter. For example, a 3-byte password leaves bytes 3 to 15 zero,
            // and a 20-byte one loses its last 4 bytes.
            byte[] keyByte = new byte[16];
            byte[] stringBytes = keyPassword.getBytes();
            int len = Math.min(16, stringBytes.length);
            for (int i = 0; i < len; i++) {
                keyByte[i] = stringBytes[i];
            }
            byte[] encrypted = new AesCipher().encryptAesWithIv(message, keyByte);
            if (encrypted != null) {
                s = Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
            }
        }
        return s;
    }

    public byte[] decryptBase64Aes(String keyPassword,String base64Data){
        if(TextUtil.isEmpty(keyPassword) || TextUtil.isEmpty(base64Data)){
            return null;
        }

        byte[] keyByte = new byte[16];
        byte[] stringBytes = keyPassword.getBytes();

        int len = Math.min(16, stringBytes.length);

        for (int i = 0; i < len; i ++) {
            keyByte[i] =  stringBytes[i];
        }

        // These flags must match encryptToBase64 so that '-' and '_' decode back correctly.
        byte[] message = Base64.decode(base64Data, Base64.URL_SAFE | Base64.NO_WRAP);
        if(message != null) {
            AesCipher aesCipher = new AesCipher();
            return aesCipher.decryptAes(message, keyByte);
        }
        return null;
    }
}
