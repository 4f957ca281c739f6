/*
 * Shows dialogs and starts the screens that lead a user to get, renew or choose a private number.
 * checkNumberAndPrompt is a gate that either returns true or sends the user to region selection or
 * a renew page. Each dialog helper builds a CustomDialog whose positive button starts the next
 * activity and then dismisses. startRenewPackage looks up the active number and its call plan to
 * open the matching package screen with renewal extras.
 */
package app.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.analytics.DtAnalytics;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.telvivex.db.TelviVexTableOperation;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.dialog.CustomDialog;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;
import ws.cysano.im.ui.telvivex.PrivateMultiCountrySelectPackageActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPackageActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.im.ui.subs.RenewPageActivity;

public class TelviVexDialogs {

    /**
     * returns true when a usable private number exists, otherwise leads the user on and returns false
     */
    public static boolean checkNumberAndPrompt(final Context context) {
        UserSession session = UserSession.getInstance();
        // The session is fetched before this check, and a null context ends the gate with false
        // before any screen starts.
        if (context == null) {
            return false;
        }
        // Checks run in order and the first failure decides the outcome. No secondary number opens
        // region selection, no verified number offers renewal of the latest plan, and an empty
        // phone list offers a new number.
        if (!session.isSecondaryNumber()) {
            Intent dintent = new Intent(context, PrivateSelectRegionActivity.class);
            context.startActivity(dintent);
            // This is the same analytics event that the type 0 dialog sends when it jumps to
            // number selection.
            DtAnalytics.trackEventNoLabel("category_others", "callmian_jump_choose_number");

            return false;
        }

        if (!session.hasVerifiedNumber()) {
            Callplan plan = TelviVexTableOperation.queryLatestCallPlan();
            if (plan != null) {
                // Type 1 makes the dialog open the renew page, passing the latest plan's product
                // id as renewProductId, or "" when no plan is stored.
                showExpiredDialog(1, context, plan.productId);
            } else {
                showExpiredDialog(1, context, "");
            }
            return false;
        }

        // Type 0 makes the dialog send the user to region selection, because countPhones reports
        // no number.
        if (session.countPhones() <= 0) {
            showExpiredDialog(0, context, "");
            return false;
        }

        return true;
    }

    /**
     * Maps burn-number error codes to messages. 101, 102 and 103 share one text, and any code not
     * listed, 0 included, falls back to the generic server failure message.
     */
    public static String getErrorMessage(int error, Context context) {
        String errorMessage;

        if (107 == error) {
            errorMessage = context.getString(R.string.key_bl_burn_number_error_107);
        } else if (104 == error) {
            errorMessage = context.getString(R.string.key_bl_burn_number_error_104);
        } else if (100 == error) {
            errorMessage = context.getString(R.string.key_bl_burn_number_error_100);
        } else if (102 == error ||
                101 == error ||
                103 == error) {
            errorMessage = context.getString(R.string.key_bl_burn_number_error_102);
        } else if (106 == error) {
            errorMessage = context.getString(R.string.key_bl_burn_number_error_106);
        } else {
            errorMessage = context.getString(R.string.private_toast_server_failure);
        }
        return errorMessage;
    }

