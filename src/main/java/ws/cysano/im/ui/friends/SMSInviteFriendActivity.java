/*
 * Builds a selectable list of phone contacts, lets the user filter it by typed text, and passes
 * the chosen names and numbers to SendSmsActivity once an invite value arrives. initData fills the
 * shared items list and gives it to a ContactListAdapter: address-book entries come first as type
 * 2, split one per number, then phone invite entries as type 3. A contacts-permission grant
 * rebuilds the list through reloadContacts. Typing in the header search box runs ContactSearchTask
 * off the UI thread, which swaps the adapter's data. The confirm button runs generateInviteLink on
 * a new thread; its result, or a broadcast carrying a "deviceID" extra, reaches handler as message
 * 0, and handler opens the SMS screen. This activity finishes when that screen returns RESULT_OK.
 */
package ws.cysano.im.ui.friends;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.AutoAddFriendDao;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import user.profile.UserProfile;
import app.friends.GroupRecordInfo;
import app.permission.PermissionManager;
import app.choosefriend.ContactListAdapter;
import app.choosefriend.ContactListAdapter.ContactItem;
import app.chat.helper2.ContactSearcher;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.InviteRequestSender;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.SendSmsActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Invite contacts by SMS.
 */
public class SMSInviteFriendActivity extends BaseActivity implements View.OnClickListener {
	public ListView contactsListView;
	public AutoCompleteTextView searchEditText;
	public ImageView searchImageView;
	public ImageView searchCancelButton;
	public String searchText;
	public QuickAlphabeticBar alphabeticBar;
	/**
	 * Holds the count returned by addContactItems; it is passed to the adapter, and
	 * afterTextChanged uses it to hide the alphabet bar when it is zero.
	 */
	public int itemCount = 0;
	public LoadingDialog progressDialog;
	/**
	 * Set from the adapter's selection when the user confirms; handler later sizes the phones and
	 * names arrays with it.
	 */
	public int selectedCount;
	public View headerView = null;
	public SearchHeader searchHeader;
	public ContactListAdapter contactAdapter;
	/**
	 * Read from the "share_circle" extra, 0 when absent, and written into the invite info and
	 * record by generateInviteLink.
	 */
	public long shareCircleId;
	/**
	 * Full unfiltered list shared by initData, the search task and updateEmptyView; reloadContacts
	 * clears it before rebuilding, otherwise every entry would appear twice.
	 */
	public ArrayList<ContactItem> items = new ArrayList<ContactListAdapter.ContactItem>();
	public UserSession dataManager;
	public LinearLayout searchHintLayout;
	public RelativeLayout searchLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smsinvitefriend_layout);
		// initViews must run first, because initData hands alphabeticBar to the adapter and sets
		// contactsListView's adapter, and initViews finds both views.
		initViews();
		initData();
		// A grant of the permission later calls reloadContacts, which rebuilds the list that
		// initData just made.
		requestContactPermission();
		setCommonTitle(getString(R.string.friends_invite_contacts));
		// Paired with unregisterReceiver in onDestroy; each broadcast with this action is
		// forwarded to handler as message 0.
		registerReceiver(inviteLinkReceiver, new IntentFilter("action_get_invite_deviceid_result"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(inviteLinkReceiver);
	}

	/** the invite request's answer (InviteRequestSender), the link under "deviceID", goes to handler */
	public BroadcastReceiver inviteLinkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// obtainMessage(0) sets what to 0, the only code handler acts on; the extras are
			// passed whole, so the "deviceID" key is read the same way as from inviteRunnable.
			Message msg = handler.obtainMessage(0);
			msg.setData(intent.getExtras());
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		contactAdapter.releaseLoaders();

		// The watcher is removed here and added again in onResume, so repeated resumes do not
		// attach it more than once.
		searchEditText.removeTextChangedListener(searchTextWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		contactAdapter.resumeLoading();
		alphabeticBar.attachToActivity(this);

		alphabeticBar.setListView(contactsListView);
		contactsListView.setAdapter(contactAdapter);
		// Position 0 is the search header added in initViews, so selection 1 is the first contact
		// row.
		contactsListView.setSelection(1);
		contactAdapter.notifyDataSetChanged();
		if (searchCancelButton.getVisibility() == View.VISIBLE) {
			alphabeticBar.setVisibility(View.GONE);
		} else {
			alphabeticBar.setVisibility(View.VISIBLE);
		}
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);

		searchEditText.addTextChangedListener(searchTextWatcher);

		// Hides the search layout, the alphabet bar and the confirm button when items is empty.
		updateEmptyView();
	}

	public final void initViews() {
		searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
		searchCancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
		searchCancelButton.setVisibility(View.GONE);
		searchCancelButton.setOnClickListener(this);
		LayoutInflater inflater = this.getLayoutInflater();
		headerView = inflater.inflate(R.layout.dial_contact_friend_head_search, null);
		searchHintLayout = (LinearLayout) headerView.findViewById(R.id.search_middle_hint_ll);
		searchImageView = (ImageView) headerView.findViewById(R.id.messages_search_imageview);
		contactsListView = (ListView) findViewById(R.id.contcats_listview);
		// The header is added before any setAdapter call; older Android versions throw when a
		// header is added after an adapter is set.
		contactsListView.addHeaderView(headerView);
		searchHeader = new SearchHeader(headerView);
		// The header's field gets the watcher once, here; the activity-layout field searchEditText
		// gets it in onResume.
		searchHeader.editText.addTextChangedListener(searchTextWatcher);

		// The hint stays empty until the field gains focus; the middle hint layout covers it until
		// then and is shown again when focus leaves.
		searchHeader.editText.setHint("");
		searchHeader.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchHeader.editText.setHint(getResources().getString(R.string.friends_search_hint));
					searchHintLayout.setVisibility(View.GONE);
					searchImageView.setVisibility(View.VISIBLE);
				} else {
					searchHintLayout.setVisibility(View.VISIBLE);
				}
			}

		});

		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
		searchLayout = (RelativeLayout) headerView.findViewById(R.id.contacts_search_relativilayout);

	}

	/**
	 * Adds the phone invite contacts as items of type 3.
	 */
	public final int addCircleItems(int itemCount) {

		// With no invite contacts, the count comes back unchanged and nothing is added.
		ArrayList<Contact> contacts = SystemContacts.getPhoneInviteData(this.getApplicationContext());
		if (null == contacts || contacts.isEmpty()) {
			return itemCount;
		}
		// Sorted with Contact's natural order before numbering, and ids continue from the passed
		// count; for example, after 5 address-book items, 2 invite contacts get ids 5 and 6, and 7
		// is returned.
		Collections.sort(contacts);
		for (Contact c : contacts) {
			ContactItem contactItem = new ContactItem();
			contactItem.contactId = itemCount++;
			contactItem.contact = c;
			contactItem.itemType = 3;
			items.add(contactItem);
		}

		return itemCount;
	}

	/**
	 * Adds the contacts as items of type 2, one item per phone number.
	 */
	public final int addContactItems(List<Contact> contacts, int itemCount) {
		if (contacts == null || contacts.isEmpty()) {
			return 0;
		}
		Collections.sort(contacts);
		for (Contact contact : contacts) {
			if (contact == null) {
				continue;
			}

			// Contacts without any number get no row.
			if (contact.numbers != null && contact.numbers.size() > 0) {
				int numberCount = contact.numbers.size();
				// A contact with several numbers becomes one copy per number, each holding only
				// that number, so every row has its number at index 0, where getPhones reads it.
				// For example, 3 numbers with itemCount 4 give ids 4, 5 and 6 and leave the count
				// at 7.
				if (numberCount > 1) {
					for (int j = 0; j < numberCount; j++) {
						Contact c = new Contact();
						c.local = contact.local;
						c.displayName = contact.displayName;
						c.sortKey = contact.sortKey;
						c.numbers.add(contact.numbers.get(j));
						ContactItem contactItem = new ContactItem();
						contactItem.contactId = itemCount++;
						contactItem.contact = c;
						contactItem.itemType = 2;
						items.add(contactItem);
					}
				} else {
					// A contact with a single number is added as is, not copied.
					ContactItem contactItem = new ContactItem();
					contactItem.contactId = itemCount++;
					contactItem.contact = contact;
					contactItem.itemType = 2;
					items.add(contactItem);
				}
			}

		}

		return itemCount;
	}

	public final void initData() {
		Intent intent = getIntent();
		shareCircleId = intent.getLongExtra("share_circle", 0);
		dataManager = UserSession.getOrCreate(this);
		List<Contact> contacts = dataManager.getContacts();
		// add contacts
		itemCount = addContactItems(contacts, itemCount);
		addCircleItems(itemCount);
		// The adapter receives the count from the address-book items alone, the value stored in
		// itemCount.
		contactAdapter = new ContactListAdapter(this, items, itemCount, alphabeticBar);
		contactsListView.setAdapter(contactAdapter);
		progressDialog = new LoadingDialog(this);
	}

	/**
	 * Clearing items and resetting itemCount first keeps ids starting at 0 and avoids duplicates;
	 * initData then creates a new adapter and a new LoadingDialog.
	 */
	public final void reloadContacts() {
		items.clear();
		itemCount = 0;
		initData();
	}

	/**
	 * get selected names
	 * 
	 * @param selectedCount
	 */
	public final String[] getNames(int selectedCount) {
		// Filled in the adapter's selection order, the same order getPhones uses, so names[i] and
		// phones[i] describe the same row.
		String[] names = new String[selectedCount];
		int i = 0;
		ArrayList<ContactListAdapter.ContactItem> selectedItems = contactAdapter.getSelectedItems();
		if (selectedItems != null && !selectedItems.isEmpty()) {
			for (ContactListAdapter.ContactItem item : selectedItems) {
				names[i] = item.contact.displayName;
				i++;
			}
		}
		return names;
	}

	/**
	 * get selected phones
	 * 
	 * @param selectedCount
	 */
	public final String[] getPhones(int selectedCount) {
		String[] phones = new String[selectedCount];
		int i = 0;
		ArrayList<ContactListAdapter.ContactItem> selectedItems = contactAdapter.getSelectedItems();
		if (selectedItems != null && !selectedItems.isEmpty()) {
			for (ContactListAdapter.ContactItem item : selectedItems) {
				// Takes the first number; contact rows built by addContactItems hold exactly one.
				phones[i] = item.contact.numbers.get(0).number;
				// Stops as soon as selectedCount entries are filled.
				if (selectedCount == i + 1) {
					return phones;
				}
				i++;
			}
		}
		return phones;
	}

	/**
	 * get selected count
	 */
	public final int countSelected() {
		return contactAdapter.getSelectedCount();
	}

	public final void filterContacts(String key) {
		// An empty key restores the full list at once with the last flag false; any other key
		// starts a new ContactSearchTask, whose result arrives later in onPostExecute.
		if (TextUtil.isEmpty(key)) {
			contactAdapter.updateData(items, itemCount, alphabeticBar, false);
		} else {
			new ContactSearchTask().execute(key);
		}
	}

	public TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed before use, so leading and trailing spaces do not change the search key or
			// the cancel button's visibility.
			searchText = s.toString().trim();
			if (TextUtil.isEmpty(searchText)) {
				searchHeader.cancelButton.setVisibility(View.GONE);
			} else {
				searchHeader.cancelButton.setVisibility(View.VISIBLE);
			}
			filterContacts(searchText);
			// The alphabet bar shows only for the unfiltered list, and only when it has items.
			if (TextUtil.isEmpty(searchText)) {
				if (itemCount == 0) {
					alphabeticBar.setVisibility(View.GONE);
				} else {
					alphabeticBar.setVisibility(View.VISIBLE);
				}

			} else {
				alphabeticBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the SendSmsActivity launch from handler; its success is passed up to
		// this activity's caller, and this screen closes.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			SMSInviteFriendActivity.this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped, so one tap cannot start two invite threads.
		if (ClickDebounce.isFastDoubleClick())
			return;
		switch (v.getId()) {
			case R.id.common_title_right_rl :
				selectedCount = countSelected();
				// if select none,show a hint
				if (selectedCount == 0) {
					MessageDialog mDialog = new MessageDialog(this);
					mDialog.setTitle(R.string.warning);
					mDialog.setMessage(R.string.choose_contact_tip);
					mDialog.setSingleButton(R.string.ok, null);
					mDialog.show();
					return;
				}

				/** analytics tracker **/
				AnalyticsReporter.trackFirstInstall(this, "sMSInvite_ga", "Invitation", "invite_via_sms", null);

				// Generate the invite link in the background
				progressDialog.show();
				// Runs on a new thread so the UI thread is not held while it works; the result
				// comes back through handler, which also dismisses progressDialog.
				new Thread(inviteRunnable).start();

				/** analytics tracker **/
				AnalyticsReporter.sendLogEvent(this, "Friends", "选择邀请联系人，点击对勾事件", null, 0);
				break;
			case R.id.common_title_back_rl :
				finish();
				break;
			case R.id.contacts_search_cancel_btn :
				// Clearing the text triggers the watcher, which restores the full list.
				searchEditText.setText("");
				break;
		}
	}

	public Runnable inviteRunnable = new Runnable() {

		@Override
		public void run() {
			// The returned string travels under the same "deviceID" key the broadcast path uses.
			String deviceId = generateInviteLink(shareCircleId, SMSInviteFriendActivity.this);
			Message msg = handler.obtainMessage();
			msg.what = 0;
			Bundle b = new Bundle();
			b.putString("deviceID", deviceId);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Asynchronous search operation
	 */
	public class ContactSearchTask extends AsyncTask<String, Void, ArrayList<ContactItem>> {

		/**
		 * Number of rows found, passed to the adapter with the result list.
		 */
		public int matches = 0;

		public ContactSearchTask() {
		}

		@Override
		public ArrayList<ContactItem> doInBackground(String... params) {
			ArrayList<ContactListAdapter.ContactItem> allItems = new ArrayList<ContactListAdapter.ContactItem>();
			// A null or empty key copies every item and reports itemCount as the match count.
			if (params[0] != null && !params[0].equals("")) {
				// The searcher gets the empty allItems list to fill and the full items list to
				// search; its return value becomes matches.
				matches = ContactSearcher.searchContacts(allItems, params[0], items);
			} else {
				allItems.addAll(items);
				matches = itemCount;
			}
			return allItems;
		}

		@Override
		public void onPostExecute(ArrayList<ContactItem> result) {
			// Reads the searchText field as it stands when the task finishes, as set by the
			// watcher.
			contactAdapter.setSearchKey(searchText);
			contactAdapter.updateData(result, matches, alphabeticBar, true);
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * even for messages sent from inviteRunnable's thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Nothing is shown or started once the activity is finishing.
				if (isFinishing()) {
					return;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Bundle b = msg.getData();
				String deviceId = b.getString("deviceID");

				// An empty value only logs; no SMS screen opens.
				if (!TextUtil.isEmpty(deviceId)) {
					if (deviceId.length() > 16) {
						// 数据不合理的
						AnalyticsReporter.sendLogEvent(SMSInviteFriendActivity.this, "error", "auto_add_friend_id_null", null, 0);
					}
					Intent intent = new Intent(SMSInviteFriendActivity.this, SendSmsActivity.class);
					intent.putExtra("deviceID", deviceId);
					// Phones and names are taken from the adapter's selection at this moment, in
					// arrays sized by selectedCount.
					intent.putExtra("phones", getPhones(selectedCount));
					intent.putExtra("names", getNames(selectedCount));
					startActivityForResult(intent, 0);
				} else {
					Logger.logInfo("SMSInviteFriendActivity", "device id null");
				}
			}
		}
	};

	/*
	 * Generate invitation link: 1, send the invite request with the invite
	 * info; 2, save the invitation record
	 */
	public static String generateInviteLink(long circleId, Context context) {

		// This package check returns a fixed store link early, before any id is drawn, request
		// sent or record saved.
		if (AppInstallUtil.isSafeTexPackage(context)) {
			// SafeTeX用的是google play
			return "https://play.google.com/store/apps/details?id=ws.cysano.safetex";
		}

		// Draws a random non-negative id and draws again while AutoAddFriendDao reports a record
		// for that id and the current user.
		long nInviteId;
		Random rand = new SecureRandom();
		nInviteId = rand.nextLong();
		nInviteId = Math.abs(nInviteId);
		UserProfile profile = UserSession.getInstance().getSettingsStore();
		int pwID = UserSession.getInstance().getCurrentUserId();
		while (AutoAddFriendDao.hasAutoAddFriend(nInviteId, pwID, context)) {
			nInviteId = rand.nextLong();
			nInviteId = Math.abs(nInviteId);
		}
		// Five values joined by slashes; for example, ids 11 and 22, invite 33, circle 0 and pw 7
		// give kexinId:11/userId:22/inviteId:33/circleId:0/pwId:7.
		String info = "kexinId:%s/userId:%s/inviteId:%s/circleId:%s/pwId:%s";
		info = String.format(info, "" + profile.publicUserId, "" + profile.userId, "" + nInviteId, "" + circleId, "" + pwID);
		// The record holds the same five values as info, so the saved entry matches what was sent.
		GroupRecordInfo record = new GroupRecordInfo();
		record.accountId = profile.publicUserId;
		record.userId = profile.userId;
		record.inviteId = nInviteId;
		record.circleId = circleId;
		record.authorityId = pwID;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("r", info);
		InviteRequestSender sender = new InviteRequestSender();
		// Sends info as an "r" query parameter; the record is saved afterwards, so later draws see
		// this invite id as taken.
		sender.sendInviteRequest(0L, 0, "?r=" + info, context);
		AutoAddFriendDao.saveRecord(record, context);

		return "";
	}

	public final void updateEmptyView() {

		// Returns early if the list or views are not set up yet.
		if (items == null || alphabeticBar == null || searchLayout == null) {
			return;
		}

		if (items.size() == 0) {
			// No contacts information
			searchLayout.setVisibility(View.GONE);
			alphabeticBar.setVisibility(View.GONE);
			findViewById(R.id.common_title_right_rl).setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			alphabeticBar.setVisibility(View.VISIBLE);
			findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wraps the search header's field and its cancel button; the button clears the field, and the
	 * watcher then shows the full list again.
	 */
	public class SearchHeader {
		public EditText editText;
		public ImageView cancelButton;

		public SearchHeader(View v) {
			editText = (EditText) v.findViewById(R.id.contacts_search_edittext);
			cancelButton = (ImageView) v.findViewById(R.id.contacts_search_cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchHeader.this.editText.setText("");
				}
			});
		}
	};

	public final void requestContactPermission() {
		final String classTag = "SmsInviteFriendActivity";
		final String purpose = "contact";
		String[] permissions = new String[]{"android.permission.READ_CONTACTS"};
		boolean showRationale = true;
		// A grant rebuilds the list built in onCreate through reloadContacts; a denial leaves the
		// current list as it is.
		PermissionManager.ResultCallback callback = new PermissionManager.ResultCallback() {

			@Override
			public void onAllowed(PermissionManager.RequestResult result) {
				SMSInviteFriendActivity.this.reloadContacts();
			}

			@Override
			public void onDenied(PermissionManager.RequestResult result, boolean userPermanentlyDenied) {
				// do nothing
			}
		};

		if (!checkAndRequestPermissions(classTag, purpose, showRationale, permissions, callback)) {
			return;
		}
	}

}
