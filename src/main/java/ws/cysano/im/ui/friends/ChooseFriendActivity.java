/*
 * A contact picker that lets the user select friends, and in mixed mode device contacts too, to
 * open a chat, share content, reuse or create a circle, or forward messages. onCreate binds the
 * views, reads intent extras into fields, filters the friend list, and picks either a mixed
 * adapter or a friend-only adapter before asking for contact permission, which rebuilds the mixed
 * list when granted. Text typed in either search box runs a background task whose result is pushed
 * into whichever adapter is active. The title-bar right button collects checked ids and branches
 * on the "from" extra; forwarding writes each stored message into a local chat group and hands it
 * to send or upload helpers. Phone-number forwarding goes through a number-chooser activity, whose
 * answer arrives in onActivityResult with request code 2.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.chatgroup.cache.PendingMessageCache;
import app.consent.ConsentHelper;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import app.friends.GroupCreator;
import app.friends.GroupInfo;
import app.phone.number.PhoneNumberParser;
import app.billing3.CallingPlan;
import app.permission.PermissionManager;
import app.choosefriend.ChooseFriendAdapter;
import app.choosefriend.ContactListAdapter;
import app.chat.helper2.ContactSearcher;
import app.ui.dialog.MessageDialog;
import app.contacts.adapter2.GroupMemberAdapter;
import app.chat.background.FileUtil;
import app.chat.groupsend.GroupMessageSender;
import app.message.secure.MediaPaths;
import app.chat.message.click.ChatKeyDistributor;
import app.chat.message.click.UploadTaskDispatcher;
import app.briveto.codec.ChatGroupNotifier;
import app.briveto.codec.PhoneNumberUtils;
import static app.phone.PhoneNumberUtils.getCountryCodeAndNumber;
import static app.phone.PhoneNumberUtils.getSeparatedNumber;
import static app.phone.PhoneNumberUtils.isSpecialCountry;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.Logger;
import app.util.PathUtil;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextCodec;
import app.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.group.GroupSelectActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.private_document.PrivateDocShareActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The activity is its own click listener for the title-bar buttons and the search clear button. It
 * is also the touch listener for the root layout and the list, and onTouch returns false in every
 * case, so touches still reach the views' normal handling.
 */
public class ChooseFriendActivity extends BaseActivity implements OnClickListener, View.OnTouchListener {
    public RelativeLayout searchLayout;

    public ListView friendListView;
    /**
     * Filled in initModeFlags with the current user's private numbers. In mixed mode its size
     * becomes telviVexCount.
     */
    public ArrayList<PhoneBean> phoneBeans;
    /**
     * Decides the outcome of a typed number in handlePhoneNumberInput: when it is 0 the buy dialog
     * is shown, otherwise the number chooser opens. When needContacts is set it is also passed to
     * mixedAdapter.setSelectMode.
     */
    public int telviVexCount;
    public EditText searchEditText;
    public ImageView clearButton;
    /**
     * Obtained with getOrCreate in initFromIntent. It supplies the user id, the friend list, the
     * group list and the settings store used throughout.
     */
    public UserSession userManager;
    /**
     * Set only for a sender-part launch with group type 0, where the "id" string extra is parsed
     * as a single user id.
     */
    public long targetId; //send to
    /**
     * Current user id. Every table read and write below passes it, so stored chats and messages
     * are scoped to this user; where a string id is needed it is concatenated with "".
     */
    public int authorityId;
    // circle/group members
    public Set<Long> groupMemberIds = new HashSet<Long>();
    /**
     * Ids removed from selectableFriends and again from every FriendSearchTask result.
     * collectSelectedIds also appends them to selectedIds, so group matching and chat opening
     * treat existing members as part of the selection.
     */
    public Set<Long> excludedIds = new HashSet<>();
    // All Friends
    public FriendList2 allFriends;
    /**
     * Replaced by a new list on each FriendSearchTask run, on the background thread.
     */
    public FriendList2 searchResults;
    /**
     * Friends with an RSA key who are not excluded. It is the base data of both adapters and the
     * order in which collectSelectedIds reads checked states.
     */
    public FriendList2 selectableFriends;
    /**
     * Created only when useMixedList is false; in mixed mode only mixedAdapter is set.
     */
    public GroupMemberAdapter friendAdapter;

    /**
     * Parcelable list from the "datas" extra. It is passed on unchanged to ChatListViewActivity
     * when a share started from ChatActivity.
     */
    public ArrayList<AlbumData> shareDatas;
    /**
     * Holds only the ids the user checked, unlike selectedIds, which also holds excludedIds.
     * Forwarding uses this list so that existing members are not forwarded to.
     */
    public ArrayList<Long> selectedFriendIds;
    /**
     * The "from" extra. Null means the screen was opened to start a new chat; a caller name
     * selects the share, forward or result-returning branches in onClick, the group-head click and
     * onActivityResult.
     */
    public String fromActivity;
    public String messageSettingFrom;
    /**
     * The "groupType" extra, -1 when absent. A value of 10 turns mixed mode on; 0 and 2 decide how
     * the "id" extra is read for a sender-part launch.
     */
    public int sourceGroupType;
    /**
     * The "senderPart" extra. When true, the "id" extra names an existing chat whose members are
     * excluded; when false, "id" is an array of ids to exclude.
     */
    public boolean isSenderPart;
    public List<Long> selectedIds;
    /**
     * The header search box lives inside the list header and is shown only in mixed mode;
     * searchLayout is the one shown otherwise. Both edit boxes feed the same searchWatcher.
     */
    public RelativeLayout headerSearchLayout;
    /**
     * Row in the list header that opens GroupSelectActivity. updateGroupHeadVisibility shows it
     * only when at least one circle has a name, and it is hidden while a search is typed.
     */
    public RelativeLayout groupHeadLayout;
    public EditText headerSearchEditText;
    /**
     * Made visible and wired to the list in onResume only in mixed mode.
     */
    public QuickAlphabeticBar alphabeticBar;
    public View headerView;
    public RelativeLayout rootLayout;
    // from ChatListViewActivity or other activities
    public ArrayList<ChatGroupMessage> messageList;

    /**
     * friendItemCount and groupItemCount give the sizes of the leading type-1 and type-2 runs in
     * listItems, which the mixed adapter uses to split sections. Example: 3 friends plus two local
     * contacts, one with two numbers, give 3 friend items and 3 local items.
     */
    public int friendItemCount;
    public int groupItemCount;
    /**
     * The full mixed list. reloadAdapter clears it before refilling, and ItemSearchTask searches
     * it.
     */
    public ArrayList<ContactListAdapter.ContactItem> listItems;
    public ChooseFriendAdapter mixedAdapter;
    public boolean useMixedList;
    /**
     * Assigned just after execute; onPostExecute runs later on the UI thread, so it reads the
     * keyword of the newest search.
     */
    public String searchKeyword;  // used to highlight search result
    /**
     * Used only by sendInitialMessage to update the key for a user before forwarding.
     */
    public ChatKeyDistributor messageSender;
    public boolean needContacts;     // 是否需要请求系统的contact

    /**
     * Sets the mixed-list defaults before onCreate; useMixedList stays false unless initModeFlags
     * turns it on.
     */
    public ChooseFriendActivity() {
        this.friendItemCount = 0;
        this.groupItemCount = 0;
        this.listItems = new ArrayList<ContactListAdapter.ContactItem>();
        this.useMixedList = false;
        this.messageSender = new ChatKeyDistributor();
    }

    /**
     * resultPhoneNumber is the user's own number returned by the chooser for request 2.
     * pendingPhoneNumber holds the typed digits, stored just before the chooser is launched and
     * used when no contact is selected.
     */
    public String resultPhoneNumber;
    public String pendingPhoneNumber;

