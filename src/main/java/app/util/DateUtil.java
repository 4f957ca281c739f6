package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.session.UserSession;
import ws.cysano.burnerline.R;

/**
 * Dates as the app stores and shows them: "yyyy-MM-dd" for days, "yyyy-MM-dd HH:mm:ss" for
 * moments, remaining times in milliseconds.
 */
public class DateUtil {

    public static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** the current time in whole seconds, as text */
    public static String currentTimeSeconds() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /** today as "yyyy-MM-dd" */
    public static String currentDate() {
        return formatDate(new Date());
    }

    /** now as "yyyy-MM-dd HH:mm:ss" */
    public static String currentDateTime() {
        return formatDateTime(new Date());
    }

    public static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    public static String formatDateTime(Date date) {
        return dateTimeFormat().format(date);
    }

    /** "HH:mm" of a time in milliseconds */
    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (the longest that fits);
     * null when the text is none of them.
     */
    public static Date parseDate(String time) {
        if (time == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(time.trim());
            } catch (ParseException e) {
                // try the next, shorter form
            }
        }
        return null;
    }

    /** timeMillis moved by the given number of minutes (negative moves back) */
    public static long addMinutes(long timeMillis, String minutes) {
        return timeMillis + Long.parseLong(minutes.trim()) * 60L * 1000L;
    }

    /**
     * Whole calendar days between two dates given as text (either order); "0" when either can't
     * be parsed.
     */
    public static String daysBetween(String first, String second) {
        Date a = parseDate(first);
        Date b = parseDate(second);
        if (a == null || b == null) {
            return "0";
        }
        long days = Math.abs(dayNumber(a) - dayNumber(b));
        return String.valueOf(days);
    }

    private static long dayNumber(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return Math.floorDiv(local, DAY_MILLIS);
    }

    /** days left in a remaining time in milliseconds, rounded up: 1 ms gives 1, 0 gives 0 */
    public static int daysCeil(double remainingMillis) {
        return (int) Math.ceil(remainingMillis / DAY_MILLIS);
    }

    /**
     * Minutes still to wait, as text, of the one-hour lock that started at lastMillis, seen at
     * nowMillis; rounded up, never below 0.
     */
    public static String minutesLeft(long lastMillis, long nowMillis) {
        long leftMillis = 60L * 60 * 1000 - (nowMillis - lastMillis);
        if (leftMillis < 0) {
            leftMillis = 0;
        }
        return String.valueOf((leftMillis + 59999L) / 60000L);
    }

    /** a length of time in seconds split into {hours, minutes, seconds} */
    public static int[] splitHoursMinutesSeconds(long seconds) {
        int[] result = new int[3];
        result[0] = (int) (seconds / 3600L);
        result[1] = (int) (seconds % 3600L / 60L);
        result[2] = (int) (seconds % 60L);
        return result;
    }

    /** seconds as "HH:mm:ss" */
    public static String formatDurationHms(int seconds) {
        int[] t = splitHoursMinutesSeconds(seconds);
        return String.format(Locale.US, "%02d:%02d:%02d", t[0], t[1], t[2]);
    }

    /** seconds as "mm:ss" (minutes go past 59 rather than into hours) */
    public static String formatDurationMinSec(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** the day of a time in milliseconds: "Today", "Yesterday" (localized) or "yyyy-MM-dd" */
    public static String formatRelativeDate(long timeMillis) {
        Context context = UserSession.getInstance().getAppContext();
        if (DateUtils.isToday(timeMillis)) {
            return context.getString(R.string.today);
        }
        if (DateUtils.isToday(timeMillis + DAY_MILLIS)) {
            return context.getString(R.string.yesterday);
        }
        return formatDate(new Date(timeMillis));
    }

    /**
     * A stored "yyyy-MM-dd HH:mm:ss" time for a list row: "Today HH:mm", "Yesterday HH:mm" or
     * "yyyy-MM-dd HH:mm"; text that isn't such a time is returned as it is.
     */
    public static String replaceDayNames(Context context, String time) {
        Date date = parseDate(time);
        if (date == null) {
            return time;
        }
        String hm = new SimpleDateFormat("HH:mm", Locale.US).format(date);
        if (DateUtils.isToday(date.getTime())) {
            return context.getString(R.string.today) + " " + hm;
        }
        if (DateUtils.isToday(date.getTime() + DAY_MILLIS)) {
            return context.getString(R.string.yesterday) + " " + hm;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }
}
