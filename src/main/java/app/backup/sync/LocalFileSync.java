/*
 * Mirrors encrypted documents under the document root into backup rows of type 3 and restores them
 * again. syncLocalFiles scans the documents, reads each file's manifest and computes a hash. New
 * or changed files are copied into the temp directory and saved as SyncEntry rows with a JSON meta
 * block built by buildMetaJson. isFileUpToDate repeats the same hash rule against a stored entry.
 * cleanUnmatchedFiles drops rows whose file is no longer found. deleteLocalFile uses the stored
 * meta path to swap a local file for its temp copy. All locations come from the static
 * StoragePaths and StorageConfig values.
 */
package app.backup.sync;

import android.content.Context;

import app.message.restore.SyncEntry;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto2.Md5Hasher;
import app.crypto.file.SecureMediaStore;
import app.backup.db.BackupContentDao;
import app.util.doc.PrivateDocUtils;
import app.util.FileScanner;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import ws.cysano.im.model.private_doc.PrivateDocData;

public class LocalFileSync {


    /**
     * Strips the document root from the path and returns the first remaining character, which
     * parsePrivateDoc receives alongside the manifest. For example, docRoot + "3/a.manifest" gives
     * "3". If nothing is left after stripping, substring throws, the exception is caught and the
     * default "1" is returned.
     */
    public final String getLeadingChar(String filepath) {
        String origPath = "1";
        try {
            filepath = filepath
                    .replace(StoragePaths.docRoot,
                            "");
            origPath = filepath.substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return origPath;
    }
    /**
     * Deletes every type-3 backup row whose relativePath is not among the scanned documents. A
     * null or empty backup list ends the method early, and it returns false on every path,
     * including after removals.
     */
    public boolean cleanUnmatchedFiles(Context context){
        ArrayList<String> localFiles = new ArrayList<>();
        localFiles = FileScanner.collectDocuments();
        ArrayList<SyncEntry> backupList = BackupContentDao.listByCode(context,3);
        if(backupList==null){
            return false;
        }
        if(backupList.isEmpty()){
            return false;
        }
        for (SyncEntry entry :
                backupList) {
            String relativePath = entry.relativePath;
            if (!localFiles.contains(relativePath)) {
                BackupContentDao.removeEntry(context, relativePath, 3);
            }
        }
        return false;
    }
    /**
     * The stored hash is compared with one recomputed from the file named in metaJson; the path
     * argument is overwritten. An entry with no meta counts as up to date. A missing file or an
     * unparseable manifest counts as stale. Any exception falls through to true.
     */
    public boolean isFileUpToDate(Context context, String path, SyncEntry entry,boolean copy) {
        String name = "";

        if (TextUtil.isEmpty(entry.metaJson)) {
            return true;
        }
        try {
            JSONObject meta = new JSONObject(entry.metaJson);
            name = meta.getString("path");
            String md5 = entry.fileHash;
            // The stored meta path may carry the configured docDirPath prefix. Stripping it and
            // prefixing docRoot turns the path into an absolute path.
            name = name.replace(StorageConfig.docDirPath, "");
            path = StoragePaths.docRoot + name;
            // This File is built before a .dat path is switched to its .manifest, so the existence
            // check below tests the data file itself.
            File file  = new File(path);
            // a .dat file is described by its .manifest
            if(path.endsWith(".dat")){
                path = path.substring(0,path.length()-4)+ ".manifest";
            }else if(path.endsWith(".manifest")){

            }
            PrivateDocData privateDocData=  PrivateDocUtils.parsePrivateDoc(new File(path),getLeadingChar(path)
            );
            if(privateDocData==null){
                return false;
            }
            Md5Hasher md5Hasher  = new Md5Hasher();
            if(!file.exists()){
                return false;
            }
            else{
                String MD5 = null;
                // A .dat file is hashed by its manifest's name with ".dat" ensured, not by its
                // content; a .manifest file is hashed by its bytes. The name check uses the
                // unswapped name, while the manifest check uses the possibly swapped path.
                if(name.endsWith(".dat")){
                    if(privateDocData.name.endsWith(".dat")){
                        MD5 = md5Hasher.md5Hex(privateDocData.name.getBytes());
                    }else{
                        MD5 = md5Hasher.md5Hex((privateDocData.name+".dat").getBytes());
                    }
                }else if(path.endsWith(".manifest")){
                    MD5 = md5Hasher.fileMd5(path);
                }
                if(MD5.equals(md5)){
                    return true;
                }else{
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }



    /**
     * For each scanned document, a type-3 row keyed by the scanned path is looked up. It is
     * compared by hash and, if new or changed, copied to the temp directory and inserted or
     * updated with uploadStatus 0. Files that are neither .dat nor .manifest, and files whose
     * manifest fails to parse, are skipped. Nothing happens if docRoot does not exist.
     */
    public void syncLocalFiles(Context context,int backup,int category,String documentFolder) {
        String name = "";
        String fullPath = "";
        File DocDir = new File(StoragePaths.docRoot);
        if (DocDir.exists()) {
            ArrayList<String> localFiles = FileScanner.collectDocuments();
            Md5Hasher md5Hasher  = new Md5Hasher();
            SecureMediaStore secureMediaStore = new SecureMediaStore();
            for(String path:localFiles){
                // name is the path relative to the document root. path keeps the scanned form and
                // is used as the row key and relativePath.
                name = path.replace(StorageConfig.docDirPath,"");
                fullPath = StoragePaths.docRoot
                        + name;
                File file = new File(StoragePaths.docRoot+name);
                // a .dat file is described by its .manifest
                if (fullPath.endsWith(".dat")) {

                    fullPath = fullPath.substring(0,fullPath.length()-4)+ ".manifest";

                }else if(fullPath.endsWith(".manifest")){

                }else{
                    // Only .dat and .manifest files take part; every other extension is skipped.
                    continue;
                }

                File fullFile = new File(fullPath);
                PrivateDocData privateDocData=  PrivateDocUtils.parsePrivateDoc(fullFile,getLeadingChar(fullPath)
                );
                if(privateDocData==null){
                    // A manifest that fails to parse is skipped; later files are still
                    // processed.
                    continue;
                }
                // Rows are found by backup code 3 and the raw scanned path, the same key
                // cleanUnmatchedFiles compares against.
                SyncEntry checkEntry = BackupContentDao.findByCodeAndKey(context,3,path);
                if(checkEntry!=null){
                    String MD5 = null;
                    // For a .dat whose manifest name is "photo", the hash is md5Hex("photo.dat").
                    // If the manifest name is "photo.dat", no second suffix is added.
                    if(name.endsWith(".dat")){
                        if(privateDocData.name.endsWith(".dat")){
                            MD5 = md5Hasher.md5Hex(privateDocData.name.getBytes());
                        }else{
                            MD5 = md5Hasher.md5Hex((privateDocData.name+".dat").getBytes());
                        }
                    }else if(fullPath.endsWith(".manifest")){
                        MD5 = md5Hasher.fileMd5(fullPath);
                    }else{
                        MD5 = "";
                    }
                    // A matching hash means the file is unchanged, so no copy is made and the row
                    // is left alone.
                    if(MD5.equals(checkEntry.fileHash)){

                    }else{
                        // The source is read relative to rootDir and staged under tempDir at the
                        // same relative path. The parent directory is created first so the copy
                        // has somewhere to land.
                        String originFile = StoragePaths.rootDir + path;
                        String targetFile = StoragePaths.tempDir + path;
                        TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(targetFile));
                        if (originFile.endsWith(".manifest")) {
                            // For a manifest, -1 skips this file without touching the row. A
                            // result of 0 does a plain copy. Any other result copies nothing here
                            // but still rewrites the row.
                            int checkResult = secureMediaStore.verifyFileByIndex(originFile, targetFile, privateDocData.flag);
                            if (checkResult == -1) {
                                continue;
                            } else if (checkResult == 0) {
                                TelviVexUtil.copyFile(originFile, targetFile);
                            }
                        }else{
                            TelviVexUtil.copyFile(originFile, targetFile);
                        }
                        checkEntry.relativePath = path;
                        // The remote path is the documents directory plus the relative name, with
                        // every occurrence of StorageConfig.space removed.
                        checkEntry.remotePath = (StorageConfig.documentDirPath + name).replace(StorageConfig.space,"");
                        checkEntry.uploadStatus = 0;
                        checkEntry.extra = "";
                        checkEntry.type = 3;
                        checkEntry.workType = category;
                        checkEntry.metaJson = buildMetaJson(privateDocData.name,name,privateDocData.flag,privateDocData.ownerId);
                        checkEntry.updateTime = System.currentTimeMillis();
                        checkEntry.fileHash = MD5;
                        // The size comes from the scanned file, which for a .dat is the data file
                        // rather than its manifest.
                        checkEntry.fileSize = file.length();
                        // The existing id is passed so the row is rewritten in place.
                        BackupContentDao.updateOrInsert(context,checkEntry,checkEntry.id);
                    }
                }else{
                    // This branch builds a fresh row with the same hashing, staging and field
                    // rules as the update branch, then inserts it.
                    SyncEntry syncEntry = new SyncEntry();
                    String MD5 = null;
                    if(name.endsWith(".dat")){
                        if(privateDocData.name.endsWith(".dat")){
                            MD5 = md5Hasher.md5Hex(privateDocData.name.getBytes());
                        }else{
                            MD5 = md5Hasher.md5Hex((privateDocData.name+".dat").getBytes());
                        }
                    }else if(fullPath.endsWith(".manifest")){
                        MD5 = md5Hasher.fileMd5(fullPath);
                    }else{
                        MD5 = "";
                    }
                    String originFile = StoragePaths.rootDir + path;
                    String targetFile = StoragePaths.tempDir + path;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(targetFile));
                    if (originFile.endsWith(".manifest")) {
                        int checkResult = secureMediaStore.verifyFileByIndex(originFile, targetFile, privateDocData.flag);
                        if (checkResult == -1) {
                            continue;
                        } else if (checkResult == 0) {
                            TelviVexUtil.copyFile(originFile, targetFile);
                        }
                    }else{
                        TelviVexUtil.copyFile(originFile, targetFile);
                    }
                    syncEntry.relativePath = path;
                    syncEntry.remotePath = (StorageConfig.documentDirPath + name).replace(StorageConfig.space,"");
                    syncEntry.uploadStatus = 0;
                    syncEntry.extra = "";
                    syncEntry.type = 3;
                    syncEntry.workType = category;
                    syncEntry.uploadStatus = 0;
                    syncEntry.metaJson = buildMetaJson(privateDocData.name,name,privateDocData.flag,privateDocData.ownerId);
                    syncEntry.updateTime = System.currentTimeMillis();
                    syncEntry.fileHash = MD5;
                    syncEntry.fileSize = file.length();
                    BackupContentDao.insert(context,syncEntry);
                }

            }
        }
    }


    /**
     * Packs the meta block stored in SyncEntry.metaJson. Keys are "path" from localpath, "aeskey"
     * from the date argument (callers pass the owner id), "name" from fileKey and "authorId" from
     * fileIndex (callers pass the manifest flag). A platform marker is added whose key and value
     * are the same string.
     */
    public static String buildMetaJson(String fileKey,String localpath,int fileIndex,String date) {
        JSONObject meta = new JSONObject();
        try {
            meta.put("path", localpath);
            meta.put("aeskey", date);
            // A manifest's name gets ".manifest" appended, so "photo" is stored as
            // "photo.manifest".
            if(localpath.endsWith(".manifest")){
                meta.put("name",fileKey + ".manifest");
            }else{
                meta.put("name", fileKey);
            }
            meta.put("authorId", fileIndex);
            meta.put(StorageConfig.platformAndroid, StorageConfig.platformAndroid);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("createMetaJsonAction", e.getMessage());
        }
        return meta.toString();
    }

    /**
     * Builds docDirPath plus the meta "path". If metaJson does not parse or lacks "path", only
     * docDirPath is returned.
     */
    public static String resolveLocalPath(SyncEntry itm) {
        String meta = itm.metaJson;
        String localPath = StorageConfig.docDirPath;
        try{
            JSONObject metaObj = new JSONObject(meta);
            String remotePath = metaObj.getString("path");
            localPath += remotePath;
        }catch (Exception e){
            e.printStackTrace();
        }


        return localPath;
    }
    /**
     * Uses the meta "path" to find the local file under docRoot and its staged copy under tempDir
     * plus docDirPath. When the local file exists, it is deleted and replaced from the staged
     * copy, and the staged copy is then deleted. Empty meta does nothing.
     */
    public void deleteLocalFile(Context context,String path,String backupPath,SyncEntry itm,boolean deleteLocalFile){
        String meta = itm.metaJson;
        if (TextUtil.isEmpty(meta)) {
            return;
        }
        SecureMediaStore secureMediaStore = new SecureMediaStore();
        try{
            JSONObject metaObj = new JSONObject(meta);
            String remotePath = metaObj.getString("path");
            // authorId falls back to 1 when absent; it becomes the index string passed to
            // verifyFile.
            int fileIndex = 1;
            try{
                fileIndex = metaObj.getInt("authorId");
            }catch (Exception e){
                e.printStackTrace();
            }
            StringBuffer localPath = new StringBuffer(
                    StoragePaths.docRoot);
            localPath.append(remotePath);
            String targetFilePath = StoragePaths.tempDir+ StorageConfig.docDirPath+remotePath;
            // Both resolved paths must stay inside their base directories after canonicalisation.
            // A meta path containing "../" segments that climb out therefore ends the method
            // before anything is deleted.
            if (!isInsideDir(StoragePaths.docRoot, localPath.toString())
                    || !isInsideDir(StoragePaths.tempDir + StorageConfig.docDirPath, targetFilePath)) {
                return;
            }
            FileUtils.preparePath(localPath.toString());
            File targetFile = new File(targetFilePath);
            File file = new File(localPath.toString());
            // Nothing is restored when the local file is absent; the staged copy is also left in
            // place in that case.
            if (file.exists()) {
                file.delete();
                try {
                    if(targetFilePath.endsWith(".manifest")) {
                        // A staged manifest is verified first, and a plain copy is made only when
                        // verification returns 0. Other file types are copied directly.
                        int checkResult = secureMediaStore.verifyFile(targetFilePath, localPath.toString(), String.valueOf(fileIndex));
                        if (checkResult == 0) {
                            TelviVexUtil.copyFile(targetFilePath, localPath.toString());
                        }
                    }else{
                        TelviVexUtil.copyFile(targetFilePath, localPath.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The staged copy is removed even when the copy above threw, because that
                // exception is caught inside.
                targetFile.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Compares canonical forms, so symlinks and "." or ".." segments are resolved first. The
     * trailing separator stops a sibling prefix from matching: with base "/a/doc", the path
     * "/a/doc2/x" is rejected, while "/a/doc/x" and "/a/doc" itself pass.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


}
