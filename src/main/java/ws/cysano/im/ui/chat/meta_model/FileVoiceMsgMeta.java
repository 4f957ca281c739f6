/*
 * Parses a voice file message's metadata from a JSON array in bytes. It uses the same index layout
 * as FileMsgMeta for indexes 0 to 10 and 14, but does not read the encryption and file name
 * entries at 11 to 13. Required entries 0 to 9 end parsing at the first missing one, and entries
 * 10 and 14 are optional.
 */
package ws.cysano.im.ui.chat.meta_model;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class FileVoiceMsgMeta {
	public int yellowTime;
	
	public long targetID;
	public long groupId;
	public long objectID;      //文件id
	
	public int chatType; 
	public int publidUsrID;  
	public int lockLevel;  //加锁
	public int totalLength;  //文件总长度
	public int thumbnailLength;  //缩略图长度
	public int videoDuration;
	public long mainMsgID;  //主消息ID	
	public String version; 
	
	/*
	 * 构造函数，使用json构造文件消息的元数据。
	
	*/
	@SuppressWarnings("unused")
	public FileVoiceMsgMeta(byte[] meta)
	{
		JSONArray metaArray;
		
		try {
			
			metaArray = new JSONArray(new String(meta));
			targetID = Long.parseLong(metaArray.getString(0));   
			publidUsrID = metaArray.getInt(1);   
			groupId = Long.parseLong(metaArray.getString(2));   
			lockLevel = metaArray.getInt(3);  
			objectID = Long.parseLong(metaArray.getString(4));  
			totalLength = metaArray.getInt(5);  //文件总长度
			thumbnailLength = metaArray.getInt(6);  //缩略图长度
			videoDuration = metaArray.getInt(7);
			
			String sType = metaArray.getString(8);
			if("4_0_6".equals(sType)) {
				chatType = 0;
			} else if("4_0_7".equals(sType)) {
				chatType = 1;
			} else if("4_0_4".equals(sType)) {
				chatType = 3;
			} else if("4_0_5".equals(sType)) {
				chatType = 2;
			}
			
			 mainMsgID = Long.parseLong(metaArray.getString(9)) ; //主消息ID 
			 
			 try {
				version = metaArray.getString(10);
			 } catch (JSONException je) {}
			 
            // Index 14 is read directly, skipping 11 to 13. A yellowTime of 60 replaces lockLevel
            // with 3, while an unlisted value keeps the lockLevel from index 3.
            try {
				yellowTime = metaArray.getInt(14);
				lockLevel = MsgMeta.setLockLevel(yellowTime, lockLevel);
			} catch (Exception e) {
			}
			Logger.logInfo("FileVoiceMsgMeta", "" + targetID + " "  + groupId + " " + objectID + " ");
		} catch (JSONException e) {
			e.printStackTrace();;
		}
	}

}
