/*
 * Lets the user pick a calling-plan package for a private number, either as a first purchase or as
 * a renewal, and then hands the choice to a package-details screen. onCreate reads the launch
 * extras and binds up to four plan cards plus one highlighted recommended card, all from
 * comma-separated plan descriptions. It then asks the native core for the store product list, and
 * the broadcast receiver swaps each card's placeholder price for the store price when the reply
 * arrives. The renew flags and plan id decide which cards stay visible. The price fields are
 * shared by binding, the receiver and openPackageDetails, and they carry the amount sent on to the
 * details screen. A successful result from that screen closes this one.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.analytics.EventPath;
import app.analytics.PurchaseTracker;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.guide.GuideManager;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;

public class PrivateSelectPackageActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Returned by getTag and used as the log tag by the product-list receiver.
     */
    public static String TAG23 = "PrivateSelectPackageActivity";

    private TextView packageNameView;
    private TextView packageTextsView;
    private TextView packageMinsView;
    private TextView packagePriceView;
    private LinearLayout recommendLayout;

    /**
     * Launch data for the number being bought. Its expiredFlag feeds the small card, the analytics
     * labels and the layout choice.
     */
    private CodeBean codeBean;
    /**
     * Set only from the store entry that matches the year SKU. It stays null until that entry
     * arrives with a positive price, and is then passed on as phonePackageCurrency.
     */
    private String phoneCurrency;
    /**
     * Display prices, one per card. Each starts from field 0 of its plan description during
     * binding and is overwritten by the formatted store price when the product list comes back;
     * openPackageDetails picks one of them by SKU.
     */
    private String smallPrice = "";
    private String mediumPrice = "";
    private String sixMonthPrice = "";
    private String yearPrice = "";

    /**
     * Renew-mode flags from the launch intent. The card rules apply them only when renew is true
     * and renewPlanId is non-empty.
     */
    private boolean renew;
    private boolean refillOneYear;
    private boolean renewAddMore;
    private boolean upgradeCurrentPlan;
    private String renewPlanId;

    private void initServices() {
        // The intent must carry code_bean, because bindPackages reads codeBean.expiredFlag right
        // after this; without it this throws before anything is shown.
        codeBean = getIntent().getParcelableExtra("code_bean");
        boolean recommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
        renew = getIntent().getBooleanExtra("is_renew", false);
        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        refillOneYear = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        renewAddMore = getIntent().getBooleanExtra("subsRenewAddMore", false);
        upgradeCurrentPlan = getIntent().getBooleanExtra("subsUpgradeCurrentPlan",false);

        // Runs before the receiver is registered and the list is requested, so every price field
        // already holds its description value by the time store prices arrive.
        bindPackages(codeBean.expiredFlag, recommend);
    }

    /**
     * 显示中套餐,并根据续费套餐id判断是否显示
     *
     * @return 是否显示
     */
    private boolean bindMediumPackage(boolean expiredFlag, boolean recommend) {
        // Medium card (rl_old_six). The description is split on commas: field 0 is the price,
        // field 1 the minutes and field 2 the texts. A description with fewer than three fields
        // throws here.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_old_six);
        linearLayout.findViewById(R.id.tv_icon_imageview).setBackgroundResource(R.drawable.phone_old_media_package_icon);
        String desc = AndroidPaySubsManager.getSixDescOldText(this, renew, renewPlanId);
        String[] detail = desc.split(",");

        TextView packageName = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_name);
        TextView textMessageCount = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_texts_number);
        TextView voiceMessageCount = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_mins_number);
        TextView packagePrice = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_price);

        packageName.setText(getString(R.string.Key_5066_Medium_Plan));
        textMessageCount.setText(detail[2]);
        voiceMessageCount.setText(detail[1]);
        mediumPrice = detail[0];
        packagePrice.setText(getString(R.string.private_pay_money_show, mediumPrice));

        TextView packageTexts = (TextView) linearLayout.findViewById(R.id.tv_package_texts);
        packageTexts.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));

        TextView packageMins = (TextView) linearLayout.findViewById(R.id.tv_package_mins);
        packageMins.setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        packageName.getPaint().setFakeBoldText(true);
        packagePrice.getPaint().setFakeBoldText(true);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_old_six).findViewById(R.id.package_relative);
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The description and SKU are fetched again at click time with the same renew
                // arguments, rather than reusing the values read while binding.
                openPackageDetails(R.string.Key_5066_Medium_Plan,
                        AndroidPaySubsManager.getSixDescOldText(PrivateSelectPackageActivity.this, renew, renewPlanId),
                        AndroidPaySubsManager.getCallingPlan06Sku(renew, renewPlanId));
            }
        });

        // The visibility rules run in order and each may overwrite the last, so the last rule that
        // matches wins. For example, with a plan-11 renewPlanId and refillOneYear set, the first
        // rule hides the card and the second shows it again. With upgradeCurrentPlan set, the last
        // block alone decides. Outside renew mode the card keeps the visibility it already had.
        if (renew && !TextUtil.isEmpty(renewPlanId)) {
            if (AndroidPaySubsManager.isCallingPlan11Sku(renewPlanId)
                    || renewPlanId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
                    || AndroidPaySubsManager.isNewCallingPlan06UpgradeSku(renewPlanId)) {
                linearLayout.setVisibility(View.GONE);
            }

            if (refillOneYear && AndroidPaySubsManager.isCallingPlan11Sku(renewPlanId)) {
                linearLayout.setVisibility(View.VISIBLE);
            }
            if (renewAddMore && !TextUtil.isEmpty(renewPlanId)) {
                if (AndroidPaySubsManager.isCallingPlan11Package(renewPlanId)) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }

            // Under an upgrade, the medium card is shown only when the current plan id starts with
            // one of the two 01-upgrade prefixes; every other id hides it.
            if (upgradeCurrentPlan && !TextUtil.isEmpty(renewPlanId)){
                if (renewPlanId.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")){
                    linearLayout.setVisibility(View.VISIBLE);
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            }
        }

        // The return value is read back from the final visibility, so bindPackages sees the
        // outcome of all the rules above.
        if (linearLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles two broadcasts. A system locale change closes the screen, and a product-list reply
     * updates the card prices.
     */
    private BroadcastReceiver productListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                finish();
                return;
            }
            // Replies whose command_tag is not 9 are ignored. 9 is the same value
            // requestProductList passes as the second request argument, so this screen reacts only
            // to replies tagged like its own request.
            int commandTag = intent.getIntExtra("command_tag",0);
            if(commandTag!=9){
                return;
            }
            if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                int errorCode = intent.getIntExtra("errCode",-1);
                if ((errorCode == 0)) {
                    PurchaseTracker.storePurchaseNumber("package_list_select_request_ss");
                    Logger.logInfo(getTag(), "get virtual product list errorCode:" + errorCode);
                    ArrayList<VirtualProductBean> list = intent.getParcelableArrayListExtra("product_list");
                    // Each entry is matched against the SKU each card would buy under the current
                    // renew arguments. Entries that match no card, or that carry a price of zero
                    // or less, leave the description price in place. For example, an entry priced
                    // 4.99 for the 06 upgrade SKU sets sixMonthPrice to the formatted 4.99 and
                    // rewrites the rl_six price label.
                    if (list != null && list.size() > 0) {
                        for (VirtualProductBean bean : list) {
                            String sku = bean.productId;
                            if (sku.equals(AndroidPaySubsManager.getCallingPlan11Sku(renew, renewPlanId))) {
                                float price = bean.price;
                                if (price > 0) {
                                    // Only the year entry sets the currency that the details
                                    // screen later receives.
                                    phoneCurrency = bean.currency;
                                    yearPrice = TelviVexUtil.formatMoney(price);
                                    TextView packagePrice = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_price);
                                    packagePrice.setText(getString(R.string.private_pay_money_show, yearPrice));
                                }
                            } else if (sku.equals(AndroidPaySubsManager.getUpgradeSku06(renew, renewPlanId))) {
                                float price = bean.price;
                                if (price > 0) {
                                    sixMonthPrice = TelviVexUtil.formatMoney(price);
                                    TextView packagePrice = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_price);
                                    packagePrice.setText(getString(R.string.private_pay_money_show, sixMonthPrice));
                                }
                            } else if (sku.equals(AndroidPaySubsManager.getCallingPlan06Sku(renew, renewPlanId))) {
                                float price = bean.price;
                                if (price > 0) {
                                    mediumPrice = TelviVexUtil.formatMoney(price);
                                    TextView packagePrice = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_price);
                                    packagePrice.setText(getString(R.string.private_pay_money_show, mediumPrice));
                                }
                            } else if (sku.equals(AndroidPaySubsManager.getCallingPlan01UpgradeSku(renew, renewPlanId))) {
                                float price = bean.price;
                                if (price > 0) {
                                    smallPrice = TelviVexUtil.formatMoney(price);
                                    TextView packagePrice = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_price);
                                    packagePrice.setText(getString(R.string.private_pay_money_show, smallPrice));
                                }
                            }
                        }
                    }
                } else {
                    // On any non-zero error code, or a missing one (which defaults to -1), the
                    // user gets a timeout toast and the cards keep their description prices.
                    ToastUtils.showToastResId(context, R.string.timeout_content);
                    PurchaseTracker.storePurchaseNumber("package_list_select_request_fail");
                }
                // The loading dialog opened by requestProductList is closed on both success and
                // failure, but only for tagged product-list replies.
                dismissDialog();
            }
        }
    };

    /**
     * 显示小套餐,包括当前状态的判断,也包括根据套餐id，判断若是处于升级条件，则进行特别及相应的处理
     *
     * @return 是否显示
     */
    private boolean bindSmallPackage(boolean expiredFlag, boolean recommend) {
        // Small card (rl_one). It is bound like the medium card, from the 01 upgrade description
        // with the same comma field layout.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_one);
        linearLayout.findViewById(R.id.tv_icon_imageview).setBackgroundResource(R.drawable.phone_basic_package_icon);

        TextView packageName = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_name);


        String desc = AndroidPaySubsManager.getOneDescUpgradeText(this, renew, renewPlanId);
        String[] detail = desc.split(",");
        packageName.setText(getString(R.string.small_package));
        TextView textMessageCount = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_texts_number);
        TextView voiceMessageCount = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_mins_number);
        TextView packagePrice = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_price);
        TextView subtitle = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_right_arrow);

        textMessageCount.setText(detail[2]);
        voiceMessageCount.setText(detail[1]);
        smallPrice = detail[0];
        packagePrice.setText(getString(R.string.private_pay_money_show, smallPrice));

        TextView packageTexts = (TextView) linearLayout.findViewById(R.id.tv_package_texts);
        packageTexts.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));

        TextView packageMins = (TextView) linearLayout.findViewById(R.id.tv_package_mins);
        packageMins.setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        packageName.getPaint().setFakeBoldText(true);
        packagePrice.getPaint().setFakeBoldText(true);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_one).findViewById(R.id.package_relative);
        // For an expired number the clickable row is hidden instead of being given a listener, so
        // the small package cannot be opened from this card.
        if (expiredFlag) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openPackageDetails(R.string.small_package,
                            AndroidPaySubsManager.getOneDescUpgradeText(PrivateSelectPackageActivity.this, renew, renewPlanId),
                            AndroidPaySubsManager.getCallingPlan01UpgradeSku(renew, renewPlanId));
                }
            });
        }

        // Same overwrite-in-order rules as the other cards. renewAddMore always shows this card,
        // while upgradeCurrentPlan always hides it because it comes last; for example, a renewal
        // with both flags set ends up hidden.
        if (renew && !TextUtil.isEmpty(renewPlanId)) {
            if (AndroidPaySubsManager.isCallingPlan11Sku(renewPlanId) || AndroidPaySubsManager.isCallingPlan06Sku(renewPlanId) ||
                    AndroidPaySubsManager.isNewCallingPlan06UpgradeSku(renewPlanId)) {
                linearLayout.setVisibility(View.GONE);
            }
            if (refillOneYear && AndroidPaySubsManager.isCallingPlan11Sku(renewPlanId)) {
                linearLayout.setVisibility(View.VISIBLE);
            }
            if (renewAddMore) {
                linearLayout.setVisibility(View.VISIBLE);
            }
            if (upgradeCurrentPlan && !TextUtil.isEmpty(renewPlanId)){
                linearLayout.setVisibility(View.GONE);
            }
        }

        if (linearLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds every card and chooses which plan, if any, fills the recommended slot at the top. That
     * plan's own card is then hidden so it is not listed twice.
     */
    private void bindPackages(boolean expiredFlag, boolean recommend) {
        if (renew && !TextUtil.isEmpty(renewPlanId)) {
            // All four binds run before any card is hidden, so each flag reflects only that card's
            // own rules.
            boolean bindYearPackageResult = bindYearPackage(expiredFlag, recommend);
            boolean bindSixMonthResult = bindSixMonthPackage(expiredFlag, recommend);
            boolean bindMediumPackage = bindMediumPackage(expiredFlag, recommend);
            boolean bindSmallPackage = bindSmallPackage(expiredFlag, recommend);

            // Worked example: an upgrade whose plan id starts with
            // ar_group_cm_and_iap_callingplan_06 leaves the year and six-month cards visible and
            // hides medium and small, so the six-month plan is recommended. An id starting with
            // ar_group_cm_and_iap_new_callingplan_06_upgrade leaves only the year card visible, so
            // the year plan is recommended. When several cards are visible but the six-month one
            // is not, no branch matches and the recommended slot is not bound.
            if (bindSixMonthResult) {
                bindRecommendPackage(expiredFlag, recommend, 6);
                ((LinearLayout) findViewById(R.id.rl_six)).setVisibility(View.GONE);
            } else if (bindYearPackageResult && !bindSixMonthResult && !bindMediumPackage && !bindSmallPackage) {
                bindRecommendPackage(expiredFlag, recommend, 12);
                ((LinearLayout) findViewById(R.id.rl_year)).setVisibility(View.GONE);
            } else if (bindSmallPackage && !bindMediumPackage && !bindSixMonthResult && !bindYearPackageResult) {
                bindRecommendPackage(expiredFlag, recommend, 1);
                ((LinearLayout) findViewById(R.id.rl_one)).setVisibility(View.GONE);
            }
        } else {
            // Outside renew mode the six-month plan is always recommended and its card is hidden.
            // bindSixMonthPackage is not called on this path, and the other cards keep their
            // layout visibility.
            bindRecommendPackage(expiredFlag, recommend, 6);
            bindYearPackage(expiredFlag, recommend);
            bindMediumPackage(expiredFlag, recommend);
            bindSmallPackage(expiredFlag, recommend);
            ((LinearLayout) findViewById(R.id.rl_six)).setVisibility(View.GONE);
        }

    }

    /**
     * Six-month card (rl_six), bound from the 06 upgrade description with the same comma field
     * layout as the other cards.
     */
    private boolean bindSixMonthPackage(boolean expiredFlag, boolean recommend) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_six);

        TextView packageName = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_name);

        //接收套餐里面的值,屏幕应该显示的值，不包括实际购买的某些信息
        String desc = AndroidPaySubsManager.getSixDescUpgradeText(this, renew, renewPlanId);
        String[] detail = desc.split(",");
        packageName.setText(getString(R.string.Key_5031_call_plan_180day));

        TextView textMessageCount = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_texts_number);
        TextView voiceMessageCount = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_mins_number);
        TextView packagePrice = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_price);

        textMessageCount.setText(detail[2]);
        voiceMessageCount.setText(detail[1]);
        sixMonthPrice = detail[0];
        packagePrice.setText(getString(R.string.private_pay_money_show, sixMonthPrice));

        TextView packageTexts = (TextView) linearLayout.findViewById(R.id.tv_package_texts);
        packageTexts.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));

        TextView packageMins = (TextView) linearLayout.findViewById(R.id.tv_package_mins);
        packageMins.setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        packageName.getPaint().setFakeBoldText(true);
        packagePrice.getPaint().setFakeBoldText(true);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_six).findViewById(R.id.package_relative);
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openPackageDetails(R.string.Key_5031_call_plan_180day,
                        AndroidPaySubsManager.getSixDescUpgradeText(PrivateSelectPackageActivity.this, renew, renewPlanId),
                        AndroidPaySubsManager.getUpgradeSku06(renew, renewPlanId));
            }
        });

        // A plan-11 renewal hides this card unless refillOneYear is also set. renewAddMore then
        // shows it for any plan id that is not a plan-11 package. upgradeCurrentPlan, coming last,
        // shows it only for the 01-upgrade and callingplan_06 prefixes.
        if (renew && !TextUtil.isEmpty(renewPlanId)) {
            if (AndroidPaySubsManager.isCallingPlan11Sku(renewPlanId)) {
                linearLayout.setVisibility(View.GONE);
            }
            if (refillOneYear && AndroidPaySubsManager.isCallingPlan11Sku(renewPlanId)) {
                linearLayout.setVisibility(View.VISIBLE);
            }
            if (renewAddMore) {
                if (AndroidPaySubsManager.isCallingPlan11Package(renewPlanId)) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }

            if (upgradeCurrentPlan && !TextUtil.isEmpty(renewPlanId)){
                if (renewPlanId.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_callingplan_06")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_cmn_callingplan_06")){
                    linearLayout.setVisibility(View.VISIBLE);
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            }
        }

        if (linearLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Year card (rl_year). Its texts line always shows the unlimited string, so only fields 0 and
     * 1 of the year description are read here; openPackageDetails still needs fields 2 and 3.
     */
    private boolean bindYearPackage(boolean expiredFlag, boolean recommend) {

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_year);
        linearLayout.findViewById(R.id.tv_icon_imageview).setBackgroundResource(R.drawable.phone_year_package_icon);

        String desc = AndroidPaySubsManager.getYearDescText(this);
        String[] detail = desc.split(",");

        TextView packageName = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_name);
        TextView textMessageCount = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_texts_number);
        TextView voiceMessageCount = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_mins_number);
        TextView packagePrice = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_price);
        TextView recommendView = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_recommend);

        packageName.setText(getString(R.string.Key_5065_Unlimited_Plan));
        textMessageCount.setText(R.string.private_unlimited_text);
        voiceMessageCount.setText(detail[1]);
        yearPrice = detail[0];
        packagePrice.setText(getString(R.string.private_pay_money_show, yearPrice));

        TextView packageTexts = (TextView) linearLayout.findViewById(R.id.tv_package_texts);
        packageTexts.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));

        TextView packageMins = (TextView) linearLayout.findViewById(R.id.tv_package_mins);
        packageMins.setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        packageName.getPaint().setFakeBoldText(true);
        packagePrice.getPaint().setFakeBoldText(true);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_year).findViewById(R.id.package_relative);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openPackageDetails(R.string.Key_5065_Unlimited_Plan,
                        AndroidPaySubsManager.getYearDescText(PrivateSelectPackageActivity.this),
                        AndroidPaySubsManager.getCallingPlan11Sku(renew, renewPlanId));
            }
        });

        // Only two rules apply to the year card. renewAddMore hides it for a plan-11 package and
        // shows it otherwise. upgradeCurrentPlan, applied last, shows it for the listed
        // 01-upgrade, 06 and trial prefixes or exact ids and hides it for everything else. Without
        // either flag, a renewal leaves the card as laid out.
        if (renew && !TextUtil.isEmpty(renewPlanId)) {
            if (renewAddMore) {
                if (AndroidPaySubsManager.isCallingPlan11Package(renewPlanId)) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }

            if (upgradeCurrentPlan && !TextUtil.isEmpty(renewPlanId)){
                if (renewPlanId.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_callingplan_06")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade")
                        || renewPlanId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01")
                        || renewPlanId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_cmn_callingplan_06")
                        || renewPlanId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")
                        || renewPlanId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01")
                        || renewPlanId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00")
                        ){
                    linearLayout.setVisibility(View.VISIBLE);
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            }

        }

        if (linearLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills the highlighted card from one plan's description. Type 1 is the small plan and 6 the
     * six-month plan; any other value, such as the 12 passed by bindPackages, selects the year
     * plan.
     */
    private void bindRecommendPackage(boolean expiredFlag, boolean recommend, int type) {

        packageNameView = (TextView) findViewById(R.id.rm_package_name);
        packageTextsView = (TextView) findViewById(R.id.rm_package_texts);
        packageMinsView = (TextView) findViewById(R.id.rm_package_mins);
        packagePriceView = (TextView) findViewById(R.id.rm_package_price);
        // The recommended-card views are looked up on each call; bindPackages calls this at most
        // once per screen.
        recommendLayout = (LinearLayout) findViewById(R.id.rl_recommand_linearlayout);

        String desc ;
        String[] detail ;
        if (1 == type) {
            desc = AndroidPaySubsManager.getOneDescUpgradeText(this, renew, renewPlanId);
            detail = desc.split(",");
            packageNameView.setText(getString(R.string.small_package));
            packageTextsView.setText(detail[2] + " " + getString(R.string.Key_5043_call_plan_remainder_texts_new));
        } else if (6 == type) {
            desc = AndroidPaySubsManager.getSixDescUpgradeText(this, renew, renewPlanId);
            detail = desc.split(",");
            packageNameView.setText(getString(R.string.Key_5031_call_plan_180day));
            packageTextsView.setText(detail[2] + " " + getString(R.string.Key_5043_call_plan_remainder_texts_new));
        } else {
            desc = AndroidPaySubsManager.getYearDescText(this);
            detail = desc.split(",");
            packageNameView.setText(getString(R.string.Key_5065_Unlimited_Plan));
            packageTextsView.setText(getString(R.string.private_unlimited_text) + " " + getString(R.string.Key_5043_call_plan_remainder_texts_new));
        }
        // Minutes and price come from fields 1 and 0 of whichever description was chosen above.
        packageMinsView.setText(detail[1] + " " + getString(R.string.Key_5044_call_plan_remainder_minutes_new));
        sixMonthPrice = detail[0];
        packagePriceView.setText(getString(R.string.private_pay_money_show, sixMonthPrice));

        // The click handler repeats the type choice, so the details screen gets the same title,
        // description and SKU that the card shows.
        if (1 == type) {
            recommendLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openPackageDetails(R.string.small_package,
                            AndroidPaySubsManager.getOneDescUpgradeText(PrivateSelectPackageActivity.this, renew, renewPlanId),
                            AndroidPaySubsManager.getCallingPlan01UpgradeSku(renew, renewPlanId));
                }
            });
        } else if (6 == type) {
            recommendLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openPackageDetails(R.string.Key_5031_call_plan_180day,
                            AndroidPaySubsManager.getSixDescUpgradeText(PrivateSelectPackageActivity.this, renew, renewPlanId),
                            AndroidPaySubsManager.getUpgradeSku06(renew, renewPlanId));
                }
            });
        } else {
            recommendLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openPackageDetails(R.string.Key_5065_Unlimited_Plan,
                            AndroidPaySubsManager.getYearDescText(PrivateSelectPackageActivity.this),
                            AndroidPaySubsManager.getCallingPlan11Sku(renew, renewPlanId));
                }
            });
        }
    }

    /**
     * Opens the details screen for one plan. Double taps inside the debounce window are dropped
     * before any logging, so one tap yields one analytics event and one screen.
     */
    private void openPackageDetails(int packageTitle, String packageDesc, String packageSku) {
        if (ClickDebounce.isFastDoubleClick()) return;
        // The event label depends on renew and on codeBean.expiredFlag, giving four distinct
        // labels.
        if (renew) {
            if (codeBean.expiredFlag) {
                AnalyticsReporter.sendLogEvent(this, "private_number_refill", "私密号码—选择套餐续费(靓号)", null, 0l);
            } else {
                AnalyticsReporter.sendLogEvent(this, "private_number_refill", "私密号码—选择套餐续费", null, 0l);
            }
        } else {
            if (codeBean.expiredFlag) {
                AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—选择套餐购买(靓号)(点击总数)", null, 0l);
            } else {
                AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码—选择套餐购买(点击总数)", null, 0l);
            }
        }

        // Stores the chosen SKU under select_package for purchase tracking.
        PurchaseTracker.storePurchaseValue("select_package", packageSku);

        // The description must have at least four comma-separated fields, since fields 1 to 3 go
        // into the extras below; fewer fields throw ArrayIndexOutOfBoundsException.
        String[] detail = packageDesc.split(",");
        Intent intent = new Intent(PrivateSelectPackageActivity.this, PrivateMCPackageDetailsActivity.class);
        // The price extra is picked by exact SKU string. Year SKUs use yearPrice, new 06 SKUs use
        // sixMonthPrice, old 06 SKUs use mediumPrice and new 01 SKUs use smallPrice. A SKU outside
        // these lists gets no price extra at all.
        if (packageSku.equals("CM_AND_IAP_CALLINGPLAN_11") || packageSku.equals("CM_AND_IAP_CALLINGPLAN_11_00")) {
            intent.putExtra("price", yearPrice);
        } else if (packageSku.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") || packageSku.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") || packageSku.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00")) {
            intent.putExtra("price", sixMonthPrice);
        } else if (packageSku.equals("CM_AND_IAP_CALLINGPLAN_06") || packageSku.equals("CM_AND_IAP_CALLINGPLAN_06_00")) {
            intent.putExtra("price", mediumPrice);
        } else if (packageSku.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") || packageSku.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") || packageSku.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00")) {
            intent.putExtra("price", smallPrice);
        }
        intent.putExtra("planId", packageSku);
        intent.putExtra("title", packageTitle);

        intent.putExtra("tel_time", detail[1]);
        intent.putExtra("sms_count", detail[2]);
        intent.putExtra("valid", detail[3]);
        intent.putExtra("phonePackageCurrency", phoneCurrency);
        // All launch extras are copied in after the ones above, so any incoming key with the same
        // name, such as price or title, replaces the value set here.
        intent.putExtras(getIntent());
        // Started with request code 0; whatever result comes back is handled in onActivityResult.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.translate_left_in, R.anim.scale_center_out);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_select_package);
        setCommonTitle(getString(R.string.private_title_select_package));

        // Order matters here. The cards are bound first, and the receiver is registered before the
        // request goes out, so a reply is not broadcast before anything listens for it.
        initServices();
        registerProductReceiver();
        requestProductList();
        GuideManager.refresh();
        PurchaseTracker.savePurchaseNumber("number_package_list_select_view");
    }

    private void registerProductReceiver() {
        // The filter also takes system locale changes, which the receiver answers by finishing.
        IntentFilter productListFilter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        productListFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(productListReceiver, productListFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(productListReceiver);
    }

    private void requestProductList() {
        // The loading dialog opens before the check below and is closed by the receiver when a
        // tagged reply arrives.
        showDialog();
        // The request is sent only when the session has virtual products enabled. The country is
        // US unless the app locale is Chinese, in which case it is CN.
        if (UserSession.getInstance().virtualProductEnabled) {
            String countryId = "US";
            if (FileUtils.isChineseLocale(this)) {
                countryId = "CN";
            }
            PurchaseTracker.storePurchaseNumber("package_list_select_request");
            // The second argument, 9, is the command tag the receiver checks for.
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(
                    0L, 9, 2, 2, countryId, "com.sentry.mlock", "");
        }
        showNetworkErrorDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, including each return from the details screen. The label depends
        // on expiredFlag, and logging is skipped when codeBean is null.
        if (codeBean!=null) {
            if (codeBean.expiredFlag) {
                AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码-靓号选择套餐界面", null, 0l);
            } else {
                AnalyticsReporter.sendLogEvent(this, "Private Number", "私密号码-号码选择套餐界面", null, 0l);
            }
        }
        // Records this screen in the navigation path under the Private Number category.
        EventPath.logPathEvent("Private Number","PrivateSelectPackageActivity",null, 0l);
    }

    /**
     * Activity 对应的TAG
     */
    public static String getTag() {
        // Static, so the receiver and other callers can read the tag without an instance.
        return TAG23;
    }

    @Override
    public void onClick(View view) {
        // Only the title back area is handled; any other id falls through the switch and does
        // nothing.
        if (ClickDebounce.isFastDoubleClick()) return;
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                AnalyticsReporter.sendLogEvent(this, "Private Number", "private_number_select_package_back", null, 0l);
                PurchaseTracker.storePurchaseNumber("private_number_select_package_back");
                finish();
                break;
        }
    }

    /**
     * 这里处理的是支付过程中的页面的逻辑处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out of the details screen,
        // leaves this screen open. On RESULT_OK this screen always finishes. When the details
        // screen asked for go_to 1, it also passes RESULT_OK upward with an intent targeting
        // PrivateRenewDetailActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (null != data && 1 == data.getIntExtra("go_to", -1)) {
                Intent mIntent = new Intent(this, PrivateRenewDetailActivity.class);
                setResult(Activity.RESULT_OK, mIntent);
            }
            finish();

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The hardware back press is logged with the same event as the title back button, on key
        // down only, so one press is logged once. The event is then passed on so normal back
        // handling still runs.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            // 记录Android 返回键事件
            AnalyticsReporter.sendLogEvent(this, "Private Number", "private_number_select_package_back", null, 0l);
        }
        return super.dispatchKeyEvent(event);
    }
}
