/*
 * Shows a list of private documents handed in by the caller and lets the user select rows and act
 * on them. onCreate reads the list, the module and the type from the intent extras. onResume calls
 * refreshList, which picks the local or Dropbox button bar, counts the selectable rows and binds a
 * DocumentAdapter to the shared selectedPositions map. Row clicks and the select-all button change
 * that map, and updateButtonStates then enables buttons and rebuilds selectedDocs, which the
 * share, move, export, download and delete actions send on. Child screens are started for a
 * result, and this screen closes when they report success.
 */
package ws.cysano.im.ui.private_document;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import app.session.UserSession;
import app.data.ResultHolder;
import app.guide.GuideManager;
import app.config2.StoragePaths;
import app.premium.util.PremiumFeatures;
import app.shared.core.logic.dialog.ListDialog;
import app.util.doc.DocumentAdapter;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocScanner;
import app.util.doc.PrivateDocUtils;
import app.dropbox.transfer.DeleteFilesTask;
import app.dropbox.transfer.DownloadTask;
import app.dropbox.transfer.DropboxHelper;
import app.dropbox.transfer.TransferManager;
import app.util.FileUtils;
import app.util.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * CN : 私密文件查看页面 US: DocumentCheckListactivity.
 */
public class PrivateDocCheckListActivity extends BaseActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener {
  public ListView listView;
  public Button selectAllButton;
  /**
   * Tracks the select-all toggle so the button label and the next press agree; row clicks also
   * update it by comparing the selection size with selectableCount.
   */
  public boolean allSelected = false;
  public Button cancelButton;
  public TextView titleView;
  public RelativeLayout belowLayout;
  public Button exportButton;
  public Button shareButton;
  public Button moveButton;
  public Button deleteButton;
  public Button downloadButton;
  public DocumentAdapter adapter;
  public List<PrivateDocData> docs;
  public String title;// 进来时标题
  // 标记总共有多少可被选中的项目
  public int selectableCount = 0;
  /**
   * Read from the "openModule" extra; 0 is handled as local files and 1 as Dropbox in refreshList
   * and the delete listener.
   */
  public int openModule = 0;
  // 保存选中项信息
  public HashMap<Integer, Boolean> selectedPositions = new HashMap<Integer, Boolean>();
  public ListDialog deleteDialog;
  public ListDialog exportDialog;
  public LoadingDialog progressDialog;
  public int userId;
  /**
   * Read from the "dropboxtype" extra and passed on to child screens; 0 turns on the folder checks
   * and the download limit, while 1 and 2 pick the DownloadTask mode.
   */
  public int dropboxType;
  /**
   * Set when Dropbox authentication is started from the export dialog, so the next onResume can
   * finish it and go on to the upload folder picker.
   */
  public boolean pendingDropboxLogin = false;

  /**
   * Every action button starts disabled; updateButtonStates turns them on once rows are selected.
   */
  public final void initViews() {
    selectAllButton = (Button) findViewById(R.id.doc_checklist_selectall_btn);
    selectAllButton.setOnClickListener(this);

    cancelButton = (Button) findViewById(R.id.doc_checklist_cancel_btn);
    cancelButton.setOnClickListener(this);
    titleView = (TextView) findViewById(R.id.doc_checklist_title_textview);
    belowLayout = (RelativeLayout) findViewById(R.id.doc_checklist_below_relativelayout);
    exportButton = (Button) findViewById(R.id.doc_checklist_export_btn);
    exportButton.setOnClickListener(this);
    exportButton.setEnabled(false);
    shareButton = (Button) findViewById(R.id.doc_checklist_share_btn);
    shareButton.setOnClickListener(this);
    shareButton.setEnabled(false);
    moveButton = (Button) findViewById(R.id.doc_checklist_move_btn);
    moveButton.setOnClickListener(this);
    moveButton.setEnabled(false);
    deleteButton = (Button) findViewById(R.id.doc_checklist_del_btn);
    deleteButton.setOnClickListener(this);
    deleteButton.setEnabled(false);
    downloadButton = (Button) findViewById(R.id.dropbox_checklist_download_btn);
    downloadButton.setOnClickListener(this);
    downloadButton.setEnabled(false);

    listView = (ListView) findViewById(R.id.doc_checklist_listview);
    listView.setOnItemClickListener(this);
    progressDialog = new LoadingDialog(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.private_doc_cheklist);
    initViews();
    // Used by refreshList to build the user's root document path.
    userId = UserSession.getInstance().getUserId();
    // 获取列表数据
    Intent intent = getIntent();
    if (intent != null) {
      Bundle bundle = intent.getExtras();
      openModule = bundle.getInt("openModule", 0);
      // docs is the list the adapter shows, so list positions in selectedPositions index into it.
      docs = bundle.getParcelableArrayList("datas");
      title = bundle.getString("title");
      dropboxType = bundle.getInt("dropboxtype", 0);
    }

    titleView.setText(title);
  }

