package ws.cysano.im.model.record;

import java.io.Serializable;

/**
 * One voice recording: its encrypted .dat file, the manifest values written beside it and the temporary
 * wav it is decrypted to for playing. Passed between the record screens as a Serializable extra.
 */
public class RecordData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** shown name, with its .wav extension */
	public String name;
	/** encrypted .dat file */
	public String path;
	public String filePath;
	/** decrypted copy for playing */
	public String tempPath;
	public String tempFilePath;
	public String wavPath;
	public String fileName;
	/** file key, Base64 */
	public String aesKey;
	public String keyBase64;
	public String encodedData;
	public String content;
	public String key;
	/** owner's user id */
	public int ownerId;
	public int userId;
	public int authorId;
	/** length as shown, e.g. 00:01:05 */
	public String durationText;
	public String duration;
	/** recording time, yyyy-MM-dd HH:mm:ss */
	public String createTime;
	public String dateTime;
	/** 0: named by time stamp, 1: named by the user */
	public int flag;
	public int kind;
	public int type;
	public long msgId;
	public String showName;
	/** length in milliseconds */
	public long fileTime;
	public long timeDuration;
	public long durationMillis;
	public long voiceId;

	// the list adapters' names: c name, f date and time, g length, m kind
	public String c;
	public String f;
	public String g;
	public int m;
}
