/*
 * Runs a two-step passcode screen: the user types a passcode, confirms it, and the stored account
 * key is then re-encrypted under it. The BLPwdEditText callbacks drive the flow by storing the
 * typed passcode in password, switching between the set and confirm titles, and calling
 * submitPassword once confirmation is valid. When pwdMode is 0 and a super password exists, the
 * change goes through SuperPasswordChanger, and its result arrives later as a broadcast to
 * resetReceiver. In every other case finishPasswordSetup runs straight away, writes the new key,
 * records the password type and restarts at MainActivity.
 */
package ws.cysano.im.ui.burnline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.ActivityStack;
import app.session.UserSession;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto2.DigestUtil;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import user.profile.FileRecord;
import app.superpassword.SuperPasswordChanger;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class BLSetPasswordActivity extends BaseActivity implements View.OnClickListener, BLPwdEditText.OnTextChangeListener {

    public BLPwdEditText pwdEditText;
    public TextView pwdNotMatchView;
    public RelativeLayout titleBackLayout;

    public SuperPasswordChanger pwdRequest;
    public DigestUtil keyHelper;
    public IClientInstance clientInstance;
    public FileRecord userInfo;
    public String userName;

    public LoadingDialog progressDialog;
    public UserSession appConfig;
    /**
     * Set in finishPasswordSetup to "digit" for an all-numeric passcode and "mix" otherwise, then
     * saved as the login password type.
     */
    public String pwdType;
    /**
     * Comes from resolveUserRole; only the value 0 takes the super password path in
     * submitPassword.
     */
    public int pwdMode;
    public Button reEnterButton;
    /**
     * Whole hours, rounded up, taken from the extra_left_hour extra of error code 80865.
     */
    public int leftHours;
    public boolean strongPassword = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that built
     * the activity, which lets showPasswordInput touch views.
     */
    public Handler handler = new Handler();

    /* state */
    public String password = "";

    /**
     * Gets the result of the super password change started in submitPassword, matching on the same
     * action string that registerResetReceiver filters on.
     */
    public BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                int result = intent.getIntExtra("errCode", -1);
                switch (result) {
                // Success path: the main hint is re-encrypted and the cloud key upload is started
                // before finishPasswordSetup, which reads the password field and closes the
                // screen.
                case 0:
                    AccountHelper.saveString(BLSetPasswordActivity.this, UserSession.getInstance().loadContacts);
                    encryptAndStorePassword();
                    userName = SettingTable.getStringSetting(PreferenceStore.bindedEmail, BLSetPasswordActivity.this);
                    CloudKeyUploadThread cloudKeyThread = new CloudKeyUploadThread(BLSetPasswordActivity.this,
                            UserSession.getInstance().getSlideshowSettings, userName);
                    cloudKeyThread.start();
                    finishPasswordSetup();
                    break;
                case 80853:
                    showNetworkErrorDialog();
                    break;
                case 80865:
                    int leftTime = intent.getIntExtra("extra_left_hour", -1);
                    // Seconds are turned into hours rounded up: 7200 gives 2, 3601 gives 2, and
                    // the default -1 gives 0 because ceil of a small negative value is zero.
                    leftHours = (int) Math.ceil(leftTime / (double) 3600);
                    showNetworkErrorDialog();
                    break;
                }
            }
        }
    };

    /**
     * Reads the current user and its role, the bound email and the client instance; pwdMode and
     * userInfo must be set before any submit.
     */
    public final void initFields() {
        progressDialog = new LoadingDialog(this);
        appConfig = UserSession.getOrCreate(this);
        userInfo = appConfig.getCurrentUser();
        pwdMode = appConfig.resolveUserRole(userInfo, this);
        keyHelper = new DigestUtil();
        userName = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        clientInstance = Jucore.getInstance().getClientInstance();
        strongPassword = SettingTable.getBooleanSetting("StrongPassword", this);
    }

    public final void initViews() {
        pwdEditText = (BLPwdEditText) findViewById(R.id.pwd_edittext);
        pwdEditText.setOnTextChangeListener(this);
        reEnterButton = (Button) findViewById(R.id.re_enter_btn);
        pwdNotMatchView = (TextView) findViewById(R.id.pwd_not_match_tv);
        Resources res = getResources();
        Drawable alertIconDrawable = res.getDrawable(R.drawable.bl_alert_icon);
        // setCompoundDrawables draws using the drawable's own bounds, so the icon is sized here to
        // space_14 square; without bounds it would not appear.
        alertIconDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.space_14), getResources()
                .getDimensionPixelSize(R.dimen.space_14));
        pwdNotMatchView.setCompoundDrawables(alertIconDrawable, null, null, null);
        titleBackLayout = (RelativeLayout) findViewById(R.id.common_title_back_rl);
    }

    public final void setMismatchVisible(boolean visible) {
        if (visible) {
            pwdNotMatchView.setVisibility(View.VISIBLE);
            reEnterButton.setVisibility(View.VISIBLE);
        } else {
            pwdNotMatchView.setVisibility(View.GONE);
            reEnterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-encrypts the user's key blob from "1111" to the new passcode and swaps the stored hash in
     * KexinUserTable; on success the in-memory user is updated to match, and on failure the screen
     * returns to the first entry step.
     */
    public final void finishPasswordSetup() {
        String newPassword = password;
        // re-encrypt the stored key from the default "1111" password to the new one
        String oldPwdHash = new KeyLookup().resolveHashedName("1111");
        String newPwdHash = new KeyLookup().hashWithSalt(newPassword);
        KeyManager cryptoManager = new KeyManager();
        // The key blob and record id come from userInfo, so initFields must have run before this.
        byte[] encryptedKeys = cryptoManager.reencryptKey("1111", newPassword, userInfo.data, newPwdHash,
                userInfo.recordId);

        // The old hash is passed so the table can find the row that the default password was saved
        // under.
        boolean resetSuccess = KexinUserTable.resetPassword(oldPwdHash, newPwdHash, encryptedKeys, this);
        if (resetSuccess) {
            // The cached user must match the rewritten row, or a later re-encryption in this
            // process would start from stale bytes.
            userInfo.localPath = newPwdHash;
            userInfo.data = encryptedKeys;

            boolean isNum = TelviVexUtil.isNumeric(newPassword);
            if (isNum) {
                pwdType = "digit";
            } else {
                pwdType = "mix";
            }
            PreferenceStore.saveSetting(PreferenceStore.loginPasswordType, pwdType, this);
            SoftInputUtil.applyPasswordStrengthRule(pwdType, this);
            SettingTable.saveBooleanSetting("BL_modify_default_pwd", true, BLSetPasswordActivity.this);

            FileUtils.clearTempFiles(this);

            // MainActivity is started before the stack is cleared, and this activity is finished
            // explicitly as well.
            startActivity(new Intent(this, MainActivity.class));
            ActivityStack.getInstance().finishAll();
            finish();
        } else {
            progressDialog.dismiss();
            updateTitle(true);
            pwdEditText.clearInput();
            password = "";
        }
    }

    /**
     * The progress dialog cannot be cancelled; in the super password path it stays up until
     * resetReceiver gets a result.
     */
    public final void submitPassword() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (pwdMode == 0) {
            if (SuperPasswordHelper.isSuperPasswordSet()) {
                pwdRequest = new SuperPasswordChanger();
                pwdRequest.changeSuperPassword(password, "1111", this, Jucore.getInstance().getClientInstance());
            } else {
                finishPasswordSetup();
            }
        } else {
            finishPasswordSetup();
        }
    }

    /**
     * Decrypts the main hint with the session authToken, then re-encrypts the same key bytes with
     * pendingToken passed through MD5Digest twice, and stores the result as the new hint.
     */
    public final void encryptAndStorePassword() {
        AesStringCodec codec = new AesStringCodec();
        String encodedKey = KexinUserTable.getMainHint(this);
        byte[] origKey = codec.decryptBase64Aes(UserSession.getInstance().authToken, encodedKey);
        String newPassword = clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.pendingToken));
        String finEncodedKey = codec.encryptToBase64(newPassword, origKey);
        KexinUserTable.setMainHint(this, finEncodedKey);
        FileUtils.clearTempFiles(this);
    }

    /**
     * Posts the keyboard setup 100 ms later on the handler thread; if the view is already gone,
     * the post does nothing.
     */
    public final void showPasswordInput(boolean showKeyboard) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (pwdEditText != null) {
                        // Numeric password input, with the masking transformation set so digits
                        // show as dots.
                        pwdEditText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                | InputType.TYPE_CLASS_NUMBER);
                        pwdEditText.setTypeface(Typeface.DEFAULT);
                        pwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        pwdEditText.setFocusable(true);
                        pwdEditText.setFocusableInTouchMode(true);
                        pwdEditText.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(pwdEditText, 0);
                    }
                }
            }, 100);
        }
    }

    /**
     * From Android 13 the export flag is passed, and RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app; older versions use the two-argument call.
     */
    public final void registerResetReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resetReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resetReceiver, intentFilter);
        }
    }

    /**
     * Dismisses the progress first so it does not stay behind the dialog; both buttons have null
     * listeners and only close it.
     */
    public final void showNetworkErrorDialog() {
        progressDialog.dismiss();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.net_error_title2);
        dialog.setMessage(R.string.net_error3);
        dialog.setNegativeButton(R.string.ok, null);
        dialog.setPositiveButton(R.string.report, null);
        dialog.show();
    }

    /**
     * The TimerTask runs on the Timer's own thread, cancels the Timer so that thread ends, and
     * hands off to showPasswordInput, which posts back through handler, so the keyboard shows
     * after about 200 ms in total.
     */
    public final void scheduleShowKeyboard() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                timer.cancel();
                showPasswordInput(true);
            }
        }, 100);
    }

    /**
     * true shows the set step and hides the back button and mismatch notice; false shows the
     * confirm step with a back button.
     */
    public final void updateTitle(boolean isSetPassword) {
        if (isSetPassword) {
            setCommonTitle(getString(R.string.key_bl_pwd_set));
            titleBackLayout.setVisibility(View.GONE);
            setMismatchVisible(false);
        } else {
            setCommonTitle(getString(R.string.key_bl_pwd_confirm));
            titleBackLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call moves to the confirm title and keeps the latest passcode for submitPassword.
     */
    @Override public void onPasswordChanged(String passcode) {
        updateTitle(false);
        this.password = passcode;
    }

    /**
     * A valid result submits the stored passcode; an invalid one shows the mismatch text and the
     * re-enter button.
     */
    @Override public void onPasswordValidated(boolean isValid) {
        if (isValid) {
            submitPassword();
        } else {
            setMismatchVisible(true);
        }
    }

    @Override public void onPasswordReset() {
        setMismatchVisible(false);
    }

    @Override public void onPasswordCompleted(String password) {
    }

    /**
     * Re-enter and back both reset to the set step and clear the stored passcode, so an old value
     * is never submitted.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.re_enter_btn:
        case R.id.common_title_back_rl:
            updateTitle(true);
            pwdEditText.clearInput();
            password = "";
            break;
        case R.id.common_title_right_rl:
            ClickDebounce.isFastDoubleClick();
            break;
        }
    }

    /**
     * Views are bound before updateTitle uses titleBackLayout, and the receiver is registered
     * before any submit can start a super password change.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bl_set_password);
        initViews();
        initFields();
        registerResetReceiver();
        updateTitle(true);
        scheduleShowKeyboard();
    }

    /**
     * Unregisters the receiver registered in onCreate, and dismisses a showing progress dialog so
     * it does not outlive the activity.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resetReceiver);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
