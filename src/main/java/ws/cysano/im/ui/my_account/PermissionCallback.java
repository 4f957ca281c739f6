/*
 * Handles the result of the first-visit storage request. A denial opens FirstLoginActivity's
 * permission guide, whose allow button repeats the request through PermissionGrantedAction; a
 * grant needs nothing further.
 */
package ws.cysano.im.ui.my_account;

import app.permission.PermissionManager;

public class PermissionCallback implements PermissionManager.ResultCallback {
    public final FirstLoginActivity activity;
    public final String[] permissions;
    public PermissionCallback(FirstLoginActivity activity, String[] perms) {
        this.activity = activity;
        this.permissions = perms;
    }
    @Override
    public void onDenied(PermissionManager.RequestResult result, boolean forever) {
        activity.showPermissionGuide(permissions, new PermissionGrantedAction(this));
    }
    @Override
    public void onAllowed(PermissionManager.RequestResult result) {}
}
