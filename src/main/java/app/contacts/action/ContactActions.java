/*
 * Turns a contact's phone number into a call or a text message. callPhone first passes the number
 * through keepDialChars. If the number is recognised, it asks TelviVexUtil to pick one of the
 * user's own lines ("query_min", type 2) and places the call through that line; otherwise it dials
 * through the SIM. sendSms picks a line with "query_text", type 3, and opens a chat from it. If
 * the number is not recognised and no calling-plan session is active, it instead offers a plain
 * SMS through a dialog.
 */
package app.contacts.action;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.billing3.CallingPlan;
import static app.phone.PhoneNumberUtils.isSpecialCountry;

import app.briveto.codec.PhoneNumberUtils;
import app.ui.dialog.MessageDialog;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class ContactActions {
    public static String TAG = "ContactsUtils";

    public static void callPhone(final Activity activity, String phone) {
        phone = PhoneNumberUtils.keepDialChars(phone);
        if (PhoneNumberUtils.isUsOrChinaNumber(phone) || PhoneNumberUtils.isValidAnyCountry(phone)) {
            // A null result means no line was picked, and the call is dropped without a message.
            final PhoneBean phoneBean =
                    TelviVexUtil.pickPhoneNumberByType(activity, "query_min",
                            2, phone, TAG);
            if (null != phoneBean) {
                // When isSpainOrUk accepts the line's country code and that code differs from the
                // region code parsed from the dialed number, an error toast is shown and nothing
                // is dialed.
                if (PhoneNumberUtils.isSpainOrUk(phoneBean.countryCode) &&
                        (phoneBean.countryCode != Integer.valueOf(PhoneNumberUtils.getRegionCode(phone)))) {
                    ToastUtils.showToast(activity,
                            activity.getResources().getString(R.string.contact_phone_number_error));
                    return;
                }
                // A leading 0 not followed by 01 is replaced with 86: "01012345678" becomes
                // "861012345678", while "0012025550100" is left as is.
                if (phone.startsWith("0")) {
                    if (!phone.startsWith("001")) {
                        phone = "86" + phone.substring(1, phone.length());
                    }
                }
                PhoneCallUtil.placeCall(phoneBean, activity, phone);
            }
        } else {
            // The same leading-zero rewrite is applied before dialing through the SIM.
            if (phone.startsWith("0")) {
                if (!phone.startsWith("001")) {
                    phone = "86" + phone.substring(1, phone.length());
                }
            }
            // With the SIM disabled the user only sees a toast and no call is made.
            if (PhoneCallUtil.simEnabled) {
                PhoneCallUtil.callNumber(activity, phone);
            } else {
                Toast.makeText(activity, R.string.contactsdetailshow_activity_unuse_SIM,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void sendSms(final Activity activity, final String phone) {
        // An active CallingPlan session lets the text go through a picked line even when neither
        // number check passes.
        if (PhoneNumberUtils.isSupportedNumber(phone) || PhoneNumberUtils.isValidAnyCountry(phone)
                || CallingPlan.isSessionActive()) {
            final PrivatePhoneItemOfMine privatePhoneItemOfMine =
                    TelviVexUtil.pickPhoneNumberByType(activity, "query_text",
                            3, phone, TAG);
            if (null != privatePhoneItemOfMine) {
                // The country-mismatch check is skipped for any country that isSpecialCountry
                // accepts.
                if (!isSpecialCountry(privatePhoneItemOfMine.countryCode) &&
                        PhoneNumberUtils.isSpainOrUk(privatePhoneItemOfMine.countryCode) &&
                        (privatePhoneItemOfMine.countryCode != Integer.valueOf(PhoneNumberUtils.getRegionCode(phone)))) {
                    ToastUtils.showToast(activity,
                            activity.getResources().getString(R.string.contact_phone_number_error));
                    return;
                }
                String strPludesoId = privatePhoneItemOfMine.phoneNumber;
                // If the picked line has no number, a plain SMS chat opens; otherwise a chat opens
                // from that line, using the Mc variant for special countries.
                if (TextUtil.isEmpty(strPludesoId)) {
                    PhoneCallUtil.openSmsChat(activity, phone);
                } else {
                    if (isSpecialCountry(privatePhoneItemOfMine.countryCode)) {
                        PhoneCallUtil.openVirtualChatMc(activity, phone,
                                strPludesoId, phone);
                    } else {
                        PhoneCallUtil.openVirtualChat(activity, phone,
                                strPludesoId, phone);
                    }
                }
            }
        } else {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.contact_send_sms_use_sim_number_tip);
            // The "yes" label sits on the negative button and opens the SMS chat; the positive
            // button, labelled "no", has no listener.
            dialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneCallUtil.openSmsChat(activity, phone);
                }
            });
            dialog.setPositiveButton(R.string.no, null);
            dialog.show();
        }
    }
}
