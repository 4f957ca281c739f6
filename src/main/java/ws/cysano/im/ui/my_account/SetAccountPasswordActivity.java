/*
 * Finishes creating an account from a password passed in the launching intent, then opens the main
 * screen. initFromIntent copies the intent's extras into the session profile. The continue button
 * runs saveUser, which first creates the user record and its keys through loginWithPassword. Only
 * if that succeeds does it write the profile, default albums, folders, preferences and lock
 * screens and send the login command. Setup then continues on a background thread, whose message 5
 * to handler leads to enterMainScreen. The keypad grid edits whichever of the two password fields
 * has focus, inserting or deleting at the cursor.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.analytics.AnalyticsReporter;
import app.call.intercept.AccountDeactivator;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.LockScreenStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.ActivityStack;
import app.session.UserSession;
import app.product.AlbumInfo;
import app.crypto.CryptoManager;
import app.crypto.LargeFileCrypto;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import j.a.a.g.model.Country;
import app.superpassword.SuperPasswordHelper;
import app.config2.StoragePaths;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.ui.adapter.PasswordKeypadAdapter;
import app.chat.secretary.SecretaryAlarms;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.Date;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

/**
 * 账号密码设置
 */
public class SetAccountPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The continue button passes this as both arguments of saveUser. initFromIntent replaces it
     * with the "pwd" extra, which is null when the launching intent lacks that extra.
     */
    public String presetPassword = "";

    // UI
    public EditText passwordEditText;    //密码
    public EditText confirmPasswordEditText;    //确认密码

    /**
     * Built in initViews; onDestroy dismisses it only when it is showing.
     */
    public LoadingDialog loadingDialog22 = null;

    public PasswordKeypadAdapter numberAdapter;
    public NumberGridView numberGridView;

    public UserSession account = null;
    public UserProfile registerInfo;

    /**
     * Set from the "hasRegist" extra; when true, saveUser also queues pending messages for the
     * user id through openConversation.
     */
    public boolean hasRegistered = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.set_account_password);
        setCommonTitle(getString(R.string.my_account_set_password));
        initViews();
        initFromIntent();
    }

    @Override
    public void onDestroy() {

        if (loadingDialog22 != null && loadingDialog22.isShowing())
            loadingDialog22.dismiss();
        // account is assigned in initFromIntent during onCreate, so this line depends on onCreate
        // having completed.
        account.isWifiOnly = false;

        super.onDestroy();
    }

    public final void initViews() {
        loadingDialog22 = new LoadingDialog(this);
        loadingDialog22.setMessage(getString(R.string.loading));

        passwordEditText = (EditText) findViewById(R.id.set_account_password_edittext);
        confirmPasswordEditText = (EditText) findViewById(R.id.set_account_password_confirm_edit);
        numberGridView = findViewById(R.id.set_account_password_number_gridview);

    }

    public final void initFromIntent() {
        // The profile obtained here is the same object that saveUser later writes with saveToDisk,
        // so the values set below are what gets saved.
        account = UserSession.getOrCreate(this);
        registerInfo = account.getSettingsStore();
        // Missing numeric extras default to 0 and a missing country to null, and these values go
        // into the profile unchanged.
        long kexinId = getIntent().getLongExtra("kexinId", 0);
        long userId = getIntent().getLongExtra("userID", 0);
        Country country = (Country) getIntent().getSerializableExtra("country");
        hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
        presetPassword = getIntent().getStringExtra("pwd");
        registerInfo.publicUserId = kexinId;
        registerInfo.userId = userId;
        registerInfo.region = country;

        // Both keypad listeners are field initializers, so they already exist when they are handed
        // to the adapter here.
        numberAdapter = new PasswordKeypadAdapter(this, numberClickListener, deleteLongClickListener);
        numberGridView.setAdapter(numberAdapter);
    }

    /**
     * Nothing below runs unless loginWithPassword created the user record; confirmPassword is only
     * forwarded to it. On failure only a debug line is logged and the screen stays as it is.
     */
    public final void saveUser(String password, String confirmPassword) {
        if (loginWithPassword(password, confirmPassword)) {

            // Saves the profile that initFromIntent filled with the user id, public id and region
            // from the intent.
            registerInfo.saveToDisk(this);
            if (hasRegistered)
                openConversation(registerInfo.userId);

            // The super password hint is stored only if the hasSuperPassword setting is already
            // true at this point.
            if (SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this))
                saveSuperPassword();
            //默認album
            createDefaultAlbums(UserSession.getInstance().getCurrentUserId());
            //create user folder. for temporary files including encrypted and cache files
            resetUserFolder(UserSession.getInstance().getCurrentUserId());
            // Empties the cache root the same way before creating this user's temp folder under
            // it.
            createUserFolder(UserSession.getInstance().getCurrentUserId());

            ChatPersonalSettings.insertDefault(SetAccountPasswordActivity.this, UserSession.getInstance().getCurrentUserId());
            //pull the system directly into the way of interface
            PreferenceStore.putBoolean2("directLogin", false, this);
            PreferenceStore.putBoolean2("enterValut", false, this);
            PreferenceStore.putInt2("audioNumber", 0, this);
            //register time
            String registerTime = DateUtil.formatDate(new Date(System.currentTimeMillis()));
            PreferenceStore.putString2("RegistTime", registerTime, this);

            PreferenceStore.putBoolean2("showTip", false, this);
            //create default lockscreen
            LockScreenStore.clearLockScreen(this);
            // Clearing first and then inserting the defaults keeps the default lock screens from
            // being added on top of earlier entries.
            LockScreenStore.insertDefaultLockScreens(this);
            LargeFileCrypto.ensureDir();

            //save send email content
            String content = getIntent().getStringExtra("content");
            String photoStr = getIntent().getStringExtra("photoStr");

            // Both extras are optional; an empty value leaves the stored setting as it was.
            if (!TextUtil.isEmpty(content)) {
                Logger.logInfo("SetAccountPasswordActivity", "save send email content");
                SettingTable.saveSetting(PreferenceStore.emailContent, content, SetAccountPasswordActivity.this);
            }
            if (!TextUtil.isEmpty(photoStr)) {
                SettingTable.saveSetting(PreferenceStore.photoStr, photoStr, SetAccountPasswordActivity.this);
            }

            // Set to true every time, whether or not an email content extra was present.
            SettingTable.saveBooleanSetting(PreferenceStore.loginBindEmailAccount, true, SetAccountPasswordActivity.this);

            LoginCmd loginCmd = new LoginCmd();
            // Presence value 2 and an empty presence message go to the client's Login call below;
            // registerInfo.blocked is cleared before that call.
            loginCmd.enum_PRESENCE = 2;
            loginCmd.presenceMessage = "";
            registerInfo.blocked = false;
            //Tell the manager to begin.
            Jucore.getInstance().getClientInstance().Login(0L, 0, loginCmd);

            AnalyticsReporter.sendLogEvent(this, "Login", "Login", null, 0L);

            // Returns at once. The main screen opens only when the background thread posts message
            // 5, and the settings are marked changed below without waiting for it.
            runBackgroundSetup();
            // Runs right after the background thread starts, so it can overlap account.initAll on
            // that thread.
            FileUtils.clearTempFiles(this);
        } else
            Logger.logDebug("SetupPasswordActivity", "saveUser fail");
    }


    /**
     * Encrypts account.initMessageSettings with the current user's key from KeyManager through
     * AesStringCodec.encryptToBase64. It stores the resulting string as the hint on the current
     * user's record in KexinUserTable.
     */
    public final void saveSuperPassword() {
        String doubleMD5Password = "";
        AesStringCodec encoder = new AesStringCodec();
        KeyManager manager = new KeyManager();
        byte[] key = manager.getKeyByAuthority(UserSession.getInstance().getCurrentUserId());
        doubleMD5Password = this.account.initMessageSettings;

        doubleMD5Password = encoder.encryptToBase64(doubleMD5Password, key);
        KexinUserTable.setHintById(UserSession.getInstance().getCurrentUser().recordId, this, doubleMD5Password);
    }

    /**
     * Builds an encrypted key seed and a salted hash from the password and stores both in a new
     * user-table record. Key setup finishes only when saveNew reports success and a non-zero
     * recordId was assigned; in every other case the method returns false.
     */
    public final boolean loginWithPassword(String password, String confirmPassword) {
        KeyManager manager = new KeyManager();
        manager.generateLocalPartA();
        byte[] seed = manager.encryptWithNewSeeds(password);


        //assign a local path to identify the user, it is better over the current userID field as it is invisible in the DB
        String path = new KeyLookup().hashWithSalt(password);

        //create new record in the user table, which will generate the new user ID
        FileRecord user = new FileRecord();

        user.size = 1;	// ****** IMPORTANT. NOT NULL
        // The cast keeps only the low 32 bits of the long public id, so for example 4294967297
        // would be stored as 1.
        user.state = (int) registerInfo.publicUserId;
        user.localPath = path;
        user.data = seed;

        user.tag = "main";


        boolean result = KexinUserTable.saveNew(user, this);
        Logger.logDebug("SetAccountPasswordActivity", "result=======" + result);
        // Both must hold, because the steps below key the currentUserId preference and the first
        // user key by recordId.
        if (result && user.recordId != 0) {
            Logger.logInfo("SetAccountPasswordActivity", "user.id=======" + user.recordId);
            //save the user ID as the local ID, todo: later we can have several users
            PreferenceStore.putInt2("currentUserId", user.recordId, this);
            // Needs the record id, so it can only run after saveNew has assigned one.
            manager.addFirstUserKey(user.recordId);

            account.pendingAction = password;
            (new CryptoManager()).isRSAKeyValid(2048, this);
            (new CryptoManager()).initKeys(this);
            return result;
        }
        return false;
    }

    /**
     * Its only step hands the user id to AccountDeactivator.queuePendingMessages.
     */
    public final void openConversation(long userID) {
        AccountDeactivator.queuePendingMessages(userID, this);
    }

    /**
     * Create the default album for the images and videos, which will be visible in UI
     */
    public void createDefaultAlbums(int currentUserId) {
        //todo: we also need to copy the album table, in case SD card is broken
        //todo: multiple users and file creator
        AlbumInfo album = new AlbumInfo();
        // Both default albums are owned by currentUserId and marked with defaultFlag 1; this one
        // uses type 1 and the video album below uses type 4.
        album.albumName = "Default Album";
        album.albumType = 1;
        album.authorityId = currentUserId;
        album.defaultFlag = 1;

        AlbumDao.insertAlbum(album, this);

        LargeFileCrypto.prepareWorkDirs();

        //todo: we also need to copy the album table, in case SD card is broken
        //todo: multiple users and file creator
        AlbumInfo videoAlbum = new AlbumInfo();
        videoAlbum.albumName = "Default Video Album";
        videoAlbum.albumType = 4;
        videoAlbum.authorityId = currentUserId;
        videoAlbum.defaultFlag = 1;

        AlbumDao.insertAlbum(videoAlbum, this);

        LargeFileCrypto.ensureDirs();
    }

    public void resetUserFolder(int userId) {
        String path = StoragePaths.userRootPath;
        File pathFile = new File(path);

        File file = null;
        // Deletes the whole user root, including folders of any other user id, then rebuilds only
        // this user's folders. For userId 7 this gives <userRootPath>/7/My Document and
        // <userRootPath>/7/temp, with mkdirs creating the missing parents.
        if (pathFile.exists()) {
            FileUtils.deleteFile(new File(path));
        }
        file = new File(path + "/" + String.valueOf(userId) + "/My Document");
        file.mkdirs();

        file = new File(path + "/" + String.valueOf(userId) + "/temp");
        if (!file.exists())
            file.mkdirs();
    }

    public void createUserFolder(int userID) {
        String path = StoragePaths.cacheRootPath;
        File pathFile = new File(path);
        File file = null;
        // An existing cache root is deleted and a missing one is created. Either way, mkdirs on
        // the temp path below creates any missing parents, so for userID 7 it ends by creating
        // <cacheRootPath>/7/temp.
        if (pathFile.exists()) {
            FileUtils.deleteFile(new File(path));
        } else {
            pathFile.mkdirs();
        }
        file = new File(path + "/" + String.valueOf(userID) + "/temp");
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Created by the no-argument Handler constructor while the activity's fields are initialized,
     * so it is bound to the activity's main thread. Messages from the background thread therefore
     * run enterMainScreen there. Only what 5 is handled.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    enterMainScreen();
                    break;
            }
        }
    };

    /**
     * 登录完成后进入主界面
     */
    public final void enterMainScreen() {
        //start all the background checkers
        //start alarm clock for saving user's checking point
        SecretaryAlarms.scheduleOneTimeAlarms(this);

        SoftInputUtil.hideKeyboard(this);
        SettingTable.saveBooleanSetting(PreferenceStore.clickInAccountView, true, this);
        // Finishes the activities tracked by ActivityStack before MainActivity is started.
        ActivityStack.getInstance().finishAll();
        account.isLandscape = true;
        UserSession.isPrimary = true;
        SuperPasswordHelper.setLoginPasswordSuperPassword(true);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

    }

    /**
     * account.initAll runs on a new plain thread and message 5 is sent only after it returns. If
     * initAll throws, the thread ends before the message is sent and enterMainScreen is not
     * reached.
     */
    public final void runBackgroundSetup() {
        // setup
        new Thread() {
            @Override
            public void run() {
                account.initAll();

                handler.sendEmptyMessage(5);
            }
        }.start();
    }


    /**
     * Edits the focused password field at its cursor according to the key's tag. The text is split
     * at the selection end: "delete" drops the last character before the cursor and "down" changes
     * nothing. Any other tag is inserted at the cursor while the field is below its maximum
     * length. Example: "12|34" with key "5" becomes "125|34", and with "delete" becomes "1|34".
     */
    public View.OnClickListener numberClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String dialNumber = (String) v.getTag();
            StringBuffer inputSearchStr = new StringBuffer();
            View view = SetAccountPasswordActivity.this.getCurrentFocus();
            if (view == passwordEditText || view == confirmPasswordEditText) {
                EditText cursor = (EditText) view;

                int selection = cursor.getSelectionEnd();
                int strLength = cursor.getText().length();

                String strFirst = cursor.getText().toString().substring(0, selection);
                String strSecond = "";
                if (strLength > selection) {
                    strSecond = cursor.getText().toString().substring(selection, strLength);
                }

                inputSearchStr.append(strFirst);

                if (dialNumber.equals("down")) {
                    //눌어서 down을 누름
                } else if (dialNumber.equals("delete")) {
                    //for delete
                    if (strFirst.length() > 0) {    //delete 키가 눌렸다.
                        String remaining = inputSearchStr.substring(0, inputSearchStr.length() - 1);
                        inputSearchStr.setLength(0);
                        inputSearchStr.append(remaining);

                        if (selection > 0)
                            selection--;
                        // strSecond is appended after the shortened prefix, so the text after the
                        // cursor is kept.
                        cursor.setText(inputSearchStr.append(strSecond).toString());
                    }
                } else {
                    //for others
                    if (FileUtils.getMaxInputLength(cursor) > (strFirst.length() + strSecond.length())) {
                        inputSearchStr.append(dialNumber).append(strSecond);
                        selection++;
                        cursor.setText(inputSearchStr.toString());
                    }
                }

                // Puts the cursor back at the adjusted position after the text is replaced.
                cursor.setSelection(selection);
            } else {    //예외적인 경우이다.
                Logger.logError("SetAccountPasswordActivity", "number Click onClick wrong");
            }
        }
    };

    /**
     * A long press on the delete key empties the focused view at once, casting it to EditText
     * without the focus check that numberClickListener makes. It returns false, so the long press
     * is not reported as consumed.
     */
    public View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String dialNumber = (String) v.getTag();
            View view = SetAccountPasswordActivity.this.getCurrentFocus();

            if (dialNumber.equals("delete")) {
                ((EditText) view).setText("");
            }

            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                this.finish();
                break;
            }
            case R.id.set_account_password_continue_btn: {
                // A quick second tap returns early, so saveUser does not run twice.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                // Both arguments are presetPassword from the "pwd" extra; the text typed into the
                // two fields is not read here.
                saveUser(presetPassword, presetPassword);
                break;
            }
            default:
                break;

        }
    }
}
