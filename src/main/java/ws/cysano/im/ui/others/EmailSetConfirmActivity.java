/*
 * Confirms a new email address passed in through the launching intent and sends it to the server
 * as a profile update. onCreate binds the views and then reads the "email" extra. The confirm
 * click records a fresh command cookie/tag pair in the session's cookie map, puts the new email on
 * the profile object that the session returns, and sends that whole profile through the client
 * instance. The reply comes back on the handler, which is registered in onResume and unregistered
 * in onPause. A success finishes the screen with RESULT_OK; a failure puts the old email back.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.session.UserSession;
import user.profile.UserProfile;
import app.util.Logger;

import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.view.BaseActivity;

public class EmailSetConfirmActivity extends BaseActivity implements View.OnClickListener {
    public Button confirmButton;
    public TextView emailTextView;

    public String oldEmail;
    public String newEmail;
    public UserSession dataManager;
    public UserProfile pendingProfile;

    public IClientInstance clientInstance = null;
    public Jucore jucore = null;

    /**
     * Must run before initData, because initData writes the email into emailTextView.
     */
    public final void initViews() {
        confirmButton = (Button) findViewById(R.id.email_set_confirm_button_layout);
        confirmButton.setOnClickListener(EmailSetConfirmActivity.this);
        emailTextView = (TextView) findViewById(R.id.email_set_confirm_emailtext);
    }

    /**
     * If there is no intent, or it has no "email" extra, newEmail stays null and that null is what
     * a later confirm sends.
     */
    public final void initData() {
        dataManager = UserSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        Intent intent = getIntent();
        if (intent != null) {
            newEmail = intent.getStringExtra("email");
            emailTextView.setText(newEmail);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_set_confirm_button_layout:
                // Each confirm takes a new cookie/tag pair, and the pair goes into the session's
                // cookie map before the request is sent.
                long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                int cmdTag = CmdCookieAndTag.getIncCmdTag();
                Map<Long, Integer> cookieMap = dataManager.getCookieMap();
                cookieMap.put(cmdCookie, cmdTag);
                dataManager.setUnreadCounts(cookieMap);

                // The current email is saved before it is overwritten, so that both handler
                // branches can roll it back.
                pendingProfile = dataManager.getUserProfile();
                oldEmail = pendingProfile.email;
                pendingProfile.email = newEmail;

                UserProfileInfo userProfileInfo = pendingProfile.toUserProfileInfo();
                clientInstance.UpdateMyProfile(cmdCookie, cmdTag, userProfileInfo);
                Logger.logDebug("setEmail", "setEmail clientInstance.UpdateMyProfile");
                break;
            case R.id.common_title_back_rl:
                EmailSetConfirmActivity.this.finish();
                break;
            default:
                break;
        }

    }

    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, so
     * handleMessage runs on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // profile update response
                case 14:
                    UpdateProfileResponse upResp = (UpdateProfileResponse) msg.getData().getSerializable("updateProfileResponse");
                    // An errCode of 0 is treated as success; any other value restores oldEmail on
                    // pendingProfile.
                    if (upResp.errCode == 0) {
                        Intent intent = new Intent(EmailSetConfirmActivity.this, EmailSetActivity.class);
                        pendingProfile.isValid(EmailSetConfirmActivity.this);
                        EmailSetConfirmActivity.this.setResult(RESULT_OK, intent);
                        EmailSetConfirmActivity.this.finish();
                    } else {
                        pendingProfile.email = oldEmail;
                    }
                    break;
                // restores the previous email
                case 22:
                    // This message can arrive before any confirm click, when pendingProfile is
                    // still null, so the check keeps the rollback from throwing.
                    if (pendingProfile != null) {
                        pendingProfile.email = oldEmail;
                    }
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_email_set_confirm);

        setCommonTitle(getString(R.string.security_settings_email_set_title));

        initViews();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new callback is built on every resume and bound to this activity's handler; onPause's
        // unRegistInstCallback ends the registration, so it only covers the time the screen is in
        // the foreground.
        MyClientInstCallback clientInstCallback = new MyClientInstCallback(EmailSetConfirmActivity.this);
        clientInstCallback.registHandler(handler);
        jucore.registInstCallback(clientInstCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

}
