/*
 * Shows a static tip screen titled for updating payment settings.
 */
package ws.cysano.im.ui.subs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SubsPayFailedTipSecretaryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subs_payfailed_tip);

        setCommonTitle(getString(R.string.update_payment_setting));
        initViews();
    }

    private void initViews() {
    }

    /**
     * Only the title's back row is handled, and it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }
}
