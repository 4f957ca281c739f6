/*
 * Starts in-app purchases and exposes billing state to the UI. Purchases and SKU details are the
 * same LiveData objects held by the application's billing lifecycle, so this view model reads that
 * shared state, not its own copy. startPurchase builds BillingFlowParams and hands them out once
 * through purchaseEvent for an observer to launch. The application must be a KexinApp, or the
 * constructor's cast fails.
 */
package app.ui.billing;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.android.billingclient.api.BillingFlowParams;

import app.billing2.PurchaseUtils;
import app.billing2.SingleLiveEvent;
import app.util.TextUtil;
import app.util.Logger;

import java.util.List;
import java.util.Map;

import ws.cysano.im.ui.KexinApp;

public class BillingViewModel extends androidx.lifecycle.AndroidViewModel {

    public SingleLiveEvent<BillingFlowParams> purchaseEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();
    public MutableLiveData<List<Purchase>> purchases;
    public MutableLiveData<Map<String, SkuDetails>> skuDetails;

    public BillingViewModel(Application app) {
        super(app);

        KexinApp ak = (KexinApp) app;
        this.purchases = ak.getBillingLifecycle().livePurchases;
        this.skuDetails = ak.getBillingLifecycle().skuDetails;
    }

    /**
     * Nothing is posted when the SKU has no details yet. For an upgrade, params are posted only if
     * the old SKU is among current purchases and differs from the new one; they then carry the old
     * purchase token and proration mode 5, and otherwise the case is only logged. Example:
     * upgradeSku("monthly", "yearly") while monthly is owned posts an upgrade flow, but
     * upgradeSku("yearly", "yearly") posts nothing.
     */
    public final void startPurchase(String sku, String oldSku) {
        Log.d("Billing", sku + " - isSkuOnServer: false, isSkuOnDevice: false");
        boolean isUpgrade = !TextUtil.isEmpty(oldSku);

        String oldSkuToUse = null;
        if (!TextUtil.isEmpty(oldSku)) {
            if (PurchaseUtils.hasPurchase(purchases.getValue(), oldSku)) {

                oldSkuToUse = oldSku;
            }
        }
        // sku 有可能无效.
        SkuDetails details = null;
        if (skuDetails != null && skuDetails.getValue() != null) {
            details =  skuDetails.getValue().get(sku);
        }
        if (details == null) {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
            return;
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(details);

        if (isUpgrade) {
            if (oldSkuToUse != null && !oldSkuToUse.equals(sku)) {
                Logger.logInfo("BillingViewModel","upgrade buy.set params");
                Purchase oldPurchase = PurchaseUtils.findPurchase(purchases.getValue(), oldSkuToUse);
                params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(oldPurchase.getPurchaseToken())
                        .setReplaceSkusProrationMode(5).build());
                final BillingFlowParams flowParams = params.build();

                // postValue lets this run off the main thread; observers receive the value on the
                // main thread.
                purchaseEvent.postValue(flowParams);
            }else{
                Logger.logInfo("BillingViewModel","upgrade ,oldsku null :" + sku + " " + oldSku);
            }
        } else {
            final BillingFlowParams flowParams = params.build();

            purchaseEvent.postValue(flowParams);
        }
    }

    public void buySku(String sku) {
        startPurchase(sku, null);
    }

    public void upgradeSku(String oldSku, String sku) {
        startPurchase(sku, oldSku);
    }

    /**
     * Returns null when details are not loaded yet or the SKU is unknown.
     */
    public final SkuDetails findSkuDetails(String sku) {
        SkuDetails details = null;
        if(null != skuDetails && null != skuDetails.getValue()){
            details =  skuDetails.getValue().get(sku);
        }
        return details;
    }


}
