/*
 * Builds three fixed vault guide pages, sets their titles and hands them to a VaultGuideAdapter on
 * the root layout's ViewPager, with a dot indicator. Pages are inflated on the first call, after
 * reset, or when the static GuideKeys.buyNumberGuideShown flag is set; the flag is cleared as it
 * is read. The caption text stays hidden on every page, and the dots are hidden once the last page
 * is reached.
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

import app.guide.GuideKeys;
import app.util.AppInstallUtil;
import ws.cysano.burnerline.R;

public class VaultGuideController {
	public Activity activity;
	public int type;
	public RelativeLayout rootLayout;
	public List<View> pages;
	public LinearLayout indicatorLayout;
	public ImageView[] indicators;
	public VaultGuideAdapter adapter;
	public ViewPager viewPager;
	/**
	 * Index of the page whose dot is disabled, kept in step by selectPage.
	 */
	public int currentPage;
	public View firstPage;
	public View secondPage;
	public View thirdPage;
	public TextView indicatorText;

	public VaultGuideController(Activity activity,
			RelativeLayout rootLayout, int type) {
		this.activity = activity;
		this.rootLayout = rootLayout;
		this.type = type;
	}

	/**
	 * initialize all view pagers
	 */
	public void setupPages() {
		if(firstPage == null || secondPage == null || thirdPage == null || GuideKeys.buyNumberGuideShown){
			// Cleared before inflating, so the next call reuses these pages unless the flag is set
			// again.
			GuideKeys.buyNumberGuideShown = false;
			LayoutInflater inflater = LayoutInflater.from(activity);
			firstPage = inflater.inflate(R.layout.guide_page_new_vault_3_views_1, null);
			secondPage = inflater.inflate(R.layout.guide_page_new_vault_3_views_2, null);
			thirdPage = inflater.inflate(R.layout.guide_page_new_vault_3_views_3, null);
			// Titles are set after all three pages exist; setTitles skips any page that is still
			// null.
			onPagesInflated();
			setTitles();
			if(AppInstallUtil.isSentryPackage(activity) || AppInstallUtil.isSafeTexPackage(activity)){
				// For sentry or safe-tex packages, the common row is hidden on the third page, the
				// one the adapter configures.
				RelativeLayout layout = (RelativeLayout) thirdPage.findViewById(R.id.cmn_layout);
				layout.setVisibility(View.GONE);
			}

			pages = new ArrayList<View>();
			pages.add(firstPage);
			pages.add(secondPage);
			pages.add(thirdPage);
			
			// Each rebuild creates a new adapter with the same type, replacing the ViewPager's
			// previous one.
			adapter = new VaultGuideAdapter(pages,activity,type);
			viewPager = (ViewPager) rootLayout.findViewById(R.id.guide_page_viewpager);
			viewPager.setAdapter(adapter);
			
			initIndicators();
		}
		
		// Set on every call, using the viewPager from the last rebuild. The first call always
		// rebuilds, so it is never null here.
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

	public final void initIndicators() {

		indicatorLayout = (LinearLayout) rootLayout.findViewById(R.id.guide_page_navigation_indicator_layout);
		indicatorText = (TextView) rootLayout.findViewById(R.id.guide_page_navigation_textview);
		// Expects the indicator layout to have at least three children; a missing one makes
		// setEnabled throw.
		indicators = new ImageView[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
		}
		currentPage = 0;
		indicators[currentPage].setEnabled(false);
		indicatorLayout.setVisibility(View.VISIBLE);
		// The caption stays hidden here and in every branch of selectPage.
		indicatorText.setVisibility(View.GONE);
	}

	/**
	 * change the selected page
	 * 
	 * @param pageIndex
	 *            page index
	 */
	public final void selectPage(int pageIndex) {
		// Moving from 0 to 1 disables dot 1, enables dot 0 and sets currentPage to 1. Landing on
		// page 2 hides the dots without changing them. Returning to 1 re-enables dot 2 and shows
		// the dots again.
		if (pageIndex >= 0 && pageIndex <= pages.size() - 2 && currentPage != pageIndex) {
			indicatorLayout.setVisibility(View.VISIBLE);
			indicatorText.setVisibility(View.GONE);
			indicators[pageIndex].setEnabled(false);
			indicators[currentPage].setEnabled(true);
			currentPage = pageIndex;
		} else {
			if (pageIndex == pages.size() - 1) {
				indicatorLayout.setVisibility(View.GONE);
				indicatorText.setVisibility(View.GONE);
			}
			currentPage = pageIndex;
		}
	}


	/**
	 * Only clears the page references, forcing the next setupPages to inflate again. The adapter
	 * and viewPager stay until then.
	 */
	public void reset() {
		firstPage = null;
		secondPage = null;
		thirdPage = null;
	}
	
	
	public final void onPagesInflated(){
		
	}
	
	public final void setTitles(){
		// Each page gets its own title string, and its header back row is hidden.
		if(firstPage != null){
			TextView title = (TextView) firstPage.findViewById(R.id.common_title_tv);
			title.setText(R.string.Key_6793);
			firstPage.findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
		}
		if(secondPage != null){
			TextView title = (TextView) secondPage.findViewById(R.id.common_title_tv);
			title.setText(R.string.advan_ver_psw);
			secondPage.findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);

		}
		if(thirdPage != null){
			TextView title = (TextView) thirdPage.findViewById(R.id.common_title_tv);
			title.setText(R.string.Key_6924);
			thirdPage.findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
	
		}
	}
}
