package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import user.profile.UserProfile;

import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.others.vault.VaultEmailSetConfirmActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Asks for the account's email address (security settings, pattern-lock recovery, the
 * secretary's prompt). A well-formed address goes to the confirm screen, which stores it in the
 * profile through the server; its RESULT_OK is passed back to the caller.
 */
public class EmailSetActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CONFIRM = 1;

    public EditText emailEdit;
    public Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_link_email);
        setCommonTitle(getString(R.string.security_settings_email_set_title));

        emailEdit = (EditText) findViewById(R.id.set_login_link_email);
        confirmButton = (Button) findViewById(R.id.set_login_link_email_confirm_btn);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);

        UserProfile profile = UserSession.getInstance().getUserProfile();
        if (profile != null && !TextUtil.isEmpty(profile.email)) {
            emailEdit.setText(profile.email);
        }
    }

    public final boolean isValidEmail(String email) {
        String regex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.compile(regex).matcher(email).matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_login_link_email_confirm_btn:
                String email = emailEdit.getText().toString().trim();
                if (!isValidEmail(email)) {
                    ToastUtils.showToastResId(this, R.string.my_account_login_email_tip);
                    return;
                }
                Intent intent = new Intent(this, AppInstallUtil.isVaultPackage(this)
                        ? VaultEmailSetConfirmActivity.class : EmailSetConfirmActivity.class);
                intent.putExtra("email", email);
                startActivityForResult(intent, REQUEST_CONFIRM);
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONFIRM && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
