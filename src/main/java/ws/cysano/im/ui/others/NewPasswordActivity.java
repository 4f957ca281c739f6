/*
 * Lets a premium user create an extra password, saved as a record tagged "decoy", for the
 * signed-in account. onCreate builds the views, then init reads the saved strong-password flag and
 * sets the input mode; a user without premium is sent to a guide and the screen closes. On submit
 * the two entries are trimmed and validated, then checked against existing hashed names.
 * createAccount then saves the new record and sets up its keys, albums, folders and chat settings,
 * and may email the password. After a successful save a dialog offers to log out to sign-in.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.ActivityStack;
import app.session.UserSession;
import app.product.AlbumInfo;
import app.config2.StoragePaths;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.guide.GuideManager;
import j.a.a.g.model.EmptyTask;
import user.profile.FileRecord;
import app.chat.secretary.SecretaryAlarms;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.premium.util.PremiumFeatures;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

/**
 * 创建新账号类
 */
public class NewPasswordActivity extends BaseActivity implements View.OnClickListener {

    // 私号输入框检验
    public EditText passwordEditText;// 第一次输入
    public EditText confirmPasswordEditText;// 第二次输入

    public String password;// 新密码
    public String confirmPassword;

    public CMCheckBox strongCheckBox; // 是否安全密码

    public LoadingDialog loadingDialog24 = null;

    /**
     * Mirrors the persisted "StrongPassword" setting; it is changed only through
     * setStrongPasswordMode and setWeakPasswordMode, which also save it, so the field and the
     * setting stay in step.
     */
    public boolean strongPassword = false;

    /**
     * The signed-in account; its recordId becomes the ownerId of each decoy record created here,
     * so init must run before createAccount.
     */
    public FileRecord account = null;// 正常账号对象

    public UserSession appState = null;// 应用全局状态

    /**
     * 适用于Oninit初始化相关数据
     */
    public final void init() {
        // initViews must have run first, because both mode setters below dereference
        // strongCheckBox and the two edit texts.
        appState = UserSession.getOrCreate(this);
        account = appState.getCurrentUser();

        // Calling a mode setter here writes the same value back to the setting and brings the
        // checkbox and keyboard type into line with it.
        strongPassword = SettingTable.getBooleanSetting("StrongPassword", this);
        if (strongPassword) {
            setStrongPasswordMode();
        } else {
            setWeakPasswordMode();
        }
    }

    /**
     * 创建常规文件夹
     *
     * @param albumId 此私号的账号id
     */
    public void createDefaultAlbums(int albumId) {
        // Each new decoy gets its own picture and video album, keyed by authorityId to the decoy's
        // record id rather than to the signed-in account.
        AlbumInfo albumInfo = new AlbumInfo();
        albumInfo.albumName = "Default Album";// 默认相册名字
        albumInfo.albumType = 1;// 常规文件类型,1为常规图片文件
        albumInfo.authorityId = albumId;// 私号的账号id
        albumInfo.defaultFlag = 1;// 状态
        AlbumDao.insertAlbum(albumInfo, this);

        // 默认视频相册
        AlbumInfo videoAlbumInfo = new AlbumInfo();
        videoAlbumInfo.albumName = "Default Video Album";
        videoAlbumInfo.albumType = 4;// 常规视频文件类型
        videoAlbumInfo.authorityId = albumId;
        videoAlbumInfo.defaultFlag = 1;
        AlbumDao.insertAlbum(videoAlbumInfo, this);
    }

    /**
     * 创建私号docs，temp文件夹
     *
     * @param accountid 此私号的账号id
     */
    public void createDocumentFolders(int accountid) {
        // Paths are docRootPath + id + "/My Document" and + "/temp"; for id 42 that is docRootPath
        // + "42/My Document". mkdirs also creates missing parents, and the exists checks skip
        // folders already present.
        String documentfolder = StoragePaths.docRootPath + String.valueOf(accountid) + "/" + "My Document";
        File folder = new File(documentfolder);
        if (! folder.exists()) {
            folder.mkdirs();
        }
        File temp = new File(StoragePaths.docRootPath + String.valueOf(accountid) + "/" + "temp");
        if (! temp.exists()) {
            temp.mkdirs();
        }
    }

    /**
     * 创建私号相关的文件存储空间
     *
     * @param accountid 此私号的账号id
     */
    public void createUserDirectories(int accountid) {
        // The id is appended straight to userRootPath with no separator, so any separator before
        // it must come from userRootPath itself; "temp" is created under that root.
        String root = StoragePaths.userRootPath + String.valueOf(accountid);
        File folder = new File(root);
        if (! folder.exists()) {
            folder.mkdirs();
        }

        File temp = new File(root + "/temp");
        if (! temp.exists()) {
            temp.mkdirs();
        }
    }

