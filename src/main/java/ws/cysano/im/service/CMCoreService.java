/*
 * Runs as a foreground Android service that holds the messaging client connection and carries out
 * the cloud backup and restore of the app's databases and media. A connect thread builds a
 * MessageDispatcher and registers a callback that turns server events into notifications,
 * broadcasts and calls on the listeners the screens hand in through the binders; boundComponents
 * records which screens are bound, so each event reaches the right one. Backup, message backup and
 * restore are state machines: worker threads and the BackUpThreadPool and RestoreThreadPool post
 * numbered messages to workHandler, which picks the next step, while progress goes to the screen
 * through clientHandler. Most state changes are written to settings, so initCloudState can resume
 * an unfinished backup, restore or message backup when the service is created again. The backup
 * and restore paths share backupList, totalSize and dealtSize, and each refuses to start while the
 * other runs.
 */
package ws.cysano.im.service;

import app.call.intercept.AccountDeactivator;
import app.call.intercept.CallInterceptor;
import app.call.intercept.ShakeLockouter;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsReporter;
import app.backup.db.BackupContentDao;
import app.backup.db.BackupTaskDao;
import app.backup.db.CloudPackageStore;
import app.backup.db.MsgCloudBclTable;
import app.backup.sync.CallRecordMigrator;
import app.backup.sync.DatabaseMigrator;
import app.backup.sync.GroupMessageResender;
import app.backup.sync.LocalFileSync;
import app.backup.sync.MediaSyncManager;
import app.backup.sync.MessageSyncBridge;
import app.backup.sync.MsgCloudRestoreUtils;
import app.backup.sync.PictureCloudSync;
import app.backup.sync.PictureFileSync;
import app.backup.sync.RecordSyncHelper;
import app.backup.sync.SettingsMigrator;
import app.backup.sync.VideoCloudManager;
import album.db.DatabaseManager;
import album.db.ExternalMsgDb;
import app.telvivex.db.KexinUserTable;
import app.config.CloudMediaRegistry;
import app.config.CloudSettings;
import app.config.PrefKeys;
import app.config2.StorageConfig;
import app.telvivex.db.SettingTable;
import app.session.AppDefender;
import app.model.FriendRequestCounter;
import app.callhistory.CallRecord;
import message.cache.MsgCache;
import app.model.RestoreThreadPool;
import app.model.CloudMessageSender;
import app.model.CloudUploadManager;
import app.model.BackUpThreadPool;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.message.restore.BlockItem;
import app.message.restore.CloudMsgRecord;
import app.chat.db.ChatFileTask;
import app.cloud.quota.BackupUtils;
import app.crypto.CryptoManager;
import app.model.cloud.task.MessageUploadThread;
import app.chat.blocktable.ChatGroupMapper;
import app.db.helper.DataTransferManager;
import app.db.helper.MsgDatabaseSchema;
import app.db.helper.OfflineDbHelper;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.contacts.PhoneNumber2;
import app.friends.FriendList2;
import app.friends.FriendList3;
import app.guide.GuideManager;
import app.config.SecuritySettings;
import app.config.PushRule;
import app.model.paths.CloudPaths;
import app.model.paths.LocalPaths;
import user.profile.UserProfile;
import app.notification.push.PushManager;
import app.call.intercept.BroadcastSender;
import app.service.ChatListener;
import app.call.intercept.Callback;
import app.call.intercept.MessageDispatcher;
import app.service.MessageListListener;
import app.ui.callback.CoreServiceListener;
import app.backup.notify.BackupNotifier;
import app.ui.rate.dialog.RatePrompt;
import app.session.UserSession;
import app.util.AppStateUtil;
import app.util.AppUtil;
import app.util.AutoStartUtil;
import app.util.DeviceUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.NotificationBuilders;
import app.util.PhoneNumberHelper;
import app.util.TextUtil;
import app.config.NotificationHelper;
import app.notification.push.PushNotifier;
import app.util.ChatAlertHelper;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import app.util.VibratorUtils;
import app.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;
import ws.cysano.im.ui.cloud.CloudExceptionDialogActivity;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.AppDefenderActivity;

/**
 * Extends GenericService, whose lifecycle methods are called through super before this class
 * routes the intent. Every lifecycle override except onCreate checks AppUtil.canRun first and
 * stops there when it is false; onStartCommand then only returns the base result.
 */
public class CMCoreService extends GenericService {
    public static String TAG = "CMCoreService";
    /**
     * Intent data strings of the bound clients. "MessagesActivityClass" marks the message list;
     * other entries are compared with chat group ids by the callbacks. onBind and onRebind add
     * entries, onUnbind removes them, and "CloudOperationClass" is never added. The set is static,
     * so it outlives one service instance.
     */
    public static HashSet<String> boundComponents = new HashSet<>();
    /**
     * Set to the package name in onCreate, before startForegroundNotification uses it as the
     * notification channel id.
     */
    public static String channelId = "";
    public static String defaultText = "";
    public ActivityManager activityManager;
    /**
     * The bound screen's handler. Progress and status codes such as 401, 501, 206, 208, 312, 313
     * and 314 are posted to it only while it is non-null, so with no screen attached they are
     * dropped. setClientHandler ignores null, so once set it stays until another handler replaces
     * it.
     */
    public Handler clientHandler;
    /**
     * Created on the connect thread by connectJucore; the service callback below is registered on
     * it.
     */
    public CoreServiceListener jucoreClient;
    public String statusText = null;
    public String localDbDir = "";
    public String userSerial = "";
    /**
     * Non-null only while a connect is running. startConnectThread uses it to keep to one connect
     * at a time, and both the thread itself and stopConnectThread set it back to null.
     */
    public Thread connectThread = null;
    /**
     * Returned by onBind to chat screens; listenerBinder and messagesBinder only set the listener
     * fields below.
     */
    public final IBinder listenerBinder = new ListenerBinder();
    public final IBinder messagesBinder = new MessagesBinder();
    public Thread workerThread = null;
    /**
     * Set through MessagesBinder; null means no message list is there to refresh, and every caller
     * checks for it.
     */
    public MessageListListener messageListListener = null;
    public ChatListener chatListener = null;
    public boolean busy = false;
    public boolean paused = false;
    public UserSession cloudListener = null;
    public boolean cancelled = false;
    public boolean screenOff = false;
    /**
     * Registered in onCreate and again on some start reasons; it keeps screenOff current and
     * forwards the cloud exception broadcast.
     */
    public ScreenReceiver screenReceiver = new ScreenReceiver();
    public CallInterceptor callInterceptor;
    public ShakeLockouter lockouter;
    public boolean appLockEnabled = false;
    /**
     * Returned by onBind for "CloudOperationClass", the only bind that hands out the service
     * object itself.
     */
    public CloudBinder cloudBinder = new CloudBinder();
    /**
     * True for a restore started automatically. It decides which of each pair of keys
     * (AUTO_RESTORE_STATE or RESTORE_STATE, AUTO_RESTORE_START_TIME or RESTORE_START_TIME) the
     * restore uses, lets downloads go on when BackupUtils does not allow the network, and turns on
     * the message restore in restoreMessages and the group resend in mergeRestoredData.
     */
    public boolean autoRestore = false;
    /**
     * Row id from BackupTaskDao.insertTask for the backup in progress. Lists are loaded and saved
     * under it and task status updates go to it; 0 means none, and resetBackup returns it to 0.
     */
    public int backupRecordId = 0;
    /**
     * Byte totals for progress: totalSize is the whole backup or restore, dealtSize the part
     * already done. computeUploadSize and computeDownloadSize add finished items to dealtSize, and
     * addUploadedSize and addDownloadedSize move it on by each finished item; both reach the
     * screen as dealtSize and sumSize.
     */
    public long totalSize = 0L;
    public long dealtSize = 0L;
    /**
     * Set by initCloudState. databaseDir is the app's databases folder, backupDir stages kexin.db,
     * BCL.db, BTL_2015.db and their zips, and msgBackupDir stages MSGCloud.db. Each folder string
     * ends in a separator because file names are appended to it directly.
     */
    public String databaseDir = "";
    public String backupDir = "";
    public String msgBackupDir = "";
    /**
     * The list being worked on: the file blocks of a backup, msgBackupList while message files
     * upload, or the blocks of a restore. Each time it is reassigned or reloaded,
     * UserSession.callHistory is pointed at the same object, so clearing one clears the other.
     */
    public MessageBlockList backupList = null;
    /**
     * Backup stage: set to 1 by startBackup, 2 by startFileUpload and the resume paths, 3 by
     * uploadBclZip, 4 by uploadBtlZipAndFinish, 5 by onBackupComplete, 6 by pauseBackup and 7 by
     * cancelBackup and failBackup, with 0 for idle. isBackupRunning treats all but 0, 5 and 7 as
     * running; isBackupStopped treats 6 and 7 as stopped.
     */
    public int backupState = 0;
    /**
     * Restore stage: 1 while BackupListDownloadThread fetches the BTL zip, 2 while it fetches the
     * BCL zip, 4 while files download, 5 while merging, 6 once merged, 8 paused and 9 cancelled,
     * with 0 for idle. isRestoreRunning treats all but 0, 6 and 9 as running; isRestoreStopped is
     * 8 or 9.
     */
    public int restoreState = 0;
    /**
     * Message-file blocks loaded with loadExtraBlocks beside the file list; in a full backup they
     * upload after the files, through switchToMessageUpload.
     */
    public MessageBlockList msgBackupList = null;
    /**
     * Hold the file list and its record id while switchToMessageUpload points backupList at the
     * message list; case 104 puts them back, and onBackupComplete clears them.
     */
    public MessageBlockList savedBackupList = null;
    public int savedRecordId = 0;
    /**
     * Mode passed to startBackup. The "startAutoBackup" start reason passes 0; mode 1 reports
     * manual_backup_end and cancels a running mode-0 backup. In mode 0 sendBackupProgress sends
     * nothing to the screen.
     */
    public int backupMode = 0;
    public HashMap<Integer, Integer> progressMap = new HashMap<>();

