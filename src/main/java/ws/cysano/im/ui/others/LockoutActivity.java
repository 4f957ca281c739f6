package ws.cysano.im.ui.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.call.intercept.BroadcastSender;
import app.call.intercept.ShakeLockouter;
import app.session.UserSession;
import app.telvivex.db.SettingTable;
import app.util.AccountHelper;
import app.util.Logger;
import j.a.a.g.session.BlPasswordManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.main.activity.LockScreenPageActivity;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The password lock screen shown over a signed-in session (idle timer, background, screen off,
 * shake), on LockScreenPageActivity's keypad. The password, taken in the form BlPasswordManager
 * stores it, is checked against it; the right one finishes this screen and the session goes on
 * where it was. A wrong one goes to the failed-login
 * history and is counted under "wrongLoginTime". While it shows, UserSession.isLoaded is set, so
 * no second lock is posted. Back leaves the app instead of passing the lock.
 */
public class LockoutActivity extends LockScreenPageActivity {
    private static final String TAG = "LockoutActivity";
    private static final int REQUEST_FORGOT_PASSWORD = 1;

    // Another screen unlocked the session (the call screen after its own password check).
    public BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastSender.ACTION_CLOSE_LOCKOUTER.equals(intent.getAction())) {
                Logger.logInfo(TAG, "closed by broadcast");
                unlock();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo(TAG, "onCreate, lock by " + UserSession.getInstance().backupPath);
        UserSession.getInstance().isLoaded = true;

        takeStoredPasswordForm();
        passDescView.setText(R.string.key_bl_enter_old_pwd);
        // Forgot the passcode: reset it with the master password; the second step knows this
        // screen by the "from" extra and answers RESULT_OK when the same account signed in.
        lockTipsPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockoutActivity.this, ForgotMainPasswordActivity.class);
                intent.putExtra("from", "LockoutActivity");
                startActivityForResult(intent, REQUEST_FORGOT_PASSWORD);
            }
        });

        IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_CLOSE_LOCKOUTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    public void onPasscodeEntered(String passcode) {
        inputEnabled = false;
        if (BlPasswordManager.checkPassword(passcode)) {
            Logger.logInfo(TAG, "passcode right, unlock");
            SettingTable.saveIntSetting("wrongLoginTime", 0, this);
            unlock();
        } else {
            Logger.logInfo(TAG, "passcode wrong");
            int wrongTimes = SettingTable.getIntSetting("wrongLoginTime", this) + 1;
            SettingTable.saveIntSetting("wrongLoginTime", wrongTimes, this);
            AccountHelper.reportAccess(false, passcode, "super", this, null);
            passErrorDescView.setVisibility(View.VISIBLE);
            inputTypeHandler.sendEmptyMessageDelayed(6, 500);
        }
    }

    /**
     * Lifts the lock: the session flags go back and the idle timer starts again. When nothing of
     * the app lies under this screen (started from the news page or a new task), MainActivity
     * opens in its place.
     */
    public final void unlock() {
        UserSession session = UserSession.getInstance();
        session.isLoaded = false;
        session.lockedOut = false;
        ShakeLockouter.unlockInProgress = false;
        BaseActivity.updateLockTimer();
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORGOT_PASSWORD && resultCode == RESULT_OK) {
            unlock();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
