package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.SettingTable;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.im.ui.KexinApp;

/** J3 and J8: a wrong passcode on the sign-in screen signs nobody in and leaves an intruder record. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignInActivityTest.TestApp.class)
public class SignInActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Before
    public void passcodeSet() {
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        BlPasswordManager.savePassword("2468");
        BlPasswordManager.setPasswordRequired(true);
    }

    @Test
    public void wrongPasscodeIsRecordedAndSignsNobodyIn() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        for (String digit : new String[] {"1", "3", "5", "7"}) {
            signIn.onSelectText(digit);
        }

        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertEquals(1, FailedLoginStore.listFailedLogins(signIn).size());
        assertEquals(1, SettingTable.getIntSetting("wrongLoginTime", signIn));
    }
}
