package app.applock;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Every method does nothing, and isSupported always returns false.
 */
public class AppLockStub {

	public static boolean isSupported(Context context) {
		return false;
	}

	public static void sendLockMessage(Context context, String packageName, Handler actionHandler) {
	}

	public static void saveLockedList(Context context, ArrayList<String> newList) {
	}

	public static void init(Context context) {
	}

	public static void start(Context context) {
	}
}
