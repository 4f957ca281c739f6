package j.a.a.g.model;

/**
 * A push (call or message) that arrived while the app was closed, kept on the session until
 * WelcomeActivity hands it on.
 */
public class PendingCallInfo {
	public String msgType;
	public String kexinId;
	public String meta;
	public boolean fromPush;

	public PendingCallInfo(String msgType, String kexinId, String meta, boolean fromPush) {
		this.msgType = msgType;
		this.kexinId = kexinId;
		this.meta = meta;
		this.fromPush = fromPush;
	}
}
