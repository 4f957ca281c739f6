/*
 * Lets the user choose how blocked calls on one number are handled, voicemail or reject. It loads
 * the active PhoneBean for the phone_number intent extra and shows the check mark matching its
 * priority. Taps change the bean in memory; choosing voicemail also sends an unbindPhone request
 * when the voicemail flag changes. The bean is written to the local table when the back button is
 * pressed, or when a SET_PRIVATE_NUMBER_PARAM broadcast reports success.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.phone.number.PhoneBeanHandler;
import app.phone.number.TelviVexSetterImpl;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class PrivateBlockCallActivity extends BasePrivateActivity implements View.OnClickListener {
    public ImageView voicemailImageView;
    public ImageView rejectImageView;
    public PhoneBeanHandler phoneNumberManager;
    public PhoneBean phoneBean;

    /**
     * Ignores broadcasts when the session has no verified number or isDialogAllowed returns false.
     * Otherwise it persists the current bean only when param_staus is true.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!UserSession.getInstance().hasVerifiedNumber) {
                return;
            }
            if (!isDialogAllowed()) {
                return;
            }
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                if (intent.getBooleanExtra("param_staus", false)) {
                    TelviVexTableOperation.updatePhoneNumberSettings(
                            String.valueOf(UserSession.getInstance()
                                    .getCurrentUserId()), phoneBean);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_block_call);
        setCommonTitle(getString(R.string.private_refuse_way));
        // Views are bound first because initServices sets their visibility.
        bindViews();
        initServices();
        // Registration comes after initServices, so phoneBean is loaded before the receiver can
        // write it.
        registerReceiverSafely(statusReceiver, new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiverSafely(statusReceiver);
        super.onDestroy();
    }

    public final void initServices() {
        String phoneNumber = getIntent()
                .getStringExtra("phone_number");
        phoneBean = TelviVexTableOperation
                .queryActivePhoneBean(String.valueOf(
                        UserSession.getInstance().getCurrentUserId()), phoneNumber);
        phoneNumberManager = new TelviVexSetterImpl();
        // Priority 0 shows the voicemail mark; any other value shows the reject mark.
        if (phoneBean.priority == 0) {
            voicemailImageView.setVisibility(View.VISIBLE);
            rejectImageView.setVisibility(View.GONE);
        } else {
            voicemailImageView.setVisibility(View.GONE);
            rejectImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void bindViews() {
        voicemailImageView = (ImageView) findViewById(R.id.private_block_call_voicemail_imageview);
        rejectImageView = (ImageView) findViewById(R.id.private_block_call_reject_imageview);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back saves the in-memory bean before finishing. Other than the success broadcast,
            // this is the only path that persists a reject choice.
            case R.id.common_title_back_rl:
                TelviVexTableOperation.updatePhoneNumberSettings(
                        String.valueOf(UserSession.getInstance()
                                .getCurrentUserId()), phoneBean);
                finish();
                break;
            case R.id.private_block_call_voicemail_relativelayout:
                voicemailImageView.setVisibility(View.VISIBLE);
                rejectImageView.setVisibility(View.GONE);
                phoneBean.priority = 0;
                // A request goes out only when the flag changes. For example, useVoicemail 0
                // becomes 1 and unbindPhone(1, bean) is sent; if it is already 1, no request is
                // made.
                if (phoneBean.useVoicemail != 1) {
                    phoneBean.useVoicemail = 1;
                    phoneNumberManager.unbindPhone(1, phoneBean);
                }
                break;

            case R.id.private_block_call_reject_relativelayout:
                voicemailImageView.setVisibility(View.GONE);
                rejectImageView.setVisibility(View.VISIBLE);
                // Reject changes only the priority and leaves useVoicemail untouched.
                phoneBean.priority = 1;
                break;
            default:
                break;
        }
    }

}
