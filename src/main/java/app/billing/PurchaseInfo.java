package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase as saved in the purchase table: the purchase JSON the store returned and its
 * signature. The order id is the receipt shown on the order screen.
 */
public class PurchaseInfo {
    public String itemType;
    public String originalJson;
    public String signature;
    public String orderId;
    public String productId;
    public long purchaseTime;

    public PurchaseInfo(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId");
        this.productId = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
    }

    public String getOrderReceipt() {
        return orderId;
    }

    public long getTransTime() {
        return purchaseTime;
    }
}
