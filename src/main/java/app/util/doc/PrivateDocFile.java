/*
 * Stores and maintains one encrypted private document as a pair of files: the data file at path
 * and an encrypted plist manifest at manifestPath. A manifest is first assembled as plain text
 * from makeStringEntry, makeIntegerEntry and makeDateEntry. It is written to the current user's
 * temp directory with writePlainFile, encrypted into manifestPath through LocalCrypto, and the
 * plain copy is then deleted. saveLocal builds the manifest from a source file and also encrypts
 * that source into path with the user's own AES key. writeManifest rebuilds only the manifest from
 * an existing PrivateDocData, while delete and moveTo act on both files together.
 */
package app.util.doc;

import android.content.Context;
import android.util.Base64;

import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.FileCrypto;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ws.cysano.im.model.private_doc.PrivateDocData;

public class PrivateDocFile {

    public String path;

    public String manifestPath;

    public Context context;

    public String logTag = "PrivateDocFileOpt";

    public PrivateDocFile(Context context, String path) {
        this.context = context;
        this.path = path;
        // Drops the last four characters of path, so "a/doc.dat" gives "a/doc.manifest"; path must
        // be at least four characters long.
        this.manifestPath = path.substring(0, path.length() - 4) + ".manifest";
    }

    public void delete() {
        Logger.logError(logTag, "delete file:" + path);
        FileUtils.deleteFile(new File(path));
        FileUtils.deleteFile(new File(manifestPath));
        // Also removes any plain staging copies with the same file names from the user's temp
        // directory.
        FileUtils.deleteFile(new File(StoragePaths.basePath + UserSession.getInstance().getCurrentUserId()
                + File.separator + "temp" + File.separator + PrivateDocUtils.getLastPathSegment(path)));
        FileUtils.deleteFile(new File(StoragePaths.basePath + UserSession.getInstance().getCurrentUserId()
                + File.separator + "temp" + File.separator + PrivateDocUtils.getLastPathSegment(manifestPath)));
    }

    public void writeManifest(PrivateDocData d) throws IOException {
        // The plain staging file has the manifest's name but sits in the temp directory, which
        // must already exist.
        String plistPath = StoragePaths.basePath + UserSession.getInstance().getCurrentUserId()
                + File.separator + "temp" + File.separator + PrivateDocUtils.getLastPathSegment(manifestPath);
        File plistFile = new File(plistPath);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        sb.append("<dict>\n");
        sb.append(buildDocEntries(d));
        sb.append("</dict>\n");
        sb.append("</plist>");
        // On Android the default charset used by getBytes is UTF-8, which matches the encoding the
        // header declares.
        byte[] buffer = sb.toString().getBytes();
        writePlainFile(plistFile, buffer);

        LocalCrypto cryptoServiece = new LocalCrypto();
        // Encrypts for the current user id, whereas saveLocal takes the id as a parameter.
        cryptoServiece.encryptFileToPath(plistPath, manifestPath, UserSession.getInstance().getCurrentUserId());

        // If writePlainFile or the encryption throws, this step is not reached.
        FileUtils.deleteFile(plistFile);
    }

