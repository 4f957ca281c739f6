/*
 * Shows the call history for one contact or friend beside a tab of all call records, and lets the
 * user clear everything, one record, or this person's records. Each onResume re-reads the launch
 * intent, fills the header and starts two background threads whose messages 1 and 2 reach
 * uiHandler. Once both have arrived, refreshLogs builds contactLogs and allLogs from the local
 * CallRecordCache and the remote CallRecordList, then sends message 3, which binds or updates the
 * two adapters. onPause resets the load flags so the next resume refreshes again, and every clear
 * dialog changes the records and then calls refreshLogs directly.
 */
package ws.cysano.im.ui.call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.CallLogDao;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.callhistory.CallRecordCache;
import app.callhistory.CallRecordList;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.SystemContacts;
import app.ui.adapter.CallHistoryAdapter;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

public class CallLogActivity extends BaseActivity implements OnClickListener {
	private ImageView headerIcon;
	private TextView headerName;
	private TextView headerExplain;
	
	private Button cocoTabButton;
	private Button allTabButton;
	private Button backButton;
	private TextView clearButton;
	private ListView contactListView;
	private ListView historyListView;
	private RelativeLayout searchLayout;
	private View headerView;
	private LoadingDialog loadingDialog5;
	private ImageView lockImageView;

	/**
	 * Identity of the person shown: a nonzero kexinId means a friend, otherwise contactId,
	 * contactName and photoId describe an address-book or hidden contact.
	 */
	private Friend friend;
	private long photoId;
	private long contactId;
	private long kexinId;
	private String contactName;
	private String nickName;

	/**
	 * Gate for one refresh per resume: localLoaded and remoteLoaded record messages 1 and 2, and
	 * refreshPending stays true after the refresh until onPause clears all three, so a repeated
	 * message cannot refresh twice.
	 */
	private boolean localLoaded = false;
	private boolean remoteLoaded = false;
	private boolean refreshPending = false;

	/**
	 * Backing lists for the two adapters; they are refilled in place and message 3 hands them to
	 * the adapters again.
	 */
	private List<CallRecord> allLogs;
	private List<CallRecord> contactLogs;
	private CallHistoryAdapter allAdapter;
	private CallHistoryAdapter contactAdapter;
	private boolean isHidden;
	private ImageLoader photoLoader;
	/**
	 * True while the all-records tab is shown; it decides which list a clear or a long press acts
	 * on.
	 */
	private boolean showAll = false;

	ContactPhotoLoader imageLoader;

	CallRecordCache localLogs = null;
	CallRecordList remoteLogs = null;
	UserSession userSession;
	ContactList secureManager;

