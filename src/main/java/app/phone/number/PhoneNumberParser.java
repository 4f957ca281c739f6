/*
 * Splits phone number strings into country code, area code and local part by asking the native
 * Jucore phone-number parser. It then reassembles those parts into display strings, full digit
 * strings or PSTNPhoneNumber records for calling. parseNumber is the core: toParsedString,
 * getCountryCodeText, getFullNumber and toPstnNumber all go through it, and they return null or
 * fall back when it rejects a number. The other methods are thin helpers: user-id lookups in
 * TelviVexTableOperation, pass-throughs to TelviVexSetter, and secretary alarms tracked per number
 * in PreferenceStore strings. The class holds no fields, so an instance can be created per call.
 */
package app.phone.number;

import android.content.Context;

import app.session.UserSession;
import app.contacts.ContactChecker;
import j.a.a.g.r0.pnsetting.TelviVexSetter;
import app.voicemail.audio.VoiceMailHelper;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import app.briveto.codec.PhoneNumberUtils;
import app.chat.secretary.SecretaryAlarms;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;

public class PhoneNumberParser {
    /**
     * parse the number passed in to get the country code, area code and local number
     *
     * @return null if number is invalid
     */
    public ParsedNumber parseNumber(String originNumber) {
        ParsedNumber parsedNumber = new ParsedNumber();
        // An empty input is rejected before the native parser is consulted.
        if (TextUtil.isEmpty(originNumber)) {
            return null;
        }
        short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(originNumber);
        // A zero country code from the native parser means no code was recognised, and the number
        // is rejected.
        if (countryCode == 0) {
            return null;
        } else {
            parsedNumber.countryCode = String.valueOf(countryCode);
        }
        // The country code is cut off by its digit count, so the input has to start with the
        // code's digits, with no '+' or spaces; e.g. "8613812345678" with code 86 leaves
        // "13812345678".
        String left = originNumber.substring(parsedNumber.countryCode.length());
        // Codes that PhoneNumberUtils.isSpainOrUk accepts go through IsValidNumber, which returns
        // an error code and an area code in a struct. Every other code goes through
        // IsValidMobileNumber, which returns them as result[0] and result[1].
        if (PhoneNumberUtils.isSpainOrUk(Integer.valueOf(parsedNumber.countryCode))) {
            IsValidNumberReturnValue value = Jucore.getInstance().getPhoneNumberParser().IsValidNumber(Short.valueOf(parsedNumber.countryCode), left);
            if (value == null || value.errCode != 0) {
                return null;
            } else {
                parsedNumber.areaCode = String.valueOf((int) value.areaCode);
                // The area code's decimal digits are removed from the front; if the parser
                // reported 138 for "13812345678", then "12345678" remains as the local number.
                left = left.substring(parsedNumber.areaCode.length());
                // When nothing follows the area code, localNumber stays null, which
                // toParsedString, getFullNumber and toPstnNumber turn into an empty string.
                if (TextUtil.isEmpty(left)) {
                    return parsedNumber;
                } else {
                    parsedNumber.localNumber = left;
                }
            }
        } else {
            long[] result = Jucore.getInstance().getPhoneNumberParser().IsValidMobileNumber(countryCode, left);
            // Any nonzero status in result[0] rejects the number.
            if (result[0] != 0) {
                return null;
            } else {
                parsedNumber.areaCode = String.valueOf((int) result[1]);
                left = left.substring(parsedNumber.areaCode.length());
                if (TextUtil.isEmpty(left)) {
                    return parsedNumber;
                } else {
                    parsedNumber.localNumber = left;
                }
            }
        }
        return parsedNumber;
    }

    /**
     * An empty number gives false without touching the table; otherwise the answer is whatever
     * resetGetNumberTime returns for the user id looked up from the number.
     */
    public boolean isValidNumber(String number) {
        if (TextUtil.isEmpty(number)) {
            return false;
        }
        String userId = TelviVexTableOperation.getUserIdByPhone(number);
        return TelviVexTableOperation.resetGetNumberTime(userId, number);
    }

    public String toParsedString(String originNumber) {
        ParsedNumber parsedNumber = parseNumber(originNumber);
        if (parsedNumber == null) {
            return null;
        } else {
            // Country and area code are joined with no separator and a bar marks the local part;
            // e.g. 86, 138 and 12345678 give "86138|12345678", and with no local part the string
            // ends in "|".
            return parsedNumber.countryCode + parsedNumber.areaCode + "|" + (parsedNumber.localNumber == null ? "" : parsedNumber.localNumber);
        }
    }

