/*
 * Mirrors voice records of type 4 and type 5 between per-author folders under
 * StoragePaths.recordRoot4 and recordRoot5 and the BackupContentDao table of SyncEntry rows.
 * importRecordFiles walks each numeric author folder and decrypts each .manifest to read its
 * RecordData. It copies the .manifest and its .dat sibling under StoragePaths.localRoot and writes
 * one row per file. performClear later deletes rows whose files are gone. dataSynced and
 * encryptDataSynced map a row back to a local file and check it, and moveRecordFile copies a row's
 * local file to the rootPrefix location.
 */
package app.backup.sync;

import android.content.Context;

import app.util.TextUtil;
import app.util.TelviVexUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.config2.StoragePaths;
import app.config2.StorageConfig;
import app.cloud.quota.BackupUtils;
import app.util.doc.PrivateDocUtils;
import app.crypto2.LocalCrypto;
import app.crypto2.Md5Hasher;
import app.crypto.file.SecureMediaStore;
import app.backup.db.BackupContentDao;
import app.message.restore.SyncEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONObject;

import ws.cysano.im.model.record.RecordData;

public class RecordSyncHelper {

    /**
     * Builds the meta JSON stored on a .dat row: name, aes key, creation time, author, message id
     * and duration. Category 4 or 5 adds a type field from StorageConfig; any other category gets
     * no type field.
     */
    public static String getRecordMetaJson(int category, RecordData record) {
        JSONObject recordJar = new JSONObject();
        try {
            recordJar.put("name", record.name);
            recordJar.put("aes", record.aesKey);
            recordJar.put("createtime", record.createTime);
            recordJar.put("authorId", record.authorId);
            recordJar.put("msgid", record.msgId);
            recordJar.put("duration", record.duration);
            if (category == 4) {
                recordJar.put("type", StorageConfig.typeAudioBox);
            } else if (category == 5) {
                recordJar.put("type", StorageConfig.typeVoicemail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getPicMetaJsonAction", e.getMessage());
        }
        return recordJar.toString();
    }

    /**
     * Reverses the naming used by importRecordFiles. The last segment of remotePath is decoded
     * with decodeShifted. If the result is not a valid timestamp, the local key becomes
     * version_head_1 plus the Base64 of the segment. The path is the type's root, the author id,
     * then the key with .manifest or .dat.
     */
    public static String getRecordFilePath(SyncEntry entry) {
        int authorId = 0;

        int lastValue = entry.remotePath.lastIndexOf("/");
        String file_name = entry.remotePath.substring(lastValue + 1);
        String metaStr = entry.metaJson;
        try {
            JSONObject jsonObject = new JSONObject(metaStr);
            // If metaJson is missing or has no integer authorId, the exception is printed and
            // author folder 0 is used.
            authorId = jsonObject.getInt("authorId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the .manifest suffix is removed here, so for any other name the whole segment,
        // extension included, goes to decodeShifted.
        String shiftValue = file_name.replace(".manifest", "");
        String key = BackupUtils.decodeShifted(shiftValue);
        if (!BackupUtils.isValidTimestamp(key)) {
            key = "version_head_1" + BackupUtils.encodeBase64(shiftValue);
        }
        // Types other than 4 and 5 leave filePath empty, and an empty string is returned.
        int bucketId = entry.type;
        String filePath = "";
        if (bucketId == 4) {
            if (file_name.contains(".manifest")) {
                filePath = StoragePaths.recordRoot4 + authorId + File.separator + key + ".manifest";
            } else {
                filePath = StoragePaths.recordRoot4 + authorId + File.separator + key + ".dat";
            }
        } else if (bucketId == 5) {
            if (file_name.contains(".manifest")) {
                filePath = StoragePaths.recordRoot5 + authorId + File.separator + key + ".manifest";
            } else {
                filePath = StoragePaths.recordRoot5 + authorId + File.separator + key + ".dat";
            }
        }


        // Strips CR and LF wherever they occur, so line breaks carried by a decoded or encoded key
        // never reach the path.
        return filePath.replaceAll("\r|\n", "");
    }

    /**
     * Accepts names ending in .manifest or .dat. performClear uses it so that both file kinds
     * count as present.
     */
    public static FilenameFilter getDatFilenameFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                try {
                    if (filename.endsWith(".manifest"))
                        return true;
                    else if (filename.endsWith(".dat"))
                        return true;
                    else
                        return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    /**
     * Accepts only .manifest names, so importRecordFiles visits each record once and reaches the
     * .dat by renaming the manifest path.
     */
    public static FilenameFilter getManifestFilenameFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                try {
                    if (filename.endsWith(".manifest"))
                        return true;
                    else
                        return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }


    /**
     * Decrypts the manifest for hostId into recordRoot5/<hostId>/temp, reads it as text, and fills
     * a RecordData only if the text contains a plist header. Returns null when decryption fails or
     * the text is not a plist. After a successful decryption, the decrypted copy is deleted
     * whether or not it parsed.
     */
    public final RecordData getRecordDataWithManifestFile(File recordFile, int hostId) {
        RecordData result = null;

        String tempRoot = StoragePaths.recordRoot5 + String.valueOf(hostId) + "/temp";
        // The temp folder must exist before decryptFile writes into it.
        TelviVexUtil.ensureDirExists(tempRoot);

        String tempTarget = tempRoot + "/" + recordFile.getName();
        String recordFilePath = recordFile.getAbsolutePath();
        boolean isSuccess = new LocalCrypto().decryptFile(recordFile.getAbsolutePath(), tempTarget, hostId);

        if (isSuccess) {
            String file_xml = PrivateDocUtils.readFileText(tempTarget);
            if (file_xml.contains("plist version")) {

                // strip the ".manifest" extension (9 characters)
                String record_key = recordFile.getName().substring(0, recordFile.getName().length() - 9);

                result = new RecordData();
                result.name = PrivateDocUtils.extractString(file_xml, "<key>name</key>");
                result.createTime = PrivateDocUtils.extractDate(file_xml, "<key>createtime</key>");
                result.aesKey = PrivateDocUtils.extractString(file_xml, "<key>aes</key>");
                result.duration = PrivateDocUtils.extractString(file_xml, "<key>duration</key>");
                result.authorId = hostId;
                result.filePath = recordFilePath.substring(0, recordFilePath.length() - 9) + ".dat";
                result.tempFilePath = tempRoot + "/" + record_key + ".dat";

                // msgId and fileTimeDuration must hold decimal numbers. Otherwise Long.parseLong
                // throws NumberFormatException out of this method before the temp copy is deleted.
                result.msgId = Long.parseLong(PrivateDocUtils.extractString(file_xml, "<key>msgId</key>"));
                result.showName = PrivateDocUtils.extractString(file_xml, "<key>fileShowName</key>");
                result.timeDuration = Long.parseLong(PrivateDocUtils.extractString(file_xml, "<key>fileTimeDuration</key>"));

            }

            FileUtils.deleteFile(new File(tempTarget));
        }
        return result;
    }

    /**
     * Performs the same decryption and plist check as getRecordDataWithManifestFile.
     * importRecordFiles uses it for type 4 and also passes the .manifest file. It reads only name,
     * creation time, aes, duration and author, and does not set msgId, showName or timeDuration.
     * Its tempFilePath points under recordRoot4, although decryption uses the recordRoot5 temp
     * folder.
     */
    public final RecordData getRecordDataWithDatFile(File recordFile, int hostId) {
        RecordData result = null;

        String tempRoot = StoragePaths.recordRoot5 + String.valueOf(hostId) + "/temp";
        TelviVexUtil.ensureDirExists(tempRoot);

        String tempTarget = tempRoot + "/" + recordFile.getName();
        String recordFilePath = recordFile.getAbsolutePath();
        boolean isSuccess = new LocalCrypto().decryptFile(recordFile.getAbsolutePath(), tempTarget, hostId);

        if (isSuccess) {
            String file_xml = PrivateDocUtils.readFileText(tempTarget);
            if (file_xml.contains("plist version")) {

                // strip the ".manifest" extension (9 characters)
                String record_key = recordFile.getName().substring(0, recordFile.getName().length() - 9);

                result = new RecordData();
                result.name = PrivateDocUtils.extractString(file_xml, "<key>name</key>");
                result.createTime = PrivateDocUtils.extractDate(file_xml, "<key>createtime</key>");
                result.aesKey = PrivateDocUtils.extractString(file_xml, "<key>aes</key>");
                result.duration = PrivateDocUtils.extractString(file_xml, "<key>duration</key>");
                result.authorId = hostId;
                result.filePath = recordFilePath.substring(0, recordFilePath.length() - 9) + ".dat";
                result.tempFilePath = StoragePaths.recordRoot4 + hostId + File.separator + "temp" + File.separator + record_key + ".dat";
            }

            FileUtils.deleteFile(new File(tempTarget));
        }
        return result;
    }


    /**
     * Reports whether a row's file is already present locally, and an empty metaJson counts as
     * present. The remote file name is mapped back to a local key as in getRecordFilePath. A
     * .manifest must exist and its hash must match, while a .dat only has to exist. Bad JSON or a
     * missing authorId gives false.
     */
    public final boolean dataSynced(SyncEntry item) {
        boolean resultValue = false;
        String metaStr = item.metaJson;
        if (TextUtil.isEmpty(metaStr)) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(metaStr);
            int authorId = jsonObject.getInt("authorId");
            String dataID = TelviVexUtil.getFileName(item.remotePath);
            if (dataID.contains(".manifest")) {
                String value = dataID.replace(".manifest", "");
                String val = BackupUtils.decodeShifted(value);
                String syncPath = "";
                if (BackupUtils.isValidTimestamp(val)) {
                    syncPath = authorId + File.separator + val + ".manifest";
                } else {
                    val = "version_head_1" + BackupUtils.encodeBase64(value);
                    syncPath = authorId + File.separator + val + ".manifest";
                }
                int bucketID = item.type;
                // For types other than 4 and 5 no root is prefixed, so the relative author path is
                // checked as it is.
                if (bucketID == 4) {
                    syncPath = StoragePaths.recordRoot4 + syncPath;
                } else if (bucketID == 5) {
                    syncPath = StoragePaths.recordRoot5 + syncPath;
                }
                syncPath = syncPath.replaceAll("\r|\n", "");
                boolean exist = TelviVexUtil.fileExists(syncPath);
                if (exist) {
                    String value2 = computeFileHash(new File(syncPath));
                    // computeFileHash returns the manifest's content MD5. With endsWith, a stored
                    // hash equal to that MD5 matches, and so does any suffix of it, including an
                    // empty string. A null fileHash throws, and the catch turns that into false.
                    if (value2.endsWith(item.fileHash)) {
                        resultValue = true;
                    }
                } else {
                    resultValue = false;
                }
            } else {
                String value = dataID.replace(".dat", "");
                String val = BackupUtils.decodeShifted(value);
                String syncPath = "";
                if (BackupUtils.isValidTimestamp(val)) {
                    syncPath = authorId + File.separator + val + ".dat";
                } else {
                    val = "version_head_1" + BackupUtils.encodeBase64(value);
                    syncPath = authorId + File.separator + val + ".dat";
                }
                int bucketID = item.type;
                if (bucketID == 4) {
                    syncPath = StoragePaths.recordRoot4 + syncPath;
                } else if (bucketID == 5) {
                    syncPath = StoragePaths.recordRoot5 + syncPath;
                }
                syncPath = syncPath.replaceAll("\r|\n", "");
                boolean exist = TelviVexUtil.fileExists(syncPath);
                if (exist) {
                    resultValue = true;
                } else {
                    resultValue = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultValue = false;
        }
        return resultValue;
    }

    /**
     * Checks the encrypted copy of a row. The remote file name is used as is, without decoding,
     * under the author folder of the type's root. Every occurrence of rootPrefix is then removed
     * and localRoot is prefixed. If recordRoot4 starts with rootPrefix, author 12 and name x.dat
     * end up as localRoot plus the remainder of recordRoot4 plus 12/x.dat. Only existence is
     * checked; an empty metaJson gives true, and any exception leaves false.
     */
    public final boolean encryptDataSynced(SyncEntry item) {
        boolean resultValue = false;
        String metaStr = item.metaJson;
        if (TextUtil.isEmpty(metaStr)) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(metaStr);
            int authorId = jsonObject.getInt("authorId");
            String dataID = TelviVexUtil.getFileName(item.remotePath);
            String filePath = authorId + File.separator + dataID;

            int bucketID = item.type;
            if (bucketID == 4) {
                filePath = StoragePaths.recordRoot4 + filePath;
            } else if (bucketID == 5) {
                filePath = StoragePaths.recordRoot5 + filePath;
            }
            String resultStr = filePath.replace(StoragePaths.rootPrefix, "");
            String localPath = StoragePaths.localRoot + resultStr;
            boolean exist = TelviVexUtil.fileExists(localPath);
            if (exist) {
                resultValue = true;
            } else {
                resultValue = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultValue;
    }

    /**
     * Removes rows of one type whose files no longer exist under that type's root. It first
     * gathers the relative path of every .manifest and .dat file inside the positive-numbered
     * author folders. It then drops each listed row whose relativePath is not among them. An
     * unknown bucketID or a missing root leaves the list empty, so every row listed for that code
     * is removed.
     */
    public final void performClear(Context ctx, int bucketID) {

        File parentFile = null;
        if (bucketID == 4) {
            parentFile = new File(StoragePaths.recordRoot4);
        } else if (bucketID == 5) {
            parentFile = new File(StoragePaths.recordRoot5);
        }
        ArrayList<String> fileList = new ArrayList<String>();
        if (parentFile != null) {
            if (parentFile.exists()) {
                File[] folderFiles = parentFile.listFiles(getNumberFilenameFilter());
                if (folderFiles != null) {
                    if (folderFiles.length > 0) {
                        for (File item : folderFiles) {
                            File[] dataFiles = item.listFiles(getDatFilenameFilter());
                            if (dataFiles != null) {
                                if (dataFiles.length > 0) {
                                    for (File dataItem : dataFiles) {
                                        String dataItemName = dataItem.getName();
                                        if (dataItemName.contains(".manifest")) {
                                            String filePath = relativePath(dataItem);
                                            String fKey = dataItemName.replace(".manifest", "");
                                            // Both branches add the same path, so keys starting
                                            // with version_head_1 are kept exactly like the
                                            // others.
                                            if (fKey.startsWith("version_head_1")) {
                                                fileList.add(filePath);
                                            } else {
                                                fileList.add(filePath);
                                            }
                                        } else if (dataItemName.contains(".dat")) {
                                            String filePath = relativePath(dataItem);
                                            String fKey = dataItemName.replace(".dat", "");
                                            if (fKey.startsWith("version_head_1")) {
                                                fileList.add(filePath);
                                            } else {
                                                fileList.add(filePath);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        ArrayList<SyncEntry> syncItems = BackupContentDao.listByCode(ctx, bucketID);
        if (syncItems == null)
            return;

        if (syncItems.isEmpty())
            return;

        // contains is a linear scan of the list, so the cost grows with files times rows.
        for (SyncEntry item : syncItems) {
            String remoteFilePath = item.relativePath;
            // relativePath holds the same root-relative form that relativePath() produces, so the two
            // can be compared directly.
            if (fileList.contains(remoteFilePath)) {
                continue;
            }
            BackupContentDao.removeEntry(ctx, remoteFilePath, bucketID);
        }
    }

    /**
     * Clears stale rows for type 4, then type 5, and returns false in every case.
     */
    public boolean removeAllStaleFiles(Context ctx) {

        performClear(ctx, 4);
        performClear(ctx, 5);


        return false;
    }

    /**
     * Uses encryptDataSynced for encrypted rows and dataSynced otherwise, and returns that result
     * unchanged.
     */
    public boolean checkRecordSync(Context Context, String tableName, SyncEntry item, boolean encrypted) {
        boolean checkSync = false;
        if (encrypted) {
            checkSync = encryptDataSynced(item);
        } else {
            checkSync = dataSynced(item);
        }
        return checkSync;
    }

    /**
     * Imports type 4, then type 5, passing userID on as the workType stored in each row.
     */
    public void syncAllRecords(Context ctx, int clientVersion, int userID, String tableName) {
        importRecordFiles(ctx, 4, userID);
        importRecordFiles(ctx, 5, userID);
    }

    /**
     * Processes each .manifest inside each positive-numbered author folder under the root for
     * attachType. It reads the record, then brings both the manifest and its .dat into the table.
     * Each file is copied to localRoot under its relative path, and its row is inserted or updated
     * with uploadStatus 0. An unknown type or a missing root does nothing.
     */
    public final void importRecordFiles(Context ctx, int attachType, int packageId) {
        File sourceRoot = null;
        if (attachType == 4) {
            sourceRoot = new File(StoragePaths.recordRoot4);
        } else if (attachType == 5) {
            sourceRoot = new File(StoragePaths.recordRoot5);
        }
        if (sourceRoot != null) {
            if (sourceRoot.exists()) {
                File[] folderFiles = sourceRoot.listFiles(getNumberFilenameFilter());
                SecureMediaStore ffc = new SecureMediaStore();
                if (folderFiles != null) {
                    if (folderFiles.length > 0) {
                        for (File item : folderFiles) {
                            String name = item.getName();
                            // The number filter only passes names that parseInt accepts, so this
                            // parse does not fail.
                            int hostId = Integer.parseInt(name);

                            File[] dataFiles = item.listFiles(getManifestFilenameFilter());
                            if (dataFiles != null) {
                                if (dataFiles.length > 0) {
                                    for (File dataItem : dataFiles) {
                                        String item_filePath = dataItem.getPath();
                                        String dataFilePath = item_filePath.replace(".manifest", ".dat");

                                        // The manifest's relative path is both the lookup key for
                                        // its row and its target path under localRoot.
                                        String manifestPath = relativePath(dataItem);

                                        String fKey = dataItem.getName().replace(".manifest", "");
                                        if (fKey.startsWith("version_head_1")) {
                                            // keys with the version header are only decoded, not imported
                                            BackupUtils.decodeBase64(fKey.replace("version_head_1", ""));
                                        } else {
                                            String originKey = fKey;
                                            // The shifted key becomes the file name in the remote
                                            // paths, and getRecordFilePath and dataSynced undo it
                                            // with decodeShifted.
                                            String shortKey = BackupUtils.encodeShifted(originKey);
                                            String fileRemotePath = buildManifestPath(attachType, hostId, shortKey);
                                            File datFile = new File(dataFilePath);
                                            String datPath = relativePath(datFile);

                                            RecordData rData = null;
                                            if (attachType == 4) {
                                                rData = getRecordDataWithDatFile(dataItem, hostId);
                                            } else if (attachType == 5) {
                                                rData = getRecordDataWithManifestFile(dataItem, hostId);
                                            }

                                            // A null record, from failed decryption or a non-plist
                                            // manifest, skips both rows for this manifest.
                                            if (rData != null) {
                                                SyncEntry dbItem = BackupContentDao.findByCodeAndKey(ctx, attachType, manifestPath);
                                                String md5value = computeFileHash(dataItem);
                                                String metaJson = buildAuthorJson(attachType, rData);

                                                if (dbItem != null) {
                                                    // An unchanged manifest hash moves on to the next
                                                    // manifest, so the .dat row below is not refreshed
                                                    // either.
                                                    if (dbItem.fileHash.equals(md5value)) {
                                                        continue;
                                                    } else {
                                                        String target_path = StoragePaths.localRoot + manifestPath;
                                                        TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(target_path));

                                                        // A result of -1 skips this manifest and its .dat. A
                                                        // result of 0 makes a plain copy here. Any other
                                                        // value goes on to write the row without copying.
                                                        int result = ffc.verifyFileByIndex(item_filePath, target_path, rData.authorId);
                                                        if (result == -1) {
                                                            continue;
                                                        } else if (result == 0) {
                                                            TelviVexUtil.copyFile(item_filePath, target_path);
                                                        }

                                                        dbItem.workType = packageId;
                                                        dbItem.relativePath = manifestPath;
                                                        dbItem.remotePath = fileRemotePath;
                                                        dbItem.type = attachType;
                                                        dbItem.fileSize = dataItem.length();
                                                        dbItem.updateTime = System.currentTimeMillis();
                                                        dbItem.fileHash = md5value;
                                                        dbItem.metaJson = metaJson;
                                                        dbItem.uploadStatus = 0;
                                                        // The existing row keeps its id, so updateOrInsert
                                                        // rewrites it in place.
                                                        BackupContentDao.updateOrInsert(ctx, dbItem, dbItem.id);
                                                    }
                                                } else {
                                                    String target_path = StoragePaths.localRoot + manifestPath;
                                                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(target_path));

                                                    int result = ffc.verifyFileByIndex(item_filePath, target_path, rData.authorId);
                                                    if (result == -1) {
                                                        continue;
                                                    } else if (result == 0) {
                                                        TelviVexUtil.copyFile(item_filePath, target_path);
                                                    }

                                                    // A new row starts with retryCount 0 and an empty
                                                    // extra.
                                                    SyncEntry syncItem = new SyncEntry();
                                                    syncItem.relativePath = manifestPath;
                                                    syncItem.remotePath = fileRemotePath;
                                                    syncItem.fileSize = dataItem.length();
                                                    syncItem.uploadStatus = 0;
                                                    syncItem.extra = "";
                                                    syncItem.type = attachType;
                                                    syncItem.workType = packageId;
                                                    syncItem.retryCount = 0;
                                                    syncItem.updateTime = System.currentTimeMillis();
                                                    syncItem.fileHash = md5value;
                                                    syncItem.metaJson = metaJson;
                                                    BackupContentDao.insert(ctx, syncItem);
                                                }

                                                SyncEntry dbItem2 = BackupContentDao.findByCodeAndKey(ctx, attachType, datPath);
                                                // This is computed from dataItem, the manifest, so
                                                // it equals md5value rather than the name hash
                                                // computeFileHash would give the .dat.
                                                String md5value2 = computeFileHash(dataItem);
                                                // The .dat row carries the full record meta from
                                                // getRecordMetaJson, while the manifest row carries
                                                // only the author.
                                                String metaJson2 = getRecordMetaJson(attachType, rData);
                                                if (dbItem2 != null) {
                                                    String target_path2 = StoragePaths.localRoot + datPath;
                                                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(target_path2));
                                                    // The .dat is copied without verifyFileByIndex each
                                                    // time its manifest reaches this point.
                                                    TelviVexUtil.copyFile(dataFilePath, target_path2);

                                                    dbItem2.workType = packageId;
                                                    dbItem2.relativePath = datPath;
                                                    dbItem2.remotePath = buildRemoteUrl(attachType, hostId, shortKey);
                                                    dbItem2.type = attachType;
                                                    dbItem2.fileSize = datFile.length();
                                                    dbItem2.updateTime = System.currentTimeMillis();
                                                    dbItem2.fileHash = md5value2;
                                                    dbItem2.metaJson = metaJson2;
                                                    dbItem2.uploadStatus = 0;
                                                    BackupContentDao.updateOrInsert(ctx, dbItem2, dbItem2.id);
                                                } else {
                                                    String target_path2 = StoragePaths.localRoot + datPath;
                                                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(target_path2));
                                                    TelviVexUtil.copyFile(dataFilePath, target_path2);

                                                    SyncEntry syncItem2 = new SyncEntry();
                                                    syncItem2.relativePath = datPath;
                                                    syncItem2.remotePath = buildRemoteUrl(attachType, hostId, shortKey);
                                                    syncItem2.fileSize = datFile.length();
                                                    syncItem2.uploadStatus = 0;
                                                    syncItem2.extra = "";
                                                    syncItem2.type = attachType;
                                                    syncItem2.workType = packageId;
                                                    syncItem2.retryCount = 0;
                                                    syncItem2.updateTime = System.currentTimeMillis();
                                                    syncItem2.fileHash = md5value2;
                                                    syncItem2.metaJson = metaJson2;
                                                    BackupContentDao.insert(ctx, syncItem2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a row's local file to rootPrefix plus relativePath. A missing localFilePath is filled
     * in on the task itself, from localRoot and relativePath. Manifests go through
     * verifyEncryptedFile with the author id from metaJson and are copied only when it returns 0.
     * An empty or unreadable metaJson copies nothing. Other files are copied directly.
     */
    public void moveRecordFile(Context ctx, String sourceRoot, String destRoot, SyncEntry task, boolean encrypted) {
        String targetFile = buildBackupPath(task.relativePath);
        TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(targetFile));

        if (TextUtil.isEmpty(task.localFilePath)) {
            task.localFilePath = StoragePaths.localRoot + task.relativePath;
        }

        // The file kind is decided by remotePath containing .manifest anywhere in it.
        if (task.remotePath.contains(".manifest")) {
            String localFile = task.localFilePath;
            String metaStr = task.metaJson;
            if (!TextUtil.isEmpty(metaStr)) {
                SecureMediaStore ffc = new SecureMediaStore();
                try {
                    JSONObject jsonObject = new JSONObject(metaStr);
                    int hostId = jsonObject.getInt("authorId");
                    int saveResult = ffc.verifyEncryptedFile(localFile, targetFile, hostId + "");
                    if (saveResult == 0) {
                        TelviVexUtil.copyFile(localFile, targetFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            String localFile = task.localFilePath;
            TelviVexUtil.copyFile(localFile, targetFile);
        }

    }

    /**
     * For example, category 5, owner 12 and recordId k give audioMessageDirPath plus 12/k. Any
     * other category gives an empty string.
     */
    public final String buildRemoteUrl(int category, int owner, String recordId) {
        String remoteUrl = "";
        if (category == 4) {
            remoteUrl = StorageConfig.audioBoxDirPath + owner + "/" + recordId;
        } else if (category == 5) {
            remoteUrl = StorageConfig.audioMessageDirPath + owner + "/" + recordId;
        }
        return remoteUrl;
    }

    /**
     * Accepts names that parse to a positive int, such as 12. Names like 0, -3 or temp are
     * rejected, and the parse error is printed.
     */
    public FilenameFilter getNumberFilenameFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                try {
                    if (Integer.parseInt(filename) > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }


    /**
     * Reverses relativePath for paths that began with rootPrefix.
     */
    public final String buildBackupPath(String fileName) {
        return StoragePaths.rootPrefix + fileName;
    }


    /**
     * Builds the same path as buildRemoteUrl with .manifest appended, and returns an empty string
     * for other categories.
     */
    public final String buildManifestPath(int category, int owner, String hashString) {

        String manifestPath = "";
        if (category == 4) {
            manifestPath = StorageConfig.audioBoxDirPath + owner + "/" + hashString + ".manifest";
        } else if (category == 5) {
            manifestPath = StorageConfig.audioMessageDirPath + owner + "/" + hashString + ".manifest";
        }
        return manifestPath;
    }


    /**
     * The JSON holds only recordData.authorId, which dataSynced, encryptDataSynced and
     * moveRecordFile read back as authorId.
     */
    public String buildAuthorJson(int authorID, RecordData recordData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authorId", recordData.authorId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("getPicMetaJsonAction", e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * replace removes every occurrence of rootPrefix, not only a leading one. A path without it
     * comes back unchanged.
     */
    public final String relativePath(File target) {
        String parentpath = target.getPath();
        return parentpath.replace(StoragePaths.rootPrefix, "");
    }

    /**
     * A .dat is hashed by the MD5 of its file name's bytes, not its content, so renaming changes
     * the hash and editing the content does not. A .manifest is hashed by its content through
     * fileMd5. Any other suffix yields an empty string.
     */
    public final String computeFileHash(File target) {
        String hashString = "";
        String relativeFilePath = relativePath(target);
        if (relativeFilePath.endsWith(".dat")) {

            String fileName = target.getName();
            hashString = new Md5Hasher().md5Hex(fileName.getBytes());

        } else if (relativeFilePath.endsWith(".manifest")) {
            hashString = new Md5Hasher().fileMd5(target.getPath());
        }
        return hashString;
    }

}
