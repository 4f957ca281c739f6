/*
 * Shows the images of one MediaStore bucket in a grid, lets the user select them, and imports the
 * selection into a hidden album. onStart reads the intent extras and calls loadAlbums, which fills
 * albums and posts MSG_NOTIFY_ALBUM_SET so the handler gives the list to AlbumGridAdapter. Taps
 * and the select-all text keep selectedItems keyed by image id. importSelected checks permission
 * and the premium limit, then starts a worker thread. Per photo, the worker writes two encrypted
 * thumbnails and an encrypted copy, inserts a database row on success, and posts
 * MSG_NOTIFY_IMPORT_IMAGE to advance the progress dialog. At the end showConfirmSaveDialog asks
 * whether to delete the originals. The worker and the handler share importing, successCount and
 * importList.
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.guide.GuideManager;
import app.telvivex.db.AlbumDataTableOperation;
import app.permission.PermissionManager;
import app.ui.dialog.MessageDialog;
import app.imagecache.ImageLoader;
import app.premium.util.PremiumFeatures;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * onClick dispatches on the clicked view's id, and onItemClick toggles a single grid cell.
 */
public class ImportPhotosGridActivity extends BaseActivity implements OnItemClickListener, OnClickListener {
    /**
     * Folder path from the "data" extra; only its last '/'-separated segment is used, as the
     * title.
     */
    public String dataPath;
    /**
     * Read from the "albumId" extra and parsed with Integer.parseInt into each inserted AlbumData,
     * so it must be a decimal integer string.
     */
    public String albumId;
    /**
     * MediaStore bucket id that loadAlbums filters on, read from the "ducketId" extra.
     */
    public String bucketId;
    /**
     * Destination name inserted into the importing progress message.
     */
    public String hiddenName;

    public GridView gridView;
    public AlbumGridAdapter gridAdapter;
    /**
     * Selection keyed by MediaStore image id, with the photo's VisibleAlbumData as value, so
     * getView can look up any cell by the id of the photo it shows.
     */
    public HashMap<Integer, Object> selectedItems = new HashMap<>();
    /**
     * Header counter: onItemClick moves it by one, while select-all, cancel and import completion
     * set it to selectedItems.size() or 0.
     */
    public int selectedCount = 0;
    public ArrayList<VisibleAlbumData> albums = null;
    /**
     * getView puts every path it binds here, with the path itself as value; onDestroy clears it.
     */
    public HashMap<String, String> pathMap = new HashMap<>();

    public LoadingDialog loadingDialog2;
    /**
     * The worker reads this before and after each photo and stops once the cancel button or the
     * completing handler message sets it to false.
     */
    public boolean importing = false;//importing selected photos
    /**
     * Photos encrypted and recorded in the current run; displayImportSummary reads it and
     * showConfirmSaveDialog zeroes it.
     */
    public int successCount = 0;
    /**
     * Advanced by the handler once per MSG_NOTIFY_IMPORT_IMAGE and used as the progress bar
     * position.
     */
    public int importIndex = 0;
    /**
     * Set to the selection size when an import starts; the handler treats the run as complete when
     * importIndex reaches importMax-1.
     */
    public int importMax = 100;

    /**
     * Shorter display side after updateColumnCount; it sizes the grid cells and the thumbnails as
     * screenWidth/4-5.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Sorted copy of the selection built by the worker; its state flags tell DeleteOriginalsThread
     * which originals to remove.
     */
    public ArrayList<VisibleAlbumData> importList;

    public MessageDialog importDialog;
    public ProgressBar importProgress;

