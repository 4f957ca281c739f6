package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import ws.cysano.im.ui.KexinApp;

/** J31: an invite to several chosen numbers goes out as one SMS to all of them, with the link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SendSmsActivityTest.TestApp.class)
public class SendSmsActivityTest {

    /** The app object without its start-up work. */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void theInviteGoesToEveryChosenNumberWithTheLink() {
        Context context = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        Intent intent = new Intent(context, SendSmsActivity.class)
                .putExtra("deviceID", "https://invite.example/abc")
                .putExtra("phones", new String[]{"14155550100", "14155550101"})
                .putExtra("names", new String[]{"Ann", "Bo"});
        SendSmsActivity screen = Robolectric.buildActivity(SendSmsActivity.class, intent).setup().get();

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:14155550100;14155550101", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://invite.example/abc"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
