package app.ui.billing;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import b.o.q;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import d.b.a.a.f_2;

import app.billing2.PurchaseUtils;
import app.billing2.SingleLiveEvent;
import app.util.TextUtil;
import app.util.Logger;

import java.util.List;
import java.util.Map;

import ws.cysano.im.ui.KexinApp;

/**
 * Reads purchase and sku state from the application's billing lifecycle; the Application passed in
 * must be a KexinApp or the cast throws.
 */
public class BillingViewModel extends b.o.a_2 {

    public SingleLiveEvent<f_2> purchaseEvent = new SingleLiveEvent<>();
    public SingleLiveEvent<String> messageEvent = new SingleLiveEvent<>();
    public q<List<Purchase>> purchases;
    public q<Map<String, SkuDetails>> skuDetails;

    public BillingViewModel(Application app) {
        super(app);

        KexinApp ak = (KexinApp) app;
        this.purchases = ak.getBillingLifecycle().purchases;
        this.skuDetails = ak.getBillingLifecycle().skuDetails;
    }

    public final void startPurchase(String sku, String oldSku) {
        Log.d("Billing", sku + " - isSkuOnServer: false, isSkuOnDevice: false");
        // Any non-empty oldSku makes this an upgrade, even when that sku is not among current
        // purchases.
        boolean isUpgrade = !TextUtil.isEmpty(oldSku);

        String oldSkuToUse = null;
        if (!TextUtil.isEmpty(oldSku)) {
            if (PurchaseUtils.hasPurchase(purchases.d(), oldSku)) {

                oldSkuToUse = oldSku;
            }
        }
        // sku 有可能无效.
        SkuDetails details = null;
        if (skuDetails != null && skuDetails.d() != null) {
            details =  skuDetails.d().get(sku);
        }
        // Without details nothing is emitted, for buys and upgrades alike.
        if (details == null) {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
            return;
        }
        f_2.a_2 params = f_2.b().b(details);

        if (isUpgrade) {
            // An upgrade emits only when the old sku is among current purchases and differs from
            // sku; otherwise only a log line is written.
            if (oldSkuToUse != null && !oldSkuToUse.equals(sku)) {
                Logger.logInfo("BillingViewModel","upgrade buy.set params");
                Purchase oldPurchase = PurchaseUtils.findPurchase(purchases.d(), oldSkuToUse);
                params.c(f_2.b_2.c().b(oldPurchase.c())
                        .c(5).a());
                final f_2 flowParams = params.a();

                purchaseEvent.k(flowParams);
            }else{
                Logger.logInfo("BillingViewModel","upgrade ,oldsku null :" + sku + " " + oldSku);
            }
        } else {
            final f_2 flowParams = params.a();

            purchaseEvent.k(flowParams);
        }
    }

    public void buySku(String sku) {
        startPurchase(sku, null);
    }

    public void upgradeSku(String oldSku, String sku) {
        startPurchase(sku, oldSku);
    }

    public final SkuDetails findSkuDetails(String sku) {
        SkuDetails details = null;
        if(null != skuDetails && null != skuDetails.d()){
            details =  skuDetails.d().get(sku);
        }
        return details;
    }


}
