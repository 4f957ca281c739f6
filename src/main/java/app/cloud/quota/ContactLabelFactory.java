/*
 * Builds the label tables for contact fields, keyed by field kind: 0 phones, 1 emails, 2 instant
 * messaging, 3 postal addresses and 5 dates; key 4 is never filled. Each IdNameRegistry gets a
 * localized heading in current and maps ContactsContract type or protocol constants to display
 * labels. Phone, email and address labels are fixed English strings. Messaging and date labels
 * come from string resources, so they follow the device locale.
 */
package app.cloud.quota;

import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.HashMap;
import java.util.Map;

import j.a.a.g.model.IdNameRegistry;
import ws.cysano.burnerline.R;

public class ContactLabelFactory {
    /**
     * Builds a new map on each call and caches nothing. The caller's context supplies the
     * resources.
     */
    public static Map<Integer, IdNameRegistry> buildContactLabels(Context context) {
        Map<Integer, IdNameRegistry> labels = new HashMap<Integer, IdNameRegistry>();
        Resources resources = context.getResources();

        IdNameRegistry phones = new IdNameRegistry();
        phones.current = resources.getString(R.string.add_contact_phone);
        phones.add(Phone.TYPE_MOBILE, "mobile");
        phones.add(Phone.TYPE_HOME, "home");
        phones.add(Phone.TYPE_WORK, "work");
        phones.add(Phone.TYPE_FAX_WORK, "work fax");
        phones.add(Phone.TYPE_FAX_HOME, "home fax");
        // Car, assistant, callback, radio and other types all show as "other", so the label alone
        // cannot tell them apart; company main shows as "work".
        phones.add(Phone.TYPE_CAR, "other");
        phones.add(Phone.TYPE_ASSISTANT, "other");
        phones.add(Phone.TYPE_CALLBACK, "other");
        phones.add(Phone.TYPE_COMPANY_MAIN, "work");
        phones.add(Phone.TYPE_PAGER, "pager");
        phones.add(Phone.TYPE_RADIO, "other");
        phones.add(Phone.TYPE_OTHER, "other");
        phones.add(Phone.TYPE_CALLBACK, "other");
        labels.put(0, phones);

        IdNameRegistry emails = new IdNameRegistry();
        emails.current = resources.getString(R.string.add_contact_email);
        // Email.TYPE_MOBILE is labelled "other", and TYPE_CUSTOM gets the fixed word "custom"
        // rather than any user-typed label.
        emails.add(Email.TYPE_MOBILE, "other");
        emails.add(Email.TYPE_HOME, "home");
        emails.add(Email.TYPE_WORK, "work");
        emails.add(Email.TYPE_CUSTOM, "custom");
        emails.add(Email.TYPE_OTHER, "other");
        labels.put(1, emails);

        IdNameRegistry address = new IdNameRegistry();
        address.current = resources.getString(R.string.add_contact_address);
        address.add(StructuredPostal.TYPE_HOME, "home");
        address.add(StructuredPostal.TYPE_WORK, "work");
        address.add(StructuredPostal.TYPE_OTHER, "other");
        labels.put(3, address);

        IdNameRegistry ims = new IdNameRegistry();
        ims.current = resources.getString(R.string.add_contact_im);
        // Keys here are the ContactsContract messaging protocol constants, not type constants, and
        // each label is a localized string resource.
        ims.add(Im.PROTOCOL_QQ, resources.getString(R.string.im_tip_qq));
        ims.add(Im.PROTOCOL_MSN, resources.getString(R.string.im_tip_msn));
        ims.add(Im.PROTOCOL_SKYPE, resources.getString(R.string.im_tip_skype));
        ims.add(Im.PROTOCOL_GOOGLE_TALK, resources.getString(R.string.im_tip_gtalk));
        ims.add(Im.PROTOCOL_JABBER, resources.getString(R.string.im_tip_jabber));
        ims.add(Im.PROTOCOL_AIM, resources.getString(R.string.im_tip_aim));
        ims.add(Im.PROTOCOL_NETMEETING, resources.getString(R.string.im_tip_netmeeting));
        ims.add(Im.PROTOCOL_ICQ, resources.getString(R.string.im_tip_icq));
        ims.add(Im.PROTOCOL_YAHOO, resources.getString(R.string.im_tip_yahoo));
        ims.add(Im.PROTOCOL_CUSTOM, resources.getString(R.string.im_tip_custom));

        // Keys come from these puts, not from the order the tables are built: messaging is key 2
        // although it is built after addresses at key 3.
        labels.put(2, ims);

        IdNameRegistry date = new IdNameRegistry();
        date.current = resources.getString(R.string.add_contact_day_add);
        date.add(Event.TYPE_BIRTHDAY, resources.getString(R.string.event_tip_birthday));
        date.add(Event.TYPE_ANNIVERSARY, resources.getString(R.string.event_tip_aniversary));
        labels.put(5, date);

        return labels;
    }
}
