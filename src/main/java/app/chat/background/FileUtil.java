package app.chat.background;

import app.config2.StoragePaths;
import app.util.FileUtils;
import app.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File steps of the downloaders and of message forwarding: copies, and the file of a name inside a
 * folder. Also the sticker pack: the eight zips Aa1-1.bin to Aa1-8.bin in
 * StoragePaths.stickerDirectory (a download in progress is the name + ".tmp"), unzipped into the
 * same folder.
 */
public class FileUtil {

    public static final int STICKER_ZIP_COUNT = 8;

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

    /** the zip i (1 to 8) of the sticker pack */
    public static File stickerZip(int i) {
        return new File(StoragePaths.stickerDirectory + "Aa1-" + i + ".bin");
    }

    /** how many of the eight sticker zips are downloaded */
    public static int countStickerFiles() {
        int count = 0;
        for (int i = 1; i <= STICKER_ZIP_COUNT; i++) {
            if (stickerZip(i).exists()) {
                count++;
            }
        }
        return count;
    }

    /** how many sticker zips are still being downloaded (their .tmp file exists) */
    public static int countTempStickerFiles() {
        int count = 0;
        for (int i = 1; i <= STICKER_ZIP_COUNT; i++) {
            if (new File(stickerZip(i).getPath() + ".tmp").exists()) {
                count++;
            }
        }
        return count;
    }

    /** the names of the stickers in zip i, in zip order; empty when the zip is missing or unreadable */
    public static List<String> stickerNames(int i) {
        List<String> names = new ArrayList<String>();
        File zip = stickerZip(i);
        if (!zip.exists()) {
            return names;
        }
        try {
            ZipFile zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names;
    }

    /** true when all eight zips are downloaded and every sticker in them is unzipped */
    public static boolean isPackComplete() {
        if (countStickerFiles() != STICKER_ZIP_COUNT) {
            return false;
        }
        for (int i = 1; i <= STICKER_ZIP_COUNT; i++) {
            List<String> names = stickerNames(i);
            if (names.isEmpty()) {
                return false;
            }
            for (String name : names) {
                if (!new File(StoragePaths.stickerDirectory + name).exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** unzips every downloaded sticker zip into the sticker folder */
    public static void unzipAllStickers() {
        for (int i = 1; i <= STICKER_ZIP_COUNT; i++) {
            File zip = stickerZip(i);
            if (zip.exists()) {
                try {
                    ZipUtil.unzip(zip, StoragePaths.stickerDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
