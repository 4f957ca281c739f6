/*
 * Shows one circle's details and lets the user open its chat, members, requests, notification
 * settings and management screens, or quit the circle. onCreate binds the views, looks up the
 * circle by the "circleId" extra in the session's group list, and fills in name, head image,
 * member count and pending-request badge. Server replies arrive as messages on the handler through
 * a client callback that is registered on resume and unregistered on pause, while local broadcasts
 * trigger refreshes. Child screens report back through onActivityResult, keyed by the request
 * codes below, and each refresh re-reads the circle from the shared group list.
 */
package ws.cysano.im.ui.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupNotificationManager;
import app.circle.msg.GroupRequest;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.GroupRecommendDao;
import app.telvivex.db.PhotoDao;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.BitmapUtils;
import app.util.LoadingDialog;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupDetailActivity extends BaseActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private final String TAG = "GroupDetailActivity";
	// request code
	private final int REQUEST_EXIT = 1;
	/**
	 * Request codes for child screens; onActivityResult only acts on them when the child returned
	 * RESULT_OK.
	 */
	private final int REQUEST_IGNORED = 3;
	private final int REQUEST_MEMBERS = 4;
	private final int REQUEST_REFRESH = 6;
	private final int REQUEST_MANAGER = 7;
	private final int REQUEST_APPROVAL = 8;

	// 头像 圈子名称
	public RelativeLayout photoNameLayout;

	public RelativeLayout managerLayout;

	public RelativeLayout notifyLayout;

	public RelativeLayout memberLayout;

	public RelativeLayout requestLayout;

	/** 添加成员按钮 */
	public RelativeLayout addLayout;

	public RelativeLayout inviteLayout;
	/** 成员数量 */
	public TextView memberNumberText;
	/** 待审核标识 */
	public TextView requestNumberText;

	/** 圈子名称 */
	public TextView nameText;
	/** 圈子头像 */
	public ImageView headImage;

	public Button disbandButton;

	/**
	 * Re-read from groupList by renewData and after the manager screen returns, so it can be
	 * replaced or become null while this screen is open.
	 */
	private GroupInfo groupInfo;
	private long myUserId;
	private GroupList groupList;
	/**
	 * Read from the "circleId" extra, defaulting to 0; it is the key for every later lookup in
	 * groupList.
	 */
	private long currentCircleId;

	private LoadingDialog loadingDialog;
	/**
	 * Read only in the head-image reply branch, where the local name and photo are replaced only
	 * if both this and newHeadImage are set.
	 */
	private String newCircleName;
	private byte[] newHeadImage;

	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private MyClientInstCallback clientCallback;

	/**
	 * Created on the main thread, so server callbacks passed through MyClientInstCallback are
	 * handled where the views can be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				long circleId = msg.getData().getLong("circleId");
				// Runs when the user is not the owner, including circles whose ownerId is 0. Each
				// stored request is marked done, sent back to its recommender and has its photo
				// removed before all requests for the circle are deleted.
				if (groupInfo.ownerId == 0 || (groupInfo.ownerId != 0 && groupInfo.ownerId != myUserId)) {
					ArrayList<GroupRequest> groupRequestList = GroupRecommendDao
							.getRequests(groupInfo.circleId,
									GroupDetailActivity.this);
					if ((groupRequestList != null)
							&& (!groupRequestList.isEmpty())) {
						for (GroupRequest groupRequest : groupRequestList) {
							groupRequest.status = GroupRequest.STATUS_DONE;
							GroupManager.sendUserMemberUpdate(groupRequest.recommenderId,
									groupRequest);
							PhotoDao.deletePhoto(groupRequest.photoId,
									GroupDetailActivity.this);
						}
					}

					GroupRecommendDao.deleteRequests(groupInfo.circleId,
							GroupDetailActivity.this);
				}
				dismissDialog();
				// The reply carries its own circle id, so this screen closes only when it matches
				// the circle being shown.
				if (circleId == groupInfo.circleId) {
					groupList.remove(groupInfo);
					finish();
				}
				break;
			case 16:
				dismissDialog();
				onTimeout();
				break;
			case 35:
				UpdateProfileResponse updateHeadImgResponse = (UpdateProfileResponse) msg
						.getData().getSerializable("updateHeadImgResponse");
				if (updateHeadImgResponse != null) {
					// An errCode of 0 counts as success; any other code just dismisses the dialog.
					if (updateHeadImgResponse.errCode == 0) {
						if ((newHeadImage != null) && !TextUtil.isEmpty(newCircleName)) {
							// The old photo file is deleted before updateHead stores the new
							// bytes, and then the circle is downloaded again from the server.
							TelviVexUtil.deleteFile(groupInfo.photoPath);
							groupInfo.updateHead(newHeadImage, newCircleName, GroupDetailActivity.this);
							// 改图成功后修改群头像
							renewCircleHead();
							GroupManager.downloadGroup(groupInfo.circleId, UserSession.getInstance().getUid());
						}
					}
				}
				dismissDialog();
				break;
			case 23:
				dismissDialog();
				renewData();
				break;
			case 24:
				dismissDialog();
				// Removes the circle locally and drops the recommendations this user made for it,
				// then returns "exit_ok" so the caller knows the user left.
				groupList.remove(groupInfo);
				GroupRecommendDao.deleteByGroupAndRecommender(groupInfo.circleId,
						UserSession.getInstance().getSettingsStore().userId,
						GroupDetailActivity.this);
				Intent intent = new Intent();
				intent.putExtra("exit_result", "exit_ok");
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * One receiver is registered for five actions. A delete closes the screen only for the
	 * matching circle, the head-image action reloads only the picture, and the other actions
	 * re-read name and counts.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BroadcastSender.ACTION_DELETE_CIRCLE.equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					long circleId = bundle.getLong("circleId");
					if (groupInfo.circleId == circleId) {
						finish();
					}
				}
			} else if (BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD.equals(action)) {
				renewData();
			} else if (BroadcastSender.ACTION_UPDATE_CIRCLE_NEW_DATA.equals(action)) {
				renewData();
			} else if (BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE.equals(action)) {
				renewData();
			} else if (BroadcastSender.ACTION_DOWNLOAD_CIRCLE_HEAD_IMG.equals(action)) {
				renewCircleHead();
			}
		}
	};
	/**
	 * Cleared on the first click so repeated taps are ignored; onResume sets it again when a child
	 * screen returns.
	 */
	private boolean clickEnabled = true;

	/**
	 * Hands the current circle name back to the caller, but only when it is non-empty.
	 * onBackPressed calls this before finishing so the result is already set.
	 */
	private void back() {
		if (groupInfo != null) {
			if (groupInfo.groupName != null) {
				if (!TextUtil.isEmpty(groupInfo.groupName)) {
					Intent intent = new Intent();
					intent.putExtra("circleName",
							groupInfo.groupName);
					setResult(RESULT_OK, intent);
				}
			}
		}
	}

	/**
	 * Guarded so that dismissing when not showing, or while finishing, does nothing.
	 */
	private void dismissDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing() && !isFinishing()) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Passes the circle id as a string and the current user's id as "groupOwnerId". This screen
	 * then finishes, so going back from the chat does not return here.
	 */
	private void enterGroupChatroomActiviy(final GroupInfo groupInfo) {
		long userId = UserSession.getInstance().getSettingsStore().userId;

		Intent intent = new Intent(this, ChatListViewActivity.class);
		intent.putExtra("from", false);
		intent.putExtra("groupType", 3);
		intent.putExtra("groupId", groupInfo.circleId
				+ "");
		intent.putExtra("groupName", groupInfo.groupName);
		intent.putExtra("groupOwnerId", userId);

		startActivityForResult(intent, 0);

		finish();
	}

	private void getIntentData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		// The handler is registered here and again in onResume, because onPause removes the client
		// callback.
		clientCallback.registHandler(handler);

		myUserId = UserSession.getInstance().getSettingsStore().userId;

		// 根据circleId得到circleInfo
		Intent intent = getIntent();
		currentCircleId = intent.getLongExtra("circleId", 0);

		loadingDialog = new LoadingDialog(this);// 添加对话框
		groupList = UserSession.getInstance().getGroupList();
		// May be null when the circle is not in the list; renewButton then finishes the activity.
		groupInfo = groupList.findById(currentCircleId);

		// These calls need the views from getWidget, which is why onCreate runs getWidget first.
		renewButton();
		renewCircleHead();
		renewData();
	}

	private void getWidget() {
		photoNameLayout = (RelativeLayout) findViewById(R.id.group_detail_photo_name_relativelayout);
		managerLayout = (RelativeLayout) findViewById(R.id.group_detail_manager_relativelayout);
		notifyLayout = (RelativeLayout) findViewById(R.id.group_detail_notify_relativelayout);
		memberLayout = (RelativeLayout) findViewById(R.id.group_detail_member_rl);
		requestLayout = (RelativeLayout) findViewById(R.id.group_detail_request_rl);
		addLayout = (RelativeLayout) findViewById(R.id.group_detail_add_rl);
		inviteLayout = (RelativeLayout) findViewById(R.id.group_detail_invite_rl);

		memberNumberText = (TextView) findViewById(R.id.group_detail_member_number_textview);
		requestNumberText = (TextView) findViewById(R.id.group_detail_request_number_textview);
		nameText = (TextView) findViewById(R.id.group_detail_name_textview);

		headImage = (ImageView) findViewById(R.id.group_detail_head_imageView);

		disbandButton = (Button) findViewById(R.id.group_detail_disband_button);
	}

	private void registerManagerReceiver() {
		IntentFilter deleteFilter = new IntentFilter(BroadcastSender.ACTION_DELETE_CIRCLE);
		IntentFilter updateReviewFilter = new IntentFilter(
				BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD);
		IntentFilter agreeFilter = new IntentFilter(BroadcastSender.ACTION_UPDATE_CIRCLE_NEW_DATA);
		IntentFilter refuseFilter = new IntentFilter(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE);
		IntentFilter renewHeadFilter = new IntentFilter(
				BroadcastSender.ACTION_DOWNLOAD_CIRCLE_HEAD_IMG);
		registerReceiver(receiver, deleteFilter);
		registerReceiver(receiver, updateReviewFilter);
		registerReceiver(receiver, agreeFilter);
		registerReceiver(receiver, refuseFilter);
		registerReceiver(receiver, renewHeadFilter);
	}

	private void renewButton() {
		if (groupInfo != null) {
			// The owner gets the management and request rows and their divider. Other members get
			// a non-clickable photo row and the disband button, which for them leads to the quit
			// flow.
			if (groupInfo.ownerId != 0 && groupInfo.ownerId == myUserId) {// show
				managerLayout.setVisibility(View.VISIBLE);
				requestLayout.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.diver_imageView1))
						.setVisibility(View.VISIBLE);
			} else {
				photoNameLayout.setClickable(false);
				disbandButton.setVisibility(View.VISIBLE);
			}

			// For circles with a nonzero owner, fresh group data is requested from the server
			// using the session uid.
			if (groupInfo.ownerId != 0) {
				findViewById(R.id.common_title_right_question_rl)
						.setVisibility(View.GONE);
				int uid = UserSession.getInstance().getUid();
				GroupManager.downloadGroup(currentCircleId, uid);
			}
		} else {
			finish();
		}
	}

	private void renewData() {
		// Re-reads the circle on each call so that updates made by other screens or broadcasts
		// show up, and finishes if the circle has been removed.
		groupInfo = groupList.findById(currentCircleId);
		if (groupInfo == null) {
			finish();
			return;
		}

		nameText.setText(groupInfo.groupName);
		renewMembersNumber();
		renewRequestNumber();
	}

	private void renewCircleHead() {
		if (groupInfo == null) {
			finish();
			return;
		}
		Bitmap circleBitmap = groupInfo.getPhoto();
		// The current image is left as it is when the circle has no stored photo.
		if (circleBitmap != null) {
			circleBitmap = BitmapUtils.toRoundCorner(
					circleBitmap, 2000);

			headImage.setImageBitmap(circleBitmap);

		}
	}

	private void renewMembersNumber() {
		if (groupInfo == null) {
			finish();
			return;
		}

		int memberNumber = 0;
		// Circles with ownerId 0 are looked up by localId, the others by circleId.
		if (groupInfo.ownerId == 0) {
			memberNumber = CircleMemberDao
					.getMemberCount(groupInfo.localId, this);
		} else {
			memberNumber = CircleMemberDao
					.getMemberCount(groupInfo.circleId, this);
		}

		// Every branch adds one to the stored count, so a circle with 4 stored members shows 5.
		if (groupInfo.ownerId != 0) {
			if (groupInfo.ownerId < myUserId) {
				// 自己是普通成员
				memberNumber++;
			} else if (groupInfo.ownerId == myUserId) {
				// 自己是管理员
				memberNumber++;
			} else {
				// 自己是普通成员
				memberNumber++;
			}
		} else {
			memberNumber++;
		}

		memberNumberText.setText(memberNumber + "");
	}

	private void showDialog() {
		if (loadingDialog != null) {
			if (!loadingDialog.isShowing() && !isFinishing()) {
				loadingDialog.show();
			}
		}
	}

	private void renewRequestNumber() {
		if (groupInfo == null) {
			finish();
			return;
		}
		int requestNumber = 0;
		// Only the owner of a circle with a nonzero ownerId sees a count; the badge is hidden
		// whenever the count is 0.
		if (groupInfo.ownerId != 0) {

			if (groupInfo.ownerId == myUserId) {// 群主

				requestNumber = GroupRecommendDao
						.getRequestCount(groupInfo.circleId, this);
			} else {// 群成员
				requestNumber = 0;
			}

		}
		if (requestNumber > 0) {
			requestNumberText.setVisibility(View.VISIBLE);
			requestNumberText.setText(requestNumber + "");
		} else {
			requestNumberText.setVisibility(View.GONE);
		}
	}

	/**
	 * Skipped while finishing so that no dialog is attached to a closing window.
	 */
	private void onTimeout() {
		if (isFinishing()) {
			return;
		}
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.timeout_title);
		dialog.setMessage(R.string.timeout_content);
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}

	@SuppressLint("NewApi")
	private void overridePendingTransition() {
		// Uses an anonymous helper to apply the zoom animations. Since this activity is always
		// passed in, the first branch runs.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			new Object() {
				void applyTransition(Activity activity, int enterAnim, int exitAnim) {
					if (activity != null) {
						activity.overridePendingTransition(enterAnim,
								exitAnim);
						return;
					}
					GroupDetailActivity.this.overridePendingTransition(enterAnim,
							exitAnim);
				}
			}.applyTransition(this, R.anim.zoomin, R.anim.zoomout);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_EXIT:// 发请求
				showDialog();
				// Only sends the quit request; the list changes and the screen closes later, when
				// the reply reaches the handler.
				clientInstance.QuitGroup(0L, 0, groupInfo.circleId);
				break;

			case REQUEST_IGNORED:
				break;
			case REQUEST_MEMBERS:
				renewMembersNumber();
				break;
			case REQUEST_REFRESH:
				renewButton();
				renewData();
				break;

			case REQUEST_MANAGER:
				// Reloads both the group list and the circle, since the manager screen may have
				// renamed or removed it; a missing circle leaves through onBackPressed so the
				// caller still gets a result.
				groupList = UserSession.getInstance().getGroupList();
				groupInfo = groupList.findById(currentCircleId);

				if (groupInfo != null) {
					nameText.setText(groupInfo.groupName);
					renewCircleHead();
				} else {
					onBackPressed();
				}

				break;
			case REQUEST_APPROVAL:
				renewRequestNumber();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		back();
		super.onBackPressed();
	}

	public void onClick(View v) {
		// Clicks are blocked until onResume, so a tap that does not open another screen leaves the
		// rest disabled until the activity is resumed again.
		if (!clickEnabled) {
			return;
		} else {
			clickEnabled = false;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			onBackPressed();
			break;
		case R.id.group_detail_add_icon:
		case R.id.group_detail_add_rl:
			// 如果是圈主进入 GroupAddMemberActivity
			// 如果是成员进入 GroupAddRecommendActivity
			if (myUserId == groupInfo.ownerId) {
				Intent intent = new Intent(GroupDetailActivity.this,
						GroupAddMemberActivity.class);
				intent.putExtra("circleId", groupInfo.circleId);
				startActivityForResult(intent, REQUEST_MEMBERS);
				overridePendingTransition();
			} else {
				Intent intent = new Intent(GroupDetailActivity.this,
						GroupAddRecommendActivity.class);
				intent.putExtra("circleId", groupInfo.circleId);
				startActivity(intent);
				overridePendingTransition();
			}
			break;
		case R.id.group_detail_request_rl:
			Intent intent = new Intent(GroupDetailActivity.this,
					GroupRequestActivity.class);
			intent.putExtra("circleID", groupInfo.circleId);
			startActivityForResult(intent, REQUEST_APPROVAL);
			overridePendingTransition();
			break;
		case R.id.group_detail_notify_relativelayout:// 群提示设置
			Intent notifyIntent = new Intent(this, CircleNotifyActivity.class);
			notifyIntent.putExtra("CID", currentCircleId);
			startActivity(notifyIntent);
			overridePendingTransition();
			break;
		case R.id.group_detail_manager_relativelayout:
			Intent intentManager = new Intent(this, GroupManagerActivity.class);
			intentManager.putExtra("circleId",
					groupInfo.circleId);
			startActivityForResult(intentManager, REQUEST_MANAGER);
			overridePendingTransition();
			break;
		case R.id.group_detail_member_rl:
			Intent intentAddDeleteMember = new Intent(this,
					GroupAddDeleteMemberActivity.class);
			intentAddDeleteMember.putExtra("circleId",
					groupInfo.circleId);
			startActivityForResult(intentAddDeleteMember, REQUEST_MEMBERS);
			overridePendingTransition();
			break;
		case R.id.group_detail_chat_button:
			// The unread flag is cleared both in the database and in memory before leaving for the
			// chat.
			if (groupInfo.unreadFlag == 1) {
				CircleDao.clearUnreadFlag(groupInfo.circleId, this);
				groupInfo.unreadFlag = 0;
			}
			String from = getIntent().getStringExtra("from");

			// When this screen was opened from the chat, going back returns to that chat instead
			// of starting a new one.
			if (TextUtil.isEmpty(from) || !from.equals("chat")) {
				enterGroupChatroomActiviy(groupInfo);
			} else {
				onBackPressed();
				finish();
			}

			break;
		case R.id.group_detail_disband_button:
			if (groupInfo.ownerId == myUserId) {// 自己为群主
			} else {// 退出圈子
				Intent quitIntent = new Intent();
				quitIntent.putExtra("type", 2);
				quitIntent.setClass(this, GroupDeleteAcitivity.class);
				startActivityForResult(quitIntent, REQUEST_EXIT);
				overridePendingTransition();
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns early when the app is not initialised; onDestroy makes the same check, so it
		// never unregisters a receiver that was never registered.
		if (!super.isAppInitialized()) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_detail);
		setCommonTitle(getString(R.string.chat_slide_menu_circle_info));

		// The order matters: views are bound, then the data fills them, and the receiver is
		// registered last, once groupInfo is set.
		getWidget();
		getIntentData();
		initData();
		registerManagerReceiver();
	}

	private void initData() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!super.isAppInitialized()) {
			return;
		}
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, server callbacks are not delivered to this screen's handler.
		jucore.unRegistInstCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
		clickEnabled = true;
		// Clears any system notification for this circle, because the user is now viewing it.
		GroupNotificationManager.getInstance(this).cancelNotification(currentCircleId);
	}
}
