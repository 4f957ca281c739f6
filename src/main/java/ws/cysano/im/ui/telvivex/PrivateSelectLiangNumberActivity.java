/*
 * Lets the user type a numeric prefix, search for matching phone numbers and pick one. A search
 * sends a request through Jucore, and the reply comes back as a broadcast that resultReceiver
 * turns into rows of numberAdapter. Three to five digits ask for a list of longer prefixes. Six
 * digits, or a tap on a prefix row, ask for the numbers themselves. Tapping a number row sends a
 * status check, a successful check opens the confirm screen, and RESULT_OK from that screen
 * finishes this one. Each request shows the loading dialog and starts a 30-second timeout that
 * hideLoading cancels.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.TelviVexTableOperation;
import app.analytics.AnalyticsReporter;
import app.analytics.PurchaseTracker;
import app.phone.adapter.CountryCodeAdapter2;
import app.ui.dialog.MessageDialog;
import app.util.TextUtil;
import app.util.TelviVexUtil;
import app.util.LoadingDialog;
import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * Implements its own click, item-click, editor-action and scroll listeners, which
 * registerListeners attaches to the views once onCreate has created them.
 */
public class PrivateSelectLiangNumberActivity extends BasePrivateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AbsListView.OnScrollListener {
    /**
     * The view fields stay null until initViews binds them, so nothing here may touch them before
     * onCreate runs.
     */
    public RelativeLayout tipLayout;
    public TextView tipText;
    public EditText codeInput;
    public ListView phoneListView;
    public LinearLayout descLayout;
    public LinearLayout phoneLayout;
    public LinearLayout listLayout;
    public ImageView deleteIcon;
    public TextView codeLabel;
    public Button searchButton;

    /**
     * Created in initData. It holds prefix rows while unfiltered and number rows otherwise, and
     * onItemClick and onBackPressed branch on that flag.
     */
    public CountryCodeAdapter2 numberAdapter;
    /**
     * Created as a field initializer, so it is bound to the thread that builds the activity.
     * Worker threads post their view updates through it, and it also carries the loading timeout.
     */
    public Handler handler = new Handler();
    /**
     * True while a number search started by tapping a prefix row is pending. For that search the
     * receiver skips its fallback to searchAreaCode and shows the unavailable toast instead. The
     * flag is reset after every number-list reply.
     */
    public boolean specialSearching = false;
    /**
     * Set just before onItemClick writes the tapped prefix into codeInput, so the text watcher
     * skips its usual reset for that one change. The watcher clears it, and so does the next
     * prefix or number reply.
     */
    public boolean selectingFromList;

