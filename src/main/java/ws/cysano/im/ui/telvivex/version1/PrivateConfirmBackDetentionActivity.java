/*
 * Keeps the user on a number purchase they are backing out of: shows the package price from Play
 * billing and, on continue, locks the number and hands the rest of the order to a broadcast
 * receiver. onCreate sets up a transparent status bar, binds the views and reads the CodeBean,
 * package id and price from the intent. It then registers the receiver and starts the first
 * billing query. skuObserver calls initBilling again, up to the loadCount limit, until a SKU
 * matching the lowercased package id appears, then fills the button label and subscription text
 * with the store price. Back and give-up both go to MainActivity.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;

import app.analytics.DtAnalytics;
import app.telvivex.db.TelviVexTableOperation;
import app.plan.PurchaseHelper;
import app.billing.android.AndroidPaySubsManager;
import app.plan.number.PackageGroupManager;
import app.billing3.CallingPlan;
import app.ui.billing.BillingViewModel;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

/**
 * Detention page shown when the user backs out of the number purchase.
 */
public class PrivateConfirmBackDetentionActivity extends BasePrivateActivity implements View.OnClickListener {
    // receive number
    public InitPhoneNumberDataAfterBuyReceiver receiver = new InitPhoneNumberDataAfterBuyReceiver(this);

    public ArrayList<String> syncPrefixNumbers = new ArrayList<String>();

    public TextView titleTV;
    public TextView giveUpTV;
    public TextView bl_subs_info_tv;
    public Button btnContinue;

    public CodeBean codeBean;
    /**
     * Read from the intent; when true, initServices swaps the page title.
     */
    public boolean isMc;

    /**
     * Assumed non-null: it is lowercased for every SKU lookup and passed to isTrialPackage several
     * times.
     */
    public String packageId;
    public String packagePrice;
    public BillingViewModel skuViewModel;
    public BillingClientLifecycle billingLifecycle;

    /**
     * Set once the matching SKU is found; it is written here but never read in this class.
     */
    public boolean skuLoaded = false;
    /**
     * Counts billing attempts. With the post-increment check, calls that see 1, 2 and 3 proceed
     * and the call that sees 4 returns, so at most three observations are made.
     */
    public int loadCount = 1;

    /**
     * Empty until the SKU arrives; the button label and subscription text are first drawn with
     * this empty price and redrawn in updatePriceFromSku.
     */
    public String price = "";
    /**
     * Left empty here and passed unchanged to buildSubsInfo with discountText.
     */
    public String promoText = "";
    public String discountText = "";

