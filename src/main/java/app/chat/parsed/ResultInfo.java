/*
 * Reads an integer code from key k1 and a string from key info, out of either a JSON byte array or
 * a JSON string. On a JSONException the trace is printed, code stays 0 and info may stay null.
 */
package app.chat.parsed;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultInfo {
    public int code;
    public String info;
    
    public ResultInfo(byte[] json) {
    	try {
			JSONObject jObj = new JSONObject(new String(json));
    		this.code=jObj.getInt("k1");
    		this.info=jObj.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public ResultInfo(String json) {
    	try {
			JSONObject jObj = new JSONObject(json);
    		this.code=jObj.getInt("k1");
    		this.info=jObj.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
