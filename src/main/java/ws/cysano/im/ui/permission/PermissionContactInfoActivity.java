/*
 * Guide screen that asks for READ_CONTACTS and, once it is held, opens the contact import screen
 * and closes itself. A grant re-runs the same check, so the import screen is always reached
 * through one path.
 */
package ws.cysano.im.ui.permission;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.permission.PermissionManager;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PermissionContactInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Re-enters requestContactPermission from the grant callback; by then the permission is no
     * longer denied, so that call takes the branch that opens ImportContactsActivity.
     */
    public static void onContactPermissionGranted(PermissionContactInfoActivity activity) {
        activity.requestContactPermission();
    }

    /**
     * If READ_CONTACTS is denied, the request goes through BaseActivity.checkAndRequestPermissions
     * and the answer arrives in the callback. A denial does nothing, which leaves this screen open
     * for another tap.
     */
    public final void requestContactPermission() {
        if (PermissionManager.isPermissionDenied(this, Manifest.permission.READ_CONTACTS)) {
            if (!checkAndRequestPermissions(
                    "PermissionContactInfoActivity",
                    "contact",
                    true,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    new PermissionManager.ResultCallback() {
                        @Override
                        public void onAllowed(PermissionManager.RequestResult result) {
                            onContactPermissionGranted(PermissionContactInfoActivity.this);
                        }
                        @Override
                        public void onDenied(PermissionManager.RequestResult result, boolean shouldShowRationale) {
                        }
                    }))
                return;
        } else {
            // Finishing right after starting the import screen takes this guide off the back
            // stack.
            startActivity(new Intent(this, ImportContactsActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.permission_contact_add_btn:
                requestContactPermission();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permission_contact_guide);
        setCommonTitle(getString(R.string.contacts_visible));
    }
}
