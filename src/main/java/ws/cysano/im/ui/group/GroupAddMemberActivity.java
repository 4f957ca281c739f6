/*
 * Lets the user pick people to add to an existing group chat, identified by the "circleId" intent
 * extra. Friends who have an RSA key and are not already members, session contacts that have phone
 * numbers, and grouped system contacts are merged into one list with consecutive ids.
 * ContactListAdapter2 shows that list under a search header, beside an alphabet bar. Confirming
 * sends the selected friends to the core client through UpdateGroupUsers; the completion message
 * reaches the handler, which sends membership and chat keys and then, if other entries were also
 * selected, fetches an invite link on a worker thread and texts it to their numbers. onResume
 * registers the callback and text watcher that onPause removes.
 */
package ws.cysano.im.ui.group;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.telvivex.db.CircleMemberDao;
import app.session.UserSession;
import app.contacts.SystemContacts;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.crypto.CryptoManager;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.friends.FriendList2;
import app.contacts.adapter2.ContactListAdapter2;
import j.a.a.k.m.groupsearch.GroupSearchUtils;
import app.util.TextUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.permission.PermissionManager;
import app.chat.message.click.ChatKeyDistributor;
import app.circle.msg.GroupManager;
import app.circle.msg.MessageSender;
import app.circle.msg.GroupMemberInfo;
import app.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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

