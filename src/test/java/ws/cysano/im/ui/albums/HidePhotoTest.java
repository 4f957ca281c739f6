package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.config2.StoragePaths;
import app.crypto2.KeyManager;
import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;
import app.session.UserSession;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.PreferenceStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ws.cysano.im.model.albums.AlbumData;

/**
 * J43/J44: the default photo album row, a photo hidden as ImportPhotosGridActivity does it (encrypted
 * to a .dat in the hidden folder plus an albumdata row), listed and unhidden back; the photo limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HidePhotoTest {

    private static final int USER = 7;
    private Context context;
    private File root;

    @Before
    public void signedInUser() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        UserSession.getOrCreate(context);
        PreferenceStore.putInt2("currentUserId", USER, context);
        root = new File(context.getFilesDir(), "vault");
        StoragePaths.applyRoot(root.getAbsolutePath() + File.separator);
        new File(StoragePaths.HIDDEN_PHOTO_DIR).mkdirs();
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    @Test
    public void hiddenPhotoIsEncryptedWithAnAlbumRowAndUnhidesBack() throws Exception {
        AlbumInfo album = new AlbumInfo();
        album.albumName = "Default Album";
        album.albumType = 1;
        album.authorityId = USER;
        album.defaultFlag = 1;
        AlbumDao.insertAlbum(album, context);
        assertEquals(album.id, AlbumDao.getDefaultAlbumId(String.valueOf(USER), 1, context));

        // Three 64 KiB blocks, the last one partial and not a whole number of AES blocks.
        byte[] photo = new byte[150005];
        new Random(3).nextBytes(photo);
        File src = new File(root, "IMG_0001.jpg");
        Files.write(src.toPath(), photo);
        String dat = StoragePaths.HIDDEN_PHOTO_DIR + "1765846800000.dat";

        LocalCrypto crypto = new LocalCrypto();
        assertTrue(crypto.encryptFileToPath(src.getPath(), dat, USER));
        byte[] stored = Files.readAllBytes(new File(dat).toPath());
        assertEquals(photo.length, stored.length);
        assertFalse(Arrays.equals(photo, stored));

        AlbumData row = new AlbumData();
        row.photoCount = album.id;
        row.title = dat;
        row.coverHeight = 1;
        row.flag = USER;
        assertTrue(AlbumDataTableOperation.insertAlbumData(row, context));

        ArrayList<AlbumData> listed = AlbumDataTableOperation.listAlbumsByTypeAndAId(context,
                String.valueOf(album.id), "1");
        assertEquals(1, listed.size());
        assertEquals(dat, listed.get(0).title);

        File unhidden = new File(root, "unhidden.jpg");
        assertTrue(crypto.decryptFile(listed.get(0).title, unhidden.getPath(), USER));
        assertArrayEquals(photo, Files.readAllBytes(unhidden.toPath()));
    }

    @Test
    public void photoLimitRefusesAnImportThatWouldReachFiveHundred() {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        for (int i = 0; i < 495; i++) {
            ContentValues v = new ContentValues();
            v.put("aId", 1);
            v.put("albumType", 1);
            v.put("imageUrl", "p" + i + ".dat");
            db.insert("albumdata", null, v);
        }
        // canAddImage refuses once the rows plus the import would be 500 or more
        assertTrue(AlbumDataTableOperation.canAddImage(context, String.valueOf(USER), 4));
        assertFalse(AlbumDataTableOperation.canAddImage(context, String.valueOf(USER), 5));
    }
}
