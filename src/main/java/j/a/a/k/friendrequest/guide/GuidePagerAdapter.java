/*
 * Adapts the controller's fixed list of page views to a ViewPager and handles the clicks wired on
 * those pages. instantiateItem attaches the page view itself and returns it as the page key. For
 * the last page it also wires the number-purchase button, the optional cmn row and the premium
 * feature rows. onClick dispatches on the clicked view's id: back buttons close a
 * GuidePageTelviVexNewActivity host, and feature rows open PremiumFeaturesChlidActivity for one
 * entry of PremiumFeatures.MODULE_NAMES. The purchase path depends on the host activity's type.
 */
package j.a.a.k.friendrequest.guide;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.call.intercept.BroadcastSender;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

/**
 * 
 * Introduction: This class is used to adapt related view into viewpager 
 */
public class GuidePagerAdapter extends PagerAdapter implements View.OnClickListener {    
    public List<View> pageViews; 
    public Activity activity;
    public RelativeLayout rootLayout;

    public GuidePagerAdapter(List<View> pageViews, Activity activity, RelativeLayout rootLayout) {
        this.pageViews = pageViews;
        this.activity = activity;
        this.rootLayout = rootLayout;
    }

    /**
     * Whether to display a view
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == o;
    }

    //get the size of pageViews 
    @Override
    public int getCount() {
        if (null != pageViews) {
            return pageViews.size();
        } else {
            return 0;
        }
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // Only detaches the view. It stays in pageViews and is attached again by a later
        // instantiateItem.
        view.removeView(pageViews.get(position));
    }

    /**
     * add the page at the position to the container
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //fill the data into the view
        container.addView(pageViews.get(position), 0);
        // The listeners are set again each time the last page is instantiated, and each setter
        // replaces the previous listener, so they do not pile up. The lookups search the whole
        // container and return the first view with a matching id.
        if (position == pageViews.size() - 1) {
            //add the click event to the last button 
            Button linkToDeviceButton = (Button) container.findViewById(R.id.buy_phone_number_button);
            linkToDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedToNumberPurchase();
                }
            });
            setupCommonLayout(container);
            bindFeatureClicks(container);
        }

        return pageViews.get(position);
    }

    @Override
    public void onClick(View v) {
        // The back buttons on all three pages share R.id.back_btn, so one case covers them.
        switch(v.getId()) {
        case R.id.back_btn:
            if(activity instanceof GuidePageTelviVexNewActivity){
                activity.finish();
            }
            break;

        case R.id.discreet_lock_screen_layout:
            // The rows map to MODULE_NAMES indices 1 to 5 in the order lock screen, notification,
            // decoy password, private call, storage. Index 0 is used by the cmn row below.
            openPremiumFeature(PremiumFeatures.MODULE_NAMES[1]);
            break;

        case R.id.magic_notification_layout:
            openPremiumFeature(PremiumFeatures.MODULE_NAMES[2]);
            break;

        case R.id.decoy_password_layout:
            openPremiumFeature(PremiumFeatures.MODULE_NAMES[3]);
            break;

        case R.id.private_call_layout:
            openPremiumFeature(PremiumFeatures.MODULE_NAMES[4]);
            break;

        case R.id.storage_layout:
            openPremiumFeature(PremiumFeatures.MODULE_NAMES[5]);
            break;

        case R.id.cmn_layout:
            // Uses the same extras as openPremiumFeature, but starts the activity for a result
            // with request code 65283, so the host's onActivityResult is called with that code.
            Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
            intent.putExtra("Premium_feature_guide_type", "ClickItem");
            intent.putExtra("Premium_feature_guide_child_type", PremiumFeatures.MODULE_NAMES[0]);
            activity.startActivityForResult(intent, 65283);
            break;

        default:
            break;
        }
    }

    /**
     * process to buy number if user want
     */
    public final void proceedToNumberPurchase(){
        // Call-history and friend hosts send a view-change broadcast before opening the number
        // screen. A chat host opens it with no broadcast, and a Safebox host only broadcasts. A
        // GuidePageTelviVexNewActivity host opens it and then finishes itself. Other hosts do
        // nothing.
        if(activity instanceof ChatActivity){
            startPhoneNumberActivity();
        }
        else if(activity instanceof CallHistoryManagerActivity){
            BroadcastSender.sendBroadcast("action_guide_page_call_view_change", activity); 
            startPhoneNumberActivity();
        }
        else if(activity instanceof FriendActivity){
            BroadcastSender.sendBroadcast("action_guide_page_friend_view_change", activity); 
            startPhoneNumberActivity();
        }
        else if(activity instanceof SafeboxActivity){
            BroadcastSender.sendBroadcast("action_guide_page_vault_view_change", activity); 
        }
        else if(activity instanceof GuidePageTelviVexNewActivity){
            startPhoneNumberActivity();
            activity.finish();
        }
    }

    /**
     * start activity to claim the private number.
     */
    public final void startPhoneNumberActivity(){
        // A plain explicit intent with no extras, started from the host activity.
        Intent intent = new Intent();
        intent.setClass(activity, PrivateGetAPhoneNumberActivity.class);
        activity.startActivity(intent);
    }
    
    /**
     * goto the page of premium feature
     * @param feature the name of premium feature, refer to PremiumFeatures.java
     */
    public final void openPremiumFeature(String feature){
        Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
        intent.putExtra("Premium_feature_guide_type", "ClickItem");
        intent.putExtra("Premium_feature_guide_child_type", feature);
        activity.startActivity(intent);
    }
    
    /**
     * set the event listener from each sub-view to dispatch the click event
     */
    public final void bindFeatureClicks(ViewGroup container){
        // Every row shares this adapter as its click listener, which makes onClick's id switch
        // their single dispatch point.
        RelativeLayout discreetLockScreen = (RelativeLayout) container.findViewById(R.id.discreet_lock_screen_layout);
        discreetLockScreen.setOnClickListener(this);

        RelativeLayout magicNotification = (RelativeLayout) container.findViewById(R.id.magic_notification_layout);
        magicNotification.setOnClickListener(this);

        RelativeLayout decoyPassword = (RelativeLayout) container.findViewById(R.id.decoy_password_layout); 
        decoyPassword.setOnClickListener(this);

        RelativeLayout privateCall = (RelativeLayout) container.findViewById(R.id.private_call_layout); 
        privateCall.setOnClickListener(this);

        RelativeLayout storage = (RelativeLayout) container.findViewById(R.id.storage_layout); 
        storage.setOnClickListener(this);
    }
    
    /**
     * show the cmn item and listen to its clicks when the app is the ex package
     */
    public final void setupCommonLayout(ViewGroup container){
        // Outside the ex package, the cmn row keeps its layout visibility and gets no listener.
        if(AppInstallUtil.isExPackage(activity)){
            RelativeLayout cmn = (RelativeLayout) container.findViewById(R.id.cmn_layout);
            cmn.setVisibility(View.VISIBLE);
            cmn.setOnClickListener(this);
        }
    }
}
