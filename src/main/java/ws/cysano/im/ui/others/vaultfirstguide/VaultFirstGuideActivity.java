/*
 * Shows guide pages in a ViewPager, starting at the PageIndex extra, and keeps a dot image in step
 * with the selected page through onPageSelected. The screen width read in onCreate sets the sample
 * size used to load the dot bitmaps, so it must be known before initPager runs. A back-key press
 * also starts the home screen.
 */
package ws.cysano.im.ui.others.vaultfirstguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.applock.AppLockManager;
import app.session.UserSession;
import app.firstguide.pager.FirstGuidePagerAdapter;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseFragmentActivity;

public class VaultFirstGuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public FirstGuidePagerAdapter pagerAdapter;

    public ImageView dotImage;

    /**
     * Read once in onCreate; only screenWidth is used, to pick the dot sample size.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * init pager
     */
    public final void initPager() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new FirstGuidePagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to page 0 when the extra is absent; the dot is updated directly so it
            // matches the starting page.
            int pageIndex = intent.getIntExtra("PageIndex", 0);
            viewPager.setCurrentItem(pageIndex);

            updateDotIndicator(pageIndex);
        }
    }

    /**
     * init views
     */
    public final void initViews() {
        viewPager = (ViewPager)findViewById(R.id.firstguide_viewpager);
        dotImage = (ImageView)findViewById(R.id.firstguide_dot);
    }

    public Bitmap loadBitmap(int id, int inSampleSize) {
        return AppLockManager.decodeBitmap(this, id, inSampleSize);
    }

    public final void updateDotIndicator(final int pos) {
        // Only pages 0 to 5 are handled; any other position leaves the dot as it is.
        if (pos > 5 || pos < 0)
            return;

        int resId = 0;
        switch (pos) {
        case 0:// 切换到第1个
            resId = R.drawable.navigation_dot0;
            dotImage.setVisibility(View.VISIBLE);
            break;
        case 1:// 切换到第2个
            resId = R.drawable.navigation_dot1;
            dotImage.setVisibility(View.VISIBLE);
            break;
        case 2:// 切换到第3个
            resId = R.drawable.navigation_dot2;
            dotImage.setVisibility(View.VISIBLE);
            break;
        case 3:// 切换到第4个
            resId = R.drawable.navigation_dot3;
            dotImage.setVisibility(View.VISIBLE);
            break;
        case 4:// 切换到第5个
            resId = R.drawable.navigation_dot4;
            dotImage.setVisibility(View.VISIBLE);
            break;
        case 5:// 切换到第6个
            // The sixth page hides the dot and loads no bitmap, so the previous image stays set
            // but unseen.
            resId = 0;
            dotImage.setVisibility(View.GONE);
            break;
        default:
            dotImage.setVisibility(View.VISIBLE);
            break;
        }

        if (resId > 0) {
            // Screens wider than 560 use 1 and narrower ones use 2: a 480 px width gives 2, a 720
            // px width gives 1.
            int inSampleSize = (screenWidth > 560) ? 1 : 2;
            Bitmap bmpDot = loadBitmap(resId, inSampleSize);
            dotImage.setImageBitmap(bmpDot);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on ACTION_DOWN, so one press launches home once. A failed launch is ignored,
        // and the event still goes on to the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 如果是返回键,直接返回到桌面
                try {
                    Intent home = new Intent(Intent.ACTION_MAIN, null);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(home);
                } catch (Throwable e) {
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measured before initPager because initPager calls updateDotIndicator, which reads
        // screenWidth.
        WindowManager manager = (WindowManager)UserSession.getInstance().getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay(); // 为获取屏幕宽、高
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vault_first_guide);

        initViews();
        initPager();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Each page change refreshes the dot; positions past 5 leave it unchanged.
        updateDotIndicator(arg0);
    }

}
