/*
 * Holds an in-memory list of contacts plus a contactId index, and keeps them in step with the
 * HiddenContactDao stores and with the session-wide ContactList from UserSession. Adding writes
 * the database rows first, then indexes, sorts and mirrors the contact. Removal deletes the photo
 * and the row, then drops the contact from this list and from the session list. Phone lookups get
 * an id from HiddenContactDao2 and resolve it through the index, retrying without the country
 * code. Number-to-number and number-to-label lookups compare Md5Hasher digests of the digits
 * against each PhoneNumber2 search key.
 */
package app.contacts;

import android.content.Context;

import app.crypto2.Md5Hasher;
import app.telvivex.db.HiddenContactDao;
import app.telvivex.db.HiddenContactDao2;
import app.session.UserSession;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.TextCodec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;

public class ContactList extends LinkedList<Contact> {

    /**
     * Maps contactId to the same Contact objects that the list holds. Every add and remove path
     * here updates both, and lookups by id go through this map.
     */
    public HashMap<Long, Contact> contactsById;

    public ContactList() {
        contactsById = new HashMap<Long, Contact>();
    }

    public static Map<Long, List<PhoneNumber2>> loadNumberMap(Context context) {
        return HiddenContactDao.loadDetailsByContact(context);
    }

    public long addContact(String firstName, String lastName, String nickName,
                           String company, Contact contact, ContactDetails details,
                           Context context) {

        // Order matters here. The contact gets local, its sort key and its account before the
        // insert. The returned row id is set on the contact before details are saved under it.
        // Only then is the contact indexed, added, the list re-sorted with Contact.compareTo, and
        // the contact mirrored into the session list.
        contact.local = true;
        contact.sortKey = TextCodec.encodeOrPlaceholder(concatName(firstName, lastName, nickName));
        UserSession currentSession = UserSession.getOrCreate(context);
        contact.accountId = currentSession.getCurrentUserId();
        //往数据库中插入联系人
        long contactId = HiddenContactDao2.insertContact(firstName, lastName, nickName, company, contact, context);

        contact.contactId = contactId;
        HiddenContactDao.saveContact(contactId, details, context);

        contactsById.put(contactId, contact);
        add(contact);
        Collections.sort(this);

        syncContact(contact);
        return contactId;
    }

    /**
     * Duplicates by contactId are ignored; a new contact is appended at the end without sorting.
     */
    public void addIfAbsent(Contact contact) {
        long contactId = contact.contactId;
        if (contactsById.get(contactId) == null) {
            contactsById.put(contactId, contact);
            add(contact);
        }
    }

    /**
     * Replaces any entry with the same id in the session-wide list, so afterwards that list holds
     * this object; a null contact is ignored.
     */
    public void syncContact(Contact contact) {
        ContactList store = UserSession.getInstance().getContactList();
        if (contact != null) {
            store.removeById(contact.contactId);
            store.addIfAbsent(contact);
        }
    }


    @Override
    public void clear() {
        if (contactsById != null && !contactsById.isEmpty()) {
            contactsById.clear();
        }

        super.clear();
    }

    /**
     * Null parts are skipped and no separator is added: "Ann", "Lee", null gives "AnnLee".
     */
    public final String concatName(String firstName, String lastName, String nickName) {
        StringBuffer buffer = new StringBuffer();
        if (firstName != null) {
            buffer.append(firstName);
        }
        if (lastName != null) {
            buffer.append(lastName);
        }
        if (nickName != null) {
            buffer.append(nickName);
        }
        return buffer.toString();
    }

    /**
     * Deletes the contact's photo, drops it from this list, deletes its stored row, then removes
     * it from the session list. The id goes through Integer.valueOf, which throws
     * NumberFormatException for ids outside the int range.
     */
    public boolean removeContact(Contact contact, Context context) {
        long id = contact.contactId;
        getById(id);

        contact.delete2(context);
        removeById(id);
        HiddenContactDao2.deleteContact(Integer.valueOf("" + id), context);
        removeFromStore(id);
        return true;
    }

    public boolean removeFromStore(long contactId) {
        ContactList store = UserSession.getInstance().getContactList();
        store.removeById(contactId);
        return true;
    }

    /**
     * Removes the contact by id from both the index and the list; an unknown id still returns
     * true.
     */
    public boolean removeById(long contactId) {
        Contact contact = getById(contactId);
        contactsById.remove(contactId);
        remove(contact);
        return true;
    }


    /**
     * Deletes stored details for every indexed contact id, then deletes the contacts of accountId.
     * The in-memory list and index are cleared only when that second step reports success. The
     * result is false in every case.
     */
    public boolean deleteAll(int accountId, Context context) {
        List<Long> contact_ids = new ArrayList<Long>();
        Set<Long> keySet = contactsById.keySet();
        for (Long contactId : keySet) {
            contact_ids.add(contactId);
        }
        HiddenContactDao.deleteContactsByIds(contact_ids, context);
        boolean success = HiddenContactDao2.deleteByAuthority(accountId, context);
        if (success) {
            clear();
        }
        return false;
    }

    public Contact getById(long contactId) {
        return contactsById.get(contactId);
    }

    /**
     * 取联系人的accountId
     */
    public int getAccountId(long contactId) {
        // -1 marks an id that is not in the index.
        Contact contact = contactsById.get(contactId);
        if (contact == null) {
            return -1;
        } else {
            return contact.accountId;
        }
    }

