package ws.cysano.im.ui.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.ProfileDb;
import app.telvivex.db.SettingTable;
import user.profile.UserProfile;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;

/** A new name typed on the profile screen goes to the server and, once it answers, into the stored profile;
 * the avatar sheet's "choose" row opens the gallery; the bound email shows with its name half starred. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileEditActivityTest {

    private OnlineUser account;

    @After
    public void stop() {
        account.stop();
    }

    @Test
    public void newNameIsSavedToTheProfile() throws Exception {
        account = OnlineUser.start();
        account.session.getSettingsStore().reloadIfNeeded(RuntimeEnvironment.getApplication()); // stored, as WelcomeActivity does
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MyProfileEditActivity.class)
                .putExtra("fromMyAccount", true);
        MyProfileEditActivity profile = Robolectric.buildActivity(MyProfileEditActivity.class, open).setup().get();
        MyProfileEditItemActivity name = StartPath.open(profile, R.id.rl_uer_name_main, MyProfileEditItemActivity.class);

        ((EditText) name.findViewById(R.id.my_profile_edit_fullname_textview)).setText("Alice Weber");
        name.findViewById(R.id.common_title_right_tv_rl).performClick();
        OnlineUser.until(name::isFinishing);
        UserProfile stored = new UserProfile();
        ProfileDb.loadProfile(stored, RuntimeEnvironment.getApplication());
        assertEquals("Alice Weber", stored.nickName);

        // the avatar sheet's "choose" row opens the gallery
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within a second of the last are dropped
        profile.findViewById(R.id.my_profile_edit_add_photo_relativelayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_phone_view).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(profile).getNextStartedActivity().getAction());
    }

    @Test
    public void boundEmailIsStarredBeforeTheAtOnly() throws Exception {
        account = OnlineUser.start();
        SettingTable.saveSetting(PreferenceStore.bindedEmail, "anna@anna.org", RuntimeEnvironment.getApplication());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MyProfileEditActivity.class)
                .putExtra("fromMyAccount", true);
        MyProfileEditActivity profile = Robolectric.buildActivity(MyProfileEditActivity.class, open).setup().get();
        assertEquals("an**@anna.org",
                ((TextView) profile.findViewById(R.id.my_profile_email_value_textview)).getText().toString());
    }
}
