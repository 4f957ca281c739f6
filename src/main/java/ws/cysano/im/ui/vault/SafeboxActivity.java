/*
 * Activity behind the vault home screen. It shows entries for photos, videos, documents,
 * recordings, notes, passwords and hidden apps, plus a slide-out right menu with help, lock and
 * cloud-backup items. In onStart it binds CMCoreService, registers a Jucore callback and a
 * CloudReceiver, and hands each of them the shared `handler`; onStop undoes all of these. Messages
 * arriving on that handler drive the backup flow: key setup, starting the service's backup, then
 * drawing its state and progress in the right menu. The menu is opened and closed by flipping
 * menuOpen and shifting mainView's left margin by the menu width. Until a vault entry has been
 * used or content exists, a guide page replaces the main view.
 */
package ws.cysano.im.ui.vault;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.backup.db.CloudPackageStore;
import app.db.helper.DataTransferManager;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.product.AlbumInfo;
import app.model.CloudKeyHandler;
import app.cloud.quota.BackupUtils;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.guide.pager.VaultGuideController;
import app.premium.util.PremiumFeatures;
import app.ui.transfer.RefreshListener;
import app.backup.notify.BackupDownloadThread;
import app.backup.notify.BackupNotifier;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.cloud.CloudRestoreOperationActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.login_registe.CloudRecoverPickupActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.others.SafeBoxSettingActivity;
import ws.cysano.im.ui.others.VaultMenuActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.im.ui.vault.receiver.CloudReceiver;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

