/*
 * Shows the calling package for a private number that is being bought or renewed, takes the user
 * through payment, then records the result and moves on. onCreate builds the loading dialog and
 * reads the launch intent in initServices: renew flag, plan id, code bean, price and subscription
 * flags. initServices also fills the minutes, texts and validity views, and only then is
 * resultReceiver registered. The buy button goes through checkNetworkAndPay to startAndroidPay,
 * which opens AndroidPayMainActivity for a result. Outcomes come back through onActivityResult and
 * through broadcasts carrying command_tag 3. Shared fields such as orderStatus, orderNo, coupon,
 * productId, paymentId and callPlanId are filled from those results and read later by
 * saveOneTimePhone, saveRenewPhone and finishPurchaseFlow, so they must be set before those
 * methods run.
 */
package ws.cysano.im.ui.telvivex;

import static app.phone.PhoneNumberUtils.isAllowedCountry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.EventPath;
import app.analytics.PurchaseTracker;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.config.SwitchConfig;
import app.guide.GuideKeys;
import app.telvivex.gift.PhoneNumberGiftController;
import app.billing3.CallingPlan;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateFTConfirmBackDetentionActivity;
import ws.cysano.im.ui.subs.SubsExpirationSwitchActivity;

/**
 * Uses members it does not declare: dialog, showDialog, dismissDialog, showNetworkErrorDialog,
 * isDialogAllowed and the receiver register/unregister helpers. They come from BasePrivateActivity
 * or further up the hierarchy.
 */
