/*
 * Handles the results of common REST commands, each identified by an integer tag, and turns each
 * result into local state changes, analytics events and broadcasts limited to this app's package.
 * OnCommonRestCallResponse is the single entry point. It switches on the tag to one handler, which
 * parses the response text through CommonRestCBDataParser or org.json. The handler then writes
 * settings or purchase and phone tables, posts to the shared static uiHandler, or starts follow-up
 * balance and phone-list requests. The purchase handlers read the payment payload and product id
 * from UserSession fields instead of from the response, and they clear some of those fields
 * afterwards.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.FirebaseAnalyticsHelper;
import app.analytics.PayloadItem;
import app.analytics.PurchaseAnalytics;
import app.analytics.PurchaseTracker;
import app.backup.db.CloudPackageStore;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.billing.BillingExceptionManager;
import user.profile.ContactRecord;
import app.billing3.CallingPlan;
import app.telvivex.gift.FreeChanceHelper;
import app.plan.number.CallplanManager;
import app.plan.number.CodeBeanHolder;
import app.model.number.manager.Ip2LocStatus;
import app.plan.number.TrialNumberManager;
import app.plan.PlanMapper;
import app.billing.android.AndroidPaySubsManager;
import app.tips.model.TipGroup;
import app.tips.model.TipRecord;
import app.chat.secretary.SecretaryAlarms;
import app.premium.util.PremiumFeatures;
import app.util.locale.LocaleFileWriter;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestCreateOrderRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestDeliverRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestReportRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestVerifyPurchaseDataRespone;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonSuperPasswordResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ExtendedBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetQuestionAndGpsHintResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;

/**
 * Instances keep no state of their own. The only shared state is the static uiHandler, so a
 * handler registered through one instance is used by every instance.
 */
public class CommonRestCallback {
    public static final String TAG = "CommonRestCallback";
    /**
     * registHandler sets this field, and the purchase handlers read it. Each post checks it for
     * null first, so purchase handling still finishes when no handler is registered. Messages
     * carry what 21000 and the product id mapped from the cookie in obj. arg1 is 102 in the
     * success branches and 104 in the failure branches.
     */
    public static Handler uiHandler;

    /**
     * Handles tag 21. Both outcomes broadcast ACTION_ANDROID_PAY_CREATE_ORDER with the same three
     * extras, so receivers always see one shape. A null response sends errCode -1 with an empty
     * reason and payload. Otherwise the parsed errCode, reason and developer payload are sent. The
     * method returns false only for the null response, and the dispatcher ignores the return
     * value.
     */
    private boolean OnCreateOrder(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnCreateOrder", "response is null.");
            Intent intent_createorder = new Intent(
                    "ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
            intent_createorder.putExtra("extra_reson", "");
            intent_createorder.putExtra("errCode", -1);
            intent_createorder.putExtra("extra_android_pay_create_order_developerload", "");
            // setPackage limits delivery to receivers inside this app's own package, as most
            // broadcasts in this class do.
            intent_createorder.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent_createorder);

            return false;
        }
        Logger.logInfo("OnCreateOrder", response);
        // The parsed reason, code and developer payload are copied straight into the extras.
        CommonRestCreateOrderRespone result = new CommonRestCBDataParser()
                .ParseCreateOrderCommonResponse(response);
        Intent intent = new Intent(
                "ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
        intent.putExtra("extra_reson", result.errReason);
        intent.putExtra("errCode", result.errCode);
        intent.putExtra("extra_android_pay_create_order_developerload", result.developerPayload);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext()
                .sendBroadcast(intent);
        return true;
    }

