/*
 * Shows the add-friends screen with three entries: inviting from contacts through
 * SMSInviteFriendActivity, searching by ID through SearchFriendActivity, and sharing an invite
 * text. The share entry shows a loading dialog, starts a worker thread that calls
 * SMSInviteFriendActivity.generateInviteLink, and sets isSharePending. The device-ID broadcast
 * that arrives later dismisses the dialog and opens a share chooser with text formatted from that
 * ID. The receiver is registered in onCreate and unregistered in onDestroy. A RESULT_OK from
 * either child screen closes this one with RESULT_OK as well.
 */
package ws.cysano.im.ui.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsReporter;
import app.chat.util.NetworkErrorHelper;
import app.ui.share.ShareHelper;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class AddFriendActivity extends BaseActivity implements
        View.OnClickListener {
    public RelativeLayout inviteFriendLayout; // 邀请好友
    public RelativeLayout addFriendLayout; // 添加好友
    public RelativeLayout shareInviteLayout;
    /**
     * Set when a share request starts. deviceIdReceiver acts only while it is true and clears it
     * on the first matching broadcast, so a repeated or unrequested device-ID broadcast opens no
     * second chooser.
     */
    public boolean isSharePending = false;
    public LoadingDialog progressDialog; // loading控件

    /**
     * On a pending share it dismisses the loading dialog. If the deviceID extra is non-empty, it
     * formats invite_friend_share_text with that ID and starts a plain-text ACTION_SEND chooser.
     * An empty ID ends the wait and shares nothing.
     */
    public BroadcastReceiver deviceIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_get_invite_deviceid_result".equals(action)) {
                Bundle b = intent.getExtras();
                if (b != null && isSharePending) {
                    isSharePending = false;
                    String deviceId = b.getString("deviceID");
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                        progressDialog.dismiss();
                    }
                    if (!TextUtil.isEmpty(deviceId)) {
                        String shareText = getResources().getString(R.string.invite_friend_share_text, deviceId);
                        Intent intent_share = new Intent();
                        intent_share.setAction(Intent.ACTION_SEND);
                        intent_share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        intent_share.setType("text/plain");
                        Intent pIntent = Intent.createChooser(intent_share, null);
                        startActivity(pIntent);
                    }
                }
            }
        }
    };

    /**
     * Runs openSmsInvite on the thread started by the share_invite_layout click, which keeps link
     * generation off the UI thread.
     */
    public Runnable inviteTask = new Runnable() {
        public void run() {
            AddFriendActivity.this.openSmsInvite(1);
        }
    };

    public Runnable shareTask = new Runnable() {
        public void run() {
            AddFriendActivity.this.openSmsInvite(2);
        }
    };

    /**
     * This Handler uses the no-argument constructor, so messages run on the looper of the thread
     * that creates the activity. Both cases read a deviceID string from the message data and
     * dismiss the loading dialog. They do nothing more when the activity is finishing or the ID is
     * empty.
     */
    public Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(isFinishing()) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String deviceId = msg.getData().getString("deviceID");
                    if (!TextUtil.isEmpty(deviceId)) {
                        String shareText = getResources().getString(R.string.invite_friend_share_text, deviceId);
                        // Case 1 hands the formatted text to ShareHelper and then closes this
                        // screen.
                        ShareHelper.shareViaWhatsApp(shareText, AddFriendActivity.this);
                        finish();
                    }
                    break;
                case 2:
                    if(isFinishing()) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String deviceId2 = msg.getData().getString("deviceID");
                    if (!TextUtil.isEmpty(deviceId2)) {
                        String shareText2 = getResources().getString(R.string.invite_friend_share_text, deviceId2);
                        // Case 2 sends ACTION_SEND straight to one fixed package and adds an
                        // application-ID extra taken from string resources.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setPackage("com.facebook.orca");
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText2);
                        intent.putExtra("com.facebook.orca.extra.APPLICATION_ID",
                                AddFriendActivity.this.getString(R.string.facebook_app_id));
                        // onActivityResult does not handle request code 1. A launch failure, such
                        // as no app with that package being installed, is ignored, and the screen
                        // finishes either way.
                        try {
                            startActivityForResult(intent, 1);
                        } catch (Exception e) {
                        }

                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * The share text is built only when the action_get_invite_deviceid_result broadcast later
     * reaches deviceIdReceiver.
     */
    public final void openSmsInvite(int mode) {
        SMSInviteFriendActivity.generateInviteLink(0, AddFriendActivity.this);
    }

    public final void afterBindViews() {

    }

    /**
     * Creates the loading dialog that the share click shows and that the receiver and handler
     * dismiss; each of them checks it for null. It then calls AppInstallUtil.checkInstalledApps.
     */
    public final void initDialog() {
        progressDialog = new LoadingDialog(this);
        AppInstallUtil.checkInstalledApps(this);
    }

    /**
     * If new_add_friend lacks any of these IDs, setOnClickListener throws NullPointerException.
     */
    public final void bindViews() {
        inviteFriendLayout = (RelativeLayout) findViewById(R.id.new_add_friend_invite_layout);
        addFriendLayout = (RelativeLayout) findViewById(R.id.new_add_friend_add_layout);
        shareInviteLayout = (RelativeLayout) findViewById(R.id.share_invite_layout);
        inviteFriendLayout.setOnClickListener(this);
        addFriendLayout.setOnClickListener(this);
        shareInviteLayout.setOnClickListener(this);
        afterBindViews();
    }

    public final void registerDeviceIdReceiver() {
        IntentFilter filter = new IntentFilter("action_get_invite_deviceid_result");
        registerReceiver(deviceIdReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SMSInviteFriendActivity and SearchFriendActivity are both started with request code 0,
        // so success in either one closes this screen and passes RESULT_OK to its own caller.
        if(requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are dropped, so one tap cannot start two child screens or two share
        // threads.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.new_add_friend_invite_layout:
                // The contacts invite needs the network. When NetworkErrorHelper reports it
                // unavailable, nothing is started or logged.
                if (NetworkErrorHelper.checkNetworkAvailable(this)) {
                    Intent intent = new Intent();
                    intent.setClass(this, SMSInviteFriendActivity.class);
                    startActivityForResult(intent, 0);
                    AnalyticsReporter.sendLogEvent(AddFriendActivity.this, "Friends", "添加coverme好友_从通讯录添加", null, 0);
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.new_add_friend_add_layout:
                Intent intent = new Intent();
                intent.setClass(this, SearchFriendActivity.class);
                intent.setClass(this, SearchFriendActivity.class);
                startActivityForResult(intent, 0);
                AnalyticsReporter.sendLogEvent(AddFriendActivity.this, "Friends", "添加coverme好友_输入id添加", null, 0);
                break;
            case R.id.share_invite_layout:
                // The dialog stays up until deviceIdReceiver dismisses it. isSharePending lets the
                // receiver accept the next device-ID broadcast.
                if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.show();
                }
                Thread thread = new Thread(inviteTask);
                thread.start();
                isSharePending = true;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_add_friend);
        bindViews();
        initDialog();
        registerDeviceIdReceiver();
        setCommonTitle(getString(R.string.friends_add_friends));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is ignored so that destruction still completes.
        try {
            unregisterReceiver(deviceIdReceiver);
        } catch(IllegalArgumentException e) {
            //ignore
        }
    }
}
