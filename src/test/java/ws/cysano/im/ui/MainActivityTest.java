package ws.cysano.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import app.contacts.fragment.ContactMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.im.ui.others.HelpAndAboutActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

/** The main shell of a signed-in user: its tabs, the bottom bar switching them, the left menu (help, vault, security). */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class MainActivityTest {

    @Test
    public void signedInUserSeesTheTabsAndSwitchesThemFromTheBottomBar() {
        OnlineUser.saveFirstUser(RuntimeEnvironment.getApplication());
        OnlineUser.signIn().hasVerifiedNumber = false; // signed in, not online
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(main.isFinishing());
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getItemCount());
        int shown = 0;
        for (int id : new int[] {R.id.message_view, R.id.calls_view, R.id.numbers_view, R.id.contacts_view, R.id.security_view}) {
            TextView tab = main.findViewById(id);
            shown += tab.isShown() && tab.getText().length() > 0 ? 1 : 0;
        }
        assertEquals(4, shown);
        assertTrue(main.pagerAdapter.fragments.get(0).isResumed());

        main.findViewById(R.id.contacts_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(main.pagerAdapter.fragments.get(3) instanceof ContactMainFragment);
        assertTrue(main.pagerAdapter.fragments.get(3).isResumed());

        // the left menu slides open (the slide itself needs drawing, which Robolectric does not do)
        DrawerLayout drawer = main.findViewById(R.id.drawer_view);
        final int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        main.findViewById(R.id.left_view).performClick();
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        main.findViewById(R.id.left_help_view).performClick();
        assertEquals(HelpAndAboutActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.left_private_view).performClick();
        assertEquals(SafeboxActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.left_security_view).performClick();
        assertEquals(SecuritySettingsActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.left_friends_view).performClick();
        assertEquals(FriendActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the settings hub opens on its own (no tab host) and its Profile row opens My account
        main.findViewById(R.id.left_more_view).performClick();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        more.findViewById(R.id.setting_personal_relativelayout).performClick();
        assertEquals(MyAccountActivity.class.getName(), Shadows.shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }
}
