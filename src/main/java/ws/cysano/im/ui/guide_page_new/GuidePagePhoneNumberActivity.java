/*
 * Shows an auto-looping image banner with a page indicator and a subtitle that follows the current
 * page, plus continue and close buttons. bindViews finds and sizes the banner before setupBanner
 * attaches the adapter, listener and indicator styling. The loop starts at 1000 ms and is slowed
 * once to 3000 ms by applyLoopDelay, either on the second page selection or on the first drag.
 * onStart, onStop and onDestroy start, stop and destroy the banner along with the activity. Back
 * is swallowed, so iv_back and continue_btn are the exits.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import app.analytics.PurchaseTracker;
import app.telvivex.db.SettingTable;
import app.guide.GuideKeys;
import app.banner.BannerImageAdapter;
import app.banner.BannerItem;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePagePhoneNumberActivity extends BaseActivity implements View.OnClickListener {
  public Banner banner;
  public CircleIndicator indicator;
  public TextView subtitle;

  /**
   * Latches once applyLoopDelay sets a time above 1000 ms, and it is never cleared.
   */
  public boolean loopLimitReached = false;
  /**
   * Counts onPageSelected calls; only from the second call on does a page change request the 3000
   * ms loop.
   */
  public int pageSwitchCount = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.guide_page_phone_number);
    bindViews();
    setupBanner();

    PurchaseTracker.recordPrimaryPurchase("first_open_new_phone_guide", "fo");
  }

  public final void setupBanner() {
    BannerImageAdapter adapter = new BannerImageAdapter(BannerItem.createEmptyList());
    banner.setAdapter(adapter).addOnPageChangeListener(new OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // This is a pre-increment. The first selection makes the count 1, which is not above 1, so
        // the 1000 ms loop stays. The second makes it 2 and switches to 3000 ms, after which the
        // latch ignores further calls.
        if (++pageSwitchCount > 1) {
          applyLoopDelay(3000L);
        }

        // Position 0 gets the first subtitle and every other position gets the second; the null
        // checks cover a layout without the subtitle view.
        if (0 == position) {
          if (subtitle != null) {
            subtitle.setText(getText(R.string.key_guide_subtitle_1));
          }
        } else {
          if (subtitle != null) {
            subtitle.setText(getText(R.string.key_guide_subtitle_2));
          }
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // A manual drag also slows the loop to 3000 ms, even before any second selection.
        if (ViewPager.SCROLL_STATE_DRAGGING == state) {
          applyLoopDelay(3000L);
        }
      }
    });

    banner.setIndicator(indicator, false);
    banner.setIndicatorNormalColor(getResources().getColor(R.color.color_ccc));
    banner.setIndicatorSelectedColor(getResources().getColor(R.color.color_333333));
    banner.setIndicatorNormalWidth((int)getResources().getDimension(R.dimen.space_6));
    banner.setIndicatorSelectedWidth((int)getResources().getDimension(R.dimen.space_6));

    // 1000 ms is not above 1000, so this call leaves loopLimitReached false and a later call can
    // still raise the time.
    applyLoopDelay(1000L);
  }

  public final void bindViews() {
    subtitle = findViewById(R.id.guide_page_subtitle);
    indicator = findViewById(R.id.indicator);
    banner = findViewById(R.id.banner);

    int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.space_38);
    // Example: with a 1080 px screen and a 100 px margin, the width is 1080 - 200 = 880 and the
    // height is (int)(880 * 0.88) = 774.
    int bannerWidth = getResources().getDisplayMetrics().widthPixels - 2 * horizontalMargin;
    int bannerHeight = (int)(bannerWidth * 0.88);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
    lp.setMargins(horizontalMargin, 0, horizontalMargin, 0);
    banner.setLayoutParams(lp);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
        // Close records "click_guide_close" and finishes without opening the number screen or
        // saving the dialog flag.
        PurchaseTracker.storePurchaseNumber("click_guide_close");
        finish();
        break;
      case R.id.continue_btn:
        continueToGetNumber();
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public final void continueToGetNumber() {
    PurchaseTracker.storePurchaseNumber("click_guide_contiune");

    GuideKeys.guideNone = GuideKeys.SOURCE_GUIDE;
    Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
    intent.putExtra("jumpClearTop", true);
    this.startActivity(intent);

    // Just to show dialogue after click start btn
    SettingTable.saveBooleanSetting("show3ItemDialogAfterSigin", true, this);

    finish();
  }

  // Once a loop time above 1000 ms has been set, later calls are ignored.
  public final void applyLoopDelay(long ms) {
    if (banner != null && !loopLimitReached) {
      banner.setLoopTime(ms);
      if (ms > 1000L) {
        loopLimitReached = true;
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    if (banner != null) {
      banner.start();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (banner != null) {
      banner.stop();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (banner != null) {
      banner.destroy();
    }
  }
}
