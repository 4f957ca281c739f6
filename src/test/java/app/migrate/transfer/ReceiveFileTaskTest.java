package app.migrate.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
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
import ws.cysano.im.ui.login_registe.AdActivity;

/** J63: the sibling app may start the migration screen; its archive is unpacked only when it arrived with the size it announced. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiveFileTaskTest {

    private static ReceiveFileTask task(Activity activity, long size, Intent intent) {
        return new ReceiveFileTask(activity, new ProgressBar(activity), new TextView(activity),
                new LinearLayout(activity), new RelativeLayout(activity), new Button(activity), size, intent);
    }

    @Test
    public void aTruncatedArchiveIsNotUnpacked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        File zip = new File(activity.getCacheDir(), "all.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("kexin.db"));
        out.write("data".getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        File target = new File(activity.getFilesDir(), "extract");
        StoragePaths.extractPath = target.getPath();
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(zip));

        task(activity, zip.length() + 1, intent).copyFromUri();
        assertFalse(new File(target, "kexin.db").exists());

        task(activity, zip.length(), intent).copyFromUri();
        assertTrue(new File(target, "kexin.db").exists());
    }

    @Test
    public void theSiblingAppMayStartTheMigrationScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ComponentName screen = new ComponentName(activity, AdActivity.class);
        assertTrue(activity.getPackageManager().getActivityInfo(screen, 0).exported);
    }
}
