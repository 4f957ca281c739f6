package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.telvivex.db.FailedLoginStore;
import app.update.UpdateInfo;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateConfirmActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectYourTelviVexActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * A returning user who changed the master password to one with letters and turned "require password"
 * on is asked for it at the start, in the text field: a wrong one is an intruder record, the right one signs in and
 * is a row of the login history; MainActivity left idle then locks, and the same password lifts the lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class SignInAfterRegisterTest {

    @Test
    public void returningUserSignsInWithTheChangedMasterPassword() throws Exception {
        StandInServer server = OnlineUser.server();
        // the number pages once (their plan page marks registration done): a region, its first number
        PrivateSelectRegionActivity region = Robolectric.buildActivity(PrivateSelectRegionActivity.class, StartPath.register()).setup().get();
        PrivateSelectYourTelviVexActivity numbers = Robolectric.buildActivity(PrivateSelectYourTelviVexActivity.class, row(region, region.listView, 1)).setup().get();
        OnlineUser.until(() -> numbers.codeAdapter.getCount() > 0);
        Robolectric.buildActivity(PrivateConfirmActivity.class, row(numbers, numbers.phoneListView, 0)).setup();
        MasterPasswordTest.modify("1111", "ab8642"); // its screen turns StrongPassword on
        MyProfileEditActivity profile = StartPath.open(StartPath.main(), R.id.profile_rl, MyProfileEditActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps within a second of the last are dropped
        profile.findViewById(R.id.require_password_checkbox).performClick();

        StartPath.front(WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent signInIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        StartPath.front(SignInActivity.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        signIn.passTextView.setText("ab8643"); // a password with letters: typed, not tapped
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        signIn.passTextView.setText("ab8642");

        Intent mainIntent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertEquals("ab8643", Robolectric.buildActivity(LoginFailedListActivity.class).setup().get().historyList.get(0).version);
        assertEquals(2, Robolectric.buildActivity(LoginSuccessListActivity.class).setup().get().historyList.size());

        // MainActivity left untouched past the auto-lock time (2 minutes unless set): the lock screen
        StartPath.front(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        ShadowLooper.idleMainLooper(130, TimeUnit.SECONDS);
        Intent lockIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LockoutActivity.class.getName(), lockIntent.getComponent().getClassName());
        LockoutActivity lock = Robolectric.buildActivity(LockoutActivity.class, lockIntent).setup().get();
        lock.passTextView.setText("ab8642");
        assertTrue(lock.isFinishing());
        server.stop();
    }

    /** an intruder record without a face photo, drawn in the row view of one with a photo, opens no photo on a tap */
    @Test
    public void aRecordWithoutAPhotoDoesNotOpenTheEarlierRecordsPhoto() throws Exception {
        OnlineUser.signInAfresh();
        Context context = RuntimeEnvironment.getApplication();
        UpdateInfo bare = new UpdateInfo(); // the camera took no photo
        bare.url = "2026-01-01 10:00:00";
        bare.version = "1234";
        bare.name = "";
        FailedLoginStore.insertFailedLogin(bare, context);
        UpdateInfo faced = new UpdateInfo();
        faced.url = "2026-01-02 10:00:00";
        faced.version = "5678";
        faced.name = new File(context.getFilesDir(), "intruder1.jpg").getPath();
        FailedLoginStore.insertFailedLogin(faced, context); // newest first: row 0

        LoginFailedListActivity screen = Robolectric.buildActivity(LoginFailedListActivity.class).setup().get();
        View recycled = screen.adapter.getView(0, null, screen.listView); // scrolled off, its view comes back for row 1
        screen.adapter.getView(1, recycled, screen.listView)
                .findViewById(R.id.login_failed_list_item_head_imageview).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** a tap on the list's row, then what it opens */
    private static Intent row(Activity screen, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(screen).getNextStartedActivity();
    }
}
