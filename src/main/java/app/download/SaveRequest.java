/*
 * Copies received items into private storage and records them. saveDocument copies a document
 * under a name not yet used in its folder and writes its manifest. saveAlbumItem copies a photo or
 * video together with its thumbnails and inserts a new album row. saveNote decrypts a note and
 * inserts it as a record. Each save has an InBackground variant that starts a new Thread, which
 * calls it through a static run helper. The save methods are synchronized, so saves made on the
 * same instance run one at a time. saveAlbumItem calls writeThumbnail when a photo's second
 * thumbnail is missing.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.NoteDao;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import j.a.a.g.model.RecordInfo;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocScanner;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;

/**
 * Saves received documents, album photos/videos and notes into the private
 * storage, each on its own background thread.
 */
public class SaveRequest {
	/**
	 * Created lazily by getInstance; being public, any code can replace it.
	 */
	public static SaveRequest instance;

	/**
	 * These static helpers only forward to the instance methods; the background Runnables call
	 * through them.
	 */
	public static void runSaveAlbum(SaveRequest request, long msgId,
			int albumType, Context mContext) {
		request.saveAlbumItem(msgId, albumType, mContext);
	}

	public static void runSaveNote(SaveRequest request, Context ctx,
			String src, int fileProperty) {
		request.saveNote(ctx, src, fileProperty);
	}

	public static void runSaveDocument(SaveRequest request, Context ctx,
			String src, int fileProperty) {
		request.saveDocument(ctx, src, fileProperty);
	}

	/**
	 * Creation takes no lock, so concurrent first calls may build separate instances, and
	 * synchronized methods exclude each other only on the same instance.
	 */
	public static SaveRequest getInstance() {
		if (instance == null) {
			instance = new SaveRequest();
		}
		return instance;
	}

	/**
	 * fileProperty is used twice: as the string passed to parsePrivateDoc and as the folder
	 * suffix, e.g. docRoot + "3" for property 3.
	 */
	public final synchronized void saveDocument(Context ctx, String src,
			int fileProperty) {
		File file = new File(src);
		// Get info from src encrypted file.
		PrivateDocData docData = PrivateDocUtils.parsePrivateDoc(file,
				String.valueOf(fileProperty));
		// If parsing fails, nothing is copied or written.
		if (docData == null) {
			Logger.logInfo("SaveRequestSaveFile", "mDocData null");
			return;
		}
		// List the documents already in the target folder.
		String docPath = StoragePaths.docRoot + String.valueOf(fileProperty);
		File docFolder = new File(docPath);
		PrivateDocScanner scanner = new PrivateDocScanner(ctx, docPath);
		ArrayList<PrivateDocData> documents = scanner.listDocuments();

		ArrayList<String> names = new ArrayList<String>();
		collectFileNames(documents, names);
		// The name is checked against the non-folder names already in the target folder; a null
		// result aborts before any copy.
		String name = PrivateDocUtils.uniqueName(docData.name, names);
		if (name == null) {
			Logger.logInfo("SaveRequestSaveFile", "name null");
			return;
		}

		// The base name is the current time in milliseconds, so a copy lands at docPath + "/" +
		// millis + ".dat".
		String destDocDat = docPath + "/"
				+ String.valueOf(System.currentTimeMillis());
		// Drop a trailing .dat from the stored source path.
		String fileSource = docData.remark;
		// For example, a remark of "/x/a.dat" makes the copy read from "/x/a".
		if (fileSource.endsWith(".dat")) {
			fileSource = fileSource.substring(0, fileSource.length()
					- ".dat".length());
		}

		try {
			// Copy the document file.
			FileUtils.copyFile(new File(fileSource), new File(destDocDat
					+ ".dat"));
			// The name is replaced before the manifest is written, so the manifest carries the
			// name that does not clash.
			if (!name.equals(docData.name)) {
				docData.name = name;
			}
			// The manifest goes onto the copied .dat file. If it fails, the copy made just before
			// is left in place and the IOException is only logged.
			new PrivateDocFile(UserSession.getInstance().getAppContext(),
					destDocDat + ".dat").writeManifest(docData);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.logError("SaveRequestSaveFile",
					"save document ex = " + e.getLocalizedMessage());
		}
	}

