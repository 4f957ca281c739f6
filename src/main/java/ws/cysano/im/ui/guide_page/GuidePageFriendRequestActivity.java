/*
 * Guide screen listing guide friend requests alongside the user's public id, with a
 * copy-to-clipboard action and footer links to add friends or to private phone number screens.
 * onCreate finds the views and registers agreeReceiver, onResume rebuilds the list on every
 * return, and onDestroy unregisters the receiver. When a broadcast says a friend agreed, a dialog
 * that cannot be cancelled sends guidePageSwitchTabAction and closes the screen.
 */
package ws.cysano.im.ui.guide_page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.friends.MessageRecord;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import user.profile.UserProfile;
import app.ui.dialog.MessageDialog;
import j.a.a.k.friendrequest.FriendRequestAdapter;
import app.util.TelviVexUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageFriendRequestActivity extends BaseActivity implements OnClickListener {
	public UserSession account;
	public UserProfile userInfo;
	public TextView meIdTextView;
	public ListView friendListView;
	public View footerView;
	public RelativeLayout backButtonLayout;
	public ArrayList<MessageRecord> friendRequests = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this early return the receiver is never registered, which is why onDestroy catches
		// the unregister failure.
		if (!super.isAppInitialized()) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_page_friend_request);
		this.setCommonTitle(getString(R.string.friends_add_friends));
		initViews();
		registerAgreeReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, as happens after the early return in onCreate.
		try {
			unregisterReceiver(agreeReceiver);
		} catch (IllegalArgumentException e) {
		}
	}
	
	public final void loadData() {
		account = UserSession.getInstance();
		if (account == null) {
			finish();
			return;
		}
		Intent intent = getIntent();
		boolean showBackButton = intent.getBooleanExtra("showBackBtn", false);
		// The back button can only be made visible here; initViews hides it and loadData never
		// hides it again.
		if (showBackButton) {
			backButtonLayout.setVisibility(View.VISIBLE);
		}
		userInfo = account.getSettingsStore();
		// The list is fetched again and a new adapter is set on each resume, so changes made in
		// other screens show up.
		friendRequests = GuideManager.getGuideContacts();
		
		if (userInfo != null) {
			meIdTextView.setText(getString(R.string.Key_6527_urid)+userInfo.publicUserId);
		}
		FriendRequestAdapter adapter = new FriendRequestAdapter(friendRequests, GuidePageFriendRequestActivity.this);
		friendListView.setAdapter(adapter);
		friendListView.setDivider(null);
		// The footer is added only once; since loadData runs on every resume, without this check
		// each return would add another footer with its own listeners.
		if (friendListView.getFooterViewsCount() == 0) {
			LayoutInflater inflater = this.getLayoutInflater();
			footerView = inflater.inflate(R.layout.guide_page_friend_request_listview_footer, null);
			View button = footerView.findViewById(R.id.friend_request_add_friend_btn);
			button.setOnClickListener(this);
			
			// private phone number part.
			View phoneNumberPrompt = 
					footerView.findViewById(R.id.friend_request_footer_private_number_textview);
			phoneNumberPrompt.setOnClickListener(this);
			
			friendListView.addFooterView(footerView);
		}
	}
	
	public final void initViews() {
		meIdTextView = (TextView)findViewById(R.id.friend_request_me_id_textview);
		friendListView = (ListView)findViewById(R.id.friend_request_listview);
		backButtonLayout = (RelativeLayout) findViewById(R.id.common_title_back_rl);
		backButtonLayout.setVisibility(View.GONE);
		View copyBtn = this.findViewById(R.id.friend_request_copy_btn);
		if (copyBtn != null) {
			copyBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl: {
			finish();
		}
			break;
			
		case R.id.friend_request_copy_btn: {
			MessageDialog dialog = new MessageDialog(GuidePageFriendRequestActivity.this);
			dialog.setTitle(R.string.Key_6523_copy_id1);
			dialog.setMessage(R.string.Key_6525_copy_id2);
			// The id is copied only when the user confirms; if userInfo is null, confirming copies
			// nothing.
			dialog.setSingleButton(R.string.password_confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (userInfo != null) {
						ClipboardManager cmb = (ClipboardManager) 
								getSystemService(Context.CLIPBOARD_SERVICE);
						// Concatenating with "" turns publicUserId into the text handed to the
						// clipboard.
						cmb.setText("" + userInfo.publicUserId);
					}
				}
			});
			dialog.show();
		}
			break;
			
		case R.id.friend_request_add_friend_btn :
			Intent intent = new Intent();
			intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
			startActivity(intent);
			break;
			
		case R.id.friend_request_footer_private_number_textview :
			// When the every-login number guide applies, this opens number acquisition. Otherwise
			// it opens the manager screen only if the user has an active number or the feature is
			// unsupported, and does nothing in the remaining case.
			if (GuideManager.shouldShowTelviVexEveryLogin()) {
				intent = new Intent();
				intent.setClass(GuidePageFriendRequestActivity.this, PrivateGetAPhoneNumberActivity.class);
				startActivity(intent);
			} else {
				int userId = UserSession.getInstance().getCurrentUserId();
				boolean userHasNumber = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(userId));
				if (userHasNumber || !TelviVexUtil.isFeatureSupported(this)) {
					startActivity(new Intent(GuidePageFriendRequestActivity.this, PrivatePhoneNumberManagerActivity.class));
				}
			}
			break;
			
		default:
			break;
		}
	}

	public final void registerAgreeReceiver() {
		IntentFilter intentFilter = new IntentFilter("action_guide_page_receive_friend_agree_request");
		registerReceiver(agreeReceiver, intentFilter);
	}
	
	/**
	 * Created as a field initializer, so it exists before registerAgreeReceiver runs in onCreate.
	 */
	public BroadcastReceiver agreeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_guide_page_receive_friend_agree_request".equals(action)) {
				AnalyticsReporter.sendLogEvent(GuidePageFriendRequestActivity.this, "Friends", "好友邀请等待—完成", null, 0L);
				Bundle bundle = intent.getExtras();
				// The friend name is read from the "name" extra and inserted into the
				// congratulation message.
				String friendName = bundle.getString("name");
				MessageDialog dialog = new MessageDialog(GuidePageFriendRequestActivity.this);
				dialog.setCancelable(false);
				dialog.setTitle(R.string.Key_6518_congratulation);
				dialog.setMessageText(getString(R.string.Key_6519_friend_agree, friendName));
				dialog.setSingleButton(R.string.password_confirm, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tells other screens to switch tab before this one closes.
						BroadcastSender.sendBroadcast(GuideKeys.guidePageSwitchTabAction, GuidePageFriendRequestActivity.this);
						finish();
					}
				});
				dialog.show();
			}
		}
	};

}
