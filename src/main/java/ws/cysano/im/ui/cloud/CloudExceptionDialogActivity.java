/*
 * Shows a full-screen dialog for a cloud backup or restore problem whose kind arrives as the
 * integer extra "cloud_exception_id", then turns the user's button press into a broadcast carrying
 * a storage mode and an action-state number. onCreate must find the views before reading the
 * intent, because the helpers it calls write into those views; each helper switches on the same id
 * to choose the visible button panel, the title, the message and the button labels. Every click
 * sends at most one broadcast and then closes the activity. Ids 9 and 10 also clear a flag on a
 * shared thread-pool singleton the first time their message is built.
 */
package ws.cysano.im.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.config2.StorageConfig;
import app.model.BackUpThreadPool;
import app.model.RestoreThreadPool;
import app.util.FileUtils;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudExceptionDialogActivity extends BaseActivity implements View.OnClickListener {
    public TextView titleView;
    public TextView messageView;
    public LinearLayout pnLayout;
    public RelativeLayout pbLayout;

    public Button negativeButton;
    public Button positiveButton;
    public Button singlePositiveButton;

    /**
     * Kept so onClick can act on the id read in onCreate; 0 matches no case, so with a missing
     * extra every switch hits default, no text or panel is set, and any button just closes the
     * dialog.
     */
    public int exceptionId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_exception);
        // Set after the content so the dialog window fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Order matters: findViews fills the fields that readIntent's helpers and bindListeners
        // dereference, so calling either first would throw a NullPointerException.
        findViews();
        readIntent();
        bindListeners();
    }

    /**
     * Stores the id in the field, then runs the helpers in turn; ids outside 1 to 10 leave the
     * layout's default texts and visibility untouched.
     */
    public final void readIntent() {
        Intent intent = getIntent();
        exceptionId = intent.getIntExtra("cloud_exception_id", 0);
        setupMessage(exceptionId);
        setTitleText(exceptionId);
        setMessageText(exceptionId);
        setButtonTexts(exceptionId);
    }

    public final void bindListeners() {
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        singlePositiveButton.setOnClickListener(this);
    }

    public final void findViews() {
        titleView = (TextView) findViewById(R.id.kexin_dialog_title);
        messageView = (TextView) findViewById(R.id.kexin_dialog_message_text);

        pnLayout = (LinearLayout) findViewById(R.id.kexin_dialog_pn_linearlayout);
        pbLayout = (RelativeLayout) findViewById(R.id.kexin_dialog_pb_relativelayout);

        negativeButton = (Button) findViewById(R.id.kexin_dialog_negative_button);
        positiveButton = (Button) findViewById(R.id.kexin_dialog_positive_button);
        singlePositiveButton = (Button) findViewById(R.id.kexin_dialog_single_positive_button);
    }

    /**
     * Ids sharing a case share a title, e.g. 1 and 6 both show the backup-failed title while 3, 7,
     * 8, 9 and 10 all show the generic warning.
     */
    public final void setTitleText(int exceptionId) {
        switch (exceptionId) {
            case 1:
            case 6:
                titleView.setText(R.string.Key_6253_backup_failed);
                break;
            case 2:
                titleView.setText(R.string.Key_6281_low_online_space);
                break;
            case 3:
            case 7:
            case 8:
                titleView.setText(R.string.warning);
                break;
            case 4:
                titleView.setText(R.string.Key_6333_restore_failed);
                break;
            case 5:
                titleView.setText(R.string.error);
                break;
            case 9:
            case 10:
                titleView.setText(R.string.warning);
                break;
            default:
                break;
        }
    }

    public final void setMessageText(int exceptionId) {
        switch (exceptionId) {
            case 1:
            case 4:
            case 6:
                messageView.setText(R.string.Key_6280_poor_network_when_backup);
                break;
            case 2:
                messageView.setText(R.string.Key_6282_low_online_space_content);
                break;
            case 3:
            case 5: {
                // Ids 3 and 5 format the "cloud_min_space" extra into the message, so a value of
                // 500 is shown as 500 in the text; a missing extra shows 0.
                int minSpace = getIntent().getIntExtra(
                        "cloud_min_space", 0);
                String m = getString(R.string.Key_6286_device_low_space_when_restore, minSpace);
                messageView.setText(m);
                break;
            }
            case 7:
            case 8:
                messageView.setText(R.string.Key_6348_backup_on_3g_warning);
                break;
            case 9:
                // The shared flag decides which message appears: if autoStart is true the first
                // text is shown and the flag is cleared, so any later dialog for id 9, including
                // one rebuilt after a configuration change, shows the second text.
                if (BackUpThreadPool.getInstance().autoStart) {
                    messageView.setText(R.string.Key_6742);
                    BackUpThreadPool.getInstance().autoStart = false;
                } else {
                    messageView.setText(R.string.Key_6743);
                }
                break;
            case 10:
                // Same pattern as id 9 but on RestoreThreadPool's canRunFlag: the first text is
                // shown once, and clearing the flag makes later builds show the alternative.
                if (RestoreThreadPool.getInstance().canRunFlag) {
                    messageView.setText(R.string.Key_6745);
                    RestoreThreadPool.getInstance().canRunFlag = false;
                } else {
                    messageView.setText(R.string.Key_6746);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Labels must match the panel chosen in setupMessage: the negative and positive pair for 1, 2,
     * 4, 6, 9 and 10, the single button for 3, 5, 7 and 8.
     */
    public final void setButtonTexts(int exceptionId) {
        switch (exceptionId) {
            case 1:
            case 4:
            case 6:
                negativeButton.setText(R.string.retry);
                positiveButton.setText(R.string.cancel);
                break;
            case 2:
                negativeButton.setText(R.string.ok);
                positiveButton.setText(R.string.Key_6239_upgrade_button);
                break;
            case 3:
            case 5:
            case 7:
            case 8:
                singlePositiveButton.setText(R.string.ok);
                break;
            case 9:
                negativeButton.setText((R.string.Key_6744));
                positiveButton.setText(R.string.friends_ignore);
                break;
            case 10:
                negativeButton.setText((R.string.Key_6747));
                positiveButton.setText(R.string.friends_ignore);
                break;
            default:
                break;
        }
    }

    /**
     * Shows pnLayout (the two-button panel) for ids 1, 2, 4, 6, 9 and 10, and pbLayout for 3, 5, 7
     * and 8; unknown ids leave both panels as the layout defines them.
     */
    public final void setupMessage(int exceptionId) {
        switch (exceptionId) {
            case 1:
            case 2:
            case 4:
            case 6:
                showLayoutPn();
                break;
            case 3:
            case 5:
            case 7:
            case 8:
                showLayoutPb();
                break;
            case 9:
            case 10:
                showLayoutPn();
                break;
            default:
                break;
        }
    }

    public final void showLayoutPn() {
        pnLayout.setVisibility(View.VISIBLE);
        pbLayout.setVisibility(View.GONE);
    }

    public final void showLayoutPb() {
        pnLayout.setVisibility(View.GONE);
        pbLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches first on which button was pressed, then on the stored id, so each id and
        // button pair maps to one mode and state; for example id 1 sends modeLocal with state 2
        // from the negative button (labelled retry) and state 6 from the positive one (labelled
        // cancel).
        switch (v.getId()) {
            case R.id.kexin_dialog_negative_button:
                switch (exceptionId) {
                    case 1:
                        sendCloudAction(StorageConfig.modeLocal, 2);
                        break;
                    case 2:
                        sendCloudAction(StorageConfig.modeLocal, 6);
                        break;
                    case 4:
                        sendCloudAction(StorageConfig.modeCloud, 4);
                        break;
                    case 6:
                        sendCloudAction(StorageConfig.modeShared, 2);
                        break;
                    case 9:
                        sendCloudAction(StorageConfig.modeLocal, 8);
                        break;
                    case 10:
                        sendCloudAction(StorageConfig.modeCloud, 10);
                        break;
                    default:
                        break;
                }
                break;

            case R.id.kexin_dialog_positive_button:
                switch (exceptionId) {
                    case 1:
                        sendCloudAction(StorageConfig.modeLocal, 6);
                        break;
                    case 2:
                        sendCloudAction(StorageConfig.modeLocal, 7);
                        // The dialog is still closed by the finish call after the switch, not by
                        // this call.
                        onDialogFinished();
                        break;
                    case 4:
                        sendCloudAction(StorageConfig.modeCloud, 8);
                        break;
                    case 6:
                        sendCloudAction(StorageConfig.modeShared, 5);
                        break;
                    case 9:
                        sendCloudAction(StorageConfig.modeLocal, 9);
                        break;
                    case 10:
                        sendCloudAction(StorageConfig.modeCloud, 11);
                        break;
                    default:
                        break;
                }
                break;

            case R.id.kexin_dialog_single_positive_button:
                switch (exceptionId) {
                    case 5:
                        // The megabyte threshold is multiplied by a double, so the comparison is
                        // done in bytes as a double and cannot overflow int; e.g. 200 becomes
                        // 209,715,200 bytes, and more free space than that sends state 4,
                        // otherwise state 8.
                        int minSpace = getIntent().getIntExtra(
                                "cloud_min_space", 0);
                        // minimum space is given in megabytes
                        if (FileUtils.getAvailableStorageSize(this) > minSpace * 1024.0 * 1024.0) {
                            sendCloudAction(StorageConfig.modeCloud, 4);
                        } else {
                            sendCloudAction(StorageConfig.modeCloud, 8);
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Runs for every click, so ids 3, 7 and 8, which send nothing, still close the dialog.
        finish();
    }

    /**
     * Logs the pair, then packs it under "cloud_action" and "cloud_action_state" in a Bundle sent
     * with a fixed action string; a receiver must read these same keys to get the values.
     */
    public final void sendCloudAction(int cloudAction, int cloudActionState) {
        Logger.logInfo("CloudExceptionDialogActivity", "send broadcast cloudAction:" + cloudAction + ", cloudActionState:" + cloudActionState);
        Bundle extra = new Bundle();
        extra.putInt("cloud_action", cloudAction);
        extra.putInt("cloud_action_state", cloudActionState);
        BroadcastSender.sendBroadcastWithBundle("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", CloudExceptionDialogActivity.this, extra);
    }

    public final void onDialogFinished() {

    }

    /**
     * Not calling super keeps the back key from closing the dialog, so within the dialog it is
     * dismissed through the buttons' finish call.
     */
    @Override
    public void onBackPressed() {
        // disable back key
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
