/*
 * Runs the in-app upgrade flow. A button click shows a progress dialog and starts a background
 * thread. The thread reads an update pointer, then a JSON channel list, and picks the entry for
 * this build's channel. It reports one result code (101–105) to updateHandler, which dismisses the
 * progress dialog on the main thread and shows the matching dialog. For a direct download, the
 * DownloadManager id and file name are saved in PreferenceStore. downloadReceiver later matches
 * that saved id against completion broadcasts and opens the finished APK, so the save must come
 * before the broadcast arrives.
 */
package ws.cysano.im.ui.others;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.promo.DownloadHelper;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

/**
 * The Jucore callback is unregistered in onPause. The download receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
public class UpgradeFormalVersionActivity extends BasePrivateActivity implements View.OnClickListener {

    public UserSession appConfig;
    public Jucore jucore;
    public LoadingDialog progressDialog;
    public Button upgradeButton;

    /**
     * These three fields are filled only by result 102 in updateHandler. downloadWayListener reads
     * them when a direct download is chosen and does nothing while any of them is empty.
     */
    public String filePath = "";
    public String fileName = "";
    public String downloadUrl = "";

    /**
     * DownloadManager broadcasts completion for every download, so the extra's id is compared with
     * the saved id. This way the receiver acts only on the upgrade download this activity
     * enqueued.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast with no id extra yields 0. It can only match if the saved id is also
                // 0.
                long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                long saveDownloadId = PreferenceStore.getLong2("upgrade_formal_version_download_id", UpgradeFormalVersionActivity.this);

                if (completeDownloadId == saveDownloadId) {
                    // A completion broadcast also fires for failed downloads. The status is
                    // re-queried so that only STATUS_SUCCESSFUL leads to installApk.
                    int status = queryDownloadStatus(completeDownloadId);
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        // The saved base name is used, not the fileName field. The field may be
                        // empty if the activity was recreated after the download started.
                        String fileName = PreferenceStore.getString2("upgrade_formal_version_download_name", UpgradeFormalVersionActivity.this);
                        installApk(fileName);
                    }
                }
            }
        }
    };

    /**
     * The Handler is created on the main thread, so work posted from checkUpdateInBackground runs
     * here and may touch views and show dialogs.
     */
    public Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed and the debounce reset before the isFinishing
            // check. Even a result that arrives while the activity is closing therefore re-enables
            // clicks.
            dismissProgressDialog();
            ClickDebounce.resetButton();
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 101:
                    showStatusDialog(101); // 超时
                    break;
                case 102: {
                    Bundle bundle = msg.getData();
                    filePath = bundle.getString("filePath");
                    fileName = bundle.getString("fileName");
                    downloadUrl = bundle.getString("downLoadUrl");

                    // Earlier APK files carrying the app prefix are deleted before the method
                    // chooser appears. A fresh download then does not sit beside stale versions.
                    File downLoadDir = new File(DownloadHelper.getDownloadDir());
                    File[] files = downLoadDir.listFiles();
                    for (File file : files) {
                        if (file.getName().startsWith(DownloadHelper.getAppPrefix())) {
                            file.delete();
                        }
                    }

                    String[] arrays = getResources().getStringArray(R.array.upgrade_formal_download_way);
                    // The chooser's item order must match downloadWayListener: index 0 opens the
                    // store, index 1 downloads directly.
                    new AlertDialog.Builder(UpgradeFormalVersionActivity.this).setTitle(R.string.upgrade_download_method)
                            .setItems(arrays, downloadWayListener).show();
                    break;
                }
                case 103:
                    showStatusDialog(103); // 正在下载中
                    break;
                // Result 104 means the file for this version already exists and its saved download
                // finished. It is opened for install without downloading again.
                case 104: {
                    Bundle bundle = msg.getData();
                    String fileName = bundle.getString("fileName");
                    installApk(fileName);
                    break;
                }
                case 105:
                    showStatusDialog(105); // 下载异常
                    break;
            }
        }
    };

    /**
     * Each static helper here just forwards to the same-named instance member of the given
     * activity. The anonymous listener and dialog classes call through them.
     */
    public static void enableDownloadManagerPromptOf(UpgradeFormalVersionActivity upgradeFormalVersionActivity) {
        upgradeFormalVersionActivity.showEnableDownloadManagerDialog();
    }

    public static void openManageApplicationsOf(UpgradeFormalVersionActivity upgradeFormalVersionActivity) {
        upgradeFormalVersionActivity.openManageApplications();
    }

    public static void openMarketOf(UpgradeFormalVersionActivity upgradeFormalVersionActivity) {
        upgradeFormalVersionActivity.openMarket();
    }

    public static DialogInterface.OnClickListener getDownloadWayListener(UpgradeFormalVersionActivity upgradeFormalVersionActivity) {
        return upgradeFormalVersionActivity.downloadWayListener;
    }

    public static void showStatusDialogOf(UpgradeFormalVersionActivity upgradeFormalVersionActivity, int i) {
        upgradeFormalVersionActivity.showStatusDialog(i);
    }

    public static void dismissLoading(UpgradeFormalVersionActivity upgradeFormalVersionActivity) {
        upgradeFormalVersionActivity.dismissProgressDialog();
    }

    public static void installDownloadedApk(UpgradeFormalVersionActivity upgradeFormalVersionActivity, String fileName) {
        upgradeFormalVersionActivity.installApk(fileName);
    }

    public static int getDownloadStatus(UpgradeFormalVersionActivity upgradeFormalVersionActivity, long localDownId) {
        return upgradeFormalVersionActivity.queryDownloadStatus(localDownId);
    }

    public DialogInterface.OnClickListener downloadWayListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    openMarketOf(UpgradeFormalVersionActivity.this);
                    break;

                case 1:
                    // A tap before result 102 has filled the fields, or a response with a missing
                    // name or url, leaves a field empty. The tap is then ignored.
                    if (TextUtil.isEmpty(filePath) || TextUtil.isEmpty(fileName)
                            || TextUtil.isEmpty(downloadUrl)) {
                        return;
                    }

                    try {
                        // The id returned by the enqueue is persisted at once. downloadReceiver
                        // compares against it, and checkUpdateInBackground queries its status on
                        // the next check.
                        long downId = DownloadHelper.downloadApkWifi(UpgradeFormalVersionActivity.this, downloadUrl, fileName);
                        PreferenceStore.putLong2("upgrade_formal_version_download_id", downId, UpgradeFormalVersionActivity.this);
                        PreferenceStore.putString2("upgrade_formal_version_download_name", fileName, UpgradeFormalVersionActivity.this);
                    } catch (Exception e) {
                        // The exception is matched on its string form. Only an
                        // IllegalArgumentException from the enqueue brings up the dialog leading
                        // to app-management settings; other failures are only logged.
                        if (e.toString().contains("java.lang.IllegalArgumentException")) {
                            enableDownloadManagerPromptOf(UpgradeFormalVersionActivity.this);
                        }
                        Logger.logInfo("UpgradeFormalVersionActivity", "download formal exception:" + e.toString());
                    }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports the app uninitialised, no layout, views or receiver are set
        // up. That is why unregistering in onDestroy is wrapped in a try.
        if (!super.isAppInitialized()) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upgrade_formal_version);

        jucore = Jucore.getInstance();
        setCommonTitle(getString(R.string.settings_chat_safe_share));
        initViews();
        initServices();
        registerDownloadReceiver();
    }

    public final void initServices() {
        appConfig = UserSession.getOrCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch absorbs.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Logger.logInfo("UpgradeFormalVersionActivity", "unregist " + e.toString());
        }
    }

    /**
     * The result is reduced to five outcomes. Paused, pending, running and successful pass
     * through. A missing row (for example a download removed from the manager) and any other
     * status, including STATUS_FAILED, all return STATUS_FAILED. The cursor is closed in finally
     * on both paths.
     */
    public final int queryDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor c = downloadManager.query(query);
        try {
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        return DownloadManager.STATUS_PAUSED;
                    case DownloadManager.STATUS_PENDING:
                        return DownloadManager.STATUS_PENDING;
                    case DownloadManager.STATUS_RUNNING:
                        return DownloadManager.STATUS_RUNNING;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        return DownloadManager.STATUS_SUCCESSFUL;
                }
            }
        } finally {
            c.close();
        }
        return DownloadManager.STATUS_FAILED;
    }

    /**
     * fileName is the base name without extension. For example, "app_2.1_12345678" becomes the
     * download directory plus "app_2.1_12345678.apk". Nothing happens if that file is missing or
     * resolves outside the download directory.
     */
    public final void installApk(String fileName) {
        String downLoadDir = DownloadHelper.getDownloadDir();
        File downLoadDirFile = new File(downLoadDir);
        if (!downLoadDirFile.exists()) {
            downLoadDirFile.mkdirs();
        }

        String filePathName = downLoadDir + fileName + ".apk";
        File apkFile = new File(filePathName);
        if (apkFile.exists() && isInsideDir(downLoadDir, apkFile)) {
            DownloadHelper.openApk(this, filePathName);
            FileUtils.afterOpenApk(this);
        }
    }

    /**
     * Both paths are canonicalised first, so "..", "." and symlinks are resolved. The method then
     * walks up the file's parent chain and returns true only if the canonical download directory
     * is one of its ancestors. An IOException during canonicalisation returns false.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            File base = new File(dir).getCanonicalFile();
            for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.logInfo("UpgradeFormalVersionActivity", "path check exception:" + e.toString());
        }
        return false;
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Network reads and JSON parsing run off the main thread. Every exit path sends exactly one
     * message to updateHandler, which is what dismisses the progress dialog shown by onClick.
     */
    public final void checkUpdateInBackground() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // This is the first of two reads. The update URL returns another URL, and only
                    // that second address holds the version JSON.
                    String updateVersionUrl = FileUtils.readFromUrl(DownloadHelper.getUpdateUrl());
                    if (TextUtil.isEmpty(updateVersionUrl)) {
                        // update version file content is empty
                        Message message = updateHandler.obtainMessage();
                        message.what = 101;
                        updateHandler.sendMessage(message);
                        return;
                    }

                    String versionJsonContent = FileUtils.readFromUrl(updateVersionUrl);
                    // Content lacking the key used at getJSONArray below is rejected early as
                    // result 101 rather than reaching the parser.
                    if (TextUtil.isEmpty(versionJsonContent) || !versionJsonContent.contains("cysaNo")) {
                        // update version file content format wrong.
                        Message message = updateHandler.obtainMessage();
                        message.what = 101;
                        updateHandler.sendMessage(message);
                        return;
                    }

                    String currentChannel = FileUtils.getChannel(UserSession.getInstance().getAppContext());
                    String latestChannel;
                    String latestVersion;
                    String downPackageName;
                    String packageSize;
                    long appSize;
                    // free space required before offering the download: 30 MB
                    long needSpace = 30 * 1024 * 1024;
                    String downUrl;
                    String name;
                    String versionName;

                    JSONTokener jsonParser = new JSONTokener(versionJsonContent);
                    // The cast assumes the top-level value is an object. An array or string throws
                    // ClassCastException, which the outer catch turns into result 105.
                    JSONObject versionJsonInfo = (JSONObject) jsonParser.nextValue();

                    JSONArray jsonArray = versionJsonInfo.getJSONArray("cysaNo");
                    String downloadDir = DownloadHelper.getDownloadDir();
                    File downloadDirFile = new File(downloadDir);
                    if (!downloadDirFile.exists()) {
                        downloadDirFile.mkdirs();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject channelJsonInfo = (JSONObject) jsonArray.get(i);
                        latestChannel = channelJsonInfo.optString("channel");
                        // Only the entry whose channel equals this build's channel is used. The
                        // loop returns on the first match, so later duplicates for the same
                        // channel are ignored.
                        if (currentChannel.equals(latestChannel)) {
                            Logger.logInfo("UpgradeFormalVersionActivity", " update formal channel  : " + latestChannel);
                            versionName = channelJsonInfo.optString("version");
                            downPackageName = channelJsonInfo.optString("name");
                            // A missing size becomes 0 through optLong. For example, name "app",
                            // version "2.1" and size 12345678 give the base name
                            // "app_2.1_12345678".
                            packageSize = channelJsonInfo.optLong("size")+"";
                            downUrl = channelJsonInfo.optString("url");
                            name = downPackageName + "_"
                                    + versionName + "_"
                                    + packageSize;
                            latestVersion = name;
                            String apkLocalPath = downloadDir + latestVersion + ".apk";
                            File apkFile = new File(apkLocalPath);
                            // The base name comes from server data, so a name or version
                            // containing path segments such as "../" is refused here. That refusal
                            // comes before any file check or download.
                            if (!isInsideDir(downloadDir, apkFile)) {
                                // update version file content format wrong.
                                Message message = updateHandler.obtainMessage();
                                message.what = 101;
                                updateHandler.sendMessage(message);
                                return;
                            }
                            // An existing file alone does not prove a complete download. The saved
                            // download id's status decides between offering a new download (102),
                            // reporting it still in progress (103), or installing it (104).
                            if (apkFile.exists()) {
                                Logger.logInfo("UpgradeFormalVersionActivity", " update self apkFile.exists");
                                long localDownId = PreferenceStore.getLong2("upgrade_formal_version_download_id", UpgradeFormalVersionActivity.this);
                                if (localDownId > 0) {
                                    int status = getDownloadStatus(UpgradeFormalVersionActivity.this, localDownId);
                                    // Paused or failed downloads (including ids the manager no
                                    // longer knows) fall into this branch. They are offered again,
                                    // after the same space check as a first download.
                                    if (status != DownloadManager.STATUS_PENDING
                                            && status != DownloadManager.STATUS_RUNNING
                                            && status != DownloadManager.STATUS_SUCCESSFUL) {
                                        appSize = FileUtils.getAvailableSpace(UserSession.getInstance().getAppContext());
                                        // Available space must be strictly greater than 30 MB.
                                        // Exactly 31,457,280 free bytes gives result 105.
                                        if (appSize > needSpace) {
                                            Message message = updateHandler.obtainMessage();
                                            message.what = 102;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("filePath", apkLocalPath);
                                            bundle.putString("fileName", latestVersion);
                                            bundle.putString("downLoadUrl", downUrl);
                                            message.setData(bundle);
                                            updateHandler.sendMessage(message);
                                        } else {
                                            updateHandler.sendEmptyMessage(105);
                                        }
                                        return;
                                    }
                                    Logger.logInfo("UpgradeFormalVersionActivity", " update self localDownId status" + status);
                                    Message message = updateHandler.obtainMessage();
                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        message.what = 104;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("fileName", latestVersion);
                                        message.setData(bundle);
                                    } else {
                                        message.what = 103;
                                    }
                                    updateHandler.sendMessage(message);
                                    return;
                                }
                            }

                            // This is reached when no file exists yet, or when a file exists but
                            // no positive download id was saved.
                            appSize = FileUtils.getAvailableSpace(UserSession.getInstance().getAppContext());
                            if (appSize > needSpace) {
                                Message message = updateHandler.obtainMessage();
                                message.what = 102;
                                Bundle bundle = new Bundle();
                                bundle.putString("filePath", apkLocalPath);
                                bundle.putString("fileName", latestVersion);
                                bundle.putString("downLoadUrl", downUrl);
                                message.setData(bundle);
                                updateHandler.sendMessage(message);
                            } else {
                                Message message = updateHandler.obtainMessage();
                                message.what = 105;
                                updateHandler.sendMessage(message);
                            }
                            return;
                        }

                        // This runs only when the last entry also failed to match, because a match
                        // returns earlier. Result 101 is therefore sent once, when no entry has
                        // this channel.
                        if (i == jsonArray.length() - 1) {
                            Message message = updateHandler.obtainMessage();
                            message.what = 101;
                            updateHandler.sendMessage(message);
                        }
                    }
                    // An empty array never enters the loop, so it needs its own 101 here.
                    if (jsonArray.length() == 0) {
                        Message message = updateHandler.obtainMessage();
                        message.what = 101;
                        updateHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    Logger.logInfo("UpgradeFormalVersionActivity", "exception:" + e.toString());
                    Message message = updateHandler.obtainMessage();
                    message.what = 105;
                    updateHandler.sendMessage(message);
                }
            }
        };
        thread.start();
    }

    /**
     * Starting an intent that no activity handles would throw ActivityNotFoundException. When no
     * store app resolves the market URI, the choice does nothing.
     */
    public final void openMarket() {
        Intent marketIntent = buildMarketIntent(this);
        if (!isIntentUnhandled(this, marketIntent)) {
            startActivity(marketIntent);
        }
    }

    public boolean isIntentUnhandled(Context mContext, Intent mIntent) {
        final PackageManager mPackageManager = mContext.getPackageManager();

        final List<ResolveInfo> list = mPackageManager.queryIntentActivities(mIntent, PackageManager.GET_INTENT_FILTERS);
        // A null or empty resolution list means nothing on the device can handle the intent.
        return list == null || list.size() <= 0;
    }

    public Intent buildMarketIntent(Context context) {
        Uri uri = Uri.parse("market://details?id=" + "ws.cysano.exim");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    public final void initViews() {
        upgradeButton = (Button) findViewById(R.id.btn_upgrade_version);
        upgradeButton.setOnClickListener(this);

        progressDialog = new LoadingDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        // ClickDebounce stays set until updateHandler calls resetButton. Rapid repeat taps cannot
        // start several check threads.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.btn_upgrade_version:
                AnalyticsReporter.trackFirstInstall(this, "download_upgrade_ga", "Vault Upgrade", "download_upgrade", null);
                showProgressDialog();
                checkUpdateInBackground();
                break;

            // The back control comes from the common title layout that setCommonTitle sets up;
            // tapping it simply closes the activity.
            case R.id.common_title_back_rl:
                finish();
        }
    }

    public final void openManageApplications() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        // The intent names the system Settings component explicitly. The user reaches it from the
        // download-manager prompt.
        intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
        startActivity(intent);
    }

    public final void showProgressDialog() {
        // Both dialog helpers are no-ops once the activity is finishing, which keeps them from
        // touching a window that is going away.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    public final void showEnableDownloadManagerDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.main_system_tip);
        dialog.setMessage(R.string.upgrade_turn_on_download_manager);
        dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManageApplicationsOf(UpgradeFormalVersionActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * Only codes 101, 103 and 105 set a message. Any other code shows the title and OK button with
     * no message text.
     */
    public final void showStatusDialog(int statusCode) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        switch (statusCode) {
            case 101:
                dialog.setMessage(R.string.upgrade_time_out);
                break;
            case 103:
                dialog.setMessage(R.string.upgrade_download_ing);
                break;
            case 105:
                dialog.setMessage(R.string.upgrade_download_error);
                break;
        }
        // A null listener means OK only closes the dialog without any further action.
        dialog.setSingleButton(R.string.ok, null);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