	public void saveDocumentInBackground(final Context ctx, final String src,
			final int fileProperty) {
		// Returns at once; the caller learns nothing of the outcome, because failures are only
		// logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runSaveDocument(SaveRequest.this, ctx, src, fileProperty);
			}
		}).start();
	}

	/*
	 * Collects the names of all non-folder documents into names.
	 */
	public final void collectFileNames(List<PrivateDocData> documents,
			ArrayList<String> names) {
		// Clears names first, so it is purely an output; a null or empty list leaves it empty.
		names.clear();
		if (documents == null || documents.size() <= 0) {
			return;
		}
		for (PrivateDocData data : documents) {
			if (data.mimeType.equalsIgnoreCase("folder")) {
				continue;
			}
			names.add(data.name);
		}
	}

	public final synchronized void saveAlbumItem(long msgId, int albumType,
			Context mContext) {
		// The source row is looked up by msgId. privacy 0 takes the compressed-picture branch, and
		// any other value takes the video branch.
		AlbumData albumData = AlbumDataTableOperation.getAlbumDataByMsgId(
				msgId, mContext);
		AlbumData insertData = new AlbumData();
		// One timestamp names every destination file, e.g. photoDir+T+".dat", thumbDir+T+".dat"
		// and thumbDir+T+"_2.dat".
		String currentTimeStr = String.valueOf(System.currentTimeMillis());
		if (albumData == null) {
			Logger.logInfo("SaveRequestSaveFile", "albumData null.msgid = "
					+ msgId);
			return;
		}
		try {
			File fileSrc;
			File fileCompressDat;
			File fileScompressSrc;
			File fileScompressPicDat;
			File fileScompressPicDat2;
			if (albumData.privacy == 0) {

				String srcPath = albumData.title;
				fileSrc = new File(srcPath);// fcompress file

				String destFileCompressDatName = StoragePaths.photoDir
						+ currentTimeStr + ".dat";
				fileCompressDat = new File(destFileCompressDatName);// fcompress

				// replace swaps every "fcompress" in the path, e.g. ".../fcompress/9.dat" becomes
				// ".../scompress/9.dat".
				String srcSCompressFileName = String.valueOf(srcPath).replace(
						"fcompress", "scompress");
				fileScompressSrc = new File(srcSCompressFileName);// scompress file

				String destScompressDatName = StoragePaths.thumbDir
						+ currentTimeStr + ".dat";
				fileScompressPicDat = new File(destScompressDatName);// scompress
																		// dat
																		// file

				String destScompress2DatName = StoragePaths.thumbDir
						+ currentTimeStr + "_2" + ".dat";
				fileScompressPicDat2 = new File(destScompress2DatName);// scompress2
																		// dat
																		// file

				// insert data album
				int defaultAlbumId = AlbumDao.getDefaultAlbumId(
						String.valueOf(albumType), 1, mContext);
				if (defaultAlbumId == 0) {
					Logger.logInfo("SaveRequestSaveFile", "save photo id = 0");
					return;
				}

				// The new row points at the destination copy rather than the source, with the
				// album id stored in photoCount.
				insertData.photoCount = defaultAlbumId;
				insertData.title = destFileCompressDatName;
				insertData.coverWidth = 0;
				insertData.coverHeight = 1;
				insertData.sortOrder = 0;
				insertData.privacy = 0;
				insertData.flag = albumType;
			} else {
				String srcPath = albumData.ownerName;
				fileSrc = new File(srcPath);// video file

				String destFileCompressDatName = StoragePaths.videoDir
						+ currentTimeStr + ".dat";
				fileCompressDat = new File(destFileCompressDatName);// video
																	// path

				String srcSCompressFileName = srcPath.replaceFirst("videos",
						"videothumb");
				fileScompressSrc = new File(srcSCompressFileName);// videothumb file

				String destScompressDatName = StoragePaths.videoThumbDir
						+ currentTimeStr + ".dat";
				fileScompressPicDat = new File(destScompressDatName);// video
																		// dat
																		// file

				// insert data album
				int defaultAlbumId = AlbumDao.getDefaultAlbumId(
						String.valueOf(albumType), 2, mContext);
				if (defaultAlbumId == 0) {
					Logger.logInfo("SaveRequestSaveFile", "save video .id = 0");
					return;
				}
				insertData.photoCount = defaultAlbumId;
				insertData.ownerName = destFileCompressDatName;
				insertData.coverWidth = 0;
				insertData.coverHeight = 4;
				insertData.sortOrder = 0;
				insertData.privacy = 1;
				insertData.owner = albumData.owner;
				insertData.flag = albumType;
				// A null value makes the second-thumbnail step below skip videos.
				fileScompressPicDat2 = null;

			}
			// Both copies run before the insert; an exception in any step skips the insert and
			// leaves earlier copies on disk.
			FileUtils.copyFile(fileSrc, fileCompressDat);
			FileUtils.copyFile(fileScompressSrc, fileScompressPicDat);

			if (albumData.privacy == 0 && fileScompressPicDat2 != null) {
				// Every ".dat" becomes "_2.dat", e.g. ".../scompress/9.dat" gives
				// ".../scompress/9_2.dat".
				String srcScompressFileName = fileScompressSrc
						.getAbsolutePath().replace(".dat", "_2.dat");// scompress2
																		// file
				File fileScompressPicDat2Temp = new File(srcScompressFileName);
				if (!fileScompressPicDat2Temp.exists()) {
					// writeThumbnail maps ".../fcompress/9.dat" through ".../original/9.dat" to
					// ".../scompress/9_2.dat", the same file the next line copies. albumType is
					// passed as its msgId argument.
					writeThumbnail(fileSrc.getAbsolutePath(), albumType);
				}
				FileUtils.copyFile(fileScompressPicDat2Temp,
						fileScompressPicDat2);
			}
			AlbumDataTableOperation.insertAlbumData(insertData, UserSession
					.getInstance().getAppContext());
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.logInfo("SaveRequestSaveFile",
					"save failed with:" + ex.getMessage());

		}

	}

	public void saveAlbumItemInBackground(final long msgId,
			final int albumType, final Context mContext) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runSaveAlbum(SaveRequest.this, msgId, albumType, mContext);
			}
		}).start();
	}

	public final synchronized void saveNote(Context ctx, String src,
			int fileProperty) {

		// An empty path returns before any record is made.
		if (TextUtil.isEmpty(src)) {
			Logger.logInfo("SaveRequestSaveFile", "save note path null");
			return;
		}
		String result = "";
		// A null buffer or a failed decryption leaves result empty, which is then logged instead
		// of inserted.
		byte[] buffer = DisplayNoteContentActivity.readFileBytes(src);

		// decode bytes
		if (buffer != null) {
			LocalCrypto localCrypto = new LocalCrypto();
			byte[] decodeBytes = localCrypto.decryptBytes(buffer, fileProperty);
			if (decodeBytes != null) {
				try {
					// Decodes with the platform default charset.
					result = new String(decodeBytes, 0, decodeBytes.length);
				} catch (Throwable e) {
					Logger.logError("ReadTextAsyncTask", "ReadTextAsyncTask error");
					result = "";
				}

			}
		}

		if (!TextUtil.isEmpty(result)) {
			RecordInfo info = new RecordInfo();
			// The preview is the first 11 characters when the text is longer than 10, e.g. a
			// 15-character note gives characters 0 to 10; a 10-character note is used whole.
			if (result.length() > 10) {
				info.content = result.substring(0, 11);
			} else {
				info.content = result;
			}
			info.detail = result;
			// The title is the save time, not taken from the note; flags keeps fileProperty.
			info.title = DateUtil.currentDateTime();
			info.flags = fileProperty;
			NoteDao.insertNote(info, ctx);

		} else {
			Logger.logInfo("SaveRequestSaveFile", "save note result null");
		}
	}

	public void saveNoteInBackground(final Context ctx, final String src,
			final int fileProperty) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runSaveNote(SaveRequest.this, ctx, src, fileProperty);
			}
		}).start();
	}

	// The method is invoked by sub thread, please be careful
	public final void writeThumbnail(String filePath, int msgId) {
		// Decrypts the compressed picture to an "original" path, shrinks it to about a quarter of
		// the shorter screen side, rotates it by its EXIF angle, and stores it encrypted as the
		// "_2.dat" thumbnail. The decrypted copy is then deleted.
		String picPath = filePath.replace("fcompress", "original");
		LocalCrypto localCrypto = new LocalCrypto();
		localCrypto.decryptFile(filePath, picPath, msgId);

		WindowManager wm = (WindowManager) UserSession.getInstance()
				.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		int maxThumb = (wm.getDefaultDisplay().getWidth() > wm
				.getDefaultDisplay().getHeight()) ? wm.getDefaultDisplay()
				.getHeight() : wm.getDefaultDisplay().getWidth();
		// For example, a 1080x1920 screen gives 1080 / 4 - 5 = 265.
		maxThumb = (maxThumb / 4) - 5;
		int rotate = BitmapUtils.getExifRotation(picPath);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// We just decode its bounds first.
		try {
			FileInputStream fis = new FileInputStream(picPath);
			BitmapFactory.decodeStream(fis, null, options);
			DownloadTaskHandler.closeQuietly(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.logError("SaveRequestSaveFile",
					"save photot ex = " + e.getLocalizedMessage());
			return;
		}

		int w = 0;
		int h = 0;
		// If bounds could not be read, outWidth is not positive and the image decodes at full
		// size. Otherwise the target height keeps the aspect ratio, e.g. 4000x3000 with 265 gives
		// 265 * 3000 / 4000 = 198.
		if (maxThumb > 0 && options.outWidth > 0) {
			w = options.outWidth;
			h = options.outHeight;
			options.inSampleSize = BitmapUtils.computeDefaultSampleSize(w, h,
					maxThumb, maxThumb * h / w);
		} else {
			options.inSampleSize = 1;
		}
		// The first pass only read the dimensions; this switch makes the second pass decode
		// pixels.
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		Bitmap bitmap;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(picPath);
			bitmap = BitmapFactory.decodeStream(fis, null, options);
			bitmap = BitmapUtils2.rotateBitmap(bitmap, rotate);
			byte[] datas = BitmapUtils.toJpegBytes(bitmap);
			// The first "original" becomes "scompress", then the first ".dat" (the dot escaped for
			// the regex) becomes "_2.dat".
			String desFile = picPath.replaceFirst("original", "scompress")
					.replaceFirst("\\.dat", "_2.dat");

			Logger.logInfo("SaveRequestSaveFile", "cloudRestore chat image produce:" + desFile);
			// msgId is turned into the string passed to encryptThumbIntern.
			localCrypto.encryptThumbIntern(datas, desFile, String.valueOf(msgId));
			// recycle bitmap
			BitmapUtils2.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logInfo("SaveRequestSaveFile", "writeThumb2PicFile error");
		} finally {
			// Runs whether or not encryption succeeded, so the decrypted picture never outlives
			// this method once the second decode has started.
			DownloadTaskHandler.closeQuietly(fis);
			// delete original picture
			new File(picPath).delete();
		}
	}

}
