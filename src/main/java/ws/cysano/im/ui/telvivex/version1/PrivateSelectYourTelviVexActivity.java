/*
 * Shows a list of phone numbers offered for the area code passed in the launching intent, and
 * moves the user on to a confirm screen once one is picked. onCreate registers a broadcast
 * receiver and sends a number request through the Jucore BriveTo instance. The answer arrives as a
 * broadcast that fills the adapter, and an empty answer triggers one retry with area code "0".
 * Picking a non-Canadian number sends a status check, and its broadcast answer opens the confirm
 * screen. Each request arms a 30-second timer on uiHandler, and the receiver drops any broadcast
 * that arrives while no request is pending.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.analytics.DtAnalytics;
import app.analytics.PurchaseTracker;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.UsAreaCodeDb;
import app.session.UserSession;
import app.billing.android.CallPlanState;
import app.phone.select.adapter.SelectYourPhoneNumberAdapter;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateConfirmPhoneNumberActivity;

/**
 * Select the phone number here and enter the pre purchase interface
 *
 */
public class PrivateSelectYourTelviVexActivity extends BasePrivateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public ListView phoneListView;
    public SelectYourPhoneNumberAdapter codeAdapter;
    /**
     * Set by selectCode and read by openConfirmActivity, which passes it on as the "code_bean"
     * extra.
     */
    public CodeBean selectedCode;
    /**
     * Comes from the "areaCode" intent extra and is parsed as an int in requestTelviVex. It is
     * overwritten with "0" on the retry, and with the area code of each listed bean when results
     * arrive.
     */
    public String areaCode;

    public boolean hasCodes = false;
    /**
     * Read from the "freechance" extra of a successful result and copied into each listed bean's
     * ownerId.
     */
    public int freeChance = 0;

    /**
     * Created during activity construction on the main thread, so it runs the timeout and the list
     * updates posted from the worker thread on the UI thread.
     */
    public Handler uiHandler = new Handler();
    /**
     * Allows exactly one fallback request; requestNumberOrExit clears it the first time it runs.
     */
    public boolean firstRequest = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_select_your_number);
        setCommonTitle(getString(R.string.phone_select_phone_title));
        // findListView must run first, because registerListeners and initServices both use
        // phoneListView.
        findListView();
        registerListeners();
        initServices();
        DtAnalytics.trackEventNoLabel("category_buy", "number_selection_view");
    }

    /**
     * findListView
     */
    public final void findListView() {
        phoneListView = (ListView) findViewById(R.id.phone_listview);
    }

    /**
     * Register event listeners
     */
    private void registerListeners() {
        phoneListView.setOnItemClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        // Registered before initServices sends the first request, so an early answer is not
        // missed; onDestroy unregisters it.
        registerReceiver(orderReceiver, filter);
    }

    /**
     * Initialize the data
     */
    public final void initServices() {
        Intent intent = getIntent();
        areaCode = intent.getStringExtra("areaCode");
        codeAdapter = new SelectYourPhoneNumberAdapter(this);
        phoneListView.setAdapter(codeAdapter);
        // The dialog is made non-cancelable so it stays up while a request is outstanding;
        // hideDialog closes it on an answer, an error or the timeout.
        showDialog();
        dialog.setCancelable(false);
        requestTelviVex();
    }

    /**
     * Jump to confirm number page
     *
     * @param position
     */
    public final void selectCode(int position) {
        if (null != codeAdapter) {
            // get the area code you select specific information
            selectedCode = codeAdapter.getItem(position);
            // A position with no bean does nothing, and no dialog is shown.
            if (null != selectedCode) {
                showDialog();

                String countryName = selectedCode.isoCountryName;
                // Canadian numbers skip the server status check and open the confirm screen at
                // once, with isUsPhone false.
                if (null != countryName && countryName.equals("CA")) {
                    PurchaseTracker.storePurchaseNumber("select_num_in_number");
                    // CA number , we can jump to confirm directly
                    openConfirmActivity(false);
                    hideDialog();
                } else {
                    try {
                        IBriveToInstance telviVexInstance = Jucore
                                .getInstance().getBriveToInst();
                        // The answer comes back as a CHECK_PRIVATE_NUMBER broadcast tagged 27,
                        // which orderReceiver handles.
                        telviVexInstance.CheckNumberStatus(0,
                                27,
                                selectedCode.countryCode,
                                selectedCode.areaCode,
                                selectedCode.phoneType,
                                selectedCode.phoneNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logError("PrivateSelectYourTelviVexActivity", e.getMessage());
                        hideDialog();
                    }
                    // The timer starts even when the call threw; the dialog is then already
                    // hidden, and the timeout only clears requestPending.
                    startRequestTimer();
                }
            }
        }
    }

    /**
     * Jump to confirm number page
     */
    public final void openConfirmActivity(boolean isUsPhone) {
        if (null != selectedCode) {
            // With neither a selected call plan nor a verified number the user goes to
            // PrivateConfirmActivity, otherwise to PrivateConfirmPhoneNumberActivity. Both get
            // every extra of the launching intent plus "code_bean", and "isUsPhone" only when it
            // is true.
            boolean hasVerifiedTelviVex = CallPlanState.getInstance().isSelected();
            boolean hasPhoneNumber = UserSession.getInstance().hasVerifiedNumber();
            if (!hasVerifiedTelviVex && !hasPhoneNumber) {
                // store purchase track number
                PurchaseTracker.storePurchaseNumber("select_num_in_number");

                Intent intent = new Intent(this, PrivateConfirmActivity.class);
                intent.putExtras(getIntent());
                if (isUsPhone) {
                    intent.putExtra("isUsPhone", true);
                }
                intent.putExtra("code_bean", selectedCode);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this,
                        PrivateConfirmPhoneNumberActivity.class);
                intent.putExtras(getIntent());
                if (isUsPhone) {
                    intent.putExtra("isUsPhone", true);
                }
                intent.putExtra("code_bean", selectedCode);
                startActivity(intent);
            }
        }
    }

    /**
     * Rolling effects
     */
    public final void scrollToTop() {
        // A smooth scroll may stop short of the top in a long list, so after 100 ms the list jumps
        // to position 0 if the first visible row is still past it.
        phoneListView.smoothScrollToPosition(0);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (phoneListView.getFirstVisiblePosition() > 0) {
                    phoneListView.setSelection(0);
                }
            }
        }, 100);
    }

    /**
     * Jucore-server request to available telephone number
     */
    public final void requestTelviVex() {
        try {
            // A null or non-numeric areaCode throws here; the catch below hides the dialog, and
            // the timer still starts.
            int value = Integer.parseInt(areaCode);

            // Canadian area codes use the overload that ends in true. Other codes pass a vector of
            // nearby area codes and 0. The fifth argument is 40823 only when areaCode has six or
            // more characters, so "415" sends -1.
            if (CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(value)) {// CA NUM
                Jucore
                        .getInstance()
                        .getBriveToInst()
                        .RequestTelviVex(
                                0,
                                27,
                                1,
                                value,
                                areaCode.length() >= 6 ? 40823
                                        : -1, true);
            } else {    // US NUM
                Jucore
                        .getInstance()
                        .getBriveToInst()
                        .RequestTelviVex(
                                0,
                                27,
                                1,
                                value,
                                areaCode.length() >= 6 ? 40823
                                        : -1,
                                value == 0 ? new Vector<String>() : UsAreaCodeDb
                                        .getInstance().findNearbyAreaCodes(
                                        areaCode), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateSelectYourTelviVexActivity", e.getMessage());
            hideDialog();
        }
        startRequestTimer();
    }

    /**
     * If no number was found, retry once with area code 0, otherwise hide the dialog
     */
    public final void requestNumberOrExit() {
        // Example: "415" returns no numbers, areaCode becomes "0" and the request is sent again;
        // if that also returns nothing, only the dialog is hidden.
        if (firstRequest) {
            firstRequest = false;
            areaCode = "0";
            requestTelviVex();
        } else {
            hideDialog();
        }
    }

    /**
     * broadcast receiver
     */
    public BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Drops broadcasts that arrive after the timeout or before any request has been sent.
            if (!isRequestPending()) {
                return;
            }
            int command = intent.getIntExtra("command_tag", 0);
            // Only broadcasts tagged 27 are handled. That matches the second argument sent by
            // RequestTelviVex and CheckNumberStatus. A broadcast without the tag reads as 0
            // and is dropped.
            if (27 != command) {
                return;
            }
            String action = intent.getAction();

            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                if (intent
                        .getBooleanExtra("result", false)) {
                    // The numbers come from UserSession.pendingCodes, not from the intent, and the
                    // worker thread below filters that same list in place.
                    final List<CodeBean> codes = UserSession.getInstance().pendingCodes;
                    if (null == codes || codes.isEmpty()) {
                        requestNumberOrExit();
                        return;
                    }
                    hasCodes = true;
                    // The database read for owned numbers runs off the UI thread; only the adapter
                    // update is posted back through uiHandler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            freeChance = intent.getIntExtra(
                                    "freechance", 0);
                            // Remove some phone number already owned
                            List<String> phoneNumbers = TelviVexTableOperation
                                    .getAllPhoneNumbers();
                            // The loop walks backwards so that a removal does not shift indices
                            // that have not been visited yet.
                            for (int i = codes.size() - 1; i >= 0; i--) {
                                CodeBean tmp = codes.get(i);
                                if (phoneNumbers.contains(tmp.phoneNumber)) {
                                    codes.remove(i);
                                }
                            }

                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    List<CodeBean> copyList = new ArrayList<CodeBean>();
                                    for (CodeBean bean : codes) {
                                        // After the loop areaCode holds the area code of the last
                                        // listed bean.
                                        areaCode = bean.areaCode + "";
                                        bean.ownerId = freeChance;
                                        bean.cityName = TelviVexUtil.capitalizeWords(bean.cityName);
                                        copyList.add(bean);
                                    }
                                    codeAdapter.setCodeBeans(copyList);
                                }
                            });
                        }
                    }).start();
                    // The dialog closes right away, before the filtering thread has updated the
                    // list.
                    hideDialog();
                } else {
                    // On a failed result the list is cleared before the retry or exit.
                    codeAdapter.setCodeBeans(new ArrayList<CodeBean>());
                    requestNumberOrExit();
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                hideDialog();
                if (intent.getBooleanExtra(
                        "result", false)) {
                    // This branch only follows the status check, which is sent only for
                    // non-Canadian numbers, so isUsPhone is true.
                    openConfirmActivity(true);
                } else {
                    int errCode = intent
                            .getIntExtra("errCode", -1);
                    // -1 is also the default when errCode is absent, so a missing code shows the
                    // timeout message; 0 shows no toast, and any other code shows the unavailable
                    // toast.
                    if (errCode == -2 || errCode == -1) {
                        Toast.makeText(context, R.string.timeout_content,
                                Toast.LENGTH_LONG).show();
                    } else if (errCode != 0) {
                        Toast.makeText(context,
                                R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout stops it from running hideDialog after the activity is
        // destroyed.
        unregisterReceiver(orderReceiver);
        uiHandler.removeCallbacks(requestTimeout);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Rows 0 to 4 are logged as recommended area codes and later rows as all area codes; both
        // then go to selectCode.
        if (position < 5) {
            DtAnalytics.trackEventNoLabel("guide_process",
                    "adpromote_searchArea_ClickRecommandAreaCode");
        } else {
            DtAnalytics.trackEventNoLabel("guide_process",
                    "adpromote_searchArea_ClickAllAreaCode");
        }
        selectCode(position);
    }

    /**
     * 30000 ms, that is 30 seconds.
     */
    public static final long REQUEST_TIMEOUT = 30000L;
    /**
     * Set by startRequestTimer and cleared only by requestTimeout.
     */
    public boolean requestPending = false;

    /** A request that got no answer in time: later answers are ignored and the dialog closes. */
    public final Runnable requestTimeout = new Runnable() {
        @Override
        public void run() {
            requestPending = false;
            hideDialog();
        }
    };

    public final void startRequestTimer() {
        requestPending = true;
        // Removing the old callback before posting restarts the countdown, so a second request
        // gets a full 30 seconds instead of a second timer running beside the first.
        uiHandler.removeCallbacks(requestTimeout);
        uiHandler.postDelayed(requestTimeout, REQUEST_TIMEOUT);
    }

    public final boolean isRequestPending() {
        return requestPending;
    }
}
