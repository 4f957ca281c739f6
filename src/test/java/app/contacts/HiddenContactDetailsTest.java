package app.contacts;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.session.UserSession;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.contacts.AddContactsActivity;

/** J30: a private contact saved on the add screen keeps what was typed, and nothing for the fields left empty (country, birthday, anniversary). */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class HiddenContactDetailsTest {

    @Test
    public void anAddedContactKeepsWhatWasTyped() throws Exception {
        UserSession session = OnlineUser.signIn();
        AddContactsActivity add = Robolectric.buildActivity(AddContactsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.add_contact_first_name_textview)).setText("Clara");
        ((EditText) add.findViewById(R.id.add_contact_item_mobile_edittext)).setText("2125550163");
        add.findViewById(R.id.common_title_right_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick(); // the first private contact's notice
        OnlineUser.until(add::isFinishing);

        List<String> saved = new ArrayList<String>();
        for (PhoneNumber2 detail : new ContactDetails(session.getContacts().get(0).contactId, true, add).items) { // as the details screen loads it
            saved.add(detail.number);
        }
        assertEquals(Arrays.asList("2125550163", "{}"), saved);
    }
}
