package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.my_account.ModifySuperPasswordConfirmEmailActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordSecondActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordSuccessActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * The master password is modified and signs in at the next start; then, forgotten, it is reset through the bound email and the secret question (a forgotten answer has
 * the question mailed): a wrong answer opens nothing, the right one leads to the new password, which the server
 * then holds; the confirm screen ends the reset, and the new password replaces a forgotten passcode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class MasterPasswordTest {

    @Test
    public void theMasterPasswordIsModifiedThenResetBySecretAnswer() throws Exception {
        StandInServer server = OnlineUser.server();
        BindEmailTest.bindEmail(server); // master password "1111", question 2 answered "blue river"
        IClientInstance core = Jucore.getInstance().getClientInstance();

        modify("1111", "2580");
        String before = superPassword(server).getString("passwordToken");
        assertEquals(core.MD5Digest(core.MD5Digest(core.MD5Digest("2580"))), before);
        // the next start: Welcome's "Continue" signs in with the new password
        StartPath.front(WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        welcome.findViewById(R.id.continue_btn).performClick();
        assertEquals(MainActivity.class.getName(), StartPath.idleUntilStarted(welcome).getComponent().getClassName());

        ReSetSuperPasswordFirstActivity first = Robolectric.buildActivity(ReSetSuperPasswordFirstActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.reset_super_password_email_first_step_edittext)).setText(BindEmailTest.EMAIL);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        first.findViewById(R.id.common_title_right_tv_rl).performClick();
        Intent open = StartPath.idleUntilStarted(first);
        assertEquals(ReSetSuperPasswordSecondActivity.class.getName(), open.getComponent().getClassName());

        ReSetSuperPasswordSecondActivity second = Robolectric.buildActivity(ReSetSuperPasswordSecondActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps within 0.5 s of the last are dropped
        second.findViewById(R.id.choose_layout).performClick();
        shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("question", "q").putExtra("index", 2));
        // the answer forgotten: the question goes to the bound email through the mail service
        System.setProperty("securequestion.mail.url", "http://127.0.0.1:" + server.getPort() + "/sendEmail");
        second.findViewById(R.id.tv_forget_answer).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        second.findViewById(R.id.send_answer2email_layout).performClick();
        for (int i = 0; i < 50 && !OnlineUser.state(server).getJSONArray("outbox").toString().contains("\"sendEmail\""); i++) {
            Thread.sleep(100);
        }
        JSONArray outbox = OnlineUser.state(server).getJSONArray("outbox");
        assertEquals(Jucore.getInstance().getClientInstance().GetDeviceID("", 0), outbox.getJSONObject(outbox.length() - 1).getString("deviceId"));

        ((EditText) second.findViewById(R.id.set_super_password_answer_edit_text)).setText("green hill");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        second.findViewById(R.id.common_title_right_tv_rl).performClick();
        assertEquals(null, StartPath.idleUntilStarted(second)); // a wrong answer: nothing opens
        ((EditText) second.findViewById(R.id.set_super_password_answer_edit_text)).setText("blue river");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no connect under way as the server stops
        server.stop(); // the link drops, the server is back: Next connects again, then sends the answer typed
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0);
        Thread.sleep(1000); // the app closes its side of the link, the last step on a drop, before Next connects again
        server = StandInServer.start(0, server.getDataDir());
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
        second.findViewById(R.id.common_title_right_tv_rl).performClick();
        open = StartPath.idleUntilStarted(second);
        assertEquals(SetSuperPasswordActivity.class.getName(), open.getComponent().getClassName());

        SetSuperPasswordActivity reset = Robolectric.buildActivity(SetSuperPasswordActivity.class, open).setup().get();
        ((EditText) reset.findViewById(R.id.set_super_password_edittext)).setText("8642");
        ((EditText) reset.findViewById(R.id.set_super_password_confirm_edit)).setText("8642");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        reset.findViewById(R.id.common_title_right_tv_rl).performClick();
        for (int i = 0; i < 50 && superPassword(server).getString("passwordToken").equals(before); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        assertNotEquals(before, superPassword(server).getString("passwordToken"));
        assertEquals(core.MD5Digest(core.MD5Digest(core.MD5Digest("8642"))), superPassword(server).getString("passwordToken"));

        // the confirm screen's "Email" (the bound address is confirmed): done; then the new one replaces a forgotten passcode
        open = StartPath.idleUntilStarted(reset);
        assertEquals(ModifySuperPasswordConfirmEmailActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ModifySuperPasswordConfirmEmailActivity> confirm = Robolectric.buildActivity(ModifySuperPasswordConfirmEmailActivity.class, open).setup();
        confirm.get().findViewById(R.id.account_confirm_email_btn).performClick();
        assertEquals(SetSuperPasswordSuccessActivity.class.getName(), StartPath.idleUntilStarted(confirm.get()).getComponent().getClassName());
        confirm.pause().stop(); // under the success screen, as on a device: its email poller and receivers stop
        shadowOf(confirm.get()).clearNextStartedActivities(); // what the poller opened before it stopped
        ForgotPasscodeTest.forgot("8642", "1357");
        // the link lost, on a slow network: Next pings without holding the screen
        first = Robolectric.buildActivity(ReSetSuperPasswordFirstActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.reset_super_password_email_first_step_edittext)).setText(BindEmailTest.EMAIL);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no connect under way as the server stops
        server.stop();
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0);
        assertTrue(StartPath.tapOnSlowNetwork(first.findViewById(R.id.common_title_right_tv_rl)) < 1000);
    }

    /** My account's master password row: the old password, the new one twice, confirmed; back once its screen closes */
    static void modify(String old, String now) throws InterruptedException {
        ActivityController<MyAccountActivity> myAccount = Robolectric.buildActivity(MyAccountActivity.class).setup();
        shadowOf(myAccount.get()).clearNextStartedActivities();
        myAccount.get().findViewById(R.id.my_account_modify_super_password_relativelayout).performClick();
        Intent open = shadowOf(myAccount.get()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), open.getComponent().getClassName());
        myAccount.pause().stop();
        PasswordActivity modify = Robolectric.buildActivity(PasswordActivity.class, open).setup().get();
        ((EditText) modify.findViewById(R.id.password_old_edittext)).setText(old);
        ((EditText) modify.findViewById(R.id.password_new_edittext)).setText(now);
        ((EditText) modify.findViewById(R.id.password_confirm_edittext)).setText(now);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        modify.findViewById(R.id.common_title_right_rl).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        for (int i = 0; i < 50 && !modify.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static JSONObject superPassword(StandInServer server) throws Exception {
        JSONObject users = OnlineUser.state(server).getJSONObject("users");
        return users.getJSONObject(users.keys().next()).getJSONObject("superPassword");
    }
}
