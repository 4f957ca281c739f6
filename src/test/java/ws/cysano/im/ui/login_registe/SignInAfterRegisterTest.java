package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.dialog.MessageDialog;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * J3, J8, J52: a returning user who changed the master password to six digits and keeps "require password" on is
 * asked for it at the start: a wrong one is an intruder record, the right one signs in and is a row of the login
 * history; MainActivity left idle then locks, and the same password lifts the lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class SignInAfterRegisterTest {

    @Test
    public void returningUserSignsInWithTheChangedMasterPassword() throws Exception {
        StandInServer server = OnlineUser.server();
        StartPath.register();
        BlPasswordManager.setConfirmPhoneSelected();   // as the number screens do once a number is picked
        BlPasswordManager.setPasswordRequired(true);
        PasswordActivity modify = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) modify.findViewById(R.id.password_old_edittext)).setText("1111");
        ((EditText) modify.findViewById(R.id.password_new_edittext)).setText("864213");
        ((EditText) modify.findViewById(R.id.password_confirm_edittext)).setText("864213");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        modify.findViewById(R.id.common_title_right_rl).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();

        StartPath.front(WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent signInIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        StartPath.front(SignInActivity.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        tap(signIn, "864214");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(signIn, "864213");

        Intent mainIntent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertEquals("864214", Robolectric.buildActivity(LoginFailedListActivity.class).setup().get().historyList.get(0).version);
        assertEquals(2, Robolectric.buildActivity(LoginSuccessListActivity.class).setup().get().historyList.size());

        // J52: MainActivity left untouched past the auto-lock time (2 minutes unless set): the lock screen
        StartPath.front(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ShadowLooper.idleMainLooper(130, TimeUnit.SECONDS);
        Intent lockIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LockoutActivity.class.getName(), lockIntent.getComponent().getClassName());
        LockoutActivity lock = Robolectric.buildActivity(LockoutActivity.class, lockIntent).setup().get();
        tap(lock, "864213");
        assertTrue(lock.isFinishing());
        server.stop();
    }

    private static void tap(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            screen.findViewById(screen.getResources().getIdentifier("screen_num" + c + "_view", "id", screen.getPackageName())).performClick();
        }
    }
}
