package app.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.config2.StoragePaths;
import app.contacts.adapter.ContactTopAdapter;
import app.contacts.fragment.PrivateContactFragment;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.PreferenceStore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.newfriends.FriendActivity;

/** J28: the private tab of the contacts screen lists the private contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BrowseContactsTest.TestApp.class)
public class BrowseContactsTest {

    /** The app object without its start-up work. */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    private static final int USER = 7;
    private Context context;

    @Before
    public void signedInUserWithTwoPrivateContacts() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        PreferenceStore.putInt2("currentUserId", USER, context);
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);
        // The session outlives a test in this JVM; start from an empty contact list.
        UserSession.getInstance().getContacts().clear();
        for (String name : new String[]{"Dana", "Ann"}) {
            ContactDetails details = new ContactDetails();
            details.accountId = USER;
            details.numbers = new ArrayList<PhoneNumber2>();
            UserSession.getInstance().getContacts().addContact(name, "", "", null, details, details, context);
        }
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
    public void thePrivateTabListsThePrivateContacts() {
        FragmentActivity screen = Robolectric.buildActivity(FriendActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PrivateContactFragment tab = null;
        // The tabs belong to the screen's fragment manager (FragmentStateAdapter of the activity).
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrivateContactFragment) {
                tab = (PrivateContactFragment) f;
            }
        }
        tab.refreshList();
        ShadowLooper.idleMainLooper();
        ContactTopAdapter adapter = (ContactTopAdapter) tab.recyclerView.getAdapter();
        // Row 0 of the list is the header; the contacts follow it.
        assertEquals(2, adapter.getItems().size());
        assertEquals(3, adapter.getItemCount());
    }
}
