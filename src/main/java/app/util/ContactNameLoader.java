/*
 * Turns a numeric id, used as a phone number, into a display name and avatar for list rows. Each
 * cache entry moves from invalid to loading to loaded. bindView marks a miss invalid,
 * collectPending claims invalid entries as loading for the worker, and putName stores a fresh
 * loaded entry. The name lookup tries the hidden-contact store first, then system contacts by the
 * full number and by the number without its country code, and finally the formatted number. pause,
 * resume and shutdown control both scheduling and result delivery.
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
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.telvivex.db.HiddenContactDao;
import app.telvivex.db.HiddenContactDao2;
import app.briveto.codec.PhoneNumberUtils;
import ws.cysano.burnerline.R;

/**
 * Binds contact names and avatars to list holders and loads missing ones on a background
 * HandlerThread. bindHolder queues the holder and MESSAGE_REQUEST_LOADING wakes the loader thread.
 * The loader thread fills nameCache and posts MESSAGE_CANCEL_LOADING back, and pending holders are
 * then rebound. The loader thread shares the two concurrent maps and the volatile paused flag;
 * putName and shutdown are synchronized, so no result lands in a cache that shutdown cleared.
 */
public class ContactNameLoader implements Handler.Callback {

    private static final int MESSAGE_REQUEST_LOADING = 1;
    /**
     * The worker sends this after each batch, and it triggers rebinding of all pending holders.
     */
    private static final int MESSAGE_CANCEL_LOADING = 2;

