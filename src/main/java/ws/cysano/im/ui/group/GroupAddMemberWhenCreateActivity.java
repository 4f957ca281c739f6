/*
 * Lets the user pick members for a circle that is being created, then creates the circle and adds
 * them. initData builds one list of ContactItem rows in three sections: friends with an RSA key
 * (type 1), app contacts that have phone numbers (type 2) and grouped phone contacts (type 3).
 * ContactListAdapter2 shows this list under a search header and an alphabet bar. Tapping the
 * title's right button asks GroupSearchUtils to create the group, and the replies arrive at the
 * shared handler. The handler stores the circle locally, submits the selected friends with
 * UpdateGroupUsers and, on that reply, distributes members and chat keys. Selected rows that did
 * not become members get an SMS invite built from a link fetched on a background thread, and the
 * activity then finishes with the new circle ID.
 */
package ws.cysano.im.ui.group;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.circle.msg.GroupManager;
import app.circle.msg.MessageSender;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import user.profile.UserProfile;
import app.telvivex.db.CircleMemberDao;
import app.permission.PermissionManager;
import app.chat.groupsend.IncomingMsgHandler;
import app.chat.message.click.ChatKeyDistributor;
import app.preset.group.PresetGroupHelper;
import app.contacts.adapter2.ContactListAdapter2;
import app.contacts.adapter2.ContactListAdapter2.ContactItem;
import j.a.a.k.m.groupsearch.GroupSearchUtils;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The adapter reports selection changes through SelectionListener, which drives the "select a
 * contact" tip and the list's bottom margin.
 */
