/*
 * Holds one server secretary entry, with its display text, action string, timestamp, schema type,
 * push key and message id, and orders entries newest first.
 */
package app.secretary;

import java.io.Serializable;

public class SecretaryItem implements Serializable, Comparable<SecretaryItem>{
	public String display;
	public String action;
	public long timestamp;
	public int schemaType;
	public long msgId;

	public String getPushLocKey() {
		return pushLocKey;
	}

	public String pushLocKey;


	public SecretaryItem(String display,String action,long timestamp,int schemaType,String pushLocKey,long msgId){
		this.display  = display;
		this.action = action;
		this.timestamp = timestamp;
		this.schemaType = schemaType;
		this.pushLocKey = pushLocKey;
		this.msgId = msgId;
	}

	@Override
	public int compareTo(SecretaryItem another) {
		// Larger timestamps sort first: with timestamps 9 and 5, the 9 item compares as -1 and
		// comes ahead; equal timestamps or a null argument give 0.
		if(another != null){
			if(timestamp == another.timestamp){
				return 0;
			}else if (timestamp < another.timestamp){
				return 1;
			}else if(timestamp > another.timestamp){
				return -1;			
			}
		}
		return 0;
	}

	public String getAction() {
		return action;
	}

	public String getDisplay() {
		return display;
	}

	public long getMsgId() {
		return msgId;
	}

	public int getSchemaType() {
		return schemaType;
	}

}
