package ws.cysano.im.ui.newfriends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.call.intercept.BroadcastSender;
import app.chat.listview.adapter.FriendHandler;
import app.contacts.Contact;
import app.contacts.fragment.ContactMainFragment;
import app.friends.SequencedPayload;
import app.session.UserSession;
import app.ui.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.group.GroupActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The friends screen: the friend list with the friend requests waiting for an answer
 * (FriendListAdapter), above the private and phone contacts (ContactMainFragment). An invite row's
 * button shows the request: accepting it adds the asker to the friend list on the server and sends
 * him the answer (10 / 66), declining drops the request; the circle row opens the circles. The
 * contact detail, import and profile screens it opens for a result name it as their result's
 * target; their results reach the fragment that asked for them.
 */
public class FriendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public ListView friendsView;
	public FriendListAdapter adapter;

	public BroadcastReceiver friendsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshFriends();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!super.isAppInitialized()) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		friendsView = new ListView(this);
		content.addView(friendsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		FrameLayout container = new FrameLayout(this);
		container.setId(View.generateViewId());
		content.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(content);
		UserSession session = UserSession.getInstance();
		adapter = new FriendListAdapter(this, session.getOwnFriends(), session.getInviteFriends(),
				new ArrayList<Contact>(), this, session.getPhones());
		friendsView.setAdapter(adapter);
		friendsView.setOnItemClickListener(this);
		registerReceiver(friendsReceiver, new IntentFilter(BroadcastSender.ACTION_UPDATE_INVITATEFRIEND_DATA));
		registerReceiver(friendsReceiver, new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(container.getId(), ContactMainFragment.newInstance())
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			refreshFriends();
		}
	}

	public final void refreshFriends() {
		UserSession session = UserSession.getInstance();
		adapter.updateDataWithPhones(session.getOwnFriends(), session.getInviteFriends(), false,
				adapter.hiddenGroups, session.getPhones());
		adapter.notifyDataSetChanged();
	}

	/** The circle row (sequence 101) opens the circle list (GroupActivity, with its own "New my circle"). */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SequencedPayload row = (SequencedPayload) adapter.getItem(position);
		if (row.sequence == 101) {
			startActivity(new Intent(this, GroupActivity.class));
		} else if (row.sequence == 1) { // a friend's row opens his details
			startActivity(new Intent(this, FriendDetailsActivity.class).putExtra("friendUserId", ((Friend) row.payload).userId));
		}
	}

	/** The invite rows tag their button and frame with the asker's userId. */
	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.friends_child_item_check_info && v.getId() != R.id.friends_child_item_framelayout) {
			return;
		}
		final Friend invite = UserSession.getInstance().getInviteFriends().findByUserId((Long) v.getTag());
		if (invite == null) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(invite.getName()).setMessage(invite.additionalMsg)
				.setPositiveButton(R.string.label_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						acceptInvite(invite);
					}
				})
				.setNegativeButton(R.string.label_ignore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dropInvite(invite);
					}
				}).show();
	}

	/**
	 * Taken as FriendMsgProcessor takes a request from our invite link: kept until the server
	 * confirms it (OnAddToFriendListResponse moves it into the friend list), and answered.
	 */
	public final void acceptInvite(Friend invite) {
		UserSession session = UserSession.getInstance();
		Vector<UserItem> items = new Vector<UserItem>();
		UserItem item = new UserItem();
		item.displayName = invite.getName();
		item.userId = invite.userId;
		item.publicUserID = invite.kID;
		items.add(item);
		invite.isInviteFriend = false;
		session.getBlockedFriends().addToCache(invite);
		session.getOwnFriends().addNewFriend(invite, this);
		Jucore.getInstance().getClientInstance().AddToFriendList(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), items);
		FriendHandler.sendPrivacyToFriend(true, invite);
		dropInvite(invite);
	}

	public final void dropInvite(Friend invite) {
		UserSession.getInstance().getInviteFriends().removeFriend(invite, this);
		refreshFriends();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			unregisterReceiver(friendsReceiver);
		}
	}
}
