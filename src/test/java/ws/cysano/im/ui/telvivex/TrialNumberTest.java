package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J37: the free trial orders a catalogue number and puts it under the one trial plan the server gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class TrialNumberTest {
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
        Jucore.getInstance().setBaseBriveToCallback(new BriveToCallback()); // as initJucore does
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
        JSONObject held = numbers().getJSONObject("12025550101");
        assertEquals(me.userId, held.getLong("userId"));
        assertTrue(held.getLong("expires") > System.currentTimeMillis() + 86400000L);

        // a second trial is refused: the other number is not given
        PrivateTrialPackageDetailsActivity again = trial("12025550102", 202);
        OnlineUser.until(again::isFinishing);
        assertFalse(numbers().has("12025550102"));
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

    private JSONObject numbers() throws Exception {
        File state = new File(me.server.getDataDir(), "state.json");
        return new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)).getJSONObject("numbers");
    }
}
