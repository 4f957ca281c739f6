package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void daysCeilRoundsRemainingTimeUp() {
        assertEquals(0, DateUtil.daysCeil(0));
        assertEquals(1, DateUtil.daysCeil(1));
        assertEquals(1, DateUtil.daysCeil(DAY));
        assertEquals(2, DateUtil.daysCeil(DAY + 1));
        // the markers for "no end" and "expired" stay at or below zero
        assertEquals(0, DateUtil.daysCeil(-0.5));
        assertEquals(-1, DateUtil.daysCeil(-DAY - 1));
    }

    @Test
    public void minutesLeftOfTheOneHourLock() {
        assertEquals("60", DateUtil.minutesLeft(0, 0));
        assertEquals("1", DateUtil.minutesLeft(0, 59 * 60 * 1000 + 1));
        assertEquals("0", DateUtil.minutesLeft(0, 61 * 60 * 1000));
    }

    @Test
    public void durationsSplitAndFormat() {
        assertArrayEquals(new int[] {1, 2, 5}, DateUtil.splitHoursMinutesSeconds(3725));
        assertEquals("01:02:05", DateUtil.formatDurationHms(3725));
        assertEquals("02:05", DateUtil.formatDurationMinSec(125));
        assertEquals("119:59", DateUtil.formatDurationMinSec(7199));
    }

    @Test
    public void daysBetweenCountsCalendarDays() {
        assertEquals("2", DateUtil.daysBetween("2026-03-01", "2026-02-27 23:59:59"));
        assertEquals("0", DateUtil.daysBetween("2026-03-01 00:00:01", "2026-03-01 23:59:59"));
        assertEquals("1", DateUtil.daysBetween("2026-03-01 00:00:00", "2026-02-28 23:59:59"));
    }

    @Test
    public void parseDateTakesTheStoredFormsOnly() {
        assertNotNull(DateUtil.parseDate("2026-01-05 09:07:03"));
        assertNotNull(DateUtil.parseDate("2026-01-05 09:07"));
        assertNotNull(DateUtil.parseDate("2026-01-05"));
        assertNull(DateUtil.parseDate("2026-02-30"));
        assertNull(DateUtil.parseDate("yesterday"));
    }

    @Test
    public void addMinutesMovesBothWays() {
        assertEquals(1000L - 5 * 60 * 1000, DateUtil.addMinutes(1000L, "-5"));
        assertEquals(1000L + 60 * 1000, DateUtil.addMinutes(1000L, "1"));
    }
}
