/*
 * Downloads one image of a group MMS message over HTTP, stores it locally and records the outcome
 * in the message table. startDownload reads the URL set from the message's JSON subPath and starts
 * a task for the big URL. runDownload claims the task's prefix plus id key in the shared
 * runningKeys set, then works on a new thread. That thread fetches into a temporary file under
 * TEMP_DIR through openStream and saveStreamTo, and saves it into the scaled or thumbnail
 * directory through LocalCrypto or a scaled bitmap. It then writes -12 on success or -10 on
 * failure into the fileProgress and messageHigh columns, deletes the temp file, releases the key
 * and sends a broadcast.
 */
package app.mms.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.chat.background.FileUtil;
import app.chat.util.PhotoUtil;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class MmsDownloadTask {
    /**
     * Passed unchanged to LocalCrypto and PhotoUtil.sendBitmap when the image is written.
     */
    public int slot;
    /**
     * Row id of the message in the chat group message table; every status update goes to this row,
     * and it forms the duplicate key together with prefix.
     */
    public long id;
    public String url;
    /**
     * 1 selects the big image, stored in SCALED_DIR with prefix big_; any other value gets prefix
     * small_, while the branches in runDownload act only on 1 or 2.
     */
    public int kind;
    /**
     * Number of keys in the message's URL JSON; with 1, this one download sets both status
     * columns, with 2 it sets only the column for its own kind.
     */
    public int keyCount;

    /**
     * Local name shared by the temp file, after the prefix, and by the saved files in SCALED_DIR
     * and THUMB_DIR.
     */
    public String fileName;

    /**
     * Chosen from kind in the constructor; it keeps the two sizes of one message apart, both in
     * runningKeys and in the temp file name.
     */
    public String prefix;

    // keys (prefix + id) of the downloads already started
    public static Set<String> runningKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Example: kind 1 and id 42 give prefix big_ and running key big_42.
     */
    public MmsDownloadTask(long id, int slot, String url, int kind, int keyCount, String fileName) {
        this.id = id;
        this.slot = slot;
        this.url = url;
        this.kind = kind;
        this.prefix = 1 == kind ? "big_" : "small_";
        this.keyCount = keyCount;
        this.fileName = fileName;
    }

    /**
     * Returns at once, because the work runs on a new thread. synchronized locks only this task,
     * so duplicates across tasks are stopped by the shared set, not by the lock.
     */
    public synchronized void runDownload(){
        // Set.add returns false while another task with the same prefix and id is still running,
        // so a second request for the same image is dropped instead of downloading twice.
        if(!runningKeys.add(prefix+id)) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts true and is cleared on each failure path; it decides which status columns
                // get -10 below.
                boolean success = true;
                // Built as TEMP_DIR plus prefix plus fileName, from the same prefixed name that
                // tryFetch is given, so it names the downloaded file that is read and later
                // deleted.
                String tempFile = joinPath(MmsDownloadTask.this,StoragePaths.TEMP_DIR,getPrefix(MmsDownloadTask.this));
                // tryFetch first runs copyFile on TEMP_DIR and then downloads; false from either
                // step goes straight to the failure handling.
                if(tryFetch(MmsDownloadTask.this,getUrl(MmsDownloadTask.this),getPrefix(MmsDownloadTask.this) + getFileName(MmsDownloadTask.this))) {
                    String destineDir;

                    // destineDir is the full target path, directory plus fileName; kind 1 goes to
                    // SCALED_DIR, every other kind to THUMB_DIR.
                    if(1 == getKind(MmsDownloadTask.this)) {
                        destineDir = joinPath(MmsDownloadTask.this,StoragePaths.SCALED_DIR,"");
                        tryCopy(MmsDownloadTask.this,StoragePaths.SCALED_DIR,""+ getFileName(MmsDownloadTask.this));
                    } else {
                        destineDir = joinPath(MmsDownloadTask.this,StoragePaths.THUMB_DIR,"");
                        tryCopy(MmsDownloadTask.this,StoragePaths.THUMB_DIR,""+ getFileName(MmsDownloadTask.this));
                    }

                    boolean saveFileSucceed = false;
                    // Only the small image of a two-key message goes through saveImage, which
                    // checks the image's shape; every other case encrypts the downloaded file as
                    // it is.
                    if(2 == getKeyCount(MmsDownloadTask.this) && 2 == getKind(MmsDownloadTask.this)){
                        // small image of a two-key download: non-square images are saved as thumbnails
                        saveFileSucceed = saveImage(tempFile, destineDir, getSlot(MmsDownloadTask.this));
                    } else {
                        saveFileSucceed = saveOriginal(tempFile, destineDir, getSlot(MmsDownloadTask.this));
                    }

                    // After a failed save the target file is deleted in the else branch, and the
                    // failure handling below writes -10.
                    if(saveFileSucceed){
                        String thumbnailPath = joinPath(MmsDownloadTask.this, StoragePaths.THUMB_DIR, "");

                        // With a single key the one download has to fill both sizes, so the big
                        // image also produces a thumbnail in THUMB_DIR.
                        if(1 == getKeyCount(MmsDownloadTask.this) ) {
                            if(1 == getKind(MmsDownloadTask.this)) {
                                tryCopy(MmsDownloadTask.this,StoragePaths.THUMB_DIR, ""+ getFileName(MmsDownloadTask.this));

                                // Reads the temp file again; it is still present because it is
                                // deleted only after this whole block.
                                success = saveThumbnail(tempFile, thumbnailPath, getSlot(MmsDownloadTask.this));

                                if(success) {
                                    // Both columns are set to -12 only after the thumbnail is
                                    // written, and the pic-downloaded broadcast follows the
                                    // database writes.
                                    ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                                            getId(MmsDownloadTask.this), -12, "fileProgress");
                                    ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                                            getId(MmsDownloadTask.this), -12, "messageHigh");

                                    BroadcastSender.sendBroadcast("action_briveto_pic_downloaded",
                                            UserSession.getInstance().getAppContext());
                                }else{
                                    // On thumbnail failure both the thumbnail and the saved big
                                    // file are removed, so no half-finished pair is left.
                                    FileUtils.deleteFile(new File(thumbnailPath));
                                    FileUtils.deleteFile(new File(destineDir));

                                    success = false;
                                }

                            }else if(2 == getKind(MmsDownloadTask.this)){
                                // A single-key small download copies the file already saved in
                                // THUMB_DIR into SCALED_DIR, so the same image serves as the big
                                // one.
                                String bigPath = joinPath(MmsDownloadTask.this, StoragePaths.SCALED_DIR, "");
                                tryCopy(MmsDownloadTask.this,StoragePaths.SCALED_DIR, ""+ getFileName(MmsDownloadTask.this));

                                FileUtil.copyFile(thumbnailPath, bigPath);
                                ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                                        getId(MmsDownloadTask.this), -12, "fileProgress");
                                ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                                        getId(MmsDownloadTask.this), -12, "messageHigh");
                            }
                        }

                        // With two keys each size updates only its own column, big sets
                        // messageHigh and small sets fileProgress, and only while the stored value
                        // is still 0 or -10.
                        if(2 == getKeyCount(MmsDownloadTask.this)){
                            // The row is read fresh; if this returns null, nothing is updated.
                            ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageById(null,
                                    getId(MmsDownloadTask.this));
                            if(message != null){
                                if(1 == getKind(MmsDownloadTask.this)){
                                    int messageHigh = message.messageHigh;
                                    // Example: a messageHigh of -10 left by an earlier failed try
                                    // is overwritten with -12 and the broadcast is sent; any other
                                    // stored value leaves the row unchanged.
                                    if(messageHigh == 0 || -10 == messageHigh){
                                        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                                                getId(MmsDownloadTask.this), -12, "messageHigh");
                                        BroadcastSender.sendBroadcast("action_briveto_pic_downloaded",
                                                UserSession.getInstance().getAppContext());
                                    }
                                }else if(2 == getKind(MmsDownloadTask.this)){
                                    int fileProgress = message.fileProgress;
                                    if(fileProgress == -10 || fileProgress == 0){
                                        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                                                getId(MmsDownloadTask.this), -12, "fileProgress");
                                    }
                                }
                            }
                        }
                    } else {
                        success = false;

                        FileUtils.deleteFile(new File(destineDir));
                    }
                    //net download failed
                } else {
                    success = false;
                }

                //delete tempfile
                FileUtils.deleteFile(new File(tempFile));

                // Failure writes -10 to the same columns that success would have set: both for one
                // key, or only the column of this kind for two keys.
                if(!success){
                    if(1 == getKeyCount(MmsDownloadTask.this)){
                        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance()
                                .getAppContext(), getId(MmsDownloadTask.this), -10, "fileProgress");
                        ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance()
                                .getAppContext(), getId(MmsDownloadTask.this), -10, "messageHigh");
                    }else if(2 == getKeyCount(MmsDownloadTask.this)){
                        if(1 == getKind(MmsDownloadTask.this)){
                            //high download failed
                            ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance()
                                    .getAppContext(), getId(MmsDownloadTask.this), -10, "messageHigh");
                        }else if(2 == getKind(MmsDownloadTask.this)){
                            //low download failed
                            ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance()
                                    .getAppContext(), getId(MmsDownloadTask.this), -10, "fileProgress");
                        }
                    }
                }

                // Releasing the key allows a later retry of the same image; it comes after the
                // status writes, so a retry cannot start while they are pending.
                runningKeys.remove(getPrefix(MmsDownloadTask.this) + getId(MmsDownloadTask.this));

                // Sent whether the download succeeded or failed.
                BroadcastSender.sendBroadcast("NORMAL_SMS_DELIVERED_ACTION",
                        UserSession.getInstance().getAppContext());
            }
        }).start();
    }

    /**
     * Static accessors used by the anonymous Runnable; each returns the matching field of the
     * given task.
     */
    public static String getPrefix(MmsDownloadTask task){
        return task.prefix;
    }

    /**
     * Joins directory, suffix and fileName by plain concatenation with no separator added, e.g.
     * TEMP_DIR, big_ and pic.jpg give TEMP_DIR followed by big_pic.jpg.
     */
    public static String joinPath(MmsDownloadTask task,String s,String suffix){
        return task.joinWithFileName(s,suffix);
    }

    public static String getUrl(MmsDownloadTask task){
        return task.url;
    }

    public static String getFileName(MmsDownloadTask task){
        return task.fileName;
    }

    public static boolean tryFetch(MmsDownloadTask task,String src,String dest){
        return task.fetchToPath(src,dest);
    }

    public static int getKind(MmsDownloadTask task){
        return task.kind;
    }

    public static boolean tryCopy(MmsDownloadTask task,String dir,String key){
        return task.copyFile(dir,key);
    }

    public static int getKeyCount(MmsDownloadTask task){
        return task.keyCount;
    }

    public static int getSlot(MmsDownloadTask task){
        return task.slot;
    }

    public static long getId(MmsDownloadTask task){
        return task.id;
    }

    public static String concat(String first, String second){
        return first + second;
    }

    public final String joinWithFileName(String _sdcard, String suffix){
        return _sdcard+suffix+fileName;
    }

    /**
     * Calls FileUtil.getFileInDir for dir and fileName and ignores its return value; the result is
     * false only when that call throws IOException.
     */
    public final boolean copyFile(String dir,String fileName){
        FileUtil fileUtil =  new FileUtil();
        try {
            fileUtil.getFileInDir(dir,fileName);
        }catch (IOException e){
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * download file
     *
     * @param _url
     *            remote url
     * @param _sdcard
     *            file name
     * @return 0 if success.-1 if failed
     */
    public int downloadFile(String _url, String _sdcard) {
        // openStream has to run first, because it sets the inputStream field that saveStreamTo
        // reads. For a response other than 200 the field keeps its previous value; if that is
        // null, the read throws and this method returns -1.
        try {
            openStream(_url);
            saveStreamTo(StoragePaths.TEMP_DIR, _sdcard);
        } catch (Exception e) {
            Logger.logInfo("BriveToMmsDownloadUtil", "downFile exception " + e.getLocalizedMessage());
            e.printStackTrace();
            return -1;
        }finally{
            // Closes the stream even when saving failed; saveStreamTo closes the same stream in
            // its own finally block.
            try{
                if(null != inputStream){
                    inputStream.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * fileName is the prefixed name; the copyFile step on TEMP_DIR must succeed before any network
     * access takes place.
     */
    public final boolean fetchToPath(String url,String fileName){
        boolean flag = copyFile(StoragePaths.TEMP_DIR,fileName);

        if(flag) return downloadFile(url, fileName) == 0;

        return false;
    }

    /**
     * Loads the input through BitmapUtils with 150 by 150 bounds, passes it to
     * PhotoUtil.sendBitmap with slot and 80, and recycles the bitmap whatever the result.
     */
    public static boolean saveThumbnail(String input,String output,int slot) {
        Bitmap bitmap =  BitmapUtils.loadScaledBitmap(input, 150, 150);
        boolean flag = PhotoUtil.sendBitmap(bitmap, output, slot, 80);
        PhotoUtil.recycleBitmap(bitmap);

        return flag;
    }

    public static boolean saveImage(String input,String output,int slot) {
        BitmapFactory.Options temp = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels, so the
        // shape check does not load the image.
        temp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input, temp);

        // Example: 640 by 480 goes to saveThumbnail, while 500 by 500 is encrypted unchanged. If
        // decoding fails, BitmapFactory sets both sizes to -1, which counts as square.
        if(temp.outHeight != temp.outWidth){
            return saveThumbnail(input,output,slot);
        } else {
            return saveOriginal(input,output,slot);
        }
    }

    /**
     * Encrypts the input file with LocalCrypto into the output path, using slot; the boolean it
     * returns is passed straight back.
     */
    public static boolean saveOriginal(String input, String output, int slot){
        return new LocalCrypto().encryptFileToPath(input,output, slot);
    }

    /**
     * Derives a local name from the last path segment of url, falling back to the current time in
     * milliseconds.
     */
    public static String fileNameOf(String url){
        String fileName = "";

        if(TextUtil.isEmpty(url)){
            fileName += new Date().getTime();
            return fileName;
        }

        int lastIndex = url.lastIndexOf(File.separator);
        // A URL with no separator, or with its only separator at index 0, falls back to the
        // timestamp, so pic.jpg alone becomes the millis value.
        if(-1 == lastIndex || lastIndex <= 0 || lastIndex >= url.length()){
            fileName += new Date().getTime();
            return fileName;
        }else {
            fileName = url.substring(lastIndex + 1);
        }

        // A trailing slash leaves an empty segment, and . or .. would name a directory, so these
        // also fall back. Example: a/b/pic.jpg gives pic.jpg, while a/b/ gives the millis value.
        if(TextUtil.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)){
            fileName = "" + new Date().getTime();
        }

        return fileName;
    }
    /**
     * Reads the big image url from the MMS subPath and starts its download.
     *
     * @param message
     */
    public static void startDownload(ChatGroupMessage message,int slot) {
        // Only messageType 102 is handled; a null message or any other type is ignored.
        if(message != null && 102 == message.messageType){
            JSONObject urlJson = null;
            try {
                // urlJson stays null only if subPath is not valid JSON; a missing small key throws
                // after the assignment, so the object is still used.
                urlJson = new JSONObject(message.subPath);
                urlJson.getString("small");

            }catch(JSONException e){
            }

            if(urlJson == null){
                return;
            }

            String bigUrl = "";
            try{
                // A missing big key leaves bigUrl empty, and then no download starts.
                bigUrl = urlJson.getString("big");
            }catch(JSONException e){
            }

            // keyCount is the number of keys in the JSON, e.g. 2 for an object holding small and
            // big, which selects the per-size status handling in runDownload.
            int number = urlJson.length();
            // The local name comes from message.message, not from the URL being downloaded.
            String fileName = fileNameOf(message.message);

            if(!TextUtil.isEmpty(bigUrl)){
                // Only the big image is started here, as kind 1.
                new MmsDownloadTask(message.id, slot, bigUrl, 1, number, fileName).runDownload();
            }
        }
    }

    /**
     * Set by openStream and read and closed by saveStreamTo and downloadFile, so one task must not
     * run two downloads at the same time.
     */
    public InputStream inputStream = null;

    /**
     * Returns null in every case; the opened stream is handed over only through the inputStream
     * field, and only for HTTP 200. Errors are logged, not thrown.
     */
    public InputStream openStream(String url) {
        try {
            URL url2 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
            // Connecting and reading each time out after 10 seconds.
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.connect();
            Logger.logInfo("BriveToMmsDownloadUtil", "response Code = "
                    + conn.getResponseCode() + " id = " + id);
            if (conn.getResponseCode() == 200) {
                Logger.logInfo("BriveToMmsDownloadUtil", "GetInputStream is ok. id = " + id);
                inputStream = conn.getInputStream();
            }

        } catch (MalformedURLException e) {
            Log.i("BriveToMmsDownloadUtil", "getInputStreamFromURL exception =" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("BriveToMmsDownloadUtil", "getInputStreamFromURL exception =" + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies inputStream to fileName inside path in 1 KB chunks, replacing any existing file, and
     * closes both streams in finally; any failure is rethrown to the caller.
     */
    public File saveStreamTo(String path, String fileName) throws IOException {
        FileOutputStream outputStream = null;
        File file = new File(path, fileName);
        int length = 0;

        try {
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024];

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            Log.i("BriveToMmsDownloadUtil", "write finished all length " + length
                    + " lengths from inputStream fileName=" + fileName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally{
            try{
                if(null != inputStream){
                    inputStream.close();
                }

                if(outputStream !=null) {
                    outputStream.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        return file;
    }

}
