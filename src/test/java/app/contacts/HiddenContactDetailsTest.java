package app.contacts;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;

/** A private contact saved on the add screen keeps what was typed, and nothing for the fields left empty (country, birthday, anniversary). */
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

    @Test
    public void aRenamedContactSortsUnderItsNewName() throws Exception {
        UserSession session = OnlineUser.signIn();
        for (String name : new String[] {"Mia", "Nora"}) {
            AddContactsActivity add = Robolectric.buildActivity(AddContactsActivity.class).setup().get();
            ((EditText) add.findViewById(R.id.add_contact_first_name_textview)).setText(name);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a user's taps are a second apart (the screens drop double taps)
            add.findViewById(R.id.common_title_right_rl).performClick();
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice instanceof MessageDialog && notice.isShowing()) {
                notice.findViewById(R.id.kexin_dialog_positive_button).performClick(); // the first private contact's notice
            }
            OnlineUser.until(add::isFinishing);
        }
        Robolectric.buildService(CMCoreService.class).create(); // running, as after the start
        Contact mia = session.getContacts().stream().filter(c -> "Mia".equals(c.firstName)).findFirst().get();
        Intent intent = new Intent().putExtra("contacts_id", mia.contactId).putExtra("contacts_from", true);
        ContactsDetailsEditActivity1 edit = Robolectric.buildActivity(ContactsDetailsEditActivity1.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.add_contact_first_name_textview)).setText("Zoe"); // Mia becomes Zoe
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        edit.findViewById(R.id.common_title_right_rl).performClick();
        OnlineUser.until(edit::isFinishing);

        List<String> order = new ArrayList<String>();
        for (Contact contact : session.getContacts()) { // the order the contact pickers list them in
            if ("Nora".equals(contact.firstName) || "Zoe".equals(contact.firstName)) {
                order.add(contact.firstName);
            }
        }
        assertEquals(Arrays.asList("Nora", "Zoe"), order);
    }
}
