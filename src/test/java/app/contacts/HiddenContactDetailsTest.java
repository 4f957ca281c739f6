package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.telvivex.db.HiddenContactDao;

/** J30: details read from the hidden store land where the contact screens and the save read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HiddenContactDetailsTest {

    @Test
    public void storedDetailsAreSortedIntoTheContactsLists() {
        ContactDetails details = new ContactDetails();
        HiddenContactDao.assignDetail(new PhoneNumber2(1, 2, "ann@example.org"), details);
        HiddenContactDao.assignDetail(new PhoneNumber2(3, 1, "{\"city\":\"Oslo\"}"), details);
        HiddenContactDao.assignDetail(new PhoneNumber2(4, 0, "met at work"), details);

        assertEquals("ann@example.org", details.emails.get(0).number);
        // updateRawContact writes an address row's rowId as its type and firstName as its text
        assertEquals(1, details.addresses.get(0).rowId);
        assertEquals("{\"city\":\"Oslo\"}", details.addresses.get(0).firstName);
        assertEquals("met at work", details.note);
        assertTrue(details.numbers.isEmpty());
    }

    @Test
    public void aSystemContactsNameReachesTheDetails() {
        Contact contact = new Contact();
        contact.displayName = "Ann Lee";
        contact.contactId = 42;
        ContactDetails details = new ContactDetails();
        SystemContacts.copyContactFields(contact, details);
        assertEquals("Ann Lee", details.displayName);
        assertEquals(42, details.contactId);
    }
}
