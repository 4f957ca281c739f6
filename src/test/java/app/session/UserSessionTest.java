package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.contacts.Contact;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import user.profile.FileRecord;
import user.profile.RecordList;
import ws.cysano.im.model.friends.Friend;

/** The session's rules: what a logout clears, the login flag against owning a number, roles. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private Context context;
    private UserSession session;

    @Before
    public void freshInstall() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        session = UserSession.getOrCreate(context);
        session.clearAllData(true);
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    @Test
    public void clearAllDataLeavesNoUserData() {
        PreferenceStore.putInt2("currentUserId", 7, context);
        session.initAll();
        assertEquals(7, session.getCurrentUserId());
        assertTrue(session.isInitialized);

        Friend friend = new Friend();
        friend.kID = 11;
        friend.userId = 12;
        session.getOwnFriends().add(friend);
        session.getPendingFriends().add(friend);
        Contact contact = new Contact();
        contact.contactId = 3;
        session.getContacts().addIfAbsent(contact);
        session.getUnreadCounts().put(1L, 2);
        session.getFriendLastSeen().put(1L, 5L);
        session.friendGroupIds.put(4L, 4L);
        session.hasVerifiedNumber = true;
        session.isSecondaryNumber = 2;
        session.authToken = "digest";
        session.mainKey = new byte[] {1};

        session.clearAllData(true);

        assertTrue(session.getOwnFriends().isEmpty());
        assertTrue(session.getPendingFriends().isEmpty());
        assertTrue(session.getContacts().isEmpty());
        assertTrue(session.getUnreadCounts().isEmpty());
        assertTrue(session.getFriendLastSeen().isEmpty());
        assertTrue(session.friendGroupIds.isEmpty());
        assertFalse(session.hasVerifiedNumber);
        assertEquals(0, session.isSecondaryNumber);
        assertNull(session.authToken);
        assertNull(session.mainKey);
        assertNull(session.settingsStore);
        assertFalse(session.isInitialized);
        assertEquals(0, session.getCurrentUserId());
        assertNull(session.getCurrentUser());
    }

    @Test
    public void beingLoggedInIsNotOwningANumber() {
        PreferenceStore.putInt2("currentUserId", 7, context);
        session.hasVerifiedNumber = true;

        assertFalse(session.hasVerifiedNumber());
        assertEquals(0, session.countPhones());
        assertTrue(session.hasVerifiedNumber);
    }

    @Test
    public void onlyTheMainPasswordsAccountHasTheMainRole() {
        FileRecord main = new FileRecord();
        main.size = 1;
        FileRecord decoy = new FileRecord();
        decoy.size = 0;
        decoy.tag = "decoy";

        assertEquals(0, session.resolveUserRole(main, context));
        assertEquals(1, session.resolveUserRole(decoy, context));
        assertEquals(1, session.resolveUserRole(null, context));
    }

    @Test
    public void reloadingTheAccountsListsEachAccountOnce() {
        FileRecord account = new FileRecord();
        account.size = 1;
        account.localPath = "digest";
        assertTrue(KexinUserTable.saveNew(account, context));
        RecordList accounts = session.contactCount();

        accounts.reload();

        assertEquals(1, accounts.size());
    }
}
