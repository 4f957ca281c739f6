/*
 * Finishes downloads of chat content: it reads the downloaded temp file, takes the encrypted
 * payload by progressOffset and totalSize, decrypts it with a per-conversation AES key
 * (CryptoManager or LargeFileCrypto), and stores the result with LocalCrypto under task.dbType.
 * The value of task.state picks the path: 3 is a video thumbnail, 8 is a document manifest or
 * document body, 0 is a photo, and 1 and 7 are written straight to extraInfo. A missing key, a
 * failed decryption or bytes that do not decode as an image send a key request through
 * requestAesKey. After a successful store, the message row's aeskeyDecryptFailed column is set to
 * 0. The class has no fields, so every method works only from its DownloadTask argument and static
 * services.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import app.update.UsageStats;
import app.chat.groupsend.MessageStats;
import app.chat.groupsend.SendMsgUtil;
import app.chat.message.click.ChatKeyDistributor;
import app.chat.util.PhotoUtil;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;
import app.ffmpeg.FfmpegManager;
import app.message.secure.MediaPaths;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.util.AppStateUtil;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;
import app.telvivex.db.AlbumDataTableOperation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.ui.note.DisplayNoteContentActivity;

public class DownloadTaskHandler
{
	/**
	 * For tag 0 the key is looked up under target 0 and targetId. For any other tag it tries the
	 * (targetId, userId) pair first and falls back to (targetId, targetId), so a key stored under
	 * either owner counts as present.
	 */
	public final boolean isAesKeyExists(long targetId, long userId, int tag) {
		boolean isExist;
		if (tag == 0) {
			isExist = CryptoManager.hasAESKey(0, targetId, tag);
		} else {
			isExist = CryptoManager.hasAESKey(targetId, userId, tag);
			if (!isExist) {
				isExist = CryptoManager.hasAESKey(targetId, targetId, tag);
			}
		}

		Logger.logInfo("DownloaderTaskDeal", "checkAeskeyExistence isExist = " + isExist
				+ " targetId = " + targetId + " userId = " + userId
				+ " groupType = " + tag);

		return isExist;
	}

	/**
	 * Each non-null stream is closed in its own try, so a failure closing the input still lets the
	 * output close. Exceptions are logged and not rethrown.
	 */
	public final void closeStreams(BufferedInputStream inStream, BufferedOutputStream outStream) {
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				Logger.logInfo("DownloaderTaskDeal", e.getMessage());
			}
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				Logger.logInfo("DownloaderTaskDeal", e.getMessage());
			}
		}
	}

	/**
	 * Builds a screen-sized thumbnail from the image at the "original" path and writes it, through
	 * encryptThumb, next to extraInfo with "_2.dat" in place of ".dat". saveDecryptedFile calls
	 * this before it deletes that original file.
	 */
	public final void scaleAndSaveThumbnail(final DownloadTask task)
	{
		WindowManager wm = (WindowManager) (UserSession.getInstance().getAppContext()
				.getSystemService(Context.WINDOW_SERVICE));
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// The target width is a quarter of the shorter screen side, minus 5. For example, a
		// 1080x1920 display gives 1080 / 4 - 5 = 265.
		int fixWidth = (width > height ? height : width) / 4 - 5;
		// Only the first "scompress" is replaced. This matches the path where saveDecryptedFile
		// writes the original.
		String originalPath = task.extraInfo.replaceFirst("scompress", "original");
		int exifDegree = 0;
		Bitmap bitmap = null;
		BitmapFactory.Options opts = null;
		Bitmap decodeBitmap = null;
		LocalCrypto crypto = new LocalCrypto();
		File encryptedFile = new File(originalPath);

		// The EXIF rotation is read before decoding so that the decoded bitmap can be turned
		// upright afterwards.
		exifDegree = BitmapUtils.getExifRotation(originalPath);
		opts = new BitmapFactory.Options();
		// This bounds-only pass fills outWidth and outHeight without allocating pixels, so
		// decodeBitmap stays null here.
		opts.inJustDecodeBounds = true;
		try {
			FileInputStream boundsStream = new FileInputStream(encryptedFile);
			try {
				decodeBitmap = BitmapFactory.decodeStream(boundsStream, null, opts);
			} finally {
				closeQuietly(boundsStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the original file is missing, no thumbnail is written.
			return;
		}

		int sampleSize;
		// reqHeight keeps the aspect ratio. For example, a 4000x3000 image with fixWidth 265 gives
		// 3000 * 265 / 4000 = 198. When either width is not positive, the image is decoded at full
		// size.
		if(fixWidth > 0 && opts.outWidth > 0) {
			int reqHeight = opts.outHeight * fixWidth / opts.outWidth;
			sampleSize = BitmapUtils.computeDefaultSampleSize(opts.outWidth, opts.outHeight, fixWidth, reqHeight);
		} else {
			sampleSize = 1;
		}

		opts.inSampleSize = sampleSize;
		// The file is reopened for the real decode because the first stream was already consumed
		// by the bounds pass.
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;
		try {
			FileInputStream decodeStream = new FileInputStream(encryptedFile);
			try {
				decodeBitmap = BitmapFactory.decodeStream(decodeStream, null, opts);
			} finally {
				closeQuietly(decodeStream);
			}
			bitmap = BitmapUtils2.rotateBitmap(decodeBitmap, exifDegree);

			byte[] bitmapBuffers = BitmapUtils.toJpegBytes(bitmap);
			// replaceFirst takes a regex, so the dot is escaped. For example, "a/b.dat" becomes
			// "a/b_2.dat".
			crypto.encryptThumb(bitmapBuffers, task.extraInfo.replaceFirst("\\.dat", "_2.dat"), task.dbType);
			BitmapUtils2.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A bounds-only decode gives the image size. Images whose height differs from their width are
	 * decoded, scaled to 180x180 and stored through PhotoUtil. Square ones have their bytes
	 * encrypted unchanged to extraInfo.
	 */
	public final void saveThumbnail(byte[] byteContent, DownloadTask task) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteContent, 0, byteContent.length, opts);

		boolean isNarrow = false;
		if (opts.outHeight != opts.outWidth) {
			isNarrow = true;
		}

		if (isNarrow) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteContent, 0, byteContent.length);
			int THUMBNAIL_SIZE = 180;
			Bitmap scaleBitmap = BitmapUtils.createScaledBitmap(bitmap,
					THUMBNAIL_SIZE, THUMBNAIL_SIZE, 0);
			PhotoUtil.sendEncryptedBitmap(scaleBitmap,
					task.extraInfo, task.dbType, 80);
			PhotoUtil.recycleBitmap(bitmap);
			PhotoUtil.recycleBitmap(scaleBitmap);
		} else {
			LocalCrypto crypto = new LocalCrypto();
			crypto.encryptThumb(byteContent, task.extraInfo, task.dbType);
		}
	}

	/**
	 * Reads the whole file into memory and hands it to saveThumbnail. An IOException from reading
	 * propagates to the caller.
	 */
	public final void saveThumbnailFromFile(String source, DownloadTask task) throws IOException {
		byte[] byteContent = readFileBytes(source);
		if (byteContent != null) {
			saveThumbnail(byteContent, task);
		}
	}

	/**
	 * Returns the decrypted bytes, or null. The key check uses rangeStart as target, rangeEnd as
	 * owner and mode as tag. Mode 0 decrypts under (0, ownerId). Other modes try (rangeStart,
	 * rangeEnd) and then (rangeStart, rangeStart), the same fallback order as isAesKeyExists. If
	 * the result does not decode as a bitmap, the bytes are still returned and only a key request
	 * is added. Callers decrypting text, manifests or vcards pass through this same bitmap check.
	 */
	public final byte[] decryptAesBitmap(byte[] byteContent, DownloadTask task) {
		byte[] aesConvertedContent = null;

		CryptoManager crypto = new CryptoManager();
		Logger.logInfo("DownloaderTaskDeal", "decryptAESBitmap "
				+ "groupId = " + task.rangeStart + " ownerId = " + task.rangeEnd
				+ " groupType = " + task.mode);
		boolean isExist = isAesKeyExists(task.rangeStart, task.rangeEnd, task.mode);
		if (isExist) {
			if (task.mode == 0) {
				aesConvertedContent = crypto.aesDecryptById(byteContent,
						0, task.ownerId, task.mode);
				if (aesConvertedContent == null) {
					Logger.logInfo("DownloaderTaskDeal", "decryptAESBitmap Failed in one2one,  AES encrypted file content length = "
									+ byteContent.length + " targetId = " + 0 + "  userId = "
									+ task.ownerId + " tag= " + task.mode);
					requestAesKey(task);
				} else {
					boolean isValidAnswer = isValidBitmap(aesConvertedContent);
					if (!isValidAnswer) {
						requestAesKey(task);
					}
				}
			} else {
				aesConvertedContent = crypto.aesDecryptById(byteContent,
						task.rangeStart, task.rangeEnd, task.mode);
				if (aesConvertedContent == null) {
					aesConvertedContent = crypto.aesDecryptById(byteContent,
							task.rangeStart, task.rangeStart, task.mode);
					if (aesConvertedContent == null) {
						Logger.logInfo("DownloaderTaskDeal",
								"decryptAESBitmap Failed in circle, AES encrypted file content length = "
										+ byteContent.length + " targetId =  " + task.rangeStart
										+ " userId = " + task.rangeEnd + " tag= " + task.mode);
						requestAesKey(task);
					}
				}
				if (aesConvertedContent != null) {
					boolean isValidAnswer = isValidBitmap(aesConvertedContent);
					if (!isValidAnswer) {
						requestAesKey(task);
					}
				}
			}
		} else {
			Logger.logInfo("DownloaderTaskDeal", "decryptAESBitmap Aeskey not exist, decrypt Failed requestAesKey!");
			requestAesKey(task);
		}

		return aesConvertedContent;
	}

	/**
	 * Runs a full pixel decode, not a bounds-only one. The result is true only when BitmapFactory
	 * returns a bitmap; null input gives false.
	 */
	public boolean isValidBitmap(byte[] aesConvertedContent) {
		Bitmap bitmap = null;
		boolean valid = false;

		if (aesConvertedContent != null) {
			bitmap = BitmapFactory.decodeByteArray(aesConvertedContent, 0, aesConvertedContent.length);
		}
		if (bitmap != null) {
			valid = true;
		}

		return valid;
	}
	/**
	 * The order is: report the receipt, update the receiver flag (which may send a delivery ack),
	 * run the state-specific step, and finally count photos.
	 */
	public void handleDownloadComplete(final DownloadTask task) {
		MessageStats.reportReceivedMessage(task.state);

		UserSession userSession = UserSession.getInstance();
		Context appContext = userSession.getAppContext();
		updateReceiverStatus(task.messageId, task.taskId, task.ownerId, appContext);

		if (task.state == 0
				|| task.state == 3) {
			// State 0 maps scompress to fcompress. State 3 overrides that with videothumb to
			// videos, so ".../videothumb/a.dat" becomes ".../videos/a.dat".
			String realPath = task.extraInfo.replaceFirst("scompress", "fcompress");
			if (task.state == 3) {
				realPath = task.extraInfo.replaceFirst("videothumb", "videos");
			}
			// The last saveChatAlbum argument comes from flags: 3 stays 3, 0 becomes 1, and
			// anything else becomes 0.
			if (3 == task.flags) {
				AlbumDataTableOperation.saveChatAlbum(task.rangeStart, task.mode,
						realPath, task.taskId, appContext, task.rangeEnd, task.priority,
						task.state, 3);
			} else {
				if (task.flags == 0) {
					AlbumDataTableOperation.saveChatAlbum(task.rangeStart, task.mode,
							realPath, task.taskId, appContext, task.rangeEnd, task.priority,
							task.state, 1);
				} else {
					AlbumDataTableOperation.saveChatAlbum(task.rangeStart, task.mode,
							realPath, task.taskId, appContext, task.rangeEnd, task.priority,
							task.state, 0);
				}
			}
		} else if (7 == task.state) {
			//encrypt the text note subMessage after download file completed.
			String originMessage = DisplayNoteContentActivity.getPreviewText(task.extraInfo,
					task.dbType);
			// The note preview is stored encrypted with the local key, not as plain text, in the
			// subMessage column.
			LocalCrypto crypto = new LocalCrypto();
			String encryptMsg = crypto.encryptText(originMessage, task.dbType);
			ChatGroupMessageTableOperation.updateStringColumnById(
					appContext, task.messageId, encryptMsg, "subMessage");
		}

		updateDownloadProgress(task);
	}

	/**
	 * Passes the first progressOffset bytes of the temp file through LargeFileCrypto.encryptFile
	 * with the conversation key. Mode 0 uses target 0 and ownerId; other modes use rangeStart and
	 * rangeEnd. The result goes through FfmpegManager.copyStreams into a second temp path, and
	 * LocalCrypto then writes that to the videos path. Both intermediate files are deleted at the
	 * end.
	 */
	public void decryptVideoThumbnail(DownloadTask task) throws IOException {
		LocalCrypto localCrypto = new LocalCrypto();
		MediaPaths paths = new MediaPaths();
		paths.prepareVideoPaths(StoragePaths.userRoot);
		String mediaPath = paths.mediaPath;
		String mediaTempPath = paths.mediaDirPath;
		String videosPath = task.extraInfo.replaceFirst("videothumb", "videos");
		if (task.mode == 0) {
			LargeFileCrypto.encryptFile(task.filePath, mediaPath, task.progressOffset,
					0, task.ownerId, task.mode);
		} else {
			LargeFileCrypto.encryptFile(task.filePath, mediaPath, task.progressOffset,
					task.rangeStart, task.rangeEnd, task.mode);
		}
		FfmpegManager.copyStreams(mediaPath, mediaTempPath);
		localCrypto.encryptFileToPath(mediaTempPath, videosPath, task.dbType);
		ChatGroupMessageTableOperation.updateLongColumnById(null,
				task.messageId, 0, "aeskeyDecryptFailed");

		FileUtils.deleteFile(new File(mediaPath));
		FileUtils.deleteFile(new File(mediaTempPath));
	}

	/**
	 * Reached from writeSCompressFile for state 3. It decrypts the first progressOffset bytes into
	 * the media temp path, then saveThumbnailFromFile reads that file back and stores the
	 * thumbnail at extraInfo.
	 */
	public void decryptMediaThumbnail(DownloadTask task) throws IOException {
		MediaPaths paths = new MediaPaths();
		paths.setUserPath(StoragePaths.userRoot);
		String mediaTempPath = paths.mediaDirPath;

		if (task.mode == 0) {
			LargeFileCrypto.decryptFile(task.filePath, mediaTempPath, task.progressOffset,
					0, task.ownerId, task.mode);
		} else {
			LargeFileCrypto.decryptFile(task.filePath, mediaTempPath, task.progressOffset,
					task.rangeStart, task.rangeEnd, task.mode);
		}
		saveThumbnailFromFile(mediaTempPath, task);
		ChatGroupMessageTableOperation.updateLongColumnById(
				null, task.messageId, 0, "aeskeyDecryptFailed");
	}

	/**
	 * Reads in 1 KB chunks into a growable buffer, so the whole file ends up in memory. It never
	 * returns null.
	 */
	public final byte[] readFileBytes(String source) throws IOException {
		BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(source));
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];

		int count = -1;
		while ((count = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, count);
		}
		inStream.close();

		return outStream.toByteArray();
	}

	/**
	 * Does the same as readFileBytes, but always reads task.filePath, the temp file of the
	 * download.
	 */
	public final byte[] readTmpFileBytes(DownloadTask task) throws IOException {
		BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(task.filePath));
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];

		int count = -1;
		while ((count = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, count);
		}
		inStream.close();

		return outStream.toByteArray();
	}

	/**
	 * States 3 and 8 are sent to their own handlers. Otherwise the payload is the first
	 * progressOffset bytes of the temp file. For example, a 5000-byte temp file with offset 4096
	 * decrypts 4096 bytes, while offset 6000 is rejected and nothing is stored. saveDecryptedFile
	 * reads the bytes after progressOffset.
	 */
	public void writeSCompressFile(DownloadTask task) throws IOException {
		// decrypt item
		if (3 == task.state) {   //is the small thumbnail of the video
			decryptMediaThumbnail(task);
			return;
		}else if(8 == task.state) {    //is a document item
			writeDocumentManifest(task);
			return;
		}

		byte[] tmpFiles = readTmpFileBytes(task);

		Logger.logInfo("DownloaderTaskDeal", "writeSCompressFile tmpFile length = " + tmpFiles.length);
		if (!isWithinLength(0, task.progressOffset, tmpFiles.length)) {
			Logger.logInfo("DownloaderTaskDeal", "writeSCompressFile invalid size = " + task.progressOffset);
			return;
		}
		byte[] realByte = new byte[task.progressOffset];
		System.arraycopy(tmpFiles, 0, realByte, 0, realByte.length);

		// decrypt file
		byte[] fileBytes = decryptAesBitmap(realByte, task);

		// store file
		if (fileBytes != null) {
			Logger.logInfo("DownloaderTaskDeal", "decryptSCompressBitmap file byte length = " + fileBytes.length);
			saveThumbnail(fileBytes, task);

			Logger.logInfo("DownloaderTaskDeal", "local encrypt thumbnail finished, objectId = "
					+ task.objectId + "  sCompressfile Path = " + task.extraInfo
					+ " tmpFilePath = " + task.filePath);
			ChatGroupMessageTableOperation.updateLongColumnById(
					null, task.messageId, 0, "aeskeyDecryptFailed");
		}
	}

	/**
	 * The first argument to sendAesKeyRequest depends on mode. Mode 0 sends (rangeStart, 0). Mode
	 * 1 and any other mode send (rangeEnd, rangeStart). Mode 3 sends ownerId in place of rangeEnd
	 * when rangeEnd is the signed-in user's id.
	 */
	public void requestAesKey(DownloadTask task) {
		Logger.logInfo("DownloaderTaskDeal", "requestAeskey");
		if (task.mode == 0) {
			ChatKeyDistributor.sendAesKeyRequest(task.rangeStart,
					0, task.mode);
		} else if (task.mode == 1) {
			ChatKeyDistributor.sendAesKeyRequest(task.rangeEnd, task.rangeStart, task.mode);
		} else if (task.mode == 3) {
			if (UserSession.getInstance().getSettingsStore().userId ==
					task.rangeEnd) {
				ChatKeyDistributor.sendAesKeyRequest(task.ownerId, task.rangeStart,
						task.mode);
			} else {
				ChatKeyDistributor.sendAesKeyRequest(task.rangeEnd, task.rangeStart,
						task.mode);
			}
		} else {
			ChatKeyDistributor.sendAesKeyRequest(task.rangeEnd, task.rangeStart, task.mode);
		}
	}

	/**
	 * Uses the same slicing as writeSCompressFile, the first progressOffset bytes. The decrypted
	 * manifest is stored encrypted at extraInfo itself. saveDecryptedFile later appends the
	 * document body to extraInfo with its last extension removed.
	 */
	public final void writeDocumentManifest(DownloadTask task) throws IOException {
		// decrypt item
		byte[] tmpFiles = readTmpFileBytes(task);

		Logger.logInfo("DownloaderTaskDeal", "writeDocumentManifestFile tmpFile length = " + tmpFiles.length);
		if (!isWithinLength(0, task.progressOffset, tmpFiles.length)) {
			Logger.logInfo("DownloaderTaskDeal", "writeDocumentManifestFile invalid size = " + task.progressOffset);
			return;
		}
		byte[] manifestByte = new byte[task.progressOffset];
		System.arraycopy(tmpFiles, 0, manifestByte, 0, manifestByte.length);
		// decrypt file
		byte[] manifestBytes = decryptAesBitmap(manifestByte, task);

		// store file
		if (manifestBytes != null) {
			Logger.logInfo("DownloaderTaskDeal", "decryptDocumentManifest file byte length = " + manifestBytes.length);
			String documentManifestPath = task.extraInfo;
			LocalCrypto crypto = new LocalCrypto();
			crypto.encryptBytesToFile(manifestBytes, documentManifestPath, task.dbType);

			Logger.logInfo("DownloaderTaskDeal",
					"local encrypt mainfest file finished, objectId = "
							+ task.objectId + "  manifestFile Path = " + task.extraInfo
							+ " tmpFilePath = " + task.filePath);
			ChatGroupMessageTableOperation.updateLongColumnById(
					null, task.messageId, 0, "aeskeyDecryptFailed");
		}
	}

	/**
	 * Appends sourceFile, from offset to its end, onto targetFile and returns the byte count, or
	 * 0. Example: available 150000 and offset 10000 leave 140000 bytes. totalCount is (140000 +
	 * 65535) / 65536 = 3, the loop writes two 65536-byte segments, and the remainder is 140000 -
	 * 131072 = 8928, for a total of 140000. On an exception the entire target file is deleted.
	 */
	public final int appendFileFrom(String sourceFile, String targetFile, int offset) {
		if (TextUtil.isEmpty(targetFile) || TextUtil.isEmpty(sourceFile)) {
			return 0;
		}

		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		boolean hasError = false;

		try {
			inStream = new BufferedInputStream(new FileInputStream(new File(sourceFile)));
			outStream = new BufferedOutputStream(new FileOutputStream(new File(targetFile), true));

			int count = 0;
			// available() is used as the length of the source file.
			int available = inStream.available();
			if (available < offset) {
				// The target was already opened in append mode, so it exists even when 0 is
				// returned here. The finally block still closes both streams.
				return 0;
			}

			if (available == 0) {
				return 0;
			}

			if (offset != 0) {
				inStream.skip(offset);
			}

			available -= offset;

			int segSize = 1024 * 64;
			int totalCount = (available + segSize - 1) / segSize;
			byte[] data = null;
			int segIndex = 0;
			for (; segIndex < totalCount - 1; segIndex++) {
				if (data == null) {
					data = new byte[segSize];
				}

				int current = inStream.read(data, 0, data.length);
				if (current != -1) {
					count += data.length;
					outStream.write(data);
					outStream.flush();
				}
			}

			// the remainder after the full segments
			int leftSize = available - segIndex * segSize;
			if (1024 * 64 != leftSize) {
				data = new byte[leftSize];
			} else {
				data = new byte[1024 * 64];
			}

			inStream.read(data);
			count += data.length;
			outStream.write(data);
			outStream.flush();

			return count;
		} catch (Exception e) {
			hasError = true;

			Logger.logInfo("DownloaderTaskDeal", e.getMessage());
		} finally {
			closeStreams(inStream, outStream);

			if (hasError) {
				File targetFp = new File(targetFile);
				if (targetFp.exists()) {
					targetFp.delete();
				}
			}
		}

		return 0;
	}

	/**
	 * For state 0, LargeFileCrypto writes the first progressOffset bytes to the original path.
	 * That file is re-encrypted locally to the fcompress path and used by scaleAndSaveThumbnail,
	 * then deleted, so the thumbnail must be built before the delete.
	 */
	public void saveDecryptedFile(DownloadTask task) throws IOException {
		if (task.state == 0) {
			LocalCrypto localCrypto = new LocalCrypto();
			String originalPhotoDirPath = task.extraInfo.replaceFirst("scompress", "original");
			String thumbPhotoDirPath = task.extraInfo.replaceFirst("scompress", "fcompress");
			// Both parent directories are created so that the two writes below have somewhere to
			// land.
			new File(originalPhotoDirPath).getParentFile().mkdirs();
			new File(thumbPhotoDirPath).getParentFile().mkdirs();

			if (task.mode == 0) {
				LargeFileCrypto.encryptFile(task.filePath, originalPhotoDirPath, task.progressOffset,
						0, task.ownerId, task.mode);
				localCrypto.encryptFileToPath(originalPhotoDirPath, thumbPhotoDirPath, task.dbType);
			} else {
				LargeFileCrypto.encryptFile(task.filePath, originalPhotoDirPath, task.progressOffset,
						task.rangeStart, task.rangeEnd, task.mode);
				localCrypto.encryptFileToPath(originalPhotoDirPath, thumbPhotoDirPath, task.dbType);
			}
			scaleAndSaveThumbnail(task);
			FileUtils.deleteFile(new File(originalPhotoDirPath));

			ChatGroupMessageTableOperation.updateLongColumnById(null, task.messageId, 0, "aeskeyDecryptFailed");
		} else if (8 == task.state) {
			String documentManifestPath = task.extraInfo;
			// An extraInfo with no dot is rejected, because the document path is the manifest path
			// with its last extension cut off. For example, "d/report.pdf.dat" becomes
			// "d/report.pdf".
			if(documentManifestPath == null || -1 == documentManifestPath.lastIndexOf(".")) {
				Logger.logInfo("DownloaderTaskDeal", "error documentManifestPath = " + documentManifestPath);
				return;
			}
			String documentPath = documentManifestPath.substring(0,	documentManifestPath.lastIndexOf("."));
			// The document body is everything after progressOffset in the temp file. The returned
			// count is ignored.
			appendFileFrom(task.filePath, documentPath, task.progressOffset);
		} else {
			//vcard or Fphoto
			byte[] tmpFiles = readTmpFileBytes(task);

			Logger.logInfo("DownloaderTaskDeal", "fCompressfile vcard or Fphoto tmp file length = "
					+ tmpFiles.length);
			// The payload is the bytes from progressOffset to totalSize. For example, offset 4096,
			// totalSize 10000 and a 10000-byte temp file give 5904 bytes, while a 9000-byte file
			// is rejected.
			if (!isWithinLength(task.progressOffset, task.totalSize, tmpFiles.length)) {
				Logger.logInfo("DownloaderTaskDeal", "fCompressfile invalid range offset = "
						+ task.progressOffset + " totalSize = " + task.totalSize);
				return;
			}
			byte[] realByte = new byte[task.totalSize - task.progressOffset];
			System.arraycopy(tmpFiles, task.progressOffset, realByte, 0, realByte.length);
			byte[] fileBytes = decryptAesBitmap(realByte, task);

			// store file
			if (fileBytes != null) {
				Logger.logInfo("DownloaderTaskDeal", "fCompressfile decryptFCompressBitmap decryptAES file length = "
						+ fileBytes.length);
				LocalCrypto crypto = new LocalCrypto();
				// States 1 and 7 are written to extraInfo directly. Every other state in this
				// branch goes to the fcompress form of the path.
				if (task.state == 1
						|| 7 == task.state) {
					FileOutputStream fileOutStream = new FileOutputStream(task.extraInfo);
					byte[] encryptedContent = crypto.encryptBytes(fileBytes, task.dbType);
					if (encryptedContent != null) {
						fileOutStream.write(encryptedContent);
						fileOutStream.flush();
					}
					fileOutStream.close();
				} else {
					String encryptPath = task.extraInfo.replaceFirst("scompress", "fcompress");

					crypto.encryptBytesToFile(fileBytes, encryptPath, task.dbType);
				}
				ChatGroupMessageTableOperation.updateLongColumnById(
						null, task.messageId, 0, "aeskeyDecryptFailed");
			}
		}
	}

	/**
	 * Uses the same progressOffset to totalSize slice as saveDecryptedFile. The bytes become a
	 * String in the platform default charset and are saved encrypted as subMessage. The plain text
	 * is also kept on task.note for the caller.
	 */
	public void decryptTextMessage(DownloadTask task) throws IOException {
		byte[] tmpFiles = readTmpFileBytes(task);

		if (!isWithinLength(task.progressOffset, task.totalSize, tmpFiles.length)) {
			Logger.logInfo("DownloaderTaskDeal", "decryptTextMessage invalid range offset = "
					+ task.progressOffset + " totalSize = " + task.totalSize);
			return;
		}
		byte[] realByte = new byte[task.totalSize - task.progressOffset];
		System.arraycopy(tmpFiles, task.progressOffset, realByte, 0, realByte.length);
		byte[] fileBytes = decryptAesBitmap(realByte, task);

		// store file
		if (fileBytes != null) {
			String message = new String(fileBytes);
			LocalCrypto localCrypto = new LocalCrypto();
			String encryptedMessage = localCrypto.encryptText(message, task.dbType);
			ChatGroupMessageTableOperation.updateSubMessage(task.messageId, encryptedMessage);
			task.note = message;
			ChatGroupMessageTableOperation.updateLongColumnById(
					null, task.messageId, 0, "aeskeyDecryptFailed");
		}
	}

	/**
	 * Updates receiverReceivedFlag: 2 when the sender's authority level is not 0, 1 or -1;
	 * otherwise 1 in background or lockout, or 0 after acknowledging the delivery.
	 * @param msgRowId
	 * @param jucoreMsgId
	 * @param target
	 * @param context
	 */
	public void updateReceiverStatus(long msgRowId, long jucoreMsgId, long target, Context context) {
		// Only authority values 0, 1 and -1 lead to flag 0 or 1. msgRowId picks the row to update,
		// and jucoreMsgId is used only for the delivery ack.
		int authority = AppStateUtil.getAuthorityLevel(AppStateUtil.getFriendById(target));
		// This branch is taken when isProcessInBackground returns true, or when the feature check
		// is on. It records 1 or 2 and never sends a delivery acknowledgement; only the other
		// branch acknowledges.
		boolean isInBackground = AppStateUtil.isProcessInBackground(context, "DownloaderTaskDeal");
		boolean isLockedOut = AppStateUtil.isFeatureEnabled();
		Logger.logInfo("DownloaderTaskDeal", "DownloaderTaskDeal background = " + isInBackground
				+ " lockout=" + isLockedOut + " isCurrentFriend=" + authority
				+ " jucoreMsgId=" + jucoreMsgId);

		if (isInBackground || isLockedOut) {
			int current = 0;
			if (authority == 0
					|| 1 == authority
					|| -1 == authority) {
				current = 1;
			} else {
				current = 2;
			}

			ChatGroupMessageTableOperation.updateLongColumnById(context,
					msgRowId, current, "receiverReceivedFlag");
		} else {
			if (authority == 0
					|| 1 == authority
					|| -1 == authority) {
				SendMsgUtil.sendFileDeliverAck(jucoreMsgId, target);
				ChatGroupMessageTableOperation.updateLongColumnById(context, msgRowId,
						0, "receiverReceivedFlag");
			} else {
				ChatGroupMessageTableOperation.updateLongColumnById(context,
						msgRowId, 2, "receiverReceivedFlag");
			}
		}
	}

	/**
	 * Accepts an empty range: (4096, 4096, n) is true and yields a zero-length payload. (4096,
	 * 10000, 9000) is false because end exceeds the length.
	 */
	private static boolean isWithinLength(int start, int end, int length) {
		return start >= 0 && start <= end && end <= length;
	}

	/**
	 * Does nothing for null. A close failure is logged, not thrown.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Logger.logInfo("DownloaderTaskDeal", e.getMessage());
		}
	}

	/**
	 * Only photos (state 0) are counted. If getCallManager returns null, nothing is recorded.
	 */
	public final void updateDownloadProgress(final DownloadTask task) {
		if (task.state == 0) {
			UsageStats service = UserSession.getInstance().getCallManager();
			if (service != null) {
				service.addPhotoReceiveNum(1);
			}
		}
	}
}
