/*
 * Offers photo choices for a chat and hands the choice back through the activity result: a
 * horizontal strip of the newest device images, plus buttons for the album, the vault, taking a
 * photo and cancel. onCreate looks up the views and binds the list click. It then calls
 * scanAndShowPhotos, which asks for a media rescan, fills photoItems through queryPhotos and
 * attaches a PhotoSelectAdapter given this activity's handler. The handler rewrites the album
 * button's label from a count carried in arg1. onClick reads the adapter's selected paths to
 * choose between the two album results. setupLayout rebuilds the views after a rotation but keeps
 * photoItems and the same adapter.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.config2.StoragePaths;
import app.localpic.LocalPicBean;
import app.chat.select.PhotoSelectAdapter;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.HorizontalListView.HorizontalListView;

public class AddPhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * These views are set by findViews and looked up again after a rotation, because setupLayout
     * replaces the content view.
     */
    public TextView chooseExistView;
    public TextView chooseVaultView;
    public TextView takePhotoView;
    public TextView cancelView;
    public HorizontalListView photoListView;
    public PhotoSelectAdapter photoAdapter;
    /**
     * Holds photo rows read from the media store, newest first and at most 20. The list is kept
     * across rotations, so the strip is not queried again.
     */
    public List<LocalPicBean> photoItems = null;

    /**
     * The handler is passed to the adapter through setHandler. For messages with what 1, a count
     * of 1 to 5 in arg1 is shown against the fixed maximum of 5; for example, arg1 3 gives the
     * send-photos text with 3 and 5. A count of 0 or less, or 6 and above, falls back to the plain
     * album label. Other what values are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.arg1 > 0 && msg.arg1 < 6) {
                    chooseExistView.setText(getString(R.string.Key_5070_send_photos, String.valueOf(msg.arg1), String.valueOf(5)));
                } else {
                    chooseExistView.setText(getString(R.string.chat_choose_visible_photo));
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_sms_select_pic);
        // findViews must come first: bindListeners and scanAndShowPhotos both use photoListView,
        // which is null until then.
        findViews();
        bindListeners();
        scanAndShowPhotos();
    }

    public final void scanAndShowPhotos() {
        // Ask the media scanner to index the app's storage folder
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String path = StoragePaths.scanPath;
            File file = new File(path);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
        } catch (Exception e) {

        }

        this.photoItems = new ArrayList<LocalPicBean>();
        queryPhotos();
        // The adapter is created even when no photos were found, so onClick and setupLayout can
        // always read its selection.
        photoAdapter = new PhotoSelectAdapter(this);

        photoAdapter.setHandler(handler);
        // With nothing to show, the strip and its divider line are hidden and only the buttons
        // remain.
        if (photoItems.size() <= 0) {
            photoListView.setVisibility(View.GONE);
            ImageView image = (ImageView) findViewById(R.id.line);
            image.setVisibility(View.GONE);
        } else {
            photoAdapter.setItems(photoItems);
            photoAdapter.setLayoutRes(R.layout.view_sms_select_pic_item);
            photoListView.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();
        }
    }

    public final void queryPhotos() {

        Cursor cursor = null;
        try {
            // Rows are sorted by last-modified time, descending, so the first rows are the newest.
            // A failed query leaves cursor null and photoItems empty.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        } catch (Exception ex) {
            Logger.logInfo("AddPhotoActivity", "permission err:" + ex.getLocalizedMessage());
        }

        if (cursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            // limit counts kept photos plus one, and rows with an empty path are skipped without
            // counting. Trace: after the 20th kept photo, limit becomes 21 and the loop breaks
            // before moving on.
            int limit = 1;
            while (!cursor.isAfterLast()) {
                String photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int photoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                if (!TextUtil.isEmpty(photoPath)) {
                    LocalPicBean picBean = new LocalPicBean();
                    picBean.setImgId(photoId);
                    picBean.setImgPath(photoPath);
                    photoItems.add(picBean);
                    limit++;
                }
                // Keep at most the 20 most recent photos
                if (limit == 21) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void bindListeners() {
        photoListView.setOnItemClickListener(this);
    }

    public final void findViews() {
        chooseExistView = (TextView) findViewById(R.id.tv_choose_exist);
        chooseExistView.setOnClickListener(this);

        chooseVaultView = (TextView) findViewById(R.id.tv_choose_vault);
        chooseVaultView.setOnClickListener(this);

        takePhotoView = (TextView) findViewById(R.id.tv_take_photo);
        takePhotoView.setOnClickListener(this);

        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);

        photoListView = (HorizontalListView) findViewById(R.id.horizon_listview);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        Intent resultIntent;

        switch (v.getId()) {
            case R.id.tv_choose_exist:
                // If photos are ticked in the strip, their paths go back directly as newPhoto with
                // albumType 3. If none are ticked, the caller is told choosePhoto instead.
                if (photoAdapter.getSelectedPaths().size() > 0) {
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "newPhoto");
                    resultIntent.putStringArrayListExtra("imgpaths", photoAdapter.getSelectedPaths());
                    resultIntent.putExtra("albumType", "3");
                    setResult(RESULT_OK, resultIntent);
                } else {
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, resultIntent);
                }
                DtAnalytics.trackEventNoLabel("message", "chat_photo_album_click");
                AddPhotoActivity.this.finish();
                break;
            case R.id.tv_choose_vault:
                resultIntent = new Intent();
                resultIntent.putExtra("result", "chooseHiddenPhoto");
                setResult(RESULT_OK, resultIntent);
                DtAnalytics.trackEventNoLabel("message", "chat_photo_vault_click");
                AddPhotoActivity.this.finish();
                break;
            case R.id.tv_take_photo:
                resultIntent = new Intent();
                resultIntent.putExtra("result", "takePhoto");
                setResult(RESULT_OK, resultIntent);
                DtAnalytics.trackEventNoLabel("message", "chat_photo_take_click");
                AddPhotoActivity.this.finish();
                break;
            case R.id.tv_cancel:
                AddPhotoActivity.this.finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations rebuild the layout; any other orientation value leaves the current
        // views as they are.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLayout();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupLayout();
        }
    }

    /**
     * Rebuilds the screen after a rotation. setContentView replaces every view, so the fields are
     * looked up again and, when there are photos, the same adapter, with its selection, is
     * attached to the new list.
     */
    public final void setupLayout() {

        setContentView(R.layout.view_sms_select_pic);

        findViews();

        if (photoItems.size() <= 0) {
            photoListView.setVisibility(View.GONE);
            ImageView image = (ImageView) findViewById(R.id.line);
            image.setVisibility(View.GONE);
        } else {
            photoAdapter.setLayoutRes(R.layout.view_sms_select_pic_item);
            photoListView.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();
        }

        // The adapter exists even with no photos, so this read always has an object to read from.
        // The label follows the same 1-to-5 rule as the handler.
        int selectedCount = photoAdapter.selectedCount;

        if (selectedCount > 0 && selectedCount < 6) {
            chooseExistView.setText(getString(R.string.Key_5070_send_photos, String.valueOf(selectedCount), String.valueOf(5)));
        } else {
            chooseExistView.setText(getString(R.string.chat_choose_visible_photo));
        }

        // Listeners are bound last, after the new photoListView has been found.
        bindListeners();
    }
}
