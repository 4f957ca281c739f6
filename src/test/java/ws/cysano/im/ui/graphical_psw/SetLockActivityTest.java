package ws.cysano.im.ui.graphical_psw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import app.crypto2.KeyManager;
import app.lock.dot.DotLockHelper;
import app.session.UserSession;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import user.profile.FileRecord;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

/** J53: with a pattern set, ticking a vault item in the lock settings puts that item, and only it, behind the pattern. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SetLockActivityTest.TestApp.class)
public class SetLockActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void tickedItemAsksForThePatternOthersDoNot() {
        Context context = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        FileRecord user = new FileRecord();
        user.localPath = "2468";
        user.size = 1;
        KexinUserTable.saveNew(user, context);
        // as WelcomeActivity does after saveNew: the user's key, which encrypts data2 and data5
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(user.recordId);
        PreferenceStore.putInt2("currentUserId", user.recordId, context);
        KexinUserTable.setData5(user.recordId, context, "14789");
        KexinUserTable.setData2(user.recordId, context, "0");

        SetLockActivity settings = Robolectric.buildActivity(SetLockActivity.class).setup().get();
        // the settings screen itself asks for the pattern when it opens (LOCK_ACTION_ALL)
        assertEquals(DrawDotLockActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.video_checkbox).performClick();

        Activity videos = Robolectric.buildActivity(Activity.class).setup().get();
        DotLockHelper.checkAndLaunch(videos, 255, DotLockHelper.LOCK_ACTION_VIDEO_CALL);
        Intent asked = shadowOf(videos).getNextStartedActivity();
        assertEquals(DrawDotLockActivity.class.getName(), asked.getComponent().getClassName());

        DotLockHelper.checkAndLaunch(videos, 255, DotLockHelper.LOCK_ACTION_AUDIO_CALL);
        assertNull(shadowOf(videos).getNextStartedActivity());
    }
}
