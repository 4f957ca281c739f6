package app.util;

import android.os.SystemClock;

/**
 * Drops taps that come too soon after the previous one. isFastDoubleClick, isFastClick and
 * isRepeatClick share one "previous click" time; isFastClickOnButton keeps its own time for one
 * button id, which resetButton clears. A dropped tap does not move the previous-click time.
 */
public class ClickDebounce {

    private static final long DOUBLE_CLICK_INTERVAL = 500L;

    private static long lastClickTime = 0L;
    private static long lastButtonClickTime = 0L;
    private static int lastButtonId = -1;

    public static boolean isFastDoubleClick() {
        return isFastClick(DOUBLE_CLICK_INTERVAL);
    }

    public static synchronized boolean isFastClick(long intervalMillis) {
        long now = SystemClock.elapsedRealtime();
        long since = now - lastClickTime;
        if (lastClickTime != 0L && since >= 0 && since < intervalMillis) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * A tap's handler and the method it calls may both ask: a call at the very instant of the
     * accepted one is that same tap, not a repeat.
     */
    public static synchronized boolean isRepeatClick(long intervalMillis) {
        if (SystemClock.elapsedRealtime() == lastClickTime) {
            return false;
        }
        return isFastClick(intervalMillis);
    }

    public static synchronized boolean isFastClickOnButton(long intervalMillis, int buttonId) {
        long now = SystemClock.elapsedRealtime();
        long since = now - lastButtonClickTime;
        if (buttonId == lastButtonId && since >= 0 && since < intervalMillis) {
            return true;
        }
        lastButtonId = buttonId;
        lastButtonClickTime = now;
        return false;
    }

    public static synchronized void resetButton() {
        lastButtonId = -1;
        lastButtonClickTime = 0L;
    }
}
