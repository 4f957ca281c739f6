/*
 * Hands message codes posted to it on to the dot lock activity on the handler's thread: 0x1 starts
 * the dot animation, 0x2 starts the door-opening animation, and other codes are ignored.
 */
package ws.cysano.im.ui.graphical_psw;

import android.os.Handler;
import android.os.Message;

public class DotLockHandler extends Handler {
    private final DrawDotLockActivity activity;

    public DotLockHandler(DrawDotLockActivity which) {
        this.activity = which;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // input is right, start to open doors
        case 0x2:
            activity.openDoors();
            break;
        // play animation
        case 0x1:
            activity.animateDots();
            break;
        }
    }
}
