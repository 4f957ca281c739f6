/*
 * Lists the members of one circle, taken from CircleMemberDao, as candidates for a new owner.
 * Tapping a member shows a confirmation dialog with that member's display name. Members appear
 * only when the circle id from the intent matches a circle in the session's group list. The
 * handler and the receiver add nothing beyond the default behaviour, and the receiver is
 * registered with an empty-action filter and unregistered in onDestroy.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;

import app.circle.msg.GroupMemberInfo;
import app.contacts.adapter2.FriendChooserAdapter;
import app.telvivex.db.CircleMemberDao;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class GroupTransferOwnerActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    public FriendList2 friendList;
    public GroupList groups;
    public GroupInfo selectedGroup;

    public StretchListView listView;
    public FriendChooserAdapter adapter;

    public ArrayList<GroupMemberInfo> members;

    public Jucore jucore;
    public IClientInstanceBase clientInstance;


    public MyClientInstCallback clientCallback;



    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_transfer_owner_view);
        setCommonTitle(getString(R.string.Key_5512_transfer_circle));

        // initViews must come first, because loadData sets the adapter on listView and
        // registerReceiver5 sets its item click listener.
        initViews();
        loadData();
        registerReceiver5();
    }


    public final void loadData() {
        // Both circleId and groupId read the same "circleId" extra and default to 0 when it is
        // missing.
        long circleId = getIntent().getLongExtra("circleId", 0);
        friendList = UserSession.getOrCreate(this).getOwnFriends();
        groups = UserSession.getOrCreate(this).getGroupList();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);


        members = new ArrayList<>();
        long groupId = getIntent().getLongExtra("circleId", 0);

        String from = getIntent().getStringExtra("from");
        if (from != null && from.equals("GroupDetailActivity")) {
        }

        selectedGroup = findGroupById(groupId);
        ArrayList<GroupMemberInfo> groupMembers = CircleMemberDao.listByCircle(circleId, this);
        // Members are added only when the circle is found and the DAO returns a non-empty list.
        // Otherwise the adapter gets an empty list.
        if (selectedGroup != null && groupMembers != null && groupMembers.size() != 0) {
            members.addAll(groupMembers);
        }

        adapter = new FriendChooserAdapter(this);
        listView.setAdapter(adapter);
        adapter.setItems(members);
    }

    public final void registerReceiver5() {
        // The filter's action is the empty string. The item click listener is also attached here
        // rather than in initViews.
        IntentFilter filter = new IntentFilter("");
        registerReceiver(receiver, filter);
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    public final void initViews() {
        listView = (StretchListView) findViewById(R.id.lv_transfer_owner);
    }

    public final void showTransferConfirm(final String name, final long ownerId) {
        MessageDialog dialog = new MessageDialog(GroupTransferOwnerActivity.this);
        dialog.setTitle(R.string.info);
        dialog.setMessageText(getString(R.string.Key_5513_transfer_circle_ask, name));

        // The button set as positive carries the cancel label, and tapping it finishes the
        // activity.
        dialog.setPositiveButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupTransferOwnerActivity.this.finish();
            }
        });

        dialog.setNegativeButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, which also finishes the activity.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupMemberInfo groupMemberInfo = (GroupMemberInfo) parent.getItemAtPosition(position);
        long ownerId = groupMemberInfo.ownerId;
        String name = groupMemberInfo.getDisplayName(ownerId, this);
        showTransferConfirm(name, ownerId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Linear scan over the session list that keeps the last match. If two entries share a
     * circleId, the later one wins, and null is returned when none match.
     */
    public final GroupInfo findGroupById(long groupId) {
        GroupInfo groupInfo = null;
        for (int i = 0; i < groups.size(); i++) {
            if (groupId == groups.get(i).circleId) {
                groupInfo = groups.get(i);
            }
        }
        return groupInfo;
    }


}
