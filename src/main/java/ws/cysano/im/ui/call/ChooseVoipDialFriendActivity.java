/*
 * Shows the user's friends in a stretch list so that one can be called or viewed. onCreate sets up
 * the window, title and list, then builds the adapter from the session's friend list and binds row
 * clicks. A row's dial control starts a call to that friend, and tapping the rest of a row opens
 * the friend's details screen; the title's back control closes the screen.
 */
package ws.cysano.im.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import app.session.UserSession;
import app.common.core.ui.calls.adapter.FriendAdapter;
import app.util.PhoneCallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Lists the friends so that one can be chosen for a call.
 *
 */
public class ChooseVoipDialFriendActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {


	public StretchListView friendListView;
	public FriendAdapter adapter;

	/**
	 * Passed to the adapter, so it handles the dial controls inside rows and reads the clicked
	 * view's tag as the Friend to call; clicks from any other view id are ignored.
	 */
	public View.OnClickListener dialClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View dialButton) {
			if (dialButton.getId() == R.id.friends_child_dial_relativelayout) {
				Friend surferInfor = (Friend) dialButton.getTag();
				PhoneCallUtil.callFriend(ChooseVoipDialFriendActivity.this, surferInfor, surferInfor.getName());
			}
		}
	};

	/**
	 * A null friend means no activity is started, although the intent is still built; the details
	 * screen gets only the friend's user id.
	 */
	public final void showFriendDetails(Friend friend) {
		Intent intent = new Intent(this, FriendDetailsActivity.class);
		if (friend != null) {
			intent.putExtra("friendUserId", friend.userId);

			startActivity(intent);
		}
	}

	/**
	 * Needs initListView to have run first, since it sets the adapter on friendListView.
	 */
	public final void initAdapter() {
		adapter = new FriendAdapter(this, dialClickListener);
		friendListView.setAdapter(adapter);
		friendListView.setDivider(null);
		adapter.setFriends(UserSession.getInstance().getOwnFriends());
	}

	public final void bindItemClick() {
		friendListView.setOnItemClickListener(this);
	}

	public final void initListView() {
		friendListView = (StretchListView) findViewById(R.id.friend_listView);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_back_rl:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_choose_dial_friend);

		setCommonTitle(getString(R.string.Key_6087_new_call));
		// The order matters: the list view is looked up, then given its adapter, then the click
		// listener.
		initListView();
		initAdapter();
		bindItemClick();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View contentView, int position, long id) {
		// The row's item comes from the adapter, so it is the same Friend shown at that position.
		Friend friend = (Friend) adapterView.getItemAtPosition(position);

		showFriendDetails(friend);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


}
