package app.call.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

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
import org.robolectric.shadows.ShadowTelephonyManager;

import app.config2.StoragePaths;
import app.contacts.ContactDetails;
import app.contacts.PhoneNumber2;
import app.crypto2.KeyManager;
import app.crypto2.Md5Hasher;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.PreferenceStore;
import app.util.FileUtils;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;

/** J32: the running core service marks a phone call from a number of a hidden contact for interception, others not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CallInterceptorTest.TestApp.class)
public class CallInterceptorTest {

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
    public void signedInUserWithAHiddenContact() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        PreferenceStore.putInt2("currentUserId", USER, context);
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        FileUtils.initStorageDirs();
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);

        // Saved the way AddContactsActivity saves a private contact: the number with its hash.
        ContactDetails details = new ContactDetails();
        details.firstName = "Dana";
        details.accountId = USER;
        PhoneNumber2 phone = new PhoneNumber2(0, 2, "14155550100");
        phone.searchKey = new Md5Hasher().md5ToString("14155550100".getBytes());
        details.numbers = new ArrayList<PhoneNumber2>();
        details.numbers.add(phone);
        UserSession.getInstance().getContacts().addContact("Dana", "", "", null, details, details, context);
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
    public void theCoreServiceInterceptsACallFromAHiddenContact() {
        CallInterceptor interceptor = Robolectric.buildService(CMCoreService.class).create().get().callInterceptor;
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "14155550199");
        assertFalse(interceptor.interceptPending);

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "14155550100");
        assertTrue(interceptor.interceptPending);
        assertEquals("14155550100", interceptor.pendingNumber);

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertFalse(interceptor.interceptPending);
    }
}
