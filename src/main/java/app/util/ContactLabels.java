/*
 * Builds two lookup tables for contact data, each a map from an integer group key to an
 * IdNameRegistry filled through add(id, name). getPhoneLabels gives fixed English names: group 0
 * names the kinds of contact information, and group 1 names phone number types. getTipLabels gives
 * localized names from string resources. Its group keys 0, 1, 2, 3 and 5 match the ids that
 * getPhoneLabels gives to phonenumber, email, im, address and event, so a kind id from the first
 * table can pick a group in the second.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import j.a.a.g.model.IdNameRegistry;
import ws.cysano.burnerline.R;

public class ContactLabels {

	/**
	 * Returns a new map on every call: group 0 holds kind names with ids -1 through 6, and group 1
	 * holds phone type names. The outer map is a HashMap, so look groups up by key rather than
	 * relying on iteration order.
	 */
	public static Map<Integer, IdNameRegistry> getPhoneLabels(Context context) {
		Map<Integer, IdNameRegistry> result = new HashMap<Integer, IdNameRegistry>();
		Resources res = context.getResources();
		IdNameRegistry infoNames = new IdNameRegistry();
		infoNames.add(-1, "name");
		infoNames.add(0, "phonenumber");
		infoNames.add(1, "email");
		infoNames.add(2, "im");
		infoNames.add(3, "address");
		infoNames.add(4, "note");
		infoNames.add(5,"event");
		infoNames.add(6,"photo");
		result.put(0, infoNames);

		// These phone ids are a separate set from the phone tips in getTipLabels. Id 8 is "iPhone"
		// here but the callback tip there, so the two tables must not be swapped.
		IdNameRegistry phoneNames = new IdNameRegistry();
		phoneNames.add(2, "mobile");
		phoneNames.add(1, "home");
		phoneNames.add(3, "work");
		phoneNames.add(4, "fax");
		phoneNames.add(6, "pager");
		phoneNames.add(5, "fax_home");
		phoneNames.add(7, "other");
		phoneNames.add(8, "iPhone");	
		result.put(1, phoneNames);		
		return result;

	}
	/**
	 * Each group's current is set to the string shown for adding that kind of entry. No group is
	 * made for kind 4 (note) or 6 (photo), so get returns null for those keys.
	 */
	public static Map<Integer, IdNameRegistry> getTipLabels(Context context) {
		Map<Integer, IdNameRegistry> result = new HashMap<Integer, IdNameRegistry>();
		Resources res = context.getResources();
		IdNameRegistry phoneNumbers = new IdNameRegistry();
		phoneNumbers.current = res.getString(R.string.add_contact_phone);


		phoneNumbers.add(2, res.getString(R.string.number_tip_mobile));
		phoneNumbers.add(1, res.getString(R.string.number_tip_familyphone));
		phoneNumbers.add(3, res.getString(R.string.number_tip_workphone));
		phoneNumbers.add(4, res.getString(R.string.number_tip_workfax));
		phoneNumbers.add(5, res.getString(R.string.number_tip_familyfax));
		phoneNumbers.add(9, res.getString(R.string.number_tip_carphone));
		phoneNumbers.add(19, res.getString(R.string.number_tip_assistant));
		phoneNumbers.add(8, res.getString(R.string.number_tip_callback));
		phoneNumbers.add(10, res.getString(R.string.number_tip_companymain));
		phoneNumbers.add(6, res.getString(R.string.number_tip_pager));
		phoneNumbers.add(14, res.getString(R.string.number_tip_radio));
		phoneNumbers.add(7, res.getString(R.string.number_tip_otherphone));
		result.put(0, phoneNumbers);

		IdNameRegistry linkNumbers = new IdNameRegistry();
		linkNumbers.current = res.getString(R.string.add_contact_email);
		linkNumbers.add(4, res.getString(R.string.email_tip_email));
		linkNumbers.add(1, res.getString(R.string.email_tip_familyemail));
		linkNumbers.add(2, res.getString(R.string.email_tip_workemail));
		linkNumbers.add(0, res.getString(R.string.email_tip_ordinaryemail));
		linkNumbers.add(3, res.getString(R.string.email_tip_otheremail));
		result.put(1, linkNumbers);

		IdNameRegistry addressNumbers = new IdNameRegistry();
		addressNumbers.current = res.getString(R.string.add_contact_address);
		addressNumbers.add(1, res.getString(R.string.address_tip_familyaddress));
		addressNumbers.add(2, res.getString(R.string.address_tip_workaddress));
		addressNumbers.add(3, res.getString(R.string.address_tip_otheraddress));
		result.put(3, addressNumbers);

		IdNameRegistry chatNumbers = new IdNameRegistry();
		chatNumbers.current = res.getString(R.string.add_contact_im);
		chatNumbers.add(4, res.getString(R.string.im_tip_qq));
		chatNumbers.add(1, res.getString(R.string.im_tip_msn));
		chatNumbers.add(3, res.getString(R.string.im_tip_skype));
		chatNumbers.add(5, res.getString(R.string.im_tip_gtalk));
		chatNumbers.add(7, res.getString(R.string.im_tip_jabber));
		chatNumbers.add(0, res.getString(R.string.im_tip_aim));
		chatNumbers.add(8, res.getString(R.string.im_tip_netmeeting));
		chatNumbers.add(6, res.getString(R.string.im_tip_icq));
		chatNumbers.add(2, res.getString(R.string.im_tip_yahoo));
		// Id -1 marks the custom entry, outside the 0 to 8 range used by the named services.
		chatNumbers.add(-1, res.getString(R.string.im_tip_custom));
		result.put(2, chatNumbers);

		IdNameRegistry seqNumbers = new IdNameRegistry();
		seqNumbers.current = res.getString(R.string.add_contact_day_add);
		seqNumbers.add(3, res.getString(R.string.event_tip_birthday));
		seqNumbers.add(1, res.getString(R.string.event_tip_aniversary));
		result.put(5, seqNumbers);
		return result;
	}
	
}
