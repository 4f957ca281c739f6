package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import app.session.UserSession;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * Settings' Log out lands on the sign-in screen, which takes the code of a user who never set one (1111).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class LogOutSignInTest {

    @Test
    public void afterLogOutTheUsersCodeSignsIn() throws Exception {
        StandInServer server = OnlineUser.server();
        StartPath.register();
        SignInActivity signIn = logOut();
        tap(signIn, "1111");
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        server.stop();
    }

    /** the main screen's drawer: Settings, Log out (the first time a note whose Ok logs out): the sign-in screen */
    static SignInActivity logOut() throws InterruptedException {
        MainActivity main = StartPath.main();
        main.findViewById(R.id.left_more_view).performClick();
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps within 0.5 s of the last are dropped
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no reconnect of the app's own under way as it logs out
        more.get().findViewById(R.id.setting_logout_button).performClick();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_single_positive_button).performClick();
        }
        Intent open = StartPath.idleUntilStarted(more.get());
        more.pause().stop().destroy(); // the logout finished every screen
        assertEquals(SignInActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SignInActivity.class, open).setup().get();
    }

    public static void tap(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            screen.findViewById(screen.getResources().getIdentifier("screen_num" + c + "_view", "id", screen.getPackageName())).performClick();
        }
    }
}