    /**
     * Shared by both search boxes. Empty text recomputes the group-head row from stored circles;
     * any other text hides that row so only matches show. Either way the text is then passed to
     * applySearch.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void afterTextChanged(Editable editable) {
            String s = editable.toString();

            if (TextUtil.isEmpty(s)) {
                updateGroupHeadVisibility();
            } else {
                groupHeadLayout.setVisibility(View.GONE);
            }
            applySearch(s);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initFromIntent must run after bindViews, because it adds the header view and sets
        // adapters on friendListView. updateSearchLayoutVisibility must follow initFromIntent,
        // which decides useMixedList. The permission request comes last so that a grant can
        // rebuild the list with contacts.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_friend);
        setCommonTitle(getString(R.string.Key_6022_choose_a_contact));
        // Starts visible. In friend-only mode RightButtonListener later toggles it as selection
        // changes.
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
        bindViews();
        initFromIntent();

        updateSearchLayoutVisibility();
        updateHeaderButtons();
        requestContactPermission();
    }

    // 点击一个numer 跳出框提醒用户是否购买一个虚拟号码
    public void showBuyPhoneNumberDialog() {
        // Whether the user already has a private number decides which dialog is shown
        if (TelviVexTableOperation.hasActiveTelviVex(authorityId + "")) {

            // The user already has a private number: a single OK button opens the number manager.
            MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessage(R.string.choose_friend_tip_buy_dialog_content);
            dialog.setSingleButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();

        } else {
            // No private number: the consent tip text is shown with a learn-more button that opens
            // the number selection screen.
            MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
            dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            dialog.setMessageText(ConsentHelper.getChooseFriendTip(this));
            // The positive slot carries the cancel label with no listener, so it only closes the
            // dialog.
            dialog.setPositiveButton(R.string.cancel, null);
            dialog.setNegativeButton(R.string.choose_friend_learn_more, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChooseFriendActivity.this, PrivateSelectPhoneNumberActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
    }

    // Handles a phone number typed into the search box
    public final void handlePhoneNumberInput() {
        // Reads the header box, the one shown in mixed mode.
        String fullSearchKey = headerSearchEditText.getText().toString();

        if (!TextUtil.isEmpty(fullSearchKey)) {
            String tempType = fullSearchKey;
            // The value kept and sent on is the keepDigits result, not the raw typed text.
            String number = PhoneNumberUtils.keepDigits(tempType);

            Boolean flag = PhoneNumberUtils.isSupportedNumber(number); //Judge whether the PhoneNumber is valid
            // The error shows only when the number is unsupported and no calling-plan session is
            // active. An active session lets an unsupported number through to the next step.
            boolean isSubscribed = CallingPlan.isSessionActive();

            //Invalid number and no active calling plan session, then show error tip
            if (!flag && !isSubscribed) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.info);
                Resources resource = this.getResources();
                String tip = resource.getString(R.string.toast_phonenumber_error);
                dialog.setMessageText(tip);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                return;
            }

            //if user has no phone number
            if (telviVexCount == 0) {
                showBuyPhoneNumberDialog();
            } else {
                //hold phone number value for the result callback
                pendingPhoneNumber = number;

                Intent intent = new Intent(ChooseFriendActivity.this, PrivatePhoneNumberSelectToUseForRestActivity.class);
                intent.putExtra("from", "ChooseFriendActivity");
                intent.putExtra("is_show_sim", false);
                intent.putExtra("title", "query_text");
                int userId = authorityId;

                // The phone list is fetched again here instead of reusing phoneBeans. Request code
                // 2 matches the number-result branch in onActivityResult.
                ArrayList<PhoneBean> list = TelviVexTableOperation.getAllPhoneBeansForUser(userId + "", "query_text");
                intent.putParcelableArrayListExtra("phone_list", list);
                ChooseFriendActivity.this.startActivityForResult(intent, 2);

            }
        }
    }

    /**
     * Acts only in mixed mode, after contact permission is granted. listItems is cleared first
     * because loadListItems appends, and a new adapter is built so the section counts match the
     * new data. Friend-only mode is left as it was.
     */
    public final void reloadAdapter() {
        if (useMixedList) {
            listItems.clear();
            loadListItems();
            mixedAdapter = new ChooseFriendAdapter(this, listItems, friendItemCount, groupItemCount,
                    selectableFriends, alphabeticBar);
            friendListView.setAdapter(mixedAdapter);
            if (needContacts) {
                mixedAdapter.setSelectMode(telviVexCount);
            }
        }
    }

    /**
     * An empty keyword restores the full data at once on the UI thread; any other keyword starts a
     * background task for the active adapter. The two modes use different adapters and tasks, so
     * the branch must match the one initFromIntent built.
     */
    public final void applySearch(String keyword) {
        if (useMixedList) {
            if (TextUtil.isEmpty(keyword)) {
                mixedAdapter.updateData(listItems, friendItemCount, groupItemCount,
                        alphabeticBar);
                mixedAdapter.setHighlightMatch(false);
            } else {
                ItemSearchTask searchTask = new ItemSearchTask();
                searchTask.execute(keyword);
                searchKeyword = keyword;
            }
        } else {
            if (TextUtil.isEmpty(keyword)) {
                friendAdapter.setFriends(selectableFriends);
                friendAdapter.setHighlightEnabled(false);
                friendAdapter.notifyDataSetChanged();
            } else {
                FriendSearchTask searchTask = new FriendSearchTask();
                searchTask.execute(keyword);
                searchKeyword = keyword;
            }
        }
    }

