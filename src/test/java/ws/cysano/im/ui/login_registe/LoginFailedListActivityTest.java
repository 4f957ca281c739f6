package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.im.ui.KexinApp;

/** J8: a wrong passcode typed on the sign-in screen shows in the intruder records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginFailedListActivityTest.TestApp.class)
public class LoginFailedListActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void listsTheFailedSignIn() {
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        BlPasswordManager.savePassword("2468");
        BlPasswordManager.setPasswordRequired(true);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        for (String digit : new String[] {"1", "3", "5", "7"}) {
            signIn.onSelectText(digit);
        }

        LoginFailedListActivity records = Robolectric.buildActivity(LoginFailedListActivity.class).setup().get();

        assertEquals(1, records.historyList.size());
        assertEquals("1357", records.historyList.get(0).version);
        assertEquals(1, records.listView.getAdapter().getCount());
        assertEquals(View.GONE, records.emptyView.getVisibility());
    }
}
