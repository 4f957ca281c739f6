package ws.cysano.im.ui.notification_set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.NotificationHelper;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.VaultMenuActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/** From the vault settings menu, turning "do not disturb" on persists and silences chat notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void doNotDisturbSwitchPersistsAndSilencesNotifications() {
        OnlineUser.signIn();
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();
        menu.findViewById(R.id.setting_notification_relativelayout).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());

        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        assertTrue(new NotificationHelper(screen).needNotification("", 6));
        screen.findViewById(R.id.notifications_manual_wurao_checkbox).performClick();
        screen.finish();

        NotificationsActivity again = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        assertTrue(((CMCheckBoxNew) again.findViewById(R.id.notifications_manual_wurao_checkbox)).isChecked());
        assertFalse(((CMCheckBoxNew) again.findViewById(R.id.notifications_timer_wurao_checkbox)).isChecked());
        assertFalse(new NotificationHelper(again).needNotification("", 6));
    }
}
