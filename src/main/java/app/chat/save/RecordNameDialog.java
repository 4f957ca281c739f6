/*
 * Counts the user's saved records, adding one when the store has manifests. A user without the
 * premium purchase who is already at five or more is sent to the premium guide instead. Otherwise
 * a name dialog opens, prefilled with a "to" or "from" label plus the chat title. Save writes the
 * message to a ".dat" file named after the entered text in the record directory, and a toast
 * appears only when that save reports success.
 */
package app.chat.save;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.dialog.MessageDialog;
import app.guide.GuideManager;
import app.premium.util.PremiumFeatures;
import app.client.core.model.record.RecordListLoader;
import app.record.RecordSaver;
import app.record.RecordStore;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class RecordNameDialog {

    public static void show(final ChatGroupMessage message, final String chatTitle, final Activity activity) {
        ArrayList list = new ArrayList<>();
        list.addAll(new RecordListLoader().listRecords());

        RecordStore store = new RecordStore();
        int records = list.size();
        // Manifests count as one more record, so four listed records plus manifests already reach
        // the limit of five.
        if (store.hasManifests()) {
            records += 1;
        }

        // Free users may keep at most five saved records
        if (records >= 5 && !PremiumFeatures.isPremiumPurchased()) {
            GuideManager.openPremiumGuide("B5", activity);
            return;
        }
        final MessageDialog dialog = new MessageDialog(activity);
        final EditText editText = dialog.showEditText();
        dialog.setTitle(R.string.audio_rec_name);
        dialog.setMessage(R.string.audio_enter_name_tip);
        // An isSelf value of 1 marks a message this user sent, which gets the "to" label; any
        // other value gets "from".
        if (!(1 == message.isSelf)) {
            editText.setText(activity.getString(R.string.notification_from) + ": " + chatTitle);
        } else {
            editText.setText(activity.getString(R.string.notification_to) + ": " + chatTitle);
        }
        // Puts the cursor after the prefilled text, so typing appends to it.
        editText.setSelection(editText.getText().toString().length());
        dialog.setPositiveButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                RecordStore store = new RecordStore();
                // The directories are ensured before the path is built and the saver is created,
                // so the target directory exists when writing starts.
                store.ensureDirs();
                String path = store.getRecordDir() + name + ".dat";
                RecordSaver saver = new RecordSaver(activity, path);
                // Nothing is shown when saveRecord returns false.
                if (saver.saveRecord(activity, message.message, name, message.fileTimeDuration, message.id)) {
                    Toast.makeText(activity, R.string.save_success, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
