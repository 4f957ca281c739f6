package app.callhistory;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.UserSession;
import app.telvivex.db.CallLogDao;
import app.ui.adapter.CallHistoryAdapter;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.call.CallLogActivity;

/** A logged call reads back as the call history and contact screens show it. */
@RunWith(RobolectricTestRunner.class)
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

    /** a friend's log, opened as FriendInfoActivity opens it (his kID and name), names him and lists his call; in the all
     * tab his row, drawn in the row view a stranger's call had, shows no number of that stranger */
    @Test
        public void aFriendsLogNamesHimAndListsHisCalls() throws Exception {
        UserSession session = OnlineUser.signIn();
        Context context = session.getAppContext();
        Friend bob = new Friend();
        bob.kID = 6000003L;
        bob.userId = 10000003L;
        bob.nickName = "Bob";
        bob.authorityId = OnlineUser.USER;
        bob.writeDb(context);
        session.getOwnFriends().addToCache(bob);
        // a VoIP call to him as the call screen logs it
        new CallRecord(bob.kID, 2, "00:00:42", "2026-01-02 10:00:00", 0, OnlineUser.USER).saveToDatabase(context);
        // an earlier phone call with a number that is no friend
        CallRecord stranger = new CallRecord(0, 1, "00:00:10", "2026-01-01 09:00:00", 0, OnlineUser.USER);
        stranger.state = 0;
        stranger.phoneNumber = "14155550199";
        stranger.saveToDatabase(context);

        Intent open = new Intent(context, CallLogActivity.class).putExtra("kexinId", bob.kID).putExtra("nickName", "Bob");
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class, open).setup().get();
        ListView calls = log.findViewById(R.id.call_history_current_listView);
        OnlineUser.until(() -> calls.getAdapter() != null && calls.getAdapter().getCount() == 2); // his name, his call
        assertEquals("Bob", ((TextView) log.findViewById(R.id.call_history_detail_head_item_name_textview)).getText().toString());

        ListView all = log.findViewById(R.id.call_history_listView); // newest first: his call, the stranger's
        CallHistoryAdapter rows = (CallHistoryAdapter) all.getAdapter();
        View recycled = rows.getView(1, null, all); // scrolled off, the stranger's row view comes back for his call
        TextView phone = rows.getView(0, recycled, all).findViewById(R.id.call_history_item_phone_textview);
        assertEquals("", phone.getText().toString());
    }
}
