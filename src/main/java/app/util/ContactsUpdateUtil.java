/*
 * Moves a contact between the system address book and the session ContactList, carrying its photo
 * across, and caches photos of listed contacts as files. Moving in deletes the system raw
 * contacts, gives each number a two-part digest search key, and adds the contact to the list.
 * Moving out removes the contact from the list and looks up its system detail id.
 */
package app.util;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.SystemContacts;
import app.crypto2.Md5Hasher;
import app.telvivex.db.HiddenContactDao;
import app.session.UserSession;
import ws.cysano.im.JucoreAdp.Jucore;

public class ContactsUpdateUtil {

    /**
     * Returns the id from addContact when a non-local contact marked private is moved in, and the
     * system detail id when a local, non-private contact is moved out. Every other case returns 0,
     * including when nothing was deleted or removal failed.
     */
    public static long updatePhoto(final ContactDetails mContactDetails, boolean mIsPrivateContact, Context mContext) {
        ContactList mContacts = UserSession.getInstance().getContacts();
        long detailId = 0;
        if (!mContactDetails.local && mIsPrivateContact) {
            // Photo bytes are read before the deletion, then set again on the contact after it is
            // added.
            byte[] photoBytes = mContactDetails.loadPhotoBytes(mContext);
            int delCount = SystemContacts.deleteRawContacts(mContext, mContactDetails.contactId);
            // If nothing was deleted, nothing moves and local stays false.
            if (delCount <= 0) return 0;

            mContactDetails.local = true;
            if (mContactDetails.numbers != null) {
                Md5Hasher md5h = new Md5Hasher();
                for (int i = 0; i < mContactDetails.numbers.size(); i++) {
                    // Only the digits are hashed, so differently formatted numbers give the same
                    // key.
                    String number = PhoneNumberHelper.extractDigits(mContactDetails.numbers.get(i).number);
                    if (!TextUtil.isEmpty(number)) {
                        String key1 = md5h.md5ToString(number.getBytes());
                        String key2 = PhoneNumberHelper.stripCountryCode(number,
                                Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number));
                        // The search key is the digest of the full digits, a space, then the
                        // digest of the digits without the country code.
                        String key3 = " " + md5h.md5ToString(key2.getBytes());
                        mContactDetails.numbers.get(i).searchKey = key1 + key3;
                    }
                }
            }

            // The display name goes in as the first name, and the other name parts are empty.
            detailId = mContacts.addContact(mContactDetails.displayName, "", "", "", mContactDetails, mContactDetails, mContext);
            if (photoBytes != null)
                mContactDetails.setPhoto(photoBytes, mContext);
        } else {
            if (mContactDetails.local && !mIsPrivateContact) {
                byte[] photoBytes = mContactDetails.loadPhotoBytes(mContext);
                // local flips to false and the photo is reapplied only when removal succeeded.
                if (mContacts.removeContact(mContactDetails, mContext)) {
                    mContactDetails.local = false;
                    detailId = SystemContacts.getDetailId(mContext, mContactDetails);
                    if (photoBytes != null) {
                        mContactDetails.setPhoto(photoBytes, mContext);
                    } else {
                        Logger.e("ContactsUpdateUtil", "getPhoto return null");
                    }
                }
            }
        }
        return detailId;
    }

    /**
     * Unlike updatePhoto, this also moves a non-private contact in, without deleting any system
     * raw contacts. The first, last and nick names are passed separately. Returns 0 when the
     * contact is already local, or when a private contact's deletion removed nothing.
     */
    public static long updatePhotoAlt(final ContactDetails mContactDetails, Context mContext, boolean mIsPrivateContact) {
        ContactList mContacts = UserSession.getInstance().getContacts();
        if (!mContactDetails.local) {
            byte[] photoBytes = mContactDetails.loadPhotoBytes(mContext);
            int delCount = 0;
            if (mIsPrivateContact == true) {
                delCount = SystemContacts.deleteRawContacts(mContext, mContactDetails.contactId);
            }

            // A private contact with no raw contacts deleted is left untouched, and the method
            // returns 0.
            if (mIsPrivateContact == true && delCount <= 0) {
            } else {
                mContactDetails.local = true;
                if (mContactDetails.numbers != null) {
                    Md5Hasher md5h = new Md5Hasher();
                    for (int i = 0; i < mContactDetails.numbers.size(); i++) {
                        String number = PhoneNumberHelper.extractDigits(mContactDetails.numbers.get(i).number);
                        if (!TextUtil.isEmpty(number)) {
                            String key1 = md5h.md5ToString(number.getBytes());
                            String key2 = PhoneNumberHelper.stripCountryCode(number,
                                    Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number));
                            String key3 = " " + md5h.md5ToString(key2.getBytes());
                            mContactDetails.numbers.get(i).searchKey = key1 + key3;
                        }
                    }
                }

                long detailId = mContacts.addContact(
                        mContactDetails.firstName,
                        "",
                        mContactDetails.lastName,
                        mContactDetails.nickName,
                        mContactDetails, mContactDetails, mContext);
                if (photoBytes != null)
                    mContactDetails.setPhoto(photoBytes, mContext);

                return detailId;
            }
        }
        return 0;
    }

    public static void resetPhotos(int basePadding, boolean lazyMode, Handler handler, Context mContext) {
    }


    /**
     * Writes a cache file for each contact that has a stored photo but no file at
     * PhotoUtil.getCachedPhotoPath. Existing files are left as they are.
     */
    public static void refreshContactPhotos(Context mContext) {
        ContactList contactLists = UserSession.getInstance().getContacts();
        for (Contact contactDetails : contactLists) {
            byte[] photoBytes = HiddenContactDao.loadPhoto(contactDetails.contactId, mContext);
            if (photoBytes != null) {
                String photoFilePath = PhotoUtil.getCachedPhotoPath(contactDetails.contactId + "");
                File photoFile = new File(photoFilePath);
                if (!photoFile.exists()) {
                    // The account id is looked up separately for each contact.
                    contactDetails.savePhoto(photoBytes, photoFilePath, mContext, UserSession.getInstance().getContacts().getAccountId(contactDetails.contactId));
                }
            }
        }
    }

}
