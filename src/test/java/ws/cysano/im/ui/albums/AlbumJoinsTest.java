package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.config2.StoragePaths;
import app.product.AlbumInfo;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.ui.dialog.MessageDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.OnlineUser;

/** A hidden photo, ticked in its album's grid (Edit), moved to another hidden album through the album chooser. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJoinsTest {

    @Test
    public void aPhotoMovedToAnotherAlbumLeavesItsGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnlineUser.signIn();
        AlbumInfo album = album(app, "Default Album", 1);
        AlbumInfo trips = album(app, "Trips", 0);
        AlbumData row = new AlbumData();
        row.photoCount = album.id;
        row.title = StoragePaths.HIDDEN_PHOTO_DIR + "1765846800000.dat";
        Files.write(Paths.get(row.title), new byte[16]); // its kept file
        row.coverHeight = 1;
        row.flag = OnlineUser.USER;
        AlbumDataTableOperation.insertAlbumData(row, app);

        // the album screen as AlbumsActivity1 opens it: Edit, the photo ticked, Move > another album
        Bundle extras = new Bundle();
        extras.putString("albumId", String.valueOf(album.id));
        extras.putString("albumName", "Default Album");
        extras.putString("entryType", "1");
        AlbumDataListActivity grid = Robolectric.buildActivity(AlbumDataListActivity.class,
                new Intent(app, AlbumDataListActivity.class).putExtras(extras)).setup().get();
        SystemClock.sleep(1000); // each a tap of its own (ClickDebounce)
        grid.findViewById(R.id.common_title_right_tv_rl).performClick();
        SystemClock.sleep(1000);
        grid.gridView.performItemClick(grid.gridView.getAdapter().getView(0, null, grid.gridView), 0, 0);
        SystemClock.sleep(1000);
        grid.findViewById(R.id.selectphoto_move_btn).performClick();
        grid.moveDialog.listView.performItemClick(null, 0, 0);
        Intent choose = shadowOf(grid).getNextStartedActivity();
        SelectAlbumActivity target = Robolectric.buildActivity(SelectAlbumActivity.class, choose).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the target albums, the source album left out
        assertEquals(1, target.listView.getChildCount());
        assertEquals("Trips", ((TextView) target.listView.getChildAt(0).findViewById(R.id.photo_list_item_name)).getText());
        target.listView.performItemClick(target.listView.getChildAt(0), 0, 0);
        OnlineUser.until(() -> target.dialog == null); // the progress dialog, until the move is done
        ((MessageDialog) ShadowDialog.getLatestDialog()).singleButton.performClick();
        shadowOf(grid).receiveResult(choose, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());

        assertEquals(1, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(trips.id), "1").size());
        assertEquals(0, AlbumDataTableOperation.listAlbumsByTypeAndAId(app, String.valueOf(album.id), "1").size());
        assertEquals(0, grid.albumDataList.size());
    }

    private static AlbumInfo album(Application app, String name, int defaultFlag) {
        AlbumInfo a = new AlbumInfo();
        a.albumName = name;
        a.albumType = 1;
        a.authorityId = OnlineUser.USER;
        a.defaultFlag = defaultFlag;
        AlbumDao.insertAlbum(a, app);
        return a;
    }
}
