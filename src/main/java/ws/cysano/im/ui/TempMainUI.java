/*
 * A test screen whose many buttons each open another screen, write sample rows through the
 * database helpers, or change shared session and connection state. onCreate stores this activity
 * in the static AppContextHolder fields and binds every button to onClick, which switches on the
 * clicked view id. Screens started for a result report back through onActivityResult, which only
 * shows toasts. The add-test-contacts button starts a worker thread that reports to
 * messageHandler, and the handler uses the progressDialog and pendingIds fields that the button
 * sets up just before the thread starts.
 */
package ws.cysano.im.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.KexinUserTable;
import app.call.intercept.AccountDeactivator;
import app.session.UserSession;
import app.product.AlbumInfo;
import app.callhistory.CallRecord;
import app.config2.AppContextHolder;
import app.config2.StoragePaths;
import app.contacts.Contact;
import app.friends.GroupCreator;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.update.UsageStats;
import app.ui.dialog.MessageDialog;
import app.util.AppStateUtil;
import app.util.ContactsUpdateUtil;
import app.util.DateUtil;
import app.util.LegacyCodec;
import app.util.LoadingDialog;
import app.util.TextCodec;
import app.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.TestStub.TestServiceApi;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.chat.AddVideoActivity;
import ws.cysano.im.ui.chat.ChatContactsActivity;
import ws.cysano.im.ui.chat.InfoFriendListActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Temporary main ui with test buttons.
 */
