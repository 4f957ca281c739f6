/*
 * Introduces the master password and lets the user start setting one or close the screen.
 * SuperPasswordHelper.hasSuperPassword() selects the text: the rewrite_ string keys when it is
 * true and the plain keys otherwise. The setup button and the close button each start another
 * activity with request code 1, and a RESULT_OK from either one finishes this screen. onResume
 * also finishes it once the hasSuperPassword setting is true. The system back key is ignored, so
 * leaving takes one of those paths or the title back button.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.superpassword.SuperPasswordHelper;
import app.util.ClickDebounce;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SetSuperPasswordAlertActivity extends BaseActivity implements View.OnClickListener {

    public RelativeLayout backLayout;
    public TextView titleText;
    public TextView titleRightText;

    public TextView bottomText;
    public TextView whyFirstText;
    public TextView whySecondText;
    public TextView whyThirdText;
    public TextView whyFourthText;
    public String fromSource;
    /**
     * Read from the "showCloseBtn" extra; when true, the close button replaces the back button in
     * the title bar.
     */
    public boolean showCloseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not initialized, onCreate stops before the layout is set, so none of the
        // view fields are bound.
        if (!super.isAppInitialized()) {
            return;
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.set_super_password_alert);

        bindViews();
        initContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, including after returning from a started activity, so the
        // screen closes once the setting records a master password.
        if (SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this)) {
            finish();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    public final void initContent() {
        fromSource = getIntent().getStringExtra("from");

        showCloseButton = getIntent().getBooleanExtra("showCloseBtn", false);

        if (showCloseButton) {
            findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            // Caps the title width at the space_188 dimension while the close button is visible.
            titleText.setMaxWidth(this.getResources().getDimensionPixelSize(R.dimen.space_188));
        }

        // The branches differ only in string resources; the same six views are filled in both.
        if (SuperPasswordHelper.hasSuperPassword()) {
            titleText.setText(this.getResources().getString(R.string.rewrite_Key_5108_master_password));
            bottomText.setText(this.getResources().getString(R.string.rewrite_Key_5149_set_master_password_introduce_title));
            whyFirstText.setText(this.getResources().getString(R.string.rewrite_Key_5150_set_master_password_introduce_1));
            whySecondText.setText(this.getResources().getString(R.string.rewrite_Key_5151_set_master_password_introduce_2));
            whyThirdText.setText(this.getResources().getString(R.string.rewrite_Key_5152_set_master_password_introduce_3));
            whyFourthText.setText(getString(R.string.rewrite_Key_6540_set_master_password_introduce_4));

        } else {
            titleText.setText(this.getResources().getString(R.string.Key_5108_master_password));
            bottomText.setText(this.getResources().getString(R.string.Key_5149_set_master_password_introduce_title));
            whyFirstText.setText(this.getResources().getString(R.string.Key_5150_set_master_password_introduce_1));
            whySecondText.setText(this.getResources().getString(R.string.Key_5151_set_master_password_introduce_2));
            whyThirdText.setText(this.getResources().getString(R.string.Key_5152_set_master_password_introduce_3));
            whyFourthText.setText(getString(R.string.Key_6540_set_master_password_introduce_4));
        }
    }

    public final void bindViews() {

        titleRightText = (TextView) this.findViewById(R.id.common_title_right_tv);
        titleRightText.setText(R.string.close);

        titleText = (TextView) this.findViewById(R.id.common_title_tv);
        // Default title, which initContent overwrites with the variant for the current state.
        titleText.setText(R.string.Key_5108_master_password);
        backLayout = (RelativeLayout) this.findViewById(R.id.common_title_back_rl);

        bottomText = (TextView) this.findViewById(R.id.set_super_password_alert_bottom);
        whyFirstText = (TextView) this.findViewById(R.id.set_super_password_tip_why_first);
        whySecondText = (TextView) this.findViewById(R.id.set_super_password_tip_why_second);
        whyThirdText = (TextView) this.findViewById(R.id.set_super_password_tip_why_third);
        whyFourthText = (TextView) this.findViewById(R.id.set_super_password_tip_why_fourth);

        // Logged each time the views are bound, that is once per creation that passes the
        // initialization check.
        AnalyticsReporter.sendLogEvent(this, "master password", "show first alert activity", null, 0L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_super_password_alert_btn:
                // A quick second tap is ignored, so only one setup activity is started.
                if (ClickDebounce.isFastDoubleClick()) {
                    break;
                }

                Intent intent = new Intent(SetSuperPasswordAlertActivity.this, SetSuperPasswordActivity.class);
                this.startActivityForResult(intent, 1);
                AnalyticsReporter.sendLogEvent(this, "master password", "first alert setup", null, 0L);
                break;

            case R.id.common_title_right_tv_rl: {
                // Close does not just finish: it opens a second alert and waits for its result
                // under request code 1.
                Intent intent2 = new Intent(SetSuperPasswordAlertActivity.this, MasterPasswordSecondAlertActivity.class);
                this.startActivityForResult(intent2, 1);
                break;
            }
            case R.id.common_title_back_rl: {
                SoftInputUtil.hideKeyboard(this);

                finish();
                break;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both started activities use request code 1, so RESULT_OK from either one finishes this
        // screen; any other result leaves it open.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    //系统返回键,空操作
    @Override
    public void onBackPressed() {

    }

}
