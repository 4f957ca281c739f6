/*
 * Drives the screen that restores an account's data from cloud storage, acting as a view layer
 * over a bound CMCoreService that owns the restore state and the download. onCreate finds views,
 * sets up core objects and listeners, and binds the service; once connected, the activity hands
 * the service its Handler and redraws from the service's restoreState. The service and the client
 * callback then post numbered messages that the Handler turns into view switches, progress and
 * speed updates, and dialogs. Taps on start, pause/resume and cancel read the same restoreState to
 * decide which service call or confirmation dialog applies.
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
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.backup.db.BackupTaskDao;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.cloud.quota.BackupUtils;
import app.message.restore.CloudMsgRecord;
import app.config2.StorageConfig;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.locale.DialogUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudRestoreOperationActivity extends BaseActivity implements View.OnClickListener {
    // ui
    public RelativeLayout commonTitleBackRl, restoreStartRl, downloadRl;
    /**
     * Each status row pairs a ProgressBar (…StatePb) with a TextView (…StateOk); switchVisibility
     * shows exactly one of each pair.
     */
    public TextView commonTitleBackTv, restoreImageView, restoreTv, restoreTextView, processTextView, processCancel,
            processSizeTv, processSpeedTv, basicInfoStateOk, noteDiaryStateOk, attachmentStateOk, vaultStateOk,
            durationSizeTv;
    public ProgressBar restorePrepareDataPb, basicInfoStatePb, noteDiaryStatePb, attachmentStatePb, vaultStatePb;
    public LinearLayout backupHistoryLl, basicInforLl, textInVaultLl, attachmentLl, mediaInVaultLl;
    public TextView basicInforBackupTime, textInVaultBackupTime, attachmentBackupTime, mediaInVaultBackupTime;
    public ImageView processPause;
    public ChatTalkSeekBar seekBar;
    public View restoreItemList;
    /**
     * Previous speed sample, in KB and epoch milliseconds; updateSpeed reads both to compute the
     * delta and then overwrites them.
     */
    public long lastProcessedSize = 0, lastSpeedTime = 0;
    /**
     * Set only by state 6 in handleRestoreStateBundle; once true, tapping restore_tv finishes the
     * activity instead of starting a restore.
     */
    public boolean restoreCompleted = false;//whether restore from cloud is finished;false:not finished yet;true:finished;
    // some constants
    public static String TAG7 = "CloudRestoreOperationActivity";
    /**
     * Request code used when the forgot-password link opens ReSetSuperPasswordFirstActivity for a
     * result.
     */
    private static final int PASSWORD_REGISTER_REQUEST_CODE = 2;
    public final int TWO_BUTTON_DIALOG = 7;
    public final int ONE_BUTTON_DIALOG = 8;
    public final int RESTORE_STATE_DONE = 9;
    /**
     * Dialog type codes passed to showStateDialog; they are matched only against each other in
     * that switch.
     */
    private static final int DIALOG_CONFIRM_RESTORE = 9;
    private static final int SHOW_RESTORE_COMPLETE_DIALOG = 17;
    private static final int NET_ERROR_CAN_NOT_PAUSE = 10;
    private static final int DIALOG_CONFIRM_PASSWORD = 16;
    private static final int DIALOG_CANCEL_RESTORE = 13;
    private static final int DIALOG_CANCEL = 12;
    private static final int NET_ERROR_20S = 15;
    // cloud module
    public Intent serviceIntent;
    public ServiceConnection serviceConnection;
    public CMCoreService cloudService;
    public CMCoreService.LocalBinder cloudBinder;
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Shared UserSession singleton; this class reads its isSecondaryNumber as a gate before
     * starting or resuming and writes isAutoLogin when pausing, cancelling or resuming.
     */
    public UserSession restoreState;

    /**
     * Created in initCoreComponents, so showProgressDialog and dismissProgressDialog do nothing
     * before that point because of their null checks.
     */
    public LoadingDialog progressDialog = null;
    public String userAccount;
    public ClientInstCallback clientCallback;

    /**
     * update views by the restore state of the service
     */
    public final void updateViewByServiceState(CMCoreService service) {
        // 4: downloading, 5: restoring, 8: download paused
        switch (cloudService.restoreState) {
            // States 0, 6 and 9 all fall back to the idle start screen; states 1 to 3 also show
            // the loading dialog, which stays up until a handler message dismisses it.
            case 0:
            case 6:
            case 9:
                showRestoreStartView();
                break;
            case 1:
            case 2:
            case 3:
                showRestoreStartView();
                showProgressDialog();
                break;
            case 4:
                showDownloadingView();
                showPausedView();
                // Sizes are converted from bytes to KB before the percent is computed, e.g.
                // dealtSize 1,048,576 and totalSize 4,194,304 become 1024 and 4096 KB, giving 25%.
                this.restoreCachedProgress(service.dealtSize / 1024, service.totalSize / 1024);
                break;
            case 5:
                showRestoringView();
                resetBasicState();
                break;
            case 8:
                showDownloadingView();
                showProcessingIcon();
                this.restoreCachedProgress(service.dealtSize / 1024, service.totalSize / 1024);
                break;
            default:
        }
    }

    /**
     * show the progress saved on destroy, else compute it from the sizes
     */
    public final void restoreCachedProgress(long dealtSize, long sumSize) {
        // A total under 1024 bytes becomes 0 KB here, so this guard skips drawing rather than
        // dividing by zero.
        if (sumSize <= 0) {
            return;
        }
        // Prefers the percent and text that saveProgressState stored in BackupUtils on the last
        // destroy; these static fields are written only there, so a non-zero saved value wins over
        // the freshly computed ratio.
        if (!TextUtil.isEmpty(BackupUtils.lastMessage) && BackupUtils.state != 0) {
            seekBar.setProgress(BackupUtils.state);
            processSizeTv.setText(BackupUtils.lastMessage);
        } else {
            // Integer percent, e.g. 512 of 2048 KB gives 51200 / 2048 = 25.
            int state = (int) ((100 * dealtSize) / sumSize);
            seekBar.setProgress(state);
            processSizeTv.setText(BackupUtils.formatSizeRatio(this, dealtSize, sumSize));
        }
    }

    /**
     * show Restore start view
     */
    public final void showRestoreStartView() {
        enableBackButton();
        downloadRl.setVisibility(View.GONE);
        restoreStartRl.setVisibility(View.VISIBLE);
        restoreItemList.setVisibility(View.GONE);
        restoreImageView.setVisibility(View.VISIBLE);
        restorePrepareDataPb.setVisibility(View.GONE);
        restoreTextView.setText(R.string.Key_6236_restore);
        restoreTv.setVisibility(View.VISIBLE);
        restoreTv.setText(R.string.Key_6267_start);
        restoreTv.setBackgroundResource(R.drawable.btn_invite_friend_add_bg);
        restoreTv.setGravity(Gravity.CENTER);
        // Converted through dpToPx so the button keeps the same physical padding on every screen
        // density.
        int dp5 = dpToPx(5);
        int dp10 = dpToPx(10);
        restoreTv.setPadding(dp10, dp5, dp10, dp5);
        // Runs last so the backup history row is shown or hidden from the stored task record
        // rather than left as the other views set it.
        updateBackupTime();
    }

    /**
     * Swaps the start panel for the download panel; the back button stays enabled because leaving
     * during a download only finishes the activity.
     */
    public final void showDownloadingView() {
        enableBackButton();
        restoreStartRl.setVisibility(View.GONE);
        restoreItemList.setVisibility(View.GONE);
        downloadRl.setVisibility(View.VISIBLE);
        processTextView.setText(R.string.Key_6288_restore_downloading);
        backupHistoryLl.setVisibility(View.GONE);
    }

    /**
     * In state 8 this icon is shown, and a tap on it resumes the download through
     * downloadNextFile.
     */
    public final void showProcessingIcon() {
        processPause.setBackgroundResource(R.drawable.icon_process_ing_selector);
        backupHistoryLl.setVisibility(View.GONE);
    }

    /**
     * In state 4 this icon is shown, and a tap on it cancels the current download.
     */
    public final void showPausedView() {
        processPause.setBackgroundResource(R.drawable.icon_process_pause_selector);
        backupHistoryLl.setVisibility(View.GONE);
    }

    public final void clearSpeedText() {
        processSpeedTv.setText("0KB/S");
    }

    public final void enableBackButton() {
        commonTitleBackRl.setClickable(true);
        commonTitleBackTv.setBackgroundResource(R.drawable.cysano_back_btn);
    }

    public final void disableBackButton() {
        commonTitleBackRl.setClickable(false);
        commonTitleBackTv.setBackgroundResource(R.drawable.bt_back_new_on);
    }

    /**
     * show dialog
     *
     * @param type dialog type
     */
    public final void showStateDialog(int type, long arg) {
        // Shared dialog for most cases; the password case builds its own dialog, and the arg
        // parameter is not read in any case.
        MessageDialog dialog = new MessageDialog(this);
        switch (type) {
            case DIALOG_CONFIRM_RESTORE:
                dialog.setTitle(R.string.password_confirm);
                dialog.setMessage(R.string.Key_6287_restore_make_sure);
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cloudService != null) {
                            AnalyticsReporter.sendLogEvent(CloudRestoreOperationActivity.this, "Cloud Storage",
                                    "Cloud_Restore_View_Click_Confirm_Restore", null, 0);
                            // Confirming begins the actual transfer with the first file; the
                            // service reports progress back through handler messages 501 and 502.
                            cloudService.downloadFirstFile();
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (cloudService != null) {
                            AnalyticsReporter
                                    .sendLogEvent(CloudRestoreOperationActivity.this, "Cloud Storage",
                                            "Cloud_Restore_View_Click_Cancel", null, 0);
                            // The storage-level download is cancelled before the service stops the
                            // restore, and then the screen returns to the idle start view.
                            jucore.getS3StorageInstance().CloudCancelDownload();
                            cloudService.stopRestore();
                            showRestoreStartView();
                        }
                    }
                });
                dialog.setOnCancelListener(null);
                dialog.show();
                break;
            case NET_ERROR_20S:
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.Key_6280_poor_network_when_backup);
                dialog.setSingleButton(R.string.ok, null);
                dialog.setOnCancelListener(null);
                dialog.show();
                break;
            case NET_ERROR_CAN_NOT_PAUSE:
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6293_restore_can_not_cancel);
                dialog.setSingleButton(R.string.ok, null);
                dialog.setOnCancelListener(null);
                dialog.show();
                break;
            case DIALOG_CONFIRM_PASSWORD:
                // A separate dialog is used because this case needs a password field, a clickable
                // link and a non-cancelable window.
                final MessageDialog confirmDialog = new MessageDialog(this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    confirmDialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    confirmDialog.setLinkMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    confirmDialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    confirmDialog.setLinkMessage(getString(R.string.Key_5216_forget_master_password));
                }
                final EditText passwordText = confirmDialog.showPasswordEdit();
                // Tapping the link text leaves for the password reset flow and closes this dialog;
                // verification is not attempted.
                confirmDialog.messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CloudRestoreOperationActivity.this,
                                ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        startActivityForResult(intent, PASSWORD_REGISTER_REQUEST_CODE);
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setCancelable(false);
                confirmDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordText.getText().toString();
                        // Empty input neither verifies nor dismisses; the showing flag is cleared
                        // through DialogUtil instead.
                        if (!TextUtil.isEmpty(password)) {
                            // The loading dialog covers the wait for the verification result,
                            // which arrives through the registered client callback.
                            progressDialog.show();
                            verifyPassword(password);
                            DialogUtil.forceDismiss(confirmDialog);
                        } else {
                            DialogUtil.clearShowingFlag(confirmDialog);
                        }
                    }
                });
                confirmDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtil.forceDismiss(confirmDialog);
                    }
                });
                confirmDialog.show();
                break;
            case DIALOG_CANCEL:
                dialog.setTitle(R.string.Key_6291_restore_cancel_ask);
                dialog.setMessage(R.string.Key_6290_restore_cancel);
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cloudService != null) {
                            AnalyticsReporter.sendLogEvent(CloudRestoreOperationActivity.this, "Cloud Storage",
                                    "Cloud_Restore_View_Click_Cancel", null, 0);
                            jucore.getS3StorageInstance().CloudCancelDownload();
                            cloudService.stopRestore();
                            showRestoreStartView();
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resuming requires isSecondaryNumber to equal 2; any other value shows
                        // the poor-network dialog instead, leaving the download cancelled.
                        if (restoreState.isSecondaryNumber != 2) {
                            showStateDialog(NET_ERROR_20S, 0);
                        } else {
                            restoreState.isAutoLogin = false;
                            showPausedView();
                            cloudService.downloadNextFile();
                            clearSpeedText();
                        }
                    }
                });
                // Dismissing the dialog without a button behaves exactly like choosing No, so the
                // download that was cancelled before asking is resumed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (restoreState.isSecondaryNumber != 2) {
                            showStateDialog(NET_ERROR_20S, 0);
                        } else {
                            restoreState.isAutoLogin = false;
                            showPausedView();
                            cloudService.downloadNextFile();
                            clearSpeedText();
                        }
                    }
                });
                dialog.show();
                break;
            case DIALOG_CANCEL_RESTORE:
                dialog.setTitle(R.string.Key_6291_restore_cancel_ask);
                dialog.setMessage(R.string.Key_6290_restore_cancel);
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cloudService != null) {
                            AnalyticsReporter.sendLogEvent(CloudRestoreOperationActivity.this, "Cloud Storage",
                                    "Cloud_Restore_View_Click_Cancel", null, 0);
                            jucore.getS3StorageInstance().CloudCancelDownload();
                            cloudService.stopRestore();
                            showRestoreStartView();
                        }
                    }
                });
                // Here No leaves everything as it was, because in state 8 nothing was cancelled
                // before the question was asked.
                dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // do nothing
                    }
                });
                dialog.show();
                break;
            case SHOW_RESTORE_COMPLETE_DIALOG:
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.Key_6280_poor_network_when_backup);
                // The single button on this poor-network message closes the activity; with cancel
                // and outside-touch disabled it is the only way out.
                dialog.setSingleButton(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CloudRestoreOperationActivity.this.finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * send the digested account and password for verification
     *
     * @param inputPassword the password the user entered
     */
    public void verifyPassword(String inputPassword) {
        // The account is digested once and the password three times in a chain, each MD5Digest
        // taking the previous hex output as input; only the triple digest is sent.
        String mdUsername = clientInstance.MD5Digest(userAccount);
        String pwd1 = clientInstance.MD5Digest(inputPassword);
        String pwd2 = clientInstance.MD5Digest(pwd1);
        String pwd3 = clientInstance.MD5Digest(pwd2);
        clientInstance.VeryfyEmailAccount(0, 10, mdUsername, pwd3, 0);
    }

    /**
     * show basic info complete
     */
    public final void showBasicStateOnly() {
        // Marks basic info done and puts the note/diary row back into its in-progress state.
        switchVisibility(basicInfoStatePb, basicInfoStateOk, true);
        switchVisibility(noteDiaryStatePb, noteDiaryStateOk, false);
    }

    /**
     * reset basic info state
     */
    public final void resetBasicState() {
        switchVisibility(basicInfoStatePb, basicInfoStateOk, false);
    }

    /**
     * update basic info state and note,diary,pm state
     */
    public final void updateBasicStates() {
        switchVisibility(basicInfoStatePb, basicInfoStateOk, true);
        switchVisibility(noteDiaryStatePb, noteDiaryStateOk, true);
        switchVisibility(attachmentStatePb, attachmentStateOk, false);
    }

    /**
     * Module 7 finishes basic info; 1 to 6 and 9 finish basic, note and attachment rows with vault
     * pending; 8 resets basic to pending; 10 finishes basic and note with attachment pending;
     * other values leave the rows untouched.
     */
    public final void updateModuleStates(int moduleType) {
        switch (moduleType) {
            case 7:
                showBasicStateOnly();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                updateModuleStatesPartial();
                break;
            case 8:
                resetBasicState();
                break;
            case 10:
                updateBasicStates();
                break;
            default:
        }
    }

    /**
     * update module state
     */
    public final void updateModuleStatesPartial() {
        switchVisibility(basicInfoStatePb, basicInfoStateOk, true);
        switchVisibility(noteDiaryStatePb, noteDiaryStateOk, true);
        switchVisibility(attachmentStatePb, attachmentStateOk, true);
        switchVisibility(vaultStatePb, vaultStateOk, false);
    }

    /**
     * show all state complete
     */
    public final void showAllStatesDone() {
        switchVisibility(basicInfoStatePb, basicInfoStateOk, true);
        switchVisibility(noteDiaryStatePb, noteDiaryStateOk, true);
        switchVisibility(attachmentStatePb, attachmentStateOk, true);
        switchVisibility(vaultStatePb, vaultStateOk, true);
    }

    /**
     * switch visibility
     *
     * @param view1 view
     * @param view2 view
     */
    public final void switchVisibility(View view1, View view2, boolean showView1) {
        // Passing true hides view1 (the progress bar in every call here) and shows view2 (the done
        // mark); false does the reverse.
        if (showView1) {
            view2.setVisibility(View.VISIBLE);
            view1.setVisibility(View.GONE);
        } else {
            view2.setVisibility(View.GONE);
            view1.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles the per-chunk progress message; with a missing service or bundle it only clears the
     * speed label.
     */
    public void updateFromService(CMCoreService service, Bundle bundle) {
        if (service == null || bundle == null) {
            clearSpeedText();
            return;
        }
        if (service.restoreState == 4) {
            // The current file's bytes ("ulnow", sent as a double) are added to bytes already
            // finished, e.g. 2,097,152 + 1,048,576 = 3,145,728 bytes, which is 3072 KB of a 6144
            // KB total, so the bar shows 50%.
            long dealtSize = (long) bundle.getDouble("ulnow");
            long sizeNow = service.dealtSize + dealtSize;
            long sizeTotal = service.totalSize;
            sizeNow = sizeNow / 1024;
            sizeTotal = sizeTotal / 1024;
            dealtSizeKb = sizeNow;
            updateProgress(sizeNow, sizeTotal);
            // Speed is updated only here and not in updateDealtSize, so state messages move the
            // bar without touching the speed label.
            updateSpeed(sizeNow, sizeTotal);
        } else {
            clearSpeedText();
        }
    }

    /**
     * Back works even with no bound service; once bound, state 5 blocks leaving with a warning
     * dialog, and any state value not listed is ignored.
     */
    @Override
    public void onBackPressed() {
        if (cloudService == null) {
            finish();
            return;
        }
        switch (cloudService.restoreState) {
            case 0:
                finish();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                finish();
                break;
            case 5:
                showStateDialog(NET_ERROR_CAN_NOT_PAUSE, 0);
                break;
            // State 6 resets the service's progress before finishing, so the next visit starts
            // from the idle screen rather than the completed one.
            case 6:
                cloudService.resetRestoreProgress(true);
                finish();
                break;
            case 8:
                finish();
                break;
            case 9:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // One listener serves the title back area, the pause icon, the cancel text and the restore
        // button.
        switch (view.getId()) {
            case R.id.common_title_back_rl:
                onBackPressed();
                break;

            case R.id.process_pause:
                if (cloudService == null) {
                    return;
                }
                switch (cloudService.restoreState) {
                    // Pause: the loading dialog covers the cancel, and both the storage download
                    // and the service download are stopped.
                    case 4:
                        showProgressDialog();
                        restoreState.isAutoLogin = true;
                        jucore.getS3StorageInstance().CloudCancelDownload();
                        showProcessingIcon();
                        Logger.logInfo(TAG7, "pause***********");
                        cloudService.cancelDownload();
                        break;
                    // Resume passes the same isSecondaryNumber gate as starting a restore before
                    // it continues with the next file.
                    case 8:
                        if (restoreState.isSecondaryNumber != 2) {
                            showStateDialog(NET_ERROR_20S, 0);
                            return;
                        }
                        showProgressDialog();
                        restoreState.isAutoLogin = false;
                        showPausedView();
                        Logger.logInfo(TAG7, "resume+++++++++++");
                        cloudService.downloadNextFile();
                        clearSpeedText();
                        break;
                    default:
                        break;
                }
                break;

            case R.id.process_cancel:
                if (cloudService == null) {
                    return;
                }
                switch (cloudService.restoreState) {
                    // In states 1 to 4 the download is stopped first and only then is the user
                    // asked; answering No resumes it through the DIALOG_CANCEL handlers.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        restoreState.isAutoLogin = true;
                        jucore.getS3StorageInstance().CloudCancelDownload();
                        showProcessingIcon();
                        cloudService.cancelDownload();
                        showStateDialog(DIALOG_CANCEL, 0);
                        break;
                    // In state 8 the user is asked before anything is changed, so No has nothing
                    // to undo.
                    case 8:
                        showStateDialog(DIALOG_CANCEL_RESTORE, 0);
                        break;

                    default:
                        break;
                }

                break;
            case R.id.restore_tv:
                // After completion the button acts as a close button.
                if (restoreCompleted) {
                    finish();
                    return;
                }
                if (cloudService == null)
                    return;
                // A restore is started only from state 0; taps in any other state fall through to
                // the default branch without action.
                if (cloudService.restoreState == 0) {
                    if (restoreState.isSecondaryNumber != 2) {
                        showStateDialog(NET_ERROR_20S, 0);
                        return;
                    }
                    showProgressDialog();
                    // The service answers with state messages on the handler, and the loading
                    // dialog shown above stays up until one of them dismisses it.
                    cloudService.startRestoreFromCloud(false);
                    AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "manual_restore_start", null, 0);
                }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views must exist before initCoreComponents sets the bar maximum and fills
        // backup times, and before setupListeners attaches listeners; the connection must be built
        // before bindCloudService, which skips binding when either object is null.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_restore_operate);
        setCommonTitle(getString(R.string.Key_6236_restore));
        findViews();
        initCoreComponents();
        setupListeners();
        initServiceConnection();
        bindCloudService();
    }

    @Override
    public void onDestroy() {
        // Progress is saved before unbinding, while the download views still hold the last shown
        // values.
        super.onDestroy();
        saveProgressState();
        dismissProgressDialog();
        if (cloudService != null) {
            // Detaching the handler keeps the service from posting messages to this destroyed
            // activity.
            cloudService.setClientHandler(null);
        }
        if (exceptionReceiver != null) {
            // Pairs with the registration in setupListeners during onCreate.
            unregisterReceiver(exceptionReceiver);
        }
        unbindCloudService();
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        // On the first resume the service is usually not yet bound; onServiceConnected then sets
        // the handler itself.
        super.onResume();
        if (cloudService != null) {
            cloudService.setClientHandler(handler);
        }
        // The client callback is pointed at this handler and registered on every resume; onDestroy
        // removes it through unRegistInstCallback.
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * bind service
     */
    public final void initServiceConnection() {
        // The intent targets CMCoreService explicitly and carries a fixed data URI.
        serviceIntent = new Intent(this, CMCoreService.class);
        Uri data = Uri.parse("CloudOperationClass");
        serviceIntent.setData(data);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the service's LocalBinder is accepted; any other binder is ignored and the
                // screen keeps its initial layout.
                if (service instanceof CMCoreService.LocalBinder) {
                    cloudBinder = (CMCoreService.LocalBinder) service;
                    // An already held service reference is kept, so a reconnect only re-attaches
                    // the handler and redraws.
                    if (cloudService == null) {
                        cloudService = cloudBinder.getService();
                    }
                    cloudService.setClientHandler(handler);
                    updateViewByServiceState(cloudService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfo(TAG7, "service connection disconnected");
            }
        };
    }

    public final void unbindCloudService() {
        // Unbinds through the application context because bindCloudService bound through that same
        // context.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    public final void bindCloudService() {
        if (serviceIntent != null && serviceConnection != null) {
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * show restore view
     */
    public final void showRestoringView() {
        // Back is disabled because onBackPressed refuses to leave in state 5, and this view is
        // shown for that state.
        disableBackButton();
        restoreStartRl.setVisibility(View.VISIBLE);
        downloadRl.setVisibility(View.GONE);
        restoreItemList.setVisibility(View.VISIBLE);
        restoreImageView.setVisibility(View.GONE);
        restorePrepareDataPb.setVisibility(View.VISIBLE);
        restoreTextView.setText(R.string.Key_6292_restoring);
        restoreTv.setVisibility(View.GONE);
        backupHistoryLl.setVisibility(View.GONE);
    }

    /**
     * Created while the activity is constructed, so messages are handled on that thread's looper
     * and may touch views directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // 206 and 208 open dialogs, 314 only closes the loading dialog, 501 carries a
                // state bundle, 502 carries download progress, 601 starts a restore and 602 shows
                // a toast.
                case 206:
                    showStateDialog(DIALOG_CONFIRM_RESTORE, 0);
                    break;
                case 208:
                    showStateDialog(SHOW_RESTORE_COMPLETE_DIALOG, 0);
                    break;
                case 314:
                    dismissProgressDialog();
                    break;
                case 501:
                    // restore state changed
                    bundle = msg.getData();
                    dismissProgressDialog();
                    handleRestoreStateBundle(bundle);
                    break;
                case 502:
                    // download progress
                    bundle = msg.getData();
                    dismissProgressDialog();
                    updateFromService(cloudService, bundle);
                    break;
                case 601:
                    // A 601 message arriving before the service is bound is dropped.
                    if (cloudService == null) {
                        return;
                    }
                    cloudService.startRestoreFromCloud(false);
                    break;
                case 602:
                    ToastUtils.showToast(CloudRestoreOperationActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                default:
                    break;
            }
        }
    };

    public long dealtSizeKb = 0;

    /**
     * Byte counts from a state bundle are converted to KB; the sizes are read as longs here, while
     * progress messages send the current chunk as a double.
     */
    public final void updateDealtSize(Bundle bundle) {
        long sizeNow = bundle.getLong("dealtSize");
        long sizeTotal = bundle.getLong("sumSize");
        sizeNow = sizeNow / 1024;
        sizeTotal = sizeTotal / 1024;
        dealtSizeKb = sizeNow;
        updateProgress(sizeNow, sizeTotal);
    }

    public final void saveProgressState() {
        // Saved only while the download panel is visible, so restoreCachedProgress restores values
        // that came from a download in progress.
        if (downloadRl != null && downloadRl.getVisibility() == View.VISIBLE) {
            if (seekBar != null) {
                BackupUtils.state = seekBar.getProgress();
            }
            if (processSizeTv != null) {
                BackupUtils.lastMessage = processSizeTv.getText().toString();
            }

        }
    }

    /**
     * show restore complete
     */
    public final void showCompleteView(long useTime, long totalSize) {
        // The back button is enabled again after being disabled in the restoring view, and all
        // four status rows are marked done.
        enableBackButton();
        restoreStartRl.setVisibility(View.VISIBLE);
        restoreItemList.setVisibility(View.VISIBLE);
        downloadRl.setVisibility(View.GONE);
        restoreTextView.setText(R.string.Key_6296_restore_complete);
        restoreTextView.setTextColor(getResources().getColor(R.color.color_5dc68f));
        restoreTv.setVisibility(View.GONE);
        showAllStatesDone();
        restoreImageView.setVisibility(View.VISIBLE);
        restorePrepareDataPb.setVisibility(View.GONE);
        durationSizeTv.setVisibility(View.VISIBLE);
        // Time and size come straight from the state-6 bundle and are formatted by BackupUtils.
        durationSizeTv.setText(BackupUtils.formatDurationAndSize(this, useTime, totalSize));
        backupHistoryLl.setVisibility(View.GONE);
    }

    public final void showProgressDialog() {
        // Skips a second show and any show while the activity is finishing, so repeated state
        // messages do not stack dialogs.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called for the broadcast action only; the single visible effect is the loading dialog for
     * cloud mode with action state 4 or 8.
     */
    public final void handleCloudAction(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int cloudAction = bundle.getInt("cloud_action");
        int actionState = bundle.getInt("cloud_action_state");
        if (cloudAction == StorageConfig.modeLocal) {
            // nothing to do
        } else if (cloudAction == StorageConfig.modeCloud) {
            if (actionState == 4 || actionState == 8) {
                showProgressDialog();
            }
        } else if (cloudAction == StorageConfig.modeCloudEncrySyncChange) {
            // nothing to do
        }
    }

    /**
     * handle the state change
     */
    public final void handleRestoreStateBundle(Bundle bundle) {
        // Handles message 501 and mirrors updateViewByServiceState, but takes the state from the
        // bundle rather than the service field.
        if (bundle == null) {
            return;
        }
        int state = bundle.getInt("state");
        switch (state) {
            case 0:
                showRestoreStartView();
                break;
            case 4:
                dismissProgressDialog();
                showDownloadingView();
                showPausedView();
                // A state-4 bundle carries dealtSize and sumSize in bytes, so the bar jumps to the
                // reported total without a speed update.
                updateDealtSize(bundle);
                break;
            case 5:
                showRestoringView();
                // State 5 bundles also carry the module number, which updateModuleStates maps onto
                // the four status rows.
                int module = bundle.getInt("module");
                updateModuleStates(module);
                break;
            case 6:
                // Completion also resets the service's progress, so a later visit opens on the
                // idle start view while this screen still shows the result.
                restoreCompleted = true;
                long sumTime = bundle.getLong("sumTime");
                long sumSize = bundle.getLong("sumSize");
                showCompleteView(sumTime, sumSize);
                cloudService.resetRestoreProgress(true);
                break;
            case 9:
                dismissProgressDialog();
                break;
            case 8:
                showDownloadingView();
                showProcessingIcon();
                break;
            default:
                break;
        }
    }

    /**
     * Listens for the same action string used in the IntentFilter built in setupListeners, and
     * passes the extras to handleCloudAction.
     */
    public BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(action)) {
                Bundle bundle = intent.getExtras();
                handleCloudAction(bundle);
            }
        }
    };

    /**
     * Both values are in KB; a total of 0 (any total under 1024 bytes) returns early, e.g. 3072 of
     * 6144 KB draws 50 on a bar whose maximum is 100.
     */
    public final void updateProgress(long sizeNow, long sumSize) {
        if (sumSize <= 0) {
            return;
        }
        seekBar.setProgress((int) ((sizeNow * 100) / sumSize));
        processSizeTv.setText(BackupUtils.formatSizeRatio(this, sizeNow, sumSize));
    }

    public final void findViews() {
        // Every field used by the show and update methods is assigned here, so those methods are
        // called only after this has run.
        commonTitleBackRl = (RelativeLayout) findViewById(R.id.common_title_back_rl);
        commonTitleBackTv = (TextView) findViewById(R.id.common_title_back_tv);
        restoreStartRl = (RelativeLayout) findViewById(R.id.restore_start_rl);
        downloadRl = (RelativeLayout) findViewById(R.id.download_rl);
        restoreImageView = (TextView) findViewById(R.id.restore_imageview);
        restoreTv = (TextView) findViewById(R.id.restore_tv);
        restoreTextView = (TextView) findViewById(R.id.restore_textview);
        restorePrepareDataPb = (ProgressBar) findViewById(R.id.restore_prepare_data_pb);
        processTextView = (TextView) findViewById(R.id.process_textview);
        processCancel = (TextView) findViewById(R.id.process_cancel);
        processSizeTv = (TextView) findViewById(R.id.process_size_tv);
        processSpeedTv = (TextView) findViewById(R.id.process_speed_tv);
        processPause = (ImageView) findViewById(R.id.process_pause);
        seekBar = (ChatTalkSeekBar) findViewById(R.id.process_progressbar);
        restoreItemList = findViewById(R.id.restore_item_list);

        basicInfoStateOk = (TextView) findViewById(R.id.basic_info_state_ok);
        noteDiaryStateOk = (TextView) findViewById(R.id.note_pm_diary_state_ok);
        attachmentStateOk = (TextView) findViewById(R.id.attachment_state_ok);
        vaultStateOk = (TextView) findViewById(R.id.vault_state_ok);

        durationSizeTv = (TextView) findViewById(R.id.duration_size_tv);

        basicInfoStatePb = (ProgressBar) findViewById(R.id.basic_info_state_pb);
        noteDiaryStatePb = (ProgressBar) findViewById(R.id.note_pm_diary_state_pb);
        attachmentStatePb = (ProgressBar) findViewById(R.id.attachment_state_pb);
        vaultStatePb = (ProgressBar) findViewById(R.id.vault_state_pb);

        backupHistoryLl = (LinearLayout) findViewById(R.id.backup_history_ll);
        basicInforLl = (LinearLayout) findViewById(R.id.basic_infor_ll);
        textInVaultLl = (LinearLayout) findViewById(R.id.text_in_vault_ll);
        attachmentLl = (LinearLayout) findViewById(R.id.attachment_ll);
        mediaInVaultLl = (LinearLayout) findViewById(R.id.media_in_vault_ll);

        basicInforBackupTime = (TextView) findViewById(R.id.basic_infor_backup_time);
        textInVaultBackupTime = (TextView) findViewById(R.id.text_in_vault_backup_time);
        attachmentBackupTime = (TextView) findViewById(R.id.attachment_backup_time);
        mediaInVaultBackupTime = (TextView) findViewById(R.id.media_in_vault_backup_time);

    }

    public final void updateBackupTime() {
        // With no stored backup task the history row is hidden; otherwise the same last-backup
        // text fills all four rows.
        CloudMsgRecord record = BackupTaskDao.getLatestTask(this);
        if (record != null) {
            backupHistoryLl.setVisibility(View.VISIBLE);
            String text = BackupUtils.getLastBackupText(this, record);

            basicInforBackupTime.setText(text);
            textInVaultBackupTime.setText(text);
            attachmentBackupTime.setText(text);
            mediaInVaultBackupTime.setText(text);
        } else {
            backupHistoryLl.setVisibility(View.GONE);
        }
    }

    public final int dpToPx(int dpValue) {
        // The float result is truncated, e.g. 5 dp at density 1.5 gives 7.5 and returns 7 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getResources().getDisplayMetrics());
    }

    public final void initCoreComponents() {
        // The session, Jucore instance and client instance are fetched here, and the callback
        // created here is registered on each resume.
        restoreState = UserSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new ClientInstCallback(this);
        // A maximum of 100 matches the integer percent written by updateProgress and
        // restoreCachedProgress.
        seekBar.setMax(100);
        // The bound email read here is the account that verifyPassword digests.
        userAccount = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        progressDialog = new LoadingDialog(this);
        updateBackupTime();
    }

    public final void setupListeners() {
        restoreTv.setOnClickListener(this);
        processPause.setOnClickListener(this);
        processCancel.setOnClickListener(this);
        // Registered during onCreate and unregistered in onDestroy, so the receiver lives as long
        // as the activity.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        registerReceiver(exceptionReceiver, filter);
    }

    public final void updateSpeed(long dealtSize, long totalSize) {
        // At or past the total the label is reset to the zero text instead of a speed.
        if (dealtSize >= totalSize) {
            clearSpeedText();
            return;
        }
        processSpeedTv.setVisibility(View.VISIBLE);
        long currentTime = System.currentTimeMillis();
        // The KB gained since the previous sample and the milliseconds between the two samples go
        // to getTransferSpeedText; before the first sample both stored values are zero.
        long speed = dealtSize - lastProcessedSize;
        String info = BackupUtils.getTransferSpeedText(this, speed, currentTime - lastSpeedTime);
        processSpeedTv.setText(info);
        // The stored sample is replaced after each update, so every call measures only the
        // interval since the previous progress message.
        lastProcessedSize = dealtSize;
        lastSpeedTime = currentTime;
    }
}
