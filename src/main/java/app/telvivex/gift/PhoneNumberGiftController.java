/*
 * Singleton that drives the free phone-number trial as a chain of asynchronous native requests,
 * each answered by a callback here. handleBackClick starts the selected path (order pendingCode)
 * or the random path (request a list for the city's area, order its first entry); a successful
 * order leads to the trial call plan, then saving the number, fetching the number list and
 * fetching the balance. version is sent as each request's cookie and checked in most callbacks so
 * replies from abandoned attempts are dropped, while a 20-second timer task calls
 * handleTrialFailure if a step stalls. state is the awaited step, status whether a trial runs.
 */
package app.telvivex.gift;

import android.content.Context;
import android.content.Intent;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.OrderTelviVexResultBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.GiftPhoneNumberAlertActivity;

public class PhoneNumberGiftController {
    public static final String TAG = "RandomOrSelectedPhoneNumberGiftSingleton";

    /**
     * Module id sent with every request and checked first in every callback, so results meant for
     * other modules are ignored.
     */
    private static final int MODULE_PHONE_NUMBER_TRIAL = 22;
    /**
     * Values for state; GET_NUMBER_LIST, ORDER_PRIVATE_NUMBER and TRIAL_CALL_PLAN are the steps
     * the timeout task and isIdle treat as in flight.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_GET_NUMBER_LIST = 1;
    public static final int STATE_ORDER_PRIVATE_NUMBER = 2;
    public static final int STATE_TRIAL_CALL_PLAN = 3;
    public static final int STATE_GET_PRIVATE_NUMBER_LIST = 4;
    public static final int STATE_GET_MY_BALANCE = 5;

    /**
     * Values for status; success callbacks only move on to the next step while status is
     * STATUS_IN_TRIAL.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_IN_TRIAL = 1;

    // 点击返回后调用
    public static final int AUTO_TRIAL_SELECTED = 1;
    /**
     * Values for trialMode; only AUTO_TRIAL_RANDOM makes handleTrialFailure retry with another
     * number.
     */
    public static final int AUTO_TRIAL_RANDOM = 2;

    /**
     * One timer covers the whole attempt: it is started once per attempt and only restarted on a
     * random retry, not at each step.
     */
    private static final int TIMEOUT_VALUE = 20 * 1000; // 超时时间 20 秒
    /**
     * retryCount is only reset by resetState, so a random trial gets at most one retry.
     */
    private static final int RETRY_MAX = 1; // 换号码重试的最大次数

    public static PhoneNumberGiftController instance = null;
    /**
     * Kept in step with the PhoneNumberFreeChance setting by FreeChanceHelper; handleBackClick
     * starts no trial when it is zero or less.
     */
    public int freeChance; // 免费体验次数
    /**
     * Number ordered on the selected path; cleared by resetState.
     */
    public CodeBean pendingCode; // 选择的手机号码
    /**
     * These two flags choose the path in handleBackClick; clearActivityFlags resets both.
     */
    public boolean enteredActivity = false; // 是否进入过该页面
    public boolean enteredSelectedActivity = false; // 是否进入过该页面
    public int state; // 状态
    public int status;
    public int trialMode = 0; // 体验的模式 1：选择 2：随机
    /**
     * Read once when the singleton is built; later changes to the session's context are not picked
     * up.
     */
    public Context context = UserSession.getInstance().getAppContext();
    public int retryCount = 0;
    /**
     * Generated in orderTelviVex and reused when the number is saved, so the stored name matches
     * the one sent in the order.
     */
    public String displayName;
    /**
     * Non-null only while a timeout is scheduled; startTimeoutTimer does nothing if one already
     * exists.
     */
    public Timer timer;
    /**
     * Last number passed to orderTelviVex; trialCallPlan and saveSelectedPhoneNumber both act on
     * it.
     */
    public CodeBean selectedCode;
    // 当前城市号码列表
    public ArrayList<CodeBean> cityCodes;

