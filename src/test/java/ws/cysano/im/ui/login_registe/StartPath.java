package ws.cysano.im.ui.login_registe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;

/** What the start-path tests share: the app's task in front, the first start, idling. */
public final class StartPath {
    private StartPath() {
    }

    /** As on a device, the app's task is in front with this activity on top. */
    public static void front(Class<? extends Activity> top) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A first start: the welcome screen's "Continue", then the screen registration opens. */
    public static android.content.Intent register() throws InterruptedException {
        front(WelcomeActivity.class);
        WelcomeActivity welcome = org.robolectric.Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(ws.cysano.burnerline.R.id.continue_btn).performClick();
        return idleUntilStarted(welcome);
    }

    /** Runs the main looper until the activity starts another one, giving the core's answers real time. */
    public static android.content.Intent idleUntilStarted(Activity a) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            android.content.Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A tap while the server takes the connection but never answers (a slow network): how long the tap held the UI thread, in ms */
    public static long tapOnSlowNetwork(android.view.View view) throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(silent.getLocalPort()));
            long start = System.currentTimeMillis();
            view.performClick();
            long held = System.currentTimeMillis() - start;
            Thread.sleep(4000); // the ping gives up
            return held;
        }
    }

    /** A tap on the view, then the screen it opens (it must be that screen), set up. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The main screen as a signed-in start shows it, what it started on its own set aside. */
    public static ws.cysano.im.ui.MainActivity main() {
        ws.cysano.im.ui.MainActivity main = org.robolectric.Robolectric.buildActivity(ws.cysano.im.ui.MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(main).getNextStartedActivity() != null | shadowOf(main).getNextStartedService() != null) {
        }
        return main;
    }

    /** BindEmailTest's binding: registered from Welcome, the email bound and confirmed from My account */
    public static void bindEmail(ws.cysano.standin.server.StandInServer server) throws Exception {
        BindEmailTest.bindEmail(server);
    }
}
