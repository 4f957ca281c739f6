/*
 * Shows a user's files in one list that can switch between three sources: the private document
 * folder (module 0), a linked Dropbox account (module 1) and device storage (module 2). Clicks,
 * the header's search box and the sort columns reload or reorder whichever of documents,
 * dropboxItems or localItems matches the current module, and renderList pushes that list into one
 * shared adapter. Dropbox work runs in tasks whose callbacks post to uiHandler, which updates
 * views on the main thread; callbacks stop posting once onDestroy sets exiting. Every onResume
 * ends in switchToDropbox, so the screen settles on the Dropbox view.
 */
package ws.cysano.im.ui.private_document;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import app.telvivex.db.TransferLogDao;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.data.ResultHolder;
import app.guide.GuideManager;
import app.ui.dialog.MessageDialog;
import app.util.doc.DocumentAdapter2;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocScanner;
import app.util.doc.PrivateDocUtils;
import app.dropbox.transfer.CreateFolderTask;
import app.dropbox.transfer.DeleteFilesTask;
import app.dropbox.transfer.DownloadTask;
import app.dropbox.transfer.DropboxHelper;
import app.dropbox.transfer.FolderInfoTask;
import app.dropbox.transfer.SearchFilesTask;
import app.dropbox.transfer.TransferManager;
import app.lock.dot.DotLockHelper;
import app.premium.util.PremiumFeatures;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.albums.DropboxSinglePhotoActivity;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Both sort arrays have three slots, one for each module value from 0 to 2, and every module
 * switch below branches on those same three values, so module must stay in that range.
 */
