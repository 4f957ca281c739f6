/*
 * Shows the pending member recommendations for one circle, read from GroupRecommendDao, and lets
 * the user accept one, open one's details or clear them all. Every reload goes through
 * loadRequests: recommend broadcasts, handler message 9, the clear-all confirm and a successful
 * return from the detail screen. Accepting shows a blocking loading dialog, which is hidden only
 * when one of those broadcasts or message 9 arrives. The client callback is registered with Jucore
 * from onResume to onPause. finishIfEmpty closes the screen once a reload yields an empty list.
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

import app.call.intercept.BroadcastSender;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupMsgHandler;
import app.circle.msg.GroupRequest;
import app.contacts.adapter2.GroupRequestAdapter;
import app.crypto.CryptoManager;
import app.telvivex.db.GroupRecommendDao;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class GroupRequestActivity extends BaseActivity implements
        OnClickListener, OnItemClickListener {

    public IClientInstanceBase clientInstance;
    public MyClientInstCallback clientCallback;
    public StretchListView listView;
    public GroupRequestAdapter adapter;
    public ArrayList<GroupRequest> requests;
    public LoadingDialog loadingDialog18;

    public long circleId;
    public Jucore jucore;

    public final int statusNone = 0;
    public final int statusPending = 1;
    public final int statusAccepted = 2;
    public final int statusRejected = 3;
    public final int statusExpired = 4;
    public final int statusJoined = 6;
    public final int statusRemoved = 7;

    /**
     * Request code for GroupRecommendInfoActivity; onActivityResult reloads only when both this
     * code and RESULT_OK match.
     */
    public final int recommendRequestCode = 8;

    /**
     * Both actions reload the list and hide the loading dialog. Only the DONE action may also
     * close the screen when nothing is left.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD.equals(action)) {
                refreshAll();
                dismissLoading();
            } else if (BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE.equals(action)) {
                refreshAll();
                dismissLoading();
                finishIfEmpty();
            }
        }
    };

    /**
     * Message 9 from the client callback is treated like a download broadcast: reload and hide the
     * loading dialog. Other codes are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9:
                    refreshAll();
                    dismissLoading();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_request);

        setCommonTitle(getString(R.string.Key_6109_circle_pending_members));

        // initViews must run first, because initData attaches the adapter to listView and
        // loadRequests then fills it.
        initViews();
        initData();
        bindListeners();
        registerReceivers();
    }

    public final void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);

        // The handler is registered here and again in onResume, which also registers the callback
        // with Jucore.
        clientCallback.registHandler(handler);

        // Without a "circleID" extra the id is 0, so the DAO is queried for circle 0.
        circleId = getIntent().getLongExtra("circleID", 0);
        adapter = new GroupRequestAdapter(this, this);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        loadRequests();
    }

    public final void bindListeners() {
        listView.setOnItemClickListener(this);
    }

    public final void initViews() {
        listView = (StretchListView) findViewById(R.id.group_request_list);
        loadingDialog18 = new LoadingDialog(this);
        loadingDialog18.setCancelable(false);
        loadingDialog18.setCanceledOnTouchOutside(false);
    }

    public final void refreshAll() {
        loadRequests();
    }

    public final void loadRequests() {
        // A null result returns early and leaves the adapter and the title button as they were.
        // finishIfEmpty treats null as not empty, so the screen stays open.
        requests = GroupRecommendDao.getByGroup(circleId, this);
        if (requests == null) {
            return;
        }
        if (!requests.isEmpty()) {
            // Loaded requests are marked read at once. The title's clear-all button is shown only
            // while there is something to clear and is hidden for an empty list.
            GroupRecommendDao.markReadByGroup(circleId, this);
            adapter.setItems(requests);
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        } else {
            adapter.clearItems();
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.GONE);
        }
    }

    public final void registerReceivers() {
        IntentFilter purchaseFilter = new IntentFilter(
                BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD);
        IntentFilter doneFilter = new IntentFilter(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE);
        // One receiver is registered under two filters. The single unregisterReceiver call in
        // onDestroy removes both registrations.
        registerReceiver(receiver, purchaseFilter);
        registerReceiver(receiver, doneFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            case R.id.add:
                // The accept button's tag is expected to hold its GroupRequest. With no tag,
                // nothing is shown or sent.
                GroupRequest request = (GroupRequest) v.getTag();
                if (request != null) {
                    showLoading();
                    handleAcceptRequest(request);
                }
                break;
            case R.id.common_title_right_tv_rl:
                showClearAllDialog();
                break;
            default:
                break;
        }
    }

    /**
     * If a public key is stored for the recommended user, only a group user update is sent.
     * Otherwise the request is marked accepted, saved locally and reported to the recommender.
     * Either way the loading dialog opened by onClick stays up until a broadcast or message 9
     * dismisses it.
     */
    public final void handleAcceptRequest(GroupRequest request) {
        CryptoManager cryptoManager = new CryptoManager();
        String pubKeyBase64 = cryptoManager.getFriendPubKeyString(request.recommendedId);
        if(!TextUtil.isEmpty(pubKeyBase64)) {
            GroupMsgHandler.sendGroupUserUpdate(request.groupId, request.recommendedId, GroupRequestActivity.this);
        } else {
            request.status = GroupRequest.STATUS_ACCEPTED;
            GroupRecommendDao.update(request, GroupRequestActivity.this);
            GroupManager.sendUserMemberUpdate(request.recommenderId, request);
        }
    }

    public final void showClearAllDialog() {
        if (isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.Key_6047_clear_all_requests);
        dialog.setPositiveButton(R.string.main_sure, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each request is marked cleared, the recommender is notified, and its row is
                // deleted. The reload then finishes the activity if the DAO returns an empty list.
                for (GroupRequest request : requests) {
                    request.status = GroupRequest.STATUS_CLEARED;
                    GroupManager.sendUserMemberUpdate(request.recommenderId, request);
                    GroupRecommendDao.deleteByGroupAndRecommended(request.groupId,
                            request.recommendedId, GroupRequestActivity.this);
                }
                refreshAll();
                finishIfEmpty();
            }
        });
        dialog.setNegativeButton(R.string.main_cancle, null);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == recommendRequestCode) {
            loadRequests();
            finishIfEmpty();
        }
    }

    public final void finishIfEmpty() {
        // Only a loaded, empty list closes the screen. A null list from a failed load does not.
        if (requests != null && requests.isEmpty()) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set on every exit, including the automatic one from finishIfEmpty.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupRequest request = (GroupRequest) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, GroupRecommendInfoActivity.class);
        intent.putExtra("recommendID", request.id);
        intent.putExtra("photoID", request.photoId);
        startActivityForResult(intent, recommendRequestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    public final void showLoading() {
        // The isShowing and isFinishing checks keep the dialog from being shown twice or on a
        // window that is going away. dismissLoading mirrors this.
        if (loadingDialog18 != null && !loadingDialog18.isShowing() && !isFinishing()) {
            loadingDialog18.show();
        }
    }

    public final void dismissLoading() {
        if (loadingDialog18 != null && loadingDialog18.isShowing() && !isFinishing()) {
            loadingDialog18.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so Jucore holds this screen's callback only while it is in the
        // foreground.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
    }
}
