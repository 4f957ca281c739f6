/*
 * Reads a photo's EXIF orientation, from a file path or through a content URI. When the tag
 * records a 90, 180 or 270 degree turn, it decodes a downsampled bitmap, turns it upright and
 * returns it. For file paths the upright image is also written back over the source as JPEG at
 * quality 80. A null return means no turn was recorded or decoding failed, and callers then decode
 * the image themselves. Every method is static and synchronized on the class, so calls run one at
 * a time.
 */
package app.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import app.util.BitmapUtil;
import app.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.im.ui.KexinApp;

public class ImageRotator {
	public static String TAG = "RotateImage";

	/**
	 * Writes the bitmap as JPEG at the given quality over imageFile. If the file can't be opened,
	 * the stack trace is printed and nothing is written. Flush and close failures are only
	 * printed, so the caller gets no sign that a write failed.
	 */
	public synchronized static void compressToFile(Bitmap bitmap, int quality, File imageFile) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imageFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}

		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * File-path form of rotateIfNeeded with needProcess false. The rotated image always replaces
	 * the file at imagePath.
	 */
	public synchronized static Bitmap rotateAndSave(int maxHeight,
	                                       int maxWidth,
	                                       String imagePath) {
		File imageFile = new File(imagePath);
		Bitmap bitmap = null;

		int degree = readExifDegreeFile(imageFile.getAbsolutePath());
		Logger.logInfo(TAG, "degree = " + degree);
		// The readers return only 0, 90, 180 or 270, so 0 means no turn is needed or EXIF couldn't
		// be read. Null tells the caller to decode the original itself.
		if ((1 == degree) || (degree == 0)) {
			return null;
		}

		// The decode is downsampled to roughly fit maxWidth by maxHeight, which bounds the memory
		// that the rotated copy needs.
		bitmap = PhotoUtil.decodeSampledBitmap(
				maxHeight, maxWidth, imagePath);
		if (bitmap == null) {
			return null;
		}

		Bitmap rotateBitmap = rotateBitmap(degree, bitmap);
		if (rotateBitmap == null) {
			PhotoUtil.recycleBitmap(bitmap);
			return null;
		}
		// The source bitmap is recycled only after the rotated copy is written. The rotated bitmap
		// goes to the caller, who must recycle it.
		compressToFile(rotateBitmap, 80, imageFile);
		PhotoUtil.recycleBitmap(bitmap);

		return rotateBitmap;
	}

	/**
	 * With needProcess true, imagePath is turned into a content URI and read through the content
	 * resolver. With false, it is read as a file. Only the file case writes the rotated result
	 * back to disk.
	 */
	public synchronized static Bitmap rotateIfNeeded(int maxHeight, int maxWidth, String imagePath, boolean needProcess) {
		File imageFile = null;
		int degree;
		if(needProcess) {
			degree = readExifDegreeUri(imagePath);
		} else {
			imageFile = new File(imagePath);
			degree = readExifDegreeFile(imageFile.getAbsolutePath());
		}

		Logger.logInfo(TAG, "degree = " + degree);
		if ((1 == degree) || (degree == 0)) {
			return null;
		}

		Bitmap bitmap = null;
		if(needProcess) {
			bitmap = PhotoUtil.decodeUriBitmap(
					maxHeight, maxWidth, imagePath);
		} else {
			bitmap = PhotoUtil.decodeSampledBitmap(
					maxHeight, maxWidth, imagePath);
		}
		if (bitmap == null) {
			return null;
		}

		Bitmap rotateBitmap = rotateBitmap(degree, bitmap);
		if (rotateBitmap == null) {
			PhotoUtil.recycleBitmap(bitmap);
			return null;
		}
		if(!needProcess) {
			compressToFile(rotateBitmap, 80, imageFile);
		}

		PhotoUtil.recycleBitmap(bitmap);

		return rotateBitmap;
	}

	/**
	 * Maps the EXIF orientation tag to a clockwise angle: ROTATE_90 gives 90, ROTATE_180 gives 180
	 * and ROTATE_270 gives 270. Every other value gives 0, including mirrored orientations, a
	 * missing tag (read as NORMAL) and an IOException.
	 */
	public static synchronized int readExifDegreeFile(String imagePath) {
		int degree = 0;
		try {
			switch (new ExifInterface(imagePath).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	/**
	 * Uses the same mapping as readExifDegreeFile, but reads EXIF from a content-resolver stream
	 * obtained through the application context. Any Exception, such as a failed open, is printed
	 * and yields 0. Try-with-resources closes the stream.
	 */
	public synchronized static int readExifDegreeUri(String imageUri) {
		int degree = 0;

		try {
			Uri uri = BitmapUtil.getImageUriFromPath(imageUri);
			Context context = KexinApp.getInstance().getApplicationContext();
			try (InputStream is = context.getContentResolver().openInputStream(uri)) {
				switch(new ExifInterface(is).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return degree;

	}

	/**
	 * Returns a new bitmap of the whole source turned by angle degrees, with filtering on. For 90
	 * or 270 the sides swap, so 4000×3000 becomes 3000×4000. The source bitmap is left to the
	 * caller.
	 */
	public synchronized static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
	}
}
