package app.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.ui.KexinApp;

/** The storage layout KexinApp.initAppRoot lays out, and the rules its users rely on. */
@RunWith(RobolectricTestRunner.class)
public class StoragePathsTest {

    private Context context;
    private String appFolder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = context;
        appFolder = context.getExternalFilesDir("burnerline").getAbsolutePath();
        KexinApp.cacheRootDir = appFolder;
        StoragePaths.setupInternalRoot(true);
    }

    @Test
    public void rootIsTheBurnerlineFolder() {
        assertEquals(appFolder + File.separator, StoragePaths.appRoot);
        // Old storage: the shared root gets its own "burnerline" folder.
        KexinApp.cacheRootDir = "/storage/emulated/0";
        StoragePaths.setupExternalRoot(false);
        assertEquals("/storage/emulated/0/burnerline/", StoragePaths.basePath);
    }

    @Test
    public void oneFolderUnderSeveralNamesIsOnePath() {
        // keys.txt is written under one name and uploaded or read back under the others.
        assertEquals(StoragePaths.keysDirPath, StoragePaths.cloudKeyDirPath);
        assertEquals(StoragePaths.keysDir, StoragePaths.keyDirPath);
        // Hidden photos and their thumbnails, as import and restore name them.
        assertEquals(StoragePaths.HIDDEN_PHOTO_DIR, StoragePaths.photoDir);
        assertEquals(StoragePaths.THUMBNAIL_DIR, StoragePaths.thumbDir);
        assertEquals(StoragePaths.videoDir, StoragePaths.DIR_APP);
        // A sent chat file is found under the name the message converter uses.
        assertEquals(StoragePaths.sentDirPrefix, StoragePaths.FILE_MSG_DIR);
    }

    @Test
    public void databasesAreWhereTheHelpersOpenThem() {
        assertEquals(context.getDatabasePath("kexin.db").getPath(),
                new File(StoragePaths.databaseDir + "kexin.db").getPath());
    }

    @Test
    public void cloudAndBackupFoldersMirrorTheRoot() {
        // the vault's photos are backed up from the root and staged in the transfer folder (PictureCloudSync)
        assertEquals(StoragePaths.HIDDEN_PHOTO_DIR, StoragePaths.datDirPath);
        String stagedThumbs = StoragePaths.thumbDirPath.replace(StoragePaths.cloudRoot, StoragePaths.localRoot);
        assertEquals(StoragePaths.backupRoot + "images/hidden/thumbnails/".replace("/", File.separator), stagedThumbs);
        String stagedAvatars = StoragePaths.avatarDir.replace(StoragePaths.cloudRoot, StoragePaths.backupRoot);
        assertTrue(stagedAvatars.startsWith(StoragePaths.backupRoot));
        assertNotEquals(StoragePaths.avatarDir, stagedAvatars);
    }

    @Test
    public void storedPathsAreRelativeToTheRoot() {
        String file = StoragePaths.FILE_DIR + "a.dat";
        String relative = file.replaceFirst(StoragePaths.sdcardRootPattern, "");
        assertFalse(relative.startsWith(File.separator));
        assertEquals(file, StoragePaths.chatCacheDirPrefix + relative);
    }

    @Test
    public void foldersThatAreWipedHoldNothingElse() {
        // WelcomeActivity resets the temp root after the document root: the documents stay.
        assertNotEquals(StoragePaths.documentRootDir, StoragePaths.tempRootDir);
        // LargeFileCrypto deletes the parent of its work and chunk folders.
        assertNotEquals(StoragePaths.appRoot, new File(StoragePaths.workDir).getParent() + File.separator);
        assertNotEquals(StoragePaths.appRoot, new File(StoragePaths.chunkDir).getParent() + File.separator);
    }

    @Test
    public void vaultRootIsInThePrivateFilesFolder() {
        StoragePaths.setupVaultRoot();
        assertTrue(StoragePaths.appRoot.startsWith(context.getFilesDir().getAbsolutePath() + File.separator));
        assertTrue(StoragePaths.logDir.startsWith(StoragePaths.appRoot));
    }
}
