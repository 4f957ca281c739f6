/*
 * Lets the user pick where chat messages or album items go: friends who have an RSA key, chat
 * groups and, in mix mode, phone contacts. It then either forwards the messages or hands a group
 * choice back as the activity result. onCreate binds the views. loadIntentData reads the session
 * and intent, filters the friends, builds the baseline listItems and attaches the adapter. Typing
 * in either search field runs applySearch, which starts a SearchTask that filters listItems in the
 * background. onActivityResult turns a returned number or group into a forward, a chat screen or a
 * result, and forwardMessages and forwardMessagesToFriend write each message to the database
 * before sending, notifying or queuing uploads by message type.
 */
package ws.cysano.im.ui.friends;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.chat.groupsend.GroupMessageSender;
import app.chat.helper2.ContactSearcher;
import app.chat.message.click.ChatKeyDistributor;
import app.chat.message.click.UploadTaskDispatcher;
import app.chatgroup.cache.PendingMessageCache;
import app.choosefriend.MsgChooseFriendAdapter;
import app.choosefriend.ContactListAdapter;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.message.secure.MediaPaths;
import app.permission.PermissionManager;
import app.phone.number.PhoneNumberParser;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.DateUtil;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextCodec;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.briveto.codec.ChatGroupNotifier;
import app.briveto.codec.PhoneNumberUtils;
import static app.phone.PhoneNumberUtils.getCountryCodeAndNumber;
import static app.phone.PhoneNumberUtils.isSpecialCountry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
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
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.group.GroupAddFriendToMixChatGroupActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.permission.PermissionContactInfoFromSmsActivity;
import ws.cysano.im.ui.private_document.PrivateDocShareActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Both click and touch callbacks are handled here: onClick switches on the view id, and onTouch is
 * registered on the root layout and on the list.
 */
