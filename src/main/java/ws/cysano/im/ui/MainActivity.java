/*
 * Runs the app's main screen: a five-page ViewPager2 driven by a bottom bar, with a left drawer, a
 * top view and a search button, plus the master-password, email-binding, update and notice dialogs
 * shown over it. onCreate builds the layout, initMainViews loads the session and core client, and
 * several receivers are registered for broadcasts from other screens and services. onResume then
 * picks a tab from intent extras, unread counts and stored flags, and applies it through
 * applyTabState. Master-password checks run as a loop: showDialogForCode collects the password,
 * sendVerifyEmail asks the core client to check it, and superPasswordReceiver handles the answer
 * while superPasswordVerifying is set. Most state, such as tabIndex, masterPassword and the retry
 * counters, lives in public fields that these static accessors and the anonymous receivers read
 * and write.
 */
package ws.cysano.im.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.EventPath;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.maintenance.GroupMessageMigrator;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.SecretaryDao;
import app.telvivex.db.SettingTable;
import app.session.ActivityStack;
import app.session.UserSession;
import message.cache.MsgCache;
import app.consent.ConsentHelper;
import j.a.a.g.crypto.AesStringCodec;
import app.guide.GuideKeys;
import app.crypto2.KeyManager;
import app.telvivex.gift.PhoneNumberGiftController;
import app.plan.number.PackageGroupManager;
import j.a.a.g.session.BlPasswordManager;
import app.superpassword.SuperPasswordHelper;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.util.locale.DialogUtil;
import app.ui.dialog.ConnectStatusFragment;
import app.ui.dialog.MessageDialog;
import app.telvivex.db.CountryCodeDatabase;
import app.chat.util.NetworkErrorHelper;
import app.chat.secretary.SecretaryAlarms;
import app.ui.statusbar.StatusBarUtils;
import app.notify.helper.ChatNotifier;
import app.drawer.menu.LeftMenuController;
import app.ui.pager.MainPagerAdapter;
import app.search.popup.SearchPopupWindow;
import app.promo.DownloadHelper;
import app.promo.ReminderManager;
import app.premium.util.PremiumFeatures;
import app.util.state.SizeHolder;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.ContactsUpdateUtil;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.guide_page_new.GuidePageGetPhoneNumberActivity;
import ws.cysano.im.ui.hidemode.HideSetActivity;
import ws.cysano.im.ui.main.widget.MainBottomBarView;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.BaseMainActivity;

/**
 * Implements View.OnClickListener so the left drawer button and the search view, wired in
 * setupPageListener, both reach onClick.
 */
public class MainActivity extends BaseMainActivity implements android.view.View.OnClickListener {
    /**
     * Tab chosen for the pager; onCreate starts it at 2, onResume overwrites it through a priority
     * chain, and updateTabSelection stores the final value.
     */
    public int tabIndex;

    /**
     * Set to 1 at the end of onCreate; onStart resets both this and the static sRestartFlag to 0.
     */
    public int restartFlag = 0;
    public static int sRestartFlag;
    /**
     * Loaded from the hasSuperPassword setting in checkMasterPasswordAlert and forced true by the
     * password-rewrite broadcast; both prompt checks require it.
     */
    public boolean masterPasswordRequired; // whether the master password has to be verified
    public String bindEmailAddress;
    /**
     * Armed by registerMenuFilter and consumed by the email-query-finish broadcast, so
     * checkBindEmailPrompt runs once for each time the filter is registered.
     */
    public static boolean emailQueryDone;

    /**
     * Remaining tries reported by a failed verification (errCode 80853); shown as text in the
     * warning dialogs.
     */
    public int superPasswordTryLeft;
    public int superPasswordLeftHours;
    /**
     * Password typed in the master-login dialog; sendVerifyEmail hashes it, and after a success
     * verifySuperPassword reads it again to build the stored hint.
     */
    public String masterPassword;
    public String currentPassword;
    /**
     * Loading dialog shown while a verification request is pending; superPasswordReceiver
     * dismisses it when the result arrives.
     */
    public LoadingDialog passwordDialog;
    public String[] tabTitles = null;

    public LeftMenuController slideMenu;
    public MainBottomBarView bottomBarView;
    public MainPagerAdapter pagerAdapter;
    public ViewPager2 viewPager;
    public SearchPopupWindow popupMenu;

    public View leftButton;
    public View topView;
    public View searchView;

    //JUCORE
    public Jucore jucore;
    /**
     * Core client taken from Jucore in initMainViews; used for MD5 digests and the verification
     * request, so it must be set before any dialog can call sendVerifyEmail.
     */
    public IClientInstance clientInstance;

    public int tabCount = 5;

    public UserSession appSession;
    public int screenOffTimeout;

    /**
     * True only between submitting the master password and receiving the verification broadcast;
     * the receiver ignores VERIFY.SUPER_PASSWORD while it is false.
     */
    public boolean superPasswordVerifying = false;
    /**
     * These codes are final fields with constant initializers, which is what lets
     * showDialogForCode use them as case labels; dropping final would stop that switch compiling.
     */
    public final int codeSuperPasswordLocked = 7;
    public final int codeSuperPasswordOneTry = 8;
    public final int codeSuperPasswordHoursLocked = 9;
    public final int codeMasterLogin = 0;
    public final int codeNoticeUpdate = 10;
    public final int codeResetPassword = 2;
    public final int codeBindEmail = 11;

    public MessageDialog updateDialog;
    /**
     * Set by the deactivation broadcast outside vault packages; the next onResume consumes it,
     * clears it and jumps to tab 2.
     */
    public boolean returnedFromSetup = false;
    /**
     * Persisted count of master-password login prompts; checkMasterPasswordAlert raises it and
     * stops prompting once it passes 3.
     */
    public int masterPasswordAlertCount = 0;
    public boolean lockOnStop = false;
    public ChatNotifier chatNotifier;


    public static void importContacts(MainActivity mainActivity, int position) {
        mainActivity.importContactsForTab(position);
    }

    /**
     * The static setters on this class return the value just assigned so callers can use the
     * assignment inline.
     */
    public static boolean setReturnedFromSetup(MainActivity mainActivity, boolean b) {
        mainActivity.returnedFromSetup = b;
        return b;
    }

    public static boolean isEmailQueryDone() {
        return emailQueryDone;
    }

    public static boolean setEmailQueryDone(boolean b) {
        emailQueryDone = b;
        return b;
    }

