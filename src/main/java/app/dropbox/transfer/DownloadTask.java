package app.dropbox.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;

import app.call.media.CallPlusManager;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.data.FileTransferInfo;
import app.session.UserSession;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.TransferLogDao;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.FileUtils;
import app.util.Logger;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocUtils;
import app.video.VideoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.albums.AlbumData;

/**
 * Downloads one Dropbox file into localDir and records progress in the transfer log under
 * taskId. Then, by mode: 0 a document, saved encrypted into the user's "My Document"; 3 an
 * image and 2 a video, hidden into the vault album albumId (the user's default album when 0).
 * The temporary plain copy is deleted afterwards.
 */
public class DownloadTask extends AsyncTask<Void, Long, Boolean> {

	public DropboxAPI<?> dropboxApi;
	public String dropboxPath;
	public String fileKey;
	public int taskId;
	public long fileSize;
	public String localDir;
	public DropboxHelper.UploadCallback listener;

	public int mode = 0;
	public Context context;
	public int maxSize;
	public int albumId;
	public long offset;
	public volatile boolean aborted;

	public String logTag = "DropboxDownloadFile";

	public DownloadTask(DropboxAPI<?> dropboxApi, String dropboxPath, String fileKey, int taskId,
			long fileSize, String localDir, DropboxHelper.UploadCallback listener) {
		this.dropboxApi = dropboxApi;
		this.dropboxPath = dropboxPath;
		this.fileKey = fileKey;
		this.taskId = taskId;
		this.fileSize = fileSize;
		this.localDir = localDir;
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public void setListener(DropboxHelper.UploadCallback listener) {
		this.listener = listener;
	}

	public String getKey() {
		return String.valueOf(taskId);
	}

	public void abort() {
		aborted = true;
		cancel(true);
	}

	@Override
	public Boolean doInBackground(Void... params) {
		Context ctx = context != null ? context : UserSession.getInstance().getAppContext();
		updateLog(3, 0);
		File dir = new File(localDir);
		dir.mkdirs();
		File file = new File(dir, PrivateDocUtils.getLastPathSegment(dropboxPath));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			dropboxApi.getFile(dropboxPath, null, out, new ProgressListener() {
				@Override
				public void onProgress(long current, long total) {
					if (total > 0) {
						fileSize = total;
					}
					publishProgress(current);
					updateLog(3, current);
				}

				@Override
				public long progressInterval() {
					return 100;
				}
			});
			out.close();
			out = null;
			if (aborted) {
				return false;
			}
			return store(file, ctx);
		} catch (Exception e) {
			Logger.logInfo(logTag, "doInBackground exception:" + e.getMessage());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.logInfo(logTag, "close file exception:" + e.getMessage());
				}
			}
			FileUtils.deleteRecursive(dir);
		}
	}

	public boolean store(File file, Context ctx) throws IOException {
		int userId = UserSession.getInstance().getCurrentUserId();
		LocalCrypto crypto = new LocalCrypto();
		String newName = String.valueOf(System.currentTimeMillis());
		if (mode == 3) {
			int aId = albumId != 0 ? albumId : AlbumDao.getDefaultAlbumId(String.valueOf(userId), 1, ctx);
			int thumbSize = (maxSize > 0 ? maxSize : 480) / 4 - 5;
			Bitmap thumb = BitmapUtils2.loadThumbnail(file.getPath(), thumbSize);
			Bitmap thumb2 = BitmapUtils2.loadScaledBitmap(file.getPath(), thumbSize);
			if (thumb == null && thumb2 == null) {
				return false;
			}
			crypto.encryptThumb(BitmapUtils.toJpegBytes(thumb), StoragePaths.THUMBNAIL_DIR + newName + ".dat", userId);
			crypto.encryptThumb(BitmapUtils.toJpegBytes(thumb2), StoragePaths.THUMBNAIL_DIR + newName + "_2.dat", userId);
			BitmapUtils2.recycleBitmap(thumb);
			BitmapUtils2.recycleBitmap(thumb2);
			String origPath = StoragePaths.HIDDEN_PHOTO_DIR + newName + ".dat";
			if (!crypto.encryptFileToPath(file.getPath(), origPath, userId)) {
				return false;
			}
			AlbumData albumData = new AlbumData();
			albumData.photoCount = aId;
			albumData.title = origPath;
			albumData.coverWidth = 0;
			albumData.coverHeight = 1;
			albumData.sortOrder = 0;
			albumData.flag = userId;
			return AlbumDataTableOperation.insertAlbumData(albumData, ctx);
		} else if (mode == 2) {
			int aId = albumId != 0 ? albumId : AlbumDao.getDefaultAlbumId(String.valueOf(userId), 2, ctx);
			Bitmap thumb = VideoUtil.getMiniThumbnail(ctx, file.getPath());
			if (thumb != null) {
				crypto.encryptThumb(BitmapUtils.toJpegBytes(thumb), StoragePaths.thumbDir + newName + ".dat", userId);
				BitmapUtils2.recycleBitmap(thumb);
			}
			String privatePath = StoragePaths.videoDir + newName + ".dat";
			int duration = VideoUtil.getVideoDurationSeconds(ctx, Uri.fromFile(file));
			if (!crypto.encryptFile(file.getPath(), privatePath, userId, null)) {
				return false;
			}
			AlbumData video = new AlbumData();
			video.photoCount = aId;
			video.owner = CallPlusManager.formatDuration(duration);
			video.ownerName = privatePath;
			video.coverWidth = 0;
			video.thumbnail = PrivateDocUtils.getExtension(file.getPath());
			video.coverHeight = 4;
			video.sortOrder = 0;
			video.privacy = 1;
			video.flag = userId;
			return AlbumDataTableOperation.insertAlbumData(video, ctx);
		} else {
			String myDocDir = StoragePaths.basePath + userId + "/My Document/";
			new File(myDocDir).mkdirs();
			new PrivateDocFile(ctx, myDocDir + newName + ".dat").saveLocal(file.getPath(),
					file.getName(), userId);
			return new File(myDocDir + newName + ".dat").exists();
		}
	}

	public void updateLog(int state, long handled) {
		FileTransferInfo ti = new FileTransferInfo();
		ti.state = state;
		ti.handleSize = handled;
		ti.id = taskId;
		TransferLogDao.updateProgress(ti, UserSession.getInstance().getAppContext());
	}

	@Override
	public void onProgressUpdate(Long... values) {
		if (listener != null && fileSize > 0) {
			listener.onUploadProgress(taskId, (int) ((double) values[0] * 100 / (double) fileSize));
		}
	}

	@Override
	public void onPostExecute(Boolean result) {
		updateLog(result ? 1 : 0, result ? fileSize : 0);
		if (listener != null) {
			listener.onUploadFinished(taskId, result ? 2 : 1);
		}
		// This task is the queue head: it is removed, then the next one starts with this listener.
		TransferManager transferManager = TransferManager.getInstance();
		transferManager.removeFirstDownloadTask();
		DownloadTask nextTask = transferManager.startNextDownload();
		if (nextTask != null && nextTask.listener == null) {
			nextTask.setListener(listener);
		}
	}

	@Override
	public void onCancelled(Boolean result) {
		updateLog(0, 0);
	}
}
