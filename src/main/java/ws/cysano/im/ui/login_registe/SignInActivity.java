package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.drawer.callback.ActionListener;
import app.promo.ReminderManager;
import app.session.UserSession;
import app.telvivex.db.SettingTable;
import app.util.AccountHelper;
import app.util.Logger;
import j.a.a.g.session.BlPasswordManager;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.main.widget.KeyBoardPassView;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The returning user's passcode screen. Four digits are checked against the passcode that
 * BlPasswordManager stores; the right one signs in through BlPasswordManager.localLogin, which
 * opens MainActivity. A wrong one is kept in the failed-login history, mailed to the bound address
 * when the intruder email setting is on, and counted under "wrongLoginTime" (localLogin sets it
 * back to 0).
 */
public class SignInActivity extends BaseActivity implements ActionListener {
    private static final String TAG = "SignInActivity";
    private static final int DIGITS_COUNT = 4;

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
    /**
     * Set by the callers when the app's last running mark is more than four minutes old.
     */
    public boolean popInvalidateKillDialog;

    // 1 to 4 mask that digit field, 6 clears the input after a wrong passcode.
    public Handler inputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    passNum1View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case 2:
                    passNum2View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case 3:
                    passNum3View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case 4:
                    passNum4View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen_page_view);
        popInvalidateKillDialog = getIntent().getBooleanExtra("popInvalidateKillCysanoDialog", false);
        Logger.logInfo(TAG, "onCreate popInvalidateKillCysanoDialog:" + popInvalidateKillDialog);

        passNum1View = (EditText) findViewById(R.id.pass_num1_view);
        passNum2View = (EditText) findViewById(R.id.pass_num2_view);
        passNum3View = (EditText) findViewById(R.id.pass_num3_view);
        passNum4View = (EditText) findViewById(R.id.pass_num4_view);
        keyBoardView = (KeyBoardPassView) findViewById(R.id.key_board_view);
        lockTipsPicView = findViewById(R.id.lock_tips_pic_view);
        passDescView = (TextView) findViewById(R.id.pass_desc_view);
        passErrorDescView = findViewById(R.id.pass_error_desc_view);

        keyBoardView.setKeyBoardMonitor(this);
        passDescView.setText(R.string.Key_6537_enter_password);
        passErrorDescView.setVisibility(View.INVISIBLE);
        // Forgot the passcode: reset it with the master password; the second step knows this
        // screen by the "from" extra.
        lockTipsPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ForgotMainPasswordActivity.class);
                intent.putExtra("from", "SignInActivity");
                startActivity(intent);
            }
        });
        refreshDigits();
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
        if (BlPasswordManager.checkPassword(passcode)) {
            Logger.logInfo(TAG, "passcode right, local login");
            inputEnabled = false;
            // The first sign-in of this process counts once towards the rating prompt.
            if (UserSession.isUpgrading) {
                ReminderManager.updateLoginRecord();
                UserSession.isUpgrading = false;
            }
            BlPasswordManager.localLogin(this);
        } else {
            Logger.logInfo(TAG, "passcode wrong");
            inputEnabled = false;
            int wrongTimes = SettingTable.getIntSetting("wrongLoginTime", this) + 1;
            SettingTable.saveIntSetting("wrongLoginTime", wrongTimes, this);
            AccountHelper.reportAccess(false, passcode, "super", this, null);
            if (UserSession.getInstance().getChatSettings().emailIntruder) {
                AccountHelper.sendPasswordWrongEmail(this, passcode, null);
            }
            passErrorDescView.setVisibility(View.VISIBLE);
            inputHandler.sendEmptyMessageDelayed(6, 500);
        }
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
