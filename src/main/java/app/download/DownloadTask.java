/*
 * Serializable download job describing the object to fetch, its local file, key id and progress;
 * DownloadQueue stores it as serialized bytes and changes it in place.
 */
package app.download;

import java.io.Serializable;

public class DownloadTask implements Serializable {
    /**
     * Keep fixed: stored tasks are Java-serialized, and a changed value makes old records fail to
     * read.
     */
    private static final long serialVersionUID = 8805443331725871244L;

    public final static int DL_STATE_INITIAL = 0;
    public final static int DL_STATE_IMAGE = 1;
    public final static int DL_STATE_TEXT = 2;
    public final static int DL_STATE_VIDEO = 3;

    public final static int DL_STATE_AUDIO = 7;
    /**
     * Same value as DL_STATE_VOICE, so one state drives both priority handling and voice
     * post-processing.
     */
    public final static int DL_STATE_PRIORITY = 5;
    public final static int DL_STATE_VOICE = 5;
    public final static int DL_STATE_CANCELLED = 1000;


    public long taskId;
    public int dbType;
    public long objectId;
    public long rangeStart;
    public long rangeEnd;
    public int totalSize;
    public int mode;
    public String filePath;
    public long messageId;
    public int progressOffset;
    public int state;
    public String tempPath;
    public int priority;
    public long ownerId;
    public String extraInfo;
    public int flags;
    public String note;
    public int retries;
}
