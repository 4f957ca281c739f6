/*
 * Shows a share menu for a record passed in through the intent, sends the user to a friend chooser
 * or a contact picker, and forwards a chosen conversation to the chat screen with the record's
 * file details. onCreate shows the dialog and then reads the extras, and both happen before any
 * menu click can be handled. The menu items depend on AppInstallUtil.isVaultPackage, and the click
 * listener uses the same check to map each index to an action. Request code 8 (contact picker)
 * only closes the activity. Request code 9 (friend chooser) builds the chat intent.
 */
package ws.cysano.im.ui.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.session.UserSession;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordShareActivity extends BaseActivity {
    private final String tag = "RecordShareActivity";
    /**
     * Filled by loadExtras from the "data" extra. It is handed to the contact picker and read in
     * onActivityResult for its filePath and fileTime.
     */
    private RecordData recordData;
    private ListMenuDialog shareDialog;

    /**
     * Picks the extras sent to the chat screen: path plus duration for a message record, or path
     * plus manifest path for a document record.
     */
    private boolean isMsgRecord = false;

    /**
     * Assumes the launching intent carries extras holding a RecordData under "data". A missing
     * "isMsgRecord" reads as false.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        recordData = (RecordData) extras.getSerializable("data");
        isMsgRecord = extras.getBoolean("isMsgRecord");
    }


    /**
     * Cancelling the dialog finishes the activity, so the activity is never left open without its
     * menu.
     */
    private void showShareDialog() {
        String sendKeXinFriend = getString(R.string.share_send_to_kexin_friend);
        String sendByEmail= getString(R.string.share_email);
        String cancelStr = getString(R.string.cancel);
        shareDialog = new ListMenuDialog(RecordShareActivity.this,
                new ShareDialogClickListener());
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Vault builds get {email, cancel}, so index 0 is email and 1 is cancel. Other builds get
        // {friend, email, cancel} at indices 0, 1 and 2. ShareDialogClickListener depends on this
        // order.
        if (AppInstallUtil.isVaultPackage(this)){
            shareDialog.setItems(new String[]{sendByEmail, cancelStr});
        }else {
            shareDialog.setItems(new String[]{sendKeXinFriend,sendByEmail, cancelStr});
        }

        shareDialog.show();
    }

    private class ShareDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Index 0 is the email item in vault builds, which opens the contact picker. In
                // other builds it is the friend item.
                case 0: {
                    if (AppInstallUtil.isVaultPackage(RecordShareActivity.this)){
                        launchContactSelectActivity();
                    }else {
                        launchFriendChooser();
                    }
                    break;
                }
                // In vault builds index 1 is cancel, so it only finishes. Otherwise it is email:
                // the activity starts the contact picker and then finishes right away.
                case 1: {
                    if (!AppInstallUtil.isVaultPackage(RecordShareActivity.this)){
                        launchContactSelectActivity();
                    }
                    finish();
                    break;
                }
                case 2: {
                    finish();
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * With at least one friend, the chooser opens under request code 9, tagged with the "from"
     * value it expects. With none, a warning dialog appears whose OK button closes this activity.
     */
    private void launchFriendChooser() {
        if (UserSession.getInstance().getOwnFriends().size() > 0) {
            Intent intent = new Intent(RecordShareActivity.this, MsgChooseFriendActivity.class);
            intent.putExtra("from", "PrivateDocShareActivity");
            startActivityForResult(intent, 9);
        } else {
            MessageDialog notificationDialog = new MessageDialog(RecordShareActivity.this);
            notificationDialog.setTitle(R.string.warning);
            notificationDialog.setMessage(R.string.any_cysano_friends_records);
            notificationDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            notificationDialog.show();
        }
    }

    /**
     * Passes the record as "data" and enterType "7" to the picker under request code 8. Its result
     * is handled in onActivityResult.
     */
    private void launchContactSelectActivity() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", recordData);
        bundle.putString("enterType", "7");
        intent.putExtras(bundle);
        intent.setClass(RecordShareActivity.this, SelectContactActivity.class);
        startActivityForResult(intent, 8);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 8 finishes whatever the result. Code 9 finishes in every case, and only a non-null
        // intent with RESULT_OK also opens the chat screen.
        switch (requestCode) {
            case 8:
                finish();
                break;
            case 9:
                if (null != data) {
                    if (resultCode == RESULT_OK) {
                        // The intent returned by the chooser is retargeted and reused, so every
                        // extra the chooser set is carried on to ChatListViewActivity. A missing
                        // groupType is written back explicitly as 0.
                        data.setClass(RecordShareActivity.this,
                                ChatListViewActivity.class);
                        int groupType = data.getIntExtra("groupType", 0);
                        String groupId = data.getStringExtra("groupId");
                        String groupName = data.getStringExtra("groupName");
                        data.putExtra("groupType", groupType);
                        data.putExtra("groupId", groupId);
                        data.putExtra("groupName", groupName);
                        Bundle bundle = new Bundle();

                        if (isMsgRecord) {
                            bundle.putString("path", recordData.filePath);
                            bundle.putLong("fileTimeDuration", recordData.fileTime);
                            bundle.putString("message_params_talk_share_type", "message_params_talk_share_type");
                        } else {
                            bundle.putString("path", recordData.filePath);
                            // The manifest sits beside the record file, with its 4-character extension replaced
                            String manifestPath = recordData.filePath.substring(0, recordData.filePath.length()-4);
                            // Example: "/r/a.amr" loses its last four characters to "/r/a", then
                            // becomes "/r/a.manifest". A path shorter than four characters makes
                            // substring throw.
                            manifestPath += ".manifest";
                            bundle.putString("manifestPath", manifestPath);
                            bundle.putString("message_params_document_share_type", "message_params_document_share_type");
                        }

                        data.putExtras(bundle);
                        initialized = true;
                        startActivity(data);
                        // The caller sees RESULT_OK only when a chat was actually opened. Other
                        // exits leave the default result.
                        setResult(RESULT_OK);
                    }
                    finish();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for no title bar. The only UI this class adds is the share dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showShareDialog();
        loadExtras();
    }
}
