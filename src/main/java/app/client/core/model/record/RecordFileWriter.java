/*
 * Writes a record's metadata as an XML property list into the encrypted file at manifestPath.
 * writeRecordFile maps RecordData fields onto a PrivateDocData, renders those entries plus the
 * duration, writes the plain text to the user's temp folder, encrypts it into manifestPath for the
 * current user and deletes the plain copy. delete only adds an error-level log line before the
 * inherited delete.
 */
package app.client.core.model.record;

import android.content.Context;

import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocUtils;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.io.IOException;

import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.record.RecordData;

/**
 * This class is responsible for dealing with a plist record file
 */
public class RecordFileWriter extends PrivateDocFile {

    public String logTag2 = "RecordFileOpt";

    public RecordFileWriter(Context context, String path) {
        super(context, path);
    }

    @Override
    public void delete() {
        Logger.logError(logTag2, "delete file:" + this.path);
        super.delete();
    }

    public void writeRecordFile(RecordData bean) throws IOException {
        // The plain copy lives under <basePath><userId>/temp/, named by the last path segment of
        // manifestPath.
        String tempFilePath = StoragePaths.basePath + UserSession.getInstance().getCurrentUserId() + File.separator + "temp"
                + File.separator + PrivateDocUtils.getLastPathSegment(this.manifestPath);
        File tempFile = new File(tempFilePath);
        PrivateDocData docData = new PrivateDocData();
        docData.remark = bean.filePath;
        docData.name = bean.name;
        docData.ownerId = bean.aesKey;
        File file = new File(bean.tempPath);
        // docId receives the byte size of the file at bean.tempPath, which is 0 if that file does
        // not exist.
        docData.docId = file.length();
        docData.mimeType = "wav";
        docData.thumbPath = bean.createTime;
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                "<plist version=\"1.0\">\n" +
                "<dict>\n" +
                buildDocEntries(docData) +
                plistEntry("duration", bean.duration) +
                "</dict>\n" +
                "</plist>";
        writePlainFile(tempFile, content.getBytes());
        new LocalCrypto().encryptFileToPath(tempFilePath, this.manifestPath, UserSession.getInstance().getCurrentUserId());
        FileUtils.delete(tempFile);
    }

    /**
     * Renders one string entry: plistEntry("duration", "12") gives <key>duration</key> and
     * <string>12</string>, each followed by a newline.
     */
    private String plistEntry(String key, String value) {
        String valueNode = "<key>" + key + "</key>\n" + "<string>" + value + "</string>\n";
        return valueNode;
    }

}
