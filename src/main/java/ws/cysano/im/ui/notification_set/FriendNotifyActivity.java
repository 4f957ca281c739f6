/*
 * Shows and edits one friend's notification settings for calls, messages, missed calls and read
 * alerts. The friend id comes from the "KID" extra. Each onResume reloads the Friend from
 * FriendTable and finishes the screen if none is found; otherwise it redraws the call mode and
 * ring, the message mode and sound, and the read-alert box. Setting rows are gated on premium and
 * open a child screen with the current values. enterType 2 covers message rows, 3 call rows and 5
 * the missed-call row. The read-alert box is toggled and saved in place.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.FriendTable;
import app.premium.util.PremiumFeatures;
import app.guide.GuideManager;
import app.config.NotificationHelper;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class FriendNotifyActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The only view given this activity as click listener in findViews; onClick also handles the
     * other row ids.
     */
    public CMCheckBox readAlertCheckBox;
    public RelativeLayout msgContentLayout;
    public RelativeLayout callContentLayout;
    public RelativeLayout missCallLayout;
    /**
     * From the "KID" extra, 0 when there is no intent; used to load the friend and as the key for
     * the read-alert setting.
     */
    public long friendId;
    public NotificationHelper settingsHelper;
    /**
     * Reloaded on every resume; the refresh methods and onClick read it, so they depend on
     * onResume having found the friend.
     */
    public Friend friend;

    public final void loadIntentData(){
        settingsHelper =new NotificationHelper(this);
        Intent i = this.getIntent();
        if(i!=null){
            friendId = i.getLongExtra("KID", 0L);
        }
    }

    /**
     * which indexes msg_rington_array directly, the same array whose tapped position
     * MsgNotificationsRingtonActivity stores as the friend's msgRingOn.
     */
    public final void showRingtone(TextView ringtone, int which) {
        String[] items = getResources().getStringArray(R.array.msg_rington_array);
        ringtone.setText(items[which]);
    }

    /**
     * 0 shows notification_set_observe_wurao, 1 shows notification_set_throughout, and any other
     * value shows notification_set_never.
     */
    public final void showNotifyMode(TextView messageTextView, int settings) {
        if(settings==0){
            messageTextView.setText(getString(R.string.notification_set_observe_wurao));
        }else if(settings==1){
            messageTextView.setText(getString(R.string.notification_set_throughout));
        }else{
            messageTextView.setText(getString(R.string.notification_set_never));
        }
    }

    /**
     * Matches the stored name, ignoring case, to a fixed position in notification_rington_items:
     * "off" is 0, "default" is 1, and so on up to "les premiers" at 11. For example, "Beach" shows
     * items[8]. An unmatched name leaves the text view unchanged. A null name would fail on the
     * first comparison, and refreshCallSettings prevents that.
     */
    public final void showIncomingRingtone(TextView receivingTextView, String incomeRing) {
        String[] items=	getResources().getStringArray(R.array.notification_rington_items);
        if (incomeRing.equalsIgnoreCase("off")) {
            receivingTextView.setText(items[0]);
        } else if (incomeRing.equalsIgnoreCase("default")) {
            receivingTextView.setText(items[1]);
        } else if(incomeRing.equalsIgnoreCase("ring")){
            receivingTextView.setText(items[2]);
        }else if(incomeRing.equalsIgnoreCase("chords")){
            receivingTextView.setText(items[3]);
        }else if(incomeRing.equalsIgnoreCase("brisk")){
            receivingTextView.setText(items[4]);
        }else if(incomeRing.equalsIgnoreCase("rhythm")){
            receivingTextView.setText(items[5]);
        }else if(incomeRing.equalsIgnoreCase("taiko")){
            receivingTextView.setText(items[6]);
        }else if(incomeRing.equalsIgnoreCase("relax")){
            receivingTextView.setText(items[7]);
        }else if(incomeRing.equalsIgnoreCase("beach")){
            receivingTextView.setText(items[8]);
        }else if(incomeRing.equalsIgnoreCase("humor")){
            receivingTextView.setText(items[9]);
        }else if(incomeRing.equalsIgnoreCase("lady dy")){
            receivingTextView.setText(items[10]);
        }else if(incomeRing.equalsIgnoreCase("les premiers")){
            receivingTextView.setText(items[11]);
        }
    }

    public final void findViews(){
        readAlertCheckBox = (CMCheckBox)findViewById(R.id.notifications_friend_send_read_alert_checkbox);
        msgContentLayout = (RelativeLayout)findViewById(R.id.notifications_friend_msgcontent_relativelayout);
        callContentLayout = (RelativeLayout)findViewById(R.id.notifications_friend_callcontent_relativelayout);
        missCallLayout = (RelativeLayout)findViewById(R.id.notifications_friend_misscall_relativelayout);
        readAlertCheckBox.setOnClickListener(this);
    }

    /**
     * Show setting changes when resume.
     */
    public final void refreshCallSettings() {
        showNotifyMode((TextView)findViewById(R.id.notifications_friend_call_set_textview), friend.incomeCallOn);
        // A friend with no stored ring is shown as "default"; the fallback is set only on the
        // loaded object and is not written back to the table.
        if(friend.incomeRing == null){
            friend.incomeRing = "default";
        }
        showIncomingRingtone((TextView)findViewById(R.id.notifications_friend_incomering_set_textview), friend.incomeRing);
    }

    public final void refreshMsgSettings(){
        showNotifyMode((TextView)findViewById(R.id.notifications_friend_msg_set_textview), friend.msgOn);
        showRingtone((TextView)findViewById(R.id.notifications_friend_msgsound_set_textview), friend.msgRingOn);
    }

    /**
     * Any nonzero stored value shows the box as checked.
     */
    public final void refreshReadAlert(){
        if(friend.sendReadAlert == 0){
            readAlertCheckBox.setChecked(false);
        }else{
            readAlertCheckBox.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        // Every target screen gets the loaded friend's kID as "ID"; each case adds its own extras.
        intent.putExtra("ID", friend.kID);
        switch (v.getId()) {
            case R.id.notifications_friend_call_relativelayout:
                // Each editable row checks premium first; without it the premium guide opens and
                // the method returns with nothing started.
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("selection", friend.incomeCallOn);
                intent.putExtra("enterType", 3);
                intent.setClass(this, NotifySwitchActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_friend_callcontent_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("content", friend.incomeCall);
                intent.putExtra("choice", friend.incomeChoice);
                intent.putExtra("enterType", 3);
                intent.setClass(this, NotifyContentSetActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_friend_incomering_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.setClass(this, NotificationsRingtonActivity.class);
                // The ringtone screens read the friend id under "Kid", so it is added alongside
                // "ID".
                intent.putExtra("Kid", friend.kID);
                intent.putExtra("enterType", 3);
                startActivity(intent);
                break;
            case R.id.notifications_friend_message_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("selection", friend.msgOn);
                intent.putExtra("enterType", 2);
                intent.setClass(this, NotifySwitchActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_friend_msgcontent_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("content", friend.msgAlert);
                intent.putExtra("choice", friend.msgChoice);
                intent.putExtra("enterType", 2);
                intent.setClass(this, NotifyContentSetActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_friend_msgsound_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.setClass(this, MsgNotificationsRingtonActivity.class);
                intent.putExtra("Kid", friend.kID);
                intent.putExtra("enterType", 2);
                startActivity(intent);
                break;
            case R.id.notifications_friend_misscall_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("content", friend.missedCall);
                intent.putExtra("choice", friend.missedChoice);
                // The missed-call row reuses NotifyContentSetActivity with enterType 5, which sets
                // it apart from the message (2) and call (3) content rows.
                intent.putExtra("enterType", 5);
                intent.setClass(this, NotifyContentSetActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_friend_send_read_alert_checkbox:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                // The box is flipped in code and its new state is saved right away as 1 or 0, with
                // friendId as text and the fixed value 2.
                readAlertCheckBox.toggle();
                settingsHelper.setSendReadAlert(String.valueOf(friendId), 2, readAlertCheckBox.isChecked() ? 1 : 0);
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        setContentView(R.layout.notification_friend);
        setCommonTitle(getString(R.string.notification_friend_title));
        // findViews runs before loadIntentData, and both finish before onResume loads the friend
        // and reads the views.
        findViews();
        loadIntentData();
    }

    @Override
    public void onResume() {
        super.onResume();
        friend = FriendTable.getFriendByKid(friendId, this);
        // A friend missing from the table ends the screen before the refresh methods, which all
        // read friend, can run.
        if(friend == null){
            finish();
            return;
        }
        refreshCallSettings();
        refreshMsgSettings();
        refreshReadAlert();
    }

}
