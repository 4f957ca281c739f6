/*
 * Renewal screen for one phone-number subscription. It reads the number and product id from the
 * intent, looks up the stored active number, shows the renew price, and starts the pay activity
 * for it. The price first comes from CallingPlan with no store price. An observer then waits for
 * the billing SKU query, retrying a limited number of times, and refreshes the price and
 * subscription text once the product's SkuDetails is found. A broadcast receiver is registered in
 * onCreate and unregistered in onDestroy. launchPurchase configures that receiver before payment
 * starts.
 */
package ws.cysano.im.ui.subs;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;

import app.analytics.DtAnalytics;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.plan.PurchaseHelper;
import app.billing.android.AndroidPaySubsManager;
import app.billing3.CallingPlan;
import app.ui.billing.BillingViewModel;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

public class RenewPageActivity extends BasePrivateActivity implements View.OnClickListener {

    private View closeView, renewButton;

    /**
     * Active number record for the current user. While it is null the renew button does nothing.
     */
    private PhoneBean phoneBean;
    private String renewPhoneNumber;
    private String renewProductId;
    /**
     * Built from phoneBean in initServices. It is non-null exactly when phoneBean is.
     */
    private CodeBean codeBean;
    private TextView renewView;
    private static final String TAG = "RenewPageActivity";

    private TextView subsInfoView;

