/*
 * Lets the user pick friends who have an RSA key, search among them, and then either reopen a
 * stored group with exactly the picked members or create a new one. onCreate must run initViews
 * before initData, because initData wires the adapter and text watcher onto those views. Typing in
 * the search header calls filterFriends, which cancels the previous AsyncTask and shows only the
 * newest task's results. The confirm button shows a non-cancelable loading dialog and calls
 * openMixChatGroup, which resolves the picks, looks for a matching stored circle, and opens the
 * chat screen or hands the members to GroupCreator.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.session.UserSession;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import app.friends.GroupCreator;
import app.friends.GroupInfo;
import app.contacts.adapter2.FriendSelectAdapter;
import j.a.a.k.m.groupsearch.GroupSearchUtils;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupAddFriendToMixChatGroupActivity extends BaseActivity implements OnClickListener, FriendSelectAdapter.SelectionCallback {

    private View searchHeaderView = null;
    private EditText searchEditText = null;
    private ImageView searchCancelButton = null;
    private ListView friendListView = null;

    private LinearLayout searchHintLayout;
    private ImageView searchIcon;
    private FriendList2 allFriends = null;
    /**
     * Despite the name, this holds the candidate list (friends with an RSA key), not the user's
     * picks; the picks live in the adapter's getSelectedIds map.
     */
    private FriendList2 selectedFriends = null;
    private FriendSelectAdapter friendAdapter;
    private UserSession sessionManager = null;
    private LoadingDialog loadingDialog14;
    /**
     * The friend passed in under the "friend" extra is preselected; when it is set, pressing back
     * does not reopen the chooser.
     */
    private Friend targetFriend;
    /**
     * This is the most recent search; onPostExecute compares against it so results from older
     * searches are dropped.
     */
    private SearchFriendsTask searchTask = null;

    /**
     * Runs on every edit: it trims the text, shows the cancel button only for non-empty text, and
     * refilters the list.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String searchString = s.toString().trim();
            if (TextUtil.isEmpty(searchString)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }
            filterFriends(searchString);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }
    };

    /**
     * When disabled, the title's right button is not clickable and shows the pressed drawable
     * instead of the finish drawable.
     */
    @Override
    public void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            findViewById(R.id.common_title_right_rl).setClickable(true);
            findViewById(R.id.common_title_right_rl).setBackgroundResource(R.drawable.choose_finish_btn);
        } else {
            findViewById(R.id.common_title_right_rl).setClickable(false);
            findViewById(R.id.common_title_right_rl).setBackgroundResource(R.drawable.choose_pressed);
        }
    }

    /**
     * Rebuilds the candidate list from scratch, keeping each non-null friend whose userId has an
     * RSA key in a new CryptoManager; if allFriends is null, the list stays empty.
     */
    private void loadSelectedFriends() {
        selectedFriends = new FriendList2();
        CryptoManager manager = new CryptoManager();

        if (allFriends != null) {
            for (Friend f : allFriends) {
                if (f != null && manager.hasRSAKey(f.userId))
                    selectedFriends.add(f);
            }
        }

    }

    private void openMixChatGroup() {
        // The map's keys are the selected kIDs and its values are not read here; for example, a
        // preselected target friend with kID 7 is stored as 7 -> 7.
        Set<Long> idSet = friendAdapter.getSelectedIds().keySet();

        List<Friend> posFriends = new ArrayList<Friend>();
        // Matches each selected id against the candidates; an id with no matching candidate adds
        // nothing, so posFriends can be smaller than the selection.
        for (Long id : idSet) {
            for (Friend f : selectedFriends) {
                if (id == f.kID) {
                    posFriends.add(f);
                    break;
                }
            }
        }

        // Fewer than two resolved friends ends the action with no message, only closing the
        // loading dialog; for example, a selection holding only the target friend gives a size of
        // 1.
        if (posFriends.size() < 2) {
            //already less than 2 member, dont create group
            dismissIfShowing(loadingDialog14);
            return;
        }

        // All stored circles are scanned and the first one whose member set equals the picks is
        // reused.
        ArrayList<GroupInfo> allCircles = CircleDao.getAllCirclesFull(this);
        GroupInfo targerGroup = findExistingGroup(allCircles, posFriends);

        if (targerGroup != null) {
            // A circle the session's group list knows opens as groupType 3 with its name and the
            // current user as owner id; otherwise it opens as groupType 2 with only its id, always
            // sent as a string.
            if (sessionManager.getGroupList() != null && sessionManager.getGroupList().findById(targerGroup.circleId) != null) {
                Intent intent = new Intent(this, ChatListViewActivity.class);
                intent.putExtra("from", false);
                intent.putExtra("groupType", 3);
                intent.putExtra("groupId", "" + targerGroup.circleId);
                intent.putExtra("groupName", targerGroup.groupName);
                intent.putExtra("groupOwnerId", sessionManager.getSettingsStore().userId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ChatListViewActivity.class);
                intent.putExtra("groupType", 2);
                intent.putExtra("groupId", "" + targerGroup.circleId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Finishing after the launch keeps this picker off the back stack.
            finish();
        } else {
            // No matching circle exists, so creation goes through GroupCreator; each callback
            // below closes the loading dialog itself.
            GroupCreator gc = new GroupCreator(this);
            gc.createGroup(posFriends, new GroupCreator.GroupCreateCallback() {
                @Override
                public void onCreateSuccess() {
                    dismissIfShowing(loadingDialog14);
                    MessageDialog dialog = new MessageDialog(GroupAddFriendToMixChatGroupActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();

                }

                @Override
                public void onGroupIdReceived(long groupId) {
                    dismissIfShowing(loadingDialog14);
                    Intent intent = new Intent(GroupAddFriendToMixChatGroupActivity.this, ChatListViewActivity.class);
                    intent.putExtra("groupType", 2);
                    intent.putExtra("groupId", "" + groupId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onTagReceived(String cryptoTag) {


                }
            });

        }

    }

    /**
     * Tolerates a null or already hidden dialog, so it can be called from callbacks and onDestroy
     * in any order.
     */
    private void dismissIfShowing(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns the first circle in list order with the same member set, or null when groups is null
     * or nothing matches.
     */
    private GroupInfo findExistingGroup(ArrayList<GroupInfo> groups, List<Friend> selectFriends) {
        if (groups != null) {
            for (GroupInfo circle : groups) {
                if (isGroupWithSameMembers(circle, selectFriends)) {
                    return circle;
                }
            }
        }
        return null;
    }

    private void initData() {
        sessionManager = UserSession.getInstance();
        allFriends = sessionManager.getOwnFriends();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            targetFriend = (Friend) bundle.getSerializable("friend");
        }

        loadSelectedFriends();
        friendAdapter = new FriendSelectAdapter(selectedFriends, this);

        // Preselects the target friend by kID, using it as both key and value; the null check
        // guards against an adapter that has no selection map.
        if (targetFriend != null && friendAdapter.getSelectedIds() != null) {
            friendAdapter.getSelectedIds().put(targetFriend.kID, targetFriend.kID);
        }

        friendListView.setAdapter(friendAdapter);
        friendAdapter.setListener(this);


        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    /**
     * The search header is inflated with no parent and added as a list header, so it scrolls with
     * the friends.
     */
    private void initViews() {
        friendListView = (ListView) findViewById(R.id.group_add_friend_to_mix_chat_group_listView);
        searchHeaderView = getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search,
                null);
        searchEditText = (EditText) searchHeaderView.findViewById(R.id.contacts_search_edittext);
        searchCancelButton = (ImageView) searchHeaderView.findViewById(R.id.contacts_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);
        friendListView.addHeaderView(searchHeaderView);

        searchHintLayout = (LinearLayout) searchHeaderView.findViewById(R.id.search_middle_hint_ll);
        searchIcon = (ImageView) searchHeaderView.findViewById(R.id.messages_search_imageview);

        // The hint stays empty until focus arrives. On focus it shows the search hint, hides the
        // centered hint layout and shows the icon. Losing focus only brings the centered layout
        // back.
        searchEditText.setHint("");
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    searchEditText.setHint(getResources().getString(R.string.friends_search_hint));
                    searchHintLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    searchHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        loadingDialog14 = new LoadingDialog(this);
        loadingDialog14.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Without a target friend, back returns to MsgChooseFriendActivity with
            // needMixGroupEntry set to true; in both cases this screen finishes.
            case R.id.common_title_back_rl:
                if (targetFriend == null) {
                    Intent intent = new Intent(this, MsgChooseFriendActivity.class);
                    intent.putExtra("needMixGroupEntry", true);
                    startActivity(intent);
                }

                finish();
                break;
            case R.id.common_title_right_rl:
                // While the loading dialog is up, further taps are ignored, so one tap cannot
                // start two lookups or creations.
                if (loadingDialog14.isShowing()) {
                    return;
                }

                loadingDialog14.show();
                openMixChatGroup();
                break;
            case R.id.contacts_search_cancel_btn:
                // Clearing the text fires the watcher with an empty string, which restores the
                // full candidate list synchronously.
                searchEditText.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the window feature request before setContentView; requesting it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_add_friend_to_mix_chat_group);
        setCommonTitle(getString(R.string.Key_6206_group_chat));
        findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);

        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing the dialog here keeps a dialog that is still showing from outliving its window.
        dismissIfShowing(loadingDialog14);
    }

    private void filterFriends(String constraint) {

        // Cancelling with false lets a running doInBackground finish, but AsyncTask skips
        // onPostExecute for a cancelled task.
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        if (TextUtil.isEmpty(constraint)) {
            friendAdapter.setFriends(selectedFriends);
        } else {
            SearchFriendsTask task = new SearchFriendsTask();
            searchTask = task;
            task.execute(constraint);
        }

    }

    /**
     * Matches stored member ids against each friend's userId: the sizes must be equal and every
     * userId must be contained. For example, stored {5, 9} matches picks with userIds 5 and 9, but
     * not 5 and 8.
     */
    private boolean isGroupWithSameMembers(GroupInfo circle, List<Friend> members) {
        List<Long> friendIds = CircleMemberDao.getData1ByCircle(circle.circleId, this);
        if (friendIds == null || friendIds.size() != members.size()) {
            return false;
        }

        for (Friend f : members) {
            Long id = f.userId;
            if (!friendIds.contains(id)) {
                return false;
            }
        }

        return true;
    }

    /**
     * doInBackground reads selectedFriends off the UI thread and never changes it; only the UI
     * thread applies the result.
     */
    private class SearchFriendsTask extends AsyncTask<String, Void, ArrayList<Friend>> {
        @Override
        protected ArrayList<Friend> doInBackground(String... params) {

            ArrayList<Friend> filteredContacts = new ArrayList<Friend>();
            if ((params[0] == null) || (params[0].equals(""))) {
                // if this parameter is null or empty, then filtered contacts will be
                // original contacts
                filteredContacts.addAll(selectedFriends);
            } else {
                // Matching rules live in GroupSearchUtils, which fills filteredContacts from the
                // candidates using the query.
                GroupSearchUtils.filterFriends(filteredContacts, selectedFriends, params[0]);
            }

            return filteredContacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Friend> results) {
            // A result from any task other than the newest one is discarded, so fast typing cannot
            // show an older query's matches.
            if (searchTask != this) {
                return;
            }
            friendAdapter.setFriends(results);
        }
    }

}
