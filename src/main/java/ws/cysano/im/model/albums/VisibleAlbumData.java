package ws.cysano.im.model.albums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A photo or video that is still visible in the device's media store (or a hidden photo listed
 * from its file path), as the import and send grids list it before it goes into the vault.
 */
public class VisibleAlbumData implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int imageId;
    public String path;
    public String title;
    public String bucketName;
    public long dateModified;
    public int duration;
    /** 1 once the item is hidden in the vault (its original may then be deleted). */
    public int state;
    /** The media store thumbnail of the image, looked up once it is shown. */
    public String thumbnailPath;
    /** The media store bucket (folder) the item was listed from. */
    public String bucketId;

    public static final Creator<VisibleAlbumData> CREATOR = new Creator<VisibleAlbumData>() {

        @Override
        public VisibleAlbumData createFromParcel(Parcel source) {
            VisibleAlbumData data = new VisibleAlbumData();
            data.id = source.readInt();
            data.imageId = source.readInt();
            data.path = source.readString();
            data.title = source.readString();
            data.bucketName = source.readString();
            data.dateModified = source.readLong();
            data.duration = source.readInt();
            data.state = source.readInt();
            data.thumbnailPath = source.readString();
            data.bucketId = source.readString();
            return data;
        }

        @Override
        public VisibleAlbumData[] newArray(int size) {
            return new VisibleAlbumData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(imageId);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(bucketName);
        dest.writeLong(dateModified);
        dest.writeInt(duration);
        dest.writeInt(state);
        dest.writeString(thumbnailPath);
        dest.writeString(bucketId);
    }
}
