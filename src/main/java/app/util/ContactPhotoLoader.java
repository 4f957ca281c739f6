/*
 * Loads contact photos by Data row id into ImageViews, showing a placeholder resource until a
 * photo arrives. requestPhoto binds from photoCache, or records the view in pendingViews and posts
 * a request. The main handler then starts or reuses PhotoLoaderThread. That thread claims invalid
 * entries, fetches all their rows in one IN(...) query, caches each decoded photo, and posts back
 * so pending views are rebound. The two maps and the paused flag are shared with the worker, and
 * putPhoto and shutdown synchronize on the loader.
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
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoLoader implements Handler.Callback {

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_CANCEL_LOADING = 2;
    /**
     * Passed to toArray so the selection arguments come back as a String[].
     */
    private static final String[] EMPTY_ARGS = new String[0];
    /**
     * Shown for id 0, while a photo loads, and for loaded ids that have no photo.
     */
    final int placeholderRes;
    PhotoLoaderThread loaderThread;
    private final Context context;
    private final ConcurrentHashMap<Long, PhotoCacheEntry> photoCache = new ConcurrentHashMap<>();
    /**
     * Keyed by view, so a recycled view bound to another id replaces its earlier request.
     */
    private final ConcurrentHashMap<ImageView, Long> pendingViews = new ConcurrentHashMap<>();
    private final String[] PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA15
    };
    private final Handler handler;
    /**
     * Prevents duplicate request messages. It is cleared when the request is handled.
     */
    private boolean scheduled;
    /**
     * Volatile because the worker reads it in putPhoto.
     */
    private volatile boolean paused;

    public ContactPhotoLoader(Context context, int placeholderResource) {
        // The handler binds to the constructing thread's looper, so construct the loader on the
        // thread that binds the views.
        this.handler = new Handler(this);
        this.placeholderRes = placeholderResource;
        this.context = context;
    }

    private synchronized void putPhoto(long id, byte[] data) {
        // A dropped result leaves the entry loading. The next bindView resets it to invalid so it
        // is fetched again.
        if (paused) {
            return;
        }

        PhotoCacheEntry entry = new PhotoCacheEntry();
        // Marked loaded even when data is null or fails to decode, so the placeholder is shown and
        // no reload happens.
        entry.state = PhotoCacheEntry.PHOTO_LOADED;
        if (data != null) {
            try {
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                if (photo != null) {
                    entry.bitmap = new SoftReference<>(photo);
                }
            } catch (OutOfMemoryError ignored) {
                // Well, we tried
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }
        photoCache.put(id, entry);
    }

    public void clearCache() {
        pendingViews.clear();
        photoCache.clear();
    }

    /**
     * Returns true only when a loaded entry can be shown as it is. Otherwise it sets the
     * placeholder, marks the entry invalid, and returns false.
     */
    private boolean bindView(ImageView imageView, long id) {
        PhotoCacheEntry entry = photoCache.get(id);
        if (entry == null) {
            entry = new PhotoCacheEntry();
            photoCache.put(id, entry);
        } else if (PhotoCacheEntry.PHOTO_LOADED == entry.state) {
            SoftReference<Bitmap> ref = entry.bitmap;
            if (ref == null) {
                imageView.setImageResource(placeholderRes);
                return true;
            }

            Bitmap photo = ref.get();
            if (photo != null) {
                // The cached bitmap stays unrounded, and rounding happens on each bind.
                imageView.setImageBitmap(BitmapUtils.toRoundedBitmap(photo, 2000));
                return true;
            }

            // The soft reference was cleared, so the photo is fetched again.
            entry.bitmap = null;
        }

        imageView.setImageResource(placeholderRes);
        // This also resets an entry that is still loading, letting collectPending claim it again.
        entry.state = PhotoCacheEntry.PHOTO_INVALID;

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared first, so views requested during this batch can schedule the next one.
                scheduled = false;
                if (!paused) {
                    // The worker starts on the first request after construction or shutdown, and
                    // is reused afterwards.
                    if (loaderThread == null) {
                        loaderThread = new PhotoLoaderThread(context.getContentResolver());
                        loaderThread.start();
                    }
                    loaderThread.enqueue();
                }
                return true;
            }

            case MESSAGE_CANCEL_LOADING: {
                if (!paused) {
                    // Views still unresolved lead processPending to request another batch.
                    processPending();
                }
                return true;
            }
        }
        return false;
    }

    public void requestPhoto(ImageView imageView, long id) {
        // Id 0 means there is no photo. The placeholder is set directly and any older request for
        // this view is dropped, so a late result cannot overwrite it.
        if (id == 0) {
            imageView.setImageDrawable(this.context.getResources().getDrawable(placeholderRes));
            // No photo is needed
            pendingViews.remove(imageView);
        } else {
            if (bindView(imageView, id)) {
                // No need to load the photo, it's already there
                pendingViews.remove(imageView);
            } else {
                // Keep the view pending until its photo is loaded
                pendingViews.put(imageView, id);
                if (!paused) {
                    // Send a request to start loading photos
                    scheduleProcessing();
                }
            }
        }
    }

    /**
     * Fills both lists in step: each id as a long for bookkeeping, and as a string for the query's
     * selection arguments.
     */
    private void collectPending(ArrayList<Long> ids, ArrayList<String> projection) {
        ids.clear();
        projection.clear();

        // An id shared by several views is claimed once, because the first claim moves its entry
        // to loading.
        for (long id : pendingViews.values()) {
            PhotoCacheEntry entry = photoCache.get(id);
            if (entry != null && entry.state == PhotoCacheEntry.PHOTO_INVALID) {
                entry.state = PhotoCacheEntry.PHOTO_LOADING;
                ids.add(id);
                projection.add(Long.toString(id));
            }
        }
    }

    public void pause() {
        paused = true;
    }

    private void processPending() {
        // Removing through this key-set iterator removes the mapping from pendingViews.
        Set<ImageView> views = pendingViews.keySet();
        for (Iterator<ImageView> iterator = views.iterator(); iterator.hasNext(); ) {
            ImageView view = iterator.next();
            long id = pendingViews.get(view);
            if (bindView(view, id)) {
                iterator.remove();
            }
        }

        if (!pendingViews.isEmpty()) {
            // Rounds repeat until every view resolves or the loader is paused.
            scheduleProcessing();
        }
    }

    private void scheduleProcessing() {
        if (!scheduled) {
            scheduled = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleProcessing();
        }
    }

    public synchronized void shutdown() {
        pause();
        if (loaderThread != null) {
            // quit discards a queued batch request. A running loadPhotos completes, but putPhoto
            // drops its results while paused.
            loaderThread.quit();
            loaderThread = null;
        }
        pendingViews.clear();
        photoCache.clear();
    }

    private class PhotoLoaderThread extends HandlerThread implements Handler.Callback {
        private static final int MESSAGE_REQUEST_LOADING = 0;

        private final ContentResolver resolver;

        private final StringBuilder selection = new StringBuilder();
        private final ArrayList<Long> pendingIds = new ArrayList<Long>();
        private final ArrayList<String> pendingProjections = new ArrayList<String>();

        private Handler handler;

        PhotoLoaderThread(ContentResolver resolver) {
            super("ContactPhotoLoader");
            this.resolver = resolver;
        }

        @SuppressWarnings("unused")
        private void loadPhotos() {
            // The buffers are reused between batches and touched only on this thread.
            final ArrayList<Long> pendingIds = this.pendingIds;
            final StringBuilder selection = this.selection;

            ContactPhotoLoader.this.collectPending(pendingIds, pendingProjections);

            final ArrayList<String> selectionArgs = pendingProjections;
            final int count = pendingIds.size();
            // An empty batch makes no query, but handleMessage still posts back to the main
            // handler.
            if (count == 0) {
                return;
            }

            // Build the selection.
            selection.setLength(0);
            // For three ids the selection becomes "_id IN(?,?,?)", with one placeholder per
            // selection argument.
            selection.append(ContactsContract.Data._ID + " IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    selection.append(',');
                }
                selection.append('?');
            }
            selection.append(')');
            Cursor cursor = null;
            try {
                // Load the photos
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, selection.toString(),
                        selectionArgs.toArray(EMPTY_ARGS), null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Unpack the current element
                        final Long id = cursor.getLong(0);
                        final byte[] data = cursor.getBlob(1);
                        // Put the photo into the cache
                        ContactPhotoLoader.this.putPhoto(id, data);
                        // id is a boxed Long, so remove(Object) removes that value rather than an
                        // index. What remains afterwards had no matching row.
                        pendingIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Ids without a row are cached as loaded without a photo, so the placeholder is shown.
            for (int n = pendingIds.size(), i = 0; i < n; ++i) {
                ContactPhotoLoader.this.putPhoto(pendingIds.get(i), null);
            }
        }

        void enqueue() {
            if (handler == null) {
                // Created lazily because getLooper blocks until the started thread has its looper.
                handler = new Handler(getLooper(), this);
            }
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadPhotos();
            // Posted after every batch so pending views are rebound.
            ContactPhotoLoader.this.handler.sendEmptyMessage(MESSAGE_CANCEL_LOADING);
            return true;
        }
    }

    /**
     * Same state values as in ContactNameLoader, and only PHOTO_LOADED entries are displayed
     * without a load.
     */
    private static class PhotoCacheEntry {
        private static final int PHOTO_INVALID = 0;
        private static final int PHOTO_LOADED = 2;
        private static final int PHOTO_LOADING = 1;

        private int state;
        private SoftReference<Bitmap> bitmap;
    }
}
