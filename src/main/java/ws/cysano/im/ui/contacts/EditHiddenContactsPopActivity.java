/*
 * Shows a two-option list dialog whose title and labels depend on the integer "type" extra, and
 * reports the user's choice back to the caller. onCreate loads the texts, builds the dialog with
 * ConfirmClickListener and finishes the activity if the dialog is cancelled. Picking the first
 * option returns RESULT_OK with the launching intent. Any other option closes the activity without
 * setting a result.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class EditHiddenContactsPopActivity extends BaseActivity {
	public String titleText;
	public String[] optionLabels;
	public ListMenuDialog alertDialog;

	/**
	 * A type outside 1 to 3 (0 when the extra is absent) assigns neither field, so both stay null
	 * when onCreate reads them.
	 */
	public final void loadOptionTexts() {
		Intent intent = getIntent();
		int flag = intent.getIntExtra("type", 0);

		switch (flag) {
		case 1:
			titleText = getResources().getString(R.string.ncontact_move_title);
			optionLabels = new String[] {
					getResources().getString(R.string.move),
					getResources().getString(R.string.cancel), };
			break;
		case 2:
			titleText = getResources().getString(R.string.ncontact_delete_title);
			optionLabels = new String[] {
					getResources().getString(
							R.string.pull_in_convert_delete),
					getResources().getString(R.string.cancel), };

			break;
		case 3:
			titleText = getResources()
					.getString(R.string.shape_psw_remove_dropbox_tip);
			optionLabels = new String[] {
					getResources().getString(R.string.shape_psw_remove),
					getResources().getString(R.string.cancel), };

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must run before the dialog is built, because showTitle and setItems read the fields it
		// fills.
		loadOptionTexts();
		alertDialog = new ListMenuDialog(this, new ConfirmClickListener());
		alertDialog.showTitle(titleText);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.setItems(optionLabels);
		alertDialog.show();
	}

	public class ConfirmClickListener implements DialogInterface.OnClickListener {
		public ConfirmClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// Index 0 is the confirming label (move, delete or remove) for every type. Passing
				// back getIntent() returns the caller's own extras, including "type".
				setResult(RESULT_OK, getIntent());
				break;
			}

			// Runs for every index, so choosing cancel (index 1) also closes the activity.
			finish();
		}

	}
}
