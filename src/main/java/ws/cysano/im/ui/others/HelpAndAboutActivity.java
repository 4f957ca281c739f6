/*
 * Settings screen that routes taps on its help, privacy policy, terms, about and deactivate rows,
 * and runs account deactivation through one Handler. A confirmed deactivation posts message 9 to
 * that handler. The handler then clears the current user's cached messages and starts
 * CMCoreService with a move type and service_access 2, behind a non-cancelable loading dialog.
 * Progress arrives on the same handler: 5 changes the dialog text, 16 swaps it for a timeout
 * dialog, and 8 calls destroyAccount, which wipes local data and opens the welcome screen. The
 * handler is given both to AccountDeactivator's static field and to a client callback that is
 * registered only between onResume and onPause.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.DtAnalytics;
import app.call.intercept.AccountDeactivator;
import app.chat.util.NetworkErrorHelper;
import app.config2.StoragePaths;
import app.consent.ConsentManager;
import app.consent.ConsentPrefs;
import app.download.MessageSender;
import app.guide.GuideManager;
import app.util.TelviVexUtil;
import app.session.ActivityStack;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.dialog.CustomDialog;
import message.cache.MsgCache;
import user.profile.UserProfile;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class HelpAndAboutActivity extends BaseActivity implements View.OnClickListener{
    public RelativeLayout helpLayout;
    public RelativeLayout aboutLayout;
    public RelativeLayout deactivateLayout;
    public RelativeLayout privacyPolicyLayout;//Privacy Policy
    public RelativeLayout termsOfServiceLayout;// Terms of Service

    public LoadingDialog progressDialog;
    /**
     * Both flags only feed getDisplayState; deactivateAccount resets them to false before it posts
     * message 9.
     */
    public boolean isDisconnecting;
    public boolean isConnecting;
    public Jucore jucore;
    public UserSession account;
    public UserProfile preferences;

    /**
     * Built with the default constructor, so it is bound to the looper of the thread that creates
     * the activity, and each case below runs there one message at a time.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16: {
                    // The dialog may already be hidden when the timeout arrives, so it is
                    // dismissed only while it is showing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MessageDialog messageDialog = new MessageDialog(HelpAndAboutActivity.this);
                    messageDialog.setTitle(R.string.timeout_title);
                    messageDialog.setMessage(R.string.timeout_content);
                    messageDialog.setSingleButton(R.string.ok, null);
                    messageDialog.show();
                }
                break;
                case 5: {
                    // Only changes the text of the existing dialog; nothing is created or shown
                    // here.
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.more_activity_deactivateing));
                    }
                }
                break;
                case 8: {
                    destroyAccount();
                }
                break;
                case 9:
                    // destroyAccount sets account to null, so if this message arrives afterwards
                    // the guard skips the per-user cleanup.
                    if (account != null) {
                        MessageSender.resumeAllAndNotify(account.getCurrentUserId());
                        MsgCache.removeAllMsgs(account.getCurrentUserId());
                    }
                    // On the path from deactivateAccount both flags are false, so this yields 0
                    // and the service gets moveType 0.
                    int displayState = getDisplayState();
                    startDeactivateService(displayState);
                    break;
            }
        }
    };


    
    /**
     * Starts the deactivation flow.
     */
    public void deactivateAccount() {
        // The confirm button runs on the handler's thread, so message 9 is handled only after this
        // method returns; the non-cancelable LoadingDialog built below, not the one from
        // initViews, is therefore the one startDeactivateService shows.
        isDisconnecting = false;
        isConnecting = false;
        Message message = handler.obtainMessage();
        message.what = 9;
        handler.sendMessage(message);
        progressDialog = new LoadingDialog(HelpAndAboutActivity.this);
        progressDialog.setCancelable(false);
    }

    public final void showDeactivateConfirm() {
        CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(HelpAndAboutActivity.this);
        builder.setMessage("Are you sure you want to deactivate your account? All your personal information (contacts and message history) will be permanently deleted.");
        // The positive button only starts the flow; the dialog is dismissed after
        // deactivateAccount has posted its message.
        builder.setPositiveButton("Just do it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deactivateAccount();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Clears the local account data and returns to the welcome screen.
     */
    public final void destroyAccount() {
        // There is no null check here; progressDialog is first assigned in initViews during
        // onCreate and is never set back to null.
        progressDialog.dismiss();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with id 0.
        mNotificationManager.cancel(0);

        Intent intent = new Intent();
        intent.setClass(HelpAndAboutActivity.this, CMCoreService.class);
        // CMCoreService is stopped before the session is cleared and the storage root is deleted.
        stopService(intent);
        account.getEntries().clear();
        account.isInitialized = false;
        //Empty all tasks
        ActivityStack.getInstance().finishAll();
        // Runs after ActivityStack.finishAll, and removes StoragePaths.rootDir through
        // FileUtils.deleteDir.
        FileUtils.deleteDir(StoragePaths.rootDir);
        GuideManager.resetGuides();
        account.clearAllData(true);
        // Clearing the reference makes the case 9 guard in the handler skip per-user cleanup from
        // here on.
        account = null;
        FirebaseCrashlytics.getInstance().log("DestroyAccountActivity  Disconnect");
        // Goes through the Jucore singleton directly; the jucore field holds the same
        // Jucore.getInstance() result.
        Jucore.getInstance().getClientInstance().Disconnect();

        ConsentManager cm = ConsentManager.getInstance();
        // When consent still applies, it is marked ready and recorded as not yet requested.
        if (cm.shouldShowConsent()) {
            cm.ready = true;
            ConsentPrefs.setConsentRequested(false);
        }

        // Started after ActivityStack.finishAll, so WelcomeActivity is not among the activities
        // that call finished.
        startActivity(new Intent(this, WelcomeActivity.class));
    }


    /**
     * Starts the core service that deactivates the account; type is passed as the move type.
     */
    public void startDeactivateService(final int type) {
        // Reuses the dialog from deactivateAccount or initViews, and only builds a non-cancelable
        // one when none exists.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(HelpAndAboutActivity.this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Static hand-off of this activity's handler, so AccountDeactivator can post to the cases
        // in handleMessage.
        AccountDeactivator.progressHandler = handler;
        Intent startServiceIntent = new Intent(HelpAndAboutActivity.this, CMCoreService.class);
        // type goes out unchanged as the moveType extra, beside a fixed service_access of 2.
        startServiceIntent.putExtra("moveType", type);
        startServiceIntent.putExtra("service_access", 2);
        startService(startServiceIntent);
    }

    /**
     * Folds the two flags into one code: neither gives 0, disconnecting only gives 1, connecting
     * only gives 2, both give 3. For example, isDisconnecting true with isConnecting false returns
     * 1.
     */
    public final int getDisplayState() {
        int state;
        if (isDisconnecting && isConnecting) {
            state = 3;
        } else if (isDisconnecting) {
            state = 1;
        } else if (isConnecting) {
            state = 2;
        } else {
            state = 0;
        }
        return state;
    }

    /**
     * Fills the session, its settings store and the Jucore singleton; onResume and onPause rely on
     * jucore, and destroyAccount and case 9 rely on account.
     */
    public final void initServices() {
        account = UserSession.getOrCreate(this);
        preferences = account.getSettingsStore();
        jucore = Jucore.getInstance();
    }

    public final void initViews() {
        helpLayout = (RelativeLayout) findViewById(R.id.help_relativelayout);
        helpLayout.setOnClickListener(this);
        privacyPolicyLayout = (RelativeLayout) findViewById(R.id.privacy_policy_relativelayout);
        privacyPolicyLayout.setOnClickListener(this);
        termsOfServiceLayout = (RelativeLayout) findViewById(R.id.terms_of_service_relativelayout);
        termsOfServiceLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_relativelayout);
        aboutLayout.setOnClickListener(this);
        deactivateLayout = (RelativeLayout) findViewById(R.id.deactivate_relativelayout);
        deactivateLayout.setOnClickListener(this);

        // A default LoadingDialog, so progressDialog is set once onCreate has run;
        // deactivateAccount later replaces it with a non-cancelable one.
        progressDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_feedback_relativelayout: {
                Intent intent = new Intent();
                intent.setClass(HelpAndAboutActivity.this, IssueTypeActivity.class);
                intent.putExtra("issue_only_get_issueId", false);
                startActivity(intent);
            }
            break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.privacy_policy_relativelayout: {
                // Each legal link logs an analytics event under category_others before it opens
                // the page.
                DtAnalytics.trackEventNoLabel("category_others", "click_pp");
                TelviVexUtil.openUrl("https://www.sample-host.example/PrivacyPolicy", HelpAndAboutActivity.this);
            }
            break;
            case R.id.terms_of_service_relativelayout:{
                DtAnalytics.trackEventNoLabel("category_others", "click_term");
                TelviVexUtil.openUrl("https://www.sample-host.example/terms", HelpAndAboutActivity.this);
            }
            break;
            case R.id.about_relativelayout: {
                Intent intent = new Intent();
                intent.setClass(HelpAndAboutActivity.this, AboutActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.help_relativelayout: {
                Intent intent = new Intent();
                // Help opens the in-app web view with the type extra "2".
                intent.putExtra("type", "2");
                intent.setClass(HelpAndAboutActivity.this, WebViewActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.deactivate_relativelayout:
                // Taps in quick succession and taps with no network both return without showing
                // the confirmation.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                if (!NetworkErrorHelper.checkNetworkAvailable(this)) {
                    return;
                }
                showDeactivateConfirm();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once the
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_and_about);
        setCommonTitle(getString(R.string.settings_about));
        initViews();
        initServices();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the callback set in onResume, so client callbacks reach this handler only
        // while the screen is in the foreground.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new callback bound to this activity and its handler is created and registered on every
        // resume.
        MyClientInstCallback callback = new MyClientInstCallback(this);
        callback.registHandler(handler);
        jucore.registInstCallback(callback);
    }
}
