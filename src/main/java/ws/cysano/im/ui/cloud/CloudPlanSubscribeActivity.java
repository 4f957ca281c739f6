/*
 * Lists the cloud vault plans the user can buy or upgrade to and opens the next purchase screen
 * for the tapped row. loadPlans reads the owned product ID from the intent and builds the list of
 * higher plans, which PlanAdapter renders with names and prices from string resources. A tap
 * passes the owned and chosen IDs to CloudPackageInfoActivity when nothing is owned, otherwise to
 * CloudPackageRefillUpgradeNewActivity, both under request code 101. When that screen returns
 * RESULT_OK, its extras are copied into this activity's result and the activity finishes.
 */
package ws.cysano.im.ui.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudPlanSubscribeActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public TextView titleText;
    public ListView planList;
    public TextView subscribeText;
    /**
     * An empty value means no vault is owned; otherwise it holds the owned product ID from the
     * intent extra.
     */
    public String productId = "";
    
    /**
     * Created in loadPlans; onItemClick maps row positions to product IDs through it.
     */
    public PlanAdapter planAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_plan_cubscribe);
        // initViews must run first because loadPlans writes into titleText and subscribeText; the
        // item click listener is bound last.
        initViews();
        loadPlans();
        bindItemClick();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initViews() {
        titleText = (TextView) findViewById(R.id.common_title_tv);
        titleText.setText(R.string.Key_6216_backup_restore);
        subscribeText = (TextView) findViewById(R.id.plan_subscribe_tv);
        planList = (ListView) findViewById(R.id.gv_package);
    }
    
    /**
     * bind item click event
     */
    public final void bindItemClick() {
        planList.setOnItemClickListener(this);
    }

    public final void loadPlans() {
        // productId indicates the plans we currently have
        if (getIntent().getStringExtra("productId") != null) {
            productId = getIntent().getStringExtra("productId");
        }

        List<String> productIdList = new ArrayList<String>();;
        // With nothing owned, BASIC, PREMIUM and SUPER are offered; STANDARD is not among them.
        if (TextUtil.isEmpty(productId)) {
            // no vault is bought
            productIdList.add("CM_AND_IAP_BASIC_VAULT");
            productIdList.add("CM_AND_IAP_PREMIUM_VAULT");
            productIdList.add("CM_AND_IAP_SUPER_VAULT");
        } else {
            // Owning any plan switches both texts to the upgrade wording, even for an ID the
            // branches below don't match.
            titleText.setText(R.string.Key_6230_upgrade_online_vault);
            subscribeText.setText(R.string.Key_6339_vault_upgrade);
            // Basic vault is bought
            if (productId.equals("CM_AND_IAP_BASIC_VAULT")) {
                productIdList.add("CM_AND_IAP_PREMIUM_VAULT");
                productIdList.add("CM_AND_IAP_SUPER_VAULT");
            } else if (productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
                productIdList.add("CM_AND_IAP_PREMIUM_VAULT");
                productIdList.add("CM_AND_IAP_SUPER_VAULT");
            } else if (productId.equals("CM_AND_IAP_PREMIUM_VAULT")) {
                productIdList.add("CM_AND_IAP_SUPER_VAULT");
            } else if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
                // SUPER has no higher plan, so the screen closes before an adapter is set.
                finish();
                return;
            }
        }
        planAdapter = new PlanAdapter(this, productIdList);
        planList.setAdapter(planAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // result of bought vault
            case 101:
                // The child's extras, including the purchased "productId", are passed on unchanged
                // to this activity's caller.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putExtras(data);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the same list the adapter was built from, so it yields the
        // chosen product ID.
        String upgradeId = planAdapter.getItem(position);
        openPackageScreen(productId, upgradeId);
    }
    
    /**
     * 通过所购买的产品Id: productId以及所选择的升级产品: upgradeId获取下一个页面
     * 
     * @param productId
     * @param upgradeId
     */
    public final void openPackageScreen(String productId, String upgradeId) {
        // without a current plan show the package info screen, otherwise the refill/upgrade screen
        if (TextUtil.isEmpty(productId)) {
            Intent intent = new Intent(this, CloudPackageInfoActivity.class);
            intent.putExtra("productId", productId);
            intent.putExtra("cloud_upgrade_productId", upgradeId);
            startActivityForResult(intent, 101);
            return;
        }
        // Both screens get the same two extras. CloudPackageRefillUpgradeNewActivity closes itself
        // when productId is empty, which the branch above rules out.
        Intent intent = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("cloud_upgrade_productId", upgradeId);
        startActivityForResult(intent, 101);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is sent after super.onBackPressed, so the title back row also logs it.
        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "click_back_btn", "CloudPlanSubscribeActivity", 0L);
    }

    /**
     * Backs the list with product ID strings: getItem returns the ID and getItemId the position.
     */
    public class PlanAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public List<String> plans = new ArrayList<>();

        public PlanAdapter(Context context, List<String> productIds) {
            // Keeps the caller's list itself, replacing the empty list from the field initializer.
            plans = productIds;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public String getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlanViewHolder holder = null;
            // New rows are inflated and their child views cached in the tag; recycled rows read
            // the holder back.
            if (convertView == null) {
                holder = new PlanViewHolder();
                convertView = inflater.inflate(R.layout.view_backup_plan_item, null);
                holder.planIcon = (ImageView) convertView.findViewById(R.id.backup_plan_item_iv);
                holder.nameText = (TextView) convertView.findViewById(R.id.backup_plan_item_name_tv);
                holder.expiryText = (TextView) convertView.findViewById(R.id.backup_plan_item_time_tv);
                holder.priceText = (TextView) convertView.findViewById(R.id.backup_plan_item_price_detail_tv);
                holder.divider = (ImageView) convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (PlanViewHolder) convertView.getTag();
            }
            String productIdStr = getItem(position);
            // Every row shows the same 365-day expiry text.
            String timeStr = getResources().getString(R.string.Key_6334_expiration_365, 365);
            holder.expiryText.setText(timeStr);
            // Names are matched by suffix; only the first tag field, the label part, is shown as
            // the price.
            if (productIdStr.endsWith("CM_AND_IAP_BASIC_VAULT")) {
                String[] tag = getResources().getString(R.string.cloud_package_basic_tag).split(",");
                holder.nameText.setText(R.string.Key_6609_product_1g_online_vault);
                holder.priceText.setText(tag[0]);
            } else if (productIdStr.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
                String[] tag = getResources().getString(R.string.cloud_package_standard_tag).split(",");
                holder.nameText.setText(R.string.Key_6219_standard_plan);
                holder.priceText.setText(tag[0]);
            } else if (productIdStr.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
                String[] tag = getResources().getString(R.string.cloud_package_premium_tag).split(",");
                holder.nameText.setText(R.string.Key_6610_product_4g_online_vault);
                holder.priceText.setText(tag[0]);
            } else if (productIdStr.endsWith("CM_AND_IAP_SUPER_VAULT")) {
                String[] tag = getResources().getString(R.string.cloud_package_super_tag).split(",");
                holder.nameText.setText(R.string.Key_6611_product_16g_online_vault);
                holder.priceText.setText(tag[0]);
            }
            // The divider is set in both branches because a recycled row keeps its old visibility;
            // only the last row hides it.
            if (position == plans.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's child views, stored as that row view's tag by getView.
     */
    public class PlanViewHolder {
        public ImageView planIcon;
        public TextView nameText;
        public TextView expiryText;
        public TextView priceText;
        public ImageView divider;
    }

}
