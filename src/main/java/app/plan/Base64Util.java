/*
 * Thin wrappers over Android's Base64 using DEFAULT flags, converting between strings and bytes.
 */
package app.plan;

import android.util.Base64;

public class Base64Util {
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