    /**
     * Handles tag 37, the subscription variant of order creation. It broadcasts the same action
     * and extras as OnCreateOrder but uses the subscription parser. It also logs one Subs
     * analytics event per outcome: a null response, a parse with errCode 0, a parse with a
     * non-zero errCode (labelled with the reason), or a parse that returned null.
     */
    private boolean OnCreateOrderSubs(long cmdCookie, int tag, String response, int resp_len) {
        Context context = UserSession.getInstance().getAppContext();
        if (response == null) {
            Logger.logInfo("OnCreateOrderSubs", "response is null.");
            Intent intent_createorder = new Intent(
                    "ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
            intent_createorder.putExtra("extra_reson", "");
            intent_createorder.putExtra("errCode", -1);
            intent_createorder.putExtra("extra_android_pay_create_order_developerload", "");
            intent_createorder.setPackage(context.getPackageName());
            context.sendBroadcast(intent_createorder);

            // The null case still logs its analytics event after broadcasting errCode -1, so the
            // failure is counted even when no server reply arrived.
            AnalyticsReporter.sendLogEvent(context, "Subs", "subs_create_order_error", "response null", 0L);

            return false;
        }
        Logger.logInfo("OnCreateOrder", response);
        CommonRestCreateOrderRespone result = new CommonRestCBDataParser()
                .ParseCreateSubsOrderCommonResponse(response);
        // A null parse result sends no create-order broadcast at all, only the parse-error event,
        // and the method still returns true.
        if (result != null) {
            Intent intent = new Intent(
                    "ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
            intent.putExtra("extra_reson", result.errReason);
            intent.putExtra("errCode", result.errCode);
            intent.putExtra("extra_android_pay_create_order_developerload", result.developerPayload);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext().sendBroadcast(intent);

            if (result.errCode == 0) {
                AnalyticsReporter.sendLogEvent(context, "Subs", "subs_create_order_success", null, 0L);
            } else {
                AnalyticsReporter.sendLogEvent(context, "Subs", "subs_create_order_error", result.errReason, 0L);
            }

        } else {
            AnalyticsReporter.sendLogEvent(context, "Subs", "subs_create_order_error", "parse error", 0L);
        }
        return true;
    }

    /**
     * Handles delivery results. Tags 23 and 38 arrive with isClickDelivery true, and tags 26 and
     * 40 with false. It picks the payload and product id from UserSession, then branches on
     * errCode and cmdCookie to update phone and purchase tables, post UI messages, broadcast order
     * results and log analytics. Afterwards it records a check state against the payload and, on
     * the non-click path, reports to the restore flow. Finally it clears the click-path session
     * fields and isSearching.
     */
    private boolean OnDeliver(long cmdCookie, int tag, String response, int resp_len,
                              boolean isClickDelivery) {

        if (response == null) {
            Logger.logInfo("OnDeliver", "response is null. tag:" + tag);
            // isSearching is cleared on this early exit as well as at the end of a normal run.
            UserSession.getInstance().isSearching = false;
            return false;
        }
        Logger.logInfo("OnDeliver", "tag:" + tag + " " + response);

        Context context = UserSession.getInstance().getAppContext();
        String localPayLoad;
        String productId;
        // The click path reads the payload and product from lastTitle and lastSubtitle, and the
        // alarm path reads them from lastUrl and lastTag. Only the first pair is reset at the end
        // of this method.
        if (isClickDelivery) {
            localPayLoad = UserSession.getInstance().lastTitle;
            productId = UserSession.getInstance().lastSubtitle;
        } else {
            localPayLoad = UserSession.getInstance().lastUrl;
            productId = UserSession.getInstance().lastTag;
        }
        PlanMapper planMapper = new PlanMapper();

        CommonRestDeliverRespone result = null;
        // Tags 38 and 40 are the subscription delivery tags in the dispatcher, so their responses
        // go through the subscription parser. Whether the result is then treated as a subscription
        // comes from result.isSubs, not from the tag.
        if (38 == tag
                || 40 == tag) {
            result = new CommonRestCBDataParser()
                    .ParseSubsDeliverCommonResponse(response);
        } else {
            result = new CommonRestCBDataParser().ParseDeliverCommonResponse(response);
        }

        // A null parse result returns before any table is touched, leaving the check state and
        // session fields as they were.
        if (result == null)
            return false;


        // 0: delivered, 12: delivery failed
        int checkState;
        if (result.errCode == 0) {
            // Cookies 9 and 12 take this branch. It posts a success message, runs the premium
            // friend prompt check, logs the premium purchase for the product and clears the file
            // cache. It then logs a purchase event whose value is the plan price in cents for the
            // cookie's product.
            if (cmdCookie == 9 || cmdCookie == 9 || cmdCookie == 12) {

                if (uiHandler != null) {
                    Message message = new Message();
                    message.what = 21000;
                    message.obj = planMapper.productIdForLong(cmdCookie);
                    message.arg1 = 102;
                    uiHandler.sendMessage(message);
                }

                SecretaryAlarms.checkPremiumFriendPrompt(context);
                planMapper.logPremiumPurchase(context, productId);

                FileUtils.clearCache(context);

                AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_advance_version_buy_success_payway_androidpay", ""+cmdCookie, planMapper.getPlanPriceCents(context, planMapper.productIdForLong(cmdCookie)));
            } else if (cmdCookie == 15 || cmdCookie == 16 || cmdCookie == 17
                    || cmdCookie == 18) {
                // Cookies 15 to 18 form the cloud-package branch. After the UI message it
                // refreshes the balance and stores the product id in CloudPackageStore. An empty
                // product id is not saved.
                if (uiHandler != null) {
                    Message message = new Message();
                    message.what = 21000;
                    message.obj = new PlanMapper().productIdForLong(cmdCookie);
                    message.arg1 = 102;
                    uiHandler.sendMessage(message);
                }
                getMyBalance();

                if (!TextUtil.isEmpty(productId)) {
                    CloudPackageStore.saveProductId(context, productId);
                }

                AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_cloud_buy_success_payway_androidpay", ""+cmdCookie, planMapper.getPlanPriceCents(context, planMapper.productIdForLong(cmdCookie)));
            } else if (isTelviVexCmdCookie(cmdCookie) || result.isSubs) {
                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());

                intent.putExtra("result", true);
                intent.putExtra("cmdCookie", (int) cmdCookie);
                // command_tag carries UserSession.viewMode, not the REST tag passed to this
                // method.
                intent.putExtra("command_tag", UserSession.getInstance().viewMode);

                intent.putExtra("productId", productId);
                // paymentId here is the server's developer payload. The failure branch below puts
                // the local payload under the same key instead.
                intent.putExtra("paymentId", result.developerPayload);
                intent.putExtra("coupon", result.couponId);
                intent.putExtra("callPlanId", result.callPlanId);

                Map<String, String> userValues = new HashMap<String, String>();

                long kexinId = UserSession.getInstance().getCurrentUserId();
                // The phone row is found in two steps. The trade-number lookup maps user, product
                // and the server's developer payload to a phone number, and queryActivePhoneBean
                // then loads the active entry for that number. A null result means there is no
                // matching active number.
                PrivatePhoneItemOfMine phone = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(kexinId),
                        TelviVexTableOperation.queryPhoneNumberByTradeNo(String.valueOf(kexinId), -1, productId, result.developerPayload, 5));
                Logger.logInfo("ap", "OnDeliver phone:" + (phone == null));
                if (null != phone) {
                    userValues.put("phone_number", phone.phoneNumber);
                    // Marks the number with status 0, the delivered call plan id and the coupon
                    // id, keyed by product and the local payload.
                    TelviVexTableOperation.updatePhoneStatus(String.valueOf(kexinId), -1, 0, result.callPlanId, "" + result.couponId, productId, localPayLoad, 5);

                    String phoneStart = phone.phoneNumber.substring(0, 8);
                    String phoneEnd = phone.phoneNumber.substring(phoneStart.length());
                    Logger.logInfo(TAG, "start=" + phoneStart + ", end=" + phoneEnd);
                    String tag_get_phone = phoneEnd + UserSession.getInstance().viewMode;
                    Logger.logInfo(TAG, "commandTag=" + UserSession.getInstance().viewMode);
                    // Requests the user's phone number list again with cookie 0 and tag 0. Any
                    // failure is only logged inside getMyPhoneNumberList.
                    getMyPhoneNumberList(0, 0);
                }
                // This runs whether or not a phone row was found. It stamps the get time for the
                // entry tied to this product and local payload.
                TelviVexTableOperation.updatePhoneNumberGetTimeByPaymentId(String.valueOf(kexinId), productId, localPayLoad);

                // Subscriptions add the UserSession product id to the tracked values. Trial
                // packages and other subscriptions log under different event names and different
                // tracking tokens.
                if (result.isSubs) {
                    userValues.put("product_id", productId);
                    PurchaseTracker.storePurchaseEvent("a_pay_buy_success", userValues);
                    PurchaseTracker.storePurchaseEvent("purchase_package_success", userValues);
                    if (AndroidPaySubsManager.isTrialPackage(productId)) {
                        DtAnalytics.trackLabeledEvent("guide_process", "adpromote_ft_vertifySuccess", productId);
                        DtAnalytics.trackAdjustAndDtEvent("u8idbr", "adpromote_ft_vertifySuccess", productId);
                    } else {
                        DtAnalytics.trackLabeledEvent("guide_process", "adpromote_sub_vertifySuccess", productId);
                        DtAnalytics.trackAdjustAndDtEvent("51o58m", "adpromote_sub_vertifySuccess", productId);
                    }
                } else {
                    // One-time purchases log the price in cents for the cookie's product. They
                    // store the product id mapped from the cookie, not the UserSession product id,
                    // before the success is recorded in PurchaseAnalytics.
                    AnalyticsReporter
                            .sendLogEvent(context, "Purchase",
                                    "purchase_buy_success_payway_androidpay",
                                    "" + cmdCookie, planMapper.getPlanPriceCents(context, planMapper.productIdForLong(cmdCookie)));

                    userValues.put("product_id", planMapper.productIdForLong(cmdCookie));
                    PurchaseTracker.storePurchaseEvent("purchase_one_time_package_ss", userValues);

                    PurchaseAnalytics.logPurchaseSuccess("androidpay", "" + cmdCookie, cmdCookie);
                }

                // orderStatus 0 marks success in GET_ORDER_RESULT. The failure branch below puts
                // 3.
                intent.putExtra("orderStatus", 0);
                boolean isUpdate = TelviVexTableOperation.updatePhoneStatus(String.valueOf(kexinId), -1, 0, result.callPlanId, "" + result.couponId, productId, localPayLoad, 5);
                Logger.logInfo(TAG, kexinId + ", --isUpdate:" + isUpdate);

                // Only the click path broadcasts the order result and the package details. On the
                // alarm path the tables are still updated, and the outcome goes out afterwards
                // through sendRestorePhoneNumberResultBroadcast.
                if (isClickDelivery) {
                    UserSession.getInstance().getAppContext()
                            .sendBroadcast(intent);
                }
                // The pending trade number for this product and payload is deleted only after the
                // lookup and status updates above. Those steps locate the row through the trade
                // number, so deleting it earlier would leave them nothing to find.
                TelviVexTableOperation
                        .deleteTradeNoByProductAndPayment(productId,
                                localPayLoad);

                Intent intentDetails = new Intent(
                        "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                intentDetails.setPackage(context.getPackageName());
                intentDetails.putExtra("result", true);
                intentDetails.putExtra("command_tag", UserSession.getInstance().viewMode);
                if (isClickDelivery) {
                    UserSession.getInstance().getAppContext()
                            .sendBroadcast(intentDetails);
                }

                // The balance refresh and the delivery track run after the tables are updated.
                // gaMCDeliverTrack logs only when the product is a calling plan.
                getMyBalance();

                gaMCDeliverTrack(productId, true);
                // The private-number branch posts its success message last, after all table work.
                if (uiHandler != null) {
                    Message message = new Message();
                    message.what = 21000;
                    message.obj = planMapper.productIdForLong(cmdCookie);
                    message.arg1 = 102;
                    uiHandler.sendMessage(message);
                }
            }
            checkState = 0;
        } else {
            // The failure branches run only when PurchaseTable holds a gift receipt for the local
            // payload. Otherwise the failure is just logged, yet the check state below is still
            // set to 12.
            if (PurchaseTable.getGiftReceiptByPayId(UserSession.getInstance().getAppContext(),
                    localPayLoad) != null) {
                // Cookie 12 failure: post arg1 104, turn off the NewPremiunExtFeatursPurchase
                // flag, clear the file cache and log a failed advanced purchase with value 0.
                if (cmdCookie == 12) {
                    if (uiHandler != null) {
                        Message message = new Message();
                        message.what = 21000;
                        message.obj = new PlanMapper().productIdForLong(cmdCookie);
                        message.arg1 = 104;
                        uiHandler.sendMessage(message);
                    }
                    PremiumFeatures.setFeatureFlag(false, context,
                            "NewPremiunExtFeatursPurchase");
                    FileUtils.clearCache(context);
                    AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_advanced_fail_payway_androidpay", ""+cmdCookie, 0L);
                } else if (cmdCookie == 15 || cmdCookie == 16 || cmdCookie == 17 || cmdCookie == 18) {
                    // Cookies 15 to 18 only post the 104 message and log a failed cloud purchase.
                    // No local cloud state is changed.
                    if (uiHandler != null) {
                        Message message = new Message();
                        message.what = 21000;
                        message.obj = new PlanMapper().productIdForLong(cmdCookie);
                        message.arg1 = 104;
                        uiHandler.sendMessage(message);
                    }
                    AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_cloud_fail_payway_androidpay", ""+cmdCookie, 0L);
                } else if (isTelviVexCmdCookie(cmdCookie) || result.isSubs) {
                    // On a private-number or subscription failure, the order result carries
                    // orderStatus 3 and the parsed call plan id. Product and payment ids are added
                    // only when both local values are non-empty.
                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());

                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", UserSession.getInstance().viewMode);

                    intent.putExtra("orderStatus", 3);

                    intent.putExtra("callPlanId", result.callPlanId);

                    if (!TextUtil.isEmpty(localPayLoad)
                            && !TextUtil.isEmpty(productId)) {
                        intent.putExtra("productId", productId);
                        intent.putExtra("paymentId", localPayLoad);
                        // Tag 40 leaves the phone row and the pending trade number untouched.
                        // Other tags mark the row with status 3 and an empty coupon, then delete
                        // the trade number.
                        if (40 != tag) {
                            TelviVexTableOperation.updatePhoneStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1, 3, result.callPlanId, "", productId, localPayLoad, 5);
                            TelviVexTableOperation
                                    .deleteTradeNoByProductAndPayment(
                                            productId,
                                            localPayLoad);
                        }
                    }
                    if (isClickDelivery) {
                        UserSession.getInstance().getAppContext()
                                .sendBroadcast(intent);
                    }

                    // The details broadcast carries no command_tag here, unlike the success path.
                    Intent intentDetails = new Intent(
                            "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                    intentDetails.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                    intentDetails.putExtra("result", true);
                    if (isClickDelivery) {
                        UserSession.getInstance().getAppContext()
                                .sendBroadcast(intentDetails);
                    }

                    // Subscription failures log the product and errCode joined by " :: ". For
                    // example, product p1 with errCode 5 gives "p1 :: 5", which also goes to
                    // PurchaseTracker as the value.
                    if (result.isSubs) {
                        AnalyticsReporter.sendLogEvent(context, "Subs", "subs_verify_error", productId + " :: " + result.errCode, 0L);
                        PurchaseTracker.storePurchaseValue("a_pay_verify_request_fail", productId + " :: " + result.errCode);
                        DtAnalytics.trackLabeledEvent("guide_process", "adpromote_ft_vertifyFail", productId);
                    } else {
                        AnalyticsReporter
                                .sendLogEvent(context, "Purchase Error",
                                        "purchase_buy_phone_fail_payway_androidpay",
                                        "" + cmdCookie, 0L);
                    }
                }
            } else {
                Logger.logInfo("AP", "ap receipt error");
            }
            // The delivery failure track runs for every failed response, whether or not a gift
            // receipt was found.
            gaMCDeliverTrack(productId, false);
            checkState = 12;
        }
        // The check state is written only for a non-empty local payload. Subscriptions match the
        // PurchaseTable row by payload alone, while other purchases also pass the product id
        // mapped from the cookie.
        if (!TextUtil.isEmpty(localPayLoad)) {
            if (result.isSubs) {
                PurchaseTable.updateCheckStateByPayId(localPayLoad, checkState, context);
            } else {
                PurchaseTable.updateCheckStateByPayIdAndProduct(localPayLoad, new PlanMapper().productIdForLong(cmdCookie), checkState, context);
            }
        }

        // Only the alarm path reports to the restore flow, and result is true exactly when errCode
        // is 0.
        if (!isClickDelivery) {
            sendRestorePhoneNumberResultBroadcast(result.errCode, productId);
        }

        // Only the click-path fields are reset here. lastUrl and lastTag keep their values.
        UserSession.getInstance().lastTitle = "";
        UserSession.getInstance().lastSubtitle = "";

        UserSession.getInstance().isSearching = false;
        return true;
    }

