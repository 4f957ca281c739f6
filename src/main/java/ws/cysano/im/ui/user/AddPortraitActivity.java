/*
 * Shows a list dialog for choosing a portrait source and passes the choice back to the caller as a
 * "result" extra. onCreate decides between a three-item menu and a four-item menu that adds
 * delete, using either a photo flag from the contacts screen or a "getDrawable" extra.
 * resolveTargetIntent picks the result intent from the "from" extra before the dialog appears, and
 * each dialog listener writes to it, then finishes the activity.
 */
package ws.cysano.im.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;
import app.util.FileUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.view.BaseActivity;

public class AddPortraitActivity extends BaseActivity {
	public ListMenuDialog actionDialog;
	public Intent resultIntent;
	public String drawableExtra;
	public String from;
	public boolean showPhotoOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean hasPhoto = false;
		// The selectedPhoto flag is read only when the caller is the add-contacts screen; for
		// other callers hasPhoto stays false.
		if ("AddContactsActivity".equals(getIntent().getStringExtra("from"))) {
			Bundle extras = getIntent().getExtras();
			hasPhoto = extras.getBoolean("selectedPhoto", false);

		}

		readDrawableExtra();

		if (hasPhoto) {
			showPhotoOptions = true;
		}

		// The result intent has to exist before the dialog is shown, because both listeners write
		// into it.
		resolveTargetIntent();

		if (showPhotoOptions) {
			actionDialog = new ListMenuDialog(this, new PhotoChoiceWithDeleteListener());
			actionDialog.setItems(new String[] { getResources().getString(R.string.add_portrait_takephoto),
					getResources().getString(R.string.add_portrait_choosephoto),
					getResources().getString(R.string.add_portrait_delete_photo),
					getResources().getString(R.string.cancel) });

			actionDialog.show();
		} else {
			actionDialog = new ListMenuDialog(this, new PhotoChoiceListener());
			actionDialog.setItems(new String[] { getResources().getString(R.string.add_portrait_takephoto),
					getResources().getString(R.string.add_portrait_choosephoto),
					getResources().getString(R.string.cancel) });

			actionDialog.show();
		}

		// Dismissing the dialog with back or outside touch closes the activity without setting a
		// result, so the caller gets the default cancelled result.
		actionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

	}

	public final void readDrawableExtra() {
		drawableExtra = getIntent().getStringExtra("getDrawable");
		if ("getDrawable".equals(drawableExtra)) {
			showPhotoOptions = true;
		}
	}

	// The result goes back to the screen named in the "from" extra
	public final void resolveTargetIntent() {
		from = getIntent().getStringExtra("from");
		if ("MyProfileEditActivity".equals(from)) {
			resultIntent = new Intent(this, MyProfileEditActivity.class);
		} else if ("AddContactsActivity".equals(from)) {
			resultIntent = new Intent(this, AddContactsActivity.class);
		} else if ("ContactsDetailsEditActivity".equals(from)) {
			resultIntent = new Intent(this, ContactsDetailsEditActivity1.class);
		} else {
			// A missing or unrecognised caller falls back to the profile edit screen.
			resultIntent = new Intent(this, MyProfileEditActivity.class);
		}
	}

	public class PhotoChoiceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The indices follow the order of the three menu items; index 2 is cancel, which sets
			// no result before finishing.
			switch (which) {
			case 0:
				// If the camera permission check returns false, no result is set, yet the activity
				// still finishes below.
				if (FileUtils.ensureCameraPermission(AddPortraitActivity.this, true)) {
					resultIntent.putExtra("result", "takePhoto");
					setResult(RESULT_OK, resultIntent);
				}
				break;
			case 1:
				resultIntent.putExtra("result", "choosePhoto");
				setResult(RESULT_OK, resultIntent);
				break;
			}
			finish();
		}

	}

	public class PhotoChoiceWithDeleteListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The indices follow the four-item menu, where index 2 is delete and index 3 is
			// cancel, which sets no result.
			switch (which) {
			case 0:
				if (FileUtils.ensureCameraPermission(AddPortraitActivity.this, true)) {
					resultIntent.putExtra("result", "takePhoto");
					setResult(RESULT_OK, resultIntent);
				}
				break;
			case 1:
				resultIntent.putExtra("result", "choosePhoto");
				setResult(RESULT_OK, resultIntent);
				break;
			case 2:
				resultIntent.putExtra("result", "deletePhoto");
				setResult(RESULT_OK, resultIntent);
				break;
			}
			finish();
		}

	}

}
