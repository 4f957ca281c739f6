/*
 * Runs the app's launch screen and routes the user to sign-in, local login, backup restore, cloud
 * restore or first-time registration. onCreate checks backups, data migration, device support,
 * storage and consent, then initData wires up the shared UserSession, the Jucore client and its
 * callbacks. onResume calls judgeToStartNextActivity on every resume and registers an instance
 * callback that feeds ActivityHandler; onPause unregisters it. A new account is built in this
 * order: ping and connect, registerDevice, activateDevice, setupSuperPassword, the
 * SET_SUPERPASSWORD_REWRITE broadcast, onRegisterResult, registerUser, then handler message 5
 * opens region selection. Fields such as registerPending, activating, registerBundle and
 * pingFailCount carry state between these asynchronous steps.
 */
package ws.cysano.im.ui.login_registe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.LockScreenStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.SuccessLoginStore;
import app.ffmpeg.FfmpegManager;
import app.call.intercept.NetworkManager;
import app.permission.PermissionManager;
import app.session.ActivityStack;
import app.session.ActivityStackFinisher;
import app.session.AppDefender;
import app.session.HeartbeatManager;
import app.session.UserSession;
import j.a.a.g.session.AccountUtil;
import j.a.a.g.session.BlPasswordManager;
import app.product.AlbumInfo;
import app.core.lib.session.chat.cache.MessageIdCache;
import j.a.a.g.crypto.AesStringCodec;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.consent.ConsentDialog;
import app.consent.ConsentManager;
import app.crypto.CryptoManager;
import app.crypto.LargeFileCrypto;
import app.geometry.Point2;
import app.guide.GuideManager;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.download.MessageSender;
import j.a.a.g.model.Country;
import j.a.a.g.model.EmptyTask;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.notification.push.PushManager;
import app.update.UsageStats;
import app.superpassword.SuperPasswordHelper;
import app.superpassword.SuperPasswordSetup;
import app.chat.secretary.SecretaryAlarms;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.market.util.MarketUtils;
import app.sync.tasks.IpCheckThread;
import app.welcome.banner.WelcomeBannerAdapter;
import app.welcome.guide.GuideItem;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileLogger;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PathConfig;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MessageCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.CbImplement.WalkieTalkieCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.VaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.SystemContext.SystemContext;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.my_account.ModifySuperPasswordConfirmEmailActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordSuccessActivity;
import ws.cysano.im.ui.others.vaultfirstguide.VaultFirstGuideActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class WelcomeActivity extends BaseActivity implements OnClickListener {
    public static String TAG = "WelcomeActivity";
    /**
     * Static, so it keeps its value across instances; it defaults to false until onCreate sets it.
     * onPause and onResume return early while it is false, because initData (which sets jucore) is
     * skipped for unsupported devices.
     */
    public static boolean deviceSupported;
    /**
     * 1: storage ready, 2: no SD card, 3: storage out of space
     */
    public static int storageStatus = -1;
    /**
     * Created in onCreate and shown while a ping, registration or local login is in progress;
     * every result path dismisses it only when it is showing.
     */
    public LoadingDialog progressDialog;
    /**
     * msgType, kexinId and meta first come from the launching intent, and judgeToStartNextActivity
     * overwrites them from themeConfig when that is set; msgType "252" routes to the incoming call
     * screen.
     */
    public String msgType;
    public String kexinId;
    public String meta;
    /**
     * Created in initData; startBackgroundTimer schedules backgroundTask on it, and onDestroy
     * cancels both.
     */
    public Timer timer;
    public TimerTask backgroundTask;
    public Button continueButton;
    /**
     * Read from the "firstTimeRun" preference in onCreate; when a backup exists, false restores it
     * silently and true asks first with dialog 3; for the vault package it also leads to
     * VaultFirstGuideActivity.
     */
    public boolean firstTimeRun;
    public Banner banner;
    public TextView enableView;
    public WelcomeBannerAdapter bannerAdapter;
    public CircleIndicator indicator;
    /**
     * Set by continueRegister when the client is disconnected; handler message 100000 clears it
     * and calls registerDevice once the connection succeeds, so registration resumes only after
     * connecting.
     */
    public boolean registerPending;
    /**
     * The activation result bundle from handler message 2, kept until the
     * SET_SUPERPASSWORD_REWRITE broadcast passes it to onRegisterResult.
     */
    public Bundle registerBundle;
    public Country country;
    public boolean registerPhoneDone;
    /**
     * Filled by judgeToStartNextActivity from KexinUserTable.countAll; proceedRegister uses it to
     * choose between local login (greater than 0) and registration. It stays 0 until the first
     * onResume.
     */
    public int accountCount;
    public Jucore jucore;
    public UserSession kexinData;
    /**
     * clientInstance and registerClient are both read from jucore.getClientInstance() in initData,
     * after initJucore has created the instance.
     */
    public IClientInstance clientInstance;
    /**
     * Set by activateDevice; handler message 2 ignores activation results while it is still false.
     */
    public boolean activating = false;
    public UserProfile userProfile = null;
    public boolean firstStart = true;
    public IClientInstance registerClient = null;
    /**
     * Incremented by handlePingFailure; the third failure switches from the retry dialog to dialog
     * 2.
     */
    public int pingFailCount = 0;
    public String fromAnotherApp = null;
    /**
     * Name of the newest backup found by FileUtils.findLatestBackup; checkDataMigrate reads the
     * text before its first space as a yyyy-MM-dd date.
     */
    public String latestBackup = null;
    public boolean registerStarted = false;
    public boolean hasBackup = false;
    // true when the last running time mark is more than four minutes old
    public boolean popInvalidateKillDialog = false;
    /**
     * Set by proceedRegister when a new account is being created; killInBackground acts only while
     * it is true, and onDestroy clears it.
     */
    public boolean inRegister = false;
    /**
     * Receives message codes posted by background threads and by the client instance callback
     * registered in onResume.
     */
    public Handler handler = new ActivityHandler(this);
    /**
     * Taken from the launching intent; markNewStorage compares it with the expected caller name.
     */
    public String dataMigrateCaller = "";
    /**
     * Handles two actions: the result of the email confirmation, and the result of the super
     * password setup that finishes registration. It is registered in registerReceivers and
     * unregistered in onDestroy.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing extra reads as -1, so it is handled like any other failure.
                int errorCode = intent.getIntExtra("errCode", -1);
                if (errorCode == 0) {
                    // When the session has no email, the value saved under
                    // "forgetnewSuperPassword" is used, so the digest below is never built from an
                    // empty session field.
                    if (TextUtil.isEmpty(UserSession.getInstance().currentUserEmail)) {
                        UserSession.getInstance().currentUserEmail = SettingTable.getStringSetting(
                                "forgetnewSuperPassword", WelcomeActivity.this);
                    }
                    SettingTable.saveBooleanSetting(PreferenceStore.isReSettingSuperPassword, false, context);

                    Intent successIntent = new Intent();
                    successIntent.putExtra("from", "modifypwd");
                    // A key is recovered by decrypting the session authToken with the current main
                    // hint. The double MD5 of the email is then encrypted with that key and stored
                    // as the new main hint, which replaces the old one.
                    AesStringCodec aesStringCodec = new AesStringCodec();
                    String hint = KexinUserTable.getMainHint(WelcomeActivity.this);
                    byte[] keyBytes = aesStringCodec.decryptBase64Aes(kexinData.authToken, hint);
                    String str = aesStringCodec.encryptToBase64(clientInstance.MD5Digest(clientInstance.MD5Digest(UserSession.
                            getInstance().currentUserEmail)), keyBytes);
                    KexinUserTable.setMainHint(WelcomeActivity.this, str);
                    successIntent.setClass(WelcomeActivity.this, SetSuperPasswordSuccessActivity.class);
                    startActivity(successIntent);
                    finish();

                } else {
                    // Any nonzero code sends the user back to the email confirmation page and
                    // closes this screen.
                    Intent userEmailIntent = new Intent(WelcomeActivity.this,
                            ModifySuperPasswordConfirmEmailActivity.class);
                    startActivity(userEmailIntent);
                    finish();
                }

            } else if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                int errorCode = intent.getIntExtra("errCode", -1);
                // Codes 80860 and 0 both record that a super password exists before registration
                // continues; 80862 continues without recording it; any other code stops with
                // timeout dialog 10.
                switch (errorCode) {
                    case 80860:
                    case 0:
                        SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, true,
                                UserSession.getInstance().getAppContext());
                        SuperPasswordHelper.setSuperPasswordProcess(true);
                        SuperPasswordHelper.setLoginPasswordSuperPassword(true);
                        onRegisterResult(registerBundle);
                        DtAnalytics.trackEventNoLabel("register", "register_account_finish");
                        break;
                    case 80862:
                        Logger.logInfo(TAG, "**********errorCode = " + errorCode);
                        onRegisterResult(registerBundle);
                        break;
                    default:
                        Logger.logInfo(TAG, "errorCode = " + errorCode);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(10);
                        break;
                }
            }
        }
    };

    /**
     * Returns at once on a first run. Otherwise it resumes pending senders, cancels notifications,
     * disconnects the client, resets session flags, sets the stored user to 0, finishes every
     * tracked activity and kills the process. The disconnect and data reset must come before
     * killProcess, since nothing runs after the process ends.
     */
    private void exitApp2() {
        kexinData = UserSession.getInstance();
        if (kexinData.isFirstRun) {
            return;
        }
        Logger.logInfo(TAG, "exit app");
        MessageSender.resumeAll();
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }
        new EmptyTask().run();
        PrivateDocUtils.resetDocuments(kexinData.getCurrentUserId());
        FirebaseCrashlytics.getInstance().log("WelcomeActivity exit() Disconnect");
        clientInstance.Disconnect();
        // reset all data.
        kexinData.isSecondaryNumber = 0;
        kexinData.hasVerifiedNumber = false;
        kexinData.isLandscape = false;
        kexinData.isInitialized = false;
        kexinData.isRefreshing = false;
        kexinData.isLoaded = false;
        kexinData.clearAllData(false);
        // A stored currentUserId of 0 means no user is logged in at the next launch.
        PreferenceStore.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();
        ActivityStackFinisher.getInstance().finishAll();
        Process.killProcess(Process.myPid());
        kexinData.isUsingProxy = false;
    }

    /**
     * Only sets simEnabled to true when the SIM is ready; any other state leaves the previous
     * value unchanged.
     */
    public final void checkSimState() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int status = telephonyMgr.getSimState();

        if (status == TelephonyManager.SIM_STATE_READY) {
            PhoneCallUtil.simEnabled = true;
        }
    }

    /**
     * Marks the new storage layout, then finishes and starts a fresh WelcomeActivity. After 2000
     * ms a Handler on the calling thread's looper reloads the settings store by clearing and
     * re-reading it, then starts CMCoreService with the reason "startOnInitLock".
     */
    public void restartWelcome() {
        markNewStorage();
        finish();
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, WelcomeActivity.class);
        startActivity(intent);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (kexinData != null) {
                    kexinData.setSettingsStore(null);
                    kexinData.getSettingsStore();
                }
                Intent startCoreIntent = new Intent(WelcomeActivity.this, CMCoreService.class);
                Bundle bundle = new Bundle();
                bundle.putString("startReason", "startOnInitLock");
                startCoreIntent.putExtras(bundle);
                startService(startCoreIntent);
            }
        }, 2000);
    }

    /**
     * Sets up the guide banner of the ad welcome page.
     */
    public final void initBanner() {
        // Items come from GuideItem.getGuideItems(); both indicator states use the same width and
        // differ only in color, and slides advance every 4 * 1000 = 4000 ms.
        bannerAdapter = new WelcomeBannerAdapter(GuideItem.getGuideItems());
        banner.setAdapter(bannerAdapter);
        banner.setIndicator(indicator, false);
        banner.setIndicatorNormalColor(getResources().getColor(R.color.color_ccc));
        banner.setIndicatorSelectedColor(getResources().getColor(R.color.color_333333));
        banner.setIndicatorNormalWidth((int) getResources().getDimension(R.dimen.space_6));
        banner.setIndicatorSelectedWidth((int) getResources().getDimension(R.dimen.space_6));
        banner.setLoopTime(4 * 1000);
    }

    /**
     * Order matters: the session must exist before the app fields point at it, and initJucore must
     * run before getClientInstance so that clientInstance and registerClient refer to a created
     * instance.
     */
    public final void initData() {
        kexinData = UserSession.getOrCreate(this);
        final KexinApp app = (KexinApp) getApplication();
        app.kexinData = kexinData;
        app.sessionKey = KeyManager.seedA;
        // The argument false is passed as it stands; the store is then read again below into
        // userProfile.
        kexinData.getSettingsStoreOrInit(false);
        kexinData.isWifiOnly = true;
        // The timer is created here but used only when judgeToStartNextActivity reaches the
        // no-account branch and calls startBackgroundTimer.
        timer = new Timer();
        jucore = Jucore.getInstance();
        initJucore();
        HeartbeatManager.start();

        // Init my own message handlers
        MessageSender.initHandlers();
        // lockHandler is bound right after the handlers are initialised, before any client traffic
        // starts.
        MessageSender.bindHandler(lockHandler);
        clientInstance = jucore.getClientInstance();
        registerClient = jucore.getClientInstance();

        Logger.logInfo("Welcome", "deviceLocale : " + getResources().getConfiguration().locale.getCountry());
        kexinData.isUsingProxy = true;
        country = PhoneCallUtil.detectSimCountry(this);
        userProfile = kexinData.getSettingsStore();
        registerPhoneDone = BlPasswordManager.isRegisterPhoneDone();
        FileUtils.initStorageDirs();

        // The flag is stored before the events are tracked, so these welcome events are sent only
        // once per stored preference set; judgeToStartNextActivity checks the same flag.
        if (!PreferenceStore.getFlag("app_adjust_guide_initView_flag", this)) {
            PreferenceStore.putBoolean2("app_adjust_guide_initView_flag", true, this);
            DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_initView");
            DtAnalytics.trackEventNoLabel("category_buy", "welcome_view");
            DtAnalytics.trackEvent("wjrcoe", "adpromote_guide_initView");
        }
    }

    /**
     * Creates the default photo and video albums.
     */
    public void createDefaultAlbums(int userId) {
        AlbumInfo album = new AlbumInfo();
        album.albumName = "Default Album";
        album.albumType = 1;
        album.authorityId = userId;
        album.defaultFlag = 1;
        AlbumDao.insertAlbum(album, this);
        LargeFileCrypto.prepareWorkDirs();
        album = new AlbumInfo();
        album.albumName = "Default Video Album";
        album.albumType = 4;
        album.authorityId = userId;
        album.defaultFlag = 1;
        AlbumDao.insertAlbum(album, this);
        LargeFileCrypto.ensureDirs();
    }

    /**
     * 替换文档文件夹
     */
    public void resetDocumentDir(int currentUserId) {
        String docFile = StoragePaths.documentRootDir;
        File file = new File(docFile);
        if (file.exists()) {
            FileUtils.deleteRecursively(new File(docFile));
        }
        // mkdirs also recreates the root and the user folder deleted above.
        new File(docFile + "/" + String.valueOf(currentUserId) + "/My Document")
                .mkdirs();
        File tempFile = new File(docFile + "/" + String.valueOf(currentUserId) + "/temp");
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
    }

    /**
     * 替换temp文件夹
     */
    public void resetTempDir(int currentUserId) {
        String tempFile = StoragePaths.tempRootDir;
        File file = new File(tempFile);
        if (file.exists()) {
            FileUtils.deleteRecursively(new File(tempFile));
        } else {
            file.mkdirs();
        }
        File tempRoot = new File(tempFile + "/" + String.valueOf(currentUserId) + "/temp");
        if (!tempRoot.exists()) {
            tempRoot.mkdirs();
        }
    }

    /**
     * Runs once per session: KexinApp.sessionStarted is set at the end of onCreate, so later calls
     * return before touching the client. The vault package gets its own instance callback, and all
     * the other callbacks are set before the client instance is recreated.
     */
    public final void initJucore() {
        final KexinApp app = (KexinApp) getApplication();
        if (KexinApp.sessionStarted) {
            return;
        }

        Logger.logInfo(TAG, "Start Init Jucore!");
        FileLogger.write("\n");
        FileLogger.close();
        jucore = Jucore.getInstance();
        if (AppInstallUtil.isVaultPackage(this)) {
            jucore.setBaseInstCallback(new VaultClientInstCallback(this));
        } else {
            jucore.setBaseInstCallback(new ClientInstCallback());
        }

        jucore.setBaseSessionCallback(new SessionCallback());
        jucore.setBaseMessageCallback(new MessageCallback());
        jucore.setBaseUploaderCallback(new ContentObjectUploadCallback());
        jucore.setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        jucore.setSystemContext(new SystemContext());

        // for call
        jucore.setBaseWalkieTalkieCallback(new WalkieTalkieCallback());
        jucore.setBaseBriveToCallback(new BriveToCallback());
        jucore.getMessageInstance().SetMessageIDCache(new MessageIdCache());

        // Locale.US keeps the yyyy-MM-dd log name in ASCII digits whatever the device language;
        // the file is the current day's name plus ".log" under logDirPath.
        SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date now = new Date();
        String logFileName = logDateFormat.format(now);

        // directory for logfile
        ensureDir(StoragePaths.logDirPath);

        AppVersion version = FileUtils.getAppVersion(this);
        FirebaseCrashlytics.getInstance().log("WelcomeActivity initJucore() destory client Instance");
        // Any earlier instance is destroyed first; a return of 1 from CreateClientInstance is only
        // logged, and initDone is set whatever the result.
        Jucore.getInstance().getClientInstance().DestroyClientInstance();
        int error = Jucore.getInstance()
                .getClientInstance()
                .CreateClientInstance(StoragePaths.dataDirPath, true,
                        StoragePaths.logDirPath + logFileName + ".log", version);
        Jucore.initDone = true;
        if (error == 1) {
            Logger.logInfo(TAG, "native ClientInstance already exist!");
        }
    }

    /**
     * Runs the full session load off the main thread, then posts message 5, which dismisses the
     * progress dialog and calls startNextActivity on the handler's thread.
     */
    public final void initDataAfterRegister() {
        new Thread() {
            @Override
            public void run() {
                kexinData.initAll();
                handler.sendEmptyMessage(5);
            }
        }.start();
    }

    /**
     * Android 13 and later require an export flag for runtime receivers; RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from this app. Older releases use the two-argument form.
     */
    public final void registerReceivers() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        filter.addAction("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Same background load as initDataAfterRegister, but it also turns sound on and posts message
     * 37, which loads the RSA keys and opens region selection.
     */
    public final void initDataAfterLocalLogin() {
        new Thread() {
            @Override
            public void run() {
                Logger.logInfo(TAG, "enter init all kexinData thread");
                kexinData.initAll();
                Logger.logInfo(TAG, "init all kexinData over");
                kexinData.isSoundOn = true;
                boolean sendSuccess = handler.sendEmptyMessage(37);
                Logger.logInfo("run", " send msg result:" + sendSuccess);
            }
        }.start();
    }

    /**
     * Finds the views of the ad welcome page or of the plain welcome page.
     */
    public final void initViews() {
        // This must use the same isAdFlowUser check as the layout choice in onCreate; with the
        // other layout the ids would not exist and findViewById would return null before
        // setOnClickListener.
        if (AccountUtil.isAdFlowUser()) {
            banner = findViewById(R.id.ad_view_pager);
            indicator = findViewById(R.id.indicator);
            enableView = findViewById(R.id.enable_view);
            enableView.setOnClickListener(this);
            initBanner();
        } else {
            continueButton = (Button) findViewById(R.id.continue_btn);
            continueButton.setOnClickListener(this);
        }
    }

    /**
     * Returns true when the saved running time mark is more than four minutes in the past.
     */
    public final boolean isRunningTimeExpired() {
        String app_running_time_mark = PreferenceStore.getString2(
                "cysano_app_normal_running_time_mark", WelcomeActivity.this);
        // A missing or empty mark counts as not expired.
        if (TextUtil.isEmpty(app_running_time_mark)) {
            return false;
        } else {
            long now = new Date().getTime();
            // A non-numeric stored mark makes Long.parseLong throw, and this method does not catch
            // it.
            long value = Long.parseLong(app_running_time_mark);
            // A mark at or after the current time never counts as expired. Example: a mark 300000
            // ms old gives differValue 300000, which is over 240000 (four minutes), so it returns
            // true; a mark 60000 ms old returns false.
            if (value < now) {
                long differValue = now - value;
                if (differValue > 240000) {
                    Logger.logInfo(TAG, "differValue=" + differValue + " nowTime = " + now + " " +
                            "timeMark="
                            + app_running_time_mark);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 进入主页面或者引导页面
     */
    public final void judgeToStartNextActivity() {
        // For the vault package a found backup stops all routing here, and a first run goes to
        // VaultFirstGuideActivity before any account lookup.
        if (AppInstallUtil.isVaultPackage(this)) {
            if (hasBackup) {
                return;
            }

            if (firstTimeRun) {
                Intent intent = new Intent(WelcomeActivity.this, VaultFirstGuideActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }

        accountCount = KexinUserTable.countAll(WelcomeActivity.this);
        Logger.logDebug(TAG, "judgeToStartNextActivity  iCount=" + accountCount);
        // Existing accounts: themeConfig, when present, overrides the intent values read in
        // onCreate; a call push opens the call screen and clears themeConfig so the push is
        // handled once.
        if (accountCount > 0) {
            if (kexinData == null) {
                kexinData = UserSession.getInstance();
            }
            kexinData.isPremium = false;

            if (UserSession.getInstance().themeConfig != null) {
                msgType = UserSession.getInstance().themeConfig.msgType;
                kexinId = UserSession.getInstance().themeConfig.kexinId;
                meta = UserSession.getInstance().themeConfig.meta;
            }

            if (msgType != null && msgType.equals("252")) {// call push
                Intent callIntent = new Intent(WelcomeActivity.this,
                        PrivateReceiveCallActivity.class);
                callIntent.putExtra("launchState", "pushCall");
                callIntent.putExtra("meta", meta);
                startActivity(callIntent);
                UserSession.getInstance().themeConfig = null;
                finish();

            } else {
                // 已经有用户了，走向登陆界面
                Intent tmIntent = new Intent(this, SignInActivity.class);
                tmIntent.putExtra("popInvalidateKillCysanoDialog", popInvalidateKillDialog);

                SettingTable.getBooleanSetting("isShowLogin", WelcomeActivity.this);
                SettingTable.getBooleanSetting(PreferenceStore.isReSettingSuperPassword, this);

                // Navigation happens only for this app's own package with phone registration done;
                // then a required password opens SignInActivity, and otherwise BlPasswordManager
                // logs in locally. In every other case the screen stays open.
                if (AppInstallUtil.isSelfPackage(this) && registerPhoneDone) {
                    if (BlPasswordManager.isPasswordRequired()) {
                        startActivity(tmIntent);
                        finish();
                    } else {
                        BlPasswordManager.localLogin(WelcomeActivity.this);
                    }
                }
            }
        } else if (SettingTable.getBooleanSetting(PreferenceStore.cmnImageLoaded, WelcomeActivity.this)) {
            if (kexinData == null) {
                kexinData = UserSession.getInstance();
                // When the session was missing, it is fetched but routing stops here until the
                // next onResume.
                return;
            }
            if (TextUtil.isEmpty(kexinData.getAlbums)) {
                return;
            }
            kexinData.isPremium = true;
            StorageConfig.bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
            StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, this);
            Intent cloudOneIntent = new Intent(this, CloudFirstRestoreOperationActivity.class);
            cloudOneIntent.putExtra("pwd", kexinData.getAlbums);
            startActivity(cloudOneIntent);
            finish();
        } else {
            if (kexinData == null) {
                kexinData = UserSession.getInstance();
            }
            kexinData.isPremium = true;
            if (!PreferenceStore.getFlag("app_adjust_guide_initView_flag", this)) {
                PreferenceStore.putBoolean2("app_adjust_guide_initView_flag", true, this);
                if (AccountUtil.isAdFlowUser()) {
                    DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_initView_new");
                    DtAnalytics.trackEvent("wjrcoe", "adpromote_guide_initView_new");
                } else {
                    DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_initView");
                    DtAnalytics.trackEvent("wjrcoe", "adpromote_guide_initView");
                }
            }
            startBackgroundTimer();
        }
    }

    /**
     * 进入后台后kill掉程序
     */
    public final void killInBackground() {
        // Runs on the Timer thread every 500 ms. It acts only when the app is not in the
        // foreground, registration is in progress and no permission request is open, so leaving
        // the app mid-registration ends the process. The teardown order matches exitApp2.
        if (!AppStateUtil.isAppInForeground(this) && inRegister && !PermissionManager.requesting) {
            Logger.logInfo(TAG,
                    "welcome activity is in register and is in background,so kill it!");
            MessageSender.resumeAll();
            if (GenericService.notificationManager != null) {
                GenericService.notificationManager.cancelAll();
            }
            new EmptyTask().run();
            FirebaseCrashlytics.getInstance().log("WelcomeActivity killProcess() Disconnect");
            Jucore.getInstance().getClientInstance().Disconnect();
            final UserSession appContext = UserSession.getInstance();
            PrivateDocUtils.resetDocuments(appContext.getCurrentUserId());
            // reset all data.
            appContext.isSecondaryNumber = 0;
            appContext.hasVerifiedNumber = false;
            appContext.isLandscape = false;
            appContext.isInitialized = false;
            appContext.isRefreshing = false;
            appContext.isLoaded = false;
            appContext.clearAllData(false);
            PreferenceStore.putInt2("currentUserId", 0, this);
            ActivityStack.getInstance().finishAll();
            ActivityStackFinisher.getInstance().finishAll();
            Process.killProcess(Process.myPid());
            appContext.isUsingProxy = false;
        }
    }

    /**
     * Finishes all tracked activities and ends the process, with no client disconnect or data
     * reset.
     */
    public final void killProcess() {
        ActivityStack.getInstance().finishAll();
        ActivityStackFinisher.getInstance().finishAll();
        Process.killProcess(Process.myPid());
    }

    /**
     * Logs in locally with the default password.
     */
    public final boolean localLogin() {
        Logger.logInfo(TAG, "welcome localLogin----->");
        // The key entry is looked up by the fixed password "1111" that registerUser also uses.
        final KeyLookup kl = new KeyLookup();
        final FileRecord user = kl.findKeyEntry("1111");
        if (user != null) {
            Logger.logInfo(TAG, "welcome local login, find user from db");
            final KeyManager km = new KeyManager();
            // Only a stored entry that verifies with that password logs in. When getLocalAuthority
            // returns 0 the first user key is added before initKeyChain, and the record id becomes
            // the current user.
            if (km.verifyPassword("1111", user.data)) {
                int minId = km.getLocalAuthority(this);
                if (minId == 0) {
                    km.addFirstUserKey(user.recordId);
                }
                km.initKeyChain(user.recordId);
                PreferenceStore.putInt2("currentUserId", user.recordId, this);
                kexinData.isLandscape = true;
                PreferenceStore.putString2(PreferenceStore.loginPasswordType,
                        "digit", this);
                // true is returned only here; proceedRegister then shows the progress dialog and
                // loads the session.
                return true;
            }
        } else {
            Logger.logInfo(TAG, "*****local login, default pwd invalid. use setted pwd");
            if (BlPasswordManager.isPasswordRequired()) {
                Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
                startActivity(intent);
                finish();
            } else {
                BlPasswordManager.localLogin(WelcomeActivity.this);
            }
        }

        return false;
    }

    /**
     * 如果相关目录没有存在就创建它
     */
    public final boolean ensureDir(String dirPath) {
        // Returns true when the path is already a directory, otherwise the mkdirs result; a plain
        // file at that path gives false.
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return dir.mkdirs();
        }
        return true;
    }

    public final void reconnect() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        if (kexinData == null) {
            kexinData = UserSession.getInstance();
        }
        FirebaseCrashlytics.getInstance().log("WelcomeActivity reconnect()  Disconnect");
        // isSecondaryNumber works as a connection state in this class: 0 disconnected, 3 pinging,
        // 1 connected, 4 after repeated ping failures. An existing connection is dropped before
        // the new ping.
        if (kexinData.isSecondaryNumber != 0) {
            clientInstance.Disconnect();
        }

        kexinData.isSecondaryNumber = 3;

        // Ping is called with 10000, while pingAndConnect uses 12000. Error codes other than 0, -1
        // and -2 leave the state at 3 with no dialog.
        PingRespond pingRespond = clientInstance.Ping(10000);
        int errorCode = pingRespond.errorCode;
        if (errorCode == 0) {
            clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
            UserSession.getInstance().isSecondaryNumber = 1;
        } else if (errorCode == -1 || errorCode == -2) {
            UserSession.getInstance().isSecondaryNumber = 0;
            handlePingFailure();
        }
    }

    /**
     * Does nothing when there is no current user. Otherwise it records one successful login with
     * zero counters and the point "(0.0,0.0)", stores the id returned by insertSuccessLogin in
     * sessionStartTime, and hands the record to the session.
     */
    public final void saveFirstLoginRecord() {
        Logger.logInfo("SetupPasswordActivity", "kexinData.getUserInfo().isNULL" + (kexinData.getCurrentUser() == null));
        if (kexinData.getCurrentUser() == null) {
            return;
        }
        UsageStats usageStats = new UsageStats();
        usageStats.userAccount = DateUtil.currentDateTime();
        usageStats.messageSendNum = 0;
        usageStats.photoSendNum = 0;
        usageStats.phoneCallTime = 0.0;
        usageStats.deviceId = "";
        usageStats.versionCode = kexinData.getCurrentUser().size;
        usageStats.networkType = kexinData.getCurrentUserId();
        usageStats.settings = new Point2("(0.0,0.0)");
        usageStats.sessionStartTime = SuccessLoginStore.insertSuccessLogin(usageStats, this);
        kexinData.setCallManager(usageStats);
    }

    /**
     * activating must be true before the command is sent so that handler message 2 accepts the
     * result. The session is marked authorized only when a push token exists.
     */
    public final void activateDevice(int activeCode) {
        ActivationCmd activationCmd = new ActivationCmd();

        activationCmd.confirmCode = activeCode;
        activationCmd.enum_pushProvider = PushManager.provider;

        String pushMsgToken = PushManager.getPushToken();
        activationCmd.pushMsgToken = pushMsgToken;
        activating = true;
        if (!TextUtil.isEmpty(pushMsgToken)) {
            UserSession.isAuthorized = true;
        }

        // Each command takes a new cookie and tag from CmdCookieAndTag.
        registerClient.ActivationDevice(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), activationCmd);
        AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_ActivationDevice", null, 0L);
        DtAnalytics.trackEventNoLabel("register", "newUserRegister_activeDevice");
    }

    public final void registerDevice() {
        CryptoManager cryptoManager = new CryptoManager();
        // The 2048-bit RSA key check runs before the public key string is read.
        cryptoManager.isRSAKeyValid(2048, this);
        String pubkey = cryptoManager.getMyPubKeyString();
        IClientInstanceBase clientInstance = jucore.getClientInstance();
        RegisterCmd registerCmd = new RegisterCmd();
        // country.phoneCode must be numeric; otherwise Integer.parseInt throws before the command
        // is built.
        registerCmd.countryCode = Integer.parseInt(country.phoneCode);
        registerCmd.areaCode = 0;
        registerCmd.deviceOSVer = Build.VERSION.SDK;
        registerCmd.deviceName = Build.DISPLAY;

        AnalyticsReporter.trackFirstInstall(this, "activation_deviceid_ga", "Activation",
                "input_user_info_&deviceid_activating", null);

        // The model is prefixed by form factor, for example "Phone_" + Build.MODEL on a handset
        // and "Pad_" + Build.MODEL on a tablet.
        if (FileUtils.isTablet(this)) {
            registerCmd.deviceModel = "Pad_" + Build.MODEL;
        } else {
            registerCmd.deviceModel = "Phone_" + Build.MODEL;
        }
        String ActivationCode_Domain = PathConfig.basePath;
        registerCmd.osType = 2; // Android
        registerCmd.wholephoneNum = null;
        registerCmd.reaskActiveCode = 0;
        registerCmd.enum_activecode_through = 0;
        registerCmd.enum_activecode_language = 0;
        registerCmd.publicKey = pubkey;
        // The next step of the flow is handler message 1, which takes the returned active code and
        // passes it to activateDevice.
        clientInstance.RegisterDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), registerCmd);
        DtAnalytics.trackEventNoLabel("register", "newUserRegister_registerDevice");
    }

    public final void setupSuperPassword() {
        // Handler message 2 stores registerBundle before calling this, so the
        // SET_SUPERPASSWORD_REWRITE branch of the receiver can hand that bundle to
        // onRegisterResult.
        SuperPasswordSetup.setupPassword(registerClient, jucore, "1111", this);
    }

    /**
     * Creates the first local user. A new local key part is encrypted with the password, and a
     * salted hash of the password is stored with the record tagged "main". pwdHint is accepted but
     * not read. The record is saved, and only when the save succeeds with a nonzero id does the
     * user become current and receive its keys.
     */
    public final boolean saveFirstUser(String password, String pwdHint) {
        boolean result = true;
        final KeyManager km = new KeyManager();
        km.generateLocalPartA();
        byte[] encryptedLocalPartA = km.encryptWithNewSeeds(password);

        final KeyLookup kl = new KeyLookup();
        String newDigest = kl.hashWithSalt(password);

        FileRecord user = new FileRecord();
        user.size = 1;
        // The long publicUserId is cast to int, which keeps only its low 32 bits.
        user.state = (int) userProfile.publicUserId;
        user.localPath = newDigest;
        user.data = encryptedLocalPartA;
        user.tag = "main";
        result = KexinUserTable.saveNew(user, this);
        Logger.logDebug("SetupPasswordActivity", "result=======" + result);
        // Success needs both a true save result and an assigned record id; otherwise result is
        // forced to false and no preferences or keys change.
        if (result && user.recordId != 0) {
            Logger.logInfo("SetupPasswordActivity", "user.id=======" + user.recordId);
            PreferenceStore.putInt2("currentUserId", user.recordId, this);
            PreferenceStore.putString2(PreferenceStore.loginPasswordType,
                    "digit", this);
            SoftInputUtil.applyPasswordStrengthRule("digit", this);
            km.addFirstUserKey(user.recordId);
            userProfile.nickName = "None";
            userProfile.reloadIfNeeded(this);
            // The password is kept in the session's pendingAction after the keys are set.
            kexinData.pendingAction = password;
            CryptoManager cm = new CryptoManager();
            cm.initKeys(this);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Builds and shows the dialog for the given id; unknown ids show nothing. Ids 65287, 65289,
     * 65290 and 65292 cannot be cancelled and kill the process on confirm.
     */
    public void showMessageDialog(int dialogId) {
        switch (dialogId) {
            case 0: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            }
            case 1: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.net_error2);
                // Confirming the second network error retries through reconnect, which pings
                // again.
                dialog.setSingleButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reconnect();
                    }
                });
                dialog.show();
                break;
            }
            case 2: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.net_error3);
                dialog.setLeftButton(R.string.ok, null);
                dialog.setRightButton(R.string.report, null);
                dialog.show();
                break;
            }
            case 3: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.dbrestore_backup_prompt);
                // Dialog 3 asks whether to restore latestBackup; declining clears hasBackup so
                // judgeToStartNextActivity no longer stops on it.
                dialog.setLeftButton(R.string.yes, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.logInfo(TAG, "user agree DB Restore " + latestBackup);
                        restoreFromBackup();
                    }
                });
                dialog.setRightButton(R.string.no, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hasBackup = false;
                        Logger.logInfo(TAG, "user refuse DB Restore " + latestBackup);
                    }
                });
                dialog.show();
                break;
            }
            case 4: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.cmn_data_migrate_content);
                dialog.setRightButton(R.string.cmn_data_migrate_positive, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                // Cancelling the migration warning exits through exitApp2, which tears down the
                // session and kills the process.
                dialog.setLeftButton(R.string.main_cancle, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitApp2();
                    }
                });
                dialog.show();
                break;
            }
            case 5: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6119_import_failed);
                dialog.setSingleButton(R.string.main_sure, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logInfo(TAG,
                                "DIALOG_MIGRATE_DATA_UNCOMPLETED user refuse DB Restore " + latestBackup);
                        exitApp2();
                    }
                });
                dialog.show();
                break;
            }
            case 10: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.timeout_title);
                dialog.setMessage(R.string.timeout_content);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            }
            case 13: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.activation_warning_country_blacklist);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            }
            case 65287: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.Key_6146_thanks_install_cmn);
                dialog.setMessage(R.string.Key_6145_please_import_data_to_cmn);
                dialog.setCancelable(false);
                dialog.setSingleButton(R.string.main_sure, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        killProcess();
                    }
                });
                dialog.show();
                break;
            }
            case 65292: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6150_3_app_delete_one);
                dialog.setCancelable(false);
                dialog.setSingleButton(R.string.main_sure, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        killProcess();
                    }
                });
                dialog.show();
                break;
            }
            case 65289: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6151_app_delete_clean_up);
                dialog.setCancelable(false);
                dialog.setSingleButton(R.string.main_sure, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        killProcess();
                    }
                });
                dialog.show();
                break;
            }
            case 65290: {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6149_already_install_cmn);
                dialog.setCancelable(false);
                dialog.setSingleButton(R.string.main_sure, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        killProcess();
                    }
                });
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    // use to Handle timeout or failure of ping
    public final void handlePingFailure() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AnalyticsReporter.sendLogEvent(this, "bind email", "注册网络连接失败", null, 0L);
        pingFailCount++;
        if (pingFailCount > 2) {
            UserSession.getInstance().isSecondaryNumber = 4;
            showMessageDialog(2);
        } else {
            showMessageDialog(1);
        }
    }

    // create timertask to decide appliction is in Foreground or in Background
    public final void startBackgroundTimer() {
        if (AppInstallUtil.hasExclusiveInstall(this)) {
            return;
        }

        if (backgroundTask == null) {
            backgroundTask = new TimerTask() {

                @Override
                public void run() {
                    killInBackground();
                }
            };
            if (timer != null) {
                timer.schedule(backgroundTask, 0, 500);
                Logger.logInfo(TAG,
                        "startBackgroundTimer to decide whether kill process");
            }
        }
    }

    /**
     * Sets one-time alarms, hides the keyboard, sets session and guide flags, then opens region
     * selection, which finishes this screen.
     */
    public final void startNextActivity() {
        SecretaryAlarms.scheduleOneTimeAlarms(WelcomeActivity.this);
        SoftInputUtil.hideKeyboard(WelcomeActivity.this);
        kexinData.isLandscape = true;
        UserSession.isPrimary = false;
        GuideManager.enableGuideFlags();
        Logger.logInfo("SetupPasswordActivity", "startNextActivity()");
        openRegionSelectionPage();
    }

    /**
     * Restores the latest backup when it is newer than the recorded data migration time.
     */
    public final void checkDataMigrate() {
        // The excmn and vault packages skip migration entirely.
        if (AppInstallUtil.isExcmnPackage(WelcomeActivity.this)
                || AppInstallUtil.isVaultPackage(WelcomeActivity.this)) {
            return;
        }
        String swipeDataMigrateTime = SettingTable.getStringSetting(
                PreferenceStore.dataMigrateTime, WelcomeActivity.this);

        // An empty migration time means no migration happened, so nothing is restored.
        if (swipeDataMigrateTime == null || "".equals(swipeDataMigrateTime)) {
            Logger.logInfo(TAG,
                    "The phone only install CysaNo,data not migrate,so CysaNo work normal!");
            return;
        }

        // Restoring needs an existing account and a backup; the assignment inside the condition
        // also stores latestBackup for restoreFromBackup and the dialogs.
        if (KexinUserTable.countAll(this) > 0 && (latestBackup = FileUtils.findLatestBackup()) != null) {
            Logger.logInfo(TAG, "cysano data is:" + swipeDataMigrateTime + ",latestFile " +
                    "data" + " " +
                    "is:" + latestBackup);
            // The backup name must contain a space; the text before it is compared as a date. The
            // migration time is cleared before restoring, so a later launch does not restore the
            // same backup again.
            if (isBackupNewer(latestBackup.substring(0, latestBackup.indexOf(" ")), swipeDataMigrateTime)) {
                SettingTable.saveSetting(PreferenceStore.dataMigrateTime,
                        "", WelcomeActivity.this);
                restoreFromBackup();
            }
        }
    }

    /**
     * Returns true only when the backup date is strictly after the migration date; equal days give
     * false. Example: a backup dated one day after the migration time gives true. A parse failure
     * is printed and returns false.
     */
    public final boolean isBackupNewer(String backupTime, String migrateTime) {
        boolean bBackupLate = false;
        SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd");
        try {
            java.util.Date backupDate = tempDate.parse(backupTime);
            java.util.Date migrateDate = tempDate.parse(migrateTime);
            if (migrateDate.getTime() < backupDate.getTime()) {
                bBackupLate = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bBackupLate;
    }

    public final boolean isDisconnected() {
        // 0 is the disconnected state set by reconnect and pingAndConnect.
        return (kexinData.isSecondaryNumber == 0);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped so that registration is not started twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        final int id = v.getId();
        switch (id) {
            // The plain continue button and the ad-flow enable view both start proceedRegister and
            // differ only in the analytics events they send.
            case R.id.continue_btn:
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_submitAction");
                DtAnalytics.trackEvent("3fzqd8", "adpromote_guide_submitAction");
                proceedRegister();
                if (AccountUtil.isAdFlowUser()) {
                    DtAnalytics.trackEventNoLabel("guide_process", "no_show_ad_guide_but_adUser");
                }
                break;

            case R.id.enable_view:
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_submitAction_new");
                DtAnalytics.trackEvent("3fzqd8", "adpromote_guide_submitAction_new");
                proceedRegister();
                break;

            case R.id.welcome_restore_account_tv:
                startActivity(new Intent(this, FirstLoginAlertActivity.class));
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: backup check, migration check, layout, device and storage
        // checks, consent, then initialisation. Several early returns skip registerReceivers,
        // which is why onDestroy tolerates an unregistered receiver.
        super.onCreate(savedInstanceState);
        final KexinApp app = (KexinApp) getApplication();
        Logger.logInfo(TAG, "WelcomActivity.onCreate, app.newAppInited == " + KexinApp.sessionStarted);
        progressDialog = new LoadingDialog(WelcomeActivity.this);
        firstTimeRun = PreferenceStore.getBoolean2("firstTimeRun", this);
        hasBackup = false;
        Intent intent = getIntent();
        if (intent != null) {
            fromAnotherApp = intent.getStringExtra("fromAnotherApp");
            dataMigrateCaller = intent.getStringExtra(PreferenceStore.dataMigrateCaller);
            // The caller package is also stored in preferences so it is still known after this
            // intent is gone.
            if (fromAnotherApp != null && !"".equals(fromAnotherApp)) {
                PreferenceStore.putString2("fromAnotherApp", fromAnotherApp, this);
            }
            Logger.logInfo("DataMigrate",
                    getPackageName() + " welcomeactivity get intent params with from:" + fromAnotherApp);
        }

        // 第一次启动,如果检测到有最近备份，看看是否要进行恢复
        if (KexinUserTable.countAll(WelcomeActivity.this) <= 0) {
            // The first-launch event is sent once, guarded by its own preference flag.
            if (!PreferenceStore.getFlag("app_adjust_first_flag", this)) {
                PreferenceStore.putBoolean2("app_adjust_first_flag", true, this);
                DtAnalytics.trackEvent("kascqt", "first_to_app");
            }

            latestBackup = FileUtils.findLatestBackup();
            if (latestBackup != null) {
                hasBackup = true;
                // When this is not the first run but no account exists while a backup does, the
                // backup is restored without asking, and onCreate returns before any layout is
                // set.
                if (!firstTimeRun) {
                    Logger.logInfo(TAG, "DB corrupted, Restore " + latestBackup);
                    restoreFromBackup();
                    return;
                }
                // On a first run the restore prompt is shown and start-up continues underneath it.
                showMessageDialog(3);
            }
        }

        /**
         * 判断是否需要进行数据迁移
         */
        checkDataMigrate();
        // layout for ad flow users
        if (AccountUtil.isAdFlowUser()) {
            // The layout choice must match the branch in initViews, which looks up ids from the
            // same layout.
            setContentView(R.layout.bl_ad_welcome_view);
        } else {
            setContentView(R.layout.bl_welcome);
        }

        FileUtils.setupWindow(this);
        deviceSupported = FileUtils.isDeviceSupported(this);
        storageStatus = FileUtils.checkStorageStatus(100, WelcomeActivity.this);

        // On an unsupported device only the views are set up; initData is skipped, so jucore stays
        // unset and the deviceSupported guards in onPause and onResume prevent its use.
        if (!deviceSupported) {
            initViews();
            AnalyticsReporter.trackFirstInstall(this, "Device_not_supported_ga",
                    "Activation", "Device_not_supported",
                    null);
            return;
        }

        if (storageStatus != 1) {
            if (storageStatus == 2) {
                FileUtils.showToast(WelcomeActivity.this,
                        R.string.not_have_the_sdcard, 1);
            } else if (storageStatus == 3) {
                FileUtils.showToast(WelcomeActivity.this,
                        R.string.sdcard_in_your_device_runs_out_of_space, 1);
            }
            // Storage status 2 or 3 shows a toast first; any status other than 1 finishes the
            // activity, but registerReceivers and the IP check below still run.
            finish();
        } else {
            if (!KexinApp.sessionStarted) {
                AnalyticsReporter.trackFirstTimeMarkets(this, "Download");
            }

            // When consent is ready, the dialog is shown and start-up continues behind it;
            // agreeing records consent and clears ready.
            if (ConsentManager.getInstance().ready) {
                final ConsentDialog consentDialog = new ConsentDialog(this);
                consentDialog.setOnAgreeListener(new ConsentDialog.OnAgreeListener() {
                    @Override
                    public void onAgree() {
                        ConsentManager.getInstance().setAgreed(true);
                        ConsentManager.getInstance().ready = false;
                        consentDialog.dismiss();
                    }
                }).show();
            } else if (!ConsentManager.getInstance().isConsentGranted()) {
                // When consent is not ready and isConsentGranted() is false, the activity finishes
                // without initialising.
                Logger.logInfo(TAG, "Consent unGranted at WelcomeActivity");
                finish();
                return;
            }

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            UserSession.screenWidth = dm.widthPixels;
            UserSession.screenHeight = dm.heightPixels;
            // The height digits followed by the width digits, for example 2400 and 1080 give
            // "24001080".
            UserSession.pendingPhone = String.valueOf(dm.heightPixels) + String.valueOf(dm.widthPixels);

            FileUtils.initFileSystem();
            FfmpegManager.removeLegacyFfmpeg();
            AppDefender.doDefender();

            Logger.logInfo(TAG, "WelcomActivity init!");
            initViews();
            // initViews must come before initData, and sessionStarted is set only after initData
            // so that initJucore runs its setup in this first pass.
            initData();
            Logger.logInfo(TAG, "WelcomActivity init finished!");
            KexinApp.sessionStarted = true;
            Intent callIntent = getIntent();
            msgType = callIntent.getStringExtra("msgType");
            kexinId = callIntent.getStringExtra("kexinId");
            meta = callIntent.getStringExtra("meta");
            // Evaluated once per creation, from the running time mark.
            popInvalidateKillDialog = isRunningTimeExpired();

            Intent coreServiceIntent = new Intent(this, CMCoreService.class);
            coreServiceIntent.putExtra("startReason", "startOnBootCompleted");
            // Android O and later require startForegroundService when a service is started for
            // foreground work; older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(coreServiceIntent);
            } else {
                startService(coreServiceIntent);
            }
            NetworkManager.init(UserSession.getInstance().getAppContext());
            NetworkManager.registerNetworkReceiver();
        }
        // Registered for every creation that reaches this line, including the storage-failure path
        // that has already called finish.
        registerReceivers();
        Logger.logInfo(TAG, "WelcomActivity onCreate finished!");

        // check ip
        IpCheckThread checkThread = new IpCheckThread();
        checkThread.start();
        Debug.stopMethodTracing();
    }

    @Override
    public void onDestroy() {
        // Clearing inRegister stops a still-running timer tick from killing the process while this
        // activity is torn down.
        inRegister = false;

        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (receiver != null) {
            // Registration can be skipped by the early returns in onCreate, so an unregistered
            // receiver is expected here and the exception is ignored.
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // receiver was not registered
            }
        }
        if (banner != null) {
            banner.destroy();
        }

        super.onDestroy();
    }

    /**
     * Pairs with the callback registration in onResume, so results stop reaching this activity's
     * handler while it is paused; the fromAnotherApp extra is forgotten.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!deviceSupported) {
            return;
        }
        fromAnotherApp = null;
        jucore.unRegistInstCallback();
    }

    /**
     * Runs the routing on every resume, which may start another screen and finish this one; the
     * handler callback is still registered afterwards and removed again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!deviceSupported) {
            return;
        }

        UserSession.getInstance().applyUnreadCounts = true;
        checkSimState();
        checkNetwork();
        judgeToStartNextActivity();
        jucore = Jucore.getInstance();

        // register the instance callback that reports to this activity's handler
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback myVaultClientInstCallback =
                    new MyVaultClientInstCallback(this);
            myVaultClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myVaultClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (banner != null) {
            banner.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (banner != null) {
            banner.stop();
        }
    }

    /**
     * Only an online network sets isInBackground to true; offline leaves it unchanged.
     */
    public final void checkNetwork() {
        if (FileUtils.isNetworkOnline(this, true)) {
            if (kexinData == null) {
                kexinData = UserSession.getInstance();
                Logger.logInfo("checkNetWork", "kexinData==null");
            }
            kexinData.isInBackground = true;
        }
    }

    public final void proceedRegister() {
        // An existing account logs in locally. Only a true result shows the non-cancellable
        // dialog, takes the user id from the settings store and loads the session, which ends with
        // handler message 37.
        if (accountCount > 0) {
            if (localLogin()) {
                progressDialog.setCancelable(false);
                progressDialog.show();
                Jucore.myUserId = kexinData.getSettingsStore().userId;
                UserSession.resetBatchSize();
                initDataAfterLocalLogin();
            }
        } else {
            // inRegister is set before the device checks, so the background kill timer applies
            // even while these warnings are shown.
            inRegister = true;
            if (!deviceSupported) {
                AnalyticsReporter.sendLogEvent(this, "Register", "不支持的设备", null, 0L);

                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.check_device_chipset);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                return;
            }
            // An invalid screen only warns; pressing OK still continues registration.
            if (!FileUtils.isScreenValid(WelcomeActivity.this)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.check_device_display);
                dialog.setSingleButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        continueRegister();
                    }
                });
                dialog.show();
            } else {
                continueRegister();
            }
        }
    }

    public final void markNewStorage() {
        // This builds "ws.cysano.exim.new" and compares it with the caller from the intent or
        // from preferences. Either match is enough.
        StringBuffer ws = new StringBuffer("ws.cysano.exim");
        ws.append(".new");
        // Only the excmn package is affected, and the flag is set once, and only when external
        // storage is in use.
        if (AppInstallUtil.isExcmnPackage(this)) {
            String dataMigrateCallerSetting = PreferenceStore.getString2(
                    PreferenceStore.dataMigrateCaller, this);
            if ((!TextUtil.isEmpty(dataMigrateCaller) && ws.toString().equals(dataMigrateCaller))
                    || (!TextUtil.isEmpty(dataMigrateCallerSetting) && ws.toString().equals(
                            dataMigrateCallerSetting))) {
                if (!SettingTable.getBooleanSetting(
                        "cmnIsNewAndroidStorage", this)) {
                    boolean sdReadWritable = KexinApp.getInstance().useExternalStorage;
                    if (sdReadWritable) {
                        SettingTable.saveBooleanSetting(
                                "cmnIsNewAndroidStorage", true,
                                this);
                    }
                }
            }
        }
    }

    /**
     * Sets the state to pinging, pings with 12000, and on success connects to the returned best
     * server and port. The connection result comes back as handler message 100000, which calls
     * registerDevice when registerPending is set. Error codes other than 0, -1 and -2 leave the
     * state at 3 with no dialog.
     */
    public final void pingAndConnect() {
        UserSession.getInstance().isSecondaryNumber = 3;

        PingRespond pingRespond = registerClient.Ping(12000);
        int errorCode = pingRespond.errorCode;
        if (errorCode == 0) {
            AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_Ping_Success", null, 0L);
            UserSession.getInstance().isSecondaryNumber = 1;
            registerClient.Connect(pingRespond.bestServerPing, pingRespond.nPort);
        } else if (errorCode == -1 || errorCode == -2) {
            AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_Ping_Fail",
                    String.valueOf(errorCode), 0L);
            handlePingFailure();
        }
    }

    /**
     * Shows progress and picks the next step: without network the progress dialog closes and a
     * poor-network dialog appears; when disconnected it pings first and defers registerDevice;
     * when connected it registers at once.
     */
    public final void continueRegister() {
        KexinApp.getInstance().delayLoad(false);
        DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_submitAction");

        // vault package: mark storage ready
        if (AppInstallUtil.isVaultPackage(this)) {
            FileUtils.setStorageReady(true);
        }
        FileUtils.resetNetworkState();
        registerStarted = true;
        if (progressDialog != null) {
            progressDialog.show();
        }
        if (FileUtils.hasNetwork(WelcomeActivity.this)) {
            if (isDisconnected()) {
                registerPending = true;
                AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_Ping", null, 0L);
                pingAndConnect();
            } else {
                registerDevice();
                AnalyticsReporter.sendLogEvent(this, "bind email", "输入账号密码完成后，点击继续按钮事件", null, 0L);
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_Network_Poor", null, 0L);
            FileUtils.showNetworkPoorDialog(this);
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 激活失败
     */
    public void onActivateFailed(int error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if ((-1 == error || 60021 == error) && NetworkUtils.isVpnActive()) {
            showMessageDialog(13);
        }
        Logger.logInfo("SetupPasswordActivity", "doActivateFailed");
    }

    /**
     * Both ids from the activation bundle must be positive; otherwise nothing happens. The
     * country's domain and phone code are saved to both the preference store and the settings
     * table before the local user is created with "1111" as password and hint.
     */
    public void onRegisterResult(Bundle activateBundle) {
        if (activateBundle == null) {
            return;
        }

        long userID = activateBundle.getLong("userID");
        long publicUserID = activateBundle.getLong("publicUserID");
        if (userID > 0 && publicUserID > 0) {
            userProfile.publicUserId = publicUserID;
            userProfile.userId = userID;
            Jucore.myUserId = userID;
            PreferenceStore.putString2("domainName", "" + country.domainName, this);
            PreferenceStore.putString2("phoneCode", "" + country.phoneCode, this);
            SettingTable.saveSetting("domainName", "" + country.domainName, this);
            SettingTable.saveSetting("phoneCode", "" + country.phoneCode, this);

            registerUser("1111", "1111");
        }
    }

    /**
     * The database is closed before the file restore replaces it; an empty or null backup name
     * does nothing.
     */
    public void restoreFromBackup() {
        if (!TextUtil.isEmpty(latestBackup)) {
            DatabaseHelper.instance.closeAll();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            FileUtils.restoreFromFile(this, latestBackup);
        }
    }

    public final void openRegionSelectionPage() {
        startActivity(new Intent(this, PrivateSelectRegionActivity.class));
        finish();
    }

    /**
     * saveFirstUser must succeed first, since it sets the current user id that the album,
     * document, temp and chat-setting steps read. It then resets local defaults, logs in with
     * presence 2, starts the background load that ends in handler message 5, and saves the super
     * password digest.
     */
    public final void registerUser(String password, String pwdHint) {
        userProfile.setRegion(country);
        if (saveFirstUser(password, pwdHint)) {
            saveFirstLoginRecord();
            createDefaultAlbums(UserSession.getInstance().getCurrentUserId());
            resetDocumentDir(UserSession.getInstance().getCurrentUserId());
            resetTempDir(UserSession.getInstance().getCurrentUserId());
            ChatPersonalSettings.insertDefault(this,
                    UserSession.getInstance().getCurrentUserId());

            MarketUtils.resetMarket(this);
            PreferenceStore.putBoolean2("directLogin", false, this);
            PreferenceStore.putBoolean2("enterValut", false, this);
            PreferenceStore.putInt2("audioNumber", 0, this);
            PreferenceStore.putString2("RegistTime",
                    DateUtil.formatDate(new Date(System.currentTimeMillis())), this);
            PreferenceStore.putBoolean2("showTip", false, this);

            LockScreenStore.clearLockScreen(this);
            LockScreenStore.insertDefaultLockScreens(this);

            LargeFileCrypto.ensureDir();

            LoginCmd loginCmd = new LoginCmd();
            loginCmd.enum_PRESENCE = 2;
            loginCmd.presenceMessage = "";
            userProfile.blocked = true;

            registerClient.Login(0L, 0, loginCmd);
            AnalyticsReporter.sendLogEvent(this, "Login", "Login", null, 0L);
            AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_Login", null, 0L);
            // The contact-upload user is recorded only when the profile has a mobile number.
            if (!TextUtil.isEmpty(userProfile.mobile)) {
                PreferenceStore.putInt2("uploadContactsUserId",
                        kexinData.getCurrentUserId(), this);
            }

            initDataAfterRegister();

            SuperPasswordHelper.saveDoubleMd5Password(password, registerClient);

            FileUtils.notifyRegistered(this);
        } else {
            AnalyticsReporter.sendLogEvent(this, "Register", "Register_SetupPassword_SaveFirstUser_Fail", null, 0L);
            Logger.logDebug("SetupPasswordActivity", "saveUser fail");
        }
    }

    /**
     * Receives client and worker results for the activity. Holding it through a SoftReference lets
     * the activity be collected, and messages arriving after it is gone or finishing are dropped.
     */
    public static class ActivityHandler extends Handler {
        public SoftReference<WelcomeActivity> activityRef;

        public ActivityHandler(WelcomeActivity activity) {
            activityRef = new SoftReference<WelcomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final WelcomeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Carries the code returned after registerDevice and starts activation with it.
                case 1:
                    int activeCode = msg.getData().getInt("returnedActiveCode");
                    DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_registerSuccess");
                    DtAnalytics.trackEvent("3yrioi", "adpromote_guide_registerSuccess");
                    activity.activateDevice(activeCode);
                    break;

                case 2:
                    // Activation results that arrive before activateDevice has run are ignored.
                    if (!activity.activating) {
                        return;
                    }

                    Bundle bundle = msg.getData();
                    int error = bundle.getInt("errorCode");
                    if (error == 0) {
                        DtAnalytics.trackEventNoLabel("register", "newUserRegister_activeDevice_success");
                        // A successful activation bundle is kept for onRegisterResult before super
                        // password setup starts; failures go to onActivateFailed.
                        activity.registerBundle = bundle;
                        activity.setupSuperPassword();
                    } else {
                        DtAnalytics.trackLabeledEvent("register", "newUserRegister_activeDevice_error",
                                String.valueOf(error));
                        activity.onActivateFailed(error);
                    }
                    break;

                // Sent by initDataAfterRegister once the session load ends.
                case 5:
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                    activity.startNextActivity();
                    break;

                // Both 16 and 19 end in handlePingFailure; 19 is also logged as a connect timeout.
                case 16:
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.dismissProgressDialog();
                    activity.handlePingFailure();
                    break;

                case 19:
                    AnalyticsReporter.sendLogEvent(activity, "Register", "Register_Connect_Timeout", null, 0L);
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.handlePingFailure();
                    break;

                case 100000:
                    ClientConnectedIndication clientConnectedInd = (ClientConnectedIndication) msg
                            .getData().getSerializable("connect");
                    // Result 0 means connected; only then does a pending registration continue
                    // with registerDevice, and the flag is cleared first so it runs once.
                    if (clientConnectedInd.result == 0) {
                        AnalyticsReporter.sendLogEvent(activity, "Register", "Register_Connect_Success", null, 0L);
                        DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_connectSuccess");
                        if (activity.registerPending) {
                            activity.registerPending = false;
                            activity.registerDevice();
                        }
                    } else {
                        DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_connectfailed");
                        AnalyticsReporter.sendLogEvent(activity, "Register", "Register_Connect_Fail",
                                String.valueOf(clientConnectedInd.result), 0L);
                    }
                    break;

                case 100002:
                    int errCode = msg.getData().getInt("errorCode");
                    Logger.logVerbose(TAG, "HandlerConstans.WHAT_OnPingResponse: errCode=" + errCode);
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                    // Ping errors -1, -2 and -99 count as failures; any other code only dismisses
                    // the progress dialog.
                    if (errCode == -1 || errCode == -2 || errCode == -99) {
                        AnalyticsReporter.sendLogEvent(activity, "Register",
                                "Register_Connect_Ping_Error", String.valueOf(errCode), 0L);
                        if (activity.isFinishing()) {
                            return;
                        }
                        activity.handlePingFailure();
                    }
                    break;

                // A registration failure closes the progress dialog and shows dialog 13.
                case 36:
                    DtAnalytics.trackEventNoLabel("guide_process", "adpromote_guide_registerFail");
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.dismissProgressDialog();
                    activity.showMessageDialog(13);
                    break;

                // Sent by initDataAfterLocalLogin; the RSA keys are loaded and initialised before
                // region selection opens.
                case 37:
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                    CryptoManager cryptoManager = new CryptoManager();
                    cryptoManager.loadRSAKeys(activity);
                    cryptoManager.initKeys(activity);
                    activity.openRegionSelectionPage();
                    break;

                default:
                    break;
            }
        }
    }
}
