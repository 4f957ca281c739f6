package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * On the sign-in screen (after Log out) a forgotten passcode is replaced through the bound email and the master
 * password (an address no account has gets its warning); at the next sign-in the new one signs in and the old one no longer does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ForgotPasscodeTest {

    @Test
    public void aForgottenPasscodeIsReplacedWithTheMasterPassword() throws Exception {
        StandInServer server = OnlineUser.server();
        BindEmailTest.bindEmail(server); // master password "1111"
        ForgotMainPasswordActivity unknown = tips("nobody@example.com", "1111");
        Dialog before = ShadowDialog.getLatestDialog(); // the request's progress
        OnlineUser.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals(unknown.getString(R.string.Key_5234_restore_account_warning_2).toString(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_message_text)).getText().toString());
        forgot("1111", "1357");
        SignInActivity signIn = LogOutSignInTest.logOut();
        LogOutSignInTest.tap(signIn, "1111");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(signIn).getNextStartedActivity());
        LogOutSignInTest.tap(signIn, "1357");
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // the link lost, on a slow network: Next pings without holding the screen
        ForgotMainPasswordActivity offline = StartPath.open(LogOutSignInTest.logOut(), R.id.lock_tips_pic_view, ForgotMainPasswordActivity.class);
        ((EditText) offline.findViewById(R.id.forgot_main_password_email)).setText(BindEmailTest.EMAIL);
        ((EditText) offline.findViewById(R.id.forgot_main_password_super_password)).setText("1111");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no connect under way as the server stops
        server.stop();
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0);
        assertTrue(StartPath.tapOnSlowNetwork(offline.findViewById(R.id.common_title_right_tv_rl)) < 1000);
    }

    /** after Log out, the sign-in screen's Tips: the bound email and the master password, then the new passcode twice */
    static void forgot(String masterPassword, String passcode) throws InterruptedException {
        ForgotMainPasswordActivity forgot = tips(BindEmailTest.EMAIL, masterPassword);
        Intent open = StartPath.idleUntilStarted(forgot);
        assertEquals(ForgotMainPasswordStep2Activity.class.getName(), open.getComponent().getClassName());
        ForgotMainPasswordStep2Activity step2 = Robolectric.buildActivity(ForgotMainPasswordStep2Activity.class, open).setup().get();
        ((EditText) step2.findViewById(R.id.password_edittext)).setText(passcode);
        ((EditText) step2.findViewById(R.id.password_confirm_edit)).setText(passcode);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        step2.findViewById(R.id.common_title_right_tv_rl).performClick();
        OnlineUser.until(step2::isFinishing); // done once the new passcode has signed in
    }

    /** after Log out, the sign-in screen's Tips with an email and a master password sent */
    private static ForgotMainPasswordActivity tips(String email, String masterPassword) throws InterruptedException {
        ForgotMainPasswordActivity forgot = StartPath.open(LogOutSignInTest.logOut(), R.id.lock_tips_pic_view, ForgotMainPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.forgot_main_password_email)).setText(email);
        ((EditText) forgot.findViewById(R.id.forgot_main_password_super_password)).setText(masterPassword);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // taps within 1.5 s of the last are dropped
        forgot.findViewById(R.id.common_title_right_tv_rl).performClick();
        return forgot;
    }
}
