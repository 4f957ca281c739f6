/*
 * Settings screen that turns a pattern-style lock on or off for the current user, picks which
 * features it covers, and checks the master password with the server before changes. Taps on the
 * turn-on or change rows either open the lock screens directly or first show a password dialog;
 * verifyPasswordWithServer sends digests through the client instance, and the answer arrives as a
 * broadcast to verifyReceiver, which continues to enableLock or startDotLockSetup or records a
 * failed attempt. Results of the started screens arrive in onActivityResult, which calls
 * onLockEnabled to store the new lock or disableLock to clear the user's row. All seven checkboxes
 * share one DotLockState whose encoded flags are saved on each change, but only while the lock is
 * enabled. A front-camera preview surface is opened on resume so that a failed attempt can be
 * photographed, with camera and client callbacks delivered through the shared handler.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import app.config.SecuritySettings;
import app.chat.util.NetworkErrorHelper;
import app.ui.dialog.MessageDialog;
import app.dropbox.transfer.DropboxHelper;
import app.lock.dot.DotLockHelper;
import app.lock.dot.DotLockHelper.DotLockState;
import app.util.AccountHelper;
import app.util.CameraCallbacks;
import app.util.CameraHelper;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class SetLockActivity extends BaseActivity implements OnClickListener {
    public CMCheckBox photoCheckBox;// 照片
    public CMCheckBox videoCheckBox;// 视频
    public CMCheckBox notepadCheckBox;// 记事本
    public CMCheckBox docCheckBox;// 文件
    public CMCheckBox passwordCheckBox;// 密码本
    public CMCheckBox recordingCheckBox;// 录音
    public CMCheckBox appLockCheckBox;// 应用锁
    public RelativeLayout removeDropboxLayout; // 解除绑定Dropbox
    public RelativeLayout turnOnLayout;// 启用保险箱按钮
    public RelativeLayout changeLayout; // 更换
    public ImageView coverImageView;// 覆盖背景
    public LoadingDialog loadingDialog13;
    public SurfaceView cameraPreview;

    /**
     * Set true by initData when the user's fifth decrypted field is non-empty and by
     * onLockEnabled; cleared by disableLock. It picks whether the turn-on row opens the turn-off
     * screen or the enable flow.
     */
    public boolean lockEnabled = false; // 锁是否已被启用
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     * REQUEST_EDIT_HIDDEN_CONTACTS is also reused as the dialog type for the master-password
     * prompt in showVerifyDialog.
     */
    public final int REQUEST_CREATE_LOCK = 1;// 启用密码
    public final int REQUEST_RESETPASSWORD = 2;
    public final int REQUEST_DOTLOCK = 3;
    public final int REQUEST_RESERVED = 4;
    public final int REQUEST_EDIT_HIDDEN_CONTACTS = 5;// 编辑隐藏联系人
    public SecuritySettings lockSettings;
    /**
     * Reloaded from the hasSuperPassword setting in each onResume, so it reflects a password set
     * in another screen once the user comes back.
     */
    public boolean dotLockMode; // whether a master password is set
    /**
     * Set just before a verify request is sent; verifyReceiver handles a SUPER_PASSWORD broadcast
     * only while this is true and clears it at once, so a broadcast arriving without a pending
     * request is ignored.
     */
    public boolean awaitingVerify = false;
    public IClientInstance clientInstance;
    public String accountEmail;
    public UserSession appSession;
    public Jucore jucore;
    /**
     * True only when external storage is mounted at initViews time; it gates opening the camera
     * and taking an intruder photo.
     */
    public boolean cameraAvailable;
    public MyClientInstCallback clientInstCallback;
    public CameraCallbacks cameraPreviewTarget;
    /**
     * Message types passed to PremiumDialogs.showSuperPasswordDialog and showVerifyDialog to pick
     * which dialog is shown.
     */
    public final int messageTriesExhausted = 7;
    public final int messageTriesLeft = 8;
    public final int messageLockedHours = 9;
    public final int messageRecoverAccount = 10;
    public int tryLoginLeftTimes;
    public String enteredPassword;
    public int loginLeftHours;
    public String intruderPhotoPath;
    /**
     * True only after the camera preview has been attached and configured on the handler;
     * handleLoginFailure takes a photo only when it is set.
     */
    public boolean cameraReady = false;
    /**
     * Set when the change row starts a verification; on a successful verify the receiver clears it
     * and runs startDotLockSetup instead of enableLock.
     */
    public boolean passwordChangePending = false;
    /**
     * Created on the activity's thread, so all cases below run on the UI thread. It receives
     * client-instance replies (registered in initData and onResume) and camera events posted by
     * CameraHelper.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger.logInfo("SetLockActivity", "WHAT_SEND_MAIL_BACK");
                    if (isFinishing()) {
                        return;
                    }
                    if (loadingDialog13 != null && loadingDialog13.isShowing()) {
                        loadingDialog13.dismiss();
                        loadingDialog13 = null;
                    }
                    // An arg1 of zero means the request succeeded, so the lock is saved; any other
                    // value only shows an error toast and leaves the lock state untouched.
                    if (0 == msg.arg1) {
                        onLockEnabled();
                    } else {
                        Toast.makeText(SetLockActivity.this, R.string.shape_psw_set_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // report the failed attempt with the captured file
                    intruderPhotoPath = (String) msg.obj;
                    AccountHelper.reportAccess(false, enteredPassword, "super", SetLockActivity.this, intruderPhotoPath);
                    if (appSession.getChatSettings().emailIntruder) {
                        AccountHelper.sendPasswordWrongEmail(SetLockActivity.this, enteredPassword,
                                intruderPhotoPath);
                    }
                    break;
                // Posted once the camera has been opened asynchronously from surfaceCreated;
                // msg.obj carries the surface holder to attach the preview to. If attaching or
                // configuring throws, cameraReady stays false and no intruder photo will be taken.
                case 65312:
                    Camera camera = CameraHelper.camera;
                    if (camera != null) {
                        final SurfaceHolder holder = (SurfaceHolder) msg.obj;
                        try {
                            camera.setPreviewDisplay(holder);
                            cameraReady = CameraHelper.configureCamera(holder);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cameraReady = false;
                        }
                    }
                    Logger.logInfo("SetLockActivity", "open camera resulst " + cameraReady);
                    break;

                default:
                    break;
            }
        }

    };
    /**
     * One state object shared by the checkbox listener, initData, onLockEnabled and disableLock;
     * it is encoded as a single integer flag value whenever it is saved.
     */
    public DotLockState lockState = new DotLockState();
    private final CameraSurfaceCallback surfaceCallback = new CameraSurfaceCallback();

    /**
     * Ties the camera's life to the preview surface: the camera is opened when the surface appears
     * and released when it goes away.
     */
    public class CameraSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.logInfo("Camera", "camera----------------surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.logInfo("SetLockActivity", "surfaceCallback====");
            // open camera
            cameraReady = false;
            CameraHelper.asyncOpenCamera(holder, handler, cameraAvailable);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Nothing was opened, so there is nothing to release and the callback stays
            // registered.
            if (!cameraReady && CameraHelper.camera == null) {
                return;
            }
            Logger.logInfo("Camera", "camera----------------surfaceDestroyed");
            // The callback is removed here, and onResume adds it again, so a recreated surface
            // reopens the camera.
            holder.removeCallback(this);
            CameraHelper.releaseCamera();
            cameraReady = false;
        }

    }

    /**
     * Each checkbox id maps to one field of the shared state; the box labelled for photos, for
     * instance, sets the audio field. After any change the whole state is encoded and stored, so
     * the saved value always matches all seven boxes.
     */
    private class InnerCheckChangeListener implements CMCheckBox.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.photo_checkbox:
                    lockState.audio = isChecked;
                    break;
                case R.id.video_checkbox:
                    lockState.video = isChecked;
                    break;
                case R.id.notepad_checkbox:
                    lockState.phoneCall = isChecked;
                    break;
                case R.id.doc_checkbox:
                    lockState.locationSharing = isChecked;
                    break;
                case R.id.pw_checkbox:
                    lockState.blockContactPasswd = isChecked;
                    break;
                case R.id.rec_checkbox:
                    lockState.smsSharing = isChecked;
                    break;
                case R.id.applock_checkbox:
                    lockState.emailSharing = isChecked;
                    break;
                default:
                    break;
            }

            // Stored as a decimal string; initData parses it back with Integer.valueOf, and a
            // value that fails to parse is treated as zero.
            int flags = DotLockHelper.encodeFlags(lockState);
            // save dotlock flag
            KexinUserTable.setData2(UserSession.getInstance().getCurrentUserId(), SetLockActivity.this, "" + flags);
        }
    }

    public CMCheckBox.OnCheckedChangeListener checkChangeListener = new InnerCheckChangeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vault_setting_layout);
        // initViews must run first because initData reads and changes the views it looks up.
        initViews();
        initData();
        registerVerifyReceiver();
        DotLockHelper.checkAndLaunch(this, 255, 0x0F);
        setCommonTitle(getString(R.string.shape_psw_vault_set));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed each time the screen becomes visible so the turn-on branch sees an email bound
        // in another screen.
        accountEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
    }

    public final void initViews() {
        photoCheckBox = (CMCheckBox) findViewById(R.id.photo_checkbox);
        videoCheckBox = (CMCheckBox) findViewById(R.id.video_checkbox);
        notepadCheckBox = (CMCheckBox) findViewById(R.id.notepad_checkbox);
        docCheckBox = (CMCheckBox) findViewById(R.id.doc_checkbox);
        passwordCheckBox = (CMCheckBox) findViewById(R.id.pw_checkbox);
        recordingCheckBox = (CMCheckBox) findViewById(R.id.rec_checkbox);
        appLockCheckBox = (CMCheckBox) findViewById(R.id.applock_checkbox);
        loadingDialog13 = new LoadingDialog(SetLockActivity.this);
        removeDropboxLayout = (RelativeLayout) findViewById(R.id.remove_dropbox_layout);
        removeDropboxLayout.setOnClickListener(this);
        turnOnLayout = (RelativeLayout) findViewById(R.id.turn_on_layout);
        turnOnLayout.setOnClickListener(this);
        changeLayout = (RelativeLayout) findViewById(R.id.change_layout);
        coverImageView = (ImageView) findViewById(R.id.cover_imageview);
        cameraPreviewTarget = new CameraCallbacks();
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
        // The camera is used only when external storage is mounted; otherwise cameraAvailable
        // keeps its default of false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cameraAvailable = true;
        }
    }

    // initialize data
    public final void initData() {
        appSession = UserSession.getInstance();
        jucore = Jucore.getInstance();
        lockSettings = appSession.getChatSettings();
        clientInstance = jucore.getClientInstance();
        boolean dropboxLinked = DropboxHelper.isLinked(this, UserSession.getInstance().getCurrentUserId());
        int flags = 0;
        if (dropboxLinked) {
            removeDropboxLayout.setVisibility(View.VISIBLE);
        }
        // Field one holds the saved feature flags and field four marks that a lock exists; a null
        // result leaves every box unchecked and the lock disabled.
        String[] userData = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);
        if (userData != null) {
            if (!TextUtil.isEmpty(userData[1])) {
                try {
                    flags = Integer.valueOf(userData[1]);
                } catch (Throwable e) {
                    Logger.logError("initData", "setlockactivity error");
                }
                // The boxes are set here before any listener is bound, so restoring them doesn't
                // write the flags back.
                DotLockHelper.decodeFlags(flags, lockState);
                photoCheckBox.setChecked(lockState.audio);
                videoCheckBox.setChecked(lockState.video);
                notepadCheckBox.setChecked(lockState.phoneCall);
                docCheckBox.setChecked(lockState.locationSharing);
                passwordCheckBox.setChecked(lockState.blockContactPasswd);
                recordingCheckBox.setChecked(lockState.smsSharing);
                appLockCheckBox.setChecked(lockState.emailSharing);
            }
            // A non-empty value means a lock was already created, so the button label switches to
            // the turn-off text.
            if (!TextUtil.isEmpty(userData[4])) {
                lockEnabled = true;
                ((TextView) turnOnLayout.findViewById(R.id.turn_on_tv)).setText(R.string.shape_psw_off);
            }
            // Listeners and the change row become active and the cover over the options is hidden
            // only while a lock exists; with no lock the boxes stay inert.
            if (lockEnabled) {
                bindCheckBoxListeners();
                coverImageView.setVisibility(View.GONE);
            }
        }
        // The callback is also registered with Jucore in onResume and unregistered in onPause, so
        // client replies reach the handler only while the screen is in front.
        clientInstCallback = new MyClientInstCallback(this);
        clientInstCallback.registHandler(handler);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerVerifyReceiver in onCreate.
        unregisterReceiver(verifyReceiver);
        if (loadingDialog13 != null && loadingDialog13.isShowing()) {
            loadingDialog13.dismiss();
            loadingDialog13 = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Jucore.getInstance().unRegistInstCallback();
    }

    /**
     * Sends a verification request and returns at once; the outcome comes back as a SUPER_PASSWORD
     * broadcast handled by verifyReceiver.
     */
    public void verifyPasswordWithServer(String password) {
        awaitingVerify = true;
        accountEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, SetLockActivity.this);
        String md5Email = clientInstance.MD5Digest(accountEmail);
        // The email is hashed once, the password twice for the session token and three times for
        // the value sent to the server; for a password p the server sees MD5(MD5(MD5(p))).
        String passwordDigest = clientInstance.MD5Digest(clientInstance.MD5Digest(password));
        String verifyDigest = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(password)));
        appSession.authToken = passwordDigest;
        clientInstance.VeryfyEmailAccount(0L, 10, md5Email, verifyDigest, 0L);
    }

    @Override
    public void onResume() {
        super.onResume();
        dotLockMode = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);
        clientInstCallback.registHandler(handler);
        Jucore.getInstance().registInstCallback(clientInstCallback);

        // The preview surface is wired up only when storage is mounted, a front camera exists and
        // the camera permission has not been denied; otherwise no photo can ever be taken.
        if (cameraAvailable && CameraHelper.hasFrontCamera()
                && !PermissionManager.isPermissionDenied(this, "android.permission.CAMERA")) {
            SurfaceHolder holder = cameraPreview.getHolder();
            // Removing before adding keeps the callback registered once even though onResume runs
            // on every return to the screen.
            holder.removeCallback(surfaceCallback);
            holder.addCallback(surfaceCallback);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Opens the screen that draws or creates the pattern, but only if an email is bound; without
     * one the user is offered the account setup screen and this screen closes.
     */
    public final void startDotLockSetup() {
        if (TextUtil.isEmpty(SettingTable.getStringSetting(PreferenceStore.bindedEmail, this))) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.tip);
            dialog.setMessage(R.string.my_account_setup_tip);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.ok, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SetLockActivity.this, SetupAccountActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            dialog.show();
            return;
        }
        Intent intent;
        // With a master password the create screen is used, without one the draw screen; both
        // answer under REQUEST_DOTLOCK.
        if (dotLockMode) {
            intent = new Intent(this, CreateDotLockActivity.class);
        } else {
            intent = new Intent(this, DrawDotLockActivity.class);
        }
        intent.putExtra("need_open_door", false);
        startActivityForResult(intent, REQUEST_DOTLOCK);
    }

    public String pendingPattern = null;// pattern
    public String pendingDotLockValue = null;// dotlock

    /**
     * Handles two broadcasts: a PIN check, which closes this screen when the input was wrong, and
     * a master-password verify result, which is acted on only when this screen started the
     * request.
     */
    public BroadcastReceiver verifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
                if (!inputCorrect) {
                    finish();
                }
            }
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction()) && awaitingVerify) {
                awaitingVerify = false;
                Bundle bundle = new Bundle();
                if (loadingDialog13 != null && loadingDialog13.isShowing()) {
                    loadingDialog13.dismiss();
                }
                // A missing errCode reads as -1 and matches no case, so nothing more happens
                // beyond the dismissed loading dialog.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // The same successful verify serves both flows: after the change row it
                        // reopens pattern setup, after the turn-on row it starts enabling the
                        // lock.
                        if (passwordChangePending) {
                            passwordChangePending = false;
                            startDotLockSetup();
                        } else {
                            enableLock();
                        }
                        break;
                    case 80853:
                        // With three or more tries left the dialog for messageTriesExhausted is
                        // shown, with one or two the one for messageTriesLeft, and with zero or a
                        // missing value (-1) none; in every case the failure is still recorded.
                        tryLoginLeftTimes = intent.getIntExtra("extra_left_time", -1);
                        bundle.putInt("superpasswordTryLoginleftTimes", tryLoginLeftTimes);
                        if (tryLoginLeftTimes >= 3) {
                            PremiumDialogs.showSuperPasswordDialog(messageTriesExhausted, SetLockActivity.this,
                                    bundle);
                        } else if (tryLoginLeftTimes >= 1) {
                            PremiumDialogs.showSuperPasswordDialog(messageTriesLeft, SetLockActivity.this, bundle);
                        }
                        handleLoginFailure(enteredPassword, "super");
                        break;
                    case 80866:
                        // The extra is a number of seconds rounded up to whole hours: 5400 gives
                        // 1.5 and so 2, 3600 gives 1. A missing extra (-1) gives a tiny negative
                        // value that rounds to 0.
                        loginLeftHours = (int) Math
                            .ceil((double) intent.getIntExtra("extra_left_hour", -1) / 3600);
                        bundle.putInt("leftSuperpasswordLoginHours", loginLeftHours);
                        PremiumDialogs.showSuperPasswordDialog(messageLockedHours, SetLockActivity.this, bundle);
                        handleLoginFailure(enteredPassword, "super");
                        break;
                }
            }
        }

    };

    public final void registerVerifyReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        // On Android 13 and later the receiver is registered with the not-exported flag, so it
        // gets only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(verifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(verifyReceiver, filter);
        }
    }

    /**
     * Records a failed master-password attempt, with a front-camera photo when intruder photos are
     * enabled and the preview is ready, or without one otherwise.
     */
    public void handleLoginFailure(String password, String type) {
        if (lockSettings.photoIntruder && cameraAvailable && CameraHelper.hasFrontCamera() && cameraReady) {
            // If the permission is not yet granted the request is started and the photo is taken
            // later in onAllowed; if it is denied nothing is recorded here.
            if (!checkAndRequestPermissions("SetLockActivityFailLoginLog", "camera", true,
                    new String[]{"android.permission.CAMERA"}, new PermissionManager.ResultCallback() {
                        @Override
                        public void onDenied(PermissionManager.RequestResult result, boolean noAskNext) {
                        }

                        @Override
                        public void onAllowed(PermissionManager.RequestResult result) {
                            CameraHelper.takePicture(cameraPreviewTarget.pictureCallback,
                                cameraPreviewTarget.shutterCallback);
                        }
                    })) {
                return;
            }
            // The photo path is delivered to the handler as message 2, which reports the attempt
            // with the photo and sends the intruder email there rather than here.
            CameraHelper.takePicture(cameraPreviewTarget.pictureCallback, cameraPreviewTarget.shutterCallback);
        } else {
            // Without a photo the attempt is reported straight away with a null photo path.
            AccountHelper.reportAccess(false, password, type, this, null);
            if (lockSettings.emailIntruder) {
                AccountHelper.sendPasswordWrongEmail(SetLockActivity.this, enteredPassword, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CREATE_LOCK:
                // A new lock is saved only when the create screen returns a non-empty value;
                // cancelling or an empty value leaves the lock off.
                if (resultCode == RESULT_OK && intent != null) {
                    String lockValue = intent.getStringExtra("dot_lock_value");
                    if (!TextUtil.isEmpty(lockValue)) {
                        pendingDotLockValue = lockValue;
                        onLockEnabled();
                    }
                }
                break;
            case REQUEST_RESETPASSWORD:
                if (resultCode == RESULT_OK) {
                    disableLock();
                }
                break;
            // Without a master password a correct pattern leads to SecurityQuestionActivity, whose
            // result comes back as REQUEST_CREATE_LOCK; with one, a correct pattern alone does
            // nothing. In both modes the forget flag clears the lock.
            case REQUEST_DOTLOCK:
                if (resultCode == RESULT_OK && intent != null) {
                    boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
                    boolean forgetPattern = intent.getBooleanExtra("forget", false);
                    if (inputCorrect) {
                        if (dotLockMode) {
                            if (forgetPattern) {
                                disableLock();
                            }
                        } else {
                            if (!forgetPattern) {
                                Intent reAuthIntent = new Intent(this, SecurityQuestionActivity.class);
                                startActivityForResult(reAuthIntent, REQUEST_CREATE_LOCK);
                            } else {
                                disableLock();
                            }
                        }
                    }
                }
                break;
            // Reached from the Dropbox row; a confirmed result unlinks Dropbox and hides the row.
            case REQUEST_EDIT_HIDDEN_CONTACTS:
                if (resultCode == RESULT_OK) {
                    DropboxHelper.unlink(this);
                    removeDropboxLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps within the debounce window are dropped so one tap can't open two dialogs
        // or screens.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.turn_on_layout:
                // With a lock in place the row turns it off; without one, a master password needs
                // network and a password check, while no master password goes straight to
                // enableLock, which asks the user to set one.
                if (lockEnabled) {
                    openTurnOffActivity();
                } else {
                    // enable lock
                    if (dotLockMode) {
                        if (!NetworkErrorHelper.checkNetworkAvailable(this)) {
                            return;
                        }
                        // check email
                        if (SuperPasswordHelper.isSuperPasswordSet()) {
                            // A set master password with no bound email shows the account-recovery
                            // prompt instead of asking for the password.
                            if (TextUtil.isEmpty(accountEmail)) {
                                showVerifyDialog(messageRecoverAccount);
                            } else {
                                showVerifyDialog(REQUEST_EDIT_HIDDEN_CONTACTS);
                            }
                        } else {
                            showVerifyDialog(REQUEST_EDIT_HIDDEN_CONTACTS);
                        }
                    } else {
                        enableLock();
                    }
                }
                break;
            case R.id.change_layout:
                // With a master password, changing the pattern first needs the password checked;
                // the pending flag tells verifyReceiver to go to pattern setup on success.
                if (dotLockMode) {
                    if (!NetworkErrorHelper.checkNetworkAvailable(this)) {
                        return;
                    }
                    showVerifyDialog(REQUEST_EDIT_HIDDEN_CONTACTS);
                    // Set after the dialog is shown, but the dialog waits for input, so the flag
                    // is in place before any verify result can arrive.
                    passwordChangePending = true;
                } else {
                    startDotLockSetup();
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.remove_dropbox_layout:// 解除绑定
                Intent dropboxIntent = new Intent(this, EditHiddenContactsPopActivity.class);
                dropboxIntent.putExtra("type", 3);
                startActivityForResult(dropboxIntent, REQUEST_EDIT_HIDDEN_CONTACTS);
                break;
        }
    }

    /**
     * 选中后激活checkbox UI
     */
    public final void bindCheckBoxListeners() {
        // All seven boxes share one listener, and the change row becomes clickable only from this
        // point; clearCheckBoxListeners undoes both.
        notepadCheckBox.setOnCheckedChangeListener(checkChangeListener);
        videoCheckBox.setOnCheckedChangeListener(checkChangeListener);
        photoCheckBox.setOnCheckedChangeListener(checkChangeListener);
        docCheckBox.setOnCheckedChangeListener(checkChangeListener);
        passwordCheckBox.setOnCheckedChangeListener(checkChangeListener);
        recordingCheckBox.setOnCheckedChangeListener(checkChangeListener);
        appLockCheckBox.setOnCheckedChangeListener(checkChangeListener);
        changeLayout.setOnClickListener(this);
    }

    /**
     * Shows either the master-password prompt (REQUEST_EDIT_HIDDEN_CONTACTS) or the
     * account-recovery prompt (messageRecoverAccount); any other type shows nothing.
     */
    public void showVerifyDialog(final int type) {
        if (isFinishing()) {
            return;
        }
        switch (type) {
            case REQUEST_EDIT_HIDDEN_CONTACTS:
                final MessageDialog passwordDialog = new MessageDialog(this);
                // Title and forgot-password link text depend on whether a master password already
                // exists.
                if (SuperPasswordHelper.hasSuperPassword()) {
                    passwordDialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    passwordDialog.setLinkMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    passwordDialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    passwordDialog.setLinkMessage(getString(R.string.Key_5216_forget_master_password));
                }
                final EditText text = passwordDialog.showPasswordEdit();
                // The forgot-password link opens the reset flow under REQUEST_RESETPASSWORD; a
                // successful result there clears the lock.
                passwordDialog.messageLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SetLockActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivityForResult(intent, REQUEST_RESETPASSWORD);
                        passwordDialog.dismiss();
                    }
                });
                // The dialog can't be dismissed by back or outside taps, only with its buttons.
                passwordDialog.setCancelable(false);
                passwordDialog.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String pwd = text.getText().toString();
                        enteredPassword = pwd;
                        // An empty entry leaves the dialog open and sends nothing; otherwise the
                        // loading dialog stays up until verifyReceiver gets the server result.
                        if (!TextUtil.isEmpty(enteredPassword)) {
                            if (loadingDialog13 == null) {
                                loadingDialog13 = new LoadingDialog(SetLockActivity.this);
                            }
                            loadingDialog13.show();
                            verifyPasswordWithServer(pwd);
                            passwordDialog.dismiss();
                        }
                    }
                });
                passwordDialog.setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        passwordDialog.dismiss();
                    }
                });
                passwordDialog.show();
                break;
            // Points the user to linking an email, which the password flow relies on.
            case messageRecoverAccount:
                MessageDialog dialog = new MessageDialog(SetLockActivity.this);
                dialog.setTitleText(getString(R.string.info));
                dialog.setMessageText(getString(R.string.Key_5112_account_recover_warning_1));
                dialog.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        intent = new Intent(SetLockActivity.this, GuidePageLinkEmailActivity.class);
                        startActivity(intent);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * A successful turn-off returns RESULT_OK under REQUEST_RESETPASSWORD, which calls
     * disableLock.
     */
    public final void openTurnOffActivity() {
        Intent intent = new Intent(this, TurnOffGraphicalPswActivity.class);
        startActivityForResult(intent, REQUEST_RESETPASSWORD);
    }

    /**
     * Persists the lock from the pending values, then clears them so a later call can't reuse
     * them.
     */
    public void onLockEnabled() {
        KexinUserTable.setData1(UserSession.getInstance().getCurrentUserId(), SetLockActivity.this, pendingPattern);
        KexinUserTable.setData5(UserSession.getInstance().getCurrentUserId(), SetLockActivity.this, pendingDotLockValue);
        ((TextView) turnOnLayout.findViewById(R.id.turn_on_tv)).setText(R.string.shape_psw_off);
        bindCheckBoxListeners();
        coverImageView.setVisibility(View.GONE);
        // A new lock starts with the contact-password option on; the state field is set and
        // encoded here as well, so the saved flags include it.
        passwordCheckBox.setChecked(true); // set default value
        lockState.blockContactPasswd = true;
        int flags = DotLockHelper.encodeFlags(lockState);
        KexinUserTable.setData2(UserSession.getInstance().getCurrentUserId(), SetLockActivity.this, "" + flags);
        Toast.makeText(this, R.string.shape_psw_lock_set_ok, Toast.LENGTH_SHORT).show();
        lockEnabled = true;
        // Reset after saving so the next create or change starts from empty values.
        pendingDotLockValue = null;
        pendingPattern = null;
    }

    // enable lock
    public final void enableLock() {
        // Without a master password no pattern can be created; the user is sent to set one and, on
        // return, onResume reloads dotLockMode.
        if (!dotLockMode) {
            // no master password yet: ask the user to set one
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.tip);
            dialog.setMessage(R.string.Key_5100_please_set_master_password_warning);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.secretary_button_enable_now, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SetLockActivity.this, SetSuperPasswordAlertActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // Its result under REQUEST_CREATE_LOCK carries the value saved by onLockEnabled.
            Intent intent = new Intent(this, CreateDotLockActivity.class);
            startActivityForResult(intent, REQUEST_CREATE_LOCK);
        }
    }

    /**
     * Removes every stored lock value for the current user, resets the shared state and closes the
     * screen.
     */
    public final void disableLock() {
        KexinUserTable.clearById(UserSession.getInstance().getCurrentUserId(), SetLockActivity.this);
        lockState.reset();
        ((TextView) turnOnLayout.findViewById(R.id.turn_on_tv)).setText(R.string.shape_psw_turn_on_lock);
        // Listeners are removed before the boxes are unchecked so the reset doesn't write flags
        // back after the row was cleared.
        clearCheckBoxListeners();
        coverImageView.setVisibility(View.VISIBLE);
        lockEnabled = false;
        finish();
    }

    public final void clearCheckBoxListeners() {
        // Each box loses its listener before being unchecked, for the same reason as in
        // disableLock.
        notepadCheckBox.setOnCheckedChangeListener(null);
        notepadCheckBox.setChecked(false);
        videoCheckBox.setOnCheckedChangeListener(null);
        videoCheckBox.setChecked(false);
        photoCheckBox.setOnCheckedChangeListener(null);
        photoCheckBox.setChecked(false);
        docCheckBox.setOnCheckedChangeListener(null);
        docCheckBox.setChecked(false);
        passwordCheckBox.setOnCheckedChangeListener(null);
        passwordCheckBox.setChecked(false);
        recordingCheckBox.setOnCheckedChangeListener(null);
        recordingCheckBox.setChecked(false);
        appLockCheckBox.setOnCheckedChangeListener(null);
        appLockCheckBox.setChecked(false);
        // The change row stops responding until a lock is enabled again.
        changeLayout.setOnClickListener(null);
    }
}
