/*
 * Lists the user's circles from UserSession that have at least one member and lets the user pick
 * one. The "from" extra decides the outcome: known caller names get the circle back as a result,
 * and anything else opens the circle's chat. The list is rebuilt on every onResume and whenever an
 * ACTION_DELETE_CIRCLE broadcast arrives. itemClickListener is a separate debounced handler for
 * item frame clicks that looks groups up by id in the unfiltered list.
 */
package ws.cysano.im.ui.group;

import app.telvivex.db.CircleMemberDao;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import app.call.intercept.BroadcastSender;
import app.contacts.adapter2.GroupSelectAdapter;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.session.UserSession;
import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupSelectActivity extends BaseActivity implements
        OnItemClickListener, OnClickListener {
    public ListView listView;
    public GroupSelectAdapter adapter;
    public GroupList allGroups;
    public GroupList visibleGroups;
    public TextView emptyView;
    public String fromActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_select);

        setCommonTitle(getString(R.string.circle_choose));

        initViews();
        registerRefreshReceiver();
    }

    public final void initViews() {
        listView = (ListView) findViewById(R.id.group_select_listView);
        listView.setOnItemClickListener(this);
        emptyView = (TextView) findViewById(R.id.none_group_tv);
    }

    public final void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter(
                BroadcastSender.ACTION_DELETE_CIRCLE);
        registerReceiver(refreshReceiver, filter);
    }

    public final void refreshGroups() {
        loadGroups();
    }

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.ACTION_DELETE_CIRCLE.equals(action)) {
                refreshGroups();
            }
        }
    };

    public final void loadGroups() {
        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        // "from" is read again on each load.
        fromActivity = getIntent().getExtras().getString("from");
        allGroups = UserSession.getInstance().getGroupList();

        // With no groups it detaches the list's adapter and returns before rebuilding, so
        // visibleGroups and the adapter field keep their previous values. Both are null on the
        // first load.
        if(allGroups.size()==0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setAdapter(null);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Filtering works on a copy, so groups dropped below stay in allGroups, which
        // itemClickListener still searches by id.
        visibleGroups = new GroupList(this);
        visibleGroups.clear();
        visibleGroups.addAll(allGroups);

        // drop groups without members
        Iterator<GroupInfo> itr = visibleGroups.iterator();
        while (itr.hasNext()) {
            GroupInfo info = itr.next();
            // One member-count query runs per group. A count of 0 or less removes the circle from
            // the visible list.
            if (CircleMemberDao.getMemberCount(info.circleId, this) <= 0) {
                itr.remove();
            }
        }

        // Adapter positions equal visibleGroups indexes, which onItemClick relies on when it calls
        // get(position).
        adapter = new GroupSelectAdapter(this, visibleGroups);

        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // The first load happens here, not in onCreate, so the list is also rebuilt each time the
        // screen returns to the foreground.
        loadGroups();
        super.onResume();
    }

    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A second click within 1000 ms of the previous one is ignored.
            if(ClickDebounce.isFastClick(1000)) {
                return;
            }

            if (v.getId() == R.id.group_listview_item_framelayout) {
                // The tag must hold a Long circle id. findById searches allGroups, so it also
                // resolves circles hidden from the visible list.
                long groupId = (Long) v.getTag();// 点击的groupid；
                long ownerId = UserSession.getInstance().getSettingsStore().userId;
                GroupList gl = allGroups;
                GroupInfo g = gl.findById(groupId);
                Intent intent = new Intent(GroupSelectActivity.this, ChatListViewActivity.class);
                intent.putExtra("from", false);
                intent.putExtra("groupType", 3);
                intent.putExtra("groupId", "" + g.circleId);
                intent.putExtra("groupName", g.groupName);
                intent.putExtra("groupOwnerId", ownerId);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        GroupInfo g = visibleGroups.get(position);

        long ownerId = UserSession.getInstance().getSettingsStore().userId;
        // For these caller names the chosen circle is returned through setResult. The intent only
        // carries the extras back and is not started. Any other or missing name opens the chat
        // directly, and both branches then finish.
        if (fromActivity != null
                && (fromActivity.equals("ShareActivity")
                || fromActivity.equals("AlbumCameraActivity")
                || fromActivity.equals("ChatListViewActivity")
                || fromActivity.equals("PasswordDetalisActivity")
                || fromActivity.equals("NewNoteActivity")
                || fromActivity.equals("PrivateDocShareActivity") 
                || fromActivity.equals("ChatActivity")
                )) {
            Intent intent = new Intent(this, MsgChooseFriendActivity.class);
            intent.putExtra("to", fromActivity);
            intent.putExtra("groupId", "" + g.circleId);
            intent.putExtra("groupName", g.groupName);
            intent.putExtra("groupOwnerId", ownerId);
            setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent(this, ChatListViewActivity.class);
            intent.putExtra("from", false);
            intent.putExtra("groupType", 3);
            intent.putExtra("groupId", "" + g.circleId);
            intent.putExtra("groupName", g.groupName);
            intent.putExtra("groupOwnerId", ownerId);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }
}