    /**
     * Writes a plain staging file. On a write error the stream is closed and the partial plain
     * file removed before the error is rethrown.
     */
    public static void writePlainFile(File file, byte[] data) throws IOException {
        // If opening the file fails, the exception propagates before any stream exists, so there
        // is nothing to close or delete.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            FileUtils.deleteFile(file);
            throw e;
        }
    }

    public final String makeDateEntry(String key, String date) {
        StringBuilder result = new StringBuilder();
        result.append("<key>").append(key).append("</key>").append("\n");
        result.append("<date>").append(date).append("</date>").append("\n");
        return result.toString();
    }


    public final String makeIntegerEntry(String key, String value) {
        StringBuilder result = new StringBuilder();
        result.append("<key>").append(key).append("</key>").append("\n");
        result.append("<integer>").append(value).append("</integer>").append("\n");
        return result.toString();
    }

    public String buildFileEntries(File file, String aes, String name) {
        String size = String.valueOf(file.length());
        // A null extension is written as an empty type string.
        String ext = PrivateDocUtils.getExtension(name) == null ? "" : PrivateDocUtils.getExtension(name);
        // Each space in the formatted modification time becomes "T" and a "Z" is appended, giving
        // the text of a plist date entry.
        String createTime = DateUtil.formatDateTime(new Date(file.lastModified())).replace(" ", "T") + "Z";
        long order = nameSortKey(name);
        StringBuilder sb = new StringBuilder();
        sb.append(makeStringEntry("name", name));

        sb.append(makeIntegerEntry("nameorder", String.valueOf(order)));
        sb.append(makeStringEntry("type", ext));
        sb.append(makeIntegerEntry("size", size));
        sb.append(makeStringEntry("aes", aes));
        sb.append(makeDateEntry("createtime", createTime));
        return sb.toString();
    }

    /**
     * Reads each field by the role it plays in the manifest: docId as the size, ownerId as the aes
     * key and thumbPath as the time text. thumbPath must be non-null.
     */
    public String buildDocEntries(PrivateDocData d) {
        long order = nameSortKey(d.name);
        String createTime = d.thumbPath.replace(" ", "T") + "Z";
        StringBuilder sb = new StringBuilder();
        sb.append(makeStringEntry("name", d.name));
        sb.append(makeIntegerEntry("nameorder", String.valueOf(order)));
        sb.append(makeStringEntry("type", d.mimeType));
        sb.append(makeIntegerEntry("size", String.valueOf(d.docId)));
        sb.append(makeStringEntry("aes", d.ownerId));
        sb.append(makeDateEntry("createtime", createTime));
        return sb.toString();
    }

    // Packs up to the first eight characters of the encoded name into a long, one byte each
    public final long nameSortKey(String str) {
        // A null or empty name gives a key of 0.
        long result = 0;
        if (str == null || str.length() == 0) {
            return result;
        }

        str = TextCodec.encode(str);
        char[] chars = str.toCharArray();
        // Each char of the encoded string is shifted into its own byte slot, starting from the top
        // byte. If the encoded string is "ab", the key is 97<<56 plus 98<<48.
        if (str.length() > 8) {
            for (int i = 0; i < 8; i++) {
                result += (long) chars[i] << ((7 - i) * 8);
            }
        } else {
            int len = str.length();
            for (int i = 0; i < len; i++) {
                result += (long) chars[i] << ((7 - i) * 8);
            }
        }

        return result;
    }

    public final String makeStringEntry(String key, String value) {
        StringBuilder result = new StringBuilder();
        result.append("<key>").append(key).append("</key>").append("\n");
        result.append("<string>").append(value).append("</string>").append("\n");
        return result.toString();
    }

    public void moveTo(String destDir) {
        String destPath = destDir + "/" + PrivateDocUtils.getLastPathSegment(path);
        String destPlistPath = destDir + "/" + PrivateDocUtils.getLastPathSegment(manifestPath);

        try {
            // The manifest is moved only after the data file has moved. A failure is logged rather
            // than thrown, so callers cannot tell whether either file moved.
            FileUtils.moveFile(new File(path), new File(destPath));
            FileUtils.moveFile(new File(manifestPath), new File(destPlistPath));
        } catch (IOException e) {
            Logger.logError(logTag, "move file failed, dest:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void saveLocal(String srcFile, String fileName,int encryptId) throws IOException {
        File sf = new File(srcFile);
        // A missing source file returns without an error and creates nothing.
        if (!sf.exists()) {
            Logger.logError(logTag, "saveLocal not find src file :" + srcFile);
            return;
        }

        LocalCrypto cryptoServiece = new LocalCrypto();
        CryptoManager cm = new CryptoManager();
        // The user's own AES key encrypts the data file and is also stored, Base64-encoded, in the
        // manifest's aes entry.
        byte[] aesKeyBytes = cm.getOwnAESKeyBytes();
        String aes = Base64.encodeToString(aesKeyBytes, Base64.NO_WRAP);

        String plistPath = StoragePaths.basePath + UserSession.getInstance().getCurrentUserId()
                + File.separator + "temp" + File.separator + PrivateDocUtils.getLastPathSegment(manifestPath);
        File plistFile = new File(plistPath);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        sb.append("<dict>\n");
        sb.append(buildFileEntries(sf, aes, fileName));
        sb.append("</dict>\n");
        sb.append("</plist>");
        byte[] buffer = sb.toString().getBytes();
        writePlainFile(plistFile, buffer);

        // The manifest is encrypted under encryptId before the data file is written. Its result is
        // kept in r and combined with the data encryption result below.
        boolean r = cryptoServiece.encryptFileToPath(plistPath, manifestPath,encryptId);
        FileUtils.deleteFile(plistFile);

        FileCrypto fileCrypto = new FileCrypto(aesKeyBytes);
        // A negative encryptFile result or a failed manifest encryption counts as failure, and
        // then only the manifest is removed.
        if (fileCrypto.encryptFile(srcFile, path) >= 0 && r) {
            Logger.logInfo(logTag, "saveLocal file success :" + path);
        } else {
            Logger.logError(logTag, "saveLocal file failed :" + path);
            FileUtils.deleteFile(new File(manifestPath));
        }
    }

}
