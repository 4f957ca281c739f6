/*
 * Runs an endless loop under its own monitor that waits sleepTime milliseconds, fetches the
 * instance, session and message callbacks from the Jucore singleton, then clears the staged test
 * id. The static fields are written by TestServiceApi.
 */
package ws.cysano.im.JucoreAdp.TestStub;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;

public class TestServiceMainThread {

	public static int msgType, msgSubType;
	public static Object reserved;
	public static int mTestMsgId;
	public static long sleepTime = 500;
	public static boolean needWaiting = false;
	private Context context;

	public TestServiceMainThread(Context context) {
		this.context = context;
	}
	
	public boolean testServer() {
		Jucore jucoreInstance = Jucore.getInstance();
		
		synchronized (this) {
			while (true) {									
				try {
					super.wait(sleepTime);
					jucoreInstance.getInstCallback();
					jucoreInstance.getSessionCallback();
					jucoreInstance.getMessageCallback();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
				
				// Example: staging delay 2000 gives one 2000 ms wait; the following pass resets
				// sleepTime to 500 and the id to -1.
				if (needWaiting) {
					needWaiting = false;
				} else {
					if (sleepTime != 500) {
						sleepTime = 500;
					}
					mTestMsgId = -1;
				}
			}
		}
	}
}
