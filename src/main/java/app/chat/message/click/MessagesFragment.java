/*
 * Shows the messages tab: the newest message of each chat group is read from the local database,
 * optionally narrowed to unread chats and to the phone number chosen in the header, and handed to
 * a RecyclerView adapter. Broadcasts, the bound core service's listener and the client callback
 * all funnel refresh requests into handler message 1, which runs reloadMessages, then
 * refreshChatList and updateChatList. The chat lists, the two unread maps and selectedPhone are
 * shared state that every refresh rebuilds or reads. Views, the client objects and the receivers
 * are set up in onActivityCreated, the service is bound in onStart and unbound in onStop, and
 * onResume loads the selected phone before checkSessionAndInit reloads the list. Taps and
 * long-press menus start calls, compose flows, chat deletion and purchase restore.
 */
package app.chat.message.click;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.call.guide.CallSwitchGuidePopup;
import app.call.intercept.BroadcastSender;
import app.call.intercept.Callback;
import app.call.intercept.ShakeLockouter;
import app.call.media.CallPlusManager;
import app.chat.groupsend.SendMsgUtil;
import app.chat.groupsync.BlockMessageSync;
import app.chat.maintenance.GroupMessageMigrator;
import app.chat.secretary.SecretaryMessage;
import app.chat.secretary.SecretaryMessageInitializer;
import app.chat.util.DateTimeUtils;
import app.chat.util.PhotoUtil;
import app.chatgroup.ChatGroupMessageItem;
import app.guide.GuideKeys;
import app.message.list.MessageAdapter;
import app.message.secure.MediaPaths;
import app.notify.NotificationCanceller;
import app.permission.PermissionManager;
import app.phone.PhoneNumberUtils;
import app.phone.TelviVexDialogs;
import app.plan.number.PhoneNumberSelector;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SecretaryDao;
import app.telvivex.db.SettingTable;
import app.search.popup.SearchPopupWindow;
import app.session.ActivityStack;
import app.session.FileLog;
import app.session.UserSession;
import app.ui.adapter.BaseListAdapter;
import app.ui.dialog.ConnectStatusFragment;
import app.ui.dialog.MessageDialog;
import app.ui.tipguide.TipGuidePopup;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import user.profile.FileRecord;
import user.profile.UserProfile;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivitySearchActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendNewActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.messages.widget.MessageSwitchTopItemView;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

/**
 * Acts as the click listener for its own views, as the selection listener for the phone-number
 * picker popup (onItemSelect) and as the click listener for the chat rows of MessageAdapter
 * (onItemClick).
 */
