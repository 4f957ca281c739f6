/*
 * Shows a two-item list dialog, forward or cancel, as soon as the activity is created, and reports
 * the choice to the activity that started it. Picking the first item returns RESULT_OK with the
 * launching intent. The cancel item, or dismissing the dialog by cancelling, finishes without a
 * result, so the caller sees a null intent.
 */
package ws.cysano.im.ui.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ForwardNotePopActivity extends BaseActivity {
    public ListMenuDialog dialog;

    public final void showActionDialog() {
        // init data source of dialog
        String[] items = {this.getString(R.string.chat_forward), this.getString(R.string.cancel)};

        // init dialog
        dialog = new ListMenuDialog(this, new ForwardNoteClickListener());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ForwardNotePopActivity.this.finish();
            }
        });
        dialog.setItems(items);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }
        showActionDialog();
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog if it is still on screen before the activity goes away, then drops
        // the reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroy();
    }

    public class ForwardNoteClickListener implements DialogInterface.OnClickListener {

        public ForwardNoteClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 is the forward label. Returning getIntent() hands the caller a non-null
            // intent, so only this path passes its null check.
            if (which == 0) {
                setResult(Activity.RESULT_OK, getIntent());
            }
            finish();
        }
    }
}
