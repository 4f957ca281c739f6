/*
 * Finds and reads the encrypted recording manifests in the current user's folder. The folder paths
 * are fixed from the session's user id when the object is built. listManifests filters the folder
 * by name and passes the matches to parseManifests, which keeps only entries whose parsed data
 * points at an existing .dat file. parseManifest decrypts each manifest into the temp folder,
 * pulls fields out of the plist text and then deletes the decrypted copy. hasManifests only checks
 * for matching names, and ensureDirs creates the user and temp folders that this class and
 * RecordSaver both write into.
 */
package app.record;

import app.cloud.quota.BackupUtils;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.TextUtil;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ws.cysano.im.model.record.RecordData;

public class RecordStore {
    public static String QUERY_TIME = "query_time";
    /**
     * Ends with a slash so that file names can be appended directly; tempDir has no trailing
     * slash, and callers add "/" themselves.
     */
    public String recordDir;
    public String tempDir;

    /**
     * Reads the current user id once, at construction; an existing instance does not see a later
     * user switch.
     */
    public RecordStore() {
        this.tempDir = StoragePaths.rootPath + String.valueOf(UserSession.getInstance().getCurrentUserId()) + "/temp";
        this.recordDir = StoragePaths.rootPath + String.valueOf(UserSession.getInstance().getCurrentUserId()) + "/";
    }

    /**
     * Skips directories, manifests that fail to decrypt or lack the plist marker (parseManifest
     * returns null), and manifests whose .dat file is gone, so the result can be shorter than the
     * input.
     */
    public final ArrayList<RecordData> parseManifests(File[] files) {
        ArrayList<RecordData> arrayList = new ArrayList<>();
        for (File file : files) {
            if (!file.isDirectory()) {
                RecordData parseManifest = parseManifest(file);
                String path = parseManifest != null ? parseManifest.filePath : null;
                if (path != null && new File(path).exists()) {
                    arrayList.add(parseManifest);
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns null when decryption fails or the decrypted text has no "plist version" marker. Once
     * decryption succeeds, the decrypted temp copy is deleted whether or not the text parsed.
     */
    public final RecordData parseManifest(File file) {
        RecordData recordData = null;
        String tempManifestPath = this.tempDir + "/" + file.getName();
        String absolutePath = file.getAbsolutePath();
        if (new LocalCrypto().decryptFile(file.getAbsolutePath(), tempManifestPath, UserSession.getInstance().getCurrentUserId())) {
            String readFileText = PrivateDocUtils.readFileText(tempManifestPath);
            if (readFileText.contains("plist version")) {
                String name = file.getName();
                String fileName = file.getName();
                // Strips the 9-character ".manifest" suffix, so "abc.manifest" gives "abc", which
                // then names the temp .dat path.
                String baseName = fileName.substring(0, fileName.length() - 9);
                RecordData parsedData = new RecordData();
                parsedData.name = PrivateDocUtils.extractString(readFileText, "<key>name</key>");
                parsedData.createTime = PrivateDocUtils.extractDate(readFileText, "<key>createtime</key>");
                parsedData.aesKey = PrivateDocUtils.extractString(readFileText, "<key>aes</key>");
                parsedData.duration = PrivateDocUtils.extractString(readFileText, "<key>duration</key>");
                parsedData.userId = UserSession.getInstance().getCurrentUserId();
                parsedData.filePath = absolutePath.substring(0, absolutePath.length() - 9) + ".dat";
                parsedData.tempPath = this.tempDir + "/" + baseName + ".dat";
                String msgIdText = PrivateDocUtils.extractString(readFileText, "<key>msgId</key>");
                // A missing or empty value defaults to 0. A non-numeric value makes Long.parseLong
                // throw NumberFormatException out of this method before the temp copy is deleted.
                if (TextUtil.isEmpty(msgIdText)) {
                    parsedData.msgId = 0L;
                } else {
                    parsedData.msgId = Long.valueOf(Long.parseLong(msgIdText));
                }
                parsedData.showName = PrivateDocUtils.extractString(readFileText, "<key>fileShowName</key>");
                String fileTimeText = PrivateDocUtils.extractString(readFileText, "<key>fileTimeDuration</key>");
                if (TextUtil.isEmpty(fileTimeText)) {
                    parsedData.fileTime = 0L;
                } else {
                    parsedData.fileTime = Long.valueOf(Long.parseLong(fileTimeText));
                }
                // Names whose base part BackupUtils.isValidTimestamp accepts get kind 0. All other
                // names get kind 1, and their createTime is cut to its first 19 characters.
                if (BackupUtils.isValidTimestamp(name.replace(".manifest", ""))) {
                    parsedData.kind = 0;
                    parsedData.filePath = absolutePath.substring(0, absolutePath.length() - 9) + ".dat";
                } else {
                    parsedData.filePath = absolutePath.substring(0, absolutePath.length() - 9) + ".dat";
                    String createTime = parsedData.createTime;
                    if (createTime.length() > 19) {
                        parsedData.createTime = createTime.substring(0, 19);
                    }
                    parsedData.kind = 1;
                }
                recordData = parsedData;
            }
            FileUtils.deleteFile(new File(tempManifestPath));
        }
        return recordData;
    }

    /**
     * Returns an empty list when recordDir is not a directory. The filter accepts any name that
     * contains ".manifest", not only names that end with it.
     */
    public ArrayList<RecordData> listManifests() {
        File file = new File(this.recordDir);
        return file.isDirectory() ? parseManifests(file.listFiles(new FilenameFilter() {
            @Override // java.io.FilenameFilter
            public boolean accept(File dir, String name) {
                return name.contains(".manifest");
            }
        })) : new ArrayList<>();
    }

    public String getRecordDir() {
        return this.recordDir;
    }

    /**
     * True when the folder holds at least one name containing ".manifest". A missing folder or a
     * null listing gives false. Nothing is decrypted or validated here.
     */
    public boolean hasManifests() {
        File file = new File(this.recordDir);
        if (file.isDirectory()) {
            File[] files = file.listFiles(new FilenameFilter() {
                @Override // java.io.FilenameFilter
                public boolean accept(File dir, String name) {
                    new File(dir.getAbsolutePath() + "/" + name);
                    return name.contains(".manifest");
                }
            });
            if (files == null) {
                return false;
            }
            return files.length != 0;
        }
        return false;
    }

    /**
     * Creates rootPath/<userId> and its temp subfolder when missing; the mkdirs results are not
     * checked.
     */
    public void ensureDirs() {
        String userDir = StoragePaths.rootPath + UserSession.getInstance().getCurrentUserId();
        File file = new File(userDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File tempDirFile = new File(userDir + "/temp");
        if (!tempDirFile.exists()) {
            tempDirFile.mkdirs();
        }
    }
}
