/*
 * Changes the login password of the signed-in account. On submit, validatePasswordChange checks
 * the old password against the stored hash and checks the new pair for length and equality, then
 * confirmPasswordChange asks for confirmation. Normally applyPasswordChange re-encrypts the
 * account key, stores the new hash and key, and records whether the new password is all digits.
 * When a super password is set and retryCount is 0, SuperPasswordChanger runs instead; its result
 * comes back as a broadcast to resultReceiver, which on success re-encrypts a stored hint, starts
 * an upload and then calls applyPasswordChange. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package ws.cysano.im.ui.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto2.DigestUtil;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.superpassword.SuperPasswordChanger;
import app.superpassword.SuperPasswordHelper;
import user.profile.FileRecord;
import app.ui.dialog.MessageDialog;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import j.a.a.g.session.BlPasswordManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

/**
 * 登录密码修改
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener {
    public EditText oldPasswordEditText;// 第1输入框
    public EditText newPasswordEditText;// 第二输入框
    public EditText confirmPasswordEditText;// 第三输入框

    public CMCheckBox strongCheckBox;

    public UserSession appState = null;// 应用全局状态
    public FileRecord account = null;// 正常账号对象

    public DigestUtil keyHelper = null; // 密钥辅助类

    /**
     * Set from appState.resolveUserRole in initData; only the value 0 lets the super-password path
     * run on confirm.
     */
    public int retryCount = 0;

    /**
     * A new instance is created on each confirm that takes the super-password path; its result
     * arrives as a broadcast, not as a return value.
     */
    public SuperPasswordChanger passwordChanger;
    // 登录邮箱
    public String loginPassword;
    public IClientInstance clientInstance;

    /**
     * Filled only by the receiver for result 80865, rounded up from the broadcast extra.
     */
    public int leftHours; // 剩余时间，单位：小时
    /**
     * Becomes "digit" or "mix" after a successful change and is persisted under loginPasswordType,
     * which the strong-mode checkbox reads.
     */
    public String passwordType;
    public boolean strongPassword = false;


    /**
     * 验证新密码长度是否合法
     */
    public final boolean isNewPasswordLengthValid(String newPassword, String confirmNewPassword) {
        // The same 4-to-16 inclusive rule applies as for decoy passwords: lengths 4 and 16 pass, 3
        // and 17 fail. The old password is never length-checked.
        int newPasswordLength = newPassword.length();
        int confirmNewPasswordLength = confirmNewPassword.length();

        if (newPasswordLength < 4 || newPasswordLength > 16 || confirmNewPasswordLength < 4 || confirmNewPasswordLength > 16) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 验证新密码是否为简单密码
     */
    public final boolean isSimplePassword(String newPassword, String confirmNewPassword) {
        // Returns false for every input, so the strong-mode branch rejects only on length.
        return false;
    }

    public final void clearInputs() {
        // Every validation failure calls this, so all three fields, including the old password,
        // must be entered again.
        oldPasswordEditText.setText("");
        newPasswordEditText.setText("");
        confirmPasswordEditText.setText("");
    }

    public final void clearFocus() {
        oldPasswordEditText.clearFocus();
        newPasswordEditText.clearFocus();
        confirmPasswordEditText.clearFocus();
    }

    /**
     * 适用于Oninit初始化相关数据
     */
    public final void initData() {
        // initViews must already have run, since the mode setters below touch all three edit texts
        // and the checkbox.
        appState = UserSession.getOrCreate(this);
        account = appState.getCurrentUser();
        retryCount = appState.resolveUserRole(account, this);
        keyHelper = new DigestUtil();
        // Holds the bound email setting; the receiver reads it again before starting the upload.
        loginPassword = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        // savePasswordHash uses this instance, so initData must run before any success broadcast
        // is handled.
        clientInstance = Jucore.getInstance().getClientInstance();

        strongPassword = SettingTable.getBooleanSetting("StrongPassword", this);
        if (strongPassword) {
            setStrongPasswordMode();
        } else {
            setWeakPasswordMode();
        }
    }

    /**
     * 初始化XML控件相关数据
     */
    public final void initViews() {
        oldPasswordEditText = (EditText) findViewById(R.id.password_old_edittext);
        oldPasswordEditText.setTypeface(Typeface.SANS_SERIF);
        newPasswordEditText = (EditText) findViewById(R.id.password_new_edittext);
        newPasswordEditText.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordEditText = (EditText) findViewById(R.id.password_confirm_edittext);
        confirmPasswordEditText.setTypeface(Typeface.SANS_SERIF);

        strongCheckBox = (CMCheckBox) findViewById(R.id.password_strong_checkbox);
        strongCheckBox.setOnClickListener(this);
    }

    /**
     * 可行的情况下，调用密钥系统修改相关配置
     */
    public final void applyPasswordChange() {
        // The fields are read again here rather than reusing the validated values, so they reflect
        // whatever the fields hold when confirm is pressed.
        String oldPassword = oldPasswordEditText.getText().toString().trim();
        String newPassword = newPasswordEditText.getText().toString().trim();
        String confirmNewPassword = confirmPasswordEditText.getText().toString().trim();
        // The two passwords go through different lookups: the old one is resolved to its existing
        // stored name, while the new one is salted and hashed afresh.
        String oldHashedName = new KeyLookup().resolveHashedName(oldPassword);
        String newHashedName = new KeyLookup().hashWithSalt(newPassword);

        KeyManager keyManager = new KeyManager();
        // Takes the old and new passwords, the current encrypted key, the new hash and the record
        // id, and returns the bytes that replace account.data.
        byte[] newPrivateKey = keyManager.reencryptKey(oldPassword, confirmNewPassword, account.data, newHashedName, account.recordId);

        // The in-memory account is updated only on success; on failure nothing below runs and the
        // screen stays open without a message.
        boolean changePasswordSuccess = KexinUserTable.resetPassword(oldHashedName, newHashedName, newPrivateKey, this);
        if (changePasswordSuccess) {
            // 更新当前账号数据
            account.localPath = newHashedName;
            account.data = newPrivateKey;
            // the next start signs in with the passcode BlPasswordManager keeps, as after a passcode change
            BlPasswordManager.savePassword(confirmNewPassword);

            // For example, "123456" is stored as "digit" and "abc123" as "mix"; "mix" later stops
            // the checkbox from going back to weak, numeric mode.
            if (TelviVexUtil.isNumeric(confirmNewPassword)) {// 判断新密码是否是全数字密码
                passwordType = "digit";// 全数字类型
            } else {
                passwordType = "mix";// 包含字母密码类型
            }
            PreferenceStore.putString2(PreferenceStore.loginPasswordType, passwordType, this);
            SoftInputUtil.applyPasswordStrengthRule(passwordType, this);
            // 重新加载文件系统
            FileUtils.refreshStoragePaths(this);
            finish();
        }
    }

    /**
     * 确认修改弹出框，弹出后点击确认才继续操作
     */
    public final void confirmPasswordChange() {
        // These finals are captured by the positive button's listener for the super-password call.
        final String oldPassword = oldPasswordEditText.getText().toString().trim();
        final String newPassword = newPasswordEditText.getText().toString().trim();
        final String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        MessageDialog confirmDialog = new MessageDialog(this);
        // The dialog text depends on whether a super password is set; in the other case the new
        // password itself appears in the message.
        if (SuperPasswordHelper.isSuperPasswordSet()) {// 判断是否开启黑暗模式
            confirmDialog.setTitle(R.string.Key_6748);
            confirmDialog.setMessageText(getString(R.string.Key_6749));
        } else {
            confirmDialog.setTitle(R.string.password_change_password);
            confirmDialog.setMessageText(getString(R.string.password_end_dialog, newPassword));
        }
        confirmDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only retryCount 0 combined with a super password set goes through
                // SuperPasswordChanger; any other case changes the password locally at once.
                if (retryCount == 0) {
                    if (SuperPasswordHelper.isSuperPasswordSet()) {
                        passwordChanger = new SuperPasswordChanger();// 黑暗模式密码管理类
                        // The new password is passed before the old one; the outcome reaches
                        // resultReceiver, which calls applyPasswordChange only on errCode 0.
                        passwordChanger.changeSuperPassword(confirmPassword, oldPassword, PasswordActivity.this, Jucore.getInstance().getClientInstance());
                    } else {
                        applyPasswordChange();
                    }
                } else {
                    applyPasswordChange();
                }
            }
        });

        confirmDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only clears the fields; no password change is made.
                clearInputs();
            }
        });

        confirmDialog.show();
    }

    /**
     * 修改超级密码结果的广播接收器
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                // A missing errCode reads as -1, falls to default and does nothing.
                int status = intent.getIntExtra("errCode", - 1);// 获取黑暗模式的相关状态
                switch (status) {
                    case 0: {
                        // On success the account name is saved and the stored hint re-encrypted.
                        // The upload is then started, and only after that are the new hash and key
                        // written through applyPasswordChange.
                        AccountHelper.saveString(PasswordActivity.this, UserSession.getInstance().accountName);
                        savePasswordHash();

                        loginPassword = SettingTable.getStringSetting(PreferenceStore.bindedEmail, PasswordActivity.this);// 邮箱账号
                        new CloudKeyUploadThread(PasswordActivity.this, UserSession.getInstance().getSlideshowSettings, loginPassword).start();
                        applyPasswordChange();// 密码等数据存储操作
                        break;
                    }
                    case 80853: {
                        showNetErrorDialog();
                        break;
                    }
                    case 80865: {
                        // The extra is divided by 3600 and rounded up: 5400 gives 2, 7200 gives 2,
                        // and a missing extra (-1) gives 0.
                        leftHours = (int) Math.ceil(intent.getIntExtra("extra_left_hour", - 1) / 3600d);// 剩余时间，单位：小时
                        showNetErrorDialog();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };

    public final void savePasswordHash() {
        // The hint is decrypted from Base64 with the session authToken, then encrypted again with
        // a double MD5 digest of pendingToken and written back, so afterwards it is keyed to that
        // digest instead of authToken.
        AesStringCodec decrypter = new AesStringCodec();
        String data = KexinUserTable.getMainHint(this);
        byte[] plain = decrypter.decryptBase64Aes(UserSession.getInstance().authToken, data);
        IClientInstance jucore = clientInstance;
        String pendingSeed = jucore.MD5Digest(jucore.MD5Digest(UserSession.pendingToken));
        data = decrypter.encryptToBase64(pendingSeed, plain);
        KexinUserTable.setMainHint(this, data);
        // Storage paths are refreshed here and again at the end of applyPasswordChange.
        FileUtils.refreshStoragePaths(this);
    }

    /**
     * 适用于初始化广播数据
     */
    public final void registerPasswordReceiver() {
        // Registration in onCreate pairs with the unregister in onDestroy.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
        registerReceiver(resultReceiver, filter);
    }

    /**
     * 适用于在需要时，销毁广播监听数据
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resultReceiver);
    }

    /**
     * 黑暗模式，修改密码时，网络错误，弹出框
     */
    public final void showNetErrorDialog() {
        // Results 80853 and 80865 both show this same dialog; both of its buttons get null
        // listeners.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.net_error_title2);
        dialog.setMessage(R.string.net_error3);
        dialog.setNegativeButton(R.string.ok, null);
        dialog.setPositiveButton(R.string.report, null);
        dialog.show();
    }

    public final void showStrongPasswordWarning1() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5248_strong_password_warning_1_content);
        dialog.setSingleButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    public final void showStrongPasswordError() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.Key_5220_strong_password_warning);
        dialog.setSingleButton(R.string.yes, null);
        dialog.show();
    }

    public final void showStrongPasswordWarning2() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5247_strong_password_warning_2_content);
        dialog.setSingleButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    public final void setWeakPasswordMode() {
        // The "StrongPassword" setting is shared with NewPasswordActivity. Here all three fields,
        // including the old password, switch to a numeric keyboard.
        strongCheckBox.setChecked(false);
        newPasswordEditText.setHint(R.string.password_new_hint);

        SettingTable.saveBooleanSetting("StrongPassword", false, this);
        strongPassword = false;

        oldPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        oldPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public final void setStrongPasswordMode() {
        // Strong mode gives all three fields a text keyboard, so an old password with letters can
        // be typed.
        strongCheckBox.setChecked(true);
        newPasswordEditText.setHint(R.string.Key_6537_enter_password);

        SettingTable.saveBooleanSetting("StrongPassword", true, this);
        strongPassword = true;

        oldPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        oldPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Checks run in this order and stop at the first failure, each showing a dialog and clearing
     * all fields: old password empty, old password wrong, both new fields empty, length, mismatch.
     */
    public final boolean validatePasswordChange(String oldPassword, String newPassword, String confirmNewPassword) {
        // 检验旧密码是否为空
        if (TextUtil.isEmpty(oldPassword)) {
            MessageDialog alert = new MessageDialog(this);
            alert.setTitle(R.string.warning);
            alert.setMessage(R.string.change_main_password_old_password_alert);
            alert.setSingleButton(R.string.ok, null);
            alert.show();
            clearInputs();
            return false;
        }
        // 检验旧密码和账号登录密码对应的hash是否匹配
        KeyLookup keyLookup = new KeyLookup();
        // matchHashedKey checks the old password against the stored hash; a null result, or any
        // value other than account.localPath, means the old password is wrong.
        String matchedName = keyLookup.matchHashedKey(oldPassword, account.localPath);
        if (matchedName == null || ! matchedName.equals(account.localPath)) {
            // 旧密码验证错误 提示
            MessageDialog alert = new MessageDialog(this);
            alert.setTitle(R.string.warning);
            alert.setMessage(R.string.password_acitivity_password_error_oldpassword);
            alert.setSingleButton(R.string.ok, null);
            alert.show();
            clearInputs();
            return false;
        }
        // 检验新密码是否为空
        if (TextUtil.isEmpty(newPassword) && TextUtil.isEmpty(confirmNewPassword)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.please_enter_the_new_password);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            clearInputs();
            return false;
        }
        // 检验新密码长度及是否为简单密码

        if (strongPassword) {
            if (! isNewPasswordLengthValid(newPassword, confirmNewPassword) || isSimplePassword(newPassword, confirmNewPassword)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.password_lenght_error_content2);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                clearInputs();
                return false;
            }
        } else {
            if (! isNewPasswordLengthValid(newPassword, confirmNewPassword)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.password_lenght_error_content1);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                clearInputs();
                return false;
            }
        }


        // 检验新密码和重复新密码是否相同
        if (! newPassword.equals(confirmNewPassword)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.password_not_match);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            clearInputs();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            case R.id.common_title_right_rl: {
                // A second tap that arrives too quickly is dropped, so the confirm dialog cannot
                // open twice.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }

                String oldPassword = oldPasswordEditText.getText().toString().trim();
                String newPassword = newPasswordEditText.getText().toString().trim();
                String confirmNewPassword = confirmPasswordEditText.getText().toString().trim();
                // On failure the keyboard is hidden and focus cleared; on success nothing changes
                // until the confirm dialog is answered.
                if (validatePasswordChange(oldPassword, newPassword, confirmNewPassword)) {
                    confirmPasswordChange();
                } else {
                    SoftInputUtil.hideKeyboard(this);
                    clearFocus();
                }
                break;
            }
            case R.id.password_strong_checkbox: {
                // loginPasswordType is written by applyPasswordChange. While it is "mix", strong
                // mode cannot be turned off; otherwise the warning shows and weak mode is set.
                String passwordType = PreferenceStore.getString2(PreferenceStore.loginPasswordType, this);
                if (! strongPassword) {
                    setStrongPasswordMode();
                    showStrongPasswordWarning1();
                } else {
                    if ("mix".equals(passwordType)) {
                        showStrongPasswordError();
                    } else {
                        showStrongPasswordWarning2();
                        setWeakPasswordMode();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password);

        /** 初始化XML控件相关数据 */
        initViews();

        /** 适用于Oninit初始化相关数据 */
        initData();

        // Registered after initData so that clientInstance, which savePasswordHash uses on
        // success, is already set.
        registerPasswordReceiver();

        setCommonTitle(getString(R.string.Key_5221_change_login_password_title));

        // The right-hand title button is the submit action that onClick handles.
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
    }
}
