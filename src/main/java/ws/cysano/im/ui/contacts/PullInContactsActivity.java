/*
 * Shows a three-item menu and returns an intent describing the chosen import path as this
 * activity's result. The isVisible extra from the launching intent decides which type value goes
 * into the returned intent. Cancelling the dialog, or picking the last item, finishes with no
 * result set.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.analytics.AnalyticsReporter;
import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;

public class PullInContactsActivity extends BaseActivity {

    public ListMenuDialog dialog;
    /**
     * Copied from the launching intent's isVisible extra. It stays false when the intent or the
     * extra is missing.
     */
    public boolean visible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            visible = intent.getBooleanExtra("isVisible", false);
        }

        dialog = new ListMenuDialog(this, new PullInChoiceListener());

        // The item order sets the indexes that PullInChoiceListener's switch checks, so reordering
        // these strings changes which path each item returns.
        dialog.setItems(new String[] {
                this.getResources().getString(R.string.pull_in_contacts_hidden),
                this.getResources().getString(R.string.pull_in_add_new_hidden),
                this.getResources().getString(R.string.cancel) });
        dialog.show();
        // Dismissing the dialog closes the activity, so it never remains open with no visible UI.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Holds the last intent it built in it, which is replaced on each pick.
     */
    public class PullInChoiceListener implements DialogInterface.OnClickListener {
        public Intent it = null;

        public PullInChoiceListener() {

        }

        /**
         * Item 0 returns an intent for FriendActivity with type 4 when visible, else 1. Item 1
         * returns an intent for ImportContactsActivity with type 2 when visible, else 3. The
         * intent is only set as the result, never started here. The cancel item sets no result.
         */
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Each of the two import choices logs its own analytics event before building
                    // the result.
                    AnalyticsReporter.sendLogEvent(PullInContactsActivity.this,
                            "Friends", "私密联系人_从通讯录导入", null, 0L);
                    it = new Intent(PullInContactsActivity.this, FriendActivity.class);
                    if (visible) {
                        it.putExtra("type", 4);
                    } else {
                        it.putExtra("type", 1);
                    }
                    setResult(RESULT_OK, it);
                    break;

                case 1:
                    AnalyticsReporter.sendLogEvent(PullInContactsActivity.this,
                            "Friends", "私密联系人_添加联系人", null, 0L);
                    it = new Intent(PullInContactsActivity.this, ImportContactsActivity.class);
                    if (visible) {
                        it.putExtra("type", 2);
                    } else {
                        it.putExtra("type", 3);
                    }
                    setResult(RESULT_OK, it);
                    break;
            }

            // Reached for every index, so any pick, including the cancel item at index 2, closes
            // this activity.
            finish();
        }
    }
}
