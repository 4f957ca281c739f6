/*
 * Shows a help page for one feedback issue type, whose numeric id arrives as the
 * "feedback_issue_id" intent extra. onCreate binds the views and then fills them: the title comes
 * from IssueLabels and the body text is chosen by showHelpContent. For some issues, linkify turns
 * an action phrase inside the text into a LinkSpan, and tapping it opens a settings page through
 * SettingsNavigator. The continue button forwards the same extras to FeedbackActivity.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import j.a.a.g.model.SettingsNavigator;
import app.help.tips.IssueLabels;
import app.util.ClickDebounce;
import app.superpassword.SuperPasswordHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FeedBackHelpActivity extends BaseActivity implements View.OnClickListener {
    public TextView helpContentView;
    public TextView titleView;
    /**
     * Holds the value read from the launch intent in initData; it is 0 when the extra is absent.
     */
    public int issueId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_feedback_help_content);

        // initViews must run first, because initData writes into titleView and helpContentView and
        // both must already be bound.
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initViews() {
        helpContentView = (TextView) this.findViewById(R.id.help_content_textview);

        titleView = (TextView) this.findViewById(R.id.common_title_tv);
        // This is a generic heading that initData replaces right away with the label for the
        // issue.
        titleView.setText(R.string.type_of_issue);
    }

    public final void initData() {
        Intent intent = getIntent();
        // A missing extra gives 0, which matches no case in showHelpContent, so the help view
        // keeps whatever text the layout gives it.
        issueId = intent.getIntExtra("feedback_issue_id", 0);
        IssueLabels issueLabes = new IssueLabels();
        titleView.setText(issueLabes.getIssueLabel(this, issueId));
        showHelpContent(issueId);
    }

    /**
     * Shows the help text for the given issue, turning its action phrase into a link.
     */
    public final void showHelpContent(int issueId) {
        // spannable stays null for unknown ids; that null value is what tells the code at the end
        // to leave the view untouched.
        SpannableString spannable = null;
        String text = "";
        switch (issueId) {
        case 5:
            text = getString(R.string.feedback_help_no_notification_alert);
            spannable = new SpannableString(text);
            // Only issues 5, 6 and 10 get a tappable phrase; for the other cases the text is shown
            // plain.
            linkify(getString(R.string.feedback_help_goto_notification_alert), spannable);
            break;

        case 6:
            text = getString(R.string.feedback_help_personalized_notification);
            spannable = new SpannableString(text);
            linkify(getString(R.string.feedback_help_goto_personalized_notification), spannable);
            break;

        case 7:
            text = getString(R.string.feedback_help_save_message_photo_video);
            spannable = new SpannableString(text);
            break;

        case 8:
            text = getString(R.string.feedback_help_export_conversation_history);
            spannable = new SpannableString(text);
            break;

        case 9:
            text = getString(R.string.feedback_help_info_gone);
            spannable = new SpannableString(text);
            break;

        case 10:
            // The restore text depends on whether a super password is set, but both variants are
            // searched for the same login-account phrase.
            if (SuperPasswordHelper.hasSuperPassword()) {
                text = getString(R.string.rewrite_Key_5064_feedback_help_restore);
            } else {
                text = getString(R.string.Key_5064_feedback_help_restore);
            }
            spannable = new SpannableString(text);
            linkify(getString(R.string.feedback_help_goto_login_account), spannable);
            break;

        case 11:
            text = getString(R.string.feedback_help_cysano_phone_number);
            spannable = new SpannableString(text);
            break;

        case 12:
            text = getString(R.string.feedback_help_calling_plan);
            spannable = new SpannableString(text);
            break;

        case 4:
            // Issue 4 joins two separate strings with a blank line between them, so it is the only
            // case built from more than one resource.
            text = getString(R.string.Key_5058_feedback_self_destruct_message) + "\n\n"
                    + getString(R.string.Key_5059_tips_SMS_pic_content_1);
            spannable = new SpannableString(text);
            break;
        default:
            spannable = null;
            break;
        }
        if (spannable != null) {
            helpContentView.setText(spannable);
            // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan, so
            // the links would show but do nothing.
            helpContentView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // If fast click --> do nothing.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        Intent intent = new Intent();
        int viewId = v.getId();
        switch (viewId) {
        case R.id.common_title_back_rl:
            finish();
            break;

        case R.id.btn_goon_feedback:
            // putExtras copies every extra of the incoming intent, feedback_issue_id included, so
            // FeedbackActivity sees the same issue.
            intent.putExtras(getIntent());
            intent.setClass(FeedBackHelpActivity.this, FeedbackActivity.class);
            // The result comes back with request code 101; onActivityResult here only calls super.
            startActivityForResult(intent, 101);
            break;

        default:
            break;
        }
    }

    /**
     * Compiles linkText as a regular expression and spans only its first match in stext; if
     * nothing matches, no span is added. For example, if the phrase appears at offsets 20 to 35,
     * exactly that range becomes clickable.
     */
    public final void linkify(String linkText, Spannable stext) {
        Pattern myPattern = Pattern.compile(linkText);
        Matcher matcher = myPattern.matcher(stext.toString());
        if (matcher.find()) {
            String linkStr = matcher.group();
            // The span is given the matched text, and LinkSpan.onClick compares that text with
            // resource strings to decide where to go. EXCLUSIVE_EXCLUSIVE stops the span from
            // growing when text is inserted at its edges.
            stext.setSpan(new LinkSpan(linkStr), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * An inner class, so onClick can reach getString and use the activity as the context for
     * navigation.
     */
    public class LinkSpan extends ClickableSpan implements View.OnClickListener {
        public String linkText;

        public LinkSpan(String url) {
            linkText = url;
        }

        @Override
        public void onClick(View widget) {
            // The matched phrase is compared with each link resource in turn, and openPage is
            // called with 1, 2 or 3 according to which one matches. If none matches, the tap does
            // nothing.
            if (linkText.equals(getString(R.string.feedback_help_goto_notification_alert))) {
                SettingsNavigator friendSync = new SettingsNavigator();
                friendSync.openPage(FeedBackHelpActivity.this, 1, "");
            } else if (linkText.equals(getString(R.string.feedback_help_goto_personal_notification))) {
                SettingsNavigator friendSync = new SettingsNavigator();
                friendSync.openPage(FeedBackHelpActivity.this, 2, "");
            } else if (linkText.equals(getString(R.string.feedback_help_goto_personalized_notification))) {
                SettingsNavigator friendSync = new SettingsNavigator();
                friendSync.openPage(FeedBackHelpActivity.this, 2, "");
            } else if (linkText.equals(getString(R.string.feedback_help_goto_login_account))) {
                SettingsNavigator friendSync = new SettingsNavigator();
                friendSync.openPage(FeedBackHelpActivity.this, 3, "");
            }
        }
    }
}
