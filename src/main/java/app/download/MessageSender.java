/*
 * Posts control messages to two handler threads: one takes messages from
 * UploadController.obtainMessage2, the other from DownloadWorker.obtainWorkerMessage. Each post
 * method fills what, arg1 and sometimes a Bundle or task object, then sends it, or does nothing
 * when the obtain call returns null. The static active flag is cleared by pauseAll, set by
 * resumeAll and read by resumeIfPaused. initHandlers creates and starts both threads and stores
 * them in UserSession. bindHandler skips any of those fields that is still null, so it only has
 * effect once they are set, as initHandlers does.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.telvivex.db.TransferTaskDao;
import app.session.UserSession;

public class MessageSender {
	/**
	 * Starts true; only pauseAll and resumeAll change it.
	 */
	public static boolean active = true;

	public static void postFirstCode18() {
		// A null message means the post is silently dropped.
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			message.what = 2;
			message.arg1 = 18;
			message.sendToTarget();
		}
	}

	public static void postFirstWithBundle(long id, int length) {
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			// The values travel under the keys "id" and "length"; the second-thread variant below
			// uses "msgId" instead.
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putInt("length", length);
			message.what = 1;
			message.arg1 = 17;
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	public static void postSecondWithBundle(long msgId, int length) {
		Message message = DownloadWorker.obtainWorkerMessage();
		if (message != null) {
			Bundle bundle = new Bundle();
			bundle.putLong("msgId", msgId);
			bundle.putInt("length", length);
			message.what = 2;
			message.arg1 = 16;
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	public static void attachHandler(Handler handler) {
		// resetOtherHandlers clears the same two targets set here.
		UploadManager.setHandler(handler);
		DownloadQueue.setUiHandler(handler);
	}

	public static void bindHandler(Handler handler) {
		if (UserSession.contactSyncer != null) {
			UserSession.contactSyncer.setCallbackHandler(handler);
		}

		if (UserSession.chatCache != null) {
			UserSession.chatCache.setHandler(handler);
		}
	}

	public static void pauseAll() {
		// The flag is changed before the messages are posted, so it already reads false when the
		// threads receive arg1 14.
		active = false;
		postFirstCode14();
		postSecondCode14();
	}

	public static void postFirstCode14() {
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 14;
			message.sendToTarget();
		}
	}

	public static void postSecondCode14() {
		Message message = DownloadWorker.obtainWorkerMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 14;
			message.sendToTarget();
		}
	}

	public static void resetOtherHandlers() {
		UploadManager.clearHandler();
		DownloadQueue.clearUiHandler();
	}

	public static void resumeAll() {
		active = true;
		postFirstCode15();
		postSecondCode15();
	}

	public static void postFirstCode15() {
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 15;
			message.sendToTarget();
		}
	}

	public static void postSecondCode15() {
		Message message = DownloadWorker.obtainWorkerMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 15;
			message.sendToTarget();
		}
	}

	/**
	 * Unlike resumeAll, this leaves active unchanged and afterwards removes the stored transfer
	 * tasks for the given authority id.
	 */
	public static void resumeAllAndNotify(int authorityId) {
		postFirstCode15();
		postSecondCode15();

		TransferTaskDao.deleteTasksByAuthority(authorityId);
	}

	public static void postSecondObject(DownloadTask task) {
		Message message = DownloadWorker.obtainWorkerMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 2;
			// The task object travels in obj, not in a Bundle.
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void postSecondObjectCode10(DownloadTask task) {
		Message message = DownloadWorker.obtainWorkerMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 10;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void postFirstObject(UploadTask task) {
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 2;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void postFirstObjectCode12(UploadTask task) {
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 12;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void postSecondStop() {
		postSecondCode14();
	}

	public static void resumeIfPaused() {
		// Posts only when a session exists, its number is verified and active is false.
		if (UserSession.getInstance() != null
				&& UserSession.getInstance().hasVerifiedNumber
				&& !active) {
			postFirstCode14();
			postSecondCode14();
		}
	}

	/**
	 * Sends the same arg1 value of 1 to both threads, each with its own what value.
	 */
	public static void sendStatusOne() {
		Message message = UploadController.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 1;
			message.sendToTarget();
		}

		Message workerMessage = DownloadWorker.obtainWorkerMessage();
		if (workerMessage != null) {
			workerMessage.what = 2;
			workerMessage.arg1 = 1;
			workerMessage.sendToTarget();
		}
	}

	public static void initHandlers() {
		// Each call builds and starts new instances and overwrites whatever the two UserSession
		// fields held.
		UserSession.contactSyncer = new UploadController();
		UserSession.contactSyncer.start();
		UserSession.chatCache = new DownloadWorker();
		UserSession.chatCache.start();
	}
}
