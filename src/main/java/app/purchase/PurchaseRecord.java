package app.purchase;

/**
 * One purchase as PurchaseTable keeps it in the purchase table and as the billing screens hand it
 * on. PurchaseTable fills channel, ticket, productId, payId, checkState, extraInfo (the store's
 * purchase JSON), extraInfo2 (its signature / purchase token), extra4 (the app payload id) and the
 * pay ids of the two payment channels.
 */
public class PurchaseRecord {
    public String channel;
    public String ticket;
    public String productId;
    public String payId;
    public int checkState;
    public String extraInfo;
    public String extraInfo2;
    public String extra4;
    public String apPayId;
    public String ppPayId;
    public String ppPaymentId;
}