//展示云保险箱界面的Activity
@SuppressWarnings("deprecation")
public class SafeboxActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
        OnGestureListener, OnTouchListener,
        RefreshListener {
    public static String TAG27 = "SafeboxActivity";
    public LinearLayout mainView;
    public RelativeLayout topLayout;  //顶部布局
    public ClickRightMenuRelativelayout topRightMenu;    //顶部右侧菜单点击布局
    public TextView backupNewImage; //右侧菜单备份项的new字样
    public ImageView topRightRedDot;
    /**
     * Reloaded from CloudPackageStore in onResume and again when the backup item is clicked.
     * isPremiumVault and the plan checks in onClick compare it against fixed product ID strings,
     * so a null or empty value matches none of them.
     */
    public String vaultPlan;  //产品计划标识
    public String userEmail; //绑定邮箱
    public Button setButton;  //顶部设置按钮，保险箱版有
    public Button menuButton; //顶部菜单小图标
    public TextView photoText; //保险箱照片布局
    public TextView videoText; //保险箱视频布局
    public TextView documentText; //保险箱文档布局
    public TextView audioText;  //保险箱录音布局
    public TextView noteText;   //保险箱便签布局
    public TextView passwordText;   //保险箱密码布局
    public TextView hideAppText;  //隐藏应用布局
    public RelativeLayout masterPasswordLayout; //设置管理员密码的布局
    /**
     * These four fields are filled in by initServiceConnection and onServiceConnected. cmService
     * stays null until the bind completes, which is why every backup path checks it before use.
     */
    public ServiceConnection serviceConnection; //服务绑定接口
    public CMCoreService.LocalBinder serviceBinder; //服务返回的Binder
    public Intent serviceIntent;  //服务Intent主要用于指定唯一标识
    public CMCoreService cmService; //服务实例化对象
    public GestureDetector gestureDetector;   //手势滑动检测者
    public UserSession session;  //维持用户session的
    public VaultGuideController vaultGuideView;

    /**
     * Only ever set to true, when the current user's decrypted record holds a non-empty image
     * code. Once true, it stops the lock item from taking the one-time SetLockAlertActivity route
     * for the rest of this activity's life.
     */
    public boolean lockSet = false; //是否设置了图片锁标识
    /**
     * Tracks whether mainView is currently shifted left to reveal the right menu. toggleRightMenu
     * flips it, and onFling, onTouch and refreshVaultView read it to decide whether a close is
     * needed.
     */
    public boolean menuOpen = false;  //右侧菜单是否打开
    public final int REQUEST_CODE = 101;//请求码
    /**
     * Set by dialog buttons just before they launch another screen. onRestart consumes it and
     * flips the right menu once, so the menu left open behind the dialog is closed on return.
     */
    public boolean menuPendingClose = false; //设置菜单关闭
    public MessageDialog alertDialog = null; //警告对话框
    public LoadingDialog progressDialog; //对话框加载
    public RelativeLayout helpLayout;   //帮助信息布局
    public RelativeLayout backupLayout;  //backup数据布局
    public RelativeLayout backupProgressLayout;
    public RelativeLayout guidePageLayout; //guide页面布局
    public RelativeLayout lockLayout;  //设置图片锁布局
    public TextView backupText;   //设置备份数据布局
    public TextView backupProgressText;  //备份数据进度百分比
    public ChatTalkSeekBar backupProgressBar;  //备份数据进度条布局
    public ProgressBar backupPrepareBar;   //备份准备数据进度条
    /**
     * Holds the live LayoutParams object of mainView, taken in initViews. toggleRightMenu edits
     * its leftMargin and reapplies it, so it must be the same instance the view uses.
     */
    public LinearLayout.LayoutParams mainLayoutParams;
    public LinearLayout.LayoutParams rightMenuLayoutParams;
    public Jucore jucore;
    public ClientInstCallback instCallback;
    /**
     * Both values are in pixels and set in initViews. rightMenuWidth comes straight from the
     * menu's layout params and is used as the slide distance.
     */
    public int screenWidth;
    public int rightMenuWidth;  //右侧菜单宽度
    public LinearLayout rightMenu; //右侧菜单布局

    // vault数据检查判断规则
    public final boolean isPremiumVault() {
        // Returns true only for the two premium and super plan IDs. refreshBackupStatus and
        // handleBackupState return early for any other plan, so backup progress in the menu is
        // only drawn for these plans.
        return ("CM_AND_IAP_PREMIUM_VAULT".equals(vaultPlan)
                || "CM_AND_IAP_SUPER_VAULT".equals(vaultPlan));
    }

    // 标记保险箱引导已看过
    public final void markBackupNoticeShown() {
        // Writes the same flag that refreshVaultView reads. After any vault entry, or the lock or
        // backup item, is tapped, the guide page no longer replaces the main view on the next
        // resume.
        SettingTable.saveBooleanSetting(GuideKeys.vaultThreeViewGuideOnce, true, SafeboxActivity.this);
    }

    /*
     * 广播接收者
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the three actions registered in registerActionReceiver. Any other action
            // falls through and is ignored. Passing false for the slide-menu action flips the menu
            // without sending the main slide broadcast back out.
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU".equals(action)) {
                // 移动到右侧菜单Page
                toggleRightMenu(false);
            } else if ("action_guide_page_vault_view_change"
                    .equals(action)) {
                // 主界面
                showMainView();
                // This switches straight to the main view and resets the guide pages, whatever the
                // flags that refreshVaultView checks would say.
                vaultGuideView.reset();
            } else if ("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX".equals(action)) {
                // 恢复
                checkRecoverPickupState();
            }
        }
    };

    public final void initServiceConnection() {
        // Must run before bindCmService, which does nothing while serviceIntent or
        // serviceConnection is null. onStart calls it on every start, so each start builds a fresh
        // connection object.
        serviceIntent = new Intent(SafeboxActivity.this, CMCoreService.class);
        Uri uri = Uri.parse("CloudOperationClass");//设置URI标识
        // Binding equality compares an Intent's data. This URI therefore keeps this binding
        // distinct from other bindings to CMCoreService that use a different or absent URI.
        serviceIntent.setData(uri);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Logger.logInfo(TAG27, "service connection disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Binders of any other type are ignored, so cmService stays null and backup
                // actions keep returning early.
                if (binder instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) binder;
                    // An existing service reference is kept; only a null one is taken from the
                    // binder.
                    if (cmService == null) {
                        cmService = serviceBinder.getService(); //得到服务实例
                    }

                    if (cmService != null) {
                        // Routes the service's status messages (401, 402, 403 and others) to
                        // `handler`. onStop sets this back to null before unbinding, so no
                        // messages arrive while the activity is stopped.
                        cmService.setClientHandler(handler);
                    }
                }

            }
        };
    }

    public final void disableBackupMode() {
        // Clears the session's isWifiOnly flag and resets the lock timer. It runs from onPause and
        // after a completed backup (state 5).
        session.isWifiOnly = false;
        resetLockTimer();
    }

    public final void enableBackupMode() {
        // Sets the session flag that disableBackupMode clears. It is set by refreshBackupStatus
        // while the service reports a backup in progress, and by every 401 message.
        session.isWifiOnly = true;
    }

    public final void checkPremiumPurchases() {
        // Only vault-package installs are checked. If the legacy purchase check returns true,
        // nothing else is done.
        if (!AppInstallUtil.isVaultPackage(SafeboxActivity.this)) {
            return;
        }

        if (PremiumFeatures.checkLegacyPremiumPurchases()) {
            return;
        }

        try {
            // A value of 0 for either config key sets its matching feature flag. The two keys are
            // tested independently, so both flags can be set in one call. Any exception only
            // prints a stack trace and leaves the remaining flags unchanged.
            if (PremiumFeatures.getIntConfig("CM_AND_IAP_PREMIUM_FEATURES_PART1") == 0) {
                Logger.logInfo(
                        TAG27,
                        "db show premium has purchased, so need to set");
                PremiumFeatures.setFeatureFlag(true, SafeboxActivity.this, "PremiumPart1FeatursPurchase");
            }

            if (PremiumFeatures.getIntConfig("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1") == 0) {
                Logger.logInfo(TAG27, "db show NEW premium has purchased, so need to set");
                PremiumFeatures.setFeatureFlag(true, SafeboxActivity.this, "NewPremiumPart1FeatursPurchase");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 更新备份菜单可见性
    public final void updateBackupMenuVisibility() {
        // The flag is saved when the backup item is first clicked. From then on, both the "new"
        // label and the red dot on the top-right menu stay hidden.
        boolean isHidden = SettingTable.getBooleanSetting(
                "SafeBox_Right_Menu_Backup_New_Hide", SafeboxActivity.this);
        if (isHidden) {
            backupNewImage.setVisibility(View.GONE);
            topRightRedDot.setVisibility(View.GONE);
        } else {
            backupNewImage.setVisibility(View.VISIBLE);
            topRightRedDot.setVisibility(View.VISIBLE);
        }
    }

    // 刷新Vault视图
    public final void refreshVaultView() {
        // The main view is shown when the guide-seen flag is set or vault content exists.
        // Otherwise the guide page takes the screen, and both mainView and rightMenu are hidden.
        if (SettingTable.getBooleanSetting(GuideKeys.vaultThreeViewGuideOnce, this)
                || GuideManager.hasVaultContent()) {
            showMainView();
        } else {
            guidePageLayout.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            rightMenu.setVisibility(View.GONE);

            // A menu left open is flipped closed, so that mainView is back at margin 0 when it
            // next becomes visible.
            if (menuOpen) {
                toggleRightMenu(true);
            }
            vaultGuideView.setupPages();
        }
    }

    public final void showBackupIdle() {
        // There are three mutually exclusive looks for the backup row. Idle shows text only
        // (here). showBackupProgress adds the indeterminate prepare bar. showBackupProgressLayout
        // hides both and shows the percentage bar.
        backupText.setVisibility(View.VISIBLE);
        backupPrepareBar.setVisibility(View.GONE);
        backupProgressLayout.setVisibility(View.GONE);
    }

    public void showBackupStatusDialog(int backupStatus, String args) {
        // Maps a status code to a MessageDialog, replacing whatever alertDialog held. Codes 1, 2,
        // 3 and 7 offer a navigation button that sets menuPendingClose first. Codes 4, 5, 6 and 15
        // only show a single confirm button. `args` is used only by code 5, and any unlisted code
        // shows nothing.
        switch (backupStatus) {
            // CM_AND_IAP_BASIC_VAULT或者CM_AND_IAP_STANDARD_VAULT购买过的不能备份
            case 1:
                // Captured in a final local so that the click listener sends the plan that was
                // current when the dialog was built.
                final String productId = vaultPlan;
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6655_not_allowed_backup);
                alertDialog.setMessageText(getResources().getString(R.string.Key_6656_update_plan));
                alertDialog.setPositiveButton(R.string.Key_6667_upgrade_now, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opened for a result so that onActivityResult (REQUEST_CODE) can move on
                        // to CloudOperationChooseActivity once a plan is bought.
                        menuPendingClose = true;
                        Intent intent = new Intent(SafeboxActivity.this,
                                CloudPlanSubscribeActivity.class);
                        intent.putExtra("productId", productId);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });

                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            case 2:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6655_not_allowed_backup);
                alertDialog.setMessageText(getResources().getString(R.string.Key_6663_online_vault_expired));
                alertDialog.setPositiveButton(R.string.Key_6071_check, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuPendingClose = true;
                        Intent intent = new Intent(SafeboxActivity.this,
                                CloudBackupExpiredActivity.class);
                        startActivity(intent);
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            // 备份出错，无剩余空间
            case 3:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessageText(getResources().getString(
                        R.string.Key_6657_backup_not_finish));
                alertDialog.setPositiveButton(R.string.Key_6071_check,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                menuPendingClose = true;
                                Intent intent = new Intent(
                                        SafeboxActivity.this,
                                        CloudBackupOperationActivity.class);
                                intent.putExtra("fromAlbum", true);
                                startActivity(intent);
                            }
                        });
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            //网络等待中
            case 4:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessageText(getResources().getString(R.string.Key_6670_backup_running));
                alertDialog.setSingleButton(R.string.pwd_confirm, null);
                alertDialog.show();
                break;
            //空间不足
            case 5:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6328_low_free_space);
                // `args` is formatted into the message. startBackup passes the formatted cloud
                // data folder size here.
                alertDialog.setMessageText(getString(R.string.Key_6276_device_low_space_when_backup, args));
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            //备份成功
            case 6:
                // The completion dialog closes any dialog still on screen before replacing it, so
                // two backup dialogs never stack.
                if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
                    alertDialog.dismiss();
                }
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6284_backup_completed);
                alertDialog.setMessageText(getString(R.string.Key_6662_successfully_backup));
                alertDialog.setSingleButton(R.string.pwd_confirm, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            case 7:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.Key_6658_backup_is_running);
                alertDialog.setMessageText(getResources().getString(R.string.Key_6659_see_backup_details));
                alertDialog.setPositiveButton(R.string.Key_6071_check, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuPendingClose = true;
                        Intent intent = new Intent(SafeboxActivity.this, CloudBackupOperationActivity.class);
                        intent.putExtra("fromAlbum", true);
                        startActivity(intent);
                    }
                });
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.show();
                break;
            // 网络错误
            case 15:
                alertDialog = new MessageDialog(this);
                alertDialog.setTitle(R.string.net_error_title2);
                alertDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.setOnCancelListener(null);
                alertDialog.show();
                break;
            default:
                break;
        }
    }

    public final void showBackupProgress() {
        // Shown right before the service's backup starts. It stays until a state-2 message
        // switches to the percentage layout.
        backupText.setVisibility(View.VISIBLE);
        backupPrepareBar.setVisibility(View.VISIBLE);
        backupProgressLayout.setVisibility(View.GONE);
    }

    /*************************************************************
     * Update backup progress.
     *
     * @param orignal
     *            kb
     * @param max
     *            kb
     ************************************************************/
    public final void updateProgress(long orignal, long max) {

        // A zero or negative total would divide by zero, so such updates leave the bar unchanged.
        if (max <= 0) {
            return;
        }
        // Both arguments are in KB. For example, 512 of 2048 gives 512 * 100 / 2048 = 25, shown as
        // "25%".
        int percent = (int) (orignal * 100 / max);

        // Done and total counts can drift past each other. For example, 3000 of 2048 computes 146,
        // which is clamped to 100.
        percent = percent >= 100 ? 100 : percent;
        backupProgressBar.setProgress(percent);
        backupProgressText.setText(percent + "%");
    }

    public final void showMainView() {
        // Undoes the guide-page state set in refreshVaultView.
        guidePageLayout.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        rightMenu.setVisibility(View.VISIBLE);
    }

    public final void unbindCmService() {
        // Unbinds through the application context, the same context bindCmService bound with.
        // Mixing the activity and application contexts here would not match the binding.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    public final void bindCmService() {
        // BIND_AUTO_CREATE starts the service if needed. The reference itself arrives later, in
        // onServiceConnected.
        if ((serviceIntent != null) && (serviceConnection != null)) {
            getApplicationContext().bindService(serviceIntent, serviceConnection,
                    BIND_AUTO_CREATE);
        }
    }

    public final boolean hasBackupState() {
        // Reads the stored upload state and returns true for 1, 2, 3, 4, 6 or 7. For 0, 5 and any
        // other value it returns false, and only then can startBackupCheck proceed.
        int state = SettingTable.getIntSetting(
                PreferenceStore.uploadState, this);
        return state == 1
                || state == 2
                || state == 3
                || state == 4
                || state == 6
                || state == 7;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A non-zero action index only occurs on secondary-pointer down and up events. Consuming
        // those keeps multi-touch from reaching the views, while single-finger events still pass
        // through.
        if (ev.getActionIndex() > 0) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void refreshBackupStatus() {
        // Runs when the menu opens and in onResume. Without a bound service it changes nothing, so
        // the row keeps its last look.
        if (!isPremiumVault()) {
            return;
        }

        if (cmService != null) {
            int state = cmService.backupState;
            // States 0, 6 and 7 show the idle row. Any other state sets the backup session flag
            // and leaves the row as it is, for progress messages to update.
            if (state != 0 && 6 != state && 7 != state) {
                enableBackupMode();
            } else {
                showBackupIdle();
            }
        }
    }

    // 检查恢复Pickup状态
    public final void checkRecoverPickupState() {
        // A pending cloud restore only opens the pickup screen when a product ID is also stored.
        // The result comes back to onActivityResult under request code 0.
        boolean cloudRecover = SettingTable.getBooleanSetting(
                PreferenceStore.cloudRecover, SafeboxActivity.this);
        String productId = CloudPackageStore.getProductId(SafeboxActivity.this);

        // Marks the vault guide as shown first, so the restore screen is not followed by the
        // guide.
        if (cloudRecover && !TextUtil.isEmpty(productId)) {
            SettingTable.saveBooleanSetting(GuideKeys.vaultGuideShown, true, SafeboxActivity.this);
            if (session != null) {
                session.isSoundOn = false;
            }
            Intent intent = new Intent(SafeboxActivity.this, CloudRecoverPickupActivity.class);
            startActivityForResult(intent, 0);
        }

        // isSoundOn ends up false in every case except one: cloudRecover set but with no product
        // ID, which leaves it untouched.
        if (!cloudRecover) {
            if (session != null) {
                session.isSoundOn = false;
            }
        }
    }

    // 确保默认相册
    public final void ensureDefaultAlbums() {
        // Album type 1 is the photo default and type 4 the video default. Each is inserted only if
        // AlbumDao reports none exists for that type, so repeated onCreate calls add no
        // duplicates.
        boolean hasDefaultPhotos = AlbumDao.hasDefaultAlbum(
                SafeboxActivity.this, 1);
        int userId = UserSession.getInstance().getCurrentUserId();

        if (!hasDefaultPhotos) {
            AlbumInfo ai = new AlbumInfo();
            ai.albumName = "Default Album";
            ai.albumType = 1;
            ai.authorityId = userId;
            ai.status = 1; // 状态

            AlbumDao.insertAlbum(ai, SafeboxActivity.this);
            String photoDir = StoragePaths.pictureAlbumDirPath;
            // Directories are created only alongside a newly inserted album. If an album exists
            // but its folder is gone, the folder is not recreated here.
            if (!new File(photoDir).exists()) {
                new File(photoDir).mkdirs();
            }
        }

        boolean hasDefaultVideos = AlbumDao.hasDefaultAlbum(
                SafeboxActivity.this, 4);
        if (!hasDefaultVideos) {
            AlbumInfo video = new AlbumInfo();
            video.albumName = "Default Video Album";
            video.albumType = 4;
            video.authorityId = userId;
            video.status = 1;

            AlbumDao.insertAlbum(video, SafeboxActivity.this);
            String videoDir = StoragePaths.videoAlbumDirPath;
            String thumbDir = StoragePaths.videoThumbDirPath;
            if (!new File(videoDir).exists()) {
                new File(videoDir).mkdirs();
            }
            if (!new File(thumbDir).exists()) {
                new File(thumbDir).mkdirs();
            }
        }

        // These two calls run on every onCreate, whether or not albums were added.
        DataTransferManager.createUserDirs(userId);
        DataTransferManager.createUserDocumentDirs(userId);
    }

    // 备份状态是否处于活动中
    public final boolean isCloudActive() {
        // Returns true unless the stored message-backup state is 0, 6 or 7. A true result blocks
        // startBackupCheck.
        int state = SettingTable.getIntSetting(PreferenceStore.msgBackupState, this);
        return state != 0
                && state != 7
                && state != 6;
    }

    // 用于恢复数据的数据库
    public final boolean isDatabaseReady() {
        // This state lives in the database file at this path, not in this activity's settings.
        // Values 1 through 5 count as ready, and a ready database blocks startBackupCheck.
        String dbPath = StoragePaths.databaseDirPath + "kexin.db";
        int dbState = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState, dbPath);
        return dbState == 1 || dbState == 2 || dbState == 3 || dbState == 4 || dbState == 5;
    }

    // 开始备份
    public final void startBackup() {
        Logger.logInfo(TAG27, "click in start backup");
        // Reached from handler messages 11 and 12 after key setup. Only service state 0 starts a
        // backup; states 2 to 4 show the running dialog, and any other state does nothing.
        if (cmService == null) {
            Logger.logInfo(TAG27, "mService null");
            return;
        }
        Logger.logInfo(TAG27, "mService.backUpProcessState = " + cmService.backupState);
        switch (cmService.backupState) {
            case 0:
                // Any session value other than 2 shows the network error dialog (code 15) and
                // stops.
                if (session.isSecondaryNumber != 2) {
                    showBackupStatusDialog(
                            15, "");
                    Logger.logInfo(TAG27, "not on line");
                    return;
                }
                refresh();
                // Resetting the high-water mark lets progress restart from 0. Otherwise the
                // monotonic checks in updateBackupProgress and updateSizeProgress would pin the
                // bar at the previous run's value.
                lastProgress = 0;
                long dirSize = TelviVexUtil.getFolderSizeByPath(StoragePaths.cloudDataDirPath);
                // The whole cloud data folder size is checked against free space with a margin. On
                // failure the loading dialog that refresh() just opened is dismissed again.
                if (!BackupUtils.hasSpaceWithMargin(SafeboxActivity.this,
                        dirSize)) {
                    Logger.logInfo(TAG27, "have no free size");
                    showBackupStatusDialog(
                            5,
                            BackupUtils.formatSizeDecimal(SafeboxActivity.this, dirSize));
                    dismissProgressDialog();
                    return;
                }
                // Switches the row to the prepare bar. The value 1 passed to startAutoBackup marks
                // this as the manual path, matching the "manual_backup_start" analytics event.
                showBackupProgress();
                if (cmService != null) {
                    AnalyticsReporter.sendLogEvent(SafeboxActivity.this, "Cloud Storage",
                            "manual_backup_start", null, 0);
                    Logger.logInfo(TAG27, "click in BTL_STATUS_NONE");
                    cmService.startAutoBackup(1);
                } else {
                    Logger.logInfo(TAG27, "mService null");
                }
                break;
            // While the service is in state 2, 3 or 4 a second start is refused with the "backup
            // running" dialog (code 7).
            case 2:
            case 3:
            case 4:
                showBackupStatusDialog(
                        7, "");
                break;
        }
    }

    // 更新备份进度
    public void updateBackupProgress(CMCoreService service, Bundle data) {
        // Handles message 402 and only acts while the service is in state 2. Each partNo adds
        // 5242880 (5 × 1024 × 1024) to the service's dealt size and the message's "ulnow" before
        // the sum is divided by 1024.
        if (service == null || data == null) {
            return;
        }
        if (service.backupState != 2) {
            return;
        }
        long dealt = (long) data.getDouble("ulnow");
        // For example, dealtSize 0, partNo 2 and ulnow 1024 give (0 + 10485760 + 1024) / 1024 =
        // 10241, drawn against totalSize / 1024.
        long current = (service.dealtSize + partNo * 5242880L + dealt) / 1024;
        // The value never moves backwards. A reading lower than lastProgress is replaced by
        // lastProgress, and a higher one becomes the new mark.
        if (current < this.lastProgress) {
            current = this.lastProgress;
        } else {
            this.lastProgress = current;
        }

        updateProgress(current, service.totalSize / 1024);
    }

    // 处理备份状态
    public final void handleBackupState(Bundle data) {
        // Handles message 401 for premium plans only. State 5 is completion and state 2 is the
        // start of upload with sizes; every other state leaves the UI alone.
        if (data == null) {
            return;
        }
        if (!isPremiumVault()) {
            return;
        }

        int state = data.getInt("state");

        switch (state) {
            // The success dialog appears only while BackupNotifier.notified is true, which is
            // between onResume and onPause. A backup finishing in the background still resets the
            // row and the service progress.
            case 5:
                dismissProgressDialog();
                data.getLong("sumTime");
                data.getLong("sumSize");
                if (BackupNotifier.notified) {
                    showBackupStatusDialog(6, "");
                }

                showBackupIdle();
                // Only runs after the handler checked cmService for null, which is the only caller
                // path.
                cmService.resetBackupProgress(true);
                disableBackupMode();
                break;
            // partNo is reset to 0 so that later 402 messages count from the first part.
            case 2:
                showBackupProgressLayout();
                partNo = 0;
                updateSizeProgress(data);
                break;

            default:
                break;
        }
    }

    @Override
    public void refresh() {
        // Shows the shared loading dialog once. A dialog already showing, or a finishing activity,
        // leaves it as it is.
        if (progressDialog != null) {
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }
    }

    public int partNo = 0;

    // 设置块编号
    public final void setPartNo(CMCoreService service, Bundle data) {
        // Handles message 403. The stored part number feeds the byte offset in
        // updateBackupProgress.
        partNo = data.getInt("partNo");
    }

    public long lastProgress = 0;

    // 更新大小进度
    public final void updateSizeProgress(Bundle data) {
        // Sizes are converted to KB. For example, dealtSize 2097152 and sumSize 8388608 give 2048
        // of 8192, or 25%. As in updateBackupProgress, a lower reading redraws the previous mark
        // instead.
        long currentSize = data.getLong("dealtSize") / 1024;

        long maxSize = data.getLong("sumSize") / 1024;
        if (currentSize < this.lastProgress) {
            updateProgress(lastProgress, maxSize);
        } else {
            this.lastProgress = currentSize;
            updateProgress(currentSize, maxSize);
        }
    }

    public void dismissProgressDialog() {
        // The dismiss is skipped while finishing, matching refresh(), which never shows the dialog
        // then.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            if (!isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    // 监听Activity结果
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the recovery pickup from checkRecoverPickupState. REQUEST_CODE (101) is the
        // plan subscription from the code-1 dialog. Results other than RESULT_OK are ignored in
        // both.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    int nResult = data.getIntExtra("type", -1);
                    // Type 1 clears the pending-restore flag and opens the restore screen. Type 3
                    // only clears the flag, and other types keep it, so the pickup can be offered
                    // again.
                    if (nResult == 1) {
                        SettingTable.saveBooleanSetting(PreferenceStore.cloudRecover, false, SafeboxActivity.this);
                        Intent intent = new Intent(SafeboxActivity.this, CloudRestoreOperationActivity.class);
                        startActivity(intent);
                    } else if (nResult == 3) {
                        SettingTable.saveBooleanSetting(PreferenceStore.cloudRecover, false, SafeboxActivity.this);
                    }
                }
                break;
            // After a purchase, the product ID is read back from the store. If it is still empty,
            // nothing opens.
            case REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String productId = getProductId();
                    if (TextUtil.isEmpty(productId)) {
                        return;
                    }
                    Intent intent = new Intent(SafeboxActivity.this,
                            CloudOperationChooseActivity.class);
                    intent.putExtra("productId", productId);
                    startActivity(intent);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Repeated fast taps are dropped before any action, so a double tap cannot launch two
        // screens.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        // This empty intent is reused by the cases that call setClass. Cases that build their own
        // replace it.
        Intent intent = new Intent();
        switch (v.getId()) {

            // Opening the menu also refreshes the backup row, so it reflects the service state at
            // the moment it appears.
            case R.id.safebox_top_menu_btn:
                // 打开右侧菜单
                toggleRightMenu(true);
                refreshBackupStatus();
                break;
            case R.id.set_master_password_relative: {
                // showCloseBtn lets the super password prompt be dismissed. The analytics event
                // records that it was opened from here.
                intent = new Intent(SafeboxActivity.this, SetSuperPasswordAlertActivity.class);
                intent.putExtra("showCloseBtn", true);
                startActivity(intent);

                // analytics log
                String action = "click red text guide from safeboxactivity";
                AnalyticsReporter.sendLogEvent(this,
                        "master password", action, null, 0);
                break;
            }

            case R.id.safebox_rightmenu_help_relativelayout:
                // 帮助菜单
                toggleRightMenu(true);
                intent.setClass(this, TipsTricksActivity.class);
                startActivity(intent);
                break;
            case R.id.safebox_rightmenu_lock_relativelayout:
                toggleRightMenu(true);
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                // Index 4 of the decrypted user fields is the stored image code. A non-empty code
                // counts as a lock already set.
                String imageCode = KexinUserTable.getDecryptedFields(
                        UserSession.getInstance().getCurrentUserId(), this)[4];
                if (!TextUtil.isEmpty(imageCode)) {
                    lockSet = true;
                }

                // The alert route is taken only once: the preference is cleared before the alert
                // starts, and only when no lock is set. Every later tap opens SetLockActivity.
                if (PreferenceStore.getBoolean2(PreferenceStore.clickInDotLockView, SafeboxActivity.this)
                        && !lockSet) {
                    PreferenceStore.putBoolean2(PreferenceStore.clickInDotLockView, false, SafeboxActivity.this);
                    intent.setClass(this, SetLockAlertActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(this, SetLockActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.safebox_rightmenu_backup_relativelayout:
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                // The first tap hides the "new" label and the red dot for good, through the same
                // flag that updateBackupMenuVisibility reads in onCreate.
                if (backupNewImage.getVisibility() == View.VISIBLE) {
                    //保存该菜单项已经被点击过了，下次则不显示该图片
                    SettingTable.saveBooleanSetting("SafeBox_Right_Menu_Backup_New_Hide", true, this);
                    backupNewImage.setVisibility(View.GONE);
                    topRightRedDot.setVisibility(View.GONE);
                }

                // A restore begun at the super password sign-in blocks the backup menu until the
                // restore alert has been shown.
                if (BackupUtils.isSuperPasswordRestoreAlertShown(SafeboxActivity.this)
                        && !BackupUtils.isRestoreAlertShown(SafeboxActivity.this)) {
                    BackupUtils.showRestoreUnfinishedWarning(SafeboxActivity.this);
                    return;
                }
                // The backup item runs a chain of gates, and each failing gate opens one screen or
                // dialog and stops. First come the super password and email, then the cloud key,
                // then the plan, the service state and the stored states. Only when all pass does
                // startBackupCheck run.
                final boolean hasSuper = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, SafeboxActivity.this);
                vaultPlan = CloudPackageStore.getProductId(SafeboxActivity.this);
                // With a super password set, only a missing bound email stops the flow. Without
                // one, a missing stored super password flag or an empty plan opens the cloud
                // storage guide instead.
                if (SuperPasswordHelper.isSuperPasswordSet()) {
                    // 未绑定邮箱
                    if (TextUtil.isEmpty(userEmail)) {
                        intent = new Intent(SafeboxActivity.this, GuidePageLinkEmailActivity.class);
                        startActivity(intent);
                        return;
                    }
                } else {
                    // 未设置管理员密码
                    if (!hasSuper || TextUtil.isEmpty(vaultPlan)) {
                        intent = new Intent(SafeboxActivity.this, GuidePageCloudStorageActivity.class);
                        intent.putExtra("everyShow", true);
                        startActivity(intent);
                        dismissProgressDialog();
                        return;
                    }
                }

                // The space URL and key are read from settings. The key value is copied to
                // StorageConfig.sdcardRoot before it is checked, whether or not it is empty.
                String spaceUrl = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, this);
                String cloudAesKey = SettingTable.getStringSetting(StorageConfig.cloudEncryptKeyName, SafeboxActivity.this);
                StorageConfig.sdcardRoot = cloudAesKey;
                if (!TextUtil.isEmpty(spaceUrl) && !TextUtil.isEmpty(cloudAesKey)) {
                    StorageConfig.userEmail = userEmail;
                    StorageConfig.emptyTextOne = spaceUrl;

                } else {

                    // With no URL or key stored, a stored string is used to derive them. A null
                    // string shows super password dialog 16.
                    String cloudKey = AccountHelper.getStoredString(SafeboxActivity.this);
                    if (cloudKey == null) {
                        PremiumDialogs.showSuperPasswordDialog(16, SafeboxActivity.this, null);
                        return;
                    } else {
                        refresh();

                        // CloudKeyHandler gets `handler`, so its outcome comes back as messages
                        // (601, 602, 11, 12). A false return means no key could be taken from the
                        // string, and dialog 16 is shown again.
                        CloudKeyHandler handler = new CloudKeyHandler(SafeboxActivity.this,
                                this.handler, userEmail);
                        boolean ret = handler.handleKeyInfo(cloudKey);
                        if (!ret) {
                            Logger.logInfo(TAG27,
                                    "random key null . dialog again .Let user set again");
                            PremiumDialogs.showSuperPasswordDialog(16, SafeboxActivity.this, null);
                        }
                    }
                    // This path ends the click here. The plan and state checks below run only when
                    // the URL and key were already stored.
                    break;
                }

                // A plan with no time left (0 or less) shows the expired dialog (code 2) before
                // any other plan check.
                if (!TextUtil.isEmpty(vaultPlan)) {
                    long leftTime = CloudPackageStore.getPrefLong(SafeboxActivity.this, PreferenceStore.cloudLeftTime);
                    // 付费套餐过期
                    if (leftTime <= 0L) {
                        showBackupStatusDialog(2, "");
                        return;
                    }
                    // These two plans cannot back up and get the upgrade dialog (code 1).
                    if ("CM_AND_IAP_BASIC_VAULT".equals(vaultPlan) || "CM_AND_IAP_STANDARD_VAULT".equals(vaultPlan)) {
                        showBackupStatusDialog(1, "");
                        return;
                    } else {
                        // Service state 6 shows the unfinished-backup dialog (code 3).
                        if (cmService != null && 6 == cmService.backupState) {
                            showBackupStatusDialog(3, "");
                            return;
                        }

                        // An upload state of 2, 3 or 4 shows the "backup running" dialog (code 7).
                        if (hasActiveSubscription()) {
                            showBackupStatusDialog(7, "");
                            return;
                        }

                        // A pending restore or upload state shows the waiting dialog (code 4).
                        // This is the last gate before startBackupCheck.
                        if (needsVaultSetup()) {
                            showBackupStatusDialog(4, "");
                            return;
                        }

                        startBackupCheck();
                    }
                } else {
                    // 处于保险箱状态，但是当前用户没有购买cloud vault
                    intent = new Intent(SafeboxActivity.this, CloudPlanSubscribeActivity.class);
                    // With no plan stored, the user is sent to choose one.
                    startActivity(intent);
                    return;
                }
                break;

            // 设置界面---保险箱版有
            case R.id.safebox_set_btn:
                intent.setClass(SafeboxActivity.this, SafeBoxSettingActivity.class);
                startActivity(intent);
                break;

            // 打开菜单按钮---保险箱版有
            case R.id.safebox_menu_btn:
                intent.setClass(SafeboxActivity.this, VaultMenuActivity.class);
                startActivity(intent);
                break;

            // 照片界面
            case R.id.tv_safebox_photo:
                // Six entries share this gate: photos, videos, documents, recordings, notes and
                // passwords. On the other package flavor without premium, each shows the premium
                // dialog instead and does not mark the guide. The hidden-app entry has no gate.
                if (AppInstallUtil.isExcmnPackage(SafeboxActivity.this)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(SafeboxActivity.this);
                    return;
                }
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                // Photos and videos open the same albums screen, told apart only by the
                // "currentId" extra.
                intent.putExtra("currentId", "hidden");
                intent.putExtra("dropbox", 1);
                intent.setClass(SafeboxActivity.this, AlbumsActivity1.class);
                startActivity(intent);
                break;

            // 视频界面
            case R.id.tv_safebox_video:
                if (AppInstallUtil.isExcmnPackage(SafeboxActivity.this)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(SafeboxActivity.this);
                    return;
                }
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                intent.putExtra("currentId", "visible");
                intent.putExtra("dropbox", 1);
                intent.setClass(SafeboxActivity.this, AlbumsActivity1.class);
                startActivity(intent);
                break;

            // 文档界面
            case R.id.tv_safebox_document:
                if (AppInstallUtil.isExcmnPackage(SafeboxActivity.this)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(SafeboxActivity.this);
                    return;
                }
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                intent.setClass(SafeboxActivity.this, PrivateDocumentActivity.class);
                startActivity(intent);
                break;

            // 录音界面
            case R.id.tv_safebox_audio:
                if (AppInstallUtil.isExcmnPackage(SafeboxActivity.this)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(SafeboxActivity.this);
                    return;
                }
                markBackupNoticeShown();
                intent.setClass(SafeboxActivity.this, RecordListActivity.class);
                startActivity(intent);
                break;

            // 便签界面
            case R.id.tv_safebox_note:
                if (AppInstallUtil.isExcmnPackage(SafeboxActivity.this)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(SafeboxActivity.this);
                    return;
                }
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                intent.setClass(SafeboxActivity.this, NoteActivity.class);
                startActivity(intent);
                break;
            // 密码界面
            case R.id.tv_safebox_password:
                if (AppInstallUtil.isExcmnPackage(SafeboxActivity.this)
                        && !PremiumFeatures.isPremiumPurchased()) {
                    PremiumDialogs.showPrivatePremiumDialog(SafeboxActivity.this);
                    return;
                }
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                intent.setClass(SafeboxActivity.this, PasswordManagerActivity.class);
                startActivity(intent);
                break;

            // 隐藏应用界面
            case R.id.tv_safebox_lock_hide_app:
                // 标记保险箱引导已看过
                markBackupNoticeShown();
                intent.setClass(SafeboxActivity.this, AppLockManagerActivity.class);
                startActivity(intent);
                break;

            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not initialized, setup stops here. No layout, views, dialog or action
        // receiver are created in that case.
        if (!super.isAppInitialized()) {
            return;
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
        setContentView(R.layout.album_main);

        // This order matters. initViews must run first, because the next call touches views it
        // binds. initManagers creates the loading dialog that later refresh() calls need.
        initViews();
        updateBackupMenuVisibility();
        initGestureDetector();
        initManagers();
        checkPremiumPurchases();
        ensureDefaultAlbums();
        registerActionReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver was never registered, which happens when
        // onCreate returned early. The exception is swallowed.
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }

        // A fling counts as horizontal only when it moves more than 60 px sideways, less than 60
        // px vertically, and faster than 60 in X.
        float moveY = Math.abs(e1.getY() - e2.getY());

        float verticalDistance = 60;
        float distance = 60;
        float speed = 60;

        // A left fling is matched but does nothing, so it cannot open the menu. Only a right fling
        // acts.
        if ((e1.getX() - e2.getX()) > distance && moveY < verticalDistance
                && Math.abs(velocityX) > speed) {
            // 向左滑动时菜单保持不变
        } else if ((e2.getX() - e1.getX()) > distance && moveY < verticalDistance
                && Math.abs(velocityX) > speed) {

            // A right fling closes an open menu and never opens a closed one.
            if (menuOpen) {
                toggleRightMenu(true);
            }
        }
        // Always returns false, so the fling is not reported as consumed to the caller.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this flag keeps the completion dialog from opening over other screens. onResume
        // sets it back.
        BackupNotifier.notified = false;
        disableBackupMode();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Consumed once, so a later plain restart does not flip the menu again.
        if (menuPendingClose) {
            menuPendingClose = false;
            toggleRightMenu(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // This order matters: the plan is reloaded before refreshBackupStatus runs, so a plan
        // bought on another screen takes effect right away.
        refreshVaultView();

        if (!GuideManager.shouldShowGuides(this) && masterPasswordLayout != null) {
            masterPasswordLayout.setVisibility(View.GONE);
        }
        vaultPlan = CloudPackageStore.getProductId(SafeboxActivity.this);
        refreshBackupStatus();
        // Set last, so completion dialogs are allowed only once the screen is fully resumed.
        BackupNotifier.notified = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Everything registered here is undone in onStop, so each start and stop pair keeps
        // exactly one receiver, callback and binding. userEmail is reread on each start because
        // the email screen may have changed it.
        registerCloudReceiver();
        jucore = Jucore.getInstance();
        instCallback = new ClientInstCallback(this);
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);
        initServiceConnection();
        bindCmService(); //在初始化服务的时候顺带把服务绑定住
        userEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The handler is cleared before unbinding, so the service stops posting to this activity
        // before the connection goes away.
        if (cmService != null) {
            cmService.setClientHandler(null);
        }
        if (cloudReceiver != null) {
            unregisterReceiver(cloudReceiver); // 解绑接收者
        }
        unbindCmService(); //在停止的时候要把服务给取消绑定
        jucore.unRegistInstCallback();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for down events lets the GestureDetector keep receiving the rest of the
        // gesture. Otherwise flings would never be detected.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // For the video, audio, password and hidden-app entries, a press while the menu is open
        // only closes the menu. Returning true consumes the event, so the entry's click does not
        // fire.
        if (view == videoText || view == audioText || view == hideAppText
                || view == passwordText) {
            // With the menu closed, a press returns false so the normal click proceeds. Moves and
            // lifts still go to the gesture detector for fling handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (menuOpen) {
                    toggleRightMenu(true);
                    return true;
                }
                return false;
            } else {
                return gestureDetector.onTouchEvent(event);
            }
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    public final void startBackupCheck() {
        // Proceeds only when no upload state is stored (hasBackupState), no restore database state
        // is ready, and no message backup is active.
        boolean hasState = hasBackupState();
        boolean dbReady = isDatabaseReady();
        boolean cloudActive = isCloudActive();

        if (!hasState && !dbReady && !cloudActive) {
            refresh();
            // The thread receives `handler` and the loading dialog just shown, so its results come
            // back as handler messages.
            new BackupDownloadThread(handler, this, progressDialog).start();
        }
    }

    public final String getProductId() {
        return CloudPackageStore.getProductId(SafeboxActivity.this);
    }

    /*
     * 切换菜单状态
     */
    public void toggleRightMenu(boolean show) {
        // `show` only controls whether the main slide broadcast is sent. The menu always flips
        // from its current state, whatever is passed.
        if (show) {
            BroadcastSender.sendBroadcast("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU",
                    SafeboxActivity.this);
        }
        // A closed menu means leftMargin 0. An open one means a margin of minus the menu width;
        // for example, a 300 px menu gives -300, pushing mainView left to reveal the menu beside
        // it.
        if (menuOpen == true) {
            menuOpen = false;
            mainLayoutParams.leftMargin = 0;
            mainView.setLayoutParams(mainLayoutParams);
        } else {
            menuOpen = true;
            mainLayoutParams.leftMargin = 0 - rightMenuWidth;
            mainView.setLayoutParams(mainLayoutParams);
        }
    }

    /**
     * One handler is shared by the service, the Jucore callback, the CloudReceiver,
     * CloudKeyHandler and the download thread. Message codes with no case are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 16 shows a timeout dialog as a local, so alertDialog is left untouched.
                case 16:
                    MessageDialog dialog = new MessageDialog(SafeboxActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                    break;

                case 601:
                    dismissProgressDialog();
                    break;
                case 602:
                    Logger.logInfo(TAG27,
                            "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                // Messages 11 and 12 close the loading dialog and go on to startBackup. This is
                // how the key setup and download steps resume the flow.
                case 11:
                case 12: {
                    dismissProgressDialog();
                    startBackup();
                }
                break;
                // Backup state messages set the backup session flag even before the service is
                // bound. Without a service, nothing further is drawn.
                case 401:
                    enableBackupMode();
                    if (cmService == null) {
                        return;
                    }
                    dismissProgressDialog();
                    Bundle data = msg.getData();
                    handleBackupState(data);
                    break;
                // Progress is passed the current cmService, which may be null.
                // updateBackupProgress returns early in that case.
                case 402:
                    Bundle backUpProgressData = msg.getData();
                    dismissProgressDialog();
                    updateBackupProgress(cmService, backUpProgressData);
                    break;
                case 403:
                    Bundle backUpPartNoData = msg.getData();
                    dismissProgressDialog();
                    setPartNo(cmService, backUpPartNoData);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Instance fields are initialized in declaration order. Because this field follows `handler`,
     * the receiver gets the already-built handler rather than null.
     */
    public CloudReceiver cloudReceiver = new CloudReceiver(this, this, handler);

    public final void showBackupProgressLayout() {
        // Shows the percentage bar alone and hides the prepare bar. This is the look for state 2
        // and later.
        backupText.setVisibility(View.GONE);
        backupPrepareBar.setVisibility(View.GONE);
        backupProgressLayout.setVisibility(View.VISIBLE);
    }

    public final void initManagers() {
        session = UserSession.getInstance();
        // The session singleton is cached here for the backup mode flags and startBackup.
        // ensureDefaultAlbums fetches the singleton directly instead.
        progressDialog = new LoadingDialog(SafeboxActivity.this);
    }

    public final void initGestureDetector() {
        // The activity itself is the gesture listener. The detector is fed only from onTouch, for
        // the views that register this activity as their touch listener.
        gestureDetector = new GestureDetector(this);
    }

    public final void registerCloudReceiver() {
        // Registered in onStart and unregistered in onStop. These four actions reach
        // CloudReceiver, which shares this activity's handler.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        filter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        registerReceiver(cloudReceiver, filter);
    }

    public final void registerActionReceiver() {
        // Registered once in onCreate and released in onDestroy, so these actions are still
        // received while the activity is stopped.
        IntentFilter aFilter = new IntentFilter(
                "ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU");
        aFilter.addAction("action_guide_page_vault_view_change");
        aFilter.addAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
        registerReceiver(actionReceiver, aFilter);
    }

    public final void initViews() {

        // The screen width in pixels is later given to mainView, so the main view alone fills the
        // screen and the menu sits beyond it until the margin shifts.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        guidePageLayout = (RelativeLayout) findViewById(R.id.guide_page_3_views);

        // 主控件
        mainView = (LinearLayout) findViewById(R.id.safebox_main_view);
        topRightMenu = (ClickRightMenuRelativelayout) mainView.findViewById(R.id.safebox_top_right_menu_layout);
        topRightMenu.setOnClickListener(this);

        // 右侧菜单
        rightMenu = (LinearLayout) findViewById(R.id.safebox_right_menu);
        // 设置OnTouch事件
        rightMenu.setOnTouchListener(this);
        // 获取内部控件
        helpLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_help_relativelayout);
        helpLayout.setOnClickListener(this);
        lockLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_lock_relativelayout);
        lockLayout.setOnClickListener(this);
        backupLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_backup_relativelayout);
        backupLayout.setOnClickListener(this);
        backupNewImage = (TextView) rightMenu.findViewById(R.id.safebox_rightmenu_backup_new_imageview);
        backupText = (TextView) rightMenu.findViewById(R.id.safebox_rightmenu_backup_textview);
        backupProgressLayout = (RelativeLayout) rightMenu.findViewById(R.id.safebox_rightmenu_backup_progress_relativelayout);
        backupProgressText = (TextView) rightMenu.findViewById(R.id.safebox_rightmenu_backup_progress_nums_textview);
        backupProgressBar = (ChatTalkSeekBar) rightMenu.findViewById(R.id.safebox_rightmenu_backup_progressbar);
        // The bar works in percent, matching the 0 to 100 values from updateProgress.
        backupProgressBar.setMax(100); //最大值为100
        backupPrepareBar = (ProgressBar) rightMenu.findViewById(R.id.safebox_rightmenu_backup_prepare_data_pb);

        // 获取保险箱各个项目的布局
        photoText = (TextView) mainView.findViewById(R.id.tv_safebox_photo);
        photoText.setOnClickListener(this);
        videoText = (TextView) mainView.findViewById(R.id.tv_safebox_video);
        videoText.setOnClickListener(this);
        documentText = (TextView) mainView.findViewById(R.id.tv_safebox_document);
        documentText.setOnClickListener(this);
        audioText = (TextView) mainView.findViewById(R.id.tv_safebox_audio);
        audioText.setOnClickListener(this);
        noteText = (TextView) mainView.findViewById(R.id.tv_safebox_note);
        noteText.setOnClickListener(this);
        passwordText = (TextView) mainView.findViewById(R.id.tv_safebox_password);
        passwordText.setOnClickListener(this);
        hideAppText = (TextView) mainView.findViewById(R.id.tv_safebox_lock_hide_app);
        hideAppText.setOnClickListener(this);

        setButton = (Button) mainView.findViewById(R.id.safebox_set_btn);
        setButton.setOnClickListener(this);
        menuButton = (Button) mainView.findViewById(R.id.safebox_menu_btn);
        menuButton.setOnClickListener(this);

        // The vault package shows its own settings and menu buttons in place of the top-right
        // menu. Other packages show only the top-right menu.
        if (AppInstallUtil.isVaultPackage(this)) {
            // 保险箱版显示
            setButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            topRightMenu.setVisibility(View.GONE);
        } else {
            // 普通版不显示
            setButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            topRightMenu.setVisibility(View.VISIBLE);
        }

        masterPasswordLayout = (RelativeLayout) mainView.findViewById(R.id.set_master_password_relative);
        masterPasswordLayout.setOnClickListener(this);
        mainLayoutParams = (LinearLayout.LayoutParams) mainView.getLayoutParams();
        rightMenuLayoutParams = (LinearLayout.LayoutParams) rightMenu
                .getLayoutParams();
        // rightMenuWidth is read from the menu's layout params as given. It is used directly as
        // the negative margin in toggleRightMenu.
        mainLayoutParams.width = screenWidth;
        rightMenuWidth = rightMenuLayoutParams.width;

        // These four entries also get the touch listener, so a tap on them can close an open menu.
        // The right menu and top bar register it only for flings.
        videoText.setOnTouchListener(this);
        audioText.setOnTouchListener(this);
        passwordText.setOnTouchListener(this);
        hideAppText.setOnTouchListener(this);
        topRightRedDot = (ImageView) mainView.findViewById(R.id.safebox_top_right_red_dot);
        topLayout = (RelativeLayout) mainView.findViewById(R.id.safebox_top_relativelayout);
        topLayout.setOnTouchListener(this);

        // The guide controller draws into guidePageLayout. refreshVaultView and the guide-change
        // broadcast call into it.
        vaultGuideView = new VaultGuideController(this, guidePageLayout,
                3);

    }

    public final boolean hasActiveSubscription() {
        // Returns true only for upload states 2, 3 and 4, a subset of the states hasBackupState
        // accepts.
        int state = SettingTable.getIntSetting(
                PreferenceStore.uploadState, this);
        return 2 == state
                || 3 == state
                || 4 == state;
    }

    public final boolean needsVaultSetup() {
        // A restore database state other than 0, 6 or 9 returns true before the upload state is
        // read.
        String dbPath = StoragePaths.databaseDirPath + "kexin.db";
        int dbState = album.db.SettingTable.getIntSetting(
                PreferenceStore.restoreState, dbPath);

        if (dbState != 0
                && dbState != 6
                && dbState != 9) {
            return true;
        }

        // Otherwise an upload state other than 0, 5 or 7 returns true. For example, state 6 passes
        // the restore check but returns true here.
        int backupState = SettingTable.getIntSetting(
                PreferenceStore.uploadState, this);
        return backupState != 0
                && backupState != 5
                && backupState != 7;
    }

}
