package app.telvivex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

	/**
	 * @param userId user ID
	 * @return all available phoneNumbers. those in trial/temp period are sorted in the end.
	 */
	public final static List<PhoneBean> queryPhoneNumbers2(String userId, int filterType) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		
		// An empty user id yields an empty list without touching the database.
		if (TextUtil.isEmpty(userId)) {
			return phones;
		}
		
		List<PhoneBean> phonesOnlyPaid = new ArrayList<PhoneBean>();
		List<PhoneBean> phonesOthers = new ArrayList<PhoneBean>();
		List<PhoneBean> phonesTemp = new ArrayList<PhoneBean>();
		//trial numbers by plan id
		HashMap<Integer, PhoneBean> phonesOfPaid = new HashMap<Integer, PhoneBean>();
		
		//quary trial number first
		Cursor cursor1 = null;
		SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor1 = db.query("tb_private_trialcall", null,
					"userId=?",
					new String[] { userId }, null, null, null);
			if (cursor1 != null) {
				int phoneNumberIndex = cursor1.getColumnIndex("phoneNumber");
				int endTimeIndex = cursor1.getColumnIndex("endTime");
                int usedMinutesInIndex = cursor1.getColumnIndex("usedMinutesIn");
                int usedMinutesOutIndex = cursor1.getColumnIndex("usedMinutesOut");
                int maxTotalMinutesIndex = cursor1.getColumnIndex("maxTotalMinutes");
                int usedTextsInIndex = cursor1.getColumnIndex("usedTextsIn");
                int usedTextsOutIndex = cursor1.getColumnIndex("usedTextsOut");
                int maxTotalTestsIndex = cursor1.getColumnIndex("maxTotalTexts");
                int productIdIndex = cursor1.getColumnIndex("productId");
				int planNameIndex = cursor1.getColumnIndex("planName");
				//plan type
				int planIdIndex = cursor1.getColumnIndex("planId");
				int expirationIndex = cursor1.getColumnIndex("expiration");

				long now = System.currentTimeMillis();
				long endTime = 0;

				// Digit count of the current millisecond time, used to scale stored end times.
				int current = String.valueOf(now).length();

				while (cursor1.moveToNext()) {
					PhoneBean phone = new PhoneBean();
					phone.phoneNumber = cursor1.getString(phoneNumberIndex);
					if (TextUtil.isEmpty(phone.phoneNumber)) {
						phone.phoneNumber = "";
					}
					
					String tmpPlanId = cursor1.getString(planIdIndex);
					if (tmpPlanId != null) {
						if (TelviVexUtil.isNumeric(tmpPlanId)) {
							phone.planType = Integer.parseInt(tmpPlanId);
						}
					}
					
					// Remaining minutes, clamped at zero. For example, max 100 with 30 in and 80
					// out gives -10, which is stored as 0.
					phone.seatCount = cursor1.getInt(maxTotalMinutesIndex) - cursor1.getInt(usedMinutesInIndex) - cursor1.getInt(usedMinutesOutIndex);
					if (phone.seatCount < 0) {
						phone.seatCount = 0;
					}
					// Remaining texts, clamped at zero the same way as minutes.
					phone.maxDevices = cursor1.getInt(maxTotalTestsIndex) - cursor1.getInt(usedTextsInIndex) - cursor1.getInt(usedTextsOutIndex);
					if (phone.maxDevices < 0) {
						phone.maxDevices = 0;
					}
					phone.planCode = cursor1.getString(productIdIndex);
					phone.planName = cursor1.getString(planNameIndex);
					phone.sourceType = 7;
					
					phone.countryCode = 1;
					if (!TextUtil.isEmpty(phone.phoneNumber)) {
						String number = phone.phoneNumber;
						// Takes the three characters after the first one as the area code. A
						// shorter or non-numeric number throws, which ends the trial pass through
						// the catch below; beans already collected are kept.
						phone.areaCode = Integer.parseInt(number.substring(1, 4));
					}
					phone.maxTotalTexts = cursor1.getInt(maxTotalTestsIndex);
					phone.expiration = cursor1.getInt(expirationIndex);

					double endTimeValue = cursor1.getDouble(endTimeIndex);
					// Exact double comparison against the stored sentinel -0.6. Such a row gets
					// sourceType 4 and an inactive trial, and its expireTime keeps the same -0.6
					// marker.
					if (endTimeValue == -0.6) {
						phone.expireTime = -0.6;
						phone.sourceType = 4;
						phone.trialActive = 0;
					} else if (endTimeValue == 0) {
						// An end time of 0 is treated as an active trial with no end, marked by
						// expireTime -0.5.
						phone.expireTime = -0.5;
						phone.trialActive = 1;
					} else {
						phone.trialActive = 1;
						endTime = (long) endTimeValue;
						int endtime = String.valueOf(endTime).length();

						// scale the stored end time up to millisecond precision
						if (endtime < current) {
							// Brings a shorter stored end time up to the digit count of now before
							// subtracting. For example, a 10-digit value against a 13-digit now is
							// multiplied by 10^3, so seconds become milliseconds.
							endTime = (long) (endTime * Math.pow(10,(current - endtime)));
						}

						phone.expireTime = endTime - now;
						phone.sourceType = 2;
					}

					phonesTemp.add(phone);
					// Keyed by planType. A later trial row with the same plan replaces the map
					// entry, but both beans stay in phonesTemp.
					phonesOfPaid.put(phone.planType, phone);
					Logger.logInfo("TelviVexTableOperation", userId + ", queryPhoneNumbers1 pn:"+phone.phoneNumber+"eT: " + endTime +" t:"+ now+" exT:" + phone.expireTime + " s:"+phone.sourceType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("TelviVexTableOperation", "queryPhoneNumbers, e.getmessage:"+ e.getMessage());
		} finally {
			DatabaseTables.closeCursor(db, cursor1);
		}

		Cursor cursor = null;
		db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.query("tb_private_number", null, "userId=?",new String[] { userId }, null, null, null);
			if (cursor == null) {
				Logger.logInfo("TelviVexTableOperation", "cursor == null : true");
				// Returns without the trial beans gathered above.
				return phones;
			}

			int countryCodeIndex = cursor.getColumnIndex("countryCode");
			int areaCodeIndex = cursor.getColumnIndex("areaCode");
			int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            int payTypeIndex = cursor.getColumnIndex("payType");
			int gainTimeIndex = cursor.getColumnIndex("gainTime");
			int payTimeIndex = cursor.getColumnIndex("payTime");
			int expireTimeIndex = cursor.getColumnIndex("expireTime");
			int rewardTimeIndex = cursor.getColumnIndex("rewardTime");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int primaryFlagIndex = cursor.getColumnIndex("primaryFlag");
            int silentFlagIndex = cursor.getColumnIndex("silentFlag");
            int suspendFlagIndex = cursor.getColumnIndex("suspendFlag");
            int callForwardFlagIndex = cursor.getColumnIndex("callForwardFlag");
            int forwardNumberIndex = cursor.getColumnIndex("forwardNumber");
            int forwardCountryCodeIndex = cursor.getColumnIndex("forwardCountryCode");
            int forwardDestCodeIndex = cursor.getColumnIndex("forwardDestCode");
            int defaultGreetingsIndex = cursor.getColumnIndex("defaultGreetings");
            int voicemailStatusIndex = cursor.getColumnIndex("voicemailStatus");
            int voicemailExpireTimeIndex = cursor.getColumnIndex("voicemailExpireTime");
	        int useVoicemailIndex = cursor.getColumnIndex("useVoicemail");
	        cursor.getColumnIndex("voicemailId");
            int autoSMSReplyIndex = cursor.getColumnIndex("autoSMSReply");
            int autoSMSContentIndex = cursor.getColumnIndex("autoSMSContent");
            int provisionIndex = cursor.getColumnIndex("provision");
            int statusIndex = cursor.getColumnIndex("status");
            int tradeNoIndex = cursor.getColumnIndex("tradeNo");
            int couponIdIndex = cursor.getColumnIndex("couponId");
            int productIdIndex = cursor.getColumnIndex("productId");
            int paymentIdIndex = cursor.getColumnIndex("paymentId");
			int payWayIndex = cursor.getColumnIndex("payWay");
			int getNumberTimIndex = cursor.getColumnIndex("getNumberTime");
			int readFlagIndex = cursor.getColumnIndex("readFlag");
			//plan type
			int planIdIndex = cursor.getColumnIndex("planId");
			
			int data1Index = cursor.getColumnIndex("data1");
			int data2Index = cursor.getColumnIndex("data2");
			int data3Index = cursor.getColumnIndex("data3");
			int data4Index = cursor.getColumnIndex("data4");
			int data5Index = cursor.getColumnIndex("data5");
			int data6Index = cursor.getColumnIndex("data6");
			
			while (cursor.moveToNext()) {
				PhoneBean phone;
				String callplanphonenumber = cursor.getString(phoneNumberIndex);
				int callplanId = cursor.getInt(planIdIndex);
				
				//no trial entry for this plan
				if (!phonesOfPaid.containsKey(callplanId)) {
					//init
					phone = new PhoneBean();
		            phone.expireTime = -0.6;
		            Logger.logInfo("TelviVexTableOperation", userId + ", queryPhoneNumbers2, callplanId:"+ callplanphonenumber+" "+ callplanId);
				} else {
					//replace
					phone = phonesOfPaid.get(callplanId);
					phonesTemp.remove(phone);
                }
				phone.countryCode = cursor.getInt(countryCodeIndex);
				phone.areaCode = cursor.getInt(areaCodeIndex);
				phone.phoneNumber = callplanphonenumber;
				phone.payType = cursor.getInt(payTypeIndex);
				phone.gainTime = cursor.getLong(gainTimeIndex);
				phone.payTime = cursor.getLong(payTimeIndex);
				phone.rewardTime = cursor.getLong(rewardTimeIndex);
                phone.displayName = cursor.getString(displayNameIndex);
                phone.primaryFlag = (cursor.getInt(primaryFlagIndex) == 1);
                phone.silentFlag = (cursor.getInt(silentFlagIndex) == 1);
                phone.suspendFlag = (cursor.getInt(suspendFlagIndex) == 1);
                phone.callForwardFlag = (cursor.getInt(callForwardFlagIndex) == 1);
                phone.forwardNumber = cursor.getString(forwardNumberIndex);
                phone.forwardCountryCode = cursor.getInt(forwardCountryCodeIndex);
                phone.forwardDestCode = cursor.getInt(forwardDestCodeIndex);
		        phone.defaultGreetings = cursor.getInt(defaultGreetingsIndex);
                phone.voicemailStatus = cursor.getInt(voicemailStatusIndex);
                phone.voicemailExpireTime = cursor.getLong(voicemailExpireTimeIndex);
		        phone.useVoicemail = cursor.getInt(useVoicemailIndex);
		        // the voicemail id is read from the data4 column
		        phone.voicemailId= cursor.getString(data4Index);
                phone.autoSMSReply = cursor.getInt(autoSMSReplyIndex);
                phone.autoSMSContent = cursor.getString(autoSMSContentIndex);
                phone.provision = cursor.getInt(provisionIndex);
    
                phone.sourceType = cursor.getInt(statusIndex);

		        phone.data1Flag = cursor.getInt(data1Index) == 1;

				// A status-4 number whose trial row is active is shown as status 2.
				if (phone.sourceType == 4) {
					if (phone.trialActive == 1) {
						phone.sourceType = 2;
					}
				}
				
				phone.tradeNo = cursor.getInt(tradeNoIndex);
				phone.couponId = cursor.getString(couponIdIndex);

		        String productId = cursor.getString(productIdIndex);
		        // The trial row's productId wins; the number row's value is only a fallback.
		        if(TextUtil.isEmpty(phone.planCode)){
			        phone.planCode = productId;
		        }
		        phone.planDescription = cursor.getString(paymentIdIndex);
		        phone.status = cursor.getInt(payWayIndex);
		        phone.lastSyncTime = cursor.getLong(getNumberTimIndex);
		        // As with planCode, the trial row's numeric planId wins over the number row's
		        // value.
		        if(phone.planType == 0){
			        phone.planType = cursor.getInt(planIdIndex);
		        }
		        
		        phone.providerId = cursor.getInt(data5Index);
		        phone.packageServiceId = cursor.getString(data6Index);
		        phone.retryCount = cursor.getInt(readFlagIndex);

				String priority = cursor.getString(data2Index);
				// An empty priority defaults to 1. A non-numeric one throws and ends the number
				// pass through the catch.
				if(TextUtil.isEmpty(priority)){
					phone.priority = 1;
				}else{
					phone.priority = Integer.parseInt(priority);
				}

		        phone.region = cursor.getString(data3Index);

		        phone.lastBillTime = cursor.getLong(expireTimeIndex);
				// Primary numbers go straight into the main list for filters 0 and 2. All other
				// rows are split into temp, paid-only, others or main below.
				if(phone.primaryFlag && (filterType == 2 || filterType == 0)){
					phones.add(phone);
				}else{
					Logger.logInfo("TelviVexTableOperation", userId + ", phonenumber3==: " + phone.phoneNumber);
					if (phone.sourceType != 0) {
						if (phone.sourceType == 4 && filterType == 2) {
							phonesTemp.add(phone);
							continue;
						}
						if (filterType == 0) {
							if (phone.sourceType == 4 || phone.sourceType == 7) {
								phonesTemp.add(phone);
								continue;
							}
							phonesOnlyPaid.add(phone);
						}
					} else {
						// Expired non-primary numbers with status 0 are appended after the main
						// list for filters 0 and 2, and dropped for filter 1.
						if (!phone.primaryFlag && phone.isExpired()) {
							if (filterType == 0 || filterType == 2) {
								phonesOthers.add(phone);
							}
						} else if (filterType == 1) {
							if (!phone.isExpired()) {
								phones.add(phone);
							}
						} else {
							phones.add(phone);
						}
					}

					// expired group package numbers are still listed for filter type 1
					if(AndroidPaySubsManager.isArGroupPackage(phone.planCode)) {
						// expireTime -0.6 is set both for sentinel trial rows and for numbers with
						// no trial row, so neither of these reaches the expired group-package
						// branch.
						if (phone.expireTime != -0.6) {
							if (phone.isExpired()) {
								if (filterType == 1) {
									phones.add(phone);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("TelviVexTableOperation", "queryPhoneNumbers4, e.getmessage:"+ e.getMessage());
		} finally {
			DatabaseTables.closeCursor(db, cursor);
		}

		// move status 7 numbers from the temporary list into the result
		if(filterType == 0){
			// Walks backwards because entries are removed by index while iterating.
			for (int i = phonesTemp.size() - 1; i >= 0; i--) {
				PhoneBean phone = phonesTemp.get(i);
				if (phone.sourceType == 7) {
					phonesTemp.remove(i);
					if(!phones.contains(phone)){
						phones.add(phone);
					}
				}
			}
		}

		TelviVexUtil.sortByPrimaryFlag(phones);
		// Only index 0 is checked. The primary number is held aside while the rest get their alias
		// and are sorted by number, then it is put back at the head.
		if (!phones.isEmpty()) {
			PhoneBean firstPhone = phones.get(0);
			if (firstPhone.primaryFlag) {
				phones.remove(0);
			}
			String pinyinStr = "";
			for (PhoneBean phone: phones) {
				try {
					pinyinStr = TelviVexUtil.toPinyin(phone.displayName);
				} catch (Exception e) {
					Logger.logError("TelviVexTableOperation", "getPinYin exception:" + e.toString());
					pinyinStr = "";
				}
				phone.setAlias(pinyinStr);
			}

			TelviVexUtil.sortByPhoneNumber(phones);
			if (firstPhone.primaryFlag) {
				phones.add(0, firstPhone);
			}
		}

		// Filter type 1 never lists trial or temporary numbers.
		if(filterType == 1){
			phonesTemp.clear();
		}

		// Final order is primary, then the sorted main numbers, then expired others, then
		// paid-only sorted by type, then trial/temp numbers last.
		phones.addAll(phonesOthers);
		TelviVexUtil.sortByType(phonesOnlyPaid);
		phones.addAll(phonesOnlyPaid);
		phones.addAll(phonesTemp);

		Logger.logInfo("TelviVexTableOperation", "==phones.size:"+phones.size()+" "+phonesOthers.size()+" "+phonesOnlyPaid.size()+" "+phonesTemp.size());
		phonesOnlyPaid.clear();
		phonesOthers.clear();
		phonesTemp.clear();
		return phones;
	}
}
