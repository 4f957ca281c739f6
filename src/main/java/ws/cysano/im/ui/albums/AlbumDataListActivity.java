/*
 * Shows the encrypted photos or videos of one hidden album in a grid. From there the user can
 * preview, select, share, move, delete, capture or import items, or play the photos as a timed
 * slide show. albumDataList is loaded from AlbumDataTableOperation by loadAlbumData on resume and
 * feeds both grid adapters; selectedMap holds the items ticked in select mode, and share, move and
 * delete all build their lists from it. Other threads reach the UI only through slideHandler: the
 * delete thread and the slide timer post numbered messages there, and the handler changes the
 * list, the progress dialog and the image switcher on the main thread. Camera, move and import
 * screens report back through onActivityResult by request code, and static fields such as
 * capturePath, timeStamp and cameraFile carry capture state across the camera round trip.
 */
package ws.cysano.im.ui.albums;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.AlbumDataTableOperation;
import app.call.media.CallPlusManager;
import app.chat.util.PhotoUtil;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.dropbox.transfer.DropboxHelper;
import app.imagecache.ImageLoader;
import app.video.VideoUtil;
import app.premium.util.PremiumFeatures;
import app.call.intercept.ShakeLockouter;
import app.ffmpeg.FfmpegManager;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.guide.GuideManager;
import app.config.SlideSettings;
import app.config2.StoragePaths;
import app.permission.PermissionManager;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUris;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.others.SlideShowSettingsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.private_document.PrivateDocFolderActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 相册存放照片列表
 */
public class AlbumDataListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {
    /**
     * Path of the pending camera photo: openCamera sets it to CAPTURE_DIR plus '<timeStamp>.jpg',
     * result 12 encrypts that file and deletes it, and result 13 registers the same path with the
     * media store. When it is empty, result 12 does nothing.
     */
    public static String capturePath = "";
    /**
     * Within this class it gates reloading: loadAlbumData queries the database only while it is
     * true and clears it afterwards. It is set true on creation, back, close, handler message 11
     * and before an import, and false when a preview opens, a photo result arrives or the photo
     * slide show starts.
     */
    public static boolean ignoreLock;
    /**
     * Set true after result 13 has written the capture into the media store, and cleared by
     * handler message 10, on creation and on destroy.
     */
    public static boolean skipReload;

    public KexinApp app2;
    public GridView gridView;
    public TextView nullTipText1;
    public TextView nullTipText2;
    public TextView titleText;
    public TextView nullTopText;
    public TextView nameText;
    public Button selectAllButton;
    public Button backButton;
    public ImageView moveButton;
    public ImageView shareButton;
    public ImageView deleteButton;
    public ImageView playButton;
    public ImageView picButton;
    public RelativeLayout topLayout;
    public RelativeLayout bottomLayout;
    public RelativeLayout middleLayout;
    public LinearLayout nullTipLayout;
    public RelativeLayout noFirstLayout;
    public LinearLayout photoLayout;
    public LinearLayout videoLayout;
    public RelativeLayout selectTopLayout;
    public LinearLayout selectBottomLayout;
    public RelativeLayout titleRightLayout;

    /**
     * Records of the open album; both adapters index into it by grid position, so any removal or
     * insertion is followed by a redraw, which resetSelection and showAlbumGrid do. It is null
     * after onDestroy, or when the database query returns null.
     */
    public ArrayList<AlbumData> albumDataList;
    /**
     * Items ticked in select mode, keyed by AlbumData.type with the record as value, so ticking a
     * record already present removes it instead of adding it twice. The adapters draw a checkmark
     * for every position whose type is a key.
     */
    public HashMap<Integer, Object> selectedMap = new HashMap<Integer, Object>();
    public PhotoGridAdapter photoAdapter;
    public VideoGridAdapter videoAdapter;

    public ImageSwitcher imageSwitcher;
    /**
     * Recycled one by one and then cleared in onDestroy.
     */
    public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public String animationType;
    /**
     * Count of slides shown in the current run; in ordered play it is also the next list index.
     * Example with 3 photos: the first slide sets it to 1, ticks show indexes 1 and 2, and the
     * tick that finds it at 3 ends the run.
     */
    public int slideIndex;
    /**
     * Milliseconds between slides, the duration setting times 1000 from onResume, used as both
     * delay and period of slideTimer.
     */
    public int slideInterval;
    /**
     * Read in onResume from the durationEnabled setting; when true the timer draws unplayed
     * indexes at random instead of walking the list.
     */
    public boolean randomOrder;
    /**
     * Read in onResume from the transitionEnabled setting; decides whether a finished run restarts
     * (messages 7 and 9) or stops the show.
     */
    public boolean loopPlay;
    public Timer slideTimer;
    public boolean isSlideShowRunning = false;
    /**
     * Decoded slide bitmaps in display order, oldest first; each timer tick recycles the head once
     * two are queued, and stopSlideShow recycles all of them.
     */
    public LinkedList<Bitmap> bitmapQueue = new LinkedList<Bitmap>();
    /**
     * Indexes already shown in the current random run; the drawing loops reject them, so no photo
     * repeats until message 9 clears the list for a new loop.
     */
    public ArrayList<Integer> randomHistory = new ArrayList<Integer>();
    /**
     * Lowest index a random draw may return. Every assignment in this class sets it to 0, so in
     * practice only randomHistory filters draws.
     */
    public int randomFloor;
    /**
     * Display sides in pixels from updateGridColumns; shortSide / 4 - 5 is the grid cell height,
     * and both sides bound the size slides are decoded at.
     */
    public int shortSide;
    public int longSide;

    /**
     * Album key from the launching intent; new captures store it through Integer.parseInt in
     * photoCount, so it has to hold an integer for a capture to be saved.
     */
    public String albumId;
    public String albumName;
    /**
     * Either 'dataPage', where a tap opens an item, or 'selectPage', where a tap toggles it;
     * onItemClick and loadAlbumData branch on it.
     */
    public String pageState;
    /**
     * Menus built on first use and only toggled afterwards; onConfigurationChanged resizes them
     * when the screen turns.
     */
    public ListMenuDialog moveDialog;
    public ListMenuDialog deleteDialog;
    public boolean allSelected = false;
    public UserSession settings;
    public String dataPath;
    public String bucketId;
    public String chatId;
    /**
     * Kind of album from the intent extras: '1' and '3' get the photo adapter and '4' the video
     * adapter; many branches below test only '1' or only '4'.
     */
    public String entryType;

    /**
     * True while a batch delete runs; the cancel button clears it, and the delete thread then
     * skips every remaining item.
     */
    public boolean isDeleting = false;
    /**
     * Number of message-12 deletes counted so far; compared with deleteTotal - 1 to spot the last
     * one.
     */
    public int deleteProgress = 0;
    /**
     * Size of the current delete, taken from selectedMap when the delete starts.
     */
    public int deleteTotal = 100;
    /**
     * Progress dialog of the running delete, or null when none is open, which is why handler
     * message 12 checks it before dismissing.
     */
    public MessageDialog progressDialog;
    public ProgressBar progressBar;
    /**
     * Snapshot of selectedMap's values in map iteration order, rebuilt by hasMissingFiles, the
     * delete thread and the move menu just before each use.
     */
    public ArrayList<AlbumData> selectedList;

    /**
     * URI of the recorded video: set by openCamera, replaced in result 6 from the result intent on
     * API 17 and below or from cameraFile when that is set, and cleared once the video is
     * encrypted.
     */
    public Uri pendingUri;
    /**
     * Static like capturePath, so the video file set by openCamera and the photo name set there
     * outlive a recreated instance; results 6 and 12 read them back.
     */
    public static File cameraFile = null;
    /**
     * Current-millis string that names a capture's files. openCamera sets it and result 12 uses it
     * for the encrypted photo and both thumbnails, while result 6 replaces it with a fresh value
     * before naming the video files.
     */
    public static String timeStamp;
    /**
     * '<timeStamp>.jpg', the photo's name inside CAPTURE_DIR.
     */
    public String fileName;

    /** 拍照 */
    public String cameraDir;

    /**
     * Listings of cameraDir, which onCreate sets to DIR_BASE, taken just before the photo camera
     * starts and again when result 12 arrives with RESULT_OK.
     */
    public String[] cameraFileListBefore;
    public String[] cameraFileListAfter;

    public boolean isDeleteLock = true;
    public Object deleteLock = new Object();

    /**
     * Puts the select-all button back to its unticked label and redraws the grid, photos ('1')
     * through photoAdapter and every other type through videoAdapter. If the list has become
     * empty, as after deleting every item, the activity finishes instead.
     */
    public final void resetSelection() {
        selectAllButton.setText(R.string.albums_select_all);
        allSelected = false;
        if (albumDataList.size() > 0) {
            if (entryType.equals("1")) {
                photoAdapter.notifyDataSetChanged();
            } else {
                videoAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    /**
     * Listens for the 'action_file_not_exist' broadcast, registered in onCreate through
     * registerFileReceiver and unregistered in onDestroy; while the activity is not finishing it
     * hands the event to FileUtils.handleFileNotExist.
     */
    public BroadcastReceiver fileMissingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_file_not_exist".equals(intent.getAction())) {
                // 文件找不到时的处理
                if (!isFinishing()) {
                    FileUtils.handleFileNotExist(context);
                }
            }
        }
    };

    public final void registerFileReceiver() {
        IntentFilter filter = new IntentFilter("action_file_not_exist");
        registerReceiver(fileMissingReceiver, filter);
    }