public class GroupAddMemberWhenCreateActivity extends BaseActivity
        implements View.OnClickListener, ContactListAdapter2.SelectionListener {
    /**
     * The handler's switch tells messages apart by these what values. WHAT_INVITE_CONTACT is
     * posted by inviteRunnable; the other three are not sent from this class, which hands the
     * handler to clientCallback in onResume.
     */
    public final int WHAT_INVITE_CONTACT = 0;
    private static final int WHAT_OnUpdateGroupUser = 9;
    private static final int WHAT_OnAddGroupResponse = 12;
    private static final int WHAT_OnTimeOut = 16;

    private static final String TAG = "presetcircle";

    public ListView contactListView;
    public UserSession appCore;
    /**
     * Set from the server's group ID when the create reply arrives, and returned to the caller as
     * the "NewCircleID" extra.
     */
    public long newCircleId;
    public FriendList2 friendStore;
    public QuickAlphabeticBar alphabeticBar;
    public ContactListAdapter2 contactAdapter;
    public LoadingDialog progressDialog;
    /**
     * Despite its name, this holds the friends that passed the RSA key filter in addFriendItems,
     * not the user's selection.
     */
    public FriendList2 selectedFriends;
    public RelativeLayout noFriendView;
    public GroupList circleManager;
    public EditText searchEditText;
    public ImageView searchCancelBtn;
    public LinearLayout searchHintLayout;
    public ImageView searchIcon;
    public View searchHeaderView;
    public RelativeLayout selectContactTip;
    public ImageView unselectContactImage;

    /**
     * The unfiltered master list in section order: friendCount type-1 rows, then groupCount type-2
     * rows, then the local phone contacts. Search results are separate lists and never replace it.
     */
    public ArrayList<ContactItem> contactItems = new ArrayList<ContactItem>();
    public int friendCount;
    public int groupCount;
    /**
     * The user IDs of the selected friend rows, rebuilt by collectSelectedUserIds each time
     * members are submitted.
     */
    public List<Long> selectedUserIds = null;
    public String newGroupName;
    public long[] userIds;
    public long[] newMemberIds;

    public IClientInstanceBase clientInstance;
    public MyClientInstCallback clientCallback;
    public Jucore jucore;

    /**
     * The friends actually submitted to the server. The update reply reads it to build the userIds
     * array, so it must be filled before that reply is handled.
     */
    public Vector<GroupContact> selectedContacts;
    /**
     * Null until the create reply sets it; the update reply dereferences it.
     */
    public GroupInfo circle;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_rl:
                // With no circle name from the intent the button does nothing. Otherwise the
                // non-cancelable dialog stays up until a handler branch dismisses it.
                if (!TextUtil.isEmpty(newGroupName)) {
                    // Ignores repeated taps while a creation request is already in flight.
                    if (progressDialog.isShowing())
                        return;
                    progressDialog.show();
                    GroupSearchUtils.createGroup(newGroupName);
                    AnalyticsReporter.sendLogEvent(this, "Friends", "新建圈子-添加完成", null, 0L);
                }
                break;
            case R.id.contacts_search_cancel_btn:
                searchEditText.setText("");
                break;
            case R.id.unselect_contact_imgview:
                // Clearing the selection hides the tip and restores the list's full height, the
                // same layout onSelectionChanged applies.
                contactAdapter.clearSelection();
                selectContactTip.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
                lp.bottomMargin = 0;
                contactListView.setLayoutParams(lp);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_add_member);
        setCommonTitle(getString(R.string.add_friend_title));
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
        // initViews must run first because initData uses contactListView, alphabeticBar and
        // noFriendView.
        initViews();
        initData();
        // If the permission is granted, the list is rebuilt so that phone contacts can be
        // included.
        requestContactsPermission();
    }

    @Override
    public void onDestroy() {
        // Releases the adapter's cached images and closes the dialog before the window goes away.
        contactAdapter.recycleImages();
        dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client callback is attached only between onResume and onPause. The text watcher is
        // also removed here, so the two stay paired with onResume and are never added twice.
        jucore.unRegistInstCallback();
        searchEditText.removeTextChangedListener(searchTextWatcher);
        contactAdapter.pauseImageLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alphabet bar is reattached and its height reapplied on every resume.
        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(contactListView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        searchEditText.addTextChangedListener(searchTextWatcher);

        // The handler is given to the callback before the callback is registered, so replies from
        // Jucore reach handleMessage.
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        contactAdapter.resumeImageLoading();
    }

    /**
     * Also runs again from clearAndReloadContacts. Each run replaces the session references,
     * clientCallback, selectedUserIds and the adapter.
     */
    public final void initData() {
        appCore = UserSession.getOrCreate(this);
        friendStore = appCore.getOwnFriends();
        circleManager = appCore.getGroupList();
        selectedUserIds = new ArrayList<Long>();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        // Row IDs run on across the three sections. With 3 friends, 2 app contacts and 4 phone
        // contacts the IDs are 0–2, 3–4 and 5–8, giving friendCount 3 and groupCount 2.
        int id = addFriendItems(0);
        friendCount = contactItems.size();
        id = addGroupItems(id);
        groupCount = contactItems.size() - friendCount;
        id = addLocalContactItems(id);
        // The adapter receives the section sizes so that it can tell the friend, contact and phone
        // rows apart.
        contactAdapter = new ContactListAdapter2(this.getApplicationContext(), contactItems, friendCount, groupCount,
                alphabeticBar);
        contactAdapter.setListener(this);
        contactListView.setAdapter(contactAdapter);
        // With no rows at all, the empty view replaces the alphabet bar.
        if (contactItems.isEmpty()) {
            noFriendView.setVisibility(View.VISIBLE);
            alphabeticBar.setVisibility(View.GONE);
        } else {
            noFriendView.setVisibility(View.GONE);
            alphabeticBar.setVisibility(View.VISIBLE);
        }
        newGroupName = getIntent().getStringExtra("NewGroupName");

    }

    public final void initViews() {
        contactListView = (ListView) findViewById(R.id.group_add_member_listView);
        noFriendView = (RelativeLayout) findViewById(R.id.group_add_member_no_friend);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

        LayoutInflater inflater = getLayoutInflater();
        // The search box lives in a list header. It is added here, before initData calls
        // setAdapter, as older Android versions require.
        searchHeaderView = inflater.inflate(R.layout.dial_contact_friend_head_search, null);
        searchEditText = (EditText) searchHeaderView.findViewById(R.id.contacts_search_edittext);
        searchCancelBtn = (ImageView) searchHeaderView.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelBtn.setOnClickListener(this);
        contactListView.addHeaderView(searchHeaderView);
        searchHintLayout = (LinearLayout) searchHeaderView
                .findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeaderView
                .findViewById(R.id.messages_search_imageview);
        // The hint stays blank until the box gains focus. Losing focus brings back the centred
        // hint layout but leaves the icon and hint text as they are.
        searchEditText.setHint("");
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        selectContactTip = (RelativeLayout)findViewById(R.id.select_contact_tip);
        unselectContactImage = (ImageView)findViewById(R.id.unselect_contact_imgview);
        unselectContactImage.setOnClickListener(this);
    }

    public final void requestContactsPermission() {
        String[] permissions = new String[] {
                "android.permission.READ_CONTACTS"
        };
        checkAndRequestPermissions(
                "GroupAddMemberWhenCreateActivity", "contact", true, permissions,
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        // Denial does nothing, so the rows loaded by the first initData call stay.
                        clearAndReloadContacts();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean isForeverDenied) {
                    }
                });
    }

    public final void clearAndReloadContacts() {
        // The add* methods append to contactItems, so it is cleared first; otherwise every row
        // would appear twice.
        contactItems.clear();
        initData();
    }

    public TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed text decides three things: the cancel button shows only for non-blank text,
            // the filter runs, and the alphabet bar is hidden while searching or when there are no
            // rows.
            String searchText = s.toString().trim();
            if (TextUtil.isEmpty(searchText)) {
                searchCancelBtn.setVisibility(View.GONE);
            } else {
                searchCancelBtn.setVisibility(View.VISIBLE);
            }
            filterContacts(searchText);
            if (!TextUtil.isEmpty(searchText)) {
                alphabeticBar.setVisibility(View.GONE);
            } else if (contactItems == null || contactItems.isEmpty()) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                alphabeticBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Blank text restores the full list at once. Other text is filtered off the UI thread, and a
     * late result is discarded if the box has been cleared in the meantime.
     */
    public final void filterContacts(String searchText) {
        if (TextUtil.isEmpty(searchText)) {
            contactAdapter.updateItems(contactItems, friendCount, groupCount, alphabeticBar);
        } else {
            new SearchContactsTask().execute(searchText);
        }
    }

    /**
     * Starts numbering at the given ID and returns the next free one, which the following section
     * continues from.
     */
    public final int addFriendItems(int id) {
        selectedFriends = new FriendList2();
        CryptoManager rman = new CryptoManager();
        if (friendStore != null) {
            for (Friend fr : friendStore) {
                // Only friends for whom CryptoManager holds an RSA key become rows. Friends
                // without a key cannot be selected here.
                if (fr != null && rman.hasRSAKey(fr.userId)) {
                    selectedFriends.add(fr);
                }
            }
        }
        for (Friend fr : selectedFriends) {
            if (fr != null) {
                ContactItem item = new ContactItem();
                item.id = id++;
                item.friend = fr;
                item.type = 1;
                contactItems.add(item);
            }
        }
        return id;
    }

    public final int addGroupItems(int id) {
        // Collections.sort reorders the returned list itself, using Contact's natural ordering.
        LinkedList<Contact> list = appCore.getContacts();
        if (list == null || list.isEmpty()) {
            return id;
        }

        // 对群列表排序
        Collections.sort(list);
        for (Contact contact : list) {
            // App contacts without any phone number are skipped because the SMS invite needs a
            // number.
            if (contact != null && contact.numbers != null && !contact.numbers.isEmpty()) {
                ContactItem item = new ContactItem();
                item.id = id++;
                item.contactInfo = contact;
                item.type = 2;
                contactItems.add(item);
            }
        }
        return id;
    }

    public final int addLocalContactItems(int id) {
        // Phone contacts are taken as returned and sorted in place. Unlike the other sections, no
        // entry is checked for null.
        ArrayList<Contact> contactList = SystemContacts.getPhoneInviteDataGrouped(getApplicationContext());
        if (contactList == null || contactList.isEmpty()) {
            return id;
        }
        Collections.sort(contactList);
        for (Contact con : contactList) {
            ContactItem item = new ContactItem();
            item.id = id++;
            item.contactInfo = con;
            item.type = 3;
            contactItems.add(item);
        }
        return id;
    }

    public final void dismissDialog(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Every non-null number of every selected row's contact becomes a recipient, so a contact with
     * two numbers gets two messages. publicId fills the format slot of invite_message_content.
     */
    public final void sendInviteSms(String publicId) {
        ArrayList<ContactItem> items = contactAdapter.getSelectedItems();

        if (items == null || items.isEmpty())
            return;

        List<String> selectedNumber = new ArrayList<String>();
        for (ContactItem ci : items) {
            if (ci == null
                    || ci.contactInfo.numbers == null || ci.contactInfo.numbers.isEmpty()) {
                continue;
            }
            for (PhoneNumber2 pn : ci.contactInfo.numbers) {
                if (pn != null) {
                    selectedNumber.add(pn.number);
                }
            }
        }
        PhoneCallUtil.sendGroupSms(this, selectedNumber,
                String.format(getResources().getString(R.string.invite_message_content), publicId));
        // 埋点：在新建的Circle中发送邀请短信
        AnalyticsReporter.trackFirstInstall(this,
                "firstSendCircleInviteSMS_ga", "Circle",
                "send_first_invite_sms_in_circle", null);
        // The event value is the number of selected rows, not the number of phone numbers
        // messaged.
        AnalyticsReporter.sendLogEvent(this, "Circle",
                "send_invite_sms_in_circle", null, items.size());
    }

    public final void collectSelectedUserIds() {
        // Cleared first so that repeated submissions do not accumulate IDs.
        selectedUserIds.clear();
        ArrayList<ContactItem> selectedFriends = contactAdapter.getSelectedInitialItems();
        if (selectedFriends != null && !selectedFriends.isEmpty()) {
            for (ContactItem item : selectedFriends) {
                if (item != null) {
                    // Reads item.friend for each entry, so every entry from
                    // getSelectedInitialItems must carry a Friend.
                    selectedUserIds.add(item.friend.userId);
                }
            }
        }
    }

    /**
     * Looks up each selected ID in friendStore and adds a GroupContact with the friend's nickname,
     * kID and userId. IDs with no matching friend are skipped, so contacts can end up shorter than
     * selectedUserIds.
     */
    public void buildGroupContacts(
            Vector<GroupContact> contacts, long[] userIds) {

        if (selectedUserIds != null && selectedUserIds.size() > 0) {

            for (int i = 0; i < selectedUserIds.size(); i++) {
                long userId = selectedUserIds.get(i);
                Friend f = friendStore.findByUserId(userId);

                if (f != null) {
                    GroupContact c = new GroupContact();
                    c.displayName = f.nickName;
                    c.publicUserId = f.kID;
                    c.userID = f.userId;
                    contacts.add(c);
                }
            }
        }
    }

    /**
     * Runs right after the circle is created locally. It takes one of three paths: submit friends
     * to the server, go straight to SMS invites, or finish at once.
     */
    public final void updateGroupUsers() {
        collectSelectedUserIds();
        selectedContacts = new Vector<GroupContact>();
        long[] ids = new long[0];

        buildGroupContacts(selectedContacts, ids);

        if (selectedContacts.size() > 0) {
            // A fresh cookie and tag are taken for each request, and the reply comes back as
            // WHAT_OnUpdateGroupUser.
            clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), circle.circleId,
                    selectedContacts, ids, 0);
            Logger.logDebug(TAG,"updateGroupUser 000");
        } else {
            // The difference counts selected rows that did not become group contacts. Since none
            // did on this branch, any selection at all leads to SMS invites; with nothing
            // selected, the activity finishes with the new circle ID.
            if ((contactAdapter.getSelectionSize() - selectedContacts.size()) > 0) {
                Logger.logDebug(TAG,"updateGroupUser 111");
                startDeviceIdThread();
            } else {
                Logger.logDebug(TAG,"updateGroupUser 222");
                setResult(RESULT_OK, getIntent().putExtra("NewCircleID", newCircleId));
                finish();
            }
        }
    }

    /**
     * Runs inviteRunnable off the UI thread; the result returns through the handler.
     */
    public final void startDeviceIdThread() {
        Thread t = new Thread(inviteRunnable);
        t.start();
    }

    /**
     * Built with the no-argument constructor during activity construction, so it handles messages
     * on the UI thread, where the views and dialogs can be touched.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case WHAT_INVITE_CONTACT:
                    Logger.logDebug(TAG,"invite contact");
                    dismissDialog(progressDialog);
                    // The invite link fetched by inviteRunnable is stored under the "deviceID"
                    // key.
                    String deviceId = msg.getData().getString("deviceID");
                    // With no link, no SMS is sent and the activity finishes without setting a
                    // result.
                    if (!TextUtil.isEmpty(deviceId)) {
                        sendInviteSms(deviceId);
                        setResult(RESULT_OK,
                                getIntent().putExtra("NewCircleID", newCircleId));
                        finish();
                    } else {
                        finish();
                    }
                    break;
                case WHAT_OnUpdateGroupUser:
                    Logger.logDebug(TAG,"add group member");
                    long updateCircleId = msg.getData().getLong("circleId");
                    // Only a reply for the circle created here continues. Any other ID closes the
                    // dialog and finishes with RESULT_OK and no circle extra.
                    if (updateCircleId == circle.circleId) {
                        circleManager.removeMembers(circle, selectedUserIds);
                        // Member IDs are read back from the local database after removeMembers has
                        // run, and each of them is sent a type-29 message below.
                        newMemberIds = CircleMemberDao.getDataIdsByCircle(circle.circleId, GroupAddMemberWhenCreateActivity.this);
                        // Collects the user IDs of the friends actually submitted, in the order of
                        // selectedContacts, for sendGroupMembers and the key refresh.
                        userIds = new long[selectedContacts.size()];
                        for (int i = 0; i < selectedContacts.size(); i++) {
                            GroupContact gc = selectedContacts.get(i);
                            userIds[i] = gc.userID;
                        }
                        GroupManager.sendGroupMembers(updateCircleId, newMemberIds, null, userIds);
                        for (long memberId : newMemberIds) {
                            MessageSender.sendType29Message(memberId);
                        }
                        // The chat key for the new circle is refreshed with type 3, the same value
                        // passed to buildChatGroup when the circle was set up.
                        new ChatKeyDistributor().refreshKey(newCircleId, UserSession.getInstance().getSettingsStore().userId,
                                3, GroupAddMemberWhenCreateActivity.this,
                                UserSession.getInstance().getCurrentUserId(), userIds);
                        // Rows that were selected but not submitted, such as phone contacts, still
                        // get an SMS invite. For example, 5 selected rows with 2 submitted friends
                        // leave 3 rows, so the invite thread starts.
                        if ((contactAdapter.getSelectionSize() - selectedContacts.size()) > 0) {
                            Logger.logDebug(TAG,"add group member -->inviteContact");
                            startDeviceIdThread();
                        } else {
                            dismissDialog(progressDialog);
                            setResult(RESULT_OK,
                                    getIntent().putExtra("NewCircleID", newCircleId));
                            finish();
                        }
                    } else {
                        Logger.logDebug(TAG,"updateCircleId != mCircle.circleId");
                        dismissDialog(progressDialog);
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case WHAT_OnAddGroupResponse:
                    Logger.logDebug(TAG,"WHAT_OnAddGroupResponse");
                    // The server's ID for the new group, which becomes both circle.circleId and
                    // newCircleId.
                    long circleUserId = msg.getData().getLong("groupUserID");
                    // 首次创建圈子的埋点
                    AnalyticsReporter.trackFirstInstall(GroupAddMemberWhenCreateActivity.this,
                            "firstNewCircle_ga", "Circle",
                            "create_a_circle", null);
                    /* update local group manager and circle */
                    long id = circleManager.createGroup(newGroupName);
                    // The circle is created locally under its local ID and then given the server
                    // ID, so the update reply can match on circleId.
                    circle = circleManager.findByLocalId(id);
                    circle.circleId = circleUserId;
                    newCircleId = circleUserId;
                    UserProfile ss = UserSession.getInstance().getSettingsStore();
                    circle.ownerId = ss.userId;
                    // role is set to the current user ID as returned by the session, separately
                    // from ownerId, and both are passed to buildChatGroup.
                    circle.role = UserSession.getInstance().getCurrentUserId();
                    circleManager.refreshGroup(circle);
                    IncomingMsgHandler.buildChatGroup(GroupAddMemberWhenCreateActivity.this, circle.circleId,
                            3, circle.role,
                            circle.ownerId);
                    // Only preset types 1 to 3 are marked; 0, the default when the extra is
                    // absent, and values of 4 or more are ignored.
                    int presetType = getIntent().getIntExtra("GroupPresetType", 0);
                    if (presetType > 0 && presetType < 4) {
                        PresetGroupHelper.markPresetGroup(GroupAddMemberWhenCreateActivity.this, presetType);
                    }
                    // Member submission starts only now, because it needs circle.circleId from
                    // this reply.
                    updateGroupUsers();
                    break;
                case WHAT_OnTimeOut:
                    dismissDialog(progressDialog);
                    MessageDialog dialog = new MessageDialog(GroupAddMemberWhenCreateActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    // The activity closes only when the user confirms the timeout dialog, and it
                    // always reports RESULT_OK.
                    dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    dialog.show();
                    break;
            }
        };
    };

    public Runnable inviteRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logDebug(TAG, "enter run()");
            // Runs on the worker thread started by startDeviceIdThread; the link is passed back in
            // the message bundle rather than used here.
            String fetchDeviceId = SelectPhoneActivity.fetchInviteLink(newCircleId, GroupAddMemberWhenCreateActivity.this);
            android.os.Message msg = handler.obtainMessage();
            msg.what = WHAT_INVITE_CONTACT;
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", fetchDeviceId);
            msg.setData(bundle);
            // Sending to the handler moves the result back to the UI thread, where the SMS and
            // finish happen.
            handler.sendMessage(msg);
            Logger.logDebug(TAG, "leave run()");
        }
    };

    /**
     * Filters contactItems off the UI thread. The counts it computes become the friend and contact
     * section sizes of the filtered list.
     */
    public class SearchContactsTask extends AsyncTask<String, Void, ArrayList<ContactItem>> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the UI thread.
         */
        public int[] counts;

        @Override
        public ArrayList<ContactItem> doInBackground(String... params) {
            ArrayList<ContactItem> results = new ArrayList<ContactItem>();
            // An empty query copies the whole list with the stored section sizes; filterContacts
            // never starts a task for blank text anyway.
            if (params[0] == null || params[0].equals("")) {
                results.addAll(contactItems);
                counts = new int[2];
                counts[0] = friendCount;
                counts[1] = groupCount;
            } else {
                // GroupSearchUtils fills results and returns the section sizes, with the friend
                // count at index 0 and the contact count at index 1.
                counts = GroupSearchUtils.searchContacts(results, params[0], contactItems);
            }
            return results;
        }

        @Override
        public void onPostExecute(ArrayList<ContactItem> result) {
            // Drops a stale result if the box was cleared while the task ran, since filterContacts
            // has already restored the full list.
            if (TextUtil.isEmpty(searchEditText.getText().toString().trim())) {
                return;
            }
            contactAdapter.updateItems(result, counts[0], counts[1], alphabeticBar);
        }

    }

    @Override
    public void onSelectionChanged() {
        selectContactTip.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
        lp.bottomMargin = 0;
        contactListView.setLayoutParams(lp);
    }

    @Override
    public void onSelectionEmpty() {
        selectContactTip.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
        // Called when nothing is selected. The bottom margin keeps the last rows from being hidden
        // behind the tip.
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.space_73);
        contactListView.setLayoutParams(lp);
    }

}