	/**
	 * Adapter position of the last long-pressed row, read later by the single-record delete
	 * dialog.
	 */
	private int selectedPosition = -1;

	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent,
				final View v, final int position, final long id) {

				// The position is stored before the dialog opens because the dialog's button runs
				// later and needs it; returning true consumes the long press.
				selectedPosition = position;
				showClearDialog(2);
			
			return true;
		}

	};

	/**
	 * Created during activity construction on the main thread, so handleMessage and the
	 * refreshLogs it calls run on that thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Refresh once, as soon as both the local and the remote logs are loaded
			case 1:
				localLoaded = true;
				if (remoteLoaded && !refreshPending) {
					refreshPending = true;
					refreshLogs();
				}
				break;

			case 2:
				remoteLoaded = true;
				if (localLoaded && !refreshPending) {
					refreshPending = true;
					refreshLogs();
				}
				break;

			case 3:
				if (loadingDialog5 != null && loadingDialog5.isShowing()) {
					loadingDialog5.dismiss();
				}
				// Adapters are built on the first refresh and afterwards only given the current
				// list and notified, so each list view keeps one adapter.
				if (allAdapter == null) {
					allAdapter = new CallHistoryAdapter(allLogs, true,
							imageLoader, CallLogActivity.this);
					historyListView.setAdapter(allAdapter);
				} else {
					allAdapter.calls = allLogs;
					allAdapter.notifyDataSetChanged();
				}
				if (contactAdapter == null) {
					contactAdapter = new CallHistoryAdapter(contactLogs, false,
							imageLoader, CallLogActivity.this);
					contactListView.setAdapter(contactAdapter);
				} else {
					contactAdapter.calls = contactLogs;
					contactAdapter.notifyDataSetChanged();
				}
				// The clear button is hidden when the list of the visible tab is empty.
				if (showAll && allLogs.isEmpty()) {
					clearButton.setVisibility(View.INVISIBLE);
				} else if (!showAll && contactLogs.isEmpty()) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_history);

		initViews();
	}

	private void initViews() {
		cocoTabButton = (Button) findViewById(R.id.call_history_title_coco_btn);
		cocoTabButton.setOnClickListener(this);
		allTabButton = (Button) findViewById(R.id.call_history_title_all_btn);
		allTabButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.call_history_back_btn);
		backButton.setOnClickListener(this);
		clearButton = (TextView) findViewById(R.id.call_history_clear_btn);
		clearButton.setOnClickListener(this);
		contactListView = (ListView) findViewById(R.id.call_history_current_listView);
		contactListView.setOnItemLongClickListener(itemLongClickListener);
		historyListView = (ListView) findViewById(R.id.call_history_listView);
		historyListView.setOnItemLongClickListener(itemLongClickListener);

		searchLayout = (RelativeLayout) findViewById(R.id.call_history_search_relativelayout);
		searchLayout.setVisibility(View.GONE);

		LayoutInflater layoutInflater = getLayoutInflater();
		headerView = layoutInflater.inflate(
				R.layout.call_history_detail_head_item, null);
		headerIcon = (ImageView) headerView
				.findViewById(R.id.call_history_detail_head_item_icon_imageview);
		headerName = (TextView) headerView
				.findViewById(R.id.call_history_detail_head_item_name_textview);
		headerExplain = (TextView) headerView
				.findViewById(R.id.call_history_detail_head_item_explain_textview);
		contactListView.addHeaderView(headerView);

		lockImageView = (ImageView) findViewById(R.id.contacts_lock_imageView);

		contactListView.setVisibility(View.VISIBLE);
		historyListView.setVisibility(View.GONE);

		loadingDialog5 = new LoadingDialog(this);
		loadingDialog5.setMessage(getString(R.string.loading));
		loadingDialog5.setCancelable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen reloads both logs and shows the loading
		// dialog again.
		loadIntentData();
	}

	private void loadIntentData() {
		userSession = UserSession.getOrCreate(this);
		secureManager = userSession.getActiveContacts();

		Intent intent = getIntent();
		if (intent != null) {
			imageLoader = new ContactPhotoLoader(this, R.drawable.friend);

			kexinId = intent.getLongExtra("kexinId", 0);

			// kexinId 0 means no friend was passed, so the contact extras are read instead.
			if (0 == kexinId) {
				contactId = intent.getLongExtra("contactId", 0);
				contactName = intent.getStringExtra("contactName");
				headerName.setText(contactName);

				isHidden = intent.getBooleanExtra("isHidden", false);

				photoId = intent.getLongExtra("photoId", 0);
				// For a hidden contact the header photo comes from the disk cache keyed by
				// contactId, not from photoId.
				if (isHidden) {
					lockImageView.setVisibility(View.VISIBLE);
					photoLoader = new ImageLoader(this, R.drawable.friend);
					photoLoader.setImageWithDiskCache(headerIcon, contactId);
					headerExplain
							.setText(R.string.call_history_type_security);

					if (secureManager != null) {
						Contact sc = secureManager.getById(contactId);
						if (null != sc) {
							// Opening a hidden contact's history clears that contact's local
							// state, and the contact is dropped from the secure list when both
							// groupId and flags are 0; RESULT_OK lets the caller see the change.
							sc.clearLocal(this);

							if ((sc.groupId == 0) && (sc.flags == 0))
								secureManager.removeById(contactId);
						}
					}
					setResult(RESULT_OK);
					
				} else {
					lockImageView.setVisibility(View.GONE);
					imageLoader.requestPhoto(headerIcon, photoId);
				}
			} else {
				nickName = intent.getStringExtra("nickName");
				if (nickName != null && !nickName.equals("")) {
					headerName.setText(nickName);
					headerExplain
							.setText(R.string.call_history_type_security);
				}
				friend = userSession.getOwnFriends()
						.findByKid(kexinId);
				// Unread friend calls are marked read in the database and in memory, and RESULT_OK
				// tells the caller the count changed.
				if (friend.unConCall > 0) {
					CallLogDao.markReadByKId(this, friend.kID);
					friend.unConCall = 0;
					setResult(RESULT_OK);
				}
				showFriendPhoto(friend);
			}
		}

		// The lists are cleared in place rather than replaced, so the objects already held by the
		// adapters are the ones refilled.
		if (allLogs == null) {
			allLogs = new ArrayList<CallRecord>();
		} else {
			allLogs.clear();
		}

		if (contactLogs == null) {
			contactLogs = new ArrayList<CallRecord>();
		} else {
			contactLogs.clear();
		}

		loadingDialog5.show();

		// A new cache and a new list are made on each resume; both load calls start their threads
		// and return at once.
		localLogs = new CallRecordCache(this);
		loadLocalLogs();
		remoteLogs = new CallRecordList();
		loadRemoteLogs();
	}

	@Override
	public void onClick(View v) {
		// A second click inside the debounce window is ignored.
		if (ClickDebounce.isFastDoubleClick()) return;

		switch (v.getId()) {
		case R.id.call_history_title_coco_btn:
			updateTabs(false);
			contactListView.setVisibility(View.VISIBLE);
			historyListView.setVisibility(View.GONE);
			showAll = false;
			if (contactLogs.isEmpty()) {
				clearButton.setVisibility(View.INVISIBLE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.call_history_title_all_btn:
			updateTabs(true);
			contactListView.setVisibility(View.GONE);
			historyListView.setVisibility(View.VISIBLE);
			showAll = true;
			if (allLogs.isEmpty()) {
				clearButton.setVisibility(View.INVISIBLE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}

			break;

		case R.id.call_history_back_btn:
			this.finish();
			break;

		case R.id.call_history_clear_btn:
			// On the all tab, clear asks to wipe the user's remote records (type 1); on the
			// contact tab it asks to wipe this person's records (type 3).
			if (showAll) {
				showClearDialog(1);
			} else {
				showClearDialog(3);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The selected tab gets its _on drawable and title_blue text, and the other tab gets its plain
	 * drawable and white text.
	 */
	private void updateTabs(boolean isAll) {
		int normalColor = getResources().getColor(R.color.title_blue);
		int activeColor = getResources().getColor(R.color.text_white);

		if (isAll) {
			cocoTabButton.setBackgroundResource(R.drawable.friend_top_tab1);
			cocoTabButton.setTextColor(activeColor);
			allTabButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
			allTabButton.setTextColor(normalColor);
		} else {
			cocoTabButton
					.setBackgroundResource(R.drawable.friend_top_tab1_on);
			cocoTabButton.setTextColor(normalColor);
			allTabButton.setBackgroundResource(R.drawable.friend_top_tab2);
			allTabButton.setTextColor(activeColor);
		}
	}

	private void showFriendPhoto(Friend friend) {
		byte[] headBuff = friend.getPhoto(this);
		if (headBuff != null) {
			final Bitmap headBmp = BitmapFactory.decodeByteArray(headBuff, 0,
					headBuff.length);

			// The bitmap is set through post, so it is applied on the view's UI queue.
			headerIcon.post(new Runnable() {
				public void run() {
					headerIcon.setImageBitmap(headBmp);
				}
			});
		}
	}

	private boolean containsNumber(String[] contactPns, String itemsNumber) {
		// A null number array or a null record number means no match. The record number goes
		// through the same extractDigits as each contactPns entry, so a match needs both
		// normalized forms to be exactly equal.
		if ((null == contactPns) || (null == itemsNumber)) {
			return false;
		} else {
			itemsNumber = PhoneNumberHelper.extractDigits(itemsNumber);
			for (int i = 0; i < contactPns.length; i++) {
				if (itemsNumber.equals(contactPns[i])) {
					return true;
				}
			}
		}
		return false;
	}

	private void loadLocalLogs() {
		new Thread(new Runnable() {
			// The thread's only work is to post message 1, which marks the local side as loaded.
			public void run() {
				uiHandler.sendEmptyMessage(1);
			}
		}).start();
	}

	private void loadRemoteLogs() {
		new Thread(new Runnable() {
			public void run() {
				// Remote records load off the UI thread. Message 2 is sent only after this call
				// returns. A friend's log keeps his VoIP records (state 1), which the latest-only
				// read of a contact's log leaves out.
				remoteLogs.loadNewRecords(CallLogActivity.this, 0 == kexinId);

				uiHandler.sendEmptyMessage(2);
			}
		}).start();
	}

	/**
	 * Called from uiHandler and from dialog buttons, all on the main thread; message 3 then
	 * updates the views on a later turn of the queue.
	 */
	private void refreshLogs() {
		loadContactLogs();
		mergeAllLogs();
		uiHandler.sendEmptyMessage(3);
	}

	/**
	 * Local records come first, then remote ones, and Collections.sort orders them all by
	 * CallRecord's natural order. The values Declined, Unanswered and missed are replaced by
	 * localized strings on the records themselves, so a record seen again already holds the
	 * localized text and no longer matches. Any exception is logged and swallowed, which leaves
	 * allLogs with whatever was added before it.
	 */
	private void mergeAllLogs() {
		try {
			allLogs.clear();
			Iterator<CallRecord> itLocal = localLogs.iterator();
			while (itLocal.hasNext()) {
				CallRecord record = itLocal.next();
				if (record.status.equals("Declined")) {
					record.status = getString(R.string.declined);
				} else if (record.status.equals("Unanswered")) {
					record.status = getString(R.string.unanswer);
				} else if (record.status.equals("missed")) {
					record.status = getString(R.string.missed);
				}
				allLogs.add(record);
			}
			Iterator<CallRecord> itRemote = remoteLogs.iterator();
			while (itRemote.hasNext()) {
				CallRecord record = itRemote.next();
				if (record.status.equals("Declined")) {
					record.status = getString(R.string.declined);
				} else if (record.status.equals("Unanswered")) {
					record.status = getString(R.string.unanswer);
				} else if (record.status.equals("missed")) {
					record.status = getString(R.string.missed);
				}
				allLogs.add(record);
			}
			Collections.sort(allLogs);
		} catch (Exception e) {
			Logger.logInfo("CallLogActivity", "getAll(all)-exception:"
					+ e.toString());
		}
	}

	private void loadContactLogs() {
		contactLogs.clear();
		Iterator<CallRecord> it;
		// A friend's list takes remote records whose friendId matches, whose state is 1 and whose
		// mediaType equals the current user id.
		if (kexinId > 0) {
			it = remoteLogs.iterator();
			while (it.hasNext()) {
				CallRecord record = it.next();
				if ((record.friendId == kexinId) && (record.state == 1)
						&& (record.mediaType == userSession
								.getCurrentUserId())) {
					contactLogs.add(record);
				}
			}
		} else if (isHidden) {
			// A hidden contact's list takes remote records whose groupId equals contactId or whose
			// displayName equals contactName.
			it = remoteLogs.iterator();
			while (it.hasNext()) {
				CallRecord record = it.next();
				if ((record.groupId == contactId)
						|| (contactName.equals(record.displayName))) {
					contactLogs.add(record);
				}
			}
		} else {
			// For a plain contact, each address-book number is normalized once here; contactPns
			// stays null when the contact has no numbers, and containsNumber treats that as no
			// match.
			String[] contactPns = null;
			ArrayList<String> pnList = SystemContacts.getPhoneNumbers(this,
					contactId);
			if (!((pnList == null) || pnList.isEmpty())) {
				contactPns = new String[pnList.size()];
				for (int i = 0; i < contactPns.length; i++) {
					contactPns[i] = PhoneNumberHelper.extractDigits(pnList
							.get(i));
				}

			}

			// Local records match on groupId, on name, or on any of the contact's numbers.
			it = localLogs.iterator();
			while (it.hasNext()) {
				CallRecord record = it.next();
				if ((record.groupId == contactId)
						|| (contactName.equals(record.displayName))
						|| (containsNumber(contactPns, record.phoneNumber))) {
					contactLogs.add(record);
				}
			}
		}
		// Sorted by the same natural order as allLogs.
		Collections.sort(contactLogs);
	}

	private void deleteCallRecord(final long callId) {
	}

	/**
	 * Type 1 clears the user's remote records, type 2 deletes the long-pressed record and type 3
	 * clears this person's records; any other value shows nothing. Each confirm button ends with
	 * refreshLogs so the lists and adapters reflect the change.
	 */
	private void showClearDialog(final int type) {
		MessageDialog dialog = null;
		switch (type) {
		case 1:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.clear_call_history_title);
			dialog.setMessage(R.string.clear_call_history_message);
			dialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							remoteLogs
									.clearUserRecords(CallLogActivity.this);

							refreshLogs();
						}
					}
					);
			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			dialog.show();
			break;
		case 2:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.clear_call_history_title);
			dialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_one);
			dialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							CallRecord callRecord = null;
							if (showAll) {
								// In the all list, positions map straight to allLogs indexes, and
								// an out-of-range position makes the button do nothing.
								if (selectedPosition < 0
										|| selectedPosition >= allLogs.size()) {
									return;
								}
								callRecord = allLogs.get(selectedPosition);
							} else {
								// The contact list has a header view at position 0
								if (selectedPosition - 1 < 0
										|| selectedPosition - 1 >= allLogs
												.size()) {
									return;
								}
								// For example, a long press at position 3 of the contact list
								// selects contactLogs index 2.
								callRecord = contactLogs
										.get(selectedPosition - 1);
							}
							// Records with state 1 or a nonzero visible flag are removed from the
							// remote list; the others go to deleteCallRecord.
							if (callRecord.state == 1
									|| callRecord.visible != 0) {
								remoteLogs.removeById(callRecord.callId, CallLogActivity.this);
							} else {
								deleteCallRecord(callRecord.callId);
							}
							
							refreshLogs();
						}
					}
					);
			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			dialog.show();
			break;
		case 3:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.clear_call_history_title);
			dialog.setMessage(R.string.are_you_sure_you_want_to_clear_call_history_with_this_person);
			dialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A friend's records are removed by kexinId and a hidden contact's
							// records by contactId as group; for a plain contact neither branch
							// runs and only the refresh happens.
							if (kexinId > 0) {
								remoteLogs.removeByFriend(kexinId,
										CallLogActivity.this);
							} else if (isHidden) {
								remoteLogs.removeByGroup(contactId,
										CallLogActivity.this);
							}

							refreshLogs();
						}
					}
					);
			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Resetting the flags lets the loads started by the next onResume trigger a new refresh.
		refreshPending = false;
		localLoaded = false;
		remoteLoaded = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The dialog is dismissed only if it is still showing, and the field is cleared only in
		// that case.
		if (loadingDialog5 != null) {
			if (loadingDialog5.isShowing()) {
				loadingDialog5.dismiss();
				loadingDialog5 = null;
			}
		}
	}

}
