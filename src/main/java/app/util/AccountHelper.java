package app.util;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.geometry.Point2;
import app.location.LocationHelper;
import app.session.UserSession;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.SuccessLoginStore;
import app.update.UpdateInfo;
import app.update.UsageStats;
import app.util.locale.LocaleUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;

/**
 * The account's stored pieces: the secure cookie of the super password, pending password
 * commands kept as objects, and the records of wrong password attempts.
 */
public class AccountHelper {

    private static final String TAG = "AccountHelper";
    private static final String SECURE_COOKIE = "secureCookie";
    private static final String OBJECT_DIR = "account";

    /** keeps the secure cookie ("version.x.keys...") of the super password */
    public static void saveString(Context context, String secureCookie) {
        PreferenceStore.putString2(SECURE_COOKIE, secureCookie, context);
    }

    /** the kept secure cookie, or null when none was kept */
    public static String getStoredString(Context context) {
        String value = PreferenceStore.getString2(SECURE_COOKIE, context);
        return TextUtil.isEmpty(value) ? null : value;
    }

    private static File objectFile(Context context, String key) {
        return new File(new File(context.getFilesDir(), OBJECT_DIR), key);
    }

    /**
     * keeps an object (Serializable) under key, replacing what was kept there; false when it
     * can't be written
     */
    public static boolean saveObject(Context context, String key, Object object) {
        File file = objectFile(context, key);
        file.getParentFile().mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "saveObject " + key + ": " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** the object kept under key, or null */
    public static Object readObject2(Context context, String key) {
        File file = objectFile(context, key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            Logger.logError(TAG, "readObject2 " + key + ": " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Records a sign-in attempt in the login history: a successful one as a row of the success
     * list, as WelcomeActivity.saveFirstLoginRecord writes the first; a failed one as a row of the
     * failed-login store (time, the password tried, the intruder photo, the kind of password), then locates it.
     */
    public static void reportAccess(boolean succeeded, String password, String authority, Activity activity,
                                    String photoPath) {
        if (succeeded) {
            UserSession session = UserSession.getInstance();
            if (session.getCurrentUser() == null) {
                return;
            }
            UsageStats usageStats = new UsageStats();
            usageStats.userAccount = DateUtil.currentDateTime();
            usageStats.deviceId = "";
            usageStats.versionCode = session.getCurrentUser().size;
            usageStats.networkType = session.getCurrentUserId();
            usageStats.settings = new Point2("(0.0,0.0)");
            usageStats.sessionStartTime = SuccessLoginStore.insertSuccessLogin(usageStats, activity);
            session.setCallManager(usageStats);
            return;
        }
        UpdateInfo failedLoginInfo = new UpdateInfo();
        failedLoginInfo.url = DateUtil.currentDateTime();
        failedLoginInfo.version = password;
        failedLoginInfo.name = photoPath;
        failedLoginInfo.channel = authority;
        long id = FailedLoginStore.insertFailedLogin(failedLoginInfo, activity);
        new LocationHelper().startLocation(id, false, LocaleUtil.getChannel(activity.getApplicationContext()),
                LocaleUtil.getCountry(activity.getApplicationContext()), activity);
    }

    /**
     * Tells the bound email address of a wrong password attempt, with the intruder photo when one
     * was taken: sent at once when signed in, otherwise kept for the login to send.
     */
    public static void sendPasswordWrongEmail(Context context, String password, String photoPath) {
        String email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
        if (TextUtil.isEmpty(email)) {
            return;
        }
        String content = context.getString(R.string.my_account_first_login_email_title) + "\n"
                + DateUtil.currentDateTime() + "\n" + (password == null ? "" : password);
        String photoStr = null;
        if (!TextUtil.isEmpty(photoPath) && context instanceof Activity && new File(photoPath).exists()) {
            photoStr = BitmapUtils.encodeBitmapToBase64((Activity) context, photoPath);
        }
        if (UserSession.getInstance().hasVerifiedNumber) {
            Jucore.getInstance().getClientInstance().SendEmail(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), email,
                    context.getString(R.string.my_account_first_login_email_title), content,
                    TextUtil.isEmpty(photoStr) ? null : "login", TextUtil.isEmpty(photoStr) ? null : "jpg", photoStr);
        } else {
            SettingTable.saveSetting(PreferenceStore.emailContent, content, context);
            if (!TextUtil.isEmpty(photoStr)) {
                SettingTable.saveSetting(PreferenceStore.photoStr, photoStr, context);
            }
        }
    }
}
