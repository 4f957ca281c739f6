package ws.cysano.im.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.telvivex.db.PurchaseTable;
import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.telvivex.version1.PrivateConfirmActivity;

/** The confirm screen's plan locks the chosen number and opens the purchase; the store answers unpaid, so no number is given. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPayMainActivityTest {

    @Test
    public void anUnpaidPurchaseGivesNoNumber() throws Exception {
        OnlineUser me = OnlineUser.start();
        CodeBean number = new CodeBean();
        number.countryCode = 1;
        number.areaCode = 415;
        number.phoneNumber = "14155550103";
        PrivateConfirmActivity confirm = Robolectric.buildActivity(PrivateConfirmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivateConfirmActivity.class).putExtra("code_bean", number)).setup().get();
        confirm.findViewById(R.id.package_master_tv).performClick();
        Intent[] pay = new Intent[1];
        OnlineUser.until(() -> (pay[0] = shadowOf(confirm).getNextStartedActivity()) != null);
        assertEquals(AndroidPayMainActivity.class.getName(), pay[0].getComponent().getClassName());
        assertEquals(me.userId, OnlineUser.state(me.server).getJSONObject("numbers").getJSONObject("14155550103").getLong("lockedBy"));

        AndroidPayMainActivity screen = Robolectric.buildActivity(AndroidPayMainActivity.class, pay[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PurchaseTable.getAndroidPayRecords(screen).isEmpty());
        assertTrue(TelviVexTableOperation.getAllPhoneNumbers().isEmpty());
        me.stop();
    }
}
