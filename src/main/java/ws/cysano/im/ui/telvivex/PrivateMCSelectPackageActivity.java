/*
 * Shows three calling-plan cards (small, medium and large) for a multi-country number and opens a
 * details screen for the plan the user taps. Each card is first filled from comma-separated values
 * cached in PreferenceStore, then refreshed from a product list that arrives by broadcast.
 * onCreate reads the intent extras, binds each card with its cached text, visibility rules and
 * click handler, registers the receiver, and then requests the product list. On a successful reply
 * the receiver rewrites the cache, fills four per-plan maps keyed by product id and updates the
 * cards. A card tap only opens the details screen once that reply has stored a price for its plan.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.analytics.PurchaseTracker;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.billing3.CallingPlan;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;

public class PrivateMCSelectPackageActivity extends BasePrivateActivity implements OnClickListener {
    /**
     * Log tag used by the receiver when a product list reply succeeds.
     */
    public static String TAG = "PrivateMCSelectPackageActivity";

    /**
     * These card views are assigned by the bind methods during onCreate, before the receiver is
     * registered. That way onReceive never writes to an unassigned field.
     */
    public TextView smallPackagePrice, mediumPackagePrice, largePackagePrice, smallPackageName, mediumPackageName, largePackageName;
    public TextView smallPackageTexts, mediumPackageTexts, largePackageTexts, smallPackageMins, mediumPackageMins, largePackageMins;
    /**
     * Parcelable taken from the "code_bean" extra. initServices reads codeBean.expiredFlag
     * directly, so the extra must be present.
     */
    public CodeBean codeBean;

    /**
     * Per-plan strings keyed by product id: formatted price, minutes, texts and expiration. Only
     * the receiver fills them, and openPackageDetails copies them into the details intent.
     */
    public HashMap<String, String> priceMap, smsCountMap, validMap, telTimeMap;

    /**
     * Renew flags read from the intent extras. The bind methods use them to decide which cards
     * stay visible.
     */
    public boolean isRenew = false;
    public String renewPlanId;
    public boolean refillOneYear = false;
    public boolean addMoreOnRenew = false;
    /**
     * Overwritten for each matching product in the receiver loop, so after a reply it holds the
     * formatted price of the last matching product.
     */
    public String selectedPrice = "";
    /**
     * Currency of the last matching product whose price is zero or more. It stays null until a
     * reply arrives, and it is passed to the details screen.
     */
    public String phoneCurrency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_mc_select_package);
        setCommonTitle(getString(R.string.private_title_select_package));
        // initServices runs before the receiver is registered. It creates the maps and assigns the
        // card views that onReceive writes to.
        initServices();
        registerProductReceiver();
        // Starts the request right after registration, so the reply broadcast can be caught.
        loadVirtualProducts(codeBean);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate. The receiver holds a reference to this
        // activity.
        unregisterReceiver(productReceiver);
    }

    /**
     * Shows the loading dialog and, when a virtual number exists, calls the native instance for
     * the product list. The GET_VIRTUAL_PRODUCTLIST broadcast handled by productReceiver closes
     * that dialog.
     */
    public final void loadVirtualProducts(CodeBean codeBean) {
        showDialog();
        // The product list is requested only when the session has a virtual number. Otherwise the
        // loading dialog is closed at once and the screen keeps its cached values.
        if (UserSession.getInstance().hasBriveTo) {
            String locale;
            // The region code is only ever "CN" or "US", depending on FileUtils.isChinaLocale.
            if (FileUtils.isChinaLocale(this)) {
                locale = "CN";
            } else {
                locale = "US";
            }
            Jucore.getInstance().getBriveToInst().
                    GetVirtualProductList(0L, 9, 2, 2,
                            locale, "com.sentry.mlock", "");
        } else {
            dismissDialog();
        }
        showNetworkErrorDialog();
    }

    public final void initServices() {
        // Every renew setting comes from extras. A missing boolean extra defaults to false and a
        // missing plan id to null.
        codeBean = getIntent().getParcelableExtra("code_bean");
        boolean selectPackageNeedRecommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
        isRenew = getIntent().getBooleanExtra("is_renew", false);
        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        refillOneYear = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        addMoreOnRenew = getIntent().getBooleanExtra("subsRenewAddMore", false);

        // Cards are bound before the maps exist. This works because the maps are read only by the
        // click path and the receiver.
        bindPackages(codeBean.expiredFlag, selectPackageNeedRecommend);

        // Fresh empty maps on each call. Until a reply fills them, openPackageDetails finds no
        // price and ignores taps.
        priceMap = new HashMap<String, String>();
        telTimeMap = new HashMap<String, String>();
        smsCountMap = new HashMap<String, String>();
        validMap = new HashMap<String, String>();
    }

    /**
     * Binds the three cards in a fixed order. Each method looks up its own container, so the order
     * does not change the result.
     */
    public final void bindPackages(boolean isExpired, boolean isNeedRecommend) {
        bindSmallPackage(isExpired, isNeedRecommend);
        bindMediumPackage(isExpired, isNeedRecommend);
        bindLargePackage(isExpired, isNeedRecommend);
    }

    /**
     * Binds the small card. An expired number hides its clickable area, and renew or
     * Australian-number rules can hide the whole card.
     */
    public final void bindSmallPackage(boolean isExpired, boolean isNeedRecommend) {
        LinearLayout package1 = (LinearLayout) findViewById(R.id.rl_one);
        smallPackageName = (TextView) package1.findViewById(R.id.tv_package_name);
        smallPackageTexts = (TextView) package1.findViewById(R.id.tv_package_texts_number);
        smallPackageMins = (TextView) package1.findViewById(R.id.tv_package_mins_number);
        smallPackagePrice = (TextView) package1.findViewById(R.id.tv_package_price);

        TextView texts = (TextView) package1.findViewById(R.id.tv_package_texts);
        texts.setText(getString(R.string.Key_7251));
        TextView mins = (TextView) package1.findViewById(R.id.tv_package_mins);
        mins.setText(getString(R.string.Key_7252));

        smallPackageName.getPaint().setFakeBoldText(true);
        smallPackagePrice.getPaint().setFakeBoldText(true);

        // Plan id of this card. The cache key is PreferenceStore.multiCountryTelviVex followed by
        // this id.
        String key = "MC_CM_AND_IAP_CALLINGPLAN_01";

        String cacheStr = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + key, this);
        if (!TextUtil.isEmpty(cacheStr)) {
            // The cache uses the receiver's format "price,minutes,texts,expiration". For example,
            // "4.99,100,200,30" shows the price text built from "4.99", the minutes from "100" and
            // the texts from "200".
            String[] cache = cacheStr.split(",");
            smallPackageName.setText(getString(R.string.Key_7253));
            smallPackageTexts.setText(CallingPlan.parseWholeUnits(cache[2]));
            smallPackageMins.setText(CallingPlan.parseWholeUnitsString(cache[1]));
            smallPackagePrice.setText(getString(R.string.private_pay_money_show, cache[0]));
        }

        RelativeLayout packageRelative = (RelativeLayout) findViewById(R.id.rl_one).findViewById(R.id.package_relative);
        // Only the small card reacts to isExpired. When it is set, the tappable area is gone, so
        // this plan cannot be opened.
        if (isExpired) {
            packageRelative.setVisibility(View.GONE);
        } else {
            packageRelative.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_package_small");

                    openPackageDetailsFromClick(R.string.Key_7253, "MC_CM_AND_IAP_CALLINGPLAN_01");
                }
            });
        }
        // When renewing a medium or large plan the small card is hidden. Example: renewing the
        // large plan with refillOneYear set hides the card and then shows it again. addMoreOnRenew
        // always shows it.
        if (isRenew && !TextUtil.isEmpty(renewPlanId)) {
            if (CallingPlan.isMcMediumPlanExact(renewPlanId) || CallingPlan.isMcLargePlanExact(renewPlanId)) {
                package1.setVisibility(View.GONE);
            }
            if (refillOneYear && CallingPlan.isMcLargePlanExact(renewPlanId)) {
                package1.setVisibility(View.VISIBLE);
            }
            if (addMoreOnRenew) {
                package1.setVisibility(View.VISIBLE);
            }
        }

        // This check runs last, so an Australian number hides the small card even if a renew rule
        // just made it visible.
        if (codeBean != null && codeBean.isAustralianNumber()) {
            package1.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the medium card. It is always tappable, shows the recommend label only when asked, and
     * is hidden only when renewing the large plan without refillOneYear or addMoreOnRenew.
     */
    public final void bindMediumPackage(boolean isExpired, boolean isNeedRecommend) {
        LinearLayout package1 = (LinearLayout) findViewById(R.id.rl_six);
        mediumPackageName = (TextView) package1.findViewById(R.id.tv_package_name);
        mediumPackageTexts = (TextView) package1.findViewById(R.id.tv_package_texts_number);
        mediumPackageMins = (TextView) package1.findViewById(R.id.tv_package_mins_number);
        mediumPackagePrice = (TextView) package1.findViewById(R.id.tv_package_price);

        TextView packageRecommend = (TextView) package1.findViewById(R.id.tv_package_recommend);

        TextView texts = (TextView) package1.findViewById(R.id.tv_package_texts);
        texts.setText(getString(R.string.Key_7251));
        TextView mins = (TextView) package1.findViewById(R.id.tv_package_mins);
        mins.setText(getString(R.string.Key_7252));

        mediumPackageName.getPaint().setFakeBoldText(true);
        mediumPackagePrice.getPaint().setFakeBoldText(true);

        // Reads the same cache format as the small card, keyed by the medium plan id.
        String key = "MC_CM_AND_IAP_CALLINGPLAN_06";
        String cacheStr = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + key, this);
        if (!TextUtil.isEmpty(cacheStr)) {
            String[] cache = cacheStr.split(",");
            mediumPackageName.setText(getString(R.string.Key_7254));
            mediumPackageTexts.setText(CallingPlan.parseWholeUnits(cache[2]));
            mediumPackageMins.setText(CallingPlan.parseWholeUnitsString(cache[1]));
            mediumPackagePrice.setText(getString(R.string.private_pay_money_show, cache[0]));
        }
        // The recommend label is shown only here. Without the flag, its visibility comes from the
        // layout.
        if (isNeedRecommend) {
            packageRecommend.setVisibility(View.VISIBLE);
            packageRecommend.setText(R.string.Key_5042_refill_recommend_label);
        }

        RelativeLayout packageRelative = (RelativeLayout) findViewById(R.id.rl_six).findViewById(R.id.package_relative);
        packageRelative.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_package_medium");
                openPackageDetailsFromClick(R.string.Key_7254, "MC_CM_AND_IAP_CALLINGPLAN_06");
            }
        });
        // Example: renewing "MC_CM_AND_IAP_CALLINGPLAN_11" with both refill flags false leaves the
        // medium card hidden.
        if (isRenew && !TextUtil.isEmpty(renewPlanId)) {
            if (CallingPlan.isMcLargePlanExact(renewPlanId)) {
                package1.setVisibility(View.GONE);
            }
            if (refillOneYear && CallingPlan.isMcLargePlanExact(renewPlanId)) {
                package1.setVisibility(View.VISIBLE);
            }
            if (addMoreOnRenew) {
                package1.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the large card. Its badge is always shown, and the renew rules here only ever make the
     * card visible, never hide it.
     */
    public final void bindLargePackage(boolean isExpired, boolean isNeedRecommend) {
        LinearLayout package1 = (LinearLayout) findViewById(R.id.rl_year);
        largePackageName = (TextView) package1.findViewById(R.id.tv_package_name);
        largePackageTexts = (TextView) package1.findViewById(R.id.tv_package_texts_number);
        largePackageMins = (TextView) package1.findViewById(R.id.tv_package_mins_number);
        largePackagePrice = (TextView) package1.findViewById(R.id.tv_package_price);

        TextView texts = (TextView) package1.findViewById(R.id.tv_package_texts);
        texts.setText(getString(R.string.Key_7251));
        TextView mins = (TextView) package1.findViewById(R.id.tv_package_mins);
        mins.setText(getString(R.string.Key_7252));

        ImageView iv_packege_ultimate = (ImageView) package1.findViewById(R.id.iv_packege_ultimate);
        iv_packege_ultimate.setVisibility(View.VISIBLE);

        largePackageName.getPaint().setFakeBoldText(true);
        largePackagePrice.getPaint().setFakeBoldText(true);
        // Cache lookup for the large plan id, in the same comma-separated format as the other two
        // cards.
        String key = "MC_CM_AND_IAP_CALLINGPLAN_11";
        String cacheStr = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + key, this);
        if (!TextUtil.isEmpty(cacheStr)) {
            String[] cache = cacheStr.split(",");
            largePackageName.setText(getString(R.string.Key_7255));
            largePackageTexts.setText(CallingPlan.parseWholeUnits(cache[2]));
            largePackageMins.setText(CallingPlan.parseWholeUnitsString(cache[1]));
            largePackagePrice.setText(getString(R.string.private_pay_money_show, cache[0]));
        }

        // The large card's tap area is always wired, whether or not the number is expired.
        RelativeLayout packageRelative = (RelativeLayout) findViewById(R.id.rl_year).findViewById(R.id.package_relative);
        packageRelative.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_package_large");
                openPackageDetailsFromClick(R.string.Key_7255, "MC_CM_AND_IAP_CALLINGPLAN_11");
            }
        });
        // Only addMoreOnRenew affects this card. Any other renew case keeps the visibility the
        // layout gives it.
        if (isRenew && !TextUtil.isEmpty(renewPlanId)) {
            if (addMoreOnRenew) {
                package1.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point for card taps. A second tap inside the ClickDebounce window is dropped, so the
     * details screen is not opened twice.
     */
    public final void openPackageDetailsFromClick(int titleId, String planId) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        openPackageDetails(titleId, planId);
    }

    /**
     * Opens the details screen with the stored values for planId. It returns silently when a map
     * is missing or has no price for the plan, for example before the reply arrives or when the
     * reply lacked that product. Cached text on a card does not make it tappable.
     */
    private void openPackageDetails(int titleId, String planId) {
        if (priceMap == null || smsCountMap == null || validMap == null || telTimeMap == null) {
            return;
        } else if (TextUtil.isEmpty(priceMap.get(planId))) {
            return;
        }

        DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_package_total");

        // Records the purchase path before leaving, so later purchase tracking can read it.
        PurchaseTracker.storePurchaseNumber("select_other_package");

        Intent intent = new Intent(this, PrivateMCPackageDetailsActivity.class);
        intent.putExtra("price", priceMap.get(planId));
        intent.putExtra("planId", planId);
        intent.putExtra("title", titleId);
        intent.putExtra("tel_time", telTimeMap.get(planId));
        intent.putExtra("sms_count", smsCountMap.get(planId));
        intent.putExtra("valid", validMap.get(planId));
        intent.putExtra("multi_country_number_tag", true);
        intent.putExtra("phonePackageCurrency", phoneCurrency);
        // Copies all of this screen's own extras after the explicit ones. An incoming extra with
        // the same key, such as "price", replaces the value set above.
        intent.putExtras(getIntent());
        // Request code 0. The result comes back in onActivityResult, which may close this screen.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.translate_left_in, R.anim.scale_center_out);
    }

    /**
     * Handles the product list reply and system locale changes. It stays registered from onCreate
     * until onDestroy.
     */
    public BroadcastReceiver productReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts whose command_tag is not 9 are dropped, except the locale change.
            int taskFlag = intent.getIntExtra("command_tag", 0);
            // Example: a GET_VIRTUAL_PRODUCTLIST broadcast with command_tag 9 passes, and the same
            // broadcast without the extra reads 0 and is dropped.
            if (taskFlag != 9 && !Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                return;
            }
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) { // 监听系统切换语言，切换后销毁窗口。
                finish();
            } else {
                if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                    // A missing errCode reads as -1, so it is treated as a failure and shows the
                    // timeout toast.
                    int errorCode = intent.getIntExtra("errCode", -1);
                    if (errorCode == 0) {
                        Logger.logInfo(TAG, "get virtual product list errorCode:" + errorCode);

                        ArrayList<VirtualProductBean> products = intent.getParcelableArrayListExtra("product_list");
                        // An empty or missing list only sends an analytics event. The cards keep
                        // their cached values and the maps stay empty.
                        if (products == null || products.size() <= 0) {
                            //黑名单用户
                            DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_package_black_list");
                        } else {
                            int index = 0;
                            for (VirtualProductBean product : products) {
                                // Only the three card plan ids are processed. Any other product is
                                // not cached and not added to the maps.
                                if (!("MC_CM_AND_IAP_CALLINGPLAN_01".equals(product.productId)
                                        || "MC_CM_AND_IAP_CALLINGPLAN_06".equals(product.productId)
                                        || "MC_CM_AND_IAP_CALLINGPLAN_11".equals(product.productId))) {
                                    continue;
                                }

                                selectedPrice = TelviVexUtil.formatMoney(product.price);

                                String text = getString(R.string.private_pay_money_show, selectedPrice);
                                String tel_time = product.minutes + "";
                                String sms_count = product.texts + "";
                                // The cache and the maps are written before the price check below,
                                // so a product with a negative price is still stored and stays
                                // tappable. The cache is written with the application context from
                                // UserSession.
                                PreferenceStore.putString2(PreferenceStore.multiCountryTelviVex + product.productId, selectedPrice + "," + product.minutes + "," + product.texts + "," + product.expiration, UserSession.getInstance().getAppContext());
                                priceMap.put(product.productId, selectedPrice);
                                telTimeMap.put(product.productId, tel_time);
                                smsCountMap.put(product.productId, sms_count);
                                validMap.put(product.productId, product.expiration + "");

                                if (product.productId.equals("MC_CM_AND_IAP_CALLINGPLAN_01")) {
                                    // The price check guards only the visible card text and the
                                    // currency, not the stored values.
                                    if (product.price >= 0) {
                                        phoneCurrency = product.currency;
                                        smallPackagePrice.setText(text);
                                        smallPackageName.setText(getString(R.string.Key_7253));
                                        smallPackageTexts.setText(CallingPlan.toWholeUnitsText(product.texts));
                                        smallPackageMins.setText(CallingPlan.toWholeUnitsString(product.minutes));
                                    }
                                } else if (product.productId.equals("MC_CM_AND_IAP_CALLINGPLAN_06")) {
                                    if (product.price >= 0) {
                                        phoneCurrency = product.currency;
                                        mediumPackagePrice.setText(text);
                                        mediumPackageName.setText(getString(R.string.Key_7254));
                                        mediumPackageTexts.setText(CallingPlan.toWholeUnitsText(product.texts));
                                        mediumPackageMins.setText(CallingPlan.toWholeUnitsString(product.minutes));
                                    }
                                } else if (product.productId.equals("MC_CM_AND_IAP_CALLINGPLAN_11")) {
                                    if (product.price >= 0) {
                                        phoneCurrency = product.currency;
                                        largePackagePrice.setText(text);
                                        largePackageName.setText(getString(R.string.Key_7255));
                                        largePackageTexts.setText(CallingPlan.toWholeUnitsText(product.texts));
                                        largePackageMins.setText(CallingPlan.toWholeUnitsString(product.minutes));
                                    }
                                }
                                index++;
                            }
                        }
                    } else {
                        ToastUtils.showToastResId(context, R.string.timeout_content);
                    }
                    // Runs after every GET_VIRTUAL_PRODUCTLIST reply, whether it succeeded or
                    // failed, so the loading dialog never stays open after a reply.
                    dismissLoadingDialog();
                }
            }

        }
    };

    private void registerProductReceiver() {
        // Listens for the product list action and for system locale changes, which close the
        // screen.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // From TIRAMISU on, the not-exported flag keeps other apps from delivering to this
        // receiver. Older releases use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(productReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(productReceiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result closes this screen. When the details screen sends go_to 1, the caller also
        // gets RESULT_OK with an intent naming PrivateRenewDetailActivity. Other result codes
        // leave the screen open.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int gotoWhere = data.getIntExtra("go_to", -1);
                if (1 == gotoWhere) {
                    Intent intent = new Intent(this, PrivateRenewDetailActivity.class);
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Shares the debounce with the card taps. Only the title back area is handled here, and it
        // logs an event before closing.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                DtAnalytics.trackEventNoLabel("purchase_number", "mc_select_package_back");
                finish();
                break;

            default:
                break;
        }
    }
}