    public TextView selectedCountText;
    public TextView selectAllText;
    public RelativeLayout rightTitleLayout;
    public TextView titleText;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes both screen sides and the column count for the new orientation.
        updateColumnCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.importphotosgrid);

        gridView = (GridView) findViewById(R.id.importphotosgrid_select_gridview);
        updateColumnCount();

        gridAdapter = new AlbumGridAdapter(this);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        // The adapter is the scroll listener, but both of its scroll callbacks are empty.
        gridView.setOnScrollListener(gridAdapter);

        selectedCountText = (TextView) findViewById(R.id.importphotosgrid_selected_textveiw);
        selectedCountText.setText(getString(R.string.images_selected, String.valueOf(selectedCount)));
        selectAllText = (TextView) findViewById(R.id.importphotosgrid_select_btn);
        selectAllText.setOnClickListener(this);

        gridView.setOnItemClickListener(this);

        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_rl);
        // The import button stays disabled until onItemClick or select-all makes the selection
        // non-empty.
        rightTitleLayout.setEnabled(false);

        titleText = (TextView) findViewById(R.id.common_title_tv);

        // Filled later by loadAlbums; the adapter receives this same list object only through
        // MSG_NOTIFY_ALBUM_SET.
        albums = new ArrayList<>();
        loadingDialog2 = new LoadingDialog(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Extras are re-read on each start, so coming back to this activity reloads the bucket
        // from MediaStore.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            dataPath = bundle.getString("data");
            albumId = bundle.getString("albumId");
            bucketId = bundle.getString("ducketId");
            hiddenName = bundle.getString("hiddenName");
        }
        StringBuffer selection = new StringBuffer();
        selection.append(Images.Media.BUCKET_DISPLAY_NAME).append("  = ?");

        // dataPath must be non-null here; split drops trailing empty strings, so "/a/DCIM/Camera/"
        // still yields "Camera".
        String[] dataPathArr = dataPath.split("/");
        int len = dataPathArr.length;
        String folderName = dataPathArr[len - 1];
        titleText.setText(folderName);

        // An exception from the query, such as a missing storage permission, is only logged, and
        // albums keeps its earlier contents because loadAlbums clears it only after the query
        // returns.
        try {
            loadAlbums();
        }catch (Exception e) {
            Logger.logInfo(ImportPhotosGridActivity.class.getSimpleName(), "permission err:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // From here the lists and maps are null, which is why the handler's RETURN_ALBUM case
        // checks albums and the completion case checks selectedItems before using them.
        albums.clear();
        albums =null;
        selectedItems.clear();
        selectedItems = null;
        if(gridAdapter!=null) {
            gridAdapter.release();
        }
        if(importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
            importDialog = null;
        }
        if(loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
            loadingDialog2 = null;
        }

        pathMap.clear();
        pathMap = null;
        ImageLoader.getInstance(this).clearCache();
        System.gc();
    }

    /**
     * screenWidth becomes the shorter side and screenHeight the longer one. Portrait, or a square
     * display, keeps 4 columns. Landscape fits as many cells of size screenWidth/4-5 as the long
     * side holds: on 1920x1080, 1080/4-5 = 265 and 1920/265 = 7 columns.
     */
    public final void updateColumnCount() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int columnCount = 4;
        if(width>height) {
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
            columnCount = screenHeight/(screenWidth/4-5);
        }else{
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        gridView.setNumColumns(columnCount);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cancel overlay is toggled on the tapped view itself, so the change shows without
        // rebinding the grid.
        RelativeLayout itemLayout = (RelativeLayout) view;
        ImageView cancelView = (ImageView) itemLayout.findViewById(R.id.select_grid_item_cancel_image);
        Integer photoId = albums.get(position).imageId;
        if((selectedItems.get(photoId)) == null) {
            selectedItems.put(photoId, albums.get(position));
            cancelView.setVisibility(View.VISIBLE);
            selectedCount ++;
        } else {
            selectedItems.remove(photoId);
            cancelView.setVisibility(View.GONE);
            selectedCount --;
        }

        selectedCountText.setText(getString(R.string.images_selected, String.valueOf(selectedCount)));
        // The label is reset to select-all first and switched to Deselect only when the selection
        // covers every loaded photo, e.g. 12 of 12.
        selectAllText.setText(R.string.albums_select_all);
        // The import button is shown and enabled only while at least one photo is selected.
        if(selectedItems.size() > 0) {
            rightTitleLayout.setEnabled(true);
            rightTitleLayout.setVisibility(View.VISIBLE);
            if(selectedItems.size() == albums.size()) {
                selectAllText.setText(R.string.Deselect);
            }
        } else {
            rightTitleLayout.setEnabled(false);
            rightTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * getCount uses the adapter's own albums field, which stays null (count 0) until setAlbums.
     * getView reads the activity's list instead, which is the same object once
     * MSG_NOTIFY_ALBUM_SET has run.
     */
    public class AlbumGridAdapter extends BaseAdapter implements OnScrollListener {

        public ArrayList<VisibleAlbumData> albums;
        public Context context;

        public AlbumGridAdapter(Context context) {
            super();
            this.context = context;
        }

        public void setAlbums(ArrayList<VisibleAlbumData> albums) {
            this.albums = albums;
        }

        public int getCount() {
            if(null != albums) {
                return albums.size();
            }
            return 0;
        }

        public Object getItem(int position) {
            return albums.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled through a ViewHolder stored in the tag. The photo's size is reapplied
         * on each bind, so cells follow screenWidth after a rotation.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            VisibleAlbumData album = null;
            View itemLayout;
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemLayout = inflater.inflate(R.layout.select_grid_item,null);
                viewHolder.cancelView = (ImageView) itemLayout.findViewById(R.id.select_grid_item_cancel_image);
                viewHolder.photoView = (ImageView)itemLayout.findViewById(R.id.select_grid_item_image);

                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)viewHolder.photoView.getLayoutParams();
                // Square cells of screenWidth/4-5 pixels, e.g. 1080/4-5 = 265.
                layoutParam.height = screenWidth/4-5;
                layoutParam.width = screenWidth/4-5;

                itemLayout.setTag(viewHolder);
            } else {
                itemLayout = convertView;
                viewHolder = (ViewHolder)itemLayout.getTag();

                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)viewHolder.photoView.getLayoutParams();
                layoutParam.height = screenWidth/4-5;
                layoutParam.width = screenWidth/4-5;
            }

            ArrayList<VisibleAlbumData> activityAlbums = ImportPhotosGridActivity.this.albums;
            // album can stay null only for an empty list, and then getCount returns 0 because the
            // adapter holds the same list.
            if(null != activityAlbums && activityAlbums.size() > 0) {
                album = activityAlbums.get(position);
            }

            pathMap.put(album.path, album.path);
            String imagePath = album.path;
            viewHolder.photoView.setTag(imagePath);
            ImageLoader.getInstance(context).display(viewHolder.photoView, imagePath, "visible", R.drawable.nophoto);

            // Both branches set the overlay because a recycled view still carries the previous
            // photo's visibility.
            if(null != selectedItems.get(albums.get(position).imageId)) {
                viewHolder.cancelView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.cancelView.setVisibility(View.GONE);
            }
            return itemLayout;
        }

        public void release() {
        }

        public class ViewHolder {
            public ImageView photoView;
            public ImageView cancelView;
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }
    }

    /**
     * 加载相册信息
     */
    public final void loadAlbums() {
        // Selects the rows of bucketId, newest modification first; the null projection returns
        // every column.
        String where = Images.Media.BUCKET_ID +" = ?";
        String[] whereArgs = new String[]{String.valueOf(bucketId)};
        String sortOrder=Images.Media.DATE_MODIFIED + " desc";

        Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null, where, whereArgs,
                sortOrder);

        // The list is cleared only after the query returns, so a query that throws leaves the
        // previous photos in place.
        albums.clear();
        if (null == cursor)
            return;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            VisibleAlbumData album = new VisibleAlbumData();
            album.imageId = cursor.getInt(cursor.getColumnIndex(Images.ImageColumns._ID));
            album.dateModified = cursor.getLong(cursor.getColumnIndex(Media.DATE_MODIFIED));
            album.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
            album.title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
            album.bucketName = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
            // Rows with a null path, or whose file no longer exists, are skipped, so deleted
            // originals drop out even while MediaStore still lists them.
            if(album.path!=null && new File(album.path).exists())
                albums.add(album);

            cursor.moveToNext();
        }
        cursor.close();
        // Posted also when empty, so the grid drops photos that are gone.
        Message msg = handler.obtainMessage();
        msg.what = MSG_NOTIFY_ALBUM_SET;
        handler.sendMessage(msg);
    }

    /**
     * 导入选中图片
     */
    public final void importSelected() {
        /*******************check storage permission*************************/
        if (!checkAndRequestPermissions("ImportPhotoGrid", "storage", true,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        // Once storage permission is granted, the callback re-enters
                        // importSelected, which now passes the check and imports the current
                        // selection.
                        importSelected();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean isNeverAsk) {

                    }
                })) {
            // Returns while a request is pending or refused; onDenied is empty, so a refusal does
            // nothing more.
            return;
        }

        // An empty selection only shows a toast.
        if (selectedItems.size() > 0) {

	        //check Add photo premium
	        if ( !PremiumFeatures.isPremiumPurchased()
	        		&& !AlbumDataTableOperation.canAddImage(ImportPhotosGridActivity.this,
							String.valueOf(UserSession.getInstance().getCurrentUserId()), selectedItems.size()))//check premium
	        {
	        	// Without premium, the database check gets the current user id and the number of
	        	// photos to add; if it refuses, the premium guide opens and nothing is imported.
	        	GuideManager.openPremiumGuide("B5", this);
	        	return;
	        }

            // Must be true before the worker starts, because the loop stops as soon as it reads
            // false.
            importing = true;
            String info = getString(R.string.importing_photos_to_album, hiddenName);
            importDialog = new MessageDialog(this, true);
            importDialog.setTitle(R.string.select_album_dialog_move_photos);
            importDialog.setMessageText(info);
            importProgress = importDialog.showProgressBar();
            importDialog.setCanceledOnTouchOutside(false);
            importDialog.setCancelable(false);
            // Cancel stops the worker at its next check and resets the selection UI. It then shows
            // the summary and, if anything was saved, the delete-originals dialog with false, so
            // the user stays on this screen.
            importDialog.setSingleButton(R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    importing = false;
                    importDialog.dismiss();
                    importDialog = null;

                    selectedItems.clear();
                    selectAllText.setText(R.string.albums_select_all);
                    selectedCount = 0;
                    rightTitleLayout.setEnabled(false);
                    rightTitleLayout.setVisibility(View.GONE);
                    selectedCountText.setText(getString(R.string.images_selected, String.valueOf(selectedCount)));

                    displayImportSummary();
                    showConfirmSaveDialog(false);
                    importIndex = 0;
                }
            });
            // With 5 selected photos the bar runs from 0 to 5, and the fifth progress message
            // arrives with importIndex at 4, which ends the run.
            importMax = selectedItems.size();
            importProgress.setMax(importMax);
            importDialog.show();
            // The worker reaches the UI only through handler messages, one MSG_NOTIFY_IMPORT_IMAGE
            // for each photo it finishes or skips while importing.
            new Thread() {
                @Override
                public void run() {

                    AnalyticsReporter.trackFirstInstall(ImportPhotosGridActivity.this, "importphoto_ga", "Vault Photo", "import_photo", null);

                    // importList is rebuilt from selectedItems on each run, and each state is
                    // reset to 0 so that only photos saved in this run are marked for deletion.
                    importList = new ArrayList<>();

                    Set<?> set= selectedItems.entrySet();
                    LocalCrypto localCrypto = new LocalCrypto();
                    for(Object item : set){
                        @SuppressWarnings("unchecked")
                        Entry<?, VisibleAlbumData> entry = (Entry<?, VisibleAlbumData>) item;
                        VisibleAlbumData album = entry.getValue();
                        album.state = 0;
                        importList.add(album);
                    }

                    /***************order by dateModified******************/
                    Logger.logDebug("ImportPhotosGridActivity","import photo number is:" + importList.size());
                    DateComparator comparator = new DateComparator();
                    // Sorted ascending by dateModified, so the oldest photo is imported first.
                    Collections.sort(importList, comparator);

                    for(VisibleAlbumData album : importList)
                    {
                        // Checked at the top so that a cancel between photos stops before the next
                        // file is read.
                        if (!importing)
                            break;

                        String filePath = album.path;

                        File file=new File(filePath);
                        // A vanished file still posts a progress message, so the handler receives
                        // importMax messages and the progress dialog can complete.
                        if (!file.exists()) {
                            Logger.logDebug("ImportPhotosGridActivity", "photo not exist:"+filePath);
                            Message msg = handler.obtainMessage(MSG_NOTIFY_IMPORT_IMAGE);
                            msg.sendToTarget();
                            continue;
                        }

                        // Current time in milliseconds names all three outputs for this photo:
                        // <name>.dat and <name>_2.dat in THUMBNAIL_DIR, and <name>.dat in
                        // HIDDEN_PHOTO_DIR.
                        String fileName = String.valueOf(System.currentTimeMillis());

                        Bitmap BitmapEnc = null;
                        Bitmap BitmapEnc2 = null;
                        // Two bitmaps are built at the grid cell size, one by loadThumbnail and
                        // one by loadScaledBitmap; either may fail and is only logged.
                        BitmapEnc = BitmapUtils2.loadThumbnail(filePath, screenWidth / 4 - 5);
                        if (BitmapEnc == null) {
                            Logger.logError("ImportPhotosGridActivity", "get thumbnail bmp fail " + filePath);
                        }
                        BitmapEnc2 = BitmapUtils2.loadScaledBitmap(filePath, screenWidth / 4 - 5);
                        if (BitmapEnc2 == null) {
                            Logger.logError("ImportPhotosGridActivity", "get thumbnail bmp2 fail " + filePath);
                        }

                        // The photo is skipped only when both bitmaps fail; it then stays at state
                        // 0 and does not count as a success.
                        if (BitmapEnc == null && BitmapEnc2 == null) {
                            Logger.logDebug("ImportPhotosGridActivity", "get thumb photo fail!" + filePath);
                        } else {
                            boolean succeeded;
                            byte[] thumbnail = BitmapUtils.toJpegBytes(BitmapEnc);
                            byte[] thumbnail2 = BitmapUtils.toJpegBytes(BitmapEnc2);

                            String storeThumbPath = StoragePaths.THUMBNAIL_DIR + fileName + ".dat";
                            String storeThumbPath2 = StoragePaths.THUMBNAIL_DIR + fileName + "_2.dat";

                            // Both thumbnails are encrypted for the current user id; a failure is
                            // logged but does not prevent the original from being encrypted.
                            succeeded = localCrypto.encryptThumb(thumbnail, storeThumbPath, UserSession.getInstance().getCurrentUserId());
                            if (!succeeded) {
                                Logger.logError("ImportPhotosGridActivity", "encryptThumb thumbnail fail " + filePath);
                            }

                            succeeded = localCrypto.encryptThumb(thumbnail2, storeThumbPath2, UserSession.getInstance().getCurrentUserId());
                            if (!succeeded) {
                                Logger.logError("ImportPhotosGridActivity", "encryptThumb thumbnail2 fail " + filePath);
                            }

                            BitmapUtils2.recycleBitmap(BitmapEnc);
                            BitmapUtils2.recycleBitmap(BitmapEnc2);

                            String origPath = StoragePaths.HIDDEN_PHOTO_DIR + fileName + ".dat";
                            Logger.logDebug("ImportPhotosGridActivity", "test lost -> save image original hidden path: " +  origPath);
                            // Only the result of encrypting the original decides whether the photo
                            // counts as imported.
                            succeeded = localCrypto.encryptFileToPath(filePath, origPath, UserSession.getInstance().getCurrentUserId());
                            if (succeeded) {
                                // The inserted row stores the album id in photoCount, the hidden
                                // path in title and the user id in flag; state 1 then marks the
                                // original for DeleteOriginalsThread.
                                AlbumData albumData = new AlbumData();
                                albumData.photoCount = Integer.parseInt(albumId);
                                albumData.title = StoragePaths.HIDDEN_PHOTO_DIR + fileName + ".dat";
                                albumData.coverWidth = 0;
                                albumData.coverHeight = 1;
                                albumData.sortOrder = 0;
                                albumData.flag = UserSession.getInstance().getCurrentUserId();

                                AlbumDataTableOperation.insertAlbumData(albumData, ImportPhotosGridActivity.this);
                                album.state = 1;
                                successCount ++;
                            } else {
                                Logger.logError("ImportPhotosGridActivity", "encrypt photo fail!" + filePath);
                                // When the original cannot be encrypted, both thumbnail files
                                // written above are deleted, so no thumbnail is left without its
                                // hidden copy.
                                FileUtils.deleteFile(new File(storeThumbPath));
                                FileUtils.deleteFile(new File(storeThumbPath2));
                            }
                        }

                        // Progress is posted only while importing; after a cancel the loop exits
                        // without posting.
                        if (importing) {
                            Message msg = handler.obtainMessage(MSG_NOTIFY_IMPORT_IMAGE);
                            msg.sendToTarget();
                        } else {
                            break;
                        }

                    }
                }
            }.start();

        } else {
            FileUtils.showToast(this, R.string.choose_data_item, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Orders by dateModified ascending, with equal dates as 0. Comparing with < and > instead of
     * subtracting keeps the sign right for any pair of long values.
     */
    public class DateComparator implements Comparator<VisibleAlbumData> {

        @Override
        public int compare(VisibleAlbumData first, VisibleAlbumData second) {
            if (first.dateModified>second.dateModified)
                return 1;
            else if (first.dateModified<second.dateModified) {
                return -1;
            }
            return 0;
        }

    }

    /**
     * Failures are importMax minus successCount: 10 selected and 7 saved reports 7 succeeded and 3
     * failed. Photos not reached before a cancel count as failed.
     */
    public final void displayImportSummary() {
        String info = getString(R.string.album_import_success, successCount);
        info += " ";
        info += getString(R.string.album_import_fail, importMax - successCount);
        Toast.makeText(ImportPhotosGridActivity.this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks about deleting originals only when at least one photo was saved; otherwise it just
     * refreshes the grid through MSG_NOTIFY_ALBUM_SET.
     */
    public final void showConfirmSaveDialog(final boolean showReturnPhotos) {
        if(successCount>0)
        {
            // No dialog is built for an activity that is already finishing.
            if (this.isFinishing()) {
                return;
            }
            // Zeroed here, so the next import run counts from 0.
            successCount=0;
            String msg=getString(R.string.confirm_save_photos);
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.delete_origin_photos);
            dialog.setMessageText(msg);
            dialog.setCancelable(false);

            // "Yes" goes on the negative button and starts the delete thread with showReturnPhotos
            // as its return target; "no" goes on the positive button.
            dialog.setNegativeButton(R.string.yes, new ImportPhotosGridActivity$ConfirmSaveClickListener(this, showReturnPhotos));

            dialog.setPositiveButton(R.string.no, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickDebounce.isFastDoubleClick();

                    // After a cancelled import (false), "no" reloads the grid in place; after a
                    // completed one, it returns RESULT_OK with a PhotosActivity intent and
                    // finishes.
                    if (!showReturnPhotos) {
                        try {
                            loadAlbums();
                        }catch (Exception e) {
                            Logger.logInfo(ImportPhotosGridActivity.class.getSimpleName(), "permission err:" + e.getLocalizedMessage());
                        }
                    } else {
                        Intent intent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                        setResult(RESULT_OK,intent);
                        importList.clear();
                        importList = null;
                        finish();
                    }
                }
            });
            dialog.show();

            UserSession.getInstance().initMediaSettings();
        } else {
            handler.obtainMessage(MSG_NOTIFY_ALBUM_SET).sendToTarget();
        }
    }

    /**
     * Message codes for the handler; DeleteOriginalsThread posts RETURN_PHOTOS or RETURN_ALBUM.
     */
    static final int MSG_NOTIFY_ALBUM_SET = 3;
    static final int MSG_NOTIFY_RETURN_PHOTOS = 7;
    static final int MSG_NOTIFY_RETURN_ALBUM = 8;
    static final int MSG_NOTIFY_IMPORT_IMAGE = 5;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, and every case runs there; the worker threads post to it to touch the
     * UI.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_ALBUM_SET:
                    // The adapter holds the activity's own list object, so later clears and
                    // refills of albums show after each notify.
                    gridAdapter.setAlbums(albums);
                    gridAdapter.notifyDataSetChanged();
                    break;
                // Originals deleted after a completed import: dismiss the loading dialog, show a
                // toast, return RESULT_OK and finish.
                case MSG_NOTIFY_RETURN_PHOTOS:
                    if (loadingDialog2 != null && loadingDialog2.isShowing())
                        loadingDialog2.dismiss();

                    Toast.makeText(ImportPhotosGridActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                    setResult(RESULT_OK, intent);
                    importList.clear();
                    importList = null;
                    finish();
                    break;
                // Originals deleted after a cancelled import: stay and reload the bucket, unless
                // onDestroy has already set albums to null.
                case MSG_NOTIFY_RETURN_ALBUM:
                    if (loadingDialog2 != null && loadingDialog2.isShowing())
                        loadingDialog2.dismiss();

                    Toast.makeText(ImportPhotosGridActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();

                    if(null != albums) {
                        try {
                            loadAlbums();
                        }catch (Exception e) {
                            Logger.logInfo(ImportPhotosGridActivity.class.getSimpleName(), "permission err:" + e.getLocalizedMessage());
                        }

                    }
                    break;

                case MSG_NOTIFY_IMPORT_IMAGE:
                    Logger.logDebug("ImportPhotosGridActivity","index:" + importIndex + " ,max:"+importMax +" , successCount:"+successCount);
                    // importIndex counts the messages received before this one, so this branch
                    // runs on message number importMax.
                    if(importIndex >= importMax-1) {
                        //import done!
                        if(importDialog!=null && importDialog.isShowing()){
                            importDialog.dismiss();
                            importDialog = null;
                        }
                        importing = false;
                        importIndex = 0;

                        if (selectedItems!= null)
                            selectedItems.clear();
                        selectedCount = 0;
                        if (isFinishing()) {
                            break;
                        }

                        displayImportSummary();
                        // true makes the later delete-originals answer return to PhotosActivity.
                        showConfirmSaveDialog(true);//confirm save photos --> return PhotosActivity
                    }else{
                        importIndex++;
                        if(importDialog!=null && importDialog.isShowing()) {
                            importProgress.setProgress(importIndex);
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Back finishes, the right title area starts an import, and the select text toggles between
     * selecting all and none.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_rl:
                importSelected();
                break;
            case R.id.importphotosgrid_select_btn:
                // When every loaded photo is already selected, the tap clears the selection;
                // otherwise it rebuilds the selection from all of albums, replacing any partial
                // one.
                if(selectedItems.size() == albums.size()) {
                    selectAllText.setText(R.string.albums_select_all);
                    selectedItems.clear();
                    rightTitleLayout.setEnabled(false);
                    rightTitleLayout.setVisibility(View.GONE);
                }else {
                    selectAllText.setText(R.string.Deselect);
                    rightTitleLayout.setEnabled(true);
                    rightTitleLayout.setVisibility(View.VISIBLE);
                    selectedItems.clear();
                    for(VisibleAlbumData data : albums) {
                        selectedItems.put(data.imageId, data);
                    }
                }
                selectedCount = selectedItems.size();
                selectedCountText.setText(getString(R.string.images_selected, String.valueOf(selectedCount)));
                // Rebinds every cell so getView redraws each overlay from selectedItems.
                gridAdapter.notifyDataSetChanged();
                break;
        }
    }

}
