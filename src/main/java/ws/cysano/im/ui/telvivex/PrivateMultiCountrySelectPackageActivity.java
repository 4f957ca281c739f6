/*
 * Shows four calling-plan cards for one country code and lets the user open a details screen for
 * the tapped plan. onCreate reads the intent extras, binds each card from values cached in
 * preferences, registers the broadcast receiver, and then requests the product list with command
 * tag 9. The receiver keeps each product whose country scope contains the country code. It caches
 * that product's price, minutes, texts and expiration, stores them in four maps keyed by product
 * id, and refreshes the card's TextView fields. A card click sends the map values plus this
 * screen's own extras to PrivateMCPackageDetailsActivity, and an OK result from there closes this
 * screen.
 */
package ws.cysano.im.ui.telvivex;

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

import app.analytics.PurchaseTracker;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.guide.GuideManager;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;

public class PrivateMultiCountrySelectPackageActivity extends BasePrivateActivity implements OnClickListener {
    public static String logTag = "PrivateSelectPackageActivity";
    /**
     * Read from the "code_bean" extra in initServices; its countryCode picks the minute and text
     * slot in each product and is part of every cache key, and its expiredFlag is passed to the
     * binders as current.
     */
    public CodeBean codeBean;

    public TextView onePrice;
    public TextView oneTextsNumber;
    public TextView oneMinsNumber;
    public TextView onePackageName;


    public TextView mediumPrice;
    public TextView mediumTextsNumber;
    public TextView mediumMinsNumber;
    public TextView mediumPackageName;


    public TextView sixMonthPrice;
    public TextView sixMonthTextsNumber;
    public TextView sixMonthMinsNumber;
    public TextView sixMonthPackageName;

    public TextView yearPrice;
    public TextView yearTextsNumber;
    public TextView yearMinsNumber;
    public TextView yearPackageName;

    public String lastTextFirst = "";
    public String lastTextSecond = "";
    public String lastTextThird = "";
    public String lastTextFourth = "";

    public String priceText = "";

    /**
     * These four maps are keyed by product id and hold display strings. The receiver fills them
     * and openPackageDetails reads them, so a plan that no reply has reported yet yields null
     * extras.
     */
    public HashMap<String, String> prices;
    public HashMap<String, String> telTimes;
    public HashMap<String, String> smsCounts;
    public HashMap<String, String> validities;

    /**
     * Holds the currency of the last product in the reply's order whose price is non-negative,
     * whichever plan it was.
     */
    public String phoneCurrency;
    public boolean isRenew;
    public boolean refillOneYear;
    public String renewPlanId;

