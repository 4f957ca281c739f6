package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PrivatePhoneItemOfMine {
	public int areaCode;
	public String autoSMSContent;
	public int autoSMSReply;
	public boolean callForwardFlag;
	public int countryCode;
	public int defaultGreetings;
	public String displayName;
	public double expireTime;
	public String filterString;
	public int forwardCountryCode;
	public int forwardDestCode;
	public String forwardNumber;
	public long gainTime;
	public String packageServiceId;
	public long payTime;
	public int payType;
	public String phoneNumber;
	public boolean primaryFlag;
	public int providerId;
	public int provision;
	public long rewardTime;
	public boolean silentFlag;
	public boolean suspendFlag;
	public int useVoicemail;
	public long voicemailExpireTime;
	public String voicemailId;
	public int voicemailStatus;
}
