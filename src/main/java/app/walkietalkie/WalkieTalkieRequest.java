/*
 * Carries the parameters for one startWalkieTalkie call; each constructor fills only the fields
 * its start mode reads and leaves the rest null, zero or false.
 */
package app.walkietalkie;

import app.download.DownloadTask;
import app.download.UploadTask;

public class WalkieTalkieRequest {
    public int startMode;
    // used when startMode is 0
    public UploadTask transfer;
    // used when startMode is 2
    public String userId;
    public long sessionId;

    // used when startMode is 1 or 3
    public DownloadTask fileTask;
    public boolean encrypted;

    /**
     * Builds a start mode 2 request, so transfer and fileTask stay null.
     */
    public WalkieTalkieRequest(int startMode, String userId, long sessionId) {
        this.startMode = startMode;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public WalkieTalkieRequest(int startMode, long sessionId, boolean encrypted, DownloadTask task) {
        this.fileTask = task;
        this.startMode = startMode;
        this.sessionId = sessionId;
        this.encrypted = encrypted;
    }

    public WalkieTalkieRequest(UploadTask transfer, int startMode, long sessionId) {
        this.transfer = transfer;
        this.startMode = startMode;
        this.sessionId = sessionId;
    }
}
