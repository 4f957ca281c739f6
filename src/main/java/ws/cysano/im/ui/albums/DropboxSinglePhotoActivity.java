package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import app.config2.StoragePaths;
import app.dropbox.transfer.DownloadTask;
import app.dropbox.transfer.DropboxHelper;
import app.dropbox.transfer.TransferManager;
import app.guide.GuideManager;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import app.telvivex.db.AlbumDataTableOperation;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;

/**
 * One photo of the Dropbox list ("data", a PrivateDocData whose remark is the Dropbox path),
 * shown from a temporary copy. The right title button hides it into the vault's photo album,
 * within the same photo limit as an import from the gallery.
 */
public class DropboxSinglePhotoActivity extends BaseActivity implements View.OnClickListener {

    public PrivateDocData data;
    public String dropboxPath;
    public ImageView photoView;
    public File tempFile;
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_send_single_photo);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            data = extras.getParcelable("data");
            dropboxPath = extras.getString("mCurDropboxPath");
        }
        if (data == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.common_title_tv)).setText(data.name);
        ((TextView) findViewById(R.id.common_title_right_tv)).setText(R.string.privatedoc_download);
        findViewById(R.id.common_title_right_tv_rl).setOnClickListener(this);
        findViewById(R.id.common_title_back_rl).setOnClickListener(this);
        photoView = (ImageView) findViewById(R.id.select_sendphoto_select_imageview);
        loadPhoto();
    }

    public final void loadPhoto() {
        final DropboxAPI<AndroidAuthSession> api = DropboxHelper.createApi(this);
        final int maxSize = getResources().getDisplayMetrics().widthPixels;
        tempFile = new File(getCacheDir(), "dropbox_single_photo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    FileOutputStream out = new FileOutputStream(tempFile);
                    try {
                        api.getFile(data.remark, null, out, null);
                    } finally {
                        out.close();
                    }
                    bitmap = BitmapUtils2.loadScaledBitmap(tempFile.getPath(), maxSize);
                } catch (Exception e) {
                    Logger.logError("DropboxSinglePhotoActivity", "load photo failed: " + e.getMessage());
                }
                final Bitmap shown = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shown != null && !isFinishing()) {
                            photoView.setImageBitmap(shown);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_title_back_rl) {
            finish();
        } else if (id == R.id.common_title_right_tv_rl) {
            hideIntoVault();
        }
    }

    public final void hideIntoVault() {
        int userId = UserSession.getInstance().getCurrentUserId();
        if (!PremiumFeatures.isPremiumPurchased()
                && !AlbumDataTableOperation.canAddImage(this, String.valueOf(userId), 1)) {
            GuideManager.openPremiumGuide("B5", this);
            return;
        }
        String tmpDir = StoragePaths.basePath + userId + "/temp/" + System.currentTimeMillis();
        int logId = PrivateDocUtils.insertDocument(data.remark, tmpDir, true, data.docId, data.fileKey, "1");
        DownloadTask task = new DownloadTask(DropboxHelper.createApi(this), data.remark, data.fileKey,
                logId, data.docId, tmpDir, null);
        task.setMode(3);
        task.setContext(getApplicationContext());
        task.setMaxSize(getResources().getDisplayMetrics().widthPixels);
        TransferManager.getInstance().addDownloadTask(task);
        Intent intent = new Intent(this, DownloadUploadInfoActivity.class);
        intent.putExtra("dropboxtype", 1);
        intent.putExtra("isDownload", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tempFile != null) {
            FileUtils.deleteFile(tempFile);
        }
    }
}
