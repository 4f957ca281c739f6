/*
 * Shows one cloud storage plan, chosen by the "cloud_upgrade_productId" extra, and lets the user
 * buy it. onCreate binds views, reads the extras, fills in the plan text and price, registers a
 * receiver that may store a credit-card discount, and then asks CouponManager for coupons. A buy
 * click either requests a product receipt from the Jucore client or, under network or consent
 * conditions, shows payment choices that open AndroidPayMainActivity. When a started activity
 * returns RESULT_OK, the page redraws; if the stored current product now equals the plan on
 * screen, a success dialog returns that plan id to the caller.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.backup.db.CloudPackageStore;
import app.session.UserSession;
import app.plan.PlanMapper;
import app.consent.ConsentHelper;
import app.tips.model.CouponManager;
import app.tips.model.TipRecord;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

/**
 * 购买/升级云套餐前, 展示套餐信息
 */
public class CloudPackageInfoActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Used as the label of the back-button analytics event.
     */
    public static String TAG6 = CloudPackageInfoActivity.class.getSimpleName();
    /**
     * Product id from the "productId" extra, or "" when the extra is absent; it is replaced by the
     * stored current product after a requestCodeRefresh result.
     */
    private String productId = "";
    /**
     * Plan shown and bought. An empty value makes initServices finish the activity, so later
     * handlers can assume it is set while the page stays open.
     */
    private String upgradeProductId = "";
    private TextView nameView;
    private TextView spaceExpirationView;
    private TextView priceView;
    private TextView contentDetailView;
    private ImageView iconView;
    private Button buyButton;
    private MyClientInstCallback clientInstCallback;

    /**
     * Both request codes are matched in onActivityResult.
     */
    private final int requestCodeRefresh = 101;
    private final int requestCodePay = 102;

    private String placeholderText = "";
    /**
     * Payment price, taken from the second comma-separated field of the plan's tag resource by the
     * show*Plan methods. It stays "" for an unrecognised plan id, which makes startPayActivity
     * return without launching anything.
     */
    private String price = "";

    // product purchase state
    private int purchaseState = 0x00;

    /**
     * Discount delivered by discountReceiver. It is null until a broadcast with errCode 0 arrives,
     * and it is passed as is to CouponManager.showPaymentChoices.
     */
    private TipRecord creditCardDiscount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_plan_info);

        /*
         * title bar
		 */
        String strTitle = getString(R.string.Key_6245_plan_information);
        setCommonTitle(strTitle);

        // Views must be bound before initServices, because initServices writes to them and to
        // buyButton.
        bindViews();
        initServices();
        // Registration happens even when initServices has already called finish, so the unregister
        // in onDestroy always has a matching registration. The receiver is in place before the
        // coupon request is made.
        registerDiscountReceiver();
        CouponManager couponManager = new CouponManager();
        couponManager.requestCoupons();
    }

    private BroadcastReceiver discountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the credit-card discount action with errCode 0 changes state. Any other
            // errCode, or a missing one (which reads as -1), leaves the previous discount in
            // place.
            String action = intent.getAction();
            int errCode = -1;
            if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(action)) {
                errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    creditCardDiscount = (TipRecord) intent.getSerializableExtra("CreditCardDiscount");

                }
            }
        }
    };

    private void registerDiscountReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        registerReceiver(discountReceiver, filter);
    }

    /**
     * 初始化服务
     */
    private void initServices() {
        // Each extra is copied only when present, so a missing one keeps the "" default instead of
        // becoming null.
        if (getIntent().getStringExtra("productId") != null) {
            productId = getIntent().getStringExtra("productId");
        }

        if (getIntent().getStringExtra("cloud_upgrade_productId") != null) {
            upgradeProductId = getIntent().getStringExtra("cloud_upgrade_productId");
        }

        // Without a plan there is nothing to show or buy. finish() and the early return also skip
        // creating clientInstCallback.
        if (TextUtil.isEmpty(upgradeProductId)) {
            finish();
            return;
        }

        updateBuyButton(productId, upgradeProductId);
        showPlanDetails(productId, upgradeProductId);

        clientInstCallback = new MyClientInstCallback(this);
    }

    /**
     * 向服务器请求新产品收据
     */
    private void requestProductReceipt(String productId) {
        // An empty id returns before any dialog or state change.
        if (TextUtil.isEmpty(productId)) {
            return;
        }
        showDialog();
        // purchaseState is set to 1 here and to 5 when the payment activity is launched. Each
        // request carries a fresh 10-character string from FileUtils.randomString.
        purchaseState = 1;
        Jucore.getInstance().getClientInstance().GetNewProductReceipt(0L, 0, productId, FileUtils.randomString(10), 1L,
                "CN", 0, "");
    }

    /**
     * 启动第三方支付; price or planId null 不启动
     */
    private void startPayActivity(String price, String planId) {
        // Both values must be non-empty. For example, price is "" when showPlanDetails matched no
        // plan, so nothing is launched and purchaseState keeps its value.
        if (TextUtil.isEmpty(price) || TextUtil.isEmpty(planId))
            return;
        purchaseState = 5;
        Intent intent = new Intent(CloudPackageInfoActivity.this, AndroidPayMainActivity.class);
        intent.putExtra("planId", planId);
        // When GetBuildType() returns 0x01, the fixed price "0.01" is sent instead of the plan
        // price.
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 0x01) {
            intent.putExtra("price", "0.01");
        } else {
            intent.putExtra("price", price);
        }
        // The display name comes from PlanMapper for the plan id; receiver_user_id and orderAction
        // are sent empty, and tag is 21.
        intent.putExtra("packageName", new PlanMapper().getVaultName(CloudPackageInfoActivity.this, planId));
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 21);
        intent.putExtra("orderAction", "");
        // The result comes back in onActivityResult under requestCodePay, where RESULT_OK triggers
        // refreshPlan.
        startActivityForResult(intent, requestCodePay);
    }

    private void onBuyClicked(final String productId) {
        // Clicks on the buy button within 4000 ms of the previous one are ignored.
        if (ClickDebounce.isFastClickOnButton(4000L, R.id.package_buy))
            return;
        // Without a verified number, the user gets the network error dialog instead of a purchase.
        if (UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo("CloudPackageInfoActivity", "pay btn clicked!");
            AnalyticsReporter.sendLogEvent(CloudPackageInfoActivity.this, "Cloud Storage", "click_buy_cloud_storage_"
                    + productId, null, 0L);
            // Because && binds tighter than ||, this reads as (no network and not isKexinPackage)
            // or isBasicRestricted. For example, no network with isKexinPackage false shows the
            // choice dialog; network up with no restriction falls through to the receipt request.
            if (!FileUtils.isNetworkConnected(this) && !AppInstallUtil.isKexinPackage(CloudPackageInfoActivity.this)
                    || ConsentHelper.isBasicRestricted()) {
                // The two listeners react to different items: firstOptionListener to index 0 and
                // thirdOptionListener to index 2. Any other choice does nothing.
                if (AppInstallUtil.isPrivateCallPackage(CloudPackageInfoActivity.this)
                        || ConsentHelper.isBasicRestricted()) {
                    CouponManager.showPaymentChoices(CloudPackageInfoActivity.this, creditCardDiscount,
                            firstOptionListener);
                } else {
                    CouponManager.showPaymentChoices(CloudPackageInfoActivity.this, creditCardDiscount,
                            thirdOptionListener);
                }
                return;
            }
            requestProductReceipt(productId);
        } else {
            Logger.logInfo("CloudPackageInfoActivity", "kexin is not online");
            MessageDialog messageDialog = new MessageDialog(CloudPackageInfoActivity.this);
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setSingleButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    /**
     * Starts payment only for the item at index 2, using the price set by the show*Plan method and
     * the plan on screen.
     */
    private DialogInterface.OnClickListener thirdOptionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 2) {
                startPayActivity(CloudPackageInfoActivity.this.price, upgradeProductId);
            }
        }
    };

    /**
     * Same as thirdOptionListener, but for the item at index 0.
     */
    private DialogInterface.OnClickListener firstOptionListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                startPayActivity(CloudPackageInfoActivity.this.price, upgradeProductId);
            }
        }
    };

    /**
     * Hides the buy button when the plan on screen equals the product id stored in
     * CloudPackageStore, meaning it is already owned; otherwise the button is shown.
     */
    private void updateBuyButton(String productId, String upgradeProductId) {
        if (TextUtil.isEmpty(upgradeProductId))
            return;
        String currentProductId = CloudPackageStore.getProductId(CloudPackageInfoActivity.this);
        // 当前拥有
        if (upgradeProductId.equals(currentProductId)) {
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 展示当前套餐信息
     */
    private void showPlanDetails(String productId, String upgradeProductId) {
        // Matching is by suffix, so any prefix before a name such as "CM_AND_IAP_BASIC_VAULT"
        // still selects that plan. An id matching none leaves the layout's default text and the
        // price field unchanged.
        if (TextUtil.isEmpty(upgradeProductId)) {
            upgradeProductId = "";
        }
        // 升级套餐
        if (upgradeProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperPlan();
        }
    }

    /**
     * 展示基本套餐
     */
    private void showBasicPlan() {
        // Field 0 of the tag resource is shown in priceView and after the buy text plus a space;
        // field 1 becomes price. The resource therefore needs at least two comma-separated fields,
        // otherwise reading index 1 throws.
        Resources res = getResources();
        String[] array = res.getString(R.string.cloud_package_basic_tag).split(",");
        nameView.setText(R.string.Key_6609_product_1g_online_vault);
        String spaceExpirationText = getString(R.string.Key_6223_1g_space) + "\n"
                + getString(R.string.Key_6334_expiration_365, 365);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.buy) + " " + array[0];
        price = array[1];
        buyButton.setText(buyText);
    }

    /**
     * 展示标准套餐
     * */
    private void showStandardPlan() {
        // Same steps as the basic plan, using the standard tag resource, the 4G space text and two
        // content lines.
        Resources res = getResources();
        String[] array = res.getString(R.string.cloud_package_standard_tag).split(",");
        nameView.setText(R.string.Key_6219_standard_plan);
        String spaceExpirationText = getString(R.string.Key_6224_4g_space) + "\n"
                + getString(R.string.Key_6334_expiration_365, 365);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1) + "\n"
                + getString(R.string.Key_6228_backup_content2);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.buy) + " " + array[0];
        price = array[1];
        buyButton.setText(buyText);
    }

    /**
     * 展示高级套餐
     * */
    private void showPremiumPlan() {
        // Same steps as the basic plan, using the premium tag resource, the 4G space text and
        // three content lines.
        Resources res = getResources();
        String[] array = res.getString(R.string.cloud_package_premium_tag).split(",");
        nameView.setText(R.string.Key_6610_product_4g_online_vault);
        String spaceExpirationText = getString(R.string.Key_6224_4g_space) + "\n"
                + getString(R.string.Key_6334_expiration_365, 365);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1) + "\n"
                + getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.buy) + " " + array[0];
        price = array[1];
        buyButton.setText(buyText);
    }

    /**
     * 展示超级套餐
     */
    private void showSuperPlan() {
        // Same steps as the basic plan, using the super tag resource, the 16G space text and three
        // content lines.
        Resources res = getResources();
        String[] array = res.getString(R.string.cloud_package_super_tag).split(",");
        nameView.setText(R.string.Key_6611_product_16g_online_vault);
        String spaceExpirationText = getString(R.string.Key_6225_16g_space) + "\n"
                + getString(R.string.Key_6334_expiration_365, 365);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1) + "\n"
                + getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.buy) + " " + array[0];
        price = array[1];
        buyButton.setText(buyText);
    }

    private void bindViews() {
        nameView = (TextView) findViewById(R.id.package_name);
        spaceExpirationView = (TextView) findViewById(R.id.package_space_expiration);
        priceView = (TextView) findViewById(R.id.package_price);
        contentDetailView = (TextView) findViewById(R.id.package_content_detail);
        iconView = (ImageView) findViewById(R.id.package_icon_iv);

        buyButton = (Button) findViewById(R.id.package_buy);
    }

    @Override
    public void onBackPressed() {
        // The analytics event tagged with TAG6 is sent after the default back handling.
        super.onBackPressed();
        AnalyticsReporter.sendLogEvent(CloudPackageInfoActivity.this, "Cloud Storage", "click_back_btn", TAG6, 0L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar back area goes through onBackPressed, so the analytics event is sent
            // here too.
            case R.id.common_title_back_rl:
                onBackPressed();
                break;

            case R.id.package_buy:
                // The purchase always uses upgradeProductId, the plan on screen, not productId.
                if (TextUtil.isEmpty(upgradeProductId))
                    return;

                onBuyClicked(upgradeProductId);
                break;

            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The stored current product is re-read before redrawing.
            case requestCodeRefresh:
                if (resultCode == RESULT_OK) {
                    this.refreshState();
                    refreshPlan();
                }
                break;
            case requestCodePay:
                // A successful payment redraws the page; the success dialog appears only if the
                // store already holds the new plan.
                if (resultCode == RESULT_OK) {
                    refreshPlan();
                }
                break;
        }
    }

    /** The plan may have changed meanwhile: the current product is read again. */
    private void refreshState() {
        productId = CloudPackageStore.getProductId(this);
    }

    /**
     * 返回刷新界面
     */
    private void refreshPlan() {
        // Text and price are drawn first, then button visibility, then the success check. A
        // matching stored product therefore hides the button and opens the dialog in the same
        // pass.
        showPlanDetails(productId, upgradeProductId);
        updateBuyButton(productId, upgradeProductId);
        handlePurchaseSuccess(upgradeProductId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the session's purchaseInProgress and couponsLoaded flags, then drops the receiver
        // registered in onCreate.
        UserSession.getInstance().purchaseInProgress = false;
        UserSession.getInstance().couponsLoaded = false;
        unregisterReceiver(discountReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 显示购买成功, 确认后结束Activity
     */
    private void showPurchaseSucceeded(String productId) {
        // Nothing is shown unless CloudPackageStore already reports this product as current. The
        // argument is never null here, because upgradeProductId starts as "" and is only ever
        // assigned a non-null extra.
        if (!productId.equals(CloudPackageStore.getProductId(this)))
            return;
        // No dialog is shown on an activity that is already finishing.
        if (!isFinishing()) {
            MessageDialog messageDialog = new MessageDialog(CloudPackageInfoActivity.this);
            messageDialog.setTitle(R.string.Key_6337_purchase_succeed);
            String productTxt = new PlanMapper().getVaultName(this, productId);
            String confirmText = getString(R.string.Key_6338_vault_purchase_succeed, productTxt);
            messageDialog.setMessageText(confirmText);
            // The dialog cannot be cancelled, so OK is the only way out. OK returns RESULT_OK with
            // the plan id under "productId" and closes the activity.
            messageDialog.setCancelable(false);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("productId", upgradeProductId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            messageDialog.show();
        }
    }

    /**
     * Single step from refreshPlan to the success dialog.
     */
    private void handlePurchaseSuccess(String productId) {
        showPurchaseSucceeded(productId);
    }
}
