package app.dropbox.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;

import app.config2.StoragePaths;
import app.telvivex.db.TransferLogDao;
import app.util.doc.PrivateDocScanner;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.model.private_doc.PrivateDocData;

/**
 * J46/J47: after the Dropbox sign-in, a Dropbox folder listed as document rows, and a document retrieved into the
 * private documents ("My Document", encrypted, with its transfer log row done), on the Dropbox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest {

    private static final String TEXT = "Lease agreement, flat 3B, signed 2026-11-02";
    private Context context;
    private File root;

    @Before
    public void signedInUserWithDropboxFolder() throws Exception {
        context = OnlineUser.signInAfresh().getAppContext();

        File dropbox = new File(context.getFilesDir(), "dropbox");
        System.setProperty("dropbox.standin.root", dropbox.getAbsolutePath());
        new File(dropbox, "Docs").mkdirs();
        Files.write(new File(dropbox, "Docs/lease.txt").toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void close() {
        System.clearProperty("dropbox.standin.root");
    }

    @Test
    public void unlinkedAccountListsNothing() {
        assertFalse(DropboxHelper.isLinked(context, OnlineUser.USER));
        assertNull(new FolderInfoTask(null, DropboxHelper.createApi(context)).doInBackground("/Docs"));
    }

    @Test
    public void documentIsRetrievedIntoMyDocumentEncrypted() throws Exception {
        // the sign-in the screens start, its screen, then the resume that finishes it
        DropboxAPI<AndroidAuthSession> api = DropboxHelper.createApi(context);
        DropboxHelper.startAuth(context, api, OnlineUser.USER);
        Robolectric.buildActivity(AuthActivity.class, shadowOf((Application) context).getNextStartedActivity()).setup();
        assertTrue(DropboxHelper.finishAuth(context, api));
        assertTrue(DropboxHelper.isLinked(context, OnlineUser.USER));

        DropboxAPI.Entry folder = new FolderInfoTask(null, api).doInBackground("/Docs");
        assertNotNull(folder);
        List<PrivateDocData> rows = new ArrayList<PrivateDocData>();
        DropboxHelper.convertEntry(folder, rows);
        assertEquals(1, rows.size());
        PrivateDocData doc = rows.get(0);
        assertEquals("lease.txt", doc.name);
        assertEquals("/Docs/lease.txt", doc.remark);
        assertFalse("folder".equalsIgnoreCase(doc.mimeType));

        String tmpDir = StoragePaths.basePath + OnlineUser.USER + "/temp/1765846800000";
        int logId = PrivateDocUtils.insertDocument(doc.remark, tmpDir, true, doc.docId, doc.fileKey, "0");
        DownloadTask task = new DownloadTask(api, doc.remark, doc.fileKey, logId, doc.docId, tmpDir, null);
        task.setContext(context);
        assertTrue(task.doInBackground());
        task.onPostExecute(true);

        String myDocs = StoragePaths.basePath + OnlineUser.USER + "/My Document/";
        ArrayList<PrivateDocData> saved = new PrivateDocScanner(context, myDocs).listDocuments();
        assertEquals(1, saved.size());
        assertEquals("lease.txt", saved.get(0).name);
        File[] dats = new File(myDocs).listFiles((d, n) -> n.endsWith(".dat"));
        assertEquals(1, dats.length);
        assertFalse(new String(Files.readAllBytes(dats[0].toPath()), StandardCharsets.ISO_8859_1).contains("Lease"));
        assertEquals(1, TransferLogDao.findById(logId, context).state);
    }
}
