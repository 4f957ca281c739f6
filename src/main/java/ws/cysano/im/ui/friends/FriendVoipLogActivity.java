/*
 * Shows the call history for one friend (nonzero kexinId) or one phone contact, with a header and
 * buttons to call or chat. onCreate builds the views, reads the intent extras, then starts a
 * background thread that loads a fresh CallRecordList and posts it to the handler. The handler
 * swaps in that cache, filters it into callLogs, then posts a second message that hands callLogs
 * to the adapter and hides the loading dialog. Single deletes and the clear-all dialog update
 * callLogCache, callLogs and the adapter together. A receiver registered in registerListeners
 * reloads on the update action and is unregistered in onDestroy.
 */
package ws.cysano.im.ui.friends;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.CallLogDao;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.callhistory.CallRecordList;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.choosefriend.CallLogAdapter;
import app.ui.dialog.MessageDialog;
import app.util.AsyncImageLoader;
import app.util.ClickDebounce;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.ContactsDetailsShowActivity1;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

public class FriendVoipLogActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		SwipeMenuListView.OnMenuItemClickListener {

	/**
	 * Tapping any row starts a call; swiping shows a single delete item.
	 */
	public SwipeMenuListView callHistoryList;
	public RelativeLayout dialLayout;// 通话
	public RelativeLayout smsLayout;// 聊天

	public ImageView avatarImage;// 好友头像

	public TextView nameText;
	public TextView idText;
	public long kexinId;// 非0时为好友的通话记录，否则为联系人的通话记录
	public long contactId;
	public String contactName;// 联系人名字
	public long photoId; // 联系人头像Id
	public String friendName;
	/**
	 * Set only in friend mode; in contact mode it stays null, so startCall and openChat do
	 * nothing.
	 */
	public Friend friend;

	public ContactList contactManager;
	public boolean isHidden;// 是否是隐藏的联系人
	public CallLogAdapter adapter; // 通话记录Adapter
	public LoadingDialog loadingDialog11;// 加载通话记录时的进度条

	/**
	 * Must stay index-aligned with the adapter, because deleteCallLog removes the same position
	 * from both.
	 */
	public List<CallRecord> callLogs; // 传递给adapter的List

	public final int logTypeFirst = 0x01;
	/**
	 * Message that carries a freshly loaded CallRecordList from the loader thread to the main
	 * thread.
	 */
	public final int logTypeSecond = 0x02;
	/**
	 * Message that publishes the filtered callLogs to the adapter and ends the loading state.
	 */
	public final int logTypeThird = 0x03;

	public final int dialogTypeFirst = 0x01;
	/**
	 * Asks before deleting the single record at the given position.
	 */
	public final int dialogTypeSecond = 0x02;
	/**
	 * Asks before clearing the whole history shown on this screen, then closes the screen.
	 */
	public final int dialogTypeThird = 0x03;

	public UserSession accountManager; // 账户信息

	public ContactPhotoLoader photoLoader;
	public ImageLoader contactPhotoLoader;

