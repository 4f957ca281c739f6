/*
 * Supplies a ViewPager2 with four fixed pages: messages, calls, numbers and contacts, in that
 * order. The constructor builds the fragment list once through initFragments. After that,
 * createFragment hands back the stored instance for a position, and getItemCount reports the list
 * size.
 */
package app.ui.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.chat.message.click.MessagesFragment;
import app.contacts.fragment.ContactMainFragment;
import app.telvivex.numbers.ui.NumbersFragment;
import calls.main.CallMainFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentStateAdapter {


    /**
     * The position of each fragment in this list is its page index, so page 0 is messages and page
     * 3 is contacts.
     */
    public List<Fragment> fragments;

    public MainPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        initFragments();
    }

    public void initFragments() {

        // Reassigning the list replaces all four pages with new instances, so a repeat call leaves
        // earlier instances out of the adapter.
        fragments = new ArrayList<>();

        fragments.add(MessagesFragment.newInstance());

        fragments.add(CallMainFragment.newInstance());

        fragments.add(NumbersFragment.newInstance());

        fragments.add(ContactMainFragment.newInstance());
    }


    @Override
    public Fragment createFragment(int position) {
        // Returns the prebuilt instance rather than creating a new one; an empty or null list, or
        // a null entry, yields null.
        if (fragments != null && fragments.size() > 0 && fragments.get(position) != null) {
            return fragments.get(position);
        }
        return null;
    }


    @Override
    public int getItemCount() {
        if (fragments != null) {
            return fragments.size();
        }
        return 0;
    }


}
