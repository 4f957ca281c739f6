/*
 * Looks up Google Play Billing purchases by product id: findPurchase returns the first purchase
 * whose getSkus() list contains the id, or null for a null list or no match, and hasPurchase tests
 * that result.
 */
package app.billing2;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PurchaseUtils {

    public static boolean hasPurchase(List<Purchase> purchases, String sku) {
        return findPurchase(purchases, sku) != null;
    }

    public static Purchase findPurchase(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase p : purchases) {
                ArrayList<String> skus = p.getSkus();
                if (skus != null && skus.contains(sku)) {
                    return p;
                }
            }
        }
        return null;
    }

}
