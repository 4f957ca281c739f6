/*
 * Normalizes, classifies and formats phone numbers held as strings. Most methods first reduce the
 * input to digits with keepDigits and treat 4 to 6 digits as a short code. They then ask
 * PhoneNumberParser for a country code or a full number. When the parser has no answer, they try
 * the native Jucore IsValidNumber check for a small set of codes, then fall back to prefix-length
 * rules or the network country from PhoneCallUtil. The remaining helpers strip country prefixes,
 * keep dialable characters, and map country codes to string resources or groups.
 */
package app.briveto.codec;

import android.content.Context;

import app.phone.number.PhoneNumberParser;
import app.session.UserSession;
import app.util.PhoneCallUtil;
import app.util.PhoneNumberHelper;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

public class PhoneNumberUtils {
	
	/**
	 * Returns a new list holding only the items whose countryCode equals the argument, in input
	 * order; null or empty input gives an empty list, never null.
	 */
	public static ArrayList<PhoneBean> filterByCountryCode(final int countryCode, final ArrayList<PhoneBean> orginal){
		ArrayList<PhoneBean> result = new ArrayList<PhoneBean>();
		
		if (orginal == null || orginal.isEmpty()) {
			return result;
		}
		
		for (PrivatePhoneItemOfMine item : orginal) {
			if (item.countryCode == countryCode) {
				result.add((PhoneBean) item);
			}
		}
		
		return result; 
	}
	
	/**
	 * Returns digits only, with a country code in front where one can be found; empty or digitless
	 * input gives "". Example: "(415) 555-0100" becomes "4155550100", and if the parser has no
	 * full number and the code-1 check passes, the result is "14155550100".
	 */
	public static String toE164(final String src){
		if (TextUtil.isEmpty(src)) {
			return "";
		}
		
		String input = keepDigits(src);
		if (TextUtil.isEmpty(input)) {
			return "";
		}
		
		// For the short code, just ignore the prefix
		if (isShortCode(input)) {
			return input;
		}
		
		String result = new PhoneNumberParser().getFullNumber(input);
		
		if (result == null) {
			// Codes are tried in the order 1, 44, 86, and the first check that passes decides the
			// prefix, so a string valid under several codes gets the earliest one.
			IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)1, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return "1" + input;
			}
			
			nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)44, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return "44" + input;
			}
			
			nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)86, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return "86" + input;
			}
			
			// Numbers already carrying the 86 or 1 prefix
			if (input.indexOf("86") == 0 && input.length() == 13) {
				return input;
			} else if (input.indexOf("1") == 0 && input.length() == 11) {
				return input;
			}
			
			// Fall back to the network region code
			Context context = UserSession.getInstance().getAppContext();
        	// The network-country fallback goes by length: 11 digits under 86, or 10 digits under
        	// 1 or 44, get that code in front; anything else is returned without a prefix.
        	String regionCode = PhoneCallUtil.detectNetworkCountry(context).phoneCode;
			if (!TextUtil.isEmpty(regionCode) && "86".equals(regionCode) && input.length() == 11) {
				return "86" + input;
			} else if (!TextUtil.isEmpty(regionCode) && "1".equals(regionCode) && input.length() == 10) {
				return "1" + input;
			} else if (!TextUtil.isEmpty(regionCode) && "44".equals(regionCode) && input.length() == 10) {
				return "44" + input;
			} else {
				// Treat it as E.164
				return input;
			}
		}
		
		return result;
	}
	
	/**
	 * Works like toE164, but each code is tried with stripCountryPrefix and isValidWithPrefix, so
	 * an input that already carries the prefix is not prefixed twice. Example: "14155550100" under
	 * code 1 is stripped to "4155550100" and, if valid, returned as "14155550100". When no code
	 * validates, the digits come back as they are.
	 */
	public static String toCanonicalNumber(final String src){
		if (TextUtil.isEmpty(src)) {
			return "";
		}
		
		String input = keepDigits(src);
		if (TextUtil.isEmpty(input)) {
			return "";
		}
		
		// For the short code, just ignore the prefix
		if (isShortCode(input)) {
			return input;
		}
		
		String result = new PhoneNumberParser().getFullNumber(input);
		if (result == null) {
			// for US, UK and Chinese
			short[] validCountryCode = {1, 86, 44};
			String strippedNumber = null;
			
			for (short code : validCountryCode) {
				strippedNumber = stripCountryPrefix(input, code);
				if (app.phone.PhoneNumberUtils.isValidWithPrefix(strippedNumber, String.valueOf(code))) {
					return code + strippedNumber;
				}
			}
			
			// Numbers already carrying a country prefix
			if (input.indexOf("86") == 0 && input.length() == 13) {
				return input;
			} else if (input.indexOf("1") == 0 && input.length() == 11) {
				return input;
			} else if (input.indexOf("44") == 0 && input.length() == 13) {
			}
			
			return input;
		}
		
		return result;
	}
	
	/**
	 * If the parser finds a country code, it is passed to TelviVexUtil.formatPhoneNumber. If that
	 * yields null, "14155550100" becomes "(415)555-0100", other 1-prefixed lengths stay as digits,
	 * 86 numbers become "+86 " plus the rest, and all others go through formatInternational.
	 */
	public static String formatDisplay(final String src){
		if (TextUtil.isEmpty(src)) {
			return "";
		}
		
		String input = keepDigits(src);
		if (TextUtil.isEmpty(input)) {
			return "";
		}
		
		// Get the correct region code
		String countCodeStr = new PhoneNumberParser().getCountryCodeText(input);
		
		String result = null;
		
		if (!TextUtil.isEmpty(countCodeStr)) {
			result = TelviVexUtil.formatPhoneNumber(input, 
		    		Integer.parseInt(keepDigits(countCodeStr)));
		}
		
		if (result == null) {
			// For North American numbers
			if (input.indexOf("1") == 0) {
				if (input.length() == 11) {
					input = new StringBuffer("(").append(input.substring(1, 4))
										.append(")").append(input.substring(4, 7))
										.append("-").append(input.substring(7)).toString();
				}
			} else if (input.indexOf("86") == 0) {
				return "+86 " + input.substring(2);
			} else {
				// Other country phone number
				input = app.phone.PhoneNumberUtils.formatInternational(input);
			}
		} else {
			input = result;
		}
		
		return input;
	}
	
	/**
	 * Unlike most methods here, the raw src goes to the parser without keepDigits; only the prefix
	 * checks use the digit-only form.
	 */
	public static String getRegionCode(final String src) {
		String input = src;
		String regionCode = new PhoneNumberParser().getCountryCodeText(input);
		
		if (TextUtil.isEmpty(regionCode)) {
			short[] validCountryCode = {1, 86, 44};
			String strippedNumber = null;
			String inputOnlyDigit = keepDigits(input);
			
			for (short code : validCountryCode) {
				strippedNumber = stripCountryPrefix(inputOnlyDigit, code);
				if (app.phone.PhoneNumberUtils.isValidWithPrefix(strippedNumber, String.valueOf(code))) {
					return String.valueOf(code);
				}
			}
		}
		
		// Only a null parser result reaches the network-country fallback; an empty one that
		// matched none of 1, 86 and 44 is returned as "".
		if (regionCode == null) {
			Context context = UserSession.getInstance().getAppContext();
			return PhoneCallUtil.detectNetworkCountry(context).phoneCode;
		}
		
		return regionCode;
	}
	
	/**
	 * A raw input starting with "0" counts as a match before any parsing. Otherwise the parser's
	 * region code must be 1 or 86, or, when there is none, the native check must pass under 1 or
	 * 86.
	 */
	public static boolean isUsOrChinaNumber(final String src){
		if (TextUtil.isEmpty(src)) {
			return false;
		}
		
		if (src.startsWith("0")) {
			return true;
		}
		
		String input = keepDigits(src);
		
		String regionCode = new PhoneNumberParser().getCountryCodeText(input);
		
		if (TextUtil.isEmpty(regionCode)) {
			IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)1, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return true;
			}
			
			nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)86, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return true;
			}
		} else {
			// US and China only
			if ("1".equals(regionCode) || "86".equals(regionCode)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True for short codes, or for a parser code of 1 or 86. Without a parser code, it is true
	 * when the native check passes under 1 or 86, or, for more than 6 digits, when
	 * getCountryCodeOf reports 1 or 86.
	 */
	public static boolean isSupportedNumber(final String src){
		if (TextUtil.isEmpty(src)) {
			return false;
		}
		
		String input = keepDigits(src);
		
		// For the short code, just ignore the prefix
		if (isShortCode(input)) {
			return true;
		}
		
		String regionCode = new PhoneNumberParser().getCountryCodeText(input);
		
		if (TextUtil.isEmpty(regionCode)) {
			IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)1, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return true;
			}
			
			nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)86, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return true;
			}
			
			if (input.length() > 6) {
				int countryCode = app.phone.PhoneNumberUtils.getCountryCodeOf(input);
				if (1 == countryCode
						|| 86 == countryCode) {
					return true;
				}
			}
			
			return false;
		} else {
			// US and China only
			return "1".equals(regionCode) || "86".equals(regionCode);
		}
	}
	
	/**
	 * Same pattern as isUsOrChinaNumber restricted to code 86, without the leading-zero shortcut.
	 */
	public static boolean isChinaNumber(final String src){
		if (TextUtil.isEmpty(src)) {
			return false;
		}
		
		String input = keepDigits(src);
		
		String regionCode = new PhoneNumberParser().getCountryCodeText(input);
		
		if (TextUtil.isEmpty(regionCode)) {
			IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)86, input);
			if (nusResult != null && nusResult.errCode == 0) {
				return true;
			}
		} else {
			// China only
			if ("86".equals(regionCode)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Codes 1 and 86 go straight to isSupportedNumber, which accepts numbers of either country
	 * whichever of the two codes is passed. For other codes, short codes pass, and a native check
	 * on the prefix-stripped number fixes the region. Otherwise getRegionCode decides, and it may
	 * return the network country; the library check runs only when no region is found.
	 */
	public static boolean isValidForCountry(final String src, final short countryCode){
		if (countryCode == 1 || countryCode == 86) {
			return isSupportedNumber(src);
		}
		
		if (TextUtil.isEmpty(src)) {
			return false;
		}
		
		String input = keepDigits(src);
		
		// For the short code, just ignore the prefix
		if (isShortCode(input)) {
			return true;
		}
		
		String actualRegion = null;
		String strippedNumber = stripCountryPrefix(input, countryCode);
		IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber(countryCode, strippedNumber);
		if (nusResult != null && nusResult.errCode == 0) {
			actualRegion = "" + countryCode;
		}
		if (TextUtil.isEmpty(actualRegion)) {
			actualRegion = getRegionCode(input);
		}
		
		if (TextUtil.isEmpty(actualRegion)) {
			return isValidWithLibrary(input, countryCode);
		} else {
			if (actualRegion.equals(String.valueOf(countryCode))) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Runs the native check first. Then libphonenumber parses the stripped number against the
	 * region mapped from countryCode; any exception, such as a parse failure, is printed and
	 * yields false.
	 */
	public static boolean isValidWithLibrary(final String src, final short countryCode) {
		String strippedNumber = stripCountryPrefix(src, countryCode);
		IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber(countryCode, strippedNumber);
		if (nusResult != null && nusResult.errCode == 0) {
			return true;
		}
		
		try {
			String regionCode = PhoneNumberHelper.countryCodeToRegion(countryCode);
			PhoneNumberUtil lib = PhoneNumberUtil.getInstance();
			
			return lib.isValidNumber(lib.parse(strippedNumber, regionCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Any non-empty parser code counts as valid without further checks; otherwise the number must
	 * pass the native check under one of the eight listed codes.
	 */
	public static boolean isValidAnyCountry(final String src){
		if (TextUtil.isEmpty(src)) {
			return false;
		}
		
		String input = keepDigits(src);
		
		// For the short code, just ignore the prefix
		if (isShortCode(input)) {
			return true;
		}
		
		String regionCode = new PhoneNumberParser().getCountryCodeText(input);
		
		if (TextUtil.isEmpty(regionCode)) {
			// Try each supported country code
			short[] validCountryCode = {1, 86, 44, 34, 32, 31, 52, 46};
			String strippedNumber = input;
			
			for (short code : validCountryCode) {
				// each code strips its own prefix from the original input
				strippedNumber = stripCountryPrefix(input, code);
				IsValidNumberReturnValue nusResult = Jucore.getInstance().getPhoneNumberParser().IsValidNumber(code, strippedNumber);
				if (nusResult != null && nusResult.errCode == 0) {
					return true;
				}
			}
			
			return false;
		} else {
			// For other region code
			return true;
		}
	}
	
	/**
	 * Counts digits only, so "12-34" (4 digits) is a short code and "1234567" (7 digits) is not;
	 * empty input gives false.
	 */
	public static boolean isShortCode(final String src) {
		String input = keepDigits(src);
		if (TextUtil.isEmpty(input)) {
			return false;
		}
		
		int inputLength = input.length();
		if (inputLength < 4 || inputLength > 6) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Works on the raw string, not on digits: a leading "86" drops two characters and a leading
	 * "1" drops one. So "8613800000000" gives "13800000000", while "+8613800000000" is left
	 * unchanged.
	 */
	public static String stripCountryCode(final String src){
		if (TextUtil.isEmpty(src)) {
			return "";
		}
		
		String input = src;
		
		if (input.indexOf("86") == 0 && 2 <= input.length()) {
			return input.substring(2);
		}
		
		if (input.indexOf("1") == 0 && 1 <= input.length()) {
			return input.substring(1);
		}
		
		return input;
	}
	
	/**
	 * Code 1 removes one leading "1". Any other code whose digits lead the string removes the
	 * first two characters, so "447700900123" with 44 becomes "7700900123". A string without the
	 * prefix comes back unchanged.
	 */
	public static String stripCountryPrefix(final String src, final short countryCode) {
		String input = src;
		
		if (countryCode == 1) {
			if (input.indexOf("1") == 0) {
				input = input.substring(1);
			}
		} else {
			String prefix = "" + countryCode;
			if (input.indexOf(prefix) == 0) {
				input = input.substring(2);
			}
		}
		
		return input;
	}
	
	/** The number in the form it is dialled: digits and '+' only (see keepDialChars). */
	public static String formatPhoneNumber(final String src) {
		return keepDialChars(src);
	}

	/**
	 * Keeps digits and '+' in order, so "+1 (415) 555-0100" becomes "+14155550100";
	 * Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public static String keepDialChars(final String src) {
		if (TextUtil.isEmpty(src)) {
			return "";
		}
		
		char[] charArray = src.toCharArray();
		StringBuffer result = new StringBuffer();
		
		for (int i=0; i<charArray.length; i++) {
			 if (Character.isDigit(charArray[i]) || ('+' == charArray[i])) {
				 result.append(charArray[i]);
			 }
		}
		
		return result.toString();
	}
	
	public static String keepDigits(final String src) {
		if (TextUtil.isEmpty(src)) {
			return "";
		}
		
		char[] charArray = src.toCharArray();
		StringBuffer result = new StringBuffer();
		
		for (int i=0; i<charArray.length; i++) {
			 if (Character.isDigit(charArray[i])) {
				 result.append(charArray[i]);
			 }
		}
		
		return result.toString();
	}
	
	/**
	 * Unknown codes fall back to the US string, the same resource used for code 1.
	 */
	public static int getCountryNameRes(int countryCode) {
		int resId = R.string.Key_6401_US;
		if (countryCode == 86) {
			resId = R.string.Key_6409_China_short;
		} else if (countryCode == 1) {
			resId = R.string.Key_6401_US;
		} else if (countryCode == 44) { // UK
			resId = R.string.Key_6407_UK;
		} else if (countryCode == 34) { // Spain
			resId = R.string.Key_6406_Spain;
		} else if (countryCode == 32) { // Belgian
			resId = R.string.Key_6405_Belgian;
		} else if (countryCode == 46) { // Sweden
			resId = R.string.Key_6408_Sweden;
		} else if (countryCode == 52) { // mexico
			resId = R.string.Key_6410_mexico;
		} else if (countryCode == 7) {
			resId = R.string.Key_6409_Russia;
		}
		else if (countryCode == 31) {
			resId = R.string.Key_6404_Netherlands;
		}
		return resId;
	}
	
	public static boolean isSpainOrUk(int countryCode) {
		if (countryCode == 44
				|| countryCode == 34) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isNorthAmericaChinaMexico(int countryCode) {
		if(countryCode == 1 || countryCode == 86 
				|| countryCode == 52)
			return true;
		else
			return false;
	}
	
	public static boolean isUsCode(int countryCode) {
		if (countryCode == 1){
			return true;
		}
		
		return false;
	}
}
