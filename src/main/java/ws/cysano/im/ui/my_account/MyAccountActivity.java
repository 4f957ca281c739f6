/*
 * Runs the account screen, which shows the user's profile, bound email and super-password state
 * and puts account destruction, decoy deletion and password changes behind a password check.
 * onCreate binds the views once, and each onResume rereads the session and settings through
 * refreshAccountState, registers a Jucore callback and verifyReceiver (both released in onPause)
 * and arms the front-camera preview. A password typed into a dialog goes either to a local check
 * with a five-try counter (checkDeactivatePassword) or to VeryfyEmailAccount, and verifyReceiver
 * acts on the errCode of the VERIFY.SUPER_PASSWORD broadcast. Failed attempts are recorded through
 * loginWithPassword and sendAccountRequest, and destruction runs through handler messages 9 and 8,
 * startMoveService and destroyAccount.
 */
package ws.cysano.im.ui.my_account;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.EventPath;
import app.call.intercept.AccountDeactivator;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.PasswordTableOperation;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.telvivex.db.SuccessLoginStore;
import app.location.LocationHelper;
import app.session.ActivityStack;
import app.session.UserSession;
import message.cache.MsgCache;
import app.crypto2.KeyLookup;
import app.guide.GuideManager;
import app.update.UpdateInfo;
import app.update.UsageStats;
import app.download.MessageSender;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.config.SecuritySettings;
import app.config2.StoragePaths;
import app.superpassword.SuperPasswordHelper;
import app.permission.PermissionManager;
import app.chat.secretary.SecretaryAlarms;
import app.chat.util.NetworkErrorHelper;
import app.ui.dialog.MessageDialog;
import app.util.locale.DialogUtil;
import app.util.locale.LocaleUtil;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.BitmapUtils;
import app.util.CameraCallbacks;
import app.util.CameraHelper;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.SimUtil;
import app.util.TextUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.friends.ManageNumberActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.superaccount.SetSuperAccountAlertActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Acts as the click listener for the rows that bindViews registers; showAccountDialog takes the
 * dialog ids 0 to 10 used throughout the class.
 */
