/*
 * Reads the SIM's country code and checks whether the trial number text names California.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.plan.number.TrialNumberManager;

public class SimUtil {
	/**
	 * Returns an empty string for a null context, null when no SIM is present, and otherwise the
	 * SIM's ISO country code.
	 */
	public static String getSimCountryCode(Context context) {
		String countryCode = "";
		if (context == null) {
			return countryCode;
		}

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		int simState = telephonyManager.getSimState();
		if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			countryCode = null;
		} else {
			countryCode = telephonyManager.getSimCountryIso();
		}

		return countryCode;
	}

	public static boolean isCaliforniaRegion() {
		String phoneNumberText = TrialNumberManager.getInstance()
				.getPhoneNumberText();

		if (!TextUtil.isEmpty(phoneNumberText)) {
			phoneNumberText = phoneNumberText.toLowerCase();
			// Matches case-insensitively, but nothing is trimmed, so "California " is false.
			if ("california".equals(phoneNumberText)) {
				return true;
			}
		}

		return false;
	}
}
