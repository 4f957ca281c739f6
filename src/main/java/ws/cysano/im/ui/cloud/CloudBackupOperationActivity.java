/*
 * Runs the cloud backup screen. It binds to CMCoreService through its local binder, hands the
 * service mHandler, and redraws one of four view states (start, preparing, uploading with a
 * pause/resume icon, completed) from the service's backupState and from the messages posted to
 * mHandler. Click handlers read backupState to start, pause, resume or cancel the backup, and
 * pause and cancel also stop the S3 storage upload. partNo and uploadedSize carry progress between
 * messages, and the userSession flags written here are shared with the rest of the app. mService
 * stays null until onServiceConnected runs, so every path that uses it has to expect null.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.cloud.quota.BackupUtils;
import app.message.restore.BlockItem;
import app.message.restore.SyncEntry;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.ui.dialog.MessageDialog;
import app.backup.notify.BackupNotifier;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudBackupOperationActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG4 = "CloudBackupOperationActivity";
    /**
     * Taken from the Jucore singleton in initData; onDestroy unregisters the instance callback
     * through mJucore_op.
     */
    public IClientInstance clientInstance_op;
    public ServiceConnection mConnection;
    public Intent mIntent;
    /**
     * Null until onServiceConnected, and not cleared on disconnect or destroy; the handler, the
     * click code and onBackPressed all check it or run only after binding.
     */
    public CMCoreService mService;
    public Jucore mJucore_op;
    public String cloudAccount_op;
    /**
     * Registered with mHandler and Jucore in onResume, so the core instance's callbacks reach the
     * same handler as the service's messages.
     */
    public ClientInstCallback mCallback;
    public CMCoreService.LocalBinder binder;
    public UserSession userSession;

    /* views variable */
    public RelativeLayout titleBackgroundRLt;
    public TextView titleBackgroundTxt;
    public RelativeLayout startOneBackgroundRLt;
    public RelativeLayout uploadBackgroundRLt;
    public TextView backupBackgroundTxt;
    public TextView backBackgroundTxt;
    public TextView backupTitleBackgroundTxt;
    public TextView backupExplainTxt;
    public ProgressBar prepareProgress;
    public View startListView;
    public RelativeLayout startOneRlt;
    public RelativeLayout startTwoRlt;
    public RelativeLayout startThreeRlt;
    public RelativeLayout startFourRlt;
    public TextView startOneSumTxt;
    public TextView startTwoSumTxt;
    public TextView startThreeSumTxt;
    public TextView startFourSumTxt;
    public TextView durationSizeTxt;
    public ProgressBar startOnePRetryb;
    public ProgressBar startTwoPRetryb;
    public ProgressBar startThreePRetryb;
    public ProgressBar startFourPRetryb;
    public TextView processBackupTxt;
    public TextView processCancelTxt;
    public TextView processSizeTxt;
    public ImageView processPauseTxt;
    public ChatTalkSeekBar seekbar;
    public TextView processSpeedTxt;
    public LoadingDialog progressDialog;

    /**
     * Read from the launch intent. When true, applyServiceState follows backupState even if the
     * service's backupMode is 0, and onDestroy leaves the cancel flag set.
     */
    public boolean fromAlbum;

    /**
     * The KB value and millisecond time of the previous speed sample; updateSpeed measures against
     * them and then replaces them.
     */
    public long lastFinishedSize = 0;
    /**
     * Count of finished 5 MB parts of the current large file, set by 403 messages and
     * refreshProgressFromService and reset to 0 when state 2 arrives.
     */
    public int partNo = 0;
    public long time = 0;
    public final int stepSeven = 7;
    public final int stepEight = 8;
    public final int stepNine = 9;
    public LoadingDialog loadingDialog7 = null;
    /**
     * Set when state 5 arrives; after that the start button closes the screen instead of starting
     * another backup.
     */
    public boolean backupCompleted = false;
    public final int requestCode = 101;
    /**
     * Null when the intent has no "productId" extra; applyProductVisibility then returns without
     * hiding any rows.
     */
    public String productId = "";

    /**
     * Last progress value in KB, written by handleUploadProgress and updateDealtProgress.
     */
    public long uploadedSize = 0;

    /**
     * Registered in registerListeners and unregistered in onDestroy; only intents with the cloud
     * exception action are passed on, as their extras Bundle.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                dispatchCloudActionBundle(extras);
            }
        }
    };

    /**
     * Built with no Looper argument during activity construction, which happens on the main
     * thread, so every case here may touch views directly.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // Any message in this switch that dismisses the dialog also ends the wait that
                // onClick or updateDealtProgress started with showProgressDialog.
                case 313:
                    dismissProgressDialog();
                    break;
                case 601:
                    dismissProgressDialog();
                    showPreparing();
                    // The backup can only start once the service is bound; until then the message
                    // just leaves the preparing view on screen.
                    if (mService == null) {//mService可能为空；
                        return;
                    }
                    mService.startAutoBackup(1);
                    break;
                case 602:
                    ToastUtils.showToast(CloudBackupOperationActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                case 401:
                    bundle = msg.getData();
                    // A null bundle counts as state 0, which skips the flag, and
                    // handleStateBundleInstance then returns at once.
                    int state401 = bundle != null ? bundle.getInt("state") : 0;
                    if (state401 >= 1 && state401 <= 4) {
                        setCancelFlag();
                    }
                    dismissProgressDialog();
                    dismissProgressDialog();
                    handleStateBundleInstance(bundle);
                    break;
                case 402:
                    bundle = msg.getData();
                    dismissProgressDialog();
                    // The service is passed in as it is now; handleUploadProgress itself handles
                    // null and resets the speed text.
                    handleUploadProgress(mService, bundle);
                    break;
                case 403:
                    bundle = msg.getData();
                    dismissProgressDialog();
                    // The bundle must be non-null here, because updatePartNo reads it without
                    // checking.
                    updatePartNo(mService, bundle);
                    break;
                default:
                    break;
            }
        }
    };

    public static String getTag2() {
        return TAG4;
    }

    /**
     * instantiates the variable mConnection
     */
    public final void initServiceConnection() {
        mIntent = new Intent(this, CMCoreService.class);
        Uri data = Uri.parse("CloudOperationClass");
        mIntent.setData(data);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName classname,
                                           IBinder servicebinder) {
                // Only a LocalBinder, which comes from the service in this process, is accepted.
                // An mService that is already set is kept, and then the handler is attached and
                // the screen is brought in line with the service's current state.
                if (servicebinder instanceof CMCoreService.LocalBinder) {
                    binder = (CMCoreService.LocalBinder) servicebinder;
                    if (mService == null) {
                        mService = binder.getService();
                    }
                    mService.setClientHandler(mHandler);
                    applyServiceState(mService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logs; mService still points at the old service after this.
                Logger.logInfo(getTag2(), "service connection disconnected");
            }

        };

    }


    /**
     * Called for states 1 to 4; clearCancelFlag resets the same field once the backup completes or
     * the screen is destroyed.
     */
    public final void setCancelFlag() {
        userSession.isWifiOnly = true;
    }

    /**
     * duration and size come from the state 5 bundle's "sumTime" and "sumSize" and are formatted
     * together by BackupUtils.
     */
    public final void showCompletedState(long duration, long size) {
        startOneBackgroundRLt.setVisibility(View.VISIBLE);
        startListView.setVisibility(View.VISIBLE);
        uploadBackgroundRLt.setVisibility(View.GONE);
        backBackgroundTxt.setVisibility(View.VISIBLE);
        prepareProgress.setVisibility(View.GONE);
        enableBackButton();
        backupTitleBackgroundTxt.setText(R.string.Key_6285_backup_completed_up);
        backupTitleBackgroundTxt.setTextColor(getResources().getColor(
                R.color.color_5dc68f));
        backupBackgroundTxt.setVisibility(View.GONE);
        showAllStatesDone();

        durationSizeTxt.setVisibility(View.VISIBLE);

        durationSizeTxt.setText(BackupUtils
                .formatDurationAndSize(this, duration, size));
    }

    /**
     * handleUploadProgress multiplies this number by 5 MB to add the finished parts to the current
     * upload count.
     */
    public final void updatePartNo(CMCoreService mService, Bundle bundle) {
        partNo = bundle.getInt("partNo");
    }

    /**
     * true shows the done view and hides the spinner; false does the opposite.
     */
    public final void toggleViews(View pb, View ok, boolean toggle) {
        if (toggle) {
            ok.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        } else {
            ok.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Has to run after bindViews, because it sets the seek bar's maximum and may hide the category
     * rows. A maximum of 100 matches the percentage that updateProgress computes.
     */
    public final void initData() {
        Intent intent = getIntent();
        productId = intent.getStringExtra("productId");
        userSession = UserSession.getInstance();
        seekbar.setMax(100);

        mJucore_op = Jucore.getInstance();
        clientInstance_op = mJucore_op.getClientInstance();

        mCallback = new ClientInstCallback(this);
        cloudAccount_op = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        loadingDialog7 = new LoadingDialog(this);

        applyProductVisibility(productId);


        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
    }


    /**
     * Two checks run in sequence: first the saved uploadState setting, then the service state.
     * Both can apply and redraw the same views. When backupMode is 0 and the screen was not opened
     * from the album, the switch is skipped and the layout stays as inflated.
     */
    public final void applyServiceState(CMCoreService mService) {
        int currentState = SettingTable.getIntSetting(PreferenceStore.uploadState, this);
        // 6: upload paused
        if (6 == currentState) {
            showUploading();
            showUploadingIcon();
            refreshProgressFromService(mService);
        }

        if (mService.backupMode != 0 || fromAlbum) {
            // States 2, 3 and 4 all show the running upload with the pause icon, 6 shows the
            // paused icon, and 0, 5 and 7 return to the start view; states 1 to 4 also set the
            // cancel flag.
            switch (this.mService.backupState) {
                case 1:
                    setCancelFlag();
                    showPreparing();

                    break;
                case 2:
                    setCancelFlag();
                    showUploading();
                    showPauseButton();
                    refreshProgressFromService(mService);

                    break;
                case 3:
                case 4:
                    setCancelFlag();
                    showUploading();
                    showPauseButton();
                    refreshProgressFromService(mService);
                    break;
                case 6:
                    showUploading();
                    showUploadingIcon();
                    refreshProgressFromService(mService);
                    break;
                case 0:
                case 5:
                case 7:
                    showStartState();
                    break;
                default:
                    break;
            }

        }
    }

    public final void resetSpeedText() {
        processSpeedTxt.setText("0KB/S");
    }

    /**
     * Rebuilds the bar from the service counters when the screen attaches to an upload already
     * under way. Example: a 20 MB message file at partIndex 2 gives an offset of 2 × 5242880 =
     * 10485760; with a dealtSize of 1048576 the bar gets (1048576 + 10485760) / 1024 = 11264 KB
     * out of totalSize / 1024.
     */
    public final void refreshProgressFromService(CMCoreService mService) {
        UserSession session = userSession;

        // With no block at the selected index, or a file under 10 MB, the offset stays 0 and only
        // dealtSize counts.
        BlockItem item = session.callHistory.getBlock(session.selectedIndex);

        long offsetSize = 0;
        if (item != null) {
            SyncEntry bm = item.message;
            // files of 10 MB and more are uploaded in parts of 5 MB
            if (bm != null && bm.fileSize >= 10485760L) {
                partNo = bm.partIndex;
                // partNo is widened to long before the multiply, so large part counts do not
                // overflow int.
                offsetSize = 0L + partNo * 5242880L;
            }
        }

        updateProgress((mService.dealtSize + offsetSize) / 1024, mService.totalSize / 1024);
    }


    /**
     * The button becomes the start button again (start text, centred, 10 dp by 5 dp padding), and
     * the explanation text replaces the category list.
     */
    public final void showStartState() {
        backupExplainTxt.setVisibility(View.VISIBLE);
        uploadBackgroundRLt.setVisibility(View.GONE);
        startOneBackgroundRLt.setVisibility(View.VISIBLE);
        startListView.setVisibility(View.GONE);
        backBackgroundTxt.setVisibility(View.VISIBLE);
        prepareProgress.setVisibility(View.GONE);

        backupBackgroundTxt.setVisibility(View.VISIBLE);
        enableBackButton();
        backupTitleBackgroundTxt.setText(R.string.Key_6233_backup);

        backupBackgroundTxt.setBackgroundResource(R.drawable.btn_invite_friend_add_bg);
        backupBackgroundTxt.setText(R.string.Key_6267_start);

        backupBackgroundTxt.setGravity(Gravity.CENTER);//居中显示；
        backupBackgroundTxt.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
    }

    /**
     * Stops the title back row from taking clicks while data is being prepared; the hardware back
     * key still goes through onBackPressed.
     */
    public final void disableBackButton() {
        titleBackgroundRLt.setClickable(false);
        titleBackgroundTxt.setBackgroundResource(R.drawable.bt_back_new_on);
    }

    public final void enableBackButton() {
        titleBackgroundRLt.setClickable(true);
        titleBackgroundTxt.setBackgroundResource(R.drawable.cysano_back_btn);
    }

    public final void showUploadingIcon() {
        processPauseTxt.setBackgroundResource(R.drawable.icon_process_ing_selector);
        enableBackButton();
    }

    public final void showUploading() {
        startOneBackgroundRLt.setVisibility(View.GONE);
        startListView.setVisibility(View.GONE);
        uploadBackgroundRLt.setVisibility(View.VISIBLE);
        processBackupTxt.setText(R.string.Key_6279_uploading);
        enableBackButton();
    }

    /**
     * update sum size and upload progress
     */

    public final void updateProgress(long completedSize, long sumSize) {
        if (sumSize <= 0) {
            return;
        }

        int progress = (int) (completedSize * 100 / sumSize);


        seekbar.setProgress(progress);

        String sizeRatio = BackupUtils.formatSizeRatio(this, completedSize,
                sumSize);
        processSizeTxt.setText(sizeRatio);
    }

    /**
     * Once finished reaches sum, the text resets and the previous sample is left untouched.
     * Otherwise the KB gained since the last sample and the milliseconds elapsed go to
     * BackupUtils. Example: 1000 KB, then 1500 KB one second later, passes 500 and 1000.
     */
    public final void updateSpeed(long finished, long sum) {
        if (finished >= sum) {
            resetSpeedText();
            return;
        } else {
            processSpeedTxt.setVisibility(View.VISIBLE);
            long currentTime = System.currentTimeMillis();

            String speed = BackupUtils.getTransferSpeedText(this, finished
                    - lastFinishedSize, currentTime - time);

            processSpeedTxt.setText(speed);

            lastFinishedSize = finished;
            time = currentTime;
        }
    }

    /**
     * Hides the start button and disables the title back row. The back row stays disabled until a
     * start, uploading or completed view re-enables it.
     */
    public final void showPreparing() {
        uploadBackgroundRLt.setVisibility(View.GONE);
        backupExplainTxt.setVisibility(View.GONE);
        startListView.setVisibility(View.VISIBLE);
        backBackgroundTxt.setVisibility(View.VISIBLE);
        prepareProgress.setVisibility(View.VISIBLE);
        backupBackgroundTxt.setVisibility(View.GONE);
        disableBackButton();
        backupTitleBackgroundTxt.setText(R.string.Key_6265_preparing_data);
        backupBackgroundTxt.setBackgroundResource(R.drawable.year_package_recommend);
        backupBackgroundTxt.setGravity(Gravity.CENTER);//居中显示；
        backupBackgroundTxt.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
    }

    public final void showPauseButton() {
        processPauseTxt.setBackgroundResource(R.drawable.icon_process_pause_selector);
        enableBackButton();
    }

    /**
     * The local uploadedSize shadows the field, and the KB value is copied to the field before
     * drawing. When the dealt amount equals the total, the progress dialog opens and waits for a
     * later message to dismiss it.
     */
    public final void updateDealtProgress(Bundle bundle) {
        long uploadedSize = bundle.getLong("dealtSize");
        long sum = bundle.getLong("sumSize");

        uploadedSize = uploadedSize / 1024;
        sum = sum / 1024;

        this.uploadedSize = uploadedSize;
        updateProgress(uploadedSize, sum);
        if (uploadedSize == sum) {
            showProgressDialog();
        }
    }

    /**
     * State 1 updates the category rows by module, 2 starts a fresh upload count with partNo 0, 6
     * shows the paused icon, and 5 shows the completed summary. Other values are ignored.
     */
    public final void handleStateBundleInstance(Bundle bundle) {
        int instanceState;

        if (bundle == null) {
            return;
        }

        instanceState = bundle.getInt("state");
        switch (instanceState) {
            case 0:
                showStartState();
                break;
            case 1:
                int module = bundle.getInt("module");
                handleModule(module);
                break;
            case 2:
                partNo = 0;
                showUploading();
                showPauseButton();
                updateDealtProgress(bundle);
                break;
            case 6:
                showUploading();
                showUploadingIcon();
                break;
            case 5:
                dismissProgressDialog();
                backupCompleted = true;

                long sumTime = bundle.getLong("sumTime");
                long sumSize = bundle.getLong("sumSize");
                showCompletedState(sumTime, sumSize);


                // Done only after the summary is drawn, so the completed view keeps the totals
                // taken from this bundle.
                mService.resetBackupProgress(true);

                // Also sends the screen back through resetLockTimer, as clearCancelFlag does.
                clearCancelFlag();
                break;
            default:
                break;
        }
    }

    /**
     * An empty or null id leaves every row visible. Any other id except
     * "CM_AND_IAP_STANDARD_VAULT" hides rows two, three and four, leaving only the basic info row.
     * Rows are only ever hidden here, never shown again.
     */
    public final void applyProductVisibility(String productId) {
        if (TextUtil.isEmpty(productId)) {
            return;
        }
        if (!productId.equals("CM_AND_IAP_STANDARD_VAULT") && !productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
            startThreeRlt.setVisibility(View.GONE);
            startFourRlt.setVisibility(View.GONE);
        }
        if (!productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
            startTwoRlt.setVisibility(View.GONE);
        }
    }

    /**
     * The module number chooses how many rows show as done. Modules 1 to 6 and 9 mark the first
     * three done with the fourth spinning, 7 marks the first done with the second spinning, 8
     * shows the first spinning, and 10 marks two done with the third spinning. Visibility is
     * applied again first each time.
     */
    public final void handleModule(int module) {
        switch (module) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                applyProductVisibility(this.productId);
                showAllStatesPending();
                break;
            case 7:
                applyProductVisibility(this.productId);
                showBaseInfoPending();
                break;
            case 8:
                applyProductVisibility(this.productId);
                showBasicInfoOnly();
                break;
            case 10:
                applyProductVisibility(this.productId);
                showBaseInfoDone();
                break;
            default:
                break;
        }
    }


    /**
     * The three action views send clicks to onClick; the receiver registered here must be
     * unregistered before the activity is gone, which onDestroy does.
     */
    public final void registerListeners() {
        backupBackgroundTxt.setOnClickListener(this);
        processPauseTxt.setOnClickListener(this);
        processCancelTxt.setOnClickListener(this);
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        registerReceiver(this.receiver, filter);
    }

    /**
     * The showing and isFinishing checks make repeat calls harmless and keep the dialog from being
     * touched on a window that is closing.
     */
    public final void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()
                && !this.isFinishing()) {
            this.progressDialog.dismiss();
        }
    }

    public final void showProgressDialog() {
        if (this.progressDialog != null && (!this.progressDialog.isShowing()) && (!this.isFinishing())) {
            this.progressDialog.show();
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current screen; the views use 10 and 5
     * dp of padding.
     */
    public final int dpToPx(int compoundDrawablePadding) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                compoundDrawablePadding, getResources().getDisplayMetrics());
    }

    public final void clearCancelFlag() {
        userSession.isWifiOnly = false;
        resetLockTimer();
    }


    /**
     * Binds through the application context, so the unbind must also use that context.
     * BIND_AUTO_CREATE starts the service if it is not running.
     */
    public final void bindBackupService() {
        if (mIntent != null && mConnection != null) {
            getApplicationContext().bindService(mIntent, mConnection,
                    BIND_AUTO_CREATE);
        }
    }

    /**
     * Android throws IllegalArgumentException when it is asked to unbind a connection that is not
     * bound. Here mConnection is only non-null after initServiceConnection, which onCreate follows
     * with the bind.
     */
    public final void unbindBackupService() {
        if (mConnection != null) {
            getApplicationContext().unbindService(mConnection);
        }
    }


    /**
     * Must run before anything that touches a view field. The progress dialog is made
     * non-cancelable, so only code can close it.
     */
    public final void bindViews() {
        titleBackgroundRLt = (RelativeLayout) findViewById(R.id.common_title_back_rl);
        titleBackgroundTxt = (TextView) findViewById(R.id.common_title_back_tv);
        startOneBackgroundRLt = (RelativeLayout) findViewById(R.id.backup_start_rl);
        uploadBackgroundRLt = (RelativeLayout) findViewById(R.id.upload_rl);
        backBackgroundTxt = (TextView) findViewById(R.id.backup_imageview);
        backupBackgroundTxt = (TextView) findViewById(R.id.backup_tv);
        backupTitleBackgroundTxt = (TextView) findViewById(R.id.backup_textview);
        backupExplainTxt = (TextView) findViewById(R.id.backup_explain_tv);
        prepareProgress = (ProgressBar) findViewById(R.id.backup_prepare_data_pb);
        startListView = findViewById(R.id.backup_item_list);
        startOneRlt = (RelativeLayout) findViewById(R.id.basic_info_rl);
        startTwoRlt = (RelativeLayout) findViewById(R.id.note_pm_diary_rl);
        startThreeRlt = (RelativeLayout) findViewById(R.id.attachment_rl);
        startFourRlt = (RelativeLayout) findViewById(R.id.vault_rl);

        startOneSumTxt = (TextView) findViewById(R.id.basic_info_state_ok);
        startTwoSumTxt = (TextView) findViewById(R.id.note_pm_diary_state_ok);
        startThreeSumTxt = (TextView) findViewById(R.id.attachment_state_ok);
        startFourSumTxt = (TextView) findViewById(R.id.vault_state_ok);

        durationSizeTxt = (TextView) findViewById(R.id.duration_size_tv);
        startOnePRetryb = (ProgressBar) findViewById(R.id.basic_info_state_pb);
        startTwoPRetryb = (ProgressBar) findViewById(R.id.note_pm_diary_state_pb);
        startThreePRetryb = (ProgressBar) findViewById(R.id.attachment_state_pb);
        startFourPRetryb = (ProgressBar) findViewById(R.id.vault_state_pb);
        processBackupTxt = (TextView) findViewById(R.id.process_textview);
        processCancelTxt = (TextView) findViewById(R.id.process_cancel);
        processSizeTxt = (TextView) findViewById(R.id.process_size_tv);
        processPauseTxt = (ImageView) findViewById(R.id.process_pause);
        seekbar = (ChatTalkSeekBar) findViewById(R.id.process_progressbar);
        processSpeedTxt = (TextView) findViewById(R.id.process_speed_tv);

        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Does not call super. It finishes for a null service and for states 0, 2 to 7, resetting
     * progress first in state 5. State 1 (preparing) and other values keep the screen open.
     */
    @Override
    public void onBackPressed() {

        if (mService == null) {
            finish();
            return;
        }

        switch (mService.backupState) {
            case 2:
                finish();
                break;
            case 3:
            case 4:
                finish();
                break;
            case 5:
                mService.resetBackupProgress(true);
                finish();
                break;
            case 6:
                finish();
                break;
            case 7:
                finish();
                break;
            case 0:
                finish();
                break;
            default:
                break;
        }

    }


    // codes: 1 leave during backup, 2/5 cancel running upload, 3 low free space,
    // 6 cancel paused upload, 15 not online
    public final void showDialogForCode(int code, String sizeString) {

        // A new dialog is built on each call. Code 15 and code 3 only inform, codes 1, 2, 5 and 6
        // ask before cancelling, and unknown codes show nothing.
        MessageDialog mDialog = new MessageDialog(this);
        switch (code) {
            case 15:
                mDialog.setTitle(R.string.net_error_title2);
                mDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.setOnCancelListener(null);
                mDialog.show();
                break;
            case 1:
                mDialog.setTitle(R.string.Key_6269_cancel_backup_ask);
                mDialog.setMessage(R.string.Key_6270_cancel_backup_ask_content);
                mDialog.setPositiveButton(R.string.Key_6271_leave, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mService != null) {
                            mService.cancelBackup();
                            showStartState();
                        }
                    }
                });
                mDialog.setNegativeButton(R.string.Key_6272_stay, null);
                mDialog.setOnCancelListener(null);
                mDialog.show();
                break;
            case 2:
            case 5:
                mDialog.setTitle(R.string.Key_6269_cancel_backup_ask);
                mDialog.setMessage(R.string.Key_6275_backup_will_cancel);
                mDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsReporter.sendLogEvent(CloudBackupOperationActivity.this, "Cloud Storage", "Cloud_Backup_View_Click_Cancel", null, 0L);
                        // Only code 5, sent after the cancel button has already paused the upload,
                        // marks the session silent and stops the S3 upload before the service
                        // cancels the backup.
                        if (code == 5) {
                            UserSession.getInstance().isSilent = true;
                            mJucore_op.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (mService != null) {
                            mService.cancelBackup();
                            showStartState();
                        }
                    }
                });
                // Saying no resumes the paused upload, unless the session is not online; then the
                // network error dialog opens and the upload stays paused.
                mDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 2: online
                        if (userSession.isSecondaryNumber != 2) {
                            showDialogForCode(15, "");
                            return;
                        }
                        userSession.isSilent = false;
                        showPauseButton();
                        mService.resumeUploadNext();
                    }
                });
                // Dismissing the dialog with back acts the same as saying no.
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (userSession.isSecondaryNumber != 2) {
                            showDialogForCode(15, "");
                            return;
                        }
                        userSession.isSilent = false;
                        showPauseButton();
                        mService.resumeUploadNext();
                    }
                });
                mDialog.show();
                break;
            case 3:
                mDialog.setTitle(R.string.Key_6328_low_free_space);
                // sizeString is the formatted size of the backup folder, put into the low space
                // message.
                mDialog.setMessageText(getString(R.string.Key_6276_device_low_space_when_backup, sizeString));
                mDialog.setSingleButton(R.string.ok, null);
                mDialog.setOnCancelListener(null);
                mDialog.show();
                break;
            case 6:
                mDialog.setTitle(R.string.Key_6269_cancel_backup_ask);
                mDialog.setMessage(R.string.Key_6275_backup_will_cancel);
                mDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsReporter.sendLogEvent(CloudBackupOperationActivity.this, "Cloud Storage", "Cloud_Backup_View_Click_Cancel", null, 0L);
                        if (code == 6) {
                            userSession.isSilent = true;
                            mJucore_op.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (mService != null) {
                            mService.cancelBackup();
                            showStartState();
                        }
                    }
                });
                // For a paused upload, saying no or dismissing the dialog changes nothing, and the
                // upload stays paused.
                mDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                mDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Marks all four category rows done; it is used only by the completed view.
     */
    public final void showAllStatesDone() {
        toggleViews(startOnePRetryb, startOneSumTxt, true);
        toggleViews(startTwoPRetryb, startTwoSumTxt, true);
        toggleViews(startThreePRetryb, startThreeSumTxt, true);
        toggleViews(startFourPRetryb, startFourSumTxt, true);

    }

    public final void showAllStatesPending() {
        toggleViews(startOnePRetryb, startOneSumTxt, true);
        toggleViews(startTwoPRetryb, startTwoSumTxt, true);
        toggleViews(startThreePRetryb, startThreeSumTxt, true);
        toggleViews(startFourPRetryb, startFourSumTxt, false);
    }

    public final void showBaseInfoDone() {
        toggleViews(startOnePRetryb, startOneSumTxt, true);
        toggleViews(startTwoPRetryb, startTwoSumTxt, true);
        toggleViews(startThreePRetryb, startThreeSumTxt, false);

    }

    public final void showBaseInfoPending() {
        toggleViews(startOnePRetryb, startOneSumTxt, true);
        toggleViews(startTwoPRetryb, startTwoSumTxt, false);

    }

    public final void showBasicInfoOnly() {
        toggleViews(startOnePRetryb, startOneSumTxt, false);
    }


    /**
     * Only passes the result on; requestCode 101 is not checked here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                this.onBackPressed();
                break;
            // Starts a backup only from state 0, and only after the online check and the free
            // space check pass. The progress dialog opened here stays up until a handler message
            // dismisses it or the space check fails.
            case R.id.backup_tv:

                Logger.logInfo(TAG4, "click in start backup");

                if (backupCompleted) {
                    finish();
                    return;
                }
                if (mService == null) {//mService可能为空；
                    Logger.logInfo(TAG4, "mService null");
                    return;
                }
                Logger.logInfo(TAG4, "mService.backUpProcessState = " + mService.backupState);
                switch (mService.backupState) {
                    case 0:
                        if (userSession.isSecondaryNumber != 2) {
                            AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "Cloud_Backup_View_Click_Backup_Offline_Alert", null, 0L);
                            showDialogForCode(15, "");
                            Logger.logInfo(TAG4, "not on line");
                            return;
                        }
                        showProgressDialog();
                        // The whole backup root folder is measured, and hasSpaceWithMargin decides
                        // whether the device can take that amount.
                        long countedTotalSize = TelviVexUtil
                                .getFolderSizeByPath(StoragePaths.backupRootPath);
                        if (!BackupUtils.hasSpaceWithMargin(this, countedTotalSize)) {
                            AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "Cloud_Backup_View_Click_Backup_No_Space_Alert", null, 0L);
                            Logger.logInfo(TAG4, "have no free size. dirSize = " + countedTotalSize);
                            String sizeString = BackupUtils.formatSizeDecimal(this, countedTotalSize);
                            showDialogForCode(3, sizeString);
                            dismissProgressDialog();
                            return;
                        }
                        showPreparing();
                        // A second check is needed because the service may have stayed unbound
                        // since the first one.
                        if (mService == null) {//mService可能为空；
                            Logger.logInfo(TAG4, "mService null");
                            return;
                        }
                        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "manual_backup_start", null, 0L);
                        Logger.logInfo(TAG4, "click in BTL_STATUS_NONE");
                        mService.startAutoBackup(1);
                        break;
                    default:
                        break;
                }
                break;

            // For a running upload (states 2 to 4) the upload is paused first, then confirmation
            // dialog 5 asks whether to cancel the backup. A paused upload (state 6) goes straight
            // to dialog 6.
            case R.id.process_cancel:

                if (mService == null) {
                    return;
                }

                switch (mService.backupState) {
                    case 2:
                    case 3:
                    case 4:
                        UserSession.getInstance().isSilent = true;
                        showUploadingIcon();
                        mService.cancelUpload();
                        mJucore_op.getS3StorageInstance().CloudCancelUpload();
                        resetSpeedText();
                        showDialogForCode(5, "");
                        break;
                    case 6:
                        showDialogForCode(6, "");
                        break;
                    default:
                        break;
                }
                break;

            case R.id.process_pause:

                if (mService == null) {
                    return;
                }

                // Taps less than 1000 ms apart on this button are dropped, so one double tap
                // cannot pause and then resume.
                if (ClickDebounce.isFastClickOnButton(1000L, R.id.process_pause)) {
                    return;
                }
                // State 2 pauses by stopping the service upload and the S3 transfer. State 6
                // resumes only when online. In both branches the progress dialog waits for the
                // next service message.
                switch (mService.backupState) {
                    case 2:
                        showProgressDialog();
                        userSession.isSilent = true;
                        showUploadingIcon();
                        Logger.logInfo(TAG4, "pause upload++++++++++");
                        mService.cancelUpload();
                        mJucore_op.getS3StorageInstance().CloudCancelUpload();
                        resetSpeedText();
                        break;
                    case 6:
                        if (userSession.isSecondaryNumber != 2) {
                            showDialogForCode(15, "");
                            return;
                        }
                        showProgressDialog();
                        userSession.isSilent = false;
                        showPauseButton();
                        Logger.logInfo(TAG4, "resume upload+++++++++");
                        mService.resumeUploadNext();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts progress only in state 2; otherwise, or with no service or bundle, it just clears the
     * speed text.
     */
    public void handleUploadProgress(CMCoreService mService, Bundle bundle) {


        if (mService == null || bundle == null) {
            resetSpeedText();
            return;
        }

        if (mService.backupState != 2) {
            resetSpeedText();
            return;
        }

        // "ulnow" holds bytes sent so far in the current part, stored as a double and truncated
        // here.
        long uploadSize = (long) bundle.getDouble("ulnow");

        // finished parts of 5 MB plus the bytes of the current part
        uploadSize += mService.dealtSize + partNo * (5 * 1024 * 1024l);
        uploadSize = uploadSize / 1024;
        this.uploadedSize = uploadSize;
        long sumSize = mService.totalSize / 1024;


        updateProgress(uploadSize, sumSize);

        updateSpeed(uploadSize, sumSize);
    }

    /**
     * The order matters: views are bound before initData and listeners, and the connection is
     * built before the bind that uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_operate);
        setCommonTitle(getString(R.string.Key_6233_backup));

        bindViews();

        initData();

        registerListeners();
        initServiceConnection();
        bindBackupService();
    }


    /**
     * Detaches the handler first so the service stops posting to this screen, then removes the
     * receiver, the binding and the instance callback. A screen opened from the album leaves the
     * cancel flag set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mService != null) {
            mService.setClientHandler(null);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        unbindBackupService();
        mJucore_op.unRegistInstCallback();
        if (!fromAlbum) {
            clearCancelFlag();
        }
    }

    /**
     * Reattaches the handler on every resume. On the first resume mService is usually still null,
     * and onServiceConnected attaches it then.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mService != null) {
            mService.setClientHandler(mHandler);
        }

        mCallback.registHandler(mHandler);
        mJucore_op.registInstCallback(mCallback);
    }


    /**
     * BackupNotifier.notified is true only between onStart and onStop, that is, while this screen
     * is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        BackupNotifier.notified = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        BackupNotifier.notified = false;
    }


    /**
     * Reads the action and substate from the broadcast extras; a missing key reads as 0. Only the
     * local mode with substate 2 or 6 has an effect, opening the progress dialog; other actions
     * are ignored.
     */
    public final void dispatchCloudActionBundle(Bundle intent) {

        if (intent == null) {
            return;
        }

        int action = intent.getInt("cloud_action");
        int substate = intent.getInt("cloud_action_state");
        if (action == StorageConfig.modeLocal) {

            switch (substate) {
                case 2:
                    showProgressDialog();
                    break;
                case 6:
                    showProgressDialog();
                    break;
                default:
                    break;
            }

        } else if (action == StorageConfig.modeCloud) {
            // cloud actions need no change here
        } else if (action == StorageConfig.modeShared) {

        }
    }

}
