/*
 * Lets the user replace the hide-mode launch key. The entered text must be non-empty and of valid
 * length, and is then stored through HideAppUtil.saveLaunchKey before the screen closes. On a
 * failed check a toast gives the reason and the screen stays open for another try.
 */
package ws.cysano.im.ui.hidemode;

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

public class HideModifyPwActivity extends BaseActivity implements View.OnClickListener{

    public EditText passwordEditText; //密码
    public HideAppUtil hideModeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.modify_hide_password);
        setCommonTitle(HideModifyPwActivity.this.getString(R.string.hiddenmode_modify));
        initViews();
    }

    public final void initViews(){

        Button sureBtn = (Button) findViewById(R.id.modify_hide_pw_sure_btn);
        sureBtn.setOnClickListener(this);

        passwordEditText = (EditText) findViewById(R.id.modify_hide_password_edittext);
        hideModeManager = new HideAppUtil();
    }

    @Override
    public void onClick(View view){

        int id = view.getId();

        switch (id){

            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.modify_hide_pw_sure_btn:
                String code = passwordEditText.getText().toString();
                // Only a password that passes both checks is saved, so otherwise the old key stays
                // in place. finish comes after the save, so the new key is stored before the
                // screen leaves.
                if (validatePassword(code)) {
                    savePassword(code);
                    finish();
                }
                break;
        }
    }

    public final void savePassword(String code){

        HideAppUtil.saveLaunchKey(code, this);
    }

    /**
     * Returns false on the first rule that fails, with empty checked before length, so each tap
     * shows at most one toast. The length rule itself lives in TextUtil.isValidLength.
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
