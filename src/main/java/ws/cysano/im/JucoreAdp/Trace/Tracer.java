/*
 * Stateless logger that joins tag and message into one string and passes it to the same-named
 * level method of the Jucore adapter API.
 */
package ws.cysano.im.JucoreAdp.Trace;

import ws.cysano.im.JucoreAdp.Jucore;

public class Tracer {

	/**
	 * Example: DebugLog("Net", "up") sends the single string "Net : up".
	 */
	public void DebugLog(String TAG, String msg) {
		Jucore.getInstance().getJucoreAdpApi().DebugLog(TAG + " : " + msg);
	}

	public void ErrorLog(String TAG, String msg) {
		Jucore.getInstance().getJucoreAdpApi().ErrorLog(TAG + " : " + msg);
	}

	public void KeyInfoLog(String TAG, String msg) {
		Jucore.getInstance().getJucoreAdpApi().KeyInfoLog(TAG + " : " + msg);
	}

	public void WarnLog(String TAG, String msg) {
		Jucore.getInstance().getJucoreAdpApi().WarnLog(TAG + " : " + msg);
	}
}
