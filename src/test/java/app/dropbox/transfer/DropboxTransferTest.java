package app.dropbox.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.ui.OnlineUser;

/** J47: without the Dropbox sign-in nothing is listed (DropboxTabDownloadTest: the signed-in download from the screen). */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest {

    @Test
    public void unlinkedAccountListsNothing() throws Exception {
        Context context = OnlineUser.signIn().getAppContext();
        File dropbox = new File(context.getFilesDir(), "dropbox");
        System.setProperty("dropbox.standin.root", dropbox.getAbsolutePath());
        new File(dropbox, "Docs").mkdirs();
        Files.write(new File(dropbox, "Docs/lease.txt").toPath(), "Lease".getBytes(StandardCharsets.UTF_8));
        assertFalse(DropboxHelper.isLinked(context, OnlineUser.USER));
        assertNull(new FolderInfoTask(null, DropboxHelper.createApi(context)).doInBackground("/Docs"));
        System.clearProperty("dropbox.standin.root");
    }
}
