/*
 * First step of the hide-mode setup: the user enters a launch key, which must be non-empty and of
 * valid length and is saved through HideAppUtil.saveLaunchKey. On success it opens
 * TestDialActivity with "isSetted" true and closes itself, so the dial test can show the saved
 * key.
 */
package ws.cysano.im.ui.hidemode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.launcher.HideAppUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class HideSetPasswordActivity extends BaseActivity implements View.OnClickListener {

    public EditText passwordEditText; //密码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.set_hide_password);
        setCommonTitle(HideSetPasswordActivity.this.getString(R.string.hiddenmode_set_password));
        initViews();
    }

    public final void initViews(){

        Button sureBtn = (Button) findViewById(R.id.set_hide_pw_sure_btn);
        sureBtn.setOnClickListener(this);

        passwordEditText = (EditText) findViewById(R.id.set_hide_password_edittext);
    }

    @Override
    public void onClick(View view){

        int id = view.getId();

        switch (id){

            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.set_hide_pw_sure_btn:
                String code = passwordEditText.getText().toString();
                if (validatePassword(code)) {
                    // The key must be stored before TestDialActivity starts, because that screen
                    // reads it back with getLaunchKey to build its dial hint.
                    savePassword(code);
                    Intent intent = new Intent();
                    // TestDialActivity fills in the dial hint only when this extra is true.
                    intent.putExtra("isSetted", true);
                    intent.setClass(this, TestDialActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    public final void savePassword(String code){
        HideAppUtil hmmgr = new HideAppUtil();
        HideAppUtil.saveLaunchKey(code, this);
    }

    /**
     * Uses the same rules as HideModifyPwActivity: empty text fails first, then
     * TextUtil.isValidLength, and each failure shows its own toast and returns false.
     */
    public final boolean validatePassword(String psw) {
        if (TextUtil.isEmpty(psw)) {
            ToastUtils.showToastResId(this, R.string.password_acitivity_password_notnull);
            return false;
        }

        if (!TextUtil.isValidLength(psw)) {
            ToastUtils.showToastResId(this, R.string.password_acitivity_password_error_tip);
            return false;
        }
        return true;
    }
}
