/*
 * Decides whether calling or texting is blocked for a subscriber. Type 0 is never blocked. Any
 * positive type is blocked when no PhoneBean is given, when its expiry is zero or fewer days away,
 * or when it is suspended.
 */
package app.util;

import ws.cysano.im.telvivex.bean.PhoneBean;

public class CallSmsAccess {

	public static boolean isServiceRestricted(int serviceType,
			PhoneBean localInfo, String mode) {
		// Type 0 returns before localInfo or mode is read, so both may be null here.
		if (serviceType == 0) {
			return false;
		} else if (serviceType == 1) {
			if (localInfo != null) {
				if (mode.equals("use_to_call")) {
					if (DateUtil.daysCeil(localInfo.expireTime) <= 0
							|| localInfo.suspendFlag == true) {
						return true;
					} else {
						return false;
					}
				} else if (mode.equals("use_to_sms")) {
					if (DateUtil.daysCeil(localInfo.expireTime) <= 0
							|| localInfo.suspendFlag == true) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return true;
			}
		} else if (serviceType > 1) {
			if (localInfo != null) {
				if (mode.equals("use_to_call")) {
					if (DateUtil.daysCeil(localInfo.expireTime) <= 0
							|| localInfo.suspendFlag == true) {
						return true;
					} else {
						return false;
					}
				} else if (mode.equals("use_to_sms")) {
					if (DateUtil.daysCeil(localInfo.expireTime) <= 0
							|| localInfo.suspendFlag == true) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return true;
			}
		}
		// Reached for negative types and for any mode other than the two recognised strings, which
		// are treated as restricted.
		return true;
	}
}
