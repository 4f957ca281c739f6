/*
 * Shows a trial package for the number passed in the "code_bean" intent extra, and runs the trial
 * signup as a chain of native calls whose results come back as broadcasts to resultReceiver. A buy
 * click sends OrderTelviVex. An ORDER result of 0 sends TrialCallPlan. A successful TRIAL result
 * stores the number locally, sends TelviVexSetting with command 7 and requests package details. A
 * SET result with tag 7 stores the number again and routes the user on. The loading dialog stays
 * up across the successful steps and is dismissed on failures and at the end; the receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
 * activity.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.guide.GuideKeys;
import app.promo.MessageDialog;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;

/**
 * Description:试用套餐详情。
 */
public class PrivateTrialPackageDetailsActivity extends BasePrivateActivity implements View.OnClickListener {
    private final String TAG = "PrivateTrialPackageDetailsActivity";
    public TextView limitDaysView;
    /**
     * Filled from the "code_bean" extra in initServices; several methods below re-read the extra
     * into a local of the same name instead of using this field, and onClick and the receiver
     * null-check it only to choose analytics labels.
     */
    public CodeBean codeBean;
    /**
     * True when no number existed when the screen opened; it is computed once in initServices, so
     * it keeps that value even after savePhoneBean inserts this number, and is sent as 1 or 0 in
     * both the order and the setting call.
     */
    public boolean isPrimary;
    /**
     * Generated once so the order request, the number setting and both saved PhoneBeans carry the
     * same name.
     */
    public String defaultDisplayName;
    /**
     * Formatted local number shown on the screen and used as the route dialog title.
     */
    public String displayPhone;