    // Drives the backup / restore state machine; the message codes are shared with the worker threads.
    public Handler workHandler = new Handler() {
        // Runs on the looper of the thread that built the service, the main thread, so the results
        // that the pools and worker threads post are handled one at a time. In the result cases
        // arg1 is the block index, obj a Boolean for success, and arg2 an item index for which -1
        // means no size is added.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Result of one file upload from BackUpThreadPool. The run count drops first, so
                // isRunCountZero below no longer counts this thread; a failure only sets the file
                // flag, which leaves the retry to the end of the list.
                case 101: {
                    int index = message.arg1;
                    boolean completed = (Boolean) message.obj;
                    int itemIndex = message.arg2;
                    notifyClient(313);
                    BackUpThreadPool.getInstance().decrementRunCount();
                    Logger.info(TAG, "S3CloudUploadResult  completed handler :" + completed + ", index" + index);
                    if (completed) {
                        if (itemIndex != -1) {
                            addUploadedSize(backupList.getBlock(index), dealtSize, totalSize);
                        }
                    } else {
                        BackUpThreadPool.getInstance().setFileFlag(true);
                        Logger.info(TAG, "Upload failed. index next = " + BackUpThreadPool.getInstance().nextIndex);
                    }
                    // After a pause or cancel sets uploadCancelled, the result is still counted
                    // but nothing new is queued.
                    if (UserSession.getInstance().uploadCancelled) {
                        return;
                    }
                    // Several pool threads can run at once, so reaching the end of the list is not
                    // enough: only the result that leaves no thread running moves on, to the
                    // message files when msgBackupList has blocks, otherwise to finishFileUpload.
                    // For example, with 10 blocks and nextIndex 10, a result that leaves 2 threads
                    // running only logs, and the last of them moves on.
                    int next = BackUpThreadPool.getInstance().nextIndex;
                    if (next >= backupList.getCount()) {
                        if (BackUpThreadPool.getInstance().isRunCountZero()) {
                            if (msgBackupList != null && msgBackupList.getCount() > 0) {
                                switchToMessageUpload();
                            } else {
                                finishFileUpload();
                            }
                        } else {
                            Logger.info(TAG, "All normal file is in thread pool.exist other alive thread = "
                                    + BackUpThreadPool.getInstance().getRunCount());
                        }
                    } else {
                        // The next block is the one the pool names in nextIndex, not index + 1.
                        uploadFile(next);
                    }
                    break;
                }
                // Posted by uploadBtlZipAndFinish with the backup's duration as a Long.
                case 102: {
                    onBackupComplete((Long) message.obj);
                    break;
                }
                // Result of one message-file upload; the bookkeeping matches 101 but without the
                // 313 notice. On the last result a recorded failure raises cloud error 9 instead
                // of going on to the MSGCloud.db upload.
                case 103: {
                    int index = message.arg1;
                    boolean completed = (Boolean) message.obj;
                    int itemIndex = message.arg2;
                    BackUpThreadPool.getInstance().decrementRunCount();
                    if (completed) {
                        if (itemIndex != -1) {
                            addUploadedSize(backupList.getBlock(index), dealtSize, totalSize);
                        }
                    } else {
                        BackUpThreadPool.getInstance().setMessageFlag(true);
                        Logger.info(TAG, "Upload msg file failed .next index = " + BackUpThreadPool.getInstance().nextIndex);
                    }
                    if (UserSession.getInstance().uploadCancelled) {
                        return;
                    }
                    int next = BackUpThreadPool.getInstance().nextIndex;
                    if (next >= backupList.getCount()) {
                        if (BackUpThreadPool.getInstance().isRunCountZero()) {
                            if (BackUpThreadPool.getInstance().getMessageFlag()) {
                                handleCloudError(9, 0, 0);
                            } else {
                                startMessageDbUpload(CMCoreService.this);
                            }
                        } else {
                            Logger.info(TAG, "All msg file is in thread pool .exist other alive thread = "
                                    + BackUpThreadPool.getInstance().getRunCount());
                        }
                    } else {
                        uploadMessageFile(next);
                    }
                    break;
                }
                // MSGCloud.db is uploaded. The file flag is read before finishMessageBackup, which
                // runs resetBackup and shuts down the pool, and is written back afterwards so
                // finishFileUpload still sees an earlier file failure.
                case 104: {
                    boolean fileFailed = BackUpThreadPool.getInstance().getFileFlag();
                    finishMessageBackup();
                    // msgUploadMode 1 means these message files were the second half of a full
                    // backup. resetBackup has just cleared backupList, which was the message list,
                    // and set backupRecordId to 0, so the saved file list and record id come back
                    // before the BCL and BTL upload. It kept totalSize and dealtSize because
                    // msgUploadMode was still 1.
                    if (msgUploadMode == 1) {
                        msgUploadMode = 0;
                        backupRecordId = savedRecordId;
                        backupList = savedBackupList;
                        UserSession.getInstance().callHistory = backupList;
                        if (fileFailed) {
                            BackUpThreadPool.getInstance().setFileFlag(true);
                        }
                        finishFileUpload();
                    }
                    break;
                }
                // 105 comes from uploadFile and uploadMessageFile when isSecondaryNumber is not 2.
                // 106 is error 6, which handleCloudError turns straight into uploadMessageFile(0).
                case 105:
                    handleCloudError(1, 0, 0);
                    break;
                case 106:
                    handleCloudError(6, 0, 0);
                    break;
                // Result of one download from RestoreThreadPool. Downloads go one block at a time:
                // downloadNext asks for index + 1, so the list is walked in order even after a
                // failure, which only sets the message flag for a retry at the end.
                case 201: {
                    boolean completed = (Boolean) message.obj;
                    int index = message.arg1;
                    int itemIndex = message.arg2;
                    notifyClient(314);
                    RestoreThreadPool.getInstance().decrementRunCount();
                    if (completed) {
                        if (itemIndex != -1) {
                            addDownloadedSize(backupList.getBlock(index), dealtSize, totalSize);
                        }
                    } else {
                        RestoreThreadPool.getInstance().setMessageFlag(true);
                    }
                    if (UserSession.getInstance().downloadCancelled) {
                        return;
                    }
                    // Only a failed download in a manual restore of an empty list stops here; any
                    // success, an automatic restore or a non-empty list keeps going.
                    if (completed || autoRestore || backupList.getCount() != 0) {
                        downloadNext(index);
                    }
                    break;
                }
                // All downloads are in: the list is rebuilt from the staged kexin.db, dealtSize
                // starts again at 0 and totalSize is recomputed, and the merge runs off the main
                // thread.
                case 202:
                    loadRestoreList();
                    dealtSize = 0L;
                    totalSize = computeDownloadSize(backupList);
                    new RestoreMergeThread(CMCoreService.this).start();
                    break;
                // Result from MessageUploadThread, which uploads one block at a time. Success
                // resets that item's retry count and moves to index + 1, or posts 204 after the
                // last block; failure retries the same index until incrementRetry reaches 3. For
                // example, failures on item 7 give counts 1 and 2, both retried, and then 3, which
                // ends in onRetryExceeded.
                case 203: {
                    int index = message.arg1;
                    boolean completed = (Boolean) message.obj;
                    int itemIndex = message.arg2;
                    if (completed) {
                        resetRetry(itemIndex);
                        int next = index + 1;
                        if (next >= backupList.getCount()) {
                            sendEmptyMessage(204);
                        } else {
                            uploadMessageFiles(next);
                        }
                    } else if (incrementRetry(itemIndex) < 3) {
                        uploadMessageFiles(index);
                    } else {
                        onRetryExceeded();
                    }
                    break;
                }
                // 204 and 311 both end in cleanupMessageUpload, the first through
                // onMessageUploadFinished.
                case 204:
                    onMessageUploadFinished(CMCoreService.this);
                    break;
                case 205:
                    handleCloudError(4, 0, 0);
                    break;
                // arg1 is passed on as the space figure the error dialog shows.
                case 207:
                    handleCloudError(5, message.arg1, 0);
                    break;
                // BackupListDownloadThread gave up on the BTL or BCL zip after three tries: the
                // restore returns to idle and the screen gets 208.
                case 301:
                    restoreState = 0;
                    saveRestoreState(0);
                    sendProgress(208, 0, 0, 0L, 0L, 0L);
                    break;
                // These codes let worker threads start the next stage on the handler's thread: 303
                // restarts the BCL and BTL upload after three failed attempts, 304 follows
                // prepareBackup, 305 follows the list download, 306 follows the merge, 307 follows
                // MessageBackupThread, and 308 restarts the MSGCloud.db upload after three
                // failures.
                case 303:
                    startBackupDbUpload(CMCoreService.this);
                    break;
                case 304:
                    startFileUpload(CMCoreService.this, backupMode);
                    break;
                case 305:
                    startRestoreDownload(CMCoreService.this);
                    break;
                case 306:
                    onRestoreComplete(CMCoreService.this);
                    break;
                case 307:
                    startMessageUpload(CMCoreService.this, msgUploadMode);
                    break;
                case 308:
                    startMessageDbUploadThread(CMCoreService.this);
                    break;
                case 310:
                    startMessageFileUpload();
                    break;
                case 311:
                    cleanupMessageUpload();
                    break;
                default:
                    break;
            }
        }
    };
    public Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
        }
    };
    /**
     * Message backup stage: 1 while MessageBackupThread prepares, 2 while message files upload, 4
     * while MSGCloud.db uploads, 5 paused, with 6 and 7 held only briefly during cancel and finish
     * and 0 for idle. isMessageBackupRunning treats all but 0, 6 and 7 as running.
     */
    public int msgBackupState = 0;
    /**
     * 1 while message blocks upload as the second half of a full backup, set by
     * switchToMessageUpload; otherwise the mode given to startMessageBackup. Case 104 and
     * addUploadedSize test for 1, and resetBackup keeps the byte totals while it is 1.
     */
    public int msgUploadMode = 0;
    /**
     * Failure counts per item index for the MessageUploadThread path, read and written only by
     * case 203 through incrementRetry and resetRetry.
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, Integer> retryCounts = new HashMap<>();

    /**
     * Ends a restore whose list came back empty: clears the start time and stored state in app
     * settings, closes the databases and removes the staging folder. resetRestore(true) runs
     * before the 501 report, so the screen receives state 0 with both sizes 0.
     */
    public final void finishEmptyRestore() {
        resetRestoreStartTime();
        saveRestoreStatePref(0);
        saveAutoRestore(false);
        DatabaseManager.getInstance().closeAll();
        clearBackupDir();
        resetRestore(true);
        sendProgress(501, restoreState, 0, dealtSize, totalSize, 0L);
    }

    /**
     * Called at the end of BackupListDownloadThread, once BCL.db is in place. The list is loaded
     * here, but downloading starts on the handler thread through 305.
     */
    public boolean onBackupListDownloaded(Context context) {
        FileUtils.mkdirs(backupDir);
        loadRestoreList();
        workHandler.sendEmptyMessage(305);
        return false;
    }

    /**
     * Retries the blocks the pool flagged as failed. Each flagged list is reloaded and its flag
     * cleared, the pool's index returns to 0 and backupState goes back to 2. File blocks go first;
     * the message list starts here only when no file retry is due, because the end of a file pass
     * already switches to message upload when msgBackupList has blocks.
     */
    public final void uploadFailedFilesAgain() {
        Logger.info(TAG, "upload failed file again");
        boolean fileFailed = BackUpThreadPool.getInstance().getFileFlag();
        boolean retryFiles;
        boolean retryMessages;
        if (fileFailed) {
            if (backupList != null) {
                backupList.clearBlocks();
            } else {
                backupList = new MessageBlockList();
            }
            // clearBlocks keeps the same list object, which UserSession.callHistory may also point
            // to, and loadDefault refills it for the same record.
            backupList.loadDefault(this, backupRecordId);
            BackUpThreadPool.getInstance().setFileFlag(false);
            retryFiles = true;
        } else {
            retryFiles = false;
        }
        if (BackUpThreadPool.getInstance().getMessageFlag()) {
            if (msgBackupList != null) {
                msgBackupList.clear();
            } else {
                msgBackupList = new MessageBlockList();
            }
            msgBackupList.loadExtraBlocks(this);
            BackUpThreadPool.getInstance().setMessageFlag(false);
            retryMessages = true;
        } else {
            retryMessages = false;
        }
        BackUpThreadPool.getInstance().resetIndex();
        backupState = 2;
        saveBackupState(2);
        if (backupList != null && backupList.getCount() > 0 && retryFiles) {
            Logger.info(TAG, "upload failed file again... bcl.size = " + backupList.getCount());
            UserSession.getInstance().callHistory = backupList;
            uploadFile(0);
        } else if (msgBackupList != null && msgBackupList.getCount() > 0 && retryMessages) {
            Logger.info(TAG, "upload failed file again... msg bcl.size = " + msgBackupList.getCount());
            switchToMessageUpload();
        } else {
            Logger.info(TAG, "uploadFailedFileAgain else");
        }
    }

    /**
     * Wipes every trace of cloud backup and restore: sizes and ids in memory, the three stored
     * states and the backup mode, both restore start times, the media registry, the backup content
     * and task tables, the staging folders, the msg_bcl table and CloudSettings. The screen gets
     * 312 at the end.
     */
    public void clearAllCloudData() {
        UserSession.getInstance().callHistory.clearBlocks();
        UserSession.getInstance().largeFileIndex = -1;
        backupRecordId = 0;
        totalSize = 0L;
        dealtSize = 0L;
        progressMap.clear();
        // Both cancel flags are set to true, so a pool result still in flight queues nothing
        // further in workHandler.
        UserSession.getInstance().uploadCancelled = true;
        UserSession.getInstance().downloadCancelled = true;
        backupState = 0;
        SettingTable.saveIntSetting(PrefKeys.BACKUP_STATE, 0, this);
        restoreState = 0;
        SettingTable.saveIntSetting(PrefKeys.RESTORE_STATE, 0, this);
        msgBackupState = 0;
        SettingTable.saveIntSetting(PrefKeys.MSG_BACKUP_STATE, 0, this);
        backupMode = 0;
        SettingTable.saveIntSetting(PrefKeys.BACKUP_MODE, 0, this);
        SettingTable.saveLongSetting(PrefKeys.AUTO_RESTORE_START_TIME, 0L, this);
        SettingTable.saveLongSetting(PrefKeys.RESTORE_START_TIME, 0L, this);
        CloudMediaRegistry.clear(this);
        BackupContentDao.clearAll(this);
        BackupTaskDao.clearAll(this);
        FileUtils.deleteDir(backupDir);
        MsgCloudBclTable.clearBclTable();
        CloudSettings.reset();
        DeviceUtil.deleteDir(new File(LocalPaths.MSG_BACKUP_DIR));
        Handler handler = clientHandler;
        if (handler != null) {
            handler.sendEmptyMessage(312);
        }
    }

    /**
     * Runs on BackupPrepareThread. kexin.db is copied into backupDir first, because the module
     * steps work on that copy (targetPath) and not on the live file; if the copy fails, the backup
     * fails at once.
     */
    public boolean prepareBackup(Context context, int backupType) {
        FileUtils.mkdirs(backupDir);
        String sourcePath = databaseDir + "kexin.db";
        String targetPath = backupDir + "kexin.db";
        if (!FileUtils.copy(sourcePath, targetPath)) {
            Logger.info(CMCoreService.TAG, "kexin.db copy fail ,return default ui");
            failBackup();
            return false;
        }
        UserSession.getInstance().uploadCancelled = false;
        // The backup record is created inside this call's argument list, so backupRecordId is set
        // before backupUserData runs and every later module gets the same id.
        backupUserData(context, sourcePath, targetPath, backupType, backupRecordId = createBackupRecord(backupType));
        backupSettingsDb(context, sourcePath, targetPath, backupType, backupRecordId);
        backupMessages(context, targetPath, backupType, backupRecordId);
        backupMediaModules(context, targetPath, backupType, backupRecordId);
        // The file list is read for the record only after all modules have added their entries;
        // the message list is loaded separately and uploads after the files.
        loadBackupList(this, backupRecordId);
        msgBackupList.loadExtraBlocks(this);
        // Uploading starts on the handler thread through 304.
        workHandler.sendEmptyMessage(304);
        return true;
    }

    /**
     * Hands a message block to the same BackUpThreadPool used for files. A paused or cancelled
     * backup or an empty list stops it quietly, and isSecondaryNumber other than 2 posts 105 so
     * handleCloudError can retry or ask the user. It is synchronized on the service, like
     * uploadFile and downloadFile, so only one caller hands the pool work at a time.
     */
    public final synchronized void uploadMessageFile(int index) {
        if (isBackupStopped(backupState)) {
            return;
        }
        if (backupList.getCount() == 0) {
            return;
        }
        if (UserSession.getInstance().isSecondaryNumber != 2) {
            workHandler.sendEmptyMessage(105);
            return;
        }
        BackUpThreadPool.getInstance().runBackUp(backupList, index, workHandler, this);
    }

    /**
     * Copies one named file between two folders, joining each folder string to the name with no
     * separator added. The copy's result is ignored.
     */
    public final void copyDatabase(String sourceDir, String targetDir, String name) {
        FileUtils.copy(sourceDir + name, targetDir + name);
    }

    /**
     * Only the premium or super vault product ids get media backup; any other returns false with
     * nothing done. The picture, video, local-file and record modules run only when backupType is
     * not 0, while MediaSyncManager and PictureFileSync run for every type. isBackupRunning is
     * checked between modules, so a cancel during preparation, which leaves backupState at 0,
     * stops before the next module; a pause (6) still counts as running and does not.
     */
    public boolean backupMediaModules(Context context, String kexinPath, int backupType, int recordId) {
        String product = CloudPackageStore.getProductId(this);
        if (!product.equals("CM_AND_IAP_PREMIUM_VAULT") && !product.equals("CM_AND_IAP_SUPER_VAULT")) {
            return false;
        }
        if (!isBackupRunning(backupState)) {
            return true;
        }
        if (backupType != 0) {
            // Progress state 1 with module 1 goes out before the picture module. Each module first
            // runs its cleanup call and then its sync call with the record id and the staged
            // kexin.db path.
            sendBackupProgress(1, 1, 0L, 0L, 0L);
            PictureCloudSync photoBackup = new PictureCloudSync();
            photoBackup.removeOrphanRecords(context);
            photoBackup.downloadPictures(context, backupType, recordId, kexinPath);
        }
        if (!isBackupRunning(backupState)) {
            return true;
        }
        if (backupType != 0) {
            VideoCloudManager videoBackup = new VideoCloudManager();
            videoBackup.cleanOrphanFiles(context);
            videoBackup.uploadLocalVideos(context, backupType, recordId, kexinPath);
            if (!isBackupRunning(backupState)) {
                return true;
            }
            LocalFileSync documentBackup = new LocalFileSync();
            documentBackup.cleanUnmatchedFiles(context);
            documentBackup.syncLocalFiles(context, backupType, recordId, kexinPath);
            if (!isBackupRunning(backupState)) {
                return true;
            }
            RecordSyncHelper audioBackup = new RecordSyncHelper();
            audioBackup.removeAllStaleFiles(context);
            audioBackup.syncAllRecords(context, backupType, recordId, kexinPath);
        }
        if (!isBackupRunning(backupState)) {
            return true;
        }
        MediaSyncManager noteBackup = new MediaSyncManager();
        noteBackup.startUpload(context);
        noteBackup.refreshFiles(context, backupType, recordId, kexinPath);
        if (!isBackupRunning(backupState)) {
            return true;
        }
        PictureFileSync passwordBackup = new PictureFileSync();
        passwordBackup.syncAll(context);
        passwordBackup.refreshLocal(context, backupType, recordId, kexinPath);
        return true;
    }

    /**
     * Runs on MessageDbUploadThread. Call records, settings and message history each go through a
     * clear call and then a migrate call before MSGCloud.db is copied into msgBackupDir and
     * uploaded. Success posts 104; after the third failure the staged copy is deleted and 308
     * starts a new thread, which runs the whole sequence again. An exception is printed and
     * nothing is posted.
     */
    public final void uploadMessageDb(Context context) {
        try {
            msgBackupState = 4;
            saveMsgBackupState(4);
            // Marks the message backup as uploading its database (4), which continueMessageBackup
            // resumes with this step after a restart.
            CloudUploadManager.getInstance().checkGroups(null);
            CallRecordMigrator.clearCallRecords();
            CallRecordMigrator.migrateCallRecords(context);
            SettingsMigrator.clearSettings();
            SettingsMigrator.migrateSettings(context);
            MessageSyncBridge.clearHistory();
            MessageSyncBridge.importHistory(context);
            FileUtils.mkdirs(msgBackupDir);
            String localPath = msgBackupDir + "MSGCloud.db";
            String remotePath = CloudPaths.MSG_REMOTE_DIR + "MSGCloud.db";
            stageDatabase(databaseDir, msgBackupDir, "MSGCloud.db");
            // attempt runs 0, 1, 2: a completed result returns at once, and only a failure on
            // attempt 2 gives up, so at most three uploads are tried.
            for (int attempt = 0; attempt < 3; attempt++) {
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(localPath, remotePath, "", "", "", "application/octet-stream",
                                StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
                if (result != null && result.completed) {
                    Message message = workHandler.obtainMessage();
                    message.what = 104;
                    workHandler.sendMessage(message);
                    return;
                }
                if (attempt == 2) {
                    new File(localPath).delete();
                    workHandler.sendEmptyMessage(308);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same copy as copyDatabase, used where a live database is staged into a backup folder.
     */
    public final void stageDatabase(String sourceDir, String targetDir, String name) {
        FileUtils.copy(sourceDir + name, targetDir + name);
    }

    /**
     * Copies the downloaded BCL.db over the app's live copy as soon as it is unzipped, before any
     * file is downloaded.
     */
    public boolean restoreBclDb(Context context) {
        copyDatabase(backupDir, databaseDir, "BCL.db");
        return true;
    }

    /**
     * Always returns false; the upload itself runs on the new thread.
     */
    public boolean startMessageDbUpload(Context context) {
        startMessageDbUploadThread(context);
        return false;
    }

    /**
     * Runs on the connect thread. The MessageDispatcher is created and its listeners registered,
     * then the callback below is registered on it; its methods receive the server's events.
     */
    public final void connectJucore() {
        try {
            jucoreClient = new MessageDispatcher(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ((MessageDispatcher) jucoreClient).registerListeners();
        jucoreClient.register(new IJucoreServiceCallback() {
            // Resets the billing helper's missed-call count each time. A null friend cancels
            // notification 200 and only vibrates. Otherwise, when the friend's type-5 notification
            // rule allows it, notification 200 is posted with the rule's missed-call text, or with
            // text from PushNotifier when the rule holds null or "default"; a null text posts
            // nothing.
            public final void showMissedCallNotification(Friend friend) {
                UserSession model = UserSession.getInstance();
                model.getBillingHelper().missedCallCount = 0;
                if (friend == null) {
                    ((NotificationManager) CMCoreService.this.getSystemService("notification")).cancel(200);
                    VibratorUtils.vibrateWithAppContext();
                    return;
                }
                NotificationHelper store = new NotificationHelper(CMCoreService.this);
                if (store.needNotification(String.valueOf(friend.kID), 5)) {
                    PushRule setting = store.getNotificationSettings(String.valueOf(friend.kID), 5);
                    NotificationManager manager = (NotificationManager) CMCoreService.this.getSystemService("notification");
                    String appName = CMCoreService.this.getString(ws.cysano.burnerline.R.string.cysano);
                    String text = setting.missedCall;
                    if (text == null || text.equalsIgnoreCase("default")) {
                        text = PushNotifier.buildPushText(CMCoreService.this.getApplicationContext(), "7",
                                String.valueOf(friend.kID));
                    }
                    if (text == null) {
                        return;
                    }
                    Notification.Builder builder = new NotificationBuilders(model.getContext()).createBuilder();
                    builder.setWhen(System.currentTimeMillis());
                    builder.setTicker(text);
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    builder.setLights(Color.GREEN, 1000, 500);
                    if (!setting.soundName.equals("off")) {
                        builder.setDefaults(5);
                    }
                    // In hide mode the icon is blank and the title null instead of the app name.
                    boolean hidden = SecuritySettings.isHideMode(model.getContext());
                    if (hidden) {
                        builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_blank_icon32);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_white_icon32);
                    } else {
                        builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_icon32);
                    }
                    // Tapping opens AdActivity as a launcher start. The notification id 200 is
                    // shared with the incoming-call notification, so each replaces the other.
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName(CMCoreService.this.getPackageName(),
                            AdActivity.class.getName()));
                    intent.setFlags(270532608);
                    PendingIntent activity = PendingIntent.getActivity(CMCoreService.this, 0, intent,
                            134217728 | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentTitle(hidden ? null : appName).setContentText(text).setContentIntent(activity);
                    builder.setAutoCancel(true);
                    Notification notification = builder.getNotification();
                    notification.flags = 1;
                    manager.notify(200, notification);
                    if (setting.vibrate) {
                        VibratorUtils.vibrateWithAppContext();
                    }
                }
            }

            // Ignores a null friend. When the friend's type-3 rule allows it, privacy mode uses a
            // fixed string instead of the caller text and skips opening the call screen; otherwise
            // ReceiveCallActivity is started at once and the notification is a second way into it.
            public final void showIncomingCallNotification(Friend friend, CallRecord callLog) {
                if (friend == null) {
                    return;
                }
                UserSession model = UserSession.getInstance();
                NotificationHelper store = new NotificationHelper(CMCoreService.this);
                if (store.needNotification(String.valueOf(friend.kID), 3)) {
                    NotificationManager manager = (NotificationManager) CMCoreService.this.getSystemService("notification");
                    String appName = CMCoreService.this.getString(ws.cysano.burnerline.R.string.cysano);
                    PushRule setting = store.getNotificationSettings(String.valueOf(friend.kID), 3);
                    String text;
                    if (AppUtil.isPrivacyMode(CMCoreService.this.getApplicationContext())) {
                        text = CMCoreService.this.getString(ws.cysano.burnerline.R.string.cmn_pushmsg_offline_receive_msg);
                    } else {
                        text = setting.incomeCall;
                        if (text == null || text.equalsIgnoreCase("default")) {
                            text = PushNotifier.buildPushText(CMCoreService.this.getApplicationContext(), "6",
                                    String.valueOf(friend.kID));
                        }
                        if (text == null) {
                            return;
                        }
                    }
                    Notification.Builder builder = new NotificationBuilders(model.getContext()).createBuilder();
                    builder.setWhen(System.currentTimeMillis());
                    builder.setTicker(text);
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    builder.setLights(Color.GREEN, 1000, 500);
                    boolean hidden = SecuritySettings.isHideMode(model.getContext());
                    // Hide mode blanks the icon and title only when privacy mode is off; privacy
                    // mode shows the normal icon and app name with the fixed text.
                    if (hidden && !AppUtil.isPrivacyMode(model.getContext())) {
                        builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_blank_icon32);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_white_icon32);
                    } else {
                        builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_icon32);
                    }
                    if (!AppUtil.isPrivacyMode(CMCoreService.this.getApplicationContext())) {
                        Intent callIntent = new Intent(CMCoreService.this, ReceiveCallActivity.class);
                        callIntent.putExtra("friend", friend);
                        callIntent.putExtra("notification", true);
                        callIntent.putExtra("callLog", callLog);
                        callIntent.setFlags(281018368);
                        // A failure to start the activity is swallowed; the notification is still
                        // posted.
                        try {
                            CMCoreService.this.getApplicationContext().startActivity(callIntent);
                        } catch (Exception e) {}
                    }
                    Intent intent = new Intent(CMCoreService.this, ReceiveCallActivity.class);
                    intent.putExtra("friend", friend);
                    intent.putExtra("notification", true);
                    intent.putExtra("callLog", callLog);
                    PendingIntent activity = PendingIntent.getActivity(CMCoreService.this, 0, intent,
                            134217728 | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentTitle(hidden && !AppUtil.isPrivacyMode(model.getContext()) ? null : appName)
                            .setContentText(text)
                            .setContentIntent(activity);
                    Notification notification = builder.getNotification();
                    notification.flags = 20;
                    manager.notify(200, notification);
                    if (setting.vibrate) {
                        VibratorUtils.vibratePattern();
                    }
                }
            }

            // Called when this device's account is deactivated. The profile drops its mobile
            // number, records the deactivating user id and is saved, then the profile update goes
            // to the server under a fresh cookie and tag, which are also stored in the session's
            // map. The broadcast, cache clearing and login flags follow.
            @Override
            public void beDeactived(long userId) {
                UserSession model = UserSession.getInstance();
                UserProfile profile = UserSession.getInstance().getSettingsStore();
                profile.mobile = null;
                profile.setDeactivateUserId(userId, CMCoreService.this);
                profile.setHasDeactivate(true, CMCoreService.this);
                profile.saveToDisk(CMCoreService.this);
                UserProfileInfo info = profile.toUserProfileInfo();
                IClientInstanceBase clientInstance = Jucore.getInstance().getClientInstance();
                long incCmdCookie = CmdCookieAndTag.getIncCmdCookie();
                int incCmdTag = CmdCookieAndTag.getIncCmdTag();
                Map<Long, Integer> map = model.getUnreadCounts();
                map.put(incCmdCookie, incCmdTag);
                model.setUnreadCounts(map);
                clientInstance.UpdateMyProfile(incCmdCookie, incCmdTag, info);
                Bundle bundle = new Bundle();
                bundle.putLong("userId", userId);
                Logger.info("JucoreService", "beDeactived-----\u8bbe\u5907\u88ab\u6ce8\u9500-----userId:" + userId);
                BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_BE_DEACTIVATED, CMCoreService.this, bundle);
                MsgCache.removeAllMsgs(model.getAuthorityId());
                model.clearSessionCaches();
                model.loggedIn = false;
                model.sessionActive = false;
                FirebaseCrashlytics.getInstance().log("CMCoreService  Disconnect");
                // The profile update above is issued before Disconnect, while the client is still
                // connected; connecting and isSecondaryNumber are reset after it.
                Jucore.getInstance().getClientInstance().Disconnect();
                model.connecting = false;
                model.isSecondaryNumber = 0;
            }

            // The unread badge is broadcast every time. The message list gets the refresh when it
            // is bound, otherwise the chat screen's listener does; newCmdMessageNumsChange and
            // newBriveToMsgNumsChange route the same way.
            @Override
            public void newCmdMessage() {
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, CMCoreService.this);
                if (CMCoreService.boundComponents.contains("MessagesActivityClass")) {
                    MessageListListener listener = CMCoreService.this.messageListListener;
                    if (listener != null) {
                        listener.onChanged();
                    }
                } else {
                    ChatListener listener = CMCoreService.this.chatListener;
                    if (listener != null) {
                        listener.onNewCmdMessage();
                    }
                }
            }

            @Override
            public void newCmdMessageNumsChange(int count) {
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, CMCoreService.this);
                if (CMCoreService.boundComponents.contains("MessagesActivityClass")) {
                    MessageListListener listener = CMCoreService.this.messageListListener;
                    if (listener != null) {
                        listener.onChanged();
                    }
                } else {
                    ChatListener listener = CMCoreService.this.chatListener;
                    if (listener != null) {
                        listener.onCmdMessageCountChanged();
                    }
                }
            }

            // Sends a delete for this one user id with a fresh cookie and the fixed tag 996.
            @Override
            public void newFriendDelete(long userId) {
                Jucore.getInstance().getClientInstance()
                        .DeleteFriends(CmdCookieAndTag.getIncCmdCookie(), 996, new long[]{userId}, 1);
            }

            // Drops an invite from this account's own user id and any invite whose kID is already
            // in the invite list; otherwise it stores the invite and broadcasts refreshes for the
            // invite list and the unread badge.
            @Override
            public void newFriendInviteIn(String message, Friend friend) {
                UserSession model = UserSession.getInstance();
                FriendList3 invites = model.getInviteFriends(); // the invitefriend table, note included
                long myUserId = model.getSettingsStore().userId;
                if (friend.userId == myUserId) {
                    return;
                }
                if (invites.getFriendByKid(friend.kID) != null) {
                    return;
                }
                invites.addFriend(friend, CMCoreService.this);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_INVITATEFRIEND_DATA, CMCoreService.this);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, CMCoreService.this);
            }

            // Only an accepted invite does anything. The friend's number is compared with every
            // number of every cached contact; each match links the contact to the friend's kID and
            // sets the friend's reserveName. Because break leaves only the inner loop, a later
            // matching contact overrides an earlier one.
            @Override
            public void newFriendInviteResponse(String message, boolean accepted, Friend friend) {
                if (accepted) {
                    UserSession model = UserSession.getInstance();
                    List list = new ArrayList<>();
                    list.addAll(UserSession.getInstance().getContacts());
                    // With no match among the cached contacts, the system contacts are searched by
                    // phone, and a non-empty name there becomes reserveName.
                    boolean matched = false;
                    for (int i = 0; i < list.size(); i++) {
                        Contact contact = (Contact) list.get(i);
                        for (PhoneNumber2 number : contact.numbers) {
                            if (number != null && PhoneNumberHelper.isSameNumber(number.number, friend.number, model.getContext())) {
                                contact.friendId = friend.kID;
                                friend.reserveName = contact.getDisplayName();
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (!matched) {
                        String name = SystemContacts.findNameByPhone(UserSession.getInstance().getContext(), friend.number);
                        if (!TextUtil.isEmpty(name)) {
                            friend.reserveName = name;
                        }
                    }
                    // The friend is added to the index, to the stored list and to the server's
                    // friend list, the last with cookie and tag 0; the guide screen is then told
                    // the name.
                    FriendList2 friendList = model.getFriendList();
                    model.getFriendIndex().add(friend);
                    friendList.addFriend(friend, CMCoreService.this);
                    Vector<UserItem> vector = new Vector<>();
                    UserItem item = new UserItem();
                    item.displayName = friend.getName();
                    item.userId = friend.userId;
                    item.publicUserID = friend.kID;
                    vector.add(item);
                    Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, vector);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", friend.getName());
                    BroadcastSender.sendBroadcastWithBundle("action_guide_page_receive_friend_agree_request", CMCoreService.this, bundle);
                    GuideManager.update();
                }
            }

            // When accepted, clears the pending request counter and, only while the app is in the
            // foreground, adds the friend locally and on the server as newFriendInviteResponse
            // does, without the contact-name lookup.
            @Override
            public void newFriendResponse(int requestId, boolean accepted, Friend friend) {
                UserSession model = UserSession.getInstance();
                if (accepted) {
                    FriendRequestCounter.clear(CMCoreService.this);
                    boolean loggingIn = UserSession.getInstance().loggingIn;
                    boolean inBackground = AppStateUtil.isAppInBackground(CMCoreService.this, "JucoreService");
                    boolean loggingOut = model.loggingOut;
                    if (!inBackground) {
                        model.getFriendIndex().add(friend);
                        model.getFriendList().addFriend(friend, CMCoreService.this);
                        Vector<UserItem> vector = new Vector<>();
                        UserItem item = new UserItem();
                        item.displayName = friend.getName();
                        item.userId = friend.userId;
                        item.publicUserID = friend.kID;
                        vector.add(item);
                        Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, vector);
                    }
                }
            }

            // Decides who learns of an incoming chat message. In the background, or with nothing
            // bound, the unread badge is broadcast and a notification is posted. With the message
            // list bound, the list also refreshes. Otherwise a chat screen is bound: the
            // notification is skipped when that chat is the bound one (contains is passed as
            // chatOpen), and only then is the chat listener asked to refresh; no badge broadcast
            // is sent in this case.
            @Override
            public void newMessage(ChatGroupMessage message, ChatGroup group, DownloadAdapter adapter,
                    IncomingMessage incomingMessage) {
                CMCoreService.this.debugLog("notification: " + message.kexinId + "msgId: " + message.jucoreMsgId);
                // a voice message comes with its download built (IncomingMsgHandler.handleVoiceMsg): queue it
                if (null != adapter && null != adapter.downloaderTask) {
                    adapter.addVoiceTaskToDownloadTaskOnReceive();
                }
                boolean contains = CMCoreService.boundComponents.contains(group.groupId);
                if (AppStateUtil.isAppInBackground(CMCoreService.this, "JucoreService")) {
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, CMCoreService.this);
                    CMCoreService.this.showMessageNotification(message, false, group, adapter, incomingMessage);
                } else if (CMCoreService.boundComponents.isEmpty()) {
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, CMCoreService.this);
                    CMCoreService.this.showMessageNotification(message, false, group, adapter, incomingMessage);
                } else if (CMCoreService.boundComponents.contains("MessagesActivityClass")) {
                    CMCoreService.this.showMessageNotification(message, false, group, adapter, incomingMessage);
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, CMCoreService.this);
                    MessageListListener listener = CMCoreService.this.messageListListener;
                    if (listener != null) {
                        listener.onChanged();
                    }
                } else {
                    CMCoreService.this.showMessageNotification(message, contains, group, adapter, incomingMessage);
                    // the open chat screen of this group shows the new message
                    ChatListener listener = CMCoreService.this.chatListener;
                    if (contains && listener != null) {
                        listener.onChanged();
                    }
                }
            }

            // Posts the missed-call notification only while the app is in the background.
            @Override
            public void newMissedVoipCallNoti(Friend friend) {
                if (AppStateUtil.isAppInBackground(CMCoreService.this, "MissedCall")) {
                    showMissedCallNotification(friend);
                }
            }

            // Routes like newCmdMessage but without the badge broadcast; only the chat listener
            // receives the count and group.
            @Override
            public void newBriveToMsgNumsChange(int count, ChatGroup group) {
                if (CMCoreService.boundComponents.contains("MessagesActivityClass")) {
                    MessageListListener listener = CMCoreService.this.messageListListener;
                    if (listener != null) {
                        listener.onChanged();
                    }
                } else {
                    ChatListener listener = CMCoreService.this.chatListener;
                    if (listener != null) {
                        listener.onBriveToMsgCountChanged(count, group);
                    }
                }
            }

            // A null friend is logged and ignored.
            @Override
            public void newVoipCallMessage(int callType, Friend friend) {
                if (friend == null) {
                    Logger.error("CMCoreService", "friend is null");
                    return;
                }
                friend.printInfo();
                // The call screen opens directly when the app is in the foreground, unless the
                // keyguard is locked and privacy mode is on together. For example, foreground with
                // the screen locked and privacy on takes the notification path below.
                if (!AppStateUtil.isAppInBackground(CMCoreService.this, "Call")
                        && (!AppStateUtil.isKeyguardLocked(CMCoreService.this) || !AppUtil.isPrivacyMode(CMCoreService.this))) {
                    Intent intent = new Intent();
                    intent.putExtra("friend", friend);
                    intent.setClass(CMCoreService.this, ReceiveCallActivity.class);
                    UserSession.getInstance().getBillingHelper().incomingCall = true;
                    intent.setFlags(281018368);
                    CMCoreService.this.startActivity(intent);
                } else {
                    // The notification path saves a call record marked "missed" with the current
                    // local time, keeps the friend and record on the session as missedCallFriend
                    // and missedCallLog, and shows the incoming-call notification.
                    UserSession model = UserSession.getInstance();
                    model.getBillingHelper().incomingCall = true;
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    CallRecord callLog = new CallRecord(friend.kID, 1, "missed", time, 1, friend.authorityId);
                    callLog.saveToDatabase(CMCoreService.this);
                    model.missedCallFriend = friend;
                    model.missedCallLog = callLog;
                    showIncomingCallNotification(friend, callLog);
                }
            }

            // Returns true when a chat listener took the event and false when none is set;
            // briveToSendSmsReturnStatus below works the same way.
            @Override
            public boolean briveToSendSmsExtentMax(byte status) {
                ChatListener listener = CMCoreService.this.chatListener;
                if (listener != null) {
                    listener.onSmsLimitReached();
                    return true;
                }
                return false;
            }

            @Override
            public boolean briveToSendSmsReturnStatus(byte status, long messageId) {
                ChatListener listener = CMCoreService.this.chatListener;
                if (listener != null) {
                    listener.onSmsSendStatus(status, messageId);
                    return true;
                }
                return false;
            }

            // The chat listener is told only when a client is bound under this group id written as
            // a decimal string.
            @Override
            public void newCmdMessage(long groupId, int count) {
                if (CMCoreService.boundComponents.contains("" + groupId)) {
                    ChatListener listener = CMCoreService.this.chatListener;
                    if (listener != null) {
                        listener.onGroupCmdMessage();
                    }
                }
            }

            @Override
            public void newFriendRequest(int requestId, Friend friend) {}
        });
    }

    /**
     * Copies the downloaded BTL_2015.db over the live one; mergeRestoredData calls it after the
     * restore modules have run.
     */
    public boolean restoreBtlDb(Context context) {
        copyDatabase(backupDir, databaseDir, "BTL_2015.db");
        return true;
    }

    /**
     * Each call starts a new thread; nothing here checks for one already running.
     */
    public final synchronized void startMessageDbUploadThread(Context context) {
        new MessageDbUploadThread(context).start();
    }

    /**
     * Posts a bare code to the screen's handler; with no handler the code is dropped.
     */
    public final void sendClientMessage(int what) {
        Handler handler = clientHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            clientHandler.sendMessage(message);
        }
    }

    /**
     * Copies the staged kexin.db, whose path the restore modules were given, over the live
     * database.
     */
    public boolean restoreKexinDb(Context context) {
        copyDatabase(backupDir, databaseDir, "kexin.db");
        return true;
    }

    /**
     * The same as sendClientMessage; the upload and download result cases use it to post 313 and
     * 314.
     */
    public final void notifyClient(int what) {
        Handler handler = clientHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            clientHandler.sendMessage(message);
        }
    }

    /**
     * MSGCloud.db comes from msgBackupDir, where downloadMessageList stores it during an automatic
     * restore, and not from backupDir.
     */
    public boolean restoreMsgCloudDb(Context context) {
        copyDatabase(msgBackupDir, databaseDir, "MSGCloud.db");
        return true;
    }

    // Progress is only reported to the UI for manual backups.
    public final void sendBackupProgress(int state, int module, long dealt, long sum, long time) {
        if (backupMode == 0) {
            return;
        }
        // The screen gets code 401 with state, module, bytes done, total bytes and elapsed time in
        // a Bundle; sendProgress sends restore progress with the same keys.
        Handler handler = clientHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 401;
            Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            bundle.putInt("module", module);
            bundle.putLong("dealtSize", dealt);
            bundle.putLong("sumSize", sum);
            bundle.putLong("sumTime", time);
            message.setData(bundle);
            clientHandler.sendMessage(message);
        }
        // A finished manual backup also calls BackupNotifier.showBackupNotification, whether or
        // not a screen is attached.
        if (1 == backupMode && 5 == state) {
            BackupNotifier.showBackupNotification();
        }
    }

    /**
     * Runs on BtlUploadThread after cancelBackup. An existing zip is reused; otherwise BTL_2015.db
     * is staged from the live databases when absent and zipped. No message is posted on either
     * outcome.
     */
    public final void uploadBtlZip(Context context) {
        try {
            String btlPath = backupDir + "BTL_2015.db";
            String remotePath = CloudPaths.REMOTE_DIR + CloudPaths.BTL_ZIP;
            String zipPath = backupDir + CloudPaths.BTL_ZIP;
            File zipFile = new File(zipPath);
            File btlFile = new File(btlPath);
            if (!zipFile.exists()) {
                if (!btlFile.exists()) {
                    stageDatabase(databaseDir, backupDir, "BTL_2015.db");
                }
                ArrayList<File> files = new ArrayList<>();
                files.add(btlFile);
                ZipUtil.zip(files, zipFile);
            }
            // The raw copy is deleted before uploading, and the zip after a success or after the
            // third failed attempt.
            btlFile.delete();
            for (int attempt = 0; attempt < 3; attempt++) {
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(zipPath, remotePath, "", "", "", "application/octet-stream",
                                StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
                if (result != null && result.completed) {
                    zipFile.delete();
                    return;
                }
                if (attempt == 2) {
                    zipFile.delete();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries out the user's choice from the cloud error flow, received as the
     * ACTION_CLOUD_EXCEPTION_DEAL_ACTION broadcast. cloud_action selects backup, restore or
     * message backup, and cloud_action_state the step; a null bundle is ignored.
     */
    public final void handleCloudException(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int action = bundle.getInt("cloud_action");
        int state = bundle.getInt("cloud_action_state");
        if (action == CloudPaths.ACTION_BACKUP) {
            switch (state) {
                case 2:
                    // For pauses and cancels the matching cancelled flag is set before the
                    // transfer is stopped, so the pool's result for the interrupted file stops at
                    // the flag check in workHandler instead of queueing the next one; resuming
                    // clears the flag first.
                    UserSession.getInstance().uploadCancelled = false;
                    resumeBackup();
                    break;
                case 6:
                    UserSession.getInstance().uploadCancelled = true;
                    Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                    pauseBackup();
                    break;
                case 7:
                    UserSession.getInstance().uploadCancelled = true;
                    Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                    cancelBackup();
                    break;
                case 8:
                    uploadFailedFilesAgain();
                    break;
                case 9:
                    continueAfterFailedUpload();
                    break;
                default:
                    break;
            }
        } else if (action == CloudPaths.ACTION_RESTORE) {
            switch (state) {
                case 4:
                    UserSession.getInstance().downloadCancelled = false;
                    resumeRestore();
                    break;
                case 8:
                    UserSession.getInstance().downloadCancelled = true;
                    Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                    pauseRestore();
                    break;
                case 9:
                    UserSession.getInstance().downloadCancelled = true;
                    Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
                    cancelRestore();
                    break;
                case 10:
                    retryFailedDownloads();
                    break;
                case 11:
                    finishFailedDownloads();
                    break;
                default:
                    break;
            }
        } else if (action == CloudPaths.ACTION_MSG_BACKUP) {
            switch (state) {
                case 2:
                case 3:
                    resumeMessageBackup();
                    break;
                case 5:
                    pauseMessageBackup();
                    break;
                case 6:
                    cancelMessageBackup();
                    break;
                case 8:
                    startMessageBackup(0);
                    break;
                case 9:
                    startRestore(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts failures per item index, starting from 0 for an index not yet seen. For example, the
     * third failure of item 4 returns 3.
     */
    public final int incrementRetry(int itemIndex) {
        int count;
        if (retryCounts.containsKey(itemIndex)) {
            count = retryCounts.get(itemIndex).intValue();
        } else {
            count = 0;
        }
        count++;
        retryCounts.put(itemIndex, count);
        return count;
    }

    /**
     * Marks the restore paused (8), which makes downloadFile refuse new work through
     * isRestoreStopped, then stores and reports it. resumeRestore later continues from the pool's
     * nextIndex.
     */
    public boolean pauseRestore() {
        restoreState = 8;
        saveRestoreState(8);
        sendProgress(501, restoreState, 0, dealtSize, totalSize, 0L);
        return true;
    }

    /**
     * Sets the item's count back to 0 and returns 0.
     */
    public final int resetRetry(int itemIndex) {
        retryCounts.put(itemIndex, 0);
        return 0;
    }

    /**
     * Only the state changes here. State 5 still counts as running for isMessageBackupRunning, so
     * a restart resumes it through continueMessageBackup.
     */
    public boolean pauseMessageBackup() {
        msgBackupState = 5;
        saveMsgBackupState(5);
        return false;
    }

    /**
     * Moves a full backup from its file blocks to its message blocks. The file list and record id
     * are kept in savedBackupList and savedRecordId, backupList and the session's callHistory
     * point at msgBackupList, msgUploadMode becomes 1 and the pool index restarts at 0. Case 104
     * undoes this once MSGCloud.db is uploaded.
     */
    public final void switchToMessageUpload() {
        savedRecordId = backupRecordId;
        savedBackupList = backupList;
        backupList = msgBackupList;
        UserSession.getInstance().callHistory = backupList;
        msgUploadMode = 1;
        BackUpThreadPool.getInstance().resetIndex();
        startMessageUpload(this, msgUploadMode);
    }

    /**
     * State 6 makes uploadFile and uploadMessageFile refuse work through isBackupStopped but still
     * counts as running, so startBackup does not start another backup over it. resumeBackup
     * continues from the pool's nextIndex.
     */
    public boolean pauseBackup() {
        backupState = 6;
        saveBackupState(6);
        sendBackupProgress(backupState, 0, dealtSize, totalSize, 0L);
        return false;
    }

    /**
     * Restores every block of one type from the restore list, using the staged kexin.db path. Each
     * type goes to the class that backed it up, and types without a case fall to default and are
     * passed over.
     */
    public final void restoreModule(int type, String kexinPath) {
        for (int i = 0; i < backupList.getCount(); i++) {
            BlockItem item = backupList.getBlock(i);
            if (item != null && type == item.type) {
                SyncEntry file = item.message;
                ChatFileTask messageFile = item.task;
                switch (type) {
                    case 1:
                        new PictureCloudSync().syncPicture(this, kexinPath, file.localPath, file, autoRestore);
                        break;
                    case 2:
                        new VideoCloudManager().downloadItem(this, kexinPath, file.localPath, file, autoRestore);
                        break;
                    case 3:
                        new LocalFileSync().deleteLocalFile(this, kexinPath, file.localPath, file, autoRestore);
                        break;
                    case 4:
                    case 5:
                        new RecordSyncHelper().moveRecordFile(this, kexinPath, file.localPath, file, autoRestore);
                        break;
                    case 6:
                        new PictureFileSync().uploadFile(this, kexinPath, file.localPath, file, autoRestore);
                        break;
                    case 7:
                        // Type 7 is the settings zip: its path is set inside backupDir and it is
                        // unzipped there under OfflineDbHelper.dbName.
                        file.localPath = backupDir + CloudPaths.SETTINGS_ZIP;
                        unzipFile(backupDir, OfflineDbHelper.dbName, CloudPaths.SETTINGS_ZIP);
                        break;
                    case 9:
                        new MediaSyncManager().uploadFile(this, kexinPath, file.localPath, file, autoRestore);
                        break;
                    case 10:
                        // Message-file tasks with moduleType 1 are left to restoreMessages, which
                        // sends them through CloudMessageSender.
                        if (messageFile != null && 1 != messageFile.moduleType) {
                            MsgCloudRestoreUtils.importMessages(messageFile, kexinPath, this);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Interrupts the connect thread and waits at most 50 ms for it, then clears the field either
     * way, so a later startConnectThread can start a new one.
     */
    public void stopConnectThread() {
        Thread thread = connectThread;
        if (thread != null) {
            synchronized (thread) {
                try {
                    connectThread.interrupt();
                    connectThread.join(50L);
                } catch (InterruptedException e) {
                    errorLog("doDisconnect: failed catching connecting thread");
                } finally {
                    connectThread = null;
                }
            }
        }
    }

    /**
     * Like sendBackupProgress, but the caller picks the code and there is no mode check, so
     * restore progress always reaches an attached screen.
     */
    public final void sendProgress(int what, int state, int module, long dealt, long sum, long time) {
        Handler handler = clientHandler;
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            Bundle bundle = new Bundle();
            bundle.putInt("state", state);
            bundle.putInt("module", module);
            bundle.putLong("dealtSize", dealt);
            bundle.putLong("sumSize", sum);
            bundle.putLong("sumTime", time);
            message.setData(bundle);
            clientHandler.sendMessage(message);
        }
    }

    /**
     * Shared by backupMessages and prepareMessageBackup; it runs before the message blocks are
     * loaded with loadExtraBlocks.
     */
    public final void startMessageExport() {
        CloudUploadManager exporter = CloudUploadManager.getInstance();
        exporter.uploadPending();
        exporter.syncMessages(null);
        exporter.sortAndDelete();
    }

    /**
     * Moves past file uploading only when the pool has no thread left. With message blocks present
     * the MSGCloud.db upload comes next, otherwise the BCL and BTL upload.
     */
    public final void resumeBackupDbUpload() {
        if (BackUpThreadPool.getInstance().isRunCountZero()) {
            backupState = 2;
            saveBackupState(2);
            MessageBlockList list = msgBackupList;
            if (list != null && list.getCount() > 0) {
                startMessageDbUpload(this);
            } else {
                startBackupDbUpload(this);
            }
        } else {
            Logger.info(TAG, "resume click.thread pool exist thread.not upload bcl btl db");
        }
    }

    /**
     * null is ignored, so this setter cannot detach the client handler.
     */
    // The screens call the backup and restore steps under these names.
    public void setUiHandler(Handler handler) {
        setClientHandler(handler);
    }

    public boolean startAutoBackup(int mode) {
        return startBackup(mode);
    }

    /**
     * Cancel from the screen only pauses the backup (state 6), just as cancelDownload only pauses
     * a restore; stopRestore is the call that discards a restore.
     */
    public boolean cancelUpload() {
        return pauseBackup();
    }

    public boolean resumeUploadNext() {
        return resumeBackup();
    }

    public void resetBackupProgress(boolean resetState) {
        resetBackup(resetState);
    }

    /** A new cloud space (SET_SPACEURL answered 0): the backup starts over from idle. */
    public void resetBackupState() {
        resetBackup(true);
    }

    public void onSpaceUrlSet() {
        resetBackupState();
    }

    public boolean startRestoreFromCloud(boolean auto) {
        return startRestore(auto);
    }

    /**
     * A manual restore waits for this call after startRestoreDownload reports 206.
     */
    public void downloadFirstFile() {
        startDownload();
    }

    public boolean cancelDownload() {
        return pauseRestore();
    }

    public boolean downloadNextFile() {
        return resumeRestore();
    }

    public boolean stopRestore() {
        return cancelRestore();
    }

    public void resetRestoreProgress(boolean resetState) {
        resetRestore(resetState);
    }

    /**
     * Posts the notification of a new chat message unless that chat is on screen (chatOpen). One
     * notification per chat, under the chat id that IncomingMsgHandler.cancelGroupNotification
     * cancels; muted chats get none (NotificationHelper.needNotification).
     */
    public final void showMessageNotification(ChatGroupMessage message, boolean chatOpen, ChatGroup group,
            DownloadAdapter adapter, IncomingMessage incomingMessage) {
        // Group type 9 never notifies.
        if (message == null || group == null || chatOpen || group.groupType == 9) {
            return;
        }
        // Which mute rule applies depends on groupType: 0 checks the chatter name under rule type
        // 2, types 1 to 3 check the group id under 4, and 10 checks the group owner under 7; any
        // other type skips the check.
        NotificationHelper helper = new NotificationHelper(this);
        if (group.groupType == 0) {
            if (!helper.needNotification(message.chatterName, 2)) {
                return;
            }
        } else if (group.groupType == 1 || group.groupType == 2 || group.groupType == 3) {
            if (!helper.needNotification(group.groupId, 4)) {
                return;
            }
        } else if (group.groupType == 10) {
            if (!helper.needNotification(group.groupOwnerId, 7)) {
                return;
            }
        }
        int notifyId;
        // The notification id is the group id parsed as a number, cut to an int and made
        // non-negative, so each chat has one notification slot. A group id that is not a number
        // gets no notification. For example, "4294967301" becomes (int) 5 and id 5.
        try {
            notifyId = Math.abs((int) Long.parseLong(group.groupId));
        } catch (NumberFormatException e) {
            return;
        }
        // The group name is shown, or the chatter's name when the group has none. The text's
        // message type comes from the incoming message when one is given, otherwise from the
        // stored message.
        String name = TextUtil.isEmpty(group.groupName) ? message.chatterName : group.groupName;
        boolean privacy = AppUtil.isPrivacyMode(getApplicationContext());
        String text = privacy ? getString(ws.cysano.burnerline.R.string.cmn_pushmsg_offline_receive_msg)
                : PushNotifier.buildPushText(this, String.valueOf(incomingMessage != null
                        ? incomingMessage.msg.enumMsgType : message.messageType), name);
        if (text == null) {
            return;
        }
        boolean hidden = SecuritySettings.isHideMode(this);
        Notification.Builder builder = new NotificationBuilders(this).createBuilder();
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(text);
        if (hidden && !privacy) {
            builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_blank_icon32);
        } else {
            builder.setSmallIcon(ws.cysano.burnerline.R.drawable.welcome_white_icon32);
        }
        // Tapping opens EmptyActivity. Using notifyId as the request code keeps a separate
        // PendingIntent for each chat.
        Intent intent = new Intent(this, EmptyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(hidden && !privacy ? null : getString(ws.cysano.burnerline.R.string.cysano))
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notifyId, builder.getNotification());
        }
        ChatAlertHelper.notifyGroupMessage(this, message, group, group.groupType);
    }

    public void setClientHandler(Handler handler) {
        if (handler != null) {
            clientHandler = handler;
        }
    }

    /**
     * Unzips dir + zipName into dir and deletes the zip. It returns dir + name whether or not the
     * unzip worked, since a failure is only printed.
     */
    public final String unzipFile(String dir, String name, String zipName) {
        String zipPath = dir + zipName;
        String resultPath = dir + name;
        try {
            File file = new File(zipPath);
            ZipUtil.unzip(file, dir);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultPath;
    }

    /**
     * Only an automatic restore with a cloud-loaded list restores messages; otherwise this just
     * reports module 10 and returns true.
     */
    public boolean restoreMessages(Context context, String kexinPath) {
        sendProgress(501, 5, 10, dealtSize, totalSize, 0L);
        if (autoRestore && backupList.cloudLoaded) {
            DatabaseManager.getInstance().getUserDb(kexinPath);
            // The downloaded MSGCloud.db must contain the msg_bcl table, or false is returned with
            // nothing restored.
            if (!ExternalMsgDb.hasTable(LocalPaths.MSG_BACKUP_DIR + "MSGCloud.db", "msg_bcl")) {
                return false;
            }
            for (ChatFileTask messageFile : ExternalMsgDb.getBclDataList(LocalPaths.MSG_BACKUP_DIR + "MSGCloud.db")) {
                if (1 == messageFile.moduleType) {
                    CloudMessageSender.getInstance().sendMessage(messageFile, kexinPath);
                }
            }
            restoreModule(10, kexinPath);
            String dbName = MsgDatabaseSchema.DATABASE_NAME;
            CallRecordMigrator.moveRecordsData(dbName, kexinPath);
            SettingsMigrator.moveSettings(dbName, kexinPath);
            ChatGroupMapper.syncChatGroups(kexinPath);
        }
        return true;
    }

    public final void clearBackupDir() {
        FileUtils.deleteDir(backupDir);
    }

    /**
     * Reports module 8 to the screen and passes the type-8 blocks to restoreModule.
     */
    public boolean restoreUserData(Context context, String kexinPath) {
        sendProgress(501, 5, 8, dealtSize, totalSize, 0L);
        restoreModule(8, kexinPath);
        return true;
    }

    /**
     * Removes duplicate backup content rows before the list is zipped and uploaded.
     */
    public final void prepareUploadList(Context context, MessageBlockList list) {
        BackupContentDao.removeDuplicates(context);
    }

    /**
     * Failed downloads are retried first; with none, the restore moves to merging (state 5)
     * through 202.
     */
    public final void onDownloadFinished() {
        if (RestoreThreadPool.getInstance().getMessageFlag()) {
            retryFailedDownloads();
        } else {
            restoreState = 5;
            saveRestoreState(5);
            Handler handler = workHandler;
            if (handler != null) {
                handler.sendEmptyMessage(202);
            }
        }
    }

    /**
     * Starts a connect only when none is running; onConnectStarting runs first on the calling
     * thread.
     */
    public final void startConnectThread() {
        if (connectThread != null) {
            return;
        }
        onConnectStarting();
        connectThread = new Thread() {
            @Override
            public void run() {
                connectJucore();
                // The thread clears connectThread itself when connectJucore returns, locking the
                // same thread object that stopConnectThread locks.
                if (connectThread != null) {
                    synchronized (connectThread) {
                        connectThread = null;
                    }
                }
            }
        };
        connectThread.start();
    }

    /**
     * Does nothing unless the restore pool recorded a failure. The list is rebuilt from the
     * pending entries and walked again from index 0 in state 4; when nothing is left, the restore
     * goes on to merging with what arrived.
     */
    public final void retryFailedDownloads() {
        Logger.info(TAG, "restore failed file again");
        if (RestoreThreadPool.getInstance().getMessageFlag()) {
            if (backupList != null) {
                backupList.clearBlocks();
            } else {
                backupList = new MessageBlockList();
            }
            RestoreThreadPool.getInstance().setMessageFlag(false);
            loadPendingRestoreList();
            MessageBlockList list = backupList;
            if (list != null && list.getCount() > 0) {
                RestoreThreadPool.getInstance().resetIndex();
                restoreState = 4;
                saveRestoreState(4);
                startDownload();
            } else {
                finishFailedDownloads();
            }
        }
    }

    /**
     * Hands one block's download to the pool with the staged BCL.db path. A paused or cancelled
     * restore or an empty list stops it quietly, and isSecondaryNumber other than 2 posts 205.
     */
    public final synchronized void downloadFile(int index) {
        if (isRestoreStopped(restoreState)) {
            return;
        }
        if (backupList.getCount() == 0) {
            return;
        }
        if (UserSession.getInstance().isSecondaryNumber != 2) {
            workHandler.sendEmptyMessage(205);
            return;
        }
        // A manual restore on a network that BackupUtils does not allow is paused and error 8
        // raised; an automatic restore goes on.
        if (!BackupUtils.isNetworkAllowedForBackup(this) && !autoRestore) {
            Logger.info(TAG, "3g 4g");
            UserSession.getInstance().downloadCancelled = true;
            Jucore.getInstance().getS3StorageInstance().CloudCancelDownload();
            pauseRestore();
            notifyClient(314);
            handleCloudError(8, 0, index);
            return;
        }
        RestoreThreadPool.getInstance().restoreMessages(this, backupDir + "BCL.db", backupList, index, workHandler);
    }

    /**
     * Reports state 6 with the time since the stored start. loadRestoreStartTime reads from the
     * staged kexin.db, so it runs before clearBackupDir removes that folder; afterwards the start
     * time, stored state and auto flag are cleared and both staging folders go.
     */
    public boolean onRestoreComplete(Context context) {
        sendProgress(501, 6, 0, dealtSize, totalSize, System.currentTimeMillis() - loadRestoreStartTime());
        resetRestoreStartTime();
        saveRestoreStatePref(0);
        saveAutoRestore(false);
        DatabaseManager.getInstance().closeAll();
        clearBackupDir();
        DeviceUtil.deleteDir(new File(LocalPaths.MSG_BACKUP_DIR));
        resetRestore(true);
        BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS", this);
        BackupUtils.state = 0;
        BackupUtils.lastMessage = "";
        AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "manual_restore_end", null, 0L);
        return false;
    }

    /**
     * True only when the download reports success and the file is not empty; downloadBtlZip below
     * checks the same way. BackupListDownloadThread tries each up to three times.
     */
    public boolean downloadBclZip(Context context) {
        String localPath = backupDir + CloudPaths.BCL_ZIP;
        String remotePath = CloudPaths.REMOTE_DIR + CloudPaths.BCL_ZIP;
        return Jucore.getInstance().getS3StorageInstance()
                .DownloadFileFromCloud(localPath, remotePath, "", "", "", StorageConfig.bindedEmail, StorageConfig.emptyTextOne)
                && new File(localPath).length() > 0L;
    }

    /**
     * Runs on RestoreMergeThread once every file is in. User data and settings are restored
     * against the staged kexin.db, then DataTransferManager merges. The live kexin.db, BTL_2015.db
     * and MSGCloud.db are overwritten only after the message and file modules have run.
     */
    public boolean mergeRestoredData(Context context) {
        restoreState = 5;
        saveRestoreState(5);
        String kexinPath = backupDir + "kexin.db";
        restoreUserData(context, kexinPath);
        restoreSettings(context, kexinPath);
        // An automatic restore whose merge fails is dropped: the screen gets 503, the stored state
        // and start time are cleared and the staging folder removed; a manual restore goes on
        // regardless.
        boolean merged = DataTransferManager.restoreData(context);
        if (!merged && autoRestore) {
            Logger.info(CMCoreService.TAG, "mergeDbReseult :" + merged + ", AutoRestore:" + autoRestore);
            Handler handler = clientHandler;
            if (handler != null) {
                handler.sendEmptyMessage(503);
            }
            resetRestoreStartTime();
            saveRestoreStatePref(0);
            saveAutoRestore(false);
            DatabaseManager.getInstance().closeAll();
            clearBackupDir();
            resetRestore(true);
            return false;
        }
        // The message and file modules run before state 6, which isRestoreRunning no longer counts
        // as running.
        restoreMessages(context, kexinPath);
        restoreFileModules(context, kexinPath);
        restoreState = 6;
        saveRestoreState(6);
        restoreKexinDb(context);
        restoreBtlDb(context);
        restoreMsgCloudDb(context);
        // the chat keys come back with the restored message database, in a manual restore too
        new CryptoManager().loadRSAKeys(context);
        MessageSyncBridge.exportHistory(MsgDatabaseSchema.DATABASE_NAME, context);
        // Automatic restores with a cloud-loaded list also reload the session and resend group
        // messages; manual ones clear RESTORE_PENDING and mark the restore alert as shown.
        if (autoRestore && backupList.cloudLoaded) {
            UserSession.getInstance().reloadData();
            GroupMessageResender.resendAllGroupMessages(kexinPath);
        }
        if (!autoRestore) {
            SettingTable.saveBooleanSetting(PrefKeys.RESTORE_PENDING, false, context);
            BackupUtils.markRestoreAlertShown(this);
        }
        autoRestore = false;
        workHandler.sendEmptyMessage(306);
        return true;
    }

    /**
     * Fetches the BTL zip under the same rule as downloadBclZip.
     */
    public boolean downloadBtlZip(Context context) {
        String localPath = backupDir + CloudPaths.BTL_ZIP;
        String remotePath = CloudPaths.REMOTE_DIR + CloudPaths.BTL_ZIP;
        return Jucore.getInstance().getS3StorageInstance()
                .DownloadFileFromCloud(localPath, remotePath, "", "", "", StorageConfig.bindedEmail, StorageConfig.emptyTextOne)
                && new File(localPath).length() > 0L;
    }

    /**
     * Restores the file modules in a fixed order: pictures, videos, record types 4 and 5, local
     * files, then the MediaSyncManager and PictureFileSync blocks.
     */
    public boolean restoreFileModules(Context context, String kexinPath) {
        sendProgress(501, 5, 1, dealtSize, totalSize, 0L);
        restoreModule(1, kexinPath);
        restoreModule(2, kexinPath);
        restoreModule(4, kexinPath);
        restoreModule(5, kexinPath);
        restoreModule(3, kexinPath);
        restoreModule(9, kexinPath);
        restoreModule(6, kexinPath);
        return true;
    }

    /**
     * Starts at block 0; later blocks follow through 201 and downloadNext.
     */
    public void startDownload() {
        downloadFile(0);
    }

    /**
     * The cleanup runs on the handler thread through 311.
     */
    public boolean onMessageUploadFinished(Context context) {
        workHandler.sendEmptyMessage(311);
        return false;
    }

    // A failed download still counts as success; only an empty downloaded file fails.
    public boolean downloadMessageList(Context context) {
        String localPath = LocalPaths.MSG_BACKUP_DIR + "MSGCloud.db";
        String remotePath = CloudPaths.MSG_REMOTE_DIR + "MSGCloud.db";
        return !Jucore.getInstance().getS3StorageInstance()
                .DownloadFileFromCloud(localPath, remotePath, "", "", "", StorageConfig.bindedEmail, StorageConfig.emptyTextOne)
                || new File(localPath).length() != 0L;
    }

    /**
     * Reports module 7 and unzips the settings blocks through restoreModule.
     */
    public boolean restoreSettings(Context context, String kexinPath) {
        sendProgress(501, 5, 7, dealtSize, totalSize, 0L);
        restoreModule(7, kexinPath);
        return true;
    }

    /**
     * Uploads one block on its own MessageUploadThread; case 203 calls this again for the next
     * block or for a retry.
     */
    public final synchronized void uploadMessageFiles(int index) {
        new MessageUploadThread(this, "", backupList, index, workHandler).start();
    }

    /**
     * Continues from the pool's nextIndex while the list still has blocks past it; otherwise it
     * treats the downloads as finished. It returns false only in the second case.
     */
    public boolean resumeRestore() {
        MessageBlockList list = backupList;
        if (list != null && list.getCount() > RestoreThreadPool.getInstance().nextIndex) {
            restoreState = 4;
            saveRestoreState(4);
            Logger.info(TAG, "download new  path. index = " + RestoreThreadPool.getInstance().nextIndex);
            downloadFile(RestoreThreadPool.getInstance().nextIndex);
            return true;
        }
        Logger.info(TAG, "download index is max.index = " + RestoreThreadPool.getInstance().nextIndex);
        onDownloadFinished();
        return false;
    }

    /**
     * Walks the list one block at a time. After the last block a recorded failure raises error 10;
     * otherwise the restore moves to merging through 202.
     */
    public final void downloadNext(int index) {
        int next = index + 1;
        if (next >= backupList.getCount()) {
            if (RestoreThreadPool.getInstance().getMessageFlag()) {
                handleCloudError(10, 0, 0);
            } else {
                restoreState = 5;
                saveRestoreState(5);
                Handler handler = workHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(202);
                }
            }
        } else {
            downloadFile(next);
        }
    }

    /**
     * Finds the first message block whose task status is not 2, the status computeUploadSize
     * counts as uploaded, and restarts uploading there. When every block is done it moves to the
     * MSGCloud.db upload.
     */
    public boolean resumeMessageBackup() {
        for (int i = 0; i < backupList.getCount(); i++) {
            BlockItem item = backupList.getBlock(i);
            if (item != null && item.type == 10) {
                ChatFileTask messageFile = item.task;
                if (messageFile != null && messageFile.status != 2) {
                    msgBackupState = 2;
                    saveMsgBackupState(2);
                    uploadMessageFile(i);
                    return true;
                }
            }
        }
        msgBackupState = 4;
        saveMsgBackupState(4);
        startMessageDbUpload(this);
        return true;
    }

    /**
     * Only the staging folder is removed here.
     */
    public boolean cleanupMessageUpload() {
        clearBackupDir();
        return false;
    }

    /**
     * Continues a paused backup from the pool's nextIndex and picks the message or file path by
     * the block's type. A null block at that index only logs.
     */
    public boolean resumeBackup() {
        MessageBlockList list = backupList;
        if (list != null && list.getCount() > BackUpThreadPool.getInstance().nextIndex) {
            int index = BackUpThreadPool.getInstance().nextIndex;
            Logger.info(TAG, "upload next  file. index = " + index);
            BlockItem item = backupList.getBlock(index);
            if (item != null) {
                backupState = 2;
                saveBackupState(2);
                if (item.type == 10) {
                    Logger.info(TAG, "resume upload msg index = " + index);
                    uploadMessageFile(index);
                    return true;
                }
                Logger.info(TAG, "resume upload noMsg index = " + index);
                uploadFile(index);
                return true;
            }
            Logger.info(TAG, "click resume .get new item .item is null .");
        } else {
            Logger.info(TAG, "upload index is up to max.index = " + BackUpThreadPool.getInstance().nextIndex);
            // Past the end of the list, the database upload follows when neither failure flag is
            // set; otherwise the flagged blocks are retried.
            if (!BackUpThreadPool.getInstance().getFileFlag() && !BackUpThreadPool.getInstance().getMessageFlag()) {
                resumeBackupDbUpload();
            } else {
                uploadFailedFilesAgain();
            }
        }
        return true;
    }

    /**
     * State 7 is held only while the upload manager cleans up, then stored as 0. resetBackup(true)
     * also empties backupList and sets backupState to 0.
     */
    public boolean finishMessageBackup() {
        msgBackupState = 7;
        CloudUploadManager.getInstance().cleanUploadData();
        msgBackupState = 0;
        saveMsgBackupState(0);
        resetBackup(true);
        return false;
    }

    /**
     * Runs on MessageBackupThread, which posts 307 when this returns.
     */
    public boolean runMessageBackup(Context context, String name, int backupType) {
        msgBackupState = 1;
        saveMsgBackupState(1);
        prepareMessageBackup(context, name, backupType);
        return true;
    }

    /**
     * The handler-thread end of a backup. State 5 is reported to the screen and, for a manual
     * backup, to the notification; saveBackupState(5) then stores the task as 5 and the setting as
     * 0, the mode returns to 0 and the lists are emptied, including the file list kept in
     * savedBackupList.
     */
    public boolean onBackupComplete(long duration) {
        backupState = 5;
        if (backupMode == 0) {
            Logger.error("CloudAutoBackupUtil", "\u81ea\u52a8\u5907\u4efd\u7ed3\u675f");
        }
        sendBackupProgress(backupState, 0, dealtSize, totalSize, duration);
        if (backupMode == 1) {
            AnalyticsReporter.sendLogEvent(this, "Cloud Storage", "manual_backup_end", null, 0L);
            RatePrompt.onBackupFinished();
        }
        DatabaseManager.getInstance().closeAll();
        clearBackupDir();
        saveBackupState(backupState);
        backupMode = 0;
        saveBackupMode(0);
        resetBackup(true);
        MessageBlockList list = savedBackupList;
        if (list != null) {
            list.clearBlocks();
        }
        savedRecordId = 0;
        return true;
    }

    /**
     * Each call starts a new thread; startMessageBackup and continueMessageBackup are its callers.
     */
    public final synchronized void startMessageBackupThread(int backupType) {
        new MessageBackupThread(this, "", backupType).start();
    }

    /**
     * Sums the file sizes of a list and, as a side effect, adds items already uploaded (message
     * status 2, file uploadStatus 1) to dealtSize. For example, blocks of 5 MB uploaded, 20 MB
     * pending and 3 MB pending give 28 MB, add 5 MB to dealtSize and set largeFileIndex to 1.
     */
    public final long computeUploadSize(MessageBlockList list) {
        int count = list.getCount();
        long sum = 0L;
        for (int i = 0; i < count; i++) {
            BlockItem item = list.getBlock(i);
            if (item != null) {
                long size;
                if (item.type == 10) {
                    ChatFileTask messageFile = item.task;
                    if (messageFile == null) {
                        continue;
                    }
                    if (messageFile.status == 2) {
                        dealtSize += messageFile.fileSize;
                    }
                    size = messageFile.fileSize;
                } else {
                    SyncEntry file = item.message;
                    if (file == null) {
                        continue;
                    }
                    // A pending file of at least 10485760 bytes (10 MiB) is marked in
                    // largeFileIndex; with several, the last one wins. Message blocks never set
                    // it.
                    if (file.uploadStatus == 1) {
                        dealtSize += file.fileSize;
                    } else if (file.fileSize >= 10485760L) {
                        UserSession.getInstance().largeFileIndex = i;
                    }
                    size = file.fileSize;
                }
                sum += size;
            }
        }
        sendBackupProgress(backupState, 0, dealtSize, sum, 0L);
        return sum;
    }

    /**
     * Starts the MessageUploadThread path at block 0; an empty list stops it with a log.
     */
    public boolean startMessageFileUpload() {
        if (backupList.getCount() == 0) {
            Logger.info(TAG, "msgBcl is empty , not go on");
            return false;
        }
        uploadMessageFiles(0);
        return false;
    }

    /**
     * Read from app settings, where saveBackupState writes 0 for finished and cancelled backups.
     */
    public final int loadBackupState() {
        return SettingTable.getIntSetting(PrefKeys.BACKUP_STATE, this);
    }

    /**
     * Entered through 305 with the restore list loaded. totalSize is set inside the space check,
     * and too little free space raises error 3 with the megabytes needed and cancels the restore.
     * An empty or null list ends the restore through finishEmptyRestore.
     */
    public boolean startRestoreDownload(Context context) {
        MessageBlockList list = backupList;
        if (list != null && list.getCount() > 0) {
            UserSession.getInstance().downloadCancelled = false;
            if (!BackupUtils.hasSpaceWithLargeMargin(this, totalSize = computeDownloadSize(backupList))) {
                handleCloudError(3, BackupUtils.getRequiredSpaceMb(this, totalSize), 0);
                cancelRestore();
                return false;
            }
            restoreState = 4;
            saveRestoreState(4);
            // An automatic restore starts downloading at once; a manual one reports 206 and waits
            // for the screen to call downloadFirstFile.
            if (autoRestore) {
                startDownload();
            } else {
                sendProgress(206, restoreState, 0, dealtSize, totalSize, 0L);
            }
            return true;
        }
        Logger.info(TAG, "start download bcl is null or size = 0");
        finishEmptyRestore();
        return false;
    }

    /**
     * Read from app settings, as written by saveBackupMode.
     */
    public final int loadBackupMode() {
        return SettingTable.getIntSetting(PrefKeys.BACKUP_MODE, this);
    }

    /**
     * Creates a channel with IMPORTANCE_NONE under the package name and puts the service in the
     * foreground under id 1. onCreate and every onStartCommand call it on API 26 and above.
     */
    public final void startForegroundNotification() {
        String channel = CMCoreService.channelId;
        NotificationChannel notificationChannel = new NotificationChannel(channel, "Background Service", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }
        startForeground(1,
                new NotificationCompat.Builder(this, channel).setOngoing(true)
                        .setContentTitle("App is running in background").setPriority(NotificationCompat.PRIORITY_HIGH).setCategory("service")
                        .setSmallIcon(ws.cysano.burnerline.R.drawable.icon_notification).build());
    }

    /**
     * Maps the purchased product id to the level string stored as the backup record's title: super
     * gives "3", premium "2", standard "1", basic "0", and anything else an empty string.
     */
    public final String getVaultLevel(Context context) {
        String product = CloudPackageStore.getProductId(this);
        if (product.equals("CM_AND_IAP_SUPER_VAULT")) {
            return "3";
        }
        if (product.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            return "2";
        }
        if (product.equals("CM_AND_IAP_STANDARD_VAULT")) {
            return "1";
        }
        if (product.equals("CM_AND_IAP_BASIC_VAULT")) {
            return "0";
        }
        return "";
    }

    /**
     * The receiver also takes the cloud exception broadcast. RECEIVER_NOT_EXPORTED limits it to
     * broadcasts from this app.
     */
    public final void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Read through album.db.SettingTable from the staged kexin.db in backupDir, so the result
     * depends on that copy being there.
     */
    public final boolean loadAutoRestore() {
        return album.db.SettingTable.getBooleanSetting(PrefKeys.AUTO_RESTORE, backupDir + "kexin.db");
    }

    /**
     * Starts the message list at block 0. It is reached through 307 after a standalone message
     * backup prepares its list, and from switchToMessageUpload in a full backup; an empty list
     * returns the message backup to idle.
     */
    public boolean startMessageUpload(Context context, int mode) {
        if (backupList.getCount() == 0) {
            Logger.info(TAG, "msgBcl is empty , not go on");
            msgBackupState = 0;
            saveMsgBackupState(0);
            return false;
        }
        msgBackupState = 2;
        saveMsgBackupState(2);
        uploadMessageFile(0);
        return true;
    }

    /**
     * Like loadAutoRestore, read from the staged kexin.db, under the key that autoRestore selects,
     * so autoRestore has to be loaded first.
     */
    public final int loadRestoreState() {
        return autoRestore ? album.db.SettingTable.getIntSetting(PrefKeys.AUTO_RESTORE_STATE, backupDir + "kexin.db")
                : album.db.SettingTable.getIntSetting(PrefKeys.RESTORE_STATE, backupDir + "kexin.db");
    }

    /**
     * The handler-thread start of a backup's upload phase (304). totalSize covers the files and
     * the message files together, so progress runs across both halves; an empty file list fails
     * the backup.
     */
    public boolean startFileUpload(Context context, int mode) {
        if (backupList.getCount() == 0) {
            Logger.info(TAG, "bcl is empty , not go on");
            failBackup();
            return false;
        }
        backupState = 2;
        saveBackupState(2);
        totalSize = computeUploadSize(backupList) + computeUploadSize(msgBackupList);
        uploadFile(0);
        return true;
    }

    /**
     * Read from app settings, where saveMsgBackupState writes.
     */
    public final int loadMsgBackupState() {
        return SettingTable.getIntSetting(PrefKeys.MSG_BACKUP_STATE, this);
    }

    public void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * Read from the staged kexin.db under the key that autoRestore selects.
     */
    public final long loadRestoreStartTime() {
        return autoRestore ? album.db.SettingTable.getLongSetting(PrefKeys.AUTO_RESTORE_START_TIME, backupDir + "kexin.db")
                : album.db.SettingTable.getLongSetting(PrefKeys.RESTORE_START_TIME, backupDir + "kexin.db");
    }

    /**
     * Standard, premium or super vault only; other products return false. resetDatabase receives
     * the live and staged kexin.db paths and the record id.
     */
    public boolean backupSettingsDb(Context context, String sourcePath, String targetPath, int backupType, int recordId) {
        String product = CloudPackageStore.getProductId(this);
        if (!product.equals("CM_AND_IAP_STANDARD_VAULT") && !product.equals("CM_AND_IAP_PREMIUM_VAULT")
                && !product.equals("CM_AND_IAP_SUPER_VAULT")) {
            return false;
        }
        if (!isBackupRunning(backupState)) {
            return true;
        }
        sendBackupProgress(1, 7, 0L, 0L, 0L);
        DatabaseMigrator.resetDatabase(context, sourcePath, targetPath, backupType, recordId);
        return true;
    }

    /**
     * Inserts the task row for this backup: the device id as content, the backup type as flag,
     * "android" as path, the start time in both timestamp and duration, status 1, the vault level
     * as title and size 0. The row id, cast to int, becomes backupRecordId.
     */
    public int createBackupRecord(int backupType) {
        CloudMsgRecord record = new CloudMsgRecord();
        record.content = DeviceUtil.getDeviceId(this);
        record.flag = backupType;
        record.path = "android";
        record.duration = record.timestamp = System.currentTimeMillis();
        record.status = 1;
        record.title = getVaultLevel(this);
        record.size = 0L;
        return (int) BackupTaskDao.insertTask(this, record);
    }

    /**
     * Sums sizes like computeUploadSize but counts items already downloaded (downloaded or
     * downloadStatus 1) into dealtSize, and reports the result as restore state 4.
     */
    public final long computeDownloadSize(MessageBlockList list) {
        int count = list.getCount();
        long sum = 0L;
        for (int i = 0; i < count; i++) {
            BlockItem item = list.getBlock(i);
            if (item != null) {
                long size;
                if (item.type == 10) {
                    ChatFileTask messageFile = item.task;
                    if (messageFile == null) {
                        continue;
                    }
                    if (messageFile.downloaded == 1) {
                        dealtSize += messageFile.fileSize;
                    }
                    size = messageFile.fileSize;
                } else {
                    SyncEntry file = item.message;
                    if (file == null) {
                        continue;
                    }
                    if (file.downloadStatus == 1) {
                        dealtSize += file.fileSize;
                    }
                    size = file.fileSize;
                }
                sum += size;
            }
        }
        sendProgress(501, 4, 0, dealtSize, sum, 0L);
        return sum;
    }

    // Retries silently when the dialog can't be shown, otherwise asks the user through CloudExceptionDialogActivity.
    public final void handleCloudError(int errorType, int minSpace, int index) {
        // Error 6 retries the message upload at the given index with no dialog.
        if (errorType == 6) {
            uploadMessageFile(index);
            return;
        }
        boolean locked = UserSession.isLocked;
        UserSession model = UserSession.getInstance();
        boolean loggingOut = model.loggingOut;
        int authorityId = model.getAuthorityId();
        boolean connecting = UserSession.getInstance().connecting;
        boolean loggedIn = model.loggedIn;
        boolean connected = UserSession.getInstance().isSecondaryNumber == 2;
        // && binds tighter than ||: the quiet branch is taken when logging out with authority id 0
        // and not connecting, or when not logged in, locked or not connected. It handles only
        // types 0, 1, 3, 4, 5, 9 and 10; others, such as 7 and 8 from the network checks, do
        // nothing further here.
        if (loggingOut && authorityId == 0 && !connecting || !loggedIn || locked || !connected) {
            switch (errorType) {
                case 0:
                case 1:
                    uploadFile(index);
                    break;
                case 3:
                case 4:
                case 5:
                    downloadFile(RestoreThreadPool.getInstance().nextIndex);
                    break;
                case 9:
                    uploadFailedFilesAgain();
                    break;
                case 10:
                    retryFailedDownloads();
                    break;
                default:
                    break;
            }
        } else {
            // Otherwise the dialog activity is started from the service as a new task, with the
            // error type and the space figure.
            Intent intent = new Intent(this, CloudExceptionDialogActivity.class);
            intent.putExtra("cloud_exception_id", errorType);
            intent.putExtra("cloud_min_space", minSpace);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Reports module 10 and exports the messages; like the other module steps it returns true even
     * when the backup is no longer running.
     */
    public boolean backupMessages(Context context, String kexinPath, int backupType, int recordId) {
        if (!isBackupRunning(backupState)) {
            return true;
        }
        sendBackupProgress(1, 10, 0L, 0L, 0L);
        startMessageExport();
        return true;
    }

    /**
     * Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection and returns
     * the serial as a string. Any failure gives "0"; below API 17 the result is an empty string.
     */
    public final String getUserSerial() {
        int sdk = Build.VERSION.SDK_INT;
        String serial = "";
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Object userManager = getSystemService("user");
                if (userManager != null) {
                    Object userHandle = android.os.Process.class.getMethod("myUserHandle", null).invoke(null);
                    serial = userManager.getClass().getMethod("getSerialNumberForUser", userHandle.getClass())
                            .invoke(userManager, userHandle).toString();
                }
            } catch (Exception e) {
                serial = "0";
            }
        }
        return serial;
    }

    /**
     * After a successful backup, records the relative paths of the uploaded photos (type 1) and
     * videos (type 2) in CloudMediaRegistry; blocks whose remote path starts with "thumbnails" are
     * left out. An empty list returns at once.
     */
    public final void registerUploadedMedia(Context context, MessageBlockList list) {
        if (list.getCount() == 0) {
            return;
        }
        ArrayList<String> photoIds = new ArrayList<>();
        ArrayList<String> videoIds = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            BlockItem item = list.getBlock(i);
            if (item != null) {
                int type = item.type;
                if (type == 1) {
                    SyncEntry file = item.message;
                    if (file != null && !file.remotePath.startsWith("thumbnails")) {
                        photoIds.add(file.relativePath);
                    }
                } else if (type == 2) {
                    SyncEntry file = item.message;
                    if (file != null && !file.remotePath.startsWith("thumbnails")) {
                        videoIds.add(file.relativePath);
                    }
                }
            }
        }
        if (!photoIds.isEmpty()) {
            CloudMediaRegistry.addPhotos(context, photoIds);
        }
        if (!videoIds.isEmpty()) {
            CloudMediaRegistry.addVideos(context, videoIds);
        }
    }

    /**
     * Reports module 8 and migrates the live kexin.db into the staged copy for the record, unless
     * the backup has stopped.
     */
    public boolean backupUserData(Context context, String sourcePath, String targetPath, int backupType, int recordId) {
        if (!isBackupRunning(backupState)) {
            return true;
        }
        sendBackupProgress(1, 8, 0L, 0L, 0L);
        DatabaseMigrator.migrateDatabase(context, sourcePath, targetPath, backupType, recordId);
        return true;
    }

    /**
     * Gives up on the failed downloads, merges what arrived through 202 and clears the failure
     * flag for the next pass.
     */
    public final void finishFailedDownloads() {
        restoreState = 5;
        saveRestoreState(5);
        Handler handler = workHandler;
        if (handler != null) {
            handler.sendEmptyMessage(202);
        }
        RestoreThreadPool.getInstance().setMessageFlag(false);
    }

    /**
     * Resets the backup content flags before the list is zipped.
     */
    public final boolean syncBackupSettings(Context context) {
        return BackupContentDao.resetFlags(context);
    }

    /**
     * Drops a message backup: the staging folder is removed and the lists cleared with
     * resetBackup(false), which leaves backupState unchanged, then the message state returns to 0.
     */
    public boolean cancelMessageBackup() {
        msgBackupState = 6;
        clearBackupDir();
        resetBackup(false);
        msgBackupState = 0;
        saveMsgBackupState(0);
        return false;
    }

    /**
     * The user's choice to go on without the failed blocks: a message failure leads to the
     * MSGCloud.db upload, otherwise a file failure leads to the BCL and BTL upload. Both flags are
     * cleared afterwards.
     */
    public final void continueAfterFailedUpload() {
        if (BackUpThreadPool.getInstance().getMessageFlag()) {
            startMessageDbUpload(this);
        } else if (BackUpThreadPool.getInstance().getFileFlag()) {
            startBackupDbUpload(this);
        }
        BackUpThreadPool.getInstance().setMessageFlag(false);
        BackUpThreadPool.getInstance().setFileFlag(false);
    }

    // Finished (5) and cancelled (7) backups are stored as idle.
    public final void saveBackupState(int state) {
        // The task row keeps the real state, 5 and 7 included; only the setting is rewritten, and
        // for 7 the field too.
        BackupTaskDao.updateTaskStatus(this, state, backupRecordId);
        if (state == 7) {
            backupState = 0;
            state = 0;
        } else if (state == 5) {
            state = 0;
        }
        SettingTable.saveIntSetting(PrefKeys.BACKUP_STATE, state, this);
    }

    /**
     * A bind with no data string gets a null binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (!AppUtil.canRun(this)) {
            return null;
        }
        super.onBind(intent);
        String dataString = intent.getDataString();
        if (dataString != null) {
            if (dataString.equals("MessagesActivityClass")) {
                System.out.println("binder message List");
                boundComponents.add(dataString);
                return messagesBinder;
            }
            // The cloud screens get cloudBinder and are not added to boundComponents; any other
            // data string is handed to onComponentBound and tracked as a chat.
            if (dataString.equals("CloudOperationClass")) {
                return cloudBinder;
            }
            onComponentBound(dataString);
            boundComponents.add(dataString);
            return listenerBinder;
        }
        return null;
    }

    /**
     * Sets channelId before the foreground notification needs it, and ends with initCloudState,
     * which may resume an unfinished backup or restore at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("CMCoreService", "service created!");
        channelId = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(0, null);
        }
        registerScreenReceiver();
        callInterceptor = new CallInterceptor(this);
        callInterceptor.startListening();
        lockouter = new ShakeLockouter(getApplicationContext());
        lockouter.registerReceivers();
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService("activity");
        }
        // In one push mode the token is refreshed only when at least one user row exists; in the
        // other it is always refreshed.
        if (AppUtil.isBaiduPush(this)) {
            if (KexinUserTable.countAll(this) > 0) {
                PushManager.refreshPushToken(this);
            }
        } else {
            PushManager.refreshPushToken(this);
        }
        initCloudState();
    }

    /**
     * Undoes onCreate's receivers and listeners and stops the connect thread.
     */
    @Override
    public void onDestroy() {
        if (!AppUtil.canRun(this)) {
            return;
        }
        super.onDestroy();
        unregisterScreenReceiver();
        callInterceptor.stopListening();
        lockouter.unregisterReceivers();
        stopConnectThread();
    }

    /**
     * Called for new binds because onUnbind returns true. It tracks the client as onBind does but
     * hands out no binder.
     */
    @Override
    public void onRebind(Intent intent) {
        if (!AppUtil.canRun(this)) {
            return;
        }
        super.onRebind(intent);
        String dataString = intent.getDataString();
        if (dataString != null) {
            if (dataString.equals("MessagesActivityClass")) {
                System.out.println("rebinder message List");
                boundComponents.add(dataString);
            } else if (!dataString.equals("CloudOperationClass")) {
                boundComponents.add(dataString);
                onComponentBound(dataString);
            }
        }
    }

    /**
     * Every start with an intent launches the connect thread, at most one at a time; startReason
     * then picks any extra work.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (!AppUtil.canRun(this)) {
            return;
        }
        super.onStart(intent, startId);
        // A start without an intent only creates the phone number parser.
        if (intent == null) {
            Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
            Logger.info("CMCoreService", "service started -- intent=null !");
            return;
        }
        startConnectThread();
        String startReason = intent.getStringExtra("startReason");
        if (!TextUtil.isEmpty(startReason)) {
            if (startReason.equals("startOnBootCompleted") && AutoStartUtil.isEnabled(this)) {
                registerScreenReceiver();
                if (TextUtil.isEmpty(userSerial)) {
                    userSerial = getUserSerial();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            Service service = CMCoreService.this;
                            AppDefender.start(service, service.getPackageName(),
                                    AppDefenderActivity.class.getName(), userSerial);
                        }
                    }
                }).start();
                Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                return;
            }
            if (startReason.equals("startOnDefender")) {
                Jucore.getInstance().getPhoneNumberParser().CreatePhoneParser();
                return;
            }
            if (startReason.equals("startOnInitLock")) {
                registerScreenReceiver();
                return;
            }
            // "startAutoBackup" runs a mode-0 backup; "startOnAppLock" and unknown reasons do
            // nothing more, and the push reason refreshes the token only in that push mode.
            if (startReason.equals("startAutoBackup")) {
                startBackup(0);
            } else {
                if (startReason.equals("startOnAppLock")) {
                    return;
                }
                if (startReason.equals("startBaiduPush") && AppUtil.isBaiduPush(this)) {
                    PushManager.refreshPushToken(this);
                }
            }
        }
    }

    /**
     * The foreground notification is set up again on every command. The base result is returned
     * with the flags argument replaced by 1.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("kexin.Service", "onStartCommand flags:" + flags + ",startId:" + startId);
        if (!AppUtil.canRun(this)) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            startForeground(0, null);
        }
        // service_access 2 (DestroyAccountActivity, HelpAndAboutActivity, SetPasswordsActivity): the
        // current account is deactivated or dropped; moveType tells what becomes of its data.
        if (intent != null && intent.getIntExtra("service_access", 0) == 2) {
            new AccountDeactivator(intent.getIntExtra("moveType", 0), this).deactivate();
        }
        return super.onStartCommand(intent, 1, startId);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!AppUtil.canRun(this)) {
            return true;
        }
        String dataString = intent.getDataString();
        if (dataString != null) {
            System.out.println("unbinder message   " + dataString);
            boundComponents.remove(dataString);
        }
        return true;
    }

    /**
     * Reports and stores state 9, then sets the field to 0. The stored 9 is written in the staged
     * kexin.db inside backupDir, which clearBackupDir then passes to FileUtils.deleteDir;
     * resetRestore(false) clears the list and sizes and shuts down the pool.
     */
    public boolean cancelRestore() {
        restoreState = 9;
        saveRestoreState(9);
        sendProgress(501, restoreState, 0, dealtSize, totalSize, 0L);
        restoreState = 0;
        DatabaseManager.getInstance().closeAll();
        clearBackupDir();
        resetRestore(false);
        return false;
    }

    /**
     * Loads the blocks stored for the record into backupList and points the session's callHistory
     * at it.
     */
    public final void loadBackupList(Context context, int recordId) {
        backupList.loadFromDb(this, recordId);
        UserSession.getInstance().callHistory = backupList;
    }

    public final void saveBackupMode(int mode) {
        SettingTable.saveIntSetting(PrefKeys.BACKUP_MODE, mode, this);
    }

    /**
     * Cancels and discards the current backup: the task gets status 7, the mode returns to 0,
     * databases close, the staging folder goes, and the record's backup content rows are deleted.
     * A BtlUploadThread then uploads BTL_2015.db on its own thread.
     */
    public boolean cancelBackup() {
        backupState = 7;
        saveBackupState(7);
        backupMode = 0;
        saveBackupMode(0);
        DatabaseManager.getInstance().closeAll();
        clearBackupDir();
        sendBackupProgress(backupState, 0, dealtSize, totalSize, 0L);
        BackupContentDao.deleteByCategory(this, backupRecordId);
        resetBackup(false);
        new BtlUploadThread(this, backupRecordId).start();
        return false;
    }

    /**
     * During an automatic or idle mode, an unfinished message backup is resumed first. Otherwise a
     * running backup resumes from the latest task when that task is not finished (5) or cancelled
     * (7); if it is, or there is no task, the state is reset and a new backup starts in the stored
     * mode.
     */
    public final boolean resumePendingBackup() {
        if (backupMode == 0 && resumePendingMessageBackup()) {
            return true;
        }
        if (isBackupRunning(backupState)) {
            CloudMsgRecord record = BackupTaskDao.getLatestTask(this);
            if (record != null) {
                int status = record.status;
                if (status != 5 && status != 7) {
                    resumeBackupFromRecord(this, record.fileType, backupState, record.flag);
                    return true;
                }
            }
            backupState = 0;
            SettingTable.saveIntSetting(PrefKeys.BACKUP_STATE, 0, this);
            clearBackupDir();
            startBackup(backupMode);
            return true;
        }
        return false;
    }

    /**
     * Written to app settings, where loadMsgBackupState reads it.
     */
    public final void saveMsgBackupState(int state) {
        SettingTable.saveIntSetting(PrefKeys.MSG_BACKUP_STATE, state, this);
    }

    /**
     * Sets dealtSize to dealt plus the item's size. For example, dealt 100 and a 40-byte file give
     * 140. Message blocks are counted only while msgUploadMode is 1, and progress is sent only in
     * state 2 or 6.
     */
    public final long addUploadedSize(BlockItem item, long dealt, long sum) {
        if (item == null) {
            return 0L;
        }
        int type = item.type;
        if (type == 10) {
            if (msgUploadMode == 1) {
                ChatFileTask messageFile = item.task;
                if (messageFile == null) {
                    return 0L;
                }
                dealtSize = messageFile.fileSize + dealt;
            }
        } else {
            SyncEntry file = item.message;
            if (file == null) {
                return 0L;
            }
            dealtSize = file.fileSize + dealt;
        }
        int state = backupState;
        if (state == 2) {
            sendBackupProgress(state, type, dealtSize, sum, 0L);
        } else if (state == 6) {
            sendBackupProgress(state, type, dealtSize, sum, 0L);
        }
        return dealtSize;
    }

    /**
     * Continues a backup found unfinished at start-up, from the stage it had reached. State 1
     * fails and restarts the backup; failBackup leaves backupState at 0 through
     * saveBackupState(7), so startBackup proceeds. States 2 and 6 reload both lists and sizes;
     * when checkMessages returns false for both, the database upload resumes, otherwise the
     * flagged blocks are retried. State 3 uploads BCL then BTL, and state 4 only BTL.
     */
    public final void resumeBackupFromRecord(Context context, int recordId, int state, int backupType) {
        switch (state) {
            case 1:
                failBackup();
                startBackup(backupType);
                break;
            case 2:
            case 6: {
                Logger.info(TAG, "initCloudData upload file");
                backupRecordId = recordId;
                loadBackupList(this, recordId);
                msgBackupList.loadExtraBlocks(this);
                totalSize = computeUploadSize(backupList) + computeUploadSize(msgBackupList);
                boolean filesFailed = BackUpThreadPool.getInstance().checkMessages(backupList);
                boolean messagesFailed = BackUpThreadPool.getInstance().checkMessages(msgBackupList);
                if (!filesFailed && !messagesFailed) {
                    resumeBackupDbUpload();
                } else {
                    uploadFailedFilesAgain();
                }
                break;
            }
            case 3:
                backupRecordId = recordId;
                loadBackupList(this, recordId);
                totalSize = computeUploadSize(backupList);
                startBackupDbUpload(context);
                break;
            case 4:
                backupRecordId = recordId;
                loadBackupList(this, recordId);
                totalSize = computeUploadSize(backupList);
                new BackupDbUploadThread(this, backupRecordId, true).start();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on MessageBackupThread: exports the messages and loads them as message blocks into
     * backupList, which startMessageUpload then uploads through 307.
     */
    public boolean prepareMessageBackup(Context context, String name, int backupType) {
        startMessageExport();
        backupList.loadExtraBlocks(this);
        return false;
    }

    /**
     * Written to the staged kexin.db under the key that autoRestore selects.
     */
    public final void saveRestoreStartTime(long time) {
        if (autoRestore) {
            album.db.SettingTable.saveLongSetting(PrefKeys.AUTO_RESTORE_START_TIME, time, backupDir + "kexin.db");
        } else {
            album.db.SettingTable.saveLongSetting(PrefKeys.RESTORE_START_TIME, time, backupDir + "kexin.db");
        }
    }

    /**
     * Sets dealtSize to dealt plus the item's size and sends restore progress only in state 4 or
     * 8.
     */
    public final long addDownloadedSize(BlockItem item, long dealt, long sum) {
        if (item == null) {
            return 0L;
        }
        int type = item.type;
        if (type == 10) {
            ChatFileTask messageFile = item.task;
            if (messageFile == null) {
                return 0L;
            }
            dealtSize = messageFile.fileSize + dealt;
        } else {
            SyncEntry file = item.message;
            if (file == null) {
                return 0L;
            }
            dealtSize = file.fileSize + dealt;
        }
        int state = restoreState;
        if (state == 4) {
            sendProgress(501, state, type, dealtSize, sum, 0L);
        } else if (state == 8) {
            sendProgress(501, state, type, dealtSize, sum, 0L);
        }
        return dealtSize;
    }

    /**
     * A running manual backup is never interrupted.
     */
    public boolean startBackup(int mode) {
        if (backupMode == 1 && isBackupRunning(backupState)) {
            Logger.info(TAG, "manual backup is ing , not go on");
            return true;
        }
        // A new automatic request (mode 0) while in mode 0 yields to a running message backup or
        // restore. A manual request (mode 1) cancels a running automatic backup and pauses a
        // message backup before starting. For example, auto state 2 plus a manual request:
        // cancelBackup leaves state 0, and the manual backup begins.
        if (backupMode == 0) {
            if (mode == 0) {
                if (isMessageBackupRunning(msgBackupState)) {
                    Logger.info(TAG, "msg backup is ing , auto backup not go on");
                    return true;
                }
                if (isRestoreRunning(restoreState)) {
                    Logger.info(TAG, "restore is ing , auto backup not go on");
                    return true;
                }
            } else if (mode == 1) {
                if (isBackupRunning(backupState)) {
                    Logger.info(TAG, "backup manual ,cancel auto upload");
                    Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
                    cancelBackup();
                }
                if (isMessageBackupRunning(msgBackupState)) {
                    Logger.info(TAG, "pause upload msg process");
                    pauseMessageBackup();
                }
            }
        }
        // Any backup still running, or any restore, stops the request; these checks return false,
        // the earlier ones true.
        if (isBackupRunning(backupState)) {
            Logger.info(TAG, "backup is ing , not go on");
            return false;
        }
        if (isRestoreRunning(restoreState)) {
            Logger.info(TAG, "restore is ing , not go on");
            return false;
        }
        // The stage and mode are stored before the preparation thread starts, so a restart during
        // preparation finds state 1.
        resetBackup(true);
        backupState = 1;
        saveBackupState(1);
        backupMode = mode;
        saveBackupMode(mode);
        FileUtils.mkdirs(backupDir);
        sendBackupProgress(1, 0, 0L, 0L, 0L);
        new BackupPrepareThread(this, backupMode).start();
        return true;
    }

    /**
     * Called once from onCreate. backupDir has to be set before the loads below, since
     * loadAutoRestore and loadRestoreState read the staged kexin.db there, and autoRestore before
     * restoreState, since it selects the key.
     */
    public final void initCloudState() {
        backupList = new MessageBlockList();
        msgBackupList = new MessageBlockList();
        // The databases path is built from the package name rather than taken from the platform.
        databaseDir = "/data/data/" + getApplicationContext().getPackageName() + "/databases/";
        backupDir = LocalPaths.BACKUP_DIR;
        msgBackupDir = LocalPaths.MSG_BACKUP_DIR;
        StorageConfig.bindedEmail = SettingTable.getStringSetting(PrefKeys.CLOUD_KEY, this);
        StorageConfig.emptyTextOne = SettingTable.getStringSetting(CloudPaths.SECRET_PREF_KEY, this);
        backupState = loadBackupState();
        backupMode = loadBackupMode();
        autoRestore = loadAutoRestore();
        restoreState = loadRestoreState();
        msgBackupState = loadMsgBackupState();
        // Resumes at most one pending job, checked in the order backup, restore, message backup.
        if (resumePendingBackup()) {
            return;
        }
        if (resumePendingRestore()) {
            return;
        }
        resumePendingMessageBackup();
    }

    /**
     * Written to the staged kexin.db in backupDir, where loadRestoreState reads it, under the key
     * that autoRestore selects.
     */
    public final void saveRestoreState(int state) {
        if (autoRestore) {
            album.db.SettingTable.saveIntSetting(PrefKeys.AUTO_RESTORE_STATE, state, backupDir + "kexin.db");
        } else {
            album.db.SettingTable.saveIntSetting(PrefKeys.RESTORE_STATE, state, backupDir + "kexin.db");
        }
    }

    /**
     * Rebuilds the list with filterBlocks' last argument true for the retry pass; automatic
     * restores add the failed cloud message blocks.
     */
    public final void loadPendingRestoreList() {
        String kexinPath = backupDir + "kexin.db";
        backupList.filterBlocks(this, kexinPath, autoRestore, true);
        if (autoRestore) {
            backupList.restoreFailedCloudMsgBcl();
        }
        UserSession.getInstance().callHistory = backupList;
    }

    /**
     * A message backup needs a product id and at least one earlier backup task; the latter missing
     * returns true without starting.
     */
    public boolean startMessageBackup(int mode) {
        if (TextUtil.isEmpty(CloudPackageStore.getProductId(this))) {
            return false;
        }
        if (!(BackupTaskDao.getLatestTask(this) != null)) {
            return true;
        }
        // A running automatic file backup is paused and its upload cancelled, and a manual one is
        // left alone; either way no message backup starts now. The same holds while a restore or
        // another message backup runs. False comes back both when there is no product id and when
        // the thread starts.
        if (isBackupRunning(backupState)) {
            int currentMode = backupMode;
            if (currentMode == 0) {
                pauseBackup();
                Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
            } else if (currentMode == 1) {
                Logger.info(TAG, "backup is ing , not go on");
            }
            return true;
        }
        if (isRestoreRunning(restoreState)) {
            Logger.info(TAG, "restore is ing , not go on");
            return true;
        }
        if (isMessageBackupRunning(msgBackupState)) {
            return true;
        }
        msgUploadMode = mode;
        FileUtils.mkdirs(msgBackupDir);
        startMessageBackupThread(mode);
        return false;
    }

    /**
     * Resumes an unfinished message backup at its stored stage and returns true, or returns false
     * when none is running.
     */
    public final boolean resumePendingMessageBackup() {
        if (isMessageBackupRunning(msgBackupState)) {
            continueMessageBackup(msgBackupState);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the restore list from the staged kexin.db with filterBlocks' last argument false;
     * automatic restores add the cloud message blocks.
     */
    public final void loadRestoreList() {
        String bclPath = backupDir + "BCL.db";
        String kexinPath = backupDir + "kexin.db";
        backupList.filterBlocks(this, kexinPath, autoRestore, false);
        if (autoRestore) {
            backupList.restoreCloudMsgBcl();
        }
        UserSession.getInstance().callHistory = backupList;
    }

    /**
     * State 1 restarts preparation, states 2, 3 and 5 reload the message blocks and resume
     * uploading, and 4 restarts the MSGCloud.db upload.
     */
    public final void continueMessageBackup(int state) {
        switch (state) {
            case 1:
                startMessageBackupThread(msgUploadMode);
                break;
            case 2:
            case 3:
            case 5:
                backupList.loadExtraBlocks(this);
                UserSession.getInstance().callHistory = backupList;
                resumeMessageBackup();
                break;
            case 4:
                startMessageDbUpload(this);
                break;
            default:
                break;
        }
    }

    /**
     * Resumes an unfinished restore through continueRestore and returns true, or returns false
     * when none is running.
     */
    public final boolean resumePendingRestore() {
        if (isRestoreRunning(restoreState)) {
            continueRestore(this);
            return true;
        }
        return false;
    }

    /**
     * Written to app settings, while loadAutoRestore reads the staged kexin.db.
     */
    public final void saveAutoRestore(boolean auto) {
        SettingTable.saveBooleanSetting(PrefKeys.AUTO_RESTORE, auto, this);
    }

    /**
     * Clears the start time in app settings under the key that autoRestore selects.
     */
    public final void resetRestoreStartTime() {
        if (autoRestore) {
            SettingTable.saveLongSetting(PrefKeys.AUTO_RESTORE_START_TIME, 0L, this);
        } else {
            SettingTable.saveLongSetting(PrefKeys.RESTORE_START_TIME, 0L, this);
        }
    }

    /**
     * Refuses while a restore or a backup runs.
     */
    public boolean startRestore(boolean auto) {
        if (isRestoreRunning(restoreState)) {
            Logger.info(TAG, "restore is ing , not go on");
            return false;
        }
        if (isBackupRunning(backupState)) {
            Logger.info(TAG, "backup is ing , not go on");
            return false;
        }
        autoRestore = auto;
        saveAutoRestore(auto);
        FileUtils.mkdirs(backupDir);
        FileUtils.mkdirs(msgBackupDir);
        // The live kexin.db is copied into backupDir first, so the restore state and start time,
        // stored in that copy, have a file to go into; the list download then runs on its own
        // thread, starting with the BTL zip.
        copyDatabase(databaseDir, backupDir, "kexin.db");
        restoreState = 0;
        saveRestoreState(0);
        saveRestoreStartTime(System.currentTimeMillis());
        new BackupListDownloadThread(this, false).start();
        return true;
    }

    /**
     * Hands a file block to the pool. A paused or cancelled backup or an empty list stops it, and
     * isSecondaryNumber other than 2 posts 105.
     */
    public final synchronized void uploadFile(int index) {
        if (isBackupStopped(backupState)) {
            return;
        }
        if (backupList.getCount() == 0) {
            Logger.info(TAG, "in upload bcl size 0");
            return;
        }
        if (UserSession.getInstance().isSecondaryNumber != 2) {
            workHandler.sendEmptyMessage(105);
            return;
        }
        // A network that BackupUtils does not allow pauses the backup, cancels the current upload,
        // tells the screen 313 and raises error 7.
        if (!BackupUtils.isNetworkAllowedForBackup(this)) {
            UserSession.getInstance().uploadCancelled = true;
            Jucore.getInstance().getS3StorageInstance().CloudCancelUpload();
            pauseBackup();
            notifyClient(313);
            handleCloudError(7, 0, index);
            return;
        }
        BackUpThreadPool.getInstance().runBackUp(backupList, index, workHandler, this);
    }

    /**
     * Written to app settings, unlike saveRestoreState, which writes to the staged copy.
     */
    public final void saveRestoreStatePref(int state) {
        if (autoRestore) {
            SettingTable.saveIntSetting(PrefKeys.AUTO_RESTORE_STATE, state, this);
        } else {
            SettingTable.saveIntSetting(PrefKeys.RESTORE_STATE, state, this);
        }
    }

    /**
     * Resumes a restore found unfinished at start-up. States 1 and 2 restart the list download,
     * with 2 skipping the BTL zip; 5 recomputes the sizes and runs the merge again.
     */
    public final boolean continueRestore(Context context) {
        switch (restoreState) {
            case 1:
                new BackupListDownloadThread(context, false).start();
                break;
            case 2:
                new BackupListDownloadThread(context, true).start();
                break;
            // State 4 does not download from nextIndex: checkMessages runs on the reloaded list,
            // then onDownloadFinished either retries flagged blocks or goes on to the merge.
            case 4:
                loadRestoreList();
                dealtSize = 0L;
                totalSize = computeDownloadSize(backupList);
                RestoreThreadPool.getInstance().checkMessages(backupList);
                onDownloadFinished();
                break;
            case 5:
                loadRestoreList();
                dealtSize = 0L;
                totalSize = computeDownloadSize(backupList);
                new RestoreMergeThread(this).start();
                break;
            // State 8 reloads the pending list and sizes but starts nothing; the screen's resume
            // continues it.
            case 8:
                loadPendingRestoreList();
                dealtSize = 0L;
                totalSize = computeDownloadSize(backupList);
                break;
            default:
                break;
        }
        // True while the restore still counts as running.
        int state = restoreState;
        return state != 0 && state != 6 && state != 9;
    }

    /**
     * Logs each time it reports running, so the log also shows every check made while a backup
     * runs.
     */
    public boolean isBackupRunning(int state) {
        if (state != 0 && state != 5 && state != 7) {
            Logger.info(TAG, "Upload is ing , not go on");
            return true;
        }
        return false;
    }

    /**
     * Runs on BackupDbUploadThread. The list is saved under backupRecordId, duplicates are removed
     * and flags reset, then state 3 is stored. A missing or empty zip is rebuilt from BCL.db,
     * which is staged from the live databases when absent.
     */
    public final boolean uploadBclZip(Context context, int recordId) {
        backupList.save(this, backupRecordId);
        prepareUploadList(context, backupList);
        syncBackupSettings(context);
        backupState = 3;
        saveBackupState(3);
        String bclPath = backupDir + "BCL.db";
        String remotePath = CloudPaths.REMOTE_DIR + CloudPaths.BCL_ZIP;
        String zipPath = backupDir + CloudPaths.BCL_ZIP;
        File zipFile = new File(zipPath);
        File bclFile = new File(bclPath);
        // An existing non-empty zip is reused; a zip error is only printed, and the upload
        // attempts still run.
        if (!zipFile.exists() || zipFile.length() == 0L) {
            if (!bclFile.exists()) {
                stageDatabase(databaseDir, backupDir, "BCL.db");
            }
            ArrayList<File> files = new ArrayList<>();
            files.add(bclFile);
            try {
                ZipUtil.zip(files, zipFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bclFile.delete();
        // Up to three attempts. Success records totalSize, the returned version and the time on
        // the task; the third failure deletes the zip and posts 303, which starts the whole
        // database upload again.
        for (int attempt = 0; attempt < 3; attempt++) {
            S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                    .UploadSmallFileToCloud(zipPath, remotePath, "", "", "", "application/octet-stream",
                            StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
            if (result != null && result.completed) {
                String version = result.version;
                long currentTimeMillis = System.currentTimeMillis();
                BackupTaskDao.updateTaskDetails(context, totalSize, version, currentTimeMillis, recordId);
                zipFile.delete();
                break;
            }
            if (attempt == 2) {
                zipFile.delete();
                workHandler.sendEmptyMessage(303);
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the working list, the session's list, largeFileIndex and the record id, and shuts
     * down the upload pool. The byte totals survive while msgUploadMode is 1, so a full backup's
     * progress carries on from its file half into its message half.
     */
    public void resetBackup(boolean resetState) {
        if (resetState) {
            backupState = 0;
        }
        backupList.clearBlocks();
        UserSession.getInstance().callHistory.clearBlocks();
        UserSession.getInstance().largeFileIndex = -1;
        backupRecordId = 0;
        if (msgUploadMode == 0) {
            totalSize = 0L;
            dealtSize = 0L;
        }
        progressMap.clear();
        BackUpThreadPool.getInstance().shutdown();
    }

    /**
     * Logs each time it reports running.
     */
    public final boolean isMessageBackupRunning(int state) {
        if (state != 0 && state != 7 && state != 6) {
            Logger.info(TAG, "msg backup is ing, not go on");
            return true;
        }
        return false;
    }

    /**
     * State 4 is stored and the task marked 5 before the BTL zip is uploaded. An existing zip is
     * reused; otherwise BTL_2015.db is staged when absent and zipped.
     */
    public final boolean uploadBtlZipAndFinish(Context context, int recordId) {
        try {
            backupState = 4;
            saveBackupState(4);
            BackupTaskDao.updateTaskStatus(this, 5, backupRecordId);
            String btlPath = backupDir + "BTL_2015.db";
            String remotePath = CloudPaths.REMOTE_DIR + CloudPaths.BTL_ZIP;
            String zipPath = backupDir + CloudPaths.BTL_ZIP;
            File zipFile = new File(zipPath);
            File btlFile = new File(btlPath);
            if (!zipFile.exists()) {
                if (!btlFile.exists()) {
                    stageDatabase(databaseDir, backupDir, "BTL_2015.db");
                }
                ArrayList<File> files = new ArrayList<>();
                files.add(btlFile);
                ZipUtil.zip(files, zipFile);
            }
            btlFile.delete();
            for (int attempt = 0; attempt < 3; attempt++) {
                S3CloudUploadResult result = Jucore.getInstance().getS3StorageInstance()
                        .UploadSmallFileToCloud(zipPath, remotePath, "", "", "", "application/octet-stream",
                                StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
                if (result != null && result.completed) {
                    Logger.info(CMCoreService.TAG, "btl_2015.zip backup complete. size = " + zipFile.length());
                    zipFile.delete();
                    saveBackupState(5);
                    break;
                }
                if (attempt == 2) {
                    zipFile.delete();
                    workHandler.sendEmptyMessage(303);
                    return false;
                }
            }
            // The duration sent with 102 is the stored record's duration minus its timestamp; a
            // missing record gives 0 minus 0.
            CloudMsgRecord record = BackupTaskDao.getTaskById(context, recordId);
            long endTime = 0L;
            long startTime;
            if (record != null) {
                startTime = record.timestamp;
                endTime = record.duration;
            } else {
                startTime = 0L;
            }
            registerUploadedMedia(context, backupList);
            Message message = workHandler.obtainMessage();
            message.what = 102;
            message.obj = endTime - startTime;
            workHandler.sendMessage(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also clears backupList, the list a backup uses too; startBackup and startRestore each refuse
     * to begin while the other runs, since both work on this list.
     */
    public void resetRestore(boolean resetState) {
        if (resetState) {
            restoreState = 0;
        }
        backupList.clearBlocks();
        totalSize = 0L;
        dealtSize = 0L;
        progressMap.clear();
        RestoreThreadPool.getInstance().shutdown();
    }

    /**
     * Logs each time it reports running.
     */
    public boolean isRestoreRunning(int state) {
        if (state != 0 && state != 6 && state != 9) {
            Logger.info(TAG, "download is ing or restore is ing, not go on");
            return true;
        }
        return false;
    }

    /**
     * BCL then BTL, on a new thread for the current record.
     */
    public boolean startBackupDbUpload(Context context) {
        new BackupDbUploadThread(context, backupRecordId, false).start();
        return true;
    }

    /**
     * Fails the backup as cancelBackup does, without the BTL upload. saveBackupState(7) already
     * sets backupState back to 0, so the backup is idle when this returns and a new one may start.
     */
    public final void failBackup() {
        backupState = 7;
        saveBackupState(7);
        backupMode = 0;
        saveBackupMode(0);
        DatabaseManager.getInstance().closeAll();
        clearBackupDir();
        sendBackupProgress(backupState, 0, dealtSize, totalSize, 0L);
        BackupContentDao.deleteByCategory(this, backupRecordId);
        resetBackup(false);
    }

    /**
     * After the file half, a recorded file failure raises error 9 for the user; otherwise the BCL
     * and BTL upload starts.
     */
    public final void finishFileUpload() {
        if (BackUpThreadPool.getInstance().getFileFlag()) {
            handleCloudError(9, 0, 0);
        } else {
            startBackupDbUpload(this);
        }
    }

    public boolean onRetryExceeded() {
        return false;
    }

    public final void onConnectStarting() {}

    /**
     * Paused (8) or cancelled (9).
     */
    public final boolean isRestoreStopped(int state) {
        return state == 8 || state == 9;
    }

    public final boolean isBackupStopped(int state) {
        return state == 6 || state == 7;
    }

    /**
     * Runs uploadMessageDb off the main thread; started by startMessageDbUploadThread and
     * restarted through 308.
     */
    public class MessageDbUploadThread extends Thread {
        public Context context;

        public MessageDbUploadThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            uploadMessageDb(context);
        }
    }

    /**
     * Prepares a message backup off the main thread, then posts 307 so the upload starts on the
     * handler thread.
     */
    public class MessageBackupThread extends Thread {
        public Context context;
        public String name;
        public int backupType;

        public MessageBackupThread(Context context, String name, int backupType) {
            this.context = context;
            this.name = name;
            this.backupType = backupType;
        }

        @Override
        public void run() {
            super.run();
            CMCoreService.this.runMessageBackup(context, name, backupType);
            CMCoreService.this.workHandler.sendEmptyMessage(307);
        }
    }

    /**
     * Runs mergeRestoredData off the main thread; started through 202 and by continueRestore in
     * state 5.
     */
    public class RestoreMergeThread extends Thread {
        public Context context;

        public RestoreMergeThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            CMCoreService.this.mergeRestoredData(context);
        }
    }

    /**
     * Downloads the restore lists off the main thread. skipBtl true resumes at the BCL step (state
     * 2); each step first checks isRestoreStopped, so a pause or cancel between steps ends the
     * thread.
     */
    public class BackupListDownloadThread extends Thread {
        public Context context;
        public boolean skipBtl;

        public BackupListDownloadThread(Context context, boolean skipBtl) {
            this.context = context;
            this.skipBtl = skipBtl;
        }

        @Override
        public void run() {
            super.run();
            if (isRestoreStopped(restoreState)) {
                return;
            }
            if (!skipBtl) {
                restoreState = 1;
                saveRestoreState(1);
                // The download runs in the loop condition: a success on the first try ends the
                // loop at attempt 0, and three failures reach attempt 2 inside the body, which
                // posts 301.
                for (int attempt = 0; attempt < 3 && !downloadBtlZip(context); attempt++) {
                    if (attempt == 2) {
                        workHandler.sendEmptyMessage(301);
                        Logger.info(TAG, "download btl.db error");
                        return;
                    }
                }
                Logger.info(TAG, "download btl.db true");
                unzipFile(backupDir, "BTL_2015.db", CloudPaths.BTL_ZIP);
            }
            if (isRestoreStopped(restoreState)) {
                return;
            }
            restoreState = 2;
            saveRestoreState(2);
            for (int attempt = 0; attempt < 3 && !downloadBclZip(context); attempt++) {
                if (attempt == 2) {
                    workHandler.sendEmptyMessage(301);
                    Logger.info(TAG, "download bcl.db error");
                    return;
                }
            }
            Logger.info(TAG, "download bcl.db true");
            unzipFile(backupDir, "BCL.db", CloudPaths.BCL_ZIP);
            restoreBclDb(context);
            // Only automatic restores fetch MSGCloud.db; three failed tries send 209 to the screen
            // and end the thread without going on.
            if (autoRestore) {
                boolean downloaded = false;
                for (int attempt = 0; attempt < 3; attempt++) {
                    downloaded = downloadMessageList(context);
                    if (downloaded) {
                        break;
                    }
                    if (attempt == 2) {
                        sendClientMessage(209);
                        Logger.info(TAG, "download msg bcl.db error");
                        return;
                    }
                }
                if (downloaded) {
                    Logger.info(TAG, "download msg bcl.db true");
                    backupList.resetCloudDownloadStatus();
                }
            }
            onBackupListDownloaded(context);
        }
    }

    /**
     * Uploads the BTL zip after a cancel; recordId is stored but uploadBtlZip does not read it.
     */
    public class BtlUploadThread extends Thread {
        public Context context;
        public int recordId;

        public BtlUploadThread(Context context, int recordId) {
            this.context = context;
            this.recordId = recordId;
        }

        @Override
        public void run() {
            super.run();
            try {
                uploadBtlZip(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the BCL zip and then the BTL zip, checking for a pause or cancel before each.
     * skipBcl resumes a backup that stopped in state 4. A failed BCL upload returns here with its
     * retry already queued as 303.
     */
    public class BackupDbUploadThread extends Thread {
        public Context context;
        public int recordId;
        public boolean skipBcl;

        public BackupDbUploadThread(Context context, int recordId, boolean skipBcl) {
            this.context = context;
            this.recordId = recordId;
            this.skipBcl = skipBcl;
        }

        @Override
        public void run() {
            super.run();
            try {
                if (isBackupStopped(backupState)) {
                    return;
                }
                // uploadBclZip returns false only after its third failure, when 303 is already
                // posted.
                if (!skipBcl && !uploadBclZip(context, recordId)) {
                    return;
                }
                if (isBackupStopped(backupState)) {
                    return;
                }
                uploadBtlZipAndFinish(context, recordId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs prepareBackup off the main thread with the mode given to startBackup as the backup
     * type.
     */
    public class BackupPrepareThread extends Thread {
        public int mode = 0;
        public Context context;

        public BackupPrepareThread(Context context, int mode) {
            this.context = context;
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            CMCoreService.this.prepareBackup(context, mode);
        }
    }

    /** What the cloud screens bind to ("CloudOperationClass"): it hands out the service. */
    public class LocalBinder extends Binder {
        public CMCoreService getService() {
            return CMCoreService.this;
        }
    }

    public class CoreServiceBinder extends LocalBinder {
    }

    /**
     * Returned for "CloudOperationClass" binds; getService hands the screen this service, so it
     * can call the backup and restore methods directly.
     */
    public class CloudBinder extends CoreServiceBinder {
        public CMCoreService getService() {
            return CMCoreService.this;
        }
    }

    /**
     * Returned for the message list bind. setListener replaces the listener, which the callbacks
     * call while "MessagesActivityClass" is bound.
     */
    public class MessagesBinder extends Binder {
        public void setListener(MessageListListener listener) {
            CMCoreService.this.messageListListener = listener;
        }

        /** The message list's refresh hook; null removes it. */
        public void setMessagesListener(final Callback callback) {
            setListener(callback == null ? null : new MessageListListener() {
                @Override
                public void onChanged() {
                    callback.onDone();
                }
            });
        }
    }

    /**
     * Returned for chat binds. One chatListener field serves whichever chat screen set it last.
     */
    public class ListenerBinder extends Binder {
        public void setListener(ChatListener listener) {
            CMCoreService.this.chatListener = listener;
        }
    }

    /**
     * Keeps screenOff current from the screen broadcasts and passes the cloud exception
     * broadcast's extras to handleCloudException. action holds the last action received.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        public String action = null;

        public ScreenReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_ON".equals(action = intent.getAction())) {
                CMCoreService.this.screenOff = false;
                Logger.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_SCREEN_ON");
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                CMCoreService.this.screenOff = true;
                Logger.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_SCREEN_OFF");
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                CMCoreService.this.screenOff = false;
                Logger.info("AppLockTask", "ScreenBroadcastReceiver: ACTION_USER_PRESENT");
            } else if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(action)) {
                handleCloudException(intent.getExtras());
            }
        }
    }
}
