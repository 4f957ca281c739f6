/*
 * Hosts a two-page ViewPager2 of contact lists with a pair of text tabs and a sliding indicator;
 * swiping is turned off, so the page changes only through tab clicks. onActivityCreated must find
 * the views first, then attach the listeners, then set the adapter, because setupPager ends in
 * updateTabs, which styles the tabs and moves the indicator. A search view, hidden on every
 * resume, starts the contact import flow when clicked.
 */
package app.contacts.fragment;

import android.Manifest;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.contacts.adapter.ContactPagerAdapter;
import app.notify.helper.ChatNotifier;
import app.permission.PermissionManager;
import app.ui.dialog.ConnectStatusFragment;
import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class ContactMainFragment extends ConnectStatusFragment {



    public View searchView;
    public View indicator;
    public TextView privateTab;
    public TextView phoneTab;

    public ViewPager2 viewPager;
    public ContactPagerAdapter pagerAdapter;
    public ChatNotifier importHelper;
    /**
     * Indicator shift for the second tab in pixels, half of 156 dp.
     */
    public int indicatorOffset;


    public static ContactMainFragment newInstance() {
        return new ContactMainFragment();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindListeners();
        setupPager();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_main_view, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // hide the import entry
        if (searchView != null) searchView.setVisibility(View.GONE);


    }


    /**
     * Calls connectIfPermitted with the read and write contacts permissions and returns unless it
     * yields true. When permission is granted, or denied with no rationale needed, the callback
     * re-enters this method to try again. Past that check, a ChatNotifier is created once and
     * kept, then set to notify for this activity.
     */
    public final void importContacts() {
        boolean blocked = connectIfPermitted("ImportContactsActivityConvert", "sms_contact", true,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean shouldShowRationale) {
                        if (!shouldShowRationale) {
                            importContacts();
                        }
                    }

                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        importContacts();
                    }
                });
        if (!blocked) {
            return;
        }

        if (importHelper == null) {
            importHelper = new ChatNotifier();
        }
        importHelper.setNotifyEnabled(getActivity(), true);

    }

    public final void setupPager() {
        // Example: on a screen where 1 dp is 2 px, 156 dp is 312 px, so the offset is 156 px.
        indicatorOffset = DisplayUtil.dpToPx(156.0F) / 2;
        pagerAdapter = new ContactPagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        // Page 0 is selected without a smooth scroll, then updateTabs is called directly, so the
        // first tab is styled even if no page-change callback fires.
        viewPager.setCurrentItem(0, false);
        updateTabs(0);
    }

    public final void bindListeners() {
        // The callback keeps the tabs and the indicator in step with the page, whichever path
        // selected it.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }

        });
        privateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0, false);
            }
        });
        phoneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1, false);
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importContacts();
            }
        });
    }

    public final void initViews() {
        viewPager = getView().findViewById(R.id.view_pager);
        privateTab = getView().findViewById(R.id.private_view);
        phoneTab = getView().findViewById(R.id.phone_view);
        indicator = getView().findViewById(R.id.item_bg_view);
        searchView = getView().findViewById(R.id.search_view);

        // Swipes are disabled, so the tab clicks are the only way to change pages.
        viewPager.setUserInputEnabled(false);
    }

    /**
     * Positions other than 0 and 1 change nothing. The selected tab turns black and bold and the
     * other grey and normal, while the indicator animates over 150 ms to 0 or to indicatorOffset.
     */
    public void updateTabs(int position) {
        if (position == 0) {
            privateTab.setTextColor(Color.parseColor("#000000"));
            privateTab.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            phoneTab.setTextColor(Color.parseColor("#999999"));
            phoneTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            indicator.animate().setDuration(150).translationX(0);
        } else if (position == 1) {
            indicator.animate().setDuration(150).translationX(indicatorOffset);
            privateTab.setTextColor(Color.parseColor("#999999"));
            privateTab.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            phoneTab.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            phoneTab.setTextColor(Color.parseColor("#000000"));
        }
    }


}
