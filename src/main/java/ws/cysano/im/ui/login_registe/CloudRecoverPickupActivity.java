/*
 * Shows a titled three-item restore prompt and passes the user's choice back through the activity
 * result. The first item returns RESULT_OK with type 1, the second closes without setting a
 * result, and the third returns type 3. Cancelling the dialog also closes the screen with no
 * result.
 */
package ws.cysano.im.ui.login_registe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudRecoverPickupActivity extends BaseActivity {

    public ListMenuDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIntent();

        dialog = new ListMenuDialog(this, new ChoiceListener());
        dialog.setTitle(getResources().getString(R.string.info));
        dialog.showTitle(getResources().getString(R.string.Key_6346_restore_vault));
        dialog.setItems(new String[] {
                getResources().getString(R.string.Key_6209_restore),
                getResources().getString(R.string.cancel),
                getResources().getString(R.string.Key_5289_never_remind)
        });
        dialog.show();

        // Cancelling, for example with back, reaches only this listener, so the caller gets no
        // result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }


    public class ChoiceListener implements DialogInterface.OnClickListener {

        /**
         * One intent per listener, filled with the "type" extra just before setResult.
         */
        public Intent resultIntent;

        public ChoiceListener() {
            resultIntent = new Intent();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Index 0 does not finish here; the finish after the switch ends the activity.
                    resultIntent.putExtra("type", 1);
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 1:
                    finish();
                    break;
                case 2:
                    resultIntent.putExtra("type", 3);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
            }
            // Runs for every index, including ones the switch does not handle, so each click
            // closes the screen.
            finish();
        }
    }
}
