package ws.cysano.burnerline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * The app's start under Robolectric, as a device does it: the Application from the manifest, then the
 * LAUNCHER activity; every activity it starts is started in turn. Prints each activity that shows and its
 * visible texts. Not a test (no *Test name): README, "Start the app".
 */
public class AppStart {
    static final String APP = "ws.cysano.im.ui.KexinApp";
    static final String LAUNCHER = "ws.cysano.im.ui.login_registe.LauncherActivity";

    public static void main(String[] args) {
        for (String c : new String[] {APP, LAUNCHER}) {
            try {
                Class.forName(c, false, AppStart.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("The start path is not in the build yet: " + c + " is still listed in pom.xml <excludes>.");
                System.exit(2);
            }
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String local = "http://127.0.0.1:" + Integer.getInteger("standin.server.port", 47810);
        System.setProperty("ipcheck.url", local + "/ipcheck");   // the settings surefire gives the tests
        System.setProperty("activation.ping.url", local + "/rc/r/qp?phoneno=");
        System.setProperty("securequestion.mail.url", local + "/sendEmail");
        try {   // the IM/number stand-in server (stubs/), on loopback, before the app's core connects
            Class.forName("ws.cysano.standin.server.StandInServer")
                    .getMethod("start", int.class, java.io.File.class)
                    .invoke(null, Integer.getInteger("standin.server.port", 47810), new java.io.File("target/standin-server"));
            System.out.println("Stand-in server on 127.0.0.1:" + Integer.getInteger("standin.server.port", 47810));
        } catch (ReflectiveOperationException e) {
            System.out.println("Stand-in server not started: " + e);
        }
        Result r = new JUnitCore().run(Run.class);
        for (Failure f : r.getFailures()) {
            System.out.println("start failed: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, LAUNCHER);
            boolean pressed = false;
            for (int shown = 0; next != null && shown < 8; shown++) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ws.cysano.im.ui.login_registe.StartPath.front(cls); // the app's task in front, this activity on top
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
                idle();
                Activity a = c.get();
                System.out.println("Shows: " + a.getClass().getName());
                print(a.getWindow().getDecorView());
                next = started(app, a);
                // The first screen with nothing more to do waits for the user: press its first button, as one would.
                TextView button = next == null && !pressed ? button(a.getWindow().getDecorView()) : null;
                if (button != null) {
                    System.out.println("Presses: " + button.getText());
                    pressed = true;
                    button.performClick();
                    idle();
                    next = started(app, a);
                }
                if (a.isFinishing()) {  // a finished screen is destroyed, as on a device
                    c.pause().stop().destroy();
                }
                if (next != null && next.getComponent() == null) {
                    System.out.println("Starts outside the app: " + next);
                    next = null;
                }
            }
        }

        /** Runs the main looper 6 s of its clock, giving the core's answers (another thread) 3 s of real time. */
        static void idle() throws InterruptedException {
            for (int i = 0; i < 30; i++) {
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
        }

        static Intent started(Application app, Activity a) {
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            return next != null ? next : Shadows.shadowOf(a).getNextStartedActivity();
        }

        static TextView button(View v) {
            if (v.getVisibility() != View.VISIBLE || !v.isEnabled()) {
                return null;
            }
            if (v instanceof android.widget.Button && ((TextView) v).getText().length() > 0) {
                return (TextView) v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                TextView b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
            return null;
        }

        static void print(View v) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  text: " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    print(((ViewGroup) v).getChildAt(i));
                }
            }
        }
    }
}
