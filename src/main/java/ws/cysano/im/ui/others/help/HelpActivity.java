/*
 * Shows the help settings screen and turns each tapped row into a navigation: restore, about,
 * tips, the feedback issue picker, the terms and privacy pages, an external rating link and a page
 * opened through SettingsNavigator. onCreate inflates the layout and may hide the FAQ row. onClick
 * then dispatches on the tapped view's id after a debounce check. The tips and feedback screens
 * are started for a result with request codes 102 and 101, but onActivityResult only passes
 * results to the superclass.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import j.a.a.g.model.SettingsNavigator;
import app.session.UserSession;
import app.consent.ConsentManager;
import app.consent.ConsentPrefs;
import app.util.AppInstallUtil;
import app.util.ChannelAddressReader;
import app.util.ClickDebounce;
import app.util.FileUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.others.AboutActivity;
import ws.cysano.im.ui.telvivex.PrivateRestoreActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The Help Activity for setting
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Only looked up when the FAQ row is hidden, so on other package variants it stays null.
     */
    public RelativeLayout faqLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        // Hide the FAQ entry for this package variant
        if (AppInstallUtil.isSafeTexPackage(this)) {
            faqLayout = (RelativeLayout) findViewById(R.id.help_faq_relativelayout);
            faqLayout.setVisibility(View.GONE);
        }
        setCommonTitle(getString(R.string.help_setting));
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
        // Taps that ClickDebounce reports as a fast repeat are dropped, so one gesture cannot open
        // the same screen twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        // One Intent is shared by the branches that only need a target class; the rating branch
        // replaces it with an ACTION_VIEW intent built from the address.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.setting_restore_relativelayout:
                intent.setClass(this, PrivateRestoreActivity.class);
                this.startActivity(intent);
                break;

            case R.id.common_title_back_rl:
                this.finish();
                break;

            case R.id.setting_rate_relativelayout:
                // The rating address is looked up per distribution channel, whose name FileUtils
                // reads for this context.
                String gpName = FileUtils.getChannelName(HelpActivity.this);
                String path = new ChannelAddressReader()
                        .getRateAddress(this, gpName);
                // An empty address means this channel has no rating link, so the tap does nothing.
                if (!"".equals(path)) {
                    // The stored address names the package id ws.cysano.exim; it is rewritten to
                    // this app's own package name before parsing.
                    path = path.replace("ws.cysano.exim", this.getPackageName());
                    Uri uri = Uri.parse(path);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    this.startActivity(intent);
                }
                break;
            case R.id.help_faq_relativelayout:
                SettingsNavigator navigator = new SettingsNavigator();
                navigator.openPage(this, 19, "");
                break;

            case R.id.help_about_relativelayout:
                intent.setClass(this, AboutActivity.class);
                this.startActivity(intent);
                break;

            case R.id.help_tips_relativelayout:
                intent.setClass(this, TipsTricksActivity.class);
                this.startActivityForResult(intent, 102);
                break;

            case R.id.help_feedback_relativelayout:
                intent.setClass(this, IssueTypeActivity.class);
                // false tells IssueTypeActivity to open the feedback screens itself rather than
                // only return the chosen issue id.
                intent.putExtra("issue_only_get_issueId", false);
                this.startActivityForResult(intent, 101);
                break;

            case R.id.help_terms_relativelayout:
                // WebViewActivity is given its page through the "type" extra; this row sends "4"
                // and the privacy fallback below sends "3".
                intent.putExtra("type", "4");
                intent.setClass(this, WebViewActivity.class);
                this.startActivity(intent);
                break;
            case R.id.help_privacy_policy_relativelayout:
                UserSession session = UserSession.getInstance();
                int userRole = session.resolveUserRole(session.getCurrentUser(), this);
                ConsentManager manager = ConsentManager.getInstance();
                boolean euUser = manager.isInEuropeanUnion();
                // The GDPR policy screen is used only when all three checks hold: the consent
                // manager places the user in the EU, consent has been requested, and the resolved
                // role is 0. Any other combination shows the web page instead.
                if (euUser && ConsentPrefs.isConsentRequested() && userRole == 0) {
                    intent.setClass(this, GdprPrivacyPolicyActivity.class);
                    this.startActivity(intent);
                } else {
                    intent.putExtra("type", "3");
                    intent.setClass(this, WebViewActivity.class);
                    this.startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
