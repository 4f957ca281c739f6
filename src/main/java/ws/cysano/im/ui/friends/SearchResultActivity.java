package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import user.profile.UserProfile;
import app.session.UserSession;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The user SearchFriendActivity found (extras kID, userID): its ID and an add button. The request's
 * message is written and the friend request sent in AddFriendAppendActivity; when that returns
 * RESULT_OK this screen returns RESULT_OK.
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener {
	public static final int REQUEST_APPEND = 1;

	public long kID;
	public long userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kID = getIntent().getLongExtra("kID", 0L);
		userId = getIntent().getLongExtra("userID", 0L);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView idText = new TextView(this);
		idText.setText(String.valueOf(kID));
		layout.addView(idText);
		Button addButton = new Button(this);
		addButton.setText(R.string.friends_add_friends);
		addButton.setOnClickListener(this);
		layout.addView(addButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, AddFriendAppendActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("kID", kID);
		UserProfile me = UserSession.getInstance().getSettingsStore();
		// a user who has set no name is known to others by the ID
		intent.putExtra("mynick", TextUtil.isEmpty(me.nickName) ? String.valueOf(me.publicUserId) : me.nickName);
		startActivityForResult(intent, REQUEST_APPEND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_APPEND && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
