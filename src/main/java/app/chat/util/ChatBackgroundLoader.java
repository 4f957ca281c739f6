/*
 * Builds the chat screen background bitmap from backgroundKey. A key naming one of seven built-in
 * drawables is loaded through BitmapUtils2, and any other non-empty key is treated as an image
 * file path. File images are decoded in two passes: the first reads only their bounds to choose a
 * sample size for the root view, and the second decodes and centre-crops them. The portrait path
 * then trims the height by a ratio against baseHeight. Both load methods read the static fields
 * instead of taking parameters, so the fields must hold current values before a call.
 */
package app.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RelativeLayout;

import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatBackgroundLoader {
    public static int baseWidth = 0;
    /**
     * Reference height for the portrait height trim in loadBackground. Zero turns the ratio off,
     * so the target height is simply rootWidth.
     */
    public static int baseHeight = 0;
    public static int spareWidth = 0;
    public static int spareHeight = 0;
    /**
     * Either a built-in name of the form R.drawable.chat_background_0N, with N from 1 to 7 in any
     * case, or a file path. Null or empty means no background, and both loaders then return null.
     */
    public static String backgroundKey = "";

    /**
     * Returns null when no key is set, when decoding fails or when the final crop throws. Any
     * bitmap returned is cut from the top-left corner and keeps the full decoded width.
     */
    public static Bitmap loadBackground(Context activity, int rootWidth,
                                        RelativeLayout rootView) {
        Bitmap returnBmp = null;

        String colorIntString = backgroundKey;
        // 1.如果根本就没有backgroundKey，不需要生成背景图片
        if (colorIntString == null || "".equals(colorIntString)) {
            return returnBmp;
        }

        // 2.我们的7个背景颜色的图片，先小范围的从drawable中读取
        boolean useBuildInColor = false;
        int id = 0;
        // Compares the key against the seven built-in names as strings. A match loads the built-in
        // resource sized to rootView and skips the file branch.
        for (int i = 0; i < 7; i++) {
            if (backgroundKey.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                useBuildInColor = true;
                id = R.drawable.chat_background_01;
                returnBmp = BitmapUtils2.loadBackground(activity, backgroundKey, id,
                        rootView.getWidth(), rootView.getHeight());
                break;
            }
        }
        // 3. 不满足上面2个情况，认为colorIntString是一个固定的路径
        // 先对这个固定图片去按照解码， 解码bitmap过后再对这个bitmap再裁剪
        if (useBuildInColor == false) {
            returnBmp = decodeScaledFile(rootView, backgroundKey);
        }
        if (returnBmp == null) {
            return null;
        }

        // 开始对背景图片进行裁剪
        int bitmap_w = returnBmp.getWidth();
        int bitmap_h = returnBmp.getHeight();
        int w_target = rootWidth;
        int h_target = 0;

        // Together with the next check, this gives h_target = rootWidth * bitmap_h / baseHeight
        // whenever baseHeight is non-zero and differs from bitmap_h, and h_target = rootWidth
        // otherwise. Example: bitmap_h 1600, baseHeight 800 and rootWidth 720 give 1440.
        if (bitmap_h > baseHeight && baseHeight != 0) {
            h_target = (int) (((float) bitmap_h / (float) baseHeight) * w_target);
        } else {
            h_target = w_target;
        }

        if (bitmap_h < baseHeight && baseHeight != 0) {
            h_target = (int) (((float) bitmap_h / (float) baseHeight) * w_target);
        }

        try {
            // The crop can only shorten the bitmap. In the example, 1440 <= 1600 keeps the top
            // 1440 rows, while a target above bitmap_h keeps the whole height. A zero target, such
            // as from rootWidth 0, makes createBitmap throw IllegalArgumentException, and the
            // method returns null.
            if (h_target <= bitmap_h) {
                returnBmp = Bitmap.createBitmap(returnBmp,
                        0, 0,
                        returnBmp.getWidth(),
                        h_target);
            } else {
                returnBmp = Bitmap.createBitmap(returnBmp,
                        0, 0,
                        returnBmp.getWidth(),
                        bitmap_h);
            }
        } catch (IllegalArgumentException e) {
            returnBmp = null;
        } catch (Throwable e) {
            Logger.logException(e);
            returnBmp = null;
        }
        return returnBmp;
    }

    /**
     * Landscape counterpart of loadBackground. Built-in keys load the name with "_land" appended,
     * files go through decodeCroppedLandscape, and no height trim follows.
     */
    public static Bitmap loadLandscapeBackground(Context activity, int rootWidth,
                                                 RelativeLayout rootView) {
        Bitmap returnBmp = null;
        String colorIntString = backgroundKey;
        if (colorIntString == null || "".equals(colorIntString)) {
            return returnBmp;
        }

        boolean useBuildInColor = false;
        int id = 0;
        for (int i = 0; i < 7; i++) {
            if (backgroundKey.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
                useBuildInColor = true;
                id = R.drawable.chat_background_01_land;
                returnBmp = BitmapUtils2.loadBackground(activity, backgroundKey + "_land", id,
                        rootView.getWidth(), rootView.getHeight());
                break;
            }
        }
        if (useBuildInColor == false) {
            returnBmp = decodeCroppedLandscape(rootView, backgroundKey);
        }
        return returnBmp;
    }

    public static Bitmap decodeScaledFile(RelativeLayout rootView, String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the first pass fills only options.outWidth and outHeight, so the full
        // image is not allocated just to measure it.
        options.inJustDecodeBounds = true;
        try {

            File file = new File(pathName);
            FileInputStream inputstream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputstream, null, options);
            inputstream.close();
            options.inJustDecodeBounds = false;
            int sampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight,
                    rootView.getWidth(), rootView.getHeight());
            // A non-positive result from calculateSampleSize is clamped to 1, which means decoding
            // without downscaling.
            if (sampleSize <= 0) {
                sampleSize = 1;
            }
            options.inSampleSize = sampleSize;
            options.inPurgeable = true;
            // The bounds pass consumed the first stream, so a fresh stream is opened for the real
            // decode.
            inputstream = new FileInputStream(file);
            Bitmap retBitmap = BitmapFactory.decodeStream(inputstream, null,
                    options);
            inputstream.close();
            // After this decode, options.outWidth and outHeight describe the sampled bitmap, and
            // those are the sizes cropToScreen measures against the display.
            retBitmap = cropToScreen(options, retBitmap);
            return retBitmap;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        } catch (Throwable e) {
            Logger.logException(e);
            return null;
        }
    }

    public static Bitmap decodeCroppedLandscape(RelativeLayout rootView, String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            Bitmap retBitmap = null;
            File file = new File(pathName);
            FileInputStream inputstream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputstream, null, options);
            inputstream.close();
            options.inJustDecodeBounds = false;
            int sampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight,
                    rootView.getHeight(), rootView.getWidth());
            if (sampleSize <= 0) {
                sampleSize = 1;
            }

            options.inSampleSize = sampleSize;
            options.inPurgeable = true;
            inputstream = new FileInputStream(file);
            retBitmap = BitmapFactory.decodeStream(inputstream, null, options);
            inputstream.close();

            // The kept band is as many rows tall as rootView is high. Below, w holds the decoded
            // height and h holds the decoded width.
            int width_target = rootView.getHeight();

            int w = options.outHeight;
            int h = options.outWidth;
            int start_h = 0;
            boolean cropByH = false;
            int h_half = width_target / 2;
            int out_h_half = w / 2;
            // Crops only when the image is taller than the target, and start_h centres the band.
            // Example: decoded height 1200 and root height 700 give halves 600 and 350, so start_h
            // is 250 and rows 250 to 949 are kept. Because out_h_half exceeds h_half here, the
            // band always ends inside the image. A shorter image is returned uncropped.
            if (out_h_half > h_half) { // 按高度来裁剪
                cropByH = true;
                start_h = out_h_half - h_half;
            }

            try {
                // 生成长屏幕需要的，宽是原图，高是屏幕高度的纯裁剪的横向
                if (cropByH) {
                    retBitmap = Bitmap.createBitmap(retBitmap, 0, start_h, h,
                            width_target);
                }
            } catch (IllegalArgumentException e) {
                Logger.logError("cropLandBitmap", e.getLocalizedMessage());
                retBitmap = null;
            } catch (Throwable e) {
                Logger.logException(e);
                retBitmap = null;
            }
            return retBitmap;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        } catch (Throwable e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Centre-crops the decoded bitmap to at most ChatListViewActivity.displayHeight columns and
     * displayWidth rows. It takes the sizes from options rather than from the bitmap. Returns null
     * if the crop throws, for example when one of those display sizes is zero.
     */
    public static Bitmap cropToScreen(BitmapFactory.Options options, Bitmap bitmap2) {
        Bitmap bitmap = null;
        int out_w = options.outWidth;
        int out_h = options.outHeight;
        int temp = 0;

        int width_target = 0;

        int height_target = 0;

        int start_w = 0;
        int start_h = 0;

        // 1. wider than the reference size: crop the width around the centre
        if (out_w > ChatListViewActivity.displayHeight) {
            // Example: out_w 1080 and displayHeight 800 give temp 140, so columns 140 to 939 are
            // kept. Integer halving keeps temp + width_target within out_w.
            temp = (out_w - ChatListViewActivity.displayHeight) / 2;
            width_target = ChatListViewActivity.displayHeight;
            if (temp + width_target <= out_w) {
                start_w = temp;
            }
        } else {// 1.1 没有裁剪
            start_w = 0;
            width_target = out_w;
        }

        // 2. higher than the reference size: crop the height around the centre
        if (out_h > ChatListViewActivity.displayWidth) {
            // The rows are centred the same way against displayWidth.
            temp = (out_h - ChatListViewActivity.displayWidth) / 2;
            height_target = ChatListViewActivity.displayWidth;
            if (temp + height_target <= out_h) {
                start_h = temp;
            }

        } else {// 1.2 没有裁剪
            start_h = 0;
            height_target = out_h;
        }

        // 3. 裁剪之：bitmap是解码出来的原图的裁剪哦
        try {
            bitmap = Bitmap.createBitmap(bitmap2,
                    start_w, start_h, width_target,
                    height_target);
        } catch (IllegalArgumentException e) {
            Logger.logError("cropWidthHeight", e.getLocalizedMessage());
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return bitmap;
    }

}