  /**
   * 刷新列表数据和按钮状态.
   */
  public final void refreshList() {
    // In Dropbox mode the local bar is hidden and deleteButton is rebound to the Dropbox delete
    // button, so updateButtonStates toggles the visible one; both ids share one case in onClick.
    if (openModule == 1) { // dropbox
      LinearLayout doc_checklist_linearlayout = (LinearLayout) belowLayout.findViewById(R.id.doc_checklist_linearlayout);
      doc_checklist_linearlayout.setVisibility(View.GONE);
      LinearLayout dropbox_checklist_linearlayout = (LinearLayout) belowLayout.findViewById(R.id.dropbox_checklist_linearlayout);
      dropbox_checklist_linearlayout.setVisibility(View.VISIBLE);
      deleteButton = (Button) findViewById(R.id.dropbox_checklist_del_btn);
      deleteButton.setOnClickListener(this);
      deleteButton.setEnabled(false);
      selectableCount = docs.size();
    } else if (openModule == 0) { // 本地
      // 第一项位于用户根目录时显示为"我的文件夹"，不计入可选项目
      String firstPath = docs.get(0).remark; // 路径
      final String parentDir = StoragePaths.docRoot + String.valueOf(userId);
      File firstFile = new File(firstPath);
      if (firstFile.getParent().equals(parentDir)) {// 比较父目录
        titleView.setText(R.string.privatedoc_title);
        PrivateDocData data = docs.get(0);
        data.name = getString(R.string.privatedoc_my_folder);
        selectableCount = docs.size() - 1;
      } else {
        selectableCount = docs.size();
      }
    }

    // 刷新列表
    adapter = new DocumentAdapter(this, docs);
    listView.setAdapter(adapter);
    adapter.setCheckedState(selectedPositions);
    adapter.notifyDataSetChanged();
    updateButtonStates();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.doc_checklist_selectall_btn:
      // 切换全选状态
      if (!allSelected) {
        selectAllButton.setText(R.string.Unselect);
        // 全选
        for (int i = 0; i < docs.size(); i++) {
          // Skips the row renamed in refreshList, so a full selection has exactly selectableCount
          // entries.
          if (docs.get(i).name.equals(getString(R.string.privatedoc_my_folder))) {
            continue;
          }
          selectedPositions.put(i, true);
        }
        adapter.setCheckedState(selectedPositions);
        adapter.notifyDataSetChanged();
        allSelected = true;
      } else {
        selectAllButton.setText(R.string.albums_select_all);
        // 全不选
        selectedPositions.clear();
        adapter.setCheckedState(selectedPositions);
        adapter.notifyDataSetChanged();
        allSelected = false;
      }
      updateButtonStates();
      break;
    case R.id.doc_checklist_cancel_btn:
      finish();
      break;
    case R.id.doc_checklist_export_btn:
      // 如果是本地文件
      if (openModule == 0) {
        if (exportDialog != null) {
          exportDialog.showAgain();
        } else {
          String[] actions = new String[3];
          actions[0] = getString(R.string.privatedoc_upload_dropbox);
          actions[1] = getString(R.string.privatedoc_export_sd);
          actions[2] = getString(R.string.cancel);
          // 创建一个列表对话框
          exportDialog = new ListDialog(this, new ExportChoiceListener());
          exportDialog.setItems(actions);
          exportDialog.show();
        }
      }
      break;
    case R.id.doc_checklist_share_btn:
      // Share is enabled only when exactly one non-folder row is selected, so selectedDocs holds
      // one entry here; request code 6 is handled in onActivityResult.
      collectSelectedDocs(); // 同步已选中的文件
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putParcelableArrayList("datas", selectedDocs);
      intent.setClass(this, PrivateDocShareActivity.class);
      intent.putExtras(bundle);
      startActivityForResult(intent, 6);
      break;
    case R.id.doc_checklist_move_btn:
      collectSelectedDocs(); // 同步已选中的文件
      intent = new Intent();
      bundle = new Bundle();
      bundle.putInt("openModule", 0);
      bundle.putInt("operation", 4);
      bundle.putParcelableArrayList("datas", selectedDocs);
      intent.setClass(this, PrivateDocFolderActivity.class);
      intent.putExtra("dropboxtype", dropboxType);
      intent.putExtras(bundle);
      // Request code 4 closes this screen when the move screen returns RESULT_OK.
      startActivityForResult(intent, 4);
      break;
    case R.id.doc_checklist_del_btn:
    case R.id.dropbox_checklist_del_btn:
      if (deleteDialog != null) {
        deleteDialog.showAgain();
      } else {
        String[] deleteActions = new String[2];
        deleteActions[0] = getString(R.string.contacts_context_menu_delete);
        deleteActions[1] = getString(R.string.cancel);
        // 创建一个列表对话框
        deleteDialog = new ListDialog(this, new DeleteConfirmListener());
        // 设置列表项
        deleteDialog.setItems(deleteActions);
        deleteDialog.show();
      }
      break;
    case R.id.dropbox_checklist_download_btn:
      // This local shadows the userId field with a fresh value from the session.
      int userId = UserSession.getInstance().getUserId();
      TransferManager queue = TransferManager.getInstance();
      // 用户目录下的 .manifest 文件数
      int manifestCount = FileUtils.countFiles(new File(StoragePaths.docRoot + String.valueOf(userId)), ".manifest");
      // 临时目录下的 .manifest 文件数
      int tempManifestCount = FileUtils.countFiles(
          new File(StoragePaths.docRoot + String.valueOf(userId) + "/temp"), ".manifest");
      // 超过数量限制时提示
      if (dropboxType == 0 && manifestCount - tempManifestCount + queue.getDownloadCount() + selectedDocs.size() > 5
          && (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired()) && !PremiumFeatures.isPremiumPurchased()) {
        GuideManager.openPremiumGuide("B5", this);
      } else {
        for (PrivateDocData data : selectedDocs) {
          // selectedDocs is current because updateButtonStates rebuilt it after the last selection
          // change; folders are skipped and only files are queued.
          if (data.mimeType.equals("folder")) {
            continue;
          }
          // Each file gets its own temp folder named by the current milliseconds.
          String tempDic = String.valueOf(System.currentTimeMillis());// 每次下载出一个文件夹，文件夹名用时间戳
          String path = StoragePaths.docRoot + String.valueOf(userId) + "/temp/" + tempDic;// 临时下载路径
          // The id returned by the insert is handed to DownloadTask so the download is tied to
          // that document record.
          int id = PrivateDocUtils.insertDocument(data.remark, path, true, data.docId, data.fileKey, dropboxType + "");
          DownloadTask runnable = new DownloadTask(DropboxHelper.createApi(this), data.remark, data.fileKey, id,
              data.docId, path, null);
          if (dropboxType == 1) {
            // The smaller screen side becomes the max size; for example, 1080 x 1920 gives 1080.
            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
            int maxWidth = 0;
            if (screenWidth > screenHeight) {
              maxWidth = screenHeight;
            } else {
              maxWidth = screenWidth;
            }
            runnable.setMode(3);
            runnable.setContext(this);
            runnable.setMaxSize(maxWidth);
          } else if (dropboxType == 2) {
            runnable.setMode(2);
            runnable.setContext(this);
          }
          queue.addDownloadTask(runnable);
        }
        // The progress screen receives the same selection and type so it can list these transfers.
        Intent mintent = new Intent(this, DownloadUploadInfoActivity.class);
        Bundle mbundle = new Bundle();
        mbundle.putParcelableArrayList("datas", selectedDocs);
        mbundle.putBoolean("isDownload", true);
        mbundle.putInt("dropboxtype", dropboxType);
        mintent.putExtras(mbundle);
        startActivity(mintent);
      }
      // The screen closes whether the downloads were queued or the premium guide was shown.
      finish();
      break;
    default:
      break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only rows whose check icon is visible can toggle; the icon's tag carries the row index the
    // adapter set.
    if (parent.getId() == R.id.doc_checklist_listview) {
      selectedPositions = adapter.getCheckedState();
      ImageView checkView = (ImageView) view.findViewById(R.id.document_item_checkView);
      if (checkView.getVisibility() == View.VISIBLE) {
        int index = (Integer) checkView.getTag();
        boolean isChecked = !adapter.isChecked(index);
        if (isChecked) {
          selectedPositions.put(index, isChecked);
        } else {
          selectedPositions.remove(index);
        }
        adapter.setCheckIcon(checkView, isChecked);
        // The state is read back from the adapter so the count below matches what the list shows.
        // Example: with selectableCount 3, selecting the third row makes the size 3 and switches
        // the button to Unselect.
        selectedPositions = adapter.getCheckedState();
        if (selectedPositions.size() == selectableCount) {
          selectAllButton.setText(R.string.Unselect);
          allSelected = true;
        } else {
          selectAllButton.setText(R.string.albums_select_all);
          allSelected = false;
        }
        updateButtonStates();
      }
    }
  }