    /**
     * Handles the replies to all three request types. needHideDlg stays true unless the reply
     * starts a follow-up prefix search; in that case the dialog stays open for the new request.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the activity is finishing, replies are dropped without touching any view.
            if (!isActivityRunning()) {
                return;
            }

            boolean needHideDlg = true;

            String action = intent.getAction();
            // Reply to a prefix-list request sent by requestAreaCodes or by initData.
            if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP".equals(action)) {
                selectingFromList = false;
                numberAdapter.setFiltered(false);
                if (intent.getBooleanExtra("result", false)) {
                    final List<CodeBean> codes = intent.getParcelableArrayListExtra("phone_number");
                    if (codes != null && !codes.isEmpty()) {
                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number", "search_phone_number_liang_nxx_request_success",
                                null, 0L);
                        PurchaseTracker.storePurchaseNumber("search_number_xxx_request_ss");
                        PurchaseTracker.savePurchaseNumber("pretty_number_areacode_view");
                        // The flags are set off the main thread, and the view changes are then
                        // posted back through handler because views may only be changed on the
                        // main thread.
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                for (CodeBean codeBean : codes) {
                                    codeBean.expiredFlag = true;
                                }
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        searchButton.setVisibility(View.GONE);
                                        phoneLayout.setVisibility(View.VISIBLE);
                                        descLayout.setVisibility(View.GONE);
                                        tipLayout.setVisibility(View.GONE);
                                        numberAdapter.setCodes(codes);

                                    }
                                });

                            }
                        });
                        thread.start();
                    } else {
                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number", "search_phone_number_liang_nxx_request_empty",
                                null, 0L);

                        // On an empty result only the search button comes back, so the user can
                        // retry.
                        searchButton.setVisibility(View.VISIBLE);

                    }
                } else {

                    // The logged value falls back to -11 when errCode is missing, while the check
                    // further down falls back to -1, so a missing code is handled as a timeout.
                    AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                            "Private Number",
                            "search_phone_number_liang_nxx_request_fail", intent.getIntExtra("errCode", -11) + "", 0L);
                    PurchaseTracker.storePurchaseValue("search_number_xxx_request_fail", intent.getIntExtra("errCode", -11) + "");

                    searchButton.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);
                    // Clearing the rows makes isEmpty true, so the tip text always appears for the
                    // current input.
                    numberAdapter.setCodes(new ArrayList<CodeBean>());
                    if (numberAdapter.isEmpty()) {
                        updateTipText();
                    }
                    int errCode = intent.getIntExtra("errCode", -1);
                    // Both -2 and -1, including a missing extra, count as a timeout and show the
                    // timeout toast.
                    if (errCode == -2 || errCode == -1) {

                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number",
                                "\u79c1\u5bc6\u53f7\u7801\u2014\u641c\u7d22\u9753\u53f7timeout", null, 0L);
                        Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER".equals(action)) {
                selectingFromList = false;
                numberAdapter.setFiltered(false);
                // The old rows are cleared before any branch runs, so numbers from an earlier
                // search never stay visible.
                numberAdapter.setCodes(new ArrayList<CodeBean>());
                if (intent.getBooleanExtra("result", false)) {
                    final List<CodeBean> codes = intent.getParcelableArrayListExtra("phone_number");
                    if (codes != null && !codes.isEmpty()) {
                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number", "search_phone_number_liang_request_success",
                                null, 0L);
                        PurchaseTracker.storePurchaseNumber("search_areacode_request_ss");
                        PurchaseTracker.savePurchaseNumber("pretty_number_select_view");
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                LinkedHashMap<CodeBean, Boolean> map = new LinkedHashMap<CodeBean, Boolean>();
                                // Every row gets the same freechance value from the reply, stored
                                // in ownerId; 0 if the extra is missing.
                                int freechance = intent.getIntExtra("freechance", 0);
                                List<String> phoneNumbers = TelviVexTableOperation.getAllPhoneNumbers();

                                // Drop numbers that are already stored locally
                                for (int i = codes.size() - 1; i >= 0; i--) {
                                    // The loop runs from the last index down, so removing an entry
                                    // does not shift rows that are still to be checked. With five
                                    // rows, removing index 3 leaves indexes 0 to 2 unchanged.
                                    if (phoneNumbers.contains(codes.get(i).phoneNumber)) {
                                        codes.remove(i);
                                    }
                                }
                                for (CodeBean code : codes) {
                                    code.expiredFlag = true;
                                    code.ownerId = freechance;
                                    code.cityName = TelviVexUtil.capitalizeWords(code.cityName);
                                    // The LinkedHashMap keeps the server's order, and every number
                                    // starts unchecked (false).
                                    map.put(code, false);
                                }
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        searchButton.setVisibility(View.GONE);
                                        // When the field holds exactly ten characters the list
                                        // area is set INVISIBLE, so it still takes its space in
                                        // the layout.
                                        if (codeInput.getText().toString().trim().length() == 10) {
                                            phoneLayout.setVisibility(View.INVISIBLE);
                                        } else {
                                            phoneLayout.setVisibility(View.VISIBLE);
                                        }
                                        descLayout.setVisibility(View.GONE);
                                        tipLayout.setVisibility(View.GONE);
                                        numberAdapter.setCheckedMap(map);
                                    }
                                });
                            }
                        });
                        thread.start();
                    } else {
                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number",
                                "\u79c1\u5bc6\u53f7\u7801\u2014\u641c\u7d22\u9753\u53f7\u4e3a\u7a7a", null, 0L);

                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number", "search_phone_number_liang_request_empty",
                                null, 0L);

                        // An empty number list falls back to a prefix search on the first three
                        // digits. This does not happen when the search came from a tapped row, and
                        // the dialog stays open for the fallback request.
                        if (!specialSearching) {
                            searchAreaCode();
                            needHideDlg = false;
                        }

                    }
                } else {
                    AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                            "Private Number",
                            "search_phone_number_liang_request_fail", intent.getIntExtra("errCode", -11) + "", 0L);

                    PurchaseTracker.storePurchaseValue("search_areacode_request_fail", intent.getIntExtra("errCode", -11) + "");

                    searchButton.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);
                    numberAdapter.setCheckedMap(new LinkedHashMap<CodeBean, Boolean>());

                    // Error routing: -1 or -2 is a timeout; 0 is handled like an empty list. Any
                    // other code falls back to a prefix search, or shows the unavailable toast
                    // when the search came from a tapped row.
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        if (numberAdapter.isEmpty()) {
                            updateTipText();
                        }
                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u641c\u7d22\u9753\u53f7error", null, 0L);
                        AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                "Private Number", "\u79c1\u5bc6\u53f7\u7801\u2014\u641c\u7d22\u9753\u53f7timeout", null, 0L);
                        Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                    } else if (errCode == 0) {
                        if (!specialSearching) {
                            searchAreaCode();
                            AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                    "Private Number",
                                    "private_number_select_liang_number_searchNxxListAgain", null, 0L);
                            needHideDlg = false;
                        } else {
                            if (numberAdapter.isEmpty()) {
                                updateTipText();
                            }
                        }
                    } else {
                        if (specialSearching) {
                            if (numberAdapter.isEmpty()) {
                                updateTipText();
                            }
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            searchAreaCode();
                            AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                    "Private Number",
                                    "private_number_select_liang_number_searchNxxListAgain", null, 0L);
                            needHideDlg = false;
                        }
                    }
                }
                // Reset after every number-list reply, success or not, so the next typed search
                // can use the fallback again.
                specialSearching = false;
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                // Reply to checkSelectedNumber. Success moves straight on to the confirm screen.
                if (intent.getBooleanExtra("result", false)) {
                    PurchaseTracker.storePurchaseNumber("check_vanity_number_request_ss");
                    proceedToConfirm();
                } else {
                    PurchaseTracker.storePurchaseValue("check_vanity_number_request_fail", intent.getIntExtra("errCode", -1) + "");
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                    } else if (errCode != 0) {
                        Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            if (needHideDlg) {
                hideLoading();
            }
        }
    };

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs once after onItemClick writes a prefix into the field. It only shows the search
            // button when the text is numeric and leaves the results panel as it is.
            if (selectingFromList) {
                selectingFromList = false;
                if (TelviVexUtil.isNumeric(s.toString().trim())) {
                    searchButton.setVisibility(View.VISIBLE);
                }
                return;
            }

            String code = s.toString().trim();
            // Keeps at most six characters. setText calls this watcher again with the shorter
            // text, so pasting "1234567" leaves "123456" with the cursor at the end.
            if (code.length() > 6) {
                codeInput.setText(s.subSequence(0, 6));
                codeInput.setSelection(6);
            }

            // When the list has rows, editing clears any selected row, and the delete icon and
            // search button follow whether the field is empty.
            if (!numberAdapter.isEmpty()) {
                if (codeInput.getText().toString().trim().isEmpty()) {
                    deleteIcon.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                } else {
                    deleteIcon.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    clearAdapterSelection();
                }
            }
            // Called here for its effect on the views: an empty field resets the label and hides
            // the search button.
            validateInput();
            deleteIcon.setVisibility(View.GONE);
            numberAdapter.setFiltered(false);

            // Any typed edit hides the results and shows the description panel, so old results
            // never sit next to new text.
            phoneLayout.setVisibility(View.GONE);
            setPlaceholderVisible(true);

            if (!TextUtil.isEmpty(code)) {
                deleteIcon.setVisibility(View.VISIBLE);
            }
        }

    };
    /**
     * Returns true only for lengths 3, 6 and 10, the lengths that have their own tip messages. It
     * shows the search button in every case except an empty field, which also resets the label and
     * the panels.
     */
    public final boolean validateInput() {
        String code = codeInput.getText().toString().trim();
        searchButton.setVisibility(View.VISIBLE);
        if (code.length() == 3 || code.length() == 6 || code.length() == 10) {
            return true;
        } else if (code.length() == 0) {
            codeLabel.setText(R.string.private_search_liang_number);
            searchButton.setVisibility(View.GONE);

            setPlaceholderVisible(true);
        }

        return false;
    }

