package app.telvivex.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.util.TextUtil;
import app.util.Logger;
import app.session.UserSession;
import app.plan.PlanMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

	/**
	 * Synchronized on the class, so concurrent plan syncs run one after another. Returns false for
	 * an empty userId or a null collection. An empty collection returns true, because zero rows
	 * were counted.
	 */
	public static final synchronized boolean insertCallPlans(String userId, Collection<Callplan> approvedPlans, boolean deleteOld) {
		if (approvedPlans == null) {
			Logger.logInfo("TelviVexTableOperation", deleteOld + ", insertCallPlan, userId:" + userId + ", approvedPlans == null");
		} else {
			Logger.logInfo("TelviVexTableOperation", deleteOld + ", insertCallPlan, userId:" + userId + ", approvedPlans:" + approvedPlans.size());
		}
		if (TextUtil.isEmpty(userId) || approvedPlans == null) {
			return false;
		}

		Set<String> oldPhoneNumberSet = null;
		List<String> oldPhoneList = null;
		Set<String> notCurUserIdcallPlanSet = null;
		if (deleteOld) {
			// These snapshots are taken before the transaction opens, so the skip check below sees
			// the state from before this sync.
			oldPhoneNumberSet = queryPhoneBeansByUser(userId).keySet();
			oldPhoneList = getAllPhoneNumberList();
			notCurUserIdcallPlanSet = queryTrialCallPhoneNumbers(userId);
		}

		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		long totalRow = 0;
		db.beginTransaction();
		try {
			if (deleteOld) {
				ContentValues values = new ContentValues();
				// Rows are not deleted. Every trial-call row of this user gets the marker endTime
				// -0.6. Rows that a plan below updates get a real endTime again, so only the rows
				// left untouched keep the marker.
				values.put("endTime", -0.6d);
				db.update("tb_private_trialcall", values, "userId=?", new String[]{userId});
			}
			for (Callplan callplan : approvedPlans) {
				if (deleteOld) {
					Logger.logInfo("TelviVexTableOperation", "isAll:" + deleteOld + ", userId:" + userId + ", phone.phoneNumber : " + callplan.phoneNum + ", !phoneMap.containsKey(phone.phoneNumber):" + !oldPhoneNumberSet.contains(callplan.phoneNum) + ", allPhoneNumbers.contains(phone.phoneNumber):" + oldPhoneList.contains(callplan.phoneNum) + ", !notCurUserIdcallPlanSet.contains(callPlan.phoneNum):" + !notCurUserIdcallPlanSet.contains(callplan.phoneNum));
					// The literal "(null)" must be turned into an empty number before the skip
					// check. That way it counts as a numberless gift.
					if (!TextUtil.isEmpty(callplan.phoneNum) && callplan.phoneNum.equals("(null)")) {
						callplan.phoneNum = "";
					}
					// skip numbers that are not this user's but are known elsewhere
					if (!(TextUtil.isEmpty(callplan.phoneNum) && callplan.giftFlag == 1)
							&& !oldPhoneNumberSet.contains(callplan.phoneNum)
							&& (oldPhoneList.contains(callplan.phoneNum) || notCurUserIdcallPlanSet.contains(callplan.phoneNum))) {
						continue;
					}
				}
				ContentValues values = new ContentValues();
				values.put(DatabaseTables.DataColumnsShort.giftFlag, callplan.giftFlag);
				values.put(DatabaseTables.DataColumnsShort.giftSender, callplan.giftSender);
				values.put("planId", callplan.planId);
				values.put("planType", callplan.planType);

				PlanMapper planMapper = new PlanMapper();
				// The product id is made canonical before the name lookup. If the lookup finds no
				// name, the planName sent with the plan is kept.
				String productId = planMapper.canonicalPlanId(callplan.productId);
				values.put("productId", productId);

				String planName = planMapper.getPlanName(UserSession.getInstance().getAppContext(), productId);
				if (TextUtil.isEmpty(planName)) {
					planName = callplan.planName;
				}
				values.put("planName", planName);
				values.put("usedMinutesIn", callplan.usedMinutesIn);
				values.put("usedMinutesOut", callplan.usedMinutesOut);
				values.put("maxTotalMinutes", callplan.maxTotalMinutes);
				values.put("usedTextsIn", callplan.usedTextsIn);
				values.put("usedTextsOut", callplan.usedTextsOut);
				values.put("maxTotalTexts", callplan.maxTotalTexts);
				values.put("expiration", callplan.expiration);
				values.put("startTime", callplan.startTime);
				values.put("endTime", callplan.endTime);
				// Arrays.toString gives "[1, 2]", which is stored as "1, 2". A null array is
				// stored as "null".
				values.put("callScope", Arrays.toString(callplan.callScope).replace("[", "").replace("]", ""));
				values.put("textScope", Arrays.toString(callplan.textScope).replace("[", "").replace("]", ""));
				values.put(DatabaseTables.DataColumnsShort.subscriptionReceipt, callplan.subscriptionReceipt);
				// A gift without a number is matched by planId alone, whatever userId it is stored
				// under.
				if (callplan.giftFlag == 1 && TextUtil.isEmpty(callplan.phoneNum)) {
					boolean hasGiftPlan = hasTrialCallForPlan("" + callplan.planId);
					Logger.logInfo("TelviVexTableOperation", "local has giftPlanid:" + callplan.planId + ", result:" + hasGiftPlan);
					if (hasGiftPlan) {
						long tempTotal = db.update("tb_private_trialcall", values,
								"planId = ? ", new String[]{"" + callplan.planId});
						if (tempTotal <= 0) {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update fail");
						} else {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update ok");
							totalRow += tempTotal;
						}
					} else {
						int authId = -1;
						// A gift sent by the current account is stored under the caller's userId.
						// Otherwise it is stored under the sender's authority id, if FriendTable
						// knows one.
						if (callplan.giftSender == UserSession.getInstance().getSettingsStoreOrInit(true).userId) {
							values.put("userId", userId);
						} else {
							authId = FriendTable.getAuthorityIdByUserId(callplan.giftSender, UserSession.getInstance().getAppContext());
							if (authId == -1) {
								values.put("userId", userId);
							} else {
								// This reassigns the method's userId. Every later plan in this
								// loop is also matched and written under the authority id.
								userId = "" + authId;
								values.put("userId", userId);
							}
						}
						long tempTotal = db.update("tb_private_trialcall", values,
								"planId = ? ", new String[]{"" + callplan.planId});
						if (tempTotal <= 0) {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  result " + tempTotal + " , so need insert");
							long id = db.insert("tb_private_trialcall", null, values);
							totalRow = totalRow + id;
						} else {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update ok");
							totalRow += tempTotal;
						}
					}
				} else {
					values.put("userId", userId);
					// This matches every row of the user, not only this plan's row. With several
					// plans, each one overwrites the values the previous one wrote.
					long tempTotal = db.update("tb_private_trialcall", values,
							"userId = ? ", new String[]{userId});
					if (tempTotal <= 0) {
						Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  result " + tempTotal + " , so need insert eT:" + callplan.endTime + " " + callplan.phoneNum + " " + productId);
						totalRow += db.insert("tb_private_trialcall", null, values);
					} else {
						Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update ok  eT:" + callplan.endTime + " " + callplan.phoneNum + " " + productId);
						totalRow += tempTotal;
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseTables.closeCursor(db, null);
		}
		// The total adds update counts and the values returned by insert. Plans skipped by the
		// filter add nothing, so any skip makes this return false.
		if (totalRow == approvedPlans.size()) {
			return true;
		}
		return false;
	}

	public static final PhoneBean updatePhoneBean(String userId, PhoneBean phone) {
		PhoneBean phonebean = phone;
		if (phonebean == null) {
			Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber==null");
			return null;
		}

		Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber==" + phonebean.status + ", phone == null:" + (phonebean == null));
		// The SMS-gateway request for status 0 is sent before the database write, and it is sent
		// even if the write fails.
		if (phonebean.status == 0) {
			Vector<String> phoneVec = new Vector<String>();
			phoneVec.add(phonebean.getCountryAndNumber());
			Jucore juCore = Jucore.getInstance();
			juCore.getBriveToInst().GetSMSGateway(0L, 100, phoneVec);
		}
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			ContentValues values = new ContentValues();
			values.put("status", phonebean.status);
			values.put("couponId", phonebean.planName);
			// getNumberTime is set to the current time, not to lastSyncTime.
			if (phonebean.lastSyncTime > 0) {
				values.put("getNumberTime", System.currentTimeMillis());
			}
			if (phonebean.planType > 0) {
				values.put("planId", phonebean.planType);
			}
			// A non-positive expireTime also clears suspendFlag.
			if (phonebean.expireTime <= 0) {
				values.put("suspendFlag", 0);
			}
			db.beginTransaction();
			db.update("tb_private_number", values,
					"userId=? and phoneNumber=?",
					new String[]{userId, phonebean.phoneNumber});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseTables.closeCursor(db, null);
		}
		return phonebean;
	}

	/**
	 * Calls with deleteOld false, so no rows are marked and no plan is filtered out.
	 */
	public static final boolean insertCallPlan(String userId, Callplan approvedPlan) {
		if (TextUtil.isEmpty(userId) || approvedPlan == null) {
			return false;
		}
		List<Callplan> callplanList = new ArrayList<Callplan>();
		callplanList.add(approvedPlan);
		return insertCallPlans(userId, callplanList, false);
	}

	public static final boolean updatePhoneStatus(String userId, long phoneAuthId, int phoneStatus, int planType, String couponId, String webClientId, String autoRenewRRN, int isPeriodRRN) {
		boolean result = false;
		if (TextUtil.isEmpty(userId)) {
			return result;
		}
		String phoneNumber = queryPhoneNumberByTradeNo(userId, phoneAuthId, webClientId, autoRenewRRN, isPeriodRRN);
		PhoneBean phone = queryActivePhoneBean(userId, phoneNumber);
		Logger.logInfo("TelviVexTableOperation", phoneStatus + ", phone == null:" + (phone == null));
		if (phone == null) {
			return result;
		}
		// A number whose stored status is 0 is never moved to status 5 or 1 here.
		if (phone.status == 0 && (phoneStatus == 5 || phoneStatus == 1)) {
			return result;
		}
		if (phoneStatus == 0) {
			Vector<String> phoneVec = new Vector<String>();
			phoneVec.add(phone.getCountryAndNumber());
			Jucore juCore = Jucore.getInstance();
			juCore.getBriveToInst().GetSMSGateway(0L, 100, phoneVec);
		}
		int updateRow = 0;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			ContentValues values = new ContentValues();
			values.put("status", phoneStatus);
			values.put("couponId", couponId);
			if (phone.lastSyncTime > 0) {
				values.put("getNumberTime", System.currentTimeMillis());
			}
			if (planType > 0) {
				values.put("planId", planType);
			}
			if (phone.expireTime <= 0) {
				values.put("suspendFlag", 0);
			}
			// This matches on phoneNumber alone, without the userId, and runs outside a
			// transaction.
			updateRow += db.update("tb_private_number", values,
					"phoneNumber=?", new String[]{phone.phoneNumber});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseTables.closeCursor(db, null);
		}
		Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber==userId:" + userId + ", phonenumber:" + phone.phoneNumber + ", status:" + phoneStatus + ",getdatetime:" + phone.lastSyncTime);
		return (updateRow > 0);
	}

	public static final boolean insertPhoneBean(String userId, PhoneBean phone) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		phones.add(phone);
		return insertPhones(userId, phones, phone.primaryFlag, false);
	}

	public static final boolean updateTrialCallPhoneNumber(String userId, String oldPhone, String newPhone) {
		boolean result = false;
		if (TextUtil.isEmpty(oldPhone) || TextUtil.isEmpty(newPhone)) {
			Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber=2=null");
			return result;
		}
		int updateRow = 0;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			ContentValues values = new ContentValues();
			values.put("phoneNumber", newPhone);
			db.beginTransaction();
			updateRow += db.update("tb_private_trialcall", values,
					"userId=? and phoneNumber=?",
					new String[]{userId, oldPhone});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("TelviVexTableOperation", userId + "updatePhoneNumber== e:" + e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseTables.closeCursor(db, null);
		}
		Logger.logInfo("TelviVexTableOperation", userId + "updatePhoneNumber== result:" + (updateRow > 0) + "updatePhoneNumber==oldPhoneNumber:" + oldPhone + ", newPhoneNumber:" + newPhone);
		return (updateRow > 0);
	}

	public static final boolean insertPhoneItems(String userId, Collection<PrivatePhoneItemOfMine> phones, boolean deleteOld, boolean resetCreateTime) {
		if (TextUtil.isEmpty(userId) || phones == null) {
			return false;
		}

		List<PhoneBean> phonebeans = new ArrayList<PhoneBean>();
		for (PrivatePhoneItemOfMine phone : phones) {
			PhoneBean item = new PhoneBean(phone);
			// Resetting sets both retryCount and status to 0. The same flag is passed on to
			// insertPhones.
			if (resetCreateTime) {
				item.retryCount = 0;
				item.status = 0;
			}
			phonebeans.add(item);
		}
		return insertPhones(userId, phonebeans, deleteOld, resetCreateTime);
	}

	public static final boolean updatePhoneItem(String userId, PrivatePhoneItemOfMine phone, boolean getSecondaryNumber) {
		if (TextUtil.isEmpty(userId) || phone == null) {
			return false;
		}

		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		db.beginTransaction();
		int updateRow = 0;
		try {
			ContentValues values = new ContentValues();
			// The user's current primary number is demoted first, so at most one number keeps
			// primaryFlag 1.
			if (phone.primaryFlag) {
				values.put("primaryFlag", 0);
				db.update("tb_private_number", values,
						"userId=? and primaryFlag=?",
						new String[]{userId,  String.valueOf(1)});
			} else if (getSecondaryNumber) {
				PhoneBean secondary = getSecondaryNumber(userId);
				if (secondary == null) {
					// With no secondary number to promote, this returns before anything is
					// written. The finally block ends the transaction without marking it
					// successful.
					return false;
				} else {
					values.clear();
					values.put("primaryFlag", 1);
					db.update("tb_private_number", values,
							"userId=? and phoneNumber=?",
							new String[]{userId,  secondary.phoneNumber});
				}
			}
			values.clear();
			values.put("displayName", phone.displayName);
			values.put("primaryFlag", phone.primaryFlag ? 1 : 0);
			values.put("silentFlag", phone.silentFlag ? 1 : 0);
			values.put("suspendFlag", phone.suspendFlag ? 1 : 0);
			values.put("callForwardFlag", phone.callForwardFlag ? 1 : 0);
			values.put("forwardNumber", phone.forwardNumber);
			updateRow += db.update("tb_private_number", values,
					"userId=? and phoneNumber=?",
					new String[]{userId, phone.phoneNumber});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseTables.closeCursor(db, null);
		}
		return (updateRow > 0);
	}

}
