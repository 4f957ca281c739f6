/*
 * Shows the properties of the first document in the "datas" list and routes the user's actions on
 * it. When openModule is 1 the file lives in Dropbox, so only the open button is shown, relabelled
 * as download. That path queues a DownloadTask and opens the transfer screen. For other modules,
 * the screen offers open, share, move, delete and upload. The sub-screens are started with request
 * codes 1, 3, 4 and 6, and onActivityResult closes this screen when they report success. Dropbox
 * export needs a linked account, so the awaitingDropboxAuth flag lets onResume continue the export
 * after sign-in.
 */
package ws.cysano.im.ui.private_document;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import app.session.UserSession;
import app.guide.GuideManager;
import app.config2.StoragePaths;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocUtils;
import app.dropbox.transfer.DownloadTask;
import app.dropbox.transfer.DropboxHelper;
import app.dropbox.transfer.TransferManager;
import app.premium.util.PremiumFeatures;
import app.util.ClickDebounce;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDocPropertyActivity extends BaseActivity implements View.OnClickListener {
	public ArrayList<PrivateDocData> documents;
	public DropboxAPI<AndroidAuthSession> dropboxApi;

	public Button openButton;
	/**
	 * A value of 1 means the document is on Dropbox. Any other value is treated as a local
	 * document.
	 */
	public int openModule;
	/**
	 * A value of 1 skips the premium download limit. It also sends the download to localRootPath
	 * in task mode 2.
	 */
	public int fileType;
	/**
	 * Defaults to 0 when the extra is absent. It is stored as a string in the inserted download
	 * record.
	 */
	public int dropboxType;

	public ListMenuDialog uploadDialog;

	public boolean awaitingDropboxAuth = false; // 等待Dropbox授权完成后继续导出

	/**
	 * 重载onCreate方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_property);
		setupWindowSize();

		TextView createDate = (TextView) findViewById(R.id.doc_property_createdate);
		TextView docName = (TextView) findViewById(R.id.doc_property_name);
		TextView docType = (TextView) findViewById(R.id.doc_property_type);
		TextView docSize = (TextView) findViewById(R.id.doc_property_size);
		// 获取选中的文件数据
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Every later use reads documents.get(0), so the caller must pass a non-empty list.
			documents = bundle.getParcelableArrayList("datas");
			openModule = bundle.getInt("openModule");
			fileType = bundle.getInt("filetype");
			dropboxType = intent.getIntExtra("dropboxtype", 0);

			// The creation date shown is the text of thumbPath before its first space.
			createDate.setText(documents.get(0).thumbPath.split(" ")[0]);
			docName.setText(PrivateDocUtils.removeExtension(documents.get(0).name));
			// Both tests check for a non-empty MIME type. An empty one leaves the type field
			// blank.
			if (documents.get(0).mimeType.length() > 0 && !documents.get(0).mimeType.equals("")) {
				docType.setText(documents.get(0).mimeType);
			} else {
				docType.setText("");
			}
			docSize.setText(PrivateDocUtils.formatFileSize(documents.get(0).docId));
		}

		ImageView close = (ImageView) findViewById(R.id.doc_property_close_imageView);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		openButton = (Button) findViewById(R.id.doc_property_open_btn);
		openButton.setOnClickListener(this);
		if (openModule == 1) {
			openButton.setText(R.string.privatedoc_download);
		}

		// From Dropbox
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.doc_property_below_linearlayout);
		// Dropbox files get no share, move, delete or upload buttons, so their click cases never
		// fire in that mode.
		if (openModule == 1) {
			linearLayout.setVisibility(View.GONE);
		} else {
			Button shareButton = (Button) findViewById(R.id.doc_property_share);
			shareButton.setOnClickListener(this);

			Button moveButton = (Button) findViewById(R.id.doc_property_move);
			moveButton.setOnClickListener(this);

			Button deleteButton = (Button) findViewById(R.id.doc_property_delete);
			deleteButton.setOnClickListener(this);

			Button uploadButton = (Button) findViewById(R.id.doc_property_upload);
			uploadButton.setOnClickListener(this);
		}

		// This API instance serves sign-in in startDropboxExport and onResume. The download path
		// builds its own.
		dropboxApi = DropboxHelper.createApi(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// finishAuth is attempted only after startDropboxExport began sign-in. The flag is cleared
		// before the export restarts, so a later resume does not repeat it. If finishAuth returns
		// false, the flag stays set and the next resume tries again.
		if (awaitingDropboxAuth && DropboxHelper.finishAuth(this, dropboxApi)) {
			awaitingDropboxAuth = false;
			startDropboxExport();
		}
	}

	/**
	 * 初始化窗口大小
	 */
	public final void setupWindowSize() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = (int) (0.8 * display.getWidth());
		params.dimAmount = 0.5f;
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick()) {
			return; // 过快点击会多次触发事件
		}
		switch (v.getId()) {
			case R.id.doc_property_open_btn:
				if (openModule == 1) { // Dropbox's file, download it
					int userId = UserSession.getInstance().getCurrentUserId();

					// docs counts .manifest files in the user's root folder, and temps counts
					// those in its temp subfolder.
					int docs = FileUtils.countFiles(new File(StoragePaths.rootPath + String.valueOf(userId)), ".manifest");
					int temps = FileUtils.countFiles(new File(StoragePaths.rootPath + String.valueOf(userId) + "/temp"), ".manifest");

					TransferManager tm = TransferManager.getInstance();

					// Worked example: with docs 4, temps 0 and 1 active download, 4 - 0 + 1 + 1 =
					// 6 > 5. The guide is then shown, unless premium was purchased, or premium is
					// in use and the trial has not expired. A fileType of 1 always bypasses the
					// check.
					if (((fileType != 1) //  if it is proivate doc, no need to check premium;
							&& ((docs - temps + tm.getDownloadCount() + 1) > 5)
							&& (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired())
							&& !PremiumFeatures.isPremiumPurchased())) {

						GuideManager.openPremiumGuide("B5", this);

					} else {
						// download it
						String timeStamp = String.valueOf(System.currentTimeMillis());
						String tempFileName = StoragePaths.rootPath + String.valueOf(userId) + "/temp/" + timeStamp;
						String localFileName = tempFileName;
						if (fileType == 1) {
							localFileName = StoragePaths.localRootPath + timeStamp;
						}

						DropboxAPI<AndroidAuthSession> api = DropboxHelper.createApi(this);

						// The record is inserted first so that its returned id can be handed to
						// the DownloadTask.
						int tranId = PrivateDocUtils.insertDocument(documents.get(0).remark, localFileName, true,
								documents.get(0).docId, documents.get(0).fileKey, dropboxType + "");

						DownloadTask downloadTask = new DownloadTask(api, documents.get(0).remark, documents.get(0).fileKey, tranId,
								documents.get(0).docId, localFileName, null);
						if (fileType == 1) {
							downloadTask.setMode(2);
							downloadTask.setContext(this);
						}
						// The transfer manager runs the task. This screen only opens the progress
						// list and then closes.
						tm.addDownloadTask(downloadTask);

						Intent intent = new Intent(PrivateDocPropertyActivity.this, DownloadUploadInfoActivity.class);
						intent.putExtra("isDownload", true);
						startActivity(intent);
					}

					// The screen closes in both branches, whether the premium guide was shown or
					// the download was queued.
					finish();
				} else {
					// For a local file, the screen stays open if openDocument returns false.
					if (PrivateDocUtils.openDocument(documents.get(0), this)) {
						finish();
					}
				}
				break;
			case R.id.doc_property_share:
				startShare();
				break;
			case R.id.doc_property_move:
				startMove();
				break;
			case R.id.doc_property_delete:
				showDeleteConfirm();
				break;
			case R.id.doc_property_upload:
				// The menu is built once and reused, so later taps just toggle it.
				if (uploadDialog != null) {
					uploadDialog.toggleShowing();
				} else {
					// The item order must match DropboxOptionListener: 0 is Dropbox and 1 is SD
					// card. Cancel at index 2 matches no case and does nothing.
					String[] moreItems = { getString(R.string.privatedoc_upload_dropbox), getString(R.string.privatedoc_export_sd),
							getString(R.string.cancel) };
					uploadDialog = new ListMenuDialog(this, new DropboxOptionListener());
					uploadDialog.setItems(moreItems);
					uploadDialog.show();
				}
				break;
		}
	}

	/**
	 * 启动PrivateDocShareActivity,准备分享选中文件
	 */
	public final void startShare() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("datas", documents);
		intent.setClass(PrivateDocPropertyActivity.this, PrivateDocShareActivity.class);
		intent.putExtras(bundle);
		// A RESULT_OK from the share screen is passed on to this screen's caller in
		// onActivityResult.
		PrivateDocPropertyActivity.this.startActivityForResult(intent, 6);
	}

	/**
	 * 启动PrivateDocFolderActivity,准备导出选中文件
	 */
	public final void startDropboxExport() {
		int userId = UserSession.getInstance().getCurrentUserId();
		if (!DropboxHelper.isLinked(this, userId)) {
			// startAuth leaves the app for sign-in. The flag set next lets onResume continue the
			// export on return.
			DropboxHelper.startAuth(this, dropboxApi, userId);
			awaitingDropboxAuth = true;
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Each folder request pairs openModule, operation and request code: Dropbox export
			// uses 1/3/3, move uses 0/4/4, and SD export uses 2/1/1.
			bundle.putInt("openModule", 1);
			bundle.putInt("operation", 3);
			bundle.putParcelableArrayList("datas", documents);
			intent.setClass(PrivateDocPropertyActivity.this, PrivateDocFolderActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * 移动加密文件
	 */
	public final void startMove() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("openModule", 0);
		bundle.putInt("operation", 4);
		bundle.putParcelableArrayList("datas", documents);
		intent.setClass(PrivateDocPropertyActivity.this, PrivateDocFolderActivity.class);
		intent.putExtras(bundle);
		PrivateDocPropertyActivity.this.startActivityForResult(intent, 4);
	}

	/**
	 * 显示文件删除确认框
	 */
	public final void showDeleteConfirm() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.privatedoc_single_deletefile_title);
		dialog.setMessage(R.string.privatedoc_delete_file);
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickDebounce.isFastDoubleClick()) {
					return; // 过快点击会多次触发事件
				}
				PrivateDocFile docFile = new PrivateDocFile(PrivateDocPropertyActivity.this,
						((PrivateDocData) getDocuments(PrivateDocPropertyActivity.this).get(0)).remark);
				docFile.delete();
				finish();
			}
		});

		dialog.show();
	}

	public class DropboxOptionListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 2 (cancel) and any other index fall through without an action.
			switch (which) {
			case 0:
				handleDropboxOption();
				break;
			case 1:
				handleSdOption();
				break;
			}
		}
	}

	protected void handleDropboxOption() {
		startDropboxExport();
	}

	protected void handleSdOption() {
		startSdExport();
	}

	/**
	 * 导出到SD卡
	 */
	public final void startSdExport() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("openModule", 2);
		bundle.putInt("operation", 1);
		bundle.putParcelableArrayList("datas", documents);
		intent.setClass(PrivateDocPropertyActivity.this, PrivateDocFolderActivity.class);
		intent.putExtras(bundle);
		PrivateDocPropertyActivity.this.startActivityForResult(intent, 1);
	}

	/**
	 * 重载onActivityResult方法
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes 1, 3 and 4 close this screen only on RESULT_OK, by breaking out to the finish at
		// the end. Code 6 closes it and reports RESULT_OK upward. Any other code is ignored.
		switch (requestCode) {
			case 1: // 导出到SD卡
			case 3: // 导出到Dropbox
				if (resultCode != Activity.RESULT_OK) { // back pressed
					return;
				}
				break;
			case 4: // move private doc
				if (resultCode != Activity.RESULT_OK) { // back pressed
					return;
				}
				break;
			case 6://分享
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				return;
			default:
				return;
		}

		PrivateDocPropertyActivity.this.finish();
	}

	/**
	 * A raw-typed static accessor for the documents field, used by the delete dialog's listener.
	 */
	public static ArrayList getDocuments(PrivateDocPropertyActivity ob) {
		return ob.documents;
	}

}
