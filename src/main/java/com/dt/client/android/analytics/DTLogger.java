package com.dt.client.android.analytics;

import android.util.Log;

/**
 * SDK日志: info in develop mode, debug otherwise.
 */
public final class DTLogger {

    public static void logWrite(String tag, String msg) {
        if (DTConstant.DEVELOP_MODE) {
            Log.i(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }
}
