/*
 * Runs the subscription-restore screen. Tapping the restore button shows the base class's dialog
 * and launches AndroidPayMainActivity for a result. The outcome can come back either as an
 * activity result or as a RESTORE_SUBS_RESULT broadcast, and both paths hide the dialog and then
 * show a success or failure alert. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy, so those two calls must stay paired across the activity's life.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import app.util.LoadingDialog;
import app.util.dialog.CustomDialog;
import app.analytics.DtAnalytics;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

public class PrivateRestoreActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Acts only on the restore-result action, whose string must stay identical to the one in
     * registerRestoreReceiver's filter. A missing "result" extra counts as a failure.
     */
    public BroadcastReceiver restoreResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT")) {
                hideDialog();
                boolean flag = intent.getBooleanExtra("result", false);
                if (flag) {
                    onRestoreSucceeded(PrivateRestoreActivity.this);
                } else {
                    onRestoreFailed(PrivateRestoreActivity.this);
                }
            }
        }
    };

    private void registerRestoreReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.RESTORE_SUBS_RESULT");
        registerReceiver(restoreResultReceiver, intentFilter);
    }

    /**
     * Static forwarders that let the anonymous receiver reach the instance dialog methods through
     * an explicit activity reference.
     */
    public static void onRestoreSucceeded(PrivateRestoreActivity activity) {
        activity.showRestoreSuccessDialog();
    }

    public static void onRestoreFailed(PrivateRestoreActivity activity) {
        activity.showRestoreFailDialog();
    }

    /**
     * Builds an indeterminate, cancelable LoadingDialog into the inherited dialog field during
     * onCreate, before startPayRestore ever calls showDialog.
     */
    public final void showProgressDialog() {
        dialog = new LoadingDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
    }

    public final void showRestoreFailDialog() {
        // The only button just dismisses the alert, and nothing else follows a failed restore.
        new CustomDialog.AlertDialogBuilder(this).setTitle(getString(R.string.restore_fail_title_dialog)).setMessage(getString(R.string.restore_fail_content_dialog)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public final void showRestoreSuccessDialog() {
        new CustomDialog.AlertDialogBuilder(this).setMessage(getString(R.string.restore_success_dialog)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Request code 1 is what onActivityResult matches, and the tag extra 25 is passed to
     * AndroidPayMainActivity. The analytics event shares the phone_number category with the view
     * event sent in onCreate.
     */
    public final void startPayRestore() {
        showDialog();
        Intent intent = new Intent(this, AndroidPayMainActivity.class);
        intent.putExtra("tag", 25);
        startActivityForResult(intent, 1);
        DtAnalytics.trackEventNoLabel("phone_number", "restore_subs_btn");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 1 with RESULT_OK and a non-null Intent. A missing success extra is
        // treated as failure, so RESULT_OK with an empty Intent shows the fail dialog.
        if (1 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (data!=null){
                    boolean isSuccess = data.getBooleanExtra("success", false);
                    hideDialog();
                    if (isSuccess){
                        showRestoreSuccessDialog();
                    }else{
                        showRestoreFailDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(android.view.View view) {
        int i = view.getId();
        switch (i) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.restore_btn:
                startPayRestore();
                break;
            default:
                break;
        }
    }

    /**
     * showProgressDialog runs before any restore tap can happen, so the dialog field exists. The
     * receiver is registered here and kept until onDestroy, so a broadcast that arrives while the
     * pay screen is on top is still caught.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_restore);
        setCommonTitle(getString(R.string.Key_Restore));
        showProgressDialog();
        registerRestoreReceiver();
        DtAnalytics.trackEventNoLabel("phone_number", "restore_subs_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(restoreResultReceiver);
    }
}