public class GroupAddMemberActivity extends BaseActivity implements View.OnClickListener, ContactListAdapter2.SelectionListener {
    private static final String TAG = "gam";
    /**
     * First id given to list items; the three add methods pass the running id along so ids stay
     * unique across all sections.
     */
    private final int startIndex = 0;
    private ListView contactListView;
    private ArrayList<ContactListAdapter2.ContactItem> items = new ArrayList<ContactListAdapter2.ContactItem>();
    private ContactListAdapter2 contactAdapter;
    private List<Long> selectedUserIds = null;
    private Vector<GroupContact> selectedContacts;
    private QuickAlphabeticBar alphabetBar;
    /**
     * Number of leading items that are friends (type 1); the adapter and search use it with
     * circleItemCount to split the list into sections.
     */
    private int friendItemCount;
    /**
     * Number of contact items (type 2) that follow the friends; the grouped system contacts make
     * up the rest of items.
     */
    private int circleItemCount;
    private GroupList circleList;
    private Jucore jucore;
    private FriendList2 friends;
    private LoadingDialog progressDialog;
    private long circleId;
    private View searchHeaderView;
    private EditText searchEditText;
    private ImageView searchCancelButton;
    private LinearLayout searchHintLayout;
    private ImageView searchIcon;
    private RelativeLayout noFriendLayout;
    private GroupInfo currentCircle;
    /**
     * Member ids read from CircleMemberDao after the core confirms the update; each one receives
     * the new membership list and a follow-up message.
     */
    private long[] memberIds;
    /**
     * User ids of the GroupContact entries just sent, used both as the new-member list and as the
     * recipients of the chat key.
     */
    private long[] contactUserIds;
    private RelativeLayout selectContactTip;
    private ImageView unselectContactImage;
    private FriendList2 candidateFriends;
    private IClientInstanceBase clientInstance;
    private MyClientInstCallback clientCallback;
    private UserSession mainApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_add_member);

        setCommonTitle(getString(R.string.add_friend_title));

        // Views must exist before initData, which hands contactListView and alphabetBar to the
        // adapter; the permission request comes last because its success callback rebuilds the
        // list.
        initViews();
        initData();
        requestContactPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alphabet bar is attached on every resume, and the core callback is pointed at this
        // activity's handler so replies to UpdateGroupUsers arrive as handler messages.
        alphabetBar.attachToActivity(this);
        alphabetBar.setListView(contactListView);
        alphabetBar.setHight(alphabetBar.getHeight());
        searchEditText.addTextChangedListener(searchWatcher);
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
        contactAdapter.resumeImageLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, so core replies that arrive while the
        // activity is paused do not reach the handler.
        jucore.unRegistInstCallback();
        searchEditText.removeTextChangedListener(searchWatcher);
        contactAdapter.pauseImageLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_rl:
                // Confirm: only the initially selected friend items become GroupContact entries;
                // the empty selectedIDs array is passed as the ids argument of UpdateGroupUsers.
                collectSelectedUserIds();
                selectedContacts = new Vector<GroupContact>();
                long[] selectedIDs = new long[0];
                buildGroupContacts(selectedContacts, selectedIDs);
                // With at least one friend, the dialog stays up until the handler receives
                // SEND_GROUP_MEMBERS_COMPLETE or CORE_ERROR_TIMEOUT.
                if (selectedContacts.size() > 0) {
                    progressDialog.show();
                    clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(),
                            CmdCookieAndTag.getIncCmdTag(),
                            currentCircle.circleId,
                            selectedContacts,
                            selectedIDs,
                            0);
                } else {
                    // Here selectedContacts is empty, so this checks whether any selection
                    // produced no GroupContact; for example 2 phone contacts selected gives 2 - 0
                    // = 2 > 0, so an invite link is fetched instead of finishing.
                    if (contactAdapter.getSelectionSize() - selectedContacts.size() > 0) {
                        progressDialog.show();
                        runLoadContactsTask();
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.contacts_search_cancel_btn:
                searchEditText.setText("");
                break;
            case R.id.unselect_contact_imgview:
                // Same layout restoration as onSelectionChanged: the tip is hidden and the list's
                // bottom margin returns to zero.
                contactAdapter.clearSelection();
                selectContactTip.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
                params.bottomMargin = 0;
                contactListView.setLayoutParams(params);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Image loading was paused in onPause; the adapter's cached images are released here as
        // the activity goes away.
        contactAdapter.recycleImages();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void initData() {
        // get friend list
        mainApp = UserSession.getOrCreate(GroupAddMemberActivity.this);
        friends = mainApp.getOwnFriends();
        // get group list
        circleList = mainApp.getGroupList();
        selectedUserIds = new ArrayList<Long>();

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(GroupAddMemberActivity.this);

        // The running id flows through the three sections; for example 2 friends take ids 0 and 1
        // and return 2, and then 3 contacts take ids 2 to 4 and return 5.
        int index = startIndex;
        index = addFriendItems(index);
        friendItemCount = items.size();
        index = addGroupItems(index);
        // Subtracting the friend count leaves only what addGroupItems appended, because items held
        // exactly the friends before that call.
        circleItemCount = items.size() - friendItemCount;
        addChatGroupItems(index);
        // A new adapter is built on each call, so reloadItems after the permission grant replaces
        // the list shown by contactListView.
        contactAdapter = new ContactListAdapter2(getApplicationContext(), items, friendItemCount, circleItemCount, alphabetBar);
        contactAdapter.setListener(this);
        contactListView.setAdapter(contactAdapter);

        // With nothing to pick, the confirm button and alphabet bar are hidden and the empty-state
        // layout is shown.
        if (items.isEmpty()) {
            noFriendLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.common_title_right_rl).setVisibility(View.GONE);
            alphabetBar.setVisibility(View.GONE);
        } else {
            noFriendLayout.setVisibility(View.GONE);
            findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
            alphabetBar.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        contactListView = (ListView) findViewById(R.id.group_add_member_listView);
        noFriendLayout = (RelativeLayout) findViewById(R.id.group_add_member_no_friend);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        alphabetBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
        // The search box is inflated as a list header, so it scrolls with the contacts and counts
        // as position 0 in the ListView.
        searchHeaderView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
        searchEditText = (EditText) searchHeaderView.findViewById(R.id.contacts_search_edittext);
        searchCancelButton = (ImageView) searchHeaderView.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);
        contactListView.addHeaderView(searchHeaderView);
        searchHintLayout = (LinearLayout) searchHeaderView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeaderView.findViewById(R.id.messages_search_imageview);
        // The hint text is only set when the field gains focus; until then the centred hint layout
        // stands in for it.
        searchEditText.setHint("");
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        selectContactTip = (RelativeLayout) findViewById(R.id.select_contact_tip);
        unselectContactImage = (ImageView) findViewById(R.id.unselect_contact_imgview);
        unselectContactImage.setOnClickListener(this);
    }

    /**
     * Linear scan that keeps the last match, so it returns null when circleId is not in
     * circleList, for example when the intent carried no extra and the default 0 is used.
     */
    private GroupInfo findCircle(long circleId) {
        GroupInfo circle = null;
        for (int i = 0; i < circleList.size(); i++) {
            if (circleId == circleList.get(i).circleId) {
                circle = circleList.get(i);
            }
        }
        return circle;
    }

    /**
     * Has the same value, 0, as INVITE_CONTACT, so messages sent with this code are handled by the
     * INVITE_CONTACT case.
     */
    private static final int FETCH_AND_SEND_CONTACTS = 0;

    public static final int SEND_GROUP_MEMBERS_COMPLETE = 9;

    public static final int CORE_ERROR_TIMEOUT = 16;

    /**
     * Runs on a new thread and hands the fetched link back through handler, so the SMS sending and
     * finish() happen on the handler's thread rather than the worker.
     */
    private Runnable loadContactsTask = new Runnable() {
        @Override
        public void run() {
            String deviceId = SelectPhoneActivity.fetchInviteLink(circleId, GroupAddMemberActivity.this);
            Message message = handler.obtainMessage();
            message.what = FETCH_AND_SEND_CONTACTS;
            Bundle bundle = new Bundle();
            // Stored under the "deviceID" key that the INVITE_CONTACT case reads back.
            bundle.putString("deviceID", deviceId);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    };

    private void runLoadContactsTask() {
        new Thread(loadContactsTask).start();
    }

    /**
     * Collects every number of every selected item's contactInfo, including contacts with several
     * numbers, and sends one group SMS whose text has the link formatted into
     * invite_message_content.
     */
    private void sendInviteSms(String deviceId) {
        ArrayList<ContactListAdapter2.ContactItem> selectedItems = contactAdapter.getSelectedItems();
        // Nothing selected means no SMS, although the caller still finishes the activity.
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        List<String> phones = new ArrayList<String>();
        for (ContactListAdapter2.ContactItem item : selectedItems) {
            if (item != null) {
                List<PhoneNumber2> numbers = item.contactInfo.numbers;
                if (numbers != null && !numbers.isEmpty()) {
                    for (PhoneNumber2 p : numbers) {
                        if (p != null) {
                            phones.add(p.number);
                        }
                    }
                }

            }
        }
        String content = String.format(getResources().getString(R.string.invite_message_content), deviceId);
        PhoneCallUtil.sendGroupSms(this, phones, content);
    }

    private void dismissDialog(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    final static int INVITE_CONTACT = 0;

    /**
     * Created as a field while the activity is built, so it posts to the main thread's looper; all
     * dialog and finish() calls from both the worker thread and the core callback go through it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INVITE_CONTACT:
                    Logger.logDebug(TAG, "invite contact");
                    // The dialog shown at confirm time is dismissed only here or in the other
                    // final branches, so the user cannot interact while a link is being fetched.
                    dismissDialog(progressDialog);
                    Bundle bundle = msg.getData();
                    String deviceId = bundle.getString("deviceID");
                    // An empty link skips the SMS but still finishes, so a failed fetch closes the
                    // screen without texting.
                    if (!TextUtil.isEmpty(deviceId)) {
                        sendInviteSms(deviceId);
                    }
                    finish();
                    break;
                case SEND_GROUP_MEMBERS_COMPLETE:
                    Logger.logDebug(TAG, "add group member");
                    bundle = msg.getData();
                    long circleId = bundle.getLong("circleId");
                    // Replies for other groups just close the screen; only a reply for the group
                    // being edited triggers distribution.
                    if (circleId == currentCircle.circleId) {
                        circleList.removeMembers(currentCircle, selectedUserIds);
                        memberIds = CircleMemberDao.getDataIdsByCircle(currentCircle.circleId, GroupAddMemberActivity.this);
                        contactUserIds = new long[selectedContacts.size()];
                        for (int i = 0; i < selectedContacts.size(); i++) {
                            GroupContact groupContact = selectedContacts.get(i);
                            contactUserIds[i] = groupContact.userID;
                        }

                        // Every current member is sent the membership list along with the newly
                        // added user ids, then each member gets a separate follow-up message.
                        GroupManager.sendGroupMembers(circleId, memberIds, null, contactUserIds);
                        for (long userid : memberIds) {
                            MessageSender.sendType29Message(userid);
                        }

                        ChatKeyDistributor chatkd = new ChatKeyDistributor();
                        long seqCode = UserSession.getInstance().getSettingsStore().userId;
                        int meUserId = UserSession.getInstance().getCurrentUserId();
                        // The chat key for this group is ensured when one already exists and
                        // refreshed otherwise, in both cases targeting the newly added users; the
                        // circleId field from the intent is used here rather than the one in the
                        // message.
                        if (chatkd.hasKey(GroupAddMemberActivity.this.circleId, seqCode, 3)) {
                            chatkd.ensureKey(GroupAddMemberActivity.this.circleId, seqCode,
                                    3, GroupAddMemberActivity.this, meUserId,
                                    contactUserIds);
                        } else {
                            chatkd.refreshKey(GroupAddMemberActivity.this.circleId, seqCode,
                                    3, GroupAddMemberActivity.this, meUserId,
                                    contactUserIds);

                        }

                        // Set before any invite step so the caller sees success even if SMS
                        // invites follow.
                        GroupAddMemberActivity.this.setResult(RESULT_OK);

                        // Same count as in onClick: selections that produced no GroupContact still
                        // need an invite link, and the dialog stays up until INVITE_CONTACT closes
                        // it.
                        if (contactAdapter.getSelectionSize() - selectedContacts.size() > 0) {
                            runLoadContactsTask();
                        } else {
                            dismissDialog(progressDialog);
                            finish();
                        }
                    } else {
                        dismissDialog(progressDialog);
                        finish();
                    }
                    break;
                case CORE_ERROR_TIMEOUT:
                    // A timeout leaves the activity open with the selection intact, so the user
                    // can press confirm again after dismissing the message.
                    dismissDialog(progressDialog);
                    MessageDialog dialog1 = new MessageDialog(GroupAddMemberActivity.this);
                    dialog1.setTitle(R.string.timeout_title);
                    dialog1.setMessage(R.string.timeout_content);
                    dialog1.setPositiveButton(R.string.ok, null);
                    dialog1.show();
                    break;
                default:
                    break;
            }
        }
    };
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Leading and trailing spaces are trimmed, so a query of only spaces behaves like an
            // empty one and restores the full list.
            String keyword = s.toString().trim();
            if (TextUtil.isEmpty(keyword)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }
            searchContacts(keyword);

            // The alphabet bar is hidden while filtering, and only shown again for an empty query
            // when there are items to index.
            if (!TextUtil.isEmpty(keyword)) {
                alphabetBar.setVisibility(View.GONE);
            } else {
                if (items != null && !items.isEmpty()) {
                    alphabetBar.setVisibility(View.VISIBLE);
                } else {
                    alphabetBar.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Filters items off the main thread; range carries the friend and contact section counts for
     * the filtered result, mirroring friendItemCount and circleItemCount.
     */
    private class SearchContactsTask extends AsyncTask<String, Void, ArrayList<ContactListAdapter2.ContactItem>> {
        private int[] range;

        @Override
        protected ArrayList<ContactListAdapter2.ContactItem> doInBackground(String... params) {
            ArrayList<ContactListAdapter2.ContactItem> result = new ArrayList<ContactListAdapter2.ContactItem>();
            // An empty query copies the full list and the stored section counts unchanged.
            if (params[0] == null || params[0].equals("")) {
                result.addAll(items);
                range = new int[2];
                range[0] = friendItemCount;
                range[1] = circleItemCount;
            } else {
                range = GroupSearchUtils.searchContacts(result, params[0], items);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactListAdapter2.ContactItem> result) {
            // If the box was cleared while the search ran, searchContacts has already restored the
            // full list, so the late result is dropped instead of overwriting it.
            if (TextUtil.isEmpty(searchEditText.getText().toString().trim())) {
                return;
            }
            contactAdapter.updateItems(result, range[0], range[1], alphabetBar);
        }
    }

    private void searchContacts(String keyword) {
        // Clearing is handled right away on the calling thread; only non-empty queries start a
        // background task, and each keystroke starts a new one.
        if (TextUtil.isEmpty(keyword)) {
            contactAdapter.updateItems(items, friendItemCount, circleItemCount, alphabetBar);
        } else {
            new SearchContactsTask().execute(keyword);
        }
    }

    /**
     * Clearing first is required because initData appends to items and derives both section counts
     * from its size.
     */
    private void reloadItems() {
        items.clear();
        initData();
    }

    private void requestContactPermission() {
        // The results of the first load in initData are shown straight away; only onAllowed
        // rebuilds the list, and a denial leaves it as it is.
        boolean permitted = true;
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        String context = "contact";
        checkAndRequestPermissions(
                "GroupAddMemberActivity",
                context,
                permitted,
                permissions,
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        reloadItems();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean isPermanent) {
                    }
                });
    }

    /**
     * Called by the adapter when the selection changes; it hides the tip and gives the list its
     * full height back.
     */
    @Override
    public void onSelectionChanged() {
        // Hide the select contact tip
        selectContactTip.setVisibility(View.GONE);
        // Restore the bottom margin of the contact list
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
        params.bottomMargin = 0;
        contactListView.setLayoutParams(params);
    }

    /**
     * Called by the adapter when the selection becomes empty; the bottom margin keeps the last
     * rows from sitting under the tip.
     */
    @Override
    public void onSelectionEmpty() {
        // Show the select contact tip
        selectContactTip.setVisibility(View.VISIBLE);
        // Leave room below the contact list for the tip
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contactListView.getLayoutParams();
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.space_73);
        contactListView.setLayoutParams(params);
    }

    /**
     * Also reads circleId and currentCircle from the intent, so it must run before anything that
     * uses them; friends are kept only if they have an RSA key and are not already listed as
     * members of the circle.
     */
    private int addFriendItems(int id) {
        candidateFriends = new FriendList2();
        Intent intent = getIntent();
        circleId = intent.getLongExtra("circleId", 0);
        currentCircle = findCircle(circleId);
        CryptoManager crypMgr = new CryptoManager();
        if (friends != null) {
            for (Friend friend : friends) {
                if (friend != null && crypMgr.hasRSAKey(friend.userId)) {
                    candidateFriends.add(friend);
                }
            }
        }
        // Each stored member is removed from the candidates by userId, which costs members ×
        // candidates comparisons.
        List<GroupMemberInfo> gmi = CircleMemberDao.listByCircle(circleId, GroupAddMemberActivity.this);
        for (GroupMemberInfo gmem : gmi) {
            for (Iterator<Friend> iterator = candidateFriends.iterator(); iterator.hasNext(); ) {
                Friend f = iterator.next();
                if (f.userId == gmem.userId) {
                    iterator.remove();
                }
            }
        }
        for (Friend friend : candidateFriends) {
            if (friend == null) {
                continue;
            }
            ContactListAdapter2.ContactItem item = new ContactListAdapter2.ContactItem();
            // Ids are taken after filtering, so skipped friends leave no gaps in the numbering.
            item.id = id++;
            item.friend = friend;
            item.type = 1;
            items.add(item);
        }
        return id;
    }

    private int addGroupItems(int index) {
        // Session contacts are sorted in place by their natural order, and entries without phone
        // numbers are skipped because they cannot be invited by SMS.
        List<Contact> list = mainApp.getContacts();
        if (list == null || list.isEmpty()) {
            return index;
        }
        // sort
        Collections.sort(list);
        int i = index;
        for (Contact contact : list) {
            if (contact == null) {
                continue;
            }
            List<PhoneNumber2> numbers = contact.numbers;
            if (numbers == null || numbers.isEmpty()) {
                continue;
            }
            ContactListAdapter2.ContactItem item = new ContactListAdapter2.ContactItem();
            item.id = i++;
            item.contactInfo = contact;
            item.type = 2;
            items.add(item);
        }
        return i;
    }

    private int addChatGroupItems(int i) {
        // Grouped system contacts are added without null or number checks, all as type 3 and after
        // every other section.
        ArrayList<Contact> contactsList = SystemContacts.getPhoneInviteDataGrouped(getApplicationContext());
        if (contactsList == null || contactsList.isEmpty()) {
            return i;
        }

        // sort
        Collections.sort(contactsList);

        int index = i;
        for (Contact contact : contactsList) {
            ContactListAdapter2.ContactItem item = new ContactListAdapter2.ContactItem();
            item.id = index++;
            item.contactInfo = contact;
            item.type = 3;
            items.add(item);
        }
        return index;

    }

    /**
     * Only the adapter's initially selected items are read, and every one is assumed to be a
     * friend item with a non-null friend.
     */
    private void collectSelectedUserIds() {
        selectedUserIds.clear();
        ArrayList<ContactListAdapter2.ContactItem> selectedItems = contactAdapter.getSelectedInitialItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        for (ContactListAdapter2.ContactItem item : selectedItems) {
            if (item != null) {
                selectedUserIds.add(item.friend.userId);
            }
        }
    }

    /**
     * Friends that are not found by user id are skipped, so selectedContacts may end up smaller
     * than selectedUserIds; the selectedIDs array is not touched.
     */
    public void buildGroupContacts(Vector<GroupContact> selectedContacts, long[] selectedIDs) {
        if ((selectedUserIds != null) && (selectedUserIds.size() > 0)) {
            for (int i = 0; i < selectedUserIds.size(); i++) {
                long userId = selectedUserIds.get(i);
                Friend friend = friends.findByUserId(userId);
                if (friend != null) {
                    GroupContact contact = new GroupContact();
                    contact.displayName = friend.nickName;
                    contact.publicUserId = friend.kID;
                    contact.userID = friend.userId;
                    selectedContacts.add(contact);
                }
            }
        }
    }
}
