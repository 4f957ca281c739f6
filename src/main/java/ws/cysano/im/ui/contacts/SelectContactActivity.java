/*
 * Lets the user pick people from the device's email contacts or from the session's local contacts,
 * then sends them an email invitation through a chooser, optionally with photos, videos, documents
 * or a recording taken from the launching intent. Two tabs share one ListView: the visible tab
 * uses a cursor adapter filtered through queryProvider, and the hidden tab uses a list adapter
 * filtered by ContactSearchTask. Each tap records an email and a name into that tab's lists, which
 * countSelected and buildEmailArray later join. Pressing done fetches an invite link on a
 * background thread, and handler turns it into the email. initViews must run before initData,
 * because initData binds adapters to listView and quickAlphabeticBar.
 */
package ws.cysano.im.ui.contacts;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.crypto.FileCrypto;
import app.permission.PermissionManager;
import app.contacts.adapter.ContactCursorAdapter;
import app.im.core.ui.contacts.adapter.ContactListAdapter;
import app.contacts.search.ContactSearchUtils;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.ContactPhotoLoader;
import app.util.FileUris;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectContactActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Message code that searchRunnable posts and handler checks, so handler acts only on the
	 * invite-link result.
	 */
	private static final int HAS_SEARCH_RESULT = 1;

	public View headerView;

	public Button doneButton;

	public ListView listView;

	/**
	 * True while the cursor-backed tab is shown; the search watcher, item taps and alphabet-bar
	 * logic all branch on it to pick an adapter and selection lists.
	 */
	public boolean visibleMode = true;

	/**
	 * Email and name lists for the visible tab are appended in tap order and removed by value;
	 * taps on the hidden tab go to hiddenEmails and hiddenNames instead.
	 */
	public List<String> visibleEmails;

	public List<String> visibleNames;

	public List<String> hiddenEmails;

	public List<String> hiddenNames;

	/**
	 * Rows for the hidden tab, one per phone number of each local contact, sorted;
	 * ContactSearchTask filters from this list.
	 */
	public List<ContactDetails> contactItems;

	public UserSession userSession;

	public SearchHeader searchHeader;

	public LinearLayout emptyHintLayout;

	public ImageView searchIconView;

	public QuickAlphabeticBar quickAlphabeticBar;

	public AutoCompleteTextView searchEditText;

	public ImageView cancelButton;

	public ContactPhotoLoader imageLoader;

	public ContactCursorAdapter contactAdapter;

	public RelativeLayout backButtonLayout;

	public Button visibleButton, hiddenButton;

	public ArrayList<AlbumData> albums;
	public ArrayList<PrivateDocData> privateDocs;
	public RecordData record;

	public String enterType;
	public LoadingDialog progressDialog;
	public ContactListAdapter hiddenAdapter;
	/**
	 * Taken when done is pressed and later used by handler as the size of the address array.
	 */
	public int selectedCount = 0;
	/**
	 * Read from the "share_circle" extra, 0 when absent, and passed on to fetchInviteLink.
	 */
	public long shareCircleId;
	/**
	 * Phone numbers keyed by contact id, loaded in initData; buildContactItems accepts only a map
	 * equal to this one.
	 */
	public Map<Long, List<PhoneNumber2>> contactPhones;

	/**
	 * Turns search text into a LIKE selection on display_name for the email-invite cursor. Blank
	 * or whitespace-only text leaves the selection null, so every row is queried. For example,
	 * O'Neil becomes display_name like '%O''Neil%'.
	 */
	public FilterQueryProvider queryProvider = new FilterQueryProvider() {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			String searchStr = null;
			if (!TextUtil.isEmpty(constraint.toString().trim())) {
				// escape quotes so the search text stays inside the literal
				searchStr = "display_name like '%"
						+ constraint.toString().replace("'", "''") + "%'";
			}
			Cursor contactsEmailCursor = SystemContacts
					.queryEmailInviteData(SelectContactActivity.this,
							searchStr);
			// The first call in initData runs before any adapter exists, so the cursor is only
			// returned; later calls also push it into the current adapter.
			if (contactAdapter != null) {
				contactAdapter.updateCursor(contactsEmailCursor);
			}
			return contactsEmailCursor;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_contacts);
		// initViews must come first: initData sets adapters on listView and hands them
		// quickAlphabeticBar.
		initViews();
		initData();

		// Data is already built once by initData; the permission callback builds it again once
		// access is allowed.
		checkContactPermission();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		imageLoader.shutdown();

		// Only the cursor the adapter holds at destruction time is closed here.
		if (contactAdapter != null) {
			Cursor cursor = contactAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		imageLoader.resume();

		// The bar is re-attached to this activity and the list on each resume, and its current
		// height is recorded before it is shown.
		quickAlphabeticBar.attachToActivity(this);
		quickAlphabeticBar.setListView(listView);
		if (cancelButton.getVisibility() == View.VISIBLE) {
			quickAlphabeticBar.setVisibility(View.GONE);
		} else {
			quickAlphabeticBar.setVisibility(View.VISIBLE);
		}
		quickAlphabeticBar.setHight(quickAlphabeticBar.getHeight());
		quickAlphabeticBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Recreates every list and adapter through initData, so any selections made before the call
	 * are dropped.
	 */
	public final void reloadData() {
		// generate contact information
		initData();
	}

	public final void initViews() {
		visibleButton = (Button) findViewById(R.id.contacts_visible);
		visibleButton.setOnClickListener(this);
		hiddenButton = (Button) findViewById(R.id.contacts_hidden);
		hiddenButton.setOnClickListener(this);

		searchEditText = (AutoCompleteTextView) findViewById(R.id.contacts_search_edittext);
		// Both the top search box and the header's box feed searchTextWatcher, so typing in either
		// one filters the list.
		searchEditText.addTextChangedListener(searchTextWatcher);

		doneButton = (Button) findViewById(R.id.select_contacts_done_button);
		doneButton.setOnClickListener(this);

		cancelButton = (ImageView) findViewById(R.id.contacts_search_cancel_btn);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);

		// The header is added to the list here, before initData sets an adapter, so it scrolls
		// with the rows.
		headerView = getLayoutInflater().inflate(
				R.layout.dial_contact_friend_head_search, null);
		emptyHintLayout = (LinearLayout) headerView
				.findViewById(R.id.search_middle_hint_ll);
		searchIconView = (ImageView) headerView
				.findViewById(R.id.messages_search_imageview);

		listView = (ListView) findViewById(R.id.contcats_listview);
		listView.setOnItemClickListener(itemClickListener);
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setDivider(null);

		searchHeader = new SearchHeader(headerView);
		searchHeader.editText.addTextChangedListener(searchTextWatcher);
		searchHeader.editText.setHint("");
		// hasFocus is not checked, so gaining or losing focus both set the hint and swap the
		// empty-state hint for the search icon.
		searchHeader.editText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						searchHeader.editText
								.setHint(getResources().getString(
										R.string.friends_search_hint));
						emptyHintLayout.setVisibility(View.GONE);
						searchIconView.setVisibility(View.VISIBLE);
					}

				});

		backButtonLayout = (RelativeLayout) findViewById(R.id.top_back_button);

		quickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

	}

	/**
	 * enterType "1", "3" or "4" reads the "datas" list as albums, "6" reads it as private docs,
	 * and "7" reads one serializable record under "data". Any other or absent value leaves all
	 * three unset, and the email then carries text only.
	 */
	public final void initData() {
		Intent intent = getIntent();
		shareCircleId = getIntent().getLongExtra("share_circle", 0);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				enterType = extras.getString("enterType");
				if (enterType != null) {
					if (enterType.equals("1") || enterType.equals("3")
							|| enterType.equals("4")) {
						albums = extras.getParcelableArrayList("datas");
					} else if (enterType.equals("6")) {
						privateDocs = extras.getParcelableArrayList("datas");

					} else if (enterType.equals("7")) {
						record = (RecordData) extras
								.getSerializable("data");
					}
				}
			}
		}
		// Selection lists are recreated on every call, which clears earlier picks.
		userSession = UserSession.getOrCreate(this);
		contactItems = new ArrayList<>();
		hiddenEmails = new ArrayList<>();
		hiddenNames = new ArrayList<>();
		visibleEmails = new ArrayList<>();
		visibleNames = new ArrayList<>();

		ContactList contacts = userSession.getContacts();
		// With no contact list in the session, contactItems stays empty and the hidden tab shows
		// nothing.
		if (contacts != null) {
			/* 获取联系人电话 */
			contactPhones = ContactList.loadNumberMap(this);
			List<ContactDetails> cDetails = buildContactItems(contacts,
					contactPhones);
			contactItems.addAll(cDetails);

			// Sorting uses ContactDetails' natural order, which the alphabet bar then indexes.
			Collections.sort(contactItems);
		}

		imageLoader = new ContactPhotoLoader(this, R.drawable.contact_friend_bg);

		hiddenAdapter = new ContactListAdapter(this, contactItems,
				quickAlphabeticBar);

		// Empty text gives a null selection, so the first cursor holds every email-invite row.
		Cursor cursor = queryProvider.runQuery("");
		contactAdapter = new ContactCursorAdapter(this, cursor, imageLoader,
				quickAlphabeticBar);
		listView.setAdapter(contactAdapter);
		// The adapter also serves as the scroll listener, and it is re-registered whenever the
		// visible tab gets a new adapter.
		listView.setOnScrollListener(contactAdapter);
		progressDialog = new LoadingDialog(this);

	}

	/**
	 * The selected tab gets the white background and blue text; the other loses its background
	 * (resource 0 clears it) and shows white text.
	 */
	public final void updateTabButtons(boolean visibleSelected) {
		int textBlueColor = getResources().getColor(R.color.color_007bff);
		int whiteColor = getResources().getColor(R.color.text_white);

		if (visibleSelected) {
			hiddenButton.setBackgroundResource(0);
			hiddenButton.setTextColor(whiteColor);
			visibleButton
					.setBackgroundResource(R.drawable.cysano_btn_white_6dp);
			visibleButton.setTextColor(textBlueColor);
		} else {
			hiddenButton
					.setBackgroundResource(R.drawable.cysano_btn_white_6dp);
			hiddenButton.setTextColor(textBlueColor);
			visibleButton.setBackgroundResource(0);
			visibleButton.setTextColor(whiteColor);
		}
	}

	/**
	 * Build Contact Details List
	 * 构造所有拥有电话的联系人
	 */
	public final List<ContactDetails> buildContactItems(
			List<Contact> contactList,
			Map<Long, List<PhoneNumber2>> phoneNumbers) {

		// Skips null and non-local contacts, and skips all of them unless phoneNumbers equals the
		// contactPhones field. A contact with three numbers yields three entries, each holding one
		// number; a contact with a single number reuses its list as is; one with no numbers yields
		// nothing.
		List<ContactDetails> cDetails = new ArrayList<>();

		if (contactList == null) {
			return cDetails;
		}

		for (Contact contact : contactList) {
			if (contact == null || !phoneNumbers.equals(contactPhones)
					|| !contact.local) {
				continue;
			}
			List<PhoneNumber2> pNums = phoneNumbers.get(contact.contactId);

			if (pNums != null && pNums.size() > 0) {

				if (pNums.size() > 1) {
					int s = pNums.size();
					for (int i = 0; i < s; i++) {
						List<PhoneNumber2> numbers = new ArrayList<>();
						numbers.add(pNums.get(i));
						ContactDetails c = new ContactDetails(contact, numbers,
								1);
						cDetails.add(c);
					}

				} else {
					ContactDetails c = new ContactDetails(contact, pNums,
							1);
					cDetails.add(c);
				}
			}

		}

		return cDetails;
	}

	/**
	 * Wraps the header's search box and clear button; clearing sets empty text, which makes
	 * searchTextWatcher restore the full list.
	 */
	public class SearchHeader {
		public EditText editText;
		public ImageView clearButton;

		public SearchHeader(View headerV) {
			editText = (EditText) headerV
					.findViewById(R.id.contacts_search_edittext);
			clearButton = (ImageView) headerV
					.findViewById(R.id.contacts_search_cancel_btn);

			clearButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// clear search text
					editText.setText("");
				}
			});
		}
	}

	/**
	 * Search Functions
	 */
	public TextWatcher searchTextWatcher = new TextWatcher() {

		// Trimmed text drives both the clear button and filtering: "  ann " filters by "ann",
		// while spaces alone count as empty.
		public void afterTextChanged(Editable s) {
			String filterTxt = s.toString().trim();
			if (TextUtil.isEmpty(filterTxt)) {
				searchHeader.clearButton.setVisibility(View.GONE);
			} else {
				searchHeader.clearButton.setVisibility(View.VISIBLE);
			}
			// On the visible tab, filtering goes through the cursor adapter's Filter, which runs
			// queryProvider on a worker thread.
			if (visibleMode) {
				contactAdapter.setFilterQueryProvider(queryProvider);
				contactAdapter.getFilter().filter(filterTxt);
			} else {
				filterContactsBy(filterTxt);
			}

			// The alphabet bar stays hidden while any search text is present; with empty text it
			// shows on the visible tab, and on the hidden tab only when contactItems has rows.
			if (!TextUtil.isEmpty(filterTxt)) {
				quickAlphabeticBar.setVisibility(View.GONE);
			} else {
				if (visibleMode) {
					quickAlphabeticBar.setVisibility(View.VISIBLE);
				} else {
					if (contactItems == null || contactItems.isEmpty()) {
						quickAlphabeticBar.setVisibility(View.GONE);
					} else {
						quickAlphabeticBar.setVisibility(View.VISIBLE);
					}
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
	 * Empty text restores the full list at once; any other text starts a new ContactSearchTask, so
	 * each keystroke gets its own task whose result is applied when it finishes.
	 */
	public final void filterContactsBy(String filterTxt) {
		if (TextUtil.isEmpty(filterTxt)) {
			// load all again
			hiddenAdapter.updateList(contactItems, quickAlphabeticBar);
			hiddenAdapter.notifyDataSetChanged();
		} else {
			ContactSearchTask searchTask = new ContactSearchTask();
			searchTask.execute(filterTxt);
		}

	}

	/**
	 * Filters contactItems off the UI thread into a fresh list, then hands it to hiddenAdapter in
	 * onPostExecute on the UI thread.
	 */
	public class ContactSearchTask extends
			AsyncTask<String, Void, List<ContactDetails>> {

		@Override
		public List<ContactDetails> doInBackground(String... params) {
			List<ContactDetails> list = new LinkedList<>();
			// A null or empty term copies every row instead of calling the search helper.
			if (params[0] == null || params[0].equals("")) {
				list.addAll(contactItems);

			} else {

				String searchStr = params[0];
				ContactSearchUtils.filterContacts(list, searchStr, contactItems);
			}

			return list;
		}

		@Override
		public void onPostExecute(List<ContactDetails> result) {
			hiddenAdapter.updateList(result, quickAlphabeticBar);
			hiddenAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that come too soon after the previous one are dropped before any branch runs.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.contacts_hidden: {

				// The switch happens only from the visible tab, so tapping the active tab again
				// does nothing; the current search text is reapplied to the hidden list.
				if (visibleMode) {
					updateTabButtons(false);
					visibleMode = false;

					String filterTxt = searchEditText.getText().toString()
							.trim();
					listView.setAdapter(hiddenAdapter);
					filterContactsBy(filterTxt);

					if (TextUtil.isEmpty(filterTxt)) {
						if (contactItems == null || contactItems.isEmpty()) {
							quickAlphabeticBar.setVisibility(View.GONE);
						} else {
							quickAlphabeticBar.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
			case R.id.contacts_visible: {

				if (!visibleMode) {
					String filterTxt = searchEditText.getText().toString()
							.trim();
					listView.setAdapter(contactAdapter);
					listView.setOnScrollListener(contactAdapter);
					updateTabButtons(true);
					/*
					 * set current tab to visible model
					 */
					visibleMode = true;

					// A fresh unfiltered cursor backs a new adapter, and the current search text
					// is then applied through its filter. The earlier adapter's checked ids are
					// carried over, matching the entries visibleEmails keeps.
					Cursor cursor = queryProvider.runQuery("");
					ContactCursorAdapter previousAdapter = contactAdapter;
					contactAdapter = new ContactCursorAdapter(this, cursor,
							imageLoader, quickAlphabeticBar);
					contactAdapter.checkedIds.putAll(previousAdapter.checkedIds);
					listView.setAdapter(contactAdapter);
					listView.setOnScrollListener(contactAdapter);

					contactAdapter.setFilterQueryProvider(queryProvider);
					contactAdapter.getFilter().filter(filterTxt);
					if (TextUtil.isEmpty(filterTxt)) {
						quickAlphabeticBar.setVisibility(View.VISIBLE);
					} else {
						quickAlphabeticBar.setVisibility(View.GONE);
					}
				}

				break;
			}
			// Clearing the top box fires searchTextWatcher, which resets the filter of whichever
			// tab is active.
			case R.id.contacts_search_cancel_btn:
				searchEditText.setText("");
				break;
			case R.id.select_contacts_done_button:
				// Picks from both tabs count toward the total; with none, a warning is shown and
				// nothing is sent.
				selectedCount = countSelected();
				if (selectedCount == 0) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(R.string.choose_contact_tip);
					dialog.setSingleButton(R.string.ok, null);
					dialog.show();
				} else {
					AnalyticsReporter.trackFirstInstall(
							this, "emailInvite_ga", "Invitation", "invite_via_email", null);
					progressDialog.show();
					// fetchInviteLink runs on a plain thread; its result reaches the UI only
					// through handler.
					new Thread(searchRunnable).start();
				}

				break;
			case R.id.top_back_button:
				finish();
				break;

			default:
				break;
		}

	}

	/**
	 * Toggles a row by reading its checkbox tag, and keeps the email and name lists and the
	 * adapter's checked map in step with that tag. The visible tab keys checked rows by the id
	 * tagged on the name view, and the hidden tab keys them by list position.
	 */
	public OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent.getId() == R.id.contcats_listview) {

				ImageView selectedCheckBox = (ImageView) view
						.findViewById(R.id.select_contacts_item_select_checkbox);

				TextView emailTxt = (TextView) view
						.findViewById(R.id.select_contacts_item_email_textView);

				TextView nameTxt = (TextView) view
						.findViewById(R.id.select_contacts_item_name_textView);

				String emailAddress = emailTxt.getText().toString().trim();
				String currentName = nameTxt.getText().toString().trim();
				final Long globalId = (Long) nameTxt.getTag();
				Boolean isChecked = (Boolean) selectedCheckBox.getTag();

				if (isChecked) {
					selectedCheckBox.setTag(false);
					selectedCheckBox
							.setBackgroundResource(R.drawable.circle_check);
					if (visibleMode) {
						// remove(Object) drops only the first equal entry, so if two ticked rows
						// share a name, unticking one removes one copy and keeps the other.
						visibleEmails.remove(emailAddress);
						visibleNames.remove(currentName);
						contactAdapter.checkedIds.remove(globalId);

					} else {
						hiddenEmails.remove(emailAddress);
						hiddenNames.remove(currentName);
						hiddenAdapter.checkedPositions.remove(Integer.valueOf(position));
					}
				} else {
					selectedCheckBox.setTag(true);
					selectedCheckBox
							.setBackgroundResource(R.drawable.circle_check_on);
					if (visibleMode) {
						visibleEmails.add(emailAddress);
						visibleNames.add(currentName);
						contactAdapter.checkedIds.put(globalId,
								emailAddress);

					} else {
						hiddenEmails.add(emailAddress);
						hiddenNames.add(currentName);
						hiddenAdapter.checkedPositions.put(position,
								emailAddress);
					}
				}

			}

		}
	};

	/**
	 * Adds the sizes of both email lists: two hidden picks and three visible picks give 5.
	 */
	public final int countSelected() {
		int count = 0;
		if (hiddenEmails != null) {
			count += hiddenEmails.size();
		}
		if (visibleEmails != null) {
			count += visibleEmails.size();
		}
		return count;
	}

	/**
	 * Stores the fetched link under "deviceID" in the message bundle so handler can read it back.
	 */
	public Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			String deviceID = SelectPhoneActivity.fetchInviteLink(shareCircleId, SelectContactActivity.this);
			Message msg = handler.obtainMessage();
			msg.what = HAS_SEARCH_RESULT;
			Bundle b = new Bundle();
			b.putString("deviceID", deviceID);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	};
	/**
	 * Dismisses the loading dialog, then builds the address list, subject and body, with the link
	 * formatted into the invite text.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HAS_SEARCH_RESULT) {

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Bundle b = msg.getData();
				String deviceID = b.getString("deviceID");
				String[] address = buildEmailArray(selectedCount);
				String subject = getResources().getString(R.string.invite_email_title);
				String content = String.format(getResources().getString(R.string.invite_email_content),deviceID);
				sendInviteEmail(address, subject, content);
			}
		}
	};

	/**
	 * Copies hidden emails first, then visible ones: hidden [a] and visible [b, c] with size 3
	 * give [a, b, c].
	 */
	public final String[] buildEmailArray(int size) {
		String[] array = new String[size];
		int index = 0;
		if (hiddenEmails != null && !hiddenEmails.isEmpty()) {
			for (String email : hiddenEmails) {
				array[index] = email;
				index++;
			}
		}
		if (visibleEmails != null && !visibleEmails.isEmpty()) {
			for (String email : visibleEmails) {
				array[index] = email;
				index++;
			}
		}
		return array;
	}

	// send invite email
	public final boolean sendInviteEmail(String[] addresses, String mailTitle,
								   String text) {

		// When enterType is set, the body is replaced by the invite signature line and a fixed web
		// address, and attachments are gathered by type; otherwise the given text is sent as is.
		// One attachment uses ACTION_SEND with a single stream, several use ACTION_SEND_MULTIPLE,
		// and none sends plain text. The method returns false on every path.
		ArrayList<Uri> uris = new ArrayList<>();
		Intent intent = null;
		if (enterType != null && !enterType.equals("")) {
			String appUrl = getString(R.string.invite_email_sign)
					+ "\nhttp://www.messenger.example";

			text = appUrl;

			if (enterType.equals("1") || enterType.equals("3")) {
				// Each album's description is used as a file path; files that are missing are
				// logged and skipped. The subject changes only when the album list has entries.
				if (albums != null && albums.size() > 0) {

					for (int i = 0; i < albums.size(); i++) {
						if (albums.get(i).description != null
								&& new File(albums.get(i).description).exists()) {
							uris.add(FileUris.getUriForFile(new File(albums.get(i).description)));
						} else {
							Logger.logE("SelectContactActivity",
									"decrypt received video or photo fail!");
						}
					}
					mailTitle = getString(R.string.email_share_photos);
				}
			} else if (enterType.equals("6")) {
				// Each document's plaintext copy goes to privateDocDir + user id + "/temp/" +
				// name, and that path is written back into hash. Decryption runs only when the
				// copy is absent, so an existing temp file is reused; the key is Base64-decoded
				// from ownerId and the source path is taken from remark.
				for (int i = 0; i < privateDocs.size(); i++) {
					String remark = privateDocs.get(i).remark;
					int userId = UserSession.getInstance().getCurrentUserId();
					privateDocs.get(i).hash = StoragePaths.privateDocDir
							+ String.valueOf(userId) + "/" + "temp" + "/"
							+ privateDocs.get(i).name;
					if (!new File(privateDocs.get(i).hash).exists()) {
						byte[] sKey = Base64.decode(privateDocs.get(i).ownerId,
								Base64.NO_WRAP);
						FileCrypto fileCrypto = new FileCrypto(sKey);
						fileCrypto.decryptFile(remark, privateDocs.get(i).hash);
					}
					File attchFile = new File(privateDocs.get(i).hash);
					Uri uri = FileUris.getUriForFile(attchFile);
					uris.add(uri);
				}
				mailTitle = getString(R.string.email_share_docs);
			} else if (enterType.equals("4")) {
				// Same as the album branch above, except that missing files are skipped without
				// logging and a video subject is used.
				if (albums != null && albums.size() > 0) {

					for (int i = 0; i < albums.size(); i++) {
						if (albums.get(i).description != null
								&& new File(albums.get(i).description).exists()) {
							uris.add(FileUris.getUriForFile(new File(albums.get(i).description)));
						}
					}
					mailTitle = getString(R.string.email_share_a_video);
				}

			} else if (enterType.equals("7")) {
				// The recording follows the document scheme: a temp path under recordDir, a key
				// Base64-decoded from content, and the key field as the source path, with
				// decryption only when the file is absent.
				int userId = UserSession.getInstance().getCurrentUserId();
				record.filePath = StoragePaths.recordDir
						+ String.valueOf(userId) + "/" + "temp" + "/"
						+ record.fileName;
				if (record != null && !new File(record.filePath).exists()) {
					byte[] sKey = Base64.decode(record.content, Base64.NO_WRAP);
					FileCrypto fileCrypto = new FileCrypto(sKey);
					fileCrypto.decryptFile(record.key, record.filePath);
				}
				File attchFile = new File(record.filePath);
				Uri uri = FileUris.getUriForFile(attchFile);
				uris.add(uri);
			}
			// Two or more URIs switch to ACTION_SEND_MULTIPLE with the whole list as EXTRA_STREAM.
			boolean multiple = uris.size() > 1;
			intent = new Intent(
					multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			if (multiple) {
				intent.setType("application/octet-stream");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else if (uris.size() > 0) {
				intent.setType("application/octet-stream");
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			} else {
				intent.setType("plain/text");
			}
		}

		// No enterType means no attachment pass, so a plain text send intent is built here.
		if (intent == null) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
		}
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick which app sends the message; the addresses, subject and
		// text travel as standard extras.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.send)));
		return false;
	}

	public final void checkContactPermission() {
		String[] permissions = { Manifest.permission.READ_CONTACTS };
		// If the permission is allowed, the data is rebuilt through reloadData; if it is denied,
		// nothing changes and the list keeps whatever onCreate's initData loaded.
		boolean getPermissions = checkAndRequestPermissions("SelectContactActivity",
				"contact", true, permissions, new PermissionManager.ResultCallback() {

					@Override
					public void onAllowed(PermissionManager.RequestResult requestResult) {
						reloadData();
					}

					@Override
					public void onDenied(PermissionManager.RequestResult requestResult, boolean hasChecked) {
					}
				});
		if (!getPermissions) {
			return;
		}
	}

}
