/*
 * Shows the confirmation page for a chosen phone number, offers up to three subscription plans,
 * and starts a purchase when one is tapped. onCreate binds views, measures the collapsible header,
 * starts a seven-minute reserve countdown, reads the number and plan group, registers receivers
 * and loads store prices, in that order because each later step reads views or fields set by an
 * earlier one. A purchase records the chosen plan on buyReceiver and sends a lock request for the
 * number, and results come back as broadcasts or through onActivityResult. Back and countdown
 * expiry first show a one-time retention dialog. After that, back just finishes, while expiry
 * opens a retention activity and then finishes. Touch moves are intercepted to shrink or grow the
 * title bar, and the reserve-time text scales with it.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;

import app.analytics.DtAnalytics;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.plan.PurchaseHelper;
import app.config.PackageConfig;
import app.consent.ConsentHelper;
import app.telvivex.gift.PhoneNumberGiftController;
import app.plan.number.PackageGroupManager;
import app.billing3.CallingPlan;
import j.a.a.g.session.AccountUtil;
import j.a.a.g.session.BlPasswordManager;
import app.ui.billing.BillingViewModel;
import app.drawer.callback.StateListener;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.dialog.CustomDialog;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.InitPhoneNumberDataAfterBuyReceiver;

public class PrivateConfirmActivity extends BasePrivateActivity implements View.OnClickListener {
   /**
    * Holds the primary, secondary and tertiary plan ids, which purchasePackage maps to plan types
    * 1, 2 and 3. It is set in readIntentData, and the price and billing code reads it afterwards.
    */
   public PackageConfig.PackageEntry packageInfo;
   public String phoneNumber;
   public CodeBean codeBean;
   public TextView phoneNumberText;
   public boolean isUsPhone = false;
   public String languageCode;
   /**
    * Inverse of TelviVexTableOperation.isRegionChecked(), passed on to buyReceiver when a purchase
    * starts.
    */
   public boolean needsRegionCheck;
   public RelativeLayout titleLayout;
   public TextView reserveTimeText;
   /**
    * Receives the lock, order and bind broadcasts registered in registerReceivers, and carries the
    * order info that purchasePackage sets before each lock request.
    */
   public InitPhoneNumberDataAfterBuyReceiver buyReceiver = new InitPhoneNumberDataAfterBuyReceiver(this);
   /**
    * These three sizes are static, so every instance shares them. initDimensions rewrites them on
    * each onCreate from the current layout.
    */
   public static int scrollRange = 0;
   public static int maxTitleHeight = 0;
   public static int minTitleHeight = 0;
   public int touchStartY = 0;
   /**
    * Pixels the title bar is currently collapsed from its full height, from 0 up to scrollRange.
    */
   public int dragOffset = 0;
   /**
    * dragOffset divided by scrollRange, so 0 means fully expanded and 1 fully collapsed. It drives
    * the reserve-time text size.
    */
   public float dragFraction = 0f;
   public float maxTextSize = 0f;
   public float minTextSize = 0f;
   public int reserveTimeLeftMargin = 0;
   public int reserveTimeTopMargin = 0;
   /**
    * One-shot guard. The first showBackDialog call clears it, so the retention dialog appears at
    * most once per activity instance.
    */
   public boolean canShowBackDialog = true;
   /**
    * Lets the countdown's onFinish act only while the activity is in the foreground.
    */
   public boolean isResumed = false;
   public TextView reserveTimeSecondaryText;
   private static final long reserveTime = 1000L * 60L * 7L; // 7 minutes timer
   private static final long timeInterval = 1000L;
   /**
    * True when the close button was hidden in initServices, which also turns openBackDetention
    * into a no-op.
    */
   public boolean isCloseHidden = false;
   public boolean isPromoActive;
   public BillingViewModel billingViewModel;
   public BillingClientLifecycle billingLifecycle;
   public TextView subsInfoView;
   public TextView phoneDesc1Text;
   public TextView phoneDesc2Text;
   public TextView phoneDesc3Text;
   public TextView phoneDesc4Text;
   public TextView masterPackageText;
   public TextView vicePackageText;
   public TextView thirdPackageText;

   /**
    * Counts down 7 minutes in 1-second ticks and redraws the reserve label on every tick. It is
    * started in initServices and cancelled in onDestroy.
    */
   public CountDownTimer reserveCountDown = new CountDownTimer(reserveTime, timeInterval) {
      @Override
      public void onFinish() {
         // Shows a zeroed time in the burn_color_FF2444 style, because isBig is false.
         setReserveTimeText("00:00", false);

         // When the timer runs out in the background, nothing further happens, and the page stays
         // open with 00:00.
         if (isResumed) {
            // The first expiry shows the retention dialog, which finishes the activity on its
            // onShow path. If the dialog was already used, the retention activity opens instead
            // and this page closes.
            if (!showBackDialog(true)) {
               openBackDetention();
               finish();
            }
         }
      }

      @Override
      public void onTick(long millisUntilFinished) {
         // Integer division drops the sub-second part, so 125999 ms becomes 125 seconds.
         int seconds = (int) (millisUntilFinished / 1000);
         String text = DateUtil.formatDurationMinSec(seconds);
         // Above two minutes the time uses the bl_color_FF7623 color, and at 120 seconds or less
         // it switches to burn_color_FF2444. For example, 121 s stays in the first color and 120 s
         // switches.
         setReserveTimeText(text, seconds > 120);
      }
   };

   /**
    * Call order matters here: bindViews must come first, because initDimensions, initServices and
    * readIntentData all read the bound views. readIntentData must precede showCanadaFlag and
    * loadBilling, which read codeBean and packageInfo.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_bl_private_confirm);

      bindViews();

      initDimensions();
      initServices();

      readIntentData();

      registerReceivers();

      loadBilling();

      // Marks the confirm step as reached in the password manager before any purchase can run.
      BlPasswordManager.setConfirmPhoneSelected();

      showCanadaFlag();

      DtAnalytics.trackEventNoLabel("guide_process", "adpromote_sub_initView");
      DtAnalytics.trackEvent("1ggr40", "adpromote_sub_initView");
      DtAnalytics.trackEventNoLabel("category_buy", "purchase_page_view");
      DtAnalytics.trackLabeledEvent("category_buy", PackageGroupManager.getInstance().appendGroupIndex("purchase_page_view"), AccountUtil.getAccountName());
   }

   public void onPause() {
      super.onPause();
      isResumed = false;
   }

   public void onResume() {
      super.onResume();
      isResumed = true;
   }

   /**
    * Unregisters both receivers added in registerReceivers. The timer is cancelled so onFinish
    * cannot run dialogs or start activities after destruction.
    */
   public void onDestroy() {
      super.onDestroy();

      unregisterReceiver(buyReceiver);
      unregisterReceiver(restoreSubsReceiver);
      if (reserveCountDown != null) {
         reserveCountDown.cancel();
      }
   }

   /**
    * Increments the attempt counter before the check. Because loadAttempts starts at 1, the calls
    * with values 1, 2 and 3 proceed and the fourth returns at once, so the billing observer
    * retries at most three loads in total.
    */
   public final void loadBilling() {
      int loadAttempts = this.loadAttempts;
      this.loadAttempts = loadAttempts + 1;

      if (loadAttempts > 3) {
         return;
      }

      // ViewModelProvider returns the same activity-scoped BillingViewModel on retries, so
      // repeated calls do not create new models.
      billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
      billingLifecycle = ((KexinApp) getApplication()).getBillingLifecycle();

      // billingObserver receives the readiness result and either applies prices or calls back into
      // this method.
      PurchaseHelper.observePurchaseQuery(this, billingObserver, billingViewModel, billingLifecycle);
   }

   public final String getVicePackageId() {
      return packageInfo.secondary;
   }

   public final String getVicePackagePrice() {
      // Both price getters return the locally configured price from CallingPlan, not the store
      // price that updatePricesFromSku loads.
      return CallingPlan.getBlPrice(packageInfo.secondary);
   }

   public final String getMasterPackageId() {
      return packageInfo.primary;
   }

   public final String getMasterPackagePrice() {
      return CallingPlan.getBlPrice(packageInfo.primary);
   }

   public final void initDimensions() {
      // The layout's initial title height is taken as the fully expanded size, so the layout must
      // give the title a fixed height rather than a wrap or match value.
      maxTitleHeight = titleLayout.getLayoutParams().height;
      minTitleHeight = getResources().getDimensionPixelSize(R.dimen.space_35);
      // Gives the pixel distance the title can collapse. For example, with a 200 px header and a
      // 70 px minimum, scrollRange is 130.
      scrollRange = maxTitleHeight - minTitleHeight;
      maxTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_20);
      minTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_16);
      RelativeLayout.LayoutParams timeParam = (RelativeLayout.LayoutParams) reserveTimeText.getLayoutParams();
      // The margins are captured together with the sizes during setup.
      reserveTimeLeftMargin = timeParam.leftMargin;
      reserveTimeTopMargin = timeParam.topMargin;
   }

   public final void readIntentData() {
      // Any exception here is only printed. Fields assigned after the failing step, such as
      // packageInfo and the price texts, then keep their defaults.
      try {
         Intent intent = getIntent();
         // codeBean may be absent. Then the phone text stays unset, and purchasePackage returns
         // without buying.
         codeBean = intent.getParcelableExtra("code_bean");
         isUsPhone = getIntent().getBooleanExtra("isUsPhone", false);
         if (null != codeBean) {
            phoneNumber = codeBean.getPhoneNumber();
            // phoneNumber already starts with its country code
            phoneNumberText.setText(codeBean.getInternationalNumber());
         }

         languageCode = TelviVexTableOperation.getLanguageCode();
         needsRegionCheck = !TelviVexTableOperation.isRegionChecked();

         // Must be set before resetPriceTexts, trackFreeTrialPromo and updateSubsInfo, which all
         // read packageInfo.
         packageInfo = PackageGroupManager.getInstance().getGroupPackage();
         // Fills the plan buttons with empty prices until store prices arrive through
         // billingObserver.
         resetPriceTexts();
         trackFreeTrialPromo();
         updateSubsInfo();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void bindViews() {
      phoneNumberText = findViewById(R.id.tv_phone);
      titleLayout = findViewById(R.id.confirm_top_title_rl);
      reserveTimeText = findViewById(R.id.phone_number_reserve_time_tv);
      // Both fields point to the same view id, so they refer to the same TextView.
      reserveTimeSecondaryText = findViewById(R.id.phone_number_reserve_time_tv);
      findViewById(R.id.close_rl).setOnClickListener(this);
      subsInfoView = findViewById(R.id.bl_subs_info_tv);
      phoneDesc1Text = findViewById(R.id.phone_desc_1_tv);
      phoneDesc2Text = findViewById(R.id.phone_desc_2_tv);
      phoneDesc3Text = findViewById(R.id.phone_desc_3_tv);
      phoneDesc4Text = findViewById(R.id.phone_desc_4_tv);
      masterPackageText = findViewById(R.id.package_master_tv);
      vicePackageText = findViewById(R.id.package_vice_tv);
      thirdPackageText = findViewById(R.id.package_third_tv);
      masterPackageText.setOnClickListener(this);
      vicePackageText.setOnClickListener(this);
      thirdPackageText.setOnClickListener(this);
   }

   public final void initServices() {
      // A passed password flow counts as an active promotion here and feeds the landscape check
      // below.
      isPromoActive = BlPasswordManager.hasPasswordFlowPassed();
      findViewById(R.id.top_bubble_iv).setVisibility(View.GONE);

      // Only a landscape session with an active promotion hides the close button. Setting
      // isCloseHidden keeps the countdown and close paths from opening the retention activity.
      if (UserSession.getInstance().isLandscape && isPromoActive) {
         isCloseHidden = true;
         findViewById(R.id.close_rl).setVisibility(View.GONE);
      } else {
         isCloseHidden = false;
      }

      // The timer starts before readIntentData runs, so the first tick can arrive before the plan
      // data is loaded.
      reserveCountDown.start();
      updatePlanDescriptions();
   }

   private void registerReceivers() {
      // Every action listed goes to buyReceiver, covering the lock, order, parameter, package,
      // order-result and bind steps of a purchase.
      IntentFilter buyFilter = new IntentFilter(
          "ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
      buyFilter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
      buyFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
      buyFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
      buyFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
      buyFilter.addAction("ws.cysano.im.model.constant.BIND_PHONE_NUMBER");
      registerReceiver(buyReceiver, buyFilter);

      IntentFilter restoreFilter = new IntentFilter(
          "ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
      // Restore results are handled separately by restoreSubsReceiver.
      registerReceiver(restoreSubsReceiver, restoreFilter);
   }

   /**
    * Returns true only on the first call, when the dialog is shown. Callers use a false result to
    * fall back to finishing or to the retention activity.
    */
   public final boolean showBackDialog(final boolean finishOnLater) {
      if (canShowBackDialog) {
         canShowBackDialog = false;
         // The dialog gets the trial variant if any of the three configured plans is a trial
         // package.
         boolean isTrial = AndroidPaySubsManager.isTrialPackage(packageInfo.primary) ||
             AndroidPaySubsManager.isTrialPackage(packageInfo.secondary) ||
             AndroidPaySubsManager.isTrialPackage(packageInfo.tertiary);
         PremiumDialogs.showDetentionDialog(this, isTrial, new StateListener() {

            @Override
            public void onShow() {
               // The onShow callback is where the later_click event is logged, and with
               // finishOnLater it also closes this page. For example, back and countdown expiry
               // pass true, while a failed payment result passes false and keeps the page open.
               DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("later_click"));
               if (finishOnLater) {
                  finish();
               }
            }

            @Override
            public void onHide() {
               DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("continue_click"));
               // Continuing from the dialog always buys the primary plan (plan type 1) with no
               // buy-again flag.
               purchasePackage(false, 1);
            }

         });

         return true;
      }

      return false;
   }

   public final void openBackDetention() {
      // Does nothing when the close button was hidden for landscape promotions.
      if (isCloseHidden) {
         return;
      }

      DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("skip_click"));
      Intent intent = new Intent(PrivateConfirmActivity.this, PrivateConfirmBackDetentionActivity.class);
      intent.putExtra("code_bean", codeBean);
      intent.putExtra("isMc", false);
      // The retention activity is always offered the primary plan, using its locally configured
      // price.
      intent.putExtra("packageId", getMasterPackageId());
      intent.putExtra("packagePrice", getMasterPackagePrice());

      startActivity(intent);
   }

   public final void showCanadaFlag() {
      // The assignment compiles because CodeBean is a PrivatePhoneInfoCanApply, which exposes the
      // areaCode field.
      PrivatePhoneInfoCanApply phoneInfo = codeBean;
      if (null != phoneInfo) {
         int areaCode = phoneInfo.areaCode;
         // The layout's default flag stays in place unless the area code is a known Canadian one.
         if (CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(areaCode)) {
            findViewById(R.id.country_img).setBackgroundResource(R.drawable.canada_pic);
         }
      }
   }

   public BroadcastReceiver restoreSubsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Dismisses the progress dialog shown by the restore flow before showing the result. A
         // missing "result" extra counts as failure.
         if (intent.getAction().equals("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT")) {
            dismissProgressDialog();

            boolean isSuccess = intent.getBooleanExtra("result", false);
            if (isSuccess) {
               showRestoreSuccessDialog();
            } else {
               showRestoreFailureDialog();
            }
         }
      }
   };

   public final void showRestoreFailureDialog() {
      CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
      builder.setTitle(getString(R.string.restore_fail_title_dialog))
          .setMessage(getString(R.string.restore_fail_content_dialog))
          .setPositiveButton(getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                 @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                 }
              }).create().show();
   }

   /**
    * Confirming success leaves this page for the main screen through goToMainActivity.
    */
   public final void showRestoreSuccessDialog() {
      CustomDialog.AlertDialogBuilder builder = new CustomDialog.AlertDialogBuilder(this);
      builder.setMessage(getString(R.string.restore_success_dialog))
          .setPositiveButton(getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                 @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goToMainActivity();
                 }
              }).create().show();
   }

   public final void goToMainActivity() {
      Intent intent = new Intent(this, MainActivity.class);
      // CLEAR_TOP brings an existing MainActivity back to the top and removes the activities above
      // it. This page is also finished explicitly.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      startActivity(intent);

      finish();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 4 is the payment result path. A cancel, a failure, or an OK without a true
      // is_paypal flag hides progress and offers the retention dialog once, without finishing.
      if (requestCode == 4) {
         if (resultCode != RESULT_OK || !data.getBooleanExtra("is_paypal", false)) {
            dismissProgressDialog();

            showBackDialog(false);
         }
         if (4 == requestCode
             && resultCode == RESULT_OK
             && null != data) {
            if (data.hasExtra("showSubsBuyAgainDialog")) {
               data.getBooleanExtra("showSubsBuyAgainDialog", false);
            }
         }
      } else if (requestCode == 11) {
         // An OK result with data shows the restore outcome from the "success" extra. A null
         // result only hides the progress dialog.
         if (resultCode == RESULT_OK && data != null) {
            boolean isSuccess = data.getBooleanExtra("success", false);
            dismissProgressDialog();

            if (isSuccess) {
               showRestoreSuccessDialog();
            } else {
               showRestoreFailureDialog();
            }
         } else if (data == null) {
            dismissProgressDialog();
         }
      }
   }

   @Override
   public void onBackPressed() {
      // The first back press shows the retention dialog. Later presses finish directly because the
      // dialog guard is already cleared.
      DtAnalytics.trackEventNoLabel("guide_process", "adpromote_sub_backAction");

      if (!showBackDialog(true)) {
         finish();
      }
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {

      // ACTION_DOWN, ACTION_UP and pass-through moves reach the child views. Moves that resize the
      // title, and all other actions, return false without dispatching.
      final int action = ev.getAction();
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            touchStartY = (int) ev.getY();
            return super.dispatchTouchEvent(ev);

         case MotionEvent.ACTION_MOVE:
            final int curY = (int) ev.getY();
            // Positive values mean the finger moved up since the last event, which shrinks the
            // title. For example, going from y=400 to y=370 gives 30.
            final int scrollY = touchStartY - curY;
            boolean isShrink = scrollY > 0;

            // Once the title is fully collapsed, further upward drags go to the content, which
            // lets it scroll.
            if (dragOffset >= scrollRange && isShrink) {
               return super.dispatchTouchEvent(ev);
            }

            // Once the title is fully expanded, further downward drags also pass through.
            if (dragOffset <= 0 && scrollY < 0) {
               return super.dispatchTouchEvent(ev);
            }

            adjustTitleHeight(scrollY);
            // Each move is measured from the last handled position, so the title follows the
            // finger incrementally.
            touchStartY = curY;
            break;
         case MotionEvent.ACTION_UP:
            // Snaps any height left outside the allowed range back into it when the finger lifts.
            clampTitleHeight();
            return super.dispatchTouchEvent(ev);
         default:
            break;
      }

      return false;
   }

   @Override
   public void onClick(View v) {
      // Repeated taps inside the debounce window are dropped, which keeps a double tap from
      // starting two purchases.
      if (ClickDebounce.isFastDoubleClick()) {
         return;
      }

      switch (v.getId()) {
         case R.id.close_rl:
            // Close opens the retention activity unless the close button was hidden, and then
            // always finishes this page.
            openBackDetention();
            finish();
            break;
         case R.id.common_title_back_rl:
            onBackPressed();
            break;
         case R.id.privacypolicy_textview:
            TelviVexUtil.openUrl("https://www.vendor.example/PrivacyPolicy", this);
            break;
         case R.id.termsofservice_textview:
            TelviVexUtil.openUrl("https://www.vendor.example/terms", this);
            break;
         // The three plan buttons map to plan types 1, 2 and 3, which pick the primary, secondary
         // and tertiary plan ids.
         case R.id.package_master_tv:
            purchasePackage(false, 1);
            break;
         case R.id.package_vice_tv:
            purchasePackage(false, 2);
            break;
         case R.id.package_third_tv:
            purchasePackage(false, 3);
            break;
         case R.id.phone_restore_tv:
            launchPaymentActivity();
            break;
         default:
            break;
      }
   }

   public final void launchPaymentActivity() {
      // The progress dialog stays up until onActivityResult handles request code 11 or
      // restoreSubsReceiver gets a result.
      showProgressDialog();

      Intent payIntent = new Intent(this, AndroidPayMainActivity.class);
      payIntent.putExtra("tag", 25);
      startActivityForResult(payIntent, 11);
   }

   public final void purchasePackage(boolean showSubsBuyAgain, int planType) {

      // A purchase needs the number from the intent, so nothing happens, not even the progress
      // dialog, when codeBean is missing.
      if (codeBean == null) {
         return;
      }

      showProgressDialog();

      // Any planType other than 1 to 3 leaves the order info from an earlier call unchanged.
      if (1 == planType) {
         buyReceiver.setOrderInfo(getMasterPackageId(), getMasterPackagePrice());
      } else if (2 == planType) {
         buyReceiver.setOrderInfo(getVicePackageId(), getVicePackagePrice());
      } else if (3 == planType) {
         String planId = packageInfo.tertiary;
         String price = CallingPlan.getBlPrice(planId);
         buyReceiver.setOrderInfo(planId, price);
      }

      boolean isFreeTrial = false;
      // The trial check reads the plan id just stored on buyReceiver, so it reflects the chosen
      // plan type.
      if (AndroidPaySubsManager.isTrialPackage(buyReceiver.planId)) {
         DtAnalytics.trackEventNoLabel("guide_process", "adpromote_sub_FTConfirmAction");
         DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("free_button_click"));
         isFreeTrial = true;
      } else {
         DtAnalytics.trackEventNoLabel("guide_process", "adpromote_sub_ConfirmAction");
         DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("other_button_ckick"));
      }

      buyReceiver.setShowSubsBuyAgain(showSubsBuyAgain);

      // Order context is prepared with tag 29 before the lock request, so buyReceiver can handle
      // the LOCK_PRIVATE_NUMBER answer when it arrives.
      buyReceiver.initFromExistingNumber(codeBean,
          codeBean.getPhoneNumber(), languageCode,
          needsRegionCheck, 29,
          isFreeTrial, false);

      InitPhoneNumberDataAfterBuyReceiver.pendingBuyTag = 29;

      // Only plan type 1 counts as the main product for analytics. Plan types 2 and 3 are both
      // reported as vice products.
      if (1 == planType) {
         buyReceiver.setMainProductForGa(true);
         DtAnalytics.trackEventNoLabel("guide_process", "adpromote_click_buy_main_product");
         DtAnalytics.trackEvent("uxl2u4", "adpromote_click_buy_main_product");
      } else {
         buyReceiver.setMainProductForGa(false);
         DtAnalytics.trackEventNoLabel("guide_process", "adpromote_click_buy_vice_product");
         DtAnalytics.trackEvent("lvyayz", "adpromote_click_buy_vice_product");
      }
      DtAnalytics.trackEventNoLabel("guide_process", "adpromote_PhoneList_lockNum");
      try {
         // The country code and provider id are sent as decimal strings.
         CommonRestCall.lockNumber(codeBean.phoneNumber, String.valueOf(codeBean.countryCode),
             String.valueOf(codeBean.providerId), isFreeTrial);
      } catch (Exception e) {
         e.printStackTrace();
         Logger.logError("PrivateConfirmActivity", e.getMessage());
         dismissProgressDialog();
      }

      onLockNumberSent();
   }

   /**
    * Store prices from updatePricesFromSku, empty until billing answers. updateSubsInfo reads
    * them.
    */
   public String mainPrice = "";
   public String vicePrice = "";
   public String thirdPrice = "";

   public final void resetPriceTexts() {
      // An empty price still yields the local price label from CallingPlan, so the buttons show
      // text before store data loads.
      updateMasterPrice("");
      updateVicePrice("");
      updateThirdPrice("");
   }

   public final void updateMasterPrice(String price) {
      // A trial primary plan gets the two-part free-trial text. Any other primary plan gets its
      // price label in bold at the 18-size dimension.
      if (AndroidPaySubsManager.isTrialPackage(packageInfo.primary)) {
         masterPackageText.setText(buildFreeTrialText(1, packageInfo.primary, price));
      } else {
         masterPackageText.setText(boldText(CallingPlan.getBlPriceLabel(packageInfo.primary, price),
             getResources().getDimensionPixelSize(R.dimen.text_size_18)));
      }
   }

   public final void updateVicePrice(String price) {
      // The secondary button hides when no secondary plan is configured, or when CallingPlan
      // returns an empty label for it.
      if (TextUtil.isEmpty(packageInfo.secondary)) {
         vicePackageText.setVisibility(View.GONE);
      } else {
         String subTitle = CallingPlan.getBlPriceLabel(packageInfo.secondary, price);

         if (TextUtil.isEmpty(subTitle)) {
            vicePackageText.setVisibility(View.GONE);
         } else {
            vicePackageText.setVisibility(View.VISIBLE);
            if (AndroidPaySubsManager.isTrialPackage(packageInfo.secondary)) {
               vicePackageText.setText(buildFreeTrialText(2, packageInfo.secondary, price));
            } else {
               vicePackageText.setText(subTitle);
            }
         }
      }
   }

   public final void updateThirdPrice(String price) {
      // The tertiary button uses the same hide rules as the secondary one: no tertiary id or an
      // empty label.
      if (TextUtil.isEmpty(packageInfo.tertiary)) {
         thirdPackageText.setVisibility(View.GONE);
      } else {
         String subTitle = CallingPlan.getBlPriceLabel(packageInfo.tertiary, price);

         if (TextUtil.isEmpty(subTitle)) {
            thirdPackageText.setVisibility(View.GONE);
         } else {
            thirdPackageText.setVisibility(View.VISIBLE);
            if (AndroidPaySubsManager.isTrialPackage(packageInfo.tertiary)) {
               thirdPackageText.setText(buildFreeTrialText(3, packageInfo.tertiary, price));
            } else {
               thirdPackageText.setText(subTitle);
            }
         }
      }
   }

   public final void updateSubsInfo() {
      // Combines all three plan ids with the current store prices, which are empty before billing
      // answers, into one summary line.
      if (subsInfoView != null) {
         String planLeft = packageInfo.primary;
         String planMiddle = packageInfo.secondary;
         String planRight = packageInfo.tertiary;
         String leftPrice = mainPrice;
         String middlePrice = vicePrice;
         String rightPrice = thirdPrice;
         String info = CallingPlan.buildSubsInfo(planLeft, planMiddle, planRight,
             leftPrice, middlePrice, rightPrice);
         subsInfoView.setText(info);
      }
   }

   // ---------------------------- animation ---------------------------------------
   public final void updateReserveTextSize(float offset) {
      // Text size shrinks linearly from maxTextSize as the fraction grows and is clamped to the
      // min and max sizes. For example, with max 60 px, min 48 px and a fraction of 0.23,
      // 60-13.8=46.2 is raised to 48.
      float startSize = maxTextSize;
      float realSize = startSize - startSize * offset;

      if (realSize < minTextSize) {
         realSize = minTextSize;
      }

      if (realSize > startSize) {
         realSize = startSize;
      }
      reserveTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize);
   }

   public final void adjustTitleHeight(int offet) {
      ViewGroup.LayoutParams param = titleLayout.getLayoutParams();
      // A positive offset shrinks the title. clampTitleHeight then keeps the height between the
      // minimum and maximum.
      param.height -= offet;
      titleLayout.setLayoutParams(param);
      clampTitleHeight();
      titleLayout.requestLayout();
      // dragOffset is read after clamping, so it stays within 0 to scrollRange. For example, a
      // height of 170 with max 200 gives 30, and 30/130 gives a fraction of about 0.23.
      dragOffset = maxTitleHeight - titleLayout.getLayoutParams().height;
      dragFraction = (float) (dragOffset * 1.0 / scrollRange);
      updateReserveTextSize(dragFraction);
   }

   /**
    * Writes layout params only when the height is out of range. In-range heights are left as they
    * are.
    */
   public final void clampTitleHeight() {
      ViewGroup.LayoutParams param = titleLayout.getLayoutParams();
      if (param.height < minTitleHeight) {
         param.height = minTitleHeight;
         titleLayout.setLayoutParams(param);
         titleLayout.requestLayout();
      }
      if (param.height > maxTitleHeight) {
         param.height = maxTitleHeight;
         titleLayout.setLayoutParams(param);
         titleLayout.requestLayout();
      }
   }

   public final void setDescriptionsSet1() {
      phoneDesc1Text.setText("A Real Phone Number");
      phoneDesc2Text.setText("Unlimited Texts & Calls");
      phoneDesc3Text.setText("No Record On Phone Bill");
      phoneDesc4Text.setText("Cancel Anytime");
   }

   public final void setDescriptionsSet2() {
      phoneDesc1Text.setText("A Real Phone Number");
      phoneDesc2Text.setText("Free Texts & Calls");
      phoneDesc3Text.setText("Unlimited Usage");
      phoneDesc4Text.setText("Cancel Anytime");
   }

   public final void setDescriptionsSet3() {
      phoneDesc1Text.setText("A Real Phone Number");
      phoneDesc2Text.setText("Free Number for Verification");
      phoneDesc3Text.setText("Unlimited Texts & Calls");
      phoneDesc4Text.setText("Cancel Anytime");
   }

   public final void setDescriptionsSet4() {
      phoneDesc1Text.setText("A Real Phone Number");
      phoneDesc2Text.setText("Free Number for Verification");
      phoneDesc3Text.setText("Burn Numbers Anytime");
      phoneDesc4Text.setText("Cancel Anytime");
   }

   public final void setDescriptionsSet5() {
      phoneDesc1Text.setText("Disposable Phone Number");
      phoneDesc2Text.setText("End-to-End Encrypted");
      phoneDesc3Text.setText("Blackist & Whitelist");
      phoneDesc4Text.setText("Cancel Anytime");
   }

   public final void setDescriptionsSet6() {
      phoneDesc1Text.setText("A Real Phone Number");
      phoneDesc2Text.setText("Free & Unlimited Texts & Calls");
      phoneDesc3Text.setText("Custom Fake Notification");
      phoneDesc4Text.setText("Cancel Anytime");
   }

   // Picks the feature descriptions for the configured package group
   public final void updatePlanDescriptions() {
      // An empty group name, or a group that matches none of these and is not the default, keeps
      // the layout's own description texts.
      PackageConfig packageConfig = PackageConfig.getInstance();
      String groupName = packageConfig.getGroupName();
      if (!TextUtil.isEmpty(groupName)) {
         if (packageConfig.isGroup(groupName, "dp15")) {
            setDescriptionsSet1();
         } else if (packageConfig.isGroup(groupName, "dp16")) {
            setDescriptionsSet2();
         } else if (packageConfig.isGroup(groupName, "dp17")) {
            setDescriptionsSet3();
         } else if (packageConfig.isGroup(groupName, "dp18")) {
            setDescriptionsSet4();
         } else if (packageConfig.isGroup(groupName, "dp19")) {
            setDescriptionsSet5();
         } else if (packageConfig.isGroup(groupName, "dp20")) {
            setDescriptionsSet6();
         } else if (packageConfig.isDefaultGroup()) {
            setDescriptionsSet1();
         }
      }
   }

   public final SpannableString colorText(String text, int color) {
      SpannableString spannable = new SpannableString(text);
      // The color id is resolved through resources, so callers pass an R.color id, not a color
      // value.
      spannable.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      return spannable;
   }

   public final SpannableString smallText(String text, int size) {
      SpannableString spannable = new SpannableString(text);
      // The size is in pixels, because AbsoluteSizeSpan with one argument is pixel-based. Callers
      // pass dimension pixel sizes.
      spannable.setSpan(new AbsoluteSizeSpan(size), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      return spannable;
   }

   public final SpannableString boldText(String text, int size) {
      SpannableString spannable = new SpannableString(text);
      spannable.setSpan(new AbsoluteSizeSpan(size), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      return spannable;
   }

   public final void setReserveTimeText(String text, boolean isBig) {
      SpannableStringBuilder builder = new SpannableStringBuilder();
      // The label prefix ends with a space so the time follows it directly.
      builder.append(getString(R.string.key_bl_reserve_time) + " ");

      if (isBig) {
         SpannableString timeText = colorText(text, R.color.bl_color_FF7623);
         builder.append(timeText);
      } else {
         SpannableString timeText = colorText(text, R.color.burn_color_FF2444);
         builder.append(timeText);
      }
      reserveTimeText.setText(builder);
   }

   public final SpannableStringBuilder buildFreeTrialText(int index, String packageId, String price) {
      SpannableStringBuilder builder = new SpannableStringBuilder();

      // Main Text
      SpannableString mainText = boldText(getString(R.string.phone_start_free_trail),
          getResources().getDimensionPixelSize(
              R.dimen.text_size_18));
      builder.append(mainText);

      // Sub Text
      boolean isRestricted = ConsentHelper.isPremiumRestricted();
      // The price line is appended for the secondary and tertiary plans (index 2 and 3) always,
      // and for the primary plan only when premium is restricted by consent.
      if (isRestricted || index > 1) {
         String subTitle = getString(R.string.key_bl_ft_prefix_desc, CallingPlan.getBlPriceLabel(packageId, price));
         SpannableString subText = smallText(subTitle,
             getResources().getDimensionPixelSize(R.dimen.text_size_14));
         builder.append("\n");
         builder.append(subText);
      }

      return builder;
   }

   public final void trackFreeTrialPromo() {
      // Logged only when the gift controller reports exactly one free chance.
      if (1 == PhoneNumberGiftController.getInstance().freeChance) {
         DtAnalytics.trackEventNoLabel("guide_process", "adpromote_ft_initView");
         DtAnalytics.trackEvent("1y094q", "adpromote_ft_initView");
      }
   }

   public Observer<Boolean> billingObserver = new Observer<Boolean>() {
      @Override
      public void onChanged(final Boolean isReady) {
         if (isReady) {
            // Store SKUs are looked up by the lowercase plan id. Readiness counts only once the
            // primary plan's SKU is found.
            if (billingViewModel.findSkuDetails(packageInfo.primary.toLowerCase()) != null) {
               hasSkuDetails = true;
               updatePricesFromSku();
               // Stops listening once prices are applied, so later query updates do not redraw
               // them.
               billingLifecycle.queryDone.removeObservers(PrivateConfirmActivity.this);
            } else {
               // A ready result without the primary SKU, or a not-ready result, retries through
               // loadBilling until its attempt limit is reached.
               loadBilling();
            }
         } else {
            loadBilling();
         }
      }
   };

   /**
    * Starts at 1 so that loadBilling allows three loads. See the check there.
    */
   public int loadAttempts = 1;

   public final void updatePricesFromSku() {
      if (billingViewModel != null) {
         // Each plan is updated only when its own SKU is found. Missing ones keep their local
         // price labels and empty store price.
         SkuDetails mainSku = billingViewModel.findSkuDetails(packageInfo.primary.toLowerCase());
         if (mainSku != null) {
            mainPrice = mainSku.getPrice();
            updateMasterPrice(mainSku.getPrice());
         }

         SkuDetails viceSku = billingViewModel.findSkuDetails(packageInfo.secondary.toLowerCase());
         if (viceSku != null) {
            vicePrice = viceSku.getPrice();
            updateVicePrice(viceSku.getPrice());
         }

         SkuDetails thirdSku = billingViewModel.findSkuDetails(packageInfo.tertiary.toLowerCase());
         if (thirdSku != null) {
            thirdPrice = thirdSku.getPrice();
            updateThirdPrice(thirdSku.getPrice());
         }

         // Runs after the three price fields are updated, so the summary uses whatever store
         // prices were found.
         updateSubsInfo();
      }
   }

   public ArrayList<String> skuIds = new ArrayList<>();

   public boolean hasSkuDetails = false;

   public final void showProgressDialog() {
      showDialog();
   }

   public final void dismissProgressDialog() {
      dismissDialog();
   }

   /** The lock answer arrives as a LOCK_PRIVATE_NUMBER broadcast to buyReceiver. */
   public final void onLockNumberSent() {
      // Only logs. The outcome is handled by buyReceiver, not here.
      Logger.logInfo("PrivateConfirmActivity", "lock number request sent");
   }
}
