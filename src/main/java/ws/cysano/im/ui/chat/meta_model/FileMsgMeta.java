/*
 * Parses a file message's metadata, given as bytes holding a JSON array, into public fields.
 * Indexes 0 to 9 are required, and a missing one ends parsing there with a printed stack trace,
 * leaving later fields at their defaults. Indexes 10, 11 to 13 and 14 are optional groups read in
 * order. A yellowTime at index 14 can override lockLevel through MsgMeta.setLockLevel.
 */
package ws.cysano.im.ui.chat.meta_model;

import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class FileMsgMeta {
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
	public int encryptType;
	public int fileNameType;
	public String fileName;
	
	/*
	 * 构造函数，使用json构造文件消息的元数据。
	
	*/
	@SuppressWarnings("unused")
	public FileMsgMeta(byte[] meta)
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
			
			// Any string other than the four listed leaves chatType at 0, which is the same value
			// as "4_0_6".
			String chatTypeStr = metaArray.getString(8);
			if("4_0_6".equals(chatTypeStr))
			{
				chatType = 0;
			}
			else if("4_0_7".equals(chatTypeStr))
			{
				chatType = 1;
			}
			else if("4_0_4".equals(chatTypeStr))
			{
				chatType = 3;
			}
			else if("4_0_5".equals(chatTypeStr))
			{
				chatType = 2;
			}
			
			 mainMsgID = Long.parseLong(metaArray.getString(9)) ; //主消息ID 
			 
			 try {
				version = metaArray.getString(10);
			 } catch (JSONException je) {}
			 
			// The three reads share one try, so if index 11 is missing, fileNameType and fileName
			// are not read either and stay 0 and null.
			try{
				encryptType = metaArray.getInt(11);
				fileNameType = metaArray.getInt(12);
				fileName = metaArray.getString(13);
			}catch (JSONException je) {}
            
            try {
				yellowTime = metaArray.getInt(14);
				lockLevel = MsgMeta.setLockLevel(yellowTime, lockLevel);
			} catch (Exception e) {
			}
			Logger.logInfo("FileMsgMeta", "" + targetID + " " + publidUsrID + " "+ groupId + " " + objectID);
		} catch (JSONException e) {
			e.printStackTrace();;
		}
	}

}
