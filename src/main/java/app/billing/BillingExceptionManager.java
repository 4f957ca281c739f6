/*
 * Recovers one interrupted Play Billing purchase for a single stored PurchaseRecord, by looking it
 * up again among owned purchases and sending it to the server to be verified or delivered. start
 * stores the record and mode, and claims the shared BillingClientLifecycle only when that
 * lifecycle is idle. handleOwnedPurchases, onPurchaseResult and onConsumeFinished take the billing
 * results and choose between verifyAndDeliver and deliverPurchase. verifyAndDeliver makes the
 * verify call and may save a row through reportPurchase; deliverPurchase makes the deliver call.
 * UserSession's isHidden and isSearching flags are checked before verify and deliver requests and
 * raised while they run, so this class and PurchaseHelper don't send the same request twice. reset
 * releases the lifecycle and clears the state of the current run.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import app.billing.android.AndroidPaySubsManager;
import app.billing2.PurchaseUtils;
import app.billing3.CallingPlan;
import app.plan.PlanMapper;
import app.telvivex.db.PurchaseTable;
import app.purchase.PurchaseRecord;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.List;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class BillingExceptionManager {
    /**
     * The stored purchase being recovered; handleOwnedPurchases, verifyAndDeliver and
     * deliverPurchase end the run with reset when it is null.
     */
    public PurchaseRecord record;
    /**
     * Lazily created shared instance returned by clientInstance; PurchaseHelper reaches the
     * manager only through it.
     */
    public static BillingExceptionManager instance;
    public String productId;
    public Context context;
    // 1 when started from a subscription verify; owned purchases are then not rechecked
    public int mode;
    /**
     * True from a successful purchaseRecord until reset; PurchaseHelper starts no other recovery
     * while it is set.
     */
    public boolean busy;
    public IClientInstance client;
    /**
     * Read from the settings store in purchaseRecord and placed into the verify URL.
     */
    public long userId;
    /**
     * Play purchase set by verifyAndDeliver; consumePurchase continues only when it is set.
     */
    public Purchase purchase;
    /**
     * Shared app billing lifecycle; reset destroys it only while it is still in the EXCEP state
     * that purchaseRecord gave it.
     */
    public BillingClientLifecycle lifecycle;
    public BillingExceptionManager(){
        busy = false;
        userId = 0;
        client = null;
    }
    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static BillingExceptionManager clientInstance(){
        if(instance == null){
            instance = new BillingExceptionManager();
        }
        return instance;
    }

    /**
     * Finds the stored product among the owned purchases and routes on the record's checkState.
     * Mode 1 or a missing record ends the run at once. If Play no longer lists the product, its
     * stored rows are deleted with state 13 passed, and the run ends. States 13 and 14 verify and
     * save a fresh row; state 96125487 verifies without saving. Both are skipped while a verify is
     * already running (isHidden). Any other state does nothing.
     */
    public void handleOwnedPurchases(List<Purchase> allPurchases) {
        if(record == null || 1 == mode){
            reset();
            return;
        }
        // The product id is lowercased before the lookup.
        Purchase purchase = PurchaseUtils.findPurchase(allPurchases,productId.toLowerCase());
        if (purchase == null) {
            if(record != null){
                PurchaseTable.deleteAndroidPayRows(context, productId, record.payId, 13);
                Logger.logInfo("BillingExceptionManager", "delete not purchase record in google. id: "+productId + " payload:"+record.payId);
                reset();
            }
            return;
        }

        if(null != record){
            // Example: a record in state 14 with isHidden false reaches verifyAndDeliver(purchase,
            // true, true).
            switch (record.checkState){
                case 13:
                case 14:
                    if(UserSession.getInstance().isHidden) {
                        Logger.logInfo("BillingExceptionManager","isVerify ing");
                        reset();
                        return;
                    }
                    verifyAndDeliver(purchase, true, true);
                    break;
                case 96125487:
                    if(UserSession.getInstance().isHidden) {
                        Logger.logInfo("BillingExceptionManager","isVerify ing");
                        reset();
                        return;
                    }
                    verifyAndDeliver(purchase, false, false);
                    break;
            }
        }
    }
    /**
     * With a verified purchase held, launches the billing flow for productId on the shared
     * lifecycle; without one, the run ends.
     */
    public final void consumePurchase(final String comsumeData) {
        if(null != purchase){
            lifecycle.launchBillingFlow(productId);
        } else {
            reset();
        }
    }
    /**
     * Code 0 means success. For a record in state 10, the stored row moves to state 11 (only when
     * payId is known) before delivery. Every result, success or not, ends with reset.
     */
    public void onConsumeFinished(int code){
        if (code == 0) {
            Log.d("BillingExceptionManager", "Consumption successful. Provisioning.");
            Log.d("BillingExceptionManager", "End consumption flow.");
            if(null == record){

            } else if(10 == record.checkState){
                if(!TextUtil.isEmpty(record.payId))
                    PurchaseTable.updateCheckStateByPayId(record.payId,11,context);
                deliverPurchase();
            } else {
                Logger.logInfo("BillingExceptionManager","cosume success . status = " + record.checkState);
            }
            reset();
        } else {
            reset();
        }
    }

    /**
     * Refreshes context and userId from UserSession, then claims the shared lifecycle. Only in
     * state IDLE does it set busy, switch the state to EXCEP and call create, returning true. Any
     * other state returns false with busy left false; for example, the QUERY state set by
     * PurchaseHelper.observePurchaseQuery.
     */
    public final boolean purchaseRecord() {
        UserSession userSession = UserSession.getInstance();
        context = userSession.getAppContext();
        context.getPackageName();
        userId = userSession.getSettingsStore().userId;
        Log.d("BillingExceptionManager", "Creating IAB helper.");
        lifecycle = KexinApp.getInstance().getBillingLifecycle();
        BillingClientLifecycle.PurchaseState state = lifecycle.getPurchaseState();
        if(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_IDLE == state){
            busy = true;
            lifecycle.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_EXCEP);
            lifecycle.create();
        }else{
            Logger.logInfo("BillingExceptionManager", "purchase not idle");
            return false;
        }
        return true;
    }

    /**
     * Ends the run when there is no connection or no productId.
     * CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT goes straight to delivery; every other product goes
     * through consumePurchase with the message.
     */
    public void onPurchaseResult(boolean bConnection,String message){
        if(!bConnection || TextUtil.isEmpty(productId)){
            reset();
            return;
        }
        if(productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            deliverPurchase();
        } else consumePurchase(message);

    }
    public void initClientInstance(){
        client = Jucore.getInstance().getClientInstance();
    }

    /**
     * Sends the verify request for a purchase. lastUrl is set to the payId. lastTag is set to the
     * product id in uppercase, or in lowercase when isArGroupPackage is true: "Abc_1" becomes
     * "ABC_1" or "abc_1". isHidden is then raised so no second verify starts. reportPurchase may
     * store the purchase first. Group packages call the trade verify endpoint with request 40 and
     * end the run. Other products call the gpiab verify endpoint with request 25 and their plan
     * code, leaving record and purchase in place.
     */
    public final void verifyAndDeliver(Purchase purchase, boolean isVerify, boolean needSave) {
        String verifyingRecord = productId.toLowerCase();
        final String deliverRecord = verifyingRecord.toUpperCase();
        if(null != record) {
            UserSession.getInstance().lastUrl = record.payId;
            if(AndroidPaySubsManager.isArGroupPackage(verifyingRecord)){
                UserSession.getInstance().lastTag = deliverRecord.toLowerCase();
            } else {
                UserSession.getInstance().lastTag = deliverRecord;
            }

            UserSession.getInstance().isHidden = true;
            this.purchase = purchase;
            final String url = PurchaseUrlBuilder.buildVerifyUrl(userId + "", purchase,  client);

            reportPurchase(purchase, url, isVerify, needSave, record.payId);
            if(AndroidPaySubsManager.isArGroupPackage(verifyingRecord)) {
                String strCreds = AndroidPaySubsManager.buildVerifyParams(purchase.getOriginalJson(), client, record.payId);
                // When the built params are empty, no call is made, but reset still follows.
                if(!TextUtil.isEmpty(strCreds))
                    client.CommonRestCall(0, 40, strCreds,
                            "/dtpay/api/v1/trade/verify", 0);
                reset();
            } else {
                client.CommonRestCall(new PlanMapper().getPlanCode(deliverRecord), 25, url,
                        "/billing/gpiab/verifyPurchaseData", 0);
            }
        } else {
            reset();
        }
    }

    /**
     * Sends the deliver request built from the stored purchase JSON (extraInfo) and signature
     * (extraInfo2). It is skipped when there is no record or another delivery is running
     * (isSearching). An empty extraInfo makes it reload the record from PurchaseTable by productId
     * and payId. A JSON parse failure leaves item null, so nothing is sent. Every path ends with
     * reset.
     */
    public final void deliverPurchase() {
        if(UserSession.getInstance().isSearching || null == record){
            Logger.logInfo("BillingExceptionManager","isDelivering = " + UserSession.getInstance().isSearching);
            reset();
            return;
        }

        if(TextUtil.isEmpty(record.extraInfo)) {
            record = PurchaseTable.findAndroidPayByPayId(context, productId, record.payId);
        }
        Logger.logInfo("BillingExceptionManager", " pd :" +record.extraInfo);
        Purchase item = null;
        try {
            item = new Purchase(record.extraInfo,record.extraInfo2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(item != null) {
            UserSession.getInstance().lastUrl = record.payId;
            UserSession.getInstance().lastTag = record.productId;
            UserSession.getInstance().isSearching = true;
            String url = PurchaseUrlBuilder.buildDeliverUrl(UserSession.getInstance().getSettingsStore().userId+"",item, client);
            client.CommonRestCall(new PlanMapper().getPlanCode(productId), 26, url,
                    "/billing/gpiab/deliver", 0);
        }
        reset();
    }
    /**
     * PurchaseHelper calls this after a successful mode-2 start; it has no body.
     */
    public void onFinished(){

    }
    /**
     * Destroying the lifecycle only in EXCEP leaves alone a lifecycle that another flow has moved
     * to a different state. Clearing busy lets PurchaseHelper start the next recovery.
     */
    public void reset(){
        if(null != lifecycle && lifecycle.getPurchaseState() == BillingClientLifecycle.PurchaseState.PURCHASE_STATE_EXCEP)
            lifecycle.destroy();
        record = null;
        purchase = null;
        busy = false;
    }

    /**
     * The callbacks read record, productId and mode, so this runs before them. It returns whether
     * the lifecycle was claimed. On false, record and productId stay set while busy stays false.
     * PurchaseHelper passes modes 1, 2 and 3; only 1 changes behaviour here.
     */
    public boolean start(PurchaseRecord record, int mode){
        this.record = record;
        productId = record.productId;
        this.mode = mode;
        initClientInstance();
        return purchaseRecord();
    }

    /**
     * Saves the purchase as a new row with state 96125487, passing its JSON and signature,
     * record.extra4, and data (the verify URL from verifyAndDeliver). This happens only when
     * needSave is true and the lowercased productId matches one of three groups: the premium
     * features ext SKU, a calling-plan SKU (fixed constants, the listed prefixes and names, or
     * CallingPlan.isCallingPlan), or a vault SKU. Any other product is only logged.
     */
    public final void reportPurchase(Purchase item, String data, boolean isVerify, boolean needSave, String id) {
        Logger.logInfo("BillingExceptionManager","purchase successful");
        final String productId = this.productId.toLowerCase();
        if (productId.equals(AndroidPayMainActivity.PREMIUM_FEATURES_EXT_SKU)) {
            Log.d("BillingExceptionManager", "Purchase is premium upgrade. Congratulating user.");
            if (needSave) {
                PurchaseTable.insertAndroidPayPurchase(id, item.getOriginalJson(), item.getSignature(), 96125487, this.productId, record.extra4, data, context);
            }
        } else if (AndroidPayMainActivity.CALLING_PLAN_01_SKU.equals(productId) || AndroidPayMainActivity.CALLING_PLAN_06_SKU.equals(productId)
                || AndroidPayMainActivity.NEW_CALLING_PLAN_06_SKU.equals(productId) || AndroidPayMainActivity.CALLING_PLAN_11_SKU.equals(productId)
                || AndroidPayMainActivity.NEW_CALLING_PLAN_04_SKU.equals(productId) || AndroidPayMainActivity.NEW_CALLING_PLAN_03_SKU.equals(productId)
                || AndroidPayMainActivity.NEW_CALLING_PLAN_02_SKU.equals(productId) || AndroidPayMainActivity.NEW_CALLING_PLAN_01_SKU.equals(productId)
                || AndroidPayMainActivity.CALLING_PLAN_01_UPGRADE_SKU.equals(productId) || AndroidPayMainActivity.NEW_CALLING_PLAN_06_UPGRADE_SKU.equals(productId)
                || AndroidPayMainActivity.CALLING_PLAN_01_UPGRADE_00_SKU.equals(productId) || AndroidPayMainActivity.CALLING_PLAN_06_00_SKU.equals(productId)
                || AndroidPayMainActivity.NEW_CALLING_PLAN_06_UPGRADE_00_SKU.equals(productId) || AndroidPayMainActivity.CALLING_PLAN_11_00_SKU.equals(productId)
                || productId.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade")||productId.startsWith("ar_group_cm_and_iap_callingplan_06")||productId.startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade")||productId.startsWith("ar_group_cm_and_iap_callingplan_11")
                ||productId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01")||productId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00")
                || productId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")||productId.startsWith("ar_group_cm_and_iap_cmn_callingplan_06")||productId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")||productId.startsWith("ar_group_cm_and_iap_cmn_callingplan_11")
                ||productId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01")||"ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00".equals(productId)
                ||CallingPlan.isCallingPlan(productId)) {
            if (needSave) {
                PurchaseTable.insertAndroidPayPurchase(
                        id, item.getOriginalJson(), item.getSignature(),
                        96125487, this.productId, record.extra4, data, context);
            }
        } else if ((AndroidPayMainActivity.BASIC_VAULT_SKU.equals(productId)
                || AndroidPayMainActivity.PREMIUM_VAULT_SKU.equals(productId)
                || AndroidPayMainActivity.SUPER_VAULT_SKU.equals(productId))) {
            if (needSave) {
                PurchaseTable.insertAndroidPayPurchase(
                        id, item.getOriginalJson(), item.getSignature(),
                        96125487, this.productId, record.extra4, data, context);
            }
        }
    }

}
