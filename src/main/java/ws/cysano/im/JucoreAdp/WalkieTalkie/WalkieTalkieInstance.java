/*
 * Forwards walkie-talkie operations to the native adapter reached through the Jucore singleton,
 * and keeps a little local state of its own. The mode field holds 99999 until CreateWalkieTalkie
 * sets it, and DestroyWalkieTalkie puts 99999 back. CreateWalkieTalkie also sets the recording
 * flag from the mode before it forwards the call. The stream id is stored only through
 * SetStreamID, and WTStopRecord reads it to shut down the stream and the session. Most other
 * methods pass their arguments straight through and return the adapter's result.
 */
package ws.cysano.im.JucoreAdp.WalkieTalkie;

import ws.cysano.im.JucoreAdp.Jucore;

public class WalkieTalkieInstance implements IWalkieTalkieInstance{
	public long WTStreamId;
	public boolean WTStatus_Recording;
	/**
	 * Holds 99999 until CreateWalkieTalkie stores a mode, and DestroyWalkieTalkie writes 99999
	 * back.
	 */
	public int mode = 99999;
	
	public WalkieTalkieInstance(){
		WTStatus_Recording = false;
	}
	
	@Override
	public boolean CreateWalkieTalkie(String WTCaller, String WTCallee,
			int WTMode, long WTStreamId, byte[] WTEncryptKey,
			byte[] WTHmacKey, int WTTimeouts, boolean bStartStream) {
		// Mode 0 sets the recording flag and modes 1 and 2 clear it. Any other mode leaves the
		// flag as it was. The adapter's result is discarded and true is returned.
		this.mode = WTMode;
		if(this.mode == 0)
		{
			WTStatus_Recording = true;
		}
		else if(this.mode == 1)
		{
			WTStatus_Recording = false;
		}
		else if(this.mode == 2)
		{
			WTStatus_Recording = false;
		}
		Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkie(WTCaller, WTCallee, WTMode, WTStreamId, WTEncryptKey, WTHmacKey, WTTimeouts, bStartStream);
		return true;
	}
	
	@Override
	public boolean DestroyWalkieTalkie() {
		this.mode = 99999;
		return true;
	}
	
	/**
	 * WTStopRecord reads this field rather than taking an argument, so set it before stopping. The
	 * WTStreamId argument of CreateWalkieTalkie is not stored here.
	 */
	public void SetStreamID(long WTStreamID){
		this.WTStreamId = WTStreamID;
	}
	
	@Override
	public boolean WTPauseVoice(long WTStreamId) {
		return Jucore.getInstance().getJucoreAdpApi().WTPauseVoice(WTStreamId);
	}

	@Override
	public boolean WTPlayVoice(long WTStreamId) {
		return Jucore.getInstance().getJucoreAdpApi().WTPlayVoice(WTStreamId);
	}

	@Override
	public int WTStopRecord() {
		// Stops the stream, leaves it, then leaves the session before stopping the native
		// recording. The flag is cleared whatever value the adapter returns.
		Jucore.getInstance().getSessionInstance().StopStream(WTStreamId);
		Jucore.getInstance().getSessionInstance().LeaveStream(WTStreamId);
		Jucore.getInstance().getSessionInstance().LeaveSession(null);
		int ret = Jucore.getInstance().getJucoreAdpApi().WTStopRecord();
		WTStatus_Recording = false;
		return ret;
	}

	@Override
	public boolean WTStopVoice(long WTStreamId) {
		return Jucore.getInstance().getJucoreAdpApi().WTStopVoice(WTStreamId);
	}

	@Override
	public boolean WTVoiceDataBuffer2Local(String strVoicePath,
			byte[] BufferFrom, int bufLen, byte[] MessageId) {
		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataBuffer2Local(strVoicePath, BufferFrom, bufLen, MessageId);
	}

	@Override
	public byte[] WTVoiceDataLocal2Buffer(String strVoicePath,
			byte[] MessageId) {
		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataLocal2Buffer(strVoicePath, MessageId);
	}

	@Override
	public boolean WTVoiceDataLocal2Transfer(String strVoicePath,
			String strUrl, byte[] MessageId, byte[] destId) {
		// The adapter's result is ignored here and true is returned; the same holds for
		// WTVoiceDataTransfer2Local.
		Jucore.getInstance().getJucoreAdpApi().WTVoiceDataLocal2Transfer(strVoicePath, strUrl, MessageId, destId);
		return true;
	}

	@Override
	public boolean WTVoiceDataTransfer2Local(String strVoicePath,
			String strUrl, byte[] MessageId, byte[] srcId) {
		Jucore.getInstance().getJucoreAdpApi().WTVoiceDataTransfer2Local(strVoicePath, strUrl, MessageId, srcId);
		return true;
	}
}
