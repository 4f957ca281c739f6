/*
 * Runs one Google Play purchase, or one restore, for a plan id and action tag that `initServices`
 * reads from the launching intent. The billing LiveData observers set up in `onCreate`, together
 * with the broadcasts handled by `payResultReceiver`, move the purchase through several steps. It
 * creates a server order, launches the Play buy, verifies with the server, calls
 * `launchBillingFlow` again and finally delivers. Progress is kept in `PurchaseTable` rows keyed
 * by payload and tagged with a `checkState`, so `processPurchase` and `onDestroy` can resume a
 * purchase that a previous run left unfinished. Fields such as `actionTag`, `planId`,
 * `pendingPurchase`, `verifyPayload` and `isUnNormalBuy` are shared between the callbacks and
 * decide which branch each step takes.
 */
package ws.cysano.im.ui.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.android.billingclient.api.BillingFlowParams;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.PurchaseTracker;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.session.UserSession;
import j.a.a.g.session.AccountUtil;
import j.a.a.g.session.BlPasswordManager;
import app.billing.PurchaseUrlBuilder;
import app.purchase.PurchaseRecord;
import app.plan.PlanMapper;
import app.billing.android.AndroidPaySubsManager;
import app.billing3.CallingPlan;
import app.plan.number.PackageGroupManager;
import app.billing2.PurchaseUtils;
import app.ui.billing.BillingViewModel;
import app.ui.dialog.MessageDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.SubscriptionRestoreRequester;
import app.util.TextUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateRestoreActivity;

public class AndroidPayMainActivity extends BasePrivateActivity {
    /**
     * Every SKU id is lower-cased when the class loads, because `handlePurchaseSuccess` compares
     * these constants against `planId.toLowerCase()`.
     */
    public static final String
        PREMIUM_FEATURES_EXT_SKU = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT".toLowerCase(),
        CALLING_PLAN_01_SKU = "CM_AND_IAP_NEW_CALLINGPLAN_01".toLowerCase(),
        CALLING_PLAN_06_SKU = "CM_AND_IAP_CALLINGPLAN_06".toLowerCase(),
        NEW_CALLING_PLAN_06_SKU = "CM_AND_IAP_NEW_CALLINGPLAN_06".toLowerCase(),
        CALLING_PLAN_11_SKU = "CM_AND_IAP_CALLINGPLAN_11".toLowerCase(),
        CALLING_PLAN_01_UPGRADE_SKU = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".toLowerCase(),
        NEW_CALLING_PLAN_06_UPGRADE_SKU = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".toLowerCase(),
        CALLING_PLAN_01_UPGRADE_00_SKU = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".toLowerCase(),
        CALLING_PLAN_06_00_SKU = "CM_AND_IAP_CALLINGPLAN_06_00".toLowerCase(),
        NEW_CALLING_PLAN_06_UPGRADE_00_SKU = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00"
            .toLowerCase(), CALLING_PLAN_11_00_SKU = "CM_AND_IAP_CALLINGPLAN_11_00".toLowerCase();
    public static final String NEW_CALLING_PLAN_04_SKU = "CM_AND_NEWCALLINGPLAN_04".toLowerCase();
    public static final String NEW_CALLING_PLAN_03_SKU = "CM_AND_NEWCALLINGPLAN_03".toLowerCase();
    public static final String NEW_CALLING_PLAN_02_SKU = "CM_AND_NEWCALLINGPLAN_02".toLowerCase();
    public static final String NEW_CALLING_PLAN_01_SKU = "CM_AND_NEWCALLINGPLAN_01".toLowerCase();
    public static final String BASIC_VAULT_SKU = "CM_AND_IAP_BASIC_VAULT".toLowerCase();
    public static final String PREMIUM_VAULT_SKU = "CM_AND_IAP_PREMIUM_VAULT".toLowerCase();
    public static final String SUPER_VAULT_SKU = "CM_AND_IAP_SUPER_VAULT".toLowerCase();
    // subs
    public static final String CALLING_PLAN_01_UPGRADE_GROUP_01_SKU =
        "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_01".toLowerCase(),
        CALLING_PLAN_01_UPGRADE_GROUP_02_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_02".toLowerCase(),
        CALLING_PLAN_01_UPGRADE_GROUP_03_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_03".toLowerCase(),
        CALLING_PLAN_01_UPGRADE_GROUP_04_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_04".toLowerCase(),
        CALLING_PLAN_01_UPGRADE_GROUP_05_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_05".toLowerCase();
    /**
     * `handlePurchaseSuccess` does not compare against these group ids one by one; it matches them
     * through the `startsWith` prefix checks on the lower-cased plan id.
     */
    public static final String CALLING_PLAN_06_GROUP_01_SKU =
        "AR_GROUP_CM_AND_IAP_CALLINGPLAN_06_01".toLowerCase(),
        CALLING_PLAN_06_GROUP_02_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_06_02".toLowerCase(),
        CALLING_PLAN_06_GROUP_03_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_06_03".toLowerCase(),
        CALLING_PLAN_06_GROUP_04_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_06_04".toLowerCase(),
        CALLING_PLAN_06_GROUP_05_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_06_05".toLowerCase(),
        CALLING_PLAN_06_UPGRADE_GROUP_01_SKU =
            "ar_group_cm_and_iap_new_callingplan_06_upgrade_01".toLowerCase();
    public static final String NEW_CALLING_PLAN_06_UPGRADE_GROUP_02_SKU =
        "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_02".toLowerCase(),
        NEW_CALLING_PLAN_06_UPGRADE_GROUP_03_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_03".toLowerCase(),
        NEW_CALLING_PLAN_06_UPGRADE_GROUP_04_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_04".toLowerCase(),
        NEW_CALLING_PLAN_06_UPGRADE_GROUP_05_SKU =
            "AR_GROUP_CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_05".toLowerCase();
    public static final String CALLING_PLAN_11_GROUP_01_SKU =
        "ar_group_cm_and_iap_callingplan_11_01".toLowerCase(),
        CALLING_PLAN_11_GROUP_02_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_11_02".toLowerCase(),
        CALLING_PLAN_11_GROUP_03_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_11_03".toLowerCase(),
        CALLING_PLAN_11_GROUP_04_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_11_04".toLowerCase(),
        CALLING_PLAN_11_GROUP_05_SKU = "AR_GROUP_CM_AND_IAP_CALLINGPLAN_11_05".toLowerCase();
    /**
     * This flag is static, so every instance shares it: `onCreate` sets it to true and `onDestroy`
     * sets it back to false.
     */
    public static boolean isAlive = false;
    /**
     * `onCreate` takes this object from the application and registers it as a lifecycle observer
     * of this activity, so the billing client follows this screen's lifecycle.
     */
    public BillingClientLifecycle billingLifecycle;
    // pay parameter
    public int actionTag;
    /**
     * Many methods call `planId.toLowerCase()`, so a launching intent without a "planId" extra
     * causes a NullPointerException during the first purchase callback.
     */
    public String planId;
    /**
     * The "" default is overwritten in `initServices` by `getStringExtra`, which returns null when
     * the launching intent lacks the extra.
     */
    public String receiverUserId = "";
    public String price;
    public String orderAction;
    // call plan parameter
    public String packageName;
    public CodeBean codeBean;
    public boolean isRenew;
    /**
     * `onCreate` obtains this from the `ViewModelProvider`. It supplies `SkuDetails` for
     * `createOrder2`, and its `purchaseEvent` carries the `BillingFlowParams` that start the Play
     * buy.
     */
    public BillingViewModel purchaseViewModel;
    /**
     * This is read only for tags 2, 3, 5 and 29–34. It selects between the dtpay endpoints (create
     * 37, verify 38) and the gpiab endpoints (create 21, verify 22).
     */
    public boolean isSubs = false;
    /**
     * `createOrder2` passes this to `AndroidPaySubsManager.buildPurchaseParams`.
     */
    public String subsPId;

