package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.config2.StoragePaths;
import app.util.doc.PrivateDocFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity;

/**
 * From the chat: the document tab picks a vault document (PrivateDocSelectFileActivity)
 * and the note tab a note (NoteActivity); each comes back to the chat as its message (61, 60).
 */
@RunWith(RobolectricTestRunner.class)
public class AttachFromVaultTabsTest {

    @Test
    public void documentAndNoteTabsSendThePickedItems() throws Exception {
        OnlineUser.signIn();
        Context context = RuntimeEnvironment.getApplication();
        File source = File.createTempFile("plan", ".txt");
        Files.write(source.toPath(), "Floor plan notes".getBytes(StandardCharsets.UTF_8));
        File docs = new File(StoragePaths.rootPath + OnlineUser.USER, "My Document");
        docs.mkdirs();
        new File(StoragePaths.basePath + OnlineUser.USER, "temp").mkdirs();
        new PrivateDocFile(context, docs + "/3001.dat").saveLocal(source.getPath(), "plan.txt", OnlineUser.USER);
        NewNoteActivity writer = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        ((EditText) writer.findViewById(R.id.new_note_edit_text)).setText("Buy tiles");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        writer.findViewById(R.id.common_title_right_tv_rl).performClick();

        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", "7001").putExtra("groupType", 0);
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        chat.findViewById(R.id.chat_tab_document).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PrivateDocSelectFileActivity.class.getName(), pick.intent.getComponent().getClassName());
        PrivateDocSelectFileActivity picker = Robolectric.buildActivity(PrivateDocSelectFileActivity.class, pick.intent).setup().get();
        picker.listView.performItemClick(null, 0, 0); // "My Document"
        picker.listView.performItemClick(null, 0, 0); // plan.txt
        Shadows.shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        assertEquals(61, chat.messages.get(0).messageType);
        assertEquals(docs + "/3001.manifest", chat.messages.get(0).message);
        assertEquals(docs + "/3001.dat", chat.messages.get(0).subPath);

        chat.findViewById(R.id.chat_tab_note).performClick();
        pick = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(NoteActivity.class.getName(), pick.intent.getComponent().getClassName());
        NoteActivity notes = Robolectric.buildActivity(NoteActivity.class, pick.intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Shadows.shadowOf((ListView) notes.findViewById(R.id.note_listView)).performItemClick(0);
        Shadows.shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(notes).getResultIntent());
        assertEquals(60, chat.messages.get(1).messageType);
    }
}
