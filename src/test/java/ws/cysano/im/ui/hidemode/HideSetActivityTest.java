package ws.cysano.im.ui.hidemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config.SecuritySettings;
import app.launcher.HideAppUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

/**
 * Turning hidden mode on asks for the outgoing-call permission before dialling; the test dial of the key is
 * caught and leads to the last step; confirming hidden mode removes the launcher entry and keeps the mode on; dialling
 * the key then opens the app, another number not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class HideSetActivityTest {

    /** the phone's outgoing call broadcast for NUMBER; returns the number the call goes on with (null: dropped) */
    private static String dial(Application app, String number) {
        final String[] result = {"unset"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void dialledKeyTurnsHiddenModeOnThenOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        OnlineUser.signIn();
        HideAppUtil.saveLaunchKey("4321", app);
        TestDialActivity test = Robolectric.buildActivity(TestDialActivity.class).setup().get();
        test.findViewById(R.id.test_dial_turnon_btn).performClick();
        assertNull(shadowOf(test).getNextStartedActivity()); // the dialled key reaches the app only once this is allowed
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        test.findViewById(R.id.test_dial_turnon_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(test).getNextStartedActivity().getAction());

        assertEquals("##1234", dial(app, "##1234"));
        assertNull(shadowOf(test).getNextStartedActivity());
        assertNull(dial(app, "##4321"));
        Intent next = shadowOf(test).getNextStartedActivity();
        assertEquals(HideSetActivity.class.getName(), next.getComponent().getClassName());
        HideSetActivity screen = Robolectric.buildActivity(HideSetActivity.class, next).setup().get();

        screen.findViewById(R.id.hide_set_btn).performClick();

        ComponentName launcher = new ComponentName(screen.getPackageName(),
                "ws.cysano.im.ui.login_registe.LauncherActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                screen.getPackageManager().getComponentEnabledSetting(launcher));
        assertTrue(HideAppUtil.isHidden());
        assertTrue(SecuritySettings.isHideMode(screen));
        shadowOf(app).clearNextStartedActivities();
        dial(app, "##1234");
        assertNull(shadowOf(app).getNextStartedActivity());
        dial(app, "##4321");
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
