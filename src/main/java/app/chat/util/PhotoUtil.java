/*
 * Captures, decodes, rotates, scales and stores chat photos. Each launchCamera method fills a
 * fresh MediaPaths and starts the system camera to write to one of its fields. A matching save
 * method later loads that file, turns it upright via ImageRotator, and writes full-size and
 * thumbnail copies, mostly encrypted with LocalCrypto. File decoding in decodeSampledBitmap and
 * createThumbnail uses calculateSampleSize with RGB_565 to downsample toward the requested bounds.
 * Several save methods first remove a matching copy from the camera folder in the media store on a
 * background thread.
 */
package app.chat.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.message.secure.MediaPaths;
import app.util.BitmapUtil;
import app.util.BitmapUtils;
import app.util.FileUris;
import app.util.FileUtils;
import app.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.ui.KexinApp;

public class PhotoUtil {

	/**
	 * Starts image capture with EXTRA_OUTPUT set to avatarPath and returns the MediaPaths, so the
	 * photo can later be read from that field, as savePhoto does. Returns null when no camera
	 * activity is found. The read and write grant flags let the camera app use the output URI.
	 */
	public static MediaPaths launchCamera(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		MediaPaths recordPaths = new MediaPaths();
		recordPaths.prepareAudioPaths();

		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileUris.getFileUri(activity, new File(recordPaths.avatarPath)));

			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.logError("callSystemCamera",
					"exception = " + e.getMessage());
			recordPaths = null;
		}
		return recordPaths;
	}

	/**
	 * Same as launchCamera, but after prepareTempPaths the output goes to videoDirPath, which
	 * saveCapturedPhoto reads.
	 */
	public static MediaPaths launchCameraAltPath(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		MediaPaths recordPaths = new MediaPaths();
		recordPaths.prepareTempPaths();

		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileUris.getFileUri(activity, new File(recordPaths.videoDirPath)));

			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.logError("callSystemCamera",
					"exception = " + e.getMessage());
			recordPaths = null;
		}
		return recordPaths;
	}

	/**
	 * The output goes to imageThumbPath, which saveChatBackground reads.
	 */
	public static MediaPaths launchCameraForBackground(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		MediaPaths paths = new MediaPaths();
		paths.prepareThumbnailPaths();

		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileUris.getFileUri(activity, new File(paths.imageThumbPath)));

			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.logError("callSystemCamera",
					"exception = " + e.getMessage());
			paths = null;
		}
		return paths;
	}

	/**
	 * The output goes to originalPath, which saveHiddenPhoto reads.
	 */
	public static MediaPaths launchCameraForHidden(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		MediaPaths paths = new MediaPaths();
		paths.prepareCachePaths();

		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileUris.getFileUri(activity, new File(paths.originalPath)));

			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.logError("callSystemCamera",
					"exception = " + e.getMessage());
			paths = null;
		}
		return paths;
	}

	/**
	 * JPEG-encodes bm in memory at imageQuality. A null bitmap returns null, and the send methods
	 * pass that on to LocalCrypto.
	 */
	public static byte[] bitmapToBytes(Bitmap bm, int imageQuality) {
		if (bm == null) {
			return null;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, imageQuality, stream);
		return stream.toByteArray();
	}

	/**
	 * First decodes only the bounds, then aims for a width of a quarter of screenWidth minus 5 px.
	 * In the non-square case the height keeps the aspect ratio. For example, screenWidth 1080
	 * gives 265, so a 4000×3000 image aims at 265×198.75. The full decode uses the matching sample
	 * size and RGB_565. Any Throwable, including OutOfMemoryError, yields null.
	 */
	public synchronized static Bitmap createThumbnail(String orig, int screenWidth, int screenHeight,
													   boolean square) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(orig, opt);

		float scaledWidth;
		float scaledHeight;
		if (square) {
			scaledWidth = (screenWidth >> 2) - 5;
			scaledHeight = (screenWidth >> 2) - 5;
		} else {
			scaledWidth = (screenWidth >> 2) - 5;
			scaledHeight = (scaledWidth * opt.outHeight) / opt.outWidth;
		}

		Logger.logInfo("createBitmapThumbnail", "hiddenOrigPath bitmap resolution("
				+ opt.outWidth + "," + opt.outHeight + "),thumbnail bitmap(" + scaledWidth + ","
				+ scaledHeight + ")");


		int sampleSize = calculateSampleSize(opt.outWidth, opt.outHeight, (int) scaledWidth, (int) scaledHeight);
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = sampleSize;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(orig, opt);
		} catch (Throwable e) {
			Logger.logInfo("createBitmapThumbnail", "exception e = " + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Decrypts originalPath into paths.avatarPath with the given type.
	 */
	public static void sendOriginalPhoto(String originalPath, int type, MediaPaths paths) {
		LocalCrypto localCrypto = new LocalCrypto();
		localCrypto.decryptFile(originalPath, paths.avatarPath, type);

	}

	/**
	 * Decrypts originalPath into paths.videoDirPath with the given type.
	 */
	public static void sendThumbnailPhoto(String originalPath, int type, MediaPaths paths) {
		LocalCrypto localCrypto = new LocalCrypto();
		localCrypto.decryptFile(originalPath, paths.videoDirPath, type);
	}

	/**
	 * Reads the byte size and pixel bounds of imagePath right away, then hands them to
	 * deleteDcimDuplicates and returns without waiting. Null or empty paths are ignored.
	 */
	public static void scanAndDeleteDuplicate(final Context context, String imagePath) {
		if (imagePath == null || "".equals(imagePath))
			return;

		File file = new File(imagePath);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		final long size = file.length();
		final int needDelWidth = options.outWidth;
		final int needDelHeigth = options.outHeight;

		deleteDcimDuplicates(context, options, needDelWidth, needDelHeigth, size);
	}

	/**
	 * On a new thread, queries external images for rows of exactly this byte size whose path
	 * contains the camera folder name, newest first. It deletes the first row whose file exists,
	 * still has that length and has the same width and height. At most one row is deleted, and
	 * exceptions are only logged. options must still have inJustDecodeBounds set, because each
	 * candidate is decoded with it.
	 */
	public static void deleteDcimDuplicates(final Context context, final BitmapFactory.Options options, final int needDelWidth,
	                                         final int needDelHeigth, final long size) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					String[] STORE_IMAGES = {
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media.SIZE,
							MediaStore.Images.Media.DATE_ADDED,
							MediaStore.Images.Media.DATE_MODIFIED
					};
					String WHERE_CONDITION = MediaStore.Images.Media.SIZE + " = " + size +
							" and " + MediaStore.Images.Media.DATA + " like '%" + StoragePaths.cameraDirName + "%'";
					String ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC ";

					Cursor cur = context.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
							WHERE_CONDITION, null, ORDER);

					// A null or empty cursor means there is no candidate. The cursor is closed
					// before returning.
					if (cur == null || cur.getCount() == 0) {
						if (cur != null) {
							cur.close();
						}
						return;
					}

					if (cur.moveToFirst()) {
						String path;
						int id;
						do {
							int dateIndex = cur.getColumnIndex(MediaStore.Images.Media.DATA);
							path = cur.getString(dateIndex);

							int idIndex = cur.getColumnIndex(MediaStore.Images.Media._ID);
							id = cur.getInt(idIndex);
							File file = new File(path);
							// A row whose file no longer exists is skipped.
							if (!file.exists()) {
								continue;
							}

							long tmpLen = file.length();
							// The length is checked against the file on disk, not only against the
							// SIZE column used in the query.
							if (size == tmpLen) {
								// Reuses options, so outWidth and outHeight now hold this
								// candidate's bounds.
								BitmapFactory.decodeFile(file.getAbsolutePath(), options);
								if (options.outWidth == needDelWidth && options.outHeight == needDelHeigth) {
									String where = MediaStore.Images.Media._ID + "=" + id;
									int rows = context.getContentResolver().delete(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
									Logger.logInfo("PhotoUtil", "delDcimFromCursor delete row: "
											+ rows + "," + path);
									// Stopping at the first match removes only the newest matching
									// row.
									cur.close();
									return;
								}
							}
						} while (cur.moveToNext());
					}
					cur.close();

				} catch (Exception e) {
					e.printStackTrace();
					Logger.logInfo("PhotoUtil", "delDcimFromCursor exception:" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Null and already-recycled bitmaps are ignored, so a second call on the same bitmap does
	 * nothing. System.gc() is only a request to collect.
	 */
	public synchronized static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
	}

	/**
	 * JPEG-encodes the bitmap and writes the plain bytes to mediaDirPath of a MediaPaths set to
	 * the user image folder. It then encrypts that file into filepath and deletes the plain file.
	 * A write failure is only printed.
	 */
	public synchronized static void saveBitmapToUpload(Bitmap bitmap, String filepath, int type, int imageQuality) {
		byte[] imageData = bitmapToBytes(bitmap, imageQuality);
		MediaPaths paths = new MediaPaths();
		paths.setUserPath(StoragePaths.userImageDir);

		String savedPath = paths.mediaDirPath;
		try {
			writeBytes(savedPath, imageData);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		LocalCrypto localCrypto = new LocalCrypto();
		localCrypto.encryptFileToPath(savedPath, filepath, type);

		FileUtils.deleteFile(new File(savedPath));
	}

	/**
	 * Encrypts the JPEG bytes straight into filepath without a plain temporary file, and returns
	 * LocalCrypto's result.
	 */
	public static boolean sendBitmap(Bitmap bitmap, String filepath, int type, int imageQuality) {
		byte[] imageData = bitmapToBytes(bitmap, imageQuality);

		LocalCrypto localCrypto = new LocalCrypto();
		return localCrypto.encryptBytesToFile(imageData, filepath, type);

	}

	/**
	 * Same as sendBitmap, but hands the bytes to encryptThumb.
	 */
	public synchronized static boolean sendEncryptedBitmap(Bitmap bitmap, String filepath, int type, int imageQuality) {
		byte[] imageData = bitmapToBytes(bitmap, imageQuality);
		LocalCrypto localCrypto = new LocalCrypto();
		return localCrypto.encryptThumb(imageData, filepath, type);
	}

	/**
	 * Decodes in two passes: bounds only, then a full decode at the sample size from
	 * calculateSampleSize with RGB_565, which uses 2 bytes per pixel. The result isn't scaled to
	 * the exact bounds and can be larger. For example, a 1000 px side against a 600 px limit gets
	 * sample size 1. Any Throwable yields null.
	 */
	public synchronized static Bitmap decodeSampledBitmap(int maxHeight, int maxWidth, String origPath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(origPath, opt);

		int sampleSize = calculateSampleSize(opt.outWidth, opt.outHeight, maxWidth, maxHeight);
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = sampleSize;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(origPath, opt);
		} catch (Throwable e) {
			Logger.logInfo("firstCompressBitmapFromFile", "exception e = " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Turns origPath into a content URI and decodes it through BitmapUtil with the application
	 * context. An IOException is printed and yields null.
	 */
	public synchronized static Bitmap decodeUriBitmap(int maxHeight, int maxWidth, String origPath) {
		Uri uri = BitmapUtil.getImageUriFromPath(origPath);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtil.decodeSampledBitmap(KexinApp.getInstance().getApplicationContext(), uri);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// Picks the sample size from the limiting side; rounds up when the result would still exceed 60% of the limit
	public synchronized static int calculateSampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sampleSize;
		float scale;
		float sampleScale;


		// The side with the larger ratio to its limit decides. For example, 4000×3000 with limits
		// 265×198: 3000/198 ≈ 15.15 beats 4000/265 ≈ 15.09, so sampleSize is 15 and sampleScale is
		// 3000/16 = 187 by integer division. Since 187/198 ≈ 0.94 > 0.6, the result is 16.
		if (((float) height / (float) maxHeight) >= ((float) width / (float) maxWidth)) {
			scale = maxHeight;
			sampleSize = height / maxHeight;
			sampleScale = height / (sampleSize + 1);
		} else {
			scale = maxWidth;
			sampleSize = width / maxWidth;
			sampleScale = width / (sampleSize + 1);
		}

		// A source side smaller than twice its limit gives 1, so it is decoded at full size.
		if (sampleSize <= 1) {
			sampleSize = 1;
		} else {

			if (sampleScale / scale > 0.6f) {
				sampleSize = sampleSize + 1;
			}
		}
		return sampleSize;
	}

	public synchronized static boolean isBitmapValid(Bitmap bitmap) {
		return bitmap != null;
	}

	/**
	 * Creates or overwrites savePath with imageData. IOExceptions reach the caller.
	 */
	public static void writeBytes(String savePath, byte[] imageData) throws IOException {
		FileOutputStream fos = new FileOutputStream(savePath);
		fos.write(imageData);
		fos.flush();
		fos.close();
	}

	/**
	 * Deletes any existing file first, then writes the bitmap at JPEG quality 100 through a
	 * buffered stream. IOExceptions reach the caller.
	 */
	public static void saveJpeg(Bitmap bitmap, String filePath) throws IOException {
		File image = new File(filePath);
		if (image.exists()) {
			image.delete();
		}

		File file = new File(filePath);
		BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(file));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bis);
		bis.flush();
		bis.close();
	}

	/**
	 * Processes the photo at originalPath. It starts removing its camera-folder duplicate, then
	 * turns it upright (rewriting the file) or decodes it plainly. It writes two encrypted
	 * thumbnails: a square one, a quarter of maxWidth minus 5 px per side, to groupDataPath, and
	 * an aspect-kept one to groupDataBackupPath. With deleteOrigPath false, the source is also
	 * encrypted into originalDataPath and then deleted.
	 */
	public synchronized static boolean saveHiddenPhoto(Context context, int maxHeight,
											int maxWidth,
											int encryptType,
											MediaPaths paths, boolean deleteOrigPath) {
		scanAndDeleteDuplicate(context, paths.originalPath);

		Bitmap bitmap = ImageRotator.rotateIfNeeded(maxHeight, maxWidth, paths.originalPath, false);
		if (bitmap == null) {
			bitmap = decodeSampledBitmap(maxHeight, maxWidth, paths.originalPath);
		}

		// This runs after rotateIfNeeded, so when a turn was applied the encrypted copy holds the
		// upright rewrite.
		LocalCrypto localCrypto = new LocalCrypto();
		if (!deleteOrigPath) {
			localCrypto.encryptFileToPath(
					paths.originalPath, paths.originalDataPath, encryptType);
		}

		Bitmap bmT = null;
		if (bitmap != null) {
			bmT = BitmapUtils.createScaledBitmap(bitmap, (maxWidth >> 2) - 5, (maxWidth >> 2) - 5, 0);
			// createThumbnail decodes the file from disk again. By now the file holds the rotated
			// version if one was written, and it must still exist at this point.
			Bitmap bm2 = createThumbnail(paths.originalPath, maxWidth, maxHeight,
					false);

			sendEncryptedBitmap(bmT, paths.groupDataPath, encryptType, 100);
			sendEncryptedBitmap(bm2, paths.groupDataBackupPath, encryptType, 100);

			recycleBitmap(bmT);
			recycleBitmap(bm2);
		}

		if (!deleteOrigPath) {
			FileUtils.deleteFile(new File(paths.originalPath));
		}

		// The result reflects only whether the main decode worked. The results of the thumbnail
		// encryption aren't checked.
		boolean isBitmapValid = isBitmapValid(bitmap);
		recycleBitmap(bitmap);
		return isBitmapValid;
	}

	/**
	 * Processes avatarPath, read as a content-URI source when parseUri is true and as a file
	 * otherwise. It records the decoded width and height in paths. It writes an encrypted JPEG at
	 * quality 60 to scaledPath and an encrypted 180×180 thumbnail at quality 80 to thumbPath.
	 */
	public synchronized static boolean savePhoto(int maxHeight, int maxWidth,
								   int encryptType,
								   MediaPaths paths, boolean deleteOrigPath, boolean parseUri) {

		Bitmap bitmap;
		if (parseUri) {
			bitmap = ImageRotator.rotateIfNeeded(maxHeight, maxWidth, paths.avatarPath, true);
		} else {
			bitmap = ImageRotator.rotateIfNeeded(maxHeight, maxWidth, paths.avatarPath, false);
		}

		if (bitmap == null) {
			if (parseUri) {
				bitmap = decodeUriBitmap(maxHeight, maxWidth, paths.avatarPath);
			} else {
				bitmap = decodeSampledBitmap(maxHeight, maxWidth, paths.avatarPath);
			}
		}

		// With deleteOrigPath false, the source is encrypted into documentPath and then deleted.
		// This is only possible because the bitmap was already decoded above.
		if (!deleteOrigPath) {
			LocalCrypto localCrypto = new LocalCrypto();
			localCrypto.encryptFileToPath(
					paths.avatarPath, paths.documentPath, encryptType);
			FileUtils.deleteFile(new File(paths.avatarPath));
		}

		if (bitmap != null) {
			paths.width = bitmap.getWidth();
			paths.height = bitmap.getHeight();

			saveBitmapToUpload(bitmap, paths.scaledPath, encryptType, 60);

			// From here, bitmap is the 180×180 copy, and that copy is what isBitmapValid and
			// recycleBitmap below see.
			bitmap = BitmapUtils.createScaledBitmap(bitmap, 180, 180, 0);
			sendEncryptedBitmap(bitmap, paths.thumbPath, encryptType, 80);
		}

		boolean isBitmapValid = isBitmapValid(bitmap);
		recycleBitmap(bitmap);
		return isBitmapValid;
	}

	/**
	 * Calls scanAndDeleteDuplicate first, so the size and bounds it reads are taken before
	 * savePhoto may rotate or delete the file.
	 */
	public synchronized static boolean savePhotoAndScan(Context context, int maxHeight, int maxWidth,
										  int encryptType,
										  MediaPaths paths, boolean deleteOrigPath) {
		scanAndDeleteDuplicate(context, paths.avatarPath);
		return savePhoto(maxHeight, maxWidth, encryptType, paths, deleteOrigPath, false);
	}

	/**
	 * Processes imageThumbPath in order: duplicate removal, rotation via rotateAndSave or a scaled
	 * load, optional deletion of the source, then a plain JPEG at quality 100 to imageDataPath.
	 * Returns false if that write fails, otherwise whether a bitmap was obtained.
	 */
	public static boolean saveChatBackground(Context context, int maxHeight, int maxWidth,
	                                         int encryptType,
	                                         MediaPaths paths, boolean deleteOrigPath) {
		scanAndDeleteDuplicate(context, paths.imageThumbPath);

		Bitmap bitmap = ImageRotator.rotateAndSave(maxHeight, maxWidth, paths.imageThumbPath);

		if (bitmap == null) {
			bitmap = BitmapUtils.loadScaledBitmap(paths.imageThumbPath, maxWidth, maxHeight);
		}

		// Here deleteOrigPath true deletes the source, the reverse of saveHiddenPhoto and
		// savePhoto, where false leads to deletion.
		if (deleteOrigPath) {
			FileUtils.deleteFile(new File(paths.imageThumbPath));
		}

		if (bitmap != null) {
			try {
				saveJpeg(bitmap, paths.imageDataPath);
			} catch (Exception e) {
				Logger.logInfo("save file", "保存聊天拍照背景图片失败");
				e.printStackTrace();
				recycleBitmap(bitmap);
				return false;
			}
		}
		boolean isBitmapValid = isBitmapValid(bitmap);
		recycleBitmap(bitmap);
		return isBitmapValid;
	}

	/**
	 * Processes videoDirPath and deletes it when deleteOrigPath is true. It records the dimensions
	 * in paths, then writes an encrypted JPEG at quality 80 to voicePath and an encrypted 150×150
	 * thumbnail at quality 80 to voiceDataPath.
	 */
	public static boolean saveCapturedPhoto(int maxHeight, int maxWidth,
	                                        int encryptType,
	                                        MediaPaths paths, boolean deleteOrigPath) {
		Bitmap bitmap = ImageRotator.rotateIfNeeded(maxHeight, maxWidth, paths.videoDirPath, false);

		if (bitmap == null) {
			bitmap = decodeSampledBitmap(maxHeight, maxWidth, paths.videoDirPath);
		}

		if (deleteOrigPath) {
			FileUtils.deleteFile(new File(paths.videoDirPath));
		}

		if (bitmap != null) {
			paths.width = bitmap.getWidth();
			paths.height = bitmap.getHeight();

			saveBitmapToUpload(bitmap, paths.voicePath, encryptType, 80);

			bitmap = BitmapUtils.createScaledBitmap(bitmap, 150, 150, 0);
			sendEncryptedBitmap(bitmap, paths.voiceDataPath, encryptType, 80);
		}

		boolean isBitmapValid = isBitmapValid(bitmap);
		recycleBitmap(bitmap);
		return isBitmapValid;
	}

}
