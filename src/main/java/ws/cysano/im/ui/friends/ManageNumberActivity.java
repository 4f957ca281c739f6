/*
 * Settings screen for the user's phone number, with a checkbox that hides the number from search
 * and a row that opens RemoveNumberActivity. At startup the checkbox shows the stored
 * "BlockSearchMe" flag. Each later change is sent to the client through BlockSearchMe and saved
 * under the same key, so the stored flag and the client setting change together.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import app.telvivex.db.PreferenceStore;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class ManageNumberActivity extends BaseActivity implements View.OnClickListener{
    public CMCheckBox hideNumberCheckBox;
    public RelativeLayout removeNumberLayout;
    /**
     * Copy of the stored flag read at startup; it is not updated when the checkbox changes.
     */
    public boolean hideNumberEnabled;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_phoneno);
        setCommonTitle(getString(R.string.manage_phone_number));
        initViews();
    }
    public final void initViews(){
        hideNumberCheckBox = (CMCheckBox)findViewById(R.id.manage_phoneno_hide_number_button);
        // The listener is attached before setChecked restores the stored state.
        hideNumberCheckBox.setOnCheckedChangeListener(hideNumberListener);
        
        removeNumberLayout = (RelativeLayout)findViewById(R.id.manage_phoneno_remove_relativelayout);
        removeNumberLayout.setOnClickListener(this);
        
        hideNumberEnabled = PreferenceStore.getFlag("BlockSearchMe", this);
        hideNumberCheckBox.setChecked(hideNumberEnabled);
    }
    
    
    public CMCheckBox.OnCheckedChangeListener hideNumberListener = new CMCheckBox.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
            switch(checkBox.getId()){
            case R.id.manage_phoneno_hide_number_button:
                // The client call comes first and the stored value second, so both take the new
                // checked state on every change.
                Jucore.getInstance().getClientInstance().BlockSearchMe(0L, 0, isChecked);
                PreferenceStore.putBoolean2("BlockSearchMe",isChecked,ManageNumberActivity.this);
                break;
            }
        }
    };
     @Override
    public void onClick(View v) {
         Intent intent = null;
        switch(v.getId()){
        case R.id.common_title_back_rl:
            finish();
            break;
        // Removing the number is handled by a separate screen; this one only opens it.
        case R.id.manage_phoneno_remove_relativelayout:
            intent = new Intent();
            intent.setClass(this, RemoveNumberActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

}
