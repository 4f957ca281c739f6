package app.call.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.contacts.AddContactsActivity;

/** The running core service marks a phone call from the number of a contact hidden on the add screen, also with its country code, for interception; others not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CallInterceptorTest {

    @Test
    public void theCoreServiceInterceptsACallFromAHiddenContact() throws Exception {
        Context context = OnlineUser.signIn().getAppContext();
        AddContactsActivity add = Robolectric.buildActivity(AddContactsActivity.class).setup().get(); // Dora, hidden
        ((EditText) add.findViewById(R.id.add_contact_first_name_textview)).setText("Dora");
        ((EditText) add.findViewById(R.id.add_contact_item_mobile_edittext)).setText("7185550123");
        add.findViewById(R.id.common_title_right_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        OnlineUser.until(add::isFinishing);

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
