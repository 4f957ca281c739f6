/*
 * Shows a free-trial reminder and hands its outcome back to the activity that started it through
 * the result code. The start button returns RESULT_OK and the close button returns
 * RESULT_CANCELED, and both finish the screen. Before that, each logs a tracking event whose name
 * depends on the boolean "isPretty" launch extra. The back key is swallowed, so only these two
 * buttons can leave the screen.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.analytics.PurchaseTracker;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateFreeTrailAlertAgainActivity extends BaseActivity implements View.OnClickListener {
    public Button startButton;
    /**
     * Read from the "isPretty" extra in bindData, defaulting to false. It only selects which pair
     * of event names onClick records.
     */
    public boolean isPretty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_number_freetrail_alert_again);
        this.initViews();
        // bindData writes to startButton, so it must run after initViews has looked the button up.
        this.bindData();
    }

    public final void bindData() {
        // The button label is two lines: the trial tip title, a newline, then the cancel-anytime
        // note.
        String btnText = getResources().getText(R.string.key_0100_trial_tip_button_title)
                + "\n" + getResources().getText(R.string.phone_confirm_free_cancel_anytime);
        startButton.setText(btnText);
        isPretty = getIntent().getBooleanExtra("isPretty", false);
    }

    public final void initViews() {
        startButton = (Button) findViewById(R.id.free_trail_alert_start_button);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果此刻还无法返回 则直接屏蔽
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Returning true consumes the back key and skips the default finish, so the caller
            // always gets an explicit OK or CANCELED result.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.free_trail_alert_start_button:
                // The "v_"-prefixed event names are used only when "isPretty" was true at launch.
                // Otherwise the plain names are logged.
                if (isPretty) {
                    PurchaseTracker.storePurchaseNumber("v_package_risk_view_purchase_ck");
                } else {
                    PurchaseTracker.storePurchaseNumber("package_risk_view_purchase_click");
                }
                goToConfirmPhoneNumber();
                break;
            case R.id.free_trail_alert_close_btn:
                if (isPretty) {
                    PurchaseTracker.storePurchaseNumber("v_package_risk_view_close_click");
                } else {
                    PurchaseTracker.storePurchaseNumber("package_risk_view_close_click");
                }
                // The result intent targets PrivateConfirmPhoneNumberActivity but carries no
                // extras; the caller can only go by RESULT_CANCELED.
                setResult(RESULT_CANCELED, new Intent(this, PrivateConfirmPhoneNumberActivity.class));
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shared exit for the start button: sets RESULT_OK and closes the screen, leaving the caller
     * to continue to phone confirmation.
     */
    public final void goToConfirmPhoneNumber() {
        setResult(RESULT_OK, new Intent(this, PrivateConfirmPhoneNumberActivity.class));
        this.finish();
    }
}
