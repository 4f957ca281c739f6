/*
 * Builds the three-page guide for the chat or call screen and hands it to a TelviVexGuideAdapter
 * on the root layout's ViewPager. It also keeps the indicator dots in step with swipes. setupPages
 * inflates pages only when one is missing or a static GuideKeys flag asks for a rebuild, but it
 * reattaches the page-change listener on every call. The host being ChatActivity or type 0 selects
 * the chat layouts; a region check selects the third page. The current page's dot is shown
 * disabled, and the dots and caption are hidden on the last page.
 */
package app.guide.pager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import java.util.ArrayList;
import java.util.List;

import app.consent.ConsentHelper;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import app.util.AppInstallUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;

public class TelviVexGuideController {
	public Activity activity;
	public int type;
	public RelativeLayout rootLayout;
	public List<View> pages;
	public LinearLayout indicatorLayout;
	public ImageView[] indicators;
	public TelviVexGuideAdapter adapter;
	public ViewPager viewPager;
	/**
	 * Index of the page whose dot is disabled, kept in step by selectPage.
	 */
	public int currentPage;
	public View firstPage;
	public View secondPage;
	public View thirdPage;
	/**
	 * Region check result; it picks the third layout and is passed to the adapter as its purchase
	 * flag.
	 */
	public boolean  isUs;
	public TextView indicatorText;

	public TelviVexGuideController(Activity activity,
			RelativeLayout rootLayout, int type) {
		this.activity = activity;
		this.rootLayout = rootLayout;
		this.type = type;
	}

	/**
	 * Shows the guide: builds its pages.
	 */
	public void show() {
		setupPages();
	}

	/**
	 * initialize all view pagers
	 */
	public void setupPages() {
		// Reads and clears the static flag, so a later call reuses the existing pages unless the
		// flag is set again.
		boolean isClickPurchaseGuide = false;
		if(activity instanceof ChatActivity || type == 0){
			isClickPurchaseGuide =GuideKeys.chatBuyNumberShown;
			GuideKeys.chatBuyNumberShown = false;
		}else{
			isClickPurchaseGuide = GuideKeys.keypadBuyNumberShown;
			GuideKeys.keypadBuyNumberShown = false;
		}
		// The first call always rebuilds because the page fields start null. This is what gives
		// the listener below a viewPager.
		if(firstPage == null || secondPage == null || thirdPage == null || isClickPurchaseGuide){
			LayoutInflater inflater = LayoutInflater.from(activity);
			if(activity instanceof ChatActivity || type == 0){
				firstPage = inflater.inflate(R.layout.guide_page_new_text_3_views_1, null);
				initFirstPage();
			}else{
				firstPage = inflater.inflate(R.layout.guide_page_new_call_3_views_1, null);
				// The call layout is filled by initSecondPage, which reads from firstPage, so it
				// must run right after this inflate.
				initSecondPage();
			}
			secondPage = inflater.inflate(R.layout.guide_page_new_text_3_views_2, null);
			isUs = GuideManager.isTelviVexRegion(activity);
			if(isUs){
				thirdPage = inflater.inflate(R.layout.guide_page_new_text_3_views_3_us, null);
				// Only the region-specific third layout has its texts filled; the other third
				// layout is used as inflated.
				initUsBottomText();
			}else{
				thirdPage = inflater.inflate(R.layout.guide_page_new_text_3_views_3_no_us, null);
			}
			initViewAfter();
			initViewAfterTop();
			// For sentry or safe-tex packages, the common row is hidden here on the second page,
			// which the adapter never sets up.
			if(AppInstallUtil.isSentryPackage(activity) || AppInstallUtil.isSafeTexPackage(activity)){
				RelativeLayout layout = (RelativeLayout) secondPage.findViewById(R.id.cmn_layout);
				layout.setVisibility(View.GONE);
			}

			pages = new ArrayList<View>();
			if (firstPage != null)
				pages.add(firstPage);
			if (secondPage != null)
				pages.add(secondPage);
			if (thirdPage != null)
				pages.add(thirdPage);
			
			// Each rebuild creates a new adapter carrying the current type and isUs.
			adapter = new TelviVexGuideAdapter(pages,activity,type,isUs);
			viewPager = (ViewPager) rootLayout.findViewById(R.id.guide_page_viewpager);
			viewPager.setAdapter(adapter);
			
			// Must run after pages is built, since the indicator array is sized from it.
			initIndicators();
		}
		
		// Set on every call, even when pages are reused, so swipes keep updating the indicators.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				selectPage(page);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	public final void initViewAfter(){
	}
	public final void initViewAfterTop(){
	}

