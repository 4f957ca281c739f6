/*
 * Offers an upgrade from a trial plan, whose product id arrives as "ftProductId", to one of two
 * paid plans, and opens the purchase screen for the chosen one. initServices maps the trial id to
 * the two plan ids and binds their labels. initBillingClient then observes the billing query, and
 * once SKU details are found, loadSkuPrices rebinds the labels with store prices. A tap on either
 * button fills selectedPlanId and subsPlanId and opens AndroidPayMainActivity for a result. While
 * the screen is resumed, resultHandler receives CommonRestCallback messages, and one with what
 * 21000 and arg1 102 ends the screen with RESULT_OK.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.plan.PurchaseHelper;
import app.billing3.CallingPlan;
import app.ui.billing.BillingViewModel;
import app.util.ClickDebounce;
import app.util.TextUtil;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class PrivateTrialPackageUpgradeActivity extends BasePrivateActivity implements View.OnClickListener {
    public TextView bigUpgradeText, smallUpgradeText;
    public String smallPackageId, bigPackageId, ftProductId, subsPlanId;
    public LinearLayout termsLayout;
    /**
     * Created during activity construction, so it handles messages on the main thread.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 21000 && 102 == msg.arg1) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };
    // Subs
    public BillingViewModel billingViewModel;
    public ArrayList<String> pendingProductIds = new ArrayList<>();
    public BillingClientLifecycle billingLifecycle;
    public String selectedPlanId;
    public boolean hasPurchased = false;
    /**
     * Starts at 1 and is post-incremented in initBillingClient, so values 1, 2 and 3 pass and the
     * fourth call returns: three setups at most.
     */
    public int loadAttempts = 1;
    /**
     * These price strings stay empty until loadSkuPrices fills them from SKU details;
     * getBlPriceLabel receives them when the labels are bound.
     */
    public String smallPriceText = "";
    public String bigPriceText = "";
    public String otherPriceText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_trial_packge_upgrade);
        // findViews must run before initServices, which writes into the two text views.
        findViews();
        initServices();
        initBillingClient();
        DtAnalytics.trackLabeledEvent("purchase_number",
                "code_trial_window_show", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * initialize data
     */
    public final void initServices() {
        ftProductId = getIntent().getStringExtra("ftProductId");
        // For a top package the big upgrade button is hidden.
        if (CallingPlan.isTopPackage(ftProductId)) {
            bigUpgradeText.setVisibility(View.GONE);
        }
        bindSmallUpgradeText();
        bindBigUpgradeText();
        onSubsInit();
    }

    public final void onSubsInit() {
    }

    /**
     * Initialize billing
     */
    public final void initBillingClient() {
        // Each retry comes from skuObserver when the query is not ready or the SKU is missing;
        // after three setups the retries stop.
        if (loadAttempts++ > 3) {
            return;
        }
        // init ViewModel
        billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);

        billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();
        // Each attempt registers skuObserver again through the helper.
        PurchaseHelper.observePurchaseQuery(this, skuObserver, billingViewModel, billingLifecycle);
    }

    /**
     * skuDetails observer
     */
    public Observer<Boolean> skuObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(final Boolean isReady) {
            // bigPackageId is set in initServices, which onCreate calls before initBillingClient.
            // On success the observers are removed from queryDone for this activity so later query
            // results do not rerun this; otherwise a new setup is attempted.
            if (isReady && billingViewModel.findSkuDetails(bigPackageId.toLowerCase()) != null) {
                hasPurchased = true;
                loadSkuPrices();
                billingLifecycle.queryDone.removeObservers(PrivateTrialPackageUpgradeActivity.this);//Remove observers of this activity
            } else {
                initBillingClient();
            }
        }
    };

    /**
     * Bind small packet upgrades
     */
    public final void bindSmallUpgradeText() {
        // bigPackageId is derived here, so loadSkuPrices, setSelectedPlan and startPurchase rely
        // on this having run first.
        bigPackageId = CallingPlan.mapTrialToPaid(ftProductId);
        String smallUpgradeStr = CallingPlan.getBlPriceLabel(bigPackageId, bigPriceText);
        smallUpgradeText.setText(smallUpgradeStr);
    }

    /**
     * Bind big package upgrade to small package
     */
    public final void bindBigUpgradeText() {
        // When no next-group id exists, the big upgrade label keeps its layout text.
        smallPackageId = CallingPlan.mapToNextGroup(ftProductId);
        if (!TextUtil.isEmpty(smallPackageId)) {
            String bigUpgradeStr = CallingPlan.getBlPriceLabel(smallPackageId, smallPriceText);
            bigUpgradeText.setText(bigUpgradeStr);
        }
    }

    /**
     * find view
     */
    public final void findViews() {
        termsLayout = (LinearLayout) findViewById(R.id.subs_terms_desc_ll);
        termsLayout.findViewById(R.id.subs_terms_freetrial_desc_ll).setVisibility(View.GONE);
        smallUpgradeText = (TextView) findViewById(R.id.package_small_upgrade_tv);
        bigUpgradeText = (TextView) findViewById(R.id.package_big_upgrade_tv);

    }

    @Override
    public void onClick(View v) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.close_img:
                onBackPressed();
                break;
            case R.id.package_small_upgrade_tv:
                startPurchase(true);
                break;
            case R.id.package_big_upgrade_tv:
                startPurchase(false);
                break;
            case R.id.termsofservice_textview:
                intent = new Intent();
                //layout 0：ToS；1：PP
                intent.putExtra("type", "0");
                intent.setClass(PrivateTrialPackageUpgradeActivity.this, WebViewActivity.class);
                startActivity(intent);
                break;
            case R.id.privacypolicy_textview:
                intent = new Intent();
                //layout 0：ToS；1：PP
                intent.putExtra("type", "1");
                intent.setClass(PrivateTrialPackageUpgradeActivity.this, WebViewActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Start purchasing
     *
     * @param isLowest isLowest
     */
    public final void startPurchase(boolean isLowest) {
        String price = "";
        // true buys the bigPackageId plan from the small button; false buys the smallPackageId
        // plan from the big button.
        if (isLowest) {
            price = CallingPlan.getBlPrice(bigPackageId);
        } else {
            price = CallingPlan.getBlPrice(smallPackageId);
        }
        setSelectedPlan(isLowest);
        // Without a plan id nothing is bought and no dialog is shown.
        if (TextUtil.isEmpty(selectedPlanId)) {
            return;
        }

        showDialog();
        Intent intent;
        intent = new Intent(PrivateTrialPackageUpgradeActivity.this, AndroidPayMainActivity.class);
        intent.putExtra("planId", selectedPlanId);
        intent.putExtra("price", price);
        intent.putExtra("packageName", "");
        intent.putExtra("orderAction", "");
        intent.putExtra("tag", 34);
        intent.putExtra("is_renew", false);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("isSubs", true);
        intent.putExtra("subsPId", subsPlanId);
        intent.putExtra("oldPackage", ftProductId.toLowerCase());
        intent.putExtra("newPackage", selectedPlanId);
        intent.putExtra("upgradeSubsActivateCode", true);
        // Request code 4 is matched in onActivityResult, which decides whether to hide the dialog.
        startActivityForResult(intent, 4);
    }

    /**
     * set product id
     *
     * @param isLowest
     */
    public final void setSelectedPlan(boolean isLowest) {
        // An empty ftProductId leaves selectedPlanId as it was, null on the first call, so
        // startPurchase returns early.
        if (!TextUtil.isEmpty(ftProductId)) {
            if (isLowest) {
                selectedPlanId = bigPackageId;
                subsPlanId = bigPackageId;
            } else {
                selectedPlanId = smallPackageId;
                subsPlanId = smallPackageId;
            }
        }
    }

    /**
     * Dynamic Load Inventory Price
     */
    public final void loadSkuPrices() {
        // Retrieve SkuDetails
        if (null != billingViewModel) {
            SkuDetails bigPackageDetails = billingViewModel.findSkuDetails(bigPackageId.toLowerCase());
            if (bigPackageDetails != null) {
                // The store price replaces the empty text, and the label is rebound with it.
                bigPriceText = bigPackageDetails.getPrice();
                bindSmallUpgradeText();
            }
            SkuDetails smallPackageDetails = billingViewModel.findSkuDetails(smallPackageId.toLowerCase());
            if (smallPackageDetails != null) {
                smallPriceText = smallPackageDetails.getPrice();
                bindBigUpgradeText();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            // The dialog stays up only for an OK result whose data has is_paypal set to true.
            if (resultCode != RESULT_OK || data == null || !data.getBooleanExtra("is_paypal", false)) {
                hideDialog();
            }
            if (4 == requestCode && RESULT_OK == resultCode && data != null) {
                if (data.hasExtra("showSubsBuyAgainDialog")) {
                    data.getBooleanExtra(
                            "showSubsBuyAgainDialog", false);

                }

            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so CommonRestCallback posts to this screen's handler while it is in
        // front.
        CommonRestCallback.uiHandler = resultHandler;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
