/*
 * A settings menu screen that opens the app's other settings screens, logs the user out, clears
 * chat and album history, and starts cloud backup. Each onResume reloads the account state into
 * the views, registers cookieReceiver and a Jucore callback that both feed mainHandler, and
 * onPause removes both again. Cloud backup uses setting values, receiver results and the handler's
 * 601 and 602 cases, then goes to a subscribe, choose or expired screen. History clearing runs on
 * a worker thread and posts message 12 back to mainHandler, which shows the result dialog on the
 * UI thread.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsReporter;
import app.analytics.EventPath;
import app.analytics.PurchaseEventPath;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SecretaryDao;
import app.telvivex.db.SettingTable;
import app.telvivex.db.SuccessLoginStore;
import app.chat.groupsend.SendMsgUtil;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import lockscreen.RssLauncher;
import app.promo.ReminderManager;
import app.premium.util.PremiumFeatures;
import app.sync.tasks.CloudKeyUploadThread;
import app.session.ActivityStack;
import app.session.UserSession;
import app.model.CloudKeyHandler;
import app.cloud.quota.BackupUtils;
import app.crypto2.Md5Hasher;
import app.download.MessageSender;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import app.telvivex.gift.PhoneNumberGiftController;
import user.profile.UserProfile;
import app.config.NotificationHelper;
import app.config.StateHolder;
import app.config2.StorageConfig;
import app.superpassword.SuperPasswordHelper;
import j.a.a.g.model.EmptyTask;
import app.backup.db.CloudPackageStore;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.BitmapUtils;
import app.util.ChannelAddressReader;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.help.HelpActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Handles the clicks of every row that initViews and initRecommendAndAds register with this as
 * listener, so a new row needs both a setOnClickListener call there and a case in onClick.
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Filled by initViews and given its image by loadAvatar on each resume.
     */
    public ImageView avatarView;
    /**
     * Set by loadUserState from the session's settings store, so it is only usable after the first
     * onResume.
     */
    public UserProfile accountProfile;
    /**
     * All these rows are looked up in initViews and initRecommendAndAds; icon360Layout is only
     * looked up when an ad source is set, so it stays null otherwise.
     */
    public RelativeLayout advancedLayout,//高级版本UI
            rateLayout,//给我们評價
            inviteLayout,//邀請朋友
            feedbackLayout,//反馈
            aboutLayout,//关于
            testAlbumLayout,
            clearHistoriesLayout,
            securityLayout,
            notificationLayout,
            appearanceLayout,
            recommendLayout,
            advertiseLayout,
            icon360Layout;
    /**
     * Session object from UserSession.getOrCreate, refreshed on every onResume and reset field by
     * field in logout.
     */
    public UserSession userData;
    /**
     * Cached in onCreate and fetched again in logout; onResume and onPause register and unregister
     * the client callback on it.
     */
    public Jucore jucore;


    public Button logoutButton;//退出

    /**
     * Recreated by loadUserState on each resume; showDialog and dismissDialog check for null, so
     * they do nothing before the first resume.
     */
    public LoadingDialog loadingDialog23;

    /**
     * Codes passed to PremiumDialogs.showSuperPasswordDialog to pick which dialog it shows; the
     * backup row and its key path pass 16 directly instead of a named field.
     */
    public final int historyClearedDialogCode = 7;
    public final int retryLoginDialogCode = 8;
    public final int hoursLockedDialogCode = 9;

    /**
     * Result of resolveUserRole for the current user; 0 shows the backup row, and 0 with
     * isCloudEnabled or 1 lead to the finer unbind icon check in loadUserState.
     */
    public int backupStatus;
    /**
     * Despite the name, this holds the string setting stored under PreferenceStore.bindedEmail;
     * when it is empty and a super password is set, the backup row opens the link email guide.
     */
    public String secureCookie;
    public RelativeLayout backupLayout;

    public TextView telviVexText;

    /**
     * Filled from the extra_left_time extra when verification fails with code 80853, and passed on
     * in the dialog bundle.
     */
    public int superpasswordLeftTimes;
    /**
     * Remaining lock time in whole hours, rounded up from the seconds in extra_left_hour, for the
     * code 80866 dialog.
     */
    public int superpasswordLeftHours;
    public ImageView notificationBadge;

    public ImageView unbindIcon;
    /**
     * Read from the hasSuperPassword setting; used for the unbind icon and to decide whether the
     * backup row shows the cloud storage guide.
     */
    public boolean isCloudEnabled;
    public TextView cloudNewText;
    public ImageView helpIcon;
    public TextView advancedText;
    public ImageView promoIcon;

    /**
     * Tags the CloudPlanSubscribeActivity launch so onActivityResult can recognise the purchase
     * result.
     */
    public final int cloudRequestCode = 101;

    /**
     * Picks the advanced row title from the purchase state; it runs from loadUserState, so the
     * title follows a purchase made on another screen once this one resumes.
     */
    public final void updateAdvancedTitle() {
    	boolean isPremium = PremiumFeatures.isPremiumPurchased();
        if (isPremium) {
            advancedText.setText(R.string.gift_premium_advance);
        } else {
            advancedText.setText(R.string.advan_ver_title);
        }
    }

    /**
     * Clear Chat and Album data,camera
     */
	public void clearChatAndAlbumData() {
		// Runs on the worker thread started by the clear confirmation in showPromptDialog. Call
		// logs go first. Each group's message ids are sent out before the group rows are deleted,
		// because syncGroupMessages needs the group's id and groupId from those rows.
		CallLogDao.deleteByAuthorityId(this, UserSession.getInstance().getCurrentUserId());
		// 删除群聊
		List<ChatGroup> groups = ChatGroupTable.getAllGroups();
		for (ChatGroup group : groups) {
			syncGroupMessages(group);
		}
		ChatGroupTable.deleteByAuthority(this, UserSession.getInstance().getCurrentUserId());

		// 删除原图文件
		ArrayList<AlbumData> imageAlbums = AlbumDataTableOperation.listOwnType2Albums(this);
		// For each album, title holds the full image path; the small copy's path is made by
		// replacing every "fcompress" with "scompress", e.g. "/x/fcompress/a.jpg" becomes
		// "/x/scompress/a.jpg". An empty path skips the file deletes, but the row is still
		// deleted, keyed by String.valueOf(album.type) rather than by path.
		for (int j = 0; j < imageAlbums.size(); j++) {
			AlbumData album = imageAlbums.get(j);
			String filePath = album.title;
			if (!TextUtil.isEmpty(filePath)) {
				String smallPath = filePath.replace("fcompress", "scompress");// 小图文件
				File file = new File(filePath);
				File file2 = new File(smallPath);
				FileUtils.deleteFile(file);
				FileUtils.deleteFile(file2);
			}
			AlbumDataTableOperation.deleteAlbumData(String.valueOf(album.type), this);
		}
		// Empties the local list once all its albums are processed.
		imageAlbums.clear();

		// 删除camera originalfile
		ArrayList<AlbumData> cameraAlbums = AlbumDataTableOperation.listOwnType5Albums(this);
		// Same file and row removal as above, for the camera album list.
		for (int j = 0; j < cameraAlbums.size(); j++) {
			AlbumData cameraAlbum = cameraAlbums.get(j);
			String filePath = cameraAlbum.title;
			if (!TextUtil.isEmpty(filePath)) {
				String smallPath = filePath.replace("fcompress", "scompress");// 小图文件
				File file = new File(filePath);
				File file2 = new File(smallPath);
				FileUtils.deleteFile(file);
				FileUtils.deleteFile(file2);
			}
			AlbumDataTableOperation.deleteAlbumData(String.valueOf(cameraAlbum.type), this);
		}

		// Private history is removed by the current user id as a string, unlike the call log and
		// group deletes, which take the numeric id.
		PrivateHistoryTableOperation.deleteHistoryByUser(String.valueOf(UserSession.getInstance().getCurrentUserId()));
		//删除秘书的通通
		SecretaryDao.deleteAll(this);
		// Tells other screens to refresh their bottom counters now that the data is gone, and then
		// removes every notification this app has posted.
		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT,this);
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

    /**
     * Must run after initViews because it writes unbindIcon, backupLayout, cloudNewText and
     * advancedText. Worked cases for the unbind icon: status 0 without cloud, or status 2, shows
     * it; status 1 with a super password and empty secureCookie shows it; status 1 with a super
     * password and a non-empty secureCookie hides it; status 1 without a super password hides it.
     */
    public final void loadUserState(){
        userData = UserSession.getOrCreate(this);
        accountProfile = userData.getSettingsStore();
        backupStatus = UserSession.getInstance().resolveUserRole(userData.getCurrentUser(),this);
        secureCookie = SettingTable.getStringSetting(PreferenceStore.bindedEmail,this);
        isCloudEnabled = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword,this);

        if((backupStatus == 0 && isCloudEnabled) || backupStatus == 1){
            if(SuperPasswordHelper.isSuperPasswordSet() && TextUtil.isEmpty(secureCookie)){
                unbindIcon.setVisibility(View.VISIBLE);
            }else{
                unbindIcon.setVisibility(View.GONE);
            }
        }else{
            unbindIcon.setVisibility(View.VISIBLE);
        }

        updateAdvancedTitle();


        // The backup row exists only for status 0; every other status hides it.
        if(backupStatus == 0){
            backupLayout.setVisibility(View.VISIBLE);
        }else{
            backupLayout.setVisibility(View.GONE);
        }

        // A fresh dialog on each resume replaces the previous one, so showDialog and dismissDialog
        // always act on the latest instance.
        loadingDialog23 = new LoadingDialog(this);

        // The "new" label stays visible until the backup row click stores clickInCloudStorageView
        // as true.
        boolean clickSetting = SettingTable.getBooleanSetting(PreferenceStore.clickInCloudStorageView, this);
        if (!clickSetting) {
            cloudNewText.setVisibility(View.VISIBLE);
        }else{
            cloudNewText.setVisibility(View.GONE);
        }

    }

    /*
     * broadcast that receive serverUrl ,secureCookie
     */
    public BroadcastReceiver cookieReceiver = new BroadcastReceiver() {
        // Registered for three actions by registerCookieReceiver. Each branch reads errCode with a
        // default of -1, so a missing extra counts as failure and only 0 goes on.
        @Override
        public void onReceive(Context context, Intent intent) {
            // On success, secureCookie is read again from settings and a CloudKeyUploadThread is
            // started with it.
            if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (0 == errCode) {
                    secureCookie = SettingTable.getStringSetting(PreferenceStore.bindedEmail, MoreActivity.this);

                    new CloudKeyUploadThread(MoreActivity.this, UserSession.getInstance().getSlideshowSettings, secureCookie).start();
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                // On success, the session cookie is stored and StorageConfig is filled before
                // message 601 is sent at the end, so the 601 case sees the key, URL and
                // secureCookie already set.
                int errCode = intent.getIntExtra("errCode", -1);
                if (0 == errCode) {
                    String cookie = UserSession.getInstance().loadContacts;
                    AccountHelper.saveString(MoreActivity.this, cookie);
                    Message msg = mainHandler.obtainMessage();
                    msg.what = 601;
                    msg.obj = UserSession.getInstance().thumbnailBytes;
                    // The session's thumbnailBytes are stored as URL-safe Base64 with no line
                    // breaks, both in StorageConfig.sdcardRoot and in settings under
                    // cloudEncryptKeyName; the backup row later reads them back from there.
                    StorageConfig.sdcardRoot = Base64.encodeToString(UserSession.getInstance().thumbnailBytes, Base64.NO_WRAP | Base64.URL_SAFE);
                    SettingTable.saveSetting(StorageConfig.cloudEncryptKeyName, StorageConfig.sdcardRoot, MoreActivity.this);
                    Logger.logInfo("CloudKeyAccessManager", "获取cloud aes key");

                    // The MD5 digest of the same bytes is always 16 bytes, which this Base64 form
                    // turns into 24 characters ending in "==", since URL_SAFE alone keeps the
                    // padding.
                    Md5Hasher md5 = new Md5Hasher();
                    byte[] md5Result = md5.md5(UserSession.getInstance().thumbnailBytes);
                    StorageConfig.internalRoot = Base64.encodeToString(md5Result, Base64.NO_WRAP | Base64.URL_SAFE);
                    StorageConfig.cloudSecureCookie = secureCookie;
                    StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, MoreActivity.this);
                    mainHandler.sendMessage(msg);
                }
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                showDialog();
                if (0 == errCode) {
                    String cookie = intent.getStringExtra("extra_user_secure_cookie");
                    AccountHelper.saveString(context, cookie);

                    String cloudUrl = intent.getStringExtra("extra_user_space_url");
                    if (cloudUrl != null) {
                        SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, cloudUrl, context);
                    }

                    CloudKeyHandler handler = new CloudKeyHandler(MoreActivity.this, mainHandler, secureCookie);
                    handler.handleKeyInfo(cookie);

                }
            } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())){
                // The bundle is only used by the failure dialogs below.
                Bundle bundle = new Bundle();
                int code = intent.getIntExtra("errCode", -1);

                // On success, the cookie is stored, kept in the session, and split on literal
                // dots; e.g. "a.b.c" gives three parts in languageCodes. The space URL is saved
                // only when the extra is present, and then CloudKeyHandler gets mainHandler for
                // its result.
                if(0 == code){
                    showDialog();
                    String cookie = intent.getStringExtra("extra_cookie");
                    AccountHelper.saveString(context, cookie);

                    UserSession.getInstance().loadContacts = cookie;
                    String[] languageCodes = cookie.split("\\.");
                    UserSession.getInstance().languageCodes = languageCodes;
                    String cloudUrl = intent.getStringExtra("extra_user_space_url");
                    if (cloudUrl != null) {
                        SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, cloudUrl, context);
                    }

                    CloudKeyHandler handler = new CloudKeyHandler(MoreActivity.this, mainHandler, secureCookie);
                    handler.handleKeyInfo(cookie);
                }else{
                    // Other failure codes show nothing.
                    switch(code){
                        case 80853:
                            // Worked cases: 3 or more tries left picks historyClearedDialogCode, 1
                            // or 2 picks retryLoginDialogCode, and 0 or a missing extra (-1) shows
                            // no dialog.
                            superpasswordLeftTimes = intent.getIntExtra("extra_left_time",-1);
                            bundle.putInt("superpasswordTryLoginleftTimes", superpasswordLeftTimes);
                            if(superpasswordLeftTimes >= 3){
                                PremiumDialogs.showSuperPasswordDialog(historyClearedDialogCode, MoreActivity.this, bundle);
                            }else if(superpasswordLeftTimes >= 1){
                                PremiumDialogs.showSuperPasswordDialog(retryLoginDialogCode, MoreActivity.this, bundle);
                            }
                            break;
                        case 80866:
                            // Seconds are turned into whole hours, rounded up: 5400 gives 1.5 and
                            // then 2, 3600 gives 1, and a missing extra (-1) gives 0.
                            superpasswordLeftHours = (int)Math.ceil(intent.getIntExtra("extra_left_hour",-1) / 3600d);
                            bundle.putInt("leftSuperpasswordLoginHours",superpasswordLeftHours);
                            PremiumDialogs.showSuperPasswordDialog(hoursLockedDialogCode, MoreActivity.this, bundle);
                            break;

                    }
                }
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor while the activity is built, so it runs on
     * the main thread's looper; it is handed to MyClientInstCallback, CloudKeyHandler, the clear
     * worker thread and cookieReceiver. Case 2 logs out, 16 shows a timeout notice, 12 reports a
     * finished history clear, and 601 and 602 end the cloud key loading.
     */
    public Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2:
                logout();
                break;
            case 16:
                MessageDialog timeOutDialog = new MessageDialog(MoreActivity.this);
                timeOutDialog.setTitle(R.string.timeout_title);
                timeOutDialog.setMessage(R.string.timeout_content);
                timeOutDialog.setSingleButton(R.string.ok, null);
                timeOutDialog.show();
                break;
            case 12:
                Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
                intent.setPackage(MoreActivity.this.getPackageName());
                UserSession.getInstance().getAppContext().sendBroadcast(intent);
                showPromptDialog(7);
                break;
            case 601:
                dismissDialog();
                String str = getCloudProductId();
                if (!TextUtil.isEmpty(str)) {
                    Intent intent1 = new Intent(MoreActivity.this, CloudOperationChooseActivity.class);
                    intent1.putExtra("productId", str);
                    startActivity(intent1);
                } else {
                    Intent cloudIntent = new Intent(MoreActivity.this, CloudPlanSubscribeActivity.class);
                    startActivityForResult(cloudIntent, cloudRequestCode);
                }
                break;
            case 602:
                dismissDialog();
                ToastUtils.showToast(MoreActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                break;
            }
        }
    };

    /**
     * Called on every onResume and paired with the unregister in onPause. From API 33 the receiver
     * is registered as not exported, so only broadcasts from inside the app reach it; older
     * versions register it without the flag.
     */
    public final void registerCookieReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cookieReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cookieReceiver, intentFilter);
        }
    }

    /**
     * The recommend row is hidden for the listed channels and for an empty channel name, and shown
     * otherwise. The ad row is hidden when AdActivity.defaultSource is empty or matches
     * channelHiCloud. Otherwise the icon row gets a click handler that opens a download link for
     * the matching source in a view intent, and it is made visible only for the channel91 or
     * channel91Android sources.
     */
    public final void initRecommendAndAds() {
        recommendLayout = (RelativeLayout) findViewById(R.id.setting_recommand_relativelayout);
        recommendLayout.setOnClickListener(this);

        String channel = FileUtils.getChannel(this).toLowerCase();

        if (channel.equals("opera") || channel.equals("sanxing") || channel.equals("googleplay") || "".equals(channel)) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
        }
        advertiseLayout = (RelativeLayout) findViewById(R.id.setting_advertise_relativelayout);

        if ("".equals(AdActivity.defaultSource) || AdActivity.channelHiCloud.equals(AdActivity.defaultSource)) {
            advertiseLayout.setVisibility(View.GONE);
        } else {
            icon360Layout = (RelativeLayout) findViewById(R.id.setting_360_icon_relativelayout);

            icon360Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AdActivity.defaultSource.equals(AdActivity.channel91) || AdActivity.defaultSource.equals(AdActivity.channel91Android)) {
                        Uri uri = Uri.parse("http://dl.sj.91.com/business/91soft/91assistant_Andphone181.apk");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } else if (AdActivity.defaultSource.equals(AdActivity.channel360)) {
                        Uri uri = Uri.parse("http://down.360safe.com/360mobilemgr/360box_web.apk");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }

                }
            });

            if (AdActivity.defaultSource.equals(AdActivity.channel91)) {
                icon360Layout.setVisibility(View.VISIBLE);
            } else if (!AdActivity.defaultSource.equals(AdActivity.channel360) && AdActivity.defaultSource.equals(AdActivity.channel91Android)) {
                icon360Layout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Must run after setContentView, because every lookup here reads from the inflated setting
     * layout.
     */
    public final void initViews() {
        advancedText = (TextView)findViewById(R.id.setting_advanced_textview);
        logoutButton = (Button) findViewById(R.id.setting_logout_button);
        logoutButton.setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.setting_personal_imageview);

        helpIcon = (ImageView) findViewById(R.id.more_help_iv);
        helpIcon.setOnClickListener(this);

        securityLayout = (RelativeLayout) findViewById(R.id.setting_security_relativelayout);
        securityLayout.setOnClickListener(this);
        feedbackLayout = (RelativeLayout) findViewById(R.id.setting_feedback_relativelayout);
        feedbackLayout.setOnClickListener(this);
        inviteLayout = (RelativeLayout) findViewById(R.id.setting_invite_relativelayout);
        inviteLayout.setOnClickListener(this);
        rateLayout = (RelativeLayout) findViewById(R.id.setting_rate_relativelayout);
        rateLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) findViewById(R.id.setting_about_relativelayout);
        aboutLayout.setOnClickListener(this);
        testAlbumLayout = (RelativeLayout) findViewById(R.id.setting_testalbum_relativelayout);
        testAlbumLayout.setOnClickListener(this);
        clearHistoriesLayout = (RelativeLayout) findViewById(R.id.setting_clearhistories_relativelayout);
        clearHistoriesLayout.setOnClickListener(this);
        notificationLayout = (RelativeLayout) findViewById(R.id.setting_notification_relativelayout);
        notificationLayout.setOnClickListener(this);
        appearanceLayout = (RelativeLayout) findViewById(R.id.setting_appearance_relativelayout);
        appearanceLayout.setOnClickListener(this);

        advancedLayout = (RelativeLayout) findViewById(R.id.setting_advanced_relativelayout);
        advancedLayout.setOnClickListener(this);

        backupLayout = (RelativeLayout) findViewById(R.id.setting_backup_relativelayout);
        backupLayout.setOnClickListener(this);

        advancedLayout = (RelativeLayout) findViewById(R.id.setting_rl_private_number);
        advancedLayout.setOnClickListener(this);

        telviVexText = (TextView) findViewById(R.id.tv_private);
        notificationBadge = (ImageView) findViewById(R.id.setting_notification_wurao_iv);
        unbindIcon = (ImageView) findViewById(R.id.setting_personal_unbind_iv);
        cloudNewText = (TextView) findViewById(R.id.setting_cloud_new_textview);
        promoIcon = (ImageView) findViewById(R.id.setting_private_promo_iv);
    }

    /**
     * When the base class reports the app is not initialized, onCreate returns before the layout
     * is set and before jucore is cached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        jucore = Jucore.getInstance();
        initViews();
        initRecommendAndAds();
    }

    /**
     * Only calls through to the base class; the early return has nothing after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!super.isAppInitialized()) {
            return;
        }
    }

    /**
     * Undoes what onResume set up. unregisterReceiver throws when the receiver is not registered,
     * and that exception is swallowed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
        try {
            unregisterReceiver(cookieReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * The order matters: loadUserState sets accountProfile and the loading dialog before
     * loadAvatar and the receiver results use them. The client callback gets mainHandler so its
     * messages reach the handler cases.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        loadUserState();
        registerCookieReceiver();

        SoftInputUtil.hideKeyboard(this);

        loadAvatar();

        if (ReminderManager.shouldShowCommentDialog()) {
            ReminderManager.showCommentDialog(this);
        }
        MyClientInstCallback clientInst = new MyClientInstCallback(this);
        clientInst.registHandler(mainHandler);
        jucore.registInstCallback(clientInst);


        telviVexText.setText(R.string.private_item_number);

        // The promo icon is shown only when the current user has no private numbers.
        int count = TelviVexTableOperation.countPrivateNumbers(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        if (count == 0) {
            promoIcon.setVisibility(View.VISIBLE);
        } else {
            promoIcon.setVisibility(View.GONE);
        }

        // A true result from needNotification hides the notification badge, and a false one shows
        // it.
        boolean guideNotification =  new NotificationHelper().needNotification("", 6);
        if(guideNotification){
            notificationBadge.setVisibility(View.GONE);
        }else{
            notificationBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears notifications and documents, disconnects the Jucore client, resets the session flags
     * and data, and stores 0 as currentUserId. After that every activity on the stack is finished,
     * and the sign-in screen is started, unless RssLauncher returns a launch intent, which is then
     * used instead.
     */
    private void logout() {
        Logger.logInfo("appStatus", "logout");
        if (null != GenericService.notificationManager) {
            GenericService.notificationManager.cancelAll();    //清除所有status的notification
        }
        PrivateDocUtils.resetDocuments(userData.getCurrentUserId());
        EmptyTask task = new EmptyTask();
        task.run();
        jucore = Jucore.getInstance();
		FirebaseCrashlytics.getInstance().log("MoreActivity Disconnect");
        jucore.getClientInstance().Disconnect();

        userData.isSecondaryNumber = 0;
        userData.hasVerifiedNumber = false;
        userData.isLandscape = false;
        userData.isInitialized = false;
        userData.isPremium = false;
        userData.clearAllData(false);
        // 在SP存储userId为0
        PreferenceStore.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();

        Intent intent = new Intent(MoreActivity.this, SignInActivity.class);
        Intent rssIntent = RssLauncher.buildLaunchIntent(MoreActivity.this);
        if(rssIntent!=null){
        	intent = rssIntent;
        }
        this.startActivity(intent);
    }

    /**
     * ClickDebounce drops a click that follows the previous one too quickly, so one tap never
     * opens a screen twice.
     */
    @Override
    public void onClick(View v) {
        if (ClickDebounce.isFastDoubleClick()){
            return;
        }

        switch (v.getId()) {
            case R.id.more_help_iv:
            case R.id.more_help_rl:
                Intent intentHelp = new Intent();
                intentHelp.setClass(MoreActivity.this, HelpActivity.class);
                startActivity(intentHelp);
                break;
            case R.id.setting_security_relativelayout:
                Intent intent = new Intent();
                intent.setClass(this, SecuritySettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_appearance_relativelayout:
                Intent appearanceIntent = new Intent();
                appearanceIntent.setClass(this, AppearanceActivity.class);
                startActivity(appearanceIntent);
                break;

            // The purchase path prefix is set before the launch so the purchase screen's events
            // are tied to this menu.
            case R.id.setting_advanced_relativelayout:
            	 	PurchaseEventPath.setPathPrefix("pfBuy_from_more");
                    Intent intentFour = new Intent(this, AdvancedVersionActivity.class);
                    AppInstallUtil.isVaultPackage(this);
                    startActivity(intentFour);
                    
                break;
            case R.id.setting_notification_relativelayout:// 通知
                Intent intentNotification = new Intent();
                intentNotification.setClass(this, NotificationsActivity.class);
                startActivity(intentNotification);
                break;
            case R.id.setting_recommand_relativelayout:
                Intent intentThree = new Intent(this, RecommendAppActivity.class);
                startActivity(intentThree);
                break;

            // An empty rate address does nothing; otherwise the package name inside the address is
            // replaced with this app's package before it is opened.
            case R.id.setting_rate_relativelayout:// 给我们评价
                String marketChannel = FileUtils.getChannel(this);
                String rateUrl = new ChannelAddressReader().getRateAddress(this, marketChannel);
                if (!"".equals(rateUrl)) {
                    rateUrl = rateUrl.replace("ws.cysano.exim", getPackageName());
                    Uri uri = Uri.parse(rateUrl);
                    Intent intentRate = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intentRate);
                }
                break;

            case R.id.setting_feedback_relativelayout:
                Intent intentIssueType = new Intent();
                intentIssueType.setClass(MoreActivity.this, IssueTypeActivity.class);
                startActivity(intentIssueType);
                break;

            case R.id.setting_about_relativelayout:
                Intent intentAbout = new Intent();
                intentAbout.setClass(this, HelpAndAboutActivity.class);
                startActivity(intentAbout);
                break;

            case R.id.setting_testalbum_relativelayout:

                Intent intentFive = new Intent(this, TempMainUI.class);
                startActivity(intentFive);
                break;

            // MessageSender.resumeAll runs before the logout flow starts.
            case R.id.setting_logout_button:
                MessageSender.resumeAll();
                onLogoutClicked();
                break;
            // Clearing is offered only when BackupUtils reports no unsynced data; otherwise the
            // click is just logged.
            case R.id.setting_clearhistories_relativelayout:
                if (!BackupUtils.hasUnsyncedData(this)) {
                    showPromptDialog(1);
                }else {
                    Logger.logInfo("MoreActivity","inBackupRestoreProcess");
                }
                break;


            case R.id.setting_personal_relativelayout:
                Intent intentTwo = new Intent(this, MyAccountActivity.class);
                startActivity(intentTwo);
                break;
            // Worked paths: with a super password set and secureCookie empty, the link email guide
            // opens. With no super password, if isCloudEnabled is false or the guide check fails,
            // the cloud storage guide opens with everyShow true. Any other case goes on to the key
            // check below.
            case R.id.setting_backup_relativelayout:
                if(SuperPasswordHelper.isSuperPasswordSet()){
                    if(TextUtil.isEmpty(secureCookie)){
                        Intent cloudIntent = new Intent(this, GuidePageLinkEmailActivity.class);
                        startActivity(cloudIntent);
                        break ;
                    }
                }else if(!isCloudEnabled || !GuideManager.shouldShowCloudStorageGuide()){
                    Intent cloudStorageGuideIntent = new Intent(this, GuidePageCloudStorageActivity.class);
                    cloudStorageGuideIntent.putExtra("everyShow",true);
                    startActivity(cloudStorageGuideIntent);
                    dismissDialog();
                    break;
                }

                // Reaching this point counts as a visit, which hides the "new" label on the next
                // loadUserState.
                SettingTable.saveBooleanSetting(PreferenceStore.clickInCloudStorageView, true, MoreActivity.this);

                // The encryption key is reloaded from settings into StorageConfig.sdcardRoot, so a
                // value stored by an earlier SET_SPACEURL result is reused without a new request.
                String cloudSpaceUrl = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, MoreActivity.this);
                StorageConfig.sdcardRoot = SettingTable.getStringSetting(StorageConfig.cloudEncryptKeyName, MoreActivity.this);


                // With both the URL and the key stored, a product id shows that a plan exists.
                // Remaining time of 0 or less opens the expired screen, and a positive time opens
                // the operation chooser. With no product id, the subscribe screen opens for a
                // result.
                if (!TextUtil.isEmpty(cloudSpaceUrl) && !TextUtil.isEmpty(StorageConfig.sdcardRoot)) {
                    StorageConfig.cloudSecureCookie = secureCookie;
                    StorageConfig.emptyTextOne = cloudSpaceUrl;
                    String productId = getCloudProductId();
                    if (!TextUtil.isEmpty(productId)) {
                        if(CloudPackageStore.getPrefLong(MoreActivity.this, PreferenceStore.cloudPackageLeftTime) <= 0L){
                            Intent intent1 = new Intent(MoreActivity.this, CloudBackupExpiredActivity.class);
                            startActivity(intent1);

                        }else{
                            Intent intent1 = new Intent(MoreActivity.this, CloudOperationChooseActivity.class);
                            intent1.putExtra("productId", productId);
                            startActivity(intent1);
                        }
                    } else {
                        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "enter_buy_cloud_storage_view", null, 0L);
                        Intent cloudIntent = new Intent(MoreActivity.this, CloudPlanSubscribeActivity.class);
                        startActivityForResult(cloudIntent, cloudRequestCode);
                    }
                } else {
                    // Without a stored URL and key, a stored cookie is passed to CloudKeyHandler
                    // behind the loading dialog. If handleKeyInfo returns false, or no cookie is
                    // stored, the dialog closes and super password dialog 16 is shown.
                    String cookie = AccountHelper.getStoredString(this);
                    if (cookie != null) {
                        showDialog();
                        CloudKeyHandler handler = new CloudKeyHandler(MoreActivity.this, mainHandler, secureCookie);
                        boolean received = handler.handleKeyInfo(cookie);
                        if (!received) {
                            Logger.logInfo("MoreActivity", "random key null . dialog again .Let user set again");
                            dismissDialog();
                            PremiumDialogs.showSuperPasswordDialog(16, MoreActivity.this,null);
                            break;
                        }

                    } else {
                        PremiumDialogs.showSuperPasswordDialog(16, MoreActivity.this,null);
                    }
                }
                break;
            // Nothing opens while PhoneNumberGiftController is busy; the method returns after the
            // toast.
            case R.id.setting_rl_private_number:
                if(!PhoneNumberGiftController.getInstance().isIdle()){
                    Logger.logInfo("MoreActivity","can not enter TelviVex");
                    Toast.makeText(this,getString(R.string.Key_7000),Toast.LENGTH_SHORT).show();
                    return ;
                }
                EventPath.setPathPrefix("ppnBuy_from_more");
                AnalyticsReporter.sendLogEvent(this, "Private Number", "点击私密号码行事件(更多)", null, 0L);
                boolean hasActiveTelviVex = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(UserSession.getInstance().getCurrentUserId()));
                // If the user has no active number and the feature is reported as supported, the
                // click ends here. Otherwise guideNone is set before the manager screen opens.
                if (!hasActiveTelviVex && TelviVexUtil.isFeatureSupported(this)) {
                    break;
                }
                GuideKeys.guideNone = GuideKeys.moreProfileGiftEnterBuyNumber;
                Intent privatNumberIntent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
                startActivity(privatNumberIntent);
                break;
            default:
                break;
        }
    }

	/**
	 * On the first logout while the general setting's enabled flag is on, the flag is cleared,
	 * "logout_first" is stored as "false", and dialog 6 asks first; its button then calls logout.
	 * Later logouts skip the dialog.
	 */
	public void onLogoutClicked() {
		StateHolder generalSettings = userData.getGeneralSettings();
		if (generalSettings.enabled) {
			generalSettings.enabled = false;
			PreferenceStore.putString2("logout_first", "false", this);
			showPromptDialog(6);
		} else {
			logout();
		}
	}

	/**
	 * The default drawable is used when there is no photo path or the bitmap cannot be loaded;
	 * otherwise the photo is shown rounded.
	 */
	public final void loadAvatar() {
		String cartoonPath = accountProfile.photoPath;
		if (!TextUtil.isEmpty(cartoonPath)) {
			Bitmap bitmap = accountProfile.getPhotoBitmap();
			if (bitmap != null) {
				avatarView.setImageBitmap(BitmapUtils.toRoundedBitmap(bitmap, 2000));
			} else {
				avatarView.setImageResource(R.drawable.contact_friend_bg);
			}
		} else {
			avatarView.setImageResource(R.drawable.contact_friend_bg);
		}
	}

    /**
     * Skips a second show and any show while the activity is finishing, because showing a dialog
     * for a finishing activity can fail.
     */
    public final void showDialog() {
        if (loadingDialog23 != null
                && !loadingDialog23.isShowing() && !MoreActivity.this.isFinishing()) {
            loadingDialog23.show();
        }
    }

	/**
	 * Dismisses only a showing dialog of a live activity, so calling it twice, as the 601 path and
	 * the key failure path can, is harmless.
	 */
	public final void dismissDialog() {
		if (loadingDialog23 != null && loadingDialog23.isShowing() && !MoreActivity.this.isFinishing()) {
			loadingDialog23.dismiss();
		}
	}

    /**
     * Reacts only to a successful return from the subscribe screen and only when a product id is
     * now stored. The event name appends that id, e.g. product "p1" gives
     * "buy_ok_cloud_storage_p1".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == cloudRequestCode && resultCode == RESULT_OK) {
            String cloudProductId = getCloudProductId();
            if (TextUtil.isEmpty(cloudProductId)) {
                return ;
            }
            AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "buy_ok_cloud_storage_" + cloudProductId, null, 0L);
            Intent intent1 = new Intent(MoreActivity.this, CloudOperationChooseActivity.class);
            intent1.putExtra("productId", cloudProductId);
            startActivity(intent1);
        }
    }

    /**
     * An empty result means no cloud plan, which the 601 case, the backup row and onActivityResult
     * all read as a cue to offer the subscribe screen.
     */
    public final String getCloudProductId(){
        return CloudPackageStore.getProductId(this);
    }

    /**
     * Groups of type 9 or 10 and null groups are skipped. Worked split: own message 5, messages 6
     * and 7 from sender "x", and message 8 from "y" give sender list [5] and map {x:[6,7], y:[8]}.
     * The map is sent first, then the sender list with the group id. groupId must be a decimal
     * long, because Long.parseLong throws otherwise.
     */
    public final void syncGroupMessages(ChatGroup group) {
		if (group != null) {
			if (9 == group.groupType || 10 == group.groupType) {
				return;
			} else {
				List<ChatGroupMessage> msg = ChatGroupMessageTableOperation.getMessagesByChatGroupId(this, group.id);
				List<Long> senderJucoreMsgId = new ArrayList<Long>();
				HashMap<String, ArrayList<Long>> syncpMsgIds = new HashMap<String, ArrayList<Long>>();
				for (ChatGroupMessage m : msg) {
					if (1 == m.isSelf) {
						senderJucoreMsgId.add(m.jucoreMsgId);
					} else {
						if (syncpMsgIds.containsKey(m.kexinId)) {
							syncpMsgIds.get(m.kexinId).add(m.jucoreMsgId);
						} else {
							ArrayList<Long> value = new ArrayList<Long>();
							value.add(m.jucoreMsgId);
							syncpMsgIds.put(m.kexinId, value);
						}
					}
				}

				SendMsgUtil.sendDeleteBatches(syncpMsgIds);
				long groupId = 0;
				groupId = Long.parseLong(group.groupId);
				SendMsgUtil.sendSenderDelete(groupId, senderJucoreMsgId, group.groupType);
			}
		}
    }

	/**
	 * Case 1 asks before clearing. On confirm, login records are removed and unread call counts
	 * are zeroed on the friend objects. Then clearChatAndAlbumData runs on a new thread, which
	 * posts 12, so dialog 7 appears on the main thread after the work is done. Case 6 warns before
	 * logout and logs out on OK.
	 */
	public void showPromptDialog(int dialogType) {
    	switch (dialogType) {
	    	case 1:// 清空聊天和相册确认dialog
				MessageDialog promptDialog23 = new MessageDialog(this);
				promptDialog23.setTitle(R.string.loginfailedlist_activity_dialog_clean_title);
				promptDialog23.setMessage(R.string.loginfailedlist_activity_dialog_clean_message);
	    		promptDialog23.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FailedLoginStore.clearFailedLogins(MoreActivity.this);
						SuccessLoginStore.deleteSuccessLogins(UserSession.getInstance().getCurrentUserId(),MoreActivity.this);
                        List<Friend> friends = userData.getOwnFriends();
                        for (Friend friend : friends) {
                            if (friend.unConCall > 0) {
                                friend.unConCall = 0;
                            }
                        }
						new Thread(new Runnable() {
							@Override
							public void run() {
								clearChatAndAlbumData();
								mainHandler.sendEmptyMessage(12);
							}
						}).start();
					}
				});
	    		promptDialog23.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
	    		promptDialog23.show();
	    		break;
	    	case 6:
	    		promptDialog23 = new MessageDialog(this);
	    		promptDialog23.setTitle(R.string.settings_logout);
	    		promptDialog23.setMessage(R.string.settings_logout_first);
	    		promptDialog23.setSingleButton(R.string.ok, new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				logout();
	    			}
	    		});
	    		promptDialog23.show();
	    		break;
    		case 7:
    			promptDialog23 = new MessageDialog(this);
                promptDialog23.setTitle(R.string.info);
	    		promptDialog23.setMessageText(getResources().getString(R.string.Key_6102_history_cleared));
	    		promptDialog23.setSingleButton(R.string.ok, null);
	    		promptDialog23.show();
    			break;
    		default:
    			break;
    	}
    }
}
