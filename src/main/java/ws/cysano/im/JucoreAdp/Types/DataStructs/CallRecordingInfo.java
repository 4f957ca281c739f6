package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class CallRecordingInfo {
	public long H32_recordingId;
	public long L32_recordingId;
	public String anchorPoints;
	public String callerName;
	public String callerNumberAC;
	public String callerNumberCC;
	public String callerNumberRM;
	public double createTime;
	public long duration;
	public boolean hasTrial;
	public boolean isPaid;
	public int lifeTime;
	public double payTime;
	public String phoneNum;
	public float price;
	public int recordType;
	public int signLifeTime;
	public int status;
	public String url;
}
