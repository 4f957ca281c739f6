/*
 * Asks a user who backed out of a free-trial or isMc purchase whether they really want to leave.
 * The isMc extra picks the title, the analytics labels, and which gift-controller flag is turned
 * off. It also decides whether the second button opens MC package selection or the package
 * detention page. The first button returns RESULT_OK to the caller, and the back icon just
 * finishes.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.analytics.PurchaseTracker;
import app.telvivex.gift.PhoneNumberGiftController;
import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;

public class PrivateFTConfirmBackDetentionActivity extends BasePrivateActivity implements View.OnClickListener {
    public TextView titleTV;
    public boolean isMc;

    public CodeBean codeBean;

    public final void initServices() {
        // Used only by the second button, which passes it on to the next page.
        codeBean = getIntent().getParcelableExtra("code_bean");

        isMc = getIntent().getBooleanExtra("isMc", false);

        // The title is changed only in the isMc case; otherwise the layout's own text stays.
        titleTV = (TextView)findViewById(R.id.detention_title);

        if (isMc) {
            titleTV.setText(getResources().getText(R.string.Key_6120_private_phone_number));
        }
    }

    public final void initViews() {
        setupLayout();
    }

    public final void setupLayout() {
        // pass
    }

    @Override
    public void onClick(View view) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.iv_back:
                if (isMc) {
                    PurchaseTracker.storePurchaseNumber("mc_paydetent_close");
                } else {
                    PurchaseTracker.storePurchaseNumber("ft_backdetent_close");
                }
                finish();
                break;
            case R.id.detention_btn:
                if (isMc) {
                    PurchaseTracker.storePurchaseNumber("mc_paydetent_surenot_click");
                } else {
                    PurchaseTracker.storePurchaseNumber("ft_surenot_click");
                }
                // An OK result with an empty intent tells the calling screen the user confirmed
                // leaving.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.detention_btn_2:
                if (isMc) {
                    PurchaseTracker.storePurchaseNumber("mc_paydetent_dontcare_click");
                    Intent intent = new Intent(this, PrivateMCSelectPackageActivity.class);
                    // The MC selection page gets the international number format, while the other
                    // flows pass the local format.
                    intent.putExtra("phone_number_format", codeBean.getInternationalNumber());
                    intent.putExtra("phone_number", codeBean.phoneNumber);
                    intent.putExtra("code_bean", codeBean);
                    // CLEAR_TOP means that, if the selection page is already in the task, the
                    // activities above it are closed and that instance receives the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    PurchaseTracker.storePurchaseNumber("ft_dontcare_click");
                    Intent intent = new Intent(this, Private29dot99PackageDetentionActivity.class);
                    intent.putExtra("code_bean", codeBean);
                    startActivity(intent);

                }
                // Both branches finish this page, so the offer page replaces it rather than
                // stacking on it.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phone_number_detention_1);

        // initialize sub views
        initViews();

        // Initialize value of the receiver
        initServices();

        // The MC case turns off the gift close button; the other case turns off the gift alert.
        if (isMc) {
            PhoneNumberGiftController.getInstance().setAllowCloseBtn(false);
            PurchaseTracker.savePurchaseNumber("mc_pay_cancel_detent_view");
        } else {
            PhoneNumberGiftController.getInstance().setAllowAlertShow(false);
            PurchaseTracker.savePurchaseNumber("ft_back_detent_view");
        }

    }
}
