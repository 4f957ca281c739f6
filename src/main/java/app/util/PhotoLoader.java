/*
 * Loads photos by id into ImageViews, decoding and caching bitmaps off the main thread. On a cache
 * miss, display records the view in pendingViews and posts a request to handler. handler then
 * starts QueryThread, which claims pending ids, queries and decrypts their blobs in one batch,
 * stores bitmaps in entries and posts back so processPending can rebind the views. Both maps are
 * shared across the two threads, hence concurrent maps.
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
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.crypto2.LocalCrypto;
import app.telvivex.db.PhotoDao;

public class PhotoLoader implements Handler.Callback {

    public static final String[] NO_ARGS = new String[0];
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_LOADING_COMPLETE = 2;
    /**
     * READY means the id needs loading, DISPLAYED means a batch has claimed it, and LOADED means a
     * result, with or without a bitmap, has been stored.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_DISPLAYED = 1;
    private static final int STATE_LOADED = 2;

    public final ConcurrentHashMap<Long, PhotoEntry> entries = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<ImageView, Long> pendingViews = new ConcurrentHashMap<>();

    /**
     * Bound to the looper of the thread that builds the loader, so construction must happen on a
     * looper thread, normally the main thread where views are updated.
     */
    public final Handler handler = new Handler(this);
    public final int placeholderRes;
    public final Context appContext;

    /**
     * Set while a load request is queued, so repeated scheduleLoad calls post only one message.
     */
    public boolean pending;
    public boolean paused;
    public QueryThread loaderThread;

    public PhotoLoader(Context appContext, int placeholderRes) {
        this.placeholderRes = placeholderRes;
        this.appContext = appContext;
    }

    /**
     * Runs on the loader thread. A SoftReference lets the system reclaim bitmaps under memory
     * pressure. A null, undecodable or too-large array still stores a LOADED entry without a
     * bitmap; that entry then shows the placeholder instead of being queried again.
     */
    public final void putBitmap(long key, byte[] bytes) {
        if (paused) return;
        PhotoEntry entry = new PhotoEntry();
        entry.state = STATE_LOADED;
        try {
            if (bytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                if (bitmap != null) {
                    entry.bitmap = new SoftReference<Bitmap>(bitmap);
                }
            }
        } catch (OutOfMemoryError e) {
            // the entry stays without a bitmap
        }
        entries.put(key, entry);
    }

    /**
     * Returns true when the view is settled and false when the id still needs loading. A missing
     * entry is created. Any entry not LOADED, or whose bitmap was reclaimed, goes back to READY
     * with the placeholder shown.
     */
    public final boolean bindCachedBitmap(ImageView view, long key) {
        PhotoEntry entry = entries.get(key);
        if (entry == null) {
            entry = new PhotoEntry();
            entries.put(key, entry);
        } else if (entry.state == STATE_LOADED) {
            SoftReference<Bitmap> ref = entry.bitmap;
            if (ref == null) {
                view.setImageResource(placeholderRes);
                return true;
            }
            Bitmap bitmap = ref.get();
            if (bitmap == null) {
                entry.bitmap = null;
            } else {
                // The view's tag must be its Long id. With no tag, or a tag that no longer
                // matches, it counts as done, so a recycled view is not overwritten.
                if (view.getTag() == null) {
                    return true;
                }
                if (((Long) view.getTag()) == key) {
                    view.setImageBitmap(BitmapUtils.toRoundedBitmap(bitmap, 2000));
                }
                return true;
            }
        }

        view.setImageResource(placeholderRes);
        entry.state = STATE_READY;
        return false;
    }

    /**
     * Id 0 means no photo: the view gets the placeholder and is dropped from pending, so no batch
     * overwrites it.
     */
    public void display(ImageView view, long id) {
        if (id == 0) {
            view.setImageDrawable(appContext.getResources().getDrawable(placeholderRes));
            pendingViews.remove(view);
        } else if (bindCachedBitmap(view, id)) {
            pendingViews.remove(view);
        } else {
            pendingViews.put(view, id);
            if (!paused) {
                scheduleLoad();
            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_LOADING_COMPLETE:
                if (!paused) {
                    processPending();
                }
                return true;

            case MESSAGE_REQUEST_LOADING:
                pending = false;
                if (!paused) {
                    if (loaderThread == null) {
                        // Created lazily and reused. release sets it back to null, so the next
                        // request starts a fresh thread.
                        loaderThread = new QueryThread(appContext.getContentResolver());
                        loaderThread.start();
                    }
                    loaderThread.requestLoad();
                }
                return true;

            default:
                break;
        }

        return false;
    }

    public class QueryThread extends HandlerThread implements Handler.Callback {

        public Handler workHandler;
        public final StringBuilder selectionBuilder = new StringBuilder();
        public final ArrayList<Long> pendingIds = new ArrayList<Long>();
        public final ArrayList<String> pendingIdStrings = new ArrayList<String>();
        public LocalCrypto decoder;

        public QueryThread(ContentResolver cr) {
            super("FriendPhotoLoader");
            decoder = new LocalCrypto();
        }

        /**
         * For example, pending ids 5, 7 and 9 give the selection "id IN(?,?,?)" with arguments
         * "5", "7" and "9".
         */
        public final void loadPendingBatch() {
            gatherPending(pendingIds, pendingIdStrings);
            final int size = pendingIds.size();
            if (size == 0) return;
            selectionBuilder.setLength(0);
            selectionBuilder.append("id IN(");
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    selectionBuilder.append(',');
                }
                selectionBuilder.append('?');
            }
            selectionBuilder.append(')');
            Cursor c = null;
            try {
                String[] projection = new String[]{"id",
                        "data", "authorityId",};

                c = PhotoDao.queryPhotos(projection, selectionBuilder.toString(), pendingIdStrings.toArray(NO_ARGS), PhotoLoader.this.appContext);

                if (c != null) {
                    int idColumn = c.getColumnIndex("id");
                    int dataColumn = c.getColumnIndex("data");
                    int authorityIdColumn = c.getColumnIndex("authorityId");
                    while (c.moveToNext()) {
                        Long id = c.getLong(idColumn);
                        byte[] data = c.getBlob(dataColumn);
                        int authorityId = c.getInt(authorityIdColumn);
                        byte[] decryptData = decoder.decryptBytes(data, authorityId);
                        putBitmap(id, decryptData);
                        // id is a boxed Long, so this calls remove(Object) and drops that value. A
                        // primitive long would select remove(int) and remove by index.
                        pendingIds.remove(id);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Go through and make correct values for any remaining pending ids
            int count = pendingIds.size();
            // Ids the query did not return get an empty LOADED entry, so they show the placeholder
            // instead of being requested again.
            for (int i = 0; i < count; i++) {
                putBitmap(pendingIds.get(i), null);
            }
        }

        public void requestLoad() {
            if (workHandler == null) {
                // getLooper waits until the thread's looper is ready, which matters because this
                // runs right after start.
                workHandler = new Handler(getLooper(), this);
            }
            workHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadPendingBatch();
            // Posted even when nothing was loaded, so processPending runs after every batch unless
            // paused.
            handler.sendEmptyMessage(MESSAGE_LOADING_COMPLETE);
            return true;
        }
    }

    public final void gatherPending(ArrayList<Long> pendingIds, ArrayList<String> pendingIdStrings) {
        pendingIds.clear();
        pendingIdStrings.clear();

        for (Long id : pendingViews.values()) {
            PhotoEntry entry = entries.get(id);
            // Only READY entries are claimed. Marking them DISPLAYED keeps another batch from
            // querying the same id.
            if (entry != null && entry.state == STATE_READY) {
                entry.state = STATE_DISPLAYED;
                pendingIds.add(id);
                pendingIdStrings.add(id.toString());
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public final void processPending() {
        for (ImageView imageView : pendingViews.keySet()) {
            Long id = pendingViews.get(imageView);
            if (bindCachedBitmap(imageView, id)) {
                pendingViews.remove(imageView);
            }
        }

        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    public final void scheduleLoad() {
        if (!pending) {
            pending = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /**
     * Clears both maps and stops the thread, but paused stays true, so nothing loads again until
     * resume is called.
     */
    public void release() {
        pause();
        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
        }
        pendingViews.clear();
        entries.clear();
    }

    public static class PhotoEntry {

        public SoftReference<Bitmap> bitmap;
        public int state;
    }
}
