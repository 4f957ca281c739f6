/*
 * Guide screen that advertises a private phone number, with two separate display limits chosen by
 * intent extras. "show3Count" limits it through a stored counter that close buttons increment via
 * recordShowCount. "showEveryLogin" hides it once a stored flag is cleared. When a limit applies,
 * readIntentExtras finishes with RESULT_OK; it runs after initViews because it changes the
 * visibility of views found there.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.guide.GuideKeys;
import app.util.TelviVexUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageTelviVexActivity extends BaseActivity implements OnClickListener {
	public boolean showEveryLogin = false;
	public boolean showThreeCount = false;
	public boolean showBackButton;
	public Button topLeftButton;
	public TextView closeTextView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_page_private_number);
		initViews();
		// Must come after initViews, since it sets visibility on topLeftButton and closeTextView.
		readIntentExtras();
	}
	
	public final void initViews() {
		topLeftButton = (Button) findViewById(R.id.private_number_top_left_btn);
		closeTextView = (TextView) findViewById(R.id.private_number_top_close_textview);
	}
	
	public final void readIntentExtras() {
		Intent intent = getIntent();
		
		showBackButton = intent.getBooleanExtra("backBtn", false);
		if (showBackButton) {
			topLeftButton.setVisibility(View.VISIBLE);
			closeTextView.setVisibility(View.GONE);
		}
		
		// app need to show this entry 3 times.
		showThreeCount = intent.getBooleanExtra("show3Count", false);
		if (showThreeCount) {
			int telviVexGuideCount = SettingTable.getIntSetting(GuideKeys.telviVexGuideCount, this);
			// For example, a stored count of 3 finishes straight away with RESULT_OK, the same
			// result the caller gets when the guide is skipped.
			if (telviVexGuideCount >= 3) {
				setResult(RESULT_OK);
				finish();
				// Returning skips the every-login check, because the screen is already finishing
				// with its result set.
				return;
			}
		}
		
		//app需求：每次打开都显示的标志,是通过用户点击关闭按钮的值保存的
		showEveryLogin = intent.getBooleanExtra("showEveryLogin", false);
		if (showEveryLogin) {
			boolean telviVexGuideEveryLogin = SettingTable.getBooleanSetting(GuideKeys.telviVexGuideEveryLogin, GuidePageTelviVexActivity.this);
			// Both limits apply when both extras are set; either one alone can close the screen.
			if (!telviVexGuideEveryLogin) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.private_number_top_left_btn:
			// app need to show this entry 3 times.
			recordShowCount();
			AnalyticsReporter.sendLogEvent(this, "Guide Page Private Number", "close btn", null, 0L);
			finish();
			break;
		case R.id.private_number_alert_btn: {
			int userId = UserSession.getInstance().getCurrentUserId();
			boolean userHasNumber = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(userId));
			// When the user has no active number and the feature is supported, the click does
			// nothing; otherwise it logs, clears the every-login flag and opens number
			// acquisition.
			if (!userHasNumber && TelviVexUtil.isFeatureSupported(this)) {
				break;
			}
			AnalyticsReporter.sendLogEvent(GuidePageTelviVexActivity.this, "Guide Page Private Number", "get now btn", null, 0L);
			if (showEveryLogin) {
				SettingTable.saveBooleanSetting(GuideKeys.telviVexGuideEveryLogin, false, GuidePageTelviVexActivity.this);
			}
			Intent intent = new Intent();
			intent.setClass(GuidePageTelviVexActivity.this, PrivateGetAPhoneNumberActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.private_number_top_close_textview:
			// app need to show this entry 3 times.
			recordShowCount();
			
			//app需求：每次打开都显示的标志,是通过用户点击关闭按钮的值保存的
			if (showEveryLogin) {
				SettingTable.saveBooleanSetting(GuideKeys.telviVexGuideEveryLogin, false, GuidePageTelviVexActivity.this);
			}
			AnalyticsReporter.sendLogEvent(this, "Guide Page Private Number", "close btn", null, 0L);
			finish();
			break;
			
		default:
			break;
		}
	}
	
	// app need to show this entry 3 times.
	public final void recordShowCount() {
		// The counter increases only when showThreeCount is set, and it counts closes rather than
		// displays, since only the two close paths call this.
		if (showThreeCount) {
			int telviVexGuideCount = SettingTable.getIntSetting(GuideKeys.telviVexGuideCount, this);
			telviVexGuideCount++;
			
			SettingTable.saveIntSetting(GuideKeys.telviVexGuideCount, telviVexGuideCount, this);
			// Because the check is == 3 rather than >= 3, the event is sent only on the close that
			// brings the count to exactly three.
			if (telviVexGuideCount == 3) {
				AnalyticsReporter.sendLogEvent(this, "Guide Page Private Number", 
						"Guide Page Private Number Show 3 Count", null, 0L);
			}
		}
	}
}
