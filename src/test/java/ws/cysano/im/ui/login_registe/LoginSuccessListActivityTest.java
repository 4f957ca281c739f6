package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.geometry.Point2;
import app.session.UserSession;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SuccessLoginStore;
import app.update.UsageStats;
import ws.cysano.im.ui.KexinApp;

/** J8: the login history lists the signed-in user's own logins only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginSuccessListActivityTest.TestApp.class)
public class LoginSuccessListActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void listsTheCurrentUsersLogins() {
        Context app = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(app);
        login(7, app);
        login(7, app);
        login(8, app);
        PreferenceStore.putInt2("currentUserId", 7, app);

        LoginSuccessListActivity history = Robolectric.buildActivity(LoginSuccessListActivity.class).setup().get();

        assertEquals(2, history.historyList.size());
    }

    private static void login(int userId, Context context) {
        UsageStats stats = new UsageStats();
        stats.userAccount = "2026-12-16 01:00:00";
        stats.networkType = userId;
        stats.settings = new Point2(0.0, 0.0);
        SuccessLoginStore.insertSuccessLogin(stats, context);
    }
}
