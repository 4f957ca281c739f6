/*
 * Shows an upgrade-package offer for the number the user picked and starts the in-app subscription
 * payment for it. onCreate binds the views first, then reads the CodeBean and a comma-separated
 * price resource, and then registers a receiver for the number and order broadcasts. The continue
 * button primes that receiver and the static pending-buy tag, then opens AndroidPayMainActivity
 * for a result. The result handler closes the progress dialog unless an OK PayPal result came
 * back. Backing out returns to the package selection page and carries the same CodeBean.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.PurchaseTracker;
import app.telvivex.db.TelviVexTableOperation;
import app.billing.android.CallPlanState;
import app.util.ClickDebounce;
import app.util.TelviVexUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;

/**
 * Detention page for the 29.99 package.
 */
public class Private29dot99PackageDetentionActivity extends BasePrivateActivity implements View.OnClickListener {
    // Receives number / order callbacks
    public InitPhoneNumberDataAfterBuyReceiver receiver = new InitPhoneNumberDataAfterBuyReceiver(this);

    /**
     * Bound in bindViews but written in initServices, so onCreate must call bindViews first or the
     * setText call would hit a null view.
     */
    public TextView phoneNumberTv;
    public TextView cancelAnytimeTv;
    public LinearLayout termsLayout;

    public Button payBtn;

    /** The number the user chose */
    public CodeBean codeBean;
    public String accountId;
    public boolean notVIP;

    /**
     * Split from a resource in initServices; element 0 is the only one read, both for the
     * displayed price and for the price extra sent to the payment screen.
     */
    public String[] priceString = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before bindViews, because every findViewById lookup depends
        // on it.
        setContentView(R.layout.activity_private_29_99_package_detention);

        // Must run before initServices, which writes into phoneNumberTv and, through
        // showPriceText, into cancelAnytimeTv.
        bindViews();

        // initialize services
        initServices();

        // Registered after the views and CodeBean are ready; onDestroy unregisters the same
        // receiver instance.
        registerTelviVexReceiver();

        PurchaseTracker.savePurchaseNumber("package_2999_detent_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerTelviVexReceiver in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        PurchaseTracker.storePurchaseNumber("pack_2999_detent_close");
        // back to the package selection page
        Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
        // The selection page gets the local format, the raw number and the whole bean, so it can
        // redraw without another lookup.
        intent.putExtra("phone_number_format", codeBean.formatLocalNumber());
        intent.putExtra("phone_number", codeBean.phoneNumber);
        intent.putExtra("code_bean", codeBean);
        startActivity(intent);
        finish();
    }

