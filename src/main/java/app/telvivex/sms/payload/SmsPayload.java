/*
 * Parses the JSON meta of an incoming message into a numeric code from k1, an info string and an
 * extra string from k2. On a JSON error it prints the stack trace, and fields not yet read keep
 * their defaults. If k1 is missing, code stays 0 and the 561 and 562 handlers ignore the payload.
 */
package app.telvivex.sms.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsPayload {
    public int code;
    public String info;
    public String extra;

    public SmsPayload(byte[] rawJson) {
        try {
            // new String(byte[]) decodes with the platform default charset.
            JSONObject json = new JSONObject(new String(rawJson));
            code = json.getInt("k1");
            info = json.getString("info");
            extra = json.getString("k2");
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public SmsPayload(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            code = json.getInt("k1");
            info = json.getString("info");
            extra = json.getString("k2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
