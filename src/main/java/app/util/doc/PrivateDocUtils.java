/*
 * Helpers for the private-document store: reading encrypted manifest files into PrivateDocData,
 * opening a document by decrypting it to a viewable copy, naming, moving and sizing files, and
 * writing rows to the transfer log. loadPrivateDoc passes the user id as password to
 * parsePrivateDoc, which decrypts a manifest into a temp folder and pulls fields out of its plist
 * text with the extract helpers. openDocument later relies on the remark, hash and ownerId fields
 * filled there. insertDocument and saveDocument build FileTransferInfo rows and name new documents
 * through uniqueNameInFolder and uniqueName, which share the static duplicateIndex counter.
 */
package app.util.doc;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import app.dropbox.transfer.TransferManager;
import app.config2.StoragePaths;
import app.crypto.FileCrypto;
import app.crypto2.LocalCrypto;
import app.data.FileTransferInfo;
import app.telvivex.db.TransferLogDao;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;

public class PrivateDocUtils {

    /**
     * Suffix counter shared by every uniqueName call in the process; uniqueName raises it for each
     * taken name and sets it back to 0 once a free name is found.
     */
    public static int duplicateIndex = 0;


    /**
     * Picks the largest unit the size reaches, using powers of 1024 and one decimal place. For
     * example, 500 gives "500B", 1536 gives 1536 / 1024 = 1.5 and so "1.5KB", and 1024 gives
     * "1.0KB".
     */
    public static String formatFileSize(long size) {
        String fileSizeString = null;
        DecimalFormat df = new DecimalFormat("#.0");

        if (size < 1024) {
            fileSizeString = String.valueOf(size) + "B";
        } else if (size < 1024 * 1024) {// 1M
            double value = (double) size;
            value = value / 1024;
            fileSizeString = df.format(value) + "KB";
        } else if (size < 1024 * 1024 * 1024) {// 1G
            double value = (double) size;
            value = value / (1024 * 1024);
            fileSizeString = df.format(value) + "MB";
        } else {
            double value = (double) size;
            value = value / (1024 * 1024 * 1024);
            fileSizeString = df.format(value) + "GB";
        }
        return fileSizeString;
    }


