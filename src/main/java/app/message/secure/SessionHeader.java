/*
 * Parses a three-element JSON array into a long id and two ints. A JSON error leaves the remaining
 * fields at their defaults.
 */
package app.message.secure;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionHeader {
    public long id;
    public int type;
    public int value;

    public SessionHeader(byte[] data) {
        try {
            JSONArray arr = new JSONArray(new String(data));
            this.id = Long.parseLong(arr.getString(0));
            this.type = arr.getInt(1);
            this.value = arr.getInt(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
