/*
 * Shows a menu dialog with no title bar and two entries, and ends the activity as soon as the user
 * picks an entry or cancels. Picking the first entry sets an OK result whose "result" extra is
 * "downdropbox". Picking the second entry, or cancelling, finishes without setting a result here.
 * The dialog is the whole UI, since no layout is set.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.passwordmenu.PasswordMenuDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class DropBox extends BaseActivity {
    public PasswordMenuDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before any content is added to the window, so it
        // comes right after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog = new PasswordMenuDialog(this, new OptionClickListener());
        // Without this listener, cancelling the dialog would leave an empty activity on screen, so
        // cancelling closes it too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        String[] items;
        items = new String[] {
                getResources().getString(R.string.Key_5008_photo_vault_add_photo_dropbox),
                getResources().getString(R.string.cancel)
        };
        dialog.setItems(items);
        dialog.show();
    }

    public class OptionClickListener implements DialogInterface.OnClickListener {
        public Intent intent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the index into items, so 0 is the add entry and 1 is the cancel entry,
            // which falls through to default.
            switch (which) {
                case 0:
                    intent = new Intent();
                    intent.putExtra("result", "downdropbox");
                    setResult(RESULT_OK, intent);
                    break;
                default:
                    break;
            }
            finish();
        }
    }
}
