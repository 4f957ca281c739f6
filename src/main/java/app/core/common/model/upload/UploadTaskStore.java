package app.core.common.model.upload;

import app.download.UploadController;
import app.download.UploadManager;
import app.download.UploadTask;

/**
 * The stored records of the queued upload tasks (transferTask rows written by UploadManager).
 */
public class UploadTaskStore {

    /**
     * Writes the walkie-talkie stop result into the queued task taskId and its stored record. A
     * recording is stored as type 6 and stays type 4 in the queue, as in UploadManager.setContentLength.
     */
    public static void updateResultCode(long taskId, int resultCode) {
        UploadManager manager = UploadController.getManager();
        synchronized (manager.tasks) {
            for (UploadTask t : manager.tasks) {
                if (t.taskId == taskId) {
                    t.resultCode = resultCode;
                    int type = t.contentType;
                    if (type == 4) {
                        t.contentType = 6;
                    }
                    manager.saveTaskRecord(t);
                    t.contentType = type;
                    break;
                }
            }
        }
    }
}
