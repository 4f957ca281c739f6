/*
 * Hosts a first-run guide in a ViewPager whose fragments come from FirstGuidePagerAdapter, with
 * four dot images that mark the current page. The starting page comes from the PageIndex extra,
 * and each page selection redraws the dots. Changes in scroll state restart a delayed message on
 * pageHandler. The back key brings up the home screen.
 */
package ws.cysano.im.ui.others.firstguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.firstguide.pager.FirstGuidePagerAdapter;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseFragmentActivity;

/**
 * 第一次进入引导界面
 */
public class FirstGuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
    public ViewPager viewPager;
    public FirstGuidePagerAdapter pagerAdapter;
    public LinearLayout indicatorLayout;
    /**
     * Holds exactly four dots; updateDots accepts only indices 0 to 3 so it stays inside this
     * array.
     */
    public ImageView[] dotImages = new ImageView[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_guide);

        initViews();
        initPager();
    }

    public final void initPager() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new FirstGuidePagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to page 0 when the extra is missing, and the dots are updated directly for
            // that starting index.
            int index = intent.getIntExtra("PageIndex", 0);
            viewPager.setCurrentItem(index);
            updateDots(index);
            scheduleDelayedMessage(1000);
        }
    }

    public final void initViews() {
        viewPager = (ViewPager) findViewById(R.id.firstguide_viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.firstguide_navigation_indicator_layout);

        dotImages[0] = (ImageView) findViewById(R.id.firstguide_dot0);
        dotImages[1] = (ImageView) findViewById(R.id.firstguide_dot1);
        dotImages[2] = (ImageView) findViewById(R.id.firstguide_dot2);
        dotImages[3] = (ImageView) findViewById(R.id.firstguide_dot3);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int id) {
        updateDots(id);
    }

    public final void updateDots(int id) {
        // Indices outside 0 to 3 leave the dots unchanged. For id 2, dot 2 gets the on image and
        // dots 0, 1 and 3 get the off image.
        if ((id > 3) || (id < 0)) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (i == id) {
                dotImages[i].setImageResource(R.drawable.welcome_navigation_dot_on);
            } else {
                dotImages[i].setImageResource(R.drawable.welcome_navigation_dot_no);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging shows the indicator row; any other state restarts the delay at 500 ms.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            scheduleDelayedMessage(500);
        }
    }

    public final void scheduleDelayedMessage(int delay) {
        // reset timmer
        pageHandler.removeMessages(1);
        // Because pending messages with what 1 are removed first, only the latest request stays
        // queued, and its delay counts from the last call.
        Message msg = pageHandler.obtainMessage(1);
        pageHandler.sendMessageDelayed(msg, delay);
    }

    public Handler pageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN, null);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // Starts the launcher's home screen in a new task instead of finishing;
                        // any failure to start it is ignored, and the key event still goes on to
                        // the default handling below.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                    }
                    catch (Throwable tt) {

                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
