/*
 * Inflates a title-less guide layout and hands its root RelativeLayout to a GuidePageController,
 * which is then asked to show the guide pages.
 */
package ws.cysano.im.ui.guide_page.version2;

import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import j.a.a.k.friendrequest.guide.GuidePageController;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageTelviVexNewActivity extends BaseActivity {
  public RelativeLayout guideLayout;
  public GuidePageController guidePresenter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, because Android rejects window
    // features requested after content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.guide_page_private_number_3_views);

    initGuide();
  }

  public final void initGuide() {
    guideLayout = findViewById(R.id.guide_page_private_number_3_views);
    guidePresenter = new GuidePageController(this, guideLayout);
    guidePresenter.showGuidePages();
  }
}
