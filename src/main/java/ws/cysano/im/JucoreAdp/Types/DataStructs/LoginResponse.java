/*
 * Serializable login result: error code and reason, version counters for several data sets, server
 * time, presence, offline message counts, client address and binding details. All fields are
 * public and filled by the caller; the two AppVersion fields start as new objects, so they are
 * never null after construction.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class LoginResponse implements Serializable{

	/**
	 * A fixed id keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 6171686368484729052L;
	
	public int errCode;
	public int friendVersionCode;
	public int profileVersionCode;
	public int configVersionCode;
	public int followersListVersionCode;
	public int featureListVersionCode;
	public int codecVersionCode;
	public long currentServerTime;
	public int enum_PRESENCE;
	
	public int device_offlineMsgCount;
	public int user_offlineMsgCount;
	
	public String password;
	public String presenceMessage;
	
	public AppVersion latestDistributionVer = new AppVersion();
	public AppVersion latestProductStoreVer = new AppVersion();
    public String clientIp;
    public String errReason;
	public int aBindMultipleNumbers;
	public int theBindedEmails;
	public int isHostOnR;
	public long bindedFacebookSocialID;
	public long bindedRenrenSocialID;
	public long serverCommand;

	
}
