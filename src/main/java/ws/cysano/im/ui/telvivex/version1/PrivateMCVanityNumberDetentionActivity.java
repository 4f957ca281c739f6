/*
 * Shows up to five pending numbers from the user session as tappable rows, under a ten-minute
 * countdown that closes the screen when it ends. A tap on a row stores the row's number as
 * selectedCode and sends a lock request. orderResultReceiver handles the lock result, opening
 * package selection on success or showing a toast and a dialog on failure. The same receiver
 * handles number order results by appending more rows built from the session list. onCreate starts
 * the receiver and the timer, and onDestroy releases both.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.PurchaseTracker;
import app.session.UserSession;
import app.telvivex.gift.PhoneNumberGiftController;
import app.ui.dialog.MessageDialog;
import app.util.DateUtil;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;

public class PrivateMCVanityNumberDetentionActivity extends BasePrivateActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    public LinearLayout vanityNumberContainer;
    public int areaCode;

    public TextView reselectCodeText;
    public TextView countDownText;

    public ArrayList<CodeBean> vanityNumbers;
    public CodeBean selectedCode;
    /**
     * Set from the freechance extra of an order result and copied into each new row bean's
     * ownerId.
     */
    public int freeChanceCount = 0;
    public Handler handler = new Handler();
    /**
     * Caps how many rows one batch adds, both in loadVanityNumbers and in the order-result
     * handler.
     */
    public final int maxVanityCount = 5;
    public RelativeLayout topLayout;

    public boolean isActive = true;

    public BroadcastReceiver orderResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is ignored while isDialogAllowed returns false, including its
            // hideDialog calls.
            if(!isDialogAllowed()){
                return;
            }

            final String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    final List<CodeBean> codes = UserSession.getInstance().pendingCodes;
                    if(null != codes && !codes.isEmpty()){
                        // The worker thread only reads the extra; the views are built in a
                        // Runnable posted to handler, which was created with the activity on the
                        // main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PrivateMCVanityNumberDetentionActivity.this.freeChanceCount = intent.getIntExtra("freechance", 0);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<CodeBean> numbers = new ArrayList<>();
                                        int count = 0;
                                        for(CodeBean code : codes){
                                            // Takes the first five codes in list order. For
                                            // example, 8 pending codes give 5 rows and the last 3
                                            // are skipped.
                                            if(count == maxVanityCount) {
                                                break;
                                            }
                                            code.ownerId = freeChanceCount;
                                            code.cityName = TelviVexUtil.capitalizeWords(code.cityName);
                                            numbers.add(code);
                                            count++;
                                        }
                                        addVanityItemViews(numbers);
                                    }
                                });
                            }
                        }).start();
                    }
                }
                // Runs whether or not the order succeeded.
                hideDialog();
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                boolean lockResult = intent.getBooleanExtra("lock_phone_number", false);
                if(lockResult){
                    openSelectPackage();
                }else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    // -1 is also the value used when errCode is absent, so a missing code shows
                    // the timeout toast like -2. 660 gets its own message, 0 shows no toast, and
                    // any other code shows the server-failure toast. Every failure then shows the
                    // lock-fail dialog.
                    switch (errCode) {
                        case -1:
                        case -2:
                            Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                            break;
                        case 660:
                            Toast.makeText(context, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
                            break;
                    }
                    showLockFailDialog();
                }
                hideDialog();

            }
        }
    };

    private void registerResultReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        registerReceiver(orderResultReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_vanity_number_detention);
        // Views are looked up first, because loadVanityNumbers adds rows to the container and the
        // timer writes to countDownText.
        initViews();
        registerResultReceiver();
        initServices();
        // Turns off the gift controller's trial callback when this screen is created.
        PhoneNumberGiftController.getInstance().setAllowTrialCallback(false);

        PurchaseTracker.savePurchaseNumber("mc_vanity_detent_view");
    }

    public final void initServices(){
        Intent intent = getIntent();
        areaCode = intent.getIntExtra("areaCode", 0);
        loadVanityNumbers();

        detentionTimer.start();
    }

    /**
     * With five or fewer codes, all are shown in list order. With more, category 1 codes are taken
     * scanning from the end, and the rest is filled with category 0 codes from the start; other
     * categories are skipped. Example, for 7 codes with categories 0,1,0,0,1,0,0: the backward
     * scan takes indexes 4 and 1, then the forward pass takes 0, 2 and 3.
     */
    public final void loadVanityNumbers(){
        vanityNumbers = new ArrayList<>();
        int count = 0;
        List<CodeBean> codeBeanList = UserSession.getInstance().pendingCodes;
        int length = codeBeanList.size();
        if(codeBeanList.isEmpty()){
            return;
        }
        if(length <= maxVanityCount){
            vanityNumbers.addAll(codeBeanList);
        }else{
            int i = length - 1;
            for(;i >= 0 && count != maxVanityCount;i--) {
                CodeBean bean = codeBeanList.get(i);
                if (1 == bean.category) {
                    vanityNumbers.add(bean);
                    count++;
                }
            }
            if(count < maxVanityCount){
                for(CodeBean bean : codeBeanList){
                    if(count == maxVanityCount){
                        break;
                    }
                    if(bean.category == 0){
                        vanityNumbers.add(bean);
                        count++;
                    }
                }
            }
        }
        addVanityItemViews(vanityNumbers);
    }

    /**
     * 600000 ms is ten minutes, ticking each second. The field is built with the activity, started
     * in initServices and cancelled in onDestroy. For example, 599000 ms left is formatted as 599
     * seconds.
     */
    public CountDownTimer detentionTimer = new CountDownTimer(600000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String countDownTime = DateUtil.formatDurationHms((int)(millisUntilFinished/1000));
            countDownText.setText(countDownTime);
        }

        @Override
        public void onFinish() {
            countDownText.setText("00:00:00");
            // Reaching zero closes the screen with no selection made.
            finish();
        }
    };

    public final void addVanityItemViews(ArrayList<CodeBean> codeBeanList){
        // One params object is shared by every row: a fixed 44dp-resource height with side and top
        // margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelOffset(R.dimen.space_44)));

        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.space_8),
                getResources().getDimensionPixelSize(R.dimen.space_16),
                getResources().getDimensionPixelSize(R.dimen.space_8), 0);

        for (CodeBean bean : codeBeanList) {
            View itemView = View.inflate(this, R.layout.view_private_vanity_phone_item_new, null);
            itemView.setLayoutParams(layoutParams);
            // Every row uses this activity as its click listener, and onClick reads the bean from
            // the clicked view's tag.
            itemView.findViewById(R.id.vanity_item_ll).setOnClickListener(this);
            TextView phoneTv = (TextView)itemView.findViewById(R.id.phone_tv);
            TextView interestTv = (TextView)itemView.findViewById(R.id.interest_nums_tv);

            phoneTv.setText(bean.getInternationalNumber());
            // The interest figure is random on each build and is not taken from the bean.
            String interestNum = String.valueOf(randomInterestCount());
            interestTv.setText(getString(R.string.phone_vantiy_interested, interestNum));

            itemView.setTag(bean);
            vanityNumberContainer.addView(itemView);
        }
    }

    public final int randomInterestCount(){
        final int maxCount = 400;
        final int minCount = 100;

        double value = Math.random();
        // Math.random is in [0,1), so the result runs from 100 to 499. For example, 0.5 gives 100
        // + 200 = 300.
        int count = minCount + (int)(value * maxCount);
        return count;
    }

    public final void lockNumber(CodeBean codeBean) {
        // The null check is on the argument, but the request reads selectedCode; onClick sets both
        // to the same bean just before calling. An exception from the call is logged and hides the
        // progress dialog.
        if (null != codeBean) {
            showDialog();
            try {
                CommonRestCall.lockNumber(selectedCode.phoneNumber, String.valueOf(selectedCode.countryCode), String.valueOf(selectedCode.providerId), false);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("PrivateMCVanityNumberDetentionActivity", e.getMessage());
                hideDialog();
            }

            showNetworkErrorDialog();
        }
    }

    public final void initViews(){
        vanityNumberContainer = (LinearLayout)findViewById(R.id.vanity_number_ll);
        reselectCodeText = (TextView)findViewById(R.id.reselect_code);
        // setFlags replaces all paint flags, so anti-aliasing has to be turned back on after the
        // underline flag is set.
        reselectCodeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        reselectCodeText.getPaint().setAntiAlias(true);

        reselectCodeText.setText(getResources().getString(R.string.phone_mc_vanity_reselect));

        countDownText = (TextView)findViewById(R.id.count_time_tv);
        initTopLayout();
    }

    public final void initTopLayout() {
        topLayout = (RelativeLayout) findViewById(R.id.vanity_top);
        // height follows screen width
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (int) ((double)screenWidth * 0.933333));
        topLayout.setLayoutParams(topLayoutParams);
    }

    public final void openSelectPackage(){
        // Does nothing if no row has been tapped. Otherwise it passes the formatted number, the
        // raw number and the bean, then finishes so back does not return here.
        if(null != selectedCode){
            PurchaseTracker.storePurchaseNumber("select_mc_num_in_vanity");
            Intent intent = new Intent(this, PrivateMCSelectPackageActivity.class);
            intent.putExtra("phone_number_format", selectedCode.getInternationalNumber());
            intent.putExtra("phone_number", selectedCode.phoneNumber);
            intent.putExtra("code_bean", selectedCode);
            startActivity(intent);
            finish();
        }
    }

    public final void showLockFailDialog(){
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.friendly_tip);
        dialog.setMessage(R.string.lock_fail_content);
        dialog.setPositiveButton(R.string.lock_fail_reselect,null);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back:
                PurchaseTracker.storePurchaseNumber("mc_vanity_close");
                Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
                intent.putExtra("jumpClearTop",true);
                // CLEAR_TOP removes activities above an existing get-a-number screen instead of
                // stacking a new copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.vanity_item_ll:
                CodeBean codeBean = (CodeBean)v.getTag();
                selectedCode = codeBean;
                lockNumber(selectedCode);
                break;
            case R.id.reselect_code:
                // close this page
                PurchaseTracker.storePurchaseNumber("mc_vanity_reselect");
                // Reselect only closes this page and returns to whatever screen is below it.
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer so onTick and onFinish no longer run against the destroyed
        // views.
        unregisterReceiver(orderResultReceiver);
        if(null != detentionTimer){
            detentionTimer.cancel();
        }
    }

}
