/*
 * Lets the user pick a private phone number. The search box takes an area code (digits) or a place
 * name (letters), and the list shows either matching area-code rows or up to five candidate
 * numbers; a chosen number is checked, confirmed on PrivateConfirmPhoneNumberActivity, ordered and
 * saved locally. Requests go out through Jucore, and their results are read from broadcasts in
 * NumberResultReceiver. That receiver hands candidate lists to PreSearchFilterTask on a worker
 * thread and then to PreSearchApplyTask on the main handler. The activity, receiver and tasks
 * share the public fields numberAdapter, regularSearch, searchAreaCode, freeChance and
 * codesListIndex, plus the session's pendingCodes, so the mode and page cursor set by one step
 * steer the next.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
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

import app.analytics.AnalyticsReporter;
import app.analytics.EventPath;
import app.analytics.PurchaseTracker;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SameCityAreaCodeDb;
import app.telvivex.db.UsAreaCodeDb;
import app.session.UserSession;
import app.telvivex.gift.PhoneNumberGiftController;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.CountryCodeAdapter2;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PrivateSelectPhoneNumberActivity extends BasePrivateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AbsListView.OnScrollListener {

    /**
     * Passed as the fifth argument of RequestTelviVex only when the search text is six or more
     * characters long; shorter searches pass -1 instead.
     */
    private static final String REQEUST_PRIVATE_NUMBER_CODE = "40823";
    private static final String TAG = "PrivateSelectPhoneNumberActivity";

    public EditText codeEdit;
    public TextView phoneHintView;
    public TextView ppTipView;
    public TextView ppTip1View;
    public TextView ppTip2View;
    public TextView featureNumberView;
    public ListView phoneListView;
    public View descView;
    public View phoneLayout; // 电话号码布局
    public RelativeLayout ppTipLayout;
    public ImageView deleteImage;
    public LinearLayout switchLayout;
    public TextView countryCodeView;
    public Button searchButton;
    /**
     * Created with the activity, so its runnables run on the main thread; the worker threads in
     * loadPreSearch and PreSearchFilterTask post their UI work through it.
     */
    public Handler handler = new Handler();

    /**
     * onItemClick treats a filtered adapter as a list of candidate numbers to select, and an
     * unfiltered one as area-code rows to search by; most handlers branch on isFiltered().
     */
    public CountryCodeAdapter2 numberAdapter;

    public boolean showPrettyNumber = true;

    /**
     * Set by saveTelviVexSetting, and copied onto the selected CodeBean by finishWithInterim only
     * when the broadcast reports the setting saved.
     */
    public boolean primaryFlag;
    public String displayName;
    /**
     * When non-null, goToConfirm sends this bean instead of the adapter selection and then clears
     * it; continueWithSelected clears it before each status check.
     */
    public CodeBean pendingBean;
    /**
     * Raised just before a programmatic setText so the next afterTextChanged call skips its list
     * rules; the watcher itself or a GET_ORDER_PRIVATE_NUMBER broadcast lowers it.
     */
    public boolean suppressTextChange;

    /**
     * Page cursor into the code list for fillPreSearch. It advances past every entry scanned and
     * persists between calls, so each reload shows the next five.
     */
    public int codesListIndex = 0;
    /**
     * Read from PhoneNumberGiftController or from the broadcast's freechance extra, and stamped
     * onto each candidate as its ownerId.
     */
    public int freeChance = 0;
    /**
     * True when the last search was handled as a regular area search, whose results are paged five
     * at a time; false for Canadian area codes, whose results PreSearchApplyTask lists all at
     * once.
     */
    public boolean regularSearch = true;
    /**
     * First three digits of the last search; PreSearchApplyTask checks whether any result has this
     * area code and names it in the not-available tip.
     */
    public int searchAreaCode;

    /**
     * The current page of candidates, insertion-ordered so the list keeps the order of the code
     * list; each value starts as false.
     */
    public LinkedHashMap<CodeBean, Boolean> preSearchMap;
    public ArrayList<CodeBean> preSearchList;

    /**
     * Registered in bindListeners and unregistered in onDestroy; it keeps this activity as its
     * host.
     */
    public BroadcastReceiver resultReceiver = new NumberResultReceiver(this);

    /**
     * search text
     */
    public TextWatcher searchTextWatcher = new TextWatcher() {

        // Drives the list from the search text. Digits reveal the search button, letters query
        // CountryCodeDatabase for matching area-code rows, and a digit followed by letters falls
        // back to the default tips and the pre-search page. Each branch returns early, so the
        // first rule that matches wins.
        @Override
        public void afterTextChanged(Editable editable) {
            String phone = editable.toString().trim();
            // set the editText text will trigger the method below
            if (suppressTextChange) {
                // The flag is consumed by this one callback only, so later user edits go through
                // the full rules again.
                suppressTextChange = false;

                // Only the search button is revealed; the list and tips stay as the programmatic
                // change left them, such as an area code chosen in onItemClick.
                if (TelviVexUtil.isNumeric(editable.toString().trim())) {
                    searchButton.setVisibility(View.VISIBLE);
                }

                return;
            }

            if (null != codeEdit) {
                Editable editValue = codeEdit.getText();
                // Caps numeric input at three digits: typing 2125 makes the text 212, with the
                // cursor clamped to its end. setText re-enters this watcher with 212, which is not
                // longer than three, so that nested call applies the normal numeric rules before
                // this one returns.
                if (editValue.length() > 3 && !TextUtil.isEmpty(phone) &&
                        3 <= phone.length() && TelviVexUtil.isNumeric(phone.substring(0, 3))) {
                    int selectionEnd = Selection.getSelectionEnd(editValue);
                    String tempStr = editValue.toString().substring(0, 3);
                    codeEdit.setText(tempStr);
                    Editable newText = codeEdit.getText();
                    int newSelection =
                            selectionEnd <= newText.length() ? selectionEnd : newText.length();
                    Selection.setSelection(newText, newSelection);
                    return;
                }
            }

            deleteImage.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);

            // Clearing the box does not discard candidate numbers that are already listed.
            if (TextUtil.isEmpty(phone) && numberAdapter.isFiltered() &&
                    !numberAdapter.isEmpty()) {
                return;
            }

            // Numeric text is searched only on demand through onEditorAction; here one or two
            // digits just return the screen to its empty-search state.
            if (TelviVexUtil.isNumeric(editable.toString().trim())) {
                searchButton.setVisibility(View.VISIBLE);
                deleteImage.setVisibility(View.VISIBLE);
                if (null != numberAdapter && !TextUtil.isEmpty(phone)) {
                    if (phone.length() < 3) {
                        resetSearch();
                    }
                }
                return;
            }

            // Mixed input such as 2ab is neither an area code nor a place name, so the default
            // tips and the cached pre-search page are shown instead.
            if (!TextUtil.isEmpty(phone) && phone.length() > 1) {
                char firstChar = phone.charAt(0);
                String leftPhone = phone.substring(1);
                if (TelviVexUtil.isDigitChar(firstChar) &&
                        TelviVexUtil.containsLetterOrSymbol(leftPhone)) {
                    searchButton.setVisibility(View.GONE);
                    updateTipView(true, true, "");
                    applyPreSearchMap(preSearchMap, preSearchList, false);
                    return;
                }
            }

            // Text that reaches this point is empty or was not handled as digits above, so the
            // adapter leaves filtered mode and lists area-code rows matched by prefix.
            numberAdapter.setFiltered(false);
            phoneLayout.setVisibility(View.GONE);
            if (TextUtil.isEmpty(phone)) {
                setSwitchVisibility(false);
                updateTipView(false, false, "");
                // set country code text
                countryCodeView.setText(R.string.private_search_country_code);
            } else {
                descView.setVisibility(View.GONE);
                deleteImage.setVisibility(View.VISIBLE);
            }
            // The query is lower-cased before the prefix lookup, so place-name matches do not
            // depend on case.
            numberAdapter.setCodes(
                    CountryCodeDatabase.getInstance().findCodesByAreaPrefix(
                            editable.toString().trim().toLowerCase()));

            // With no rows, typed text gets the default tips plus the pre-search page, while empty
            // text reloads the pre-search page only if the session still holds pending codes.
            if (numberAdapter.isEmpty()) {
                if (!TextUtil.isEmpty(phone)) {
                    setSwitchVisibility(false);
                    updateTipView(true, true, "");
                    applyPreSearchMap(preSearchMap, preSearchList, false);
                } else {
                    // no search result, show preSearchMap
                    if (null != UserSession.getInstance().pendingCodes &&
                            !UserSession.getInstance().pendingCodes.isEmpty()) {
                        restoreSearchView();
                    }
                }
            } else {
                setSwitchVisibility(false);
                ppTipLayout.setVisibility(View.GONE);
                descView.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Set again in onRestart; onWindowFocusChanged clears it after a single focus request, so the
     * keyboard is raised at most once per start.
     */
    public boolean shouldFocusOnStart = true;

    /**
     * set OnClickListener
     */
    @Override
    public void onClick(View view) {
        // Rapid repeat taps are dropped before any branch runs, so a double tap cannot send two
        // requests or open two pages.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_continue:
                continueWithSelected();
                break;
            case R.id.btn_search:
                // The search button reuses the keyboard search path. onEditorAction reads codeEdit
                // rather than the view it is passed, so the view only matters for hiding the
                // keyboard.
                onEditorAction((TextView) view, EditorInfo.IME_ACTION_SEARCH, null);
                break;
            case R.id.common_title_back_rl:
                onBackClick(view);
                break;
            case R.id.apply_feature_number:
                String phone = codeEdit.getText().toString();

                PurchaseTracker.storePurchaseNumber("vanity_number_button_click");

                // Chooses what to pre-fill on the vanity page. Numeric text is passed as the area
                // code; otherwise, if candidate numbers are listed, the first candidate's area
                // code is passed; failing both, no area code is passed.
                if (TextUtil.isEmpty(phone)) {
                    openLiangNumberPage();
                } else {
                    if (TelviVexUtil.isNumeric(phone)) {
                        // 去靓号页面
                        openLiangNumberPageWithArea(phone);
                    } else {
                        boolean nearbySearched = numberAdapter != null &&
                                !numberAdapter.isEmpty() && numberAdapter.isFiltered();
                        if (nearbySearched) {
                            CodeBean codeBean = numberAdapter.getItem(0);
                            openLiangNumberPageWithArea(String.valueOf(codeBean.areaCode));
                            return;
                        }

                        openLiangNumberPage();
                    }
                }
                break;
            case R.id.tv_phone:
            case R.id.ll_phone:
            case R.id.pp_tip_relativelayout:
            case R.id.rl_desc:
                // 隐藏键盘
                TelviVexUtil.hideKeyboard(this, view);
                break;
            case R.id.switch_5_phone_linearlayout:
                reloadPreSearch();
                PurchaseTracker.storePurchaseNumber("change_number_list_click");
                break;
            case R.id.iv_delete:
                // Clearing the text fires afterTextChanged with an empty string first. The lines
                // after it then either reload the pending pre-search page, or reset the view and
                // raise the keyboard.
                codeEdit.setText("");// 删除搜索的区号
                searchButton.setVisibility(View.VISIBLE);
                if (null != UserSession.getInstance().pendingCodes && !UserSession.getInstance().pendingCodes.isEmpty()) {
                    restoreSearchView();
                } else {
                    resetSearch();
                    focusCodeInput();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "onActivityResult223, requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Request code 1 is the one continueWithSelected and goToConfirm use for
        // PrivateConfirmPhoneNumberActivity; a successful confirmation is passed up as RESULT_OK
        // and this page closes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if ("MyProfileEditActivity".equals(getIntent().getStringExtra("from"))) {

        }
        super.onBackPressed();
    }

    /**
     * When this activity is launched, this method will be called.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_select_phone_number);
        setCommonTitle(getString(R.string.private_title_select_phone));

        // Order matters: bindViews fills the view fields that initServices uses for the adapter,
        // bindListeners needs codeEdit and registers the receiver, and loadPreSearch needs
        // numberAdapter and handler ready.
        this.bindViews();
        this.initServices();
        this.bindListeners();

        loadPreSearch(false);
        PurchaseTracker.savePurchaseNumber("select_phonenumber_view");
    }

    /**
     * When this activity is destroyed, this method will be called.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in bindListeners, so each registration is released once.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled, and both exits return false, so the event is never
        // reported as consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String phone = codeEdit.getText().toString().trim();
            if (TelviVexUtil.isNumeric(phone)) {
                // request network
                PurchaseTracker.storePurchaseNumber("search_number_request");
                AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—搜索号码", null, 0L);
                Logger.logInfo(TAG, "search area code:" + phone);
                // Fewer than three digits cannot form an area code, so an error dialog is shown
                // instead of a request.
                if (phone.length() < 3) {
                    showErrorDialog();
                    return false;
                }

                numberAdapter.clearSelection();
                setSwitchVisibility(false);
                showDialog();
                // At most six digits are sent, and the first three become searchAreaCode. For
                // example, 416 gives searchAreaCode 416 and sends 416 with -1, because the text is
                // shorter than six characters.
                if (phone.length() >= 6) {
                    phone = phone.substring(0, 6);
                }
                try {
                    searchAreaCode = Integer.parseInt(phone.substring(0, 3));
                    // A known Canadian area code uses the variant whose last argument is a boolean
                    // and marks the search as non-regular, which makes PreSearchApplyTask list
                    // every result; other codes also send the nearby codes from UsAreaCodeDb.
                    if (CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(searchAreaCode)) {
                        regularSearch = false;
                        Jucore.getInstance().getBriveToInst().RequestTelviVex(0L,
                                0, 1,
                                Integer.parseInt(phone),
                                phone.length() >= 6 ? Integer.parseInt(REQEUST_PRIVATE_NUMBER_CODE) : -1, true);
                    } else {
                        regularSearch = true;
                        Jucore.getInstance().getBriveToInst().RequestTelviVex(0L,
                                0, 1,
                                Integer.parseInt(phone),
                                phone.length() >= 6 ? Integer.parseInt(REQEUST_PRIVATE_NUMBER_CODE) : -1,
                                UsAreaCodeDb.getInstance().findNearbyAreaCodes(phone), 0);
                    }
                } catch (Exception e1) {
                    // Any parse or request failure closes the loading dialog opened above.
                    e1.printStackTrace();
                    Logger.logError(TAG, e1.getMessage());
                    dismissDialog();
                }

                showNetworkErrorDialog();
            } else {
                // Non-numeric text is never sent; pressing search only hides the keyboard.
                TelviVexUtil.hideKeyboard(this, v);
            }
        }
        return false;
    }

    // ListView Item点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In candidate mode, the switch row, or a row at position five or beyond with id -1, loads
        // the next page. Any other row is selected and continued at once, with no separate confirm
        // tap.
        if (numberAdapter.isFiltered()) {
            if (view.getId() == R.id.switch_5_phone_linearlayout ||
                    (position >= 5 && -1 == id)) {
                reloadPreSearch();
                return;
            }

            numberAdapter.selectItem(position);
            continueWithSelected();
            return;
        }
        // hide keyboard
        TelviVexUtil.hideKeyboard(this, view);

        // In area-code mode, the tapped row's code becomes the text and is searched straight away.
        CodeBean codeBean = numberAdapter.getItem(position);

        // Raised before setText so afterTextChanged leaves the list alone instead of running the
        // area-code rules.
        suppressTextChange = true;
        codeEdit.setText(String.valueOf(codeBean.areaCode));// 设置area code
        codeEdit.setSelection(codeEdit.length());

        // hide switchLayout
        setSwitchVisibility(false);

        // 区号搜索
        showDialog();
        try {
            AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—搜索号码", null, 0L);
            searchAreaCode = codeBean.areaCode;
            // Here Canada is detected from the row's displayNumber rather than from
            // isKnownCanadaAreaCode as in onEditorAction, and the country code comes from the row
            // rather than the fixed 1.
            if (codeBean.displayNumber != null &&
                    codeBean.displayNumber.equals("Canada")) {
                regularSearch = false;
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0L,
                        0, codeBean.countryCode,
                        codeBean.areaCode,
                        codeEdit.getText().toString().trim().length() >= 6 ?
                                Integer.parseInt(REQEUST_PRIVATE_NUMBER_CODE) : -1,
                        true);
            } else {
                regularSearch = true;
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0L,
                        0, codeBean.countryCode,
                        codeBean.areaCode,
                        codeEdit.getText().toString().trim().length() >= 6 ?
                                Integer.parseInt(REQEUST_PRIVATE_NUMBER_CODE) : -1,
                        UsAreaCodeDb.getInstance().findNearbyAreaCodes("" + codeBean.areaCode), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissDialog();
        }

        showNetworkErrorDialog();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Lets onWindowFocusChanged raise the keyboard again when the user comes back to an empty
        // list.
        shouldFocusOnStart = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑动的时候隐藏键盘
        TelviVexUtil.hideKeyboard(this, view);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventPath.logPathEvent("Private Number", "PrivateSelectPhoneNumberActivity", null, 0L);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is requested only once, and only when the list has no rows, so returning to a page
        // of results does not pop up the keyboard.
        if (shouldFocusOnStart && null != numberAdapter && 0 == numberAdapter.getCount()) {
            shouldFocusOnStart = false;
            requestSearchFocus();
        }
    }

    private void bindListeners() {
        codeEdit.addTextChangedListener(searchTextWatcher);
        codeEdit.setOnEditorActionListener(this);
        phoneListView.setOnItemClickListener(this);
        phoneListView.setOnScrollListener(this);
        descView.setOnClickListener(this);
        phoneHintView.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);

        // Installed before any text is set, so every later insertion passes through the filter.
        setupInputFilter();

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        // Four actions share one receiver; NumberResultReceiver branches on the action string.
        intentFilter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        // From API 33 an export flag is passed, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter);
        }
    }

    /**
     * 绑定控件
     */
    public final void bindViews() {
        codeEdit = (EditText) findViewById(R.id.edt_code);
        phoneListView = (ListView) findViewById(R.id.lv_phone);
        descView = findViewById(R.id.rl_desc);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        deleteImage = (ImageView) findViewById(R.id.iv_delete);
        countryCodeView = (TextView) findViewById(R.id.tv_code);
        phoneHintView = (TextView) findViewById(R.id.tv_phone);
        searchButton = (Button) findViewById(R.id.btn_search);

        // 进入页面，展示靓号提示，编辑状态中phone_number，去除该提示
        featureNumberView = (TextView) findViewById(R.id.apply_feature_number);
        // The vanity-number entry shows on a first selection (no phone_number extra) or when the
        // current number is a pretty number; it stays hidden when an existing number is being
        // changed.
        if (TextUtil.isEmpty(getIntent().getStringExtra("phone_number")) || getIntent().getBooleanExtra("is_pretty_number", false)) {
            featureNumberView.setVisibility(View.VISIBLE);
        } else {
            featureNumberView.setVisibility(View.GONE);
        }
        // A gift launch overrides that: any gift_show_pretty_number value other than prettyNumber
        // hides the entry and clears showPrettyNumber.
        if (getIntent().getStringExtra("gift_show_pretty_number") != null) {
            if (!getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber")) {
                showPrettyNumber = false;
                featureNumberView.setVisibility(View.GONE);
            }
        }

        switchLayout = (LinearLayout) findViewById(R.id.switch_5_phone_linearlayout);
        switchLayout.setOnClickListener(this);
        // Shows only when pendingCodes holds more than five codes; initServices hides it again
        // right afterwards.
        setSwitchVisibility(true);

        ppTipLayout = (RelativeLayout) findViewById(R.id.pp_tip_relativelayout);
        ppTipLayout.setOnClickListener(this);
        ppTipView = (TextView) findViewById(R.id.pp_tip_textview);
        ppTip1View = (TextView) findViewById(R.id.pp_tip1_textview);
        ppTip2View = (TextView) findViewById(R.id.pp_tip2_textview);

    }

    public final void initServices() {
        // 获取手机号数据适配器
        numberAdapter = new CountryCodeAdapter2(this);

        // 数据适配器的绑定
        phoneListView.setAdapter(numberAdapter);

        // new progress dialog
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);

        // Copied before any lookup, since afterTextChanged queries CountryCodeDatabase on the
        // first keystroke.
        CountryCodeDatabase.copyDatabaseFromAssets();

        TextUtil.isEmpty(getIntent().getStringExtra("phone_number"));
        setSwitchVisibility(false);
    }

    public final void continueWithSelected() {
        CodeBean codeBean = numberAdapter.getSelectedCode();
        if (null == codeBean) {
            return;
        }

        // 原来有私密号码，不可返回
        if (!TextUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
            // When an existing number is being replaced, the loading dialog cannot be cancelled;
            // the dismissDialog override restores cancel afterwards.
            dialog.setCancelable(false);
        }
        showDialog();

        codeBean = numberAdapter.getSelectedCode();
        Logger.logInfo(TAG, "continue -- Selected Number:" + codeBean.phoneNumber + " ,Number Type:" + codeBean
                .phoneType);
        // Canadian numbers skip the availability check and open the confirm page directly, closing
        // the dialog here.
        if (null != codeBean.isoCountryName && codeBean.isoCountryName.equals("CA")) {
            AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—选中号码继续", null, 0L);
            PurchaseTracker.storePurchaseNumber("select_phone_number");
            Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("code_bean", codeBean);
            startActivityForResult(intent, 1);
            dismissDialog();
            return;
        }

        try {
            // Cleared so that goToConfirm uses the adapter selection when the CHECK_PRIVATE_NUMBER
            // broadcast reports success.
            pendingBean = null;

            PurchaseTracker.storePurchaseNumber("check_phone_number_request");
            Jucore.getInstance().getBriveToInst()
                    .CheckNumberStatus(0L, 0, codeBean.countryCode,
                            codeBean.areaCode,
                            codeBean.phoneType, codeBean.phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissDialog();
        }

        showNetworkErrorDialog();
    }

    public final void onBackClick(View view) {
        // Logs a different back event depending on whether rows were on screen.
        if (numberAdapter != null && !numberAdapter.isEmpty()) {
            PurchaseTracker.storePurchaseNumber("select_number_back_btn");
        } else {
            PurchaseTracker.storePurchaseNumber("search_number_back_btn");
        }
        TelviVexUtil.hideKeyboard(this, view);
        onBackPressed();
    }

    public final void fetchBalance() {
        try {
            // The 6 is the same command tag that the receiver checks on ORDER_PRIVATE_NUMBER and
            // SET_PRIVATE_NUMBER_PARAM; this fetch is called from the receiver after a successful
            // order.
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 6);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    public final void fetchNumberList() {
        try {
            Jucore.getInstance().getBriveToInst().GetTelviVexList(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    public final void focusCodeInput() {
        if (null != codeEdit) {
            codeEdit.requestFocus();
            // Focus alone does not open the soft keyboard, so showSoftInput is requested
            // explicitly.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(codeEdit, 0);
        }
    }

    public final void goToConfirm() {
        PurchaseTracker.storePurchaseNumber("select_phone_number");
        Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        intent.putExtras(getIntent());
        CodeBean codeBean = null;
        // A pending bean takes precedence over the adapter selection and is consumed; only the
        // adapter path marks the number with isUsPhone.
        if (null != pendingBean) {
            AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—靓号选择后继续", null, 0L);
            codeBean = pendingBean;
            pendingBean = null;
        } else {
            AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—选中号码继续", null, 0L);
            codeBean = numberAdapter.getSelectedCode();

            intent.putExtra("isUsPhone", true);
        }

        intent.putExtra("code_bean", codeBean);
        startActivityForResult(intent, 1);
    }

    public final void applyPreSearchMap(LinkedHashMap<CodeBean, Boolean> preSearchPhones, ArrayList<CodeBean> preSearchAreaList, boolean isDefault) {
        // Entries are copied into a new map, so later additions to or removals from the map passed
        // in do not change what the adapter was given.
        LinkedHashMap<CodeBean, Boolean> codeMap = new LinkedHashMap<CodeBean, Boolean>();
        if (null != preSearchPhones && !preSearchPhones.isEmpty()) {
            codeMap.putAll(preSearchPhones);
            // The hint is updated only for a non-empty page; an empty one still goes to
            // showSearchResults, which logs the empty case.
            updateHintText(isDefault, codeMap, false, "");
        }

        showSearchResults(codeMap, preSearchAreaList, false);
    }

    public final void loadPreSearch(final boolean showResult) {
        // Builds the first pre-search page from the session's verified codes on a worker thread,
        // then applies it on the main thread. With no verified codes, it only logs.
        final List<CodeBean> codes = UserSession.getInstance().verifiedCodes;
        if (null != codes && !codes.isEmpty()) {
            // pendingCodes and verifiedCodes now point to the same list, so the removals below
            // change both.
            UserSession.getInstance().pendingCodes = UserSession.getInstance().verifiedCodes;
            // set freeChance
            freeChance = PhoneNumberGiftController.getInstance().freeChance;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> existNumList = TelviVexTableOperation.getAllPhoneNumbers();
                    // Walks backwards so that removing an entry does not shift the indices still
                    // to visit; numbers already saved locally are dropped.
                    for (int i = codes.size() - 1; i >= 0; i--) {
                        if (existNumList.contains(codes.get(i).phoneNumber)) {
                            codes.remove(i);
                        }
                    }
                    preSearchMap = new LinkedHashMap<CodeBean, Boolean>();
                    preSearchList = new ArrayList<CodeBean>();
                    // Reset so the first page starts at the head of the filtered list.
                    codesListIndex = 0;
                    fillPreSearch(codes, preSearchMap, preSearchList, freeChance, false);
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The page is applied only when nothing is listed yet, unless the
                                // caller forces it with showResult, so it does not overwrite rows
                                // that appeared meanwhile.
                                if ((null != numberAdapter && numberAdapter.isEmpty()) || showResult) {
                                    applyPreSearchMap(preSearchMap, preSearchList, true);
                                    dismissDialog();
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            Logger.logInfo(TAG, "preSearch empty");
            AnalyticsReporter.sendLogEvent(this, "Private Number", "search_phone_number_preSearch_empty", null, 0L);
        }
    }

    public final void openLiangNumberPage() {
        AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—点击获取靓号", null, 0L);
        Intent liangIntent = new Intent(
                PrivateSelectPhoneNumberActivity.this,
                PrivateSelectLiangNumberActivity.class);
        liangIntent.putExtras(getIntent());
        startActivity(liangIntent);
    }

    public final void openLiangNumberPageWithArea(String phone) {
        AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—点击获取靓号", null, 0L);
        Intent liangIntent = new Intent(
                PrivateSelectPhoneNumberActivity.this,
                PrivateSelectLiangNumberActivity.class);
        // 将区号传给靓号页面
        liangIntent.putExtra("SearchedAreaCode", phone);
        liangIntent.putExtras(getIntent());
        startActivity(liangIntent);
    }

    /**
     * Installs a filter on the search box that enforces a letters-only rule once the text starts
     * with a letter. Returning null keeps the inserted text, and returning an empty string drops
     * it.
     */
    public final void setupInputFilter() {
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                if (null == codeEdit) {
                    return null;
                }
                String filterText = codeEdit.getText().toString().trim();
                // For the first character, anything that isValidChar rejects is dropped and the
                // retry dialog is shown.
                if (filterText.length() < 1) {

                    if (null != source && source.length() > 0) {
                        boolean isEnableInput = TelviVexUtil.isValidChar(source.charAt(0));
                        if (!isEnableInput) {
                            showRetryDialog();
                            return "";
                        }
                    }
                    return null;
                }

                // Once the box has text, an empty dest, such as setText passes, is accepted
                // without the letter rule.
                if (null != dest && dest.length() == 0) {
                    return null;
                }

                // Once the text starts with a letter, incoming digits or symbols trigger the retry
                // dialog and are stripped.
                if (TelviVexUtil.isLetter(filterText.charAt(0))) {
                    String sourceStr = source.toString();
                    if (!TextUtil.isEmpty(sourceStr) && TelviVexUtil.containsDigitOrSymbol(sourceStr)) {
                        showRetryDialog();

                        // 只保留字母
                        if (source instanceof SpannableStringBuilder) {
                            // Editable sources are trimmed in place, from the end backwards so
                            // that deletions do not move characters not yet checked; for example,
                            // ab1c becomes abc.
                            SpannableStringBuilder sourceAsSpannableStringBuilder = (SpannableStringBuilder) source;
                            for (int i = end - 1; i >= start; i--) {
                                char currentChar = source.charAt(i);
                                if (!Character.isLetter(currentChar)) {
                                    sourceAsSpannableStringBuilder.delete(i, i + 1);
                                }
                            }
                            return source;
                        } else {
                            // A single rejected character is simply dropped.
                            if ((end - start) == 1) {
                                return "";
                            }

                            if (source instanceof SpannableString) {
                                Logger.logInfo(TAG, "SpannableString end - start > 1");
                                // offset ends at the first index of the trailing run of
                                // non-letters. For ab12 with start 0 and end 4 it becomes 2, and
                                // ab is kept; a source ending in a letter leaves offset at -1 and
                                // falls through to the empty string.
                                int offset = -1;
                                SpannableString stringSource = (SpannableString) source;
                                for (int i = end - 1; i >= start; i--) {
                                    char sourceString = source.charAt(i);
                                    if (!Character.isLetter(sourceString)) {
                                        offset = i;
                                    } else {
                                        break;
                                    }
                                }
                                if (-1 != offset) {
                                    return stringSource.subSequence(0, offset);
                                }
                            }

                            return "";
                        }
                    }
                }

                return null;
            }
        };
        codeEdit.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * Called after a successful order. It moves trial-call data from the replaced number (the
     * phone_number extra) to the new one, deletes the old row, then inserts the new PhoneBean for
     * the current user.
     */
    public final void saveTelviVex() {
        CodeBean codeBean = numberAdapter.getSelectedCode();
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        // Flag and name come from the CodeBean here; finishWithInterim later builds its row from
        // the values set by saveTelviVexSetting when that setting was saved.
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = codeBean.extraInfo;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.sourceType = 0;
        phoneBean.planType = getIntent().getIntExtra("callPlanId", 0);// 计划类型
        phoneBean.providerId = codeBean.providerId;

        // Only isoCountryName CA gets a package service id; every other country stores an empty
        // string.
        if (null != codeBean.isoCountryName &&
                codeBean.isoCountryName.equals("CA")) {
            // 加拿大的ServiceId
            phoneBean.packageServiceId = "CM00001";
        } else {
            // 美国的ServiceId 为空
            phoneBean.packageServiceId = "";
        }

        TelviVexTableOperation.updateTrialCallPhoneNumber(
                String.valueOf(UserSession.getInstance().getCurrentUserId()), getIntent().getStringExtra("phone_number"),
                phoneBean.phoneNumber);
        TelviVexTableOperation.deletePhoneNumber(
                String.valueOf(UserSession.getInstance().getCurrentUserId()), getIntent().getStringExtra("phone_number"));
        TelviVexTableOperation.insertPhoneBean(
                String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
    }

    /**
     * Runs when SET_PRIVATE_NUMBER_PARAM arrives with command tag 6, after saveTelviVex and
     * saveTelviVexSetting; settingSaved is the broadcast's param_staus extra.
     */
    public final void finishWithInterim(boolean settingSaved) {
        CodeBean codeBean = numberAdapter.getSelectedCode();
        if (settingSaved) {
            codeBean.extraInfo = displayName;
            codeBean.verifiedFlag = primaryFlag;
        }
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = codeBean.verifiedFlag;
        phoneBean.displayName = codeBean.extraInfo;
        phoneBean.lastSyncTime = System.currentTimeMillis();
        phoneBean.retryCount = 0;
        phoneBean.sourceType = 0;
        phoneBean.planType = getIntent().getIntExtra("callPlanId", 0);// 计划类型
        phoneBean.providerId = codeBean.providerId;

        if (null != codeBean.isoCountryName &&
                codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = "";
        }

        TelviVexTableOperation.insertPhoneBean(
                String.valueOf(UserSession.getInstance(this).getCurrentUserId()), phoneBean);

        // The old phone_number and go_to 1 are passed to PrivateInterimActivity, and this page
        // finishes, so back does not return to the selection.
        Intent interimIntent = new Intent(this, PrivateInterimActivity.class);
        interimIntent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        interimIntent.putExtra("go_to", 1);
        startActivity(interimIntent);
        finish();
    }

    public final void saveTelviVexSetting() {
        // 获取序列号
        displayName = TelviVexTableOperation.generateDisplayName();
        // 主要号码设置
        primaryFlag = !TelviVexTableOperation.isPrimaryNumberAvailable();
        // 修改对应私密号码的序列号和主要号码

        TelviVexSettingParam param = new TelviVexSettingParam();
        // Sends the new number's display name and primary flag, which is 1 when
        // isPrimaryNumberAvailable returns false and 0 otherwise, with command tag 6; the matching
        // broadcast leads to finishWithInterim.
        param.phoneNumber = numberAdapter.getSelectedCode().phoneNumber;
        param.displayName = displayName;
        param.primaryFlag = primaryFlag ? 1 : 0;
        // 发到服务器保存
        try {
            Jucore.getInstance().getBriveToInst()
                    .TelviVexSetting(0L, 6, param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            // On failure only the dialog is closed; the local row written by saveTelviVex stays.
            dismissDialog();
        }
    }

    public final void showErrorDialog() {
        MessageDialog errorDialog = new MessageDialog(this);
        errorDialog.setTitle(R.string.info);
        errorDialog.setMessage(R.string.Key_6985);
        errorDialog.setSingleButton(R.string.ok, null);
        errorDialog.show();
    }

    public final void showRetryDialog() {
        MessageDialog dialog = new MessageDialog(PrivateSelectPhoneNumberActivity.this);
        // The dialog can only be closed with OK, which puts focus back on the search box through
        // requestSearchFocus.
        dialog.disableOutsideCancel();
        dialog.setTitle(R.string.Key_6992);
        dialog.setMessageText(getString(R.string.Key_6993) + "\n" + getString(R.string.Key_6994));
        dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestSearchFocus();
            }
        });
        dialog.show();
    }

    public final void setSwitchVisibility(boolean show) {
        // More than five pending codes means there is a further page to switch to; with five or
        // fewer codes, or a null list, the row stays hidden.
        if (show && UserSession.getInstance().pendingCodes != null && UserSession.getInstance().pendingCodes.size() > 5) {
            switchLayout.setVisibility(View.VISIBLE);
        } else {
            switchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Three states: tips hidden with the description shown; the default two numbered tips; or a
     * single line built from Key_6998 and the searched area code.
     */
    public final void updateTipView(boolean showTipArea, boolean isDefaultTip, String searchAreaCode) {
        if (showTipArea) {
            descView.setVisibility(View.GONE);
            ppTipLayout.setVisibility(View.VISIBLE);
            if (isDefaultTip) {
                ppTipView.setVisibility(View.VISIBLE);
                ppTip1View.setVisibility(View.VISIBLE);
                ppTip2View.setVisibility(View.VISIBLE);
                ppTipView.setText(getString(R.string.tips));
                ppTip1View.setText("1." + getString(R.string.Key_6995));
                ppTip2View.setText("2." + getString(R.string.Key_6996));
            } else {
                String tempPhone = getResources().getString(R.string.Key_6998, searchAreaCode);
                ppTipView.setText(tempPhone);
                ppTip1View.setVisibility(View.GONE);
                ppTip2View.setVisibility(View.GONE);
            }
        } else {
            descView.setVisibility(View.VISIBLE);
            ppTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the line above the candidate list. Default pages get one fixed text. After an area
     * search that missed, the first listed area code is checked against same-city codes and then
     * nearby codes to choose a message; any other case gets the normal search text. An empty map
     * hides the whole line.
     */
    public final void updateHintText(boolean isDefault, LinkedHashMap<CodeBean, Boolean> preSearchPhones, boolean isAreaCodeSearchError, String searchAreaCode) {
        if (null != preSearchPhones && !preSearchPhones.isEmpty()) {
            descView.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            if (isDefault) {
                phoneHintView.setText(getString(R.string.private_select_phone));
            } else {
                boolean setNormalHintText = true;
                if (isAreaCodeSearchError && numberAdapter != null) {
                    String firstAreaCode = String.valueOf(numberAdapter.getItem(0).areaCode);
                    if (SameCityAreaCodeDb.getInstance().findSameCityAreaCodes(searchAreaCode).contains(firstAreaCode)) {
                        setNormalHintText = false;
                        phoneHintView.setText(getString(R.string.Key_7020));
                    } else {
                        if (UsAreaCodeDb.getInstance().findNearbyAreaCodes(searchAreaCode).contains(firstAreaCode)) {
                            setNormalHintText = false;
                            phoneHintView.setText(getString(R.string.Key_7010));
                        }
                    }
                }
                if (setNormalHintText) {
                    phoneHintView.setText(getString(R.string.Key_6997));
                }
            }
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the screen to its empty-search state without touching the text or the adapter rows.
     */
    public final void resetSearch() {
        if (null != numberAdapter && !numberAdapter.isEmpty()) {
            numberAdapter.clearSelection();
        }

        if (null != phoneLayout) {
            phoneLayout.setVisibility(View.GONE);
        }// 搜索回复正常时要设置的view

        setSwitchVisibility(false);

        updateTipView(false, false, "");
        // set country code text
        countryCodeView.setText(R.string.private_search_country_code);
        PurchaseTracker.savePurchaseNumber("search_number_view");
    }

    /**
     * Shows the switch row and reloads the pre-search page with showResult true, so the page
     * replaces any rows already on screen.
     */
    public final void restoreSearchView() {
        setSwitchVisibility(true);
        ppTipLayout.setVisibility(View.GONE);
        loadPreSearch(true);
    }

    /**
     * Fills preSearchPhones with the next page of up to five category-0 codes, starting at
     * codesListIndex and stamping each with ownerId. Returns true unless an area search found
     * searchAreaCode among the entries it scanned.
     */
    public final boolean fillPreSearch(List<CodeBean> codes, LinkedHashMap<CodeBean, Boolean> preSearchPhones,
                                  ArrayList<CodeBean> preSearchAreaList, int ownerId, boolean isAreaSearch) {

        int codesCount = codes.size();
        boolean isAreaCodeSearchError = true;
        int count = 0;
        // Wraps to the start once a previous call has consumed the whole list, so switching keeps
        // cycling.
        if (codesListIndex >= codesCount) {
            Logger.logInfo(TAG, "switch phone number maxpoint. codesListIndex=" + codesListIndex + " " + codesCount);
            codesListIndex = 0;
        }

        // The cursor advances for every entry scanned, including skipped categories. With twelve
        // category-0 codes, successive calls return items 0-4, then 5-9, then only 10-11, and the
        // fourth call wraps back to 0.
        for (; codesListIndex < codesCount; ) {
            CodeBean codeBean = codes.get(codesListIndex++);
            if (codeBean.category == 0) {
                codeBean.ownerId = ownerId;
                codeBean.cityName = TelviVexUtil.capitalizeWords(codeBean.cityName);
                // Checked only when isAreaSearch is true; otherwise the result stays true. The
                // check stops with the loop, so a match after the fifth accepted entry is not
                // seen.
                if (isAreaCodeSearchError) {
                    if (isAreaSearch && searchAreaCode == codeBean.areaCode) {
                        isAreaCodeSearchError = false;
                    }
                }

                if (count < 5) {
                    preSearchPhones.put(codeBean, false);
                    count++;
                }
            }
            if (count == 5) {
                break;
            }
        }

        return isAreaCodeSearchError;
    }

    public final void showSearchResults(LinkedHashMap<CodeBean, Boolean> preSearchPhones, ArrayList<CodeBean> preSearchAreaList,
                                   boolean isAutoSearch) {
        // A null map or list means there is nothing to show; an empty map keeps the current rows
        // and only logs.
        if (null == preSearchPhones || null == preSearchAreaList) {
            return;
        }

        if (!preSearchPhones.isEmpty() && numberAdapter != null) {
            if (!isAutoSearch) {
                AnalyticsReporter.sendLogEvent(PrivateSelectPhoneNumberActivity.this, "Private Number", "search_phone_number_show_preSearch_phone_number", null, 0L);
            }
            PurchaseTracker.savePurchaseNumber("select_number_view");
            // Showing a page resets regularSearch to true and offers the switch row when more than
            // five codes are pending.
            numberAdapter.setCheckedMap(preSearchPhones);
            regularSearch = true;
            setSwitchVisibility(true);
        } else {
            Logger.logInfo(TAG, "no preSearchPhoneMap");
            PurchaseTracker.savePurchaseNumber("search_number_view");
            if (isAutoSearch && preSearchPhones.isEmpty()) {
                AnalyticsReporter.sendLogEvent(PrivateSelectPhoneNumberActivity.this, "Private Number Search Empty", "search_phone_number_only_have_feature_number_error", null, 0L);
            }
        }
    }

    /**
     * Builds the next page from pendingCodes, continuing from codesListIndex, and posts the apply
     * step to the handler so it runs after the current event.
     */
    public final void reloadPreSearch() {
        preSearchMap = new LinkedHashMap<CodeBean, Boolean>();
        preSearchList = new ArrayList<CodeBean>();
        fillPreSearch(UserSession.getInstance().pendingCodes, preSearchMap, preSearchList, freeChance, false);
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != numberAdapter) {
                        applyPreSearchMap(preSearchMap, preSearchList, true);
                    }
                }
            });
        }
    }

    /**
     * dismiss dialog
     */
    @Override
    public void dismissDialog() {
        // Re-enables cancel after continueWithSelected disabled it for a number change.
        super.dismissDialog();

        dialog.setCancelable(true);
    }

    public final void requestSearchFocus() {
        if (null != handler) {
            // Posted on the main handler with a 100 ms delay; focusability is re-enabled before
            // the keyboard is requested.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != codeEdit) {
                        codeEdit.setFocusable(true);
                        codeEdit.setFocusableInTouchMode(true);

                        focusCodeInput();
                    }
                }
            }, 100L);
        }
    }

    /**
     * Routes the four private-number broadcasts to the host. Handled broadcasts end by closing the
     * loading dialog, except a successful order, which returns early and keeps the dialog up while
     * saving, fetching and sending settings.
     */
    public static class NumberResultReceiver extends BroadcastReceiver {
        private final PrivateSelectPhoneNumberActivity host;

        public NumberResultReceiver(PrivateSelectPhoneNumberActivity activity) {
            host = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is handled, not even closing the dialog, when isDialogAllowed returns false.
            if (!host.isDialogAllowed()) return;

            int errCode;
            String action = intent.getAction();

            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                // Any reply to a number search lowers the suppression flag and leaves filtered
                // mode before the result is read.
                host.suppressTextChange = false;
                host.numberAdapter.setFiltered(false);
                if (intent.getBooleanExtra("result", false)) {
                    // Candidates are read from UserSession.pendingCodes rather than from the
                    // intent, and filtering against local numbers runs on a worker thread.
                    final List<CodeBean> codes = UserSession.getInstance().pendingCodes;
                    // 是否有可用号码
                    if (null != codes && !codes.isEmpty()) {
                        AnalyticsReporter.sendLogEvent(host,
                                "Private Number", "search_phone_number_have_number", null, 0L);
                        new Thread(new PreSearchFilterTask(this, intent, codes)).start();
                    } else {
                        if (null != host.codeEdit) {
                            AnalyticsReporter.sendLogEvent(host,
                                    "Private Number", "Private Number Search Empty", host.codeEdit.getText().toString().trim(), 0L);
                        }
                    }
                } else {
                    AnalyticsReporter.sendLogEvent(host, "Private Number", "私密号码—搜索号码error", null, 0L);

                    // On failure the tip names searchAreaCode, the candidate map is emptied, and
                    // the country label switches to the no-result text when no rows remain.
                    host.updateTipView(true, false, "" + host.searchAreaCode);
                    host.phoneLayout.setVisibility(View.GONE);
                    host.searchButton.setVisibility(View.GONE);
                    // 隐藏原来的preSearch列表
                    host.numberAdapter.setCheckedMap(new LinkedHashMap<CodeBean, Boolean>());
                    PurchaseTracker.savePurchaseNumber("search_number_view");

                    if (host.numberAdapter.isEmpty()) {
                        host.countryCodeView.setText(R.string.private_no_search_country_code);
                    }

                    host.setSwitchVisibility(false);

                    // errCode defaults to -1 when the extra is missing, which shows the timeout
                    // toast just as -2 does; 0 shows nothing, and any other code shows the
                    // unavailable toast.
                    errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -1:
                        case -2:
                            // Jucore TIMEOUT
                            AnalyticsReporter.sendLogEvent(host, "Private Number", "私密号码—搜索号码TimeOut", null, 0L);
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context,
                                    R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                // The dialog closes before the outcome is handled, so the confirm page opens
                // without it; success continues to goToConfirm.
                host.dismissDialog();
                if (intent.getBooleanExtra("result", false)) {
                    PurchaseTracker.storePurchaseNumber("check_phone_number_request_ss");

                    host.goToConfirm();
                } else {
                    PurchaseTracker.storePurchaseCount("check_phone_number_request_fail", intent.getIntExtra("errCode", -1));

                    errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -1:
                        case -2:
                            // Jucore TIMEOUT
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG)
                                    .show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context,
                                    R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // order private number
                if (6 == intent.getIntExtra("command_tag", 0)) {
                    // Only replies tagged 6 are handled, the tag this page passes to
                    // TelviVexSetting and GetMyBalance.
                    errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -1:
                        case -2:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG)
                                    .show();
                            break;
                        case 0:
                            // On success the country code is cleared, pages listening for
                            // CLOSE_RESELECT_PHONE_NUMBER are told to close (the broadcast is
                            // limited to this package), the number is saved locally, the list and
                            // balance are refreshed, and the settings request is sent. The return
                            // keeps the loading dialog open for that request.
                            UserSession.getInstance().setCountryCode(null);
                            // 通过广播通知关闭页面
                            Intent brocastIntent = new Intent(
                                    "ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                            brocastIntent.setPackage(host.getPackageName());
                            host.sendBroadcast(brocastIntent);
                            host.saveTelviVex();
                            host.fetchNumberList();
                            host.fetchBalance();
                            host.saveTelviVexSetting();
                            return;
                        // Each listed code maps to its own toast; any other nonzero code gets the
                        // generic server-failure toast.
                        case 631:
                            // 不足以办理套餐
                            Toast.makeText(context, R.string.private_toast_no_freechance,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 638:
                            Toast.makeText(context, R.string.private_toast_no_coupon,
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
                }
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                if (6 == intent.getIntExtra("command_tag", 0)) {
                    // param_staus decides whether finishWithInterim applies the generated display
                    // name and primary flag.
                    host.finishWithInterim(intent.getBooleanExtra("param_staus", false));
                }
            }

            host.dismissDialog();
        }
    }

    /**
     * Worker-thread half of a search result. It records freechance from the broadcast, drops
     * numbers already saved locally from the shared pending list, then posts PreSearchApplyTask
     * with a new empty map and list.
     */
    public static class PreSearchFilterTask implements Runnable {
        private final NumberResultReceiver receiver;
        private final List codes;
        private final Intent resultIntent;

        public PreSearchFilterTask(NumberResultReceiver resultReceiver, Intent resultIntent, List codes) {
            receiver = resultReceiver;
            this.resultIntent = resultIntent;
            this.codes = codes;
        }

        @Override
        public void run() {
            LinkedHashMap<CodeBean, Boolean> preSearchMap = new LinkedHashMap<CodeBean, Boolean>();
            ArrayList<CodeBean> preSearchList = new ArrayList<CodeBean>();

            receiver.host.freeChance = resultIntent.getIntExtra("freechance", 0);
            List<String> existNumList = TelviVexTableOperation.getAllPhoneNumbers();
            // Backward removal keeps the indices still to visit valid; codes is
            // UserSession.pendingCodes itself, so the session list shrinks too.
            for (int i = codes.size() - 1; i >= 0; i--) {
                if (existNumList.contains(((CodeBean) codes.get(i)).phoneNumber)) {
                    codes.remove(i);
                }
            }
            receiver.host.handler.post(new PreSearchApplyTask(this, preSearchMap, preSearchList));
        }
    }

    /**
     * Main-thread half of a search result: fills the map according to host.regularSearch, then
     * updates the list, tips and hint.
     */
    public static class PreSearchApplyTask implements Runnable {
        private final PreSearchFilterTask filterTask;
        private final LinkedHashMap<CodeBean, Boolean> map;
        private final ArrayList<CodeBean> list;

        public PreSearchApplyTask(PreSearchFilterTask filterTask, LinkedHashMap<CodeBean, Boolean> preSearchMap, ArrayList<CodeBean> preSearchList) {
            this.filterTask = filterTask;
            map = preSearchMap;
            list = preSearchList;
        }

        @Override
        public void run() {
            PrivateSelectPhoneNumberActivity host = filterTask.receiver.host;
            boolean areaCodeUnavailable;

            if (host.regularSearch) {
                // A regular search starts at the first candidates, so the cursor restarts at 0,
                // and later reloads page on from there.
                host.codesListIndex = 0;
                areaCodeUnavailable = host.fillPreSearch(filterTask.codes, map, list, host.freeChance, true);

                host.showSearchResults(map, list, true);
            } else {
                // Non-regular searches list every candidate with no page limit and leave the
                // cursor as it is; the flag turns false at the first candidate whose area code
                // equals searchAreaCode.
                areaCodeUnavailable = true;
                for (CodeBean codeBean : (List<CodeBean>) filterTask.codes) {
                    codeBean.ownerId = host.freeChance;
                    codeBean.cityName = TelviVexUtil.capitalizeWords(codeBean.cityName);

                    if (areaCodeUnavailable && host.searchAreaCode == codeBean.areaCode) {
                        areaCodeUnavailable = false;
                    }
                    map.put(codeBean, false);

                }
                host.numberAdapter.setCheckedMap(map);
            }
            // Candidates replace the search button and the description, however many were found.
            host.searchButton.setVisibility(View.GONE);
            host.phoneLayout.setVisibility(View.VISIBLE);
            host.descView.setVisibility(View.GONE);

            // A miss shows the not-available tip and a hint chosen by updateHintText's same-city
            // and nearby checks; a hit hides the tip and uses the default hint.
            if (areaCodeUnavailable) {
                host.updateTipView(true, false, "" + host.searchAreaCode);
                host.updateHintText(false, map, true, "" + host.searchAreaCode);
            } else {
                host.ppTipLayout.setVisibility(View.GONE);
                host.updateHintText(true, map, false, "");
            }
        }
    }
}
