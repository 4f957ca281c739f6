/*
 * Shows a swipeable set of advanced-feature pages with a title and a row of up to seven dot
 * indicators. onCreate picks how many pages the install variant gets and stores that in the static
 * pageLimit. initViews then hides the unused dots, and initPager builds the adapter, jumps to the
 * requested page and schedules the dots to fade out. Page indexes run from 0 to 6 over the full
 * set: initPager maps a full index down to a pager position, and onPageSelected maps it back to
 * choose the title.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import ws.cysano.burnerline.R;
import ui.hidemode.fragment.AdvancedPagerAdapter;
import ws.cysano.im.ui.view.BaseFragmentActivity;
import app.util.AppInstallUtil;

public class AdvancedVerSetActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public AdvancedPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TextView titleView;
    public LinearLayout indicatorLayout;

    /**
     * One dot per page in the full set, and dot i belongs to pager position i; updateDots stays
     * inside the array only because pageLimit never exceeds 6.
     */
    public ImageView[] dotViews = new ImageView[7];

    /**
     * Static, so a value set by one instance is seen by the next; onPageSelected uses it to choose
     * the position mapping, and updateDots uses it as the highest dot index.
     */
    public static int pageLimit = 6;

    /**
     * Read from the intent extra of the same name; when true, a single page is shown and every dot
     * is hidden.
     */
    public boolean onlySticker = false;

    // Hides the page indicator when message 1 arrives
    public Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                indicatorLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advancedverset_layout);
        // These values must agree with the dots hidden in initViews and the shifts in initPager
        // and onPageSelected. In the default branch the field is assigned only when
        // isNewerThanLimit holds; otherwise it keeps whatever the static field already holds.
        if (AppInstallUtil.isLiteVersion(this)) {
            pageLimit = 4;
        } else if (AppInstallUtil.isVaultPackage(this)) {    // 锁保险柜版本
            if (AppInstallUtil.isFlagDisabled(this)) {
                pageLimit = 3;
            } else {
                pageLimit = 4;
            }
        } else {
            if (AppInstallUtil.isNewerThanLimit(this)) {
                pageLimit = 6;
            }
        }
        // Views must exist before initPager, which hides dots and sets the title on them.
        initViews();
        initPager();
    }

    public final void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        titleView = (TextView) findViewById(R.id.common_title_tv);
        titleView.setText(R.string.advan_lckscrn_title);
        indicatorLayout = (LinearLayout) findViewById(R.id.navigation_indicator_layout);
        dotViews[0] = (ImageView) findViewById(R.id.dot0);
        dotViews[1] = (ImageView) findViewById(R.id.dot1);
        dotViews[2] = (ImageView) findViewById(R.id.dot2);
        dotViews[3] = (ImageView) findViewById(R.id.dot3);
        dotViews[4] = (ImageView) findViewById(R.id.dot4);
        dotViews[5] = (ImageView) findViewById(R.id.dot5);
        dotViews[6] = (ImageView) findViewById(R.id.dot6);

        // Hides the dots for pages the variant lacks; for example, lite keeps dots 0 to 3 for its
        // four pages.
        if (AppInstallUtil.isLiteVersion(this)) {
            dotViews[4].setVisibility(View.GONE);
            dotViews[5].setVisibility(View.GONE);
            dotViews[6].setVisibility(View.GONE);
        } else if (AppInstallUtil.isVaultPackage(this)) {  // 锁保险柜版本
            dotViews[4].setVisibility(View.GONE);
            dotViews[5].setVisibility(View.GONE);
            dotViews[6].setVisibility(View.GONE);
            if (AppInstallUtil.isFlagDisabled(this)) {
                dotViews[3].setVisibility(View.GONE);
            }
        } else {
            if (AppInstallUtil.isNewerThanLimit(this)) {
                dotViews[6].setVisibility(View.GONE);
            }
        }
    }

    public final void initPager() {
        Intent intent = getIntent();
        if (intent != null) {
            onlySticker = intent.getBooleanExtra("onlySticker", false);
            // pageLimit 1 overrides the variant value; no case in onPageSelected matches 1, so the
            // position passes through unchanged there.
            if (onlySticker) {
                pageLimit = 1;

                dotViews[0].setVisibility(View.GONE);
                dotViews[1].setVisibility(View.GONE);
                dotViews[2].setVisibility(View.GONE);
                dotViews[3].setVisibility(View.GONE);
                dotViews[4].setVisibility(View.GONE);
                dotViews[5].setVisibility(View.GONE);
                dotViews[6].setVisibility(View.GONE);

                titleView.setText(R.string.advan_ver_emoji);
            }
        }

        FragmentManager fManager = getSupportFragmentManager();
        pagerAdapter = new AdvancedPagerAdapter(this, fManager, onlySticker);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // PageIndex is a full-set index, turned into a pager position by subtracting the pages the
        // variant skips. For example, vault with the flag enabled turns index 5 into position 3,
        // and the newer default variant turns index 3 into 2 because index 1 is absent.
        if (intent != null) {
            int pos = intent.getIntExtra("PageIndex", 0);
            if (AppInstallUtil.isLiteVersion(this) && (pos > 3)) {
                pos -= 3;
            } else if (AppInstallUtil.isVaultPackage(this)) {
                if (AppInstallUtil.isFlagDisabled(this) && (pos > 3)) {
                    pos -= 3;
                }
                if (!AppInstallUtil.isFlagDisabled(this) && (pos > 3)) {
                    pos -= 2;
                }
            } else {
                if (AppInstallUtil.isNewerThanLimit(this)) {
                    if (pos > 0) {
                        pos--;
                    }
                }
            }

            viewPager.setCurrentItem(pos);
            updateDots(pos);

            // The dots stay visible for one second after opening, then the handler hides them.
            hideIndicatorAfter(1000);
        }

    }

    public final void hideIndicatorAfter(int time) {
        // Dropping any pending hide first means only the latest request runs, so each call
        // restarts the delay.
        hideHandler.removeMessages(1);
        Message message = hideHandler.obtainMessage(1);
        hideHandler.sendMessageDelayed(message, time);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_title_back_rl) {
            this.finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Map the pager position to the full page index used for the title
        int pos = position;
        // Each case inverts the shift applied in initPager. For example, with pageLimit 4, vault
        // position 3 becomes index 5 and lite position 3 becomes index 6.
        switch (pageLimit) {
            case 6:
                if (position > 0) {
                    pos = position + 1;
                } else if (position == 0) {
                    pos = 0;
                }
                break;
            case 3:
                if (position > 0) {
                    pos = position + 3;
                } else if (position == 0) {
                    pos = 0;
                }
                break;
            case 4:
                if (AppInstallUtil.isVaultPackage(this)) { // 锁保险柜版本
                    if (position > 1) {
                        pos = position + 2;
                    } else if (position == 1) {
                        pos = 1;
                    } else if (position == 0) {
                        pos = 0;
                    }
                    break;
                }
                if (position > 0) {
                    pos = position + 3;
                } else if (position == 0) {
                    pos = 0;
                }
                break;
        }

        int stringId = 0;
        switch (pos) {
            case 0:
                stringId = R.string.advan_lckscrn_title;
                break;
            case 1:
                stringId = R.string.advan_ver_hide;
                break;
            case 2:
                stringId = R.string.advan_ver_filter;
                break;
            case 3:
                stringId = R.string.advan_ver_voicemail;
                break;
            case 4:
                stringId = R.string.advan_set_vault_title;
                break;
            case 5:
                stringId = R.string.advan_ver_psw;
                break;
            case 6:
                stringId = R.string.advan_ver_emoji;
                break;
        }

        // If the mapped index falls outside 0 to 6, the title and dots stay unchanged; the dots
        // are drawn from the raw pager position, not the mapped index.
        if (stringId != 0) {
            titleView.setText(stringId);
            updateDots(position);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging shows the dots; any other state, settling or idle, schedules them to hide after
        // half a second.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            hideIndicatorAfter(500);
        }
    }

    public final void updateDots(int position) {
        // In these variants only dots 0 to pageLimit are redrawn, so pageLimit 4 updates five
        // dots; otherwise all seven are redrawn. A position out of range returns without touching
        // any dot.
        if (AppInstallUtil.isNewerThanLimit(this) || AppInstallUtil.isFlagDisabled(this)) {
            if (position > pageLimit || position < 0) {
                return;
            }
            for (int i = 0; i < (pageLimit + 1); i++) {
                dotViews[i].setImageResource(i == position ? R.drawable.navigation_dot_on
                        : R.drawable.navigation_dot_no);
            }
        } else {
            if (position > 6 || position < 0) {
                return;
            }
            for (int i = 0; i < 7; i++) {
                dotViews[i].setImageResource(i == position ? R.drawable.navigation_dot_on
                        : R.drawable.navigation_dot_no);
            }
        }
    }

}
