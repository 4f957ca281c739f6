package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import j.a.a.g.session.BlPasswordManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.standin.server.StandInServer;

/** J3: a returning user who keeps a passcode is asked for it at the start and signs in with it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class SignInAfterRegisterTest {

    @Test
    public void returningUserSignsInWithThePasscode() throws Exception {
        StandInServer server = OnlineUser.server();
        StartPath.register();
        BlPasswordManager.setConfirmPhoneSelected();   // as the number screens do once a number is picked
        BlPasswordManager.savePassword("1111");        // the account's passcode, now asked at each start
        BlPasswordManager.setPasswordRequired(true);

        StartPath.front(WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent signInIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());

        StartPath.front(SignInActivity.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        for (String digit : new String[] {"1", "1", "1", "1"}) {
            signIn.onSelectText(digit);
        }

        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }
}
