/*
 * Lets the user set a new main password after forgetting the old one, then signs in locally with
 * it. The submit click validates the two entries and rejects a password already tagged "decoy". It
 * then re-encrypts the session's in-memory main key under the new password, stores the key and a
 * salted hash of the password, and tries a local login. On success the "from" extra picks a path
 * that shows a loading dialog and starts initKexinData. That background thread may rebuild session
 * data, then posts message 0 to the handler, which either restarts at MainActivity or returns
 * RESULT_OK.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.chat.maintenance.GroupMessageMigrator;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.promo.ReminderManager;
import app.session.ActivityStack;
import app.session.UserSession;
import app.crypto.CryptoManager;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.download.MessageSender;
import user.profile.FileRecord;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import j.a.a.g.session.BlPasswordManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class ForgotMainPasswordStep2Activity extends BaseActivity {
    /**
     * Created in initView; shown before the background work starts and dismissed by the handler
     * when message 0 arrives.
     */
    public LoadingDialog progressDialog = null;
    public EditText passwordEdit;
    public EditText confirmPasswordEdit;
    public TextView titleRightTextView;
    /**
     * "digit" when the password is all numeric, otherwise "mix". Validation, the submit click and
     * attemptLocalLogin each recompute it.
     */
    public String passwordType;
    public CMCheckBox strongCheckBox;
    /**
     * When true, passwords must be 4 to 16 ASCII letters or digits. It is loaded from the
     * "StrongPassword" setting in initData and flipped by the checkbox.
     */
    public boolean strongPasswordMode = false;
    /**
     * Holds the current user id captured in initData, before any login. After a local login it is
     * compared with the session's id to tell whether the password opened another account.
     */
    public int wrongLoginLimit;
    public FileRecord userInfo = null;
    public UserSession appSession = null;
    /**
     * Set by the submit click after a local login succeeds. The background thread and the handler
     * both read it.
     */
    public boolean differentAccountLogin = false;
    /**
     * Value of the "from" intent extra. Only "LockoutActivity" and "SignInActivity" start
     * post-login work; any other value, including null, stops after the login itself.
     */
    public String fromActivity;
    public boolean loginSuccess;
    public String newPassword;
    public String confirmPassword;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread creating the
     * activity. Messages posted from initKexinData's thread are therefore handled on that thread;
     * only what == 0 is handled.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Logger.logInfo("appStatus", "login from lockout success");
                    // On a different account, every activity is finished and MainActivity is
                    // started fresh. On the same account, the caller simply receives RESULT_OK.
                    if (differentAccountLogin) {
                        // The upgrade flag is cleared only on the sign-in path, and the name match
                        // here ignores case.
                        if ("SignInActivity".equalsIgnoreCase(fromActivity) && UserSession.isUpgrading) {
                            ReminderManager.updateLoginRecord();
                            UserSession.isUpgrading = false;
                        }

                        // Keys are reloaded after the background thread has cleared and
                        // reinitialized the session data.
                        CryptoManager cryptoManager = new CryptoManager();
                        cryptoManager.loadRSAKeys(ForgotMainPasswordStep2Activity.this);
                        cryptoManager.loadAESKeys(ForgotMainPasswordStep2Activity.this);
                        ActivityStack.getInstance().finishAll();
                        Intent intent = new Intent(ForgotMainPasswordStep2Activity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        setResult(RESULT_OK);
                        ForgotMainPasswordStep2Activity.this.finish();
                    }
                    break;
            }
        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_right_tv_rl:
                    // Rapid repeated taps are ignored, so the key is not re-encrypted and saved
                    // twice.
                    if (ClickDebounce.isFastDoubleClick()) {
                        return;
                    }
                    // Both entries are trimmed, so leading and trailing spaces never become part
                    // of the password.
                    newPassword = passwordEdit.getText().toString().trim();
                    confirmPassword = confirmPasswordEdit.getText().toString().trim();
                    if (validateNewPasswords(newPassword, confirmPassword)) {
                        // a decoy password can not become the main password
                        if (checkDecoyPassword(confirmPassword)) {
                            notifyInvalidPassword();
                            return;
                        }

                        KeyManager mgr = new KeyManager();
                        // The main key must already be in session memory. If it is missing, the
                        // method returns without a dialog and saves nothing.
                        if (UserSession.getInstance().mainKey == null) {
                            Logger.logInfo("NewPasswordActivity", "mainKey null");
                            return;
                        }
                        // confirmPassword equals newPassword at this point, because validation has
                        // already required them to match.
                        byte[] newCryptedMK = mgr.encryptKey(UserSession.getInstance().mainKey, confirmPassword);

                        KeyLookup hashProvider = new KeyLookup();
                        // The salted hash is stored beside the encrypted key, so findKeyEntry can
                        // later locate this record by password.
                        String newKeyHash = hashProvider.hashWithSalt(newPassword);
                        KexinUserTable.updateMainKey(ForgotMainPasswordStep2Activity.this, newKeyHash, newCryptedMK);
                        BlPasswordManager.savePassword(confirmPassword);

                        // The type is taken from confirmPassword, matching what validation
                        // computed from newPassword.
                        if (TelviVexUtil.isNumeric(confirmPassword)) {
                            passwordType = "digit";
                        } else {
                            passwordType = "mix";
                        }
                        PreferenceStore.saveSetting(PreferenceStore.loginPasswordType, passwordType, ForgotMainPasswordStep2Activity.this);
                        SoftInputUtil.applyPasswordStrengthRule(passwordType, ForgotMainPasswordStep2Activity.this);

                        // The new key, hash and password type are already written whether or not
                        // this login succeeds. On failure nothing further happens.
                        if (attemptLocalLogin(confirmPassword)) {
                            appSession.lockedOut = false;
                            SettingTable.saveIntSetting("wrongLoginTime", 0, ForgotMainPasswordStep2Activity.this);
                            // If the session's user id still equals the one captured in initData,
                            // the same account was opened. Otherwise documents for the earlier id
                            // are reset, and the handler takes the restart path.
                            if (appSession.getCurrentUserId() == wrongLoginLimit) {
                                differentAccountLogin = false;
                            } else {
                                PrivateDocUtils.resetDocuments(wrongLoginLimit);
                                differentAccountLogin = true;
                            }

                            // This is an exact, case-sensitive match, unlike the equalsIgnoreCase
                            // check in the handler.
                            if ("LockoutActivity".equals(fromActivity)) {
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // onRestartActivity only starts a background thread, so group
                                // message migration runs on this thread while that work proceeds.
                                onRestartActivity();
                                GroupMessageMigrator.migrateGroupMessages();
                            } else if ("SignInActivity".equals(fromActivity)) {
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                completeSignIn();
                                MessageSender.sendStatusOne();
                                MessageSender.pauseAll();
                            }
                        }

                    } else {
                        // On a failed validation both fields are cleared after the dialog has been
                        // shown.
                        passwordEdit.setText("");
                        confirmPasswordEdit.setText("");
                    }
                    break;
                case R.id.common_title_back_rl:
                    finish();
                    break;
                // Turning strong mode on is always allowed. Turning it off is refused when the
                // stored login password type is "mix"; otherwise a warning is shown and
                // number-only input is restored.
                case R.id.new_password_strong_checkbox:
                    String pwdType = PreferenceStore.getString2(PreferenceStore.loginPasswordType, ForgotMainPasswordStep2Activity.this);
                    if (!strongPasswordMode) {
                        setStrongPassword();
                        showStrongPasswordNotice();
                    } else {
                        if ("mix".equals(pwdType)) {
                            showStrongPasswordErrorDialog();
                        } else {
                            showStrongPasswordWarningDialog();
                            setNormalPassword();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.forgot_main_password_step2);

        this.setCommonTitle(getString(R.string.Key_5210_login_page_warning_2_link));

        // initView runs first, because initData sets input types on the fields that initView looks
        // up.
        this.initView();
        this.initData();
    }

    /**
     * Checks run in a fixed order: both entries empty, then length and character rules, then
     * equality. If only one entry is empty, its length of 0 fails the length check. In strong mode
     * "abc!1" fails the character check. In normal mode any characters pass, and "1234" against
     * "1235" fails only the match. On success passwordType is set as a side effect.
     */
    public final boolean validateNewPasswords(String newPassword, String confirmPassword) {
        if (TextUtil.isEmpty(newPassword) && TextUtil.isEmpty(confirmPassword)) {
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.warning);
            msgDialog.setMessage(R.string.please_enter_the_new_password);
            msgDialog.setPositiveButton(R.string.ok, null);
            msgDialog.show();
            return false;
        }
        // validate new password
        if (strongPasswordMode) {
            if (!isLengthValid(newPassword, confirmPassword)
                    || containsInvalidChars(newPassword, confirmPassword)) {
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setTitle(R.string.info);
                msgDialog.setMessage(R.string.password_lenght_error_content2);
                msgDialog.setPositiveButton(R.string.ok, null);
                msgDialog.show();
                return false;
            }
        } else {
            if (!isLengthValid(newPassword, confirmPassword)) {
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setTitle(R.string.info);
                msgDialog.setMessage(R.string.password_lenght_error_content1);
                msgDialog.setPositiveButton(R.string.ok, null);
                msgDialog.show();
                return false;
            }
        }

        if (!newPassword.equals(confirmPassword)) {
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.warning);
            msgDialog.setMessage(R.string.password_not_match);
            msgDialog.setPositiveButton(R.string.ok, null);
            msgDialog.show();
            return false;
        } else {

            if (TelviVexUtil.isNumeric(newPassword)) {
                passwordType = "digit";
            } else {
                passwordType = "mix";
            }
            return true;
        }
    }

    /**
     * Reads the current session and user and captures the user id before any login. Both fields
     * start as masked number-only input.
     */
    public final void initData() {
        appSession = UserSession.getOrCreate(this);
        userInfo = appSession.getCurrentUser();
        wrongLoginLimit = appSession.getCurrentUserId();
        fromActivity = getIntent().getStringExtra("from");
        strongPasswordMode = SettingTable.getBooleanSetting("StrongPassword", this);

        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Runs off the calling thread. When a different account was opened, it clears and
     * reinitializes all session data. It posts message 0 in every case, so the handler always runs
     * afterward.
     */
    public final void initKexinData() {
        new Thread() {
            @Override
            public void run() {
                Logger.logInfo("NewPasswordActivity", "initKexinData");
                if (differentAccountLogin) {
                    Logger.logInfo("NewPasswordActivity", "Login different account");
                    appSession.clearAllData(false);
                    appSession.initAll();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    public final void initView() {
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordEdit = (EditText) findViewById(R.id.password_confirm_edit);
        confirmPasswordEdit.setTypeface(Typeface.SANS_SERIF);
        titleRightTextView = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightTextView.setText(R.string.Key_5218_submit);
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        findViewById(R.id.common_title_right_tv_rl).setOnClickListener(clickListener);
        findViewById(R.id.common_title_back_rl).setOnClickListener(clickListener);

        progressDialog = new LoadingDialog(ForgotMainPasswordStep2Activity.this);
        progressDialog.setMessage(getString(R.string.loading));

        strongCheckBox = (CMCheckBox) findViewById(R.id.new_password_strong_checkbox);
        strongCheckBox.setOnClickListener(clickListener);
    }

    /**
     * Both bounds are inclusive for both entries. Lengths 3 and 17 fail, while 4 and 16 pass.
     */
    public final boolean isLengthValid(String newPassword, String confirmPassword) {
        int length1 = newPassword.length();
        int length2 = confirmPassword.length();

        if (length1 < 4 || length1 > 16 || length2 < 4 || length2 > 16) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if either entry has any character outside ASCII letters and digits. An empty
     * string still matches the `*` pattern, so only the length check rejects it.
     */
    public final boolean containsInvalidChars(String newPassword, String confirmPassword) {
        Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
        Matcher firstMather = pattern.matcher(newPassword);
        if (!firstMather.matches()) {
            return true;
        }
        Matcher secondMather = pattern.matcher(confirmPassword);
        if (!secondMather.matches()) {
            return true;
        }
        return false;
    }

    /**
     * Looks up a record by password and verifies the password against that record's data. On
     * success it initializes the key chain for the record's id, stores it as "currentUserId",
     * marks the session logged in and saves the password type. If no record is found or
     * verification fails, it returns false and changes nothing.
     */
    public final boolean attemptLocalLogin(String password) {
        KeyLookup hashProvider = new KeyLookup();
        FileRecord profile = hashProvider.findKeyEntry(password);
        if (profile != null) {
            KeyManager cryptoManager = new KeyManager();
            boolean valid = cryptoManager.verifyPassword(password, profile.data);
            if (valid) {
                Logger.logInfo("NewPasswordActivity", "localLogin success");

                cryptoManager.initKeyChain(profile.recordId);
                PreferenceStore.putInt2("currentUserId", profile.recordId, this);

                appSession.loggedIn = true;
                if (TelviVexUtil.isNumeric(password)) {
                    passwordType = "digit";
                } else {
                    passwordType = "mix";
                }
                PreferenceStore.saveSetting(PreferenceStore.loginPasswordType, passwordType, this);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only when a record exists for this password and its tag is exactly "decoy". An
     * unknown password returns false.
     */
    public final boolean checkDecoyPassword(String newPassword) {
        KeyLookup keyLookup = new KeyLookup();
        FileRecord decoy = keyLookup.findKeyEntry(newPassword);
        if (decoy != null && "decoy".equals(decoy.tag)) {
            return true;
        }
        return false;
    }

    /**
     * The button dismisses the dialog explicitly, through its own listener.
     */
    public final void notifyInvalidPassword() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_5250_Invalid_password);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public final void showStrongPasswordNotice() {
        final MessageDialog dialog = new MessageDialog(
                ForgotMainPasswordStep2Activity.this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5248_strong_password_warning_1_content);
        dialog.setPositiveButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    /**
     * Shown when the user tries to leave strong mode while the stored type is "mix". The mode and
     * the fields stay unchanged.
     */
    public final void showStrongPasswordErrorDialog() {
        MessageDialog msgDialog = new MessageDialog(
                ForgotMainPasswordStep2Activity.this);
        msgDialog.setTitle(R.string.error);
        msgDialog.setMessage(R.string.Key_5220_strong_password_warning);
        msgDialog.setPositiveButton(R.string.yes, null);
        msgDialog.show();
    }

    /**
     * Shown just before setNormalPassword switches back to number-only input.
     */
    public final void showStrongPasswordWarningDialog() {
        final MessageDialog dialog = new MessageDialog(
                ForgotMainPasswordStep2Activity.this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5247_strong_password_warning_2_content);
        dialog.setPositiveButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    /**
     * Persists strong mode and switches both fields to plain text input so letters can be typed.
     */
    public final void setStrongPassword() {
        strongCheckBox.setChecked(true);
        passwordEdit.setHint(R.string.password_new_hint2);
        SettingTable.saveBooleanSetting("StrongPassword", true, this);
        strongPasswordMode = true;
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Persists normal mode and switches both fields back to number input. The password masking is
     * set again after each input type change.
     */
    public final void setNormalPassword() {
        strongCheckBox.setChecked(false);
        passwordEdit.setHint(R.string.password_new_hint);
        SettingTable.saveBooleanSetting("StrongPassword", false, this);
        strongPasswordMode = false;
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());

        confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
    }

    /**
     * Only starts the background initialization, which ends by posting message 0 to the handler.
     */
    public final void onRestartActivity() {
        initKexinData();
    }

    /**
     * Resets the remaining tries on GrapicalTouchView to 5 and copies the settings user id into
     * Jucore.myUserId. It then marks the login successful, resets the batch size and starts the
     * background initialization.
     */
    public void completeSignIn() {
        GrapicalTouchView.remainingTries = 5;
        Jucore.myUserId = appSession.getSettingsStore().userId;
        loginSuccess = true;
        UserSession.resetBatchSize();
        initKexinData();
    }
}
