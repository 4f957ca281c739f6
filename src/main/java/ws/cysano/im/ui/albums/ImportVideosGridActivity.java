/*
 * Lists the mp4 and 3gpp videos of one media-store bucket in a grid, and either returns one short
 * video to the caller or imports selected videos into an encrypted album. A non-empty "chat" extra
 * selects the first mode: a tap on a video shorter than 120 seconds finishes the activity with
 * that video as the result. Otherwise taps toggle entries in selectedItems, and the right title
 * button starts a worker thread that encrypts each video and its thumbnail into app storage and
 * inserts an AlbumData row. The worker and the encryption callbacks talk to the main thread only
 * through the handler's message codes, while selectedItems, importing and the counters are shared
 * by both threads. onStart reads the extras and calls loadVideos, which posts message 3 so the
 * handler binds the list to the adapter.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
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

import app.crypto2.LocalCrypto;
import app.ui.dialog.MessageDialog;
import app.util.BitmapUtils;
import app.util.ToastUtils;
import app.util.Logger;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.imagecache.ImageLoader;
import app.video.VideoUtil;
import app.ffmpeg.FfmpegManager;
import app.call.media.CallPlusManager;
import app.config2.StoragePaths;
import app.session.UserSession;
import app.telvivex.db.AlbumDataTableOperation;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Passes itself as the listener to encryptFile, so that onProgress and isCancelled tie encryption
 * progress and cancelling to this activity's state.
 */
public class ImportVideosGridActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, LocalCrypto.FileCryptoListener {
    /**
     * Set by updateGridColumns from the display size; getView uses it for thumbnail height
     * (shortSide / 4 - 5, so 1080 gives 265 pixels).
     */
    public int shortSide;

    public int longSide;

    public GridView gridView;

    /**
     * Kept in step with selectedItems by onItemClick; an import ends when processedCount reaches
     * it, and showImportResult counts failures as selectedCount minus successCount.
     */
    public int selectedCount = 0;

    public TextView selectedCountView;

    public RelativeLayout rightTitleLayout;

    public VideoGridAdapter adapter;

    public TextView titleView;

    public ArrayList<VisibleAlbumData> videoList = null;

    /**
     * Keyed by the media-store _ID, with the VisibleAlbumData as value, so the same video toggles
     * off no matter which grid position is tapped; the worker thread iterates it when the import
     * starts.
     */
    public HashMap<Integer, Object> selectedItems = new HashMap<Integer, Object>();

    public String folderPath;

    public String chat;

    public HashMap<String, String> pathMap = new HashMap<String, String>();

    /**
     * albumId goes through Integer.parseInt for each inserted row, so it must be a decimal number;
     * bucketId filters the media-store query.
     */
    public String albumId, bucketId;

    public String hiddenName;

    /**
     * True from the import button until cancel or completion; the worker checks it before each
     * file, and isCancelled reports its negation during encryption.
     */
    public boolean importing = false;

    /**
     * Raised by the worker once per file, whether it was skipped, failed or imported, so the
     * completion check in message 5 can be reached.
     */
    public int processedCount = 0;

    public MessageDialog progressDialog;

    /**
     * Set from FileUtils.calcTotalSize over the whole batch; progress counts onProgress calls
     * across all files, so both span the batch rather than a single file.
     */
    public int progressMax = 100;

    public int progress = 0;

    public ProgressBar progressBar;

    public int successCount = 0;

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes; larger files are skipped by the import.
     */
    public static int maxFileSize = 500 * 1024 * 1024;

