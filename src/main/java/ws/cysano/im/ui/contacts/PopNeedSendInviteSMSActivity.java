/*
 * Shows a two-item choice menu and reports the pick back to the launching activity. Either item
 * writes WhichBtn (1 for the first, 2 for the second) onto the launching intent and returns it
 * with RESULT_OK. Cancelling the dialog finishes without setting a result.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PopNeedSendInviteSMSActivity extends BaseActivity {

    public ListMenuDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The listener is an inner class, so it can set this activity's result and finish it.
        dialog = new ListMenuDialog(this, new SendInviteChoiceListener());
        dialog.showTitle(this.getResources().getString(
                R.string.select_contact_to_invite_tip1));
        dialog.setItems(new String[]{
                this.getResources().getString(
                        R.string.send_sms_send),
                this.getResources().getString(R.string.cancel)});
        dialog.show();
        // Back or outside-touch cancel closes the activity too, so it never stays up without its
        // dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    public class SendInviteChoiceListener implements DialogInterface.OnClickListener {
        public Intent it = null;
        public SendInviteChoiceListener() {

        }

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // The launching intent itself is reused, so any extras the caller sent come
                    // back along with WhichBtn.
                    it = PopNeedSendInviteSMSActivity.this.getIntent();
                    it.putExtra("WhichBtn", 1);

                    setResult(RESULT_OK, it);
                    break;

                case 1:
                    it = PopNeedSendInviteSMSActivity.this.getIntent();
                    it.putExtra("WhichBtn", 2);

                    setResult(RESULT_OK, it);
                    break;
            }
            // Runs for every index, so an index other than 0 or 1 finishes without a result.
            finish();
        }
    }
}
