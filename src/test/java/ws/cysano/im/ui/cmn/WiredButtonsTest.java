package ws.cysano.im.ui.cmn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;

/** In the news reader, the menu's sources screen adds a source (its name and address): saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class WiredButtonsTest {

    @Test
    public void anAddedSourceIsSavedAndListed() {
        RssNewsListActivity news = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
        news.findViewById(R.id.cmn_rss_left_slidemenu_title).performClick();
        RssEditSourceActivity sources = Robolectric.buildActivity(RssEditSourceActivity.class,
                shadowOf(news).getNextStartedActivityForResult().intent).setup().get();
        sources.findViewById(R.id.cmn_rss_head_info_img).performClick();
        ShadowActivity.IntentForResult add = shadowOf(sources).getNextStartedActivityForResult();
        RssAddSourceActivity adding = Robolectric.buildActivity(RssAddSourceActivity.class, add.intent).setup().get();
        adding.nameEditText.setText("Local paper");
        adding.urlEditText.setText("news.example/rss");
        adding.findViewById(R.id.cmn_rss_add_source_verify).performClick();
        assertTrue(adding.isFinishing());
        shadowOf(sources).receiveResult(add.intent, shadowOf(adding).getResultCode(), null);
        assertTrue(sources.displayItems.stream().anyMatch(s -> "http://news.example/rss".equals(s.url)));
    }
}