@SuppressWarnings("deprecation")
public class DropboxListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public ListView listView;
    public AlertDialog actionDialog;
    public View headView;
    public HeaderHolder holder;
    public RelativeLayout dropboxTab;
    public DocumentAdapter2 adapter;
    public RelativeLayout docTab;
    public RelativeLayout saveTab;
    public RelativeLayout noDropboxLayout;
    public RelativeLayout dropboxAuthLayout;
    public LinearLayout bottomLayout;
    public RelativeLayout editLayout;
    public RelativeLayout questionLayout;
    public TextView titleView;

    /**
     * Entries of currentPath as returned by the scanner or a search. sortByName and sortByDate may
     * replace it with a reordered list, and the edit button copies it for the check list.
     */
    public List<PrivateDocData> documents;
    /**
     * Absolute path of the private folder shown in module 0. It starts as rootPath, and back
     * navigation finishes the screen once it is there again.
     */
    public String currentPath;
    public int userId; // user the private documents belong to
    /**
     * Static, so it is shared by every instance and set again by each initState. The manifest
     * count, the title checks and the back rule all compare against it.
     */
    public static String rootPath; // root directory of the user's private documents
    /**
     * Filled by splitByType from whichever list was split last. The create-folder dialog checks
     * new names against folderNames, and syncDropboxFolder derives a unique name from fileNames.
     */
    public ArrayList<String> folderNames = new ArrayList<String>();
    public ArrayList<String> fileNames = new ArrayList<String>();
    /**
     * Indexed by module, so each view keeps its own order, and all three start sorted by name
     * ascending. Choosing a name order sets that view's date state to 0 and the reverse, so after
     * a click at most one column is active.
     */
    public int[] nameSortState = new int[] { 1, 1, 1 }; // 0 none, 1 asc, 2 desc
    public int[] dateSortState = new int[] { 0, 0, 0 }; // 0 none, 1 asc, 2 desc
    /**
     * Static, so task callbacks that finish after this instance is destroyed still see it;
     * onDestroy sets it and each callback then skips posting to uiHandler.
     */
    public static boolean exiting = false;
    /**
     * When true, onResume reloads the current view and clears the flag. It is set before opening
     * screens that may change the listed files.
     */
    public boolean needRefresh = true;
    public EditText folderNameEdit;
    public LoadingDialog loadingDialog; // loading dialog
    public BroadcastReceiver syncReceiver;

    /**
     * Set when Dropbox authentication starts. onResume calls finishAuth only while this is true
     * and clears it after a successful finish.
     */
    public boolean waitingAuth = false;

    public List<PrivateDocData> dropboxItems = new ArrayList<>();
    /**
     * True while the list stays hidden for authentication started from the link prompt; the first
     * folder result shows the list again and clears it.
     */
    public boolean dropboxLoading = false;
    public DropboxAPI<AndroidAuthSession> dropboxApi;
    /**
     * Dropbox path of the folder shown in module 1; "/" is the account root, where back finishes
     * the screen.
     */
    public String dropboxPath = "/";
    /**
     * Current view: 0 private documents, 1 Dropbox, 2 device storage. It also indexes the two sort
     * arrays.
     */
    public int module = 0;// 0 1 2

    /**
     * Folder listed in module 2. It is null until the first scan, and scanDirectory replaces it
     * only with a readable directory.
     */
    public File sdcardDir = null;

    /**
     * Device-storage entries that buildLocalItems builds from the last scan or search.
     */
    public List<PrivateDocData> localItems = new ArrayList<>();
    public PrivateDocData selectedData;// item the option dialogs act on
    /**
     * syncDropboxFolder sets it to 1 and message 3 resets it. While it is 1, updateOptionHint
     * keeps a shown hint visible.
     */
    public int busyState = 0; // 0 free, 1 busy
    /**
     * Read from the launching intent, with 1 as the default. Value 1 loads Dropbox folders as
     * image entries and opens files in the single-photo viewer, and the value is passed on to
     * every screen started from here.
     */
    public int dropboxType;
    /**
     * The copy thread raises it just before posting message 3, where it is compared with busyState
     * and then reset.
     */
    public int doneCount = 0; // nums of uploaded doc
    /**
     * Runs on the main thread, so background tasks, the copy thread and the keyboard timer post
     * here instead of touching views. The what field selects the step: 1 folder entry, 2 search
     * results, 3 copy finished, 4 delete finished, 5 show keyboard.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1: // folder info loaded
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // dropboxLoading is set when authentication starts from the link prompt, so the
                // first folder result after that brings the hidden list back.
                if (dropboxLoading) {
                    dropboxLoading = false;
                    setListVisible(View.VISIBLE);
                }
                // A non-null entry redraws the Dropbox list, and arg1 is passed on as the request
                // type.
                if (msg.obj != null) {
                    showDropboxEntries((DropboxAPI.Entry)msg.obj, msg.arg1);
                } else {
                    // arg1 5 comes only from the create-folder callback, so a null entry there is
                    // reported as a duplicate name. Null entries from other requests show nothing.
                    if (msg.arg1 == 5) {
                        MessageDialog duplicateDialog = new MessageDialog(DropboxListActivity.this);
                        duplicateDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                        Spanned spanned = Html.fromHtml(getResources()
                                .getString(R.string.privatedoc_enter_different_folder_name));
                        duplicateDialog.setSpannedMessage(spanned);
                        duplicateDialog.setSingleButton(R.string.ok, null);
                        duplicateDialog.show();
                    }
                }

                break;
            case 2:// search result
                // Search results replace dropboxItems and are rendered in the order returned, with
                // no sort and no new split of names.
                if (msg.obj != null) {
                    List<DropboxAPI.Entry> receivedEntries = (List<DropboxAPI.Entry>)msg.obj;
                    dropboxItems.clear();
                    DropboxHelper.convertEntries(receivedEntries, dropboxItems);
                    renderList(dropboxItems);
                }
                break;
            case 3:// upload done msg
                // busyState is set to 1 by the copy thread and doneCount counts finished copies.
                // The dialog closes and, when arg1 is 1 (the copy was stored), the success toast
                // shows only once they match, and both then reset to 0.
                if (busyState == doneCount) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    doneCount = 0;
                    busyState = 0;
                    // Stops before the toast when the activity is finishing; the counters have
                    // already been reset.
                    if (DropboxListActivity.this == null || DropboxListActivity.this.isFinishing()) {
                        break;
                    }
                    if (msg.arg1 == 1) {
                        Toast.makeText(DropboxListActivity.this, R.string.privatedoc_import_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 4:// delete done msg
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            case 5:
                // Sent 300 ms after the create-folder dialog opens and the edit box takes focus,
                // so the keyboard opens for that box.
                InputMethodManager imm = (InputMethodManager)folderNameEdit.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(folderNameEdit, 0);
                break;
            }
        }
    };

    // ALERT for upload option
    public DialogInterface.OnClickListener uploadOptionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:// backup
                actionDialog.dismiss();
                TransferManager manager = TransferManager.getInstance();
                // The copy goes ahead if premium is in use and its trial has not expired, if
                // premium was purchased, or if the manifest delta plus queued downloads plus this
                // one is at most 5. Example: a delta of 2 with 2 downloads gives 5, which is
                // allowed; with 3 downloads it gives 6, so the premium guide opens instead.
                if (!((PremiumFeatures.isPremiumInUse() && !PremiumFeatures.isTrialExpired())
                        || countManifestDelta() + manager.getDownloadCount() + 1 <= 5
                        || PremiumFeatures.isPremiumPurchased())) {
                    GuideManager.openPremiumGuide("B5", DropboxListActivity.this);
                } else {
                    syncDropboxFolder();
                }
                break;
            case 1:// delete
                actionDialog.dismiss();

                MessageDialog deleteDialog = new MessageDialog(DropboxListActivity.this);
                deleteDialog.setTitle(R.string.privatedoc_single_deletefile_title);
                deleteDialog.setMessage(R.string.privatedoc_delete_file);
                deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        // remark holds the absolute path of a storage entry. After the delete, the
                        // current storage folder is scanned again so the list drops the file.
                        FileUtils.deleteFile(new File(selectedData.remark));
                        // update list
                        scanDirectory(sdcardDir);
                    }
                });
                deleteDialog.show();
                break;
            default:
                break;
            }
        }
    };

    // ALERT for dropbox file
    public DialogInterface.OnClickListener downloadOptionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:// retrieve
                actionDialog.dismiss();
                TransferManager manager = TransferManager.getInstance();
                // Same quota rule as the copy option: premium, a purchase, or at most 5 transfers
                // counting this one.
                if (!((PremiumFeatures.isPremiumInUse() && !PremiumFeatures.isTrialExpired())
                        || countManifestDelta() + manager.getDownloadCount() + 1 <= 5
                        || PremiumFeatures.isPremiumPurchased())) {
                    GuideManager.openPremiumGuide("B5", DropboxListActivity.this);
                } else {
                    // Each download gets its own temp folder named after the current time in
                    // milliseconds. onDestroy deletes the whole temp folder later.
                    String desRoot = System.currentTimeMillis() + "";
                    String tmpDir = StoragePaths.basePath + String.valueOf(userId) +  "/temp/" + desRoot;
                    // The transfer log row is written first so that its id can be given to the
                    // download task that the transfer manager queues.
                    int logId = PrivateDocUtils
                            .insertDocument(selectedData.remark, tmpDir, true, selectedData.docId,
                                    selectedData.fileKey, dropboxType + "");
                    manager.addDownloadTask(new DownloadTask(dropboxApi, selectedData.remark, selectedData.fileKey,
                            logId, selectedData.docId, tmpDir, null));
                    // open status view
                    Intent intent = new Intent(DropboxListActivity.this, DownloadUploadInfoActivity.class);
                    // The status screen receives the same dropboxtype and opens on its download
                    // tab.
                    intent.putExtra("dropboxtype", dropboxType);
                    intent.putExtra("isDownload", true);// go to download tab
                    DropboxListActivity.this.startActivity(intent);
                }
                break;
            case 1:// delete
                actionDialog.dismiss();

                MessageDialog deleteDialog = new MessageDialog(DropboxListActivity.this);
                deleteDialog.setTitle(R.string.privatedoc_single_deletefile_title);
                deleteDialog.setMessage(R.string.privatedoc_delete_file);
                deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(selectedData.remark);

                        // The task deletes the listed paths and returns the entry for dropboxPath.
                        // That entry is posted as message 1, so the current folder is redrawn
                        // without the deleted file.
                        new DeleteFilesTask(new DropboxHelper.FolderInfoCallback() {
                            @SuppressWarnings("rawtypes")
                            @Override
                            public void onResult(DropboxAPI.Entry entry) {
                                if (!exiting) {
                                    Message msg = uiHandler.obtainMessage(1);
                                    msg.obj = entry;
                                    msg.arg1 = 1;
                                    uiHandler.sendMessage(msg);
                                }
                            }
                        }, dropboxApi, dropboxPath).execute(paths);
                    }
                });
                deleteDialog.show();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Options for a private document: 0 moves it to another private folder, 1 moves it to Dropbox,
     * 2 exports it to device storage and 3 deletes it.
     */
    public DialogInterface.OnClickListener moveOptionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            switch (which) {
            case 0:// move to local
                actionDialog.dismiss();
                List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                datas.add(selectedData);
                Bundle bundle = new Bundle();
                bundle.putInt("openModule", 0);
                bundle.putInt("operation", 4);// select folder
                bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)datas);
                intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
                intent.putExtra("dropboxtype", dropboxType);
                intent.putExtras(bundle);
                // Request code 1 makes onActivityResult reload currentPath if this screen is back
                // in module 0.
                startActivityForResult(intent, 1);
                break;
            case 1:// move to dropbox
                actionDialog.dismiss();

                // Without a Dropbox link, authentication starts and waitingAuth is set. onResume
                // then opens the folder picker if the view is still in module 0.
                if (!DropboxHelper.isLinked(DropboxListActivity.this, UserSession.getInstance().getCurrentUserId())) {
                    DropboxHelper.startAuth(DropboxListActivity.this, dropboxApi, UserSession.getInstance()
                            .getCurrentUserId());
                    waitingAuth = true;
                } else {
                    openFolderPicker();
                }
                break;
            case 2:// move to sdcard
                actionDialog.dismiss();
                List<PrivateDocData> datas1 = new ArrayList<PrivateDocData>();
                datas1.add(selectedData);
                // needRefresh makes onResume reload this view when the export screen closes.
                needRefresh = true;
                Bundle bundle1 = new Bundle();
                bundle1.putInt("openModule", 2);
                bundle1.putInt("operation", 1);
                bundle1.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)datas1);
                intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
                intent.putExtra("dropboxtype", dropboxType);
                intent.putExtras(bundle1);
                startActivity(intent);
                break;
            case 3:// delete
                actionDialog.dismiss();

                MessageDialog deleteDialog = new MessageDialog(DropboxListActivity.this);
                deleteDialog.setTitle(R.string.privatedoc_single_deletefile_title);
                deleteDialog.setMessage(R.string.privatedoc_delete_file);
                deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        // remark is the document's path. After the delete, currentPath is listed
                        // again.
                        PrivateDocFile docFile = new PrivateDocFile(DropboxListActivity.this, selectedData.remark);
                        docFile.delete();
                        openPath(currentPath);
                    }
                });
                deleteDialog.show();
                break;
            default:
                break;
            }
        }
    };

    // ALERT for delete private doc folder
    public DialogInterface.OnClickListener deleteFolderOptionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:// delete
                actionDialog.dismiss();

                MessageDialog deleteDialog = new MessageDialog(DropboxListActivity.this);
                deleteDialog.setTitle(R.string.privatedoc_single_deletefolder_title);
                deleteDialog.setMessage(R.string.privatedoc_delete_folder);
                deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (ClickDebounce.isFastDoubleClick()) {
                            return;
                        }
                        // clearRoot on a scanner rooted at the folder's path removes that folder,
                        // and then the containing folder is listed again.
                        new PrivateDocScanner(DropboxListActivity.this, selectedData.remark).clearRoot();
                        openPath(currentPath);
                    }
                });
                deleteDialog.show();

                break;
            case 1:// move to another folder
                actionDialog.dismiss();
                List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                datas.add(selectedData);
                needRefresh = true;
                Intent intent = new Intent();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("openModule", 0);
                // for list any folders, except current
                bundle1.putInt("operation", 4);
                bundle1.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)datas);
                intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
                intent.putExtra("dropboxtype", dropboxType);
                intent.putExtras(bundle1);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Builds the new-folder dialog. OK stays disabled until the trimmed name is non-empty. On OK
     * the name is checked against folderNames, so duplicates are found only among folders of the
     * last split list; Dropbox can still reject a name, which comes back as a null entry in
     * message 1 with arg1 5. Otherwise the folder is created under the current module's path and
     * that view is reloaded.
     */
    public final void showCreateFolderDialog() {
        final MessageDialog dialog = new MessageDialog(DropboxListActivity.this);
        folderNameEdit = dialog.showEditText();
        folderNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a name of only spaces such as "   " keeps OK disabled.
                String en = s.toString().trim();
                if (en.length() > 0) {
                    dialog.setPositiveEnabled(true);
                } else {
                    dialog.setPositiveEnabled(false);
                }
            }
        });
        dialog.setTitle(R.string.privatedoc_create_folder);
        dialog.setEditHint(R.string.privatedoc_enter_folder_name);
        // disable ok action
        dialog.setPositiveEnabled(false);
        dialog.setMessageLeftAligned();
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SoftInputUtil.hideKeyboard(DropboxListActivity.this);
            }
        });
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is read again on OK and trimmed, so "  Work " is stored and compared as
                // "Work".
                String folderName = folderNameEdit.getText().toString().trim();
                // if folder is duplicated, will alert
                if (folderNames.contains(folderName)) {
                    MessageDialog duplicateDialog = new MessageDialog(DropboxListActivity.this);
                    duplicateDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                    Spanned spanned = Html.fromHtml(getResources()
                            .getString(R.string.privatedoc_enter_different_folder_name));
                    duplicateDialog.setSpannedMessage(spanned);
                    duplicateDialog.setSingleButton(R.string.ok, null);
                    duplicateDialog.show();
                } else {
                    // create folder, and refresh list
                    if (module == 0) {
                        folderName = currentPath + "/" + folderName;
                        PrivateDocScanner docScanner = new PrivateDocScanner(DropboxListActivity.this, folderName);
                        docScanner.ensureDir();
                        openPath(currentPath);
                    } else if (module == 2) {
                        folderName = sdcardDir + "/" + folderName;
                        PrivateDocScanner docScanner = new PrivateDocScanner(DropboxListActivity.this, folderName);
                        docScanner.ensureDir();
                        scanDirectory(sdcardDir);
                    } else if (module == 1) {
                        folderName = dropboxPath + "/" + folderName;

                        CreateFolderTask task = new CreateFolderTask(new DropboxHelper.FolderInfoCallback() {

                            @SuppressWarnings("rawtypes")
                            @Override
                            public void onResult(DropboxAPI.Entry entry) {
                                if (!exiting) {
                                    Message msg = uiHandler.obtainMessage(1);
                                    msg.obj = entry;
                                    msg.arg1 = 5;
                                    uiHandler.sendMessage(msg);
                                }
                            }
                        }, dropboxApi);
                        // Runs in the background; the dialog below closes without waiting for the
                        // Dropbox result.
                        task.execute(folderName);
                    }
                    SoftInputUtil.hideKeyboard(DropboxListActivity.this);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

        folderNameEdit.requestFocus();
        // The Timer thread may not touch views, so it only posts message 5 and uiHandler shows the
        // keyboard, 300 ms after the dialog was shown.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.obtainMessage(5).sendToTarget();
            }
        }, 300);
    }

    /**
     * Listens for transfer updates, which refresh the hint icon, and for PIN results, where a
     * wrong entry (input_correct false or missing) finishes this screen. onDestroy unregisters it.
     */
    public final void registerSyncReceiver() {
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action_privatedoc_updownload_msg".equals(intent.getAction())) {
                    updateOptionHint();
                } else if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                    boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
                    if (!inputCorrect) {
                        finish();
                    }
                }
            }

        };

        IntentFilter intentFilter = new IntentFilter("action_privatedoc_updownload_msg");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * open local path, and change UI
     * 
     * @param path
     */
    public final void openPath(String path) {
        File f = new File(path);
        PrivateDocScanner scanner = new PrivateDocScanner(this, path);
        currentPath = path;
        documents = scanner.listDocuments();
        if (currentPath.equals(rootPath)) {
            titleView.setText(R.string.privatedoc_title);
        } else if (currentPath.equals(rootPath + "/My Document")) {
            titleView.setText(R.string.privatedoc_my_folder);
        } else {
            titleView.setText(f.getName());
        }
        splitByType(documents);
        SoftInputUtil.hideKeyboard(DropboxListActivity.this);
        // if date is in order
        if (dateSortState[module] == 0) {
            // With date order off, only its arrow is cleared. The name step below still renders.
            holder.dateSortLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            sortByDate();
        }
        // if name is in order
        if (nameSortState[module] == 0) {
            holder.nameSortLayout.setBackgroundColor(Color.TRANSPARENT);
            renderList(documents);
        } else {
            sortByName();
        }
    }

    /**
     * create the user's "My Document" and "temp" directories,
     * if already exist, skip to create
     * 
     * @param uid
     */
    public void createUserDirectories(int uid) {
        String path = StoragePaths.basePath + "/" + String.valueOf(uid) + "/My Document";
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        // also create temp dir
        String tmpPath = StoragePaths.basePath + "/" + String.valueOf(uid) + "/temp";
        f = new File(tmpPath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * collect folder and file names of the listed documents
     * 
     * @param docs
     */
    public final void splitByType(List<PrivateDocData> docs) {
        folderNames.clear();
        fileNames.clear();

        if (docs != null && docs.size() > 0) {
            for (PrivateDocData d : docs) {
                if (d.mimeType.equalsIgnoreCase("folder")) {
                    folderNames.add(d.name);
                } else {
                    fileNames.add(d.name);
                }
            }
        }
    }

    /**
     * turn android file path into private document format
     * 
     * @param fs
     */
    public final void buildLocalItems(File[] fs) {
        localItems.clear();

        if (fs != null) {
            for (File f : fs) {
                PrivateDocData inner = new PrivateDocData();

                if (f.isDirectory()) {
                    inner.name = f.getName();
                    inner.remark = f.getAbsolutePath();
                    // Folders get the marker type "folder", which splitByType and onItemClick test
                    // for.
                    inner.mimeType = "folder";

                    Date date1 = new Date(f.lastModified());
                    inner.thumbPath = DateUtil.formatDate(date1);
                } else {
                    inner.name = f.getName();
                    inner.remark = f.getAbsolutePath();
                    // getFileExtension
                    if (inner.name.contains(".")) {
                        // The extension is taken from the last dot in the file name, dot included,
                        // e.g. "report.pdf" gives ".pdf".
                        inner.mimeType = inner.name.substring(inner.name.lastIndexOf("."), inner.name.length());
                    } else {
                        // A name with no dot, such as "README", gets an empty type.
                        inner.mimeType = "";
                    }
                    inner.docId = f.length();
                    // A file removed since the listing keeps thumbPath unset instead of a date
                    // built from lastModified, which is 0 for a missing file.
                    if (f.exists()) {
                        Date date1 = new Date(f.lastModified());
                        inner.thumbPath = DateUtil.formatDate(date1);
                    }
                }
                localItems.add(inner);
            }
        }
        splitByType(localItems);
    }

    /**
     * Counts ".manifest" files under rootPath and under the user's temp folder and returns the
     * first count minus the second; for example 4 and 1 give 3. The option quotas add this to the
     * number of queued downloads.
     */
    public final int countManifestDelta() {
        File f = new File(rootPath);// for real
        int upload = FileUtils.countWithSuffix(f, ".manifest");
        String tmpPath = StoragePaths.basePath + String.valueOf(userId) + "/temp";
        f = new File(tmpPath);// for tmp
        int download = FileUtils.countWithSuffix(f, ".manifest");
        return upload - download;
    }

    /**
     * init states to default
     */
    public final void initState() {
        exiting = false;

        userId = UserSession.getInstance().getCurrentUserId();
        rootPath = StoragePaths.basePath + String.valueOf(userId);
        currentPath = rootPath;
        holder.dateSortLayout.setBackgroundColor(Color.TRANSPARENT);

        // transfer info
        updateOptionHint();
    }

    /**
     * search dir under sdcard root
     */
    public final void openSdcardRoot() {
        File sdRoot = Environment.getExternalStorageDirectory();

        scanDirectory(sdRoot);
    }

    /**
     * Finds the views and attaches this activity as click and item listener. The three bottom tabs
     * and their bar are hidden, so the view changes only through code such as switchToDropbox. The
     * loading dialog is created here, so later methods use it without a null check.
     */
    public final void bindViews() {
        editLayout = (RelativeLayout)findViewById(R.id.common_title_right_tv_rl);
        TextView textView = (TextView)findViewById(R.id.common_title_right_tv);
        textView.setText(getString(R.string.ncontact_edit));
        questionLayout = (RelativeLayout)findViewById(R.id.common_title_right_question_rl);
        titleView = (TextView)findViewById(R.id.common_title_tv);

        listView = (ListView)findViewById(R.id.document_listview);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        headView = findViewById(R.id.document_headview);
        holder = new HeaderHolder(headView);
        docTab = (RelativeLayout)findViewById(R.id.document_bottom_doc_relativelayout);
        dropboxTab = (RelativeLayout)findViewById(R.id.document_bottom_dropbox_relativelayout);
        saveTab = (RelativeLayout)findViewById(R.id.document_bottom_save_relativelayout);
        docTab.setOnClickListener(this);
        docTab.setPressed(true);
        docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
        dropboxTab.setOnClickListener(this);
        saveTab.setOnClickListener(this);
        docTab.setVisibility(View.GONE);
        saveTab.setVisibility(View.GONE);
        dropboxTab.setVisibility(View.GONE);
        noDropboxLayout = (RelativeLayout)findViewById(R.id.no_dropbox_authen);
        bottomLayout = (LinearLayout)findViewById(R.id.document_bottom_relative);
        bottomLayout.setVisibility(View.GONE);
        dropboxAuthLayout = (RelativeLayout)findViewById(R.id.dropbox_start_authen_layout);
        dropboxAuthLayout.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
        // Runs the dot-lock check once the views exist.
        DotLockHelper.checkAndLaunch(this, 255, 8);
    }

    /**
     * Creates the adapter on first use and reuses it afterwards, then fits the edit and help
     * buttons to the list. In Dropbox an empty list hides edit. At the private root, exactly one
     * entry hides edit and shows help. Elsewhere in module 0 an empty list hides both. Module 2
     * leaves both as they are.
     */
    public final void renderList(List<PrivateDocData> docs) {
        if (adapter == null) {
            adapter = new DocumentAdapter2(this, docs);
        } else {
            adapter.setDocuments(docs);
        }
        // The adapter is set again on each call, so the list shows the new data even when another
        // list was shown before.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (module == 1) {
            if (docs.size() == 0) {
                editLayout.setVisibility(View.GONE);
            } else {
                editLayout.setVisibility(View.VISIBLE);
            }
        } else if (module == 0) {
            if (currentPath.equals(rootPath)) {
                if (docs != null && docs.size() == 1) {
                    editLayout.setVisibility(View.GONE);
                    questionLayout.setVisibility(View.VISIBLE);
                } else {
                    editLayout.setVisibility(View.VISIBLE);
                    questionLayout.setVisibility(View.GONE);
                }
            } else {
                if (docs.size() == 0) {
                    editLayout.setVisibility(View.GONE);
                    questionLayout.setVisibility(View.GONE);
                } else {
                    editLayout.setVisibility(View.VISIBLE);
                    questionLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * fill the dropbox list from a loaded folder entry, then apply the current sort
     */
    public final void showDropboxEntries(DropboxAPI.Entry entry, int requestType) {
        dropboxItems.clear();
        if (dropboxType == 1) {
            DropboxHelper.fillImageEntries(entry, dropboxItems);
        } else {
            DropboxHelper.convertEntry(entry, dropboxItems);
        }
        splitByType(dropboxItems);
        if (dateSortState[module] == 2) {
            Collections.sort(dropboxItems, new DateComparator());
            Collections.reverse(dropboxItems);
            holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_down);
        } else if (dateSortState[module] == 1) {
            Collections.sort(dropboxItems, new DateComparator());
            holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_up);
        } else {
            holder.dateSortLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        if (nameSortState[module] == 0) {
            holder.nameSortLayout.setBackgroundColor(Color.TRANSPARENT);
            renderList(dropboxItems);
        } else {
            sortByName();
        }
    }

    /**
     * Binds the list header: add-folder button, sort columns, transfer button with its hint,
     * search box and clear button, and routes clicks to the activity's onClick. The search watcher
     * runs on every edit. An empty keyword hides the clear button and reloads the current view.
     * Otherwise module 0 searches under currentPath, module 2 keeps names in sdcardDir that
     * contain the keyword (case-sensitive, one level only), and module 1 starts a Dropbox search
     * that returns as message 2.
     */
    public class HeaderHolder {
        public ImageView addImage;
        public RelativeLayout nameSortLayout;
        public RelativeLayout dateSortLayout;
        public ImageView downloadButton;
        public ImageView downloadHint;
        public ImageView cancelButton;
        public EditText searchEdit;

        public HeaderHolder(View parent) {
            addImage = (ImageView)parent.findViewById(R.id.document_head_add_img);
            addImage.setOnClickListener(DropboxListActivity.this);
            nameSortLayout = (RelativeLayout)parent.findViewById(R.id.document_head_add_name_relativelayout);
            dateSortLayout = (RelativeLayout)parent.findViewById(R.id.document_head_add_date_relativelayout);
            nameSortLayout.setOnClickListener(DropboxListActivity.this);
            dateSortLayout.setOnClickListener(DropboxListActivity.this);
            downloadButton = (ImageView)parent.findViewById(R.id.document_head_xiazai_img);
            downloadButton.setOnClickListener(DropboxListActivity.this);
            downloadHint = (ImageView)parent.findViewById(R.id.document_head_xiazai_hint);
            cancelButton = (ImageView)parent.findViewById(R.id.document_head_cancel_btn);
            cancelButton.setOnClickListener(DropboxListActivity.this);
            searchEdit = (EditText)parent.findViewById(R.id.document_head_search_edittext);
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String keyWord = s.toString().trim();
                    if (keyWord.length() == 0) {
                        cancelButton.setVisibility(View.GONE);
                        if (module == 0) {
                            // back to list
                            openPath(currentPath);
                        } else if (module == 2) {
                            scanDirectory(sdcardDir);
                        } else if (module == 1) {
                            loadDropboxPath(dropboxPath);
                        }
                    } else {
                        cancelButton.setVisibility(View.VISIBLE);
                        if (module == 0) {
                            PrivateDocScanner docScanner = new PrivateDocScanner(DropboxListActivity.this, currentPath);
                            documents = docScanner.search(keyWord);
                            renderList(documents);
                        } else if (module == 2) {
                            // Only the entries directly in sdcardDir are matched, for example
                            // "notes" matches "my notes.txt" but not "Notes.txt".
                            File[] fs = sdcardDir.listFiles(new FilenameFilter() {

                                @Override
                                public boolean accept(File dir, String filename) {
                                    return filename.contains(keyWord);
                                }
                            });
                            buildLocalItems(fs);
                            renderList(localItems);
                        } else {
                            SearchFilesTask sftask = new SearchFilesTask(new DropboxHelper.SearchCallback() {
                                @Override
                                public void onResult(List<DropboxAPI.Entry> entries) {
                                    if (!exiting) {
                                        Message msg = uiHandler.obtainMessage(2);
                                        msg.obj = entries;
                                        msg.arg1 = 1;
                                        uiHandler.sendMessage(msg);
                                    }
                                }
                            }, dropboxApi, dropboxPath);
                            sftask.execute(keyWord);
                        }
                    }
                }
            });
        }

    }

    /**
     * Case-insensitive name order, so "apple" sorts before "Banana".
     */
    public class NameComparator implements Comparator<PrivateDocData> {
        @Override
        public int compare(PrivateDocData data1, PrivateDocData data2) {
            return data1.name.compareToIgnoreCase(data2.name);
        }
    }

    /**
     * Orders items by the thumbPath text, which holds the formatted date, compared as strings and
     * ignoring case. When the first item has no date it sorts before the other one.
     */
    public class DateComparator implements Comparator<PrivateDocData> {
        @Override
        public int compare(PrivateDocData data1, PrivateDocData data2) {
            if (data1.thumbPath != null) {
                return data1.thumbPath.compareToIgnoreCase(data2.thumbPath);
            } else {
                return -1;
            }
        }
    }

    /**
     * copies the selected file into "My Document" on a background thread
     */
    public final void syncDropboxFolder() {
        loadingDialog.show();

        new Thread() {
            @Override
            public void run() {
                new LocalCrypto();
                List<String> paths = new ArrayList<String>();
                paths.add(selectedData.remark);

                // Marks the copy as running, so updateOptionHint keeps its hint and message 3 can
                // compare doneCount with it.
                busyState = 1;
                String destPath = rootPath + "/My Document/";
                PrivateDocScanner docScanner = new PrivateDocScanner(DropboxListActivity.this, destPath);
                ArrayList<PrivateDocData> docs = docScanner.listDocuments();
                // This split replaces the names of the storage listing with those of My Document,
                // so uniqueName sees the files of the target folder.
                splitByType(docs);
                String newName = PrivateDocUtils.uniqueName(selectedData.name, fileNames);
                String tmp = System.currentTimeMillis() + "";
                PrivateDocFile docFile = new PrivateDocFile(DropboxListActivity.this, destPath + tmp + ".dat");
                boolean saved = true;
                try {
                    docFile.saveLocal(selectedData.remark, newName, userId);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }

                // Reached whether or not saveLocal threw, so message 3 is always sent and the
                // loading dialog always closes; arg1 1 marks a stored copy.
                splitByType(localItems);
                doneCount++;
                uiHandler.obtainMessage(3, saved ? 1 : 0, 0).sendToTarget();
            }
        }.start();
    }

    /**
     * Opens the folder screen in Dropbox mode with operation 3 for the selected private document.
     * It is reached from the move option and from onResume after linking.
     */
    public final void openFolderPicker() {
        Intent intent = new Intent();

        final List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
        datas.add(selectedData);
        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 1);
        bundle.putInt("operation", 3);
        bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)datas);
        intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
        intent.putExtra("dropboxtype", dropboxType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Each touch-down hides the focused view's keyboard before the event is dispatched. An
     * IllegalArgumentException from normal dispatch is logged and the event is reported as not
     * handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager)this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Request 0 comes from the check list or property screen, which close this screen too by
     * returning RESULT_OK. Request 1 comes from the folder picker and reloads the private folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:// back from check list or property view
            if (resultCode == RESULT_OK) {
                finish();
            }
            break;
        case 1:// back from pick folder
            if (module == 0) {
                openPath(currentPath);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows the loading dialog, then for a non-empty path makes it current, sets the title
     * (Dropbox label at "/", else the last path segment) and fetches the folder's entry in a task.
     * The result returns as message 1, which closes the dialog and redraws the list. Back
     * navigation passes File.getParent here, so "/a/b" leads to "/a" and "/a" leads to "/".
     */
    public final void loadDropboxPath(String dest) {
        loadingDialog.show();
        if (!(TextUtil.isEmpty(dest))) {
            dropboxPath = dest;
            File f = new File(dest);
            if (f.getPath().equals("/")) {
                titleView.setText(R.string.privatedoc_dropbox);
                findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
            } else {
                titleView.setText(f.getName());
                findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
            }

            FolderInfoTask infoTask = new FolderInfoTask(new DropboxHelper.FolderInfoCallback() {

                @SuppressWarnings("rawtypes")
                @Override
                public void onResult(DropboxAPI.Entry entry) {
                    if (!exiting) {
                        Message msg = uiHandler.obtainMessage(1);
                        msg.obj = entry;
                        msg.arg1 = 1;
                        uiHandler.sendMessage(msg);
                    }
                }
            }, dropboxApi);
            infoTask.execute(dest);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click passes the double-click guard first, so a fast second tap is ignored.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.document_bottom_doc_relativelayout:
            docTab.setPressed(true);
            docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
            dropboxTab.setPressed(false);
            dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
            saveTab.setPressed(false);
            saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
            // Checked before module changes, so tapping the tab of the view already shown returns
            // it to its root, while coming from another view keeps the last folder.
            if (module == 0) {
                currentPath = rootPath;
            }
            module = 0;
            SoftInputUtil.hideKeyboard(this);
            editLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
            setListVisible(View.VISIBLE);
            openPath(currentPath);

            // Clearing the search box also fires the header watcher, which reloads this view once
            // more with an empty keyword.
            holder.searchEdit.setText("");
            break;
        case R.id.document_bottom_dropbox_relativelayout:
            docTab.setPressed(false);
            docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
            dropboxTab.setPressed(true);
            dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
            saveTab.setPressed(false);
            saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
            if (module == 1) {
                dropboxPath = "/";
            }
            SoftInputUtil.hideKeyboard(this);
            module = 1;
            questionLayout.setVisibility(View.GONE);
            // Without a Dropbox link, the list and header are hidden and the link prompt is shown.
            if (!DropboxHelper.isLinked(DropboxListActivity.this, UserSession.getInstance().getCurrentUserId())) {
                titleView.setText(R.string.privatedoc_dropbox);
                setListVisible(View.GONE);
                editLayout.setVisibility(View.GONE);
                findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
            } else {
                setListVisible(View.VISIBLE);
                // The old entries are cleared at once, so the list stays empty until the new
                // folder arrives as message 1.
                adapter.setDocuments(null);
                adapter.notifyDataSetChanged();
                loadDropboxPath(dropboxPath);
                holder.searchEdit.setText("");

            }
            break;
        case R.id.document_bottom_save_relativelayout:
            docTab.setPressed(false);
            docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
            dropboxTab.setPressed(false);
            dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
            saveTab.setPressed(true);
            saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
            // Tapping the storage tab while already on it resets the view to the storage root.
            if (module == 2) {
                sdcardDir = null;
            }
            module = 2;
            editLayout.setVisibility(View.GONE);
            findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
            questionLayout.setVisibility(View.GONE);
            SoftInputUtil.hideKeyboard(this);
            setListVisible(View.VISIBLE);
            if (sdcardDir == null) {
                openSdcardRoot();
            } else {
                scanDirectory(sdcardDir);
            }
            holder.searchEdit.setText("");
            break;
        case R.id.dropbox_start_authen_layout:
            // dropbox authen
            DropboxHelper.startAuth(this, dropboxApi, UserSession.getInstance().getCurrentUserId());
            waitingAuth = true;
            // dropboxLoading keeps the list hidden until the first folder result after
            // authentication.
            dropboxLoading = true;
            break;
        case R.id.common_title_back_rl:
            if (module == 0) {
                // At each source's root, back finishes the screen; otherwise it opens the parent
                // folder.
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    finish();
                } else {
                    File f = new File(currentPath);
                    openPath(f.getParent());
                }
            } else if (module == 2) {
                // The storage view's root is KexinApp.cacheRootDir, the same path scanDirectory
                // titles as the storage label.
                if (sdcardDir.getPath().equals(KexinApp.cacheRootDir)) {
                    finish();
                } else {
                    File parent = sdcardDir.getParentFile();
                    scanDirectory(parent);
                }
            } else if (module == 1) {
                if ("/".equals(dropboxPath)) {
                    finish();
                } else {
                    File f = new File(dropboxPath);
                    loadDropboxPath(f.getParent());
                }
            }
            break;
        case R.id.common_title_right_question_rl:
            // go to introduction
            Intent intent = new Intent();
            intent.setClass(DropboxListActivity.this, PrivateDocIntroductionActivity.class);
            startActivity(intent);
            break;
        case R.id.common_title_right_tv_rl:
            // go edit mode
            if (module == 0) {
                // Edit mode opens only with at least one item. The private check list is started
                // for result 0 so that it can close this screen.
                if (documents.size() > 0) {
                    List<PrivateDocData> subListDocs = new ArrayList<PrivateDocData>();
                    subListDocs.addAll(documents);
                    needRefresh = true;
                    Intent intent2 = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putString("title", titleView.getText().toString());
                    bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)subListDocs);
                    intent2.setClass(DropboxListActivity.this, PrivateDocCheckListActivity.class);
                    intent2.putExtras(bundle);
                    startActivityForResult(intent2, 0);
                }
            } else if (module == 1) {// dropbox
                if (dropboxItems.size() > 0) {
                    List<PrivateDocData> subListDropboxDocs = new ArrayList<PrivateDocData>();
                    subListDropboxDocs.addAll(dropboxItems);
                    needRefresh = true;
                    Intent intent2 = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 1);
                    bundle.putString("title", titleView.getText().toString());
                    bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)subListDropboxDocs);
                    // dropboxtype goes into the bundle only for the values 1 and 2.
                    if (dropboxType == 1) {
                        bundle.putInt("dropboxtype", 1);
                    } else if (dropboxType == 2) {
                        bundle.putInt("dropboxtype", 2);
                    }
                    intent2.setClass(DropboxListActivity.this, PrivateDocCheckListActivity.class);
                    intent2.putExtras(bundle);
                    startActivity(intent2);
                }
            }
            break;
        case R.id.document_head_add_name_relativelayout:
            // Each click toggles the order: off or ascending becomes descending, and descending
            // becomes ascending. From the default ascending name order, the first click gives
            // descending.
            if (nameSortState[module] == 1 || nameSortState[module] == 0) {
                nameSortState[module] = 2;
            } else {
                nameSortState[module] = 1;
            }

            // reset date order
            dateSortState[module] = 0;
            holder.dateSortLayout.setBackgroundColor(Color.TRANSPARENT);
            sortByName();
            break;
        case R.id.document_head_add_date_relativelayout:
            // Same toggle for the date column. It starts off, so the first click gives descending.
            if (dateSortState[module] == 1 || dateSortState[module] == 0) {
                dateSortState[module] = 2;
            } else {
                dateSortState[module] = 1;
            }

            // reset name order
            nameSortState[module] = 0;
            holder.nameSortLayout.setBackgroundColor(Color.TRANSPARENT);
            sortByDate();
            break;
        case R.id.document_head_add_img:
            showCreateFolderDialog();
            break;
        // Opens the transfer status screen on its download tab.
        case R.id.document_head_xiazai_img:
            Intent infoIntent = new Intent(this, DownloadUploadInfoActivity.class);

            infoIntent.putExtra("dropboxtype", dropboxType);
            infoIntent.putExtra("isDownload", true);// go to download tab
            startActivity(infoIntent);
            break;
        case R.id.document_head_cancel_btn:
            holder.searchEdit.setText("");
            break;
        default:
            break;
        }
    }

    /**
     * Views are bound first because initState and the receiver touch them. dropboxType falls back
     * to 1 when the extra is missing. The Dropbox API object is created here because the first
     * onResume loads Dropbox through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.document);
        bindViews();
        initState();
        createUserDirectories(userId);
        registerSyncReceiver();
        Intent intent = getIntent();
        if (intent != null) {
            dropboxType = intent.getIntExtra("dropboxtype", 1);
        }

        dropboxApi = DropboxHelper.createApi(this);
    }

    /**
     * Sets the static exiting flag first so callbacks stop posting, deletes the user's temp folder
     * with any downloads still in it, closes the dialog, and unregisters the receiver while
     * ignoring the exception thrown when it was not registered.
     */
    @Override
    public void onDestroy() {
        exiting = true;

        String tmpPath = StoragePaths.basePath + String.valueOf(UserSession.getInstance().getCurrentUserId()) + "/temp";
        FileUtils.deleteDirectory(tmpPath);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        try {
            unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    /**
     * The position is checked against the current module's list, and the entry is read from the
     * adapter as the payload of a ResultHolder. Folders open in place: Dropbox through
     * loadDropboxPath, private folders through openPath, storage folders through scanDirectory.
     * Dropbox files open the photo viewer when dropboxType is 1 and the property screen otherwise.
     * Private files open the property screen for result 0. Storage files do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (parent.getId()) {
        case R.id.document_listview:
            Logger.logInfo("DropboxListActivity", "start onItemClick, position =" + position + " ,mInModule ="
                    + module);
            if (module == 1) {
                if (position < dropboxItems.size()) {
                    PrivateDocData docDB = (PrivateDocData)((ResultHolder)adapter.getItem(position)).payload;
                    if (docDB.mimeType.equalsIgnoreCase("folder")) {
                        loadDropboxPath(docDB.remark);
                    } else {
                        if (dropboxType == 1) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("data", docDB);
                            bundle.putString("mCurDropboxPath", dropboxPath);
                            intent.setClass(DropboxListActivity.this, DropboxSinglePhotoActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            List<PrivateDocData> documents = new ArrayList<PrivateDocData>();
                            documents.add(docDB);

                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)documents);
                            bundle.putInt("openModule", 1); // DROPBOX
                            bundle.putInt("filetype", 1);
                            intent.setClass(DropboxListActivity.this, PrivateDocPropertyActivity.class);
                            intent.putExtra("dropboxtype", dropboxType);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
            } else if (module == 0) {
                if (position <= documents.size()) {
                    PrivateDocData docDB = (PrivateDocData)((ResultHolder)adapter.getItem(position)).payload;
                    if (docDB.mimeType.equalsIgnoreCase("folder")) {
                        currentPath = docDB.remark;
                        openPath(currentPath);
                    } else {
                        Intent intent = new Intent();
                        List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                        datas.add(docDB);
                        needRefresh = true;
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>)datas);
                        bundle.putInt("openModule", 0);
                        intent.setClass(DropboxListActivity.this, PrivateDocPropertyActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("dropboxtype", dropboxType);
                        startActivityForResult(intent, 0);
                    }
                }
            } else if (module == 2) {
                if (position <= localItems.size()) {
                    PrivateDocData docDB = (PrivateDocData)((ResultHolder)adapter.getItem(position)).payload;
                    if (docDB.mimeType.equalsIgnoreCase("folder")) {
                        File f = new File(docDB.remark);
                        scanDirectory(f);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Lists a storage folder and skips hidden entries. Null input returns at once. The title is
     * the storage label at KexinApp.cacheRootDir and the folder name elsewhere. Only a readable
     * directory becomes sdcardDir and is listed; otherwise an error is logged and the list stays
     * as it was. Sort orders are applied as in openPath.
     */
    public final void scanDirectory(File dir) {
        if (dir == null) {
            return;
        }
        if (dir.getPath().equals(KexinApp.cacheRootDir)) {
            titleView.setText(R.string.privatedoc_sdcard);
            findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
        } else {
            titleView.setText(dir.getName());
            findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
        }
        SoftInputUtil.hideKeyboard(this);
        if (dir.isDirectory()) {
            if (dir.canRead()) {
                sdcardDir = dir;
                File[] fs = sdcardDir.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // A name starting with '.', such as ".thumbnails", is left out.
                        return filename.charAt(0) != '.';// do not find hidden
                    }
                });
                buildLocalItems(fs);

                if (dateSortState[module] == 0) {
                    holder.dateSortLayout.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    sortByDate();
                }

                // With name order off the listing is rendered here; otherwise sortByName sorts and
                // renders it.
                if (nameSortState[module] == 0) {
                    holder.nameSortLayout.setBackgroundColor(Color.TRANSPARENT);
                    renderList(localItems);
                } else {
                    sortByName();
                }

            } else {
                Logger.logError("DropboxListActivity", "sdcard dir can't read");
            }
        }
    }

    /**
     * First finishes a pending Dropbox authentication, or refreshes Dropbox when it is linked and
     * needRefresh is set. After authentication started from module 0, the folder picker opens to
     * complete the move. Then module 0 or 2 reloads when needRefresh is set. switchToDropbox runs
     * last on every resume, so each resume after the first finds module 1 and resets dropboxPath
     * to "/".
     */
    @Override
    public void onResume() {
        super.onResume();
        // Thanks to the short-circuit, finishAuth is called only when waitingAuth is true.
        if ((waitingAuth && DropboxHelper.finishAuth(this, dropboxApi))
                || (module == 1 && DropboxHelper.isLinked(DropboxListActivity.this, UserSession.getInstance()
                        .getCurrentUserId()) && needRefresh)) {
            if (module == 0) {
                openFolderPicker();
                waitingAuth = false;
            } else {
                editLayout.setVisibility(View.VISIBLE);
                setListVisible(View.VISIBLE);
                loadDropboxPath(dropboxPath);
                waitingAuth = false;
                needRefresh = false;
            }
        }

        // On the first resume module is 0 and needRefresh is true, so this creates the adapter
        // before switchToDropbox calls setDocuments on it.
        if (module == 0 && needRefresh) {
            openPath(currentPath);
            needRefresh = false;
        } else if (module == 2 && needRefresh) {
            scanDirectory(sdcardDir);
            needRefresh = false;
        }

        switchToDropbox();
    }

    /**
     * Does the same as tapping the Dropbox tab: marks the tab, resets dropboxPath to "/" if module
     * is already 1, then shows either the link prompt or the reloaded folder.
     */
    public final void switchToDropbox() {

        docTab.setPressed(false);
        docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
        dropboxTab.setPressed(true);
        dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
        saveTab.setPressed(false);
        saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
        if (module == 1) {
            dropboxPath = "/";
        }
        SoftInputUtil.hideKeyboard(this);
        module = 1;
        questionLayout.setVisibility(View.GONE);
        if (!DropboxHelper.isLinked(DropboxListActivity.this, UserSession.getInstance().getCurrentUserId())) {
            titleView.setText(R.string.privatedoc_dropbox);
            setListVisible(View.GONE);
            editLayout.setVisibility(View.GONE);
            findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
        } else {
            setListVisible(View.VISIBLE);
            adapter.setDocuments(null);
            adapter.notifyDataSetChanged();
            loadDropboxPath(dropboxPath);
            holder.searchEdit.setText("");
        }
    }

    /**
     * VISIBLE shows the list and header and hides the link prompt; any other value, GONE in every
     * call here, does the opposite.
     */
    public final void setListVisible(int visibility) {
        if (visibility == View.VISIBLE) {
            noDropboxLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            headView.setVisibility(View.VISIBLE);
        } else {
            noDropboxLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            headView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the normal hint when the transfer log has active entries for the user, and hides it
     * when none are active and no copy is running. A pending entry then switches it to the failure
     * icon, which overrides both.
     */
    public final void updateOptionHint() {
        int size = TransferLogDao.listActiveByAuthority(userId, DropboxListActivity.this).size();

        if (size > 0) {
            holder.downloadHint.setBackgroundResource(R.drawable.icon_option_hint);
            holder.downloadHint.setVisibility(View.VISIBLE);
        }

        if (busyState == 0) {
            if (size == 0) {
                holder.downloadHint.setVisibility(View.GONE);
            }
        }

        if (TransferLogDao.hasPending(userId, DropboxListActivity.this)) {
            holder.downloadHint.setBackgroundResource(R.drawable.icon_fail_hint);
            holder.downloadHint.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Applies the module's name state in place: 1 sorts ascending, 2 sorts ascending and then
     * reverses. It sets the arrow and renders, and does nothing when the state is 0. At the
     * private root, sorting happens only when the first entry carries the My Document label, which
     * stays first; other roots render in scanner order.
     */
    public final void sortByName() {
        if (nameSortState[module] == 1) {
            if (module == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    // if contains a "my folder"
                    if (documents != null && documents.size() > 0
                            && documents.get(0).name.equals(getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData temp = documents.get(0);
                        // The sub-list is a view of documents, so sorting it reorders, in place,
                        // every entry after the first.
                        List<PrivateDocData> tempList = documents.subList(1, documents.size());
                        Collections.sort(tempList, new NameComparator());
                        tempList.add(0, temp);
                        documents = tempList;
                    }
                } else {
                    Collections.sort(documents, new NameComparator());
                }
                holder.nameSortLayout.setBackgroundResource(R.drawable.arrow_up);
                renderList(documents);
            } else if (module == 2) {
                Collections.sort(localItems, new NameComparator());
                holder.nameSortLayout.setBackgroundResource(R.drawable.arrow_up);
                renderList(localItems);
            } else {// dropbox
                Collections.sort(dropboxItems, new NameComparator());
                holder.nameSortLayout.setBackgroundResource(R.drawable.arrow_up);
                renderList(dropboxItems);
            }
        } else if (nameSortState[module] == 2) {
            if (module == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    // if contains a "my folder"
                    if (documents != null && documents.size() > 0
                            && documents.get(0).name.equals(getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData temp = documents.get(0);
                        List<PrivateDocData> tempList = documents.subList(1, documents.size());
                        Collections.sort(tempList, new NameComparator());
                        Collections.reverse(tempList);
                        tempList.add(0, temp);
                        documents = tempList;
                    }
                } else {
                    Collections.sort(documents, new NameComparator());
                    Collections.reverse(documents);
                }

                holder.nameSortLayout.setBackgroundResource(R.drawable.arrow_down);
                renderList(documents);
            } else if (module == 2) {
                Collections.sort(localItems, new NameComparator());
                Collections.reverse(localItems);
                holder.nameSortLayout.setBackgroundResource(R.drawable.arrow_down);
                renderList(localItems);
            } else {// dropbox
                Collections.sort(dropboxItems, new NameComparator());
                Collections.reverse(dropboxItems);
                holder.nameSortLayout.setBackgroundResource(R.drawable.arrow_down);
                renderList(dropboxItems);
            }
        }
    }

    /**
     * Works like sortByName but uses the date state and DateComparator, and renders before setting
     * the arrow.
     */
    public final void sortByDate() {
        if (dateSortState[module] == 1) {
            if (module == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    // if contains a "my folder"
                    if (documents != null && documents.size() > 0
                            && documents.get(0).name.equals(getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData temp = documents.get(0);
                        List<PrivateDocData> tempList = documents.subList(1, documents.size());
                        Collections.sort(tempList, new DateComparator());
                        tempList.add(0, temp);
                        documents = tempList;
                    }
                } else {
                    Collections.sort(documents, new DateComparator());
                }

                renderList(documents);
                holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_up);
            } else if (module == 2) {
                Collections.sort(localItems, new DateComparator());
                renderList(localItems);
                holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_up);
            } else {
                Collections.sort(dropboxItems, new DateComparator());
                renderList(dropboxItems);
                holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_up);
            }
        } else if (dateSortState[module] == 2) {
            if (module == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    // if contains a "my folder"
                    if (documents != null && documents.size() > 0
                            && documents.get(0).name.equals(getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData temp = documents.get(0);
                        List<PrivateDocData> tempList = documents.subList(1, documents.size());
                        Collections.sort(tempList, new DateComparator());
                        Collections.reverse(tempList);
                        tempList.add(0, temp);
                        documents = tempList;
                    }
                } else {
                    Collections.sort(documents, new DateComparator());
                    Collections.reverse(documents);
                }

                renderList(documents);
                holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_down);
            } else if (module == 2) {
                Collections.sort(localItems, new DateComparator());
                Collections.reverse(localItems);
                renderList(localItems);
                holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_down);
            } else {
                Collections.sort(dropboxItems, new DateComparator());
                Collections.reverse(dropboxItems);
                renderList(dropboxItems);
                holder.dateSortLayout.setBackgroundResource(R.drawable.arrow_down);
            }
        }
    }

    /**
     * Returning true consumes the long press, so no item click follows and nothing else happens.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }
}
