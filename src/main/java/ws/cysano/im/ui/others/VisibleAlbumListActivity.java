/*
 * Lists image albums and lets the user open one or, in check mode, pick one as the lock screen
 * source. Albums come from the device MediaStore when albumType is 1 or from the app's album
 * database when it is 2. onResume loads them on a worker thread into loadedAlbums and posts
 * msgRefresh, and the handler then builds a new adapter on the main thread. A tap either launches
 * VisibleAlbumGridActivity for a result or, in check mode, records a single selected album.
 * confirmSelection then rewrites the stored lock screen entries off the main thread and posts
 * msgFinish so the activity closes with RESULT_OK. initViews must run before initFromIntent,
 * because initFromIntent writes to the title and bottom views that initViews looks up.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.LockScreenStore;
import app.session.UserSession;
import app.product.ProductInfo;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.guide.GuideManager;
import app.permission.PermissionManager;
import app.ui.adapter.PhotoListAdapter;
import app.imagecache.ImageLoader;
import app.premium.util.PremiumFeatures;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

public class VisibleAlbumListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Display width in pixels, read in initFromIntent and passed to each adapter built on refresh.
     */
    public int screenWidth;
    public ListView albumListView;
    public PhotoListAdapter albumAdapter;
    /**
     * Photos to save as type 2 lock screen entries when no album is selected; cleared whenever an
     * album gets checked.
     */
    public ArrayList<VisibleAlbumData> selectedPhotos;
    public RelativeLayout titleRightLayout;
    public TextView titleTextView;
    /**
     * Check mode: a row tap selects an album instead of opening it, and the adapter gets
     * checkListener.
     */
    public boolean checkType = false;
    public boolean isChatBg = false;
    public ArrayList<ProductInfo> albums;
    /**
     * Written by the loader thread and read by the handler on the main thread; volatile so the
     * handler sees the finished list.
     */
    private volatile ArrayList<ProductInfo> loadedAlbums;
    public final int requestCodeChatBg = 2;
    public final int requestCodeAlbum = 1;
    /**
     * Equals the literal 3 the handler switches on, so posting msgFinish closes the activity.
     */
    public final int msgFinish = 3;
    public final int msgRefresh = 4;
    public TextView selectedTextView;
    public RelativeLayout bottomLayout;
    /**
     * The one checkbox currently checked, so checking another can uncheck it; null when nothing is
     * selected.
     */
    public CheckBox selectedCheckBox;
    public ProductInfo selectedAlbum;
    public boolean isSinglePath = false;
    /**
     * Cleared by the first confirmSelection run, so a second confirmation posts msgFinish again
     * without saving again.
     */
    public boolean needsSave = true;
    /**
     * Set in onDestroy so a refresh that arrives late does not touch the views of a finished
     * activity.
     */
    public boolean destroyed = false;

    /**
     * 1 selects MediaStore folders and 2 selects database albums; it also sets the adapter's
     * display mode and the grid's ducketId source.
     */
    public int albumType;
    /**
     * Forwarded to the grid as lockscrtype; the value 1 also picks the title text in
     * initFromIntent.
     */
    public int lockScreenType;
    public String TAG17 = "VisibleAlbumListActivity";
    public boolean showChoosePhoto = false;
    public UserSession accountManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉窗口标题
        setContentView(R.layout.visable_album_list);
        accountManager = UserSession.getOrCreate(this);

        initViews();
        initFromIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading runs off the main thread because both loaders query a content provider or the
        // database. The loaded list is handed over in loadedAlbums and moved into albums by the
        // handler when msgRefresh arrives.
        new Thread() {

            @Override
            public void run() {
                if (albumType == 1) {
                    loadMediaStoreAlbums();
                } else if (albumType == 2) {
                    loadDatabaseAlbums();
                }
                // Posted even when loading produced nothing; the handler ignores it while
                // loadedAlbums is still null.
                handler.obtainMessage(msgRefresh).sendToTarget();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Empties the shared ImageLoader cache and marks the activity destroyed before the base
        // class tears it down.
        ImageLoader.getInstance(this).clearCache();
        destroyed = true;
        super.onDestroy();
    }

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    VisibleAlbumListActivity.this.setResult(Activity.RESULT_OK);
                    VisibleAlbumListActivity.this.finish();
                    break;
                case msgRefresh:
                    // loadedAlbums stays null on the first load when the MediaStore query returns
                    // no cursor.
                    if (loadedAlbums == null || destroyed) {
                        return;
                    }
                    // Each refresh replaces the adapter rather than updating it, so check marks
                    // shown before the reload are not carried over.
                    albums = loadedAlbums;
                    // Only check mode passes checkListener, so only then do the adapter's
                    // checkboxes report changes back here.
                    if (checkType) {
                        albumAdapter = new PhotoListAdapter(VisibleAlbumListActivity.this, albums, screenWidth, checkListener);
                    } else {
                        albumAdapter = new PhotoListAdapter(VisibleAlbumListActivity.this, albums, screenWidth);
                    }
                    albumAdapter.setDisplayMode(albumType);
                    albumListView.setAdapter(albumAdapter);
                    // The adapter is also the scroll listener, so it sees list scrolling.
                    albumListView.setOnScrollListener(albumAdapter);
                    albumAdapter.notifyDataSetChanged();
                    break;
            }

        }};

    // Clears the stored lock screen entries and deletes the files of type 2 and 4 entries.
    public final void deleteOldLockScreenFiles() {
        ArrayList<LockScreenData> files = LockScreenStore.listLockScreens(this);
        LockScreenStore.clearLockScreen(this);
        for (LockScreenData file : files) {
            if (file.type == 2 || file.type == 4) {
                File filePath = new File(file.path);
                FileUtils.deleteFile(filePath);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A confirmed result from the grid closes this list with RESULT_OK as well.
            case requestCodeAlbum:
                if (Activity.RESULT_OK == resultCode) {
                    setResult(Activity.RESULT_OK);
                    VisibleAlbumListActivity.this.finish();
                }
                break;
            case requestCodeChatBg:
                if (Activity.RESULT_OK == resultCode) {
                    // In single path mode the chosen background path is copied into this
                    // activity's result; otherwise the result is left as it was.
                    if (isSinglePath) {
                        Intent resultIntent = new Intent();
                        String path = data.getStringExtra("bgPath");
                        resultIntent.putExtra("bgPath", path);
                        setResult(Activity.RESULT_OK, resultIntent);
                    }
                    VisibleAlbumListActivity.this.finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Needs storage permission; when it is not yet granted, checkAndRequestPermissions returns
     * false and onAllowed calls this method again with the same position, so the launch resumes
     * after the grant.
     */
    public final void openAlbumGrid(final int position) {
        boolean access = checkAndRequestPermissions("VisibleAlbumListActivityClickItem",
                "storage", true, new String[] {
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE" },
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        openAlbumGrid(position);
                    }

                    // Denial is ignored and the list just stays open.
                    @Override
                    public void onDenied(PermissionManager.RequestResult result,
                            boolean noMorePrompt) {

                    }
                });
        if (!access) {
            return;
        }

        Intent intent = new Intent();
        ProductInfo productInfo = albums.get(position);
        // An entry with zero count whose currency is "Camera", ignoring case, is not opened.
        if (productInfo.count == 0 && productInfo.currency.equalsIgnoreCase("Camera")) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", albums.get(position).currency);
        bundle.putBoolean("isChatBg", isChatBg);
        bundle.putInt("albumtype", albumType);
        // The grid gets its bucket key from the album's code for MediaStore albums and from its
        // numeric type as text for database albums.
        if (albumType == 1) {
            bundle.putString("ducketId", albums.get(position).code);
        } else if (albumType == 2) {
            String ducketId = null;
            try {
                ducketId = String.valueOf(albums.get(position).type);
            } catch (Exception e) {
            }
            bundle.putString("ducketId", ducketId);
        }
        bundle.putInt("lockscrtype", lockScreenType);
        intent.putExtras(bundle);
        intent.setClass(VisibleAlbumListActivity.this, VisibleAlbumGridActivity.class);
        // Chat background requests use their own request code so onActivityResult can forward
        // bgPath; in check mode with no chat background nothing is launched.
        if (isChatBg) {
            if (isSinglePath) {
                intent.putExtra("isSingle", true);
            }
            startActivityForResult(intent, requestCodeChatBg);
        } else if (!checkType) {
            startActivityForResult(intent, requestCodeAlbum);
        }
    }

    /**
     * Keeps at most one album selected. Checking a box first unchecks the old one, and that runs
     * this listener with false, which clears the selection and hides the bars. The lines after it
     * then record the new box and album and show the bottom bar and the confirm button.
     */
    public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ProductInfo productInfo = (ProductInfo)buttonView.getTag();
            if (isChecked) {
                if (selectedCheckBox != null) {
                    selectedCheckBox.setChecked(false);
                }
                selectedCheckBox = (CheckBox)buttonView;
                selectedAlbum = productInfo;
                bottomLayout.setVisibility(View.VISIBLE);
                selectedPhotos.clear();
                // The selected album's price field fills the format argument of the "selected
                // album" text.
                selectedTextView.setText(getString(R.string.appearance_selected_album, productInfo.price));

                titleRightLayout.setVisibility(View.VISIBLE);
                titleRightLayout.setClickable(true);
                titleRightLayout.setEnabled(true);
            } else {
                selectedCheckBox = null;
                selectedAlbum = null;
                bottomLayout.setVisibility(View.GONE);
                titleRightLayout.setVisibility(View.GONE);
                titleRightLayout.setClickable(false);
                titleRightLayout.setEnabled(false);
            }

        }
    };

    /**
     * Reads the current user's albums through AlbumDao. Column 0 is the id, 2 the encrypted name,
     * 3 the logo path, 4 the count and 5 a flag that marks a name to translate. loadedAlbums is
     * always non-null when this returns.
     */
    public final void loadDatabaseAlbums() {
        Cursor cursor = AlbumDao.getPhotoAlbumCursor("1",
                String.valueOf(accountManager.getCurrentUserId()),
                VisibleAlbumListActivity.this);
        ArrayList<ProductInfo> albums = new ArrayList<ProductInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            LocalCrypto crypto = new LocalCrypto();
            do {
                int albumId = cursor.getInt(0);
                String logoPath = cursor.getString(3);
                logoPath = PathUtil.toLocalPath(logoPath);
                int number = cursor.getInt(4);
                // Names are stored encrypted and are decrypted with the current user id.
                String albumName = crypto.decryptText(cursor.getString(2),
                        UserSession.getInstance().getCurrentUserId());
                // if albumName is "Default Album", make language change.
                if (cursor.getInt(5) == 1) {
                    // Only a flagged album whose name is exactly "Default Album" gets the
                    // localized string; a user album with that name but no flag keeps it.
                    if (albumName.equals("Default Album")) {
                        albumName = getResources().getString(R.string.default_album);
                    }
                }
                ProductInfo info = new ProductInfo(albumId, logoPath, number, albumName, albumName, null);
                albums.add(info);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // With no rows, a single placeholder with id 0 and count 0 is shown, so the list is never
        // empty.
        if (albums.size() == 0) {
            ProductInfo info = new ProductInfo(0, null, 0, "Default Album", "Default Album", null);
            albums.add(info);
        }
        loadedAlbums = albums;
    }

    /**
     * Builds one album per image folder in two passes: the first gathers distinct parent folders
     * of all image paths, the second counts each folder's images and takes its first row for the
     * cover. loadedAlbums is set only when the first query returns a cursor.
     */
    public final void loadMediaStoreAlbums() {
        HashSet folderNameHashSet = new HashSet();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                    MediaStore.Images.Media.DATA, }, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String fullPath = cursor.getString(0);
                if (fullPath != null && !"".equals(fullPath)) {
                    // The folder is the part of the path before its last slash, e.g.
                    // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera"; the HashSet keeps
                    // one entry per folder.
                    int index = fullPath.lastIndexOf("/");
                    String path = fullPath.substring(0, index);
                    folderNameHashSet.add(path);
                }
                cursor.moveToNext();
            }
            cursor.close();
            // HashSet order is unspecified, so the order of albums can differ between loads.
            Iterator<String> iterator = folderNameHashSet.iterator();
            ArrayList<ProductInfo> albums = new ArrayList<ProductInfo>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String absolutePath = key;
                // The display name is the folder's last path segment, e.g. "Camera" for
                // "/sdcard/DCIM/Camera".
                String[] temp = key.split("/");
                String name = temp[temp.length - 1];
                Cursor bucketCursor = null;
                // Matches images whose path starts with the folder path and whose bucket display
                // name equals the folder name; a null cursor drops the folder.
                bucketCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Images.Media.DATA + " LIKE ? AND "
                        + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =  ? ",
                        new String[] {
                            absolutePath + "%", name }, null);
                if (bucketCursor == null) {
                    continue;
                }
                int count = bucketCursor.getCount();
                int albumId = 0;
                String logoPath = null;
                String bucketId = null;
                bucketCursor.moveToFirst();
                // An empty result leaves id 0 and a null cover and bucket id, with count 0.
                if (!bucketCursor.isAfterLast()) {
                    albumId = bucketCursor.getInt(bucketCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    logoPath = bucketCursor.getString(bucketCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    bucketId = bucketCursor.getString(bucketCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                }
                bucketCursor.close();

                ProductInfo info = new ProductInfo(albumId, logoPath, count, name, absolutePath, bucketId);
                albums.add(info);
            }

            // When no folder yields an album, a single "Camera" placeholder with count 0 is shown.
            if (albums.size() == 0) {
                ProductInfo info = new ProductInfo(0, null, 0, "Camera", "Camera", null);
                albums.add(info);
            }
            loadedAlbums = albums;
        }
    }

    public final void initFromIntent() {
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth(); // 获取分辨率宽度
        selectedPhotos = new ArrayList<VisibleAlbumData>();

        Intent intent = this.getIntent();
        // albumtype defaults to 1, so a caller that leaves it out gets MediaStore folders.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            checkType = bundle.getBoolean("checktype", false);
            isChatBg = bundle.getBoolean("isChatBg", false);
            albumType = bundle.getInt("albumtype", 1);
            lockScreenType = bundle.getInt("lockscrtype", 0);
            isSinglePath = intent.getBooleanExtra("isSinglePath", false);
            showChoosePhoto = intent.getBooleanExtra("showChoosePhoto", false);

            if (!checkType) {
                titleRightLayout.setVisibility(View.GONE);
            }
        }
        // Only lockScreenType 1 changes the title; other values keep the one set in initViews.
        if (lockScreenType == 1) {
            if (showChoosePhoto) {
                titleTextView.setText(R.string.appearance_choose_title);
            } else {
                titleTextView.setText(R.string.appearance_setting_choose_photo);
            }
        }
        // The bottom bar stays hidden until an album is checked.
        bottomLayout.setVisibility(View.GONE);
    }

    public final void initViews() {
        titleTextView = (TextView)findViewById(R.id.common_title_tv);
        titleTextView.setText(getString(R.string.appearance_choose_title));
        titleRightLayout = (RelativeLayout)findViewById(R.id.common_title_right_rl);
        titleRightLayout.setVisibility(View.GONE);
        // The confirm button stays hidden and disabled until a selection enables it.
        titleRightLayout.setClickable(false);
        titleRightLayout.setEnabled(false);

        albumListView = (ListView)findViewById(R.id.appearance_album_listview);
        albumListView.setOnItemClickListener(this);

        bottomLayout = (RelativeLayout)findViewById(R.id.appearance_album_list_below_relativelayout);
        selectedTextView = (TextView)findViewById(R.id.appearance_album_list_selected_textveiw);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickDebounce flags as fast repeats are dropped.
        if (ClickDebounce.isFastDoubleClick())
            return;

        switch (v.getId()) {
            case R.id.common_title_right_rl:
                confirmSelection();
                break;
            case R.id.common_title_back_rl:
                // In chat background or check mode, back closes without saving. Otherwise it runs
                // confirmSelection, which, with no album selected, stores only what is in
                // selectedPhotos and then finishes with RESULT_OK.
                if (isChatBg || checkType) {
                    finish();
                } else {
                    confirmSelection();
                }
                break;
        }
    }

    public final void confirmSelection() {
        // The lock screen store and file deletion run on a worker thread, and finishing goes back
        // through the handler on the main thread.
        new Thread() {

            @Override
            public void run() {
                if (needsSave) {
                    needsSave = false;
                    // A selected album replaces every old entry with one type 3 entry that holds
                    // the album's title as its path and its code as its bucket id.
                    if (selectedAlbum != null) {
                        deleteOldLockScreenFiles();
                        FileUtils.ensureDirectory(StoragePaths.LOCK_SCREEN_DIR);
                        LockScreenData data = new LockScreenData();
                        data.type = 3;
                        data.path = selectedAlbum.title;
                        data.bucketId = selectedAlbum.code;
                        LockScreenStore.saveLockScreen(data, VisibleAlbumListActivity.this);
                    } else {
                        // Old entries are wiped only when there is at least one photo to store, so
                        // confirming with nothing chosen keeps the current lock screen.
                        if (selectedPhotos.size() > 0) {
                            deleteOldLockScreenFiles();
                        }
                        for (int i = 0; i < selectedPhotos.size(); i++) {
                            VisibleAlbumData photoPath = selectedPhotos.get(i);
                            LockScreenData data = new LockScreenData();
                            data.type = 2;
                            data.bucketId = photoPath.bucketId;
                            data.path = photoPath.path;
                            LockScreenStore.saveLockScreen(data, VisibleAlbumListActivity.this);
                        }
                    }
                }
                handler.obtainMessage(msgFinish).sendToTarget();
            }
        }.start();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the end of albums are ignored.
        if (position >= albums.size()) {
            return;
        }
        if (checkType) {
            // Selecting an album requires premium.
            if (PremiumFeatures.isPremiumPurchased() == false && checkType) {
                GuideManager.openPremiumGuide("B3", VisibleAlbumListActivity.this);
                return;
            }
            ProductInfo productInfo = albums.get(position);
            PhotoListAdapter.ViewHolder holder = (PhotoListAdapter.ViewHolder)view.getTag();
            // Toggling the row's checkbox gives the whole row the same effect as tapping the box;
            // a new selection unchecks the previous one, as in checkListener.
            holder.checkBox.toggle();
            if (holder.checkBox.isChecked()) {
                if (selectedCheckBox != null) {
                    selectedCheckBox.setChecked(false);
                }

                selectedCheckBox = holder.checkBox;
                selectedAlbum = productInfo;
                bottomLayout.setVisibility(View.VISIBLE);
                selectedPhotos.clear();
                selectedTextView.setText(getString(R.string.appearance_selected_album, productInfo.price));

                titleRightLayout.setVisibility(View.VISIBLE);
                titleRightLayout.setClickable(true);
                titleRightLayout.setEnabled(true);
            } else {
                selectedCheckBox = null;
                selectedAlbum = null;
                bottomLayout.setVisibility(View.GONE);
                titleRightLayout.setVisibility(View.GONE);
                titleRightLayout.setClickable(false);
                titleRightLayout.setEnabled(false);
            }
            return;
        }
        // Outside check mode, only taps in the album list open the album grid.
        if (parent.getId() == R.id.appearance_album_listview) {
            openAlbumGrid(position);
        }

    }

}