public class MsgChooseFriendActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Set to 1 when the last search key was numeric and a type 5 item was put at the head of the
	 * results, otherwise 0. It is passed to adapter.updateData as the last argument.
	 */
	public int searchState = 0;
	private static final String TAG = "ChooseFriendActivity";
	/**
	 * Request codes matched in onActivityResult: 1 carries a chosen group back, and 2 carries a
	 * phone number and country code.
	 */
	private static final int START_EDIT_PREFERENCES = 1;
	private static final int START_INVITE_FRIEND = 2;
	public EditText searchEdit;
	public EditText headerSearchEdit;
	public ImageView clearButton;
	public ImageView editIcon;
	public Button addContactButton;
	/**
	 * friends is the full own-friend list from the session. filteredFriends is the subset that has
	 * an RSA key and is not in excludedIds, and it is the only source of friend rows.
	 */
	public FriendList2 friends;
	public FriendList2 filteredFriends;
	public GroupList groupList;
	/**
	 * Baseline list in a fixed order: friends (type 1), chat groups (type 4), then in mix mode
	 * session contacts (type 2) and invite contacts (type 3). SearchTask reads it and never
	 * changes it, and adapter.updateData gets it back whenever the search text is empty.
	 */
	public ArrayList<ContactListAdapter.ContactItem> listItems = new ArrayList<ContactListAdapter.ContactItem>();
	/**
	 * These counts describe the sections of listItems and are derived in buildListItems from
	 * running totals. sortedGroupCount counts only the type 3 invite contacts.
	 */
	public int friendCountValue = 0;
	public int sortedGroupCount = 0;
	public int groupItemCount = 0;
	public boolean isMixMode = false;
	public int categoryCount = 0;
	public boolean showSmsEntry;
	/**
	 * Number of private numbers stored for the current user. A non-zero value, like showSmsEntry,
	 * lets buildListItems add the contact sections in mix mode.
	 */
	public int groupCountValue;
	public int authorityId;
	public UserSession dataManager;
	public int phoneBeanCount;
	public boolean senderPart;//message send part
	public long friendId;
	public List<Long> tempIds;
	public ArrayList<Long> selectedIds;
	public int groupType;
	/**
	 * selectedFriendIds is only filled when senderPart is set. Every id in it is also copied into
	 * excludedIds, which removes those friends from filteredFriends.
	 */
	public Set<Long> selectedFriendIds = new HashSet<Long>();
	public Set<Long> excludedIds = new HashSet<Long>();

	public ChatKeyDistributor forwardHelper = new ChatKeyDistributor();
	public ArrayList<ChatGroupMessage> messages;
	public String phoneNumber;
	public String countryCode;
	public String typedPhone;
	public ArrayList<PhoneBean> phoneBeans;
	public String fromMessageSetting;
	public ArrayList<AlbumData> albumDatas;

	public RelativeLayout chooseFriendLayout;
	public RelativeLayout searchLayout;
	public MsgChooseFriendAdapter adapter;
	public View headerView;
	public ListView friendListView;
	public QuickAlphabeticBar letterBar;
	public boolean needMixGroupEntry;
	public RelativeLayout categoryBar;
	public RelativeLayout searchHeaderLayout;
	public LinearLayout footerLayout = null;
	public boolean hasContactPermission = false;
	public String sourceActivity;

	/**
	 * One watcher serves both searchEdit and headerSearchEdit, so text typed in either field
	 * drives the same search.
	 */
	public TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String searchText = editable.toString();

			if (!TextUtil.isEmpty(searchText)) {
				MsgChooseFriendActivity.this.clearButton.setVisibility(View.VISIBLE);
			} else {
				MsgChooseFriendActivity.this.clearButton.setVisibility(View.GONE);
			}
			// A leading plus is dropped, so "+4420" is searched as "4420" and can match numbers
			// stored without the sign.
			if (!TextUtil.isEmpty(searchText) && searchText.startsWith("+")) {
				searchText = searchText.substring(1);
			}
			MsgChooseFriendActivity.this.applySearch(searchText);
		}
	};
	/**
	 * Latest search key. A finished SearchTask compares its own key with this field and drops its
	 * results when they differ.
	 */
	public String searchText;

	/**
	 * Empty text puts the baseline list back at once with highlighting off. Any other text starts
	 * a new SearchTask. this.searchText is assigned just after execute, but onPostExecute runs
	 * later on the UI thread, so the check there already sees the new key.
	 */
	public final void applySearch(String searchText) {
		if (isMixMode) {
			if(TextUtil.isEmpty(searchText)){
				this.searchText = searchText;
				adapter.setHighlightEnabled(false);
				adapter.updateData(listItems, friendCountValue, categoryCount, groupItemCount,0);
			}else{
				SearchTask searchTask = new SearchTask();
				searchTask.execute(searchText);
				this.searchText = searchText;
			}
		}else{
			if(TextUtil.isEmpty(searchText)){
				this.searchText = searchText;
				adapter.setHighlightEnabled(false);
				adapter.updateData(listItems, friendCountValue, categoryCount, groupItemCount,0);
			}else{
				SearchTask searchTask = new SearchTask();
				searchTask.execute(searchText);
				this.searchText = searchText;
			}
		}
	}

	/**
	 * Appends one type 1 item for each non-null friend in filteredFriends and returns
	 * origItemCount plus the number added. For example, 0 plus three friends with one null entry
	 * returns 2.
	 */
	public final int addFriendItems(int origItemCount, ArrayList<ContactListAdapter.ContactItem> listItems) {
		int itemCount = origItemCount;
		for (Friend friend : filteredFriends) {
			if (friend == null) {
				continue;
			}
			ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
			itemCount++;
			item.friend = friend;
			item.itemType = 1;
			listItems.add(item);
		}
		return itemCount;
	}

	/**
	 * Same pattern for chat groups: each non-null GroupInfo becomes a type 4 item holding the
	 * group in detail.
	 */
	public final int addChatGroupItems(int origItemCount, ArrayList<ContactListAdapter.ContactItem> listItems) {

		int itemCount = origItemCount;
		for (GroupInfo group : groupList) {
			if (group == null) {
				continue;
			}
			ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
			itemCount++;
			item.detail = group;
			item.itemType = 4;
			listItems.add(item);
		}
		return itemCount;
	}

	/**
	 * Sorts the session's contact list in place, then adds a type 2 item for each contact that has
	 * at least one number. Contacts with a null or empty number list are skipped and not counted.
	 */
	public final int addMixGroupItems(int origItemCount, ArrayList<ContactListAdapter.ContactItem> listItems) {
		int itemCount = origItemCount;
		LinkedList<Contact> contacts = UserSession.getInstance().getContacts();
		if (contacts != null && !contacts.isEmpty()) {
			Collections.sort(contacts);
			for (Contact contact : contacts) {
				if (contact == null || contact.numbers == null || contact.numbers.size() <= 0) {
					continue;
				}
				int numberCount = contact.numbers.size();
				ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
				itemCount++;
				item.contact = contact;
				item.itemType = 2;
				listItems.add(item);
			}
		}
		return itemCount;
	}

	/**
	 * Loads the invite contacts from the system address book, sorts them and adds type 3 items.
	 * sortedGroupCount is reset to zero first, so it counts only this call's items, and onResume
	 * uses it to decide whether the letter bar shows.
	 */
	public final int addPhoneGroupItems(int origItemCount, ArrayList<ContactListAdapter.ContactItem> listItems) {
		int itemCount = origItemCount;
		ArrayList<Contact> contacts = SystemContacts.getInviteData(getApplicationContext());
		sortedGroupCount = 0;
		if (contacts != null && !contacts.isEmpty()) {
			Collections.sort(contacts);
			for (Contact contact : contacts) {
				if (contact == null || contact.numbers == null || contact.numbers.size() <= 0) {
					continue;
				}
				int numberCount = contact.numbers.size();
				ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
				itemCount++;
				sortedGroupCount++;
				item.contact = contact;
				item.itemType = 3;
				listItems.add(item);
			}
		}
		return itemCount;
	}

	/**
	 * The order matters. initViews must bind friendListView, headerView and letterBar before
	 * loadIntentData adds the header and sets the adapter. addPermissionFooter runs last because
	 * it reads isMixMode, which initSearchMode sets inside loadIntentData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messages_choose_friend);
		setCommonTitle(getString(R.string.Key_6942));
		initViews();
		loadIntentData();
		// These visibilities are immediately replaced by updateSearchViews, which picks the final
		// layout from isMixMode and the source.
		searchLayout.setVisibility(View.VISIBLE);
		searchHeaderLayout.setVisibility(View.GONE);
		updateSearchViews();
		addPermissionFooter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The letter bar is shown only in mix mode and only when the session contact section or
		// the invite contact section has at least one item.
		if (isMixMode) {
			adapter.resumeLoading();
			letterBar.attachToActivity(this);
			letterBar.setListView(friendListView);
			letterBar.setHight(letterBar.getHeight());
			if (categoryCount <= 0 && sortedGroupCount <= 0) {
				letterBar.setVisibility(View.GONE);
			} else {
				letterBar.setVisibility(View.VISIBLE);
			}
		} else {
			letterBar.setVisibility(View.GONE);
		}
		if (adapter != null) {
			adapter.resumeLoading();
		}
		// Once READ_CONTACTS is no longer reported denied, the footer that asks for the permission
		// is removed. removeContactFooter does nothing when no footer was added.
		if (!PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS)) {
			removeContactFooter();
		}
	}

	/**
	 * The adapter's loading is paused here and stopped in onStop, then resumed in onResume. The
	 * adapter can be replaced by refreshList between these calls.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.pauseLoading();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// the contacts permission was granted meanwhile: rebuild the list with the contacts
		if (!PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS) && isMixMode && hasContactPermission) {
			// hasContactPermission was set to the result of the denied check when the footer was
			// added. This rebuild therefore runs only when the permission was denied at creation
			// and is not denied now, so the contact sections can be filled.
			refreshList();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			adapter.stopLoading();
		}
	}

	/**
	 * In mix mode the search box lives in the list header together with the category bar.
	 * Otherwise the standalone search header is used, and it is hidden only when the source is
	 * ChatActivity and album data came with the intent.
	 */
	public final void updateSearchViews() {
		if (isMixMode) {
			searchLayout.setVisibility(View.VISIBLE);
			categoryBar.setVisibility(View.VISIBLE);
			searchHeaderLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.GONE);
			categoryBar.setVisibility(View.GONE);
			if ("ChatActivity".equals(sourceActivity)) {
				if (albumDatas != null && !albumDatas.isEmpty()) {
					searchHeaderLayout.setVisibility(View.GONE);
				} else {
					searchHeaderLayout.setVisibility(View.VISIBLE);
				}
			} else {
				searchHeaderLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * hasContactPermission receives the denied check for READ_CONTACTS. The footer with the add
	 * button is added only when that check is true and the list is in mix mode, and the button
	 * then opens the permission page through onClick.
	 */
	public final void addPermissionFooter() {
		hasContactPermission = PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS);
		if (hasContactPermission && isMixMode) {
			View view = getLayoutInflater().inflate(R.layout.permission_sys_contact_from_sms_footer, null);
			footerLayout = new LinearLayout(this);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			footerLayout.addView(view);
			friendListView.addFooterView(footerLayout);
			addContactButton = (Button) view.findViewById(R.id.permission_contact_add_btn);
			addContactButton.setOnClickListener(this);
		}
	}

	/**
	 * Both checks are needed because footerLayout stays null when addPermissionFooter added
	 * nothing.
	 */
	public final void removeContactFooter() {
		if (friendListView != null && footerLayout != null) {
			friendListView.removeFooterView(footerLayout);
		}
	}

	/**
	 * Mix mode needs at least one phone number in the session. It is then turned on for groupType
	 * 10, for a missing source or for ShareActivity, and turned off again when fromMessageSetting
	 * holds its own literal. For example, a ChatActivity source with groupType 0 stays out of mix
	 * mode. phoneBeans is also loaded here and later sizes the adapter mode.
	 */
	public final void initSearchMode() {
		phoneBeans = dataManager.getPhones();
		boolean hasPhoneNumber = dataManager.countPhones() > 0;
		if (hasPhoneNumber) {
			if (10 == groupType || sourceActivity == null || "ShareActivity".equals(sourceActivity)) {
				isMixMode = true;
			}
			if ("fromMessageSetting".equals(fromMessageSetting)) {
				isMixMode = false;
			}
		}

	}

	public final void initViews() {
		searchHeaderLayout = (RelativeLayout) findViewById(R.id.messages_choose_search_relativelayout);
		clearButton = (ImageView) findViewById(R.id.messages_choose_clear_btn);
		clearButton.setOnClickListener(this);
		searchEdit = (EditText) findViewById(R.id.messages_choose_search_edittext);
		searchEdit.addTextChangedListener(searchWatcher);
		friendListView = (ListView) findViewById(R.id.messages_choose_friends_listview);
		headerView = getLayoutInflater().inflate(R.layout.msg_choose_friend_group_line,
				null);
		searchLayout = (RelativeLayout) headerView.findViewById(R.id.search_relativelayout);
		categoryBar = (RelativeLayout) headerView.findViewById(R.id.choose_friend_category_bar);
		headerSearchEdit = (EditText) headerView.findViewById(R.id.search_edittext);
		editIcon = (ImageView) headerView.findViewById(R.id.iv_msg_choose_friend_edit);
		// The pencil icon is hidden while the header search field has focus and shown again when
		// focus leaves it.
		headerSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editIcon.setVisibility(View.GONE);
				} else {
					editIcon.setVisibility(View.VISIBLE);
				}
			}
		});
		headerSearchEdit.addTextChangedListener(searchWatcher);
		letterBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
		chooseFriendLayout = (RelativeLayout) findViewById(R.id.choose_friend_relativelayout);
		chooseFriendLayout.setOnTouchListener(this);
		friendListView.setOnTouchListener(this);
		// When the user starts dragging the list, the focused view loses focus, so the header
		// search field gets its icon back through the focus listener.
		friendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState){
					View v = getCurrentFocus();
					if(v!=null){
						v.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	public final void openSmsPermissionPage() {
		Intent intent = new Intent(this, PermissionContactInfoFromSmsActivity.class);
		startActivity(intent);
	}

	/**
	 * The title's right button, which opens mix group creation, appears only with at least two
	 * friends and when the intent asked for it.
	 */
	public final void showRightEntryIfNeeded() {
		if (friends != null && friends.size() >= 2 && needMixGroupEntry) {
			View rightImageBtn = findViewById(R.id.common_title_right_image_rl);
			rightImageBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sections are appended in order and each count is a difference of running totals. With 5
	 * friends and 2 groups, friendCountValue is 5 and groupItemCount is 2. If mix mode then adds 4
	 * session contacts, addedItemCount becomes 11 and categoryCount is 11 - 5 - 2 = 4. listItems
	 * is not cleared here, so callers clear it first.
	 */
	public final void buildListItems() {
		friendCountValue = addFriendItems(0, listItems);
		int addedItemCount = friendCountValue;
		addedItemCount = addChatGroupItems(addedItemCount, listItems);
		groupItemCount = addedItemCount - friendCountValue;
		if ((showSmsEntry || 0 != groupCountValue) && isMixMode) {
			addedItemCount = addMixGroupItems(addedItemCount, listItems);
			categoryCount = addedItemCount - friendCountValue - groupItemCount;
			addPhoneGroupItems(addedItemCount, listItems);
		}
	}

	/**
	 * Rebuilds listItems from the current filteredFriends, groupList and mode, then installs a new
	 * adapter, so earlier adapter state such as the search key is not carried over.
	 */
	public final void refreshList() {
		listItems.clear();
		buildListItems();
		if (phoneBeans != null) {
			phoneBeanCount = phoneBeans.size();
		}
		adapter = new MsgChooseFriendAdapter(MsgChooseFriendActivity.this, listItems, friendCountValue,
				categoryCount, groupItemCount, letterBar, authorityId, groupCountValue);
		adapter.setMode(phoneBeanCount);
		friendListView.setAdapter(adapter);
	}

	/**
	 * Session data is loaded first, then the intent extras, then the exclusion set. Friends are
	 * filtered, the mode is decided, and only then is the list built and bound.
	 */
	public final void loadIntentData() {
		dataManager = UserSession.getOrCreate(this);
		authorityId = dataManager.getCurrentUserId();
		friends = dataManager.getOwnFriends();
		groupList = dataManager.getGroupList();
		for (GroupInfo groupInfo : groupList) {
			// Every group gets a displayName encoded from its groupName, which searchChatGroups
			// matches against.
			groupInfo.displayName = TextCodec.encodeOrPlaceholder(groupInfo.groupName);
		}
		showSmsEntry = PhoneCallUtil.isMainlandOrUsCode(MsgChooseFriendActivity.this);
		int mixGroupNumber = TelviVexTableOperation.countPrivateNumbers(String.valueOf(authorityId));
		groupCountValue = mixGroupNumber;
		filteredFriends = friends;
		listItems.clear();
		fromMessageSetting = getIntent().getStringExtra("fromMessageSetting");
		// The header with the in-list search box and category bar is added unless the caller
		// passed the fromMessageSetting literal.
		if (fromMessageSetting == null || !"fromMessageSetting".equals(fromMessageSetting)) {
			friendListView.addHeaderView(headerView);
		}
		Intent intent = getIntent();
		sourceActivity = intent.getStringExtra("from");
		fromMessageSetting = intent.getStringExtra("fromMessageSetting");
		albumDatas = intent.getParcelableArrayListExtra("datas");
		groupType = intent.getIntExtra("groupType", -1);
		senderPart = intent.getBooleanExtra("senderPart", false);
		needMixGroupEntry = intent.getBooleanExtra("needMixGroupEntry", false);
		if (sourceActivity != null) {
			// Messages to forward are read only when a source activity is named. Otherwise
			// messages stays null until forwardMessagesToFriend builds it from albumDatas.
			messages = (ArrayList<ChatGroupMessage>) intent.getSerializableExtra("msgList");
		}
		// When sending from a chat, the current recipients are excluded. For groupType 0 the "id"
		// extra is one friend id, and for 2 it is a circle whose member ids are loaded.
		// Long.parseLong throws when that extra is missing or not numeric.
		if (senderPart) {
			switch (groupType) {
				case 0:
					friendId = Long.parseLong(intent.getStringExtra("id"));
					selectedFriendIds.add(friendId);
					break;
				case 2:
					long circleId = Long.parseLong(intent.getStringExtra("id"));
					List<Long> friendIds = CircleMemberDao.getData1ByCircle(circleId,
							MsgChooseFriendActivity.this);
					if (friendIds != null) {
						selectedFriendIds.addAll(friendIds);
					}
					break;
			}
			if (selectedFriendIds != null) {
				excludedIds.addAll(selectedFriendIds);
			}
		} else {
			// In the other case "id" is an array of ids that are already chosen. Each element is
			// cast to Long, so an element of another type throws ClassCastException, and a missing
			// extra leaves excludedIds unchanged.
			Object[] duplicateIds = (Object[]) intent.getSerializableExtra("id");
			List<Long> finalIds = null;
			if (duplicateIds != null) {
				finalIds = new ArrayList<Long>();
				for (int i = 0; i < duplicateIds.length; i++) {
					finalIds.add((Long) duplicateIds[i]);
				}
			}
			
			if ( null != finalIds ) excludedIds.addAll(finalIds);
		}
		// Only friends for whom CryptoManager holds an RSA key can be listed. Null entries and
		// friends without a key are left out.
		CryptoManager cm = new CryptoManager();
		filteredFriends = new FriendList2();
		if (friends != null) {
			for (Friend friend : friends) {
				if ( null != friend) {
					if (!cm.hasRSAKey(friend.userId)) continue;
					filteredFriends.add(friend);
				}
			}
		}
		// The iterator's remove is used so excluded friends can be dropped while walking the list
		// without a ConcurrentModificationException.
		Iterator<Friend> filteredFriendsIterator = filteredFriends.iterator();
		while (filteredFriendsIterator.hasNext()) {
			Friend friend = filteredFriendsIterator.next();
			if (excludedIds.contains(friend.userId)) {
				filteredFriendsIterator.remove();
			}
		}
		// initSearchMode must run before buildListItems because the contact sections depend on
		// isMixMode, and it loads the phoneBeans read just below.
		initSearchMode();
		buildListItems();
		if (phoneBeans != null) {
			phoneBeanCount = phoneBeans.size();
		}
		adapter = new MsgChooseFriendAdapter(MsgChooseFriendActivity.this, listItems, friendCountValue,
				categoryCount, groupItemCount, letterBar, authorityId, groupCountValue);
		adapter.setMode(phoneBeanCount);
		friendListView.setAdapter(adapter);
		tempIds = new ArrayList<Long>();
		selectedIds = new ArrayList<Long>();

		showRightEntryIfNeeded();
	}

	/**
	 * Runs the search over listItems off the UI thread; the count fields are filled in
	 * doInBackground and read in onPostExecute. Each keystroke starts a new task, and a
	 * finished task replaces the adapter data only when its key is still the current search text.
	 */
	public class SearchTask extends AsyncTask<String, Void, ArrayList<ContactListAdapter.ContactItem>> {
		public int mixCount =0;
		public int friendCount = 0;
		public int groupCount = 0;
		public String key;
		@Override
		public ArrayList<ContactListAdapter.ContactItem> doInBackground(String... params) {
			ArrayList<ContactListAdapter.ContactItem> contactItems = new ArrayList<ContactListAdapter.ContactItem>();
			key = params[0];
			if(params[0]==null ||params[0].equals("")){//搜索关键字为空
				contactItems.addAll(listItems);
				mixCount =  categoryCount;
				friendCount = friendCountValue;
				groupCount = groupItemCount;
				searchState = 0;
				return contactItems;
			}

			// A key made only of digits puts a type 5 item first, so it sits at index 0 ahead of
			// every match.
			if(TextUtil.isNumeric(params[0])){
				ContactListAdapter.ContactItem contactItem = new ContactListAdapter.ContactItem();
				contactItem.itemType = 5;
				contactItems.add(contactItem);
				searchState = 1;
			}else{
				searchState = 0;
			}

			// Matches are appended as friends, then groups, then contacts. ContactSearcher
			// receives the baseline listItems to search in, and each returned count becomes a
			// section size for the adapter.
			friendCount = searchFriendItems(contactItems, params[0]);
			groupCount = searchChatGroups(contactItems, params[0]);
			mixCount = ContactSearcher.searchContacts(contactItems, params[0], listItems);

			return contactItems;
		}

		@Override
		public void onPostExecute(
				ArrayList<ContactListAdapter.ContactItem> contactItems) {
			if (key == null || !key.equals(MsgChooseFriendActivity.this.searchText)) {
				return;
			}
			// 查找到结果
			adapter.setHighlightEnabled(true);
			adapter.setSearchKey(MsgChooseFriendActivity.this.searchText);
			int groupNumber = groupCount;
			adapter.updateData(contactItems, friendCount, mixCount, groupNumber,searchState);

		}
	}


	/**
	 * Matching works in two passes over the type 1 items of the baseline list, using the
	 * upper-cased key. The first pass keeps friends whose sortKey or name contains the key. The
	 * second pass matches the key letter by letter against the first characters of the sortKey
	 * words. Friends matched by substring come first, and no friend is added twice because the
	 * second pass only sees first-pass misses.
	 */
	public final int searchFriendItems(ArrayList<ContactListAdapter.ContactItem> listItems,
								  String searchStr) {
		int count =0;
		FriendList2 searchFriends = new FriendList2();
		String keyString = searchStr.toUpperCase();
		if(keyString == null || keyString.equals("")){
			return count;
		}
		FriendList2 remainfriends = new FriendList2();

		// find names or sort keys containing the key
		for (ContactListAdapter.ContactItem contactItem : MsgChooseFriendActivity.this.listItems) {
			if(contactItem == null){
				continue;
			}

			if(1 == contactItem.itemType){
				Friend friend = contactItem.friend;
				if(friend != null){
					// A missing sortKey is computed from the name and stored on the shared Friend
					// object, so later searches reuse it.
					if(TextUtil.isEmpty(friend.sortKey)){
						friend.sortKey = TextCodec.encodeOrPlaceholder(friend.getName());
					}
					if(friend.sortKey.contains(keyString) || friend.getName().contains(keyString)){
						searchFriends.add(friend);
					}else{
						remainfriends.add(friend);
					}
				}
			}
		}

		// match the key against the initials of the sort key words
		for(Friend remain : remainfriends){
			// Initial matching example: sortKey "ZHANG SAN" splits into two words, and key "ZS"
			// matches because Z and S equal their first letters. Key "ZSA" is skipped because
			// there are fewer words than key letters.
			String[] names = remain.sortKey.split(" ");
			if(names.length  <  keyString.length()){
				continue;
			}
			boolean matched = true;
			for (int i = 0; i < keyString.length(); i++) {
				if( keyString.charAt(i) != names[i].charAt(0) ){
					matched = false;
					break;
				}
			}
			if(matched){
				searchFriends.add(remain);
			}
		}


		for (Friend friend : searchFriends) {
			if(friend == null){
				continue;
			}
			ContactListAdapter.ContactItem contactItem = new ContactListAdapter.ContactItem();
			count ++;
			contactItem.friend = friend;
			contactItem.itemType = 1;
			listItems.add(contactItem);
		}
		return count;
	}

	/**
	 * Group search mirrors searchFriendItems, using the type 4 items with displayName in place of
	 * sortKey and groupName in place of the name, and returns the number of groups appended.
	 */
	public final int searchChatGroups(ArrayList<ContactListAdapter.ContactItem> listItems, String searchStr) {
		int groupItemCount = 0;
		GroupList searchGroups = new GroupList(MsgChooseFriendActivity.this);
		String searhKey = searchStr.toUpperCase();
		if (searhKey == null || searhKey.equals("")) {
			return groupItemCount;
		}

		GroupList remains = new GroupList(MsgChooseFriendActivity.this);
		for (ContactListAdapter.ContactItem contactItem : MsgChooseFriendActivity.this.listItems) {
			if (contactItem == null) {
				continue;
			}
			if (4 == contactItem.itemType) {
				GroupInfo group = contactItem.detail;
				if (group != null) {
					if (TextUtil.isEmpty(group.displayName)) {
						group.displayName = TextCodec.encodeOrPlaceholder(group.groupName);
					}
					if (group.displayName.contains(searhKey) || group.groupName.contains(searhKey)) {
						searchGroups.add(group);
					} else {
						remains.add(group);
					}
				}
			}
		}

		for (GroupInfo groupInfo : remains) {
			if (TextUtil.isEmpty(groupInfo.displayName)) {
				groupInfo.displayName = TextCodec.encodeOrPlaceholder(groupInfo.groupName);
			}
			String displayName = groupInfo.displayName;
			boolean matched = true;
			// A remaining group whose displayName is still null or empty keeps matched set to true
			// and is added. Only non-empty names go through the initials check.
			if (displayName != null && 0 < displayName.length()) {
				String[] names = groupInfo.displayName.split(" ");
				if (names.length < searhKey.length()) {
					continue;
				}
				for (int i = 0; i < searhKey.length(); i++) {
					if (searhKey.charAt(i) != names[i].charAt(0)) {
						matched = false;
						break;
					}
				}
			}
			if (matched) {
				searchGroups.add(groupInfo);
			}
		}

		for (GroupInfo groupInfo : searchGroups) {
			if (groupInfo == null) {
				continue;
			}
			ContactListAdapter.ContactItem contactItem = new ContactListAdapter.ContactItem();
			groupItemCount++;
			contactItem.detail = groupInfo;
			contactItem.itemType = 4;
			listItems.add(contactItem);
		}
		return groupItemCount;
	}

	public ArrayList<AlbumData> getAlbumDatas() {
		return albumDatas;
	}

	public String getSourceActivity() {
		return sourceActivity;
	}

	/**
	 * Request 2 brings back "phone_number" and an int "country_code". The recipient comes either
	 * from the contact and number chosen in the adapter or from typedPhone. Request 1 brings back
	 * a chosen group. Error dialogs return early and leave the activity open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == START_INVITE_FRIEND) {
			if (resultCode == RESULT_OK) {
				phoneNumber = data.getStringExtra("phone_number");
				// The country code becomes a string of an int, so a missing extra gives "-1"
				// rather than an empty string, and the isEmpty checks below are false in that
				// case.
				countryCode = "" + data.getIntExtra("country_code", -1);
				Contact contact = adapter.getSelectedGroup();
				// From ChatListViewActivity, the messages are forwarded to the recipient's number
				// under the returned number. A number that fails the country check shows the error
				// dialog. A number that is not numeric after conversion finishes the activity
				// without forwarding.
				if ("ChatListViewActivity".equals(sourceActivity)) {
					if (contact != null &&  !TextUtil.isEmpty(phoneNumber)) {
						if (!TextUtil.isEmpty(countryCode) && !PhoneNumberUtils.isValidForCountry(contact.numbers.get(adapter.getSelectedPhoneIndex()).number, Short.valueOf(countryCode))) {
								showPhoneError();
								return;
						}
						String number = PhoneNumberUtils.toE164(contact.numbers.get(adapter.getSelectedPhoneIndex()).number);
						long sourceId;
						try {
							sourceId = Long.parseLong(number);
						} catch (NumberFormatException e) {
							finish();
							return;
						}
						long sharedId = Long.parseLong(phoneNumber);
						forwardMessagesToFriend(sourceId, 10, sharedId);
					} else if (!TextUtil.isEmpty(typedPhone) && !TextUtil.isEmpty(phoneNumber)) {
						String number = PhoneNumberUtils.toCanonicalNumber(typedPhone);
						long sourceId = 0L;
						try {
							sourceId = Long.parseLong(number);
						} catch (NumberFormatException e) {
							finish();
							return;
						}						long sharedId = Long.parseLong(phoneNumber);
						forwardMessagesToFriend(sourceId, 10, sharedId);
					}
				} else {
					if (contact != null) {
						String contactName = contact.getName(MsgChooseFriendActivity.this);
						if (phoneNumber != null && !"".equals(phoneNumber)) {
							String selectedNo = contact.numbers.get(adapter.getSelectedPhoneIndex()).number;
							// For isSpecialCountry codes, the selected number is split by
							// getCountryCodeAndNumber. An empty result shows the error dialog, and
							// any other result opens the chat through openVirtualChatMc.
							if (!TextUtil.isEmpty(countryCode) && isSpecialCountry(Integer.valueOf(countryCode))) {
								String countryAndNumber = getCountryCodeAndNumber(selectedNo);
								if (TextUtil.isEmpty(countryAndNumber)) {
									showPhoneError();
									return;
								}
								PhoneCallUtil.openVirtualChatMc(this, countryAndNumber, phoneNumber, contactName);
							} else {
								if (TextUtil.isEmpty(countryCode) || !PhoneNumberUtils.isValidForCountry(selectedNo, Short.valueOf(countryCode))) {
										showPhoneError();
										return;
								}
								String toCallTelviVex = PhoneNumberUtils.toE164(selectedNo);

								// The number is rejected when isSpainOrUk is false for the
								// target's region code but true for the returned country code.
								if(!(PhoneNumberUtils.isSpainOrUk(Integer.valueOf(PhoneNumberUtils.getRegionCode(toCallTelviVex))))){
									if(PhoneNumberUtils.isSpainOrUk(Integer.valueOf(countryCode))){
										showPhoneError();
										return;
									}
								}
								// ShareActivity forwards the pending messages to the converted
								// number. Any other source opens a chat with it.
								if ("ShareActivity".equals(sourceActivity)) {
									forwardMessagesToFriend(Long.parseLong(toCallTelviVex), 10, Long.parseLong(phoneNumber));
								} else {
									PhoneCallUtil.openVirtualChat(this, toCallTelviVex, phoneNumber,
											contactName);
								}
							}
						} else {
							// Without a returned number, an SMS chat is opened with the selected
							// contact number as it is.
							PhoneCallUtil.openSmsChat(this,
									contact.numbers.get(adapter.getSelectedPhoneIndex()).number + "");
						}
					} else if (!TextUtil.isEmpty(typedPhone) && !TextUtil.isEmpty(phoneNumber)) {
						// A typed number must pass isValidLength5to13 before any country handling,
						// otherwise a toast is shown and the activity stays open.
						if (!TelviVexUtil.isValidLength5to13(typedPhone) ) {
							ToastUtils.showToastResId(MsgChooseFriendActivity.this, R.string.toast_phonenumber_error_multi_country);
							return;
						}
						if (!TextUtil.isEmpty(countryCode) && isSpecialCountry(Integer.valueOf(countryCode))) {
							String countryAndNumber = getCountryCodeAndNumber(typedPhone);
							if (TextUtil.isEmpty(countryAndNumber)) {
								showPhoneError();
								return;
							}
							PhoneCallUtil.openVirtualChatMc(this, countryAndNumber, phoneNumber, countryAndNumber);
						} else {
							// The country validity check on a typed number applies only when the
							// returned code is one that isSpainOrUk accepts.
							if (!TextUtil.isEmpty(countryCode) && PhoneNumberUtils.isSpainOrUk(Short.valueOf(countryCode))) {
									if (!PhoneNumberUtils.isValidForCountry(typedPhone, Short.valueOf(countryCode))) {
										showPhoneError();
										return;
								}
							}
							String number = PhoneNumberUtils.toCanonicalNumber(typedPhone);
							long sourceId = 0L;
							try {
								sourceId = Long.parseLong(number);
							} catch (NumberFormatException e) {
								finish();
								return;
							}
							if ("ShareActivity".equals(sourceActivity)) {
								forwardMessagesToFriend(sourceId, 10, Long.parseLong(phoneNumber));
							} else {
								PhoneCallUtil.openVirtualChatByNumber(this, typedPhone, phoneNumber, typedPhone);
							}
						}
					}
				}
				// Every path in this branch that does not return early ends here, including paths
				// where no contact and no typed number were present.
				finish();
			}
		} else if (requestCode == START_EDIT_PREFERENCES) {
			if (resultCode == RESULT_OK) {
				String to = data.getStringExtra("to");
				String groupId = data.getStringExtra("groupId");
				String groupName = data.getStringExtra("groupName");
				if (to != null && (to.equals("ShareActivity") || to.equals("AlbumCameraActivity") || to.equals("PasswordDetalisActivity") || to.equals("ChatActivity"))) {
					Intent toIntent = new Intent(MsgChooseFriendActivity.this, ShareActivity.class);
					toIntent.putExtra("groupType", 3);
					toIntent.putExtra("groupId", groupId);
					toIntent.putExtra("groupName", groupName);
					setResult(RESULT_OK, toIntent);
				} else if (to != null && to.equals("NewNoteActivity")) {
					Intent toIntent = new Intent(MsgChooseFriendActivity.this, NewNoteActivity.class);
					toIntent.putExtra("groupType", 3);
					toIntent.putExtra("groupId", groupId);
					toIntent.putExtra("groupName", groupName);
					setResult(RESULT_OK, toIntent);
				} else if (to != null && "ChatListViewActivity".equals(sourceActivity)) {
					forwardToGroup(Long.parseLong(groupId));
				} else if (to != null && to.equals("PrivateDocShareActivity")) {
					Intent toIntent = new Intent(MsgChooseFriendActivity.this, PrivateDocShareActivity.class);
					toIntent.putExtra("groupType", 3);
					toIntent.putExtra("groupId", groupId);
					toIntent.putExtra("groupName", groupName);
					setResult(RESULT_OK, toIntent);
				}
				finish();
			}
		}
		// The base class gets every result, including those handled above and those that finished
		// the activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_back_rl:
				finish();
				break;
			case R.id.common_title_right_image_rl:
				Intent intent1 = new Intent(this, GroupAddFriendToMixChatGroupActivity.class);
				startActivity(intent1);
				// The picker closes after opening mix group creation, so going back from there
				// does not return here.
				finish();
				break;
			case R.id.messages_choose_clear_btn:
				// Clearing the text fires the watcher, which calls applySearch with an empty key
				// and restores the full list.
				searchEdit.setText("");
				break;
			case R.id.virtual_number_sms_btn:
				showNetworkError();
				break;
			case R.id.invite_friend_button:
				Intent intent = new Intent();
				intent.setClass(MsgChooseFriendActivity.this, AddFriendActivity.class);
				startActivity(intent);
				break;
			case R.id.permission_contact_add_btn:
				openSmsPermissionPage();
				break;
			default:
				break;
		}
	}

	/**
	 * The error dialog appears only when the session has no verified number. With a verified
	 * number the method returns whatever isFeatureSupported reports.
	 */
	public final void showNetworkError() {
		if (UserSession.getInstance().hasVerifiedNumber) {
			if (TelviVexUtil.isFeatureSupported(this)) {
				return;
			}
			return;
		}

		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.net_error_title);
		dialog.setMessage(R.string.net_error2);
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	public void showPhoneError() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessageText(getResources().getString(R.string.contact_phone_number_error));
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	/**
	 * Returning false lets touches pass through, so list scrolling and item clicks still work.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		RelativeLayout layout = chooseFriendLayout;
		return false;
	}

	/**
	 * Requires messages to be non-null. For groupType 0 the chatter name comes from the friend,
	 * otherwise from the group. The chat group row is looked up, or created on the first message.
	 * Each message is then rewritten as a new outgoing message, stored, and sent or queued
	 * according to its type.
	 */
	public void forwardMessages(long sourceId, int groupType) {
		forwardToChat(groupType, sourceId);
		String chatterName = "";
		GroupInfo groupInfo = null;
		if (0 == groupType) {
			Friend friend = dataManager.getOwnFriends().findByUserId(sourceId);
			chatterName = friend.getName();
		} else {
			groupInfo = dataManager.getGroupList().findById(sourceId);
			if (groupInfo != null) {
				chatterName = groupInfo.groupName;
			}
		}
		ChatGroup chatGroup = ChatGroupTable.getByGroupIdTypeAuthority(this, sourceId, groupType, authorityId);
		int groupIndex = 0;
		for (int i = 0; i < messages.size(); i++) {
			ChatGroupMessage message = messages.get(i);
			// The chat group row is resolved only on the first message, so every message in the
			// batch shares one chatGroupId. An existing row with id 0 also leads to a new insert.
			if (i == 0) {
				if (chatGroup != null) {
					groupIndex = chatGroup.id;
				}
				if (groupIndex == 0) {
					ChatGroup chatGroup1 = new ChatGroup();
					chatGroup1.authorityId = authorityId;
					chatGroup1.groupName = chatterName;
					chatGroup1.groupType = groupType;
					chatGroup1.groupId = "" + sourceId;
					chatGroup1.groupOwnerId = "" + dataManager.getSettingsStore().userId;
					chatGroup1.lastLockLevel = 1;
					chatGroup1.lastLockTime = 5;
					groupIndex = ChatGroupTable.insert(chatGroup1, this);
				}
			}
			// Type 100 is mapped to 0, 102 to 2 and 103 to 3 before storage and dispatch, so those
			// messages take the paths for the mapped types.
			if (100 == message.messageType) {
				message.messageType = 0;
			} else if (102 == message.messageType) {
				message.messageType = 2;
			} else if (103 == message.messageType) {
				message.messageType = 3;
			}
			message.chatGroupId = groupIndex;
			message.kexinId = "" + sourceId;
			message.chatterName = chatterName;
			message.isReadedFlag = 10;
			message.time = DateUtil.currentDateTime();
			// A fresh message id makes each forwarded copy a separate message. The pending cache
			// and the upload tasks below are keyed by this id.
			message.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
			message.isSelf = 1;
			// The lock settings come from the existing chat group. When no row existed, they use
			// the same defaults the new row was created with.
			if (chatGroup != null) {
				message.lockLevel = chatGroup.lastLockLevel;
				message.lockTime = chatGroup.lastLockTime + "";
			} else {
				message.lockLevel = 1;
				message.lockTime = "" + 5;
			}
			message.readedCount = 0;
			message.deleteCount = 0;
			ChatGroupMessageTableOperation.insertMessage(message, this, authorityId);
			UploadTaskDispatcher uploadHelper = new UploadTaskDispatcher();
			int messageType = message.messageType;
			if (0 == messageType || 17 == messageType || 100 == messageType) {
				GroupMessageSender groupMessageSender = new GroupMessageSender();
				// Types 0 and 17 are sent directly. For a group, the owner id comes from the
				// stored chat group, or is the own user id when none was found. An owner id that
				// fails to parse stays 0, and then nothing is sent.
				if (groupType == 0) {
					groupMessageSender.sendToUser(message, sourceId, dataManager.getSettingsStore().userId, groupType);
				} else if (3 == groupType && groupInfo != null) {
					long ownerId = 0L;
					if (chatGroup != null) {
						try {
							ownerId = Long.parseLong(chatGroup.groupOwnerId);
						} catch (Exception e) {
						}
					} else {
						ownerId = dataManager.getSettingsStore().userId;
					}
					if (0L != ownerId) {
						groupMessageSender.sendToGroup(message, sourceId, ownerId, groupType);
					}
				}
                // Every directly handled message except type 17 is recorded in the pending cache
                // under its new id.
                if (17 != message.messageType) {
                    PendingMessageCache pmc = new PendingMessageCache(message.jucoreMsgId, this);
                    pmc.save();
                }
			} else if (18 == messageType) {
				if (groupType == 0) {
					uploadHelper.addFileUploadTask(message, groupType, sourceId, groupType, dataManager.getSettingsStore().userId, authorityId);
				} else if (3 == groupType && groupInfo != null) {
					uploadHelper.addFileUploadTask(message, groupType, sourceId, groupType, groupInfo.ownerId, authorityId);
				}
			} else if (5 == messageType) {
				forwardMediaMessage(message, sourceId, groupType, chatGroup);
				if (groupType == 0) {
					uploadHelper.addMessageUploadTask(message, groupType, sourceId, groupType, dataManager.getSettingsStore().userId, authorityId);
				} else if (3 == groupType && groupInfo != null) {
					uploadHelper.addMessageUploadTask(message, groupType, sourceId, groupType, groupInfo.ownerId, authorityId);
				}
			} else if (3 == messageType) {
				if (groupType == 0) {
					uploadHelper.addSubPathTask(message.message, groupType, sourceId, message.lockLevel, groupType, 3, message.id, dataManager.getSettingsStore().userId, message.jucoreMsgId, authorityId, message.subPath, Integer.parseInt(message.lockTime));
				} else if (3 == groupType && groupInfo != null) {
					uploadHelper.addSubPathTask(message.message, groupType, sourceId, message.lockLevel, groupType, 3, message.id, groupInfo.ownerId, message.jucoreMsgId, authorityId, message.subPath, Integer.parseInt(message.lockTime));
				}
			} else if (61 == messageType) {
				if (groupType == 0) {
					uploadHelper.addDocumentTask(message.message, groupType, sourceId, message.lockLevel, groupType, message.messageType, message.id, dataManager.getSettingsStore().userId, message.jucoreMsgId, authorityId, Integer.parseInt(message.lockTime), message.subPath);
				} else if (3 == groupType && groupInfo != null) {
					uploadHelper.addDocumentTask(message.message, groupType, sourceId, message.lockLevel, groupType, message.messageType, message.id, groupInfo.ownerId, message.jucoreMsgId, authorityId, Integer.parseInt(message.lockTime), message.subPath);
				}
			} else {
				if (2 == messageType) {
					forwardFileMessage(message, sourceId, groupType, chatGroup);
				}
				if (groupType == 0) {
					uploadHelper.addCompositeTask(message.message, groupType, sourceId, message.lockLevel, groupType, message.messageType, message.id, dataManager.getSettingsStore().userId, message.jucoreMsgId, authorityId, Integer.parseInt(message.lockTime));
				} else if (3 == groupType && groupInfo != null) {
					uploadHelper.addCompositeTask(message.message, groupType, sourceId, message.lockLevel, groupType, message.messageType, message.id, groupInfo.ownerId, message.jucoreMsgId, authorityId, Integer.parseInt(message.lockTime));
				}

			}
		}
	}

	/**
	 * A key is distributed to the recipient only for one-to-one chats. forwardMessages calls this
	 * before any message is written.
	 */
	public final void forwardToChat(int groupType, long sourceId) {
		if (groupType == 0) {
			forwardHelper.distributeKey(sourceId, 0L, groupType, this, authorityId);
		}
	}

	/**
	 * Group forwards always use groupType 3, which selects the group branches in forwardMessages.
	 */
	public void forwardToGroup(long sourcgroupId) {
		forwardMessages(sourcgroupId, 3);
	}

	/**
	 * The chat group is keyed by both the target number and the shared number, and it is created
	 * when absent. The target is turned into a "countryCode|remainNum" code, or "1|" plus the
	 * number for short codes. When no code can be parsed it is empty and no notification is sent.
	 */
	public final void forwardMessagesToFriend(long sourceId, int groupType, long sharedNumber) {
		ChatGroup chatGroup = ChatGroupTable.getByGroupAndOwner(this, sourceId, sharedNumber, groupType, authorityId);
		int groupIndex = 0;
		if (chatGroup == null) {
			chatGroup = new ChatGroup();
			chatGroup.authorityId = authorityId;
			chatGroup.groupType = groupType;
			chatGroup.groupId = "" + sourceId;
			chatGroup.groupOwnerId = "" + sharedNumber;
			chatGroup.lastLockLevel = 3;
			chatGroup.lastLockTime = 0;
			groupIndex = ChatGroupTable.insert(chatGroup, this);
		} else {
			groupIndex = chatGroup.id;
		}
		String sharedParsedCode;
		if (PhoneNumberUtils.isShortCode("" + sourceId)) {
			sharedParsedCode = "1|" + sourceId;
		} else {
			String number = "" + sourceId;
			PSTNPhoneNumber number1 = (new PhoneNumberParser()).toPstnNumber(number, PhoneNumberUtils.getRegionCode("" + sourceId));
			if (number1 != null) {
				sharedParsedCode = number1.countryCode + "|" + number1.remainNum;
			} else {
				sharedParsedCode = "";
			}
		}
		// Without messages from the intent, they are loaded from albumDatas, using each item's
		// createTime as the message id. Items with createTime 0 or with no stored message are
		// skipped.
		if (messages == null) {
			messages = new ArrayList<ChatGroupMessage>();
			if (albumDatas != null) {
				for (AlbumData data : albumDatas) {
					long createTime = data.createTime;
					if (0L != createTime) {
						ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageByMsgId(this, createTime, authorityId);
						if (message != null) {
							messages.add(message);
						}
					}
				}
			}
		}
		for (int i = 0; i < messages.size(); i++) {
			ChatGroupMessage message = messages.get(i);
			message.chatGroupId = groupIndex;
			message.kexinId = "" + sourceId;
			message.chatterName = "" + sourceId;
			// A type 102 message whose flag is already 10 or 11 is skipped entirely: it is not
			// stored and no notification is sent. Other 102 messages get flag 12 and all other
			// types get flag 10.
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
			// Files are copied after the insert because copyMessageFiles updates the stored row by
			// its new id.
			if (102 == message.messageType) {
				copyMessageFiles(message);
			}
			if (!TextUtil.isEmpty(sharedParsedCode)) {
				ChatGroupNotifier.notifyMessage(sharedParsedCode, chatGroup.groupOwnerId, this, message);
			}
		}
	}

	/**
	 * Sibling paths are derived by replacing the first "scompress". For "/m/scompress/a.jpg" this
	 * gives "/m/fcompress/a.jpg" and "/m/original/encrypttmp/a.jpg". The message column is pointed
	 * at the new thumbnail only when all three copies succeed, and the other copies are left in
	 * place when one fails.
	 */
	public final void copyMessageFiles(ChatGroupMessage message) {
		MediaPaths medias = new MediaPaths();
		medias.prepareAudioPaths();
		String filePath = message.message;
		if (!TextUtil.isEmpty(filePath)) {
			String scalePath = filePath.replaceFirst("scompress", "fcompress");
			String watermarkedPath = filePath.replaceFirst("scompress", "original/encrypttmp");
			boolean b1 = copyFile(watermarkedPath, medias.documentPath);
			boolean b2 = copyFile(filePath, medias.thumbPath);
			boolean b3 = copyFile(scalePath, medias.scaledPath);
			if (b1 && b2 && b3) {
				ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this, message.jucoreMsgId, medias.thumbPath, "message", authorityId);
			}
		}
	}

	/**
	 * Uses the same three-way copy as copyMessageFiles and then records the scaled copy in the
	 * album table. The owner id comes from the chat group, or is the own user id when there is
	 * none. An owner id of 0 after a failed parse skips the album entry.
	 */
	public final void forwardFileMessage(ChatGroupMessage message, long sourId, int groupType, ChatGroup chatGroup) {
		MediaPaths medias = new MediaPaths();
		medias.prepareAudioPaths();
		String filePath = message.message;
		if (!TextUtil.isEmpty(filePath)) {
			String scalePath = filePath.replaceFirst("scompress", "fcompress");
			String watermarkedPath = filePath.replaceFirst("scompress", "original/encrypttmp");
			boolean b1 = copyFile(watermarkedPath, medias.documentPath);
			boolean b2 = copyFile(filePath, medias.thumbPath);
			boolean b3 = copyFile(scalePath, medias.scaledPath);
			if (b1 && b2 && b3) {
				ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this, message.jucoreMsgId, medias.thumbPath, "message", authorityId);
				long ownerId = 0L;
				if (chatGroup != null) {
					try {
						ownerId = Long.parseLong(chatGroup.groupOwnerId);
					} catch (Exception e) {
					}
				} else {
					ownerId = dataManager.getSettingsStore().userId;
				}
				if (0L != ownerId) {
					AlbumDataTableOperation.saveVideoAlbum(sourId,
							groupType,
							medias.scaledPath,
							message.jucoreMsgId,
							this,
							ownerId,
							Long.parseLong(message.kexinId),
							0,
							0
					);
				}
			}
		}
	}

	// Copies a file through channels; false when the source is missing or the copy fails.
	public static boolean copyFile(String srFile, String despath) {
		FileChannel fcin = null;
		FileChannel fcout = null;
		FileInputStream stream1 = null;
		FileOutputStream stream2 = null;
		// The result stays true unless opening, reading or transferring throws. FileOutputStream
		// creates the destination or truncates an existing one.
		boolean rValue = true;
		File srcFile = new File(srFile);
		if (!srcFile.exists()) {
			return false;
		}
		File desFile = new File(despath);
		try {
			stream1 = new FileInputStream(srcFile);
			stream2 = new FileOutputStream(desFile);
			fcin = stream1.getChannel();
			fcout = stream2.getChannel();
			fcin.transferTo(0, fcin.size(), fcout);
		} catch (IOException e) {
			e.printStackTrace();
			rValue = false;
		} finally {
			// Errors while closing are ignored and do not change the result.
			try {
				if (stream1 != null) {
					stream1.close();
				}
				if (fcin != null) {
					fcin.close();
				}
				if (stream2 != null) {
					stream2.close();
				}
				if (fcout != null) {
					fcout.close();
				}
			} catch (IOException e) {
			}
		}
		return rValue;
	}

	// Copies the message file and its sub file to new paths before the message is resent.
	public final void forwardMediaMessage(ChatGroupMessage message, long sourId, int groupType, ChatGroup chatGroup) {
		// Both the message file and its sub file must be non-empty paths and both copies must
		// succeed. Only then are both columns repointed and an album entry saved with 3 and the
		// message's duration.
		MediaPaths medias = new MediaPaths();
		medias.prepareAllPaths();
		String filePath = message.message;
		String messageSubPath = message.subPath;
		if (!TextUtil.isEmpty(filePath) && !TextUtil.isEmpty(messageSubPath)) {
			boolean b1 = copyFile(filePath, medias.filePath);
			boolean b2 = copyFile(messageSubPath, medias.fileDataPath);
			if (b1 && b2) {
				Logger.logInfo(TAG, "copy success . id = " + message.jucoreMsgId);
				ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this, message.jucoreMsgId, medias.filePath, "message", authorityId);
				ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(this, message.jucoreMsgId, medias.fileDataPath, "subMessage", authorityId);
				long ownerId = 0L;
				if (chatGroup != null) {
					try {
						ownerId = Long.parseLong(chatGroup.groupOwnerId);
					} catch (Exception e) {
					}
				} else {
					ownerId = dataManager.getSettingsStore().userId;
				}
				if (0L != ownerId) {
					AlbumDataTableOperation.saveVideoAlbum(sourId,
							groupType,
							medias.fileDataPath,
							message.jucoreMsgId,
							this,
							ownerId,
							Long.parseLong(message.kexinId),
							3,
							(int) message.fileTimeDuration
					);
				}
			}
		}
	}
}
