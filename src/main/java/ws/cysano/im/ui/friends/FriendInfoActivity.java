/*
 * Shows one friend's profile screen with name, id, mobile number, country, head image and the
 * latest VoIP call. onCreate binds the views, builds a FriendDetail from the Friend in the
 * launching intent, fills in the text, loads any stored head image and registers a receiver for
 * friend-data broadcasts. onResume reloads the latest call and registers the Jucore callback,
 * which delivers messages to the handler, and onPause removes that callback. New head images
 * arrive through either the handler or the broadcast, and both paths go through setHeadImage. The
 * same broadcasts can close the screen when this friend is deleted, or replace friendDetail when
 * the friend's profile changes.
 */
package ws.cysano.im.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.CallLogDao;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.contacts.ContactList;
import app.friends.FriendDetail;
import app.friends.FriendList2;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FriendInfoActivity extends BaseActivity implements View.OnClickListener {
	public ImageView headImageView; // contacts_details_head_image
	public ImageView lockImageView; // contacts_lock_imageView
	public TextView nickNameTextView; // contacts_details_nickname_textview
	public TextView reserveNameTextView; // contacts_details_reservename_textview

	public Button backButton; // back
	public Button editButton; // edit
	public RelativeLayout freeCallLayout; // call
	public RelativeLayout messageLayout; // send msg
	public RelativeLayout recentCallsLayout; // show recent calls

	public TextView mobileTextView; // show mobile

	public TextView recentCallTimeTextView; // show recent calls time
	public TextView recentCallLengthTextView; // show recent calls time length
	public TextView kexinIdTextView; // kexin id value
	public TextView countryTextView; // country name

	public LinearLayout phoneLayout; // show phone
	public LinearLayout emailLayout; // show email
	public LinearLayout addressLayout; // show address
	public LinearLayout imLayout; // show IM
	public LinearLayout dayLayout; // show day
	public LinearLayout otherLayout; // show other
	public RelativeLayout middleLayout;
	public ImageView mobileImageView;
	public RelativeLayout mobileLayout; // mobile

	public FriendDetail friendDetail; // friend info
	public FriendList2 friendList; // friend list

	public UserSession userSession;
	public CallRecord latestCall;

	public Jucore jucore;
	public IClientInstanceBase clientInstance;
	public MyClientInstCallback clientCallback;

	/**
	 * Bitmap shown in headImageView. This activity owns it: it is recycled once a newer image is
	 * on screen, and again in onDestroy.
	 */
	public Bitmap headBitmap;
	public boolean isInContacts;

	/**
	 * Runs on the thread that created the activity. It receives messages from clientCallback,
	 * which initDatas registers and which Jucore only calls between onResume and onPause.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				Bundle data = msg.getData();
				// Message 8 carries the raw image bytes under the key "head".
				byte[] memberHead = data.getByteArray("head");
				setHeadImage(memberHead);
				break;
			case 7:
				// Message 7 asks the client instance to download the head image for this friend's
				// kID.
				clientInstance.DownloadHeadImg(0, 0, friendDetail.kID);

				data = msg.getData();

				data.getSerializable("friend");
				break;
			}
		}
	};

	public BroadcastReceiver friendsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { // handle friend data changes
			String action = intent.getAction();
			// Other broadcasts are ignored, and so is any "operate" value other than the three
			// below. A missing value defaults to 0 and matches no case.
			if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(action)) {
				int operate = intent.getIntExtra("operate", 0);
				switch (operate) {
				case 10000: // friend deleted
					Bundle bundle = intent.getExtras();
					boolean isDelete = bundle.getBoolean("isDelete");
					
					long kId = bundle.getLong("kId");
					// Only a deletion of the friend on this screen closes it. Deletions of other
					// friends fall through to break.
					if(isDelete && kId == friendDetail.kID){
						finish();
					}
					
					break;
				case 10001: // update friend
					FriendDetail friend = (FriendDetail) intent.getSerializableExtra("profile");
					// The new profile replaces friendDetail only when its kID matches, and the
					// labels are then redrawn from it.
					if(friend.kID == friendDetail.kID){
						friendDetail = friend;
						updateProfileText();
					}
					break;
				case 10002: // user head has change.
					byte[] head = intent.getByteArrayExtra("head");
					if (head != null) {
						setHeadImage(head);
					}
					break;
				}
			}
		}
	};

	/**
	 * Picks the labels from friendDetail. Example: reserveName "Bob" and nickName "bobby" give
	 * "Bob" as the main line and "(bobby)" beneath it. An empty reserveName puts the nickname on
	 * the main line and clears the second line.
	 */
	public final void updateProfileText() {
		if (!TextUtil.isEmpty(friendDetail.reserveName)) { // set reserveName
			reserveNameTextView.setText(friendDetail.reserveName);
			// set nickName
			if (!TextUtil.isEmpty(friendDetail.nickName)) {
				nickNameTextView.setText("(" + friendDetail.nickName + ")");
			} else {
				nickNameTextView.setText("");
			}
		} else {
			reserveNameTextView.setText(friendDetail.nickName);
			nickNameTextView.setText("");
		}

		kexinIdTextView.setText(friendDetail.kID + "");

		// An empty number hides only the text view, and nothing in this method makes it visible
		// again.
		if (!TextUtil.isEmpty(friendDetail.number))
			mobileTextView.setText(friendDetail.number);
		else
			mobileTextView.setVisibility(View.GONE);
	}

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar
		setContentView(R.layout.contacts_detail);

		// findViews must come first because initDatas sets visibility and text on views that
		// findViews looks up. updateProfileText and getHeadImage both read the friendDetail that
		// initDatas creates.
		findViews();
		initDatas();
		updateProfileText();
		getHeadImage();
		registerBroadcast();
	}
	
	public final void registerBroadcast(){
		IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
		// From Android 13 (API 33) the receiver is registered as not exported, so it only gets
		// broadcasts sent from inside this app. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(friendsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(friendsReceiver, filter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with registInstCallback in onResume, so Jucore events reach this screen only while
		// it is in the foreground.
		jucore.unRegistInstCallback();
	}

	public final void findViews() {
		headImageView = (ImageView) findViewById(R.id.contacts_details_head_image);
		nickNameTextView = (TextView) findViewById(R.id.contacts_details_nickname_textview);
		reserveNameTextView = (TextView) findViewById(R.id.contacts_details_reservename_textview);
		recentCallTimeTextView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_textview);
		recentCallLengthTextView = (TextView) findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);
		kexinIdTextView = (TextView) findViewById(R.id.contacts_details_kexin_id_value_textview);
		countryTextView = (TextView) findViewById(R.id.contacts_details_show_country_linearlayout_country);
		lockImageView = (ImageView) findViewById(R.id.contacts_lock_imageView);

		backButton = (Button) findViewById(R.id.contacts_details_top_back_button);
		editButton = (Button) findViewById(R.id.contacts_details_top_edit_button);
		freeCallLayout = (RelativeLayout) findViewById(R.id.contacts_details_middle_fm_freecall_relativelaout);
		messageLayout = (RelativeLayout) findViewById(R.id.contacts_details_middle_fm_message_relativelaout);
		recentCallsLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_recent_calls_relativelayout);
		middleLayout = (RelativeLayout) findViewById(R.id.contacts_details_middle_relativelayout);
		// The middle layout and the edit button start hidden. Only the back button gets this
		// activity as its click listener here.
		middleLayout.setVisibility(View.GONE);

		backButton.setOnClickListener(this);
		editButton.setVisibility(View.GONE);
		
		phoneLayout = (LinearLayout) findViewById(R.id.contacts_details_show_phone_linearlayout);
		emailLayout = (LinearLayout) findViewById(R.id.contacts_details_show_email_linearlayout);
		addressLayout = (LinearLayout) findViewById(R.id.contacts_details_show_address_linearlayout);
		imLayout = (LinearLayout) findViewById(R.id.contacts_details_show_im_linearlayout);
		dayLayout = (LinearLayout) findViewById(R.id.contacts_details_show_day_linearlayout);
		otherLayout = (LinearLayout) findViewById(R.id.contacts_details_show_other_linearlayout);
		
		findViewById(R.id.contacts_details_show_country_linearlayout).setVisibility(View.VISIBLE);
		
		mobileLayout = (RelativeLayout) findViewById(R.id.contacts_details_show_mobile_linearlayout);
		mobileImageView = (ImageView) findViewById(R.id.contacts_details_show_mobile_linearlayout_imageview);
		mobileTextView = (TextView) findViewById(R.id.contacts_details_show_mobile_linearlayout_context);
		
		mobileImageView.setVisibility(View.GONE);
		
		findViewById(R.id.contacts_details_show_notification_linearlayout).setVisibility(View.GONE);
		
	}

	public final void initDatas() {
		userSession = UserSession.getOrCreate(this);
		friendList = userSession.getOwnFriends();
		jucore = Jucore.getInstance();
		clientCallback = new MyClientInstCallback(this);
		clientCallback.registHandler(handler);

		// The launching intent must carry a Friend under "friend", because the code below reads
		// its userId and number.
		Bundle data = this.getIntent().getExtras();
		Friend friend = (Friend) data.get("friend");
		friendDetail = new FriendDetail(friend);
		// saveDetail runs before any view is filled in, using the detail built from the intent's
		// Friend.
		friendDetail.saveDetail(this);

		if (friendDetail != null) {
			clientInstance = Jucore.getInstance().getClientInstance();
            // Presence is requested for a single id, the friend's userId, so the id array holds
            // one element and the count is 1.
            clientInstance.QueryFriendsPresence(0L, 0, new long[]{ friend.userId }, 1);
		}
		
		if(TextUtil.isEmpty(friendDetail.number)){
			mobileLayout.setVisibility(View.GONE);
		}else{
			mobileLayout.setVisibility(View.VISIBLE);
		}

		// A stored country name wins. Otherwise a non-zero countryId is turned into a name. If
		// both are missing, or the lookup returns empty, the label keeps its layout text.
		if (!TextUtil.isEmpty(friendDetail.countryName)) {
			countryTextView.setText(friendDetail.countryName);
		} else if (friendDetail.countryId != 0) {
			String countryName = PhoneCallUtil.getCountryNameByCode(this,
					friendDetail.countryId);
			if (!TextUtil.isEmpty(countryName)) {
				countryTextView.setText(countryName);
			}
		}
		
		ContactList contactList = userSession.getContacts();
		isInContacts = false;
		// isInContacts is true only when the session's contact list exists and finds the friend's
		// phone number.
		if (contactList != null && friend.number != null) {
			if (contactList.findByPhone(friend.number, this) != null) {
				isInContacts = true;
			}
		}
	}

	public final void getHeadImage() {
		// A phoId of 0 or less means no stored photo, so the head view keeps its layout image
		// until a download arrives.
		if (friendDetail.phoId > 0) {
			byte[] headByte = friendDetail.getPhoto(this);
			if (headByte != null)
				setHeadImage(headByte);
		}
	}

	public final void setFriend() {
		// Called on every resume, so returning from a call or from the call log shows the current
		// latest call.
		latestCall = CallLogDao.getLatestVoipCallByKId(friendDetail.kID, friendDetail.authorityId, this);
	}

	public final void setHeadImage(byte[] bytes) {
		// The previous bitmap is recycled once the new one is shown, so the view never draws a
		// recycled head.
		final Bitmap mCacheBitmap = headBitmap;
		// The threshold is 1 MiB (1,048,576 bytes). An image of 1,048,577 bytes takes the
		// downsampled RGB_565 path, while one of exactly 1,048,576 bytes is decoded at full size.
		if (bytes.length > 1 * 1024 * 1024) {
			// downsample large images to save memory
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = 3;
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
					options);
			headBitmap = b;
		} else {
			// decodeByteArray returns null for bytes it cannot decode. The view is then cleared,
			// and the old bitmap is still recycled.
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

			headBitmap = b;
		}
		// post moves the view update onto the UI thread, so the broadcast path and the handler
		// path can share this method.
		headImageView.post(new Runnable() {

			@Override
			public void run() {
				headImageView.setImageBitmap(headBitmap);
				if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
					mCacheBitmap.recycle();
				}
			}
		});
	}

	public final void showRecentCall() {
		if (latestCall == null) {
			recentCallsLayout.setVisibility(View.GONE);
		} else {
			recentCallsLayout.setVisibility(View.VISIBLE);
			int direction = latestCall.direction;

			// Only these three raw status strings are replaced with localized text, and any other
			// status is shown as stored. The replacement is written back into latestCall, but
			// setFriend loads a fresh record before each call to this method.
			if (latestCall.status.equals("Declined")) {
				latestCall.status = getString(R.string.declined);
			} else if (latestCall.status.equals("Unanswered")) {
				latestCall.status = getString(R.string.unanswer);
			} else if (latestCall.status.equals("missed")) {
				latestCall.status = getString(R.string.missed);
			}

			recentCallLengthTextView.setText(latestCall.status);
			recentCallTimeTextView.setText(TextUtil.formatTimeForDisplay(latestCall.sortKey, FriendInfoActivity.this, true));

			// A callType of 1 turns both the time and the status red, and every other type uses
			// the normal black.
			if (latestCall.callType == 1) {
				recentCallTimeTextView.setTextColor(getResources().getColor(R.color.red));
				recentCallLengthTextView.setTextColor(getResources().getColor(R.color.red));
			} else {
				recentCallTimeTextView.setTextColor(getResources().getColor(R.color.friends_black));
				recentCallLengthTextView.setTextColor(getResources().getColor(R.color.friends_black));
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.contacts_details_top_back_button:
			finish();
			break;
		case R.id.contacts_details_middle_fm_freecall_relativelaout:
			// Without a verified number the user only gets an error dialog. Otherwise the billing
			// helper's sCall flag is set before the call starts.
			if (!userSession.hasVerifiedNumber) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.net_error_title).setMessage(R.string.net_error2).setPositiveButton(R.string.ok, null).show();
			} else {
				userSession.getBillingHelper().sCall = true;
				PhoneCallUtil.callFriend(this, friendDetail, friendDetail.getName());
			}
			break;
		case R.id.contacts_details_middle_fm_message_relativelaout:
			PhoneCallUtil.openGroupChat(this, friendDetail.userId);
			break;
		case R.id.contacts_details_show_recent_calls_relativelayout:
			Intent intent = new Intent(this, CallLogActivity.class);
			// The call log screen is given the kID and nickname so it can show this friend's
			// calls.
			intent.putExtra("kexinId", friendDetail.kID);
			intent.putExtra("nickName", friendDetail.nickName);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setFriend();
		showRecentCall();
		jucore.registInstCallback(clientCallback);
	}
	
	@Override
	public void onDestroy() {
		// Recycling here frees the last head bitmap. Setting the field to null means a head update
		// still queued in the handler cannot reach a recycled bitmap.
		Bitmap mCacheBitmap = headBitmap;
		if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
			headBitmap.recycle();
			headBitmap = null;
		}
		System.gc();
		super.onDestroy();
		// Unregisters the receiver that registerBroadcast added in onCreate, so broadcasts stop
		// reaching this finished activity.
		unregisterReceiver(friendsReceiver);
	}
}
