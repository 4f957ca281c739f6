/*
 * Loads a chat background onto a RelativeLayout. The background is either one of the built-in
 * chat_background_0N resources, named by an "R.drawable..." key string, or an image file decoded
 * to fit the view. Set primaryBackground or fallbackBackground before execute. onPreExecute picks
 * the key into backgroundPath, doInBackground stores it in the static backgroundKey of
 * app.chat.util.ChatBackgroundLoader and decodes only file paths, and onPostExecute applies the
 * bitmap or maps the key to a resource. applyBackground is a separate synchronous path.
 */
package app.chat.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.burnerline.R;

public class ChatBackgroundLoader extends AsyncTask<Void, Void, Bitmap> {

    public RelativeLayout backgroundView;

    public Context context;

    /**
     * Decode target size in pixels, read once at construction. A view not yet laid out reports 0
     * here, and that value goes into the sample-size calculation unchanged.
     */
    public int viewWidth;

    public int viewHeight;

    /**
     * Key or file path that is actually loaded, chosen in onPreExecute. It is never null once
     * execute has started, because onPreExecute assigns it on every branch before doInBackground
     * and onPostExecute read it.
     */
    public String backgroundPath;

    public String primaryBackground;

    public String fallbackBackground;

    public ChatBackgroundLoader(RelativeLayout backgroundView, Context context) {
        super();
        this.backgroundView = backgroundView;
        this.context = context;
        this.viewWidth = backgroundView.getWidth();
        this.viewHeight = backgroundView.getHeight();
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        /**
         *   Set backgroundKey
         */
        app.chat.util.ChatBackgroundLoader.backgroundKey = backgroundPath;
        // Keys _01 through _07 (i + 1 = 1..7) are built-in resources, so no file is decoded and
        // null is returned for onPostExecute to resolve.
        for (int i = 0; i < 7; i++) {
            String key = "R.drawable.chat_background_0" + (i + 1);
            if (backgroundPath.equalsIgnoreCase(key)) {
                return null;
            }
        }

        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass decodes only the bounds into opts.outWidth and opts.outHeight, without
        // allocating pixels, so the sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        InputStream stream = null;
        try {
            File file = new File(backgroundPath);
            stream = new FileInputStream(file);
            BitmapFactory.decodeStream(stream, null, opts);
            // The bounds pass consumes the stream, so it is closed here and a fresh stream is
            // opened for the second decode.
            stream.close();

            opts.inJustDecodeBounds = false;
            int scale = BitmapUtils.calculateSampleSize(opts.outWidth, opts.outHeight, viewWidth, viewHeight);
            // A non-positive result is clamped to 1, which means the image is not downsampled.
            if (scale <= 0) {
                scale = 1;
            }
            opts.inSampleSize = scale;
            opts.inPurgeable = true; // for GC
            stream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(stream, null, opts);
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            Logger.logException(e);
            return null;
        } finally {
            // Closes whichever stream is open at exit, including one left open by an exception
            // thrown between opening and closing it.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null) {
            BitmapDrawable bd = new BitmapDrawable(result);
            backgroundView.setBackgroundDrawable(bd);
        } else {
            if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
                // 1 portrait
                backgroundView.setBackgroundResource(R.drawable.chat_background_01);
            } else if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
                backgroundView.setBackgroundResource(R.drawable.chat_background_07);
            } else {
                boolean isSystemBg = false;
                // The loop runs i = 1..5, so it tests keys _02 through _06. Those keys are handed
                // to BitmapUtils2 with _01 as its default, while _01 and _07 are set directly
                // above.
                for (int i = 1; i < 6; i++) {
                    String contain = "R.drawable.chat_background_0" + (i + 1);
                    if (backgroundPath.equalsIgnoreCase(contain)) {
                        isSystemBg = true;
                        break;
                    }
                }
                if (isSystemBg) {
                    BitmapUtils2.setViewBackground(backgroundView, backgroundPath, R.drawable.chat_background_01);
                } else {
                    Logger.logInfo("LoadChatBgAsync", "chat bg photo bitmap null");
                    backgroundView.setBackgroundResource(R.drawable.chat_background_01);
                }
            }
        }
    }

    /**
     * Applies cutHref on the calling thread, without touching backgroundPath or backgroundKey.
     * When the static spareHeight equals 1, the plain resources and decodeScaledFile are used; any
     * other value uses the _land resources and decodeCroppedLandscape. For example, with
     * spareHeight 0, "R.drawable.chat_background_03" becomes "R.drawable.chat_background_03_land",
     * with chat_background_01_land as the default.
     */
    public void applyBackground(String cutHref) {
        if (app.chat.util.ChatBackgroundLoader.spareHeight == 1) {
            if (cutHref.equalsIgnoreCase("R.drawable.chat_background_01")) {
                backgroundView.setBackgroundResource(R.drawable.chat_background_01);
            } else {
                if (cutHref.equalsIgnoreCase("R.drawable.chat_background_07")) {
                    backgroundView.setBackgroundResource(R.drawable.chat_background_07);
                } else {
                    boolean isSystemBg = false;
                    for (int i = 1; i < 6; i++) {
                        String contain = "R.drawable.chat_background_0" + (i + 1);
                        if (cutHref.equalsIgnoreCase(contain)) {
                            isSystemBg = true;
                            break;
                        }
                    }
                    if (isSystemBg) {
                        BitmapUtils2.setViewBackground(backgroundView, cutHref, R.drawable.chat_background_01);
                    } else {
                        // A file that cannot be decoded falls back to the plain _01 resource.
                        Bitmap bitmap = app.chat.util.ChatBackgroundLoader.decodeScaledFile(backgroundView, cutHref);
                        if (bitmap != null) {
                            BitmapDrawable bd = new BitmapDrawable(bitmap);
                            backgroundView.setBackgroundDrawable(bd);
                        } else {
                            backgroundView.setBackgroundResource(R.drawable.chat_background_01);
                        }
                    }
                }
            }
        } else {
            if (cutHref.equalsIgnoreCase("R.drawable.chat_background_01")) {
                backgroundView.setBackgroundResource(R.drawable.chat_background_01_land);
            } else {
                if (cutHref.equalsIgnoreCase("R.drawable.chat_background_07")) {
                    backgroundView.setBackgroundResource(R.drawable.chat_background_07_land);
                } else {
                    boolean isSystemBg = false;
                    for (int i = 1; i < 6; i++) {
                        String contain = "R.drawable.chat_background_0" + (i + 1);
                        if (cutHref.equalsIgnoreCase(contain)) {
                            isSystemBg = true;
                            break;
                        }
                    }
                    if (isSystemBg) {
                        BitmapUtils2.setViewBackground(backgroundView, cutHref + "_land", R.drawable.chat_background_01_land);
                    } else {
                        // A file that cannot be decoded here falls back to the _01_land resource.
                        Bitmap bitmap = app.chat.util.ChatBackgroundLoader.decodeCroppedLandscape(backgroundView, cutHref);
                        if (bitmap != null) {
                            BitmapDrawable bd = new BitmapDrawable(bitmap);
                            backgroundView.setBackgroundDrawable(bd);
                        } else {
                            backgroundView.setBackgroundResource(R.drawable.chat_background_01_land);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Empty strings count as unset, so an empty primary falls through to fallbackBackground
        // and then to the built-in _01 key.
        if (primaryBackground != null && !"".equals(primaryBackground)) {
            backgroundPath = primaryBackground;
        } else if (fallbackBackground != null && !"".equals(fallbackBackground)) {
            backgroundPath = fallbackBackground;
        } else {
            backgroundPath = "R.drawable.chat_background_01";
        }
    }
}
