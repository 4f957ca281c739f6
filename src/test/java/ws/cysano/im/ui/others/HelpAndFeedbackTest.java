package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.OnlineUser;

/** About (reached from the vault menu) shows the installed version; feedback is sent as an email. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    private static VaultMenuActivity menu() {
        OnlineUser.signIn();
        return Robolectric.buildActivity(VaultMenuActivity.class).setup().get();
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.versionName = "3.2.1";
        VaultMenuActivity menu = menu();
        HelpAndAboutActivity help = StartPath.open(menu, R.id.setting_about_relativelayout, HelpAndAboutActivity.class);
        AboutActivity about = StartPath.open(help, R.id.about_relativelayout, AboutActivity.class);

        assertEquals("3.2.1.0", ((TextView) about.findViewById(R.id.about_version_textview)).getText().toString());
    }

    @Test
    public void feedbackIsHandedToAnEmailAppWithTheText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VaultMenuActivity menu = menu();
        FeedbackActivity feedback = StartPath.open(menu, R.id.setting_feedback_relativelayout, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_editview)).setText("The album list is empty after restore");
        // Robolectric can't make these services on the worker thread that writes the email: made here first.
        feedback.getSystemService(Context.CONNECTIVITY_SERVICE);
        feedback.getSystemService(Context.TELEPHONY_SERVICE);
        feedback.findViewById(R.id.common_title_right_rl).performClick();

        Intent chooser = StartPath.idleUntilStarted(feedback);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("The album list is empty after restore"));
    }
}
