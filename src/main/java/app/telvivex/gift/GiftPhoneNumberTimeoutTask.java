/*
 * Timer task that fails a stalled gift trial: when it fires it calls the controller's failure
 * handling only if no newer request has started and a request step is still pending.
 */
package app.telvivex.gift;

import android.content.Context;

import app.util.Logger;

import java.util.TimerTask;

public class GiftPhoneNumberTimeoutTask extends TimerTask {
    public int version;
    public Context context;

    public GiftPhoneNumberTimeoutTask(int version, Context context) {
        this.version = version;
        this.context = context;
    }

    @Override
    public void run() {
        PhoneNumberGiftController instance = PhoneNumberGiftController.getInstance();
        Logger.logInfo("GiftPhoneNumberTimeoutTask", "GiftPhoneNumberTimeoutTask mVersion = " + version + " step = " + instance.state
                + " instance.version = " + instance.version);

        // The version was captured at scheduling; any increment since then makes this run stale.
        if (version != instance.version) {
            return;
        }
        if (PhoneNumberGiftController.STATE_GET_NUMBER_LIST == instance.state || PhoneNumberGiftController.STATE_ORDER_PRIVATE_NUMBER == instance.state
                || PhoneNumberGiftController.STATE_TRIAL_CALL_PLAN == instance.state) {
            instance.handleTrialFailure();
        }
    }
}
