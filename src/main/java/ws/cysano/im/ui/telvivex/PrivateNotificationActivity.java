/*
 * Shows and edits the notification settings for one private number, taken from the "phone_number"
 * extra. NotificationHelper returns each per-number setting as a string under a key, which is
 * parsed to an int where it holds a mode, choice or index. onResume re-reads the observe modes and
 * sounds each time, so values changed in the sub-screens show when the user returns. Each settings
 * row first requires premium and otherwise opens the premium guide. With premium, it launches a
 * sub-screen with the number and an enterType: 7 for message rows, 8 for call rows, 9 for missed
 * calls.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.NotificationHelper;
import app.guide.GuideManager;
import app.premium.util.PremiumFeatures;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.notification_set.MsgNotificationsRingtonActivity;
import ws.cysano.im.ui.notification_set.NotificationsRingtonActivity;
import ws.cysano.im.ui.notification_set.NotifyContentSetActivity;
import ws.cysano.im.ui.notification_set.NotifySwitchActivity;

public class PrivateNotificationActivity extends BasePrivateActivity implements View.OnClickListener{
	public NotificationHelper settingsStore;
	public RelativeLayout msgContentLayout;
	public RelativeLayout callContentLayout;
	public RelativeLayout missCallLayout;
	public String phoneNumber;
	/**
	 * 初始化service
	 */
	public final void initServices() {
		settingsStore = new NotificationHelper(this);
		Intent intent = getIntent();
		if(intent != null) {
			phoneNumber = intent.getStringExtra("phone_number");
		}
		settingsStore.findSettingValue(phoneNumber, "cm:private_sms");
	}
	
	/**
	 * 设置模式文本
	 */
	public final void setObserveModeText(TextView textView, int observeMode) {
		if(observeMode == 0) {
			textView.setText(getString(R.string.notification_set_observe_wurao));
		}else if(observeMode == 1){
			textView.setText(getString(R.string.notification_set_throughout));
		}else {
			textView.setText(getString(R.string.notification_set_never));
		}
	}
	
	/**
	 * 设置信息提示音文本
	 */
	public final void setMsgRingtoneText(TextView textView,int index) {
		textView.setText(getResources().getStringArray(R.array.msg_rington_array)[index]);
	}
	
	/**
	 * 设置来电铃声文本
	 */
	public final void setRingtoneText(TextView textView, String ringtoneName) {
		String[] items = getResources().getStringArray(R.array.notification_rington_items);
		if(ringtoneName.equalsIgnoreCase("off")) {
			textView.setText(items[0]);
		}else if(ringtoneName.equalsIgnoreCase("default")) {
			textView.setText(items[1]);
		}else if(ringtoneName.equalsIgnoreCase("ring")) {
			textView.setText(items[2]);
		}else if(ringtoneName.equalsIgnoreCase("chords")) {
			textView.setText(items[3]);
		}else if(ringtoneName.equalsIgnoreCase("brisk")) {
			textView.setText(items[4]);
		}else if(ringtoneName.equalsIgnoreCase("rhythm")) {
			textView.setText(items[5]);
		}else if(ringtoneName.equalsIgnoreCase("taiko")) {
			textView.setText(items[6]);
		}else if(ringtoneName.equalsIgnoreCase("relax")) {
			textView.setText(items[7]);
		}else if(ringtoneName.equalsIgnoreCase("beach")) {
			textView.setText(items[8]);
		}else if(ringtoneName.equalsIgnoreCase("humor")) {
			textView.setText(items[9]);
		}else if(ringtoneName.equalsIgnoreCase("lady dy")) {
			textView.setText(items[10]);
		}else if(ringtoneName.equalsIgnoreCase("les premiers")) {
			textView.setText(items[11]);
		}
	}
	
	/**
	 * 初始化控件
	 */
	public final void initLayouts() {
		msgContentLayout = (RelativeLayout) findViewById(R.id.private_notification_msgcontent_relativelayout);
		callContentLayout = (RelativeLayout) findViewById(R.id.private_notification_callcontent_relativelayout);
		missCallLayout = (RelativeLayout) findViewById(R.id.private_notification_misscall_relativelayout);
	}
	
	/**
	 * 刷新通话设置
	 */
	public final void refreshCallSettings() {
		TextView observeModeTextView = (TextView) findViewById(R.id.private_notification_call_set_textview);
		String observeMode = settingsStore.findSettingValue(phoneNumber, "cm:private_phone");
		int observeModeInt = Integer.parseInt(observeMode);
		setObserveModeText(observeModeTextView,observeModeInt);
		
		TextView inComeringTextView = (TextView) findViewById(R.id.private_notification_incomering_set_textview);
		String inCommingValue = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_ring");
		setRingtoneText(inComeringTextView, inCommingValue);
	}
	
	/**
	 * 刷新短信设置
	 */
	public final void refreshMessageSettings() {
		TextView observeModeMsgTextView = (TextView) findViewById(R.id.private_notification_msg_set_textview);
		String observeModeMsg = settingsStore.findSettingValue(phoneNumber, "cm:private_sms");
		int observeModeIntMsg = Integer.parseInt(observeModeMsg);
		setObserveModeText(observeModeMsgTextView, observeModeIntMsg);
		
		TextView messageTextTextView = (TextView) findViewById(R.id.private_notification_msgsound_set_textview);
		String value = settingsStore.findSettingValue(phoneNumber, "cm:private_sms_voice");
		int index = Integer.parseInt(value);
		setMsgRingtoneText(messageTextTextView, index);
	}
	
	@Override
	public void onClick(View v) {
		// One intent carries phone_number into whichever sub-screen the branch picks; each branch
		// adds its own class and extras.
		Intent intent = new Intent();
		intent.putExtra("phone_number", phoneNumber);
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.private_notification_message_relativelayout:
			// Non-premium users get the premium guide and nothing else, because the return skips
			// starting the intent. Every row below repeats this check.
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			// The current message mode, parsed from its stored string, is passed as selection.
			String observeModeMsg = settingsStore.findSettingValue(phoneNumber, "cm:private_sms");
			int observeModeIntMsg = Integer.parseInt(observeModeMsg);
			intent.putExtra("selection", observeModeIntMsg);
			intent.putExtra("enterType", 7);
			intent.setClass(this, NotifySwitchActivity.class);
			startActivity(intent);
			break;
		case R.id.private_notification_incomering_relativelayout://来电铃声
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			// Opens the ringtone list with enterType 8, without passing the current ringtone.
			intent.setClass(this, NotificationsRingtonActivity.class);
			intent.putExtra("enterType", 8);
			startActivity(intent);
			break;
		case R.id.private_notification_call_relativelayout://通话
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			String observeMode = settingsStore.findSettingValue(phoneNumber, "cm:private_phone");
			int observeModeInt = Integer.parseInt(observeMode);
			intent.putExtra("selection", observeModeInt);
			intent.putExtra("enterType", 8);
			intent.setClass(this, NotifySwitchActivity.class);
			startActivity(intent);
			break;
		case R.id.private_notification_msgcontent_relativelayout://信息内容
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			// Passes the stored message content and its choice value, with the choice parsed to an
			// int.
			String content = settingsStore.findSettingValue(phoneNumber, "cm:private_sms_content");
			String choice = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_sms_choice");
			intent.putExtra("content", content);
			intent.putExtra("enterType", 7);
			intent.putExtra("choice", Integer.parseInt(choice));
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		case R.id.private_notification_msgsound_relativelayout://信息提示音
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			intent.setClass(this, MsgNotificationsRingtonActivity.class);
			intent.putExtra("phone_number", phoneNumber);
			intent.putExtra("enterType", 7);
			startActivity(intent);
			break;
		case R.id.private_notification_callcontent_relativelayout:
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			// Same pattern as the message content row, using the call keys and enterType 8.
			String callContent = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_call");
			String callChoice = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_call_choice");
			intent.putExtra("content",callContent);
			intent.putExtra("enterType", 8);
			intent.putExtra("choice", Integer.parseInt(callChoice));
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		case R.id.private_notification_misscall_relativelayout:
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.openPremiumGuide("B1",this);
				return;
			}
			// Missed-call content and choice go out with enterType 9.
			String missedCallContent = settingsStore.findSettingValue(phoneNumber, "private_phone_missed_call");
			String missedCallChoice = settingsStore.findSettingValue(phoneNumber, "cm:private_phone_missed_call_choice");
			intent.putExtra("content",missedCallContent);
			intent.putExtra("enterType", 9);
			intent.putExtra("choice", Integer.parseInt(missedCallChoice));
			intent.setClass(this, NotifyContentSetActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Settings are first drawn in onResume, which Android calls after onCreate, so
		// settingsStore is set by then.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_notification);
		setCommonTitle(getString(R.string.private_sms_call_notify));

		initLayouts();
		initServices();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshCallSettings();
		refreshMessageSettings();
	}
}
