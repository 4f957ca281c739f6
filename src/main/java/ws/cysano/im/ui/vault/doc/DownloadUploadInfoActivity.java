/*
 * Shows the Dropbox transfer screen for the current user, with a download tab and an upload tab,
 * each listing running tasks above a record of finished ones loaded through TransferLogDao. Each
 * tab switch reloads both lists, attaches this activity as listener to the first task of that kind
 * in TransferManager, and calls refreshLists to resize the lists and broadcast the change.
 * Progress and finish callbacks update rows in place, and the handler later moves finished rows
 * into the record list. When the download tab first opens with folders in the intent data, each
 * folder is scanned on Dropbox and may become a local album. Tapping a current row opens a menu
 * that deletes, stops or restarts the task.
 */
package ws.cysano.im.ui.vault.doc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.TransferLogDao;
import app.session.UserSession;
import app.product.AlbumInfo;
import app.data.FileTransferInfo;
import app.util.Logger;
import app.util.ClickDebounce;
import app.call.intercept.BroadcastSender;
import app.util.doc.PrivateDocUtils;
import app.ui.transfer.adapter.TransferListAdapter;
import app.dropbox.transfer.DownloadTask;
import app.dropbox.transfer.DropboxHelper;
import app.dropbox.transfer.FolderInfoTask;
import app.dropbox.transfer.TransferManager;
import app.dropbox.transfer.UploadTask;
import app.ui.dialog.ListMenuDialog;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.view.BaseActivity;