    // if is the flow of current call plan
    public boolean subsUpgradeCurrentPlan = false;
    public boolean showSubsBuyAgainDialog = false;

    /**
     * These three values are filled only when the intent marks the purchase as both a renewal and
     * a subscription. If "originalCallplanId" is absent, the id becomes the string "0".
     */
    public String originalPlanId;
    public String originalPlanName;
    public String originalPmId;

    /**
     * `initServices` sets both `jucore` and `clientInstance`. It has to run before any
     * `CommonRestCall`, because every server request goes through `clientInstance`.
     */
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    /**
     * `userId` is sent as a string in the order, verify and deliver URLs. `accountSeq` appears
     * only in the tag-34 analytics labels.
     */
    public long userId = 0;
    public long accountSeq = 0;

    /**
     * This holds the developer payload from the create-order broadcast. The same payload becomes
     * the key of the row that `startBuyPhoneNumber` or `startUpgradePlan` inserts.
     */
    public String createOrderPayload = "";
    /**
     * This is the payload from a successful verify broadcast. `onConsumeResult` and `onDestroy`
     * use it as the pay id to find the matching `PurchaseTable` row. When it is empty,
     * `onConsumeResult` skips the row lookup.
     */
    public String verifyPayload = "";
    /**
     * This is set by `verifyPurchaseData2` and in several `processPurchase` branches. Both
     * `consumeSubs` and `deliverPurchase` do nothing while it is null.
     */
    public Purchase pendingPurchase;

    /**
     * This only adds an extra analytics event after a successful tag-34 purchase.
     */
    public boolean upgradeSubsActivateCode;

    /**
     * `processPurchase` sets this when Play returns no purchase for the plan, or when a state-0
     * AR-group row is found. It makes the success paths return `is_paypal`, and it enables the
     * fallback delivery in `onDestroy`.
     */
    public boolean isUnNormalBuy = false;

    /**
     * This is consulted only for tag 29 in `reportPurchaseSuccess`, where it selects the
     * main-product or vice-product event.
     */
    public boolean isMainProductForGA = false;

    /**
     * This is read only for tag 25 and passed to `SubscriptionRestoreRequester` with the restore
     * request.
     */
    public int cookie = 0;

    /**
     * These are filled from intent extras for the pay tags and passed to `upgradeSku` when
     * `startUpgradePlan` handles a subscription.
     */
    public String oldPackage =
        "",
        newPackage = "";

    /**
     * This is a one-shot guard: once a non-null `BillingFlowParams` has started the Play buy
     * screen, later emissions are only logged.
     */
    public boolean googlePlayBuyShown = false;