	/**
	 * Replaced as a whole each time a background load completes; deletions go through it by record
	 * id or friend id.
	 */
	public CallRecordList callLogCache = null; // 通话记录缓存
	/**
	 * The title-bar clear button; updateEmptyView hides it while the list is empty.
	 */
	public RelativeLayout clearButtonLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.friend_voip_call_history);
		setCommonTitle(getString(R.string.info));

		// initViews must run before initData, which writes into those views. registerListeners
		// runs even when initData has finished the activity early, so the receiver is always
		// registered and can be unregistered in onDestroy.
		initViews();
		initData();
		registerListeners();
	}

	public final void initViews() {
		clearButtonLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
		clearButtonLayout.setVisibility(View.VISIBLE);
		TextView tvClear = (TextView) findViewById(R.id.common_title_right_tv);
		tvClear.setText(getString(R.string.private_btn_clear));
		callHistoryList = (SwipeMenuListView) findViewById(R.id.call_history_current_listView);

		avatarImage = (ImageView) findViewById(R.id.friend_info_add_photo_img);
		nameText = (TextView) findViewById(R.id.friend_info_fullname_textview);
		idText = (TextView) findViewById(R.id.friend_info_kexin_id_text);

		// 通话
		dialLayout = (RelativeLayout) findViewById(R.id.friends_child_dial_rl);
		// 信息
		smsLayout = (RelativeLayout) findViewById(R.id.friends_child_sms_rl);

		loadingDialog11 = new LoadingDialog(this);
		loadingDialog11.setMessage(this.getString(R.string.loading));
		// Not cancelable, so it stays up until the logTypeThird message dismisses it.
		loadingDialog11.setCancelable(false);
	}

	public final void initData() {
		accountManager = UserSession.getOrCreate(this);
		contactManager = accountManager.getActiveContacts();

		callLogs = new ArrayList<CallRecord>();
		callLogCache = new CallRecordList();

		adapter = new CallLogAdapter(this);
		callHistoryList.setAdapter(adapter);
		callHistoryList.setDivider(null);
		Intent intent = getIntent();
		// With no intent, kexinId and contactId both stay 0, and the load keeps only records whose
		// groupId is 0.
		if (intent != null) {

			photoLoader = new ContactPhotoLoader(this, R.drawable.contact_friend_bg);
			kexinId = intent.getLongExtra("kexinId", 0L);
			if (kexinId == 0) {
				contactId = intent.getLongExtra("contactId", 0L);
				contactName = intent.getStringExtra("contactName");
				nameText.setText(contactName);
				isHidden = intent.getBooleanExtra("isHidden", false);

				photoId = intent.getLongExtra("photoId", 0L);

				// A hidden contact's photo is read from the disk cache keyed by contactId. The
				// contact is cleared locally and is dropped from the list only when both groupId
				// and flags are 0. RESULT_OK tells the caller that something changed.
				if (isHidden) {
					contactPhotoLoader = new ImageLoader(this, R.drawable.contact_friend_bg);
					contactPhotoLoader.setImageWithDiskCache(avatarImage, contactId);
					idText.setText(R.string.call_history_type_security);

					Contact contact = contactManager.getById(contactId);
					if (contact != null) {
						contact.clearLocal(this);

						if (contact.groupId == 0 && contact.flags == 0) {
							contactManager.removeById(contactId);
						}
					}
					setResult(RESULT_OK);
				} else {
					photoLoader.requestPhoto(avatarImage, photoId);
				}
			} else {
				// If the friend is no longer in the list, the screen closes and the return also
				// skips the load and the swipe menu setup.
				friend = accountManager.getOwnFriends().findByKexinId(kexinId);
				if (friend == null) {
					finish();
					return;
				}
				friendName = friend.getName();
				// Both header texts are set only for a non-empty name; otherwise they keep their
				// layout defaults.
				if (friendName != null && !friendName.equals("")) {
					nameText.setText(friendName);
					idText.setText(R.string.call_history_type_security);
				}

				// Unread calls are marked read in the database, the in-memory counter is zeroed,
				// and the bottom badge is told to refresh.
				if (friend.unConCall > 0) {
					CallLogDao.markReadByKId(this, friend.kID);
					friend.unConCall = 0;
					sendUpdateBroadcast();
					setResult(RESULT_OK);
				}

				// 使用自定义的ImageLoader取好友的头像
				loadFriendAvatar(friend);
			}
		}
		// Shown before the thread starts, so it covers the whole load until the handler dismisses
		// it.
		showLoadingDialog4();
		loadCallHistoryInBackground();
		initSwipeMenu();
	}

	// 读取通话记录放到后台线程中读
	public final void loadCallHistoryInBackground() {
		// A new cache is filled off the main thread and handed over through logTypeSecond.
		// Filtering and adapter updates then run on the main thread through the handler.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A new list is filled instead of callLogCache, so the instance the main thread is
				// iterating is never changed from this thread. Overlapping loads each post their
				// own result, and the last one handled wins.
				CallRecordList freshCache = new CallRecordList();
				freshCache.appendRecords(FriendVoipLogActivity.this);
				handler.obtainMessage(logTypeSecond, freshCache).sendToTarget();
			}
		});
		thread.start();
	}

	public final void registerListeners() {
		dialLayout.setOnClickListener(this);
		smsLayout.setOnClickListener(this);
		avatarImage.setOnClickListener(this);
		callHistoryList.setOnMenuItemClickListener(this);
		callHistoryList.setOnItemClickListener(this);

		IntentFilter intentFilter = new IntentFilter(
				"ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY");
		registerReceiver(updateReceiver, intentFilter);
	}

	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each matching broadcast starts another background load.
			if (action.equals("ws.cysano.im.model.constant.ACTION_UPDATE_VOIP_CALL_HISTORY")) {
				loadCallHistoryInBackground();
			}
		}
	};

	@Override
	public void onClick(View view) {
		// A second click that follows too quickly is ignored.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (view.getId()) {
		case R.id.common_title_right_tv_rl:
			// Clear-all dialog; the position argument is not used for this type.
			showClearDialog(dialogTypeThird, 0);
			break;
		case R.id.common_title_back_rl:
			this.finish();
			break;
		case R.id.friend_info_add_photo_img:
		case R.id.friend_info_id_layout:
			// Friend mode looks the friend up again by kexinId; contact mode opens contact details
			// with contactId, and isHidden goes under the "contacts_from" extra.
			if (kexinId > 0) {
				openFriendDetails(accountManager.getOwnFriends().findByKexinId(kexinId));
			} else {
				Intent intent = new Intent(FriendVoipLogActivity.this, ContactsDetailsShowActivity1.class);
				intent.putExtra("from_friend_activity", false);
				intent.putExtra("contacts_id", contactId);
				intent.putExtra("contacts_from", isHidden);
				startActivity(intent);
			}
			break;

		// In contact mode both actions are no-ops, because kexinId is 0 and friend is null.
		case R.id.friends_child_dial_rl:
			startCall(friend);
			break;

		case R.id.friends_child_sms_rl:
			openChat(friend);
			break;
		}
	}

	public final void showClearDialog(int dialogType, final int position) {
		switch (dialogType) {
		case dialogTypeFirst:
			break;
		case dialogTypeSecond:
			MessageDialog dialog = new MessageDialog(FriendVoipLogActivity.this);
			dialog.setTitle(R.string.clear_call_history_title);
			dialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_one);
			dialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteCallLog(position);
						}
					});
			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			dialog.show();
			break;
		case dialogTypeThird:
			MessageDialog clearDialog = new MessageDialog(FriendVoipLogActivity.this);
			clearDialog.setTitle(R.string.clear_call_history_title);
			clearDialog.setMessage(R.string.are_you_sure_you_want_to_clear_call_history_with_this_person);
			clearDialog.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stored records are removed only in friend mode. In contact mode only
							// the lists on screen are emptied before the screen closes.
							if (kexinId > 0) {
								callLogCache.removeByFriend(kexinId, FriendVoipLogActivity.this);
							}
							callLogs.clear();
							adapter.clearLogs();
							updateEmptyView(callLogs);
							setResult(RESULT_OK);
							finish();
						}
					});
			clearDialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			clearDialog.show();
			break;
		}
	}

	public final void openFriendDetails(Friend friend) {
		Intent intent = new Intent(FriendVoipLogActivity.this, FriendDetailsActivity.class);
		// With a null friend, nothing is started.
		if (friend != null) {
			intent.putExtra("friendUserId", friend.userId);
			startActivity(intent);
		}
	}

	public final void openContactDetails(Friend contactDetailsFriend) {
		if (contactDetailsFriend == null) {
			return;
		}
		Intent intent = new Intent(FriendVoipLogActivity.this, ContactsDetailsShowActivity1.class);
		intent.putExtra("from_friend_activity", false);
		intent.putExtra("contacts_id", contactDetailsFriend.contactsId);
		intent.putExtra("contacts_from", contactDetailsFriend.isHidden);
		startActivity(intent);
	}

	public final void openChat(Friend chatFriend) {
		if (kexinId > 0 && chatFriend != null) {
			PhoneCallUtil.openGroupChat(FriendVoipLogActivity.this, chatFriend.userId);
		}
	}

	public final void startCall(Friend callFriend) {
		if (kexinId > 0 && callFriend != null) {
			PhoneCallUtil.callFriend(FriendVoipLogActivity.this, callFriend, friendName);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pending load and publish messages are removed so they are not handled after the activity
		// is destroyed.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		dismissLoadingDialog4();
		try {
			handler.removeMessages(logTypeSecond);
			handler.removeMessages(logTypeThird);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during construction on the main thread, so both messages are handled on the UI
	 * thread, where touching the adapter and views is allowed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case logTypeSecond:
				// The new cache replaces the old one before filtering, so deletions made earlier
				// against the old cache are seen only if the loader read them back.
				callLogCache = (CallRecordList) msg.obj;
				refreshList();
				break;
			case logTypeThird:
				adapter.setLogs(callLogs);
				dismissLoadingDialog4();

				updateEmptyView(callLogs);
				break;
			}
		}
	};

	public final void updateEmptyView(List<CallRecord> callLogs) {
		if (callLogs.isEmpty()) {
			// INVISIBLE keeps the button's space in the title bar, so the title does not shift.
			clearButtonLayout.setVisibility(View.INVISIBLE);
		} else {
			clearButtonLayout.setVisibility(View.VISIBLE);
		}
	}

	public final void refreshList() {
		queryCallLogs();
		// The adapter update is queued rather than done directly, so it runs in a later pass of
		// the handler.
		handler.sendEmptyMessage(logTypeThird);
	}

	/**
	 * The position comes from the swipe menu or the single-delete dialog. The record is read from
	 * the adapter and removed from the cache by callId, then the same index is removed from
	 * callLogs and the adapter. For example, deleting position 0 of a one-record list leaves a
	 * count of 0, so the screen closes with RESULT_OK.
	 */
	public final void deleteCallLog(int position) {
		if (adapter.isEmpty()) {
			return;
		}
		CallRecord log = adapter.getItem(position);

		if (log == null) {
			return;
		}
		callLogCache.removeById(log.callId, this);

		callLogs.remove(position);

		adapter.removeLog(position);

		updateEmptyView(callLogs);

		if (adapter.getCount() == 0) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Rebuilds callLogs from the cache. With a kexinId, only records for that friend with state 1
	 * are kept; otherwise only records for the contact (groupId holds the contactId) with state 0
	 * are kept. Both cases also require mediaType to equal the current user id. The result is
	 * sorted by CallRecord's natural order.
	 */
	public final void queryCallLogs() {
		callLogs.clear();
		if (kexinId > 0) {
			for (CallRecord log : callLogCache) {
				if (log != null && log.friendId == kexinId && log.state == 1 && (log.mediaType == accountManager.getCurrentUserId())) {
					callLogs.add(log);
				}
			}
		} else {
			for (CallRecord log : callLogCache) {
				if (log != null && log.groupId == contactId && log.state == 0 && (log.mediaType == accountManager.getCurrentUserId())) {
					callLogs.add(log);
				}
			}
		}

		Collections.sort(callLogs);
	}

	public final void dismissLoadingDialog4() {
		// The dialog is dismissed whenever it is showing, also while the activity is closing.
		if (loadingDialog11 != null && loadingDialog11.isShowing()) {
			loadingDialog11.dismiss();
		}
	}

	public final void showLoadingDialog4() {
		if (loadingDialog11 != null && !loadingDialog11.isShowing()
				&& !isFinishing()) {
			loadingDialog11.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public final void sendUpdateBroadcast() {
		Intent intent = new Intent(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT);
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Every row gets one delete item at index 0, which onMenuItemClick matches.
	 */
	public final void initSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());

				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));

				deleteItem.setWidth(dpToPx(90));

				deleteItem.setTitle(getString(R.string.array_delete));

				deleteItem.setTitleSize(15);

				deleteItem.setBold(true);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};

		callHistoryList.setMenuCreator(creator);
	}

	public final int dpToPx(int dp) {
		// The value is scaled by the screen density and truncated by the cast; at density 2.0, 90
		// dp gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		if (index == 0) { // delete

			deleteCallLog(position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position is ignored; any row calls the friend, and in contact mode nothing
		// happens.
		startCall(friend);
	}

	public final void loadFriendAvatar(Friend friend) {
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader(
				this, R.drawable.contact_friend_bg);
		// The friend's phoId is the key the loader uses to fetch the avatar, with
		// contact_friend_bg as the fallback.
		long phoId = friend.phoId;
		asyncImageLoader.displayImage(avatarImage, phoId);
	}

}
