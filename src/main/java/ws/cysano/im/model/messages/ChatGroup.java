package ws.cysano.im.model.messages;

import android.database.Cursor;

import app.crypto2.LocalCrypto;
import app.chatgroup.DailyLimiter;
import app.util.DateUtil;
import app.util.TextUtil;

import java.io.Serializable;

/**
 * A chat group (group chat, single chat or system messages) read from the database
 */
public class ChatGroup implements Serializable {
	
	/**
	 * the database id
	 */
	public int id;
	
	/**
	 * the cloud id
	 */
    public int serverId ;
    
    /**
     * the group type
     */
    public int groupType ;
    
    /**
     * the group name
     */
    public String groupName;
    
    /**
     * the authority id
     */
    public int  authorityId;
    
    /**
     * the group id
     */
    public String groupId;	
    
    /**
     * the group owner id
     */
    public String groupOwnerId ;

    /**
     * the unread message count of chat group
     */
    public int unreadMsgCount ;
    
    /**
     * the user last set lock level of chat group
     */
    public int lastLockLevel ;
    
    /**
     * the user last set lock time of chat group
     */
    public int lastLockTime ;
    
    /**
     * the chat group synchronized delete 
     */
    public int synchronizedDelete;
    
    /**
     * the original photo flag
     */
    public int sendOriginalPhoto;

    /**
     * Kept decrypted here; column data3 holds it encrypted and both cursor readers decrypt it with
     * this group's authorityId.
     */
    public String unsendMsg;
    
    /**
     * the background photo of the chat
     */
    public String backgroudPhoto ;
    /** 
     * the free message send time and count of a virtual number
     */
    public String vnSendTimeAndCount;
    
    public int isReadAlertReceivedShow;
    
    /**
     * Only createChatGroupForCloud sets this. The other constructors leave it at 0, so 0 does not
     * mean "no value"; -1 does.
     */
    public int iosIdCloud;
    
    /**
     * Default constructor
     */
    public ChatGroup(){ 
    	
    }    
       
	/**
	 * serverId, groupName and every field stored in a dataN column keep their defaults (0 or
	 * null).
	 */
	public ChatGroup(int id ,int groupType ,String groupId , String groupOwnerId,int authorityId){    	
    	
		this.id = id;  		    	
    	this.groupId = groupId;  
		this.groupOwnerId = groupOwnerId;
    	this.groupType = groupType;
    	this.authorityId = authorityId;
    } 
    
    /**
     * Get the chat group
     * 
     * @param cursor
     */
	public ChatGroup(Cursor cursor) {        	

		// The cursor must carry every column named here, including data1 to data6. A missing
		// column gives index -1, and the getter then fails.
		this.id = cursor.getInt(cursor.getColumnIndex("id"));	
		this.serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
		this.groupType = cursor.getInt(cursor.getColumnIndex("groupType"));	        
		this.groupName = cursor.getString(cursor.getColumnIndex("groupName"));
		this.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		this.groupId = cursor.getString(cursor.getColumnIndex("groupId"));
		this.groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
		this.lastLockLevel = cursor.getInt(cursor.getColumnIndex("lastLockLevel"));
		this.lastLockTime = cursor.getInt(cursor.getColumnIndex("lastLockTime"));
		// The generic data1 to data6 columns map to named fields. This mapping must match whatever
		// writes the rows.
		this.synchronizedDelete = cursor.getInt(cursor.getColumnIndex("data1"));
		this.sendOriginalPhoto = cursor.getInt(cursor.getColumnIndex("data2"));
		LocalCrypto localCrypto = new LocalCrypto();
		// Decrypts with the authorityId assigned a few lines above, so that assignment must stay
		// before this line.
		this.unsendMsg = localCrypto.decryptText((cursor.getString(cursor.getColumnIndex("data3"))), authorityId);
		this.backgroudPhoto = cursor.getString(cursor.getColumnIndex("data4"));
		this.vnSendTimeAndCount = cursor.getString(cursor.getColumnIndex("data5"));

		this.isReadAlertReceivedShow = cursor.getInt(cursor.getColumnIndex("data6"));
	}  
	
	/**
	 * Same reads as the Cursor constructor, plus data8, so this cursor also needs a data8 column.
	 */
	public void createChatGroupForCloud(Cursor cursor) {

		this.id = cursor.getInt(cursor.getColumnIndex("id"));	
		this.serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
		this.groupType = cursor.getInt(cursor.getColumnIndex("groupType"));	        
		this.groupName = cursor.getString(cursor.getColumnIndex("groupName"));		
		this.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		this.groupId = cursor.getString(cursor.getColumnIndex("groupId"));
		this.groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
		this.lastLockLevel = cursor.getInt(cursor.getColumnIndex("lastLockLevel"));
		this.lastLockTime = cursor.getInt(cursor.getColumnIndex("lastLockTime"));
		this.synchronizedDelete = cursor.getInt(cursor.getColumnIndex("data1"));
		this.sendOriginalPhoto = cursor.getInt(cursor.getColumnIndex("data2"));
		LocalCrypto localCrypto = new LocalCrypto();
		this.unsendMsg = localCrypto.decryptText((cursor.getString(cursor.getColumnIndex("data3"))), authorityId);
		this.backgroudPhoto = cursor.getString(cursor.getColumnIndex("data4"));
		this.vnSendTimeAndCount = cursor.getString(cursor.getColumnIndex("data5"));

		this.isReadAlertReceivedShow = cursor.getInt(cursor.getColumnIndex("data6"));
		// iosIdCloud is -1 when the column has no value
		if(cursor.isNull(cursor.getColumnIndex("data8"))) {
			this.iosIdCloud = -1; 
		} else {
			this.iosIdCloud = cursor.getInt(cursor.getColumnIndex("data8")); 
		}
	}  
	
	/**
	 * With no stored record, it saves a count of 1 for today and allows the send. Otherwise the
	 * stored string decides through tryConsumeQuota. Either path may write state back through this
	 * group.
	 */
	public boolean isCanSendBriveToFreeMsg() {
		DailyLimiter dailyLimiter = new DailyLimiter();
		if (TextUtil.isEmpty(vnSendTimeAndCount)) {
			dailyLimiter.saveQuota(1, DateUtil.currentDate(), this);
			return true;
		}
		return dailyLimiter.tryConsumeQuota(vnSendTimeAndCount, this);
	}
	
	@Override
	public String toString() {
		// Leaves out serverId, groupName, unsendMsg, vnSendTimeAndCount and iosIdCloud.
		String sString = "ChatGroup id = " + this.id + " groupType=" + this.groupType + " authorityId=" + this.authorityId + " groupId=" + this.groupId + " groupOwnerId=" + this.groupOwnerId
				+ " lastLockLevel=" + lastLockLevel + " lastLockTime=" + lastLockTime + " synchronizedDelete=" + synchronizedDelete
				+ " sendOriginalPhoto=" + sendOriginalPhoto + " backgroudPhoto= " + backgroudPhoto;
		return sString;
	}
    
}
