/*
 * Security settings screen that shows auto lock, intruder, hide mode, hidden number, hidden online
 * status and shake-to-close options. The screen reads them from a settings object held by the user
 * session and writes each change back both to the preference store, as string values, and to the
 * session. onCreate binds widgets in initViews, loads state in initData, registers a PIN broadcast
 * receiver and applies premium rules in updateHideModeView. onResume then pushes the loaded state
 * into the checkboxes through refreshViews. Each click toggles a checkbox or opens a dialog or
 * another screen, and then calls the matching save method.
 */
package ws.cysano.im.ui.others;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.session.UserSession;
import app.config.ProtocolJson;
import app.config.SecuritySettings;
import app.launcher.HideAppUtil;
import user.profile.UserProfile;
import app.superpassword.SuperPasswordHelper;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.chat.util.NetworkErrorHelper;
import app.briveto.codec.PhoneNumberUtils;
import app.chat.secretary.SecretaryAlarms;
import app.ui.dialog.MessageDialog;
import app.lock.dot.DotLockHelper;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TextUtil;
import app.util.ToastUtils;

import org.json.JSONException;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.hidemode.HideModifyPwActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/*
 * security settings page: auto lock, intruder detection, hide mode and privacy options
 */
public class SecuritySettingsActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	public TextView autoLockText;
	public RelativeLayout autoLockLayout;
	public CMCheckBoxNew autoLockCheckbox;
	public CMCheckBoxNew photoIntruderCheckbox;
	public CMCheckBoxNew hideModeCheckbox;
	public CMCheckBoxNew hideNumCheckbox;
	public CMCheckBoxNew emailIntruderCheckbox;
	public RelativeLayout photoIntruderLayout;
	public RelativeLayout hideModeLayout;
	public RelativeLayout emailSetLayout;
	public RelativeLayout loginLogsLayout;
	public RelativeLayout hideModeCheckboxLayout;
	public RelativeLayout hideNumLayout;
	public TextView hideModeText;
	public TextView emailSetText;
	public CMCheckBoxNew hideOnlineCheckbox;
	public ImageView hideOnlineInfo;
	public ImageView emailIntruderInfo;
	public RelativeLayout emailIntruderLayout;
	public RelativeLayout hideOnlineLayout;
	public ImageView autoLockInfo;
	public ImageView shakeToCloseInfo;
	public CMCheckBoxNew shakeToCloseCheckbox;
	/**
	 * Email bound to the account, read from SettingTable. It is re-read in onActivityResult after
	 * the link-email screen returns OK. While it is empty, the email intruder checkbox opens the
	 * recover warning instead of toggling.
	 */
	public String boundEmail;
	/**
	 * Mirrors the BlockSearchMe flag. onClick reads it before saveHideNumber overwrites it, so
	 * during that click it still holds the state from before the tap.
	 */
	public boolean blockSearchMe;

	/**
	 * Settings object taken from the session in initData. Every save method changes it and then
	 * hands it back through setChatSettings, so the session and this screen share one copy.
	 */
	public SecuritySettings settings;

	/**
	 * Minutes for each auto lock choice, matched by index to autoLockLabels. 0 means never, which
	 * renderAutoLockText shows as the never text.
	 */
	public int[] autoLockValues;
	public String[] autoLockLabels;

	/**
	 * Dialog type passed to showOptionDialog for the link-email warning. The other types are the
	 * literals 2, 4, 5 and 6.
	 */
	public final int recoverWarningCode = 10;
	/**
	 * Refreshed in each onResume, so a master password set in another screen takes effect here
	 * when the user comes back.
	 */
	public boolean superPasswordSet;
	/**
	 * Stays null until initData runs, so every method that uses it must run after onCreate has
	 * called initData.
	 */
	public UserSession settingsManager = null;

	/**
	 * Binds every widget and sets this activity as click listener. It must run before initData,
	 * updateHideModeView and refreshViews, which all use these fields. Rows are then hidden
	 * according to camera support and install type.
	 */
	public final void initViews() {

		loginLogsLayout = (RelativeLayout) findViewById(R.id.usage_login_logs_intruder_relativelayout);
		loginLogsLayout.setOnClickListener(this);

		hideModeLayout = (RelativeLayout) findViewById(R.id.security_settings_hidemode_relativelayout);
		hideModeLayout.setOnClickListener(this);

		autoLockText = (TextView) findViewById(R.id.security_settings_autolock_2minutes_textview);

		autoLockLayout = (RelativeLayout) findViewById(R.id.security_settings_autolock_relativelayout);
		autoLockLayout.setOnClickListener(this);

		emailSetLayout = (RelativeLayout) findViewById(R.id.security_settings_emailset_relativelayout);
		emailSetLayout.setOnClickListener(this);

		emailSetText = (TextView) findViewById(R.id.security_settings_emailset_setting_textview);

		autoLockCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_autolock_checkbox_checkbox);
		autoLockCheckbox.setOnClickListener(this);

		photoIntruderCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_photo_intruder_checkbox);
		photoIntruderCheckbox.setOnClickListener(this);

		emailIntruderCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_email_intruder_checkbox);
		emailIntruderCheckbox.setOnClickListener(this);

		shakeToCloseCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_shake_to_close_checkbox);
		shakeToCloseCheckbox.setOnClickListener(this);

		hideModeCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_hidemode_checkbox_checkbox);
		hideModeCheckbox.setOnClickListener(this);

		hideNumCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_hidenum_checkbox_checkbox);
		hideNumCheckbox.setOnClickListener(this);

		hideNumLayout = (RelativeLayout) findViewById(R.id.security_settings_hidenum_checkbox_relativelayout);

		photoIntruderLayout = (RelativeLayout) findViewById(R.id.security_settings_photo_intruder_relativelayout);
		hideModeText = (TextView) findViewById(R.id.security_settings_hidemode_checkbox_textview);
		hideModeCheckboxLayout = (RelativeLayout) findViewById(R.id.security_settings_hidemode_checkbox_relativelayout);

		hideOnlineCheckbox = (CMCheckBoxNew) findViewById(R.id.security_settings_hide_online_checkbox);
		hideOnlineCheckbox.setOnClickListener(this);

		hideOnlineInfo = (ImageView) findViewById(R.id.security_settings_hide_online_info_textview);
		hideOnlineInfo.setOnClickListener(this);

		emailIntruderInfo = (ImageView) findViewById(R.id.security_settings_email_intruder_info_textview);
		emailIntruderInfo.setOnClickListener(this);

		emailIntruderLayout = (RelativeLayout) findViewById(R.id.security_settings_email_intruder_relativelayout);
		hideOnlineLayout = (RelativeLayout) findViewById(R.id.security_settings_hide_online_relativelayout);

		autoLockInfo = (ImageView) findViewById(R.id.security_settings_autolock_info_textview);
		autoLockInfo.setOnClickListener(this);

		shakeToCloseInfo = (ImageView) findViewById(R.id.security_shake_to_close_info_textview);
		shakeToCloseInfo.setOnClickListener(this);

		// hide the photo intruder option when there is no front camera
		hidePhotoIntruderIfNoCamera();

		// For the vault package the email intruder, hide number and hide online rows are removed,
		// along with their info icons.
		if (AppInstallUtil.isVaultPackage(this)) {
			hideOnlineInfo.setVisibility(View.GONE);
			emailIntruderInfo.setVisibility(View.GONE);
			emailIntruderLayout.setVisibility(View.GONE);
			hideNumLayout.setVisibility(View.GONE);
			hideOnlineLayout.setVisibility(View.GONE);
		}

		//newer than the limit, do not show hide mode checkbox
		if (AppInstallUtil.isNewerThanLimit(this)) {
			hideModeCheckboxLayout.setVisibility(View.GONE);
			hideModeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the settings, the auto lock tables, the hide-number flag and the bound email. It runs
	 * after initViews because it may hide hideModeCheckboxLayout.
	 */
	public final void initData() {
		settingsManager = UserSession.getOrCreate(this);
		settings = settingsManager.getChatSettings();
		// showOptionDialog walks autoLockLabels and indexes this array with the same position. The
		// label resource must therefore have no more entries than these five values.
		autoLockValues = new int[] { 2, 3, 5, 10, 0 };
		autoLockLabels = getResources().getStringArray(R.array.setting_auto_lock_time);

		blockSearchMe = PreferenceStore.getFlag("BlockSearchMe", this);

		if (AppInstallUtil.isExcmnPackage(this)) {
			hideModeCheckboxLayout.setVisibility(View.GONE);
		}

		boundEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
	}

	/*
	 * check for front camera
	 */
	public final boolean hasFrontCamera() {
		// Walks the camera ids and returns true at the first front-facing one. Zero cameras gives
		// false. A RuntimeException from the camera API is logged and also treated as no front
		// camera.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		try {
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			Logger.logError("SecuritySettingsActivity", e.getMessage());
			return false;
		}
		return false;
	}

	/*
	 * save logout setting when the application is running in the background
	 */
	public final void saveAutoLockInBackground() {
		// Called after the checkbox has been toggled, so it stores the new state as the string
		// "true" or "false".
		settings.autoLockInBackground = this.autoLockCheckbox.isChecked();
		PreferenceStore.putString("securitysettings_auto_lock_in_background",
				Boolean.toString(settings.autoLockInBackground), this);
		settingsManager.setChatSettings(settings);
	}

	/*
	 * save the lock screen time
	 */
	public final void saveAutoLockTime() {
		// The caller has already set settings.autoLockTime. resetLockTimer runs last so the timer
		// restarts with the new value.
		PreferenceStore.putString("securitysettings_auto_lock", Integer.toString(settings.autoLockTime), this);
		settingsManager.setChatSettings(settings);
		resetLockTimer();
	}

	public final void saveEmailIntruder() {
		this.settings.emailIntruder = this.emailIntruderCheckbox.isChecked();
		PreferenceStore.putString("securitysettings_email_intruder",
				Boolean.toString(settings.emailIntruder), this);

		settingsManager.setChatSettings(settings);
	}

	/**
	 * Acts only when hide mode is being turned off. It shows the app again, clears the launch key,
	 * saves the off state and hides the change-password row. Turning hide mode on is left to
	 * HideSetPasswordActivity, which onClick opens.
	 */
	public final void setHideModeEnabled(boolean isChecked) {
		if (!isChecked) {
			settings.hideMode = isChecked;
			HideAppUtil hideAppUtil = new HideAppUtil();
			hideAppUtil.showApp(this);
			hideAppUtil.clearLaunchKey(this);
			SecuritySettings.setHideMode(isChecked, this);
			settingsManager.setChatSettings(settings);

			ToastUtils.showToastResId(this, R.string.hiddenmode_has_off);

			hideModeLayout.setVisibility(View.GONE);
		}
	}

	public final void saveHideNumber() {
		// Takes the already toggled checkbox state, so after this call blockSearchMe matches what
		// was just sent to the client instance.
		blockSearchMe = hideNumCheckbox.isChecked();

		PreferenceStore.putFlag("BlockSearchMe", blockSearchMe, this);
	}

	public final void saveHideOnline() {
		settings.hideOnlineStatus = hideOnlineCheckbox.isChecked();
		PreferenceStore.putString("securitysettings_hide_online_status",
				Boolean.toString(settings.hideOnlineStatus), this);
		settingsManager.setChatSettings(settings);
	}

	/*
	 * save all settings to settingsManager
	 */
	public final void saveAllSettings() {
		// Runs when the back title is tapped. It re-reads three checkboxes and writes auto lock
		// time, background lock, photo intruder and hide mode in one pass. Other options were
		// already saved when they were toggled.
		settings.autoLockInBackground = autoLockCheckbox.isChecked();
		settings.photoIntruder = photoIntruderCheckbox.isChecked();
		settings.hideMode = hideModeCheckbox.isChecked();
		PreferenceStore.putString("securitysettings_auto_lock", Integer.toString(settings.autoLockTime), this);
		PreferenceStore.putString("securitysettings_auto_lock_in_background",
				Boolean.toString(settings.autoLockInBackground), this);
		PreferenceStore.putString("securitysettings_photo_intruder",
				Boolean.toString(settings.photoIntruder), this);

		SecuritySettings.setHideMode(settings.hideMode, this);

		settingsManager.setChatSettings(settings);
	}

	public final void saveShakeToClose() {
		settings.shakeToClose = shakeToCloseCheckbox.isChecked();
		PreferenceStore.putString("securitysettings_shake_to_close",
				Boolean.toString(settings.shakeToClose), this);
		settingsManager.setChatSettings(settings);
	}

	/*
	 * save photo intruder setting
	 */
	public final void savePhotoIntruder() {
		settings.photoIntruder = photoIntruderCheckbox.isChecked();
		PreferenceStore.putString("securitysettings_photo_intruder",
				Boolean.toString(settings.photoIntruder), this);
		settingsManager.setChatSettings(settings);
	}

	/*
	 * update auto screen lock time text
	 */
	public final void renderAutoLockText() {
		// For example, an autoLockTime of 5 shows "5 " followed by the minute string. A value of 0
		// or below shows the never text.
		int autoLockTime = settings.autoLockTime;

		if (autoLockTime > 0) {

			String tmpTxt = getResources().getString(R.string.settings_minute);
			autoLockText.setText(autoLockTime + " " + tmpTxt);
		} else {
			autoLockText.setText(R.string.notification_set_never);
		}
	}

	/**
	 * Request code used when starting the link-email screen. onActivityResult matches it to know
	 * when to reload boundEmail.
	 */
	public final int pinRequestCode = 1;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as the
	 * activity.
	 */
	public final void registerPinReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		registerReceiver(pinReceiver, filter);
	}

	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the screen when a PIN broadcast reports wrong input. A broadcast without the
			// input_correct extra defaults to false, so it closes the screen as well.
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
				if (!intent.getBooleanExtra("input_correct", false)) {
					finish();
				}
			}
		}
	};

	/**
	 * Shown when a user who has not bought premium taps hide online. Upgrade opens
	 * AdvancedVersionActivity, and cancel only dismisses the dialog, leaving the checkbox as it
	 * was.
	 */
	public final void showHideOnlineUpgradeDialog() {
		final MessageDialog messageDialog1 = new MessageDialog(this);

		messageDialog1.setTitle(R.string.secretary_hide_online_status);
		messageDialog1.setMessage(R.string.security_hide_online_status_buy);
		messageDialog1.setCancelable(false);

		messageDialog1.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent intent = new Intent(SecuritySettingsActivity.this, AdvancedVersionActivity.class);
		        AppInstallUtil.isVaultPackage(SecuritySettingsActivity.this);
		        startActivity(intent);
		    }
		});

		messageDialog1.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

		messageDialog1.show();
	}

	/**
	 * When premium is not in use or the trial has expired, and premium was not bought, hide mode
	 * is forced off. The app is shown again, and the checkbox is greyed, unchecked and loses its
	 * click listener so it cannot be turned back on. The off state reaches storage when
	 * saveAllSettings reads the unchecked box.
	 */
	public final void updateHideModeView() {
		if (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired()) {
			if (!PremiumFeatures.isPremiumPurchased()) {
				if (settings.hideMode) {
					settings.hideMode = false;
					HideAppUtil hideAppUtil = new HideAppUtil();
					hideAppUtil.showApp(this);
					hideAppUtil.clearLaunchKey(this);
					Toast.makeText(this, R.string.hiddenmode_has_off, Toast.LENGTH_LONG).show();
				}

				hideModeText.setTextColor(getResources().getColor(R.color.security_hint));
				hideModeCheckbox.setChecked(false);
				hideModeCheckbox.setOnClickListener(null);
			}
		}
		// For the vault package the hide mode checkbox row is visible only while hide mode is on.
		if (AppInstallUtil.isVaultPackage(this)) {
			if (settings.hideMode) {
				hideModeCheckboxLayout.setVisibility(View.VISIBLE);
			} else {
				hideModeCheckboxLayout.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * option dialog show
	 */
	public void showOptionDialog(int type) {
		// type selects the dialog: 2 is the auto lock chooser, 4 confirms hiding the number, 5
		// warns that the number is visible again, recoverWarningCode asks to link an email and 6
		// asks for a master password. Any other value shows nothing.
		AlertDialog dialog;
		if (type == 2) {
			LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dlgLayout = mInflater.inflate(R.layout.sexlist, null);
			// Preselects the current time's row, or the first row if no value matches. For
			// example, an autoLockTime of 10 gives index 3.
			int index = 0;
			for (int i = 0; i < autoLockLabels.length; i++) {
				if (settings.autoLockTime == autoLockValues[i]) {
					index = i;
					break;
				}
			}
			dialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.security_settings_autolock_dialog_title))
					.setSingleChoiceItems(
							autoLockLabels, index,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// whichButton is the chosen row. Picking row 3 stores 10
									// minutes, saves it, restarts the lock timer and updates the
									// label before closing.
									settings.autoLockTime = autoLockValues[whichButton];
									saveAutoLockTime();
									renderAutoLockText();
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.cancel, null)
					.show();
			dialog.setView(dlgLayout, 0, 0, 0, 0);
		} else if (type == 4) {
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.security_settings_hide_mynumber);
			messageDialog.setMessage(R.string.security_settings_hide_mynumber_tip);
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
		} else if (type == 5) {
			// The warning is skipped when there is no profile. Otherwise it shows the region phone
			// code joined to the mobile number, formatted for display.
			UserProfile profile = settingsManager.getCurrentUserProfile();
			if (profile != null) {
				String mobileNum = PhoneNumberUtils.formatDisplay(profile.region.phoneCode +
						profile.mobile);

				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.warning);
				messageDialog.setMessageText(getResources().getString(R.string.security_settings_hide_mynumber_off_tip, mobileNum));
				messageDialog.setSingleButton(R.string.ok, null);
				messageDialog.show();
			}
		} else if (type == recoverWarningCode) {
			final MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitleText(getString(R.string.info));
			messageDialog.setMessageText(getString(R.string.Key_5112_account_recover_warning_1));
			messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Started for a result so that onActivityResult can reload boundEmail once the
					// user has linked an email.
					Intent intent = new Intent(SecuritySettingsActivity.this, GuidePageLinkEmailActivity.class);
					startActivityForResult(intent, pinRequestCode);
				}
			});
			messageDialog.setNegativeButton(R.string.cancel, null);
			messageDialog.show();
		} else if (type == 6) {
			final MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.tip);
			messageDialog.setMessage(R.string.Key_5100_please_set_master_password_warning);
			messageDialog.setNegativeButton(R.string.cancel, null);
			messageDialog.setPositiveButton(R.string.secretary_button_enable_now, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SecuritySettingsActivity.this, SetSuperPasswordAlertActivity.class);
					startActivity(intent);
					messageDialog.dismiss();
				}
			});
			messageDialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the link-email screen reloads the bound email. A cancelled flow
		// keeps the old value.
		if (requestCode == pinRequestCode && RESULT_OK == resultCode) {
			boundEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
		}
	}

	/*
	 * hide the photo intruder option when there is no front camera
	 */
	public final void hidePhotoIntruderIfNoCamera() {
		// Run from initViews, before any state is loaded, because camera support does not depend
		// on the user's settings.
		if (!hasFrontCamera()) {
			photoIntruderLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the current settings into every checkbox and sets row visibility. It runs on each
	 * onResume, so changes made in other screens show when the user returns. The hide number row
	 * appears only when the profile has a mobile number.
	 */
	public final void refreshViews() {
		renderAutoLockText();
		photoIntruderCheckbox.setChecked(settings.photoIntruder);
		hideOnlineCheckbox.setChecked(settings.hideOnlineStatus);
		autoLockCheckbox.setChecked(settings.autoLockInBackground);
		hideModeCheckbox.setChecked(settings.hideMode);
		hideNumCheckbox.setChecked(blockSearchMe);
		emailIntruderCheckbox.setChecked(settings.emailIntruder);
		shakeToCloseCheckbox.setChecked(settings.shakeToClose);

		if (settingsManager.getCurrentUserProfile().mobile == null) {
			hideNumLayout.setVisibility(View.GONE);
		} else {
			hideNumLayout.setVisibility(View.VISIBLE);
		}

		// The change-password row for hide mode appears only while hide mode is on and the install
		// is not newer than the limit checked in initViews.
		if (settings.hideMode && !AppInstallUtil.isNewerThanLimit(this)) {
			hideModeLayout.setVisibility(View.VISIBLE);
		} else {
			hideModeLayout.setVisibility(View.GONE);
		}
	}

	/*****************************************************************************
	 ********************************* Override Method ******************************
	 *****************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.security_settings);
		String topTitle = getString(R.string.security_settings_top_title);
		setCommonTitle(topTitle);
		// Order matters: views are bound first, then data is loaded, then updateHideModeView uses
		// both.
		initViews();
		initData();
		registerPinReceiver();
		updateHideModeView();
		DotLockHelper.checkAndLaunch(this, 255, 15);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(pinReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// superPasswordSet is re-read here, so the email intruder gate reflects a master password
		// set in another screen. An empty profile email shows the unsettled text; otherwise the
		// text is left as it is.
		UserProfile profile = settingsManager.getCurrentUserProfile();
		superPasswordSet = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);

		if (TextUtil.isEmpty(profile.email)) {
			emailSetText.setText(R.string.security_settings_email_unsettled);
		}
		refreshViews();
	}

	@Override
	public void onClick(View view) {
		// Checkbox cases call toggle() themselves and then save, so each save method reads the new
		// state. Info icons open explanation dialogs, and rows open other screens.
		int id = view.getId();
		switch (id) {
			case R.id.security_settings_autolock_checkbox_checkbox:
				autoLockCheckbox.toggle();
				saveAutoLockInBackground();
				SecretaryAlarms.setAutoLockScreen();
				break;
			case R.id.security_settings_autolock_relativelayout:
				showOptionDialog(2);

				break;
			case R.id.security_settings_autolock_info_textview:
				PremiumDialogs.showMessageDialog(getString(R.string.settings_security_auto_lock_in_background_content), this);
				break;
			case R.id.security_settings_hide_online_checkbox:
				// Hiding online status needs a network connection and premium purchased. If either
				// check fails, the method returns without toggling.
				if (!NetworkErrorHelper.checkNetworkAvailable(this))
					return;

				if (!PremiumFeatures.isPremiumPurchased()) {
					showHideOnlineUpgradeDialog();
					return;
				}

				hideOnlineCheckbox.toggle();
				saveHideOnline();
				// If building the status JSON throws, hideStatus stays empty and the presence call
				// still goes out with it.
				String hideStatus = "";
				ProtocolJson json = new ProtocolJson();
				try {
					hideStatus = json.buildStatusJson();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				IClientInstanceBase ice = Jucore.getInstance()
						.getClientInstance();
				ice.SetPresence(2, hideStatus);
				Logger.logInfo("SecuritySettingsActivity", "SetPresence: " + hideStatus.toString());
				break;
			case R.id.security_settings_hide_online_info_textview:
				PremiumDialogs.showMessageDialog(getString(R.string.secretary_hide_online_status_info), this);
				break;
			case R.id.security_settings_email_intruder_checkbox:
				// With no master password, the user is asked to set one. With one set but no bound
				// email, the recover warning is shown. Only when both exist does the checkbox
				// toggle and save.
				if (!superPasswordSet) {
					showOptionDialog(6);
					return;
				} else {
					if (SuperPasswordHelper.isSuperPasswordSet() && TextUtil.isEmpty(boundEmail)) {
						showOptionDialog(recoverWarningCode);
					} else {
						emailIntruderCheckbox.toggle();
						saveEmailIntruder();
					}
				}
				break;
			case R.id.security_settings_email_intruder_info_textview:
				PremiumDialogs.showMessageDialog(getString(R.string.key53), this);
				break;
			case R.id.security_settings_emailset_relativelayout:
				Intent emailSetIntent = new Intent(this, EmailSetActivity.class);
				startActivity(emailSetIntent);
				break;
			case R.id.usage_login_logs_intruder_relativelayout:
				Intent loginLogIntent = new Intent(this, LoginFailedListActivity.class);
				startActivity(loginLogIntent);
				break;
			case R.id.security_settings_hidemode_relativelayout:
				Intent modifyIntent = new Intent(this, HideModifyPwActivity.class);
				startActivity(modifyIntent);
				break;
			case R.id.security_settings_hidemode_checkbox_checkbox:
				// Turning hide mode off is handled by setHideModeEnabled. Turning it on only opens
				// password setup, and the setting itself is not changed here.
				hideModeCheckbox.toggle();
				boolean isChecked = hideModeCheckbox.isChecked();
				setHideModeEnabled(isChecked);
				if (isChecked) {
					Intent intent = new Intent(this, HideSetPasswordActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.security_settings_hidenum_checkbox_checkbox:
				hideNumCheckbox.toggle();
				IClientInstanceBase clientInstance = Jucore.getInstance().getClientInstance();
				// blockSearchMe still holds the state from before the tap. If it was false, hiding
				// is turned on and the info dialog shown; if it was true, hiding is turned off and
				// the warning with the number shown. saveHideNumber then stores the new checkbox
				// state.
				if (!blockSearchMe) {
					clientInstance.BlockSearchMe(0L, 0, true);
					showOptionDialog(4);
				} else {
					clientInstance.BlockSearchMe(0L, 0, false);
					showOptionDialog(5);
				}
				saveHideNumber();
				break;
			case R.id.security_settings_photo_intruder_checkbox:
				photoIntruderCheckbox.toggle();
				savePhotoIntruder();
				break;
			case R.id.security_settings_shake_to_close_checkbox:
				shakeToCloseCheckbox.toggle();
				saveShakeToClose();
				break;
			case R.id.common_title_back_rl:
				// Back from the title bar saves everything, restarts the lock timer and closes the
				// screen.
				saveAllSettings();
				resetLockTimer();
				finish();
				break;
			case R.id.security_shake_to_close_info_textview:
				PremiumDialogs.showMessageDialog(getString(R.string.Key_5507_shack_to_quit_note), this);
				break;
			default:
				break;
		}
	}
}
