/*
 * Shows an introduction layout. On any click routed to this listener, it moves on to the phone
 * number details screen and passes along the extras it was started with.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateIntroductionActivity extends BaseActivity implements View.OnClickListener {
    public final void openPhoneNumberDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the details screen
        // does not return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_introduction);
        Logger.logInfo("PrivateIntroductionActivity", "onCreate, PrivateIntroductionActivity");
    }

    @Override
    public void onClick(View v) {
        openPhoneNumberDetails();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as handled, so the default back-key handling does not run and the
        // back key does not close this screen.
        return true;
    }

}
