package ws.cysano.im.ui.cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;

/** J55: the news sources screen's "add" and the add screen's back button reach the activity's onClick. */
@RunWith(RobolectricTestRunner.class)
public class WiredButtonsTest {

    @Test
    public void addOpensTheAddScreenAndBackClosesIt() {
        RssEditSourceActivity sources = Robolectric.buildActivity(RssEditSourceActivity.class).setup().get();
        sources.findViewById(R.id.cmn_rss_head_info_img).performClick();
        ShadowActivity.IntentForResult add = shadowOf(sources).getNextStartedActivityForResult();
        assertEquals(RssAddSourceActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(65282, add.requestCode);

        RssAddSourceActivity adding = Robolectric.buildActivity(RssAddSourceActivity.class, add.intent).setup().get();
        adding.findViewById(R.id.cmn_rss_head_back_btn).performClick();
        assertTrue(adding.isFinishing());
    }
}
