/*
 * Shows a dot-lock alert screen whose button opens SetLockActivity and then closes this screen,
 * while the title's back control just closes it.
 */
package ws.cysano.im.ui.vault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.util.ClickDebounce;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SetLockAlertActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not initialized, onCreate stops after the superclass call, so no layout
        // or title is set.
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.safebox_dot_lock_alert);
        setCommonTitle(getString(R.string.Key_5239_Dot_Lock));
        initViews();
    }

    public final void initViews() {

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.common_title_back_rl:
                SoftInputUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.safe_dot_lock_alert_btn:
                // A second tap in quick succession is ignored, so only one SetLockActivity gets
                // started.
                if(ClickDebounce.isFastDoubleClick()){
                    return;
                }
                Intent intent = new Intent(this, SetLockActivity.class);
                startActivity(intent);
                // Finishing here takes the alert off the back stack, so leaving SetLockActivity
                // does not return to it.
                finish();
                break;
        }
    }

}
