package ws.cysano.im.ui.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import app.telvivex.db.PurchaseTable;
import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;

/** J36: buying a number with a plan while the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidPayMainActivityTest.TestApp.class)
public class AndroidPayMainActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    private AndroidPayMainActivity buy() {
        Context context = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        CodeBean number = new CodeBean();
        number.countryCode = 1;
        number.areaCode = 415;
        number.phoneNumber = "14155550100";
        Intent intent = new Intent(context, AndroidPayMainActivity.class);
        intent.putExtra("tag", 2);
        intent.putExtra("planId", "CM_AND_IAP_CALLINGPLAN_06");
        intent.putExtra("code_bean", number);
        AndroidPayMainActivity screen = Robolectric.buildActivity(AndroidPayMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void anUnpaidPurchaseGivesNoNumber() {
        AndroidPayMainActivity screen = buy();
        assertTrue(PurchaseTable.getAndroidPayRecords(screen).isEmpty());
        assertTrue(TelviVexTableOperation.getAllPhoneNumbers().isEmpty());
    }

    @Test
    public void aDeliveryAnswerEndsTheScreen() {
        AndroidPayMainActivity screen = buy();
        assertFalse(screen.isFinishing());
        Intent delivered = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_DELIVER");
        delivered.setPackage(screen.getPackageName());
        delivered.putExtra("errCode", 0);
        screen.sendBroadcast(delivered);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