    public static void showExpiredDialog(final int type, final Context context, final String productId) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        // Both types show the same expiry message; only the action of the positive button differs.
        builder.setMessage(context.getString(R.string.private_text_has_expired))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only 0 leads to region selection; every other value, not just 1, opens
                        // the renew page.
                        if (type == 0) {
                            Intent intent = new Intent(context, PrivateSelectRegionActivity.class);
                            context.startActivity(intent);
                            DtAnalytics.trackEventNoLabel("category_others", "callmian_jump_choose_number");
                        } else {
                            Intent intent = new Intent(context, RenewPageActivity.class);
                            intent.putExtra("renewProductId", productId);
                            context.startActivity(intent);
                            DtAnalytics.trackEventNoLabel("category_others", "callmian_jump_subscription");
                        }
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showRenewDialog(final Context context) {
        // The latest plan is read when the dialog is built, not when the button is pressed, so a
        // plan stored in between is not seen.
        final Callplan latestPlan = TelviVexTableOperation.queryLatestCallPlan();
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(context.getString(R.string.private_text_has_expired))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(context, RenewPageActivity.class);
                        intent.putExtra("renewProductId", (latestPlan != null ? latestPlan.productId : ""));
                        context.startActivity(intent);
                        DtAnalytics.trackEventNoLabel("category_others", "callmian_jump_subscription");
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showNumberNotExistDialog(final ArrayList<PhoneBean> phoneBeans, final HistoryBean historyBean,
                                                final Activity activity) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.key_bl_number_no_exist))
                .setPositiveButton(activity.getString(R.string.private_number_other_dial),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // With exactly one number, the call screen opens at once with that
                                // number as the caller. Otherwise, an empty list included, the
                                // number picker opens.
                                if (phoneBeans.size() == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, PrivateCallActivity.class);
                                    intent.putExtra("phoneNumber", historyBean.normalizedNumber);
                                    intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCodeLength));

                                    intent.putExtra("localNumber", phoneBeans.get(0).phoneNumber);
                                    intent.putExtra("localCountryCode", String.valueOf(phoneBeans.get(0).countryCode));
                                    activity.startActivity(intent);

                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, PrivatePhoneNumberSelectToUseActivity.class);
                                    intent.putExtra("title", "query_min");
                                    intent.putParcelableArrayListExtra("phone_list", phoneBeans);
                                    intent.putExtra("extra_dest_type", 2);
                                    intent.putExtra("extra_dest_phone_number", historyBean.normalizedNumber);
                                    intent.putExtra("historyBean", historyBean);
                                    // Request code 201 lets the hosting activity recognize the
                                    // picker's result; destination type 2 and the history entry
                                    // travel with the intent.
                                    activity.startActivityForResult(intent, 201);
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showNumberNotExistHistoryDialog(final ArrayList<PhoneBean> phoneBeans, final HistoryBean historyBean,
                                                       final Activity host) {
        CustomDialog.Builder builder = new CustomDialog.Builder(host);
        builder.setMessage(host.getString(R.string.key_bl_number_no_exist))
                .setPositiveButton(host.getString(R.string.private_number_other_dial),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The single number's country code picks the chat entry point:
                                // codes that CallingPlan contains use openVirtualChatMc.
                                if (phoneBeans.size() == 1) {
                                    PhoneBean phoneBean = phoneBeans.get(0);
                                    if (PhoneNumberUtils.isSpecialCountry(phoneBean.countryCode)) {
                                        PhoneCallUtil.openVirtualChatMc(host, historyBean.normalizedNumber, phoneBean.phoneNumber, historyBean.displayNumber);
                                    } else {
                                        PhoneCallUtil.openVirtualChat(host, historyBean.normalizedNumber, phoneBean.phoneNumber, historyBean.displayNumber);
                                    }
                                } else {
                                    Intent intent = new Intent(host, PrivatePhoneNumberSelectToUseActivity.class);
                                    intent.putExtra("title", "query_text");
                                    intent.putExtra("phone_number", historyBean.normalizedNumber);
                                    intent.putExtra("friendName", historyBean.displayNumber);
                                    intent.putExtra("from", "PrivateHistoryActivity");
                                    intent.putParcelableArrayListExtra("phone_list", phoneBeans);
                                    // Unlike the call variant, this picker is started without
                                    // expecting a result, and it names its caller in the "from"
                                    // extra.
                                    host.startActivity(intent);
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(host.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * start renew package
     */
    public static void startRenewPackage(Context context, CodeBean codeBean, String local, Intent extras) {
        // Any missing piece (the code bean, an active phone for the given local number, or that
        // phone's call plan) ends the method silently with no screen opened.
        if (codeBean == null) {
            return;
        }

        String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        // The active phone is looked up by the current user id, turned into a string, together
        // with the local number passed in.
        PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(userId, local);
        if (phoneBean == null || TextUtil.isEmpty(phoneBean.phoneNumber)) {
            return;
        }
        Callplan callplan = TelviVexTableOperation.queryCallPlanByPhoneNumber(userId, phoneBean.phoneNumber);
        if (callplan == null) {
            return;
        }
        Intent intent = new Intent();
        // UK numbers get the multi-country package screen, other non-US numbers get the MC package
        // screen, and US numbers get the plain package screen.
        if (codeBean.isNonUsNumber()) {
            if (codeBean.isUkNumber()) {
                intent.setClass(context, PrivateMultiCountrySelectPackageActivity.class);
            } else {
                intent.setClass(context, PrivateMCSelectPackageActivity.class);
            }
        } else {
            intent.setClass(context, PrivateSelectPackageActivity.class);
        }
        // Products that AndroidPaySubsManager counts as the Ar group also get subsRenewAddMore set
        // to true.
        if (AndroidPaySubsManager.isArGroupPackage(callplan.productId)) {
            intent.putExtra("subsRenewAddMore", true);
        }
        // The caller's extras are copied first, so the keys put after this line override any
        // caller extras of the same name.
        intent.putExtras(extras);
        intent.putExtra("phone_number_format", phoneBean.getFormattedPhoneNumber());
        intent.putExtra("phone_number", phoneBean.phoneNumber);
        intent.putExtra("is_renew", true);
        intent.putExtra("extra_private_number_renew_ex_planid", callplan.productId);
        intent.putExtra("select_package_need_recommend", true);

        // The refill value comes from the plan's endTime through
        // TelviVexUtil.getRefill3DaysValue.
        intent.putExtra("extra_private_number_refill_one_year_package_refill_3_days",
                TelviVexUtil.getRefill3DaysValue(callplan.endTime));
        context.startActivity(intent);
    }
}
