/*
 * Wraps libphonenumber so numbers with or without a leading '+' can be parsed, split into country
 * code and national number, and formatted. Most lookups go through parseAny, which first reads the
 * input as international by prefixing '+', then as local by prefixing the country code of the
 * detected network. parseRaw does the actual parse and turns every failure into null, which the
 * callers map to 0, "" or the input.
 */
package app.phone;

import android.content.Context;

import app.billing3.CallingPlan;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import ws.cysano.im.ui.KexinApp;

/**
 * Wrappers around PhoneNumberUtil parsing. An unparseable number yields null, 0 or "" instead of an
 * exception.
 */
public class PhoneNumberUtils {
    private static final String TAG = "MCPhoneNumberUtils";

    /**
     * Uses parseAny, so a local number gets the network country's code; getCountryCodeOf below
     * tries only the '+' form.
     */
    public static int getCountryCode(String numberStr) {
        Phonenumber.PhoneNumber number = parseNumber(numberStr);
        if (number != null) {
            return number.getCountryCode();
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 when the input cannot be read as an international number, with no local fallback.
     */
    public static int getCountryCodeOf(String numberStr) {
        Phonenumber.PhoneNumber number = parsePlus(numberStr);
        if (number != null) {
            return number.getCountryCode();
        } else {
            return 0;
        }
    }

    /**
     * country code and national number joined by '|', or "" when the number can't be parsed
     */
    public static String getSeparatedNumber(String numberStr) {
        Phonenumber.PhoneNumber number = parseAny(numberStr);
        if (number != null) {
            // Example: "+442071234567" gives "44|2071234567".
            return number.getCountryCode() + "|" + number.getNationalNumber();
        }
        return "";
    }

    /** The dialable country-code-and-number form of a multi-country number; see getFullNumber. */
    public static String getCountryCodeAndNumber(String numberStr) {
        return getFullNumber(numberStr);
    }

    /**
     * country code directly followed by the national number, or "" when the number can't be parsed
     */
    public static String getFullNumber(String numberStr) {
        Phonenumber.PhoneNumber number = parseAny(numberStr);
        if (number != null) {
            // Example: "+44 20 7123 4567" gives "442071234567", with no '+' in front.
            return number.getCountryCode() + String.valueOf(number.getNationalNumber());
        }
        return "";
    }

    public static Phonenumber.PhoneNumber parseNumber(String numberStr) {
        return parseAny(numberStr);
    }

    public static Phonenumber.PhoneNumber parseLocal(String localStr) {
        return parseRaw(PhoneNumberUtils.addPlusWithCountryCode(localStr));
    }

    public static Phonenumber.PhoneNumber parsePlus(String withPlusStr) {
        return parseRaw(PhoneNumberUtils.addPlus(withPlusStr));
    }

    public static Phonenumber.PhoneNumber parseRaw(final String number) {
        if (!TextUtil.isEmpty(number)) {
            Context context = KexinApp.getInstance();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Region "ZZ" means unknown region, so only input carrying '+' and a country code
                // can parse; other input throws and ends up as null.
                return phoneUtil.parse(number, "ZZ");
            } catch (Exception e) {
                Logger.logInfo(TAG, e.getMessage());
            }
        }

        return null;
    }

    public static Phonenumber.PhoneNumber parseAny(String anyNumber) {
        // firstly let's add '+'
        Phonenumber.PhoneNumber number = parsePlus(anyNumber);

        // if failed let's assume it is a local number, just add country prefix
        if (number == null) {
            // Reached only when the '+' form fails to parse, for example when its leading digits
            // form no country code.
            number = parseLocal(anyNumber);
        }

        return number;
    }

    public static String addPlus(String withPlusStr) {
        String result = withPlusStr;
        // Empty input, and input that already starts with '+', come back unchanged.
        if (!TextUtil.isEmpty(result) && !result.startsWith("+")) {
            result = new StringBuffer().append("+").append(result).toString();
            return result;
        }

        return result;
    }

    public static String addPlusWithCountryCode(String localStr) {
        String result = localStr;
        if (!TextUtil.isEmpty(result) && !result.startsWith("+")) {
            Context context = KexinApp.getInstance();
            // For example, "4155550100" with a detected phone code of 1 becomes "+14155550100".
            result = new StringBuffer().append("+").append(PhoneCallUtil.detectNetworkCountry(context).phoneCode).append(result).toString();
            return result;
        }

        return result;
    }

    /**
     * format plus phone number to international format number
     */
    public static String formatInternational(String number) {
        final Phonenumber.PhoneNumber phoneNumber = parseAny(number);
        if (phoneNumber != null) {
            Context context = KexinApp.getInstance();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                // Builds "+<code> <national>", for example "+44 2071234567", rather than the
                // library's grouped format; unparseable input is returned as given.
                return new StringBuffer().append("+").append(phoneNumber.getCountryCode()).append(" ").append(phoneNumber.getNationalNumber()).toString();
            } catch (Exception e) {
                Logger.logInfo(TAG, e.getMessage());
                return number;
            }
        }

        return number;
    }

    /**
     * check if a local phone number is a valid one
     *
     * @param localString - the number
     */
    public static boolean isValidWithPrefix(String localString, String prefix) {
        // The prefix is joined in front with no separator, so prefix "44" and "2071234567" are
        // parsed as "+442071234567"; the result only reports whether parsing succeeded.
        return parsePlus(new StringBuffer().append(prefix).append(localString).toString()) != null;
    }

    public static boolean isValidLength(String localString) {
        if (TextUtil.isEmpty(localString)) {
            return false;
        }

        String trimStr = localString.trim();
        int len = trimStr.length();
        // A trimmed length below 5, such as "1234", counts as too short; the characters themselves
        // are not checked.
        if (len < 5) {
            return false;
        }
        return true;
    }

    /**
     * @return true if allowed otherwise false
     */
    public static boolean isSpecialCountry(int countryCode) {
        return CallingPlan.containsCode(countryCode);
    }

    public static boolean isAllowedCountry(int countryCode) {
        return false;
    }

    public static String stripPrefix(String number, String prefix) {
        if (!TextUtil.isEmpty(number)
                && !TextUtil.isEmpty(prefix)
                && number.startsWith(prefix)) {
            try {
                // For example, prefix "+1" on "+14155550100" leaves "4155550100"; a number without
                // the prefix is returned unchanged.
                number = number.substring(prefix.length());
            } catch (Exception e) {
                // ignore
            }
        }

        return number;
    }
}
