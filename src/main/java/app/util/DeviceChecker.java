package app.util;

import android.os.Build;

import java.util.Locale;

/** Device makers whose recorders need other settings. */
public class DeviceChecker {

    public static boolean isHtcDevice() {
        String maker = Build.MANUFACTURER;
        return maker != null && maker.toLowerCase(Locale.US).contains("htc");
    }
}
