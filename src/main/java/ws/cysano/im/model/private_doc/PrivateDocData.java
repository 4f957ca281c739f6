package ws.cysano.im.model.private_doc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A private doc or file record
 * 
 */
public class PrivateDocData implements Serializable, Parcelable {
	/**
	 * Fixed for Java serialization, which is separate from the Parcel format below. Changing it
	 * stops older serialized objects from being read back.
	 */
	private static final long serialVersionUID = 5800450850940066429L;

	/**
	 * The type of the private doc
	 */
	public int docType;
	
	/**
	 * The database id of private doc data
	 */
	public long docId;

	/**
	 * The name of the private doc
	 */
	public String name;

	/**
	 * The private doc's path
	 */
	public String path;

	/**
	 * The thumb path of the private doc
	 */
	public String thumbPath;

	/**
	 * The file key
	 */
	public String fileKey;

	/**
	 * The MIME type of the private doc
	 */
	public String mimeType;
	
	/**
	 * the file's size
	 */
	public long fileSize;
	
	/**
	 * The status of the private doc
	 */
	public int status;

	/**
	 * The remark of the private doc
	 */
	public String remark;
	
	/**
	 * The hash of the private doc
	 */
	public String hash;
	
	/**
	 * The flag of the private doc
	 */
	public int flag;

	/**
	 * The owner id of the private file
	 */
	public String ownerId;

	/**
	 * The extra information of the private doc
	 */
	public String extra;

	/**
	 * The time of the private doc created
	 */
	public long createTime;
	
	/**
	 * A Parcel carries no field names. Reads must follow writeToParcel in exactly the same order
	 * and types, or every later field shifts.
	 */
	public static final Parcelable.Creator<PrivateDocData> CREATOR = new Parcelable.Creator<PrivateDocData>(){
		@Override
		public PrivateDocData createFromParcel(Parcel source) {
			PrivateDocData privateDocData = new PrivateDocData();
			privateDocData.docType = source.readInt();
			privateDocData.docId = source.readLong();
			privateDocData.name = source.readString();
			privateDocData.path = source.readString();
			privateDocData.thumbPath = source.readString();
			privateDocData.fileKey = source.readString();
			privateDocData.mimeType = source.readString();
			privateDocData.fileSize = source.readLong();
			privateDocData.status = source.readInt();
			privateDocData.remark = source.readString();
			privateDocData.hash = source.readString();
			privateDocData.flag = source.readInt();
			privateDocData.ownerId = source.readString();
			privateDocData.extra = source.readString();
			privateDocData.createTime = source.readLong();
			return privateDocData;
		}

		@Override
		public PrivateDocData[] newArray(int size) {
			return new PrivateDocData[size];
		}
	};
	
	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.docType);
		dest.writeLong(this.docId);
		dest.writeString(this.name);
		dest.writeString(this.path); 
		dest.writeString(this.thumbPath);
		dest.writeString(this.fileKey);
		dest.writeString(this.mimeType);
		dest.writeLong(this.fileSize);
		dest.writeInt(this.status);
		dest.writeString(this.remark);
		dest.writeString(this.hash);
		dest.writeInt(this.flag);
		dest.writeString(this.ownerId);
		dest.writeString(this.extra);
		dest.writeLong(this.createTime);
	}
	
}
