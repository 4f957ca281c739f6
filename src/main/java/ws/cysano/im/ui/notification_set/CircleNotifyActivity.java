/*
 * Shows and edits the notification settings of one circle. onCreate builds the screen and reads
 * the circle id from the "CID" extra. Every onResume reloads the circle's GroupInfo through
 * CircleDao and redraws the alert-mode and message-sound labels, so values changed in child
 * screens appear on return. With premium purchased, clicks on the three setting rows open
 * NotifySwitchActivity, NotifyContentSetActivity or MsgNotificationsRingtonActivity with enterType
 * 4 and the current values as extras; without it they open the premium guide instead.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.CircleDao;
import app.premium.util.PremiumFeatures;
import app.friends.GroupInfo;
import app.guide.GuideManager;
import app.config.NotificationHelper;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CircleNotifyActivity extends BaseActivity implements View.OnClickListener{

    public RelativeLayout msgContentLayout;
    public NotificationHelper settingsHelper;
    /**
     * Comes from the "CID" extra and stays 0 when the activity has no intent; it is the key
     * onResume passes to CircleDao.getCircle.
     */
    public long circleId;
    /**
     * Replaced on every resume; refreshViews and onClick both read it, so they rely on onResume
     * having run first.
     */
    public GroupInfo notifySettings;

    /**
     * Creates the settings helper and reads the circle id; onCreate calls it so circleId is set
     * before the first onResume loads the circle.
     */
    public final void loadIntentData(){
        settingsHelper =new NotificationHelper(this);
        Intent i = this.getIntent();
        if(i!=null){
            circleId = i.getLongExtra("CID", 0L);
        }
    }

    /**
     * Uses which directly as an index into msg_rington_array, so it must be a valid position
     * there; MsgNotificationsRingtonActivity lists the same array and stores the tapped position
     * as the circle's tone.
     */
    public final void showRingtone(TextView ringtone, int which) {
        String[] items = getResources().getStringArray(R.array.msg_rington_array);
        ringtone.setText(items[which]);
    }

    public final void findViews(){
        msgContentLayout = (RelativeLayout)findViewById(R.id.notifications_circle_msgcontent_relativelayout);
    }

    /**
     * Maps the stored mode to a label: 0 shows notification_set_observe_wurao, 1 shows
     * notification_set_throughout, and any other value, such as 2, falls through to
     * notification_set_never.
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
     * Show setting changes when resume.
     */
    public final void refreshViews() {
        showNotifyMode((TextView)findViewById(R.id.notifications_circle_msg_set_textview), notifySettings.alertGroupMsgNotification);
        showRingtone((TextView)findViewById(R.id.notifications_circle_msgsound_set_textview), notifySettings.groupMsgTone);
    }

    @Override
    public void onClick(View v) {
        // One intent is built before the switch and carries the circle id as "ID" for every target
        // screen; each row then adds its own extras.
        Intent intent=new Intent();
        intent.putExtra("ID", notifySettings.circleId);
        switch (v.getId()) {
            case R.id.notifications_circle_message_relativelayout:
                // Each editable row checks premium first; without it the guide opens and the
                // method returns before any settings screen starts.
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("selection", notifySettings.alertGroupMsgNotification);
                intent.putExtra("enterType", 4);
                intent.setClass(this, NotifySwitchActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_circle_msgcontent_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.putExtra("content", notifySettings.alertGroupMessage);
                intent.putExtra("choice", notifySettings.toneEnabled);
                intent.putExtra("enterType", 4);
                intent.setClass(this, NotifyContentSetActivity.class);
                startActivity(intent);
                break;
            case R.id.notifications_circle_msgsound_relativelayout:
                if(!PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.openPremiumGuide("B1", this);
                    return;
                }
                intent.setClass(this, MsgNotificationsRingtonActivity.class);
                // The sound screen reads the circle id under the "cid" key, so it is added here as
                // well as "ID".
                intent.putExtra("cid", circleId);
                intent.putExtra("enterType", 4);
                startActivity(intent);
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
        setContentView(R.layout.notification_circle);
        setCommonTitle(getString(R.string.notification_circle_title));
        findViews();
        loadIntentData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up changes saved by the child screens, for
        // example the tone that MsgNotificationsRingtonActivity writes through
        // CircleDao.updateCircleFlags.
        notifySettings = CircleDao.getCircle(circleId, this);
        refreshViews();
    }

}