    /**
     * Registered in onResume and unregistered in onPause, so verification results and notice
     * actions are handled only while this screen is in the foreground.
     */
    public BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // The verifying flag is cleared before anything else so a second result broadcast for
            // the same request is ignored.
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(data.getAction())
                    && isSuperPasswordVerifying(MainActivity.this)) {
                Bundle bundle = new Bundle();
                setSuperPasswordVerifying(MainActivity.this, false);
                if (getPasswordDialog(MainActivity.this) != null && getPasswordDialog(MainActivity.this).isShowing()) {
                    getPasswordDialog(MainActivity.this).dismiss();
                }
                // A missing errCode reads as -1 and falls to the default branch, which only clears
                // the flag and the loading dialog.
                int errorCode = data.getIntExtra("errCode", -1);
                int hours;
                switch (errorCode) {
                    case 80853:
                        setSuperPasswordTryLeft(MainActivity.this, data.getIntExtra("extra_left_time", -1));
                        bundle.putInt("superpasswordTryLoginleftTimes", getSuperPasswordTryLeft(MainActivity.this));
                        // Three or more tries left shows the codeSuperPasswordLocked dialog, one
                        // or two shows the one-try dialog, and 0 or the -1 default shows no dialog
                        // but still reports the failed access.
                        if (getSuperPasswordTryLeft(MainActivity.this) >= 3) {
                            showDialogForCode(codeSuperPasswordLocked);
                        } else if (getSuperPasswordTryLeft(MainActivity.this) >= 1) {
                            showDialogForCode(codeSuperPasswordOneTry);
                        }
                        AccountHelper.reportAccess(false, getMasterPassword(MainActivity.this), "super",
                                MainActivity.this, getCurrentPassword(MainActivity.this));
                        break;
                    case 80866:
                        // The extra is divided by 3600 and rounded up, so 5400 gives 1.5 and then
                        // 2 hours, and a missing extra (-1) gives -0.0003, which rounds up to 0.
                        hours = (int) Math.ceil(data.getIntExtra("extra_left_hour", -1) / 3600.0);
                        setSuperPasswordLeftHours(MainActivity.this, hours);
                        bundle.putInt("leftSuperpasswordLoginHours", getSuperPasswordLeftHours(MainActivity.this));
                        showDialogForCode(codeSuperPasswordHoursLocked);
                        AccountHelper.reportAccess(false, getMasterPassword(MainActivity.this), "super",
                                MainActivity.this, getCurrentPassword(MainActivity.this));
                        break;
                    // Success: verifySuperPassword saves an encrypted hint, which makes later
                    // checkMasterPasswordAlert calls find a non-empty hint and stop prompting.
                    case 0:
                        verifySuperPassword();
                        break;
                    default:
                        break;
                }
            } else if (data.getAction().equals("action_notice_chinese_update")) {
                showDialogForCode(codeNoticeUpdate);
            } else if ("action_main_google_caution_guide_page".equals(data.getAction())) {
                // Replays the launch intent so a newCustomer extra still on it can open the
                // phone-number guide page.
                if (getIntent() != null) {
                    handleNewCustomer(MainActivity.this, getIntent());
                }
            }
        }
    };

    public static void handleNewCustomer(MainActivity mainActivity, Intent intent) {
        mainActivity.handleNewCustomerIntent(intent);
    }

    /**
     * Created on the main thread, so handleMessage runs there; handleLaunchAction posts a phone
     * number here with a 200 ms delay and a non-empty number is forwarded to broadcastNotice.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                String telNumber = (String) msg.obj;
                if (!TextUtil.isEmpty(telNumber)) {
                    broadcastNoticeFrom(MainActivity.this, telNumber);
                }
            }
        }
    };

    public static void broadcastNoticeFrom(MainActivity mainActivity, String telNumber) {
        mainActivity.broadcastNotice(telNumber);
    }


    /**
     * One receiver serves several filters registered in onCreate and registerMenuFilter; it
     * dispatches on the action string, and an action matching none of the branches does nothing.
     */
    public BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("action_update_secretary".equals(action) || BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT.equals(action)) {
                AppInstallUtil.isVaultPackage(MainActivity.this);
            } else if (BroadcastSender.ACTION_BE_DEACTIVATED.equals(action)) {
                if (!AppInstallUtil.isVaultPackage(MainActivity.this)) {
                    setReturnedFromSetup(MainActivity.this, true);
                }
            } else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(action)) {
                // Only operation 10000 carrying the isDelete flag is acted on; other operate
                // values are ignored.
                int operate = intent.getIntExtra("operate", 0);
                if (operate == 10000) {
                    Bundle bundle = intent.getExtras();
                    boolean isDeleted = bundle.getBoolean("isDelete");
                    bundle.getLong("kexinId");
                    if (isDeleted) {
                        AppInstallUtil.isVaultPackage(MainActivity.this);
                    }

                }
            } else if ("android.intent.action.DOWNLOAD_COMPLETE".endsWith(action)) {//自动更新在下载完成
                Logger.logInfo("MainActivity", "Receive DownloadManager complete");
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                long savedId = PreferenceStore.getLong2("download_apk_id", context);
                // Only the download whose id was saved under download_apk_id leads on; completions
                // of other downloads are logged out of this branch.
                if (id == savedId) {//检测id是否正确
                    Logger.logInfo("MainActivity", " DownloadManager broadcase id = " + id + ", in sp id2 = " + savedId);
                    DownloadManager downloadManager = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(savedId);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the download record is gone, and no dialog is shown;
                    // the cursor is closed in both cases.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Logger.logInfo("MainActivity", " DownloadManager status is :" + status + ", local url :" + localUri);
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            showUpdateDialogForUrl(MainActivity.this, localUri.replace("file://", ""));
                        }
                    }
                    c.close();
                }

            } else if (GuideKeys.guidePageSwitchTabAction.equals(action)) {
                // Applies the side effects for tab 2 (stored flags and broadcasts); it does not
                // move the pager itself.
                applyTabStateFromReceiver(MainActivity.this, 2);
            } else if ("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU".equals(action)) {
                updateSlideMenu(MainActivity.this, false);
            } else if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE".equals(action)) {
                // On errCode 0, a locked session is unlocked and master-password mode is switched
                // on: the setting and helper flags are saved, then the pending token is stored as
                // a double MD5 through the core client.
                int errorCode = intent.getIntExtra("errCode", -1);
                if (errorCode == 0) {
                    if (UserSession.isLocked) {
                        UserSession.isLocked = false;
                        setMasterPasswordRequired(MainActivity.this, true);
                        SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, true, UserSession.getInstance().getAppContext());
                        SuperPasswordHelper.setSuperPasswordProcess(true);
                        SuperPasswordHelper.setLoginPasswordSuperPassword(true);
                        SuperPasswordHelper.saveDoubleMd5Password(UserSession.pendingToken, getClientInstance(MainActivity.this));
                    }
                } else {
                    Logger.logInfo("MainActivity", "errorCode = " + errorCode);
                }
            } else if ("action_query_email_finish".equals(action)) {
                // Acts only on the first finish broadcast after registerMenuFilter armed the flag,
                // because the flag is cleared before checkBindEmailPrompt runs.
                if (isEmailQueryDone()) {
                    setEmailQueryDone(false);
                    MainActivity.this.checkBindEmailPrompt();
                }
            } else if ("action_change_twilio_number".equals(action)) {
                handleTwilioChange(MainActivity.this, intent);
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                refreshTopView(MainActivity.this);
            }

        }
    };
    public static IClientInstance getClientInstance(MainActivity mainActivity) {
        return mainActivity.clientInstance;
    }

    public static void refreshTopView(MainActivity mainActivity) {
        mainActivity.hideTopViewIfVisible();
    }

    /**
     * Brings the top view back through showMainTopView when it is GONE; a VISIBLE or INVISIBLE top
     * view is left alone.
     */
    public final void hideTopViewIfVisible() {
        if (topView != null && topView.getVisibility() == View.GONE) {
            showMainTopView();
        }
    }

    public static boolean isSuperPasswordVerifying(MainActivity mainActivity) {
        return mainActivity.superPasswordVerifying;
    }

    public static boolean setSuperPasswordVerifying(MainActivity mainActivity, boolean b) {
        return mainActivity.superPasswordVerifying = b;
    }

    /**
     * Prompts for the master password only for a user whose resolved role is 0, who has a master
     * password, who has not opened the setting screen and who has no saved hint.
     */
    public void checkMasterPasswordAlert() {
        int userType = appSession.resolveUserRole(appSession.getCurrentUser(), MainActivity.this);

        masterPasswordAlertCount = SettingTable.getIntSetting("checkMainpasswordRequireProtectalertTimes", this);//alert count of master password required

        masterPasswordRequired = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);
        boolean hasClickEdit = SettingTable.getBooleanSetting(PreferenceStore.isSettingSuperPassword, this);
        // hasClickEdit reflects isSettingSuperPassword; once it is true this method never prompts
        // or counts.
        if (!hasClickEdit && masterPasswordRequired && userType == 0) {

            String protectQuestion = KexinUserTable.getHintById(
                    appSession.getCurrentUserId(), this);

            // The hint is written by verifySuperPassword after a successful check, so an empty
            // hint means the password has not been confirmed on this device yet.
            if (TextUtil.isEmpty(protectQuestion)) {
                SettingTable.saveIntSetting(
                        "checkMainpasswordRequireProtectalertTimes",
                        ++masterPasswordAlertCount, this);
                // The count is saved before the check, so stored values 1, 2 and 3 show the dialog
                // while the fourth call saves 4 and shows nothing.
                if (masterPasswordAlertCount <= 3) {
                    showDialogForCode(codeMasterLogin);
                }
            }
        }
    }

    /**
     * Builds the old and new number lists from the numberChangeList JSON extra and shows one
     * dialog for the whole change; it returns quietly on a null intent.
     */
    public final void showTwilioChangeDialog(Intent intent) {
        if (intent == null) return;
        String numberChangeList = intent.getStringExtra("numberChangeList");
        final boolean ifExistAdvanced = intent.getBooleanExtra("ifExistAdvanced", false);
        StringBuffer oldPhonenumber = new StringBuffer();
        StringBuffer newPhonenumber = new StringBuffer();
        try {
            // Only entries holding both phone_number and old_phone_number count; two such entries
            // give "A B " and "C D ", with a trailing space. Any exception ends parsing but keeps
            // what was appended before it.
            JSONArray array = new JSONArray(numberChangeList);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("phone_number") && object.has("old_phone_number")) {
                    oldPhonenumber.append(object.getString("old_phone_number"));
                    oldPhonenumber.append(" ");
                    newPhonenumber.append(object.getString("phone_number"));
                    newPhonenumber.append(" ");
                }
            }
        } catch (Exception e) {
        }
        // The dialog and the saved alert date happen only when at least one complete pair was
        // found.
        if (!TextUtil.isEmpty(oldPhonenumber.toString()) && !TextUtil.isEmpty(newPhonenumber.toString())) {
            SettingTable.saveSetting("twilioNumberChangeAlertTime", DateUtil.currentDate(), this);
            final String title = getString(R.string.change_twilio_email_title);
            MessageDialog dialog = new MessageDialog(MainActivity.this);
            dialog.setTitle(R.string.change_twilio_number_dialog_title);
            dialog.setMessageText(getString(R.string.change_twilio_number_dialog_content, oldPhonenumber.toString(), newPhonenumber.toString()));
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingTable.saveBooleanSetting("twilioNumberChangeNoNeedAlert", true, MainActivity.this);
                    // OK also grants the advanced feature when the intent said none existed and no
                    // premium purchase is recorded, then marks it locally and resets notice state.
                    if (!ifExistAdvanced && !PremiumFeatures.isPremiumPurchased()) {
                        CommonRestCall.addAdvancedFeature();
                        PremiumFeatures.setFeatureFlag(true, MainActivity.this, "NewPremiunExtFeatursPurchase");
                        onFeaturePurchaseDone(MainActivity.this);
                    }
                }
            });
            dialog.setNegativeButton(R.string.contact_support, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneCallUtil.sendFeedbackEmail(new String[]{"support@help.example"}, title, "", MainActivity.this);
                }
            });
            dialog.show();
        }
    }

    public static void onFeaturePurchaseDone(MainActivity mainActivity) {
        mainActivity.resetNoticeState();
    }

    /**
     * For the Excmn package, a non-empty dataMigrateCaller preference opens the clean-up warning
     * (code 65284), whose OK button clears the value so it appears once.
     */
    public final void checkCleanupWarning() {
        if (AppInstallUtil.isExcmnPackage(this)) {
            String caller = PreferenceStore.getString2(PreferenceStore.dataMigrateCaller, this);
            if (caller != null && !"".equals(caller)) {
                showDialogForCode(65284);
            }
        }
    }

    /**
     * Settings.System.getInt throws when the value is absent, and that case and any other failure
     * give 0.
     */
    public final int getScreenOffTimeout() {
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void handleTwilioChange(MainActivity mainActivity, Intent intent) {
        mainActivity.showTwilioChangeDialog(intent);
    }


    /**
     * With a master password set: if setup was started and a link email is pending but none is
     * bound, it asks to continue binding; if setup was never started and no email is bound, it may
     * open the link-email guide. Without one, it schedules a single "setup unfinished" reminder.
     */
    public void checkBindEmailPrompt() {
        boolean has = SettingTable.getBooleanSetting(PreferenceStore.isSettingSuperPassword, this);
        String bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        if (SuperPasswordHelper.isSuperPasswordSet()) {
            int userType = appSession.resolveUserRole(appSession.getCurrentUser(), MainActivity.this);
            bindEmailAddress = SettingTable.getStringSetting(PreferenceStore.linkEmail, this);
            // bindEmailAddress is stored here because showDialogForCode formats the codeBindEmail
            // message from this field.
            if (has && masterPasswordRequired && userType == 0 && TextUtil.isEmpty(bindedEmail) && !TextUtil.isEmpty(bindEmailAddress)) {
                showDialogForCode(codeBindEmail);
                AnalyticsReporter.sendLogEvent(MainActivity.this, "bind email", "继续绑定邮箱alert", null, 0L);
            } else if (!has && masterPasswordRequired && userType == 0 && TextUtil.isEmpty(bindedEmail)) {
                if (SuperPasswordHelper.checkEmailAlerts()) {
                    Intent intent = new Intent(this, GuidePageLinkEmailActivity.class);
                    intent.putExtra("3DaysOr7Days", true);
                    startActivity(intent);
                }
            }
        } else {
            boolean isSuperPasswordSettingUnFinished = SettingTable.getBooleanSetting(PreferenceStore.sendSuperPasswordSettingUnfinishedMsg, this);
            // The sendSuperPasswordSettingUnfinishedMsg flag is saved right after scheduling, so
            // the reminder is scheduled at most once.
            if (has && !isSuperPasswordSettingUnFinished) {
                SecretaryAlarms.scheduleMasterPasswordUncompleted(this);
                SettingTable.saveBooleanSetting(PreferenceStore.sendSuperPasswordSettingUnfinishedMsg, true, this);
            }
        }
    }

    public static String getMasterPassword(MainActivity mainActivity) {
        return mainActivity.masterPassword;
    }

    public static String setMasterPassword(MainActivity mainActivity, String password) {
        mainActivity.masterPassword = password;
        return password;
    }


    public static String getCurrentPassword(MainActivity mainActivity) {
        return mainActivity.currentPassword;
    }

    public static int getSuperPasswordLeftHours(MainActivity mainActivity) {
        return mainActivity.superPasswordLeftHours;
    }

    public static int setSuperPasswordLeftHours(MainActivity mainActivity, int hour) {
        mainActivity.superPasswordLeftHours = hour;
        return hour;
    }

    public static int getSuperPasswordTryLeft(MainActivity mainActivity) {
        return mainActivity.superPasswordTryLeft;
    }

    public static int setSuperPasswordTryLeft(MainActivity mainActivity, int times) {
        mainActivity.superPasswordTryLeft = times;
        return times;
    }

    public static LoadingDialog getPasswordDialog(MainActivity mainActivity) {
        return mainActivity.passwordDialog;
    }

    public static void applyTabStateFromReceiver(MainActivity mainActivity, int position) {
        mainActivity.applyTabState(position);
    }

    public static void updateSlideMenu(MainActivity mainActivity, boolean b) {
        mainActivity.setSlideMenuVisible(b);
    }

    public static boolean setMasterPasswordRequired(MainActivity mainActivity, boolean b) {
        mainActivity.masterPasswordRequired = b;
        return b;
    }

    public boolean isTopViewVisible() {
        if (topView != null && topView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Uses unread missed VoIP calls or a non-zero private call count, but only while
     * isFreshInstall is true, which onCreate sets and the first onResume clears.
     */
    public final boolean isContactTabReady() {
        int userId = appSession.getCurrentUserId();
        return (CallLogDao.countUnreadMissedVoipCalls(this, userId) > 0
                || PrivateHistoryTableOperation.getCallCount("" + userId) > 0) && UserSession.isFreshInstall;
    }

    /**
     * Uses unread group messages or unread secretary items, gated by isFirstLaunch, so like the
     * contact check it only matters on the first resume after onCreate.
     */
    public final boolean isMessageTabEnabled() {
        return (ChatGroupMessageTableOperation.hasUnreadMessages() || SecretaryDao.countUnread(this) > 0)
                && UserSession.isFirstLaunch;
    }

    /**
     * Handles tab switch side effects after a tab has been selected:
     * stores the tab state, checks the vault tab and informs the tabs by broadcast.
     */
    public final void applyTabState(int position) {
        updateTabSelection(position);
        refreshTabSelection(position);
        sendTabHostBroadcasts(position);
    }

    /**
     * Update cached tab state and persist transient UI flags.
     */
    public final void updateTabSelection(int position) {
        // Entering tab 0 logs a purchase-category event with the group index appended and records
        // enterMsgTab, which a later onResume reads to reopen tab 0; any other tab clears it.
        if (position == 0) {
            DtAnalytics.trackEventNoLabel(
                    "category_buy",
                    PackageGroupManager.getInstance().appendGroupIndex("message_main")
            );
            PreferenceStore.putBoolean2("enterMsgTab", true, this);
        } else {
            PreferenceStore.putBoolean2("enterMsgTab", false, this);
        }

        // enterValut is set only for tab 3 with the vault enabled; leaving tab 3 clears it.
        if (position == 3) {
            if (FileUtils.isValutEnabled(this, true)) {
                PreferenceStore.putBoolean2("enterValut", true, this);
            }
        } else {
            PreferenceStore.putBoolean2("enterValut", false, this);
        }

        tabIndex = position;
    }

    /**
     * Broadcast message and data when new tab is selected
     */
    public final void sendTabHostBroadcasts(int position) {
        // Every tab except 1 announces the switch through a broadcast limited to this app's
        // package, carrying the tab number as tabHostId.
        if (position != 1) {
            Intent intent = new Intent();
            intent.setAction("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
            intent.putExtra("tabHostId", position);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            sendBroadcast(intent);
        }

        // Tab 3 also sends the safebox cloud-restore alert broadcast, but only while the session's
        // isSoundOn is set.
        if (position == 3 && appSession.isSoundOn) {
            Intent intent = new Intent();
            intent.setAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Shows the top view, turns off the bottom bar's security view and locks the drawer;
     * bottomBarView and slideMenu must already exist, so setupLayout has to run first.
     */
    public void showMainTopView() {
        bottomBarView.setShowSecurityView(false);
        topView.setVisibility(View.VISIBLE);
        slideMenu.setDrawerLocked(true);
    }

    /**
     * Tags crash reports with the stored user id; skipped while appSession is null, so it must
     * follow initMainViews.
     */
    public final void setCrashlyticsUser() {
        if (appSession != null) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(appSession.getSettingsStore().userId));
        }
    }

    /**
     * Shared lock-screen receiver; registerLockFilter registers it and onDestroy unregisters it.
     */
    public BroadcastReceiver lockScreenReceiver = new BaseActivity.LockScreenReceiver();

    /**
     * Needs viewPager from setupLayout; it also sets appSession and clientInstance, which
     * checkMasterPasswordAlert and later lifecycle steps depend on.
     */
    public final void initMainViews() {
        pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // With five pages, an offscreen limit of 4 keeps every page alive whichever one is shown.
        viewPager.setOffscreenPageLimit(4);

        appSession = UserSession.getOrCreate(this);

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        checkSimReady();
        FileUtils.initDirectories(this);
        checkMasterPasswordAlert();

        tabTitles = getResources().getStringArray(R.array.main_bottom_array);

        // Read once here; a later change to the system setting is not seen until initMainViews
        // runs again.
        screenOffTimeout = getScreenOffTimeout();

        Intent intentSensor = new Intent("android.intent.action.SENSOR_START");
        intentSensor.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        sendBroadcast(intentSensor);

        ContactsUpdateUtil.refreshContactPhotos(this);

        // The secretary tip is skipped for Sentry and SafeTex packages; when ReminderManager
        // allows it, a type-8 secretary message is inserted and the secretary list is told to
        // refresh.
        if (!AppInstallUtil.isSentryPackage(this)) {
            if (!AppInstallUtil.isSafeTexPackage(this)) {
                if (ReminderManager.shouldShowTip()) {
                    SecretaryAlarms.insertSecretaryMessage(this, 8);
                    BroadcastSender.sendBroadcast("action_update_secretary", this);
                    if (AppInstallUtil.isExPackage(this)) {
                        ReminderManager.showAdvancedVersionTip(this);
                    }
                }
            }
        }

        // Vault packages check right away whether an already downloaded, newer installer is
        // waiting.
        if (AppInstallUtil.isVaultPackage(this)) {
            checkSelfUpdateLocal();
        }
        if (AppInstallUtil.isExPackage(this)) {
            if (ReminderManager.shouldShowSecretaryTip(this)) {
                SecretaryAlarms.scheduleOnlinePush(this);
                ReminderManager.showPushTip(this);
            }
        }
        getIntent().getBooleanExtra("cysanoSystemKilled", false);
        AppInstallUtil.isVaultPackage(this);

        showMainTopView();
    }

    /**
     * Hides the search view on pages 2 and 4; INVISIBLE keeps its space in the layout so the top
     * bar does not shift.
     */
    public void setupPageListener() {
        leftButton.setOnClickListener(this);
        searchView.setOnClickListener(this);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position == 2 || position == 4) {
                    searchView.setVisibility(View.INVISIBLE);
                } else {
                    searchView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called from each onResume, paired with the unregister in onPause.
     */
    public final void registerSuperPasswordFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        filter.addAction("action_notice_chinese_update");
        filter.addAction("action_main_google_caution_guide_page");
        registerReceiver(superPasswordReceiver, filter);
    }

    /**
     * Registering here arms emailQueryDone, so the next email-query-finish broadcast triggers one
     * bind-email check.
     */
    public final void registerMenuFilter() {
        final IntentFilter mainFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU");
        mainFilter.addAction("action_query_email_finish");
        mainFilter.addAction("action_change_twilio_number");
        registerReceiver(mainReceiver, mainFilter);
        setEmailQueryDone(true);
    }

    /**
     * Uses appSession, so it must run after initMainViews; it also marks BaseActivity as in the
     * foreground.
     */
    public final void registerLockFilter() {
        appSession.isWifiOnly = false;

        // Register the broadcast channel that allows screen lock at mainactivity.
        // Other Activity and related service can broadcast message through this.
        BaseActivity.foreground = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SENSOR_START");
        filter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");
        IntentFilter gpFilter = new IntentFilter("action_friend_get_prize_msg");
        // The same receiver is registered twice: for the prize action with default flags, and for
        // the sensor and screen-lock timer actions as not exported.
        this.registerReceiver(lockScreenReceiver, gpFilter);
        ContextCompat.registerReceiver(this, lockScreenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inflates the layout and creates the pager, bottom bar, drawer controller and both dialogs;
     * every later view setup reads these fields.
     */
    public void setupLayout() {
        setContentView(R.layout.activity_main_page_view);

        StatusBarUtils.applyDefaultTint(this);
        StatusBarUtils.setLightStatusBar(this, true);

        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        // Swiping is turned off, so page changes come only from code, such as the bottom bar it is
        // attached to.
        viewPager.setUserInputEnabled(false);
        bottomBarView = (MainBottomBarView) findViewById(R.id.bottom_bar_view);
        bottomBarView.setView_pager(viewPager);
        leftButton = findViewById(R.id.left_view);

        topView = findViewById(R.id.top_view);

        slideMenu = new LeftMenuController(this);
        searchView = findViewById(R.id.search_view);


        // The dialogs are built once here and reused: passwordDialog by the login flow and
        // updateDialog by showAppUpdateDialog.
        passwordDialog = new LoadingDialog(this);
        updateDialog = new MessageDialog(this);

    }

    public final void setSlideMenuVisible(boolean b) {
    }

    /**
     * The saved download name has the form name_version_size; when the version is newer than the
     * installed one and the file is complete, the install dialog is shown. Any parse or file error
     * is only logged.
     */
    public final void checkSelfUpdateLocal() {
        try {
            String update = PreferenceStore.getString2("download_apk_name", this);
            if (!TextUtil.isEmpty(update)) {
                String localPackageName;
                String localVersion;
                String localSize;
                // Fewer than three parts throw an index exception, and a non-numeric size throws
                // when parsed; both end in the catch below.
                String[] localAppInfo = update.split("_");
                localPackageName = localAppInfo[0];
                localVersion = localAppInfo[1];
                localSize = localAppInfo[2];
                String currentAppVersion = FileUtils.getAppVersionName(UserSession.getInstance().getAppContext());
                if (compareVersionNames(localVersion, currentAppVersion) > 0) {
                    String path = DownloadHelper.getDownloadDir();
                    File destDir = new File(path);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                    // The installer path is the download directory plus the saved name plus .apk,
                    // for example dir + "app_2.1.0_5000" + ".apk".
                    String localFullPath = path + update + ".apk";
                    File localApk = new File(localFullPath);
                    long localSizeLong = localApk.length();
                    // A file shorter than the recorded size counts as incomplete, so no dialog is
                    // shown.
                    if (localApk.exists() && localSizeLong >= Long.parseLong(localSize)) {
                        showAppUpdateDialog(localFullPath);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logInfo("MainActivity", "mainAct getVaultSelfUpDateInfoLocal e: " + ex.toString());
        }
    }

    /**
     * Compares dotted versions part by part as numbers: "2.10.1" vs "2.9" gives 1 at the second
     * part because 10 > 9, and "1.2.0" vs "1.2" gives 0 since missing parts count as 0.
     */
    private static int compareVersionNames(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Non-digits are stripped from each part, so "3b" counts as 3 and a part with no
            // digits counts as 0; a part too long for a long throws NumberFormatException.
            String sa = i < pa.length ? pa[i].replaceAll("\\D", "") : "";
            String sb = i < pb.length ? pb[i].replaceAll("\\D", "") : "";
            long na = sa.isEmpty() ? 0L : Long.parseLong(sa);
            long nb = sb.isEmpty() ? 0L : Long.parseLong(sb);
            if (na != nb) {
                return na > nb ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Shows a non-cancelable dialog whose single button opens the installer at the given path; an
     * empty path, a finishing activity or an already showing dialog shows nothing.
     */
    public final void showAppUpdateDialog(final String url) {
        Logger.logInfo("MainActivity", " showupdate dialog url " + url);
        if (TextUtil.isEmpty(url)) {
            return;
        }
        if (!isFinishing() && null != updateDialog && !updateDialog.isShowing()) {
            updateDialog.setTitle(R.string.main_system_tip);
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setMessageText(getResources().getString(R.string.main_new_version_content));
            updateDialog.setSingleButton(R.string.main_new_version_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadHelper.openApk(MainActivity.this, url);
                }
            });
            updateDialog.show();
        }
    }

    public static void showUpdateDialogForUrl(MainActivity mainActivity, String path) {
        mainActivity.showAppUpdateDialog(path);
    }

    public final void refreshTabSelection(int position) {
        isValutReady();
    }

    /**
     * False only when tab 3 is selected and the vault is not enabled; any other tab counts as
     * ready.
     */
    public final boolean isValutReady() {
        return tabIndex != 3 || FileUtils.isValutEnabled(this, true);
    }

    /**
     * Tells the active connection overlay, if any, that the connection is ready; called from
     * onRestart.
     */
    public final void hideMainOverlay() {
        ConnectStatusFragment fragment = getActiveOverlay();
        if (fragment != null) {
            fragment.onConnectionReady();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back does not close the screen: it starts the home screen as a new task and clears the
        // session's isLoaded flag. Errors while starting it are ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                UserSession.getInstance().isLoaded = false;
            } catch (Throwable e) {

            }
        } else {
            // Every other key event restarts the screen-lock timer through the broadcast that
            // lockScreenReceiver listens for.
            Intent resetScreenLockIntent = new Intent("android.intent.action.RESET_SCREEN_LOCK_TIMER");
            resetScreenLockIntent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            sendBroadcast(resetScreenLockIntent);
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are shown to the connection overlay first, when one exists, and are then
        // dispatched normally.
        ConnectStatusFragment fragment = getActiveOverlay();
        if (fragment != null) {
            fragment.onUserTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Hashes the bound email once, keeps the password's double MD5 as the session authToken and
     * sends the triple MD5 with the email digest to the core client; the answer arrives as the
     * VERIFY.SUPER_PASSWORD broadcast.
     */
    public void sendVerifyEmail(String superpasswrd) {
        long clientId = 0;
        String email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        String emailDigest = clientInstance.MD5Digest(email);
        String doublePassword = clientInstance.MD5Digest(clientInstance.MD5Digest(superpasswrd));
        String password = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(superpasswrd)));

        appSession.authToken = doublePassword;
        clientInstance.VeryfyEmailAccount(
                clientId,
                10,
                emailDigest, password, 0L);
    }

    /**
     * Runs after a successful check: the password's double MD5 is AES-encrypted with the current
     * user's key, Base64-encoded and saved as the user's hint, which checkMasterPasswordAlert
     * treats as "already verified".
     */
    public void verifySuperPassword() {
        AesStringCodec aesStringCodec = new AesStringCodec();
        KeyManager keyManager = new KeyManager();
        byte[] keyValue = keyManager.getKeyByAuthority(UserSession.getInstance()
                .getCurrentUserId());
        String doubleMd5Superpassword = clientInstance.MD5Digest(
                clientInstance.MD5Digest(masterPassword));
        String protectedPassword = aesStringCodec.encryptToBase64(
                doubleMd5Superpassword, keyValue);
        KexinUserTable.setHintById(UserSession.getInstance().getCurrentUser().recordId,
                this, protectedPassword);
        Logger.logInfo("protected", "has protected");
    }

    /**
     * Forwards the phone number to the keypad through the click-call-after-buy broadcast.
     */
    public final void broadcastNotice(String telNumber) {
        Bundle newCustomerBundle = new Bundle();
        newCustomerBundle.putString(GuideKeys.buyNumberJumpKeypadPhoneNumber, telNumber);
        BroadcastSender.sendBroadcastWithBundle(GuideKeys.clickCallKeypadAfterBuyNumber, MainActivity.this, newCustomerBundle);
    }

    /**
     * Opens the get-phone-number guide with request code 2, once per install: the extra is removed
     * and newCustomerGuideShowAll is saved before starting it, and only for users ConsentHelper
     * reports as not premium.
     */
    public final void handleNewCustomerIntent(Intent intent) {
        boolean newCustomer = intent.getBooleanExtra("newCustomer", false);
        if (newCustomer) {
            boolean showAll = SettingTable.getBooleanSetting(GuideKeys.newCustomerGuideShowAll, MainActivity.this);
            if (!showAll && ConsentHelper.isNotPremiumUserR()) {
                intent.removeExtra("newCustomer");
                SettingTable.saveBooleanSetting(GuideKeys.newCustomerGuideShowAll, true, MainActivity.this);
                startActivityForResult(new Intent(this, GuidePageGetPhoneNumberActivity.class), 2);
            }
        }
    }

    /**
     * Asks for contact read and write permissions; both callbacks call back into this method
     * through importContacts, and the notifier step runs only when the request call returns true.
     */
    public final void importContactsForTab(final int position) {
        String[] permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        boolean hasPermission = requestPermissionsIfNeeded(
                "ImportContactsActivityConvert",
                "sms_contact",
                true,
                permissions,
                new ResultCallback() {
                    @Override
                    public void onAllowed(RequestResult result) {
                        importContacts(MainActivity.this, position);
                    }

                    @Override
                    public void onDenied(RequestResult result, boolean isShowAlertForSettingPermission) {
                        if (!isShowAlertForSettingPermission) {
                            importContacts(MainActivity.this, position);
                        }
                    }
                });

        if (hasPermission) {
            if (chatNotifier == null) {
                chatNotifier = new ChatNotifier();
            }
            // Notifications are switched on only for tab 3 and off for any other position; the
            // notifier is created lazily on first use.
            chatNotifier.setNotifyEnabled(this, position == 3);
        }
    }

    /**
     * Applies a tab index left in the intent by onActivityResult, then removes it so later resumes
     * do not reapply it.
     */
    public final void readSwitchActivityIndex(Intent intent) {
        int switchActivityIndex = intent.getIntExtra("gp_switchActivityIndex", -1);
        if (switchActivityIndex >= 0) {
            tabIndex = switchActivityIndex;
            intent.removeExtra("gp_switchActivityIndex");
        }
    }

    /**
     * Acts on the buyNumberJump extra and removes it first, so each jump runs once: the keypad
     * jump picks tab 1 and forwards the number, the chat jumps pick tab 0, and the call jump picks
     * tab 1.
     */
    public final void handleLaunchAction(Intent intent) {
        String action = intent.getStringExtra(GuideKeys.buyNumberJump);
        intent.removeExtra(GuideKeys.buyNumberJump);

        if (GuideKeys.buyNumberJumpToKeypad.equals(action)) {
            tabIndex = 1;
            String phoneNumber = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber);
            intent.removeExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber);
            // On tablets the number is broadcast right away; elsewhere it goes through
            // messageHandler after 200 ms.
            if (UserSession.isTablet) {
                broadcastNotice(phoneNumber);
            } else {
                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.obj = phoneNumber;
                    messageHandler.sendMessageDelayed(msg, 200);
                }
            }
        } else if (GuideKeys.buyNumberJumpToChatChooseFriend.equals(action)) {
            tabIndex = 0;
            BroadcastSender.sendBroadcast(GuideKeys.clickMsgChooseFriendAfterBuyNumber, this);
        } else if (GuideKeys.buyNumberJumpToChat.equals(action)) {
            tabIndex = 0;
        } else if (GuideKeys.buyNumberJumpToCall.equals(action)) {
            tabIndex = 1;
        }
    }

    //端点类剩余余额查询
    public final void getBriveToBalance() {
        // Balance request through the core instance; the result is not returned here, and
        // exceptions are logged.
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("MainActivity", e.getMessage());
        }
    }

    public final void requestTelviVexList(long reqId, int keyType) {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(reqId, keyType);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("MainActivity", e.getMessage());
        }
    }

    /**
     * Only sets the flag to true when the SIM is ready; it never sets it back to false.
     */
    public final void checkSimReady() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            PhoneCallUtil.simEnabled = true;
        }
    }

    /**
     * Picks the tab first, in priority order: returning from setup gives 2, a vault notification
     * gives 3, missed calls give 1, unread messages give 0, then stored enterMsgTab or enterValut.
     * Later intent steps can still override it.
     */
    @Override
    public void onResume() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean isSafeboxNotification = intent.getBooleanExtra("valut", false);
            intent.removeExtra("valut");

            // If no branch matches, tabIndex keeps its previous value, which is 2 right after
            // onCreate.
            if (returnedFromSetup) {
                returnedFromSetup = false;
                tabIndex = 2;
            } else if (isSafeboxNotification) {
                tabIndex = 3;
            } else if (isContactTabReady()) {
                tabIndex = 1;
            } else if (isMessageTabEnabled()) {
                tabIndex = 0;
            } else if (PreferenceStore.getFlag("enterMsgTab", this)) {
                tabIndex = 0;
            } else if (PreferenceStore.getFlag("enterValut", this)) {
                tabIndex = 3;
            }

            // toFriends with enterMyAccountActivity opens the account screen on tab 4; toFriends
            // alone selects tab 2. Both extras are removed so the jump happens once.
            boolean toContacts = intent.getBooleanExtra("toFriends", false);
            boolean myAccount = intent.getBooleanExtra("enterMyAccountActivity", false);
            intent.removeExtra("toFriends");
            intent.removeExtra("enterMyAccountActivity");
            if (toContacts) {
                if (myAccount) {
                    tabIndex = 4;
                    startActivity(new Intent(this, MyAccountActivity.class));
                } else {
                    tabIndex = 2;
                }
            }
            // The tab guide can force the contacts tab over every choice above.
            if (appSession.tabGuide.shouldOpenContacts(this)) {
                tabIndex = 2;
            }
            // The order matters: a stored switch index and then a buy-number jump are applied
            // last, so they win over everything before them.
            readSwitchActivityIndex(intent);
            handleLaunchAction(intent);

            applyTabState(tabIndex);
        }

        // Cleared after applyTabState, so a vault flag stored while applying tab 3 here does not
        // reach the next resume.
        PreferenceStore.putBoolean2("enterValut", false, this);
        // Clearing both launch flags means the unread-based checks only steer the first resume
        // after onCreate.
        UserSession.isFirstLaunch = false;
        UserSession.isFreshInstall = false;
        handleNewCustomerIntent(intent);
        resumeDeferredLoad();
        super.onResume();

        SecretaryAlarms.recordFirstLogin(this);
        SecretaryAlarms.scheduleDecoyCheck(this);
        SecretaryAlarms.checkVibrate();
        SecretaryAlarms.checkLastLogin(this);

        if (PremiumFeatures.isPremiumInUse()) {
            SecretaryAlarms.cancelAlarm(this, 104);
        }

        boolean isHideTestMode = PreferenceStore.getFlag("hideTestMode", this);
        boolean isCallLaunched = PreferenceStore.getFlag("callLaunched", this);
        if (isHideTestMode && isCallLaunched) {
            Intent hideSetIntent = new Intent(this, HideSetActivity.class);
            hideSetIntent.putExtra("isSetted", true);
            startActivity(hideSetIntent);
        }

        // Paired with the unregister in onPause; the master-password answer is only received
        // between these two calls.
        registerSuperPasswordFilter();

        // Refreshes the drawer's user info for the default user only; slideMenu is null if
        // onCreate finished early.
        if (slideMenu != null && UserSession.getInstance().isDefaultUser()) {
            slideMenu.loadUserInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 65283 lead to no further action here.
        if (requestCode == 65283) {
            if (null != data) {
                data.getBooleanExtra("DATA_MIGRATE_CHECKED", false);
            }
        } else if (1 != requestCode) {
            // Code 2 is used both by the guide started in handleNewCustomerIntent and by
            // codeResetPassword. An OK result with a switchActivityIndex stores it in the launch
            // intent for readSwitchActivityIndex.
            if (2 == requestCode) {
                if (Activity.RESULT_OK == resultCode) {
                    int jumpPos = data.getIntExtra("switchActivityIndex", -1);
                    if (jumpPos >= 0) {
                        getIntent().putExtra("gp_switchActivityIndex", jumpPos);
                        resumeDeferredLoad();
                    }
                }
            } else {
                // Only the low 16 bits are passed on, so 0x00010005 arrives as 5.
                handleOtherActivityResult(requestCode & 0x0000ffff, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The connection overlay, if present, is told the connection is ready before normal back
        // handling; exceptions from super.onBackPressed are ignored.
        ConnectStatusFragment fragment = getActiveOverlay();
        if (fragment != null) {
            fragment.onConnectionReady();
        }
        try {
            super.onBackPressed();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.left_view) {
            if (slideMenu != null) {
                slideMenu.toggleDrawer();
            }
        } else if (i == R.id.search_view) {
            // On page 0 the search button opens a drop-down search popup in mode 1; on pages 1 and
            // 3 it starts the contact import for that page; on other pages it does nothing.
            int currentItem = viewPager.getCurrentItem();
            if (currentItem == 0) {
                popupMenu = new SearchPopupWindow(this);
                popupMenu.showAsDropDown(view);
                popupMenu.setMode(1);
            } else if (currentItem == 1 || currentItem == 3) {
                importContactsForTab(currentItem);
            }
        }
    }

    /**
     * Order matters: layout, then initMainViews for appSession, then listeners, Crashlytics and
     * receivers that read appSession. Launch flags and the starting tab are then set for the first
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logInfo("MainActivity", "onCreate pid:" + android.os.Process.myPid());

        KexinApp app = (KexinApp) getApplication();
        // Without a started session the activity finishes before registering anything; onDestroy
        // checks the same flag and returns early.
        if (!KexinApp.sessionStarted) {
            Logger.logInfo("MainActivity", "app not initialized, skip");
            finish();
            return;
        }

        ActivityStack.getInstance().add(this);

        setupLayout();

        BlPasswordManager.setEnteredMainActivity();

        // firstTimeRun is cleared on the first launch; nothing else in this method reads it.
        boolean isfirst = PreferenceStore.getBoolean2("firstTimeRun", MainActivity.this);
        if (isfirst) {
            PreferenceStore.putBoolean2("firstTimeRun", false, MainActivity.this);
        }

        jucore = Jucore.getInstance();
        setupLayout();
        initMainViews();
        setupPageListener();

        setCrashlyticsUser();

        registerLockFilter();

        // The message cache is bound to the current user before it loads, so loaded messages
        // belong to that owner.
        if (null != appSession) {
            MsgCache.setCacheOwnerId(UserSession.getInstance().getCurrentUserId());
        }
        MsgCache.loadMsgs();

        // Both flags are cleared again in onResume, so unread counts only choose the tab on the
        // first resume after creation.
        UserSession.isFirstLaunch = true;
        UserSession.isFreshInstall = true;
        tabIndex = 2;

        //Start covermeservice
        Intent serviceIntent = new Intent(this, CMCoreService.class);
        serviceIntent.putExtra("service_access", 1);
        // From Android O the core service is started as a foreground service, as the platform
        // requires for starting one from an app; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);

        IntentFilter fileFilter = new IntentFilter(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT);
        fileFilter.addAction("action_update_secretary");
        fileFilter.addAction("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
        fileFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");

        // The download-complete receiver is exported because the system DownloadManager sends it,
        // and it is registered only for vault packages; app-internal actions use a not-exported
        // registration.
        if (AppInstallUtil.isVaultPackage(MainActivity.this)) {
            ContextCompat.registerReceiver(this, mainReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        }
        ContextCompat.registerReceiver(this, mainReceiver, fileFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter intentFilter = new IntentFilter(BroadcastSender.ACTION_BE_DEACTIVATED);
        registerReceiver(mainReceiver, intentFilter);
        IntentFilter downLoadFilter = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
        registerReceiver(mainReceiver, downLoadFilter);

        restartFlag = 1;
        IntentFilter gpFilter = new IntentFilter(GuideKeys.guidePageSwitchTabAction);
        registerReceiver(mainReceiver, gpFilter);
        // Adds the menu, email-query and number-change actions to mainReceiver and arms the
        // one-time email check.
        registerMenuFilter();

        CountryCodeDatabase.getInstance();

        GroupMessageMigrator.migrateGroupMessages();

        // For non-vault packages the stored phone number is cleared; when the account has a
        // verified number, balance and list requests go out and the phone-number views are told to
        // refresh.
        if (!AppInstallUtil.isVaultPackage(this)) {
            appSession.setPhoneNumber(null);
            if (appSession.hasVerifiedNumber) {
                getBriveToBalance();
                requestTelviVexList(0L, 0);
                Intent intent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                sendBroadcast(intent);
            }
            checkCleanupWarning();
        }

        // Counts launches of this screen in a persisted integer, read under
        // masterPasswordGuideCountLauncherTimes.
        PreferenceStore.putInt2(PreferenceStore.masterPasswordGuideCountLauncherTimes, PreferenceStore.getInt2(PreferenceStore.masterPasswordGuideCountLauncherTimes, this) + 1, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logInfo("MainActivity", "onDestroy:" + android.os.Process.myPid());
        KexinApp app = (KexinApp) getApplication();
        // Matches the early return in onCreate: nothing was added to ActivityStack or registered,
        // so there is nothing to undo.
        if (!KexinApp.sessionStarted) {
            Logger.logInfo("MainActivity", "app not initialized, skip //and restart WelcomeActivity");
            return;
        }

        ActivityStack.getInstance().remove(this);
        // IllegalArgumentException from a receiver that was never registered is ignored.
        try {
            unregisterReceiver(mainReceiver);
            unregisterReceiver(lockScreenReceiver);
        } catch (IllegalArgumentException e) {
        }

        if (AppInstallUtil.isExcmnPackage(this)) {
            UserSession.getInstance().isLandscape = false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // getIntent still returns the original intent, so the jump action and keypad number are
        // copied onto it for handleLaunchAction in the next onResume.
        super.onNewIntent(intent);
        String action = intent.getStringExtra(GuideKeys.buyNumberJump);
        if (!TextUtil.isEmpty(action)) {
            //reset value to old intent.
            getIntent().putExtra(GuideKeys.buyNumberJump, action);
            if (GuideKeys.buyNumberJumpToKeypad.equals(action)) {
                String phoneNumber = intent.getStringExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber);
                if (!TextUtil.isEmpty(phoneNumber)) {
                    getIntent().putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber, phoneNumber);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The super-password receiver is registered per resume, so it is removed on each pause; an
        // unregistered receiver's exception is ignored.
        try {
            unregisterReceiver(superPasswordReceiver);
        } catch (IllegalArgumentException e) {

        }
        // Non-zero SizeHolder values are used as the enter and exit transition animations, then
        // reset so they apply to one transition only.
        if (SizeHolder.width != 0 && SizeHolder.height != 0) {
            super.overridePendingTransition(SizeHolder.width, SizeHolder.height);
            SizeHolder.reset();
        }
        // Undoes the adjust-pan soft-input mode set in onStart.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        hideMainOverlay();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is emptied after the superclass fills it, so a recreated activity gets no
        // saved view or fragment state and starts its setup afresh.
        outState.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        PhoneNumberGiftController.getInstance().handleBackClick();

        EventPath.setPathPrefix("ppnBuy_from_other");
        // Both restart flags are reset to 0 on every start.
        if (sRestartFlag == 1 || restartFlag == 1) {
            sRestartFlag = 0;
            restartFlag = 0;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The notice dialog is shown on each start until its OK button clears
        // needNoticeUpdateForChinese; the legal notice reminder is scheduled each time it is
        // shown.
        boolean needShow = SettingTable.getBooleanSetting(PreferenceStore.needNoticeUpdateForChinese, this);
        if (needShow) {
            showDialogForCode(codeNoticeUpdate);
            SecretaryAlarms.scheduleLegalNotice(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lockOnStop) {
            setSlideMenuVisible(true);
        }
    }

    public void handleOtherActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public final void resumeDeferredLoad() {

    }

    /**
     * Returns null in this class, so callers skip their overlay callbacks unless a subclass
     * provides an overlay.
     */
    public ConnectStatusFragment getActiveOverlay() {
        return null;
    }

    public final void resetNoticeState() {

    }

    /**
     * Builds and shows one dialog per code; nothing is shown while the activity is finishing or
     * for an unknown code.
     */
    public void showDialogForCode(int dialogCode) {
        MessageDialog messageDialog;
        if (isFinishing()) return;
        switch (dialogCode) {
            case codeMasterLogin:
                final MessageDialog loginDialog = new MessageDialog(this);
                // hasSuperPassword selects the rewrite_ string set over the original one; the
                // warning dialogs below use the same switch.
                if (SuperPasswordHelper.hasSuperPassword()) {
                    loginDialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    loginDialog.setLinkMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    loginDialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    loginDialog.setLinkMessage(getString(R.string.Key_5216_forget_master_password));
                }
                // Tapping the message text is the forgot-password link; it opens the reset screen
                // with request code codeResetPassword.
                final EditText passwordInput = loginDialog.showPasswordEdit();
                loginDialog.messageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivityForResult(intent, codeResetPassword);
                    }
                });
                loginDialog.setCancelable(false);
                loginDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordInput.getText().toString();
                        setMasterPassword(MainActivity.this, password);
                        // Empty input only resets the dialog's showing flag through DialogUtil.
                        if (TextUtil.isEmpty(getMasterPassword(MainActivity.this))) {
                            DialogUtil.clearShowingFlag(loginDialog);
                        } else {
                            // Without a network the dialog stays open and no request is sent.
                            if (!NetworkErrorHelper.checkNetworkAvailable(MainActivity.this)) return;

                            // The verifying flag is set before the request goes out, so the answer
                            // broadcast is accepted by superPasswordReceiver.
                            setSuperPasswordVerifying(MainActivity.this, true);
                            getPasswordDialog(MainActivity.this).show();
                            sendVerifyEmail(getMasterPassword(MainActivity.this));
                            DialogUtil.forceDismiss(loginDialog);
                        }
                    }
                });
                loginDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.forceDismiss(loginDialog);
                    }

                });
                loginDialog.show();
                break;
            case codeSuperPasswordOneTry:
                messageDialog = new MessageDialog(this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    messageDialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    messageDialog.setMessageText(getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, superPasswordTryLeft + ""));
                } else {
                    messageDialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    messageDialog.setMessageText(getString(R.string.Key_5103_master_password_login_box_warning_2_content, superPasswordTryLeft + ""));
                }

                messageDialog.setPositiveButton(SuperPasswordHelper.hasSuperPassword() ? R.string.rewrite_Key_5104_master_password_login_box_warning_2_link : R.string.Key_5104_master_password_login_box_warning_2_link, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivityForResult(intent, codeResetPassword);
                    }
                });
                // Cancel goes back to checkMasterPasswordAlert, which re-prompts only while the
                // hint is empty and the alert count stays at 3 or below.
                messageDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkMasterPasswordAlert();
                    }
                });
                messageDialog.show();
                break;
            // Shows the remaining wait from superPasswordLeftHours; its positive button links to
            // the reset screen just like the one-try warning.
            case codeSuperPasswordHoursLocked:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                messageDialog.setMessageText(getString(R.string.Key_5106_master_password_login_box_warning_3_content, superPasswordLeftHours + ""));
                messageDialog.setPositiveButton(
                        SuperPasswordHelper.hasSuperPassword() ? R.string.rewrite_Key_5104_master_password_login_box_warning_2_link : R.string.Key_5104_master_password_login_box_warning_2_link,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
                                intent.putExtra("from", "resetpwd");
                                startActivityForResult(intent, codeResetPassword);
                            }
                        });
                messageDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkMasterPasswordAlert();
                    }
                });
                messageDialog.show();
                break;

            case codeSuperPasswordLocked:
                messageDialog = new MessageDialog(this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    messageDialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    messageDialog.setMessageText(getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, superPasswordTryLeft + ""));
                } else {
                    messageDialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    messageDialog.setMessageText(getString(R.string.Key_5102_master_password_login_box_warning_1_content, superPasswordTryLeft + ""));
                }

                // The single OK button returns to the master-password check, which limits how many
                // times the login prompt can come back.
                messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkMasterPasswordAlert();
                    }
                });
                messageDialog.show();
                break;
            case codeNoticeUpdate:
                // The notice is shown when FileUtils.shouldShowChinaNotice returns true and cannot
                // be dismissed by back or outside touches.
                boolean notShowDialog = FileUtils.shouldShowChinaNotice(this);
                if (notShowDialog) {
                    messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.timeout_title);
                    messageDialog.setMessageText("尊敬的Privaro用户，由于Privaro的部分功能与中国（大陆）的法律法规有冲突，Privaro可能会因为网络受到限制而无法正常使用，" +
                            "您可以使用VPN代理解决网络问题，也可以下载并安装“信盾——中国（大陆）专版“作为代替。" +
                            "详情请访问www.product.example ，对此为您带来的不便，我们深表歉意。");
                    messageDialog.setCancelable(false);
                    messageDialog.setCanceledOnTouchOutside(false);
                    messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing this setting stops onStart from showing the notice again.
                            SettingTable.saveBooleanSetting(PreferenceStore.needNoticeUpdateForChinese, false, MainActivity.this);
                        }
                    });
                    messageDialog.show();
                }
                break;
            // Formats the message with bindEmailAddress, set in checkBindEmailPrompt; OK opens the
            // confirm-email screen, and both buttons log an analytics event.
            case codeBindEmail:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.Key_6914);
                messageDialog.setMessageText(getString(R.string.Key_6915, bindEmailAddress));
                messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, NewConfirmEmailActivity.class));
                        AnalyticsReporter.sendLogEvent(MainActivity.this, "bind email", "继续绑定邮箱－确定", null, 0L);
                    }
                });
                messageDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsReporter.sendLogEvent(MainActivity.this, "bind email", "继续绑定邮箱－取消", null, 0L);
                    }
                });
                messageDialog.show();
                break;
            // The clean-up warning from checkCleanupWarning; OK empties dataMigrateCaller so the
            // warning does not come back.
            case 65284:
                messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessageText(getString(R.string.Key_6151_app_delete_clean_up));
                messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PreferenceStore.putString2(PreferenceStore.dataMigrateCaller, "", MainActivity.this);
                    }
                });
                messageDialog.show();
                break;
            default:
                break;
        }
    }

}