    /**
     * falls back to 1 or 86 when the parser finds no country code
     */
    public short getCountryCodeValue(String originNumber) {
        short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(originNumber);

        if (countryCode == 0) {
            // The same lookup is repeated once before the fallback rules apply.
            countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(originNumber);
        }
        if (countryCode == 0) {
            // A number starting with "86" cannot also start with "1", so the result is 86 exactly
            // when the text begins with "86" and 1 otherwise; "8613812345678" gives 86 and
            // "442071234567" gives 1.
            if ((originNumber.startsWith("1") && (originNumber.length() == 11)) || !originNumber.startsWith("86")) {
                countryCode = 1;
            } else {
                countryCode = 86;
            }
        }
        return countryCode;
    }

    /**
     * Returns the code as decimal text with no '+', or null when parseNumber rejects the number,
     * whereas getCountryCodeValue falls back instead.
     */
    public String getCountryCodeText(String originNumber) {
        ParsedNumber parsedNumber = parseNumber(originNumber);
        if (parsedNumber == null) {
            return null;
        } else {
            return parsedNumber.countryCode;
        }
    }

    public String getFullNumber(String originNumber) {
        ParsedNumber parsedNumber = parseNumber(originNumber);
        if (parsedNumber == null) {
            return null;
        } else {
            // Same join as toParsedString but without the bar.
            return parsedNumber.countryCode + parsedNumber.areaCode + (parsedNumber.localNumber == null ? "" : parsedNumber.localNumber);
        }
    }


