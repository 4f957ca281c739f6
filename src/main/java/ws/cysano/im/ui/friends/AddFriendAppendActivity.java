/*
 * Lets the user edit a greeting and send a friend invitation to the user whose ID arrives in the
 * userId extra. onCreate fills the box with the i_am text followed by the mynick extra and turns
 * the title bar's right item into a send button. Tapping that button shows a toast and passes the
 * user ID, the typed text and the kID extra (0 when absent) to InviteSender.sendInviteWithContent.
 * The screen then finishes with RESULT_OK.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.friends.InviteSender;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class AddFriendAppendActivity extends BaseActivity implements View.OnClickListener {
    public EditText messageEdit;
    public long friendUserId;
    public String myNick;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                this.finish();
                break;
            case R.id.common_title_right_tv_rl:// 完成
                Toast.makeText(this, getResources().getString(R.string.new_search_friend_send_invitate),
                        Toast.LENGTH_LONG).show();
                InviteSender.sendInviteWithContent(friendUserId, this, messageEdit.getText().toString(),
                        getIntent().getLongExtra("kID", 0));
                // RESULT_OK tells the launching screen that the invite was sent. The toast is
                // shown before the send call is made.
                Intent intent = new Intent();
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_append);
        setCommonTitle(getString(R.string.add_friend_append_request));
        messageEdit = (EditText) findViewById(R.id.add_friend_append_edittext);
        friendUserId = getIntent().getLongExtra("userId", 0);
        myNick = getIntent().getStringExtra("mynick");
        InputMethodManager imm = (InputMethodManager) AddFriendAppendActivity.this.getSystemService(INPUT_METHOD_SERVICE);

        messageEdit.setText(getResources().getString(R.string.i_am) + myNick);
        // Puts the cursor after the filled-in text so that typing appends to it.
        messageEdit.setSelection(messageEdit.getText().length());

        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        TextView common_title_right_tv = (TextView) findViewById(R.id.common_title_right_tv);
        common_title_right_tv.setText(R.string.add_friend_append_send);
    }
}
