/*
 * Shows one chosen phone number with two subscription plan cards, lets the user switch between
 * them, and starts payment for the selected plan. onCreate builds both cards from CallingPlan
 * parameters, then reads the number bean and country code from the intent, and registers a shared
 * receiver for purchase broadcasts. The useLargePackage flag holds the selection: a tap on either
 * card sets it, rewrites the cancel-anytime text and restyles both cards, and startPurchase later
 * reads it to pick the price and plan key for the payment screen. Closing reopens the country
 * number selection screen with the same country code.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.PurchaseTracker;
import app.billing3.CallingPlan;
import app.phone.PhoneNumberUtils;
import app.plan.number.TrialNumberManager;
import app.telvivex.db.TelviVexTableOperation;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

public class PrivateMCRandomDirectConfirmActivity extends BasePrivateActivity implements View.OnClickListener {

  public TextView phoneNumberText;
  public LinearLayout subsTermsDescLayout;
  public TextView cancelAnytimeText;
  public CodeBean codeBean;

  public int countryCode;
  public String largePriceText;
  public String unlimitedPriceText;

  /**
   * Selection state, where true means the plan 06 card and false the plan 11 card. It starts true,
   * so the cancel-anytime text and any purchase use the large price until the other card is
   * tapped.
   */
  public boolean useLargePackage = true;

  public RelativeLayout largePackageLayout;
  public RelativeLayout largeSelectedLayout;
  public TextView largeSelectedTagText;
  public TextView largePackageNameText;
  public TextView largePackageInfoText;
  public TextView largePackagePriceText;
  public ImageView largeChooseIcon;

  public RelativeLayout unlimitedPackageLayout;
  public RelativeLayout unlimitedSelectedLayout;
  public TextView unlimitedSelectedTagText;
  public TextView unlimitedPackageName;
  public TextView unlimitedPackageInfo;
  public TextView unlimitedPackagePrice;
  public ImageView unlimitedChooseIcon;
  public String[] unlimitedPackageData;
  public String[] largePackageData;

  /**
   * Created with this activity and registered in onCreate for the lifetime of the screen.
   * startPurchase configures it with the number and buy tag before the payment screen opens, so
   * later purchase broadcasts can be matched to this number.
   */
  public InitPhoneNumberDataAfterBuyReceiver phoneNumberReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_private_mc_random_direct_confirm);
    // initViews must run before initServices, because initServices writes the number into
    // phoneNumberText, which initViews looks up.
    initViews();
    initServices();

    //订阅回调
    registerPurchaseReceiver();
    TrialNumberManager.getInstance().markDirectBuyAlertShown();

    PurchaseTracker.savePurchaseNumber("mc_buy_in_country_view");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerPurchaseReceiver in onCreate; the receiver stays registered until the
    // activity is destroyed.
    unregisterReceiver(phoneNumberReceiver);
  }

  public final void initViews() {
    phoneNumberText = (TextView) findViewById(R.id.tv_phone);
    initLargePackageView();
    initUnlimitedPackageView();
    cancelAnytimeText = (TextView) findViewById(R.id.phone_free_number_cancel_anytime);
    // Runs only after both card init methods, because it formats largePriceText, which
    // bindLargePackageData fills; called any earlier it would format a null price.
    bindCancelAnytimeText();

    subsTermsDescLayout = (LinearLayout) findViewById(R.id.subs_terms_desc_ll);
    View freeTrialDescLayout = subsTermsDescLayout
        .findViewById(R.id.subs_terms_freetrial_desc_ll);
    // Only the free-trial part of the terms block is hidden on this screen; the rest of the terms
    // stays visible.
    freeTrialDescLayout.setVisibility(View.GONE);
  }

  public final void bindCancelAnytimeText() {
    // Picks the full price string of the selected plan. For example, after a tap on the unlimited
    // card, useLargePackage is false and the text shows unlimitedPriceText.
    if (useLargePackage) {
      cancelAnytimeText.setText(getString(R.string.phone_confirm_cancel_anytime_new,largePriceText));
    }else{
      cancelAnytimeText.setText(getString(R.string.phone_confirm_cancel_anytime_new,unlimitedPriceText));
    }
  }

  public final void initServices() {
    // The code_bean extra must be present, because the next line calls getInternationalNumber on
    // it. The country code falls back to 32 when absent and is used only when navigating back.
    codeBean = getIntent().getParcelableExtra("code_bean");
    phoneNumberText.setText(codeBean.getInternationalNumber());
    countryCode = getIntent().getIntExtra("country_code", 32);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    PurchaseTracker.storePurchaseNumber("mc_pack_buy_close_in_country");
    // Carries countryCode back so the selection screen reopens for the same country.
    Intent intent = new Intent(this, PrivateMultiCountrySelectNumberNewFlowActivity.class);
    intent.putExtra("country_code", countryCode);
    startActivity(intent);
    finish();
  }

  @Override
  public void onClick(View v) {

    // A tap that ClickDebounce reports as a fast repeat is dropped, so a double tap on continue
    // does not open two payment screens.
    if (ClickDebounce.isFastDoubleClick()) {
      return;
    }

    switch (v.getId()) {
      case R.id.btn_continue:
        startPurchase();
        break;
      case R.id.close_img:
        onBackPressed();
        break;
      case R.id.termsofservice_textview: {
        Intent intent = new Intent();
        // The type extra tells WebViewActivity which page to show: 0 for terms of service here, 1
        // for the privacy policy below.
        intent.putExtra("type", "0");
        intent.setClass(this, WebViewActivity.class);
        this.startActivity(intent);
      }
      break;

      case R.id.privacypolicy_textview: {
        Intent intent = new Intent();
        intent.putExtra("type", "1");
        intent.setClass(this, WebViewActivity.class);
        this.startActivity(intent);
      }
      break;
      case R.id.mc_large_package_rl:
        // Order is flag first, then text, then styling, so the cancel-anytime text already
        // reflects the new selection when the cards are restyled.
        useLargePackage = true;
        bindCancelAnytimeText();
        selectLargePackage();
        break;
      case R.id.mc_unlimited_package_rl:
        useLargePackage = false;
        bindCancelAnytimeText();
        selectUnlimitedPackage();
        break;
    }
  }

  public final void initLargePackageView(){
    largePackageLayout = (RelativeLayout)findViewById(R.id.mc_large_package_rl);

    // Both cards include the same item layout, so each child is looked up inside its own card
    // root; an activity-level findViewById would return the first card's views for both.
    largeSelectedLayout = (RelativeLayout) largePackageLayout.findViewById(R.id.mc_selected_ll);
    largeSelectedTagText = (TextView) largePackageLayout.findViewById(R.id.mc_selected_right_tag_tv);
    largePackageNameText = (TextView)largePackageLayout.findViewById(R.id.mc_package_name);
    largePackageInfoText = (TextView)largePackageLayout.findViewById(R.id.mc_package_info);
    largePackagePriceText = (TextView)largePackageLayout.findViewById(R.id.mc_package_price);
    largeChooseIcon = (ImageView)largePackageLayout.findViewById(R.id.choose_item_iv);

    largePackageLayout.setOnClickListener(this);
    bindLargePackageData();
  }

  public final void initUnlimitedPackageView(){
    unlimitedPackageLayout = (RelativeLayout) findViewById(R.id.mc_unlimited_package_rl);


    unlimitedSelectedLayout = (RelativeLayout) unlimitedPackageLayout.findViewById(R.id.mc_selected_ll);
    unlimitedSelectedTagText = (TextView)unlimitedPackageLayout.findViewById(R.id.mc_selected_right_tag_tv);
    // The unlimited card starts unselected: tag hidden, grey price, empty choose icon and grey
    // background, while the large card keeps the layout's default look.
    unlimitedSelectedTagText.setVisibility(View.GONE);
    unlimitedPackageName = (TextView)unlimitedPackageLayout.findViewById(R.id.mc_package_name);
    unlimitedPackageInfo = (TextView)unlimitedPackageLayout.findViewById(R.id.mc_package_info);
    unlimitedPackagePrice = (TextView)unlimitedPackageLayout.findViewById(R.id.mc_package_price);
    unlimitedPackagePrice.setTextColor(getResources().getColor(R.color.color_333333));
    unlimitedChooseIcon = (ImageView)unlimitedPackageLayout.findViewById(R.id.choose_item_iv);
    unlimitedChooseIcon.setBackgroundResource(R.drawable.cysano_select_no);
    //default unselect
    unlimitedSelectedLayout.setBackgroundResource(R.drawable.coverme_btn_small_f6f6f6_bg);

    unlimitedPackageLayout.setOnClickListener(this);

    bindUnlimitedPackageData();
  }

  public final void bindLargePackageData(){
    largePackageNameText.setText(getString(R.string.Key_7254));

    largePackageData = new String[4];
    // getPlanParams fills the array for the plan 06 key. Index 0 is used as the price, and indexes
    // 1 and 2 are raw minute and data amounts that CallingPlan converts to whole units.
    // Integer.parseInt throws if either entry is not a number.
    largePackageData = CallingPlan.getPlanParams("ar_group_mc_cm_and_iap_callingplan_06", largePackageData, "");
    int minutes = CallingPlan.toWholeUnitsValue(Integer.parseInt(largePackageData[1]));
    int dataPlan = CallingPlan.toWholeUnits(Integer.parseInt(largePackageData[2]));
    largePackageInfoText.setText(getString(R.string.phone_mc_package_info,String.valueOf(dataPlan),String.valueOf(minutes)));

    // Builds the price by wrapping the raw price in the money format and then in the medium-price
    // template. The result is kept in a field so bindCancelAnytimeText can reuse it.
    largePriceText = getString(R.string.phone_mc_price_medium,getString(R.string.private_pay_money_show,largePackageData[0]));
    largePackagePriceText.setText(largePriceText);
  }

  public final void bindUnlimitedPackageData(){
    unlimitedPackageName.setText(getString(R.string.Key_7255));

    unlimitedPackageData = new String[4];
    // Same layout of values as the large card, read from the plan 11 key.
    unlimitedPackageData = CallingPlan.getPlanParams("ar_group_mc_cm_and_iap_callingplan_11", unlimitedPackageData, "");
    int minutes = CallingPlan.toWholeUnitsValue(Integer.parseInt(unlimitedPackageData[1]));
    int dataPlan = CallingPlan.toWholeUnits(Integer.parseInt(unlimitedPackageData[2]));
    unlimitedPackageInfo.setText(getString(R.string.phone_mc_package_info,String.valueOf(dataPlan),String.valueOf(minutes)));

    // Uses the large-price template, unlike the plan 06 card, and stores the result for the
    // cancel-anytime text.
    unlimitedPriceText = getString(R.string.phone_mc_price_large,getString(R.string.private_pay_money_show,unlimitedPackageData[0]));
    unlimitedPackagePrice.setText(unlimitedPriceText);
  }

  /**
   * Styles the large card as selected and the unlimited card as unselected, so exactly one card
   * looks chosen after each tap.
   */
  public final void selectLargePackage(){
    largeSelectedLayout.setBackgroundResource(R.drawable.cysano_btn_yellow_7219_edge_4dp);
    largeSelectedTagText.setVisibility(View.VISIBLE);
    largeChooseIcon.setBackgroundResource(R.drawable.icon_tickbox_selected);
    largePackagePriceText.setTextColor(this.getResources().getColor(R.color.color_FF7219));

    //unselect item
    unlimitedSelectedLayout.setBackgroundResource(R.drawable.coverme_btn_small_f6f6f6_bg);
    unlimitedSelectedTagText.setVisibility(View.GONE);
    unlimitedChooseIcon.setBackgroundResource(R.drawable.cysano_select_no);
    unlimitedPackagePrice.setTextColor(getResources().getColor(R.color.color_333333));
  }

  public final void selectUnlimitedPackage(){
    largeSelectedLayout.setBackgroundResource(R.drawable.coverme_btn_small_f6f6f6_bg);
    largeSelectedTagText.setVisibility(View.GONE);
    largeChooseIcon.setBackgroundResource(R.drawable.cysano_select_no);
    largePackagePriceText.setTextColor(this.getResources().getColor(R.color.color_333333));


    unlimitedSelectedLayout.setBackgroundResource(R.drawable.cysano_btn_yellow_7219_edge_4dp);
    // The unlimited card's tag stays hidden even when that card is selected; only the large card
    // ever shows its tag.
    unlimitedSelectedTagText.setVisibility(View.GONE);
    unlimitedChooseIcon.setBackgroundResource(R.drawable.icon_tickbox_selected);
    unlimitedPackagePrice.setTextColor(getResources().getColor(R.color.color_FF7219));
  }

  /**
   * Configures the shared receiver and the static pendingBuyTag with tag 33 before any check runs,
   * so the receiver state is set even when a dialog below stops the purchase. needsPayment is true
   * when no plan has been bought yet.
   */
  public final void startPurchase() {
    final String displayName = TelviVexTableOperation.generateDisplayName();
    final boolean needsPayment = !TelviVexTableOperation.hasPurchasedPlan();
    phoneNumberReceiver.setShowSubsBuyAgain(false);
    phoneNumberReceiver.initFromExistingNumber(codeBean,
        codeBean.getInternationalNumber(), displayName, needsPayment,
        33, false, true);
    InitPhoneNumberDataAfterBuyReceiver.pendingBuyTag = 33;

    String price;
    String planId;
    // The selection flag decides the price passed to payment, the tracking label and the plan key
    // that is resolved into ids below.
    if(useLargePackage){
      price = largePackageData[0];
      PurchaseTracker.storePurchaseNumber("mc_pack_media_buy_in_country");
      planId = "MC_CM_AND_IAP_CALLINGPLAN_06";
    }else{
      price = unlimitedPackageData[0];
      PurchaseTracker.storePurchaseNumber("mc_pack_large_buy_in_country");
      planId = "MC_CM_AND_IAP_CALLINGPLAN_11";
    }
    String planCodeId = buildPlanId(planId);
    // An empty resolved plan id stops the purchase with an info dialog, and no payment screen
    // opens.
    if (TextUtil.isEmpty(planCodeId)) {
      //terminate action when planId illegal.
      MessageDialog dialog = new MessageDialog(this);
      dialog.setTitle(R.string.info);
      dialog.setMessage(R.string.Key_7260);
      dialog.setPositiveButton(R.string.ok, null);
      dialog.show();
      return;
    }
    // When isAllowedCountry returns true for the number's country code, a dialog is shown and the
    // purchase stops.
    if (PhoneNumberUtils.isAllowedCountry(codeBean.countryCode)) {
      MessageDialog dialog = new MessageDialog(this);
      dialog.setTitle(R.string.info);
      dialog.setMessage(R.string.Key_7261);
      dialog.setPositiveButton(R.string.cancel, null);
      dialog.show();
      return;
    }
    // The progress dialog is shown before payment opens and is hidden in onActivityResult.
    showDialog();
    String subsProductId = buildSubsProductId(planId);

    Intent intent = new Intent(PrivateMCRandomDirectConfirmActivity.this,
        AndroidPayMainActivity.class);
    intent.putExtra("planId", planCodeId);
    intent.putExtra("price", price);
    intent.putExtra("packageName", "");
    intent.putExtra("orderAction", TelviVexUtil.buildPayJson(codeBean, false));
    intent.putExtra("tag", 33);
    intent.putExtra("is_renew", false);
    intent.putExtra("code_bean", codeBean);
    intent.putExtra("receiver_user_id", "");
    intent.putExtra("isSubs", true);
    intent.putExtra("subsPId", subsProductId);
    intent.putExtra("showSubsBuyAgainDialog", false);
    // Request code 4 is what onActivityResult matches, and tag 33 matches pendingBuyTag set above.
    startActivityForResult(intent, 4);
  }

  public final String buildSubsProductId(String planId) {
    // Resolves the alternate id for the same plan key, using the same false and empty-string
    // arguments as buildPlanId.
    String subsPid = CallingPlan.getAltPlanId(planId, false, "");
    return subsPid;
  }

  public final String buildPlanId(String planId) {
    return CallingPlan.getPlanId(planId, false, "");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 4) {
      boolean isPayPal = false;
      final Intent data1 = data;
      // On RESULT_OK the progress dialog is hidden unless the result has is_paypal set to true, in
      // which case it stays up. On any other result code it is hidden.
      if (resultCode == RESULT_OK) {
        isPayPal = data1.getBooleanExtra("is_paypal", false);
        if (!isPayPal) {
          hideDialog();
        }
      } else {
        hideDialog();
      }
      if (4 == requestCode) {
        if (4 == requestCode &&
            RESULT_OK == resultCode && null != data) {
          if (data.hasExtra("showSubsBuyAgainDialog")) {
            boolean showSubsBuyAgain = data.getBooleanExtra("showSubsBuyAgainDialog", false);
          }
        }
      }
    }
  }

  private void registerPurchaseReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    // These three actions are delivered to phoneNumberReceiver until onDestroy unregisters it.
    intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
    intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
    intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
    this.registerReceiver(phoneNumberReceiver, intentFilter);
  }
}
