package app.firstguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.im.ui.others.vaultfirstguide.VaultFirstGuideActivity;

/** The first-run guide's start button, handled by the page fragment, leaves the guide. */
@RunWith(RobolectricTestRunner.class)
public class FragmentButtonsTest {

    @Test
    public void startButtonOnTheLastGuidePageLeavesTheGuide() {
        VaultFirstGuideActivity guide = Robolectric.buildActivity(VaultFirstGuideActivity.class).setup().get();
        int last = guide.pagerAdapter.getCount() - 1;
        guide.viewPager.setCurrentItem(last, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = guide.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.firstguide_viewpager + ":" + last);

        page.getView().findViewById(R.id.page6_start_btn).performClick();

        // No account yet: the handler clears the activity stack and goes to password setup.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the start button did nothing", next);
        assertEquals(VaultSetupPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FgPageOneFragment", next.getStringExtra("activity"));
        assertTrue(guide.isFinishing());
    }
}