public class MessagesFragment extends ConnectStatusFragment
        implements View.OnClickListener,
        BaseListAdapter.OnItemSelectListener,
        BaseListAdapter.OnItemClickListener {

    // ========== Instance Fields ==========

    public Handler mHandler = new MessageHandler(this);
    /**
     * Session object fetched in onActivityCreated; checkSessionAndInit, initAccountState and
     * computeViewMode read it, so it must be set before onResume runs.
     */
    public UserSession accountState;
    public MainActivity mainActivity;
    public TextView numberGetView;
    public TextView numberContentView;
    public TextView feedbackTextView;
    public TextView restoreTextView;
    /**
     * Created anew on every tap of the number header, and collapsed in onItemSelect once a phone
     * is picked.
     */
    public CallSwitchGuidePopup numberPicker;

    /**
     * Stays 0 until initAccountState copies the session's user id; sendPhotoToFriends uses it as
     * the album flag and as the owner passed to PhotoUtil.
     */
    public int currentUserId = 0;
    /**
     * Null when no user is signed in; checkSessionAndInit then finishes the activity, and handler
     * message 1 skips its reload while this is null.
     */
    public FileRecord currentSession;
    /**
     * Settings store taken from the session in initAccountState; checkSessionAndInit asks it for
     * the deactivated flag, so that call has to come after initAccountState.
     */
    public UserProfile pinChecker;
    public TextView unreadDotView;
    /**
     * Unread counts keyed by chat group id; key -1 holds the secretary count written by
     * updateAllUnreadCount. filterChatsByUnread keeps a row only when its group id is present as a
     * key.
     */
    public HashMap<Integer, Integer> chatGroupUnread;
    /**
     * Unread counts keyed by the owning phone number; updateUnreadBadge sums the entries of the
     * phones that are not selected, and the number picker receives the same map.
     */
    public HashMap<String, Integer> unreadCounts;
    public SearchPopupWindow searchPopup;
    public MessageSwitchTopItemView topItemView;
    public TipGuidePopup guidePopup;
    public View numberGetLayout;
    public Jucore jucore;
    public IClientInstance clientIns;
    public MyClientInstCallback clientCallback;
    /**
     * Binder received in onServiceConnected; onStop clears its listener before unbinding, so no
     * refresh callback reaches a stopped fragment.
     */
    public CMCoreService.MessagesBinder coreService;
    public ServiceConnection serviceConnection;
    public Intent serviceIntent;
    /**
     * Reset to false in onStop and after each compose action.
     */
    public boolean composing = false;

    /**
     * Holds the most recent dialog shown by createMessageActionDialog, which is also what that
     * method returns.
     */
    public AlertDialog actionDialog;

    // Album flow
    public int screenLongSide = 0;
    /**
     * Both screen sides come from readScreenSize, the longer one always in screenLongSide, and
     * sendPhotoToFriends passes them to PhotoUtil.saveHiddenPhoto.
     */
    public int screenShortSide = 0;
    /**
     * Holds the single photo album built by sendPhotoToFriends; it travels to the friend chooser
     * (request 9) and then on to the chat list activity.
     */
    public ArrayList<AlbumData> selectedAlbums;

    /**
     * Replaced on each loadChatsFromDb, and also includes the secretary row that
     * addSystemChatEntry inserts.
     */
    public List<ChatGroupMessageItem> chatList; // all chat items loaded from DB
    public RecyclerView recyclerView;
    public MessageAdapter chatAdapter;
    public LinearLayout emptyView;
    public View searchView;
    public FrameLayout toMessageView;
    /**
     * Set from the "userId" extra of the deactivation broadcast; Bundle.getLong yields 0 when that
     * key is absent.
     */
    public long mIssueId;
    // Phone selected in the top number view
    public String selectedPhone = "";


    // ========== Factory ==========

    public static MessagesFragment newInstance() {
        // The arguments bundle is empty; the fragment reads all its state from the session and the
        // database rather than from arguments.
        Bundle args = new Bundle();
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);

        return fragment;
    }


    // ========== Lifecycle ==========

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: the session must exist before any view work, initViews needs
        // getView(), which onCreateView has already supplied by now, and the receivers are
        // registered only after the views they update are found.
        super.onActivityCreated(savedInstanceState);
        accountState = UserSession.getOrCreate(getActivity());
        initViews();
        initJucore();
        registerReceivers();
        GroupMessageMigrator.migrateGroupMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_messages_main_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A single unregisterReceiver call removes every filter registered for this receiver in
        // registerReceivers; nulling the field keeps a second onDestroy from trying again, and any
        // exception thrown here is only printed.
        if (broadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateHeaderVisibility loads selectedPhone first, so the reload triggered inside
        // checkSessionAndInit filters rows by the phone that was just stored.
        showGuideTip();
        updateHeaderVisibility();
        checkSessionAndInit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new ServiceConnection and Intent are built on each start and then bound; onStop
        // unbinds that same connection.
        DtAnalytics.trackEventNoLabel("message", "message_show_view");
        initServiceConnection();
        bindCoreService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is cleared before unbinding, so the binder drops its reference to this
        // fragment's callback once the fragment is no longer visible.
        if (coreService != null) {
            coreService.setMessagesListener(null);
        }

        unbindCoreService();

        composing = false;
    }

    public final void showGuideTip() {
        // The flag is written as true before the popup is shown, so the tip appears once per
        // install even if showing it fails; post() runs after toMessageView is laid out, so
        // showAsDropDown has an anchor with a real position.
        boolean showed = SettingTable.getBooleanSetting("BL_show_msg_guide_tip_view", getActivity());
        if (!showed) {
            SettingTable.saveBooleanSetting("BL_show_msg_guide_tip_view", true, getActivity());
            toMessageView.post(new Runnable() {
                @Override
                public void run() {
                    guidePopup = new TipGuidePopup(getActivity());
                    guidePopup.showAsDropDown(toMessageView);
                }
            });
        }
    }

    public final void updateHeaderVisibility() {
        // Cases: a default user with no phones sees the get-number views; a default user with at
        // least one phone sees the selected phone's display name; any other user sees the
        // get-number views. The search view is hidden in every case, and nothing changes before
        // initViews has set searchView.
        loadSelectedPhone();
        if (searchView != null) {
            if (UserSession.getInstance().isDefaultUser()) {
                if (UserSession.getInstance().countPhones() == 0) {
                    // layout of no phone
                    numberGetView.setVisibility(View.VISIBLE);
                    numberGetLayout.setVisibility(View.VISIBLE);
                    numberContentView.setVisibility(View.GONE);
                } else {
                    // layout of select phone
                    numberGetView.setVisibility(View.GONE);
                    numberGetLayout.setVisibility(View.GONE);
                    numberContentView.setVisibility(View.VISIBLE);
                    numberContentView.setText(
                            PhoneNumberSelector.displayPhoneName(selectedPhone, getActivity()));
                }
            } else {
                numberGetView.setVisibility(View.VISIBLE);
                numberGetLayout.setVisibility(View.VISIBLE);
                numberContentView.setVisibility(View.GONE);
            }

            searchView.setVisibility(View.GONE);
        }
    }


    // ========== Init ==========

    public void initViews() {
        // Requires the fragment's view to exist, which is why it is called from onActivityCreated;
        // root and getView() are the same view.
        View root = getView();

        numberGetLayout = getView().findViewById(R.id.ll_number_get_view);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyc_view);
        // Vertical and not reversed, so adapter position 0 is drawn at the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        searchView = getView().findViewById(R.id.search_view);
        searchView.setOnClickListener(this);

        unreadDotView = (TextView) root.findViewById(R.id.dot_view);
        toMessageView = (FrameLayout) root.findViewById(R.id.to_message_view);
        toMessageView.setOnClickListener(this);

        emptyView = (LinearLayout) root.findViewById(R.id.empty_view);
        topItemView = (MessageSwitchTopItemView) root.findViewById(R.id.top_view);
        // Gives the top item view a reference back to this fragment.
        topItemView.setChatFragment(this);

        numberContentView = (TextView) root.findViewById(R.id.number_content_view);
        numberContentView.setOnClickListener(this);
        numberGetView = (TextView) root.findViewById(R.id.number_get_view);
        numberGetView.setOnClickListener(this);

        // Screen sides and the album list are prepared here so the camera-photo flow in
        // onActivityResult can use them later.
        readScreenSize();
        selectedAlbums = new ArrayList<AlbumData>();

        feedbackTextView = (TextView) root.findViewById(R.id.phone_feedback_tv);
        feedbackTextView.setOnClickListener(this);
        restoreTextView = (TextView) root.findViewById(R.id.phone_restore_tv);
        restoreTextView.setOnClickListener(this);
        root.findViewById(R.id.no_friend_add_btn).setOnClickListener(this);
        root.findViewById(R.id.messages_write_btn).setOnClickListener(this);
    }

    public final void initJucore() {
        // The callback is bound to the host activity here, but it receives the handler and is
        // registered with Jucore only in registerCallbacks, on every resume.
        jucore = Jucore.getInstance();
        clientIns = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(getActivity());
    }

    public final void registerReceivers() {
        // The private-contact-info action is added to the update-message filter and the
        // restore-result action to the guide filter, so those two filters each carry two actions;
        // every filter goes to the same broadcastReceiver.
        IntentFilter intent = new IntentFilter(BroadcastSender.ACTION_UPDATE_MSG);
        IntentFilter updateFriendsDatas = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
        IntentFilter beDeactivate = new IntentFilter(BroadcastSender.ACTION_BE_DEACTIVATED);
        IntentFilter delCircle = new IntentFilter(BroadcastSender.ACTION_DELETE_CIRCLE);
        IntentFilter normalSms = new IntentFilter(BroadcastSender.ACTION_CHAT_NORMAL_SMS_RECEIVED);
        IntentFilter connectState = new IntentFilter(BroadcastSender.ACTION_CONNECT_STATE);
        // click choose friend view when guide

        IntentFilter clickMsgChooseFriendAfterBuyNumber = new IntentFilter(GuideKeys.clickMsgChooseFriendAfterBuyNumber);
        clickMsgChooseFriendAfterBuyNumber.addAction("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");

        intent.addAction(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO);

        registerAppReceiver(connectState);
        registerAppReceiver(intent);
        registerAppReceiver(updateFriendsDatas);
        registerAppReceiver(beDeactivate);
        registerAppReceiver(delCircle);
        registerAppReceiver(normalSms);
        registerAppReceiver(new IntentFilter("action_update_secretary"));
        registerAppReceiver(new IntentFilter("action_guide_page_chat_view_change"));
        registerAppReceiver(clickMsgChooseFriendAfterBuyNumber);
    }

    private void registerAppReceiver(IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver; only
        // broadcasts from within the app reach onReceive.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final void checkSessionAndInit() {
        // With no signed-in user the host activity is finished and nothing else runs. Otherwise
        // the callbacks are registered and the account state is loaded, which sets pinChecker,
        // before the deactivated check that depends on it.
        currentSession = accountState.getCurrentUser();
        if (currentSession == null) {
            getActivity().finish();
            return;
        }
        registerCallbacks();
        initAccountState();
        boolean hasDeactive = pinChecker.hasDeactivated(getActivity());
        if (hasDeactive) {
            onAccountDeactivated();
        }
    }

    public final void registerCallbacks() {
        // Hands the fragment's handler to the client callback, then registers that callback with
        // the Jucore instance; this repeats on every resume.
        clientCallback.registHandler(mHandler);
        jucore.registInstCallback(clientCallback);
    }

    public final void initAccountState() {
        // pinChecker is assigned here before reloadMessages, because checkSessionAndInit queries
        // it right after this returns.
        currentUserId = accountState.getCurrentUserId();
        pinChecker = accountState.getSettingsStore();
        reloadMessages();
    }

    public final void reloadMessages() {
        // The session's pageIndex picks the list mode: 0 shows every chat and any other value
        // shows only the chats with unread messages (see refreshChatList).
        loadChatsFromDb();
        refreshChatList(UserSession.getInstance().pageIndex);
    }

    /**
     * Maps the session state to the view mode passed to {@link #applyViewMode(int)}.
     */
    public final int computeViewMode() {
        // Traces: logged in with a verified number gives 1; logged in and unverified with
        // isSecondaryNumber 1, 2 or 3 gives 2; logged in and unverified with any other state, a
        // null session or not logged in gives 3.
        if (accountState != null && accountState.loggedIn) {
            if (accountState.hasVerifiedNumber) {
                return 1;
            }
            int state = accountState.isSecondaryNumber;
            if (state == 1 || state == 3 || state == 2) {
                return 2;
            }
        }
        return 3;
    }

    public final void applyViewMode(int viewMode) {
    }

    public static class MessageHandler extends Handler {
        /**
         * Holds the fragment through a SoftReference, so a queued message does not keep it
         * strongly reachable; once the reference is cleared, the message is ignored.
         */
        public SoftReference<MessagesFragment> fragmentRef;

        public MessageHandler(MessagesFragment fragment) {
            fragmentRef = new SoftReference<MessagesFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped while the fragment is being removed or is detached from its
            // activity. Message 1 reloads the list, 100000 and 555819300 re-apply the view mode,
            // and any other code, such as the 6 sent from onActivityResult, reaches default and
            // does nothing.
            MessagesFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isRemoving() || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (fragment.currentSession == null) {
                        break;
                    }
                    fragment.reloadMessages();
                    break;
                case 100000:
                case 555819300:
                    fragment.applyViewMode(fragment.computeViewMode());
                    break;
                default:
                    break;
            }
        }
    }

    // BroadcastReceiver
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message, secretary, friend-deletion, circle-deletion and SMS broadcasts all go
            // through scheduleRefresh, so a burst of them yields one queued reload instead of one
            // reload per broadcast.
            if (BroadcastSender.ACTION_UPDATE_MSG.equals(intent.getAction())) {
                scheduleRefresh();
            } else if ("action_update_secretary".equals(intent.getAction())) {
                scheduleRefresh();
            } else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(intent.getAction())) {
                FileLog.write("ChatActivity  recevice  UPDATE_FRIENDS_DATA BroadcastReceiver");
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Only a friend deletion triggers a refresh; a broadcast without extras, or
                    // with isDelete false or absent, changes nothing.
                    boolean isDelete = b.getBoolean("isDelete");
                    if (isDelete) {
                        scheduleRefresh();
                    }
                }
            } else if (BroadcastSender.ACTION_BE_DEACTIVATED.equals(intent.getAction())) {
                Logger.logInfo("ChatFragment", "---------------------be deactivate---------------");
                if (intent.getExtras() != null) {
                    // The user id is stored only when extras are present; onAccountDeactivated
                    // runs either way.
                    mIssueId = intent.getExtras().getLong("userId");
                }
                onAccountDeactivated();
            } else if (BroadcastSender.ACTION_DELETE_CIRCLE.equals(intent.getAction())) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Any circle-deletion broadcast that carries extras triggers a refresh; one
                    // without extras does nothing.
                    long circleId = b.getLong("circleId");
                    scheduleRefresh();
                }
            } else if (BroadcastSender.ACTION_CHAT_NORMAL_SMS_RECEIVED.equals(intent.getAction())) {
                Bundle b = intent.getExtras();
                long id = b.getLong("id");
                scheduleRefresh();
            } else if (BroadcastSender.ACTION_CONNECT_STATE.equals(intent.getAction())) {
                // Connection-state changes re-apply the view mode in the same way as handler codes
                // 100000 and 555819300.
                applyViewMode(computeViewMode());
            } else if ("action_guide_page_chat_view_change".equals(intent.getAction())) {
                // nothing to do
            } else if (GuideKeys.clickMsgChooseFriendAfterBuyNumber.equals(intent.getAction())) {
                // Opens the same friend chooser, with the mixed-group entry, that the write button
                // opens.
                Intent friendActivity = new Intent(getActivity(), MsgChooseFriendActivity.class);
                friendActivity.putExtra("needMixGroupEntry", true);
                startActivity(friendActivity);

                composing = false;
                DtAnalytics.trackEventNoLabel("message", "msg_compose_btn");
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT")) {
                // The cookie 1 matches the extra_cookie that startPhoneRestore puts in its intent,
                // so only this fragment's restore closes the progress dialog; a missing cookie
                // reads as 0 and the broadcast is ignored.
                long cookie = intent.getLongExtra("extra_cookie", 0);
                if (1 == cookie) {
                    dismissDialog();
                    boolean operation = intent.getBooleanExtra("result", false);
                    if (operation) {
                        PremiumDialogs.showRestoreSuccessDialog(context);
                    } else {
                        PremiumDialogs.showRestoreFailDialog(context);
                    }
                }

            } else if (intent.getAction().equals(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO)) {
                Log.i("loadContactNameFromDb", "name ACTION_UPDATE_PRIVATE_CONTACT_INFO");
                // Calls release on the adapter when a private contact's info changes; before the
                // adapter exists nothing happens.
                if (null != chatAdapter) {
                    chatAdapter.release();
                }
            }
        }
    };

    public final void scheduleRefresh() {
        // Coalesces refreshes: if message 1 is already queued, no second one is added, so three
        // broadcasts arriving before the handler runs produce one reload.
        if (!mHandler.hasMessages(1)) {
            mHandler.sendEmptyMessage(1);
        }
    }

    public final void bindCoreService() {
        // Both objects are built by initServiceConnection in onStart. The application context is
        // used for binding, and unbindCoreService uses that same context, as unbinding requires.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (serviceIntent != null && serviceConnection != null) {
            getActivity().getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void unbindCoreService() {
        // Called from onStop with the connection created in the preceding onStart.
        if (serviceConnection != null)
            getActivity().getApplicationContext().unbindService(serviceConnection);
    }

    public final void onAccountDeactivated() {
    }

    // ========== Send message ==========

    public MediaPaths cameraPhoto = null;

    /**
     * The data URI makes this Intent differ from other bind intents for the same service under
     * Intent.filterEquals, which Android uses to decide whether the service's onBind is asked
     * again.
     */
    public final void initServiceConnection() {
        serviceIntent = new Intent(getActivity(), CMCoreService.class);
        serviceIntent.setData(Uri.parse("MessagesActivityClass"));
        serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Only a MessagesBinder is accepted. Its listener queues message 1 unless one is
                // already pending, the same coalescing that scheduleRefresh does.
                if (service instanceof CMCoreService.MessagesBinder) {
                    coreService = (CMCoreService.MessagesBinder) service;
                    coreService.setMessagesListener(new Callback() {
                        @Override
                        public void onDone() {
                            if (!mHandler.hasMessages(1)) {
                                Logger.logInfo("ChatFragment", "new message in");
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    });
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only logs the disconnect; coreService keeps its current value.
                Logger.logInfo("ChatFragment", "service connection disconnected");
            }
        };
    }

    public final void readScreenSize() {
        // Makes the sides independent of orientation: 1080×1920 in portrait and 1920×1080 in
        // landscape both give short 1080 and long 1920. onConfigurationChanged recomputes them.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int x = display.getWidth();
        int y = display.getHeight();
        if (y < x) {
            screenShortSide = y;
            screenLongSide = x;
        } else {
            screenShortSide = x;
            screenLongSide = y;
        }
    }

    public final void sendPhotoToFriends() {
        // Expects cameraPhoto to be set; the only caller, request 65280 in onActivityResult,
        // checks that first. The save result is only logged, and the flow continues whether or not
        // it succeeded.
        boolean isOK = PhotoUtil.saveHiddenPhoto(this.getActivity(), screenLongSide, screenShortSide,
                currentUserId, cameraPhoto, false);

        Logger.logInfo("ChatFragment", "Taking photo,then save photo isValid = " + isOK);

        // The album record takes the photo's original path as its title and the current user id as
        // its flag; fillAlbumData completes it and stores it.
        AlbumData photoAlbum = new AlbumData();
        photoAlbum.title = cameraPhoto.originalDataPath;
        photoAlbum.coverWidth = 0;
        photoAlbum.coverHeight = 1;
        photoAlbum.sortOrder = 0;
        photoAlbum.flag = currentUserId;

        // Cleared first so the chooser receives exactly this one photo album.
        selectedAlbums.clear();
        selectedAlbums.add(photoAlbum);
        fillAlbumData(photoAlbum);

        // With at least one friend, the chooser opens as request 9 and onActivityResult forwards
        // the pick to the chat list; with none, a warning is shown whose OK button only closes it.
        if (UserSession.getInstance().getOwnFriends().size() > 0) {
            Intent intent = new Intent(getActivity(), MsgChooseFriendActivity.class);
            intent.putExtra("from", "ChatActivity");
            intent.putParcelableArrayListExtra("datas", selectedAlbums);
            startActivityForResult(intent, 9);
        } else {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.any_cysano_friends_photos);
            dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            dialog.show();
        }
    }

    public final void fillAlbumData(AlbumData photoAlbum) {
        // Reads the first column of the first row as photoCount; a null or empty cursor leaves
        // photoCount unchanged. The cursor is closed before the album row is inserted, and the
        // insert happens in every case.
        Cursor c = AlbumDao.getPhotoAlbumCursor("1",
                String.valueOf(photoAlbum.flag), getActivity());
        if (c != null) {
            if (c.moveToFirst()) {
                photoAlbum.photoCount = c.getInt(0);
            }
            c.close();
        }

        // save
        AlbumDataTableOperation.insertAlbumData(photoAlbum, getActivity());
    }

    public final void displayCachedChats() {
        // Reuses the loaded lists when both exist and reads the database only when one is missing.
        if (chatList != null && chatGroupUnread != null) {
            updateChatList(chatList, chatGroupUnread);
        } else {
            loadChatsFromDb();
            updateChatList(chatList, chatGroupUnread);
        }
    }

    public final void loadChatsFromDb() {
        // Runs three queries: the last message per group, unread counts per chat group and unread
        // counts per owning phone. The secretary row is then merged in, and the adapter is created
        // only on the first load and then reused.
        chatList = ChatGroupMessageTableOperation.getLastMessagePerGroup(getActivity().getApplicationContext());
        chatGroupUnread = ChatGroupMessageTableOperation.getUnreadCountByChatGroupId(getActivity());
        unreadCounts = ChatGroupMessageTableOperation.getUnreadCountByGroupOwner(getActivity());

        addSystemChatEntry();

        if (chatAdapter == null) {
            chatAdapter = new MessageAdapter(getActivity());
            recyclerView.setAdapter(chatAdapter);
            chatAdapter.setClickListener(this);
        }
    }

    /**
     * Checks the local secretary message storage and merges it
     * into the chat list.
     */
    public final void addSystemChatEntry() {
        // A stored secretary message with a non-zero id becomes the row; without one, a pending
        // count above 0 yields a placeholder row stamped with the current time and empty text;
        // otherwise no row and no -1 key are added. The row is inserted at 0, but Collections.sort
        // then places it by ChatGroupMessageItem's natural order.
        SecretaryMessage market = SecretaryDao.getLatestMessage(getActivity());
        if (market != null && 0 != market.id) {
            SecretaryMessageInitializer initializer = new SecretaryMessageInitializer();
            ChatGroupMessageItem chatItem = new ChatGroupMessageItem();
            initializer.initSecretaryMessage(chatItem, market);
            chatList.add(0, chatItem);
            Collections.sort(chatList);
            updateAllUnreadCount();
        } else {
            int cnt = SecretaryDao.countPending(getActivity());
            if (cnt > 0) {
                SecretaryMessageInitializer initializer = new SecretaryMessageInitializer();
                ChatGroupMessageItem chatItem = new ChatGroupMessageItem();
                initializer.initSecretaryMessage(chatItem, new SecretaryMessage(DateTimeUtils.nowDateTimeString(), ""));
                chatList.add(0, chatItem);
                Collections.sort(chatList);
                updateAllUnreadCount();
            }
        }
    }

    public final void updateAllUnreadCount() {
        // Stores the secretary unread count under key -1, the key that filterChatsByUnread checks
        // for the secretary row; nothing is written while the map is null.
        int marketUnread = SecretaryDao.countUnread(getActivity());
        if (chatGroupUnread != null) {
            chatGroupUnread.put(-1, marketUnread);
        }
    }

    public void refreshChatList(int viewMode) {
        // 0 displays every loaded chat; any other value displays only the chats whose group
        // appears in the unread map.
        if (viewMode == 0) {
            displayCachedChats();
        } else {
            filterChatsByUnread();
        }
    }

    public final void filterChatsByUnread() {
        // Rows whose chat group id is not a key of the map are skipped. The secretary row (group
        // -1, type 50) is kept only when its count is above 0, and every other keyed row is kept.
        // Example: with the map {5: 2, -1: 0}, the group-5 row stays and the secretary row is
        // dropped.
        if (chatList == null || chatGroupUnread == null) {
            loadChatsFromDb();
        }

        if (chatList != null && chatGroupUnread != null) {
            List<ChatGroupMessageItem> unreadList = new ArrayList<ChatGroupMessageItem>();
            for (ChatGroupMessageItem item : chatList) {
                int chatGroupId = item.message.chatGroupId;
                if (!chatGroupUnread.containsKey(chatGroupId)) {
                    continue;
                }
                if (-1 == chatGroupId
                        && item.message.messageType == 50) {
                    if (chatGroupUnread.get(-1) > 0) {
                        unreadList.add(item);
                    }
                } else {
                    unreadList.add(item);
                }
            }

            updateChatList(unreadList, chatGroupUnread);
        }
    }

    public final void updateChatList(List<ChatGroupMessageItem> chatItems,
                                     HashMap<Integer, Integer> chatGroupUnread) {
        // A null or empty list shows the empty view; otherwise the rows are narrowed by phone, the
        // highlights and items are passed to the adapter and the list is shown. The badge is
        // updated in both cases.
        if (chatItems == null || chatItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            chatItems = filterChatsByPhone(chatItems);

            chatAdapter.setHighlights(chatGroupUnread);
            chatAdapter.setItems(chatItems);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        updateUnreadBadge();
    }


    public final List<ChatGroupMessageItem> filterChatsByPhone(
            List<ChatGroupMessageItem> chatItems) {
        // No narrowing happens when no phone or "All Phones" is selected. Otherwise ownerless
        // secretary rows (type 50) and rows owned by the selected phone are kept; with phone A
        // selected, rows owned by B and ownerless rows of other types are dropped.
        if (TextUtil.isEmpty(selectedPhone) || "All Phones".equals(selectedPhone)) {
            return chatItems;
        }

        List<ChatGroupMessageItem> filtered = new ArrayList<ChatGroupMessageItem>();
        for (ChatGroupMessageItem chatItem : chatItems) {
            if (TextUtil.isEmpty(chatItem.group.groupOwnerId)
                    && chatItem.message.messageType == 50) {
                filtered.add(chatItem);
            } else if (!TextUtil.isEmpty(chatItem.group.groupOwnerId)
                    && chatItem.group.groupOwnerId.equals(selectedPhone)) {
                filtered.add(chatItem);
            }
        }
        return filtered;
    }

    public final void updateUnreadBadge() {
        // Counts the unread messages on the phones other than the selected one: with {A: 2, B: 3,
        // C: 0} and A selected, the badge shows 3. With all phones shown, or a total of 0, it is
        // hidden.
        if (TextUtil.isEmpty(selectedPhone) || "All Phones".equals(selectedPhone)) {
            unreadDotView.setVisibility(View.GONE);
            return;
        }

        int totalUnread = 0;
        for (Map.Entry<String, Integer> entry : unreadCounts.entrySet()) {
            if (!selectedPhone.equals(entry.getKey())) {
                totalUnread += entry.getValue();
            }
        }

        if (totalUnread == 0) {
            unreadDotView.setVisibility(View.GONE);
        } else {
            unreadDotView.setVisibility(View.VISIBLE);
            unreadDotView.setText(String.valueOf(totalUnread));
        }
    }


    // Item is long clicked in message list
    public Dialog createMessageActionDialog(int groupType, final Bundle bundle) {
        // Menu kind 1 is the chat-message menu, 2 the secretary menu and 3 the chat-list menu. The
        // item comes from the "chatMessage" extra; kind 2 is given an empty bundle and never reads
        // it.
        final ChatGroupMessageItem item = (ChatGroupMessageItem) bundle.getSerializable("chatMessage");
        switch (groupType) {
            case 1: {//chat message
                String[] items_chat_1 = new String[2];
                final String confirmContent_chat_1;
                // Type 10 uses the mixed confirmation texts and type 3 the texts formatted with
                // the bundle's name; any other type breaks out of the switch without building a
                // dialog.
                if (10 == item.group.groupType) {//Private number message
                    items_chat_1[0] = getActivity().getResources()
                            .getString(R.string.chat_long_click_delete_msg_confirm_title);
                    confirmContent_chat_1 = getActivity().getResources()
                            .getString(R.string.chat_long_click_delete_msg_confirm_content_mix);
                } else if (3 == item.group.groupType) {
                    items_chat_1[0] = getActivity().getResources()
                            .getString(R.string.chat_long_click_delete_msg, bundle.getString("name"));
                    confirmContent_chat_1 = getActivity().getResources()
                            .getString(R.string.chat_long_click_delete_msg_confirm_content, bundle.getString("name"));
                } else {
                    break;
                }
                // Picking the second entry does nothing beyond the list closing; only entry 0
                // opens the delete confirmation.
                items_chat_1[1] = getActivity().getResources().getString(R.string.cancel);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setItems(items_chat_1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == 0) {
                                    showDeleteConfirmDialog(item, confirmContent_chat_1);
                                }
                            }
                        });
                builder.create();
                actionDialog = builder.show();
            }
            break;
            case 2: { // SecretaryChat
                String[] items = new String[2];
                // Confirming with yes deletes every stored secretary message and queues a reload
                // through sendRefreshMessage.
                items[0] = getActivity().getResources().getString(R.string.chat_long_click_delete_msg_confirm_title);
                items[1] = getActivity().getResources().getString(R.string.cancel);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == 0) {
                                    MessageDialog dialog = new MessageDialog(getActivity());
                                    dialog.setTitle(R.string.chat_long_click_delete_msg_confirm_title);
                                    dialog.setMessage(R.string.chat_long_click_delete_msg_confirm_content_mix);
                                    dialog.setNegativeButton(R.string.yes,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    SecretaryDao.deleteAll(getActivity());
                                                    sendRefreshMessage();
                                                }
                                            });
                                    dialog.setPositiveButton(R.string.no, null);
                                    dialog.show();
                                }
                            }
                        });
                builder.create();
                actionDialog = builder.show();
            }
            break;
            case 3: {//chat list
                String[] items_chatList = new String[3];
                // The name is read from the bundle only when the group type is not 10, and it is
                // used to format the call entry, the delete entry and the confirmation text.
                String name = null;
                if (10 != item.group.groupType) {
                    name = bundle.getString("name");
                }
                items_chatList[0] = getActivity().getResources().getString(R.string.chat_long_click_call, name);
                items_chatList[1] = getActivity().getResources()
                        .getString(R.string.chat_long_click_delete_msg, name);
                final String confirmContent = getActivity().getResources()
                        .getString(R.string.chat_long_click_delete_msg_confirm_content, name);

                items_chatList[2] = getActivity().getResources().getString(R.string.cancel);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setItems(items_chatList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Entry 0 calls, entry 1 asks to confirm deletion, and entry 2
                                // (cancel) matches no case.
                                switch (which) {
                                    case 0:
                                        int groupType = item.group.groupType;
                                        // For type 0 the friend is looked up by the numeric group
                                        // id and stored in CallPlusManager; the call goes through
                                        // only with a verified number and a friend that was found,
                                        // otherwise a network error dialog is shown.
                                        if (groupType == 0) {
                                            // chat single friend
                                            Friend friend = UserSession.getInstance().getOwnFriends()
                                                    .getFriend(Long.parseLong(item.group.groupId));
                                            CallPlusManager.getInstance();
                                            CallPlusManager.setCurrentFriend(friend);
                                            if (accountState.hasVerifiedNumber && friend != null) {
                                                PhoneCallUtil.callFriend(getActivity(), friend, friend.getName());
                                            } else {
                                                MessageDialog dialog = new MessageDialog(getActivity());
                                                dialog.setTitle(R.string.net_error_title);
                                                dialog.setMessage(R.string.net_error2);
                                                dialog.setSingleButton(R.string.ok, null);
                                                dialog.show();
                                            }
                                        } else if (9 == groupType) {
                                            // call normal phone number
                                            PhoneCallUtil.callNumber(getActivity(), item.group.groupId);
                                        } else if (10 == groupType) {
                                            if (TelviVexUtil.checkNetworkAvailable(getActivity())) {
                                                break;
                                            }
                                            // Looks up the active phone record for the current
                                            // user and the chat's owning number; when none exists,
                                            // a tip saying the number is invalid is shown and no
                                            // call starts.
                                            PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(
                                                    String.valueOf(UserSession.getInstance().getCurrentUserId()),
                                                    item.group.groupOwnerId);
                                            if (null == phoneBean) {
                                                MessageDialog dialog = new MessageDialog(getActivity());
                                                dialog.setTitle(R.string.tip);
                                                dialog.setMessage(R.string.pn_my_phone_number_invalid);
                                                dialog.setSingleButton(R.string.ok, null);
                                                dialog.show();
                                                break;
                                            }

                                            startPrivateCallWithPermission(item, phoneBean);
                                        }
                                        break;
                                    case 1:
                                        showDeleteConfirmDialog(item, confirmContent);
                                        break;
                                }
                            }
                        });
                builder.create();
                actionDialog = builder.show();
            }
            break;

        }
        // Whichever dialog is in actionDialog can be dismissed by touching outside it.
        if (actionDialog != null) {
            actionDialog.setCanceledOnTouchOutside(true);
        }

        return actionDialog;
    }

    public final void startPrivateCallWithPermission(final ChatGroupMessageItem item, final PhoneBean phoneBean) {
        // If microphone permission is not granted yet, connectIfPermitted returns false and this
        // call stops; onAllowed later calls this method again, which then gets past the check and
        // starts the call. A denial does nothing.
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        boolean isAllow = connectIfPermitted("ChatFragmentClickCall", "microphone",
                true, permissions, new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        startPrivateCallWithPermission(item, phoneBean);
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean permissionDenied) {

                    }
                });

        if (!isAllow) {
            return;
        }

        Intent intent = new Intent(getActivity(), PrivateCallActivity.class);
        // Both branches pass the target number, the owning local number and the bean's country
        // code; for a special local country the target code is the numeric country code of the
        // target number, otherwise a region code from the codec utility.
        if (PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
            intent.putExtra("phoneNumber", item.group.groupId);
            intent.putExtra("targetCountryCode",
                    String.valueOf(PhoneNumberUtils.getCountryCode(item.group.groupId)));
            intent.putExtra("localNumber", item.group.groupOwnerId);
            intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
        } else {
            intent.putExtra("phoneNumber", item.group.groupId);
            intent.putExtra("targetCountryCode", app.briveto.codec.PhoneNumberUtils.getRegionCode(item.group.groupId));
            intent.putExtra("localNumber", item.group.groupOwnerId);
            intent.putExtra("localCountryCode", String.valueOf(phoneBean.countryCode));
        }

        startActivity(intent);
    }

    public final void openIssueFeedback() {
        // Opens the issue-type screen with issue_only_get_issueId false.
        Intent intent = new Intent();
        intent.setClass(getActivity(), IssueTypeActivity.class);
        intent.putExtra("issue_only_get_issueId", false);
        startActivity(intent);
    }

    public final void showDeleteConfirmDialog(final ChatGroupMessageItem item, final String confirmContent) {
        // On yes: each id is parsed on its own, so with groupId "42" and an empty owner, friend is
        // 42, circleId stays 0 and the notification is still cancelled. clearChatHistory runs
        // before the rows are deleted because it reads them to build the remote delete lists.
        // Albums are removed only for types 0 and 2, and a reload plus two count broadcasts
        // follow.
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.chat_long_click_delete_msg_confirm_title);
        dialog.setMessageText(confirmContent);
        dialog.setNegativeButton(R.string.yes,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationCanceller nc = new NotificationCanceller();
                        long friend = 0;
                        long circleId = 0;
                        try {
                            friend = Long.parseLong(item.group.groupId);
                            circleId = Long.parseLong(item.group.groupOwnerId);
                        } catch (NumberFormatException e) {
                        }
                        if (0 != friend || 0 != circleId) {
                            nc.cancelNotification(getActivity(), item.group.groupType, friend, circleId);
                        }

                        clearChatHistory(item.group.id);
                        ChatGroupMessageTableOperation.deleteAllByChatGroupId(item.group.id, getActivity());
                        ChatGroupTable.updateIntColumn(getActivity(), item.group.id, -1, "data7");
                        int groupType = item.group.groupType;
                        if (2 == groupType || groupType == 0) {
                            AlbumDataTableOperation.deleteAlbumOfType5(friend, getActivity());
                        }
                        sendRefreshMessage();
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, getActivity());
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, getActivity());
                    }
                });
        dialog.setPositiveButton(R.string.no, null);
        dialog.show();
    }

    public final void sendRefreshMessage() {
        // Unlike scheduleRefresh, this queues message 1 even if one is already pending, so two
        // reloads can run back to back.
        Message m = new Message();
        m.what = 1;
        m.arg1 = 0;
        mHandler.sendMessage(m);
    }


    public final void clearChatHistory(int chatGroupId) {
        // The group status sync runs before the checks, so it also happens for a missing group and
        // for types 9 and 10, which then return without sending deletes. Example: messages [own
        // 11, from X 12, from X 13, from Y 14] give the sender list [11] and the receiver map {X:
        // [12, 13], Y: [14]}; received photos (type 2) are also deleted locally along with their
        // files.
        ChatGroup chatGroup = ChatGroupTable.getById(getActivity(), chatGroupId);
        BlockMessageSync.syncGroupStatus(chatGroupId);
        if (null == chatGroup || 9 == chatGroup.groupType ||
                10 == chatGroup.groupType) {
            return;
        }

        List<ChatGroupMessage> list = ChatGroupMessageTableOperation.getMessagesByChatGroupId(getActivity(), chatGroupId);
        List<Long> senderDeleteList = new ArrayList<Long>();
        HashMap<String, ArrayList<Long>> receiverDeleteList = new HashMap<String, ArrayList<Long>>();
        for (ChatGroupMessage message : list) {
            if (1 == message.isSelf) {
                senderDeleteList.add(message.jucoreMsgId);
            } else {
                if (receiverDeleteList.containsKey(message.kexinId)) {
                    ArrayList<Long> ids = receiverDeleteList.get(message.kexinId);
                    ids.add(message.jucoreMsgId);
                } else {
                    ArrayList<Long> ids = new ArrayList<Long>();
                    ids.add(message.jucoreMsgId);
                    receiverDeleteList.put(message.kexinId, ids);
                }
                if (2 == message.messageType) {
                    //delete photo
                    ChatGroupMessageTableOperation.deleteMessageAndPhoto(message, getActivity());
                }
            }
        }

        // The receiver batches are sent first and are not affected by whether the group id parses.
        SendMsgUtil.sendDeleteBatches(receiverDeleteList);
        // A non-numeric groupId sends no sender delete; the caller still removes the chat's rows.
        try {
            SendMsgUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId), senderDeleteList, chatGroup.groupType);
        } catch (NumberFormatException e) {
        }
    }


    // ========== Actions ==========


    // Save and select phone number in the top message view
    @Override
    public void onItemSelect(int position, Object o) {
        // Called by the number picker: the popup collapses, and the phone's number is saved, shown
        // and used to filter a fresh reload; position is not read.
        if (null != numberPicker) {
            numberPicker.collapse();
        }

        PhoneBean bean = (PhoneBean) o;
        String phoneNumber = bean.phoneNumber;
        saveSelectedPhone(phoneNumber);

        // Refresh UI after switch
        numberContentView.setText(PhoneNumberSelector.displayPhoneName(phoneNumber, getActivity()));
        reloadMessages();
    }

    public final void loadSelectedPhone() {
        // The stored choice lives under the key BL_selected_phone_in_msg_view, which
        // saveSelectedPhone writes.
        selectedPhone = PhoneNumberSelector.resolvePhoneNumber("BL_selected_phone_in_msg_view", getActivity(), true);
    }

    public final void saveSelectedPhone(String phoneNumber) {
        // selectedPhone takes the value returned by PhoneNumberSelector, which may differ from the
        // argument that was passed in.
        selectedPhone = PhoneNumberSelector.saveSelectedPhone("BL_selected_phone_in_msg_view", phoneNumber, getActivity());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view; ids that match no case fall to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.search_view:
                searchPopup = new SearchPopupWindow(getActivity());
                searchPopup.showAsDropDown(v);
                searchPopup.setMode(1);
                break;
            case R.id.friends_deactivated_activation_button:
                openSetupActivity();
                break;
            case R.id.menu_line_1:
            case R.id.msg_first_info_4_button:
            case R.id.to_message_view:

                // A second fast tap is ignored before any check. The new friend chooser opens only
                // if checkNumberAndPrompt allows it, while composing and the analytics event are
                // updated either way.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }

                if (TelviVexDialogs.checkNumberAndPrompt(getActivity())) {
                    Intent friendActivity = new Intent(getActivity(), MsgChooseFriendNewActivity.class);
                    friendActivity.putExtra("needMixGroupEntry", true);
                    startActivity(friendActivity);
                }

                composing = false;
                DtAnalytics.trackEventNoLabel("message", "msg_compose_btn");
                break;
            case R.id.no_friend_add_btn:
                startActivity(new Intent(getActivity(), AddFriendActivity.class));
                break;
            case R.id.number_content_view:
                numberPicker = new CallSwitchGuidePopup(getActivity());
                // The picker gets this fragment as its provider, along with the current phone and
                // the per-phone unread map; whether it shows a header follows MainActivity's top
                // view, and is false for any other host.
                numberPicker.setContactProvider(this, selectedPhone, unreadCounts);
                boolean showHeader = false;
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    showHeader = ((MainActivity) getActivity()).isTopViewVisible();
                }
                numberPicker.showWithHeader(showHeader);
                break;
            case R.id.number_get_view:
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                // Debounced like the compose entry, then opens region selection to get a number.
                startActivity(new Intent(getActivity(), PrivateSelectRegionActivity.class));
                break;
            case R.id.menu_line_2:
            case R.id.messages_search_relativelayout:
                // search
                startActivity(new Intent(getActivity(), ChatActivitySearchActivity.class));
                break;
            case R.id.message_item_layout:
                startActivity(new Intent(getActivity(), SecretaryListViewActivity.class));
                DtAnalytics.trackEventNoLabel("message", "msg_click_secretary_chat");
                break;
            case R.id.messages_write_btn:// Write button
                // Opens the older friend chooser directly, without the number check that the
                // to_message_view entry performs.
                Intent friendActivity = new Intent(getActivity(), MsgChooseFriendActivity.class);
                friendActivity.putExtra("needMixGroupEntry", true);
                startActivity(friendActivity);

                composing = false;
                DtAnalytics.trackEventNoLabel("message", "msg_compose_btn");
                break;

            case R.id.set_master_password_relative:
                Intent intent = new Intent(getActivity(), SetSuperPasswordAlertActivity.class);
                intent.putExtra("showCloseBtn", true);
                startActivity(intent);
                AnalyticsReporter.sendLogEvent(getActivity(), "master password", "click red text guide from chatactivity", null, 0);
                break;
            case R.id.phone_feedback_tv:
                openIssueFeedback();
                break;
            case R.id.phone_restore_tv:
                startPhoneRestore();
                break;
            default:
                break;
        }
    }

    public final void startPhoneRestore() {
        // The progress dialog is closed either by onActivityResult for request 11 or by the
        // RESTORE_SUBS_RESULT broadcast carrying cookie 1.
        showProgressDialog();
        Intent intent = new Intent(getActivity(), AndroidPayMainActivity.class);
        intent.putExtra("tag", 25);
        intent.putExtra("extra_cookie", 1);
        startActivityForResult(intent, 11);
    }


    // ========== Open new activity ==========

    public final void openSetupActivity() {
        // Every activity on the stack is finished before setup starts with activate set to true.
        ActivityStack.getInstance().finishAll();

        Intent i = new Intent(getActivity(), SetupActivity.class);

        Bundle args = new Bundle();
        args.putBoolean("activate", true);
        i.putExtras(args);

        startActivity(i);
    }

    /**
     * A chat gets its menu: a friend's, a number's or a private number's the chat-list menu (call,
     * delete), a circle's the chat-message menu. The secretary entry (message type 50) gets the
     * secretary menu with an empty bundle, which works because that case never reads the item.
     */
    @Override
    public void onItemClick(int position, Object o) {

        // The "name" extra holds the group id, which the menus format into their texts; the
        // secretary path adds nothing to the bundle.
        ChatGroupMessageItem itemPoji = (ChatGroupMessageItem) o;
        int plus = itemPoji.message.messageType;

        Bundle bundle = new Bundle();

        if (50 != plus) {
            bundle.putSerializable("chatMessage", itemPoji);
            bundle.putSerializable("name", itemPoji.group.groupId);
            int groupType = itemPoji.group.groupType;
            if (groupType == 0 || 9 == groupType
                    || 10 == groupType) {
                createMessageActionDialog(3, bundle);
            } else {
                createMessageActionDialog(1, bundle);
            }
        } else {
            //SecretaryChat, long click to delete all messages
            createMessageActionDialog(2, bundle);
        }

    }

    // ========== Lifecycle for album result ==========

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9 reuses the chooser's returned intent to launch the chat list with album type
        // "5" and the selected albums; the group fields are read and put back unchanged, with type
        // defaulting to 0. Request 65280 sets the lock flag before the result is checked, and a
        // photo is sent only on RESULT_OK with cameraPhoto set. For request 11, a null data intent
        // only closes the progress dialog.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    data.setClass(getActivity(), ChatListViewActivity.class);
                    data.putExtra("albumType", "5");
                    data.putParcelableArrayListExtra("datas", selectedAlbums);
                    final int gId = data.getIntExtra("groupType", 0);
                    final String id = data.getStringExtra("groupId");
                    final String name = data.getStringExtra("groupName");
                    data.putExtra("groupType", gId);
                    data.putExtra("groupId", id);
                    data.putExtra("groupName", name);
                    startActivityForResult(data, 1);
                }
                break;

            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(6, 2000);
                    }
                }
                break;

            case 65280:
                // Indicate this return is after MediaCaptureHandler intent
                ShakeLockouter.needLockInBg = true;
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraPhoto != null) {
                        sendPhotoToFriends();
                    }
                }

                break;
            case 11:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean isRestore = data.getBooleanExtra("success", false);
                    dismissDialog();
                    if (isRestore) {
                        PremiumDialogs.showRestoreSuccessDialog(getActivity());
                    } else {
                        PremiumDialogs.showRestoreFailDialog(getActivity());
                    }
                } else if (data == null) {
                    dismissDialog();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the sides after a rotation or other configuration change.
        readScreenSize();
    }

}