    /**
     * Handles tag 39. It follows the private-number branch of OnDeliver but always reads lastTitle
     * and lastSubtitle. It broadcasts without checking a click flag and passes call plan id 0 and
     * an empty coupon to updatePhoneStatus.
     */
    private boolean OnReport(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnReport", "response is null.");
            UserSession.getInstance().isSearching = false;
            return false;
        }
        Logger.logInfo("OnReport", response);
        CommonRestReportRespone result = new CommonRestCBDataParser()
                .ParseReportCommonResponse(response);
        // A null parse result skips every table update and broadcast. It still falls through to
        // clear the session fields and isSearching.
        if (result != null) {
            Context context = UserSession.getInstance().getAppContext();
            String localPayLoad = UserSession.getInstance().lastTitle;
            String productId = UserSession.getInstance().lastSubtitle;
            int checkState;
            if (result.errCode == 0) {
                Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                intent.setPackage(context.getPackageName());
                intent.putExtra("result", true);
                intent.putExtra("cmdCookie", (int) cmdCookie);
                intent.putExtra("command_tag", UserSession.getInstance().viewMode);
                intent.putExtra("productId", productId);
                // paymentId here is the local payload, because a report carries no server
                // developer payload that this code reads.
                intent.putExtra("paymentId", localPayLoad);

                long kexinId = UserSession.getInstance().getCurrentUserId();
                // Same two-step lookup as OnDeliver, but the trade number is matched with the
                // local payload.
                PrivatePhoneItemOfMine phone = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(kexinId),
                        TelviVexTableOperation.queryPhoneNumberByTradeNo(String.valueOf(kexinId), -1, productId, localPayLoad, 5));
                Logger.logInfo("ap", "OnReport phone:" + (phone == null));
                if (null != phone) {
                    String phoneStart = phone.phoneNumber.substring(0, 8);
                    String phoneEnd = phone.phoneNumber.substring(phoneStart.length());
                    Logger.logInfo(TAG, "OnReport start=" + phoneStart + ", end=" + phoneEnd);
                    String tag_get_phone = phoneEnd + UserSession.getInstance().viewMode;
                    Logger.logInfo(TAG, "OnReport commandTag=" + UserSession.getInstance().viewMode);
                    getMyPhoneNumberList(0, 0);
                }
                // The get time is stamped whether or not a phone row was found, before the status
                // is set to 0.
                TelviVexTableOperation.updatePhoneNumberGetTimeByPaymentId(String.valueOf(kexinId), productId, localPayLoad);

                intent.putExtra("orderStatus", 0);
                boolean isUpdate = TelviVexTableOperation.updatePhoneStatus(String.valueOf(kexinId), -1, 0, 0, "", productId, localPayLoad, 5);
                Logger.logInfo(TAG, kexinId + ", onreport--isUpdate:" + isUpdate);

                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intent);
                // The trade number is deleted after the status update and the broadcast, so both
                // steps can still use it.
                TelviVexTableOperation
                        .deleteTradeNoByProductAndPayment(productId,
                                localPayLoad);

                Intent intentDetails = new Intent(
                        "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                intentDetails.setPackage(context.getPackageName());
                intentDetails.putExtra("result", true);
                intentDetails.putExtra("command_tag", UserSession.getInstance().viewMode);
                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intentDetails);

