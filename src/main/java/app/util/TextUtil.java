/*
 * String helpers: hex encoding and parsing, random strings, validation checks, a display length
 * that counts Chinese characters double, and a time formatter that labels today and yesterday and
 * follows the device's 12- or 24-hour setting.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import ws.cysano.burnerline.R;

public class TextUtil {

    public static String toHexString(byte[] b) {
	StringBuilder sb = new StringBuilder("");
	if (b != null && b.length > 0) {
	    for (int i = 0; i < b.length; i++) {
		// Masking with 0xFF turns a negative byte into 0-255; byte -1 gives ff and byte 10 gives
		// a, padded to 0a. Null or empty input returns null, not an empty string.
		String s = Integer.toHexString(0xFF & b[i]);
		if (s.length() < 2) {
		    sb.append(0);
		}
		sb.append(s);
	    }
	    return sb.toString();
	} else {
	    return null;
	}
    }

    public static String formatTimeForDisplay(String time, Context context, boolean whitoutToday) {
	String today = null;
	// time must hold the hour at positions 11-12 and minutes at 14-15, as in a yyyy-MM-dd HH:mm
	// string; a shorter string throws.
	String hour = time.substring(11, 13);
	String min = time.substring(14, 16);
	int hourI = Integer.valueOf(hour);
	int minI = Integer.valueOf(min);
	boolean is24Hour = DateFormat.is24HourFormat(context);

	SimpleDateFormat dateFormat = null;
	boolean isAM = false;

	// 12-hour mode: hour 0 becomes 12 AM, 12 stays 12 PM, 1-11 are AM and 15 becomes 3 PM.
	if (!is24Hour) {
	    // old compatible way
	    if ((hourI == 0) || hourI == 12) {
		isAM = (hourI == 0);
		if (hourI == 0) {
		    hourI = 12;
		}
	    } else {
		if (hourI > 0 && hourI < 12) {
		    isAM = true;
		}

		if (hourI > 12 && hourI < 24) {
		    isAM = false;
		    hourI -= 12;
		}
	    }
	}

	Date date = DateUtil.parseDate(time);
	if (date == null) {
	    return time;
	}

	// The date's hour is set to this adjusted value, so in 12-hour mode HH prints 03 for 15:00 and
	// the am/pm string added below carries the half of day.
	date.setHours(hourI);
	date.setMinutes(minI);
	String retStr = null;
	boolean isToday = DateUtils.isToday(date.getTime());
	if (isToday) {
	    dateFormat = new SimpleDateFormat("HH:mm");
	    today = context.getResources().getString(R.string.today);
	    retStr = dateFormat.format(date);
	} else {
	    boolean isYesterdayFlag = isYesterday(date);
	    if (isYesterdayFlag) {
		dateFormat = new SimpleDateFormat("HH:mm");

		today = context.getResources().getString(R.string.yesterday);
		retStr = dateFormat.format(date);
	    } else {
		if (whitoutToday) {
		    dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		} else {
		    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
		retStr = dateFormat.format(date);
		retStr += " ";
	    }
	}

	if (!is24Hour) {
	    String am = context.getResources().getString(R.string.friends_am);
	    String pm = context.getResources().getString(R.string.friends_pm);
	    // When the am string contains "am" it is appended after the time; otherwise it goes before
	    // it, after any today or yesterday label.
	    if (am.contains("am")) {
		if (today != null)
		    retStr = today + " " + retStr;
		retStr += (isAM ? am : pm);
	    } else {
		if (today != null)
		    retStr = today + " " + (isAM ? am : pm) + retStr;
		else
		    retStr = (isAM ? am : pm) + retStr;
	    }
	} else {
	    if (today != null)
		retStr = today + " " + retStr;
	}
	return retStr;
    }

    public static long parseHexLong(String hex) {
	try {
	    // Values outside the long range, null or non-hex input all give -1, so -1 alone cannot
	    // tell a parsed "-1" apart.
	    return Long.valueOf(hex, 16);
	} catch (Exception e) {
	    return -1;
	}
    }

    public static String randomString(int length) {
	Random random = new Random();
	String ret = "";
	for (int i = 0; i < length; i++) {
	    if (random.nextBoolean()) {
		// a-z or A-Z
		int choice = random.nextBoolean() ? 65 : 97;
		ret += (char) (choice + random.nextInt(26));
	    } else {
		// 0-9
		ret += String.valueOf((random.nextInt(10)));
	    }
	}
	return ret;
    }

    public static boolean isCoordinateString(String string) {
	if (TextUtil.isEmpty(string)) {
	    return false;
	}

	// Example: "(1,2)" splits into "(1" and "2)" and passes; "(1,2,3)" has three parts and fails.
	// Contents between the brackets are not checked.
	String[] items = string.split(",");
	if (items.length != 2) {
	    return false;
	}

	if (!items[0].startsWith("(")) {
	    return false;
	}

	if (!items[1].endsWith(")")) {
	    return false;
	}

	return true;
    }

    public static boolean isEmpty(String string) {
	if (string == null) {
	    return true;
	} else if ("".equals(string)) {
	    return true;
	}
	return false;
    }

    public static boolean isNumeric(String str) {
	if (isEmpty(str)) {
	    return false;
	}

	final String num = "0123456789";

	for (char ch : str.toCharArray()) {
	    if (!num.contains(new Character(ch).toString())) {
		return false;
	    }
	}

	return true;
    }

    public static boolean isValidLength(String original) {
	int size = original.length();
	// Accepts 4 to 16 characters inclusive; a null string throws.
	return size >= 4 && size <= 16;

    }

    public static boolean isValidPassword(String password) {
	if (isValidLength(password)) {
	    return true;
	} else {
	    return false;
	}
    }

    public static boolean isYesterday(Date inDate) {
	Calendar cal = Calendar.getInstance();
	cal.add(Calendar.DAY_OF_MONTH, -1);
	Date yesterday = cal.getTime();

	// Compares year, month and day of month with now minus one day, so any time of day counts.
	if (inDate.getYear() == yesterday.getYear() && inDate.getMonth() == yesterday.getMonth()) {
	    if (inDate.getDate() == yesterday.getDate()) {
		return true;
	    }
	}
	return false;
    }

    public static String trimToNull(String str) {
	if (!isEmpty(str)) {
	    return str.trim();
	}
	return null;
    }

    public static int getByteLength(String str) {
	int strlen = 0;
	for (int i = 0; i < str.length(); i++) {
	    String temp = str.substring(i, i + 1);
	    // Characters from U+4E00 to U+9FA5 count 2 and every other char 1, so "ab中" gives 4.
	    if (temp.matches("[\u4e00-\u9fa5]"))
		strlen += 2;
	    else
		strlen++;
	}
	return strlen;
    }

    public static boolean isChineseChar(char c) {
	return c >= 0x4E00 && c <= 0x9FA5;
    }

    public static boolean isNull(String string) {
	return isEmpty(string);
    }

    /** the text with its ends trimmed and each run of whitespace inside made one space */
    public static String normalize(String string) {
	if (string == null) {
	    return "";
	}
	return string.trim().replaceAll("\\s+", " ");
    }

    /** the display length: Chinese characters count 2, others 1 (see getByteLength) */
    public static int getLength(String string) {
	return string == null ? 0 : getByteLength(string);
    }
}
