package ws.cysano.im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.config.SecuritySettings;
import app.session.UserSession;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.others.LockoutActivity;

/** A screen on BaseActivity: it starts, locks after the idle time (input pushes it back), shows its loading dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseActivityTest.TestApp.class)
public class BaseActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    public static class Screen extends BaseActivity {
    }

    @Before
    public void signedIn() {
        KexinApp.sessionStarted = true;
        UserSession session = UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        SecuritySettings security = new SecuritySettings();
        security.autoLockTime = 1; // minutes
        session.setChatSettings(security);
        BlPasswordManager.setPasswordRequired(true);
    }

    @Test
    public void locksAfterIdleTimeCountedFromLastTouch() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(screen.isFinishing());
        BaseActivity.updateLockTimer();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Intent lock = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockoutActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void showsOneLoadingDialogAndDismissesIt() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.showLoadingDialog();
        Dialog first = ShadowDialog.getLatestDialog();
        screen.showLoadingDialog();
        assertSame(first, ShadowDialog.getLatestDialog());
        assertTrue(first.isShowing());

        screen.dismissLoadingDialog();
        assertFalse(first.isShowing());
    }
}
