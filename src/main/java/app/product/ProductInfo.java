/*
 * Plain holder for one product's type, title, count, price, currency and code, all public fields
 * that the single constructor sets together.
 */
package app.product;

public class ProductInfo {
    public int type;
    public String title;
    public int count;
    public String price;
    public String currency;
    public String code;

    public ProductInfo(int type, String title, int count, String price, String currency, String code) {
        this.type = type;
        this.title = title;
        this.count = count;
        this.price = price;
        this.currency = currency;
        this.code = code;
    }
}
