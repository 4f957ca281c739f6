/*
 * Lists chat participants given as comma-separated user ids in the "ids" extra. Each id is looked
 * up in the current user's friend list, and only ids that match a friend are shown. The title
 * shows the number of friends found. Tapping a row opens that friend's details screen.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.friends.FriendList2;
import app.session.UserSession;
import app.ui.adapter.FriendListAdapter2;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class InfoFriendListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	// friend list
	public ListView listView;
	public FriendListAdapter2 friendListAdapter;
	public FriendList2 friendManager;
	public ArrayList<Friend> friends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.chat_info_friendlist);

		initViews();

		initData();
		// loadFriends always assigns a new list, so friends is never null here; for ids "3, 7, 9"
		// where 7 is not a friend, the title reads "participants(2)".
		this.setCommonTitle("participants(" + friends.size() + ")");
	}

	/**
	 * init general controls
	 */
	public final void initViews() {
		listView = (ListView) findViewById(R.id.chat_info_friendlist_listview);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		switch (i) {
		case R.id.common_title_back_rl:
			finish();
			break;

		default:
			break;
		}
	}

	public final void initData() {
		friendManager = UserSession.getInstance().getOwnFriends();

		// The friend list must be loaded before the adapter is built from it.
		loadFriends();

		if (friends != null) {
			friendListAdapter = new FriendListAdapter2(friends, this);

			// refresh list view
			listView.setAdapter(friendListAdapter);
		}
	}

	public final void loadFriends() {
		Intent intent = getIntent();
		String userIds = intent.getStringExtra("ids");

		friends = new ArrayList<Friend>();

		// A missing or empty extra leaves the list empty, and the title then shows zero.
		if (!TextUtil.isEmpty(userIds)) {
			String[] allUserIds = userIds.split(",");

			for (int i = 0; i < allUserIds.length; i++) {
				// Spaces around ids are trimmed; a non-numeric id throws NumberFormatException,
				// and a repeated id adds the same friend twice.
				long kid = Long.parseLong(allUserIds[i].trim());
				Friend f = friendManager.findByUserId(kid);
				if (f != null) {
					friends.add(f);
				}
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// No header views are added to this list, so the position indexes friends directly.
		Friend f = friends.get(position);
		if (f != null) {
			Intent intent = new Intent(InfoFriendListActivity.this, FriendDetailsActivity.class);
			intent.putExtra("friendUserId", f.userId);
			startActivity(intent);
		}
	}
}