    /**
     * Numbers of two characters or fewer are rejected without a lookup; otherwise the number
     * counts as usable when TelviVexTableOperation maps it to a non-empty user id.
     */
    public boolean isNumberUsable(String number) {
        if (number.length() <= 2) {
            return false;
        }
        String userId = TelviVexTableOperation.getUserIdByPhone(number);
        if (TextUtil.isEmpty(userId)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes straight through to TelviVexSetter and returns its result.
     */
    public boolean checkVoicemailFlags(boolean primaryFlag, boolean useVoicemail, String phoneNumber) {
        TelviVexSetter setter = new TelviVexSetter();
        boolean result = setter.setTelviVexFlag(primaryFlag, useVoicemail, phoneNumber);
        return result;
    }

    /**
     * Passes straight through to TelviVexSetter and returns its result.
     */
    public boolean checkCallSettings(boolean silentFlag, boolean suspendFlag, boolean callForwardFlag, boolean useVoicemail, String phoneNumber) {
        // TelviVexSetterImpl.syncPhoneContacts calls this after a successful sync and ignores the
        // result.
        TelviVexSetter setter = new TelviVexSetter();
        boolean result = setter.applyTelviVexFlags(silentFlag, suspendFlag, callForwardFlag, useVoicemail, phoneNumber);
        return result;
    }

    // schedules the secretary reminders for an incoming call to toNumber, once per number
    public void recordIncomingCall(String fromNumber,String toNumber,Context context){
        VoiceMailHelper voiceMailHelper = new VoiceMailHelper();
        // The two checks below are independent, so a disabled voicemail and an unknown caller can
        // each schedule an alarm for the same call.
        boolean isVoicemailEnable = voiceMailHelper.isVoicemailEnabled(toNumber);
        if(!isVoicemailEnable){
            String afterCallShowVoiceMail = PreferenceStore.getString2("SecretaryVoiceMailAfterImcomingCall",context);
            // The stored value is a plain concatenation of numbers with no separator, and contains
            // is a substring test, so a number already embedded in the stored text, e.g. "5550100"
            // inside "12125550100", counts as recorded and schedules nothing.
            if (!afterCallShowVoiceMail.contains(toNumber)) {
                // The alarm is scheduled before the number is appended and saved; the codes 111
                // and 112 are passed to SecretaryAlarms as given.
                SecretaryAlarms.scheduleVoiceMailAlarm(toNumber, 111);
                afterCallShowVoiceMail = afterCallShowVoiceMail + toNumber;
                PreferenceStore.putString2("SecretaryVoiceMailAfterImcomingCall",afterCallShowVoiceMail,context);
            }
        }
        // This branch keys on the caller, fromNumber, being absent from contacts, but records the
        // called number, toNumber, under its own preference key.
        boolean hasContact = ContactChecker.hasContact(fromNumber);
        if(!hasContact){
            String blackListForImcomingCall = PreferenceStore.getString2("SecretaryCallBlockAfterImcomingCall",context);
            if (!blackListForImcomingCall.contains(toNumber)) {
                SecretaryAlarms.scheduleVoiceMailAlarm(toNumber, 112);
                blackListForImcomingCall = blackListForImcomingCall + toNumber;
                PreferenceStore.putString2("SecretaryCallBlockAfterImcomingCall",blackListForImcomingCall,context);
            }
        }
    }


    public String stripFormatting(String phoneNumber) {
        if (TextUtil.isEmpty(phoneNumber)) {
            return "";
        }
        // E.g. "+1 (212) 555-0100" becomes "12125550100"; characters outside this set, such as ','
        // or letters other than p and P, pass through.
        return phoneNumber.replace(" ", "").replace("+", "").replace("-", "").replace("(", "").replace(")", "")
                .replace("*", "").replace("#", "").replace("p", "").replace("P", "");
    }

    public PSTNPhoneNumber toPstnNumber(String originNumber, String dstNumPrefix) {
        originNumber = stripFormatting(originNumber);
        // After stripping, numbers shorter than five characters get null and are never parsed.
        if (originNumber.length() < 5) {
            return null;
        }
        PSTNPhoneNumber pstnPhoneNumber = new PSTNPhoneNumber();
        PhoneNumberParser.ParsedNumber parsedNumber = parseNumber(originNumber);
        // The country code comes from the first available source: an explicit dstNumPrefix, then a
        // parsed code other than "0", then the phone code of the network country detected from the
        // app context.
        if (!TextUtil.isEmpty(dstNumPrefix))
            pstnPhoneNumber.countryCode = dstNumPrefix;
        else if (parsedNumber != null && !TextUtil.isEmpty(parsedNumber.countryCode) && !parsedNumber.countryCode.equals("0"))
            pstnPhoneNumber.countryCode = parsedNumber.countryCode;
        else
            pstnPhoneNumber.countryCode = PhoneCallUtil.detectNetworkCountry(UserSession.getInstance().getAppContext()).phoneCode;
        pstnPhoneNumber.destCode = pstnPhoneNumber.countryCode;
        // parseNumber sets areaCode on every non-null result, so the else branch runs only when
        // parsing failed. It then drops as many leading characters as the chosen country code has;
        // e.g. an unparsed "8613812345678" with network code "86" keeps "13812345678".
        if (parsedNumber != null && !TextUtil.isEmpty(parsedNumber.areaCode))
            pstnPhoneNumber.remainNum = parsedNumber.areaCode + (parsedNumber.localNumber == null ? "" : parsedNumber.localNumber);
        else {
            pstnPhoneNumber.remainNum = originNumber.substring(pstnPhoneNumber.countryCode.length());
        }
        // The PSTN type is written as 2 here, as in toPstnNumberWithCode.
        pstnPhoneNumber.enum_pstn_phone_type = 2;
        return pstnPhoneNumber;
    }

    /**
     * Returns null when fewer than five characters remain after stripping. With no dstCountryCode,
     * the code is taken from PhoneNumberUtils.getCountryCode.
     */
    public PSTNPhoneNumber toPstnNumberWithCode(String dstNumber, String dstCountryCode) {
        dstNumber = stripFormatting(dstNumber);
        if (dstNumber.length() < 5) {
            return null;
        }
        PSTNPhoneNumber pstnPhoneNumber = new PSTNPhoneNumber();
        if (!TextUtil.isEmpty(dstCountryCode)) {
            pstnPhoneNumber.countryCode = dstCountryCode;
        } else {
            // This is app.phone.PhoneNumberUtils, named in full because the imported
            // PhoneNumberUtils is the app.briveto.codec class.
            pstnPhoneNumber.countryCode = String.valueOf(app.phone.PhoneNumberUtils.getCountryCode(dstNumber));
        }
        pstnPhoneNumber.destCode = pstnPhoneNumber.countryCode;
        // The remainder skips as many characters as the country code has, which assumes dstNumber
        // begins with that code; "8613812345678" with "86" gives "13812345678".
        pstnPhoneNumber.remainNum = dstNumber.substring(pstnPhoneNumber.destCode.length());
        pstnPhoneNumber.enum_pstn_phone_type = 2;
        return pstnPhoneNumber;
    }

    /**
     * Plain holder filled only by parseNumber, and as a non-static inner class each instance is
     * tied to a PhoneNumberParser. countryCode and areaCode are decimal text of the native
     * parser's numbers, and localNumber is null when no digits follow the area code.
     */
    public class ParsedNumber {
        public String countryCode;
        public String areaCode;
        public String localNumber;
    }
}