public class PrivateMCPackageDetailsActivity
        extends BasePrivateActivity
        implements View.OnClickListener {

    private static final String TAG = "PrivateMCPackageDetailsActivity";
    /**
     * Matched only in onActivityResult. startAndroidPay opens the pay screen with request code 4,
     * so this branch runs for results that arrive under 101.
     */
    public static int REQUEST_PAY = 101; // call external payment
    /**
     * Request code for SubsExpirationSwitchActivity, which is opened by tapping the expiration
     * total. Its "isAutoRenew" result replaces isSubs.
     */
    public static int REQUEST_SWITCH_PACKAGE = 102; // switch expiration
    // duration
    public static int REQUEST_ORDER_STATUS = 103;
    /**
     * Comes from the "phone_number_format" extra. It is shown in the number view and used as the
     * title of the jump dialog.
     */
    public String phoneNumberFormat;
    /**
     * Comes from the "price" extra. An empty value makes initServices finish the screen before any
     * table lookup. Otherwise it is sent to the pay screen and put into the note and renew-price
     * strings.
     */
    public String price;
    /**
     * Comes from the "planId" extra. It chooses the plan parameters, the note texts, the
     * unlimited-text display and the is_pretty_number flag, and is mapped through getSubsPlanId
     * before payment.
     */
    public String planId;
    /**
     * Parcelable "code_bean" extra. initServices dereferences it at once, so the screen needs it.
     * Its extraInfo is replaced with a generated display name.
     */
    public CodeBean codeBean;
    /**
     * True when no primary number is stored at creation time. It is copied into
     * codeBean.verifiedFlag only when finishPurchaseFlow gets true, and it is sent as 1 or 0 in
     * updateTelviVexSetting.
     */
    public boolean primaryFlag;
    /**
     * startAndroidPay sets it to 5, and both save methods store it in PhoneBean.status.
     */
    public int payWay;
    public ImageView ultimateImage;
    /**
     * Set from the GET_ORDER_RESULT broadcast. A non-empty value sends the flow down the
     * interim-screen path, and saveOneTimePhone stores it as planName.
     */
    public String coupon;
    /**
     * From the order result. It is saved as planCode in each PhoneBean this class writes.
     */
    public String productId;
    /**
     * From the order result. It is saved as planDescription in each PhoneBean this class writes.
     */
    public String paymentId;
    /**
     * From the order result, defaulting to 0. It is stored as planType and passed to the interim
     * screen.
     */
    public int callPlanId;
    /**
     * Starts at 1 and is replaced by each order result and pay result. Branches that read it: 2 is
     * forced on the coupon path, 5 skips insertPhoneBean and ends the flow, 1 triggers the refresh
     * broadcast, and 0 with renew resets the number time. It is also saved as
     * PhoneBean.sourceType.
     */
    public int orderStatus = 1;
    public boolean renew;
    public boolean refillOneYearFlag;
    /**
     * Order number from the "orderNO" extra, or -1 when absent. It is stored as
     * PhoneBean.updateTime.
     */
    public long orderNo;
    public MyClientInstCallback callback;
    /**
     * Set from the "is_btree" extra when a REQUEST_PAY result returns.
     */
    public boolean isBtree = false;
    /**
     * Latch that makes jumpToPayWayActivity navigate at most once for this activity instance, even
     * if several results reach finishPurchaseFlow.
     */
    public boolean canJump = true;
    /**
     * checkSubsFlags may override this before the screen is drawn. switchToOneTimeMode and the
     * switch-package result can change it later, and updatePlanView and updateOneTimeNote read it
     * each time they run.
     */
    public boolean isSubs = true; // subscription pay, true by default
    /**
     * From the "subsRenewAddMore" extra. When true it forces one-time pay, selects setPlanNote in
     * updatePlanView and blocks the plan switch click.
     */
    public boolean subsRenewAddMore;
    /**
     * Note view found in updateOneTimeNote. It is shown only in one-time mode, with the price
     * filled in.
     */
    public TextView oneTimeNoteView;
    /**
     * From the "subsUpgradeCurrentPlan" extra. When true it forces subscription pay, changes the
     * title and plan texts, picks the upgrade product id mapping and blocks the plan switch click.
     */
    public boolean subsUpgradeCurrentPlan; // Subscription Type: upgrade &
    // Switch Pay
    public boolean payingNow;
    /**
     * Loaded only in the renew branch of initServices, and that branch finishes the screen if it
     * is null. For new purchases it stays null, so getLast3Alpha returns an empty string.
     */
    public Callplan callplan = null;
    /**
     * From the "packageDetailBack" extra. When true, leaving this screen reopens
     * PrivateMCSelectPackageActivity.
     */
    public boolean packageDetailBack = false;
    /**
     * Set when the pay screen returns showSubsBuyAgainDialog while isSubs is true.
     */
    public boolean buyAgainShown = false;

    /**
     * Order matters: the dialog exists before anything can show or dismiss it, and the receiver is
     * registered only after initServices has filled the state fields it reads. If initServices
     * finishes early, registration still happens, and onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_package_details);

        createProgressDialog();
        initServices();
        // Also attaches the buy button's click listener. The receiver starts getting broadcasts
        // only from this point.
        registerResultReceiver();
    }

    /**
     * Handles results for this screen only while the session has a verified number and a dialog
     * may be shown. A locale change closes the screen. Every other action is ignored unless its
     * "command_tag" is 3, the same tag this class passes to the pay screen, to GetMyBalance and to
     * TelviVexSetting.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!UserSession.getInstance().hasVerifiedNumber) {
                return;
            }
            if (!isDialogAllowed()) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                Logger.logInfo(TAG, "ACTION_LOCALE_CHANGED");
                finish();
            } else if (intent.getIntExtra("command_tag", 0) == 3) {
                if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS"
                        .equals(action)) {
                    // The package-details reply ends a renewal by returning to the caller. For a
                    // new purchase it moves on to sending the number settings with the same
                    // command tag.
                    if (renew) {
                        finishRenewSelect();
                    } else {
                        updateTelviVexSetting();
                    }
                } else if ("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL".equals(action)) {
                    // Acts only when the broadcast's number equals the "phone_number" extra this
                    // screen was opened with, so replies for other numbers are ignored.
                    if (getIntent().getStringExtra("phone_number").equals(intent.getStringExtra("phone_number"))) {
                        openInterimWithoutCoupon();
                    }
                } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM"
                        .equals(action)) {
                    // Only errCode 0 ends the purchase; any other code, or a missing one
                    // (defaulting to -1), leaves the screen open. The "param_staus" extra decides
                    // whether primaryFlag is written into the code bean.
                    if (intent.getIntExtra("errCode", -1) == 0) {
                        boolean primaryFlag = intent.getBooleanExtra(
                                "param_staus", false);
                        finishPurchaseFlow(primaryFlag);
                    }
                } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT"
                        .equals(action)) {
                    // These order fields are copied first because savePlanCallplan,
                    // saveOneTimePhone and finishPurchaseFlow read them from the shared fields,
                    // not from the intent.
                    coupon = intent.getStringExtra("coupon");
                    productId = intent.getStringExtra("productId");
                    paymentId = intent.getStringExtra("paymentId");
                    callPlanId = intent.getIntExtra("callPlanId", 0);
                    orderNo = intent.getLongExtra("orderNO", -1L);

                    Logger.logInfo(
                            TAG,
                            "EXTRA_PHONE_NUMBER : "
                                    + getIntent().getStringExtra(
                                    "phone_number")
                                    + ", coupon : " + coupon);
                    // Coupon path: orderStatus is forced to 2, so the saved PhoneBean gets
                    // sourceType 2. The plan and phone are saved, the interim screen opens with
                    // the coupon, and the method returns before the intent's own orderStatus is
                    // read.
                    if (!TextUtil.isEmpty(coupon)) {
                        orderStatus = 2;
                        savePlanCallplan();
                        saveOneTimePhone();
                        openInterimWithCouponAndFinish(String.valueOf(coupon));
                        return;
                    }

                    // Defaults to -1 when the extra is missing, which matches none of the branches
                    // below.
                    orderStatus = intent.getIntExtra("orderStatus", -1);
                    // Status 5 ends the flow here but does not return, so the "result" check below
                    // still runs for the same broadcast.
                    if (orderStatus == 5) {
                        if (renew) {
                            finishRenewSelect();
                        } else {
                            finishPurchaseFlow(false);
                        }
                    }
                    Logger.logInfo(
                            TAG,
                            "test_errorCode : " + intent.getBooleanExtra("result", false)
                                    + " = isRenew:" + renew);
                    // A true "result" means a paid order. A new purchase saves the phone row
                    // first, before the status branches below.
                    if (intent.getBooleanExtra("result", false)) {
                        if (!renew) {
                            saveOneTimePhone();
                        }
                        // refresh private call number when recharge succeeds
                        if (orderStatus == 1) {
                            // For a renewal with status 1, the new trade number, product and
                            // payment ids are written before the refresh broadcast.
                            if (renew) {
                                saveRenewPhone();
                            }
                            // The refresh is limited to this app's own package through setPackage.
                            Intent intent1 = new Intent(
                                    "ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                            intent1.setPackage(getPackageName());
                            sendBroadcast(intent1);
                        } else if (renew && orderStatus == 0) {
                            refillPhone();
                            if (!TextUtil.isEmpty(planId)) {
                                if (planId
                                        .equals("CM_TRIAL_CALLINGPLAN")) {
                                }
                            }
                        }
                        // Every successful result, whatever its status, ends with the balance
                        // request.
                        queryBalanceAndFinish();
                    } else {
                        // On a failed result the progress dialog closes and the screen stays open,
                        // so the user can press buy again.
                        dismissProgress();
                    }
                }
            }
        }
    };

    /**
     * Registers for the four app actions handled in onReceive plus the system locale change. The
     * same receiver is removed in onDestroy.
     */
    private void registerResultReceiver() {
        findViewById(R.id.btn_buy_package).setOnClickListener(this);
        IntentFilter filter = new IntentFilter(
                "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiverSafely(resultReceiver, filter);
    }

    /**
     * Without a verified number, only a network error dialog is shown. When
     * TelviVexUtil.isFeatureSupported is true, it returns without paying.
     */
    public final void checkNetworkAndPay() {
        if (UserSession.getInstance().hasVerifiedNumber) {
            if (TelviVexUtil.isFeatureSupported(PrivateMCPackageDetailsActivity.this)) {
                return;
            }
            // Payment starts with isBuyAgain true. Under subscription pay, that asks the pay
            // screen to offer the buy-again dialog on return.
            payingNow = true;
            startAndroidPay(true);
        } else {
            // Without a verified number only the network error dialog appears. Its OK button has
            // no listener, so the screen stays as it is.
            MessageDialog i_ = new MessageDialog(PrivateMCPackageDetailsActivity.this);
            i_.setTitle(R.string.net_error_title);
            i_.setMessage(R.string.net_error2);
            i_.setSingleButton(R.string.ok, null);
            i_.show();
        }

    }

    /**
     * Logs the back event. When packageDetailBack is set, it reopens the select-package screen
     * with the formatted number, the raw number and the code bean. It does not finish this screen
     * itself; onBackPressed and the title back button do that afterwards.
     */
    public final void reportBackAndOpen() {
        DtAnalytics.trackEventNoLabel("purchase_number", "mc_pay_back");

        if (packageDetailBack) {
            // entered from the select screen: go back to it
            AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                    "Private Number", "私密号码—购买界面回退显示套餐界面", null, 0L);
            Intent intent = new Intent(PrivateMCPackageDetailsActivity.this, PrivateMCSelectPackageActivity.class);
            intent.putExtra("phone_number_format", codeBean.formatLocalNumber());
            intent.putExtra("phone_number", codeBean.phoneNumber);
            intent.putExtra("code_bean", codeBean);
            startActivity(intent);

        } else {
            AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                    "Private Number",
                    "私密号码—购买界面回退",
                    null, 0L);
        }
    }

    /**
     * Success logs two events, the number-obtained one and the overall-pay one. Failure logs only
     * the number-fail event.
     */
    public final void reportPayResult(boolean sucess) {
        if (sucess) {
            DtAnalytics.trackEventNoLabel("purchase_number",
                    "mc_pay_get_number_ok");
            DtAnalytics.trackEventNoLabel("purchase_number", "mc_pay_total_ok");
        } else {
            DtAnalytics.trackEventNoLabel("purchase_number",
                    "mc_pay_get_number_fail");
        }
    }

    /**
     * Requests the balance from the core with command tag 3, the tag resultReceiver filters on.
     * Progress is dismissed only when the call throws. showNetworkErrorDialog is called in both
     * cases, and what it shows depends on the inherited code.
     */
    public final void queryBalanceAndFinish() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 3);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissProgress();
        }
        showNetworkErrorDialog();
    }

    /**
     * Product id sent as "subsPId" when paying by subscription.
     */
    public final String getSubsProductId(String planId) {
        String productId = planId;
        // In one-time mode the plan id passes through unchanged. Under subscription pay it is
        // mapped using the upgrade flag and the last three characters of the current call plan's
        // productId.
        if (isSubs) {
            productId = CallingPlan.getAltPlanId(planId, subsUpgradeCurrentPlan,
                    getLast3Alpha());
        }
        return productId;
    }

    /**
     * Mapped plan id sent to the pay screen as "planId". Under subscription pay an empty result
     * makes startAndroidPay show an info dialog and stop.
     */
    public final String getSubsPlanId(String planId) {
        String planCodeId = planId;
        if (isSubs) {
            planCodeId = CallingPlan.getPlanId(planId, subsUpgradeCurrentPlan,
                    getLast3Alpha());
        }
        return planCodeId;
    }

    /**
     * Returns the last three characters of the current call plan's productId; for example "XY_ABC"
     * gives "ABC". It returns an empty string when there is no call plan or the productId is
     * empty. A productId shorter than three characters makes substring throw.
     */
    public final String getLast3Alpha() {
        String last3Alpha = "";
        if (callplan != null && !TextUtil.isEmpty(callplan.productId)) {
            int strLength = callplan.productId.length();
            last3Alpha = callplan.productId.substring(strLength - 3, strLength);
            Logger.logInfo(TAG, "last3Alpha :" + last3Alpha);
        }
        return last3Alpha;
    }

    /**
     * Non-cancelable, so the back key cannot dismiss it while an order request is pending. Only
     * dismissProgress closes it.
     */
    public final void createProgressDialog() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }

    /**
     * First tries to update the stored trial plan's product id for this user and number. Only when
     * that returns false is a new Callplan row built from the plan's parameters and inserted.
     */
    public final void savePlanCallplan() {
        if (TelviVexTableOperation.updateTrialCallProductId(String.valueOf(UserSession.getInstance()
                .getCurrentUserId()), getIntent()
                .getStringExtra("phone_number"), planId)) {
        } else {
            Callplan callPlan = new Callplan();
            callPlan.phoneNum = getIntent().getStringExtra(
                    "phone_number");
            String[] params = null;
            // Chooses the parameter set with exact plan id matches. Any other id falls back to the
            // small-plan parameters held in a comma-separated string resource.
            if (CallingPlan.isMcSmallPlanExact(planId)) {
                params = CallingPlan.getMcSmallParams();
                callPlan.planName = getString(R.string.Key_7253);
            } else if (CallingPlan.isMcMediumPlanExact(planId)) {
                params = CallingPlan.getMcMediumParams();
                callPlan.planName = getString(R.string.Key_7254);
            } else if (CallingPlan.isMcLargePlanExact(planId)) {
                params = CallingPlan.getMcLargeParams();
                callPlan.planName = getString(R.string.Key_7255);
            } else {
                // old data,small plan
                params = getString(R.string.mc_small_params).split(",");
                callPlan.planName = getString(R.string.Key_7253);
            }

            // Parameters are read by position: index 1 is total minutes, 2 is total texts and 3 is
            // validity in days; index 0 is not used here.
            callPlan.productId = planId;
            callPlan.maxTotalMinutes = Integer.parseInt(params[1]);
            callPlan.maxTotalTexts = Integer.parseInt(params[2]);
            callPlan.expiration = Integer.parseInt(params[3]);
            // endTime is in seconds: now plus days × 86400. For example, 30 days adds 2,592,000
            // seconds. The multiplication is done in int before being added to the long, so it
            // stays exact up to 24,855 days.
            callPlan.endTime = System.currentTimeMillis()
                    / 1000L + Integer.parseInt(params[3])
                    * 24 * 60 * 60;
            TelviVexTableOperation.insertCallPlan(String.valueOf(UserSession.getInstance()
                    .getCurrentUserId()), callPlan);
        }
    }

    /**
     * Writes the bought number to the phone table from the code bean and the current order fields.
     * Unlike finishPurchaseFlow, it also stores the coupon as planName and always inserts. It is
     * called on the coupon path and for successful non-renew results, before any later status
     * handling.
     */
    public final void saveOneTimePhone() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = codeBean.extraInfo;
        // Stores orderStatus as it is at call time, for example 2 on the coupon path.
        phoneBean.sourceType = orderStatus;
        phoneBean.updateTime = orderNo;
        phoneBean.planName = coupon;
        phoneBean.planCode = productId;
        phoneBean.planDescription = paymentId;
        phoneBean.status = payWay;// remember payWay
        // Fixed provision value 15. finishPurchaseFlow uses the same value and also passes it to
        // UserSession.handleEvent.
        phoneBean.provision = 15;
        phoneBean.planType = callPlanId;
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.providerId = codeBean.providerId;
        // canada business number
        if (codeBean.isoCountryName != null
                && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }
        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession
                .getInstance().getCurrentUserId()), phoneBean);
        Logger.logInfo(
                "insertPhone",
                "packetDetail:" + phoneBean.phoneNumber + "primaryFlag:"
                        + codeBean.verifiedFlag + ", success:" + orderStatus
                        + ", tradeNo:" + orderNo + ",productId:" + productId
                        + ", paymentId:" + paymentId);
    }

    /**
     * Writes only the renewal's trade details (number, order number, product and payment ids)
     * through insertTradeNo2. It runs only for a successful renewal result with status 1.
     */
    public final void saveRenewPhone() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.phoneNumber = getIntent().getStringExtra(
                "phone_number");
        phoneBean.updateTime = orderNo;
        phoneBean.planCode = productId;
        phoneBean.planDescription = paymentId;
        TelviVexTableOperation.insertTradeNo2(String.valueOf(UserSession
                .getInstance().getCurrentUserId()), phoneBean);
    }

    /**
     * Picks where to go after purchase by comparing GuideKeys.guideNone with each guide key in a
     * fixed order; the first match wins. For example, if guideNone equals guideToChat but not the
     * keypad or choose-friend keys, the jump dialog opens with page id 0. With no match, the
     * number details screen opens.
     */
    public final void jumpToPayWayActivity() {
        if (canJump) {
            canJump = false;
            Logger.logInfo(TAG, "payway = " + payWay + " jumpToActivity ");
            if (GuideKeys.guideToKeypad.equals(GuideKeys.guideNone)) {
                openMainWithPhoneDetails();
            } else if (GuideKeys.guideToChooseFriend.equals(GuideKeys.guideNone)) {
                openMainWithThirdOption();
            } else if (GuideKeys.guideToChat.equals(GuideKeys.guideNone)) {
                showJumpDialog(this, 0);
            } else if (GuideKeys.guideToCall.equals(GuideKeys.guideNone)) {
                showJumpDialog(this, 1);
            } else if (GuideKeys.guideToDetails.equals(GuideKeys.guideNone)) {
                showJumpDialog(this, 2);
            } else {
                openPhoneNumberDetails();
            }
            // Clears the guide marker so a later purchase does not follow the same route. canJump
            // already blocks a second call on this screen.
            GuideKeys.guideNone = "";
        }
    }

    /**
     * Opens MainActivity with the call jump extra. FLAG_ACTIVITY_CLEAR_TOP removes the activities
     * above an existing MainActivity instance, and this screen then finishes.
     */
    public final void openMainWithFirstOption() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump,
                GuideKeys.buyNumberJumpToCall);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same pattern as openMainWithFirstOption, with the chat jump extra.
     */
    public final void openMainWithSecondOption() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump,
                GuideKeys.buyNumberJumpToChat);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same pattern, with the choose-friend jump extra. It is used both by the guide route and by
     * the jump dialog's first button.
     */
    public final void openMainWithThirdOption() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump,
                GuideKeys.buyNumberJumpToChatChooseFriend);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same pattern, with the keypad jump extra plus the bought number so the keypad can use it.
     */
    public final void openMainWithPhoneDetails() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump,
                GuideKeys.buyNumberJumpToKeypad);
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber,
                codeBean.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Reads every launch extra into fields and fills the package views. It may finish the screen
     * early when price, the active phone or its call plan is missing. checkSubsFlags runs before
     * the code bean is read because it needs only the two subscription flags and sets the title.
     */
    public final void initServices() {
        renew = getIntent().getBooleanExtra("is_renew", false);
        callback = new MyClientInstCallback(this);
        planId = getIntent().getStringExtra("planId");
        refillOneYearFlag = getIntent().getBooleanExtra(
                "extra_private_number_refill_one_year_package_refill_3_days",
                false);
        subsRenewAddMore = getIntent().getBooleanExtra("subsRenewAddMore",
                false); // renew add more ? default false
        subsUpgradeCurrentPlan = getIntent().getBooleanExtra(
                "subsUpgradeCurrentPlan", false); // upgrade current plan ?
        // default false
        checkSubsFlags();
        codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean");
        // The generated display name replaces whatever came in the parcel. It is later saved as
        // displayName and sent in updateTelviVexSetting.
        codeBean.extraInfo = TelviVexTableOperation.generateDisplayName();
        // Fixed at creation time. A primary number stored while this screen is open does not
        // change it.
        primaryFlag = !TelviVexTableOperation.hasPrimaryNumber();
        phoneNumberFormat = getIntent().getStringExtra(
                "phone_number_format");
        packageDetailBack = getIntent().getBooleanExtra("packageDetailBack",
                false);
        ((TextView) findViewById(R.id.tv_package_number_text))
                .setText(phoneNumberFormat);
        TextView titleTextView = (TextView) findViewById(R.id.select_package_name);
        // "title" is a string resource id. A missing extra passes -1 to setText.
        titleTextView.setText(getIntent().getIntExtra("title", -1));

        ((TextView) findViewById(R.id.tv_note_title)).getPaint()
                .setFakeBoldText(true);

        TextView tv = (TextView) findViewById(R.id.tv_package_expiration_text);
        TextView tvText = (TextView) findViewById(R.id.tv_package_text_text);
        TextView tvMin = (TextView) findViewById(R.id.tv_package_min_text);

        TextView tv_total = (TextView) findViewById(R.id.tv_package_expiration_total);
        // Makes the expiration total clickable; onClick turns that into the plan switch screen
        // when switching is allowed.
        tv_total.setOnClickListener(this);
        TextView tv_text_total = (TextView) findViewById(R.id.tv_package_text_total);
        TextView tv_minute_total = (TextView) findViewById(R.id.tv_package_min_total);

        ultimateImage = (ImageView) findViewById(R.id.iv_packege_ultimate);

        price = getIntent().getStringExtra("price");

        // An empty price ends the screen before any table is queried. The rest of setup is
        // skipped, but onCreate still registers the receiver.
        if (TextUtil.isEmpty(price)) {
            finish();
            return;
        }

        if (renew) {

            // Renewal: the active phone and its call plan are loaded for this user. A missing row,
            // an empty number or a missing call plan each finish the screen.
            String phone = getIntent().getStringExtra(
                    "phone_number");
            PrivatePhoneItemOfMine item = TelviVexTableOperation
                    .queryActivePhoneBean(String.valueOf(UserSession
                            .getInstance().getCurrentUserId()), phone);
            if (item == null) {
                finish();
                return;
            }
            if (TextUtil.isEmpty(item.phoneNumber)) {
                finish();
                return;
            }

            callplan = TelviVexTableOperation
                    .queryCallPlanByPhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                            item.phoneNumber);
            if (callplan == null) {
                finish();
                return;
            }

            // planId must be a plan that CallingPlan.isAnyPlan accepts. Otherwise the four entries
            // stay null and Integer.parseInt throws NumberFormatException.
            String[] params = new String[4];
            if (CallingPlan.isAnyPlan(planId)) {
                params = CallingPlan.getPlanParams(planId, params, "");
            }
            // Plan minutes and texts are converted to whole units before being added to what
            // remains.
            int minTotalIntVal = CallingPlan.toWholeUnitsValue(Integer
                    .parseInt(params[1]));
            int allTextVal = CallingPlan.toWholeUnits(Integer.parseInt(params[2]));
            int day = Integer.parseInt(params[3]);
            // 计算剩余
            int remainMins = callplan.maxTotalMinutes - callplan.usedMinutesIn
                    - callplan.usedMinutesOut;
            int remainSmss = callplan.maxTotalTexts - callplan.usedTextsIn
                    - callplan.usedTextsOut;
            // Days left are counted up from the stored expiry time.
            int remainDays = DateUtil.daysCeil((long) item.expireTime);
            Logger.logInfo(TAG, item.phoneNumber + ", remainMins:" + remainMins
                    + ", remainSmss, " + remainSmss + ", remainDays:"
                    + remainDays);
            // 超过有效期的重置为0
            if (remainDays < 0) {
                // Negative remaining days, minutes or texts are clamped to zero, so the totals
                // below never subtract from the new plan.
                remainDays = 0;
            }
            if (remainMins < 0) {
                remainMins = 0;
            }
            if (remainSmss < 0) {
                remainSmss = 0;
            }
            // final validity: the larger of plan days and remaining days
            day = Math.max(day, remainDays);

            // The current-value views are hidden; only the totals are shown in renewal mode.
            tv.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
            tvMin.setVisibility(View.GONE);

            // With no days left, the old balance is dropped: the totals show only the new plan,
            // and the in-memory call plan's maxima are zeroed before it goes to updatePlanView.
            // Otherwise the converted remainders are added to the new plan's units.
            if (remainDays <= 0) {// 原来的套餐剩余时间为0
                tv_minute_total.setText(String.valueOf(minTotalIntVal));
                tv_text_total.setText(String.valueOf(allTextVal));
                callplan.maxTotalMinutes = 0;
                callplan.maxTotalTexts = 0;
            } else {
                tv_minute_total.setText(String.valueOf(minTotalIntVal
                        + CallingPlan
                        .toWholeUnitsValue(remainMins > 0 ? remainMins : 0)));
                tv_text_total.setText(String.valueOf(allTextVal
                        + CallingPlan
                        .toWholeUnits(remainSmss > 0 ? remainSmss : 0)));
            }

            // In non-subscription mode, updatePlanView later writes the "valid" extra into this
            // same view, replacing the computed day count.
            tv_total.setText(getString(R.string.private_text_days_brackets, ""
                    + day));

            ((TextView) findViewById(R.id.tv_note)).setText(R.string.Key_5039_refill_notes);
            tv_total.setTextColor(getResources().getColor(
                    R.color.color_ffac18));
            tv_text_total.setTextColor(getResources().getColor(
                    R.color.color_ffac18));
            tv_minute_total.setTextColor(getResources().getColor(
                    R.color.color_ffac18));

        } else {
            // New purchase: the current-value views and their arrow views are hidden, and totals
            // come from the "valid", "tel_time" and "sms_count" extras.
            tv.setVisibility(View.GONE);
            TextView tv_goto = ((TextView) findViewById(R.id.tv_package_expriration_goto));
            tv_goto.setVisibility(View.GONE);
            tvText.setVisibility(View.GONE);
            tv_goto = ((TextView) findViewById(R.id.tv_package_text_goto));
            tv_goto.setVisibility(View.GONE);
            tvMin.setVisibility(View.GONE);
            tv_goto = ((TextView) findViewById(R.id.tv_package_min_goto));
            tv_goto.setVisibility(View.GONE);

            tv_total.setTextColor(getResources().getColor(
                    R.color.color_ffac18));
            tv_text_total.setTextColor(getResources().getColor(
                    R.color.color_ffac18));
            tv_minute_total.setTextColor(getResources().getColor(
                    R.color.color_ffac18));

            tv_total.setText(getString(R.string.private_text_days_brackets,
                    getIntent().getStringExtra("valid")));

            tv_minute_total.setText(CallingPlan.parseWholeUnitsString(getIntent().getStringExtra(
                    "tel_time")));

            // These two plan ids show unlimited texts instead of a parsed count.
            if ("CM_AND_IAP_CALLINGPLAN_11".equals(planId)
                    || "CM_AND_IAP_CALLINGPLAN_11_00".equals(planId)) {
                tv_text_total
                        .setText(R.string.private_unlimited_text);
            } else {
                tv_text_total.setText(CallingPlan.parseWholeUnits(getIntent().getStringExtra(
                        "sms_count")));
            }

            // The rates button shown here opens PrivateMultiCountryCallingRatesActivity in
            // onClick. It is made visible only for new purchases.
            findViewById(R.id.common_title_right_question_rl).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.common_title_right_question_rl_iv)
                    .setBackgroundResource(R.drawable.icon_rates);
        }

        // callplan is null for a new purchase and holds the loaded plan for a renewal.
        updatePlanView(callplan);

        updateOneTimeNote();

        setPackageContent();
    }

    /**
     * Opens the details screen for the launch number with go_to 1, then finishes this screen.
     */
    public final void openPhoneNumberDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    // one-time pay & subs pay
    public final void finishPurchaseFlow(boolean staus) {
        // Called with true from SET_PRIVATE_NUMBER_PARAM when param_staus is set, and with false
        // for order status 5. Only true copies the creation-time primaryFlag into the code bean
        // before the bean is saved.
        if (staus) {
            codeBean.verifiedFlag = primaryFlag;
        }
        // Builds the same row as saveOneTimePhone, except planName is not set.
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = codeBean.extraInfo;
        phoneBean.sourceType = orderStatus;
        phoneBean.updateTime = orderNo;
        phoneBean.planCode = productId;
        phoneBean.planDescription = paymentId;
        phoneBean.status = payWay;// remember payWay
        phoneBean.provision = 15;
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.planType = callPlanId;
        phoneBean.retryCount = 0;
        phoneBean.providerId = codeBean.providerId;
        // canada business number
        if (codeBean.isoCountryName != null
                && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }

        // Status 5 skips the phone insert, but savePlanCallplan below still runs for every status.
        if (orderStatus != 5) {
            TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession
                    .getInstance().getCurrentUserId()), phoneBean);
        }
        Logger.logInfo(TAG, String.valueOf(UserSession.getInstance().getCurrentUserId()) + "====11status:" + orderStatus
                + ", phone:" + phoneBean.phoneNumber);
        savePlanCallplan();// 数据保存位置

        Logger.logInfo(TAG, "phoneNumber:" + phoneBean.phoneNumber
                + ", primaryFlag:" + phoneBean.primaryFlag);
        // A primary number with status 0 is passed to UserSession.handleEvent with provision 15.
        if (phoneBean.primaryFlag && orderStatus == 0) {
            UserSession.getInstance().handleEvent(phoneBean.phoneNumber,
                    phoneBean.provision);
        }
        Intent intent = new Intent(PrivateMCPackageDetailsActivity.this,
                PrivateIntroductionActivity.class);
        if (orderStatus == 0) {
            intent.putExtra("phone_number",
                    getIntent().getStringExtra("phone_number"));
            intent.putExtra("go_to", 1);
        }

        // jumpToPayWayActivity may finish this screen, but the result report and the dialog
        // dismissal still run in this call.
        jumpToPayWayActivity();
        reportPayResult(staus);
        dismissProgress();
    }

    /**
     * For a renewal, any status other than 0 looks up the active phone row. If that row's
     * sourceType is 4, the number is marked pending. RESULT_OK with go_to 1 is then returned to
     * the caller, and the screen finishes.
     */
    public final void finishRenewSelect() {
        if (orderStatus != 0) {
            PhoneBean bean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance()
                    .getCurrentUserId()), getIntent()
                    .getStringExtra("phone_number"));
            if (bean != null && bean.sourceType == 4) {
                TelviVexTableOperation.markPhoneNumberPending(String.valueOf(UserSession.getInstance()
                                .getCurrentUserId()),
                        getIntent().getStringExtra(
                                "phone_number")
                );
            }
        }

        dismissProgress();
        // The intent is used only to carry the result extras back through setResult; it is never
        // started.
        Intent i = new Intent(PrivateMCPackageDetailsActivity.this,
                PrivateSelectPackageActivity.class);
        i.putExtra("go_to", 1);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Opens the interim screen with the coupon, plan id and number. is_pretty_number is true when
     * the code bean's expiredFlag is set or planId is one of four listed ids. This screen
     * finishes, and progress is dismissed after finish has been requested.
     */
    public final void openInterimWithCouponAndFinish(String s) {
        Intent intent = new Intent(PrivateMCPackageDetailsActivity.this,
                PrivateInterimActivity.class);
        intent.putExtra("coupon", s);
        intent.putExtra("callPlanId", callPlanId);
        intent.putExtra("phone_number",
                getIntent().getStringExtra("phone_number"));
        intent.putExtra("is_pretty_number", codeBean.expiredFlag
                || "CM_AND_IAP_CALLINGPLAN_06".equals(planId)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(planId)
                || "CM_AND_IAP_CALLINGPLAN_11".equals(planId)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planId));
        startActivity(intent);
        finish();
        dismissProgress();
    }

    /**
     * Opens the interim screen with no extras, then finishes and dismisses progress. It is used
     * when the RETURN_FOR_PAYPAL broadcast matches this number.
     */
    public final void openInterimWithoutCoupon() {
        Intent intent = new Intent(PrivateMCPackageDetailsActivity.this,
                PrivateInterimActivity.class);
        startActivity(intent);
        finish();
        dismissProgress();
    }

    /**
     * The title always becomes Key_7030. The minutes text is chosen by product id prefix: small
     * shows "1", medium shows "6" and large uses a fixed string. A null call plan changes only the
     * title, and only a non-null plan clears the compound drawables.
     */
    public final void setPlanNote(TextView tv, Callplan callplan, TextView tvMinute) {
        tv.setText(R.string.Key_7030);

        if (callplan != null) {
            if (CallingPlan.isMcSmallPlanPrefix(callplan.productId)) {
                tvMinute.setText(getString(R.string.Key_7101, "1"));
            } else if (CallingPlan.isMcMediumPlanPrefix(callplan.productId)) {
                tvMinute.setText(getString(R.string.Key_7115, "6"));
            } else if (CallingPlan.isMcLargePlanPrefix(callplan.productId)) {
                tvMinute.setText(R.string.Key_7117);
            }
            tvMinute.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Rewrites the note, the expiration title and the expiration content for the current mode.
     * Called at setup and again after each mode change. The content view is the same
     * tv_package_expiration_total that initServices filled.
     */
    public final void updatePlanView(Callplan callplan) {
        TextView expiration_title = (TextView) findViewById(R.id.tv_package_expiration_content);// 有效期标题
        TextView expiration_content = (TextView) findViewById(R.id.tv_package_expiration_total);// 有效期内容
        // Subscription mode picks texts by exact plan id match. Any other id leaves all three
        // views as they were.
        if (isSubs) {
            // update expiration title & content
            TextView tv = (TextView) findViewById(R.id.tv_note);
            if (CallingPlan.isMcSmallPlanExact(planId)) {
                // A renewal uses the plan name alone as the note, with the literal "according"
                // appended when upgrading. A new purchase wraps the plan name in Key_7257.
                if (renew) {
                    // tv_note plan for renew title
                    if (subsUpgradeCurrentPlan) {
                        tv.setText(getString(R.string.Key_7265)
                                + "according");
                    } else {
                        tv.setText(getString(R.string.Key_7265));
                    }
                } else {
                    tv.setText(getString(R.string.Key_7257,
                            getString(R.string.Key_7265)));
                }

                // An upgrade shows Key_7030 as the title and the plan text as the content.
                // Otherwise the plan text is the title and the renew price string is the content.
                if (subsUpgradeCurrentPlan) {
                    expiration_title.setText(R.string.Key_7030);
                    expiration_content.setText(R.string.Key_7116);
                } else {
                    expiration_title.setText(R.string.Key_7116);
                    expiration_content.setText(getString(
                            R.string.private_number_renew_price, price));
                }
            } else if (CallingPlan.isMcMediumPlanExact(planId)) {
                if (renew) {
                    // tv_note plan for renew title
                    if (subsUpgradeCurrentPlan) {
                        tv.setText(getString(R.string.Key_7266)
                                + "according");
                    } else {
                        tv.setText(getString(R.string.Key_7266));
                    }
                } else {
                    tv.setText(getString(R.string.Key_7257,
                            getString(R.string.Key_7266)));
                }

                if (subsUpgradeCurrentPlan) {
                    expiration_title.setText(R.string.Key_7030);
                    expiration_content.setText(getString(R.string.Key_7115, "6"));
                } else {
                    expiration_title.setText(getString(R.string.Key_7115, "6"));
                    expiration_content.setText(getString(
                            R.string.private_number_renew_price, price));
                }
            } else if (CallingPlan.isMcLargePlanExact(planId)) {
                if (renew) {
                    // tv_note plan for renew title
                    if (subsUpgradeCurrentPlan) {
                        tv.setText(getString(R.string.Key_7267)
                                + "according");
                    } else {
                        tv.setText(getString(R.string.Key_7267));
                    }
                } else {
                    tv.setText(getString(R.string.Key_7257,
                            getString(R.string.Key_7267)));
                }

                if (subsUpgradeCurrentPlan) {
                    expiration_title.setText(R.string.Key_7030);
                    expiration_content.setText(R.string.Key_7117);
                } else {
                    expiration_title.setText(R.string.Key_7117);
                    expiration_content.setText(getString(
                            R.string.private_number_renew_price, price));
                }
            }
        } else {
            // One-time mode: the note depends only on renew, and the expiration views depend on
            // subsRenewAddMore.
            if (renew) {
                ((TextView) findViewById(R.id.tv_note))
                        .setText(R.string.Key_5039_refill_notes);
            } else {
                ((TextView) findViewById(R.id.tv_note))
                        .setText(R.string.Key_7268);
            }
            // one time pay
            if (subsRenewAddMore) {
                // update note
                setPlanNote(expiration_title, callplan, expiration_content);
            } else {
                // update Default note
                expiration_title
                        .setText(R.string.Key_5026_purchase_call_plan_message_time);
                // Default content is the "valid" extra in the day-bracket string. In renewal this
                // replaces the computed day count shown by initServices.
                expiration_content.setText(getString(
                        R.string.private_text_days_brackets,
                        getIntent().getStringExtra("valid")));
            }
        }
    }

    /**
     * Two checks can stop payment before the pay screen opens: under subscription pay, an empty
     * mapped plan id shows an info dialog; subscription pay with an allowed country code shows a
     * dialog whose OK switches to one-time mode. Otherwise it shows progress, sets payWay to 5 and
     * opens AndroidPayMainActivity for request code 4.
     */
    public final void startAndroidPay(boolean isBuyAgain) {
        String subsPayPlanId = getSubsPlanId(planId);
        // Only the subscription case is blocked; in one-time mode the plan id passes through
        // getSubsPlanId unchanged.
        if (TextUtil.isEmpty(subsPayPlanId) && isSubs) {
            MessageDialog md = new MessageDialog(this);
            md.setTitle(R.string.info);
            md.setMessage(R.string.Key_7260);
            md.setSingleButton(R.string.ok, null);
            md.show();
            return;
        }

        // Subscription pay is refused for country codes isAllowedCountry accepts. The user can
        // continue only in one-time mode.
        boolean isFree = isAllowedCountry(codeBean.countryCode);
        if (isSubs && isFree) {
            MessageDialog md = new MessageDialog(this);
            md.setTitle(R.string.info);
            md.setMessage(R.string.Key_7261);

            md.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToOneTimeMode();
                }
            });

            md.show();
            return;
        }

        showDialog();
        String subsProductId = getSubsProductId(planId);
        payWay = 5;// remember payWay

        Intent i = new Intent(PrivateMCPackageDetailsActivity.this, AndroidPayMainActivity.class);
        i.putExtra("planId", subsPayPlanId);
        i.putExtra("price", price);
        i.putExtra("packageName", ((TextView) findViewById(R.id.common_title_tv)).getText().toString());
        // The order action JSON is built from the code bean and the renew flag by
        // TelviVexUtil.buildPayJson.
        i.putExtra("orderAction", TelviVexUtil.buildPayJson(codeBean, renew));
        // Tag 3 is the same value resultReceiver requires in "command_tag".
        i.putExtra("tag", 3);
        i.putExtra("is_renew", renew);
        i.putExtra("code_bean", codeBean);
        i.putExtra("receiver_user_id", "");
        i.putExtra("isSubs", isSubs);
        i.putExtra("subsPId", subsProductId);

        // callplan is never null here, because a renewal screen without a call plan has already
        // finished in initServices.
        if (renew && isSubs) {
            i.putExtra("originalCallplanId", callplan.planId);
            i.putExtra("originalPMId", callplan.productId);
            i.putExtra("originalPlanName", callplan.planName);
        }
        if (isSubs) {
            // isBuyAgain is sent only in subscription mode. A false value stops the pay screen
            // from asking a second time.
            i.putExtra("showSubsBuyAgainDialog", isBuyAgain);
        }
        i.putExtra("subsUpgradeCurrentPlan", subsUpgradeCurrentPlan);
        // Request code 4 is handled by the buy-again branch of onActivityResult, and only when the
        // result carries showSubsBuyAgainDialog.
        startActivityForResult(i, 4);
        // statistics
        if (renew) {
            if (isSubs) {
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                        "Subs", "subs_package_detail_view_renew_click_buy",
                        subsPayPlanId, 0L);
            } else {
                if (codeBean.expiredFlag) {
                    AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                            "private_number_refill",
                            "私密号码—进入android pay续费套餐(靓号)", null,
                            0L);
                } else {
                    AnalyticsReporter
                            .sendLogEvent(
                                    PrivateMCPackageDetailsActivity.this,
                                    "private_number_refill",
                                    "私密号码—进入android pay续费套餐",
                                    null, 0L);
                }
            }
        } else {
            if (isSubs) {
                DtAnalytics.trackLabeledEvent("purchase_number",
                        "mc_pay_subs_purchase", subsPayPlanId);
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                        "Subs", "subs_package_detail_view_click_buy",
                        subsPayPlanId, 0L);
            } else {
                if (codeBean.expiredFlag) {
                    AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                            "Private Number",
                            "私密号码—android pay购买套餐(靓号)", null,
                            0L);
                } else {
                    AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                            "Private Number",
                            "私密号码—android pay购买套餐", null, 0L);
                }
            }
        }
    }

    /**
     * Hides the one-time note under subscription pay; otherwise shows it with the price filled in.
     */
    public final void updateOneTimeNote() {
        oneTimeNoteView = (TextView) findViewById(R.id.select_package_one_time_note);
        if (isSubs) {
            oneTimeNoteView.setVisibility(View.GONE);// hide note
        } else {
            oneTimeNoteView.setVisibility(View.VISIBLE);// show note
            oneTimeNoteView.setText(getString(R.string.Key_7118, price));
        }
    }

    /**
     * Sends the number, generated display name and primaryFlag (as 1 or 0) to the core with
     * command tag 3, the only tag resultReceiver acts on. Progress is dismissed only if the call
     * throws, and showNetworkErrorDialog is called either way.
     */
    public final void updateTelviVexSetting() {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = getIntent().getStringExtra(
                "phone_number");
        param.displayName = codeBean.extraInfo;
        param.primaryFlag = primaryFlag ? 1 : 0;
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0L, 3, param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissProgress();
        }
        showNetworkErrorDialog();
    }

    /**
     * Called from checkSubsFlags. An upgrade replaces the default purchase title.
     */
    public final void initTitle() {
        TextView title = (TextView) findViewById(R.id.common_title_tv);
        title.setText(R.string.Key_5024_purchase_call_plan_title);

        if (subsUpgradeCurrentPlan) {
            title.setText(R.string.Key_7106);
        }
    }

    /**
     * Logs and stores the dialog event, then offers to buy again. OK restarts payment with
     * isBuyAgain false, so the pay screen does not ask again. Cancel opens the detention screen
     * for request code 1 when both the gift and switch settings allow it; otherwise it falls back
     * to one-time mode.
     */
    public final void showBuyAgainDialog() {
        AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this, "Subs",
                "subs_show_buy_alert_again_dialog", planId, 0L);
        PurchaseTracker.storePurchaseValue(
                "subs_show_buy_alert_again_dialog", planId);
        MessageDialog md = new MessageDialog(PrivateMCPackageDetailsActivity.this);
        md.setTitle(R.string.tip);
        md.setMessage(R.string.Key_7096_wrong);
        md.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this, "Subs",
                        "subs_show_buy_alert_again_ok", planId, 0L);
                PurchaseTracker.storePurchaseValue(
                        "subs_show_buy_alert_again_ok", planId);
                startAndroidPay(false);
            }
        });
        md.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this, "Subs",
                        "subs_show_buy_alert_again_cancel", planId, 0L);
                PurchaseTracker.storePurchaseValue(
                        "subs_show_buy_alert_again_cancel", planId);

                // The detention screen's RESULT_OK is handled in onActivityResult, which restarts
                // payment with isBuyAgain true.
                if (PhoneNumberGiftController.getInstance().allowCloseBtn
                        && SwitchConfig.getInstance().enabledSecond) {
                    Intent intent = new Intent(PrivateMCPackageDetailsActivity.this, PrivateFTConfirmBackDetentionActivity.class);
                    intent.putExtra("code_bean", codeBean);
                    intent.putExtra("isMc", true);
                    startActivityForResult(intent, 1);
                } else {
                    switchToOneTimeMode();
                }
            }
        });
        md.show();
    }

    /**
     * Sets the fixed labels for the text and minute rows. It runs last in initServices, whatever
     * the mode.
     */
    public final void setPackageContent() {
        TextView tv = (TextView) findViewById(R.id.tv_package_text_content);
        tv.setText(R.string.Key_7256);
        tv = (TextView) findViewById(R.id.tv_package_min_content);
        tv.setText(R.string.Key_7252);
    }

    /**
     * The button targets are fixed: the first button opens the choose-friend page, the second the
     * keypad page. Cancel depends on allowPageId: 0 opens chat, 1 opens call, 2 opens number
     * details, and any other value does nothing. The dialog is shown only while the given activity
     * is not finishing.
     */
    public void showJumpDialog(final Activity application, final int allowPageId) {
        if (null == application) {
            return;
        }

        app.promo.MessageDialog d = new app.promo.MessageDialog(application);
        // The formatted number from the launch extra is the dialog title.
        d.setTitleText(phoneNumberFormat);
        d.setMessage(R.string.Key_6856);
        d.setOneButton(R.string.Key_6857, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainWithThirdOption();
            }
        });
        d.setTwoButton(R.string.Key_6858, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainWithPhoneDetails();
            }
        });
        d.setThreeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == allowPageId) {
                    openMainWithSecondOption();
                } else if (1 == allowPageId) {
                    openMainWithFirstOption();
                } else if (2 == allowPageId) {
                    openPhoneNumberDetails();
                }
            }
        });

        if (!application.isFinishing()) {
            Logger.logInfo(TAG, "!((Activity)context).isFinishing(): true");
            d.show();
        } else {
            Logger.logInfo(TAG, "!((Activity)context).isFinishing(): false");
        }
    }

    /**
     * Decides between subscription and one-time pay, then sets the title.
     */
    public final void checkSubsFlags() {
        if (subsRenewAddMore) {
            isSubs = false; // not need subscription pay to pay
        }

        // The upgrade check runs after the add-more check, so when both flags are set,
        // subscription pay wins.
        if (subsUpgradeCurrentPlan) {
            isSubs = true; // Upgrade & Switch to Subscription pay to Pay
        }

        initTitle();
        Logger.logInfo(TAG, "isSubsPay :" + isSubs);
    }

    /**
     * Moves the screen to one-time pay and redraws the note and plan views. The null call plan
     * means setPlanNote, if reached, changes only the title.
     */
    public final void switchToOneTimeMode() {
        isSubs = false;
        updateOneTimeNote();
        updatePlanView(null);
    }

    /**
     * Resets the get-number time for this user and launch number. Used for a successful renewal
     * with status 0.
     */
    public final void refillPhone() {
        TelviVexTableOperation.resetGetNumberTime(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"));
    }

    /**
     * Progress stays up only for RESULT_OK with data whose "is_paypal" is true; every other result
     * dismisses it first. A matching branch below may show it again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Logger.logInfo(TAG,
                "onActivityResult, resultCode:" + resultCode + "data == null:"
                        + (data == null));
        if ((resultCode != RESULT_OK) || (data == null) || (!data.getBooleanExtra("is_paypal", false))) {
            dismissProgress();
        }

        // The pay result may ask to retry payment through "AndroidPayAlert". Otherwise it shows
        // progress, broadcasts the refresh, takes orderStatus (default 0) and the is_btree flag,
        // then requests the balance.
        if ((REQUEST_PAY == requestCode) && (resultCode == RESULT_OK) && (data != null)) {
            boolean buyAgainAndroidPay = data.getBooleanExtra("AndroidPayAlert", false);
            if (buyAgainAndroidPay) {// for android pay
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                        "Purchase", "purchase_bt_fail_pop_AndroidPay", null, 0L);
                startAndroidPay(true);
                return;
            }

            showDialog();
            if (!TextUtil.isEmpty(planId)) {
                if (planId.equals("CM_TRIAL_CALLINGPLAN")) {
                }
            }
            Intent intent1 = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
            intent1.setPackage(getPackageName());
            sendBroadcast(intent1);
            orderStatus = data.getIntExtra("orderStatus", 0);
            isBtree = data.getBooleanExtra("is_btree", false);
            queryBalanceAndFinish();
        } else if (REQUEST_SWITCH_PACKAGE == requestCode
                && resultCode == RESULT_OK && data != null) {
            // switch success
            isSubs = data.getBooleanExtra("isAutoRenew", false);
            // isSubs has already been replaced by the switch screen's "isAutoRenew" result,
            // defaulting to false. The event logs the new mode before the views are redrawn.
            AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                    "Subs", "subs_switch_one_or_subs", isSubs ? "subs" : "oneTime", 0L);
            updateOneTimeNote();
            updatePlanView(null);
        } else if (4 == requestCode && resultCode == RESULT_OK && data != null
                && data.hasExtra("showSubsBuyAgainDialog")) {
            // Ignored unless the screen is still in subscription mode. True shows the buy-again
            // dialog; false logs a second cancel and switches to one-time mode.
            boolean showAgainDialog = data.getBooleanExtra("showSubsBuyAgainDialog", false);
            if (isSubs) {
                buyAgainShown = true;
                if (showAgainDialog) {
                    showBuyAgainDialog();
                } else {
                    AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                            "Subs",
                            "subs_show_buy_alert_again_cancel_twice",
                            planId, 0L);
                    switchToOneTimeMode(); // switch one-time mode
                }
            }
        } else if (REQUEST_ORDER_STATUS == requestCode && resultCode == RESULT_OK && data != null) {
            // Only stores the returned order status, defaulting to -1; nothing else is triggered
            // here.
            orderStatus = data.getIntExtra("orderStatus", -1);
        } else if (1 == requestCode && resultCode == RESULT_OK) {
            // RESULT_OK from the detention screen restarts payment with the buy-again dialog
            // allowed.
            startAndroidPay(true);
        }

    }

    @Override
    public void onBackPressed() {
        // The back event is logged, and the select screen may be reopened, before the default
        // handling finishes this screen.
        reportBackAndOpen();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_buy_package:
                // Repeated taps on the buy button within 3000 ms are dropped; onPause resets this
                // so the button works again after returning.
                if (ClickDebounce.isFastClickOnButton(3000L, R.id.btn_buy_package)) {
                    return;
                }

                if (renew) {
                    AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this, "private_number_refill",
                            "私密号码—点击最终续费套餐", null, 0L);
                } else {
                    AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this, "Private Number",
                            "私密号码—点击最终购买套餐", null, 0L);
                }
                // check network availability first
                Logger.logInfo("PrivatePackageDetailsActivity", "pay btn clicked!");
                checkNetworkAndPay();
                break;
            case R.id.common_title_back_rl:
                // The title back button reports like the system back key and then finishes.
                reportBackAndOpen();
                finish();
                break;
            case R.id.common_title_right_question_rl: // show rates page
                Intent intent = new Intent();
                intent.setClass(this, PrivateMultiCountryCallingRatesActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_package_expiration_total: // switch plan
                // Plan switching is blocked for add-more renewals and upgrades, because those
                // modes fix isSubs in checkSubsFlags.
                if (!subsRenewAddMore && !subsUpgradeCurrentPlan) {
                    DtAnalytics.trackEventNoLabel("purchase_number",
                            "mc_pay_switch_package_btn");
                    Intent i = new Intent(PrivateMCPackageDetailsActivity.this, SubsExpirationSwitchActivity.class);
                    i.putExtra("isAutoRenew", isSubs);
                    startActivityForResult(i, REQUEST_SWITCH_PACKAGE);
                } else {
                    Logger.logInfo(TAG,
                            "subs renew add more / upgrade ,not allow click");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both session flags are cleared whenever this screen is destroyed, then the receiver
        // registered in onCreate is removed.
        UserSession.getInstance().isWifiOnly = false;
        UserSession.getInstance().isFirstRun = false;
        unregisterReceiverSafely(resultReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the debounce state so the buy button responds again after the pay screen or a
        // dialog returns.
        ClickDebounce.resetButton();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a view event on every start, including returns from the pay screen. The event
        // depends on the code bean's expiredFlag, and the path event is logged even when there is
        // no code bean.
        if (codeBean != null) {
            if (codeBean.expiredFlag) {
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this,
                        "Private Number", "私密号码-靓号套餐详情界面", null,
                        0L);
            } else {
                AnalyticsReporter.sendLogEvent(PrivateMCPackageDetailsActivity.this, "Private Number",
                        "私密号码-号码套餐详情界面", null, 0L);
            }
        }
        EventPath.logPathEvent("Private Number",
                "PrivatePackageDetailsActivity", null, 0L);
    }

    /**
     * Wrapper used by every path in this class to close the loading dialog.
     */
    public final void dismissProgress() {
        dismissDialog();
    }
}
