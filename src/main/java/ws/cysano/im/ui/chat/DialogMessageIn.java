/*
 * Shows a small popup for an incoming message from the user whose id arrives in the "userId"
 * extra. Closing it raises that friend's unread count, and viewing it opens the single-friend chat
 * screen. In both cases the popup then finishes.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.friends.FriendList2;
import app.session.UserSession;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DialogMessageIn extends BaseActivity implements View.OnClickListener {
	public Button closeButton;
	public Button viewButton;
	public TextView messageText;
	public String userId;
	public UserSession coreManager;
	public FriendList2 friendManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.chat_message_dialog);

		// 获取窗口管理者
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		// 获取屏幕的宽度和高度
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// The window takes 26% of the display height and 80% of its width; on a 1080×1920 display
		// that is 864 wide by 499 high.
		lp.height = (int) (currentDisplay.getHeight() * .26);
		lp.width = (int) (currentDisplay.getWidth() * .8);

		// The popup is slightly translucent and leaves the activity behind it undimmed.
		lp.alpha = 0.9f;
		lp.dimAmount = 0.0f;
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		getWindow().setAttributes(lp);
		// setGravity runs after setAttributes, so the window ends up centred rather than aligned
		// left.
		getWindow().setGravity(Gravity.CENTER);

		initViews();

		// userId must be read before any click, because both buttons depend on it.
		loadUserId();

	}

	public final void initViews() {
		closeButton = (Button) findViewById(R.id.dialog_message_close_img);
		closeButton.setOnClickListener(this);
		viewButton = (Button) findViewById(R.id.dialog_message_view_img);
		viewButton.setOnClickListener(this);
		messageText = (TextView) findViewById(R.id.dialog_message_text);

	}

	public final void loadUserId() {
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_message_close_img:
			coreManager = UserSession.getInstance();
			friendManager = coreManager.getOwnFriends();
			// userId must be a numeric string, or parseLong throws; a friend that is not found is
			// skipped.
			Friend f = friendManager.findByKid(Long.parseLong(userId));
			if (f != null) {
				// Dismissing without viewing counts the message as unread.
				f.unReadMsg++;
			}
			finish();
			break;
		case R.id.dialog_message_view_img:
			Intent intent = new Intent(DialogMessageIn.this, ChatListViewActivity.class);
			intent.putExtra("from", false);
			intent.putExtra("type", "singleFriend");
			// The sender's user id is passed as groupId, with type "singleFriend".
			intent.putExtra("groupId", userId);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}
}
