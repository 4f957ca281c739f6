/*
 * Drives the password settings screen: rows open the main password, decoy password and pattern
 * lock screens, and one button either deactivates the current account or, once deactivated, starts
 * reactivation. Deactivation runs as a chain. startDeactivate shows a confirmation dialog, and its
 * OK posts message 9 to messageHandler, which computes a move type and starts CMCoreService
 * through startMoveService. Progress (3, 4, 5), completion (8) and timeout (16) arrive as messages
 * on that same handler, and completion ends in finishDeactivation. The handler is shared with the
 * client instance callback registered in onResume and removed in onPause, and with
 * AccountDeactivator through a static field, while loadState reruns on every resume to refresh
 * role, contact count and the button's enabled look.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.PasswordTableOperation;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SuccessLoginStore;
import app.call.intercept.BroadcastSender;
import app.session.ActivityStackFinisher;
import app.session.UserSession;
import message.cache.MsgCache;
import app.config2.StoragePaths;
import app.download.MessageSender;
import user.profile.UserProfile;
import app.call.intercept.AccountDeactivator;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.graphical_psw.vault.VaultSetLockActivity;
import ws.cysano.im.ui.login_registe.ReActivateActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SetPasswordsActivity extends BaseActivity implements android.view.View.OnClickListener {
    private Jucore jucore;
    /**
     * Mirrors passwordInfo.hasDeactivated and decides in onClick between reactivation and
     * deactivation; refreshed by loadState and by the broadcast receiver below.
     */
    private boolean isDeactivated;
    private UserProfile passwordInfo;
    private RelativeLayout dotLockLayout;
    private RelativeLayout mainPasswordLayout, decoyPasswordLayout;
    private UserSession userManager;
    /**
     * Role returned by resolveUserRole; loadState hides the decoy row when it is 1 and hides the
     * deactivate button for any other value.
     */
    private int passwordMode;
    // --deactivate - begin
    private Button deactivateButton;
    private TextView deactivateTipTextView;
    /**
     * Holds the number of albums with authority "1" or "4" found by updateDeleteButton; dialog 4
     * uses it to decide whether to ask about moving albums next.
     */
    private int visibleContactCount;
    /**
     * Set by the yes/OK answers of dialogs 4 and 5 and reset in startDeactivate; computeMoveType
     * turns them into the move type sent to the service.
     */
    private boolean moveContacts, moveAlbums;
    /**
     * Shared between the deactivate flow and messageHandler: created in startDeactivate or lazily
     * in startMoveService, dismissed on completion or timeout.
     */
    private LoadingDialog progressDialog;
    /**
     * Albums with authority "1" and "4" collected in updateDeleteButton and handed to
     * AccountDeactivator before the move service starts.
     */
    private ArrayList<AlbumData> albumsToMove;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts only while this activity
     * exists.
     */
    private BroadcastReceiver deactivateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.ACTION_BE_DEACTIVATED.equals(action)) {
                Logger.logInfo("SetPasswordsActivity", "---------------------be deactivate---------------");
                // Re-reads the stored flag so a later tap follows the new state; the button is
                // then given the reactivation label.
                isDeactivated = passwordInfo.hasDeactivated(SetPasswordsActivity.this);
                showDeactivatedTip(0);
            }
        }
    };
    private Handler messageHandler = new Handler() {//主界面在主线程中创建，涉及到控制的操作都应该在此类中完成。
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.more_activity_deactivateing));
                    }
                    break;
                case 8:
                    // The service reports it has finished; finishDeactivation stops it, clears
                    // session data and leaves this screen.
                    finishDeactivation();
                    break;
                case 16:// 超时
                    // Timeout: closes the progress dialog only if it is up, then tells the user
                    // with a one-button dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MessageDialog dialog = new MessageDialog(SetPasswordsActivity.this);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                    break;
                // Cases 3 and 4 only change the progress text and rely on progressDialog having
                // been created earlier in the deactivate flow.
                case 3:
                    progressDialog.setMessage(getString(R.string.more_activity_deactivate_move_contacts_msg));
                    break;
                case 4:
                    progressDialog.setMessage(getString(R.string.more_activity_deactivate_move_album_msg));
                    break;
                case 9:
                    // Posted by the OK button of dialog 3; calls MessageSender and MsgCache for
                    // the current user before the service starts, then derives the move type from
                    // the answers collected by the dialogs.
                    MessageSender.resumeAllAndNotify(userManager.getCurrentUserId());
                    MsgCache.removeAllMsgs(userManager.getCurrentUserId());
                    int type = computeMoveType();
                    startMoveService(type);
                    break;
                default:
                    break;
            }
        }
    };
    // --deactivate - end

    /**
     * 绑定控件
     */
    private void bindViews() {

        // Each row and the button get this activity as click listener, so onClick dispatches by
        // view id.
        mainPasswordLayout = (RelativeLayout) findViewById(R.id.set_passwords_mainpassword_relativelayout);
        mainPasswordLayout.setOnClickListener(this);

        decoyPasswordLayout = (RelativeLayout) findViewById(R.id.set_passwords_decoypassword_relativelayout);
        decoyPasswordLayout.setOnClickListener(this);
        /**
         * 解锁模式
         */
        dotLockLayout = (RelativeLayout) findViewById(R.id.set_dot_lock_relativelayout);
        dotLockLayout.setOnClickListener(this);

        deactivateButton = (Button) findViewById(R.id.setting_deactivate_button);
        deactivateButton.setOnClickListener(this);
        // The tip text gets no listener; loadState only hides it.
        deactivateTipTextView = (TextView) findViewById(R.id.set_passwords_deactivate_tip_textview);
    }

    /**
     * 启动服务 moveType: 0 - delete ; 1 - move albums;
     *
     * @param moveType
     */
    private void startMoveService(int moveType) {

        // Reuses the dialog made by startDeactivate and creates a non-cancelable one only if none
        // exists, so progress cannot be dismissed while the service runs.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(SetPasswordsActivity.this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        userManager.isLandscape = false;
        userManager.isPremium = false;

        //deactivate
        AccountDeactivator.progressHandler = messageHandler;
        AccountDeactivator.albums = albumsToMove;

        Intent intent = new Intent(SetPasswordsActivity.this, CMCoreService.class);
        intent.putExtra("moveType", moveType);
        // moveType carries the 0 to 3 value from computeMoveType to the service.
        intent.putExtra("service_access", 2);
        startService(intent);

    }

    /**
     * 恢复用户时开启向导登录
     */
    private void startReactivate(long beDeactivateUserId) {

        // Passes the current user id from passwordInfo, the id from getDeactivateUserId and
        // activate=true; this screen stays on the stack.
        Intent intent = new Intent(this, ReActivateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("myUserId", passwordInfo.userId);
        bundle.putLong("beDeactivateUserId", beDeactivateUserId);
        bundle.putBoolean("activate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 将deactivate按钮文字设为重新激活
     */
    private void showDeactivatedTip(long actualUserID) {

        // The argument is unused; loadState may overwrite this label with the delete label when
        // there is more than one contact.
        deactivateButton.setText(R.string.friend_deactivated_activation);
    }

    /**
     * 启动 deactivate
     */
    private void startDeactivate() {

        // Answers from an earlier attempt are cleared so the move type starts from 0.
        moveContacts = false;
        moveAlbums = false;

        // A fresh non-cancelable dialog is made each time but not shown; startMoveService shows it
        // once the user confirms.
        progressDialog = new LoadingDialog(SetPasswordsActivity.this);
        progressDialog.setCancelable(false);

        // Goes straight to the final confirmation (type 3); with both flags still false,
        // computeMoveType then yields 0.
        showDeactivateDialog(3);

    }

    /**
     * 断开连接并跳到login界面
     */
    private void finishDeactivation() {

        progressDialog.dismiss();

        // Cancels notification id 0 and stops CMCoreService before any account data is cleared.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, CMCoreService.class);
        stopService(serviceIntent);

        // Counted before clearing; with contacts left, data is cleared with false and sign-in
        // opens, with none the app data directory is deleted, data cleared with true, the client
        // disconnected and the welcome screen opened.
        int contactsCount = userManager.contactCount().size();

        // Marks the session as needing initialisation again.
        userManager.isInitialized = false;

        // finishAll is called on the activity stack before either branch starts its next
        // activity.
        ActivityStackFinisher.getInstance().finishAll();
        if (contactsCount > 0) {
            userManager.clearAllData(false);

            Logger.logInfo("devtest", "SetPasswordsActivity-deactivateOver");
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        } else {
            Logger.logInfo("devtest", "SetPasswordsActivity-deactivateOver");
            FileUtils.deleteRecursively(StoragePaths.appDataDir);
            userManager.clearAllData(true);
            FirebaseCrashlytics.getInstance().log("SetPasswordsActivity Disconnect");
            Jucore.getInstance().getClientInstance().Disconnect();

            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        }

    }

    /**
     * 计算移动类型 - albums, contacts, all
     *
     * @return
     */
    private int computeMoveType() {

        // Both flags give 3, contacts only 2, albums only 1, neither 0; e.g. moveContacts=false,
        // moveAlbums=true returns 1.
        int moveType = 0;
        if (moveContacts && moveAlbums) {
            moveType = 3;
        } else if (moveContacts) {
            moveType = 2;
        } else if (moveAlbums) {
            moveType = 1;
        }

        return moveType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The platform requires requestWindowFeature before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_passwords);
        jucore = Jucore.getInstance();
        bindViews();

        // monitor deactivate action
        IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_BE_DEACTIVATED);
        registerReceiver(deactivateReceiver, filter);

        setCommonTitle(getString(R.string.set_password_title));//设置标题
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(deactivateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The instance callback is held only while in the foreground; onResume registers a new one
        // each time.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // State is rebuilt on every resume so changes made in the password, lock or reactivation
        // screens show on return.
        loadState();

        // add deactivate callback
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback myVaultClientInstCallback = new MyVaultClientInstCallback(this);
            myVaultClientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(myVaultClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    /**
     * 刷新页面状态
     */
    private void loadState() {

        userManager = UserSession.getOrCreate(this);
        passwordInfo = userManager.getSettingsStore();
        passwordMode = userManager.resolveUserRole(userManager.getCurrentUser(), this);

        isDeactivated = passwordInfo.hasDeactivated(this);//判断是否反激活
        if (isDeactivated) {
            // The reactivation label set here is replaced by the delete label below when there are
            // two or more contacts.
            showDeactivatedTip(0);
        }
        // More than 1 contact sets the delete label, exactly 1 hides button and tip, 0 leaves
        // them; combined with the role check below, the button shows only for role 1 with a count
        // other than 1.
        int contactsCount = userManager.contactCount().size();
        if (contactsCount > 1) {
            deactivateButton.setText(R.string.settings_delete_pw);
        }
        // updateDeleteButton can only disable the button; nothing in this class enables it again,
        // so a disable lasts until the activity is recreated.
        updateDeleteButton();

        if (contactsCount == 1) {
            deactivateButton.setVisibility(View.GONE);
            deactivateTipTextView.setVisibility(View.GONE);
        }
        if (passwordMode == 1) {
            decoyPasswordLayout.setVisibility(View.GONE);
        } else {
            deactivateButton.setVisibility(View.GONE);

        }
    }

    /**
     * 更新按钮状态
     */
    private void updateDeleteButton() {
        int userID = userManager.getCurrentUserId();
        int contactsCount = userManager.contactCount().size();
        boolean hasActiveTelviVex;

        // Both authority queries are merged into albumsToMove, and the combined size becomes
        // visibleContactCount.
        albumsToMove = AlbumDataTableOperation.listAlbumsByAuthority("" + userID, "1", this);
        ArrayList<AlbumData> vList = AlbumDataTableOperation.listAlbumsByAuthority("" + userID, "4", this);
        albumsToMove.addAll(vList);
        visibleContactCount = albumsToMove.size();

        File rootDir = new File(StoragePaths.storageDir);
        // Counts files ending in ".manifest" under storageDir.
        int manifestFileCount = FileUtils.countFilesWithSuffix(rootDir, ".manifest");
        int passwordCount = PasswordTableOperation.queryPasswordCount(String.valueOf(userID), SetPasswordsActivity.this);
        hasActiveTelviVex = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(userID));

        // Any one condition disables the button; e.g. 0 albums, 0 manifests and 2 stored passwords
        // already disable it.
        if (visibleContactCount > 0 || manifestFileCount > 0 || passwordCount > 0
                || (PremiumFeatures.checkLegacyPremiumPurchases() && contactsCount == 1) || hasActiveTelviVex) {
            // Called after setOnClickListener in bindViews, so taps stop reaching onClick; the
            // background swap shows the disabled look.
            deactivateButton.setClickable(false);
            deactivateButton.setBackgroundResource(R.drawable.button_delete_no);
        }
    }

    private boolean isFirstDecoyClick() {
        // Returns true once: an empty value stores "false" and returns true, later calls parse
        // "false" and return false; Boolean.valueOf gives false for any text but "true" in any
        // case.
        String isFirstDecoy = PreferenceStore.getString2("first_click_set_decoy_password", SetPasswordsActivity.this);
        boolean isFristClick = true;
        if (!TextUtil.isEmpty(isFirstDecoy)) {
            isFristClick = Boolean.valueOf(isFirstDecoy);
        } else {
            PreferenceStore.putString2("first_click_set_decoy_password", "false", SetPasswordsActivity.this);
            isFristClick = true;
        }
        return isFristClick;
    }

    /**
     * 显示各类警告提示
     *
     * @param type
     */
    @SuppressWarnings("deprecation")
    public void showDeactivateDialog(int type) {

        // Ids: 3 final confirmation, 4 ask to move contacts, 5 ask to move albums, 7 warning only,
        // 1 clear login and call history; others do nothing.
        MessageDialog dialog;
        switch (type) {
            case 3:// 第一步确定删除
                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(R.string.more_activity_rate_tip);
                dialog.setMessage(R.string.more_activity_deactivate_msg);
                // Cancel sits on the positive button with no action, and OK on the negative button
                // starts the service.
                dialog.setPositiveButton(R.string.cancel, null);
                dialog.setNegativeButton(R.string.ok, new View.OnClickListener() {//这里询问是否要删除信息
                    @Override
                    public void onClick(View v) {

                        // Queued on messageHandler, so the service start runs after the click
                        // handler returns.
                        Message message = new Message();
                        message.what = 9;
                        messageHandler.sendMessage(message);
                    }
                });
                dialog.show();

                break;
            case 5:// 第二步是否需要恢复相册
                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(R.string.more_activity_deactivate_move_visible_album_title);
                dialog.setMessage(R.string.more_activity_deactivate_move_visible_album_msg);
                // Either answer leads to the final confirmation; only OK sets moveAlbums.
                dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {//取消

                    @Override
                    public void onClick(View v) {

                        showDeactivateDialog(3);
                    }
                });
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {//确定

                    @Override
                    public void onClick(View v) {

                        moveAlbums = true;
                        showDeactivateDialog(3);
                    }
                });
                dialog.show();

                break;
            case 7:
                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.more_activity_deactivate_private_msg);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 4:// 第一步是否需要恢复联系人

                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(R.string.more_activity_deactivate_move_visible_contacts_title);
                dialog.setMessage(R.string.more_activity_deactivate_move_visible_contacts_msg);
                // Either answer goes to the album question when visibleContactCount is above 0,
                // otherwise to the final confirmation; only yes sets moveContacts.
                dialog.setNegativeButton(R.string.no, new View.OnClickListener() {//否

                    @Override
                    public void onClick(View v) {

                        if (visibleContactCount > 0) {
                            showDeactivateDialog(5);
                        } else {
                            showDeactivateDialog(3);
                        }
                    }
                });
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {//是

                    @Override
                    public void onClick(View v) {

                        moveContacts = true;
                        if (visibleContactCount > 0) {
                            showDeactivateDialog(5);
                        } else {
                            showDeactivateDialog(3);
                        }
                    }
                });
                dialog.show();

                break;
            case 1://提醒清除数据信息

                dialog = new MessageDialog(SetPasswordsActivity.this);
                dialog.setTitle(R.string.loginfailedlist_activity_dialog_clean_title);
                dialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_message);
                dialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {//确定，清除数据

                    @Override
                    public void onClick(View v) {
                        //清理loginFailedList
                        FailedLoginStore.clearFailedLogins(SetPasswordsActivity.this);
                        SuccessLoginStore.deleteSuccessLogins(UserSession.getInstance().getCurrentUserId(), SetPasswordsActivity.this);
                        //清理CallLogs
                        CallLogDao.deleteByAuthorityId(SetPasswordsActivity.this, UserSession.getInstance().getCurrentUserId());
                        //清理组聊天记录
                        ChatGroupTable.deleteByAuthority(SetPasswordsActivity.this, UserSession.getInstance().getCurrentUserId());
                        // 清理 calls and SMS
                        TelviVexTableOperation.deleteHistory(String.valueOf(UserSession.getInstance().getCurrentUserId()));
                        TelviVexTableOperation.deleteNumbersByUser(String.valueOf(UserSession.getInstance().getCurrentUserId()));
                        TelviVexTableOperation.deleteTrialCallByUser(String.valueOf(UserSession.getInstance().getCurrentUserId()));
                        TelviVexTableOperation.deleteTradeNosByUser(String.valueOf(UserSession.getInstance().getCurrentUserId()));
                        //清理VaultAlbum文件数据以及数据库记录
                        ArrayList<AlbumData> list = AlbumDataTableOperation.listOwnType2Albums(SetPasswordsActivity.this);
                        for (int i = 0; i < list.size(); i++) {
                            AlbumData data = list.get(i);
                            // The title is used as a directory path; replacing "receive" with
                            // "receive/thumbnails" turns "/d/receive/a1" into
                            // "/d/receive/thumbnails/a1", and String.replace rewrites every
                            // occurrence.
                            File directory = new File(data.title);
                            String thumbTitle = data.title.replace("receive", "receive/thumbnails");

                            File directory2 = new File(thumbTitle);
                            FileUtils.deleteFile(directory);
                            FileUtils.deleteFile(directory2);
                            // Rows in both tables are removed using the album's type value as the
                            // key.
                            AlbumDataTableOperation.deleteAlbumData(String.valueOf(data.type), SetPasswordsActivity.this);
                            AlbumDao.deleteAlbum(data.type, SetPasswordsActivity.this);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
                dialog.show();
                break;
            default:
                break;

        }
    }

    /**
     * 绑定事件
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.set_dot_lock_relativelayout:
                Intent intent;
                // Vault builds open the vault variant of the lock setup.
                if(AppInstallUtil.isVaultPackage(this)){
                    intent = new Intent(this, VaultSetLockActivity.class);
                }else {
                    intent = new Intent(this, SetLockActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.set_passwords_mainpassword_relativelayout:
                Intent mainIntent = new Intent(SetPasswordsActivity.this, PasswordActivity.class);
                startActivity(mainIntent);
                break;
            case R.id.set_passwords_decoypassword_relativelayout:
                // The explanation dialog appears only on the first tap ever; later taps do nothing
                // here.
                if (isFirstDecoyClick()) {
                    MessageDialog dialog = new MessageDialog(SetPasswordsActivity.this);
                    dialog.setTitle(R.string.set_password_decoy_password_dialog);
                    dialog.setMessage(R.string.set_password_decoy_password_dialog_content);
                    // OK only closes the dialog; the help button opens WebViewActivity with type
                    // "5".
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    dialog.setNegativeButton(R.string.help_setting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("type", "5");
                            intent.setClass(SetPasswordsActivity.this, WebViewActivity.class);
                            SetPasswordsActivity.this.startActivity(intent);
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.setting_deactivate_button:
                // A second tap too close to the previous one is ignored so the flow cannot start
                // twice.
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                if (isDeactivated) {//如果已经反激活就重新激活
                    startReactivate(passwordInfo.getDeactivateUserId(this));
                } else {
                    startDeactivate();
                }
                break;
            default:
                break;
        }
    }
}
