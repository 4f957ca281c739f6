/*
 * Offers two ways to start a new chat. One option opens the add-friend guide for a result. When
 * that guide returns OK, this screen passes OK back to its caller, opens the friend-request guide
 * if GuideManager has guide contacts, and closes. The other option sets an analytics path prefix
 * and then checks for a verified number and TelviVex support, showing an error dialog or a guide
 * page as needed. A back button appears only when the caller sets the showBackBtn extra.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.analytics.EventPath;
import app.session.UserSession;
import app.friends.MessageRecord;
import app.guide.GuideManager;
import app.ui.dialog.MessageDialog;
import app.util.TelviVexUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page.GuidePageTelviVexActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseContactsActivity extends BaseActivity implements View.OnClickListener {

    public RelativeLayout option14Layout;

    public RelativeLayout option24Layout;

    public Button topLeftButton;

    public final void openTelviVex() {

        // Without a verified number the user sees only an error dialog. With one, but with the
        // feature not supported, the TelviVex guide page opens with backBtn set.
        if (UserSession.getInstance().hasVerifiedNumber) {
            boolean isTelviVexFeatureOn = TelviVexUtil.isFeatureSupported(this);
            if (isTelviVexFeatureOn) {

            } else {
                Intent intent = new Intent(this, GuidePageTelviVexActivity.class);
                intent.putExtra("backBtn", true);
                startActivity(intent);
            }
        } else {
            MessageDialog alertDialog = new MessageDialog(this);
            alertDialog.setTitle(R.string.net_error_title);
            alertDialog.setMessage(R.string.net_error2);
            alertDialog.setSingleButton(R.string.ok, null);
            alertDialog.show();
        }
    }

    public final void showBackButtonIfNeeded() {
        Intent intent = getIntent();
        // A missing extra defaults to false, which leaves the button's visibility as the layout
        // sets it.
        boolean show = intent.getBooleanExtra("showBackBtn", false);
        if (show) {
            topLeftButton.setVisibility(View.VISIBLE);
        }
    }

    public final void initViews() {
        topLeftButton = (Button) findViewById(R.id.choose_contacts_top_left_btn);
        topLeftButton.setOnClickListener(this);

        option14Layout = (RelativeLayout) findViewById(R.id.choose_contacts_14_relativeLayout);
        option14Layout.setOnClickListener(this);

        option24Layout = (RelativeLayout) findViewById(R.id.choose_contacts_24_relativeLayout);
        option24Layout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0, used by the add-friend option, is handled. setResult comes before finish
        // so the caller receives OK.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK);
            ArrayList<MessageRecord> friendReqs = GuideManager.getGuideContacts();
            if (friendReqs != null && friendReqs.size() > 0) {
                Intent intent = new Intent(this, GuidePageFriendRequestActivity.class);
                intent.putExtra("showBackBtn", true);
                startActivity(intent);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_contacts_top_left_btn:
                finish();
                break;
            case R.id.choose_contacts_14_relativeLayout:
                Intent intent = new Intent();
                intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
                // Started for a result so onActivityResult can react when the guide returns.
                startActivityForResult(intent, 0);
                break;

            case R.id.choose_contacts_24_relativeLayout:
                // The path prefix is set before openTelviVex, so it is already in place for
                // whatever that flow records.
                EventPath.setPathPrefix("ppnBuy_from_chat_compose_gp");
                openTelviVex();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_choose_contacts);
        // initViews must run first because showBackButtonIfNeeded uses topLeftButton.
        initViews();
        showBackButtonIfNeeded();
    }

}
