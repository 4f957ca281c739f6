/*
 * Shows the email passed in the starting intent and, on confirm, sends the user profile with that
 * email to the server through the client instance, returning RESULT_OK once the server accepts it.
 * When the login state is not yet online, the click sets pendingUpdate, shows a progress dialog
 * and arms a TimeoutTask. After that, the connect-state broadcast sends the update, while a
 * register-failed broadcast or the timer firing first clears the flag and shows a timeout dialog.
 * The server reply reaches the handler as message 14, which keeps the new email on errCode 0 and
 * restores oldEmail otherwise. The callback and receiver are registered in onResume and removed in
 * onPause, and the vault session opened in initData is ended in onDestroy.
 */
package ws.cysano.im.ui.others.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import user.profile.UserProfile;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

/*
 * Confirms the entered email and sends it to the server
 */
public class VaultEmailSetConfirmActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG = "VaultEmailSetConfirmActivity";

    public Button confirmButton; // confirm button
    public TextView emailText; // text which shows email
    public LoadingDialog progressDialog;
    /**
     * Set when a click must wait for login. The connect-state broadcast sends the update only
     * while it is true, and the timeout and register-failed paths clear it, so a late login sends
     * nothing.
     */
    public boolean pendingUpdate;
    public TimeoutTask timeoutTask;
    public Timer timer;

    /**
     * Handles the two actions registered in onResume. Cancelling timeoutTask first keeps the timer
     * from showing a second timeout dialog after this path has already settled the outcome.
     */
    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("notifyActivityRegisterFailed")) {
                if (timeoutTask != null)// cancel the timeoutTask
                {
                    try {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        Logger.logInfo(TAG, "task cancell:" + e.toString());
                    }
                }
                pendingUpdate = false;
                dismissProgress();
                showTimeOutDialog();

            } else if (intent.getAction().equals(BroadcastSender.ACTION_CONNECT_STATE)) {// if login
                // success
                if (UserSession.getInstance().loggedIn) {
                    // Reached only when the session reports loggedIn; a connect-state broadcast
                    // while still logged out leaves the timeout armed.
                    if (timeoutTask != null)// cancel the timeoutTask
                    {
                        try {
                            timeoutTask.cancel();
                            timeoutTask = null;
                        } catch (Exception e) {
                            Logger.logInfo(TAG, "task cancell:" + e.toString());
                        }
                    }

                    dismissProgress();
                    // Sends only if a click is still waiting. Example: login arrives 4 s after a
                    // state-3 click, before its 10 s timeout, so the task is cancelled and the
                    // update goes out here.
                    if (pendingUpdate) {
                        pendingUpdate = false;
                        sendEmailUpdate();
                    }
                }
            }
        }
    };

    public UserProfile profile;
    public String oldEmail;
    public String newEmail;
    public UserSession appData;
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;

    /**
     * dismiss Account Register processing dispayer
     */
    public final void dismissProgress() {
        // Skipped while the activity is finishing, so no dialog is touched on a closing window.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * init data
     */
    public final void initData() {
        appData = UserSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // Opens the vault session that onDestroy closes with endVaultSession.
        FileUtils.beginVaultSession();
        FileUtils.setVaultMode(true);
        // get data of the email from last page
        Intent intent = getIntent();
        if (null != intent) {
            newEmail = intent.getStringExtra("email");
            // emailText must already exist here, so initViews has to run before this method, as
            // onCreate does.
            emailText.setText(newEmail);
        }

        // One Timer per activity; each waiting click schedules a fresh TimeoutTask on it, and
        // onDestroy cancels it.
        timer = new Timer();
    }

    public final void initViews() {
        confirmButton = (Button) findViewById(R.id.email_set_confirm_button_layout);
        confirmButton.setOnClickListener(this);
        emailText = (TextView) findViewById(R.id.email_set_confirm_emailtext);
        progressDialog = new LoadingDialog(this);
    }

    public final void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public final void showNetError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(VaultEmailSetConfirmActivity.this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
        });
    }

    public final void showTimeOutDialog() {
        // Posted to the UI thread because TimeoutTask calls this from the Timer thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(VaultEmailSetConfirmActivity.this);
                dialog.setTitle(R.string.private_credit_card_pay_time_out_title);
                dialog.setMessage(R.string.private_credit_card_pay_time_out_content);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
        });
    }

    /**
     * Sends the profile with the new email to the server
     */
    public final void sendEmailUpdate() {
        // A fresh cookie and tag identify this request. The pair is added to the map from
        // currentUserEmail and stored back through setUnreadCounts before the call is made.
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        Map<Long, Integer> cookieMap = appData.currentUserEmail();
        cookieMap.put(cookie, tag);
        appData.setUnreadCounts(cookieMap);

        profile = appData.getSettingsStore();
        oldEmail = profile.email;
        // The email is overwritten before sending and the old value kept, so the handler can roll
        // it back when the server rejects the change or message 22 arrives.
        profile.email = newEmail;

        UserProfileInfo info = profile.toUserProfileInfo();
        clientInstance.UpdateMyProfile(cookie, tag, info);
        Logger.logDebug(TAG, "setEmail clientInstance.UpdateMyProfile");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            finish();
            break;

        case R.id.email_set_confirm_button_layout: {
            // A repeat click reported by the debounce helper, with 3000 passed as the interval,
            // returns here, so a double tap cannot schedule two timeouts or send twice.
            if (ClickDebounce.isFastClickOnButton(3000, R.id.email_set_confirm_button_layout)) {
                return;
            }
            // The state picks the path. 1 sends at once. 2 starts registration and waits up to 20
            // s for login. 3 re-enables vault mode and waits up to 10 s. 4 shows the network
            // error. Any other value does nothing.
            int state = FileUtils.getLoginState();
            switch (state) {
            case 2:
                Logger.logInfo(TAG, "not online, not regist");
                showProgress();
                pendingUpdate = true;
                timeoutTask = new TimeoutTask();
                timer.schedule(timeoutTask, 20 * 1000);
                Logger.logInfo("EmailSetConfirmActivity", "registerProcess");
                RegisterUtil.init(this);
                break;

            case 3:
                Logger.logInfo(TAG, "not online, but has regist");
                showProgress();
                pendingUpdate = true;
                timeoutTask = new TimeoutTask();
                timer.schedule(timeoutTask, 10 * 1000);
                FileUtils.setVaultMode(true);
                break;

            case 1:
                sendEmailUpdate();
                break;

            case 4:
                Logger.logInfo(TAG, "has not net work");
                showNetError();
                break;

            default:
                break;
            }
        }
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView. initViews then precedes initData
        // because initData writes into emailText.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_email_set_confirm);
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer keeps any scheduled TimeoutTask from firing into a destroyed
        // activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                Logger.logInfo(TAG, "task cancell:" + e.toString());
            }
        }
        
        FileUtils.endVaultSession();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume registered, keeping both calls paired across each resume/pause
        // cycle; replies and broadcasts arriving while paused are not seen here.
        jucore.unRegistInstCallback();
        unregisterReceiver(notifyReceiver);
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // update profile response
            case 14:
                Bundle bundle = msg.getData();
                UpdateProfileResponse updateProfileResponse = (UpdateProfileResponse) bundle
                        .getSerializable("updateProfileResponse");

                // errCode 0 means success: isValid is called on the profile, RESULT_OK is returned
                // and the screen closes. Any other code puts oldEmail back.
                if (updateProfileResponse.errCode == 0) {
                    Intent intent = new Intent(VaultEmailSetConfirmActivity.this, EmailSetActivity.class);
                    profile.isValid(VaultEmailSetConfirmActivity.this);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    profile.email = oldEmail;
                }
                break;

            case 22:
                // profile stays null until sendEmailUpdate has run, so this check keeps an early
                // message 22 from failing.
                if (profile != null) {
                    profile.email = oldEmail;
                }
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A new callback is built on every resume and bound to this handler before it is
        // registered with jucore.
        MyVaultClientInstCallback myCallback = new MyVaultClientInstCallback(this);
        myCallback.registHandler(handler); // set handler for recall
        jucore.registInstCallback(myCallback);
        // A failed registration and the connection state reach notifyReceiver while resumed.
        IntentFilter filter = new IntentFilter("notifyActivityRegisterFailed");
        filter.addAction(BroadcastSender.ACTION_CONNECT_STATE);
        registerReceiver(notifyReceiver, filter);
    }

    /**
     * Runs on the Timer thread. It clears pendingUpdate, and shows nothing if the receiver already
     * dismissed the progress dialog.
     */
    public class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Example: a state-3 click at t=0 with no login broadcast. At t=10 s this clears
            // pendingUpdate, closes the progress dialog and shows the timeout dialog, so a later
            // login only dismisses and sends nothing.
            pendingUpdate = false;
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
                Logger.logInfo(TAG, "task time out");
                showTimeOutDialog();
            }
        }
    }

}
