package app.firstguide.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import b.m.d.j_2;
import b.m.d.n;

/**
 * ViewPager adapter for the four guide pages
 */
public class FirstGuidePagerAdapter extends n {

    public FirstGuidePagerAdapter(j_2 fm) {
        super(fm);
    }

    @Override
    public Fragment u(int position) {
        Fragment fragment = null;
        // Positions 0 to 3 each get a fresh page with its index stored under "Mode". Any other
        // position yields null.
        switch (position) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
                fragment = new GuidePageFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }

    @Override
    public int e() {
        // Page count, which must stay equal to the positions handled in u.
        return 4;
    }
}
