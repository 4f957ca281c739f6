package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.telvivex.db.PurchaseTable;
import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/** J38: restoring purchases while the store answers unpaid restores nothing and says so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RestorePurchasesTest.TestApp.class)
public class RestorePurchasesTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void anUnpaidStoreRestoresNothing() throws Exception {
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        PrivateRestoreActivity restore = Robolectric.buildActivity(PrivateRestoreActivity.class).setup().get();
        restore.findViewById(R.id.restore_btn).performClick();
        Intent pay = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals(25, pay.getIntExtra("tag", 0));

        AndroidPayMainActivity store = Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup().get();
        // the store is not reachable: the screen says so (its OK cancels) instead of restoring
        OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(PurchaseTable.getAndroidPayRecords(store).isEmpty());
        assertTrue(TelviVexTableOperation.getAllPhoneNumbers().isEmpty());
    }
}
