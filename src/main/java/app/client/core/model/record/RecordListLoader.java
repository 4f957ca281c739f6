/*
 * Reads the current user's records back from the .manifest files in their storage folder.
 * listRecords picks the manifest files, toRecordList keeps each one that parses and whose .dat
 * file exists, and parseRecord decrypts a manifest into a temp file, reads its plist text, deletes
 * the temp copy and fills a RecordData from the name, createtime, aes and duration keys.
 */
package app.client.core.model.record;

import app.util.doc.PrivateDocUtils;
import app.session.UserSession;
import app.cloud.quota.BackupUtils;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ws.cysano.im.model.record.RecordData;

/**
 * Loads the records of the current user from their encrypted manifest files.
 */
public class RecordListLoader {

    public ArrayList<RecordData> listRecords() {
        File userFolder = new File(StoragePaths.basePath + UserSession.getInstance().getCurrentUserId() + File.separator);
        // A missing or non-directory user folder yields an empty list rather than null.
        if (userFolder.isDirectory()) {
            return toRecordList(userFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File file = new File(dir.getAbsolutePath() + "/" + filename);
                    // The filter accepts any name containing ".manifest" anywhere, not only as a
                    // suffix.
                    return filename.contains(".manifest");
                }
            }));
        } else {
            return new ArrayList<>();
        }
    }

    public final ArrayList<RecordData> toRecordList(File[] recordfiles) {
        ArrayList<RecordData> arr = new ArrayList<RecordData>();
        // listFiles returns null when the folder cannot be read, which is treated as no files.
        if (recordfiles != null) {
            for (File file : recordfiles) {
                if (!file.isDirectory()) {
                    RecordData rd = parseRecord(file);
                    // A record is dropped when parsing returns null or when the .dat file that
                    // filePath names is absent, so a manifest without its data file never reaches
                    // the list.
                    if (rd != null && rd.filePath != null) {
                        File thumbfile = new File(rd.filePath);
                        if (thumbfile.exists()) {
                            arr.add(rd);
                        }
                    }
                }
            }
        }

        return arr;
    }

    public final RecordData parseRecord(File recordfile) {
        String tempFilePath = StoragePaths.basePath + UserSession.getInstance().getCurrentUserId() + File.separator + "temp"
                + File.separator + recordfile.getName();
        String absolutePath = recordfile.getAbsolutePath();
        // Decryption failure returns null; on success the text is read and the temp copy deleted
        // at once, before its content is checked.
        if (!new LocalCrypto().decryptFile(recordfile.getAbsolutePath(), tempFilePath, UserSession.getInstance().getCurrentUserId())) {
            return null;
        }
        String readFileText = PrivateDocUtils.readFileText(tempFilePath);
        new File(tempFilePath).delete();
        String recordfilestr = readFileText;
        // Text without "plist version" is rejected with null.
        if (!recordfilestr.contains("plist version")) {
            return null;
        }

        // removing 9 for the length of .manifest
        String fullrecordName = recordfile.getName();
        String recordfileName = recordfile.getName().substring(0,
                fullrecordName.length() - ".manifest".length());

        RecordData recordData = new RecordData();
        recordData.name = PrivateDocUtils.extractString(recordfilestr, "<key>name</key>");
        recordData.createTime = PrivateDocUtils.extractDate(recordfilestr,
                "<key>createtime</key>");
        recordData.aesKey = PrivateDocUtils.extractString(recordfilestr, "<key>aes</key>");
        recordData.duration = PrivateDocUtils.extractString(recordfilestr,
                "<key>duration</key>");
        recordData.userId = UserSession.getInstance().getCurrentUserId();
        recordData.filePath = absolutePath.substring(0,
                absolutePath.length() - ".manifest".length())
                + ".dat";
        recordData.tempPath = StoragePaths.basePath + UserSession.getInstance().getCurrentUserId()
                + File.separator + "temp"
                + File.separator + recordfileName + ".dat";

        // When the base name fails BackupUtils.isValidTimestamp, createTime is cut to its first 19
        // characters, so a 23-character value loses its last 4, and kind is 1; names that pass
        // keep createTime as read and get kind 0.
        if (!BackupUtils.isValidTimestamp(fullrecordName
                .replace(".manifest", ""))) {
            String time = recordData.createTime;
            if (time.length() > 19) {
                time = time.substring(0, 19);
            }
            recordData.createTime = time;

            recordData.kind = 1;
        } else {
            recordData.kind = 0;
        }
        return recordData;
    }

}
