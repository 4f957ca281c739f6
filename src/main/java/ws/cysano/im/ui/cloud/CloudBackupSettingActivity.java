/*
 * Shows the cloud vault package for the productId passed in the launching intent, and edits the
 * auto-backup and cellular-backup flags kept in SettingTable. It also opens the refill, upgrade
 * and subscribe screens and starts erasing the backup. The productId field drives showPackageInfo
 * and is replaced by results from the screens opened for result. In onStart the activity binds to
 * CMCoreService through a fresh ServiceConnection and installs its handler as the service's client
 * handler, and onStop unbinds and drops that connection. A broadcast receiver registered once (a
 * flag guards it) and removed in onDestroy reacts to space-URL and package-detail results, and
 * handler message 312 reports back from the service.
 */
package ws.cysano.im.ui.cloud;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.backup.db.CloudPackageStore;
import app.session.UserSession;
import app.cloud.quota.BackupUtils;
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
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class CloudBackupSettingActivity extends BaseActivity implements
    View.OnClickListener {
  public ImageView packageIcon;
  public TextView packageName;
  public TextView packageSpaceExpiration;
  public TextView hideOnlineInfoText;
  public Button refillButton;
  public Button upgradeButton;
  public Button clearVaultButton;

  public RelativeLayout titleRightLayout;

  public CMCheckBox autoBackupCheckBox;
  public CMCheckBox cellular3g4gCheckBox;
  public String productId;
  /**
   * Used by both the refill and the subscribe screens; onActivityResult treats both codes the same
   * way.
   */
  public final int productRequestCode = 101;
  /**
   * Used only by the screen opened from the title-bar question layout.
   */
  public final int upgradeRequestCode = 102;

  public Intent intent;
  public ServiceConnection connection;
  public CMCoreService service;
  public CMCoreService.LocalBinder binder;
  public LoadingDialog progressDialog;
  /**
   * Set before registering so that the calls from onCreate and from every onResume register the
   * receiver only once.
   */
  private boolean spaceUrlReceiverRegistered;

  /**
   * Handles messages sent by CMCoreService once onServiceConnected has passed this handler to
   * setClientHandler; every other message code is ignored.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

      // Closes the loading dialog if it is showing, such as the one opened after the erase thread
      // starts, then shows the info dialog from case 2 of showDialogToUser.
      case 312: {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        showDialogToUser(2);

      }
        break;
      default:
        break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.view_backup_setting);

    setCommonTitle( getString(R.string.Key_6240_backup_settings));

    initWidget();

    initData();

    // Runs even when initData has already called finish because productId was missing.
    registerSetspaceUrlReceiver();
  }

  /**
   * receiver
   */
  public BroadcastReceiver spaceUrlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent inintent) {
      if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(inintent.getAction())) {
        // The loading dialog closes for any result. The service and BackupUtils are notified only
        // when errCode is 0 and a service has been obtained from the binder.
        dismissProgress();
        int errCode = inintent.getIntExtra("errCode", -1);

        if (errCode == 0) {
          if (service != null) {
            service.onSpaceUrlSet();
            BackupUtils.notifySpaceUrlSet(CloudBackupSettingActivity.this);
          }
        }
      } else if(inintent.getAction().equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")){
        int errcode = inintent.getIntExtra("errCode", -1);
        
        if (errcode == 0) {
          // Takes the id from CloudPackageStore. This local shadows the field, so the productId
          // field keeps its old value.
          String productId = CloudPackageStore.getProductId(CloudBackupSettingActivity.this);
          
          showPackageInfo(productId);
        }
      }
    }
  };


  public final void initData() {
    Intent intent = getIntent();
    // Assigns the field inside the test. A null or empty extra ends the activity before any widget
    // is filled.
    if (TextUtil.isEmpty((productId = intent.getStringExtra("productId")))) {
      finish();
      return;
    }
    showPackageInfo(productId);
    initBackupSettingData();
  }

  public final void registerSetspaceUrlReceiver() {
    if (spaceUrlReceiverRegistered) {
      return;
    }
    spaceUrlReceiverRegistered = true;
    IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
    filter
        .addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
    registerReceiver(spaceUrlReceiver, filter);
  }

  public final void initWidget() {
    packageIcon = (ImageView) findViewById(R.id.package_icon_iv);
    packageName = (TextView) findViewById(R.id.package_name);
    packageSpaceExpiration = (TextView) findViewById(R.id.package_space_expiration);

    titleRightLayout = (RelativeLayout)findViewById(R.id.common_title_right_question_rl);
    titleRightLayout.setVisibility(View.VISIBLE);
    hideOnlineInfoText = (TextView) findViewById(R.id.security_settings_hide_online_info_textview);

    progressDialog = new LoadingDialog(this);

    refillButton = (Button) findViewById(R.id.package_refill);
    upgradeButton = (Button) findViewById(R.id.package_upgrade);

    clearVaultButton = (Button) findViewById(R.id.btn_clear_vault);

    autoBackupCheckBox = (CMCheckBox) findViewById(R.id.cloud_settings_auto_backup_checkbox_checkbox);
    cellular3g4gCheckBox = (CMCheckBox) findViewById(R.id.cloud_settings_3g_4g_checkbox_checkbox);
  }

  /**
   * show package info
   * 
   * @param productId
   */
  public final void showPackageInfo(String productId) {
    // The space-left text and the days-left count both come from this one StorageQuota instance.
    StorageQuota cloudCompute = new StorageQuota();
    String quotaCount = cloudCompute.formatSpaceLeftForVault(this, productId);
    long count = cloudCompute.getExpiryStatus().daysLeft;

    String packageNameString = "";
    String packageSpaceExpirationString = "";

    // Plans are matched by suffix. An id that matches none leaves the name empty but still fills
    // the space and expiry text. The premium and super plans reveal hideOnlineInfoText, and the
    // super plan also makes the upgrade button unclickable.
    if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
      packageNameString = getString(R.string.Key_6609_product_1g_online_vault);
    } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
      packageNameString = getString(R.string.Key_6219_standard_plan);
    } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
      hideOnlineInfoText.setVisibility(View.VISIBLE);
      packageNameString = getString(R.string.Key_6610_product_4g_online_vault);
    } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
      hideOnlineInfoText.setVisibility(View.VISIBLE);
      packageNameString = getString(R.string.Key_6611_product_16g_online_vault);
      upgradeButton
          .setBackgroundResource(R.drawable.icon_large_white_on);
      upgradeButton.setClickable(false);
    }

    // Two lines are joined with a newline: the formatted space left, then the days left.
    packageSpaceExpirationString = getString(R.string.Key_6343_vault_space_left,
            quotaCount)
          + "\n" + getString(R.string.Key_6334_expiration_365, count);

    packageName.setText(packageNameString);
    packageSpaceExpiration.setText(packageSpaceExpirationString);
  }

  /**
   * show auto backup settings
   */
  public final void initBackupSettingData() {
    // The checkboxes mirror the stored flags when the screen opens; clicks later toggle from the
    // stored values, not from the checkbox state.
    boolean isAutoBackup = SettingTable.getBooleanSetting(
        PreferenceStore.AUTO_BACKUP, this);
    autoBackupCheckBox.setChecked(isAutoBackup);

    boolean is3G4GBackup = SettingTable.getBooleanSetting(
        PreferenceStore.BACKUP_ON_CELLULAR, this);
    cellular3g4gCheckBox.setChecked(is3G4GBackup);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.common_title_back_rl:
      onBackPressed();
      break;
    case R.id.common_title_right_question_rl:
      Intent intent = new Intent(CloudBackupSettingActivity.this,
              CloudPackageRefillUpgradeActivity.class);
      intent.putExtra("productId", productId);
      startActivityForResult(intent, upgradeRequestCode);
      break;

    case R.id.package_refill:
      Intent intent2 = new Intent(CloudBackupSettingActivity.this,
              CloudPackageRefillUpgradeNewActivity.class);
      intent2.putExtra("productId", productId);
      intent2.putExtra("cloud_upgrade_productId", productId);
      startActivityForResult(intent2, productRequestCode);
      break;
    case R.id.package_upgrade:
      Intent intent3 = new Intent(CloudBackupSettingActivity.this,
              CloudPlanSubscribeActivity.class);
      intent3.putExtra("productId", productId);
      startActivityForResult(intent3, productRequestCode);
      break;

    case R.id.btn_clear_vault:
      // The backup state is read through album.db.SettingTable from kexin.db under
      // StoragePaths.internalRoot, not through the SettingTable used elsewhere in this class.
      String dbPath = StoragePaths.internalRoot + "kexin.db";
      int backupStatus = album.db.SettingTable.getIntSetting(
          PreferenceStore.BACKUP_STATE, dbPath);

      // only these backup states allow erasing
      if (backupStatus == 0 || backupStatus == 6 || backupStatus == 9
              || 8 == backupStatus) {

        // Within the allowed states, error codes 0, 5, 6 and 7 lead to the erase warning. Any
        // other code makes gotoPackageActivity return true, and the click then ends without a
        // dialog.
        int errNum = SettingTable.getIntSetting(
            PreferenceStore.BACKUP_ERROR_CODE, this);

        if (!gotoPackageActivity(errNum)) {
          showEraseBackupWarning();
        }

      }

      break;
    case R.id.cloud_settings_auto_backup_checkbox_checkbox:

      // Toggles from the stored value. Turning auto backup off just saves false. Turning it on
      // saves true and then also shows the not-supported warning.
      boolean isAutoBackup = SettingTable.getBooleanSetting(
          PreferenceStore.AUTO_BACKUP, this);

      autoBackupCheckBox.setChecked(!isAutoBackup);

      if (isAutoBackup) {
        SettingTable.saveBooleanSetting(
            PreferenceStore.AUTO_BACKUP, !isAutoBackup, this);
      } else {
        SettingTable.saveBooleanSetting(
            PreferenceStore.AUTO_BACKUP, !isAutoBackup, this);
        showUnSupportAutoBackupWarning();
      }

      break;
    case R.id.cloud_settings_3g_4g_checkbox_checkbox:

      // Turning cellular backup off takes effect at once. Turning it on waits for OK in
      // show3g4gBackupWarning, so the stored value stays false until the user confirms.
      boolean is3G4GSetting = SettingTable.getBooleanSetting(
          PreferenceStore.BACKUP_ON_CELLULAR, this);

      if (is3G4GSetting == true) {
        cellular3g4gCheckBox.setChecked(!is3G4GSetting);
        SettingTable.saveBooleanSetting(
            PreferenceStore.BACKUP_ON_CELLULAR, !is3G4GSetting, this);
      } else {
        show3g4gBackupWarning();
      }
      break;

    default:
      break;
    }
  }

  public final void unbindCoreService() {

    // Does nothing once onStop has set connection to null, so the call in onDestroy after a stop
    // unbinds nothing.
    if (connection != null) {
      this.getApplicationContext().unbindService(connection);
    }

  }

  public final void initServiceConnection() {

    // The intent and the connection are rebuilt on every onStart, and the intent carries the URI
    // "CloudOperationClass" as its data.
    intent = new Intent(this, CMCoreService.class);
    Uri uri = Uri.parse("CloudOperationClass");
    intent.setData(uri);
    connection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder serviceIband) {
        if (serviceIband instanceof CMCoreService.LocalBinder) {
          binder = (CMCoreService.LocalBinder) serviceIband;

          // Keeps the first service obtained across reconnections, and hands it this activity's
          // handler so its messages arrive as handler messages.
          if (service == null) {
            service = binder.getService();
          }

          if (service != null) {
            service.setClientHandler(handler);
          }
        }

      }

      @Override
      public void onServiceDisconnected(ComponentName name) {

      }
    };

  }

  public final void bindCoreService() {
    // Binds only after initServiceConnection has set both fields. It uses the application context,
    // the same context unbindCoreService uses.
    if (intent != null && connection != null) {
      this.getApplicationContext().bindService(intent, connection,
              Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * show warning dialog
   * 
   */
  public final void show3g4gBackupWarning() {
    final MessageDialog dialog = new MessageDialog(this);
    dialog.setTitle(R.string.warning);

    dialog.setMessage(R.string.Key_6244_backup_on_4g_intro);
    dialog.setRightButton(R.string.ok, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // OK checks the box and saves true; Cancel has no listener, so both the box and the
        // setting stay unchanged.
        cellular3g4gCheckBox.setChecked(true);
        SettingTable.saveBooleanSetting(
            PreferenceStore.BACKUP_ON_CELLULAR, true, CloudBackupSettingActivity.this);
      }
    });

    dialog.setLeftButton(R.string.cancel, null);

    dialog.show();
  }

  /**
   * show alert dialog about erasing the backup
   */
  public final void showEraseBackupWarning() {
    final MessageDialog dialog = new MessageDialog(this);

    dialog.setTitle(R.string.warning);

    dialog.setMessage(R.string.Key_6520_erase_backup_1);
    dialog.setLeftButton(R.string.ok, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When the session is not logged in, nothing is erased and the connection dialog (case 1)
        // is shown instead.
        if (UserSession.getInstance().loggedIn == true) {
          // BACKUP_KEY is cleared to an empty string before the upload thread starts.
          SettingTable.saveSetting(StorageConfig.BACKUP_KEY, "",
              CloudBackupSettingActivity.this);
          String account = SettingTable.getStringSetting(
              PreferenceStore.CLOUD_ACCOUNT,
              CloudBackupSettingActivity.this);

          String userId = AccountHelper
              .getStoredString(CloudBackupSettingActivity.this);

          // The stored string is split on dots and the segment at index AppContextHolder.codeTwo
          // is URL-safe Base64-decoded. It is then AES-decrypted with KexinApp.keyMaterial, and
          // the MD5 digest of the result is kept in UserSession and passed to the thread.
          byte[] str = Base64.decode(userId.split("\\.")[AppContextHolder.codeTwo],
                  Base64.URL_SAFE | Base64.NO_WRAP);
          AesCipher aes = new AesCipher();

          byte[] src = aes.decryptAes(str, KexinApp.keyMaterial);

          String str2 = new String(src);

          UserSession.getInstance().getSlideshowSettings = Jucore.getInstance()
              .getClientInstance().MD5Digest(str2);

          // The thread gets the digest and the cloud account. The loading dialog shown next is
          // closed by handler message 312 or by a SET_SPACEURL broadcast.
          CloudKeyUploadThread erasethread = new CloudKeyUploadThread(
              CloudBackupSettingActivity.this,
              UserSession.getInstance().getSlideshowSettings,
              account);
          erasethread.start();
          showProgress();

        } else {
          showDialogToUser(1);
        }
      }
    });
    dialog.setRightButton(R.string.cancel, null);
    dialog.show();
  }

  /**
   * show warning that auto backup is not supported
   */
  public final void showUnSupportAutoBackupWarning() {
    final MessageDialog dialog = new MessageDialog(this);

    dialog.setTitle(R.string.warning);

    dialog.setMessage(R.string.Key_6256_not_supported_auto_backup_content);
    // One OK button with no listener, so it only closes the dialog.
    dialog.setSingleButton(R.string.ok, null);
    dialog.show();
  }

  /**
   * @param errNum
   * @return false if the error number is 0, 5, 6 or 7, otherwise true
   */
  public boolean gotoPackageActivity(int errNum) {
    // In onClick a true result means the erase warning is skipped.
    if (errNum == 0
            || errNum == 5
            || errNum == 7 || 6 == errNum) {
      return false;
    }

    return true;
  }

  /**
   * different dialog
   * 
   * @param i
   */
  public void showDialogToUser(int i) {

    // A finishing activity gets no dialog. Values other than 1 and 2 build a dialog that is never
    // shown.
    if (isFinishing()) {
      return;
    }

    final MessageDialog dialog = new MessageDialog(this);

    switch (i) {
    case 1:

      dialog.setTitle(R.string.my_account_login_connection_out);

      dialog.setMessage(R.string.my_account_login_connection_check);
      dialog.setSingleButton(R.string.ok, null);
      dialog.show();
      break;

    case 2:
      dialog.setTitle(R.string.info);

      dialog.setMessage(R.string.pn_add_blacklist_success);
      dialog.setSingleButton(R.string.ok, null);
      dialog.show();
      break;

    default:
      break;
    }
  }

  public final void showProgress() {
    // Both progress helpers check isFinishing and the current visibility, so repeated calls
    // neither stack nor fail after the activity starts finishing.
    if (progressDialog != null && !progressDialog.isShowing()
        && !isFinishing()) {
      progressDialog.show();
    }
  }

  public final void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()
        && !isFinishing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
    // Only a RESULT_OK with a non-null productId extra replaces the field and redraws the package
    // info.
    case productRequestCode:
      if (resultCode == Activity.RESULT_OK) {
        if (data.getStringExtra("productId") != null) {
          productId = data.getStringExtra("productId");
          showPackageInfo(productId);
        }
      }
      break;
    
    case upgradeRequestCode:
      if (resultCode == Activity.RESULT_OK) {
        if (data.getStringExtra("productId") != null) {
          productId = data.getStringExtra("productId");
          showPackageInfo(productId);
        }
      }
      break;

    default:
      break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    registerSetspaceUrlReceiver();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Exceptions from clearing the handler, unbinding or unregistering are printed, so a failure
    // in one step skips the steps after it.
    try {

      if (service != null) {
        service.setClientHandler(null);
      }

      unbindCoreService();

      unregisterReceiver(spaceUrlReceiver);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    // A new connection is needed here because onStop discards the previous one.
    initServiceConnection();
    bindCoreService();
  }

  @Override
  public void onStop() {
    super.onStop();
    unbindCoreService();
    // Clearing the connection keeps onDestroy's unbindCoreService from unbinding the same
    // connection a second time.
    connection = null;
  }

}
