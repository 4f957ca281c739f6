/*
 * Lets the user pick a destination folder and then applies one operation to the documents passed
 * in the "datas" extra. openModule picks the folder source (0 private document store, 1 Dropbox, 2
 * external storage), and operation picks the action (1 decrypt-export, 3 upload, 4 move, 5
 * import). Listings come from a scanner, the file system or an async Dropbox task. They are loaded
 * into docList, split into folderNames and fileNames by classifyDocs, and shown through one shared
 * adapter. The opt button starts a worker thread that reports back through handler message codes,
 * and the handler then reloads the listing, shows a toast or dialog, and usually finishes with
 * RESULT_OK.
 */
package ws.cysano.im.ui.private_document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.crypto.FileCrypto;
import app.config2.StoragePaths;
import app.data.ResultHolder;
import app.util.doc.DocumentAdapter2;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocScanner;
import app.util.doc.PrivateDocUtils;
import app.ui.dialog.MessageDialog;
import app.dropbox.transfer.DropboxHelper;
import app.dropbox.transfer.FolderInfoTask;
import app.dropbox.transfer.UploadTask;
import app.dropbox.transfer.TransferManager;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDocFolderActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public TextView titleTextView;
	/**
	 * Holds the current listing. loadFolder replaces it with the scanner's list, while
	 * showLocalFiles and showEntries clear and refill it in place.
	 */
	public List<PrivateDocData> docList = new ArrayList<PrivateDocData>();
	public ListView listView; // list to show contents of a folder
	/**
	 * Items the operation acts on, where remark is each item's source path. With operation 4,
	 * loadFolder reads element 0, so the list must not be empty then.
	 */
	public ArrayList<PrivateDocData> documents;
	public DocumentAdapter2 adapter;
	public LoadingDialog progressDialog;
	/**
	 * Names in the folder being shown, recomputed on every listing. The operations check new names
	 * against these lists with uniqueName, and moves check for folder clashes.
	 */
	public ArrayList<String> folderNames = new ArrayList<String>();
	public ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * When true, Dropbox listing results are dropped instead of posted to the handler. Being
	 * static, it is shared by all instances.
	 */
	public static boolean cancelled;
	/**
	 * Only module 0 uses currentPath; module 2 tracks currentDir and module 1 tracks dropboxPath.
	 */
	public String currentPath;
	/**
	 * The first upload thread sets this to false, so a second tap on the opt button does not queue
	 * the same uploads again.
	 */
	public boolean idle = true;
	public File currentDir = null;
	public Button optButton;
	public TextView optTextView;
	public int openModule = 0; // 0表示私密文档，1表示dropbox，2表示手机外存储
	/**
	 * 具体的操作
	 */
	public int operation = 0; // 0表示默认，1表示解密，3表示上传，4表示移动,5表示导入
	public String dropboxPath = null;

	/**
	 * Read from the "dropboxtype" extra (default 0) and stored as text in each upload's database
	 * record.
	 */
	public int dropboxType;

	/** Dropbox entity, Dropbox file API **/
	public DropboxAPI<AndroidAuthSession> dropboxApi;
	/**
	 * Appended to privateDocRoot to form this user's private document root.
	 */
	public int accountId;
	/**
	 * 要处理的文件数量
	 */
	public int doneCount = 0;
	/**
	 * 已完成的文件数量
	 */
	public int totalCount = 0;
	/**
	 * Message codes: 1 shows a Dropbox listing, 2 opens the transfer screen after uploads are
	 * queued, 3 reports one decrypted file, 4 a finished move, 5 a folder-name clash during a
	 * move, 6 a finished import, 7 an export or import in which a file failed.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The listing arrives asynchronously, so it is ignored if the activity is already
				// closing.
				if (isFinishing()) {
					return;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				DropboxAPI.Entry entry = (DropboxAPI.Entry) msg.obj;
				if (null != entry) {
					showEntries(entry, msg.arg1);
				}
				break;

			case 2:
				// At this point the uploads are only queued. This opens the transfer screen on its
				// upload side (isDownload false) and closes the picker.
				Intent intentUpload = new Intent(PrivateDocFolderActivity.this, DownloadUploadInfoActivity.class);
				intentUpload.putExtra("isDownload", false);
				startActivity(intentUpload);
				PrivateDocFolderActivity.this.setResult(Activity.RESULT_OK);
				PrivateDocFolderActivity.this.finish();
				break;

			case 3:
				// The worker sets doneCount to the batch size and adds one to totalCount before
				// each message. With 3 documents, only the third success passes this check, and
				// any failure keeps it from ever passing.
				if (doneCount == totalCount) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					totalCount = 0;
					doneCount = 0;
					if (openModule == 2) {
						loadLocalFolder(currentDir);
					}
					if (PrivateDocFolderActivity.this != null && !PrivateDocFolderActivity.this.isFinishing()) {
						Toast.makeText(PrivateDocFolderActivity.this, R.string.privatedoc_export_success,
								Toast.LENGTH_SHORT).show();
						PrivateDocFolderActivity.this.setResult(Activity.RESULT_OK);
						PrivateDocFolderActivity.this.finish();
					}
				}
				break;
			case 4:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The move worker sends this only when every item was moved.
				if (openModule == 0) {
					loadFolder(currentPath);
				}
				if (PrivateDocFolderActivity.this != null && !PrivateDocFolderActivity.this.isFinishing()) {
					Toast.makeText(PrivateDocFolderActivity.this, R.string.privatedoc_move_success, Toast.LENGTH_SHORT)
							.show();
					PrivateDocFolderActivity.this.setResult(Activity.RESULT_OK);
					PrivateDocFolderActivity.this.finish();
				}
				break;
			case 5:
				// Items earlier in the list may already have been moved, so the reload shows them.
				// Pressing OK closes the screen without setting a result.
				if (openModule == 0) {
					loadFolder(currentPath);
				}
				if (PrivateDocFolderActivity.this != null && !PrivateDocFolderActivity.this.isFinishing()) {
					final MessageDialog messageDialog = new MessageDialog(PrivateDocFolderActivity.this);
					messageDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
					messageDialog.setMessage(R.string.privatedoc_enter_different_folder_name);
					messageDialog.setSingleButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (messageDialog != null && messageDialog.isShowing()) {
								messageDialog.dismiss();
							}

							PrivateDocFolderActivity.this.finish();
						}
					});
					messageDialog.show();
				}
				break;
			case 6:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (openModule == 0) {
					loadFolder(currentPath);
				}
				if (PrivateDocFolderActivity.this != null && !PrivateDocFolderActivity.this.isFinishing()) {
					Toast.makeText(PrivateDocFolderActivity.this, R.string.privatedoc_save_success, Toast.LENGTH_SHORT)
							.show();
					PrivateDocFolderActivity.this.setResult(Activity.RESULT_OK);
					PrivateDocFolderActivity.this.finish();
				}
				break;
			case 7:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Any failed file lands here: counters reset, the listing reloads for the current
				// module, and the screen stays open.
				totalCount = 0;
				doneCount = 0;
				if (openModule == 2) {
					loadLocalFolder(currentDir);
				} else if (openModule == 0) {
					loadFolder(currentPath);
				}
				Toast.makeText(PrivateDocFolderActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * A mimeType of "folder" (any case) counts as a folder and anything else as a file. A null or
	 * empty list leaves both name lists empty.
	 */
	public final void classifyDocs(List<PrivateDocData> docs) {
		folderNames.clear();
		fileNames.clear();
		if (docs != null && docs.size() > 0) {
			for (PrivateDocData doc : docs) {
				if (doc.mimeType.equalsIgnoreCase("folder")) {
					folderNames.add(doc.name);
				} else {
					fileNames.add(doc.name);
				}
			}
		}
	}

	/**
	 * Sets the title, rescans the folder, hides the items being moved, and rebinds the adapter.
	 */
	public final void loadFolder(String path) {
		File dir = new File(path);
		PrivateDocScanner docScanner = new PrivateDocScanner(PrivateDocFolderActivity.this, path);
		currentPath = path;
		// The account root shows the generic title, root + "/My Document" shows the my-folder
		// title, and any other folder shows its own name.
		if (path.equalsIgnoreCase(StoragePaths.privateDocRoot + String.valueOf(accountId))) {
			titleTextView.setText(R.string.privatedoc_title);
		} else if (currentPath.equalsIgnoreCase(StoragePaths.privateDocRoot + String.valueOf(accountId)
				+ "/My Document")) {
			titleTextView.setText(R.string.privatedoc_my_folder);
		} else {
			titleTextView.setText(dir.getName());
		}

		if (operation == 4) {
			docList = docScanner.listDocuments();
			// The first item's parent is taken as the source folder for the whole batch. Items are
			// hidden, matched by remark path, only while that folder is shown, so a selected
			// folder cannot be picked as its own target.
			File srcFile = new File(documents.get(0).remark);
			String parent = srcFile.getParent();
			// 源目录中不显示所选项
			if (parent.equals(currentPath)) {
				for (Iterator<PrivateDocData> iterator = docList.iterator(); iterator.hasNext();) {
					PrivateDocData doc = iterator.next();
					for (int i = 0; i < documents.size(); i++) {
						if (doc.remark.equals(documents.get(i).remark)) {
							iterator.remove();
							break;
						}
					}
				}
			}
		} else {
			docList = docScanner.listDocuments();

		}
		classifyDocs(docList);
		// The adapter is created once with setFoldersOnly(true) and afterwards only given new
		// lists. setAdapter rebinds it each time.
		if (adapter == null) {
			adapter = new DocumentAdapter2(this, docList);
			adapter.setFoldersOnly(true);
		} else {
			adapter.setDocuments(docList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Turns a File array into list entries. A null array, which listFiles returns when a folder
	 * cannot be read, is treated as empty.
	 */
	public final void showLocalFiles(File[] files) {
		docList.clear();
		if (files == null) {
			files = new File[0];
		}
		for (File local : files) {
			PrivateDocData entry = new PrivateDocData();
			if (local.isDirectory()) {
				entry.name = local.getName();
				entry.remark = local.getAbsolutePath();
				entry.mimeType = "folder";
			} else {
				entry.name = local.getName();
				entry.remark = local.getAbsolutePath();
				// mimeType keeps the dot, for example "report.pdf" gives ".pdf"; a name with no
				// dot gives "".
				if (entry.name.contains(".")) {
					entry.mimeType = entry.name.substring(entry.name.lastIndexOf("."), entry.name.length());
				} else {
					entry.mimeType = "";
				}
				// For local files docId carries the file size in bytes.
				entry.docId = local.length();

			}
			docList.add(entry);
		}
		classifyDocs(docList);
		if (adapter == null) {
			adapter = new DocumentAdapter2(this, docList);
			adapter.setFoldersOnly(true);
		} else {
			adapter.setDocuments(docList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick()) {
			// 忽略过快的重复点击
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl: // top left title, simulate back button
			// Back goes up one level and closes the screen at each module's root: cacheRootDir for
			// storage, the account root for private documents, and "/" for Dropbox.
			if (openModule == 2) {
				if (currentDir.getPath().equals(KexinApp.cacheRootDir)) {
					finish();
				} else {
					loadLocalFolder(currentDir.getParentFile());
				}
			} else if (openModule == 0) {
				if (currentPath.equalsIgnoreCase(StoragePaths.privateDocRoot + String.valueOf(accountId))) {
					finish();
				} else {
					loadFolder(new File(currentPath).getParent());
				}
			} else {
				if ("/".equals(dropboxPath)) {
					finish();
				} else {
					loadDropboxFolder(new File(dropboxPath).getParent());
				}
			}
			break;
		case R.id.common_title_right_tv_rl:
			// This right-hand button is labelled Cancel by initViews, yet for the three supported
			// module and operation pairs it still sets RESULT_OK before closing.
			if ((openModule == 0 && operation == 4) || (openModule == 1 && operation == 3)
					|| (openModule == 2 && operation == 1)) {
				PrivateDocFolderActivity.this.setResult(Activity.RESULT_OK);
			}
			finish();
			break;
		case R.id.private_docfolder_opt_btn:
			if (operation == 1 && openModule == 2) {
				progressDialog.show();
				new Thread() {
					public void run() {
						LocalCrypto crypto = new LocalCrypto();
						ArrayList<String> remarks = new ArrayList<String>();
						for (PrivateDocData doc : documents) {
							remarks.add(doc.remark);
						}
						// These two counters are compared by handler case 3: the batch size goes
						// in doneCount and successes are counted in totalCount.
						doneCount = documents.size();
						totalCount = 0;
						boolean allDone = true;
						for (PrivateDocData doc : documents) {
							// Each file gets a name unused in currentDir and is decrypted there
							// with a key Base64-decoded from its ownerId.
							String name = PrivateDocUtils.uniqueName(doc.name, fileNames);
							String path = currentDir.getAbsolutePath() + "/" + name;
							byte[] keybyte = Base64.decode(doc.ownerId, Base64.NO_WRAP);
							
							FileCrypto fileCrypto = new FileCrypto(keybyte);
							boolean succ = fileCrypto.decryptFile(doc.remark, path);
							if (succ) {
								totalCount++;
								// One message is sent per successful file, and only the one at
								// which the counts match finishes the screen.
								handler.obtainMessage(3).sendToTarget();
							} else {
								allDone = false;
							}
						}
						// Files that did decrypt stay written, and one failure message follows the
						// loop.
						if (!allDone) {
							handler.obtainMessage(7).sendToTarget();
						}

					};
				}.start();
			} else if (openModule == 1 && operation == 3) {
				new Thread() {

					@Override
					public void run() {

						if (!idle) {
							return;
						}

						idle = false;

						LocalCrypto crypto = new LocalCrypto();
						for (PrivateDocData doc : documents) {
							String dbName = PrivateDocUtils.uniqueName(doc.name, fileNames);
							String dbPath = dropboxPath + "/" + dbName;

							int dbType = dropboxType;
							// insertDocument records the source path, the Dropbox target, the
							// docId and the type as text. Its returned row is passed to the
							// UploadTask, linking the transfer to that record.
							int row = PrivateDocUtils.insertDocument(doc.remark, dbPath, false, doc.docId, null, ""
									+ dbType);
							UploadTask task = new UploadTask(dropboxApi, dbPath, doc, null, 0, row, null);
							TransferManager.getInstance().addUploadTask(task);
						}
						// Uploads run under TransferManager after this thread ends; this message
						// only switches screens.
						handler.obtainMessage(2).sendToTarget();
					}

				}.start();
			} else if (openModule == 0 && operation == 4) {
				progressDialog.show();
				new Thread() {
					public void run() {
						boolean work = true;
						for (PrivateDocData doc : documents) {
							// Folders are never renamed: a name clash stops the loop, leaves later
							// items unmoved and reports code 5. Files get a unique name instead.
							if (doc.mimeType.equals("folder")) {
								if (folderNames.contains(doc.name)) {
									work = false;
									break;
								} else {
									PrivateDocUtils.moveDirectory(doc.remark, currentPath);
								}
							} else {
								String name = PrivateDocUtils.uniqueName(doc.name, fileNames);
								doc.name = name;
								PrivateDocFile oldFile = new PrivateDocFile(PrivateDocFolderActivity.this, doc.remark);
								oldFile.moveTo(currentPath);
							}
						}
						if (work) {
							handler.obtainMessage(4).sendToTarget();
						} else {
							handler.obtainMessage(5).sendToTarget();
						}
					};
				}.start();
			} else if (operation == 5 && openModule == 0) {
				progressDialog.show();
				new Thread() {
					public void run() {

						boolean allDone = true;
						for (PrivateDocData doc : documents) {
							// The display name is made unique against the current folder. The
							// stored file name comes from the timestamp loop below.
							String name = PrivateDocUtils.uniqueName(doc.name, fileNames);
							// Each imported copy is stored under the current time in milliseconds,
							// raised until unused, plus ".dat", and the display name is kept in the manifest.
							long currentTime = System.currentTimeMillis();
							while (new File(currentPath + "/" + String.valueOf(currentTime) + ".dat").exists()) {
								currentTime++;
							}
							String path = currentPath + "/" + String.valueOf(currentTime);
							String encryptedMedia;
							// A remark such as "/a/b/42.dat" copies from "/a/b/42", while a remark
							// without ".dat" is copied as it is.
							if (doc.remark.endsWith(".dat")) {
								encryptedMedia = doc.remark.substring(0, doc.remark.length() - 4);
							} else {
								encryptedMedia = doc.remark;
							}
							File source = new File(encryptedMedia);

							File dest = new File(path + ".dat");
							try {
								FileUtils.copyFile(source, dest);
								// The manifest written next stores the unique display name.
								if (!name.equals(doc.name)) {
									doc.name = name;
								}
								PrivateDocFile docFile = new PrivateDocFile(UserSession.getInstance().getAppContext(),
										path + ".dat");
								docFile.writeManifest(doc);
							} catch (IOException e) {
								e.printStackTrace();
								allDone = false;
							}

						}
						handler.obtainMessage(allDone ? 6 : 7).sendToTarget();
					};
				}.start();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.private_docfolder);
		// initViews must run first, because initFromIntent and the loaders it calls use optButton,
		// titleTextView, listView and progressDialog.
		initViews();
		initFromIntent();
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed so its window does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adapter items are ResultHolders wrapping PrivateDocData. Only folder taps navigate, and
		// taps on files do nothing; for Dropbox the remark is the remote path.
		if (parent.getId() == R.id.private_docfolder_listview) {
			Logger.logError("PrivateDocFolderActivity", "start onItemClick, position =" + position);
			if (openModule == 2) {
				PrivateDocData entry = (PrivateDocData) ((ResultHolder) adapter.getItem(position)).payload;
				if (entry.mimeType.equalsIgnoreCase("folder"))
					loadLocalFolder(new File(entry.remark));
			} else if (openModule == 0) {
				PrivateDocData entry = (PrivateDocData) ((ResultHolder) adapter.getItem(position)).payload;
				if (entry.mimeType.equalsIgnoreCase("folder")) {
					currentPath = entry.remark;
					loadFolder(currentPath);
				}
			} else {
				PrivateDocData entry = (PrivateDocData) ((ResultHolder) adapter.getItem(position)).payload;
				if (entry.mimeType.equalsIgnoreCase("folder"))
					loadDropboxFolder(entry.remark);
			}
		}
	}

	/**
	 * The user id is read first because the private root depends on it. The intent must carry
	 * extras. Operation 1 sets no button look here, so it keeps the layout's default.
	 */
	public final void initFromIntent() {
		accountId = UserSession.getInstance().getCurrentUserId();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		dropboxType = intent.getIntExtra("dropboxtype", 0);
				
		openModule = bundle.getInt("openModule", 0);
		operation = bundle.getInt("operation", 0);
		documents = bundle.getParcelableArrayList("datas");

		if (operation == 4) {
			optButton.setBackgroundResource(R.drawable.icon_move2);
			optTextView.setText(R.string.move);
		} else if (operation == 5) {
			optButton.setBackgroundResource(R.drawable.icon_save2);
			optTextView.setText(R.string.save);
		} else if (operation == 3) {
			optButton.setBackgroundResource(R.drawable.icon_upload2);
			optTextView.setText(R.string.privatedoc_upload);
		}

		if (openModule == 2) {
			loadSdCardRoot();
		} else if (openModule == 0) {
			loadRootFolder();
		} else {
			loadDropboxRoot();
		}
	}

	public final void loadRootFolder() {
		currentPath = StoragePaths.privateDocRoot + String.valueOf(accountId);
		loadFolder(currentPath);
	}

	public final void loadDropboxRoot() {
		dropboxPath = "/";
		// The Dropbox API object must exist before the first listing request uses it.
		dropboxApi = DropboxHelper.createApi(this);
		loadDropboxFolder(dropboxPath);
	}

	public final void loadSdCardRoot() {
		loadLocalFolder(Environment.getExternalStorageDirectory());
	}

	public final void initViews() {
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.common_title_right_tv);
		textView.setText(R.string.cancel);
		titleTextView = (TextView) findViewById(R.id.common_title_tv);
		optButton = (Button) findViewById(R.id.private_docfolder_opt_btn);
		optButton.setOnClickListener(this);

		optTextView = (TextView) findViewById(R.id.private_docfolder_opt_textView);

		listView = (ListView) findViewById(R.id.private_docfolder_listview);

		listView.setOnItemClickListener(this);

		progressDialog = new LoadingDialog(this);
	}

	/**
	 * DropboxHelper.convertEntry turns the returned Dropbox entry into docList items, which are
	 * then shown the same way as the other sources.
	 */
	public final void showEntries(DropboxAPI.Entry entry, int flag) {
		docList.clear();
		DropboxHelper.convertEntry(entry, docList);
		classifyDocs(docList);
		if (adapter == null) {
			adapter = new DocumentAdapter2(this, docList);
			adapter.setFoldersOnly(true);
		} else {
			adapter.setDocuments(docList);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public final void loadDropboxFolder(String path) {
		// The dialog is shown before the request and dismissed by handler case 1. For an empty
		// path no request is made.
		progressDialog.show();
		if (!TextUtil.isEmpty(path)) {
			dropboxPath = path;
			File file = new File(path);
			// The Dropbox root "/" shows the Dropbox title instead of an empty name.
			if (file.getPath().equals("/")) {
				titleTextView.setText(R.string.privatedoc_dropbox);
			} else {
				titleTextView.setText(file.getName());
			}

			new FolderInfoTask(new DropboxHelper.FolderInfoCallback() {

				@Override
				public void onResult(DropboxAPI.Entry entry) {
					// Posting through the handler moves the result back to the UI thread before
					// any view is touched.
					if (!cancelled) {
						Message msg = handler.obtainMessage(1);
						msg.obj = entry;
						msg.arg1 = 1;
						handler.sendMessage(msg);
					}
				}

			}, dropboxApi).execute(path);
		}
	}

	/**
	 * Sets the title for any argument, but only a directory changes currentDir and the listing.
	 * The cacheRootDir path gets the storage title.
	 */
	public final void loadLocalFolder(File sdCard) {
		if (sdCard.getPath().equals(KexinApp.cacheRootDir)) {
			titleTextView.setText(R.string.privatedoc_sdcard);
		} else {
			titleTextView.setText(sdCard.getName());
		}
		if (sdCard.isDirectory()) {
			currentDir = sdCard;
			showLocalFiles(sdCard.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Names starting with '.' are hidden from the listing.
					if (filename.charAt(0) != '.') {
						return true;
					} else {
						return false;
					}
				}
			}));
		}
	}

}
