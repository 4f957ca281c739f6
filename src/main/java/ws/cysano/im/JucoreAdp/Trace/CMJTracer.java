/*
 * Static logging front end that forwards a tag and message to the Tracer held by Jucore at the
 * matching level, and only after Jucore.initDone is true, so messages logged earlier are dropped.
 * The NATIVE_ON_OFF constant also gates each forward.
 */
package ws.cysano.im.JucoreAdp.Trace;

import ws.cysano.im.JucoreAdp.Jucore;

public class CMJTracer {
	private final static boolean NATIVE_ON_OFF = true;
	private final static boolean APP_ON_OFF = false;

	
	public static void d(String tag, String message) {		
		// Testing initDone first keeps Jucore.getInstance() from being reached before
		// initialisation has finished.
		if (Jucore.initDone) {			
			if (NATIVE_ON_OFF) {
				Jucore.getInstance().getTracer().DebugLog(tag, message);
			}
		}
	}
	
	public static void e(String tag, String message) {	
		if (Jucore.initDone) {		
			if (NATIVE_ON_OFF) {
				Jucore.getInstance().getTracer().ErrorLog(tag, message);
			}
		}		
	}
	

	public static void i(String tag, String message) {
		if (Jucore.initDone) {			
			if (NATIVE_ON_OFF) {
				Jucore.getInstance().getTracer().KeyInfoLog(tag, message);
			}
		}		
	}
	
	/**
	 * Verbose output goes to DebugLog like d, so the receiver cannot tell the two levels apart.
	 */
	public static void v(String tag, String message) {
		if (Jucore.initDone) {			
			if (NATIVE_ON_OFF) {
				Jucore.getInstance().getTracer().DebugLog(tag, message);
			}
		}
	}

	public static void w(String tag, String message) {	
		if (Jucore.initDone) {			
			if (NATIVE_ON_OFF) {
				Jucore.getInstance().getTracer().WarnLog(tag, message);
			}
		}
	}
	
	public static void printBmpOutOfMemInfo(Throwable e) {
	}
}