    /**
     * Reduces the number to its digits, looks up a stored contact id for them, and resolves that
     * id through the index, so a contact that is stored but not loaded into this list is not
     * found. When that fails, the lookup is repeated with the country code reported by the parser
     * stripped. Empty input, a null context or a number with no digits gives null.
     */
    public Contact findByPhone(String number, Context context) {
        Contact contact = null;
        if (TextUtil.isEmpty(number) || context == null) {
            return null;
        }
        number = PhoneNumberHelper.extractDigits(number);
        if (TextUtil.isEmpty(number)) {
            return null;
        }
        contact = getById(HiddenContactDao2.findIdByPhoneNumber(number, context));
        if (contact == null) {
            int countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number);
            String noCountryCodeNumber = PhoneNumberHelper.stripCountryCode(number, countryCode);
            contact = getById(HiddenContactDao2.findIdByPhoneNumber(noCountryCodeNumber, context));
        }
        if (contact == null) {
            Logger.logInfo("截取后", "contact为空,没有查询到");

        }
        return contact;
    }

    /**
     * Returns the matched entry's number text, not a name. Matching is by substring: the digest of
     * the digits, and the digest of the digits without the country code, are each looked for in
     * every number's searchKey, so one key can hold several digests. The first matching entry
     * wins. An empty number, an unknown contact or a contact with no numbers gives "".
     */
    public String getNameByNumber(long contactId, String number) {
        if (TextUtil.isEmpty(number)) {
            return "";
        }
        String digits = PhoneNumberHelper.extractDigits(number);
        Contact contact = contactsById.get(contactId);
        if (contact == null
                || contact.numbers == null
                || contact.numbers.isEmpty()) {
            return "";
        }
        Md5Hasher md5Hasher = new Md5Hasher();
        String md5number1 = md5Hasher.md5ToString(digits.getBytes());
        int countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(digits);
        String noCountryCodeNumber = PhoneNumberHelper.stripCountryCode(digits, countryCode);
        String md5number2 = md5Hasher.md5ToString(noCountryCodeNumber.getBytes());
        String phoneNumberString;
        for (PhoneNumber2 phoneNumber : contact.numbers) {
            if (phoneNumber != null) {
                phoneNumberString = phoneNumber.searchKey;
                if (phoneNumberString != null) {
                    if (phoneNumberString.contains(md5number1)) {
                        return phoneNumber.number;
                    }
                    if (phoneNumberString.contains(md5number2)) {
                        return phoneNumber.number;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Uses the same two-digest search as getNameByNumber, but returns the label for the matched
     * entry's typeCode.
     */
    public String getLabelByNumber(long contactId, String number, Context context) {
        if (TextUtil.isEmpty(number)) {
            return "";
        }
        number = PhoneNumberHelper.extractDigits(number);
        Contact contact = contactsById.get(contactId);
        if (contact == null
                || contact.numbers == null
                || contact.numbers.isEmpty()) {
            return "";
        }
        Md5Hasher md5Hasher = new Md5Hasher();
        String md5number1 = md5Hasher.md5ToString(number.getBytes());

        int countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number);
        String noCountryCodeNumber = PhoneNumberHelper.stripCountryCode(number, countryCode);
        String md5number2 = md5Hasher.md5ToString(noCountryCodeNumber.getBytes());

        String phoneNumberString;
        for (PhoneNumber2 phoneNumber : contact.numbers) {
            if (phoneNumber != null) {
                phoneNumberString = phoneNumber.searchKey;
                if (phoneNumberString != null) {
                    if (phoneNumberString.contains(md5number1)) {
                        return getLabelText(phoneNumber.typeCode, context);
                    }
                    if (phoneNumberString.contains(md5number2)) {
                        return getLabelText(phoneNumber.typeCode, context);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Codes follow Android's Phone.TYPE values, which Contact.loadNumbers copies into typeCode:
     * for example 1 is home, 2 mobile and 3 work. Codes not listed, such as 0 or 12, fall back to
     * the mobile label.
     */
    public String getLabelText(int type, Context context) {
        String labelText;
        switch (type) {
            case 1:
                labelText = context.getResources().getString(R.string.number_tip_familyphone);
                break;
            case 2:
                labelText = context.getResources().getString(R.string.number_tip_mobile);
                break;
            case 3:
                labelText = context.getResources().getString(R.string.number_tip_workphone);
                break;
            case 4:
                labelText = context.getResources().getString(R.string.number_tip_workfax);
                break;
            case 5:
                labelText = context.getResources().getString(R.string.number_tip_familyfax);
                break;
            case 6:
                labelText = context.getResources().getString(R.string.number_tip_pager);
                break;
            case 7:
                labelText = context.getResources().getString(R.string.number_tip_otherphone);
                break;
            case 8:
                labelText = context.getResources().getString(R.string.number_tip_callback);
                break;
            case 9:
                labelText = context.getResources().getString(R.string.number_tip_carphone);
                break;
            case 10:
                labelText = context.getResources().getString(R.string.number_tip_companymain);
                break;
            case 14:
                labelText = context.getResources().getString(R.string.number_tip_radio);
                break;
            case 19:
                labelText = context.getResources().getString(R.string.number_tip_assistant);
                break;
            default:
                labelText = context.getResources().getString(R.string.number_tip_mobile);

        }
        return labelText;
    }

    public boolean reloadAccount(int accountId, Context context) {
        // The DAO fills this list, after which every element is indexed by contactId; the method
        // returns true.
        HiddenContactDao2.loadContactsForAuthority(accountId, this, context);
        Iterator contactIterator = iterator();
        while (contactIterator.hasNext()) {
            Contact contact = (Contact) contactIterator.next();
            contactsById.put(contact.contactId, contact);
        }
        return true;
    }

    public boolean reloadAll(Context context) {
        // Same as reloadAccount but for all accounts; this one returns false.
        HiddenContactDao2.loadAllContacts(this, context);
        Iterator it = iterator();
        while (it.hasNext()) {
            Contact contact = (Contact) it.next();
            contactsById.put(contact.contactId, contact);
        }
        return false;
    }


}
