/*
 * Holds the lock and privacy options and fills them in load from stored strings. Each value is
 * kept as text and converted with Boolean.valueOf or Integer.valueOf, with a default when the text
 * is empty. Hide mode is read from SettingTable first and falls back to PreferenceStore when
 * SettingTable has nothing, both in isHideMode and in load.
 */
package app.config;

import android.content.Context;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.util.TextUtil;

public class SecuritySettings {
    //the individual item settings
    public boolean emailIntruder;
    public boolean shakeToClose;
    //the timer is in minutes
    public int autoLockTime;
    public boolean autoLockInBackground;
    public boolean photoIntruder;
    public boolean photoYou;
    public boolean hideMode;
    public boolean hideOnlineStatus;
    /** Read by AppInstallUtil.isFlagDisabled (vault build pages); nothing stores it, so it stays off. */
    public boolean flagDisabled;
    /**
     * Whether the lock screen settings show the notification content part. Nothing stores it, so it
     * stays on.
     */
    public boolean showNotifyContent = true;
    /**
     * Returns false when neither store has a value. Boolean.valueOf gives true only for "true" in
     * any letter case, so any other text also yields false.
     */
    public static boolean isHideMode(Context context) {
        String strResult = SettingTable.getStringSetting("securitysettings_hide_mode", context);
        if (TextUtil.isEmpty(strResult)) {
            strResult = PreferenceStore.getString2("securitysettings_hide_mode", context);
        }
        boolean result = TextUtil.isEmpty(strResult) ? false : Boolean.valueOf(strResult);
        return result;
    }
    /**
     * Writes "true" or "false" to SettingTable only; isHideMode checks that store first, so once a
     * value is saved here the PreferenceStore copy is no longer read.
     */
    public static boolean setHideMode(boolean hideModeFlag, Context context) {
        return SettingTable.saveSetting("securitysettings_hide_mode", hideModeFlag + "", context);
    }
    /**
     * Defaults when nothing is stored are autoLockTime 2, photoIntruder true and the rest false.
     * emailIntruder and shakeToClose are assigned only when a value exists, so otherwise they keep
     * their current field values.
     */
    public void load(Context context) {
        // Read the individual item settings
        String strLock = PreferenceStore.getString2("securitysettings_auto_lock", context);
        String strLockInBackground = PreferenceStore.getString2("securitysettings_auto_lock_in_background", context);
        String strIntruder = PreferenceStore.getString2("securitysettings_photo_intruder", context);
        String strPhotoYou = PreferenceStore.getString2("securitysettings_photo_you", context);
        String strHideMode = SettingTable.getStringSetting("securitysettings_hide_mode", context);
        if (TextUtil.isEmpty(strHideMode)) {
            strHideMode = PreferenceStore.getString2("securitysettings_hide_mode", context);
        }
        String strHideOnlineStatus = PreferenceStore.getString2("securitysettings_hide_online_status", context);

        String strEmailIntruder = PreferenceStore.getString2("securitysettings_email_intruder", context);
        if(!TextUtil.isEmpty(strEmailIntruder)){
            this.emailIntruder = Boolean.valueOf(strEmailIntruder);
        }

        String strShakeToClose = PreferenceStore.getString2("securitysettings_shake_to_close", context);
        if(!TextUtil.isEmpty(strShakeToClose)){
            this.shakeToClose = Boolean.valueOf(strShakeToClose);
        }


        if (!TextUtil.isEmpty(strLock)) {
            // A non-numeric stored value makes Integer.valueOf throw NumberFormatException, which
            // load does not catch.
            this.autoLockTime = Integer.valueOf(strLock);
        } else {
            this.autoLockTime = 2;
        }
        if (!TextUtil.isEmpty(strLockInBackground)) {
            this.autoLockInBackground = Boolean.valueOf(strLockInBackground);
        } else {
            this.autoLockInBackground = false;
        }
        if (!TextUtil.isEmpty(strIntruder)) {
            this.photoIntruder = Boolean.valueOf(strIntruder);
        } else {
            this.photoIntruder = true;
        }
        if (!TextUtil.isEmpty(strPhotoYou)) {//always off, whatever is stored
            this.photoYou = false;
        } else {
            this.photoYou = false;
        }
        if (!TextUtil.isEmpty(strHideMode)) {
            this.hideMode = Boolean.valueOf(strHideMode);
        } else {
            this.hideMode = false;
        }
        if (!TextUtil.isEmpty(strHideOnlineStatus)) {
            this.hideOnlineStatus = Boolean.valueOf(strHideOnlineStatus);
        } else {
            this.hideOnlineStatus = false;
        }

    }

    /**
     * Holds five labels for the auto-lock choices; the first, two minutes, matches the
     * autoLockTime default.
     */
    public static final String durationLabels[] = {
            " 2 minutes", " 5 minutes", "10 minutes", "20 minutes", "30 minutes"
    };
}
