/*
 * Decodes a JSON byte array, read with the platform default charset, into four public strings from
 * the keys dispname, pnac, pncc and pnrm. A missing key is only printed, and it leaves that field
 * and every later one null.
 */
package app.chat.parsed;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {
    public String displayName;
    public String phoneAccount;
    public String phoneCountryCode;
    public String phoneRemark;
    
    public ContactInfo(byte[] json) {
    	try {
			JSONObject jObj = new JSONObject(new String(json));
    		this.displayName=jObj.getString("dispname");
    		this.phoneAccount=jObj.getString("pnac");
    		this.phoneCountryCode=jObj.getString("pncc");
    		this.phoneRemark=jObj.getString("pnrm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
