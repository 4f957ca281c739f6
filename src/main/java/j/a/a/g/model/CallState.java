package j.a.a.g.model;

/**
 * 通话状态
 */
public class CallState {
	public boolean sCall = false;
	public boolean cDelegate = false;
	public boolean acView = false;
	public boolean aaView = false;
	public boolean acStatus = false;
	public boolean apCalling = false;
	public int icb = 0;
	public long curCid = 0;
	public long h32Id = 0;
	public long l32Id = 0;
	public boolean apLogin = false;
	public boolean apMain = false;
	public boolean inCall = false;
	/** Missed calls not yet seen, and whether a call is ringing in (set by CMCoreService). */
	public int missedCallCount = 0;
	public boolean incomingCall = false;
	/** A phone (GSM) call went off-hook (set by CallInterceptor). */
	public boolean callAnswered = false;
	/** An app VoIP call screen runs (CallActivity, RemoteAnswerCallActivity; read by CallInterceptor). */
	public boolean voipCalling = false;
	/** Downloads (fastNetwork) and uploads (slowMode) go in small chunks with a pause; nothing sets them. */
	public boolean fastNetwork = false;
	public boolean slowMode = false;
	
	/**
	 * Busy if any of the five flags is set. cDelegate, icb and the ids do not count.
	 */
	public boolean isBusy() {
		return (acStatus || acView || aaView || sCall || apCalling);
	}
	/**
	 * h32Id and l32Id are left as they are. Only the flags, icb and curCid go back to their
	 * defaults.
	 */
	public void reset() {
		sCall = false;
		cDelegate = false;
		acView = false;
		aaView = false;
		acStatus = false;
		apCalling = false;
		voipCalling = false;
		icb = 0;
		curCid = 0;
	}
	
	@Override
	public String toString() {
		return "CallState{" + "sCall=" + sCall + ", cDelegate="
				+ cDelegate + ", ACView=" + acView + ", AAView=" + aaView + ", ACStatus=" + acStatus
				+ ", APCalling=" + apCalling + ", icb=" + icb + ", curCID="
				+ curCid + ", H32ID=" + h32Id + ", L32ID=" + l32Id + '}';
	}
}
