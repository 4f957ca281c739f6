/*
 * Parses a general chat message's metadata from a JSON array in bytes, and provides the mapping
 * from a yellowTime to a lockLevel that the file metadata classes also call. Entries 0 to 6 are
 * required. Entries 7 to 10 are each optional and guarded separately, so a missing version does
 * not stop the sticker name, gift type or yellowTime from being read.
 */
package ws.cysano.im.ui.chat.meta_model;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class MsgMeta {
	public String type; 
	public long targetId;
	public int kexinId;  
	public int lockLevel;
	public int splitCount;
	public int splitIndex;
	public long mainMsgID;  //主消息ID
	public String version;
	
	/**
	 * Keeps this initializer when index 8 is absent.
	 */
	public String stickerFileName = "";
	public int giftType;
	public int yellowTime; //yellow显示时间
	
	public MsgMeta(byte[] meta) {
		try {
			JSONArray metaArray = new JSONArray(new String(meta));
			type = metaArray.getString(0);   
			kexinId = metaArray.getInt(1);   
			targetId = Long.parseLong(metaArray.getString(2));   
			lockLevel = metaArray.getInt(3);  
			splitCount = metaArray.getInt(4);  
			splitIndex = metaArray.getInt(5);  
			mainMsgID = Long.parseLong(metaArray.getString(6)) ; //主消息ID	
			
			try {
				version = metaArray.getString(7);
			} catch (JSONException e) {
			}
			
			//sticker file name or gift type
			try {
				stickerFileName = metaArray.getString(8);
			} catch (JSONException e) {
			}
			
			try {
				giftType = metaArray.getInt(9);
			} catch (JSONException e) {
			}
			
			try {
				yellowTime = metaArray.getInt(10);
				lockLevel = setLockLevel(yellowTime, lockLevel);
			} catch (JSONException e) {
			}
			
			Logger.logInfo("MsgMeta",  "" + targetId + " "  + mainMsgID + " " + giftType + " " + yellowTime);
		} catch (JSONException e) {	
			e.printStackTrace();;
		}
	}
	
	/**
	 * Returns the lock level for one of nine listed yellowTime values, and otherwise returns the
	 * lockLevel passed in unchanged. For example, 180 gives -2, while 100 returns the caller's
	 * value.
	 */
	public static int setLockLevel(int yellowTime, int lockLevel) {
		switch (yellowTime)
        {
            case 5:
                lockLevel = 1;
                break;
            case 15:
                lockLevel = 2;
                break;
            case 30:
                lockLevel = -1;
                break;
            case 60:
                lockLevel = 3;
                break;
            case 180:
                lockLevel = -2;
                break;
            case 720:
                lockLevel = 4;
                break;
            case 1440:
                lockLevel = 5;
                break;
            case 10080:
                lockLevel = 6;
                break;
            case 43200:
                lockLevel = 7;
                break;
        }
		
		return lockLevel;
	}
}
