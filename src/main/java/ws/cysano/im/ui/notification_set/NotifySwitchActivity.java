/*
 * Lets the user pick one of three notification modes for a contact or private number, shown as a
 * check icon on one of three rows. initData reads the stored mode and the entry source from the
 * launching intent and marks the matching icon. onClick moves the mark between rows. finish maps
 * the marked icon back to 0, 1 or 2 and saves it, so the choice is written whenever finish runs.
 * currentSelectedIcon is the one piece of state linking these steps.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.NotificationHelper;
import app.chat.secretary.SecretaryAlarms;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 通知方式选择界面
 *
 */
public class NotifySwitchActivity extends BaseActivity implements View.OnClickListener {
	public ImageView wuraoIcon; // 勿扰图标
	public ImageView alwaysIcon; // 总是接图标
	public ImageView neverIcon; // 从不接图标
	/**
	 * Compared by reference in finish to derive the saved status; it is assigned only in initData
	 * when an intent is present.
	 */
	public ImageView currentSelectedIcon; // 当前选中的图片
	public long contactId;
	public int enterType;// type 过来的来源
	public String phoneNumber;
	public NotificationHelper settingsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_switch);
		initViews();
		initData();
	}

	public final void initViews() {
		wuraoIcon = (ImageView) findViewById(R.id.notification_switch_wurao_imageview);
		alwaysIcon = (ImageView) findViewById(R.id.notification_switch_always_imageview);
		neverIcon = (ImageView) findViewById(R.id.notification_switch_never_imageview);
	}

	public final void initData() {
		settingsHelper = new NotificationHelper(this);
		Intent intent = NotifySwitchActivity.this.getIntent();
		if (intent != null) {
			contactId = intent.getLongExtra("ID", 0L);
			int selection = intent.getIntExtra("selection", 0);
			enterType = intent.getIntExtra("enterType", 0);
			phoneNumber = intent.getStringExtra("phone_number");
			// A missing extra reads as 0. Selection 0 marks the first row, 1 the second, and any
			// other value, for example 2 or -1, the third.
			if (selection == 0) {
				wuraoIcon.setVisibility(View.VISIBLE);
				currentSelectedIcon = wuraoIcon;
			} else if (selection == 1) {
				alwaysIcon.setVisibility(View.VISIBLE);
				currentSelectedIcon = alwaysIcon;
			} else {
				neverIcon.setVisibility(View.VISIBLE);
				currentSelectedIcon = neverIcon;
			}
			// 设置标题
			TextView activityTitleView = (TextView) findViewById(R.id.common_title_tv);
			// Types 8 and 3 share the call title and 7 gets the message title; any other type
			// keeps the title from the layout.
			if (enterType == 8 || enterType == 3) {
				activityTitleView.setText(R.string.notification_turn_on_call);
			} else if (enterType == 7) {
				activityTitleView.setText(R.string.private_turn_on_msg);
			}
		}
	}

	@Override
	public void finish() {
		int status = 0;
		// Reverses the mapping in initData; for example, a mark on the always row yields status 1.
		if (currentSelectedIcon == wuraoIcon) {
			status = 0;
		} else if (currentSelectedIcon == alwaysIcon) {
			status = 1;
		} else {
			status = 2;
		}
		// Types 8 and 7 store the status per phone number under separate keys. Any other type
		// stores it per contact id and then calls SecretaryAlarms.setFriendNotify.
		if (enterType == 8) {
			settingsHelper.saveSetting(phoneNumber, "cm:private_phone", String.valueOf(status));
		} else if (enterType == 7) {
			settingsHelper.saveSetting(phoneNumber, "cm:private_sms", String.valueOf(status));
		} else {
			settingsHelper.setMsgOn("" + contactId, enterType, status);
			SecretaryAlarms.setFriendNotify(this);
		}
		// Called after saving, so the setting is written before the activity closes.
		super.finish();
	}

	/**
	 * 监听每个点击事件.
	 *
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.notification_switch_wurao_relativelayout:
			// The old mark is hidden before the new one is shown, so only one icon is visible at a
			// time.
			currentSelectedIcon.setVisibility(View.GONE);
			wuraoIcon.setVisibility(View.VISIBLE);
			currentSelectedIcon = wuraoIcon;
			break;
		case R.id.notification_switch_always_relativelayout:
			currentSelectedIcon.setVisibility(View.GONE);
			alwaysIcon.setVisibility(View.VISIBLE);
			currentSelectedIcon = alwaysIcon;
			break;
		case R.id.notification_switch_never_relativelayout:
			currentSelectedIcon.setVisibility(View.GONE);
			neverIcon.setVisibility(View.VISIBLE);
			currentSelectedIcon = neverIcon;
			break;
		// The intent created at the top of onClick is used only in this case. The case falls
		// through into default, which just breaks.
		case R.id.notification_switch_setwurao_relativelayout:
			intent.putExtra("fromMore", false);
			intent.setClass(this, NotificationsActivity.class);
			startActivity(intent);
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
