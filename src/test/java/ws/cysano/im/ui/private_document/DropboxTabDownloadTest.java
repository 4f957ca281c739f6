package ws.cysano.im.ui.private_document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.dropbox.transfer.DropboxHelper;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import app.util.doc.PrivateDocScanner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;

/**
 * From the Dropbox tab of the private documents (account linked, Dropbox stand-in), a file in
 * a Dropbox folder is downloaded into "My Document", stored encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTabDownloadTest {

    @After
    public void unsetDropbox() {
        System.clearProperty("dropbox.standin.root");
    }

    private static int indexOf(List<PrivateDocData> rows, String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(rows.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void fileInADropboxFolderIsDownloadedIntoMyDocument() throws Exception {
        OnlineUser.signIn();
        Context context = RuntimeEnvironment.getApplication();
        File dropbox = new File(context.getFilesDir(), "dropbox");
        new File(dropbox, "Docs").mkdirs();
        Files.write(new File(dropbox, "Docs/lease.txt").toPath(),
                "Lease agreement, flat 3B".getBytes(StandardCharsets.UTF_8));
        System.setProperty("dropbox.standin.root", dropbox.getAbsolutePath());
        DropboxAPI<AndroidAuthSession> api = DropboxHelper.createApi(context); // the account linked (sign-in screen)
        DropboxHelper.startAuth(context, api, OnlineUser.USER);
        Robolectric.buildActivity(AuthActivity.class, shadowOf((Application) context).getNextStartedActivity()).setup();
        assertTrue(DropboxHelper.finishAuth(context, api));

        PrivateDocumentActivity docs = Robolectric.buildActivity(PrivateDocumentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(docs.dropboxTab.performClick());
        OnlineUser.until(() -> indexOf(docs.dropboxFiles, "Docs") >= 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        docs.listView.performItemClick(null, indexOf(docs.dropboxFiles, "Docs"), 0);
        OnlineUser.until(() -> indexOf(docs.dropboxFiles, "lease.txt") >= 0);

        docs.onItemLongClick(docs.listView, null, indexOf(docs.dropboxFiles, "lease.txt"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // download
        Intent progress = shadowOf(docs).getNextStartedActivity();
        assertEquals(DownloadUploadInfoActivity.class.getName(), progress.getComponent().getClassName());

        String myDocs = PrivateDocumentActivity.rootPath + "/My Document";
        OnlineUser.until(() -> new PrivateDocScanner(docs, myDocs).listDocuments().size() == 1);
        ArrayList<PrivateDocData> saved = new PrivateDocScanner(docs, myDocs).listDocuments();
        assertEquals("lease.txt", saved.get(0).name);
        byte[] stored = Files.readAllBytes(new File(saved.get(0).remark).toPath());
        assertTrue(!new String(stored, StandardCharsets.ISO_8859_1).contains("Lease"));
    }
}
