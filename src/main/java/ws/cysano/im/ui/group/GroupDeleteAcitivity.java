/*
 * Shows a menu dialog chosen by the "type" extra and reports the choice through the activity
 * result. The first item sets RESULT_OK, and any click or cancel finishes the activity. Type 5
 * shows only the items, while the other types also show a prompt as the title.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupDeleteAcitivity extends BaseActivity {
    public ListMenuDialog dialog;
    public String message;
    public String[] buttonLabels;
    /**
     * Set to true only by type 5 in initMessages, which must run before the dialog is built.
     */
    public boolean noteMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        initMessages();

        if (noteMode) {
            //***for Note
            dialog = new ListMenuDialog(this, new DialogClickListener());
            dialog.setItems(buttonLabels);
            dialog.show();
        } else {
            dialog = new ListMenuDialog(this, new DialogClickListener());
            dialog.showTitle(message);
            dialog.setItems(buttonLabels);
            dialog.show();
        }

        // Cancelling finishes without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();

            }

        });

    }

    public final void initMessages() {

        // Types other than 1 to 5, including the default 0, leave message and buttonLabels null.
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 1:
                message = getResources().getString(R.string.new_circle_delete_hint);
                buttonLabels = new String[] { getResources().getString(R.string.circle_disband),
                        getResources().getString(R.string.cancel) };
                break;
            case 2:
                message = getResources().getString(R.string.new_circle_quit_hint);
                buttonLabels = new String[] { getResources().getString(R.string.ok),
                        getResources().getString(R.string.cancel) };
                break;
            case 3:
                message = getResources().getString(R.string.new_circle_delete_member);
                buttonLabels = new String[] { getResources().getString(R.string.ok),
                        getResources().getString(R.string.cancel) };
                break;
            case 4:
                message = getResources().getString(R.string.new_circle_delete_recommend_member);
                buttonLabels = new String[] { getResources().getString(R.string.ok),
                        getResources().getString(R.string.cancel) };
                break;
            case 5:
                //***for Note
                buttonLabels =
                        new String[] { getResources().getString(R.string.note_delete),
                                getResources().getString(R.string.cancel) };
                noteMode = true;
                break;
        }

    }

    public class DialogClickListener implements  DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // the first item confirms the action
            if (which == 0) {
                setResult(Activity.RESULT_OK);
            }

            // Finishing after every click means the second item acts as a cancel that leaves the
            // result unset.
            finish();
        }
    }
}
