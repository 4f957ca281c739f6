/*
 * Lets the user pick lock-screen backgrounds and shows the current choice. Three rows open pickers
 * for bundled images, a whole album, or single photos; the last two go to a premium guide instead
 * when no purchase is recorded. After each stop, onResume calls refreshSelection, which reads the
 * stored entries from LockScreenStore. It then shows either one album row (first entry of type 3)
 * or one thumbnail row per entry, and sets needsBitmapLoad. Images are decoded later, in
 * onWindowFocusChanged, when the views have measured sizes; thumbnails are decoded on a background
 * thread and handed to bitmapHandler, which sets them on the main thread.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.LockScreenStore;
import app.applock.AppLockManager;
import app.imagecache.RecyclingBitmapDrawable;
import app.premium.util.PremiumFeatures;
import app.guide.GuideManager;
import app.permission.PermissionManager;
import app.util.BitmapUtil;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.view.BaseActivity;

public class LockScreenSetActivity extends BaseActivity implements View.OnClickListener{

    public RelativeLayout chooseDefaultLayout;
    public RelativeLayout chooseAlbumsLayout;
    public RelativeLayout choosePhotoLayout;
    public LinearLayout selectedImageLayout;
    public RelativeLayout selectedAlbumLayout;

    public RelativeLayout gridPictureLayout;
    public LinearLayout selectedImageListLayout;

    /**
     * Written by the decode thread for each decoded thumbnail before it is posted, so it only ever
     * holds the most recently decoded drawable.
     */
    public Drawable currentDrawable;
    /**
     * Set by refreshSelection and cleared once onWindowFocusChanged has started decoding, so
     * images are decoded once per rebuild rather than on every focus change.
     */
    public boolean needsBitmapLoad = false;
    /**
     * Starts true and is set again in onStop, so the list is rebuilt on the first resume and on
     * return from a picker activity, but not on a resume that followed only a pause.
     */
    public boolean reloadPending = true;

    /**
     * Filled from LockScreenStore; the type of entry 0 decides which layout is shown, and the
     * delete handlers and the image loader all read and change this same list.
     */
    public ArrayList<LockScreenData> lockScreenDataList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android rejects the request
        // once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lockscreen_set);
        setCommonTitle(getString(R.string.appearance_lockscreen));
        // Must follow setContentView, because findViewById only finds views in the inflated
        // layout.
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The three picker rows get this activity as click listener; the other four views are
     * containers that refreshSelection shows, hides or fills.
     */
    public final void initViews(){
        chooseDefaultLayout = (RelativeLayout) findViewById(R.id.appear_choose_default_relativelayout);
        chooseDefaultLayout.setOnClickListener(this);

        chooseAlbumsLayout = (RelativeLayout) findViewById(R.id.appear_choose_albums_relativelayout);
        chooseAlbumsLayout.setOnClickListener(this);

        choosePhotoLayout = (RelativeLayout) findViewById(R.id.appear_choose_photo_relativelayout);
        choosePhotoLayout.setOnClickListener(this);

        selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);
        selectedAlbumLayout = (RelativeLayout) findViewById(R.id.appear_selected_album_relativelayout);
        gridPictureLayout = (RelativeLayout) findViewById(R.id.appear_screen_grid_picture_relativelayout);
        selectedImageListLayout = (LinearLayout) findViewById(R.id.ll_selected_image_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadPending) {
            refreshSelection();
            reloadPending = false;
        }

        // Runs on every resume, even when no rebuild happens; both callbacks are empty, so the
        // outcome does not change this screen.
        requestStoragePermission();
    }

    @Override
    public void onStop() {
        // Leaving for a picker stops this activity, so the rebuild on return picks up whatever the
        // picker stored.
        reloadPending = true;
        super.onStop();
    }

    /**
     * Dispatches on the clicked view's id; ids not listed fall through to default and do nothing.
     */
    @Override
    public void onClick(View arg0) {
        Intent intent;

        switch (arg0.getId()) {
        case R.id.appear_choose_default_relativelayout:
            intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isChatBg", false);
            intent.setClass(this, RecommandPhotoActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            break;
        case R.id.appear_choose_albums_relativelayout:
            // Without a recorded purchase the premium guide opens with key "B3" and the method
            // returns before any picker starts; the photo row below uses the same gate.
            if (!PremiumFeatures.isPremiumPurchased()) {
                GuideManager.openPremiumGuide("B3", LockScreenSetActivity.this);
                return;
            }
            intent = new Intent();
            Bundle bundle1 = new Bundle();
            // The album list gets checktype true here, while the photo picker below gets checktype
            // false.
            bundle1.putBoolean("checktype", true);
            intent.setClass(this, VisibleAlbumListActivity.class);
            intent.putExtras(bundle1);
            startActivity(intent);
            break;
        case R.id.appear_choose_photo_relativelayout:
            if (!PremiumFeatures.isPremiumPurchased()) {
                GuideManager.openPremiumGuide("B3", LockScreenSetActivity.this);
                return;
            }

            intent = new Intent();
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("checktype", false);
            intent.setClass(this, LockScreenPhotoActivity.class);
            intent.putExtras(bundle2);
            startActivity(intent);
            break;
        case R.id.common_title_back_rl:
            finish();
            break;
        default:
            break;
        }
    }

    private static final String TAG = "LockScreenSetActivity";

    /**
     * Example: one stored entry of type 3 gives the album row with its cover, name and count;
     * three entries of type 2 give three thumbnail rows, each with a delete button. With no stored
     * entries it returns at once, leaving the views and needsBitmapLoad as they were.
     */
    public final void refreshSelection() {
        lockScreenDataList = LockScreenStore.listLockScreens(this);

        if (lockScreenDataList.size() == 0) {
            return;
        }

        // Album mode uses only entry 0; any further entries are ignored here.
        if (lockScreenDataList.get(0).type == 3) {
            gridPictureLayout.setVisibility(View.GONE);
            selectedImageListLayout.setVisibility(View.GONE);

            selectedAlbumLayout.setVisibility(View.VISIBLE);
            LockScreenData lockScreenData = lockScreenDataList.get(0);

            RecyclingImageView lockScreenPgm = (RecyclingImageView) selectedAlbumLayout.findViewById(R.id.appear_album_list_item_pic);
            TextView lockscreenTv = (TextView) selectedAlbumLayout.findViewById(R.id.appear_album_list_name);
            ImageView lockScreenDelPic = (ImageView) selectedAlbumLayout.findViewById(R.id.appear_album_list_DelPic);

            Cursor cursor = null;
            try {
                // Images in the entry's bucket, newest _id first. If the query throws (for example
                // without storage permission), the error is logged, cursor stays null, and the row
                // gets no name or count.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "bucket_id = ?",
                        new String[] {String.valueOf(lockScreenData.bucketId)}, "_id desc");
            } catch (Exception e) {
                Logger.logInfo(TAG, "permission err:" + e.getLocalizedMessage());
            }
            String name = null;

            // Resets the store to defaults and rebuilds. Window focus does not change after this
            // click, so onWindowFocusChanged is called by hand 500 ms later to decode the images
            // the rebuild flagged.
            lockScreenDelPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LockScreenStore.clearLockScreen(LockScreenSetActivity.this);
                    LockScreenStore.insertDefaultLockScreens(LockScreenSetActivity.this);
                    // reset default
                    refreshSelection();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onWindowFocusChanged(true);
                        }
                    }, 500);
                }
            });

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Each row overwrites path, so with the newest-first order the path left is that
                // of the last row, the smallest _id. The bucket name is the same on every row.
                while (!cursor.isAfterLast()) {
                    lockScreenData.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    name = cursor.getString(cursor.getColumnIndex("bucket_display_name"));

                    cursor.moveToNext();
                }

                int count = cursor.getCount();

                // The shown count is capped: a bucket of 50 images shows "name (32)".
                if (count > 32) {
                    count = 32;
                }

                lockscreenTv.setText(name + " (" + count + ")");
            }
            if (cursor != null) {
                cursor.close();
            }

            lockScreenPgm.setTag(lockScreenData);

            // The album cover is decoded from the path in onWindowFocusChanged, once the view has
            // a size.
            needsBitmapLoad = true;
        } else {
            gridPictureLayout.setVisibility(View.VISIBLE);
            selectedImageListLayout.setVisibility(View.VISIBLE);

            selectedAlbumLayout.setVisibility(View.GONE);

            // Clears the old rows so that a rebuild after each stop does not add duplicates.
            selectedImageLayout.removeAllViews();
            // A first entry of type 1 with no path makes the store reset to defaults and reload
            // before any row is built.
            if (lockScreenDataList.get(0).type == 1 && lockScreenDataList.get(0).path == null) {
                LockScreenStore.clearLockScreen(LockScreenSetActivity.this);
                LockScreenStore.insertDefaultLockScreens(LockScreenSetActivity.this);
                lockScreenDataList = LockScreenStore.listLockScreens(LockScreenSetActivity.this);
            }

            for (int i = 0; i < lockScreenDataList.size(); i++) {
                LockScreenData lockScreenData = lockScreenDataList.get(i);
                // Inflated with attachToRoot false so the layout params come from the parent, then
                // added explicitly so the returned view is the row itself.
                RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.choose_imageview, selectedImageLayout, false);

                selectedImageLayout.addView(relativeLayout);
                ImageView lockScreenPgm = (RecyclingImageView) relativeLayout.findViewById(R.id.bgImage);
                ImageView lockScreenDelPic = (ImageView) relativeLayout.findViewById(R.id.DelPic);

                // With a single entry the delete button is hidden, so the last background cannot
                // be removed from here.
                if (lockScreenDataList.size() == 1) {
                    lockScreenDelPic.setVisibility(View.GONE);
                }

                lockScreenPgm.setTag(lockScreenData);
                // The tag on the delete button tells the shared listener which entry its row
                // belongs to.
                lockScreenDelPic.setTag(lockScreenData);

                needsBitmapLoad = true;

                lockScreenDelPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LockScreenData lockScreenData = (LockScreenData)view.getTag();

                        // Removed from both the list and the store; for types 2 and 4 the image
                        // file at path is deleted as well.
                        lockScreenDataList.remove(lockScreenData);
                        LockScreenStore.deleteLockScreen(lockScreenData.id, LockScreenSetActivity.this);

                        // Types 2 and 4 keep their own image file
                        if (lockScreenData.type == 2 ||
                                lockScreenData.type == 4) {
                            FileUtils.deleteFile(new File(lockScreenData.path));
                        }

                        // The delete button's parent is the inflated row, so this removes the
                        // whole thumbnail.
                        selectedImageLayout.removeView((View) view.getParent());

                        // Example: with three rows, deleting one leaves two with buttons still
                        // shown; deleting another leaves one, and its button is hidden.
                        if (lockScreenDataList.size() == 1) {
                            for (int i = 0; i < selectedImageLayout.getChildCount(); i++) {
                                RelativeLayout relativeLayout = (RelativeLayout) selectedImageLayout.getChildAt(i);
                                ImageView lockScreenDelPic = (ImageView) relativeLayout.findViewById(R.id.DelPic);
                                lockScreenDelPic.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Also called directly by the album delete handler. It decodes only while needsBitmapLoad is
     * set; any other focus change passes through.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (needsBitmapLoad) {
            if (lockScreenDataList.size() == 0) {
                return;
            }

            if (lockScreenDataList.get(0).type == 3) {
                RecyclingImageView lockScreenPgm = (RecyclingImageView) selectedAlbumLayout.findViewById(R.id.appear_album_list_item_pic);
                LockScreenData lockScreenData = lockScreenDataList.get(0);

                try {
                    // The album cover is decoded on the main thread; a null result falls back to
                    // the nophoto drawable, and any exception is printed and leaves the view
                    // unchanged.
                    Bitmap bitmap = BitmapUtil.decodeSampledBitmap(this, BitmapUtil.getImageUriFromPath(lockScreenData.path));
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nophoto);
                    }
                    lockScreenPgm.setImageDrawable(new RecyclingBitmapDrawable(null, bitmap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Takes a snapshot of the rows on the main thread before the thread starts. A row
                // deleted during decoding is still decoded, but bitmapHandler skips it.
                final View[] rows = new View[selectedImageLayout.getChildCount()];
                for (int j = 0; j < rows.length; j++) {
                    rows[j] = selectedImageLayout.getChildAt(j);
                }
                // Decodes the rows one by one in list order, and each decoded image is posted as
                // soon as it is ready.
                new Thread() {
                public void run() {
                    for (int i = 0; i < rows.length; i++) {
                        RelativeLayout relativeLayout = (RelativeLayout) rows[i];
                        RecyclingImageView lockScreenPgm = (RecyclingImageView) relativeLayout.findViewById(R.id.bgImage);
                        Bitmap bitmap = null;
                        LockScreenData lockScreenData = (LockScreenData) lockScreenPgm.getTag();

                        if (lockScreenData.type == 2 ||
                                lockScreenData.type == 4 ) {

                            // Types 2 and 4 are decoded from their own file, sampled to the image
                            // view's measured width and height.
                            bitmap = BitmapUtils2.decodeSampledFile(lockScreenData.path, lockScreenPgm.getWidth(),
                                    lockScreenPgm.getHeight());
                        } else {
                            Resources res = getResources();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only pass fills outWidth and outHeight without allocating
                            // pixels, to work out the sample size.
                            options.inJustDecodeBounds = true;
                            // Calculate inSampleSize
                            try {
                                InputStream input;

                                // Here path holds the name of a bundled drawable, matched ignoring
                                // case; a name that does not match falls back to lockout_6. The
                                // matched id is stored in resId for the real decode.
                                if (lockScreenData.path.equalsIgnoreCase("R.drawable.lockout_1")) {
                                    input = res.openRawResource(R.drawable.lockout_1);
                                    lockScreenData.resId = R.drawable.lockout_1;
                                } else if (lockScreenData.path.equalsIgnoreCase("R.drawable.lockout_2")) {
                                    input = res.openRawResource(R.drawable.lockout_2);
                                    lockScreenData.resId = R.drawable.lockout_2;
                                } else if (lockScreenData.path.equalsIgnoreCase("R.drawable.lockout_3")) {
                                    input = res.openRawResource(R.drawable.lockout_3);
                                    lockScreenData.resId = R.drawable.lockout_3;
                                } else if (lockScreenData.path.equalsIgnoreCase("R.drawable.lockout_4")) {
                                    input = res.openRawResource(R.drawable.lockout_4);
                                    lockScreenData.resId = R.drawable.lockout_4;
                                } else if (lockScreenData.path.equalsIgnoreCase("R.drawable.lockout_5")) {
                                    input = res.openRawResource(R.drawable.lockout_5);
                                    lockScreenData.resId = R.drawable.lockout_5;
                                } else if (lockScreenData.path.equalsIgnoreCase("R.drawable.lockout_6")) {
                                    input = res.openRawResource(R.drawable.lockout_6);
                                    lockScreenData.resId = R.drawable.lockout_6;
                                } else {
                                    input = res.openRawResource(R.drawable.lockout_6);
                                    lockScreenData.resId = R.drawable.lockout_6;
                                }

                                BitmapFactory.decodeStream(input, null, options);
                                input.close();
                                int sample = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, lockScreenPgm.getWidth(),
                                        lockScreenPgm.getHeight());
                                // Any sample size of zero or below is raised to 1, which decodes
                                // at full size.
                                if (sample <= 0) {
                                    sample = 1;
                                }
                                bitmap = AppLockManager.decodeBitmap(LockScreenSetActivity.this, lockScreenData.resId, sample);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        // Views may only be changed on the main thread, so the row and drawable
                        // are sent through bitmapHandler with what 1 and the row index in arg1.
                        if (bitmap != null) {
                            currentDrawable = new BitmapDrawable(bitmap);
                            Message msg = bitmapHandler.obtainMessage();
                            msg.what = 1;
                            msg.arg1 = i;
                            msg.obj = new Object[] {relativeLayout, currentDrawable};
                            bitmapHandler.sendMessage(msg);
                        }
                    }
                }
                }.start();
            }
            // Cleared as soon as the loads are started, not when the thread finishes, so a focus
            // change during decoding does not start a second thread.
            needsBitmapLoad = false;
        }
    }

    /**
     * Asks for read and write external storage through BaseActivity's helper, passing the activity
     * tag and the group name "storage".
     */
    public final void requestStoragePermission() {
        checkAndRequestPermissions(TAG, "storage", true,
                new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult requestResult) {}

                    @Override
                    public void onDenied(PermissionManager.RequestResult requestResult, boolean b) {}
                });
    }

    // Shows a decoded thumbnail in the row sent with it
    public Handler bitmapHandler = new Handler() {
        // Only messages with what 1 are handled; others are ignored.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                Object[] result = (Object[]) msg.obj;
                Drawable d = (Drawable) result[1];
                int position = msg.arg1;
                RelativeLayout relativeLayout = (RelativeLayout) result[0];
                // The row is skipped when it was deleted while the thread was decoding.
                if (relativeLayout.getParent() == selectedImageLayout) {
                    ImageView picSelected = (RecyclingImageView) relativeLayout.findViewById(R.id.bgImage);
                    Logger.logInfo(TAG, "show bitmap");
                    picSelected.setImageDrawable(d);
                }
                break;
            }
        }
    };
}
