/*
 * Receives a contact and the phone number chosen for it.
 */
package j.a.a.k.i.callback;

import app.contacts.Contact;

public interface PhoneSelectListener {
    void onPhoneSelected(Contact item, String number);
}
