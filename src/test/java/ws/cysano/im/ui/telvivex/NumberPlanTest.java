package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * The balance fetched after the free trial ties my number to the trial plan, which the manager's refill
 * offers to renew (or another plan); once the plan ends the number reads expired and places no call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class NumberPlanTest {
    private static final String NUMBER = "12025550101";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void trialPlanKeepsTheNumberActiveUntilItEnds() throws Exception {
        OwnedNumber.own(me, NUMBER, 202);
        MainActivity main = StartPath.main(); // it asks the balance itself
        OnlineUser.until(() -> !expired());
        MoreActivity settings = StartPath.open(main, R.id.left_more_view, MoreActivity.class); // the drawer's Settings
        PrivatePhoneNumberManagerActivity manager = StartPath.open(settings, R.id.setting_rl_private_number, PrivatePhoneNumberManagerActivity.class);
        manager.adapter.getView(0, null, manager.phoneListView).findViewById(R.id.tv_refill).performClick();
        PrivateRenewDetailActivity refill = Robolectric.buildActivity(PrivateRenewDetailActivity.class,
                Shadows.shadowOf(manager).getNextStartedActivity()).setup().get();
        assertEquals("10", text(refill, R.id.tv_package_min_total));
        assertEquals("10", text(refill, R.id.tv_package_text_total));
        assertEquals(refill.getString(R.string.private_text_days_brackets, "3"), text(refill, R.id.tv_package_expiration_total));
        idle(); // the refill page drops a tap within 400 ms of the last
        refill.findViewById(R.id.btn_renew).performClick(); // its purchase starts (the store answers "unavailable")
        assertEquals(AndroidPayMainActivity.class.getName(), Shadows.shadowOf(refill).getNextStartedActivity().getComponent().getClassName());
        idle();
        refill.findViewById(R.id.select_other_package_relativelayout).performClick(); // "Choose another plan" lists the plans
        PrivateSelectPackageActivity plans = Robolectric.buildActivity(PrivateSelectPackageActivity.class,
                Shadows.shadowOf(refill).getNextStartedActivity()).setup().get();
        assertEquals(plans.getString(R.string.Key_5065_Unlimited_Plan),
                ((TextView) plans.findViewById(R.id.rl_year).findViewById(R.id.tv_package_name)).getText().toString());

        me.server.endPlans(me.userId);
        StartPath.main(); // a fresh start asks again
        OnlineUser.until(this::expired);

        // an expired number places no call
        PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, new Intent().putExtra("localNumber", NUMBER)
                .putExtra("localCountryCode", "1").putExtra("phoneNumber", "14155550199").putExtra("targetCountryCode", "1")).setup().get();
        assertEquals(call.getString(R.string.private_call_failed), text(call, R.id.tv_calling));
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean expired() {
        return TelviVexTableOperation.queryActivePhoneBean(String.valueOf(me.session.getCurrentUserId()), NUMBER).isExpired();
    }
}
