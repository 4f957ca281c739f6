/*
 * Offers three choices for the circle whose id arrives in the "circleId" extra: broadcast, group
 * chat or cancel. Broadcast and group both open the chat list screen and differ only in groupType
 * (1 versus 3). Both pass the circle's id as a string, its name and the current user's id as group
 * owner, then finish.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.friends.GroupInfo;
import app.session.UserSession;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class TranslucentCircleMessageActivity extends BaseActivity implements
		View.OnClickListener {
	public long circleId;

	public Button broadcastButton;
	public Button groupButton;
	public Button cancelButton;

	public UserSession coreManager;
	public GroupInfo circleInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.circle_message);

		initViews();

		// The circle is loaded after the buttons are wired, and before any click can use
		// circleInfo.
		loadCircle();
	}

	public final void loadCircle() {
		// A missing extra yields id 0, which is then looked up like any other id.
		circleId = getIntent().getLongExtra("circleId", 0);
		coreManager = UserSession.getOrCreate(this);
		circleInfo = coreManager.getGroupList().getGroupInfo(circleId);
	}

	public final void initViews() {
		broadcastButton = (Button) findViewById(R.id.circle_message_broadcast_button);
		broadcastButton.setOnClickListener(this);
		groupButton = (Button) findViewById(R.id.circle_message_group_button);
		groupButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.circle_message_cancel_button);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.circle_message_broadcast_button:
			Intent broadcastIntent = new Intent(
					TranslucentCircleMessageActivity.this, ChatListViewActivity.class);
			broadcastIntent.putExtra("from", false);
			broadcastIntent.putExtra("groupType", 1);
			// Concatenating with "" sends the long circle id as a String extra.
			broadcastIntent.putExtra("groupId", "" + circleInfo.circleId);
			broadcastIntent.putExtra("groupName", circleInfo.groupName);
			// The owner id is the signed-in user's id from the settings store, not a value read
			// from the circle.
			broadcastIntent
					.putExtra("groupOwnerId", coreManager.getSettingsStore().userId);

			startActivity(broadcastIntent);
			finish();
			break;
		case R.id.circle_message_group_button:
			Intent i = new Intent(TranslucentCircleMessageActivity.this,
					ChatListViewActivity.class);
			i.putExtra("from", false);
			i.putExtra("groupType", 3);
			i.putExtra("groupId", "" + circleInfo.circleId);
			i.putExtra("groupName", circleInfo.groupName);
			i.putExtra("groupOwnerId", coreManager.getSettingsStore().userId);

			startActivity(i);
			finish();
			break;
		case R.id.circle_message_cancel_button:
			finish();
			break;
		default:
			break;
		}
	}
}
