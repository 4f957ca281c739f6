/*
 * Shows a list dialog for sharing the numeric ID given in the "kexinID" extra: copy it to the
 * clipboard, open the phone picker, or open the contact picker. The activity has no layout of its
 * own, and picking any entry or cancelling the dialog finishes it.
 */
package ws.cysano.im.ui.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Window;

import app.ui.dialog.ActivityListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ShareCysaNoActivity extends BaseActivity {
	public ActivityListMenuDialog shareDialog;
	public long shareId;

	public final void readShareIdFromIntent() {
		Intent intent = getIntent();
		// -1 marks a missing extra, which finishes the activity.
		shareId = intent.getLongExtra("kexinID", -1);
		if (-1 == shareId) {
			finish();
		}
	}

	// click share list item to do share action
	public class ShareOptionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The which values follow the items array order, so the cancel entry at index 3
			// matches no case and only finishes.
			switch (which) {
			case 0:
				// Copy to clipboard:
				copyToClipboard(shareId + "", ShareCysaNoActivity.this);

				break;
			case 1:
				Intent intent = new Intent(ShareCysaNoActivity.this, SelectPhoneActivity.class);
				startActivity(intent);
				break;
			case 2:
				intent = new Intent(ShareCysaNoActivity.this, SelectContactActivity.class);
				startActivity(intent);
				break;
			}

			// Every choice closes the activity, including after a picker is started.
			finish();
		}
	}

	public static void copyToClipboard(String string, Context context) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The ID is copied as decimal text, trimmed.
		clipboardManager.setText(string.trim());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		readShareIdFromIntent();
		shareDialog = new ActivityListMenuDialog(this, new ShareOptionListener());
		shareDialog.showTitle(getResources().getString(R.string.share_cysano_id));

		// Back or a tap outside the dialog also closes the activity.
		shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// This order must match the indexes in ShareOptionListener.
		String[] items = new String[4];
		items[0] = getResources().getString(R.string.share_cysano_id_copy);
		items[1] = getResources().getString(R.string.share_cysano_id_sms);
		items[2] = getResources().getString(R.string.share_cysano_id_email);
		items[3] = getResources().getString(R.string.cancel);

		shareDialog.setItems(items);
		shareDialog.show();
	}
}
