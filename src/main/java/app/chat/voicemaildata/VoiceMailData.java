/*
 * Holds one voice mail's fields and converts some of them to and from JSON. toTransactionJson
 * writes transactionId and objectID. toHeaderJson nests objectID, time, toPhoneNum, fromPhoneNum
 * and transactionId under "header". The parse methods read objectID and transactionId back. The
 * numeric fields (status, timestamp, flag, sequence, mediaType, duration, retryCount, size) appear
 * in none of these JSON forms.
 */
package app.chat.voicemaildata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice mail record and its JSON forms.
 */
public class VoiceMailData {

	public int status;
	public long timestamp;
	public byte flag;
	public short sequence;
	public int mediaType;
	public String transactionId;
	public int duration;
	public String toPhoneNumber;
	public int retryCount;
	public String fromPhoneNumber;

	public String objectId;
	public long size;
	public String time;
	
    public VoiceMailData() {
        super();
    }

    public String toTransactionJson(){
		// JSONObject.put drops a key whose value is null, so a missing transactionId or objectId
		// is absent from the output rather than written as null.
		JSONObject json = new JSONObject();
		try {
			json.put("transactionId", transactionId);
			json.put("objectID", objectId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	public String toHeaderJson() {

		// The result has the shape {"header":{...}}. On a JSONException an empty string is
		// returned instead of a partial header.
		JSONObject json = new JSONObject();
		JSONObject wrapper = new JSONObject();
		try {
			json.put("objectID", objectId);
			json.put("time", time);
			json.put("toPhoneNum", toPhoneNumber);
			json.put("fromPhoneNum", fromPhoneNumber);
			json.put("transactionId", transactionId);
			
			wrapper.put("header", json);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return wrapper.toString();
	}
	
    public String getToPhoneNumber() {
    	return toPhoneNumber;
    }
    
    public int getDuration(){
    	return duration;
    }
    
    public String getObjectId(){
    	return objectId;
    }
    
    public String getFromPhoneNumber() {
    	return fromPhoneNumber;
    }
    
    public int getRetryCount(){
    	return retryCount;
    }
    
    public void parseObjectId(String json){
    	try {
			JSONObject jsonObject = new JSONObject(json);
			// A missing objectID leaves the previous value in place, and only the trace is
			// printed.
			objectId = jsonObject.getString("objectID");
    	} catch (JSONException e) {
			e.printStackTrace();
		} 
    }
    
    public void parseObjectIdAndTransaction(String json){
    	try {
			JSONObject jsonObject = new JSONObject(json);
			// Both reads share one try, so when objectID is missing, transactionId is not read
			// either.
			objectId = jsonObject.getString("objectID");
			transactionId = jsonObject.getString("transactionId");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
    }
    
    public void parseHeader(String json) {

		JSONObject header = null;
		try {
			header = (JSONObject) new JSONObject(json).get("header");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (header == null) {
			return;
		}

		// the id may come as a string or as a number
		try {
			objectId = header.getString("objectID");
		} catch (Exception e) {
			// The fallback reads the value as a long and turns it into decimal text. If both reads
			// fail, objectId keeps its previous value; transactionId below follows the same
			// pattern.
			try {
				objectId = header.getLong("objectID") + "";
			} catch (Exception ignored) {

			}
		}

		try {
			transactionId = header.getString("transactionId");
		} catch (Exception e) {
			try {
				transactionId = header.getLong("transactionId") + "";
			} catch (Exception ignored) {

			}
		}

	}
    public void setToPhoneNumber(String toPhoneNumber) {
        this.toPhoneNumber = toPhoneNumber;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setSequence(short sequence) {
        this.sequence = sequence;
    }
    
    
    public void setFromPhoneNumber(String fromPhoneNumber) {
        this.fromPhoneNumber = fromPhoneNumber;
    }
    
    public void setRetryCount(int retryCount){
    	this.retryCount = retryCount;
    }
    
    public void setSize(long size){
    	this.size = size;
    }
    
    public void setTransactionId(String transactionId){
    	this.transactionId = transactionId;
    }
    
    public void setStatus(int status){
    	this.status = status;
    }
    
    public void setMediaType(int mediaType){
    	this.mediaType = mediaType;
    }
}
