/*
 * Handles a native executable bundled as an app asset. It copies the asset to a file under the
 * app's data directory, marks it executable and runs it with the package name, a password and a
 * user serial as arguments. start sets executablePath and must run before checkEXE and
 * executeDefender, which both read that static path. doDefender works only on API 20 and above,
 * and only while a stored flag is unset. It sets the flag and deletes any file at the path.
 */
package app.session;

import android.content.Context;
import android.os.Build;

import app.telvivex.db.PreferenceStore;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ws.cysano.im.ui.KexinApp;

public class AppDefender {
    public static String executablePath;

    public static void checkEXE(Context context) {
        try {
            final File f = new File(executablePath);
            // The existing file is deleted first, so the asset is copied fresh each time; the
            // second check under the class lock keeps two threads from copying at once.
            if (f.exists()) {
                f.delete();
            }
            if (!f.exists())
                synchronized (AppDefender.class) {
                    if (!f.exists()) {
                        copyAssetTo(context, executablePath);
                        // The false argument grants execute permission to all users, not only the
                        // owner.
                        f.setExecutable(true, false);
                    }
                }
        } catch (IOException exception) {
            Logger.logError("AppDefender", "checkEXE: " + exception.getMessage());
        }
    }

    public static void doDefender() {
        if (Build.VERSION.SDK_INT < 20) {
            return;
        }

        Context context = UserSession.getInstance().getAppContext();
        boolean flag = PreferenceStore.getFlag(PreferenceStore.isUsingDefenderPIE, context);
        if (!flag) {
            PreferenceStore.putBoolean2(PreferenceStore.isUsingDefenderPIE, true, context);
            // The path has no leading slash; it matches the one start builds when PkgName equals
            // this context's package name.
            executablePath = "data/data/";
            executablePath += context.getPackageName();
            executablePath += "/defender";
            File file = new File(executablePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void copyAssetTo(Context context, String toPath) throws IOException {
        OutputStream os;
        InputStream in;
        int len;
        byte buf[] = new byte[1024];
        os = new FileOutputStream(toPath);
        // API 20 and above copy the "defender-pie" asset; older versions copy "defender".
        if (Build.VERSION.SDK_INT >= 20) {
            in = context.getAssets().open("defender-pie");
        } else {
            in = context.getAssets().open("defender");
        }
        len = in.read(buf);
        // read returns -1 at end of stream, which ends the loop.
        while (len > 0) {
            os.write(buf, 0, len);
            len = in.read(buf);
        }
        os.flush();
        in.close();
        os.close();
    }

    public static void deleteLogFile() {
        final File f = new File(KexinApp.cacheRootDir + File.separator + "defenderlog.txt");
        if (f.exists()) {
            f.delete();
        }
    }

    public static void executeDefender(Context context, String PkgName, String password, String userSerial) throws IOException {
        // Runtime.exec with one string splits it on whitespace, so an argument containing a space
        // becomes two arguments.
        Runtime.getRuntime().exec(executablePath + " " + PkgName + " " + password + " " + userSerial);
    }

    public static void start(Context context, String PkgName, String password, String userSerial) {
        executablePath = "data/data/" + PkgName + "/defender";
        if (TextUtil.isEmpty(executablePath))
            return;

        if (TextUtil.isEmpty(userSerial)) {
            // An empty serial is replaced with a fixed placeholder so the command always has four
            // parts.
            userSerial = "none_User_Serial";
        }
        try {
            checkEXE(context);
            executeDefender(context, PkgName, password, userSerial);
        } catch (IOException exception) {
            Logger.logError("AppDefender", "startAppDefender: " + exception.getMessage());
        }
    }
}
