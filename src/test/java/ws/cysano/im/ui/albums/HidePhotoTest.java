package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;
import app.session.UserSession;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.PreferenceStore;
import app.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.OnlineUser;

/** A clip hidden from the gallery through the import screen, kept with its thumbnail, unhidden back to its folder; the photo limit; a slide show closed with a slide still queued; a looping show of an empty album; the photo viewer closed during its slide show. */
@RunWith(RobolectricTestRunner.class)
public class HidePhotoTest {
    @Test
    public void aClipKeptInTheVaultHasItsThumbnailAndUnhidesBackToItsFolder() throws Exception {
        hideAndUnhide("a party clip".getBytes());
    }

    @Test
    public void aClipOfExactlyOneBlockUnhidesWhole() throws Exception {
        byte[] clip = new byte[65536]; // exactly one 64 KiB block of LocalCrypto's
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 31 + 7);
        }
        hideAndUnhide(clip);
    }

    private static void hideAndUnhide(byte[] bytes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OnlineUser.signIn();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/Clips/party.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), bytes);
        DataSource source = DataSource.toDataSource(clip.getPath()); // a 3 s clip of 64x48, its middle frame the thumbnail
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(source, 1500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        OnlineUser.Gallery.holds(clip);
        AlbumInfo album = new AlbumInfo();
        album.albumName = "Clips";
        album.albumType = 4;
        album.authorityId = OnlineUser.USER;
        AlbumDao.insertAlbum(album, app);

        // the album's import button, the gallery's Clips folder, the clip ticked, Import
        AlbumDataListActivity grid = albumGrid(album.id);
        tap(grid.findViewById(R.id.albumdatalist_import_video_btn));
        VideosActivity folders = Robolectric.buildActivity(VideosActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        tapFirst(folders.findViewById(R.id.video_listview));
        ImportVideosGridActivity pick = Robolectric.buildActivity(ImportVideosGridActivity.class,
                shadowOf(folders).getNextStartedActivity()).setup().get();
        tapFirst(pick.gridView);
        tap(pick.findViewById(R.id.common_title_right_rl));
        List<AlbumData>[] hidden = new List[1];
        OnlineUser.until(() -> (hidden[0] = AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "4")).size() == 1);
        File dat = new File(FileUtils.resolvePath(hidden[0].get(0).ownerName));
        assertTrue(dat.exists());
        // its thumbnail where the viewer (PhotoPagerAdapter) and the deleters look for it
        assertTrue(new File(dat.getPath().replace("hidden", "hidden/thumbnails")).exists());

        // Edit, the clip ticked, Move > to a visible album > the Clips folder
        grid = albumGrid(album.id);
        tap(grid.findViewById(R.id.common_title_right_tv_rl));
        tapFirst(grid.gridView);
        tap(grid.findViewById(R.id.selectphoto_move_btn));
        grid.moveDialog.listView.performItemClick(null, 1, 1);
        VideosActivity out = Robolectric.buildActivity(VideosActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        tapFirst(out.findViewById(R.id.video_listview));
        OnlineUser.until(() -> !out.moving);

        assertEquals(1, out.movePathList.size());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(out.movePathList.get(0)).toPath()));
        assertFalse(dat.exists());
        assertEquals(0, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "4").size());
    }

    /** the album screen as AlbumsActivity1 opens it */
    private static AlbumDataListActivity albumGrid(int albumId) {
        Bundle extras = new Bundle();
        extras.putString("albumId", String.valueOf(albumId));
        extras.putString("albumName", "Clips");
        extras.putString("entryType", "4");
        return Robolectric.buildActivity(AlbumDataListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumDataListActivity.class).putExtras(extras)).setup().get();
    }

    /** a tap, a while after the last one (ClickDebounce drops a second tap within half a second) */
    private static void tap(View v) {
        SystemClock.sleep(1000);
        v.performClick();
    }

    /** a tap on a list's first row */
    private static void tapFirst(AdapterView<?> list) {
        SystemClock.sleep(1000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void photoLimitRefusesAnImportThatWouldReachFiveHundred() {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.signIn();
        DatabaseHelper.getInstanceForContext(context).getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL"
                + " SELECT i + 1 FROM n WHERE i < 495) INSERT INTO albumdata (aId, albumType, imageUrl) SELECT 1, 1, 'p' || i FROM n");
        // canAddImage refuses once the rows plus the import would be 500 or more
        String user = String.valueOf(OnlineUser.USER);
        assertTrue(AlbumDataTableOperation.canAddImage(context, user, 4));
        assertFalse(AlbumDataTableOperation.canAddImage(context, user, 5));
    }

    @Test
    public void aSlideStillQueuedWhenTheSlideshowClosesIsDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OnlineUser.signIn();
        ArrayList<AlbumData> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File shot = new File(app.getFilesDir(), "shot" + i + ".jpg");
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
            AlbumData photo = new AlbumData();
            photo.title = shot.getPath() + ".dat";
            new LocalCrypto().encryptFileToPath(shot.getPath(), photo.title, OnlineUser.USER);
            photos.add(photo);
        }
        ActivityController<PhotoSwitcher> show = Robolectric.buildActivity(PhotoSwitcher.class, new Intent(app, PhotoSwitcher.class)
                .putExtra("entryType", "1").putParcelableArrayListExtra("albumList", photos)).setup();
        PhotoSwitcher slides = show.get();
        OnlineUser.until(() -> slides.bitmapCache.size() == 1); // the first photo shown
        for (int i = 0; i < 500 && !slides.handler.hasMessages(6); i++) {
            Thread.sleep(20); // the next tick (3 s) queues the second photo
        }
        assertTrue(slides.handler.hasMessages(6));

        show.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // the queued slide must not reach the released cache
    }

    @Test
    public void aLoopingSlideshowOfAnEmptyAlbumCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String shuffle : new String[] {"false", "true"}) {
            OnlineUser.signIn();
            PreferenceStore.putString2("slideshowsettings_repeat", "true", app); // the slide show settings: Repeat ticked
            PreferenceStore.putString2("slideshowsettings_shuffle", shuffle, app);
            PhotoSwitcher slides = Robolectric.buildActivity(PhotoSwitcher.class, new Intent(app, PhotoSwitcher.class)
                    .putExtra("entryType", "1").putParcelableArrayListExtra("albumList", new ArrayList<AlbumData>())).setup().get();
            OnlineUser.until(slides::isFinishing); // the first tick finds nothing to show
        }
    }

    @Test
    public void thePhotoViewerClosedDuringItsSlideshowPostsNoMoreSlides() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OnlineUser.signIn();
        UserSession.screenWidth = 320; // as WelcomeActivity measures it at the start (the viewer's thumbnails are sized from it)
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceStore.putString2("slideshowsettings_duration", "1", app); // a slide a second
        for (int i = 0; i < 2; i++) { // two photos in the vault album 7
            File shot = new File(app.getFilesDir(), "shot" + i + ".jpg");
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
            AlbumData photo = new AlbumData();
            photo.title = StoragePaths.HIDDEN_IMAGE_DIR + "shot" + i + ".dat";
            new LocalCrypto().encryptFileToPath(shot.getPath(), photo.title, OnlineUser.USER);
            photo.photoCount = 7;
            photo.coverHeight = 1;
            AlbumDataTableOperation.insertAlbumData(photo, app);
        }
        ActivityController<SinglePhotoActivity1> viewer = Robolectric.buildActivity(SinglePhotoActivity1.class,
                new Intent(app, SinglePhotoActivity1.class).putExtra("entryType", "1").putExtra("albumId", "7")).setup();
        SinglePhotoActivity1 photos = viewer.get();
        photos.findViewById(R.id.play_btn).performClick();
        OnlineUser.until(() -> photos.bitmapCache.size() == 1); // the first photo shown

        viewer.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500); // past the next tick
        assertFalse(photos.handler.hasMessages(6));
    }
}
