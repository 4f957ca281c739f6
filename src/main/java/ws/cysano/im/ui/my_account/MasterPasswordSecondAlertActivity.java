package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.guide.GuideManager;
import app.superpassword.SuperPasswordHelper;
import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class MasterPasswordSecondAlertActivity extends BaseActivity implements OnClickListener {

    public TextView cancelButton;
    public TextView setupButton;
    public TextView titleTv;

    /**
     * Must run after initViews, because both button fields stay null until findViewById fills
     * them; onCreate keeps that order.
     */
    public final void bindClickListeners() {
        cancelButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
    }

    public final void initViews() {
        cancelButton = (TextView) findViewById(R.id.i_dont_care);
        setupButton = (TextView) findViewById(R.id.set_up);
        titleTv = (TextView) findViewById(R.id.safe_dot_lock_alert__title);

        if (SuperPasswordHelper.hasSuperPassword()) {
            titleTv.setText(R.string.rewrite_Key_5155_set_master_password_1_title);
        } else {
            titleTv.setText(R.string.Key_5155_set_master_password_1_title);
        }
        AnalyticsReporter.sendLogEvent(this, "master password", "show second alert activity", null, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the set_up branch of onClick, so only a successful setup closes
        // this alert; a cancelled setup leaves it on screen.
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK)
                finish();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that ClickDebounce reports as a fast repeat is ignored, so one quick double tap
        // cannot bump the counter twice or open setup twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            finish();
            break;
        case R.id.i_dont_care:
            // Read, then write back one higher, for example a stored 2 becomes 3; RESULT_OK tells
            // the caller the prompt was dismissed, not completed.
            int clickNotCareTimes = PreferenceStore.getInt2(PreferenceStore.masterPasswordClickDoNotCareTimes, MasterPasswordSecondAlertActivity.this);
            PreferenceStore.putInt2(PreferenceStore.masterPasswordClickDoNotCareTimes, clickNotCareTimes + 1, MasterPasswordSecondAlertActivity.this);
            setResult(RESULT_OK);
            AnalyticsReporter.sendLogEvent(this, "master password", "i do not care", null, 0);
            finish();
            break;
        case R.id.set_up:
            intent = new Intent(MasterPasswordSecondAlertActivity.this, SetSuperPasswordActivity.class);
            startActivityForResult(intent, 1);
            AnalyticsReporter.sendLogEvent(this, "master password", "second alert setup", null, 0);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.master_password_second_alert_layout);
        initViews();
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to this screen after guides have been turned off
        // closes it at once.
        if(!GuideManager.shouldShowGuides(this)){
            finish();
        }
    }
}
