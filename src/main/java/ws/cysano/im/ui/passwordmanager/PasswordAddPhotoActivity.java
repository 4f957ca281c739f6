/*
 * Shows a four-entry menu for adding a photo, with no title bar, and reports the choice back as an
 * OK result. Entries 0 to 2 put "choosePhoto", "chooseHiddenPhoto" or "takePhoto" into the
 * "result" extra. The fourth entry, or cancelling, finishes without setting a result here. The
 * activity has no layout of its own, and every path through the dialog ends it.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.passwordmenu.PasswordMenuDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordAddPhotoActivity extends BaseActivity {
    public PasswordMenuDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog = new PasswordMenuDialog(this, new PhotoChoiceListener());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Closes the activity on cancel, since an empty activity would otherwise stay on
                // screen.
                finish();
            }
        });
        String[] items;
        items = new String[] {
                getResources().getString(R.string.chat_choose_visible_photo),
                getResources().getString(R.string.chat_choose_hidden_photo),
                getResources().getString(R.string.chat_take_photo),
                getResources().getString(R.string.cancel)
        };
        dialog.setItems(items);
        dialog.show();
    }

    public class PhotoChoiceListener implements DialogInterface.OnClickListener {
        public Intent intent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The case numbers follow the order of the items array above, so reordering that array
            // means changing these cases too.
            switch (which) {
                case 0:
                    intent = new Intent();
                    intent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, intent);
                    break;
                case 1:
                    intent = new Intent();
                    intent.putExtra("result", "chooseHiddenPhoto");
                    setResult(RESULT_OK, intent);
                    break;
                case 2:
                    intent = new Intent();
                    intent.putExtra("result", "takePhoto");
                    setResult(RESULT_OK, intent);
                    break;
                default:
                    break;
            }
            // This runs for every index, so the activity closes whether or not a result was set.
            finish();
        }
    }
}
