/*
 * The personalization settings hub. Each row opens a sub-screen: font size, chat background, lock
 * screen, logo change or gesture selection. The restore button opens a restore dialog through
 * PremiumDialogs. onResume reloads the font-size label and the password checkbox from stored
 * settings each time the screen returns, so changes made in sub-screens appear. The logo screen is
 * started for result with code 65283. A hasLogout extra in its result sets loggedOut, after which
 * the back button and finish clear the activity stack and open the sign-in screen. refresh, from
 * the Refreshable interface, runs the same reset as AppearRestoreActivity.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.ChatPersonalSettings;
import j.a.a.g.model.NumberInfo;
import app.telvivex.db.CircleDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.LockScreenStore;
import app.telvivex.db.SettingTable;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.session.ActivityStack;
import app.session.UserSession;
import app.guide.GuideManager;
import app.config2.StoragePaths;
import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.refresh.Refreshable;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBoxNew;

/**
 * 个性化界面
 *
 */
public class AppearanceActivity extends BaseActivity implements View.OnClickListener, Refreshable {
	public RelativeLayout chatFontLayout, chatFontSizeLayout, chatBackgroundLayout, lockScreenLayout, changeLogoLayout, pswLayout,
			restoreLayout;
	public Button restoreButton;
	public TextView fontSizeText;
	/**
	 * Set only from the result of request 65283; read by finish and by the back button.
	 */
	public boolean loggedOut = false;
	public CMCheckBoxNew passwordCheckBox;
	public ImageView notShowQuestionIcon, questionIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appearance);
		setCommonTitle(getString(R.string.appearance_settings));
		initViews();
	}

	public final void initViews() {
		restoreButton = (Button) findViewById(R.id.appear_restore_button);
		restoreButton.setOnClickListener(this);
		// 字体
		chatFontSizeLayout = (RelativeLayout) findViewById(R.id.appear_chat_font_size_relativelayout);
		chatFontSizeLayout.setOnClickListener(this);
		// 聊天
		chatBackgroundLayout = (RelativeLayout) findViewById(R.id.appear_chat_background_relativelayout);
		chatBackgroundLayout.setOnClickListener(this);
		lockScreenLayout = (RelativeLayout) findViewById(R.id.appear_lockscreen_relativelayout);
		lockScreenLayout.setOnClickListener(this);
		changeLogoLayout = (RelativeLayout) findViewById(R.id.appear_changeLogo_relativelayout);
		changeLogoLayout.setOnClickListener(this);
		fontSizeText = (TextView) findViewById(R.id.appear_chat_font_size_option);
		passwordCheckBox = (CMCheckBoxNew) findViewById(R.id.appearance_password_checkbox);
		passwordCheckBox.setOnClickListener(this);
		pswLayout = (RelativeLayout) findViewById(R.id.appearance_bringup_psw_relativelayout);
		pswLayout.setOnClickListener(this);
		chatFontLayout = (RelativeLayout) findViewById(R.id.appear_chat_font_relativelayout);
		restoreLayout = (RelativeLayout) findViewById(R.id.appear_restore_relativelayout);
		// The change-logo row is removed for restricted, sentry and unbranded packages. Vault
		// packages instead lose the font row and the restore row.
		if (AppInstallUtil.isRestrictedUiPackage(this) || AppInstallUtil.isSentryPackage(this) || AppInstallUtil.isUnbrandedPackage(this)) {
			changeLogoLayout.setVisibility(View.GONE);
		}
		if (AppInstallUtil.isVaultPackage(this)) {
			chatFontLayout.setVisibility(View.GONE);
			restoreLayout.setVisibility(View.GONE);
		}
		notShowQuestionIcon = (ImageView) findViewById(R.id.lockscreen_not_show_question_iv);
		notShowQuestionIcon.setOnClickListener(this);
		questionIcon = (ImageView) findViewById(R.id.lockscreen_question_iv);
		questionIcon.setOnClickListener(this);
	}

	/**
	 * 注销登录后退出这个界面
	 */
	@Override
	public void finish() {
		// When logged out, every activity in the stack is finished and sign-in is started before
		// this activity calls super.finish.
		if (loggedOut) {
			ActivityStack.getInstance().finishAll();
			startActivity(new Intent(this, SignInActivity.class));
		}
		super.finish();
	}

	/**
	 * 记录是否已注销登录
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 65283 is the request code used to start ChangeLogoSetActivity. A result with no data
		// leaves loggedOut unchanged.
		if (65283 == requestCode) {
			if (data != null) {
				loggedOut = data.getBooleanExtra("hasLogout", false);
			}
		}
	}

	/**
	 * 监听单击点击事件.
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			// When logged out, this branch clears the stack and opens sign-in directly instead of
			// calling finish. Otherwise finish runs with loggedOut false.
			if (loggedOut) {
				ActivityStack.getInstance().finishAll();
				startActivity(new Intent(this, SignInActivity.class));
			} else
				finish();
			break;
		case R.id.appear_restore_button:
			PremiumDialogs.showRestoreDialog(this, this);
			break;
		case R.id.appear_chat_font_size_relativelayout:
			Intent intent = new Intent();
			intent.setClass(this, ChatFontSizeActivity.class);
			startActivity(intent);
			break;
		case R.id.appear_chat_background_relativelayout:
			intent = new Intent();
			intent.setClass(this, ChatBgSetActivity.class);
			startActivity(intent);
			break;
		case R.id.appear_lockscreen_relativelayout:
			openLockScreenSettings();
			break;
		case R.id.appear_changeLogo_relativelayout:
			intent = new Intent();
			intent.setClass(this, ChangeLogoSetActivity.class);
			startActivityForResult(intent, 65283);
			break;
		case R.id.appearance_password_checkbox:
			// Without premium, the checkbox does not toggle and the premium guide opens instead.
			if (PremiumFeatures.isPremiumPurchased()) { // premium升级
				((CMCheckBoxNew) v).toggleState();
				boolean isChecked = passwordCheckBox.isOn();
				SettingTable.saveBooleanSetting("isShowLogin", isChecked, this);
				if (isChecked) {
					pswLayout.setVisibility(View.VISIBLE);
					intent = new Intent();
					intent.setClass(this, AppearPSWShowActivity.class);
					startActivity(intent);
				} else {
					pswLayout.setVisibility(View.GONE);
				}
			} else {
				GuideManager.openPremiumGuide("B3", this);
			}
			break;

		case R.id.appearance_bringup_psw_relativelayout:
			intent = new Intent();
			intent.setClass(this, AppearPSWShowActivity.class);
			startActivity(intent);
			break;
		case R.id.lockscreen_not_show_question_iv:
			PremiumDialogs.showMessageDialog(getString(R.string.appearance_password_tip), this);
			break;
		case R.id.lockscreen_question_iv:
			PremiumDialogs.showMessageDialog(getString(R.string.appearance_select_photo_tip), this);
			break;
		default:
			break;
		}
	}

	/**
	 * When the check returns true, the lock screen settings open at once. When permission is
	 * granted later, onAllowed re-enters this method, so the check runs again and can then open
	 * them. A denial does nothing.
	 */
	public final void openLockScreenSettings() {
		if (checkAndRequestPermissions("AppearanceActivityClickLockScreenItem",
				"storage",
				true,
				new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
				new ResultCallback() {
					@Override
					public void onAllowed(RequestResult requestResult) {
						onLockScreenPermissionGranted(AppearanceActivity.this);
					}

					@Override
					public void onDenied(RequestResult requestResult, boolean b) {

					}
				}))
		{
			Intent intent = new Intent();
			intent.setClass(this, LockScreenSetActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Static helper that takes the activity explicitly and simply calls openLockScreenSettings on
	 * it.
	 */
	public static void onLockScreenPermissionGranted(AppearanceActivity activity) {
		activity.openLockScreenSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		NumberInfo chatPersonalSettings = ChatPersonalSettings.getOrCreate(this, UserSession.getInstance().getCurrentUserId());
		// The extra field holds the chat font size: 0 is normal, 1 is middle, and any other value
		// is large. For example, 2 shows large.
		int fontSize = chatPersonalSettings.extra;
		if (fontSize == 0) {
			fontSizeText.setText(getString(R.string.appearance_chatfont_normal));
		} else if (fontSize == 1) {
			fontSizeText.setText(getString(R.string.appearance_chatfont_middle));
		} else {
			fontSizeText.setText(getString(R.string.appearance_chatfont_large));
		}

		// Reloaded on every resume, so a change saved in AppearPSWShowActivity, such as
		// isShowLogin turned off in its finish, shows here.
		boolean isChecked = SettingTable.getBooleanSetting("isShowLogin", this);
		passwordCheckBox.setChecked(isChecked);
		if (isChecked) {
			pswLayout.setVisibility(View.VISIBLE);
		} else {
			pswLayout.setVisibility(View.GONE);
		}

		// Only for restricted UI packages: if all four gesture settings are false, the checkbox,
		// the gesture row and isShowLogin are all turned off.
		if (AppInstallUtil.isRestrictedUiPackage(this)) {// 根据四个按钮是否全部为false，如果四个都为false，也要将psw和checkBox设定为false
			boolean isCorner = SettingTable.getBooleanSetting("login_Pwd_corner", this);
			boolean isHold = SettingTable.getBooleanSetting("login_Pwd_hold", this);
			boolean isTap = SettingTable.getBooleanSetting("login_Pwd_tap", this);
			boolean isPinch = SettingTable.getBooleanSetting("login_Pwd_pinch", this);
			if (!isCorner && !isHold && !isTap && !isPinch) {
				pswLayout.setVisibility(View.GONE);
				passwordCheckBox.setChecked(false);
				SettingTable.saveBooleanSetting("isShowLogin", false, this);
			}
		}
	}

	@Override
	public void refresh() {
		// Shows the notice first, then resets at once. The OK button only finishes this activity.
		MessageDialog messageDialog = new MessageDialog(this);
		messageDialog.setTitle(R.string.info);
		messageDialog.setMessageText(getString(R.string.appear_settting_restore));
		messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		messageDialog.show();
		// Cleared before the defaults are inserted; the reverse order would wipe the fresh
		// defaults.
		LockScreenStore.clearLockScreen(this);
		LockScreenStore.insertDefaultLockScreens(this);
		FileUtils.clearDirectory(StoragePaths.CUSTOM_LOCK_DIR);
		FileUtils.clearDirectory(StoragePaths.CUSTOM_BG_DIR);
		CircleDao.clearAll(this);
		FriendTable.clearAll(this);
		ChatPersonalSettings.resetBackground(this, UserSession.getInstance().getCurrentUserId());
		SettingTable.saveBooleanSetting("isShowLogin", false, this);
		SettingTable.saveBooleanSetting("login_Pwd_pinch", false, this);
		SettingTable.saveBooleanSetting("login_Pwd_corner", false, this);
		SettingTable.saveBooleanSetting("login_Pwd_tap", false, this);
		SettingTable.saveBooleanSetting("login_Pwd_hold", false, this);

	}
}
