/*
 * Feeds a ViewPager2 with the seven security-feature pages, one SecurityItemFragment for each
 * index from 0 to 6.
 */
package app.security.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.security.item.SecurityItemFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds seven feature pages built once, in display order; createFragment builds a fresh
 * instance for each position.
 */
public class SecurityPagerAdapter extends FragmentStateAdapter {
    /**
     * Used only for the page count and a non-null check; the stored fragments themselves are never
     * handed to the pager.
     */
    public List<Fragment> pages;

    public SecurityPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        initPages();
    }

    public void initPages() {
        pages = new ArrayList<>();
        pages.add(SecurityItemFragment.newInstance(0));
        pages.add(SecurityItemFragment.newInstance(1));
        pages.add(SecurityItemFragment.newInstance(2));
        pages.add(SecurityItemFragment.newInstance(3));

        pages.add(SecurityItemFragment.newInstance(4));

        pages.add(SecurityItemFragment.newInstance(5));

        pages.add(SecurityItemFragment.newInstance(6));
    }

    @Override
    public Fragment createFragment(int position) {
        // pages.get throws IndexOutOfBoundsException for a position of 7 or more, but getItemCount
        // limits positions to 0 to 6. The method returns null when pages is null or empty, or when
        // that slot holds null.
        return pages != null && pages.size() > 0 && pages.get(position) != null ? SecurityItemFragment.newInstance(position) : null;
    }

    @Override
    public int getItemCount() {
        // The count is seven once initPages has run in the constructor.
        return pages != null ? pages.size() : 0;
    }
}
