package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.Contact;
import app.contacts.ContactList;
import app.session.UserSession;
import app.telvivex.db.ChatGroupTable;
import app.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.OnlineUser;

/**
 * A phone contact picked on the import screen is copied into the hidden contacts; moved back out of
 * the hidden list, it is written to the phone's contacts again and leaves the hidden table. When the phone
 * can't take it, its messages stay.
 */
@RunWith(RobolectricTestRunner.class)
public class HideContactsTest {

    @Test
    public void aContactIsHiddenAndMovedBackToThePhone() throws Exception {
        UserSession session = OnlineUser.signIn();
        Context context = session.getAppContext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add("Ann Lee", "+14155550100");
        phone.add("Bob Stone", "+14155550111");

        ImportContactsNewActivity pick = hideAnn();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Contact hidden = stored(context);
        assertNotNull(hidden);
        assertEquals("+14155550100", hidden.numbers.get(0).number);
        assertEquals(2, phone.names.size()); // the import copies: the phone keeps its contact

        ListView list = moveAnnBack().findViewById(R.id.contcats_listview);
        for (int i = 0; i < 500 && phone.phones.size() < 3; i++) {
            Thread.sleep(20); // the move's thread writes Ann back; the main thread doesn't run meanwhile
        }
        Thread.sleep(300);
        assertEquals(1, list.getAdapter().getCount()); // the list view's rows change on the main thread only
        OnlineUser.until(() -> phone.phones.size() == 3); // the number is the last row the move writes
        Object[] number = phone.phones.get(2);
        assertEquals("+14155550100", number[1]); // a new phone contact with Ann's name and number
        assertEquals("Ann Lee", phone.names.get((Long) number[0]));
        OnlineUser.until(() -> stored(context) == null); // and gone from the hidden table
        assertNull(session.getContacts().getById(hidden.contactId));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aContactThePhoneCannotTakeKeepsItsMessages() throws Exception {
        UserSession session = OnlineUser.signIn();
        SystemClock.sleep(1000); // the clock starts afresh for each test: Done's tap is not taken for a repeat (ClickDebounce)
        Context context = session.getAppContext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add("Ann Lee", "+14155550100");
        phone.add("Bob Stone", "+14155550111");
        hideAnn();
        ChatGroup chat = new ChatGroup(); // a private-number chat with Ann
        chat.groupType = 9;
        chat.authorityId = session.getCurrentUserId();
        chat.groupOwnerId = "" + stored(context).contactId;
        ChatGroupTable.insert(chat, context);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS); // the write fails
        moveAnnBack();
        OnlineUser.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the move is over
        assertEquals(1, ChatGroupTable.getPrivateGroupIds(Long.parseLong(chat.groupOwnerId), chat.authorityId).size());
    }

    @Test
    public void aDeletedHiddenContactLeavesTheShownListOnTheMainThread() throws Exception {
        Context context = OnlineUser.signIn().getAppContext();
        SystemClock.sleep(1000); // past ClickDebounce's last tap
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add("Ann Lee", "+14155550100");
        phone.add("Bob Stone", "+14155550111");
        hideAnn();
        EditHiddenContactsActivity edit = Robolectric.buildActivity(EditHiddenContactsActivity.class).setup().get();
        ListView list = edit.findViewById(R.id.contcats_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        edit.findViewById(R.id.delete_btn).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        SystemClock.sleep(1000); // the confirm is not taken for a repeat tap
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Thread.sleep(500); // the delete's thread runs; the main thread doesn't
        assertEquals(1, list.getAdapter().getCount());
        OnlineUser.until(() -> stored(context) == null);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** hide: pick Ann on the import screen (opened from the private contacts tab), Done, confirm */
    private static ImportContactsNewActivity hideAnn() throws InterruptedException {
        ImportContactsNewActivity pick = Robolectric.buildActivity(ImportContactsNewActivity.class).setup().get();
        OnlineUser.until(() -> pick.adapter != null && pick.adapter.getItemCount() == 2);
        RecyclerView.ViewHolder row = pick.adapter.onCreateViewHolder(pick.listView, 0);
        pick.adapter.onBindViewHolder(row, 0);
        row.itemView.performClick();
        pick.findViewById(R.id.common_title_right_rl).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).singleButton.performClick(); // the first-time warning
        OnlineUser.until(pick::isFinishing);
        return pick;
    }

    /** unhide: tick Ann in the hidden list, move, "yes" to convert */
    private static EditHiddenContactsActivity moveAnnBack() {
        EditHiddenContactsActivity edit = Robolectric.buildActivity(EditHiddenContactsActivity.class).setup().get();
        ListView list = edit.findViewById(R.id.contcats_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        edit.findViewById(R.id.move_btn).performClick();
        Intent ask = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(ask, Activity.RESULT_OK, new Intent());
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        return edit;
    }

    /** Ann as the hidden contacts table holds her (read back from the database) */
    private static Contact stored(Context context) {
        ContactList table = new ContactList();
        table.reloadAll(context);
        for (Contact c : table) {
            if ("Ann Lee".equals(c.getDisplayName().trim())) {
                return c;
            }
        }
        return null;
    }

    /** The phone's contacts provider (none under Robolectric): contacts with a name and phone numbers. */
    public static final class PhoneContacts extends ContentProvider {
        final Map<Long, String> names = new LinkedHashMap<>();
        /** contact id, number, type */
        final List<Object[]> phones = new ArrayList<>();
        private long nextId = 1;

        void add(String name, String number) {
            long id = nextId++;
            names.put(id, name);
            phones.add(new Object[] {id, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            Long only = idIn(selection, args);
            List<Map<String, Object>> rows = new ArrayList<>();
            if (path.get(0).equals("contacts") || path.get(0).equals("raw_contacts")) {
                for (Map.Entry<Long, String> c : names.entrySet()) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("_id", c.getKey());
                    r.put("contact_id", c.getKey());
                    r.put("display_name", c.getValue());
                    r.put("photo_id", 0L);
                    r.put("sort_key", c.getValue());
                    if (only == null || only.equals(c.getKey())) {
                        rows.add(r);
                    }
                }
            } else if (path.size() > 1 && path.get(1).equals("phones")) {
                for (Object[] p : phones) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("contact_id", p[0]);
                    r.put("data1", p[1]);
                    r.put("data2", p[2]);
                    if (only == null || only.equals(p[0])) {
                        rows.add(r);
                    }
                }
            }
            String[] columns = projection != null ? projection
                    : rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> r : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = r.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** the id a "_id = n" / "contact_id = ?" selection names */
        private static Long idIn(String selection, String[] args) {
            Matcher m = Pattern.compile("(_id|contact_id)\\s*=\\s*(\\d+|\\?)").matcher(selection == null ? "" : selection);
            if (!m.find()) {
                return null;
            }
            return Long.parseLong(m.group(2).equals("?") ? args[0] : m.group(2));
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            if (uri.getPathSegments().get(0).equals("raw_contacts")) {
                long id = nextId++;
                names.put(id, "");
                return ContentUris.withAppendedId(uri, id);
            }
            long contact = values.getAsLong("raw_contact_id");
            String mime = values.getAsString("mimetype");
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                names.put(contact, values.getAsString("data3"));
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                phones.add(new Object[] {contact, values.getAsString("data1"), values.getAsInteger("data2")});
            }
            return ContentUris.withAppendedId(uri, contact);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            Long contact = idIn(selection, args);
            phones.removeIf(p -> p[0].equals(contact));
            return names.remove(contact) != null ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
