/*
 * Caches decoded bitmaps in memory and owns an optional executor. The LruCache is sized in bytes
 * rather than entries: each bitmap is weighed by its pixel-buffer size against a budget of one
 * eighth of the maximum heap. Bitmaps the cache pushes out are recycled at once, so callers must
 * not keep using a bitmap after it leaves the cache. release() stops the executor and then empties
 * the cache.
 */
package image.cache;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import app.util.Logger;

import java.util.concurrent.ExecutorService;

public class ImageCache {

	public LruCache<String, Bitmap> memoryCache;
	public ExecutorService executor = null;

	public ImageCache(Context context) {

		// an eighth of the maximum heap goes to the bitmap cache
		int MEM_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8;

		Logger.logInfo("ImageDownLoader", "allocate to LruCache:" + MEM_CACHE_SIZE);
		memoryCache = new LruCache<String, Bitmap>(MEM_CACHE_SIZE) {
			@Override
			public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// Only evictions recycle; a bitmap replaced by put or taken out with remove is
				// left intact.
				if (evicted && oldValue != null) {
					oldValue.recycle();
				}
			}

			@Override
			public int sizeOf(String key, Bitmap bitmap) {
				// Row bytes times height gives the pixel buffer size, matching the byte budget.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public synchronized void shutdownExecutor() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public void evictMemoryCache() {
		// clear cache
		if (memoryCache != null && memoryCache.size() > 0) {
			int count = memoryCache.evictionCount();
			// Goes through eviction, so every cached bitmap is recycled.
			memoryCache.evictAll();
			Logger.logInfo("ImageDownLoader", "mMemoryCache evictAll:" + count);
		}
	}

	public synchronized void release() {
		shutdownExecutor();
		evictMemoryCache();
	}
}
