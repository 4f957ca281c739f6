/*
 * Presents three document sources in one list screen: the user's private document store under a
 * per-user root folder (module 0), a folder in the linked Dropbox account (module 1), and the
 * device's external storage (module 2). currentModule chooses which of currentFiles, dropboxFiles
 * or localFiles feeds the shared adapter, and also indexes the per-module name and date sort
 * states that every reload reapplies. Dropbox listing, search, folder creation and deletion run
 * through task objects whose callbacks post messages to messageHandler, which then updates the
 * views. Long-pressing an entry opens a module-specific menu whose listeners act on selectedDoc to
 * import, move, upload, download or delete it. Downloads and imports are gated by a free-tier
 * count limit. onCreate must run initViews before initState, and the first listing is drawn by
 * onResume because needRefresh starts true.
 */
package ws.cysano.im.ui.private_document;

import android.app.Activity;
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
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.data.ResultHolder;
import app.guide.GuideManager;
import app.telvivex.db.TransferLogDao;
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
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Private Document Main Page The user can view, add folder, copy files from
 * local folder, upload files to dropbox, sort documents, and so on...
 */
public class PrivateDocumentActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Set in initState to the storage base path plus the user id; many branches compare against it
     * to detect the top of the private store. It is static, so it is shared by every instance of
     * this activity.
     */
    public static String rootPath;
    /**
     * Entries of currentPath for module 0, as returned by PrivateDocScanner. Search results and
     * the root-level sorts replace this reference, so it is not always the scanner's own list.
     */
    public List<PrivateDocData> currentFiles;
    public String currentPath;

    /**
     * Dropbox folder currently listed, with "/" as the account root. Back navigation derives the
     * parent with File.getParent, so "/Work/Reports" goes to "/Work" and "/Work" goes to "/".
     */
    public String dropboxPath = "/";
    /**
     * Also used as the index into nameSortStates and dateSortStates, so it must stay within 0 to
     * 2.
     */
    public int currentModule = 0;         // 0: document list, 1: dropbox list, 2: sdcard list
    /**
     * Checked by every Dropbox task callback before it posts to messageHandler, so results that
     * arrive after onDestroy are dropped. initState sets it to false and onDestroy sets it to
     * true.
     */
    public static boolean destroyed; // activity is destroy?

    public HeaderHolder header;

    public RelativeLayout docTab;
    public RelativeLayout dropboxTab;
    public RelativeLayout saveTab;
    public EditText folderNameEdit;

    public ListView listView;
    public TextView titleText;
    public View headView;
    public RelativeLayout rightTitleLayout;
    public RelativeLayout questionLayout;
    /**
     * The long-press menu that is currently open. Each menu listener dismisses it first, before it
     * starts its action.
     */
    public AlertDialog operationDialog;

    /**
     * Shown while a Dropbox listing or a file import is running, and dismissed by messageHandler
     * when the matching message arrives.
     */
    public LoadingDialog loadingDialog28;
    public BroadcastReceiver receiver;

    /**
     * Refilled by updateNameLists from whichever list was loaded last, so it reflects the module
     * on screen. The create-folder dialog rejects a name that is already in it.
     */
    public ArrayList<String> folderNames = new ArrayList<String>();
    /**
     * importFilesInBackground refills this list from the My Document folder so that
     * PrivateDocUtils.uniqueName can avoid the titles already there.
     */
    public ArrayList<String> fileNames = new ArrayList<String>(); //names of the regular files (not folders) in the listed folder

    /**
     * Created on the first refreshList call and reused after that. The Dropbox tab handler calls
     * it without a null check, so a listing must have been drawn before that tab is tapped.
     */
    public DocumentAdapter2 adapter;
    public DropboxAPI<AndroidAuthSession> dropboxApi;

    /**
     * 0: unsorted 1: ascended 2: descended
     */
    public int[] nameSortStates = {1, 1, 1};
    /**
     * Same 0/1/2 encoding as nameSortStates, one slot per module. Each module starts with names
     * ascending and dates unsorted. Clicking either sort button resets the other button's slot to
     * 0, so after a click at most one of the two is active for that module.
     */
    public int[] dateSortStates = {0, 0, 0};

    /**
     * Set by showFolderMenu, showSdFileMenu and showDropboxFileMenu on a long press. The menu
     * listeners, openFolderPicker and importFilesInBackground all read it, so it must be set
     * before any menu action runs.
     */
    public PrivateDocData selectedDoc;
    /**
     * Set before launching child screens that may change the data. onResume reloads the current
     * module while it is true and then clears it. Its initial true value is what makes the first
     * onResume draw the root listing.
     */
    public boolean needRefresh = true;
    /**
     * Marks a Dropbox sign-in that has been started. onResume calls DropboxHelper.finishAuth only
     * while this flag is true.
     */
    public boolean dropboxAuthPending = false;
    public RelativeLayout noDropboxLayout;
    public RelativeLayout dropboxStartLayout;
    public List<PrivateDocData> dropboxFiles = new ArrayList<PrivateDocData>();
    /**
     * Set when sign-in starts from the start layout. The next folder-list message clears it and
     * restores the list and header views.
     */
    public boolean dropboxLoading = false;
    public int userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.document);
        // initViews has to run first, because initState writes to header and calls updateHintIcon,
        // which uses the header views.
        initViews();
        initState();
        // userId is only available after initState has run, so this call must come after it.
        createUserDirs(userId);
        registerUpdateReceiver();
        // No listing is drawn here. onResume, which follows onCreate, loads the root folder
        // because needRefresh starts true.
        dropboxApi = DropboxHelper.createApi(this);
    }

    /**
     * Listens for two broadcasts. A transfer update refreshes the transfer hint icon. A PIN result
     * whose "input_correct" extra is false, or is missing, closes the screen. onDestroy
     * unregisters the receiver.
     */
    public final void registerUpdateReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action_privatedoc_updownload_msg"
                        .equals(intent.getAction())) {
                    updateHintIcon();   //update download manage hint icon
                } else if ("ws.cysano.im.model.constant.ACTION_PIN"
                        .equals(intent.getAction())) {
                    boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
                    if (!inputCorrect) {
                        finish();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("action_privatedoc_updownload_msg");
        filter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(receiver, filter);
    }

    /**
     * Scans the folder with PrivateDocScanner and stores it as currentPath. The root and My
     * Document get fixed titles, and any other folder shows its own name. The method then
     * refreshes the name lists and reapplies this module's sort states before drawing.
     */
    public final void showCurrentFolder(String path) {
        File folder = new File(path);
        PrivateDocScanner docScanner = new PrivateDocScanner(this, path);
        currentPath = path;
        currentFiles = docScanner.listDocuments();  //get all files under folder
        if (currentPath.equals(rootPath)) {
            titleText.setText(R.string.privatedoc_title);
        } else if (currentPath.equals(rootPath + "/My Document")) {
            titleText.setText(R.string.privatedoc_my_folder);
        } else {
            titleText.setText(folder.getName());
        }
        updateNameLists(currentFiles);
        SoftInputUtil.hideKeyboard(this);

        // The date sort is applied first. If the name state is 0 the list is still pushed to the
        // adapter below, so an unsorted or date-sorted folder is drawn. A non-zero name state lets
        // sortByName do the drawing.
        if (dateSortStates[currentModule] == 0) {
            header.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            sortByDate();
        }
        if (nameSortStates[currentModule] == 0) {
            header.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            refreshList(currentFiles);
        } else {
            sortByName();
        }
    }

    /**
     * Creates the user's My Document and temp folders when they are missing. mkdirs also creates
     * any missing parent folders, and its result is not checked.
     */
    public void createUserDirs(int userId) {
        String docPath = StoragePaths.basePath + (String.valueOf(userId)) + "/My Document";
        File docDir = new File(docPath);
        if (!docDir.exists()) {
            docDir.mkdirs();
        }
        File tempDir = new File(StoragePaths.basePath + "/" + (String.valueOf(userId)) + "/temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    public List<PrivateDocData> localFiles = new ArrayList<PrivateDocData>();

    /**
     * Converts a storage listing into PrivateDocData for module 2 and reuses fields to do it.
     * remark holds the absolute path and thumbPath holds the formatted modification time used as
     * the date sort key. For a file, docId holds its length in bytes and mimeType holds its
     * extension. A null array, as listFiles returns for an unreadable folder, leaves localFiles
     * empty.
     */
    public final void loadFiles(File[] files) {
        localFiles.clear();
        if (files != null) {
            for (File file : files) {
                PrivateDocData data = new PrivateDocData();
                if (file.isDirectory()) {
                    data.name = file.getName();
                    data.remark = file.getAbsolutePath();
                    data.mimeType = "folder";
                    String lastModifyTime = DateUtil.formatDate(new Date(file.lastModified()));
                    // DateComparator compares this text case-insensitively, so the date order
                    // follows the character layout of DateUtil.formatDate's output.
                    data.thumbPath = lastModifyTime; // use this as a sort key for date order
                } else {
                    data.name = file.getName();
                    data.remark = file.getAbsolutePath();
                    if (data.name.contains(".")) {
                        // The extension keeps its dot and is taken from the last one: "report.pdf"
                        // gives ".pdf" and "archive.tar.gz" gives ".gz". A name without a dot gets
                        // "" and is never taken for a folder.
                        data.mimeType = data.name.substring(data.name.lastIndexOf("."), data.name.length());
                    } else {
                        data.mimeType = "";
                    }
                    data.docId = file.length();
                    if (file.exists()) {
                        String lastModifyTime = DateUtil.formatDate(new Date(file.lastModified()));
                        data.thumbPath = lastModifyTime; // use this as a sort key for date order
                    }
                }
                localFiles.add(data);
            }
        }
        // Refilling the name lists here keeps the storage tab's duplicate-folder check in step
        // with the listing just loaded.
        updateNameLists(localFiles);
    }

    /**
     * Returns the number of ".manifest" files counted under rootPath minus those counted under the
     * temp folder. The free-tier checks add the active downloads and 1 to it and allow the action
     * only up to 5. For example, 3 files plus 1 download plus 1 gives 5, which is allowed, while 4
     * files give 6, which opens the premium guide.
     */
    public final int countNewFiles() {
        File myDocFolder = new File(rootPath);
        File tempFolder = new File(StoragePaths.basePath + String.valueOf(userId) + "/temp");
        return FileUtils.countFiles(myDocFolder, ".manifest") - FileUtils.countFiles(tempFolder, ".manifest");
    }

    /**
     * Initialize some variable data
     */
    public final void initState() {
        destroyed = false;
        userId = UserSession.getInstance().getCurrentUserId();
        rootPath = StoragePaths.basePath + (String.valueOf(userId));
        currentPath = rootPath;
        header.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        // Needs header, which initViews creates.
        updateHintIcon();
    }

    /**
     * Get SDcard item which in the module of saving
     */
    public final void showSdcardRoot() {
        // The Save tab's first view. Its title becomes the storage title and its back button is
        // hidden only when this path equals KexinApp.cacheRootDir, because showLocalPath checks
        // that match.
        File path = Environment.getExternalStorageDirectory();
        showLocalPath(path);
    }

    /**
     * Set views and listeners
     */
    public final void initViews() {
        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        TextView rightText = (TextView) findViewById(R.id.common_title_right_tv);
        rightText.setText(getString(R.string.ncontact_edit));

        questionLayout = (RelativeLayout) findViewById(R.id.common_title_right_question_rl);
        titleText = (TextView) findViewById(R.id.common_title_tv);

        listView = (ListView) findViewById(R.id.document_listview);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        headView = findViewById(R.id.document_headview);
        header = new HeaderHolder(headView);

        docTab = (RelativeLayout) findViewById(R.id.document_bottom_doc_relativelayout);
        dropboxTab = (RelativeLayout) findViewById(R.id.document_bottom_dropbox_relativelayout);
        saveTab = (RelativeLayout) findViewById(R.id.document_bottom_save_relativelayout);
        docTab.setOnClickListener(this);
        // The Doc tab starts highlighted because currentModule starts at 0.
        docTab.setPressed(true);
        docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
        dropboxTab.setOnClickListener(this);
        saveTab.setOnClickListener(this);

        noDropboxLayout = (RelativeLayout) findViewById(R.id.no_dropbox_authen);
        dropboxStartLayout = (RelativeLayout) findViewById(R.id.dropbox_start_authen_layout);
        dropboxStartLayout.setOnClickListener(this);
        loadingDialog28 = new LoadingDialog(this);
        DotLockHelper.checkAndLaunch(this, 255, 8);
    }


    /**
     * Menu for a file on the storage tab, with items in the order of R.array.sdfile_operate. Item
     * 0 imports the file into My Document, subject to the free-tier limit. Item 1 asks for
     * confirmation, deletes the file and reloads sdcardDir.
     */
    public DialogInterface.OnClickListener sdFileMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case 0:
                    operationDialog.dismiss();
                    TransferManager tm = TransferManager.getInstance();
                    // && binds tighter than ||, so the import is allowed when a premium trial is
                    // active and unexpired, or when the count is within the free limit, or when
                    // premium has been purchased.
                    if (PremiumFeatures.isPremiumInUse() && !PremiumFeatures.isTrialExpired() ||
                            countNewFiles() + tm.getDownloadCount() + 1 <= 5 ||
                            PremiumFeatures.isPremiumPurchased()) {
                        importFilesInBackground();
                    } else {
                        GuideManager.openPremiumGuide("B5", PrivateDocumentActivity.this);
                    }
                    break;
                case 1:
                    operationDialog.dismiss();
                    MessageDialog md = new MessageDialog(PrivateDocumentActivity.this);
                    md.setTitle(R.string.privatedoc_single_deletefile_title);
                    md.setMessage(R.string.privatedoc_delete_file);
                    md.setPositiveButton(R.string.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!ClickDebounce.isFastDoubleClick()) {
                                // remark holds the absolute path written by loadFiles. Reloading
                                // sdcardDir afterwards drops the deleted entry from the list.
                                FileUtils.deleteFile(new File(selectedDoc.remark));
                                showLocalPath(sdcardDir);
                            }
                        }
                    });
                    md.show();

                    break;
            }

        }
    };

    /**
     * Long-press handler for module 0. Folders get the folder menu, except the My Document folder,
     * which gets none. Files get the local-file menu. The method returns true in every case.
     */
    public final boolean showFolderMenu(int i) {
        ResultHolder holder = (ResultHolder) adapter.getItem(i);
        PrivateDocData doc = (PrivateDocData) holder.payload;
        selectedDoc = doc;
        // Folders are recognised only by the literal mimeType "folder", compared
        // case-insensitively, which the scanner and loadFiles both set.
        if (doc.mimeType.equalsIgnoreCase("folder")) {// the "My Document" folder has no menu
            if (!doc.remark.equals(rootPath + "/My Document")) {
                String[] items = getResources().getStringArray(R.array.docfolder_operate);
                operationDialog = new AlertDialog.Builder(this).setTitle(doc.name)
                        .setItems(items, folderMenuListener)
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        } else {
            String[] items = getResources().getStringArray(R.array.docfile_operate);
            operationDialog = new AlertDialog.Builder(this).setTitle(doc.name)
                    .setItems(items, localFileMenuListener)
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        return true;
    }

    /**
     * Storage folders have no menu, so the method returns false for them. onItemLongClick ignores
     * the return value.
     */
    public final boolean showSdFileMenu(int i) {
        ResultHolder holder = (ResultHolder) adapter.getItem(i);
        PrivateDocData doc = (PrivateDocData) holder.payload;
        selectedDoc = doc;
        if (doc.mimeType.equalsIgnoreCase("folder")) {
            return false;
        } else {
            String[] items = getResources().getStringArray(R.array.sdfile_operate);
            operationDialog = new AlertDialog.Builder(this).setTitle(doc.name)
                    .setItems(items, sdFileMenuListener)
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        }
    }

    /**
     * Works the same way for the Dropbox list, with folders getting no menu. The chosen entry's
     * remark holds the remote path and docId and fileKey are passed on to the download.
     */
    public final boolean showDropboxFileMenu(int position) {
        ResultHolder holder = (ResultHolder) adapter.getItem(position);
        PrivateDocData doc = (PrivateDocData) holder.payload;
        selectedDoc = doc;
        if (doc.mimeType.equalsIgnoreCase("folder")) {
            return false;
        } else {
            String[] items = getResources().getStringArray(R.array.dropboxfile_operate);
            operationDialog = new AlertDialog.Builder(this).setTitle(doc.name)
                    .setItems(items, dropboxFileMenuListener)
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        }
    }

    /**
     * Folder menu for module 0. Item 0 confirms, then clears the folder through
     * PrivateDocScanner.clearRoot and reloads the current folder. Item 1 opens
     * PrivateDocFolderActivity with operation 4 for this folder, and needRefresh makes onResume
     * reload when that screen closes.
     */
    public DialogInterface.OnClickListener folderMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case 0:
                    operationDialog.dismiss();
                    MessageDialog md = new MessageDialog(
                            PrivateDocumentActivity.this);
                    md.setTitle(R.string.privatedoc_single_deletefolder_title);
                    md.setMessage(R.string.privatedoc_delete_folder);
                    md.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ClickDebounce.isFastDoubleClick()) {
                                PrivateDocScanner ln = new PrivateDocScanner(PrivateDocumentActivity.this, selectedDoc.remark);
                                ln.clearRoot();
                                showCurrentFolder(currentPath);
                            }
                        }
                    });
                    md.show();
                    break;
                case 1:
                    operationDialog.dismiss();
                    {
                        ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                        datas.add(selectedDoc);
                        needRefresh = true;
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("openModule", 0);
                        bundle.putInt("operation", 4);
                        bundle.putParcelableArrayList("datas", datas);
                        intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
                        intent.putExtra("dropboxtype", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    break;

            }

        }
    };

    /**
     * Local-file menu for module 0. Item 0 sends operation 4 to PrivateDocFolderActivity with
     * request code 1, so onActivityResult reloads the folder. Item 1 uploads to Dropbox. Item 2
     * sends operation 1 with openModule 2. Item 3 confirms and deletes the document through
     * PrivateDocFile.
     */
    public DialogInterface.OnClickListener localFileMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            switch (which) {
                case 0:
                    operationDialog.dismiss();
                    ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                    datas.add(selectedDoc);
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 4);
                    bundle.putParcelableArrayList("datas", datas);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                    break;
                case 1:
                    operationDialog.dismiss();
                    // When the account is not linked, sign-in starts and dropboxAuthPending is
                    // set. onResume then sees module 0, finishes the sign-in and opens the folder
                    // picker, which completes this upload request.
                    if (DropboxHelper.isLinked(PrivateDocumentActivity.this, UserSession.getInstance().getCurrentUserId())) {
                        openFolderPicker();
                    } else {
                        DropboxHelper.startAuth(PrivateDocumentActivity.this, dropboxApi, UserSession.getInstance().getCurrentUserId());
                        dropboxAuthPending = true;
                    }
                    break;
                case 2:
                    operationDialog.dismiss();
                    ArrayList<PrivateDocData> dataList = new ArrayList<PrivateDocData>();
                    dataList.add(selectedDoc);
                    needRefresh = true;
                    Bundle fileBundle = new Bundle();
                    fileBundle.putInt("openModule", 2); // 2 represent SD card module
                    fileBundle.putInt("operation", 1);
                    fileBundle.putParcelableArrayList("datas", dataList);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(fileBundle);
                    startActivity(intent);
                    break;
                case 3:
                    operationDialog.dismiss();
                    MessageDialog md = new MessageDialog(PrivateDocumentActivity.this);
                    md.setTitle(R.string.privatedoc_single_deletefile_title);
                    md.setMessage(R.string.privatedoc_delete_file);
                    md.setPositiveButton(R.string.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!ClickDebounce.isFastDoubleClick()) {
                                PrivateDocFile docFile = new PrivateDocFile(PrivateDocumentActivity.this, selectedDoc.remark);
                                docFile.delete();
                                showCurrentFolder(currentPath);
                            }
                        }
                    });
                    md.show();

                    break;
            }

        }
    };

    /**
     * Dropbox-file menu. Item 0 downloads the file into a temp folder, subject to the free-tier
     * limit. Item 1 confirms and deletes the remote file, then redraws the folder from the entry
     * that the delete task returns.
     */
    public DialogInterface.OnClickListener dropboxFileMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case 0:
                    operationDialog.dismiss();
                    TransferManager tm = TransferManager.getInstance();
                    if (PremiumFeatures.isPremiumInUse() && !PremiumFeatures.isTrialExpired() ||
                            countNewFiles() + tm.getDownloadCount() + 1 <= 5 ||
                            PremiumFeatures.isPremiumPurchased()) {
                        // The current time in milliseconds gives each download its own temp
                        // subfolder, so two downloads of the same name do not share a folder.
                        String localSubFolder = String.valueOf(System.currentTimeMillis());
                        String tempPath = StoragePaths.basePath + String.valueOf(userId) + "/temp/" + localSubFolder;
                        // Records the document before the transfer starts, and the id it returns
                        // is handed to DownloadTask with the remote path, fileKey and the entry's
                        // docId.
                        int docId = PrivateDocUtils.insertDocument(selectedDoc.remark, tempPath, true, selectedDoc.docId,
                                selectedDoc.fileKey, "0");
                        tm.addDownloadTask(new DownloadTask(dropboxApi, selectedDoc.remark, selectedDoc.fileKey, docId, selectedDoc.docId, tempPath, null));
                        Intent intent = new Intent(PrivateDocumentActivity.this, DownloadUploadInfoActivity.class);
                        intent.putExtra("isDownload", true);
                        intent.putExtra("dropboxtype", 0);
                        startActivity(intent);
                    } else {
                        GuideManager.openPremiumGuide("B5", PrivateDocumentActivity.this);
                    }
                    break;
                case 1:
                    operationDialog.dismiss();
                    MessageDialog md = new MessageDialog(PrivateDocumentActivity.this);
                    md.setTitle(R.string.privatedoc_single_deletefile_title);
                    md.setMessage(R.string.privatedoc_delete_file);
                    md.setPositiveButton(R.string.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!ClickDebounce.isFastDoubleClick()) {
                                ArrayList<String> paths = new ArrayList<String>();
                                paths.add(selectedDoc.remark);
                                // The delete result is posted as a folder-list message tagged
                                // MESSAGE_FOLDER_REFRESH, so handleDropboxResult redraws
                                // dropboxFiles with the current sort.
                                new DeleteFilesTask(new DropboxHelper.FolderInfoCallback() {

                                    @Override
                                    public void onResult(DropboxAPI.Entry result) {
                                        if (!destroyed) {
                                            Message message = messageHandler
                                                    .obtainMessage(MESSAGE_FOLDER_LIST_DONE);
                                            message.obj = result;
                                            message.arg1 = MESSAGE_FOLDER_REFRESH;
                                            messageHandler.sendMessage(message);
                                        }
                                    }
                                }, dropboxApi, dropboxPath).execute(paths);
                            }
                        }
                    });
                    md.show();
                    break;
            }

        }
    };

    /**
     * Splits entry names into folderNames and fileNames by mimeType. Both lists are cleared first,
     * so a null or empty input leaves them empty.
     */
    public final void updateNameLists(List<PrivateDocData> files) {
        folderNames.clear();
        fileNames.clear();
        if (files != null && files.size() > 0) {
            for (PrivateDocData doc : files) {
                if (doc.mimeType.equalsIgnoreCase("folder")) {
                    folderNames.add(doc.name);
                } else {
                    fileNames.add(doc.name);
                }
            }
        }
    }

    /**
     * Reuses the adapter after its first creation and reattaches it on every call. It then sets
     * the Edit and help icons: Dropbox shows Edit only for a non-empty list. The private root
     * shows the help icon instead of Edit when it holds exactly one entry. Other private folders
     * show Edit only when non-empty. Module 2 is not touched here, because its tab handler hides
     * Edit.
     */
    public final void refreshList(List<PrivateDocData> docFiles) {
        if (adapter == null) {
            adapter = new DocumentAdapter2(this, docFiles);
        } else {
            adapter.setDocuments(docFiles);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        header.searchEdit.requestFocus();
        if (currentModule == 1) {
            if (docFiles.size() == 0) {
                rightTitleLayout.setVisibility(View.GONE);
            } else {
                rightTitleLayout.setVisibility(View.VISIBLE);
            }
        } else if (currentModule == 0) {
            if (currentPath.equals(rootPath)) {
                if (docFiles != null && docFiles.size() == 1) {
                    rightTitleLayout.setVisibility(View.GONE);
                    questionLayout.setVisibility(View.VISIBLE);
                } else {
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    questionLayout.setVisibility(View.GONE);
                }
            } else {
                if (docFiles.size() == 0) {
                    rightTitleLayout.setVisibility(View.GONE);
                    questionLayout.setVisibility(View.GONE);
                } else {
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    questionLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the entries of a Dropbox folder, keeping the current sort order
     */
    public final void handleDropboxResult(DropboxAPI.Entry entry, int requestType) {
        dropboxFiles.clear();
        DropboxHelper.convertEntry(entry, dropboxFiles);
        updateNameLists(dropboxFiles);
        if (dateSortStates[currentModule] == 2) {
            Collections.sort(dropboxFiles, new DateComparator());
            Collections.reverse(dropboxFiles);
            header.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
        } else if (dateSortStates[currentModule] == 1) {
            Collections.sort(dropboxFiles, new DateComparator());
            header.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
        } else {
            header.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        }
        if (nameSortStates[currentModule] == 0) {
            header.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            refreshList(dropboxFiles);
        } else {
            sortByName();
        }
    }

    /**
     * Binds the header's add, sort, transfer, cancel and search views, and sends every click to
     * the activity's onClick. The search watcher switches between filtering and plain listing
     * according to whether the trimmed text is empty.
     */
    public class HeaderHolder {
        public EditText searchEdit;
        public ImageView addImage;
        public RelativeLayout nameSortButton;
        public RelativeLayout dateSortButton;
        public ImageView downloadImage;
        public ImageView downloadHint;
        public ImageView cancelButton;

        public HeaderHolder(View v) {
            addImage = (ImageView) v.findViewById(R.id.document_head_add_img);
            addImage.setOnClickListener(PrivateDocumentActivity.this);
            nameSortButton = (RelativeLayout) v.findViewById(R.id.document_head_add_name_relativelayout);
            dateSortButton = (RelativeLayout) v.findViewById(R.id.document_head_add_date_relativelayout);
            nameSortButton.setOnClickListener(PrivateDocumentActivity.this);
            dateSortButton.setOnClickListener(PrivateDocumentActivity.this);
            downloadImage = (ImageView) v.findViewById(R.id.document_head_xiazai_img);
            downloadImage.setOnClickListener(PrivateDocumentActivity.this);
            downloadHint = (ImageView) v.findViewById(R.id.document_head_xiazai_hint);
            cancelButton = (ImageView) v.findViewById(R.id.document_head_cancel_btn);
            cancelButton.setOnClickListener(PrivateDocumentActivity.this);
            searchEdit = (EditText) v.findViewById(R.id.document_head_search_edittext);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String keyword = s.toString().trim();
                    if (keyword.length() == 0) {
                        cancelButton.setVisibility(View.GONE);
                        // An empty keyword reloads the module's normal listing. Because the tab
                        // handlers clear this box with setText(""), they trigger this reload as
                        // well.
                        if (currentModule == 0) {
                            showCurrentFolder(currentPath);
                        } else if (currentModule == 2) {
                            showLocalPath(sdcardDir);
                        } else if (currentModule == 1) {
                            showDropboxPath(dropboxPath);
                        }
                    } else {
                        cancelButton.setVisibility(View.VISIBLE);
                        if (currentModule == 0) {
                            // Private-store search goes through PrivateDocScanner.search, and its
                            // results are drawn as returned, without the sort states.
                            PrivateDocScanner docScanner = new PrivateDocScanner(PrivateDocumentActivity.this, currentPath);
                            currentFiles = docScanner.search(keyword);
                            refreshList(currentFiles);
                        } else if (currentModule == 2) {
                            // Filters only the current storage folder, without recursion, and the
                            // match is case-sensitive. Unlike showLocalPath, this filter does not
                            // skip names that start with a dot.
                            File[] files = sdcardDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    return filename.contains(keyword);
                                }
                            });
                            loadFiles(files);
                            refreshList(localFiles);
                        } else {
                            // The Dropbox search result comes back through
                            // MESSAGE_FILE_SEARCH_DONE. A null result leaves the list as it was.
                            SearchFilesTask searchTask = new SearchFilesTask(new DropboxHelper.SearchCallback() {
                                @Override
                                public void onResult(List<DropboxAPI.Entry> result) {
                                    if (!destroyed) {
                                        Message message = messageHandler.obtainMessage(MESSAGE_FILE_SEARCH_DONE);
                                        message.obj = result;
                                        message.arg1 = MESSAGE_FOLDER_REFRESH;
                                        messageHandler.sendMessage(message);
                                    }
                                }
                            }, dropboxApi, dropboxPath);
                            searchTask.execute(keyword);
                        }
                    }
                }
            });
        }
    }

    // Comparator for sorting by creation time or modification time
    public class DateComparator implements Comparator<PrivateDocData> {
        public DateComparator() {
        }

        @Override
        public int compare(PrivateDocData obj1, PrivateDocData obj2) {
            if (obj1.thumbPath == null) {
                return -1;
            }

            return obj1.thumbPath.compareToIgnoreCase(obj2.thumbPath);
        }
    }

    // Comparator for sorting by names
    public class NameComparator implements Comparator<PrivateDocData> {
        /**
         * Orders entries by name, ignoring case, so "apple" sorts before "Banana".
         */
        public NameComparator() {
        }

        @Override
        public int compare(PrivateDocData obj1, PrivateDocData obj2) {

            return obj1.name.compareToIgnoreCase(obj2.name);
        }
    }

    /**
     * According to name, date order in the namesort date button sort ways
     */
    public final void sortByName() {

        if (nameSortStates[currentModule] == 1) {
            if (currentModule == 0) {
                List<PrivateDocData> preCurrentFiles = currentFiles;
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (preCurrentFiles != null && preCurrentFiles.size() > 0) {
                        if (currentFiles.get(0).name
                                .equals(getString(R.string.privatedoc_my_folder))) {
                            int firstIndex = 0;
                            PrivateDocData firstFolder = currentFiles
                                    .get(firstIndex);
                            // Sorting the subList view reorders the backing list from index 1 on.
                            // After the insert, the view itself starts with the pinned entry and
                            // becomes the new currentFiles.
                            List<PrivateDocData> subList = currentFiles.subList(firstIndex + 1, currentFiles.size());
                            Collections.sort(subList, new NameComparator());
                            subList.add(firstIndex, firstFolder);
                            currentFiles = subList;
                        }
                    }
                } else {
                    Collections.sort(currentFiles, new NameComparator());
                }
                header.nameSortButton.setBackgroundResource(R.drawable.arrow_up);
                refreshList(currentFiles);
            } else if (currentModule == 2) {
                Collections.sort(localFiles, new NameComparator());
                header.nameSortButton.setBackgroundResource(R.drawable.arrow_up);
                refreshList(localFiles);
            } else {
                Collections.sort(dropboxFiles, new NameComparator());
                header.nameSortButton.setBackgroundResource(R.drawable.arrow_up);
                refreshList(dropboxFiles);
            }
        } else if (nameSortStates[currentModule] == 2) {
            if (currentModule == 0) {
                List<PrivateDocData> preCurrentFiles = currentFiles;
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (preCurrentFiles != null && preCurrentFiles.size() > 0) {
                        if (currentFiles.get(0).name
                                .equals(getString(R.string.privatedoc_my_folder))) {
                            int firstIndex = 0;
                            PrivateDocData firstFolder = currentFiles
                                    .get(firstIndex);
                            List<PrivateDocData> subList = currentFiles
                                    .subList(firstIndex + 1, currentFiles.size());
                            Collections.sort(subList, new NameComparator());
                            // Reversing a sorted list also reverses the order of names that
                            // compare equal ignoring case.
                            Collections.reverse(subList);
                            subList.add(firstIndex, firstFolder);
                            currentFiles = subList;
                        }
                    }
                } else {
                    Collections.sort(currentFiles, new NameComparator());
                    Collections.reverse(currentFiles);
                }
                header.nameSortButton.setBackgroundResource(R.drawable.arrow_down);
                refreshList(currentFiles);
            } else if (currentModule == 2) {
                Collections.sort(localFiles, new NameComparator());
                Collections.reverse(localFiles);
                header.nameSortButton.setBackgroundResource(R.drawable.arrow_down);
                refreshList(localFiles);
            } else {
                Collections.sort(dropboxFiles, new NameComparator());
                Collections.reverse(dropboxFiles);
                header.nameSortButton.setBackgroundResource(R.drawable.arrow_down);
                refreshList(dropboxFiles);
            }
        }
    }

    /**
     * According to name, date order in the datesort date button sort ways
     */
    public final void sortByDate() {
        if (dateSortStates[currentModule] == 1) {
            if (currentModule == 0) {
                List<PrivateDocData> preCurrentFiles = currentFiles;
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (preCurrentFiles != null && preCurrentFiles.size() > 0) {
                        if (currentFiles.get(0).name
                                .equals(getString(R.string.privatedoc_my_folder))) {
                            int firstIndex = 0;
                            PrivateDocData firstFolder = currentFiles
                                    .get(firstIndex);
                            List<PrivateDocData> subList = currentFiles
                                    .subList(firstIndex + 1, currentFiles.size());
                            Collections.sort(subList, new DateComparator());
                            subList.add(firstIndex, firstFolder);
                            currentFiles = subList;
                        }
                    }
                } else {
                    Collections.sort(currentFiles, new DateComparator());
                }
                refreshList(currentFiles);
                header.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
            } else if (currentModule == 2) {
                Collections.sort(localFiles, new DateComparator());
                refreshList(localFiles);
                header.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
            } else {
                Collections.sort(dropboxFiles, new DateComparator());
                refreshList(dropboxFiles);
                header.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
            }
        } else if (dateSortStates[currentModule] == 2) {
            if (currentModule == 0) {
                List<PrivateDocData> preCurrentFiles = currentFiles;
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (preCurrentFiles != null && preCurrentFiles.size() > 0) {
                        if (currentFiles.get(0).name
                                .equals(getString(R.string.privatedoc_my_folder))) {
                            int firstIndex = 0;
                            PrivateDocData firstFolder = currentFiles
                                    .get(firstIndex);
                            List<PrivateDocData> subList = currentFiles.subList(firstIndex + 1, currentFiles.size());
                            Collections.sort(subList, new DateComparator());
                            Collections.reverse(subList);
                            subList.add(firstIndex, firstFolder);
                            currentFiles = subList;
                        }
                    }
                } else {
                    Collections.sort(currentFiles, new DateComparator());
                    Collections.reverse(currentFiles);
                }
                refreshList(currentFiles);
                header.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
            } else if (currentModule == 2) {
                Collections.sort(localFiles, new DateComparator());
                Collections.reverse(localFiles);
                refreshList(localFiles);
                header.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
            } else {
                Collections.sort(dropboxFiles, new DateComparator());
                Collections.reverse(dropboxFiles);
                refreshList(dropboxFiles);
                header.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are dropped for every button that this handler serves.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.common_title_back_rl:
                // Back closes the screen at each module's top level, which is the private root,
                // the storage root that equals KexinApp.cacheRootDir, or Dropbox "/". Otherwise it
                // shows the parent folder.
                if (currentModule == 0) {
                    if (currentPath.equalsIgnoreCase(rootPath)) {
                        finish();
                    } else {
                        showCurrentFolder((new File(currentPath)).getParent());
                    }
                } else if (currentModule == 2) {
                    if (sdcardDir.getPath().equals(KexinApp.cacheRootDir)) {
                        finish();
                    } else {
                        showLocalPath(sdcardDir.getParentFile());
                    }
                } else if (currentModule == 1) {
                    if ("/".equals(dropboxPath)) {
                        finish();
                    } else {
                        showDropboxPath((new File(dropboxPath)).getParent());
                    }
                }
                break;
            case R.id.common_title_right_question_rl:
                Intent modeIntent = new Intent();
                modeIntent.setClass(PrivateDocumentActivity.this, PrivateDocIntroductionActivity.class);
                startActivity(modeIntent);
                break;
            case R.id.common_title_right_tv_rl:
                // Opens the multi-select screen with every listed entry. For module 0 it uses
                // request code 0, so a RESULT_OK there closes this screen. The Dropbox variant
                // does not wait for a result and relies on needRefresh.
                if (currentModule == 0 && currentFiles.size() > 0) {
                    ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                    datas.addAll(currentFiles);
                    needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putString("title", titleText.getText().toString());
                    bundle.putParcelableArrayList("datas", datas);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocCheckListActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                } else if (currentModule == 1 && dropboxFiles.size() > 0) {
                    ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                    datas.addAll(dropboxFiles);
                    needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 1);
                    bundle.putString("title", titleText.getText().toString());
                    bundle.putParcelableArrayList("datas", datas);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocCheckListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;

            case R.id.document_bottom_doc_relativelayout:
                docTab.setPressed(true);
                docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                dropboxTab.setPressed(false);
                dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                saveTab.setPressed(false);
                saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                // Tapping the Doc tab while already on it returns to the root. Coming from another
                // tab keeps the last private folder.
                if (currentModule == 0) {
                    currentPath = rootPath;
                }

                currentModule = 0;
                SoftInputUtil.hideKeyboard(this);
                rightTitleLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
                setAuthViewVisible(View.VISIBLE);

                showCurrentFolder(currentPath);
                header.searchEdit.setText("");
                break;

            case R.id.document_bottom_dropbox_relativelayout:
                docTab.setPressed(false);
                docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                dropboxTab.setPressed(true);
                dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                saveTab.setPressed(false);
                saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                // Tapping the Dropbox tab again resets to the account root, and coming from
                // another tab keeps the last Dropbox folder.
                if (currentModule == 1) {
                    dropboxPath = "/";
                }

                SoftInputUtil.hideKeyboard(this);
                currentModule = 1;
                questionLayout.setVisibility(View.GONE);
                if (DropboxHelper.isLinked(this, UserSession.getInstance().getCurrentUserId())) {
                    setAuthViewVisible(View.VISIBLE);
                    // Clearing the adapter first keeps the previous tab's entries from showing
                    // while the Dropbox listing loads.
                    adapter.setDocuments(null);
                    adapter.notifyDataSetChanged();
                    showDropboxPath(dropboxPath);
                    header.searchEdit.setText("");
                } else {
                    titleText.setText(R.string.privatedoc_dropbox);
                    setAuthViewVisible(View.GONE);
                    rightTitleLayout.setVisibility(View.GONE);
                    findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
                }
                break;

            case R.id.dropbox_start_authen_layout:
                // onResume completes this sign-in. dropboxLoading stays set until the first
                // folder-list message restores the list views.
                DropboxHelper.startAuth(PrivateDocumentActivity.this, dropboxApi, UserSession.getInstance().getCurrentUserId());
                dropboxAuthPending = true;
                dropboxLoading = true;
                break;

            case R.id.document_bottom_save_relativelayout:
                docTab.setPressed(false);
                docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                dropboxTab.setPressed(false);
                dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                saveTab.setPressed(true);
                saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                // A repeat tap on the Save tab clears sdcardDir, so the storage root is shown
                // again instead of the last folder.
                if (currentModule == 2) {
                    sdcardDir = null;
                }
                currentModule = 2;

                rightTitleLayout.setVisibility(View.GONE);
                findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);

                questionLayout.setVisibility(View.GONE);
                SoftInputUtil.hideKeyboard(this);
                setAuthViewVisible(View.VISIBLE);

                if (sdcardDir == null) {
                    showSdcardRoot();
                } else {
                    showLocalPath(sdcardDir);
                }

                header.searchEdit.setText("");
                break;

            case R.id.document_head_add_img:
                showCreateFolderDialog();
                break;
            case R.id.document_head_xiazai_img:
                Intent intent = new Intent(PrivateDocumentActivity.this, DownloadUploadInfoActivity.class);
                intent.putExtra("isDownload", true);
                intent.putExtra("dropboxtype", 0);
                startActivity(intent);
                break;
            case R.id.document_head_add_name_relativelayout:
                // Name sorting toggles between descending and ascending, and an unsorted state
                // also goes to descending. Starting from the default 1, one click gives 2, which
                // is descending, and a second click gives 1, which is ascending. The date state is
                // reset so only names drive the order.
                if (nameSortStates[currentModule] == 1 || nameSortStates[currentModule] == 0) {
                    nameSortStates[currentModule] = 2;
                } else {
                    nameSortStates[currentModule] = 1;
                }
                dateSortStates[currentModule] = 0;
                header.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
                sortByName();
                break;
            case R.id.document_head_add_date_relativelayout:
                // Works the same way for dates, but from the default 0 the first click gives
                // descending. The name state is reset to 0.
                if (dateSortStates[currentModule] == 1 || dateSortStates[currentModule] == 0) {
                    dateSortStates[currentModule] = 2;
                } else {
                    dateSortStates[currentModule] = 1;
                }
                nameSortStates[currentModule] = 0;
                header.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
                sortByDate();
                break;
            case R.id.document_head_cancel_btn:
                header.searchEdit.setText("");
                break;

            default:
                break;
        }
    }

    /**
     * Asks for a folder name and creates the folder in the current module. OK stays disabled until
     * the trimmed name is not empty. A name already in folderNames, compared exactly and with
     * case, gets the duplicate-name dialog instead.
     */
    public final void showCreateFolderDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        folderNameEdit = dialog.showEditText();
        folderNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            } //Do nothing

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            } //Do nothing

            @Override
            public void afterTextChanged(Editable s) {
                String title = s.toString().trim();
                if (title.length() > 0) {
                    dialog.setPositiveEnabled(true);
                } else {
                    dialog.setPositiveEnabled(false);
                }
            }
        });
        dialog.setTitle(R.string.privatedoc_create_folder);
        dialog.setEditHint(R.string.privatedoc_enter_folder_name);
        dialog.setPositiveEnabled(false);
        dialog.setMessageLeftAligned();
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SoftInputUtil.hideKeyboard(PrivateDocumentActivity.this);
            }
        });

        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = folderNameEdit.getText().toString().trim();
                if (folderNames.contains(title)) {
                    MessageDialog duplicateDialog = new MessageDialog(PrivateDocumentActivity.this);
                    duplicateDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                    duplicateDialog.setSpannedMessage(Html.fromHtml(getResources().getString(R.string.privatedoc_enter_different_folder_name)));
                    duplicateDialog.setSingleButton(R.string.ok, null);
                    duplicateDialog.show();
                } else {
                    String folderPath;
                    if (currentModule == 0) {
                        // Private and storage folders are created at once through
                        // PrivateDocScanner.ensureDir, and the same folder is then reloaded.
                        folderPath = currentPath + "/" + title;
                        PrivateDocScanner docScanner = new PrivateDocScanner(PrivateDocumentActivity.this, folderPath);
                        docScanner.ensureDir();
                        showCurrentFolder(currentPath);
                    } else if (currentModule == 2) {
                        folderPath = sdcardDir + "/" + title;
                        PrivateDocScanner docScanner = new PrivateDocScanner(PrivateDocumentActivity.this, folderPath);
                        docScanner.ensureDir();
                        showLocalPath(sdcardDir);
                    } else if (currentModule == 1) {
                        // The Dropbox folder is created by a task. A null result is reported as
                        // MESSAGE_CREATE_DUPLICATE in arg1, which makes messageHandler show the
                        // duplicate-name dialog after this dialog has already closed.
                        folderPath = dropboxPath + "/" + title;
                        CreateFolderTask createFolderTask = new CreateFolderTask(new DropboxHelper.FolderInfoCallback() {
                            @Override
                            public void onResult(DropboxAPI.Entry result) {
                                if (!destroyed) {
                                    Message message = messageHandler.obtainMessage(MESSAGE_FOLDER_LIST_DONE);
                                    message.obj = result;
                                    message.arg1 = MESSAGE_CREATE_DUPLICATE;
                                    messageHandler.sendMessage(message);
                                }
                            }
                        }, dropboxApi);
                        createFolderTask.execute(folderPath);
                    }
                    SoftInputUtil.hideKeyboard(PrivateDocumentActivity.this);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        folderNameEdit.requestFocus();
        // Timer runs on a background thread, so it asks messageHandler to show the keyboard
        // instead of calling the input method itself. The 300 ms delay comes after the dialog is
        // shown and the field has taken focus.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                messageHandler.obtainMessage(MESSAGE_SHOW_INPUT_SPAN).sendToTarget();
            }
        }, 300L);
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs task results and
     * timer requests on that thread, where views may be changed.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_FOLDER_LIST_DONE:
                    if (loadingDialog28 != null && loadingDialog28.isShowing()) {
                        loadingDialog28.dismiss();
                    }
                    // The first listing after a sign-in started from the start layout brings the
                    // list and header back into view.
                    if (dropboxLoading) {
                        dropboxLoading = false;
                        setAuthViewVisible(View.VISIBLE);
                    }
                    if (msg.obj != null) {
                        DropboxAPI.Entry entry = (DropboxAPI.Entry) msg.obj;
                        handleDropboxResult(entry, msg.arg1);
                    } else {
                        // A null entry shows a dialog only for folder creation. A failed listing
                        // or delete, tagged MESSAGE_FOLDER_REFRESH, just closes the loading
                        // dialog.
                        if (msg.arg1 == MESSAGE_CREATE_DUPLICATE) {
                            MessageDialog duplicateDialog = new MessageDialog(PrivateDocumentActivity.this);
                            duplicateDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                            duplicateDialog.setSpannedMessage(Html.fromHtml(getResources().getString(R.string.privatedoc_enter_different_folder_name)));
                            duplicateDialog.setSingleButton(R.string.ok, null);
                            duplicateDialog.show();
                        }
                    }
                    break;
                case MESSAGE_FILE_SEARCH_DONE:
                    if (msg.obj != null) {
                        List<DropboxAPI.Entry> searchResults = (List<DropboxAPI.Entry>) msg.obj;
                        dropboxFiles.clear();
                        // Search hits replace the listing as they come and are not sorted.
                        DropboxHelper.convertEntries(searchResults, dropboxFiles);
                        refreshList(dropboxFiles);
                    }
                    break;
                case MESSAGE_FILE_OPERATION_DONE:
                    if (loadingDialog28 != null && loadingDialog28.isShowing()) {
                        loadingDialog28.dismiss();
                    }
                    break;
                case MESSAGE_SHOW_INPUT_SPAN:
                    // folderNameEdit is set by showCreateFolderDialog, which is the only place
                    // this message is posted from.
                    InputMethodManager inputMethod = (InputMethodManager) folderNameEdit
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethod.showSoftInput(folderNameEdit, 0);
                    break;

                case MESSAGE_IMPORTING_FILES:
                    // all queued files have been imported
                    if (importState == importedCount) {
                        if (loadingDialog28 != null && loadingDialog28.isShowing()) {
                            loadingDialog28.dismiss();
                        }
                        importedCount = 0;
                        importState = 0;
                        Activity activity = PrivateDocumentActivity.this;
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        if (msg.arg1 == 1) {
                            Toast.makeText(PrivateDocumentActivity.this,
                                    R.string.privatedoc_import_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * The worker sets this to 1, and updateHintIcon keeps the transfer hint from being hidden
     * while it is non-zero.
     */
    public int importState = 0;    //number of files queued for import
    /**
     * Incremented by the import worker once its file is processed, and compared with importState
     * in messageHandler.
     */
    public int importedCount = 0;
    /**
     * Storage folder currently shown. It is updated only when a readable folder is shown, and null
     * makes the Save tab start at the storage root.
     */
    public File sdcardDir = null;

    /**
     * MESSAGE_CREATE_DUPLICATE and MESSAGE_FOLDER_REFRESH are arg1 tags, while the others are what
     * codes, so values shared across the two groups are read from different fields.
     */
    private static final int MESSAGE_FOLDER_LIST_DONE = 1;
    private static final int MESSAGE_FILE_SEARCH_DONE = 2;
    private static final int MESSAGE_FILE_OPERATION_DONE = 4;
    private static final int MESSAGE_SHOW_INPUT_SPAN = 5;
    private static final int MESSAGE_IMPORTING_FILES = 3;
    private static final int MESSAGE_CREATE_DUPLICATE = 5;
    private static final int MESSAGE_FOLDER_REFRESH = 1;

    /**
     * Shows the loading dialog and copies selectedDoc's storage file into My Document on a new
     * thread. The copy is stored under a time-based name, such as "<millis>.dat", with a title
     * that PrivateDocUtils.uniqueName derives from the existing file names. The result is reported
     * through MESSAGE_IMPORTING_FILES.
     */
    public final void importFilesInBackground() {
        loadingDialog28.show();
        new Thread() {
            @Override
            public void run() {
                new LocalCrypto();
                ArrayList<String> fileList = new ArrayList<String>();
                String sourcePath = selectedDoc.remark;

                fileList.add(sourcePath);
                importState = 1;

                String destParent = rootPath + "/My Document/";
                PrivateDocScanner ln = new PrivateDocScanner(PrivateDocumentActivity.this, destParent);
                // Listing My Document fills fileNames with the titles already there, so uniqueName
                // can avoid them.
                ArrayList<PrivateDocData> fList = ln.listDocuments();
                updateNameLists(fList);
                String title = PrivateDocUtils.uniqueName(selectedDoc.name, fileNames);
                String identifier = String.valueOf(System.currentTimeMillis());
                String newPath = destParent + identifier + ".dat";
                PrivateDocFile docFile = new PrivateDocFile(PrivateDocumentActivity.this, newPath);
                boolean saved = true;
                try {
                    docFile.saveLocal(sourcePath, title, userId);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed save is reported with arg1 0, which closes the dialog without the
                    // success toast.
                    saved = false;
                }

                // Restores the name lists to the storage listing that the import was started from,
                // because the lines above had replaced them with My Document's names.
                updateNameLists(localFiles);
                importedCount++;
                messageHandler.obtainMessage(MESSAGE_IMPORTING_FILES, saved ? 1 : 0, 0)
                        .sendToTarget();
            }
        }.start();
    }


    /**
     * A tap on a folder opens it in its own module. A tap on a Dropbox or private file opens
     * PrivateDocPropertyActivity. For the private store this uses request code 0, so a RESULT_OK
     * closes this screen. Storage files ignore taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        if (parent.getId() == R.id.document_listview) {
            Logger.logInfo("PrivateDocumentActivity", "start onItemClick, position ="
                    + position + " ,mInModule =" + currentModule);
            if (currentModule == 1) { // Dropbox tab
                if (position < dropboxFiles.size()) {
                    ResultHolder holder = (ResultHolder) adapter.getItem(position);
                    PrivateDocData doc = (PrivateDocData) holder.payload;
                    if (doc.mimeType.equalsIgnoreCase("folder")) {
                        showDropboxPath(doc.remark);
                    } else {
                        Intent intent = new Intent();
                        ArrayList<PrivateDocData> objs = new ArrayList<PrivateDocData>();
                        objs.add(doc);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("datas", objs);
                        bundle.putInt("openModule", 1);
                        intent.setClass(PrivateDocumentActivity.this, PrivateDocPropertyActivity.class);
                        intent.putExtra("dropboxtype", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            } else if (currentModule == 0) {
                if (position <= currentFiles.size()) {
                    ResultHolder holder = (ResultHolder) adapter.getItem(position);
                    PrivateDocData doc = (PrivateDocData) holder.payload;
                    if (doc.mimeType.equalsIgnoreCase("folder")) {
                        currentPath = doc.remark;
                        showCurrentFolder(currentPath);
                    } else {
                        Intent intent = new Intent();
                        ArrayList<PrivateDocData> objs = new ArrayList<PrivateDocData>();
                        objs.add(doc);
                        needRefresh = true;
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("datas", objs);
                        bundle.putInt("openModule", 0);
                        intent.setClass(PrivateDocumentActivity.this, PrivateDocPropertyActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("dropboxtype", 0);
                        startActivityForResult(intent, 0);
                    }
                }
            } else if (currentModule == 2) {
                if (position <= localFiles.size()) {
                    ResultHolder holder = (ResultHolder) adapter.getItem(position);
                    PrivateDocData doc = (PrivateDocData) holder.payload;
                    if (doc.mimeType.equalsIgnoreCase("folder")) {
                        showLocalPath(new File(doc.remark));
                    }
                }
            }
        }

    }

    /**
     * Shows the loading dialog, sets dropboxPath, title and back button, and lists the folder
     * through FolderInfoTask. For example "/Work/Reports" is titled "Reports", and "/" gets the
     * Dropbox title with back hidden. An empty path changes nothing beyond showing the dialog.
     */
    public final void showDropboxPath(String remark) {
        loadingDialog28.show();
        if (!TextUtil.isEmpty(remark)) {
            dropboxPath = remark;
            File folder = new File(remark);
            if (folder.getPath().equals("/")) {
                titleText.setText(R.string.privatedoc_dropbox);
                findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
            } else {
                titleText.setText(folder.getName());
                findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
            }
            FolderInfoTask listTask = new FolderInfoTask(new DropboxHelper.FolderInfoCallback() {
                @Override
                public void onResult(DropboxAPI.Entry result) {
                    if (!destroyed) {
                        Message message = messageHandler.obtainMessage(MESSAGE_FOLDER_LIST_DONE);
                        message.obj = result;
                        message.arg1 = MESSAGE_FOLDER_REFRESH;
                        messageHandler.sendMessage(message);
                    }
                }
            }, dropboxApi);
            listTask.execute(remark);
        }
    }

    /**
     * Shows a storage folder. A null folder is ignored. The title and back button depend on
     * whether the path equals KexinApp.cacheRootDir. Only a readable folder updates sdcardDir and
     * the list, and its entries whose names start with '.' are skipped. An unreadable folder is
     * only logged, and the previous list stays on screen.
     */
    public final void showLocalPath(File folder) {
        if (folder == null) {
            return;
        }
        if (folder.getPath().equals(KexinApp.cacheRootDir)) {
            titleText.setText(R.string.privatedoc_sdcard);
            findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
        } else {
            titleText.setText(folder.getName());
            findViewById(R.id.common_title_back_rl).setVisibility(View.VISIBLE);
        }
        SoftInputUtil.hideKeyboard(this);
        if (folder.isDirectory()) {
            if (folder.canRead()) {
                sdcardDir = folder;
                loadFiles(folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return (filename.charAt(0) != '.');
                    }
                }));
                // The sort states are reapplied the same way as in showCurrentFolder, so a storage
                // folder keeps the order chosen for module 2.
                if (dateSortStates[currentModule] == 0) {
                    header.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    sortByDate();
                }
                if (nameSortStates[currentModule] == 0) {
                    header.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
                    refreshList(localFiles);
                } else {
                    sortByName();
                }

            } else {
                Logger.logError("PrivateDocumentActivity", "sdcard dir can't read");
            }
        }
    }

    /**
     * Routes a long press to the current module's menu after a bounds check. It always returns
     * true, which consumes the event so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        if (parent.getId() == R.id.document_listview) {
            Logger.logError(
                    "PrivateDocumentActivity",
                    "start onItemLongClick, position =" + position
                            + " ,mInModule =" + currentModule);
            if (currentModule == 2) {
                if (position >= 0 && position < localFiles.size()) {
                    showSdFileMenu(position);
                }
            } else if (currentModule == 0) {

                if (position >= 0 && position < currentFiles.size()) {
                    showFolderMenu(position);
                }
            } else {
                if (position >= 0 && position < dropboxFiles.size()) {
                    showDropboxFileMenu(position);
                }
            }
        }
        return true;
    }

    /**
     * Opens PrivateDocFolderActivity in Dropbox mode with operation 3 for selectedDoc. It is
     * called from the file menu, or from onResume once a pending sign-in from module 0 completes.
     */
    public final void openFolderPicker() {
        Intent intent = new Intent();
        ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();
        datas.add(selectedDoc);
        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 1); //1 represent Dropbox module
        bundle.putInt("operation", 3);

        bundle.putParcelableArrayList("datas", datas);
        intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
        intent.putExtra("dropboxtype", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch-down hides the keyboard when a view with a window token has focus.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 comes from the check-list and property screens, and RESULT_OK from
            // them closes this screen. Request code 1 comes from the local-file move and just
            // reloads the private folder.
            case 0:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case 1:
                if (currentModule == 0) {
                    showCurrentFolder(currentPath);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so task callbacks that finish during or after teardown stop posting messages.
        destroyed = true;
        String cacheFolder = StoragePaths.basePath + String.valueOf(UserSession.getInstance().getCurrentUserId()) + "/temp";
        FileUtils.deleteDir(cacheFolder);
        if (loadingDialog28 != null && loadingDialog28.isShowing()) {
            loadingDialog28.dismiss();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so that case is caught here.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

        }
        super.onDestroy();
    }

    /**
     * VISIBLE shows the list and header and hides the Dropbox sign-in prompt. Any other value
     * shows the prompt and hides both.
     */
    public final void setAuthViewVisible(int visibility) {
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

    @Override
    public void onResume() {

        super.onResume();

        // && binds tighter than ||, so finishAuth runs only while a sign-in is pending. The block
        // also runs on Dropbox whenever a linked account needs a refresh. On module 0 it opens the
        // folder picker for the upload that started the sign-in. Otherwise it lists the current
        // Dropbox folder.
        if (dropboxAuthPending && DropboxHelper.finishAuth(this, dropboxApi)
                || currentModule == 1 && DropboxHelper.isLinked(this, UserSession.getInstance().getCurrentUserId()) && needRefresh) {
            if (currentModule == 0) {
                openFolderPicker(); // save from local to dropbox
                dropboxAuthPending = false;
            } else {
                rightTitleLayout.setVisibility(View.VISIBLE);
                setAuthViewVisible(View.VISIBLE);
                showDropboxPath(dropboxPath);
                dropboxAuthPending = false;
                needRefresh = false;
            }
        }
        // Reloads the private folder or storage folder after a child screen may have changed it.
        // This is also where the first listing after onCreate is drawn.
        if (currentModule == 0 && needRefresh) {
            showCurrentFolder(currentPath);
            needRefresh = false;
        } else if (currentModule == 2 && needRefresh) {
            showLocalPath(sdcardDir);
            needRefresh = false;
        }

    }

    /**
     * Sets the transfer hint from the transfer log. Active transfers show the option hint, and
     * nothing active with no import queued hides it. A pending entry shows the failure hint. That
     * check runs last, so it overrides the other two.
     */
    public final void updateHintIcon() {
        int size = TransferLogDao.listActiveByAuthority(userId, this).size();
        if (size > 0) {
            header.downloadHint.setBackgroundResource(R.drawable.icon_option_hint);
            header.downloadHint.setVisibility(View.VISIBLE);
        }

        if (importState == 0 && size == 0) {
            header.downloadHint.setVisibility(View.GONE);
        }
        if (TransferLogDao.hasPending(userId, this)) {
            header.downloadHint.setBackgroundResource(R.drawable.icon_fail_hint);
            header.downloadHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //delete temp files
        String cacheFolder = StoragePaths.cacheRoot;
        // Removes the shared cache folder every time the screen goes into the background.
        FileUtils.deleteDir(cacheFolder);
    }

}
