/*
 * Shows one package's lock settings: a preview of its saved lock screen type and a checkbox for
 * its show-password flag. onCreate only binds views and reads the "packageName" extra. onResume
 * loads the LockAppTable row, falls back to type 3 when no type is stored, sets the checkbox and
 * draws the preview. Tapping the choice row opens AppLockChoiceActivity with request 101, and a
 * RESULT_OK reply re-reads the row. Checkbox changes are written through
 * AppLockManager.updateLockApp unless the trial has expired, in which case the tick is reverted
 * and an upgrade dialog is shown.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.telvivex.db.LockAppTable;
import app.session.UserSession;
import app.applock.AppLockManager;
import app.ui.dialog.MessageDialog;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AppLockSettingActivity extends BaseActivity implements View.OnClickListener {
	public CheckBox passwdCheckBox;
	public ImageView currentImage;

	public int screenType = 0;
	public boolean passwdEnabled = false;

	public String packageName = "";

	/**
	 * Crops the preview to at most a square. With centerCrop the square comes from the middle: for
	 * a 400×700 bitmap, paddingY is 150 and rows 150–549 are kept. Without centerCrop the top 400
	 * rows are kept. A bitmap wider than it is tall keeps its full height at offset 0.
	 */
	public void showPreview(boolean centerCrop) {

		int pictureRes = AppLockScreenActivity.getPictureIndex(screenType);

		Bitmap bitmap = AppLockManager.decodeBitmap(this, pictureRes, 2);

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		int paddingX = 0;
		int paddingY = 0;
		if (centerCrop) {
			paddingY = (bitmapHeight - bitmapWidth) / 2;
			if (paddingY < 0)
				paddingY = 0;
		}

		int newHeight = bitmapHeight;
		if (bitmapHeight > bitmapWidth)
			newHeight = bitmapWidth;

		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, paddingX, paddingY, bitmapWidth, newHeight);

		currentImage.setImageBitmap(croppedBitmap);
	}

	/**
	 * Types 1–3 are cropped from the top and types 4–10 from the centre; any other value draws no
	 * preview.
	 */
	public void updatePreview() {
		if (screenType == AppLockScreenActivity.screenTypeOne
				|| screenType == AppLockScreenActivity.screenTypeTwo
				|| screenType == AppLockScreenActivity.screenTypeThree)
			showPreview(false);

		if (screenType == AppLockScreenActivity.screenTypeFour
				|| screenType == AppLockScreenActivity.screenTypeFive
				|| screenType == AppLockScreenActivity.screenTypeSix)
			showPreview(true);

		if (screenType == AppLockScreenActivity.screenTypeSeven
				|| screenType == AppLockScreenActivity.screenTypeEight
				|| screenType == AppLockScreenActivity.screenTypeNine
				|| screenType == AppLockScreenActivity.screenTypeTen)
			showPreview(true);
	}

	public final void readPackageName() {
		Intent intent = getIntent();
		packageName = intent.getStringExtra("packageName");
	}

	public final void findViews() {
		passwdCheckBox = (CheckBox) this.findViewById(R.id.applock_passwd_checkbox);
		currentImage = (ImageView) this.findViewById(R.id.applock_setting_current_img);
	}

	public void showNoticeDialog(int type, Bundle args) {
		// Skips the dialog when the activity is already finishing; only type 3 fills in the
		// dialog, and the checkbox handler is its caller.
		if (this.isFinishing())
			return;

		final MessageDialog dialog = new MessageDialog(AppLockSettingActivity.this);

		if (type == 3) {
			dialog.setTitle(R.string.applock_dialog_note_title);
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.private_premium_tip));
			dialog.setMessageText(sb.toString());
			dialog.setNegativeButton(R.string.more_activity_rate_cancel,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			dialog.setPositiveButton(R.string.applock_manager_more_dlgbtn,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent intent = new Intent(AppLockSettingActivity.this,
									AdvancedVersionActivity.class);
							startActivity(intent);
						}
					});
		}

		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to request 101 is handled. An empty label counts as type 0. Types
		// 7–10 lock the checkbox, matching AppLockScreenActivity.saveLockData, which sets their
		// show-password flag to 1.
		if (resultCode == RESULT_OK && requestCode == 101) {
			LockAppData lockApp = LockAppTable.getLockInfo(packageName);

			if (lockApp != null && lockApp.getLockMode() == 1) {
				if (TextUtil.isEmpty(lockApp.getLabel()))
					screenType = 0;
				else
					screenType = Integer.parseInt(lockApp.getLabel());

				if (screenType == AppLockScreenActivity.screenTypeSeven
						|| screenType == AppLockScreenActivity.screenTypeEight
						|| screenType == AppLockScreenActivity.screenTypeNine
						|| screenType == AppLockScreenActivity.screenTypeTen) {
					passwdCheckBox.setEnabled(false);
				} else {
					passwdCheckBox.setEnabled(true);
				}
			}

			updatePreview();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.applock_setting_back_btn:
				finish();
				break;

			case R.id.applock_setting_choice_relativelayout:
				Intent intent = new Intent();
				intent.setClass(AppLockSettingActivity.this, AppLockChoiceActivity.class);
				// Forwards this screen's own extras, including "packageName", so the choice screen
				// works on the same package.
				intent.putExtras(getIntent());
				startActivityForResult(intent, 101);
				break;

			case R.id.applock_passwd_checkbox:

				CheckBox cb = (CheckBox) v;
				// The CheckBox has already toggled by the time onClick runs, so isChecked is the
				// new state; when the trial has expired it is flipped back before the dialog
				// shows.
				boolean isChecked = cb.isChecked();
				int isShow = isChecked ? 1 : 0;

				if (AppLockManager.isTrialExpired(AppLockSettingActivity.this)) {
					boolean oldValue = !isChecked;
					cb.setChecked(oldValue);

					showNoticeDialog(3, null);
				} else {
					LockAppData lockApp = LockAppTable.getLockInfo(packageName);
					// Only an existing row is updated; without a row the tick changes on screen
					// but nothing is stored.
					if (lockApp != null) {
						lockApp.setFlags(isShow);//show password
						AppLockManager.getInstance(this).updateLockApp(
								UserSession.getInstance().getCurrentUserId(), packageName, lockApp);
					}
				}

				break;

			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_setting);

		// The row is not loaded here but in onResume, so it is re-read each time this screen comes
		// back to the front.
		findViews();
		readPackageName();

	}

	@Override
	public void onResume() {
		super.onResume();
		LockAppData lockApp = LockAppTable.getLockInfo(packageName);
		if (lockApp != null) {
			// screenType keeps its previous value unless the row has lock mode 1 and a label, and
			// falls back to type 3 if it is still 0 or below.
			if (lockApp.getLockMode() == 1 && !TextUtil.isEmpty(lockApp.getLabel()))
				screenType = Integer.parseInt(lockApp.getLabel());

			passwdEnabled = (lockApp.getFlags() == 1);

		}

		if (screenType <= 0) {
			screenType = AppLockScreenActivity.screenTypeThree;
		}

		// When the flag is off the checkbox is unticked, and its enabled state is left as it was.
		if (passwdEnabled) {
			passwdCheckBox.setChecked(true);
			if (screenType == AppLockScreenActivity.screenTypeSeven
					|| screenType == AppLockScreenActivity.screenTypeEight
					|| screenType == AppLockScreenActivity.screenTypeNine
					|| screenType == AppLockScreenActivity.screenTypeTen) {
				passwdCheckBox.setEnabled(false);
			} else {
				passwdCheckBox.setEnabled(true);
			}
		} else {
			passwdCheckBox.setChecked(false);
		}

		updatePreview();
	}

}
