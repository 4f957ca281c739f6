package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.config2.StoragePaths;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.FriendTable;
import app.telvivex.db.PreferenceStore;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;

/** J22: the name given to a friend on the profile is kept in the friend list and in the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FriendChangeNameTest.TestApp.class)
public class FriendChangeNameTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    private static final int USER = 7;
    private Context context;

    @Before
    public void signedInUserWithAFriend() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        PreferenceStore.putInt2("currentUserId", USER, context);
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    @Test
    public void newNameIsKeptForTheFriendOfThatId() {
        Friend friend = new Friend();
        friend.kID = 5001L;
        friend.userId = 9001L;
        friend.nickName = "Dana";
        friend.authorityId = USER;
        friend.writeDb(context);
        UserSession.getInstance().getOwnFriends().addToCache(friend);

        Intent intent = new Intent(context, FriendChangeName.class)
                .putExtra("kexinID", friend.kID)
                .putExtra("name", "Dana");
        FriendChangeName screen = Robolectric.buildActivity(FriendChangeName.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.friend_change_name_edittext)).setText("  Dana from work ");
        ShadowSystemClock.advanceBy(Duration.ofMillis(5333));
        screen.findViewById(R.id.friend_change_name_search_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Dana from work", UserSession.getInstance().getOwnFriends().findByKid(friend.kID).getName());
        assertEquals("Dana from work", FriendTable.getFriendByKid(friend.kID, context).reserveName);
    }
}
