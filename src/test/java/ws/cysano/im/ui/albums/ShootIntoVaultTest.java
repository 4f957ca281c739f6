package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.OnlineUser;

/**
 * The vault camera opens the back camera on its preview surface, the shutter goes through
 * takePicture, the JPEG handed to its picture callback is shown, and "save" puts it in the default
 * photo album encrypted, with both thumbnails where the album grid reads them and an albumdata row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShootIntoVaultTest {

    @Test
    public void shutterAndSaveLandThePhotoEncryptedInTheDefaultAlbum() throws Exception {
        OnlineUser.signInAfresh(); // a database of its own: the two cases share a JVM
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        AlbumInfo album = new AlbumInfo();
        album.albumName = "Default Album";
        album.albumType = 1;
        album.authorityId = OnlineUser.USER;
        album.defaultFlag = 1;
        AlbumDao.insertAlbum(album, app);
        new File(StoragePaths.THUMBNAIL_DIR).mkdirs();

        AlbumCameraActivity shot = Robolectric.buildActivity(AlbumCameraActivity.class).setup().get();
        SurfaceHolder holder = shot.previewView.getHolder();
        for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 1080, 1920);
        }
        assertTrue(shadowOf(shot.camera).isPreviewing());

        shot.findViewById(R.id.camera_paizhao_btn).performClick();
        assertFalse(shot.takePhotoButton.isEnabled());
        // The camera shadow delivers no frame: the JPEG a sensor would give goes to the same callback.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shot.pictureCallback.onPictureTaken(jpeg.toByteArray(), shot.camera);
        assertEquals(View.VISIBLE, shot.saveButton.getVisibility());

        SystemClock.sleep(1000); // the double-tap guard of onClick
        shot.saveButton.performClick();
        OnlineUser.until(() -> shot.saveButton.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, shot.saveButton.getVisibility());

        ArrayList<AlbumData> rows = AlbumDataTableOperation.listAlbumsByTypeAndAId(app,
                String.valueOf(album.id), "1");
        assertEquals(1, rows.size());
        String dat = rows.get(0).title;
        assertEquals(StoragePaths.HIDDEN_PHOTO_DIR + shot.photoName + ".dat", dat);
        byte[] stored = Files.readAllBytes(new File(dat).toPath());
        assertFalse(Arrays.equals(Arrays.copyOf(stored, 3), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
        File plain = new File(StoragePaths.tempDir, "shot.jpg");
        assertTrue(new LocalCrypto().decryptFile(dat, plain.getPath(), OnlineUser.USER));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(plain.toPath()), 2));
        // the thumbnails sit where the grid and the album list look for them
        assertTrue(new File(dat.replace("hidden", "hidden/thumbnails")).length() > 0);
        assertTrue(new File(dat.replace("hidden", "hidden/thumbnails").replace(".dat", "_2.dat")).length() > 0);
    }

    @Test
    public void aShotFromTheAlbumCameraIsKeptWhenTheScreenIsRecreatedMeanwhile() throws Exception {
        OnlineUser.signInAfresh(); // a database of its own: the two cases share a JVM
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlbumInfo album = new AlbumInfo();
        album.albumName = "Shots";
        album.albumType = 1;
        album.authorityId = OnlineUser.USER;
        AlbumDao.insertAlbum(album, app);
        ActivityController<AlbumDataListActivity> screen = Robolectric.buildActivity(AlbumDataListActivity.class,
                new Intent(app, AlbumDataListActivity.class).putExtra("albumId", String.valueOf(album.id))
                        .putExtra("albumName", "Shots").putExtra("entryType", "1")).setup();
        screen.get().openCamera();
        // the camera app writes the picture where EXTRA_OUTPUT points; the album screen is recreated meanwhile (rotation)
        File shot = new File(AlbumDataListActivity.capturePath);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.recreate();
        screen.get().onActivityResult(12, Activity.RESULT_OK, null);

        ArrayList<AlbumData> rows = AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "1");
        assertEquals(StoragePaths.HIDDEN_IMAGE_DIR + shot.getName().replace(".jpg", ".dat"), rows.get(0).title);
        assertTrue(new File(rows.get(0).title).length() > 0);

        // the same for a clip recorded into a video album
        album.albumName = "Clips";
        album.albumType = 4;
        AlbumDao.insertAlbum(album, app);
        screen = Robolectric.buildActivity(AlbumDataListActivity.class, new Intent(app, AlbumDataListActivity.class)
                .putExtra("albumId", String.valueOf(album.id)).putExtra("albumName", "Clips").putExtra("entryType", "4")).setup();
        screen.get().openCamera();
        Files.write(AlbumDataListActivity.cameraFile.toPath(), "a clip".getBytes());
        screen.recreate();
        screen.get().onActivityResult(6, Activity.RESULT_OK, null);
        assertEquals(1, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "4").size());
    }
}
