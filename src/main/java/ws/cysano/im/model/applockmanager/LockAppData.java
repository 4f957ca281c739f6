/*
 * Holds one app's lock entry, with its class, package, label and five int settings, and passes it
 * between components as a Parcelable or stores it as Serializable. writeToParcel and CREATOR must
 * handle the same fields in the same order. The second group of accessors adds no storage: each
 * reads or writes one of the fields declared above, so a value set under one name is read back
 * under the other.
 */
package ws.cysano.im.model.applockmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LockAppData implements Serializable, Parcelable {
    /**
     * Pinned so serialized instances still deserialize after unrelated edits to the class, as long
     * as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    public int id;
    public String className;
    // package name
    public String packageName;
    public String label;
    public int lockState;
    public int lockMode;
    public int sortOrder;
    // pos
    public int position;
    public int flags;

    /**
     * Reads fields in the exact order writeToParcel writes them: id, package, class, label,
     * lockState, lockMode, sortOrder, flags, position. This is not declaration order, because
     * flags comes before position. Changing one side without the other shifts every later value
     * into the wrong field.
     */
    public static final Parcelable.Creator<LockAppData> CREATOR = new Parcelable.Creator<LockAppData>() {
        @Override
        public LockAppData[] newArray(int size) {
            return new LockAppData[size];
        }

        @Override
        public LockAppData createFromParcel(Parcel in) {
            // Builds through the no-arg constructor and setters, so no constructor has to match
            // the parcel layout.
            LockAppData lAD = new LockAppData();

            lAD.setId(in.readInt());
            lAD.setPackageName(in.readString());
            lAD.setClassName(in.readString());
            lAD.setLabel(in.readString());

            lAD.setLockState(in.readInt());
            lAD.setLockMode(in.readInt());
            lAD.setSortOrder(in.readInt());
            lAD.setFlags(in.readInt());
            lAD.setPosition(in.readInt());

            return lAD;
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeString(label);
        dest.writeInt(lockState);
        dest.writeInt(lockMode);
        dest.writeInt(sortOrder);
        // The parameter named flags shadows the field, so without this. the parcel-writing flags
        // argument would be written in place of the stored value.
        dest.writeInt(this.flags);
        dest.writeInt(position);
    }

    public String getClassName() {
        return className;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public int getLockMode() {
        return lockMode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getFlags() {
        return flags;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int newState) {
        lockState = newState;
    }

    public void setClassName(String entryClassName) {
        className = entryClassName;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public void setId(int value) {
        id = value;
    }

    public void setLabel(String appLabel) {
        label = appLabel;
    }

    public void setLockMode(int mode) {
        lockMode = mode;
    }

    public void setSortOrder(int sort) {
        sortOrder = sort;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public void setPackageName(String entryPackageName) {
        packageName = entryPackageName;
    }

    // The appLock table names the same fields by its columns (see DatabaseHelper.upgradeLockData):
    // appName is className, imgPath label, resId lockState, imageType lockMode, isLockOn
    // sortOrder, authorityId position and showPwdInput flags.
    public String getAppName() {
        return className;
    }

    /**
     * Alias setters overwrite the shared field. For example, setAppName("x") makes getClassName()
     * return "x", and setIsLockOn(1) sets sortOrder to 1.
     */
    public void setAppName(String appName) {
        className = appName;
    }

    public String getImgPath() {
        return label;
    }

    public void setImgPath(String imgPath) {
        label = imgPath;
    }

    public int getResId() {
        return lockState;
    }

    public void setResId(int resId) {
        lockState = resId;
    }

    public int getImageType() {
        return lockMode;
    }

    public void setImageType(int imageType) {
        lockMode = imageType;
    }

    public int getIsLockOn() {
        return sortOrder;
    }

    public void setIsLockOn(int isLockOn) {
        sortOrder = isLockOn;
    }

    public int getAuthorityId() {
        return position;
    }

    public void setAuthorityId(int authorityId) {
        position = authorityId;
    }

    public int getShowPwdInput() {
        return flags;
    }

    public void setShowPwdInput(int showPwdInput) {
        flags = showPwdInput;
    }
}
