/*
 * Caches merged Callplan records and the set of the user's phone numbers in a lazily created
 * singleton. mergeCallplans folds duplicate plans for one number into a single record and replaces
 * the cached list. copyCallplanFields decides which identity fields the merged record takes. The
 * two time helpers compare a PhoneBean's lastBillTime against cacheDuration, which is in seconds.
 */
package app.plan.number;

import android.content.Context;

import app.billing.android.AndroidPaySubsManager;
import app.session.UserSession;
import app.util.TextUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * 缓存合并后的Callplan及号码列表
 *
 */
public class CallplanManager {

	public static CallplanManager instance;
	// 缓存
	public Vector<Callplan> callplans;

	public HashSet<String> phoneNumbers;
	public Context context;
	// 一周更新的时间
	public  long cacheDuration = 7 * 24 * 3600;

	public CallplanManager() {
		callplans = new Vector<Callplan>();
		
		phoneNumbers = new HashSet<String>();
		context = UserSession.getInstance().getAppContext();
	}
	
	public static CallplanManager getInstance() {
		if (instance == null) {
			instance = new CallplanManager();
		}
		return instance;
	}

	/**
	 * Copies productId, planId and status from newPlan when it is an ar_group_ product, or
	 * otherwise only when updateEndTime says its end time won. Null arguments do nothing.
	 */
	public final void copyCallplanFields(Callplan plan, Callplan newPlan, boolean updateEndTime) {
		if (newPlan == null || plan == null) {
			return;
		}
		if (newPlan.productId.contains("ar_group_")) {
			plan.productId = newPlan.productId;
			plan.planId = newPlan.planId;
			plan.status = newPlan.status;
		} else if (updateEndTime) {
			plan.productId = newPlan.productId;
			plan.planId = newPlan.planId;
			plan.status = newPlan.status;
		}

	}

	/**
	 * Only entries of newPlans whose phoneNum is absent from oldPlans are kept. Among those, the
	 * first plan per number stays in the result and later ones are folded into it, mutating that
	 * first Callplan object.
	 */
	public void mergeCallplans(Vector<Callplan> newPlans, Vector<Callplan> oldPlans) {
		if ((newPlans == null) || (oldPlans == null)) {
			return;
		}
		Vector<Callplan> newVector = new Vector<Callplan>();
		for (Callplan oldPlan : newPlans) {
			if (oldPlan == null) {
				continue;
			}
			boolean isExist = false;
			for (Callplan newPlan2 : oldPlans) {
				if (oldPlan.phoneNum.equals(newPlan2.phoneNum)) {
					isExist = true;
					break;
				}
			}
			if (isExist) {
				continue;
			}
			if (newVector.isEmpty()) {
				newVector.add(oldPlan);
				continue;
			}
			boolean isNumEqual = false;
			for (Callplan newPlan : newVector) {
				if (newPlan.phoneNum.equals(oldPlan.phoneNum)) {
					isNumEqual = true;
					// 选出最新日期
					if (newPlan.expiration < oldPlan.expiration) {
						newPlan.expiration = oldPlan.expiration;
					}
					boolean updateEndTime = false;

					// startTime moves with endTime so the merged record keeps the period of
					// whichever plan ends last. The flag then lets copyCallplanFields take that
					// plan's ids too.
					if (newPlan.endTime < oldPlan.endTime) {
						newPlan.endTime = oldPlan.endTime;
						newPlan.startTime = oldPlan.startTime;
						updateEndTime = true;
					}
					newPlan.maxTotalMinutes += oldPlan.maxTotalMinutes;
					newPlan.usedMinutesIn += oldPlan.usedMinutesIn;
					newPlan.usedMinutesOut += oldPlan.usedMinutesOut;
					// -1 marks unlimited texts; once the kept plan is unlimited its limit is not
					// summed. Example: limits 50 and 100 give 150.
					if (-1 != newPlan.maxTotalTexts) {
						newPlan.maxTotalTexts += oldPlan.maxTotalTexts;
					}

					newPlan.usedTextsIn += oldPlan.usedTextsIn;
					newPlan.usedTextsOut += oldPlan.usedTextsOut;

					// An unlimited incoming plan makes the merged one unlimited. Non-ar_group_
					// products are relabelled CM_AND_IAP_CALLINGPLAN_11, though copyCallplanFields
					// below may still replace that id.
					if (-1 == oldPlan.maxTotalTexts) {
						String productID = newPlan.productId;
						if (!AndroidPaySubsManager.isArGroupPackage(productID)) {
							productID = "CM_AND_IAP_CALLINGPLAN_11";
							newPlan.productId = productID;
						}
						newPlan.maxTotalTexts = -1;
					}
					copyCallplanFields(newPlan, oldPlan, updateEndTime);
					break;
				}
			}
			if (!isNumEqual) {
				newVector.add(oldPlan);
			}
		}
		// Only a non-empty cached Vector is cleared and reused; otherwise a new one is assigned.
		if (callplans == null || callplans.isEmpty()) {
			callplans = new Vector<Callplan>();
		} else {
			callplans.clear();
		}
		callplans.addAll(newVector);
	}