    /**
     * 初始化XML控件相关数据
     */
    public final void initViews() {
        // initViews must run before init, since the mode setters dereference these fields and
        // strongCheckBox.
        passwordEditText = (EditText) findViewById(R.id.password_edittext);
        passwordEditText.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordEditText = (EditText) findViewById(R.id.password_confirm_edit);
        confirmPasswordEditText.setTypeface(Typeface.SANS_SERIF);

        // The right-hand title button is the submit action that onClick handles.
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);

        loadingDialog24 = new LoadingDialog(this);
        loadingDialog24.setMessage(getString(R.string.loading));
        strongCheckBox = (CMCheckBox) findViewById(R.id.new_password_strong_checkbox);
        strongCheckBox.setOnClickListener(this);
    }

    /**
     * 检验输入的各种错误及提示类内方法（是否为空，重复密码是否相同....）
     */
    public final boolean validateInputs(String password, String confirmPassword) {
        // The empty prompt shows only when both fields are empty; if just one is empty, its length
        // of 0 fails the 4-to-16 check below and a length message shows instead.
        if (TextUtil.isEmpty(password) && TextUtil.isEmpty(confirmPassword)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.please_enter_the_new_password);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            return false;
        }
        // Both branches use the same length range; strong mode also consults isSimplePassword and
        // shows the content2 message, weak mode shows content1.
        if (strongPassword) {
            if (! isPasswordLengthValid(password, confirmPassword) || isSimplePassword(password, confirmPassword)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.password_lenght_error_content2);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                return false;
            }
        } else {
            if (! isPasswordLengthValid(password, confirmPassword)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.password_lenght_error_content1);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                return false;
            }
        }
        // Equality is checked last, so "1234" and "12345" both pass the length test and then fail
        // here with the mismatch message.
        if (! password.equals(confirmPassword)) {// 检查两次输入密码是否相同
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.password_not_match);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            return false;
        }
        return true;
    }

    public final boolean isPasswordLengthValid(String password, String confirmPassword) {
        // Both lengths must be 4 to 16 inclusive: "123" or 17 characters fail, "1234" or 16
        // characters pass. onClick trims before calling, so spaces at either end do not count.
        int passwordLength = password.length();
        int confirmPasswordLength = confirmPassword.length();

        if (passwordLength < 4 || passwordLength > 16 || confirmPasswordLength < 4 || confirmPasswordLength > 16) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isSimplePassword(String password, String confirmPassword) {
        // Returns false for every input, so the strong-mode check in validateInputs rejects only
        // on length.
        return false;
    }

    /**
     * 检验该密码是否已被其他账号使用（已使用为true，即，此无法创建）
     */
    public final boolean isPasswordInUse(String password) {
        // resolveHashedName maps the plain password to a stored name; a non-null result means a
        // record already uses this password, and onClick then shows the invalid-password dialog
        // instead of creating anything.
        KeyLookup keyLookup = new KeyLookup();
        String exist = keyLookup.resolveHashedName(password);
        return exist != null;
    }


    public final boolean createAccount(String password, String confirmPassword) {
        // The decoy-added alarm is set before anything is saved, so it runs whatever saveNew later
        // returns.
        SecretaryAlarms.setDecoyAdded(NewPasswordActivity.this);
        KeyManager keyManager = new KeyManager();
        // The key is encrypted with the password, and only the salted hash is kept as localPath;
        // PasswordActivity later checks an entered password against that localPath.
        byte[] privateKey = keyManager.encryptWithPendingSeeds(password);// 密钥系统加密账号密码
        KeyLookup keyLookup = new KeyLookup();
        String hashedName = keyLookup.hashWithSalt(password);// 输入的密码加盐hash

        FileRecord newAccount = new FileRecord();
        newAccount.size = 0;
        newAccount.tag = "decoy";
        newAccount.state = 0;
        newAccount.localPath = hashedName;
        newAccount.data = privateKey;
        newAccount.tag = "decoy";
        newAccount.ownerId = account.recordId;
        // Every later step is keyed on newAccount.recordId, read after saveNew; saveNew's result
        // only decides the return value, because the steps below run whether or not it succeeded.
        boolean createNewAccountSuccess = KexinUserTable.saveNew(newAccount, this);// 数据库表插入私号数据
        // findById keeps the same record from being added twice to the in-memory list.
        if (appState.contactCount().findById(newAccount.recordId) == null) {
            appState.contactCount().add(newAccount);// 加入账号列表
        }

        // rotate key
        keyManager.rotateKeys(newAccount.recordId);

        // 创建常规文件夹
        createDefaultAlbums(newAccount.recordId);
        // 创建私号docs，temp文件夹
        createDocumentFolders(newAccount.recordId);
        // 创建私号相关的文件存储空间
        createUserDirectories(newAccount.recordId);
        // 创建私信界面设置表
        ChatPersonalSettings.insertDefault(this, newAccount.recordId);

        // Runs after all local setup; whether an email goes out does not affect the returned
        // value.
        sendPasswordEmail(password);

        return createNewAccountSuccess;
    }

    public final void sendPasswordEmail(String password) {
        // The password is passed as the format argument of the body string resource.
        String content = getString(R.string.new_password_sendemail_text, password);
        IClientInstanceBase incomingInterface = Jucore.getInstance().getClientInstance();
        String bindedEmailValue = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        // The email is sent only when a bound address is saved; with none, nothing is sent.
        if (! TextUtil.isEmpty(bindedEmailValue)) {
            incomingInterface.SendEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), bindedEmailValue, getString(R.string.setup_password_email_title), content, null, null, null);
        }
    }

    /**
     * Cancel only closes this screen and keeps the current session; the positive button logs out,
     * which clears session state and opens sign-in, and then finishes.
     */
    public final void showDecoyWarningDialog() {
        // 弹出警告框，此踢出账号回到登录重新选择账号
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5223_new_decoy_password_warning_title);
        dialog.setMessage(R.string.Key_5224_new_decoy_password_warning_content);
        dialog.setNegativeButton(R.string.main_cancle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setPositiveButton(R.string.Key_5225_new_decoy_password_warning_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                finish();
            }
        });
        dialog.show();
    }

    public final void showInvalidPasswordDialog() {
        // 弹出错误提示框
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_5250_Invalid_password);
        dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Documents are reset while appState still holds the current user id, before the session
     * fields are cleared and the stored currentUserId is set to 0.
     */
    private void logout() {
        Logger.logInfo("appStatus", "logout");

        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        PrivateDocUtils.resetDocuments(appState.getCurrentUserId());

        EmptyTask emptyTask = new EmptyTask();
        emptyTask.run();
        Jucore jucore = Jucore.getInstance();
        // A breadcrumb naming this screen is logged just before the client connection is dropped.
        FirebaseCrashlytics.getInstance().log("NewPasswordActivity Disconnect");
        jucore.getClientInstance().Disconnect();

        // Session, key, init and premium flags are reset here, before clearAllData(false) runs.
        appState.sessionState = 0;
        appState.sessionActive = false;

        appState.keyLoaded = false;
        appState.isInitialized = false;
        appState.isPremium = false;
        appState.clearAllData(false);

        PreferenceStore.putInt2("currentUserId", 0, this);
        ActivityStack stack = ActivityStack.getInstance();
        stack.finishAll();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    // 用于强密码框的内容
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
        // Weak mode means a numeric keyboard with masked input on both fields and the setting
        // saved as false; the transformation is set after the input type so both fields stay
        // masked.
        strongCheckBox.setChecked(false);
        passwordEditText.setHint(R.string.password_new_hint);

        SettingTable.saveBooleanSetting("StrongPassword", false, this);
        strongPassword = false;

        passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public final void setStrongPasswordMode() {
        // Strong mode switches both fields to a text keyboard, still masked, and saves the setting
        // as true.
        strongCheckBox.setChecked(true);
        passwordEditText.setHint(R.string.Key_6537_enter_password);

        SettingTable.saveBooleanSetting("StrongPassword", true, this);
        strongPassword = true;

        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                // 后退界面
                finish();
                break;
            }
            case R.id.common_title_right_rl: {
                // A second tap that arrives too quickly is dropped, so one press cannot create two
                // decoys.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }

                // Kept in the fields as well as passed on; trimming means spaces at either end
                // never become part of the password.
                password = passwordEditText.getText().toString().trim();
                confirmPassword = confirmPasswordEditText.getText().toString().trim();

                // 检验用户输入是否安全且可行
                if (validateInputs(password, confirmPassword)) {
                    // The hashed-name lookup runs only after validation passes.
                    if (isPasswordInUse(password)) {
                        // 弹框提示重新设置新密码
                        showInvalidPasswordDialog();
                    } else {
                        // 本地创建账号数据
                        boolean createNewAccountSuccess = createAccount(password, confirmPassword);

                        // 弹出警告框，此踢出账号回到登录重新选择账号
                        if (createNewAccountSuccess) {
                            showDecoyWarningDialog();
                        }
                    }
                }
                break;
            }
            case R.id.new_password_strong_checkbox: {
                // Switching to strong mode is always allowed. Switching back is refused with an
                // error when the stored login password type is "mix", which PasswordActivity
                // writes for a password with non-digits; otherwise a warning shows and weak mode
                // is set.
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
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_password);
        setCommonTitle(getString(R.string.Key_5118_login_password_create));
        // 初始化组件
        initViews();
        // 初始化数据
        init();

        // 非Premium用户，打开引导并关闭此界面
        if (! PremiumFeatures.isPremiumPurchased()) {
            GuideManager.openPremiumGuide("B2", this);
            finish();
        }
    }
}
