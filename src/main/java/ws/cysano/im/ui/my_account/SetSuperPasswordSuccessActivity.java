/*
 * Shows the result after a master password is set and decides where the confirm button leads.
 * onResume chooses title, body and button text from the "from" extra and the session's isMuted and
 * isPending flags, in that priority. On confirm, an active call just returns RESULT_OK. Otherwise
 * a "modifypwd" origin logs the user out to sign-in, and isMuted is cleared before the screen
 * closes. isPending is cleared and FirstLoginActivity opens with "ReActive"; any other case closes
 * with RESULT_OK.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.telvivex.db.PreferenceStore;
import app.session.ActivityStack;
import app.session.UserSession;
import j.a.a.g.model.EmptyTask;
import app.superpassword.SuperPasswordHelper;
import app.util.doc.PrivateDocUtils;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SetSuperPasswordSuccessActivity extends BaseActivity implements View.OnClickListener {

    public Button confirmButton;
    public TextView titleText;
    public TextView bottomText;

    public UserSession account;
    /**
     * Static, so all instances share it; bindContent overwrites it with the "from" extra on every
     * resume, and onClick reads it.
     */
    public static String fromSource;

    /**
     * Assigned only in logout.
     */
    public Jucore core;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before the layout is set when the app is not initialized, so bindViews does not
        // run.
        if (!super.isAppInitialized()) {
            return;
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.set_super_password_success);

        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the texts follow the current intent and session flags; onClick
        // relies on the account assigned here.
        bindContent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public final void bindContent() {
        fromSource = getIntent().getStringExtra("from");

        account = UserSession.getInstance();


        // Checked in the same order as onClick: "modifypwd" first, then isMuted, then isPending.
        // When none of them holds, only the title set in bindViews changes and the body and button
        // keep their layout text.
        if ("modifypwd".equals(fromSource)) { //修改登录密码时跳转
            if (SuperPasswordHelper.hasSuperPassword()) {
                titleText.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
                bottomText.setText(getString(R.string.rewrite_Key_5201_reset_master_password_success));
            } else {
                titleText.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
                bottomText.setText(getString(R.string.Key_5170_set_master_password_done));
            }
            confirmButton.setText(getString(R.string.Key_5202_reset_master_password_success_button_1));

        } else if (account.isMuted) {
            titleText.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            bottomText.setText(getString(R.string.rewrite_Key_5201_reset_master_password_success));
            confirmButton.setText(getString(R.string.Key_5203_reset_master_password_success_button_2));

        } else if (account.isPending) {
            if (SuperPasswordHelper.hasSuperPassword()) {
                titleText.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
                bottomText.setText(getString(R.string.rewrite_Key_5201_reset_master_password_success));
            } else {
                titleText.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
                bottomText.setText(getString(R.string.Key_5201_reset_master_password_success));
            }

            confirmButton.setText(getString(R.string.Key_5203_reset_master_password_success_button_2));
        }

    }

    public final void bindViews() {
        confirmButton = (Button) findViewById(R.id.set_super_password_success_btn);
        confirmButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.common_title_tv);
        bottomText = (TextView) findViewById(R.id.set_super_password_alert_bottom);

        if (SuperPasswordHelper.hasSuperPassword()) {
            titleText.setText(getString(R.string.rewrite_Key_5266_master_password_title));
        } else {
            titleText.setText(getString(R.string.Key_5266_master_password_title));
        }

        // The title back button is hidden on this screen, leaving the confirm button to decide
        // where the flow goes.
        findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_super_password_success_btn:
                if (ClickDebounce.isFastDoubleClick()) {
                    break;
                }
                // An active call overrides every other branch: the screen returns RESULT_OK
                // without changing any flag.
                if (account.isCallActive) {
                    this.setResult(RESULT_OK);
                    this.finish();
                } else {
                    if ("modifypwd".equals(fromSource)) {
                        if (SuperPasswordHelper.hasSuperPassword()) {
                            titleText.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
                        } else {
                            titleText.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
                        }

                        confirmButton.setText(getString(R.string.Key_5202_reset_master_password_success_button_1));

                        // Ends the session and goes to the sign-in screen instead of returning a
                        // result to the caller.
                        logout();

                    } else if (account.isMuted) {

                        if (SuperPasswordHelper.hasSuperPassword()) {
                            titleText.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
                        } else {
                            titleText.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
                        }
                        confirmButton.setText(getString(R.string.Key_5203_reset_master_password_success_button_2));

                        // Cleared before finishing, so a later visit to this screen does not take
                        // the isMuted branch again.
                        account.isMuted = false;

                        this.setResult(RESULT_OK);
                        this.finish();

                    } else if (account.isPending) {
                        // Cleared before FirstLoginActivity starts, so the isPending branch is not
                        // taken again on a later visit.
                        account.isPending = false;

                        Intent intent = new Intent(this, FirstLoginActivity.class);
                        intent.putExtra("ReActive", true);
                        this.startActivity(intent);

                        this.setResult(RESULT_OK);
                        this.finish();
                    } else {
                        this.setResult(RESULT_OK);
                        this.finish();
                    }
                }
                break;
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(this);

                finish();
                break;
        }
    }

    /**
     * Tears the session down in order: notifications, the current user's private documents, client
     * disconnect, account flags and data, the stored current user id, and finally the tracked
     * activities before sign-in opens.
     */
    private void logout() {
        Logger.logInfo("appStatus", "logout");

        // Clear the notifications
        NotificationManager notificationManager = GenericService.notificationManager;
        // GenericService.notificationManager may be null, in which case no notifications are
        // cancelled.
        if (notificationManager != null)
            notificationManager.cancelAll();
        // Reads the current user id before any of the resets below.
        PrivateDocUtils.resetDocuments(account.getCurrentUserId());

        new EmptyTask().run();

        core = Jucore.getInstance();
        // Leaves a breadcrumb in the Crashlytics log, so a later crash report shows this
        // disconnect.
        FirebaseCrashlytics.getInstance().log("SetSuperPasswordSuccessActivity Disconnect");
        core.getClientInstance().Disconnect();
        account.isSecondaryNumber = 0;

        account.hasVerifiedNumber = false;
        account.isLandscape = false;
        account.isInitialized = false;
        account.isPremium = false;

        account.clearAllData(false);

        // This is the same preference key that SetAccountPasswordActivity sets to the new record
        // id; writing 0 clears it.
        PreferenceStore.putInt2("currentUserId", 0, this);
        // Closes every activity tracked by ActivityStack before the sign-in screen starts.
        ActivityStack.getInstance().finishAll();
        Intent login = new Intent(this, SignInActivity.class);
        startActivity(login);

    }

}