    private void registerTelviVexReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        registerReceiver(receiver, intentFilter);
    }

    public final void initServices() {
        // The CodeBean is treated as required: it is dereferenced here and in startPayment and
        // onBackPressed with no null check.
        codeBean = getIntent().getParcelableExtra("code_bean");
        phoneNumberTv.setText(codeBean.formatLocalNumber());
        // The resource holds comma-separated values; only the first one, the package price, is
        // used on this page.
        priceString = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
        showPriceText();
    }

    public final void startPayment() {
        PurchaseTracker.storePurchaseNumber("pack_2999_pay_click");
        showDialog();

        // This one flag feeds the receiver, the pay JSON and the is_renew extra, so all three
        // describe the same non-trial purchase.
        boolean isFreetrial = false;

        accountId = TelviVexTableOperation.generateDisplayName();
        // Inverse of isVip; handed to the receiver together with the generated display name.
        notVIP = TelviVexTableOperation.isVip() ? false : true;

        // The receiver is primed before the payment screen opens, so the order broadcasts that
        // arrive later find the number, account and tag already set.
        receiver.setShowSubsBuyAgain(false);
        // The value 32 given here must match pendingBuyTag and the tag extra below; all three are
        // written together.
        receiver.initFromExistingNumber(codeBean, codeBean.formatLocalNumber(), accountId, notVIP,
                32, isFreetrial, true);

        // initialize the pending buy information
        InitPhoneNumberDataAfterBuyReceiver.pendingBuyTag = 32;

        // launch the IAP flow
        // retrieve the plan/price information for the package
        String price = priceString[0];
        String productId = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
        // One product id resolves to two codes: the alternate plan code becomes the planId extra
        // and the regular plan code becomes subsPId.
        String planId = CallPlanState.getInstance().resolveAltPlanCode(productId, true);
        String subsPId = CallPlanState.getInstance().resolvePlanCode(productId, true);

        // start the pay flow
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", price);
        intent.putExtra("packageName", "");
        intent.putExtra("orderAction", TelviVexUtil.buildPayJson(codeBean, isFreetrial));
        intent.putExtra("tag", 32);
        intent.putExtra("is_renew", isFreetrial);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", subsPId);
        intent.putExtra("showSubsBuyAgainDialog", false);

        // Request code 4 is the only one that onActivityResult handles.
        startActivityForResult(intent, 4);
    }

    public final void bindViews() {
        prepareViews();

        // Builds the two-line button label: a plain first line and a struck-through, dimmed,
        // smaller second line.
        setupContinueButton();
        phoneNumberTv = (TextView)findViewById(R.id.tv_phone);
        termsLayout = (LinearLayout)findViewById(R.id.terms_layout);

        // hide the free trial description
        View freeTrialView = termsLayout.findViewById(R.id.subs_terms_freetrial_desc_ll);
        // The free-trial block is looked up inside termsLayout and hidden, because this package is
        // sold without a trial.
        freeTrialView.setVisibility(View.GONE);

        cancelAnytimeTv = (TextView)findViewById(R.id.phone_free_number_cancel_anytime);
    }

    public final void setupContinueButton() {
        payBtn = (Button)findViewById(R.id.btn_continue);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(new SpannableString(getString(R.string.phone_2999_btn_1)));
        builder.append("\n");
        builder.append(styleStrikethroughText(getString(R.string.phone_2999_btn_2)));
        payBtn.setText(builder);
    }

    public final void showPriceText() {
        // The price is formatted into one string, which is then nested inside two more format
        // strings for the cancel-anytime line.
        String priceLine = getString(R.string.private_pay_money_show, priceString[0]);
        cancelAnytimeTv.setText(getString(R.string.phone_confirm_cancel_anytime_new,
                getString(R.string.phone_mc_price_medium, priceLine)));
    }

    /**
     * Strikethrough text style.
     */
    public final SpannableString styleStrikethroughText(String string) {
        SpannableString spannableString = new SpannableString(string);
        // All three spans cover the whole string; INCLUSIVE_INCLUSIVE makes text later inserted at
        // either edge take the same styling.
        spannableString.setSpan(new StrikethroughSpan(), 0, string.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_80ffffff)), 0, string.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_12)), 0, string.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    public final void prepareViews() {
        // pass
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            // An OK result whose is_paypal extra is true leaves the progress dialog showing; any
            // other result for request 4 dismisses it.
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

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped, so one burst of taps cannot start the payment flow twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_continue:
                startPayment();
                break;
            // Both ids go through onBackPressed, so they log the close event and return to package
            // selection like the system back key.
            case R.id.give_up_btn:
            case R.id.close_img:
                onBackPressed();
                break;
            case R.id.termsofservice_textview:
                Intent pageIntent = new Intent();

                // WebViewActivity gets type "0" from the terms link and "1" from the privacy link.
                pageIntent.putExtra("type", "0");
                pageIntent.setClass(this, WebViewActivity.class);
                startActivity(pageIntent);
                break;
            case R.id.privacypolicy_textview:
                Intent privatePageIntent = new Intent();
                privatePageIntent.putExtra("type", "1");
                privatePageIntent.setClass(this, WebViewActivity.class);
                startActivity(privatePageIntent);
                break;
            default:
                break;
        }

    }
}
