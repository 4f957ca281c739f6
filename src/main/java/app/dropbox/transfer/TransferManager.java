/*
 * A process-wide singleton that runs uploads and downloads one at a time in FIFO order. The head
 * of each queue is the task that is running. A new task is executed only when adding it makes the
 * queue size one. When a task ends, it removes the head itself and calls startNext, which executes
 * the new head. A key set beside each queue rejects duplicate tasks. Cancellation aborts matching
 * tasks and drops their keys.
 */
package app.dropbox.transfer;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class TransferManager {

	/**
	 * This field is created lazily by getInstance. The constructor is public, so other instances
	 * can exist outside this shared one.
	 */
	public static TransferManager instance;
	/**
	 * Index 0 holds the running task. Later entries wait until the running one finishes and calls
	 * startNextDownload.
	 */
	public Vector<DownloadTask> downloadQueue;
	public Vector<UploadTask> uploadQueue;
	/**
	 * The keys come from each task's getKey. They are registered when a task is accepted and
	 * removed when it leaves the queue or is cancelled.
	 */
	public Set<String> downloadKeys;
	public Set<String> uploadKeys;

	public static synchronized TransferManager getInstance() {
		if (instance == null) {
			instance = new TransferManager();
		}
		return instance;
	}

	/**
	 * A finishing task calls this before startNextDownload, so it must be that queue's head.
	 * Otherwise the wrong task would be dropped.
	 */
	public void removeFirstDownloadTask() {
		synchronized (downloadQueue) {
			if (downloadQueue.size() > 0) {
				System.out.println("下载管理器：删除任务");
				DownloadTask task = downloadQueue.remove(0);
				downloadKeys.remove(task.getKey());
			}
		}
	}

	public void removeFirstUploadTask() {
		synchronized (uploadQueue) {
			if (uploadQueue.size() > 0) {
				System.out.println("上传管理器：删除任务");
				UploadTask task = uploadQueue.remove(0);
				uploadKeys.remove(task.getKey());
			}
		}
	}

	public void addDownloadTask(DownloadTask task) {
		synchronized (downloadQueue) {
			if (!tryAddDownloadKey(task.getKey())) {
				downloadQueue.add(task);
				// Size 1 means nothing else is running, so this task starts at once. Otherwise it
				// waits its turn.
				if (downloadQueue.size() == 1) {
					task.execute();
				}
			} else {
				// a known key is queued again only when resuming from an offset
				if (task.offset > 0) {
					downloadQueue.add(task);
					if (downloadQueue.size() == 1) {
						task.execute();
					}
				}
			}
		}
	}

	public void addUploadTask(UploadTask task) {
		synchronized (uploadQueue) {
			// A task whose key is already registered is silently dropped, with no resume exception
			// as on the download side.
			if (!tryAddUploadKey(task.getKey())) {
				uploadQueue.add(task);
				if (uploadQueue.size() == 1) {
					task.execute();
				}
			}
		}
	}

	public DownloadTask getFirstDownloadTask() {
		synchronized (downloadQueue) {
			if (downloadQueue.size() > 0) {
				System.out.println("下载管理器：获取任务");
				return downloadQueue.firstElement();
			} else {
				return null;
			}
		}
	}

	public UploadTask getFirstUploadTask() {
		synchronized (uploadQueue) {
			if (uploadQueue.size() > 0) {
				System.out.println("上传管理器：获取任务");
				return uploadQueue.firstElement();
			} else {
				return null;
			}
		}
	}

	/**
	 * This reads the size without taking the queue lock. The count can therefore change right
	 * after it is returned.
	 */
	public int getDownloadCount() {
		return downloadQueue.size();
	}

	public TransferManager() {
		downloadQueue = new Vector<DownloadTask>();
		uploadQueue = new Vector<UploadTask>();
		downloadKeys = new HashSet<String>();
		uploadKeys = new HashSet<String>();
	}

	/**
	 * Registers the key; returns true if it was already registered.
	 */
	public boolean tryAddDownloadKey(String key) {
		// Registering and testing happen in one locked step, so two callers cannot both get false
		// for the same key. addDownloadTask calls this while already holding the queue lock.
		synchronized (downloadKeys) {
			if (downloadKeys.contains(key)) {
				return true;
			} else {
				System.out.println("下载管理器增加下载任务：" + key);
				downloadKeys.add(key);
				return false;
			}
		}

	}

	/**
	 * Registers the key; returns true if it was already registered.
	 */
	public boolean tryAddUploadKey(String key) {
		synchronized (uploadKeys) {
			if (uploadKeys.contains(key)) {
				return true;
			} else {
				System.out.println("上传管理器增加上传任务：" + key);
				uploadKeys.add(key);
				return false;
			}
		}

	}

	/**
	 * Matching tasks are found ignoring case, but the key set is checked with exact case. Each
	 * removed task's own key is cleared from the set.
	 */
	public void cancelDownload(String key) {

		// Holding the queue lock keeps add, remove and startNext out while the iterator walks and
		// removes entries.
		synchronized (downloadQueue) {
			if (downloadKeys.contains(key)) {
				Iterator<DownloadTask> it = downloadQueue.iterator();
				while (it.hasNext()) {
					DownloadTask task = it.next();
					if (task.getKey().equalsIgnoreCase(key)) {
						task.abort();
						it.remove();
						downloadKeys.remove(task.getKey());
					}
				}
				// The exact-case key is also removed, even when no queued task matched it.
				downloadKeys.remove(key);
			}
		}

	}

	public void cancelUpload(String key) {
		synchronized (uploadQueue) {
			if (uploadKeys.contains(key)) {
				Iterator<UploadTask> it = uploadQueue.iterator();
				while (it.hasNext()) {
					UploadTask task = it.next();
					if (task.getKey().equalsIgnoreCase(key)) {
						// Unlike cancelDownload, this calls AsyncTask.cancel(true), which
						// interrupts the worker thread. A cancelled AsyncTask gets onCancelled
						// instead of onPostExecute.
						task.cancel(true);
						it.remove();
						uploadKeys.remove(task.getKey());
					}
				}
				uploadKeys.remove(key);
			}
		}

	}

	public DownloadTask startNextDownload() {
		synchronized (downloadQueue) {
			if (downloadQueue.size() > 0) {
				System.out.println("下载管理器：开始任务");
				DownloadTask task = downloadQueue.firstElement();
				task.execute();
				return task;
			} else {
				// An empty queue means all downloads are done, so a broadcast tells listeners to
				// refresh the transfer view.
				BroadcastSender.sendBroadcast(
						"action_privatedoc_updownload_msg",
						UserSession.getInstance().getAppContext());
				return null;
			}
		}
	}

	public UploadTask startNextUpload() {
		synchronized (uploadQueue) {
			if (uploadQueue.size() > 0) {
				System.out.println("上传管理器：开始任务");
				UploadTask task = uploadQueue.firstElement();
				task.execute();
				return task;
			} else {
				BroadcastSender.sendBroadcast(
						"action_privatedoc_updownload_msg",
						UserSession.getInstance().getAppContext());
				return null;
			}
		}
	}

	/**
	 * Only the head of each queue has been started, so only it is aborted. The waiting tasks are
	 * discarded together with all their keys. Uploads are cleared before downloads, each under its
	 * own lock.
	 */
	public void cancelAll() {

		synchronized (uploadQueue) {
			if (uploadQueue.size() > 0) {
				UploadTask task = uploadQueue.firstElement();
				task.abort();
				uploadQueue.clear();
				uploadKeys.clear();
			}
		}

		synchronized (downloadQueue) {
			if (downloadQueue.size() > 0) {
				DownloadTask task = downloadQueue.firstElement();
				task.abort();
				downloadQueue.clear();
				downloadKeys.clear();
			}
		}
	}
}
