/*
 * Loads thumbnails and photos into ImageViews through a size-bounded in-memory LRU cache, decoding
 * cache misses one at a time on a background HandlerThread. display or displayWithRequestSize tags
 * the view with its url. It then either shows a cached bitmap at once or sets the placeholder and
 * pushes a LoadRequest, after which dispatchNext sends the newest request to ImageLoadHandler as
 * message 1. The worker decodes by request type, caches the result and posts message 2 back to
 * mainHandler. mainHandler shows the bitmap only if the view's tag still matches, then dispatches
 * the next request; the stack, queue and ready flag are handled on the main thread, while the
 * cache is used from both threads.
 */
package app.imagecache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.collection.LruCache;

import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;
import app.video.VideoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import ws.cysano.im.ui.KexinApp;

/**
 * 图片加载工具类内存缓存
 */
public class ImageLoader {
    /**
     * Keyed by url; capacity is counted in pixel bytes (see sizeOf), so least recently used
     * bitmaps are evicted once the total passes half the app's memory class.
     */
    public LruCache<String, Bitmap> memoryCache;

    /**
     * Created lazily by getInstance and reset to null by clearCache.
     */
    public static ImageLoader instance;
    /**
     * Pending requests, popped LIFO so the most recently requested view loads first; older entries
     * for a reused view stay, and the tag check in mainHandler discards their results.
     */
    public Stack<LoadRequest> waitingStack = new Stack<LoadRequest>();
    /**
     * Requests handed to the worker; because ready allows only one in flight, its head is the
     * request whose result the next message 2 carries.
     */
    public Queue<LoadRequest> loadingQueue = new LinkedList<LoadRequest>();
    /**
     * True when no request is in flight; cleared by dispatchNext and set again once mainHandler
     * receives the worker's reply.
     */
    public boolean ready = true;
    /**
     * When true, applyBitmap fades in from transparent instead of setting the bitmap directly.
     */
    public boolean crossFade = false;

