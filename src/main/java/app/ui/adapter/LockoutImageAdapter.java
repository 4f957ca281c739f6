/*
 * Supplies image views for a Gallery, taking each picture either from a drawable resource ID (mode
 * 1) or by decoding an image file from a path. In resource mode the count is the length of the ID
 * array. In path mode the count stops at the first blank path, and it is 1 when the path array is
 * null or empty. getView builds a new view on every call and shrinks large files while decoding,
 * with a sample size chosen from the stream's available byte count. Any error while loading is
 * caught, and the view is still returned, possibly without an image.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.util.BitmapUtil;
import app.util.Logger;
import app.util.TextUtil;

import app.imagecache.RecyclingBitmapDrawable;

import java.io.File;
import java.io.FileInputStream;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;

public class LockoutImageAdapter extends BaseAdapter {
    private static final String TAG = "LockoutImageAdapter";

    public Context context;
    public int imageWidth;
    public int imageHeight;

    public int[] imageResIds;
    public String[] imagePaths;

    /**
     * 1: from resources<br/>
     * otherwise: from file paths
     */
    public int mode;

    public LockoutImageAdapter(int[] imageIds, String[] imagePaths, Context context, int mode, int imageWidth, int imageHeight) {
        this.imageResIds = imageIds;
        this.context = context;
        this.imagePaths = imagePaths;
        this.mode = mode;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Walks the array from the start and stops at the first entry TextUtil treats as empty, so
     * {"a", "b", "", "c"} gives 2 and "c" is never counted; with no blank entry the full length is
     * returned.
     */
    public final int indexOfFirstBlank(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            if (TextUtil.isEmpty(strings[i]))
                return i;
        }
        return strings.length;
    }

    @Override
    public int getCount() {
        if (mode == 1) {
            return imageResIds.length;
        }

        // Only the paths before the first blank one are shown, so callers can leave unused slots
        // empty at the end of a fixed-size array.
        if (null != imagePaths && imagePaths.length > 0) {
            return indexOfFirstBlank(imagePaths);
        }
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call allocates a fresh view sized to the fixed
        // width and height given to the constructor.
        ImageView imageView = new RecyclingImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageHeight));
        try {
            if (mode == 1) {
                int id = imageResIds[position];
                imageView.setBackgroundResource(id);
            } else {
                String imagePath = imagePaths[position];

                File f = new File(imagePath);

                FileInputStream fis = null;
                try {
                    // If the file can't be opened directly, the raw path string is handed to
                    // BitmapUtil.openImageStream as a second way to get a stream; a null result
                    // skips decoding and leaves the view empty.
                    fis = new FileInputStream(f);
                } catch (Exception e) {
                    fis = BitmapUtil.openImageStream(imagePath);
                }

                if (fis != null) try {
                    // sample size grows with the file size
                    long fileLenght = fis.available();
                    // Integer division sets the base factor: 100,000 bytes gives 0, raised to 1;
                    // 300,000 gives 1*2 = 2; 600,000 gives 4, which is also the cap, so files of
                    // up to 10 MiB decode at 1, 2 or 4.
                    int scale = (int) (fileLenght / (256000)) * 2;
                    scale = (scale < 1) ? 1 : scale;
                    scale = (scale > 4) ? 4 : scale;
                    // Above 10 MiB the factor becomes the whole number of MiB, capped at 30, so a
                    // 15 MiB file decodes at 15.
                    if (fileLenght > 1024 * 1024 * 10) {
                        scale = (int) (fileLenght / (1048576 * 1));
                        scale = (scale < 30) ? scale : 30;
                    }
                    // Above 20 MiB the doubled MiB count is always at least 40, so every such file
                    // ends up at the cap of 30.
                    if (fileLenght > 1024 * 1024 * 20) {
                        scale = (int) ((fileLenght / (1048576 * 1))) * 2;
                        scale = (scale <= 30) ? scale : 30;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // RGB_565 stores two bytes per pixel and no alpha, halving memory compared
                    // with ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = scale;

                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    if (bitmap == null) {
                        // When the stream can't be decoded, the bundled nophoto drawable is shown
                        // in its place.
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto);
                    }
                    if (bitmap != null) {
                        Logger.logInfo(TAG, "image path" + imagePaths[position]);
                        imageView.setImageDrawable(new RecyclingBitmapDrawable(null, bitmap));
                    }
                } finally {
                    // The stream is closed whether or not decoding succeeds; a failing close is
                    // caught by the outer handler.
                    fis.close();
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers out-of-memory errors and bad positions, so getView
            // never throws; the caller then gets a sized view that may have no image.
            e.printStackTrace();
        }

        return imageView;
    }

}
