package app.imagecache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

/**
 * A BitmapDrawable that keeps track of whether it is being displayed or cached.
 * When the drawable is no longer being displayed or cached,
 * {@link android.graphics.Bitmap#recycle()} will be called on this drawable's bitmap.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {    
    public int cacheRefCount = 0;
    public int displayRefCount = 0;

    public boolean recycleAllowed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void updateDisplayCount(boolean display) {
        synchronized (this) {
            if (display) {
                displayRefCount++;
                // Recycling is only allowed after the first display, so a drawable that was only
                // ever cached is never recycled here.
                recycleAllowed = true;
            } else {
                displayRefCount--;
            }
        }
        // Check to see if recycle() can be called
        recycleIfUnused();
    }

    public final synchronized void recycleIfUnused() {
        // Counts at or below zero count as unused, so extra decrements still allow recycling.
        if (cacheRefCount <= 0 && displayRefCount <= 0 &&
                recycleAllowed && hasValidBitmap()) {
            Log.d("RecyclingBitmapDrawable", "No longer being used or cached so recycling. " + toString());
            getBitmap().recycle();
        }
    }

    public final synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
