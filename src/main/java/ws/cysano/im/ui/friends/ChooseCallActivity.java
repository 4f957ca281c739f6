/*
 * Offers a choice between a regular phone call and an in-app call to the Friend passed as the
 * serializable friend extra. The regular option dials friend.number when it is non-empty and
 * always closes the screen. The in-app option first sets the friend on CallPlusManager. It calls
 * through PhoneCallUtil only if the session has a verified number; otherwise it shows an error
 * dialog and stays open.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.session.UserSession;
import app.call.media.CallPlusManager;
import app.ui.dialog.MessageDialog;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseCallActivity extends BaseActivity implements View.OnClickListener {
    public String logTag = "ChooseCallActivity";
    public Friend friend;
    public Button voipCallButton;
    public Button regularCallButton;
    public Button cancelButton;

    /**
     * Both call buttons and the cancel button use this activity as their listener, and onClick
     * tells them apart by view ID.
     */
    public final void bindButtons() {
        voipCallButton = (Button) this
                .findViewById(R.id.call_choosetocall_voipcall);
        voipCallButton.setOnClickListener(this);

        regularCallButton = (Button) this
                .findViewById(R.id.call_choosetocall_regularcall);
        regularCallButton.setOnClickListener(this);

        cancelButton = (Button) this.findViewById(R.id.call_choosetocall_cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Runs after bindButtons in onCreate. friend is null when the extra is missing, and the
     * regular-call path checks for that.
     */
    public final void readFriendExtra() {
        Intent data = this.getIntent();
        friend = (Friend) data.getSerializableExtra("friend");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.call_choosetocall_cancel:
                finish();
                break;
            case R.id.call_choosetocall_regularcall:
                if (friend != null) {
                    if (!TextUtil.isEmpty(friend.number)) {
                        PhoneCallUtil
                                .callNumber(ChooseCallActivity.this, friend.number);
                    }
                }
                finish();
                break;
            case R.id.call_choosetocall_voipcall:
                // The current friend is set before the verification check, so it is recorded even
                // when the call is refused.
                CallPlusManager.getInstance().setCurrentFriend(friend);
                if (UserSession.getOrCreate(this).hasVerifiedNumber) {
                    PhoneCallUtil.callFriend(this, friend, friend.getName());
                } else {
                    // fire up a msg dialog
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setSingleButton(R.string.ok, null);
                    messageDialog.show();
                    // Returning here skips finish, so the screen stays behind the dialog and the
                    // user can choose again.
                    return;
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.choosecall);

        bindButtons();
        readFriendExtra();
    }
}
