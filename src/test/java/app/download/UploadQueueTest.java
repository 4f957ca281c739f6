package app.download;

import static org.junit.Assert.assertEquals;

import app.chat.message.click.UploadTaskDispatcher;
import app.session.UserSession;
import app.telvivex.db.TransferTaskDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;

/**
 * The upload queue keeps each chat file's task under its message row and the account: queued
 * tasks are stored for the account (found again after a restart), and a cancelled one leaves
 * the queue and the store alone, the others staying.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    @Test
    public void cancellingOneUploadLeavesTheOthersQueuedAndStored() {
        UserSession session = OnlineUser.signIn();
        session.hasVerifiedNumber = false; // not logged in to the server yet: the queue only keeps the tasks
        int account = session.getCurrentUserId();
        UploadManager manager = new UploadManager();
        UploadTaskDispatcher dispatcher = new UploadTaskDispatcher();
        UploadTask[] voices = new UploadTask[3];
        for (int i = 0; i < voices.length; i++) {
            ChatGroupMessage voice = new ChatGroupMessage();
            voice.id = 11 + i;
            voice.jucoreMsgId = 900 + i;
            voice.messageType = 18;
            voice.lockTime = "0";
            voices[i] = dispatcher.addFileUploadTask(voice, 0, 4242L, 0, 4242L, account); // a recorded voice file
            manager.startTask(voices[i]);
        }
        assertEquals(3, TransferTaskDao.getUploadTasks(account).size());

        manager.cancelTask(voices[2]);
        assertEquals(2, manager.tasks.size());
        assertEquals(11L, manager.tasks.get(0).messageId);
        assertEquals(12L, manager.tasks.get(1).messageId);
        assertEquals(2, TransferTaskDao.getUploadTasks(account).size());
    }
}
