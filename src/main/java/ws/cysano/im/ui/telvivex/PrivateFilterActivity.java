/*
 * Filter settings for one private number, taken from the "phone_number" extra this screen was
 * started with. onClick routes each row to a follow-up screen and passes that same extra along.
 * The contact-permission row and the number-list row are premium-only; without a purchase, both
 * open the premium guide with key "B4". The notification row is open to everyone, and the title
 * back row closes the screen.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.guide.GuideManager;
import app.premium.util.PremiumFeatures;

import ws.cysano.burnerline.R;

/**
 * 过滤
 */
public class PrivateFilterActivity extends BasePrivateActivity implements View.OnClickListener {
    /**
     * Set once in initServices from the launch intent. onClick does not use it and reads the extra
     * from getIntent() again, so both always hold the same value.
     */
    public String phoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_filter_notification);
        setCommonTitle(getString(R.string.advan_ver_filter));
        initViews();
        // Runs after setContentView and the title setup, so the number is stored only once the
        // layout exists.
        initServices();
    }

    public final void initServices() {
        this.phoneNumber = getIntent().getStringExtra("phone_number");
    }

    public final void initViews() {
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
        // One Intent is built per click and is filled only by the branch that navigates; the back
        // and default branches leave it unused.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.private_filter_contact_relativelayout:            // 不在通讯录联系人
                // The purchase state is checked at click time, not in onCreate, so a purchase made
                // on the guide screen takes effect on the next tap without reopening this screen.
                if (PremiumFeatures.isPremiumPurchased()) {
                    intent.setClass(this, PrivateContactPermissionActivity.class);
                    intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
                    startActivity(intent);
                } else {
                    GuideManager.openPremiumGuide("B4", this);
                }
                break;
            case R.id.private_smscall_notify_relativelayout:            // 设置通知
                intent.setClass(this, PrivateNotificationActivity.class);
                intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
                startActivity(intent);
                break;
            case R.id.private_filter_blacklist_relativelayout:          // 黑名单
                if (PremiumFeatures.isPremiumPurchased()) {
                    intent.setClass(this, PrivateSetNumListActivity.class);
                    intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
                    // A type of 2 tells PrivateSetNumListActivity which list to show for the
                    // blacklist row.
                    intent.putExtra("type", 2);
                    startActivity(intent);
                } else {
                    GuideManager.openPremiumGuide("B4", this);
                }
                break;
            // The shared title bar's back area only finishes this screen, with no result set.
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }
}
