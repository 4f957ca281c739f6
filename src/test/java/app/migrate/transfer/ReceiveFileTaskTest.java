package app.migrate.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.config2.StoragePaths;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.AdActivity;

/** J63: the sibling app may start the migration screen; its archive is unpacked, folders and all, only when it arrived with the size it announced;
 * a failed extraction is not reported as done. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiveFileTaskTest {

    private static ReceiveFileTask task(Activity activity, long size, Intent intent) {
        return new ReceiveFileTask(activity, new ProgressBar(activity), new TextView(activity),
                new LinearLayout(activity), new RelativeLayout(activity), new Button(activity), size, intent);
    }

    /** An archive of the given entries (a name ending in "/" is a folder entry, as zip -r writes them). */
    private static Intent archive(Activity activity, String... names) throws Exception {
        File zip = new File(activity.getCacheDir(), "all.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                out.write("data".getBytes("UTF-8"));
            }
            out.closeEntry();
        }
        out.close();
        return new Intent().setData(Uri.fromFile(zip));
    }

    @Test
    public void aTruncatedArchiveIsNotUnpackedAndAWholeOneIsWithItsFolders() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Intent intent = archive(activity, "kexin.db", "files/", "files/note.txt");
        long size = new File(intent.getData().getPath()).length();
        File target = new File(activity.getFilesDir(), "extract");
        StoragePaths.extractPath = target.getPath();

        task(activity, size + 1, intent).copyFromUri();
        assertFalse(new File(target, "kexin.db").exists());

        task(activity, size, intent).copyFromUri();
        assertTrue(new File(target, "kexin.db").exists());
        assertTrue(new File(target, "files/note.txt").exists());
    }

    @Test
    public void aFailedExtractionIsReportedAsFailedOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setContentView(R.layout.migrate_third_step);
        Intent intent = archive(activity, "../outside.txt");
        StoragePaths.extractPath = new File(activity.getFilesDir(), "extract").getPath();
        ReceiveFileTask task = task(activity, new File(intent.getData().getPath()).length(), intent);

        task.copyFromUri();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.migrate_third_step_progress_failed), task.statusText.getText().toString());
    }

    @Test
    public void theSiblingAppMayStartTheMigrationScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ComponentName screen = new ComponentName(activity, AdActivity.class);
        assertTrue(activity.getPackageManager().getActivityInfo(screen, 0).exported);
    }
}
