/*
 * Routes Messages to Handlers registered under integer ids in one static map. Senders need only
 * the id; a message for an unregistered id, or a null message, is dropped without notice.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class HandlerManager {

	public static HashMap<Integer, Handler> handlers = new HashMap<Integer, Handler>();

	synchronized public static void sendMessage(int who, Message what) {
		dispatchMessage(who, what, 0L);
	}

	synchronized public static void dispatchMessage(int who, Message what, long delayMillis) {
		if (handlers == null) {
			handlers = new HashMap<Integer, Handler>();
		}

		synchronized (handlers) {
			System.out.println("handlerId::::::::::::::" + who);
			Handler handler = handlers.get(who);
			if (handler != null && what != null) {
				Logger.logInfo("HandlerManager", "handlerid=" + who + ", msgtype=" + what.toString());
				// A delay of 0 posts at once; any other value goes through sendMessageDelayed.
				if (delayMillis == 0L) {
					handler.sendMessage(what);
				} else {
					handler.sendMessageDelayed(what, delayMillis);
				}
			}
		}
	}

	synchronized public static void registerHandler(int who, Handler handler) {
		if (handlers == null) {
			handlers = new HashMap<Integer, Handler>();
		}
		// A second registration under the same id replaces the first.
		handlers.put(who, handler);
	}

	synchronized public static void unregisterHandler(int who) {
		if (handlers == null) {
			handlers = new HashMap<Integer, Handler>();
		}

		if (handlers.get(who) != null) {
			handlers.remove(who);
		}
	}

}
