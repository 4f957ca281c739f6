/*
 * Entry screen that, when another package launches it with a migration-caller extra, records that
 * caller, saves the storage mode the caller implies and cleans up old migration files. It then
 * either receives a zip through ReceiveFileTask on a progress screen or opens WelcomeActivity
 * after 100 ms. onCreate first checks the ActivationHelper gates, then chooses the layout from the
 * "zipFileSize" extra and calls startFlow; onRestart reruns startFlow only while restartPending is
 * set. callerPackage and hasZipFile are the state shared by the intent handling, the migration
 * step, the button click and the delayed welcome launch.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.config2.StoragePaths;
import app.migrate.transfer.ReceiveFileTask;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.util.ActivationHelper;
import app.util.AppInstallUtil;
import app.util.CleanupTask;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

public class AdActivity extends Activity implements View.OnClickListener {
    public static String defaultSource = "";
    public static String channel91 = "advertise91";
    public static String channel91Android = "advertise91_android";
    public static String channel360 = "advertise360";
    public static String channelHiCloud = "advertiseHiCloud";

    /**
     * Read from the launch intent in startMigration and used only for logging.
     */
    public String launchTime = null;
    /**
     * Null on an ordinary launch, in which case no migration step runs and WelcomeActivity
     * receives null caller extras.
     */
    public String callerPackage = null;
    public boolean restartPending = false;

    /**
     * True only when the intent carries "zipFileSize". It selects the receive screen over the
     * launcher layout and stops startFlow from opening WelcomeActivity right away.
     */
    public boolean hasZipFile = false;

    public RelativeLayout invisibleLayout;
    public TextView progressText;
    public LinearLayout descLayout;
    public ProgressBar progressBar;
    public Button enterButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
        // Both gates end the activity before any layout is set; finish alone would not stop
        // onCreate, hence the returns.
        if (!ActivationHelper.isSupported(this, getPackageName())) {
            finish();
            return;
        }
        if (ActivationHelper.launchAvailableApp(this)) {
            finish();
            return;
        }
        Intent intent = getIntent();
        // Only the presence of the extra counts, so a size of 0 still selects the receive screen.
        if (intent != null && intent.hasExtra("zipFileSize")) {
            hasZipFile = true;
        }
        if (hasZipFile) {
            setContentView(R.layout.migrate_third_step);
            // Must run before startFlow, because ReceiveFileTask is handed these view fields and
            // would otherwise get nulls.
            initViews();
            DtAnalytics.trackEventNoLabel("cme_to_cmn", "cmn_receive_view");
        } else {
            setContentView(R.layout.launcher);
        }
        startFlow();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public final void handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        callerPackage = intent.getStringExtra(PreferenceStore.dataMigrateCaller);
        if (callerPackage != null) {

            AnalyticsReporter.trackFirstInstall(this, "adactivity_ga", "Migration", "adactivity_entercmn", null);
            PreferenceStore.putString2(PreferenceStore.dataMigrateCaller,callerPackage,this);
            if (hasZipFile) {
                // getLongExtra falls back to 0 when the extra holds no long value.
                long zipFileSize = intent.getLongExtra("zipFileSize", 0);
                new ReceiveFileTask(this, progressBar, progressText, descLayout, invisibleLayout, enterButton, zipFileSize, getIntent()).execute();
            } else {
                startMigration(getIntent());
            }
        }
    }


    public final void startMigration(Intent intent) {
        launchTime = intent.getStringExtra(PreferenceStore.dataMigrateTime);
        Logger.logInfo("DataMigrate", getPackageName() + " was launchered by " + callerPackage + " app ,time:" + launchTime);
        // The exact caller "ws.cysano.exim" selects the old storage and the same name plus ".new"
        // selects the new one. Any other caller leaves the storage settings untouched but still
        // gets cleanup and a stored caller.
        if ("ws.cysano.exim".equals(callerPackage)) {
            SettingTable.saveBooleanSetting("cmnIsNewAndroidStorage", false, this);
            KexinApp.getInstance().useExternalStorage = false;
            // StoragePaths is switched only when AppInstallUtil reports the ex-cmn package; the
            // saved setting and the app flag change in either case.
            if (AppInstallUtil.isExcmnPackage(this)) {
                StoragePaths.setNewStorageEnabled(false);
            }
            Logger.logInfo("AdActivity", "cysano immigrate to cmn ,use old storage");
        } else if (("ws.cysano.exim" + ".new").equals(callerPackage)) {
            SettingTable.saveBooleanSetting("cmnIsNewAndroidStorage", true, this);
            KexinApp.getInstance().useExternalStorage = true;
            if (AppInstallUtil.isExcmnPackage(this)) {
                StoragePaths.setNewStorageEnabled(true);
            }
            Logger.logInfo("AdActivity", "new cysano immigrate to cmn ,use new storage");
        }
        // Cleanup runs only after the storage choice has been saved and applied.
        FileUtils.cleanupMigrationFiles(this);
        new CleanupTask(this).execute();

        // Repeats the store from handleLaunchIntent, so the caller is also recorded when this step
        // is reached from the button click.
        PreferenceStore.putString2(PreferenceStore.dataMigrateCaller,callerPackage,this);
    }


    public void setTitleText(String strTitle) {
        TextView txtView = (TextView) findViewById(R.id.common_title_tv);
        // findViewById returns null when the current layout has no title view.
        if (txtView != null)
            txtView.setText(strTitle);
    }

    public final void initViews() {
        invisibleLayout = (RelativeLayout) findViewById(R.id.migrate_third_step_enter_invisible_relativelayout);
        progressText = (TextView) findViewById(R.id.migrate_third_step_progress_textview);
        enterButton = (Button) findViewById(R.id.migrate_third_step_enter_invisible_button);
        descLayout = (LinearLayout) findViewById(R.id.migrate_third_step_desc_relativelayout);
        progressBar = (ProgressBar) findViewById(R.id.migrate_third_step_progressBar);

        // The layout gets this listener too, but onClick acts only on the button's id; clicks on
        // the layout fall to the default branch.
        invisibleLayout.setOnClickListener(this);
        enterButton.setOnClickListener(this);

        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.common_title_back_rl);
        if (backLayout != null)
            backLayout.setVisibility(View.GONE);
        setTitleText(getString(R.string.migrate_third_step_title));
    }


    public final void startFlow() {
        handleLaunchIntent();
        // With a zip, WelcomeActivity is opened later from the enter button instead.
        if (!hasZipFile) {
            openWelcomeActivity();
        }
    }

    public static String getCallerPackage(AdActivity adActivity) {
        return adActivity.callerPackage;
    }


    public final void openWelcomeActivity() {
        // Created on the UI thread, so the runnable runs on the main looper 100 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // jump to WelcomeActivity
                Intent intent = new Intent(AdActivity.this, WelcomeActivity.class);
                // The same caller goes out under two keys; both are null on an ordinary launch.
                intent.putExtra("fromAnotherApp", getCallerPackage(AdActivity.this));
                intent.putExtra(PreferenceStore.dataMigrateCaller, getCallerPackage(AdActivity.this));
                Logger.logInfo("DataMigrate", AdActivity.this.getPackageName()
                        + " want to start WelcomeActivity with params from:AdActivity,caller:" + getCallerPackage(AdActivity.this));
                startActivity(intent);
                // Finishing removes this screen, so back from WelcomeActivity does not return
                // here.
                finish();
            }
        }, 100);
    }


    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is cleared before the flow reruns, so one pending restart triggers exactly one
        // rerun.
        if (restartPending) {
            restartPending = false;
            startFlow();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.migrate_third_step_enter_invisible_button:
                // The button text decides the action. If it reads the "migrate again" title, the
                // storage directory is deleted and the screen closes; any other text completes the
                // migration and opens WelcomeActivity.
                if (getString(R.string.Key_6093_migrate_again_step_title).equals(enterButton.getText())) {
                    DtAnalytics.trackEventNoLabel("cme_to_cmn", "cmn_import_click_import_again");
                    // Deletes the whole StoragePaths.storageDir tree, not only the received files.
                    FileUtils.deleteFile(new File(StoragePaths.storageDir));
                    finish();
                } else {
                    startMigration(getIntent());
                    openWelcomeActivity();
                    DtAnalytics.trackEventNoLabel("cme_to_cmn", "cmn_import_success");
                }
                break;
            default:
                break;
        }
    }

}