    /**
     * Exactly one search box is shown: the header box in mixed mode, searchLayout otherwise.
     */
    public final void updateSearchLayoutVisibility() {
        if (useMixedList) {
            headerSearchLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        } else {
            headerSearchLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts circles that are non-null and have a non-empty name, and shows the row when at least
     * one is found. If getAllCircles returns null, the row keeps its current visibility.
     */
    public final void updateGroupHeadVisibility() {
        ArrayList<GroupInfo> groupInfos = CircleDao.getAllCircles(this);
        if (groupInfos != null) {
            int size = 0;
            for (GroupInfo group : groupInfos) {
                if (group != null && !TextUtil.isEmpty(group.groupName)) {
                    ++size;
                }
            }
            if (size > 0) {
                groupHeadLayout.setVisibility(View.VISIBLE);
            } else {
                groupHeadLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mixed mode needs an active private number plus one of: group type 10, no "from" extra, or a
     * launch from ChatListViewActivity. The message-setting extra then forces it off. phoneBeans
     * is loaded in every case.
     */
    public final void initModeFlags() {
        phoneBeans = TelviVexTableOperation.getAllPhoneBeansForUser(authorityId + "", "query_text");

        if (TelviVexTableOperation.hasActiveTelviVex(authorityId + "")) {
            if (10 == sourceGroupType || null == fromActivity || "ChatListViewActivity".equals(fromActivity)) {
                useMixedList = true;
            }
            if ("fromMessageSetting".equals(messageSettingFrom)) {
                useMixedList = false;
            }
        }
    }

    /**
     * Appends one type-1 item per non-null friend and returns startCount plus the number appended.
     * Example: start 0 with four friends, one of them null, returns 3.
     */
    public final int addFriendItems(int startCount, ArrayList<ContactListAdapter.ContactItem> items) {
        int count = startCount;
        for (Friend i : selectableFriends) {
            if (i != null) {
                ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                ++count;
                item.friend = i;
                item.itemType = 1;
                items.add(item);
            }
        }
        return count;
    }

    /**
     * Sorts the session's contacts in place and skips any with no numbers. A contact with n
     * numbers becomes n type-2 items, each a copy holding one number, so every number can be
     * picked on its own. Example: start 5, one contact with 3 numbers and one with 1 returns 9.
     */
    public final int addLocalGroupItems(int startCount, ArrayList<ContactListAdapter.ContactItem> items) {
        int count = startCount;
        LinkedList<Contact> contacts = UserSession.getInstance().getContacts();
        if (contacts != null && !contacts.isEmpty()) {
            Collections.sort(contacts);
            for (Contact contact : contacts) {
                if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
                    int numCount = contact.numbers.size();
                    if (numCount > 1) {
                        for (int i = 0; i < numCount; ++i) {
                            Contact from = new Contact();
                            from.contactId = contact.contactId;
                            from.local = contact.local;
                            from.displayName = contact.displayName;
                            from.sortKey = contact.sortKey;
                            from.numbers.add(contact.numbers.get(i));
                            ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                            ++count;
                            item.contact = from;
                            item.itemType = 2;
                            items.add(item);
                        }
                    } else {
                        ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                        ++count;
                        item.contact = contact;
                        item.itemType = 2;
                        items.add(item);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Same splitting as the local contacts, with type 3; the copies also keep photoId.
     * loadListItems ignores the returned count, so remote items fall outside both section counts.
     */
    public final int addRemoteGroupItems(int startCount, ArrayList<ContactListAdapter.ContactItem> items) {
        int count = startCount;
        ArrayList<Contact> remoteContacts = SystemContacts.getInviteData(getApplicationContext());
        if (remoteContacts != null && !remoteContacts.isEmpty()) {
            Collections.sort(remoteContacts);
            for (Contact contact : remoteContacts) {
                if (contact != null && contact.numbers != null && contact.numbers.size() > 0) {
                    int numCount = contact.numbers.size();
                    if (numCount > 1) {
                        for (int i = 0; i < numCount; ++i) {
                            Contact from = new Contact();
                            from.contactId = contact.contactId;
                            from.photoId = contact.photoId;
                            from.local = contact.local;
                            from.displayName = contact.displayName;
                            from.sortKey = contact.sortKey;
                            from.numbers.add(contact.numbers.get(i));
                            ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                            ++count;
                            item.contact = from;
                            item.itemType = 3;
                            items.add(item);
                        }

                    } else {
                        ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                        ++count;
                        item.contact = contact;
                        item.itemType = 3;
                        items.add(item);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Reads all extras, builds the exclusion set, and filters friends to selectableFriends. It
     * then decides the mode, installs the list header and the adapter, and hooks the group-head
     * click. The selection lists are created at the end.
     */
    public final void initFromIntent() {
        userManager = UserSession.getOrCreate(this);

        authorityId = userManager.getCurrentUserId();
        allFriends = userManager.getOwnFriends();

        //get bundle
        Intent intent = getIntent();
        shareDatas = intent.getParcelableArrayListExtra("datas");

        fromActivity = intent.getStringExtra("from");
        messageSettingFrom = intent.getStringExtra("fromMessageSetting");

        sourceGroupType = intent.getIntExtra("groupType", -1);

        needContacts = intent.getBooleanExtra("isNeedContactsInForwardView", false);
        isSenderPart = intent.getBooleanExtra("senderPart", false);

        if (fromActivity != null) {
            // Unchecked cast of the serialized message list; it stays null when fromActivity is
            // null.
            messageList = (ArrayList<ChatGroupMessage>) intent.getSerializableExtra("msgList");
        }
        // Group type 0 treats "id" as one user id; group type 2 treats it as a circle id and loads
        // that circle's member ids. Any other type adds nothing. All collected members are then
        // excluded from selection.
        if (isSenderPart) {
            switch (sourceGroupType) {
                case 0: {
                    targetId = Long.parseLong(intent.getStringExtra("id"));
                    groupMemberIds.add(targetId);
                    break;
                }
                case 2: {
                    List<Long> list = CircleMemberDao.getData1ByCircle(Long.parseLong(intent.getStringExtra("id")), this);
                    if (list != null) {
                        groupMemberIds.addAll(list);
                    }
                    break;
                }
            }
            if (groupMemberIds != null) {
                excludedIds.addAll(groupMemberIds);
            }
        } else {
            Serializable serializable = intent.getSerializableExtra("id");
            List<Long> excludeList = null;
            if (serializable != null) {
                // For a non-sender launch the "id" extra must be an Object array whose elements
                // are Long; any other element type throws ClassCastException on the cast below.
                Object[] arr = (Object[]) serializable;
                excludeList = new ArrayList<Long>();
                for (int i = 0; i < arr.length; ++i) {
                    excludeList.add((Long) arr[i]);
                }
            }
            if (excludeList != null) {
                excludedIds.addAll(excludeList);
            }
        }
        // Only friends for whom CryptoManager has an RSA key are offered. Excluded ids are removed
        // afterwards through the iterator, because removing while looping with for-each would
        // throw ConcurrentModificationException.
        CryptoManager cryptoManager = new CryptoManager();
        selectableFriends = new FriendList2();
        if (allFriends != null) {
            for (Friend f : allFriends) {
                if (f != null && cryptoManager.hasRSAKey(f.userId)) {
                    selectableFriends.add(f);
                }
            }
        }
        Iterator<Friend> iterator = selectableFriends.iterator();
        while (iterator.hasNext()) {
            Friend friend = iterator.next();
            if (excludedIds.contains(friend.userId)) {
                iterator.remove();
            }
        }
        initModeFlags();

        // The header is added unless the screen serves message settings, and before setAdapter
        // below, since older ListView versions accept headers only before an adapter is set.
        if (null == messageSettingFrom || !"fromMessageSetting".equals(messageSettingFrom)) {
            //header view
            friendListView.addHeaderView(headerView);

            updateGroupHeadVisibility();
        }

        // In friend-only mode the list is backed by selectableFriends directly.
        if (useMixedList) {
            // telviVexCount is set only in mixed mode. Elsewhere it stays 0, and a typed
            // number leads to the buy dialog.
            if (phoneBeans != null) {
                telviVexCount = phoneBeans.size();
            }
            loadListItems();

            mixedAdapter = new ChooseFriendAdapter(this, listItems, friendItemCount,
                    groupItemCount, selectableFriends, alphabeticBar);
            friendListView.setAdapter(mixedAdapter);
            if (needContacts) {
                mixedAdapter.setSelectMode(telviVexCount);
            }
        } else {
            // RightButtonListener hides the title-bar send button when the adapter reports no
            // selection.
            friendAdapter = new GroupMemberAdapter(this, selectableFriends,
                    new RightButtonListener());
            friendListView.setAdapter(friendAdapter);
        }

        // Clicks within one second are dropped. For the listed callers the group screen opens for
        // a result with code 1, so the chosen group comes back through onActivityResult; other
        // callers just open it.
        groupHeadLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickDebounce.isFastClick(1000)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("from", fromActivity);
                intent.setClass(ChooseFriendActivity.this, GroupSelectActivity.class);

                if (fromActivity != null && (fromActivity.equals("ShareActivity")
                        || fromActivity.equals("AlbumCameraActivity")
                        || fromActivity.equals("ChatListViewActivity")
                        || fromActivity.equals("NewNoteActivity")
                        || fromActivity.equals("PasswordDetalisActivity")
                        || fromActivity.equals("PrivateDocShareActivity")
                        || fromActivity.equals("ChatActivity"))) {
                    startActivityForResult(intent, 1);
                } else {
                    startActivity(intent);
                }
            }
        });

        // Created here and cleared at the start of each collectSelectedIds call.
        selectedIds = new ArrayList<Long>();
        selectedFriendIds = new ArrayList<Long>();
    }

    /**
     * Appends friends first and records their count. With needContacts, local contacts follow and
     * are counted by difference, then remote contacts. Example: 4 friends and 3 local items give
     * count 7, groupItemCount 7 - 4 = 3.
     */
    public final void loadListItems() {
        int count = 0;

        count = addFriendItems(count, listItems);
        friendItemCount = count;
        if (needContacts) {
            count = addLocalGroupItems(count, listItems);
            groupItemCount = count - friendItemCount;
            addRemoteGroupItems(count, listItems);
        }
    }

    /**
     * The header is inflated with a null parent because addHeaderView attaches it later. The
     * scroll listener clears focus when a touch scroll starts.
     */
    public final void bindViews() {
        searchLayout = (RelativeLayout) findViewById(R.id.messages_choose_search_relativelayout);
        clearButton = (ImageView) findViewById(R.id.messages_choose_clear_btn);
        clearButton.setOnClickListener(this);

        searchEditText = (EditText) findViewById(R.id.messages_choose_search_edittext);

        searchEditText.addTextChangedListener(searchWatcher);

        friendListView = (ListView) findViewById(R.id.messages_choose_friends_listview);
        headerView = getLayoutInflater().inflate(R.layout.group_line, null);

        headerSearchLayout = (RelativeLayout) headerView.findViewById(R.id.search_relativelayout);
        headerSearchEditText = (EditText) headerView.findViewById(R.id.search_edittext);
        headerSearchEditText.addTextChangedListener(searchWatcher);
        groupHeadLayout = (RelativeLayout) headerView.findViewById(R.id.group_listview_head_out_relativelayout);
        rootLayout = (RelativeLayout) findViewById(R.id.choose_friend_relativelayout);
        rootLayout.setOnTouchListener(this);
        friendListView.setOnTouchListener(this);
        friendListView.setOnScrollListener(new GroupListScrollListerner());
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
    }

    //dialog for error input
    public void showPhoneNumberError() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        Resources resource = this.getResources();
        String tip = resource.getString(R.string.contact_phone_number_error);
        dialog.setMessageText(tip);
        dialog.setSingleButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Code 1 carries a group chosen in GroupSelectActivity; code 2 carries the own number picked
     * in the number chooser. Results other than RESULT_OK do nothing beyond the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The group result is returned to the caller as group type 3 with id and name. The
                // third test checks fromActivity instead of "to"; for a ChatListViewActivity
                // caller the stored messages are forwarded to the parsed group id. finish runs
                // after any OK result, even when no branch matched.
                String to = data.getStringExtra("to");
                String grounpId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");

                if (to != null && (to.equals("ShareActivity") || to.equals("AlbumCameraActivity")
                        || to.equals("PasswordDetalisActivity") || to.equals("ChatActivity"))) {
                    Intent intent = new Intent(this, ShareActivity.class);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", grounpId);
                    intent.putExtra("groupName", groupName);
                    setResult(RESULT_OK, intent);
                } else if (to != null && to.equals("NewNoteActivity")) {
                    Intent intent = new Intent(this, NewNoteActivity.class);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", grounpId);
                    intent.putExtra("groupName", groupName);
                    setResult(RESULT_OK, intent);
                } else if (to != null && fromActivity.equals("ChatListViewActivity")) {
                    forwardToGroupChat(Long.parseLong(grounpId));
                } else if (to != null && to.equals("PrivateDocShareActivity")) {
                    Intent intent = new Intent(this, PrivateDocShareActivity.class);
                    intent.putExtra("groupType", 3);
                    intent.putExtra("groupId", grounpId);
                    intent.putExtra("groupName", groupName);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        } else if (requestCode == 2) {
            if (RESULT_OK == resultCode) {
                // The chosen own number arrives as a string and is later parsed as a long when
                // forwarding.
                resultPhoneNumber = data.getStringExtra("phone_number");
                int countryCode = data.getIntExtra("country_code", -1);
                //After select a number

                //get selected contact
                Contact contact = mixedAdapter.getSelectedFriend();
                if ("ChatListViewActivity".equals(fromActivity)) {  //Forward a virtual Number Message
                    if (contact != null && !TextUtil.isEmpty(resultPhoneNumber)) {
                        // A country code of -1 means none was returned. Special countries use
                        // PhoneNumberUtils formatting; all other numbers go through
                        // PhoneNumberHelper.
                        if (-1 != countryCode && isSpecialCountry(countryCode)) {
                            // The contact's first number is converted with
                            // getCountryCodeAndNumber. An empty result shows the error and keeps
                            // the screen; a non-numeric result finishes without forwarding.
                            // Messages go to group type 10, with the own number as owner.
                            String target = getCountryCodeAndNumber(contact.numbers.get(0).number);
                            if (TextUtil.isEmpty(target)) {
                                showPhoneNumberError();
                                return;
                            }
                            long targetNumber;
                            try {
                                targetNumber = Long.parseLong(target);
                            } catch (NumberFormatException e) {
                                finish();
                                return;
                            }
                            forwardMessagesToPhoneChat(targetNumber, 10, Long.parseLong(resultPhoneNumber), true);
                        } else {
                            // Other countries need a supported number, which is converted to E.164
                            // and parsed as the target id.
                            if (PhoneNumberUtils.isSupportedNumber(contact.numbers.get(0).number)) {
                                String target = PhoneNumberUtils.toE164(contact.numbers.get(0).number);
                                long targetNumber;
                                try {
                                    targetNumber = Long.parseLong(target);
                                } catch (NumberFormatException e) {
                                    finish();
                                    return;
                                }
                                forwardMessagesToPhoneChat(targetNumber, 10, Long.parseLong(resultPhoneNumber), false);
                            } else {
                                showPhoneNumberError();
                                return;
                            }
                        }
                    } else if (!TextUtil.isEmpty(pendingPhoneNumber) && !TextUtil.isEmpty(resultPhoneNumber)) {
                        //from search input

                        if (-1 != countryCode && isSpecialCountry(countryCode)) {
                            String target = getCountryCodeAndNumber(pendingPhoneNumber);
                            if (TextUtil.isEmpty(target)) {
                                showPhoneNumberError();
                                return;
                            }
                            long targetNumber;
                            try {
                                targetNumber = Long.parseLong(target);
                            } catch (NumberFormatException e) {
                                finish();
                                return;
                            }
                            forwardMessagesToPhoneChat(targetNumber, 10, Long.parseLong(resultPhoneNumber), true);
                        } else {
                            String target = PhoneNumberUtils.toCanonicalNumber(pendingPhoneNumber);

                            long targetNumber;
                            try {
                                targetNumber = Long.parseLong(target);
                            } catch (NumberFormatException e) {
                                finish();
                                return;
                            }
                            forwardMessagesToPhoneChat(targetNumber, 10, Long.parseLong(resultPhoneNumber), false);
                        }
                    }
                } else {  //open a chat with the selected number
                    // Without an own number, a plain SMS chat opens on the contact's first number.
                    // Special countries open the variant chat with the converted target; other
                    // numbers must be supported and open a virtual chat with the raw number.
                    if (contact != null) {
                        String contactName = contact.getName(this);
                        String fromNumber = resultPhoneNumber;

                        if (null == fromNumber || "".equals(fromNumber)) {
                            PhoneCallUtil.openSmsChat(this, "" + contact.numbers.get(0).number);
                        } else {
                            String phoneNumber = contact.numbers.get(0).number;
                            if (-1 != countryCode && isSpecialCountry(countryCode)) {
                                String target = getCountryCodeAndNumber(phoneNumber);
                                if (TextUtil.isEmpty(target)) {
                                    showPhoneNumberError();
                                    return;
                                }
                                PhoneCallUtil.openVirtualChatMc(this, target, resultPhoneNumber, contactName);
                            } else {
                                if (PhoneNumberUtils.isSupportedNumber(phoneNumber)) {
                                    PhoneCallUtil.openVirtualChat(this, phoneNumber, resultPhoneNumber, contactName);
                                } else {
                                    showPhoneNumberError();
                                    return;
                                }
                            }

                        }
                    } else if (!TextUtil.isEmpty(pendingPhoneNumber) && !TextUtil.isEmpty(resultPhoneNumber)) {
                        // For a typed number the converted target also serves as the display name;
                        // other countries pass the typed digits as both number and name.
                        if (-1 != countryCode && isSpecialCountry(countryCode)) {
                            String target = getCountryCodeAndNumber(pendingPhoneNumber);
                            if (TextUtil.isEmpty(target)) {
                                showPhoneNumberError();
                                return;
                            }
                            PhoneCallUtil.openVirtualChatMc(this, target, resultPhoneNumber, target);
                        } else {
                            PhoneCallUtil.openVirtualChatByNumber(this, pendingPhoneNumber, resultPhoneNumber, pendingPhoneNumber);
                        }
                    }
                }

                // Reached only when no error dialog returned early, so a shown error leaves the
                // screen open for another try.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Looks each id up in allFriends, not in selectableFriends, so excluded members who are
     * friends are still returned; unknown ids are dropped. Example: ids [5, 9] with no friend 9
     * give one Friend.
     */
    public final List<Friend> toFriendList(List<Long> idList) {
        List<Friend> friends = new ArrayList<Friend>();
        Friend friend = null;
        for (long id : idList) {
            friend = this.allFriends.findByUserId(id);
            if (friend != null) {
                friends.add(friend);
            }
        }
        return friends;
    }

    /**
     * Reads the checked map from the active adapter and walks selectableFriends in list order, so
     * ids follow the displayed order. Excluded ids are added to selectedIds only.
     */
    public final void collectSelectedIds() {
        selectedIds.clear();
        selectedFriendIds.clear();

        HashMap<Long, Boolean> map = null;
        if (useMixedList) {
            map = mixedAdapter.getCheckedStates();
        } else {
            map = friendAdapter.getSelectedMap();
        }
        for (int i = 0; i < selectableFriends.size(); i++) {
            long userId = selectableFriends.get(i).userId;
            Boolean bool = map.get(userId);
            if (bool != null && bool) {
                selectedIds.add(userId);
                selectedFriendIds.add(userId);
            }
        }
        if (!excludedIds.isEmpty()) {
            selectedIds.addAll(excludedIds);
        }

    }

    /**
     * Returns the first circle whose member list matches the selection, or null when none matches
     * or groups is null.
     */
    public final GroupInfo findMatchingGroup(ArrayList<GroupInfo> groups, List<Friend> selected) {
        if (groups != null) {
            for (GroupInfo g : groups) {
                if (isGroupMatching(g, selected)) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Matches when the member list has the same size as the selection and contains every selected
     * id. Example: members [1,2,3] match {1,2,3} but not {1,2}. Each call queries CircleMemberDao
     * once.
     */
    public final boolean isGroupMatching(GroupInfo group, List<Friend> selected) {
        List<Long> memberIds = CircleMemberDao.getData1ByCircle(group.circleId, this);
        if (memberIds != null && memberIds.size() == selected.size()) {
            for (Friend f : selected) {
                if (!memberIds.contains(f.userId)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only group type 0 updates the key through messageSender; any other type does nothing.
     */
    public final void sendInitialMessage(int groupType, long groupId) {
        if (groupType == 0) { //进入个人
            messageSender.updateKey(groupId, 0L, groupType, this, authorityId);
        }
    }

    /**
     * Resolves the target's name and any stored chat group, and creates the group before the first
     * message if none exists. Each message is then rewritten for the target, stored, and routed by
     * type to a direct send or an upload task.
     */
    public final void forwardMessagesToGroup(long targetId, int targetGroupType) {
        ChatGroup currentChatGroup = null;
        GroupInfo groupInfo = null;
        long selfId = 0;
        String targetName = "";
        int lockLevel = 1;
        selfId = userManager.getSettingsStore().userId;

        sendInitialMessage(0, targetId);

        if (targetGroupType == 0) {
            // For a one-to-one target the name comes from the user's own friend list.
            Friend friend = userManager.getOwnFriends().findByUserId(targetId);
            targetName = friend.getName();
            currentChatGroup = ChatGroupTable.getByGroupIdTypeAuthority(this, targetId,
                    targetGroupType, authorityId);
        } else {
            groupInfo = userManager.getGroupList().getGroupInfo(targetId);
            if (groupInfo != null) {
                targetName = groupInfo.groupName;
            }
            currentChatGroup = ChatGroupTable.getByGroupIdTypeAuthority(this, targetId,
                    targetGroupType, authorityId);
        }
        ChatGroupMessage message = null;
        int targetChatGroupId = 0;
        for (int i = 0; i < messageList.size(); i++) {
            message = messageList.get(i);

            // The chat group is resolved only for the first message; later messages reuse
            // targetChatGroupId.
            if (i == 0) {
                if (currentChatGroup != null) {
                    targetChatGroupId = currentChatGroup.id;
                }
                // An id of 0 means no stored group. The new one gets lock level 1 and lock time 5,
                // the same defaults given below to messages when no stored group exists.
                if (targetChatGroupId == 0) {
                    ChatGroup chatGroup = new ChatGroup();
                    chatGroup.authorityId = authorityId;
                    chatGroup.groupName = targetName;
                    chatGroup.groupType = targetGroupType;
                    chatGroup.groupId = targetId + "";
                    chatGroup.groupOwnerId = selfId + "";
                    chatGroup.lastLockLevel = 1;
                    chatGroup.lastLockTime = 5;

                    targetChatGroupId = ChatGroupTable.insert(chatGroup, this);
                }
            }

            // Type mapping: 100 becomes 0, 102 becomes 2, 103 becomes 3, and other types are kept.
            // The dispatch below reads the converted type.
            int messageType = message.messageType;
            //convert
            if (100 == messageType) {
                message.messageType = 0;
            } else if (102 == messageType) {
                message.messageType = 2;
            } else if (103 == messageType) {
                message.messageType = 3;
            }

            message.chatGroupId = targetChatGroupId;
            message.kexinId = targetId + "";
            message.chatterName = targetName;
            message.isReadedFlag = 10;
            message.time = DateUtil.currentDateTime();
            // A fresh message id is allocated so the copy does not share the original's id. The
            // copy is also marked as the user's own, with its read and delete counters reset.
            message.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            message.isSelf = 1;
            // The lock level and lock time follow the stored chat group's last settings, or
            // default to 1 and "5". lockTime is therefore always a numeric string for the
            // Integer.parseInt calls below.
            if (currentChatGroup != null) {
                message.lockLevel = currentChatGroup.lastLockLevel;
                message.lockTime = currentChatGroup.lastLockTime + "";
            } else {
                message.lockLevel = lockLevel;
                message.lockTime = "5";
            }
            message.readedCount = 0;
            message.deleteCount = 0;

            // The row is stored before sending, so the upload tasks and the cache can refer to it
            // by its id and jucoreMsgId.
            ChatGroupMessageTableOperation.insertMessage(message, this, authorityId);

            // Types 0 and 17 are sent directly, 18 goes to a file upload, 5 is copied and then
            // uploaded, 3 gets a subpath task, 61 a document task, and all others a composite task
            // after copying files for type 2. Group targets are handled only for group type 3 with
            // a known groupInfo.
            UploadTaskDispatcher dispatcher = new UploadTaskDispatcher();
            int type = message.messageType;
            if (0 == type || 17 == type || 100 == type) {
                GroupMessageSender m = new GroupMessageSender();
                if (targetGroupType == 0) {
                    m.sendToUser(message, targetId, userManager.getSettingsStore().userId, targetGroupType);
                } else if (3 == targetGroupType && groupInfo != null) {
                    // The owner id comes from the stored group's groupOwnerId; if it does not
                    // parse it stays 0 and nothing is sent. With no stored group, the current user
                    // is the owner.
                    long groupOwnerId;
                    if (currentChatGroup != null) {
                        groupOwnerId = 0L;
                        try {
                            groupOwnerId = Long.parseLong(currentChatGroup.groupOwnerId);
                        } catch (Exception e) {
                        }
                    } else {
                        groupOwnerId = selfId;
                    }
                    if (0 != groupOwnerId) {
                        m.sendToGroup(message, targetId, groupOwnerId, targetGroupType);
                    }

                }

                // A PendingMessageCache keyed by the new message id is started for every directly
                // sent message except type 17.
                if (17 != message.messageType) {
                    PendingMessageCache cache = new PendingMessageCache(message.jucoreMsgId, this);
                    cache.start();
                }

            } else if (18 == type) {
                if (targetGroupType == 0) {
                    dispatcher.addFileUploadTask(message, targetGroupType, targetId,
                            targetGroupType, userManager.getSettingsStore().userId, authorityId);
                } else if (3 == targetGroupType && groupInfo != null) {
                    dispatcher.addFileUploadTask(message, targetGroupType, targetId,
                            targetGroupType, groupInfo.ownerId, authorityId);
                }
            } else if (5 == type) {
                // The media files are copied to fresh paths before the upload task is queued.
                forwardMediaMessage(message, targetId, targetGroupType, currentChatGroup);
                if (targetGroupType == 0) {
                    dispatcher.addMessageUploadTask(message, targetGroupType, targetId,
                            targetGroupType, userManager.getSettingsStore().userId, authorityId);
                } else if (3 == targetGroupType && groupInfo != null) {
                    dispatcher.addMessageUploadTask(message, targetGroupType, targetId,
                            targetGroupType, groupInfo.ownerId, authorityId);
                }
            } else if (3 == type) {
                if (targetGroupType == 0) {
                    dispatcher.addSubPathTask(message.message, targetGroupType,
                            targetId, message.lockLevel, targetGroupType, 3,
                            message.id, userManager.getSettingsStore().userId,
                            message.jucoreMsgId, authorityId, message.subPath,
                            Integer.parseInt(message.lockTime));

                } else if (3 == targetGroupType && groupInfo != null) {
                    dispatcher.addSubPathTask(message.message, targetGroupType,
                            targetId, message.lockLevel, targetGroupType, 3,
                            message.id, groupInfo.ownerId,
                            message.jucoreMsgId, authorityId, message.subPath,
                            Integer.parseInt(message.lockTime));
                }
            } else if (61 == type) {
                if (targetGroupType == 0) {
                    dispatcher.addDocumentTask(message.message, targetGroupType,
                            targetId, message.lockLevel, targetGroupType, message.messageType,
                            message.id, userManager.getSettingsStore().userId, message.jucoreMsgId,
                            authorityId, Integer.parseInt(message.lockTime), message.subPath);
                } else if (3 == targetGroupType && groupInfo != null) {
                    dispatcher.addDocumentTask(message.message, targetGroupType,
                            targetId, message.lockLevel, targetGroupType, message.messageType,
                            message.id, groupInfo.ownerId, message.jucoreMsgId,
                            authorityId, Integer.parseInt(message.lockTime), message.subPath);
                }
            } else {
                if (2 == type) {
                    // Type 2 messages first get their files copied and recorded in the album.
                    forwardMessageFiles(message, targetId, targetGroupType, currentChatGroup);
                }

                if (targetGroupType == 0) {
                    dispatcher.addCompositeTask(message.message,
                            targetGroupType,
                            targetId, message.lockLevel, targetGroupType, message.messageType,
                            message.id, userManager.getSettingsStore().userId,
                            message.jucoreMsgId, authorityId, Integer.parseInt(message.lockTime));
                } else if (3 == targetGroupType && groupInfo != null) {
                    dispatcher.addCompositeTask(message.message, targetGroupType,
                            targetId, message.lockLevel, targetGroupType, message.messageType,
                            message.id, groupInfo.ownerId, message.jucoreMsgId,
                            authorityId, Integer.parseInt(message.lockTime));
                }
            }
        }
    }

    /**
     * Group forwards always use target group type 3.
     */
    public final void forwardToGroupChat(long targetId) {
        forwardMessagesToGroup(targetId, 3);
    }

    /**
     * Each non-null friend gets a separate chat group and separate sends, so N friends store N
     * copies of every message.
     */
    public final void forwardToFriends(List<Friend> friends) {
        Friend friend = null;
        for (int i = 0; i < friends.size(); i++) {
            friend = friends.get(i);
            if (friend != null) {
                forwardMessagesToGroup(friend.userId, 0);
            }
        }
    }

    /**
     * Copies the main file and the data file into fresh paths from prepareAllPaths; this runs only
     * when both source paths are non-empty. Only when both copies succeed are the stored message
     * and subMessage columns updated with encrypted relative paths, and an album entry saved under
     * the owner id.
     */
    public final void forwardMediaMessage(ChatGroupMessage message, long targetId, int targetGroupType, ChatGroup chatGroup) {
        MediaPaths mediaPaths = new MediaPaths();
        mediaPaths.prepareAllPaths();
        String target = message.message;
        String target_2 = message.subPath;

        if (!TextUtil.isEmpty(target) && !TextUtil.isEmpty(target_2)) {
            boolean flag = FileUtil.copyFile(target, mediaPaths.filePath);
            boolean flag_2 = FileUtil.copyFile(target_2, mediaPaths.fileDataPath);

            if (flag && flag_2) {
                Logger.logInfo("ChooseFriendActivity", "copy success . id = " + message.jucoreMsgId);
                ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this,
                        message.jucoreMsgId, PathUtil.toRelativePath(mediaPaths.filePath), "message",
                        authorityId);
                ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this,
                        message.jucoreMsgId, PathUtil.toRelativePath(mediaPaths.fileDataPath), "subMessage",
                        authorityId);
                long ownerId = 0;
                if (chatGroup != null) {
                    // The owner id comes from the chat group; if it does not parse it stays 0 and
                    // no album entry is saved. kexinId was set to targetId before this call, so it
                    // parses.
                    target = chatGroup.groupOwnerId;
                    try {
                        ownerId = Long.parseLong(target);
                    } catch (Exception e) {
                    }
                } else {
                    ownerId = userManager.getSettingsStore().userId;
                }

                if (0 != ownerId) {
                    AlbumDataTableOperation.saveVideoAlbum(targetId, targetGroupType,
                            mediaPaths.fileDataPath, message.jucoreMsgId, this, ownerId,
                            Long.parseLong(message.kexinId), 3, (int) message.fileTimeDuration);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alphabet bar is re-attached to the list on every resume and shown only in mixed
        // mode.
        if (useMixedList) {
            mixedAdapter.pauseImages();
            alphabeticBar.attachToActivity(this);
            alphabeticBar.setListView(friendListView);
            alphabeticBar.setHight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(View.VISIBLE);
        } else {
            alphabeticBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            // Clicks within one second are ignored. With no caller, one friend opens a chat,
            // several reuse or create a circle, and none falls back to the typed number or a
            // warning. Share callers get a result or a chat; ChatListViewActivity callers get the
            // messages forwarded.
            case R.id.common_title_right_rl: {
                if (ClickDebounce.isFastClick(1000)) {
                    return;
                }

                Intent startActivityIntent = new Intent(this, ChatListViewActivity.class);
                String from;
                //selected friends id
                collectSelectedIds();
                //get selected selectedFriends
                List<Friend> f = toFriendList(selectedIds);

                from = fromActivity;

                if (null == from) {
                    //only select one friend
                    if (f.size() == 1) {
                        Friend one = f.get(0);
                        //goto chat view
                        startActivityIntent.putExtra("groupType", 0);
                        startActivityIntent.putExtra("groupId", "" + one.userId);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startActivityIntent);
                        finish();
                    } else if (f.size() > 1) {
                        //if selected more than one friend, reuse a group with the same members or create one

                        ArrayList<GroupInfo> allCircles = CircleDao.getAllCirclesFull(this);
                        GroupInfo matchedCircle = findMatchingGroup(allCircles, f);
                        //check the group
                        if (matchedCircle != null) {
                            // If the matched circle is in the user's group list, the chat opens as
                            // type 3 with its name and the user as owner; otherwise it opens as
                            // type 2 with the circle id.
                            if (userManager.getGroupList() != null
                                    && userManager.getGroupList().getGroupInfo(matchedCircle.circleId) != null) {
                                //current user is in this group
                                Intent intent = new Intent(this, ChatListViewActivity.class);
                                intent.putExtra("from", false);
                                intent.putExtra("groupType", 3);
                                intent.putExtra("groupId", "" + matchedCircle.circleId);
                                intent.putExtra("groupName", matchedCircle.groupName);
                                intent.putExtra("groupOwnerId", userManager.getSettingsStore().userId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(this, ChatListViewActivity.class);
                                intent.putExtra("groupType", 2);
                                intent.putExtra("groupId", "" + matchedCircle.circleId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            finish();
                        } else {
                            //create group
                            final GroupCreator creator = new GroupCreator(ChooseFriendActivity.this);
                            // onGroupIdReceived opens the new circle's chat and finishes;
                            // onCreateSuccess shows the dialog with the timeout title and content
                            // strings. onTagReceived is ignored.
                            creator.createGroup(f, new GroupCreator.GroupCreateCallback() {

                                @Override
                                public void onTagReceived(String tag) {
                                }

                                @Override
                                public void onGroupIdReceived(long groudId) {
                                    Intent intent = new Intent(ChooseFriendActivity.this, ChatListViewActivity.class);
                                    intent.putExtra("groupType", 2);
                                    intent.putExtra("groupId", "" + groudId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    ChooseFriendActivity.this.finish();
                                }

                                @Override
                                public void onCreateSuccess() {

                                    MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
                                    dialog.setTitle(R.string.timeout_title);
                                    dialog.setMessage(R.string.timeout_content);
                                    dialog.setSingleButton(R.string.ok, null);
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        if (!TextUtil.isEmpty(headerSearchEditText.getText().toString())) {
                            handlePhoneNumberInput();
                        } else {
                            MessageDialog dialog = new MessageDialog(this);
                            dialog.setTitle(R.string.warning);
                            dialog.setMessage(R.string.choose_friend_tip);
                            dialog.setSingleButton(R.string.ok, null);
                            dialog.show();
                        }
                    }
                } else if ("ShareActivity".equals(from) || "AlbumCameraActivity".equals(fromActivity)
                        || "PasswordDetalisActivity".equals(fromActivity) || "NewNoteActivity".equals(fromActivity)
                        || "PrivateDocShareActivity".equals(fromActivity) || "ChatActivity".equals(fromActivity)) {
                    final Intent intent = new Intent(this, ShareActivity.class);
                    if (f.size() == 1) {
                        Friend one = f.get(0);
                        intent.putExtra("groupType", 0);
                        intent.putExtra("groupId", "" + one.userId);

                        if ("ChatActivity".equals(fromActivity)) {
                            intent.setClass(this, ChatListViewActivity.class);
                            intent.putExtra("albumType", "5");
                            intent.putParcelableArrayListExtra("datas", shareDatas);
                            startActivity(intent);
                            finish();
                        } else {
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else if (f.size() > 1) {
                        final GroupCreator creator = new GroupCreator(ChooseFriendActivity.this);
                        // The final intent is shared by the callbacks and is sent out in
                        // onTagReceived, so it carries group type 2 and the group id only if
                        // onGroupIdReceived ran before it.
                        creator.createGroup(f, new GroupCreator.GroupCreateCallback() {
                            @Override
                            public void onTagReceived(String tag) {
                                intent.putExtra("groupName", tag);
                                if ("ChatActivity".equals(fromActivity)) {
                                    intent.setClass(ChooseFriendActivity.this, ChatListViewActivity.class);
                                    intent.putExtra("albumType", "5");
                                    intent.putParcelableArrayListExtra("datas", shareDatas);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }

                            @Override
                            public void onGroupIdReceived(long groudId) {
                                intent.putExtra("groupType", 2);
                                intent.putExtra("groupId", "" + groudId);
                            }

                            @Override
                            public void onCreateSuccess() {
                                // Skips the dialog once the screen is already finishing.
                                if (isFinishing()) {
                                    return;
                                }

                                MessageDialog dialog = new MessageDialog(ChooseFriendActivity.this);
                                dialog.setTitle(R.string.timeout_title);
                                dialog.setMessage(R.string.timeout_content);
                                dialog.setSingleButton(R.string.ok, null);
                                dialog.show();
                            }
                        });
                    } else {
                        MessageDialog dialog = new MessageDialog(this);
                        dialog.setTitle(R.string.warning);
                        dialog.setMessage(R.string.choose_friend_tip);
                        dialog.setSingleButton(R.string.ok, null);
                        dialog.show();
                    }
                } else if ("ChatListViewActivity".equals(fromActivity)) {
                    //forward
                    List<Friend> list = toFriendList(selectedFriendIds);
                    if (list.size() > 0) {
                        forwardToFriends(list);
                        finish();
                    } else {
                        if (!TextUtil.isEmpty(headerSearchEditText.getText().toString())) {
                            // Handle the phone number
                            handlePhoneNumberInput();
                        } else {
                            MessageDialog dialog = new MessageDialog(this);
                            dialog.setTitle(R.string.warning);
                            dialog.setMessage(R.string.choose_friend_tip);
                            dialog.setSingleButton(R.string.ok, null);
                            dialog.show();
                        }
                    }
                }

            }
            break;
            case R.id.messages_choose_clear_btn:
                searchEditText.setText("");
                break;
            case R.id.invite_friend_button:
                Intent intent = new Intent();
                intent.setClass(ChooseFriendActivity.this, AddFriendActivity.class);
                startActivity(intent);
                break;
            case R.id.virtual_number_sms_btn:
                // Opens the number manager or shows the verification dialog, depending on
                // handleBriveToSms.
                handleBriveToSms();
                break;
            default:
                break;
        }
    }

    /**
     * Builds matching friends, then matching contacts, on a background thread. The two counts are
     * kept in task fields and read in onPostExecute on the UI thread, which hands them to the
     * adapter as section sizes.
     */
    public class ItemSearchTask extends AsyncTask<String, Void, ArrayList<ContactListAdapter.ContactItem>> {
        public int groupMatchCount = 0;
        public int friendMatchCount = 0;

        @Override
        public ArrayList<ContactListAdapter.ContactItem> doInBackground(
                String... params) {
            ArrayList<ContactListAdapter.ContactItem> list = new ArrayList<ContactListAdapter.ContactItem>();
            // An empty keyword returns the whole list with the stored counts; applySearch never
            // sends one, so this serves only as a fallback.
            if (params[0] == null || params[0].equals("")) {
                list.addAll(listItems);
                groupMatchCount = groupItemCount;
                friendMatchCount = friendItemCount;
            } else {
                // Friends are added before contacts, so friendMatchCount is the size of the
                // leading friend section and ContactSearcher's return value is the contact
                // section.
                friendMatchCount = collectMatchingFriends(list, params[0]);
                groupMatchCount = ContactSearcher.searchContacts(list,
                        params[0], listItems);
            }
            return list;
        }

        @Override
        public void onPostExecute(ArrayList<ContactListAdapter.ContactItem> result) {
            mixedAdapter.setHighlightMatch(true);
            mixedAdapter.setFilterText(searchKeyword);
            mixedAdapter.updateData(result, friendMatchCount,
                    groupMatchCount, alphabeticBar);
        }
    }

    /**
     * The keyword is uppercased. Friends whose sort key or name contains it come first; the rest
     * are checked by initials. The sort key is computed on first use and cached on the Friend
     * object. Names are compared as stored, so a lowercase name matches only through its sort key.
     */
    public final int collectMatchingFriends(ArrayList<ContactListAdapter.ContactItem> items, String keyword) {
        FriendList2 firstFriends = new FriendList2();
        FriendList2 secondFriends = new FriendList2();
        String k = keyword.toUpperCase();
        boolean found = true;
        // An empty keyword adds nothing and returns 0.
        if (k == null || k.equals("")) {
            return 0;
        }

        int count = 0;
        for (ContactListAdapter.ContactItem c : listItems) {
            if (c != null && 1 == c.itemType) {
                Friend f = c.friend;
                if (f != null) {
                    if (TextUtil.isEmpty(f.sortKey)) {
                        f.sortKey = TextCodec.toSortKey(f.getName());
                    }
                    if (f.sortKey.contains(k) || f.getName().contains(k)) {
                        firstFriends.add(f);
                    } else {
                        secondFriends.add(f);
                    }
                }
            }
        }
        // match the keyword against the initials of the sort key
        for (Friend f : secondFriends) {
            // Letter i of the keyword must equal the first letter of word i in the space-separated
            // sort key. Example: "ZHANG SAN FENG" matches "ZS" and "ZSF" but not "ZF".
            found = true;
            String[] sortKeys = f.sortKey.split(" ");
            // A sort key with fewer words than keyword letters cannot match; skipping it also
            // keeps sortKeys[i] in range. Example: "ZHANG SAN" with "ZSF" is skipped.
            if (sortKeys.length < k.length()) {
                continue;
            }
            for (int i = 0; i < k.length(); ++i) {
                if (k.charAt(i) != sortKeys[i].charAt(0)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                firstFriends.add(f);
            }
        }
        // Direct matches are listed before initial matches because both lists are added to
        // firstFriends in that order.
        for (Friend f : firstFriends) {
            if (f != null) {
                ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                ++count;
                item.friend = f;
                item.itemType = 1;
                items.add(item);
            }
        }
        return count;
    }

    /**
     * Runs the same two-pass match over selectableFriends for friend-only mode. The result is
     * stored in searchResults and shown with highlighting in onPostExecute.
     */
    public class FriendSearchTask extends AsyncTask<String, Void, FriendList2> {

        @Override
        public FriendList2 doInBackground(String... params) {
            searchResults = new FriendList2();
            String k = params[0].toUpperCase();
            boolean found = true;
            if (k == null || k.equals("")) {
                if (searchResults == null) {
                    return null;
                }
                searchResults.addAll(selectableFriends);
            } else {
                FriendList2 secondFriends = new FriendList2();
                for (Friend f : selectableFriends) {
                    if (f != null) {
                        if (TextUtil.isEmpty(f.sortKey)) {
                            f.sortKey = TextCodec.toSortKey(f.getName());
                        }
                        if (f.sortKey.contains(k) || f.getName().contains(k)) {
                            searchResults.add(f);
                        } else {
                            secondFriends.add(f);
                        }
                    }
                }
                for (Friend f : secondFriends) {
                    found = true;
                    String[] sortKeys = f.sortKey.split(" ");
                    if (sortKeys.length < k.length()) {
                        continue;
                    }
                    for (int i = 0; i < k.length(); ++i) {
                        if (k.charAt(i) != sortKeys[i].charAt(0)) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        searchResults.add(f);
                    }
                }
            }
            // Excluded ids are removed again, so a search never brings back a friend filtered out
            // at startup.
            Iterator<Friend> iterator = searchResults.iterator();
            while (iterator.hasNext()) {
                Friend friend = iterator.next();
                if (excludedIds.contains(friend.userId)) {
                    iterator.remove();
                }
            }

            return searchResults;
        }

        @Override
        public void onPostExecute(FriendList2 result) {
            friendAdapter.setFriends(result);
            friendAdapter.setHighlightEnabled(true);
            friendAdapter.setFilterText(searchKeyword);
            friendAdapter.notifyDataSetChanged();
        }

    }

    /**
     * When the user starts a touch scroll, focus is cleared from the focused view, taking it off a
     * search box.
     */
    private class GroupListScrollListerner implements OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                View currentView = getCurrentFocus();
                if (currentView != null) {
                    currentView.clearFocus();
                }
            }
        }

    }

    /**
     * Shows the title-bar send button while the friend adapter reports a selection and hides it
     * otherwise.
     */
    public class RightButtonListener implements GroupMemberAdapter.SelectionListener {
        @Override
        public void onSelectionChanged(boolean change) {
            if (change) {
                findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.common_title_right_rl).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A grant rebuilds the mixed list so device contacts can appear. A denial leaves the list as
     * first built.
     */
    public final void requestContactPermission() {
        checkAndRequestPermissions("ChooseFriendActivity", "contact",
                true, new String[]{"android.permission.READ_CONTACTS"}, new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult requestResult) {
                        reloadAdapter();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult requestResult, boolean w) {
                    }
                });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every view id falls through to return false, so touches are never consumed here.
        switch (view.getId()) {
            case R.id.choose_friend_relativelayout:
                break;
            default:
        }
        return false;
    }

    /**
     * Requires a verified number. When TelviVexUtil reports the feature supported it returns at
     * once; otherwise it opens the number manager. An unverified user sees the dialog with the
     * network error strings.
     */
    public final void handleBriveToSms() {
        boolean hasNumberedVerfied = UserSession.getInstance().hasVerifiedNumber;
        if (hasNumberedVerfied) {
            if (TelviVexUtil.isFeatureSupported(this)) {
                return;
            }
            Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            startActivity(intent);
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
        }
    }

    /**
     * Acts only for the message-settings launch. With no selectable friends it hides the search
     * bar and the send button, and shows both otherwise.
     */
    public final void updateHeaderButtons() {
        if ("fromMessageSetting".equals(messageSettingFrom)) {
            if (selectableFriends == null || searchLayout == null) {
                return;
            }
            if (selectableFriends.size() == 0) {
                searchLayout.setVisibility(View.GONE);
                findViewById(R.id.common_title_right_rl).setVisibility(View.GONE);
            } else {
                searchLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
            }
        }
    }

    // copies the files of a forwarded call message
    public final void copyMessageFiles(ChatGroupMessage message) {
        MediaPaths mediaPaths = new MediaPaths();
        mediaPaths.prepareAudioPaths();
        String target = message.message;
        if (!TextUtil.isEmpty(target)) {
            String target_2 = target.replaceFirst("scompress", "fcompress");
            String target_3 = target.replaceFirst("scompress", "original/encrypttmp");
            boolean flag = FileUtil.copyFile(target_3, mediaPaths.documentPath);
            boolean flag_2 = FileUtil.copyFile(target, mediaPaths.thumbPath);
            boolean flag_3 = FileUtil.copyFile(target_2, mediaPaths.scaledPath);
            if (flag && flag_2 && flag_3) {
                //encrypt and save
                ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this,
                        message.jucoreMsgId, PathUtil.toRelativePath(mediaPaths.thumbPath),
                        "message", authorityId);
            }
        }
    }

    /**
     * Finds the chat group for this target and own number, or creates one with lock level 3 and
     * lock time 0. It then builds the routing tag and stores and sends each message in turn.
     */
    public final void forwardMessagesToPhoneChat(long targetId, int targetGroupType, long selfNumberId, boolean isSpecialCountry) {
        ChatGroup currentChatGroup = null;
        int targetChatGroupId = 0;

        currentChatGroup = ChatGroupTable.getByGroupAndOwner(this, targetId, selfNumberId, targetGroupType, authorityId);
        if (currentChatGroup == null) {
            currentChatGroup = new ChatGroup();
            currentChatGroup.authorityId = authorityId;
            currentChatGroup.groupType = targetGroupType;
            currentChatGroup.groupId = targetId + "";
            currentChatGroup.groupOwnerId = selfNumberId + "";
            currentChatGroup.lastLockLevel = 3;
            currentChatGroup.lastLockTime = 0;

            targetChatGroupId = ChatGroupTable.insert(currentChatGroup, this);
        } else {
            targetChatGroupId = currentChatGroup.id;
        }
        String infoTag = "";

        // Special countries use getSeparatedNumber; short codes use "1|" plus the number; other
        // numbers use country code "|" remaining digits from PhoneNumberParser. If parsing fails
        // the tag stays empty, so messages are stored but notifyMessage is not called.
        if (isSpecialCountry) {
            infoTag = getSeparatedNumber(String.valueOf(targetId));
        } else {
            boolean  isShortCode_2 = PhoneNumberUtils.isShortCode("" + targetId);
            if (isShortCode_2){
                infoTag = "1" + "|" + targetId;
            } else{
                PhoneNumberParser parser = new PhoneNumberParser();
                PSTNPhoneNumber pstnPhoneNumber = parser.toPstnNumber("" + targetId, PhoneNumberUtils.getRegionCode("" + targetId));
                if (pstnPhoneNumber != null) {
                    infoTag = pstnPhoneNumber.countryCode + "|" + pstnPhoneNumber.remainNum;
                }
            }

        }

        for (int i = 0; i < messageList.size(); i++) {
            ChatGroupMessage message = messageList.get(i);
            message.chatGroupId = targetChatGroupId;
            message.kexinId = targetId + "";
            message.chatterName = targetId + "";
            // A type-102 message already flagged 10 or 11 is skipped entirely, not stored; other
            // 102 messages get flag 12 and all other types flag 10.
            if (102 == message.messageType) {
                if (11 == message.isReadedFlag || 10 == message.isReadedFlag) {
                    continue;
                }
                message.isReadedFlag = 12;
            } else {
                message.isReadedFlag = 10;
            }
            message.time = DateUtil.currentDateTime();
            message.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

            message.isSelf = 1;

            ChatGroupMessageTableOperation.insertMessage(message, this, authorityId);
            //try to copy file
            if (102 == message.messageType) {
                copyMessageFiles(message);
            }
            // send message to others
            if (!TextUtil.isEmpty(infoTag)) {
                ChatGroupNotifier.notifyMessage(infoTag, currentChatGroup.groupOwnerId, this, message);
            }

        }

    }

    /**
     * Does the same three-file copy as copyMessageFiles. After a full success it also saves an
     * album entry under the chat group's owner, or the current user when there is no group, using
     * the scaled path with album type 0 and zero duration. An owner id that does not parse stays 0
     * and skips the album entry.
     */
    public final void forwardMessageFiles(ChatGroupMessage message, long targetId, int targetGroupType, ChatGroup chatGroup) {
        MediaPaths mediaPaths = new MediaPaths();
        mediaPaths.prepareAudioPaths();
        String target = message.message;

        if (!TextUtil.isEmpty(target)) {

            String target_2 = target.replaceFirst("scompress", "fcompress");
            String target_3 = target.replaceFirst("scompress", "original/encrypttmp");
            boolean flag = FileUtil.copyFile(target_3, mediaPaths.documentPath);
            boolean flag_2 = FileUtil.copyFile(target, mediaPaths.thumbPath);
            boolean flag_3 = FileUtil.copyFile(target_2, mediaPaths.scaledPath);
            if (flag && flag_2 && flag_3) {
                //encrypt and save
                ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this,
                        message.jucoreMsgId, PathUtil.toRelativePath(mediaPaths.thumbPath),
                        "message", authorityId);
                long ownerId = 0;
                if (chatGroup != null) {
                    target = chatGroup.groupOwnerId;
                    try {
                        ownerId = Long.parseLong(target);
                    } catch (Exception e) {
                    }
                } else {
                    ownerId = userManager.getSettingsStore().userId;
                }

                if (0 != ownerId) {
                    AlbumDataTableOperation.saveVideoAlbum(targetId, targetGroupType, mediaPaths.scaledPath, message.jucoreMsgId, ChooseFriendActivity.this, ownerId, Long.parseLong(message.kexinId), 0, 0);
                }
            }
        }

    }
}
