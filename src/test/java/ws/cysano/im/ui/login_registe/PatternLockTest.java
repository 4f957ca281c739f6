package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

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
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.graphical_psw.CreateDotLockActivity;
import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * With an email linked, turning the pattern lock on asks the master password (a wrong one is answered with a
 * message), then a pattern is drawn twice (after a refused short one); the lock settings then ask for it, and it
 * opens them, even drawn right after a wrong one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class PatternLockTest {

    @Test
    public void aPatternIsDrawnConfirmedAndLaterUnlocks() throws Exception {
        StandInServer server = OnlineUser.server();
        BindEmailTest.bindEmail(server); // master password "1111"
        StartPath.front(SetLockActivity.class);
        SetLockActivity settings = Robolectric.buildActivity(SetLockActivity.class).setup().get();
        MessageDialog ask = master(settings, "9999");
        for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() == ask || ShadowDialog.getLatestDialog() == settings.loadingDialog13); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Dialog told = ShadowDialog.getLatestDialog();
        assertNotSame(ask, told);
        assertTrue(told.isShowing());
        told.dismiss();
        master(settings, "1111");
        Intent create = StartPath.idleUntilStarted(settings);
        assertEquals(CreateDotLockActivity.class.getName(), create.getComponent().getClassName());

        CreateDotLockActivity pattern = Robolectric.buildActivity(CreateDotLockActivity.class, create).setup().get();
        draw(pattern.touchView, "012"); // too short: refused, the keys come back after a moment
        draw(pattern.touchView, "0485");
        draw(pattern.touchView, "0485");
        assertTrue(pattern.isFinishing());

        SetLockActivity again = Robolectric.buildActivity(SetLockActivity.class).setup().get();
        Intent asked = shadowOf(again).getNextStartedActivity();
        assertEquals(DrawDotLockActivity.class.getName(), asked.getComponent().getClassName());
        DrawDotLockActivity unlock = Robolectric.buildActivity(DrawDotLockActivity.class, asked).setup().get();
        draw(unlock.touchView, "0124"); // wrong: the keys turn red for a moment, once the screen draws them
        unlock.touchView.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
        draw(unlock.touchView, "0485", 500, 2); // begun once they clear, the finger resting on the way past a second
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the doors open
        assertTrue(unlock.isFinishing());
        server.stop();
    }

    /** "turn on", then the master password typed into the dialog that asks it */
    private static MessageDialog master(SetLockActivity settings, String password) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps within 0.5 s of the last are dropped
        settings.findViewById(R.id.turn_on_layout).performClick();
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        ask.showPasswordEdit().setText(password);
        ask.positiveButton.performClick();
        return ask;
    }

    /** once the dots have shown, a finger over the keys (indices into keyViews) */
    private static void draw(GrapicalTouchView view, String keys) {
        draw(view, keys, 2000, -1);
    }

    /** after waitMs, the finger over the keys, resting 600 ms after the key at index rest */
    private static void draw(GrapicalTouchView view, String keys, long waitMs, int rest) {
        ShadowLooper.idleMainLooper(waitMs, TimeUnit.MILLISECONDS);
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        long down = SystemClock.uptimeMillis();
        for (int k = 0; k <= keys.length(); k++) {
            View key = view.keyViews.get(keys.charAt(Math.min(k, keys.length() - 1)) - '0');
            int[] at = new int[2];
            key.getLocationInWindow(at);
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k < keys.length() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] - origin[0] + key.getWidth() / 2f, at[1] - origin[1] + key.getHeight() / 2f, 0));
            if (k == rest) {
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            }
        }
    }
}
