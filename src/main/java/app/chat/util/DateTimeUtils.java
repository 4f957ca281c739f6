/*
 * Converts between "yyyy-MM-dd HH:mm:ss" text timestamps, epoch-second strings and display labels
 * for chat screens. Each method builds its own SimpleDateFormat with the English locale and the
 * default time zone, so no formatter state is shared between calls. The display helpers are built
 * from the lower-level ones: getRelativeDateLabel takes the day gap from getDayDifference, then
 * returns a clock time from formatTimeWithAmPm, a yesterday string, a weekday from
 * getLocalizedWeekday, or a MM/dd/yy date. Many parse failures are caught and turned into an empty
 * string or zero instead of being thrown.
 */
package app.chat.util;

import android.content.Context;
import android.provider.Settings;

import app.util.TextUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ws.cysano.burnerline.R;

public class DateTimeUtils {

	/**
	 * Maps the Calendar day number from getDayOfWeekNumber (1 = Sunday through 7 = Saturday) to a
	 * localized string resource. Only the leading yyyy-MM-dd part of dateTime is read, so any time
	 * after it is ignored.
	 */
	public static String getLocalizedWeekday(String dateTime, Context context) {
		String week = DateTimeUtils.getDayOfWeekNumber(dateTime);
		if ("1".equals(week)) {
			week = context.getString(R.string.chat_week_Sunday);
		} else if ("2".equals(week)) {
			week = context.getString(R.string.chat_week_Monday);
		} else if ("3".equals(week)) {
			week = context.getString(R.string.chat_week_Tuesday);
		} else if ("4".equals(week)) {
			week = context.getString(R.string.chat_week_Wednesday);
		} else if ("5".equals(week)) {
			week = context.getString(R.string.chat_week_Thursday);
		} else if ("6".equals(week)) {
			week = context.getString(R.string.chat_week_Friday);
		} else if ("7".equals(week)) {
			week = context.getString(R.string.chat_week_Saturday);
		}
		return week;
	}


	public static boolean is24HourFormat(Context context) {
		// Only the exact setting value "24" selects 24-hour mode; "12" or an unset (null) setting
		// both take the 12-hour path.
		String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		if (timeFormat != null && timeFormat.equals("24")) {
			return true;
		} else
			return false;
	}

	public static boolean isWithinFiveMinutes(String dateTime) {
		// getMinutesBetween returns an absolute, truncated value, so a dateTime up to 4 minutes 59
		// seconds in the future also counts. An unparsable dateTime makes the gap 0, which returns
		// true.
		return getMinutesBetween(DateTimeUtils.nowDateTimeString(), dateTime) < 5;
	}