public class TempMainUI extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate to the current user id from the session; nothing else in this class reads
     * it.
     */
    public int accountState;

    public Button callHistoryButton;
    public Button testAlbumButton;
    public Button thieveCameraButton;
    public Button receivedAlbumButton;
    public Button onlineButton;
    public Button offlineButton;
    public Button addChatButton;
    public Button addChatFriendButton;
    public Button addChatContactButton;
    public Button addVideoButton;
    public Button dbThreadButton;
    public Button deleteReceivedAlbumButton;
    public Button inBackgroundButton;
    public Button messageComeButton;
    public Button currentKexinIdButton;
    public Button unreadMessageButton;
    public Button missCallButton;
    public Button mapPathButton;
    public Button annyDialogButton;
    public Button friendRequestButton;
    public Button friendAcceptButton;
    public Button addLoginLogButton;
    public Button infoFriendListButton;
    public Button lockoutButton;
    public Button addTestContactsButton;
    /**
     * Created only by the add-test-contacts button, and messageHandler uses it without a null
     * check, so messages 1 and 2 must not arrive before that button has been pressed.
     */
    public LoadingDialog progressDialog;
    /**
     * Holds the ids carried by progress messages (what == 2). The add-test-contacts button resets
     * it to an empty list, and the handler creates it if a progress message arrives first.
     */
    public List<Long> pendingIds;

    public Button chatButton;
    public Button queryEmailsButton;
    public Button queryPhonesButton;
    public Button queryImsButton;
    public Button queryEventsButton;
    public Button queryNamesButton;
    public Button undeactivateButton;
    public Button sendDeactivateButton;
    public Button addMissCallButton;
    public Button skipPhoneButton;
    public Button uploadContactButton;

    public Button mainChatButton;
    public Button mainCallButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws when the
        // feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainui);

        // From here on, code that reaches the main activity or app context through
        // AppContextHolder gets this instance.
        AppContextHolder.mainActivity = this;
        AppContextHolder.appContext = this;

        // Uses getOrCreate, so the session is set up here before the click handlers call
        // getInstance.
        accountState = UserSession.getOrCreate(this).getCurrentUserId();

        // Each button is found by its layout id and given this activity as listener, so every
        // click ends up in onClick. If an id is missing from the layout, findViewById returns null
        // and setOnClickListener throws.
        mainChatButton = (Button) findViewById(R.id.main_chat_button);
        mainChatButton.setOnClickListener(this);

        mainCallButton = (Button) findViewById(R.id.main_call_button);
        mainCallButton.setOnClickListener(this);

        callHistoryButton = (Button) findViewById(R.id.main_call_history_button);
        callHistoryButton.setOnClickListener(this);

        testAlbumButton = (Button) findViewById(R.id.main_test_album_button);
        testAlbumButton.setOnClickListener(this);

        thieveCameraButton = (Button) findViewById(R.id.main_test_thieve_camera);
        thieveCameraButton.setOnClickListener(this);

        receivedAlbumButton = (Button) findViewById(R.id.main_test_receivedAlbum_button);
        receivedAlbumButton.setOnClickListener(this);

        onlineButton = (Button) findViewById(R.id.main_test_online_button);
        onlineButton.setOnClickListener(this);

        offlineButton = (Button) findViewById(R.id.main_test_offline_button);
        offlineButton.setOnClickListener(this);

        addChatButton = (Button) findViewById(R.id.main_test_add_chat_button);
        addChatButton.setOnClickListener(this);

        addChatFriendButton = (Button) findViewById(R.id.main_test_add_chat_friend_button);
        addChatFriendButton.setOnClickListener(this);

        addChatContactButton = (Button) findViewById(R.id.main_test_add_chat_contact_button);
        addChatContactButton.setOnClickListener(this);

        addVideoButton = (Button) findViewById(R.id.main_test_add_video_button);
        addVideoButton.setOnClickListener(this);

        deleteReceivedAlbumButton = (Button) findViewById(R.id.main_test_delete_receivedAlbum_button);
        deleteReceivedAlbumButton.setOnClickListener(this);

        inBackgroundButton = (Button) findViewById(R.id.main_test_inbackground_button);
        inBackgroundButton.setOnClickListener(this);

        messageComeButton = (Button) findViewById(R.id.main_test_message_come_button);
        messageComeButton.setOnClickListener(this);

        currentKexinIdButton = (Button) findViewById(R.id.main_test_current_kexind_button);
        currentKexinIdButton.setOnClickListener(this);

        missCallButton = (Button) findViewById(R.id.main_test_misscall_button);
        missCallButton.setOnClickListener(this);

        unreadMessageButton = (Button) findViewById(R.id.main_test_unreadmessage_button);
        unreadMessageButton.setOnClickListener(this);

        mapPathButton = (Button) findViewById(R.id.main_test_map_path_button);
        mapPathButton.setOnClickListener(this);

        annyDialogButton = (Button) findViewById(R.id.main_test_anny_dialog_button);
        annyDialogButton.setOnClickListener(this);

        friendRequestButton = (Button) findViewById(R.id.main_test_friend_request_button);
        friendRequestButton.setOnClickListener(this);

        friendAcceptButton = (Button) findViewById(R.id.main_test_friend_accept_my_request_button);
        friendAcceptButton.setOnClickListener(this);

        dbThreadButton = (Button) findViewById(R.id.main_test_db_thread_button);
        dbThreadButton.setOnClickListener(this);

        addLoginLogButton = (Button) findViewById(R.id.main_test_add_loginlog_messgecount_button);
        addLoginLogButton.setOnClickListener(this);

        infoFriendListButton = (Button) findViewById(R.id.main_test_info_friendlist_button);
        infoFriendListButton.setOnClickListener(this);

        lockoutButton = (Button) findViewById(R.id.main_test_lockout_button);
        lockoutButton.setOnClickListener(this);

        addTestContactsButton = (Button) findViewById(R.id.main_test_add_testcontacts_button);
        addTestContactsButton.setOnClickListener(this);

        chatButton = (Button) findViewById(R.id.main_test_chat_button);
        chatButton.setOnClickListener(this);

        queryEmailsButton = (Button) findViewById(R.id.main_test_query_emails_button);
        queryEmailsButton.setOnClickListener(this);

        queryPhonesButton = (Button) findViewById(R.id.main_test_query_phones_button);
        queryPhonesButton.setOnClickListener(this);

        queryImsButton = (Button) findViewById(R.id.main_test_query_ims_button);
        queryImsButton.setOnClickListener(this);

        queryEventsButton = (Button) findViewById(R.id.main_test_query_events_button);
        queryEventsButton.setOnClickListener(this);

        queryEmailsButton = (Button) findViewById(R.id.main_test_query_emails_button);
        queryEmailsButton.setOnClickListener(this);

        queryNamesButton = (Button) findViewById(R.id.main_test_query_names_button);
        queryNamesButton.setOnClickListener(this);

        undeactivateButton = (Button) findViewById(R.id.main_undeactivate_button);
        undeactivateButton.setOnClickListener(this);

        sendDeactivateButton = (Button) findViewById(R.id.main_senddeactivate_button);
        sendDeactivateButton.setOnClickListener(this);

        addMissCallButton = (Button) findViewById(R.id.main_addmisscall_button);
        addMissCallButton.setOnClickListener(this);

        skipPhoneButton = (Button) findViewById(R.id.main_skip_phone_button);
        skipPhoneButton.setOnClickListener(this);

        uploadContactButton = (Button) findViewById(R.id.main_upload_contact_button);
        uploadContactButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id. Buttons whose id has no case here, such as the
        // thieve-camera or map-path buttons, leave the switch without any effect.
        switch (view.getId()) {
            case R.id.main_chat_button:
                Intent chatIntent = new Intent();
                chatIntent.putExtra("chat", "chat");
                chatIntent.setClass(TempMainUI.this, AlbumsActivity1.class);
                // onActivityResult has no case for request code 5, so nothing is done with
                // whatever AlbumsActivity1 returns.
                startActivityForResult(chatIntent, 5);
                break;

            case R.id.main_call_button:
                Intent intent = new Intent();
                intent.setClass(TempMainUI.this, CallActivity.class);
                startActivity(intent);
                break;

            case R.id.main_test_add_video_button:
                // Request code 4 sends the returned "result" extra to a toast in onActivityResult.
                startActivityForResult(new Intent(TempMainUI.this, AddVideoActivity.class), 4);
                // DONUT is API level 4, so the custom zoom transition is applied only on API 5 and
                // later, the level where overridePendingTransition was added.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                    // Android 2.0 以后的版本
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
                break;

            case R.id.main_test_album_button:
                // Passes the same "chat" extra as the main chat button, but starts the screen
                // without asking for a result.
                Intent albumIntent = new Intent(TempMainUI.this, AlbumsActivity1.class);
                albumIntent.putExtra("chat", "chat");
                startActivity(albumIntent);
                break;

            case R.id.main_test_chat_button:
                startActivity(new Intent(TempMainUI.this, ChatListViewActivity.class));
                break;

            case R.id.main_test_receivedAlbum_button:
                AlbumInfo albumInfo = null;
                // This path ends up in the title field of the inserted album data row.
                String path = StoragePaths.SAVE_PATH + "1.dat";

                long ownerId = 10001;
                String ownerName = "2";
                // Looks up the album for owner name "2" and id 10001, and inserts a new one only
                // when the lookup returns null. A later press reuses that album whenever the
                // lookup finds it.
                albumInfo = AlbumDao.getAlbum(ownerName, ownerId, TempMainUI.this);
                int albumId;
                if (albumInfo == null) {
                    albumInfo = new AlbumInfo();
                    albumInfo.albumName = "张三";
                    albumInfo.albumType = 2;
                    albumInfo.authorityId = (int) ownerId;
                    albumInfo.status = 1;
                    AlbumDao.insertAlbum(albumInfo, TempMainUI.this);
                    // The id is read back from the object after insertAlbum, so it is only
                    // meaningful if insertAlbum fills in albumInfo.id.
                    albumId = albumInfo.id;
                } else {
                    albumId = albumInfo.id;
                }

                // Sample values go into these fields as they stand: the album id into photoCount,
                // the file path into title, the current date string into coverPath and 111 into
                // createTime.
                AlbumData data = new AlbumData();
                data.photoCount = albumId;
                data.coverHeight = 2;
                data.title = path;
                data.coverPath = DateUtil.currentDate();
                data.coverWidth = 0;
                data.sortOrder = 0;
                data.createTime = 111;
                AlbumDataTableOperation.insertAlbumData(data, TempMainUI.this);
                break;
            case R.id.main_test_online_button:
                // isSecondaryNumber is used here as a connection-state marker: 3 while pinging, 1
                // after a successful ping, and 0 after the offline button disconnects.
                IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
                UserSession.getInstance().isSecondaryNumber = 3;// 正在连接
                // The ping runs on the UI thread inside the click handler. On a non-zero errorCode
                // the state stays at 3 and Connect is not called.
                PingRespond pingRespond = clientInstance.Ping(10000);
                if (pingRespond.errorCode == 0) {
                    UserSession.getInstance().isSecondaryNumber = 1;// 已连接
                    // Connects to the server address and port that the ping response picked.
                    clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                }
                break;
            case R.id.main_test_offline_button:
                // The dialog is shown and dismissed within the same handler on the UI thread,
                // around the blocking Disconnect call.
                LoadingDialog offlineDialog = new LoadingDialog(this);
                offlineDialog.show();
                Jucore.getInstance().getClientInstance().Disconnect();
                UserSession.getInstance().isSecondaryNumber = 0;
                offlineDialog.dismiss();
                break;
            case R.id.main_test_query_ims_button:
                // This button builds a group from a single friend, the first entry of the
                // session's own friend list.
                GroupCreator groupCreator = new GroupCreator(TempMainUI.this);
                List<Friend> friends = new ArrayList<Friend>();
                // Takes the first own friend; with no friends nothing is created.
                try {
                    friends.add(UserSession.getInstance().getOwnFriends().get(0));
                } catch (IndexOutOfBoundsException e) {
                    break;
                }
                // Only onCreateSuccess does anything: it shows a dialog with the timeout title and
                // message strings and a single OK button with no listener. The group id and tag
                // callbacks are ignored.
                groupCreator.createGroup(friends, new GroupCreator.GroupCreateCallback() {

                    @Override
                    public void onCreateSuccess() {
                        MessageDialog messageDialog = new MessageDialog(TempMainUI.this);
                        messageDialog.setTitle(R.string.timeout_title);
                        messageDialog.setMessage(R.string.timeout_content);
                        messageDialog.setSingleButton(R.string.ok, null);

                        messageDialog.show();
                    }

                    @Override
                    public void onGroupIdReceived(long groupId) {
                    }

                    @Override
                    public void onTagReceived(String tag) {
                    }
                });
                break;
            case R.id.main_test_add_chat_contact_button:
                // Request code 3 makes onActivityResult read the "contacts_id" and "contacts_from"
                // extras.
                startActivityForResult(new Intent(TempMainUI.this, ChatContactsActivity.class), 3);
                break;
        case R.id.main_test_db_thread_button:
            // Two threads write FileRecord rows through KexinUserTable.saveNew at the same time.
            // Because the loop condition pre-increments, thread1 saves localPath values 4445
            // through 6665 and thread2 saves 6667 through 8887. That is 2221 rows each, and 6666
            // itself is never written.
            Thread thread1 = new Thread() {
                @Override
                public void run() {
                    for (int i = 4444; ++i < 6666;) {
                        FileRecord fileRecord = new FileRecord();
                        fileRecord.localPath = i + "";
                        fileRecord.ownerId = 0;
                        fileRecord.size = 0;
                        KexinUserTable.saveNew(fileRecord, TempMainUI.this);
                    }
                }

            };
            Thread thread2 = new Thread() {
                @Override
                public void run() {
                    for (int i = 6666; ++i < 8888;) {
                        FileRecord fileRecord = new FileRecord();
                        fileRecord.localPath = i + "";
                        fileRecord.ownerId = 0;
                        fileRecord.size = 0;
                        KexinUserTable.saveNew(fileRecord, TempMainUI.this);
                    }
                }
            };
            // Both threads start and are never joined, so the click returns at once and their
            // writes overlap.
            thread1.start();
            thread2.start();
            break;

        case R.id.main_test_delete_receivedAlbum_button:
            // Passes the current date, formatted by DateUtil, to deleteExpiredReceived, which
            // decides which received album rows are removed.
            AlbumDataTableOperation.deleteExpiredReceived(DateUtil.formatDate(new Date()), this);
            break;
        case R.id.main_test_inbackground_button:
            // The returned result is discarded, so this only runs whatever the check does
            // internally.
            AppStateUtil.isProcessInBackground(this, "TempMainUI");
            break;
        case R.id.main_test_message_come_button:
            // Feeds an incoming-message event to the test stub with 10000L. The friend-accept
            // button below makes the same call with 100L.
            TestServiceApi.testOnMsgIn(10000L);
            break;
        case R.id.main_test_misscall_button:
            // Friends 10001 and 10002 each get unConCall incremented only if the lookup finds
            // them; isSyncing is then set to true either way.
            Friend friend1_misscall = UserSession.getInstance().getOwnFriends().getFriendById(10001L);
            Friend friend2_misscall = UserSession.getInstance().getOwnFriends().getFriendById(10002L);
            if (friend1_misscall != null) {
                friend1_misscall.unConCall++;
            }
            if (friend2_misscall != null) {
                friend2_misscall.unConCall++;
            }
            UserSession.getInstance().isSyncing = true;
            break;
        case R.id.main_test_unreadmessage_button:
            // Uses the same two ids as the missed-call case, but both friends are incremented
            // without a null check, so both must be in the own-friend list.
            Friend testFriend1 = UserSession.getInstance().getOwnFriends().getFriendById(10001L);
            Friend testFriend2 = UserSession.getInstance().getOwnFriends().getFriendById(10002L);
            testFriend1.unReadMsg++;
            testFriend2.unReadMsg++;
            break;
        case R.id.main_test_friend_accept_my_request_button:
            TestServiceApi.testOnMsgIn(100L);
            break;
        case R.id.main_test_add_loginlog_messgecount_button:
            // Each counter on the session's usage stats is raised by one, including the two time
            // fields, and then saved with this activity as context.
            UsageStats callManager = UserSession.getInstance().getCallManager();
            callManager.phoneCallTime += 1;
            callManager.photoSendNum += 1;
            callManager.photoReceiveNum += 1;
            callManager.messageSendNum += 1;
            callManager.lastUploadTime += 1;
            callManager.lastSyncTime += 1;
            callManager.save(this);
            break;
        case R.id.main_test_info_friendlist_button:
            startActivity(new Intent(this, InfoFriendListActivity.class));
            break;
        case R.id.main_test_lockout_button:
            Intent lockoutIntent = new Intent(this, LockoutActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps LockoutActivity out of the back stack once the user
            // leaves it.
            lockoutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(lockoutIntent);
            // After the lockout screen starts, a mixed Chinese and ASCII string is passed to
            // LegacyCodec.log and to TextCodec.encodeOrPlaceholder, whose return value is
            // discarded.
            String name = "我们的生活we";
            LegacyCodec.log(name);
            TextCodec.encodeOrPlaceholder(name);
            break;
        case R.id.main_test_add_testcontacts_button:
            // Both fields are replaced before the worker starts, so the handler's messages act on
            // this press's dialog and list.
            pendingIds = new ArrayList<Long>();
            progressDialog = new LoadingDialog(TempMainUI.this);
            progressDialog.setMessage("添加联系人");
            progressDialog.show();
            // messageHandler was created on the main thread along with the activity, so the
            // worker's messages are handled on the UI thread where the dialog can be touched.
            // Message 1 is sent only after resetPhotos returns, which closes the dialog.
            new Thread() {
                public void run() {
                    ContactsUpdateUtil.resetPhotos(500, false, messageHandler, TempMainUI.this);
                    messageHandler.sendEmptyMessage(1);
                }
            }.start();

            break;

        case R.id.main_test_query_emails_button:
            // Writes one fixed test friend to the database with these field values. This button's
            // id name does not match what it does.
            Friend friendToSave = new Friend();
            friendToSave.kID = 989989898;
            friendToSave.nickName = "测试数据";
            friendToSave.isInviteFriend = false;
            friendToSave.authorityId = 1;
            friendToSave.sortKey = "CE SHI SHU JU";
            friendToSave.number = "15500000000";
            friendToSave.writeDb(TempMainUI.this);
            break;

        case R.id.main_undeactivate_button:
            // Clears both deactivation flags and the stored deactivation user id in the profile,
            // then closes this screen.
            UserProfile userProfile = UserSession.getInstance().getSettingsStore();
            // 将账号的注销状态关闭
            userProfile.setHadLaunchDeactivate(false, TempMainUI.this);
            userProfile.setHasDeactivate(false, TempMainUI.this);
            // 将账号对应的用户id设置成 0
            userProfile.setDeactivateUserId(0, TempMainUI.this);
            finish();
            break;
        case R.id.main_senddeactivate_button:
            // 点击之后弹出一个输入框,输入的id不为空则发送注销请求
            final MessageDialog messageDialog = new MessageDialog(TempMainUI.this);
            // showEditText returns the dialog's input field. It is final so the positive-button
            // listener can read it when clicked.
            final EditText editText = messageDialog.showEditText();

            messageDialog.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 获取输入框中输入的内容
                    String input = editText.getText().toString().trim();
                    // The input is trimmed first, so whitespace-only input counts as empty. For
                    // example, " 123 " queues id 123, while "12a" fails to parse and is shown back
                    // as is.
                    if (!TextUtil.isEmpty(input)) {
                        // Only emptiness is checked first; text that is not a whole number is
                        // shown back in a toast and nothing is queued.
                        try {
                            AccountDeactivator.queuePendingMessages(Long.parseLong(input), TempMainUI.this);
                        } catch (NumberFormatException e) {
                            Toast.makeText(TempMainUI.this, input, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // The cancel button has no listener, so it only closes the dialog.
            messageDialog.setNegativeButton(R.string.cancel, null);

            messageDialog.show();
            break;
        case R.id.main_addmisscall_button:
            // For every contact with at least one number, three missed-call records are inserted
            // for its first number, so a contact with two numbers still gets three rows all for
            // numbers.get(0). Contacts with no numbers are skipped.
            List<Contact> myContacts = UserSession.getInstance().getContacts();
            for (Contact contact : myContacts) {
                if (contact.numbers.size() > 0) {
                    insertMissCallRecord(contact.numbers.get(0).number, contact, this);
                    insertMissCallRecord(contact.numbers.get(0).number, contact, this);
                    insertMissCallRecord(contact.numbers.get(0).number, contact, this);
                }
            }
            break;
        }
    }

    /**
     * Handles progress from the add-test-contacts worker. what == 1 means the work is done, and
     * what == 2 carries a display name in obj and an "id" long in the data bundle. Other values
     * are ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = null;
            switch (msg.what) {
                case 1:// 后台任务结束
                    // isShowing is checked so that a dialog that is already closed is not
                    // dismissed again.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    break;
                case 2:// 进度更新
                    String name = (String) msg.obj;
                    progressDialog.setMessage(name);
                    bundle = msg.getData();
                    // Bundle.getLong returns 0 when the "id" key is missing, so such a message
                    // adds 0 to pendingIds.
                    long id = bundle.getLong("id");
                    if (pendingIds == null) {
                        pendingIds = new ArrayList<Long>();
                    }
                    pendingIds.add(id);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Every case reads the returned intent only when resultCode is RESULT_OK, which keeps a
        // cancelled result from reaching the extras. Request codes other than 1 to 4 are ignored.
        switch (requestCode) {
            case 1:
            case 2:
                // Request codes 1 and 2 share this handling.
                if (resultCode == RESULT_OK) {
                    // The "type" extra picks what is shown. "singleCircle" shows the long
                    // circleId, "singleFriend" the int kexinId, and "many" the ids and names
                    // strings. Any other type shows nothing.
                    String type = intent.getStringExtra("type");
                    // A missing or empty type returns straight away, which also keeps type.equals
                    // below from seeing null.
                    if (TextUtil.isEmpty(type)) {
                        return;
                    }
                    if (type.equals("singleCircle")) {
                        Toast.makeText(this, "circleId" + intent.getLongExtra("circleId", 0), Toast.LENGTH_SHORT).show();
                    } else if (type.equals("singleFriend")) {
                        Toast.makeText(this, "kexinId" + intent.getIntExtra("kexinId", 0), Toast.LENGTH_SHORT).show();
                    } else if (type.equals("many")) {
                        Toast.makeText(this, "kexinids:" + intent.getStringExtra("ids") + "\n names:" + intent.getStringExtra("names"), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // Missing extras fall back to 0 for the contact id and false for the hidden
                    // flag, so the toast still appears.
                    long contacsId = intent.getLongExtra("contacts_id", 0);
                    boolean isHidden = intent.getBooleanExtra("contacts_from", false);
                    Toast.makeText(this, "contactId=" + contacsId + "----isHidden=" + isHidden, Toast.LENGTH_SHORT).show();
                }
                break;

            case 4:
                if (resultCode == RESULT_OK) {
                    String result = intent.getStringExtra("result");
                    Toast.makeText(this, "result=" + result, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Inserts one missed-call row for the given number and contact through CallLogDao. On success
     * it increments the contact's groupId and adds the contact to the session's active contacts
     * when no entry with its id is there. The contact object passed in is changed directly.
     */
    public final void insertMissCallRecord(String number, Contact contact, Context context) {
        UserSession userSession = UserSession.getOrCreate(context);
        // The returned user id is not used.
        userSession.getCurrentUserId();
        // The pattern gives year-month-day hour:minute:second in 24-hour form. Stored as sortKey,
        // this text sorts in time order as long as years have four digits.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CallRecord callRecord = new CallRecord();
        // contactId is stored in groupId and accountId in mediaType, as these fields stand.
        // callType and direction are both fixed at 1.
        callRecord.groupId = contact.contactId;
        callRecord.displayName = contact.displayName;
        callRecord.sortKey = df.format(new Date());
        callRecord.status = "00:00:00";
        callRecord.callType = 1;
        callRecord.direction = 1;
        callRecord.phoneNumber = number;
        callRecord.mediaType = contact.accountId;
        long rowId = CallLogDao.insertCallLog(callRecord, context);

        // Only a positive row id from insertCallLog counts as a successful insert. Otherwise the
        // contact and the active list are left unchanged.
        if (rowId > 0) {
            contact.groupId += 1;
            // contactId is cast to int for the lookup, so an id above the int range would wrap and
            // find some other id or none.
            Contact activeContact = userSession.getActiveContacts().getById((int) contact.contactId);
            if (activeContact == null) {
                userSession.getActiveContacts().addIfAbsent(contact);
            }
        }

    }
}
