package core.app.module.logic.chat.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import app.config2.StoragePaths;

/**
 * Shows the unzipped sticker images (files in StoragePaths.stickerDirectory), keeping the decoded
 * bitmaps in memory. placeholderRes (0 for none) is shown for a sticker whose file can't be read.
 */
public class StickerImageLoader {
    public Context context;
    public int placeholderRes;
    public LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

    public StickerImageLoader(Context context, int placeholderRes) {
        this.context = context;
        this.placeholderRes = placeholderRes;
    }

    public void display(String name, ImageView imageView) {
        Bitmap bitmap = cache.get(name);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(StoragePaths.stickerDirectory + name);
            if (bitmap != null) {
                cache.put(name, bitmap);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