    /**
     * Undoes encodeBase64Text. Each character from 32 to 126 moves down by one, with 32 wrapping
     * to 126, and the result is then Base64-decoded and read as UTF-8. For example, "THl>" shifts
     * back to "SGk=", which decodes to "Hi". Returns null for null or empty input, or when the
     * UTF-8 charset is reported missing.
     */
    public static String decodeBase64Text(String src) {
        if (src == null || src.length() == 0) {
            return null;
        }

        String utf8;
        try {
            utf8 = new String(src.getBytes("utf-8"));
            char[] utf8_base64 = utf8.toCharArray();

            /** 32 ~ 126, shifted down by one, 32 wraps to 126 */
            int min = 32;
            int max = 126;

            for (int i = 0; i < utf8_base64.length; i++) {
                int c = utf8_base64[i];
                if (c >= min && c <= max) {
                    c--;
                    if (c == min - 1) {
                        c = max;
                    }
                }
                utf8_base64[i] = (char) c;
            }

            byte[] binaryData = Base64.decode(String.valueOf(utf8_base64),
                    Base64.NO_WRAP);
            return new String(binaryData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stops every running transfer first. It then writes each active log row for the given
     * authority back with state and handled byte count set to 0, so no partial progress stays
     * recorded.
     */
    public static void resetDocuments(int flag) {

        TransferManager.getInstance().cancelAll();


        List<FileTransferInfo> documents = TransferLogDao.listActiveByAuthority(flag, UserSession.getInstance().getAppContext());

        for (FileTransferInfo fileTransferInfo : documents) {

            // reset progress
            fileTransferInfo.state = 0;
            fileTransferInfo.handleSize = 0;
            TransferLogDao.updateProgress(fileTransferInfo, UserSession.getInstance().getAppContext());
        }

    }


    /**
     * Base64-encodes the UTF-8 bytes without line breaks, then moves each character from 32 to 126
     * up by one, with 126 wrapping to 32. For example, "Hi" becomes "SGk=" and then "THl>".
     * decodeBase64Text reverses both steps.
     */
    public static String encodeBase64Text(String src) {
        if (src == null || src.length() == 0)
            return null;
        String utf8;
        try {
            utf8 = Base64.encodeToString(src.getBytes("utf-8"),
                    Base64.NO_WRAP);

            char[] utf8_base64 = utf8.toCharArray();

            /** 32 ~ 126, shifted up by one, 126 wraps to 32 */
            int min = 32;
            int max = 126;

            for (int i = 0; i < utf8_base64.length; i++) {
                int c = utf8_base64[i];
                if (c >= min && c <= max) {
                    c++;
                    if (c == max + 1) {
                        c = min;
                    }
                }
                utf8_base64[i] = (char) c;
            }
            return new String(String.valueOf(utf8_base64).getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * @param name   to be made unique
     * @param allSet names already in use
     * @return a unique string
     */
    public static String uniqueName(String name, ArrayList<String> allSet) {
        // Returns null if either argument is null. Otherwise it calls itself, putting a "(n)"
        // suffix before the extension, until the name is not in allSet. Trace with allSet
        // {"a.txt", "a(1).txt"}: "a.txt" is taken, so the index becomes 1 and the name "a(1).txt".
        // That is taken too, so the index becomes 2, "a(1)" loses 1 + 2 characters to give "a",
        // and the result "a(2).txt" is free.
        if (name == null || allSet == null)
            return null;
        if (!allSet.contains(name)) {
            // Reset here so the next unrelated call starts its suffixes at (1) again.
            duplicateIndex = 0;
            return name;
        }

        duplicateIndex++;
        String ext = getExtension(name);
        if (duplicateIndex == 1) {
            String unique = removeExtension(name) + "(" + duplicateIndex + ")";
            name = ext != null ? unique + "." + ext : unique;
        } else {
            String temp = removeExtension(name);
            // Drops the "(n)" added in the previous round before the new suffix is appended.
            String unique = temp.substring(0, temp.length()
                    - String.valueOf(duplicateIndex - 1).length() - 2) + "("
                    + duplicateIndex + ")";
            name = ext != null ? unique + "." + ext : unique;
        }
        return uniqueName(name, allSet);
    }


    /**
     * Returns the text after the last dot, so "a.b.txt" gives "txt" and "name." gives an empty
     * string. It returns null when there is no dot or the input is null or empty.
     */
    public static String getExtension(String path) {
        if (path != null && path.length() > 0) {
            final int dotPos = path.lastIndexOf('.');

            if (dotPos > -1 && dotPos < path.length()) {
                return path.substring(dotPos + 1, path.length());
            }
        }

        return null;
    }


    /**
     * Splits on '/' and keeps the last piece, so "/x/report.pdf" gives "report.pdf".
     */
    public static String getLastPathSegment(String path) {
        String[] pieces = path.split("/");
        return pieces[pieces.length - 1];
    }


    /**
     * Cuts at the last dot, so "a.b.txt" gives "a.b"; input with no dot comes back unchanged.
     */
    public static String removeExtension(String path) {
        if (path != null && path.length() > 0) {
            final int dotPos = path.lastIndexOf('.');

            if (dotPos > -1 && dotPos < path.length()) {
                return path.substring(0, dotPos);
            }
        }

        return path;
    }


    /**
     * Collects the names of the non-folder entries that PrivateDocScanner lists under the user's
     * "My Document" directory in the private root. It then takes the last segment of path and
     * makes it unique against those names, so ".../report.pdf" becomes report(1).pdf when
     * report.pdf is already there.
     */
    public static String uniqueNameInFolder(String path) {
        ArrayList<String> allfile = new ArrayList<String>();
        int userId = UserSession.getInstance().getCurrentUserId();
        String dst = StoragePaths.privateRoot + userId + "/"
                + "My Document";

        PrivateDocScanner scanner = new PrivateDocScanner(UserSession.getInstance().getAppContext(), dst);
        ArrayList<PrivateDocData> all = scanner.listDocuments();
        if (all != null && all.size() > 0) {
            for (PrivateDocData temp : all) {
                if (!temp.mimeType.equalsIgnoreCase("folder")) {
                    allfile.add(temp.name);
                }
            }
        }

        String fileName = "";
        String[] pieces = path.split("/");
        fileName = pieces[pieces.length - 1];

        return uniqueName(fileName, allfile);
    }


    /**
     * Moves src into dst as a child of the same name. For src "/a/b" and dst "/c" it creates
     * "/c/b", copies each file of "/a/b" there, calls itself for each subdirectory with "/c/b" as
     * target, and then deletes src. If src already equals the computed target, nothing happens.
     * Copy errors are printed and the loop goes on to the next entry.
     */
    public static void moveDirectory(String src, String dst) {
        dst += "/" + getLastPathSegment(src);

        if (src.equals(dst)) {
            return;
        }

        File srcFile = new File(src);
        File newFile = new File(dst);
        newFile.mkdir();

        // recursive copy
        if (srcFile.isDirectory()) {
            for (File temp : srcFile.listFiles()) {
                if (temp.isDirectory()) {
                    moveDirectory(temp.getAbsolutePath(), dst);
                } else {
                    File newtemp = new File(dst + "/" + temp.getName());
                    try {
                        FileUtils.copyFile(temp, newtemp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // delete src
        FileUtils.deleteFile(srcFile);
    }


    /**
     * hash is the path of the plain copy and remark the path of the encrypted .dat file, as
     * parsePrivateDoc sets them. The copy is made only when missing, using the Base64-decoded
     * ownerId as key. Returns false if decryption fails or starting the viewer throws. When no
     * viewer intent is found it shows a toast but still returns true.
     */
    public static boolean openDocument(PrivateDocData document, Context context) {
        String remark = document.remark;
        String hash = document.hash;

        boolean result = true;

        // extract first
        if (!new File(hash).exists()) {
            byte[] key = Base64.decode(document.ownerId, Base64.NO_WRAP);
            FileCrypto decryptor = new FileCrypto(key);
            result = decryptor.decryptFile(remark, hash);
        }

        if (result) {
            File file = new File(hash);

            // launch viewer
            Intent intent = IntentResolver.resolveIntent(file, context);


            // If intent not null, we show the type of app which can support it, else we show message
            try {
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    ToastUtils.showToastResId(context, R.string.privatedoc_form_unsupport);
                }
                return true;
            } catch (Exception e) {
                ToastUtils.showToastResId(context, R.string.privatedoc_form_unsupport);
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * The current user id, as text, serves as the manifest password; parsePrivateDoc also stores
     * it back as the document's flag.
     */
    public static PrivateDocData loadPrivateDoc(File file) {
        String password = String.valueOf(UserSession.getInstance().getCurrentUserId());
        return PrivateDocUtils.parsePrivateDoc(file, password);
    }


    /**
     * Decrypts the manifest into a temp folder chosen by path: the hidden video or hidden image
     * folder when the path contains those segments, otherwise a temp folder under the private
     * root. Returns null if decryption fails or the text has no plist marker; otherwise fields are
     * read from the plist keys. The plain copy (hash) lands in that same folder, named from the
     * manifest's file name minus its last nine characters plus the mime type.
     */
    public static PrivateDocData parsePrivateDoc(File file, String password) {
        String folder = StoragePaths.privateRoot + "/temp";
        if (file.getAbsolutePath().contains("/video/hidden/"))
            folder = StoragePaths.videoHiddenDir;
        else if (file.getAbsolutePath().contains("/images/hidden/"))
            folder = StoragePaths.imageHiddenDir;
        String tempFile = folder + "/" + file.getName();
        String originPath = file.getAbsolutePath();

        LocalCrypto crypto = new LocalCrypto();
        boolean success = crypto.decryptFileWithKey(file.getAbsolutePath(),
                tempFile, password);
        if (success) {
            String content = readFileText(tempFile);
            if (content.contains("plist version")) {
                String fName = file.getName().substring(0, file.getName().length() - 9);
                PrivateDocData data = new PrivateDocData();
                data.name = extractString(content, "<key>name</key>");
                data.mimeType = extractString(content, "<key>type</key>");
                // The pages beside the list (properties, sorting, manifest rewrite) read the date
                // text from thumbPath and the size from docId, as for sdcard and Dropbox rows.
                data.thumbPath = extractDate(content, "<key>createtime</key>");
                // An empty or unparsable date leaves createTime at 0, which the list adapter
                // treats as no date.
                java.util.Date created = DateUtil.parseDate(data.thumbPath);
                data.createTime = created == null ? 0L : created.getTime();
                data.ownerId = extractString(content, "<key>aes</key>");

                // A type holding a path under /var/mobile/ is handled as a wav recording. Its size
                // is the length of the file named like the manifest without its last nine
                // characters. Its name is stored XML-escaped and shifted-Base64 encoded, so the
                // entities are turned back before decodeBase64Text.
                if (data.mimeType.startsWith("/var/mobile/")) {
                    data.mimeType = "wav";
                    File datFile = new File(originPath.substring(0, originPath.length() - 9));
                    data.fileSize = datFile.length();
                    Logger.logInfo("ios file", "doc base64name = " + data.name);
                    data.name = decodeBase64Text(
                            data.name.replaceAll("&lt;", "<")
                                    .replaceAll("&gt;", ">")
                                    .replaceAll("&amp;", "&")
                                    .replaceAll("&quot;", "\"")
                                    .replaceAll("&apos;", "'"));
                } else {
                    // Other documents carry their byte count in the first integer after the size
                    // key.
                    data.fileSize = Long.parseLong(extractInteger(content, "<key>size</key>"));
                }
                data.docId = data.fileSize;
                // The encrypted payload that openDocument decrypts sits beside the manifest, under
                // the same trimmed name with ".dat" added.
                data.remark = originPath.substring(0, originPath.length() - 9) + ".dat";
                data.hash = folder + "/" + fName + "." + data.mimeType;
                data.flag = Integer.valueOf(password);
                return data;

            }
        }

        return null;
    }


    /**
     * Reads the first <date> element after the marker; 6 is the length of "<date>". The 'T'
     * between date and time becomes a space and the 'Z' is dropped. An empty string comes back
     * when no closing tag follows the opening one.
     */
    public static String extractDate(String content, String markerString) {
        String text = content.substring(content.indexOf(markerString));
        int start = text.indexOf("<date>") + 6;
        int end = text.indexOf("</date>");
        String value = "";
        if (end > start) {
            value = text.substring(start, end);
            value = value.replace("T", " ");
            value = value.replace("Z", "");
        }
        return value;
    }


    /**
     * Does the same search for the first <integer> element after the marker; 9 is the length of
     * "<integer>".
     */
    public static String extractInteger(String content, String markerString) {
        String text = content.substring(content.indexOf(markerString));
        int start = text.indexOf("<integer>") + 9;
        int end = text.indexOf("</integer>");
        return text.substring(start, end);
    }


    /**
     * Returns the first <string> value found after the marker; 8 is the length of "<string>". A
     * marker that is absent gives an empty string.
     */
    public static String extractString(String content, String markerString) {
        String value = "";
        int index = content.indexOf(markerString);
        if (index != -1) {
            String text = content.substring(content.indexOf(markerString));
            int start = text.indexOf("<string>") + 8;
            int end = text.indexOf("</string>");

            value = text.substring(start, end);
        }

        return value;
    }


    /**
     * Joins every line with a trailing "\n", reading with the default charset. Returns null when
     * the file cannot be opened or read, or when it holds no lines.
     */
    public static String readFileText(String file) {
        File file2Read = new File(file);
        String lineData = null;
        FileInputStream dos;
        try {
            dos = new FileInputStream(file2Read);
            InputStreamReader isr = new InputStreamReader(dos);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                lineData = (lineData == null ? "" : lineData) + line + "\n";
            }

            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lineData;
    }


    /**
     * Writes a pending transfer-log row for the current user and returns its id field as it stands
     * after TransferLogDao.insert; remark goes to revision and key to data1. A new document
     * (operation 0) gets a name made unique against the My Document folder from originName.
     * Otherwise (operation 1) the name is the last segment of newName.
     */
    public static int insertDocument(String originName, String newName, boolean newDoc,
                                     long size, String remark, String key) {
        FileTransferInfo transfer = new FileTransferInfo();
        transfer.authorityId = UserSession.getInstance().getCurrentUserId();
        transfer.outputPath = newName;
        transfer.inputPath = originName;
        transfer.totalSize = size;
        transfer.revision = remark;
        transfer.data1 = key;
        if (newDoc) {
            transfer.operation = 0;
            transfer.name = uniqueNameInFolder(originName);
        } else {
            transfer.operation = 1;
            transfer.name = getLastPathSegment(newName);
        }
        // pending
        transfer.state = 2;

        TransferLogDao.insert(transfer, UserSession.getInstance().getAppContext());

        return transfer.id;
    }


    /**
     * Builds the same row as insertDocument but records it as already finished: handleSize equals
     * totalSize, state is 1, and the row goes through insertFull. No id is returned.
     */
    public static void saveDocument(String originName, String newName, boolean newDoc,
                                    long size, String remark, String key) {
        FileTransferInfo transfer = new FileTransferInfo();
        transfer.authorityId = UserSession.getInstance().getCurrentUserId();
        transfer.outputPath = newName;
        transfer.inputPath = originName;
        transfer.totalSize = size;
        transfer.handleSize = size;
        transfer.data1 = key;
        transfer.revision = remark;

        if (newDoc) {
            transfer.operation = 0;
            transfer.name = uniqueNameInFolder(originName);
        } else {
            transfer.operation = 1;
            transfer.name = getLastPathSegment(newName);
        }

        // completed
        transfer.state = 1;
        TransferLogDao.insertFull(transfer, UserSession.getInstance().getAppContext());
    }
}
