/*
 * Shows the chat_lock_illustrate layout under a common title taken from
 * chat_lock_illustrate_title, and closes itself when the title bar's back control is clicked;
 * initViews binds nothing.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatLockIllustrateActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_lock_illustrate);
        setCommonTitle(getString(R.string.chat_lock_illustrate_title));
        initViews();
    }

    public final void initViews() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back control is handled; a click from any other view falls to default and
            // is ignored.
            case R.id.common_title_back_rl:// 左上角返回键
                finish();
                break;
            default:
                break;
        }
    }
}
