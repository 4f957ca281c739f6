/*
 * Sets up the first vault password and creates the local account, its default data and folders
 * before opening the main screen. A continue click checks both password fields and shows a
 * confirmation dialog. The dialog's OK button calls saveUser, which writes region preferences and
 * the user record through registerAccount. On success, saveUser seeds albums, folders, chat
 * settings and lock screens, then starts a thread that runs UserSession initAll. That thread posts
 * SAVE_USER_SUCCESS to registerHandler, which opens MainActivity and finishes this screen. Keypad
 * listeners edit whichever password field has focus at its cursor.
 */
package ws.cysano.im.ui.login_registe.vault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.LockScreenStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SuccessLoginStore;
import app.session.ActivityStack;
import app.session.UserSession;
import app.product.AlbumInfo;
import j.a.a.g.model.Country;
import app.crypto.LargeFileCrypto;
import app.geometry.Point2;
import app.update.UsageStats;
import app.crypto2.DigestUtil;
import app.crypto2.KeyManager;
import app.config2.StoragePaths;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.chat.secretary.SecretaryAlarms;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.io.File;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

public class VaultSetupPasswordActivity extends BaseActivity {
    private static final String TAG = "SetupPasswordActivity";

    public EditText passwordEdit;
    public EditText confirmEdit;
    public Button continueButton;

    public EditText nameEdit;
    public RelativeLayout passwordNameLayout;
    public ImageView lineImage;

    /**
     * Message code that runSaveUserThread posts once initAll has returned; it is the only case
     * registerHandler handles.
     */
    private static final int SAVE_USER_SUCCESS = 5;

    /**
     * Created in initViews and shown by the confirmation dialog's OK button. It is dismissed by
     * saveUser on failure, by registerHandler on success, or in onDestroy.
     */
    public LoadingDialog progressDialog = null;
    /**
     * Filled by loadUserInfo during initData; saveUser reads domainName and phoneCode from it, so
     * initData must have run before any save.
     */
    public Country userInfo;

    public String lastActivityName;

    /**
     * Set by the continue click and read again later by saveEnteredUser, after the confirmation
     * dialog's OK button is pressed.
     */
    public String password;
    public String confirmPassword;
    public String vaultName;

