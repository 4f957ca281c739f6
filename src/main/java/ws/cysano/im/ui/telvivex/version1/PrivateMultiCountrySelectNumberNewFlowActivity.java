/*
 * Lets the user pick a phone number for one country from a list the server supplies. The number is
 * then either rebound to an existing call plan, when the launching intent carries a coupon, or
 * locked before moving on to package selection. initServices asks for the candidate numbers, and
 * every later reply arrives as a broadcast handled by resultReceiver, so the screen is a chain of
 * request-then-broadcast steps: the candidate list, lock, check, order or rebind, and number
 * setting. A successful order or rebind stores the number locally, refreshes the number list and
 * balance, and sends a setting request. Its reply saves the number and opens
 * PrivateInterimActivity. selectedCode, displayName and primaryFlag carry state between these
 * steps, so a number must already be selected before any lock, order or setting reply is handled.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.analytics.PurchaseTracker;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.plan.PlanMapper;
import app.telvivex.gift.PhoneNumberGiftController;
import app.ui.dialog.MessageDialog;
import app.phone.select.adapter.SelectYourPhoneNumberAdapter;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateInterimActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;
import ws.cysano.im.ui.telvivex.PrivateMultiCountrySelectPackageActivity;

public class PrivateMultiCountrySelectNumberNewFlowActivity extends BasePrivateActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Bound in findListView, which onCreate calls before initServices attaches the adapter to it.
     */
    public ListView listView;
    public SelectYourPhoneNumberAdapter adapter;
    /**
     * Country dialing code from the launching intent, -1 when the extra is absent; it is sent in
     * the candidate request and also picks the package screen, where 44 selects a different
     * activity.
     */
    public int countryCode;
    /**
     * Created along with the activity on the main thread, so posted work runs there; the receiver
     * relies on this to update the adapter after reading extras on a worker thread.
     */
    public Handler handler = new Handler();
    public boolean autoLoad = true;
    /**
     * Set once a non-empty candidate list arrives; onBackPressed reads it to decide whether to
     * open the detention screen instead of finishing.
     */
    public boolean hasCodes = false;

    /**
     * Row the user tapped, set in onNumberSelected; the lock, order, rebind and setting steps all
     * dereference it, so it must be non-null before their replies are handled.
     */
    public CodeBean selectedCode;
    /**
     * Display name and primary flag last computed by applyNumberSetting; they stay null and false
     * until that runs, and are copied into selectedCode on a successful lock or setting reply.
     */
    public String displayName;
    public boolean primaryFlag;
    /**
     * Cleared when the candidate-list reply arrives.
     */
    public boolean orderPending;

    /**
     * Single entry point for every server reply this screen waits on; the action string picks the
     * branch, and the loading dialog is dismissed at the end of every path except the early return
     * and the successful command-tag-6 order, which returns while its setting request is still
     * pending.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While isDialogAllowed() is false, every reply except the candidate list is dropped,
            // so the list can still fill while lock, check and order replies are ignored.
            if (!isDialogAllowed() && !"ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                return;
            }
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                dismissDialog();
                orderPending = false;
                Logger.logInfo("PrivateMultiCountrySelectNumberNewFlowActivity",
                        "ACTION_GET_ORDER_PRIVATE_NUMBER result:" + intent.getBooleanExtra("result", false));
                // On success the candidates are read from UserSession.pendingCodes, not from the
                // intent itself.
                if (intent.getBooleanExtra("result", false)) {
                    List<CodeBean> codes = UserSession.getInstance().pendingCodes;
                    Logger.logInfo("PrivateMultiCountrySelectNumberNewFlowActivity", "ACTION_GET_ORDER_PRIVATE_NUMBER codes:" + codes);
                    if ((codes != null) && (!codes.isEmpty())) {
                        hasCodes = true;
                        // The freechance extra is read on a worker thread, but the adapter is only
                        // touched inside handler.post, which runs on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final int freeChance = intent.getIntExtra("freechance", 0);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<CodeBean> codeList = new ArrayList<CodeBean>();
                                        for (CodeBean bean : codes) {
                                            // Each bean in the shared pendingCodes list is changed
                                            // in place: with freechance 2 every row gets ownerId
                                            // 2, and a missing extra gives 0.
                                            bean.ownerId = freeChance;
                                            codeList.add(bean);
                                        }
                                        adapter.setCodeBeans(codeList);
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // An empty or missing list clears the adapter and shows no message.
                        ArrayList<CodeBean> codeList = new ArrayList<CodeBean>();
                        adapter.setCodeBeans(codeList);
                    }
                } else {
                    // Failure also clears the list, then errCode picks the toast: 0 shows none, -1
                    // (also the value when the extra is absent) or -2 a timeout message, and any
                    // other code number-unavailable.
                    ArrayList<CodeBean> codeList = new ArrayList<CodeBean>();
                    adapter.setCodeBeans(codeList);
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            break;
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                dismissDialog();
                // A successful check goes straight to package selection; failures use the same
                // errCode-to-toast mapping as the candidate-list reply.
                if (intent.getBooleanExtra("result", false)) {
                    startPackageActivity();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            break;
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // Command tag 6 replies: errCode 0 completes the order; -1 and -2 show a timeout,
                // 631, 638 and 641 get their own messages, and any other code falls to the
                // server-failure toast.
                if (intent.getIntExtra("command_tag", 0) == 6) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            // The session country code is cleared and CLOSE_RESELECT_PHONE_NUMBER
                            // is broadcast, limited to this package by setPackage, before the
                            // number is stored.
                            UserSession.getInstance().setCountryCode(null);
                            Intent closeIntent = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                            closeIntent.setPackage(getPackageName());
                            sendBroadcast(closeIntent);
                            // Stores the number, refreshes the list and balance, then sends the
                            // setting request whose SET_PRIVATE_NUMBER_PARAM reply saves the
                            // number and leaves this screen.
                            storeOrderedPhone();
                            // refresh list
                            requestTelviVexList();
                            // refresh balance
                            requestBalance();
                            applyNumberSetting();
                            // Returns so the shared dismissDialog at the end is skipped and the
                            // loading dialog stays up until the setting reply arrives.
                            return;
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 631:
                            Toast.makeText(context, R.string.private_toast_no_freechance, Toast.LENGTH_LONG).show();
                            break;
                        case 638:
                            Toast.makeText(context, R.string.private_toast_no_coupon, Toast.LENGTH_LONG).show();
                            break;
                        case 641:
                            Toast.makeText(context, R.string.private_toast_change_failed, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            break;
                    }
                } else if (intent.getIntExtra("command_tag", 0) == 2) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            if (intent.getIntExtra("result", -1) == 0) {
                                String coupon = intent.getStringExtra("coupon");
                                if (TextUtil.isEmpty(coupon)) {
                                    int type = intent.getIntExtra("callPlanId", 0);
                                    Logger.logInfo("PrivateMultiCountrySelectNumberNewFlowActivity",
                                            "has confirm rebind phonenumber:" + selectedCode.phoneNumber + ", callplanid:" + type);
                                    // For a gifted plan (giftFlag 1, non-empty productId,
                                    // giftSender above 0) the sender's chat message row is updated
                                    // with the plan type that PlanMapper derives from the product
                                    // id.
                                    Callplan plan = TelviVexTableOperation.queryCallPlanById(type);
                                    if ((plan != null) && (plan.giftFlag == 1)
                                            && (!TextUtil.isEmpty(plan.productId)) && (plan.giftSender > 0)) {
                                        Logger.logInfo("PrivateMultiCountrySelectNumberNewFlowActivity",
                                                "giftCallPlan , update msg with no msgId , productId:" + plan.productId + ", giftSender:"
                                                        + plan.giftSender);
                                        ChatGroupMessageTableOperation.updateReceivedPhotoColumn(null,
                                                1, "messageHigh", plan.giftSender,
                                                new PlanMapper().getPlanType(plan.productId));
                                    }
                                    // Trial-call rows tied to the rebound plan id are removed for
                                    // the current user.
                                    TelviVexTableOperation.deleteTrialCallByPlan(
                                            String.valueOf(UserSession.getInstance().getCurrentUserId()), type);
                                    UserSession.getInstance().setCountryCode(null);

                                    // From here the rebind success path runs the same store,
                                    // refresh and setting steps as a tag-6 order, but it does not
                                    // return, so the final dismissDialog still runs.
                                    Intent closeRebindIntent = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                    closeRebindIntent.setPackage(getPackageName());
                                    sendBroadcast(closeRebindIntent);
                                    storeOrderedPhone();
                                    // refresh list
                                    requestTelviVexList();
                                    // refresh balance
                                    requestBalance();
                                    applyNumberSetting();
                                } else {
                                    Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                                    dismissDialog();
                                }
                            } else {
                                Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                                dismissDialog();
                            }
                            break;
                        // In this switch only -2 shows the timeout toast; -1, the value when
                        // errCode is missing, falls to the server-failure default.
                        case -2:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                // Setting replies for either command tag lead to the same save-and-leave step; the
                // param_staus flag only decides whether the computed name and primary flag are
                // applied.
                if ((intent.getIntExtra("command_tag", 0) == 6)
                        || (intent.getIntExtra("command_tag", 0) == 2)) {
                    boolean success = intent.getBooleanExtra("param_staus", false);
                    saveNumberAndOpenInterim(success);
                }
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                // A successful lock copies the pending name and flag into selectedCode before
                // handing it to the package screen.
                if (intent.getBooleanExtra("lock_phone_number", false)) {
                    selectedCode.extraInfo = displayName;
                    selectedCode.verifiedFlag = primaryFlag;
                    startPackageActivity();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            break;
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        // 660 shows the number-unavailable toast; each failure, errCode 0
                        // included, then shows the lock-fail dialog.
                        case 660:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            break;
                    }

                    showLockFailDialog();
                }
                dismissDialog();
            }

            // Common exit that hides the loading dialog for every branch that did not return
            // earlier.
            dismissDialog();
        }
    };

    /**
     * Listens for the five reply actions; on Android 13 and later the receiver is registered as
     * not exported, so other apps cannot deliver to it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * Tells the user the lock failed; its only button is labelled for reselecting and is given no
     * click listener.
     */
    public final void showLockFailDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.friendly_tip);
        messageDialog.setMessage(R.string.lock_fail_content);
        messageDialog.setSingleButton(R.string.lock_fail_reselect, null);
        messageDialog.show();
    }

    /**
     * Dismisses only when the inherited dialog exists and is showing, so it can be called from
     * several reply paths without checking first.
     */
    @Override
    public void dismissDialog() {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the loading dialog and adapter, shows the dialog, then posts the candidate-number
     * request 100 ms later. Because the post runs after onCreate returns, registerActionReceiver
     * has already run before the request goes out. A throw here only logs and hides the dialog,
     * leaving the list empty.
     */
    public final void initServices() {
        (dialog = new LoadingDialog(this)).setIndeterminate(true);
        countryCode = getIntent().getIntExtra("country_code", -1);
        adapter = new SelectYourPhoneNumberAdapter(this);
        listView.setAdapter(adapter);
        adapter.useAlternateFormat = true;
        listView.setOnItemClickListener(this);
        showDialog();

        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    Jucore.getInstance()
                            .getBriveToInst()
                            .RequestTelviVex(0, 0, countryCode, 0, 0,
                                    false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
                    dismissDialog();
                }
            }
        }, 100);
    }

    /**
     * Rebinds the chosen number to the call plan id from the launching intent (0 if absent) with
     * command cookie 0 and tag 2. The three calls differ only in their trailing arguments: Canada
     * passes the fixed id CM00001 and the provider id, other non-US numbers pass their own
     * packageServiceId and provider id, and the rest use the overload without them.
     */
    public final void rebindPhoneNumber(CodeBean code) {
        if (code == null) {
            return;
        }
        showDialog();
        try {
            Logger.logInfo("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + code.isoCountryName);
            // Checked before isNonUsNumber, so a Canadian number always takes this branch.
            if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
                Logger.logInfo("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:" + code.phoneNumber);
                Jucore.getInstance()
                        .getBriveToInst()
                        .RebindPhoneNumToCallPlan(0, 2, code.countryCode, code.areaCode, code.phoneNumber,
                                code.phoneType, getIntent().getIntExtra("callPlanId", 0), code.expiredFlag,
                                "CM00001", code.providerId);
            } else if (code.isNonUsNumber()) {
                Logger.logInfo("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum" + code.phoneNumber);
                Jucore.getInstance()
                        .getBriveToInst()
                        .RebindPhoneNumToCallPlan(0, 2, code.countryCode, code.areaCode, code.phoneNumber,
                                code.phoneType, getIntent().getIntExtra("callPlanId", 0), code.expiredFlag,
                                code.packageServiceId, code.providerId);
            } else {
                Logger.logInfo("PrivateMultiCountrySelectNumberNewFlowActivity",
                        "RebindPhoneNum: cmdCookie--0commandTag--2countryCode--"
                                + code.countryCode + "areaCode--" + code.areaCode + "phoneNumber--" + code.phoneNumber
                                + "phoneType--" + code.phoneType + "rebindToCallPlanId--"
                                + getIntent().getIntExtra("callPlanId", 0) + "specialNumber--" + code.expiredFlag);
                Jucore.getInstance()
                        .getBriveToInst()
                        .RebindPhoneNumToCallPlan(0, 2, code.countryCode, code.areaCode, code.phoneNumber,
                                code.phoneType, getIntent().getIntExtra("callPlanId", 0), code.expiredFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    /**
     * Finishes this screen when a result for request code 1 comes back OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            finish();
        }
    }

    /**
     * With candidates loaded and trial callback allowed, back opens the detention screen with the
     * country code passed as areaCode, and this activity stays open; otherwise it finishes.
     */
    @Override
    public void onBackPressed() {
        if (hasCodes && PhoneNumberGiftController.getInstance().getAllowTrialCallback()) {
            Intent intent = new Intent(this, PrivateMCVanityNumberDetentionActivity.class);
            intent.putExtra("areaCode", countryCode);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The title back button goes through onBackPressed so the detention check also applies
        // there; top_rl scrolls the list to its start.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;

            case R.id.top_rl:
                scrollToTop();
                break;

            default:
                break;
        }
    }

    /**
     * Order matters: the layout must be set before findListView, and findListView before
     * initServices, which attaches the adapter to listView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_private_select_your_number);
        setCommonTitle(getString(R.string.phone_select_phone_title));
        findListView();
        initServices();
        registerActionReceiver();

        PurchaseTracker.savePurchaseNumber("mc_select_nums_view");
    }

    /**
     * Pairs with registerActionReceiver in onCreate so no reply reaches this screen after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is the tapped row position.
        onNumberSelected(arg2);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change of scroll state hides the soft keyboard.
        TelviVexUtil.hideKeyboard(this, view);
    }

    /**
     * A coupon extra on the launching intent sends the number through the rebind path; without it
     * the number is locked first. The loading dialog is made non-cancelable only for the rebind
     * path.
     */
    public final void onNumberSelected(int position) {
        if (adapter != null) {
            selectedCode = adapter.getItem(position);
            Logger.logInfo("PrivateMultiCountrySelectNumberNewFlowActivity", "continue -- Selected Number:" + selectedCode.phoneNumber + " ,Number Type:"
                    + selectedCode.phoneType);
            String coupon = getIntent().getStringExtra("coupon");
            if (!TextUtil.isEmpty(coupon)) {
                dialog.setCancelable(false);
                rebindPhoneNumber(selectedCode);
            } else {
                lockSelectedNumber();
            }
        }
    }

    /**
     * Balance request with command tag 6; a throw is only logged and does not touch the dialog.
     */
    public final void requestBalance() {
        try {
            Jucore.getInstance()
                    .getBriveToInst()
                    .GetMyBalance(0, 6);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
        }
    }

    /**
     * Requests the user's number list again so it reflects the newly stored number; a throw is
     * only logged.
     */
    public final void requestTelviVexList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
        }
    }

    public final void findListView() {
        listView = (ListView) findViewById(R.id.phone_listview);
    }

    /**
     * Swaps the old number for the new one for the current user. Trial-call rows are repointed
     * from the launching intent's phone_number to the new number, the old number's row is deleted,
     * and a new PhoneBean is inserted. The service id is CM00001 for Canada, the number's own id
     * otherwise, or an empty string when that is null. payType 1, sourceType 0 and zero retries
     * are fixed.
     */
    public final void storeOrderedPhone() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = selectedCode.countryCode;
        phoneBean.areaCode = selectedCode.areaCode;
        phoneBean.phoneNumber = selectedCode.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = selectedCode.verifiedFlag;
        phoneBean.displayName = selectedCode.extraInfo;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.sourceType = 0;
        phoneBean.planType = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = selectedCode.providerId;
        if (selectedCode.isoCountryName != null && selectedCode.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else if (selectedCode.packageServiceId == null) {
            phoneBean.packageServiceId = "";
        } else {
            phoneBean.packageServiceId = selectedCode.packageServiceId;
        }
        TelviVexTableOperation.updateTrialCallPhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"), phoneBean.phoneNumber);
        TelviVexTableOperation.deletePhoneNumber(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"));
        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
    }

    /**
     * Asks the server to hold the selected number, passing country code and provider id as
     * strings; the receiver's LOCK_PRIVATE_NUMBER branch reads the lock_phone_number flag for the
     * outcome.
     */
    public final void lockSelectedNumber() {
        showDialog();
        try {
            CommonRestCall.lockNumber(selectedCode.phoneNumber, String.valueOf(selectedCode.countryCode), String.valueOf(selectedCode.providerId), false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    /**
     * Final step after the setting reply. The computed name and primary flag are applied only on
     * success; otherwise the bean keeps whatever extraInfo and verifiedFlag selectedCode already
     * held. The number is inserted for the current user, then PrivateInterimActivity opens with
     * go_to 1 and the old phone_number, and this screen finishes.
     */
    public final void saveNumberAndOpenInterim(boolean success) {
        if (success) {
            selectedCode.extraInfo = displayName;
            selectedCode.verifiedFlag = primaryFlag;
        }
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = selectedCode.countryCode;
        phoneBean.areaCode = selectedCode.areaCode;
        phoneBean.phoneNumber = selectedCode.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = selectedCode.verifiedFlag;
        phoneBean.displayName = selectedCode.extraInfo;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.sourceType = 0;
        phoneBean.planType = getIntent().getIntExtra("callPlanId", 0);
        phoneBean.providerId = selectedCode.providerId;
        // Same service-id rule as storeOrderedPhone: CM00001 for Canada, an empty string when none
        // is set.
        if (selectedCode.isoCountryName != null && selectedCode.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else if (selectedCode.packageServiceId == null) {
            phoneBean.packageServiceId = "";
        } else {
            phoneBean.packageServiceId = selectedCode.packageServiceId;
        }
        TelviVexTableOperation.insertPhoneBean(String.valueOf(UserSession.getOrCreate(this).getCurrentUserId()), phoneBean);

        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Starts a smooth scroll, and 100 ms later calls setSelection to force row 0 if the first
     * visible row is still past the top.
     */
    public final void scrollToTop() {
        listView.smoothScrollToPosition(0);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (listView.getFirstVisiblePosition() > 0) {
                    listView.setSelection(0);
                }
            }
        }, 100);
    }

    /**
     * Country code 44 opens PrivateMultiCountrySelectPackageActivity; any other code is recorded
     * by PurchaseTracker and opens PrivateMCSelectPackageActivity. Both screens receive the
     * international format, the bare number and the whole CodeBean.
     */
    public final void startPackageActivity() {
        Intent intent;
        if (44 == countryCode) {
            intent = new Intent(this, PrivateMultiCountrySelectPackageActivity.class);
        } else {
            PurchaseTracker.storePurchaseNumber("select_mc_num_in_number");
            intent = new Intent(this, PrivateMCSelectPackageActivity.class);
        }
        intent.putExtra("phone_number_format", selectedCode.getInternationalNumber());
        intent.putExtra("phone_number", selectedCode.phoneNumber);
        intent.putExtra("code_bean", selectedCode);
        startActivity(intent);
    }

    /**
     * Generates a display name and makes the number primary only when hasPrimaryPhone() is false,
     * so the flag sent is 1 in that case and 0 otherwise. The tag-6 reply arrives as
     * SET_PRIVATE_NUMBER_PARAM and is handled by saveNumberAndOpenInterim; a throw only logs and
     * hides the dialog.
     */
    public final void applyNumberSetting() {
        displayName = TelviVexTableOperation.generateDisplayName();
        primaryFlag = !TelviVexTableOperation.hasPrimaryPhone();
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = selectedCode.phoneNumber;
        param.displayName = displayName;
        param.primaryFlag = (primaryFlag ? 1 : 0);
        try {
            Jucore.getInstance()
                    .getBriveToInst()
                    .TelviVexSetting(0, 6, param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateMultiCountrySelectNumberNewFlowActivity", e.getMessage());
            dismissDialog();
        }
    }
}