	/**
	 * @return [true:two dates in same week] [false:not]
	 */
	public static boolean isSameWeek(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance(Locale.ENGLISH);
		Calendar cal2 = Calendar.getInstance(Locale.ENGLISH);
		cal1.setTime(date1);
		cal2.setTime(date2);
		// Weeks are compared by WEEK_OF_YEAR number. Across a year boundary the comparison is only
		// tried when the earlier date is in December (MONTH 11, zero-based), because a
		// late-December day can carry week 1 of the next year. For example, with date1 in January
		// and date2 in the preceding December, subYear is 1 and the two week numbers are compared.
		int subYear = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
		if (subYear == 0)// If the two times in the same year
		{
			if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))
				return true;
		} else if (subYear == 1 && cal2.get(Calendar.MONTH) == 11) {
			if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))
				return true;
		} else if (subYear == -1 && cal1.get(Calendar.MONTH) == 11) {
			if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))
				return true;
		}
		return false;
	}

	public static Date parseDate(String dateStr) {
		// With a ParsePosition the parse does not throw: it reads the yyyy-MM-dd prefix, ignores
		// trailing text such as a time, and returns null when the prefix does not match.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		return sdf.parse(dateStr, new ParsePosition(0));
	}

	public static Date parseDateTime(String s) {
		// This is the same prefix parse, but it needs the seconds field, so a "yyyy-MM-dd HH:mm"
		// string returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.parse(s, new ParsePosition(0));
	}

	/**
	 * @param dateTime format="yyyy-MM-dd HH:mm:ss"
	 */
	public static int getMinutesOffset(String dateTime, String offset) {
		// This is the absolute number of minutes between dateTime and now, minus offset. For
		// example, a time 30 minutes old with offset "10" gives 20. A non-numeric offset throws
		// NumberFormatException.
		long timePass = getMinutesBetween(dateTime, nowDateTimeString());
		return (int) (timePass - Integer.parseInt(offset));
	}

	/**
	 * @param dateTime format="yyyy-MM-dd HH:mm:ss"
	 */
	public static String toUnixSecondsString(String dateTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// Dividing the double by 1000.0 keeps the milliseconds as a fraction, so 1000500 ms
		// becomes "1000.5". An unparsable input returns "".
		double unixSeconds = 0;
		try {
			Date date = sdf.parse(dateTime);
			unixSeconds = date.getTime();
			unixSeconds = unixSeconds / 1000.0d;
			return unixSeconds + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String parseToUnixSeconds(String dateTime) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

		// The seconds pattern is tried first because the minute pattern also accepts a full string
		// by ignoring its trailing ":ss", which would drop the seconds. When neither pattern
		// parses, date stays null and "" is returned.
		Date date = null;
		try {
			date = sdf1.parse(dateTime);
		} catch (ParseException pe1) {
			try {
				date = sdf2.parse(dateTime);
			} catch (ParseException pe2) {
				pe2.printStackTrace();
			}
		}

		if (date != null) {
			double unixSeconds = date.getTime() / 1000.0d;
			return unixSeconds + "";
		} else {
			return "";
		}

	}

	public static String normalizeDateTime(String dateTime) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

		// A string that matches the seconds pattern is returned unchanged. A minute-precision
		// string gets ":00" appended, so "... 09:05" becomes "... 09:05:00". Anything else becomes
		// "".
		try {
			sdf1.parse(dateTime);
		} catch (ParseException pe1) {
			try {
				sdf2.parse(dateTime);
				dateTime = dateTime + ":00";
			} catch (ParseException pe2) {
				pe2.printStackTrace();
				dateTime = "";
			}
		}
		return dateTime;
	}

	public static String formatEpochSecondsDateTime(String timestamp) {
		// The seconds are scaled to milliseconds and then rounded to a whole number by
		// DecimalFormat("#"), which rounds half-even, before Long.parseLong. For example, "1.5"
		// becomes 1500 ms. A non-numeric timestamp throws NumberFormatException.
		double milliseconds = Double.parseDouble(timestamp) * 1000;
		String tmp = new DecimalFormat("#").format(milliseconds);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date(Long.parseLong(tmp));
		return formatter.format(date);
	}

	public static String formatEpochSecondsDateMinute(String timestamp) {
		// This does the same conversion as formatEpochSecondsDateTime, with the output cut to
		// minutes.
		double milliseconds = Double.parseDouble(timestamp) * 1000;
		String tmp = new DecimalFormat("#").format(milliseconds);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		Date date = new Date(Long.parseLong(tmp));
		return formatter.format(date);
	}

	public static String formatEpochSecondsDateTimeAlt(String timestamp) {
		// Its output is identical to formatEpochSecondsDateTime for every input.
		double milliseconds = Double.parseDouble(timestamp) * 1000;
		String tmp = new DecimalFormat("#").format(milliseconds);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date = new Date(Long.parseLong(tmp));
		return formatter.format(date);
	}

	/**
	 * @param dateTime : format="yyyy-MM-dd HH:mm:ss"
	 * @return format="yyyy-MM-dd HH:mm"
	 */
	public static String toDateMinuteString(String dateTime) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		String s = "";
		try {
			// The input is reparsed to drop the seconds field. An unparsable input leaves s as "".
			s = sdf2.format(sdf1.parse(dateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * @return current time, format="1404778718.0"
	 */
	public static String nowUnixSeconds() {
		// Dividing by 1000.0 keeps the milliseconds as the fractional part of the seconds.
		double d = new Date().getTime();
		return (d / 1000.0d) + "";
	}

	/** now as "yyyy-MM-dd HH:mm:ss" */
	public static String currentTime() {
		return formatMillisDateTime(System.currentTimeMillis());
	}

	public static String formatMillisDateTime(long millis) {
		Date d = new Date(millis);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(d);
	}

	/**
	 * format duration,input parameter is millisecond;output format is mm:ss
	 */
	public static String formatDurationMmSs(int duration) {
		StringBuffer sb = new StringBuffer();
		// Milliseconds are truncated to whole seconds, and both fields are zero-padded. For
		// example, 65400 ms is 65 s, which gives "01:05". Minutes are not capped, so 6000000 ms
		// gives "100:00".
		int second = duration / 1000;
		if (second < 60) {
			sb.append("00").append(":");
			if (second < 10) {
				sb.append("0").append(second);
			} else {
				sb.append(second);
			}
		} else {
			if (second / 60 < 10) {
				sb.append("0");
			}
			sb.append(second / 60).append(":");
			if (second % 60 < 10) {
				sb.append("0").append(second % 60);
			} else {
				sb.append(second % 60);
			}

		}
		return sb.toString();
	}

	public static String getDeleteCountdownText(int minutes, Context context) {
		StringBuffer sb = new StringBuffer();
		// The coarsest unit is chosen and the value is truncated. Under 60 minutes the text shows
		// minutes; under 1440 it shows whole hours (150 gives 2); otherwise it shows whole days
		// (2000 gives 1).
		if (minutes < 60) {
			sb.append(context.getString(R.string.Key_6056_delete_in_min, minutes));
		} else if (minutes >= 60 && minutes < 24 * 60) {
			sb.append(context.getString(R.string.Key_6057_delete_in_h, minutes / 60));
		} else {
			sb.append(context.getString(R.string.Key_6058_delete_in_d, minutes / (24 * 60)));
		}
		return sb.toString();
	}

	public static String formatEpochSecondsDateTimeLong(long secondsTime) {
		// The seconds are scaled to milliseconds in long arithmetic before the Date is built.
		Date d = new Date(secondsTime * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(d);
	}

	public static String formatTimeWithAmPm(Context context, String dateTime){
		// Empty input returns "" before any substring indexing below.
		if (TextUtil.isEmpty(dateTime)) {
			return "";
		}

		if (is24HourFormat(context)) {
			// In 24-hour mode the last ":ss" is cut from the token after the first space, so "...
			// 21:06:30" returns "21:06".
			String[] _arr = dateTime.split(" ");
			int pos = _arr[1].lastIndexOf(":");
			return _arr[1].substring(0, pos);
		}

		// Hour and minute are read at fixed offsets 11-13 and 14-16, so the input must follow the
		// yyyy-MM-dd HH:mm layout for at least 16 characters.
		int hour = Integer.valueOf(dateTime.substring(11, 13));
		int min = Integer.valueOf(dateTime.substring(14, 16));
		boolean isAm = false;
		// The 24-hour value is mapped to 12-hour form: 0 becomes 12 AM, 12 stays PM, 1-11 are AM,
		// and 13-23 lose 12 and become PM (21 gives 9 PM).
		if (hour == 0) {
			hour = 12;
			isAm = true;
		} else if (hour == 12) {
			isAm = false;
		} else if (hour > 0 && hour < 12) {
			isAm = true;
		} else if (hour > 12 && hour < 24) {
			hour = hour - 12;
			isAm = false;
		} else {
			isAm = false;
		}
		// Only the date part is parsed, so the Date starts at midnight; setHours and setMinutes
		// then fill in the reduced hour, and the hh pattern prints it as 01-12. An unparsable date
		// returns the input unchanged.
		Date date = DateTimeUtils.parseDate(dateTime);
		if (date == null) {
			return dateTime;
		}
		date.setHours(hour);
		date.setMinutes(min);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.ENGLISH);
		String time = sdf.format(date);

		// stripLeadingZero keeps only the clock after the space and drops one leading zero, so
		// "09:06" becomes "9:06 PM".
		if (isAm) {
			return stripLeadingZero(time) + " AM";
		} else {
			return stripLeadingZero(time) + " PM";
		}
	}

	public static String formatShortDateTimeLocalized(String dateTime, Context context) {
		if (DateTimeUtils.is24HourFormat(context)) {
			// In 24-hour mode the text is delegated to formatShortDateTime, which adds no AM/PM
			// suffix.
			return DateTimeUtils.formatShortDateTime(dateTime);
		}

		// The hour is reduced exactly as in formatTimeWithAmPm, but this pattern uses HH, so 21:06
		// prints as "09:06 PM" after the MM/dd/yy date.
		int hour = Integer.valueOf(dateTime.substring(11, 13));
		int min = Integer.valueOf(dateTime.substring(14, 16));
		boolean isAm = false;
		if (hour == 0) {
			hour = 12;
			isAm = true;
		} else if (hour == 12) {
			isAm = false;
		} else if (hour > 0 && hour < 12) {
			isAm = true;
		} else if (hour > 12 && hour < 24) {
			hour = hour - 12;
			isAm = false;
		} else {
			isAm = false;
		}
		Date date = DateTimeUtils.parseDate(dateTime);
		if (date == null) {
			return dateTime;
		}
		date.setHours(hour);
		date.setMinutes(min);
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
		String time = sdf.format(date);

		if (isAm) {
			return time + " AM";
		} else {
			return time + " PM";
		}
	}

	/**
	 * @param dateTime format="yyyy-MM-dd HH:mm:ss"
	 * @return today as: 09:02 PM;  yesterday as: Yesterday;  same week as the weekday name;  otherwise MM/dd/yy
	 */
	public static String getRelativeDateLabel(String dateTime, Context context) {
		if (TextUtil.isEmpty(dateTime)) {
			return "";
		}
		String now = DateTimeUtils.nowDateTimeString();
		// The day gap compares only the yyyy-MM-dd parts and is absolute, so a dateTime one day in
		// the future also shows as yesterday. An unparsable dateTime makes day "", and
		// Integer.valueOf then throws NumberFormatException.
		String day = DateTimeUtils.getDayDifference(dateTime, now);

		if (Integer.valueOf(day) == 0) {// if today
			return formatTimeWithAmPm(context, dateTime);
		} else if (1 == Integer.valueOf(day)) {// if yesterday
			return context.getString(R.string.chat_yesterday);
		} else if (1 < Integer.valueOf(day) && Integer.valueOf(day) < 7) {// if same week
			if (DateTimeUtils.isSameWeek(DateTimeUtils.parseDateTime(now), DateTimeUtils.parseDateTime(dateTime))) {
				return getLocalizedWeekday(dateTime, context);
			} else {
				return DateTimeUtils.formatShortDate(dateTime);
			}
		} else {
			return DateTimeUtils.formatShortDate(dateTime);
		}
	}

	/**
	 * @param dateTime : format="yyyy-MM-dd HH:mm:ss"
	 * @return format="MM/dd/yy"
	 */
	public static String formatShortDate(String dateTime) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
		String s = "";
		try {
			// An unparsable input leaves s as "" after the stack trace is printed.
			s = sdf2.format(sdf1.parse(dateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * @param dateTime : format="yyyy-MM-dd HH:mm:ss"
	 * @return format="MM/dd/yy HH:mm"
	 */
	public static String formatShortDateTime(String dateTime) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ENGLISH);
		String s = "";
		try {
			// This uses the same reparse as formatShortDate, keeping hours and minutes, and
			// returns "" on failure.
			s = sdf2.format(sdf1.parse(dateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * @param dateTime format="09/29/14 21:06"
	 * @return clockStr=21:06
	 */
	public static String stripLeadingZero(String dateTime) {
		// This takes the token after the first space and removes one leading "0", so "xx 09:06"
		// gives "9:06". An input without a space throws ArrayIndexOutOfBoundsException.
		String arr[] = dateTime.split(" ");
		String clockStr = arr[1].trim();
		String hour = clockStr.substring(0, 1);
		if ("0".equals(hour)) {
			clockStr = clockStr.substring(1, clockStr.length());
		}
		return clockStr;
	}

	/**
	 * @return now, format="yyyy-MM-dd HH:mm:ss"
	 */
	public static String nowDateTimeString() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(d);
	}

	/**
	 * @param date1 format="yyyy-MM-dd"
	 * @param date2 format="yyyy-MM-dd"
	 */
	public static String getDayDifference(String date1, String date2) {
		String ret = "";
		long day = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// DateFormat.parse reads only the date prefix and ignores the time, so the hours within a
		// day do not affect the result. Rounding the millisecond gap to whole days absorbs a
		// one-hour daylight-saving shift (23 hours rounds to 1 day). The result is absolute, and a
		// parse failure returns "".
		try {
			Date date = sdf.parse(date1);
			Date mydate = sdf.parse(date2);
			day = Math.round((date.getTime() - mydate.getTime()) / (24 * 60 * 60 * 1000.0d));
		} catch (Exception e) {
			return "";
		}
		ret = Math.abs(day) + "";
		return ret;
	}

	/**
	 * @param dateTime1 format="yyyy-MM-dd HH:mm:ss"
	 */
	public static long getHoursBetween(String dateTime1, String dateTime2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		long hours = 0;
		// This gives signed whole hours from dateTime2 to dateTime1, truncated toward zero, so 90
		// minutes gives 1. If either string fails to parse, the result stays 0.
		try {
			Date date = sdf.parse(dateTime1);
			Date mydate = sdf.parse(dateTime2);
			hours = (date.getTime() - mydate.getTime()) / (60 * 60 * 1000);
			return hours;
		} catch (Exception e) {
			e.printStackTrace();
			return hours;
		}
	}

	/**
	 * @param dateTime1 format="yyyy-MM-dd HH:mm:ss"
	 * @return 1~24
	 */
	public static long getHoursLeftInDay(String dateTime1, String dateTime2) {
		// Hours elapsed from dateTime1 to dateTime2. Zero or negative gives 24; otherwise the result is
		// clamped to 1..24, so 5 elapsed gives 19 and 30 elapsed gives 1.
		long hour = DateTimeUtils.getHoursBetween(dateTime2, dateTime1);

		if (hour > 0) {
			hour = 24 - hour;
			if (hour > 24) {
				hour = 24;
			}
			if (hour <= 0) {
				hour = 1;
			}
			return hour;
		} else {
			return 24;
		}
	}

	/**
	 * @param dateTime1 format="yyyy-MM-dd HH:mm:ss"
	 */
	public static long getMinutesBetween(String dateTime1, String dateTime2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		long minutes = 0;
		// This gives absolute whole minutes, truncated. A parse failure leaves the result 0.
		try {
			Date date = sdf.parse(dateTime1);
			Date mydate = sdf.parse(dateTime2);
			minutes = (date.getTime() - mydate.getTime()) / (60 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Math.abs(minutes);
	}

	public static long getMinutesBetweenMillisAndString(long timeMillis, String timeStr) {
		long time;
		try {
			// timeStr must be whole epoch milliseconds. Any other text, including a decimal
			// seconds string such as the one nowUnixSeconds returns, gives 0.
			time = Long.parseLong(timeStr);
		} catch (Exception e) {
			return 0;
		}
		return Math.abs((timeMillis - time) / (60 * 1000));
	}

	/**
	 * @param dateTime format="yyyy-MM-dd"
	 * @return ONE day of WEEK:Sunday = 1;Monday = 2;......Saturday = 7 //DayOfWeek
	 */
	public static String getDayOfWeekNumber(String dateTime) {
		// parseDate reads only the date prefix. If it returns null, Calendar.setTime throws
		// NullPointerException.
		Date d = DateTimeUtils.parseDate(dateTime);
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTime(d);
		return cal.get(Calendar.DAY_OF_WEEK) + "";
	}


}