    /**
     * Created on the first dispatchNext with its own thread; nulled by clearCache so a later
     * dispatch starts a fresh thread.
     */
    public Handler workerHandler;
    /**
     * Binds to the creating thread's looper, which is the main one when built through getInstance,
     * so view updates and queue bookkeeping run on the UI thread.
     */
    public Handler mainHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == 2) {
                LoadRequest altRequest = loadingQueue.remove();
                if (altRequest != null) {
                    ImageView iv = altRequest.imageView;
                    // The tag is rechecked because the view may have been bound to another url
                    // while the load ran; a stale bitmap is not shown but stays cached.
                    if (iv != null && iv.getTag() != null) {
                        String url = altRequest.url;
                        if (url != null && msg.obj != null && msg.obj instanceof Bitmap) {
                            Bitmap bmp = (Bitmap) msg.obj;
                            String tag = (String) altRequest.imageView.getTag();
                            if (url.equals(tag) && bmp != null && !bmp.isRecycled()) {
                                applyBitmap(altRequest.imageView, bmp);
                            }
                        }
                    }
                }
            }
            // Runs for every message, including one with a null bitmap, so a failed load still
            // frees the slot for the next request.
            ready = true;
            if (workerHandler != null) {
                dispatchNext();
            }
        }
    };

    public ImageLoader(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so this is half the per-app heap in bytes; for example,
        // 256 gives 1024*1024*256/2 = 134217728.
        int cacheSize = 1024 * 1024 * am.getMemoryClass() / 2;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                // Counts the pixel buffer; for example, a 1080x1080 RGB_565 bitmap has 2160 row
                // bytes * 1080 rows = 2332800.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static ImageLoader getInstance(Context context) {
        // Required because mainHandler binds to the calling thread's looper and views are updated
        // from it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }

        if (instance == null) {
            // The application context keeps the singleton from holding an Activity.
            instance = new ImageLoader(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns without any change for a null view, an empty url or a negative placeholder id;
     * requests queued here carry mediaId 0.
     */
    public void display(ImageView imageView, String url, String type, int placeholderId) {
        if (imageView == null || url == null || url.length() == 0)
            return;
        if (placeholderId < 0)
            return;

        imageView.setTag(url);

        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null && !bitmap.isRecycled()) {// cached, display directly
            applyBitmap(imageView, bitmap);
        } else {
            // The placeholder goes in the background and the foreground is cleared so a previous
            // bitmap doesn't linger; applyBitmap resets the background later.
            imageView.setBackgroundResource(placeholderId);
            imageView.setImageDrawable(null);
            if (bitmap != null && bitmap.isRecycled()) {
                // A recycled bitmap can't be drawn, so its entry is dropped and the image is
                // reloaded.
                memoryCache.remove(url);
            }
            // push to stack and waiting for loading
            waitingStack.push(new LoadRequest(imageView, url, type));
            dispatchNext();
        }
    }

    /**
     * Same flow as display, but the request carries mediaId, which decodeFile uses to open the
     * image through MediaStore on Android Q and later.
     */
    public void displayWithRequestSize(ImageView imageView, String url, String type, int placeholderId,int mediaId) {
        if (imageView == null || url == null || url.length() == 0)
            return;
        if (placeholderId < 0)
            return;

        imageView.setTag(url);

        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null && !bitmap.isRecycled()) {// cached, display directly
            applyBitmap(imageView, bitmap);
        } else {
            imageView.setBackgroundResource(placeholderId);
            imageView.setImageDrawable(null);
            if (bitmap != null && bitmap.isRecycled()) {
                memoryCache.remove(url);
            }
            // push to stack and waiting for loading
            waitingStack.push(new LoadRequest(imageView, url, type,mediaId));
            dispatchNext();
        }
    }

    /**
     * 根据原图刷选，减少oom问题
     */
    public final Bitmap decodeFile(String url,int mediaId) {
        // Returns a downsampled RGB_565 bitmap rotated per EXIF, or null when the path doesn't
        // exist or anything throws.
        Bitmap bitmap = null;
        File f = new File(url);
        // The existence check uses the plain path even on Q, where the bytes are read by mediaId
        // instead.
        if (!f.exists()) {
            return null;
        }
        int sampleSize = 1;
        FileInputStream in = null;
        try {
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) { //安卓Q及以上使用
                Uri accessUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
                ParcelFileDescriptor pfd = KexinApp.getInstance().getApplicationContext().getContentResolver().openFileDescriptor(accessUri, "r");
                in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            }else{
                in = new FileInputStream(f);
            }

            // The sample size grows with the available byte count in steps of 102400 bytes,
            // clamped to 1..15: 300000 bytes gives 292/100=2, times 2 = 4; under 102400 bytes
            // gives 1; 1000000 bytes gives 18, capped to 15.
            sampleSize = Math.min(Math.max(in.available() / 1024 / 100 * 2, 1), 15);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // RGB_565 uses 2 bytes per pixel instead of 4, halving what the cache counts.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(in, null, options);

            // turn bitmap to image the right way
            int rotation = BitmapUtils.getExifRotation(url);
            // Rotation is read from the file path's EXIF data, not from the stream.
            if (rotation > 0)
                bitmap = BitmapUtils2.rotateBitmap(bitmap, rotation);
        } catch (Exception e) {
            Logger.logError("ImageManager2", e.getMessage());
            bitmap = null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                Logger.logError("ImageManager2", e.getMessage());
            }
        }
        return bitmap;
    }

    public final void dispatchNext() {
        // Lazily starts the single background thread; it lives until clearCache sends message 3.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("image_loader");
            thread.start();
            workerHandler = new ImageLoadHandler(thread.getLooper());
        }

        // Only one request is in flight at a time; later pushes wait in the stack until
        // mainHandler sets ready again.
        if (ready && waitingStack.size() > 0) {
            LoadRequest request = waitingStack.pop();
            Message msg = workerHandler.obtainMessage(1, request);
            workerHandler.sendMessage(msg);
            ready = false;
            // Recorded so mainHandler can pair the reply with its view; the worker never touches
            // this queue.
            loadingQueue.add(request);
        }
    }

    public final void applyBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (crossFade) {
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = new ColorDrawable(Color.TRANSPARENT);
            arrayDrawable[1] = new BitmapDrawable(bitmap);
            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(200);
            imageView.setImageDrawable(transitionDrawable);
        } else {
            imageView.setImageBitmap(bitmap);
        }

        // Clears the placeholder set by display.
        imageView.setBackgroundResource(0);
    }

    public void clearCache() {
        // Drops cached bitmaps, pending requests, the worker and the singleton.
        memoryCache.evictAll();
        waitingStack.clear();
        if (workerHandler != null) {
            // Message 3 makes the worker quit its looper after the messages already queued ahead
            // of it.
            workerHandler.sendEmptyMessage(3);
            workerHandler = null;
        }
        instance = null;
    }

    /**
     * Runs on the background looper: message 1 loads a LoadRequest's bitmap and replies to
     * mainHandler, and message 3 quits the looper.
     */
    public class ImageLoadHandler extends Handler {

        public ImageLoadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Picks the source by type. hidden reads or generates an encrypted thumbnail, password and
         * receive decrypt a thumbnail for the current user, visibleVideo takes a video micro
         * thumbnail, and visible decodes the file; unknown types and any Throwable, including
         * OutOfMemoryError, give null.
         */
        public final Bitmap loadImage(String url, String type,int mediaId) {
            Bitmap bmp = null;

            LocalCrypto localCrypto = new LocalCrypto();
            try {
                if (type.equals("hidden")) {
                    String thumbnailPath = FileUtils.getThumbnailPath(url.replace("hidden", "hidden/thumbnails"));
                    File file = new File(thumbnailPath);
                    // If the encrypted thumbnail is missing, ThumbnailGenerator builds and saves
                    // the thumbnails synchronously on this worker and returns the first one (tag
                    // 1).
                    if (file.exists()) {
                        bmp = localCrypto.decryptThumbnail(thumbnailPath,
                                0,
                                0, UserSession
                                        .getInstance().getCurrentUserId());
                    } else {
                        // 缩略图不存在，由原图生成
                        bmp = ThumbnailGenerator.getInstance().generateThumbnail(url,
                                1);
                    }
                }
                // This is a separate if rather than else-if; for hidden, none of the following
                // types match, so the hidden result is kept.
                if (type.equals("password")) {
                    bmp = localCrypto.decryptThumbnail(
                            url, 0,
                            0, UserSession
                                    .getInstance().getCurrentUserId());
                } else if (type.equals("receive")) {
                    // Received images are read from the scompress variant of the path instead of
                    // fcompress.
                    url = url.replace("fcompress", "scompress");
                    bmp = localCrypto
                            .decryptThumbnail(url,
                                    0,
                                    0, UserSession
                                            .getInstance().getCurrentUserId());
                } else if (type.equals("visibleVideo")) {
                    bmp = VideoUtil.getMicroThumbnail(url);
                } else if (type.equals("visible")) {
                    bmp = decodeFile(url,mediaId);
                }

            } catch (Throwable e) {
                Logger.logError("ImageManager2", e.getMessage());
            }

            return bmp;
        }

        public void handleMessage(Message inputMsg) {

            if (inputMsg == null)
                return;

            switch (inputMsg.what) {
                case 1:
                    Bitmap bitmap = null;
                    if (inputMsg.obj != null && inputMsg.obj instanceof LoadRequest) {
                        LoadRequest request = (LoadRequest) inputMsg.obj;
                        String url = request.url;
                        if (url == null) {
                            Logger.logError("ImageManager2", "url is null!");
                            return;
                        }
                        bitmap = loadImage(url, request.type,request.mediaId);
                        // An existing cache entry is kept rather than replaced.
                        if (bitmap != null && memoryCache.get(url) == null) {
                            memoryCache.put(url, bitmap);
                        } else {
                            Logger.logError("ImageManager2", "bitmap is null:" + url);
                        }
                    }

                    if (mainHandler != null) {
                        // Replies even when bitmap is null or obj isn't a LoadRequest, so
                        // mainHandler can advance the queue.
                        Message msg = mainHandler.obtainMessage(2, bitmap);
                        mainHandler.sendMessage(msg);
                    }
                    break;
                case 3:
                    // Ends the HandlerThread; no later messages are handled.
                    Looper.myLooper().quit();
                    break;
            }
        }

    }

    /**
     * One display request; mediaId stays 0 when built with the three-argument constructor.
     */
    public class LoadRequest {
        public ImageView imageView;
        public String url;
        public String type;
        public int mediaId;

        public LoadRequest(ImageView imageView, String url, String type) {
            this.imageView = imageView;
            this.url = url;
            this.type = type;
        }

        public LoadRequest(ImageView imageView, String url, String type,int mediaId) {
            this.imageView = imageView;
            this.url = url;
            this.type = type;
            this.mediaId = mediaId;
        }
    }
}
