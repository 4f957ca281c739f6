/*
 * Tells whether a phone number belongs to any contact, trying locally stored contacts first and
 * system contacts after.
 */
package app.contacts;

import android.content.Context;

import app.telvivex.db.HiddenContactDao2;
import app.session.UserSession;
import app.briveto.codec.PhoneNumberUtils;

public class ContactChecker {

    public static boolean hasContact(String number) {
        UserSession userSession = UserSession.getInstance();
        Context context = userSession.getAppContext();

        // Concatenation turns a null number into the text "null". The system lookup is retried
        // once with the country code stripped before the method gives up.
        String numberText = "" + number;
        Contact contact = HiddenContactDao2.findContactByPhoneNumber(numberText, context);

        // try system contacts
        if (contact == null) {
            contact = SystemContacts.findContactByPhone(context, numberText);
            if (contact == null) {
                String strippedNumber = PhoneNumberUtils.stripCountryCode(numberText);
                contact = SystemContacts.findContactByPhone(context, strippedNumber);
            }
        }

        if (contact == null) {
            return false;
        }
        return true;
    }
}
