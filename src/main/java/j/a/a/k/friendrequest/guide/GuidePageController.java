/*
 * Drives a three-page guide shown in a ViewPager inside the host activity's layout, with dot
 * indicators and a navigation text. The first showGuidePages call inflates the pages, looks up
 * their widgets, sets texts chosen by the host activity's type, and builds the GuidePagerAdapter
 * and the indicator dots. Later calls only rebind the back buttons and the page-change listener.
 * Page selections go to updateIndicators, which moves the disabled dot to the selected page and
 * hides the indicators on the last page. The controller and the adapter share the same page views,
 * and the adapter handles back clicks on them.
 */
package j.a.a.k.friendrequest.guide;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.consent.ConsentHelper;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class GuidePageController {
    //widgets in the guide pages
    public TextView page1TitleView;
    public ImageView page1ImageView;
    public TextView page1TextView;
    public Button backButton1;
    public TextView page2TitleView;
    public ImageView page2ImageView;
    public TextView page2TextView;
    public Button backButton2;
    public TextView page3TitleView;
    public Button buyPhoneButton;
    public Button backButton3;

    public Activity activity;
    public RelativeLayout rootLayout;
    public LinearLayout indicatorLayout;
    public TextView navigationTextView;
    /**
     * One dot per page, taken in order from the first children of the indicator layout. A disabled
     * dot marks the page being shown.
     */
    public ImageView[] indicatorDots;
    /**
     * Index of the last selected page. updateIndicators uses it to re-enable the previous page's
     * dot.
     */
    public int currentPage;
 
    //components of the pager
    public View page1View;
    public View page2View;
    public View page3View;
    /**
     * Fixed page order 1, 2, 3. Its size sets the dot count and decides which index counts as the
     * last page.
     */
    public List<View> pageViews;
    public GuidePagerAdapter pagerAdapter;
    public ViewPager viewPager;
    /**
     * Looked up in the root layout and handed to the pager adapter.
     */
    public RelativeLayout featureClickItemView;
    
    public GuidePageController(Activity activity, RelativeLayout rootLayout) { 
        this.activity = activity;
        this.rootLayout = rootLayout;
    }

    public void showGuidePages() {
        // The views are inflated only when any of the three is still unset, so repeated calls keep
        // the same pages, widgets and adapter.
        if(page1View == null || page2View == null || page3View == null) {
            //init reference
            LayoutInflater inflater = LayoutInflater.from(activity);
            page1View = inflater.inflate(R.layout.guide_page_3_views_1, null);
            page2View = inflater.inflate(R.layout.guide_page_3_views_2, null);
            page3View = inflater.inflate(R.layout.guide_page_3_views_3, null);
            // findPageViews must come before applyPageTexts, which writes into the widgets it
            // looks up. pageViews must be filled before setupIndicators sizes the dot array from
            // it.
            findPageViews();
            applyPageTexts();

            pageViews = new ArrayList<View>();
            pageViews.add(page1View);
            pageViews.add(page2View);
            pageViews.add(page3View);

            //find the RelativeLayout for the disguise feature click item
            featureClickItemView = (RelativeLayout) rootLayout.findViewById(R.id.guide_page_disguise_feature_click_item_view);
            pagerAdapter = new GuidePagerAdapter(pageViews, activity, featureClickItemView);
            viewPager = (ViewPager) rootLayout.findViewById(R.id.guide_page_viewpager);
            viewPager.setAdapter(pagerAdapter);
            setupIndicators();
        }

        //bind the back buttons on every call
        bindBackButtons();
        
        // setOnPageChangeListener replaces any earlier listener, so calling showGuidePages again
        // does not stack listeners.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pageIndex) {
                updateIndicators(pageIndex);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
    }
    
    public final void findPageViews(){
        page1TitleView = (TextView) page1View.findViewById(R.id.guide_page_3_views_1_title_textview);
        page1ImageView = (ImageView) page1View.findViewById(R.id.guide_page_3_views_1_imageview);
        page1TextView = (TextView) page1View.findViewById(R.id.guide_page_3_views_1_textview);
        backButton1 = (Button)page1View.findViewById(R.id.back_btn);
        
        page2TitleView = (TextView) page2View.findViewById(R.id.guide_page_3_views_2_title_textview);
        page2ImageView = (ImageView) page2View.findViewById(R.id.guide_page_3_views_2_imageview);
        page2TextView = (TextView) page2View.findViewById(R.id.guide_page_3_views_2_textview);
        backButton2 = (Button)page2View.findViewById(R.id.back_btn);
        
        page3TitleView = (TextView) page3View.findViewById(R.id.guide_page_3_views_3_title_textview);
        buyPhoneButton = (Button) page3View.findViewById(R.id.buy_phone_number_button);
        backButton3 = (Button)page3View.findViewById(R.id.back_btn);
    }
    
    /**
     * Back clicks go to the pager adapter, which closes only a GuidePageTelviVexNewActivity
     * host.
     */
    public final void bindBackButtons(){
        // Relies on the first showGuidePages pass having set the three buttons and pagerAdapter.
        // If called before that, these fields are still null.
        backButton1.setOnClickListener(pagerAdapter);
        backButton2.setOnClickListener(pagerAdapter);
        backButton3.setOnClickListener(pagerAdapter);
    }

    public final void updateIndicators(int pageIndex) {
        // Covers every page but the last, which with three pages means indices 0 and 1. Moving
        // from page 0 to 1 disables dot 1, re-enables dot 0 and sets currentPage to 1. Reselecting
        // the current page changes nothing.
        if (0 <= pageIndex && pageIndex <= pageViews.size() - 2) {
            if (currentPage != pageIndex) {
                indicatorLayout.setVisibility(View.VISIBLE);
                navigationTextView.setVisibility(View.VISIBLE);
                indicatorDots[pageIndex].setEnabled(false);
                indicatorDots[currentPage].setEnabled(true);
                currentPage = pageIndex;
            } 
        } else {
            // Selecting the last page (index 2 of three) hides both the dots and the navigation
            // text. Returning from it to page 1 shows them again, disables dot 1 and re-enables
            // dot 2. An index outside the list only updates currentPage.
            if (pageIndex == pageViews.size() - 1) {
                indicatorLayout.setVisibility(View.GONE);
                navigationTextView.setVisibility(View.GONE);
            }
            currentPage = pageIndex;
        }
    }
    
    public final void setupIndicators() {
        indicatorLayout = (LinearLayout) rootLayout.findViewById(R.id.guide_page_navigation_indicator_layout);
        navigationTextView = (TextView) rootLayout.findViewById(R.id.guide_page_navigation_textview);
        indicatorDots = new ImageView[pageViews.size()];

        // The indicator layout needs at least one child per page. getChildAt returns null past its
        // last child, and setEnabled would then throw.
        for (int i = 0; i < pageViews.size(); i++) {
            indicatorDots[i] = (ImageView) indicatorLayout.getChildAt(i);
            indicatorDots[i].setEnabled(true);
        }
        
        // Starts on page 0 with its dot disabled and every other dot enabled.
        currentPage = 0;
        indicatorDots[currentPage].setEnabled(false);
        indicatorLayout.setVisibility(View.VISIBLE);
        navigationTextView.setVisibility(View.VISIBLE);
    }
    
    /**
     * choose which text to be displayed according to the landing activity
     */
    public final void applyPageTexts(){
        // Each host type gets its own title and text resources, and the first matching instanceof
        // check wins. A host that matches none of these branches keeps the texts from the layouts.
        if(activity instanceof ChatActivity){
            page1TitleView.setText(R.string.private_texting);
            page1TextView.setText(R.string.Key_6704);
            
            page2TitleView.setText(R.string.contacts_hidden_contacts);
            page2TextView.setText(R.string.Key_6695);
            
            page3TitleView.setText(R.string.Key_6701);
            buyPhoneButton.setText(R.string.Key_6699);
        }
        else if(activity instanceof CallHistoryManagerActivity){
            page1TitleView.setText(R.string.Key_6098_private_call);
            page1TextView.setText(R.string.Key_6703);
            
            page2TitleView.setText(R.string.contacts_hidden_contacts);
            page2TextView.setText(ConsentHelper.getKey6700Text(activity));
            
            page3TitleView.setText(R.string.Key_6701);
            buyPhoneButton.setText(R.string.Key_6699);
        }
        else if(activity instanceof FriendActivity){
            page1TitleView.setText(R.string.Key_6098_private_call);
            page1TextView.setText(R.string.Key_6702);
            
            page2TitleView.setText(R.string.contacts_hidden_contacts);
            page2TextView.setText(ConsentHelper.getKey6700Text(activity));
            
            page3TitleView.setText(R.string.Key_6701);
            buyPhoneButton.setText(R.string.Key_6699);
        }
        else if(activity instanceof SafeboxActivity){
            page1TitleView.setText(R.string.upgrade_private_box_title);
            page1TextView.setText(R.string.Key_6697);
            
            page2TitleView.setText(R.string.upgrade_private_box_title);
            page2TextView.setText(R.string.Key_6705);
            
            page3TitleView.setText(R.string.Key_6701);
            buyPhoneButton.setText(R.string.Key_6706);
        }
        else if(activity instanceof GuidePageTelviVexNewActivity){
            page1TitleView.setText(R.string.Key_6098_private_call);
            page1TextView.setText(R.string.Key_6702);
            // Only this host makes the back buttons visible. For the others, their visibility
            // stays as the layouts define it.
            backButton1.setVisibility(View.VISIBLE);
            
            page2TitleView.setText(R.string.contacts_hidden_contacts);
            page2TextView.setText(ConsentHelper.getKey6700Text(activity));
            backButton2.setVisibility(View.VISIBLE);
            
            page3TitleView.setText(R.string.Key_6701);
            buyPhoneButton.setText(R.string.Key_6699);
            backButton3.setVisibility(View.VISIBLE);
        }        
    }
}
