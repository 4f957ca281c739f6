package ws.cysano.im.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import app.crypto.CryptoManager;
import app.crypto.FileCrypto;
import app.record.RecordStore;
import app.util.FileUtils;
import app.util.doc.PrivateDocUtils;
import app.voicemail.audio.AudioRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.OnlineUser;

/** A memo recorded on the record screen is stored encrypted, listed, and its key opens it again. */
@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

    @Before
    public void signedInUserWithMicrophone() {
        OnlineUser.signIn();
        AudioRecorder.instance = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone gives a steady pattern, a buffer every few milliseconds
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x2a);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    @After
    public void close() {
        ShadowAudioRecord.clearSource();
    }

    private RecordData savedMemo(RecordListActivity screen) {
        for (RecordData r : screen.records) {
            if (!RecordStore.QUERY_TIME.equals(r.createTime)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void recordedMemoIsSavedEncryptedListedAndOpensWithItsKey() throws Exception {
        RecordListActivity screen = Robolectric.buildActivity(RecordListActivity.class).setup().get();

        screen.toggleRecording();
        assertTrue(screen.recording);
        Thread.sleep(300);
        screen.stopRecording();
        OnlineUser.until(() -> savedMemo(screen) != null);

        RecordData memo = savedMemo(screen);
        assertNotNull(memo);
        assertEquals(screen.getString(R.string.audio_new_record) + "1.wav", memo.name);
        File dat = new File(memo.filePath);
        assertTrue(dat.exists());
        assertFalse(new File(AudioRecorder.instance.getWavPath()).exists());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(dat)) {
            in.read(head);
        }
        assertFalse("RIFF".equals(new String(head, "US-ASCII")));

        // the key kept in the manifest decrypts the memo back to the recorded wav
        new FileCrypto(Base64.decode(memo.aesKey, Base64.NO_WRAP)).decryptFile(memo.filePath, memo.tempPath);
        try (FileInputStream in = new FileInputStream(memo.tempPath)) {
            in.read(head);
        }
        assertEquals("RIFF", new String(head, "US-ASCII"));
        // that key is the user's own, kept in the key store under the user's local key
        CryptoManager.aesKeyStore.clearKeys();
        assertEquals(memo.aesKey, Base64.encodeToString(new CryptoManager().getOwnAESKeyBytes(), Base64.NO_WRAP));

        int row = screen.records.indexOf(memo);
        View view = screen.recordAdapter.getView(row, null, screen.recordListView);
        assertEquals(screen.getString(R.string.audio_new_record) + "1",
                ((TextView) view.findViewById(R.id.record_item_name_textview)).getText().toString());
    }

    @Test
    public void aRenamedMemoCanTakeItsFormerNameAgain() throws Exception {
        RecordListActivity screen = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        screen.toggleRecording();
        Thread.sleep(300);
        screen.stopRecording();
        OnlineUser.until(() -> savedMemo(screen) != null);
        RecordData memo = savedMemo(screen);
        String firstName = PrivateDocUtils.removeExtension(memo.name);

        screen.recordListView.performItemClick(null, screen.records.indexOf(memo), 0);
        OnlineUser.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class, open).setup().get();

        assertTrue(detail.renameRecord("Meeting"));
        assertTrue(detail.renameRecord(firstName));
        screen.refreshRecordList();
        assertEquals(firstName + ".wav", savedMemo(screen).name);
    }

    @Test
    public void playingAMemoWhoseTempFolderWasClearedEndsAndShowsPlayAgain() throws Exception {
        RecordListActivity screen = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        screen.toggleRecording();
        Thread.sleep(300);
        screen.stopRecording();
        OnlineUser.until(() -> savedMemo(screen) != null);
        RecordData memo = savedMemo(screen);
        // the user's temp folder is gone (leaving the voicemail settings deletes it): no plain copy can be made there
        FileUtils.deleteDirectory(new File(memo.tempPath).getParent());

        screen.recordListView.performItemClick(null, screen.records.indexOf(memo), 0);
        OnlineUser.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(detail.findViewById(R.id.record_playstop).performClick());
        assertTrue(detail.playing);
        OnlineUser.until(() -> !detail.playing);
    }
}
