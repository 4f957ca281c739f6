/*
 * Declares the phone operations an implementer provides: binding, unbinding, updating and enabling
 * a phone, and syncing contact filter entries. Each reports success as a boolean against a
 * PhoneBean.
 */
package app.phone.number;

import java.util.ArrayList;

import j.a.a.g.r0.filter.entry.FilterEntry;
import ws.cysano.im.telvivex.bean.PhoneBean;

public interface PhoneBeanHandler {
	/**
	 * @param countryCode 国家码
	 * @param phoneNumber 电话号码
	 */
	public boolean bindPhone(int opType, int countryCode, String phoneNumber, PhoneBean pb);

	public boolean syncPhoneContacts(PhoneBean phone, ArrayList<FilterEntry> addList,
			ArrayList<FilterEntry> deleteList, int beforeSync, boolean isImsi);

	public boolean unbindPhone(int opType, PhoneBean pb);

	public boolean updatePhone(int opType, String smsCode, PhoneBean pb);

	public boolean setPhoneEnabled(boolean enabled, PhoneBean pb);
}
