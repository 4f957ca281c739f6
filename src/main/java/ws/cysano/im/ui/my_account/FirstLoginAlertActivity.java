/*
 * Shows a restore-account prompt. onClick handles two views: the login button, guarded against
 * fast double taps, opens FirstLoginActivity and reports an analytics event; the title back button
 * hides the soft keyboard and closes the screen.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.analytics.AnalyticsReporter;
import app.util.ClickDebounce;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class FirstLoginAlertActivity extends BaseActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_email_login_alert);
		setCommonTitle(this.getString(R.string.Key_5227_restore_account));
		setupListeners();
		setupViews();
	}
	
	public final void setupViews() {

	}

	public final void setupListeners() {

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		case R.id.first_login_alert_btn://确认登录
            // A second tap inside the debounce window is ignored, so only one FirstLoginActivity
            // is started and only one event is reported.
            if (ClickDebounce.isFastDoubleClick()) {
                return;
            }
			Intent intent = new Intent(this, FirstLoginActivity.class);
			this.startActivity(intent);
			
			// 上报统计事件
			AnalyticsReporter.sendLogEvent(
					FirstLoginAlertActivity.this,
					"bind email",
					"welcome页面点击登录进入恢复页面",
					null, 0L);
			break;
		case R.id.common_title_back_rl:
            SoftInputUtil.hideKeyboard(this);
			// The keyboard is hidden before finishing so that it does not stay open over the
			// previous screen.
			finish();
			break;
		}
	}
	
	
	
}