	public Vector<Callplan> getCallplans() {
		return callplans;
	}

	public HashSet<String> getPhoneNumbers() {
		return phoneNumbers;
	}
	
	public long getCacheDuration() {
		return cacheDuration;
	}

	public long getDaysSinceUpdate(PhoneBean bean) {
	    // Returns 1 for a null bean, a future bill time, a gap longer than cacheDuration, or a gap
	    // under one day. Otherwise it returns whole days elapsed, so a gap of 302400 seconds gives
	    // 3.
	    long daysSinceUpdate = 1;
		if (bean != null) {
			long currentTime = System.currentTimeMillis();
			int len = String.valueOf(currentTime).length();
			long lastBillTime = bean.lastBillTime;
			// A bill time with fewer digits than the current millisecond clock is taken as seconds
			// and scaled to milliseconds.
			if (String.valueOf(lastBillTime).length() < len) {
				lastBillTime *= 1000;
			}
			if (lastBillTime > currentTime) {
				return daysSinceUpdate;
			}
			long timeInBetween = (currentTime - lastBillTime) / 1000;
			if (timeInBetween > cacheDuration) {
				return daysSinceUpdate;
			}
			daysSinceUpdate = timeInBetween / 24 / 3600;
			if (daysSinceUpdate < 1) {
				daysSinceUpdate = 1;
			}
		}
		return daysSinceUpdate;
	}
	
	public boolean isRecentlyUpdated(PhoneBean bean) {
		// True when the bean's bill time is in the future or within cacheDuration of now; false
		// for a null bean or an older bill. With the default 604800 seconds, a gap of 700000
		// seconds gives false.
		boolean isEnd = false;
		if (bean != null) {
			isEnd = true;
			long currentTime = System.currentTimeMillis();
			int len = String.valueOf(currentTime).length();
			long lastBillTime = bean.lastBillTime;
			if (String.valueOf(lastBillTime).length() < len) {
				lastBillTime *= 1000;
			}
			if (lastBillTime > currentTime) {
				return isEnd;
			}
			long timeInBetween = (currentTime - lastBillTime) / 1000;
			if (timeInBetween > cacheDuration) {
				isEnd = false;
			}
		}
		return isEnd;
	}

	public void loadPhoneNumbers(List<PhoneBean> newPhoneList) {
		// A null list leaves the previous numbers untouched. Otherwise the set is rebuilt from the
		// non-empty numbers, with duplicates collapsing.
		if (phoneNumbers == null || newPhoneList == null) {
			return;
		}
		phoneNumbers.clear();
		for (PhoneBean privatePhoneItemOfMine : newPhoneList) {
			if (privatePhoneItemOfMine != null && !TextUtil.isEmpty(privatePhoneItemOfMine.phoneNumber)) {
				phoneNumbers.add(privatePhoneItemOfMine.phoneNumber);
			}
		}
	}

	public void setCacheDuration(long cacheDuration) {
		this.cacheDuration = cacheDuration;
	}

	
	
}
