/*
 * Holds a balance snapshot with plan, package and subscription lists, and pushes derived state
 * into the CallPlanState singleton. convertIosSubPlan folds plans that share a phone number into
 * one and then applies the first active plan to CallPlanState. setCanBuySubsProduct scans the
 * subscription products, stores each matching product's first usable id and product id in pairs of
 * CallPlanState fields, then rotates those fields. Each method needs its list filled beforehand
 * and writes shared singleton state rather than returning a result.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import android.content.Context;

import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.billing3.CallingPlan;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Vector;

public class MyBalanceInfo {

    public static final String TAG = "MyBalanceInfo";

    public float creditExchangeRatio;
    public float balance;
    public float primaryBalance;
    public float viceBalance;
    public float giftableBalance;
    /**
     * Source list for convertIosSubPlan, which may replace it with a merged list.
     */
    public Vector<Callplan> thePlansList;
    public Vector<Callplan> expiredPlansList;

    public Vector<PremiumPackage> validPremiumPackageList;
    public Vector<PremiumPackage> expiredPremiumPackageList;
    /**
     * Read by setCanBuySubsProduct; a null list makes that method return at once.
     */
    public Vector<SubscribleProduct> subscribleProductsList;
    public Vector<CloudPackage> validPackageList;
    public Vector<CloudPackage> expiredPackageList;


    /**
     * Keeps the first plan for each phoneNum in temp_SubPlanList and folds every later plan with
     * that number into it: larger expiration, the start and end pair with the later endTime, and
     * summed minute and text counters. Example: plans for one number with maxTotalMinutes 100 and
     * 300 and endTime 10 and 20 become one plan with 400 minutes and the second plan's times. The
     * kept Callplan objects are changed in place. thePlansList must be non-null here; an empty
     * list skips the loop.
     */
    public void convertIosSubPlan(){
    	
    	Vector<Callplan> temp_SubPlanList = new Vector<Callplan> ();   	
    	
    	boolean flag =false;
    	// set once any two plans sharing a phone number were merged
    	boolean merged = false;
    	for(Callplan item : thePlansList)
    	{
    		// Only the very first plan takes this path; afterwards the temporary list is never
    		// empty.
    		if(temp_SubPlanList.isEmpty()){
    			temp_SubPlanList.add(item);
    			continue;
    		}
    		for(Callplan item_inner:temp_SubPlanList)
    		{
    			// Matching needs a non-null phoneNum on the kept plan, since equals is called on
    			// it.
    			if(item_inner.phoneNum.equals(item.phoneNum)){
    				if(item_inner.expiration<item.expiration){
    					item_inner.expiration=item.expiration;
    				}
    				if(item_inner.endTime<item.endTime){
    					item_inner.endTime=item.endTime;
    					item_inner.startTime=item.startTime;
    				}
    				item_inner.maxTotalMinutes+=item.maxTotalMinutes;
    				item_inner.usedMinutesIn+=item.usedMinutesIn;
    				item_inner.usedMinutesOut+=item.usedMinutesOut;
    				// A kept value of -1 is never added to, so it survives every merge.
    				if(-1!=item_inner.maxTotalTexts)
    					item_inner.maxTotalTexts+=item.maxTotalTexts;
    				item_inner.usedTextsIn+=item.usedTextsIn;
    				item_inner.usedTextsOut+=item.usedTextsOut;
    							
    				// A folded plan with -1 texts forces -1 on the merged plan and, unless the
    				// kept product is a subscription product, replaces its productId with the
    				// fixed calling plan id.
    				if(-1==item.maxTotalTexts)
    				{
    					if(!AndroidPaySubsManager.isSubsProduct(item_inner.productId))
    					{    					
    						item_inner.productId="CM_AND_IAP_CALLINGPLAN_11";
    					}
    					item_inner.maxTotalTexts=-1;
    							
    				}
    				
    				// Runs after the productId override above, so a qualifying active subscription
    				// on the folded plan can still replace that fixed id.
    				dealAndroidSubs(item_inner,item);
    				
    				// flag stops the folded plan from also being appended; it is reset below
    				// before the next plan.
    				flag=true;
    				merged=true;
    				break;
    			}
    		}
    		
    		if(!flag){
    			temp_SubPlanList.add(item);
    		}
    		 
    		flag=false;
    	}
    	
    	
    	// Without any merge, the temporary list holds the same plans in the same order, so keeping
    	// the original list is equivalent.
    	if(merged)
    		thePlansList=temp_SubPlanList;
    	CallPlanState mCallPlanSate = CallPlanState.getInstance();
        if (thePlansList != null && !thePlansList.isEmpty()) {

            // Only the first plan with status 1 is applied; the loop breaks after it, and a list
            // with no active plan changes nothing here.
            for (Callplan entry : thePlansList) {

                if ((entry != null) && (1 == entry.status)) {
                    mCallPlanSate.setPlanId(entry.planId);
                    mCallPlanSate.setPlanList(entry.phoneNums);
                    mCallPlanSate.setPlanName(entry.payProductId);
                    mCallPlanSate.setEnabled(entry.autoRenew);

                    // Example: expiration 7 applies the plan; expiration 8 only sets the fields
                    // above.
                    if (entry.expiration <= 7) {
                        mCallPlanSate.applyCallplan(entry);
                    }

                    
                    handleTrialPackage(entry);
                    break;


                }

            }
        } else {
            // Runs only for a null or empty list; a non-empty list without an active plan leaves
            // the selection as it was.
            mCallPlanSate.setSelected(false);
        }
    }

    /**
     * Sets pending whenever a plan is given, and stores the payProductId in lastError only for a
     * status 1 trial package with expiration of 7 or less; every other plan clears lastError to an
     * empty string. The caller has already checked status 1.
     */
    private void handleTrialPackage(Callplan entry) {
        if (entry == null) {
            return;
        }
        CallPlanState.getInstance().pending = true;
        if ( 1 == entry.status && AndroidPaySubsManager.isTrialPackage(entry.payProductId)
                && entry.expiration <= 7) {
            CallPlanState.getInstance().lastError = entry.payProductId;
        } else {
            CallPlanState.getInstance().lastError = "";
        }
    }

    /**
     * Copies productId, planId and status from the folded plan into the kept one, and only when
     * the folded plan has status 1. Ids containing ar_group_ qualify only if they match the listed
     * groups or the CallingPlan checks; any other id is copied only when the kept plan is not
     * already status 1. Example: kept status 0 and folded status 1 with a plain id makes the kept
     * plan status 1 with the folded ids.
     */
    private void dealAndroidSubs(Callplan itemInner,Callplan itemOuter){

        if ((null != itemOuter) && 1 == itemOuter.status) {
            if (itemOuter.productId.contains("ar_group_")) {

                // Most ids match as substrings, so suffixed variants qualify too, while the two
                // trial ids per family must match exactly.
                if(itemOuter.productId.contains("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_callingplan_06")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_new_callingplan_06_upgrade")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_callingplan_11")
                        || itemOuter.productId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01")
                        || itemOuter.productId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_cmn_callingplan_06")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")
                        || itemOuter.productId.contains("ar_group_cm_and_iap_cmn_callingplan_11")
                        || itemOuter.productId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01")
                        || itemOuter.productId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00")
                        || CallingPlan.isMcPlanGroup(itemOuter.productId)
                        || CallingPlan.isMcCmnPlan(itemOuter.productId)
                        || CallingPlan.isBlPlan(itemOuter.productId)
                        ) {

                    itemInner.productId = itemOuter.productId;
                    itemInner.planId = itemOuter.planId;
                    itemInner.status = itemOuter.status;
                    Logger.logInfo(TAG, "compositSubsPId:" + itemOuter.productId + " " + itemOuter.phoneNum + " " + itemOuter.status + " " + itemOuter.planId);
                }

            } else if (null != itemInner && 1 != itemInner.status) {
                itemInner.productId = itemOuter.productId;
                itemInner.planId = itemOuter.planId;
                itemInner.status = itemOuter.status;
                Logger.logInfo(TAG, "compositSubsPId one time:" + itemOuter.productId + " " + itemOuter.phoneNum + " " + itemOuter.status + " " + itemOuter.planId);
            }
        }
    }

    /**
     * For each product, and only when isExPackage or isExcmnPackage holds for the context, chooses
     * a CallPlanState slot pair by id pattern and writes the first usable id and the productId
     * into it. Later products overwrite slots set by earlier ones. A non-null but empty canUseIds
     * makes firstElement throw NoSuchElementException.
     */
    public void setCanBuySubsProductId(Context context){
        if (null == subscribleProductsList) {
            return;
        }
        CallPlanState mCallPlanSate = CallPlanState.getInstance();
        for (SubscribleProduct item : subscribleProductsList) {
            String mProductId = item.productId;
            if (AppInstallUtil.isExPackage(context)) {
                if (!TextUtil.isEmpty(mProductId) && null != item.canUseIds) {
                    if (mProductId.contains("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_callingplan_06")
                            || mProductId.contains("ar_group_cm_and_iap_new_callingplan_06_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_callingplan_11")) {
                        initCysanoCanBuyProductId(mProductId, mCallPlanSate, item.canUseIds.firstElement(), item.productId);
                    }
                }

                // Same ids as the block above, but with no usable ids the code slot is set to null
                // while the name slot still gets the productId.
                if (!TextUtil.isEmpty(mProductId) && null == item.canUseIds) {
                    if (mProductId.contains("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_callingplan_06")
                            || mProductId.contains("ar_group_cm_and_iap_new_callingplan_06_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_callingplan_11")) {
                        initCysanoCanBuyProductId(mProductId, mCallPlanSate, null, item.productId);
                    }
                }

                // MC plan groups use their own slot pairs through a separate method, chosen by
                // CallingPlan.isMcPlanGroup.
                if (!TextUtil.isEmpty(mProductId) && null != item.canUseIds && CallingPlan.isMcPlanGroup(mProductId)) {
                    initCysanoCanBuyMCProductId(mProductId, mCallPlanSate, item.canUseIds.firstElement(), item.productId);
                }

                if (!TextUtil.isEmpty(mProductId) && null == item.canUseIds && CallingPlan.isMcPlanGroup(mProductId)) {
                    initCysanoCanBuyMCProductId(mProductId, mCallPlanSate, null, item.productId);
                }
            }

            if (AppInstallUtil.isExcmnPackage(context)) {
                if (!TextUtil.isEmpty(mProductId) && null != item.canUseIds) {
                    if (mProductId.contains("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_cmn_callingplan_06")
                            || mProductId.contains("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_cmn_callingplan_11")) {
                        initCMNCanBuyProductId(mProductId, mCallPlanSate, item.canUseIds.firstElement(), item.productId);
                    }
                }
                if (!TextUtil.isEmpty(mProductId) && null == item.canUseIds) {
                    if (mProductId.contains("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_cmn_callingplan_06")
                            || mProductId.contains("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")
                            || mProductId.contains("ar_group_cm_and_iap_cmn_callingplan_11")) {
                        initCMNCanBuyProductId(mProductId, mCallPlanSate, null, item.productId);
                    }
                }

                if (!TextUtil.isEmpty(mProductId) && null != item.canUseIds && CallingPlan.isMcCmnPlan(mProductId)) {
                    initCmnCanBuyMCProductId(mProductId, mCallPlanSate, item.canUseIds.firstElement(), item.productId);
                }

                if (!TextUtil.isEmpty(mProductId) && null == item.canUseIds && CallingPlan.isMcCmnPlan(mProductId)) {
                    initCmnCanBuyMCProductId(mProductId, mCallPlanSate, null, item.productId);
                }
            }
        }


        // Rotation runs once, after every product is stored, so it sees the last value written to
        // each slot.
        if (AppInstallUtil.isExPackage(context) || AppInstallUtil.isExcmnPackage(context)) {
            checkCanBuySubsProduct(mCallPlanSate);
        }
        // Logged after the rotation, so it shows the values now in effect.
        Logger.logInfo(TAG, "mini : " + mCallPlanSate.phoneNumber + " " + mCallPlanSate.countryCode + " " +
                mCallPlanSate.carrierName + " " + mCallPlanSate.regionName + " mc subs:" + mCallPlanSate.imei);

    }

    /**
     * Saves the current non-_00 slots first, then, if userName from the _00 01_upgrade product is
     * non-empty, sets the static ready flag and overwrites each non-_00 slot with its _00
     * counterpart. Example: phoneNumber "A" and userName "B" give defaultAltPlanCode "A",
     * phoneNumber "B" and ready true. With an empty userName, ready becomes false and the slots
     * stay. Saving must come first, or the overwritten values would be lost.
     */
    private void checkCanBuySubsProduct(CallPlanState mCallPlanSate){
        if (null != mCallPlanSate) {
            saveCanBuyOldPackage(mCallPlanSate);

            if (!TextUtil.isEmpty(mCallPlanSate.userName)) {
                CallPlanState.ready = true;
                mCallPlanSate.phoneNumber = mCallPlanSate.userName;
                mCallPlanSate.languageCode = mCallPlanSate.imsi;
                mCallPlanSate.countryCode = mCallPlanSate.password;
                mCallPlanSate.deviceId = mCallPlanSate.iccid;
                mCallPlanSate.carrierName = mCallPlanSate.email;
                mCallPlanSate.accessToken = mCallPlanSate.mscCode;
                mCallPlanSate.regionName = mCallPlanSate.serverUrl;
                mCallPlanSate.sessionId = mCallPlanSate.networkType;
            }else {
                CallPlanState.ready = false;
            }
        }
    }

    /**
     * Usable id slots go to the Alt fields and productId slots to the matching non-Alt fields, per
     * plan family.
     */
    private void saveCanBuyOldPackage(CallPlanState mCallPlanSate){
        mCallPlanSate.defaultAltPlanCode = mCallPlanSate.phoneNumber;
        mCallPlanSate.defaultPlanCode = mCallPlanSate.languageCode;
        mCallPlanSate.plan06AltCode = mCallPlanSate.countryCode;
        mCallPlanSate.plan06Code = mCallPlanSate.deviceId;
        mCallPlanSate.plan06UpgradeAltCode = mCallPlanSate.carrierName;
        mCallPlanSate.plan06UpgradeCode = mCallPlanSate.accessToken;
        mCallPlanSate.plan11AltCode = mCallPlanSate.regionName;
        mCallPlanSate.plan11Code = mCallPlanSate.sessionId;
    }

    /**
     * Each plan family owns two slot pairs: an id ending in _00 fills the first pair, any other
     * suffix the second. Example: "ar_group_cm_and_iap_callingplan_06_00" sets password and iccid,
     * while "ar_group_cm_and_iap_callingplan_06_01" sets countryCode and deviceId. An id matching
     * no family changes nothing.
     */
    private void initCysanoCanBuyProductId(String productId, CallPlanState callPlanState, String productCode, String productName){
        if (productId.contains("ar_group_cm_and_iap_new_callingplan_01_upgrade")) {
            if (productId.endsWith("_00")) {
                callPlanState.userName = productCode;
                callPlanState.imsi = productName;
            } else {
                callPlanState.phoneNumber = productCode;
                callPlanState.languageCode = productName;
            }
        } else if (productId.contains("ar_group_cm_and_iap_callingplan_06")) {
            if (productId.endsWith("_00")) {
                callPlanState.password = productCode;
                callPlanState.iccid = productName;
            } else {
                callPlanState.countryCode = productCode;
                callPlanState.deviceId = productName;
            }
        } else if (productId.contains("ar_group_cm_and_iap_new_callingplan_06_upgrade")) {
            if (productId.endsWith("_00")) {
                callPlanState.email = productCode;
                callPlanState.mscCode = productName;
            } else {
                callPlanState.carrierName = productCode;
                callPlanState.accessToken = productName;
            }
        } else if (productId.contains("ar_group_cm_and_iap_callingplan_11")) {
            if (productId.endsWith("_00")) {
                callPlanState.serverUrl = productCode;
                callPlanState.networkType = productName;
            } else {
                callPlanState.regionName = productCode;
                callPlanState.sessionId = productName;
            }
        }
    }

    /**
     * Same slot layout as initCysanoCanBuyProductId, keyed on the cmn product ids.
     */
    private void initCMNCanBuyProductId(String productId, CallPlanState callPlanState, String productCode, String productName){
        if (productId.contains("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")) {
            if (productId.endsWith("_00")) {
                callPlanState.userName = productCode;
                callPlanState.imsi = productName;
            } else {
                callPlanState.phoneNumber = productCode;
                callPlanState.languageCode = productName;
            }
        } else if (productId.contains("ar_group_cm_and_iap_cmn_callingplan_06")) {
            if (productId.endsWith("_00")) {
                callPlanState.password = productCode;
                callPlanState.iccid = productName;
            } else {
                callPlanState.countryCode = productCode;
                callPlanState.deviceId = productName;
            }
        } else if (productId.contains("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")) {
            if (productId.endsWith("_00")) {
                callPlanState.email = productCode;
                callPlanState.mscCode = productName;
            } else {
                callPlanState.carrierName = productCode;
                callPlanState.accessToken = productName;
            }
        } else if (productId.contains("ar_group_cm_and_iap_cmn_callingplan_11")) {
            if (productId.endsWith("_00")) {
                callPlanState.serverUrl = productCode;
                callPlanState.networkType = productName;
            } else {
                callPlanState.regionName = productCode;
                callPlanState.sessionId = productName;
            }
        }
    }

    /**
     * Each MC family has a single slot pair with no _00 split; the first matching pattern wins and
     * any other id leaves the state unchanged.
     */
    private void initCysanoCanBuyMCProductId(String productId, CallPlanState callPlanState, String productCode, String productName){
        if (productId.contains("ar_group_mc_cm_and_iap_callingplan_01")) {
            callPlanState.simState = productCode;
            callPlanState.osVersion = productName;
        } else if (productId.contains("ar_group_mc_cm_and_iap_callingplan_06")) {
            callPlanState.imei = productCode;
            callPlanState.buildNumber = productName;
        } else if (productId.contains("ar_group_mc_cm_and_iap_callingplan_11")) {
            callPlanState.appVersion = productCode;
            callPlanState.channelCode = productName;
        }
    }

    /**
     * Writes the same fields as initCysanoCanBuyMCProductId, so the two overwrite each other.
     */
    private void initCmnCanBuyMCProductId(String productId, CallPlanState callPlanState, String productCode, String productName){
        if (productId.contains("ar_group_mc_cm_and_iap_cmn_callingplan_01")) {
            callPlanState.simState = productCode;
            callPlanState.osVersion = productName;
        } else if (productId.contains("ar_group_mc_cm_and_iap_cmn_callingplan_06")) {
            callPlanState.imei = productCode;
            callPlanState.buildNumber = productName;
        } else if (productId.contains("ar_group_mc_cm_and_iap_cmn_callingplan_11")) {
            callPlanState.appVersion = productCode;
            callPlanState.channelCode = productName;
        }
    }

}
