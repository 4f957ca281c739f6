package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

/** J35: an area code search lists that area's numbers; the vanity numbers the server offers reach the selection list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrivateSelectLiangNumberActivityTest.TestApp.class)
public class PrivateSelectLiangNumberActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void offeredNumbersAreListed() throws Exception {
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        PrivateSelectLiangNumberActivity screen =
                Robolectric.buildActivity(PrivateSelectLiangNumberActivity.class).setup().get();

        Vector<PrivatePhoneInfoCanApply> offered = new Vector<PrivatePhoneInfoCanApply>();
        offered.add(number("14155550100"));
        offered.add(number("14155550111"));
        new BriveToCallback().OnRequestSpecialNumberListResponse(0, 0, offered, 0, "", 1);

        OnlineUser.until(() -> screen.numberAdapter.getCount() != 0);
        assertEquals(2, screen.numberAdapter.getCount());
    }

    @Test
    @Config(application = KexinApp.class)
    public void searchingAnAreaCodeListsItsNumbers() throws Exception {
        OnlineUser me = OnlineUser.start();
        try {
            Jucore.getInstance().setBaseBriveToCallback(new BriveToCallback()); // as initJucore does
            PrivateSelectRegionActivity screen = Robolectric.buildActivity(PrivateSelectRegionActivity.class).setup().get();
            screen.codeEdit.setText("415");
            screen.findViewById(R.id.btn_search).performClick();
            OnlineUser.until(() -> screen.searchButton.getVisibility() == View.GONE);
            List<String> listed = new ArrayList<String>();
            for (int i = 0; i < screen.adapter.getCount(); i++) {
                listed.add(screen.adapter.getItem(i).code.phoneNumber);
            }
            assertEquals(Arrays.asList("14155550103", "14155550104"), listed);
        } finally {
            me.stop();
        }
    }

    private static PrivatePhoneInfoCanApply number(String phoneNumber) {
        PrivatePhoneInfoCanApply info = new PrivatePhoneInfoCanApply();
        info.countryCode = 1;
        info.areaCode = 415;
        info.phoneNumber = phoneNumber;
        info.cityName = "san francisco";
        return info;
    }
}
