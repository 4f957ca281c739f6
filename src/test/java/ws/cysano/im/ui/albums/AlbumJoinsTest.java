package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.ui.dialog.MessageDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.OnlineUser;

/**
 * J44 beyond the import: the hidden album grid's edit button, moving a photo to another hidden
 * album, and moving it back out to the gallery, each through the screens the grid opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJoinsTest {

    private Application app;
    private AlbumInfo album;
    private String dat;
    private byte[] photo = new byte[70000];

    @Before
    public void oneHiddenPhoto() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        app.deleteDatabase("kexin.db");
        OnlineUser.signIn();
        album = album("Default Album", 1);
        new File(StoragePaths.HIDDEN_PHOTO_DIR).mkdirs();
        new Random(5).nextBytes(photo);
        File src = new File(StoragePaths.HIDDEN_PHOTO_DIR, "src.jpg");
        Files.write(src.toPath(), photo);
        dat = StoragePaths.HIDDEN_PHOTO_DIR + "1765846800000.dat";
        new LocalCrypto().encryptFileToPath(src.getPath(), dat, OnlineUser.USER);
        src.delete();
        AlbumData row = new AlbumData();
        row.photoCount = album.id;
        row.title = dat;
        row.coverHeight = 1;
        row.flag = OnlineUser.USER;
        AlbumDataTableOperation.insertAlbumData(row, app);
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    private AlbumInfo album(String name, int defaultFlag) {
        AlbumInfo a = new AlbumInfo();
        a.albumName = name;
        a.albumType = 1;
        a.authorityId = OnlineUser.USER;
        a.defaultFlag = defaultFlag;
        AlbumDao.insertAlbum(a, app);
        return a;
    }

    /** The album screen as AlbumsActivity1 opens it, switched to selection with the photo ticked. */
    private AlbumDataListActivity gridWithThePhotoSelected() {
        Intent open = new Intent(app, AlbumDataListActivity.class);
        Bundle extras = new Bundle();
        extras.putString("albumId", String.valueOf(album.id));
        extras.putString("albumName", "Default Album");
        extras.putString("entryType", "1");
        open.putExtras(extras);
        AlbumDataListActivity grid = Robolectric.buildActivity(AlbumDataListActivity.class, open).setup().get();
        SystemClock.sleep(1000);
        grid.findViewById(R.id.common_title_right_tv_rl).performClick();
        SystemClock.sleep(1000);
        grid.onItemClick(grid.gridView, grid.gridView.getAdapter().getView(0, null, grid.gridView), 0, 0);
        return grid;
    }

    private Intent moveMenu(AlbumDataListActivity grid, int choice) {
        SystemClock.sleep(1000);
        grid.findViewById(R.id.selectphoto_move_btn).performClick();
        grid.moveDialog.listView.performItemClick(null, choice, choice);
        return shadowOf(grid).getNextStartedActivity();
    }

    @Test
    public void editButtonTurnsTheGridToSelection() {
        AlbumDataListActivity grid = gridWithThePhotoSelected();
        assertEquals("selectPage", grid.pageState);
        assertEquals(View.VISIBLE, grid.selectBottomLayout.getVisibility());
        assertEquals(1, grid.selectedMap.size());
    }

    @Test
    public void moveToAnotherAlbumListsTheTargetAndMovesTheRow() throws Exception {
        AlbumInfo trips = album("Trips", 0);
        AlbumDataListActivity grid = gridWithThePhotoSelected();
        Intent choose = moveMenu(grid, 0);
        SelectAlbumActivity target = Robolectric.buildActivity(SelectAlbumActivity.class, choose).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the list of target albums is laid out, the source album left out
        assertEquals(1, target.listView.getChildCount());
        assertEquals("Trips", ((TextView) target.listView.getChildAt(0).findViewById(R.id.photo_list_item_name)).getText());
        target.onItemClick(target.listView, null, 0, 0);
        OnlineUser.until(() -> target.dialog == null); // the progress dialog, until the move is done
        ((MessageDialog) ShadowDialog.getLatestDialog()).singleButton.performClick();
        shadowOf(grid).receiveResult(choose, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());

        assertEquals(1, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(trips.id), "1").size());
        assertEquals(0, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "1").size());
        assertEquals(0, grid.albumDataList.size());
    }

    @Test
    public void unhideRestoresThePhotoAndHandsTheMovedRowsBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlbumDataListActivity grid = gridWithThePhotoSelected();
        Intent out = moveMenu(grid, 1);
        assertEquals(PhotosActivity.class.getName(), out.getComponent().getClassName());
        PhotosActivity gallery = Robolectric.buildActivity(PhotosActivity.class, out).setup().get();
        // no gallery folders here: the photos go to the app's DCIM folder, then "delete from vault"
        OnlineUser.until(() -> !gallery.movePathList.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        ((MessageDialog) ShadowDialog.getLatestDialog()).negativeButton.performClick();
        OnlineUser.until(gallery::isFinishing);

        ArrayList<String> restored = shadowOf(gallery).getResultIntent().getStringArrayListExtra("movePathList");
        assertArrayEquals(photo, Files.readAllBytes(new File(restored.get(0)).toPath()));
        assertFalse(new File(dat).exists());
        shadowOf(grid).receiveResult(out, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(0, grid.albumDataList.size());
        assertEquals(0, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "1").size());
    }
}
