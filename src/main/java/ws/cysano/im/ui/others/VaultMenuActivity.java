/*
 * Presents the vault's settings menu: bindViews looks up each menu row and sends its clicks to
 * onClick, which either opens another activity or, for clearing histories and logging out, raises
 * a confirmation dialog through showConfirmDialog. loadSettings reads the session's chat settings
 * and lock state to pick the advanced row's status text. While the screen is in the foreground,
 * onResume registers a vault callback with Jucore that forwards to timeoutHandler, and onPause
 * removes it. Clearing histories wipes login records, call logs, group messages (sending delete
 * requests through clearGroup), album files and number history; logout drops the connection and
 * session and returns to sign-in.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SuccessLoginStore;
import app.session.ActivityStack;
import app.session.UserSession;
import j.a.a.g.model.EmptyTask;
import user.profile.UserProfile;
import app.config.SecuritySettings;
import app.applock.AppLockManager;
import app.chat.groupsend.SendMsgUtil;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.util.ChannelAddressReader;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Acts as the click listener for every menu row, so all navigation runs through the single switch
 * in onClick keyed by view id.
 */
public class VaultMenuActivity extends BaseActivity implements View.OnClickListener {
    private Button logoutButton;
    /**
     * Set in onCreate and used by onResume and onPause to register and remove the vault callback;
     * logout fetches the instance again before disconnecting.
     */
    private Jucore jucore;
    /**
     * Filled by loadSettings and read later by the clear-histories dialog and by logout, so both
     * rely on onCreate having reached loadSettings.
     */
    private UserSession session;
    private UserProfile userData;
    private SecuritySettings advancedSettings;
    private RelativeLayout setPasswordLayout;
    private RelativeLayout securityLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout testAlbumLayout;
    private RelativeLayout clearHistoriesLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout inviteLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout notificationLayout;
    private RelativeLayout appearanceLayout;
    private RelativeLayout advancedLayout;
    private RelativeLayout chatSafeShareLayout;
    private TextView chatSafeShareText;
    private TextView privateLabel;
    private TextView advancedStatusText;
    private ImageView notificationIcon;

    // shows a timeout dialog when the vault callback reports message 16
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored; the dialog has a single OK button with no click
            // action attached.
            if (msg.what == 16) {
                MessageDialog dialog = new MessageDialog(VaultMenuActivity.this);
                dialog.setTitle(R.string.timeout_title);
                dialog.setMessage(R.string.timeout_content);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not initialized, onCreate stops right after super, so no layout is set
        // and no views, Jucore instance or settings are loaded.
        if (!isAppInitialized()) {
            return;
        }

        // remove the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView because Android only accepts
        // window features before content is added.
        this.setContentView(R.layout.vault_menu);

        jucore = Jucore.getInstance();

        // Views must be bound before loadSettings, which writes into advancedStatusText.
        bindViews();

        loadSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!isAppInitialized()) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh callback is created and registered on every resume and removed in onPause, so
        // vault events, including the timeout message, reach timeoutHandler only while this screen
        // is in the foreground.
        MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
        callback.registHandler(timeoutHandler);
        // regist callback
        jucore.registInstCallback(callback);

        // The notification icon is hidden on every resume; nothing in this class shows it again.
        notificationIcon.setVisibility(View.GONE);

        // The chat-safe-share row and its text are only ever hidden here, never re-shown, so once
        // hidden they stay hidden for the life of this activity.
        if (!FileUtils.shouldShowChatSafeShare(this)) {
            chatSafeShareLayout.setVisibility(View.GONE);
            chatSafeShareText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregist callback
        jucore.unRegistInstCallback();
    }

