/*
 * Shows the images of one album in a three-column grid and lets the user either pick a chat
 * background or choose up to 32 images to become lock-screen pictures. onStart reads the album
 * source from the intent and fills albumList, either from a MediaStore bucket or from the app's
 * "albumdata" table, then posts message 3 so the handler hands the list to AlbumGridAdapter. In
 * chat-background mode a single tap copies the image, fixes its rotation, stores it and finishes.
 * In lock-screen mode taps toggle entries in selectedMap, and the right title button starts a
 * worker thread that copies each file into the lock-screen folder, posting message 5 per file.
 * When the last message 5 arrives, copyToLockScreen replaces the stored lock screens on a second
 * thread and posts msgFinish to close the activity.
 */
package ws.cysano.im.ui.others;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.LockScreenStore;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.guide.GuideManager;
import j.a.a.g.model.NumberInfo;
import app.chat.util.PhotoUtil;
import app.ui.dialog.MessageDialog;
import app.imagecache.ImageLoader;
import app.premium.util.PremiumFeatures;
import app.util.BitmapUtil;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PathUtil;
import app.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Acts as its own grid click and title-button listener; state is held in public fields shared
 * between the UI thread, the copy thread and the handler.
 */
public class VisibleAlbumGridActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Read once in onCreate; getView sizes every thumbnail square from it.
     */
    public int screenWidth;
    @SuppressWarnings("unused")
    public int screenHeight;
    public TextView selectedText;// 选择图片的张数
    public RelativeLayout bottomLayout;// 地部的布局
    public AlbumGridAdapter adapter;
    /**
     * Keys are VisibleAlbumData.id values and each value is the VisibleAlbumData itself, so
     * tapping the same id again removes it instead of adding a duplicate.
     */
    public HashMap<Integer, Object> selectedMap = new HashMap<Integer, Object>();// 选择好的图片集合
    /**
     * Kept in step with selectedMap.size() by onItemClick; the handler compares copyIndex against
     * it to detect the last copied file.
     */
    public int selectedCount = 0;
    public GridView gridView;
    public String bucketId;
    public int albumType;
    public String dataPath;
    /**
     * Backs the grid; after copying finishes it is overwritten with the copied entries so
     * copyToLockScreen can read their new paths.
     */
    public ArrayList<VisibleAlbumData> albumList = null;
    /**
     * Built by the copy thread from selectedMap's values; entries have their path and title
     * rewritten to the copied file.
     */
    public ArrayList<VisibleAlbumData> selectedDatas;
    public TextView titleRightText;
    public TextView titleText;
    public MessageDialog progressDialog;
    public ProgressBar progressBar;

    /**
     * Cleared by the progress dialog's cancel button; the copy thread checks it before each file
     * and the handler drops message 5 while it is false.
     */
    public boolean isCopying = false; // 是否可以继续缓存下一张图片
    /**
     * Counts message-5 arrivals; with 3 selected it goes 0→1→2, and on the third message 2 >= 3 -
     * 1 triggers completion.
     */
    public int copyIndex = 0; // 当前被缓存的图片编号
    /**
     * Upper bound on selectedMap; onItemClick ignores new selections once this many are held.
     */
    public final int maxSelectCount = 32;
    /**
     * Set from the "isChatBg" extra; switches taps from multi-select to an immediate background
     * pick.
     */
    public boolean isChatBg = false;
    /**
     * When true the chosen background path is returned in the result intent as "bgPath" instead of
     * being written to ChatPersonalSettings.
     */
    public boolean isSingle = false;
    public int lockScreenType;

    /**
     * Lets copyToLockScreen do its work only once; the thread clears it before deleting old lock
     * screens.
     */
    public boolean shouldSaveToLockScreen = true;
    /**
     * Message code that makes the handler set RESULT_OK and close the activity.
     */
    public final int msgFinish = 33;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		releaseImageCache();
	}

    /**
     * Takes the list before clearing the store so the image paths are still known when deleting
     * the files afterwards.
     */
    public final void clearLockScreenFiles() {
        ArrayList<LockScreenData> lockscreenList = LockScreenStore.listLockScreens(VisibleAlbumGridActivity.this);
        LockScreenStore.clearLockScreen(VisibleAlbumGridActivity.this);
        // Entries of other types keep their files; only the store record is cleared for them.
        for (LockScreenData lockscreen : lockscreenList) {
            // only entries of type 2 or 4 have their image file deleted
            if (lockscreen.type == 2 || lockscreen.type == 4) {
                File lkImg = new File(lockscreen.path);
                FileUtils.deleteFile(lkImg);
            }
        }
    }

    /**
     * Builds albumList from the "albumdata" rows whose aId equals bucketId, newest _id first.
     */
    public final void loadAlbumFromDatabase() {
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(this).getReadableDatabase();
        StringBuffer stringBuf;

        stringBuf = new StringBuffer();
        stringBuf.append("aId").append("  = ?");
        String where = stringBuf.toString();
        String[] whereArgs = {bucketId};

        // Cleared before querying so reloading in a later onStart does not duplicate entries.
        albumList.clear();
        Cursor cursor = db.query("albumdata", null, where, whereArgs, null, null, "_id desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int srcMsgId = cursor.getInt(cursor.getColumnIndex("msgId"));
                int vFlag = cursor.getInt(cursor
                        .getColumnIndex("videoFlag"));
                // Rows tied to a message (msgId > 0) or flagged as video are skipped, so the grid
                // only shows stand-alone images.
                if (srcMsgId > 0 || vFlag == 1) {
                    cursor.moveToNext();
                } else {
                    VisibleAlbumData visibleAlbumData = new VisibleAlbumData();
                    visibleAlbumData.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // The stored imageUrl is turned into a local file path before the existence
                    // check below.
                    visibleAlbumData.path = PathUtil.toLocalPath(cursor.getString(cursor
                            .getColumnIndex("imageUrl")));
                    visibleAlbumData.title = "";
                    visibleAlbumData.bucketName = "";
                    // Rows whose file is gone from disk are dropped silently.
                    if (new File(visibleAlbumData.path).exists()) {
                        albumList.add(visibleAlbumData);
                    }
                    cursor.moveToNext();
                }
            }
        }
        DatabaseHelper.closeCursor(db, cursor);
        // Nothing is posted for an empty result, so the adapter keeps whatever data it had before.
        if (albumList.size() > 0) {
            Message message = handler.obtainMessage();
            message.what = 3;
            handler.sendMessage(message);
        }
    }


    /**
     * Fills albumList from the MediaStore images in the bucket with id bucketId, most recently
     * modified first.
     */
    public final void loadAlbumFromMediaStore() {
        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.BUCKET_ID + " =  ?", new String[]{String.valueOf(bucketId)},
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
            albumList.clear();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VisibleAlbumData visibleAlbumData = new VisibleAlbumData();
                visibleAlbumData.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                visibleAlbumData.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                visibleAlbumData.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                visibleAlbumData.bucketName = cursor
                        .getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Only this branch records the bucket id on each entry.
                visibleAlbumData.bucketId = bucketId;

                if (new File(visibleAlbumData.path).exists()) {
                    albumList.add(visibleAlbumData);
                }
                cursor.moveToNext();
            }
            cursor.close();
            // As in the database loader, message 3 is posted only when at least one image survived
            // the existence check.
            if (albumList.size() > 0) {
                Message message = handler.obtainMessage();
                message.what = 3;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            Logger.info("VisibleAlbumGridActivity", "permission err :"+e.getLocalizedMessage());
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Drops cached bitmaps in the shared ImageLoader and requests a garbage collection before the
     * activity goes away.
     */
    public final void releaseImageCache() {
        ImageLoader.getInstance(VisibleAlbumGridActivity.this).clearCache();
        System.gc();
    }

    /**
     * Created with the activity, so handleMessage runs on the UI thread; worker threads post codes
     * 5, 6 and msgFinish here to touch views safely.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Points the adapter at albumList and redraws the grid after a load.
            case 3:
                adapter.setData(albumList);
                adapter.notifyDataSetChanged();
                break;
            case 5: // 可以准备下一张图片的copy
                Logger.info("VisibleAlbumGridActivity", "index:" + copyIndex + ",max的值:" + maxSelectCount);
                if (!isCopying) {
                    break;
                }
                // True on the final file's message; the dialog is closed, selection state reset,
                // and the copied entries handed to copyToLockScreen.
                if (copyIndex >= selectedCount - 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    isCopying = false;
                    copyIndex = 0;
                    selectedMap.clear();
                    selectedCount = 0;
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(
                            VisibleAlbumGridActivity.this, VisibleAlbumListActivity.class);

                    bundle.putParcelableArrayList("datas", selectedDatas);
                    // albumList now holds the copied entries, so the grid and the lock-screen
                    // thread both see the files in the lock-screen folder.
                    ArrayList<VisibleAlbumData> lockScreenData = selectedDatas;
                    albumList.clear();
                    albumList.addAll(lockScreenData);
                    // In chat-background mode copying is never the outcome, so nothing is saved as
                    // a lock screen.
                    if (!isChatBg) {
                        copyToLockScreen();
                    }
                }
                // Runs after the completion reset too, so copyIndex is left at 1 once copying
                // ends; progress is only drawn while the dialog still exists.
                copyIndex++;
                if (progressDialog != null) {
                    progressBar.setProgress(copyIndex);
                }
                break;
            // Posted by the copy thread when a source file is missing or a copy throws; the loop
            // still continues with the next file.
            case 6:
                // 文件找不时的出来的代码
                Toast.makeText(VisibleAlbumGridActivity.this, R.string.image_fails, Toast.LENGTH_SHORT).show();
                break;
            // Sent by copyToLockScreen once its database work is done.
            case msgFinish:
                setResult(RESULT_OK);
                releaseImageCache();
                finish();
                break;
            }
        }
    };

    // 初始化信息
    public final void initFromIntent() {
        // albumList is recreated here although onCreate already did so; extras for mode and
        // lock-screen type are read from the launching intent.
        Intent intent = getIntent();
        albumList = new ArrayList<VisibleAlbumData>();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            isChatBg = bundle.getBoolean("isChatBg", false);
            isSingle = intent.getBooleanExtra("isSingle", false);
            lockScreenType = bundle.getInt("lockscrtype", 0);
        }
        // Chat-background mode needs no selection counter, and the right title button becomes a
        // cancel button.
        if (isChatBg) {
            bottomLayout.setVisibility(View.GONE);
            titleRightText.setText(getString(R.string.button_cancel));
        }
    }

    /**
     * Handles the back area and the right title button of the common title bar.
     */
    @Override
    public void onClick(View v) {
        // Repeated fast taps are ignored so the copy job cannot be started twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.common_title_back_rl:
                releaseImageCache();
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                // In chat-background mode the right button only closes with RESULT_OK and no
                // extras, since a pick is made by tapping an image.
                if (isChatBg) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    releaseImageCache();
                    finish();
                } else {
                    ContentResolver resolver = getContentResolver();
                    // With nothing selected the button just closes without setting a result.
                    if (selectedMap.size() > 0) {
                        isCopying = true;
                        String content = getString(R.string.appearance_copy_image);
                        progressDialog = new MessageDialog(
                                VisibleAlbumGridActivity.this, true);
                        progressDialog.setTitle(R.string.select_album_dialog_move_photos);
                        progressDialog.setMessageText(content);
                        progressBar = progressDialog.showProgressBar();
                        progressDialog.setCanceledOnTouchOutside(false);
                        // One progress step per selected image, matching the one message 5 the
                        // copy thread posts per file.
                        progressBar.setMax(selectedMap.size());
                        // Cancelling stops the copy thread at its next file, resets the selection
                        // and redraws the grid to remove the overlays.
                        progressDialog.setSingleButton(R.string.cancel,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isCopying = false;
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        copyIndex = 0;
                                        selectedMap.clear();
                                        selectedCount = 0;
                                        selectedText.setText(getString(R.string.images_selected,
                                                String.valueOf(selectedCount)));
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                        progressDialog.show();
                        // Copying runs off the UI thread; every UI update goes through handler
                        // messages.
                        new Thread() {
                            public void run() {
                                StringBuffer stringBuffer = new StringBuffer();
                                stringBuffer.append("image_id").append("  = ?");
                                StringBuffer stringBuff = new StringBuffer();
                                stringBuff.append("_id").append("  = ?");
                                // Snapshot of the selected entries in HashMap iteration order,
                                // which is also the order files are copied.
                                selectedDatas = new ArrayList<VisibleAlbumData>();
                                Iterator iterator = selectedMap.entrySet()
                                        .iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry) iterator
                                            .next();
                                    VisibleAlbumData data1 = (VisibleAlbumData) entry
                                            .getValue();
                                    selectedDatas.add(data1);
                                }
                                for (VisibleAlbumData data : selectedDatas) {
                                    // Checked before each file so a cancel takes effect between
                                    // copies; the loop then exits.
                                    if (isCopying) {
                                        String path = data.path;
                                        // The current time in milliseconds names the copy, as
                                        // "<lockScreenDir><millis>.dat", and is later used as the
                                        // lock-screen title.
                                        String pictureId = String.valueOf(System
                                                .currentTimeMillis());
                                        String SDCard = StoragePaths.lockScreenDir;
                                        File file = new File(
                                                SDCard);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        String dstPath = SDCard
                                                + pictureId + ".dat";
                                        File srcFile = new File(path);
                                        File dstFile = new File(dstPath);
                                        if (srcFile != null && srcFile.exists()) {
                                            try {
                                                Logger.info("VisibleAlbumGridActivity", "copy lockscreen pic file" + dstPath);
                                                // The source is copied through its content URI plus
                                                // the file objects into the new .dat file.
                                                FileUtils.copyFile(BitmapUtil.getImageUriFromPath(path), srcFile, dstFile);
                                                // On success the entry now refers to the copy, which
                                                // copyToLockScreen stores instead of the gallery
                                                // file.
                                                data.title = pictureId;
                                                data.path = dstPath;
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                FileUtils.deleteFile(dstFile);
                                                // A null path marks the entry as failed;
                                                // copyToLockScreen skips it.
                                                data.path = null;
                                                handler.obtainMessage(6).sendToTarget();
                                            }
                                            // Each file yields exactly one message 5 whether the
                                            // copy worked or not, keeping the handler's count
                                            // aligned with selectedCount.
                                            handler.obtainMessage(5).sendToTarget();
                                        } else {
                                            handler.obtainMessage(6).sendToTarget();
                                            handler.obtainMessage(5).sendToTarget();
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }.start();
                    } else {
                        releaseImageCache();
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the title bar, the grid with its adapter and the counter text; loading itself
     * happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.visible_album_grid);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        gridView = (GridView) findViewById(R.id.visible_album_select_gridview);
        adapter = new AlbumGridAdapter(VisibleAlbumGridActivity.this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(adapter);
        selectedText = (TextView) findViewById(R.id.visible_album_grid_selected_textveiw);
        // Starts the counter at 0 images selected.
        selectedText.setText(this.getString(R.string.images_selected, String.valueOf(selectedCount)));
        bottomLayout = (RelativeLayout) findViewById(R.id.visible_album_grid_below_relativelayout);
        gridView.setOnItemClickListener(this);
        // The right title button is shown and labelled Save; initFromIntent may relabel it to
        // cancel.
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        titleRightText = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightText.setText(getString(R.string.save));
        titleText = (TextView) findViewById(R.id.common_title_tv);
        albumList = new ArrayList<VisibleAlbumData>();
        // Must run after the views above are found, because it changes bottomLayout and
        // titleRightText.
        initFromIntent();
    }

    /**
     * Both collections are released; the adapter keeps its own reference to the list object it was
     * given.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        albumList.clear();
        albumList = null;
        selectedMap.clear();
        selectedMap = null;
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RelativeLayout layout = (RelativeLayout) view;
        ImageView cancelImage = (ImageView) layout
                .findViewById(R.id.select_grid_item_cancel_image);
        // The picked image is copied into chatBackgroundDir under a millisecond-based ".dat" name.
        if (isChatBg) {
            int typeFile;
            String srcPath = albumList.get(position).path;
            String SDCard = StoragePaths.chatBackgroundDir;
            String fileName = String.valueOf(System.currentTimeMillis());
            String dstPath;
            File file = new File(SDCard);
            if (!file.exists()) {
                file.mkdirs();
            }
            dstPath = SDCard + fileName + ".dat";
            File srcFile = new File(srcPath);
            File dstFile = new File(dstPath);
            Intent intent = new Intent();
            if (srcFile != null && srcFile.exists()) {
                try {
                    Logger.info("VisibleAlbumGridActivity", "copy chat background pic file" + dstPath);
                    // Type 1 images are plain gallery files copied as is; type 2 images are
                    // decrypted with the current user id as the key input.
                    typeFile = albumType;
                    if (typeFile == 1) {
                        FileUtils.copyFile(BitmapUtil.getImageUriFromPath(srcPath), srcFile, dstFile);
                    } else if (typeFile == 2) {
                        LocalCrypto crypto = new LocalCrypto();
                        crypto.decryptFile(srcPath, dstPath, UserSession.getInstance().getCurrentUserId());
                    }
                    // The EXIF rotation is read from the copy, which is then decoded scaled to the
                    // session screen size.
                    int degree = BitmapUtils.getExifRotation(dstPath);
                    Bitmap bitmap = BitmapUtils.loadScaledBitmap (dstPath, UserSession.screenWidth, UserSession.screenHeight);
                    if (bitmap != null) {

                        // The upright bitmap is written back to dstPath, then also to a name 10 ms
                        // later; if that second save works the first file is deleted and the new
                        // name is used.
                        Bitmap rotated = BitmapUtils2.rotateBitmap(bitmap, degree);
                        BitmapUtils2.saveBitmap(rotated, dstPath);
                        String tempLKImgPath = SDCard + String.valueOf(System.currentTimeMillis() + 10L)
                                + ".dat";
                        if (BitmapUtils2.saveBitmap(rotated, tempLKImgPath)) {
                            new File(dstPath).delete();
                            dstPath = tempLKImgPath;
                        }
                        // Only the decoded bitmap is recycled here; the rotated one is left alone.
                        PhotoUtil.recycleBitmap(bitmap);
                    }
                    // Without isSingle the background becomes the user's stored setting; the
                    // previous background file is deleted first so old images do not pile up.
                    if (!isSingle) {
                        NumberInfo numberInfo = ChatPersonalSettings
                                .getOrCreate(VisibleAlbumGridActivity.this,
                                        UserSession
                                                .getInstance()
                                                .getCurrentUserId());
                        if (numberInfo.label != null
                                && new File(numberInfo.label).exists()) {
                            FileUtils.deleteFile(new File(numberInfo.label));
                        }
                        // count is reset to 0 and label holds the new background path before
                        // updateBackground persists both.
                        numberInfo.count = 0;
                        numberInfo.label = dstPath;
                        ChatPersonalSettings.updateBackground(numberInfo, VisibleAlbumGridActivity.this);
                    } else {
                        intent.putExtra("bgPath", dstPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FileUtils.deleteFile(dstFile);
                    ToastUtils.showToastResId(this, R.string.image_fails);
                }

            } else {
                ToastUtils.showToastResId(this, R.string.appearance_photo_break);
            }
            // RESULT_OK is set even after a failed copy or a missing source, so callers should
            // check for "bgPath" or the stored setting.
            setResult(RESULT_OK, intent);
            releaseImageCache();
            finish();
        } else {
            // Multi-select for lock screens needs the premium purchase; otherwise the premium
            // guide opens and nothing is selected.
            if (!PremiumFeatures.isPremiumPurchased()) {
                GuideManager.openPremiumGuide("B3", VisibleAlbumGridActivity.this);
                return;
            }
            // Selection is keyed by the item id, not by grid position, so it survives reordering
            // after a reload.
            Integer id_key = albumList.get(position).id;
            if (selectedMap.get(id_key) == null) {
                // At 32 selected, taps on unselected images do nothing.
                if (selectedMap.size() >= maxSelectCount) {
                    return;
                } else {
                    selectedMap.put(id_key, albumList.get(position));
                    cancelImage.setVisibility(View.VISIBLE);
                    selectedCount++;
                    // Reaching the limit replaces the count with the max-reached message in red;
                    // below it the count is shown in white.
                    if (selectedMap.size() == maxSelectCount) {
                        selectedText.setText(R.string.appearance_image_max);
                        selectedText.setTextColor(this.getResources().getColorStateList(
                                R.color.text_red));
                    } else {
                        selectedText.setText(getString(R.string.images_selected,
                                String.valueOf(selectedCount)));
                        selectedText.setTextColor(this.getResources().getColorStateList(
                                R.color.text_white));
                    }
                }
            } else {
                // Deselecting always returns the counter to the normal white count text.
                selectedMap.remove(id_key);
                cancelImage.setVisibility(View.GONE);
                selectedCount--;
                selectedText.setText(getString(R.string.images_selected,
                        String.valueOf(selectedCount)));
                selectedText.setTextColor(this.getResources().getColorStateList(R.color.text_white));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            dataPath = bundle.getString("data");
            bucketId = bundle.getString("ducketId");
            albumType = bundle.getInt("albumtype", 1);
        }
        StringBuffer stringBuffer;
        stringBuffer = new StringBuffer();
        stringBuffer.append("bucket_display_name").append("  = ?");
        // The title is the last path segment, e.g. "/storage/emulated/0/DCIM/Camera" shows
        // "Camera"; dataPath must be present or split fails.
        String[] pathSplit = dataPath.split("/");
        String album_name = pathSplit[pathSplit.length - 1];
        titleText.setText(album_name);
        // Type 1 reads MediaStore, type 2 reads the app database; other values leave the grid
        // empty.
        if (albumType == 1) {
            loadAlbumFromMediaStore();
        } else if (albumType == 2) {
            loadAlbumFromDatabase();
        }
    }

    /**
     * Registered both as the grid's adapter and its scroll listener.
     */
    public class AlbumGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        /**
         * Scroll callbacks are required by the interface but do nothing.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public ArrayList<VisibleAlbumData> datas;
        public Context context;

        public AlbumGridAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores the caller's list itself, so later changes to albumList show up after
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<VisibleAlbumData> data) {
            datas = data;
        }

        @Override
        public int getCount() {
            // Returns 0 until the first message 3 supplies data.
            return datas != null ? datas.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions; selection state uses VisibleAlbumData.id instead.
            return position;
        }

        /**
         * Reuses cells through ViewHolder, loads the thumbnail for the album type and shows the
         * selected overlay from selectedMap.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.select_grid_item, null);
                holder.cancelImage = (ImageView) convertView.findViewById(R.id.select_grid_item_cancel_image);
                holder.image = (ImageView) convertView.findViewById(R.id.select_grid_item_image);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                // Three columns with a 5 px margin each; for screenWidth 1080 each thumbnail is
                // 355 × 355.
                layoutParams.height = layoutParams.width = screenWidth / 3 - 5;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            VisibleAlbumData data = null;
            // Reads the activity's albumList directly, which is the same list object the adapter
            // holds after setData.
            if (albumList != null && albumList.size() > 0) {
                data = albumList.get(position);
            }

            String path = null;
            // Type 2 images go through the loader's "hidden" path; type 1 images are requested by
            // size with the MediaStore id.
            if (albumType == 2) {
                path = data.path;
                ImageLoader.getInstance(context)
                        .display(holder.image, path, "hidden", R.drawable.nophoto);

            } else if (albumType == 1) {
                path =  data.path;
                ImageLoader.getInstance(context)
                        .displayWithRequestSize(holder.image, path, "visible", R.drawable.nophoto, data.id);

            }
            // The image view is tagged with the path it is meant to show.
            holder.image.setTag(path);
            // Recycled cells get their overlay reset here, so a reused view never keeps another
            // image's selection mark.
            if (selectedMap.get(datas.get(position).id) != null) {
                holder.cancelImage.setVisibility(View.VISIBLE);
            } else {
                holder.cancelImage.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the two image views so findViewById runs only when a cell is first inflated.
         */
        public class ViewHolder {
            public ImageView image;// 背景图片
            public ImageView cancelImage;// 移除按钮
        }

    }

    /**
     * 将选中的图片保存为锁屏图片
     */
    public final void copyToLockScreen() {

        // Runs on its own thread because it deletes files and writes to the lock-screen store.
        new Thread() {
            public void run() {
                // Clearing the flag first means a second call finds it false and only posts
                // msgFinish.
                if(shouldSaveToLockScreen) {

                    {
                        {
                            //step1, remove all of the existing lockscreens
                            shouldSaveToLockScreen = false;
                            // 如果有选中的图片，先清除已有的锁屏
                            if (albumList.size() > 0) {
								// Existing lock screens are removed only when there is something
								// to replace them with.
								clearLockScreenFiles();
                            }
                        }
                        //step 2, save the selected photos as lockscreens
                        for (int i = 0; i < albumList.size(); i++) {

                            // albumList holds the copied entries here, with paths in the
                            // lock-screen folder or null after a failed copy.
                            VisibleAlbumData data = albumList.get(i);
                            // Entries whose copy could not be made have no path and are skipped.
                            if (data.path == null) {
                                continue;
                            }
                            //set the property
                            LockScreenData lockScreenData = new LockScreenData();
                            // Stored as type 2, the type whose image file clearLockScreenFiles
                            // deletes on the next replacement.
                            lockScreenData.type = 2;
                            lockScreenData.title = data.title;
                            lockScreenData.path =  data.path;

                            //insert to database
                            LockScreenStore.saveLockScreen(lockScreenData, VisibleAlbumGridActivity.this);
                        }
                    }
                }
                // Posted whether or not work was done, so the activity always closes with
                // RESULT_OK after this call.
                handler.obtainMessage(msgFinish).sendToTarget();
            }
        }.start();
    }

}
