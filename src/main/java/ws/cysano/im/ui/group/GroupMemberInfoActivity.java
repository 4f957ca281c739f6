/*
 * Shows one group member's name, id, country and head image, first from local databases and then
 * refreshed by downloads requested on open. Intent extras give the user, group and id, and
 * CircleMemberDao supplies the member record. When that record exists, FriendDetailDao and
 * PhotoDao fill in the country and photo before DownloadProfile and DownloadHeadImg are sent.
 * Results return as broadcasts to receiver, which rereads the country or decodes the delivered
 * head bytes. The add-friend button sends an invite.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.call.intercept.BroadcastSender;
import app.circle.msg.GroupMemberInfo;
import app.friends.FriendDetail;
import app.friends.InviteSender;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.FriendDetailDao;
import app.telvivex.db.PhotoDao;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupMemberInfoActivity extends BaseActivity implements OnClickListener {

	private long userId;
	private Button addFriendButton;
	private TextView nameTextView;
	private TextView kexinIdTextView;
	private TextView countryTextView;
	private ImageView headImageView;
	private ImageView genderImageView;
	private Bitmap headBitmap;

	private GroupMemberInfo friendInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not initialized, no layout or receiver is set up. onDestroy checks the
		// same condition before unregistering.
		if (!super.isAppInitialized()) {
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_member_info);
		setCommonTitle(getString(R.string.new_circle_member_info_title));
		initViews();
		loadIntentData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	private void initViews() {
		addFriendButton = (Button) findViewById(R.id.group_detail_add_friend_button);
		addFriendButton.setOnClickListener(this);
		headImageView = (ImageView) findViewById(R.id.group_member_info_head_imageView);
		genderImageView = (ImageView) findViewById(R.id.group_member_info_gender_imageview);
		nameTextView = (TextView) findViewById(R.id.group_member_info_name_textview);
		countryTextView = (TextView) findViewById(R.id.group_member_info_country_textview);
		kexinIdTextView = (TextView) findViewById(R.id.group_member_info_kexinnovalue_textview);
	}

	private void loadIntentData() {
		// Missing extras default to -1. An empty name falls back to the id, so a missing "kexinID"
		// shows "-1".
		userId = getIntent().getLongExtra("userId", -1);
		long circleId = getIntent().getLongExtra("circleID", -1);
		long kexinId = getIntent().getLongExtra("kexinID", -1);
		String name = getIntent().getStringExtra("name");

		if (TextUtil.isEmpty(name)) {
			name = kexinId + "";
		}
		nameTextView.setText(name);
		kexinIdTextView.setText(kexinId + "");

		friendInfo = CircleMemberDao.findByCircleAndData(circleId, userId, this);
		IntentFilter filter1 = new IntentFilter(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL);
		IntentFilter filter2 = new IntentFilter(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD);
		// One receiver listens for both actions. It is registered before the null check, so
		// onDestroy has a receiver to remove even when no member record exists.
		registerReceiver(receiver, filter1);
		registerReceiver(receiver, filter2);

		if (friendInfo == null) {
			return;
		}

		FriendDetail friendDetail = FriendDetailDao.getDetail(friendInfo.ownerId, this);

		// Once a member record exists, a non-empty displayName replaces the extra name, and
		// ownerId replaces the extra id in the id field.
		if (!TextUtil.isEmpty(friendInfo.displayName)) {
			nameTextView.setText(friendInfo.displayName);
		}
		kexinIdTextView.setText(friendInfo.ownerId + "");
		// A country of null or the literal text "null" counts as absent. The member's remark is
		// shown instead when it is present.
		if (friendDetail != null && friendDetail.countryName != null && !friendDetail.countryName.equals("null")) {
			countryTextView.setText(friendDetail.countryName);
		} else {
			if (friendInfo.remark != null) {
				countryTextView.setText(friendInfo.remark);
			}
		}

		loadLocalHead();

		// Both downloads target the userId extra, not ownerId, and their results come back through
		// receiver.
		requestProfile(userId);
		requestHeadImage(userId);
	}

	/**
	 * Rereads the stored detail after a profile download. Unlike loadIntentData, it keeps the
	 * previous text when no country is stored.
	 */
	private void refreshCountry() {
		if (friendInfo != null) {
			FriendDetail friendDetail = FriendDetailDao.getDetail(friendInfo.ownerId, this);
			if (friendDetail != null) {
				if (friendDetail.countryName != null && !friendDetail.countryName.equals("null")) {
					countryTextView.setText(friendDetail.countryName);
				}
			}
		}
	}

	private void loadLocalHead() {
		// Needs friendInfo, so it is only called after the null check in loadIntentData.
		byte[] headBytes = PhotoDao.getPhotoDataByTarget(friendInfo.ownerId, this);
		if (headBytes != null) {
			setHeadImage(headBytes);
		}
	}

	private void requestHeadImage(long friendUserId) {
		long cookie = CmdCookieAndTag.getIncCmdCookie();
		Jucore.getInstance().getClientInstance().DownloadHeadImg(cookie, 998, friendUserId);
	}

	private void requestProfile(long friendUserId) {
		long cookie = CmdCookieAndTag.getIncCmdCookie();
		Jucore.getInstance().getClientInstance().DownloadProfile(cookie, 998, friendUserId);
	}

	private void setHeadImage(byte[] headByte) {
		if (headByte == null) {
			headImageView.setImageBitmap(null);
			return;
		}

		// The previous bitmap is recycled before decoding, so only one decoded head is held at a
		// time.
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
		}
		headBitmap = null;

		try {
			// Arrays over 1,048,576 bytes are decoded with RGB_565 and sample size 3. For example,
			// a 2,000,000-byte photo takes this branch, while a 500,000-byte one is decoded with
			// default options.
			if (headByte.length > 1024 * 1024) {
				// downsample large images to save memory
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inSampleSize = 3;
				headBitmap = BitmapFactory.decodeByteArray(headByte, 0, headByte.length, options);
			} else {
				headBitmap = BitmapFactory.decodeByteArray(headByte, 0, headByte.length);
			}
		} catch (Throwable t) {
			Logger.logException(t);
		}
		// If decoding throws, headBitmap stays null and the view is cleared instead of keeping the
		// old image.
		headImageView.setImageBitmap(headBitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;

		case R.id.group_detail_add_friend_button:
			// The toast is shown right after the invite call, without waiting for any reply.
			InviteSender.sendInviteAndRefresh(userId, this);
			Toast.makeText(this, getResources().getString(R.string.new_search_friend_send_invitate), Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The head bitmap is recycled before the superclass teardown.
		if (headBitmap != null && !headBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}
		System.gc();
		super.onDestroy();
		// Matches the onCreate check: when setup was skipped, the receiver was never registered.
		if (!super.isAppInitialized()) {
			return;
		}
		unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL.equals(intent.getAction())) {
				refreshCountry();
			} else if (BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD.equals(intent.getAction())) {
				int operate = intent.getIntExtra("operate", 0);
				// Only head broadcasts whose "operate" extra is 10002 update the image. A missing
				// extra reads as 0 and is ignored.
				if (operate == 10002) {
					byte[] head = intent.getByteArrayExtra("head");
					setHeadImage(head);
				}
			}
		}
	};
}
