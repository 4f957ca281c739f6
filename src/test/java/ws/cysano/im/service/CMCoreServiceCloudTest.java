package ws.cysano.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.chat.db.ChatFileTask;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.session.UserSession;

/** J50: the backup engine's size accounting and its rule that a running restore blocks a backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CMCoreServiceCloudTest {

    private static final long MB = 1024L * 1024;

    private static BlockItem file(long size, int uploadStatus) {
        SyncEntry entry = new SyncEntry();
        entry.fileSize = size;
        entry.uploadStatus = uploadStatus;
        BlockItem item = new BlockItem();
        item.type = 1;
        item.message = entry;
        return item;
    }

    @Test
    public void uploadedItemsCountAsDoneAndALargePendingFileIsMarked() {
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        ChatFileTask sent = new ChatFileTask();
        sent.fileSize = MB;
        sent.status = 2;
        BlockItem message = new BlockItem();
        message.type = 10;
        message.task = sent;
        MessageBlockList list = new MessageBlockList();
        list.blockMap.put(0, file(3 * MB, 1));
        list.blockMap.put(1, file(12 * MB, 0));
        list.blockMap.put(2, message);

        CMCoreService service = new CMCoreService();
        assertEquals(16 * MB, service.computeUploadSize(list));
        assertEquals(4 * MB, service.dealtSize);
        assertEquals(1, UserSession.getInstance().largeFileIndex);
    }

    @Test
    public void noBackupStartsWhileARestoreRuns() {
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        CMCoreService service = new CMCoreService();
        service.restoreState = 4;
        assertFalse(service.startBackup(1));
        assertEquals(0, service.backupState);
    }
}
