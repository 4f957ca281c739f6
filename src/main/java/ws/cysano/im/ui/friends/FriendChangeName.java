/*
 * Edits the name the user has set for one friend. onCreate builds the views, then loadName reads
 * the friend id and current name from the intent. Confirming compares the trimmed new name with
 * the old one. If they differ, it updates the friend found in the session's friend list,
 * recomputes its sort key, saves it, and returns RESULT_OK.
 */
package ws.cysano.im.ui.friends;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.session.UserSession;
import app.util.ClickDebounce;
import app.util.TextCodec;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

public class FriendChangeName extends BaseActivity implements OnClickListener {
    public EditText nameEditText;

    public long friendId;
    public String oldName;

    public final void loadName() {
        // If the extra is absent, friendId becomes -1. The lookup in onClick then finds no friend.
        friendId = this.getIntent().getLongExtra("kexinID", -1L);
        oldName = this.getIntent().getStringExtra("name");
        nameEditText.setText(oldName);
        if (!TextUtil.isEmpty(oldName)) {
            nameEditText.setSelection(oldName.length());
        } else {
            // A null name is normalized to "" so oldName.equals in onClick cannot throw. A missing
            // name compares as empty.
            oldName = "";
        }
    }

    public final void initViews() {
        nameEditText = (EditText) findViewById(R.id.friend_change_name_edittext);

        Button searchBtn = (Button) findViewById(R.id.friend_change_name_search_btn);
        searchBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored, so a double tap cannot save or finish twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.friend_change_name_search_btn:
                String newName = nameEditText.getText().toString().trim();
                // For example, old "Ann" and typed " Ann " trim to equal strings, so nothing is
                // written and the screen closes without RESULT_OK.
                if (!oldName.equals(newName)) {
                    Friend f = UserSession.getInstance().getOwnFriends().findByKid(friendId);
                    if (f == null) {
                        // If the friend is not found, the method returns early and the screen
                        // stays open.
                        return;
                    }
                    f.reserveName = newName;
                    // The sort key is computed after reserveName is assigned, so it reflects the
                    // friend's updated state before updateDb saves it.
                    f.sortKey = TextCodec.encodeOrPlaceholder(f.getName());
                    f.updateDb(this);
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friend_change_name);
        setCommonTitle(getString(R.string.change_name));
        initViews();
        // loadName needs nameEditText, so it runs after initViews.
        loadName();
    }

}
