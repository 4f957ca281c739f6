/*
 * Shows a titled share menu as soon as the activity is created and ends with a result code that
 * tells the caller which option was picked. The menu lists copy, SMS, email and cancel, with an
 * extra send-to-friend option before cancel unless AppInstallUtil.isVaultPackage is true.
 * ShareOptionClickListener maps the chosen index to a result code and then finishes in every case.
 */
package ws.cysano.im.ui.note;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import app.ui.dialog.ListMenuDialog;
import app.util.AppInstallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ShareNoteActivity extends BaseActivity {

	public ListMenuDialog shareDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		shareDialog = new ListMenuDialog(this, new ShareOptionClickListener());

		shareDialog.showTitle(this.getString(R.string.note_share));
		// Dismissing the dialog with back or an outside tap does not reach the click listener, so
		// the activity is finished here. No result is set, which leaves the platform default
		// RESULT_CANCELED.
		shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				ShareNoteActivity.this.finish();
			}
		});
		// The same vault check is repeated in ShareOptionClickListener, so both must agree for
		// index 3 to mean the same item in the list and in the handler.
		if (AppInstallUtil.isVaultPackage(this)) {
			shareDialog.setItems(new String[] {
					getResources().getString(R.string.share_cysano_id_copy), getResources().getString(R.string.share_cysano_id_sms),
					getResources().getString(R.string.share_cysano_id_email), getResources().getString(R.string.cancel) });
		} else {
			shareDialog.setItems(new String[] {
					getResources().getString(R.string.share_cysano_id_copy), getResources().getString(R.string.share_cysano_id_sms),
					getResources().getString(R.string.share_cysano_id_email),
					getResources().getString(R.string.share_send_to_kexin_friend),
					getResources().getString(R.string.cancel) });
		}

		shareDialog.show();
	}

	public class ShareOptionClickListener implements DialogInterface.OnClickListener {

		public ShareOptionClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Indices 0 to 3 map to result codes 10, 9, 8 and 7, except that index 3 is Cancel in the
			// vault package. Cancel and any other index finish without setting a result.
			switch (which) {
			case 0:
				setResult(10);
				break;
			case 1:
				setResult(9);
				break;
			case 2:
				setResult(8);
				break;
			case 3:
				if (!AppInstallUtil.isVaultPackage(ShareNoteActivity.this)) {
					setResult(7);
				}
				break;
			}
			ShareNoteActivity.this.finish();
		}
	}
}
