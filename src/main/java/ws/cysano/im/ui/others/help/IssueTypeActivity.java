/*
 * Lists issue categories and maps each tapped row to a fixed issue id from 1 to 14. The boolean
 * extra read in init decides what a pick does. In pick-only mode openFeedbackForIssue hands the id
 * back to the caller with RESULT_OK and closes; otherwise it starts either FeedbackActivity or
 * FeedBackHelpActivity for that id with request code 101. init must run after setContentView
 * because it looks up the payment row in order to hide it when payments are disabled.
 */
package ws.cysano.im.ui.others.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.util.ClickDebounce;
import app.util.FileUtils;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class IssueTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set from the "issue_only_get_issueId" extra and false when the extra is absent, which is
     * also the value both shown callers pass.
     */
    public boolean issueIdOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_issue_type);
        setCommonTitle(getString(R.string.type_of_issue));
        init();
    }

    public final void init() {
        issueIdOnly = getIntent().getBooleanExtra("issue_only_get_issueId", false);
        if (FileUtils.isPaymentDisabled(this)) {
            this.findViewById(R.id.issue_payment_relativelayout).setVisibility(View.GONE);
        }

        // The current user's id is converted to a string because the phone-bean query takes it as
        // text.
        long userId = UserSession.getInstance().getCurrentUserId();
        ArrayList<PhoneBean> phoneBeans = TelviVexTableOperation.getPhoneBeansMode1(String.valueOf(userId));
        for (PhoneBean bean : phoneBeans) {
            if (bean != null) {
                AndroidPaySubsManager.isArGroupPackage(bean.planCode);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Repeat taps flagged by ClickDebounce are ignored, so a double tap cannot start two
        // feedback screens.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        // Each row passes its own id; for example the connection row sends 2, and the payment row,
        // which is hidden when payments are disabled, sends 13.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.issue_product_feedback_relativelayout:
                openFeedbackForIssue(1);
                break;
            case R.id.issue_connection_relativelayout:
                openFeedbackForIssue(2);
                break;
            case R.id.issue_message_not_received_relativelayout:
                openFeedbackForIssue(3);
                break;
            case R.id.issue_self_destruct_relativelayout:
                openFeedbackForIssue(4);
                break;
            case R.id.issue_no_notification_relativelayout:
                openFeedbackForIssue(5);
                break;
            case R.id.issue_personal_notification_relativelayout:
                openFeedbackForIssue(6);
                break;
            case R.id.issue_message_photo_video_relativelayout:
                openFeedbackForIssue(7);
                break;
            case R.id.issue_export_conversation_relativelayout:
                openFeedbackForIssue(8);
                break;
            case R.id.issue_my_info_is_gone_relativelayout:
                openFeedbackForIssue(9);
                break;
            case R.id.issue_login_another_device_relativelayout:
                openFeedbackForIssue(10);
                break;
            case R.id.issue_phone_number_relativelayout:
                openFeedbackForIssue(11);
                break;
            case R.id.issue_call_plan_relativelayout:
                openFeedbackForIssue(12);
                break;
            case R.id.issue_payment_relativelayout:
                openFeedbackForIssue(13);
                break;
            case R.id.issue_other_issue_relativelayout:
                openFeedbackForIssue(14);
                break;
        }
    }

    public final void openFeedbackForIssue(int issueid) {
        // In pick-only mode no screen is opened; the caller reads the choice from the
        // "feedback_issue_id" extra of the result intent.
        if (issueIdOnly) {
            Intent it = new Intent();
            it.putExtra("feedback_issue_id", issueid);
            setResult(Activity.RESULT_OK, it);
            finish();
            return;
        }
        Intent intent = new Intent();
        // Ids 1, 2, 3 and 12 to 15 go to FeedbackActivity, and ids 4 to 11 go to
        // FeedBackHelpActivity. For example, the self-destruct row (4) opens FeedBackHelpActivity
        // with feedback_issue_id 4, while the call-plan row (12) opens FeedbackActivity. Both
        // routes carry the id in the same extra.
        switch (issueid) {
            case 1:
            case 2:
            case 3:
            case 12:
            case 13:
            case 14:
            case 15:
                intent.setClass(IssueTypeActivity.this, FeedbackActivity.class);
                intent.putExtra("feedback_issue_id", issueid);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                intent.putExtra("feedback_issue_id", issueid);
                intent.setClass(IssueTypeActivity.this, FeedBackHelpActivity.class);
                break;
        }
        // Both destinations are started for a result under request code 101, the same code the
        // help screen uses when it opens this activity; onActivityResult only passes results to
        // the superclass.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
