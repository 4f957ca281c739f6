package ws.cysano.im.ui.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.config2.StoragePaths;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.NoteDao;
import app.telvivex.db.PreferenceStore;

import java.io.File;
import java.util.List;

import j.a.a.g.model.RecordInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J48: a note written in NewNoteActivity is stored encrypted and listed back; the free note limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NoteSaveListTest {

    private static final int USER = 7;
    private Context context;

    @Before
    public void signedInUser() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        UserSession.getOrCreate(context);
        PreferenceStore.putInt2("currentUserId", USER, context);
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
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

    private RecordInfo newNote(String text) {
        RecordInfo note = new RecordInfo();
        new NewNoteActivity().populateNote(text, "2026-12-16 01:00:00", note);
        return note;
    }

    @Test
    public void savedNoteIsListedWithItsTextAndStoredEncrypted() {
        String text = "Locker code 4471, the blue door at the back of the garage";
        assertTrue(NoteDao.insertNote(newNote(text), context));

        List<RecordInfo> notes = NoteDao.getNoteList2(context);
        assertEquals(1, notes.size());
        RecordInfo listed = notes.get(0);
        assertEquals(text, listed.detail);
        assertEquals(text.substring(0, 30) + "...", listed.content);
        assertEquals("2026-12-16 01:00:00", listed.title);
        assertEquals(text, NoteDao.getNote(listed.recordId, context).detail);

        Cursor c = DatabaseHelper.instance.getReadableDatabase().rawQuery("select content from note", null);
        assertTrue(c.moveToFirst());
        String stored = c.getString(0);
        c.close();
        assertNotEquals(text, stored);
        assertFalse(stored.contains("4471"));
    }

    @Test
    public void freeLimitStopsAtThirtyNotes() {
        for (int i = 0; i < 29; i++) {
            NoteDao.insertNote(newNote("note " + i), context);
        }
        assertTrue(NoteDao.canAddNote(context, USER));
        NoteDao.insertNote(newNote("note 29"), context);
        assertFalse(NoteDao.canAddNote(context, USER));
    }
}
