/*
 * Guide screen for contact access that closes once READ_CONTACTS is held, or after the user has
 * been asked and refused. The permissionRequested flag remembers a refusal, so the next tap on the
 * add button closes the screen instead of asking again.
 */
package ws.cysano.im.ui.permission;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import app.permission.PermissionManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PermissionContactInfoFromSmsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only after a denial; once it is true, checkSmsContactPermission finishes without
     * requesting again.
     */
    public boolean permissionRequested = false;

    /**
     * Static setter used from the anonymous callback; it returns the value it stored.
     */
    public static boolean setPermissionRequested(PermissionContactInfoFromSmsActivity activity, boolean permissionRequested) {
        activity.permissionRequested = permissionRequested;
        return permissionRequested;
    }

    public static void runSmsContactCheck(PermissionContactInfoFromSmsActivity activity) {
        activity.checkSmsContactPermission();
    }

    /**
     * Three outcomes: if already asked, the screen closes. If READ_CONTACTS is not denied, the
     * screen closes. Otherwise the permission is requested and the screen closes on grant.
     */
    public final void checkSmsContactPermission() {
        if (permissionRequested) {
            finish();
        } else if (!PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS)) {
            finish();
        } else {
            if (!checkAndRequestPermissions(
                    "PermissionContactInfoFromSmsActivity",
                    "contact",
                    true,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    new PermissionManager.ResultCallback() {
                        @Override
                        public void onAllowed(PermissionManager.RequestResult result) {
                            PermissionContactInfoFromSmsActivity.this.finish();
                        }

                        // A denial always marks the request as made. When no rationale is to be
                        // shown, the check runs again at once and, seeing the flag, closes the
                        // screen; otherwise the screen stays until the next tap.
                        @Override
                        public void onDenied(PermissionManager.RequestResult result, boolean shouldShowRationale) {
                            setPermissionRequested(PermissionContactInfoFromSmsActivity.this, true);
                            if (!shouldShowRationale) {
                                runSmsContactCheck(PermissionContactInfoFromSmsActivity.this);
                            }
                        }
                    }))
                return;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.permission_contact_add_btn:
                checkSmsContactPermission();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.permission_contact_guide_1);
    }
}
