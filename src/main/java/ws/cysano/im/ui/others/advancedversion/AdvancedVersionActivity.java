package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.plan.PlanMapper;
import app.premium.util.PremiumFeatures;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The purchase screen for the premium features. It names the premium product and its price; the
 * buy button hands the product to AndroidPayMainActivity (Play billing, tag 16: a one-time
 * product), which records the purchase and sets the premium flag once the store and the server
 * confirm it. Nothing here marks premium itself: with premium already bought the button is off.
 * The title's right button opens the feature tour (AdvancedVerSetActivity).
 */
public class AdvancedVersionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AdvancedVersionActivity";
    /** The premium product offered here. */
    public static final String PREMIUM_PRODUCT_ID = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";
    /** AndroidPayMainActivity's tag for a one-time product. */
    public static final int PAY_TAG_PRODUCT = 16;

    public TextView titleText;
    public TextView descriptionText;
    public Button buyButton;
    public boolean hasPremium;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced_version_child_layout);

        titleText = (TextView) findViewById(R.id.common_title_tv);
        descriptionText = (TextView) findViewById(R.id.premium_feature_child_description_textview);
        buyButton = (Button) findViewById(R.id.premium_feature_set_up_button);
        TextView titleRightText = (TextView) findViewById(R.id.common_title_right_tv);

        titleText.setText(R.string.advan_ver_title);
        titleRightText.setText(R.string.premium_feature);
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);
        findViewById(R.id.common_title_right_tv_rl).setOnClickListener(this);
        buyButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    /**
     * Reads the purchase flags again, so a purchase finished on the pay screen shows on return.
     */
    public final void refreshState() {
        hasPremium = PremiumFeatures.isPremiumPurchased();
        PlanMapper planMapper = new PlanMapper();
        String title = planMapper.getPlanTitle(this, PREMIUM_PRODUCT_ID);
        String price = planMapper.getPlanPrice(this, PREMIUM_PRODUCT_ID);
        StringBuilder sb = new StringBuilder(getString(R.string.private_premium_tip));
        if (title != null && title.length() > 0) {
            sb.append("\n").append(title);
        }
        if (price != null && price.length() > 0) {
            sb.append(" ").append(price);
        }
        descriptionText.setText(sb.toString());
        buyButton.setText(R.string.upgrade);
        buyButton.setEnabled(!hasPremium);
    }

    public final void startPurchase() {
        if (PremiumFeatures.isPremiumPurchased()) {
            Logger.logInfo(TAG, "premium already purchased");
            refreshState();
            return;
        }
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("planId", PREMIUM_PRODUCT_ID);
        intent.putExtra("price", new PlanMapper().getPlanPrice(this, PREMIUM_PRODUCT_ID));
        intent.putExtra("tag", PAY_TAG_PRODUCT);
        intent.putExtra("orderAction", "");
        intent.putExtra("receiver_user_id", "");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                startActivity(new Intent(this, AdvancedVerSetActivity.class));
                break;
            case R.id.premium_feature_set_up_button:
                startPurchase();
                break;
            default:
                break;
        }
    }
}
