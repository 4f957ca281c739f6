/*
 * Scans stored purchases for work left unfinished and sends it again.
 * checkUnfinishAndroidPayPurchase restarts Play purchases through the shared
 * BillingExceptionManager or issues verify and deliver calls directly. checkToFinishPurchase
 * reports pending Alixpay and PayPal results to the client. Both read one record from
 * PurchaseTable and use UserSession's isHidden, isSearching and isDeleting flags so they don't
 * send a request that is already running. observePurchaseQuery ties a billing lifecycle to an
 * activity and puts it in the QUERY state, where BillingExceptionManager.start returns false
 * because the lifecycle is not IDLE.
 */
package app.plan;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;

import app.billing.BillingExceptionManager;
import app.billing.PurchaseUrlBuilder;
import app.billing.android.AndroidPaySubsManager;
import app.telvivex.db.PurchaseTable;
import app.purchase.PurchaseRecord;
import app.session.UserSession;
import app.ui.billing.BillingViewModel;
import app.util.Logger;
import app.util.TextUtil;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.PrivateOrderInfoActivity;

public class PurchaseHelper {
    /**
     * Does nothing while the pay screen or the order-info screen is showing, or when the
     * recoverable record has no payId. Group packages and other products take different routes,
     * chosen by checkState and by whether both the purchase JSON (extraInfo) and the signature
     * (extraInfo2) are stored.
     */
    public static void checkUnfinishAndroidPayPurchase(Context context) {
        if (AndroidPayMainActivity.isAlive || PrivateOrderInfoActivity.isForeground) {
            Logger.logInfo("checkUnfinishAndroidPayPurchase", "In android pay activity :" + AndroidPayMainActivity.isAlive + " :" + PrivateOrderInfoActivity.isForeground);
            return;
        }
        PurchaseRecord record = PurchaseTable.findRecoverablePurchase(context);
        if (record == null || TextUtil.isEmpty(record.payId)) {
            return;
        }
        int status = record.checkState;
        Logger.logInfo("checkUnfinishAndroidPayPurchase","*** start ! status = " + status + " payid = " + record.payId );
        // For group packages with a stored JSON and signature, the manager starts in mode 1, so
        // handleOwnedPurchases ends its run without verifying, and the trade verify request is
        // sent from here instead. Without JSON and signature, states 13 and 14 start the manager
        // in mode 3, so the purchase is looked up again from Play. An active verify (isHidden) or
        // a busy manager skips the record.
        if(AndroidPaySubsManager.isArGroupPackage(record.productId)){
            if(UserSession.getInstance().isHidden)
                return;
            BillingExceptionManager manager = BillingExceptionManager.clientInstance();
            // A busy manager already has a recovery running, so this record waits for a later
            // scan.
            if(manager.busy){
            }else if(!TextUtil.isEmpty(record.extraInfo) && !TextUtil.isEmpty(record.extraInfo2)){
                manager.start(record, 1);
                Logger.logInfo("checkUnfinishAndroidPayPurchase","subs verify " + record.productId );

                UserSession.getInstance().lastUrl = record.payId;
                UserSession.getInstance().lastTag = record.productId;
                // Raised before the request, so later scans and handleOwnedPurchases return early
                // while it runs.
                UserSession.getInstance().isHidden = true;
                IClientInstance client = Jucore.getInstance().getClientInstance();
                String verifyUrl = AndroidPaySubsManager.buildVerifyParams(record.extraInfo,client,record.payId);
                if(!TextUtil.isEmpty(verifyUrl)) {
                    client.CommonRestCall(0, 40, verifyUrl,
                            "/dtpay/api/v1/trade/verify", 0);
                } else Logger.logInfo("checkUnfinishAndroidPayPurchase","subs url null");

            }else if (13 == status || 14 == status) {
                manager.start(record,3);
            }
            return;
        }
        if (13 == status) {
            // recover a purchase left in an exceptional state
            BillingExceptionManager manager = BillingExceptionManager.clientInstance();
            if(manager.busy){
                Logger.logInfo("checkUnfinishAndroidPayPurchase", "ex android pay in process");
            }else{
                // start returns false when the lifecycle is not idle, so onFinished is reached
                // only after a successful claim.
                if (manager.start(record, 2)) {
                    manager.onFinished();
                }
            }
        } else if (!TextUtil.isEmpty(record.extraInfo) && !TextUtil.isEmpty(record.extraInfo2)) {
            if (96125487 == status) { // check pending
                if(UserSession.getInstance().isHidden)
                    return;
                Logger.logInfo("checkUnfinishAndroidPayPurchase", "waiting check " + record.extraInfo);
                UserSession.getInstance().lastUrl = record.payId;
                UserSession.getInstance().lastTag = record.productId;
                UserSession.getInstance().isHidden = true;
                IClientInstance client = Jucore.getInstance().getClientInstance();
                // record.ticket takes the place of the URL that verifyAndDeliver builds with
                // buildVerifyUrl.
                client.CommonRestCall(new PlanMapper().getPlanCode(record.productId), 25, record.ticket,
                        "/billing/gpiab/verifyPurchaseData", 0);
            } else if (10 == status || 11 == status) {
                if(UserSession.getInstance().isSearching)
                    return;
                Logger.logInfo("checkUnfinishAndroidPayPurchase", "purchase status = " + status + " " + record.extraInfo);
                IClientInstance client = Jucore.getInstance().getClientInstance();
                Purchase item = null;
                try {
                    // On a parse failure, item stays null and no request is sent.
                    item = new Purchase(record.extraInfo, record.extraInfo2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (item != null) {
                    UserSession.getInstance().lastUrl = record.payId;
                    UserSession.getInstance().lastTag = record.productId;
                    UserSession.getInstance().isSearching = true;
                    long userId = UserSession.getInstance().getSettingsStore().userId;
                    String url = PurchaseUrlBuilder.buildDeliverUrl(userId + "", item, client);
                    client.CommonRestCall(new PlanMapper().getPlanCode(record.productId), 26, url,
                            "/billing/gpiab/deliver", 0);
                }
            }
        }
    }

    /**
     * Reports the record returned by queryPendingPurchase; a missing record or ticket means
     * nothing happens. A null or empty channel counts as "pp", so such a record goes to the PayPal
     * branch. Channels other than "ap" and "pp" are ignored.
     */
    public static void checkToFinishPurchase(Context context) {
        PurchaseRecord record = PurchaseTable.queryPendingPurchase(context);
        if (record == null || TextUtil.isEmpty(record.ticket)) {
            return;
        }

        if (TextUtil.isEmpty(record.channel)) {
            record.channel = "pp";
        }
        if (record.channel.equals("ap")) {
            // Alixpay needs both productId and apPayId. Premium-feature and vault products are
            // sent with 0 as the second argument, all others with 1; the fourth argument is always
            // 9000.
            if (!TextUtil.isEmpty(record.productId) && !TextUtil.isEmpty(record.apPayId)) {
                Logger.logInfo("PurchaseHelper", "checkToFinishPurchase: NotifyAlixpayPurchaseResult. productId:" + record.productId + " tradeNo:" + record.apPayId);
                if (!record.productId.equals("CM_AND_IAP_PREMIUM_FEATURES") && !record.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")
                        && !record.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")
                        && !record.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1") && !record.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")
                        && !record.productId.equals("CM_AND_IAP_BASIC_VAULT") && !record.productId.equals("CM_AND_IAP_STANDARD_VAULT")
                        && !record.productId.equals("CM_AND_IAP_PREMIUM_VAULT") && !record.productId.equals("CM_AND_IAP_SUPER_VAULT")) {
                    Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new PlanMapper().getPlanCode(record.productId), 1, record.ticket, 9000, record.apPayId);
                } else {
                    Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new PlanMapper().getPlanCode(record.productId), 0, record.ticket, 9000, record.apPayId);
                }
            }
        } else if (record.channel.equals("pp")) {
            // Skipped while isDeleting is set. Otherwise the PayPal payId and product id are kept
            // in lastQuery and lastNumber before the call.
            if (UserSession.getInstance().isDeleting) {
                return;
            }
            UserSession.getInstance().lastQuery = record.ppPayId;
            UserSession.getInstance().lastNumber = record.productId;
            Logger.logInfo("PurchaseHelper", "checkToFinishPurchase: NotifyPaypalPurchaseResult. productId:" + record.productId);
            // Same product split as the Alixpay branch: other products pass 3 and
            // record.extraInfo; premium-feature and vault products pass 0 and an empty string.
            if (!record.productId.equals("CM_AND_IAP_PREMIUM_FEATURES") && !record.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")
                    && !record.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")
                    && !record.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1") && !record.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")
                    && !record.productId.equals("CM_AND_IAP_BASIC_VAULT") && !record.productId.equals("CM_AND_IAP_STANDARD_VAULT")
                    && !record.productId.equals("CM_AND_IAP_PREMIUM_VAULT") && !record.productId.equals("CM_AND_IAP_SUPER_VAULT")) {
                Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(new PlanMapper().getPlanCode(record.productId), 0 + 3, record.ticket, 2, 0,
                        record.extraInfo);
            } else {
                Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(new PlanMapper().getPlanCode(record.productId), 0, record.ticket, 2, 0,
                        "");
            }
        }
    }

    /**
     * Adding the lifecycle as an observer makes it follow the activity's lifecycle events.
     * queryDone is observed with the activity as owner, so queryObserver stops receiving values
     * once the activity is destroyed. The QUERY state stops BillingExceptionManager from claiming
     * the lifecycle.
     */
    public static void observePurchaseQuery(ComponentActivity activity, Observer<Boolean> queryObserver,
                                            BillingViewModel viewModel, BillingClientLifecycle lifecycle) {
        Lifecycle life = activity.getLifecycle();
        life.addObserver(lifecycle);
        lifecycle.setPurchaseState(BillingClientLifecycle.PurchaseState.PURCHASE_STATE_QUERY);
        lifecycle.queryDone.observe(activity, queryObserver);
    }
}
