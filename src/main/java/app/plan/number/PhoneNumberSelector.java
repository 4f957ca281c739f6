/*
 * Resolves which of the user's phone numbers a settings key points at, replacing a saved number
 * that is no longer active. It also stores or displays the All Phones choice. resolvePhoneNumber
 * reads the setting, and when UserSession's isExpanded or isRecording flag is raised, it clears
 * that flag and revalidates through replaceMissingNumber.
 */
package app.plan.number;

import android.app.Activity;
import android.content.Context;

import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PhoneNumberSelector {

	public static String resolvePhoneNumber(String settingKey, Activity activity, boolean isExpand) {
		// With no saved number, the first active number is used and saved; if there are none, the
		// unchanged value is saved back.
		String phoneNumber = SettingTable.getStringSetting(settingKey, activity);
		if (TextUtil.isEmpty(phoneNumber)) {
			ArrayList<PhoneBean> phoneList = TelviVexTableOperation.getActivePhoneNumbers(String.valueOf(UserSession
					.getInstance().getCurrentUserId()));
			if (phoneList != null && !phoneList.isEmpty()) {
				phoneNumber = phoneList.get(0).phoneNumber;
			}
			SettingTable.saveSetting(settingKey, phoneNumber, activity);
		} else {
			// isExpanded is consumed only by callers passing isExpand true and isRecording only by
			// those passing false, so each flag triggers one recheck.
			if (UserSession.getInstance().isExpanded && isExpand) {
				ArrayList<PhoneBean> phoneList = TelviVexTableOperation.getActivePhoneNumbers(String.valueOf(UserSession
						.getInstance().getCurrentUserId()));
				UserSession.getInstance().isExpanded = false;
				phoneNumber = replaceMissingNumber(phoneNumber, phoneList, settingKey, activity);
			}
			if (UserSession.getInstance().isRecording && !isExpand) {
				ArrayList<PhoneBean> phoneList = TelviVexTableOperation.getActivePhoneNumbers(String.valueOf(UserSession
						.getInstance().getCurrentUserId()));
				UserSession.getInstance().isRecording = false;
				phoneNumber = replaceMissingNumber(phoneNumber, phoneList, settingKey, activity);
			}
		}
	    return phoneNumber;
	}
	
	public static String replaceMissingNumber(String phoneNumber, ArrayList<PhoneBean> arrayList, String settingKey, Activity activity){
		// isHit ends true when the saved number is missing from the list. The number is then
		// replaced by the first active number, or kept if the list is empty, and saved.
		boolean isHit = true;
		for(PhoneBean phoneBean : arrayList){
			if(phoneBean.phoneNumber.equals(phoneNumber)){
				isHit = false;
				break;
			}
		}
		if(isHit){
			if(!arrayList.isEmpty()){
				phoneNumber = arrayList.get(0).phoneNumber;
			}
			SettingTable.saveSetting(settingKey, phoneNumber, activity);
		}
		return phoneNumber;
	}
	
	public static String saveSelectedPhone(String settingKey, String name, Context context) {
		// An empty name stores and returns the literal All Phones marker that displayPhoneName
		// recognises.
		if (TextUtil.isEmpty(name)) {
			SettingTable.saveSetting(settingKey, "All Phones", context);
			name = "All Phones";
		} else {
			SettingTable.saveSetting(settingKey, name, context);
		}
		
		return name;
	}
	
	public static String displayPhoneName(String phoneNumber, Activity activity) {
		String name;
		if (TextUtil.isEmpty(phoneNumber) || "All Phones".equals(phoneNumber)) {
			// The marker and an empty number both show the localized all-phones label; other
			// numbers are formatted by TelviVexUtil.
			name = activity.getString(R.string.key_bl_all_phones);
		} else {
			name = TelviVexUtil.formatPhoneNumber(phoneNumber, 1);
		}
		return name;
	}
	
}
