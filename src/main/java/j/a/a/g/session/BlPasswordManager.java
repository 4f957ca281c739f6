/*
 * Manages a local password stored encrypted in the settings table, plus boolean flags that track
 * progress through password and phone setup. Reading the password decrypts the stored value
 * through LocalCrypto and falls back to a built-in default when the result is empty, so
 * checkPassword and localLogin always have a password to compare. localLogin uses that password to
 * find and verify a stored user key. It then restores the session, counters and keys and replaces
 * the caller with MainActivity.
 */
package j.a.a.g.session;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.crypto.CryptoManager;
import user.profile.FileRecord;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.crypto2.LocalCrypto;
import app.util.AccountHelper;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;

public class BlPasswordManager {

    /**
     * Looks up and verifies the key entry with the stored or default password, not with user
     * input. If either step fails, it returns with no change and no navigation.
     */
    public static void localLogin(Activity caller){

        String password = getPasswordOrDefault();

        KexinApp kexinApp = KexinApp.getInstance();
        UserSession session = UserSession.getOrCreate(kexinApp);
        KeyLookup lookup = new KeyLookup();
        FileRecord userRecord = lookup.findKeyEntry(password);
        if (userRecord == null) {
            return;
        }

        Logger.logInfo("BLPasswordMgr", "local login, find user from db: " + userRecord.recordId);

        KeyManager keyMgr = new KeyManager();
        if (keyMgr.verifyPassword(password, userRecord.data)) {

            int localAuth = keyMgr.getLocalAuthority(kexinApp);

            if (localAuth == 0) {
                keyMgr.addFirstUserKey(userRecord.recordId);
            }

            keyMgr.initKeyChain(userRecord.recordId);

            PreferenceStore.putInt2("currentUserId", userRecord.recordId, kexinApp);

            session.isLandscape = true;
            session.isCallActive = false;

            // A successful login resets both the remaining tries and the stored wrong-login count,
            // clearing earlier lockout progress.
            GrapicalTouchView.remainingTries = 5;
            Jucore.myUserId = session.getSettingsStore().userId;

            UserSession.resetBatchSize();

            SettingTable.saveIntSetting("wrongLoginTime", 0, kexinApp);

            // Session init and the access report run before the keys load, and the keys load
            // before MainActivity starts, so the new screen opens with keys already in memory.
            session.initAll();
            AccountHelper.reportAccess(true, null, null, caller, null);

            CryptoManager cryptoManager = new CryptoManager();
            cryptoManager.loadRSAKeys(kexinApp);
            cryptoManager.loadAESKeys(kexinApp);

            NotificationManager tmp = GenericService.notificationManager;
            // Errors while cancelling notifications are swallowed so they cannot stop the login
            // from reaching MainActivity.
            if (tmp != null) {
                try {
                    tmp.cancelAll();
                } catch (Exception e) {
                }
            }

            Intent intent = new Intent(caller, MainActivity.class);
            caller.startActivity(intent);
            // Finishing the caller removes it from the back stack, so pressing Back in
            // MainActivity does not return to it.
            caller.finish();

        }
    }

    /**
     * Compares against the default as well when nothing is stored. A null pwd gives false because
     * equals is called on the stored side.
     */
    public static boolean checkPassword(String pwd){
        String trustValue = getPasswordOrDefault();

        if(trustValue.equals(pwd)){
            return true;
        }
        return false;
    }

    public static String getStoredPassword(){
        KexinApp kx = KexinApp.getInstance();
        String ov = SettingTable.getStringSetting("BL_set_pwd_in_require_pwd_setting", kx);
        LocalCrypto crypto = new LocalCrypto();
        return crypto.decryptTextDefault(ov);
    }

    public static String getPasswordOrDefault(){
        String password = getStoredPassword();

        // Used whenever the stored value decrypts to empty, so a fixed value is accepted until a
        // password is saved.
        String defaultPsd = "1111";
        if(TextUtil.isEmpty(password)){
            return defaultPsd;
        }

        return password;
    }

    public static void savePassword(String pwd){
        KexinApp kexinApp = KexinApp.getInstance();

        LocalCrypto desMgr = new LocalCrypto();
        String enc = desMgr.encryptTextDefault(pwd);

        // An empty encryption result leaves the previously stored value in place instead of
        // overwriting it.
        if(!TextUtil.isEmpty(enc)){
            SettingTable.saveSetting("BL_set_pwd_in_require_pwd_setting", enc, kexinApp);
        }
    }

    public static boolean isDefaultPasswordModified(){
        return SettingTable.getBooleanSetting("BL_modify_default_pwd", KexinApp.getInstance());
    }

    public static boolean isConfirmPhoneSelected(){
        return SettingTable.getBooleanSetting("BL_select_confirm_phone_in_register", KexinApp.getInstance());
    }

    /**
     * Either a changed default password or a recorded entry into MainActivity is enough.
     */
    public static boolean hasPasswordFlowPassed(){
        return isDefaultPasswordModified() || hasEnteredMainActivity();
    }

    public static boolean isRegisterPhoneDone(){
        return isDefaultPasswordModified() || isConfirmPhoneSelected();
    }

    public static boolean hasEnteredMainActivity(){
        return SettingTable.getBooleanSetting("BL_enter_mainactivity", KexinApp.getInstance());
    }

    public static void setConfirmPhoneSelected(){
        SettingTable.saveBooleanSetting("BL_select_confirm_phone_in_register", true, KexinApp.getInstance());
    }

    public static void setEnteredMainActivity(){
        SettingTable.saveBooleanSetting("BL_enter_mainactivity", true, KexinApp.getInstance());
    }

    public static boolean isPasswordRequired(){
        return SettingTable.getBooleanSetting("BL_require_pwd", KexinApp.getInstance());
    }

    public static void setPasswordRequired(boolean status){
        SettingTable.saveBooleanSetting("BL_require_pwd",status, KexinApp.getInstance());
    }

    /**
     * Checks the decrypted stored value directly, so the default fallback does not count as having
     * a password.
     */
    public static boolean hasPassword(){
        return !TextUtil.isEmpty(getStoredPassword());
    }
}
