/*
 * Country picker for getting a private number, which also promotes a free trial. onCreate builds
 * one row per visible country code, registers two broadcast receivers, reads the "jumpClearTop"
 * extra and asks TrialNumberManager to pre-select a trial. A tap stores the chosen code in
 * countryCode and calls selectCountry, which starts the US flow, the multi-country flow, or an
 * asynchronous random-number lock whose reply reaches numberReceiver. When the window gains focus
 * and a trial alert is due, one of two popups is shown in the shared popupWindow field. That
 * popup's get-now button either goes to confirmation or launches payment with request code 4,
 * handled in onActivityResult.
 */
package ws.cysano.im.ui.telvivex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.PurchaseTracker;
import app.billing.android.CallPlanState;
import app.config.SwitchConfig;
import app.guide.GuideKeys;
import app.plan.number.CodeBeanHolder;
import app.plan.number.TrialNumberManager;
import app.telvivex.gift.PhoneNumberGiftController;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateMCRandomDirectConfirmActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateMultiCountrySelectNumberNewFlowActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

public class PrivateGetAPhoneNumberActivity extends BasePrivateActivity implements View.OnClickListener {
    public ImageView countryIcon;
    public ImageView topImage;
    public TextView countryName;
    public RelativeLayout chooseNumberButton;
    public PopupWindow popupWindow;
    public LinearLayout countryListLayout;
    /**
     * Calling code of the current choice, where 1 is the US. Each click path and
     * applySelectedCountry set it before selectCountry reads it, and numberReceiver reads whatever
     * value is current when the lock reply arrives.
     */
    public int countryCode;
    public final int usCountryCode = 1;
    public final int chinaCountryCode = 86;
    public final int mexicoCountryCode = 52;
    public final int[] allCountryCodes = {
            1, 44, 32, 61, 31, 33, 60, 45, 48, 43, 46};
    /**
     * Codes that get a generated row in countryListLayout, in this array's order. The US is chosen
     * through chooseNumberButton and countryName instead.
     */
    public final int[] visibleCountryCodes = {
            32, 61, 31, 33, 45, 48, 43, 46
    };