    private void registerTelviVexReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
        intentFilter.addAction("ws.cysano.im.model.constant.BIND_PHONE_NUMBER");
        registerReceiver(receiver, intentFilter);
    }

    public final void initServices() {
        codeBean = getIntent().getParcelableExtra("code_bean");

        isMc = getIntent().getBooleanExtra("isMc", false);

        packageId = getIntent().getStringExtra("packageId");
        packagePrice = getIntent().getStringExtra("packagePrice");

        // The title is bound here rather than in initViews, next to the isMc check that may change
        // it.
        titleTV = (TextView)findViewById(R.id.detention_title);

        if (isMc) {
            titleTV.setText(getResources().getText(R.string.Key_6120_private_phone_number));
        }

        // Draws the button before any store price is known; btnContinue must already be bound,
        // which is why initViews runs before initServices.
        updateDetentionText("");

        // ADP free trial: DAU-App:guide_process:adpromote_ft_keepView
        adpFreeTrialStatistic(AndroidPaySubsManager.isTrialPackage(packageId));
    }

    public final void lockAndPay() {
        // Without a chosen number there is nothing to lock, so the tap does nothing and no dialog
        // appears.
        if (codeBean == null)
            return;

        showDialog();

        // Trial status comes from the package id and goes to both the receiver and the lock
        // request.
        boolean isFreetrial = AndroidPaySubsManager.isTrialPackage(packageId);
        String accountId = TelviVexTableOperation.generateDisplayName();
        boolean notVIP = TelviVexTableOperation.isVip() ? false : true;
        receiver.setShowSubsBuyAgain(false);
        // Tag 33 here matches the pendingBuyTag written below, so the receiver and the static slot
        // agree on the purchase kind.
        receiver.initFromExistingNumber(codeBean, codeBean.formatLocalNumber(), accountId, notVIP,
                33,
                isFreetrial, false);

        // initialize the pending IAP info
        InitPhoneNumberDataAfterBuyReceiver.pendingBuyTag = 33;
        // Gives the receiver the package id and price from the intent for the later order steps.
        receiver.setOrderInfo(packageId, packagePrice);

        // lock the number now
        try {
            // If building or sending the lock request throws, the error is logged and the progress
            // dialog closed here.
            CommonRestCall.lockNumber(codeBean.phoneNumber, String.valueOf(codeBean.countryCode), String.valueOf(codeBean.providerId), isFreetrial);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logError("PrivateConfirmBackDetentionActivity", ex.getMessage());
            dismissDialog();
        }

        showNetworkErrorDialog();
    }

    /**
     * Small-text line built from the key_bl_ft_prefix_desc format, filled with the price label for
     * the given plan code and price.
     */
    public final SpannableStringBuilder buildPrefixText(String planCode, String price) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String text1 = getString(R.string.key_bl_ft_prefix_desc,
                CallingPlan.getBlPriceLabel(planCode, price));

        sb.append(styleSmallText(text1));
        return sb;
    }

    public final void initViews() {
        // Passing 0 clears the background of the terms block.
        findViewById(R.id.subs_terms_desc_ll).setBackgroundResource(0);

        giveUpTV = (TextView)findViewById(R.id.give_up_tv);
        // add under line style
        giveUpTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        giveUpTV.getPaint().setAntiAlias(true);
        giveUpTV.setOnClickListener(this);

        setupDiscountView();

        bl_subs_info_tv = (TextView)findViewById(R.id.bl_subs_info_tv);

        btnContinue = (Button)findViewById(R.id.btn_continue);
    }

    /**
     * Each call raises loadCount; see the field for how that limits the retries to three.
     */
    public final void initBilling() {
        // 3 attempts
        if (loadCount++ > 3) {
            return;
        }

        // ViewModelProvider returns the same BillingViewModel for this activity on every retry, so
        // SKU data is not lost between attempts.
        skuViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        billingLifecycle = ((KexinApp)getApplication()).getBillingLifecycle();

        // Hooks skuObserver to the purchase query; each later call adds another observation until
        // the limit.
        PurchaseHelper.observePurchaseQuery(this, skuObserver, skuViewModel, billingLifecycle);
    }

    public Observer<Boolean> skuObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean ready) {
            if (ready) {
                // If ready, display the registered information.
                if (skuViewModel.findSkuDetails(packageId.toLowerCase()) != null) {
                    skuLoaded = true;
                    updatePriceFromSku();
                    // stop observing
                    billingLifecycle.queryDone.removeObservers(PrivateConfirmBackDetentionActivity.this);
                } else {
                    // The query finished but without this package, so another attempt is made,
                    // bounded by loadCount.
                    initBilling();
                }
            } else {
                // If not ready, retry loading the skuDetails.
                initBilling();
            }
        }
    };

    public final void updatePriceFromSku() {
        // Guard for a call made before initBilling has created the view model.
        if (skuViewModel != null) {
            SkuDetails skuDetails = skuViewModel.findSkuDetails(packageId.toLowerCase());
            if (skuDetails != null) {
                // after having data and skuDetails, display it
                price = skuDetails.getPrice();
                updateDetentionText(price);
                updateSubsInfo();
            }
        }
    }

    /**
     * Two-line button label: the privacy line, then either the trial prefix text or the plain
     * price label, both at the small text size. At first the price is "", and after loading it is
     * the SKU price string.
     */
    public final void updateDetentionText(String price) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(getString(R.string.key_bl_protect_privacy) + "\n");
        if (AndroidPaySubsManager.isTrialPackage(packageId)) {
            contents.append(buildPrefixText(packageId, price));
        } else {
            contents.append(styleSmallText(CallingPlan.getBlPriceLabel(packageId, price)));
        }
        btnContinue.setText(contents);
    }

    public final void adpFreeTrialStatistic(boolean isTrialPlan) {
        if(isTrialPlan) {
            DtAnalytics.trackEventNoLabel("guide_process", "adpromote_ft_keepView");
        }
    }

    public final void setupDiscountView() {
    }

    /**
     * Called both from onCreate and after the SKU loads; the null check covers a layout without
     * this view.
     */
    public final void updateSubsInfo() {
        if (bl_subs_info_tv != null) {
            String message = CallingPlan.buildSubsInfo(packageId, "", "", price, promoText,
                    discountText);
            bl_subs_info_tv.setText(message);
        }
    }

    /**
     * Applies only the 12-size span to the whole string, so the price lines read smaller than the
     * first line of the button.
     */
    public final SpannableString styleSmallText(String string) {
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new AbsoluteSizeSpan(
                getResources().getDimensionPixelSize(R.dimen.text_size_12)), 0, string.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    @Override
    public void onClick(View view) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            // Title-bar back logs the backAction event, then replaces this page with MainActivity.
            case R.id.common_title_back_rl:
                // ADP free trial: DAU-App:guide_process:adpromote_ft_backAction
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_ft_backAction");

                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            case R.id.btn_continue:
                lockAndPay();
                break;
            // Give-up logs two events, the trial keep-view give-up and the grouped give_up
            // purchase event, then goes to MainActivity.
            case R.id.give_up_tv:
                // ADP free trial: DAU-App:guide_process:adpromote_ft_keepView_giveupAction
                DtAnalytics.trackEventNoLabel("guide_process", "adpromote_ft_keepView_giveupAction");
                // purchase tracking -- exit event
                DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("give_up"));
                Intent mainIntent2 = new Intent(this, MainActivity.class);
                startActivity(mainIntent2);
                finish();
                break;
            case R.id.termsofservice_textview:
                // Terms and privacy links here open through TelviVexUtil.openUrl rather than
                // WebViewActivity.
                TelviVexUtil.openUrl("https://www.numberapp.example/terms", this);
                break;
            case R.id.privacypolicy_textview:
                TelviVexUtil.openUrl("https://www.numberapp.example/PrivacyPolicy", this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request a screen without a title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, so older
        // devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A translucent-status window ignores setStatusBarColor, so the flag is cleared before
            // the transparent color is set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = getWindow().getDecorView();
            // View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE = 1280
            decorView.setSystemUiVisibility(1280);
            // transparent status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Inflated after requestWindowFeature, which the platform only accepts before any content
        // is set.
        setContentView(R.layout.bl_phone_detention);

        // initialize sub views
        initViews();

        // Initialize value of the receiver
        initServices();

        // Registered before the user can tap continue, so lock and order broadcasts caused by
        // lockAndPay are caught.
        registerTelviVexReceiver();

        // Shows the subscription text with the still-empty price until billing data arrives.
        updateSubsInfo();
        // First billing attempt; loadCount goes from 1 to 2.
        initBilling();

        // purchase tracking -- purchase place
        DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("privacy_view"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches registerTelviVexReceiver in onCreate.
        unregisterReceiver(receiver);
    }

}
