/*
 * Deactivates the current account, then wipes local state and returns to the welcome screen. A
 * debounced tap on the destroy button, with a network available, calls startDestroy, which posts
 * message 9 to handler; handling 9 clears the user's pending sends and cached messages and starts
 * CMCoreService with a moveType from computeDestroyState. Progress comes back through the same
 * handler: 5 updates the spinner text, 16 shows a timeout dialog and 8 runs logoutAndRestart.
 * onResume loads the session and registers the client callback, and onPause removes it.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.call.intercept.AccountDeactivator;
import app.session.ActivityStack;
import app.session.UserSession;
import message.cache.MsgCache;
import app.consent.ConsentManager;
import app.consent.ConsentPrefs;
import app.guide.GuideManager;
import app.download.MessageSender;
import user.profile.UserProfile;
import app.config2.StoragePaths;
import app.chat.util.NetworkErrorHelper;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DestroyAccountActivity extends BaseActivity implements View.OnClickListener {

    public Jucore jucore;
    public UserSession account;
    public UserProfile settings;

    public LoadingDialog progressDialog;

    /**
     * Both flags feed computeDestroyState; startDestroy resets both to false.
     */
    public boolean vaultMode;
    public boolean isConfirmed;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the app has not been initialized, onCreate returns before any layout is set.
        if (!super.isAppInitialized()) return;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.destroy_account);

        createProgressDialog();
    }

    public void startDestroy() {
        vaultMode = false;
        isConfirmed = false;
        Message msg = handler.obtainMessage();
        // The message is handled after this method returns, so the dialog created just below is
        // the one that startCoreService shows.
        msg.what = 9;
        handler.sendMessage(msg);

        progressDialog = new LoadingDialog(this);
        // Not cancelable, so the user cannot dismiss it while the service works.
        progressDialog.setCancelable(false);
    }

    /**
     * Receives 9 from startDestroy, plus 5, 8 and 16 through the client callback and
     * AccountDeactivator.progressHandler.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.more_activity_deactivateing));
                    }
                    break;

                case 8:
                    logoutAndRestart();
                    break;

                case 16:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MessageDialog messageDialog = new MessageDialog(DestroyAccountActivity.this);
                    messageDialog.setTitle(R.string.timeout_title);
                    messageDialog.setMessage(R.string.timeout_content);
                    messageDialog.setSingleButton(R.string.ok, null);
                    messageDialog.show();
                    break;

                case 9: {
                    // account is null before onResume has run or after logoutAndRestart; the
                    // cleanup is then skipped, but the service still starts.
                    if (account != null) {
                        MessageSender.resumeAllAndNotify(account.getCurrentUserId());
                        MsgCache.removeAllMsgs(account.getCurrentUserId());
                    }
                    // When coming from startDestroy, both flags are false, so moveType is 0.
                    int moveType = computeDestroyState();
                    startCoreService(moveType);
                }
                break;
            }
        }
    };

    public final void logoutAndRestart() {
        // Assumes progressDialog and account are non-null; account is dereferenced below and then
        // set to null.
        progressDialog.dismiss();

        NotificationManager notice = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notice.cancel(0);

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, CMCoreService.class);
        stopService(serviceIntent);

        account.contactCount().clear();
        account.isInitialized = false;

        // All activities finish before the user directory is deleted and session data cleared;
        // notification 0 and the core service were stopped first.
        ActivityStack.getInstance().finishAll();
        FileUtils.clearDirectory(StoragePaths.userRoot);

        GuideManager.resetGuides();

        account.clearAllData(true);
        account = null;

        FirebaseCrashlytics.getInstance().log("DestroyAccountActivity  Disconnect");
        // The client disconnects only after local data is gone; consent is marked as not yet
        // requested when shouldShowConsent returns true.
        Jucore.getInstance().getClientInstance().Disconnect();
        if (ConsentManager.getInstance().shouldShowConsent()) {
            ConsentManager.getInstance().ready = true;
            ConsentPrefs.setConsentRequested(false);
        }

        startActivity(new Intent(this, WelcomeActivity.class));
    }

    public void startCoreService(int moveType) {
        // 显示进度条
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        // Set before startService so that the handler is in place by the time the service first
        // reports progress.
        AccountDeactivator.progressHandler = handler;
        Intent serviceIntent = new Intent(DestroyAccountActivity.this, CMCoreService.class);
        serviceIntent.putExtra("moveType", moveType);
        serviceIntent.putExtra("service_access", 2);
        startService(serviceIntent);
    }

    /**
     * Maps the two flags to 0 through 3: confirmed and vault gives 3, confirmed only gives 2,
     * vault only gives 1, neither gives 0.
     */
    public final int computeDestroyState() {
        if (isConfirmed && vaultMode) {
            return 3;
        } else if (isConfirmed) {
            return 2;
        } else if (vaultMode) {
            return 1;
        }
        return 0;
    }

    public final void initSession() {
        // Runs on every resume, so account is loaded again here even after logoutAndRestart has
        // set it to null.
        account = UserSession.getOrCreate(this);
        settings = account.getSettingsStore();
        jucore = Jucore.getInstance();
    }

    public final void createProgressDialog() {
        progressDialog = new LoadingDialog(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 1 closes this screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.destroy_account_btn: {
                // Rapid repeat taps are dropped so the destroy flow starts only once.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                boolean hasNetwork = NetworkErrorHelper.checkNetworkAvailable(this);
                if (!hasNetwork) {
                    return;
                }
                startDestroy();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // initSession must run before the callback is registered, because jucore is set there.
        initSession();

        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

}
