package ws.cysano.im.ui.others.advancedversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.premium.util.PremiumFeatures;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * The purchase screen buys the premium product through the pay screen, and only that; the version check
 * finds this channel's latest version and offers its download.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedVersionActivityTest {

    @Test
    public void buyingGoesToTheStoreAndGrantsNothingByItself() {
        OnlineUser.signIn();
        AdvancedVersionActivity screen = Robolectric.buildActivity(AdvancedVersionActivity.class).setup().get();

        screen.findViewById(R.id.premium_feature_set_up_button).performClick();

        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", pay.getStringExtra("planId"));
        assertFalse(PremiumFeatures.isPremiumPurchased());
    }

    @Test
    public void theVersionCheckOffersTheLatestVersion() throws Exception {
        OnlineUser.signIn();
        StandInServer server = OnlineUser.server(); // the version pages
        try {
            UpgradeFormalVersionActivity screen = Robolectric.buildActivity(UpgradeFormalVersionActivity.class).setup().get();
            screen.findViewById(R.id.btn_upgrade_version).performClick();
            OnlineUser.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog ways = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.upgrade_download_method), shadowOf(ways).getTitle().toString());
            assertEquals("myApp_1.0.0_0", screen.fileName);
        } finally {
            server.stop();
        }
    }
}
