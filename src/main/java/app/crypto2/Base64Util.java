package app.crypto2;

import android.util.Base64;

public class Base64Util {
    /// <summary>
    /// Encodes a raw byte array to a base 64 string.
    /// </summary>
    /// <param name="data">Array of bytes to be encoded.</param>
    /// <returns>Base 64 encoded string.</returns>
    public static String encode(byte[] data) {
        int base64 = 2;
        String rval = Base64.encodeToString(data, base64);
        return rval;
    }
}
