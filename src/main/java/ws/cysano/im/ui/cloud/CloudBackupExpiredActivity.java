/*
 * Shows the details of the user's expired cloud vault package and sends the user on to refill,
 * upgrade or cancel it. onCreate binds the views first, and then initPackageInfo reads the stored
 * product id into the productId field, fills the name, space and expiry labels, and may disable
 * the upgrade button. Clicks start other screens for a result, with request code 101 for refill
 * and upgrade or 102 for cancel. onActivityResult closes this screen when either kind of screen
 * reports RESULT_OK.
 */
package ws.cysano.im.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup.db.CloudPackageStore;
import app.cloud.quota.StorageQuota;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudBackupExpiredActivity extends BaseActivity implements View.OnClickListener {
    public ImageView iconView;
    public TextView nameView;
    public TextView spaceView;
    public TextView expirationView;

    public Button refillButton;
    public Button upgradeButton;
    public Button cancelButton;
    /**
     * Set by initPackageInfo during onCreate and read by onClick to tell the refill and upgrade
     * screens which package is current.
     */
    public String productId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_expired);
        setCommonTitle(getString(R.string.Key_6216_backup_restore));
        bindViews();
        // Must follow bindViews, because showPackageDetails and updateUpgradeButton write to the
        // view fields, which are null until bound.
        initPackageInfo();
    }

    // display package detail info
    public final void showPackageDetails(String productId) {
        StorageQuota spaceQuota = new StorageQuota();
        String spaceLeft = spaceQuota.formatSpaceLeftForVault(this, productId);
        long expirationTime = spaceQuota.getExpiryStatus().daysLeft;

        String name = "";
        // Plans are matched by suffix, so an id such as "x.CM_AND_IAP_PREMIUM_VAULT" gets the
        // premium name. An id that matches none of the four leaves the name label empty.
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            name = getString(R.string.Key_6609_product_1g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            name = getString(R.string.Key_6219_standard_plan);
        } else if (productId
                .endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            name = getString(R.string.Key_6610_product_4g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            name = getString(R.string.Key_6611_product_16g_online_vault);
        }

        nameView.setText(name);
        spaceView.setText(getString(R.string.Key_6343_vault_space_left, spaceLeft));
        expirationView.setText(getString(R.string.Key_6557_expired, expirationTime));
    }

    // the super vault plan cannot be upgraded any further
    public final void updateUpgradeButton(String productId) {
        // This is an exact match, so only an id equal to this string changes the button. The
        // button stays visible but no longer reacts to taps.
        if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            upgradeButton.setBackgroundResource(R.drawable.icon_large_white_on);
            upgradeButton.setClickable(false);
        }
    }

    public final void initPackageInfo() {
        // Both helpers below call methods on this id, so it must be non-null here.
        productId = CloudPackageStore.getProductId(this);
        showPackageDetails(productId);
        updateUpgradeButton(productId);
    }

    public final void bindViews() {
        iconView = (ImageView) findViewById(R.id.expired_package_icon_iv);
        nameView = (TextView) findViewById(R.id.expired_package_name);
        spaceView = (TextView) findViewById(R.id.expired_package_space);
        expirationView = (TextView) findViewById(R.id.expired_package_expiration);
        refillButton = (Button) findViewById(R.id.expired_package_refill);
        upgradeButton = (Button) findViewById(R.id.expired_package_upgrade);
        cancelButton = (Button) findViewById(R.id.expired_package_cancel_backup_service);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is shared by the refill and upgrade screens, so their results are handled the
        // same way.
        switch (requestCode) {
            case 101:
                // refill or upgrade
                if (RESULT_OK == resultCode) {
                    // show backup operate choose page
                    Intent backupChooseIntent = new Intent(this, CloudOperationChooseActivity.class);
                    // The product id comes from the returned data, not from the field, so the
                    // choice screen gets the plan that the refill or upgrade screen sent back. The
                    // data must be non-null whenever the result is RESULT_OK.
                    backupChooseIntent.putExtra("productId", data.getStringExtra("productId"));
                    startActivity(backupChooseIntent);

                    // Finishing right after the start takes this expired screen off the back
                    // stack.
                    finish();
                }
                break;
            case 102:
                // cancel backup
                if (RESULT_OK == resultCode) {
                    // The cancel screen sets RESULT_OK only from its success dialog, so this
                    // closes the expired screen once backup has been cancelled.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            case R.id.expired_package_refill: {
                Intent refillIntent = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
                refillIntent.putExtra("productId", productId);
                // The same id is sent under two extra keys.
                refillIntent.putExtra("cloud_upgrade_productId", productId);
                startActivityForResult(refillIntent, 101);
                break;
            }
            case R.id.expired_package_upgrade: {
                Intent upgradeInent = new Intent(this, CloudPlanSubscribeActivity.class);
                upgradeInent.putExtra("productId", productId);
                startActivityForResult(upgradeInent, 101);
                break;
            }
            case R.id.expired_package_cancel_backup_service: {
                Intent cancelBackupIntent = new Intent(this, CloudBackupExpiredCancelBackupActivity.class);
                // No product id is passed, because the cancel screen reads it from
                // CloudPackageStore itself.
                startActivityForResult(cancelBackupIntent, 102);
                break;
            }
            default: {
                break;
            }
        }

    }
}