    /**
     * Registered in onCreate and unregistered in onDestroy. It handles both the product-list
     * broadcast and the system locale change.
     */
    public BroadcastReceiver virtualProductReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int commandTag = intent.getIntExtra("command_tag", 0);
            // Only replies carrying command tag 9, the tag this screen passes to
            // GetVirtualProductList, are handled. Replies to other screens' requests share the
            // same action, so anything without tag 9 is dropped unless it is the locale change.
            boolean isMyMessage = (commandTag == 9);
            if (!isMyMessage && !Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                return;
            }
            // A locale change closes the screen, because the plan names and formatted strings were
            // resolved under the old locale.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                finish();
            } else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                int errorCode = intent.getIntExtra("errCode", -1);
                // Any non-zero code, or a missing one defaulting to -1, shows the timeout toast
                // instead of updating the cards.
                if (errorCode == 0) {
                    Logger.logInfo(logTag, "get virtual product list errorCode:" + errorCode);
                    ArrayList<VirtualProductBean> productList = intent.getParcelableArrayListExtra("product_list");
                    if (productList != null && productList.size() > 0) {
                        for (VirtualProduct product : productList) {
                            // The returned index selects the per-country slot in minutesArrays and
                            // textsArrays. With a scope of {1, 44, 86} and country code 44, index
                            // 1 is used, while country code 7 yields -1 and the product is
                            // skipped.
                            int iIndex = indexOfCountryCode(codeBean.countryCode, product.countryCodeScope);
                            if (iIndex < 0) {
                                continue;
                            }
                            priceText = TelviVexUtil.formatMoney(product.price);
                            String priceShow = getString(R.string.private_pay_money_show, priceText);
                            String minTime = product.minutesArrays[iIndex] + "";
                            String smsCount = product.textsArrays[iIndex] + "";
                            // Cached as "price,minutes,texts,expiration" for the next screen opening
                            PreferenceStore.putString2(PreferenceStore.multiCountryTelviVex + product.productId + codeBean.countryCode, priceText + "," + product.minutesArrays[iIndex] +
                                    "," + product.textsArrays[iIndex] + "," + product.expiration, UserSession.getInstance().getAppContext());
                            // The maps and the cache are written for every matched product, even
                            // one with a negative price, whereas the card views below only change
                            // when the price is zero or more.
                            prices.put(product.productId, priceText);
                            telTimes.put(product.productId, product.minutesArrays[iIndex] + "");
                            smsCounts.put(product.productId, product.textsArrays[iIndex] + "");
                            validities.put(product.productId, product.expiration + "");
                            if (product.productId.equals("CM_AND_NEWCALLINGPLAN_04")) {
                                if (product.price >= 0) {
                                    phoneCurrency = product.currency;
                                    onePrice.setText(priceShow);
                                    onePackageName.setText(getString(R.string.Key_5065_Mini_Plan));
                                    oneTextsNumber.setText(smsCount);
                                    oneMinsNumber.setText(minTime);
                                }

                            } else if (product.productId.equals("CM_AND_NEWCALLINGPLAN_03")) {
                                if (product.price >= 0) {
                                    phoneCurrency = product.currency;
                                    mediumPrice.setText(priceShow);
                                    mediumPackageName.setText(getString(R.string.Key_5066_Medium_Plan));
                                    mediumTextsNumber.setText(smsCount);
                                    mediumMinsNumber.setText(minTime);
                                }

                            } else if (product.productId.equals("CM_AND_NEWCALLINGPLAN_02")) {
                                if (product.price >= 0) {
                                    phoneCurrency = product.currency;
                                    sixMonthPrice.setText(priceShow);
                                    sixMonthPackageName.setText(getString(R.string.Key_5031_call_plan_180day));
                                    sixMonthTextsNumber.setText(smsCount);
                                    sixMonthMinsNumber.setText(minTime);
                                }

                            } else if (product.productId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                                if (product.price >= 0) {
                                    phoneCurrency = product.currency;
                                    yearPrice.setText(priceShow);
                                    yearPackageName.setText(getString(R.string.Key_5065_Unlimited_Plan));
                                    // The year card always shows the unlimited-texts string in
                                    // place of the product's text count.
                                    yearTextsNumber.setText(R.string.private_unlimited_text);
                                    yearMinsNumber.setText(minTime);
                                }
                            }
                        }
                    }
                } else {
                    ToastUtils.showToastResId(context, R.string.timeout_content);
                }
                // Runs after both the success and the error branch of the product-list action, but
                // not on a locale change.
                dismissLoadingDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_multi_country_select_package);
        setCommonTitle(getString(R.string.private_title_select_package));
        // Runs after setContentView because the binders look up views in the layout. It runs
        // before the receiver is registered so that codeBean and the maps already exist when a
        // reply arrives.
        initServices();
        registerProductReceiver();
        loadVirtualProducts(codeBean);
        GuideManager.update();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerProductReceiver in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(virtualProductReceiver);
    }

    private void registerProductReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // From Android 13 on, the export flag is passed. RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out, while the locale-change system broadcast is still delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(virtualProductReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(virtualProductReceiver, filter);
        }
    }

    // Position of the country code in the product's scope, or -1 if it is not covered
    public final int indexOfCountryCode(int countryCode, int[] countryCodeScopes) {
        // A null or empty scope returns -1 without looping.
        int index = -1;
        if (countryCodeScopes != null && countryCodeScopes.length != 0) {
            int i = 0;
            for (; i < countryCodeScopes.length; i++) {
                if (countryCodeScopes[i] == countryCode) {
                    break;
                }
            }
            // If the loop ran off the end, no entry matched, so -1 is returned in place of the
            // length.
            return i == countryCodeScopes.length ? index : i;
        }
        return index;
    }

    public final void loadVirtualProducts(CodeBean codeBean) {
        // The loading dialog is dismissed by the receiver once the product-list reply arrives.
        showDialog();
        // The request is only sent for a user with a verified number. The 9 passed here is the
        // command tag that the receiver checks to recognise its own reply.
        if (UserSession.getInstance().hasVerifiedNumber) {
            // The region sent with the request is "CN" under a Chinese locale and "US" for every
            // other locale.
            String iso = FileUtils.isChineseLocale(this) ? "CN" : "US";
            Jucore.getInstance().getBriveToInst().GetVirtualProductList(0L, 9, 2, 2, iso,
                    "com.sentry.mlock", "");
        }
        showNetworkErrorDialog();
    }

    /**
     * Binds the middle card (product CM_AND_NEWCALLINGPLAN_03) into the medium* fields so the
     * receiver can update it later. The current and select arguments are not read here.
     */
    public final void bindMediumPlan(boolean current, boolean select) {
        LinearLayout ll_packageType = (LinearLayout) findViewById(R.id.rl_old_six);
        mediumPackageName = (TextView) ll_packageType.findViewById(R.id.tv_package_name);
        mediumTextsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_texts_number);
        mediumMinsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_mins_number);
        mediumPrice = (TextView) ll_packageType.findViewById(R.id.tv_package_price);
        ((TextView) ll_packageType.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        ((TextView) ll_packageType.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        mediumPackageName.getPaint().setFakeBoldText(true);
        mediumPrice.getPaint().setFakeBoldText(true);
        // The cached value is "price,minutes,texts,expiration", so index 0 is the price, 1 the
        // minutes and 2 the texts. If nothing is cached, the card keeps its layout defaults until
        // the reply arrives.
        String mediumPlan = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + "CM_AND_NEWCALLINGPLAN_03" + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!TextUtil.isEmpty(mediumPlan)) {
            String[] valueArray = mediumPlan.split(",");
            mediumPackageName.setText(getString(R.string.Key_5066_Medium_Plan));

            mediumTextsNumber.setText(valueArray[2]);
            mediumMinsNumber.setText(valueArray[1]);
            mediumPrice.setText(getString(R.string.private_pay_money_show, valueArray[0]));
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_old_six).findViewById(R.id.package_relative);
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.Key_5066_Medium_Plan, "CM_AND_NEWCALLINGPLAN_03");
            }
        });
        // While renewing plan 01 or 02, this card is hidden. It is shown again when refillOneYear
        // is set and the plan being renewed is 01.
        if (isRenew && !TextUtil.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01") || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_02")) {
                ll_packageType.setVisibility(View.GONE);
            }
            if (refillOneYear && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                ll_packageType.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the smallest card (product CM_AND_NEWCALLINGPLAN_04) into the one* fields, using the
     * same cache layout as the other cards.
     */
    public final void bindMiniPlan(boolean current, boolean select) {
        LinearLayout ll_packageType = (LinearLayout) findViewById(R.id.rl_one);
        onePackageName = (TextView) ll_packageType.findViewById(R.id.tv_package_name);
        oneTextsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_texts_number);
        oneMinsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_mins_number);
        onePrice = (TextView) ll_packageType.findViewById(R.id.tv_package_price);
        ((TextView) ll_packageType.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        ((TextView) ll_packageType.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        onePackageName.getPaint().setFakeBoldText(true);
        onePrice.getPaint().setFakeBoldText(true);
        String miniPlan = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + "CM_AND_NEWCALLINGPLAN_04" + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!TextUtil.isEmpty(miniPlan)) {
            String[] valueArray = miniPlan.split(",");
            onePackageName.setText(getString(R.string.Key_5065_Mini_Plan));

            oneTextsNumber.setText(valueArray[2]);
            oneMinsNumber.setText(valueArray[1]);
            onePrice.setText(getString(R.string.private_pay_money_show, valueArray[0]));
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_one).findViewById(R.id.package_relative);
        // When current (the code bean's expiredFlag) is true, the card's clickable area is hidden
        // instead of getting a listener, so this plan cannot be opened.
        if (current) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPackageDetails(R.string.Key_5065_Mini_Plan, "CM_AND_NEWCALLINGPLAN_04");
                }
            });
        }
        // This card is hidden when renewing any of plans 01, 02 or 03. For example, renewing 02
        // hides the mini and medium cards and leaves the six-month and year cards. With
        // refillOneYear and plan 01, each card is hidden and then made visible again, so all four
        // show.
        if (isRenew && !TextUtil.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01") || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_02") || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_03")) {
                ll_packageType.setVisibility(View.GONE);
            }
            if (refillOneYear && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                ll_packageType.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each binder looks up its card's views and stores them in fields. The receiver writes to
     * those fields, so this must run before any reply is handled.
     */
    public final void bindAllPlans(boolean current, boolean select) {
        bindMiniPlan(current, select);
        bindMediumPlan(current, select);
        bindSixMonthPlan(current, select);
        bindYearPlan(current, select);
    }

    /**
     * Binds the six-month card (product CM_AND_NEWCALLINGPLAN_02) into the sixMonth* fields.
     */
    public final void bindSixMonthPlan(boolean current, boolean select) {
        LinearLayout ll_packageType = (LinearLayout) findViewById(R.id.rl_six);
        sixMonthPackageName = (TextView) ll_packageType.findViewById(R.id.tv_package_name);
        sixMonthTextsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_texts_number);
        sixMonthMinsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_mins_number);
        sixMonthPrice = (TextView) ll_packageType.findViewById(R.id.tv_package_price);
        TextView tvRecommend = (TextView) ll_packageType.findViewById(R.id.tv_package_recommend);
        ((TextView) ll_packageType.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        ((TextView) ll_packageType.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        sixMonthPackageName.getPaint().setFakeBoldText(true);
        sixMonthPrice.getPaint().setFakeBoldText(true);
        String sixMonthPlan = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + "CM_AND_NEWCALLINGPLAN_02" + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!TextUtil.isEmpty(sixMonthPlan)) {
            String[] valueArray = sixMonthPlan.split(",");
            sixMonthPackageName.setText(getString(R.string.Key_5031_call_plan_180day));

            sixMonthTextsNumber.setText(valueArray[2]);
            sixMonthMinsNumber.setText(valueArray[1]);
            sixMonthPrice.setText(getString(R.string.private_pay_money_show, valueArray[0]));
        }
        // select comes from the "select_package_need_recommend" extra and only turns the recommend
        // label on; a false value leaves the label as the layout sets it.
        if (select) {
            tvRecommend.setVisibility(View.VISIBLE);
            tvRecommend.setText(R.string.Key_5042_refill_recommend_label);
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_six).findViewById(R.id.package_relative);
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.Key_5031_call_plan_180day, "CM_AND_NEWCALLINGPLAN_02");
            }
        });
        // Only renewal of plan 01 hides this card, and refillOneYear with plan 01 shows it again,
        // so in practice it stays visible whenever refillOneYear is set.
        if (isRenew && !TextUtil.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                ll_packageType.setVisibility(View.GONE);
            }
            if (refillOneYear && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                ll_packageType.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the year card (product CM_AND_NEWCALLINGPLAN_01), which has no renewal rule and so
     * stays visible in every renew case.
     */
    public final void bindYearPlan(boolean current, boolean select) {
        LinearLayout ll_packageType = (LinearLayout) findViewById(R.id.rl_year);
        yearPackageName = (TextView) ll_packageType.findViewById(R.id.tv_package_name);
        yearTextsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_texts_number);
        yearMinsNumber = (TextView) ll_packageType.findViewById(R.id.tv_package_mins_number);
        yearPrice = (TextView) ll_packageType.findViewById(R.id.tv_package_price);
        ((TextView) ll_packageType.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        ((TextView) ll_packageType.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        // Only this card turns on the ultimate icon.
        ImageView packageUltimate = (ImageView) ll_packageType.findViewById(R.id.iv_packege_ultimate);
        packageUltimate.setVisibility(View.VISIBLE);
        yearPackageName.getPaint().setFakeBoldText(true);
        yearPrice.getPaint().setFakeBoldText(true);
        String yearPlan = PreferenceStore.getString2(PreferenceStore.multiCountryTelviVex + "CM_AND_NEWCALLINGPLAN_01" + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!TextUtil.isEmpty(yearPlan)) {
            String[] valueArray = yearPlan.split(",");
            yearPackageName.setText(getString(R.string.Key_5065_Unlimited_Plan));
            yearTextsNumber.setText(getString(R.string.private_unlimited_text));
            // Only the price and minutes are read from the cache, because the texts field always
            // shows the unlimited string.
            yearMinsNumber.setText(valueArray[1]);
            yearPrice.setText(getString(R.string.private_pay_money_show, valueArray[0]));
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_year).findViewById(R.id.package_relative);
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.Key_5065_Unlimited_Plan, "CM_AND_NEWCALLINGPLAN_01");
            }
        });
    }

    public final void openPackageDetails(int packageNameId, String planId) {
        // Shares the debounce check with onClick, so a fast second tap on any card or on the back
        // button is ignored.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        if (prices == null || smsCounts == null || validities == null || telTimes == null) {
            return;
        }
        // The purchase tracker records the selection before the details screen opens.
        PurchaseTracker.storePurchaseNumber("select_other_package");
        Intent intent = new Intent(this, PrivateMCPackageDetailsActivity.class);
        intent.putExtra("price", prices.get(planId));
        intent.putExtra("planId", planId);
        intent.putExtra("title", packageNameId);
        intent.putExtra("tel_time", telTimes.get(planId));
        intent.putExtra("sms_count", smsCounts.get(planId));
        intent.putExtra("valid", validities.get(planId));
        intent.putExtra("multi_country_number_tag", true);
        intent.putExtra("phonePackageCurrency", phoneCurrency);
        // This screen's incoming extras are copied in after the plan values, so an incoming extra
        // with the same key, such as "planId", replaces the value set above.
        intent.putExtras(getIntent());
        // Request code 0; onActivityResult does not check it and reacts only to resultCode.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.translate_left_in, R.anim.scale_center_out);
    }

    public final void initServices() {
        // Every binder and the receiver dereference codeBean, so this screen relies on the
        // starting intent carrying "code_bean".
        codeBean = getIntent().getParcelableExtra("code_bean");
        boolean hasCurrentRemianPlan = getIntent().getBooleanExtra("select_package_need_recommend", false);
        isRenew = getIntent().getBooleanExtra("is_renew", false);
        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        refillOneYear = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
        // The maps are created after the cards are bound; nothing reads them until a reply or a
        // click arrives.
        bindAllPlans(codeBean.expiredFlag, hasCurrentRemianPlan);
        prices = new HashMap<String, String>();
        telTimes = new HashMap<String, String>();
        smsCounts = new HashMap<String, String>();
        validities = new HashMap<String, String>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result closes this screen. A "go_to" of 1 also hands an OK result to the caller,
        // with an intent naming PrivateRenewDetailActivity for it to act on.
        if (resultCode == RESULT_OK) {
            int goTO = -1;
            if (data != null) {
                goTO = data.getIntExtra("go_to", -1);
            }
            if (1 == goTO) {
                Intent privateEx = new Intent(this, PrivateRenewDetailActivity.class);
                setResult(RESULT_OK, privateEx);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        // Only the title bar's back area is handled; the plan cards use their own listeners set in
        // the binders.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }

}