public class DownloadUploadInfoActivity extends BaseActivity implements View.OnClickListener,
        DropboxHelper.UploadCallback, AdapterView.OnItemClickListener {

    /**
     * Built in loadIntentData and passed to every folder scan started from showDownloadTab.
     */
    public DropboxAPI<AndroidAuthSession> dropboxApi;

    public Button downloadButton;
    public Button uploadButton;

    /**
     * True while the download tab is shown; the tab methods set it, and click handling and record
     * deletion read it to pick the operation, 0 for download or 1 for upload.
     */
    public boolean isDownload = true;

    public TextView presentText;
    public ListView presentListView;
    /**
     * Rows of tasks not yet moved to the record list; refreshLists expects this and logTasks to be
     * non-null, so a tab method must fill them first.
     */
    public ArrayList<FileTransferInfo> presentTasks = null;

    public TextView logText;
    public Button logDelButton;
    public ListView logListView;
    public ArrayList<FileTransferInfo> logTasks = null;

    public TransferListAdapter logAdapter;
    public TransferListAdapter presentAdapter;

    public RelativeLayout logItemLayout;

    public RelativeLayout nullBackground;
    public TextView nullText;

    /**
     * Created on the first tap of the delete button and then only toggled, so its items are built
     * once.
     */
    public ListMenuDialog logDialog;

    public ListMenuDialog itemDialog;

    /**
     * Replaced by the intent extras in loadIntentData, which may leave it null; showDownloadTab
     * checks for null before scanning.
     */
    public ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();
    /**
     * folderCount counts folders in datas and completedCount counts folder scans answered through
     * handler case 4; the tab reloads once the second reaches the first.
     */
    public int folderCount = 0;
    public int completedCount = 0;

    public int dropboxType; // 0,1,2 Document classification, picture classification, video classification

    public ScrollView midScrollView;

    /**
     * Static, so it is shared by every instance; folder scan callbacks read it and do nothing once
     * the activity is destroyed.
     */
    public static boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must be bound before loadIntentData runs, because showing a tab styles the
        // buttons and fills the lists at once.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_info_layout);
        bindViews();
        loadIntentData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here so callbacks from folder scans started by this screen are handled again
        // after a previous instance set it.
        destroyed = false;
    }

    @Override
    public void onDestroy() {
        // Marks the screen gone and detaches it from the first download and upload tasks, so those
        // tasks stop calling back into a destroyed activity.
        destroyed = true;
        TransferManager manager = TransferManager.getInstance();
        DownloadTask firstDownloadTask = manager.getFirstDownloadTask();
        if (firstDownloadTask != null) {
            firstDownloadTask.setListener(null);
        }
        UploadTask firstUploadTask = manager.getFirstUploadTask();
        if (firstUploadTask != null) {
            firstUploadTask.setListener(null);
        }
        super.onDestroy();
    }

    /**
     * Reads the tab, the documents and the Dropbox category from the intent extras, with category
     * 0 when absent, then opens the matching tab.
     */
    public final void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            isDownload = bundle.getBoolean("isDownload");
            datas = bundle.getParcelableArrayList("datas");
            dropboxType = bundle.getInt("dropboxtype", 0);
        }

        // The API is created before a tab is shown, because showDownloadTab hands it to each
        // folder scan.
        dropboxApi = DropboxHelper.createApi(this);
        if (isDownload) {
            showDownloadTab(0);
        } else {
            showUploadTab();
        }
    }

    /**
     * Looks up every view and registers this activity for the two tab buttons, the record delete
     * button and item taps on the current list.
     */
    public final void bindViews() {
        uploadButton = (Button) findViewById(R.id.load_info_upload_btn);
        uploadButton.setOnClickListener(this);
        downloadButton = (Button) findViewById(R.id.load_info_download_btn);
        downloadButton.setOnClickListener(this);

        presentText = (TextView) findViewById(R.id.load_info_present_textview);
        logListView = (ListView) findViewById(R.id.load_info_log_listView);
        logItemLayout = (RelativeLayout) findViewById(R.id.load_info_log_item_relativelayout);

        logText = (TextView) findViewById(R.id.load_info_log_textview);
        logDelButton = (Button) findViewById(R.id.load_info_log_delbtn);
        logDelButton.setOnClickListener(this);

        presentListView = (ListView) findViewById(R.id.load_info_present_listView);
        presentListView.setOnItemClickListener(this);

        nullBackground = (RelativeLayout) findViewById(R.id.load_info_mid_null_bg);
        nullText = (TextView) findViewById(R.id.load_info_listnull_textview);

        midScrollView = (ScrollView) findViewById(R.id.load_info_mid_scrollview);
    }

    /**
     * Reuses each adapter once built, refits both list heights, hides empty sections, and shows
     * the empty background only when both lists are empty, then broadcasts the change.
     */
    public final void refreshLists() {
        if (logAdapter != null) {
            logAdapter.setItems(logTasks);
            fitListHeight(logListView);
        } else {
            logAdapter = new TransferListAdapter(getApplicationContext(), logTasks);
            logListView.setAdapter(logAdapter);
            fitListHeight(logListView);
        }

        // record list
        if (logTasks.size() == 0) {
            logItemLayout.setVisibility(View.GONE);
        } else {
            logItemLayout.setVisibility(View.VISIBLE);
        }

        // current task list Adapter
        if (presentAdapter != null) {
            presentAdapter.setItems(presentTasks);
            fitListHeight(presentListView);
        } else {
            presentAdapter = new TransferListAdapter(getApplicationContext(), presentTasks);
            presentListView.setAdapter(presentAdapter);
            fitListHeight(presentListView);
        }

        if (presentTasks.size() == 0) {
            presentText.setVisibility(View.GONE);
        } else {
            presentText.setVisibility(View.VISIBLE);
        }

        if (presentTasks.size() == 0 && logTasks.size() == 0) {
            nullBackground.setVisibility(View.VISIBLE);
            midScrollView.setVisibility(View.GONE);
        } else {
            nullBackground.setVisibility(View.GONE);
            midScrollView.setVisibility(View.VISIBLE);
        }

        // Broadcast the change in upload and download status
        BroadcastSender.sendBroadcast("action_privatedoc_updownload_msg", this);
    }

    /**
     * Lists sit inside a scroll view, so each one is given the full height of all its rows instead
     * of scrolling on its own.
     */
    public void fitListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        // Every row is built and measured unconstrained; for example three rows of 60 px with a 2
        // px divider give 180 + 2 × 2 = 184 px.
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, 10, 0, 10);
        listView.setLayoutParams(params);
    }

    /**
     * Styles the download tab as selected, loads download records (operation 0), where the last
     * argument true fills the record list and false the current list, runs the folder scan when
     * allowed, and attaches this activity to the first queued download.
     */
    public final void showDownloadTab(int isInit) {
        Resources res = getResources();
        int onColor = res.getColor(R.color.title_blue);
        int offColor = res.getColor(R.color.text_white);
        downloadButton.setTextColor(onColor);
        downloadButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
        uploadButton.setTextColor(offColor);
        uploadButton.setBackgroundResource(R.drawable.friend_top_tab2);

        isDownload = true;

        logText.setText(R.string.privatedoc_download_record);
        logTasks = TransferLogDao.listByOperation(0, UserSession
                .getInstance().getCurrentUserId(), this, true);

        presentText.setText(R.string.privatedoc_download_list);
        presentTasks = TransferLogDao.listByOperation(0,
                UserSession.getInstance().getCurrentUserId(), this, false);

        // The folder scan runs only when isInit is 0 and no folder has been counted yet. Handler
        // case 4 passes 1, so finishing the scan reloads the lists without fetching the folders
        // again.
        if (isInit == 0 && folderCount == 0) {
            if (datas != null) {
                // completedCount is reset for every folder found, so a new scan always counts
                // answers from zero.
                for (final PrivateDocData doc : datas) {
                    if (doc.mimeType.equals("folder")) {
                        folderCount++;
                        completedCount = 0;
                    }
                }
            }
            if (folderCount > 0) {
                for (final PrivateDocData doc : datas) {
                    if (doc.mimeType.equals("folder")) {
                        // Each folder gets its own scan task with the document's remark as its
                        // argument; the callback captures that document to name the album after
                        // the folder.
                        FolderInfoTask folderInfoTask = new FolderInfoTask(
                                new DropboxHelper.FolderInfoCallback() {
                                    @Override
                                    public void onResult(DropboxAPI.Entry entry) {
                                        // Each answered scan posts exactly one message 4 unless
                                        // the activity is destroyed: one carrying the entry and
                                        // album id when the folder has contents and the category
                                        // is 1 or 2, and an empty one otherwise.
                                        if (!destroyed) {
                                            String name = doc.name;
                                            if (entry.contents.size() > 0) {
                                                if (dropboxType == 1 || dropboxType == 2) {
                                                    int userId = UserSession.getInstance()
                                                            .getCurrentUserId();
                                                    AlbumInfo albumInfo = new AlbumInfo();
                                                    albumInfo.albumName = name;
                                                    // dropboxType 1 maps to album type 1 and dropboxType
                                                    // 2 maps to album type 4. Type 0 makes no album.
                                                    if (dropboxType == 1) {
                                                        albumInfo.albumType = 1;
                                                    } else if (dropboxType == 2) {
                                                        albumInfo.albumType = 4;
                                                    }
                                                    albumInfo.defaultFlag = 0;
                                                    albumInfo.authorityId = userId;
                                                    AlbumDao.insertAlbum(albumInfo,
                                                            getApplicationContext());
                                                    // The id is read after the insert and carried to the
                                                    // handler in arg1, so saved media can be attached to
                                                    // this album.
                                                    int albumId = albumInfo.id;
                                                    Message msg = handler.obtainMessage(4);
                                                    msg.obj = entry;
                                                    msg.arg1 = albumId;
                                                    handler.sendMessage(msg);
                                                }

                                            }
                                            if (entry.contents.size() == 0
                                                    || (dropboxType != 1 && dropboxType != 2)) {
                                                handler.sendEmptyMessage(4);
                                            }
                                        }
                                    }

                                }, dropboxApi);
                        folderInfoTask.execute(doc.remark);
                    }
                }
            }
        }

        // Attaching the listener lets progress and finish callbacks from the running download
        // reach this screen.
        nullText.setText(R.string.privatedoc_no_download_task);

        DownloadTask firstDownloadTask = TransferManager.getInstance().getFirstDownloadTask();
        if (firstDownloadTask != null) {
            firstDownloadTask.setListener(this);
        }

        refreshLists();

        // Posted so the scroll runs after the resized lists are laid out, leaving the view at the
        // top.
        presentListView.post(new Runnable() {
            @Override
            public void run() {
                midScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Mirrors showDownloadTab for uploads (operation 1) and starts no folder scan.
     */
    public final void showUploadTab() {
        Resources res = getResources();
        int onColor = res.getColor(R.color.title_blue);
        int offColor = res.getColor(R.color.text_white);

        uploadButton.setTextColor(onColor);
        uploadButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
        downloadButton.setTextColor(offColor); 
        downloadButton.setBackgroundResource(R.drawable.friend_top_tab1);

        isDownload = false;

        logText.setText(R.string.privatedoc_upload_record);
        logTasks = TransferLogDao.listByOperation(1, UserSession
                .getInstance().getCurrentUserId(), this, true);

        presentText.setText(R.string.privatedoc_upload_list);
        presentTasks = TransferLogDao.listByOperation(1,
                UserSession.getInstance().getCurrentUserId(), this, false);

        nullText.setText(R.string.privatedoc_no_upload_task);

        UploadTask firstUploadTask = TransferManager.getInstance().getFirstUploadTask();
        if (firstUploadTask != null) {
            firstUploadTask.setListener(this);
        }

        refreshLists();

        presentListView.post(new Runnable() {
            @Override
            public void run() {
                midScrollView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before any handling.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            finish();
            break;
        case R.id.load_info_upload_btn:
            // A tab is rebuilt only when it is not already shown, so tapping the active tab
            // reloads nothing.
            if (isDownload) {
                showUploadTab();
            }
            break;
        case R.id.load_info_download_btn:
            if (!isDownload) {
                showDownloadTab(0);
            }
            break;
        case R.id.load_info_log_delbtn:
            if (logDialog == null) {
                // Item 0 deletes and item 1 cancels, matching the index checked in
                // ClearRecordsListener.
                String[] items = new String[2];
                items[0] = getString(R.string.contacts_context_menu_delete);
                items[1] = getString(R.string.cancel);
                logDialog = new ListMenuDialog(this, new ClearRecordsListener());
                logDialog.setItems(items);
                logDialog.show();
            } else {
                logDialog.toggleShowing();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onUploadFinished(int taskId, int result) {
        Logger.logInfo("DownloadUploadInfoActivity", "Id=" + taskId + " is over!");

        for (int i = 0; i < presentTasks.size(); i++) {
            if (taskId == presentTasks.get(i).id) {
                // Result 2 is taken as success. The row is shown as full and running first, and
                // 800 ms later handler case 3 moves it to the record list by task id.
                if (result == 2) {
                    presentTasks.get(i).handleSize = presentTasks.get(i).totalSize;
                    presentTasks.get(i).state = 3;
                    presentAdapter.setItems(presentTasks);

                    Message msg = handler.obtainMessage(3);
                    msg.arg1 = taskId;
                    handler.sendMessageDelayed(msg, 800);
                } else {
                    // On any other result the stored record is read again and replaces the row,
                    // and also selectedTask when it is the same task, so an open menu acts on the
                    // fresh state.
                    FileTransferInfo storedTask = TransferLogDao.findById(taskId, this);
                    if (selectedTask != null && selectedTask.id == taskId) {
                        selectedTask = storedTask;
                    }
                    presentTasks.set(i, storedTask);

                    refreshLists();
                }
            }
        }
    }

    @Override
    public void onUploadProgress(int taskId, int percent) {
        Logger.logInfo("DownloadUploadInfoActivity", "Id=" + taskId + " percent=" + percent);
        for (int i = 0; i < presentTasks.size(); i++) {
            if (taskId == presentTasks.get(i).id) {
                presentTasks.get(i).handleSize = (presentTasks.get(i).totalSize / 100) * percent;
                presentTasks.get(i).state = 3;
            }
        }
        // Only the adapter's items are updated here; the list heights are left as they are.
        presentAdapter.setItems(presentTasks);
    }

    // Task status: 0 stopped, 1 finished, 2 queued, 3 running
    public FileTransferInfo selectedTask;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AdapterView<ListAdapter> listView = (AdapterView<ListAdapter>) parent;
        int viewId = listView.getId();
        if (viewId == R.id.load_info_present_listView) {
            selectedTask = presentTasks.get(position);

            // In every menu item 0 deletes; item 1 means stop or transfer again in the three-item
            // menus but cancel in the queued menu.
            String[] stopItems = new String[3];// delete stop cancel
            stopItems[0] = getString(R.string.contacts_context_menu_delete);
            stopItems[1] = getString(R.string.chat_talk_stop);
            stopItems[2] = getString(R.string.cancel);

            String[] queuedItems = new String[2];// delete cancel
            queuedItems[0] = getString(R.string.contacts_context_menu_delete);
            queuedItems[1] = getString(R.string.cancel);

            String[] downloadAgainItems = new String[3];// delete download again cancel
            downloadAgainItems[0] = getString(R.string.contacts_context_menu_delete);
            downloadAgainItems[1] = getString(R.string.privatedoc_download_again);
            downloadAgainItems[2] = getString(R.string.cancel);

            String[] uploadAgainItems = new String[3];// delete upload again cancel
            uploadAgainItems[0] = getString(R.string.contacts_context_menu_delete);
            uploadAgainItems[1] = getString(R.string.privatedoc_upload_again);
            uploadAgainItems[2] = getString(R.string.cancel);

            itemDialog = new ListMenuDialog(this, new ItemOperationListener());
            // A queued task gets delete and cancel, a stopped one gets delete, again and cancel,
            // and any other state gets delete, stop and cancel.
            if (selectedTask.state == 2) {
                itemDialog.setItems(queuedItems);
            } else if (selectedTask.state == 0) {// transfer again
                if (isDownload) {
                    itemDialog.setItems(downloadAgainItems);
                } else {
                    itemDialog.setItems(uploadAgainItems);
                }
            } else {
                itemDialog.setItems(stopItems);
            }
            itemDialog.show();
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Move a finished task from the current list to the record list
            case 3:
                // The list may have changed during the 800 ms delay, so the row is found again by
                // its task id before it is moved.
                for (int i = 0; i < presentTasks.size(); i++) {
                    if (presentTasks.get(i).id == msg.arg1) {
                        FileTransferInfo fileTransferInfo = presentTasks.remove(i);
                        fileTransferInfo.state = 1;
                        // The moved row goes to the top of the record list with state 1, finished.
                        logTasks.add(0, fileTransferInfo);
                        break;
                    }
                }
                refreshLists();
                break;
            case 4:
                // Counted before the payload is checked, so empty and album-bearing messages both
                // advance the scan.
                completedCount++;
                Object obj = msg.obj;
                if (obj != null) {
                    DropboxAPI.Entry entry = (DropboxAPI.Entry) obj;
                    int albumId = msg.arg1;
                    if (dropboxType == 1) {
                        Display display = getWindowManager().getDefaultDisplay();
                        // Images are saved using the shorter side of the display, which is the
                        // width in portrait and the height in landscape.
                        int width = display.getWidth() > display.getHeight() ? display.getHeight()
                                : display.getWidth();
                        DropboxHelper.saveImage(entry, DownloadUploadInfoActivity.this, albumId,
                                width, "1");
                    } else if (dropboxType == 2) {
                        DropboxHelper.saveVideo(entry, DownloadUploadInfoActivity.this, albumId, "2");
                    }

                }

                // Every scanned folder posts one message and counts here. Once every folder has
                // been counted, the lists are reloaded with isInit 1 so the folder scan is not
                // started again.
                if (completedCount >= folderCount) {
                    showDownloadTab(1);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Item 0 deletes all records of the shown operation for the current user; any other item only
     * closes the menu.
     */
    public class ClearRecordsListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int selection) {
            if (selection == 0) {
                if (isDownload) {
                    TransferLogDao.deleteByOperation(0,
                            DownloadUploadInfoActivity.this, UserSession.getInstance()
                                    .getCurrentUserId());
                } else {
                    TransferLogDao.deleteByOperation(1,
                            DownloadUploadInfoActivity.this, UserSession.getInstance()
                                    .getCurrentUserId());
                }

                // The in-memory record list is cleared too, so the screen matches the deleted
                // records without a reload.
                logTasks.clear();
                refreshLists();
            }
        }

    }

    /**
     * Applies the menu chosen for selectedTask; item 0 deletes it and item 1 restarts or stops it
     * by state.
     */
    public class ItemOperationListener implements android.content.DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
                TransferManager manager = TransferManager.getInstance();
                // A queued task is cancelled by its id, while a running one is stopped by aborting
                // the first task of its kind; a stopped task needs neither before its record is
                // removed.
                if (selectedTask.state != 0) {
                    if (selectedTask.state == 2) {
                        if (selectedTask.operation == 0) {
                            manager.cancelDownload(String.valueOf(selectedTask.id));
                        } else {
                            manager.cancelUpload(String.valueOf(selectedTask.id));
                        }
                    } else {
                        if (selectedTask.state == 3) {
                            if (selectedTask.operation == 0) {
                                DownloadTask firstDownloadTask = manager.getFirstDownloadTask();
                                if (firstDownloadTask != null) {
                                    firstDownloadTask.abort();
                                }
                            } else {
                                UploadTask firstUploadTask = manager.getFirstUploadTask();
                                if (firstUploadTask != null) {
                                    firstUploadTask.abort();
                                }
                            }
                        }
                    }
                }

                TransferLogDao.deleteById(selectedTask.id, DownloadUploadInfoActivity.this);
                // Removes this row object from the current list after its stored record is
                // deleted.
                presentTasks.remove(selectedTask);
                refreshLists();
                break;

            case 1:
                Logger.logInfo("DownloadUploadInfoActivity", "down again doclog_item_operation current result="
                        + selectedTask.state);
                TransferManager manager2 = TransferManager.getInstance();
                // A stopped task is queued again with the same id, so later callbacks match the
                // existing row; a running task is aborted and marked stopped instead; a queued
                // task's item 1 is cancel and does nothing.
                if (selectedTask.state == 0) {
                    if (selectedTask.operation == 0) {
                        DownloadTask downloadTask = new DownloadTask(DropboxHelper.createApi(DownloadUploadInfoActivity.this),
                                selectedTask.inputPath, selectedTask.revision, selectedTask.id, selectedTask.totalSize,
                                selectedTask.outputPath, DownloadUploadInfoActivity.this);
                        // The stored category picks the download mode: "1" gives 3, "2" gives 2,
                        // any other value gives 0, and a null category leaves the mode unset.
                        String category = selectedTask.data1;
                        if (category != null) {
                            if (category.equals("1")) {
                                downloadTask.setMode(3);
                            } else if (category.equals("2")) {
                                downloadTask.setMode(2);
                            } else {
                                downloadTask.setMode(0);
                            }
                        }
                        manager2.addDownloadTask(downloadTask);
                    } else {
                        PrivateDocData docData = new PrivateDocData();
                        // Uploads from a hidden image or video folder rebuild their document data
                        // from the task itself, with docId holding the total size and docType the
                        // task id.
                        if (selectedTask.inputPath.contains("/images/hidden/")
                                || selectedTask.inputPath.contains("/video/hidden/")) {
                            docData.remark = selectedTask.inputPath;
                            docData.name = selectedTask.name;
                            docData.docId = selectedTask.totalSize;
                            docData.docType = selectedTask.id;
                            if (selectedTask.inputPath.contains("/images/hidden/")) {
                                // The hash drops the hidden segment, so "/x/images/hidden/a.jpg"
                                // gives "/x/images/a.jpg".
                                docData.hash = docData.remark.replace("/images/hidden/", "/images/");
                            }
                            if (selectedTask.inputPath.contains("/video/hidden/")) {
                                docData.hash = docData.remark.replace("/video/hidden/", "/video/");
                            }
                            // Other uploads reload their document data from a manifest saved next
                            // to the local file.
                            docData.ownerId = "-1";
                        } else {
                            // The manifest path keeps everything before the first '.' in the file
                            // name. For example, "/sd/doc/abc.dat" becomes "/sd/doc/abc.manifest".
                            // A file name with no '.' keeps the whole path.
                            int dotIndex = selectedTask.inputPath.indexOf(".",
                                    selectedTask.inputPath.lastIndexOf("/") + 1);
                            if (dotIndex < 0) {
                                dotIndex = selectedTask.inputPath.length();
                            }
                            String manifestPath = selectedTask.inputPath.substring(0, dotIndex)
                                    + ".manifest";
                            docData = PrivateDocUtils.loadPrivateDoc(new File(manifestPath));
                        }

                        // The upload resumes from the bytes already handled, with a negative count
                        // starting from 0, for example -1 becomes 0.
                        int fromPos = (int) selectedTask.handleSize;
                        int fromInt = 0;
                        if (fromPos < 0) {
                            fromInt = 0;
                        } else {
                            fromInt = fromPos;
                        }
                        UploadTask aut = new UploadTask(DropboxHelper.createApi(DownloadUploadInfoActivity.this),
                                selectedTask.outputPath, docData, selectedTask.revision, fromInt, selectedTask.id,
                                DownloadUploadInfoActivity.this);
                        manager2.addUploadTask(aut);
                    }

                    // Both the selected task and its matching row are marked queued before the
                    // lists are redrawn.
                    selectedTask.state = 2;
                    for (int i = 0; i < presentTasks.size(); i++) {
                        if (selectedTask.id == presentTasks.get(i).id) {
                            presentTasks.get(i).state = 2;
                        }
                    }

                    refreshLists();
                } else if (selectedTask.state == 3) {
                    if (selectedTask.operation == 0) {
                        DownloadTask firstDownloadTask = manager2.getFirstDownloadTask();
                        if (firstDownloadTask != null) {
                            Logger.logInfo("DownloadUploadInfoActivity", "doclog_item_operation abortDownload");
                            firstDownloadTask.abort();
                        }

                    } else {
                        UploadTask firstUploadTask = manager2.getFirstUploadTask();
                        if (firstUploadTask != null) {
                            Logger.logInfo("DownloadUploadInfoActivity", "doclog_item_operation abortUpload");
                            firstUploadTask.abort();
                        }

                    }
                    // The row is marked stopped here but the lists are not redrawn, so the change
                    // shows on the next adapter update.
                    selectedTask.state = 0;
                    for (int i = 0; i < presentTasks.size(); i++) {
                        if (selectedTask.id == presentTasks.get(i).id) {
                            presentTasks.get(i).state = 0;
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
    }
}
