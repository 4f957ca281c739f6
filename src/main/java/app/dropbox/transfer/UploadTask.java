/*
 * Uploads one stored private document, resuming from a byte offset. It first writes a decrypted
 * copy to the path held in docData.hash, then streams that copy through a chunked uploader and
 * commits it to the remote path. It records progress in the transfer log before upload, during
 * upload and at the end, and reports percentages and the outcome to the callback. When it
 * finishes, it removes the upload queue's head in TransferManager, starts the next task and hands
 * that task its listener.
 */
package app.dropbox.transfer;

import android.os.AsyncTask;
import android.util.Base64;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;

import app.session.UserSession;
import app.crypto.FileCrypto;
import app.crypto2.LocalCrypto;
import app.data.FileTransferInfo;
import app.telvivex.db.TransferLogDao;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ws.cysano.im.model.private_doc.PrivateDocData;

public class UploadTask extends AsyncTask<Void, Long, Boolean> {

	public DropboxAPI<?> dropboxApi;

	public DropboxHelper.UploadCallback listener;
	/**
	 * This is set only inside doInBackground, so abort has no effect before the upload has begun.
	 */
	public DropboxAPI.ChunkedUploader uploader;
	public String dropboxPath;
	public PrivateDocData docData;
	/**
	 * This is the number of bytes already on the server from an earlier attempt. It is skipped
	 * locally and added back to every progress value.
	 */
	public int offset;
	public String revision;

	/**
	 * Its decimal string is the TransferManager key, and it is also the row id in the transfer
	 * log.
	 */
	public int taskId;

	public String logTag = "DropboxUploadFile";
	public File file;
	public long fileSize;// 真实文件的大小

	public void abort() {
		if (uploader != null) {
			uploader.abort();
		}
	}

	public UploadTask(DropboxAPI<?> dropboxApi, String dropboxPath,
			PrivateDocData docData, String revision, int offset, int taskId,
			DropboxHelper.UploadCallback listener) {
		this.listener = listener;
		this.dropboxApi = dropboxApi;
		this.dropboxPath = dropboxPath;
		this.docData = docData;
		this.offset = offset;
		this.taskId = taskId;
		this.revision = revision;

	}

	@Override
	public Boolean doInBackground(Void... params) {

		FileInputStream inputStream = null;

		FileTransferInfo transferInfo = new FileTransferInfo();
		transferInfo.state = 3; // in progress
		transferInfo.handleSize = offset;
		transferInfo.id = taskId;
		TransferLogDao.updateProgress(transferInfo,
				UserSession.getInstance().getAppContext());
		try {
			file = new File(docData.hash);
			// An ownerId of "-1" always re-decrypts with a key derived from the current user id,
			// after deleting any stale copy. Any other ownerId is a Base64 key, and an existing
			// decrypted copy is reused, which lets a resumed upload skip decryption.
			if (docData.ownerId.equals("-1")) {
				if (file.exists())
					file.delete();
				LocalCrypto crypto = new LocalCrypto();
				String userId = String.valueOf(UserSession.getInstance()
						.getCurrentUserId());
				crypto.decryptFileWithKey(docData.remark, docData.hash, userId);
			} else {
				if (!file.exists()) {
					byte[] aesKey = Base64.decode(docData.ownerId,
							Base64.NO_WRAP);
					FileCrypto crypto = new FileCrypto(aesKey);
					crypto.decryptFile(docData.remark, docData.hash);
				}
			}
			fileSize = file.length();
			inputStream = new FileInputStream(file);
			// This skips the bytes already sent, so only file.length() minus offset is handed to
			// the uploader. For example, a 10000-byte file at offset 4000 uploads 6000 bytes.
			inputStream.skip(offset);
			Logger.logInfo(logTag, "onPostExecute: upload begin");
			uploader = dropboxApi.getChunkedUploader(inputStream,
					file.length() - offset);

			if (uploader != null) {
				// This blocks until every chunk is sent or an error occurs. In the example above,
				// a current value of 1500 reports 5500 and writes that figure to the log.
				uploader.upload(new ProgressListener() {

					@Override
					public void onProgress(long current, long total) {
						UploadTask.this
								.publishProgress(new Long[] { offset + current });

						FileTransferInfo transferInfo = new FileTransferInfo();
						transferInfo.state = 3; // in progress
						transferInfo.handleSize = offset + current;
						transferInfo.id = taskId;

						TransferLogDao.updateProgress(transferInfo, UserSession
								.getInstance().getAppContext());

					}

					@Override
					public long progressInterval() {
						// The SDK calls onProgress at most once per 100 ms.
						return 100;
					}
				});

				// An incomplete upload skips the commit and falls through to return false.
				if (uploader.isComplete()) {
					// This commits the uploaded chunks to dropboxPath against the given parent
					// revision. It must run before the local copy is deleted.
					uploader.finish(dropboxPath, revision);
					// Publishing the full length shows 100 percent before completion is reported.
					publishProgress(file.length());
					file.delete();
					return true;
				}
			}
		} catch (Exception e) {
			Logger.logInfo(logTag,
					"doInBackground exeption:" + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.logInfo(logTag, "close file exeption:"
							+ e.getMessage());
				}
			}
		}
		return false;
	}

	public String getKey() {
		return String.valueOf(taskId);
	}

	@Override
	public void onPostExecute(Boolean result) {

		FileTransferInfo transferInfo = new FileTransferInfo();
		if (result) {
			if (listener != null) {
				// The listener receives 2 for success and 1 for failure.
				listener.onUploadFinished(taskId, 2);
			}
			transferInfo.state = 1; // succeeded
			transferInfo.handleSize = fileSize;
			transferInfo.id = taskId;

			TransferLogDao.updateProgress(transferInfo, UserSession.getInstance()
					.getAppContext());
			FileUtils.deleteFile(file);
			Logger.logInfo(logTag, "onPostExecute: upload success");
		} else {
			// State 0 leaves the row resumable. The offset for a later retry comes from whatever
			// handleSize the last onProgress call stored.
			transferInfo.state = 0; // failed or paused
			transferInfo.id = taskId;

			TransferLogDao.updateProgress(transferInfo, UserSession.getInstance()
					.getAppContext());
			if (listener != null) {
				listener.onUploadFinished(taskId, 1);
			}
			Logger.logInfo(logTag, "onPostExecute: upload fail");
		}

		TransferManager transferManager = TransferManager.getInstance();
		// This task is assumed to be the queue's head. Removing it first lets startNextUpload
		// execute the next one, or send the all-done broadcast if none is left.
		transferManager.removeFirstUploadTask();
		UploadTask nextTask = transferManager.startNextUpload();
		if (nextTask != null) {
			nextTask.setListener(listener);
		}
	}

	@Override
	public void onProgressUpdate(Long... values) {
		// Progress values already include the offset, so the percentage is against the whole file.
		// For example, 5500 of 10000 bytes gives 55.
		int percent = (int) ((double) values[0] * 100 / (double) fileSize);
		if (listener != null) {
			listener.onUploadProgress(taskId, percent);
		}
	}

	public void setListener(DropboxHelper.UploadCallback listener) {
		this.listener = listener;
	}

}