    /**
     * One-shot guard cleared on first use in routeAfterTrial, so a repeated SET result cannot open
     * a second screen or dialog.
     */
    public boolean routePending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_trial_package_details);
        setCommonTitle(getString(R.string.Key_6851));
        initProgress();
        initServices();
        // Registered last, after codeBean and the loading dialog exist, because the result
        // handlers read both; onDestroy pairs this with unregisterReceiver.
        registerResultReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_title_back_rl) {
            finish();
        } else if (id == R.id.btn_buy_package) {
            if (codeBean != null) {
                // expiredFlag only picks the analytics category here; the order is sent whether or
                // not codeBean is set.
                if (codeBean.expiredFlag) {
                    AnalyticsReporter.sendLogEvent(this, "" + "Feature Number Trial", "feature_number_trial_detail_view_click_trial", null, 0);
                } else {
                    AnalyticsReporter.sendLogEvent(this, "" + "Private Number", "私密号码—试用trial套餐", null, 0);
                }
            }
            orderTelviVex();
        }
    }

    public final void initProgress() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
    }

    public final void initServices() {
        TextView packageDetailsView = findViewById(R.id.texts_and_mins_nums);
        packageDetailsView.setText(getString(R.string.Key_6739, 20) + "\n" + getString(R.string.Key_6740, 20));
        codeBean = getIntent().getParcelableExtra("code_bean");
        displayPhone = codeBean.formatLocalNumber();
        TextView phoneNumberView = findViewById(R.id.tv_phone);
        phoneNumberView.setText(displayPhone);
        defaultDisplayName = TelviVexTableOperation.generateDisplayName();
        isPrimary = !TelviVexTableOperation.hasExistingNumbers();
        limitDaysView = findViewById(R.id.private_number_trial_limit_days);
        String days = SettingTable.getStringSetting("telviVexLimitDays", this);
        // An empty or missing telviVexLimitDays setting hides the limit line instead of showing a
        // blank count.
        if (!TextUtil.isEmpty(days)) {
            limitDaysView.setText(getString(R.string.Key_6917, days));
        } else {
            limitDaysView.setVisibility(View.GONE);
        }
    }

    /**
     * 保存电话号码。（CodeBean转换成PhoneBean）
     */
    public final void savePhoneBean() {
        // Builds the local record from the intent extra rather than the field, with pay type 1 and
        // primaryFlag always true, and stores it under the user id from UserSession.getInstance().
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1; /* 支付类型 */
        phoneBean.sourceType = 0; /* source类型 */
        phoneBean.primaryFlag = true; /* 是否首要号码 */
        phoneBean.displayName = defaultDisplayName; /* 显示名称 */
        phoneBean.lastSyncTime = System.currentTimeMillis(); /*此item(电话号码)最后同步时间*/
        phoneBean.retryCount = 0; /*查询此item是否到期的重试次数*/
        // defaultFlag carries expiredFlag, so a trial on an expired number is stored with
        // defaultFlag true.
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.providerId = codeBean.providerId;

        String isoCountryName = codeBean.isoCountryName;
        // The null check comes first, so a bean without an ISO name falls to the empty service id;
        // only "CA" gets the fixed id.
        if (isoCountryName != null && isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }

        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
    }

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receiver) {
            // Drops every result while isDialogAllowed() is false, which also skips the
            // dismissLoadingDialog call at the end.
            if (!isDialogAllowed()) {
                return;
            }
            String action = receiver.getAction();
            if ("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER".equals(action)) {/*试用套餐*/
                boolean result = receiver.getBooleanExtra("result", false);
                // On success this branch returns before dismissLoadingDialog, keeping the dialog
                // up while the TelviVexSetting call started by applyNumberSetting is pending; its
                // SET result later dismisses it.
                if (result) {/*试用成功*/
                    savePhoneBean();/*保存号码*/
                    applyNumberSetting();/*设置号码*/
                    requestPackageDetails();
                    if (FileUtils.isChinaMainland(PrivateTrialPackageDetailsActivity.this)) {
                        AnalyticsReporter.sendLogEvent(PrivateTrialPackageDetailsActivity.this, "" + "Private Number Trial", "cn", null, 0);
                    } else {
                        AnalyticsReporter.sendLogEvent(PrivateTrialPackageDetailsActivity.this, "" + "Private Number Trial", "us", null, 0);
                    }
                    if (codeBean != null) {
                        if (codeBean.expiredFlag) {
                            AnalyticsReporter.sendLogEvent(PrivateTrialPackageDetailsActivity.this, "" + "Feature Number Trial", "feature_number_trial_ok", null, 0);
                            SettingTable.saveIntSetting("trialPhoneNumberOrFeatureNumber", 1, PrivateTrialPackageDetailsActivity.this);// 试用FeatureNumber--1.trial到期号码成功
                        } else {
                            AnalyticsReporter.sendLogEvent(PrivateTrialPackageDetailsActivity.this, "" + "Private Number", "私密号码—试用trial套餐成功", null, 0);
                            // Value 2 records that an ordinary trial succeeded, as opposed to 1
                            // for an expired number.
                            SettingTable.saveIntSetting("trialPhoneNumberOrFeatureNumber", 2, PrivateTrialPackageDetailsActivity.this);
                        }
                    }
                    return;
                } else {
                    if (codeBean != null) {
                        if (codeBean.expiredFlag) {/*到期号码试用fail*/
                            AnalyticsReporter.sendLogEvent(PrivateTrialPackageDetailsActivity.this, "" + "Feature Number Trial", "feature_number_trial_fail", null, 0);
                        } else { // 正常的trial套餐
                            AnalyticsReporter.sendLogEvent(PrivateTrialPackageDetailsActivity.this, "" + "Private Number", "私密号码—试用trial套餐失败", null, 0);
                        }
                    }

                    // A missing errCode defaults to -1 and is shown as a timeout, like -2; 0 shows
                    // no toast and any other code shows the unavailable toast. Example: errCode
                    // 630 here shows the unavailable toast and the dialog is dismissed, but the
                    // screen stays open.
                    int errCode = receiver.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                    } else if (errCode != 0) {
                        Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // Only 0 moves on, calling requestTrialCallPlan and returning so the dialog stays
                // up for the trial result. Every other code, including a missing extra read as -1,
                // shows a toast and closes the screen; 631 gets its own message while 630 and
                // unknown codes share the unavailable one.
                int errCode = receiver.getIntExtra("errCode", -1);
                if (errCode == -2 || errCode == -1) {
                    Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                } else if (errCode == 0) { // 成功，申请套餐。
                    requestTrialCallPlan();
                    return;
                } else if (errCode == 630) {
                    Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                } else if (errCode == 631) { // 631=已经领取过了
                    Toast.makeText(context, R.string.private_toast_no_freechance, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                }
                closeScreen();
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int command_tag = receiver.getIntExtra("command_tag", 0);
                // 7 matches the command passed to TelviVexSetting in applyNumberSetting;
                // other tags only dismiss the dialog.
                if (command_tag == 7) {
                    boolean isAccess = receiver.getBooleanExtra("param_staus", false);
                    savePhoneBeanAndRoute(isAccess);
                }
            }
            // Reached after failures, after SET results with a tag other than 7, and after
            // routing.
            dismissLoadingDialog();
        }
    };

    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    public final void routeAfterTrial() {
        if (routePending) {
            routePending = false;
            // Tests the GuideKeys entry points against guideNone in fixed priority: keypad, then
            // 2To1 message, then route dialogs of type 0, 1 and 2; with no match, the number's
            // details screen opens. Example: guideNone equal to callGuideEnterBuyNumber shows the
            // dialog whose cancel calls openMainHome.
            if (GuideKeys.callKeypadEnterBuyNumber.equals(GuideKeys.guideNone)) {
                openMainWithPhone();
            } else if (GuideKeys.msg2To1EnterBuyNumber.equals(GuideKeys.guideNone)) {
                openMainTertiary();
            } else if (GuideKeys.msgGuideEnterBuyNumber.equals(GuideKeys.guideNone)) {
                showRouteDialog(this, 0);
            } else if (GuideKeys.callGuideEnterBuyNumber.equals(GuideKeys.guideNone)) {
                showRouteDialog(this, 1);
            } else if (GuideKeys.moreProfileGiftEnterBuyNumber.equals(GuideKeys.guideNone)) {
                showRouteDialog(this, 2);
            } else {
                openPhoneDetails();
            }
            // Reset after whichever branch ran, so the recorded entry point is consumed by this
            // one routing.
            GuideKeys.guideNone = "";
        }
    }

    public final void savePhoneBeanAndRoute(boolean isAccess) {
        // Builds the same record as savePhoneBean, so insertPhoneBean is called again for this
        // number; here the user id comes from UserSession.fromContext(this), and routing runs only
        // after the insert.
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1; /* 支付类型 */
        phoneBean.sourceType = 0; /* source类型 */
        phoneBean.primaryFlag = true; /* 是否首要号码 */
        phoneBean.displayName = defaultDisplayName; /* 显示名称 */
        phoneBean.lastSyncTime = System.currentTimeMillis(); /*此item(电话号码)最后同步时间*/
        phoneBean.retryCount = 0; /*查询此item是否到期的重试次数*/
        phoneBean.defaultFlag = codeBean.expiredFlag;
        phoneBean.providerId = codeBean.providerId;
        String isoCountryName = codeBean.isoCountryName;
        if (isoCountryName != null && isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }

        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.fromContext(this).getCurrentUserId()), phoneBean);
        routeAfterTrial();
    }

    /*购买*/
    public final void orderTelviVex() {
        // Reads the extra rather than the field; with no bean it returns before showing the dialog
        // or sending anything.
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        if (codeBean != null) {
            showDialog();
        } else {
            return;
        }
        try {
            OrderTelviVexParam orderTelviVexParam = new OrderTelviVexParam();
            orderTelviVexParam.countryCode = codeBean.countryCode;
            orderTelviVexParam.areaCode = codeBean.areaCode;
            orderTelviVexParam.phoneNumber = codeBean.phoneNumber;
            orderTelviVexParam.phoneType = codeBean.phoneType;
            // payType 1 matches the value stored in the PhoneBeans saved later.
            orderTelviVexParam.payType = 1;
            orderTelviVexParam.payYears = 0;
            orderTelviVexParam.primaryFlag = isPrimary ? 1 : 0;
            orderTelviVexParam.displayName = defaultDisplayName;
            // The reply arrives as the ORDER_PRIVATE_NUMBER broadcast handled in resultReceiver.
            Jucore.getInstance().getBriveToInst().OrderTelviVex(0L, 0, orderTelviVexParam);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissLoadingDialog();
        }
        showNetworkErrorDialog();
    }

    public final void openMainHome() {
        Intent intent = new Intent(PrivateTrialPackageDetailsActivity.this, MainActivity.class);
        intent.putExtra(GuideKeys.guidePageSwitchTabAction, GuideKeys.buyNumberJumpToCall);
        // If MainActivity is already in the task, CLEAR_TOP removes the screens above it before it
        // receives this intent with the tab action; finish() then drops this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void openMainSecondary() {
        Intent intent = new Intent(PrivateTrialPackageDetailsActivity.this, MainActivity.class);
        intent.putExtra(GuideKeys.guidePageSwitchTabAction, GuideKeys.buyNumberJumpToChat);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void openMainTertiary() {
        Intent intent = new Intent(PrivateTrialPackageDetailsActivity.this, MainActivity.class);
        intent.putExtra(GuideKeys.guidePageSwitchTabAction, GuideKeys.buyNumberJumpToChatChooseFriend);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void openMainWithPhone() {
        Intent intent = new Intent(PrivateTrialPackageDetailsActivity.this, MainActivity.class);
        intent.putExtra(GuideKeys.guidePageSwitchTabAction, GuideKeys.buyNumberJumpToKeypad);
        // Uses the codeBean field, so the keypad receives the trial number.
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber, codeBean.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void openPhoneDetails() {
        Intent intent = new Intent(PrivateTrialPackageDetailsActivity.this, PrivatePhoneNumberDetailsActivity.class);
        // Forwards this screen's own "phone_number" extra; go_to is fixed at 1.
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /*关闭页面*/
    public final void closeScreen() {
        finish();
    }

    /*申请成功，并保存，获取套餐详情*/
    public final void requestPackageDetails() {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        // setPackage limits the broadcast to receivers in this app; result true mirrors the
        // successful trial result that triggered it.
        intent.setPackage(getPackageName());
        intent.putExtra("result", true);
        sendBroadcast(intent);
    }

    public final void requestTrialCallPlan() {
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        if (codeBean != null) {
            try {
                // Its reply arrives as TRIAL_PRIVATE_NUMBER. With no bean, or if the call throws,
                // the dialog is dismissed here because the ORDER handler returned without
                // dismissing it.
                Jucore.getInstance().getBriveToInst().TrialCallPlan(0, 0, codeBean.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, e.getMessage());
                dismissLoadingDialog();
            }
        } else {
            dismissLoadingDialog();
        }
        showNetworkErrorDialog();
    }

    public final void applyNumberSetting() {
        TelviVexSettingParam param = new TelviVexSettingParam();
        // Uses the codeBean field together with the shared display name and the primary flag
        // computed when the screen opened.
        param.phoneNumber = codeBean.phoneNumber;
        param.displayName = defaultDisplayName;
        param.primaryFlag = isPrimary ? 1 : 0;
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0, 7, param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissLoadingDialog();
        }
        showNetworkErrorDialog();
    }

    /**
     * The first two buttons always call openMainTertiary and openMainWithPhone; the cancel target
     * depends on routeType: 0 opens openMainSecondary, 1 openMainHome, 2 openPhoneDetails, and any
     * other value makes cancel navigate nowhere. Every navigating button finishes this screen.
     */
    public void showRouteDialog(Activity context, final int routeType) {
        if (context == null) {
            return;
        }
        final MessageDialog prompt = new MessageDialog(context);
        prompt.setTitleText(displayPhone);
        prompt.setMessage(R.string.Key_6856);
        prompt.setOneButton(R.string.Key_6857, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainTertiary();
            }
        });
        prompt.setTwoButton(R.string.Key_6858, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainWithPhone();
            }
        });
        prompt.setThreeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == routeType) {
                    openMainSecondary();
                } else if (1 == routeType) {
                    openMainHome();
                } else if (2 == routeType) {
                    openPhoneDetails();
                }
            }
        });
        // The dialog is shown only while the passed activity is not finishing; the log line
        // records which case occurred.
        if (!context.isFinishing()) {
            Logger.logInfo(TAG, "!((Activity)context).isFinishing(): true");
            prompt.show();
        } else {
            Logger.logInfo(TAG, "!((Activity)context).isFinishing(): false");
        }
    }
}
