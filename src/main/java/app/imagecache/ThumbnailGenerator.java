/*
 * Builds encrypted JPEG thumbnails for hidden images and videos, either on demand or from a
 * background queue of paths. enqueue appends a path and, if the generator is idle, starts a thread
 * running worker. worker processes the oldest path through generate, removes it and stops when the
 * queue is empty. state changes under the pendingPaths lock, so at most one worker runs, and
 * generateThumbnail is synchronized, so calls through the singleton never share the temporary
 * decrypted file at once.
 */
package app.imagecache;

import android.graphics.Bitmap;

import app.analytics.AnalyticsReporter;
import app.config2.StoragePaths;
import app.crypto.file.SecureMediaStore;
import app.crypto2.LocalCrypto;
import app.ffmpeg.FfmpegManager;
import app.session.UserSession;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;
import app.video.VideoUtil;

import java.io.File;
import java.util.Vector;

public class ThumbnailGenerator {
    /**
     * getInstance is synchronized on the class, so only one instance is made through it.
     */
    public static ThumbnailGenerator instance = null;
    /**
     * FIFO of original paths; enqueue appends, and worker removes the head after processing it.
     */
    public Vector<String> pendingPaths = new Vector<String>();
    public String tag = "ThumbnailGenerator";

    public final int idleState = 0;
    public final int runningState = 1;
    public int state = idleState;

    public ThumbnailGenerator() {

    }

    public synchronized static ThumbnailGenerator getInstance() {
        if (instance == null) {
            instance = new ThumbnailGenerator();
        }
        return instance;
    }

    public void enqueue(String originPic) {
        synchronized (pendingPaths) {
            pendingPaths.add(originPic);
            if (state == idleState) {
                state = runningState;
                try {
                    new Thread(worker).start();
                } catch (Exception e) {
                    // Resetting to idle lets the next enqueue try again; the path stays queued.
                    state = idleState;
                    Logger.logError(tag, "thread start failed!");
                }
            }
        }
    }

