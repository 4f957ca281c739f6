/*
 * Shows a two-item choice dialog as soon as it starts and finishes on every outcome: picking the
 * first item returns RESULT_OK with extra type 2, while picking the second or cancelling finishes
 * without setting a result.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SignInFeedBackActivity extends BaseActivity {
	private ListMenuDialog choiceDialog;
	private boolean isVisible;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if (intent != null) {
			isVisible = intent.getBooleanExtra("isVisible", false);
		}
		choiceDialog = new ListMenuDialog(this, new FeedBackClickListener());
		// Index 0 is the feedback entry and index 1 is cancel; the listener below depends on this
		// order.
		choiceDialog.setItems(new String[] {
				getResources().getString(R.string.secretary_send_gift_failed_btn),
				getResources().getString(R.string.cancel),

				});
		choiceDialog.show();
		choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing so it does not outlive the activity's window.
		if (choiceDialog != null && choiceDialog.isShowing()) {
			choiceDialog.dismiss();
		}
		super.onDestroy();
	}

	class FeedBackClickListener implements DialogInterface.OnClickListener {

		/**
		 * One result intent per listener, filled only when the first item is picked.
		 */
		Intent resultIntent = new Intent();

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == 0){
				resultIntent.putExtra("type", 2);
				setResult(Activity.RESULT_OK, resultIntent);
			}
			finish();
		}
	}
}
