/*
 * Shows the renewal screen for one private phone number and carries a renewal purchase through to
 * the local tables. Refill figures come from the launching intent, and any missing totals or plan
 * names fall back to the number's stored call plan before the package views are filled. A
 * debounced renew tap can start AndroidPayMainActivity for a result. That result, or broadcasts
 * handled by one receiver keyed on action and a command_tag of 5 or 11, then updates the phone and
 * call-plan rows, extends the plan's end time and requests a new balance. The receiver writes
 * order fields such as orderNo, productId, paymentId and renewStatus, which updatePhoneRecord and
 * savePhoneBean read afterwards, so those writes must come first.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.billing3.CallingPlan;
import app.tips.model.CouponManager;
import app.tips.model.TipRecord;
import app.billing.android.AndroidPaySubsManager;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * Relies on the parent class for the dialog field, showDialog and dismissDialog, setCommonTitle,
 * and safe receiver registration and removal.
 */
public class PrivateRenewDetailActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Taken from the order result's "callPlanId" extra (0 when absent), then stored as the
     * record's planType and passed on to the interim screen.
     */
    public int callPlanId;
    /**
     * Read from the order result's "coupon" extra; a non-empty value diverts the flow to the
     * interim screen and is written into the record's planName.
     */
    public String couponCode;
    public PhoneBean phoneBean;
    public TextView delayView;
    /**
     * Read from the "orderNO" extra (-1 when absent); both updatePhoneRecord and savePhoneBean
     * store it as updateTime.
     */
    public long orderNo;
    /**
     * Loaded in populateViews; refreshAfterRenew and the product-list branch dereference it, so
     * they depend on that lookup having found a plan.
     */
    public Callplan callPlan;

    public String productId;
    public String paymentId;
    /**
     * Stays 0 until startAndroidPay sets it to 5; updatePhoneRecord stores it as the record's
     * status.
     */
    public int payTag;
    /**
     * Starts at 1; the order result replaces it with its "orderStatus" (-1 when absent) or with 2
     * on the coupon path. Any non-zero value lets removeExpiredPhone inspect the record.
     */
    public int renewStatus = 1;

    /**
     * Only stepOne is used, as the argument of initData at creation.
     */
    public final int stepOne = 1;
    public final int stepTwo = 2;
    public final int stepThree = 3;
    /**
     * Built in initData with this activity as its argument.
     */
    public MyClientInstCallback clientCallback;
    public String planId;
    /**
     * The product-list branch fills these four from each product it accepts.
     */
    public String formattedPrice;
    public String minuteCount;
    public String textCount;
    public String expirationDays;
    /**
     * Holds the price of the number's own plan product as text; it keeps its previous value, empty
     * at first, when that product's price is not positive.
     */
    public String displayPrice = "";
    /**
     * The package-details branch of the receiver declares a local with this name, so that branch
     * never writes this field.
     */
    public boolean autoRefresh = true;
    public TextView oneTimeNoteView;
    public CodeBean codeBean;
    public String planName;
    /**
     * Request codes matched in onActivityResult; startAndroidPay uses 103 and goToSelectPackage
     * uses 104.
     */
    public int requestPayment = 101;
    public int requestAndroidPay = 103;
    public int requestSelectPackage = 104;
    /**
     * Set from a payment result's "needToFinish" extra; when true, the next package-details
     * broadcast with tag 5 or 11 closes this screen with RESULT_OK.
     */
    public boolean needToFinish = false;
    /**
     * Forwarded to the package selection screen; nothing here sets it to true.
     */
    public boolean needRecommend = false;
    /**
     * Filled from the discount broadcast only when its errCode is 0.
     */
    public TipRecord creditCardDiscount;

    /**
     * Set from codeBean.isNonUsNumber(). It chooses which views show, whether the one-time note
     * appears, how totals are formatted, which selection screen opens and whether products are
     * filtered by country.
     */
    public boolean multiCountry = false;

    public int spareCountA = 0;
    public int spareCountB = 0;
    public int spareCountC = 0;
    
    /**
     * The per-refill values are shown only for UK numbers. A total of 0 is treated as absent and
     * replaced from the call plan in populateViews.
     */
    public int refillMinutes = 0;
    public int refillMinutesTotal = 0;
    public int refillText = 0;
    public int refillTextTotal = 0;
    public int refillExpiration = 0;
    public int refillExpirationTotal = 0;

    /**
     * getStringExtra returns null for a missing extra, so initData can replace these empty
     * defaults with null. packageName then falls back to the plan name, while packageMoney is left
     * as it is.
     */
    public String packageName = "";
    public String packageMoney = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_renew_detail);

        setCommonTitle(getString(R.string.Key_5024_purchase_call_plan_title));

        // Must run before initData, because populateViews sets the visibility of delayView, which
        // is found here.
        initView();
        initData(stepOne);
        // Registered even when populateViews has already called finish(), and onDestroy removes it
        // in either case.
        registAccountReceiver();
        CouponManager manager = new CouponManager();
        manager.requestCoupons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both session flags are cleared whenever this screen is destroyed, whatever happened to
        // the purchase.
        UserSession.getInstance().isWifiOnly = false;
        UserSession.getInstance().isFirstRun = false;
        // Removes the receiver registered in onCreate, so later broadcasts do not reach a
        // destroyed activity.
        unregisterReceiverSafely(refillReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initView() {
        delayView = (TextView) findViewById(R.id.tv_delay);

        // Creates the inherited loading dialog before any showDialog or dismissDialog call can
        // reach it.
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
    }

    public final void initData(int initStatus) {
        // The isNonUsNumber call below dereferences this value, so the launching intent must carry
        // "code_bean".
        codeBean = getIntent().getParcelableExtra("code_bean");
        

        // Int extras default to 0. For the totals, 0 means the value will be taken from the call
        // plan.
        refillText = getIntent().getIntExtra("extra_private_number_refill_text", 0);
        refillMinutes = getIntent().getIntExtra("extra_private_number_refill_min", 0);
        refillExpiration = getIntent().getIntExtra("extra_private_number_refill_expiration", 0);
        
        refillTextTotal = getIntent().getIntExtra("extra_private_number_refill_text_total", 0);
        refillMinutesTotal = getIntent().getIntExtra("extra_private_number_refill_min_total", 0);
        refillExpirationTotal = getIntent().getIntExtra("extra_private_number_refill_expiration_total", 0);

        packageName = getIntent().getStringExtra("extra_private_number_refill_package_name");
        packageMoney = getIntent().getStringExtra("extra_private_number_refill_package_money");
        planId = getIntent().getStringExtra("extra_private_number_refill_package_planid");
        planName = getIntent().getStringExtra("extra_private_number_refill_package_planname");
        multiCountry = codeBean.isNonUsNumber();

        clientCallback = new MyClientInstCallback(this);

        // populateViews may call finish(), but initOneTimeNote still runs afterwards because
        // finish() does not end this method.
        populateViews();
        initOneTimeNote();
    }

    /**
     * Re-reads the active record for the number and overwrites its order fields with values from
     * the order result, then writes it back with insertPhoneBean. It runs only on the coupon path,
     * after couponCode, productId, paymentId, callPlanId and orderNo have been read and
     * renewStatus set to 2. It also needs phoneBean from populateViews.
     */
    public final void updatePhoneRecord() {
        PhoneBean itemBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()),
            getIntent().getStringExtra("phone_number"));

        itemBean.primaryFlag = false;
        // On the coupon path this stores 2.
        itemBean.sourceType = renewStatus;
        itemBean.updateTime = orderNo;
        itemBean.planName = couponCode;
        itemBean.planCode = productId;
        itemBean.planDescription = paymentId;
        itemBean.status = payTag;
        itemBean.provision = 15;
        // Wall-clock milliseconds, unlike the seconds used for the call plan's endTime.
        itemBean.lastSyncTime = System.currentTimeMillis();

        itemBean.planType = callPlanId;
        itemBean.retryCount = 0;
        // These three values are copied from the record loaded in populateViews rather than kept
        // from the freshly queried one.
        itemBean.defaultFlag = phoneBean.defaultFlag;
        itemBean.providerId = phoneBean.providerId;
        itemBean.packageServiceId = phoneBean.packageServiceId;

        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), itemBean);
    }

    public final void initOneTimeNote() {
        // Only numbers that are not multi-country get the note, which is formatted with the
        // package price from the intent.
        if (!multiCountry) {
            oneTimeNoteView = (TextView) findViewById(R.id.select_package_one_time_note);
            oneTimeNoteView.setVisibility(View.VISIBLE);

            String note = getString(R.string.Key_7118, packageMoney);
            oneTimeNoteView.setText(note);
        }
    }

    /**
     * Linear search that returns the first index holding countryCode. For countryCode 44 and {1,
     * 44, 61} it returns 1. If no element matches, the loop ends with i equal to the length, so
     * the result is -1. A null or empty array also gives -1.
     */
    public final int indexOfCountryCode(int countryCode, int[] arrays) {
        if (arrays == null || arrays.length == 0) {
            return -1;
        }

        int i;
        for (i = 0; i < arrays.length; i++) {
            if (arrays[i] == countryCode) {
                break;
            }
        }
        if (i == arrays.length) {
            i = -1;
        }
        return i;
    }

    public final void populateViews() {
        phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"));

        // Closes the screen when the number has no active record or the record's number is empty.
        // The return stops the view code below from dereferencing a null bean.
        if (null == phoneBean || (null != phoneBean && TextUtil.isEmpty(phoneBean.phoneNumber))) {
            finish();
            return;
        }
        // The fallbacks below dereference this plan, so a plan row must exist for the number.
        callPlan = TelviVexTableOperation.queryCallPlanByPhoneNumber(
            String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
        // No starter puts the refill extras: the plan to renew is the number's plan row. The price
        // and per-refill figures come only with the server's product list (see README).
        refillMinutesTotal = refillMinutesTotal == 0 ? callPlan.maxTotalMinutes : refillMinutesTotal;
        // Example: with no text-total extra (0) and a plan maxTotalTexts of 300, the screen shows
        // 300; an intent value of 500 would stay 500. The string fields fall back only when they
        // are null.
        refillTextTotal = refillTextTotal == 0 ? callPlan.maxTotalTexts : refillTextTotal;
        refillExpirationTotal = refillExpirationTotal == 0 ? callPlan.expiration : refillExpirationTotal;
        planId = planId == null ? callPlan.productId : planId;
        planName = planName == null ? callPlan.planName : planName;
        packageName = packageName == null ? callPlan.planName : packageName;

        TextView expiration = (TextView) findViewById(R.id.tv_package_expiration_text);
        TextView text = (TextView) findViewById(R.id.tv_package_text_text);
        TextView minute = (TextView) findViewById(R.id.tv_package_min_text);
        
        TextView expirationTotal = (TextView) findViewById(R.id.tv_package_expiration_total);
        TextView textTotal = (TextView) findViewById(R.id.tv_package_text_total);
        TextView minuteTotal = (TextView) findViewById(R.id.tv_package_min_total);

        int red = getResources().getColor(R.color.color_ff3b30);
        expirationTotal.setTextColor(red);
        textTotal.setTextColor(red);
        minuteTotal.setTextColor(red);
        
        // Only UK numbers within the multi-country case show the per-refill figures and the three
        // goto views. Every other number hides the per-refill views and shows the totals alone.
        if (multiCountry) {
            if (codeBean.isUkNumber()) {
                minute.setText(String.valueOf(refillMinutes));
                text.setText(String.valueOf(refillText));
                expiration.setText(String.valueOf(refillExpiration));
                
                int visible = View.VISIBLE;
                TextView expirationPurple = (TextView) findViewById(R.id.tv_package_expriration_goto);
                expirationPurple.setVisibility(visible);
                TextView textPurple = (TextView) findViewById(R.id.tv_package_text_goto);
                textPurple.setVisibility(visible);
                TextView minutePurple = (TextView) findViewById(R.id.tv_package_min_goto);
                minutePurple.setVisibility(visible);
                
            } else {
                expiration.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                minute.setVisibility(View.GONE);
            }
        } else {
            expiration.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            minute.setVisibility(View.GONE);
        }

        // expiration day text
        expirationTotal.setText(getString(R.string.private_text_days_brackets,
                String.valueOf(refillExpirationTotal)));

        expirationTotal.setCompoundDrawables(null, null, null, null);
        
        // Totals for non-UK multi-country numbers go through the CallingPlan whole-unit
        // formatters; UK and US totals are shown as plain integers.
        if (multiCountry && !codeBean.isUkNumber()) {
            textTotal.setText(CallingPlan.toWholeUnitsText(refillTextTotal));
            minuteTotal.setText(CallingPlan.toWholeUnitsString(refillMinutesTotal));
        } else {
            textTotal.setText(String.valueOf(refillTextTotal));
            minuteTotal.setText(String.valueOf(refillMinutesTotal));
        }
        
        // For these plan products the text figure reads as unlimited in both the total and the
        // per-refill view, even when the per-refill view is hidden.
        if (AndroidPaySubsManager.isCallingPlan11Sku(callPlan.productId) ||
                "CM_AND_NEWCALLINGPLAN_01".equals(callPlan.productId)) {
            // unlimited text for calling plan
            String unlimited = getString(R.string.private_unlimited_text);
            textTotal.setText(unlimited);
            text.setText(unlimited);
        }
        
        // delay text tips
        boolean isTradeNoExists = TelviVexTableOperation.hasTradeNo(
            String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean.phoneNumber);
        // The delay note is shown only when a trade number is stored for this user and phone
        // number.
        int visibility = isTradeNoExists ? View.VISIBLE : View.GONE;
        delayView.setVisibility(visibility);

        ((TextView) findViewById(R.id.tv_package_number_text)).setText(phoneBean.getFormattedPhoneNumber());

        ((TextView) findViewById(R.id.renew_package_name)).setText(packageName);
        
    }

    @Override
    public void onClick(View v) {
        // A tap that isFastClick(400L) reports as too quick is dropped before any action runs.
        if (ClickDebounce.isFastClick(400L)) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_renew:
                showRenewDialog();

                break;
            case R.id.select_other_package_relativelayout:
                goToSelectPackage();
                break;
            case R.id.common_title_back_rl:
                PrivateRenewDetailActivity.this.finish();
                break;

            default:
                break;
        }
    }

    /**
     * check if renewable
     */
    public final void showRenewDialog() {
        // Without a verified number a dialog appears; otherwise the renewal is bought.
        if (UserSession.getInstance().hasVerifiedNumber) {
            // A true result ends the tap here with no purchase started; only a false result
            // reaches startAndroidPay.
            if (TelviVexUtil.isFeatureSupported(PrivateRenewDetailActivity.this)) {
                return;
            }
            startAndroidPay();
        } else {
            // The dialog uses the network-error title and message with a single OK button and no
            // listener, so OK just closes it.
            MessageDialog messageDialog = new MessageDialog(PrivateRenewDetailActivity.this);
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setSingleButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    /**
     * extend the local call plan and request the new balance
     */
    public final void refreshAfterRenew() {
        // endTime is in seconds: current milliseconds divided by 1000, plus the plan's expiration
        // days times 86,400. For example, 30 days adds 2,592,000 seconds.
        callPlan.endTime = (System.currentTimeMillis() / 1000L) + callPlan.expiration * 24 * 60 * 60;
        TelviVexTableOperation.insertCallPlan(String.valueOf(UserSession.getInstance().getCurrentUserId()),
            callPlan);

        // A failed balance request only logs the error and closes the loading dialog; the plan row
        // already written is kept, and onRequestSent still runs.
        try {
            // 获取余额
            Jucore.getInstance().getBriveToInst()
                    .GetMyBalance(0L, 5);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateRenewActivity", e.getMessage());
            dismissDialog();
        }
        onRequestSent();
    }

    /**
     * remove the local phone record when its source type is 4
     */
    public final void removeExpiredPhone() {
        // A renewStatus of 0 skips the lookup. For any other value the active record is deleted
        // only when its sourceType is 4.
        if (renewStatus != 0) {
            PhoneBean bean = TelviVexTableOperation.queryActivePhoneBean(
                String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"));
            if (bean != null && bean.sourceType == 4) {
                TelviVexTableOperation.removePhoneBean(
                    String.valueOf(UserSession.getInstance().getCurrentUserId()),
                    getIntent().getStringExtra("phone_number"));
            }
        }
    }

    public final void handleRenewResult(boolean orderNumberSuccess, int newOrderRecordFlag, boolean needRefresh) {
    }

    /**
     * Handles five actions. The discount record is taken first, then everything except command_tag
     * 5 or 11 is dropped, and the rest is routed by action to package details, order result,
     * PayPal return or product list. Nothing is handled until the session has a verified number.
     */
    public BroadcastReceiver refillReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!UserSession.getInstance().hasVerifiedNumber) {
                return;
            }

            // Checked before the command_tag filter, so a discount broadcast without tag 5 or 11
            // still updates creditCardDiscount.
            if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())
                    && intent.getIntExtra("errCode", -1) == 0) {

                creditCardDiscount = (TipRecord) intent.getSerializableExtra("CreditCardDiscount");
            }

            String action = intent.getAction();
            int command_tag = intent.getIntExtra("command_tag", 0);
            // Any other tag, including the default 0 for a missing extra, ends handling here.
            if (command_tag != 5
                    && command_tag != 11) {
                return;
            }

            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {

                // finish() does not stop this method, so the code below still runs and, for tag 5,
                // dismisses and sets the result again.
                if (needToFinish) {                    
                    dismissDialog();
                    Intent result = new Intent();
                    PrivateRenewDetailActivity.this.setResult(RESULT_OK, result);
                    finish();
                }

                // These locals shadow the fields of the same names: tag 5 gives true and 1, tag 11
                // gives false and 2.
                boolean autoRefresh = 5 == command_tag; 
                int renewStatus = autoRefresh ? 1 : 2;
                handleRenewResult(autoRefresh, renewStatus, multiCountry);

                if (5 == command_tag) {
                    dismissDialog();
                    Intent result = new Intent();
                    PrivateRenewDetailActivity.this.setResult(RESULT_OK, result);
                    finish();
                }

            } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {

                // Order results are handled only for tag 5; other tags fall through without
                // closing the dialog.
                if (5 == command_tag) {
                    Logger.logInfo("PrivateRenewActivity",
                        "EXTRA_PHONE_NUMBER2 : " + getIntent().getStringExtra("phone_number")
                                + ", coupon : " + intent.getIntExtra("coupon", -1));
                    couponCode = intent.getStringExtra("coupon");
                    productId = intent.getStringExtra("productId");
                    paymentId = intent.getStringExtra("paymentId");

                    callPlanId = intent.getIntExtra("callPlanId", 0);
                    orderNo = intent.getLongExtra("orderNO", -1L);

                    // A coupon order is saved into the phone record and continued on the interim
                    // screen, and the "result" flag is not read.
                    if (!TextUtil.isEmpty(couponCode)) {
                        renewStatus = 2;
                        updatePhoneRecord();
                        goToInterim(String.valueOf(couponCode));
                        return;
                    }

                    boolean result = intent.getBooleanExtra("result", false);
                    Logger.logInfo("PrivateRenewActivity", "test_errorCode2 : " + result);

                    renewStatus = intent.getIntExtra("orderStatus", -1);

                    // Status 5 removes a sourceType-4 record and closes the dialog whatever
                    // "result" says.
                    if (renewStatus == 5) {
                        removeExpiredPhone();
                        dismissDialog();
                    }
                    // On success, status 1 stores the trade number and asks the app to refresh its
                    // number list, status 0 resets the number's get time, and every status then
                    // extends the local plan. On failure only the dialog is closed.
                    if (result) {
                        removeExpiredPhone();
                        if (renewStatus == 1) {

                            savePhoneBean();
                            Intent intent3 = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                            // setPackage limits delivery of the refresh broadcast to this app's
                            // own receivers.
                            intent3.setPackage(getPackageName());
                            sendBroadcast(intent3);

                        } else if(renewStatus==0){
                            
                            updatePhoneGetTime();  
                            
                        } 
                        refreshAfterRenew();
                    } else {
                        dismissDialog();
                    }
                }
            } else if ("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL".equals(action)) {
                // Handled only for tag 5 and only when the broadcast names the same phone number
                // that this screen was opened for.
                if (5 == command_tag &&
                        getIntent().getStringExtra("phone_number").equals(
                            intent.getStringExtra("phone_number"))) {

                    handleRenewResult(true, 1, multiCountry);
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                int errorCode = intent.getIntExtra("errCode", -1);

                // A non-zero errCode shows the timeout toast; every product-list broadcast that
                // passes the tag filter ends by closing the dialog.
                if (11 == command_tag) {
                    if (errorCode == 0) {
                        Logger.logInfo("PrivateRenewActivity", "get virtual product list errorCode:" + errorCode);
                        ArrayList productList = intent.getParcelableArrayListExtra("product_list");

                        if (productList != null && productList.size() > 0) {
                            for (int i = 0; i < productList.size(); i++) {
                                VirtualProductBean bean = (VirtualProductBean) productList.get(i);

                                // For multi-country numbers, products whose countryCodeScope lacks
                                // the number's country code are skipped. Example: countryCode 44,
                                // scope {1, 44} and minutesArrays {100, 200} give index 1 and
                                // minuteCount "200". The filled fields end up holding the plan's
                                // own product, or the last product in scope when no product
                                // matches.
                                if (multiCountry) {
                                    int index = indexOfCountryCode(codeBean.countryCode, bean.countryCodeScope);
                                    if (index < 0) {
                                        continue;
                                    }

                                    // formatted price text
                                    formattedPrice = TelviVexUtil.formatMoney(bean.price);

                                    minuteCount = String.valueOf(bean.minutesArrays[index]);
                                    textCount = String.valueOf(bean.textsArrays[index]);
                                    expirationDays = String.valueOf(bean.expiration);

                                    if (callPlan.productId.equals(bean.productId)) {
                                        displayPrice = bean.price > 0 ? String.valueOf(bean.price) : displayPrice;
                                        break;
                                    }

                                } else {
                                    if (callPlan.productId.equals(bean.productId)) {
                                        displayPrice = bean.price > 0 ? String.valueOf(bean.price) : displayPrice;
                                        break;
                                    }
                                }

                            }
                        }
                    } else {
                        ToastUtils.showToastResId(context, R.string.timeout_content);
                    }
                }

                dismissDialog();
            }

        }
    };

    /**
     * Registers all five actions that onReceive branches on.
     */
    private void registAccountReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        registerReceiverSafely(refillReceiver, filter);
    }


    public final void updatePhoneGetTime() {
        // The log uses the number from phoneBean, while the reset uses the number from the
        // launching intent.
        Logger.logInfo("PrivateRenewActivity", phoneBean.phoneNumber + ", updatePhoneGetTime");
        TelviVexTableOperation.resetGetNumberTime(String.valueOf(UserSession.getInstance().getCurrentUserId()),
            getIntent().getStringExtra("phone_number"));
    }

    public final void goToSelectPackage() {
        Intent intent = new Intent();

        // Multi-country numbers open their own selection screen. An OK result from either one
        // closes this screen with RESULT_OK through onActivityResult.
        if (multiCountry) {
            intent.setClass(this, PrivateMultiCountrySelectPackageActivity.class);

        } else {
            intent.setClass(this, PrivateSelectPackageActivity.class);
        }

        // Copies every extra from the launching intent, including code_bean and the refill extras.
        // The puts that follow replace any copied values under the same keys.
        intent.putExtras(getIntent());
        intent.putExtra("phone_number_format", phoneBean.getFormattedPhoneNumber());
        intent.putExtra("phone_number", phoneBean.phoneNumber);
        intent.putExtra("is_renew", true);
        intent.putExtra("extra_private_number_renew_ex_planid", planId);
        intent.putExtra("select_package_need_recommend", needRecommend);
        startActivityForResult(intent, requestSelectPackage);
    }

    public final void goToInterim(String couponCode2) {
        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("coupon", couponCode2);
        intent.putExtra("callPlanId", callPlanId);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));

        // The number counts as pretty when its record is the default or planId is one of four
        // listed products.
        boolean isPrty = phoneBean.defaultFlag || "CM_AND_IAP_CALLINGPLAN_06".equals(planId)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(planId)
                || "CM_AND_IAP_CALLINGPLAN_11".equals(planId) || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planId);
        intent.putExtra("is_pretty_number", isPrty);
        startActivity(intent);
        // finish() does not end the method, so the dialog is still dismissed afterwards.
        finish();

        dismissDialog();
    }

    public final void savePhoneBean() {
        // keep order no at local
        PhoneBean tempPhoneBean = new PhoneBean();
        // Only the number, order number, product and payment ids are set, and this partial record
        // goes to insertTradeNo2. It is reached only for a successful order with status 1.
        tempPhoneBean.phoneNumber = getIntent().getStringExtra("phone_number");
        tempPhoneBean.updateTime = orderNo;
        tempPhoneBean.planCode = productId;
        tempPhoneBean.planDescription = paymentId;

        TelviVexTableOperation.insertTradeNo2(String.valueOf(UserSession.getInstance().getCurrentUserId()),
            tempPhoneBean);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the dialog for any non-OK result, and for an OK result whose data lacks a true
        // "is_paypal". An OK result with null data, or one marked as PayPal, keeps the dialog open
        // for the broadcast that follows.
        if (resultCode != RESULT_OK || (data != null && !data.getBooleanExtra("is_paypal", false))) {
            dismissDialog();
        }

        if (requestPayment == requestCode && resultCode == RESULT_OK && data != null) {

            // A payment result that asks for the alternative flow restarts startAndroidPay and
            // skips the refresh below.
            if (data.getBooleanExtra("AndroidPayAlert", false)) {
                AnalyticsReporter.sendLogEvent(PrivateRenewDetailActivity.this, "Purchase",
                        "purchase_bt_fail_pop_AndroidPay", null, 0);
                startAndroidPay();
                return;
            }

            Intent intent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            // The dialog is reopened here because the check above may just have closed it;
            // refreshAfterRenew then extends the plan and asks for the balance.
            showDialog();
            needToFinish = data.getBooleanExtra("needToFinish", false);
            refreshAfterRenew();
        }
        if (requestSelectPackage == requestCode && resultCode == RESULT_OK) {
            Intent result = new Intent();
            setResult(RESULT_OK, result);
            finish();
        }

        // A successful pay result with data refreshes the number list and extends the plan, and
        // the dialog stays closed unless the data was marked as PayPal.
        if (requestAndroidPay == requestCode && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            refreshAfterRenew();
        }

    }


    public final void startAndroidPay() {
        
        showDialog();

        // Marks the purchase as tag 5, the same value sent as "tag" below, and updatePhoneRecord
        // later stores it as status.
        payTag = 5;

        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", packageMoney);
        intent.putExtra("packageName", planName);
        // The order payload is built from the launching intent's code_bean, the same bean passed
        // again below.
        intent.putExtra("orderAction",
            TelviVexUtil.buildPayJson((CodeBean) getIntent().getParcelableExtra("code_bean"), true));

        intent.putExtra("tag", 5);

        intent.putExtra("is_renew", true);
        intent.putExtra("code_bean",
            (CodeBean) getIntent().getParcelableExtra("code_bean"));

        // Sent as an empty string instead of being left out.
        intent.putExtra("receiver_user_id", "");
        startActivityForResult(intent, requestAndroidPay);

        AnalyticsReporter.sendLogEvent(PrivateRenewDetailActivity.this, "private_number_refill",
                "私密号码—直接续费android pay购买", planId, 0);
    }

    /** The balance answer arrives as a broadcast; the loading dialog stays until then. */
    public final void onRequestSent() {
        Logger.logInfo("PrivateRenewDetailActivity", "balance request sent");
    }
}
