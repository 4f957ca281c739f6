/*
 * Holds an album's metadata and can be passed either through Java serialization or through an
 * Android Parcel. The CREATOR rebuilds an object by reading primitives and strings in exactly the
 * order writeToParcel writes them. Values are matched by position, not by name. Changing the order
 * on one side only shifts every later value into the wrong field.
 */
package ws.cysano.im.model.albums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AlbumData implements Serializable, Parcelable {
    /**
     * A fixed id keeps older serialized forms readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -4649019015871903106L;

    public int type;
    public int photoCount;
    public String title;
    public String description;
    public String coverPath;
    public int coverWidth;
    public int coverHeight;
    public int sortOrder;
    public long createTime;
    public int privacy;
    public String owner;
    public String ownerName;
    public int flag;
    /**
     * This field and no other is left out of the parcel format, so after a parcel round trip it is
     * 0.
     */
    public int reserved;
    public String thumbnail;
    public String extra;
    public int status;
    public int visibility;

    public static final Creator<AlbumData> CREATOR = new Creator<AlbumData>() {

        @Override
        public AlbumData createFromParcel(Parcel source) {
            // The read order is type, photoCount, title, description, coverPath, the two cover
            // sizes, sortOrder, createTime, privacy, owner, ownerName, flag, status, visibility,
            // thumbnail, extra. This differs from the declaration order, and it must match
            // writeToParcel step for step.
            AlbumData data = new AlbumData();
            data.type = source.readInt();
            data.photoCount = source.readInt();
            data.title = source.readString();
            data.description = source.readString();
            data.coverPath = source.readString();
            data.coverWidth = source.readInt();
            data.coverHeight = source.readInt();
            data.sortOrder = source.readInt();
            data.createTime = source.readLong();
            data.privacy = source.readInt();
            data.owner = source.readString();
            data.ownerName = source.readString();
            data.flag = source.readInt();
            data.status = source.readInt();
            data.visibility = source.readInt();
            data.thumbnail = source.readString();
            data.extra = source.readString();
            return data;
        }

        @Override
        public AlbumData[] newArray(int size) {
            return new AlbumData[size];
        }

    };

    @Override
    public int describeContents() {
        // 0 means no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(photoCount);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(coverPath);
        dest.writeInt(coverWidth);
        dest.writeInt(coverHeight);
        dest.writeInt(sortOrder);
        dest.writeLong(createTime);
        dest.writeInt(privacy);
        dest.writeString(owner);
        dest.writeString(ownerName);
        // flag, status and visibility are written before thumbnail and extra, mirroring the reads
        // in createFromParcel.
        dest.writeInt(flag);
        dest.writeInt(status);
        dest.writeInt(visibility);
        dest.writeString(thumbnail);
        dest.writeString(extra);
    }

}
