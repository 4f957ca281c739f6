package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plan.RequestSigner;
import app.util.CallSmsAccess;
import ws.cysano.im.telvivex.bean.PhoneBean;

/** The purchase and expiry checks of the private numbers stay in force. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseChecksTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void anExpiredOrSuspendedNumberCanNeitherCallNorText() {
        PhoneBean expired = new PhoneBean();
        expired.expireTime = 0;
        assertTrue(expired.isExpired());
        assertTrue(CallSmsAccess.isServiceRestricted(1, expired, "use_to_call"));
        assertTrue(CallSmsAccess.isServiceRestricted(1, expired, "use_to_sms"));

        PhoneBean running = new PhoneBean();
        running.expireTime = 3 * DAY;
        assertFalse(CallSmsAccess.isServiceRestricted(1, running, "use_to_call"));
        running.suspendFlag = true;
        assertTrue(CallSmsAccess.isServiceRestricted(1, running, "use_to_call"));
    }

    @Test
    public void aMadeUpSignatureIsRejected() {
        assertFalse(RequestSigner.signRequest(7L, "CM_AND_IAP_CALLINGPLAN_06", "track", "c2lnbmF0dXJl"));
    }
}
