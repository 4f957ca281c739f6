/*
 * Reads the action of each received broadcast and compares it with the media scanner start and
 * finish actions, changing no state and sending nothing.
 */
package ws.cysano.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScanSdFilesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Scanner events are checked but no action is taken.
        String action = intent.getAction();
        "android.intent.action.MEDIA_SCANNER_STARTED".equals(action);
        "android.intent.action.MEDIA_SCANNER_FINISHED".equals(action);
        "android.intent.action.MEDIA_SCANNER_FINISHED".equals(action);
    }

}
