/*
 * Lists the device's image folders from the media store and moves photos between them and an
 * encrypted vault, in one of two modes picked by the makeVisible extra. onStart scans the folders
 * on a worker thread and posts message 1, and the handler then fills the list. Tapping a folder
 * either opens a grid picker or, when makeVisible is 1, decrypts the vault entries passed in
 * "datas" into that folder. When isImport is set, a long press can instead encrypt a whole folder
 * into the vault. Worker threads report each step to the shared handler by message code and share
 * isImporting, currentIndex, maxCount and the result lists with the UI thread. When a run ends, a
 * dialog offers to delete the source copies, and the activity finishes with a result intent.
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.PreferenceStore;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.product.ProductInfo;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.guide.GuideManager;
import app.ui.adapter.PhotoListAdapter;
import app.ui.dialog.MessageDialog;
import app.imagecache.ImageLoader;
import app.premium.util.PremiumFeatures;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The activity is its own listener for list taps, long presses and the title back button. Worker
 * threads never touch views: they post numbered messages to handler, which runs on the main
 * thread.
 */
public class PhotosActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Replaced as a whole by the scan thread in onStart before message 1 is posted. Each entry is
     * built from a media id, a sample path, a photo count, the folder name, the folder path and
     * the bucket id. The other methods pass an entry's currency as a folder path, its price as a
     * display name and its code as a bucket id.
     */
    public ArrayList<ProductInfo> albumList;
    public PhotoListAdapter adapter;
    public ListView listView;
    /**
     * Sizes the list adapter and the thumbnails made during import, which use screenWidth / 4 - 5
     * pixels, so a 1080-pixel screen gives 265.
     */
    public int screenWidth;
    @SuppressWarnings("unused")
    public int screenHeight;
    public int requestCode = 1;// 发送intent以后，回调函数需要信息，记录是哪个requestCode
    public String albumId;
    /**
     * Read from the intent. A value of 1 means the vault photos in albumDataList are being moved
     * out to a folder; any other value means folders are being browsed for import.
     */
    public int makeVisible;
    /**
     * Only when this is true does a long press on a folder open the import menu.
     */
    public boolean isImport = false;
    /**
     * Vault entries to decrypt in movePhotosToAlbum. Each entry's title holds the encrypted file
     * path, and the list size becomes maxCount.
     */
    public ArrayList<AlbumData> albumDataList;
    /**
     * Photos of the long-pressed bucket. The import thread sets state to 1 on each photo it saved,
     * and showDeleteOriginDialog deletes only those originals.
     */
    public ArrayList<VisibleAlbumData> photoList = null;
    public int longClickPosition = 0;
    public AlertDialog optionsDialog;
    public ScanSdFilesReceiver scanReceiver = null;
    public ProgressBar progressBar;
    public LoadingDialog loadingDialog3;
    /**
     * Cancel flag shared with the worker threads, which check it once per item. The cancel
     * buttons, every failure path and the final progress message all clear it.
     */
    public boolean isImporting = false;// export thread is running ? or halt , hide , destroy
    public boolean isDestroyed = false;
    public MessageDialog importDialog;
    /**
     * Counts the progress messages already handled. Completion, cancel and failure reset it to 0.
     * The cancel buttons read it first: only when at least one item has finished do they offer to
     * delete the copies.
     */
    public int currentIndex = 0;
    public int successCount = 0;
    /**
     * Placeholder until importPhotos or movePhotosToAlbum sets it to the number of items in the
     * run.
     */
    public int maxCount = 100;
    /**
     * Vault entries already decrypted out. Its own monitor guards it because the move thread adds
     * to it while the vault-delete thread iterates over it.
     */
    public ArrayList<AlbumData> resultDataList = new ArrayList<AlbumData>();// moved successfully
    /**
     * Decrypted output paths, kept in step with resultDataList because both are added together
     * under the same lock. Message 9 returns both lists.
     */
    public ArrayList<String> movePathList = new ArrayList<String>();
    public String hiddenName;
    /**
     * Message codes used: 1 is scan done, 2 is one vault photo moved, 3 is a move failed or the
     * source is missing, 5 is one photo imported, 6 is a decrypt failed while the SDCardWrite flag
     * is set, 8 is originals deleted, and 9 is vault copies deleted.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // refresh listview
                    if (albumList != null && !isDestroyed) {
                        if (albumList.size() == 0) {
                            // In move-out mode, finding no folders means there is nowhere to pick,
                            // so the photos go straight into the app's own DCIM folder.
                            if (makeVisible == 1) {
                                movePhotosToAlbum(KexinApp.cacheRootDir + "/DCIM", "DCIM");
                            } else {
                                // Browse mode shows a single placeholder with count 0 named Camera
                                // instead of an empty list. onItemClick ignores taps on it.
                                albumList = new ArrayList<ProductInfo>();
                                String albumName = "Camera";
                                ProductInfo data = new ProductInfo(0, null, 0, albumName, albumName, null);

                                albumList.add(data);
                                adapter = new PhotoListAdapter(PhotosActivity.this, albumList,
                                        screenWidth);
                                listView.setAdapter(adapter);
                            }
                        } else {
                            adapter = new PhotoListAdapter(PhotosActivity.this, albumList,
                                    screenWidth);
                            listView.setAdapter(adapter);
                            // Only the real list registers the adapter as its scroll listener.
                            listView.setOnScrollListener(adapter);
                        }
                    }
                    break;
                case 2:// 保存成功一个文件
                    Logger.logDebug("PhotosActivity", "index:" + currentIndex + " ,max的值:"
                            + maxCount);
                    // The move thread sends one message 2 per photo it moves. With maxCount 3, the
                    // first two messages raise currentIndex to 1 and 2, and the third sees 2 >= 3
                    // - 1 and finishes. With maxCount 1, the first message finishes at once.
                    if (currentIndex >= maxCount - 1) {
                        if (importDialog != null && importDialog.isShowing()) {
                            importDialog.dismiss();
                            importDialog = null;
                        }
                        isImporting = false;
                        currentIndex = 0;
                        // Once every photo is out, the user is asked whether to remove the vault
                        // copies.
                        showDeleteFromVaultDialog();
                    } else {
                        currentIndex++;
                        if (importDialog != null) {
                            progressBar.setProgress(currentIndex);
                        }
                    }
                    break;
                case 3:// 保存失败一个文件
                    if (importDialog != null && importDialog.isShowing()) {
                        importDialog.dismiss();
                        importDialog = null;
                    }
                    isImporting = false;
                    currentIndex = 0;
                    importDialog = null;
                    // The result is RESULT_CANCELED with damage set to true. It still carries the
                    // entries moved so far, so the caller can account for them.
                    Intent result = new Intent();
                    result.putExtra("uri", (String) msg.obj);
                    result.putParcelableArrayListExtra("dataList", resultDataList);
                    result.putExtra("damage", true);
                    setResult(Activity.RESULT_CANCELED, result);
                    finish();
                    break;
                case 5:
                    Logger.logDebug("PhotosActivity", "index:" + currentIndex + " ,max的值:"
                            + maxCount + " , successCount:" + successCount);
                    // The import thread sends one message 5 per photo, saved or not. The same
                    // currentIndex >= maxCount - 1 test therefore detects the last one.
                    if (currentIndex >= maxCount - 1) {
                        if (importDialog != null && importDialog.isShowing()) {
                            importDialog.dismiss();
                            importDialog = null;
                        }
                        isImporting = false;
                        currentIndex = 0;
                        // The toast must come before maxCount and successCount are reset, because
                        // it reports maxCount - successCount as failures. For example, 10 photos
                        // with 7 saved report 7 and 3.
                        showImportResultDialog();
                        maxCount = 0;
                        successCount = 0;
                        showDeleteOriginDialog();
                    } else {
                        currentIndex++;
                        if (importDialog != null && importDialog.isShowing()) {
                            progressBar.setProgress(currentIndex);
                        }
                    }
                    break;
                case 6:// move failed, file could not be written
                    if (importDialog != null && importDialog.isShowing()) {
                        importDialog.dismiss();
                        importDialog = null;
                    }
                    isImporting = false;
                    currentIndex = 0;
                    // The user is offered a retry into the app's DCIM folder.
                    showMoveSdcardFailDialog();
                    break;
                case 8:// del Visible photo over
                    if (loadingDialog3 != null && loadingDialog3.isShowing()) {
                        loadingDialog3.dismiss();
                    }
                    Toast.makeText(PhotosActivity.this, R.string.albums_original_deleted,
                            Toast.LENGTH_SHORT).show();
                    Intent delData = new Intent();
                    delData.putExtra("albumId", albumId);
                    delData.putExtra("hiddenName", hiddenName);
                    // The caller gets back the album id and the hidden name of the album the
                    // photos were imported into.
                    PhotosActivity.this.setResult(Activity.RESULT_OK, delData);
                    finish();
                    break;
                case 9:// del HiddenPhotoDlg over
                    // This runs after the vault files and their rows are deleted, and before the
                    // moved entries and new paths go back to the caller.
                    UserSession.getInstance().initMediaSettings();
                    if (loadingDialog3 != null && loadingDialog3.isShowing()) {
                        loadingDialog3.dismiss();
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putParcelableArrayListExtra("dataList", resultDataList);
                    resultIntent.putStringArrayListExtra("movePathList", movePathList);
                    PhotosActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                    PhotosActivity.this.finish();
                    break;
            }
        }

    };
    /**
     * Only the first item of the long-press menu does anything. It starts the import of the
     * long-pressed folder.
     */
    public DialogInterface.OnClickListener optionsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {// import selected
                startImportFromAlbum();
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                Intent intent = new Intent();
                this.setResult(RESULT_CANCELED, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photos);
        this.setCommonTitle(getString(R.string.albums_photos));
        this.listView = (ListView) findViewById(R.id.photo_listview);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        Display display = this.getWindowManager().getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
        this.photoList = new ArrayList<VisibleAlbumData>();
        this.loadingDialog3 = new LoadingDialog(this);
        if (getIntent() != null) {
            Bundle data = getIntent().getExtras();

            this.albumId = data.getString("albumId");
            this.makeVisible = data.getInt("makeVisible", 0);
            this.isImport = data.getBoolean("isImport", false);
            this.albumDataList = data.getParcelableArrayList("datas");
            this.hiddenName = data.getString("hiddenName");
        }
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        if (importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
        }
        if (loadingDialog3 != null && loadingDialog3.isShowing()) {
            loadingDialog3.dismiss();
        }
        ImageLoader.getInstance(this).clearCache();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        if (position < albumList.size()) {
            if (makeVisible != 1) {
                ProductInfo info = albumList.get(position);
                // The placeholder built when no folders were found has count 0 and the name
                // Camera, so it matches here and is ignored.
                if (info.count == 0 && info.currency.equalsIgnoreCase("Camera")) {
                    return;
                }
                Intent intent = new Intent();
                Bundle data = new Bundle();
                // The grid activity gets the target album, the folder path as "data", the bucket
                // id under the key "ducketId", and the album name.
                data.putString("albumId", this.albumId);
                data.putString("data", albumList.get(position).currency);
                data.putString("ducketId", albumList.get(position).code);
                data.putString("hiddenName", hiddenName);
                intent.putExtras(data);
                intent.setClass(this, ImportPhotosGridActivity.class);
                startActivityForResult(intent, this.requestCode);
            } else {
                // In move-out mode, the tapped folder becomes the destination path and its name
                // becomes the label in the progress dialog.
                movePhotosToAlbum(albumList.get(position).currency, albumList.get(position).price);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press is consumed only in import mode on a real row. Otherwise it returns false
        // so the tap is handled normally.
        if (isImport && position < albumList.size()) {
            // show long click menu, import photos operations.
            this.longClickPosition = position;
            ProductInfo info = albumList.get(position);
            String[] optionsLong = this.getResources().getStringArray(
                    R.array.opt_visible_album_folder);

            // The chosen row is saved in longClickPosition because the menu callback only receives
            // the item index.
            optionsDialog = new AlertDialog.Builder(this).setTitle(info.price).setItems(
                    optionsLong, this.optionsClickListener).show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes with RESULT_CANCELED. Other keys return false without reaching the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            this.setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        new Thread() {
            @Override
            public void run() {
                HashSet<String> set = new HashSet<String>();// albums' path,
                // remove same folder
                ContentResolver cr = PhotosActivity.this.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] {
                                MediaStore.Images.Media.DATA
                            }, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(0);
                            if (path != null && !"".equals(path)) {
                                // Each image path is cut back to its folder, so
                                // /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera. The set
                                // keeps one entry per folder.
                                String self = path.substring(0, path.lastIndexOf("/"));
                                set.add(self);
                            }
                        }
                        cursor.close();
                        cursor = null;
                    }
                } catch (Exception e) {
                    // A failed query, for example without storage permission, leaves the set
                    // empty, so the list falls back to the empty-list case in message 1.
                    Logger.logInfo("PhotosActivity", "permission err:" + e.getLocalizedMessage());
                }
                albumList = new ArrayList<ProductInfo>();
                for (String s : set) {
                    String[] ss = s.split("/");
                    String localName = ss[ss.length - 1];
                    cursor = null;
                    try {
                        // The prefix LIKE alone would also match subfolders and siblings such as
                        // /sdcard/Pics2. Requiring the bucket display name to equal the last path
                        // segment narrows the match to this folder.
                        cursor = PhotosActivity.this.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                null,
                                MediaStore.Images.Media.DATA + " LIKE ? AND "
                                        + MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                                        + " =  ? ",
                                new String[] {
                                        s + "%", localName
                                }, null);
                        if (cursor != null) {
                            // The count starts at the row total, and rows that fail the checks
                            // below are subtracted.
                            int countNumber = cursor.getCount();
                            cursor.moveToFirst();
                            int albumId = 0;
                            String path = null;
                            String bucketId = null;
                            while (cursor.isAfterLast() == false) {
                                albumId = cursor.getInt(cursor
                                        .getColumnIndex(MediaStore.Images.Media._ID));
                                path = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA));
                                bucketId = cursor.getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                                // In move-out mode with the SDCardWrite flag set, every row
                                // outside the app cache root is subtracted. All rows are visited,
                                // so the id, path and bucket come from the last row.
                                if (makeVisible == 1
                                        && PreferenceStore.getFlag("SDCardWrite",
                                                PhotosActivity.this)) {
                                    if (!path.startsWith(KexinApp.cacheRootDir)) {// not in the app cache directory
                                        --countNumber;
                                    }
                                } else {// make visible or other operations
                                    // In the other case the loop stops at the first file that
                                    // exists on disk, and only missing files before it are
                                    // subtracted. Five rows whose first two are missing give a
                                    // count of 3, plus the third row's id and path.
                                    if (path != null) {// need check file exists
                                        File file = new File(path);
                                        if (file.exists()) {// is exists
                                            break;
                                        } else {// file not exists
                                            --countNumber;
                                        }
                                    } else {// file not exists
                                        --countNumber;
                                    }
                                }
                                cursor.moveToNext();
                            }
                            cursor.close();
                            cursor = null;
                            // Folders whose count drops to 0 or below are left out of the list.
                            if (countNumber > 0) {
                                ProductInfo info = new ProductInfo(albumId, path, countNumber,
                                        localName, s, bucketId);
                                albumList.add(info);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logInfo("PhotosActivity", "permission err:" + e.getLocalizedMessage());
                    }
                }
                // This is posted even when nothing was found, so message 1 can show the fallback.
                handler.obtainMessage(1).sendToTarget();
            }
        }.start();
    }

    @Override
    public void onStop() {
        // Only an actually registered receiver is unregistered, because unregistering an unknown
        // receiver throws.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        super.onStop();
    }

    // import selected
    public final void startImportFromAlbum() {
        // When the permission check does not pass, the method returns and the onAllowed callback
        // calls it again. The work below therefore runs only once both storage permissions are
        // held.
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!checkAndRequestPermissions("PhotosActivityClickItem", "storage", true, permissions.toArray(new String[permissions.size()]), new PermissionManager.ResultCallback() {

            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                startImportFromAlbum();
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean shouldGo) {

            }
        })) {
            return;
        }

        this.optionsDialog.dismiss();
        // The photos of the long-pressed folder's bucket must be loaded before the limit check,
        // since the check uses how many there are.
        loadPhotosInBucket(albumList.get(longClickPosition).code);
        // check whether photos exceed
        if (PremiumFeatures.isPremiumPurchased()
                || AlbumDataTableOperation.canAddImage(this, String.valueOf(
                        UserSession.getInstance().getCurrentUserId()), photoList.size())) {
            importPhotos();
        } else {
            // Without the premium purchase, an import that canAddImage rejects for the current
            // user opens the premium guide instead.
            GuideManager.openPremiumGuide("B5", this);
        }
    }

    public final void loadPhotosInBucket(String bucketId) {
        // All columns of the bucket's images are fetched, newest _ID first. photoList is cleared
        // so a second import does not repeat photos.
        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "bucket_id =  ?", new String[] {
                        bucketId
                }, MediaStore.Images.Media._ID + " desc");
        this.photoList.clear();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            VisibleAlbumData data = new VisibleAlbumData();
            data.id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.Images.Media._ID));
            data.path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            data.title = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.TITLE));
            data.bucketName = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            data.dateModified = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            this.photoList.add(data);
            cursor.moveToNext();
        }
        // The sort is stable, so photos with equal DATE_MODIFIED keep the query's descending _ID
        // order.
        Collections.sort(this.photoList, new Comparator<VisibleAlbumData>() {

            @Override
            public int compare(VisibleAlbumData object1, VisibleAlbumData object2) {
                return Long.compare(object1.dateModified, object2.dateModified);
            }
        });
        cursor.close();
        cursor = null;
    }

    /**
     * Shows the import progress dialog and encrypts the selected photos into the album.
     */
    public final void importPhotos() {
        // isImporting must be set before the thread starts, or the worker loop would stop at its
        // first check.
        this.isImporting = true;
        String msgString = this.getString(R.string.importing_photos_to_album, hiddenName);

        this.importDialog = new MessageDialog(this, true);
        this.importDialog.setTitle(R.string.select_album_dialog_move_photos);
        this.importDialog.setMessageText(msgString);
        this.progressBar = this.importDialog.showProgressBar();
        this.importDialog.setCanceledOnTouchOutside(false);
        this.importDialog.setCancelable(false);
        // Cancel stops the worker at its next item. If at least one photo was already processed,
        // the user is asked whether to delete the saved originals, which are the ones with state
        // 1.
        this.importDialog.setSingleButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isImporting = false;
                importDialog.dismiss();
                importDialog = null;
                if (currentIndex > 0) {
                    // delete origin
                    showDeleteOriginDialog();
                }
                // if cancel,let current index as 0
                currentIndex = 0;
            }
        });
        // The progress bar runs from 0 to the number of photos, and the handler advances it by one
        // per message 5.
        this.maxCount = photoList.size();
        this.progressBar.setMax(this.maxCount);
        this.importDialog.show();

        new Thread() {
            @Override
            public void run() {
                AnalyticsReporter.trackFirstInstall(PhotosActivity.this, "importphoto_ga",
                        "Vault Photo", "import_photo", null);
                StringBuffer thumnailBuffer = new StringBuffer();
                thumnailBuffer.append(MediaStore.Images.Thumbnails.IMAGE_ID);
                thumnailBuffer.append("  = ?");

                StringBuffer originalBuffer = new StringBuffer();
                originalBuffer.append(MediaStore.Images.Media._ID);
                originalBuffer.append("  = ?");

                LocalCrypto apiPhoto = new LocalCrypto();
                for (VisibleAlbumData data : photoList) {
                    if (!isImporting) {// canncel
                        break;
                    }
                    String path = data.path;
                    // The current millisecond time names the vault file and its two thumbnail
                    // files, so all three share the same stem.
                    String fileName = String.valueOf(System.currentTimeMillis());// encrypt
                                                                                 // file name
                    // thumbnail bitmap and scaled bitmap
                    Bitmap b = BitmapUtils2.loadThumbnail(path, screenWidth / 4 - 5);
                    Bitmap scaled = BitmapUtils2.loadScaledBitmap(path, screenWidth / 4 - 5);
                    // A photo whose thumbnail cannot be decoded is skipped with no files written.
                    // It still sends a progress message, so the run still reaches maxCount.
                    if (b != null) {
                        byte[] bb = BitmapUtils.toJpegBytes(b);
                        byte[] scaledBytes = BitmapUtils.toJpegBytes(scaled);

                        // The small thumbnail is stored as stem.dat and the scaled copy as
                        // stem_2.dat. showDeleteFromVaultDialog later rebuilds both names from the
                        // vault path.
                        String thumnailFile = StoragePaths.THUMBNAIL_DIR + fileName + ".dat";
                        String scaledFile = StoragePaths.THUMBNAIL_DIR + fileName + "_2.dat";
                        apiPhoto.encryptThumb(bb, thumnailFile,
                                UserSession.getInstance().getCurrentUserId());
                        apiPhoto.encryptThumb(scaledBytes, scaledFile,
                                UserSession.getInstance().getCurrentUserId());
                        if (b != null && !b.isRecycled()) {
                            b.recycle();
                            b = null;
                        }
                        if (scaled != null && !scaled.isRecycled()) {
                            scaled.recycle();
                            scaled = null;
                        }
                        boolean save = apiPhoto.encryptFileToPath(path, StoragePaths.HIDDEN_PHOTO_DIR + fileName
                                + ".dat", UserSession.getInstance().getCurrentUserId());
                        if (save) {
                            // insert
                            AlbumData ad = new AlbumData();
                            // albumId must parse as an int here. The stored title is the vault
                            // path, which the move-out flow later reads back as the file to
                            // decrypt.
                            ad.photoCount = Integer.parseInt(albumId);
                            ad.title = StoragePaths.HIDDEN_PHOTO_DIR + fileName + ".dat";
                            ad.coverWidth = 0;
                            ad.coverHeight = 1;
                            ad.sortOrder = 0;
                            ad.flag = UserSession.getInstance().getCurrentUserId();
                            AlbumDataTableOperation.insertAlbumData(ad, PhotosActivity.this);

                            // state 1 marks the original as safely encrypted, so only these
                            // originals may be deleted afterwards.
                            data.state = 1;
                            successCount++;
                        } else {
                            // When the full image could not be encrypted, its two thumbnails are
                            // removed so that no orphaned files remain.
                            FileUtils.deleteFile(new File(thumnailFile));
                            FileUtils.deleteFile(new File(scaledFile));
                        }
                    }
                    // After a cancel no more progress is posted, so a late message cannot reopen
                    // the end-of-run dialogs.
                    if (isImporting) {
                        handler.obtainMessage(5).sendToTarget();
                    }
                }
            }
        }.start();
    }

    public final void showImportResultDialog() {
        // The failure count is maxCount - successCount, which includes photos skipped for lacking
        // a thumbnail.
        String msg = this.getString(R.string.album_import_success, successCount) + " ";
        msg += this.getString(R.string.album_import_fail, maxCount - successCount);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public final void showDeleteFromVaultDialog() {
        // No dialog is shown on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        String msg = this.getString(R.string.delete_photos_from_vault);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.delete_from_vault);
        dialog.setMessageText(msg);
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loadingDialog3.setCancelable(false);
                loadingDialog3.show();

                new Thread() {
                    @Override
                    public void run() {
                        String path = null;
                        String thumnailPath = null;
                        String scaledPath = null;
                        File oldFile = null;
                        File oldThumnail = null;
                        File oldScaledFile = null;
                        synchronized (resultDataList) {
                        for (AlbumData data : resultDataList) {
                            path = data.title;
                            // The thumbnail paths are derived from the vault path.
                            // .../hidden/123.dat maps to .../hidden/thumbnails/123.dat, and
                            // removing the last four characters, ".dat", and adding _2.dat gives
                            // .../hidden/thumbnails/123_2.dat.
                            thumnailPath = path.replace("hidden", "hidden/thumbnails");
                            oldThumnail = new File(thumnailPath);
                            scaledPath = thumnailPath.substring(0, thumnailPath.length() - 4)
                                    + "_2.dat";
                            oldScaledFile = new File(scaledPath);

                            Logger.logDebug("PhotosActivity", "delFile:" + path);
                            // delete photo thumnail sdcard path origin thumbnail
                            FileUtils.deleteFile(oldThumnail);
                            FileUtils.deleteFile(oldScaledFile);
                            // delete origin
                            oldFile = new File(path);
                            FileUtils.deleteFile(oldFile);
                            // Each database row is removed by the entry's type value, as a string.
                            AlbumDataTableOperation.deleteAlbumData(String.valueOf(data.type),
                                    getApplicationContext());
                        }
                        }
                        Logger.logDebug("PhotosActivity", "del HiddenPhotoDlg over");
                        handler.obtainMessage(9).sendToTarget();
                    }

                }.start();
            }
        });
        dialog.setPositiveButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing No keeps the vault copies, shows where the photos were moved, and
                // finishes.
                ToastUtils.showToast(PhotosActivity.this,
                        getString(
                                R.string.photo_move_to,
                                PhotosActivity.this
                                        .getString(R.string.albums_back_visible)));
                PhotosActivity.this.finish();

            }
        });
        dialog.show();
    }

    public final void showDeleteOriginDialog() {
        // This dialog follows an import or a cancelled import. Yes deletes the originals, and No
        // returns RESULT_OK without deleting anything.
        if (isFinishing()) {
            return;
        }
        String msg = "";
        msg = this.getString(R.string.confirm_save_photos);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.delete_origin_photos);
        dialog.setMessageText(msg);
        dialog.setCancelable(false);
        dialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
                loadingDialog3.setCancelable(false);
                loadingDialog3.show();
                new Thread() {
                    @Override
                    public void run() {

                        ContentResolver resolver = getContentResolver();
                        StringBuffer thumnailBuffer = new StringBuffer();
                        thumnailBuffer.append(MediaStore.Images.Thumbnails.IMAGE_ID);
                        thumnailBuffer.append("  = ?");
                        StringBuffer originalBuffer = new StringBuffer();
                        originalBuffer.append(MediaStore.Images.Media._ID);
                        originalBuffer.append("  = ?");
                        for (VisibleAlbumData data : photoList) {
                            // Only photos this run actually encrypted are deleted from disk and
                            // from the media store. Both the thumbnail row and the image row are
                            // matched by the image id.
                            if (data.state == 1) {
                                File file = new File(data.path);
                                FileUtils.deleteFile(file);
                                try {
                                    resolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                                            thumnailBuffer.toString(), new String[] {
                                                    String.valueOf(data.id)
                                            });
                                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            originalBuffer.toString(), new String[] {
                                                    String.valueOf(data.id)
                                            });

                                } catch (Exception e) {
                                    Logger.logInfo("PhotosActivity", "permission err:"
                                            + e.getLocalizedMessage());
                                }
                            }
                        }
                        handler.obtainMessage(8).sendToTarget();
                    }
                }.start();
            }
        });
        dialog.setPositiveButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent data = new Intent();
                PhotosActivity.this.setResult(RESULT_OK, data);
                PhotosActivity.this.finish();
            }
        });
        dialog.show();
        // This runs as soon as the dialog is shown, whatever the user later chooses.
        UserSession.getInstance().initMediaSettings();
    }

    public final void showMoveSdcardFailDialog() {
        if (isFinishing()) {
            return;
        }
        final String msg = this.getString(R.string.move_sdcard_fail);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.tip);
        dialog.setMessageText(msg);
        dialog.setCancelable(false);
        // Yes retries the whole move into the app's own DCIM folder.
        dialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // restore into the app's DCIM folder
                movePhotosToAlbum(KexinApp.cacheRootDir + "/DCIM", "DCIM");
            }
        });
        dialog.setPositiveButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PhotosActivity.this.setResult(RESULT_CANCELED);
                PhotosActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Decrypts the hidden photos into the given folder and adds them to the media store.
     *
     * @param path target folder
     * @param destination folder name shown in the progress dialog
     */
    public final void movePhotosToAlbum(final String path, final String destination) {
        // This uses the same permission pattern as startImportFromAlbum. The method runs again
        // from onAllowed once storage access is granted.
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!checkAndRequestPermissions("PhotosActivityMoveToCamera", "storage", true, permissions.toArray(new String[permissions.size()]), new PermissionManager.ResultCallback() {

            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                movePhotosToAlbum(path, destination);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean shouldGo) {

            }
        })) {
            return;
        }
        isImporting = true;
        String msgString = this.getString(R.string.moving_photos_to_album, destination);
        importDialog = new MessageDialog(this, true);
        importDialog.setTitle(R.string.select_album_dialog_move_photos);
        importDialog.setMessageText(msgString);
        progressBar = importDialog.showProgressBar();
        importDialog.setCanceledOnTouchOutside(false);

        // The progress maximum is the number of vault entries passed in through "datas".
        maxCount = albumDataList.size();
        progressBar.setMax(maxCount);
        // Cancel stops the worker. If any photos were already moved, the user is asked whether to
        // remove their vault copies.
        importDialog.setSingleButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (importDialog != null && importDialog.isShowing()) {
                    importDialog.dismiss();
                    importDialog = null;
                }
                isImporting = false;
                if (currentIndex > 0) {
                    showDeleteFromVaultDialog();
                }
                // if cancel,let current index as 0
                currentIndex = 0;
            }
        });
        importDialog.show();
        new Thread() {
            @Override
            public void run() {
                // One ContentValues object is reused for every photo. Both keys are overwritten
                // each time, so no value from an earlier file remains.
                ContentValues cv = new ContentValues(2);
                for (AlbumData data : albumDataList) {
                    // After a cancel or a failure, the remaining entries are passed over without
                    // doing any work.
                    if (!isImporting) {
                        continue;
                    }
                    String dataPath = data.title;
                    File f = new File(dataPath);
                    // The current millisecond time names the decrypted file, and it is written as
                    // .jpg inside the target folder.
                    String fileName = String.valueOf(System.currentTimeMillis());
                    if (f.exists()) {
                        LocalCrypto apiPhoto = new LocalCrypto();
                        String p = path + "/" + fileName + ".jpg";

                        boolean suc = apiPhoto.decryptFile(dataPath, p,
                                UserSession.getInstance().getCurrentUserId());
                        if (suc) {
                            // if decrypt succeed, add the movePath to File list
                            // and move the resultDataList to the AlbumData list.
                            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            cv.put(MediaStore.MediaColumns.DATA, p);

                            // The media store row and the scan broadcast are added only while
                            // external storage is mounted. The decrypted file is kept either way.
                            // A refused insert (the media store takes no _data from API 30) is
                            // only logged, as in VideosActivity, and the move goes on.
                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                try {
                                Uri u = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                                Intent intent = new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(u);
                                sendBroadcast(intent);
                                } catch (Exception e) {
                                    Logger.logInfo("PhotosActivity", "permission err:" + e.getLocalizedMessage());
                                }
                            }
                            // Entries are recorded only while the run is still active, so a cancel
                            // during this step leaves them out of both lists.
                            synchronized (resultDataList) {
                                if (isImporting) {
                                    movePathList.add(p);
                                    resultDataList.add(data);
                                }
                            }
                        } else {
                            Logger.logDebug("PhotosActivity", "move thread decrypt failed: " + dataPath);
                            // A decrypt failure stops the run. Message 6 offers a retry into the
                            // app folder when the SDCardWrite flag is set, and message 3 otherwise
                            // finishes with damage set.
                            isImporting = false;
                            Message msg = handler.obtainMessage();
                            if (PreferenceStore.getFlag("SDCardWrite",
                                    PhotosActivity.this)) {
                                msg.what = 6;
                            } else {
                                msg.what = 3;
                            }
                            handler.sendMessage(msg);
                            continue;
                        }
                        if (isImporting) {
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            // The message carries the target folder. Each message 2 counts one
                            // moved photo toward maxCount.
                            msg.obj = path;
                            handler.sendMessage(msg);
                        }
                    } else {
                        // A missing vault file stops the run and finishes the activity through
                        // message 3.
                        isImporting = false;
                        Logger.logDebug("PhotosActivity", "move thread srcfile not exist: " + dataPath);
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

}