    public HashMap<Integer, Boolean> callbackResults = new HashMap<Integer, Boolean>();
    /**
     * Within this class these four flags are read only through getAllowTrialCallback;
     * resetAllowFlags sets all four back to true.
     */
    public boolean allowRandomTrial = true; // 是否允许随机体验
    public boolean allowAlertShow = true; // 是否允许显示gift领取提示框
    public boolean allowTrialCallback = true; // 是否允许回调
    public boolean allowCloseBtn = true; // 是否允许显示close按钮

    public void setAllowAlertShow(boolean allowAlertShow) {
        this.allowAlertShow = allowAlertShow;
    }

    public void setAllowCloseBtn(boolean allowCloseBtn) {
        this.allowCloseBtn = allowCloseBtn;
    }

    public void setAllowTrialCallback(boolean allowTrialCallback) {
        this.allowTrialCallback = allowTrialCallback;
    }

    public void setAllowRandomTrial(boolean allowRandomTrial) {
        this.allowRandomTrial = allowRandomTrial;
    }

    // 当前请求的版本号，回调中用于匹配 cmdcookie
    public int version;

    public static PhoneNumberGiftController getInstance() {
        if (instance == null) {
            instance = new PhoneNumberGiftController();
        }

        return instance;
    }

    /**
     * 增加版本号
     */
    public void incrementVersion() {

        // Every increment invalidates callbacks and timer tasks carrying the old value; resetState
        // wraps it back to 0 once it passes 100.
        ++version;
    }

    public boolean hasOwnedPhoneNumber() {
        return TelviVexTableOperation.hasAnyTelviVex();
    }

    public boolean isAutoTrialSelectedEnabled() {
        return SettingTable.getIntSetting("autoTrialSelectedNumEnabled", context) != 0;
    }

    public boolean isAutoTrialRandomEnabled() {
        return SettingTable.getIntSetting("autoTrialRandomNumEnabled", context) != 0;
    }

