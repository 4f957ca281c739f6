/*
 * Shows a dialog for choosing a payment method and asks the server for coupons through a REST call
 * on the Jucore client.
 */
package app.tips.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;

public class CouponManager {
    public static boolean loading;

    public CouponManager() {
    }

    public static void showPaymentChoices(Activity context, TipRecord tip, DialogInterface.OnClickListener onClickListener) {
        // With a single entry, the listener receives index 0 when it is chosen.
        String[] providers = {"Android Pay"};
        AlertDialog ad = new AlertDialog.Builder(context).setTitle(R.string.private_payment_method).setItems(providers, onClickListener).show();
    }


    public void requestCoupons() {
        // The version query parameter is built by concatenation, giving "&version=2".
        Jucore.getInstance().getClientInstance().CommonRestCall(0L, 32, "&version="+2, "/billing/coupon/get", 0L);

    }
}
