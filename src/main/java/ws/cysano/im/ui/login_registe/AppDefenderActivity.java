/*
 * Starts CMCoreService with startReason "startOnDefender" only when ActivationHelper reports the
 * app activated, and then finishes without showing any UI.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.ActivationHelper;

import ws.cysano.im.service.CMCoreService;

public class AppDefenderActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!ActivationHelper.checkActivated(this)){
            finish();
            return;
        }
        Intent intent = new Intent(this, CMCoreService.class);
        intent.putExtra("startReason", "startOnDefender");
        startService(intent);
        finish();
    }
}
