/*
 * Copies a finished recording into the current user's storage folder and writes an encrypted plist
 * manifest beside it that describes the recording. saveRecord drives the flow: it makes sure the
 * user and temp folders exist, copies the source into a timestamped .dat file, fills a RecordData
 * and hands it to writeManifest. writeManifest builds the plist text, writes it in plain form
 * under the temp folder, encrypts it into the user folder under the same name, and then removes
 * the plain copy. Deletion goes through the PrivateDocFile base class after a log line.
 */
package app.record;

import android.content.Context;

import app.call.media.CallPlusManager;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.doc.PrivateDocFile;

import java.io.File;
import java.io.IOException;

import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.record.RecordData;

public class RecordSaver extends PrivateDocFile {
    /**
     * Log tag shared by every log line in this class.
     */
    public String logTag3 = "RecordMsgFileOpt";

    public RecordSaver(Context context, String path) {
        super(context, path);
    }

    /**
     * Builds one key/string pair of a plist dict with the value inserted as given, so key "msgId"
     * with value "42" yields <key>msgId</key> and <string>42</string> on two lines.
     */
    private String plistEntry(String key, String value) {
        return "<key>" + key + "</key>\n" + "<string>" + value + "</string>\n";
    }

    @Override // app.util.doc.PrivateDocFile
    public void delete() {
        Logger.logError(this.logTag3, "delete file:" + path);
        super.delete();
    }

    /**
     * The plain manifest goes to rootPath/<userId>/temp/<showName>.manifest and the encrypted one
     * to rootPath/<userId>/<showName>.manifest, so the temp folder must already exist; saveRecord
     * calls RecordStore.ensureDirs first for this reason.
     */
    public void writeManifest(RecordData recordData) throws IOException {
        String rootPath = StoragePaths.rootPath;
        String tempManifestPath = rootPath + UserSession.getInstance().getCurrentUserId() + File.separator + "temp" + File.separator + recordData.showName + ".manifest";
        String manifestPath = StoragePaths.rootPath + UserSession.getInstance().getCurrentUserId() + File.separator + recordData.showName + ".manifest";
        File file = new File(tempManifestPath);
        PrivateDocData privateDocData = new PrivateDocData();
        privateDocData.remark = recordData.filePath;
        privateDocData.name = recordData.name;
        String aesKey = recordData.aesKey;
        privateDocData.ownerId = aesKey;
        // File.length returns 0 when the path does not exist, so an empty or missing tempPath
        // gives 0 here instead of an error.
        privateDocData.docId = new File(recordData.tempPath).length();
        privateDocData.mimeType = "wav";
        privateDocData.thumbPath = recordData.createTime;
        privateDocData.fileSize = recordData.msgId;
        privateDocData.extra = recordData.showName;
        privateDocData.createTime = recordData.fileTime;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        sb.append("<dict>\n");
        // Entries from PrivateDocFile.buildDocEntries come first, then the four record-specific
        // keys, which RecordStore.parseManifest finds again by key name.
        sb.append(buildDocEntries(privateDocData));
        sb.append(plistEntry("duration", recordData.duration));
        sb.append(plistEntry("msgId", String.valueOf(recordData.msgId)));
        sb.append(plistEntry("fileShowName", String.valueOf(recordData.showName)));
        sb.append(plistEntry("fileTimeDuration", String.valueOf(recordData.fileTime)));
        sb.append("</dict>\n");
        sb.append("</plist>");
        // The plain text is written to disk first because encryptFileToPath works from a source
        // file path rather than from bytes in memory.
        writePlainFile(file, sb.toString().getBytes());
        // Encrypted with the current user id as the key argument; RecordStore.parseManifest
        // decrypts with the same user id, so a manifest written under one user cannot be read back
        // under another.
        new LocalCrypto().encryptFileToPath(tempManifestPath, manifestPath, UserSession.getInstance().getCurrentUserId());
        // Removing the plain copy leaves only the encrypted manifest in storage.
        FileUtils.deleteFile(file);
    }

    /**
     * Returns true only when both the copy and the manifest write succeed. A failed copy returns
     * false, and any exception is logged and also gives false. If writeManifest throws after the
     * copy, the copied .dat file stays on disk.
     */
    public boolean saveRecord(Context context, String sourcePath, String name, long duration, long msgId) {
        int currentUserId;
        try {
            currentUserId = UserSession.getInstance().getCurrentUserId();
            new RecordStore().ensureDirs();
            String currentTimeString = TelviVexUtil.getCurrentTimeString();
            // One time string names both the .dat file and, through showName, the manifest, so the
            // two share a base name; RecordStore rebuilds the .dat path from the manifest name on
            // that basis.
            String dataPath = StoragePaths.rootPath + currentUserId + "/" + currentTimeString + ".dat";
            if (TelviVexUtil.copyFile(sourcePath, dataPath)) {
                RecordData recordData = new RecordData();
                recordData.filePath = dataPath;
                recordData.aesKey = "";
                recordData.userId = currentUserId;
                // duration is divided by 1000 before formatting, so 65000 becomes 65, while
                // fileTime below keeps the raw 65000.
                recordData.duration = CallPlusManager.formatDuration(duration / 1000L);
                recordData.createTime = DateUtil.currentDateTime();
                recordData.name = name;
                recordData.tempPath = "";
                recordData.msgId = msgId;
                recordData.showName = currentTimeString;
                recordData.fileTime = duration;
                writeManifest(recordData);
                Logger.logError(this.logTag3, "save record success : name:" + name + ", sourcePath:" + sourcePath + ", showName:" + currentTimeString);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(this.logTag3, "save record failed : name:" + name + ", sourcePath:" + sourcePath);
            return false;
        }
    }
}
