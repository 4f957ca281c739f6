package ws.cysano.im.model.record;

import java.io.Serializable;

/**
 * One voice recording: its encrypted .dat file, the values of the manifest written beside it and the
 * decrypted copy it is played from. Passed between the record screens as a Serializable extra.
 */
public class RecordData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** shown name, with its .wav extension */
	public String name;
	/** encrypted .dat file */
	public String filePath;
	/** decrypted copy for playing, in the user's temp folder */
	public String tempPath;
	/** file key, Base64 */
	public String aesKey;
	/** local account the record belongs to */
	public int userId;
	/** length as shown, e.g. 00:01:05 */
	public String duration;
	/** recording time, yyyy-MM-dd HH:mm:ss */
	public String createTime;
	/** 0: named by its time stamp, 1: renamed by the user */
	public int kind;
	/** voice message it was saved from (RecordSaver), and its length in milliseconds */
	public long msgId;
	public String showName;
	public long fileTime;

	// backup restore (RecordSyncHelper)
	public int authorId;
	public String tempFilePath;
	public long timeDuration;

	// a record sent as an attachment (SelectContactActivity)
	public String fileName;
	public String content;
	public String key;
}
