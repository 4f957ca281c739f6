/*
 * Supplies the pages of a view pager and hands each page's creation to FragmentFactory. The page
 * count is the static AdvancedVerSetActivity.pageLimit, which FragmentFactory also reads to remap
 * positions, so both must agree on it.
 */
package ui.hidemode.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;

public class AdvancedPagerAdapter extends FragmentPagerAdapter {

    public Context mContext;
    /**
     * When true, every position is asked for the fragment type 6, whatever page the pager
     * requests.
     */
    public boolean isSpecial;

    public AdvancedPagerAdapter(Context context, FragmentManager fm, boolean special) {
        super(fm);
        mContext = context;
        isSpecial = special;
    }

    // number of pages
    @Override
    public int getCount() {
        return AdvancedVerSetActivity.pageLimit;
    }

    // fragment for the page at the given position
    @Override
    public Fragment getItem(int position) {
        if (isSpecial) {
            // The 6 is passed as a position, so FragmentFactory still applies its page-count shift
            // to it before choosing a type.
            return FragmentFactory.createFragment(mContext, 6);
        } else {
            // Each case forwards the position unchanged; a position outside 0 to 6 falls through
            // and returns null.
            switch (position) {
                case 0:
                    return FragmentFactory.createFragment(mContext, position);
                case 1:
                    return FragmentFactory.createFragment(mContext, position);
                case 2:
                    return FragmentFactory.createFragment(mContext, position);
                case 3:
                    return FragmentFactory.createFragment(mContext, position);
                case 4:
                    return FragmentFactory.createFragment(mContext, position);
                case 5:
                    return FragmentFactory.createFragment(mContext, position);
                case 6:
                    return FragmentFactory.createFragment(mContext, position);
            }
        }
        return null;
    }

}
