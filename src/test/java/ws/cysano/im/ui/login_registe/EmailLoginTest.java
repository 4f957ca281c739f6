package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import user.profile.UserProfile;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.my_account.SetAccountPasswordActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * An account made on another phone, with a confirmed email and master password "2580"; on a fresh install the
 * welcome screen's restore row leads to the restore screen, which logs in with the email and master password: the
 * device joins that account and the main screen opens with its ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class EmailLoginTest {

    static final String EMAIL = "traveller@example.org";

    @Test
    public void theEmailAndMasterPasswordRestoreTheAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        StandInServer server = OnlineUser.server();
        OnlineUser.Peer other = otherPhone(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the fresh install's welcome screen: "Restore account", then the restore alert's button
        StartPath.front(WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_restore_account_tv).performClick();
        FirstLoginAlertActivity alert = Robolectric.buildActivity(FirstLoginAlertActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a user's taps are a second apart (the screens drop double taps)
        alert.findViewById(R.id.first_login_alert_btn).performClick();
        FirstLoginActivity login = Robolectric.buildActivity(FirstLoginActivity.class, shadowOf(alert).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.first_login_email_input)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.first_login_pin_input)).setText("2580");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        login.findViewById(R.id.btn_fist_login_next_step).performClick();
        OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog); // the server's answer to the email
        ((MessageDialog) ShadowDialog.getLatestDialog()).negativeButton.performClick(); // "this device joins the account": OK
        Intent next = StartPath.idleUntilStarted(login);
        assertNotNull(next);
        assertEquals(SetAccountPasswordActivity.class.getName(), next.getComponent().getClassName());

        SetAccountPasswordActivity passcode = Robolectric.buildActivity(SetAccountPasswordActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View one = passcode.numberAdapter.getView(0, null, passcode.numberGridView).findViewById(R.id.imageView_show);
        one.performClick(); // no field focused yet: nothing is typed
        EditText field = passcode.findViewById(R.id.set_account_password_edittext);
        shadowOf(passcode).setCurrentFocus(field); // the user taps the password field, then the keypad's "1"
        one.performClick();
        assertEquals("1", field.getText().toString());
        passcode.findViewById(R.id.set_account_password_continue_btn).performClick();
        next = StartPath.idleUntilStarted(passcode);

        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UserProfile profile = UserSession.getInstance().getSettingsStore();
        assertEquals(other.userId, profile.userId);
        assertEquals(other.publicId, profile.publicUserId);
        JSONObject devices = OnlineUser.state(server).getJSONObject("devices");
        for (String id : devices.keySet()) {
            assertEquals(other.userId, devices.getJSONObject(id).getLong("userId")); // both phones on that account
        }
        server.stop();
    }

    /** the other phone, speaking the server's line protocol: its account, master password and confirmed email */
    private static OnlineUser.Peer otherPhone(StandInServer server) throws Exception {
        OnlineUser.Peer other = new OnlineUser.Peer(server, "other");
        String token = md5(md5(md5("2580")));
        String json = new JSONObject().put("Email", EMAIL).put("EmailMd5", md5(EMAIL)).toString();
        other.send("CommonRestCall", 4L, 28, "&json=" + URLEncoder.encode(json, "UTF-8") + "&passwordToken=" + token
                + "&secureQAs=qa&secureCookie=version2.100.t.algver1.salt.key", "linkEmail", 0);
        other.expect("OnCommonRestCallResponse");
        JSONArray outbox = OnlineUser.state(server).getJSONArray("outbox");
        HttpURLConnection link = (HttpURLConnection) new URL(outbox.getJSONObject(outbox.length() - 1).getString("link")).openConnection();
        assertEquals(200, link.getResponseCode());
        other.close();
        return other;
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