public class MyAccountActivity extends BaseActivity implements OnClickListener {
    public RelativeLayout emailLayout,
            superPasswordAlertLayout, emailAlertLayout,
            modifySuperPasswordLayout, createSubPasswordLayout, mainPasswordLayout,
            profileLayout, mobileLayout;
    public TextView nicknameText, userNameText, kexinIdText, emailText, logoutTipText, superPasswordModifyTipText;
    public SurfaceView cameraPreview;
    public ImageView profileImage, dividerImage, emailUnbindImage;
    public Button logoutButton;
    public UserProfile userInfo;
    /**
     * Set by the handler once the preview is attached to the opened camera. loginWithPassword
     * takes a picture only when it is true, and surfaceDestroyed skips the release when it is
     * false and no camera is held.
     */
    public boolean cameraOpened;
    /**
     * Set only in bindViews, when external storage reports MEDIA_MOUNTED; both the preview setup
     * in onResume and picture taking in loginWithPassword require it.
     */
    public boolean storageMounted;
    public UserSession accountManager;
    /**
     * Dialog ids for showAccountDialog's three lock warnings. verifyReceiver picks 7 or 8 from
     * leftTime, and 9 for the hour-based case.
     */
    public final int dialogLockWarning1 = 7;
    public final int dialogLockWarning2 = 8;
    public final int dialogLockWarning3 = 9;
    /**
     * Copied from the broadcast's extra_left_time (-1 when absent) and inserted into the text of
     * warning dialogs 7 and 8.
     */
    public int leftTime;
    /**
     * extra_left_hour divided by 3600 and rounded up, then inserted into the text of warning
     * dialog 9.
     */
    public int leftHours;
    public SecuritySettings appSettings;
    /**
     * Albums of authority types "1" and "4" for the current user, rebuilt by refreshAlbumState; a
     * non-zero albumCount blocks logout.
     */
    public ArrayList<AlbumData> albums;
    public int albumCount;
    public LoadingDialog progressDialog;
    public IClientInstance clientInstance;
    public Jucore jucore;
    /**
     * Combined by computeMoveType into the moveType extra for CMCoreService;
     * beginSuperPasswordCheck clears both before queuing message 9.
     */
    public boolean decoyActive, subAccountActive;
    public String password, emailAddress;
    /**
     * Either "super" or "local"; passed as the authority when a failed attempt is recorded.
     */
    public String loginMode;
    /**
     * When true, the logout button is relabelled for reactivation and opens FirstLoginActivity
     * instead of a deletion flow.
     */
    public boolean deactivated = false;
    public Bitmap avatarBitmap;
    public LocationHelper requestTracker;
    public String fromSource;
    public CameraCallbacks cameraConfig;
    /**
     * A single instance, so onResume can remove and re-add the same object without stacking
     * duplicate callbacks on the holder.
     */
    private final SurfaceCallback surfaceCallback = new SurfaceCallback();
    /**
     * Read from PreferenceStore.hasSuperPassword. It picks the layout branch in
     * refreshAccountState, chooses dialog 1 over dialog 2 on logout, and routes the super-password
     * row to dialog 5 when email is not bound.
     */
    public boolean hasEmailLink;
    /**
     * Result of resolveUserRole. Role 0 gets the destroy-account wording and opens
     * DestroyAccountActivity after verification; roles 1 and 2 get the decoy wording and go
     * through dialog 3; role 1 also hides the main-password and sub-password rows.
     */
    public int accountType;
    /**
     * Dialog 1 sets it to true and dialog 5 sets it to false. On errCode 0, verifyReceiver uses it
     * to choose between the deletion flow and SetSuperPasswordActivity, and clears it when taking
     * the deletion branch.
     */
    public boolean destroyPending = false;
    /**
     * The last password typed into a dialog; reused when a failure is recorded and in intruder
     * emails.
     */
    public String loginPassword;
    public RelativeLayout superPasswordLayout1;
    public TextView superPasswordTipText1, emailTipText;
    /**
     * Read from PreferenceStore.isSettingSuperPassword. When true, the super-password row opens
     * the email confirmation flow and the alert row shows the "email uncompleted" text.
     */
    public boolean emailBound;
    /**
     * Recreated on every refreshAccountState. Dialogs 1 and 5 show it before verifying; it is
     * dismissed by verifyReceiver or by dismissVerifyDialog.
     */
    public LoadingDialog verifyDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.my_account);
        // Sets the analytics path prefix for purchases that start from this screen.
        EventPath.setPathPrefix("ppnBuy_from_my_account");

        setCommonTitle(getString(R.string.Key_5277_my_account));
        // Persists that the account view has been opened.
        SettingTable.saveBooleanSetting(
                PreferenceStore.clickInAccountView, true, MyAccountActivity.this);

        // Must run before onResume, whose refreshAccountState writes into these views.
        bindViews();
        // Created here because onDestroy and sendAccountRequest both call it; it must exist before
        // either runs.
        requestTracker = new LocationHelper();

        // Opens SetSuperPasswordAlertActivity with a close button when GuideManager says guides
        // are due.
        openSuperPasswordAlert();
    }

    @Override
    public void onDestroy() {
        // Stops the location tracking that sendAccountRequest started, subject to the helper's own
        // condition.
        requestTracker.stopLocationIfNotBlocked();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases exactly what onResume registered. jucore is assigned in refreshAccountState
        // during onResume, and unregisterReceiver throws IllegalArgumentException for a receiver
        // that was never registered, so these two methods must stay paired.
        jucore.unRegistInstCallback();
        unregisterReceiver(verifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first because it assigns jucore, used just below, and verifyDialog, which the
        // dialogs show.
        refreshAccountState();
        // Vault builds use the vault callback and other builds use the default one; both are given
        // this activity's handler.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback vaultCallback = new MyVaultClientInstCallback(MyAccountActivity.this);
            vaultCallback.registHandler(handler);
            jucore.registInstCallback(vaultCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(MyAccountActivity.this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }

        // These package variants hide the mobile-number row.
        if (AppInstallUtil.isSentryPackage(this) || AppInstallUtil.isSafeTexPackage(this)) {
            mobileLayout.setVisibility(View.GONE);
        }

        registerVerifyReceiver();

        // A one-shot session flag, cleared before it is acted on so the flow opens once. A bound
        // email opens ConfirmEmailActivity under request 1; otherwise
        // SetSuperPasswordAlertActivity opens.
        if (accountManager.emailConfirmPending) {
            accountManager.emailConfirmPending = false;
            emailBound = SettingTable.getBooleanSetting(
                    PreferenceStore.isSettingSuperPassword, MyAccountActivity.this);
            if (emailBound) {
                Intent result = new Intent(MyAccountActivity.this, ConfirmEmailActivity.class);
                startActivityForResult(result, 1);
            } else {
                Intent setSuperPasswordAlertIntent = new Intent(MyAccountActivity.this, SetSuperPasswordAlertActivity.class);
                startActivity(setSuperPasswordAlertIntent);
            }
        }

        // The preview is armed only with mounted storage, a front camera and camera permission not
        // denied; otherwise cameraOpened stays false and failures are recorded without a picture.
        if (storageMounted && CameraHelper.hasFrontCamera()) {
            if (!PermissionManager.isPermissionDenied(this, Manifest.permission.CAMERA)) {
                SurfaceHolder holder = cameraPreview.getHolder();
                SurfaceCallback callback = surfaceCallback;
                // Removing before adding keeps repeated onResume calls from registering
                // surfaceCallback more than once.
                holder.removeCallback(callback);
                holder.addCallback(callback);
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    /**
     * Opens the front camera when the preview surface appears and releases it when the surface
     * goes away; the handler finishes the open on the UI thread.
     */
    public class SurfaceCallback implements SurfaceHolder.Callback {

        public void surfaceCreated(SurfaceHolder holder) {
            // Reset before the asynchronous open; the handler's 65312 branch sets it to true only
            // if setting the preview display and configuring the camera succeed.
            cameraOpened = false;

            Logger.logInfo("MyAccountActivity", "surfaceCallback====");

            // The holder and handler are passed along so the open can complete through the
            // handler's 65312 branch, which attaches this holder.
            CameraHelper.asyncOpenCamera(holder, handler, storageMounted);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Nothing to release when the camera never opened and CameraHelper holds no camera.
            if (!cameraOpened && CameraHelper.camera == null) {
                return;
            }
            Logger.logInfo("Camera", "camera----------------surfaceDestroyed");

            // Detaches the callback so this holder stays silent until onResume adds it back.
            holder.removeCallback(this);

            CameraHelper.releaseCamera();

            cameraOpened = false;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

    }

    /**
     * Looks up every view this class touches and makes the activity the click listener for the
     * email, super-password, modify-password, create-sub-password, logout and mobile rows.
     */
    public final void bindViews() {
        profileLayout = findViewById(R.id.my_account_profile_relativelayout);
        userNameText = findViewById(R.id.my_account_ueser_name_tv);
        kexinIdText = findViewById(R.id.my_account_kexin_id_tv);
        profileImage = findViewById(R.id.my_profile_edit_add_photo_img);
        emailLayout = findViewById(R.id.my_account_email_relativelayout);

        emailLayout.setOnClickListener(MyAccountActivity.this);

        superPasswordLayout1 = findViewById(R.id.my_account_super_password_relativelayout);

        superPasswordLayout1.setOnClickListener(MyAccountActivity.this);

        superPasswordAlertLayout = findViewById(R.id.my_account_super_password_alert_rl);

        emailAlertLayout = findViewById(R.id.my_account_email_alert_rl);

        superPasswordTipText1 = findViewById(R.id.my_account_super_password_tip_tv);

        emailTipText = findViewById(R.id.my_account_email_tip_tv);
        modifySuperPasswordLayout = findViewById(R.id.my_account_modify_super_password_relativelayout);
        createSubPasswordLayout = findViewById(R.id.my_account_create_subpassword_relativelayout);
        createSubPasswordLayout.setOnClickListener(this);
        modifySuperPasswordLayout.setOnClickListener(this);
        logoutButton = findViewById(R.id.setting_logout_button);
        logoutButton.setOnClickListener(this);
        mainPasswordLayout = findViewById(R.id.my_account_main_password_rl);
        logoutTipText = findViewById(R.id.my_account_logout_tip);
        superPasswordModifyTipText = findViewById(R.id.my_account_super_password_modify_tip);
        emailText = findViewById(R.id.my_account_email);
        dividerImage = findViewById(R.id.iv_line1);

        // Supplies the picture and shutter callbacks that loginWithPassword hands to
        // CameraHelper.takePicture.
        cameraConfig = new CameraCallbacks();

        cameraPreview = findViewById(R.id.camera_preview);

        // Checked only once per activity instance; storageMounted is never reset to false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageMounted = true;
        }

        mobileLayout = findViewById(R.id.my_profile_edit_mobile_layout);
        mobileLayout.setOnClickListener(this);
        nicknameText = findViewById(R.id.my_profile_edit_link_text);
        emailUnbindImage = findViewById(R.id.my_account_login_email_unbind_iv);
    }

    /**
     * Handles verification results and deactivation broadcasts while the activity is resumed.
     */
    public BroadcastReceiver verifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                // The dialog shown by dialogs 1 and 5 before verifying is closed whatever the
                // result.
                if (verifyDialog != null && verifyDialog.isShowing()) {
                    verifyDialog.dismiss();
                }

                // A missing errCode becomes -1, which falls through to the default branch and does
                // nothing.
                int result = intent.getIntExtra("errCode", -1);
                switch (result) {
                    case 0:
                        // destroyPending tells a deletion request (from dialog 1) apart from a
                        // password-change request (from dialog 5). For example, after dialog 1
                        // with accountType 0, DestroyAccountActivity opens; after dialog 5,
                        // SetSuperPasswordActivity opens with from=modifypwd.
                        if (destroyPending) {
                            destroyPending = false;
                            if (accountType == 0) {
                                Intent destroyIntent = new Intent();
                                destroyIntent.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
                                startActivity(destroyIntent);
                            } else {
                                showAccountDialog(3);
                            }
                        } else {
                            Intent setPasswordIntent = new Intent(MyAccountActivity.this, SetSuperPasswordActivity.class);
                            setPasswordIntent.putExtra("from", "modifypwd");
                            startActivity(setPasswordIntent);
                        }
                        break;
                    case 80853:
                        leftTime = intent.getIntExtra("extra_left_time", -1);

                        // For example, leftTime 3 or more shows dialog 7, 1 or 2 shows dialog 8,
                        // and 0 or a missing value (-1) shows no warning; the attempt is recorded
                        // in every case.
                        if (leftTime >= 3) {
                            showAccountDialog(dialogLockWarning1);
                        } else if (leftTime >= 1) {
                            showAccountDialog(dialogLockWarning2);
                        }

                        loginMode = "super";
                        loginWithPassword(loginPassword, loginMode);
                        break;
                    case 80866:
                        leftHours = intent.getIntExtra("extra_left_hour", -1);
                        // For example, 5400 becomes 1.5 and rounds up to 2. A missing extra (-1)
                        // rounds to 0.
                        leftHours = (int) Math.ceil(leftHours / 3600d);
                        showAccountDialog(dialogLockWarning3);
                        loginMode = "super";
                        loginWithPassword(loginPassword, loginMode);
                        break;
                    default:
                        break;
                }
            }
            // Rereads the deactivation state and relabels the button, so the next tap opens the
            // reactivation screen.
            if (BroadcastSender.ACTION_BE_DEACTIVATED.equals(intent.getAction())) {
                Logger.logInfo("MyAccountActivity", "---------------------be deactivate---------------");
                deactivated = userInfo.hasDeactivated(MyAccountActivity.this);
                logoutButton.setText(
                        R.string.friend_deactivated_activation);
            }
        }
    };

    /**
     * Called from onResume and undone in onPause; the filter covers three actions, and onReceive
     * checks which one arrived.
     */
    public final void registerVerifyReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intentFilter.addAction(BroadcastSender.ACTION_BE_DEACTIVATED);
        registerReceiver(verifyReceiver, intentFilter);
    }

    /**
     * Rebuilds all account state and row visibility from UserSession and SettingTable; it runs on
     * every resume so that changes made in other screens show up.
     */
    public final void refreshAccountState() {
        accountManager = UserSession.getInstance();
        userInfo = accountManager.getSettingsStore();
        // The role decides the button wording, which rows are hidden, and whether deletion opens
        // DestroyAccountActivity or dialog 3.
        accountType = accountManager.resolveUserRole(accountManager.getCurrentUser(), this);
        appSettings = accountManager.getChatSettings();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        verifyDialog = new LoadingDialog(MyAccountActivity.this);
        deactivated = userInfo.hasDeactivated(MyAccountActivity.this);
        // The "from" extra; the back button compares it with
        // SetSuperAccountAlertActivity.activityName.
        fromSource = getIntent().getStringExtra("from");

        hasEmailLink = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, MyAccountActivity.this);
        emailAddress = SettingTable.getStringSetting(PreferenceStore.bindedEmail, MyAccountActivity.this);

        loadAvatar();

        // The mobile number is written into nicknameText; when it is empty, the row keeps its
        // layout text and the click opens SetupActivity to link a phone.
        if (!TextUtil.isEmpty(userInfo.mobile)) {
            nicknameText.setText(userInfo.mobile);
        }

        long publicUserId = userInfo.publicUserId;
        // An id of 0 leaves the ID text unchanged.
        if (0 != publicUserId) {
            kexinIdText.setText(getString(R.string.cysano_id, String.valueOf(publicUserId)));
        }
        userNameText.setText(userInfo.nickName);

        // Three layouts. Without hasEmailLink, the alert row shows and the email row depends on
        // updateEmailRow. With a super password set, the layout depends on whether the login
        // password is that super password. Otherwise both the email and super-password rows are
        // hidden.
        if (!hasEmailLink) {
            superPasswordModifyTipText.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            superPasswordAlertLayout.setVisibility(View.VISIBLE);
            superPasswordModifyTipText.setVisibility(View.GONE);
            superPasswordLayout1.setVisibility(View.GONE);
            updateEmailRow();
        } else if (SuperPasswordHelper.isSuperPasswordSet()) {
            // Logged in with a password other than the super password: the modify tip and a masked
            // email are shown, and the alert row is hidden.
            if (!SuperPasswordHelper.isLoginPasswordSuperPassword()) {
                superPasswordModifyTipText.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                superPasswordAlertLayout.setVisibility(View.GONE);
                emailText.setText(maskEmail(emailAddress));
                updateEmailRow();
            } else {
                emailLayout.setVisibility(View.VISIBLE);
                superPasswordLayout1.setVisibility(View.GONE);
                // With a bound email, the row loses its click listener and shows the masked
                // address. With no email, it shows "not set" and the arrow, and onClick then opens
                // GuidePageLinkEmailActivity.
                if (!TextUtil.isEmpty(emailAddress)) {
                    emailLayout.setOnClickListener(null);
                    emailText.setText(maskEmail(emailAddress));
                    emailUnbindImage.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.my_account_login_arrow_imageview).setVisibility(View.VISIBLE);
                    emailText.setText(getResources().getString(R.string.Key_6542_not_set));
                    emailUnbindImage.setVisibility(View.VISIBLE);
                }

                // Only role 0 in this branch places the mobile row below the main-password row.
                if (accountType == 0) {
                    adjustMainPasswordLayout();
                }
            }
        } else {
            Logger.logInfo("MyAccountActivity", "eppp or");
            emailLayout.setVisibility(View.GONE);
            superPasswordLayout1.setVisibility(View.GONE);
        }

        // Role 1 and role 2 share the decoy-deletion wording; only role 1 also hides the two
        // password rows.
        if (accountType == 1) {
            mainPasswordLayout.setVisibility(View.GONE);
            createSubPasswordLayout.setVisibility(View.GONE);
            logoutButton.setText(getString(R.string.Key_5121_delete_decoy));
            logoutTipText.setText(getString(R.string.Key_5122_delete_decoy_note));
        } else if (accountType == 0) {
            logoutButton.setText(getString(R.string.Key_5119_destroy_account));
            logoutTipText.setText(getString(R.string.Key_5120_destroy_account_note));
        } else if (accountType == 2) {
            logoutButton.setText(getString(R.string.Key_5121_delete_decoy));
            logoutTipText.setText(getString(R.string.Key_5122_delete_decoy_note));
        }

        // Applied after the role wording, so deactivation always overrides it.
        if (deactivated) {
            logoutButton.setText(
                    R.string.friend_deactivated_activation);
        }

        emailBound = SettingTable.getBooleanSetting(
                PreferenceStore.isSettingSuperPassword, MyAccountActivity.this);
        boolean emailPrompted = SettingTable.getBooleanSetting(
                PreferenceStore.sendSuperPasswordSettingUnfinishedMsg, this);
        if (emailBound) {
            superPasswordAlertLayout.setVisibility(View.VISIBLE);
            superPasswordTipText1.setText(getText(R.string.Key_5254_email_uncompleted));
            superPasswordModifyTipText.setVisibility(View.GONE);

            // The guard flag makes the unfinished-setup alarm schedule only once across visits.
            if (!emailPrompted) {
                SecretaryAlarms.scheduleMasterPasswordUncompleted(MyAccountActivity.this);
                SettingTable.saveBooleanSetting(PreferenceStore.sendSuperPasswordSettingUnfinishedMsg, true, this);
            }
        } else {
            superPasswordTipText1.setText(getString(R.string.Key_6542_not_set));
        }
        // Runs last, so canLogout reflects the data as it is at each resume.
        refreshAlbumState();
    }

    /**
     * Decides canLogout from stored data for the current user: any album, any .manifest file in
     * the user's directory, or an active TelviVex entry blocks it, unless the region check allows
     * it anyway.
     */
    public final void refreshAlbumState() {
        int userId = accountManager.getCurrentUserId();
        int contactCount = accountManager.getAllContacts().size();
        boolean hiddenRecords = HiddenContactDao2.hasContactsForAuthority(this, userId);
        // Albums of authority types "1" and "4" are merged into one list before counting.
        albums = AlbumDataTableOperation.listAlbumsByAuthority(
                "" + userId, "1", MyAccountActivity.this);
        ArrayList<AlbumData> albumDatas = AlbumDataTableOperation.listAlbumsByAuthority(
                "" + userId, "4", MyAccountActivity.this);
        albums.addAll(albumDatas);

        albumCount = albums.size();
        // Counts files ending in ".manifest" directly under the user's root directory, named by
        // the numeric user id.
        int manifestCount = FileUtils.countFilesWithSuffix(new File(StoragePaths.userRootDir + String.valueOf(userId)), ".manifest");
        int passwordCount = PasswordTableOperation.queryPasswordCount(String.valueOf(userId), MyAccountActivity.this);
        boolean hasTelviVex = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(userId));

        // For example, 2 albums and no manifests gives albumCount 2, so canLogout becomes false
        // and the logout button shows dialog 10.
        canLogout = true;
        if (albumCount > 0 || manifestCount > 0 || hasTelviVex) {
            canLogout = false;
        }

        // In this region the checks above are overridden and logout is always allowed.
        if (SimUtil.isCaliforniaRegion()) {
            canLogout = true;
        }
    }

    /**
     * Shows the stored photo rounded by BitmapUtils, or the placeholder drawable when the profile
     * has no photo; the image view is made visible in both cases.
     */
    public final void loadAvatar() {
        avatarBitmap = userInfo.getPhotoBitmap();
        if (avatarBitmap != null) {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setImageBitmap(BitmapUtils.getRoundedBitmap(avatarBitmap, 2000));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.drawable.contact_friend_bg);
        }
    }

    /**
     * Counts a failed local check in the persisted "deactivewrongLoginTime" setting, records the
     * attempt, and warns or starts the lock.
     */
    public final void handleWrongPassword(String loginPassword) {
        int wrongCount = SettingTable.getIntSetting(
                "deactivewrongLoginTime", MyAccountActivity.this);
        wrongCount++;
        SettingTable.saveIntSetting(
                "deactivewrongLoginTime", wrongCount, MyAccountActivity.this);
        // Records the failure in super mode; the loginPassword field is what gets recorded.
        loginMode = "super";
        loginWithPassword(this.loginPassword, loginMode);
        // For example, the third miss stores 3 and the warning shows 5 - 3 = 2. The fifth miss
        // stores 5, which takes the lock branch.
        if (wrongCount <= 4) {
            MessageDialog builder = new MessageDialog(MyAccountActivity.this);
            builder.setTitle(R.string.Key_5207_login_page_warning_1_title);
            builder.setMessageText(
                    getString(R.string.Key_5208_login_page_warning_1_content, (5 - wrongCount) + ""));
            builder.setSingleButton(R.string.ok, new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            builder.show();
        } else if (wrongCount > 4) {
            // The lock start time is stored; verifyPasswordWithServer refuses further local checks
            // until more than an hour has passed since then.
            long lockTime = System.currentTimeMillis();
            SettingTable.saveLongSetting(PreferenceStore.lockTime, lockTime, MyAccountActivity.this);
            String minutes = "60";
            PremiumDialogs.showLoginWarningDialog(this, hasEmailLink,
                    "MyAccountActivity", minutes);
        }
    }

    /**
     * Verifies a typed password locally against the stored keys. It succeeds only when both
     * lookups match and the hashed match equals the current user's localPath, so a password that
     * belongs to another profile counts as wrong.
     */
    public final void checkDeactivatePassword(String loginPassword) {
        FileRecord profile = new KeyLookup().findKeyEntry(loginPassword);
        FileRecord currentUser = accountManager.getCurrentUser();
        String md5SDKey = new KeyLookup().matchHashedKey(loginPassword, currentUser.localPath);
        // Either lookup failing counts as a wrong attempt.
        if (profile == null || md5SDKey == null) {
            handleWrongPassword(loginPassword);

        } else {
            int role = accountManager.resolveUserRole(profile, MyAccountActivity.this);
            if (role == 0) {
                // On success the wrong-attempt counter resets. Role 0 opens
                // DestroyAccountActivity, and any other role goes to confirmation dialog 3.
                if (md5SDKey.equals(currentUser.localPath)) {
                    SettingTable.saveIntSetting(
                            "deactivewrongLoginTime", 0, MyAccountActivity.this);
                    Intent destroyIntent = new Intent();
                    destroyIntent.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
                    startActivity(destroyIntent);
                } else {
                    handleWrongPassword(loginPassword);
                }

            } else {
                if (md5SDKey.equals(currentUser.localPath)) {
                    SettingTable.saveIntSetting(
                            "deactivewrongLoginTime", 0, MyAccountActivity.this);
                    showAccountDialog(3);
                } else {
                    handleWrongPassword(loginPassword);
                }
            }
        }

        // Runs on every outcome so the spinner shown before verifying closes.
        dismissVerifyDialog();
    }

    /**
     * True when matchHashedKey finds a match for the current user's localPath. Unlike
     * checkDeactivatePassword, it neither compares the result with localPath nor counts failures.
     */
    public boolean isSuperPasswordValid(String pwd) {
        String md5SDKey = new KeyLookup().matchHashedKey(
                pwd, UserSession.getInstance().getCurrentUser().localPath);
        return md5SDKey != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 covers ConfirmEmailActivity and SetSuperPasswordAlertActivity; request 2
        // covers GuidePageLinkEmailActivity and ReSetSuperPasswordFirstActivity.
        switch (requestCode) {
            case 1:
                if (null != data && resultCode == RESULT_OK) {
                    String courseOfAction = data.getStringExtra("question");
                    TextUtil.isEmpty(courseOfAction);
                }
                break;
            case 2:
                // A successful request 2 passes its data back to this screen's caller and closes
                // the screen.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Drops a tap that arrives too soon after the previous one, so a double tap cannot open
        // two screens or dialogs.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                // When this screen was opened from the super-account alert, back opens
                // MainActivity before finishing.
                if (SetSuperAccountAlertActivity.activityName.equals(fromSource)) {
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.my_account_profile_relativelayout:
                intent = new Intent();
                intent.setClass(MyAccountActivity.this, MyProfileEditActivity.class);
                intent.putExtra("fromMyAccount", true);
                startActivity(intent);
                break;
            case R.id.my_account_modify_super_password_relativelayout:
                intent = new Intent();
                intent.setClass(MyAccountActivity.this, PasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.my_account_super_password_relativelayout:
                // Email linked but not yet bound: dialog 5 asks for the old password. Bound: the
                // stored password is compared with the current localPath, and a mismatch shows
                // dialog 4. Neither: a non-zero role with more than one contact shows dialog 6
                // first.
                if (hasEmailLink && !emailBound) {
                    showAccountDialog(5);
                } else if (emailBound) {
                    String pwd = SettingTable.getStringSetting(
                            PreferenceStore.passwordOnSettingSuperPassword, MyAccountActivity.this);
                    String current = accountManager.getCurrentUser().localPath;
                    if (current.equals(pwd)) {
                        Intent result = new Intent(MyAccountActivity.this, ConfirmEmailActivity.class);
                        startActivityForResult(result, 1);
                    } else {
                        showAccountDialog(4);
                    }
                } else {
                    if ((accountManager.getAllContacts().size() > 1) && accountType != 0) {
                        showAccountDialog(6);
                    } else {
                        Intent setSuperPasswordAlertIntent = new Intent(MyAccountActivity.this, SetSuperPasswordAlertActivity.class);
                        startActivityForResult(setSuperPasswordAlertIntent, 1);
                    }
                }
                break;
            case R.id.my_account_email_relativelayout:
                // Acts only when the login password is the super password and no email is bound,
                // which matches the state in which refreshAccountState shows the arrow.
                if (hasEmailLink && SuperPasswordHelper.isLoginPasswordSuperPassword() && TextUtil.isEmpty(emailAddress)) {
                    Intent result = new Intent(MyAccountActivity.this, GuidePageLinkEmailActivity.class);
                    startActivityForResult(result, 2);
                }
                break;
            case R.id.my_profile_edit_mobile_layout:
                // With no mobile number the row links a phone through SetupActivity; otherwise it
                // opens ManageNumberActivity.
                if (TextUtil.isEmpty(userInfo.mobile)) {
                    intent = new Intent();
                    intent.putExtra("linkPhone", "linkPhone");
                    intent.setClass(MyAccountActivity.this, SetupActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent();
                    intent.setClass(MyAccountActivity.this, ManageNumberActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.setting_logout_button:
                // Checked in this order: reactivation first, then the data block from
                // refreshAlbumState, then the password dialog.
                if (deactivated) {
                    openReactivateScreen();
                    return;
                }

                if (!canLogout) {
                    showAccountDialog(10);
                    return;
                }

                // Both role branches choose the same way: dialog 1 (super-password check) when
                // hasEmailLink is true, and dialog 2 (local password check) otherwise.
                if (accountType == 0) {
                    if (hasEmailLink) {
                        showAccountDialog(1);
                    } else {
                        showAccountDialog(2);
                    }
                } else {
                    if (hasEmailLink) {
                        showAccountDialog(1);
                    } else {
                        showAccountDialog(2);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void openReactivateScreen() {
        // The ReActive extra marks this launch as reactivation.
        Intent intent = new Intent(this, FirstLoginActivity.class);
        intent.putExtra("ReActive", true);
        startActivity(intent);
    }

    /**
     * Stores a login record and starts location tracking for it. Every call in this class passes
     * false, so only the failure branch runs from here.
     */
    public final void sendAccountRequest(boolean isSucceedLogin, String errCode, String authority) {
        // Ends any running tracking before a new run starts for this record.
        requestTracker.stopLocation();

        if (isSucceedLogin) {
            UsageStats usage = new UsageStats();
            usage.userAccount = DateUtil.currentDateTime();
            usage.messageSendNum = 0;
            usage.photoSendNum = 0;
            usage.phoneCallTime = 0;
            // The password field, filled by handler message 2, goes into deviceId.
            usage.deviceId = password;
            FileRecord currentUser = accountManager.getCurrentUser();
            if (currentUser != null) {
                // Falls back to 1 when there is no current user.
                usage.versionCode = currentUser.size;
            } else {
                usage.versionCode = 1;
                Logger.logError("MyAccountActivity", "Can't get userInfo");
            }
            usage.networkType = accountManager.getCurrentUserId();
            // The returned row id serves as the session start key for the tracker and the session.
            long sessionStartTime = SuccessLoginStore.insertSuccessLogin(usage, MyAccountActivity.this);
            requestTracker.startLocation(sessionStartTime, true, LocaleUtil.getChannel(MyAccountActivity.this.getApplicationContext()),
                    LocaleUtil.getCountry(MyAccountActivity.this.getApplicationContext()), MyAccountActivity.this);
            usage.sessionStartTime = sessionStartTime;
            accountManager.setCallManager(usage);
            Logger.logInfo("MyAccountActivity", "CurrentAuthorityId = " + usage.networkType);
        } else {
            // On failure, errCode, the password field and the authority are stored; the returned
            // id keys the tracking run.
            UpdateInfo failedLoginInfo = new UpdateInfo();
            failedLoginInfo.url = DateUtil.currentDateTime();
            failedLoginInfo.version = errCode;
            failedLoginInfo.name = password;
            failedLoginInfo.channel = authority;
            long id = FailedLoginStore.insertFailedLogin(failedLoginInfo, this);
            requestTracker.startLocation(id, false, LocaleUtil.getChannel(MyAccountActivity.this.getApplicationContext()),
                    LocaleUtil.getCountry(MyAccountActivity.this.getApplicationContext()), MyAccountActivity.this);
        }
    }

    public final void openSuperPasswordAlert() {
        // Shown only when GuideManager reports that guides are due.
        if (GuideManager.shouldShowGuides(this)) {
            Intent intent = new Intent(this, SetSuperPasswordAlertActivity.class);
            intent.putExtra("showCloseBtn", true);
            startActivity(intent);
        }
    }

    /**
     * Static, so a queued message does not hold the activity; the SoftReference lets it be
     * collected, and messages for a cleared or finishing activity are dropped.
     */
    public static class ActivityHandler extends Handler {
        public SoftReference<MyAccountActivity> activityRef;

        public ActivityHandler(MyAccountActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyAccountActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Message 8 tears the account down.
                case 8:
                    activity.destroyAccount();
                    break;
                // Message 5 only changes the spinner text, and only if the spinner exists.
                case 5:
                    if (activity.progressDialog != null) {
                        activity.progressDialog.setMessage(activity.getString(
                                R.string.more_activity_deactivateing));
                    }
                    break;
                // Message 2 carries a String in obj, stored as password. The failure is then
                // recorded with loginPassword passed as errCode and loginMode as authority, and
                // the intruder email is sent when enabled.
                case 2:
                    activity.password = (String) msg.obj;
                    activity.sendAccountRequest(false, activity.loginPassword, activity.loginMode);

                    if (activity.accountManager.getChatSettings().emailIntruder) {
                        AccountHelper.sendPasswordWrongEmail(activity, activity.loginPassword, activity.password);
                    }
                    break;
                // Attaches the holder to the camera opened by asyncOpenCamera. Any exception
                // leaves cameraOpened false, so later failures are recorded without a picture.
                case 65312:
                    if (null != CameraHelper.camera) {
                        SurfaceHolder holder = (SurfaceHolder) msg.obj;
                        try {
                            CameraHelper.camera.setPreviewDisplay(holder);
                            activity.cameraOpened = CameraHelper.configureCamera(holder);
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.cameraOpened = false;
                        }

                    }
                    Logger.logInfo("MyAccountActivity", "open camera resulst " + activity.cameraOpened);
                    break;
                // Message 9 resumes pending sends for the user, clears the cached messages, and
                // starts the move service with the computed moveType.
                case 9:
                    MessageSender.resumeAllAndNotify(activity.accountManager.getCurrentUserId());
                    MsgCache.removeAllMsgs(activity.accountManager.getCurrentUserId());
                    activity.startMoveService(activity.computeMoveType());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created during construction, so it is bound to the thread that builds the activity.
     */
    public Handler handler = new ActivityHandler(this);

    /**
     * Uses the local check when the login password is the super password and no email is bound;
     * otherwise it sends hashes of the bound email and the password to VeryfyEmailAccount. An
     * empty password in the local case does nothing.
     */
    public void verifyPasswordWithServer(String pwd) {
        if (SuperPasswordHelper.isLoginPasswordSuperPassword() && TextUtil.isEmpty(emailAddress)) {
            if (!TextUtil.isEmpty(pwd)) {
                int wrongCount = SettingTable.getIntSetting(
                        "deactivewrongLoginTime", MyAccountActivity.this);
                // After five misses, local checks resume only after more than an hour. For
                // example, 90 minutes gives div 1.5, so the counter resets and the check runs; 30
                // minutes gives 0.5, so the warning shows the minutes left.
                if (wrongCount > 4) {

                    long currrentTime = System.currentTimeMillis();
                    long lastTime = SettingTable.getLongSetting(PreferenceStore.lockTime, MyAccountActivity.this);

                    double div = (currrentTime - lastTime) * 1.0d / (1000 * 60 * 60);
                    if (div > 1.0d) {
                        SettingTable.saveIntSetting(
                                "deactivewrongLoginTime", 0, MyAccountActivity.this);
                        checkDeactivatePassword(pwd);
                    } else {
                        PremiumDialogs.showLoginWarningDialog(this, hasEmailLink,
                                "MyAccountActivity", DateUtil.minutesLeft(lastTime, currrentTime));
                    }
                } else {
                    checkDeactivatePassword(pwd);
                }
            }
        } else {
            // the server checks the bound email together with the hashed password
            String emailHash = clientInstance.MD5Digest(emailAddress);
            // The double hash is kept in the session as authToken and the raw password as
            // superPassword, while the triple hash is what gets sent.
            String doubleHash = clientInstance.MD5Digest(clientInstance.MD5Digest(pwd));
            String tripleHash = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(pwd)));
            accountManager.authToken = doubleHash;
            accountManager.superPassword = pwd;
            clientInstance.VeryfyEmailAccount(0L, 10, emailHash, tripleHash, 0L);
        }
    }

    /**
     * Starts the deletion after confirmation dialog 3. Message 9 runs on this thread only after
     * this method returns, so the progressDialog created here is the one startMoveService shows.
     */
    public void beginSuperPasswordCheck() {
        decoyActive = false;
        subAccountActive = false;
        Message msg = handler.obtainMessage();
        msg.what = 9;
        handler.sendMessage(msg);
        progressDialog = new LoadingDialog(MyAccountActivity.this);
        progressDialog.setCancelable(false);
    }

    /**
     * Recomputed by refreshAlbumState on every resume; the logout button reads it.
     */
    public boolean canLogout = true;

    /**
     * Finishes deletion when message 8 arrives. It requires progressDialog to exist, which
     * beginSuperPasswordCheck or startMoveService ensures.
     */
    public final void destroyAccount() {
        progressDialog.dismiss();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels notification id 0 and stops the core service before any data is cleared.
        notificationManager.cancel(0);

        Intent service = new Intent();
        service.setClass(MyAccountActivity.this, CMCoreService.class);
        stopService(service);

        // The contact count is read before clearAllData runs, because it decides how much is
        // cleared.
        int authorityCount = accountManager.getAllContacts().size();
        accountManager.isInitialized = false;
        // Closes every activity on the stack, this one included, before the next screen starts.
        ActivityStack.getInstance().finishAll();

        Intent nextIntent;
        // With other accounts left, data is cleared partly and sign-in opens. For the last
        // account, the database directory is deleted, all data is cleared, the client disconnects,
        // and the welcome screen opens.
        if (authorityCount > 1) {
            accountManager.clearAllData(false);
            nextIntent = new Intent(MyAccountActivity.this, SignInActivity.class);
        } else {
            FileUtils.deleteRecursively(StoragePaths.dbDir);
            accountManager.clearAllData(true);

            FirebaseCrashlytics.getInstance().log("MyAccountActivity Disconnect");
            Jucore.getInstance().getClientInstance().Disconnect();

            nextIntent = new Intent(MyAccountActivity.this, WelcomeActivity.class);
        }
        startActivity(nextIntent);
    }

    /**
     * update email layout and divider layout visible or gone
     */
    public final void updateEmailRow() {
        // Called from two branches of refreshAccountState. The divider is shown and hidden
        // together with the email row.
        if (!TextUtil.isEmpty(emailAddress)) {
            emailLayout.setVisibility(View.VISIBLE);
            dividerImage.setVisibility(View.VISIBLE);
            emailText.setText(maskEmail(emailAddress));
        } else {
            emailLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
        }
    }

    public String maskEmail(String emailAddress) {
        if (TextUtil.isEmpty(emailAddress) || !emailAddress.contains("@")) {
            return null;
        }
        int nameStart = 0;
        int position = emailAddress.indexOf("@");
        String asterisk = "*";
        // The loop adds ceil(position/2) - 1 stars to the first one, giving ceil(position/2)
        // stars; for position 1 that is a single star.
        for (int i = 0; i < Math.ceil(position * 1.0d / 2) - 1; i++) {
            asterisk += "*";
        }
        int start = (int) Math.floor(position * 1.0d / 2);
        int end = position - 1;
        // only the second half of the local part is masked
        return emailAddress.substring(0, nameStart + start) + asterisk + emailAddress.substring(end + 1);
    }

    /**
     * Shows a non-cancelable spinner, creating it if needed, and starts CMCoreService with the
     * moveType and service_access 2 extras.
     */
    public void startMoveService(int computeMoveType) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(MyAccountActivity.this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Exposes this handler through AccountDeactivator, so messages such as 5 and 8 can reach
        // this activity.
        AccountDeactivator.progressHandler = handler;
        Intent service = new Intent(MyAccountActivity.this, CMCoreService.class);
        service.putExtra("moveType", computeMoveType);
        service.putExtra("service_access", 2);
        startService(service);
    }

    /**
     * Maps the two flags to a code: neither gives 0, decoy only 1, sub-account only 2, both 3.
     * With both flags cleared by beginSuperPasswordCheck, that path gives 0 unless something sets
     * them before message 9 is handled.
     */
    public final int computeMoveType() {
        int moveType;
        if (subAccountActive && decoyActive) {
            moveType = 3;
        } else if (subAccountActive) {
            moveType = 2;
        } else if (decoyActive) {
            moveType = 1;
        } else {
            moveType = 0;
        }
        return moveType;
    }

    /**
     * Safe to call when the dialog was never shown.
     */
    public final void dismissVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
    }

    /**
     * Builds and shows one dialog per id; some ids, such as 3, 5, 6 and 8, lead to further dialogs
     * or activities.
     */
    public void showAccountDialog(int id) {
        // Showing a dialog on a finishing activity can fail on its window, so nothing is shown
        // then.
        if (isFinishing()) {
            return;
        }

        switch (id) {
            // Id 0 is a plain network-error notice.
            case 0:
                MessageDialog builder5 = new MessageDialog(MyAccountActivity.this);
                builder5.setTitle(R.string.net_error_title);
                builder5.setMessage(R.string.net_error);
                builder5.setSingleButton(R.string.ok, null);
                builder5.show();
                break;
            // Id 1 asks for the super password before deletion; the wording switches when a super
            // password already exists, and the link opens the reset flow under request 2.
            case 1:
                final MessageDialog builder1 = new MessageDialog(MyAccountActivity.this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    builder1.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    builder1.setLinkMessage(
                            getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    builder1.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    builder1.setLinkMessage(
                            getString(R.string.Key_5216_forget_master_password));
                }
                final EditText editText = builder1.showPasswordEdit();
                builder1.messageLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resetIntent = new Intent(
                                MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
                        resetIntent.putExtra("from", "resetpwd");
                        startActivityForResult(resetIntent, 2);
                        builder1.dismiss();
                    }
                });
                builder1.setCancelable(false);
                builder1.setPositiveButton(
                        R.string.yes, new OnClickListener() {
                    public void onClick(View v) {
                        String pwd = editText.getText().toString();

                        // An empty entry clears the showing flag and keeps the dialog open; with
                        // no network, the dialog also stays open.
                        if (TextUtil.isEmpty(pwd)) {
                            DialogUtil.clearShowingFlag(builder1);
                            return;
                        }
                        if (!NetworkErrorHelper.checkNetworkAvailable(MyAccountActivity.this)) {
                            return;
                        }

                        loginMode = "super";
                        loginPassword = pwd;

                        // Marks this verification as a deletion request, so errCode 0 in
                        // verifyReceiver opens the deletion path.
                        destroyPending = true;

                        verifyDialog.show();

                        verifyPasswordWithServer(pwd);

                        DialogUtil.forceDismiss(builder1);
                    }
                });
                builder1.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(View v) {
                        DialogUtil.forceDismiss(builder1);
                    }
                });
                builder1.show();
                break;

            // Id 2 asks for the login password, checked locally.
            case 2:
                final MessageDialog builder2 = new MessageDialog(MyAccountActivity.this);
                builder2.setTitle(R.string.Key_5173_login_password_box_title);

                final EditText editText1 = builder2.showPasswordEdit();
                editText1.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The OK button is enabled only when the trimmed text is non-empty, so "
                        // " keeps it disabled, although the untrimmed text is what gets checked.
                        String password = s.toString().trim();
                        if (password.length() > 0) {
                            builder2.setPositiveEnabled(true);
                        } else {
                            builder2.setPositiveEnabled(false);
                        }
                    }
                });

                builder2.setCancelable(false);
                builder2.setPositiveEnabled(false);
                builder2.setPositiveButton(
                        R.string.yes, new OnClickListener() {
                    public void onClick(View v) {
                        String pwd = editText1.getText().toString();

                        // A match leads to deletion directly for role 0 and through dialog 3
                        // otherwise. A miss shows a warning and records the attempt in local mode.
                        if (isSuperPasswordValid(pwd)) {
                            builder2.dismiss();
                            if (accountType == 0) {
                                Intent intent = new Intent();
                                intent.setClass(MyAccountActivity.this, DestroyAccountActivity.class);
                                startActivity(intent);
                            } else {
                                showAccountDialog(3);
                            }
                        } else {
                            final MessageDialog versionUpdateDialog = new MessageDialog(MyAccountActivity.this);
                            versionUpdateDialog.setTitle(R.string.info);
                            versionUpdateDialog.setMessageText(
                                    getString(R.string.Key_5174_login_password_box_warning));
                            loginPassword = pwd;
                            loginMode = "local";
                            loginWithPassword(loginPassword, loginMode);

                            versionUpdateDialog.setSingleButton(
                                    R.string.more_activity_rate_ok, null);
                            versionUpdateDialog.show();
                        }
                    }
                });
                builder2.setNegativeButton(R.string.no, new OnClickListener() {
                    public void onClick(View v) {
                        builder2.dismiss();
                    }
                });
                builder2.show();
                break;
            // Id 3 confirms the deletion and starts it through beginSuperPasswordCheck.
            case 3:
                final MessageDialog builder3 = new MessageDialog(MyAccountActivity.this);
                builder3.setTitle(R.string.Key_5177_delete_decoy_confirm_title);
                builder3.setMessage(R.string.Key_5178_delete_decoy_confirm_warning);
                builder3.setSingleButton(
                        R.string.pwd_confirm, new OnClickListener() {
                    public void onClick(View v) {
                        beginSuperPasswordCheck();
                        builder3.dismiss();
                    }
                });
                builder3.show();
                break;
            // Id 4 stores the current user's localPath as the password being set, then opens email
            // confirmation under request 1.
            case 4:
                final MessageDialog builder4 = new MessageDialog(MyAccountActivity.this);
                builder4.setTitle(R.string.Key_5166_tips);
                builder4.setMessage(R.string.Key_5255_different_password);
                builder4.setPositiveButton(
                        R.string.ok, new OnClickListener() {
                    private Intent i = null;

                    public void onClick(View v) {
                        String pwd = accountManager.getCurrentUser().localPath;
                        SettingTable.saveSetting(
                                PreferenceStore.passwordOnSettingSuperPassword, pwd, MyAccountActivity.this);
                        i = new Intent(MyAccountActivity.this, ConfirmEmailActivity.class);
                        startActivityForResult(i, 1);
                    }
                });
                builder4.show();
                break;
            // Id 5 asks for the old super password before a change; destroyPending is cleared, so
            // errCode 0 opens SetSuperPasswordActivity.
            case 5:
                final MessageDialog cellPhoneAuthorDialog = new MessageDialog(MyAccountActivity.this);

                final EditText passwordEd = cellPhoneAuthorDialog.showPasswordEdit();
                if (SuperPasswordHelper.hasSuperPassword()) {
                    cellPhoneAuthorDialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    cellPhoneAuthorDialog.setLinkMessage(
                            getString(R.string.rewrite_Key_5216_forget_master_password));
                    passwordEd.setHint(getResources().getString(R.string.rewrite_Key_6103_old_master_password));
                } else {
                    cellPhoneAuthorDialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    cellPhoneAuthorDialog.setLinkMessage(
                            getString(R.string.Key_5216_forget_master_password));
                    passwordEd.setHint(getResources().getString(R.string.Key_6103_old_master_password));
                }
                passwordEd.setHintTextColor(getResources().getColor(R.color.contact_text_color_light_gray));
                passwordEd.setTextSize(15);

                cellPhoneAuthorDialog.messageLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resetIntent = new Intent(
                                MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
                        resetIntent.putExtra("from", "resetpwd");
                        startActivityForResult(resetIntent, 2);
                        cellPhoneAuthorDialog.dismiss();
                    }
                });

                cellPhoneAuthorDialog.setCancelable(false);
                cellPhoneAuthorDialog.setPositiveButton(
                        R.string.ok, new OnClickListener() {
                    public void onClick(View arg0) {
                        String pwd = passwordEd.getText().toString();
                        loginPassword = pwd;
                        // An empty entry shows a notice whose OK reopens dialog 5, so the user
                        // returns to the prompt.
                        if (TextUtil.isEmpty(loginPassword)) {
                            MessageDialog noPasswordDialog = new MessageDialog(MyAccountActivity.this);
                            noPasswordDialog.setTitleText(getString(R.string.info));
                            if (SuperPasswordHelper.hasSuperPassword()) {
                                noPasswordDialog.setMessageText(getString(R.string.rewrite_Key_6116_old_master_password_empty));
                            } else {
                                noPasswordDialog.setMessageText(getString(R.string.Key_6116_old_master_password_empty));
                            }
                            noPasswordDialog.setSingleButton(R.string.ok, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAccountDialog(5);
                                }
                            });
                            noPasswordDialog.show();
                            return;
                        }
                        if (!NetworkErrorHelper.checkNetworkAvailable(MyAccountActivity.this)) {
                            return;
                        }
                        destroyPending = false;
                        verifyDialog.show();

                        verifyPasswordWithServer(pwd);
                        cellPhoneAuthorDialog.dismiss();
                    }
                });
                cellPhoneAuthorDialog.setNegativeButton(
                        R.string.cancel, new OnClickListener() {
                    public void onClick(View v) {
                        cellPhoneAuthorDialog.dismiss();
                    }
                });
                cellPhoneAuthorDialog.setCancelable(false);
                cellPhoneAuthorDialog.show();
                break;
            // Id 6 warns and then opens SetSuperPasswordAlertActivity under request 1.
            case 6:
                final MessageDialog cellPhoneAuthorDialog1 = new MessageDialog(MyAccountActivity.this);
                cellPhoneAuthorDialog1.setTitle(R.string.attention);
                cellPhoneAuthorDialog1.setMessage(R.string.Key_5265_choose_password);
                cellPhoneAuthorDialog1.setNegativeButton(R.string.cancel, null);
                cellPhoneAuthorDialog1.setPositiveButton(R.string.setup_continue, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyAccountActivity.this, SetSuperPasswordAlertActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
                cellPhoneAuthorDialog1.show();
                break;
            // Id 7 is the first remaining-tries warning, showing leftTime.
            case 7:
                MessageDialog warningDialog1 = new MessageDialog(MyAccountActivity.this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    warningDialog1.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    warningDialog1.setMessageText(
                            getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, leftTime + ""));
                } else {
                    warningDialog1.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    warningDialog1.setMessageText(
                            getString(R.string.Key_5102_master_password_login_box_warning_1_content, leftTime + ""));
                }
                warningDialog1.setSingleButton(R.string.ok, null);
                warningDialog1.show();
                break;
            // Id 8 shows leftTime and offers the reset flow under request 2; a successful reset
            // finishes this screen through onActivityResult.
            case 8:
                MessageDialog warningDialog2 = new MessageDialog(MyAccountActivity.this);
                int buttonText;
                if (SuperPasswordHelper.hasSuperPassword()) {
                    warningDialog2.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    warningDialog2.setMessageText(
                            getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, leftTime + ""));
                    buttonText = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                } else {
                    warningDialog2.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    warningDialog2.setMessageText(
                            getString(R.string.Key_5103_master_password_login_box_warning_2_content, leftTime + ""));
                    buttonText = R.string.Key_5104_master_password_login_box_warning_2_link;
                }
                warningDialog2.setPositiveButton(buttonText,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent resetIntent = new Intent(
                                        MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
                                resetIntent.putExtra("from", "resetpwd");
                                startActivityForResult(resetIntent, 2);
                            }
                        });
                warningDialog2.setNegativeButton(R.string.cancel, null);
                warningDialog2.show();
                break;
            // Id 9 shows the hour-based wait in leftHours and offers the same reset link.
            case 9:
                MessageDialog warningDialog3 = new MessageDialog(MyAccountActivity.this);
                warningDialog3.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                warningDialog3.setMessageText(
                        getString(R.string.Key_5106_master_password_login_box_warning_3_content, leftHours + ""));
                int warningDialog3LinkMessage = SuperPasswordHelper.hasSuperPassword() ? R.string.rewrite_Key_5104_master_password_login_box_warning_2_link : R.string.Key_5104_master_password_login_box_warning_2_link;
                warningDialog3.setPositiveButton(
                        warningDialog3LinkMessage, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent resetIntent = new Intent(
                                        MyAccountActivity.this, ReSetSuperPasswordFirstActivity.class);
                                resetIntent.putExtra("from", "resetpwd");
                                startActivityForResult(resetIntent, 2);
                            }
                        });
                warningDialog3.setNegativeButton(R.string.cancel, null);
                warningDialog3.show();
                break;
            // Id 10 explains why deletion is blocked while canLogout is false.
            case 10:
                MessageDialog warningDialog4 = new MessageDialog(MyAccountActivity.this);
                warningDialog4.setTitle(R.string.Key_6094_deactivate_last_1);
                warningDialog4.setMessage(R.string.Key_6095_deactivate_last_2);
                warningDialog4.setSingleButton(
                        R.string.password_confirm, null);
                warningDialog4.show();
                break;
            default:
                break;
        }
    }

    /**
     * Places the mobile row below the main-password row at the space_46 height; only role 0 with
     * the super password as the login password reaches this.
     */
    public final void adjustMainPasswordLayout() {
        int height = getResources().getDimensionPixelSize(R.dimen.space_46);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.BELOW, R.id.my_account_main_password_rl);
        mobileLayout.setLayoutParams(params);
    }

    /**
     * Records a failed attempt with the given password and authority, or takes a front-camera
     * picture instead when the intruder-photo setting is on and the camera is ready.
     */
    public void loginWithPassword(String password, final String authority) {
        // take a picture with the front camera when that setting is on
        if (appSettings.photoIntruder && storageMounted && CameraHelper.hasFrontCamera()) {
            // With the camera ready, no failure record is written here; handler message 2 records
            // it when it arrives with its String.
            if (cameraOpened) {
                boolean enabled = checkAndRequestPermissions("MyAccountActivityFailedLogin",
                        "camera", true, new String[]{Manifest.permission.CAMERA},
                        new PermissionManager.ResultCallback() {
                            @Override
                            public void onAllowed(PermissionManager.RequestResult result) {
                                CameraHelper.takePicture(cameraConfig.pictureCallback,
                                        cameraConfig.shutterCallback);
                            }

                            @Override
                            public void onDenied(PermissionManager.RequestResult result, boolean isEmpty) {
                                // NOP
                            }
                        });

                // When the permission is already granted the picture is taken at once; otherwise
                // onAllowed takes it after the grant, and a denial takes none.
                if (enabled) {
                    CameraHelper.takePicture(cameraConfig.pictureCallback,
                            cameraConfig.shutterCallback);
                }
            } else {
                // The camera is not ready, so the failure is recorded immediately, and the
                // intruder email is sent without the String that message 2 would carry.
                sendAccountRequest(false, password, authority);
                if (appSettings.emailIntruder) {
                    AccountHelper.sendPasswordWrongEmail(
                            MyAccountActivity.this, loginPassword, null);
                }
            }
        } else {
            sendAccountRequest(false, password, authority);
            if (appSettings.emailIntruder) {
                AccountHelper.sendPasswordWrongEmail(
                        MyAccountActivity.this, loginPassword, null);
            }
        }
    }
}