    /**
     * At most one prompt is kept; showPasswordDialog dismisses the previous one before building a
     * new one.
     */
    public MessageDialog promptDialog;

    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    public FileRecord registerUser = null;
    public UserSession kexinData = null;
    public UserProfile loginSession = null;
    public boolean isRegistering = false;
    public int retryCount = 0;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity. handleMessage therefore runs on the UI thread even though
     * runSaveUserThread sends from a worker thread.
     */
    public Handler registerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case SAVE_USER_SUCCESS:
                    // The save thread can finish after the screen has started closing; returning
                    // here keeps a closing screen from launching MainActivity.
                    if (isFinishing()) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Logger.logInfo(TAG, "registerProcess");
                    RegisterUtil.init(VaultSetupPasswordActivity.this);
                    startNextActivity6();
                    // Finishing after startNextActivity6 has started MainActivity removes this
                    // setup screen from the back stack.
                    finish();
                    break;
            }

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of a back press is matched, so one press launches home once. The
        // event still goes on to super afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back key sends the app to the home screen
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Any failure to start the home screen is swallowed, so the back press never
                // crashes the screen.
                startActivity(intent);
            } catch (Throwable th) {

            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * init data
     */
    public final void initData() {
        Intent intent = getIntent();
        lastActivityName = intent.getStringExtra("activity");
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        kexinData = UserSession.getOrCreate(this);
        loginSession = kexinData.getSettingsStore();

        // Set true for the lifetime of this screen; onDestroy sets it back to false.
        kexinData.isWifiOnly = true;
        loadUserInfo();
    }

    /**
     * Inserts two albums owned by userId, both with defaultFlag 1: a general album of type 1 and a
     * video album of type 4. The LargeFileCrypto directory calls run after each insert.
     */
    public void createDefaultAlbums(int userId) {
        AlbumInfo defaultAlbum = new AlbumInfo();
        defaultAlbum.albumName = "Default Album";
        defaultAlbum.albumType = 1;
        defaultAlbum.authorityId = userId;
        defaultAlbum.defaultFlag = 1;

        AlbumDao.insertAlbum(defaultAlbum, this);

        LargeFileCrypto.prepareWorkDirs();

        AlbumInfo videoAlbum = new AlbumInfo();
        videoAlbum.albumName = "Default Video Album";
        videoAlbum.albumType = 4;
        videoAlbum.authorityId = userId;
        videoAlbum.defaultFlag = 1;

        AlbumDao.insertAlbum(videoAlbum, this);

        LargeFileCrypto.ensureDirs();
    }

    /**
     * Deletes the whole documentsPath tree when it exists, which removes folders of any user under
     * it. It then recreates the tree for this user only; for userId 3 that gives
     * documentsPath/3/My Document and documentsPath/3/temp.
     */
    public void createUserDirectories(int userId) {

        String basePath = StoragePaths.documentsPath;
        if (new File(basePath).exists()) {
            FileUtils.deleteFile(new File(basePath));
        }

        File file = new File(basePath + "/"
                + String.valueOf(userId) + "/My Document");
        file.mkdirs();

        File localPicFile = new File(basePath + "/"
                + String.valueOf(userId) + "/temp");
        if (!localPicFile.exists()) {
            localPicFile.mkdirs();
        }
    }

    /**
     * When tempPath exists it is deleted without being recreated directly. The later mkdirs of
     * tempPath/userId/temp creates every missing parent, so tempPath exists again in both
     * branches.
     */
    public void createTempDirectories(int userId) {

        String basePath = StoragePaths.tempPath;

        File file = new File(basePath);

        if (file.exists()) {
            FileUtils.deleteFile(new File(basePath));
        } else {
            file.mkdirs();
        }

        File localPicFile = new File(basePath + "/"
                + String.valueOf(userId) + "/temp");

        if (!localPicFile.exists()) {
            localPicFile.mkdirs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        lastActivityName = intent.getStringExtra("activity");
        Logger.logInfo("lastActivityName", "lastActivityName========" + lastActivityName);
        setContentView(R.layout.setup_login_password);
        // initViews runs first, so progressDialog and the edit fields exist before any callback or
        // click can use them.
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        // kexinData is set in initData, which onCreate always calls, so it is non-null here.
        kexinData.isWifiOnly = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause and registering a fresh callback on resume means the vault
        // callback holds registerHandler only while the screen is in the foreground.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyVaultClientInstCallback cb = new MyVaultClientInstCallback(this);
        cb.registHandler(registerHandler);
        jucore.registInstCallback(cb);
    }

    /**
     * Only initAll is moved off the UI thread; the account record, albums and folders are created
     * synchronously before this is called. The success message is sent only if initAll returns
     * without throwing.
     */
    public final void runSaveUserThread() {
        new Thread() {
            @Override
            public void run() {
                kexinData.initAll();
                registerHandler.sendEmptyMessage(SAVE_USER_SUCCESS);
            }
        }.start();
    }

    public final void initViews() {
        passwordEdit = (EditText) this.findViewById(R.id.password_edittext);
        confirmEdit = (EditText) this.findViewById(R.id.password_confirm_edit);
        nameEdit = (EditText) this.findViewById(R.id.password_name_edittext);


        // Turning off long-click on both password fields stops the text selection and copy/paste
        // menu from opening there.
        passwordEdit.setLongClickable(false);
        confirmEdit.setLongClickable(false);

        continueButton = (Button) this.findViewById(R.id.password_continue_btn);
        continueButton.setOnClickListener(continueClickListener);

        progressDialog = new LoadingDialog(this);
        passwordNameLayout = (RelativeLayout) this.findViewById(R.id.password_name_relativelayout);
        lineImage = (ImageView) this.findViewById(R.id.line_0);

        // The name row and its divider are hidden; the vault name is instead the fixed value set
        // by the continue click.
        passwordNameLayout.setVisibility(View.GONE);
        lineImage.setVisibility(View.GONE);

    }

    /**
     * Checks run in order and stop at the first failure. Both empty shows a toast; different
     * values show dialog 9; a value rejected by TextUtil.isValidPassword shows dialog 7. For ""
     * and "abc", the first check fails because only one is empty, so the mismatch dialog appears.
     * The fields come from getText().toString(), so neither argument is null.
     */
    public final boolean validatePasswords(String password, String confirmedPassword) {
        if (TextUtil.isEmpty(password) && TextUtil.isEmpty(confirmedPassword)) {
            Toast.makeText(VaultSetupPasswordActivity.this, R.string.password_acitivity_password_notnull, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!password.equals(confirmedPassword)) {
            showPasswordDialog(9);
            return false;
        } else if (!TextUtil.isValidPassword(password) || !TextUtil.isValidPassword(confirmedPassword)) {
            showPasswordDialog(7);
            return false;
        }
        return true;
    }

    public final void saveEnteredUser() {
        saveUser(password, confirmPassword);
    }

    /**
     * Type codes map to fixed messages: 9 mismatch, 7 invalid password, 8 length, 6 network error,
     * 10 timeout, 2 confirmation, 11 name, 12 email. The old dialog is dismissed even when the
     * screen is finishing, but no new one is built then.
     */
    public void showPasswordDialog(int type) {

        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
        }

        if (isFinishing()) {
            return;
        }

        promptDialog = new MessageDialog(this);
        switch (type) {
            case 9:
                promptDialog.setTitle(R.string.warning);
                promptDialog.setMessage(R.string.password_acitivity_password_match_not);
                promptDialog.setSingleButton(R.string.ok, null);
                promptDialog.show();
                break;
            case 7:
                promptDialog.setTitle(R.string.warning);
                promptDialog.setMessage(R.string.password_acitivity_password_error_tip);
                promptDialog.setSingleButton(R.string.ok, null);
                promptDialog.show();
                break;
            case 8:
                promptDialog.setTitle(R.string.info);
                promptDialog.setMessage(R.string.password_lenght_error_content1);
                promptDialog.setSingleButton(R.string.ok, null);
                promptDialog.show();
                break;
            case 6:
                promptDialog.setTitle(R.string.net_error_title2);
                promptDialog.setMessage(R.string.net_error3);
                promptDialog.setNegativeButton(R.string.ok, null);
                promptDialog.setPositiveButton(R.string.report, null);
                promptDialog.show();
                break;
            case 10:
                promptDialog.setTitle(R.string.timeout_title);
                promptDialog.setMessage(R.string.timeout_content);
                promptDialog.setSingleButton(R.string.ok, null);
                promptDialog.show();
                break;
            case 2:
                final String password = passwordEdit.getText().toString().trim();
                promptDialog.setTitle(R.string.setup_password_confirm_title);
                String message7 = getString(
                        R.string.setup_password_confirm_message, password);
                promptDialog.setMessageText(message7);
                promptDialog.setNegativeButton(R.string.cancel, null);
                promptDialog.setPositiveButton(R.string.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ignores taps on the positive button that come within 2000 ms of
                                // the last one, so one confirmation cannot start two saves.
                                if (ClickDebounce.isFastClickOnButton(2000L, R.id.kexin_dialog_positive_button)) {
                                    return;
                                }
                                Logger.logInfo(TAG, "onClick()");
                                progressDialog.show();
                                // Making the loading dialog non-cancelable keeps the user from
                                // dismissing it while the save and the background initAll are
                                // still running.
                                progressDialog.setCancelable(false);
                                saveEnteredUser();
                            }
                        });
                promptDialog.show();
                break;
            case 11:
                promptDialog.setTitle(R.string.warning);
                promptDialog.setMessage(R.string.password_name_error);
                promptDialog.setSingleButton(R.string.ok, null);
                promptDialog.show();
                break;

            case 12:
                promptDialog.setTitle(R.string.warning);
                promptDialog.setMessage(R.string.password_email_error);
                promptDialog.setSingleButton(R.string.ok, null);
                promptDialog.show();
                break;

        }
    }

    public final void loadUserInfo() {
        userInfo = PhoneCallUtil.detectSimCountry(this);
    }

    /**
     * The region preferences are written before registration and stay even if registerAccount
     * fails. On failure only the loading dialog is dismissed. On success every setup step uses
     * UserSession's current user id, and runSaveUserThread's message later drives navigation.
     */
    public final void saveUser(String p, String cp) {

        // String concatenation turns a null domainName or phoneCode into the text "null" rather
        // than throwing.
        PreferenceStore.putString2("domainName", "" + userInfo.domainName, this);
        PreferenceStore.putString2("phoneCode", "" + userInfo.phoneCode, this);
        loginSession.setRegion(userInfo);

        boolean result = registerAccount(p, cp);
        if (result) {

            initUserRecord();
            createDefaultAlbums(UserSession.getInstance().getCurrentUserId());
            createUserDirectories(UserSession.getInstance().getCurrentUserId());
            createTempDirectories(UserSession.getInstance().getCurrentUserId());
            ChatPersonalSettings.insertDefault(this, UserSession.getInstance().getCurrentUserId());
            PreferenceStore.putBoolean2("directLogin", false, this);
            PreferenceStore.putBoolean2("enterValut", false, this);
            PreferenceStore.putInt2("audioNumber", 0, this);
            PreferenceStore.putBoolean2("showTip", false, this);

            LockScreenStore.clearLockScreen(this);
            LockScreenStore.insertDefaultLockScreens(this);
            LargeFileCrypto.ensureDir();
            runSaveUserThread();
            FileUtils.setupUserData(this);

        } else {
            Logger.logDebug(TAG, "saveUser fail");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds the first usage record with zero counters and the current date-time in userAccount,
     * then inserts it through SuccessLoginStore. The returned row id is stored back in
     * sessionStartTime before the record is handed to kexinData. kexinData.getCurrentUser() must
     * be non-null here because its size field is read directly.
     */
    public final void initUserRecord() {


        Logger.logInfo(TAG, "kexinData.getUserInfo().isNULL" + (kexinData.getCurrentUser() == null));

        UsageStats callRecord = new UsageStats();

        callRecord.userAccount = DateUtil.currentDateTime();
        callRecord.messageSendNum = 0;
        callRecord.photoSendNum = 0;
        callRecord.phoneCallTime = 0.0;
        callRecord.deviceId = "";
        callRecord.versionCode = kexinData.getCurrentUser().size;
        callRecord.networkType = kexinData.getCurrentUserId();
        // The settings point starts at the origin, given in the "(x,y)" text form that Point2
        // parses.
        callRecord.settings = new Point2("(0.0,0.0)");
        int id = SuccessLoginStore.insertSuccessLogin(callRecord, this);
        callRecord.sessionStartTime = id;

        kexinData.setCallManager(callRecord);

    }

    /**
     * Schedules one-time alarms, reports activation analytics, hides the keyboard and closes every
     * activity tracked by ActivityStack before starting MainActivity. The isPrimary and
     * mainStarted flags are set before that start.
     */
    public final void startNextActivity6() {
        SecretaryAlarms.scheduleOneTimeAlarms(this);

        AnalyticsReporter.trackFirstTimeMarkets(this, "Active");
        AnalyticsReporter.trackFirstInstall(this, "AllMarkets_Activate_ga", "Activation", "success_acivate_start_main_activity", null);

        SoftInputUtil.hideKeyboard(this);

        ActivityStack.getInstance().finishAll();
        kexinData.isPrimary = true;
        UserSession.mainStarted = true;
        Logger.logInfo(TAG, "startNextActivity()");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.password_continue_btn:

                    // Drops continue clicks within 2000 ms of the previous one.
                    if (ClickDebounce.isFastClick(2000L)) {
                        return;
                    }

                    password = passwordEdit.getText().toString();
                    confirmPassword = confirmEdit.getText().toString();
                    // The vault name is fixed here; registerAccount copies it into the login
                    // session's nickname.
                    vaultName = "sampleValut";
                    if (!validatePasswords(password, confirmPassword)) {
                        return;
                    }
                    showPasswordDialog(2);

                    break;
            }

        }

    };


    /**
     * KeyManager first generates its local part and then encrypts with new seeds from the
     * password. The SHA-1 text of the password's bytes is stored as localPath, and Android's
     * default charset for getBytes is UTF-8. Success needs both saveNew returning true and a
     * non-zero recordId. Only then are the user id preference, the first user key, the nickname
     * and kexinData.pendingAction set.
     */
    public final boolean registerAccount(String p, String cp) {

        KeyManager kenMarsger = new KeyManager();

        kenMarsger.generateLocalPartA();
        byte[] data = kenMarsger.encryptWithNewSeeds(p);
        DigestUtil digestUtil = new DigestUtil();
        String localPath = digestUtil.sha1Text(p.getBytes());
        FileRecord newUser = new FileRecord();
        newUser.size = 1;
        newUser.localPath = localPath;
        newUser.data = data;

        boolean result = KexinUserTable.saveNew(newUser, this);
        Logger.logDebug(TAG, "result=======" + result);

        if (result) {
            // A record id of 0 is treated as a failed save even when saveNew reported success, so
            // no user id is stored for it.
            if (newUser.recordId != 0) {
                Logger.logInfo(TAG, "user.id=======" + newUser.recordId);
                PreferenceStore.putInt2("currentUserId", newUser.recordId, this);
                kenMarsger.addFirstUserKey(newUser.recordId);
                loginSession.nickName = vaultName;
                loginSession.reloadIfNeeded(this);
                kexinData.pendingAction = p;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Each key's tag is a character to insert, "delete" or "down". Only the selection end is used
     * as the cursor, so a selected range is not replaced. For "abcd" with the cursor at 2, tag "x"
     * gives "abxcd" with the cursor at 3. A delete there instead gives "acd" with the cursor at 1,
     * and a delete at position 0 changes nothing.
     */
    public View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();

            StringBuffer inputNumber = new StringBuffer();
            int cursorposition = 0;
            int currentCursor = 0;
            View currentFocus = VaultSetupPasswordActivity.this.getCurrentFocus();
            // Key presses are ignored unless one of the two password fields has focus, which also
            // covers the case where nothing has focus.
            if (currentFocus != passwordEdit && currentFocus != confirmEdit) {
                Logger.logError("VaultSetupPasswordActivity", "number Click onClick wrong");
                return;
            }
            EditText currentView = (EditText) currentFocus;

            currentCursor = currentView.getSelectionEnd();
            cursorposition = currentCursor;

            int textLength = currentView.getText().length();
            String otherStr = "";
            String beforeStr = "";
            beforeStr = currentView.getText().toString().substring(0, currentCursor);
            if (textLength > currentCursor) {
                otherStr = currentView.getText().toString().substring(currentCursor, textLength);
            }

            inputNumber.append(beforeStr);


            if (number.equals("down")) {
                // nothing to insert
            } else if (number.equals("delete")) {
                if (beforeStr.length() > 0) {
                    String temp = inputNumber.substring(0, inputNumber.length() - 1);
                    inputNumber.setLength(0);
                    inputNumber.append(temp);
                    if (currentCursor > 0) {
                        cursorposition = currentCursor - 1;
                    }
                    inputNumber.append(otherStr);
                    currentView.setText(inputNumber.toString());
                }
            } else {

                // Inserts only while the current length is below the field's maximum length, so a
                // full field ignores further keys.
                if (FileUtils.getMaxLength(currentView) > (beforeStr.length() + otherStr.length())) {
                    inputNumber.append(number).append(otherStr);
                    cursorposition += 1;
                    currentView.setText(inputNumber.toString());
                }
            }
            currentView.setSelection(cursorposition);

        }
    };

    /**
     * Long-pressing delete clears the focused field; the cast assumes that view is an EditText.
     * Returning false leaves the long press unconsumed, so the click listener can still run on
     * release, and its delete then finds the field empty.
     */
    public View.OnLongClickListener keypadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String number = (String) v.getTag();

            View currentFocus = VaultSetupPasswordActivity.this.getCurrentFocus();
            if (number.equals("delete")) {
                // long press on delete clears the whole field
                ((EditText) currentFocus).setText("");
            }

            return false;
        }
    };

}
