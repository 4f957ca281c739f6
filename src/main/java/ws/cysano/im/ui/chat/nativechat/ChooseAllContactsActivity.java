/*
 * Shows one scrollable list for picking a chat partner, built from four sources in a fixed order:
 * friends, GroupList entries, session contacts (itemType 2) and SystemContacts invite data
 * (itemType 3). buildList fills the static listItems and records how many rows each of the first
 * three sections holds. Those counts go to ChooseContactsAdapter, and onResume uses them to decide
 * whether the alphabet bar is shown. listItems is static so the search screen can read the same
 * list through getListItems. initViews must run before initData, because initData attaches the
 * adapter to the ListView that initViews looks up.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.permission.PermissionManager;
import app.chat.listview.adapter.ChooseContactsAdapter;
import app.briveto.codec.PhoneNumberUtils;
import app.util.PhoneCallUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseAllContactsActivity extends BaseActivity implements View.OnClickListener {

    public FriendList2 friendList = null;

    public GroupList nonFriendList = null;

    public View headerView;

    public RelativeLayout searchLayout;

    public QuickAlphabeticBar alphabeticBar;

    public UserSession appSettings;

    public String selectedPhoneNumber;

    public ListView contactListView;

    public ChooseContactsAdapter adapter;

    public boolean isPermissionGranted;

    public int currentUserId;

    public int accountId;

    public int friendCount = 0;

    public int strangerCount = 0;

    public int groupCount = 0;

    /**
     * Shared across instances and read by the search screen. Every build clears it first, so it
     * holds only the rows of the latest build.
     */
    public static ArrayList<ContactListItem> listItems = new ArrayList<ContactListItem>();

    /**
     * Iterated by addFriends; initData points it at friendList before building.
     */
    public FriendList2 friendSourceList = null;// 好友的来源表

    /**
     * One list row. Each builder below sets exactly one of group, friend or stranger, and sets
     * itemType to say which.
     */
    public static class ContactListItem implements Serializable {
        public Contact group;

        public Friend friend;

        public GroupInfo stranger;

        public int itemType;// 1:好友列表项,2:联系人列表项,3:可邀请联系人列表项,4:陌生人列表项
    }

    /**
     * 为每个itemType 的列表项添加项,并列出每个分组的项数量
     */
    public final void buildList() {
        // Each add method takes the running total and returns the new one, so a section's size is
        // a difference of totals. Example: 3 friends, 2 GroupList entries and 5 contact rows give
        // friendCount 3; addGroups returns 5, so strangerCount is 2; addGroupItems returns 10, so
        // groupCount is 5; invite rows then start at index 10.
        friendCount = addFriends(0, listItems);
        strangerCount = addGroups(friendCount, listItems) - friendCount;
        groupCount = addGroupItems(friendCount + strangerCount, listItems)
                - friendCount - strangerCount;
        // The invite section's size is not stored. It is whatever lies past the three counted
        // sections, which onResume relies on.
        addOtherItems(friendCount + strangerCount + groupCount, listItems);
    }

    /**
     * 添加好友列表项
     * 
     * @return 添加后的累计项数
     */
    public final int addFriends(int index, ArrayList<ContactListItem> list) {
        int tmpIndex = index;
        // Null entries are skipped and not counted, so the total can grow by less than the source
        // list's size.
        Iterator<Friend> ite = friendSourceList.iterator();
        while (ite.hasNext()) {
            Friend item = ite.next();
            if (item != null) {
                ContactListItem contactListItem = new ContactListItem();
                contactListItem.friend = item;
                contactListItem.itemType = 1;// 好友
                list.add(contactListItem);
                tmpIndex++;
            }
        }
        return tmpIndex;
    }

    /**
     * 添加联系人列表项,多个号码的联系人按号码拆分
     * 
     * @return 添加后的累计项数
     */
    public final int addGroupItems(int index, ArrayList<ContactListItem> list) {
        int tmpIndex = index;
        LinkedList<Contact> groups = UserSession.getInstance().getContacts();
        if (groups != null && !groups.isEmpty()) {
            // Sorts the returned list by Contact's natural order before reading it, so rows come
            // out in that order. A null or empty list adds nothing and returns index unchanged.
            Collections.sort(groups);
            Iterator<Contact> ite = groups.iterator();
            while (ite.hasNext()) {
                Contact item = ite.next();
                if (item != null) {
                    // A contact with a null or empty number list gets no row at all.
                    if (item.numbers == null || item.numbers.size() <= 0) {
                        continue;
                    }
                    int numberCount = item.numbers.size();
                    // A contact with several numbers becomes one row per number. Each row is a new
                    // Contact that copies id, local, displayName and sortKey and holds only that
                    // one number, so a contact with 3 numbers yields 3 rows and adds 3 to the
                    // total. A single-number contact is added as is, not copied.
                    if (numberCount > 1) {
                        for (int i = 0; i < numberCount; i++) {
                            Contact splitContact = new Contact();
                            splitContact.contactId = item.contactId;
                            splitContact.local = item.local;
                            splitContact.displayName = item.displayName;
                            splitContact.sortKey = item.sortKey;
                            splitContact.numbers.add(item.numbers.get(i));
                            ContactListItem contactListItem = new ContactListItem();
                            contactListItem.group = splitContact;
                            contactListItem.itemType = 2;// 联系人
                            list.add(contactListItem);
                            tmpIndex++;
                        }
                    } else {
                        ContactListItem contactListItem = new ContactListItem();
                        contactListItem.group = item;
                        contactListItem.itemType = 2;// 联系人
                        list.add(contactListItem);
                        tmpIndex++;
                    }
                }
            }
        }
        return tmpIndex;
    }

    /**
     * 添加其他联系人列表项
     * 
     * @return 添加后的累计项数
     */
    public final int addOtherItems(int index, ArrayList<ContactListItem> list) {
        int tmpIndex = index;
        // Same skipping and splitting rules as addGroupItems, but rows get itemType 3 and the
        // copies also carry photoId.
        ArrayList<Contact> others = SystemContacts.getInviteData(getApplicationContext());
        if (others != null && !others.isEmpty()) {
            Collections.sort(others);
            Iterator<Contact> ite = others.iterator();
            while (ite.hasNext()) {
                Contact item = ite.next();
                if (item != null) {
                    if (item.numbers == null || item.numbers.size() <= 0) {
                        continue;
                    }
                    int numberCount = item.numbers.size();
                    if (numberCount > 1) {
                        for (int i = 0; i < numberCount; i++) {
                            Contact splitContact = new Contact();
                            splitContact.contactId = item.contactId;
                            splitContact.photoId = item.photoId;
                            splitContact.local = item.local;
                            splitContact.displayName = item.displayName;
                            splitContact.sortKey = item.sortKey;
                            splitContact.numbers.add(item.numbers.get(i));
                            ContactListItem contactListItem = new ContactListItem();
                            contactListItem.group = splitContact;
                            contactListItem.itemType = 3;// 可邀请联系人
                            list.add(contactListItem);
                            tmpIndex++;
                        }
                    } else {
                        ContactListItem contactListItem = new ContactListItem();
                        contactListItem.group = item;
                        contactListItem.itemType = 3;// 可邀请联系人
                        list.add(contactListItem);
                        tmpIndex++;
                    }
                }

            }
        }
        return tmpIndex;
    }

    public final int addGroups(int index, ArrayList<ContactListItem> list) {
        int tmpIndex = index;
        // nonFriendList must already be set by initData. Each non-null GroupInfo becomes an
        // itemType 4 row, and buildList stores the growth of the total as strangerCount.
        Iterator<GroupInfo> ite = nonFriendList.iterator();
        while (ite.hasNext()) {
            GroupInfo item = ite.next();
            if (item != null) {
                ContactListItem contactListItem = new ContactListItem();
                contactListItem.stranger = item;
                contactListItem.itemType = 4;// 陌生人
                list.add(contactListItem);
                tmpIndex++;
            }
        }
        return tmpIndex;
    }

    /**
     * Returns the live static list, not a copy, so later clears and rebuilds are seen by whoever
     * holds it.
     */
    public static ArrayList<ContactListItem> getListItems() {
        return listItems;
    }

    public final void initData() {
        Context context = ChooseAllContactsActivity.this;
        appSettings = UserSession.getOrCreate(context);
        currentUserId = appSettings.getCurrentUserId();
        friendList = appSettings.getOwnFriends();
        nonFriendList = appSettings.getGroupList();
        isPermissionGranted = PhoneCallUtil.isMainlandOrUsCode(context);
        accountId = TelviVexTableOperation.countPrivateNumbers(currentUserId + "");
        // addFriends iterates friendSourceList, so it must be set before buildList runs.
        friendSourceList = friendList;
        // listItems is static, so clearing first keeps rows from an earlier build or an earlier
        // instance from being repeated.
        listItems.clear();
        buildList();

        // The adapter takes the section sizes that buildList just computed, so it must be created
        // after buildList.
        adapter = new ChooseContactsAdapter(this, listItems, friendCount, groupCount, strangerCount,
                                            alphabeticBar, currentUserId, accountId);
        contactListView.setAdapter(adapter);
    }

    public final void initViews() {
        contactListView = (ListView) findViewById(R.id.choose_all_contacts_listview);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
        headerView = getLayoutInflater().inflate(R.layout.chat_choose_all_contacts_headview, null);
        searchLayout = (RelativeLayout) headerView.findViewById(R.id.messages_search_relativelayout);
        searchLayout.setOnClickListener(this);
        contactListView.addHeaderView(headerView);
    }

    /**
     * Rebuilds from scratch and attaches a new adapter, so rows and counts stay consistent. It
     * runs when contact permission is granted.
     */
    public final void refreshList() {
        listItems.clear();
        buildList();
        adapter = new ChooseContactsAdapter(this, listItems, friendCount, groupCount, strangerCount,
                                            alphabeticBar, currentUserId, accountId);
        contactListView.setAdapter(adapter);
    }

    public final void requestContactsPermission() {
        // checkAndRequestPermissions comes from BaseActivity. On grant the callback rebuilds the
        // list; on denial the list built in initData stays as it is.
        if (!checkAndRequestPermissions("ChooseAllContactsActivity", "contact",
                                        true, new String[] {
            Manifest.permission.READ_CONTACTS
        }, new PermissionManager.ResultCallback() {

            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                refreshList();
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean userChose) {

            }

        })) {
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with RESULT_OK is handled, and it always ends with finish; every
        // result is still passed to the superclass.
        if (requestCode == 2) {
            if (RESULT_OK == resultCode) {
                selectedPhoneNumber = data.getStringExtra("phone_number");
                // The contact comes from the adapter's current selection, not from the returned
                // intent, and only its first number is used.
                Contact contact = adapter.getSelectedItem();
                if (contact != null) {
                    String name = contact.getName(this);
                    // A non-empty phone_number extra opens a virtual chat between that number and
                    // the contact's number, but only if PhoneNumberUtils accepts the contact's
                    // number; otherwise nothing opens. A missing or empty extra opens an SMS chat
                    // instead.
                    if (selectedPhoneNumber != null && !"".equals(selectedPhoneNumber)) {
                        String phNumber = contact.numbers.get(0).number;
                        if (PhoneNumberUtils.isSupportedNumber(phNumber)) {
                            PhoneCallUtil.openVirtualChat(this, phNumber, selectedPhoneNumber, name);
                        }
                    } else {
                        PhoneCallUtil.openSmsChat(this, contact.numbers.get(0).number + "");
                    }
                }
                // Finishes on every OK result, even when no contact was selected or no chat was
                // opened.
                finish();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_search_relativelayout:
                // The search screen reads listItems through the static getter, so no extras are
                // passed.
                Intent intent = new Intent(ChooseAllContactsActivity.this, ChooseAllContactsActivitySearchActivity.class);
                startActivity(intent);
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_choose_all_contacts);
        setCommonTitle("Choose A Contact");
        // Order matters: views first, then the data that binds to them, then the permission
        // request whose grant calls refreshList.
        initViews();
        initData();
        requestContactsPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is created in initData during onCreate, which always runs before onResume.
        adapter.resumeLoading();

        // Rows past the three counted sections are invite rows. The alphabet bar is wired to the
        // list and shown only when at least one exists; for counts 3, 2 and 5 with 12 rows it is
        // shown, and with 10 rows it is hidden.
        if (listItems.size() > friendCount + strangerCount + groupCount) {
            alphabeticBar.attachToActivity(this);
            alphabeticBar.setListView(contactListView);
            alphabeticBar.setHight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(View.VISIBLE);
        } else {
            alphabeticBar.setVisibility(View.GONE);
        }
    }
}
