/*
 * Full-screen notice that the network is unavailable, with a close button and a reconnect button.
 * Reconnect starts a manual reconnect, broadcasts "action_manual_connecting", schedules the
 * connection banner's manual-connect delay, and then closes the screen.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.ui.dialog.ConnectionBanner;
import app.call.intercept.BroadcastSender;
import app.call.intercept.NetworkManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class NetworkUnavailableActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.network_unavailable);

        initViews();
    }

    /**
     * Empty; onCreate calls it, but it looks up no views.
     */
    public final void initViews() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.network_unavailable_close:
            finish();
            break;
        case R.id.reconnect_btn:
            // Finish comes last, so the reconnect, broadcast and banner delay are all started
            // while the activity is still alive.
            NetworkManager.manualReconnect();
            BroadcastSender.sendBroadcast("action_manual_connecting", this);
            ConnectionBanner.scheduleManualConnectDelay();
            finish();
            break;
        default:
            break;
        }
    }
}
