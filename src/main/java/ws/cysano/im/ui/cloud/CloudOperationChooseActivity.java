/*
 * Drives the cloud backup and restore chooser screen: it shows whether a backup upload or a
 * restore is in progress, enables or greys out the backup, restore and settings controls, and
 * opens the matching activity on click. State comes from two places. Stored integer settings are
 * read directly, and live states come from CMCoreService, which is bound in onStart and unbound in
 * onStop and reports changes through the Handler. When nothing else is running, creation also
 * starts a background thread that downloads a zipped database from cloud storage, unzips it and
 * copies it into the databases folder. The result comes back to the UI thread as message 11 or 12.
 */
package ws.cysano.im.ui.cloud;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.backup.db.BackupTaskDao;
import app.backup.db.CloudPackageStore;
import app.session.UserSession;
import app.cloud.quota.BackupUtils;
import app.cloud.quota.StorageQuota;
import app.message.restore.CloudMsgRecord;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.ui.dialog.MessageDialog;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.ZipUtil;

import java.io.File;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudOperationChooseActivity extends BaseActivity implements
        View.OnClickListener {

    public static String TAG5 = "CloudOperationChooseActivity";

    public ImageView backupImageView;
    public TextView backupTextView;
    public TextView restoreButtonTextView;
    public RelativeLayout backupOperateLayout;
    public RelativeLayout restoreOperateLayout;
    public TextView backupStateTextView;
    public TextView restoreStateTextView;
    public TextView lastBackupTimeTextView;
    public TextView leftStorageTextView;
    public TextView restoreExplainTextView;
    public TextView restoreTitleTextView;
    public ProgressBar restoreProgressBar;
    public ImageView restoreImageView;
    public ImageView settingImageView;
    public RelativeLayout settingLayout;
    public RelativeLayout lastBackupLayout;
    public RelativeLayout restoreLayout;
    /**
     * Built in findViews as non-cancelable, so once shown it is closed only through
     * dismissProgressDialog (handler messages 11 and 12, or the not-connected path of
     * downloadAndRestoreDb).
     */
    public LoadingDialog progressDialog;
    public String message = "";

    public CMCoreService.LocalBinder binder;
    /**
     * Set on the first connection and kept after unbinding, so onResume can read the last-known
     * backupMode and states even before the new binding completes.
     */
    public CMCoreService coreService;
    public ServiceConnection serviceConnection;
    public Intent serviceIntent;


    /**
     * findViews must run before startInitialDownload, which uses progressDialog and
     * leftStorageTextView and would otherwise hit null fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_restore_operate);
        setCommonTitle(getString(R.string.Key_6216_backup_restore));
        findViews();
        startInitialDownload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes the remaining-space text when the user returns, which can show the
     * insufficient-space dialog again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        updateStorageInfo();
    }

    /**
     * On the first start the bind is still pending here, so coreService is null and the states are
     * applied later in onServiceConnected. On later resumes the service kept from the previous
     * binding is used. Restore state is applied in any backup mode, but backup state is shown only
     * in mode 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateLastBackupView();
        if (coreService != null) {
            if (coreService.backupMode == 1) {
                handleCloudState(coreService.backupState);
            } else if (coreService.backupMode == 0) {
                hideBackupState();
            }
            handleRestoreState(coreService.restoreState);

        }

    }

    /**
     * A new connection and intent are built on every start, so the pair unbound in onStop is
     * always the one bound here.
     */
    @Override
    public void onStart() {
        super.onStart();
        initServiceConnection();
        bindCoreService();
        updateButtonStates();
    }

    /**
     * The client handler is cleared before unbinding so the service stops posting UI updates to a
     * stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (coreService != null) {
            coreService.setClientHandler(null);
        }
        unbindCoreService();
    }

    /**
     * Backup is allowed only while the restore state stored in the database file is 0, 6 or 9.
     * Restore is allowed only while the upload state is 0, 5 or 7. A disabled button gets a grey
     * icon and text and loses clickability. onClick rechecks the same sets.
     */
    public final void updateButtonStates() {
        int i = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState,
                StoragePaths.internalRoot + "kexin.db");
        if (i == 0 || i == 6 || i == 9) {
            backupImageView.setBackgroundResource(R.drawable.backup_icon);
            backupTextView.setTextColor(getResources().getColor(R.color.color_333333));
            backupOperateLayout.setClickable(true);
        } else {
            backupImageView.setBackgroundResource(R.drawable.backup_icon_no);
            backupTextView.setTextColor(getResources().getColor(R.color.contact_text_color_gray));
            backupOperateLayout.setClickable(false);
        }

        int iUpload = SettingTable.getIntSetting(PreferenceStore.uploadState, this);
        if (iUpload == 0 || iUpload == 5
                  || iUpload == 7) {
            restoreImageView.setBackgroundResource(R.drawable.restore_icon);
            restoreButtonTextView.setTextColor(getResources().getColor(R.color.color_333333));
            restoreOperateLayout.setClickable(true);
        } else {
            restoreImageView.setBackgroundResource(R.drawable.restore_icon_no);
            restoreButtonTextView.setTextColor(getResources().getColor(R.color.contact_text_color_gray));
            restoreOperateLayout.setClickable(false);
        }

    }

    public final void findViews() {
        backupStateTextView = (TextView) findViewById(R.id.backup_state_textview);
        restoreStateTextView = (TextView) findViewById(R.id.restore_state_textview);
        restoreTitleTextView = (TextView) findViewById(R.id.restore_textview);
        restoreImageView = (ImageView) findViewById(R.id.restore_imageview);
        restoreProgressBar = (ProgressBar) findViewById(R.id.restore_data_pb);
        lastBackupTimeTextView = (TextView) findViewById(R.id.last_backup_time_textview);
        lastBackupLayout = (RelativeLayout) findViewById(R.id.last_backup_rl);
        restoreLayout = (RelativeLayout) findViewById(R.id.restore_operate_rl);
        restoreExplainTextView = (TextView) findViewById(R.id.restore_explain_tv);

        // Created here rather than in onCreate so every view-dependent field is ready before
        // startInitialDownload runs.
        progressDialog = new LoadingDialog(CloudOperationChooseActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        leftStorageTextView = (TextView) findViewById(R.id.cloud_package_left_storage_textview);
        settingImageView = (ImageView) findViewById(R.id.common_title_right_question_rl_iv);
        settingImageView.setBackgroundResource(R.drawable.cysano_set_btn);
        settingLayout = (RelativeLayout) findViewById(R.id.common_title_right_question_rl);
        settingLayout.setVisibility(View.VISIBLE);

        backupImageView = (ImageView) findViewById(R.id.backup_imageview);
        backupTextView = (TextView) findViewById(R.id.backup_textview);
        // Uses the same view id as restoreTitleTextView, so the two fields point at one TextView,
        // and the restore show methods change its text.
        restoreButtonTextView = (TextView) findViewById(R.id.restore_textview);
        backupOperateLayout = (RelativeLayout) findViewById(R.id.backup_operate_rl);
        // Same id as restoreLayout, so updateLastBackupView hiding restoreLayout also hides the
        // restore button.
        restoreOperateLayout = (RelativeLayout) findViewById(R.id.restore_operate_rl);
    }

    /**
     * Uses the application context for binding, matching unbindCoreService, so the binding is tied
     * to that context rather than to the activity window.
     */
    public final void initServiceConnection() {
        String value = "CloudOperationClass";
        serviceIntent = new Intent(this, CMCoreService.class);

        Uri uri = Uri.parse(value);
        serviceIntent.setData(uri);

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only a local, in-process binder is accepted; any other IBinder is ignored and
                // coreService stays as it was.
                if (service instanceof CMCoreService.LocalBinder) {
                    binder = (CMCoreService.LocalBinder) service;
                    if (coreService == null) {
                        coreService = binder.getService();
                    }

                    if (coreService != null) {
                        // Registering the handler first lets later service updates arrive as 401
                        // or 501 messages. The current states are then pushed once so the screen
                        // matches the service immediately.
                        coreService.setClientHandler(handler);
                        handleCloudState(coreService.backupState);
                        handleRestoreState(coreService.restoreState);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfo(TAG5, "service connection disconnected");
            }
        };
    }

    /**
     * Does nothing if initServiceConnection has not run. BIND_AUTO_CREATE starts the service if it
     * is not already running.
     */
    public final void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            getApplicationContext().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public final void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * Backup states map to the UI as follows. States 0, 5 and 7 clear the status label. State 1
     * only locks settings. States 2–4 show the upload label. State 6 shows paused. Any other value
     * leaves the views unchanged.
     */
    public final void handleCloudState(int state) {
        if (coreService == null) {
            return;
        }
        // In backup mode 0 only the finished state (5) is shown
        if (coreService.backupMode == 0
                && 5 != state) {
            return;
        }

        switch (state) {
            case 0:
            case 5:
            case 7:
                hideBackupState();
                setSettingEnabled(true);
                break;
            case 1:
                setSettingEnabled(false);
                break;
            case 2:
            case 3:
            case 4:
                showBackupUploading();
                setSettingEnabled(false);
                break;
            case 6:
                showBackupPaused();
                setSettingEnabled(true);
                break;
        }
    }

    /**
     * Restore states map to the UI as follows. States 0, 6 and 9 show the idle icon. States 1–4
     * show the downloading label. State 5 swaps the icon for the progress bar. State 8 shows
     * paused. Settings are locked only for 1–5, and other values change nothing.
     */
    public final void handleRestoreState(int state) {
        switch (state) {
            case 0:
            case 6:
            case 9:
                showRestoreIdle();
                setSettingEnabled(true);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                showRestoreDownloading();
                setSettingEnabled(false);
                break;
            case 5:
                showRestoring();
                setSettingEnabled(false);
                break;
            case 8:
                showRestorePaused();
                setSettingEnabled(true);
                break;
        }
    }

    /**
     * Created on the thread that constructs the activity (the main thread), so DownloadThread's
     * messages are handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Message 401 carries a backup state under key "state". The mode check duplicates the
            // one in handleCloudState, so a mode-0 update other than 5 is dropped either way.
            if (what == 401) {
                if (coreService == null) {
                    return;
                }
                Bundle data = msg.getData();
                if (data == null) {
                    return;
                }
                // Bundle.getInt returns 0 when the key is missing, which takes the idle or cleared
                // path.
                int state = data.getInt("state");
                if (coreService.backupMode == 0
                        && 5 != state) {
                    return;
                }
                handleCloudState(state);
            } else if (what == 501) {
                Bundle data = msg.getData();
                if (data == null) {
                    return;
                }
                int state = data.getInt("state");
                setRestoreFlag(state == 5);
                handleRestoreState(state);
            } else if (what == 12) {
                dismissProgressDialog();
                updateLastBackupView();
            } else if (what == 11) {
                dismissProgressDialog();
            }
        }
    };

    public final void setRestoreFlag(boolean wantOn) {
    }

    /**
     * The backup and restore cases repeat the state checks of updateButtonStates, so a click is
     * ignored even if the layout is still clickable.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup_operate_rl:
                // When BackupUtils reports the super-password restore alert as shown but the
                // restore alert as not shown, the unfinished-restore warning replaces navigation.
                if (BackupUtils.isSuperPasswordRestoreAlertShown(this)
                        && !BackupUtils.isRestoreAlertShown(this)) {
                    BackupUtils.showRestoreUnfinishedWarning(this);
                    break;
                }
                int restoreState = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState,
                        StoragePaths.internalRoot + "kexin.db");
                if (restoreState != 0 && restoreState != 6 && restoreState != 9) {
                    break;
                }
                AnalyticsReporter.sendLogEvent(this,
                        "Cloud Storage",
                        "Cloud_Choose_Operation_Click_Backup",
                        null, 0L);
                Intent intent = new Intent();
                intent.setClass(this, CloudBackupOperationActivity.class);
                startActivity(intent);
                break;
            case R.id.restore_operate_rl:
                // Restore opens only when no upload is active (upload state 0, 5 or 7) and the
                // stored restore state is not 5. States 1–4 still let the restore screen open.
                int uploadState = SettingTable.getIntSetting(PreferenceStore.uploadState, this);

                if (!(uploadState == 0 || uploadState == 5 || uploadState == 7)) {
                    break;
                }

                int i = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState,
                        StoragePaths.internalRoot + "kexin.db");
                // a restore is already running
                if (i == 5) {
                    break;
                }

                AnalyticsReporter.sendLogEvent(this,
                        "Cloud Storage",
                        "Cloud_Choose_Operation_Click_Restore",
                        null, 0L);
                Intent restoreIntent = new Intent();
                restoreIntent.setClass(this, CloudRestoreOperationActivity.class);
                startActivity(restoreIntent);
                break;
            case R.id.common_title_right_question_rl:// setting
                AnalyticsReporter.sendLogEvent(this,
                        "Cloud Storage",
                        "Cloud_Choose_Operation_Click_Setting",
                        null, 0L);
                Intent settingIntent = new Intent();
                settingIntent.setClass(this, CloudBackupSettingActivity.class);
                // Copies this activity's incoming extras into the settings intent so the settings
                // screen receives the same parameters.
                settingIntent.putExtras(getIntent());
                startActivity(settingIntent);
                break;
            case R.id.common_title_back_rl:
                AnalyticsReporter.sendLogEvent(this,
                        "Cloud Storage",
                        "Cloud_Choose_Operation_Back", null, 0L);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Icon visible, progress bar and status label hidden. The restore* show methods differ only in
     * which of these three views is visible and which string is set.
     */
    public final void showRestoreIdle() {
        restoreStateTextView.setVisibility(View.GONE);
        restoreImageView.setVisibility(View.VISIBLE);
        restoreProgressBar.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6236_restore);
    }

    public final void showRestorePaused() {
        restoreImageView.setVisibility(View.VISIBLE);
        restoreStateTextView.setVisibility(View.VISIBLE);
        restoreProgressBar.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6236_restore);
        restoreStateTextView.setText(R.string.Key_6238_paused);
    }

    public final void showRestoreDownloading() {
        restoreImageView.setVisibility(View.VISIBLE);
        restoreStateTextView.setVisibility(View.VISIBLE);
        restoreProgressBar.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6236_restore);
        restoreStateTextView.setText(R.string.Key_6297_downloading_3_point);
    }

    public final void showRestoring() {
        restoreImageView.setVisibility(View.GONE);
        restoreProgressBar.setVisibility(View.VISIBLE);
        restoreStateTextView.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6292_restoring);
    }

    /**
     * Only the backup status label changes. The backup icon and clickability are handled
     * separately by updateButtonStates.
     */
    public final void showBackupUploading() {
        backupStateTextView.setVisibility(View.VISIBLE);
        backupStateTextView.setText(R.string.privatedoc_upload_list);
    }

    public final void showBackupPaused() {
        backupStateTextView.setVisibility(View.VISIBLE);
        backupStateTextView.setText(R.string.Key_6238_paused);
    }

    public final void hideBackupState() {
        backupStateTextView.setVisibility(View.GONE);
    }

    /**
     * The last-backup row, restore layout and restore explanation are shown only if BackupTaskDao
     * returns a task. With no task, the restore entry is hidden entirely.
     */
    public final void updateLastBackupView() {
        CloudMsgRecord task = BackupTaskDao.getLatestRunningTask(this);
        if (task != null) {
            lastBackupLayout.setVisibility(View.VISIBLE);
            String lastBackupTime = BackupUtils.getBackupStatusText(this, task);
            lastBackupTimeTextView.setText(lastBackupTime);
            restoreLayout.setVisibility(View.VISIBLE);
            restoreExplainTextView.setVisibility(View.VISIBLE);
        } else {
            Logger.logInfo(TAG5, "lastBackupTask non-exist");
            lastBackupLayout.setVisibility(View.GONE);
            restoreLayout.setVisibility(View.GONE);
            restoreExplainTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The download runs only when all three checks are false: no upload state from the running
     * set, no restore state 1–5, and a message-backup state of 0, 6 or 7. The storage text is
     * refreshed either way.
     */
    public final void startInitialDownload() {
        boolean backupRunning = isBackupRunning();
        boolean restoreBlocked = checkDatabaseState();
        boolean restorePending = isRestorePending();
        // The three booleans are concatenated without separators, for example "download
        // falsefalsefalse".
        Logger.logInfo(TAG5, "download " + backupRunning + restoreBlocked + restorePending);
        if (!(backupRunning || restoreBlocked || restorePending)) {
            showProgressDialog();
            new DownloadThread().start();
        }
        updateStorageInfo();
    }

    /**
     * Any message-backup state other than 0, 6 or 7 counts as pending and blocks the initial
     * download.
     */
    public final boolean isRestorePending() {
        int state = SettingTable.getIntSetting(PreferenceStore.msgBackupState, this);
        return !(state == 0 || state == 7 || state == 6);
    }

    /**
     * Reads the same stored restore state as updateButtonStates. States 1–5 block the download,
     * and only state 5 sets the restore flag.
     */
    public final boolean checkDatabaseState() {
        int state = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState, StoragePaths.internalRoot
                + "kexin.db");
        boolean wantSet = state == 5;
        setRestoreFlag(wantSet);
        return state == 1 || state == 2 || state == 3 ||
                state == 4 || state == 5;
    }

    /**
     * Upload states 1–4, 6 and 7 count as running. State 7 is in this set, though
     * updateButtonStates and handleCloudState treat it as idle.
     */
    public final boolean isBackupRunning() {
        int state = SettingTable.getIntSetting(PreferenceStore.uploadState, this);
        return state == 1 || state == 2 || state == 3 || state == 4 || state == 6 || state == 7;
    }

    /**
     * Runs off the UI thread because downloadAndRestoreDb does network and file I/O. It reports
     * back only through handler messages 11 and 12.
     */
    public class DownloadThread extends Thread {
        @Override
        public void run() {
            super.run();
            String path = StoragePaths.internalRoot;
            // the app's databases folder ("/data/data/<package>/databases/" on a device)
            String databasesPath = StoragePaths.databaseDir;
            TelviVexUtil.ensureDirExists(path);
            // Skips the download if the activity was closed while the thread was starting.
            if (isFinishing()) {
                return;
            }
            Logger.logInfo(TAG5, "btl zip download");
            boolean b = downloadAndRestoreDb(
                    path,
                    databasesPath,
                    "BTL_2015.db",
                    StorageConfig.btlDbZipName);
            // A failed download, an empty file, a failed copy or a non-connected session all end
            // here as message 11.
            if (!b) {
                Logger.logInfo(TAG5, "btl zip download error");
                handler.sendEmptyMessage(11);
                return;
            }
            handler.sendEmptyMessage(12);
        }

    }


    /**
     * Extracts the archive into path and deletes the zip. Any exception is logged and swallowed,
     * so the returned path is the same whether extraction worked or not, and callers must check
     * the file itself.
     */
    public final String unzipDbFile(String path, String jucoreDbName, String jucoreDbZipName) {
        String jucoreDbZipPath = path + jucoreDbZipName;
        String jucoreDbPath = path + jucoreDbName;
        try {
            File file = new File(jucoreDbZipPath);
            ZipUtil.unzip(file, path);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(TAG5, "e:" + e.getLocalizedMessage());
        }

        return jucoreDbPath;
    }


    /**
     * Downloads the remote file StorageConfig.otherDirPath + zipName to path + zipName, then
     * extracts it in path. The named database is copied into databasesPath. For example, with zip
     * name Z and db "BTL_2015.db", the copy goes from path + "BTL_2015.db" to databasesPath +
     * "BTL_2015.db". The result is the copy result, or false at any earlier failure.
     */
    public final boolean downloadAndRestoreDb(String path, String databasesPath, String jucoreDbName,
                                         String jucoreDbZipName) {

        int connectStatus = UserSession.getInstance().isSecondaryNumber;
        // 2 means connected
        if (connectStatus != 2) {
            Logger.logInfo(TAG5, "connect status = " + connectStatus);
            // Called from DownloadThread, so this dismissal happens on that background thread.
            // Message 11 then dismisses the dialog again on the UI thread, and the isShowing check
            // makes that second call a no-op.
            dismissProgressDialog();
            return false;
        }
        String jucoreDbZipPath = path + jucoreDbZipName;
        String fileName = StorageConfig.otherDirPath + jucoreDbZipName;

        boolean i = Jucore.getInstance().getS3StorageInstance()
                .DownloadFileFromCloud(jucoreDbZipPath, fileName,
                        "", "", "", StorageConfig.bindedEmail,
                        StorageConfig.emptyTextOne);
        if (i) {
            File zipFile = new File(jucoreDbZipPath);
            // File.length is 0 for a missing or empty file, so both cases return false without
            // unzipping.
            if (zipFile.length() > 0) {
                unzipDbFile(path, jucoreDbName, jucoreDbZipName);

                // The copy result is logged and returned, and the extracted file in path is
                // deleted after copying.
                boolean b = TelviVexUtil.copyFile(path + jucoreDbName, databasesPath
                        + jucoreDbName);
                Logger.logInfo(TAG5, "copy=" + b);
                File file = new File(path + jucoreDbName);
                file.delete();
                return b;
            }
            return false;
        }
        return false;
    }

    /**
     * The isShowing and isFinishing checks make repeated calls harmless and keep the dialog window
     * from being touched once the activity is finishing.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The space check parses the formatted text. Any "KB" value is always flagged. For "95.5MB",
     * the prefix "95.5" parses to 95.5, which is under 100, so it is flagged. "250MB" or GB values
     * are not flagged. A flagged value turns the text red and opens the upgrade dialog.
     */
    public final void updateStorageInfo() {
        String useCloudPackageId = CloudPackageStore.getProductId(this);
        StorageQuota quota = new StorageQuota();
        String formatedSpaceLeft = quota.formatSpaceLeftForVault(this, useCloudPackageId);
        if (formatedSpaceLeft.contains("KB")) {
            leftStorageTextView.setTextColor(this.getResources().getColor(R.color.text_red));
            showInsufficientSpaceDialog(useCloudPackageId);
        }
        if (formatedSpaceLeft.contains("MB")) {
            String spaceValue = formatedSpaceLeft.substring(0, formatedSpaceLeft.indexOf("MB"));
            if (Double.parseDouble(spaceValue) < 100.0) {
                leftStorageTextView.setTextColor(this.getResources().getColor(R.color.text_red));
                showInsufficientSpaceDialog(useCloudPackageId);
            }
        }
        leftStorageTextView.setText(formatedSpaceLeft);
    }

    /**
     * Locked while a backup upload or a restore download or restore is active (see the two handle
     * methods). The greyed icon marks the locked state.
     */
    public final void setSettingEnabled(boolean enabled) {
        if (enabled) {
            settingLayout.setClickable(true);
            settingImageView.setBackgroundResource(R.drawable.cysano_set_btn);
        } else {
            settingLayout.setClickable(false);
            settingImageView.setBackgroundResource(R.drawable.cysano_setting_gray);
        }
    }

    /**
     * The positive button opens the subscription screen with the current package id as extra
     * "productId". Cancel just closes the dialog.
     */
    public final void showInsufficientSpaceDialog(final String productId) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.Key_6660_insufficient_space);
        messageDialog.setMessageText(getResources().getString(
                R.string.Key_6661_upgrade_to_get_more_space));
        messageDialog.setPositiveButton(R.string.Key_6667_upgrade_now,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent upgradeIntent = new Intent(CloudOperationChooseActivity.this,
                                CloudPlanSubscribeActivity.class);
                        upgradeIntent.putExtra("productId", productId);
                        startActivity(upgradeIntent);
                    }
                });
        messageDialog.setNegativeButton(R.string.cancel, null);
        messageDialog.show();
    }

    /**
     * Skips showing if the dialog is already visible or the activity is finishing, so a second
     * call does not stack dialogs.
     */
    public final void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }
}
