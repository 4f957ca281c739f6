package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.my_account.MyAccountActivity;

/**
 * A signed-in user links a real phone: My account's mobile row opens the setup screen in link mode, which
 * asks the server for a code; the activation screen sends the code the server texted, and the number becomes
 * the account's phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class LinkPhoneTest {

    @Test
    public void theTextedCodeLinksTheNumberToTheAccount() throws Exception {
        OnlineUser me = OnlineUser.start();
        MyAccountActivity myAccount = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        myAccount.findViewById(R.id.my_profile_edit_mobile_layout).performClick(); // no number yet: link one
        Intent open = shadowOf(myAccount).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), open.getComponent().getClassName());
        shadowOf(myAccount).clearNextStartedActivities(); // the master password guide My account opens on create
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, open).setup().get();
        assertEquals(setup.getString(R.string.link_phone_setup_title), // link mode keeps its own title
                ((TextView) setup.findViewById(R.id.common_title_tv)).getText().toString());
        ((EditText) setup.findViewById(R.id.setup_phonenumber_editview)).setText("2025550123");
        setup.findViewById(R.id.setup_link_continue_btn).performClick();
        // "is this your number?" (after a warning when the parser finds no area code): OK
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        ask.positiveButton.performClick();
        if (ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog() != ask) {
            ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        }
        OnlineUser.until(() -> shadowOf(setup).peekNextStartedActivity() != null);
        Intent activate = shadowOf(setup).getNextStartedActivity();
        assertEquals(ActivateActivity.class.getName(), activate.getComponent().getClassName());

        ActivateActivity screen = Robolectric.buildActivity(ActivateActivity.class, activate).setup().get();
        JSONArray outbox = OnlineUser.state(me.server).getJSONArray("outbox");
        JSONObject sms = outbox.getJSONObject(outbox.length() - 1);
        ((EditText) screen.findViewById(R.id.activate_code_editview)).setText(String.valueOf(sms.getInt("code")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // typing: the button takes no tap within 1 s of the last
        screen.findViewById(R.id.activate_continue_btn).performClick();
        OnlineUser.until(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2025550123", me.session.getSettingsStore().mobile);
        JSONObject account = OnlineUser.state(me.server).getJSONObject("users").getJSONObject(String.valueOf(me.userId));
        assertEquals(sms.getString("to"), account.getJSONObject("profile").getString("phone"));
        assertTrue(sms.getString("to").endsWith("2025550123"));
        me.stop();
    }
}
