/*
 * Shows a grid of photos, either encrypted hidden-album entries or device images, according to a
 * selecttype string from the launching intent that onCreate maps to selectType 1 to 5. Taps travel
 * from PhotoGridAdapter's listeners into toggleSelection, which keeps selectedItems and the title
 * button's label in step. In modes 1 and 2, tapping an image opens a single-photo preview, and its
 * result replaces the whole selection. The title button checks that the chosen files still exist
 * and returns them under "albumData". Mode 5 instead decrypts the picks into the lock-screen
 * folder on a worker thread and finishes when the handler gets message 3.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.LockScreenStore;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.ui.dialog.MessageDialog;
import app.imagecache.ImageLoader;
import app.util.LoadingDialog;
import app.util.BitmapUtils2;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 选择分享隐藏图片之一
 *
 */
public class SelectSendPhotosActivity extends BaseActivity implements
        View.OnClickListener {
    // 选择类型：1:system，2:hidden，3:passwordsystem，4:passwordhidden，5:lockscrhidden
    public int selectType;
    public TextView rightTitleText;
    public RelativeLayout rightTitleLayout;
    public GridView gridView;
    /**
     * Hidden-album rows, used only in modes 2, 4 and 5; device images go to visibleAlbumList
     * instead, and each mode loads just one of the two lists.
     */
    public ArrayList<AlbumData> albumList;
    /**
     * Rebuilt by the hidden-file existence checks and sent back as the "albumData" result extra
     * with entryType "1".
     */
    public ArrayList<AlbumData> selectedAlbums;
    /**
     * Rebuilt by the device-file existence checks and sent back as "albumData" with entryType "2".
     */
    public ArrayList<VisibleAlbumData> selectedVisibleAlbums;
    public ArrayList<VisibleAlbumData> visibleAlbumList;
    public PhotoGridAdapter adapter;
    // 屏幕的短边和长边
    public int screenShortSide;
    public int screenLongSide;
    /**
     * Read from the "albumId" extra and passed unchanged to listAlbumsByTypeAndAId when hidden
     * photos are loaded.
     */
    public String albumId;
    //当前图片的数量
    public int currentNums;

    /**
     * Created in initViews and shown non-cancelable during the mode 5 save. The handler or
     * onDestroy dismisses it and sets it to null.
     */
    public LoadingDialog progressDialog;
    /**
     * Only the first mode 5 save runs the copy loop, because the shown code sets this to false and
     * never back to true. A repeated tap just posts the finish message again.
     */
    public boolean readyToSave = true;

    public final int maxSelectable = 3;
    /**
     * In hidden modes the key is AlbumData.type, and in device modes it is VisibleAlbumData.id;
     * the value is the item itself. The existence checks cast the values back, so every entry must
     * match the current mode.
     */
    public HashMap<Integer, Object> selectedItems = new HashMap<Integer, Object>();

    /**
     * A no-argument Handler created as an activity field binds to the main thread's Looper. This
     * lets the save thread close the dialog and finish the activity on the UI thread. Any message
     * other than 3 is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==3){
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
            }
        }
    };

    /**
     * 缩略图，点击某张图片的选中效果
     *
     * @param position
     */
    public void toggleSelection(int position) {
        // Stays 0 if selectType is outside 1 to 5, so every such tap would share one key.
        Integer positionKey = 0;

        // The limit depends on the mode. For example, mode 3 with currentNums 4 allows 10 - 4 = 6
        // picks, and mode 5 allows 32.
        int maxnumbers = 5;//一次共享最多只能共享5张图片
        if (selectType == 3 || selectType == 4) {// 系统相册中的图片；密码保护中隐藏图片
            maxnumbers = 10 - currentNums;
        } else if (selectType == 1 || selectType == 2) {
            maxnumbers = 5;
        } else if(selectType == 5){
            maxnumbers = 32;
        }

        if (selectType == 2 || selectType == 4 || selectType == 5) {// 发表共享；密码保护中隐藏图片
            // AlbumData.type holds the row's _id, so each hidden photo has its own key and a tap on
            // a selected one removes its entry.
            positionKey = albumList.get(position).type;
        } else if (selectType == 1 || selectType == 3) {
            positionKey = visibleAlbumList.get(position).id;
        }

        // A missing key means the tapped item is not selected yet, so this branch adds it; the
        // else branch removes it.
        if (null == selectedItems.get(positionKey)) {// 当前点击的位置
            // The limit dialog blocks adding only in modes 3 to 5. For example, in mode 4 with
            // currentNums 7, the fourth new pick shows the dialog and returns without changing
            // anything. Modes 1 and 2 are not stopped here; reaching 5 puts the adapter into
            // select mode instead.
            if (selectedItems.size() >= maxnumbers && (selectType == 3 || selectType == 4 || selectType == 5)) {
                MessageDialog messageDialog = new MessageDialog(SelectSendPhotosActivity.this);
                String string = getResources().getString(R.string.password_most_photo_nums);
                if(selectType == 5){
                    string = getResources().getString(R.string.password_most_photo_nums2);
                }
                messageDialog.setTitle(R.string.activation_dialog_title);
                messageDialog.setMessageText(string);
                messageDialog.setSingleButton(R.string.more_activity_rate_ok, null);
                messageDialog.setCancelable(false);
                messageDialog.show();
                return;
            }

            // For modes 3 to 5 the check above already guarantees room, so the item is stored
            // under its key. Which list it comes from depends on the mode.
            if (selectedItems.size() <= maxnumbers && (selectType == 2 || selectType == 4 || selectType == 5)) {
                selectedItems.put(positionKey, albumList.get(position));
            } else if (selectedItems.size() <= maxnumbers && (selectType == 1 || selectType == 3)) {
                selectedItems.put(positionKey, visibleAlbumList.get(position));
            }

            if (selectedItems.size() > 0) {
                if (selectType == 1 || selectType == 2) {
                    // The shown count is capped at 5, so the label reads at most "(5/5)", for
                    // example "Send (3/5)".
                    int selectsize =  selectedItems.size() <= 5 ? selectedItems.size() : 5;
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    String shareStr = getResources().getString(R.string.send) + " (" + selectsize + "/5)";
                    rightTitleText.setText(shareStr);
                } else if (selectType == 3 || selectType == 4 || selectType == 5) {
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    String photoStr = getResources().getString(R.string.done) + " (" + selectedItems.size() + ")";
                    rightTitleText.setText(photoStr);
                }
            } else {
                if (selectType == 1 || selectType == 2) {
                    rightTitleLayout.setVisibility(View.GONE);
                }
            }
            // In modes 1 and 2, reaching 5 picks turns on select mode. getView then hides
            // unchecked boxes and the touch listener blocks them.
            if (selectedItems.size() >= maxnumbers && adapter.isSelectMode() == false) {
                if (selectType == 1 || selectType == 2) {
                    // 已经达到选择图片的数量且没有处于选中模式
                    adapter.setSelectMode(true);
                }
            }
        } else {// 取消选择

            // The entry is removed only when the map is not empty; removing an absent key changes
            // nothing.
            if (selectedItems.size() > 0) {
                selectedItems.remove(positionKey);
            }
            if (selectedItems.size() > 0) {
                if (selectType == 1 || selectType == 2) {

                    int selectsize =  selectedItems.size() <= 5 ? selectedItems.size() : 5;
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    String shareStr = getResources().getString(R.string.send) + " (" + selectsize + "/5)";
                    rightTitleText.setText(shareStr);
                } else if (selectType == 3 || selectType == 4 || selectType == 5) {
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    String photoStr = getResources().getString(R.string.done) + " (" + selectedItems.size() + ")";
                    rightTitleText.setText(photoStr);
                }
            } else {
                // Modes 3 to 5 keep the Done button visible with a bare "Done" even with nothing
                // picked, so an empty choice can still be confirmed. Modes 1 and 2 hide Send
                // instead.
                if(selectType == 3 || selectType == 4 ||selectType == 5){
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    String photoStr = getResources().getString(R.string.done);
                    rightTitleText.setText(photoStr);
                } else {
                    rightTitleLayout.setVisibility(View.GONE);
                }

            }
            // Dropping below the limit in modes 1 and 2 leaves select mode, which makes unchecked
            // boxes visible and touchable again.
            if (selectedItems.size() < maxnumbers && adapter.isSelectMode()) {
                if (selectType == 1 || selectType == 2) {
                    // 还没有达到选择图片的数量且处于选中模式
                    adapter.setSelectMode(false);
                }
            }
        }

    }

    /**
     * 删除之前的锁屏数据库信息和对应的锁屏文件
     */
    public final void deleteLockScreenFiles() {
        // The rows must be read before the table is cleared, or their file paths would be lost.
        // Only files of rows with type 2 or 4 are deleted from disk; other rows lose only their
        // table entry.
        ArrayList<LockScreenData> lslList;
        lslList = LockScreenStore.listLockScreens(SelectSendPhotosActivity.this);
        LockScreenStore.clearLockScreen(SelectSendPhotosActivity.this);
        for (LockScreenData lockData : lslList) {
            if (lockData.type == 2 || lockData.type == 4) {
                FileUtils.deleteFile(new File(lockData.path));
            }
        }
    }

    /**
     * Runs from onStart, so the list is fetched again each time the screen becomes visible. A null
     * list from the query closes the activity. Mode 3 loads the same device list as mode 1.
     */
    public final void loadAlbums() {
        if (selectType == 2 || selectType == 4 || selectType == 5) {// 分享中创建相册2; 密码保护4：隐藏图片; 锁屏获取隐藏图片5 ：
            albumList = AlbumDataTableOperation.listAlbumsByTypeAndAId(SelectSendPhotosActivity.this, albumId, "1");

            if (albumList != null) {
                adapter.setAlbums(albumList);
                adapter.notifyDataSetChanged();
            }else{
                finish();
            }
        } else if (selectType == 1) {// 分享中获取设备中相册
            visibleAlbumList = AlbumDataTableOperation.listDeviceImages(SelectSendPhotosActivity.this);
            if (visibleAlbumList != null) {
                adapter.setVisibleAlbums(visibleAlbumList);
                adapter.notifyDataSetChanged();
            }else{
                finish();
            }
        } else if (selectType == 3) {// 密码保护系统图片3
            visibleAlbumList = AlbumDataTableOperation.listDeviceImages(SelectSendPhotosActivity.this);
            if (visibleAlbumList != null) {
                adapter.setVisibleAlbums(visibleAlbumList);
                adapter.notifyDataSetChanged();
            }else{
                finish();
            }
        }
    }

    public final void updateGridColumns() {
        // Portrait keeps 4 columns. In landscape the column count is the long side divided by the
        // cell height that getView uses. For example, at 1920x1080 the cell height is 1080/4 - 5 =
        // 265, so there are 1920/265 = 7 columns.
        int currentGridColumns = 4;
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int screenWidth = defaultDisplay.getWidth();
        int screenHeight = defaultDisplay.getHeight();
        if (screenWidth > screenHeight) {
            // 横屏,
            screenShortSide = defaultDisplay.getHeight();
            screenLongSide = defaultDisplay.getWidth();
            currentGridColumns = screenLongSide / (screenShortSide / 4 - 5);
        } else {
            //竖屏
            screenShortSide = defaultDisplay.getWidth();
            screenLongSide = defaultDisplay.getHeight();
        }
        // screenShortSide is set just above and getView reads it for cell height. onCreate calls
        // this method before onStart loads any data.
        gridView.setNumColumns(currentGridColumns);// 设置列数

    }

    /**
     * Copies selectedItems into selectedAlbums in map iteration order and checks that each path in
     * title exists. It returns true at the first missing file, which leaves the list partial;
     * callers use the list only when this returns false. An empty selection returns false with an
     * empty list.
     */
    public final boolean hasMissingHiddenFiles() {
        selectedAlbums = new ArrayList<AlbumData>();
        for (Map.Entry<Integer, Object> entry : selectedItems.entrySet()) {
            AlbumData album = (AlbumData) entry.getValue();
            String filename = album.title;
            selectedAlbums.add(album);

            if (!new File(filename).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the first entry whose type equals the argument and reports whether that file
     * is missing. If no entry matches, it returns true. onActivityResult calls it right after
     * resetting the selection to one item, so selectedAlbums then holds that item.
     */
    public final boolean isHiddenAlbumFileMissing(int type) {
        selectedAlbums = new ArrayList<AlbumData>();
        for (Map.Entry<Integer, Object> entry : selectedItems.entrySet()) {
            AlbumData album = (AlbumData) entry.getValue();
            if (album.type != type) {
                continue;
            }

            String filename = album.title;
            selectedAlbums.add(album);

            if (!new File(filename).exists()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Device counterpart of hasMissingHiddenFiles. It fills selectedVisibleAlbums and checks each
     * path, stopping at the first one that is gone.
     */
    public final boolean hasMissingVisibleFiles() {
        selectedVisibleAlbums = new ArrayList<VisibleAlbumData>();
        for (Map.Entry<Integer, Object> entry : selectedItems.entrySet()) {
            VisibleAlbumData data = (VisibleAlbumData) entry.getValue();
            selectedVisibleAlbums.add(data);

            if (!new File(data.path).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Device counterpart of isHiddenAlbumFileMissing, matching on id. It returns the first match's
     * missing state, or true when nothing matches.
     */
    public final boolean isVisibleAlbumFileMissing(int type) {
        selectedVisibleAlbums = new ArrayList<VisibleAlbumData>();
        for (Map.Entry<Integer, Object> entry : selectedItems.entrySet()) {
            VisibleAlbumData album = (VisibleAlbumData) entry.getValue();
            if (album.id != type) {
                continue;
            }

            selectedVisibleAlbums.add(album);

            if (!new File(album.path).exists()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads selectType to pick the title button's label and visibility, so onCreate must set the
     * mode before calling this. The adapter gets this activity as its context because its click
     * listeners cast the context back to call toggleSelection and openSinglePhotoPreview.
     */
    public final void initViews() {
        progressDialog = new LoadingDialog(this);
        rightTitleText = (TextView) findViewById(R.id.common_title_right_tv);
        rightTitleText.setText(getString(R.string.send));
        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        if (selectType == 1 || selectType == 2) {
            String sendStr = getResources().getString(R.string.send);
            rightTitleText.setText(sendStr);
            rightTitleLayout.setVisibility(View.GONE);
        } else if (selectType == 3 || selectType == 4 || selectType == 5) {
            String doneStr = getResources().getString(R.string.done);
            rightTitleText.setText(doneStr);
            rightTitleLayout.setVisibility(View.VISIBLE);
        }
        gridView = (GridView) findViewById(R.id.select_sendphoto_select_gridview);

        adapter = new PhotoGridAdapter(this);
        gridView.setAdapter(adapter);
    }

    /**
     * 单个图片预览
     *
     * @param position
     */
    public void openSinglePhotoPreview(int position) {
        // 跳转页面
        String imgurl = "";
        if (selectType == 2 || selectType == 4 || selectType == 5) {
            imgurl = albumList.get(position).title;
        } else if (selectType == 1 || selectType == 3) {
            int type = visibleAlbumList.get(position).id;
            imgurl = visibleAlbumList.get(position).path;
        }
        Intent intent = new Intent(SelectSendPhotosActivity.this, SelectSendSinglePhotoActivity.class);
        intent.putExtra("pos", position);
        intent.putExtra("imgurl", imgurl);
        intent.putExtra("phototype", selectType);
        if (selectType == 2 || selectType == 4 || selectType == 5) {// 分享中创建相册
            startActivityForResult(intent, 1);
        } else if (selectType == 1 || selectType == 3) {// 分享中获取设备中相册1 or密码类中系统相册3
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Runs on a new thread, so the UI stays responsive while files are decrypted. It always ends
     * by posting message 3, which closes the dialog and finishes the activity on the main thread.
     */
    public final void saveSelectedPhotosInBackground() {
        new Thread() {
            @Override
            public void run() {

                if (readyToSave) {
                    readyToSave = false;
                    // Old lock-screen rows and files are removed first so the numbering restarts
                    // at 1.
                    deleteLockScreenFiles();
                    int index = 1;
                    for (Map.Entry entry : selectedItems.entrySet()) {
                        AlbumData albumData = (AlbumData) entry.getValue();
                        String srcPath = albumData.title;
                        // Selected photos whose encrypted source file is gone are skipped without
                        // using up an index.
                        if (!new File(srcPath).exists()) {
                            continue;
                        }
                        String lockScreenPath = StoragePaths.LOCK_SCREEN_PATH;
                        File dir = new File(lockScreenPath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // The index is appended directly to the folder path string; no separator
                        // is added here.
                        lockScreenPath += String.valueOf(index);
                        // 将原加密文件解密并存入锁屏文件夹，同时更新数据库
                        LocalCrypto crypto = new LocalCrypto();
                        // Decryption uses the current session user's id, so the output depends on
                        // who is signed in.
                        String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
                        int width = 0;
                        int height = 0;
                        Bitmap bitmap = crypto.decryptBitmap(srcPath, width, height, userId);
                        // The index moves forward only when a save succeeds, so numbering has no
                        // gaps. For example, if the second of three picks fails to save, the third
                        // is written as 2.
                        if (BitmapUtils2.saveBitmap(bitmap, lockScreenPath)) {
                            LockScreenData data = new LockScreenData();
                            data.type = 4;
                            data.path = lockScreenPath;
                            data.index = String.valueOf(index);
                            index++;
                            LockScreenStore.saveLockScreen(data, SelectSendPhotosActivity.this);
                        }
                    }
                }
                handler.obtainMessage(3).sendToTarget();
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String pos = data.getStringExtra("pos");
                    int position = 0;
                    try {
                        position = Integer.valueOf(pos);
                    } catch (Exception e) {
                    }

                    // The selection is replaced by this item alone, keyed by its type.
                    int fileType = albumList.get(position).type;
                    selectedItems.clear();
                    selectedItems.put(fileType, albumList.get(position));

                    boolean missingFile = isHiddenAlbumFileMissing(fileType);
                    if (!missingFile) {
                        Intent intentBack = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("entryType", "1");
                        bundle.putSerializable("albumData", selectedAlbums);
                        intentBack.putExtras(bundle);
                        setResult(RESULT_OK, intentBack);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String pos = data.getStringExtra("pos");
                    int position = 0;
                    try {
                        position = Integer.valueOf(pos);
                    } catch (Exception e) {
                    }
                    int fileType = visibleAlbumList.get(position).id;
                    selectedItems.clear();
                    selectedItems.put(fileType, visibleAlbumList.get(position));
                    boolean missingFile = isVisibleAlbumFileMissing(fileType);

                    if (!missingFile) {
                        Intent intentBack = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("entryType", "2");
                        bundle.putSerializable("albumData", selectedVisibleAlbums);
                        intentBack.putExtras(bundle);
                        setResult(RESULT_OK, intentBack);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:// 分享
                if (selectType == 2) {// 分享加密图片
                    if (selectedItems.size() > 5) {
                        FileUtils.showToast(this, R.string.share_no_more_than,
                                Toast.LENGTH_SHORT);
                    } else {
                        boolean hasMissingFiles = hasMissingHiddenFiles();
                        if (!hasMissingFiles) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "1");
                            bundle.putSerializable("albumData", selectedAlbums);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                        } else {
                            Toast.makeText(this, R.string.share_losed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        finish();
                    }
                } else if (selectType == 4) {// 密码保护中隐藏图片
                    if (selectedItems.size() > 10 - currentNums) {
                        FileUtils.showToast(this, R.string.share_no_more_than,
                                Toast.LENGTH_SHORT);
                    } else {
                        boolean hasMissingFiles = hasMissingHiddenFiles();
                        if (!hasMissingFiles) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "1");
                            bundle.putSerializable("albumData", selectedAlbums);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                        } else {
                            Toast.makeText(this, R.string.share_losed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        finish();
                    }
                } else if (selectType == 5) {// 锁屏
                    // The dialog is shown non-cancelable so it cannot be dismissed while the save
                    // thread is still writing files.
                    if (progressDialog != null) {
                        progressDialog.show();
                        progressDialog.setCancelable(false);
                    }
                    saveSelectedPhotosInBackground();
                } else if (selectType == 1) {// 分享中获取设备相册的图片
                    if (selectedItems.size() > 5) {
                        FileUtils.showToast(this, R.string.share_no_more_than,
                                Toast.LENGTH_SHORT);
                    } else {
                        boolean hasMissingFiles = hasMissingVisibleFiles();
                        if (!hasMissingFiles) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "2");
                            bundle.putSerializable("albumData", selectedVisibleAlbums);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                        } else {
                            Toast.makeText(this, R.string.share_losed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        finish();
                    }
                } else if (selectType == 3) {// 密码保护中系统相册
                    if (selectedItems.size() > 10 - currentNums) {
                        FileUtils.showToast(this, R.string.share_no_more_than,
                                Toast.LENGTH_SHORT);
                    } else {
                        boolean hasMissingFiles = hasMissingVisibleFiles();
                        if (!hasMissingFiles) {
                            Bundle bundle = new Bundle();
                            bundle.putString("entryType", "2");
                            bundle.putSerializable("albumData", selectedVisibleAlbums);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                        } else {
                            Toast.makeText(this, R.string.share_losed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        finish();
                    }
                }
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.select_send_photos);
        setCommonTitle(getString(R.string.albums_select_photos));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumId = bundle.getString("albumId");
            currentNums = getIntent().getIntExtra("currentnums", 0);
            selectType = 2;
            if (bundle.getString("selecttype").equals("hidden")) {
                selectType = 2;
            }
            if (bundle.getString("selecttype").equals("system")) {
                selectType = 1;
            }
            if (bundle.getString("selecttype").equals("passwordsystem")) {
                selectType = 3;
            }
            if (bundle.getString("selecttype").equals("passwordhidden")) {
                selectType = 4;
            }
            if (bundle.getString("selecttype").equals("lockscrhidden")) {
                selectType = 5;
            }
        }

        // initViews must run before updateGridColumns, because updateGridColumns sets columns on
        // the gridView that initViews looks up.
        initViews();
        updateGridColumns();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the image loader's cache for this context when the screen goes away.
        ImageLoader.getInstance(this).clearCache();

        // Dismisses a still-showing dialog, because a dialog left open after its activity is
        // destroyed leaks its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStart() {
        // Reloading here also runs when the user comes back from the preview screen.
        super.onStart();
        loadAlbums();
    }

    /**
     * Serves both data sources; selectType decides whether albums or visibleAlbums backs each
     * position. checkedStates holds one flag per position, and getView and the click listeners
     * read and write it to keep checkbox state across recycled views.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        public ArrayList<AlbumData> albums;
        public ArrayList<VisibleAlbumData> visibleAlbums;
        public boolean selectMode = false;

        public Context context;
        /**
         * Indexed by grid position. It must have at least as many entries as the backing list, or
         * get(position) throws an IndexOutOfBoundsException.
         */
        public List<Boolean> checkedStates = new ArrayList<Boolean>();

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Appends one false per item to checkedStates without clearing it, so flags from earlier
         * loads keep their positions.
         */
        public void setAlbums(ArrayList<AlbumData> albums) {
            this.albums = albums;
            if (albums != null) {
                for (int i = 0; i < albums.size(); i++) {
                    checkedStates.add(false);
                }
            }
        }

        public void setVisibleAlbums(ArrayList<VisibleAlbumData> visibleAlbums) {
            this.visibleAlbums = visibleAlbums;
            if (visibleAlbums != null) {
                for (int i = 0; i < visibleAlbums.size(); i++) {
                    checkedStates.add(false);
                }
            }
        }

        public void setSelectMode(boolean selectMode) {
            this.selectMode = selectMode;
        }

        /**
         * The context must be a SelectSendPhotosActivity, because the listeners in getView cast it
         * to one.
         */
        public PhotoGridAdapter(Context context) {
            super();
            this.context = context;
            checkedStates.clear();
        }

        @Override
        public int getCount() {
            // A list that is not loaded yet, or an unknown mode, gives 0 items, so the grid stays
            // empty instead of failing.
            if (selectType == 2 || selectType == 4 || selectType == 5) {
                if (albums != null)
                    return albums.size();
            }
            if (selectType == 1 || selectType == 3) {
                if (visibleAlbums != null)
                    return visibleAlbums.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {

            if (selectType == 2 || selectType == 4 || selectType == 5) {
                if (albums != null)
                    return albums.get(position);
            }
            if (selectType == 1 || selectType == 3) {
                if (visibleAlbums != null)
                    return visibleAlbums.get(position);
            }
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Positions double as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) SelectSendPhotosActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.select_photo_item, null);
                holder.image = view.findViewById(R.id.select_photo_item_image);
                holder.checkBox = view.findViewById(R.id.select_photo_item_check_image);
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                params.height = screenShortSide / 4 - 5;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                params.height = screenShortSide / 4 - 5;
            }

            // In modes 1 and 2 an image tap opens the preview. In modes 3 to 5 it flips the
            // checkbox if the item is checked or there is room under 10 (32 in mode 5) minus
            // currentNums. toggleSelection is called either way, and it shows the limit dialog
            // when there is no room.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectSendPhotosActivity activity = (SelectSendPhotosActivity) context;
                    if (selectType == 1 || selectType == 2) {
                        activity.openSinglePhotoPreview(position);
                    } else if (selectType == 3 || selectType == 4 || selectType == 5) {
                        int maxNumbers = 10;
                        if (selectType == 5) {
                            maxNumbers = 32;
                        }

                        boolean isChecked = checkedStates.get(position);
                        if (isChecked || (!isChecked && selectedItems.size() < (maxNumbers - currentNums))) {
                            // The checkbox is looked up through the image's parent layout, because
                            // this listener holds only the image view.
                            RelativeLayout parent = (RelativeLayout) v.getParent();
                            CheckBox check = (CheckBox) parent.findViewById(R.id.select_photo_item_check_image);
                            check.setChecked(!isChecked);
                            checkedStates.set(position, check.isChecked());
                        }
                        activity.toggleSelection(position);
                    }
                }
            });

            // The checked state is restored from the flag on every bind, because a recycled cell
            // may still show another position's state.
            holder.checkBox.setChecked(checkedStates.get(position));
            if (selectType == 3 || selectType == 4 || selectType == 5) {
                holder.checkBox.setButtonDrawable(R.drawable.select_on_checkbox3);
            } else if (selectType == 1 || selectType == 2) {
                holder.checkBox.setButtonDrawable(R.drawable.select_on_checkbox2);
            }

            // Returning true consumes the touch. So in modes 1 and 2, while select mode is on, an
            // unchecked box cannot be ticked; checked boxes still respond.
            holder.checkBox.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    CheckBox checkBox = (CheckBox) v;
                    if (selectMode && !checkBox.isChecked()) {
                        if (selectType == 1 || selectType == 2) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
            });
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The CheckBox has already toggled itself before onClick runs, so the flag
                    // copies its new state after the selection is updated.
                    if (selectType == 1 || selectType == 2) {
                        CheckBox checkBox = (CheckBox) v;
                        checkBox.isChecked();
                        ((SelectSendPhotosActivity) context).toggleSelection(position);
                        checkedStates.set(position, checkBox.isChecked());
                    } else {
                        boolean isChecked = checkedStates.get(position);
                        //锁屏
                        int maxNumbers = 10;
                        if (selectType == 5) {
                            maxNumbers = 32;
                        }

                        // This condition reduces to "not checked and no room left". The box is
                        // forced back to unchecked, and toggleSelection then shows the limit
                        // dialog. For example, in mode 4 with currentNums 8, a third new pick
                        // reverts.
                        if (!isChecked && (isChecked || selectedItems.size() >= (maxNumbers - currentNums))) {
                            CheckBox check = (CheckBox) v;
                            check.setChecked(false);
                            ((SelectSendPhotosActivity) context).toggleSelection(position);
                        } else {
                            RelativeLayout parent = (RelativeLayout) v.getParent();
                            CheckBox check = (CheckBox) parent.findViewById(R.id.select_photo_item_check_image);
                            // The stored flag is the source of truth, so the box is set to the
                            // opposite of the flag rather than left as the click toggled it.
                            check.setChecked(!isChecked);
                            ((SelectSendPhotosActivity) context).toggleSelection(position);
                            checkedStates.set(position, check.isChecked());
                        }
                    }
                }
            });

            if (selectType == 2 || selectType == 4 || selectType == 5) {
                // 分享中创建相册2；密码保护4：隐藏图片；锁屏获取隐藏图片5 ：
                String imgUrl = albums.get(position).title;
                // Hidden items are loaded from the file path stored in title, tagged "hidden",
                // with a placeholder shown until the image arrives.
                ImageLoader.getInstance(context).display(holder.image, imgUrl, "hidden",
                        R.drawable.nophoto);
            } else if (selectType == 1 || selectType == 3) {
                // 分享中获取设备中相册1;密码保护类中系统相册3
                int albumType = visibleAlbums.get(position).id;
                // A thumbnail path found by id lookup is cached on the item so later binds skip
                // the query. If there is no thumbnail, the full image path is used.
                String imgUrl = visibleAlbums.get(position).thumbnailPath;

                if(imgUrl == null){
                    imgUrl = AlbumDataTableOperation.getThumbnailPath(SelectSendPhotosActivity.this,albumType);
                    visibleAlbums.get(position).thumbnailPath = imgUrl;
                }

                if (imgUrl == null) {//没有缩略图
                    imgUrl = visibleAlbums.get(position).path;
                }
                ImageLoader.getInstance(context).displayWithRequestSize(holder.image,
                        imgUrl, "visible", R.drawable.nophoto, albumType);

            }

            // gridview实例选中模式和普通模式
            if (selectMode) {
                // In select mode only checked boxes stay visible, so no new pick can be made until
                // one is cleared; outside select mode all boxes show.
                if (!checkedStates.get(position)) {
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            return view;
        }

        /**
         * Holds the two child views looked up once per inflated cell, so recycled cells skip
         * findViewById.
         */
        public class ViewHolder {
            public ImageView image;
            public CheckBox checkBox;
        }
    }
}
