package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

/** A confirmed deactivation (the main menu's Help & About) deactivates the device on the server, wipes the account here and returns to Welcome. */
@RunWith(RobolectricTestRunner.class)
public class DeactivateAccountTest {

    private OnlineUser account;

    @After
    public void stop() {
        account.stop();
    }

    @Test
    public void confirmedDeactivationReachesTheServerAndWipesTheAccount() throws Exception {
        account = OnlineUser.start();
        Context app = RuntimeEnvironment.getApplication();
        // another alarm of the app pending: only then does Robolectric's AlarmManager.cancel, like a phone's, refuse a null intent
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, Long.MAX_VALUE,
                PendingIntent.getBroadcast(app, 0, new Intent("other"), PendingIntent.FLAG_IMMUTABLE));
        OnlineUser.saveFirstUser(app);
        MainActivity main = StartPath.main(); // the main screen's menu: help
        HelpAndAboutActivity help = StartPath.open(main, R.id.left_help_view, HelpAndAboutActivity.class);

        help.findViewById(R.id.deactivate_relativelayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(help).getNextStartedService();
        assertEquals(2, service.getIntExtra("service_access", 0));
        Robolectric.buildService(CMCoreService.class, service).create().startCommand(0, 1);

        assertEquals(WelcomeActivity.class.getName(), StartPath.idleUntilStarted(help).getComponent().getClassName());
        assertEquals(0, PreferenceStore.getInt2("currentUserId", app));
        assertEquals(0, KexinUserTable.countAll(app));
        JSONObject devices = OnlineUser.state(account.server).getJSONObject("devices");
        assertFalse(devices.getJSONObject(devices.keys().next()).getBoolean("activated"));
    }
}
