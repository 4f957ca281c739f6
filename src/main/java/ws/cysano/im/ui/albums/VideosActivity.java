/*
 * Lists the device folders holding mp4 or 3gpp videos, found through MediaStore, and acts on a
 * tapped folder in one of two modes: it opens ImportVideosGridActivity for that folder, or, when
 * makeVisible is 1, moves the clips passed in "datas" into it. A move runs on a worker thread that
 * decrypts each clip with LocalCrypto, registers it in MediaStore and deletes the hidden copy.
 * LocalCrypto reports back through onProgress, onFinished and isCancelled, which post codes 2, 4,
 * 5 and 6 to the handler so the dialog and result are updated on the main thread. The flags and
 * counters moving, doneCount, totalCount and progress, and the lists movedData and movePathList,
 * are written by that thread and read by the UI.
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.product.ProductInfo;
import app.permission.PermissionManager;
import app.ui.adapter.PhotoListAdapter;
import app.imagecache.ImageLoader;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.view.BaseActivity;

public class VideosActivity extends BaseActivity implements OnItemClickListener, OnClickListener,
        LocalCrypto.FileCryptoListener {
    public PhotoListAdapter adapter;
    public ListView listView;
    public ArrayList<ProductInfo> items;
    public int screenWidth;
    public int screenHeight;
    public int requestCode;
    public int makeVisible;
    public String hiddenName;
    public String chatName;
    public String albumId;

    public ArrayList<String> movePathList;
    public MessageDialog dialog;
    public ProgressBar progressBar;

    public ArrayList<AlbumData> datas;
    public int receiveType;

    public ScanSdFilesReceiver sdReceiver = null;

    public volatile boolean moving;
    public volatile int doneCount;
    public int maxProgress;
    public int progress;
    public int totalCount;
    public ArrayList<AlbumData> movedData;

    /**
     * The no-argument Handler binds to the looper of the thread running this constructor, the main
     * thread for an activity, so handleMessage can touch dialogs and views.
     */
    public VideosActivity() {
        requestCode = 1;
        sdReceiver = null;
        moving = false;
        doneCount = 0;
        maxProgress = 100;
        progress = 0;
        totalCount = 0;
        movedData = new ArrayList<AlbumData>();
        movePathList = new ArrayList<String>();
        destroyed = false;
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // a file finished moving; once all are done, report the result
                    case 2:
                        // doneCount is raised in onFinished for each file, so only the message
                        // that arrives once all totalCount files are counted reports the result;
                        // with three clips, the third message does.
                        if (VideosActivity.this.doneCount == VideosActivity.this.totalCount) {

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            UserSession session = UserSession.getInstance();
                            session.refresh();

                            VideosActivity.this.moving = false;
                            VideosActivity.this.doneCount = 0;
                            VideosActivity.this.totalCount = 0;

                            Intent intent = new Intent();
                            intent.putExtra("uri", (String) msg.obj);
                            intent.putParcelableArrayListExtra("dataList", movedData);
                            intent.putStringArrayListExtra("movePathList", movePathList);
                            setResult(Activity.RESULT_OK, intent);


                            // The result is already set at this point, so a finishing activity
                            // still returns it, just without the confirmation dialog.
                            if (isFinishing()) {
                                return;
                            }
                            final MessageDialog mMessageDialog = new MessageDialog(VideosActivity.this);
                            mMessageDialog.setTitle(R.string.move_to_visible_album);
                            mMessageDialog.setMessageText(getString(R.string.video_move_to,
                                    getString(R.string.albums_back_visible)));

                            mMessageDialog.setSingleButton(R.string.ok, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });

                            // This skips showing a dialog on an activity that onDestroy has
                            // already run for.
                            if (!destroyed) {
                                mMessageDialog.show();
                            }
                        }

                        break;
                    // moving failed
                    case 4:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }

                        moving = false;
                        doneCount = 0;
                        totalCount = 0;

                        // The failure result carries the clips moved before the error in
                        // "dataList" and flags "damage", but unlike the success result it adds no
                        // movePathList.
                        Intent errorIntent = new Intent();
                        errorIntent.putExtra("uri", (String) msg.obj);
                        errorIntent.putParcelableArrayListExtra("dataList", movedData);
                        errorIntent.putExtra("damage", true);
                        setResult(Activity.RESULT_CANCELED, errorIntent);
                        finish();
                        break;
                    case 5:
                        if (dialog != null && dialog.isShowing()) {
                            // arg1 is the running count from onProgress, measured against the max
                            // set in startMove.
                            progressBar.setProgress(msg.arg1);
                        }
                        break;
                    // moving to the SD card failed; offer to move into DCIM instead
                    case 6:
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        // totalCount is left as it is here; startMove sets it again if the user
                        // chooses the DCIM retry.
                        moving = false;
                        doneCount = 0;
                        showMoveFailDialog();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    @Override
    public void onFinished(int result) {
        // Every reported file counts, failed or finished, so a failure still advances doneCount.
        doneCount += 1;

        // 1 reports a failed move, 0 a finished one
        if (result == 1) {
            Message msg = handler.obtainMessage();
            // The SDCardWrite flag picks the outcome: when it is set, code 6 offers a retry into
            // DCIM; otherwise code 4 ends the activity as failed.
            if (PreferenceStore.getFlag("SDCardWrite", VideosActivity.this) == true) {
                msg.what = 6;
            } else {
                msg.what = 4;
            }
            handler.sendMessage(msg);
            // Clearing moving makes isCancelled return true, and the move loop stops before its
            // next file.
            moving = false;

        } else if (result == 0) {
            handler.obtainMessage(2).sendToTarget();
        }
    }

    @Override
    public void onProgress(int current, int numofFile) {
        // The arguments are ignored and each call adds one step, so the bar's max from
        // FileUtils.computeProgressMax in startMove must count the same steps LocalCrypto reports.
        progress += 1;
        Message msg = handler.obtainMessage(5);
        msg.arg1 = progress;
        msg.sendToTarget();
    }

    @Override
    public boolean isCancelled() {
        // Cancellation is true whenever no move is flagged as running, whether because the cancel
        // button was pressed, a failure occurred, or no move was started.
        return moving == false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videos);

        setCommonTitle(getString(R.string.albums_videos));

        listView = (ListView) this.findViewById(R.id.video_listview);
        listView.setOnItemClickListener(this);

        Display display = getWindowManager().getDefaultDisplay();
        // The screen width is kept for PhotoListAdapter, which gets it in onStart.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fast repeated taps are dropped, so the same folder is not opened or moved into twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        openItem(position);
    }

    public final void openItem(final int position) {
        // storage permission is needed first; the item is opened again once it is granted
        if (!checkAndRequestPermissions("VideoActivityClickItem",
                "storage", true, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult requestResult) {
                VideosActivity.this.openItem(position);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult requestResult, boolean forever) {
            }
        })) {
            return;
        }

        // In move mode the tapped folder becomes the destination: its currency is the target
        // directory and its price the album name shown in the progress dialog.
        if (makeVisible == 1) {
            this.startMove(items.get(position).currency, items.get(position).price);
            return;
        }

        final ProductInfo item = items.get(position);
        // The placeholder entry that onStart builds when no videos exist has count 0 and currency
        // "Camera", and tapping it does nothing.
        if (item.count == 0 && item.currency.equalsIgnoreCase("Camera")) {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("albumId", albumId);
        bundle.putString("data", items.get(position).currency);
        bundle.putString("ducketId", items.get(position).code);
        bundle.putString("hiddenName", hiddenName);
        intent.putExtras(bundle);
        intent.setClass(this, ImportVideosGridActivity.class);
        if (chatName != null && !chatName.equals("")) {
            intent.putExtra("chat", chatName);
        }
        // The grid's result comes back to onActivityResult, which passes it on and closes this
        // screen.
        startActivityForResult(intent, requestCode);
    }

    public final void startMove(final String uri, String albumName) {
        // moving is set before the dialog and the thread, so isCancelled is false from the first
        // callback and the loop's check at each file passes.
        moving = true;

        String msg = getString(R.string.moving_videos_to_album, albumName);
        dialog = new MessageDialog(this, true);
        dialog.setTitle(R.string.select_album_dialog_move_videos);
        dialog.setMessageText(msg);
        progressBar = dialog.showProgressBar();
        dialog.setCanceledOnTouchOutside(false);

        // datas comes from the launching intent in onStart and must hold the entries to move; each
        // entry's ownerName is the path of its hidden file.
        ArrayList<String> filePaths = new ArrayList<String>();
        for (AlbumData a : datas) {
            filePaths.add(a.ownerName);
        }
        maxProgress = FileUtils.computeProgressMax(filePaths, 65536);
        // totalCount is the number of entries, and it is what handler code 2 compares doneCount
        // against; doneCount itself is reset only by the handler and the cancel button.
        totalCount = datas.size();
        progress = 0;

        progressBar.setMax(maxProgress);
        dialog.setSingleButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                // Clearing moving stops the worker before its next file and makes the crypto see a
                // cancel. The result is still RESULT_OK with whatever was moved so far.
                moving = false;
                doneCount = 0;

                Intent intent = new Intent();
                intent.putExtra("uri", uri);
                intent.putParcelableArrayListExtra("dataList", movedData);
                intent.putStringArrayListExtra("movePathList", movePathList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.show();
        new Thread() {

            @Override
            public void run() {
                // One ContentValues is reused for every clip; both keys are overwritten on each
                // pass.
                ContentValues values = new ContentValues(2);

                for (AlbumData a : datas) {
                    if (moving) {
                        String destFile = a.ownerName;

                        String thumbPath = null;
                        File file = null;

                        // receiveType 0 means the file lives under a "hidden" directory and 1
                        // under "receive". The thumbnail path inserts "/thumbnails" after that
                        // segment, so ".../hidden/a.dat" maps to ".../hidden/thumbnails/a.dat".
                        // String.replace changes every occurrence in the path.
                        if (receiveType == 0) {

                            file = new File(destFile);
                            String tm = destFile;
                            tm = tm.replace("hidden", "hidden/thumbnails");
                            thumbPath = tm;
                            File thumb = new File(thumbPath);
                        } else if (receiveType == 1) {

                            file = new File(destFile);
                            String tm = destFile;
                            tm = tm.replace("receive", "receive/thumbnails");
                            thumbPath = tm;
                            File thumb = new File(thumbPath);

                        }
                        // The new file is named after the current millisecond, giving
                        // "<uri>/<millis>.mp4".
                        String timeNow = String.valueOf(System.currentTimeMillis());

                        if (file.exists()) {
                            // The current user id is the key handed to LocalCrypto for decryption.
                            int key = UserSession.getInstance().getCurrentUserId();
                            LocalCrypto crypto = new LocalCrypto();

                            String newPath = uri + "/" + String.valueOf(timeNow) + ".mp4";

                            // If decryption returns false, nothing is recorded or deleted for this
                            // clip, and the loop goes on to the next one.
                            if (crypto.decryptFileWithCallback(destFile, newPath, key,
                                    VideosActivity.this)) {
                                values.put(Video.Media.MIME_TYPE, "video/mp4");
                                values.put(Video.Media.DATA, newPath);
                                try {
                                    Uri Return = null;
                                    // The clip is added to the external video table and a media
                                    // scan is requested for the returned Uri. A failure here is
                                    // only logged, and the clip still counts as moved.
                                    Return = getContentResolver()
                                            .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                                    Intent intent = new Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Return);
                                    VideosActivity.this.sendBroadcast(intent);
                                } catch (Exception e) {
                                    Logger.logInfo("VideosActivity", "permission err:" + e.getLocalizedMessage());
                                }
                                // the clip has left the vault: its entry and new path go back to
                                // the album screen, its vault file, thumbnail and row go
                                movedData.add(a);
                                movePathList.add(newPath);
                                FileUtils.deleteFile(file);
                                FileUtils.deleteFile(new File(thumbPath));
                                // The album row is deleted by the entry's type field turned into a
                                // string.
                                AlbumDataTableOperation.deleteAlbumData(String.valueOf(a.type), getApplicationContext());
                            }
                        } else {
                            Logger.logDebug("VideosActivity", "move thread srcfile not exist: "
                                    + destFile);
                            // A missing source file ends the activity with RESULT_CANCELED through
                            // message 4, and the loop stops here.
                            Message msg = handler.obtainMessage();
                            msg.what = 4;
                            msg.obj = uri;
                            handler.sendMessage(msg);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Extras are read again on every start, so datas, makeVisible and receiveType always
        // reflect the launching intent.
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            albumId = bundle.getString("albumId");
            this.makeVisible = bundle.getInt("makeVisible", 0);
            datas = bundle.getParcelableArrayList("datas");
            hiddenName = bundle.getString("hiddenName");
            chatName = intent.getStringExtra("chat");
            receiveType = bundle.getInt("isReceive", 0);
        }

        // The set collects each distinct parent directory of a video, so a folder holding many
        // clips is listed once.
        Set<String> importPhotoSet = new HashSet<String>();

        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Video.Media.DATA, Video.Media.MIME_TYPE},
                    "mime_type IN ('video/mp4', 'video/3gpp')",
                    null,
                    null
            );
        } catch (Exception e) {
            Logger.logInfo("VideosActivity", "permission err:" + e.getLocalizedMessage());
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && !"".equals(path)) {

                    // In move mode with SDCardWrite set, only folders under KexinApp.cacheRootDir
                    // are offered as destinations; otherwise every folder with a video is.
                    if (makeVisible == 1
                            && PreferenceStore.getFlag("SDCardWrite", this) == true) {
                        if (path.startsWith(KexinApp.cacheRootDir)) {
                            // For ".../DCIM/Camera/v.mp4" this keeps ".../DCIM/Camera"; a path
                            // without "/" would make lastIndexOf return -1 and substring throw.
                            String dir = path.substring(0, path.lastIndexOf("/"));
                            importPhotoSet.add(dir);
                        }
                    } else {
                        String dir = path.substring(0, path.lastIndexOf("/"));
                        importPhotoSet.add(dir);
                    }
                }
            }
            cursor.close();
        }

        if (importPhotoSet.size() > 0) {
            Iterator<String> it = importPhotoSet.iterator();
            items = new ArrayList<ProductInfo>();

            String[] relativePaths;
            while (it.hasNext()) {
                String path = it.next();
                // The last path segment, "Camera" in the example above, serves as both the bucket
                // name matched in the query and the name shown.
                relativePaths = path.split("/");
                String name = relativePaths[relativePaths.length - 1];
                try {
                    // The LIKE prefix also matches subfolders of the path; requiring
                    // bucket_display_name to equal the folder's last segment narrows the rows back
                    // to that folder.
                    cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null,
                            "_data LIKE ? AND bucket_display_name =  ? AND mime_type IN ('video/mp4', 'video/3gpp')",
                            new String[]{path + "%", name},
                            null
                    );

                    // The count starts at all matching rows and drops once for each missing file
                    // skipped before the first existing one. For example, five rows with the first
                    // two missing give the third row as cover and a count of 3. Rows after the
                    // cover are not checked.
                    int totalNum = cursor.getCount();
                    cursor.moveToFirst();
                    int videoImageID1 = 0;
                    String videoPath1 = null;
                    String bucketId = null;
                    // skip entries whose file no longer exists, taking each off the count
                    while (!cursor.isAfterLast()) {
                        videoImageID1 = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
                        videoPath1 = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
                        bucketId = cursor.getString(cursor.getColumnIndex(Video.Media.BUCKET_ID));
                        if (videoPath1 != null && new File(videoPath1).exists()) {
                            break;
                        }
                        totalNum--;
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // A folder whose every row points to a missing file ends with a count of 0 and
                    // is left out of the list.
                    if (totalNum > 0) {
                        ProductInfo item = new ProductInfo(videoImageID1,
                                videoPath1, totalNum,
                                name, path, bucketId);
                        items.add(item);
                    }
                } catch (Exception e) {
                    Logger.logInfo("VideosActivity", "permission err:" + e.getLocalizedMessage());
                }
            }

            adapter = new PhotoListAdapter(VideosActivity.this, items, screenWidth, true);
            listView.setAdapter(adapter);
            // The adapter also listens to scrolling, presumably to manage its image loading.
            listView.setOnScrollListener(adapter);

        } else {
            if (importPhotoSet.size() == 0) {
                if (makeVisible == 1) {
                    // In move mode with no folders found, the move starts straight away into DCIM
                    // under KexinApp.cacheRootDir, unless one is already running.
                    if (!moving) {
                        // Once a move is running, a later onStart does not start a second one.
                        startMove(KexinApp.cacheRootDir + "/DCIM", "DCIM");
                    }
                } else {
                    // no videos found: show a single "Camera" entry
                    items = new ArrayList<ProductInfo>();
                    // This placeholder has count 0, and openItem ignores taps on it.
                    ProductInfo item = new ProductInfo(0, null, 0, "Camera",
                            "Camera", null);
                    items.add(item);
                    adapter = new PhotoListAdapter(VideosActivity.this, items, screenWidth,
                            true);

                    listView.setAdapter(adapter);

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the grid this screen launched is handled: its data, when present,
        // becomes this screen's result and the screen closes.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            if (data != null) {
                this.setResult(RESULT_OK, data);
            }

            finish();
        }
    }

    @Override
    public void onStop() {
        if (sdReceiver != null) {
            unregisterReceiver(sdReceiver);
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                // The back button in the title bar and the Back key both end the screen as
                // cancelled with an empty intent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }

        // Keys other than Back are reported as not handled.
        return false;
    }

    public boolean destroyed;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler reads destroyed before it shows the confirmation dialog.
        destroyed = true;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Images cached for the folder list are dropped along with the screen.
        ImageLoader.getInstance(this).clearCache();
    }

    public Handler handler;

    /**
     * Offers a retry into DCIM after a failed move to the SD card. The dialog cannot be dismissed
     * by Back or an outside tap, so one of its two buttons must be chosen.
     */
    public final void showMoveFailDialog() {
        if (isFinishing()) {
            return;
        }

        final String moveSdcardFailStr = getString(R.string.move_sdcard_fail);

        final MessageDialog mMessageDialog = new MessageDialog(this);
        mMessageDialog.setTitle(R.string.tip);
        mMessageDialog.setMessageText(moveSdcardFailStr);
        mMessageDialog.setCancelable(false);
        mMessageDialog.setPositiveButton(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageDialog.dismiss();
                // The retry restarts the move into DCIM under KexinApp.cacheRootDir. startMove
                // sets moving and totalCount anew, and code 6 has already reset doneCount.
                startMove(KexinApp.cacheRootDir + "/DCIM", "DCIM");
            }
        });
        mMessageDialog.setNegativeButton(R.string.no, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageDialog.dismiss();
                // Declining ends the screen as cancelled with no result data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mMessageDialog.show();
    }
}