    /**
     * Constructed with this activity. launchPurchase sets its order details before the pay
     * activity starts.
     */
    private InitPhoneNumberDataAfterBuyReceiver telviVexReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);

    private ArrayList<String> itemList = new ArrayList<>();

    private BillingViewModel productViewModel;
    private BillingClientLifecycle billingLifecycle;
    private boolean hasSku = false;
    /**
     * initBillingClient compares the value before incrementing it: calls see 1, 2 and 3 and
     * proceed, and the fourth sees 4 and returns. That allows three attempts in total, counting
     * the first one from onCreate.
     */
    private int attemptCount = 1;
    /**
     * Stays empty until the store price arrives. It is used by both the price label and the
     * subscription info text.
     */
    private String skuPrice = "";
    private String discountText = "";
    private String promoText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_renew_page_view);
        // Views must be found first. initServices then sets renewProductId, which updateSubsInfo
        // and the billing lookup depend on. The subscription text is shown here without a price
        // and redrawn once SkuDetails loads.
        findViews();
        bindClickListeners();
        initServices();
        registerTelviVexReceiver();
        queryBalance();
        updateSubsInfo();
        initBillingClient();
        DtAnalytics.trackEventNoLabel("category_buy", "renew_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(telviVexReceiver);
    }

    /**
     * Any non-OK result, including a cancelled payment, closes the progress dialog shown in
     * launchPurchase. An OK result leaves it as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo(TAG, "onActivityResult, resultCode:" + resultCode
                + "data == null:" + (data == null));
        //pay failed.
        if (resultCode != RESULT_OK) {
            dismissDialog();
        }
    }

    // --------------------------- init UI --------------------------- //
    void findViews() {
        closeView = findViewById(R.id.close_view);
        renewButton = findViewById(R.id.renew_view);
        subsInfoView = (TextView) findViewById(R.id.bl_subs_info_tv);
        renewView = (TextView) findViewById(R.id.renew_view);
    }
    void initServices() {
        renewPhoneNumber = getIntent().getStringExtra("renewPhoneNumber");
        renewProductId = getIntent().getStringExtra("renewProductId");
        // The lookup is keyed by the current user id as a string plus the number from the intent.
        phoneBean = TelviVexTableOperation.queryActivePhoneBean(String
                .valueOf(UserSession.getInstance().getCurrentUserId()), renewPhoneNumber);
        if(phoneBean != null){
            codeBean = toCodeBean(phoneBean);
        }
        boolean isTrial = AndroidPaySubsManager.isTrialPackage(renewProductId);
        applyRenewState(isTrial);
        // Shows the label built with an empty store price until SkuDetails is loaded.
        updatePriceText("");
    }
    private void queryBalance() {
        // Requests the balance without waiting for a reply. Any exception is printed and logged,
        // and the screen continues.
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0l, 4);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG,e.getMessage());
        }
    }
    private void applyRenewState(boolean isTrial) {

    }
    // --------------------------- register receiver --------------------------- //
    private void registerTelviVexReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("ws.cysano.im.model.constant.BIND_PHONE_NUMBER");
        registerReceiver(telviVexReceiver, filter);
    }

    // --------------------------- initAndroidPay --------------------------- //
    private void initBillingClient() {
        if (attemptCount++ > 3) {
            return;
        }
        // ViewModelProvider returns the same BillingViewModel for this activity on each attempt.
        // Each call passes skuQueryObserver to PurchaseHelper again.
        productViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        PurchaseHelper.observePurchaseQuery(this, skuQueryObserver, productViewModel, billingLifecycle);
    }

    private Observer<Boolean> skuQueryObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean skusQueried) {
            if (skusQueried) {
                if (productViewModel.findSkuDetails(renewProductId.toLowerCase()) != null) {
                    hasSku = true;
                    loadSkuDetails();
                    billingLifecycle.queryDone.removeObservers(RenewPageActivity.this);
                } else {
                    initBillingClient();
                }
            } else {
                initBillingClient();
            }
        }
    };

    /**
     * Repeats the lookup and, when it succeeds, redraws the price button and the subscription text
     * with the store price.
     */
    private void loadSkuDetails() {
        if (productViewModel != null) {
            SkuDetails skuDetails = productViewModel
                    .findSkuDetails(renewProductId.toLowerCase());
            if (skuDetails != null) {
                skuPrice = skuDetails.getPrice();
                updatePriceText(skuPrice);
                updateSubsInfo();
            }
        }
    }

    /**
     * The button reads "Renew", then a line break, then the price label. Only the label is sized
     * by buildPriceSpan.
     */
    private void updatePriceText(String skuPrice) {
        String price = CallingPlan.getBlPriceLabel(renewProductId, skuPrice);
        SpannableStringBuilder spanStr = new SpannableStringBuilder();
        spanStr.append("Renew\n");
        spanStr.append(buildPriceSpan(price));
        renewView.setText(spanStr);
    }

    /**
     * Copies the fields exactly as assigned, including flags whose names differ between the two
     * types. isoCountryName is left empty.
     */
    private CodeBean toCodeBean(PhoneBean phoneBean){
        CodeBean codeBean = new CodeBean();
        codeBean.verifiedFlag = phoneBean.primaryFlag;
        codeBean.countryCode = phoneBean.countryCode;
        codeBean.areaCode = phoneBean.areaCode;
        codeBean.phoneNumber = phoneBean.phoneNumber;
        codeBean.extraInfo = phoneBean.displayName;
        codeBean.expiredFlag = phoneBean.defaultFlag;
        codeBean.providerId = phoneBean.providerId;
        codeBean.isoCountryName = "";

        codeBean.packageServiceId = phoneBean.packageServiceId;
        return codeBean;

    }
    // --------------------------- add event listener --------------------------- //

    void bindClickListeners() {
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Taps are ignored while no active number was found.
        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(phoneBean != null) {
                    launchPurchase();
                }
            }
        });
    }

    /**
     * Shows the progress dialog, turns off the receiver's buy-again prompt, and gives the receiver
     * the order and the existing number's details. Tag 32 is set on the receiver, on its static
     * pendingBuyTag, and in the intent, so all three agree. The pay activity starts under request
     * code 4, whose failure is handled in onActivityResult. Since this is only reached with a
     * non-null phoneBean, codeBean is set and the orderAction and code_bean extras are included.
     */
    private void launchPurchase() {
        showDialog();
        DtAnalytics.trackEventNoLabel("category_buy", "renew_click");
        telviVexReceiver.setShowSubsBuyAgain(false);
        String changePlanParams = "";
        if (codeBean != null) {
            changePlanParams = codeBean.formatLocalNumber();
        }
        final String currentNumberName = (phoneBean != null)? phoneBean.displayName: "";
        final boolean isCurrentNumberDefault = (phoneBean != null)?phoneBean.primaryFlag: false;

        telviVexReceiver.setOrderInfo(renewProductId, CallingPlan
                .getBlPrice(renewProductId));
        telviVexReceiver.initFromExistingNumber(codeBean,
                changePlanParams, currentNumberName,isCurrentNumberDefault, 32,
                AndroidPaySubsManager.isTrialPackage(renewProductId),
                false);
        InitPhoneNumberDataAfterBuyReceiver.pendingBuyTag = 32;
        Intent androidPayIntent = new Intent(RenewPageActivity.this,
                AndroidPayMainActivity.class);
        androidPayIntent.putExtra("planId", renewProductId);
        androidPayIntent.putExtra("price", CallingPlan.getBlPrice(renewProductId));
        androidPayIntent.putExtra("packageName", "");
        if(codeBean != null){
            String orderAction = TelviVexUtil.buildPayJson(codeBean, false);
            androidPayIntent.putExtra("orderAction", orderAction);
            androidPayIntent.putExtra("code_bean", codeBean);
        }
        androidPayIntent.putExtra("tag", 32);
        androidPayIntent.putExtra("is_renew", false);
        androidPayIntent.putExtra("receiver_user_id", "");
        androidPayIntent.putExtra("isSubs", true);
        androidPayIntent.putExtra("subsPId", renewProductId);
        androidPayIntent.putExtra("showSubsBuyAgainDialog", false);
        startActivityForResult(androidPayIntent, 4);
    }

    private void updateSubsInfo() {
        if (subsInfoView != null) {
            String subsInfo = CallingPlan.buildSubsInfo(renewProductId, "",
                    "", skuPrice, discountText, promoText);
            subsInfoView.setText(subsInfo);
        }
    }
    /**
     * The size span covers the whole label. INCLUSIVE_INCLUSIVE means text inserted at either end
     * would take the same size.
     */
    private SpannableString buildPriceSpan(String label) {
        SpannableString spanString = new SpannableString(label);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(
                getResources().getDimensionPixelSize(R.dimen.text_size_12));
        spanString.setSpan(ass, 0, label.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spanString;
    }


    /**
     * Opens the fixed terms or privacy page for the matching view id. Any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.termsofservice_textview: {
                TelviVexUtil.openUrl("https://www.policy-site.example/terms", RenewPageActivity.this);
                break;
            }
            case R.id.privacypolicy_textview: {
                TelviVexUtil.openUrl("https://www.policy-site.example/PrivacyPolicy", RenewPageActivity.this);
                break;
            }
            default:
                break;
        }
    }
}
