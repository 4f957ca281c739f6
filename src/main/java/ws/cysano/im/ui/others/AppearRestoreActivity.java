/*
 * An activity with no content view that only shows a two-item menu: restore defaults or cancel.
 * Choosing restore shows a confirmation dialog whose OK button finishes the activity. At the same
 * moment it resets the lock screens, clears two custom image folders, clears the circle and friend
 * tables, resets the current user's chat background, and turns off isShowLogin and the four
 * gesture settings. Cancelling the menu or choosing cancel finishes the activity. The reset
 * matches AppearanceActivity.refresh step for step.
 */
package ws.cysano.im.ui.others;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.CircleDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.LockScreenStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.util.FileUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 设置中恢复默认界面
 *
 */
public class AppearRestoreActivity extends BaseActivity {
	public final String tag = "AppearRestoreActivity";
	public ListMenuDialog restoreDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog();
	}

	public final void showDialog() {
		String restore = getString(R.string.appearance_restore);
		String cancel = getString(R.string.cancel);
		// The order sets the positions: 0 is restore and 1 is cancel, matching the switch in
		// RestoreChoiceListener.
		String[] items = { restore, cancel };
		restoreDialog = new ListMenuDialog(this, new RestoreChoiceListener());
		// Without this, cancelling the menu, for example with back, would leave an activity open
		// that has no content.
		restoreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppearRestoreActivity.this.finish();
			}
		});
		restoreDialog.setItems(items);
		restoreDialog.show();
	}

	public class RestoreChoiceListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // setting中恢复设置
				// The dialog is shown first, but the reset below runs at once on this thread, not
				// after OK; OK only closes the activity.
				MessageDialog messageDialog = new MessageDialog(AppearRestoreActivity.this);
				messageDialog.setTitle(R.string.info);
				messageDialog.setMessageText(getString(R.string.appear_settting_restore));
				messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppearRestoreActivity.this.finish();
					}
				});
				messageDialog.show();
				// The table is cleared before the defaults are inserted; the reverse order would
				// wipe the fresh defaults.
				LockScreenStore.clearLockScreen(AppearRestoreActivity.this);
				LockScreenStore.insertDefaultLockScreens(AppearRestoreActivity.this);
				FileUtils.clearDirectory(StoragePaths.CUSTOM_LOCK_DIR);
				FileUtils.clearDirectory(StoragePaths.CUSTOM_BG_DIR);
				CircleDao.clearAll(AppearRestoreActivity.this);
				FriendTable.clearAll(AppearRestoreActivity.this);
				ChatPersonalSettings.resetBackground(AppearRestoreActivity.this, UserSession.getInstance().getCurrentUserId());
				SettingTable.saveBooleanSetting("isShowLogin", false, AppearRestoreActivity.this);
				SettingTable.saveBooleanSetting("login_Pwd_pinch", false, AppearRestoreActivity.this);
				SettingTable.saveBooleanSetting("login_Pwd_corner", false, AppearRestoreActivity.this);
				SettingTable.saveBooleanSetting("login_Pwd_tap", false, AppearRestoreActivity.this);
				SettingTable.saveBooleanSetting("login_Pwd_hold", false, AppearRestoreActivity.this);
				break;
			case 1:
				// Inside the inner class this is the outer activity's finish.
				finish();
				break;
			default:
				break;
			}
		}
	}
}