    /**
     * Registered for the three package and order actions in registerReceivers. goToPayUpgrade
     * primes it with initFromNewNumber before starting payment.
     */
    public InitPhoneNumberDataAfterBuyReceiver initDataReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);
    /**
     * Handles the reply to CommonRestCall.randomLockPhoneNumberForDirectBuy, started in
     * selectCountry. The reply either opens direct confirmation for the locked number or falls
     * back to the number selection list.
     */
    public BroadcastReceiver numberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (!isDialogAllowed()) {
                return;
            }
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_MC_RANDOM_PHONE_NUMBER".equals(action)) {
                // Closes the progress shown by selectCountry before any navigation, whatever the
                // reply contains.
                resetPendingState();
                CodeBean codeBean = intent.getParcelableExtra("code_bean");
                // If the reply carries a "code_bean", it goes straight to direct confirmation for
                // that number. If the extra is absent, the user picks from the multi-country list
                // for the same code.
                if (codeBean != null) {
                    Intent i = new Intent(PrivateGetAPhoneNumberActivity.this, PrivateMCRandomDirectConfirmActivity.class);
                    i.putExtra("code_bean", codeBean);
                    i.putExtra("country_code", getCountryCode(PrivateGetAPhoneNumberActivity.this));
                    startActivity(i);
                } else {
                    openSelectNumber(PrivateGetAPhoneNumberActivity.this, getCountryCode(PrivateGetAPhoneNumberActivity.this));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_get_a_number);
        setCommonTitle(getString(R.string.Key_6552_get_phone_number));
        this.initViews();
        // Needs countryListLayout, which initViews looks up, so the order of these two calls
        // matters.
        this.showVisibleCountries();
        // Both receivers registered here are unregistered in onDestroy; adding one here needs a
        // matching unregister there.
        this.registerReceivers();
        this.initServices();
        readJumpClearTop();

        TrialNumberManager.getInstance().preSelectTrial();

        // Marks the gift flow as entered before the first focus change, which is when the trial
        // popups may be shown.
        PhoneNumberGiftController.getInstance().enteredActivity = true;

        PurchaseTracker.savePurchaseNumber("select_country_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag that readJumpClearTop may have set from the launch intent, so it does
        // not outlive this screen.
        GuideKeys.friendBuyNumberShown = false;
        unregisterReceiver(initDataReceiver);
        unregisterReceiver(numberReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A hardware back press logs the same event as the title back button. super is still
        // called, so the default back handling, including onBackPressed, still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsReporter.sendLogEvent(this, "Private Number Trial Gift", "phone_numbers_intro_view_click_back", null, 0L);
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void initServices() {
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        this.registerReceiver(initDataReceiver, filter);

        IntentFilter numberFilter = new IntentFilter("ws.cysano.im.model.constant.GET_MC_RANDOM_PHONE_NUMBER");
        registerReceiver(numberReceiver, numberFilter);
    }

    /**
     * The row order always follows visibleCountryCodes. The session's sortOrder only filters which
     * codes appear, and when it is null every visible code gets a row.
     */
    public final void showVisibleCountries() {
        int[] sortOrder;
        if (UserSession.getInstance().sortOrder == null) {
            sortOrder = visibleCountryCodes;
        } else {
            sortOrder = UserSession.getInstance().sortOrder;
        }
        // Example: with sortOrder {33, 1, 61}, the outer loop reaches 61 before 33, so the rows
        // are 61 then 33. Code 1 is skipped because it is not in visibleCountryCodes.
        for (int i = 0; i < visibleCountryCodes.length; i++) {
            for (int j = 0; j < sortOrder.length; j++) {
                if (visibleCountryCodes[i] == sortOrder[j]) {
                    addCountryItem(visibleCountryCodes[i]);
                    break;
                }
            }
        }
    }

    /**
     * Inflates one country row with full width and a space_56 height, fills its icon and name, and
     * appends it to countryListLayout.
     */
    public final void addCountryItem(int countryCode) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.space_56)));
        View view = View.inflate(this, R.layout.view_private_phone_country_item, null);
        view.setLayoutParams(layoutParams);
        View country = view.findViewById(R.id.other_country_item_rl);
        country.setOnClickListener(this);
        ImageView icon = (ImageView) view.findViewById(R.id.other_country_icon);
        TextView name = (TextView) view.findViewById(R.id.other_country_name);
        setCountryItemView(icon, name, countryCode);
        // The row's code is stored as its tag. The other_country_item_rl case in onClick casts the
        // clicked view's tag back to int.
        view.setTag(countryCode);
        countryListLayout.addView(view);
    }

    public final void setCountryItemView(ImageView countryIcon, TextView countryName, int country) {
        // Clears any previous icon first, so a code without a case here, such as 1 or 44, leaves
        // no icon and keeps the inflated name text.
        countryIcon.setBackgroundResource(0);

        switch (country) {
            case 61:
                countryIcon.setBackgroundResource(R.drawable.country_australia);
                countryName.setText(getString(R.string.country_aus));
                break;
            case 31:
                countryIcon.setBackgroundResource(R.drawable.country_netherlands);
                countryName.setText(getString(R.string.country_neth));
                break;

            case 46:
                countryIcon.setBackgroundResource(R.drawable.country_sweden);
                countryName.setText(getString(R.string.country_sweden));
                break;

            case 33:
                countryIcon.setBackgroundResource(R.drawable.country_franch);
                countryName.setText(getString(R.string.country_french));
                break;

            case 32:
                countryIcon.setBackgroundResource(R.drawable.country_belgium);
                countryName.setText(getString(R.string.country_bel));
                break;
            case 45:
                countryIcon.setBackgroundResource(R.drawable.country_denmark);
                countryName.setText(getString(R.string.country_denmark));
                break;
            case 60:
                countryIcon.setBackgroundResource(R.drawable.country_malaysia);
                countryName.setText(getString(R.string.country_malaysia));
                break;
            case 48:
                countryIcon.setBackgroundResource(R.drawable.country_poland);
                countryName.setText(getString(R.string.country_poland));
                break;

            case 43:
                countryIcon.setBackgroundResource(R.drawable.country_austria);
                countryName.setText(getString(R.string.country_austria));
                break;
            default:
                break;
        }
    }

    /**
     * Overwrites GuideKeys.friendBuyNumberShown only when the extra is present. Without the extra,
     * the earlier value is kept.
     */
    public final void readJumpClearTop() {
        Intent intent = getIntent();
        if (intent.hasExtra("jumpClearTop"))
            GuideKeys.friendBuyNumberShown = intent.getBooleanExtra("jumpClearTop", false);
    }

    public final void initViews() {
        countryIcon = (ImageView) findViewById(R.id.country_icon);

        countryName = (TextView) findViewById(R.id.country_name);
        countryName.setOnClickListener(this);

        chooseNumberButton = (RelativeLayout) findViewById(R.id.choose_a_number_btn);
        chooseNumberButton.setOnClickListener(this);
        // The default choice shown is the US; countryCode itself stays 0 until a click or result
        // sets it.
        countryName.setText(getString(R.string.country_us));
        countryListLayout = (LinearLayout) findViewById(R.id.other_country_ll);
    }

    @Override
    public void onBackPressed() {
        // Back dismisses the popup only when enabledSecond is on. Otherwise, even with the popup
        // showing, back goes to the default activity handling.
        if (popupWindow != null && popupWindow.isShowing() && SwitchConfig.getInstance().enabledSecond) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // All three conditions must hold: focus gained, a trial alert due and a verified number.
        // With enabledSecond on, the number popup needs a stored CodeBean; otherwise enabledFirst
        // gives the tip popup. Both show methods call markFreeTrailAlertShown.
        if (hasFocus && TrialNumberManager.getInstance().shouldShowTrialAlert() && UserSession.getInstance().hasVerifiedNumber) {
            // show free trial ad
            if (SwitchConfig.getInstance().enabledSecond) {
                //show popup window
                CodeBean bean = CodeBeanHolder.getInstance().getCodeBean();
                if (bean != null) {
                    showFreeNumberPopup();
                }
            } else if (SwitchConfig.getInstance().enabledFirst) {
                showFreeTrialTipPopup();
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                AnalyticsReporter.sendLogEvent(this, "Private Number Trial Gift", "phone_numbers_intro_view_click_back", null, 0L);
                PurchaseTracker.storePurchaseNumber("select_country_back_btn");
                finish();
                break;
            case R.id.choose_a_number_uk_btn:
            case R.id.country_uk_name:
                countryCode = 44;
                selectCountry();
                break;
            case R.id.choose_a_number_btn:
            case R.id.country_name:
                countryCode = 1;
                selectCountry();
                break;
            case R.id.other_country_item_rl:
                // The code comes from the tag set in addCountryItem. This case and the fixed US
                // and UK cases all end in selectCountry.
                int code = (int) view.getTag();
                countryCode = code;
                selectCountry();
                break;

            case R.id.get_now_btn:
                // Uses the same switch as onWindowFocusChanged, so the number popup leads to
                // payment and the tip popup leads to confirmation.
                if (SwitchConfig.getInstance().enabledSecond) {
                    goToPayUpgrade();
                } else {
                    goToConfirmPhone();
                }
                break;
            case R.id.privacypolicy_textview:
                TelviVexUtil.openUrl("https://www.numberapp.example/PrivacyPolicy", this);
                break;
            case R.id.termsofservice_textview:
                TelviVexUtil.openUrl("https://www.numberapp.example/terms", this);
                break;
            case R.id.pop_win_close:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

    public void goToConfirmPhone() {
        // hasVerifiedNumber is the connectivity gate here, as the log text shows. Without it, the
        // popup is closed and a network error dialog is shown instead.
        if (!UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo("PrivateGetAPhoneNumberActivity", "***********" + " disconnect");
            popupWindow.dismiss();
            showNetworkError();
            return;
        }
        PurchaseTracker.storePurchaseNumber("free_trial_get_now");

        Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
        // Tags the confirmation screen as opened from this view through the
        // "confirmViewFromGetANumber" extra.
        intent.putExtra("confirmViewFromGetANumber", "fromGetAPhoneView");
        this.startActivity(intent);
        this.popupWindow.dismiss();
    }

    public final void goToPayUpgrade() {
        if (!UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo("PrivateGetAPhoneNumberActivity", "***********" + " disconnect");
            popupWindow.dismiss();
            showNetworkError();
            return;
        }
        PurchaseTracker.storePurchaseNumber("ft_btn_click_in_country");
        CodeBean codeBean = CodeBeanHolder.getInstance().getCodeBean();
        // Without a stored CodeBean nothing is started, and the popup stays open.
        if (codeBean != null) {
            showDialog();
            // 购买包并激活 逻辑
            initDataReceiver.initFromNewNumber(codeBean, codeBean.formatLocalNumber(), 30, true);
            Intent intent = new Intent(this, AndroidPayMainActivity.class);
            String planId;
            // The plan ID depends on which package variant AppInstallUtil reports.
            if (AppInstallUtil.isExPackage(this)) {
                planId = "ar_group_cm_and_iap_callingplan_trial_06_upgrade_00";
            } else {
                planId = "ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00";
            }
            intent.putExtra("planId", planId);
            String priceStr = getResources().getString(R.string.private_six_desc_package_upgrade_tag_new);
            // The price resource is comma-separated and only its first part is sent. For example,
            // "x,y" sends "x", and a value without commas is sent whole.
            String[] prices = priceStr.split(",");

            intent.putExtra("price", prices[0]);
            intent.putExtra("tag", 30);
            intent.putExtra("is_renew", false);
            intent.putExtra("code_bean", codeBean);
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("isSubs", true);
            intent.putExtra("subsPId", CallPlanState.getInstance().accessToken);
            // Request code 4 is matched in onActivityResult, which decides whether the progress
            // opened by showDialog is closed.
            startActivityForResult(intent, 4);
            popupWindow.dismiss();
        }
    }

    public final void initTopImage(ViewGroup popupView) {
        topImage = (ImageView) popupView.findViewById(R.id.top_iv);
        // Popup image width is the screen width minus two space_28 margins, and the height is
        // 0.45666 of that width. For example, 1080 px with an 84 px margin gives 912 × 416.
        int width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.space_28) * 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, (int) (width * 0.45666));
        topImage.setLayoutParams(layoutParams);
    }

    public final void showFreeTrialTipPopup() {
        // The popup is built only once and then reused. Because both show methods share
        // popupWindow, whichever runs first decides its layout for this screen's lifetime.
        if (popupWindow == null) {
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup popupView = (ViewGroup) inflater.inflate(R.layout.phone_free_number_popupwindow, null, true);
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(popupView);

            popupWindow.setOutsideTouchable(false);

            // Non-focusable even though it was constructed focusable. This is why onBackPressed
            // dismisses it explicitly rather than relying on the popup handling back itself.
            popupWindow.setFocusable(false);

            setFreePackageContent(popupView);
        }
        // Anchored to the screen's root layout and centered, with no offset.
        popupWindow.showAtLocation((View) this.findViewById(R.id.get_phone_number_linearlayout), Gravity.CENTER, 0, 0);
        PurchaseTracker.recordSecondaryPurchase("show_freetrial_tip_view", "ft");
        TrialNumberManager.getInstance().markFreeTrailAlertShown();
    }

    @SuppressLint("SetTextI18n")
    public final void setFreePackageContent(ViewGroup popupView) {
        TextView textView = (TextView) popupView.findViewById(R.id.free_number_package_content);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Builds "100" and the minutes label, three spaces, then "100" and the texts label. The
        // numbers use the larger text size and the labels the smaller one.
        spannableStringBuilder.append(createSizedText("100", true));
        spannableStringBuilder.append(createSizedText(getString(R.string.settings_minute), false));
        spannableStringBuilder.append("   ");
        spannableStringBuilder.append(createSizedText("100", true));
        spannableStringBuilder.append(createSizedText(getString(R.string.Key_5043_call_plan_remainder_texts_new), false));
        textView.setText(spannableStringBuilder);
    }

    public final void showFreeNumberPopup() {
        if (popupWindow == null) {
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup popupView = (ViewGroup) inflater.inflate(R.layout.phone_free_number_popupwindow_new, null, true);
            initTopImage(popupView);
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setContentView(popupView);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            initFreeDescText(popupView);
            setPhoneNumberText(popupView);
        }
        popupWindow.showAtLocation((View) this.findViewById(R.id.get_phone_number_linearlayout), Gravity.CENTER, 0, 0);
        PurchaseTracker.recordSecondaryPurchase("ft_in_country_view", "ft");
        TrialNumberManager.getInstance().markFreeTrailAlertShown();
    }

    @SuppressLint("SetTextI18n")
    public final void setPhoneNumberText(ViewGroup popupView) {
        TextView textView = (TextView) popupView.findViewById(R.id.phone_number_tv);
        CodeBean bean = CodeBeanHolder.getInstance().getCodeBean();
        if (bean != null) {
            textView.setText(bean.formatLocalNumber());
        }
    }

    public final void initFreeDescText(ViewGroup popupView) {
        TextView textView = (TextView) popupView.findViewById(R.id.phone_number_desc_tv);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(new SpannableString(getString(R.string.phone_free_trial_free_desc_1)));
        spannableStringBuilder.append(createColoredText(getString(R.string.phone_free_trial_free_desc_2)));
        spannableStringBuilder.append(new SpannableString(getString(R.string.phone_free_trial_free_desc_3)));
        textView.setText(spannableStringBuilder);
    }

    /**
     * Colors the whole string, from 0 to its length, with color_FF7219.
     */
    public final SpannableString createColoredText(String text) {
        SpannableString result = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_FF7219));
        result.setSpan(foregroundColorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Numbers get text_size_24 and labels get text_size_18, in pixels. INCLUSIVE_INCLUSIVE lets
     * the size extend to text inserted at either end.
     */
    public final SpannableString createSizedText(String text, boolean isNumber) {
        SpannableString result = new SpannableString(text);
        int dimension;
        if (isNumber) {
            dimension = getResources().getDimensionPixelSize(R.dimen.text_size_24);
        } else {
            dimension = getResources().getDimensionPixelSize(R.dimen.text_size_18);
        }
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(dimension);
        result.setSpan(absoluteSizeSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }

    public final void selectCountry() {
        // Same hasVerifiedNumber gate as the popup buttons. Without it, nothing is reset or
        // logged.
        if (!UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo("PrivateGetAPhoneNumberActivity", "***********" + " disconnect");
            showNetworkError();
            return;
        }

        // 国家选择了
        PhoneNumberGiftController.getInstance().resetAllowFlags();

        if (countryCode == usCountryCode) {
            AnalyticsReporter.sendLogEvent(this, "Private Number",
                    "\u79c1\u5bc6\u53f7\u7801\u2014\u53f7\u7801\u4ecb\u7ecd\u70b9\u51fb\u7ee7\u7eed",
                    null, 0L);

            PurchaseTracker.recordSecondaryPurchase("select_country_usa_canada", "us");

            //跳转到选择号码流程
            Intent intent = SwitchConfig.getInstance().enabledSecond ? new Intent(this, PrivateSelectRegionActivity.class)
                    : new Intent(this, PrivateSelectPhoneNumberActivity.class);
            startActivity(intent);

        } else {
            AnalyticsReporter.sendLogEvent(this, "Private Number",
                    "\u79c1\u5bc6\u53f7\u7801\u2014\u53f7\u7801\u4ecb\u7ecd\u70b9\u51fb\u7ee7\u7eed(\u591a\u56fd)",
                    countryCode + "",
                    0L);

            trackCountrySelection();

            // The direct-buy lock is used only with enabledSecond on and a code other than 44, and
            // only until the direct-buy alert has been shown. The progress shown here is closed
            // when numberReceiver gets the reply.
            if (SwitchConfig.getInstance().enabledSecond && 44 != countryCode) {
                if (!TrialNumberManager.getInstance().isDirectBuyAlertShown()) {
                    showDialog();
                    CommonRestCall.randomLockPhoneNumberForDirectBuy(countryCode);
                } else {
                    openMultiCountrySelect(countryCode);
                }

            } else {
                //跳转到选择号码流程
                Intent intent = new Intent(this, PrivateMultiCountrySelectNumberActivity.class);
                intent.putExtra("country_code", countryCode);
                startActivity(intent);
            }
        }
    }

    /**
     * Updates the header icon and text and sets countryCode. China (86) and Mexico (52) are
     * replaced with the US entry at index 0, and a recommend dialog is shown. Example: code 86
     * shows the US name followed by "(+" plus countryCodes[0] and ")", with countryCode set to 1.
     */
    public final void applySelectedCountry(int countryIcon, int countryName, int code, int countryCodeIndex) {
        if (code == usCountryCode) {
            this.countryCode = usCountryCode;
        } else if (chinaCountryCode == code || mexicoCountryCode == code) {
            //do not support China/Mexico
            countryIcon = PrivateMultiCountryListActivity.countryIconIds[0];
            countryName = R.string.Key_6401_US;
            countryCodeIndex = 0;
            this.countryCode = usCountryCode;
            PremiumDialogs.showRecommendDialog(PrivateGetAPhoneNumberActivity.this);
        } else {
            this.countryCode = code;
        }

        this.countryIcon.setImageDrawable(getResources().getDrawable(countryIcon));
        this.countryName.setText(getResources().getString(countryName) + "(+" + PrivateMultiCountryListActivity.countryCodes[countryCodeIndex] + ")");
    }

    public final void openMultiCountrySelect(int countryCode) {
        Intent intent = new Intent(this, PrivateMultiCountrySelectNumberNewFlowActivity.class);
        intent.putExtra("country_code", countryCode);
        startActivity(intent);
    }

    public final void trackCountrySelection() {
        // total event
        DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_country_total");
        switch (countryCode) {
            case 43:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_austria");
                break;
            case 48:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_poland");
                break;
            case 44:
                PurchaseTracker.recordSecondaryPurchase("select_country_united_kingdom", "uk");
                break;
            case 33:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_france");
                break;
            case 46:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_sweden");
                break;
            case 60:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_malaysia");
                break;
            case 45:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_denmark");
                break;
            case 32:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_belgium");
                break;
            case 61:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_australia");
                break;
            case 31:
                DtAnalytics.trackEventNoLabel("purchase_number", "select_country_netherlands");
                break;
            default:
                break;
        }
    }

    /**
     * Static accessors let the anonymous numberReceiver reach the outer activity's state and
     * navigation by passing the activity explicitly.
     */
    public static int getCountryCode(PrivateGetAPhoneNumberActivity activity) {
        return activity.countryCode;
    }

    public static void openSelectNumber(PrivateGetAPhoneNumberActivity activity, int countryCode) {
        activity.openMultiCountrySelect(countryCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Payment result: the progress is kept only when the result is RESULT_OK and "is_paypal"
        // is true. Any other outcome, including a cancel, closes it.
        if (requestCode == 4) {
            if (!(resultCode == RESULT_OK && data.getBooleanExtra("is_paypal", false))) {
                resetPendingState();
            }
        } else if (requestCode == 1) {
            // Request code 1 returns "selectIndex", "icon", "name" and "code" extras, each -1 when
            // absent. Only an OK result is applied.
            if (resultCode == RESULT_OK) {
                int countryCodeIndex = data.getIntExtra("selectIndex", -1);
                int countryIcon = data.getIntExtra("icon", -1);
                int countryName = data.getIntExtra("name", -1);
                int code = data.getIntExtra("code", -1);
                applySelectedCountry(countryIcon, countryName, code, countryCodeIndex);
                // China and Mexico stop here because applySelectedCountry already switched to the
                // US and showed the recommend dialog.
                if (code != chinaCountryCode && code != mexicoCountryCode) {
                    selectCountry();
                }
            }
        }
    }

    /**
     * One-button dialog with a network error title and message; tapping OK does nothing further.
     */
    public final void showNetworkError() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.net_error_title);
        dialog.setMessage(R.string.net_error2);
        dialog.setSingleButton(R.string.ok, null);
        dialog.show();
    }

    /** Closes the progress left from a number request or a payment that did not go through. */
    public final void resetPendingState() {
        hideDialog();
    }
}
