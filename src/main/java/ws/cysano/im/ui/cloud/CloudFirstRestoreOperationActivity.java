/*
 * Runs a first-time restore of account data from cloud storage and shows its progress. Binding to
 * CMCoreService starts the restore, and the service reports back by posting messages to
 * coreHandler, which updates a download bar, a speed label and per-stage markers. onStart binds,
 * and onResume registers the client callback and starts a ping timer every 3 seconds; onStop
 * reverses these steps. When the service reports the final state, the activity may re-wrap the
 * main key with the login password, logs the session out, resets lock-screen and restore flags,
 * and opens sign-in.
 */
package ws.cysano.im.ui.cloud;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.call.intercept.AccountDeactivator;
import album.db.DatabaseManager;
import app.analytics.AnalyticsReporter;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.LockScreenStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.ActivityStack;
import app.session.UserSession;
import app.cloud.quota.BackupUtils;
import app.config2.StoragePaths;
import j.a.a.g.crypto.AesStringCodec;
import app.geometry.Point2;
import app.crypto2.KeyLookup;
import j.a.a.g.model.Country;
import j.a.a.g.model.EmptyTask;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.superpassword.SuperPasswordHelper;
import app.chat.util.LocationHelper;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.util.locale.LocaleUtil;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.SetAccountPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Reads the account extras in initData and forwards them to SetAccountPasswordActivity when the
 * service asks for a password. It also blocks the back key, so the screen can only be left through
 * the restore finishing, the network dialog, or the password screen.
 */
public class CloudFirstRestoreOperationActivity extends BaseActivity {
    public RelativeLayout restoreStartLayout;
    public RelativeLayout downloadLayout;
    public TextView restoreImageView;
    public TextView restoreTv;
    public TextView processTextView;
    public TextView processSizeView;
    public TextView processSpeedView;
    public ProgressBar restorePrepareProgress;

    public LinearLayout backupHistoryLayout;
    public StretchListView restoreHistoryList;
    public TextView restoreTextView;

    public ChatTalkSeekBar processProgressBar;
    public View restoreItemList;
    public TextView basicInfoStateOk;
    public TextView noteStateOk;
    public TextView attachmentStateOk;
    public TextView vaultStateOk;
    public TextView durationSizeView;
    public ProgressBar basicInfoProgress;
    public ProgressBar noteProgress;
    public ProgressBar attachmentProgress;
    public ProgressBar vaultProgress;

    public LoadingDialog progressDialog = null;

    public IClientInstance iClientInstance;

    public ServiceConnection serviceConnection; // connect to service

    public Intent serviceIntent;
    public CMCoreService.CoreServiceBinder coreServiceBinder;
    public CMCoreService coreService;

    /**
     * lastDealtSize and lastSpeedTime hold the KB count and wall-clock time of the previous speed
     * sample; updateSpeed overwrites both on each call it does not skip.
     */
    public long lastDealtSize = 0;
    public long lastSpeedTime = 0;

    public ClientInstCallback hCallback;

    /**
     * Replaced with a fresh Timer in onResume and cancelled and nulled in onStop. A cancelled
     * Timer cannot schedule again, so it must be recreated.
     */
    public Timer timer = new Timer();
    public TimerTask task;

    public Country region;
    public long userID;
    public long kexinId;
    public boolean hasRegist;
    public UserSession session;
    public String pwd;
    public Jucore jucore;
    public LocationHelper instance;
    public String emailAddress;

