/*
 * Popup that tracks a trial gift number being set up and then offers to text or call from it.
 * onCreate inflates the layout, looks up the views and registers a receiver for four gift actions,
 * which onDestroy unregisters. Error broadcasts close the popup, a success broadcast swaps the
 * progress bar for a success image, writes the number into the tip and arms both buttons, and a
 * separate broadcast reveals the close image. Button taps check PhoneNumberGiftController's state
 * and either open MainActivity with jump extras or show the configure text. Back is swallowed, so
 * the popup closes only through finish() calls.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.guide.GuideKeys;
import app.telvivex.gift.PhoneNumberGiftController;
import app.briveto.codec.PhoneNumberUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 赠送号码弹出框
 * 
 */
public class GiftPhoneNumberAlertActivity extends BaseActivity implements View.OnClickListener {

    /**
     * View references filled by initViews after setContentView; reading them before initViews runs
     * finds null.
     */
    public ImageView closeImage;
    public ProgressBar prepareProgress;
    public ImageView successImage;
    public TextView tipTextView;
    public TextView configureTextView;
    public LinearLayout buttonLayout;
    public Button leftButton;
    public Button rightButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_number_gift_alert_activity);
        initViews();
        // Registered after initViews because the receiver touches closeImage, configureTextView
        // and the success views.
        registerGiftReceiver();
    }

    /**
     * 注册试用赠送号码的广播
     */
    public final void registerGiftReceiver(){
        // The filter matches all four actions handled in giftReceiver; an action left out here
        // would never reach it.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR");
        intentFilter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP");
        intentFilter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS");
        intentFilter.addAction("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN");
        registerReceiver(giftReceiver, intentFilter);
    }

    public final void initViews() {
        closeImage = (ImageView) findViewById(R.id.phone_number_gift_del_img);
        prepareProgress = (ProgressBar) findViewById(R.id.phone_number_gift_prepare_pb);
        successImage = (ImageView) findViewById(R.id.phone_number_gift_success_img);
        tipTextView = (TextView) findViewById(R.id.phone_number_gift_tip_textview);
        configureTextView = (TextView) findViewById(R.id.phone_number_gift_configue_textview);
        buttonLayout = (LinearLayout) findViewById(R.id.phone_number_gift_btn_linearlayout);
        leftButton = (Button) findViewById(R.id.phone_number_gift_left_btn);
        rightButton = (Button) findViewById(R.id.phone_number_gift_right_btn);
    }

    public BroadcastReceiver giftReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR".equals(action)){
                // The error toast joins two strings on separate lines and the popup closes; the
                // NO_TIP action closes it without any toast.
                Toast.makeText(GiftPhoneNumberAlertActivity.this, getString(R.string.Key_7014)+"\n"+getString(R.string.Key_7015), Toast.LENGTH_SHORT).show();
                finish();
            }else if("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP".equals(action)){
                finish();
            }else if("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS".equals(action)){
                showSuccessState();
            }else if("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN".equals(action)){
                // Lets the user close the popup and hides any configure hint shown by an earlier
                // button tap.
                closeImage.setVisibility(View.VISIBLE);
                configureTextView.setVisibility(View.INVISIBLE);
            }
        }
    };
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver cannot fire on views of a
        // destroyed activity.
        unregisterReceiver(giftReceiver);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the user cannot dismiss the popup that way; other keys
        // keep default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void goToMainWithSms() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToChatChooseFriend);
        // CLEAR_TOP reuses an existing MainActivity in the task and removes activities above it;
        // the extra tells it which screen to jump to.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void goToMainWithCall() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(GuideKeys.buyNumberJump, GuideKeys.buyNumberJumpToKeypad);
        // The keypad jump also carries the selected gift number as a second extra.
        intent.putExtra(GuideKeys.buyNumberJumpKeypadPhoneNumber, PhoneNumberGiftController.getInstance().selectedCode.phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final SpannableString styleNumber(String numberStr) {
        SpannableString spannableString = new SpannableString(numberStr);
        // Color and size spans cover the whole string; INCLUSIVE_INCLUSIVE makes text inserted at
        // either edge take the same style.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.phone_number_color)), 0, numberStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(
                new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_15)),
                0, numberStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    public final void showSuccessState(){
        prepareProgress.setVisibility(View.GONE);
        successImage.setVisibility(View.VISIBLE);
        // The number comes from the controller singleton's selectedCode, which has to be set
        // before the success broadcast arrives.
        String numberStr = PhoneNumberUtils.formatDisplay(PhoneNumberGiftController.getInstance().selectedCode.phoneNumber);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // Tip text is the congratulation line, a newline, the second string and then the styled
        // number appended directly after it.
        stringBuilder.append(getString(R.string.Key_6518_congratulation) + "\n" + getString(R.string.Key_7012));
        stringBuilder.append(styleNumber(numberStr));
        tipTextView.setText(stringBuilder);
        buttonLayout.setBackgroundResource(R.drawable.phone_number_pop_window_btn);
        // Listeners are attached only here, so taps on either button before success do nothing.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.phone_number_gift_del_img:
                AnalyticsReporter.sendLogEvent(this, "Private Number Trial Gift",
                        "TrialNumberSuccessView_close", null, 0L);
                finish();
                break;
            case R.id.phone_number_gift_left_btn:
                // Only state 0 navigates and logs; any other value shows the configure text and
                // keeps the popup open.
                if(PhoneNumberGiftController.getInstance().state==0){
                    AnalyticsReporter.sendLogEvent(this, "Private Number Trial Gift",
                            "TrialNumberSuccessView_sendText", null, 0L);
                    goToMainWithSms();
                }else{
                    configureTextView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.phone_number_gift_right_btn:
                // Same rule as the left button, but the call path also reads selectedCode for the
                // number it passes on.
                if(PhoneNumberGiftController.getInstance().state==0){
                    AnalyticsReporter.sendLogEvent(this, "Private Number Trial Gift",
                            "TrialNumberSuccessView_makeACall", null, 0L);
                    goToMainWithCall();
                }else{
                    configureTextView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }



}
