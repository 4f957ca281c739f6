package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.promo.ReminderManager;
import app.session.UserSession;
import app.telvivex.db.SettingTable;
import app.util.AccountHelper;
import app.util.Logger;
import j.a.a.g.session.BlPasswordManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.main.activity.LockScreenPageActivity;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;

/**
 * The returning user's passcode screen, on LockScreenPageActivity's keypad. The password is taken
 * in the form BlPasswordManager stores it and checked against it; the right one signs in through
 * BlPasswordManager.localLogin, which opens MainActivity. A wrong one is kept in the failed-login
 * history, mailed to the bound address when the intruder email setting is on, and counted under
 * "wrongLoginTime" (localLogin sets it back to 0).
 */
public class SignInActivity extends LockScreenPageActivity {
    private static final String TAG = "SignInActivity";

    /**
     * Set by the callers when the app's last running mark is more than four minutes old.
     */
    public boolean popInvalidateKillDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        popInvalidateKillDialog = getIntent().getBooleanExtra("popInvalidateKillCysanoDialog", false);
        Logger.logInfo(TAG, "onCreate popInvalidateKillCysanoDialog:" + popInvalidateKillDialog);

        takeStoredPasswordForm();
        passDescView.setText(R.string.Key_6537_enter_password);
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
    }

    @Override
    public void onPasscodeEntered(String passcode) {
        inputEnabled = false;
        if (BlPasswordManager.checkPassword(passcode)) {
            Logger.logInfo(TAG, "passcode right, local login");
            // The first sign-in of this process counts once towards the rating prompt.
            if (UserSession.isUpgrading) {
                ReminderManager.updateLoginRecord();
                UserSession.isUpgrading = false;
            }
            BlPasswordManager.localLogin(this);
        } else {
            Logger.logInfo(TAG, "passcode wrong");
            int wrongTimes = SettingTable.getIntSetting("wrongLoginTime", this) + 1;
            SettingTable.saveIntSetting("wrongLoginTime", wrongTimes, this);
            AccountHelper.reportAccess(false, passcode, "super", this, null);
            if (UserSession.getInstance().getChatSettings().emailIntruder) {
                AccountHelper.sendPasswordWrongEmail(this, passcode, null);
            }
            passErrorDescView.setVisibility(View.VISIBLE);
            inputTypeHandler.sendEmptyMessageDelayed(6, 500);
        }
    }
}
