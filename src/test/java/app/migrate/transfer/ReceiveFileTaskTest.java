package app.migrate.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.StoragePaths;
import app.telvivex.db.PreferenceStore;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

/** The sibling app starts the migration screen (AdActivity) with its archive: unpacked, folders and all, only when
 * it arrived with the size announced; "enter" then opens the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveFileTaskTest {

    /** the sibling's archive handed to the migration screen, announced with its size plus extra; the screen once done */
    private static AdActivity receive(long extra, int status) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "all.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"moved.db", "files/", "files/note.txt", "files/\u65e5\u8bb0.txt"}) {
                out.putNextEntry(new ZipEntry(name)); // a folder entry as zip -r writes it
                out.write(name.endsWith("/") ? new byte[0] : "data".getBytes("UTF-8"));
            }
        }
        Intent start = new Intent(app, AdActivity.class).setData(Uri.fromFile(zip))
                .putExtra("zipFileSize", zip.length() + extra).putExtra(PreferenceStore.dataMigrateCaller, "ws.cysano.exim");
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, start).setup().get();
        TextView progress = screen.findViewById(R.id.migrate_third_step_progress_textview);
        OnlineUser.until(() -> screen.getString(status).contentEquals(progress.getText()));
        return screen;
    }

    @Test
    public void aWholeArchiveIsUnpackedWithItsFoldersAndEnterOpensWelcome() throws Exception {
        AdActivity screen = receive(0, R.string.migrate_third_step_progress_done);
        assertTrue(new File(StoragePaths.extractPath, "files/note.txt").exists());
        assertTrue(new File(StoragePaths.extractPath, "files/\u65e5\u8bb0.txt").exists()); // a Chinese name kept as it is
        screen.findViewById(R.id.migrate_third_step_enter_invisible_button).performClick();
        assertEquals(WelcomeActivity.class.getName(), StartPath.idleUntilStarted(screen).getComponent().getClassName());
    }

    @Test
    public void aTruncatedArchiveIsNotUnpacked() throws Exception {
        receive(1, R.string.migrate_third_step_progress_failed);
        assertFalse(new File(StoragePaths.extractPath, "moved.db").exists());
    }
}
