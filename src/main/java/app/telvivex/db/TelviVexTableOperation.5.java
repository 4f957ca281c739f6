package app.telvivex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.session.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Builds a user's private number list from two tables: trial calling plans in tb_private_trialcall
 * and owned numbers in tb_private_number.
 */
public class TelviVexTableOperation {
	
	private static final String TABLE_NAME = "tb_private_number";
	private static final String TRIAL_CALL_TABLE_NAME = "tb_private_trialcall";
	private static final String TAG = "TelviVexTableOperation";

	/**
	 * Queries the private phone numbers of a user, merging trial calling
	 * plans with the numbers stored in the private number table.
	 * 
	 * @param userID the user whose numbers are read
	 * @param type query mode that selects which numbers are returned
	 * @return the numbers, primary number first
	 */
	public static final List<PhoneBean> queryPhoneNumbers(String userID,
			int type) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		// An empty user id returns an empty list without opening the database.
		if (TextUtil.isEmpty(userID)) {
			return phones;
		}
		List<PhoneBean> usingPhones = new ArrayList<PhoneBean>();
		List<PhoneBean> freePhones = new ArrayList<PhoneBean>();
		List<PhoneBean> trailCallPhones = new ArrayList<PhoneBean>();
		HashMap<String, PhoneBean> primaryPhones = new HashMap<String, PhoneBean>();
		Cursor cursor = null;
		SQLiteDatabase database = openDatabase(UserSession.getInstance()
				.getAppContext());
		try {
			cursor = database.query(TRIAL_CALL_TABLE_NAME, null, "userId=?",
					new String[] { userID }, null, null, null);
			int phonenumberIdx = -1;
			int endTimeIdx = -1;
			int usedMinutesInIdx = -1;
			int usedMinutesOutIdx = -1;
			int maxTotalMinutesIdx = -1;
			int usedTextsInIdx = -1;
			int usedTextsOutIdx = -1;
			int maxTotalTextsIdx = -1;
			int planCodeIdx = -1;
			int planIdIdx = -1;
			int productIdIdx = -1;
			if (cursor != null) {
				phonenumberIdx = cursor.getColumnIndex("phoneNumber");
				endTimeIdx = cursor.getColumnIndex("endTime");
				usedMinutesInIdx = cursor.getColumnIndex("usedMinutesIn");
				usedMinutesOutIdx = cursor.getColumnIndex("usedMinutesOut");
				maxTotalMinutesIdx = cursor.getColumnIndex("maxTotalMinutes");
				usedTextsInIdx = cursor.getColumnIndex("usedTextsIn");
				usedTextsOutIdx = cursor.getColumnIndex("usedTextsOut");
				maxTotalTextsIdx = cursor.getColumnIndex("maxTotalTexts");
				planCodeIdx = cursor.getColumnIndex("planName");
				planIdIdx = cursor.getColumnIndex("planId");
				productIdIdx = cursor.getColumnIndex("productId");
				long currentTimeMillis = System.currentTimeMillis();
				int currentLength = String.valueOf(currentTimeMillis)
						.length();
				while (cursor.moveToNext()) {
					PhoneBean phone = new PhoneBean();
					phone.phoneNumber = cursor.getString(phonenumberIdx);
					// Trial rows without a phone number are skipped, since the number is the key
					// used to merge with the second table.
					if (TextUtil.isEmpty(phone.phoneNumber)) {
						continue;
					}
					// A missing productId falls back to the trial plan code; a plan id that is not
					// numeric leaves planType unchanged.
					String productId = cursor.getString(productIdIdx);
					if (TextUtil.isEmpty(productId)) {
						phone.planCode = "CM_TRIAL_CALLINGPLAN";
					} else {
						phone.planCode = productId;
					}
					String plan_id = cursor.getString(planIdIdx);
					if (plan_id != null) {
						if (TelviVexUtil.isNumeric(plan_id)) {
							phone.planType = Integer.parseInt(plan_id);
						}
					}
					// Remaining minutes are the maximum minus minutes used in and out, floored at
					// 0: 100 - 30 - 20 gives 50, while 100 - 60 - 50 gives -10 and is stored as 0.
					// Texts follow the same rule into maxDevices.
					int usedMins = cursor.getInt(maxTotalMinutesIdx)
							- cursor.getInt(usedMinutesInIdx)
							- cursor.getInt(usedMinutesOutIdx);
					phone.seatCount = usedMins;
					if (phone.seatCount < 0) {
						phone.seatCount = 0;
					}
					int usedSMS = cursor.getInt(maxTotalTextsIdx)
							- cursor.getInt(usedTextsInIdx)
							- cursor.getInt(usedTextsOutIdx);
					phone.maxDevices = usedSMS;
					if (phone.maxDevices < 0) {
						phone.maxDevices = 0;
					}
					phone.ringtone = cursor.getString(planCodeIdx);
					phone.sourceType = 7;
					phone.countryCode = 1;
					// Characters 1 to 3 of the number become the area code. A number shorter than
					// four characters, or with non-digits there, throws and ends this loop, so
					// later trial rows are not read.
					phone.areaCode = Integer.parseInt(phone.phoneNumber
							.substring(1, 4));
					double endTime = cursor.getDouble(endTimeIdx);
					// An end time of -0.6 marks a trial that is not yet running (sourceType 4,
					// sortOrder 0). Any other nonzero end time gives sourceType 2 with time left.
					// Zero keeps sourceType 7 with expireTime -0.5.
					if (endTime == -0.6) {
						phone.expireTime = -0.6;
						phone.sourceType = 4;
						phone.sortOrder = 0;
					} else if (endTime != 0){
						long endTimeLong = (long) endTime;
						phone.sortOrder = 1;
						// pad a shorter end time with zeros to the digit count of the current time
						if (String.valueOf(endTimeLong).length() < currentLength) {
							endTimeLong = (long) (endTimeLong * Math.pow(10, currentLength - String.valueOf(endTimeLong).length()));
						}
						phone.expireTime = (endTimeLong - currentTimeMillis);
						phone.sourceType = 2;
					} else {
						phone.expireTime = -0.5;
						phone.sortOrder = 1;
					}
					trailCallPhones.add(phone);
					// Trial beans are indexed by number so a matching row in the private number
					// table updates the same object.
					primaryPhones.put(phone.phoneNumber, phone);
					Logger.logInfo(
							TAG,
							userID + ", queryPhoneNumbers1 : phone.phoneNumber:"
									+ phone.phoneNumber);
				}
			}
		} catch (Exception e) {
			// On failure, the trial rows already collected are kept and the second table is still
			// read.
			e.printStackTrace();
			Logger.logError(TAG,
					"queryPhoneNumbers, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseTables.closeCursor(database, cursor);
		}
		// The second query gets its handle from openDatabase again instead of reusing the one
		// passed to closeCursor above.
		database = openDatabase(UserSession.getInstance().getAppContext());
		try {
			int acountIdx = -1;
			int areadCodeIdx = -1;
			int phonenumberIdx = -1;
			int paytypeIdx = -1;
			int gaintimeIdx = -1;
			int paytimeIdx = -1;
			int rewardtimeIdx = -1;
			int displaynameIdx = -1;
			int primaryflagIdx = -1;
			int silentflagIdx = -1;
			int suspendflagIdx = -1;
			int callForwardFlagIdx = -1;
			int forwardNumberIdx = -1;
			int forwardCountryCodeIdx = -1;
			int forwardDestCodeIdx = -1;
			int defaultGreetingsIdx = -1;
			int voicemailStatusIdx = -1;
			int voicemailExpireTimeIdx = -1;
			int useVoicemailIdx = -1;
			int voicemailIdIdx = -1;
			int autoSMSReplyIdx = -1;
			int autoSMSContentIdx = -1;
			int provisionIdx = -1;
			int sourceTypeIdx = -1;
			int updateTimeIdx = -1;
			int planNameIdx = -1;
			int paymentIdIdx = -1;
			int statusIdx = -1;
			int lastSyncTimeIdx = -1;
			int extraFlagIdx = -1;
			int priorityIdx = -1;
			int retryCountIdx = -1;
			int regionIdx = -1;
			int providerIdIdx = -1;
			int packageServiceIdIdx = -1;
			cursor = database.query(TABLE_NAME, null, "userId=?",
					new String[] { userID }, null, null, null);
			if (cursor != null) {
				acountIdx = cursor.getColumnIndex("countryCode");
				areadCodeIdx = cursor.getColumnIndex("areaCode");
				phonenumberIdx = cursor.getColumnIndex("phoneNumber");
				paytypeIdx = cursor.getColumnIndex("payType");
				gaintimeIdx = cursor.getColumnIndex("gainTime");
				paytimeIdx = cursor.getColumnIndex("payTime");
				cursor.getColumnIndex("expireTime");
				rewardtimeIdx = cursor.getColumnIndex("rewardTime");
				displaynameIdx = cursor.getColumnIndex("displayName");
				primaryflagIdx = cursor.getColumnIndex("primaryFlag");
				silentflagIdx = cursor.getColumnIndex("silentFlag");
				suspendflagIdx = cursor.getColumnIndex("suspendFlag");
				callForwardFlagIdx = cursor.getColumnIndex("callForwardFlag");
				forwardNumberIdx = cursor.getColumnIndex("forwardNumber");
				forwardCountryCodeIdx = cursor
						.getColumnIndex("forwardCountryCode");
				forwardDestCodeIdx = cursor.getColumnIndex("forwardDestCode");
				defaultGreetingsIdx = cursor.getColumnIndex("defaultGreetings");
				voicemailStatusIdx = cursor.getColumnIndex("voicemailStatus");
				voicemailExpireTimeIdx = cursor
						.getColumnIndex("voicemailExpireTime");
				useVoicemailIdx = cursor.getColumnIndex("useVoicemail");
				cursor.getColumnIndex("voicemailId");
				autoSMSReplyIdx = cursor.getColumnIndex("autoSMSReply");
				autoSMSContentIdx = cursor.getColumnIndex("autoSMSContent");
				provisionIdx = cursor.getColumnIndex("provision");
				sourceTypeIdx = cursor.getColumnIndex("status");
				updateTimeIdx = cursor.getColumnIndex("tradeNo");
				planNameIdx = cursor.getColumnIndex("couponId");
				paymentIdIdx = cursor.getColumnIndex("paymentId");
				statusIdx = cursor.getColumnIndex("payWay");
				lastSyncTimeIdx = cursor.getColumnIndex("getNumberTime");
				retryCountIdx = cursor.getColumnIndex("readFlag");
				extraFlagIdx = cursor.getColumnIndex("data1");
				priorityIdx = cursor.getColumnIndex("data2");
				regionIdx = cursor.getColumnIndex("data3");
				voicemailIdIdx = cursor.getColumnIndex("data4");
				providerIdIdx = cursor.getColumnIndex("data5");
				packageServiceIdIdx = cursor.getColumnIndex("data6");
				
				while (cursor.moveToNext()) {
					String tmpPhoneNumber = cursor.getString(phonenumberIdx);
					PhoneBean phone = null;
					// A number with no trial row starts with expireTime -0.6. A matched trial bean
					// is taken off the trial list so it is not listed twice, then placed again by
					// the rules below.
					if (!primaryPhones.containsKey(tmpPhoneNumber)) {
						phone = new PhoneBean();
						phone.expireTime = -0.6;
						Logger.logInfo(TAG, userID+ ", queryPhoneNumbers2, phonenumber:"+ tmpPhoneNumber);
					} else {
						phone = primaryPhones.get(tmpPhoneNumber);
						trailCallPhones.remove(phone);
					}
					
					phone.countryCode = cursor.getInt(acountIdx);
					phone.areaCode = cursor.getInt(areadCodeIdx);
					phone.phoneNumber = tmpPhoneNumber;
					phone.payType = cursor.getInt(paytypeIdx);
					phone.gainTime = cursor.getLong(gaintimeIdx);
					phone.payTime = cursor.getLong(paytimeIdx);
					phone.rewardTime = cursor.getLong(rewardtimeIdx);
					phone.displayName = cursor.getString(displaynameIdx);
					phone.primaryFlag = cursor.getInt(primaryflagIdx) == 1;
					phone.silentFlag = cursor.getInt(silentflagIdx) == 1;
					phone.suspendFlag = cursor.getInt(suspendflagIdx) == 1;
					phone.callForwardFlag = cursor.getInt(callForwardFlagIdx) == 1;
					phone.forwardNumber = cursor.getString(forwardNumberIdx);
					phone.forwardCountryCode = cursor
							.getInt(forwardCountryCodeIdx);
					phone.forwardDestCode = cursor.getInt(forwardDestCodeIdx);
					phone.defaultGreetings = cursor.getInt(defaultGreetingsIdx);
					phone.voicemailStatus = cursor.getInt(voicemailStatusIdx);
					phone.voicemailExpireTime = cursor
							.getLong(voicemailExpireTimeIdx);
					phone.useVoicemail = cursor.getInt(useVoicemailIdx);
					phone.voicemailId = cursor.getString(voicemailIdIdx);
					phone.autoSMSReply = cursor.getInt(autoSMSReplyIdx);
					phone.autoSMSContent = cursor.getString(autoSMSContentIdx);
					phone.provision = cursor.getInt(provisionIdx);
					phone.sourceType = cursor.getInt(sourceTypeIdx);
					phone.extraFlag = cursor.getInt(extraFlagIdx) == 1;
					phone.providerId = cursor.getInt(providerIdIdx);
					phone.packageServiceId = cursor.getString(packageServiceIdIdx);
					// a trial number that still has an end time is handled like a running one
					if (phone.sourceType == 4) {
						if (phone.sortOrder == 1) {
							phone.sourceType = 2;
						}
					}
					phone.updateTime = cursor.getInt(updateTimeIdx);
					phone.planName = cursor.getString(planNameIdx);
					phone.paymentId = cursor.getString(paymentIdIdx);
					phone.status = cursor.getInt(statusIdx);
					phone.lastSyncTime = cursor.getLong(lastSyncTimeIdx);
					phone.retryCount = cursor.getInt(retryCountIdx);
					// An empty data2 column means priority 1. A non-numeric value throws and ends
					// the loop.
					String countStr = cursor.getString(priorityIdx);
					if (TextUtil.isEmpty(countStr)) {
						phone.priority = 1;
					} else {
						phone.priority = Integer.parseInt(countStr);
					}
					phone.region = cursor.getString(regionIdx);
					// With type 0 or 2, a primary number goes straight into the result, whatever
					// its sourceType.
					if (phone.primaryFlag
							&& (type == 2 || type == 0)) {
						phones.add(phone);
						continue;
					}
					Logger.logInfo(TAG, userID + ", phonenumber3==: " + phone.phoneNumber);
					// With type 1, only unexpired numbers with sourceType 0 are kept. Expired
					// non-primary ones are collected separately for type 0 and 2 only.
					if (phone.sourceType == 0) {
						if (!phone.primaryFlag && phone.isExpired()) {
							if (type == 0 || type == 2) {
								usingPhones.add(phone);
							}
							continue;
						}
						if (type == 1) {
							if (!phone.isExpired()) {
								phones.add(phone);
							}
						} else {
							phones.add(phone);
						}
					} else if (phone.sourceType == 4 && type == 2) {
						trailCallPhones.add(phone);
					} else if (type == 0) {
						if (phone.sourceType != 4 && phone.sourceType != 7) {
							freePhones.add(phone);
						} else {
							trailCallPhones.add(phone);
						}
					}
				}
			} else {
				Logger.logInfo(TAG, "cursor == null : true");
				// Returns the still-empty list, so trial rows read above are dropped.
				return phones;
			}
		} catch (Exception e) {
			// On failure, whatever was collected is still sorted and returned.
			e.printStackTrace();
			Logger.logError(TAG,
					"queryPhoneNumbers4, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseTables.closeCursor(database, cursor);
		}
		if (type == 0) {
			// Iterating backwards keeps indexes valid while removing. Trial plans with sourceType
			// 7 join the main list for type 0.
			for (int i = trailCallPhones.size() - 1; i >= 0; i--) {
				PhoneBean phone = trailCallPhones.get(i);
				if (phone.sourceType == 7) {
					trailCallPhones.remove(i);
					if (!phones.contains(phone)) {
						phones.add(phone);
					}
				}
			}
		}
		TelviVexUtil.sortByPrimaryFlag(phones);
		if (!phones.isEmpty()) {
			// Only when the first entry is primary is it held out of the number sort and put back
			// at index 0.
			PhoneBean primaryPhone = phones.get(0);
			if (primaryPhone.primaryFlag) {
				phones.remove(0);
			}
			for (PhoneBean phone : phones) {
				String pinyinStr;
				try {
					pinyinStr = TelviVexUtil.toPinyin(phone.displayName);
				} catch (Exception e) {
					Logger.logError(TAG,"getPinYin exception:" + e.toString());
					// A failed conversion gives an empty alias instead of aborting the list.
					pinyinStr = "";
				}
				phone.setAlias(pinyinStr);
			}
			TelviVexUtil.sortByPhoneNumber(phones);
			if (primaryPhone.primaryFlag) {
				phones.add(0, primaryPhone);
			}
		}
		// Type 1 never returns trial plans, including trial rows with no match in the second
		// table.
		if(type == 1){
			trailCallPhones.clear();
		}
		// Final order: main list, then expired numbers, then free numbers sorted by type, then
		// trial plans.
		phones.addAll(usingPhones);
		TelviVexUtil.sortByType(freePhones);
		phones.addAll(freePhones);
		phones.addAll(trailCallPhones);
		freePhones.clear();
		usingPhones.clear();
		trailCallPhones.clear();
		Logger.logInfo(TAG, "==phones.size:" + phones.size());
		return phones;
	}
}
