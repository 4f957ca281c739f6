/*
 * Callbacks for contacts being loaded, selected, refreshed or cleared.
 */
package j.a.a.k.i.callback;

import app.contacts.Contact;

public interface ContactListener {
    void onContactsLoaded();

    void onContactSelected(Contact contact);

    void onContactRefresh();

    void onContactClear();
}
