/*
 * Confirms and carries out the cancelling of the cloud backup service. Each onStart rebinds to
 * CMCoreService with a fresh connection so the service can post to this activity's handler, and
 * initData registers a receiver for two broadcast actions. After the user confirms, a loading
 * dialog appears and all cloud packages are removed. A successful ACTION_REMOVE_ALL_CLOUD_PACKAGE
 * broadcast then runs cancelBackup, which refuses while a restore or upload is running and
 * otherwise clears the space URL setting and starts a key upload thread. Handler message 312 shows
 * the success dialog, which returns RESULT_OK, and the failure paths show the connection error
 * dialog instead. onDestroy detaches the handler, unbinds the service and unregisters the
 * receiver.
 */
package ws.cysano.im.ui.cloud;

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
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.backup.db.CloudPackageStore;
import app.session.UserSession;
import app.cloud.quota.StorageQuota;
import app.config2.AppContextHolder;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import j.a.a.g.crypto.AesCipher;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.ui.dialog.MessageDialog;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.AccountHelper;
import app.util.LoadingDialog;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

public class CloudBackupExpiredCancelBackupActivity extends BaseActivity implements View.OnClickListener {
    public ImageView iconView;
    public TextView nameView;
    public TextView spaceView;
    public TextView expirationView;

    /**
     * Null until the confirm button is used. showLoadingDialog3 replaces it with a new dialog each
     * time it is called.
     */
    public LoadingDialog loadingDialog6 = null;
    public Intent serviceIntent;
    /**
     * Assigned only while null, so after a rebind the first service object is kept while
     * coreBinder is updated.
     */
    public CMCoreService coreService;
    public CMCoreService.CoreServiceBinder coreBinder;
    public ServiceConnection serviceConnection;
    public Jucore jucore;
    public IClientInstance clientInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_expired_cancel_backup);
        setCommonTitle(getString(R.string.Key_6269_cancel_backup_ask));
        bindViews();
        // bindViews must come before initData, since showPackageInfo writes to the view fields.
        // initData also registers the receiver that onDestroy unregisters.
        initData();
    }

    public final void showPackageInfo(String productId) {
        StorageQuota spaceQuota = new StorageQuota();
        String spaceLeft = spaceQuota.formatSpaceLeftForVault(this, productId);
        long expirationTime = spaceQuota.getExpiryStatus().daysLeft;

        String name = "";
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            name = getString(R.string.Key_6609_product_1g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            name = getString(R.string.Key_6219_standard_plan);
        } else if (productId
                .endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            name = getString(R.string.Key_6610_product_4g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            name = getString(R.string.Key_6611_product_16g_online_vault);
        }
        nameView.setText(name);
        spaceView.setText(getString(R.string.Key_6343_vault_space_left, spaceLeft));
        expirationView.setText(getString(R.string.Key_6557_expired, expirationTime));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new connection object is created before every bind, after releasing the previous one.
        unbindCoreService();
        createServiceConnection();
        bindCoreService();
    }

    public final void createServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        // The fixed data Uri takes part in Intent.filterEquals, which sets this bind intent apart
        // from other intents for the same service.
        Uri data = Uri.parse("CloudOperationClass");
        serviceIntent.setData(data);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of any other type is ignored, and the service fields are left
                // unchanged.
                if (service instanceof CMCoreService.CoreServiceBinder) {
                    coreBinder = (CMCoreService.CoreServiceBinder) service;
                    if (null == coreService) {
                        coreService = coreBinder.getService();
                    }
                    if (null != coreService) {
                        // Routes messages that the service sends to the handler below; onDestroy
                        // sets this back to null.
                        coreService.setClientHandler(handler);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    public final void unbindCoreService() {
        if (null != serviceConnection) {
            // Unbinds through the application context because bindService used that same context,
            // and the two must match.
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    public final void bindCoreService() {
        if (null != serviceIntent && null != serviceConnection) {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void cancelBackup() {
        String dbPath = StoragePaths.internalRoot + "kexin.db";
        // Reads the restore state from the database file at dbPath through album.db.SettingTable.
        // This is a different class from the imported SettingTable, which is used for the upload
        // state below.
        int restoreState = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState, dbPath);
        // A restore state other than 0, 6 or 9 blocks the cancel and reports it with the failure
        // dialog.
        if (restoreState != 0 && restoreState != 6 && restoreState != 9) {
            Logger.logInfo("CloudBackupExpiredCancelBackupActivity", "cancel backup? in restore process");
            dismissDialog();
            showResultDialog(1);
            return;
        }

        int uploadState = SettingTable.getIntSetting(PreferenceStore.uploadState, this);
        if (isInBackupProcess(uploadState)) {
            Logger.logInfo("CloudBackupExpiredCancelBackupActivity", "cancel backup? in backup process");
            dismissDialog();
            showResultDialog(1);
            return;
        }

        if (UserSession.getInstance().cloudLoggedIn) {
            SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, "", this);
            String bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
            String unicode = AccountHelper.getStoredString(this);
            // The stored string is split on dots, and segment AppContextHolder.codeTwo is decoded
            // as URL-safe Base64 without wrapping and then AES-decrypted with
            // KexinApp.keyMaterial. A string with too few segments throws
            // ArrayIndexOutOfBoundsException here.
            String[] splits = unicode.split("\\.");
            String base64 = splits[AppContextHolder.codeTwo];
            byte[] stored = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] tmpBytes = new AesCipher().decryptAes(stored, KexinApp.keyMaterial);
            // The decrypted bytes become a String in the platform default charset, which is UTF-8
            // on Android.
            String comfirmpassword = new String(tmpBytes);
            // The MD5 digest of that string is kept on the shared UserSession and is also handed
            // to the upload thread along with the bound email.
            UserSession.getInstance().getSlideshowSettings = Jucore.getInstance().getClientInstance()
                    .MD5Digest(comfirmpassword);
            // The thread runs on its own and nothing here waits for it. The loading dialog stays
            // up, because it is dismissed only on the failure paths and in the handler's 312 case.
            new CloudKeyUploadThread(this, UserSession.getInstance().getSlideshowSettings, bindedEmail).start();
        } else {
            dismissDialog();
            showResultDialog(1);
        }
    }

    // true while an upload is still running
    public boolean isInBackupProcess(int state) {
        // For example, state 3 returns true and blocks the cancel, while 0, 5 and 7 return false.
        return state != 0 && state != 5 && state != 7;
    }

    public final void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        registerCancelReceiver();
        // Shows the same package summary as the expired screen, read from the stored product id.
        String productId = CloudPackageStore.getProductId(this);
        showPackageInfo(productId);
    }

    public final void registerCancelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE");
        filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        // Registered once from onCreate and unregistered in onDestroy.
        registerReceiver(receiver, filter);
    }

    public final void bindViews() {
        iconView = (ImageView) findViewById(R.id.expired_package_icon_iv);
        nameView = (TextView) findViewById(R.id.expired_package_name);
        spaceView = (TextView) findViewById(R.id.expired_package_space);
        expirationView = (TextView) findViewById(R.id.expired_package_expiration);
    }

    /**
     * Created when the activity is constructed, so it uses the main thread's Looper. Messages
     * other than 312 are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 312: {
                    // The balance request is sent before the success dialog. A failure there is
                    // only logged, so the dialog still appears.
                    fetchBalance();
                    dismissDialog();
                    showResultDialog(2);
                    break;
                }
            }
        }
    };

    public final void fetchBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("CloudBackupExpiredCancelBackupActivity", e.getMessage());
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE".equals(action)) {
                // A missing errCode reads as -1 and takes the failure path.
                int result = intent.getIntExtra("errCode", -1);
                if (result == 0) {
                    // The local cancel work runs only after the remote packages were reported
                    // removed with code 0.
                    cancelBackup();
                } else {
                    Logger.logInfo("CloudBackupExpiredCancelBackupActivity", "remove all cloud package fail");
                    dismissDialog();
                    showResultDialog(1);
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(action)) {
                int result = intent.getIntExtra("errCode", -1);
                // The backup state is reset only for a zero errCode with a bound service. Any
                // other case is ignored, and no dialog is shown.
                if (result == 0) {
                    if (coreService != null) {
                        coreService.resetBackupState();
                    }
                }
            }
        }
    };

    // 1: failure, 2: cancel succeeded
    public void showResultDialog(int resultType) {
        // Skips the dialog when the activity is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        switch (resultType) {
            case 1: {
                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            }
            case 2: {
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.pn_add_blacklist_success);
                // This is the only place RESULT_OK is set, and CloudBackupExpiredActivity also
                // finishes when it receives it for request 102.
                dialog.setSingleButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                dialog.show();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        // Any exception from unbinding or unregistering is printed and swallowed, so
        // super.onDestroy still runs.
        try {
            if (coreService != null) {
                // The handler is detached first so that the service stops posting to this activity
                // once it is gone.
                coreService.setClientHandler(null);
            }
            unbindCoreService();
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public final void dismissDialog() {
        if (loadingDialog6 != null) {
            // Dismiss runs whenever the dialog is showing.
            if (loadingDialog6.isShowing()) {
                loadingDialog6.dismiss();
            }
        }
    }

    public final void showLoadingDialog3() {
        loadingDialog6 = new LoadingDialog(this);
        loadingDialog6.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl: {
                finish();
                break;
            }
            case R.id.expired_package_cancel_backup: {
                // show cancel backup dialog to warning user
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6257_cancel_backup_warning);
                dialog.setPositiveButton(R.string.Key_6258_i_am_sure, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The login check runs when the user confirms, not when the screen opens.
                        if (UserSession.getInstance().cloudLoggedIn) {
                            showLoadingDialog3();
                            // The loading dialog is shown before the request is sent. The flow
                            // continues only in the receiver, when ACTION_REMOVE_ALL_CLOUD_PACKAGE
                            // arrives.
                            clientInstance.removeAllCloudPackage(0L, 20, 0L);
                        } else {
                            // On this path the dismiss only takes effect if an earlier loading
                            // dialog is still showing.
                            dismissDialog();
                            showResultDialog(1);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
                break;
            }
            default:
                break;
        }
    }
}