    /**
     * Searches on the first three characters only, so "212555" asks for "212". Input shorter than
     * three characters sends nothing.
     */
    public final void searchAreaCode() {
        String code = codeInput.getText().toString().trim();
        if (!TextUtil.isEmpty(code) && code.length() >= 3) {
            requestAreaCodes(code.substring(0, 3));
        }
    }
    /**
     * Integer.parseInt throws on text that is not a number. The catch then logs the error and
     * closes the loading dialog, so the screen is not left waiting.
     */
    public final void requestAreaCodes(final String areaCode) {
        try {
            AnalyticsReporter.sendLogEvent(this, "Private Number",
                    "search_phone_number_liang_nxx_request", null, 0L);
            PurchaseTracker.storePurchaseNumber("search_number_xxx_request");
            Jucore.getInstance().getBriveToInst()
                    .RequestNXXList(0, 1, 1, Integer.parseInt(areaCode));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateSelectLiangNumberActivity", e.getMessage());
            hideLoading();
        }
    }
    /**
     * Sets up the adapter and the loading dialog. When the launching intent carries
     * SearchedAreaCode, it fills the field with that code and sends a prefix search after 500 ms;
     * a code shorter than three characters shows the too-short dialog instead.
     */
    public final void initData() {
        numberAdapter = new CountryCodeAdapter2(this);
        phoneListView.setAdapter(numberAdapter);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setIndeterminate(true);
        if (!TextUtil.isEmpty(getIntent().getStringExtra("SearchedAreaCode"))) {
            final String areaCode = getIntent().getStringExtra("SearchedAreaCode");
            // Filling the field also runs the text watcher, which resets the panels before the
            // delayed search starts.
            codeInput.setText(areaCode);
            codeInput.setSelection(areaCode.length());
            if (areaCode.length() < 3) {
                showCodeTooShortDialog();
            } else {
                showLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AnalyticsReporter.sendLogEvent(PrivateSelectLiangNumberActivity.this,
                                    "Private Number", "search_phone_number_liang_nxx_request", null, 0L);
                            PurchaseTracker.storePurchaseNumber("search_number_xxx_request");
                            Jucore.getInstance().getBriveToInst()
                                    .RequestNXXList(0, 1, 1, Integer.parseInt(areaCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("PrivateSelectLiangNumberActivity", e.getMessage());
                            hideLoading();
                        }
                    }
                }, 500);
            }
        }
    }
    /**
     * Picks the "nothing found" tip from the input length. For 3, 6 and 10 characters the text is
     * used as typed. Other lengths above three use only the first three, so "2125" gives the
     * message for "212". With fewer than three characters the tip panel is shown but its text is
     * left unchanged.
     */
    public final void updateTipText() {
        String code = codeInput.getText().toString().trim();
        setPlaceholderVisible(false);
        switch (code.length()) {
            case 3:
                tipText.setText(getString(R.string.Key_6998, code));
                break;
            case 6:
                tipText.setText(getString(R.string.private_liang_number_no_start_number, code));
                break;
            case 10:
                tipText.setText(R.string.private_liang_number_not_exist_number);
                break;
            default:
                if (code.length() > 3) {
                    code = code.substring(0, 3);
                    tipText.setText(getString(R.string.Key_6998, code));
                }
                break;
        }
    }
    public final void showKeyboard() {
        if (codeInput != null) {
            codeInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(codeInput, 0);
        }
    }
    /**
     * The description panel and the tip panel are always switched in opposite directions, so only
     * one of them is visible.
     */
    public final void setPlaceholderVisible(boolean visible) {
        if (visible) {
            descLayout.setVisibility(View.VISIBLE);
            tipLayout.setVisibility(View.GONE);
        } else {
            descLayout.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First records which step the user is leaving from. It opens PrivateInterimActivity only when
     * the screen was not opened from the profile editor, a coupon extra is present, and
     * gift_show_pretty_number is not "prettyNumber". Normal back handling runs afterwards in every
     * case.
     */
    @Override
    public void onBackPressed() {
        if (numberAdapter != null && numberAdapter.isFiltered()) {
            PurchaseTracker.storePurchaseNumber("pretty_number_select_back_btn");
        } else {
            PurchaseTracker.storePurchaseNumber("pretty_number_areacode_back_btn");
        }
        if (!"MyProfileEditActivity".equals(getIntent().getStringExtra("from")) && !TextUtil.isEmpty(getIntent().getStringExtra("coupon"))
                && (getIntent().getStringExtra("gift_show_pretty_number") == null || !getIntent().getStringExtra(
                        "gift_show_pretty_number").equals("prettyNumber"))) {
            Intent intent = new Intent(this, PrivateInterimActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Shown by the input filter when text with non-digits is typed or pasted. Tapping outside does
     * not close it, and OK puts the focus back on the input.
     */
    public final void showWarningForFilter() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.disableOutsideCancel();
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.Key_a_7018);
        dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInputFocus();
            }
        });
        dialog.show();
    }

    public final void clearAdapterSelection() {
        if (numberAdapter != null && !numberAdapter.isEmpty()) {
            numberAdapter.clearSelection();
        }
    }

    /**
     * The search button goes through onEditorAction with the search action, so typing and tapping
     * share one set of length rules.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                TelviVexUtil.hideKeyboard(this, v);
                onBackPressed();
                break;
            case R.id.btn_search:
                onEditorAction(((TextView) v), EditorInfo.IME_ACTION_SEARCH, null);
                break;
            case R.id.btn_continue:
                checkSelectedNumber();
                break;
            case R.id.iv_delete:
                // Emptying the field makes the text watcher reset the panels and the buttons.
                codeInput.setText("");
                clearAdapterSelection();
                showKeyboard();
                break;
            case R.id.ll_desc:
            case R.id.linear_lv_phone:
                TelviVexUtil.hideKeyboard(this, v);
                break;
        }
    }

    public final void showCodeTooShortDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_6986);
        dialog.setSingleButton(R.string.ok, null);
        dialog.show();
    }
    /**
     * Passes on every extra this screen was started with, plus the selected number. Request code 1
     * is the one onActivityResult checks for.
     */
    public final void proceedToConfirm() {
        AnalyticsReporter.sendLogEvent(this, "Private Number",
                "\u79c1\u5bc6\u53f7\u7801\u2014\u9753\u53f7\u9009\u62e9\u540e\u7ee7\u7eed", null, 0L);
        CodeBean codeBean = numberAdapter.getSelectedCode();
        Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("code_bean", codeBean);
        startActivityForResult(intent, 1);
    }
    /**
     * When the window gains focus and the list is empty, it focuses the input and opens the
     * keyboard. The flag is cleared so this happens once per start, and onRestart sets it again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (shouldRequestFocus) {
            if (numberAdapter != null && numberAdapter.getCount() == 0) {
                shouldRequestFocus = false;
                requestInputFocus();
            }
        }
    }
    /**
     * Posts a task that makes the field focusable and shows the keyboard 100 ms later.
     */
    public final void requestInputFocus() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (codeInput != null) {
                        codeInput.setFocusable(true);
                        codeInput.setFocusableInTouchMode(true);
                        showKeyboard();
                    }
                }
            }, 100);
        }
    }
    /**
     * Handles the search action from the keyboard and from the search button. Lengths 0 to 2 show
     * the too-short dialog. Lengths 3 to 5 search the first three digits, so "21255" asks for
     * "212". Length 6 asks for the number list. Longer numeric text sends nothing. Returning false
     * leaves the keyboard action to its default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String code = codeInput.getText().toString().trim();
            if (TelviVexUtil.isNumeric(code)) {
                AnalyticsReporter.sendLogEvent(this, "Private Number",
                        "\u79c1\u5bc6\u53f7\u7801-\u83b7\u53d6\u9753\u53f7search", null, 0L);
                switch (code.length()) {
                    case 0:
                    case 1:
                    case 2:
                        showCodeTooShortDialog();
                        break;
                    case 3:
                        showLoading();
                        requestAreaCodes(code);
                        break;
                    case 4:
                    case 5:
                        code = code.substring(0, 3);
                        showLoading();
                        requestAreaCodes(code);
                        break;
                    case 6:
                        showLoading();
                        TelviVexUtil.hideKeyboard(this, v);
                        numberAdapter.clearSelection();
                        try {
                            AnalyticsReporter.sendLogEvent(this, "Private Number",
                                    "\u79c1\u5bc6\u53f7\u7801-\u83b7\u53d6\u9753\u53f7\u5217\u8868", null, 0L);
                            PurchaseTracker.storePurchaseNumber("search_areacode_request");
                            Jucore.getInstance()
                                    .getBriveToInst()
                                    .RequestSpecialNumberList(0, 0, 1, code, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("PrivateSelectLiangNumberActivity", e.getMessage());
                            hideLoading();
                        }
                        break;
                }
                // Runs for every numeric input, including the too-short case. The timeout only
                // acts if the dialog is still showing, so when no request was sent it does
                // nothing.
                scheduleLoadingTimeout();
            } else {
                TelviVexUtil.hideKeyboard(this, v);
            }
        }
        return false;
    }
    /**
     * The order matters: views must be bound before initData sets the adapter, and both must exist
     * before registerListeners attaches listeners and the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_select_liang_number);

        setCommonTitle(getString(R.string.private_title_liang_number));
        initViews();
        initData();
        registerListeners();
        PurchaseTracker.savePurchaseNumber("pretty_number_view");
    }

    /**
     * Starts true so the first window focus can open the keyboard; see onWindowFocusChanged.
     */
    public boolean shouldRequestFocus = true;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in registerListeners, which runs once per onCreate.
        unregisterReceiver(resultReceiver);
    }

    /**
     * In the filtered state a tap selects that number and starts the status check. Otherwise the
     * row is a prefix: its phoneNumber without the first character goes into the field, and that
     * prefix is searched as a number list. selectingFromList is set before setText so the watcher
     * keeps the panels.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (numberAdapter.isFiltered()) {
            numberAdapter.selectItem(position);
            checkSelectedNumber();
        } else {
            TelviVexUtil.hideKeyboard(this, view);
            String number = numberAdapter.getItem(position).phoneNumber;
            String code = number.substring(1);
            selectingFromList = true;
            codeInput.setText(code);
            codeInput.setSelection(codeInput.length());
            showLoading();
            try {
                AnalyticsReporter.sendLogEvent(this, "Private Number",
                        "\u79c1\u5bc6\u53f7\u7801-\u83b7\u53d6\u9753\u53f7\u5217\u8868", null, 0L);
                PurchaseTracker.storePurchaseNumber("search_areacode_request");
                specialSearching = true;
                Jucore.getInstance()
                        .getBriveToInst()
                        .RequestSpecialNumberList(0, 0, 1, code, 0);
            } catch (Exception e) {
                e.printStackTrace();
                // If sending fails, the flag is cleared so a later typed search can use the
                // fallback again.
                specialSearching = false;
                Logger.logError("PrivateSelectLiangNumberActivity", e.getMessage());
                hideLoading();
            }

            numberAdapter.clearSelection();
            scheduleLoadingTimeout();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        shouldRequestFocus = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Any change in scroll state hides the keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        TelviVexUtil.hideKeyboard(this, view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("PrivateSelectLiangNumberActivity",
                "onActivityResult22336, requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Only RESULT_OK from the confirm screen (request 1) finishes this screen. Any other
        // result leaves it open for another pick.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                finish();
            }
        }
    }

    /**
     * Does nothing when no row is selected. When the launching intent carries a phone_number
     * extra, the loading dialog cannot be cancelled. The answer comes back as the
     * CHECK_PRIVATE_NUMBER broadcast.
     */
    public final void checkSelectedNumber() {
        if (numberAdapter.getSelectedCode() == null) {
            return;
        }
        if (!TextUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
            loadingDialog.setCancelable(false);
        }
        showLoading();
        PrivatePhoneInfoCanApply codeBean = numberAdapter.getSelectedCode();
        Logger.logInfo("PrivateSelectLiangNumberActivity", "continue 1-- Selected Number:" + codeBean.phoneNumber
                + ", Number Type:" + codeBean.phoneType + ", codeBean.countryCode:" + codeBean.countryCode
                + ", codeBean.areaCode:" + codeBean.areaCode);

        try {
            PurchaseTracker.storePurchaseNumber("select_vanity_phone_number");
            PurchaseTracker.storePurchaseNumber("check_vanity_number_request");
            Jucore.getInstance()
                    .getBriveToInst()
                    .CheckNumberStatus(0, 0, codeBean.countryCode, codeBean.areaCode, codeBean.phoneType,
                            codeBean.phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateSelectLiangNumberActivity", e.getMessage());
            hideLoading();
        }
        scheduleLoadingTimeout();
    }

    public final void initViews() {
        codeInput = (EditText) findViewById(R.id.edt_code);
        phoneListView = (ListView) findViewById(R.id.lv_phone);
        descLayout = (LinearLayout) findViewById(R.id.ll_desc);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        listLayout = (LinearLayout) findViewById(R.id.linear_lv_phone);
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        codeLabel = (TextView) findViewById(R.id.tv_code);
        searchButton = (Button) findViewById(R.id.btn_search);
        tipLayout = (RelativeLayout) findViewById(R.id.pp_tip_relativelayout);
        tipText = (TextView) findViewById(R.id.pp_tip_textview);
    }

    /**
     * On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it only
     * gets broadcasts sent from inside the app.
     */
    private void registerListeners() {
        codeInput.addTextChangedListener(textWatcher);
        codeInput.setOnEditorActionListener(this);
        phoneListView.setOnItemClickListener(this);
        phoneListView.setOnScrollListener(this);
        descLayout.setOnClickListener(this);
        
        setupInputFilter();
        
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
        filter.addAction("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }


    /**
     * setFilters replaces any filters already on the field, so this digits-only filter is the only
     * one. Returning null accepts the input unchanged.
     */
    public final void setupInputFilter() {
        // Only digits are accepted; other characters are stripped and a warning is shown
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (codeInput == null || source == null) {
                    return null;
                }
                String croppedText = source.toString();
                if (!TextUtil.isEmpty(croppedText) && !TelviVexUtil.isAllDigits(croppedText)) {
                    showWarningForFilter();
                    if (source instanceof SpannableStringBuilder) {
                        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                        // Deletes non-digits in place, from the end back to the start, so earlier
                        // indexes stay valid. A pasted "1a2" becomes "12". Input that is not a
                        // SpannableStringBuilder is rejected as a whole by returning an empty
                        // string.
                        for (int i = end - 1; i >= start; i--) {
                            char currentChar = source.charAt(i);
                            if (!Character.isDigit(currentChar)) {
                                sourceAsSpannableBuilder.delete(i, i + 1);
                            }
                        }
                        return source;
                    } else {
                        return "";
                    }
                } else {
                    return null;
                }
            }
        };
        codeInput.setFilters(new InputFilter[] { filter });
    }

    /**
     * 30 seconds, in milliseconds, before a pending request is treated as timed out.
     */
    public static final long LOADING_TIMEOUT = 30000L;

    /** Ends a search or check that got no answer: the loading dialog closes and the timeout shows. */
    public final Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            // Checks that the dialog is still showing, so a timeout that fires after a reply has
            // closed it shows nothing.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                dismissLoadingDialog();
                Toast.makeText(PrivateSelectLiangNumberActivity.this, R.string.timeout_content, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The receiver checks this before touching any view.
     */
    public final boolean isActivityRunning() {
        return !finished && !isFinishing();
    }

    public final void showLoading() {
        showLoadingDialog();
    }

    /**
     * Cancels the pending timeout before closing the dialog, so no late timeout toast follows a
     * reply that has arrived.
     */
    public final void hideLoading() {
        handler.removeCallbacks(loadingTimeout);
        dismissLoadingDialog();
    }

    /**
     * Removing first keeps at most one timeout pending, and each new request restarts the full
     * 30-second wait.
     */
    public final void scheduleLoadingTimeout() {
        handler.removeCallbacks(loadingTimeout);
        handler.postDelayed(loadingTimeout, LOADING_TIMEOUT);
    }
}