  public ArrayList<PrivateDocData> selectedDocs = new ArrayList<PrivateDocData>();

  /**
   * 同步已选中的文件
   */
  public final void collectSelectedDocs() {
    selectedDocs.clear();
    for (int i = 0; i < docs.size(); i++) {
      // A missing key counts as not selected.
      Boolean isSelected = selectedPositions.get(i);
      isSelected = isSelected == null ? false : isSelected;
      if (isSelected) {
        // Adapter items wrap the document in a ResultHolder; index i must match the same position
        // in docs.
        PrivateDocData data = (PrivateDocData) ((ResultHolder) adapter.getItem(i)).payload;
        selectedDocs.add(data);
      }
    }
  }

  /**
   * 设置按钮状态. 有选中项时才可删除和移动；
   * 类型为 0 时选中文件夹则不可下载、导出和分享；
   * 仅选中一个文件时才可分享
   */
  public final void updateButtonStates() {
    // Delete and move need only a non-empty selection; download, export and share also depend on
    // folder content and on the count.
    int size = selectedPositions.size();
    if (size > 0) {
      deleteButton.setEnabled(true);
      deleteButton.setBackgroundResource(R.drawable.icon_del);
      moveButton.setEnabled(true);
      moveButton.setBackgroundResource(R.drawable.icon_move);
      // Rebuilding selectedDocs here keeps it current for download and Dropbox upload, which use
      // it without collecting it again.
      collectSelectedDocs();
      boolean isFolder = false;
      for (PrivateDocData data : selectedDocs) {
        // Folders block download, export and share only when dropboxType is 0.
        if (data.mimeType.equals("folder") && dropboxType == 0) {
          isFolder = true;
          break;
        }
      }
      if (!isFolder) {
        downloadButton.setEnabled(true);
        downloadButton.setBackgroundResource(R.drawable.icon_download);
        exportButton.setEnabled(true);
        exportButton.setBackgroundResource(R.drawable.icon_upload);
        // Share needs exactly one selected item, e.g. two selected files leave it disabled.
        if (size == 1) {
          shareButton.setEnabled(true);
          shareButton.setBackgroundResource(R.drawable.icon_phonto);
        } else {
          shareButton.setEnabled(false);
          shareButton.setBackgroundResource(R.drawable.icon_phonto_no);
        }
      } else {
        downloadButton.setEnabled(false);
        downloadButton.setBackgroundResource(R.drawable.icon_download_no);
        shareButton.setEnabled(false);
        shareButton.setBackgroundResource(R.drawable.icon_phonto_no);
        exportButton.setEnabled(false);
        exportButton.setBackgroundResource(R.drawable.icon_upload_no);
      }
    } else {
      shareButton.setEnabled(false);
      shareButton.setBackgroundResource(R.drawable.icon_phonto_no);
      deleteButton.setEnabled(false);
      deleteButton.setBackgroundResource(R.drawable.icon_del_no);
      moveButton.setEnabled(false);
      moveButton.setBackgroundResource(R.drawable.icon_move_no);
      exportButton.setEnabled(false);
      exportButton.setBackgroundResource(R.drawable.icon_upload_no);
      downloadButton.setEnabled(false);
      downloadButton.setBackgroundResource(R.drawable.icon_download_no);
    }
  }