    /**
     * For images, tag 1 returns the first thumbnail, tag 2 the second, and other values recycle
     * both and return null; videos return the extracted frame. The tag parameter shadows the
     * field, which is why logging uses this.tag.
     */
    public synchronized Bitmap generateThumbnail(String originPic, int tag) {
        if (!new File(originPic).exists()){
            AnalyticsReporter.sendLogEvent(UserSession.getInstance().getAppContext(),
                    "path error",
                    "图片文件丢失",
                    null,
                    0L);
            Logger.logError(this.tag, "originPic lost: " + originPic + ", abort generating thumbnail!");
            return null;
        }
        Bitmap bitmap = null;
        if (originPic.contains("/video/")){
            // The temporary copy replaces the first hidden segment with temp and is deleted after
            // the thumbnail is saved.
            String newPath = originPic.replaceFirst("hidden","temp");
            LocalCrypto localCrypto = new LocalCrypto();
            // .dat videos are decrypted to the temp copy; other files go through encryptMedia and
            // a stream copy to a converted path, which is deleted once the frame is taken.
            if (originPic.contains(".dat")){
                localCrypto.decryptFile(originPic, newPath, UserSession.getInstance().getCurrentUserId());
                bitmap = VideoUtil.getMiniThumbnail(UserSession.getInstance().getAppContext(),newPath);
            }else{
                new SecureMediaStore().encryptMedia(originPic,newPath,String.valueOf(UserSession.getInstance().getCurrentUserId()));
                String newRawPath = FileUtils.getConvertedPath(newPath);
                FfmpegManager.copyStreams(newPath, newRawPath);
                bitmap = VideoUtil.getMiniThumbnail(UserSession.getInstance().getAppContext(),newRawPath);
                new File(newRawPath).delete();
            }
            String path = FileUtils.getThumbnailPath(originPic.replace("hidden","hidden/thumbnails"));
            byte[] buffer = BitmapUtils.toJpegBytes(bitmap);
            localCrypto.encryptThumb(buffer, path, UserSession.getInstance().getCurrentUserId());
            new File(newPath).delete();
        }else{
            // The last path segment without .dat and .original names both thumbnails; for example,
            // abc.jpg.dat gives thumbnails/abc.jpg.dat and thumbnails/abc.jpg_2.dat.
            String fileNameTmp = originPic.substring(originPic.lastIndexOf("/") + 1);
            if (!fileNameTmp.contains(".dat") && !fileNameTmp.contains(".original"))
                return null;
            String fileName = fileNameTmp.replace(".dat", "")
                    .replace(".original", "");
            // 缩略图的路径
            String tmpPicturePath = StoragePaths.basePath + "images/hidden/thumbnails/" + "tmpfile.pic";
            String path = StoragePaths.basePath + "images/hidden/thumbnails/" + fileName + ".dat";
            String path2 = StoragePaths.basePath + "images/hidden/thumbnails/" + fileName + "_2.dat";
            // If both thumbnails exist there is nothing to do, so even tag 1 or 2 gets null.
            if(new File(path).exists() && new File(path2).exists()){
                return  null;
            }
            int userId = UserSession.getInstance().getCurrentUserId();
            LocalCrypto localCrypto = new LocalCrypto();
            // The original is decrypted once into tmpfile.pic, and both thumbnails are built from
            // it.
            localCrypto.decryptFile(originPic, tmpPicturePath, userId);
            // Both sizes target a quarter of the screen width minus 5; for example, 1080 gives
            // 265.
            int value = UserSession.screenWidth;

            // 已有缩略图不用重新生成
            if (!new File(path).exists()) {
                Bitmap thumbnailBmp = BitmapUtils2.loadThumbnail(tmpPicturePath, ((value / 4)-5));
                if (thumbnailBmp == null){
                    Logger.logError(this.tag, "get thumbnail bmp fail " + path);
                }else {
                    // The bytes are taken before a possible recycle, so the saved thumbnail
                    // doesn't depend on the bitmap afterwards.
                    byte[] bytes = BitmapUtils.toJpegBytes(thumbnailBmp);
                    // 用于返回参数的缩略图
                    if (tag == 1) {
                        bitmap = thumbnailBmp;
                    } else {
                        BitmapUtils2.recycleBitmap(thumbnailBmp);
                    }
                    // A failed encryption is only logged; the bitmap may still be returned.
                    boolean result = localCrypto.encryptThumb(bytes, path, userId);
                    if (!result)
                        Logger.logError(this.tag, "encryptThumb thumbnail fail " + path);
                }
            }

            if (!new File(path2).exists()) {
                // The second variant uses loadScaledBitmap instead of loadThumbnail, from the same
                // temp file and size.
                Bitmap thumbnailBmp2 = BitmapUtils2.loadScaledBitmap(tmpPicturePath, (value / 4)-5);
                if (thumbnailBmp2 == null){
                    Logger.logError(this.tag, "get thumbnail bmp2 fail " + path2);
                }else{
                    byte[] bytes2 = BitmapUtils.toJpegBytes(thumbnailBmp2);
                    // 用于返回参数的缩略图
                    if (tag == 2) {
                        bitmap = thumbnailBmp2;
                    } else {
                        BitmapUtils2.recycleBitmap(thumbnailBmp2);
                    }
                    boolean result2 = localCrypto.encryptThumb(bytes2, path2, userId);
                    if (!result2)
                        Logger.logError(this.tag, "encryptThumb thumbnail2 fail " + path2);
                }
            }
            // 删除临时图片
            new File(tmpPicturePath).delete();
        }
        return bitmap;
    }

    public Runnable worker = new Runnable() {

        public void run() {
            state = runningState;
            while (true){
                synchronized (pendingPaths) {
                    // The emptiness check and the switch to idle share the lock enqueue uses, so a
                    // path added meanwhile is either seen here or starts a new worker.
                    if (pendingPaths.size() == 0) {
                        state = idleState;
                        return;
                    }
                }
                // The path is processed outside the lock so enqueue isn't blocked; removing index
                // 0 afterwards drops this path, because new paths are only appended.
                generate(pendingPaths.firstElement());
                try {
                    pendingPaths.remove(0);
                }catch(Exception e){}
            }
        }

    };

    public void generate(String originPic) {
        // The result is discarded; with tag 0, image thumbnails are saved and then recycled.
        generateThumbnail(originPic, 0);
    }
}
