/*
 * Static helpers for download files, plus a size counter shared by reads and appends.
 */
package app.download;

import app.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {
    /**
     * Set to the size read by getFileSize and raised by each successful append, whatever file
     * either call used.
     */
    public static int lastKnownSize;

    public static boolean deleteFile(String filename) {
        if (TextUtil.isEmpty(filename)) {
            return false;
        }
        File file = new File(filename);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * A missing file gives 0 and leaves lastKnownSize unchanged.
     */
    public static int getFileSize(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            lastKnownSize = (int) file.length();
            return lastKnownSize;
        }
        return 0;
    }

    /**
     * Creates missing parent folders and opens the file in append mode, so chunks are added in
     * arrival order. Returns false on a null name or any I/O error.
     */
    public static boolean appendToFile(byte[] data, String filename) {
        if (filename == null) {
            return false;
        }
        try {
            new File(filename).getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(filename, true);
            fileOutputStream.write(data);
            fileOutputStream.flush();
            lastKnownSize += data.length;
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