    /**
     * Snapshot of the selection taken by the worker; confirmDeleteOrigin later deletes originals
     * of the entries whose state was set to 1.
     */
    public ArrayList<VisibleAlbumData> importList;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.importvideosgrid);
        gridView = (GridView) findViewById(R.id.importvideosgrid_select_gridview);
        // Must run after gridView is found, since it calls setNumColumns, and before any getView
        // so that shortSide is already set.
        updateGridColumns();
        adapter = new VideoGridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(adapter);
        selectedCountView = (TextView) findViewById(R.id.importvideosgrid_selected_textveiw);
        // Shows a count of 0 at start; every later change goes through the same format string.
        selectedCountView.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
        gridView.setOnItemClickListener(this);
        rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_rl);
        // The import button stays hidden and disabled until onItemClick sees a non-empty
        // selection.
        rightTitleLayout.setVisibility(View.GONE);
        rightTitleLayout.setEnabled(false);
        titleView = (TextView) findViewById(R.id.common_title_tv);
        // Starts empty; loadVideos refills this same list instance, which the adapter also holds
        // after message 3.
        videoList = new ArrayList<VisibleAlbumData>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The collections are nulled after clearing; handler cases 3 and 5 check videoList and
        // selectedItems for null before using them.
        videoList.clear();
        videoList = null;
        selectedItems.clear();
        selectedItems = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        pathMap.clear();
        pathMap = null;
        // Drops the shared ImageLoader cache that getView filled with this grid's thumbnails.
        ImageLoader.getInstance(this).clearCache();
        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Chat mode: a tap picks one video to send instead of toggling selection.
        if (chat != null && !chat.equals("")) {
            VisibleAlbumData item = videoList.get(position);
            // The file may have been removed since the media store indexed it, so the tap only
            // shows a toast.
            if (!new File(item.path).exists()) {
                ToastUtils.showToastResId(this, R.string.video_share_losed);
                return;
            }
            // duration is in whole seconds (loadVideos divides milliseconds by 1000), so 119 is
            // accepted and 120 is refused.
            if (item.duration < 120) {
                Intent data = new Intent();
                ArrayList<VisibleAlbumData> singleList = new ArrayList<VisibleAlbumData>();
                singleList.add(videoList.get(position));
                // The result carries a one-element list under "datas" and an "albumType" extra
                // whose value equals its key.
                data.putParcelableArrayListExtra("datas", singleList);
                data.putExtra("albumType", "albumType");
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                ToastUtils.showToastResId(this, R.string.video_unable_send);
            }
        } else {
            RelativeLayout layout = (RelativeLayout) view;
            ImageView cancelView = (ImageView) layout.findViewById(R.id.select_grid_item_cancel_image);
            Integer key = videoList.get(position).id;
            // Absent key adds the item and raises the count; a present key removes it and lowers
            // the count; notifyDataSetChanged lets getView redraw the selection icon.
            if (selectedItems.get(key) == null) {
                selectedItems.put(key, videoList.get(position));
                selectedCount++;
                selectedCountView.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
                adapter.notifyDataSetChanged();
            } else {
                selectedItems.remove(key);
                selectedCount--;
                selectedCountView.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
                adapter.notifyDataSetChanged();
            }

            // The import button is shown and enabled only while at least one video is selected.
            if (selectedItems.size() > 0) {
                rightTitleLayout.setVisibility(View.VISIBLE);
                rightTitleLayout.setEnabled(true);
            } else {
                rightTitleLayout.setVisibility(View.GONE);
                rightTitleLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so coming back to this screen re-reads the extras and reloads the
        // list from the media store.
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            chat = intent.getStringExtra("chat");
            Bundle data = intent.getExtras();
            if (data != null) {
                folderPath = data.getString("data");
                albumId = data.getString("albumId");
                // The bucket id is read under the key "ducketId".
                bucketId = data.getString("ducketId");
                hiddenName = data.getString("hiddenName");
            }
            // Chat mode hides the bottom bar and the import button, since selection is not used
            // there.
            if (chat != null && !chat.equals("")) {
                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.importvideosgrid_below_relativelayout);
                relativeLayout.setVisibility(View.GONE);
                rightTitleLayout.setVisibility(View.GONE);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        sb.append("  = ?");
        // folderPath must be set by the "data" extra; its last segment becomes the title, so
        // "/sdcard/DCIM/Camera" and "/sdcard/DCIM/Camera/" both give "Camera", because split drops
        // trailing empty strings.
        String[] folders = folderPath.split("/");
        String folder = folders[folders.length - 1];
        titleView.setText(folder);
        loadVideos();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Built while the activity is constructed on the main thread, so messages from the worker are
     * handled there; codes are 2 for a single oversized file, 3 for a loaded list, 4 for progress
     * in arg1 and 5 for one processed file.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int flag = msg.what;
            switch (flag) {
            case 2:
                // Sent only when the import list holds one file and it exceeds maxFileSize; the
                // dialog closes without the success and failure tally.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Toast.makeText(ImportVideosGridActivity.this, R.string.video_size_overload, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                if (videoList != null) {
                    // The adapter keeps this list reference, so later loads that refill videoList
                    // only need another notify.
                    adapter.setVideos(videoList);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 4:
                if (progressDialog != null && progressDialog.isShowing()) {
                    // arg1 is the running callback count from onProgress; updates are dropped once
                    // the dialog is gone.
                    progressBar.setProgress(msg.arg1);
                }
                break;
            case 5:
                Logger.logDebug("ImportVideosGridActivity", "index:" + processedCount + " ," + "count的值:" + selectedCount + "success的值:" + successCount);
                // Only the message for the last file passes, e.g. with 3 selected, one skipped for
                // space and two imported, processedCount reaches 3 on the third message and the
                // tally shows 2 succeeded and 1 failed.
                if (importing && selectedCount == processedCount) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    importing = false;
                    processedCount = 0;
                    showImportResult();
                    // If the activity is finishing, the delete prompt and the selection reset are
                    // skipped.
                    if (ImportVideosGridActivity.this == null || ImportVideosGridActivity.this.isFinishing()) {
                        break;
                    }
                    // Must run before successCount is zeroed on the next line, because
                    // confirmDeleteOrigin shows its prompt only when successCount is positive.
                    confirmDeleteOrigin(true);
                    successCount = 0;
                    if (selectedItems != null)
                        selectedItems.clear();
                    selectedCount = 0;
                    selectedCountView.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
                    rightTitleLayout.setVisibility(View.GONE);
                    rightTitleLayout.setEnabled(false);
                    adapter.notifyDataSetChanged();
                }
            default:
                break;
            }
        }
    };

    public final void loadVideos() {
        // Selects videos whose path starts with folderPath, whose bucket id equals bucketId and
        // whose MIME type is mp4 or 3gpp, newest _ID first.
        try {
            ContentResolver contentResolver = getContentResolver();
            String selection = MediaStore.Video.Media.MIME_TYPE + " IN ('video/mp4', 'video/3gpp')";
            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " LIKE ?" + " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?" + " AND " + selection, new String[] {
            folderPath + "%", String.valueOf(bucketId)
                    }, MediaStore.Video.Media._ID + " desc");
            if (videoList != null) {
                videoList.clear();
            } else {
                videoList = new ArrayList<VisibleAlbumData>();
            }
            // On an empty cursor isAfterLast is already true, so the loop adds nothing and the
            // grid is cleared by message 3.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VisibleAlbumData item = new VisibleAlbumData();
                item.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                item.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
                // Milliseconds become whole seconds by integer division, so 95,400 ms gives 95.
                item.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
                // no duration in the media store: read it from the video itself
                if (item.duration == 0) {
                    // The content URI is built from the row's _ID so VideoUtil can read the
                    // duration from the file.
                    Uri videoThumbURI = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), "" + item.id);
                    item.duration = VideoUtil.getVideoDurationSeconds(this, videoThumbURI);
                }
                videoList.add(item);
                cursor.moveToNext();
            }

            cursor.close();
            // The result is always posted, so an empty result also clears the grid.
            Message msg = handler.obtainMessage();
            msg.what = 3;
            handler.sendMessage(msg);
        } catch (Exception e) {
            // Any failure, such as a permission denial, is only logged, and message 3 is not sent
            // in that case.
            Logger.logInfo("ImportVideosGridActivity", "permission err:" + e.getLocalizedMessage());
        }
    }

    public final void updateGridColumns() {
        // Portrait always uses 4 columns; landscape fits as many cells of the portrait height as
        // the long side allows, e.g. 1920x1080 gives 1080 / 4 - 5 = 265 and 1920 / 265 = 7
        // columns.
        int columnCount = 0;
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        if (width > height) {// landscape mode
            shortSide = display.getHeight();
            longSide = display.getWidth();
            columnCount = longSide / (shortSide / 4 - 5);
        } else {// portrait mode
            columnCount = 4;
            shortSide = display.getWidth();
            longSide = display.getHeight();
        }
        gridView.setNumColumns(columnCount);
    }

    @Override
    public void onClick(View v) {
        // Taps within the debounce window of the previous one are ignored.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            finish();
            break;

        case R.id.common_title_right_rl:
            getContentResolver();
            int selectCount = selectedItems.size();
            if (selectCount > 0) {
                // Set before the dialog and the thread start, so isCancelled is false from the
                // first encrypted byte.
                importing = true;
                String message = getString(R.string.importing_videos_to_album, hiddenName);

                // The dialog cannot be dismissed by back or outside touches; its single button is
                // the only way to stop the import.
                progressDialog = new MessageDialog(ImportVideosGridActivity.this, true);
                progressDialog.setTitle(R.string.select_album_dialog_move_videos);
                progressDialog.setMessageText(message);
                progressBar = progressDialog.showProgressBar();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                // Cancel clears importing so the worker stops before its next file and isCancelled
                // turns true for the file in progress; the tally is shown before selectedCount is
                // zeroed, so unprocessed files count as failures, and confirmDeleteOrigin(false)
                // reloads the list instead of finishing.
                progressDialog.setSingleButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        importing = false;
                        progressDialog.dismiss();
                        progressDialog = null;
                        if (selectedItems != null)
                            selectedItems.clear();
                        showImportResult();
                        selectedCount = 0;
                        processedCount = 0;
                        selectedCountView.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
                        confirmDeleteOrigin(false);
                    }
                });

                progressDialog.show();

                // import on a background thread
                new Thread() {
                    public void run() {
                        // The worker copies the selection into importList and collects the paths
                        // for the size total before any file is touched.
                        importList = new ArrayList<VisibleAlbumData>();
                        Set<Map.Entry<Integer, Object>> set = selectedItems.entrySet();
                        Iterator<Map.Entry<Integer, Object>> it = set.iterator();
                        LocalCrypto crypto = new LocalCrypto();

                        ArrayList<String> filePaths = new ArrayList<String>();
                        while (it.hasNext()) {
                            Map.Entry<Integer, Object> entry = it.next();
                            VisibleAlbumData data = (VisibleAlbumData) entry.getValue();
                            importList.add(data);
                            filePaths.add(data.path);
                        }
                        progressMax = FileUtils.calcTotalSize(filePaths, 65536);
                        processedCount = 0;
                        progress = 0;
                        progressBar.setMax(progressMax);
                        for (VisibleAlbumData data : importList) {
                            if (!importing) {
                                break;
                            }
                            // Free space is checked for each file, and a file is skipped unless
                            // free space is at least twice its size, e.g. a 300 MB file with 500
                            // MB free is skipped.
                            long availableSpace = FileUtils.getAvailableSpace(ImportVideosGridActivity.this);

                            String path = data.path;
                            // The current time in milliseconds names both the encrypted thumbnail
                            // and the encrypted video.
                            String newName = String.valueOf(System.currentTimeMillis());
                            File originFile = new File(path);
                            // A missing original still counts as processed, so the completion
                            // check in message 5 can still be reached.
                            if (!originFile.exists()) {
                                processedCount++;
                                handler.obtainMessage(5).sendToTarget();
                                continue;
                            }
                            long filesize = originFile.length();
                            if (filesize > maxFileSize) {
                                // With a single selected file, the oversize case is reported
                                // through message 2 instead of being counted and posted as message
                                // 5.
                                if (importList.size() == 1) {
                                    handler.obtainMessage(2).sendToTarget();
                                } else {
                                    processedCount++;
                                    handler.obtainMessage(5).sendToTarget();
                                }
                                continue;
                            } else if (filesize * 2 > availableSpace) {
                                // no enough space
                                processedCount++;
                                handler.obtainMessage(5).sendToTarget();
                                continue;
                            }

                            // If no thumbnail can be made, nothing is encrypted; the file is
                            // counted as processed but not as a success.
                            Bitmap thumbBitmap = VideoUtil.getMiniThumbnail(ImportVideosGridActivity.this, path);
                            String newThumbPath = StoragePaths.videoThumbDir + newName + ".dat";

                            if (thumbBitmap != null) {
                                byte[] thumbData = BitmapUtils.toJpegBytes(thumbBitmap);
                                // The JPEG bytes of the thumbnail are encrypted into videoThumbDir
                                // under the new name, with the current user id passed to the
                                // cipher.
                                crypto.encryptThumb(thumbData, newThumbPath, UserSession.getInstance().getCurrentUserId());
                                BitmapUtils2.recycleBitmap(thumbBitmap);
                                String newPrivatePath = StoragePaths.videoDir + newName + ".dat";
                                // A .3gp original is first transcoded to the fixed tmp.mp4 in
                                // videoDir, and that temporary file is what gets encrypted.
                                String newVideoPath = StoragePaths.videoDir + "tmp.mp4";
                                boolean transcoded = false;

                                String originPath = path;

                                if (path.toLowerCase().endsWith(".3gp")) {
                                    FfmpegManager.transcodeMpeg4(originPath, newVideoPath);
                                    path = newVideoPath;
                                    transcoded = true;
                                }

                                Logger.logDebug("ImportVideosGridActivity", "test lost -> save import video original hidden path: " + newPrivatePath);
                                // This activity is the listener, so encryption drives onProgress
                                // and can be stopped through isCancelled.
                                boolean result = crypto.encryptFile(path, newPrivatePath, UserSession.getInstance().getCurrentUserId(), ImportVideosGridActivity.this);

                                // The temporary mp4 is removed whether or not encryption
                                // succeeded; the .3gp original is left in place.
                                if (transcoded) {
                                    FileUtils.deleteFile(new File(path));
                                }
                                if (result) {
                                    AlbumData newMp = new AlbumData();
                                    // The row stores the album id, the formatted duration, the
                                    // encrypted video path and the original file extension, plus
                                    // fixed values for the other fields and the current user id.
                                    newMp.photoCount = Integer.parseInt(albumId);
                                    newMp.owner = CallPlusManager.formatDuration(data.duration);
                                    newMp.ownerName = newPrivatePath; // video original
                                    newMp.coverWidth = 0;
                                    newMp.thumbnail = PrivateDocUtils.getExtension(data.path);
                                    newMp.coverHeight = 4;
                                    newMp.sortOrder = 0;
                                    newMp.privacy = 1;
                                    newMp.flag = UserSession.getInstance().getCurrentUserId();
                                    AlbumDataTableOperation.insertAlbumData(newMp, ImportVideosGridActivity.this);

                                    // state 1 marks this entry so that confirmDeleteOrigin deletes
                                    // its original.
                                    data.state = 1;
                                    successCount++;
                                } else {
                                    // On failure, the already encrypted thumbnail is deleted so
                                    // that no thumbnail remains without a video.
                                    FileUtils.deleteFile(new File(newThumbPath));
                                }

                            }
                            // Each file that passed the checks above is counted exactly once here,
                            // whatever the outcome.
                            processedCount++;
                            handler.obtainMessage(5).sendToTarget();
                        }
                    };
                }.start();

            } else {
                FileUtils.showToastResId(this, R.string.choose_video_item, Toast.LENGTH_SHORT);
            }
            break;
        default:
            break;
        }
    }

    public final void showImportResult() {
        // Unprocessed or skipped files count as failures, e.g. 5 selected and 3 imported gives 3
        // succeeded and 2 failed.
        int failCount = selectedCount - successCount;
        String diaplayMsg = getString(R.string.album_import_success, successCount) + " ";
        diaplayMsg += getString(R.string.album_import_fail, failCount);
        Toast.makeText(this, diaplayMsg, Toast.LENGTH_SHORT).show();
    }

    public final void confirmDeleteOrigin(final boolean isFinished) {
        // With no successes there is nothing to delete, so the grid is only refreshed; when
        // isFinished is true the activity then stays open.
        if (successCount <= 0) {
            adapter.notifyDataSetChanged();
            return;

        }
        // Zeroed here so a second call cannot prompt again for the same batch.
        successCount = 0;
        String message = getString(R.string.confirm_save_videos);
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.delete_origin_videos);
        dialog.setMessageText(message);
        dialog.setCancelable(false);
        // The "yes" label sits on the negative button and "no" on the positive one; both close the
        // dialog and then reload or finish.
        dialog.setNegativeButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = getContentResolver();
                StringBuffer sb = new StringBuffer();
                sb.append(MediaStore.Video.Media._ID);
                sb.append("  = ?");
                StringBuffer sb2 = new StringBuffer();
                sb2.append(MediaStore.Video.Thumbnails.VIDEO_ID);
                sb2.append("  = ?");
                if (importList == null)
                    return;
                for (VisibleAlbumData data : importList) {
                    // Only entries the worker marked as imported lose their original file, their
                    // thumbnail rows and their media-store row, all matched by _ID.
                    if (data.state == 1) {
                        FileUtils.deleteFile(new File(data.path));
                        try {
                            resolver.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, sb2.toString(), new String[] {
                                String.valueOf(data.id)
                                    });
                            resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sb.toString(), new String[] {
                                String.valueOf(data.id)
                                    });
                        } catch (Exception e) {
                            // A failed media-store delete is logged and the loop goes on with the
                            // next entry; the file itself was deleted already.
                            Logger.logInfo("ImportVideosGridActivity", "permission err:" + e.getLocalizedMessage());
                        }
                    }
                }
                Toast.makeText(ImportVideosGridActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                // After a cancel the grid is reloaded from the media store; after a full import
                // the activity returns RESULT_OK and finishes.
                if (!isFinished) {
                    loadVideos();
                } else {
                    Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
                    setResult(Activity.RESULT_OK, intent);
                    importList.clear();
                    importList = null;
                    finish();
                }

            }
        });
        dialog.setPositiveButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isFinished) {
                    loadVideos();
                } else {
                    Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
                    setResult(Activity.RESULT_OK, intent);
                    importList.clear();
                    importList = null;
                    finish();
                }

            }
        });
        dialog.show();
        UserSession.getInstance().initMessageSettings();
    }

    @Override
    public void onProgress(int progress, int max) {
        this.progress++;
        Message msg = handler.obtainMessage(4);
        msg.arg1 = this.progress;
        msg.sendToTarget();
    }

    @Override
    public boolean isCancelled() {
        return !importing;
    }

    @Override
    public void onFinished(int errorCode) {
    }

    /**
     * Reads the activity's selectedItems, shortSide and videoList directly, so it reflects their
     * current values on every getView.
     */
    public class VideoGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
        public Context context;

        public ArrayList<VisibleAlbumData> videos;

        public VideoGridAdapter(Context mContext) {

            context = mContext;
        }

        /**
         * Keeps the given reference instead of copying it, so changes to that list show up after
         * the next notify.
         */
        public void setVideos(ArrayList<VisibleAlbumData> list) {
            videos = list;
        }

        @Override
        public int getCount() {
            if (videos != null) {
                return videos.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int index) {
            return videos.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // New cells are inflated once and keep their child views in a ViewHolder tag; recycled
            // cells reuse the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.video_grid_item, null);
                viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.select_video_item_image);
                viewHolder.durationText = (TextView) convertView.findViewById(R.id.video_item_duration);
                viewHolder.cancelIcon = (ImageView) convertView.findViewById(R.id.select_video_item_cancel_image);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();

                // The height is set in both branches, so recycled cells also pick up a new
                // shortSide after a rotation.
                layoutParams.height = shortSide / 4 - 5;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) (convertView.getTag());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();
                layoutParams.height = shortSide / 4 - 5;
            }

            String path = null;

            VisibleAlbumData data = null;
            // The row data comes from the activity's videoList while the count and the selection
            // check use videos; both are the same list once message 3 has run.
            if (videoList != null && videoList.size() > 0) {
                data = videoList.get(position);
            }

            path = data.path;
            viewHolder.thumbnail.setTag(path);
            String durationStr = CallPlusManager.formatDuration(data.duration);
            viewHolder.durationText.setText(durationStr);

            // The loader shows the nophoto drawable until the "visibleVideo" thumbnail for this
            // path is available.
            ImageLoader.getInstance(context).display(viewHolder.thumbnail, path, "visibleVideo", R.drawable.nophoto);

            // deal the the cancel icon is invisible or visible
            if (selectedItems.get(videos.get(position).id) != null) {
                viewHolder.cancelIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.cancelIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView thumbnail;
            public TextView durationText;
            public ImageView cancelIcon;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
