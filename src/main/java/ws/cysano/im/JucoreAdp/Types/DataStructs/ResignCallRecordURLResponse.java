package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ResignCallRecordURLResponse {
	public float creditExchangeRatio;
	public CallRecordingInfo recordInfo;
	public int result;
	public long userId;
}
