/*
 * Lets the user choose between an auto-renewing subscription and a one-time package that expires.
 * A check mark is shown on exactly one of the two rows. The starting choice comes from the
 * "isAutoRenew" extra. Save returns the current choice as a RESULT_OK intent, back closes without
 * a result, and each action records a PurchaseTracker event.
 */
package ws.cysano.im.ui.subs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.PurchaseTracker;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivateMCPackageDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SubsExpirationSwitchActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleRightText;
    private RelativeLayout autoRenewLayout;
    private ImageView autoRenewCheck;
    private RelativeLayout expirationLayout;
    private ImageView expirationCheck;
    /**
     * The initial true is replaced in bindViews by the "isAutoRenew" extra, which reads as false
     * when absent.
     */
    private boolean autoRenew = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subs_expiration_switch);

        setCommonTitle(getString(R.string.Key_7030));

        bindViews();

        PurchaseTracker.savePurchaseNumber("number_package_type_switch_view");
    }

    private void bindViews() {
        titleRightText = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightText.setText(R.string.save);
        // Makes the title's right-hand "save" area visible.
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);

        autoRenewLayout = (RelativeLayout) findViewById(R.id.subs_switch_autorenew_relativelayout);
        autoRenewCheck = (ImageView) findViewById(R.id.subs_switch_autorenew_imageview);
        expirationLayout = (RelativeLayout) findViewById(R.id.subs_switch_expiration_relativelayout);
        expirationCheck = (ImageView) findViewById(R.id.subs_switch_expiration_imageview);

        // Only the two option rows are registered with this listener here.
        autoRenewLayout.setOnClickListener(this);
        expirationLayout.setOnClickListener(this);
        autoRenew = getIntent().getBooleanExtra("isAutoRenew", false);
        // Shows exactly one check mark, matching the starting choice.
        if(autoRenew) {
            autoRenewCheck.setVisibility(View.VISIBLE);
            expirationCheck.setVisibility(View.GONE);
        }
        else {
            autoRenewCheck.setVisibility(View.GONE);
            expirationCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.common_title_back_rl:
                PurchaseTracker.storePurchaseNumber("number_package_type_switch_back");
                finish();
                break;
            // Save returns the current choice under "isAutoRenew". The intent only carries the
            // result back to the caller through setResult.
            case R.id.common_title_right_tv_rl:
                PurchaseTracker.storePurchaseNumber("package_type_switch_save_btn");
                Intent resultIntent = new Intent(this, PrivateMCPackageDetailsActivity.class);
                resultIntent.putExtra("isAutoRenew", autoRenew);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            // Selecting a row only changes local state and the check marks. Nothing is returned
            // until save.
            case R.id.subs_switch_autorenew_relativelayout:
                autoRenew = true;
                PurchaseTracker.storePurchaseNumber("package_type_switch_choose_subs");
                autoRenewCheck.setVisibility(View.VISIBLE);
                expirationCheck.setVisibility(View.GONE);
                break;
            // This case has no break and runs into default, which only breaks, so the flow stays
            // the same.
            case R.id.subs_switch_expiration_relativelayout:
                autoRenew = false;
                PurchaseTracker.storePurchaseNumber("package_type_switch_choose_one");
                autoRenewCheck.setVisibility(View.GONE);
                expirationCheck.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }
}
