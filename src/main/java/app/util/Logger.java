package app.util;

import android.util.Log;

import ws.cysano.im.JucoreAdp.Jucore;

public class Logger {
    public static boolean debugEnabled = false;
    public static boolean remoteLogEnabled = true;

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }

        if (Jucore.initDone && remoteLogEnabled) {
            Jucore.getInstance().getTracer().DebugLog(tag, msg);
        }

        if (!Jucore.initDone) {
            FileLogger.write(tag + ", " + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }

        if (Jucore.initDone && remoteLogEnabled) {
            Jucore.getInstance().getTracer().ErrorLog(tag, msg);
        }

        if (!Jucore.initDone) {
            FileLogger.write(tag + ", " + msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }

        if (Jucore.initDone && remoteLogEnabled) {
            Jucore.getInstance().getTracer().KeyInfoLog(tag, msg);
        }

        if (!Jucore.initDone) {
            FileLogger.write(tag +", " + msg);
        }
    }

    public static void logException(Throwable throwable) {
        if (debugEnabled) {
            throwable.printStackTrace();
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }

        if (Jucore.initDone && remoteLogEnabled) {
            Jucore.getInstance().getTracer().DebugLog(tag, msg);
        }

        if (!Jucore.initDone) {
            FileLogger.write(tag + ", " + msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, msg);
        }

        if (Jucore.initDone && remoteLogEnabled) {
            Jucore.getInstance().getTracer().WarnLog(tag, msg);
        }

        if (!Jucore.initDone) {
            FileLogger.write(tag + ", " + msg);
        }
    }

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void i(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void debugInfo(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }

    public static void logE(String tag, String msg) {
        logError(tag, msg);
    }
}
