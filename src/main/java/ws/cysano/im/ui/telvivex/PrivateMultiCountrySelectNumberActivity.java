/*
 * Lets the user pick a phone number offered for one country, then either rebinds it to an existing
 * call plan or locks it and moves on to package selection. initServices asks for the number list
 * after a short delay, and every server answer comes back as a broadcast handled by
 * orderResultReceiver, which fills the adapter or reacts to the outcome. Continue, or a tap on a
 * filtered list, goes to rebindPhoneNumber when the launching intent carries a coupon, and to
 * lockNumber otherwise. A successful rebind saves the number locally, refreshes list and balance,
 * and sends the number settings, whose reply ends in saveAndContinue. The flow shares state
 * through selectedBean, displayName, primaryFlag, countryCode and the adapter's selection.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.DtAnalytics;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.plan.PlanMapper;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.CountryCodeAdapter;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Handles its own clicks, list item clicks and list scroll events, so the activity itself is
 * passed as the listener in initViews and setupSearchView.
 */
public class PrivateMultiCountrySelectNumberActivity extends BasePrivateActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Holds the offered numbers and the current selection; its filtered flag decides whether an
     * item click selects a number or asks for a new list.
     */
    public CountryCodeAdapter adapter;
    public TextView subtitleText;
    public ImageView subtitleLine;
    public RelativeLayout tipLayout;
    public SearchView searchView;
    public StretchListView listView;
    /**
     * Read from the "country_code" extra, or -1 when absent; sent with every list request and
     * checked against 44 in openPackageSelectActivity to pick the package screen.
     */
    public int countryCode;
    /**
     * Set in sendNumberSetting to true when no primary phone is stored yet; copied into the
     * selected bean on lock success and in saveAndContinue.
     */
    public boolean primaryFlag;
    public String displayName;
    /**
     * Set to true on an unfiltered item click and cleared whenever a GET_ORDER_PRIVATE_NUMBER
     * result arrives.
     */
    public boolean waitingForNumber;
    /**
     * Built in initViews but only added to the list's parent when a list result is empty or
     * failed.
     */
    public TextView emptyView;
    private static final String TAG = "PrivateMultiCountrySelectNumberActivity";

    public boolean ready = true;
    /**
     * Created with the activity, so posted runnables run on the UI thread; used for the delayed
     * first request and for returning worker-thread results to the adapter.
     */
    public Handler handler = new Handler();
    /**
     * Captured in onContinueClicked and read by the lock result, the rebind log line and
     * openPackageSelectActivity, so it stays null until Continue has run with a selection.
     */
    public CodeBean selectedBean;
    /**
     * A single receiver serves all five actions; initViews registers it for two of them and
     * registerResultReceiver for the other three.
     */
    public BroadcastReceiver orderResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // List result: the loading dialog is closed and the adapter drops its filtered state
            // before the outcome is checked, so the next tap selects from the fresh list.
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                dismissDialog();
                waitingForNumber = false;
                adapter.setFiltered(false);
                Logger.logInfo(TAG, "ACTION_GET_ORDER_PRIVATE_NUMBER result:" +
                        intent.getBooleanExtra("result", false));
                if (intent.getBooleanExtra("result", false)) {
                    // codes is the list object held in UserSession.pendingCodes itself, so the
                    // removals below also change the session's list.
                    final List<CodeBean> codes = UserSession.getInstance().pendingCodes;
                    Logger.logInfo(TAG, "ACTION_GET_ORDER_PRIVATE_NUMBER codes:" + codes);

                    // No codes means nothing to offer: the sold-out text is shown and an empty map
                    // clears the adapter.
                    if (codes == null || codes.isEmpty()) {
                        ((ViewGroup) listView.getParent()).addView(emptyView);
                        listView.setEmptyView(emptyView);
                        final LinkedHashMap<CodeBean, Boolean> selectionMap = new LinkedHashMap<>();
                        adapter.showSelectionMap(selectionMap);
                    } else {
                        // The stored-number lookup runs on a worker thread, and only the adapter
                        // update is posted back to the UI thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                final LinkedHashMap<CodeBean, Boolean> selectionMap = new LinkedHashMap<>();
                                final int freeChance = intent.getIntExtra("freechance", 0);

                                List<String> existPhones = TelviVexTableOperation.getAllPhoneNumbers();

                                // Walks backwards so remove(i) never shifts an index not yet
                                // visited; for [A, B, C] with B already owned, i=2 keeps C, i=1
                                // removes B, i=0 keeps A, leaving [A, C].
                                for (int i = codes.size() - 1; i >= 0; i--) {
                                    if (existPhones.contains(codes.get(i).phoneNumber)) {
                                        codes.remove(i);
                                    }
                                }

                                // The LinkedHashMap keeps the server's order; each number starts
                                // unselected (false) and gets the "freechance" extra, default 0,
                                // as its ownerId.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (CodeBean codeBean : codes) {
                                            codeBean.ownerId = freeChance;
                                            selectionMap.put(codeBean, false);
                                        }
                                        adapter.showSelectionMap(selectionMap);
                                    }
                                });
                            }
                        }).start();

                    }
                } else {
                    ((ViewGroup) listView.getParent()).addView(emptyView);
                    listView.setEmptyView(emptyView);
                    LinkedHashMap<CodeBean, Boolean> selectionMap = new LinkedHashMap<>();
                    adapter.showSelectionMap(selectionMap);

                    // errCode defaults to -1 when missing; -1 and -2 show the timeout toast, 0
                    // shows nothing, and any other value reports the number as unavailable.
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                dismissDialog();
                if (intent.getBooleanExtra("result", false)) {
                    openConfirmPhoneNumber();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // Command tag 6 marks the ORDER result handled here; on errCode 0 it clears the
                // session country code, tells this app's reselect screens to close, then saves,
                // refreshes and sends the number settings.
                if (intent.getIntExtra("command_tag", 0) == 6) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            UserSession.getInstance().setCountryCode(null);
                            Intent intent2 = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                            intent2.setPackage(getPackageName());
                            sendBroadcast(intent2);

                            saveBoundNumberInfo();
                            fetchNumberList();
                            fetchBalance(); //update balance
                            sendNumberSetting();
                            // Returning here skips the final dismissDialog, so the loading dialog
                            // stays up while the settings request is pending.
                            return;
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        // Each known server error code maps to its own toast; any other code gets
                        // the generic server-failure toast.
                        case 638:
                            Toast.makeText(context, R.string.private_toast_no_coupon,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 631:
                            Toast.makeText(context, R.string.private_toast_no_freechance,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 641:
                            Toast.makeText(context, R.string.private_toast_change_failed,
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                } else if (intent.getIntExtra("command_tag", 0) == 2) {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            if (intent.getIntExtra("result", -1) == 0) {
                                // A non-empty coupon in the reply is treated as a failure, not as
                                // a completed rebind.
                                if (!TextUtil.isEmpty(intent.getStringExtra("coupon"))) {
                                    Toast.makeText(context, R.string.private_toast_server_failure,
                                            Toast.LENGTH_LONG).show();
                                    dismissDialog();
                                    break;
                                }
                                // The call plan id comes from the reply, not from the launching
                                // intent, and is widened to long for the table queries.
                                int rebindToCallPlanIdInt = intent.getIntExtra("callPlanId", 0);
                                Logger.logInfo(TAG, "has confirm rebind phonenumber:" + selectedBean.phoneNumber
                                        + ", callplanid:" + rebindToCallPlanIdInt);
                                long rebindToCallPlanId = rebindToCallPlanIdInt;

                                //update msg for gift
                                Callplan callplan = TelviVexTableOperation.queryCallPlanById(rebindToCallPlanId);
                                // For a gift plan (giftFlag 1, a non-empty productId and
                                // giftSender above 0) the stored messages from that sender are
                                // updated with the plan type mapped from productId.
                                if (callplan != null && callplan.giftFlag == 1 &&
                                        !TextUtil.isEmpty(callplan.productId) && callplan.giftSender > 0) {
                                    Logger.logInfo(TAG, "giftCallPlan , update msg with no msgId , " +
                                            "productId:" + callplan.productId + ", giftSender:" + callplan.giftSender);
                                    ChatGroupMessageTableOperation.updateReceivedPhotoColumn(null, 1,
                                            "messageHigh", callplan.giftSender, new PlanMapper().getPlanType(callplan.productId));
                                }

                                // Trial-call rows for the rebound plan are deleted for the current
                                // user, then the same save-and-refresh sequence as tag 6 follows.
                                TelviVexTableOperation.deleteTrialCallByPlan(
                                        String.valueOf(UserSession.getInstance().getCurrentUserId()), rebindToCallPlanId);
                                UserSession.getInstance().setCountryCode(null);
                                Intent intent21 = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                intent21.setPackage(getPackageName());
                                sendBroadcast(intent21);

                                saveBoundNumberInfo();
                                fetchNumberList();
                                fetchBalance(); //update balance
                                sendNumberSetting();
                            } else {
                                Toast.makeText(context, R.string.private_toast_server_failure,
                                        Toast.LENGTH_LONG).show();
                                dismissDialog();
                            }
                            break;
                        case -2:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure,
                                    Toast.LENGTH_LONG).show();
                            dismissDialog();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                // Only setting results for tags 6 and 2 go on to saveAndContinue, passing the
                // "param_staus" flag as the status.
                if (intent.getIntExtra("command_tag", 0) == 6 ||
                        intent.getIntExtra("command_tag", 0) == 2) {
                    saveAndContinue(intent.getBooleanExtra("param_staus", false));
                }
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                // On a successful lock the selected bean takes the current displayName and
                // primaryFlag before the package screen opens.
                if (intent.getBooleanExtra("lock_phone_number", false)) {
                    selectedBean.extraInfo = displayName;
                    selectedBean.verifiedFlag = primaryFlag;
                    openPackageSelectActivity();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case 0:
                            break;
                        case -2:
                        case -1:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 660:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            break;
                    }
                    // The lock-failure dialog appears for every failed lock, errCode 0 included,
                    // after any toast.
                    showLockFailDialogInstance();
                }
                dismissDialog();
            }
            // Runs for every action except the tag 6 success path, which returns earlier.
            dismissDialog();
        }
    };

    /**
     * Adds the lock, order and settings results; initViews has already registered the list and
     * check results on the same receiver.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerAppReceiver(orderResultReceiver, filter);
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * initViews runs first so the adapter, list and first filter exist before initServices queues
     * the list request.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_multi_country_select_number);
        setCommonTitle(getString(R.string.private_title_select_phone));

        initViews();
        initServices();
        registerResultReceiver();
    }

    /**
     * One unregisterReceiver call removes the receiver from every filter it was registered with.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(orderResultReceiver);
    }


    /**
     * Request code 1 is the confirm screen opened by openConfirmPhoneNumber; when it returns
     * RESULT_OK this screen closes too, and other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                finish();
            }
        }
    }

    /**
     * The null and isShowing checks let every result path call this repeatedly, even before
     * initServices has created the dialog.
     */
    @Override
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Creates the loading dialog that showDialog and dismissDialog use, so it must run before
     * either is called.
     */
    public final void initServices() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        countryCode = getIntent().getIntExtra("country_code", -1);

        showDialog();
        // The request goes out 500 ms later through the handler; on an exception the dialog is
        // closed, otherwise it stays until the list result arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logError(TAG, e.getMessage());
                    dismissDialog();
                }
            }
        }, 500);
    }

    /**
     * A null bean returns before any dialog is shown; otherwise all three variants send command
     * tag 2, which the ORDER result branch matches, with callPlanId taken from the launching
     * intent (default 0).
     */
    public final void rebindPhoneNumber(CodeBean codeBean) {
        if (codeBean == null) {
            return;
        }
        showDialog();
        try {
            Logger.logInfo("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + codeBean.isoCountryName);
            // An isoCountryName of "CA" sends the fixed package service id "CM00001",
            // isNonUsNumber sends the bean's own packageServiceId, and other numbers use the
            // eight-argument form without service or provider ids.
            if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
                Logger.logInfo("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:" + codeBean.phoneNumber);
                Jucore.getInstance().getBriveToInst().
                        RebindPhoneNumToCallPlan(
                                0, 2, codeBean.countryCode,
                                codeBean.areaCode, codeBean.phoneNumber, codeBean.phoneType,
                                getIntent().getIntExtra("callPlanId", 0), codeBean.expiredFlag, "CM00001", codeBean.providerId);

            } else if (codeBean.isNonUsNumber()) {
                Logger.logInfo("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum" + codeBean.phoneNumber);

                Jucore.getInstance().getBriveToInst().
                        RebindPhoneNumToCallPlan(
                                0, 2, codeBean.countryCode,
                                codeBean.areaCode, codeBean.phoneNumber, codeBean.phoneType,
                                getIntent().getIntExtra("callPlanId", 0), codeBean.expiredFlag, codeBean.packageServiceId, codeBean.providerId);
            } else {
                Logger.logInfo(TAG, "RebindPhoneNum: " + "cmdCookie--" + 0 + "commandTag--" + 2
                        + "countryCode--" + codeBean.countryCode + "areaCode--" + codeBean.areaCode
                        + "phoneNumber--" + codeBean.phoneNumber + "phoneType--" + codeBean.phoneType
                        + "rebindToCallPlanId--" + getIntent().getIntExtra("callPlanId", 0)
                        + "specialNumber--" + codeBean.expiredFlag);

                Jucore.getInstance().getBriveToInst().RebindPhoneNumToCallPlan(
                        0, 2, codeBean.countryCode,
                        codeBean.areaCode, codeBean.phoneNumber, codeBean.phoneType,
                        getIntent().getIntExtra("callPlanId", 0), codeBean.expiredFlag);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    @Override
    public void onClick(View v) {
        // The search view click only records an analytics event; searching itself is handled by
        // SearchQueryListener.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_phone_number_back");
                finish();
                break;
            case R.id.multi_phone_searchview:
                DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_phone_number_search");
                break;
            case R.id.btn_continue:
                onContinueClicked();
                break;
        }
    }

    /**
     * Does nothing without a selection; a "phone_number" extra makes the dialog non-cancelable,
     * and a "coupon" extra picks rebinding over locking.
     */
    public final void onContinueClicked() {
        if (adapter.getSelectedCode() == null) {
            return;
        }
        if (!TextUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
            dialog.setCancelable(false);
        }
        selectedBean = adapter.getSelectedCode();
        Logger.logInfo(TAG, "continue -- Selected Number:" + selectedBean.phoneNumber
                + " ,Number Type:" + selectedBean.phoneType);

        if (!TextUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
            dialog.setCancelable(false);
            rebindPhoneNumber(selectedBean);
        } else {
            lockNumber();
        }
    }

    /**
     * displayName comes from the table, and primaryFlag is true when no primary phone is stored,
     * so for a user with none it is sent as 1; the request uses tag 6 and its reply is the
     * SET_PRIVATE_NUMBER_PARAM broadcast.
     */
    public final void sendNumberSetting() {
        displayName = TelviVexTableOperation.generateDisplayName();
        primaryFlag = !TelviVexTableOperation.hasPrimaryPhone();

        TelviVexSettingParam privNumSettingParam = new TelviVexSettingParam();
        privNumSettingParam.phoneNumber = adapter.getSelectedCode().phoneNumber;
        privNumSettingParam.displayName = displayName;
        privNumSettingParam.primaryFlag = primaryFlag ? 1 : 0;

        try {
            Jucore.getInstance().getBriveToInst().
                    TelviVexSetting(0, 6, privNumSettingParam);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a filtered list a tap selects the row and continues at once; otherwise it hides the
        // keyboard and requests the list again for the same country.
        if (adapter.isFiltered()) {
            adapter.toggleSelection(position);
            onContinueClicked();
        } else {
            TelviVexUtil.hideKeyboard(this, view);
            adapter.getItem(position);

            waitingForNumber = true;
            try {
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 0, countryCode, 0, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError(TAG, e.getMessage());
                dismissDialog();
            }
            showNetworkErrorDialog();
        }
    }

    /**
     * Forwards every extra of the launching intent plus the selected bean; request code 1 links
     * the result to onActivityResult.
     */
    public final void openConfirmPhoneNumber() {
        Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        CodeBean code = adapter.getSelectedCode();
        intent.putExtras(getIntent());
        intent.putExtra("code_bean", code);
        startActivityForResult(intent, 1);
    }

    /**
     * Errors are only logged; the dialog is left to the calling result path.
     */
    public final void fetchBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(
                    0, 6);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    public final void fetchNumberList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * The adapter receives the subtitle, line and tip views, and text filtering is enabled so
     * SearchQueryListener can filter the list.
     */
    public final void initViews() {
        subtitleText = (TextView) findViewById(R.id.multi_phone_number_subtitle);
        subtitleLine = (ImageView) findViewById(R.id.multi_phone_number_subtitle_line);
        tipLayout = (RelativeLayout) findViewById(R.id.multi_phone_tip_relativelayout);

        listView = (StretchListView) findViewById(R.id.lv_phone);
        adapter = new CountryCodeAdapter(this, subtitleText, subtitleLine, tipLayout);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        emptyView = new TextView(this);

        emptyView.setText(getResources().getString(R.string.key_6653_number_sold_out));
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(getResources().getColor(
                R.color.dark_black));
        emptyView.setTextSize(15);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        setupSearchView();
        // Registers the list and check results; registerResultReceiver adds the remaining actions
        // to the same receiver.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        registerAppReceiver(orderResultReceiver, filter);
    }

    /**
     * Restyles the SearchView's inner text, plate, edit frame, search icon and close icon, found
     * by their framework resource names through getIdentifier.
     */
    @SuppressWarnings("deprecation")
    public final void setupSearchView() {
        searchView = (SearchView) findViewById(R.id.multi_phone_searchview);

        int searchTxtId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchItemTxt = (TextView) searchView.findViewById(searchTxtId);
        searchItemTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchItemTxt.setTextColor(getResources().getColor(R.color.black));

        int searchPlateId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        searchView.findViewById(searchPlateId).setBackgroundColor(Color.TRANSPARENT);

        int searchEditFrameId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_edit_frame", null, null);
        searchView.findViewById(searchEditFrameId).setBackgroundResource(R.drawable.searchbox);

        int searchIconId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        searchIcon.setImageResource(R.drawable.icon_search);

        int searchCloseBtnId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView searchCloseBtn = (ImageView) searchView.findViewById(searchCloseBtnId);
        searchCloseBtn.setImageResource(R.drawable.icon_delete);

        searchView.setOnQueryTextListener(new SearchQueryListener());
        searchView.setOnClickListener(this);
    }

    /**
     * Replaces the old number in the local table: trial-call rows are first moved from the
     * "phone_number" extra to the new number, then the old row is deleted and the new one
     * inserted.
     */
    public final void saveBoundNumberInfo() {
        CodeBean phoneBean = adapter.getSelectedCode();
        PhoneBean selectedPhoneBean = new PhoneBean();
        selectedPhoneBean.countryCode = phoneBean.countryCode;
        selectedPhoneBean.areaCode = phoneBean.areaCode;
        selectedPhoneBean.phoneNumber = phoneBean.phoneNumber;
        selectedPhoneBean.payType = 1;
        selectedPhoneBean.primaryFlag = phoneBean.verifiedFlag;
        selectedPhoneBean.displayName = phoneBean.extraInfo;
        selectedPhoneBean.lastSyncTime = System.currentTimeMillis();
        selectedPhoneBean.retryCount = 0;
        selectedPhoneBean.sourceType = 0;
        selectedPhoneBean.planType = getIntent().getIntExtra("callPlanId", 0);
        selectedPhoneBean.providerId = phoneBean.providerId;
        // "CA" numbers store "CM00001", matching rebindPhoneNumber; other numbers store their own
        // packageServiceId, or an empty string when it is null.
        if (phoneBean.isoCountryName != null && phoneBean.isoCountryName.equals("CA")) {
            selectedPhoneBean.packageServiceId = "CM00001";
        } else {
            selectedPhoneBean.packageServiceId = phoneBean.packageServiceId != null ?
                    phoneBean.packageServiceId : "";
        }

        TelviVexTableOperation.updateTrialCallPhoneNumber(
                String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"), selectedPhoneBean.phoneNumber);

        TelviVexTableOperation.deletePhoneNumber(
                String.valueOf(UserSession.getInstance().getCurrentUserId()),
                getIntent().getStringExtra("phone_number"));

        TelviVexTableOperation.insertPhoneBean(
                String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedPhoneBean);
    }

    /**
     * The lock outcome arrives as the LOCK_PRIVATE_NUMBER broadcast; an exception only closes the
     * dialog.
     */
    public final void lockNumber() {
        showDialog();

        try {
            DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_phone_number");
            CommonRestCall.lockNumber(selectedBean.phoneNumber,
                    String.valueOf(selectedBean.countryCode),
                    String.valueOf(selectedBean.providerId), false);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    /**
     * When statusFlag is true the setting values are copied into the bean first; then the same
     * PhoneBean as saveBoundNumberInfo is built and only inserted, and the interim screen opens
     * with go_to 1 while this one finishes.
     */
    public final void saveAndContinue(boolean statusFlag) {
        CodeBean phoneBean = adapter.getSelectedCode();
        if (statusFlag) {
            phoneBean.extraInfo = displayName;
            phoneBean.verifiedFlag = primaryFlag;
        }
        PhoneBean selectedPhoneBean = new PhoneBean();
        selectedPhoneBean.countryCode = phoneBean.countryCode;
        selectedPhoneBean.areaCode = phoneBean.areaCode;
        selectedPhoneBean.phoneNumber = phoneBean.phoneNumber;
        selectedPhoneBean.payType = 1;
        selectedPhoneBean.primaryFlag = phoneBean.verifiedFlag;
        selectedPhoneBean.displayName = phoneBean.extraInfo;
        selectedPhoneBean.lastSyncTime = System.currentTimeMillis();
        selectedPhoneBean.retryCount = 0;
        selectedPhoneBean.sourceType = 0;
        selectedPhoneBean.planType = getIntent().getIntExtra("callPlanId", 0);
        selectedPhoneBean.providerId = phoneBean.providerId;
        if (phoneBean.isoCountryName != null && phoneBean.isoCountryName.equals("CA")) {
            selectedPhoneBean.packageServiceId = "CM00001";
        } else {
            selectedPhoneBean.packageServiceId = phoneBean.packageServiceId != null ?
                    phoneBean.packageServiceId : "";
        }

        TelviVexTableOperation.insertPhoneBean(
                String.valueOf(UserSession.getOrCreate(this).getCurrentUserId()), selectedPhoneBean);
        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        intent.putExtra("go_to", 1);
        startActivity(intent);
        finish();
    }

    /**
     * A countryCode of 44 opens PrivateMultiCountrySelectPackageActivity, any other value
     * PrivateMCSelectPackageActivity; this screen stays open underneath.
     */
    public final void openPackageSelectActivity() {
        Intent intent;
        if (44 == countryCode) {
            intent = new Intent(this, PrivateMultiCountrySelectPackageActivity.class);
        } else {
            intent = new Intent(this, PrivateMCSelectPackageActivity.class);
        }
        intent.putExtra("phone_number_format", selectedBean.getInternationalNumber());
        intent.putExtra("phone_number", selectedBean.phoneNumber);
        intent.putExtra("code_bean", selectedBean);
        startActivity(intent);
    }

    /**
     * Hides the keyboard on every scroll state change so it does not cover the list.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        TelviVexUtil.hideKeyboard(this, view);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * An empty query clears the list's text filter and any other text sets it; returning true
     * marks the change handled, while submit returns false and leaves it to the default handling.
     */
    public class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (TextUtils.isEmpty(newText)) {
                listView.clearTextFilter();
            } else {
                listView.setFilterText(newText);
                listView.dispatchDisplayHint(View.INVISIBLE);
            }
            return true;
        }
    }

    /**
     * Records an analytics event and shows a tip with one button that has no listener attached.
     */
    public final void showLockFailDialogInstance() {
        DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_phone_number_lock_fail");
        final MessageDialog msgDialog = new MessageDialog(this);
        msgDialog.setTitle(R.string.friendly_tip);
        msgDialog.setMessage(R.string.lock_fail_content);
        msgDialog.setSingleButton(R.string.lock_fail_reselect,
                null);
        msgDialog.show();
    }
}
