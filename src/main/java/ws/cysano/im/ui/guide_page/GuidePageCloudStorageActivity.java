/*
 * Guide screen that promotes cloud backup, shown once or on every login depending on a stored flag
 * and the "everyShow" intent extra. loadState reads both flags and may finish at once, and
 * initViews labels the alert button by whether a master password exists. The alert button then
 * leads to master password setup, to a key-handling step whose result comes back as message 601 on
 * messageHandler, or straight to plan choice or purchase. A purchase started with requestCodeBuy
 * is handled in onActivityResult.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.backup.db.CloudPackageStore;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.model.CloudKeyHandler;
import app.guide.GuideKeys;
import app.guide.GuideManager;
import app.config2.StorageConfig;
import app.util.AccountHelper;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageCloudStorageActivity extends BaseActivity implements OnClickListener {
	public static String logTag = "GuidePageCloudStorageActivity";
	/**
	 * True when the caller passed "everyShow"; in that case the guide neither checks nor clears
	 * the stored every-login flag.
	 */
	public boolean showEveryTime;
	public boolean hasMasterPassword;
	/**
	 * Request code shared by both purchase launches and matched in onActivityResult.
	 */
	public final int requestCodeBuy = 101;
	public TextView closeTextView;
	public TextView masterPasswordTipView;
	public Button alertButton;
	public LoadingDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here means no content view is set, and none of the later setup runs unless the
		// app is initialized.
		if (!super.isAppInitialized()) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_cloud_storage_introduce_alert);
		loadState();
		initViews();
	}
	
	public final void loadState() {
		Intent intent = getIntent();
		showEveryTime = intent.getBooleanExtra("everyShow", false);
		hasMasterPassword = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, GuidePageCloudStorageActivity.this);
		boolean isShown = SettingTable.getBooleanSetting(GuideKeys.cloudStorageGuideEveryLogin, GuidePageCloudStorageActivity.this);
		// Finishes only when the stored flag is false and the caller did not force display; for
		// example, flag false with everyShow true keeps the screen up. Code after finish() still
		// runs, so the dialog is created and initViews still runs.
		if (!isShown && !showEveryTime) {
			finish();
		}
		progressDialog = new LoadingDialog(this);
	}
	
	public final void initViews() {
		closeTextView = (TextView) findViewById(R.id.new_cloud_storage_top_close_textview);
		closeTextView.setOnClickListener(this);
		masterPasswordTipView = (TextView)findViewById(R.id.new_cloud_storage_tip_no_master_password);
		alertButton = (Button)findViewById(R.id.new_cloud_storage_alert_btn);
		
		// The label matches the branch onClick will take for the same flag.
		if (hasMasterPassword) {
			masterPasswordTipView.setVisibility(View.GONE);
			alertButton.setText(R.string.Key_6503_backup_now);
		} else {
			masterPasswordTipView.setVisibility(View.VISIBLE);
			alertButton.setText(R.string.Key_5155_set_master_password_1_title);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_cloud_storage_top_close_textview: {
			SoftInputUtil.hideKeyboard(GuidePageCloudStorageActivity.this);
			// Clearing the flag on close means loadState finishes straight away on the next
			// non-forced launch.
			if (!showEveryTime) {
				SettingTable.saveBooleanSetting(GuideKeys.cloudStorageGuideEveryLogin, false, GuidePageCloudStorageActivity.this);
			}
			AnalyticsReporter.sendLogEvent(GuidePageCloudStorageActivity.this, "Guide Page Cloud Storage", "close btn", null, 0L);
			finish();
		}
			break;
		case R.id.new_cloud_storage_alert_btn:	{
			if (!showEveryTime) {
				SettingTable.saveBooleanSetting(GuideKeys.cloudStorageGuideEveryLogin, false, GuidePageCloudStorageActivity.this);
			}
			
			//如果已经设置了主密码,则进入备份界面;如果没有设置主密码,先设置主密码
			if (hasMasterPassword) {
				AnalyticsReporter.sendLogEvent(GuidePageCloudStorageActivity.this, "Guide Page Cloud Storage", "backup now btn", null, 0L);
				GuideManager.enableCloudStorageGuide();
				String email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, GuidePageCloudStorageActivity.this);
				String backupPath = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, GuidePageCloudStorageActivity.this);
				StorageConfig.sdcardRoot = SettingTable.getStringSetting(StorageConfig.cloudEncryptKeyName, GuidePageCloudStorageActivity.this);
				// If either the cloud space URL or the value stored under cloudEncryptKeyName
				// (also copied into StorageConfig.sdcardRoot) is empty, the keys are rebuilt from
				// the stored password before going on.
				if (TextUtil.isEmpty(backupPath) || TextUtil.isEmpty(StorageConfig.sdcardRoot)) {
					String superPassword = AccountHelper.getStoredString(GuidePageCloudStorageActivity.this);
					// superPassword not set direct to set
					if (superPassword == null) {
						PremiumDialogs.showSuperPasswordDialog(16, GuidePageCloudStorageActivity.this, null);
					} else {
						// The loading dialog stays up until messageHandler receives message 601
						// and dismisses it.
						showDialog();
						CloudKeyHandler handler = new CloudKeyHandler(GuidePageCloudStorageActivity.this, messageHandler, email);
						// When handleKeyInfo returns false, the user is sent back to the password
						// dialog to set the password again.
						if (!handler.handleKeyInfo(superPassword)) {
							Logger.logInfo(logTag, "random key null . dialog again .Let user set again");
							PremiumDialogs.showSuperPasswordDialog(16, GuidePageCloudStorageActivity.this, null);
						}
					}
				} else {
					// The email and backup path are copied into StorageConfig static fields before
					// the next screen opens.
					StorageConfig.emptyTextTwo = email;
					StorageConfig.emptyTextOne = backupPath;
					// A non-empty stored product id leads to the operation chooser; an empty one
					// leads to the subscription screen. Both paths finish this guide.
					String lastProductId = getProductId();
					if (!TextUtil.isEmpty(lastProductId)) {
						Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudOperationChooseActivity.class);
						intent.putExtra("productId", lastProductId);
						startActivity(intent);
					} else {
						AnalyticsReporter.sendLogEvent(GuidePageCloudStorageActivity.this, "Cloud Storage", "enter_buy_cloud_storage_view", null, 0L);
						Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudPlanSubscribeActivity.class); 
						startActivityForResult(intent, requestCodeBuy);
					}
					finish();
				}
				
			} else {//如果没有设置主密码,先设置主密码
				AnalyticsReporter.sendLogEvent(GuidePageCloudStorageActivity.this, "Guide Page Cloud Storage", "set up master password btn", null, 0L);
				Intent intent = new Intent(GuidePageCloudStorageActivity.this, SetSuperPasswordAlertActivity.class);
				startActivity(intent);
				finish();
			}
			
		}			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Passed to CloudKeyHandler in onClick, and only message 601 is acted on. Unlike the direct
	 * path in onClick, this path finishes only when a product id exists; in the purchase branch
	 * the activity stays open to receive the result.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 601: {
				dismissDialog();
				String productId = getProductId();
				if (!TextUtil.isEmpty(productId)) {
					Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudOperationChooseActivity.class);
					intent.putExtra("productId", productId);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudPlanSubscribeActivity.class); 
					startActivityForResult(intent, requestCodeBuy);
				}
			}
			break;
			default:
				break;
			}

		};
	};
	
	/**
	 * Reads CloudPackageStore on every call, so a purchase completed in the meantime is picked up.
	 */
	public final String getProductId() {
		return CloudPackageStore.getProductId(this);
	}
	
	/**
	 * The guards prevent showing the dialog twice or showing it on an activity that is finishing.
	 */
	public final void showDialog() {
		if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}
	
	public final void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for requestCodeBuy continues; an empty product id after
		// purchase leaves the screen open and does nothing.
		if (requestCode == requestCodeBuy && resultCode == RESULT_OK) {
			String productId = getProductId();
			if (TextUtil.isEmpty(productId)) {
				return;
			}
			AnalyticsReporter.sendLogEvent(GuidePageCloudStorageActivity.this, "Cloud Storage", "buy_ok_cloud_storage_" + productId, null, 0L);
			Intent intent = new Intent(this, CloudOperationChooseActivity.class);
			intent.putExtra("productId", productId);
			startActivity(intent);
			finish();
		}
	}
	
}
