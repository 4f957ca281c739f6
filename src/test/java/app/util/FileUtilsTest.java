package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsFilesInTheFolderAndBelowWithTheSuffix() throws Exception {
        File dir = tmp.newFolder("docs");
        new File(dir, "a.manifest").createNewFile();
        new File(dir, "b.manifest").createNewFile();
        new File(dir, "b.dat").createNewFile();
        new File(dir, "folder.manifest").mkdir();
        File sub = new File(dir, "temp");
        sub.mkdir();
        new File(sub, "c.manifest").createNewFile();
        assertEquals(3, FileUtils.countFilesWithSuffix(dir, ".manifest"));
        assertEquals(0, FileUtils.countFilesWithSuffix(new File(dir, "missing"), ".manifest"));
    }

    @Test
    public void clearDirectoryKeepsTheFolderDeleteRecursiveRemovesIt() throws Exception {
        File dir = tmp.newFolder("temp");
        File sub = new File(dir, "x/y");
        sub.mkdirs();
        Files.write(new File(sub, "f").toPath(), new byte[] {1});
        FileUtils.clearDirectory(dir.getPath());
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        sub.mkdirs();
        assertTrue(FileUtils.deleteRecursive(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void moveFileMovesContentIntoNewFolders() throws Exception {
        File src = tmp.newFile("doc.dat");
        Files.write(src.toPath(), "content".getBytes("UTF-8"));
        File dst = new File(tmp.getRoot(), "My Document/sub/doc.dat");
        FileUtils.moveFile(src, dst);
        assertFalse(src.exists());
        assertEquals("content", new String(Files.readAllBytes(dst.toPath()), "UTF-8"));
    }

    @Test
    public void progressStepsAreStartedBlocksPerFile() throws Exception {
        File big = tmp.newFile("big");
        Files.write(big.toPath(), new byte[65537]);
        File exact = tmp.newFile("exact");
        Files.write(exact.toPath(), new byte[65536]);
        File empty = tmp.newFile("empty");
        assertEquals(2 + 1 + 1, FileUtils.calcTotalSize(
                Arrays.asList(big.getPath(), exact.getPath(), empty.getPath()), 65536));
    }

    @Test
    public void tempPathKeepsTheExtension() {
        assertEquals("/a/b_tmp.mp4", FileUtils.createTempPath("/a/b.mp4"));
        assertEquals("/a.b/c_tmp", FileUtils.createTempPath("/a.b/c"));
    }
}
