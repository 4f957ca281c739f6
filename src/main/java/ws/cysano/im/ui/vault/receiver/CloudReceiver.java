/*
 * Reacts to cloud-related result broadcasts that each carry an "errCode" extra, where 0 means
 * success. A set-cookie result reads the stored cookie into secureCookie and starts a key upload.
 * A space-URL set result publishes the session's cloud key to StorageConfig and to the handler. A
 * space-URL get or super-password result saves the returned cookie and space URL, then passes the
 * cookie to CloudKeyHandler. The super-password failure codes show a countdown or lockout dialog.
 * secureCookie is filled only by the set-cookie branch, so later branches pass null until that
 * broadcast has arrived on this instance.
 */
package ws.cysano.im.ui.vault.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.config2.StorageConfig;
import app.ui.transfer.RefreshListener;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.crypto2.Md5Hasher;
import app.model.CloudKeyHandler;


/**
 * Handles the result broadcasts for the cloud key, the space URL and super password checks. The
 * constructor sets activity, callback and handler, so the callback refresh calls below run when a
 * non-null callback is passed in.
 */
public class CloudReceiver extends BroadcastReceiver {

    public Activity activity;

    public Handler handler;

    public RefreshListener callback;

    /**
     * Loaded from the bindedEmail setting when a set-cookie broadcast succeeds. Later branches
     * hand it to CloudKeyUploadThread, CloudKeyHandler and StorageConfig.secureCookie.
     */
    public String secureCookie;

    public int superpasswordLeftTimes;

    public int superpasswordLeftHours;

    /**
     * Passed to PremiumDialogs when the 80853 result reports 3 or more tries left.
     */
    public final int lockoutTriesState = 7;

    /**
     * Passed to PremiumDialogs when the 80853 result reports 1 or 2 tries left.
     */
    public final int warningTriesState = 8;

    /**
     * Passed to PremiumDialogs for the 80866 result, along with the remaining hours.
     */
    public final int lockoutHoursState = 9;

    public CloudReceiver(Activity activity,
            RefreshListener callback, Handler handler) {
        this.activity = activity;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(action)) {
            // A missing extra reads as -1, so only an explicit 0 starts the upload.
            int errCode = intent.getIntExtra("errCode", -1);
            if (errCode == 0) {
                secureCookie = SettingTable.getStringSetting(
                        PreferenceStore.bindedEmail, activity);
                CloudKeyUploadThread cloudKeyUpload = new CloudKeyUploadThread(
                        activity, UserSession.getInstance()
                                .slideshowSettings, secureCookie);
                cloudKeyUpload.start();
            }
        } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(action)) {
            int errCode = intent.getIntExtra("errCode", -1);
            // Without a cloud key there is nothing to encode or hash, so the whole branch is
            // skipped.
            if (errCode == 0 && UserSession.getInstance().cloudKey != null) {

                AccountHelper.saveString(activity,
                        UserSession.getInstance().loadContacts);
                Message msg = handler.obtainMessage();
                // tells the handler that the space URL and cloud key are ready
                msg.what = 601;
                msg.obj = UserSession.getInstance().cloudKey;

                // The raw key bytes become URL-safe Base64 without line breaks, and that string is
                // persisted under aesKeyPrefKey so it outlives this process.
                StorageConfig.cloudAesKey = Base64.encodeToString(
                        UserSession.getInstance().cloudKey, Base64.URL_SAFE | Base64.NO_WRAP);
                SettingTable.saveSetting(StorageConfig.aesKeyPrefKey,
                        StorageConfig.cloudAesKey, activity);
                Logger.logInfo("CloudKeyAccessManager", "Cloud Receiver获取cloud aes key");

                // An MD5 digest of the same key bytes, encoded the same way, is kept beside the
                // key in StorageConfig.
                StorageConfig.cloudAesKeyHash = Base64.encodeToString(new Md5Hasher()
                        .md5(UserSession.getInstance().cloudKey),
                        Base64.URL_SAFE | Base64.NO_WRAP);
                StorageConfig.secureCookie = secureCookie;

                StorageConfig.spaceUrl = SettingTable.getStringSetting(StorageConfig.spaceUrlPrefKey, activity);
                // Sent only after every StorageConfig field above is set, so code reacting to what
                // 601 reads the new values.
                handler.sendMessage(msg);

            }
        } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(action)) {
            int errCode = intent.getIntExtra("errCode", -1);
            // The callback refresh runs whatever the errCode is, before the success check.
            if (callback != null) {
                callback.refresh();
            }

            if (errCode == 0) {
                String cookie = intent
                        .getStringExtra("extra_user_secure_cookie");
                AccountHelper.saveString(context, cookie);
                String spaceUrl = intent.getStringExtra("extra_user_space_url");
                // A null URL leaves the stored space URL unchanged rather than overwriting it.
                if (null != spaceUrl) {
                    SettingTable
                            .saveSetting(StorageConfig.spaceUrlPrefKey, spaceUrl, context);

                }
                new CloudKeyHandler(activity, handler, secureCookie)
                        .handleKeyInfo(cookie);
            }
        } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(action)) {
            Bundle data = new Bundle();
            int errCode = intent.getIntExtra("errCode", -1);
            switch (errCode) {
                case 80866:
                    int leftHour = intent.getIntExtra("extra_left_hour", -1);
                    // The extra is treated as seconds and rounded up to whole hours, e.g. 5400
                    // gives 1.5 and then 2. A missing extra (-1) gives 0.
                    leftHour = (int) Math.ceil(leftHour / 3600.0);
                    superpasswordLeftHours = leftHour;
                    data.putInt("leftSuperpasswordLoginHours",
                            superpasswordLeftHours);
                    PremiumDialogs.showSuperPasswordDialog(lockoutHoursState,
                            activity, data);
                    break;
                case 80853:
                    int leftTime = intent.getIntExtra("extra_left_time", -1);
                    superpasswordLeftTimes = leftTime;
                    data.putInt("superpasswordTryLoginleftTimes",
                            superpasswordLeftTimes);
                    // Counts of 3 or more pick the lockout-tries dialog, 1 or 2 pick the warning
                    // dialog, and 0 or a missing extra (-1) shows nothing.
                    if (superpasswordLeftTimes >= 3) {
                        PremiumDialogs.showSuperPasswordDialog(
                                lockoutTriesState, activity, data);
                    } else if (superpasswordLeftTimes >= 1) {
                        PremiumDialogs.showSuperPasswordDialog(
                                warningTriesState, activity, data);
                    }
                    break;
                case 0:
                    if (callback != null) {
                        callback.refresh();
                    }
                    String cookie = intent.getStringExtra("extra_cookie");
                    AccountHelper.saveString(context, cookie);
                    UserSession.getInstance().loadContacts = cookie;
                    // split takes a regex, so the dot is escaped to split on literal dots, e.g.
                    // "a.b.c" gives three parts.
                    String[] cookieArray = cookie.split("\\.");
                    UserSession.getInstance().languageCodes = cookieArray;
                    String spaceUrl = intent
                            .getStringExtra("extra_user_space_url");
                    if (null != spaceUrl) {
                        SettingTable.saveSetting(StorageConfig.spaceUrlPrefKey,
                                spaceUrl, context);
                    }
                    new CloudKeyHandler(activity, handler, secureCookie)
                            .handleKeyInfo(cookie);
                    break;
            }

        } else if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION"
                .equals(action)) {
            intent.getExtras();

        }

    }
}