    private void loadSettings() {
        session = UserSession.getOrCreate(this);
        advancedSettings = session.getChatSettings();
        userData = session.getSettingsStore();

        // Picks one of four status strings: the root lock state chooses between the hidden and the
        // lock string families, and hideMode chooses the first or the second variant; for example,
        // a root-locked session with hideMode off shows settings_advanced_hidden_text_show2.
        if (AppLockManager.isRootLocked(this)) {
            if (advancedSettings.hideMode) {
                advancedStatusText.setText(R.string.settings_advanced_hidden_text_show);
            } else {
                advancedStatusText.setText(R.string.settings_advanced_hidden_text_show2);
            }
        } else {
            if (advancedSettings.hideMode) {
                advancedStatusText.setText(R.string.settings_advanced_lock_text_show);
            } else {
                advancedStatusText.setText(R.string.settings_advanced_lock_text_show2);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Rows such as the invite row have this listener but no case below, so their taps fall to
        // default and do nothing.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.setting_security_relativelayout:
                intent = new Intent();
                intent.setClass(this, SecuritySettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_appearance_relativelayout:
                intent = new Intent();
                intent.setClass(this, AppearanceActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_advanced_relativelayout:
                startActivity(new Intent(this, AdvancedVersionActivity.class));
                break;

            case R.id.setting_setpassword_relativelayout:
                intent = new Intent();
                intent.setClass(this, SetPasswordsActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_rate_relativelayout:
                String packName = FileUtils.getAppPackageName(this);
                // An empty rate address means there is no target, so no intent is started.
                String address = new ChannelAddressReader().getRateAddress(this, packName);
                if (!"".equals(address)) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(address));
                    startActivity(intent);

                }

                break;

            case R.id.setting_feedback_relativelayout:
                intent = new Intent();
                intent.setClass(this, FeedbackActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_testalbum_relativelayout:
                startActivity(new Intent(this, TempMainUI.class));
                break;

            case R.id.setting_notification_relativelayout:
                intent = new Intent();
                intent.setClass(this, NotificationsActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_clearhistories_relativelayout:
                // The ids passed here must match the cases in showConfirmDialog: 1 for clearing
                // histories, 6 for logout.
                showConfirmDialog(1);
                break;

            case R.id.setting_logout_button:
                showConfirmDialog(6);
                break;

            case R.id.setting_about_relativelayout:
                intent = new Intent();
                intent.setClass(this, HelpAndAboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_rl_private_number:
                // The manager opens when the current user has an active number record or when the
                // feature is unsupported on this device; a user with no record on a supported
                // device gets no response to the tap.
                if (TelviVexTableOperation.hasActiveTelviVex(String.valueOf(UserSession.getInstance().getCurrentUserId()))
                        || !TelviVexUtil.isFeatureSupported(this)) {
                    startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
                }
                break;
            case R.id.chat_safe_share_relativelayout:
                startActivity(new Intent(this, UpgradeFormalVersionActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Only ids 6 and 1 build a dialog; any other id does nothing. The logout dialog offers only an
     * OK button, which calls logout, while the clear dialog has a cancel button with no action.
     */
    public void showConfirmDialog(int id) {
        switch (id) {
            case 6: // need to logout first
                final MessageDialog m = new MessageDialog(this);
                m.setTitle(R.string.settings_logout);
                m.setMessage(R.string.settings_logout_first);
                m.setSingleButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
                m.show();
                break;

            case 1:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.loginfailedlist_activity_dialog_clean_title);
                dialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_message);
                dialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only on confirmation. Failed logins are cleared without a user id,
                        // while successful logins, call logs, groups and number history are scoped
                        // to the current user id.
                        FailedLoginStore.clearFailedLogins(VaultMenuActivity.this);
                        SuccessLoginStore.deleteSuccessLogins(UserSession.getInstance().getCurrentUserId(),
                                VaultMenuActivity.this);

                        List<Friend> friendList = session.getOwnFriends();
                        // Missed-call counters are zeroed on the friend objects returned by the
                        // session; no store call follows here.
                        for (Friend f : friendList) {
                            if (f.unConCall > 0) {
                                f.unConCall = 0;
                            }
                        }
                        CallLogDao.deleteByAuthorityId(VaultMenuActivity.this, UserSession.getInstance().getCurrentUserId());

                        //clear chat group messages
                        List<ChatGroup> chatGroups = ChatGroupTable.getAllGroups();
                        // All groups are fetched and cleared one by one before their rows are
                        // deleted below, since clearGroup reads each group's messages by group id.
                        for (ChatGroup chatGroup : chatGroups) {
                            clearGroup(chatGroup);
                        }
                        ChatGroupTable.deleteByAuthority(VaultMenuActivity.this, UserSession.getInstance().getCurrentUserId());

                        ArrayList<AlbumData> albumList = AlbumDataTableOperation.getOwnType2Albums(VaultMenuActivity.this);

                        // Each album's title holds its file path; the second file is found by
                        // swapping fcompress for scompress, e.g. /x/fcompress/a.jpg also deletes
                        // /x/scompress/a.jpg. An empty title skips file deletion, but the row
                        // delete still runs with the album's type as a string.
                        for (int i = 0; i < albumList.size(); i++) {
                            AlbumData albumData = albumList.get(i);
                            String path = albumData.title;
                            if (!TextUtil.isEmpty(path)) {
                                String spath = path.replace("fcompress", "scompress");
                                File file = new File(path);
                                File sfile = new File(spath);
                                FileUtils.deleteFile(file);
                                FileUtils.deleteFile(sfile);
                            }
                            AlbumDataTableOperation.deleteAlbumData(String.valueOf(albumData.type), VaultMenuActivity.this);
                        }
                        albumList.clear();
                        // The same file-and-row deletion is repeated for the type 5 albums.
                        ArrayList<AlbumData> albumList1 = AlbumDataTableOperation.getOwnType5Albums(VaultMenuActivity.this);
                        for (int i = 0; i < albumList1.size(); i++) {
                            AlbumData albumData = albumList1.get(i);
                            String path = albumData.title;
                            if (!TextUtil.isEmpty(path)) {
                                String spath = path.replace("fcompress", "scompress");
                                File file = new File(path);
                                File sfile = new File(spath);
                                FileUtils.deleteFile(file);
                                FileUtils.deleteFile(sfile);
                            }
                            AlbumDataTableOperation.deleteAlbumData(String.valueOf(albumData.type), VaultMenuActivity.this);
                        }


                        TelviVexTableOperation.deleteHistory(String.valueOf(UserSession.getInstance().getCurrentUserId()));
                        // Broadcasts after all deletes so the bottom counters refresh, then every
                        // notification from this app is cancelled.
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, VaultMenuActivity.this);
                        NotificationManager notificationManager;
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();

                    }
                });
                dialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
                dialog.show();
                break;
        }
    }

    private void bindViews() {
        logoutButton = (Button) findViewById(R.id.setting_logout_button);
        setPasswordLayout = (RelativeLayout) findViewById(R.id.setting_setpassword_relativelayout);

        securityLayout = (RelativeLayout) findViewById(R.id.setting_security_relativelayout);

        feedbackLayout = (RelativeLayout) findViewById(R.id.setting_feedback_relativelayout); // Feedback

        inviteLayout = (RelativeLayout) findViewById(R.id.setting_invite_relativelayout); // Invite

        rateLayout = (RelativeLayout) findViewById(R.id.setting_rate_relativelayout); // Score


        aboutLayout = (RelativeLayout) findViewById(R.id.setting_about_relativelayout);

        testAlbumLayout = (RelativeLayout) findViewById(R.id.setting_testalbum_relativelayout);//Album
        clearHistoriesLayout = (RelativeLayout) findViewById(R.id.setting_clearhistories_relativelayout);
        notificationLayout = (RelativeLayout) findViewById(R.id.setting_notification_relativelayout);
        appearanceLayout = (RelativeLayout) findViewById(R.id.setting_appearance_relativelayout);
        advancedLayout = (RelativeLayout) findViewById(R.id.setting_advanced_relativelayout);
        advancedLayout.setOnClickListener(this);
        // the field is reused for the private number row
        advancedLayout = (RelativeLayout) findViewById(R.id.setting_rl_private_number);

        chatSafeShareLayout = (RelativeLayout) findViewById(R.id.chat_safe_share_relativelayout);
        chatSafeShareText = (TextView) findViewById(R.id.chat_safe_share_textView);

        logoutButton.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        setPasswordLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        testAlbumLayout.setOnClickListener(this);
        clearHistoriesLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        appearanceLayout.setOnClickListener(this);
        advancedLayout.setOnClickListener(this);
        chatSafeShareLayout.setOnClickListener(this);

        privateLabel = (TextView) findViewById(R.id.tv_private);

        notificationIcon = (ImageView) findViewById(R.id.setting_notification_wurao_iv);

        advancedStatusText = (TextView) findViewById(R.id.setting_advanced_textView);
    }

    private void logout() {
        Logger.logInfo("qatest", "MoreActivity-exit");

        // The service's static manager may be unset, hence the null check before cancelling.
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        // Documents are reset with the current user id before clearAllData below wipes the
        // session.
        PrivateDocUtils.resetDocuments(session.getCurrentUserId());

        new EmptyTask().run();
        // Disconnect from server
        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("VaultMenuActivity Disconnect");
        // The server connection is dropped before the session flags and data are cleared.
        jucore.getClientInstance().Disconnect();


        UserSession userSession = this.session;

        // Session flags are reset in place before clearAllData(false), and the stored
        // currentUserId then becomes 0.
        userSession.isSecondaryNumber = 0;
        userSession.hasVerifiedNumber = false;
        userSession.isLandscape = false;
        userSession.isInitialized = false;
        userSession.isPremium = false;

        userSession.clearAllData(false);

        PreferenceStore.putInt("currentUserId", 0, this);

        // Every tracked activity is finished before SignInActivity starts, leaving sign-in as the
        // new screen.
        ActivityStack.getInstance().finishAll();
        startActivity(new Intent(this, SignInActivity.class));
    }

    /**
     * Null groups and groups of type 9 or 10 are left alone. Messages are split by isSelf: own
     * messages (isSelf 1) go into one id list, while the rest are grouped by kexinId. For example,
     * own id 3 plus ids 5 and 7 from A and id 9 from B give [3] and {A:[5,7], B:[9]}.
     */
    public final void clearGroup(ChatGroup chatGroup) {
        if (chatGroup != null) {
            if (9 != chatGroup.groupType && 10 != chatGroup.groupType) {
                List<ChatGroupMessage> chatGroupMessageList = ChatGroupMessageTableOperation.getMessagesByChatGroupId(this, chatGroup.id);
                List<Long> successJucoreMsgids = new ArrayList<Long>();
                HashMap<String, ArrayList<Long>> sendJucoreMsgids = new HashMap<String, ArrayList<Long>>();
                for (ChatGroupMessage chatGroupMessage : chatGroupMessageList) {
                    if (1 == chatGroupMessage.isSelf) {
                        successJucoreMsgids.add(chatGroupMessage.jucoreMsgId);
                    } else {
                        if (sendJucoreMsgids.containsKey(chatGroupMessage.kexinId)) {
                            List<Long> jucoreMsgids = sendJucoreMsgids.get(chatGroupMessage.kexinId);
                            jucoreMsgids.add(chatGroupMessage.jucoreMsgId);
                            sendJucoreMsgids.put(chatGroupMessage.kexinId, (ArrayList<Long>) jucoreMsgids);
                        } else {
                            ArrayList<Long> jucoreMsgids = new ArrayList<Long>();
                            jucoreMsgids.add(chatGroupMessage.jucoreMsgId);
                            sendJucoreMsgids.put(chatGroupMessage.kexinId, jucoreMsgids);
                        }
                    }
                }
                // The per-sender batches are sent before groupId is parsed, so they go out even
                // when the parse below fails; a group with no messages still makes these calls
                // with empty collections.
                SendMsgUtil.sendDeleteBatches(sendJucoreMsgids);
                //Send request to delete messages from the sender; a non-numeric groupId sends none
                try {
                    SendMsgUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId), successJucoreMsgids, chatGroup.groupType);
                } catch (NumberFormatException e) {
                }
            }
        }
    }
}
