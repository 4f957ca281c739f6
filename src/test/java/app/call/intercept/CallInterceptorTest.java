package app.call.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.contacts.ContactDetails;
import app.contacts.PhoneNumber2;
import app.crypto2.Md5Hasher;
import app.session.UserSession;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J32: the running core service marks a phone call from a hidden contact's number, also with its country code, for interception; others not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CallInterceptorTest {

    @Test
    public void theCoreServiceInterceptsACallFromAHiddenContact() {
        UserSession session = OnlineUser.signIn();
        Context context = session.getAppContext();
        // Saved the way AddContactsActivity saves a private contact: the number as typed, with its hash.
        ContactDetails details = new ContactDetails();
        details.firstName = "Dora";
        details.accountId = OnlineUser.USER;
        PhoneNumber2 phone = new PhoneNumber2(0, 2, "7185550123");
        phone.searchKey = new Md5Hasher().md5ToString("7185550123".getBytes());
        details.numbers = new ArrayList<PhoneNumber2>();
        details.numbers.add(phone);
        session.getContacts().addContact("Dora", "", "", null, details, details, context);

        CallInterceptor interceptor = Robolectric.buildService(CMCoreService.class).create().get().callInterceptor;
        ShadowTelephonyManager ringing = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        ringing.setCallState(TelephonyManager.CALL_STATE_RINGING, "+14155550199");
        assertFalse(interceptor.interceptPending);

        ringing.setCallState(TelephonyManager.CALL_STATE_RINGING, "+17185550123");
        assertTrue(interceptor.interceptPending);
        assertEquals("17185550123", interceptor.pendingNumber);

        ringing.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertFalse(interceptor.interceptPending);
    }
}