	public final void initIndicators() {

		indicatorLayout = (LinearLayout) rootLayout.findViewById(R.id.guide_page_navigation_indicator_layout);
		indicatorText = (TextView) rootLayout.findViewById(R.id.guide_page_navigation_textview);
		// Expects the indicator layout to hold at least one child per page. A missing child gives
		// null and setEnabled throws.
		indicators = new ImageView[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
		}
		currentPage = 0;
		// A disabled dot marks the current page; here that is page 0.
		indicators[currentPage].setEnabled(false);
		indicatorLayout.setVisibility(View.VISIBLE);
		indicatorText.setVisibility(View.VISIBLE);
	}

	/**
	 * change the selected page
	 * 
	 * @param pageIndex
	 *            page index
	 */
	public final void selectPage(int pageIndex) {
		// The first branch handles every page but the last. For example, going from 0 to 1
		// disables dot 1, enables dot 0 and sets currentPage to 1. Moving to page 2 of 3 only
		// hides the dots and caption. Coming back to 1 then re-enables dot 2 and keeps dot 1
		// disabled.
		if (pageIndex >= 0 && pageIndex <= pages.size() - 2 && currentPage != pageIndex) {
			indicatorLayout.setVisibility(View.VISIBLE);
			indicatorText.setVisibility(View.VISIBLE);
			indicators[pageIndex].setEnabled(false);
			indicators[currentPage].setEnabled(true);
			currentPage = pageIndex;
		} else {
			if (pageIndex == pages.size() - 1) {
				indicatorLayout.setVisibility(View.GONE);
				indicatorText.setVisibility(View.GONE);
			}
			// Also reached when pageIndex equals currentPage, where it only reassigns the same
			// value.
			currentPage = pageIndex;

		}
	}

    public final void initFirstPage() {
        // Fills the chat layout's three text views with strings from ConsentHelper.
        TextView private_6802_tv = (TextView)firstPage.findViewById(R.id.private_6802_tv);
        TextView private_6803_tv = (TextView)firstPage.findViewById(R.id.private_6803_tv);
        TextView private_6804_tv = (TextView)firstPage.findViewById(R.id.private_6804_tv);
        String key6802Text = ConsentHelper.getKey6802Text(activity);
        String key6803Text = ConsentHelper.getKey6803Text(activity);
        String key6804Text = ConsentHelper.getKey6804Text(activity);
        private_6802_tv.setText(key6802Text);
        private_6803_tv.setText(key6803Text);
        private_6804_tv.setText(key6804Text);
    }

    public final void initSecondPage(){
		// Looks up views in firstPage, since that is where the call layout was inflated before
		// this call.
		TextView private_6829_tv = (TextView)firstPage.findViewById(R.id.private_6829_tv);
		TextView private_6830_tv = (TextView)firstPage.findViewById(R.id.private_6830_tv);
		TextView private_6831_tv = (TextView)firstPage.findViewById(R.id.private_6831_tv);
		String key6829Text = ConsentHelper.getKey6829Text(activity);
		String key6830Text = ConsentHelper.getKey6830Text(activity);
		String key6831Text = ConsentHelper.getKey6831Text(activity);
		private_6829_tv.setText(key6829Text);
		private_6830_tv.setText(key6830Text);
		private_6831_tv.setText(key6831Text);
	}
	
	public final void initUsBottomText(){
		// Fills the two bottom texts of the region-specific third page from ConsentHelper.
		TextView private_text_annoymous_tv = (TextView)thirdPage.findViewById(R.id.private_text_annoymous_tv);
		TextView private_text_connection_tv = (TextView)thirdPage.findViewById(R.id.private_text_connection_tv);
		String key6815Text = ConsentHelper.getKey6815Text(activity);
		String key6816Text = ConsentHelper.getKey6816Text(activity);
		private_text_annoymous_tv.setText(key6815Text);
		private_text_connection_tv.setText(key6816Text);
	}
}
