/*
 * Static helpers that start calls, SMS and chat screens, and that resolve a Country from the SIM,
 * the network or the locale. Call entry points share one pattern: checkAndRequest gates the
 * action, and when it returns false the method stops and its onAllowed callback later re-invokes
 * it with the same arguments. dialNormalized cleans a typed number, picks a PhoneBean through
 * TelviVexUtil and hands off to placeCall. placeCall either calls through the SIM via callNumber
 * or splits the number into a country code and a national part for PrivateCallActivity. Each
 * country lookup parses the raw country_code resource again.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.billing3.CallingPlan;
import j.a.a.g.model.Country;
import app.notification.push.AddressFormatter;
import app.permission.PermissionManager;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.briveto.codec.PhoneNumberUtils;
import com.google.i18n.phonenumbers.Phonenumber;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;

public class PhoneCallUtil {

    /**
     * Whether the device SIM may be used for calls: selectSimForCall forwards it as "is_show_sim",
     * and placeCall refuses SIM calls with a toast when it is false. No method in this class
     * assigns it.
     */
    public static boolean simEnabled;

    /**
     * Places a carrier call with ACTION_CALL, which needs CALL_PHONE; a denial drops the call
     * silently.
     */
    public static void callNumber(final Activity activity, final String number) {
        String[] perms = {Manifest.permission.CALL_PHONE};
        if (!PermissionManager.getInstance().checkAndRequest("CallPhoneUtil", "phone", true, perms, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                callNumber(activity, number);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {
            }
        }, activity)) {
            return;
        }
        Uri uri = Uri.parse("tel:" + number);
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        activity.startActivity(intent);
    }

    /**
     * Reduces the input to dialable characters and continues only for numbers PhoneNumberUtils
     * accepts; nothing happens when no PhoneBean is picked.
     */
    public static void dialNormalized(String to, Activity activity) {
        String normalized = PhoneNumberUtils.keepDialChars(to);
        if (PhoneNumberUtils.isUsOrChinaNumber(normalized) || PhoneNumberUtils.isValidAnyCountry(normalized)) {
            PhoneBean phoneBean = TelviVexUtil.pickPhoneNumberByType(activity, "query_min", 2, normalized, "commonCall");
            if (phoneBean != null) {
                String s;
                // Continues unless the chosen line is a Spain or UK number whose country code
                // differs from the dialed number's region code; that mismatch gets an error toast
                // instead.
                if (!PhoneNumberUtils.isSpainOrUk(phoneBean.countryCode) || phoneBean.countryCode == Integer.valueOf(PhoneNumberUtils.getRegionCode(normalized))) {
                    // a leading trunk "0" (but not the "001" prefix) is replaced by the China code
                    if (normalized.startsWith("0") && !normalized.startsWith("001")) {
                        // Example: "013812345678" becomes "8613812345678", while "0012125550123"
                        // is dialed unchanged.
                        normalized = normalized.substring(1, normalized.length());
                        normalized = "86" + normalized;
                        s = normalized;
                    } else {
                        s = normalized;
                    }
                    placeCall(phoneBean, activity, s);
                } else {
                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.contact_phone_number_error));
                }
            }
        }
    }

    /**
     * Starts a VoIP call to a known Friend; storage and microphone permissions are requested
     * together, and a null friend returns before any request.
     */
    public static void callFriend(final Activity activity, final Friend friend, final String name) {
        if (friend == null) {
            return;
        }
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (!PermissionManager.getInstance().checkAndRequest("CallVoipPhoneUtil", "microphone", true, perms, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                callFriend(activity, friend, name);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {

            }
        }, activity)) {
            return;
        }
        Intent intent = new Intent(activity, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("friend", friend);
        intent.putExtra("name", name);
        intent.putExtra("friendKId", friend.kID);
        activity.startActivity(intent);
    }

    /**
     * Same flow as callFriend but passes only a display name, so CallActivity receives no "friend"
     * or "friendKId" extras.
     */
    public static void callByName(final Activity activity, final String name) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (!PermissionManager.getInstance().checkAndRequest("CallVoipPhoneUtil", "microphone", true, perms, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                callByName(activity, name);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {
            }
        }, activity)) {
            return;
        }
        Intent intent = new Intent(activity, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * For a supported number, lists the user's lines for countryCode and opens a chooser whose
     * result returns to the activity under requestCode; with no lines it offers a restore flow. An
     * unsupported number gets a yes/no dialog that opens an SMS chat to phone on yes.
     */
    public static void selectSimForCall(int countryCode, String from, int requestCode, final String phone, final Activity activity) {
        if (PhoneNumberUtils.isSupportedNumber(phone)) {
            ArrayList<PhoneBean> phoneBeans = TelviVexTableOperation.getAllPhoneBeansForUser(countryCode + "", "query_text");
            int phoneListSize = phoneBeans.size();
            if (phoneListSize >= 1) {
                Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("from", from);
                intent.putExtra("title", "query_text");
                intent.putParcelableArrayListExtra("phone_list", phoneBeans);
                intent.putExtra("is_show_sim", simEnabled);
                activity.startActivityForResult(intent, requestCode);
            } else if (phoneListSize == 0) {
                PremiumDialogs.showRestoreDialog(activity, new app.refresh.Refreshable() {
                    @Override
                    public void refresh() {
                        activity.startActivity(new Intent(activity, ws.cysano.im.ui.telvivex.PrivateRestoreActivity.class));
                    }
                });
            }
        } else {
            final MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setTitle(R.string.info);
            messageDialog.setMessage(R.string.contact_send_sms_use_sim_number_tip);
            messageDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSmsChat(activity, phone);
                }
            });
            messageDialog.setNegativeButton(R.string.no, null);
            messageDialog.show();
        }
    }

    /**
     * Code 0, a failed parse or no matching entry all yield null. Matching compares strings, so 1
     * matches only a phoneCode of exactly "1".
     */
    public static Country findCountryByCode(Context context, int countryCode) {
        List<Country> countryList = CountryXmlParser.parseCountries(context.getResources().openRawResource(R.raw.country_code));
        if (countryList == null) {
            return null;
        }
        if (countryCode == 0) {
            return null;
        }
        Country country = null;
        for (Country candidate : countryList) {
            if (candidate.phoneCode.equals(String.valueOf(countryCode))) {
                country = candidate;
                break;
            }
        }
        return country;
    }

    /**
     * Only the input is upper-cased: "us" becomes "US" before it is compared with domainName,
     * which must already be upper case in the table. A null input returns null.
     */
    public static Country findCountryByIso(Context context, String countryIso) {
        List<Country> countryList = CountryXmlParser.parseCountries(context.getResources().openRawResource(R.raw.country_code));
        if (countryList == null || countryIso == null) {
            return null;
        }
        Country country = null;
        for (Country candidate : countryList) {
            countryIso = countryIso.toUpperCase();
            if (countryIso.equals(candidate.domainName)) {
                country = candidate;
                break;
            }
        }
        return country;
    }

    /**
     * Matches on Country.id rather than on phoneCode as findCountryByCode does. Returns
     * englishName, or "" when nothing matches, the code is 0 or parsing fails.
     */
    public static String getCountryNameByCode(Context context, int countryCode) {
        List<Country> countryList = CountryXmlParser.parseCountries(context.getResources().openRawResource(R.raw.country_code));
        if (countryList == null) {
            return "";
        }
        if (countryCode == 0) {
            return "";
        }
        String countryName = "";
        for (Country country : countryList) {
            if (country.id == countryCode) {
                countryName = country.englishName;
                break;
            }
        }
        return countryName;
    }

    /**
     * Tries the SIM country only when the SIM is ready, then the locale country, then CN for a
     * "zh" app language or US otherwise. Unlike detectNetworkCountry it never returns null,
     * because it builds a bare Country from the ISO code when the table lacks it.
     */
    public static Country detectSimCountry(Context context) {
        Country country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String countryIso = tm.getSimCountryIso();
            country = findCountryByIso(context, countryIso);
            if (country != null)
                return country;
        }

        String localCountry = context.getResources().getConfiguration().locale.getCountry();
        if (!TextUtil.isEmpty(localCountry)) {
            country = findCountryByIso(context, localCountry);
            if (country != null)
                return country;
        }

        if ("zh".equals(AppStateUtil.getLanguage2())) {
            country = findCountryByIso(context, "CN");
            if (country == null)
                country = new Country("CN");
        } else {
            country = findCountryByIso(context, "US");
            if (country == null)
                country = new Country("US");
        }

        return country;
    }

    /**
     * Tries the network's registered country first, then the SIM country when ready, then the
     * locale, then CN or US. The last lookup returns null if the table lacks that code, and
     * DeviceInfoJson handles that case.
     */
    public static Country detectNetworkCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountry = tm.getNetworkCountryIso();
        if (!TextUtil.isEmpty(networkCountry)) {
            Country country = findCountryByIso(context, networkCountry);
            if (country != null)
                return country;
        }

        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            Country country = findCountryByIso(context, tm.getSimCountryIso());
            if (country != null)
                return country;
        }

        String localCountry = context.getResources().getConfiguration().locale.getCountry();
        if (!TextUtil.isEmpty(localCountry)) {
            Country country = findCountryByIso(context, localCountry);
            if (country != null)
                return country;
        }

        if ("zh".equals(AppStateUtil.getLanguage2())) {
            return findCountryByIso(context, "CN");
        } else {
            return findCountryByIso(context, "US");
        }
    }

    /**
     * Returns the line-1 number only when READ_PHONE_STATE is already granted; otherwise it
     * returns "", and the result of the onAllowed retry is discarded. If getLine1Number throws, ""
     * comes back; if it returns null, null comes back.
     */
    public static String getPhoneNumber(final Activity activity) {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (!PermissionManager.getInstance().checkAndRequest("GetPhoneNumberPhoneUtil", "phone", true, perms, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                getPhoneNumber(activity);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {

            }
        }, activity)) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = "";
        try {
            phoneNumber = telephonyManager.getLine1Number();
        } catch (Exception ex) {
        }
        return phoneNumber;
    }

    /**
     * Reads the stored "domainName" setting; nothing is read from the device.
     */
    public static String getDomainName(Context context) {
        return SettingTable.getStringSetting("domainName", context);
    }

    /**
     * Any state other than SIM_STATE_READY counts as not ready and is logged with its numeric
     * value.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        Logger.logInfo("getSIMState", "state = " + tm.getSimState());
        return false;
    }

    /**
     * True only for a stored phoneCode of exactly "1" or "86"; equals is called on the setting, so
     * getStringSetting must not return null.
     */
    public static boolean isMainlandOrUsCode(Context context) {
        String countryCode;
        countryCode = SettingTable.getStringSetting("phoneCode", context);
        return countryCode.equals("1") || countryCode.equals("86");
    }

    /**
     * Final step of a call: SIM-tagged lines go to callNumber, and other lines open
     * PrivateCallActivity with the number split into a target country code and a national part.
     */
    public static void placeCall(final PhoneBean bean, final Activity activity, final String number) {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (!PermissionManager.getInstance().checkAndRequest("PrivateDailPhoneUtil", "microphone", true, perms, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                placeCall(bean, activity, number);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {
            }
        }, activity)) {
            return;
        }
        // Beans tagged "is_show_sim" go to a carrier call through callNumber, gated on simEnabled,
        // and never reach PrivateCallActivity.
        if (!TextUtil.isEmpty(bean.filterString) && bean.filterString.equals("is_show_sim")) {
            if (simEnabled) {
                callNumber(activity, number);
            } else {
                Toast.makeText(activity, R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (TelviVexUtil.checkNetworkAvailable(activity)) {
            return;
        }

        Intent intent = new Intent(activity, PrivateCallActivity.class);
        String targetCountryCode = null;
        String phone = number;
        // For codes in CallingPlan the number is parsed instead; a result with country code 1 and
        // national number 2125550123 gives target "1" and phone "2125550123". A parse failure
        // shows an error toast and stops.
        if (CallingPlan.containsCode(bean.countryCode)) {
            Phonenumber.PhoneNumber phoneNumberInfo = app.phone.PhoneNumberUtils.parseAny(phone);
            if (phoneNumberInfo == null) {
                Toast.makeText(activity, R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
                return;
            }
            targetCountryCode = String.valueOf(phoneNumberInfo.getCountryCode());
            phone = String.valueOf(phoneNumberInfo.getNationalNumber());
        } else {
            // split a known country prefix off the number, defaulting to China
            targetCountryCode = "86";
            // Prefixes are checked in this order, so both "86..." and "+86..." map to 86, while 1
            // is recognized only as "+1". For example "447700900123" gives target "44" and phone
            // "7700900123".
            if (phone.startsWith("86")) {
                phone = phone.substring(2, phone.length()).trim();
            } else if (phone.startsWith("+86")) {
                phone = phone.substring(3, phone.length()).trim();
            } else if (phone.startsWith("+1")) {
                targetCountryCode = "1";
                phone = phone.substring(2, phone.length()).trim();
            } else if (phone.startsWith("44")) {
                targetCountryCode = "44";
                phone = phone.substring(2, phone.length()).trim();
            } else if (phone.startsWith("52")) {
                targetCountryCode = "52";
                phone = phone.substring(2, phone.length()).trim();
            } else if (phone.startsWith("31")) {
                targetCountryCode = "31";
                phone = phone.substring(2, phone.length()).trim();
            } else if (phone.startsWith("34")) {
                targetCountryCode = "34";
                phone = phone.substring(2, phone.length()).trim();
            } else if (phone.startsWith("46")) {
                targetCountryCode = "46";
                phone = phone.substring(2, phone.length()).trim();
            } else {
                // Otherwise the code comes from the number's region, or from the line's own code
                // when that is empty. The code is stripped only when the number literally begins
                // with it.
                targetCountryCode = PhoneNumberUtils.getRegionCode(phone);
                if (TextUtil.isEmpty(targetCountryCode)) {
                    targetCountryCode = bean.countryCode + "";
                }
                if (phone.startsWith(targetCountryCode)) {
                    phone = phone.substring(targetCountryCode.length(), phone.length()).trim();
                }
            }
            // Spain or UK lines may call only their own country, and other lines may not call
            // Spain or UK. Integer.valueOf throws if targetCountryCode is not numeric.
            if (PhoneNumberUtils.isSpainOrUk(bean.countryCode) && bean.countryCode != Integer.valueOf(targetCountryCode)) {
                Toast.makeText(activity, R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!PhoneNumberUtils.isSpainOrUk(bean.countryCode) && PhoneNumberUtils.isSpainOrUk(Integer.valueOf(targetCountryCode))) {
                Toast.makeText(activity, R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The extras carry the rejoined number, e.g. "86" + "13812345678" = "8613812345678", plus
        // the caller line's country code and number.
        intent.putExtra("phoneNumber", targetCountryCode + phone);
        intent.putExtra("targetCountryCode", targetCountryCode);
        intent.putExtra("localCountryCode", String.valueOf(bean.countryCode));
        intent.putExtra("localNumber", bean.phoneNumber);
        activity.startActivity(intent);
    }

    /**
     * Sends through the default SmsManager with an "SMS_DELIVERED" sent-status broadcast carrying
     * messageId; no delivery intent is passed.
     */
    public static void sendSms(String dest, String msg, long messageId, Context context) {
        SmsManager smsManager = SmsManager.getDefault();

        String destaddr = dest;

        Intent senItent = new Intent("SMS_DELIVERED");
        // The request-code fold equals Long.hashCode: 5 stays 5, and 4294967296 folds to 1.
        senItent.putExtra("id", messageId);
        // The request code is derived from messageId, so each message keeps its own pending
        // intent and only a resend of the same messageId replaces it.
        PendingIntent sentPI = TelviVexUtil.getBroadcastPendingIntent(context, (int) (messageId ^ (messageId >>> 32)), senItent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Texts over 70 characters are split by divideMessage and each part is sent with the same
        // sentPI, so the broadcast can fire once per part. A part that fails is logged and the
        // remaining parts are still sent.
        if (msg.length() > 70) {
            List<String> messages = smsManager.divideMessage(msg);
            for (String message : messages) {
                try {
                    smsManager.sendTextMessage(destaddr, null, message, sentPI, null);
                } catch (IllegalArgumentException e) {
                    Logger.logInfo("SmsManager", "send long sms msg FAILED!");
                }
            }
        } else {
            try {
                smsManager.sendTextMessage(destaddr, null, msg, sentPI, null);
            } catch (IllegalArgumentException e) {
                Logger.logInfo("SmsManager", "send short sms msg FAILED!");
            }
        }
    }

    /**
     * Builds a plain-text email whose body lists OS version, app version with
     * UserSession.defaultCode appended, model, an empty device id, carrier, network type and
     * language before the user's text, then opens a chooser.
     */
    public static void sendFeedbackEmail(String[] recipient, String subject, String body, Context context) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();


        String carrierName;
        String deviceId;
        String networkType;

        deviceId = "";
        if (activeNetworkInfo != null) {
            networkType = activeNetworkInfo.getTypeName();
        } else {
            networkType = "";
        }
        StringBuffer sendBody = new StringBuffer();
        String sysVersion = android.os.Build.VERSION.RELEASE;
        String appVersion = AddressFormatter.getVersionName(context) + "." + UserSession.defaultCode;
        String model = android.os.Build.MODEL;

        PermissionManager.isPermissionDenied(UserSession.getInstance().getAppContext(), Manifest.permission.READ_PHONE_STATE);
        carrierName = telephonyManager.getSimOperatorName();
        // When the SIM reports no operator name, a few fixed operator codes map to fixed
        // carrier-name strings. Any other code leaves carrierName unchanged, and a null value
        // prints as "null" in the body.
        if (carrierName == null || "".equals(carrierName)) {
            String operator = telephonyManager.getSimOperator();
            if (operator != null) {
                if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                    carrierName = "中国移动";
                }
                if (operator.equals("46001")) {
                    carrierName = "中国联通";
                }
                if (operator.equals("46003")) {
                    carrierName = "中国电信";
                }

            }
        }
        String language = Locale.getDefault().getLanguage();
        sendBody.append(context.getResources().getString(R.string.feedback_system_version)).append(" " + sysVersion).append("\r\n");
        sendBody.append(context.getResources().getString(R.string.feedback_app_version)).append(" " + appVersion).append("\r\n");
        sendBody.append(context.getResources().getString(R.string.feedback_model)).append(" " + model).append("\r\n");
        sendBody.append(context.getResources().getString(R.string.feedback_device_id)).append(" " + deviceId).append("\r\n");
        sendBody.append(context.getResources().getString(R.string.feedback_service_provider)).append(" " + carrierName).append("\r\n");
        sendBody.append(context.getResources().getString(R.string.feedback_data_network)).append(" " + networkType).append("\r\n");
        sendBody.append(context.getResources().getString(R.string.feedback_language)).append(" " + language).append("\r\n");
        // The feedback type line, whose value is always empty, is added only when isVaultPackage
        // returns false.
        if (!AppInstallUtil.isVaultPackage(context)) {
            sendBody.append(context.getResources().getString(R.string.feedback_type)).append(" " + "").append("\r\n");
        }
        sendBody.append(context.getResources().getString(R.string.feedback_title)).append(" " + body);

        intent.putExtra(Intent.EXTRA_EMAIL, recipient);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, sendBody.toString());
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.send)));
    }

    /**
     * Opens the SMS composer prefilled through the "sms_body" extra; failures such as no app
     * handling the intent are logged with the exception's cause.
     */
    public static void openSmsComposer(String phone, String message, Activity activity) {
        String uriString = "smsto:" + phone;
        try {
            Uri smsUri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.putExtra("sms_body", message);
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.logError("sendMessage", "exception:" + e.getCause());
        }
    }

    /**
     * Joins the numbers as "smsto:a;b;" and drops the last character, giving "smsto:a;b". With an
     * empty list the dropped character is the colon, which leaves "smsto".
     */
    public static void sendGroupSms(Context context, List<String> phoneList, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("smsto:");
        for (String phone : phoneList) {
            sb.append(phone).append(";");
        }
        String phoneString = sb.toString();

        Uri uri = Uri.parse(phoneString.substring(0, phoneString.length() - 1));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    /**
     * An empty phone does nothing; otherwise the SMS app opens for that number with no body.
     */
    public static void openSmsApp(Context context, String phone) {
        if (TextUtil.isEmpty(phone))
            return;
        try {
            String uriString = "smsto:" + phone;
            Uri smsUri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.logError("sms", "exception:" + e.getCause());
        }
    }

    /**
     * Opens a chat with groupType 0, with the group id passed as a decimal string.
     */
    public static void openGroupChat(Context context, long groupId) {
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", groupId + "");
        intent.putExtra("from", false);
        context.startActivity(intent);
    }

    /**
     * From KitKat on, the system SMS app handles the conversation. Earlier builds open an in-app
     * chat with groupType 9 keyed by the number's digits, and do nothing when no digits remain.
     */
    public static void openSmsChat(Context context, String phone) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            openSmsApp(context, phone);
        } else {
            String phoneStripped = PhoneNumberHelper.extractDigits(phone);
            if (TextUtil.isEmpty(phoneStripped))
                return;
            Intent intent = new Intent(context, ChatListViewActivity.class);
            intent.putExtra("groupType", 9);
            intent.putExtra("groupId", phoneStripped);
            intent.putExtra("from", false);
            context.startActivity(intent);
        }
    }

    /**
     * Same split as openSmsChat, but the invite text is prefilled in the composer or passed as
     * "inviteString" to the in-app chat.
     */
    public static void sendInvite(Activity activity, String phone, String inviteString) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            openSmsComposer(phone, inviteString, activity);
        } else {
            String phoneStripped = PhoneNumberHelper.extractDigits(phone);
            if (TextUtil.isEmpty(phoneStripped))
                return;
            Intent intent = new Intent(activity, ChatListViewActivity.class);
            intent.putExtra("groupType", 9);
            intent.putExtra("groupId", phoneStripped);
            intent.putExtra("from", false);
            intent.putExtra("inviteString", inviteString);
            activity.startActivity(intent);
        }
    }

    /**
     * Opens a virtual-number chat (groupType 10) keyed by the contact number in E.164 form.
     * myBriveTo must be a decimal that fits a long, or Long.parseLong throws.
     */
    public static void openVirtualChat(Context context, String contactBriveTo, String myBriveTo, String contactBriveToName) {
        // "from" is false here, as in every ChatListViewActivity launch in this class.
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", PhoneNumberUtils.toE164(contactBriveTo));
        intent.putExtra("myBriveTo", Long.parseLong(myBriveTo));
        intent.putExtra("contactBriveToName", contactBriveToName);
        context.startActivity(intent);
    }

    /**
     * Unlike openVirtualChat, groupId is contactBriveTo unconverted and "mcNumber" is set to true;
     * myBriveTo must still parse as a long.
     */
    public static void openVirtualChatMc(Context context, String contactBriveTo, String myBriveTo, String contactBriveToName) {
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", contactBriveTo);
        intent.putExtra("myBriveTo", Long.parseLong(myBriveTo));
        intent.putExtra("contactBriveToName", contactBriveToName);
        intent.putExtra("mcNumber", true);
        context.startActivity(intent);
    }

    /**
     * Canonicalizes the number for groupId and builds the display name from that canonical form
     * with formatDisplay; myBriveTo must parse as a long.
     */
    public static void openVirtualChatByNumber(Context context, String contactCanonicalNumber, String myBriveTo, String contactBriveToName) {
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        String contactBriveTo = PhoneNumberUtils.toCanonicalNumber(contactCanonicalNumber);
        intent.putExtra("groupId", contactBriveTo);
        intent.putExtra("myBriveTo", Long.parseLong(myBriveTo));
        intent.putExtra("contactBriveToName", PhoneNumberUtils.formatDisplay(contactBriveTo));
        context.startActivity(intent);
    }
}
