package app.backup.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.db.helper.BackupContentTable;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.session.UserSession;

/**
 * J50: what a module lists for a backup is what the upload pool and a later restore read back
 * from BCL.db: pending until uploaded, then pending for download once the list is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackupContentListTest {

    private Context context;

    @Before
    public void emptyList() {
        context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        BackupContentTable.helper = null;
        context.deleteDatabase("BCL.db");
    }

    @After
    public void close() {
        BackupContentTable.helper = null;
    }

    @Test
    public void aListedFileIsUploadedOnceAndRestoredAfterTheListIsSent() {
        SyncEntry note = new SyncEntry();
        note.relativePath = "notes/12.dat";
        note.remotePath = "note/12.dat";
        note.fileSize = 2048;
        note.type = 9;
        note.workType = 5;
        BackupContentDao.insert(context, note);

        MessageBlockList pending = new MessageBlockList();
        pending.loadDefault(context, 5);
        assertEquals(1, pending.getCount());
        SyncEntry read = pending.getBlock(0).message;
        assertEquals("notes/12.dat", read.relativePath);
        assertEquals("note/12.dat", read.remotePath);
        assertEquals(2048, read.fileSize);
        assertEquals(9, read.type);

        // what UploadThread stores after the upload
        read.uploadStatus = 1;
        BackupContentDao.updateOrInsert(context, read, read.id);
        MessageBlockList after = new MessageBlockList();
        after.loadDefault(context, 5);
        assertEquals(0, after.getCount());

        // before BCL.db goes up, every entry is marked for download again
        BackupContentDao.resetFlags(context);
        ArrayList<SyncEntry> toRestore = BackupContentDao.listUnprocessed(context);
        assertEquals(1, toRestore.size());
        assertEquals("note/12.dat", toRestore.get(0).remotePath);
    }
}
