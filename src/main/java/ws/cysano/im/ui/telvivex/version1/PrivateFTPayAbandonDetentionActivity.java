/*
 * Free-trial pay-abandon page: shows the chosen number and, when the trial button is tapped, locks
 * that number and primes the broadcast receiver with tag 31 for a trial purchase. initViews must
 * run before initServices, which fills the phone text and works out the account id and VIP state
 * once. The receiver is registered in onCreate and unregistered in onDestroy. Backing out moves on
 * to the package detention page with the same CodeBean. onActivityResult closes the progress
 * dialog for request 4 unless an OK PayPal result came back.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.analytics.PurchaseTracker;
import app.telvivex.db.TelviVexTableOperation;
import app.util.ClickDebounce;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

/**
 * Pay abandonment detention page for the FT flow.
 */
public class PrivateFTPayAbandonDetentionActivity extends BasePrivateActivity implements
        View.OnClickListener {
    public CodeBean codeBean;
    public TextView chooseByTV;
    public TextView phoneNumberTv;

    public InitPhoneNumberDataAfterBuyReceiver receiver = new InitPhoneNumberDataAfterBuyReceiver(this);

    /**
     * Computed once in initServices and reused on every lockAndPay call.
     */
    public String accountId;
    public boolean notVIP;

    private void registerTelviVexReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Requires initViews to have bound phoneNumberTv, and assumes the intent carries a CodeBean.
     */
    public final void initServices() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        accountId = TelviVexTableOperation.generateDisplayName();
        // Inverse of isVip, passed to the receiver as the notVIP argument.
        notVIP = TelviVexTableOperation.isVip() ? false : true;

        phoneNumberTv.setText(codeBean.formatLocalNumber());
    }

    public final void initViews() {
        setupChooseByIcon();
        phoneNumberTv = (TextView)findViewById(R.id.tv_phone);
    }

    /**
     * cancelAnytime becomes the last lockNumber argument; showSubsBuyAgainDialog is stored in the
     * receiver. The trial button passes true and false.
     */
    public final void lockAndPay(boolean cancelAnytime, boolean showSubsBuyAgainDialog) {
        if (codeBean == null)
            return;
        PurchaseTracker.storePurchaseNumber("ft_btn_click_in_cancelany");
        showDialog();

        receiver.setShowSubsBuyAgain(showSubsBuyAgainDialog);
        // The trial flag is fixed to true here, and tag 31 matches the pendingBuyTag written next.
        receiver.initFromExistingNumber(codeBean, codeBean.formatLocalNumber(), accountId, notVIP,
                31, true, true);

        // initialize the pending IAP info
        InitPhoneNumberDataAfterBuyReceiver.pendingBuyTag = 31;

        // lock the number now
        try {
            // If the lock request throws, the error is logged and the progress dialog closed here.
            CommonRestCall.lockNumber(codeBean.phoneNumber, String.valueOf(codeBean.countryCode), String.valueOf(codeBean.providerId), cancelAnytime);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logError("PrivateFTPayAbandonDetentionActivity", ex.getMessage());
            dismissDialog();
        }

        showNetworkErrorDialog();
    }

    @Override
    public void onClick(View view) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.iv_back:
                // pass to the on-back-pressed handler
                onBackPressed();
                break;
            case R.id.privacypolicy_textview:
                Intent privatePageIntent = new Intent();
                privatePageIntent.putExtra("type", "1");
                privatePageIntent.setClass(this, WebViewActivity.class);
                startActivity(privatePageIntent);
                break;
            case R.id.termsofservice_textview:
                Intent pageIntent = new Intent();
                pageIntent.putExtra("type", "0");
                pageIntent.setClass(this, WebViewActivity.class);
                startActivity(pageIntent);
                break;
            case R.id.ft_btn:
                // user confirms, cancel anytime
                lockAndPay(true, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity; the next page is then started, and finish is
        // called again.
        super.onBackPressed();

        PurchaseTracker.storePurchaseNumber("ft_cancelany_close");
        // go on to the 29.99 package detention page
        Intent intent = new Intent(this, Private29dot99PackageDetentionActivity.class);
        intent.putExtra("code_bean", codeBean);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_ft_pay_abandon_detention);

        // initialize sub views
        initViews();

        // Initialize value of the receiver
        initServices();

        registerTelviVexReceiver();

        PurchaseTracker.savePurchaseNumber("ft_pay_cancel_detent_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    public final void setupChooseByIcon() {
        chooseByTV = (TextView)findViewById(R.id.choose_by_tv);
        // setCompoundDrawables uses the drawable's own bounds, so explicit bounds of space_13 by
        // space_17 must be set first or the icon would not show.
        Drawable fireDrawable = getResources().getDrawable(R.drawable.fire_icon);
        fireDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.space_13),
                getResources().getDimensionPixelSize(R.dimen.space_17));
        chooseByTV.setCompoundDrawables(fireDrawable, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            // Only an OK result with is_paypal set leaves the dialog up; all other request-4
            // results dismiss it.
            if (resultCode == RESULT_OK &&
                    data.getBooleanExtra("is_paypal", false)) {
                // PayPal payment: the dialog stays
            } else {
                dismissDialog();
            }

            if (4 == requestCode && resultCode == RESULT_OK &&
                    data != null && data.hasExtra("showSubsBuyAgainDialog")) {
                boolean showSubsBuyAgain = data.getBooleanExtra("showSubsBuyAgainDialog", false);
            }

        }

    }

}
