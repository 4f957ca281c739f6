/*
 * Shows up to five candidate phone numbers for an area code, with a ten-minute countdown that
 * closes the screen when it runs out. onCreate binds the views, registers the broadcast receiver,
 * then loads the numbers. Numbers come from the session cache when it holds any; otherwise a
 * request is sent and resultReceiver builds the list from its reply. Tapping a number stores it in
 * selectedBean. Numbers whose isoCountryName is "CA" go straight to PrivateConfirmActivity; the
 * rest are first checked with CheckNumberStatus, and a positive reply opens the same screen. If
 * the first request fails or returns nothing, it is retried once with area code "0".
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.UsAreaCodeDb;
import app.analytics.PurchaseTracker;
import app.session.UserSession;
import app.telvivex.gift.PhoneNumberGiftController;
import app.util.TelviVexUtil;
import app.util.DateUtil;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class PrivateVanityNumberDetentionActivity extends BasePrivateActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Set by onClick before onNumberSelected runs; goToUsPhoneConfirm reads it later, when the
     * availability reply arrives, so it must still hold the tapped bean at that point.
     */
    public CodeBean selectedBean;
    public LinearLayout vanityNumberLayout;
    public RelativeLayout vanityTopLayout;
    public TextView reselectView, countTimeView;
    public String areaCode;
    /**
     * Filled only by loadCachedNumbers; the broadcast path builds its own temporary list instead.
     */
    public ArrayList<CodeBean> codeBeans;
    /**
     * Taken from the reply's "freechance" extra and copied onto ownerId of every bean that is
     * shown.
     */
    public int freeChance = 0;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * which is where the views are touched.
     */
    public Handler handler = new Handler();
    public final int maxShown = 5;

    /**
     * Lets handleRequestFailure retry exactly once; after the first failure it is false for the
     * rest of this activity.
     */
    public boolean firstRequest = true;

    /**
     * This must run before initServices, because requestTelviVex can be sent from there and
     * its reply arrives only as one of these two actions.
     */
    private void registerResultReceiver() {// 注册Result广播接收者
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        registerReceiver(resultReceiver, filter);
    }

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!isDialogAllowed()) {
                return;
            }

            // 28 is the tag passed to RequestTelviVex and CheckNumberStatus in this class.
            // Broadcasts with any other tag, or with none (the default is 0), are ignored.
            int tag = intent.getIntExtra("command_tag", 0);
            if (28 != tag) {
                return;
            }

            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                boolean resultGetNumber = intent.getBooleanExtra("result", false);
                if (resultGetNumber) {

                    // The numbers are read from the session list, not from the intent, and the
                    // reply's success flag is not enough by itself: an empty or null list counts
                    // as a failure.
                    final List<CodeBean> pending = UserSession.getInstance().availableNumbers;
                    if (pending == null || pending.isEmpty()) {
                        handleRequestFailure();
                    } else {
                        // The worker thread only reads the extra and then posts back; the list is
                        // built and the views added inside the posted runnable, while hideProgress
                        // below runs at once on the receiver's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                freeChance = intent.getIntExtra("freechance", 0);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<CodeBean> temp = new ArrayList<CodeBean>();
                                        for (CodeBean bean : pending) {
                                            // The size is checked before each add, so a pending
                                            // list of 8 yields its first 5 beans and one of 3
                                            // yields all 3.
                                            if (temp.size() == maxShown) {
                                                break;
                                            }
                                            bean.ownerId = freeChance;
                                            // Each shown bean is changed in place in the shared
                                            // session list, not in a copy.
                                            bean.cityName = TelviVexUtil.capitalizeWords(bean.cityName);
                                            temp.add(bean);
                                        }
                                        showVanityItems(temp);
                                    }
                                });
                            }
                        }
                        ).
                                start();
                        hideProgress();
                    }
                } else {
                    handleRequestFailure();
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {// 判断是否被占用
                hideProgress();
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    goToUsPhoneConfirm();
                } else {
                    int retcode = intent.getIntExtra("errCode", -1);
                    // -1 is also the value when errCode is missing; an errCode of 0 with a false
                    // result shows no toast.
                    if (retcode == -2 || retcode == -1) {// 异常情况
                        Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                    } else if (0 != retcode) {
                        Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    public final void initServices() {
        // May be null or non-numeric; requestTelviVex then throws in parseInt, and its catch block
        // hides the progress dialog.
        areaCode = getIntent().getStringExtra("areaCode");

        loadCachedNumbers();
        // The countdown starts whether the numbers came from the cache or are still being
        // requested.
        countDownTimer.start();// 开始倒计时
    }

    public final void showVanityItems(ArrayList<CodeBean> codeBeans) {
        // All rows share one params object: height space_44, side margins space_8 and top margin
        // space_16.
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelOffset(R.dimen.space_44)));
        itemLp.setMargins(getResources().getDimensionPixelSize(R.dimen.space_8),
                getResources().getDimensionPixelSize(R.dimen.space_16),
                getResources().getDimensionPixelSize(R.dimen.space_8), 0);

        for (CodeBean codeBean : codeBeans) {

            View itemView = View.inflate(this, R.layout.view_private_vanity_phone_item_new, null);
            itemView.setLayoutParams(itemLp);

            itemView.findViewById(R.id.vanity_item_ll).setOnClickListener(this);

            TextView phoneView = (TextView) itemView.findViewById(R.id.phone_tv);
            TextView interestedView = (TextView) itemView.findViewById(R.id.interest_nums_tv);

            String phone = codeBean.formatLocalNumber();
            phoneView.setText(phone);
            interestedView.setText(getString(R.string.phone_vantiy_interested, String.valueOf
                    (randomInterestCount())));

            itemView.setTag(codeBean);
            // Rows are appended to whatever the layout already holds; nothing here clears it
            // first.
            vanityNumberLayout.addView(itemView);
        }

    }

    public final void onNumberSelected(CodeBean codeBean) {
        if (null == codeBean) {
            return;
        }
        // The dialog is shown before both branches; the Canadian branch hides it itself, while the
        // check branch leaves it up until the reply or an exception.
        showDialog();

        String countryCode = codeBean.isoCountryName;
        // The comparison is case-sensitive, and a null isoCountryName falls through to the
        // availability check.
        if (null != countryCode && countryCode.equals("CA")) {// 如果是加拿大的号码
            PurchaseTracker.storePurchaseNumber("select_num_in_vanity");
            Intent intent = new Intent(this, PrivateConfirmActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("code_bean", codeBean);
            startActivity(intent);
            hideProgress();
            finish();
        } else {

            try {
                // Tag 28 matches the filter in resultReceiver, so its reply will reach
                // goToUsPhoneConfirm.
                Jucore.getInstance().getBriveToInst().CheckNumberStatus(0, 28, codeBean.countryCode,
                        codeBean.areaCode, codeBean.phoneType, codeBean.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("PrivateVanityNumberDetentionActivity", e.getMessage());
                hideProgress();
            }
            showNetworkErrorDialog();
        }
    }

    public final void loadCachedNumbers() {
        codeBeans = new ArrayList<>();

        List<CodeBean> cache = UserSession.getInstance().availableNumbers;
        if (cache != null && !cache.isEmpty()) {
            int total = cache.size();
            int counter = 0;
            // With five or fewer cached numbers, all of them are shown in cache order, whatever
            // their category.
            if (total <= maxShown) {
                codeBeans.addAll(cache);
            } else {
                // Prefer category 1 numbers from the end of the list, then fill up with category 0
                for (int i = total - 1; i >= 0 && counter != maxShown; i--) {
                    CodeBean bean = cache.get(i);
                    if (1 == bean.category) {
                        codeBeans.add(bean);
                        counter++;
                    }
                }

                if (counter < maxShown) {
                    for (CodeBean bean : cache) {
                        if (counter == maxShown) {
                            break;
                        }
                        if (0 == bean.category) {
                            codeBeans.add(bean);
                            counter++;
                        }
                    }
                }

            }

            showVanityItems(codeBeans);
        } else {
            // A non-cancelable dialog covers the screen until the reply handler or the catch block
            // in requestTelviVex hides it.
            showDialog();
            dialog.setCancelable(false);
            requestTelviVex();
        }
    }

    public CountDownTimer countDownTimer = new CountDownTimer(10 * DateUtils.MINUTE_IN_MILLIS, DateUtils.SECOND_IN_MILLIS) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Milliseconds are truncated to whole seconds, e.g. 599500 becomes 599, before
            // formatting.
            String leftTime = DateUtil.formatDurationHms((int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS));
            countTimeView.setText(leftTime);
        }

        @Override
        public void onFinish() {
            countTimeView.setText("00:00:00");
            // Closes the screen when the time runs out; onDestroy cancels the timer so no tick
            // runs after that.
            finish();
        }
    };

    public final void goToUsPhoneConfirm() {
        PurchaseTracker.storePurchaseNumber("select_num_in_vanity");

        Intent intent = new Intent(this, PrivateConfirmActivity.class);
        // Copies all original extras, including areaCode, then marks the number as a US one.
        intent.putExtras(getIntent());
        intent.putExtra("isUsPhone", true);
        intent.putExtra("code_bean", selectedBean);
        startActivity(intent);
        finish();
    }

    public final int randomInterestCount() {
        // Math.random() is in [0,1), so scaling by 400 and adding 100 gives an int from 100 to
        // 499; each call draws a new value.
        return (int) (Math.random() * (500 - 100)) + 100;
    }

    public final void initViews() {
        vanityNumberLayout = (LinearLayout) findViewById(R.id.vanity_number_ll);

        reselectView = (TextView) findViewById(R.id.reselect_code);
        // setFlags replaces the paint's whole flag set, so anti-aliasing has to be turned back on
        // in the next step.
        reselectView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        reselectView.getPaint().setAntiAlias(true);

        countTimeView = (TextView) findViewById(R.id.count_time_tv);

        setTopLayoutHeight();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.reselect_code:
                finish();
                break;
            case R.id.vanity_item_ll:
                selectedBean = (CodeBean) v.getTag();
                onNumberSelected(selectedBean);
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_vanity_number_detention);

        initViews();
        registerResultReceiver();
        initServices();

        PhoneNumberGiftController.getInstance().setAllowRandomTrial(false);// 设置不发送随机号码

        PurchaseTracker.savePurchaseNumber("vanity_detent_view");

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is registered only once, in
        // registerResultReceiver.
        unregisterReceiver(resultReceiver);
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }

    }

    public final void requestTelviVex() {
        try {
            // Throws for a null or non-numeric area code; the catch block below logs the error and
            // hides the dialog.
            int areaCodeInt = Integer.parseInt(areaCode);
            // Known Canadian codes use the shorter overload; all other codes also send nearby area
            // codes, or an empty list for 0, the retry value.
            if (CountryCodeDatabase.getInstance().isKnownCanadaAreaCode(areaCodeInt)) {
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 28, 1, areaCodeInt,
                        areaCode.length() >= 6 ? 40823 : -1, true);
            } else {
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 28, 1, areaCodeInt,
                        areaCode.length() >= 6 ? 40823 : -1,
                        areaCodeInt == 0 ? new Vector<String>() : UsAreaCodeDb.getInstance
                                ().findNearbyAreaCodes(areaCode), 0);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("PrivateVanityNumberDetentionActivity", e.getMessage());
            hideProgress();
        }
        showNetworkErrorDialog();
    }

    public final void handleRequestFailure() {
        // The retry resets areaCode to "0", so the second request asks without an area code
        // filter; a second failure only hides the dialog.
        if (firstRequest) {
            firstRequest = false;
            areaCode = "0";
            requestTelviVex();
        } else {
            hideProgress();
        }
    }

    public final void setTopLayoutHeight() {
        vanityTopLayout = (RelativeLayout) findViewById(R.id.vanity_top);
        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (width * 0.933333));
        vanityTopLayout.setLayoutParams(topLp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public final void hideProgress() {
        dismissDialog();
    }
}
