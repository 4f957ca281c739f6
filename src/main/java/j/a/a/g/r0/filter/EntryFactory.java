/*
 * Turns a raw number into a black-list FilterEntry owned by the given number, or returns null when
 * the input is empty or fails validation. The Jucore phone parser detects a leading country code,
 * and the SIM country's code is used when it finds none. Any matching prefix is stripped, and the
 * parser then checks the local part. Short codes skip that check and are stored unchanged.
 */
package j.a.a.g.r0.filter;

import j.a.a.g.r0.filter.entry.FilterEntry;
import app.session.UserSession;
import j.a.a.g.model.Country;
import app.briveto.codec.PhoneNumberUtils;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;

public class EntryFactory {

    public FilterEntry createEntry(String rawNumber, String owner) {
        Country selectedCountry = PhoneCallUtil.detectSimCountry(UserSession.getInstance()
                .getAppContext());
        if (TextUtil.isEmpty(rawNumber)) {
            return null;
        }
        Short detectedCountryCode = Jucore.getInstance().getPhoneNumberParser()
                .GetCountryCode(rawNumber);
        String countryDigits;
        // A result of 0 or less means no code was found, so the SIM country's code string is used
        // and parsed back into a Short for IsValidNumber.
        if (detectedCountryCode > 0) {
            countryDigits = String.valueOf(detectedCountryCode);
        } else {
            countryDigits = selectedCountry.phoneCode;
            detectedCountryCode = Short.parseShort(countryDigits);
        }
        String localNumber;
        // Example: with countryDigits "1", the input "+12025550100" fails the bare test and
        // matches the "+" form, giving "2025550100". Input carrying neither prefix is kept whole.
        if (rawNumber.startsWith(countryDigits)) {
            localNumber = rawNumber.substring(countryDigits.length());
        } else if (rawNumber.startsWith("+" + countryDigits)) {
            localNumber = rawNumber.substring(countryDigits.length() + 1);
        } else {
            localNumber = rawNumber;
        }
        // Tested on the raw input, so a short code keeps any prefix and is given country code "1".
        if (PhoneNumberUtils.isShortCode(rawNumber)) {
            FilterEntry entry = new FilterEntry();
            entry.setPhoneNumber(owner);
            entry.setCountryCode("1");
            entry.setSpecifyPhoneNumber(rawNumber);
            entry.setSpecifyPhoneNumberName("");
            entry.setListType(2);
            entry.setStatus(1);
            return entry;
        }
        IsValidNumberReturnValue validation = Jucore.getInstance().getPhoneNumberParser()
                .IsValidNumber(detectedCountryCode, localNumber);
        if (validation != null && validation.errCode == 0) {
            // The stored number has no "+": "1" and "2025550100" give "12025550100".
            String fullNumber = countryDigits + localNumber;
            FilterEntry filterEntry = new FilterEntry();
            filterEntry.setPhoneNumber(owner);
            filterEntry.setCountryCode(countryDigits);
            filterEntry.setSpecifyPhoneNumber(fullNumber);
            filterEntry.setSpecifyPhoneNumberName("");
            filterEntry.setListType(2);
            filterEntry.setStatus(1);
            return filterEntry;
        }
        return null;
    }
}