  public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int item) {
      switch (item) {
      case 0: // 删除
        // The selection is re-collected so the deletion covers exactly the rows checked now.
        collectSelectedDocs();
        if (openModule == 0) {
          for (PrivateDocData data : selectedDocs) {
            if (data.mimeType.equals("folder")) {
              // Folders are cleared through the scanner, and single files are deleted directly.
              new PrivateDocScanner(PrivateDocCheckListActivity.this, data.remark).clearRoot();
            } else {
              new PrivateDocFile(PrivateDocCheckListActivity.this, data.remark).delete();
            }
          }
          finish();
        } else if (openModule == 1) {
          // The dialog cannot be cancelled, so the user waits until the task callback closes the
          // screen.
          progressDialog.setCancelable(false);
          progressDialog.show();
          ArrayList<String> paths = new ArrayList<String>();
          for (PrivateDocData data : selectedDocs) {
            paths.add(data.remark);
          }
          // Every selected remote path is sent to one task; its callback closes the screen.
          DeleteFilesTask deleteTask =
              new DeleteFilesTask(new DropboxHelper.FolderInfoCallback() {

                @Override
                public void onResult(DropboxAPI.Entry ent) {
                  finish();
                }

              }, DropboxHelper.createApi(PrivateDocCheckListActivity.this), "/");
          deleteTask.execute(paths);
        }
      case 1:// 取消
        break;
      default:
        break;
      }
    }
  }

  public class ExportChoiceListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int item) {
      switch (item) {
      case 0:
        // If Dropbox is linked, the folder picker opens at once; otherwise authentication starts
        // and onResume resumes this step on return.
        if (DropboxHelper.isLinked(PrivateDocCheckListActivity.this, UserSession.getInstance().getUserId())) {
          Intent intent3 = new Intent();
          Bundle bundle3 = new Bundle();
          bundle3.putInt("openModule", 1);
          bundle3.putInt("operation", 3);
          bundle3.putParcelableArrayList("datas", selectedDocs);
          intent3.setClass(PrivateDocCheckListActivity.this, PrivateDocFolderActivity.class);
          intent3.putExtra("dropboxtype", dropboxType);
          intent3.putExtras(bundle3);
          startActivityForResult(intent3, 1);
        } else {
          DropboxHelper.startAuth(PrivateDocCheckListActivity.this,
              DropboxHelper.createApi(PrivateDocCheckListActivity.this), UserSession.getInstance().getUserId());
          pendingDropboxLogin = true;
        }
        break;
      case 1:
        // Export to storage opens the folder picker with openModule 2; request code 1 closes this
        // screen on success.
        collectSelectedDocs();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 2);
        bundle.putInt("operation", 1);
        bundle.putParcelableArrayList("datas", selectedDocs);
        intent.setClass(PrivateDocCheckListActivity.this, PrivateDocFolderActivity.class);
        intent.putExtra("dropboxtype", dropboxType);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
        break;
      case 2: {// 取消
      }
        break;
      default:
        break;
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request codes 1, 4 and 6 all close this screen on RESULT_OK; only sharing passes RESULT_OK
    // back to the caller.
    switch (requestCode) {
    case 1:
      // 结束当前页面
      if (resultCode == RESULT_OK) {
        finish();
      }
      break;
    case 4:
      if (resultCode == RESULT_OK) {
        finish();
      }
      break;
    case 6: // 分享文档
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK);
        // 关闭当前界面
        finish();
      }
      break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so both the list and the buttons reflect the current selection after
    // child screens return.
    refreshList();
    // dropbox登录返回
    if (pendingDropboxLogin) {
      // The flag is cleared before the link check, so a failed login does not retry on later
      // resumes.
      DropboxHelper.finishAuth(this, DropboxHelper.createApi(this));
      pendingDropboxLogin = false;
      if (DropboxHelper.isLinked(this, UserSession.getInstance().getUserId())) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 1);
        bundle.putInt("operation", 3);
        bundle.putParcelableArrayList("datas", selectedDocs);
        intent.setClass(PrivateDocCheckListActivity.this, PrivateDocFolderActivity.class);
        intent.putExtra("dropboxtype", dropboxType);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
      }
    }
  }
}
