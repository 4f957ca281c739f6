/*
 * Hosts the security settings pages in a ViewPager2 with two tab strips, both bound to the same
 * pager, so swiping or picking a tab in either strip keeps all three in step. onCreate must find
 * the views before wiring clicks and the pager, because both steps use those fields. The back view
 * shows a toast and closes the screen. The enable view only shows a toast.
 */
package ws.cysano.im.ui.security;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.security.pager.SecurityPagerAdapter;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.security.widget.SecurityTabBottomItemView;
import ws.cysano.im.ui.security.widget.SecurityTabItemView;

public class SecuritySettingPageActivity extends FragmentActivity implements View.OnClickListener{

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TabLayout tabBottomLayout;
    private View backView,enableView;
    private SecurityPagerAdapter pagerAdapter;

    private TabLayoutMediator tabMediator;
    private TabLayoutMediator tabBottomMediator;

    /**
     * Each top tab gets a custom view bound to its page position.
     */
    private void bindTopTab(TabLayout.Tab tab, int position) {
        tab.setCustomView(new SecurityTabItemView(SecuritySettingPageActivity.this).bindPosition(position));
    }
    /**
     * Bottom tabs get a custom view with no position, so each one is built the same way.
     */
    private void bindBottomTab(TabLayout.Tab tab, int position) {
        tab.setCustomView(new SecurityTabBottomItemView(SecuritySettingPageActivity.this));
    }
    /**
     * Each mediator creates one tab per adapter page and calls its lambda for every tab. attach()
     * fills the strip and starts keeping it in sync with the pager, so the adapter must be set
     * first.
     */
    private void setupViewPager() {
        pagerAdapter = new SecurityPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            bindTopTab(tab,position);
        });
        tabMediator.attach();

        tabBottomMediator = new TabLayoutMediator(tabBottomLayout, viewPager, (tab, position) -> {
            bindBottomTab(tab,position);
        });
        tabBottomMediator.attach();
    }

    private void bindClickListeners() {
        enableView.setOnClickListener(this);
        backView.setOnClickListener(this);
    }
    private void findViews() {
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        tabBottomLayout = findViewById(R.id.tab_bottom_layout);
        enableView = findViewById(R.id.enable_view);
        backView = findViewById(R.id.back_view);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_view) {
            ToastUtils.showToast(this, "back_view");
            finish();
        } else if (id == R.id.enable_view) {
            ToastUtils.showToast(this, "enable_view");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_page_view);
        findViews();
        bindClickListeners();
        setupViewPager();

    }
}
