/*
 * Loads, shrinks and rotates photos from the content resolver. decodeSampledBitmap reads the image
 * bounds, decodes at a sample size that fits 480x800 and then re-encodes through compressToSize;
 * getExifRotation and rotateBitmap let callers straighten the result; getImageUriFromPath maps a
 * file path to a MediaStore URI, which openImageStream opens for reading.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.im.ui.KexinApp;

public class BitmapUtil {

	public BitmapUtil() {
	}

	/**
	 * Re-encodes as JPEG, dropping quality by 10 until the size in whole KB is at most 100 or
	 * quality 0 has been tried, then decodes that JPEG.
	 */
	public static Bitmap compressToSize(Bitmap image) {

		int MW = 100;
		int quality = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		int len = baos.toByteArray().length;
		// 103,000 bytes is 100 whole KB and stops the loop, while 103,500 bytes is 101 and
		// continues. The first pass inside the loop encodes at quality 100 again before lowering
		// it.
		while ((len / 1024) > MW && quality >= 0) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 10;
			len = baos.toByteArray().length;
		}

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap newImage = BitmapFactory.decodeStream(isBm, null, null);
		return newImage;
	}

	public static int getExifRotation(Uri photoUri) {
		int rotate = 0;
		try {
			ContentResolver resolver = KexinApp.getInstance().getApplicationContext().getContentResolver();
			int orientation;
			try (InputStream is = resolver.openInputStream(photoUri)) {
				ExifInterface exif = new ExifInterface(is);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			}
			// Only the three rotate orientations map to degrees; normal, undefined, flipped or
			// transposed values leave 0, as does an IOException.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rotate;
	}

	public static Bitmap decodeSampledBitmap(Context context, Uri photoUri) throws IOException {

		// read the image bounds only
		InputStream startInput = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options startoptions = new BitmapFactory.Options();
		startoptions.inJustDecodeBounds = true;
		startoptions.inDither = true;
		startoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// The bounds pass returns no bitmap but fills outWidth and outHeight; the stream is spent,
		// so a fresh one is opened for the real decode.
		BitmapFactory.decodeStream(startInput, null, startoptions);
		startInput.close();
		int startSourceWidth = startoptions.outWidth;
		int startSourceHeight = startoptions.outHeight;
		// -1 means the decoder could not read the image.
		if (startSourceWidth == -1 || startSourceHeight == -1) {
			return null;
		}

		// sample size so the longer side fits 480x800
		int inSampleSize;
		// Example: 2000x1500 gives 2000/480 = 4.16, truncated to 4; 1200x3000 gives 3000/800 = 3.
		// A square image takes neither branch and decodes at full size. The decoder may round the
		// sample size down to a power of two.
		if (startSourceWidth > startSourceHeight && startSourceWidth > 480.0F) {
			inSampleSize = (int) (startSourceWidth / 480.0F);
		} else if (startSourceWidth < startSourceHeight && startSourceHeight > 800.0F) {
			inSampleSize = (int) (startSourceHeight / 800.0F);
		} else {
			inSampleSize = 1;
		}

		if (inSampleSize <= 0) {
			inSampleSize = 1;
		}

		startoptions = new BitmapFactory.Options();
		startoptions.inSampleSize = inSampleSize;
		startoptions.inDither = true;
		startoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream inSampleInput = context.getContentResolver().openInputStream(photoUri);
		Bitmap bm_a = BitmapFactory.decodeStream(inSampleInput, null, startoptions);
		inSampleInput.close();
		Bitmap bm_b = BitmapUtil.compressToSize(bm_a);
		return bm_b;
	}

	public static FileInputStream openImageStream(String photoPath) {
		// Null when the path has no MediaStore entry or the descriptor cannot be opened; closing
		// the returned stream also closes the descriptor.
		Uri photoUri = getImageUriFromPath(photoPath);
		if (photoUri != null) {
			try {
				ContentResolver resolver = KexinApp.getInstance().getApplicationContext().getContentResolver();
				ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(photoUri, "r");
				FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
				return fis;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static Uri getImageUriFromPath(String photoPath) {
		Cursor cursor = null;
		Uri photoUri = null;
		try {
			ContentResolver cr = KexinApp.getInstance().getApplicationContext().getContentResolver();
			// Matches the _data column exactly against photoPath; a failing query leaves the
			// cursor null and the result null.
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, "_data = ? ", new String[] { photoPath }, null);
		} catch (Exception e) {
			Logger.logInfo("BitmapUriUtil", "getPhotoPathUri :" + e.getLocalizedMessage());
		}

		try {
			if (cursor != null && cursor.moveToFirst()) {
				int photoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoUri;
	}

	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap bitmap = null;
		try {
			// createBitmap may hand back the source itself when nothing changes, for example at 0
			// degrees.
			bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}

		if (bitmap == null) {
			bitmap = b;
		}

		// The source is recycled only when a new bitmap replaced it, so callers must not use b
		// afterwards unless it was returned; after an OutOfMemoryError the source comes back
		// unchanged.
		if (b != bitmap) {
			b.recycle();
		}

		return bitmap;
	}
}
