/*
 * Shows the members of one circle in an alphabetic, sectioned list, with a search box, and lets
 * the circle's owner add members or swipe a row to remove one. refreshMemberList reads the circle
 * and its members from the session and the member store, then groups them under initial-letter
 * header rows and hands the flat list to the adapter. A removal goes out through the client
 * instance. Its reply comes back through the registered callback to the handler, which updates the
 * local group and rebuilds the list. Typing in the search header runs SearchMembersTask over the
 * shared members list, and clearing the text restores the full list.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.CircleMemberDao;
import app.session.UserSession;
import app.circle.msg.GroupMemberInfo;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.contacts.adapter2.ContactListAdapter;
import j.a.a.k.m.groupsearch.StringOrderComparator;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.TextCodec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView.OnMenuItemClickListener;

public class GroupAddDeleteMemberActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
		OnMenuItemClickListener {
	public final String logTag = "GroupDeleteMemberActivity";

	public UserSession sessionManager;
	public FriendList2 circleStore;
	public GroupList groupManager;
	public IClientInstanceBase clientInstance;
	public MyClientInstCallback callback;
	public Jucore jucore;
	public ArrayList<GroupMemberInfo> members;
	public ContactListAdapter memberAdapter;
	public SwipeMenuListView memberListView;
	public TextView noMemberView;
	public LoadingDialog progressDialog;
	public long circleId;
	public GroupInfo circle;
	/**
	 * Id of the member whose removal is awaiting a reply; it is set in deleteMember, used and
	 * reset to 0 by handler code 9.
	 */
	public long pendingMemberId;
	public View searchHeaderView;
	public EditText searchEditText;
	public ImageView searchCancelButton;
	public QuickAlphabeticBar alphabeticBar;
	public LinearLayout searchHintLayout;
	public ImageView searchIcon;

	public final int addMemberRequestCode = 4;

	/**
	 * Receives the messages that MyClientInstCallback delivers once it is registered in onResume,
	 * so replies only arrive while the activity is resumed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 9:
				long circleId = msg.getData().getLong("circleId");
				// Only a reply for the circle on screen is applied; replies for other circles are
				// ignored.
				if (circleId == circle.circleId) {
					groupManager.removeMember(circle.circleId, pendingMemberId);
					pendingMemberId = 0;
					refreshMemberList();
					dismissProgressDialog();

					// members includes the header rows, so it is empty only when the rebuilt list
					// has no rows at all; the activity then closes with RESULT_OK.
					if (members.size() == 0) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
				break;
			// Code 16 only closes the spinner and shows the timeout dialog; pendingMemberId is
			// left as it was.
			case 16:
				dismissProgressDialog();
				MessageDialog messageDialog = new MessageDialog(GroupAddDeleteMemberActivity.this);
				messageDialog.setTitle(R.string.timeout_title);
				messageDialog.setMessage(R.string.timeout_content);
				messageDialog.setSingleButton(R.string.ok, null);
				messageDialog.show();
				break;
			}
		};
	};
	public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BroadcastSender.ACTION_UPDATE_GROUP.equals(action);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_delete_member);

		setCommonTitle(getString(R.string.edit_friend_title));
		findViewById(R.id.common_title_right_question_rl).setVisibility(View.VISIBLE);
		findViewById(R.id.common_title_right_question_rl_iv).setBackgroundResource(R.drawable.chat_activity_compose);

		// initViews must run first because initData uses memberListView, alphabeticBar and the
		// search views that it looks up.
		initViews();
		initData();
		setListeners();
		registerRefreshReceiver();
	}

	/**
	 * @Description: delete member from the circle
	 */
	public final void deleteMember(long memberId) {
		pendingMemberId = memberId;

		Vector<GroupContact> usersToAdd = new Vector<GroupContact>();
		long[] usersToRemove = { memberId };
		progressDialog.show();
		// Sends one request with nothing to add and just this id to remove, with a fresh command
		// cookie and tag for each call; the result arrives later as handler message 9 or 16.
		clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), circle.circleId, usersToAdd, usersToRemove, 1);
	}

	public final void dismissProgressDialog() {
		if (progressDialog != null) {
			// Skips the dismiss when the dialog is not shown or the activity is already finishing.
			if (progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * @Description: convert dp to pixels
	 */
	public final int dpToPx(int dp) {
		// For example, 90 dp on a screen whose density scale is 2.0 gives 180 px, truncated to an
		// int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Used when the tapped member is not in the user's own friend list; it passes the circle id,
	 * user id, owner id and display name to GroupMemberInfoActivity.
	 */
	public final void openMemberInfo(GroupMemberInfo member) {
		if (member == null)
			return;

		Intent intent = new Intent(this, GroupMemberInfoActivity.class);
		intent.putExtra("circleID", circleId);
		intent.putExtra("userId", member.userId);
		intent.putExtra("kexinID", member.ownerId);
		intent.putExtra("name", member.displayName);
		startActivity(intent);
	}

	public final void initData() {
		sessionManager = UserSession.getOrCreate(this);
		circleStore = sessionManager.getOwnFriends();
		groupManager = sessionManager.getGroupList();

		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		callback = new MyClientInstCallback(this);
		members = new ArrayList<GroupMemberInfo>();
		// A missing extra gives circle id 0, which findById is then asked to resolve.
		circleId = getIntent().getLongExtra("circleId", 0);

		memberAdapter = new ContactListAdapter(this, alphabeticBar, this);

		memberListView.setDivider(null);
		memberListView.setAdapter(memberAdapter);
		// refreshMemberList must run before initSwipeMenu, because it sets circle, which
		// initSwipeMenu checks to decide whether the owner-only controls appear.
		refreshMemberList();
		initAlphabeticBar();
		initSwipeMenu();
	}

	public final void setListeners() {
		memberListView.setOnMenuItemClickListener(this);
		searchEditText.addTextChangedListener(searchTextWatcher);
		memberListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Clearing focus when the user starts dragging the list takes focus off the search
				// box, which brings back its hint layout.
				if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					View v = getCurrentFocus();
					if (v != null)
						v.clearFocus();
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
	}

	/**
	 * @Description: init views
	 */
	public final void initViews() {
		memberListView = (SwipeMenuListView) findViewById(R.id.group_delete_member_listView);
		noMemberView = (TextView) findViewById(R.id.group_delete_member_nomember);
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);

		// add search edittext to list view's header view
		searchHeaderView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
		searchEditText = (EditText) searchHeaderView.findViewById(R.id.contacts_search_edittext);

		searchCancelButton = (ImageView) searchHeaderView.findViewById(R.id.contacts_search_cancel_btn);
		searchCancelButton.setOnClickListener(this);
		// The search box becomes list header 0, so every list position is offset by
		// getHeaderViewsCount compared with adapter positions.
		memberListView.addHeaderView(searchHeaderView);
		searchHintLayout = (LinearLayout) searchHeaderView.findViewById(R.id.search_middle_hint_ll);
		searchIcon = (ImageView) searchHeaderView.findViewById(R.id.messages_search_imageview);

		searchEditText.setHint("");
		// On focus the centered hint layout is hidden and the icon plus the text hint are shown;
		// losing focus shows the hint layout again.
		searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
					searchHintLayout.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);

				} else {
					searchHintLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * @Description: refresh circle member list
	 */
	public final void refreshMemberList() {
		circle = groupManager.findById(circleId);
		// A viewer who does not own the circle gets a different title; initSwipeMenu also hides
		// the add button and the delete menu for them.
		if (circle != null && circle.ownerId != sessionManager.getSettingsStore().userId) {
			setCommonTitle(getString(R.string.new_circle_member));
		}
		ArrayList<GroupMemberInfo> newMemberList = CircleMemberDao.listByCircle(circleId, this);
		// If either the circle or the stored member list is missing, the list is hidden and the
		// no-member text is shown instead.
		if (null != circle && null != newMemberList) {
			Map<String, ArrayList<GroupMemberInfo>> memberInfoMap = new TreeMap<String, ArrayList<GroupMemberInfo>>();

			// construct a member map by first alphabetic
			for (GroupMemberInfo member : newMemberList) {
				String name = member.displayName;
				// The section key is taken from the encoded name, not from the raw display name.
				name = TextCodec.encodeOrPlaceholder(name);
				if (TextUtil.isEmpty(name)) {
					member.draftText = "#";
				} else {
					char initial = name.charAt(0);
					// Only ASCII letters A to Z and a to z become a section key, and case is kept.
					// For example, "Anna" goes under "A", "anna" goes under "a", and "7eleven" or
					// an empty name goes under "#".
					if ((initial >= 65 && initial <= 90) || (initial >= 97 && initial <= 122)) {
						member.draftText = String.valueOf(initial);
					} else {
						member.draftText = "#";
					}
				}

				if (memberInfoMap.containsKey(member.draftText)) {
					memberInfoMap.get(member.draftText).add(member);
				} else {
					ArrayList<GroupMemberInfo> tempList = new ArrayList<GroupMemberInfo>();
					tempList.add(member);

					memberInfoMap.put(member.draftText, tempList);
				}
			}

			// sort these names in different initial groups
			memberInfoMap = sortByInitial(memberInfoMap);

			// copy the result to memberList
			ArrayList<GroupMemberInfo> memberList = new ArrayList<GroupMemberInfo>();
			if (memberInfoMap != null && memberInfoMap.size() > 0) {
				for (Iterator<Entry<String, ArrayList<GroupMemberInfo>>> iterator = memberInfoMap.entrySet().iterator(); iterator.hasNext();) {
					Entry<String, ArrayList<GroupMemberInfo>> entry = iterator.next();

					// note that lastText is used to store the initial here
					GroupMemberInfo initialObj = new GroupMemberInfo();
					initialObj.lastText = entry.getKey();
					memberList.add(initialObj);

					ArrayList<GroupMemberInfo> membersGroup = entry.getValue();
					memberList.addAll(membersGroup);
				}
			}

			// members is also read by SearchMembersTask on a background thread, so it is replaced
			// under the same lock that searchMembers takes.
			synchronized (members) {
				members.clear();
				members.addAll(memberList);
			}
			// The adapter receives the shared members list itself, not a copy.
			memberAdapter.attachListView(memberListView);
			memberAdapter.replaceItems(members);
		} else {
			memberListView.setVisibility(View.GONE);
			noMemberView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @Description: register circle broadcast receiver
	 */
	public final void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_UPDATE_GROUP);
		registerReceiver(refreshReceiver, filter);
	}

	/**
	 * @Description: watcher for editText in circle search when textChange
	 */
	public TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// do nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// do nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			String searchText = s.toString();

			filterMembers(searchText);
		}
	};

	/**
	 * @Description: filter members by keywords
	 * @param keywords
	 */
	public final void filterMembers(String keywords) {
		// Empty text restores the full sectioned list at once, without starting a task.
		if (TextUtil.isEmpty(keywords)) {
			memberAdapter.updateItems(members, alphabeticBar);
		} else {
			new SearchMembersTask().execute(keywords);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The list is rebuilt when GroupAddMemberActivity returns, whatever its result code.
		if (requestCode == addMemberRequestCode) {
			refreshMemberList();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK, so the caller can refresh even if nothing changed.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			onBackPressed();
			break;
		case R.id.common_title_right_question_rl:
			Intent intent = new Intent(this, GroupAddMemberActivity.class);
			// Opens the add screen for this circle and waits for its result under
			// addMemberRequestCode.
			intent.putExtra("circleId", circle.circleId);
			startActivityForResult(intent, addMemberRequestCode);
			break;

		case R.id.delete_button:
			try {
				// The tag holds the adapter position; adding the header count turns it into the
				// list position that openMenu expects.
				int position = (Integer) v.getTag();
				memberListView.openMenu(position + memberListView.getHeaderViewsCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshReceiver != null) {
			unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Header rows are GroupMemberInfo objects too, so the check below is what keeps taps on
		// section letters from doing anything.
		GroupMemberInfo member = (GroupMemberInfo) adapter.getItemAtPosition(position);

		if (!TextUtil.isEmpty(member.lastText))
			return;

		long owenerId = member.ownerId;
		// Members who are already the user's friends open the friend details screen; anyone else
		// opens the group member info screen.
		Friend dbFriend = UserSession.getInstance().getOwnFriends().findByKid(owenerId);

		if (dbFriend != null) {
			Intent intent = new Intent(this, FriendDetailsActivity.class);
			intent.putExtra("friendUserId", dbFriend.userId);
			startActivity(intent);
		} else {
			openMemberInfo(member);
		}
	}

	/**
	 * @Description: on select item of SwipeListView
	 * @param position
	 * @param menu
	 * @param index
	 * @see ws.cysano.im.ui.view.swipeListView.SwipeMenuListView.OnMenuItemClickListener#onMenuItemClick(int,
	 *      ws.cysano.im.ui.view.swipeListView.SwipeMenu, int)
	 */
	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			// delete
			// position is the adapter's, so the row is taken from the list shown, search results
			// included.
			GroupMemberInfo item = memberAdapter.getItem(position);
			// Header rows have no user behind them, so a swipe on one sends nothing.
			if (TextUtil.isEmpty(item.lastText)) {
				showProgressDialog();
				deleteMember(item.userId);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the callback so replies stop reaching this handler while the activity is not
		// in front.
		jucore.unRegistInstCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler has to be attached to the callback before the callback is registered with
		// Jucore.
		callback.registHandler(handler);
		jucore.registInstCallback(callback);
	}

	/**
	 * @Description: AsyncTask, search circle members in the member list
	 * 
	 */
	public class SearchMembersTask extends AsyncTask<String, Void, ArrayList<GroupMemberInfo>> {
		@Override
		public ArrayList<GroupMemberInfo> doInBackground(String... params) {
			ArrayList<GroupMemberInfo> resultList = new ArrayList<GroupMemberInfo>();

			// Runs off the main thread; an empty keyword copies every row of members, header rows
			// included.
			if (params[0] == null || params[0].equals("")) {
				resultList.addAll(members);
			} else {
				searchMembers(resultList, params[0]);
			}

			return resultList;
		}

		@Override
		public void onPostExecute(ArrayList<GroupMemberInfo> result) {
			// If the box was cleared while the task ran, the stale result is dropped so it does
			// not replace the full list set by filterMembers.
			if (TextUtil.isEmpty(searchEditText.getText().toString())) {
				return;
			}
			memberAdapter.updateItems(result, alphabeticBar);
		}
	}

	/**
	 * @Description: Search from member list to see whether the keywords matches members
	 * @param tempMemberList
	 *            save the searching result
	 * @param keywords
	 *            search arguments
	 * @return return the number of result.
	 */
	public final int searchMembers(ArrayList<GroupMemberInfo> tempMemberList, String keywords) {
		ArrayList<GroupMemberInfo> resultList = new ArrayList<GroupMemberInfo>();
		// Matching is done against upper-cased text, so the keyword is upper-cased once here.
		keywords = keywords.toUpperCase();
		if (keywords != null && !keywords.equals("")) {
			ArrayList<GroupMemberInfo> newList = new ArrayList<GroupMemberInfo>();

			// match keywords against the converted name or the display name
			synchronized (members) {
			for (GroupMemberInfo member : members) {
				if (null != member) {
					// Header rows are skipped, so results never contain section letters.
					if (TextUtil.isEmpty(member.lastText)) { // pass the header
						if (TextUtil.isEmpty(member.draftText)) {
							member.draftText = TextCodec.encodeOrPlaceholder(member.displayName);
						}
						// A member matches when the keyword appears in either the encoded name or
						// the display name, upper-cased. Members that fail both go to newList for
						// the initials check.
						String converted = TextCodec.encodeOrPlaceholder(member.displayName);
						if ((!TextUtil.isEmpty(converted) && converted.toUpperCase().contains(keywords))
								|| member.displayName.toUpperCase().contains(keywords)) {
							resultList.add(member);
						} else {
							newList.add(member);
						}
					}
				}
			}
			}

			// compare the initials of all the members in newList with keywords
			for (GroupMemberInfo member : newList) {
				// Each keyword character is compared with the first character of the matching
				// space-separated word of draftText. For example, draftText "A" and keyword "A"
				// split to ["A"], 1 >= 1 and 'A' == 'A', so it matches; keyword "AB" needs two
				// words and is skipped.
				String[] stringSplit = member.draftText.split(" ");
				if (stringSplit.length >= keywords.length()) {
					boolean isLegal = true;
					for (int i = 0; i < keywords.length(); i++) {
						if (keywords.charAt(i) == stringSplit[i].charAt(0)) {
							continue;
						} else {
							isLegal = false;
							break;
						}
					}

					if (isLegal) {
						resultList.add(member);
					}
				}
			}

		}

		// copy result into list.
		int count = 0;
		for (GroupMemberInfo tag : resultList) {
			if (tag != null) {
				count++;
				tempMemberList.add(tag);
			}
		}
		return count;
	}

	/**
	 * @Description: init quick alphabetic bar
	 */
	public final void initAlphabeticBar() {
		alphabeticBar.attachToActivity(this);
		alphabeticBar.setListView(memberListView);
		// Passes the bar's current measured height to setHight; before layout this may still be 0.
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
	}

	/**
	 * @Description: init swipe menu
	 */
	public final void initSwipeMenu() {
		// A missing circle, or one the user does not own, gets no add button and no swipe menu;
		// the adapter's search mode is set to match.
		if (circle == null || circle.ownerId != sessionManager.getSettingsStore().userId) {
			findViewById(R.id.common_title_right_question_rl).setVisibility(View.GONE);
			memberAdapter.setSearchMode(false);
		} else {
			memberAdapter.setSearchMode(true);

			// The creator builds a single delete item, so onMenuItemClick only handles index 0.
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
					deleteItem.setWidth(dpToPx(90));
					deleteItem.setTitle(getString(R.string.array_delete));
					deleteItem.setTitleSize(15);
					deleteItem.setBold(true);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(deleteItem);
				}
			};

			memberListView.setMenuCreator(creator);
		}
	}

	public final void showProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing() == false && !isFinishing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * 用 StringOrderComparator 给封装好的字母序的map排序
	 */
	public final Map<String, ArrayList<GroupMemberInfo>> sortByInitial(Map<String, ArrayList<GroupMemberInfo>> mMap) {
		// Returns null rather than an empty map, so callers must check for null.
		if (mMap == null || mMap.isEmpty())
			return null;
		// The new map orders the section keys by StringOrderComparator instead of TreeMap's
		// natural String order; each key's member list is copied over unchanged.
		Map<String, ArrayList<GroupMemberInfo>> newMap = new TreeMap<String, ArrayList<GroupMemberInfo>>(new StringOrderComparator());
		newMap.putAll(mMap);
		return newMap;
	}
}
