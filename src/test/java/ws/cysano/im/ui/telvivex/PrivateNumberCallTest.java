package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.WhiteBlackListTable;
import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;

/** A call dialled from my private number goes through the telephone gateway, connects, and the hang-up leaves it in the history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class PrivateNumberCallTest {
    private static final String MINE = "14155550103";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start().readyForCalls();
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void dialOutConnectsAndIsLogged() throws Exception {
        OwnedNumber.own(me, MINE, 415);
        String user = String.valueOf(me.session.getCurrentUserId());
        PrivateDialActivity dial = Robolectric.buildActivity(PrivateDialActivity.class,
                new Intent().putExtra("localPhoneNumber", MINE)).setup().get();
        OnlineUser.until(() -> !TelviVexTableOperation.queryActivePhoneBean(user, MINE).isExpired()); // the dial screen's balance query
        TextView minutesLeft = dial.findViewById(R.id.minute_left);
        OnlineUser.until(() -> dial.getString(R.string.private_text_remain_mins, 10).contentEquals(minutesLeft.getText())); // the trial's 10
        for (char digit : "4155550199".toCharArray()) {
            int key = digit == '0' ? 10 : digit - '1';
            dial.keyboardGrid.performItemClick(dial.keyboardGrid.getAdapter().getView(key, null, dial.keyboardGrid), key, key);
        }
        dial.findViewById(R.id.call_btn).performClick();

        Intent shown = Shadows.shadowOf(dial).getNextStartedActivity();
        assertEquals(PrivateCallActivity.class.getName(), shown.getComponent().getClassName());
        PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, shown).setup().get();
        OnlineUser.until(() -> call.findViewById(R.id.btn_mute).isEnabled()); // connected
        JSONObject onServer = me.server.pstnCalls().getJSONObject(0);
        assertEquals(MINE, onServer.getString("from"));
        assertEquals("14155550199", onServer.getString("to"));
        OnlineUser.until(() -> CMNetworkQulityMonitor.pingCount >= 25); // the line is pinged every 40 ms from the start

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a short talk
        call.findViewById(R.id.btn_hangup).performClick();
        assertTrue(call.isFinishing());
        OnlineUser.until(() -> "ended".equals(gatewayState()));
        List<HistoryBean> history = PrivateHistoryTableOperation.getHistoryList(user, 10);
        assertEquals(1, history.size());
        assertEquals("14155550199", history.get(0).normalizedNumber);

        // the callee is in the phone's contacts: its history screen blocks it all the same
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY + ";contacts");
        PrivateHistoryActivity detail = Robolectric.buildActivity(PrivateHistoryActivity.class,
                new Intent().putExtra("history", history.get(0))).setup().get();
        detail.findViewById(R.id.to_block_view).performClick();
        assertNotNull(WhiteBlackListTable.getWhiteBlackEntry(2, MINE, "14155550199"));
    }

    /** The phone's contacts provider (none under Robolectric), under its new and legacy authorities: one contact, the callee. */
    public static final class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "type", "number", "label"});
            if (!uri.getPath().endsWith("/photo")) {
                c.addRow(new Object[] {7L, "Ann Lee", 2, "14155550199", null});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String gatewayState() {
        try {
            return me.server.pstnCalls().getJSONObject(0).getString("state");
        } catch (Exception none) {
            return "";
        }
    }
}
