package ws.cysano.im.ui.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.telvivex.db.NoteDao;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.group.GroupDeleteAcitivity;

/** A note written in the editor, opened again from the note list, edited, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditDeleteTest {

    private static void tap(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noteIsWrittenEditedFromTheListAndDeleted() throws InterruptedException {
        OnlineUser.signInAfresh();
        NewNoteActivity writer = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        ((EditText) writer.findViewById(R.id.new_note_edit_text)).setText("Gate code 4471");
        Thread.sleep(10500); // the 10 s auto-save comes while the UI thread is busy: it saves in turn there, not beside it
        assertTrue(NoteDao.getNoteList2(RuntimeEnvironment.getApplication()).isEmpty());
        tap(writer, R.id.common_title_right_tv_rl); // done
        assertEquals(1, NoteDao.getNoteList2(RuntimeEnvironment.getApplication()).size());

        NoteActivity list = Robolectric.buildActivity(NoteActivity.class).setup().get();
        ListView notes = list.findViewById(R.id.note_listView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(notes).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), open.getComponent().getClassName());

        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, open).setup().get();
        EditText text = editor.findViewById(R.id.new_note_edit_text);
        assertEquals("Gate code 4471", text.getText().toString());
        text.setText("Gate code 9902, changed on Monday");
        tap(editor, R.id.common_title_right_tv_rl);
        int id = open.getIntExtra("noteID", -1);
        assertEquals("Gate code 9902, changed on Monday", NoteDao.getNote(id, RuntimeEnvironment.getApplication()).detail);
        assertEquals(1, NoteDao.getNoteList2(RuntimeEnvironment.getApplication()).size());

        assertEquals(View.VISIBLE, editor.deleteButton.getVisibility());
        tap(editor, R.id.new_note_bottom_delete);
        Intent confirm = shadowOf(editor).getNextStartedActivity();
        assertEquals(GroupDeleteAcitivity.class.getName(), confirm.getComponent().getClassName());
        GroupDeleteAcitivity dialog = Robolectric.buildActivity(GroupDeleteAcitivity.class, confirm).setup().get();
        shadowOf(dialog.dialog.listView).performItemClick(0); // "Delete"
        assertTrue(dialog.isFinishing());
        shadowOf(editor).receiveResult(confirm, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        assertTrue(editor.isFinishing());
        assertTrue(NoteDao.getNoteList2(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void aNoteEditedThenPagedAwayAndBackShowsItsNewText() throws InterruptedException {
        OnlineUser.signInAfresh();
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        EditText text = editor.findViewById(R.id.new_note_edit_text);
        text.setText("Dentist on Tuesday");
        tap(editor, R.id.common_title_right_tv_rl); // done
        Thread.sleep(1100); // the next note's save time is a later second, so it lists first
        tap(editor, R.id.common_title_right_question_rl); // add
        text.setText("Milk and eggs");
        tap(editor, R.id.common_title_right_tv_rl);

        tap(editor, R.id.new_note_bottom_next);
        assertEquals("Dentist on Tuesday", text.getText().toString());
        text.setText("Dentist moved to Wednesday");
        tap(editor, R.id.common_title_right_tv_rl);
        tap(editor, R.id.new_note_bottom_pre);
        assertEquals("Milk and eggs", text.getText().toString());
        tap(editor, R.id.new_note_bottom_next);
        assertEquals("Dentist moved to Wednesday", text.getText().toString());
    }
}
