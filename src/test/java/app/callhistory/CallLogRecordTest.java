package app.callhistory;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import app.telvivex.db.CallLogDao;

/** J34: a logged call reads back as the call history and contact screens show it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallLogRecordTest {

    @Test
    public void theLatestCallOfAContactKeepsDirectionDurationAndMissedFlag() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        // friend 0, outgoing (2), duration text, date, not missed (0), authority 7
        CallRecord older = new CallRecord(0, 1, "missed", "2026-01-01 10:00:00", 1, 7);
        older.groupId = 5;
        CallRecord newer = new CallRecord(0, 2, "00:01:05", "2026-01-02 10:00:00", 0, 7);
        newer.groupId = 5;
        newer.phoneNumber = "14155550100";
        CallLogDao.insertCallLog(older, context);
        CallLogDao.insertCallLog(newer, context);

        CallRecord latest = CallLogDao.getLatestCallByContact(5, 7, context);
        assertEquals(2, latest.direction);
        assertEquals("00:01:05", latest.status);
        assertEquals(0, latest.callType);
        assertEquals("14155550100", latest.phoneNumber);
    }
}
