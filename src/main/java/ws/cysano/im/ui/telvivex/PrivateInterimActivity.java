/*
 * Acts as a routing hub for the private number screens. onCreate and onNewIntent read the coupon
 * and go_to extras and start the matching screen, and a coupon takes priority over go_to. onResume
 * then uses the two flags to decide whether to stay, open the get-number screen, or finish. Each
 * routing method sets the flags before it starts its screen, so the onResume that follows a return
 * to this activity sees the state that routing chose.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;

import app.telvivex.db.TelviVexTableOperation;
import app.briveto.codec.PhoneNumberUtils;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.ui.view.BaseActivity;

public class PrivateInterimActivity extends BaseActivity {

    /**
     * When true, onResume returns at once and this activity stays alive. Only routeToSelectNumber
     * sets it, and the details, select and manager routes clear it.
     */
    public boolean isReselect = false;

    /**
     * Stays true until the first onResume passes. For example, a launch with no extras opens the
     * get-number screen on that first resume, and the next resume finishes this activity.
     */
    public boolean isCreate = true;

    public final void openGetPhoneNumber() {
        Intent intent = new Intent();
        intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
        startActivity(intent);
    }

    public final void openPhoneNumberManager() {
        // When the current user has no active record, nothing happens, flags included, so the next
        // onResume acts on the flags as they were.
        if (TelviVexTableOperation.hasActiveTelviVex(String.valueOf(UserSession.getInstance().getCurrentUserId()))) {
            Logger.logInfo("PrivateInterimActivity", "managerPhoneNumber");
            isReselect = false;
            isCreate = false;
            Intent intent = new Intent(PrivateInterimActivity.this,
                    PrivatePhoneNumberManagerActivity.class);
            intent.putExtra("from", "PrivateInterimActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public final void routeToSelectNumber(Intent dataIntent) {
        isReselect = true;
        // A missing extra gives 0, which is passed to isSpainOrUk as is.
        int code = dataIntent.getIntExtra("country_code", 0);
        Intent intent;
        if (PhoneNumberUtils.isSpainOrUk(code)) {
            intent = new Intent(this, PrivateMultiCountrySelectNumberActivity.class);
            intent.putExtra("country_code",code);
        } else {
            intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
        }
        // Every extra, coupon included, is copied onto whichever target the branch picked.
        intent.putExtras(dataIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    public final void openPhoneNumberDetails(Intent dataIntent) {
        isReselect = false;
        isCreate = false;
        Intent intent = new Intent(PrivateInterimActivity.this, PrivatePhoneNumberDetailsActivity.class);
        intent.putExtras(dataIntent);
        startActivity(intent);
    }

    public final void openSelectPhoneNumber(Intent dataIntent) {
        isReselect = false;
        isCreate = false;
        startActivity(new Intent(this, PrivateSelectPhoneNumberActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("PrivateInterimActivity", "onCreate, 1_EXTRA_COUPON:" + getIntent().getStringExtra("coupon")
                        + ", code :" + getIntent().getIntExtra("go_to", -1));
        if (!TextUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
            routeToSelectNumber(getIntent());
        } else {
            if (getIntent().getIntExtra("go_to", -1) == 1) {
                openPhoneNumberDetails(getIntent());
            } else if (getIntent().getIntExtra("go_to", -1) == 2) {
                openSelectPhoneNumber(getIntent());
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logInfo("PrivateInterimActivity", "onNewIntent, 2_EXTRA_COUPON:" + intent.getStringExtra("coupon")
                        + ", code :" + intent.getIntExtra("go_to", -1));
        if (!TextUtil.isEmpty(intent.getStringExtra("coupon"))) {
            routeToSelectNumber(intent);
        } else {
            if (intent.getIntExtra("go_to", -1) == 1) {
                openPhoneNumberDetails(intent);
            } else if (intent.getIntExtra("go_to", -1) == 2) {
                openSelectPhoneNumber(intent);
            } else {
                // Unlike onCreate, an intent with neither a coupon nor go_to 1 or 2 falls back to
                // the manager screen.
                openPhoneNumberManager();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("PrivateInterimActivity", "onResume, isReselect:" + isReselect + ", isCreate:" + isCreate);
        // Returning here skips the reset below, so isCreate keeps its value while a reselect is in
        // progress.
        if (isReselect) {
            return;
        } else if (isCreate) {
            openGetPhoneNumber();
        } else {
            finish();
        }
        isCreate = false;
    }
}
