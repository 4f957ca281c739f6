/*
 * Allow-button action of the permission guide. It reruns FirstLoginActivity.requestPermissionsFlow
 * with the permissions kept by its PermissionCallback.
 */
package ws.cysano.im.ui.my_account;

import app.util.PermissionGuideDialog;

public class PermissionGrantedAction implements PermissionGuideDialog.OnAllowListener {
    public final PermissionCallback callback;
    public PermissionGrantedAction(PermissionCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onAllow() {
        callback.activity.requestPermissionsFlow(callback.permissions);
    }
}
