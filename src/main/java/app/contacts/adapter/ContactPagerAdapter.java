/*
 * Provides two ViewPager2 pages: page 0 is the private contacts fragment and page 1 is the phone
 * contacts fragment. The page count comes from the size of the fragment list built in the
 * constructor.
 */
package app.contacts.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.contacts.fragment.PhoneContactFragment;
import app.contacts.fragment.PrivateContactFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactPagerAdapter extends FragmentStateAdapter {
    public List<Fragment> fragments;

    public ContactPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        initFragments();
    }

    /**
     * Built once in the constructor; createFragment replaces an entry with a fresh instance each time it is called.
     */
    public void initFragments() {
        fragments = new ArrayList<Fragment>();
        fragments.add(PrivateContactFragment.newInstance(0));
        fragments.add(PhoneContactFragment.newInstance(1));
    }

    @Override
    public Fragment createFragment(int position) {
        // A null result is returned when the list is missing or empty or the slot is null.
        if (fragments != null && fragments.size() > 0 && fragments.get(position) != null) {
            // Position 0 gets a private contacts fragment and any other position gets a phone
            // contacts fragment.
            Fragment fragment = position == 0
                    ? PrivateContactFragment.newInstance(0)
                    : PhoneContactFragment.newInstance(1);
            fragments.set(position, fragment);
            return fragment;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return fragments != null ? fragments.size() : 0;
    }
}
