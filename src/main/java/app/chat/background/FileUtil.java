package app.chat.background;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File steps of the downloaders and of message forwarding: copies, and the file of a name inside a
 * folder.
 */
public class FileUtil {

    /** copies src to dst, making dst's folder; false when the copy fails */
    public static boolean copyFile(String src, String dst) {
        try {
            FileUtils.copyFile(new File(src), new File(dst));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** the file fileName in dir, making the folder and an empty file when they are missing */
    public File getFileInDir(String dir, String fileName) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("can't make " + dir);
        }
        File file = new File(folder, fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }
}
