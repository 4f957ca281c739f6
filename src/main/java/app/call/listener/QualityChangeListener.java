/*
 * Declares a callback for call quality changes of a contact.
 */
package app.call.listener;

import app.contacts.Contact;

public interface QualityChangeListener {
	public void onQualityChanged(Contact contact, String uin, boolean isFreeCall);

}
