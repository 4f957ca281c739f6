/*
 * Pager adapter for the vault guide. It serves the controller's page views and, on the last page
 * only, binds the enter button, the common layout and three vault feature rows. The enter button
 * sends a vault view-change broadcast when the host is SafeboxActivity or the type is 3. The
 * feature rows open the premium feature screen, keyed by an index of PremiumFeatures.MODULE_NAMES.
 */
package app.guide.pager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.call.intercept.BroadcastSender;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class VaultGuideAdapter extends PagerAdapter implements OnClickListener{
	
	public Activity activity;
	public int guideType;
	public List<View> pages;
	
	public VaultGuideAdapter(List<View> v,Activity activity,int type) {
		
		pages = v;
		this.activity = activity;
		guideType = type;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view instance that instantiateItem added; the page views are reused,
		// not recreated.
		container.removeView(pages.get(position));
	}

	@Override
	public int getCount() {
		if (pages != null)
			return pages.size();
		return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position), 0);
		// Only the last page holds the enter button and rows. They are found through the container
		// after addView, and any missing one makes the listener call throw.
		if (position == pages.size() - 1) {
			Button enterVaultButton = (Button) container
					.findViewById(R.id.enter_vault_button);
			enterVaultButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The button only sends a broadcast through logVaultView; it does not navigate
					// or close anything here.
					logVaultView();;
				}
			});
			setupCommonLayout(container);
			
			bindVaultItemClicks(container);
		}
		return pages.get(position);
	}
	
	public final void setupCommonLayout(ViewGroup container) {
		// With guideType 3 both checks pass: the row is first shown with a listener, then hidden.
		// For other types, it stays visible only for an ex package that is neither sentry nor
		// safe-tex.
		if(AppInstallUtil.isExPackage(activity) || guideType == 3 ){
			RelativeLayout layout = (RelativeLayout) container.findViewById(R.id.cmn_layout);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(this);
		}
		if(AppInstallUtil.isSentryPackage(activity) || guideType == 3 || AppInstallUtil.isSafeTexPackage(activity)){
			RelativeLayout layout = (RelativeLayout) container.findViewById(R.id.cmn_layout);
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are matched by identity with the views returned from instantiateItem.
		if (view == object) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {

		// Uses the same row-to-index mapping as the TelviVex adapter; the common layout below uses
		// index 0.
		switch(v.getId()){
		case R.id.discreet_lock_screen_layout:
					
			
					openPremiumFeature(PremiumFeatures.MODULE_NAMES[1]);
			
			
		
			break;
		case R.id.decoy_password_layout:
			
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[3]);

			break;
		case R.id.storage_layout:
			
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[5]);
			break;
		case R.id.magic_notification_layout:
			
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[2]);
			break;
		case R.id.private_call_layout:
			
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[4]);
			break;
		case R.id.back_btn:
			if(activity instanceof GuidePageTelviVexNewActivity)
				activity.finish();
			break;
		case R.id.cmn_layout:
			Intent intent = new Intent(activity,PremiumFeaturesChlidActivity.class);
			intent.putExtra("Premium_feature_guide_type","ClickItem");
			intent.putExtra("Premium_feature_guide_child_type", PremiumFeatures.MODULE_NAMES[0]);
			// Starts the screen for a result with request code 65283, unlike the rows, which use
			// plain startActivity.
			activity.startActivityForResult(intent, 65283);
			break;
		}
	}
	
	public final void logVaultView(){
		// The broadcast goes out only when the host is SafeboxActivity or the type is 3; otherwise
		// the button does nothing.
		if((activity instanceof SafeboxActivity) || guideType == 3){
			BroadcastSender.sendBroadcast("action_guide_page_vault_view_change", activity);
		}
	}
	
	
	public final void openPremiumFeature(String clickType){
		Intent intent = new Intent(activity,PremiumFeaturesChlidActivity.class);
		intent.putExtra("Premium_feature_guide_type","ClickItem");
		intent.putExtra("Premium_feature_guide_child_type",clickType);
		activity.startActivity(intent);
	}
	


	/**
	 * Binds only these three rows to onClick, without null checks, so the last page's layout must
	 * contain them.
	 */
	public final void bindVaultItemClicks(ViewGroup container){
		RelativeLayout discreet_lock_screen_layout = (RelativeLayout) container.findViewById(R.id.discreet_lock_screen_layout);
		RelativeLayout decoy_password_layout = (RelativeLayout) container.findViewById(R.id.decoy_password_layout);
		RelativeLayout storage_layout = (RelativeLayout) container.findViewById(R.id.storage_layout);
		discreet_lock_screen_layout.setOnClickListener(this);
		decoy_password_layout.setOnClickListener(this);
		storage_layout.setOnClickListener(this);
	}
	
}
