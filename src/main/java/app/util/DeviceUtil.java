package app.util;

import android.content.Context;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

/** The device as the server knows it. */
public class DeviceUtil {

    /** the device id the native core registered this device under */
    public static String getDeviceId(Context context) {
        return Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
    }

    public static boolean deleteDir(File dir) {
        return FileUtils.deleteDir(dir);
    }
}
