/*
 * Shows the user's current cloud plan with its remaining days and offers refill and upgrade
 * actions. The plan comes first from the "productId" extra, and the page is redrawn from
 * CloudPackageStore whenever a GET_PRIVATE_NUMBER_PACKAGE_DETAILS broadcast reports errCode 0.
 * Refill opens CloudPackageRefillUpgradeNewActivity with the same id as both current and target
 * plan; upgrade opens CloudPlanSubscribeActivity. Both use one request code, and a RESULT_OK from
 * either is forwarded to this activity's caller before this activity finishes.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup.db.CloudPackageStore;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 补充套餐
 */
public class CloudPackageRefillUpgradeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Id from the launching intent. The button handlers send this value on, and the receiver never
     * changes it.
     */
    private String productId = "";
    private TextView nameView;
    private TextView spaceExpirationView;
    private TextView priceView;
    private TextView contentDetailView;
    private ImageView iconView;
    private Button refillButton;
    private Button upgradeButton;

    /**
     * Shared by both launched activities, so onActivityResult handles their results identically.
     */
    private final int requestCodeUpgrade = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_plan_refill_upgrade);
        String strTitle = getString(R.string.Key_6245_plan_information);
        setCommonTitle(strTitle);

        // Views are bound before initFromIntent writes to them. The receiver is registered even
        // when initFromIntent has already finished the activity.
        bindViews();
        initFromIntent();
        registerPackageReceiver();
    }

    private BroadcastReceiver packageDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int errCode = -1;
            // Only a success code redraws. The id is read from CloudPackageStore, not from the
            // broadcast, so the page shows whatever plan is stored at that moment; only the views
            // change.
            if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    String productId = CloudPackageStore.getProductId(CloudPackageRefillUpgradeActivity.this);
                    showPlanByType(productId);
                    disableUpgradeForSuper(productId);
                }
            }
        }
    };

    private void disableUpgradeForSuper(String productId) {
        // This needs an exact match, unlike the suffix matching in showPlanByType. Nothing in this
        // class makes the button clickable again once it is disabled.
        if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            upgradeButton.setBackgroundResource(R.drawable.icon_large_white_on);
            upgradeButton.setClickable(false);
        }
    }

    /**
     * 根据不同套餐展示不同界面
     * */
    private void showPlanByType(String productId) {
        // Matching is by suffix; an id that ends with none of the four names leaves the layout's
        // default text.
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicPlan();
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardPlan();
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumPlan();
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperPlan();
        }
    }

    /**
     * 展示基本套餐
     * */
    private void showBasicPlan() {
        Resources res = getResources();
        String[] array = res.getString(R.string.cloud_package_basic_tag).split(",");
        nameView.setText(R.string.Key_6609_product_1g_online_vault);
        // Remaining days are end time minus now, both in seconds, integer-divided by 86400, plus
        // one, floored at 0. For example, 10 days and 1 hour ahead gives 867600 / 86400 = 10, so
        // 11 days; two days past gives -2 + 1 = -1, shown as 0.
        long day = (CloudPackageStore.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (day < 0) {
            day = 0;
        }

        String spaceExpirationText = getString(R.string.Key_6223_1g_space) + "\n"
                + getString(R.string.private_tab_valid) + ": " + day
                + getString(R.string.chat_days_s);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.Key_5025_purchase_call_plan_purchase) + array[0];
    }

    private void initFromIntent() {
        // A missing or empty id finishes the activity, since there is no plan to show.
        if (getIntent().getStringExtra("productId") == null) {
            finish();
            return;
        }

        productId = getIntent().getStringExtra("productId");
        if (TextUtil.isEmpty(productId)) {
            finish();
            return;
        }
        showPlanByType(productId);
        disableUpgradeForSuper(productId);
    }

    /**
     * 注册取得套餐详情
     */
    private void registerPackageReceiver() {
        IntentFilter connectFilter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        registerReceiver(packageDetailsReceiver, connectFilter);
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
        long day = (CloudPackageStore.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (day < 0) {
            day = 0;
        }
        String spaceExpirationText = getString(R.string.Key_6224_4g_space) + "\n"
                + getString(R.string.private_tab_valid) + ": " + day
                + getString(R.string.chat_days_s);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1) + "\n"
                + getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.Key_5025_purchase_call_plan_purchase) + array[0];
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
        long day = (CloudPackageStore.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (day < 0) {
            day = 0;
        }
        String spaceExpirationText = getString(R.string.Key_6224_4g_space) + "\n"
                + getString(R.string.private_tab_valid) + ": " + day
                + getString(R.string.chat_days_s);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1) + "\n"
                + getString(R.string.Key_6228_backup_content2);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.Key_5025_purchase_call_plan_purchase) + array[0];
    }

    /**
     * 展示超级套餐
     * */
    private void showSuperPlan() {
        // Same steps as the basic plan, using the super tag resource, the 16G space text and three
        // content lines.
        Resources res = getResources();
        String[] array = res.getString(R.string.cloud_package_super_tag).split(",");
        nameView.setText(R.string.Key_6611_product_16g_online_vault);
        long day = (CloudPackageStore.getEndTime(this) - System.currentTimeMillis() / 1000) / 60 / 60 / 24 + 1;
        if (day < 0) {
            day = 0;
        }
        String spaceExpirationText = getString(R.string.Key_6225_16g_space) + "\n"
                + getString(R.string.private_tab_valid) + ": " + day
                + getString(R.string.chat_days_s);
        spaceExpirationView.setText(spaceExpirationText);
        priceView.setText(array[0]);
        String contentText = getString(R.string.Key_6227_backup_content1) + "\n"
                + getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3);
        contentDetailView.setText(contentText);
        String buyText = getString(R.string.Key_5025_purchase_call_plan_purchase) + array[0];
    }

    private void bindViews() {
        nameView = (TextView) findViewById(R.id.package_name);
        spaceExpirationView = (TextView) findViewById(R.id.package_space_expiration);
        priceView = (TextView) findViewById(R.id.package_price);
        contentDetailView = (TextView) findViewById(R.id.package_content_detail);
        iconView = (ImageView) findViewById(R.id.package_icon_iv);

        refillButton = (Button) findViewById(R.id.package_refill);
        upgradeButton = (Button) findViewById(R.id.package_upgrade);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;

            case R.id.package_refill: {
                // The current plan is passed both as "productId" and as "cloud_upgrade_productId",
                // so the target plan is the one already held.
                Intent intent = new Intent(CloudPackageRefillUpgradeActivity.this,
                        CloudPackageRefillUpgradeNewActivity.class);
                intent.putExtra("productId", productId);
                intent.putExtra("cloud_upgrade_productId", productId);
                startActivityForResult(intent, requestCodeUpgrade);
                break;
            }

            case R.id.package_upgrade: {
                // Only the current plan id is passed; the target is chosen in the launched
                // activity.
                Intent intent = new Intent(CloudPackageRefillUpgradeActivity.this, CloudPlanSubscribeActivity.class);
                intent.putExtra("productId", productId);
                startActivityForResult(intent, requestCodeUpgrade);
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestCodeUpgrade:
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent();
                    // The returned extras are copied into a new result intent, so the caller
                    // receives them before this page closes.
                    i.putExtras(data);
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it lets destruction finish, with the stack trace printed.
            unregisterReceiver(packageDetailsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
