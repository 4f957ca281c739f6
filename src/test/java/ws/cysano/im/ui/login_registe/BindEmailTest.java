package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.session.ActivityStack;
import app.session.UserSession;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSuperPasswordSecurityQuestionActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * The account the start created binds an email from My account: the address and a secret question go to the
 * server, which mails a confirmation link; the confirm screen completes only once the link has been followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class BindEmailTest {

    static final String EMAIL = "owner@example.org";

    @Test
    public void theMailedLinkConfirmsTheEmail() throws Exception {
        StandInServer server = OnlineUser.server();
        bindEmail(server);
        server.stop();
    }

    /** the app's task in front as each started screen's own ActivityManager sees it (WelcomeActivity's timer asks) */
    static void keepInFront() {
        StartPath.front(MainActivity.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (Activity a : ActivityStack.getInstance()) {
            shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        }
    }

    /** binds and confirms EMAIL for the account StartPath.register() created (master password "1111") */
    static void bindEmail(StandInServer server) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        StartPath.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        keepInFront();
        OnlineUser.until(() -> UserSession.getInstance().hasVerifiedNumber); // the login's answer handled
        // My account's email row: the guide page, whose button opens the email screen
        ActivityController<MyAccountActivity> myAccount = Robolectric.buildActivity(MyAccountActivity.class).setup();
        shadowOf(myAccount.get()).clearNextStartedActivities(); // the master password guide My account opens on create
        myAccount.get().findViewById(R.id.my_account_email_relativelayout).performClick();
        Intent open = shadowOf(myAccount.get()).getNextStartedActivity();
        assertEquals(GuidePageLinkEmailActivity.class.getName(), open.getComponent().getClassName());
        myAccount.pause().stop();
        GuidePageLinkEmailActivity guide = Robolectric.buildActivity(GuidePageLinkEmailActivity.class, open).setup().get();
        guide.findViewById(R.id.link_email_button).performClick();
        open = shadowOf(guide).getNextStartedActivity();
        assertEquals(NewSetupEmailActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<NewSetupEmailActivity> setupScreen = Robolectric.buildActivity(NewSetupEmailActivity.class, open).setup();
        NewSetupEmailActivity setup = setupScreen.get();
        ((EditText) setup.findViewById(R.id.set_login_link_email)).setText(EMAIL);
        setup.findViewById(R.id.set_login_link_email_confirm_btn).performClick();
        open = StartPath.idleUntilStarted(setup); // the address is no other account's: the secret question
        assertEquals(NewSuperPasswordSecurityQuestionActivity.class.getName(), open.getComponent().getClassName());

        setupScreen.pause().stop(); // the next screen in front
        ActivityController<NewSuperPasswordSecurityQuestionActivity> questionScreen =
                Robolectric.buildActivity(NewSuperPasswordSecurityQuestionActivity.class, open).setup();
        NewSuperPasswordSecurityQuestionActivity question = questionScreen.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps within 0.5 s of the last are dropped
        question.findViewById(R.id.choose_layout).performClick();
        shadowOf(question).receiveResult(shadowOf(question).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("question", "q").putExtra("index", 2));
        ((EditText) question.findViewById(R.id.set_super_password_answer_edit_text)).setText("blue river");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        question.findViewById(R.id.common_title_right_tv_rl).performClick();
        open = StartPath.idleUntilStarted(question);
        assertEquals(NewConfirmEmailActivity.class.getName(), open.getComponent().getClassName());

        questionScreen.pause().stop();
        ActivityController<NewConfirmEmailActivity> confirmScreen = Robolectric.buildActivity(NewConfirmEmailActivity.class, open).setup();
        NewConfirmEmailActivity confirm = confirmScreen.get();
        confirm.findViewById(R.id.account_confirm_email_btn).performClick(); // the mail's link not yet followed
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertFalse(confirm.isFinishing());

        JSONArray outbox = OnlineUser.state(server).getJSONArray("outbox");
        JSONObject mail = outbox.getJSONObject(outbox.length() - 1);
        assertEquals(EMAIL, mail.getString("to"));
        HttpURLConnection link = (HttpURLConnection) new URL(mail.getString("link")).openConnection();
        assertEquals(200, link.getResponseCode());
        link.disconnect();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        confirm.findViewById(R.id.account_confirm_email_btn).performClick();
        for (int i = 0; i < 50 && !confirm.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals(EMAIL, SettingTable.getStringSetting(PreferenceStore.bindedEmail, app));
        JSONObject users = OnlineUser.state(server).getJSONObject("users");
        JSONObject account = users.getJSONObject(users.keys().next());
        assertTrue(account.getBoolean("emailConfirmed"));
        assertNotNull(account.getJSONObject("superPassword").getString("secureQAs"));
        confirmScreen.pause().stop().destroy();
        questionScreen.destroy(); // closed by the confirm screen's result
        setupScreen.destroy();
    }
}
