/*
 * Provides two ViewPager2 pages, private contacts and dial contacts. Both fragments are built once
 * in the constructor, and the count is the size of that list.
 */
package app.contacts.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.contacts.fragment.DialContactsFragment;
import app.contacts.fragment.PrivateContactsFragment;

import java.util.ArrayList;
import java.util.List;

public class DialPagerAdapter extends FragmentStateAdapter {
    public List<Fragment> fragments;

    public DialPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        initFragments();
    }

    public void initFragments() {
        fragments = new ArrayList<Fragment>();
        fragments.add(PrivateContactsFragment.newInstance(0));
        fragments.add(DialContactsFragment.newInstance(1));
    }

    @Override
    public Fragment createFragment(int position) {
        if (fragments != null && fragments.size() > 0 && fragments.get(position) != null) {
            // The stored instance is returned, so every call for a position hands out the same
            // fragment object.
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return fragments != null ? fragments.size() : 0;
    }
}
