package ws.cysano.im.JucoreAdp.WalkieTalkie;

public interface IWalkieTalkieInstance {
	public boolean CreateWalkieTalkie(String WTCaller, String WTCallee, int WTMode, long WTStreamId, byte[] WTEncryptKey, byte[] WTHmacKey, int WTTimeouts, boolean bStartStream);
	public boolean DestroyWalkieTalkie();
	public boolean WTPauseVoice(long WTStreamId);
	public boolean WTPlayVoice(long WTStreamId);
	public int WTStopRecord();
	public boolean WTStopVoice(long WTStreamId);
	public boolean WTVoiceDataBuffer2Local(String strVoicePath, byte[] BufferFrom, int bufLen, byte[] MessageId);
	public byte[] WTVoiceDataLocal2Buffer(String strVoicePath, byte[] MessageId);
	public boolean WTVoiceDataLocal2Transfer(String strVoicePath, String strUrl, byte[] MessageId, byte[] destId);
	public boolean WTVoiceDataTransfer2Local(String strVoicePath, String strUrl, byte[] MessageId, byte[] srcId);
}
