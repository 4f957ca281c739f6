package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Base64;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Decodes the image file subsampled near the required size and
	 * center-crops it to that size.
	 *
	 * @return bitmap, or null on failure
	 */
	public static Bitmap loadScaledBitmap(String fileName, int requiredWidth, int requiredHeight) {

		Bitmap createBitmap = null;

		InputStream inputStream = null;

		try {
			File file = new File(fileName);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			try {
				InputStream boundsStream = new FileInputStream(file);
				try {
					BitmapFactory.decodeStream(boundsStream, null, options);
				} finally {
					boundsStream.close();
				}

				int originWidth = options.outWidth;
				int originHeight = options.outHeight;
				int sampleSize = 1;
				if (originWidth > requiredWidth && originHeight > requiredHeight) {
					float threshold = 0.80f;
					sampleSize = computeSampleSizeWithThreshold(originWidth, originHeight, requiredWidth, requiredHeight, threshold);
				}

				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				options.inPurgeable = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				inputStream = new FileInputStream(file);

				Bitmap decodeByteArray = BitmapFactory.decodeStream(inputStream, null, options);

				try {
					createBitmap = createScaledBitmap(decodeByteArray, requiredWidth, requiredHeight, 0);
					if (createBitmap == null && decodeByteArray != null && !decodeByteArray.isRecycled()) {
						throw new OutOfMemoryError();
					}
				} catch (OutOfMemoryError error) {
					Logger.logError("CreateSuitableBitmap", "OOM on createScaledBitmap!");
					Bitmap oldBitmap = decodeByteArray;

					int w = oldBitmap.getWidth();
					int h = oldBitmap.getHeight();
					float newW = (float) w;
					float newH = (float) h;
					float newRatio = (float) requiredWidth / requiredHeight;
					float oldRatio = newW / newH;
					if (oldRatio > newRatio) {
						newW = newH * requiredWidth / requiredHeight;
					} else {
						newH = newW * requiredHeight / requiredWidth;
					}

					int rw = (int) newW;
					int rh = (int) newH;
					createBitmap = Bitmap.createBitmap(oldBitmap, (w - rw) / 2, (h - rh) / 2, rw, rh);

					if (createBitmap != oldBitmap) {
						oldBitmap.recycle();
					}
				}
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				return null;
			} catch (OutOfMemoryError ex) {
				Logger.logError("CreateSuitableBitmap", "OOM on decodeStream!");
				return null;
			} catch (Throwable ex) {
				Logger.logException(ex);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					return null;
				}
			}
		}

		return createBitmap;
	}
	
	public static byte[] toJpegBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		byte[] bytes = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		bytes = baos.toByteArray();
		return bytes;
	}

	// scaleType 1 fits the source inside the target size; otherwise the whole target size is used.
	public static Rect fitRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int scaleType) {
		Rect dstRect = null;
		if (1 == scaleType) {
			float srcAspectRatio = (float) srcWidth / srcHeight;
			float dstAspectRatio = (float) dstWidth / dstHeight;
			if (srcAspectRatio > dstAspectRatio) {
				dstHeight = (int) (dstWidth / srcAspectRatio);
			} else {
				dstWidth = (int) (dstHeight * srcAspectRatio);
			}
			dstRect = new Rect(0, 0, dstWidth, dstHeight);
		} else {
			dstRect = new Rect(0, 0, dstWidth, dstHeight);
		}
		return dstRect;
	}

	// scaleType 0 crops the center of the source to the target aspect ratio; otherwise the whole source is used.
	public static Rect cropRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int scaleType) {
		Rect srcRect = null;
		if (0 == scaleType) {
			float srcAspectRatio = (float) srcWidth / srcHeight;
			float dstAspectRatio = (float) dstWidth / dstHeight;
			if (srcAspectRatio > dstAspectRatio) {
				int srcRectWidth = (int) (srcHeight * dstAspectRatio);
				int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				int srcRectRight = srcRectWidth + srcRectLeft;
				srcRect = new Rect(srcRectLeft, 0, srcRectRight, srcHeight);
			} else {
				int srcRectHeight = (int) (srcWidth / dstAspectRatio);
				int srcRectTop = (srcHeight - srcRectHeight) / 2;
				int srcRectBottom = srcRectHeight + srcRectTop;
				srcRect = new Rect(0, srcRectTop, srcWidth, srcRectBottom);
			}
		} else {
			srcRect = new Rect(0, 0, srcWidth, srcHeight);
		}
		return srcRect;
	}
	
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? minSideLength : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	public static synchronized Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, int scaleType) {
		Bitmap dst = null;

		if (src == null) {
			return dst;
		}

		Rect srcRect = cropRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scaleType);

		Rect dstRect = fitRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, scaleType);

		try {
			dst = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dst);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(src, srcRect, dstRect, paint);
			src.recycle();
		} catch (Throwable e) {
			Logger.logError("createScaledBitmap", e.getMessage());
			e.printStackTrace();
		}

		return dst;
	}

	/**
	 * Calculate an inSampleSize as the larger of the width and height ratios
	 * between the picture and the requested size, never less than 1.
	 * 
	 * @param picWidth
	 *            The width of the picture
	 * @param picHeight
	 *            The height of the picture
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	public static int calculateSampleSize(int picWidth, int picHeight, int reqWidth, int reqHeight) {

		int as = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			final int heightRatio = Math.round((float) picHeight / (float) reqHeight);
			final int widthRatio = Math.round((float) picWidth / (float) reqWidth);

			// Choose the larger ratio as inSampleSize value.
			if (heightRatio >= widthRatio) {
				as = heightRatio;
			} else {
				as = widthRatio;
			}

			if (as < 1) {
				as = 1;
			}
		}
		return as;
	}
	
	
	public static Bitmap loadBitmapForScreen(Activity activity,String fileName) {
		Bitmap originBitmap = null;
		
		  Display display = activity.getWindowManager().getDefaultDisplay();
		  
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  options.inJustDecodeBounds = true;
		  
		  BitmapFactory.decodeFile(fileName, options);
		  options.inSampleSize = BitmapUtils.computeSampleSize(options, -1, display.getHeight() * display.getWidth());
		  options.inJustDecodeBounds = false;

		InputStream inputStream = null;
		try
		{
		    inputStream = new FileInputStream(new File(fileName));
		    originBitmap = BitmapFactory.decodeStream(inputStream, null, options);
		}
		catch (Throwable e)
		{
		    e.printStackTrace();
		}
		finally
		{
		    if (inputStream!= null)
		    {
		        try
		        {
		            inputStream.close();
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }
		    }
		}
		
		return originBitmap;
	}
	
	/**
     * Loads the image file sized for the screen and returns it as Base64 JPEG data.
     * @return Base64 string, or null on failure
     */
    public static String encodeBitmapToBase64(Activity CurrentActivity,String fileName){
        byte[] bytes = null;
        Bitmap bitmap = loadBitmapForScreen(CurrentActivity,fileName);
        if (bitmap != null) {
            try{
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                bytes = outStream.toByteArray();
            }catch (Throwable throwable){
                Logger.logException(throwable);
            }
        }

        BitmapUtils2.recycleBitmap(bitmap);
        if (bytes != null) {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return null;
    }
	
	public static int computeSampleSizeWithThreshold(int origWidth, int origHeight, int targetWidth, int targetHeight, float threshold){
		int sampleSize;
		int newRatio;
		int max = 1;
		if ( ((float)origHeight) / targetHeight <= ((float)origWidth) / targetWidth) {
			max = origHeight / targetHeight;
			newRatio = origHeight / (max + 1);
			targetWidth = targetHeight;
		} else {
			max = origWidth / targetWidth;
			newRatio = origWidth / (max + 1);
		}

		if (max <= 1) {
			sampleSize = 1;
		} else if (((float)newRatio) / targetWidth <= threshold) {
			sampleSize = max;
		} else {
			sampleSize = max + 1;
		}
		return sampleSize;
	}
	
	
	public static int computeDefaultSampleSize(int origWidth, int origHeight, int targetWidth, int targetHeight){
		float threshold = 0.75f;
		
		return computeSampleSizeWithThreshold(origWidth, origHeight, targetWidth, targetHeight, threshold);
	}
	
	
	public static int getExifRotation(String filePath) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}	

		return rotation;
	}
	
	
	/**
	 * Scales a non-square bitmap to 140x140 and draws it with rounded corners.
	 *
	 * @param bitmap The bitmap
	 * @param cornerSize Specifies the size of the corners on the round rect.
	 * @return bitmap Rounded corner rectangle painted by the bitmap.
	 */
	public static Bitmap toRoundedBitmap(Bitmap bitmap, int cornerSize) {
	    if (bitmap.getWidth() != bitmap.getHeight()) {
	        bitmap = scaleBitmap(bitmap, 140, 140);
	    }
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = cornerSize;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	
	// Scale to the given width and height
    public static Bitmap scaleBitmap(Bitmap photo, double newWidth, double newHeight) {
        float widthOrg = photo.getWidth();
        float heightOrg = photo.getHeight();
        Matrix m = new Matrix();
        m.postScale((float) newWidth / widthOrg, (float) newHeight / heightOrg);
        return Bitmap.createBitmap(photo, 0, 0, (int) widthOrg, (int) heightOrg, m, true);
    }

	public static Bitmap toRoundCorner(Bitmap bitmap, int cornerSize) {
		return toRoundedBitmap(bitmap, cornerSize);
	}

	public static Bitmap getRoundedBitmap(Bitmap bitmap, int cornerSize) {
		return toRoundedBitmap(bitmap, cornerSize);
	}
}
