package ws.cysano.im.ui.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.call.intercept.ShakeLockouter;
import app.drawer.callback.ActionListener;
import app.session.UserSession;
import app.telvivex.db.SettingTable;
import app.util.AccountHelper;
import app.util.Logger;
import j.a.a.g.session.BlPasswordManager;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.main.widget.KeyBoardPassView;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The password lock screen shown over a signed-in session (idle timer, background, screen off,
 * shake). Four digits are checked against the passcode BlPasswordManager stores; the right one
 * finishes this screen and the session goes on where it was. A wrong one goes to the failed-login
 * history and is counted under "wrongLoginTime". While it shows, UserSession.isLoaded is set, so
 * no second lock is posted. Back leaves the app instead of passing the lock.
 */
public class LockoutActivity extends BaseActivity implements ActionListener {
    private static final String TAG = "LockoutActivity";
    private static final int DIGITS_COUNT = 4;
    private static final int REQUEST_FORGOT_PASSWORD = 1;

    public KeyBoardPassView keyBoardView;
    public View lockTipsPicView;
    public TextView passDescView;
    public View passErrorDescView;
    public EditText passNum1View;
    public EditText passNum2View;
    public EditText passNum3View;
    public EditText passNum4View;
    public List<String> enteredDigits = new ArrayList<String>();
    public boolean inputEnabled = true;

    // 1 to 4 mask that digit field, 6 clears the input after a wrong passcode.
    public Handler inputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                case 4:
                    digitField(msg.what).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case 6:
                    enteredDigits.clear();
                    refreshDigits();
                    inputEnabled = true;
                    break;
                default:
                    break;
            }
        }
    };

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
        setContentView(R.layout.activity_lock_screen_page_view);
        Logger.logInfo(TAG, "onCreate, lock by " + UserSession.getInstance().backupPath);
        UserSession.getInstance().isLoaded = true;

        passNum1View = (EditText) findViewById(R.id.pass_num1_view);
        passNum2View = (EditText) findViewById(R.id.pass_num2_view);
        passNum3View = (EditText) findViewById(R.id.pass_num3_view);
        passNum4View = (EditText) findViewById(R.id.pass_num4_view);
        keyBoardView = (KeyBoardPassView) findViewById(R.id.key_board_view);
        lockTipsPicView = findViewById(R.id.lock_tips_pic_view);
        passDescView = (TextView) findViewById(R.id.pass_desc_view);
        passErrorDescView = findViewById(R.id.pass_error_desc_view);

        keyBoardView.setKeyBoardMonitor(this);
        passDescView.setText(R.string.key_bl_enter_old_pwd);
        passErrorDescView.setVisibility(View.INVISIBLE);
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
        refreshDigits();

        IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_CLOSE_LOCKOUTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    public void onSelectText(String content) {
        if (!inputEnabled || TextUtils.isEmpty(content) || enteredDigits.size() >= DIGITS_COUNT) {
            return;
        }
        passErrorDescView.setVisibility(View.INVISIBLE);
        enteredDigits.add(content);
        int size = enteredDigits.size();
        EditText field = digitField(size);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setText(content);
        inputHandler.sendEmptyMessageDelayed(size, 300);
        if (size == DIGITS_COUNT) {
            checkPasscode(TextUtils.join("", enteredDigits));
        }
    }

    @Override
    public void onClearClick() {
        if (inputEnabled && enteredDigits.size() > 0) {
            enteredDigits.remove(enteredDigits.size() - 1);
            refreshDigits();
        }
    }

    public final void checkPasscode(String passcode) {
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
            inputHandler.sendEmptyMessageDelayed(6, 500);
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
    protected void onDestroy() {
        inputHandler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public final EditText digitField(int position) {
        switch (position) {
            case 1:
                return passNum1View;
            case 2:
                return passNum2View;
            case 3:
                return passNum3View;
            default:
                return passNum4View;
        }
    }

    public final void refreshDigits() {
        for (int i = 1; i <= DIGITS_COUNT; i++) {
            EditText field = digitField(i);
            field.setText(i <= enteredDigits.size() ? enteredDigits.get(i - 1) : "");
        }
    }
}
