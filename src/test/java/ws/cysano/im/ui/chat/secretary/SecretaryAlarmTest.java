package ws.cysano.im.ui.chat.secretary;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.content.Context;

import app.chat.secretary.SecretaryAlarms;
import app.telvivex.db.SecretaryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;
import ws.cysano.im.ui.login_registe.StartPath;

/** A secretary alarm, when it goes off, reaches SecretaryReceiver through the manifest and stores its message. */
@RunWith(RobolectricTestRunner.class)
public class SecretaryAlarmTest {

    @Test
    public void phoneAlarmGoesOffAndStoresTheSecretaryMessage() throws Exception {
        OnlineUser.server();
        StartPath.register(); // the first start's account, activated by the app's own login
        Context context = RuntimeEnvironment.getApplication();
        SecretaryAlarms.addPhoneAlarm(context, 109, 0, "+15550100", "3");

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.getScheduledAlarms().stream().filter(a -> a.operation != AlarmReceiver.alarmIntent).findFirst().get().operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, SecretaryDao.countUnread(context));
    }
}
