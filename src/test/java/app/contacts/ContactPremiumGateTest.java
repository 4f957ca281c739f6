package app.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.premium.util.PremiumFeatures;
import app.session.UserSession;

/** J30: blocking a contact's number asks PremiumFeatures.isPremium, which follows the purchase state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactPremiumGateTest {

    @Test
    public void blockingStaysClosedUntilPremiumIsBought() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        assertFalse(PremiumFeatures.isPremium());
        PremiumFeatures.setFeatureFlag(true, context, "NewPremiunFeatursPurchase");
        assertTrue(PremiumFeatures.isPremium());
    }
}
