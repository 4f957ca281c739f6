/*
 * Shows the safe-box settings menu, where three rows open the password, security and appearance
 * screens. onCreate stops right after the base setup when the base class reports the app is not
 * initialized, and then sets no layout and wires no listeners. Otherwise it sets the layout and
 * title and makes this activity the click listener of each row. onClick then starts the activity
 * matching the tapped row's ID.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SafeBoxSettingActivity extends BaseActivity implements View.OnClickListener {

    public RelativeLayout setPasswordLayout, securityLayout, appearanceLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return skips setContentView and initViews, so on this path the three layout
        // fields stay null.
        if(!super.isAppInitialized()) {
            return;
        }

        // The no-title feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.safebox_setting);
        setCommonTitle(getString(R.string.safebox_setting_title));
        initViews();
    }

    public final void initViews() {
        setPasswordLayout = (RelativeLayout)findViewById(R.id.setting_setpassword_relativelayout);
        securityLayout = (RelativeLayout)findViewById(R.id.setting_security_relativelayout);
        appearanceLayout = (RelativeLayout)findViewById(R.id.setting_appearance_relativelayout);

        setPasswordLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        appearanceLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch builds a fresh explicit Intent that names its target class directly, so no
        // intent filter is involved.
        Intent intent;
        switch (v.getId()) {
        case R.id.setting_setpassword_relativelayout:
            intent = new Intent();
            intent.setClass(SafeBoxSettingActivity.this, SetPasswordsActivity.class);
            startActivity(intent);
            break;
        case R.id.setting_security_relativelayout:
            intent = new Intent();
            intent.setClass(SafeBoxSettingActivity.this, SecuritySettingsActivity.class);
            startActivity(intent);
            break;

        case R.id.setting_appearance_relativelayout:
            intent = new Intent();
            intent.setClass(SafeBoxSettingActivity.this, AppearanceActivity.class);
            startActivity(intent);
            break;
        // A click carrying the common title's back ID closes this screen and returns to the
        // previous one.
        case R.id.common_title_back_rl:
            finish();
            break;
        default:
            break;
        }
    }

}
