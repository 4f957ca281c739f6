package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.telvivex.db.SettingTable;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.gift.PhoneNumberGiftController;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;

/**
 * The free trial orders a catalogue number and puts it under the one trial plan the server gives; with the
 * server's auto-trial switches on, a new user back from the get-a-number screen is given a number of the city
 * the server locates them in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class TrialNumberTest {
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
    public void theTrialGivesTheNumberARunningPlanOnce() throws Exception {
        PrivateTrialPackageDetailsActivity screen = trial("12025550101", 202);
        Intent[] next = new Intent[1];
        OnlineUser.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PrivatePhoneNumberDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(TelviVexTableOperation.getAllPhoneNumbers().contains("12025550101"));
        JSONObject held = OwnedNumber.numbers(me).getJSONObject("12025550101");
        assertEquals(me.userId, held.getLong("userId"));
        assertTrue(held.getLong("expires") > System.currentTimeMillis() + 86400000L);

        // a second trial is refused: the other number is not given
        PrivateTrialPackageDetailsActivity again = trial("12025550102", 202);
        OnlineUser.until(again::isFinishing);
        assertFalse(OwnedNumber.numbers(me).has("12025550102"));
    }

    @Test
    public void backFromGetANumberTheGiftGivesANumberOfMyCity() throws Exception {
        // what the login starts (ClientInstCallback.OnLoginResponse): the server's settings and where the client is
        Jucore.getInstance().getClientInstance().GetConfigPropertyList(0L, 0, "VersionCode.Config");
        CommonRestCall.ip2loc("127.0.0.1");
        OnlineUser.until(() -> SettingTable.getIntSetting("autoTrialRandomNumEnabled", RuntimeEnvironment.getApplication()) == 1
                && "New York".equals(SettingTable.getStringSetting("ip2LocCityName", RuntimeEnvironment.getApplication())));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PrivateGetAPhoneNumberActivity getANumber = Robolectric.buildActivity(PrivateGetAPhoneNumberActivity.class).setup().get();
        OnlineUser.until(() -> PhoneNumberGiftController.getInstance().freeChance == 1);
        getANumber.finish();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the main screen opened before
        }
        main.pause().stop().restart(); // back on the main screen
        assertEquals(GiftPhoneNumberAlertActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        OnlineUser.until(() -> TelviVexTableOperation.getAllPhoneNumbers().contains("12125550105"));
        assertTrue(OwnedNumber.numbers(me).getJSONObject("12125550105").getLong("expires") > System.currentTimeMillis() + 86400000L);
    }

    private PrivateTrialPackageDetailsActivity trial(String number, int area) {
        CodeBean code = new CodeBean();
        code.countryCode = 1;
        code.areaCode = area;
        code.phoneNumber = number;
        Intent intent = new Intent().putExtra("code_bean", code).putExtra("phone_number", number);
        PrivateTrialPackageDetailsActivity screen =
                Robolectric.buildActivity(PrivateTrialPackageDetailsActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_buy_package).performClick();
        return screen;
    }
}
