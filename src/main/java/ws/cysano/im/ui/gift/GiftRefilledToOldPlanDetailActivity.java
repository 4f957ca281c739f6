/*
 * Shows a chosen phone's current plan next to a gifted plan and, on confirmation, asks the client
 * instance to extend the old plan with the gift. Both plan ids come from intent extras, and
 * refreshPlanInfo reads the two plans from the local tables to fill the views. Pressing refill
 * starts a 10-second timeout, shows a blocking progress dialog and calls ExtendCallPlan. The
 * outcome arrives as an EXTEND_CALLPLAN broadcast to extendReceiver, which either shows an error
 * or updates local records, requests the balance and finishes with RESULT_OK. If no broadcast
 * arrives in time, TimeoutTask shows a timeout dialog instead.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.plan.PlanMapper;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class GiftRefilledToOldPlanDetailActivity extends BasePrivateActivity implements View.OnClickListener {

    public String TAG11 = "GiftRefilledToOldPlanDetailActivity";
    public LoadingDialog progressDialog = null;
    public TextView phoneNameView;
    public TextView phoneNumberView;
    public TextView oldPlanNameView;
    public TextView tvMins;
    public TextView tvSms;
    public TextView tvDays;
    public TextView fillPlanNameView;
    public TextView tvRemainMins;
    public TextView tvRemainSms;
    public TextView tvRemainDays;
    public Button refillButton;
    public String phoneNumber = "";
    /**
     * Id of the plan being given, read from the "giftplanId" extra. The list screen does not set
     * this key itself, so it is present only if it was among the extras the list screen forwarded;
     * otherwise it is 0.
     */
    public long giftPlanId = 0;
    /**
     * Plan id of the phone receiving the refill, from the "planId" extra that the list screen
     * sets; 0 if absent.
     */
    public long oldPlanId = 0;
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    /**
     * Timer and task that guard one refill request; onClick replaces both on each attempt and
     * cancelTimers clears them.
     */
    public Timer timer = null;
    public TimeoutTask timeoutTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_gift_refill_to_old_plan_detail);
        setCommonTitle(getString(R.string.gift_refill_to_this_plan));
        initViews();
        bindListeners();
        initServices();
    }

    private void bindListeners() {
        refillButton.setOnClickListener(this);
        // The receiver is registered here in onCreate and unregistered only in onDestroy, so
        // results still arrive while the screen is paused. On API 33 and above it is registered as
        // not exported, so other apps cannot deliver to it.
        IntentFilter extendFilter = new IntentFilter("ws.cysano.im.model.constant.EXTEND_CALLPLAN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(extendReceiver, extendFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(extendReceiver, extendFilter);
        }
    }

    public final void initServices() {
        phoneNumber = getIntent().getStringExtra("phone_number");
        giftPlanId = getIntent().getLongExtra("giftplanId", 0);
        oldPlanId = getIntent().getLongExtra("planId", 0);
        Logger.logInfo(TAG11, "phone:" + phoneNumber + "\uff0c giftPlanid:" + giftPlanId + ", oldplanId:" + oldPlanId);

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        // Runs after initViews because it writes into the views found there, and after the extras
        // are read because it looks up plans by those ids.
        refreshPlanInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Jucore instance callback is unregistered on every pause; the extend result still
        // reaches this screen through extendReceiver, which stays registered until onDestroy.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onDestroy() {
        // The progress dialog is dismissed and the pending timeout cancelled before teardown, so
        // the timeout does not fire on a destroyed screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        cancelTimers();
        unregisterReceiver(extendReceiver);
        super.onDestroy();
    }

    /**
     * Cancels and nulls the Timer and its task separately; each cancel has its own try, so a
     * failure in one is logged and the other is still attempted. A cancelled java.util.Timer
     * cannot schedule again, which is why onClick builds a new one after calling this.
     */
    public final void cancelTimers() {
        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {
                Logger.logInfo(TAG11, "timer cancel:" + e.toString());
            }
        }

        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                Logger.logInfo(TAG11, "task cancel:" + e.toString());
            }
        }
    }

    /**
     * Asks Jucore for the current balance after a successful refill. Any exception is printed and
     * logged and does not stop the success path in extendReceiver.
     */
    public final void queryBalance() {
        try {
            // query balance
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 4);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG11, e.getMessage());
        }
    }

    public BroadcastReceiver extendReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the EXTEND_CALLPLAN action is handled, and the "result" flag chooses between
            // the error path and the success path.
            if ("ws.cysano.im.model.constant.EXTEND_CALLPLAN".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                int cmdCookie = bundle.getInt("cmdCookie");
                int command_tag = bundle.getInt("command_tag");
                boolean result = bundle.getBoolean("result");

                // On failure, the progress dialog and the timeout are cleared before the error
                // dialog appears, so no timeout dialog follows it.
                if (!result) {
                    dismissProgressDialog();
                    cancelTimers();
                    MessageDialog messageDialog = new MessageDialog(GiftRefilledToOldPlanDetailActivity.this);
                    messageDialog.setTitle(R.string.error);
                    messageDialog.setMessage(R.string.my_account_show_operate_fail);
                    messageDialog.setPositiveButton(R.string.ok, null);
                    messageDialog.show();

                } else {

                    //update plan info in sender's msg
                    Callplan callplan = TelviVexTableOperation.queryCallPlanById(giftPlanId);
                    // The gift's chat message is updated only for a plan with giftFlag 2, a
                    // non-empty productId and a positive giftSender. The row is located by sender
                    // because no message id is passed, and the plan type comes from PlanMapper for
                    // that productId.
                    if (callplan != null && callplan.giftFlag == 2 && !TextUtil.isEmpty(callplan.productId) && callplan.giftSender > 0) {
                        Logger.logInfo(TAG11, "giftCallPlan , update msg with no msgId , productId:" + callplan.productId + ", giftSender:" + callplan.giftSender);
                        ChatGroupMessageTableOperation.updateReceivedPhotoColumn(null, 1, "messageHigh", callplan.giftSender, new PlanMapper().getPlanType(callplan.productId));
                    }

                    // Repoints this phone's local record for the current user from its old plan to
                    // giftPlanId.
                    TelviVexTableOperation.updatePlanId(String.valueOf(UserSession.getInstance().getCurrentUserId()),phoneNumber, giftPlanId);

                    queryBalance();

                    UserSession.getInstance().getAppContext();
                    Intent intent2 = new Intent();
                    // RESULT_OK here makes the list screen's onActivityResult finish it as well;
                    // the timer and the progress dialog are left for onDestroy to clear.
                    GiftRefilledToOldPlanDetailActivity.this.setResult(RESULT_OK, intent2);
                    finish();
                }
            }
        }
    };

    public final void initViews() {
        phoneNameView = (TextView) findViewById(R.id.choose_old_plan_to_refill_phone_name);
        phoneNumberView = (TextView) findViewById(R.id.choose_old_plan_to_refill_phone_number);
        oldPlanNameView = (TextView) findViewById(R.id.old_plan_name);
        tvMins = (TextView) findViewById(R.id.tv_mins);
        tvSms = (TextView) findViewById(R.id.tv_sms);
        tvDays = (TextView) findViewById(R.id.tv_days);
        fillPlanNameView = (TextView) findViewById(R.id.fill_plan_name);
        tvRemainMins = (TextView) findViewById(R.id.tv_remain_mins);
        tvRemainSms = (TextView) findViewById(R.id.tv_remain_sms);
        tvRemainDays = (TextView) findViewById(R.id.tv_remain_days);
        refillButton = (Button) findViewById(R.id.btn_refill_to_old_plan);
        // The loading dialog is created once here and reused for every refill attempt.
        progressDialog = new LoadingDialog(this);
    }

    public final void refreshPlanInfo() {
        // The active phone record supplies the name, number, plan code and expiry. If it is
        // missing, those views and tvDays keep the text the layout set.
        PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()),phoneNumber);
        if (phoneBean != null) {
            phoneNameView.setText(phoneBean.displayName);
            phoneNumberView.setText(phoneBean.getFormattedPhoneNumber());
        }

        // For the old plan, each remaining amount is the total minus incoming use minus outgoing
        // use.
        Callplan callplan = TelviVexTableOperation.queryCallPlanById(oldPlanId);
        if (callplan != null) {
            Logger.logInfo(TAG11, "proid:" + callplan.productId + ", planid:" + callplan.planId);
            PlanMapper mapper = new PlanMapper();
            String planName = mapper.getPlanName(this, callplan.productId);
            oldPlanNameView.setText(planName);
            int remainMins = callplan.maxTotalMinutes - callplan.usedMinutesIn - callplan.usedMinutesOut;
            // A value of 1 or less uses the singular string, and negatives are clamped to 0. For
            // example, 100 minutes with 60 in and 45 out gives -5, shown as 0 in the singular
            // form; 100 with 30 in and 20 out gives 50 in the plural form.
            if (remainMins <= 1) {
                tvMins.setText(getString(R.string.private_text_mins_single, remainMins <= 0 ? 0 : remainMins));
            } else {
                tvMins.setText(getString(R.string.private_text_mins, remainMins <= 0 ? 0 : remainMins));
            }
            int remainSms = callplan.maxTotalTexts - callplan.usedTextsIn - callplan.usedTextsOut;
            // CM_AND_IAP_CALLINGPLAN_11 always shows unlimited texts, whatever the counters say.
            if (callplan.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
                tvSms.setText(R.string.private_unlimited_text);
            } else if (remainSms <= 1) {
                tvSms.setText(getString(R.string.private_text_sms_single, remainSms <= 0 ? 0 : remainSms));
            } else {
                tvSms.setText(getString(R.string.private_text_sms, remainSms <= 0 ? 0 : remainSms));
            }
            // Days left come from the phone's expireTime through DateUtil.daysCeil, and are 0 when
            // there is no phone record.
            int remainExpiration = phoneBean == null ? 0 : DateUtil.daysCeil((long) phoneBean.expireTime);
            if (phoneBean == null) {
                // Without an active phone record, tvDays keeps the text the layout set.
            } else if (AndroidPaySubsManager.isArGroupPackage(phoneBean.planCode)) {
                // A plan recognised by isArGroupPackage shows a fixed string instead of the
                // computed days: Key_7108 with "1", Key_7109 with "6" or Key_7110 with "1", chosen
                // by planCode. An ar group code matching none of these prefixes leaves tvDays
                // unchanged.
                if (phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                        || phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")) {
                    tvDays.setText(getString(R.string.Key_7108, "1"));
                } else if (phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_callingplan_06")
                        || phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade")
                        || phoneBean.planCode
                        .equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01")
                        || phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_cmn_callingplan_06")
                        || phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")
                        || phoneBean.planCode
                        .equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01")) {
                    tvDays.setText(getString(R.string.Key_7109, "6"));
                } else if (phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_callingplan_11")
                        || phoneBean.planCode
                        .startsWith("ar_group_cm_and_iap_cmn_callingplan_11")) {
                    tvDays.setText(getString(R.string.Key_7110, "1"));
                }
            } else if (remainExpiration <= 0) {
                // A plan outside the ar group with 0 or fewer days left is shown as expired.
                tvDays.setText(R.string.private_phone_expired);
            } else {
                tvDays.setText(getString(R.string.private_text_valid_days, remainExpiration));
            }
        }


        // For the gift plan, minutes and texts follow the same rules as the old plan. Its title
        // comes from getPlanTitle, and its days come from the plan's own expiration field, not the
        // phone record.
        Callplan callplan2 = TelviVexTableOperation.queryCallPlanById(giftPlanId);
        if (callplan2 != null) {
            Logger.logInfo(TAG11, "proid:" + callplan2.productId + ", planid:" + callplan2.planId);
            PlanMapper mapper = new PlanMapper();
            String planName = mapper.getPlanTitle(this, callplan2.productId);
            fillPlanNameView.setText(planName);
            int remainMins = callplan2.maxTotalMinutes - callplan2.usedMinutesIn - callplan2.usedMinutesOut;
            if (remainMins <= 1) {
                tvRemainMins.setText(getString(R.string.private_text_mins_single, remainMins <= 0 ? 0 : remainMins));
            } else {
                tvRemainMins.setText(getString(R.string.private_text_mins, remainMins <= 0 ? 0 : remainMins));
            }
            int remainSms = callplan2.maxTotalTexts - callplan2.usedTextsIn - callplan2.usedTextsOut;
            if (callplan2.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
                tvRemainSms.setText(R.string.private_unlimited_text);
            } else if (remainSms <= 1) {
                tvRemainSms.setText(getString(R.string.private_text_sms_single, remainSms <= 0 ? 0 : remainSms));
            } else {
                tvRemainSms.setText(getString(R.string.private_text_sms, remainSms <= 0 ? 0 : remainSms));
            }
            int remainExpiration = callplan2.expiration;
            if (remainExpiration <= 0) {
                tvRemainDays.setText(R.string.private_phone_expired);
            } else {
                tvRemainDays.setText(getString(R.string.private_text_valid_days, remainExpiration));
            }
        }
    }

    /**
     * Runs on the Timer's background thread 10 seconds after a refill starts, unless cancelTimers
     * runs first. It dismisses the progress dialog and then posts the timeout dialog through
     * showTimeoutDialog.
     */
    public class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            Logger.logInfo(TAG11, "task time out");
            showTimeoutDialog();
        }
    }

    public final void showTimeoutDialog() {
        // runOnUiThread is needed because the caller is the Timer thread, and dialogs must be
        // shown on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(GiftRefilledToOldPlanDetailActivity.this);
                messageDialog.setTitle(R.string.timeout_title);
                messageDialog.setMessage(R.string.timeout_content);
                messageDialog.setPositiveButton(R.string.ok, null);
                messageDialog.show();
            }
        });
    }

    public final void dismissProgressDialog() {
        // The dismissal is skipped while the activity is finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
            progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickDebounce reports as within 700 ms are ignored, which guards against
        // sending duplicate ExtendCallPlan requests.
        if (ClickDebounce.isFastClick(700)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_refill_to_old_plan:
                if (UserSession.getInstance().hasVerifiedNumber) {

                    // Any earlier timeout is cancelled, and a fresh Timer is armed for 10 000 ms
                    // before the request is sent, so the deadline covers the whole wait for the
                    // broadcast.
                    cancelTimers();
                    timer = new Timer();
                    timeoutTask = new TimeoutTask();
                    timer.schedule(timeoutTask, 10 * 1000);

                    progressDialog.show();
                    // The dialog is made non-cancelable, so the user waits for either the
                    // broadcast or the timeout.
                    progressDialog.setCancelable(false);
                    // giftPlanId is passed as both the first and the last argument, with 2 and
                    // oldPlanId between them. The result is not returned here; it arrives later
                    // through extendReceiver.
                    clientInstance.ExtendCallPlan(giftPlanId, 2,
                            oldPlanId, giftPlanId);
                    Logger.logInfo(TAG11, "refill " + giftPlanId + " to " + oldPlanId);
                } else {
                    // Without a verified number, no request or timer is started and a
                    // network-error dialog is shown.
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setPositiveButton(R.string.ok, null);
                    messageDialog.show();
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }
}
