/*
 * Shows the user's current cloud vault plan next to a chosen plan and lets them buy the chosen
 * one, either as a refill of the same plan or as an upgrade. onCreate reads both product IDs from
 * the launching intent and fills the current and future panels from StorageQuota and string
 * resources. It also registers a receiver that may supply a credit card discount. The buy button
 * passes a debounce and a verified-number check, then either requests an in-app receipt through
 * Jucore or opens AndroidPayMainActivity after a payment-choice dialog. A successful pay result
 * redraws both panels and, once CloudPackageStore holds the new product ID, shows a success dialog
 * whose OK returns RESULT_OK with that ID.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.backup.db.CloudPackageStore;
import app.analytics.AnalyticsReporter;
import app.plan.PlanMapper;
import app.cloud.quota.StorageQuota;
import app.ui.dialog.MessageDialog;
import app.util.TextUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.AppInstallUtil;
import app.consent.ConsentHelper;
import app.session.UserSession;
import app.tips.model.TipRecord;
import app.tips.model.CouponManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class CloudPackageRefillUpgradeNewActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String logTag = "CloudPackageRefillUpgradeNewActivity";
    public Button buyButton;
    public TextView currentNameText;
    public TextView currentSpaceText;
    public TextView currentExpiryText;
    public TextView futureNameText;
    public TextView futureSpaceText;
    public TextView futureExpiryText;
    public ImageView currentIcon;
    public ImageView futureIcon;
    public TextView titleText;
    public TextView upgradeContentText;
    public RelativeLayout upgradeContent;

    /**
     * productId is the plan already owned and upgradeProductId the plan being bought; both come
     * from intent extras and stay empty strings when the extras are absent.
     */
    public String productId = "";
    public String upgradeProductId = "";
    public String lastProductId = "";

    public MyClientInstCallback clientCallback;
    public final int REQUEST_REFILL = 101;

    /**
     * Request code for AndroidPayMainActivity, launched by startPayActivity; onActivityResult
     * refreshes the screen for it on RESULT_OK.
     */
    public final int REQUEST_PAY = 102;

    /**
     * True when both product IDs are equal. It decides the title, the future space colour, how
     * expiry is computed, whether the upgrade hint shows and which success text is used.
     */
    public boolean isRefill;
    /**
     * Second comma-separated field of the chosen plan's tag resource, set by the set*PlanTags
     * methods; it stays empty if no plan suffix matched, and startPayActivity then does nothing.
     */
    public String price = "";
    /**
     * Set to 1 just before the receipt request and to 5 just before the pay screen opens.
     */
    public int payState = 0; // pay state
    /**
     * Expiry info for the future plan, filled once by loadVaultInfo and reused until the activity
     * is recreated.
     */
    public StorageQuota.ExpiryStatus vaultInfo = null;
    /**
     * Stays null until a discount broadcast with errCode 0 arrives; it is passed as is to the
     * payment-choice dialog.
     */
    public TipRecord creditCardDiscount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_plan_refill_upgrade_new);
        // Views must be bound before initServices, because that method writes into titleText and
        // the panel text views.
        initViews();
        initServices();
        // This runs even when initServices has already called finish, so the unregisterReceiver
        // call in onDestroy always has a matching registration.
        registerDiscountReceiver();
        new CouponManager().requestCoupons();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every destroy resets these two shared session flags to false, whatever the purchase
        // outcome.
        UserSession.getInstance().isWifiOnly = false;
        UserSession.getInstance().isFirstRun = false;

        unregisterReceiver(discountReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void registerDiscountReceiver() {
        // Only broadcasts with this exact action reach discountReceiver; onReceive checks the
        // action again before it reads any extras.
        final IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        registerReceiver(discountReceiver, filter);
    }

    public final void initViews() {
        currentIcon = (ImageView) findViewById(R.id.cloud_plan_now_icon_iv);
        currentNameText = (TextView) findViewById(R.id.cloud_plan_now_name);
        currentSpaceText = (TextView) findViewById(R.id.cloud_plan_now_space);
        currentExpiryText = (TextView) findViewById(R.id.cloud_plan_now_expiration);
        futureIcon = (ImageView) findViewById(R.id.cloud_plan_future_icon_iv);
        futureNameText = (TextView) findViewById(R.id.cloud_plan_future_name);
        futureSpaceText = (TextView) findViewById(R.id.cloud_plan_future_space);
        futureExpiryText = (TextView) findViewById(R.id.cloud_plan_future_expiration);
        titleText = (TextView) findViewById(R.id.common_title_tv);
        // The refill title is the default here; initServices replaces it with the upgrade title
        // when the two IDs differ.
        titleText.setText(R.string.Key_6556_refill_online_vault);
        buyButton = (Button) findViewById(R.id.cloud_plan_refill_upgrade_buy);
        upgradeContent = (RelativeLayout) findViewById(R.id.cloud_plan_upgrade_new_content);
        upgradeContentText = (TextView) findViewById(R.id.cloud_plan_upgrade_new_content_c);
    }

    public final void initServices() {
        // productId indicates the plans we currently have
        if (getIntent().getStringExtra("productId") != null) {
            productId = getIntent().getStringExtra("productId");
        }

        if (getIntent().getStringExtra("cloud_upgrade_productId") != null) {
            upgradeProductId = getIntent().getStringExtra("cloud_upgrade_productId");
        }

        // check if the value we got is valid
        if (TextUtil.isEmpty(upgradeProductId) || TextUtil.isEmpty(productId)) {
            finish();
            return;
        }

        // The same ID means buying the owned plan again, a refill; any other pair, such as BASIC
        // to PREMIUM, is an upgrade.
        if (productId.equals(upgradeProductId)) {
            isRefill = true;
            titleText.setText(R.string.Key_6556_refill_online_vault);
        } else {
            isRefill = false;
            titleText.setText(R.string.Key_6230_upgrade_online_vault);
        }

        // isRefill has to be set before these calls, because updateFuturePlan reads it for the
        // colour, the expiry source and the hint.
        updateCurrentPlan(productId);
        updateFuturePlan(productId, upgradeProductId);

        clientCallback = new MyClientInstCallback(this);
    }

    public final void updateCurrentPlan(String productId) {
        // Matching is by suffix, so an ID with a prefix in front of, for example,
        // CM_AND_IAP_STANDARD_VAULT still gets the standard name. An unmatched ID leaves the name
        // text as laid out.
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            currentNameText.setText(R.string.Key_6609_product_1g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            currentNameText.setText(R.string.Key_6219_standard_plan);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            currentNameText.setText(R.string.Key_6610_product_4g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            currentNameText.setText(R.string.Key_6611_product_16g_online_vault);
        }

        // Space left and expiry in this panel come from the quota's current state, not from
        // productId.
        StorageQuota quota = new StorageQuota();
        String spaceUsed = quota.formatCurrentSpaceLeft(CloudPackageRefillUpgradeNewActivity.this);
        currentSpaceText.setText(getString(R.string.Key_6343_vault_space_left, spaceUsed));

        StorageQuota.ExpiryStatus status = quota.getExpiryStatus();
        // An expired status selects Key_6557 and any other status selects Key_6562; both are
        // formatted with daysLeft.
        if (status.expired) {
            currentExpiryText.setText(getString(R.string.Key_6557_expired, status.daysLeft));
        } else {
            currentExpiryText.setText(getString(R.string.Key_6562_expired_in, status.daysLeft));
        }
    }

    public final void updateFuturePlan(String productId, String upgradeProductId) {
        // Each branch also sets the buy button label and price. With no match, price stays empty,
        // so the pay-screen path cannot start.
        if (upgradeProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            setBasicPlanTags();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            setStandardPlanTags();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            setPremiumPlanTags();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            setSuperPlanTags();
        }

        StorageQuota quota = new StorageQuota();
        String spaceUsed = quota.formatSpaceLeftForVault(CloudPackageRefillUpgradeNewActivity.this,
                upgradeProductId);
        // Upgrades show the future space in red and refills in grey.
        if (!isRefill) {
            futureSpaceText.setTextColor(getResources().getColor(R.color.text_red));
        } else {
            futureSpaceText.setTextColor(getResources().getColor(R.color.color_aaaaaa));
        }
        futureSpaceText.setText(getString(R.string.Key_6343_vault_space_left, spaceUsed));

        // This must run before vaultInfo.expired is read, since vaultInfo starts null. After the
        // first call the cached value is reused, so a later refresh shows the same expiry.
        loadVaultInfo(quota, upgradeProductId);
        if (vaultInfo.expired) {
            futureExpiryText.setText(getString(R.string.Key_6557_expired, vaultInfo.daysLeft));
        } else {
            futureExpiryText.setText(getString(R.string.Key_6562_expired_in, vaultInfo.daysLeft));
        }

        showUpgradeHint(productId, upgradeProductId);
    }

    /**
     * When upgrading, shows which backup content the new plan adds over the current one.
     * 
     * @param productId
     * @param upgradeProductId
     */
    public final void showUpgradeHint(String productId, String upgradeProductId) {
        // Only upgrades change the hint section. From BASIC, a STANDARD target shows content2, and
        // a PREMIUM or SUPER target shows content2 and content3 on two lines. From STANDARD, a
        // PREMIUM or SUPER target shows content3. Any other target makes the section visible
        // without changing its text.
        if (!isRefill) {
            if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
                upgradeContent.setVisibility(View.VISIBLE);
                if (upgradeProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
                    upgradeContentText.setText(getString(R.string.Key_6228_backup_content2));
                } else if (upgradeProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")
                        || upgradeProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
                    upgradeContentText.setText(getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3));
                }
            } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
                upgradeContent.setVisibility(View.VISIBLE);
                if (upgradeProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")
                        || upgradeProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
                    upgradeContentText.setText(getString(R.string.Key_6229_backup_content3));
                }
            }
        }
    }

    /**
     * The value is computed only while vaultInfo is null. A refill uses getRemainingDays and an
     * upgrade uses getRemainingDaysAfterUpgrade for the target ID.
     */
    public final void loadVaultInfo(StorageQuota quota, String productId) {
        if (vaultInfo == null) {
            if (isRefill) {
                vaultInfo = quota.getRemainingDays();
            } else {
                vaultInfo = quota.getRemainingDaysAfterUpgrade(productId, CloudPackageRefillUpgradeNewActivity.this);
            }
        }
    }

    public final void setBasicPlanTags() {
        // The tag resource is split on commas. For example, a value "A,B" gives the label "<buy>
        // A" and the price "B". The resource must hold at least two fields, since tag[1] is read.
        String[] tag = getResources().getString(R.string.cloud_package_basic_tag).split(",");
        futureNameText.setText(R.string.Key_6609_product_1g_online_vault);
        String buyButtonText = getString(R.string.buy) + " " + tag[0];
        price = tag[1];
        buyButton.setText(buyButtonText);
    }

    public final void setPremiumPlanTags() {
        // Same split as setBasicPlanTags, using the premium tag resource.
        String[] tag = getResources().getString(R.string.cloud_package_premium_tag).split(",");
        futureNameText.setText(R.string.Key_6610_product_4g_online_vault);
        String buyButtonText = getString(R.string.buy) + " " + tag[0];
        price = tag[1];
        buyButton.setText(buyButtonText);
    }

    public final void setStandardPlanTags() {
        // Same split as setBasicPlanTags, using the standard tag resource.
        String[] tag = getResources().getString(R.string.cloud_package_standard_tag).split(",");
        futureNameText.setText(R.string.Key_6219_standard_plan);
        String buyButtonText = getString(R.string.buy) + " " + tag[0];
        price = tag[1];
        buyButton.setText(buyButtonText);
    }

    public final void setSuperPlanTags() {
        // Same split as setBasicPlanTags, using the super tag resource.
        String[] tag = getResources().getString(R.string.cloud_package_super_tag).split(",");
        futureNameText.setText(R.string.Key_6611_product_16g_online_vault);
        String buyButtonText = getString(R.string.buy) + " " + tag[0];
        price = tag[1];
        buyButton.setText(buyButtonText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes act only on RESULT_OK; the refill code also calls hideDialog before
        // refreshing.
        switch (requestCode) {
            case REQUEST_REFILL:
                if (resultCode == RESULT_OK) {
                    hideDialog();
                    refreshAfterResult();
                }
                break;
            case REQUEST_PAY:
                if (resultCode == RESULT_OK) {
                    refreshAfterResult();
                }
                break;
            default:
                break;
        }
    }

    public final void refreshAfterResult() {
        // Redraws both panels, then tries the success dialog for the target ID. That dialog
        // appears only if CloudPackageStore already holds the ID.
        updateCurrentPlan(productId);
        updateFuturePlan(productId, upgradeProductId);
        notifyPurchaseSucceeded(upgradeProductId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The analytics event is sent after super.onBackPressed, so it is also sent when the title
        // back row is tapped.
        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "click_back_btn", logTag, 0L);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            case R.id.cloud_plan_refill_upgrade_buy:
                // A tap is ignored while no target product ID is known.
                if (TextUtil.isEmpty(upgradeProductId)) {
                    return;
                }
                onBuyClicked(upgradeProductId);
                break;
            default:
                break;
        }
    }

    public final void onBuyClicked(String upgradeProductId) {
        // Repeated taps on the buy button within 4000 ms are dropped.
        if (ClickDebounce.isFastClickOnButton(4000L, R.id.cloud_plan_refill_upgrade_buy)) {
            return;
        }

        // Without a verified number the user sees a network error dialog and no purchase starts.
        if (!UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo(logTag, "kexin is not online");
            final MessageDialog dialog = new MessageDialog(CloudPackageRefillUpgradeNewActivity.this);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            return;
        }

        Logger.logInfo(logTag, "pay btn clicked!");
        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "click_buy_cloud_storage_"
                + upgradeProductId, null, 0L);

        // An in-app receipt is used when billing is supported or isKexinPackage is true, and basic
        // consent is not restricted. A restricted state or the private-call package shows the
        // choices with firstChoiceListener. Every other case uses thirdChoiceListener.
        if ((FileUtils.isInAppBillingSupported(this) || AppInstallUtil.isKexinPackage(this))
                && !ConsentHelper.isBasicRestricted()) {
            requestPurchase(upgradeProductId);
        } else if (AppInstallUtil.isPrivateCallPackage(this)
                || ConsentHelper.isBasicRestricted()) {
            // otherwise the user picks a payment method
            CouponManager.showPaymentChoices(this, creditCardDiscount, firstChoiceListener);
        } else {
            CouponManager.showPaymentChoices(this, creditCardDiscount, thirdChoiceListener);
        }
    }

    /**
     * Only choice index 0 opens the pay screen with the stored price; other choices do nothing
     * here.
     */
    public DialogInterface.OnClickListener firstChoiceListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                startPayActivity(price, upgradeProductId);
            }
        }
    };

    /**
     * Only choice index 2 opens the pay screen; other indexes are ignored.
     */
    public DialogInterface.OnClickListener thirdChoiceListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == 2) {
                startPayActivity(price, upgradeProductId);
            }
        }
    };

    /**
     * request Purchase IAP
     */
    public final void requestPurchase(String productId) {
        // An empty product ID starts nothing, so no dialog is shown and payState is unchanged.
        if (TextUtil.isEmpty(productId)) {
            return;
        }

        showDialog();
        payState = 1;
        // Each request carries a fresh 10-character random string from FileUtils.randomString.
        Jucore.getInstance().getClientInstance().GetNewProductReceipt(0L, 0, productId,
                FileUtils.randomString(10), 1L, "CN", 0, "");
    }

    /**
     * Starts the payment screen for the given plan.
     */
    public final void startPayActivity(String price, String productId) {
        // Both values are required. price is empty when no plan tag matched in updateFuturePlan.
        if (TextUtil.isEmpty(price) || TextUtil.isEmpty(productId)) {
            return;
        }

        payState = 5;
        Intent payIntent = new Intent(this, AndroidPayMainActivity.class);
        payIntent.putExtra("planId", productId); // vault productID
        // When the client reports build type 1, the amount sent is "0.01" instead of the tag
        // price.
        boolean isTest = Jucore.getInstance().getClientInstance().GetBuildType() == 1;
        if (isTest) {
            payIntent.putExtra("price", "0.01"); // amount
        } else {
            payIntent.putExtra("price", price); // amount
        }
        payIntent.putExtra("packageName", new PlanMapper().getVaultName(this, productId)); // packageName
        payIntent.putExtra("receiver_user_id", "");
        payIntent.putExtra("tag", 21);
        payIntent.putExtra("orderAction", "");
        // The result comes back to onActivityResult under REQUEST_PAY.
        startActivityForResult(payIntent, REQUEST_PAY);
    }

    public BroadcastReceiver discountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(action)) {
                // errCode defaults to -1 when absent, so only an explicit 0 replaces the stored
                // discount; any other code keeps the previous value.
                final int status = intent.getIntExtra("errCode", -1);
                if (status == 0) {
                    creditCardDiscount = (TipRecord) intent.getSerializableExtra("CreditCardDiscount");
                }
            }
        }
    };

    public final void showPurchaseSucceeded(String productId) {
        String currProductId = CloudPackageStore.getProductId(this);

        // Returns without a dialog unless the stored current product already equals productId,
        // meaning the purchase has been recorded.
        if (!productId.equals(currProductId)) {
            return;
        }

        if (isFinishing()) {
            return;
        }
        // Expiry info is loaded if still missing; if it is still null afterwards, no dialog is
        // shown.
        if (vaultInfo == null) {
            loadVaultInfo(new StorageQuota(), productId);
        }
        if (vaultInfo == null) {
            return;
        }

        String vaultName = new PlanMapper().getVaultName(this, productId);

        final MessageDialog dialog = new MessageDialog(CloudPackageRefillUpgradeNewActivity.this);
        // Both messages are formatted with the vault name from PlanMapper and the cached daysLeft.
        if (isRefill) {
            dialog.setTitle(R.string.Key_6581_refill_succeed);
            String msg = getString(R.string.Key_6561_refill_some_online_vault, vaultName,
                    vaultInfo.daysLeft);
            dialog.setMessageText(msg);
        } else {
            dialog.setTitle(R.string.Key_6337_purchase_succeed);
            String msg = getString(R.string.Key_6580_purchase_succeed2, vaultName,
                    vaultInfo.daysLeft);
            dialog.setMessageText(msg);
        }
        // The dialog can't be cancelled, so OK is the only way to leave it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setSingleButton(R.string.ok, new View.OnClickListener() {

            public void onClick(View v) {
                // Returns the purchased ID as the "productId" extra with RESULT_OK.
                // CloudPlanSubscribeActivity copies these extras into its own result under request
                // 101.
                Intent intent = new Intent();
                intent.putExtra("productId", upgradeProductId);
                CloudPackageRefillUpgradeNewActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
        dialog.show();
    }

    public final void notifyPurchaseSucceeded(String productId) {
        // Delegates to showPurchaseSucceeded, which checks the stored product before showing
        // anything.
        showPurchaseSucceeded(productId);
    }

}
