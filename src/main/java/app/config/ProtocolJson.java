/*
 * Builds and reads the JSON status payload. buildStatusJson combines the hidden-online-status chat
 * setting, a tag from SessionTagBuilder, a fixed 8-digit hex feature code and the app version
 * packed as hex; parseStatus reads the status number back.
 */
package app.config;

import app.message.secure.SessionTagBuilder;
import app.notification.push.AddressFormatter;
import app.session.UserSession;
import app.util.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolJson {
    public ProtocolJson() {

    }

    /**
     * status is 3 when the online status is hidden and 0 otherwise. The same one-element array
     * serves as both blacklist and whitelist.
     */
    public String buildStatusJson() throws JSONException {
        SecuritySettings updateConfig = UserSession.getInstance().getChatSettings();
        String allowList = SessionTagBuilder.buildTag();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("message", "");
        if (updateConfig.hideOnlineStatus) {
            jsonObj.put("status", 3);
        } else {
            jsonObj.put("status", 0);
        }
        JSONArray arr = new JSONArray();
        arr.put(allowList);
        jsonObj.put("blacklist", arr);
        jsonObj.put("whitelist", arr);

        jsonObj.put("feature", getFeatureCode());

        jsonObj.put("version", getVersionHex());
        return jsonObj.toString();
    }

    /**
     * Left-pads the hex form of featureCode with zeros to 8 characters: 1 becomes "1" and then
     * "00000001".
     */
    public static String getFeatureCode() {
        int size = 8;
        int featureCode = 1;
        String featureHex = Integer.toHexString(featureCode);
        StringBuilder stbFeature = new StringBuilder("");
        int zeroFeatrue = size - featureHex.length();
        if (zeroFeatrue > 0) {
            for (int i = 0; i < zeroFeatrue; i++) {
                stbFeature.append(0);
            }
        }
        stbFeature.append(featureHex);
        return stbFeature.toString();
    }

    /**
     * Packs a leading 1 and the first three dotted version numbers into four bytes. Example:
     * "2.5.10" gives 01 02 05 0a, which becomes "0102050a".
     */
    public String getVersionHex() {
        String br = "";
        String version = AddressFormatter.getVersionName(UserSession.getInstance().getAppContext());
        if (TextUtil.isEmpty(version)) {
            return br;
        }
        // Fewer than three parts or a non-numeric part throws inside the try block, and the method
        // returns "". Parts after the third are ignored.
        String[] verParts = version.split("\\.");
        byte[] versionBin = new byte[4];
        try {
            // The byte cast keeps only the low 8 bits, so a part of 300 is encoded as 2c.
            byte major = (byte) Integer.parseInt(verParts[0]);
            byte minor = (byte) Integer.parseInt(verParts[1]);
            byte patch = (byte) Integer.parseInt(verParts[2]);
            versionBin[0] = (byte) 1;
            versionBin[1] = major;
            versionBin[2] = minor;
            versionBin[3] = patch;
            br = bytesToHex(versionBin);
        } catch (Exception e) {

        }
        return br;
    }

    /**
     * Each byte is masked with 0xFF so a negative byte prints as two digits, for example (byte)-1
     * becomes "ff". Single digits get a leading 0. A null or empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                int currenByte = bytes[i] & 0xFF;
                String tmpByteStr = Integer.toHexString(currenByte);
                if (tmpByteStr.length() < 2) {
                    sb.append(0);
                }
                sb.append(tmpByteStr);
            }
        } else {
            return "";
        }
        return sb.toString();
    }

    /**
     * Invalid JSON or a missing or non-numeric status returns 0, the same value buildStatusJson
     * writes when online status is not hidden.
     */
    public int parseStatus(String jsonStr) {
        int statusCode = 0;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            statusCode = jsonObj.getInt("status");
        } catch (JSONException e) {
            statusCode = 0;
            e.printStackTrace();
        }
        return statusCode;
    }

}
