/*
 * Drives the steps after a private number is locked, bought or rebound, advancing one step per
 * broadcast result. A lock result opens the payment screen, an order result stores the number
 * locally, a package-details result resolves a call plan and asks for a bind, and a setting result
 * saves the phone row and reports the outcome. The host activity creates the receiver and calls
 * initFromNewNumber or initFromExistingNumber plus setOrderInfo before results arrive. The
 * receiver only acts while the static pendingBuyTag equals its own tag. State gathered by earlier
 * callbacks (codeBean, callPlanId, orderStatus, orderNo) sits in public fields and is read by
 * later persistence steps, and most paths end by finishing the host and opening MainActivity or
 * PrivateInterimActivity.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.analytics.DtAnalytics;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.guide.GuideKeys;
import app.billing3.CallingPlan;
import app.phone.TelviVexDialogs;
import app.billing.android.CallPlanState;
import app.plan.PlanMapper;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * Handles purchase-to-binding flow after a user buys or rebinds a Private Number.
 * Listens for broadcast callbacks and drives UI transitions.
 */
public class InitPhoneNumberDataAfterBuyReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every instance. onReceive drops any broadcast unless this equals
     * the instance's tag. showBuyResult and requestBalance also read it, but nothing in this class
     * assigns it.
     */
    public static int pendingBuyTag;
    /**
     * The number being bought. It must be set through an init method before callbacks arrive,
     * because most methods dereference it directly; only the two pay launchers check it for null.
     */
    public CodeBean codeBean;
    public String coupon;
    public String productId;
    public String paymentId;
    public int callPlanId;
    /**
     * Filled from GET_ORDER_RESULT (-1 when the extra is absent) and forced to 2 for coupon
     * orders. bindNewPhoneNumber stores it as sourceType and skips the database insert when it is
     * 5.
     */
    public int orderStatus;
    /**
     * Defaults to -1 when the orderNO extra is missing; bindNewPhoneNumber writes it into
     * updateTime.
     */
    public long orderNo;
    public String displayName;
    public boolean primaryFlag;
    public String tipText;
    public int tag;
    public String planId;
    public String price;
    /**
     * Counts balance requests made by resolveCallPlanId. Because it is checked with <= 3 before
     * incrementing, at most four requests are sent (counts 0, 1, 2 and 3).
     */
    public int retryCount;
    /**
     * When true, setting and order results go to bindNewPhoneNumber; when false, they go to
     * rebindPhoneNumber.
     */
    public boolean useRebindFlow = true;
    /**
     * Selects how showBuyResult reports: false gives a toast plus navigation for some tags, true
     * gives a three-button dialog.
     */
    public boolean showConfirmDialog = false;
    public boolean showSubsBuyAgain = false;
    public boolean isMainProductForGa = false;
    public BasePrivateActivity activity;

    public InitPhoneNumberDataAfterBuyReceiver(BasePrivateActivity activity) {
        this.activity = activity;
    }

    /**
     * Accepts a tag only if it is one of 29 to 33 and also equals this instance's tag. For
     * example, with this.tag = 30, an incoming 30 passes and 31 fails. With this.tag = 52, no tag
     * passes, so only the BIND_PHONE_NUMBER branch can still act.
     */
    public final boolean isOwnResultTag(int tag) {
        return (29 == tag
                || 30 == tag
                || 31 == tag
                || 32 == tag
                || 33 == tag) && tag == this.tag;
    }

    /**
     * Does nothing for a null context. Without the confirm dialog, it acts only when pendingBuyTag
     * is 29, 32 or 33; for 30 or 31 it neither toasts nor navigates. A result of 0 means success;
     * any other value is turned into a message by TelviVexDialogs.getErrorMessage. Both outcomes
     * then return to MainActivity and finish the host.
     */
    public void showBuyResult(Activity context, int result) {
        if (context == null) {
            return;
        }
        if (!showConfirmDialog) {
            if (29 == pendingBuyTag
                    || 32 == pendingBuyTag
                    || 33 == pendingBuyTag) {
                // 29 or Rebind
                if (result == 0) {
                    // Tag 32 gets no success toast but still navigates.
                    if (32 != pendingBuyTag) {
                        ToastUtils.showToastResId(context,
                                R.string.key_bl_burn_number_buy_success);
                    }
                } else {
                    String message = TelviVexDialogs.getErrorMessage(
                            result, context);
                    ToastUtils.showToast(context, message);
                }
                goToMainPlain();
            }
        } else {
            // Each of the three buttons leads to a different MainActivity launch: with the
            // chat-jump extra, with the keypad number, or plain.
            app.promo.MessageDialog dialog = new app.promo.MessageDialog(context);
            dialog.setTitleText(tipText);
            dialog.setMessage(R.string.Key_6856);
            dialog.setOneButton(R.string.Key_6857,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            goToMainWithExtras();
                        }
                    });
            dialog.setTwoButton(R.string.Key_6858,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            goToMainWithNumber();
                        }
                    });
            dialog.setThreeButton(R.string.cancel,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            goToMainPlain();
                        }
                    });
            // The dialog is only shown while the host is alive. If the host is finishing, only a
            // log line is written and no navigation happens.
            if (!context.isFinishing()) {
                Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                        "!((Activity)context).isFinishing(): true");
                dialog.show();
            } else {
                Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                        "!((Activity)context).isFinishing(): false");
            }
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and removes the activities above it.
     * The extra carries the chat jump target, and the host is finished so the user cannot go back
     * to the purchase screen.
     */
    public final void goToMainWithExtras() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToChatChooseFriend);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Same as the chat jump, but also passes the bought number so MainActivity can fill it into
     * the keypad.
     */
    public final void goToMainWithNumber() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToKeypad);
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber, codeBean.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public final void goToMainPlain() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Dispatches on the broadcast action. command_tag defaults to 0, which isOwnResultTag always
     * rejects. The first check drops every callback meant for another purchase, logging all three
     * tags.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int commandTag = intent.getIntExtra("command_tag", 0);
        if (pendingBuyTag != tag) {
            Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                    "throws phone buy callback ,act: " + action
                            + " tag:" + commandTag + " mTag:" + tag + " aTag:"
                            + pendingBuyTag);
            return;
        }
        if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
            // Only results carrying this instance's tag, within 29 to 33, continue.
            if (!isOwnResultTag(commandTag)) {
                return;
            }
            if (isOwnResultTag(commandTag)) {
                // Tag 32 goes straight to applying the number settings; the other tags first
                // resolve a call plan and then request a bind.
                if (32 == commandTag) {
                    applyTelviVexSetting();
                } else {
                    resolveCallPlanId();
                }
            }
        } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
            if (!isOwnResultTag(commandTag)) {
                return;
            }
            if (isOwnResultTag(commandTag)) {
                // param_staus becomes defaultFlag, which when true copies primaryFlag onto
                // codeBean.verifiedFlag before the row is built.
                if (useRebindFlow) {
                    bindNewPhoneNumber(intent.getBooleanExtra("param_staus", false));
                } else {
                    rebindPhoneNumber(intent.getBooleanExtra("param_staus", false));
                }
            }
            // The progress dialog is hidden after either bind path.
            activity.hideDialog();
        } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
            if (!isOwnResultTag(commandTag)) {
                return;
            }
            if (isOwnResultTag(commandTag)) {
                // These order fields are kept on the instance so that bindNewPhoneNumber,
                // savePhoneBean and openInterimActivity can read them later.
                coupon = intent.getStringExtra("coupon");
                productId = intent.getStringExtra("productId");
                paymentId = intent.getStringExtra("paymentId");
                callPlanId = intent.getIntExtra("callPlanId", 0);
                orderNo = intent.getLongExtra("orderNO", -1L);
                orderStatus = intent.getIntExtra("orderStatus", -1);
                // A coupon order is saved and handed to the interim screen, which also finishes
                // the host. The return skips the status and result checks below.
                if (!TextUtil.isEmpty(coupon)) {
                    // Coupon order: continue in the interim page.
                    orderStatus = 2;
                    savePhoneBean(callPlanId);
                    openInterimActivity(String.valueOf(coupon));
                    return;
                }
                // Status 5 binds or rebinds at once with defaultFlag false. Execution then falls
                // through to the result check, so savePhoneBean may also run for the same order.
                if (orderStatus == 5) {
                    if (useRebindFlow) {
                        bindNewPhoneNumber(false);
                    } else {
                        rebindPhoneNumber(false);
                    }
                }
                if (intent.getBooleanExtra("result", false)) {
                    // Success, save phone information
                    savePhoneBean(callPlanId);
                    // Status 1 triggers a refresh broadcast; setPackage limits delivery to this
                    // app.
                    if (orderStatus == 1) {
                        Intent sendIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                        sendIntent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(sendIntent);
                    }
                } else {
                    activity.hideDialog();
                }
            }
        } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
            if (!isOwnResultTag(commandTag)) {
                return;
            }
            if (isOwnResultTag(commandTag)) {
                // -2 means timeout and 0 means the request went through. Any other value,
                // including the default -1 for a missing extra, falls to the generic
                // server-failure toast.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == -2) {
                    Toast.makeText(context, R.string.timeout_content,
                            Toast.LENGTH_LONG).show();
                    activity.hideDialog();
                } else if (errCode == 0) {
                    int orderResult = intent.getIntExtra("result", -1);
                    if (orderResult == 0) {
                        // On this path a coupon in the response is treated as a failure, unlike in
                        // GET_ORDER_RESULT.
                        String coupon = intent.getStringExtra("coupon");
                        if (!TextUtil.isEmpty(coupon)) {
                            Toast.makeText(
                                    context,
                                    R.string.private_toast_server_failure,
                                    Toast.LENGTH_LONG).show();
                            activity.hideDialog();
                        } else {
                            int newCallPlanId = intent.getIntExtra("callPlanId", 0);
                            Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                                    "has confirm rebind phonenumber:" + codeBean.phoneNumber
                                            + ", callplanid:" + newCallPlanId);
                            // The call plan id is widened to a long because the table lookups take
                            // a long key.
                            long callPlanKey = newCallPlanId;
                            // For a gifted call plan, update the gift message that has no message id
                            Callplan oldCallPlan = TelviVexTableOperation
                                    .queryCallPlanById(callPlanKey);
                            if (oldCallPlan != null) {
                                // A gifted plan needs giftFlag 1, a product id and a positive
                                // sender. In that case, message rows from that sender are updated
                                // using the plan type that PlanMapper derives from the product id.
                                if (oldCallPlan.giftFlag == 1
                                        && !TextUtil.isEmpty(oldCallPlan.productId)
                                        && oldCallPlan.giftSender > 0L) {
                                    Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                                            "giftCallPlan , update msg with no msgId , productId:"
                                                    + oldCallPlan.productId + ", giftSender:" + oldCallPlan.giftSender);
                                    ChatGroupMessageTableOperation
                                            .updateReceivedPhotoColumn(null, 1, "messageHigh",
                                                    oldCallPlan.giftSender,
                                                    new PlanMapper().getPlanType(oldCallPlan.productId));
                                }
                            }
                            // The trial plan row tied to this call plan is removed, and the
                            // session's country code is cleared.
                            TelviVexTableOperation
                                    .deleteTrialCallByPlan(String.valueOf(UserSession.getInstance().getCurrentUserId()), callPlanKey);
                            UserSession.getInstance().setCountryCode(null);

                            // Tells any open reselect screen in this app to close.
                            Intent sendIntent = new Intent(
                                    "ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                            sendIntent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(sendIntent);

                            // The local row is saved, the number list and balance are refreshed,
                            // and the settings request is sent. applyTelviVexSetting also runs
                            // showNetworkError afterwards.
                            savePhoneBean(newCallPlanId);
                            requestTelviVexList();
                            requestBalance();
                            applyTelviVexSetting();
                        }
                    } else {
                        Toast.makeText(context,
                                R.string.private_toast_server_failure,
                                Toast.LENGTH_LONG).show();
                        activity.hideDialog();
                    }
                } else {
                    Toast.makeText(context,
                            R.string.private_toast_server_failure,
                            Toast.LENGTH_LONG).show();
                    activity.hideDialog();
                }
            }
        } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
            // Repeats the tag check that was already done at the top of onReceive.
            if (pendingBuyTag != tag) {
                return;
            }
            // On a successful lock, the display name and primary flag are copied into codeBean so
            // the pay intent carries them. Free-trial numbers use the tracked launcher. Other
            // numbers open payment only when countryCode is 1; for any other country code nothing
            // is launched.
            boolean phoneNumberIsFreeTrial = intent.getBooleanExtra("phoneNumberIsFreeTrial", false);
            if (intent.getBooleanExtra("lock_phone_number", false)) {
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_PhoneList_lockNumSuccess");
                codeBean.extraInfo = displayName;
                codeBean.verifiedFlag = primaryFlag;
                if (phoneNumberIsFreeTrial) {
                    launchPayWithGaTracking();
                } else {
                    if (codeBean.countryCode == 1) {
                        launchPayActivity();
                    }
                }
            } else {
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_PhoneList_lockNumFail");
                // -2 and -1 (including a missing extra) show the timeout toast, 0 shows no toast,
                // 660 shows the number-unavailable toast, and anything else shows the
                // server-failure toast. Every failure then shows the lock-fail dialog and hides
                // progress.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == -2 || errCode == -1) {
                    Toast.makeText(context, R.string.timeout_content,
                            Toast.LENGTH_LONG).show();
                } else if (errCode == 0) {
                    // No toast for this code
                } else if (errCode == 660) {
                    Toast.makeText(context,
                            R.string.private_toast_phone_number_unavailable,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context,
                            R.string.private_toast_server_failure,
                            Toast.LENGTH_LONG).show();
                }
                showLockFailDialog();
                activity.hideDialog();
            }
        } else if ("ws.cysano.im.model.constant.BIND_PHONE_NUMBER".equals(action)) {
            // The bind result is handled only for command tag 52, without isOwnResultTag, though
            // the pendingBuyTag check at the top still applies. A result of 1 moves on to the
            // settings request; any other value passes errCode to showBuyResult as the result
            // code.
            int result = intent.getIntExtra("result", 0);
            if (52 == commandTag) {
                if (1 == result) {
                    applyTelviVexSetting();
                } else {
                    int errCode = intent.getIntExtra("errCode", 0);
                    showBuyResult(activity, errCode);
                }
            }
        }
    }

    /**
     * Builds the PhoneBean from codeBean plus the stored order fields. payType 1, status 5 and
     * provision 15 are fixed. planType falls back to CallPlanState when callPlanId is 0; for
     * example, with callPlanId 0 and state plan 7, planType becomes 7. The method then creates or
     * updates the trial plan, fires the primary-number event when it applies, reports success and
     * hides progress.
     */
    public final void bindNewPhoneNumber(boolean defaultFlag) {
        if (defaultFlag) {
            codeBean.verifiedFlag = primaryFlag;
        }
        // Save phone information
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = codeBean.extraInfo;
        phoneBean.sourceType = orderStatus;
        phoneBean.updateTime = orderNo;
        phoneBean.planCode = productId;
        phoneBean.planDescription = paymentId;
        phoneBean.status = 5;
        phoneBean.provision = 15;
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        if (callPlanId != 0) {
            phoneBean.planType = callPlanId;
        } else {
            phoneBean.planType = CallPlanState.getInstance().getPlanId();
        }
        phoneBean.retryCount = 0;
        phoneBean.providerId = codeBean.providerId;
        // Numbers with isoCountryName "CA" get a fixed package service id. Here every other number
        // gets an empty string, whereas rebindPhoneNumber and savePhoneBean keep codeBean's own
        // value.
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }
        // With orderStatus 5 no row is inserted here, yet the trial plan and success report below
        // still run.
        if (orderStatus != 5) {
            TelviVexTableOperation
                    .insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
        }
        Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                String.valueOf(UserSession.getInstance().getCurrentUserId()) + "==status:" + orderStatus
                        + ", phone:" + phoneBean.phoneNumber);
        // Create a trial call plan for the number
        createTrialCallPlan(phoneBean.planType);
        Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver", "phoneNumber:"
                + phoneBean.phoneNumber + ", primaryFlag:" + phoneBean.primaryFlag);
        // The session event fires only for a primary number on an order with status 0.
        if (phoneBean.primaryFlag && orderStatus == 0) {
            UserSession.getInstance().handleEvent(phoneBean.phoneNumber, phoneBean.provision);
        }
        showBuyResult(activity, 0);
        activity.hideDialog();
    }

    /**
     * Differs from bindNewPhoneNumber in several ways: it sets extraInfo from displayName first,
     * uses sourceType 0, carries no order number or status, inserts unconditionally and gets the
     * session via getOrCreate. It creates no trial plan and does not hide the progress dialog
     * itself.
     */
    public final void rebindPhoneNumber(boolean defaultFlag) {
        codeBean.extraInfo = displayName;
        if (defaultFlag) {
            codeBean.verifiedFlag = primaryFlag;
        }
        // Save phone information
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = codeBean.extraInfo;
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.sourceType = 0;
        if (callPlanId != 0) {
            phoneBean.planType = callPlanId;
        } else {
            phoneBean.planType = CallPlanState.getInstance().getPlanId();
        }
        phoneBean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = codeBean.packageServiceId != null ? codeBean.packageServiceId : "";
        }
        TelviVexTableOperation
                .insertPhoneBean(String.valueOf(UserSession.getOrCreate(activity).getCurrentUserId()), phoneBean);
        Logger.logInfo("InitPhoneNumberDataAfterBuyReceiver",
                "re success，managerPhoneNumber, displayName:" + displayName + ", phoneNumber:"
                        + phoneBean.phoneNumber + " " + callPlanId);
        showBuyResult(activity, 0);
    }

    /**
     * Does nothing once the session has a verified number. applyTelviVexSetting calls it
     * after every request, whatever the outcome.
     */
    public void showNetworkError() {
        // For a session without a verified number, the progress dialog is hidden and replaced by a
        // one-button network error dialog.
        if (!UserSession.getInstance().hasVerifiedNumber) {
            activity.hideDialog();
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
        }
    }

    /**
     * Does nothing without a codeBean. The planId string is sent both as planId and as subsPId,
     * and orderAction is JSON built from codeBean. Request code 4 routes the payment result to the
     * host's onActivityResult.
     */
    public final void launchPayActivity() {
        if (codeBean == null) {
            return;
        }
        activity.showDialog();
        Intent intent = new Intent(activity, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", price);
        intent.putExtra("tag", tag);
        intent.putExtra("orderAction", TelviVexUtil.buildPayJson(codeBean, false));
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", planId);
        intent.putExtra("showSubsBuyAgainDialog", showSubsBuyAgain);
        intent.putExtra("isMainProductForGA", isMainProductForGa);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Sends the same pay intent as launchPayActivity, preceded by two analytics events for the
     * free-trial path.
     */
    public final void launchPayWithGaTracking() {
        if (codeBean == null) {
            return;
        }

        DtAnalytics.trackEventNoLabel("guide_process", "adpromote_ft_buyAction");
        DtAnalytics.trackEvent("dfvxhg", "adpromote_ft_buyAction");

        activity.showDialog();
        Intent intent = new Intent(activity, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("price", price);
        intent.putExtra("tag", tag);
        intent.putExtra("orderAction", TelviVexUtil.buildPayJson(codeBean, false));
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", planId);
        intent.putExtra("showSubsBuyAgainDialog", showSubsBuyAgain);
        intent.putExtra("isMainProductForGA", isMainProductForGa);
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Keeps a non-zero callPlanId and otherwise reads it from CallPlanState. If that is still 0,
     * it sends a balance request and returns; when called again with retryCount at 4, nothing
     * further is done. Once an id is known it moves on to the bind.
     */
    public final void resolveCallPlanId() {
        if (callPlanId == 0) {
            callPlanId = CallPlanState.getInstance().getPlanId();
            if (callPlanId == 0) {
                if (retryCount <= 3) {
                    retryCount++;
                    requestBalance();
                }
            } else {
                bindPhoneNumber();
            }
        } else {
            bindPhoneNumber();
        }
    }

    /**
     * The session may hold at most three numbers. At three or more, a toast is shown and the user
     * is sent home instead of binding.
     */
    public final void bindPhoneNumber() {
        // Determine if there have been 3 phone numbers bound
        int boundPhoneCount = UserSession.getInstance().countPhones();
        if (boundPhoneCount >= 3) {
            ToastUtils.showToastResId(activity, R.string.key_bl_burn_numbers_3);
            goToMainPlain();
        } else {
            CommonRestCall.bindPhoneNumber(codeBean, callPlanId);
        }
    }

    /**
     * The int parameter is the numeric plan id, while the product id comes from the planId string
     * set in setOrderInfo. The method first tries to update an existing trial row for this number
     * and inserts a new plan only when that update returns false.
     */
    public final void createTrialCallPlan(int planId) {
        String productId = this.planId;
        if (!TelviVexTableOperation.updateTrialCallProductId(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                codeBean.phoneNumber, productId)) {
            Callplan callPlan = new Callplan();
            callPlan.planName = "Trial " + activity.getString(R.string.issue_call_plan);
            callPlan.planId = planId;
            callPlan.productId = productId;
            // -1 marks the minute and text caps as unlimited.
            callPlan.maxTotalMinutes = -1;
            callPlan.maxTotalTexts = -1;
            // Get package validity time
            callPlan.expiration = CallingPlan.getDurationDays(productId);
            // endTime is in epoch seconds. For example, a 30-day product gives now/1000 + 30*86400
            // = now + 2,592,000 seconds.
            callPlan.endTime = System.currentTimeMillis() / 1000L
                    + CallingPlan.getDurationDays(productId) * 24 * 60 * 60;
            TelviVexTableOperation
                    .insertCallPlan(String.valueOf(UserSession.getInstance().getCurrentUserId()), callPlan);
        }
    }

    /**
     * Nothing is written when both the argument and CallPlanState give plan 0. Otherwise the row
     * for the number in the host intent's phone_number extra is replaced: its trial call moves to
     * the new number, the old row is deleted, and the new one is inserted. The display name comes
     * from the field, not from codeBean.extraInfo.
     */
    public final void savePhoneBean(int callPlanIdM) {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = displayName;
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.sourceType = 0;
        phoneBean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = codeBean.packageServiceId != null ? codeBean.packageServiceId : "";
        }
        if (callPlanIdM != 0) {
            phoneBean.planType = callPlanIdM;
        } else {
            phoneBean.planType = CallPlanState.getInstance().getPlanId();
        }
        Logger.logInfo("TAG", "phone3--" + phoneBean.phoneNumber + " cid:" + callPlanIdM + " phCid:" + phoneBean.planType);
        if (phoneBean.planType != 0) {
            TelviVexTableOperation.updateTrialCallPhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                    activity.getIntent().getStringExtra("phone_number"), phoneBean.phoneNumber);
            TelviVexTableOperation.deletePhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                    activity.getIntent().getStringExtra("phone_number"));
            // Save information to local database
            TelviVexTableOperation
                    .insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
        }
    }

    public final void requestBalance() {
        try {
            // The request is tagged with the shared pendingBuyTag, not this instance's tag.
            // Failures are only logged.
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, pendingBuyTag);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("InitPhoneNumberDataAfterBuyReceiver", e.getMessage());
        }
    }

    /**
     * primaryFlag is sent as 1 or 0, and the request is tagged with this.tag. A thrown exception
     * only hides progress, and showNetworkError runs whether or not the call threw.
     */
    public final void applyTelviVexSetting() {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = codeBean.phoneNumber;
        param.displayName = displayName;
        param.primaryFlag = primaryFlag ? 1 : 0;
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0L, tag, param);
        } catch (Exception e) {
            e.printStackTrace();
            activity.hideDialog();
        }
        showNetworkError();
    }

    public final void requestTelviVexList() {
        try {
            // Unlike the balance request, the list refresh is sent with tag 0.
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("InitPhoneNumberDataAfterBuyReceiver", e.getMessage());
        }
    }

    /**
     * Passes the coupon, call plan and number to the interim screen, then hides progress before
     * finishing the host so the dialog is not left attached.
     */
    public final void openInterimActivity(String orderCode) {
        Intent intent = new Intent(activity, PrivateInterimActivity.class);
        intent.putExtra("coupon", orderCode);
        intent.putExtra("callPlanId", callPlanId);
        intent.putExtra("phone_number", codeBean.phoneNumber);
        activity.startActivity(intent);
        activity.hideDialog();
        activity.finish();
    }

    public final void showLockFailDialog() {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.friendly_tip);
        dialog.setMessage(R.string.lock_fail_content);
        dialog.setSingleButton(R.string.lock_fail_reselect,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog's only button finishes the host activity.
                        activity.finish();
                    }
                });
        dialog.show();
    }

    /**
     * planId becomes the pay plan id, the subscription product id and the trial product id; price
     * goes only into the pay intent.
     */
    public void setOrderInfo(String planId, String pay) {
        this.planId = planId;
        this.price = pay;
    }

    public void setMainProductForGa(boolean isMainProduct) {
        isMainProductForGa = isMainProduct;
    }

    /**
     * The display name is generated, and the number is marked primary only when no primary number
     * exists yet. showConfirmDialog keeps its current value, false by default.
     */
    public void initFromNewNumber(CodeBean code, String tipText, int tag, boolean useRebindFlow) {
        this.codeBean = code;
        this.tipText = tipText;
        this.displayName = TelviVexTableOperation.generateDisplayName();
        this.primaryFlag = !TelviVexTableOperation.hasPrimaryNumber();
        this.tag = tag;
        this.useRebindFlow = useRebindFlow;
    }

    /**
     * The caller supplies every value, including whether showBuyResult uses the confirm dialog.
     */
    public void initFromExistingNumber(CodeBean code, String tipText,
                                String displayName, boolean primaryFlag, int tag, boolean useRebindFlow,
                                boolean showConfirmDialog) {
        this.codeBean = code;
        this.tipText = tipText;
        this.displayName = displayName;
        this.primaryFlag = primaryFlag;
        this.tag = tag;
        this.useRebindFlow = useRebindFlow;
        this.showConfirmDialog = showConfirmDialog;
    }

    public void setShowSubsBuyAgain(boolean showSubsBuyAgain) {
        this.showSubsBuyAgain = showSubsBuyAgain;
    }
}
