/*
 * Shows the choice offered when a gift calling plan is received: refill the plan of a number
 * already held, or pick a new number. initServices reads the gift's package name, plan id and
 * product id from the launching intent. It shows the refill option when hasEligibleNumber finds a
 * matching stored number, and it sets the title. A click starts one of two follow-up screens for a
 * result, and onActivityResult closes this screen once either of them reports RESULT_OK; only the
 * refill path passes RESULT_OK on to this screen's own caller.
 */
package ws.cysano.im.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

public class ReceiveGiftUseToSelectActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String TAG12 = "ReceiveGiftUseToSelectActivity";

    public TextView titleView;
    /**
     * Stays 0 when the intent has no "giftplanId" extra, and refillToOldPlan then does nothing
     * because it needs a positive id.
     */
    public long giftPlanId = 0L;
    public String productId = "";

    public String giftPackageName = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_receive_gift_use_to_select);
        initTitleView();
        initViews();
        initServices();
    }


    private void initViews() {

    }

    public final void initServices() {
        giftPackageName = getIntent().getStringExtra("packageName");
        giftPlanId = getIntent().getLongExtra("giftplanId", 0);
        productId = getIntent().getStringExtra("productId");
        Logger.logInfo(TAG12, "giftPackageName:" + giftPackageName + "， giftPlanid:" + giftPlanId + ", giftProductId:" + productId);

        // Stored numbers are looked up in the local table by the current user id, converted to a
        // string.
        String uid = String.valueOf(UserSession.getInstance().getCurrentUserId());
        List<PhoneBean> privatePhoneList = TelviVexTableOperation.getAllPhoneBeans(uid);
        // This is the only place the refill option's visibility is changed, and it is only ever
        // made visible.
        if (hasEligibleNumber(privatePhoneList, productId)) {
            findViewById(R.id.gift_refill_to_old_plan_layout).setVisibility(View.VISIBLE);
        }
        // Without a package name the title keeps whatever text the layout gave it.
        if (!TextUtil.isEmpty(giftPackageName)) {
            titleView.setText(giftPackageName);
        }

    }

    /**
     * Returns true when at least one stored number fits the gift's product code. Only numbers with
     * sourceType 0 and a non-empty planCode are considered. A CALLINGPLAN_11 gift accepts any such
     * number. The 06 family of gifts accepts numbers on 01, 03 or 06 family plans. The 01/03
     * family accepts the same plans but skips any number whose defaultFlag is set. For example, a
     * CM_AND_IAP_CALLINGPLAN_01 gift and a number on CM_AND_IAP_CALLINGPLAN_06 give true when
     * defaultFlag is false and false when it is true. Any other code, or an empty list, gives
     * false.
     */
    public final boolean hasEligibleNumber(List<PhoneBean> privatePhoneList, String codeId) {
        List<PhoneBean> usefulPhoneList = new ArrayList<PhoneBean>();
        for (PhoneBean phoneBean : privatePhoneList) {
            if (phoneBean.sourceType == 0) {
                if (!TextUtil.isEmpty(phoneBean.planCode)) {
                    if (codeId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
                        usefulPhoneList.add(phoneBean);
                    } else if (codeId.equals("CM_AND_IAP_CALLINGPLAN_06") || codeId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") || codeId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
                        if (phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_06") || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") || phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_03") || phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_01") || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                                phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
                            usefulPhoneList.add(phoneBean);
                        }
                    } else if (codeId.equals("CM_AND_IAP_CALLINGPLAN_03") || codeId.equals("CM_AND_IAP_CALLINGPLAN_01") || codeId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") || codeId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
                        if (!phoneBean.defaultFlag && (phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_03") || phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_01") || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") || phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_06")
                                || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") || phoneBean.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE"))) {
                            usefulPhoneList.add(phoneBean);
                        }
                    }
                }
            }
        }
        return !usefulPhoneList.isEmpty();
    }

    /**
     * Opens the refill screen only for a non-empty code and a positive plan id, and forwards every
     * extra this screen received. Request code 7 is the one matched in onActivityResult.
     */
    public final void refillToOldPlan(String codeId, long planId) {
        if (!TextUtil.isEmpty(codeId) && planId > 0) {
            Intent intent = new Intent(ReceiveGiftUseToSelectActivity.this, GiftRefilledToOldPlanActivity.class);
            intent.putExtras(getIntent());
            startActivityForResult(intent, 7);
        }
    }

    /**
     * Puts the coupon and plan id on the intent first and then copies in this screen's own extras.
     * If the launching intent carried a "coupon" or "callPlanId" key, its value replaces the one
     * set here.
     */
    public final void chooseNewPlan(String coByCoupon, int getCallPlanId) {
        Intent intent4 = new Intent(ReceiveGiftUseToSelectActivity.this, PrivateSelectPhoneNumberActivity.class);
        intent4.putExtra("coupon", coByCoupon);
        intent4.putExtra("callPlanId", getCallPlanId);
        intent4.putExtras(getIntent());
        // The pretty-number flag is written after that copy, so it always wins. It is
        // "prettyNumber" for the 11 product and the 06 family, and an empty string for every other
        // product.
        if (productId.equals("CM_AND_IAP_CALLINGPLAN_11") || productId.equals("CM_AND_IAP_CALLINGPLAN_06") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            intent4.putExtra("gift_show_pretty_number", "prettyNumber");
        } else {
            intent4.putExtra("gift_show_pretty_number", "");
        }
        startActivityForResult(intent4, 8);
    }

    public final void initTitleView() {
        titleView = (TextView) findViewById(R.id.common_title_tv);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, which leaves this screen open for another choice.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The refill screen finished, so RESULT_OK is reported with an empty intent before
                // closing.
                case 7:
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                // The new-plan screen finished, so this screen closes without calling setResult
                // and its caller gets the default cancelled result.
                case 8:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.gift_choose_a_new_plan_layout:
                // The coupon is the fixed value "100000". The long plan id is turned into its
                // decimal string and then parsed as an int.
                chooseNewPlan("100000", Integer.parseInt(giftPlanId + ""));
                break;
            case R.id.gift_refill_to_old_plan_layout:
                refillToOldPlan(productId, giftPlanId);
                break;

            default:
                break;
        }
    }

}