    /**
     * The task captures the current version, so call incrementVersion before this when starting a
     * new attempt.
     */
    public void startTimeoutTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new GiftPhoneNumberTimeoutTask(version, context), TIMEOUT_VALUE);
            Logger.logInfo(TAG, "start timer = " + version);
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            // Cancelling the Timer drops its scheduled task and ends its thread; nulling it lets
            // the next start create a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Looks up area codes for the city name stored under ip2LocCityName; returns false and leaves
     * cityCodes unchanged when the name is empty or no codes match.
     */
    public boolean loadCityCodes() {
        Context context = UserSession.getInstance().getAppContext();
        String cityName = SettingTable.getStringSetting("ip2LocCityName", context);
        if (!TextUtil.isEmpty(cityName)) {
            ArrayList<CodeBean> list = CountryCodeDatabase.getInstance().findCodesByExactArea(cityName);
            if (list == null || list.isEmpty()) {
                Logger.logInfo(TAG, "cityName CodeBean list null.cityName = NN" + cityName);
                return false;
            } else {
                cityCodes = list;
            }
        } else {
            Logger.logInfo(TAG, "city name null");
            return false;
        }
        return true;
    }

    /**
     * 点击返回后，根据条件开始选择号码或随机号码的体验流程
     */
    public void handleBackClick() {
        //未连接不允许体验，状态不是空闲状态不允许体验
        if (!UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo(TAG, "*********** disconnect");
            clearActivityFlags();
            return;
        }
        if (status != STATUS_IDLE) {
            Logger.logInfo(TAG, "*********** status invalid = " + status);
            clearActivityFlags();
            return;
        }
        // Without having entered either activity nothing happens; otherwise the first matching
        // rule wins: no chance or an owned number clears the flags, then the selected path is
        // tried before the random one. If neither auto mode applies the flags are left set.
        if (!enteredActivity && !enteredSelectedActivity) {
            Logger.logInfo(TAG, "no enter activity");
        } else if (freeChance <= 0 || hasOwnedPhoneNumber()) {
            Logger.logInfo(TAG, "no freeChance Or has phone number");
            AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "phone_numbers_click_back_no_trial", null, 0);
            clearActivityFlags();
        } else if (isAutoTrialSelectedEnabled() && enteredSelectedActivity) {
            AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "phone_numbers_click_back_go_trial_selected", null, 0);
            showGiftAlert();
            // The version is bumped before the timer starts and the order is sent, so both carry
            // the same new cookie.
            incrementVersion();
            trialMode = AUTO_TRIAL_SELECTED;
            status = STATUS_IN_TRIAL;
            startTimeoutTimer();
            orderTelviVex(pendingCode, version);
        } else if (isAutoTrialRandomEnabled() && enteredActivity) {
            // If no city codes are found the random trial does not start and the flags stay set.
            if (loadCityCodes()) {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "phone_numbers_click_back_go_trial_random", null, 0);
                showGiftAlert();
                incrementVersion();
                trialMode = AUTO_TRIAL_RANDOM;
                status = STATUS_IN_TRIAL;
                startTimeoutTimer();
                getRandomTelviVexList(version);
            }
        }
    }

    public void clearActivityFlags() {
        enteredActivity = false;
        enteredSelectedActivity = false;
    }

    /**
     * @param codeBean    要订购的号码
     * @param cmdcookie   该参数是cmdcookie
     */
    public void orderTelviVex(CodeBean codeBean, long cmdcookie) {
        // state is set even for a null code; then no request is sent and only the timeout task
        // ends the attempt.
        state = STATE_ORDER_PRIVATE_NUMBER;

        selectedCode = codeBean;
        if (codeBean != null) {
            displayName = TelviVexTableOperation.generateDisplayName();
            try {
                OrderTelviVexParam param = new OrderTelviVexParam();
                param.countryCode = codeBean.countryCode;// 国家码
                param.areaCode = codeBean.areaCode;
                param.phoneNumber = codeBean.phoneNumber;
                param.phoneType = codeBean.phoneType; // 设置手机号类型
                // payType 1 marks the order as a free trial, matching the payType saved with the
                // number.
                param.payType = 1; // 免费体验
                param.payYears = 0;
                param.primaryFlag = 1;
                param.displayName = displayName;

                Logger.logInfo(TAG, "orderNumber :: phoneNumber = " + codeBean.phoneNumber + " cmdCookie = " + cmdcookie);
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_order_request", null, 0);

                // onOrderNumberCallBack accepts the reply only if this cookie still equals
                // version.
                Jucore.getInstance().getBriveToInst().OrderTelviVex(cmdcookie, MODULE_PHONE_NUMBER_TRIAL, param);

            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, e.getMessage());
            }
        }
    }

    /**
     * 对已订购的号码开始体验套餐
     */
    public void trialCallPlan(long cmdcookie) {
        // Sends nothing when no number has been ordered; state stays at the order step, so the
        // timeout task ends the attempt.
        if (selectedCode != null) {
            try {
                state = STATE_TRIAL_CALL_PLAN;
                Logger.logInfo(TAG, "trialCallPlan :: cmdcookie = " + cmdcookie);
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_trial_request", null, 0);
                Jucore.getInstance().getBriveToInst().TrialCallPlan(cmdcookie, MODULE_PHONE_NUMBER_TRIAL, selectedCode.phoneNumber);

            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, e.getMessage());
            }

        }
    }

    /**
     * @param module
     * @param ret
     * @param cmdcookie :该值为version
     */
    public void onTrialCallPlanCallBack(int module, int ret, long cmdcookie) {
        if (MODULE_PHONE_NUMBER_TRIAL == module) {
            if (cmdcookie != version) {// cookie 与当前版本号不一致则不处理
                Logger.logInfo(TAG, "onTrialCallPlan call misMatch !!! version = " + version + " cookie = " + cmdcookie);
                return;
            }
            Logger.logInfo(TAG, "onTrialCallPlanCallBack :: status = " + status + " version = " + cmdcookie + " error = " + ret);
            // The timer is cancelled here, so the later steps (number list and balance) run
            // without a timeout.
            cancelTimer();

            // On success the setting trialPhoneNumberOrFeatureNumber is set to 2 even if status is
            // no longer in trial; the remaining steps run only while the trial is active.
            if (ret == 0) {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_trial_success", null, 0);
                // 设置是领取的phone
                SettingTable.saveIntSetting("trialPhoneNumberOrFeatureNumber", 2, context);
                if (status == STATUS_IN_TRIAL) {
                    // 保存到数据库
                    saveSelectedPhoneNumber();
                    // 请求号码套餐详情
                    requestTelviVexPackageDetails();
                    // 重置free num为0
                    FreeChanceHelper.setFreeChance(0);
                    // The same cookie is passed on; setFreeChance(0) has already cleared the
                    // chance, so handleBackClick will not start another trial.
                    getTelviVexList(cmdcookie);
                }
            } else {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_trial_fail", null, 0);
                handleTrialFailure();
            }
        }
    }

    /**
     * Random trials move to a new version with a fresh 20-second timer and retry; a selected trial
     * has no alternative number, so it ends with the error broadcast.
     */
    public void handleTrialFailure() {

        if (trialMode == AUTO_TRIAL_RANDOM) {
            // 增加版本号
            incrementVersion();
            // 取消定时器
            cancelTimer();
            // 开启重新计时器
            startTimeoutTimer();
            retryRandomNumber();
        } else {
            showTrialError();
        }
    }

    /**
     * @param module
     * @param ret
     * @param cmdcookie
     */
    public void onOrderNumberCallBack(int module, int ret, OrderTelviVexResultBean ordernumberResult, long cmdcookie) {
        if (MODULE_PHONE_NUMBER_TRIAL == module) {
            if (cmdcookie != version) {
                Logger.logInfo(TAG, "onOrderNumber call misMatch !!! version = " + version + " cookie = " + cmdcookie);
                return;
            }
            Logger.logInfo(TAG, "onOrderNumberCallBack :: status = " + status + " version = " + cmdcookie + " error = " + ret);

            if (ret == 0) {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_order_success", null, 0);
                // Continues to the trial call plan with the same cookie only while a trial is
                // running.
                if (status == STATUS_IN_TRIAL) {
                    trialCallPlan(cmdcookie);
                }
            } else {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_order_fail", null, 0);
                handleTrialFailure();
            }

        }
    }

    /**
     * 随机号码列表回调，成功时订购列表中的第一个号码
     */
    public void onPrivatePhoneNumberListCallBack(int module, int ret, ArrayList<CodeBean> codeBeanList, long cmdcookie) {
        if (MODULE_PHONE_NUMBER_TRIAL == module) {
            if (cmdcookie != version) {
                Logger.logInfo(TAG, "onPrivatePhoneNumberListCallBack call misMatch !!! version = " + version + " cookie = " + cmdcookie);
                return;
            }
            Logger.logInfo(TAG, "onPrivatePhoneNumberListCallBack :: status = " + status + " version = " + cmdcookie + " error = " + ret);

            if (ret == 0) {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_success", null, 0);
                if (codeBeanList != null && !codeBeanList.isEmpty()) {
                    Logger.logInfo(TAG, "onPrivatePhoneNumberListCallBack  phone number list size = " + codeBeanList.size());
                    // The list is kept so retryRandomNumber can fall back to its second entry.
                    phoneNumberList = codeBeanList;
                    orderTelviVex(codeBeanList.get(0), cmdcookie);
                } else {
                    // An empty or null list ends the trial with the error broadcast instead of
                    // retrying.
                    showTrialError();
                }
            } else {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_fail", null, 0);
                showTrialError();
            }
        }
    }

    public ArrayList<CodeBean> phoneNumberList;

    /**
     * 按当前城市请求随机号码列表
     */
    public void getRandomTelviVexList(long cmdCookie) {
        // Returns without a request when there are no city codes, leaving only the timeout task to
        // end the attempt.
        state = STATE_GET_NUMBER_LIST;
        if (cityCodes == null || cityCodes.isEmpty()) {
            return;
        }
        // 取第一个城市号码
        CodeBean codeBean = cityCodes.get(0);
        Logger.logInfo(TAG, "getPrivatePhoneNumberListForRandom :: cmdcookie = " + cmdCookie);
        AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_request", null, 0);
        int quickPickFlag;
        // Both branches make the same request and differ only in quickPickFlag: 0 with a single
        // city code, 1 with more.
        if (cityCodes.size() == 1) {// 只有一个城市号码时为0

            quickPickFlag = 0;
            Jucore.getInstance().getBriveToInst().RequestTelviVex(cmdCookie, MODULE_PHONE_NUMBER_TRIAL, 1, codeBean.areaCode, -1, new Vector<String>(), quickPickFlag);
        } else {
            quickPickFlag = 1;
            Jucore.getInstance().getBriveToInst().RequestTelviVex(cmdCookie, MODULE_PHONE_NUMBER_TRIAL, 1, codeBean.areaCode, -1, new Vector<String>(), quickPickFlag);

        }
    }

    /**
     * 通知体验成功并请求号码列表
     */
    public void getTelviVexList(long cmdcookie) {
        try {
            state = STATE_GET_PRIVATE_NUMBER_LIST;
            BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS", context);
            Logger.logInfo(TAG, "getTelviVexList :: cmdCookie = " + cmdcookie);
            Jucore.getInstance().getBriveToInst().GetTelviVexList(cmdcookie, MODULE_PHONE_NUMBER_TRIAL);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * This callback does not compare the cookie with version; success passes the cookie on to
     * getMyBalance.
     */
    public void onGetTelviVexListCallBack(int module, int ret, long cmdcookie) {
        if (MODULE_PHONE_NUMBER_TRIAL == module) {
            Logger.logInfo(TAG, "onGetTelviVexList :: status = " + status + " version = " + cmdcookie + " error = " + ret);

            if (ret == 0) {
                // 获取我的余额
                getMyBalance(cmdcookie);
            } else {
                // A failure after the trial succeeded resets state and sends the no-tip error
                // broadcast rather than GIFT_TRIAL_ERROR.
                showTrialErrorNoTip();
            }
        }
    }

    /**
     * Both error helpers reset to idle first, so replies still in flight are dropped by the
     * version bump.
     */
    public void showTrialError() {
        resetState();
        BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR", context);
    }

    public void showTrialErrorNoTip() {
        resetState();
        BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP", context);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
     */
    public void showGiftAlert() {
        Intent intent = new Intent();
        intent.setClass(context, GiftPhoneNumberAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * 重置为idle状态
     */
    public void resetState() {
        // The timer is cancelled and the version bumped first, so a pending timeout task or reply
        // from the abandoned attempt finds a mismatch. Example: version 100 becomes 101 here and
        // is then wrapped to 0.
        cancelTimer();
        // 增加版本号
        incrementVersion();
        state = STATE_IDLE;
        status = STATUS_IDLE;
        clearActivityFlags();
        trialMode = 0;
        retryCount = 0;
        pendingCode = null;
        if (version > 100) {// 避免版本号过大
            Logger.logInfo(TAG, "version 100 :" + version);
            version = 0;
        }
    }

    /**
     * In-flight request states report busy; the two post-success states count as finished and are
     * reset to idle as a side effect; idle returns true.
     */
    public boolean isIdle() {
        if (state == STATE_GET_NUMBER_LIST || state == STATE_ORDER_PRIVATE_NUMBER || state == STATE_TRIAL_CALL_PLAN) {
            return false;
        } else if (state == STATE_GET_PRIVATE_NUMBER_LIST || state == STATE_GET_MY_BALANCE) {
            resetState();
        }
        return true;
    }

    public void resetAllowFlags() {
        allowRandomTrial = true;
        allowAlertShow = true;
        allowTrialCallback = true;
        allowCloseBtn = true;
    }

    public boolean getAllowTrialCallback() {
        return allowTrialCallback;
    }


    /**
     * Logs before the version check; a match with ret 0 ends the trial by resetting state and
     * broadcasting GIFT_TRIAL_SHOW_CLOSE_BTN.
     */
    public void onGetMyBalanceCallBack(int module, int ret, long cmdcookie) {
        if (MODULE_PHONE_NUMBER_TRIAL == module) {
            Logger.logInfo(TAG, "onGetMyBalance :: status = " + status + " version = " + cmdcookie + " error = " + ret);
            if (cmdcookie != version) {
                Logger.logInfo(TAG, "onGetMyBalance call misMatch !!! version = " + version + " cookie = " + cmdcookie);
                return;
            }

            if (ret == 0) {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_end_success", null, 0);
                resetState();
                BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN", context);
            } else {
                showTrialErrorNoTip();
            }
        }
    }

    public void getMyBalance(long cmdcookie) {
        try {
            state = STATE_GET_MY_BALANCE;
            Logger.logInfo(TAG, "getMyBalance :: cmdCookie = " + cmdcookie);
            Jucore.getInstance().getBriveToInst().GetMyBalance(cmdcookie, MODULE_PHONE_NUMBER_TRIAL);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }

    }

    /**
     * 随机体验失败后换号码重试
     */
    public void retryRandomNumber() {
        // RETRY_MAX is 1, so only the first failure retries. With no saved list a new list is
        // requested; with two or more entries the second is ordered; a single-entry list has no
        // alternative and ends in an error.
        if (retryCount < RETRY_MAX) {
            ++retryCount;
            Logger.logInfo(TAG, "random again!!!");
            if (phoneNumberList == null || phoneNumberList.isEmpty()) {
                getRandomTelviVexList(version);
            } else {
                if (phoneNumberList.size() <= 1) {
                    showTrialError();
                } else {
                    Logger.logInfo(TAG, "has codes list");
                    BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN", context);
                    orderTelviVex(phoneNumberList.get(1), version);
                }
            }
        } else {
            showTrialError();
        }
    }

    /**
     * Builds a PhoneBean from selectedCode and the displayName used in the order and inserts it
     * under the current user id; does nothing if no code was ordered.
     */
    public final void saveSelectedPhoneNumber() {
        // 插入到数据库
        CodeBean codeBean = selectedCode;
        if (codeBean != null) {

            PhoneBean bean = new PhoneBean();
            bean.countryCode = codeBean.countryCode;
            bean.areaCode = codeBean.areaCode;
            bean.phoneNumber = codeBean.phoneNumber;
            bean.payType = 1;// 体验的模式
            bean.sourceType = 0;
            bean.primaryFlag = true;
            bean.displayName = displayName;
            bean.lastSyncTime = System.currentTimeMillis();
            bean.retryCount = 0;
            bean.defaultFlag = codeBean.expiredFlag;

            bean.providerId = codeBean.providerId;
            // Codes with ISO country CA get a fixed package service id and all others store an
            // empty one; the null check keeps a missing country from throwing.
            if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
                bean.packageServiceId = "CM00001";
            } else {
                bean.packageServiceId = "";
            }
            TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), bean);
        }
    }

    /**
     * Broadcast limited to this app's package via setPackage, with a result extra of true.
     */
    public final void requestTelviVexPackageDetails() {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", true);
        context.sendBroadcast(intent);
    }
}