    /**
     * Non-cancelable dialog shown when a user without premium picks the Dropbox move; the positive
     * button opens AdvancedVersionActivity and cancel only closes it.
     */
    public final void showPremiumDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.private_premium_tip);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumDataListActivity.this, AdvancedVersionActivity.class);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Deletes every selected item behind a progress dialog. Dialog and counters are set up on the
     * main thread; a worker thread removes each item's files and database row and posts message 12
     * per item, and slideHandler then removes the entry from the list, advances the bar and closes
     * the dialog after the last one. Cancel clears isDeleting so the thread skips the rest, and
     * resets deleteProgress and the selection.
     */
    public final void deleteSelectedItems() {
        // 显示进度条
        progressDialog = new MessageDialog(this, true);
        progressBar = progressDialog.showProgressBar();
        if (entryType.equals("4")) {
            progressDialog.setTitle(R.string.delete_video_title);
            progressDialog.setMessage(R.string.deleting_videos);
        } else {
            progressDialog.setTitle(R.string.delete_photo_title);
            progressDialog.setMessage(R.string.deleting_photos);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        isDeleting = true;

        // Example: 3 selected items give a bar of max 3; the first two messages 12 move progress
        // to 1 and 2, and the third, finding deleteProgress equal to deleteTotal - 1, closes the
        // dialog and clears the selection.
        deleteTotal = selectedMap.size();
        progressBar.setMax(deleteTotal);
        progressDialog.setSingleButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDeleting = false;
                progressDialog.dismiss();
                progressDialog = null;
                deleteProgress = 0;
                selectedMap.clear();
            }
        });
        // Shown before the worker starts, so progressBar is already set when the first message 12
        // arrives.
        progressDialog.show();

        // 线程操作
        new Thread() {
            @Override
            public void run() {
                // Copies the selection into a list first, so the loop below works on a snapshot
                // rather than on the map itself.
                selectedList = new ArrayList<AlbumData>();
                Iterator iterator = selectedMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    AlbumData data = (AlbumData) entry.getValue();
                    selectedList.add(data);
                }
                for (AlbumData item : selectedList) {
                    // After cancel the loop still runs to the end but does nothing for the
                    // remaining items, so no further messages are posted.
                    if (!isDeleting) {
                        continue;
                    }
                    // Each item's database row is deleted by its type value, the same value that
                    // keys selectedMap, and message 12 carries the record itself so the handler
                    // can remove it from the list.
                    String path = item.title;
                    File dst = null;
                    File miniImgFile = null;
                    File tempImgFile = null;
                    // 删除相册中数据
                    if (entryType.equals("1")) {
                        // 删除图片
                        path = item.title;
                        dst = new File(path);
                        // A photo has three files: the encrypted original, a thumbnail found by
                        // replacing every 'hidden' in the path with 'hidden/thumbnails', and a
                        // medium copy with '_2.dat' in place of '.dat'. Example: 'a/hidden/9.dat'
                        // gives 'a/hidden/thumbnails/9.dat' and 'a/hidden/thumbnails/9_2.dat'.
                        String destDir = path.replace("hidden", "hidden/thumbnails");
                        miniImgFile = new File(destDir);
                        String tempDir = destDir.replace(".dat", "_2.dat");
                        tempImgFile = new File(tempDir);
                        // 删除文件
                        FileUtils.deleteFile(dst);
                        FileUtils.deleteFile(miniImgFile);
                        FileUtils.deleteFile(tempImgFile);
                    } else {
                        // 删除视频
                        path = item.ownerName;
                        // Videos keep their encrypted file in ownerName; the thumbnail uses the
                        // same 'hidden' substitution, and a temp copy sits where only the first
                        // 'hidden' becomes 'temp', so 'a/hidden/9.dat' gives 'a/temp/9.dat'.
                        dst = new File(path);
                        String destDir = path.replace("hidden", "hidden/thumbnails");
                        miniImgFile = new File(destDir);
                        String tmpDir = path.replaceFirst("hidden", "temp");
                        tempImgFile = new File(tmpDir);
                        // 删除
                        FileUtils.deleteFile(dst);
                        FileUtils.deleteFile(miniImgFile);
                        FileUtils.deleteFile(tempImgFile);
                    }
                    // 删除数据库中数据
                    AlbumDataTableOperation.deleteAlbumData(String.valueOf(item.type), AlbumDataListActivity.this);
                    // The entry leaves the grid's list on the main thread, in handler case 12.
                    slideHandler.obtainMessage(12, item).sendToTarget();
                }
                // 重新处理
                settings.initMediaSettings();
                settings.initMessageSettings();
            }
        }.start();
    }

    /**
     * Switches from the empty-album tip to the grid and redraws it. Videos ('4') redraw through
     * videoAdapter; every other type uses photoAdapter and also gets an enabled play button with
     * its active icon.
     */
    public final void showAlbumGrid() {
        titleRightLayout.setEnabled(true);
        if (entryType.equals("4")) {
            videoAdapter.notifyDataSetChanged();
        } else {
            photoAdapter.notifyDataSetChanged();
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.bt_switch);
        }
        middleLayout.setVisibility(View.VISIBLE);
        nullTipLayout.setVisibility(View.GONE);
    }

    /**
     * Decrypts the photo at albumDataList[index].title with the current user's id, scaled to the
     * display's long and short sides, and shows it in the switcher. A null result, as from a
     * failed decrypt, keeps the current slide and queues nothing; shown bitmaps go into
     * bitmapQueue so they can be recycled later.
     */
    public final void showSlideImage(int index) {
        String path = albumDataList.get(index).title;
        LocalCrypto localCrypto = new LocalCrypto();

        Bitmap bitmap = localCrypto.decryptBitmapWithKey(path, longSide, shortSide, settings.getCurrentUserId());
        if (bitmap != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageSwitcher.setLayoutParams(params);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            imageSwitcher.setImageDrawable(drawable);
            bitmapQueue.add(bitmap);
        }
    }

    /**
     * Starts a slide show: the first slide is shown at once, then slideTimer posts one step per
     * interval to slideHandler. For entryType '1' it also blacks out the background and swaps the
     * grid and both bars for the image switcher. The play click checks isSlideShowRunning first,
     * so a second timer is not started over a running one.
     */
    public void startSlideShow() {
        if (entryType.equals("1")) {
            noFirstLayout.setBackgroundResource(R.color.black);
            middleLayout.setBackgroundResource(R.color.black);
            gridView.setVisibility(View.GONE);
            imageSwitcher.setVisibility(View.VISIBLE);
            ignoreLock = false;
            isSlideShowRunning = true;
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
        // 开始显示图片
        int index = 0;
        // The first random draw repeats until it hits an index that is at least randomFloor and
        // not yet in randomHistory, then records it; in this mode slideIndex counts shown slides
        // rather than marking a position.
        if (randomOrder) {
            // 随机播放时
            int size = albumDataList.size();
            do {
                index = Math.abs(new Random().nextInt()) % size;
            } while (index < randomFloor || randomHistory.contains(index));
            // 显示随机选出的第一张图片
            randomHistory.add(index);
            showSlideImage(index);
            slideIndex++;
        } else {
            // Ordered play starts at slideIndex, which onCreate and stopSlideShow reset to 0.
            showSlideImage(slideIndex);
            slideIndex++;
        }

        // 启动幻灯片定时器
        slideTimer = new Timer("StartUpdateLocationTimer");
        // This runs on the timer's own thread. It touches no views and no bitmaps and only posts,
        // so decoding, display and the bitmap queue stay on the main thread in slideHandler. Delay
        // and period are both slideInterval, and Timer rejects a period of 0, so a duration of 0
        // seconds makes this call throw.
        slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once two bitmaps are held, the oldest is recycled. At most one earlier picture
                // stays decoded besides the current one. Posted ahead of this tick's slide.
                slideHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmapQueue.size() > 1) {
                            Bitmap bmp = bitmapQueue.poll();
                            BitmapUtils2.recycleBitmap(bmp);
                        }
                    }
                });
                // 不使用随机播放时
                if (!randomOrder) {
                    // Ordered play: while slideIndex is a valid index, message 6 shows it and the
                    // counter advances; once it reaches the list size, message 7 either restarts
                    // from 0 or stops the show.
                    if (slideIndex >= albumDataList.size()) {
                        // 所有图片都播放完毕，处理退出或者重新播放
                        Message notifyMessage = slideHandler.obtainMessage();
                        notifyMessage.what = 7;
                        slideHandler.sendMessage(notifyMessage);
                    } else {
                        Message notifyMessage = slideHandler.obtainMessage();
                        notifyMessage.what = 6;
                        notifyMessage.arg1 = slideIndex;
                        slideHandler.sendMessage(notifyMessage);
                        slideIndex++;
                        return;
                    }
                } else {
                    // Random play: a new index is drawn only while fewer slides than photos have
                    // been shown. Each draw adds one to both slideIndex and randomHistory, so at
                    // least one index is still free and the draw loop ends. Example with 4 photos:
                    // after 3 draws exactly one index remains, and it is the only one accepted.
                    if (slideIndex <= albumDataList.size() - 1) {
                        // 设置随机范围内的随机数
                        int index = 0;
                        int size = albumDataList.size();
                        do {
                            index = Math.abs(new Random().nextInt()) % size;
                        } while (index < randomFloor || randomHistory.contains(index));
                        randomHistory.add(index);
                        Message notifyMessage = slideHandler.obtainMessage();
                        notifyMessage.what = 6;
                        notifyMessage.arg1 = index;
                        slideHandler.sendMessage(notifyMessage);
                        slideIndex++;
                        return;
                    } else {
                        // The random run is complete: without loop, message 7 stops the show; with
                        // loop, message 9 starts a fresh random run.
                        if (!loopPlay) {
                            // 不循环播放时退出
                            Message notifyMessage = slideHandler.obtainMessage();
                            notifyMessage.what = 7;
                            slideHandler.sendMessage(notifyMessage);
                        } else {
                            // 重新播放
                            Message notifyMessage = slideHandler.obtainMessage();
                            notifyMessage.what = 9;
                            slideHandler.sendMessage(notifyMessage);
                            return;
                        }
                    }
                }
            }
        }, slideInterval, slideInterval);
    }

    /**
     * Ends the slide show and brings back the grid. The timer is cancelled and index, floor and
     * history are reset so the next show starts fresh; every queued bitmap is recycled, and the
     * switcher's child views are hidden so the last slide does not stay drawn. Backgrounds go back
     * to white and the top and bottom bars return.
     */
    public final void stopSlideShow() {
        noFirstLayout.setBackgroundResource(R.color.white);
        middleLayout.setBackgroundResource(R.color.white);
        slideTimer.cancel();
        randomHistory.clear();
        slideIndex = 0;
        randomFloor = 0;
        // 释放Bitmap内存
        while (bitmapQueue.size() > 0) {
            Bitmap bitmap = bitmapQueue.poll();
            BitmapUtils2.recycleBitmap(bitmap);
        }
        bitmapQueue.clear();
        isSlideShowRunning = false;
        // 恢复界面绘制
        for (int i = 0; i < imageSwitcher.getChildCount(); i++) {
            imageSwitcher.getChildAt(i).setVisibility(View.GONE);
        }
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        imageSwitcher.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * Main-thread side of the slide show and the batch delete. The timer posts 6 (show index
     * arg1), 7 (ordered run ended, or random run ended without loop) and 9 (restart a random run);
     * the delete thread posts 12 with the deleted record as obj; 10 clears skipReload and 11
     * finishes the activity.
     */
    public Handler slideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 6:
                // 取当前图片播放
                String path = albumDataList.get(msg.arg1).title;
                // Same decrypt and display as showSlideImage, but the index arrives from the timer
                // in arg1, and the counter is advanced by the timer, not here.
                LocalCrypto localCrypto = new LocalCrypto();
                Bitmap bitmap = localCrypto.decryptBitmapWithKey(path, longSide, shortSide, settings.getCurrentUserId());
                // 解密失败的图片不进行显示
                if (bitmap != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    imageSwitcher.setLayoutParams(params);

                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    imageSwitcher.setImageDrawable(drawable);
                    bitmapQueue.add(bitmap);
                }
                break;
            case 7:
                // 循环播放时从头开始，否则退出幻灯片播放
                if (loopPlay) {
                    // With loop on, the run restarts at index 0. In random play a looping run
                    // sends 9 instead, so this restart is reached only from ordered play.
                    slideIndex = 0;
                    randomFloor = slideIndex;
                    showSlideImage(slideIndex);
                    slideIndex++;
                } else if (!loopPlay) {
                    stopSlideShow();
                }
                break;
            case 9:
                // 随机播放结束后重新播放
                slideIndex = 0;
                // Clears the history so every index is free again, then draws and shows the first
                // photo of the new run; slideIndex ends at 1.
                randomFloor = slideIndex;
                randomHistory.clear();
                int size = albumDataList.size();
                int index = 0;
                do {
                    index = Math.abs(new Random().nextInt()) % size;
                } while (index < randomFloor || randomHistory.contains(index));
                randomHistory.add(index);
                showSlideImage(index);
                slideIndex++;
                break;
            case 10:
                skipReload = false;
                break;
            case 11:
                ignoreLock = true;
                finish();
                break;
            case 12:
                // Removes the deleted record from the list by equality with msg.obj, on the main
                // thread where the adapters read it; the branch below then decides whether the
                // delete is finished.
                albumDataList.remove(msg.obj);
                // 没有删除完毕
                if (deleteProgress < deleteTotal - 1) {
                    // 用户取消删除
                    if (!isDeleting) {
                        // After a cancel, deleteProgress has been reset to 0, so each message
                        // still arriving only removes its record and redraws the grid.
                        resetSelection();
                    } else {
                        // 更新进度条
                        deleteProgress++;
                        if (progressBar != null) {
                            progressBar.setProgress(deleteProgress);
                        }
                    }
                } else {
                    // 删除完毕，关闭进度框
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    isDeleting = false;
                    deleteProgress = 0;
                    progressDialog = null;
                    // 清理数据
                    selectedMap.clear();
                    resetSelection();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Builds each view the ImageSwitcher swaps between: a full-size ImageView on black that fits
     * the whole photo on screen without cropping.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
    }

    /**
     * URI and file of a started video capture, returned by VideoUtil.startVideoCapture and stored
     * by openCamera into pendingUri and cameraFile.
     */
    public static class UriFilePair {
        public Uri uri;// 录像文件的路径
        public File file;// 录像文件
    }

    /**
     * Handles what launched screens send back, by request code: 1 after a move to a visible album,
     * 4 after a move to another hidden album, 6 after recording a video, 12 after taking a photo
     * and 13 to register a capture with the media store. Codes 8 (share) and 14 (photo import)
     * match no branch and only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // 移动到可见相册后返回
            if (resultCode == RESULT_OK) {
                selectedMap.clear();
                // The moved records come back in 'dataList'; each grid entry whose type equals a
                // moved record's type is dropped, scanning backwards so a removal does not shift
                // positions still to be visited.
                ArrayList<AlbumData> dataList = data.getParcelableArrayListExtra("dataList");
                int ccount = dataList.size();
                if (ccount > 0) {
                    // 去除选中项,重新显示
                    for (int i = 0; i < ccount; i++) {
                        for (int k = albumDataList.size() - 1; k >= 0; k--) {
                            if (albumDataList.get(k).type == dataList.get(i).type) {
                                albumDataList.remove(k);
                            }
                        }
                    }

                    data.getStringArrayListExtra("movePathList");

                    // Items left: stay in select mode with an empty selection. None left: fall
                    // back to the data page, disable edit and play, and show the empty-album tip
                    // with photo or video wording according to entryType.
                    if (albumDataList.size() > 0) {
                        pageState = "selectPage";
                    } else {
                        pageState = "dataPage";
                        playButton.setEnabled(false);
                        titleRightLayout.setEnabled(false);
                        middleLayout.setVisibility(View.GONE);
                        nullTipLayout.setVisibility(View.VISIBLE);
                        if (entryType.equals("4")) {
                            SpannableString spVideoStr = createImageSpannable(getString(R.string.import_videos_from_camera_rolls),
                                    R.drawable.albumdata_null_import);
                            SpannableString spVideoLine2 = createImageSpannable(getString(R.string.to_take_a_new_video), R.drawable.albumdata_null_video);
                            nullTopText.setText(R.string.hidden_video_null_reveal);
                            nullTipText1.setText(spVideoStr);
                            nullTipText2.setText(spVideoLine2);
                            videoLayout.setVisibility(View.VISIBLE);
                            photoLayout.setVisibility(View.GONE);
                        } else {
                            SpannableString spStr = createImageSpannable(getString(R.string.import_photos_from_camera_rolls), R.drawable.albumdata_null_import);
                            SpannableString spLine2 = createImageSpannable(getString(R.string.to_take_a_new_photo), R.drawable.albumdata_null_camera);
                            nullTopText.setText(R.string.hidden_album_null_reveal);
                            nullTipText1.setText(spStr);
                            nullTipText2.setText(spLine2);
                            photoLayout.setVisibility(View.VISIBLE);
                            videoLayout.setVisibility(View.GONE);
                        }

                        topLayout.setVisibility(View.VISIBLE);
                        selectAllButton.setText(R.string.albums_select_all);
                        allSelected = false;
                        selectTopLayout.setVisibility(View.GONE);
                        selectedMap.clear();
                        selectBottomLayout.setVisibility(View.GONE);
                    }
                    UserSession.getInstance().initMessageSettings();
                    UserSession.getInstance().initMediaSettings();
                } else {
                    pageState = "selectPage";
                    // Nothing was removed from the grid in this branch; the 'damage' extra only
                    // decides whether the move_losed toast appears.
                    boolean hasMoved = data.getBooleanExtra("damage", false);
                    if (hasMoved) {
                        Toast.makeText(AlbumDataListActivity.this, R.string.move_losed, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancel still clears the selection and keeps select mode; data may be null here,
                // so it is checked before 'damage' is read.
                selectedMap.clear();
                pageState = "selectPage";
                if (data != null) {
                    boolean hasMoved = data.getBooleanExtra("damage", false);
                    if (hasMoved) {
                        Toast.makeText(AlbumDataListActivity.this, R.string.move_losed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == 4) {
            // 移动到另一个相册后返回
            if (resultCode == RESULT_OK) {
                selectedMap.clear();
                // Same removal as result 1, keyed on 'templist'; unlike result 1 it also greys the
                // play icon when the album empties, and every RESULT_OK ends with the success
                // toast.
                ArrayList<AlbumData> tempList = data.getParcelableArrayListExtra("templist");
                int datacount = tempList.size();
                for (int i = 0; i < datacount; i++) {
                    for (int k = albumDataList.size() - 1; k >= 0; k--) {
                        if (albumDataList.get(k).type == tempList.get(i).type) {
                            albumDataList.remove(k);
                        }
                    }
                }

                if (albumDataList.size() > 0) {
                    pageState = "selectPage";
                } else {
                    pageState = "dataPage";
                    playButton.setEnabled(false);
                    titleRightLayout.setEnabled(false);
                    playButton.setImageResource(R.drawable.bt_switch_gray);
                    middleLayout.setVisibility(View.GONE);
                    nullTipLayout.setVisibility(View.VISIBLE);

                    if (entryType.equals("4")) {
                        SpannableString spVideoStr = createImageSpannable(getString(R.string.import_videos_from_camera_rolls),
                                R.drawable.albumdata_null_import);
                        SpannableString spVideoLine2 = createImageSpannable(getString(R.string.to_take_a_new_video), R.drawable.albumdata_null_video);
                        nullTopText.setText(R.string.hidden_video_null_reveal);
                        nullTipText1.setText(spVideoStr);
                        nullTipText2.setText(spVideoLine2);
                        videoLayout.setVisibility(View.VISIBLE);
                        photoLayout.setVisibility(View.GONE);
                    } else {
                        SpannableString spStr = createImageSpannable(getString(R.string.import_photos_from_camera_rolls), R.drawable.albumdata_null_import);
                        SpannableString spLine2 = createImageSpannable(getString(R.string.to_take_a_new_photo), R.drawable.albumdata_null_camera);
                        nullTopText.setText(R.string.hidden_album_null_reveal);
                        nullTipText1.setText(spStr);
                        nullTipText2.setText(spLine2);
                        photoLayout.setVisibility(View.VISIBLE);
                        videoLayout.setVisibility(View.GONE);
                    }

                    topLayout.setVisibility(View.VISIBLE);
                    selectTopLayout.setVisibility(View.GONE);
                    selectedMap.clear();
                    selectBottomLayout.setVisibility(View.GONE);
                }
                // 提示保存成功
                Toast.makeText(AlbumDataListActivity.this, R.string.move_success, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 6) {
            // 录制视频后加密
            ShakeLockouter.needLockInBg = true;
            // Runs for any result code, right after needLockInBg, set false by openCamera for the
            // camera trip, is turned back on. A fresh timeStamp, not the one from openCamera,
            // names the video's thumbnail and encrypted file.
            settings.isWifiOnly = false;
            timeStamp = String.valueOf(System.currentTimeMillis());
            if (resultCode == RESULT_OK) {
                LocalCrypto localCrypto = new LocalCrypto();
                // Older Android versions deliver the recording's URI in the result intent; newer
                // ones use the file openCamera handed to the camera, kept in the static cameraFile
                // so it survives a recreated instance.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {// android 4.2或之前版本
                    pendingUri = data.getData();// 获得URI
                } else {// android 4.3或之后版本
                    if (cameraFile != null) {
                        pendingUri = Uri.fromFile(cameraFile);
                    }
                }
                if (pendingUri != null) {
                    // Order of steps: encrypted thumbnail first, then the video itself, then the
                    // database row, the list and the grid, and only then are the plain files and
                    // the media store entry removed.
                    String videoPath = VideoUtil.getPathFromUri(this, pendingUri);
                    Bitmap videoMiniThumbBitmap = VideoUtil.getMiniThumbnail(this, videoPath);
                    byte[] originalImg = BitmapUtils.toJpegBytes(videoMiniThumbBitmap);
                    String videoMiniThumbPath = StoragePaths.VIDEO_THUMBNAIL_DIR + timeStamp + ".dat";
                    localCrypto.encryptThumb(originalImg, videoMiniThumbPath, UserSession.getInstance().getCurrentUserId());

                    // 加密视频文件
                    String toHiddenVideoPath = StoragePaths.DIR_APP + timeStamp + ".dat";
                    Logger.logDebug("AlbumDataListActivity", "test lost -> save video original hidden path: " + toHiddenVideoPath);
                    // A .3gp source is first transcoded into DIR_APP/tmp.mp4; for any other source
                    // tempPath becomes the source itself, so the temp-file delete further down
                    // removes the recorded original.
                    String tempPath = StoragePaths.DIR_APP + "tmp.mp4";
                    if (videoPath.toLowerCase().endsWith(".3gp")) {
                        FfmpegManager.transcodeMpeg4(videoPath, tempPath);
                    } else {
                        tempPath = videoPath;
                    }
                    localCrypto.encryptFileToPath(tempPath, toHiddenVideoPath, UserSession.getInstance().getCurrentUserId());
                    // 获得视频时间
                    long duration = VideoUtil.getVideoDurationSeconds(this, pendingUri);
                    // Duration in whole seconds, formatted for display and kept in the record's
                    // owner field, which the video grid prints under each cell.
                    String sds = CallPlusManager.formatDuration(duration);

                    // Fields as the video grid and the move menu read them: ownerName holds the
                    // encrypted path, owner the duration text, thumbnail the source extension
                    // later used to name the file for Dropbox, and privacy 1 marks the record as a
                    // video.
                    AlbumData videoData = new AlbumData();
                    videoData.photoCount = Integer.parseInt(albumId);
                    videoData.ownerName = toHiddenVideoPath;
                    videoData.coverWidth = 0;
                    videoData.coverHeight = 4;
                    videoData.sortOrder = 0;
                    videoData.privacy = 1;
                    videoData.owner = sds;
                    videoData.thumbnail = PrivateDocUtils.getExtension(videoPath);
                    videoData.flag = UserSession.getInstance().getCurrentUserId();
                    AlbumDataTableOperation.insertAlbumData(videoData, this);

                    // The new record goes in front of a new list, so the latest capture appears
                    // first in the grid.
                    ArrayList<AlbumData> cacheAlbumDataList = new ArrayList<AlbumData>();
                    cacheAlbumDataList.add(videoData);
                    cacheAlbumDataList.addAll(albumDataList);
                    albumDataList = cacheAlbumDataList;
                    BitmapUtils2.recycleBitmap(videoMiniThumbBitmap);
                    if (albumDataList != null) {
                        showAlbumGrid();
                    }
                    // 删除temp文件
                    FileUtils.deleteFile(new File(tempPath));
                    // 删除原安卓系统视频
                    File videoAndroidDir = new File(videoPath);
                    if (videoAndroidDir.exists()) {
                        videoAndroidDir.delete();
                    }
                    // Also removes the recording from the media store: only the newest video row
                    // (highest _id) is checked, and it is deleted only when its _data path matches
                    // the recording, ignoring case. Any failure, such as a permission error, is
                    // logged and skipped.
                    String[] videoColumns = new String[] { "_id", "_data" };
                    new StringBuffer().append("_data").append("  = ?");
                    ContentResolver resolver = this.getContentResolver();
                    Cursor cursor = null;
                    try {
                        cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, "_id desc");

                        if (cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            String tmpAlbumPath_id = cursor.getString(cursor.getColumnIndex("_data"));
                            if (tmpAlbumPath_id.equalsIgnoreCase(videoPath)) {
                                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=" + String.valueOf(id), null);
                            }
                        }
                        cursor.close();
                    } catch (Exception securityException) {
                        Logger.logInfo("AlbumDataListActivity", "permission err:" + securityException.getLocalizedMessage());
                    }
                    // Cleared so a later result cannot reuse this recording's URI when neither the
                    // intent nor cameraFile supplies a new one.
                    pendingUri = null;

                    settings.initMessageSettings();
                }
            }

        } else if (requestCode == 12) {
            // 拍照后加密
            ShakeLockouter.needLockInBg = true;
            // Runs for any result code; the analytics event is sent whether or not a photo was
            // taken.
            AnalyticsReporter.trackFirstInstall(this, "takephoto_ga", "Vault Photo", "take_photo", null);
            if (resultCode == RESULT_OK) {
                // cameraDir is listed again, to pair with the listing taken in openCamera just
                // before the camera started.
                cameraFileListAfter = (new File(cameraDir)).list();
                ignoreLock = false;
                String originPath = capturePath;
                // A null or empty capturePath means no pending capture, and nothing else happens.
                if (originPath != null && !"".equals(originPath)) {
                    PhotoUtil.scanAndDeleteDuplicate(this, capturePath);
                    // Both images below are sized from shortSide / 4 - 5, the grid cell height: on
                    // a 1080-pixel-wide portrait screen that is 1080 / 4 - 5 = 265.
                    File tempFile = new File(capturePath);
                    // 获取缩略图
                    Bitmap originBitmap = BitmapUtils2.loadThumbnail(capturePath, (shortSide / 4) - 5);
                    // 获取中等图片
                    Bitmap mediumBitmap = BitmapUtils2.loadScaledBitmap(capturePath, (shortSide / 4) - 5);
                    // 转换成字节
                    byte[] originalImg = BitmapUtils.toJpegBytes(originBitmap);
                    byte[] mediumImg = BitmapUtils.toJpegBytes(mediumBitmap);
                    LocalCrypto crypto = new LocalCrypto();
                    // The medium copy carries the '_2.dat' suffix, the same one
                    // deleteSelectedItems derives when it removes a photo.
                    String originThumnailImgPath = StoragePaths.THUMBNAIL_DIR + timeStamp + ".dat";
                    String mediumThumnailImgPath = StoragePaths.THUMBNAIL_DIR + timeStamp + "_2.dat";
                    // 加密
                    crypto.encryptThumb(originalImg, originThumnailImgPath, UserSession.getInstance().getCurrentUserId());
                    crypto.encryptThumb(mediumImg, mediumThumnailImgPath, UserSession.getInstance().getCurrentUserId());

                    // The row points at the encrypted original's path before that file exists; the
                    // capture is encrypted there only after the grid is refreshed, and the plain
                    // file is deleted last.
                    AlbumData albumData = new AlbumData();
                    albumData.photoCount = Integer.parseInt(albumId);
                    albumData.title = StoragePaths.HIDDEN_IMAGE_DIR + timeStamp + ".dat";
                    albumData.coverWidth = 0;
                    albumData.coverHeight = 1;
                    albumData.sortOrder = 0;
                    albumData.flag = UserSession.getInstance().getCurrentUserId();
                    AlbumDataTableOperation.insertAlbumData(albumData, this);

                    ArrayList<AlbumData> cacheAlbumDataList = new ArrayList<AlbumData>();
                    cacheAlbumDataList.add(albumData);
                    if (albumDataList != null) {
                        cacheAlbumDataList.addAll(albumDataList);
                    }
                    albumDataList = cacheAlbumDataList;

                    BitmapUtils2.recycleBitmap(originBitmap);
                    BitmapUtils2.recycleBitmap(mediumBitmap);
                    if (albumDataList != null) {
                        showAlbumGrid();
                    }
                    // 加密原图路径
                    String encryOriginImgPath = StoragePaths.HIDDEN_IMAGE_DIR + timeStamp + ".dat";
                    Logger.logDebug("AlbumDataListActivity", "test lost -> save image original hidden path: " + encryOriginImgPath);
                    crypto.encryptFileToPath(capturePath, encryOriginImgPath, UserSession.getInstance().getCurrentUserId());
                    // 删除原文件
                    tempFile.delete();
                    settings.initMediaSettings();
                }
            }

        } else if (requestCode == 13) {
            // 将拍摄文件写入媒体库
            ShakeLockouter.needLockInBg = true;
            if (resultCode == RESULT_OK) {

                // Adds capturePath to the media store as a JPEG and broadcasts a scan for the new
                // URI; errors are logged. skipReload is then set, for handler message 10 to clear.
                ContentValues image = new ContentValues(2);
                image.put("mime_type", "image/jpeg");
                image.put("_data", capturePath);
                try {
                    ContentResolver resolver = getContentResolver();
                    Uri newUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    // 通知媒体刷新
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(newUri);
                    sendBroadcast(scanIntent);
                } catch (Exception e) {
                    Logger.logInfo("AlbumDataListActivity", "permission err:" + e.getLocalizedMessage());
                }
                skipReload = true;
            }

        }

    }

    /**
     * Sets the static ignoreLock before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        ignoreLock = true;
        super.onBackPressed();
    }

    /**
     * Dispatches every click registered in onCreate. Nothing runs unless storage is ready, and a
     * click within 500 ms of the previous one is dropped so a panel is not opened twice.
     */
    @Override
    public void onClick(View view) {
        if (!FileUtils.isStorageReady(this, true)) {
            return;
        }
        // 防止快速点击时,在panel上重复显示
        if (ClickDebounce.isRepeatClick(500L)) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle;
        switch (view.getId()) {
        case R.id.common_title_back_rl:
            // 关闭Activity
            ignoreLock = true;
            finish();
            break;
        // The action buttons start disabled with grey icons; ticking an item or pressing
        // select-all enables them.
        case R.id.common_title_right_tv_rl:// 右上角编辑按钮，跳转到选择模式
            pageState = "selectPage";
            selectTopLayout.setVisibility(View.VISIBLE);
            // 显示分享、移动、删除menu图标
            selectBottomLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            shareButton.setEnabled(false);
            shareButton.setImageResource(R.drawable.icon_phonto_no);
            deleteButton.setEnabled(false);
            deleteButton.setImageResource(R.drawable.icon_del_no);
            moveButton.setEnabled(false);
            moveButton.setImageResource(R.drawable.icon_move_no);
            break;
        // Leaving select mode drops the whole selection and redraws the grid so the checkmarks
        // disappear.
        case R.id.selectphoto_back_btn:
            pageState = "dataPage";
            topLayout.setVisibility(View.VISIBLE);
            selectTopLayout.setVisibility(View.GONE);
            selectAllButton.setText(R.string.albums_select_all);
                /* 重置全选框状态 */
            allSelected = false;
            selectedMap.clear();
            if (entryType.equals("1") || entryType.equals("3")) {
                photoLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                photoAdapter.notifyDataSetChanged();
            } else if (entryType.equals("4")) {
                photoLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                videoAdapter.notifyDataSetChanged();
            }
            selectBottomLayout.setVisibility(View.GONE);
            break;
        case R.id.albumdatalist_play_btn:
            // 进行幻灯片播放
            if (!isSlideShowRunning) {
                startSlideShow();
            }
            break;
        // Limits are one video, or up to five photos. hasMissingFiles has to run before the bundle
        // is built: besides checking the files, it is what fills selectedList, which becomes the
        // 'datas' extra.
        case R.id.selectphoto_share_btn:
            if (selectedMap.size() > 0) {
                if (entryType.equals("4")) {
                    if (selectedMap.size() > 1) {
                        MessageDialog msgDialog = new MessageDialog(this);
                        msgDialog.setTitle(R.string.info);
                        msgDialog.setMessage(R.string.share_only_one_video);
                        msgDialog.setSingleButton(R.string.ok, null);
                        msgDialog.show();
                        break;
                    }
                } else {
                    if (selectedMap.size() > 5) {
                        FileUtils.showResToast(this, R.string.share_no_more_than, Toast.LENGTH_SHORT);
                        break;
                    }
                }
                // 提示隐藏文件丢失
                if (hasMissingFiles()) {
                    if (entryType.equals("4")) {
                        Toast.makeText(this, R.string.video_share_losed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    bundle = new Bundle();
                    bundle.putString("enterType", entryType);
                    bundle.putParcelableArrayList("datas", selectedList);
                    intent.putExtras(bundle);
                    intent.setClass(AlbumDataListActivity.this, ShareActivity.class);
                    startActivityForResult(intent, 8);
                }
            } else {
                if (entryType.equals("4")) {
                    FileUtils.showResToast(this, R.string.choose_video_item, Toast.LENGTH_SHORT);
                } else {
                    FileUtils.showResToast(this, R.string.choose_data_item, Toast.LENGTH_SHORT);
                }
            }
            break;
        // The menu is built once and then only toggled; its first entry (index 0) starts
        // deleteSelectedItems through DeleteDialogListener.
        case R.id.selectphoto_delete_btn:
            if (selectedMap.size() > 0) {
                if (deleteDialog != null) {
                    deleteDialog.toggleShowing();
                } else {
                    String[] contextMenu = new String[] { getString(R.string.contacts_context_menu_delete),
                            getString(R.string.cancel) };
                    deleteDialog = new ListMenuDialog(AlbumDataListActivity.this, new DeleteDialogListener());
                    deleteDialog.setItems(contextMenu);
                    deleteDialog.show();
                }
            } else {
                if (entryType.equals("4")) {
                    FileUtils.showResToast(this, R.string.choose_video_item, Toast.LENGTH_SHORT);
                } else {
                    FileUtils.showResToast(this, R.string.choose_data_item, Toast.LENGTH_SHORT);
                }
            }
            break;
        case R.id.selectphoto_move_btn:
            if (selectedMap.size() > 0) {
                if (moveDialog != null) {
                    moveDialog.toggleShowing();
                } else {
                    // The two lists differ only in the first entry's wording; index 0 is another
                    // album, 1 the visible album, 2 Dropbox and 3 cancel, matching
                    // MoveDialogListener.
                    String[] moveItems1 = new String[] { getString(R.string.move_to_another_album),
                            getString(R.string.move_to_visible_album),
                            getString(R.string.Key_5009_photo_vault_big_photo_dropbox), getString(R.string.cancel) };
                    String[] moveItems2 = new String[] { getString(R.string.move_to_another_video_album),
                            getString(R.string.move_to_visible_album),
                            getString(R.string.Key_5009_photo_vault_big_photo_dropbox), getString(R.string.cancel) };

                    moveDialog = new ListMenuDialog(AlbumDataListActivity.this, new MoveDialogListener());
                    if (entryType.equals("4")) {
                        moveDialog.setItems(moveItems2);
                    } else {
                        moveDialog.setItems(moveItems1);
                    }

                    moveDialog.show();
                }
            } else {
                if (entryType.equals("4")) {
                    FileUtils.showResToast(this, R.string.choose_video_item, Toast.LENGTH_SHORT);
                } else {
                    FileUtils.showResToast(this, R.string.choose_data_item, Toast.LENGTH_SHORT);
                }
            }
            break;
        case R.id.selectphoto_selectall_btn:
            // Clears first, then either fills the map with every record or leaves it empty and
            // flips allSelected; the photo ('1', '3') and video ('4') branches differ only in the
            // adapter they redraw.
            selectedMap.clear();
            if (entryType.equals("1") || entryType.equals("3")) {
                if (allSelected == false) {
                    selectAllButton.setText(R.string.Unselect);
                    for (int i = 0; i < albumDataList.size(); i++) {
                        selectedMap.put(albumDataList.get(i).type, albumDataList.get(i));
                    }
                    photoAdapter.notifyDataSetChanged();
                    allSelected = true;
                } else {
                    selectAllButton.setText(R.string.albums_select_all);
                    selectedMap.clear();
                    photoAdapter.notifyDataSetChanged();
                    allSelected = false;
                }

                if (selectedMap.size() > 0) {
                    shareButton.setEnabled(true);
                    shareButton.setImageResource(R.drawable.icon_phonto);
                    deleteButton.setEnabled(true);
                    deleteButton.setImageResource(R.drawable.icon_del);
                    moveButton.setEnabled(true);
                    moveButton.setImageResource(R.drawable.icon_move);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setImageResource(R.drawable.icon_phonto_no);
                    deleteButton.setEnabled(false);
                    deleteButton.setImageResource(R.drawable.icon_del_no);
                    moveButton.setEnabled(false);
                    moveButton.setImageResource(R.drawable.icon_move_no);
                }
            } else if (entryType.equals("4")) {
                if (allSelected == false) {
                    selectAllButton.setText(R.string.Unselect);
                    for (int i = 0; i < albumDataList.size(); i++) {
                        selectedMap.put(albumDataList.get(i).type, albumDataList.get(i));
                    }
                    videoAdapter.notifyDataSetChanged();
                    allSelected = true;
                } else {
                    selectAllButton.setText(R.string.albums_select_all);
                    selectedMap.clear();
                    videoAdapter.notifyDataSetChanged();
                    allSelected = false;
                }

                if (selectedMap.size() > 0) {
                    shareButton.setEnabled(true);
                    shareButton.setImageResource(R.drawable.icon_phonto);
                    deleteButton.setEnabled(true);
                    deleteButton.setImageResource(R.drawable.icon_del);
                    moveButton.setEnabled(true);
                    moveButton.setImageResource(R.drawable.icon_move);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setImageResource(R.drawable.icon_phonto_no);
                    deleteButton.setEnabled(false);
                    deleteButton.setImageResource(R.drawable.icon_del_no);
                    moveButton.setEnabled(false);
                    moveButton.setImageResource(R.drawable.icon_move_no);
                }
            }
            break;
        // All three buttons start a capture; openCamera picks photo or video by entryType.
        case R.id.albumdatalist_pic_btn:
        case R.id.albumdatalist_null_tip2_textview:// 相机拍摄
        case R.id.albumdatalist_video_btn:
            openCamera();
            break;
        case R.id.albumdatalist_null_tip1_textview:
        case R.id.albumdatalist_import_photo_btn:
        case R.id.albumdatalist_import_video_btn:// 跳转至本机导入页面
        {
            // A user without premium who has reached the add limit gets the premium guide instead
            // of the import screen. Video import opens VideosActivity with no result expected;
            // photo import is started for request code 14.
            if (entryType.equals("4")) {
                if (!PremiumFeatures.isPremiumPurchased()
                        && !AlbumDataTableOperation.canAddVideo(this,
                                String.valueOf(UserSession.getInstance().getCurrentUserId()), 0)) {
                    GuideManager.openPremiumGuide("B5", this);
                    return;
                }
            } else {
                if (!PremiumFeatures.isPremiumPurchased()
                        && !AlbumDataTableOperation.canAddImage(this,
                                String.valueOf(UserSession.getInstance().getCurrentUserId()), 0)) {
                    GuideManager.openPremiumGuide("B5", this);
                    return;
                }
            }
            intent = new Intent();
            ignoreLock = true;
            bundle = new Bundle();
            bundle.putString("albumId", albumId);
            bundle.putString("hiddenName", albumName);
            bundle.putBoolean("isImport", true);
            intent.putExtras(bundle);
            if (entryType.equals("4")) {
                Logger.logInfo("AlbumDataListActivity", "import video");
                intent.setClass(AlbumDataListActivity.this, VideosActivity.class);
                startActivity(intent);
            } else {
                Logger.logInfo("AlbumDataListActivity", "import photo");
                intent.setClass(AlbumDataListActivity.this, PhotosActivity.class);
                startActivityForResult(intent, 14);
            }
            { // 进入导入页面，页面底部弹出；添加动画
                overridePendingTransition(R.anim.new_push_up_in, R.anim.new_push_up_out);
            }
            break;

        }
        case R.id.albumdatalist_set_btn:
            intent = new Intent();
            intent.setClass(this, SlideShowSettingsActivity.class);
            startActivity(intent);
            break;
        case R.id.dataswitcher:
            // 退出幻灯片播放模式
            stopSlideShow();
            break;
        default:
            break;
        }
    }

    /**
     * Turning the screen changes which side is short, so the column count and cell size are
     * recomputed, and open menus resize to the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridColumns();
        if (deleteDialog != null) {
            deleteDialog.adjustWindowWidth();
        }
        if (moveDialog != null) {
            moveDialog.adjustWindowWidth();
        }
    }

    /**
     * Binds the views, listeners and adapters and reads the album's extras. Data is loaded later
     * by loadAlbumData in onResume, which reloads because ignoreLock is set true here; pageState
     * starts as 'dataPage'.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albumdatalist);

        app2 = (KexinApp) getApplicationContext();
        ignoreLock = true;
        skipReload = false;
        cameraDir = StoragePaths.DIR_BASE;
            /* 设置当前界面标题 */
        titleText = (TextView) findViewById(R.id.common_title_tv);
        titleRightLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
        titleRightLayout.setVisibility(View.VISIBLE);
        TextView titleRightTextView = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightTextView.setText(getString(R.string.edit));
        nameText = (TextView) findViewById(R.id.selectphoto_name_textveiw);
        findViewById(R.id.albumdatalist_import_photo_btn).setOnClickListener(this);
        findViewById(R.id.albumdatalist_import_video_btn).setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.albumdatalist_play_btn);
        playButton.setOnClickListener(this);
        picButton = (ImageView) findViewById(R.id.albumdatalist_pic_btn);
        picButton.setOnClickListener(this);
        findViewById(R.id.albumdatalist_set_btn).setOnClickListener(this);

            /* 添加gird view, adapter等 */
        gridView = (GridView) findViewById(R.id.albumdatalist_hidden_gridview);
        updateGridColumns();
        findViewById(R.id.albumdatalist_video_btn).setOnClickListener(this);
        // 照片显示适配器
        photoAdapter = new PhotoGridAdapter(AlbumDataListActivity.this);
        // 视频显示适配器
        videoAdapter = new VideoGridAdapter(AlbumDataListActivity.this);

        // 添加适配器类型
        String entryType = getIntent().getStringExtra("entryType");
        // The adapter is chosen from the intent extra read just above, since the entryType field
        // is filled only further down; a value other than '1', '3' or '4' leaves the grid without
        // an adapter.
        if (entryType.equals("1") || entryType.equals("3")) {
            gridView.setAdapter(photoAdapter);
        } else if (entryType.equals("4")) {
            gridView.setAdapter(videoAdapter);
        }

        gridView.setOnItemClickListener(this);
            /* 当列表空的时候，显示的内容 */
        nullTipText1 = (TextView) findViewById(R.id.albumdatalist_null_tip1_textview);
        nullTipText2 = (TextView) findViewById(R.id.albumdatalist_null_tip2_textview);
        nullTopText = (TextView) findViewById(R.id.albumdatalist_null_top_textview);
        photoLayout = (LinearLayout) findViewById(R.id.photo_linearlayout);
        videoLayout = (LinearLayout) findViewById(R.id.video_linearlayout);

            /* 顶部/中部/底部 Layout */
        topLayout = (RelativeLayout) findViewById(R.id.albumdatalist_top_relativelayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.albumdatalist_below_relativelayout);
        middleLayout = (RelativeLayout) findViewById(R.id.albumdatalist_middle_relativelayout);
        nullTipLayout = (LinearLayout) findViewById(R.id.albumdatalist_middle_null_relativelayout);
        noFirstLayout = (RelativeLayout) findViewById(R.id.albumdatalist_nofirst_relativelayout);
        // 幻灯片切换
        imageSwitcher = (ImageSwitcher) findViewById(R.id.dataswitcher);
        imageSwitcher.setOnClickListener(this);
        imageSwitcher.setFactory(this);

            /* 勾选状态下的Layout */
        selectTopLayout = (RelativeLayout) findViewById(R.id.selectphoto_top_relativelayout);
        selectBottomLayout = (LinearLayout) findViewById(R.id.selectphoto_select_linearlayout);
        selectAllButton = (Button) findViewById(R.id.selectphoto_selectall_btn);
        selectAllButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.selectphoto_back_btn);
        backButton.setOnClickListener(this);
        moveButton = (ImageView) findViewById(R.id.selectphoto_move_btn);
        moveButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.selectphoto_share_btn);
        shareButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.selectphoto_delete_btn);
        deleteButton.setOnClickListener(this);
        nullTipText1.setOnClickListener(this);
        nullTipText2.setOnClickListener(this);

        pageState = "dataPage";
        slideIndex = 0;
        randomFloor = 0;
        settings = UserSession.getOrCreate(this);
        // 保存相册属性数据
        Bundle mBundle = getIntent().getExtras();
        // Extras read: 'albumId', 'albumName', 'entryType', 'data', 'ducketId' and 'chat'. A
        // non-empty 'chat' makes the screen a picker that returns the tapped item to its caller.
        if (mBundle != null) {
            albumId = mBundle.getString("albumId");
            albumName = mBundle.getString("albumName");
            this.entryType = mBundle.getString("entryType");
            dataPath = mBundle.getString("data");
            bucketId = mBundle.getString("ducketId");
            chatId = mBundle.getString("chat");
        }

        // 注册文件缺失广播
        registerFileReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A running slide show stops here, so neither a tick nor a queued slide reads the list
        // released below.
        if (slideTimer != null) {
            slideTimer.cancel();
        }
        slideHandler.removeCallbacksAndMessages(null);
        // Adapters and list are dropped, the image cache is emptied and the receiver from onCreate
        // is unregistered; the static flags return to their starting values for the next instance.
        if (photoAdapter != null) {
            photoAdapter = null;
        }
        if (videoAdapter != null) {
            videoAdapter = null;
        }
        ImageLoader.getInstance(AlbumDataListActivity.this).clearCache();

        unregisterReceiver(fileMissingReceiver);

            /* 释放Bitmap内存 */
        for (Bitmap b : bitmaps) {
            BitmapUtils2.recycleBitmap(b);
        }
        bitmaps.clear();
        if (albumDataList != null) {
            albumDataList.clear();
            albumDataList = null;
        }
        ignoreLock = true;
        skipReload = false;
    }

    /**
     * Tap handling by entryType and pageState. On the data page a tap opens the item in
     * SinglePhotoActivity1 or, when a chat id was passed in, returns it as the result and
     * finishes; on the select page it toggles the item in selectedMap. Taps within 800 ms of the
     * previous one are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 根据当前状态进行处理
        Intent intent = new Intent();
        Bundle bundle;
        if (ClickDebounce.isRepeatClick(800L)) {
            return;
        }

        switch (entryType) {
        case "1":
        case "3": {
            if (pageState.equals("dataPage")) {
                /* 进入照片预览界面 */
                AlbumData data = albumDataList.get(position);
                String dstPath = data.title;
                // A record whose encrypted file is gone is not opened; a toast reports it instead.
                if (!new File(dstPath).exists()) {
                    Logger.logError("AlbumDataListActivity", "origin pic file lost!");
                    Toast.makeText(AlbumDataListActivity.this, R.string.share_losed, Toast.LENGTH_SHORT).show();
                    return;
                }

                bundle = new Bundle();
                bundle.putString("albumId", albumId);
                bundle.putInt("position", position);
                // '3' albums are passed on as '1', so the preview treats them as photos.
                bundle.putString("entryType", "1");
                bundle.putString("albumName", albumName);
                ignoreLock = false;
                if (chatId != null && !chatId.equals("")) {
                    bundle.putSerializable("albumData", data);
                    bundle.putString("chat", chatId);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    intent.putExtras(bundle);
                    intent.setClass(AlbumDataListActivity.this, SinglePhotoActivity1.class);
                    startActivity(intent);
                }
            } else if (pageState.equals("selectPage")) {
                /* 勾选照片 */
                RelativeLayout itemLayout = (RelativeLayout) view;
                // The checkmark is toggled on the tapped cell directly instead of through
                // notifyDataSetChanged; the adapter draws the same state from selectedMap whenever
                // cells are rebound.
                ImageView cancelImageView = (ImageView) itemLayout.findViewById(R.id.select_grid_item_cancel_image);
                Integer key = albumDataList.get(position).type;

                if (selectedMap.get(key) == null) {
                    selectedMap.put(key, albumDataList.get(position));
                    cancelImageView.setVisibility(View.VISIBLE);
                } else {
                    selectedMap.remove(key);
                    cancelImageView.setVisibility(View.GONE);
                }

                // The select-all label follows the count: equal sizes mean every record is ticked.
                if (selectedMap.size() == albumDataList.size()) {
                    selectAllButton.setText(R.string.Unselect);
                    allSelected = true;
                } else {
                    selectAllButton.setText(R.string.albums_select_all);
                    allSelected = false;
                }

                if (selectedMap.size() > 0) {
                    shareButton.setEnabled(true);
                    shareButton.setImageResource(R.drawable.icon_phonto);
                    deleteButton.setEnabled(true);
                    deleteButton.setImageResource(R.drawable.icon_del);
                    moveButton.setEnabled(true);
                    moveButton.setImageResource(R.drawable.icon_move);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setImageResource(R.drawable.icon_phonto_no);
                    deleteButton.setEnabled(false);
                    deleteButton.setImageResource(R.drawable.icon_del_no);
                    moveButton.setEnabled(false);
                    moveButton.setImageResource(R.drawable.icon_move_no);
                }
            }
            break;
        }
        case "4": {
            if (pageState.equals("dataPage")) {
                // Videos are checked and opened by ownerName, the path of their encrypted file.
                AlbumData data = albumDataList.get(position);
                String dstPath = data.ownerName;
                File encryVideoFile = new File(dstPath);
                if (!encryVideoFile.exists()) {
                    Toast.makeText(this, R.string.video_share_losed, Toast.LENGTH_SHORT).show();
                    return;
                }

                bundle = new Bundle();
                bundle.putString("albumId", albumId);
                bundle.putInt("position", position);
                bundle.putString("entryType", "4");
                bundle.putString("albumName", albumName);
                ignoreLock = false;

                // 如果是处于聊天场景
                if (chatId != null && !chatId.equals("")) {
                    // A video sent into a chat must be under 200 * 1024 * 1024 = 209,715,200
                    // bytes, measured on the encrypted file; a larger one shows a toast and the
                    // screen stays open.
                    final long maxSize = 200 * 1024 * 1024;
                    if (encryVideoFile.length() < maxSize) {
                        bundle.putSerializable("albumData", data);
                        bundle.putString("chat", chatId);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showToastResId(this, R.string.video_unable_send);
                    }
                } else {
                    intent.putExtras(bundle);
                    intent.setClass(AlbumDataListActivity.this, SinglePhotoActivity1.class);
                    startActivity(intent);
                }
            } else if (pageState.equals("selectPage")) {
                // Same toggle as for photos, using the video cell's checkmark view.
                RelativeLayout itemLayout = (RelativeLayout) view;
                ImageView cancelImageView = (ImageView) itemLayout.findViewById(R.id.select_video_item_cancel_image);
                Integer key = albumDataList.get(position).type;

                if (selectedMap.get(key) == null) {
                    selectedMap.put(key, albumDataList.get(position));
                    cancelImageView.setVisibility(View.VISIBLE);
                } else {
                    selectedMap.remove(key);
                    cancelImageView.setVisibility(View.GONE);
                }

                if (selectedMap.size() == albumDataList.size()) {
                    selectAllButton.setText(R.string.Unselect);
                    allSelected = true;
                } else {
                    selectAllButton.setText(R.string.albums_select_all);
                    allSelected = false;
                }

                if (selectedMap.size() > 0) {
                    shareButton.setEnabled(true);
                    shareButton.setImageResource(R.drawable.icon_phonto);
                    deleteButton.setEnabled(true);
                    deleteButton.setImageResource(R.drawable.icon_del);
                    moveButton.setEnabled(true);
                    moveButton.setImageResource(R.drawable.icon_move);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setImageResource(R.drawable.icon_phonto_no);
                    deleteButton.setEnabled(false);
                    deleteButton.setImageResource(R.drawable.icon_del_no);
                    moveButton.setEnabled(false);
                    moveButton.setImageResource(R.drawable.icon_move_no);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Back during a slide show only stops the show and does not reach super, so the activity
     * stays; otherwise back sets ignoreLock and takes the default path. Every other key returns
     * false without reaching super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSlideShowRunning) {
                stopSlideShow();
            } else {
                ignoreLock = true;
                return super.onKeyDown(keyCode, event);
            }
            return false;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads the album when ignoreLock allows it, then rereads the slide-show settings on every
     * resume, so changes made in SlideShowSettingsActivity apply on return.
     */
    @Override
    public void onResume() {
        super.onResume();
            /* 更新界面状态 */
        loadAlbumData();
        // Share is enabled on every resume whatever the selection; the share click itself checks
        // for an empty selection.
        shareButton.setEnabled(true);

        shareButton.setImageResource(R.drawable.icon_phonto);
        SlideSettings action = settings.getSlideshowSettings();
        // The duration is in seconds, so 3 becomes 3000 ms. The setting fields feed differently
        // named flags: durationEnabled sets randomOrder and transitionEnabled sets loopPlay.
        slideInterval = action.slideDuration * 1000;
        animationType = action.slideTransition;
        randomOrder = action.durationEnabled;
        loopPlay = action.transitionEnabled;

        // check animation type
        if (animationType.equals("LeftRight")) {
            // A transition name other than these three leaves whatever animations the switcher
            // already had.
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(AlbumDataListActivity.this,
                    R.anim.push_left_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(AlbumDataListActivity.this,
                    R.anim.push_left_out));
        } else if (animationType.equals("UpDown")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(AlbumDataListActivity.this,
                    R.anim.push_up_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(AlbumDataListActivity.this,
                    R.anim.push_up_out));
        } else if (animationType.equals("Alpha")) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(AlbumDataListActivity.this, R.anim.alpha_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(AlbumDataListActivity.this, R.anim.alpha_out));
        }

        // When the static BaseActivity.initialized flag is set, MainActivity is opened with
        // 'valut' true and the flag is cleared, so later resumes skip this.
        if (BaseActivity.initialized) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("valut", true);
            startActivity(intent);
            BaseActivity.initialized = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts a photo or video capture for this album. If the permission check does not pass it
     * returns, and a later grant calls openCamera again, running every check from the top. Users
     * without premium who are at the add limit get the premium guide. Only entryType '1' (photo,
     * request 12) and '4' (video, request 6) launch a camera.
     */
    public final void openCamera() {
        if (!checkAndRequestPermissions("AlbumDataListClickCamera", "camera", true,
                new String[] { "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE" },
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult requestResult) {
                        openCamera();
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult requestResult, boolean everAllowed) {
                    }
                })) {
            return;
        }
                /* 拍照加密 */
        if (entryType.equals("4")) {
            if (!PremiumFeatures.isPremiumPurchased()
                    && !AlbumDataTableOperation.canAddVideo(this,
                            String.valueOf(UserSession.getInstance().getCurrentUserId()), 0)) {
                GuideManager.openPremiumGuide("B5", this);
                return;
            }
        } else {
            if (!PremiumFeatures.isPremiumPurchased()
                    && !AlbumDataTableOperation.canAddImage(this,
                            String.valueOf(UserSession.getInstance().getCurrentUserId()), 0)) {
                GuideManager.openPremiumGuide("B5", this);
                return;
            }
        }

        // Turned back on when results 6, 12 and 13 are handled.
        ShakeLockouter.needLockInBg = false;
        timeStamp = String.valueOf(System.currentTimeMillis());

        if (entryType.equals("1")) {
            // 进行图片加密
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // capturePath ends as the full file path: with timeStamp '12345' it becomes
            // CAPTURE_DIR + '12345.jpg', the file result 12 reads.
            capturePath = StoragePaths.CAPTURE_DIR;
            fileName = timeStamp + ".jpg";
            File captureDir = new File(capturePath);
            if (!captureDir.exists()) {
                captureDir.mkdirs();
            }
                    /* 获取文件列表 */
            cameraFileListBefore = (new File(cameraDir)).list();
            File picFile = new File(capturePath, fileName);
            capturePath = capturePath + fileName;
            // The camera writes to a URI built by FileUris and gets read and write grants on it;
            // if starting it throws, as when no app handles the intent, a toast is shown instead.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getFileUri(this, picFile));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivityForResult(camera, 12);
            } catch (Throwable e) {
                Toast.makeText(AlbumDataListActivity.this, R.string.camera_error, Toast.LENGTH_SHORT).show();
            }
        } else if (entryType.equals("4")) {
            // 进行视频加密
            UriFilePair video = VideoUtil.startVideoCapture(this, 6);
            // The pair is kept so result 6 can find the recording through cameraFile on newer
            // Android versions.
            pendingUri = video.uri;
            cameraFile = video.file;
        }
    }

    // #################################适配器类##################################
    // -----视频适配器-----
    public class VideoGridAdapter extends BaseAdapter {
        /**
         * Grid adapter for video albums, reading the outer albumDataList and selectedMap; each
         * cell shows the thumbnail loaded from the record's ownerName, the duration text from
         * owner, and a checkmark when the record's type is selected.
         */
        public Context context;

        public VideoGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list, as after onDestroy, reports an empty grid.
            if (albumDataList != null) {
                return albumDataList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return albumDataList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            VideoViewHolder holder = null;
            View view = v;
            // Cells are reused: a new one is inflated only when the grid passes none to recycle,
            // and its views are cached in the holder stored as the tag.
            if (view == null) {
                holder = new VideoViewHolder();
                            /* 获取缓存界面控件 */
                View newView = View.inflate(context, R.layout.video_grid_item, null);
                holder.imageView = (ImageView) newView.findViewById(R.id.select_video_item_image);
                holder.durationText = (TextView) newView.findViewById(R.id.video_item_duration);
                holder.cancelImage = (ImageView) newView.findViewById(R.id.select_video_item_cancel_image);

                view = newView;
                view.setTag(holder);
            } else {
                holder = (VideoViewHolder) view.getTag();
            }

                    /* 动态设置图片高度 */
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            // Cell height follows the screen's short side, 1080 px giving 265 px; it is set on
            // every bind so a change of orientation takes effect.
            params.height = shortSide / 4 - 5;

                    /* 显示图片 */
            if (albumDataList != null && albumDataList.get(position) != null) {
                AlbumData data = albumDataList.get(position);
                Object path = holder.imageView.getTag();
                // The image is requested only when the view's tag is null or differs from the
                // record's title, leaving a cell that already matches untouched.
                if (path == null || !path.equals(data.title)) {
                    ImageLoader.getInstance(context).display(holder.imageView, data.ownerName, "hidden",
                            R.drawable.nophoto);
                }

                        /* 显示视频时间 */
                holder.durationText.setText(data.owner);
                /* 是否勾选 */
                boolean isSelected = selectedMap.containsKey(data.type);
                holder.cancelImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            } else {
                Logger.logError("AlbumDataListActivity", "getView() position exceed the albumDatalist size.");
            }
            return view;
        }

        /**
         * Views of one cell, cached in the cell's tag.
         */
        public class VideoViewHolder {
            public ImageView imageView;
            public TextView durationText;
            public ImageView cancelImage;
        }
    }

    // -----照片适配器-----
    public class PhotoGridAdapter extends BaseAdapter {
        /**
         * Grid adapter for photo albums; same cell reuse, height and checkmark rules as
         * VideoGridAdapter, with the image loaded from the record's title and no duration text.
         */
        public Context context;

        public PhotoGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (albumDataList != null) {
                return albumDataList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return albumDataList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoViewHolder holder = null;
            View view = convertView;
            if (view == null) {
                holder = new PhotoViewHolder();
                            /* 获取缓存界面控件 */
                View v = View.inflate(context, R.layout.select_grid_item, null);
                holder.imageView = (ImageView) v.findViewById(R.id.select_grid_item_image);
                holder.cancelImage = (ImageView) v.findViewById(R.id.select_grid_item_cancel_image);

                view = v;
                view.setTag(holder);
            } else {
                holder = (PhotoViewHolder) view.getTag();
            }

                    /* 动态设置图片高度 */
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            params.height = shortSide / 4 - 5;
                    /* 显示图片 */
            if (albumDataList != null && albumDataList.get(position) != null) {
                AlbumData data = albumDataList.get(position);
                Object path = holder.imageView.getTag();
                if (path == null || !path.equals(data.title)) {

                    ImageLoader.getInstance(context).display(holder.imageView, data.title, "hidden",
                            R.drawable.nophoto);
                }

                /* 是否勾选 */
                boolean isSelected = selectedMap.containsKey(data.type);
                holder.cancelImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            } else {
                Logger.logError("AlbumDataListActivity", "getView() position exceed the albumDatalist size.");
            }
            return view;
        }

        public class PhotoViewHolder {
            public ImageView imageView;
            public ImageView cancelImage;
        }
    }

    // #################################菜单功能类#####################################

    public class DeleteDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index 0 is the delete entry; index 1, cancel, does nothing.
            if (which == 0) {
                deleteSelectedItems();
            }
        }
    }

    /**
     * Handles the move menu by index: 0 moves to another hidden album (request 4), 1 to the
     * visible album (request 1), 2 to Dropbox, and anything else cancels.
     */
    public class MoveDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
            case 0: {
                // 移动到另一个相册
                if (selectedMap.size() > 0) {
                    // When settings.ensureDefaultPreferences is true, a warning is shown and no
                    // move screen opens.
                    if (settings.ensureDefaultPreferences) {
                        MessageDialog warningDialog = new MessageDialog(AlbumDataListActivity.this);
                        warningDialog.setTitle(R.string.warning);
                        warningDialog.setMessage(R.string.only_one_hidden_album);
                        warningDialog.setSingleButton(R.string.ok, null);
                        warningDialog.show();
                        return;
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("albumId", albumId);
                    selectedList = new ArrayList<AlbumData>();
                    Iterator iterator = selectedMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        AlbumData data = (AlbumData) entry.getValue();
                        selectedList.add(data);
                    }
                            /* 跳转至选择目录 */
                    bundle.putString("backTag", "AlbumDataListActivity");
                            /* hidden内部移动标记 */
                    bundle.putString("moveType", "hidden2hidden");
                    bundle.putParcelableArrayList("datas", selectedList);
                    intent.putExtras(bundle);
                    intent.setClass(AlbumDataListActivity.this, SelectAlbumActivity.class);
                    startActivityForResult(intent, 4);
                } else {
                    Toast.makeText(AlbumDataListActivity.this, R.string.choose_data_item, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                // 移动到可见相册
                Intent intent = new Intent();
                if (selectedMap.size() > 0) {
                    selectedList = new ArrayList<AlbumData>();
                    Iterator iterator = selectedMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        AlbumData data = (AlbumData) entry.getValue();
                        selectedList.add(data);
                    }
                    // 跳转至可见相册选择
                    Bundle bundle = new Bundle();
                    // 解密返回标志
                    bundle.putInt("makeVisible", 1);
                    bundle.putParcelableArrayList("datas", selectedList);
                    intent.putExtras(bundle);
                    // PhotosActivity is used for entryType '1' and VideosActivity for every other
                    // type, both started for result 1.
                    if (entryType.equals("1")) {
                        intent.setClass(AlbumDataListActivity.this, PhotosActivity.class);
                    } else {
                        intent.setClass(AlbumDataListActivity.this, VideosActivity.class);
                    }
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(AlbumDataListActivity.this, R.string.choose_data_item, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                // Dropbox needs premium and a linked account for the current user; when the
                // account is not linked nothing happens.
                if (!PremiumFeatures.isPremiumPurchased()) {
                    showPremiumDialog();
                    return;
                }
                // 跳转到dropbox保存页面
                if (DropboxHelper.isLinked(AlbumDataListActivity.this, UserSession.getInstance().getCurrentUserId())) {
                    Intent intent = new Intent();
                    ArrayList<PrivateDocData> datalist = new ArrayList<PrivateDocData>();
                    if (selectedMap.size() > 0) {
                        Iterator iterator = selectedMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            AlbumData data = (AlbumData) entry.getValue();
                            PrivateDocData privateDocData = new PrivateDocData();
                            // privacy 1 marks a video, whose encrypted file is in ownerName;
                            // photos use title. The hash is a prefix plus the current
                            // milliseconds.
                            if (data.privacy == 1) {
                                privateDocData.remark = data.ownerName;
                                privateDocData.ownerId = "-1";
                                privateDocData.hash = StoragePaths.VIDEO_DOC_PREFIX + System.currentTimeMillis();
                            } else {
                                privateDocData.remark = data.title;
                                privateDocData.ownerId = "-1";
                                privateDocData.hash = StoragePaths.PHOTO_DOC_PREFIX + System.currentTimeMillis();
                            }
                            try {
                                // Sleeping 100 ms between items makes the millisecond part of each
                                // hash differ within one batch.
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // 设置上传的名字
                            String absoPath = privateDocData.remark;
                            // The upload name is the last path segment with '.dat' swapped for the
                            // real extension: a video record 'a/hidden/9.dat' with thumbnail 'mp4'
                            // becomes '9.mp4', and a photo becomes '9.jpg'.
                            int lastSepPos = absoPath.lastIndexOf("/");
                            if (lastSepPos >= 0) {
                                privateDocData.name = privateDocData.remark.substring(lastSepPos + 1);
                                if (data.privacy == 1) {
                                    String extension = "." + data.thumbnail;
                                    privateDocData.name = privateDocData.name.replace(".dat", extension);
                                } else {
                                    privateDocData.name = privateDocData.name.replace(".dat", ".jpg");
                                }
                            }
                            File dataFile = new File(absoPath);
                            if (dataFile.exists()) {
                                try {
                                    FileInputStream fis = new FileInputStream(dataFile);
                                    // docId carries the file length as reported by available(); a
                                    // read error leaves it unset.
                                    int fileLength = fis.available();
                                    privateDocData.docId = fileLength;
                                    fis.close();
                                } catch (Exception e) {
                                }
                            }
                            datalist.add(privateDocData);
                        }
                        if (datalist.size() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("openModule", 1);
                            bundle.putInt("operation", 3);
                            bundle.putParcelableArrayList("datas", datalist);
                            intent.setClass(AlbumDataListActivity.this, PrivateDocFolderActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
                break;
            }
            default:
                // 取消
                break;
            }

        }
    }

    /**
     * 检测选中项的文件是否缺失，缺失时删除其缩略图并刷新显示
     */
    public final boolean hasMissingFiles() {
        selectedList = new ArrayList<AlbumData>();
        Iterator iterator = selectedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            AlbumData data = (AlbumData) entry.getValue();
            String path = "";
            // privacy 0 is a photo, read from title; any other value is a video, read from
            // ownerName.
            if (data.privacy == 0) {
                path = data.title;
            } else {
                path = data.ownerName;
            }
            selectedList.add(data);

            // Stops at the first missing file and returns true, so selectedList then holds only
            // the items checked so far; only a false result leaves the full selection in it.
            File file = new File(path);
            if (!file.exists()) {
                String destDir = path.replace("hidden", "hidden/thumbnails");
                File destFile = new File(destDir);
                if (destFile.exists()) {
                    destFile.delete();
                    if (data.privacy == 0) {
                        photoAdapter.notifyDataSetChanged();
                    } else {
                        videoAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 加载相册内的数据
     */
    public final void loadAlbumData() {
        // Reloads only on the data page and while ignoreLock is set, then clears it, so later
        // resumes keep the current list until something sets the flag again. Only '1' and '4' load
        // here; other types keep the existing list.
        if (pageState.equals("dataPage")) {
            // 只有需要刷新时才重新加载数据
            if (ignoreLock) {
                if (entryType.equals("1")) {
                    photoLayout.setVisibility(View.VISIBLE);
                    videoLayout.setVisibility(View.GONE);
                    titleText.setText(albumName);
                    nameText.setText(R.string.albums_select_photos);
                    albumDataList = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, albumId, "1");

                    // An empty or null result greys the play button, disables edit and shows the
                    // tip text, whose '%s' markers become icons through createImageSpannable.
                    if (albumDataList != null && albumDataList.size() > 0) {
                        Logger.logInfo("AlbumDataListActivity", "getCount " + albumDataList.size());
                                /* 刷新显示 */
                        showAlbumGrid();
                    } else {
                        playButton.setEnabled(false);
                        playButton.setImageResource(R.drawable.bt_switch_gray);
                        titleRightLayout.setEnabled(false);
                        middleLayout.setVisibility(View.GONE);
                        nullTipLayout.setVisibility(View.VISIBLE);
                        nullTopText.setText(R.string.hidden_album_null_reveal);
                        SpannableString spStr = createImageSpannable(getString(R.string.import_photos_from_camera_rolls),
                                R.drawable.albumdata_null_import);
                        nullTipText1.setText(spStr);
                        SpannableString spLine2 = createImageSpannable(getString(R.string.to_take_a_new_photo),
                                R.drawable.albumdata_null_camera);
                        nullTipText2.setText(spLine2);
                    }
                } else if (entryType.equals("4")) {
                    photoLayout.setVisibility(View.GONE);
                    videoLayout.setVisibility(View.VISIBLE);
                    titleText.setText(albumName);
                    nameText.setText(R.string.albums_select_vides);
                    picButton.setBackgroundResource(R.drawable.bt_video);
                    albumDataList = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, albumId, "4");
                    // Video albums hide the play button, so no slide show starts from them.
                    playButton.setVisibility(View.GONE);
                    if (albumDataList != null && albumDataList.size() > 0) {
                        Logger.logInfo("AlbumDataListActivity", "getCount " + albumDataList.size());
                                /* 刷新显示 */
                        showAlbumGrid();
                    } else {
                        playButton.setEnabled(false);
                        playButton.setImageResource(R.drawable.bt_switch_gray);
                        titleRightLayout.setEnabled(false);
                        middleLayout.setVisibility(View.GONE);
                        nullTipLayout.setVisibility(View.VISIBLE);
                        nullTopText.setText(R.string.hidden_video_null_reveal);
                        SpannableString spVideoStr = createImageSpannable(getString(R.string.import_videos_from_camera_rolls),
                                R.drawable.albumdata_null_import);
                        nullTipText1.setText(spVideoStr);
                        SpannableString spVideoLine2 = createImageSpannable(getString(R.string.to_take_a_new_video),
                                R.drawable.albumdata_null_video);
                        nullTipText2.setText(spVideoLine2);
                    }
                }
                // In picker mode the bottom bar and the edit button are hidden, leaving only
                // tap-to-return.
                if (chatId != null && !chatId.equals("")) {
                    bottomLayout.setVisibility(View.GONE);
                    titleRightLayout.setVisibility(View.GONE);
                }

                ignoreLock = false;
            }
        } else {
            // In select mode the list is kept, and only the select-all label and the checkmarks
            // are redrawn.
            Logger.logInfo("AlbumDataListActivity", "***********onStart不刷数据************");
            selectAllButton.setText(R.string.albums_select_all);
            allSelected = false;
            if (entryType.equals("1")) {
                photoAdapter.notifyDataSetChanged();
            } else if (entryType.equals("4")) {
                videoAdapter.notifyDataSetChanged();
            }
        }
    }

    /** 创建图文相间字符串 */
    public final SpannableString createImageSpannable(String key, int imageId) {
        // Turns every '%s' marker in the text into an image of imageId aligned to the text's
        // bottom, leaving the rest as plain text. Example: 'Tap %s to add' places the image over
        // characters 4 to 6. indexOf returns -1 once no marker is left, which ends the loop;
        // otherwise the search resumes just past each marker.
        SpannableString spStr = new SpannableString(key);
        int start = 0;// 开始
        int imageStartIndex = 0;// image开始处
        int imageEndIndex = 0;// image结束的后一个字符
        while (start < key.length()) {
            imageStartIndex = key.indexOf("%s", start);
            imageEndIndex = imageStartIndex + 2;
            start = imageEndIndex;
            if (imageStartIndex == -1 || imageEndIndex == -1) {
                break;
            }
            try {
                key.substring(imageStartIndex, imageEndIndex);
                ImageSpan imgSpan = new ImageSpan(this, imageId, ImageSpan.ALIGN_BOTTOM);
                spStr.setSpan(imgSpan, imageStartIndex, imageEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                break;
            }
        }
        return spStr;
    }

    /**
     * Records the display's short and long sides and sets the column count: 4 in portrait, and in
     * landscape as many portrait-sized cells as fit along the long side. Example at 1920 x 1080:
     * cell size 1080 / 4 - 5 = 265, and 1920 / 265 = 7 columns.
     */
    public final void updateGridColumns() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        int columns = 4;
        if (width > height) {
            shortSide = display.getHeight();
            longSide = display.getWidth();
            // 横向模式下,自动调整显示列
            columns = longSide / (shortSide / 4 - 5);
        } else {
            shortSide = display.getWidth();
            longSide = display.getHeight();
        }
        gridView.setNumColumns(columns);
    }
}
