/*
 * Serves a list of prebuilt page views to a ViewPager and wires the buttons on the last page. The
 * controller builds the list and passes it in with the guide type and a purchase flag.
 * instantiateItem attaches each page. For the final page only, it also binds the select-number
 * button, the common layout and three premium rows. The button runs handleSelectNumberAction,
 * which picks a flow from the host activity's class or the guide type. The rows go through
 * onClick, which maps a view id to a premium feature screen.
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

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.SettingTable;
import app.consent.ConsentHelper;
import app.guide.GuideKeys;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class TelviVexGuideAdapter extends PagerAdapter implements OnClickListener{
	
	public Activity activity;
	/**
	 * Picks the branch in handleSelectNumberAction when the activity class does not match: 0 chat,
	 * 1 call history, 2 contacts, 3 vault.
	 */
	public int guideType;
	public List<View> pages;
	/**
	 * Holds the controller's region check result. When true, the call branch always opens the
	 * number manager instead of the add-friend screen, and the chat branch does so for non-premium
	 * users.
	 */
	public boolean showPurchase;


	public TelviVexGuideAdapter(List<View> v,Activity activity,int type,boolean isUs) {
		super();
		this.guideType = type;
		this.pages = v;
		this.activity = activity;
		this.showPurchase = isUs;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view instance that instantiateItem added, so each page view is reused
		// rather than recreated.
		container.removeView(pages.get(position));
	}

	@Override
	public int getCount() {
		// A null list yields zero pages instead of throwing.
		return pages != null ? pages.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position), 0);
		// Only the last page's layout is searched for the button and rows. findViewById on the
		// container walks every attached page, so these lookups must come after addView. A missing
		// view makes the listener calls throw.
		if (position == pages.size() - 1) {
			Button goToUseButton = (Button) container.findViewById(R.id.select_phone_number_button);
			goToUseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSelectNumberAction();
				}
			});
			setupCommonLayout(container);
			
			bindPremiumItemClicks(container);
		}
		// Returns the view itself, which isViewFromObject compares by identity.
		return pages.get(position);
	}
	
	public final void setupCommonLayout(ViewGroup container) {
		// The checks run in order. An ex package shows the row and routes its clicks here. A
		// sentry or safe-tex package then hides it, so when both match, hidden wins.
		if(AppInstallUtil.isExPackage(activity)){
			RelativeLayout layout = (RelativeLayout) container.findViewById(R.id.cmn_layout);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(this);
		}
		if(AppInstallUtil.isSentryPackage(activity) || AppInstallUtil.isSafeTexPackage(activity)){
			RelativeLayout layout = (RelativeLayout) container.findViewById(R.id.cmn_layout);
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onClick(View v) {
		// Each feature row opens a fixed index of PremiumFeatures.MODULE_NAMES; the common layout
		// uses index 0.
		switch(v.getId()){
		case R.id.discreet_lock_screen_layout:
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[1]);
			break;
		case R.id.magic_notification_layout:
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[2]);
			break;
		case R.id.private_call_layout:
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[4]);
			break;
		case R.id.decoy_password_layout:
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[3]);
			break;
		case R.id.storage_layout:
			openPremiumFeature(PremiumFeatures.MODULE_NAMES[5]);
			break;
		case R.id.back_btn:
			// The back button closes the screen only when the host is
			// GuidePageTelviVexNewActivity; on other hosts it does nothing.
			if(activity instanceof GuidePageTelviVexNewActivity)
				activity.finish();
			break;
		case R.id.cmn_layout:
			Intent intent = new Intent(activity,PremiumFeaturesChlidActivity.class);
			intent.putExtra("Premium_feature_guide_type","ClickItem");
			intent.putExtra("Premium_feature_guide_child_type", PremiumFeatures.MODULE_NAMES[0]);
			// Unlike openPremiumFeature, this starts the screen for a result with request code
			// 65283, so the host's onActivityResult gets the outcome.
			activity.startActivityForResult(intent, 65283);
			break;
		}
	}

	public final void openAddFriend() {
		Intent intent = new Intent();
		intent.setClass(activity, AddFriendActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Branches are tested in order, and a matching activity class wins over guideType. For
	 * example, a ChatActivity host with type 1 still takes the chat branch. Chat needs
	 * showPurchase and a non-premium user to reach the purchase flow, while call history needs
	 * only showPurchase.
	 */
	public final void handleSelectNumberAction() {
		// chat
		if(activity instanceof ChatActivity || guideType == 0){
			// Marks the chat guide as seen whichever screen opens next.
			SettingTable.saveBooleanSetting(GuideKeys.msgThreeViewGuideOnce, true, activity);
			if(showPurchase && ConsentHelper.isNotPremiumUser()){   //should show purchase;
				// Records in the static GuideKeys.guideNone which guide started the purchase flow,
				// then logs the click before navigating.
				GuideKeys.guideNone = GuideKeys.msgGuideEnterBuyNumber;	
				AnalyticsReporter.sendLogEvent(activity,"Private Number","\u79c1\u5bc6\u53f7\u7801\u2014\u6d88\u606f\u754c\u9762\u8d2d\u4e70\u5f15\u5bfc\u70b9\u51fb",null, 0L);
				openTelviVexManager();
			}else{
				openAddFriend();
			}
		// call history	
		}else if((activity instanceof CallHistoryManagerActivity) || guideType == 1){
			// Marks the call guide as seen before choosing between the purchase flow and adding a
			// friend.
			SettingTable.saveBooleanSetting(GuideKeys.callThreeViewGuideOnce, true, activity);
			if(showPurchase){ //should show purchase;
				GuideKeys.guideNone = GuideKeys.callGuideEnterBuyNumber;
				AnalyticsReporter.sendLogEvent(activity, "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u7535\u8bdd\u754c\u9762\u8d2d\u4e70\u5f15\u5bfc\u70b9\u51fb",null,0L);
				openTelviVexManager();
			}else{ 
				openAddFriend();		
			} 		
		// contact
		}else if((activity instanceof FriendActivity) || guideType == 2) {
			// the contacts guide takes no action here
		// vault
		}else if((activity instanceof SafeboxActivity) || guideType == 3) {
			// The vault branch sends a broadcast instead of starting an activity.
			BroadcastSender.sendBroadcast("action_guide_page_vault_view_change", activity);			
		}		
	}
	
	public final void openTelviVexManager(){
		Intent intent = new Intent();
		intent.setClass(activity, PrivatePhoneNumberManagerActivity.class);
		activity.startActivity(intent);
	}


	/**
	 * Binds only these three rows to onClick. Each must exist in the container, since the
	 * listeners are set without a null check.
	 */
	public final void bindPremiumItemClicks(ViewGroup container){
		RelativeLayout discreet_lock_screen_layout = (RelativeLayout) container.findViewById(R.id.discreet_lock_screen_layout);
		RelativeLayout magic_notification_layout = (RelativeLayout) container.findViewById(R.id.magic_notification_layout);
		RelativeLayout private_call_layout = (RelativeLayout) container.findViewById(R.id.private_call_layout);
		discreet_lock_screen_layout.setOnClickListener(this);
		magic_notification_layout.setOnClickListener(this);
		private_call_layout.setOnClickListener(this);
	}
	
	/**
	 * Opens the shared premium feature screen for one module name, with no result expected.
	 */
	public final void openPremiumFeature(String clickType){
		Intent intent = new Intent(activity,PremiumFeaturesChlidActivity.class);
		intent.putExtra("Premium_feature_guide_type","ClickItem");
		intent.putExtra("Premium_feature_guide_child_type",clickType);
		activity.startActivity(intent);
	}
	
}
