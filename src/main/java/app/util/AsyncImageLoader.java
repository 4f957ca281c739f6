/*
 * Loads avatar photos for image views off the main thread and caches decoded bitmaps by photo id.
 * displayImage shows a cached bitmap or the default image at once and records uncached views in
 * viewRequests. A LOADING message on the main thread then starts a single background
 * HandlerThread. That thread gathers idle ids, reads and decrypts their rows from PhotoDao, and
 * decodes them into the cache. It then posts a DRAW message back so drainQueue can fill the
 * waiting views. Each CacheEntry moves from 0 (idle) to 1 (queued) to 2 (loaded).
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.crypto2.LocalCrypto;
import app.telvivex.db.PhotoDao;

public class AsyncImageLoader implements Handler.Callback {
    public static final String[] EMPTY_STRINGS = {};
    /**
     * Both maps are concurrent because the loader thread reads viewRequests and writes the cache
     * while the main thread updates both.
     */
    public final ConcurrentHashMap<Long, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Keyed by view, so a recycled view keeps only its latest requested id; a later displayImage
     * call replaces the earlier one.
     */
    public final ConcurrentHashMap<ImageView, Long> viewRequests = new ConcurrentHashMap<ImageView, Long>();

    public final int defaultImageRes;
    public final Context context;

    public PhotoLoaderThread loaderThread;
    public boolean scheduled;
    /**
     * Created without a looper, so it binds to the looper of the thread that builds the loader;
     * DRAW and LOADING messages run on that thread.
     */
    public final Handler handler = new Handler(this);

    public boolean paused;

    public AsyncImageLoader(Context context, int defaultAvatarResId) {
        super();
        defaultImageRes = defaultAvatarResId;
        this.context = context;
    }

    public final void storeBitmap(long id, byte[] data) {
        // Runs on the loader thread. While paused, the result is dropped and the cache entry keeps
        // its earlier state.
        if (paused)
            return;
        CacheEntry entry = new CacheEntry();
        entry.state = 2;//LOADED;
        // Null data, or a decode that runs out of memory, still stores a loaded entry with no
        // bitmap. tryShowCached turns that entry into the default image without retrying.
        if (data != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                        null);

                entry.bitmapRef = new SoftReference<Bitmap>(bitmap);

            } catch (OutOfMemoryError e) {
                // out of memory nothing need to do
            }
        }

        cache.put(id, entry);
    }

    /**
     * Returns true only when the view now shows its final image: a decoded bitmap, or the default
     * for a photo that is loaded but has no bitmap. A first request creates an idle entry. A
     * loaded entry whose soft reference was cleared, or whose decode produced null, drops the
     * reference. Like any entry not yet loaded, it then shows the default and is marked idle so
     * collectPending queues it again.
     */
    public final boolean tryShowCached(ImageView view, long photoId) {
        CacheEntry entry = cache.get(photoId);
        if (entry == null) {
            entry = new CacheEntry();
            cache.put(photoId, entry);
        } else if (entry.state == 2) {
            if (entry.bitmapRef == null) {
                // use default friend avatar
                view.setImageResource(defaultImageRes);
                return true;
            }
            Bitmap bm = entry.bitmapRef.get();
            if (bm != null) {
                // make a rounded bitmap
                Bitmap roundedBitmap = BitmapUtils
                        .toRoundedBitmap(bm, 2000);
                bm = roundedBitmap;
                view.setImageBitmap(bm);
                return true;
            }
            entry.bitmapRef = null;
        }
        // should show default avatar
        view.setImageResource(defaultImageRes);
        entry.state = 0;//IDLE;
        return false;
    }

    public void displayImage(ImageView imageView, long id) {
        // Id 0 means no photo. The default is shown and any pending request for this view is
        // dropped, so a later load never overwrites it.
        if (id == 0) {
            imageView.setImageDrawable(context.getResources().getDrawable(
                    defaultImageRes));
            viewRequests.remove(imageView);
            return;
        }
        if (tryShowCached(imageView, id)) {
            viewRequests.remove(imageView);
        } else {
            viewRequests.put(imageView, id);
            // While paused, the request is only recorded; resume schedules it.
            if (!paused) {
                scheduleDispatch();
            }
        }
    }

    /**
     * Dispatches load requests on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
                // Cleared first so that a displayImage call arriving after this point can post a
                // fresh LOADING message.
                scheduled = false;
                if (!paused) {
                    // The thread is created on the first load and reused after that; shutdown sets
                    // it back to null.
                    if (loaderThread == null) {
                        loaderThread = new PhotoLoaderThread(context
                                .getContentResolver());
                        loaderThread.start();
                    }
                    loaderThread.scheduleLoad();
                }
                return true;

            case MESSAGE_REQUEST_DRAW:
                if (!paused) {
                    drainQueue();
                }
                return true;
        }
        return false;
    }

    /**
     * On the main thread, shows every waiting view whose photo is now cached and removes it from
     * viewRequests. Views still waiting trigger another load round, and this repeats until each
     * request resolves or is replaced.
     */
    public final void drainQueue() {
        // called through AbstractMap so the call does not bind to ConcurrentHashMap.keySet()
        Iterator<ImageView> iterator = ((AbstractMap<ImageView, Long>) viewRequests).keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            long photoId = viewRequests.get(view);
            boolean loaded = tryShowCached(view, photoId);
            if (loaded) {
                iterator.remove();
            }
        }
        if (!viewRequests.isEmpty()) {
            scheduleDispatch();
        }
    }

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_REQUEST_DRAW = 2;

    public final void scheduleDispatch() {
        // The scheduled flag collapses many requests into a single pending LOADING message.
        if (!scheduled) {
            scheduled = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (!viewRequests.isEmpty()) {
            scheduleDispatch();
        }
    }

    /**
     * Stops the background thread and clears the pending requests and the cache.
     * This should be the last method invoked on the loader.
     */
    public void shutdown() {
        // Pausing first makes any load still running on the thread drop its results in
        // storeBitmap.
        pause();
        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
        }

        viewRequests.clear();

        cache.clear();
    }

    /**
     * state is 0 for idle, 1 for queued by collectPending, and 2 for loaded. bitmapRef is null for
     * a loaded photo with no usable data.
     */
    public static class CacheEntry {
        public SoftReference<Bitmap> bitmapRef;
        public int state;
    }

    public class PhotoLoaderThread extends HandlerThread
            implements
            Handler.Callback {
        private static final String LOADER_THREAD_NAME = "FriendPhotoLoader";

        private static final int MESSAGE_LOAD_PHOTOS = 0;

        public Handler photoHandler;

        /**
         * Reused across rounds, and cleared by collectPending before each fill; only the loader
         * thread touches them.
         */
        public final ArrayList<Long> pendingIds = new ArrayList<Long>();
        public final ArrayList<String> pendingStrings = new ArrayList<String>();
        public final StringBuilder queryBuilder = new StringBuilder();

        // decrypt photo data
        public LocalCrypto localCryptoPhoto = new LocalCrypto();

        public PhotoLoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
        }

        public void scheduleLoad() {
            if (photoHandler == null) {
                // getLooper waits until the started thread has its looper, so start must already
                // have been called, as the outer handleMessage does.
                photoHandler = new Handler(getLooper(), this);
            }
            photoHandler.sendEmptyMessage(MESSAGE_LOAD_PHOTOS);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadPendingPhotos();
            // ask the main thread to show the loaded photos
            handler.sendEmptyMessage(MESSAGE_REQUEST_DRAW);
            return true;
        }

        public final void loadPendingPhotos() {
            // collect the pending photo request in main AsyncImageLoader
            collectPending(pendingIds, pendingStrings);

            int size = pendingIds.size();
            if (size == 0)
                return;

            // query photo data
            queryBuilder.setLength(0);
            // One placeholder per id, bound to pendingStrings. For example, ids 5, 9 and 12 give
            // "id IN(?,?,?)" with arguments "5", "9" and "12".
            queryBuilder.append("id IN(");
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    queryBuilder.append(',');
                }
                queryBuilder.append('?');
            }
            queryBuilder.append(')');
            Cursor c = null;
            try {

                c = PhotoDao.queryPhotos(new String[]{
                                "id",
                                "data", "authorityId"},
                        queryBuilder.toString(), pendingStrings
                                .toArray(EMPTY_STRINGS),
                        context);

                if (c != null) {
                    int column_id = c.getColumnIndex("id");
                    int column_data = c
                            .getColumnIndex("data");
                    int column_auth = c
                            .getColumnIndex("authorityId");
                    while (c.moveToNext()) {
                        Long id = c.getLong(column_id);
                        byte[] data = c.getBlob(column_data);
                        int authorityId = c.getInt(column_auth);
                        // Each row's blob is decrypted with that row's own authorityId before
                        // decoding.
                        byte[] decryptData = localCryptoPhoto.decryptBytes(
                                data, authorityId);
                        storeBitmap(id, decryptData);
                        // id is a boxed Long, so this calls remove(Object) and drops that value
                        // rather than the element at an index. The ids left afterwards are those
                        // with no row.
                        pendingIds.remove(id);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // mark the photos that could not be loaded
            size = pendingIds.size();
            // Ids without a row are stored as loaded with no bitmap, so their views show the
            // default and are not queued again.
            for (int i = 0; i < size; i++) {
                storeBitmap(pendingIds.get(i), null);
            }
        }
    }

    public final void collectPending(ArrayList<Long> ids,
                                ArrayList<String> strings) {
        // remove all in array first
        ids.clear();
        strings.clear();
        // Takes only ids whose entry exists and is idle, and marks them queued here so a second
        // round does not request them twice. values() of the concurrent map can be walked while
        // the main thread edits it.
        for (Long id : viewRequests.values()) {
            CacheEntry entry = cache.get(id);
            if (entry == null)
                continue;
            // ready to read to decode
            if (entry.state == 0) {
                entry.state = 1;
                ids.add(id);
                strings.add(id.toString());
            }
        }
    }

}
