package ws.cysano.im.ui.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.passwordmanager.DropBox;

/** The vault home of a signed-in user: past its guide, the photo item opens the hidden albums,
 * whose Dropbox button opens the Dropbox screen. */
@RunWith(RobolectricTestRunner.class)
public class SafeboxActivityTest {

    @Test
    public void guideLeadsToTheHomeWhosePhotoItemOpensTheHiddenAlbums() {
        OnlineUser.signIn();
        SafeboxActivity vault = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        assertEquals(View.VISIBLE, vault.findViewById(R.id.guide_page_3_views).getVisibility());

        ViewPager guide = vault.findViewById(R.id.guide_page_viewpager);
        guide.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.enter_vault_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, vault.findViewById(R.id.safebox_main_view).getVisibility());

        vault.findViewById(R.id.tv_safebox_photo).performClick();
        Intent albums = shadowOf(vault).getNextStartedActivity();
        assertEquals(AlbumsActivity1.class.getName(), albums.getComponent().getClassName());
        assertEquals("hidden", albums.getStringExtra("currentId"));
        AlbumsActivity1 screen = Robolectric.buildActivity(AlbumsActivity1.class, albums).setup().get();
        assertFalse(screen.isFinishing());

        // the albums' Dropbox button opens the Dropbox screen
        SystemClock.sleep(1000);
        screen.findViewById(R.id.albums_dropbox_btn).performClick();
        assertEquals(DropBox.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
