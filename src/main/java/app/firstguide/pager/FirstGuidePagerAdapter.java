/*
 * Gives the first-run guide pager one FirstGuideFragment per position. Each fragment gets its page
 * through a "Mode" argument, which the fragment maps to a layout.
 */
package app.firstguide.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.firstguide.FirstGuideFragment;

/**
 * ViewPager adapter for the four guide pages
 */
public class FirstGuidePagerAdapter extends FragmentPagerAdapter {

    public FirstGuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Mode equals position, so page 0 gets mode 0 and the first guide layout; a position
        // outside 0 to 3 falls through the switch and returns null.
        switch (position) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
                fragment = new FirstGuideFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Page count, which must stay equal to the positions handled in getItem.
        return 4;
    }
}