                // The balance refresh runs only on success, and checkState 0 follows.
                getMyBalance();
                checkState = 0;
            } else {
                // As in OnDeliver, failure handling needs a gift receipt for the payload. Without
                // one only a log line is written, but check state 12 is still recorded.
                if (PurchaseTable.getGiftReceiptByPayId(UserSession.getInstance().getAppContext(),
                        localPayLoad) != null) {
                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", UserSession.getInstance().viewMode);
                    intent.putExtra("orderStatus", 3);
                    if (!TextUtil.isEmpty(localPayLoad)
                            && !TextUtil.isEmpty(productId)) {
                        intent.putExtra("productId", productId);
                        intent.putExtra("paymentId", localPayLoad);
                        // The phone row becomes status 3 and its trade number is deleted only when
                        // both payload and product are non-empty.
                        TelviVexTableOperation.updatePhoneStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1, 3, 0, "", productId, localPayLoad, 5);
                        TelviVexTableOperation
                                .deleteTradeNoByProductAndPayment(
                                        productId,
                                        localPayLoad);
                    }
                    UserSession.getInstance().getAppContext()
                            .sendBroadcast(intent);

                    Intent intentDetails = new Intent(
                            "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                    intentDetails.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                    intentDetails.putExtra("result", true);
                    UserSession.getInstance().getAppContext()
                            .sendBroadcast(intentDetails);
                } else {
                    Logger.logInfo("AP", "onReport receipt error");
                }
                checkState = 12;
            }
            // Unlike OnDeliver, the check state is matched by payload alone, whatever the product.
            if (!TextUtil.isEmpty(localPayLoad)) {
                PurchaseTable.updateCheckStateByPayId(localPayLoad, checkState, context);
            }
        }

        UserSession.getInstance().lastTitle = "";
        UserSession.getInstance().lastSubtitle = "";
        UserSession.getInstance().isSearching = false;
        return true;
    }

    /**
     * Logs purchase events only for skus that CallingPlan recognises as a plan. Success logs the
     * per-package event labelled with the sku plus an unlabelled total, and failure logs only the
     * labelled failure event.
     */
    private void gaMCDeliverTrack(String sku, boolean success) {
        if (CallingPlan.isAnyPlan(sku)) {
            if (success) {
                DtAnalytics.trackLabeledEvent("purchase_number", "mc_pay_get_package_ok", sku);
                DtAnalytics.trackEventNoLabel("purchase_number", "mc_pay_total_ok");
            } else {
                DtAnalytics.trackLabeledEvent("purchase_number", "mc_pay_get_package_fail", sku);
            }
        }
    }

    /**
     * Fires a balance request through Jucore with cookie 0 and tag 0. Any exception is printed and
     * logged but not rethrown, so the calling handler carries on with its remaining steps.
     */
    private void getMyBalance() {

        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Handles tag 24 by logging the response only; no state changes and no broadcast. Returns
     * false for a null response and true otherwise.
     */
    private boolean OnPurchaseFailed(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnPurchaseFailed", "response is null.");
            return false;
        }
        Logger.logInfo("OnPurchaseFailed", response);
        return true;
    }

    /**
     * Handles tag 22 (isClickVerify true) and tag 25 (false). A click result reaches the UI
     * through an ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA broadcast, and an alarm result goes to
     * BillingExceptionManager.onPurchaseResult. In between it sets the PurchaseTable check state
     * for the payload. On failure it runs cookie-specific clean-up similar to OnDeliver's failure
     * path.
     */
    private boolean OnVerifyPurchaseData(long cmdCookie, int tag, String response, int resp_len,
                                         boolean isClickVerify) {
        if (response == null) {
            Logger.logInfo("OnVerifyPurchaseData", "response is null.");
            // isLoaded is reset both on this null exit and at the normal end.
            UserSession.getInstance().isLoaded = false;
            Intent intent = new Intent(
                    "ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
            intent.putExtra("extra_reson", "");
            intent.putExtra("errCode", -1);
            intent.putExtra("extra_android_pay_create_order_developerload", "");
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            if (isClickVerify) {
                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intent);
            } else {
                // On the alarm path, a null response is reported as a failed purchase with an
                // empty payload.
                BillingExceptionManager.clientInstance().onPurchaseResult(false, "");
            }

            return false;
        }
        Logger.logInfo("OnVerifyPurchaseData", response);

        String localPayLoad;
        String productId;
        // Same payload and product source split as OnDeliver: lastTitle and lastSubtitle for the
        // click path, lastUrl and lastTag for the alarm path.
        if (isClickVerify) {
            localPayLoad = UserSession.getInstance().lastTitle;
            productId = UserSession.getInstance().lastSubtitle;
        } else {
            localPayLoad = UserSession.getInstance().lastUrl;
            productId = UserSession.getInstance().lastTag;
        }
        Context context = UserSession.getInstance().getAppContext();
        CommonRestVerifyPurchaseDataRespone result = new CommonRestCBDataParser()
                .ParseVerifyPurchaseDataCommonResponse(response);

        // 10: verified, 4: verification failed
        int checkState;
        // Success only sets state 10 and tracks the delivery. No phone table is changed and no
        // refresh is requested here.
        if (result.errCode == 0) {
            checkState = 10;

            gaMCDeliverTrack(productId, true);
        } else {
            // The failure clean-up requires a gift receipt looked up by lastTitle. Without one,
            // only the log line runs before the failure track.
            if (PurchaseTable.getGiftReceiptByPayId(UserSession.getInstance().getAppContext(),
                    UserSession.getInstance().lastTitle) != null) {
                // Cookie 12 failure mirrors OnDeliver but without the analytics event: message
                // 104, NewPremiunExtFeatursPurchase off and file cache cleared.
                if (cmdCookie == 12) {
                    if (uiHandler != null) {
                        Message message = new Message();
                        message.what = 21000;
                        message.obj = new PlanMapper().productIdForLong(cmdCookie);
                        message.arg1 = 104;
                        uiHandler.sendMessage(message);
                    }
                    PremiumFeatures.setFeatureFlag(false, context,
                            "NewPremiunExtFeatursPurchase");
                    FileUtils.clearCache(context);
                } else if (cmdCookie == 15 || cmdCookie == 16 || cmdCookie == 17 || cmdCookie == 18) {
                    // Cookies 15 to 18 only post the 104 message, with no analytics here.
                    if (uiHandler != null) {
                        Message message = new Message();
                        message.what = 21000;
                        message.obj = new PlanMapper().productIdForLong(cmdCookie);
                        message.arg1 = 104;
                        uiHandler.sendMessage(message);
                    }
                } else if (isTelviVexCmdCookie(cmdCookie)) {
                    Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
                    intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());

                    intent.putExtra("cmdCookie", (int) cmdCookie);
                    intent.putExtra("command_tag", UserSession.getInstance().viewMode);

                    intent.putExtra("orderStatus", 3);

                    intent.putExtra("callPlanId", 0);

                    // For private-number cookies with both local values present, the phone row is
                    // marked status 3 and the trade number deleted. Unlike OnDeliver, there is no
                    // tag-40 exception and isSubs is not consulted.
                    if (!TextUtil.isEmpty(localPayLoad)
                            && !TextUtil.isEmpty(productId)) {
                        intent.putExtra("productId", productId);
                        intent.putExtra("paymentId", localPayLoad);
                        TelviVexTableOperation.updatePhoneStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1, 3, 0, "", productId, localPayLoad, 5);
                        TelviVexTableOperation
                                .deleteTradeNoByProductAndPayment(
                                        productId,
                                        localPayLoad);
                    }

                    Intent intentDetails = new Intent(
                            "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
                    intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                    intentDetails.putExtra("result", true);

                }
            } else {
                Logger.logInfo("AP", "ap receipt error");
            }
            // The failure track runs whether or not a gift receipt matched.
            gaMCDeliverTrack(productId, false);
            checkState = 4;
        }

        // The values passed are the payload, the product id mapped from cmdCookie (not the
        // UserSession product id) and state 10 or 4. The log line shows the same three values
        // first.
        if (!TextUtil.isEmpty(localPayLoad)) {
            Logger.logInfo(TAG, "OnVerifyPurchaseData localPayLoad = " + localPayLoad + " productID = " + new PlanMapper().productIdForLong(cmdCookie) + " status = " + checkState);
            PurchaseTable.updateCheckStateByPayIdAndProduct(localPayLoad, new PlanMapper().productIdForLong(cmdCookie), checkState, context);
        }

        // On the alarm path, a failed verification also goes to the restore flow, and lastTitle
        // and lastSubtitle are cleared here. The click path leaves them set.
        if (!isClickVerify) {
            if (result.errCode != 0)
                sendRestorePhoneNumberResultBroadcast(result.errCode, productId);

            UserSession.getInstance().lastTitle = "";
            UserSession.getInstance().lastSubtitle = "";
        }

        UserSession.getInstance().isLoaded = false;
        Intent intent = new Intent(
                "ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
        intent.putExtra("extra_reson", result.errReason);
        intent.putExtra("errCode", result.errCode);
        intent.putExtra("extra_android_pay_create_order_developerload", result.developerPayload);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        if (isClickVerify) {
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        } else {
            // The alarm path reports true with the server's developer payload whenever a response
            // arrived, whatever the errCode. Only the null-response exit above reports false.
            BillingExceptionManager.clientInstance().onPurchaseResult(true, result.developerPayload);
        }
        return true;
    }

    /**
     * Entry point for common REST results. It routes by tag to one handler and always returns
     * true, so the handlers' own results never reach the caller. Tags with no case, such as 19 and
     * 50, are ignored. Tags 1 and 3 share a handler that branches on the tag, and tags 52 to 54
     * share onBindPhoneNumber.
     */
    public boolean OnCommonRestCallResponse(long cmdCookie, int tag, String response, int resp_len) {
        switch (tag) {
            case 4:
                Logger.logInfo("OnSetupSuperPassword", "SetupSuperPassword result");
                OnSetupSuperPassword(cmdCookie, tag, response, resp_len);
                break;
            case 1:
                Logger.logInfo("QueryFriendProductPurchased", "query friend primium result");
                OnQueryFriendProductPurchasedResponse(cmdCookie, tag, response, resp_len);
                break;
            case 3:
                Logger.logInfo("QueryFriendProductPurchased", "query my primium result");
                OnQueryFriendProductPurchasedResponse(cmdCookie, tag, response, resp_len);
                break;
            case 5:
                Logger.logInfo("OnCancelSetupSuperPassword", "CancelSetupSuperPassword result");
                OnCancelSetupSuperPassword(cmdCookie, tag, response, resp_len);
                break;
            case 6:
                Logger.logInfo("OnCheckSuperPasswordSetup", "CheckSuperPasswordSetup result");
                OnCheckSuperPasswordSetup(cmdCookie, tag, response, resp_len);
                break;
            case 7:
                Logger.logInfo("OnChangeSuperPassword", "ChangeSuperPassword result");
                OnChangeSuperPassword(cmdCookie, tag, response, resp_len);
                break;
            case 8:
                Logger.logInfo("OnGetSuperPasswordSecureInfo", "GetSuperPasswordSecureInfo result");
                OnGetSuperPasswordSecureInfo(cmdCookie, tag, response, resp_len);
                break;
            case 9:
                Logger.logInfo("OnResetSuperPassword", "ResetSuperPassword result");
                OnResetSuperPassword(cmdCookie, tag, response, resp_len);
                break;
            case 10:
                Logger.logInfo("OnVeryfyEmailAccount", "VeryfyEmailAccount result");
                OnVeryfyEmailAccount(cmdCookie, tag, response, resp_len);
                break;
            case 11:
                Logger.logInfo("OngetSecretQuestions", "getSecretQuestions result");
                OnGetSecretQuestions(cmdCookie, tag, response, resp_len);
                break;
            case 12:
                Logger.logInfo("OncheckEmailConfirmed", "checkEmailConfirmed result");
                OncheckEmailConfirmed(cmdCookie, tag, response, resp_len);
                break;
            case 13:
                Logger.logInfo("OnIsSecurePasswordSetted", "isSecurePasswordSetted result");
                OnIsSecurePasswordSetted(cmdCookie, tag, response, resp_len);
                break;
            case 14:
                Logger.logInfo("OnSetSpaceUrl", "SetSpaceUrl result");
                OnSetSpaceUrl(cmdCookie, tag, response, resp_len);
                break;
            case 15:
                Logger.logInfo("OnGetSpaceUrl", "GetSpaceUrl result");
                OnGetSpaceUrl(cmdCookie, tag, response, resp_len);
                break;
            case 16:
                Logger.logInfo("OnPaypayRefund", "OnPaypayRefund result");
                OnPaypayRefund(cmdCookie, tag, response, resp_len);
                break;
            case 17:
                Logger.logInfo("OnsetSecureCookie", "OnsetSecureCookie result");
                OnSetSecureCookie(cmdCookie, tag, response, resp_len);
                break;
            case 18:
                Logger.logInfo("OnVerifyLoaction", "OnVerifyLoaction result");
                OnverifyLocation(cmdCookie, tag, response, resp_len);
                break;
            case 20:
                Logger.logInfo("OnRemoveAllCloudPackage", "OnRemoveAllCloudPackage result");
                OnRemoveAllCloudPackage(cmdCookie, tag, response, resp_len);
                break;
            //ANDROID PAY CALLBACK
            case 21:
                OnCreateOrder(cmdCookie, tag, response, resp_len);
                break;
            case 22:
                // Tags 22 and 25 share verification handling. The flag selects the click path (UI
                // broadcast) or the alarm path (BillingExceptionManager).
                OnVerifyPurchaseData(cmdCookie, tag, response, resp_len, true);
                break;
            case 23:
                // Tags 23 and 38 are click deliveries and tags 26 and 40 are alarm deliveries.
                // Inside OnDeliver, the tag also picks the parser and the tag-40 exception.
                OnDeliver(cmdCookie, tag, response, resp_len, true);
                break;
            case 24:
                OnPurchaseFailed(cmdCookie, tag, response, resp_len);
                break;
            case 25:
                Logger.logInfo(TAG, "COMM_CALL_TAG_VERIFY_PURCHASE_DATA_ALARM");
                OnVerifyPurchaseData(cmdCookie, tag, response, resp_len, false);
                break;
            case 26:
                Logger.logInfo(TAG, "COMM_CALL_TAG_DELIVER_ALARM");
                OnDeliver(cmdCookie, tag, response, resp_len, false);
                break;

            //ANDROID PAY SUBS
            case 37:
                OnCreateOrderSubs(cmdCookie, tag, response, resp_len);
                break;
            case 38:
                OnDeliver(cmdCookie, tag, response, resp_len, true);
                break;
            case 39:
                OnReport(cmdCookie, tag, response, resp_len);
                break;
            case 40:
                OnDeliver(cmdCookie, tag, response, resp_len, false);
                break;

            //super password rewrite
            case 27:
                Logger.logInfo("OnSetupSuperPassword_rewrite", "SetupSuperPassword result");
                OnSetupSuperPasswordRewrite(cmdCookie, tag, response, resp_len);
                break;
            case 28:
                Logger.logInfo("OnLink_email_rewrite", "link email result");
                OnLinkEmailRewrite(cmdCookie, tag, response, resp_len);
                break;
            case 29:
                Logger.logInfo("change_pass_rewrite", "change_pass result");
                OnChangeSuperPasswordRewrite(cmdCookie, tag, response, resp_len);
                break;
            case 30:
                Logger.logInfo("OnGetSuperPasswordSecureInfo_Rewrite",
                        "GetSuperPasswordSecureInfo_Rewrite result");
                OnGetSuperPasswordSecureInfoRewrite(cmdCookie, tag, response, resp_len);
                break;
            case 31:
                Logger.logInfo("OnResetSuperPassword_rewrite",
                        "ResetSuperPassword rewrite result");
                OnResetSuperPasswordRewrite(cmdCookie, tag, response, resp_len);
                break;
            case 32:
                Logger.logInfo("comm_call_tag_request_credit_card_discount", "COMM_CALL_TAG_REQUEST_CREDIT_CARD_DISCOUNT");
                onRequestCreditCardDiscount(cmdCookie, tag, response, resp_len);
                break;

            case 33:
                Logger.logInfo("comm_call_tag_request_credit_card_discount_8", "comm_call_tag_request_credit_card_discount_8");
                onRequestCreditCardDiscount8(cmdCookie, tag, response, resp_len);
                break;
            case 34:
                Logger.logInfo("COMM_CALL_TAG_IP2LOC", "COMM_CALL_TAG_IP2LOC");
                onIp2loc(cmdCookie, tag, response, resp_len);
                break;

            case 35:
                Logger.logInfo("COMM_CALL_TAG_REQUESTTRIALNUMBERINFO", "COMM_CALL_TAG_REQUESTTRIALNUMBERINFO");
                onTrialInfo(cmdCookie, tag, response, resp_len);
                break;
            case 36:
                Logger.logInfo("COMM_CALL_TAG_REPORT_INSTALL_REFER", "COMM_CALL_TAG_REPORT_INSTALL_REFER");
                onInstallRefer(cmdCookie, tag, response, resp_len);
                break;
            case 41:
                Logger.logInfo("Comm_callback_report_appsflyer", "callback");
                onReportAppsFlyer(cmdCookie, tag, response, resp_len);
                break;
            case 42:
                onChangeTwilioNumber(cmdCookie, tag, response, resp_len);
                break;
            case 43:
                onAddAdvancedFeature(cmdCookie, tag, response, resp_len);
                break;
            case 44:
                onGetNumberCountries(cmdCookie, tag, response, resp_len);
                break;
            case 45:
                onGetCountryRates(cmdCookie, tag, response, resp_len);
                break;
            case 46:
                // Tags 46 and 49 share the lock handler. The boolean goes out as
                // phoneNumberIsFreeTrial.
                onLockPhoneNumber(cmdCookie, tag, response, resp_len, false);
                break;
            case 47:
                onRestoreProduct(cmdCookie, tag, response, resp_len);
                break;
            case 48:
                onGetNumberRecycleBufferTime(cmdCookie, tag, response, resp_len);
                break;
            case 49:
                onLockPhoneNumber(cmdCookie, tag, response, resp_len, true);
                break;
            case 51:
                onLockRandomPhoneNumber(cmdCookie, tag, response, resp_len);
                break;
            case 52:
            case 53:
            case 54:
                onBindPhoneNumber(cmdCookie, tag, response, resp_len);
                break;

            case 2:
                Logger.logInfo("OnExtendCallPlanResponse", "ExtendCallPlan result");
                OnExtendCallPlanResponse(cmdCookie, tag, response, resp_len);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles tag 47. The restore counts as successful when the response has Result 1 and a
     * non-empty data.success array; entries of data.fail are only logged. On success it refreshes
     * the phone list and balance. In both cases it broadcasts RESTORE_SUBS_RESULT.
     */
    private void onRestoreProduct(long cmdCookie, int tag, String response, int respLength) {
        if (response == null) {
            Logger.logInfo("CommonRestCallback", "onRestoreProduct response is null.");
            return;
        }

        Logger.logInfo("CommonRestCallback", "onRestoreProduct" + response);
        boolean result = false;
        try {
            // Any JSON error is swallowed and leaves result at its value so far. Because result is
            // set inside the success loop, a malformed fail entry after a non-empty success array
            // still counts as success.
            JSONObject json = new JSONObject(response);
            // For example, a Result of 1 with data.success holding one entry sets result true. An
            // empty success array, or Result 0, leaves it false.
            if (json.has("Result") && 1 == json.getInt("Result")) {
                // getJSONObject throws when Result is 1 but data is missing, which ends parsing
                // with result still false.
                JSONObject data = json.getJSONObject("data");
                if (data.has("success")) {
                    JSONArray success = data.getJSONArray("success");
                    int count = success.length();
                    for (int i = 0; i < count; ++i) {
                        Logger.logInfo("CommonRestCallback", "success:" + success.opt(i));
                        result = true;
                    }
                }

                if (data.has("fail")) {
                    JSONArray success = data.getJSONArray("fail");
                    int count = success.length();
                    for (int i = 0; i < count; ++i) {
                        Logger.logInfo("CommonRestCallback", "fail:" + success.opt(i));
                    }
                }
            }
        } catch (Exception e) {
        }
        // Only a success requests the phone list and balance again. Both outcomes log one
        // unlabelled event.
        if (result) {
            getMyPhoneNumberList(0, 0);
            getMyBalance();
            DtAnalytics.trackEventNoLabel("phone_number", "restore_subs_success");
        } else {
            DtAnalytics.trackEventNoLabel("phone_number", "restore_subs_fail");
        }

        Intent intent = new Intent("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
        intent.putExtra("result", result);
        // extra_cookie is put as a long, so receivers must read it with getLongExtra.
        intent.putExtra("extra_cookie", cmdCookie);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
    }

    /**
     * Tells the restore flow whether delivery of skuId worked. result is true only for resultCode
     * 0: 0 gives true, while 12 or -1 give false.
     */
    private void sendRestorePhoneNumberResultBroadcast(int resultCode, String skuId) {
        Intent intent = new Intent("ws.cysano.im.model.constant.RESTORE_DELIVER_RESULT");
        intent.putExtra("productId", skuId);
        boolean result = resultCode == 0;
        intent.putExtra("result", result);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
    }

    /**
     * Requests the user's private number list through Jucore. Exceptions are logged and swallowed
     * as in getMyBalance, so callers continue.
     */
    private void getMyPhoneNumberList(long cmdCookie, int tag) {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(cmdCookie, tag);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    // Whether the command cookie belongs to a private number purchase.
    private boolean isTelviVexCmdCookie(long cmdCookie) {
        // Matches cookies 2 to 6, 14 and 19 to 28 directly, then defers to
        // CallingPlan.isCallingPlanCookie for any other value. Cookies 1, 7 to 13 and 15 to 18
        // match only if CallingPlan accepts them.
        return 6L == cmdCookie || 2L == cmdCookie || 3L == cmdCookie || 4L == cmdCookie || 14L == cmdCookie
                || 5L == cmdCookie || 23L == cmdCookie || 24L == cmdCookie || 19L == cmdCookie
                || 20L == cmdCookie || 21L == cmdCookie || 22L == cmdCookie || 25L == cmdCookie
                || 26L == cmdCookie || 27L == cmdCookie || 28L == cmdCookie
                || CallingPlan.isCallingPlanCookie(cmdCookie);
    }


    /**
     * Handles tag 20 by forwarding the parsed errCode and reason in
     * ACTION_REMOVE_ALL_CLOUD_PACKAGE. It changes no local state.
     */
    private boolean OnRemoveAllCloudPackage(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnRemoveAllCloudPackage", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnRemoveAllCloudPackage", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);

        }

        return true;
    }

    /**
     * Handles tag 18 the same way, on CHECK.SUPER_PASSOWOD_LOCATION, with errCode and reason.
     */
    private boolean OnverifyLocation(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnverifyLocation", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnverifyLocation", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);

        }

        return true;
    }

    /**
     * Handles tag 41. When the parser reports success, the report-done setting is saved as true. A
     * false result leaves the setting as it was.
     */
    private void onReportAppsFlyer(long cmdCookie, int tag, String response, int resp_Len) {

        if (response == null) {
            Logger.logInfo("onReportAppsFlyer", "response is null.");
        }

        Logger.logInfo("onReportAppsFlyer", response);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        boolean result = parser.parseAppsFlyerResult(response);
        if (result) {
            SettingTable.saveBooleanSetting("isReportAppsFlyer", true, UserSession.getInstance().getAppContext());
        }
    }

    /**
     * Handles tag 17. Only errCode is forwarded, in ACTION_SET_SECURE_COOKIE; the reason text is
     * not sent.
     */
    public boolean OnSetSecureCookie(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnSetSecureCookie", "response is null.");
            return false;
        } else {
            Logger.logInfo("OnSetSecureCookie", response);
            CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbDataParser.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 12 with its own parser method and forwards only errCode, on GET.CONFIRMED_EMAIL.
     */
    public boolean OncheckEmailConfirmed(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OncheckEmailConfirmed", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbDataParser
                    .ParseParseOncheckEmailConfirmed(response);
            Logger.logInfo("OncheckEmailConfirmed", response);
            Intent intent = new Intent("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 14 and forwards only errCode, on SET_SPACEURL. It stores nothing locally.
     */
    public boolean OnSetSpaceUrl(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnSetSpaceUrl", "response is null.");
            return false;
        }
        CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
        CommonCmdResponse cmdResponse = cbDataParser.ParseCommonResponse(response);
        Logger.logInfo("cloud", "set space url result:" + response);
        Intent intent = new Intent("ws.cysano.im.model.constant.SET_SPACEURL");
        intent.putExtra("errCode", cmdResponse.errCode);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Handles tag 15. It uses the super-password parser because that response type has the
     * spaceUrl and secureCookie fields. Both are forwarded with errCode on GET_SPACEURL.
     */
    public boolean OnGetSpaceUrl(long cmdCookie, int tag, String response, int resp_len) {

        if (response == null) {
            Logger.logInfo("OnCancelSetupSuperPassword", "response is null.");
            return false;
        }
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        CommonSuperPasswordResponse ret = parser
                .ParseCommonSuperPasswordResponse(response);
        Logger.logInfo("OnGetSpaceUrl", "get space url result:" + response);
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_SPACEURL");
        intent.putExtra("extra_user_space_url", ret.spaceUrl);
        intent.putExtra(
                "extra_user_secure_cookie", ret.secureCookie
        );
        intent.putExtra("errCode", ret.errCode);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());

        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Handles tag 10. It forwards the full verification outcome on VERIFY.SUPER_PASSWORD: reason,
     * code, secure cookie, space url, remaining tries and remaining lock hours. A null parse
     * result returns false with no broadcast.
     */
    public boolean OnVeryfyEmailAccount(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnVeryfyEmailAccount", "response is null.");
            return false;
        }
        CommonSuperPasswordResponse cmdResponse;
        CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
        cmdResponse = cbDataParser.ParseCommonSuperPasswordResponse(response);
        if (cmdResponse == null) {
            return false;
        }

        Logger.logInfo("OnVeryfyEmailAccount", response);
        Intent intent = new Intent("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intent.putExtra("extra_reson", cmdResponse.errReason);
        intent.putExtra("errCode", cmdResponse.errCode);
        intent.putExtra("extra_cookie", cmdResponse.secureCookie);
        intent.putExtra("extra_user_space_url", cmdResponse.spaceUrl);
        intent.putExtra("extra_left_time", cmdResponse.leftTryTimes);
        intent.putExtra("extra_left_hour", cmdResponse.leftLockTime);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext()
                .sendBroadcast(intent);
        return true;
    }

    /**
     * Handles tags 1 (a friend) and 3 (the current user). Each product key counts as bought only
     * when its value is exactly 1; a missing key or any other value counts as false. Tag 3 stores
     * the flags and broadcasts whether any base or part feature is bought, while tag 1 broadcasts
     * only the base aggregate. A null or empty map sends nothing.
     */
    public boolean OnQueryFriendProductPurchasedResponse(long cmdCookie, int tag, String response,
                                                         int resp_len) {
        CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
        HashMap<String, Integer> hashMap = cbDataParser
                .ParseOnQueryFriendProductPurchasedResponse(response);
        if (hashMap != null && hashMap.size() > 0) {
            Integer value = hashMap
                    .get("CM_AND_IAP_PREMIUM_FEATURES");
            // value == 1 unboxes only after the null test, so a missing key cannot throw.
            boolean premiumFeatursPurchase = value != null && value == 1;

            Integer newPremiumValue = hashMap
                    .get("CM_AND_IAP_NEW_PREMIUM_FEATURES");
            boolean newPremiumFeatursPurchase = newPremiumValue != null && newPremiumValue == 1;

            Integer newPremiumExtValue = hashMap
                    .get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
            boolean newExtPremiumFeatursPurchase = newPremiumExtValue != null && newPremiumExtValue == 1;

            Integer premiumFeatursPurchaseValuePart1 = hashMap
                    .get("CM_AND_IAP_PREMIUM_FEATURES_PART1");
            boolean premiumFeatursPurchasePart1 = premiumFeatursPurchaseValuePart1 != null && premiumFeatursPurchaseValuePart1 == 1;

            Integer newPremiumValuePart1 = hashMap
                    .get("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
            boolean newpremiumFeatursPurchasePart1 = newPremiumValuePart1 != null && newPremiumValuePart1 == 1;

            Integer premiumFeatursPurchaseValuePart2 = hashMap
                    .get("CM_AND_IAP_PREMIUM_FEATURES_PART2");
            boolean premiumFeatursPurchasePart2 = premiumFeatursPurchaseValuePart2 != null && premiumFeatursPurchaseValuePart2 == 1;

            Integer iosCysaNoPreValue = hashMap
                    .get("CM_IAP_ADV_DOODLE_007");
            boolean iosCysaNoPre = iosCysaNoPreValue != null && iosCysaNoPreValue == 1;

            Integer iosDecoyPreValue = hashMap
                    .get("DA1_IAP_ADV_DOODLE_007");
            boolean iosDecoyPre = iosDecoyPreValue != null && iosDecoyPreValue == 1;

            // For example, if only CM_AND_IAP_PREMIUM_FEATURES_PART2 is 1, anyPremiumFeature is
            // false and anyExtPremiumFeature is true, so tag 3 reports true and tag 1 reports
            // false. newpremiumFeatursPurchasePart1 feeds neither aggregate; it is only stored.
            boolean anyPremiumFeature =
                    (premiumFeatursPurchase || newPremiumFeatursPurchase || newExtPremiumFeatursPurchase || iosCysaNoPre || iosDecoyPre);
            boolean anyExtPremiumFeature = anyPremiumFeature || premiumFeatursPurchasePart1 || premiumFeatursPurchasePart2;
            // Only tag 3 writes the flags, so a friend's query never changes the current user's
            // stored features.
            if (tag == 3) {
                PremiumFeatures.setFeatureFlag(premiumFeatursPurchase, UserSession.getInstance().getAppContext(), "premiunFeatursPurchase");
                PremiumFeatures.setFeatureFlag(newPremiumFeatursPurchase, UserSession.getInstance().getAppContext(), "NewPremiunFeatursPurchase");
                PremiumFeatures.setFeatureFlag(newExtPremiumFeatursPurchase, UserSession.getInstance().getAppContext(), "NewPremiunExtFeatursPurchase");

                PremiumFeatures.setFeatureFlag(premiumFeatursPurchasePart1, UserSession.getInstance().getAppContext(), "PremiumPart1FeatursPurchase");
                PremiumFeatures.setFeatureFlag(newpremiumFeatursPurchasePart1, UserSession.getInstance().getAppContext(), "NewPremiumPart1FeatursPurchase");
                PremiumFeatures.setFeatureFlag(premiumFeatursPurchasePart2, UserSession.getInstance().getAppContext(), "PremiumPart2FeatursPurchase");

                PremiumFeatures.setFeatureFlag(iosCysaNoPre, UserSession.getInstance().getAppContext(), "IOSCysaNoPremiunFeatursPurchase");
                PremiumFeatures.setFeatureFlag(iosDecoyPre, UserSession.getInstance().getAppContext(), "IOSDecoyPremiunFeatursPurchase");
                Logger.logInfo("OnQueryProductPurchasedResponse", " premium: " + premiumFeatursPurchase + ", newPremium:" + newPremiumFeatursPurchase
                                + ", newPremiumExt:" + newExtPremiumFeatursPurchase
                                + ", premiumPart1:" + premiumFeatursPurchasePart1
                                + ", newpremiumPart1:" + newpremiumFeatursPurchasePart1
                                + ", premiumPart2:" + premiumFeatursPurchasePart2
                                + ", iosCysaNoPre:" + iosCysaNoPre + ", iosDecoyPre:" + iosDecoyPre
                );
                Intent intent = new Intent("ws.cysano.im.model.constant.QUERY_MYSELF_PREMIUM");
                // cmdCookie is put as a long and command_tag as an int, matching the parameter
                // types.
                intent.putExtra("cmdCookie", cmdCookie);
                intent.putExtra("command_tag", tag);
                intent.putExtra("result", anyExtPremiumFeature);
                intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intent);
            } else if (tag == 1) {
                Logger.logInfo("OnQueryFriendProductPurchasedResponse", "getFiendPremium result:" + anyPremiumFeature);
                Intent intent = new Intent("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
                intent.putExtra("cmdCookie", cmdCookie);
                intent.putExtra("command_tag", tag);
                intent.putExtra("result", anyPremiumFeature);
                intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intent);
            }
        }

        return true;
    }

    /**
     * Handles tag 11. Unlike its sibling handlers, a null response returns true. Only the first
     * question is sent. With no questions, the broadcast still goes out with errCode and the GPS
     * hint but no question extra, and the method returns false.
     */
    public boolean OnGetSecretQuestions(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnGetSecretQuestions", "response is null.");
            return true;
        } else {
            CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
            GetQuestionAndGpsHintResponse cmdResponse = cbDataParser
                    .ParseOnGetSecretQuestionsResponse(response);
            Logger.logInfo("OnGetSecretQuestions", response);
            Intent intent = new Intent("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.putExtra("extra_gps_hint", cmdResponse.gpsHint);
            if (cmdResponse.questions != null
                    && cmdResponse.questions.size() > 0) {
                intent.putExtra("extra_question",
                        cmdResponse.questions.get(0));
                intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intent);
            } else {
                intent.putExtra("errCode", cmdResponse.errCode);
                intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                UserSession.getInstance().getAppContext()
                        .sendBroadcast(intent);
                return false;
            }
        }
        return true;
    }

    /**
     * Handles tag 13 and forwards only errCode, on ACTION_CHECK_IS_EXIST_SUPER_PWD.
     */
    public boolean OnIsSecurePasswordSetted(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnIsSecurePasswordSetted", "response is null.");
            return false;
        } else {
            Logger.logInfo("OnIsSecurePasswordSetted", response);
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD");
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 4. errCode and reason go out on SET_SUPERPASSWORD; nothing is stored locally.
     */
    public boolean OnSetupSuperPassword(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnSetupSuperPassword", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnSetupSuperPassword", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }

        return true;
    }


    /**
     * Handles tag 5 and forwards only errCode, on CANCEL.SET_SUPER_PASSWORD.
     */
    public boolean OnCancelSetupSuperPassword(long cmdCookie, int tag, String response,
                                              int resp_len) {
        if (response == null) {
            Logger.logInfo("OnCancelSetupSuperPassword", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnCancelSetupSuperPassword", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 6. On errCode 0 the stored flag is set before the broadcast, so a receiver that
     * reads the setting sees true.
     */
    public boolean OnCheckSuperPasswordSetup(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnCheckSuperPasswordSetup", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnCheckSuperPasswordSetup", response);
            // Success is recorded in two places: the hasSuperPassword setting and a
            // commonSecure.txt file holding "true". A write failure is only printed and does not
            // stop the broadcast or undo the setting.
            if (cmdResponse.errCode == 0) {
                SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, true, UserSession.getInstance().getAppContext());

                LocaleFileWriter fileWriter = new LocaleFileWriter();
                try {
                    fileWriter.write(KexinApp.appContext, "commonSecure.txt",
                            "true");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 7. A null parse result returns true without a broadcast. Otherwise remaining
     * tries and lock hours go out with errCode and reason on MODIFY_SUPERPASSWORD.
     */
    public boolean OnChangeSuperPassword(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnChangeSuperPassword", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonSuperPasswordResponse cmdResponse = cbParserObj
                    .ParseCommonSuperPasswordResponse(response);
            if (cmdResponse == null) {
                return true;
            }
            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.putExtra("extra_left_time", cmdResponse.leftTryTimes);
            intent.putExtra("extra_left_hour", cmdResponse.leftLockTime);
            Logger.logInfo("OnChangeSuperPassword", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }


    /**
     * Handles tag 29. Same as OnChangeSuperPassword but on MODIFY_SUPERPASSWORD_REWRITE.
     */
    public boolean OnChangeSuperPasswordRewrite(long cmdCookie, int tag,
                                                String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnChangeSuperPasswordRewrite", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonSuperPasswordResponse cmdResponse = cbParserObj
                    .ParseCommonSuperPasswordResponse(response);
            if (cmdResponse == null) {
                return true;
            }
            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.putExtra("extra_left_time", cmdResponse.leftTryTimes);
            intent.putExtra("extra_left_hour", cmdResponse.leftLockTime);
            Logger.logInfo("OnChangeSuperPasswordRewrite", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }


    /**
     * Handles tag 30. It broadcasts on MODIFY_SUPERPASSWORD, the same action OnChangeSuperPassword
     * uses, so a receiver of that action gets both kinds of result. Remaining tries go out under
     * the key leftTryTimes, not extra_left_time.
     */
    public boolean OnGetSuperPasswordSecureInfoRewrite(long cmdCookie, int tag, String response,
                                                       int resp_len) {
        if (response == null) {
            Logger.logInfo("OnGetSuperPasswordSecureInfoRewrite", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonSuperPasswordResponse cmdResponse = cbParserObj
                    .ParseCommonSuperPasswordResponse(response);

            Logger.logInfo("OnGetSuperPasswordSecureInfoRewrite", response);
            if (cmdResponse == null) {
                return true;
            }

            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
            intent.putExtra("extra_user_id", cmdResponse.userId);
            intent.putExtra("extra_cookie", cmdResponse.secureCookie);
            intent.putExtra("extra_user_space_url", cmdResponse.spaceUrl);
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.putExtra("leftTryTimes", cmdResponse.leftTryTimes);

            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);

        }
        return true;
    }

    /**
     * Handles tag 8, on the same MODIFY_SUPERPASSWORD action. It adds the GPS hint and the
     * latitude and longitude under the secure-cookie extra names.
     */
    public boolean OnGetSuperPasswordSecureInfo(long cmdCookie, int tag, String response,
                                                int resp_len) {
        if (response == null) {
            Logger.logInfo("OnGetSuperPasswordSecureInfo", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonSuperPasswordResponse cmdResponse = cbParserObj
                    .ParseCommonSuperPasswordResponse(response);

            Logger.logInfo("OnGetSuperPasswordSecureInfo", response);
            if (cmdResponse == null) {
                return true;
            }

            Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
            intent.putExtra("extra_user_id", cmdResponse.userId);
            intent.putExtra("extra_cookie", cmdResponse.secureCookie);
            intent.putExtra("extra_user_space_url", cmdResponse.spaceUrl);
            intent.putExtra("errCode", cmdResponse.errCode);
            intent.putExtra("extra_gps_hint", cmdResponse.gpsHint);
            intent.putExtra("extra_user_secure_cookie_lat",
                    cmdResponse.lat);
            intent.putExtra("extra_user_secure_cookie_lng",
                    cmdResponse.lng);
            Logger.logInfo("OnGetSuperPasswordSecureInfo", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);

        }
        return true;
    }

    /**
     * Handles tag 9. Only errCode is forwarded, on RESET_SUPERPASSWORD, which
     * OnResetSuperPasswordRewrite also uses.
     */
    public boolean OnResetSuperPassword(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnResetSuperPassword", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonSuperPasswordResponse cmdResponse = cbParserObj
                    .ParseCommonSuperPasswordResponse(response);

            Logger.logInfo("OnResetSuperPassword", response);
            if (cmdResponse == null) {
                return true;
            }
            Intent intent = new Intent("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnResetSuperPassword", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);

        }
        return true;
    }

    /**
     * Handles tag 31. Its output is identical to OnResetSuperPassword's.
     */
    public boolean OnResetSuperPasswordRewrite(long cmdCookie, int tag, String response,
                                               int resp_len) {
        if (response == null) {
            Logger.logInfo("OnResetSuperPasswordRewrite", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonSuperPasswordResponse cmdResponse = cbParserObj
                    .ParseCommonSuperPasswordResponse(response);

            Logger.logInfo("OnResetSuperPasswordRewrite", response);
            if (cmdResponse == null) {
                return true;
            }
            Intent intent = new Intent("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnResetSuperPasswordRewrite", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);

        }
        return true;
    }

    /**
     * Handles tag 16. It logs the response and passes it to the refund parser. This method sends
     * no broadcast and does not use what the parser returns.
     */
    public boolean OnPaypayRefund(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnPaypayRefund", "response is null.");
            return false;
        } else {
            Logger.logInfo("OnPaypayRefund", response);
            CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
            cbDataParser.ParsePaypalRefundResponse(response);
        }

        return true;
    }

    /**
     * Handles tag 27, the rewrite counterpart of OnSetupSuperPassword, on
     * SET_SUPERPASSWORD_REWRITE.
     */
    public boolean OnSetupSuperPasswordRewrite(long cmdCookie, int tag, String response,
                                               int resp_len) {
        if (response == null) {
            Logger.logInfo("OnSetupSuperPasswordRewrite", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnSetupSuperPasswordRewrite", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 28. errCode and reason go out on LINK_EMAIL_REWRITE.
     */
    public boolean OnLinkEmailRewrite(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("OnLinkEmailRewrite", "response is null.");
            return false;
        } else {
            CommonRestCBDataParser cbParserObj = new CommonRestCBDataParser();
            CommonCmdResponse cmdResponse = cbParserObj.ParseCommonResponse(response);
            Intent intent = new Intent("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE");
            intent.putExtra("extra_reson", cmdResponse.errReason);
            intent.putExtra("errCode", cmdResponse.errCode);
            Logger.logInfo("OnLinkEmailRewrite", response);
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            UserSession.getInstance().getAppContext()
                    .sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Handles tag 2. The parser's result decides the outcome: result is true only when a non-empty
     * plan list comes back. cmdCookie doubles as the plan id whose trial calls are deleted before
     * the new plans are inserted.
     */
    public boolean OnExtendCallPlanResponse(long cmdCookie, int tag, String response,
                                            int resp_len) {
        CommonRestCBDataParser cbDataParser = new CommonRestCBDataParser();
        ExtendedBalanceInfo balanceInfo = cbDataParser.ParseOnExtendCallPlanResponse(response);

        Intent intent = new Intent("ws.cysano.im.model.constant.EXTEND_CALLPLAN");
        intent.putExtra("cmdCookie", cmdCookie);
        intent.putExtra("command_tag", tag);
        // A null parse result and an empty plan list both broadcast false, and neither touches the
        // tables.
        if (balanceInfo == null) {
            Logger.logInfo("OnExtendCallPlanResponse", "balanceInfo == null");
            intent.putExtra("result", false);
        } else {
            if (balanceInfo.thePlansList != null && balanceInfo.thePlansList.size() > 0) {
                Logger.logInfo("OnExtendCallPlanResponse", "balanceInfo.size:" + balanceInfo.thePlansList.size() + ", planid:" + cmdCookie);

                // Deleting before inserting keeps trial rows of this plan from sitting alongside
                // the new list.
                TelviVexTableOperation.deleteTrialCallByPlan(String.valueOf(UserSession.getInstance().getCurrentUserId()), cmdCookie);
                TelviVexTableOperation.insertCallPlans(String.valueOf(UserSession.getInstance().getCurrentUserId()), balanceInfo.thePlansList, true);

                intent.putExtra("result", true);
            } else {
                Logger.logInfo("OnExtendCallPlanResponse", "balanceInfo.planlist has error");
                intent.putExtra("result", false);
            }
        }
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext()
                .sendBroadcast(intent);
        return true;
    }

    /**
     * Handles tag 32. It broadcasts the group id as errCode and the group's top item as
     * CreditCardDiscount.
     */
    public boolean onRequestCreditCardDiscount(long cmdCookie, int tag, String response, int response_len) {
        if (response == null) {
            Logger.logInfo("onRequestCreditCardDiscount", "response is null.");
            return false;
        }
        Logger.logInfo("onRequestCreditCardDiscount", response);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        TipGroup group = parser.parseDiscountResponse(response);
        TipRecord record = group.getTopItem();
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        intent.putExtra("errCode", group.id);
        intent.putExtra("CreditCardDiscount", record);
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        return true;
    }

    /**
     * Handles tag 33. It schedules a follow-up only when the record has code 0, priority 20 and a
     * timestamp from 1 to 86400 (24 * 3600); for example 3600 qualifies, while 0 or 90000 do not.
     */
    public boolean onRequestCreditCardDiscount8(long cmdCookie, int tag, String response, int response_len) {
        if (response == null) {
            Logger.logInfo("onRequestCreditCardDiscount8", "response is null.");
            return false;
        }
        Logger.logInfo("onRequestCreditCardDiscount8", response);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        TipRecord record = parser.parseDiscount8RateResponse(response);
        if (record != null && record.code == 0 && 20 == record.priority && record.timestamp > 0 && record.timestamp <= 24 * 3600) {
            Context context = UserSession.getInstance().getAppContext();
            // The credit_card_discount_8_alert setting makes the follow-up one-shot. Once it is
            // set, later qualifying responses schedule nothing.
            if (!SettingTable.getBooleanSetting(PreferenceStore.credit_card_discount_8_alert, context)) {
                SettingTable.saveBooleanSetting(PreferenceStore.credit_card_discount_8_alert, true, context);
                SecretaryAlarms.scheduleFollowUp(context);
            }
        }
        return true;
    }

    /**
     * Handles tag 34. A null response, a null record or a non-zero publicId each set Ip2LocStatus
     * to false.
     */
    public boolean onIp2loc(long cmdCookie, int tag, String response, int response_len) {
        if (response == null) {
            Logger.logInfo("onIp2loc", "response is null.");
            Ip2LocStatus.setSuccess(false);
            return false;
        }
        Logger.logInfo("onIp2loc", response);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        ContactRecord record = parser.parseIp2Loc(response);
        // Success is signalled by publicId being 0. The city name is read from birthday, the phone
        // number text from nickName, and the user location from mobile.
        if (record != null && record.publicId == 0) {
            Ip2LocStatus.setSuccess(true);
            SettingTable.saveSetting("ip2LocCityName", record.birthday, UserSession.getInstance().getAppContext());
            TrialNumberManager.getInstance().setPhoneNumberText(record.nickName);

            FirebaseAnalyticsHelper.setUserLocation(record.mobile);
        } else {
            Ip2LocStatus.setSuccess(false);
        }
        return true;
    }


    /**
     * Handles tag 35. freeChance is taken only when Result is 1 and the key exists; otherwise 0 is
     * stored, which clears an earlier count. A positive count asks CodeBeanHolder to lock one
     * number and logs a qualification event.
     */
    public boolean onTrialInfo(long cmdCookie, int tag, String response, int response_len) {
        if (response == null) {
            Logger.logInfo("onTrialInfo", "response is null.");
            return false;
        }
        Logger.logInfo("onTrialInfo", response);
        int freeChanceCount = 0;
        try {
            JSONObject object = new JSONObject(response);
            // If Result is missing, getInt throws before setFreeChance, so the stored count stays
            // unchanged.
            if (1 == object.getInt("Result") && object.has("freeChance")) {
                freeChanceCount = object.getInt("freeChance");
            }
            FreeChanceHelper.setFreeChance(freeChanceCount);
            if (freeChanceCount > 0) {
                CodeBeanHolder.getInstance().requestLockPhoneNumber(1);
                AnalyticsReporter.sendLogEvent(UserSession.getInstance().getAppContext(), "Private Number Trial Gift", "trial_number_qualified", null, 0L);
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Handles tag 36. On code 0, a count of 4 marks the before-register report flag and any other
     * count marks the regular report flag. A null item or non-zero code saves nothing.
     */
    public boolean onInstallRefer(long cmdCookie, int tag, String response, int response_len) {
        if (response == null) {
            Logger.logInfo("onInstallRefer", "response is null.");
            return false;
        }
        Logger.logInfo("onInstallRefer", response);
        CommonRestCBDataParser parser = new CommonRestCBDataParser();
        PayloadItem item = parser.parseReportAd(response);
        if (item != null && item.code == 0) {
            if (item.count == 4) {
                SettingTable.saveBooleanSetting("reportInstallReferBeforeRegister", true, UserSession.getInstance().getAppContext());
            } else {
                SettingTable.saveBooleanSetting("reportInstallRefer", true, UserSession.getInstance().getAppContext());
            }
        }
        return true;
    }

    /**
     * Handles tag 44. It stores data.allNumberCountries as an int array in UserSession.sortOrder,
     * keeping the server's order.
     */
    private void onGetNumberCountries(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo(TAG, "onGetNumberCountries response is null.");
            return;
        }
        Logger.logInfo(TAG, "onGetNumberCountries" + response);

        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result") && (1 == jo.getInt("Result"))) {
                if (jo.has("data")) {
                    JSONObject data = jo.optJSONObject("data");
                    if (data.has("allNumberCountries")) {
                        JSONArray countries = data.optJSONArray("allNumberCountries");
                        int length = countries.length();
                        int[] ccodes = new int[length];
                        for (int i = 0; i < length; i++) {
                            // Each element is cast to Integer. A non-integer element throws and
                            // the exception is swallowed. sortOrder keeps its old value because
                            // the array is assigned only after the loop finishes.
                            ccodes[i] = (Integer) countries.opt(i);
                        }
                        UserSession.getInstance().sortOrder = ccodes;
                    }
                }
            }
        } catch (Exception je) {

        }
    }

    /**
     * Handles tag 45. It reads the first entry of targetNumsRate and scales it: sms = raw / 0.02 /
     * 0.5, mms = 4 × sms, call = raw / 0.02 / 0.9. For example, smsRate 0.01 gives 1.00 and mms
     * 4.00, and callRate 0.018 gives 1.00. On any failure all three stay 0.
     */
    private void onGetCountryRates(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo(TAG, "onGetCountryRates response is null.");
            return;
        }
        Logger.logInfo(TAG, "onGetCountryRates" + response);
        double smsRate = 0;
        double mmsRate = 0;
        double callRate = 0;
        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result") && (1 == jo.getInt("Result"))) {
                if (jo.has("targetNumsRate")) {
                    JSONArray countries = jo.getJSONArray("targetNumsRate");
                    int length = countries.length();
                    if (length > 0) {
                        JSONObject countryRate = (JSONObject) countries.opt(0);
                        smsRate = countryRate.getDouble("smsRate");
                        callRate = countryRate.getDouble("callRate");
                        // smsRate is overwritten in place, so mmsRate is derived from the scaled
                        // value, not the raw one.
                        smsRate = smsRate / 0.02 / 0.5;
                        mmsRate = smsRate * 4.0;
                        callRate = callRate / 0.02 / 0.9;

                    }
                }
            }
        } catch (Exception je) {

        }
        // The pattern "#.00" keeps two decimals with no forced integer digit, so 0 formats as
        // ".00" and 1.5 as "1.50". DecimalFormat also uses the default locale's decimal separator.
        DecimalFormat df = new DecimalFormat("#.00");
        String retSmsRate = df.format(smsRate);
        String retCallRate = df.format(callRate);
        String retMmsRate = df.format(mmsRate);
        Bundle bundle = new Bundle();
        bundle.putString("smsRate", retSmsRate);
        bundle.putString("callRate", retCallRate);
        bundle.putString("mmsRate", retMmsRate);
        // The rates go out as strings through BroadcastSender, even when parsing failed.
        BroadcastSender.sendBroadcastWithBundle("action_get_phone_rates", KexinApp.getContext(), bundle);
    }

    /**
     * Handles tags 46 and 49. Result defaults to 0, so a parse failure or a missing Result
     * broadcasts lock_phone_number false with result 0 and errCode 0. ErrCode is read only when
     * Result is not 1; for example, Result 2 with ErrCode 7 sends false, 2 and 7.
     */
    private void onLockPhoneNumber(long cmdCookie, int tag, String response, int resp_Len,
                                   boolean trial) {
        if (response == null) {
            Logger.logInfo(TAG, "onLockPhoneNumber response is null.");
            return;
        }
        Logger.logInfo(TAG, "onLockPhoneNumber" + response);

        int result = 0;
        int errCode = 0;
        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result")) {
                result = jo.getInt("Result");
                if ((1 != result) && jo.has("ErrCode")) {
                    errCode = jo.getInt("ErrCode");
                    if (jo.has("Reason")) {
                        String reason = jo.getString("Reason");
                    }
                }
            }
        } catch (Exception je) {

        }

        Intent intent = new Intent("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("lock_phone_number", 1 == result);
        intent.putExtra("result", result);
        intent.putExtra("errCode", errCode);
        intent.putExtra("phoneNumberIsFreeTrial", trial);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
    }

    /**
     * Handles tag 48. It passes data.defaultBufferPeriodDuration to CallplanManager as the cache
     * duration. A missing key or a parse error leaves the old duration.
     */
    private void onGetNumberRecycleBufferTime(long cmdCookie, int tag, String response,
                                              int resp_len) {
        if (response == null) {
            Logger.logInfo(TAG, "onGetNumberRecycleBufferTime response is null.");
            return;
        }
        Logger.logInfo(TAG, "onGetNumberRecycleBufferTime" + response);

        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result") && (1 == jo.getInt("Result"))) {
                JSONObject data = jo.getJSONObject("data");
                if (data.has("defaultBufferPeriodDuration")) {
                    long duration = data.getLong("defaultBufferPeriodDuration");
                    CallplanManager.getInstance().setCacheDuration(duration);
                }
            }
        } catch (Exception je) {

        }
    }

    /**
     * Handles tags 52 to 54. For any non-null response, the BIND_PHONE_NUMBER broadcast goes out,
     * with result 0 if parsing failed. For tags 53 and 54, a Result of 1 sets both trial-phone
     * flags in UserSession; this method never resets them.
     */
    private void onBindPhoneNumber(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo(TAG, "onBindPhoneNumber response is null." + "commandTag=" + tag);
            return;
        }
        Logger.logInfo(TAG, "onBindPhoneNumber: tag: " + tag + " : " + response);

        int result = 0;
        int errCode = 0;
        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result")) {
                result = jo.getInt("Result");
                if ((1 != result) && jo.has("ErrCode")) {
                    errCode = jo.getInt("ErrCode");
                    if (jo.has("Reason")) {
                        String reason = jo.getString("Reason");
                    }
                }
            }
        } catch (Exception je) {

        }

        Intent intent = new Intent("ws.cysano.im.model.constant.BIND_PHONE_NUMBER");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("result", result);
        intent.putExtra("errCode", errCode);
        intent.putExtra("command_tag", tag);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        if (53 == tag
                || 54 == tag) {
            if (1 == result) {
                UserSession.getInstance().hasBoundTrialPhone = true;
                UserSession.getInstance().trialPhoneBindChanged = true;
            }
        }
        trackBindGA(result, tag);
    }

    /**
     * Logs only for tag 52: success when result is 1 and failure otherwise. Tags 53 and 54 are not
     * tracked.
     */
    private void trackBindGA(int result, int tag) {
        if (52 == tag) {
            if (1 == result) {
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_PhoneList_bindPhoneSuccess");
            } else {
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_PhoneList_bindPhoneFail");
            }
        }
    }

    /**
     * Handles tag 51. It builds a CodeBean from the first phoneList entry, copying only keys that
     * are present, so absent ones keep the bean's defaults. A missing phoneList throws from
     * getJSONArray and is only logged.
     */
    private void onLockRandomPhoneNumber(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo(TAG, "onLockRandomPhoneNumber response is null.");
            return;
        }
        Logger.logInfo(TAG, "onLockRandomPhoneNumber" + response);

        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result") && (1 == jo.getInt("Result"))) {
                JSONArray phoneList = jo.getJSONArray("phoneList");
                if (null != phoneList) {
                    int length = phoneList.length();
                    if (length > 0) {
                        JSONObject phone = phoneList.getJSONObject(0);
                        CodeBean cb = new CodeBean();
                        if (phone.has("category")) {
                            int category = phone.getInt("category");
                            cb.category = category;
                        }

                        if (phone.has("packageServiceId")) {
                            String packageServiceId = phone.getString("packageServiceId");
                            cb.packageServiceId = packageServiceId;
                        }

                        if (phone.has("phoneNumber")) {
                            String phoneNumber = phone.getString("phoneNumber");
                            cb.phoneNumber = phoneNumber;
                        }

                        if (phone.has("areaCode")) {
                            int areaCode = phone.getInt("areaCode");
                            cb.areaCode = areaCode;
                        }

                        if (phone.has("cityName")) {
                            String cn = phone.getString("cityName");
                            cb.cityName = cn;
                        }

                        if (phone.has("countryCode")) {
                            int countryCode = phone.getInt("countryCode");
                            cb.countryCode = countryCode;
                        }

                        if (phone.has("providerId")) {
                            int providerId = phone.getInt("providerId");
                            cb.providerId = providerId;
                        }

                        if (phone.has("type")) {
                            int type = phone.getInt("type");
                            cb.phoneType = type;
                        }

                        if (phone.has("isoCC")) {
                            String iso = phone.getString("isoCC");
                            cb.isoCountryName = iso;
                        }

                        // A bean with countryCode 1 is stored in CodeBeanHolder without a
                        // broadcast. Any other code, including an unset one that keeps the bean's
                        // default, is broadcast as code_bean on GET_MC_RANDOM_PHONE_NUMBER.
                        if(cb.countryCode == 1) {
                            CodeBeanHolder.getInstance().setCodeBean(cb);
                        } else {
                            Intent intent = new Intent("ws.cysano.im.model.constant.GET_MC_RANDOM_PHONE_NUMBER");
                            intent.setPackage(UserSession.getInstance().getAppContext()
                                    .getPackageName());
                            intent.putExtra("code_bean", cb);
                            UserSession.getInstance().getAppContext().sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (Exception je) {
            Logger.logInfo(TAG, "e:" + je.getLocalizedMessage());
        }
    }

    /**
     * Handles tag 43. Any Result other than 1 turns the NewPremiunExtFeatursPurchase flag off. A
     * Result of 1, or no Result at all, leaves the flag as it is.
     */
    private void onAddAdvancedFeature(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("onAddAdvancedFeature", "response is null.");
            return;
        }
        Logger.logInfo("onAddAdvancedFeature", response);

        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result")) {
                int result = jo.getInt("Result");
                if (1 != result) {
                    PremiumFeatures.setFeatureFlag(false,
                            KexinApp.getContext(), "NewPremiunExtFeatursPurchase");
                }
            }
        } catch (Exception je) {

        }
    }

    /**
     * Handles tag 42. It broadcasts only when Result is 1, ifNumberChange is true and
     * numberChangeList is non-empty.
     */
    private void onChangeTwilioNumber(long cmdCookie, int tag, String response, int resp_len) {
        if (response == null) {
            Logger.logInfo("onChangeTwilioNumber", "response is null.");
            return;
        }
        Logger.logInfo("onChangeTwilioNumber", response);

        boolean ifExistAdvanced = false;
        boolean ifNumberChange = false;
        String numberChangeList = "";
        try {
            JSONObject jo = new JSONObject(response);
            if (jo.has("Result")) {
                int result = jo.getInt("Result");
                if (1 == result) {
                    if (jo.has("ifNumberChange")) {
                        ifNumberChange = jo.getBoolean("ifNumberChange");
                        // If ifNumberChange is true but numberChangeList is absent, getString
                        // throws, the list stays empty and nothing is sent.
                        if (ifNumberChange) {
                            numberChangeList = jo.getString("numberChangeList");
                        }
                    }
                    if (jo.has("ifExistAdvanced")) {
                        ifExistAdvanced = jo.getBoolean("ifExistAdvanced");
                    }
                }
            }
        } catch (Exception je) {

        }

        if (ifNumberChange && !TextUtil.isEmpty(numberChangeList)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ifExistAdvanced", ifExistAdvanced);
            bundle.putString("numberChangeList", numberChangeList);
            BroadcastSender.sendBroadcastWithBundle("action_change_twilio_number",
                    KexinApp.getContext(), bundle);
        }
    }

    /**
     * Replaces the static handler used by all instances. Passing null turns off the UI messages,
     * because each post checks for null.
     */
    public void registHandler(Handler handler) {
        uiHandler = handler;
    }
}