    /**
     * Created on the thread that constructs the activity, so messages are handled there. Both the
     * core service (via setUiHandler) and hCallback post to it, and the message codes select the
     * action.
     */
    @SuppressLint("HandlerLeak")
    public Handler coreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100000:
                    Bundle bundle = msg.getData();
                    ClientConnectedIndication corefilerollbackInd = (ClientConnectedIndication) bundle.getSerializable("connect");
                    // The connection indication is read before this check, so a finishing activity
                    // still pays for the bundle read but does nothing further.
                    if (CloudFirstRestoreOperationActivity.this.isFinishing()) {
                        return;
                    }
                    // Only a result of 0 is logged; other results are ignored here.
                    if (corefilerollbackInd.result == 0) { //success
                        Logger.logInfo("connect", "connect ok");
                    }
                    break;
                case 501:
                    Bundle stateBundle = msg.getData();
                    handleStateBundle(stateBundle);
                    break;
                case 502:
                    Bundle progressBundle = msg.getData();
                    // Reads the outer field, which stays null until onServiceConnected runs;
                    // updateProgress returns early on null.
                    CMCoreService coreService = CloudFirstRestoreOperationActivity.this.coreService;
                    updateProgress(coreService, progressBundle);
                    break;
                case 209:
                    showNetworkErrorDialog();
                    break;
                case 301:
                case 503:
                    // Both codes open the password screen with a freshly built notice text, the
                    // bound email from settings and an empty photo string.
                    String accountEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, CloudFirstRestoreOperationActivity.this);
                    openSetPassword(buildEmailContent(), accountEmail, "");
                    break;
                case 602:
                    ToastUtils.showToast(CloudFirstRestoreOperationActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                case 601:
                    // Same view switch as state 4 in handleStateBundle, but without a size update.
                    dismissProgressDialog();
                    showDownloading();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.view_cloud_first_restore_operate);
        // findViews must run before initData and before binding in onStart, because the handler
        // and the service callback touch these views and the progress dialog created in initData.
        findViews();
        initData();
        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "auto_restore_start", null, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbindCoreService nulls the connection, so after onStop has already unbound, this call
        // does nothing.
        unbindCoreService();
        this.jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // hCallback is created in initData. Registering here and unregistering in onStop means
        // client callbacks reach coreHandler only while the activity is in the foreground.
        this.hCallback.registHandler(coreHandler);
        this.jucore.registInstCallback(hCallback);

        // Cancels any task left from an earlier resume before scheduling a new one.
        if (task != null)
            task.cancel();
        task = new PingTimerTask();
        timer = new Timer();
        // First ping runs immediately on the timer thread, then every 3000 ms until onStop cancels
        // the timer.
        timer.schedule(task, 0, 3000);

        // This flag is set true for the duration of the restore; the finished branch of
        // handleStateBundle sets it back to false.
        SettingTable.saveBooleanSetting(PreferenceStore.cmnImageLoaded, true, CloudFirstRestoreOperationActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed so the restore cannot be abandoned midway.
        return;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new connection object is needed on each start because unbindCoreService discards the
        // previous one.
        initServiceConnection();
        bindCoreService();
    }

    @Override
    public void onStop() {
        super.onStop();
        super.onStop();
        if (coreService != null) {
            // Detaches the UI handler so the service stops posting progress to a stopped activity.
            coreService.setUiHandler(null);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unbindCoreService();

        this.jucore.unRegistInstCallback();
    }

    public final void initServiceConnection() {
        this.serviceIntent = new Intent(this, CMCoreService.class);
        String keyFilePath = "CloudOperationClass";
        // Intent.filterEquals compares the data URI, so this fixed URI keeps the bind intent
        // distinct from CMCoreService intents that carry no data.
        Uri parse = Uri.parse(keyFilePath);
        this.serviceIntent.setData(parse);

        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Only the service's own binder type is accepted. An existing coreService
                // reference is reused rather than replaced on reconnect.
                if (binder instanceof CMCoreService.CoreServiceBinder) {
                    coreServiceBinder = (CMCoreService.CoreServiceBinder) binder;
                    if (coreService == null) {
                        coreService = coreServiceBinder.getService();
                    }
                    coreService.setUiHandler(coreHandler);
                    if (coreService == null) {
                        return;
                    }
                    // The loading dialog stays up until state 4 or message 601 dismisses it. The
                    // restore is started on every connection, including a rebind after onStop and
                    // onStart.
                    progressDialog.show();

                    showDownloading();
                    coreService.startRestoreFromCloud(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect is only logged, and coreService keeps its old reference.
                Logger.logInfo("CloudFirstRestoreOperationActivity", "service connection disconnected");
            }
        };

    }

    /**
     * Order matters: documents are reset for the current user id before clearData wipes the
     * session. The client is disconnected, the session flags are reset, the stored current user id
     * is set to 0, and finally every activity in the stack is finished.
     */
    private void logout() {
        Logger.logInfo("appStatus", "logout");
        // dismiss all persisting notifications
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        PrivateDocUtils.resetDocuments(session.getCurrentUserId());
        EmptyTask ets = new EmptyTask();
        ets.run();

        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("CloudFirstRestoreOperationActivity exit() Disconnect");
        jucore.getClientInstance().Disconnect();
        session.isSecondaryNumber = 0;
        session.hasVerifiedNumber = false;
        session.isLandscape = false;
        session.isInitialized = false;
        session.isPremium = false;
        session.clearAllData(false);

        // clear currentUserId in preference store
        PreferenceStore.putInt2("currentUserId", 0, CloudFirstRestoreOperationActivity.this);

        // final exit !
        ActivityStack.getInstance().finishAll();
    }

    /**
     * Role 0 with a found key entry only logs. Otherwise the stored main hint is decrypted using
     * the double MD5 of pwd as the key, saved with the password, then re-encrypted and stored
     * back. An empty hint or a null decryption result returns early and leaves stored state
     * untouched.
     */
    public final void restoreEncryptKey() {
        KeyLookup keyByPasswordManager = new KeyLookup();
        FileRecord kexinKey = keyByPasswordManager.findKeyEntry(pwd);
        int levelNum = session.resolveUserRole(kexinKey, CloudFirstRestoreOperationActivity.this);
        if (levelNum == 0 && kexinKey != null) {
            Logger.logInfo("CloudFirstRestoreOperationActivity", "mainpwd ==== super password");
        } else {
            AesStringCodec aes = new AesStringCodec();
            String encryptMainKey = KexinUserTable.getMainHint(CloudFirstRestoreOperationActivity.this);
            if (TextUtil.isEmpty(encryptMainKey)) {
                Logger.logInfo("CloudFirstRestoreOperationActivity", "maybe restore encryptMainKey null");
                return;
            }
            UserSession.getInstance().mainKey =
                    aes.decryptBase64Aes(iClientInstance.MD5Digest(iClientInstance.MD5Digest(pwd)), encryptMainKey);
            if (UserSession.getInstance().mainKey == null) {
                Logger.logInfo("CloudFirstRestoreOperationActivity", "mainKey null");
                return;
            }
            SuperPasswordHelper.savePassword(CloudFirstRestoreOperationActivity.this, pwd, UserSession.getInstance().mainKey);

            String encryptMainKeyNow = aes.encryptToBase64(iClientInstance.MD5Digest(iClientInstance.MD5Digest(pwd)), UserSession.getInstance().mainKey);
            if (!TextUtil.isEmpty(encryptMainKeyNow)) {
                KexinUserTable.setMainHint(CloudFirstRestoreOperationActivity.this, encryptMainKeyNow);
            }

            // record user's login password modify status
            SuperPasswordHelper.setLoginPasswordSuperPassword(true);
        }
    }

    public final void loadUserData(long userId) {
        // Delegates directly; called from initData only when a real userID (not -1) was passed in.
        AccountDeactivator.queuePendingMessages(userId, this);
    }

    /**
     * Build email content
     *
     * @return email content
     */
    public final String buildEmailContent() {
        String deviceInfo = "";
        String locationInfo = "";

        // get device info
        deviceInfo = Build.MODEL;

        // Location is added only when LocaleUtil returns false. The location is read right after
        // requestLocation; if it is still null, locationInfo stays empty and the text carries no
        // position.
        if (!LocaleUtil.isChinaOrNonGooglePlay(this)) {
            instance = new LocationHelper(0, true);
            instance.requestLocation(this);
            Point2 point2 = instance.location;
            if (point2 != null) {
                double x = point2.getX();
                double y = instance.location.getY();
                // The x and y coordinates are embedded in a map query string with zoom 19.
                locationInfo = "http://maps.google.com/maps?q=login@" + String.valueOf(x)
                        + "," + String.valueOf(y) + "&z=19";
            }
        }

        // content format -- device + time + location
        String strContent;
        // Both templates take the same three arguments: device model, current date-time and the
        // location string, which may be empty.
        if (SuperPasswordHelper.hasSuperPassword()) {
            strContent = getString(R.string.rewrite_my_account_first_login_email_content, deviceInfo,
                    DateUtil.currentDateTime(), locationInfo);
        } else {
            strContent = getString(R.string.my_account_first_login_email_content, deviceInfo,
                    DateUtil.currentDateTime(), locationInfo);
        }

        return strContent;
    }

    public final void initData() {
        session = UserSession.getInstance();
        iClientInstance = Jucore.getInstance().getClientInstance();
        jucore = Jucore.getInstance();
        hCallback = new ClientInstCallback(this);
        emailAddress = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);

        progressDialog = new LoadingDialog(this);

        region = (Country) getIntent().getSerializableExtra("country");
        // Missing ids default to -1, and a userID of -1 skips the profile setup below. The
        // password is copied into the session before any setup runs.
        userID = getIntent().getLongExtra("userID", -1);
        kexinId = getIntent().getLongExtra("kexinId", -1);
        hasRegist = getIntent().getBooleanExtra("hasRegist", false);
        pwd = getIntent().getStringExtra("pwd");
        session.loginPassword = pwd;

        if (userID != -1) {
            // getOrCreate runs first so the session exists before getInstance is used on the next
            // lines.
            UserSession.getOrCreate(this).getSettingsStore().region = region;

            UserProfile settingInst = UserSession.getInstance().getSettingsStore();
            settingInst.publicUserId = kexinId;
            settingInst.userId = userID;
            settingInst.reloadIfNeeded(this);

            loadUserData(userID);
        }
    }

    /**
     * Find view by id
     */
    public final void findViews() {
        restoreStartLayout = (RelativeLayout) findViewById(R.id.restore_start_rl);
        downloadLayout = (RelativeLayout) findViewById(R.id.download_rl);

        // restore start layout
        restoreImageView = (TextView) findViewById(R.id.restore_imageview);
        restoreTv = (TextView) findViewById(R.id.restore_tv);
        restoreTextView = (TextView) findViewById(R.id.restore_textview);
        restorePrepareProgress = (ProgressBar) findViewById(R.id.restore_prepare_data_pb);

        backupHistoryLayout = (LinearLayout) findViewById(R.id.backup_history_ll);
        restoreHistoryList = (StretchListView) findViewById(R.id.restore_history_lv);

        ImageView laucher = (ImageView) findViewById(R.id.laucher_iv);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is stored in static UserSession fields, which other code may read.
        UserSession.screenWidth = dm.widthPixels;
        UserSession.screenHeight = dm.heightPixels;
        ViewGroup.LayoutParams lp = laucher.getLayoutParams();

        // The launcher icon is made square at one third of the screen width, e.g. 1080 px wide
        // gives 360 x 360.
        lp.width = UserSession.screenWidth / 3;
        lp.height = UserSession.screenWidth / 3;
        laucher.setLayoutParams(lp);

        // download layout

        processTextView = (TextView) findViewById(R.id.process_textview);
        processSizeView = (TextView) findViewById(R.id.process_size_tv);
        processSpeedView = (TextView) findViewById(R.id.process_speed_tv);

        processProgressBar = (ChatTalkSeekBar) findViewById(R.id.process_progressbar);
        processSpeedView = (TextView) findViewById(R.id.process_speed_tv);

        restoreItemList = findViewById(R.id.restore_item_list);
        basicInfoStateOk = (TextView) findViewById(R.id.basic_info_state_ok);
        noteStateOk = (TextView) findViewById(R.id.note_pm_diary_state_ok);
        attachmentStateOk = (TextView) findViewById(R.id.attachment_state_ok);
        vaultStateOk = (TextView) findViewById(R.id.vault_state_ok);
        durationSizeView = (TextView) findViewById(R.id.duration_size_tv);

        basicInfoProgress = (ProgressBar) findViewById(R.id.basic_info_state_pb);
        noteProgress = (ProgressBar) findViewById(R.id.note_pm_diary_state_pb);
        attachmentProgress = (ProgressBar) findViewById(R.id.attachment_state_pb);
        vaultProgress = (ProgressBar) findViewById(R.id.vault_state_pb);

    }

    /**
     * true shows the "all" view (the OK text in every caller) and hides "single" (the progress
     * bar); false does the reverse. Each call therefore marks a stage as done or still running.
     */
    public final void setStageVisible(View single, View all, boolean visible) {
        if (visible) {
            all.setVisibility(View.VISIBLE);
            single.setVisibility(View.GONE);
        } else {
            all.setVisibility(View.GONE);
            single.setVisibility(View.VISIBLE);
        }
    }

    public final void showNetworkErrorDialog() {
        MessageDialog networkDialog = new MessageDialog(this);
        networkDialog.setTitle(R.string.net_error_title2);
        networkDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
        // Retry restarts the restore only if the service is bound; otherwise the tap does nothing
        // and the dialog's own dismiss behaviour decides what remains.
        networkDialog.setPositiveButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coreService == null) {
                    return;
                }
                coreService.startRestoreFromCloud(true);
            }
        });
        networkDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the main databases before deleting the data folder, then kills the
                // process, so no partially restored data survives.
                DatabaseManager.getInstance().closeMainDbs();
                TelviVexUtil.deleteFolder(StoragePaths.dataFolder);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Neither back nor an outside tap dismisses the dialog, so the user must choose retry or
        // cancel.
        networkDialog.setCancelable(false);
        networkDialog.setCanceledOnTouchOutside(false);
        networkDialog.show();
    }

    public final void showDownloading() {
        // Hides the start layout and the stage list and shows only the download view.
        restoreStartLayout.setVisibility(View.GONE);
        restoreItemList.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        processTextView.setText(R.string.Key_6288_restore_downloading);
    }

    public final void updateProgressBar(long dealtSize, long sumSize) {
        // Guards the division below. For example, 512 of 2048 KB gives 100*512/2048 = 25. The
        // bar's max of 100 is set in updateSizeProgress.
        if (sumSize <= 0) {
            return;
        }
        long progress = 100 * dealtSize / sumSize;
        processProgressBar.setProgress((int) progress);
        processSizeView.setText(BackupUtils.formatSizeRatio(CloudFirstRestoreOperationActivity.this, dealtSize, sumSize));
    }

    public final void updateSpeed(long dealtSize, long sumSize) {
        // Once everything is transferred, the label keeps its last value rather than showing zero.
        if (dealtSize >= sumSize) {
            return;
        }
        processSpeedView.setVisibility(View.VISIBLE);

        long now = System.currentTimeMillis();
        long diff = now - lastSpeedTime;
        long subSize = dealtSize - lastDealtSize;
        // The delta since the previous sample feeds the speed text. For example, going from 1000
        // KB to 1500 KB over 2000 ms passes 500 and 2000.
        String speedText = BackupUtils.getTransferSpeedText(CloudFirstRestoreOperationActivity.this, subSize, diff);
        processSpeedView.setText(speedText);

        lastDealtSize = dealtSize;
        lastSpeedTime = now;
    }

    public void updateProgress(CMCoreService coreService, Bundle bundle) {
        if (coreService == null) {
            return;
        }
        if (bundle == null) {
            return;
        }

        // Only service restore state 4 (downloading) updates the bar; progress bundles arriving in
        // other states are dropped.
        if (4 != coreService.restoreState) {
            return;
        }

        // ulnow is the byte count of the current transfer. It is added to the service's completed
        // bytes and then both are scaled to KB. For example, 524288 plus 1048576 of 4194304 bytes
        // becomes 1536 of 4096 KB, which integer division turns into 37%.
        double ulnow = bundle.getDouble("ulnow");
        long dealtSize = (long) ulnow;
        dealtSize += coreService.dealtSize;

        long sumSize = coreService.totalSize;
        dealtSize /= 1024; // convert to KB
        sumSize /= 1024;

        updateProgressBar(dealtSize, sumSize);

        updateSpeed(dealtSize, sumSize);
    }

    public final void updateSizeProgress(Bundle bundle) {
        long dealtSize = bundle.getLong("dealtSize");
        long sumSize = bundle.getLong("sumSize");

        dealtSize /= 1024;
        sumSize /= 1024;

        processProgressBar.setMax(100);
        // A sum of 0 after scaling (under 1024 bytes) yields 0% instead of dividing by zero.
        int progress = sumSize > 0 ? (int) (100 * dealtSize / sumSize) : 0;
        processProgressBar.setProgress(progress);
        processSizeView.setText(BackupUtils.formatSizeRatio(CloudFirstRestoreOperationActivity.this, dealtSize, sumSize));
    }

    public final void handleStateBundle(Bundle stateBundle) {
        if (stateBundle == null) {
            return;
        }

        int state = stateBundle.getInt("state");
        // State 4 switches to the download view with sizes, 5 updates a stage marker, and 6
        // finishes the restore; any other state is ignored.
        switch (state) {
            case 4:
                dismissProgressDialog();
                showDownloading();
                updateSizeProgress(stateBundle);
                break;
            case 5:
                int module = stateBundle.getInt("module");
                handleModuleState(module);
                break;
            case 6:
                if (SuperPasswordHelper.isSuperPasswordSet()) {
                    // Runs before logout because it needs pwd, the session and the client instance
                    // that logout disconnects and clears.
                    restoreEncryptKey();
                }

                logout();

                SettingTable.saveBooleanSetting(PreferenceStore.cmnImageLoaded, false, CloudFirstRestoreOperationActivity.this);
                SettingTable.saveBooleanSetting(PreferenceStore.cloudRecover, true, CloudFirstRestoreOperationActivity.this);
                LockScreenStore.clearLockScreen(CloudFirstRestoreOperationActivity.this);
                LockScreenStore.insertDefaultLockScreens(CloudFirstRestoreOperationActivity.this);

                // The password is cleared from the session only after key handling and logout;
                // sign-in starts after finishAll, so it becomes the new top screen.
                session.loginPassword = "";
                Intent intent = new Intent(CloudFirstRestoreOperationActivity.this, SignInActivity.class);
                startActivity(intent);
                AnalyticsReporter.sendLogEvent(CloudFirstRestoreOperationActivity.this, "Cloud Storage", "auto_restore_end", null, 0);
                break;
            default:
                return;
        }
    }

    public final void handleModuleState(int module) {
        // Modules 1–6 and 9 mark basic info, notes and attachments done with the vault still
        // running; 7 marks basic info done with notes running; 8 sets basic info back to running;
        // 10 marks basic info and notes done with attachments running. Stages a case does not
        // touch keep their current markers.
        switch (module) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                showAllStagesDone();
                break;
            case 7:
                // basic info done
                showBasicInfoDone();
                break;
            case 8:
                hideBasicInfoState();
                break;
            case 10:
                showPartialProgress();
                break;
            default:
                break;
        }
    }

    public final void showPartialProgress() {
        setStageVisible(basicInfoProgress, basicInfoStateOk, true);
        setStageVisible(noteProgress, noteStateOk, true);
        setStageVisible(attachmentProgress, attachmentStateOk, false);
    }

    public final void showAllStagesDone() {
        setStageVisible(basicInfoProgress, basicInfoStateOk, true);
        setStageVisible(noteProgress, noteStateOk, true);
        setStageVisible(attachmentProgress, attachmentStateOk, true);
        setStageVisible(vaultProgress, vaultStateOk, false);
    }

    public final void showBasicInfoDone() {
        setStageVisible(basicInfoProgress, basicInfoStateOk, true);
        setStageVisible(noteProgress, noteStateOk, false);
    }

    public final void hideBasicInfoState() {
        setStageVisible(basicInfoProgress, basicInfoStateOk, false);
    }

    public final void dismissProgressDialog() {
        // Dismisses only a dialog that is showing, and skips it while the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!CloudFirstRestoreOperationActivity.this.isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    public final void unbindCoreService() {
        // Nulling the field makes repeated calls harmless. The application context is used here
        // and in bindCoreService, so unbinding matches the bind.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public final void bindCoreService() {
        // Requires initServiceConnection to have run first; otherwise nothing is bound.
        if (serviceIntent != null) {
            if (serviceConnection != null) {
                getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * run executes on the Timer thread, not the UI thread, and acts only while isSecondaryNumber
     * is 0.
     */
    public class PingTimerTask extends TimerTask {

        @Override
        public void run() {
            if (UserSession.getInstance().isSecondaryNumber == 0) {

                connectToServer();
            }
        }

    }

    public final void connectToServer() {

        if (session == null) {
            session = UserSession.getInstance();
        }
        PingRespond pingRes = null;
        // The crash log line is written on every call, whether or not a disconnect follows.
        FirebaseCrashlytics.getInstance().log("CloudFirstRestoreOperationActivity  Disconnect");
        if (session.isSecondaryNumber != 0) {
            iClientInstance.Disconnect();
        }
        // isSecondaryNumber is set to 3 before the ping, so the timer task skips further attempts
        // while this one runs. A result of 0 sets it to 1 and connects to the returned server and
        // port. Codes -1 and -2 reset it to 0, so the next tick retries. Any other code leaves it
        // at 3.
        session.isSecondaryNumber = 3;
        pingRes = iClientInstance.Ping(12000);
        if (pingRes.errorCode == 0) {
            session.isSecondaryNumber = 1;

            iClientInstance.Connect(pingRes.bestServerPing, pingRes.nPort);
        } else if (-1 == pingRes.errorCode || -2 == pingRes.errorCode) {
            UserSession.getInstance().isSecondaryNumber = 0;
        }

    }


    public final void openSetPassword(String content, String emailAddr, String photoStr) {
        // Forwards the account extras received in initData plus the notice text, email, photo
        // string and password to the password-setting screen; this activity stays open beneath it.
        Intent intent = new Intent(this, SetAccountPasswordActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("kexinId", kexinId);
        intent.putExtra("hasRegist", hasRegist);
        intent.putExtra("country", region);

        intent.putExtra("content", content);
        intent.putExtra("emailAddr", emailAddr);
        intent.putExtra("photoStr", photoStr);
        intent.putExtra("pwd", pwd);
        startActivity(intent);
    }

}