    /**
     * This receiver handles three actions: create order, verify purchase data and deliver. A
     * missing "errCode" extra reads as -1 and is handled as a failure.
     */
    public BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On success, the order's developer payload goes to `onCreateOrderResult`. On failure,
            // the error dialog uses code 100, which shows the server-failure message.
            if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    DtAnalytics.trackLabeledEvent(
                        "guide_process",
                        "adpromote_ft_prepareSuccess", planId
                    );
                    String payload = intent.getStringExtra(
                        "extra_android_pay_create_order_developerload"
                    );
                    onCreateOrderResult(payload);
                } else {
                    Logger.logInfo(
                        "AndroidPayMainActivity",
                        "create order fail " + intent.getStringExtra("extra_reson")
                    );
                    DtAnalytics.trackLabeledEvent(
                        "guide_process",
                        "adpromote_ft_prepareFail", planId
                    );
                    showError("Fail to create order, please try again.", 100);
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA"
                .equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // Tag 16 delivers directly after verification and finishes. Other tags hand
                    // the payload to `onVerifyResult`.
                    if (16 == actionTag) {
                        deliverPurchase();
                        finish();
                    } else {
                        String payload = intent.getStringExtra(
                            "extra_android_pay_create_order_developerload"
                        );
                        onVerifyResult(payload);
                    }
                } else {
                    Logger.logInfo("AndroidPayMainActivity", "verify data fail");
                    showError("Data Error! Please try again.", 100);
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_DELIVER".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                // `finish()` runs after the deliver broadcast whatever the errCode is. A failure
                // first shows the dialog with code 100.
                if (errCode != 0) {
                    Logger.logInfo("AndroidPayMainActivity", "deliver fail");
                    showError(
                        "Error with your purchase, and we will process as soon as possible.", 100
                    );
                    dismissDialog();
                }
                finish();
            }
        }
    };

    /**
     * This must be paired with the `unregisterReceiver` call in `onDestroy`; `onCreate` is its
     * caller. On Android 13 (TIRAMISU) and later, `RECEIVER_NOT_EXPORTED` keeps other apps from
     * sending these actions to the receiver.
     */
    private void registerPayReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
        filter.addAction("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
        filter.addAction("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_DELIVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payResultReceiver, filter);
        }
    }

    /**
     * This maps a busy flag onto the base activity's progress dialog. `onConsumeResult` uses it to
     * hide the dialog that `onCreate` showed.
     */
    public void setBusy(boolean showing) {
        if (showing) {
            showDialog();
        } else {
            dismissDialog();
        }
    }

    /**
     * This stores the payload, then routes by tag. For example, tag 34 goes to `startUpgradePlan`,
     * while tags 16, 21, 2, 3, 5 and 29–33 go to `startBuyPhoneNumber`. Any other tag, such as 25,
     * only keeps the payload.
     */
    public final void onCreateOrderResult(String payload) {
        this.createOrderPayload = payload;
        if (16 == actionTag || 21 == actionTag) {
            startBuyPhoneNumber(payload);
        } else if (3 == actionTag || 5 == actionTag || 2 == actionTag || isSubsTag(actionTag)) {
            if (34 == actionTag) {
                startUpgradePlan(payload);
            } else {
                startBuyPhoneNumber(payload);
            }
        }
    }

    /**
     * Tags 16, 2, 3, 5 and 21 continue to `consumeSubs`. The subscription tags 29–34 only store
     * the payload, because their verification finishes through `verifySubsFinish`.
     */
    public final void onVerifyResult(String payload) {
        this.verifyPayload = payload;
        if (16 == actionTag) {
            consumeSubs(payload);
        } else if (3 == actionTag || 5 == actionTag || 2 == actionTag) {
            consumeSubs(payload);
        } else if (21 == actionTag) {
            consumeSubs(payload);
        }
    }

    /**
     * This writes a row with checkState 14 keyed by the order payload. For tag 34,
     * `verifyPurchaseData2` looks up the latest state-14 row, so this insert has to happen before
     * the Play purchase returns. Only subscriptions go on to launch the Play upgrade from
     * `oldPackage` to `newPackage`.
     */
    public final void startUpgradePlan(String payload) {
        Logger.logInfo("AndroidPayMainActivity", "start upgrade current plan in google pay");
        PurchaseTable.insertAndroidPayPurchase(
            payload, "", "", 14, planId, receiverUserId, "", this
        );
        if (isSubs) {
            AnalyticsReporter.sendLogEvent(
                this, "Subs",
                "subs_launch_google_buy", planId, 0L
            );
            purchaseViewModel.upgradeSku(oldPackage, newPackage);
        }
    }

    /**
     * Verifies the purchase.
     */
    public final void verifyPurchaseData2(Purchase purchase, boolean insertCallingPlan, boolean insertPn) {
        // This is the upper-case form of `planId`. The non-subscription path passes it to
        // `PlanMapper` and stores it as `lastSubtitle`; subscriptions store the lower-case form
        // instead.
        String planIdUpper = planId.toLowerCase().toUpperCase();
        PurchaseRecord record;
        // Tag 34 reads the state-14 row written by `startUpgradePlan`. Every other tag looks up
        // the row by plan id alone.
        if (34 == actionTag) {
            record =
                PurchaseTable.findLatestAndroidPayByState(this, planId, 14);
        } else {
            record = PurchaseTable.findAndroidPayRecord(this, planId);
        }
        // Without a local row, the purchase cannot be tied to an order. Code 6 shows the
        // pay-failure message and nothing is sent to the server.
        if (record == null) {
            showError("", 6);
            Logger.logInfo("AndroidPayMainActivity", "start verify null");
            return;
        } else {
            UserSession.getInstance().lastTitle = record.extra4;
        }
        if (isSubs) {
            UserSession.getInstance().lastSubtitle = planIdUpper.toLowerCase();
        } else {
            UserSession.getInstance().lastSubtitle = planIdUpper;
        }
        UserSession.getInstance().isHidden = true;
        // `pendingPurchase` is stored before any request so that `consumeSubs`, `deliverPurchase`
        // and `onDestroy` can act on it later.
        pendingPurchase = purchase;
        // verify
        String url = PurchaseUrlBuilder.buildVerifyUrl("" + userId, purchase, clientInstance);
        // The local phone entry and purchase row are written before the verify request, so a run
        // that is interrupted can find them in `processPurchase` (state 96125487).
        handlePurchaseSuccess(
            purchase, url, insertCallingPlan, insertPn, record.extra4
        );
        // Subscriptions send request 38 to the dtpay verify endpoint when `buildVerifyParams`
        // returns text. Either way, `verifySubsFinish` then closes the screen without waiting for
        // a verify broadcast.
        if (isSubs) {
            String url2 = AndroidPaySubsManager.buildVerifyParams(
                purchase.getOriginalJson(), clientInstance, record.extra4
            );
            if (!TextUtil.isEmpty(url2)) {
                AnalyticsReporter.sendLogEvent(
                    this, "Subs",
                    "subs_verify", planId, 0L
                );
                PurchaseTracker.storePurchaseValue(
                    "a_pay_verify_request", planId
                );
                clientInstance.CommonRestCall(0L, 38, url2, "/dtpay/api/v1/trade/verify", 0L);
            } else {
                AnalyticsReporter.sendLogEvent(
                    this, "Subs",
                    "subs_verify_error",
                    planId + " :: url null", 0L
                );
                Logger.logInfo("AndroidPayMainActivity", "verifyPurchaseData() subs url null");
            }
            verifySubsFinish();
        } else {
            // Other purchases send request 22 with the plan code that `PlanMapper` maps from the
            // upper-case plan id.
            clientInstance.CommonRestCall(
                new PlanMapper().getPlanCode(planIdUpper), 22, url,
                "/billing/gpiab/verifyPurchaseData", 0L
            );
        }
    }

    /**
     * The `is_paypal` extra with `RESULT_OK` is set only for the unusual-buy path. Otherwise any
     * result set earlier stays in place, which by Android's default is `RESULT_CANCELED`.
     */
    public final void verifySubsFinish() {
        if (isUnNormalBuy) { // for paypal
            Intent intent = new Intent();
            boolean isPayPal = true;
            intent.putExtra("is_paypal", isPayPal);
            setResult(RESULT_OK, intent);
        } else {
            Logger.logInfo("AndroidPayMainActivity", "verifySubsFinish unNormalBuy");
        }
        finish();
    }

    /**
     * `onCreate` calls this before registering the receiver and the observers, because those
     * callbacks read `actionTag`, `planId` and the other fields filled here. Extras are read by
     * tag group: the pay tags 2, 3, 5 and 29–34, tag 21 (package name only) and tag 25 (restore
     * cookie only).
     */
    public final void initServices() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        userId = UserSession.getInstance().getSettingsStore().userId;
        accountSeq = UserSession.getInstance().getSettingsStore().publicUserId;
        Intent intent = getIntent();
        actionTag = intent.getIntExtra("tag", 0);
        UserSession.getInstance().viewMode = actionTag;
        planId = intent.getStringExtra("planId");
        receiverUserId = intent.getStringExtra("receiver_user_id");
        price = intent.getStringExtra("price");
        orderAction = intent.getStringExtra("orderAction");
        if (3 == actionTag || 5 == actionTag || 2 == actionTag || isSubsTag(actionTag)) {
            packageName = intent.getStringExtra("packageName");
            isRenew = intent.getBooleanExtra("is_renew", false);
            isSubs = intent.getBooleanExtra("isSubs", false);
            // When the "code_bean" extra is missing, `codeBean` stays null.
            // `handlePurchaseSuccess` then skips inserting the phone entry.
            if (intent.getParcelableExtra("code_bean") != null) {
                codeBean = intent.getParcelableExtra("code_bean");
            }
            subsPId = intent.getStringExtra("subsPId");
            if (isRenew && isSubs) {
                originalPlanId =
                    String.valueOf(intent.getIntExtra("originalCallplanId", 0));
                originalPlanName = intent.getStringExtra("originalPlanName");
                originalPmId = intent.getStringExtra("originalPMId");
            }
            subsUpgradeCurrentPlan =
                intent.getBooleanExtra("subsUpgradeCurrentPlan", false);
            showSubsBuyAgainDialog = intent.getBooleanExtra("showSubsBuyAgainDialog", false);
            isMainProductForGA = intent.getBooleanExtra("isMainProductForGA", false);
            oldPackage = intent.getStringExtra("oldPackage");
            newPackage = intent.getStringExtra("newPackage");
            upgradeSubsActivateCode =
                intent.getBooleanExtra("upgradeSubsActivateCode", false);
        } else if (21 == actionTag) {
            packageName = intent.getStringExtra("packageName");
        } else if (25 == actionTag) {
            cookie = intent.getIntExtra("extra_cookie", 0);
        }
    }

    /**
     * This maps codes to messages: -3 (Play Store connection), 100 (server failure), 6 (pay
     * failed), 1 (user cancelled) and 7 (already-purchased subscription, with its own title). Any
     * other code shows only the warning title. The OK button sets `RESULT_CANCELED` and finishes,
     * and touching outside does not dismiss the dialog.
     */
    public void showPayErrorDialog(String msg, int errcode) {
        MessageDialog dlg = new MessageDialog(this);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle(R.string.warning);
        if (-3 == errcode) {
            dlg.setMessage(R.string.pay_connect_play_store_warn);
        } else if (100 == errcode) {
            dlg.setMessage(R.string.pay_server_fail);
        } else if (6 == errcode) {
            dlg.setMessage(R.string.pay_fail);
        } else if (1 == errcode) {
            dlg.setMessage(R.string.pay_user_cancel);
        } else if (7 == errcode) {
            dlg.setTitle(R.string.key_detention_dialog_title);
            dlg.setMessage(R.string.pay_purchased_subs_tip);
        }
        dlg.setPositiveButton(
            R.string.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        );
        dlg.show();
        dismissDialog();
    }

    /**
     * This writes a row with checkState 13 keyed by the order payload, so `processPurchase` can
     * later match the returned Play purchase to the order. Only subscriptions launch the Play buy,
     * through `buySku` with the lower-case plan id.
     */
    public final void startBuyPhoneNumber(String payload) {
        Logger.logInfo("AndroidPayMainActivity", "start buy phone number in google pay");
        PurchaseTable.insertAndroidPayPurchase(
            payload, "", "", 13, planId, receiverUserId, "", this
        );
        if (isSubs) {
            AnalyticsReporter.sendLogEvent(
                this, "Subs",
                "subs_launch_google_buy", planId, 0L
            );
            purchaseViewModel.buySku(planId.toLowerCase());
        }
    }

    /**
     * Checks a purchase from google play against the local purchase table
     * and continues with ordering, verifying or delivering.
     */
    public final void processPurchase(Purchase purchase, String productId) {
        // No Play purchase for this plan means the buy has to start or resume outside the normal
        // Play result. A saved state-11 row is delivered from its stored JSON. Otherwise a new
        // order is created, unless this flow upgrades the current plan.
        if (purchase == null) {
            Logger.logInfo("AndroidPayMainActivity", "Normal flow.PhoneNumber");
            isUnNormalBuy = true;
            PurchaseRecord record = PurchaseTable.findAndroidPayRecordByState(this, planId, 11);
            if (record == null) {
                if (!subsUpgradeCurrentPlan) {
                    createOrder2();
                }
            } else {
                deliverSavedPurchase(record);
            }
        } else if (purchase != null && AndroidPaySubsManager.isArGroupPackage(productId.toLowerCase())
            && !purchase.isAutoRenewing()) {
            DtAnalytics.trackLabeledEvent(
                "guide_process",
                "adpromote_buy_canceled_product", planId
            );
            showError("User buy repeate id:" + productId, 7);
        } else {
            // A Play purchase exists, so the local row decides how far the earlier run got.
            PurchaseRecord record = PurchaseTable.findAndroidPayRecord(this, planId);
            if (isSubs) {
                AnalyticsReporter.sendLogEvent(
                    this, "Subs",
                    "subs_check_purchase_history",
                    planId + " :: " + (record == null ? "no receipt" : "have receipt"), 0L
                );
            }
            // With no local row, verification still runs. `insertCallingPlan` is false and
            // `insertPn` is true, so only the purchase row is recorded, not a phone entry.
            if (record == null) {
                Logger.logInfo(
                    "AndroidPayMainActivity",
                    "purchase table no records and  VERIFY productId = " + productId
                );
                if (TextUtil.isEmpty("")) {
                    Logger.logInfo(
                        "AndroidPayMainActivity",
                        "purchase table no records .noNumber.PhoneNumber"
                    );
                    verifyPurchaseData2(purchase, false, true);
                } else {
                    verifyPurchaseData2(purchase, false, true);
                }
            } else {
                int status = record.checkState;
                Logger.logInfo(
                    "AndroidPayMainActivity",
                    "purchase table has records and  productId = " + productId + " , status = " + status
                );
                // Each checkState resumes from a different step. For example, a state-13 row
                // written by `startBuyPhoneNumber` is re-verified with both inserts enabled. A
                // state-11 row, for a non-AR product, is delivered straight away.
                switch (status) {
                    // A non-AR row resumes from its saved verify payload (`extra4`). An AR-group
                    // product found in this state is handled as an unusual buy, and a new order is
                    // created.
                    case 0:
                        if (!AndroidPaySubsManager.isArGroupPackage(record.productId)) {
                            pendingPurchase = purchase;
                            if (!TextUtil.isEmpty(record.extra4)) {
                                onVerifyResult(record.extra4);
                            }
                        } else {
                            Logger.logInfo(
                                "AndroidPayMainActivity",
                                "have productId in cache. exception buy:" + productId
                            );
                            isUnNormalBuy = true;
                            createOrder2();
                        }
                        break;
                    // States 4, 10 and 12 replay the verify result from the saved payload for
                    // non-AR products. AR-group products fall through with no action.
                    case 4:
                    case 10:
                    case 12:
                        if (!AndroidPaySubsManager.isArGroupPackage(record.productId)) {
                            pendingPurchase = purchase;
                            if (!TextUtil.isEmpty(record.extra4)) {
                                onVerifyResult(record.extra4);
                            }
                        }
                        break;
                    case 11:
                        if (!AndroidPaySubsManager.isArGroupPackage(record.productId)) {
                            pendingPurchase = purchase;
                            deliverPurchase();
                            finish();
                        }
                        break;
                    case 13:
                        verifyPurchaseData2(purchase, true, true);
                        break;
                    // This is the state `handlePurchaseSuccess` writes. Both branches re-verify
                    // with insertCallingPlan and insertPn false, so no second phone entry or
                    // purchase row is created.
                    case 96125487:
                        if (TextUtil.isEmpty(TelviVexTableOperation.queryPhoneNumber(
                            String.valueOf(UserSession.getInstance().getCurrentUserId()), -1L,
                            planId, record.extra4, 5
                        ))) {
                            verifyPurchaseData2(purchase, false, false);
                        } else {
                            verifyPurchaseData2(purchase, false, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The order of steps matters. The busy dialog is shown first, then the intent is read and the
     * receiver registered. After that, the view model and billing lifecycle are attached and the
     * purchase state is reset to normal before any observer can fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pay_main);
        isAlive = true;
        showDialog();

        initServices();
        registerPayReceiver();

        purchaseViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        KexinApp app = (KexinApp) getApplication();
        billingLifecycle = app.getBillingLifecycle();
        // The billing lifecycle is a shared object from the application, so adding it as an
        // observer ties its connection to this activity's lifecycle.
        getLifecycle().addObserver(billingLifecycle);
        billingLifecycle.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_NORMAL);
        // A new in-app purchase list is matched against the lower-case plan id. The match is
        // verified with both inserts enabled and then reported to analytics.
        billingLifecycle.inAppPurchases.observe(
            this, new Observer<List<Purchase>>() {
                @Override
                public void onChanged(List<Purchase> purchaseList) {
                    if (purchaseList != null) {
                        Purchase purchase = PurchaseUtils.findPurchase(
                            purchaseList, planId.toLowerCase()
                        );
                        verifyPurchaseData2(purchase, true, true);
                        reportPurchaseSuccess(purchase);
                    } else {
                        Logger.logInfo(
                            "AndroidPayMainActivity", "verify to server ,purchaseList null"
                        );
                    }
                }
            }
        );
        // handle restore and deliver
        billingLifecycle.allPurchases.observe(
            this, new Observer<List<Purchase>>() {
                @Override
                public void onChanged(List<Purchase> purchaseList) {
                    if (25 == actionTag) {
                        restorePurchaseList(purchaseList);
                    } else {
                        Purchase purchase = PurchaseUtils.findPurchase(
                            purchaseList, planId.toLowerCase()
                        );
                        handlePurchaseResult(purchase);
                    }
                }
            }
        );
        purchaseViewModel.purchaseEvent.observe(
            this, new Observer<BillingFlowParams>() {
                @Override
                public void onChanged(BillingFlowParams flowParams) {
                    // Because of `googlePlayBuyShown`, only the first non-null `BillingFlowParams`
                    // opens the Play buy screen.
                    if (flowParams != null && !googlePlayBuyShown) {
                        googlePlayBuyShown = true;
                        billingLifecycle.startBillingFlow(AndroidPayMainActivity.this, flowParams);
                    } else {
                        Logger.logInfo(
                            "AndroidPayMainActivity",
                            "already showed google play buy " + googlePlayBuyShown
                        );
                    }
                }
            }
        );
        billingLifecycle.billingError.observe(
            this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer errCode) {
                    // Billing error codes go straight into the dialog mapping. For example, 1
                    // shows the user-cancelled message.
                    showError("", errCode);
                }
            }
        );
        // The billing response code that arrives after `launchBillingFlow` drives
        // `onConsumeResult`.
        billingLifecycle.responseCode.observe(
            this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer response) {
                    onConsumeResult(response);
                }
            }
        );
    }

    /**
     * The receiver is unregistered first. Then, for an unusual buy that has a pending purchase and
     * no delivery started (`deliverPurchase` and `deliverSavedPurchase` set `isSearching`), the
     * row found by `verifyPayload` is delivered if it is in state 10 or 11.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(AndroidPayMainActivity.class.getSimpleName(), "Destroying helper.");
        unregisterReceiver(payResultReceiver);
        if (isUnNormalBuy && pendingPurchase != null && !UserSession.getInstance().isSearching) {
            // a verified purchase that was not delivered yet
            PurchaseRecord record =
                PurchaseTable.findAndroidPayByPayId(this, planId, verifyPayload);
            if (record != null) {
                if (10 == record.checkState || 11 == record.checkState) {
                    Logger.logInfo("AndroidPayMainActivity", "deliver in onDestory");
                    deliverSavedPurchase(record);
                }
            }
        }
        isAlive = false;
    }

    /**
     * For AR-group purchases only, this builds comma-joined lists of product ids and tokens taken
     * from each purchase's original JSON. For example, two purchases give "p1,p2" and "t1,t2". An
     * exception ends the loop and keeps whatever was appended before it.
     */
    public final void restorePurchaseList(List<Purchase> purchaseList) {
        if (purchaseList != null) {
            StringBuffer productListStringBuffer = new StringBuffer();
            StringBuffer tokenStringBuffer = new StringBuffer();
            if (purchaseList != null) {
                boolean isFirst = true;
                try {
                    for (Purchase p : purchaseList) {
                        if (AndroidPaySubsManager.isArGroupPackage(p.getSkus().get(0))) {
                            if (!isFirst) {
                                productListStringBuffer.append(",");
                                tokenStringBuffer.append(",");
                            } else {
                                isFirst = false;
                            }
                            JSONObject j = new JSONObject(p.getOriginalJson());
                            productListStringBuffer.append(j.optString("productId"));
                            tokenStringBuffer.append(j.optString("purchaseToken"));
                        }
                    }
                } catch (Exception e) {
                }
            }
            // When there are restorable products, the restore request is sent and the result is
            // `RESULT_CANCELED`. When there are none, the result is `RESULT_OK`. Both carry
            // `success=false`, and the activity finishes in every case.
            if (!TextUtil.isEmpty(productListStringBuffer.toString())
                && !TextUtil.isEmpty(tokenStringBuffer.toString())) {
                JSONObject restoreParams = AndroidPaySubsManager.buildRestoreParams(
                    productListStringBuffer.toString(), tokenStringBuffer.toString(), clientInstance
                );
                if (restoreParams != null) {
                    new SubscriptionRestoreRequester().sendRestoreRequest(
                        cookie, 47, restoreParams, this
                    );
                }
                Intent intent = new Intent(AndroidPayMainActivity.this, PrivateRestoreActivity.class);
                intent.putExtra("success", false);
                setResult(RESULT_CANCELED, intent);
            } else {
                Intent intent = new Intent(AndroidPayMainActivity.this, PrivateRestoreActivity.class);
                intent.putExtra("success", false);
                setResult(RESULT_OK, intent);
                DtAnalytics.trackEventNoLabel(
                    "phone_number",
                    "restore_subs_no_product"
                );
            }
        } else {
            Intent intent = new Intent(AndroidPayMainActivity.this, PrivateRestoreActivity.class);
            intent.putExtra("success", false);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * This logs the message and code, then shows the mapped dialog. Only the code chooses the text
     * that the user sees.
     */
    public void showError(String msg, int errcode) {
        Logger.logInfo("AndroidPayMainActivity", "**** TrivialDrive Error: " + msg + " " + errcode);
        showPayErrorDialog("Error: " + msg, errcode);
        dismissDialog();
    }

    /**
     * Called when consumption is complete
     */
    public void onConsumeResult(Integer response) {
        // Code 0 provisions the purchase, hides the busy dialog and, if there is a verify payload,
        // checks the stored row. A state-10 row is moved to 11 (except for tag 16) and delivered.
        // For example, tag 2 with a state-10 row becomes state 11, and request 23 is sent. Any
        // non-zero code shows the Play Store connection error (-3).
        if (response.intValue() == 0) {
            Log.d(AndroidPayMainActivity.class.getSimpleName(), "Consumption successful. Provisioning.");
            onProvisioned();
            setBusy(false);
            Log.d(AndroidPayMainActivity.class.getSimpleName(), "End consumption flow.");
            if (!TextUtil.isEmpty(verifyPayload)) {
                PurchaseRecord record =
                    PurchaseTable.findAndroidPayByPayId(this, planId, verifyPayload);
                if (10 == record.checkState) {
                    if (16 != actionTag
                        && !TextUtil.isEmpty(verifyPayload)) {
                        PurchaseTable.updateCheckStateByPayId(verifyPayload, 11, this);
                    }
                    deliverPurchase();
                    // On the unusual-buy path, tag 21 reports through the application's handler
                    // with message 21000 and arg1 103. Other tags return `RESULT_OK` with
                    // `is_paypal`.
                    if (isUnNormalBuy) { // for paypal
                        if (21 == actionTag) {
                            Handler handler = ((KexinApp) getApplication()).getHandler();
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 21000;
                                msg.arg1 = 103;
                                handler.sendMessage(msg);
                            }
                        } else {
                            Intent intent = new Intent();
                            boolean isPayPal = true;
                            intent.putExtra("is_paypal", isPayPal);
                            setResult(RESULT_OK, intent);
                        }
                    } else {
                        Logger.logInfo("AndroidPayMainActivity", "unNormal buy");
                    }
                } else {
                    Logger.logInfo(
                        "AndroidPayMainActivity", "cosume success . status = " + record.checkState
                    );
                }
            }
            finish();
        } else {
            showError("Error while consuming: " + response, -3);
        }
    }

    /**
     * This acts only when a purchase is pending. It passes `planId` to
     * `billingLifecycle.launchBillingFlow`, and `onConsumeResult` then handles the resulting
     * response code. The url argument is not read.
     */
    public final void consumeSubs(String url) {
        if (pendingPurchase != null) {
            this.billingLifecycle.launchBillingFlow(planId);
        }
    }

    /**
     * This hook does nothing here. It is public and non-final, so a subclass can add provisioning
     * that runs on consume success and on a premium-features purchase.
     */
    public void onProvisioned() {
    }

    /**
     * Purchases a phone number or a call plan
     */
    public final void createOrder2() {
        SkuDetails skuDetails = purchaseViewModel.findSkuDetails(planId.toLowerCase());
        if (skuDetails != null) {
            if (isSubs) {
                String params = AndroidPaySubsManager.buildPurchaseParams(
                    userId + "", planId, skuDetails, codeBean, isRenew, clientInstance, this, price,
                    originalPlanId, originalPmId, originalPlanName, subsPId
                );
                if (!TextUtil.isEmpty(params)) {
                    clientInstance.CommonRestCall(0L, 37, params, "/dtpay/api/v1/trade/create", 0L);
                } else {
                    AnalyticsReporter.sendLogEvent(
                        this, "Subs",
                        "subs_create_order_error",
                        planId + " :: url null", 0L
                    );
                    Logger.logInfo("AndroidPayMainActivity", "createOrder() subs url null");
                }
            } else {
                String url = "";
                // Tags 16 and 21 build the order URL without a code bean. The pay tags pass
                // `codeBean` and also store the one-time order request for tracking.
                if (3 == actionTag || 5 == actionTag || 2 == actionTag || isSubsTag(actionTag)) {
                    url = PurchaseUrlBuilder.buildOrderUrl(
                        userId + "", planId, skuDetails, codeBean, isRenew, clientInstance
                    );
                    PurchaseTracker.storePurchaseValue(
                        "a_pay_create_order_request_onetime", planId
                    );
                } else if (16 == actionTag || 21 == actionTag) {
                    url = PurchaseUrlBuilder.buildOrderUrl(
                        userId + "", planId, skuDetails, null, isRenew, clientInstance
                    );
                }
                clientInstance.CommonRestCall(0L, 21, url, "/billing/gpiab/createOrder", 0L);
            }
        } else {
            Logger.logInfo(
                "AndroidPayMainActivity", "createOrder() skuDetails null :" + planId
            );
            AnalyticsReporter.sendLogEvent(
                this, "Subs",
                "subs_create_order_error",
                planId + " :: get inventroy", 0L
            );
            showError("", -3);
        }
    }

    /**
     * Handle a purchase result from google play
     */
    public final void handlePurchaseResult(Purchase purchased) {
        // Only tags 2, 3, 5 and 29–34 check the purchase against the local table. Tag 25 only logs
        // here, because restore is handled in the `allPurchases` observer.
        if (3 == actionTag || 5 == actionTag || 2 == actionTag || isSubsTag(actionTag)) {
            processPurchase(purchased, planId);
        } else if (25 == actionTag) {
            Logger.logInfo("AndroidPayMainActivity", "restore phone number");
        }
    }

    /**
     * `isSearching` is set before the request so that `onDestroy` does not start a second
     * delivery. Request 23 carries the plan code and a deliver URL built from `pendingPurchase`.
     */
    public final void deliverPurchase() {
        if (pendingPurchase != null) {
            UserSession.getInstance().isSearching = true;
            String url =
                PurchaseUrlBuilder.buildDeliverUrl("" + userId, pendingPurchase, clientInstance);
            clientInstance.CommonRestCall(
                new PlanMapper().getPlanCode(planId), 23, url, "/billing/gpiab/deliver", 0L
            );
        } else {
            Logger.logInfo("AndroidPayMainActivity", "deliver() verifyPurchase null");
        }
    }

    /**
     * A purchase from an earlier run is rebuilt from its stored original JSON (`extraInfo`) and
     * signature (`extraInfo2`). If either is empty, only a log line is written. The `Purchase`
     * constructor throws `JSONException` on malformed JSON, which skips the request. Otherwise
     * request 26 goes to the gpiab deliver endpoint.
     */
    public final void deliverSavedPurchase(PurchaseRecord record) {
        if (record != null && !TextUtil.isEmpty(record.extraInfo)
            && !TextUtil.isEmpty(record.extraInfo2)) {
            try {
                UserSession.getInstance().lastUrl = record.extra4;
                UserSession.getInstance().lastTag = planId;
                Purchase purchase = new Purchase(record.extraInfo, record.extraInfo2);
                UserSession.getInstance().isSearching = true;
                String url =
                    PurchaseUrlBuilder.buildDeliverUrl("" + userId, purchase, clientInstance);
                clientInstance.CommonRestCall(
                    new PlanMapper().getPlanCode(planId), 26, url, "/billing/gpiab/deliver", 0L
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logInfo(
                "AndroidPayMainActivity", "deliver params null from last time"
            );
        }
    }

    /**
     * This only sends analytics, and only for the pay tags with `isSubs` set. It picks trial or
     * regular success events, adds tag-specific events for 29, 32, 33 and 34, and adds one more
     * once the main activity has been entered.
     */
    public final void reportPurchaseSuccess(Purchase purchase) {
        if (3 == actionTag || 5 == actionTag || 2 == actionTag || isSubsTag(actionTag)) {
            if (purchase != null) {
                purchase.getOrderId();
            }
            if (isSubs) {
                if (AndroidPaySubsManager.isTrialPackage(planId)) {
                    DtAnalytics.trackLabeledEvent(
                        "guide_process",
                        "adpromote_ft_paySuccess", planId
                    );
                    DtAnalytics.trackAdjustAndDtEvent(
                        "ADJUST_EVENT_TOKEN_FT_PAY_SUCCESS",
                        "adpromote_ft_paySuccess", planId
                    );
                    DtAnalytics.trackLabeledEvent(
                        "category_buy",
                        PackageGroupManager.getInstance().appendGroupIndex("free_trial_su"),
                        AccountUtil.getAccountName() + "," + planId
                    );
                } else {
                    DtAnalytics.trackLabeledEvent(
                        "guide_process",
                        "adpromote_sub_paySuccess", planId
                    );
                    DtAnalytics.trackAdjustAndDtEvent(
                        "ADJUST_EVENT_TOKEN_SUB_PAY_SUCCESS",
                        "adpromote_sub_paySuccess", planId
                    );
                    DtAnalytics.trackLabeledEvent(
                        "category_buy",
                        PackageGroupManager.getInstance().appendGroupIndex("other_package_su"),
                        AccountUtil.getAccountName() + "," + planId
                    );
                }
                if (29 == actionTag) {
                    if (isMainProductForGA) {
                        Logger.logInfo(
                            "AndroidPayMainActivity", "buy main product success"
                        );
                        DtAnalytics.trackLabeledEvent(
                            "guide_process",
                            "adpromote_main_product_buy_succ", planId
                        );
                        DtAnalytics.trackAdjustAndDtEvent(
                            "ADJUST_EVENT_TOKEN_MAIN_PRODUCT_BUY_SUCC",
                            "adpromote_main_product_buy_succ", planId
                        );
                    } else {
                        Logger.logInfo(
                            "AndroidPayMainActivity", "buy vice product success"
                        );
                        DtAnalytics.trackLabeledEvent(
                            "guide_process",
                            "adpromote_vice_product_buy_succ", planId
                        );
                        DtAnalytics.trackAdjustAndDtEvent(
                            "ADJUST_EVENT_TOKEN_VICE_PRODUCT_BUY_SUCC",
                            "adpromote_vice_product_buy_succ", planId
                        );
                    }
                }
                if (32 == actionTag) {
                    DtAnalytics.trackLabeledEvent(
                        "category_buy",
                        "renew_buy_success", planId
                    );
                }
                if (34 == actionTag) {
                    DtAnalytics.trackLabeledEvent(
                        "category_buy",
                        "upgrade_package_success", planId
                            + ":" + String.valueOf(accountSeq)
                    );
                    if (this.upgradeSubsActivateCode) {
                        DtAnalytics.trackLabeledEvent(
                            "category_buy",
                            "code_trial_upgrade_success",
                            planId + ":" + String.valueOf(accountSeq)
                        );
                    }
                }
                if (33 == actionTag) {
                    DtAnalytics.trackLabeledEvent(
                        "category_buy",
                        PackageGroupManager.getInstance().appendGroupIndex("privacy_view_su"),
                        AccountUtil.getAccountName() + "," + planId
                    );
                }
                if (BlPasswordManager.hasEnteredMainActivity()) {
                    DtAnalytics.trackLabeledEvent(
                        "category_buy",
                        PackageGroupManager.getInstance().appendGroupIndex("message_main_package_su"),
                        AccountUtil.getAccountName() + "," + planId
                    );
                }
            }
        }
    }

    /**
     * The lower-case plan id decides the category: premium features, calling plan (exact ids,
     * AR-group prefixes or `CallingPlan` checks) or vault. Each category inserts a purchase row
     * with state 96125487 when `insertPn` is true. For example,
     * "AR_GROUP_CM_AND_IAP_CALLINGPLAN_06_03" matches the "ar_group_cm_and_iap_callingplan_06"
     * prefix. An id in no category records nothing.
     */
    public final void handlePurchaseSuccess(
        Purchase purchase, String url, boolean insertCallingPlan, boolean insertPn, String titleCode
    ) {
        Logger.logInfo("AndroidPayMainActivity", "purchase successful");
        String currentPlanId = planId.toLowerCase();
        if (currentPlanId.equals(PREMIUM_FEATURES_EXT_SKU)) {
            // bought the premium upgrade!
            Log.d("AndroidPayMainActivity", "Purchase is premium upgrade. Congratulating user.");
            onProvisioned();
            if (insertPn) {
                PurchaseTable.insertAndroidPayPurchase(
                    titleCode, purchase.getOriginalJson(), purchase.getSignature(),
                    96125487, planId, receiverUserId, url, this
                );
            }
        } else if (CALLING_PLAN_01_SKU.equals(currentPlanId)
            || CALLING_PLAN_06_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_06_SKU.equals(currentPlanId)
            || CALLING_PLAN_11_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_04_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_03_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_02_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_01_SKU.equals(currentPlanId)
            || CALLING_PLAN_01_UPGRADE_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_06_UPGRADE_SKU.equals(currentPlanId)
            || CALLING_PLAN_01_UPGRADE_00_SKU.equals(currentPlanId)
            || CALLING_PLAN_06_00_SKU.equals(currentPlanId)
            || NEW_CALLING_PLAN_06_UPGRADE_00_SKU.equals(currentPlanId)
            || CALLING_PLAN_11_00_SKU.equals(currentPlanId)
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_new_callingplan_01_upgrade"
            )
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_callingplan_06"
            )
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_new_callingplan_06_upgrade"
            )
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_callingplan_11"
            )
            || currentPlanId
                .equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01")
            || currentPlanId
                .equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00")
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade"
            )
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_cmn_callingplan_06"
            )
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade"
            )
            || currentPlanId.startsWith(
                "ar_group_cm_and_iap_cmn_callingplan_11"
            )
            || currentPlanId
                .equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01")
            || "ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00"
                .equals(currentPlanId)
            || CallingPlan.isCallingPlan(currentPlanId)
            || CallingPlan.isBlPlan(currentPlanId)
        ) {
            // bought 1/6/11 calling plan
            if (TextUtil.isEmpty(receiverUserId) && insertCallingPlan && codeBean != null) {
                // A phone entry is written only when there is no receiver user, the caller allows
                // it, and the intent supplied a code bean. `titleCode` and `isRenew` are stored
                // with it.
                TelviVexUtil.insertPhone(
                    String.valueOf(UserSession.getInstance().getCurrentUserId()),
                    codeBean, 0L, planId, titleCode,
                    5, null, 0, 5,
                    isRenew
                );
            }
            if (insertPn) {
                PurchaseTable.insertAndroidPayPurchase(
                    titleCode, purchase.getOriginalJson(), purchase.getSignature(),
                    96125487, planId, receiverUserId, url, this
                );
            }
        } else
            if (BASIC_VAULT_SKU.equals(currentPlanId) || PREMIUM_VAULT_SKU.equals(currentPlanId)
                || SUPER_VAULT_SKU.equals(currentPlanId)) {
            if (insertPn) {
                PurchaseTable.insertAndroidPayPurchase(
                    titleCode, purchase.getOriginalJson(), purchase.getSignature(),
                    96125487, planId, receiverUserId, url, this
                );
            }
        }
    }

    /**
     * This returns true for tags 29 through 34 inclusive. Together with 2, 3 and 5, these form the
     * pay-tag group checked throughout this class.
     */
    public final boolean isSubsTag(int tag) {
        return 29 == tag
            || 30 == tag
            || 31 == tag
            || 32 == tag
            || 33 == tag
            || 34 == tag;
    }
}
