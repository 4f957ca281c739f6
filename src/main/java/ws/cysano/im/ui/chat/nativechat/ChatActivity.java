/*
 * Shows the chat overview list: one row per chat group, built from the local message tables, plus
 * a pinned or sorted secretary row keyed as group -1. Lifecycle sets the order of calls: onCreate
 * wires views, the client instance and broadcast receivers; onStart binds the core service;
 * onResume loads the account, registers callbacks and fills the list; onStop unbinds; onDestroy
 * unregisters. Broadcasts, service callbacks and deletions rebuild the list by posting what=1 to
 * the shared handler. That handler also drives the connection banner, select-mode counting and the
 * search header. Long presses open delete or call dialogs, and the camera path saves a photo and
 * forwards it to a friend chooser and then a chat.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SecretaryDao;
import app.telvivex.db.SettingTable;
import app.call.intercept.BroadcastSender;
import app.call.intercept.Callback;
import app.call.intercept.ShakeLockouter;
import app.session.ActivityStack;
import app.session.FileLog;
import app.session.UserSession;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import app.chat.groupsync.BlockMessageSync;
import app.friends.MessageRecord;
import app.call.media.CallPlusManager;
import app.chat.listview.adapter.MessageListAdapter;
import app.common.im.ui.chat.init.ChatSetup;
import app.message.secure.MediaPaths;
import app.notify.NotificationCanceller;
import app.briveto.codec.PhoneNumberUtils;
import app.chat.secretary.SecretaryMessage;
import app.chat.secretary.SecretaryMessageInitializer;
import app.chat.groupsend.SendMsgUtil;
import app.chat.util.DateTimeUtils;
import app.chat.util.PhotoUtil;
import app.ui.dialog.MessageDialog;
import app.guide.pager.TelviVexGuideController;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageChooseContactsActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * The touch listener it implements always returns false, so touches are never consumed here; click
 * handling is all in onClick.
 */
