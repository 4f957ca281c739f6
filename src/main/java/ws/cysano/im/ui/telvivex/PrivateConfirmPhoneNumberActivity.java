/*
 * Shows one phone number (a CodeBean) for confirmation and drives its bind, lock, trial-purchase
 * or package-selection flow. onCreate builds the views and registers phoneActionReceiver. It then
 * either reads the number from the launching intent (initServices) or picks a random trial number
 * (startTrialMode). Button taps start asynchronous requests such as lockNumber, bindPhoneNumber,
 * setTelviVex and startTrialPurchase, and their replies return as broadcasts to the receiver,
 * which writes PhoneBean rows, refreshes the number list and balance, and moves to the next
 * screen. codeBean, displayName, primaryFlag, the order fields and settingEnabled are shared
 * between the request methods and the receiver, so codeBean must be set before any request is
 * sent.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.analytics.EventPath;
import app.analytics.PurchaseTracker;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.guide.GuideKeys;
import app.billing.android.CallPlanState;
import app.plan.PlanMapper;
import app.phone.TelviVexDialogs;
import app.telvivex.featured.FeaturedNumberTrial;
import app.telvivex.gift.PhoneNumberGiftController;
import app.plan.number.TrialNumberManager;
import user.profile.UserProfile;
import j.a.a.g.session.BlPasswordManager;
import app.util.AppInstallUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.promo.MessageDialog;
import app.core.common.widget.tip.TipDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class PrivateConfirmPhoneNumberActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Flag image, set to the Canada icon when the area code is a known Canadian one and to the USA
     * icon otherwise, in both initServices and loadFreeTrialNumber.
     */
    public ImageView countryImage;
    /**
     * The number being confirmed, taken from the "code_bean" extra or from TrialNumberManager;
     * many methods and receiver branches dereference it without a null check, so initServices
     * finishes the page when it is missing.
     */
    public CodeBean codeBean;
    /**
     * Formatted local number shown in tv_phone and reused as the title of the purchase dialog.
     */
    public String displayPhoneText;
    /**
     * Generated name sent to the server in setTelviVex and copied into codeBean.extraInfo and the
     * saved PhoneBean rows.
     */
    public String displayName;
    /**
     * True only when no primary number exists yet; setTelviVex sends it as 1 or 0, and a
     * successful setting reply copies it into codeBean.verifiedFlag.
     */
    public boolean primaryFlag;
    /**
     * When false, cleanUpOldNumber deletes the replaced number's call history and chat group after
     * a successful replacement.
     */
    public boolean isKeepLocalData;
    /**
     * Non-empty means bindPhoneNumber replaces this number instead of adding a new one, and the
     * replacement reply marks its row with status 4.
     */
    public String oldPhoneNumber;
    /**
     * productId through orderStatus are filled by the GET_ORDER_RESULT reply and read by
     * savePurchasedPhoneData, so that reply must be handled before the purchase is saved.
     */
    public String productId;
    public String paymentId;
    public int callPlanId;
    public long orderNo;
    public int orderStatus;
    /**
     * One-shot guard so handlePendingAction routes to a next screen at most once, even when
     * several replies arrive.
     */
    public boolean actionPending = true;
    /**
     * Set from the intent or forced true for trial numbers; onStart uses it to hand the number to
     * PhoneNumberGiftController.
     */
    public boolean isUsPhone = false;
    /**
     * Read in updateContinueButton; onStop stores true on the first visit, so only the first visit
     * with a trial button hides the continue button.
     */
    public boolean notFirstEnter;
    /**
     * Request code for PrivateFreeTrailAlertAgainActivity, matched in onActivityResult; it is a
     * static, non-final field, so its value is shared by every instance.
     */
    public static int resultRequestCode = 5;
    /**
     * Set when the launching intent carries a coupon; openPhoneDetails then passes codeBean's
     * number instead of the intent's.
     */
    public boolean hasCoupon;

    /**
     * Together with trialButtonShown, makes onRestart open the trial alert once each time
     * openPackageSelect runs while the trial button is visible.
     */
    public boolean restartAlertPending = true;
    public boolean trialButtonShown = false;
    /**
     * Set by the package details reply so that the next setting reply is saved as a purchase by
     * savePurchasedPhoneData; it is reset right after that save.
     */
    public boolean settingEnabled = false;
    public boolean defaultEnabled = true;
    /**
     * True while trial mode waits for a number; the delayed check in loadFreeTrialNumber closes
     * the page only if it is still true.
     */
    public boolean waitingForCodeBean = false;
    /**
     * A non-empty value selects trial mode in onCreate and keeps the delayed close check active.
     */
    public String confirmViewFromGetANumber;

    /**
     * Handles the broadcast reply of every request this page sends, dispatching on the action; the
     * branches share state through the fields above.
     */
    public BroadcastReceiver phoneActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When isDialogAllowed returns false, the broadcast is dropped before any field or row
            // changes.
            if (!isDialogAllowed()) {
                return;
            }
            String action = intent.getAction();
            // Reply to lockNumber, which is started by the trial button.
            if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                final boolean isTrial = intent.getBooleanExtra("phoneNumberIsFreeTrial", false);
                // Lock status
                boolean lockResult = intent.getBooleanExtra("lock_phone_number", false);
                // On success, the analytics key depends on expiredFlag, and the chosen name and
                // primary flag are copied into codeBean so that the next screens receive them.
                if (lockResult) {
                    if (codeBean.expiredFlag) {
                        PurchaseTracker.storePurchaseNumber("lock_vanity_number_request_ss");
                    } else {
                        // Success
                        PurchaseTracker.storePurchaseNumber("lock_phone_number_request_success");
                    }
                    PurchaseTracker.storePurchaseNumber("lock_phone_number_request_ss_all");
                    codeBean.extraInfo = displayName;
                    codeBean.verifiedFlag = primaryFlag;
                    // Trial locks go to the payment screen and keep the loading dialog open;
                    // others branch on country code 1 to the package screen or the multi-country
                    // screen and then dismiss the dialog.
                    if (isTrial) {
                        startTrialPurchase();
                    } else {
                        if (codeBean.countryCode == 1) {
                            openPackageSelect();
                        } else {
                            openOtherPackages();
                        }
                        dismissDialog();
                    }
                } else {
                    if (codeBean.expiredFlag) {
                        PurchaseTracker.storeOrderCount("lock_vanity_number_request_fail", intent.getIntExtra("errCode", -1));
                    } else {
                        // Failed
                        PurchaseTracker.storeOrderCount("lock_phone_number_request_fail", intent.getIntExtra("errCode", -1));
                    }
                    // Error codes map to toasts: -2 falls through to the -1 timeout toast, 660
                    // shows the unavailable toast, 0 shows none and any other code shows server
                    // failure. For example, 660 shows the unavailable toast followed by the
                    // lock-fail dialog.
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                            // Timed out
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 660:
                            // Phone number not available
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            break;
                    }
                    showLockFailDialog();
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER".equals(action)) {
                // Reply to the trial request: success sends setTelviVex and leaves the dialog for
                // its reply to close, while failure shows a toast and dismisses the dialog.
                boolean trialResult = intent.getBooleanExtra("result", false);
                if (trialResult) {
                    // Success
                    setTelviVex();
                } else {
                    // Failed
                    Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // Only command_tag 2 is handled; replies with other tags leave the dialog and
                // fields unchanged.
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag == 2) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                            // Timed out
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                        case 0:
                            // An order result of 0 with an empty coupon takes the success path; a
                            // non-empty coupon is shown as a server failure.
                            int orderResult = intent.getIntExtra("result", -1);
                            if (orderResult == 0) {
                                final String coupon = intent.getStringExtra("coupon");
                                if (!TextUtil.isEmpty(coupon)) {
                                    Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                                    dismissDialog();
                                } else {
                                    // The plan id comes from the broadcast with a default of 0,
                                    // and is used both to find a gift plan and to remove that
                                    // plan's trial call records.
                                    final int callplanidTemp = intent.getIntExtra("callPlanId", 0);
                                    Logger.logInfo("PrivateConfirmPhoneNumberActivity", "has confirm rebind phonenumber:" + codeBean.phoneNumber + ", callplanid:" + callplanidTemp);
                                    Callplan callPlanTemp = TelviVexTableOperation.queryCallPlanById(Long.valueOf(callplanidTemp));
                                    // A gift plan needs giftFlag 1, a non-empty productId and a
                                    // positive giftSender; the sender's messages are then updated
                                    // with the plan type that PlanMapper derives from the
                                    // productId.
                                    if (callPlanTemp != null && callPlanTemp.giftFlag == 1 && !TextUtil.isEmpty(callPlanTemp.productId) && callPlanTemp.giftSender > 0) {
                                        // gift plan: update the messages of the gift sender
                                        Logger.logInfo("PrivateConfirmPhoneNumberActivity", "giftCallPlan , update msg with no msgId , productId:" + callPlanTemp.productId + ", giftSender:" + callPlanTemp.giftSender);
                                        PlanMapper planMapper = new PlanMapper();
                                        ChatGroupMessageTableOperation.updateReceivedPhotoColumn(null, 1, "messageHigh", callPlanTemp.giftSender, planMapper.getPlanType(callPlanTemp.productId));
                                    }

                                    // Order matters here. Trial call records are dropped, then the
                                    // number is saved and the list and balance are refreshed.
                                    // setTelviVex goes last, and its SET_PRIVATE_NUMBER_PARAM
                                    // reply is what closes the loading dialog.
                                    TelviVexTableOperation.deleteTrialCallByPlan(String.valueOf(UserSession.getInstance().getCurrentUserId()), callplanidTemp);
                                    // Clears the session country code and asks the reselect screen
                                    // to close; setPackage keeps that broadcast inside this app.
                                    UserSession.getInstance().setCountryCode(null);
                                    Intent rePhoneIntent = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                    rePhoneIntent.setPackage(getPackageName());
                                    sendBroadcast(rePhoneIntent);
                                    // save the number, then refresh number list and balance
                                    saveBoundPhone();
                                    loadPhoneNumberList();
                                    refreshBalance();
                                    setTelviVex();
                                }
                            } else {
                                Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                                dismissDialog();
                            }
                            break;
                        default:
                            // Failure
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                // With tag 2, settingEnabled chooses between the purchase save and the managed
                // save; the "param_staus" key must match the sender's spelling exactly.
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag == 2) {
                    if (settingEnabled) {
                        savePurchasedPhoneData(intent.getBooleanExtra("param_staus", false));
                        settingEnabled = false;
                    } else {
                        saveManagedPhoneData(intent.getBooleanExtra("param_staus", false));
                    }
                }
                // Runs for every tag, so every setting reply closes the dialog, including the one
                // that ends the order success path.
                dismissDialog();
            } else if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
                // A package details reply arms settingEnabled before sending setTelviVex, so the
                // matching setting reply goes to savePurchasedPhoneData.
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag == 2) {
                    settingEnabled = true;
                    setTelviVex();
                }
            } else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
                int command_tag = intent.getIntExtra("command_tag", 0);
                if (command_tag == 2) {
                    // The order fields are stored before any save because savePurchasedPhoneData
                    // reads them from the fields and not from the intent; note that the order
                    // number key is "orderNO".
                    productId = intent.getStringExtra("productId");
                    paymentId = intent.getStringExtra("paymentId");
                    callPlanId = intent.getIntExtra("callPlanId", 0);
                    orderNo = intent.getLongExtra("orderNO", -1l);
                    orderStatus = intent.getIntExtra("orderStatus", -1);

                    boolean orderResult = intent.getBooleanExtra("result", false);

                    // Status 5 runs savePurchasedPhoneData, which skips its own insert for that
                    // status but still tracks, routes and dismisses the dialog.
                    if (orderStatus == 5) {
                        savePurchasedPhoneData(false);
                    }

                    if (orderResult) {
                        saveBoundPhone();

                        // Only status 1 asks other screens to refresh their number list, and that
                        // broadcast is also limited to this package.
                        if (orderStatus == 1) {
                            Intent refreshIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
                            refreshIntent.setPackage(getPackageName());
                            sendBroadcast(refreshIntent);
                        }
                    } else {
                        dismissDialog();
                    }
                }
            } else if ("action_get_random_free_trail_phone_number".equals(action)) {
                // Sent when a trial number becomes available after the first lookup failed;
                // loadFreeTrialNumber then fills the page and clears waitingForCodeBean.
                loadFreeTrialNumber();
            } else if ("ws.cysano.im.model.constant.BIND_PHONE_NUMBER".equals(action)) {
                // bind or replace result of the new phone number
                int result = intent.getIntExtra("result", 0);
                int command_tag = intent.getIntExtra("command_tag", 0);
                // Result 1 is success; tag 52 finishes a new binding and tag 53 a replacement, and
                // a success with any other tag does nothing.
                if (1 == result) {
                    if (52 == command_tag) {
                        saveBoundPhone();
                        loadPhoneNumberList();
                        refreshBalance();
                        ToastUtils.showToastResId(context, R.string.key_bl_burn_number_buy_success);

                        openMainAfterBuy();
                    } else if (53 == command_tag) {
                        // For a replacement, the old number's row is set to status 4 before the
                        // new row is saved and its local data is cleaned up.
                        TelviVexTableOperation.updatePhoneNumberStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                                oldPhoneNumber, 4);
                        saveBoundPhone();
                        cleanUpOldNumber();
                        loadPhoneNumberList();
                        refreshBalance();
                        ToastUtils.showToastResId(context, R.string.key_bl_burn_number_buy_success);

                        openMainAfterBuy();
                    }
                } else {
                    // On failure, TelviVexDialogs turns the error code into a message, and the
                    // page still moves to the main screen.
                    int errCode = intent.getIntExtra("errCode", 0);
                    String errorMessage = TelviVexDialogs.getErrorMessage(errCode, context);
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    openMainAfterBuy();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before startTrialMode, which uses the dialog it creates, and the
        // receiver must be registered before any request can reply.
        setContentView(R.layout.view_private_confirm_phone_number);
        setCommonTitle(getString(R.string.private_title_confirm_phone));
        initViews();
        registerActionReceiver();
        confirmViewFromGetANumber = getIntent().getStringExtra("confirmViewFromGetANumber");
        // An empty extra means a normal confirmation built from the intent's CodeBean; otherwise
        // trial mode picks a number itself.
        if (TextUtil.isEmpty(confirmViewFromGetANumber)) {
            initServices();
        } else {
            startTrialMode();
        }

        BlPasswordManager.setConfirmPhoneSelected();
    }

    /**
     * Registers one receiver for all eight reply actions; onDestroy unregisters it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        filter.addAction("action_get_random_free_trail_phone_number");
        filter.addAction("ws.cysano.im.model.constant.BIND_PHONE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(phoneActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(phoneActionReceiver, filter);
        }
    }

    /**
     * Shows the trial layout and a non-cancelable loading dialog, and sets waitingForCodeBean
     * before the lookup so the delayed check can tell whether a number arrived.
     */
    public final void startTrialMode() {
        setupTrialLayout(true);

        dialog.setCancelable(false);
        showDialog();

        waitingForCodeBean = true;
        loadFreeTrialNumber();
    }

    public final void loadFreeTrialNumber() {
        // A null result leaves the dialog open; the number can still arrive through the
        // "action_get_random_free_trail_phone_number" broadcast, which calls this method again.
        CodeBean trialNumberBean = TrialNumberManager.getInstance().getRandomCode();
        if (trialNumberBean != null) {
            PurchaseTracker.savePurchaseNumber("free_trail_number_confirm_view");
            codeBean = trialNumberBean;
            // Trial numbers are always treated as US numbers here; only the flag icon is chosen by
            // area code.
            isUsPhone = true;
            displayPhoneText = trialNumberBean.formatLocalNumber();
            int areaCode = codeBean.areaCode;
            boolean isCanada = CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(areaCode);
            if (isCanada) {
                countryImage.setImageResource(R.drawable.private_select_country_canada_icon);
            } else {
                countryImage.setImageResource(R.drawable.private_select_country_usa_icon);
            }
            ((TextView) findViewById(R.id.tv_phone)).setText(displayPhoneText);
            displayName = TelviVexTableOperation.generateDisplayName();
            primaryFlag = !TelviVexTableOperation.hasPrimaryNumber();
            // Runs after setupTrialLayout has made btn_try visible, so on a first visit without a
            // coupon the continue button is hidden.
            updateContinueButton();//update continue button for free trail number
            waitingForCodeBean = false;
            dismissDialog();
        } else {
            // close the page if no trial number arrives in time
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtil.isEmpty(confirmViewFromGetANumber) && waitingForCodeBean && !TrialNumberManager.getInstance().isPreSelectSucceeded() && !isFinishing()) {
                                dismissDialog();
                                finish();
                            }
                        }
                    },
                    3000);
        }
    }

    /**
     * Creates the loading dialog that showDialog, dismissDialog and startTrialMode's setCancelable
     * all use, so it must run first.
     */
    public final void initViews() {
        countryImage = (ImageView) findViewById(R.id.phone_number_country_imageview);
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
    }

    /**
     * save the confirmed phone number locally
     */
    public final void saveBoundPhone() {
        PhoneBean bean = new PhoneBean();
        bean.countryCode = codeBean.countryCode;
        bean.areaCode = codeBean.areaCode;
        bean.phoneNumber = codeBean.phoneNumber;
        bean.payType = 1;
        bean.primaryFlag = codeBean.verifiedFlag;
        bean.displayName = displayName;
        bean.defaultFlag = codeBean.expiredFlag;
        bean.lastSyncTime = System.currentTimeMillis();
        bean.retryCount = 0;
        bean.sourceType = 0;
        bean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            bean.packageServiceId = "CM00001";//CA
        } else if (codeBean.packageServiceId != null) {
            bean.packageServiceId = codeBean.packageServiceId;
        } else {
            bean.packageServiceId = "";
        }

        int callPlanId = getIntent().getIntExtra("callPlanId", 0);
        if (callPlanId != 0) {
            bean.planType = callPlanId;
        } else {
            bean.planType = CallPlanState.getInstance().getPlanId();
        }
        Logger.logInfo("TAG", "confirm phone2--" + getIntent().getStringExtra("phone_number") + " " + bean.phoneNumber + " " + callPlanId);
        // Trial call records are moved from the intent's "phone_number" to the new number before
        // that number's row is deleted and the new row inserted.
        TelviVexTableOperation.updateTrialCallPhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"), bean.phoneNumber);
        TelviVexTableOperation.deletePhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"));

        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), bean);
    }

    /**
     * The first GuideKeys entry key equal to guideNone chooses the destination: keypad, chat
     * friend picker, or the purchase dialog with tag 0, 1 or 2; otherwise it opens the details
     * page. guideNone is then cleared, so the same entry does not route again.
     */
    public final void handlePendingAction() {
        if (actionPending) {
            actionPending = false;
            if (GuideKeys.callKeypadEnterBuyNumber.equals(GuideKeys.guideNone)) {
                openMainWithPhoneNumber();
            } else if (GuideKeys.msg2To1EnterBuyNumber.equals(GuideKeys.guideNone)) {
                openMainWithTrial();
            } else if (GuideKeys.msgGuideEnterBuyNumber.equals(GuideKeys.guideNone)) {
                showPurchaseDialog(this, 0);
            } else if (GuideKeys.callGuideEnterBuyNumber.equals(GuideKeys.guideNone)) {
                showPurchaseDialog(this, 1);
            } else if (GuideKeys.moreProfileGiftEnterBuyNumber.equals(GuideKeys.guideNone)) {
                showPurchaseDialog(this, 2);
            } else {
                openPhoneDetails();
            }
            GuideKeys.guideNone = "";
        }
    }

    /**
     * Each openMain method clears the stack above MainActivity, passes a different buyNumberJump
     * target and finishes this page; this one goes to the call target.
     */
    public final void openMainWithDefault() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToCall);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Chat target; used after a bind reply, after the three-number limit, and by the purchase
     * dialog's cancel with tag 0.
     */
    public final void openMainAfterBuy() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToChat);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Chat friend picker target.
     */
    public final void openMainWithTrial() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToChatChooseFriend);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Keypad target, with codeBean's number as an extra, so codeBean must be set.
     */
    public final void openMainWithPhoneNumber() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToKeypad);
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber, codeBean.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The number passed on is the intent's "phone_number" if it is non-empty, otherwise
     * codeBean's; with a coupon, codeBean's number always wins.
     */
    public final void openPhoneDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        if (!TextUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
            intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        } else if (codeBean != null) {
            intent.putExtra("phone_number", codeBean.phoneNumber);
        }

        if (hasCoupon) {
            if (codeBean != null) {
                intent.putExtra("phone_number", codeBean.phoneNumber);
            }
        }

        int go_to = 1;
        intent.putExtra("go_to", go_to);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the lock request; the reply arrives as LOCK_PRIVATE_NUMBER and decides between
     * payment, package selection and the failure dialog.
     */
    public final void lockNumber(boolean lock) {
        if (codeBean == null) {
            return;
        }
        showDialog();

        if (codeBean.expiredFlag) {
            PurchaseTracker.storePurchaseNumber("lock_vanity_number_request");
        } else {
            PurchaseTracker.storePurchaseNumber("lock_phone_number_request");
        }
        PurchaseTracker.storePurchaseNumber("lock_phone_number_request_all");
        try {
            CommonRestCall.lockNumber(codeBean.phoneNumber,
                    String.valueOf(codeBean.countryCode), String
                            .valueOf(codeBean.providerId), lock);
        } catch (Exception e) {
            // On an exception no reply will come, so the dialog is dismissed here;
            // showNetworkErrorDialog is called in both cases.
            e.printStackTrace();
            Logger.logError("PrivateConfirmPhoneNumberActivity", e.getMessage());
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    /**
     * save the phone number after the number setting reply
     */
    public final void saveManagedPhoneData(boolean result) {
        codeBean.extraInfo = displayName;
        if (result) {
            codeBean.verifiedFlag = primaryFlag;
        }

        PhoneBean bean = new PhoneBean();
        bean.countryCode = codeBean.countryCode;
        bean.areaCode = codeBean.areaCode;
        bean.phoneNumber = codeBean.phoneNumber;
        bean.payType = 1;
        bean.primaryFlag = codeBean.verifiedFlag;
        bean.displayName = codeBean.extraInfo;
        bean.defaultFlag = codeBean.expiredFlag;
        bean.lastSyncTime = System.currentTimeMillis();
        bean.retryCount = 0;
        bean.sourceType = 0;
        int callPlanId = getIntent().getIntExtra("callPlanId", 0);
        if (callPlanId != 0) {
            bean.planType = callPlanId;
        } else {
            bean.planType = CallPlanState.getInstance().getPlanId();
        }
        bean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            bean.packageServiceId = "CM00001";//CA
        } else if (codeBean.packageServiceId != null) {
            bean.packageServiceId = codeBean.packageServiceId;
        } else {
            bean.packageServiceId = "";
        }

        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.from(this).getCurrentUserId()), bean);

        Logger.logInfo("PrivateConfirmPhoneNumberActivity", "success\uff0cmanagerPhoneNumber, displayName:" + displayName + ", phoneNumber:" + bean.phoneNumber);

        // Routing follows the insert so that the next screen can read the saved row; the receiver
        // dismisses the dialog afterwards.
        handlePendingAction();
    }

    /**
     * save the purchased phone number with the order result
     */
    public final void savePurchasedPhoneData(boolean result) {
        if (result) {
            codeBean.verifiedFlag = primaryFlag;
        }

        PhoneBean bean = new PhoneBean();
        bean.countryCode = codeBean.countryCode;
        bean.areaCode = codeBean.areaCode;
        bean.phoneNumber = codeBean.phoneNumber;
        bean.payType = 1;
        bean.primaryFlag = codeBean.verifiedFlag;
        bean.displayName = codeBean.extraInfo;
        bean.sourceType = orderStatus;
        bean.updateTime = orderNo;
        bean.planCode = productId;
        bean.planDescription = paymentId;
        bean.status = 5;
        bean.provision = 15;
        bean.defaultFlag = codeBean.expiredFlag;
        bean.lastSyncTime = System.currentTimeMillis();
        bean.retryCount = 0;
        if (callPlanId != 0) {
            bean.planType = callPlanId;
        } else {
            bean.planType = CallPlanState.getInstance().getPlanId();
        }

        bean.providerId = codeBean.providerId;
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            bean.packageServiceId = "CM00001";//CA
        } else {
            bean.packageServiceId = "";
        }
        // Status 5 orders skip the insert; GET_ORDER_RESULT calls this with status 5, and
        // saveBoundPhone still inserts if that order succeeded.
        if (orderStatus != 5) {
            TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), bean);
        }
        Logger.logInfo("PrivateConfirmPhoneNumberActivity", String.valueOf(UserSession.getInstance().getCurrentUserId()) + "==status:" + orderStatus + ", phone:" + bean.phoneNumber);
        PurchaseTracker.storePurchaseNumber("confirm_view_ft_purchase_success");
        Logger.logInfo("PrivateConfirmPhoneNumberActivity", "phoneNumber:" + bean.phoneNumber + ", primaryFlag:" + bean.primaryFlag);

        // Only a primary number from an order with status 0 is passed to handleEvent, for example
        // handleEvent(number, 15).
        if (bean.primaryFlag) {
            if (orderStatus == 0) {

                UserSession.getInstance().handleEvent(bean.phoneNumber, bean.provision);
            }
        }

        handlePendingAction();
        dismissDialog();
    }

    /**
     * The caller's history is deleted first; parsing the digits of the old number or deleting its
     * group may throw, and that is ignored so the replacement still completes.
     */
    public final void cleanUpOldNumber() {
        if (!isKeepLocalData) {
            PrivateHistoryTableOperation.deleteHistoryByCaller(String.valueOf(UserSession.getInstance().getCurrentUserId()), oldPhoneNumber);
            try {
                ChatGroupTable.deleteGroupWithMembers(PrivateConfirmPhoneNumberActivity.this,
                        Long.parseLong(PhoneNumberHelper.extractDigits(oldPhoneNumber)));
            } catch (Exception e) {
                // ignored
            }

        }
    }

    /**
     * Used for lock success outside country code 1; it passes the formatted number, the raw number
     * and the CodeBean.
     */
    public final void openOtherPackages() {
        PurchaseTracker.storePurchaseNumber("confirm_view_other_package_click");
        Intent intent = new Intent(PrivateConfirmPhoneNumberActivity.this,
                PrivateMultiCountrySelectPackageActivity.class);
        intent.putExtra("phone_number_format", codeBean.formatLocalNumber());
        intent.putExtra("phone_number", codeBean.phoneNumber);
        intent.putExtra("code_bean", codeBean);
        startActivity(intent);
    }

    public final void openPackageSelect() {
        if (codeBean == null) {
            return;
        }
        // When the trial button is visible, leaving for a package screen arms the trial alert that
        // onRestart shows on return.
        if (findViewById(R.id.btn_try).getVisibility() == View.VISIBLE) {
            trialButtonShown = true;
            restartAlertPending = true;
        }
        // Numbers with expiredFlag go to the plain package list; the others open the 180-day plan
        // details directly.
        if (codeBean.expiredFlag) {
            AnalyticsReporter.sendLogEvent(this, "Private Number",
                    "\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u4e2d\u9753\u53f7\u9009\u62e9\u5957\u9910", null, 0L);
            PurchaseTracker.storePurchaseNumber("v_confirm_view_o_package_click");
            Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
            intent.putExtra("phone_number_format", codeBean.formatLocalNumber());
            intent.putExtra("phone_number", codeBean.phoneNumber);
            intent.putExtra("code_bean", codeBean);
            startActivity(intent);
        } else {
            AnalyticsReporter.sendLogEvent(this, "Private Number",
                    "\u79c1\u5bc6\u53f7\u7801\u2014\u786e\u8ba4\u754c\u9762\u76f4\u63a5\u8fdb\u8d2d\u4e70", null, 0L);
            PurchaseTracker.storePurchaseNumber("confirm_view_other_package_click");
            Intent intent = new Intent(PrivateConfirmPhoneNumberActivity.this,
                    PrivateMCPackageDetailsActivity.class);
            intent.putExtra("phone_number_format", codeBean.formatLocalNumber());
            intent.putExtra("phone_number", codeBean.phoneNumber);
            intent.putExtra("code_bean", codeBean);
            // The string resource is a comma-separated list read as price, call time, SMS count
            // and validity, so it needs at least four parts; for example "a,b,c,d" gives price "a"
            // and validity "d". CallPlanState.ready chooses both the list and the planId.
            String[] list;
            if (CallPlanState.ready) {
                list = getString(R.string.private_six_desc_package_upgrade_tag_new).split(",");
                intent.putExtra("planId", "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00");
            } else {
                list = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
                intent.putExtra("planId", "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE");
            }
            intent.putExtra("price", list[0]);
            intent.putExtra("title", R.string.Key_5031_call_plan_180day);
            intent.putExtra("tel_time", list[1]);
            intent.putExtra("sms_count", list[2]);
            intent.putExtra("valid", list[3]);
            intent.putExtra("packageDetailBack", true);
            startActivity(intent);
        }
    }

    /**
     * Sends name and primary flag for codeBean's number; the reply arrives as
     * SET_PRIVATE_NUMBER_PARAM, and settingEnabled at that moment decides which save runs.
     */
    public final void setTelviVex() {

        // Set primary status
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = codeBean.phoneNumber;
        param.displayName = displayName;
        param.primaryFlag = primaryFlag ? 1 : 0;

        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0L, 2, param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateConfirmPhoneNumberActivity", e.getMessage());
            dismissDialog();
        }
        showNetworkErrorDialog();

    }

    /**
     * Reads the replacement inputs and the CodeBean from the intent; a missing CodeBean finishes
     * the page before any view is filled.
     */
    public final void initServices() {

        oldPhoneNumber = getIntent().getStringExtra("oldPhoneNumber");
        isKeepLocalData = getIntent().getBooleanExtra("isKeepLocalData", false);
        codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean");
        isUsPhone = getIntent().getBooleanExtra("isUsPhone", false);

        if (codeBean == null) {
            Logger.logInfo("PrivateConfirmPhoneNumberActivity", "codeBean is null");
            PurchaseTracker.storePurchaseNumber("private_number_codebean_null");
            finish();
            return;
        }
        displayPhoneText = codeBean.formatLocalNumber();
        ((TextView) findViewById(R.id.tv_phone)).setText(displayPhoneText);
        int areaCode = codeBean.areaCode;
        boolean isCanada = CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(areaCode);
        if (isCanada) {
            countryImage.setImageResource(R.drawable.private_select_country_canada_icon);
        } else {
            countryImage.setImageResource(R.drawable.private_select_country_usa_icon);
        }
        displayName = TelviVexTableOperation.generateDisplayName();
        primaryFlag = !TelviVexTableOperation.hasPrimaryNumber();

        // && binds tighter than ||, so the check is ownerId > 0 and either a US number, or an
        // expiredFlag number with the featured trial available; when true it only logs and, with
        // no numbers yet, reports analytics.
        if (codeBean.ownerId > 0 && (isUsPhone || codeBean.expiredFlag && FeaturedNumberTrial.isFeaturedNumTrialAvailable())) {
            UserProfile userSettings = UserSession.getInstance().getSettingsStore();
            Logger.logInfo("TAG", "phoneCode----" + PreferenceStore.getString2("phoneCode", this));
            Logger.logInfo("TAG", "mobie-----" + userSettings.mobile);

            if (!TelviVexTableOperation.hasAnyTelviVex()) {
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_show_trial_btn_1", null, 0L);
            }
        }

        updateContinueButton();

        // For expiredFlag numbers, reports whether the trial button is visible at this point.
        if (codeBean.expiredFlag) {
            if (findViewById(R.id.btn_try).getVisibility() == View.VISIBLE) {
                AnalyticsReporter.sendLogEvent(this, "Feature Number Trial", "feature_number_trial_qualified", null, 0L);
            } else {
                AnalyticsReporter.sendLogEvent(this, "Feature Number Trial", "feature_number_trial_qualified_no", null, 0L);
            }
        }
        updateTrialViews();
    }

    /**
     * Builds the dialog text: the base text and a space, the first part in blue, " and " in black,
     * then the second part in blue.
     */
    public final SpannableStringBuilder buildBuyAgainText() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.phone_confirm_buy_again_dialog_content) + " ");
        ssb.append(buildBlueSpan(getString(R.string.phone_confirm_buy_again_dialog_content_1)));
        ssb.append(buildBlackSpan(" and "));
        ssb.append(buildBlueSpan(getString(R.string.phone_confirm_buy_again_dialog_content_2)));
        return ssb;
    }

    /**
     * A coupon turns the continue button into OK and sets hasCoupon; otherwise a first visit with
     * a visible trial button hides continue and leaves only the trial button.
     */
    public final void updateContinueButton() {
        if (!TextUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
            ((Button) findViewById(R.id.btn_continue)).setText(R.string.ok);
            hasCoupon = true;
            AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_show_continue_btn", "coupon", 0L);
        } else {
            notFirstEnter = SettingTable.getBooleanSetting("notFirstEnterConfirmPhoneNumberActivity", this);
            if ((findViewById(R.id.btn_try).getVisibility() == View.VISIBLE)
                    && !notFirstEnter) {
                findViewById(R.id.btn_continue).setVisibility(View.GONE);
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_show_trial_btn", null, 0L);
            } else {
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_show_continue_btn", null, 0L);
            }
        }
    }

    /**
     * Shown when the payment screen returns with "showSubsBuyAgainDialog"; continue starts the
     * trial purchase again, and the other button only records the choice.
     */
    public void showCancelPurchaseDialog() {
        if (codeBean != null && codeBean.expiredFlag) {
            PurchaseTracker.storePurchaseNumber("v_ft_cancel_purchase_alert_view");
        } else {
            PurchaseTracker.storePurchaseNumber("ft_cancel_purchase_alert_view");
        }
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.Key_back_trial_detail);
        messageDialog.setMessage(buildBuyAgainText());
        messageDialog.setOneButton(R.string.private_continue,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (codeBean != null && codeBean.expiredFlag) {
                            PurchaseTracker.storePurchaseNumber("v_ft_cancel_purchase_alert_try");
                        } else {
                            PurchaseTracker.storePurchaseNumber("ft_cancel_purchase_alert_try");
                        }
                        startTrialPurchase();
                    }
                });
        messageDialog.setTwoButton(
                R.string.phone_confirm_buy_again_dialog_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (codeBean != null && codeBean.expiredFlag) {
                            PurchaseTracker.storePurchaseNumber("v_ft_cancel_purchase_alert_give_up");
                        } else {
                            PurchaseTracker.storePurchaseNumber("ft_cancel_purchase_alert_give_up");
                        }
                    }
                });
        messageDialog.hideThreeButton();
        messageDialog.show();
    }

    /**
     * Underlines both legal links and routes their clicks to onClick, which opens the matching
     * page.
     */
    public final void setupTermsLinks() {
        findViewById(R.id.free_terms_content_ll).setVisibility(View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.termsofservice_textview);
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.getPaint().setAntiAlias(true);
        tv.setOnClickListener(this);
        tv = (TextView) findViewById(R.id.privacypolicy_textview);
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.getPaint().setAntiAlias(true);
        tv.setOnClickListener(this);
    }

    /**
     * The first two buttons go to the chat friend picker or the keypad; cancel maps tag 0 to the
     * chat target, 1 to the call target and 2 to the details page. The dialog is shown only when
     * the activity is not finishing.
     */
    public void showPurchaseDialog(final Activity context, final int tag) {
        if (context == null) {
            return;
        }
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleText(displayPhoneText);
        dialog.setMessage(R.string.Key_6856);
        dialog.setOneButton(R.string.Key_6857, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainWithTrial();
            }
        });
        dialog.setTwoButton(R.string.Key_6858, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainWithPhoneNumber();
            }
        });
        dialog.setThreeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tag == 0) {
                    openMainAfterBuy();
                } else if (1 == tag) {
                    openMainWithDefault();
                } else if (2 == tag) {
                    openPhoneDetails();
                }
            }
        });
        if (!context.isFinishing()) {
            Logger.logInfo("PrivateConfirmPhoneNumberActivity", "!((Activity)context).isFinishing(): true");
            dialog.show();
        } else {
            Logger.logInfo("PrivateConfirmPhoneNumberActivity", "!((Activity)context).isFinishing(): false");
        }
    }

    /**
     * Its single button finishes the page, returning the user to the previous screen to choose
     * another number.
     */
    public final void showLockFailDialog() {
        TipDialog dialog = new TipDialog(this);
        dialog.setTitle(R.string.friendly_tip);
        dialog.setMessage(R.string.lock_fail_content);
        dialog.setSingleButton(R.string.lock_fail_reselect,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Only show == true changes anything: the trial layout replaces the normal one, and continue
     * becomes a white secondary button.
     */
    public final void setupTrialLayout(boolean show) {
        if (show) {
            ((Button) findViewById(R.id.btn_try)).setVisibility(View.VISIBLE);
            findViewById(R.id.phone_free_number_cancel_anytime).setVisibility(View.VISIBLE);
            findViewById(R.id.normal_phone_number_layout).setVisibility(View.GONE);
            findViewById(R.id.free_phone_number_layout).setVisibility(View.VISIBLE);

            TextView noteTextView = (TextView) findViewById(R.id.phone_confirm_note);
            noteTextView.setVisibility(View.VISIBLE);
            noteTextView.setText(R.string.about_subs_note);
            findViewById(R.id.phone_confirm_freesubs_note_title).setVisibility(View.VISIBLE);

            ((Button) findViewById(R.id.btn_continue)).setBackgroundResource(R.drawable.cysano_btn_white);
            ((Button) findViewById(R.id.btn_continue)).setTextColor(getResources().getColor(R.color.blue_007bff));

            setupTermsLinks();
        }
    }

    /**
     * Colors the whole text; INCLUSIVE_INCLUSIVE lets text inserted at either end take the same
     * color.
     */
    public final SpannableString buildBlackSpan(String text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    public final SpannableString buildBlueSpan(String text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_007bff)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    /**
     * Requests the number list; a failure is only logged and leaves the dialog unchanged.
     */
    public final void loadPhoneNumberList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 2);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateConfirmPhoneNumberActivity", e.getMessage());
        }
    }

    /**
     * Requests the balance; errors are handled the same way as in loadPhoneNumberList.
     */
    public final void refreshBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 2);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateConfirmPhoneNumberActivity", e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog stays open only for an OK result carrying "is_paypal" true; every other
        // result closes it.
        if (resultCode != RESULT_OK || data == null || !data.getBooleanExtra("is_paypal", false)) {
            dismissDialog();
        }
        // Request 4 is the payment screen started by startTrialPurchase.
        if (4 == requestCode && resultCode == RESULT_OK && data != null && data.hasExtra("showSubsBuyAgainDialog")) {
            showCancelPurchaseDialog();
        }

        // The trial alert returns OK to start the trial purchase, while cancel closes this page.
        if (resultRequestCode == requestCode) {
            if (resultCode == RESULT_OK) {
                startTrialPurchase();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.btn_try).getVisibility() == View.VISIBLE) {
            PurchaseTracker.storePurchaseNumber("ft_number_confirm_back_btn");
            if (findViewById(R.id.btn_continue).getVisibility() == View.VISIBLE) {
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_click_back_show_two_btn", null, 0L);
            } else {
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_click_back_only_show_trial_btn", null, 0L);
            }
        } else {
            PurchaseTracker.storePurchaseNumber("no_ft_number_confirm_back_btn");
            if (findViewById(R.id.btn_continue).getVisibility() == View.VISIBLE) {
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_click_back_only_show_continue_btn", null, 0L);
            } else {
                AnalyticsReporter.sendLogEvent(this, "Subs", "subs_confirmview_click_back_no_btn", null, 0L);
            }
        }

        // Unless opened from the profile editor, a coupon changes the back path: the coupon value
        // 100000 finishes the page, and any other coupon opens PrivateInterimActivity first;
        // super.onBackPressed still runs in every case.
        if (!"MyProfileEditActivity".equals(getIntent().getStringExtra("from"))) {
            if (!TextUtil.isEmpty(getIntent().getStringExtra("coupon"))) {

                if (getIntent().getStringExtra("coupon").equals("100000")) {
                    finish();
                } else {
                    Intent intent = new Intent(this, PrivateInterimActivity.class);
                    intent.putExtra("coupon", getIntent().getStringExtra("coupon"));
                    startActivity(intent);

                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate so the receiver does not outlive the page.
        unregisterReceiver(phoneActionReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Clearing restartAlertPending first means that returning from the alert screen does not
        // open it again.
        if (trialButtonShown && restartAlertPending) {
            restartAlertPending = false;
            if (codeBean != null && codeBean.expiredFlag) {
                PurchaseTracker.storePurchaseNumber("v_package_view_back_show_risk");
            } else {
                PurchaseTracker.storePurchaseNumber("package_view_back_show_risk_view");
            }
            Intent intent = new Intent(this, PrivateFreeTrailAlertAgainActivity.class);
            intent.putExtra("isPretty", codeBean != null && codeBean.expiredFlag);
            startActivityForResult(intent, resultRequestCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A US number without expiredFlag and with a positive ownerId is handed to
        // PhoneNumberGiftController as the pending code.
        if (isUsPhone && codeBean != null && !codeBean.expiredFlag) {
            if (codeBean.ownerId > 0) {
                PhoneNumberGiftController.getInstance().enteredSelectedActivity = true;
                PhoneNumberGiftController.getInstance().pendingCode = codeBean;
            }
        }
        if (codeBean != null && codeBean.expiredFlag) {
            AnalyticsReporter.sendLogEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801-\u9753\u53f7\u786e\u8ba4\u754c\u9762", null, 0L);
        } else {
            AnalyticsReporter.sendLogEvent(this, "Private Number", "\u79c1\u5bc6\u53f7\u7801-\u53f7\u7801\u786e\u8ba4\u754c\u9762", null, 0L);
        }
        EventPath.logPathEvent("Private Number", "PrivateConfirmPhoneNumberActivity", null, 0L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stores the first-visit flag once; later visits read true in updateContinueButton.
        if (!notFirstEnter) {
            SettingTable.saveBooleanSetting("notFirstEnterConfirmPhoneNumberActivity", true, this);
        }
    }

    /**
     * Records one view event by trial button visibility and expiredFlag, plus a shared trial or
     * no-trial key.
     */
    public void updateTrialViews() {
        if ((findViewById(R.id.btn_try).getVisibility() == View.VISIBLE)) {
            if (codeBean != null && codeBean.expiredFlag) {
                PurchaseTracker.storePurchaseNumber("show_ft_v_number_confirm_view");
            } else {
                PurchaseTracker.storePurchaseNumber("show_ft_number_confirm_view");
            }
            PurchaseTracker.savePurchaseNumber("free_trail_number_confirm_view");
        } else {
            if (codeBean != null && codeBean.expiredFlag) {
                PurchaseTracker.storePurchaseNumber("show_v_number_confirm_view");
            } else {
                PurchaseTracker.storePurchaseNumber("show_number_confirm_view");
            }
            PurchaseTracker.savePurchaseNumber("no_ft_number_confirm_view");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            // Continue binds the number, and the trial button locks it first; the lock reply then
            // starts the purchase.
            case R.id.btn_continue: {
                bindPhoneNumber();
            }
            break;
            case R.id.btn_try:
                lockNumber(true);
                break;
            case R.id.termsofservice_textview:
                TelviVexUtil.openUrl("https://www.app.example/terms", this);
                break;
            case R.id.privacypolicy_textview:
                TelviVexUtil.openUrl("https://www.app.example/PrivacyPolicy", this);
                break;
            default:
                break;
        }
    }

    /**
     * The bind result arrives as BIND_PHONE_NUMBER. isSuccess false, meaning the call failed to
     * send or the limit was hit, closes the dialog here.
     */
    public final void bindPhoneNumber() {
        showDialog();
        int callplanid1 = CallPlanState.getInstance().getPlanId();
        boolean isSuccess = false;
        Logger.logInfo("PrivateConfirmPhoneNumberActivity", "now bindCallplanId:" + callplanid1);
        // A new binding is refused at three or more numbers: the page shows a toast and goes to
        // the chat target. Replacements skip this count.
        if (TextUtil.isEmpty(oldPhoneNumber)) {
            // new binding, at most three numbers
            if (UserSession.getInstance().countPhones() >= 3) {
                dismissDialog();
                ToastUtils.showToastResId(this, R.string.key_bl_burn_numbers_3);
                openMainAfterBuy();
            } else {
                isSuccess = CommonRestCall.bindPhoneNumber(codeBean, callplanid1);
            }
        } else {
            isSuccess = CommonRestCall.replaceBindedPhoneNumber(codeBean, callplanid1, oldPhoneNumber);
        }
        if (!isSuccess) {
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    /**
     * Opens the payment screen with request code 4. The planId depends on CallPlanState.ready and
     * isExPackage, and the price is the first part of the same comma-separated resource used by
     * openPackageSelect.
     */
    public final void startTrialPurchase() {
        if (codeBean == null) {
            return;
        }
        showDialog();
        if (codeBean != null && codeBean.expiredFlag) {
            PurchaseTracker.storePurchaseNumber("v_confirm_view_freetrial_click");
        } else {
            PurchaseTracker.storePurchaseNumber("confirm_view_freetrial_click");
        }
        PurchaseTracker.storePurchaseNumber("confirm_view_freetrial_click_all");
        AnalyticsReporter.sendLogEvent(this, "Subs", "subs_trial_click_buy", "ar_group_cm_and_iap_callingplan_trial_06_upgrade_01", 0L);
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        if (CallPlanState.ready) {
            intent.putExtra("planId", AppInstallUtil.isExPackage(this) ? "ar_group_cm_and_iap_callingplan_trial_06_upgrade_00" : "ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00");
            intent.putExtra("price", getResources().getString(R.string.private_six_desc_package_upgrade_tag_new).split(",")[0]);
        } else {
            intent.putExtra("planId", AppInstallUtil.isExPackage(this) ? "ar_group_cm_and_iap_callingplan_trial_06_upgrade_01" : "ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01");
            intent.putExtra("price", getResources().getString(R.string.private_six_desc_package_upgrade_tag).split(",")[0]);
        }
        intent.putExtra("tag", 2);
        intent.putExtra("is_renew", false);
        intent.putExtra("code_bean", codeBean);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", CallPlanState.getInstance().accessToken);
        startActivityForResult(intent, 4);
    }
}