    private final Context context;
    /**
     * Keyed by id. putName replaces an entry as a whole, while bindView and collectPending change
     * its state in place.
     */
    private ConcurrentHashMap<Long, NameCacheEntry> nameCache =
            new ConcurrentHashMap<Long, NameCacheEntry>();
    /**
     * Maps each holder to the id it waits for. Because the holder is the key, a recycled holder
     * bound to another id replaces its older request.
     */
    private ConcurrentHashMap<NameViewHolder, Long> pendingNames =
            new ConcurrentHashMap<NameViewHolder, Long>();
    private NameLoaderThread loaderThread;
    /**
     * Selects the Data row id and DATA15, the column that holds photo bytes for photo rows.
     */
    private final String[] PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA15
    };

    private final Handler handler;
    /**
     * Set while a request message is queued, so repeated binds send only one message. It is
     * cleared when that message is handled.
     */
    private boolean scheduled;
    /**
     * Volatile because the loader thread reads it in putName while the main thread writes it.
     */
    private volatile boolean paused;

    public ContactNameLoader(Context context) {
        // Handler(Callback) binds to the constructing thread's looper, so construct the loader on
        // the thread that binds the views.
        this.handler = new Handler(this);
        this.context = context;
    }

    public static class NameViewHolder {
        public TextView nameView;
        public ImageView avatarView;
    }

    private static class NameCacheEntry {
        /**
         * State values 0 to 2. Only PHOTO_LOADED entries can be shown without a load.
         */
        private static final int PHOTO_INVALID = 0;
        private static final int PHOTO_LOADING = 1;
        private static final int PHOTO_LOADED = 2;

        private int state;
        private String name;
        private SoftReference<Bitmap> avatar;
    }

    /**
     * Load name info from DB on demand
     */
    private class NameLoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * Separate from the outer constant with the same name, because it only travels on this
         * thread's own handler.
         */
        private static final int MESSAGE_REQUEST_LOADING = 0;

        private final ContentResolver resolver;

        /**
         * Batch buffer reused across runs and touched only on this thread.
         */
        private final ArrayList<Long> ids = new ArrayList<Long>();

        private Handler handler;

        NameLoaderThread(ContentResolver resolver) {
            super("");
            this.resolver = resolver;
        }

        /**
         * Loads the names and photos of the pending ids into the cache.
         */
        private void loadNames() {
            final ArrayList<Long> ids = this.ids;

            // Claims only entries that are still invalid, so ids already loading in an earlier
            // batch are not looked up twice.
            ContactNameLoader.this.collectPending(ids);

            for (long id : ids) {
                byte[] photo = null;
                String name = "";
                Contact contact = HiddenContactDao2.findContactByPhoneNumber(id + "", context);
                Contact systemContact = null;
                if (contact == null) {
                    systemContact = SystemContacts.findContactByPhone(context, id + "");
                    if (systemContact == null) {
                        // Retries without the country code, so a contact stored in national form
                        // still matches.
                        systemContact = SystemContacts.findContactByPhone(context, PhoneNumberUtils.stripCountryCode(id + ""));
                    }
                    if (systemContact != null) {
                        name = systemContact.displayName;
                    }
                    Log.i("loadContactNameFromDb", "hiddenContacts12 " + systemContact);
                } else {
                    name = contact.getName(context);
                }
                Log.i("loadContactNameFromDb", "hiddenContacts13 " + contact);
                // The photo comes from the Data row whose _ID equals the system contact's photoId.
                // If several rows came back, the last blob is kept.
                if (contact == null && systemContact != null) {
                    Cursor cursor = null;
                    try {
                        cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                                PROJECTION,
                                ContactsContract.Data._ID + " = ?",
                                new String[]{systemContact.photoId + ""},
                                null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                long rawId = cursor.getLong(0);
                                photo = cursor.getBlob(1);
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    Log.i("loadContactNameFromDb", "hiddenContacts14 " + name);
                    // Hidden contacts get their photo from HiddenContactDao. When no contact is
                    // found at all, photo stays null and the default avatar is shown.
                    if (contact != null) {
                        photo = HiddenContactDao.loadPhoto(contact.contactId, context);
                    }
                }
                // Fall back to the formatted number when no name was found
                if (TextUtil.isEmpty(name)) {
                    name = PhoneNumberUtils.formatDisplay(id + "");
                    // The fallback name is cached too, so later binds show it without another
                    // lookup.
                    ContactNameLoader.this.putName(id, name, photo);
                } else {
                    ContactNameLoader.this.putName(id, name, photo);
                }
            }

            ids.clear();
        }

        void enqueue() {
            if (handler == null) {
                // Created lazily because getLooper blocks until the started thread has prepared
                // its looper, and enqueue runs only after start.
                handler = new Handler(getLooper(), this);
            }
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadNames();
            // Posted even for an empty batch, so waiting holders are always rechecked.
            ContactNameLoader.this.handler.sendEmptyMessage(MESSAGE_CANCEL_LOADING);
            return true;
        }
    }

    /**
     * Returns the cached name, or the id as decimal text when nothing is cached or the name is
     * empty. It never starts a load.
     */
    public String getDisplayName(long id) {
        String defaultNam = "" + id;
        if (nameCache.containsKey(id)) {
            NameCacheEntry entry = nameCache.get(id);
            if (entry != null && entry.name != null && !TextUtil.isEmpty(entry.name)) {
                return entry.name;
            } else {
                return defaultNam;
            }
        } else {
            return defaultNam;
        }
    }

    public void bindHolder(NameViewHolder holder, long id) {
        if (bindView(holder, id)) {
            // No need to load the name, it's already there
            pendingNames.remove(holder);
        } else {
            // Keep the holder pending until its name is loaded
            pendingNames.put(holder, id);
            if (!paused) {
                // Send a request to start loading names
                scheduleProcessing();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared first, so holders that bind while this batch runs can queue another
                // request.
                scheduled = false;
                if (!paused) {
                    // The worker is created on the first request after construction or shutdown,
                    // and reused afterwards.
                    if (loaderThread == null) {
                        loaderThread = new NameLoaderThread(context.getContentResolver());
                        loaderThread.start();
                    }
                    loaderThread.enqueue();
                }
                return true;
            }

            case MESSAGE_CANCEL_LOADING: {
                if (!paused) {
                    // Holders that are still unresolved cause processPending to request another
                    // batch.
                    processPending();
                }
                return true;
            }
        }
        return false;
    }

    private synchronized void putName(long id, String name, byte[] data) {
        // A dropped result leaves its entry in the loading state. The next bindView for that id
        // resets it to invalid, so it is loaded again.
        if (paused) {
            return;
        }
        NameCacheEntry entry = new NameCacheEntry();
        // 2 is PHOTO_LOADED. The entry counts as loaded even when no avatar was decoded.
        entry.state = 2;
        entry.name = name;
        if (data != null) {
            try {
                // A failed decode returns null, and the holder then gets the default avatar.
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                if (photo != null) {
                    entry.avatar = new SoftReference<Bitmap>(photo);
                }
            } catch (OutOfMemoryError ignored) {
                // Well, we tried
            } catch (Throwable e) {
                Logger.logException(e);
            }
        }

        // Overwrites any entry for the id, including one that bindView reset to invalid in the
        // meantime.
        nameCache.put(id, entry);
    }

    /**
     * Returns true only for a loaded entry whose avatar is either absent or still reachable.
     * Otherwise the holder shows an empty name and the default avatar, and the entry is marked for
     * loading.
     */
    private boolean bindView(NameViewHolder holder, long id) {
        NameCacheEntry entry = nameCache.get(id);
        if (entry == null) {
            entry = new NameCacheEntry();
            // A new entry starts at state 0, PHOTO_INVALID.
            nameCache.put(id, entry);
        } else if (NameCacheEntry.PHOTO_LOADED == entry.state) {
            //set default contact name
            if (TextUtil.isEmpty(entry.name)) {
                holder.nameView.setText(PhoneNumberUtils.formatDisplay(id + ""));
            } else {
                holder.nameView.setText(entry.name);
            }

            SoftReference<Bitmap> ref = entry.avatar;
            if (ref == null) {
                // Just in case, use default avatar
                holder.avatarView.setImageResource(R.drawable.contacts_item_avatar_default);
                return true;
            }

            Bitmap photo = ref.get();
            if (photo != null) {
                // Rounded from the cached bitmap on each bind. The cache keeps the unrounded
                // bitmap.
                holder.avatarView.setImageBitmap(BitmapUtils.toRoundedBitmap(photo, 2000));
                return true;
            }
            // The garbage collector cleared the soft reference, so the entry falls through and is
            // reloaded, name included.
            entry.avatar = null;
        }
        // Default avatar while photo is loading
        holder.nameView.setText("");
        holder.avatarView.setImageResource(R.drawable.contacts_item_avatar_default);

        // Mark the entry so that it gets loaded
        entry.state = NameCacheEntry.PHOTO_INVALID;

        return false;
    }

    private void collectPending(ArrayList<Long> ids) {
        ids.clear();
        // An id shared by several holders is claimed once, because the first claim moves its entry
        // to loading.
        for (Long id : pendingNames.values()) {
            NameCacheEntry entry = nameCache.get(id);
            if (entry != null && entry.state == NameCacheEntry.PHOTO_INVALID) {
                entry.state = NameCacheEntry.PHOTO_LOADING;
                ids.add(id);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    private void processPending() {
        Set<NameViewHolder> holders = pendingNames.keySet();
        for (Iterator<NameViewHolder> iterator = holders.iterator(); iterator.hasNext(); ) {
            NameViewHolder holder = iterator.next();
            long id = pendingNames.get(holder);
            if (bindView(holder, id)) {
                // Removing through the key-set iterator removes the mapping from pendingNames.
                iterator.remove();
            }
        }

        if (!pendingNames.isEmpty()) {
            // Each round needs a new batch, because bindView has reset the failed entries to
            // invalid. Rounds repeat until no holder is pending or the loader is paused.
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
        // Pending holders are kept through a pause, and loading resumes here.
        if (!pendingNames.isEmpty()) {
            scheduleProcessing();
        }
    }

    public void clearCache() {
        // Unlike shutdown, this neither pauses nor stops the worker.
        pendingNames.clear();
        nameCache.clear();
    }

    public synchronized void shutdown() {
        pause();
        if (loaderThread != null) {
            // quit stops the looper, so a queued batch request is discarded. A loadNames that is
            // already running finishes, but putName drops its results because of the paused check.
            loaderThread.quit();
            loaderThread = null;
        }
        pendingNames.clear();
        nameCache.clear();
    }
}
