/*
 * Shows one list of people who can be added to an existing group. Friends who have an RSA key and
 * are not yet members come first, then address-book contacts with phone numbers, then phone-invite
 * contacts. The counts taken between these appends tell the adapter where each section ends, and
 * they are restored whenever the search box is cleared. On confirm, the selected friends are
 * shared to the group. If other items are also selected, a worker thread fetches an invite link,
 * and its result comes back through the handler to send SMS invitations before the screen closes.
 * A broadcast that the group was deleted also closes the screen.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupMemberInfo;
import app.circle.msg.MessageSender;
import app.telvivex.db.CircleMemberDao;
import app.contacts.adapter2.ContactListAdapter2;
import app.contacts.adapter2.ContactListAdapter2.ContactItem;
import app.contacts.adapter2.ContactListAdapter2.SelectionListener;
import j.a.a.k.m.groupsearch.GroupSearchUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupAddRecommendActivity extends BaseActivity implements View.OnClickListener,
        SelectionListener {
    /**
     * Type code stored on address-book contact items; friend items use the literal 1 and invite
     * items use recommendType.
     */
    public final int groupType = 2;
    public final int recommendType = 3;
    public ListView listView;
    public RelativeLayout noFriendLayout;
    public QuickAlphabeticBar alphabeticBar;

    public View searchHeaderView;
    public EditText searchEdit;
    public ImageView searchCancelButton;
    // search ui start
    public LinearLayout searchHintLayout;
    public ImageView searchIcon;

    public ContactListAdapter2 adapter;

    public FriendList2 friendSource;
    /**
     * Rebuilt from the adapter's selected initial items on each confirm, then read by
     * fillSelectedContacts and passed to the group share call.
     */
    public List<Long> selectedUserIds = null;
    public GroupList circleList;

    /**
     * Full unfiltered list in section order: friends, then address-book contacts, then invite
     * contacts. Search results are drawn from it, and it is handed back to the adapter when the
     * search text becomes empty.
     */
    public ArrayList<ContactItem> itemList = new ArrayList<ContactItem>();

    public LoadingDialog loadingDialog15;
    public RelativeLayout selectTipLayout;
    public ImageView unselectButton;

    /**
     * Holds one GroupContact per selected friend still found in friendSource; its size is
     * subtracted from the adapter's selection size to count the phone contacts to invite.
     */
    public Vector<GroupContact> selectedContacts;

    public GroupInfo circle;
    /**
     * friendCount is the number of friend items at the head of itemList, and groupCount is the
     * number of address-book items that follow them.
     */
    public int friendCount;
    public int groupCount;

    public final int initialOffset = 0;

    public long circleId;

    public UserSession dataManager;
    public Jucore jucore;
    public MyClientInstCallback instCallback;

    /**
     * Friends that have an RSA key, minus the current group members; filled once by
     * addFriendItems.
     */
    public FriendList2 filteredFriends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView adds content, or Android rejects
        // it.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_add_member);
        setCommonTitle(getString(R.string.add_friend_title));
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
        // initViews must run before initData, because initData hands listView and alphabeticBar to
        // the adapter and toggles noFriendLayout.
        initViews();
        initData();
        registerCircleReceiver();
    }

    public final void initData() {
        dataManager = UserSession.getOrCreate(this);
        friendSource = dataManager.getOwnFriends();
        circleList = dataManager.getGroupList();
        selectedUserIds = new ArrayList<Long>();

    	jucore = Jucore.getInstance();
    	instCallback = new MyClientInstCallback(this);
    	filteredFriends = new FriendList2();

        // Defaults to 0 when the extra is absent; findCircle then returns null unless a group with
        // id 0 exists.
        circleId = getIntent().getLongExtra("circleId", 0);

        String fromActivity = getIntent().getStringExtra("from");
        if (fromActivity != null) {
            fromActivity.equals("FriendActivity");
        }
        circle = findCircle(circleId);

        // Each add method returns the next free id, so ids continue across sections. For example,
        // 3 friends get ids 0 to 2 and the first address-book item gets 3; with 5 such items,
        // friendCount is 3 and groupCount is 8 - 3 = 5.
        int offset = addFriendItems(initialOffset);
        friendCount = itemList.size();
        offset = addGroupItems(offset);
        groupCount = itemList.size() - friendCount;
        offset = addRecommendItems(offset);

        adapter = new ContactListAdapter2(getApplicationContext(), itemList, friendCount,
                groupCount, alphabeticBar);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        // With nothing to show, the empty layout is shown and the confirm button and alphabet bar
        // are hidden.
        if (itemList.isEmpty()) {
            noFriendLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.common_title_right_rl).setVisibility(View.GONE);
            alphabeticBar.setVisibility(View.GONE);
        }
    }

    /**
     * Works in three passes: keep non-null friends with an RSA key, drop any whose userId matches
     * a member stored for circleId, then wrap the rest as type 1 items. Returns offset plus the
     * number of items added.
     */
    public final int addFriendItems(int offset) {
        int itemOffset = offset;

        CryptoManager crypto = new CryptoManager();

        if (friendSource != null) {
            for (Friend friend : friendSource) {
                if ((friend != null) && (crypto.hasRSAKey(friend.userId))) {
                    filteredFriends.add(friend);
                }
            }
        }

        List<GroupMemberInfo> memberList = CircleMemberDao.listByCircle(circleId,
                this);
        for (GroupMemberInfo memberInfo : memberList) {
            // Iterator.remove is used because removing during a for-each would throw
            // ConcurrentModificationException; the scan covers the whole list, so every friend
            // with a matching userId is dropped.
            for (Iterator<Friend> iterator = filteredFriends.iterator(); iterator.hasNext();) {
                Friend friend = iterator.next();
                if (friend.userId == memberInfo.userId) {
                	iterator.remove();
                }
            }
        }

        for (Friend friend : filteredFriends) {
            if (friend != null) {
                ContactItem item = new ContactItem();
                item.id = itemOffset;
                item.friend = friend;
                item.type = 1;
                itemList.add(item);
                itemOffset++;
            }
        }
        return itemOffset;
    }

    /**
     * Only non-null contacts with at least one phone number become items. The session's list is
     * sorted in place by Contact's natural ordering first, so ids follow that order.
     */
    public final int addGroupItems(int offset) {
        int itemOffset = offset;
        LinkedList<Contact> contactList = dataManager.getContacts();
        if (contactList != null && !contactList.isEmpty()) {
            Collections.sort(contactList);

            for (Contact contact : contactList) {
                if (contact != null) {
                    List<PhoneNumber2> numberList = contact.numbers;
                    if (numberList != null && !numberList.isEmpty()) {
                        ContactItem item = new ContactItem();
                        item.id = itemOffset;
                        item.contactInfo = contact;
                        item.type = groupType;
                        itemList.add(item);
                        itemOffset++;
                    }
                }
            }
        }
        return itemOffset;
    }

    /**
     * Unlike addGroupItems, every returned entry becomes an item, with no null or phone-number
     * check; the list is sorted by natural ordering first.
     */
    public final int addRecommendItems(int offset) {
        int itemOffset = offset;
        ArrayList<Contact> pList = SystemContacts.getPhoneInviteDataGrouped(getApplicationContext());
        if (pList != null && !pList.isEmpty()) {
            Collections.sort(pList);
            for (Contact contact : pList) {
                ContactItem item = new ContactItem();
                item.id = itemOffset;
                item.contactInfo = contact;
                item.type = recommendType;
                itemList.add(item);
                itemOffset++;
            }
        }

        return itemOffset;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is always created during onCreate by initData, so it exists here.
        adapter.recycleImages();
        dismissDialog(loadingDialog15);
        if (circleReceiver != null) {
            unregisterReceiver(circleReceiver);
        }
    }

    public final void registerCircleReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_DELETE_CIRCLE);
        registerReceiver(circleReceiver, filter);
    }

    public final void dismissDialog(LoadingDialog loadingDialog) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Linear scan in which the last group with a matching id wins; returns null when none match.
     */
    public final GroupInfo findCircle(long circleId2) {
        GroupInfo newGroup = null;
        for (int i = 0; i < circleList.size(); i++) {
            if (circleId2 == circleList.get(i).circleId) {
                newGroup = circleList.get(i);
            }
        }
        return newGroup;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause undoes what onResume sets up, so the callback, text watcher and image loading
        // are active only while the screen is in the foreground.
        jucore.unRegistInstCallback();
        searchEdit.removeTextChangedListener(searchWatcher);
        adapter.pauseImageLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        alphabeticBar.attachToActivity(this);
        alphabeticBar.setListView(listView);
        alphabeticBar.setHight(alphabeticBar.getHeight());
        searchEdit.addTextChangedListener(searchWatcher);
        instCallback.registHandler(messageHandler);
        // The handler is registered on the callback before the callback is registered with Jucore.
        jucore.registInstCallback(instCallback);
        adapter.resumeImageLoading();
    }

    public final void initViews() {
        listView = (ListView) findViewById(R.id.group_add_member_listView);

        noFriendLayout = (RelativeLayout) findViewById(R.id.group_add_member_no_friend);

        loadingDialog15 = new LoadingDialog(this);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

        // The search header is inflated without a parent and added as a list header, so it scrolls
        // with the list.
        searchHeaderView = getLayoutInflater().inflate(
                R.layout.dial_contact_friend_head_search, null);
        searchEdit = (EditText) searchHeaderView
                .findViewById(R.id.contacts_search_edittext);
        searchCancelButton = (ImageView) searchHeaderView
                .findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);
        listView.addHeaderView(searchHeaderView);
        // search ui init
        searchHintLayout = (LinearLayout) searchHeaderView
                .findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeaderView
                .findViewById(R.id.messages_search_imageview);
        searchEdit.setHint("");
        // On focus, the centered hint layout is replaced by the edit hint text and the icon.
        // Losing focus only shows the hint layout again, and the icon stays visible.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchEdit
                            .setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        selectTipLayout = (RelativeLayout) findViewById(R.id.select_contact_tip);
        unselectButton = (ImageView) findViewById(R.id.unselect_contact_imgview);
        unselectButton.setOnClickListener(this);

    }

    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The cancel button is shown only for non-blank text. The alphabet bar is hidden
            // during a search, and also when there are no items at all.
            String keyword = s.toString().trim();
            if (TextUtil.isEmpty(keyword)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }
            searchContacts(keyword);

            if (!TextUtil.isEmpty(keyword)) {
                alphabeticBar.setVisibility(View.GONE);
            } else {
                if (itemList == null || itemList.isEmpty()) {
                    alphabeticBar.setVisibility(View.GONE);
                } else {
                    alphabeticBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    };

    /**
     * An empty keyword restores the full list at once with the stored counts. Any other keyword is
     * filtered in an AsyncTask, so SearchTask's own empty branch is not reached from this call.
     */
    public final void searchContacts(String keyword) {
        if (TextUtil.isEmpty(keyword)) {

            adapter.updateItems(itemList, friendCount, groupCount, alphabeticBar);
        } else {
            new SearchTask().execute(keyword);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_rl:
                // Order matters: collectSelectedIds fills selectedUserIds, which
                // fillSelectedContacts then turns into GroupContact entries.
                collectSelectedIds();
                selectedContacts = new Vector<GroupContact>();
                fillSelectedContacts(selectedContacts, new long[0]);
                if (selectedContacts.size() > 0) {
                    GroupManager.shareFriendsToGroup(selectedUserIds,
                            circle.ownerId, circle.circleId, this);
                    MessageSender.sendType20Message(circle.ownerId);
                }
                // Selections beyond the matched friends count as phone contacts. For example, 5
                // selected items with 2 matched friends leave 3, which shows the loading dialog
                // and starts the invite thread; the screen stays open until the handler runs.
                int phoneContactCount = adapter.getSelectionSize()
                        - selectedContacts.size();
                if (phoneContactCount > 0) {
                    loadingDialog15.show();
                    startInviteThread();
                    // will perform sending SMS invitations after get the device id.
                } else {
                    finish();
                }
                break;
            case R.id.unselect_contact_imgview:
                // Clearing the selection hides the tip bar and gives back the bottom margin
                // reserved for it.
                adapter.clearSelection();
                selectTipLayout.setVisibility(View.GONE);

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) listView
                        .getLayoutParams();
                p.bottomMargin = 0;
                listView.setLayoutParams(p);
                break;
            case R.id.contacts_search_cancel_btn:
                searchEdit.setText("");
                break;
        }
    }

    @Override
    public void onSelectionEmpty() {
        selectTipLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) listView
                .getLayoutParams();
        p.bottomMargin = this.getResources().getDimensionPixelSize(
                R.dimen.space_73);
        listView.setLayoutParams(p);
    }

    @Override
    public void onSelectionChanged() {
        selectTipLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) listView
                .getLayoutParams();
        p.bottomMargin = 0;
        listView.setLayoutParams(p);

    }

    public class SearchTask extends AsyncTask<String, Void, ArrayList<ContactItem>> {
        /**
         * counts[0] is the number of friend matches and counts[1] the number of address-book
         * matches. It is set on the background thread and read in onPostExecute.
         */
        public int[] counts;

        @Override
        public ArrayList<ContactItem> doInBackground(String... param) {
            ArrayList<ContactItem> searchItems = new ArrayList<ContactItem>();
            if (param[0] == null || param[0].equals("")) {
                searchItems.addAll(itemList);
                // There is no query word, so it need to set all the contacts counters
                counts = new int[2];
                counts[0] = friendCount;
                counts[1] = groupCount;
                return searchItems;
            }

            // GroupSearchUtils fills searchItems from itemList and returns the section counts the
            // adapter needs.
            counts = GroupSearchUtils.searchContacts(searchItems, param[0], itemList);
            return searchItems;
        }

        @Override
        public void onPostExecute(ArrayList<ContactItem> results) {
            // Drops results if the box was cleared while the task ran, so a late search cannot
            // overwrite the full list restored by searchContacts.
            if (TextUtil.isEmpty(searchEdit.getText().toString().trim())) {
                return;
            }
            adapter.updateItems(results, counts[0], counts[1], alphabeticBar);
        }

    }

    public Runnable inviteRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the worker thread from startInviteThread. The result is posted to
            // messageHandler with what 0 under the key "deviceID".
            String deviceID = SelectPhoneActivity.fetchInviteLink(circleId, GroupAddRecommendActivity.this);

            Message msg = messageHandler.obtainMessage();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("deviceID", deviceID);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    };

    public final void startInviteThread() {
        new Thread(inviteRunnable).start();
    }

    public final void collectSelectedIds() {
        selectedUserIds.clear();
        // Only the adapter's initial selected items are read, and each non-null item contributes
        // its friend's userId.
        ArrayList<ContactItem> selectedItems = adapter.getSelectedInitialItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (ContactItem item : selectedItems) {
                if (item != null) {
                    selectedUserIds.add(item.friend.userId);
                }
            }
        }
    }

    /**
     * Looks up each selected id in friendSource and skips ids with no friend, so the vector may
     * end up shorter than selectedUserIds.
     */
    public void fillSelectedContacts(Vector<GroupContact> selectedContacts, long[] ids) {
        if (selectedUserIds != null && selectedUserIds.size() > 0) {
            for (int i = 0; i < selectedUserIds.size(); i++) {
                long id = selectedUserIds.get(i);
                Friend one = friendSource.findByUserId(id);
                if (one != null) {
                    GroupContact cont = new GroupContact();
                    cont.displayName = one.nickName;
                    cont.publicUserId = one.kID;
                    cont.userID = one.userId;
                    selectedContacts.add(cont);
                }
            }
        }
    }

    public BroadcastReceiver circleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.ACTION_DELETE_CIRCLE.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getLong returns 0 when the key is missing; the screen finishes only when the
                    // deleted id equals the open group's id.
                    long cId = bundle.getLong("circleId");
                    if (circle.circleId == cId) {
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Gathers every non-null phone number of every selected item and sends one formatted message
     * containing deviceID to all of them. For example, two contacts with two numbers and one
     * number give three recipients.
     */
    public final void sendInviteMessage(String deviceID) {
        ArrayList<ContactItem> selectedItems = adapter.getSelectedItems();

        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }

        List<String> numbers = new ArrayList<String>();

        for (ContactItem item : selectedItems) {
            if (item != null) {
                List<PhoneNumber2> numberList = item.contactInfo.numbers;
                if (numberList != null && !numberList.isEmpty()) {
                    for (PhoneNumber2 number : numberList) {
                        if (number != null) {
                            numbers.add(number.number);
                        }
                    }
                }
            }
        }

        PhoneCallUtil.sendGroupSms(this, numbers, String.format(
                getResources().getString(
                        R.string.invite_message_content), deviceID));
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the main
     * thread. The dialog is always dismissed, but the invites are sent and the screen finished
     * only when the link is non-empty.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Logger.logDebug("gam", "invite contact");
                dismissDialog(loadingDialog15);
                String deviceID = msg.getData().getString("deviceID");
                if (!TextUtil.isEmpty(deviceID)) {
                    sendInviteMessage(deviceID);
                    finish();
                }
            }
        }
    };
}