public class ChatActivity extends BaseActivity implements OnClickListener,
		OnTouchListener {
	public ImageView blankImageView;
	public TextView timeText;
	public TextView countText;
	public TextView messageText;
	public Button firstInfoButton;
	public RelativeLayout firstItemLayout;
	public LinearLayout sendReceiveLayout;
	/**
	 * Replaced on every reload: last message per group, then the no-soft-delete group messages
	 * appended, then the secretary row inserted and the whole list sorted.
	 */
	public List<ChatGroupMessageItem> chatList;
	/**
	 * Keyed by ChatGroup.id, with -1 standing for the secretary row; deleteSelectedMessages and
	 * the select-mode count both iterate its keys.
	 */
	public ConcurrentHashMap<Integer, ChatGroupMessageItem> selectedMessages;
	public RelativeLayout connectingLayout;
	public TextView connectingTitle;
	public ProgressBar connectingBar;
	public Button cameraButton;// camera
	public Button writeButton;
	public LinearLayout cameraBtnLayout;
	public LinearLayout writeBtnLayout;
	public RelativeLayout firstRelativeLayout, noFirstRelativeLayout;
	public RelativeLayout setMasterPasswordLayout, firstInfoLayout,
			deleteButtonLayout;
	public Button deactivatedActivationButton;// suspension
	public TextView deleteText, deleteCountText;
	public RelativeLayout deactivatedLayout;// suspension
	public StretchListView listView;// listview
	public RelativeLayout messagesControl;
	public GridView gridView;
	public Jucore jucore;
	public IClientInstance clientInstance;
	public MyClientInstCallback clientCallback;
	public UserSession session;
	public UserProfile chatPolicy;
	public FileRecord currentAccount;
	public ArrayList<AlbumData> albumDatas;
	public AlertDialog alertDialog;
	public RelativeLayout searchLayout;
	/**
	 * Filled from the userId extra of the deactivation broadcast, only when that broadcast carries
	 * extras.
	 */
	public long targetUserId; // suspend behavior
	/**
	 * While true, item clicks toggle checkboxes instead of opening chats, and long clicks are
	 * ignored; many paths reset it to false.
	 */
	public boolean selectMode = false;
	public boolean searchMode = false;
	public boolean dataChanged = false;
	public String searchContent;
	/**
	 * Handled exactly like what 100000, by recomputing the connection banner; registerCallbacks
	 * posts it 5 seconds after each resume.
	 */
	public final int refreshMessageWhat = 555819300;
	/**
	 * Unread counts per group id from the message table, with the secretary count stored under key
	 * -1 by updateSecretaryUnreadCount.
	 */
	public HashMap<Integer, Integer> unreadCounts;
	public MessageDialog networkErrorDialog;// Connecting...
	/**
	 * Cleared for 2 seconds after ChatListViewActivity returns RESULT_OK for request 1; handler
	 * what 6 sets it back, and onClick ignores camera presses meanwhile.
	 */
	public boolean canTakePhoto = true;
	public MessageListAdapter adapter;// Message item list adapter
	// camera start
	public TextView sentButton, receivedButton;// Sent & Received boxes
	/**
	 * Returned by PhotoUtil.launchCamera and read again in onActivityResult and onPhotoTaken; a
	 * null value makes a camera result be ignored.
	 */
	public MediaPaths capturedPhoto = null;
	/**
	 * Set to the session user id in initListView and copied into AlbumData.flag, which
	 * updateAlbumPhotoCount uses to look up the album.
	 */
	public int capturedPhotoId = 0;
	/**
	 * Both sides are filled by initScreenSize and handed to PhotoUtil.savePhotoAndScan as long
	 * side then short side.
	 */
	public int screenShortSide = 0;
	public int screenLongSide = 0;
	public View headView;
	public RelativeLayout guideNoSupportLayout;
	public RelativeLayout outerLayout;
	public RelativeLayout guideLayout;// Private number feature guide
	public TelviVexGuideController guideHelper;

	// camera end

	public boolean firstLoad = true;
	/**
	 * Created during activity construction, so it binds to the main thread's Looper and every case
	 * below runs on the UI thread, where touching views is allowed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 6:
				canTakePhoto = true;
				break;
			// In search mode only the search query result is shown; unread counts, the secretary
			// row and the layout switch are left as they were.
			case 1: // message process Done
				if (searchMode) {
					chatList = ChatGroupMessageTableOperation.querySearchItems(ChatActivity.this, searchContent);
					adapter.setItems(chatList);
					adapter.notifyDataSetChanged();
				} else {
					// currentAccount is first set in onResume, so a refresh that arrives before
					// then is dropped instead of failing on recordId.
					if (currentAccount == null) {
						return;
					}
					chatList = ChatGroupMessageTableOperation.getLastMessagePerGroup(getApplicationContext());
					List<ChatGroupMessageItem> keyMessages = ChatGroupMessageTableOperation.getNoSoftDeleteGroupLastMessages(getApplicationContext());
					// The two query results are concatenated as-is; no duplicate check is made
					// here.
					chatList.addAll(keyMessages);
					ChatGroupMessageList messages = new ChatGroupMessageList();
					messages.markMessagesRead(ChatActivity.this, currentAccount.recordId);
					unreadCounts = ChatGroupMessageTableOperation.queryUnreadCounts(ChatActivity.this);
					adapter.setUnreadCounts(unreadCounts);
					addSecretaryMessage();// add secretary message in message list
					// A reload can change which rows exist, so any selection is dropped, the
					// delete button reset to its disabled look, and the badge counters told to
					// update.
					if (selectMode) {
						// leave select mode after the list changed
						adapter.setSelectedItems(new ConcurrentHashMap<Integer, ChatGroupMessageItem>());
						deleteCountText.setText("(0)");
						updateDeleteButton(0);
						BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, ChatActivity.this);
						BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, ChatActivity.this);
					}
					// Runs before the adapter gets the new list because it only reads chatList
					// size and the first row to pick between guide, secretary-only and normal
					// layouts.
					updateLayout();
					adapter.setMessageList(messages);
					adapter.setItems(chatList);
					adapter.notifyDataSetChanged();
				}
				break;
			case 100000:
				updateConnectState(getConnectState());
				break;
			case refreshMessageWhat:
				updateConnectState(getConnectState());
				break;
			// Counts keys whose value can still be read, so an entry removed while the keys are
			// walked is not counted; the total drives both the button style and the "(n)" text.
			case 3: // select mode
				selectedMessages = adapter.getSelectedItems();
				int count = 0;
				Iterator<Integer> keyIterator = selectedMessages.keySet().iterator();
				while (keyIterator.hasNext()) {
					int key = keyIterator.next();
					if (selectedMessages.get(key) != null) {
						count++;
					}
				}
				updateDeleteButton(count);
				deleteCountText.setText("(" + count + ")");
				break;
			case 4: // searchLayout show
				showSearchHeader();
				break;
			case 5: // searchLayout hide
				hideSearchHeader();
				break;
			}
		}
	};

	/**
	 * A count of zero makes the delete area unclickable, greys it and writes "(0)"; any other
	 * count only restores the active colours, leaving the number text to the caller.
	 */
	public final void updateDeleteButton(int count) {
		if (count == 0) {
			deleteButtonLayout.setClickable(false);
			deleteButtonLayout
					.setBackgroundResource(R.drawable.chat_bt_delete_no);
			deleteText
					.setTextColor(getResources().getColor(
							R.color.chat_delete_forward_text_no));
			deleteCountText.setTextColor(getResources().getColor(
					R.color.chat_delete_forward_text_no));
			deleteCountText.setText("(0)");
		} else {
			deleteButtonLayout.setClickable(true);
			deleteButtonLayout.setBackgroundResource(R.drawable.chat_bt_delete);
			deleteText.setTextColor(getResources().getColor(
					R.color.chat_delete_forward_text));
			deleteCountText.setTextColor(getResources().getColor(
					R.color.chat_delete_forward_text));
		}
	}

	/**
	 * For each selected key, -1 clears the whole secretary table; any other key cancels the
	 * group's notification, notifies the server, then removes the group row and its messages. The
	 * selection is emptied and a reload queued at the end.
	 */
	public final void deleteSelectedMessages() {
		NotificationCanceller notifier = new NotificationCanceller();
		ConcurrentHashMap<Integer, ChatGroupMessageItem> selectedMessages = adapter
				.getSelectedItems();
		Iterator<Integer> entries = selectedMessages.keySet().iterator();
		while (entries.hasNext()) {
			int key = entries.next();
			if (-1 == key) {
				// secretary item
				SecretaryDao.deleteAll(ChatActivity.this);
				continue;
			}

			ChatGroupMessageItem value = selectedMessages.get(key);
			// A groupId or groupOwnerId that is not a number only skips cancelling the
			// notification; the group is still deleted below.
			try {
				notifier.cancelNotification(ChatActivity.this,
						value.group.groupType, Long.parseLong(value.group.groupId),
						Long.parseLong(value.group.groupOwnerId));
			} catch (NumberFormatException e1) {
				Logger.logInfo("MessageActivity",
						"number format exception groupId = "
								+ value.group.groupId + " groupOwnerId = "
								+ value.group.groupOwnerId + " type = "
								+ value.group.groupType);
			}
			// Must run before the two table deletes, because sendBlockMessages reads the group row
			// and its messages from those same tables.
			sendBlockMessages(key);
			ChatGroupTable.deleteGroup(key, this);
			ChatGroupMessageTableOperation.deleteByGroup(key, this);
		}
		adapter.setSelectedItems(new ConcurrentHashMap<Integer, ChatGroupMessageItem>());
		sendRefreshMessage();
	}

	/**
	 * One receiver registered under several filters; each branch reloads the list, updates only
	 * the banner, locks the write buttons, or switches the guide.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (BroadcastSender.ACTION_UPDATE_MSG
					.equals(intent.getAction())
					|| "action_update_secretary".equals(intent.getAction())) {
				refreshMessages();
			} else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(intent
					.getAction())) {
				FileLog.write("ChatActivity  recevice  UPDATE_FRIENDS_DATA BroadcastReceiver");

				Bundle bundle = intent.getExtras();
				// Friend data changes reload the list only when the sender marks them as a
				// deletion through the isDelete extra.
				if (bundle != null && bundle.getBoolean("isDelete")) {
					refreshMessages();
				}
			} else if (BroadcastSender.ACTION_BE_DEACTIVATED.equals(intent
					.getAction())) {
				Logger.logInfo("MessageActivity",
						"---------------------be deactivate---------------");
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					targetUserId = bundle.getLong("userId");
				}
				// Makes the write and camera controls unclickable until onResume restores them for
				// a non-suspended profile.
				disableWriteButtons();
			} else if (BroadcastSender.ACTION_DELETE_CIRCLE
					.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					long circleId = bundle.getLong("circleId");
					refreshMessages();
				}

			} else if (BroadcastSender.ACTION_DELETE_INVITATE_MSG
					.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				long deleteId = bundle.getLong("id");
				refreshMessages();
			} else if (BroadcastSender.ACTION_CONNECT_STATE
					.equals(intent.getAction())) { // Only update connecting status, do not reload messages.
				int state = getConnectState();
				updateConnectState(state);
			} else if ("action_guide_page_chat_view_change".equals(intent.getAction())) {
				// for guide page, change messages layout view
				boolean isGuide = false;
				// The value is always false here, so this broadcast only ever leaves the guide and
				// shows the normal layout.
				switchGuideLayout(isGuide);
			} else if (GuideKeys.OPEN_CHOOSE_FRIEND.equals(intent.getAction())) {
				// click the write button, go to choose friend list
				if (writeButton != null) {
					// Goes through onClick, so it opens the friend chooser and leaves select mode
					// exactly as a real tap would.
					writeButton.performClick();
				}
			}
		}
	};
	/**
	 * Set only when the bound service hands back a MessagesBinder; onStop clears its listener
	 * before unbinding.
	 */
	public CMCoreService.MessagesBinder coreBinder;
	public Intent serviceIntent;
	/**
	 * A new instance is made on every onStart by initServiceConnection, and unbindCoreService
	 * releases the current one.
	 */
	public ServiceConnection serviceConnection;

	/**
	 * Unlike refreshMessages, this always queues a what=1 message, even when one is already
	 * pending; arg1 is not read by the handler.
	 */
	public final void sendRefreshMessage() {
		Message message = new Message();
		message.what = 1;
		message.arg1 = 0;
		handler.sendMessage(message);
	}

	/**
	 * When the latest secretary message is missing or has no time but the secretary table still
	 * has rows, a placeholder row with the current time and empty text is used instead. The row is
	 * inserted at index 0 and the list re-sorted, so its final place follows the item ordering,
	 * and chatList must already be non-null.
	 */
	public final void addSecretaryMessage() {
		SecretaryMessage message = SecretaryDao.getLatestMessage(this);
		if (message == null || null == message.time || "".equals(message.time)) {
			if (SecretaryDao.getCount(this) > 0) {
				SecretaryMessageInitializer sRebuilder = new SecretaryMessageInitializer();
				ChatGroupMessageItem messageItem = new ChatGroupMessageItem();
				SecretaryMessage newMessage = new SecretaryMessage(
						DateTimeUtils.currentTime(), "");
				sRebuilder.initSecretaryMessage(messageItem, newMessage);
				chatList.add(0, messageItem);
				Collections.sort(chatList);
				updateSecretaryUnreadCount();
			}
		} else {
			SecretaryMessageInitializer sRebuilder = new SecretaryMessageInitializer();
			ChatGroupMessageItem messageItem = new ChatGroupMessageItem();
			sRebuilder.initSecretaryMessage(messageItem, message);
			chatList.add(0, messageItem);
			Collections.sort(chatList);
			updateSecretaryUnreadCount();
		}
	}

	/**
	 * Does nothing if unreadCounts has not been loaded yet, so callers must query the counts first
	 * for the secretary badge to appear.
	 */
	public final void updateSecretaryUnreadCount() {
		int unreadCount = SecretaryDao.getUnreadCount(this);
		if (unreadCounts != null) {
			unreadCounts.put(-1, unreadCount);
		}
	}

	/**
	 * Closes every activity tracked by ActivityStack, then opens SetupActivity with activate=true.
	 */
	public final void startActivation() {
		ActivityStack.getInstance().finishAll();
		Intent intent = new Intent(this, SetupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("activate", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Skips posting when a what=1 message is already queued, so a burst of broadcasts leads to one
	 * reload.
	 */
	public final void refreshMessages() {
		if (!handler.hasMessages(1)) {
			handler.sendEmptyMessage(1);
		}
	}

	// camera start

	public final void initScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();

		int w = display.getWidth();
		int h = display.getHeight();

		// Check which side really is shorter/longer, don't assume it is
		// portrait or landscape.
		if (h < w) {
			screenShortSide = h;
			screenLongSide = w;
		} else {
			screenShortSide = w;
			screenLongSide = h;
		}
	}

	/**
	 * The save result is only logged; the album record and the chooser step go ahead either way.
	 * With at least one friend the chooser opens for request 9, whose result onActivityResult
	 * forwards to a chat; with none, a warning dialog is shown.
	 */
	public final void onPhotoTaken() {
		String msg = "Taking photo,then save photo isValid = ";
		boolean result = PhotoUtil.savePhotoAndScan(this,
				screenLongSide, screenShortSide, capturedPhotoId,
				capturedPhoto, false);

		msg += result;
		Logger.logInfo("MessageActivity", msg);

		AlbumData data = new AlbumData();
		data.title = capturedPhoto.avatarPath;
		data.coverWidth = 0;
		data.coverHeight = 1;
		data.sortOrder = 0;
		data.flag = capturedPhotoId;

		// Cleared first so the chooser, and later the chat, receive exactly one entry: the photo
		// just taken.
		albumDatas.clear();
		albumDatas.add(data);
		updateAlbumPhotoCount(data);
		// If no friends, must show not friends exist msg.
		if (UserSession.getInstance().getFriendList().size() > 0) {
			Intent intent = new Intent(ChatActivity.this,
					MsgChooseFriendActivity.class);
			intent.putExtra("from", "ChatActivity");
			intent.putParcelableArrayListExtra("datas", albumDatas);
			startActivityForResult(intent, 9);
		} else {
			final MessageDialog dialog = new MessageDialog(ChatActivity.this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.any_cysano_friends_photos);
			dialog.setSingleButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			dialog.show();
		}

	}

	/**
	 * Takes the first column of the first cursor row as the photo count; a null or empty cursor
	 * leaves photoCount unchanged, and the album record is inserted in every case.
	 */
	public final void updateAlbumPhotoCount(AlbumData data) {
		// Update photo number associated with album.
		Cursor cursor = AlbumDao.getPhotoAlbumCursor("1", String.valueOf(data.flag), this);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data.photoCount = cursor.getInt(0);
			}
			cursor.close();
		}

		AlbumDataTableOperation.insertAlbumData(data, this);
	}

	// camera end

	public final void sendBlockMessages(int groupId) {
		ChatGroup chatGroup = ChatGroupTable.findGroup(this, groupId);
		BlockMessageSync.syncGroupStatus(groupId);

		if (null != chatGroup) {
			int groupType = chatGroup.groupType;
			if ((9 == groupType) || (10 == groupType)) {
				return;
			}
			List<ChatGroupMessage> messages = ChatGroupMessageTableOperation.queryGroupMessages(
					this, groupId);
			List<Long> selfMessages = new ArrayList<Long>();
			HashMap<String, ArrayList<Long>> otherMessages = new HashMap<String, ArrayList<Long>>();
			for (ChatGroupMessage tmpMsg : messages) {
				if (1 == tmpMsg.isSelf) {
					selfMessages.add(tmpMsg.jucoreMsgId);
				} else {
					if (otherMessages.containsKey(tmpMsg.kexinId)) {
						otherMessages.get(tmpMsg.kexinId).add(tmpMsg.jucoreMsgId);
					} else {
						ArrayList<Long> tmpList = new ArrayList<Long>();
						tmpList.add(tmpMsg.jucoreMsgId);
						otherMessages.put(tmpMsg.kexinId, tmpList);
					}
					// Received messages of type 2 are also removed one by one through
					// deleteMessage before the server batches go out.
					if (2 == tmpMsg.messageType) {
						ChatGroupMessageTableOperation.deleteMessage(tmpMsg.jucoreMsgId, tmpMsg.kexinId, tmpMsg.isSelf, this, tmpMsg);
					}
				}
			}
			// send block message
			SendMsgUtil.sendDeleteBatches(otherMessages);
			// A non-numeric groupId only skips the sender delete; the per-sender batches were
			// already sent just above.
			try {
				SendMsgUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId),
						selfMessages, chatGroup.groupType);
			} catch (NumberFormatException e) {
				Logger.logInfo("MessageActivity",
						"number format exception groupId = " + chatGroup.groupId);
			}
		}

	}

	/**
	 * Deletes one conversation after confirmation. Unlike deleteSelectedMessages, it keeps the
	 * group row and only writes -1 into its data7 column. It also removes type 2 albums, then
	 * refreshes the list and both badge broadcasts.
	 */
	public final void showDeleteConfirmDialog(final ChatGroupMessageItem messages, String confirm) {
		MessageDialog dialog = new MessageDialog(ChatActivity.this);
		dialog.setTitle(R.string.chat_long_click_delete_msg_confirm_title);
		dialog.setMessageText(confirm);
		dialog.setPositiveButton(R.string.yes, new OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationCanceller notifier = new NotificationCanceller();
				long groupId = 0L;
				long groupOwnerId;
				// If groupId parses but groupOwnerId does not, groupId is kept and the owner falls
				// back to 0; if groupId fails, both stay 0 and the notification cancel below is
				// skipped.
				try {
					groupId = Long.parseLong(messages.group.groupId);
					groupOwnerId = Long.parseLong(messages.group.groupOwnerId);
				} catch (NumberFormatException e) {
					groupOwnerId = 0L;
				}
				if (0L != groupId || 0L != groupOwnerId) {
					notifier.cancelNotification(ChatActivity.this, messages.group.groupType, groupId, groupOwnerId);
				}
				sendBlockMessages(messages.group.id);
				ChatGroupMessageTableOperation.deleteByGroup(messages.group.id, ChatActivity.this);
				ChatGroupTable.updateColumn(ChatActivity.this, messages.group.id, -1, "data7");
				if (2 == messages.group.groupType) {
					// Uses the parsed groupId, which is 0 when parsing failed.
					AlbumDataTableOperation.deleteAlbumOfType2(groupId, ChatActivity.this);
				}
				sendRefreshMessage();
				BroadcastSender.sendBroadcast(
						BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, ChatActivity.this);

				BroadcastSender.sendBroadcast(
						BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, ChatActivity.this);

			}
		});
		dialog.setNegativeButton(R.string.no, null);
		dialog.show();
	}

	/**
	 * Unbinds through the application context, the same context bindCoreService binds with.
	 */
	public final void unbindCoreService() {
		if (serviceConnection != null) {
			getApplicationContext().unbindService(serviceConnection);
		}
	}

	/**
	 * Only clickability changes; the buttons stay visible, and onResume turns them back on when
	 * the profile is not suspended.
	 */
	public final void disableWriteButtons() {
		writeButton.setClickable(false);
		cameraButton.setClickable(false);
		cameraBtnLayout.setClickable(false);
		writeBtnLayout.setClickable(false);
	}

	/**
	 * Requires initServiceConnection to have run first, which onStart guarantees by calling it
	 * just before this.
	 */
	public final void bindCoreService() {
		if (serviceIntent != null && serviceConnection != null) {
			getApplicationContext().bindService(serviceIntent,
					serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not initialized, no layout, views or receivers are set up; onDestroy
		// checks the same flag so it does not unregister a receiver that was never registered.
		if (!super.isAppInitialized())
			return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messages);
		session = UserSession.getInstance(this);
		// Views come before registerReceivers because every receiver branch touches views or the
		// handler that updates them.
		initViews();
		initJucore();
		registerReceivers();
		ChatSetup.init();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Recomputes both sides so a photo taken after rotation is saved with the current display
		// size.
		initScreenSize();
	}

	@Override
	public void onStart() {
		super.onStart();

		initServiceConnection();
		bindCoreService();

	}

	/**
	 * Builds the intent and connection used by bindCoreService. Once bound, the service's message
	 * callback posts a reload only when none is queued. A binder of any other type is ignored, and
	 * no listener is installed.
	 */
	public final void initServiceConnection() {
		serviceIntent = new Intent(this, CMCoreService.class);
		Uri data = Uri.parse("MessagesActivityClass");
		serviceIntent.setData(data);
		serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {

				Logger.logInfo("MessageActivity",
						"service connection disconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				if (service instanceof CMCoreService.MessagesBinder) {
					coreBinder = (CMCoreService.MessagesBinder) service;
					coreBinder.setMessagesListener(new Callback() {
						@Override
						public void onDone() {
							if (!handler.hasMessages(1)) {
								Logger.logInfo("MessageActivity",
										"new message in");
								handler.sendEmptyMessage(1);
							}
						}
					});
				}

			}
		};

	}

	/**
	 * Looks up every view and attaches click listeners. The list header is added here, before
	 * loadMessages sets the adapter in onResume, which is the order ListView requires on older
	 * platform versions.
	 */
	public void initViews() {
		deleteCountText = (TextView) findViewById(R.id.chat_delete_count_text);
		deactivatedActivationButton = (Button) findViewById(R.id.friends_deactivated_activation_button);
		deactivatedActivationButton.setOnClickListener(this);

		cameraButton = (Button) findViewById(R.id.messages_camera_btn);
		cameraButton.setOnClickListener(this);

		writeButton = (Button) findViewById(R.id.messages_write_btn);
		writeButton.setOnClickListener(this);

		firstRelativeLayout = (RelativeLayout) findViewById(R.id.messages_first_relativelayout);
		noFirstRelativeLayout = (RelativeLayout) findViewById(R.id.messages_nofirst_relativelayout);
		deactivatedLayout = (RelativeLayout) findViewById(R.id.friends_deactivated_relativelayout);
		listView = (StretchListView) findViewById(R.id.messages_listview);
		// The list view gets the same handler whose codes 4 and 5 show and hide the search header.
		listView.setChatHandler(handler);
		messagesControl = (RelativeLayout) findViewById(R.id.messages_control);
		deleteButtonLayout = (RelativeLayout) findViewById(R.id.chat_btn_delete);
		deleteButtonLayout.setOnClickListener(this);
		deleteText = (TextView) findViewById(R.id.chat_delete_text);
		headView = getLayoutInflater().inflate(
				R.layout.chat_activity_headview, null);
		listView.addHeaderView(headView);
		receivedButton = (TextView) headView
				.findViewById(R.id.chat_activity_my_received_btn);
		sentButton = (TextView) headView
				.findViewById(R.id.chat_activity_my_sent_btn);
		sentButton.setOnClickListener(this);
		receivedButton.setOnClickListener(this);

		searchLayout = (RelativeLayout) headView
				.findViewById(R.id.messages_search_relativelayout);
		searchLayout.setOnClickListener(this);
		sendReceiveLayout = (LinearLayout) headView
				.findViewById(R.id.message_send_receive_linearlayout);
		blankImageView = (ImageView) headView
				.findViewById(R.id.chat_activity_blank_imageview);

		initFirstItemViews();

		// camera start
		initScreenSize();
		// camera end

		albumDatas = new ArrayList<AlbumData>();
		connectingLayout = (RelativeLayout) findViewById(R.id.top_layout_connecting);
		connectingTitle = (TextView) findViewById(R.id.connectting_title_tv);
		connectingBar = (ProgressBar) findViewById(R.id.connecting_bar);

		firstInfoLayout = (RelativeLayout) findViewById(R.id.msg_first_info_relativelayout);
		setMasterPasswordLayout = (RelativeLayout) findViewById(R.id.set_master_password_relative);
		setMasterPasswordLayout.setOnClickListener(this);
		guideNoSupportLayout = (RelativeLayout) findViewById(R.id.guide_page_add_friend_no_support_phone_country);

		guideLayout = (RelativeLayout) findViewById(R.id.messages_guide_layout);
		outerLayout = (RelativeLayout) findViewById(R.id.messages_outter_layout);

		this.guideHelper = new TelviVexGuideController(this, guideLayout, 0);
		cameraBtnLayout = (LinearLayout) findViewById(R.id.messages_camera_btn_linearlayout);
		writeBtnLayout = (LinearLayout) findViewById(R.id.messages_write_btn_linearlayout);
	}

	/**
	 * These views belong to the pinned secretary row in the activity layout, not to the list
	 * header; tapping the row opens the secretary list.
	 */
	public final void initFirstItemViews() {
		timeText = (TextView) findViewById(R.id.messages_item_time_textView);
		countText = (TextView) findViewById(R.id.messages_item_count_textView);
		messageText = (TextView) findViewById(R.id.messages_item_message_textView);
		// first Item Layout
		firstItemLayout = (RelativeLayout) findViewById(R.id.message_item_layout);
		firstItemLayout.setOnClickListener(this);
		// first info (no friends).
		firstInfoButton = (Button) findViewById(R.id.msg_first_info_4_button);
		firstInfoButton.setOnClickListener(this);
	}

	public final void initJucore() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();

		// The callback receives the handler later in registerCallbacks, before it is registered
		// with the client instance.
		clientCallback = new MyClientInstCallback(this);
	}

	/**
	 * The same receiver goes in under nine separate filters, so one unregisterReceiver call in
	 * onDestroy removes all of them.
	 */
	public final void registerReceivers() {
		IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_UPDATE_MSG);
		IntentFilter filterMessage = new IntentFilter(
				BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
		// Suspend user account updates.
		IntentFilter filterSuspendAccount = new IntentFilter(
				BroadcastSender.ACTION_BE_DEACTIVATED);

		IntentFilter filterDelteGroup = new IntentFilter(
				BroadcastSender.ACTION_DELETE_CIRCLE);

		IntentFilter filterDeleteTelviVex = new IntentFilter(
				BroadcastSender.ACTION_DELETE_INVITATE_MSG);

		IntentFilter filterClientState = new IntentFilter(
				BroadcastSender.ACTION_CONNECT_STATE);

		IntentFilter guideFilter = new IntentFilter(GuideKeys.OPEN_CHOOSE_FRIEND);

		registerReceiver(receiver, filterClientState);

		registerReceiver(receiver, filter);
		registerReceiver(receiver, filterMessage);
		registerReceiver(receiver, filterSuspendAccount);
		registerReceiver(receiver, filterDelteGroup);
		registerReceiver(receiver, filterDeleteTelviVex);

		// Register the secretary broadcast.
		registerReceiver(receiver, new IntentFilter(
				"action_update_secretary"));
		// register guide for guide page in chat list view
		registerReceiver(receiver, new IntentFilter(
				"action_guide_page_chat_view_change"));
		registerReceiver(receiver, guideFilter);
	}

	/**
	 * Builds the list the same way as handler case 1, but counts unread messages before adding the
	 * secretary row so its count lands under key -1. The adapter is created on the first call and
	 * updated on later ones. Requires currentAccount to be set.
	 */
	public final void loadMessages() {

		chatList = ChatGroupMessageTableOperation
				.getLastMessagePerGroup(getApplicationContext());

		List<ChatGroupMessageItem> keyMessages = ChatGroupMessageTableOperation
				.getNoSoftDeleteGroupLastMessages(getApplicationContext());
		chatList.addAll(keyMessages);

		unreadCounts = ChatGroupMessageTableOperation
				.queryUnreadCounts(this);
		addSecretaryMessage();

		ChatGroupMessageList messages = new ChatGroupMessageList();
		messages.markMessagesRead(this,
				currentAccount.recordId);

		if (adapter == null) {
			adapter = new MessageListAdapter(this, unreadCounts,
					messages,
					currentAccount.recordId, handler, chatList);
			listView.setAdapter(adapter);
			// Not show ListView bottom divider.
			listView.setDivider(null);
		} else {
			adapter.updateData(unreadCounts, messages, chatList);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no current account the activity finishes at once, and none of the list loading
		// below runs.
		currentAccount = session.getCurrentAccount();
		if (currentAccount == null) {
			finish();
			return;
		}

		registerCallbacks();
		initListView();

		// Visibility first comes from the guide state; clickability is set further down from the
		// suspension state.
		updateWriteButtons();

		List<ChatGroupMessage> messages = ChatGroupMessageTableOperation
				.getMessagesForDeliverConfirm(currentAccount.recordId, this);
		// Runs on a background thread, so the layout update below does not wait for the
		// acknowledgements.
		sendReadReceipts(messages);

		updateLayout();
		// chatPolicy was refreshed from the session inside initListView a few lines above, so it
		// is set by this point.
		if (chatPolicy.isSuspended(this)) {
			disableWriteButtons();
		} else {
			writeButton.setClickable(true);
			cameraButton.setClickable(true);
			cameraBtnLayout.setClickable(true);
			writeBtnLayout.setClickable(true);
		}

		if (adapter != null) {
			adapter.resume();
		}

		// The master password prompt is hidden once the guide says it is no longer needed; it is
		// never made visible here.
		if (!GuideManager.needMasterPasswordGuide(this)) {
			if (setMasterPasswordLayout != null) {
				setMasterPasswordLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For each message whose receiverReceivedFlag is 1 or 2, sends a file acknowledgement for
	 * message types 2, 3, 4, 5, 18, 60 and 61 and a plain one otherwise. It then writes 0 to the
	 * flag so the next resume does not acknowledge that message again.
	 */
	public final void sendReadReceipts(List<ChatGroupMessage> messages) {

		final List<ChatGroupMessage> msgs = messages;
		new Thread(new Runnable() {

			@Override
			public void run() {

				for (ChatGroupMessage tmpMsg : msgs) {
					if ((1 == tmpMsg.receiverReceivedFlag)
							|| (2 == tmpMsg.receiverReceivedFlag)) {
						if ((2 == tmpMsg.messageType)
								|| (5 == tmpMsg.messageType)
								|| (4 == tmpMsg.messageType)
								|| (60 == tmpMsg.messageType)
								|| (61 == tmpMsg.messageType)
								|| (3 == tmpMsg.messageType)
								|| (18 == tmpMsg.messageType)) {
							SendMsgUtil.sendFileDeliverAck(
									tmpMsg.jucoreMsgId, Long.parseLong(tmpMsg.kexinId));
						} else {
							SendMsgUtil.sendDeliverAck(tmpMsg.jucoreMsgId,
									Long.parseLong(tmpMsg.kexinId));
						}
						ChatGroupMessageTableOperation.updateLongColumnById(
								ChatActivity.this, tmpMsg.id, 0, "receiverReceivedFlag");
					}
				}
			}
		}).start();

	}

	/**
	 * With exactly one row, a type 50 first row (the secretary) uses the pinned layout, and any
	 * other row uses the normal list. An empty list shows the guide, and two or more rows show the
	 * normal list.
	 */
	public final void updateLayout() {
		if (chatList != null && chatList.size() == 1) {
			// If secretary message only, must show first Item layout
			switchGuideLayout(false);
			firstRelativeLayout.setVisibility(View.VISIBLE);
			noFirstRelativeLayout.setVisibility(View.GONE);
			selectMode = false;
			if (50 == chatList.get(0).message.messageType) {
				// first list item need special layout
				showSecretaryItem();
			} else {
				firstRelativeLayout.setVisibility(View.GONE);
				noFirstRelativeLayout.setVisibility(View.VISIBLE);
			}
		} else if (chatList != null && chatList.size() == 0) {
			// If no member (included secretary message), show the guide
			selectMode = false;
			showGuide();
		} else {
			switchGuideLayout(false);
			firstRelativeLayout.setVisibility(View.GONE);
			noFirstRelativeLayout.setVisibility(View.VISIBLE);
		}

		if (!selectMode && gridView != null) {
			gridView.setVisibility(View.VISIBLE);
		}

		// for guide page
		if (null != this.chatList && this.chatList.size() >= 1) {
			if (firstLoad) {
				SettingTable.putBoolean(GuideKeys.CHAT_GUIDE_SHOWN, true, this);
				firstLoad = false;
			}
		}
	}

	public final void showGuide() {
		switchGuideLayout(true);
	}

	/**
	 * The badge shows the key -1 count only when it is non-zero; if unreadCounts lacks key -1, the
	 * badge keeps whatever it showed before.
	 */
	public final void showSecretaryItem() {
		ChatGroupMessageItem firstItem = chatList.get(0);
		if (firstItem != null) {
			// prepare first item layout
			firstItemLayout.setVisibility(View.VISIBLE);
			timeText
					.setText(DateTimeUtils
							.formatShortDateTimeLocalized(firstItem.message.time,
									this));
			messageText.setText(firstItem.message.message);
			int count = -1;
			if (unreadCounts != null
					&& unreadCounts.containsKey(-1)) {
				count = unreadCounts.get(-1);
				if (count != 0) {
					countText.setVisibility(View.VISIBLE);
					countText.setText("" + count);
				} else {
					countText.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Maps 1, 2 and 3 from getConnectState to hiding the banner, showing the spinner, or showing
	 * the disconnected text with a one-time error dialog. Afterwards a suspended profile or a
	 * verified number hides the banner and the dialog whatever the state was.
	 */
	public final void updateConnectState(int state) {

		if (state == 1) {// Connected
			connectingLayout.setVisibility(View.GONE);
			dismissNetworkErrorDialog();
			session.disconnectNotified = false;
		} else if (state == 2) {// Connecting
			connectingLayout.setVisibility(View.VISIBLE);
			connectingBar.setVisibility(View.VISIBLE);
			connectingTitle.setText(R.string.friends_connecting);
			dismissNetworkErrorDialog();
		} else if (state == 3) {// Can't connect
			connectingLayout.setVisibility(View.VISIBLE);
			connectingBar.setVisibility(View.GONE);
			connectingTitle.setText(R.string.Key_6078_disconnected);
			showNetworkErrorDialog();
			// Set after the dialog is shown, so further state 3 updates stay silent until state 1
			// clears the flag; state 2 leaves it unchanged.
			session.disconnectNotified = true;
		}
		if (session == null) {
			return;
		}
		if (session.getUserProfile().isSuspended(this) || session.hasVerifiedNumber) {
			connectingLayout.setVisibility(View.GONE);
			dismissNetworkErrorDialog();
		}
	}

	/**
	 * The dialog is created lazily on first use and reused afterwards; it is not shown again while
	 * visible or while the activity is finishing.
	 */
	public final void showNetworkErrorDialog() {
		if (session.disconnectNotified) {
			return;
		}
		if (networkErrorDialog == null) {
			createNetworkErrorDialog();
		}
		if (!networkErrorDialog.isShowing() && !isFinishing()) {
			networkErrorDialog.show();
		}
	}

	public final void dismissNetworkErrorDialog() {
		if (networkErrorDialog != null && networkErrorDialog.isShowing()
				&& !isFinishing()) {
			networkErrorDialog.dismiss();
		}

	}

	public final void createNetworkErrorDialog() {
		networkErrorDialog = new MessageDialog(this);
		networkErrorDialog.setTitle(R.string.net_error_title);
		networkErrorDialog.setMessage(R.string.friends_disconnected);
		networkErrorDialog.setSingleButton(R.string.ok, null);
	}

	/**
	 * Only a started client counts: online gives 1; offline with isSecondaryNumber 1, 2 or 3 gives 2;
	 * anything else, including no session, gives 3.
	 */
	public final int getConnectState() {
		if (session != null && session.clientStarted) {
			if (session.hasVerifiedNumber) {
				return 1;// connected
			}
			if (!session.hasVerifiedNumber) {
				if (session.isSecondaryNumber == 1
						|| session.isSecondaryNumber == 3
						|| session.isSecondaryNumber == 2) {
					return 2;// Connecting
				}
			}
		}
		return 3;// Can't connect
	}

	/**
	 * Runs on every resume: it hands the handler to the client callback, registers the callback,
	 * hides the banner, and schedules a banner recheck in 5 seconds.
	 */
	public final void registerCallbacks() {
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);

		connectingLayout.setVisibility(View.GONE);

		handler.sendEmptyMessageDelayed(refreshMessageWhat, 5000);
	}

	/**
	 * Builds and shows the long-press dialogs directly with builder.show(). Id 1 serves group
	 * types 2 and 3, offering delete or cancel. Id 2 serves the secretary row, and id 3 serves
	 * types 0, 9 and 10 with call, delete or cancel. Any other group type under id 1 shows
	 * nothing.
	 */
	private Dialog createDialog(int id, Bundle bundle) {

		final ChatGroupMessageItem item = (ChatGroupMessageItem) bundle
				.getSerializable("chatMessage");
		AlertDialog.Builder builder = null;

		switch (id) {
		case 1: {
			String[] strings = null;
			if ((2 == item.group.groupType)) {
				strings = new String[] {
						getResources()
								.getString(
										R.string.chat_long_click_delete_msg_confirm_title),
						getResources().getString(R.string.cancel) };
			} else if (3 == item.group.groupType) {
				strings = new String[] {
						getResources().getString(
								R.string.chat_long_click_delete_msg,
								bundle.getString("name")),
						getResources().getString(R.string.cancel) };
			} else {
				break;
			}
			// Type 2 groups get the generic confirmation text; type 3 groups get one that includes
			// the name from the bundle.
			final String confirm = (2 == item.group.groupType) ? getResources()
					.getString(
							R.string.chat_long_click_delete_msg_confirm_content_mix)
					: getResources().getString(
							R.string.chat_long_click_delete_msg_confirm_content,
							bundle.getString("name"));

			builder = new AlertDialog.Builder(this).setItems(
					strings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								showDeleteConfirmDialog(item, confirm);
								break;
							}
						}
					});
			builder.create();
			alertDialog = builder.show();
			break;
		}
		case 2:
			String[] strings;
			strings = new String[] {
					getResources()
							.getString(
									R.string.chat_long_click_delete_msg_confirm_title),
					getResources().getString(R.string.cancel) };

			builder = new AlertDialog.Builder(this).setItems(strings,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								final MessageDialog mDialog = new MessageDialog(
										ChatActivity.this);
								mDialog.setTitle(R.string.chat_long_click_delete_msg_confirm_title);
								mDialog.setMessage(R.string.chat_long_click_delete_msg_confirm_content_mix);
								mDialog.setPositiveButton(R.string.yes,
										new OnClickListener() {

											@Override
											public void onClick(View v) {
												// Clears the whole secretary table rather than
												// single messages, then queues a reload.
												SecretaryDao.deleteAll(ChatActivity.this);
												sendRefreshMessage();
											}
										});

								mDialog.setNegativeButton(R.string.no,
										null);
								mDialog.show();
								break;
							}
						}
					});
			builder.create();
			alertDialog = builder.show();
			break;
		case 3: {
			// Audio call and delete message actions.
			String userName = null;
			// Type 10 rows take the display name from the adapter by group id; other types use the
			// name the long click stored in the bundle.
			if (10 == item.group.groupType) {
				userName = adapter
						.getNameById(item.group.groupId);
			} else {
				userName = bundle.getString("name");
			}
			String call = getResources().getString(
					R.string.chat_long_click_call, userName);
			String deleteMsg = getResources().getString(
					R.string.chat_long_click_delete_msg, userName);
			final String newConfirm = getResources()
					.getString(
							R.string.chat_long_click_delete_msg_confirm_content,
							userName);
			String[] items = { call, deleteMsg,
					getResources().getString(R.string.cancel) };

			builder = new AlertDialog.Builder(ChatActivity.this)
					.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										// Type 0 calls a friend looked up by the numeric group id.
										// Type 9 dials the group id as a number, and type 10 opens
										// PrivateCallActivity.
										if (item.group.groupType == 0) {
											Friend chatFriend = UserSession
													.getInstance()
													.getFriendList()
													.getFriend(
															Long.parseLong(item.group.groupId));
											CallPlusManager.getInstance();
											CallPlusManager.setCurrentFriend(chatFriend);

											// The call only goes ahead with a verified number and
											// a friend found in the list; otherwise a network
											// error dialog is shown.
											if ((ChatActivity.this.session.hasVerifiedNumber)
													&& chatFriend != null) {
												PhoneCallUtil.callFriend(
														ChatActivity.this,
														chatFriend,
														chatFriend
																.getName());
											} else {
												MessageDialog errorDialog = new MessageDialog(
														ChatActivity.this);
												errorDialog.setTitle(R.string.net_error_title);
												errorDialog.setMessage(R.string.net_error2);
												errorDialog.setSingleButton(R.string.ok,
														null);
												errorDialog.show();
											}
										} else if (item.group.groupType == 9) {
											PhoneCallUtil
													.callNumber(
															ChatActivity.this,
															item.group.groupId);
										} else if (item.group.groupType == 10) {
											if (TelviVexUtil
													.isInCall(ChatActivity.this)) {
												// Leaves the option switch when a call is already in
												// progress, so no dialog or call screen opens.
												break;
											}
											String currentAccountId = String
													.valueOf(UserSession
															.getInstance()
															.getUserId());
											// check if the private number is valid
											if (TelviVexTableOperation
													.findNumber(currentAccountId,
															item.group.groupOwnerId) == null) {
												MessageDialog tipDialog = new MessageDialog(
														ChatActivity.this);
												tipDialog.setTitle(R.string.tip);
												tipDialog.setMessage(R.string.pn_my_phone_number_invalid);
												tipDialog.setSingleButton(R.string.ok,
														null);
												tipDialog.show();

											} else {

												Intent intent = new Intent(
														ChatActivity.this,
														PrivateCallActivity.class);
												intent.putExtra(
														"phoneNumber",
														item.group.groupId);
												intent.putExtra(
														"targetCountryCode",
														PhoneNumberUtils
																.getRegionCode(item.group.groupId));
												intent.putExtra(
														"localNumber",
														item.group.groupOwnerId);
												// The local country code is always passed as the
												// literal "1".
												intent.putExtra(
														"localCountryCode",
														"1");
												ChatActivity.this
														.startActivity(intent);
											}
										}

										break;
									case 1:
										showDeleteConfirmDialog(item, newConfirm);
										break;
									}
								}
							});
			builder.create();
			alertDialog = builder.show();
			break;
		}
		}

		// Applies to the dialog most recently stored in alertDialog, which is the one just shown
		// when any case above built one.
		if (alertDialog != null) {
			alertDialog.setCanceledOnTouchOutside(true);
		}
		return super.onCreateDialog(id, bundle);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		return createDialog(id, bundle);
	}

	@Override
	public void onPause() {

		super.onPause();

		// The adapter is paused and resumed in step with the activity; onResume calls
		// adapter.resume().
		if (adapter != null) {
			adapter.pause();
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		if (coreBinder != null) {
			// Cleared before unbinding so the service no longer posts reloads to this handler
			// while the activity is stopped.
			coreBinder.setMessagesListener(null); // Clear listener
		}

		unbindCoreService();
		selectMode = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!super.isAppInitialized())
			return;
		// The receiver is nulled only after a successful unregister; an IllegalArgumentException
		// for a receiver that was never registered is swallowed.
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
				receiver = null;
			} catch (IllegalArgumentException e) {
				// Receiver not registered
			}
		}
		if (adapter != null) {
			adapter.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses return false without reaching super.onKeyDown, so the default back handling
		// is not started from this method.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.friends_deactivated_activation_button:
			startActivation();
			break;
		case R.id.messages_camera_btn_linearlayout:
		case R.id.messages_camera_btn:
			// The request code 65280 must match the camera case in onActivityResult; background
			// locking is turned off until that result arrives.
			if (canTakePhoto) {
				ShakeLockouter.needLockInBg = false;
				capturedPhoto = PhotoUtil.launchCamera(this, 65280);
			}
			break;
		case R.id.messages_write_btn_linearlayout:
		case R.id.messages_write_btn:
			Intent intent = new Intent(ChatActivity.this,
					MsgChooseFriendActivity.class);
			intent.putExtra("needMixGroupEntry", true);
			ChatActivity.this.startActivity(intent);
			selectMode = false;
			break;
		case R.id.messages_search_relativelayout:
			startActivity(new Intent(ChatActivity.this,
					ChatActivitySearchActivity.class));
			break;
		case R.id.chat_btn_delete:

			deleteSelectedMessages();
			break;
		case R.id.msg_first_info_4_button: // no friends

			// With friends, or with the guide skipped, this opens the chooser. Otherwise it opens
			// pending friend requests if there are any, or else the contacts guide.
			if (GuideManager.hasFriends()
					|| GuideManager.isGuideSkipped()) {

				Intent chooseIntent = new Intent(ChatActivity.this,
						MsgChooseFriendActivity.class);
				chooseIntent.putExtra("needMixGroupEntry", true);
				ChatActivity.this.startActivity(chooseIntent);
			} else {

				ArrayList<MessageRecord> requestList = GuideManager.getFriendRequests();

				if (null != requestList && 0 < requestList.size()) {
					Intent passingIntent = new Intent(ChatActivity.this,
							GuidePageFriendRequestActivity.class);
					passingIntent.putExtra("showBackBtn", true);
					ChatActivity.this.startActivity(passingIntent);

				} else {
					startActivity(new Intent(ChatActivity.this,
							GuidePageChooseContactsActivity.class));
				}
			}
			selectMode = false;
			break;
		case R.id.no_friend_add_btn: // no friends
			startActivity(new Intent(ChatActivity.this,
					AddFriendActivity.class));
			break;
		// default sits between cases; Java still matches the cases after it, so the received,
		// sent, master password and pinned row ids are handled.
		default:
			break;
		case R.id.chat_activity_my_received_btn:
			// Without storage permission the click stops here; the check is called with true as
			// its second argument.
			if (!FileUtils.checkStoragePermission(this, true)) {
				return;
			}

			Intent receivedIntent = new Intent();
			receivedIntent.putExtra("entry", 1);
			receivedIntent.setClass(this, ReceivedActivity.class);
			startActivity(receivedIntent);
			break;
		case R.id.chat_activity_my_sent_btn:
			if (!FileUtils.checkStoragePermission(this, true)) {
				return;
			}

			Intent sentIntent = new Intent();
			sentIntent.putExtra("entry", 2);
			sentIntent.setClass(this, ReceivedActivity.class);
			startActivity(sentIntent);
			break;
		case R.id.set_master_password_relative:
			// guide set master password
			Intent intentGuideSetMasterP = new Intent(this,
					SetSuperPasswordAlertActivity.class);
			intentGuideSetMasterP.putExtra("showCloseBtn", true);
			startActivity(intentGuideSetMasterP);
			AnalyticsReporter.sendLogEvent(this, "master password",
					"click red text guide from chatactivity", null, 0);
			break;

		case R.id.message_item_layout:
			// launch Secretary Activity
			Intent intent1ToSec = new Intent(ChatActivity.this,
					SecretaryListViewActivity.class);
			startActivity(intent1ToSec);
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Request 65280 is the camera, request 9 the friend chooser after a photo, and request 1 a
	 * returning chat screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case 65280: // camera
			// Background locking is turned back on for every camera result, including a cancelled
			// one.
			ShakeLockouter.needLockInBg = true;
			if (resultCode == RESULT_OK && capturedPhoto != null) {
				onPhotoTaken();
			}
			break;

		case 1:
			if (RESULT_OK == resultCode) {
				if (handler != null) {
					canTakePhoto = false;
					// Blocks the camera button for 2 seconds after a chat screen returns
					// RESULT_OK; handler what 6 lifts the block.
					handler.sendEmptyMessageDelayed(6, 2000);
				}
			}
			break;
		case 9:
			if (data == null || resultCode != RESULT_OK) {
				return;
			}
			Intent intent = null;
			// Reuses the chooser's result intent, so all its extras are passed on to
			// ChatListViewActivity together with the album type, the photo list and the group
			// fields set below.
			intent = data;
			intent.setClass(this, ChatListViewActivity.class);
			intent.putExtra("albumType", "5");
			intent.putParcelableArrayListExtra("datas", albumDatas);

			int groupType = data.getIntExtra("groupType", 0);
			String groupId = data.getStringExtra("groupId");
			String groupName = data.getStringExtra("groupName");

			intent.putExtra("groupType", groupType);
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", groupName);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Shows the camera and write controls only when the guide allows writing or has been skipped;
	 * otherwise hides all four views.
	 */
	public final void updateWriteButtons() {
		if (GuideManager.isWriteEnabled()
				|| GuideManager.isGuideSkipped()) {
			cameraButton.setVisibility(View.VISIBLE);
			writeButton.setVisibility(View.VISIBLE);
			cameraBtnLayout.setVisibility(View.VISIBLE);
			writeBtnLayout.setVisibility(View.VISIBLE);
		} else {
			cameraButton.setVisibility(View.GONE);
			writeButton.setVisibility(View.GONE);
			cameraBtnLayout.setVisibility(View.GONE);
			writeBtnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every resume: it refreshes the user id and profile, reloads the list, and sets new
	 * click and long-click listeners on the list view.
	 */
	public final void initListView() {
		capturedPhotoId = session.getUserId();
		chatPolicy = session.getUserProfile();
		loadMessages();

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (view == null) {
					return;
				}

				if (R.id.message_item_layout != view.getId()) {
					return;
				}

				// Rows carry tags: an int showType under the count view, a long time under the
				// message view, and the item under the icon view. showType 0 opens the tagged
				// group; -1 opens the secretary list; any other value is a group id used for a
				// search-linked open.
				if (!selectMode) {
					int showType = (Integer) view
							.getTag(R.id.messages_item_count_textView);
					long messageTime = (Long) view
							.getTag(R.id.messages_item_message_textView);
					if (showType == 0) {
						// message or private number call record item
						final ChatGroupMessageItem chatItem = (ChatGroupMessageItem) view
								.getTag(R.id.messages_item_icon_imageView);
						// Launch Chat ListViewActivity
						openChat(chatItem.group,
								false, messageTime);
					} else if (-1 == showType) {
						Intent intent = new Intent(ChatActivity.this,
								SecretaryListViewActivity.class);
						startActivity(intent);
					} else {
						ChatGroup chatGroup = ChatGroupTable.findGroup(
								ChatActivity.this, showType);
						if (chatGroup != null) {
							// Launch Chat ListViewActivity
							openChat(chatGroup, true, messageTime);
						}
					}
					selectMode = false;
				} else { // select mode
					// Toggles the row by its group id in the adapter's shared selection map, then
					// posts what 3 so the delete count and button are recalculated.
					CheckBox messageCb = (CheckBox) view
							.findViewById(R.id.messages_item_checkbox);
					ChatGroupMessageItem item = (ChatGroupMessageItem) messageCb
							.getTag();
					selectedMessages = adapter.getSelectedItems();

					if (selectedMessages.get(item.group.id) == null) {
						selectedMessages.put(item.group.id, item);
						messageCb.setChecked(true);
					} else {
						selectedMessages.remove(item.group.id);
						messageCb.setChecked(false);
					}
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (view == null) {
					return false;
				}

				if (R.id.message_item_layout != view.getId()) {
					return false;
				}

				// Long clicks do nothing in select mode and return false, so the click is not
				// consumed.
				if (selectMode) {
					return false;
				}
				int showType = (Integer) view
						.getTag(R.id.messages_item_count_textView);
				String name = (String) view
						.getTag(R.id.messages_item_name_textView);
				Bundle bundle = new Bundle();
				if (showType == 0) {
					// message or private number call record item
					ChatGroupMessageItem groupMessage = (ChatGroupMessageItem) view
							.getTag(R.id.messages_item_icon_imageView);
					bundle.putSerializable("chatMessage", groupMessage);
					bundle.putSerializable("name", name);
					// Groups of type 0, 9 or 10 get dialog 3 with a call option; other groups get
					// dialog 1. The secretary row gets dialog 2, and any other showType is left
					// unhandled.
					if (groupMessage.group.groupType == 0
							|| 9 == groupMessage.group.groupType
							|| 10 == groupMessage.group.groupType) {
						showDialog(3, bundle);
					} else {
						showDialog(1, bundle);
					}
				} else if (-1 == showType) {
					showDialog(2, bundle);
				} else {
					return false;
				}

				return true;
			}
		});
	}

	/**
	 * Passes the group's fields to ChatListViewActivity for request 1. A non-numeric groupOwnerId
	 * is logged and the chat does not open. Search fields are added only for search-linked opens
	 * with non-empty searchContent; type 10 groups also get their private-number fields.
	 */
	public final void openChat(ChatGroup chatGroup, boolean searchInvolve,
			long messageTime) {

		Intent intent;
		Bundle bundle;
		intent = new Intent(ChatActivity.this, ChatListViewActivity.class);
		bundle = new Bundle();

		bundle.putInt("chatGroupId", chatGroup.id);
		bundle.putString("groupId", chatGroup.groupId);
		bundle.putBoolean("from", true);
		bundle.putString("groupName", chatGroup.groupName);
		bundle.putInt("groupType", chatGroup.groupType);
		try {
			bundle.putLong("groupOwnerId",
					Long.parseLong(chatGroup.groupOwnerId));
		} catch (NumberFormatException e) {
			Logger.logInfo("MessageActivity",
					"NumberFormatException groupOwnerId = "
							+ chatGroup.groupOwnerId);
			return;
		}
		bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
		bundle.putInt("lastLockTime", chatGroup.lastLockTime);

		if (searchInvolve && (null != searchContent)
				&& (!"".equals(searchContent))) {
			bundle.putString("searchContent", searchContent);
			// Here messageTime, read from the row tag, is passed as the search message id.
			bundle.putLong("searchCgmId", messageTime);
		}

		if (10 == chatGroup.groupType) {
			bundle.putLong("myBriveTo",
					Long.parseLong(chatGroup.groupOwnerId));
			bundle.putString("contactBriveToName",
					adapter
							.getNameById(chatGroup.groupId));
		}

		intent.putExtras(bundle);

		startActivityForResult(intent, 1);

	}

	/**
	 * Hides the search bar, the sent/received buttons and the spacer image together, but only once
	 * both header layouts have been looked up.
	 */
	public void hideSearchHeader() {
		if (searchLayout != null && sendReceiveLayout != null) {
			searchLayout.setVisibility(View.GONE);
			sendReceiveLayout.setVisibility(View.GONE);
			blankImageView.setVisibility(View.GONE);
		}
	}

	public void showSearchHeader() {
		if (searchLayout != null && sendReceiveLayout != null) {
			searchLayout.setVisibility(View.VISIBLE);
			sendReceiveLayout.setVisibility(View.VISIBLE);
			blankImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Entering guide mode hides the main layout and shows the guide only if it was never marked
	 * shown and not skipped; otherwise hideGuide restores the main layout. Leaving guide mode
	 * always shows the main layout and hides both guide layouts.
	 */
	public final void switchGuideLayout(boolean isGuide) {
		// for guide page or cancel guide page, change the message layout view
		if (isGuide) {
			outerLayout.setVisibility(View.GONE);
			if (!SettingTable.getBoolean(GuideKeys.CHAT_GUIDE_SHOWN, this)
					&& !GuideManager.isGuideSkipped()) {

				this.guideHelper.show();
				guideLayout.setVisibility(View.VISIBLE);
				guideNoSupportLayout.setVisibility(View.GONE);
			} else {
				hideGuide();
			}
		} else {
			outerLayout.setVisibility(View.VISIBLE);
			guideLayout.setVisibility(View.GONE);
			guideNoSupportLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the first-time layout instead of the list, and ends select mode. The pinned secretary
	 * row inside it stays hidden.
	 */
	public final void hideGuide() {
		switchGuideLayout(false);
		firstRelativeLayout.setVisibility(View.VISIBLE);
		noFirstRelativeLayout.setVisibility(View.GONE);
		selectMode = false;
		firstItemLayout.setVisibility(View.GONE);
	}
}
