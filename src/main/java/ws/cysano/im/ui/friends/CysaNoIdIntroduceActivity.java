/*
 * Shows the signed-in user's id on screen and lets them copy it to the clipboard. onCreate sets up
 * the layout, then initViews finds the text view, and then showUserId fills it in. The copy button
 * opens a confirmation dialog, and its confirm action copies the same id.
 */
package ws.cysano.im.ui.friends;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.session.UserSession;
import user.profile.UserProfile;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CysaNoIdIntroduceActivity extends BaseActivity implements OnClickListener {
    public TextView idTextView;
    public UserProfile userInfo;

    /**
     * Takes the profile from the session's settings store. If the session or the profile is null,
     * the text view keeps its layout text. The profile is cached in userInfo so the copy action
     * can reuse it.
     */
    public final void showUserId() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            userInfo = session.getSettingsStore();
            if (userInfo != null) {
                idTextView.setText(getString(R.string.Key_6527_urid) + userInfo.userId);
            }
        }
    }

    public final void initViews() {
        idTextView = (TextView) findViewById(R.id.cysano_id_introduce_me_id_textview);
    }

    /**
     * The back action closes the screen. The copy action only writes to the clipboard once the
     * dialog's single button is pressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.cysano_id_introduce_copy_btn:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.Key_6523_copy_id1);
                dialog.setMessage(R.string.Key_6525_copy_id2);

                dialog.setSingleButton(R.string.password_confirm, new OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        // If showUserId never loaded a profile, nothing is copied.
                        if (userInfo != null) {
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // The empty-string concatenation turns the numeric id into text for
                            // the clipboard.
                            cmb.setText("" + userInfo.userId);
                        }
                    }

                });

                dialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cysano_id_introduce);
        setCommonTitle(getString(R.string.friends_covermeid));
        // initViews must run before showUserId, or idTextView would still be null.
        initViews();
        showUserId();
    }

}
