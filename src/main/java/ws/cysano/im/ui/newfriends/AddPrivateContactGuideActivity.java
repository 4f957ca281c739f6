/*
 * Guides the user to add hidden contacts: the add button opens PullInContactsActivity, whose
 * result type picks the next screen, type 3 opening AddContactsActivity and type 1
 * ImportContactsActivity. When either of those returns OK, a private-contact update broadcast is
 * sent. The back button hides the keyboard and finishes.
 */
package ws.cysano.im.ui.newfriends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.util.ClickDebounce;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.contacts.PullInContactsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AddPrivateContactGuideActivity extends BaseActivity implements View.OnClickListener {
    public final int requestCode100 = 100;
    public final int requestCode101 = 101;
    public final int requestCode102 = 102;
    public final int requestCode103 = 103;
    public final int requestCode104 = 104;
    /**
     * These three codes route results in onActivityResult; each is a constant expression, so it
     * can serve as a case label.
     */
    public final int pullInContactsRequest = 105;
    public final int addContactsRequest = 106;
    public final int importContactsRequest = 107;
    public final int requestCode109 = 109;
    public final int requestCode110 = 110;
    public String from;
    public Button addButton;

    public TextView noFriendText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized this returns before any layout is set, leaving the views
        // and from null.
        if (!super.isAppInitialized()) {
            return;
        }
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_private_contact_guide);
        setCommonTitle(getString(R.string.contacts_hidden_contacts));
        bindViews();
        readFromExtra();
    }

    public final void readFromExtra() {
        from = getIntent().getStringExtra("from");
    }

    public final void bindViews() {
        addButton = (Button) findViewById(R.id.private_contact_add_btn);
        noFriendText = (TextView) findViewById(R.id.contact_no_friend_tv);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case pullInContactsRequest:
            // A null result, such as after backing out, does nothing; a missing type reads as -1
            // and matches neither branch.
            if (data != null) {
                int type = data.getIntExtra("type", -1);
                if (type == 3) {
                    Intent intent2 = new Intent(this, AddContactsActivity.class);
                    intent2.putExtra("Contacts", false);
                    startActivityForResult(intent2, addContactsRequest);

                } else if (type == 1) {
                    Intent intent2 = new Intent(this, ImportContactsActivity.class);
                    startActivityForResult(intent2, importContactsRequest);
                }
            }
            break;
        case addContactsRequest:
        // Both flows broadcast ACTION_UPDATE_PRIVATE_CONTACT_INFO only on RESULT_OK, so a cancelled add or import
        // sends nothing.
        case importContactsRequest:
            if (resultCode == RESULT_OK) {
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO,this);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button is debounced; back always hides the keyboard and closes at once.
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            SoftInputUtil.hideKeyboard(this);
            finish();
            break;
        case R.id.private_contact_add_btn:
            if (ClickDebounce.isFastDoubleClick()) {
                return;
            }
            Intent intent3 = new Intent(this, PullInContactsActivity.class);
            // The pull-in screen gets isVisible false, and the type in its result decides which
            // flow follows.
            intent3.putExtra("isVisible", false);
            startActivityForResult(intent3, pullInContactsRequest);
            break;
        default:
            break;
        }
    }
}
