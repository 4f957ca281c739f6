package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipDirectoryThenUnzipGivesTheSameFiles() throws Exception {
        File src = tmp.newFolder("logs");
        Files.write(new File(src, "a.txt").toPath(), "first".getBytes("UTF-8"));
        File sub = new File(src, "db");
        sub.mkdirs();
        Files.write(new File(sub, "kexin.db").toPath(), new byte[] {1, 2, 3});
        File zip = new File(tmp.getRoot(), "feedback.zip");

        ZipUtil.zipDirectory(src.getPath(), zip);
        File out = tmp.newFolder("out");
        ZipUtil.unzip(zip, out.getPath());

        assertEquals("first", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
        assertEquals(3, new File(out, "db/kexin.db").length());
    }

    @Test
    public void emptySourceLeavesNoArchive() throws Exception {
        File zip = tmp.newFile("old.zip");
        ZipUtil.zipDirectory(tmp.newFolder("empty").getPath(), zip);
        assertFalse(zip.exists());
    }

    @Test
    public void entryOutsideTheTargetIsRefused() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("../out2/escaped.txt"));
            z.write(1);
            z.closeEntry();
        }
        File out = tmp.newFolder("out");
        try {
            ZipUtil.unzip(zip, out.getPath());
            fail("zip entry outside the target was written");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("outside"));
        }
        assertFalse(new File(tmp.getRoot(), "out2/escaped.txt").exists());
    }
}
