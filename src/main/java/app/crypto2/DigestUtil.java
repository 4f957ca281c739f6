/*
 * Computes SHA-1 digests and turns them into text, either as hex through TextUtil or as plain
 * decimal byte values. A missing SHA-1 provider gives null.
 */
package app.crypto2;

import app.util.TextUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    public String sha1Text(byte[] data) {
        byte[] hash = sha1(data);
        if (hash != null) {
            return bytesToString(hash);
        }
        return null;
    }

    public byte[] sha1(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data);
            result = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String sha1Encoded(byte[] data) {
        String result = null;
        byte[] hash = sha1(data);
        if (hash != null) {
            result = TextUtil.toHexString(hash);
        }
        return result;
    }

    /**
     * Appends each signed byte in decimal with no separator, so bytes -1 and 16 give -116, and the
     * text cannot be split back into bytes.
     */
    public final String bytesToString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]);
        }
        return sb.toString();
    }
}
