/*
 * Holds the current user's profile and stores it in two places: the profile row goes through
 * ProfileDb, and the deactivation values are kept as strings through PreferenceStore. The getters
 * for those values read the stored string back and cache it in the field. toUserProfileInfo copies
 * the profile into the Jucore UserProfileInfo type. The photo methods replace the head image file
 * and record its path.
 */
package user.profile;

import android.content.Context;
import android.graphics.Bitmap;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.ProfileDb;
import j.a.a.g.crypto.CryptoFacade;
import j.a.a.g.model.Country;
import app.util.AppStateUtil;
import app.util.TextUtil;

import java.io.File;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

/**
 * 表示单个用户个人信息的类
 *
 */
public class UserProfile {
    // 公开用户ID
    public long publicUserId;
    // 用户ID
    public long userId;
    // 头像路径
    public String photoPath, nickName, gender, birthday, mobile, email;
    public String aboutMe;
    public String company, state, city;
    public Country region;
    public int status;
    public int profileVersion;
    public boolean hasDeactivate;
    public boolean hadLaunchDeactivate;
    public boolean blocked;
    /** The server profile was read in this session (FriendSync then fetches only the head image). */
    public boolean profileLoaded;
    public long deactivateUserId;

    public void clearLocalData(Context context) {
        ProfileDb.clearProfile(context);
    }

    /**
     * Ignores the context and returns the field set by setRegion.
     */
    public Country getRegion(Context c) {
        return region;
    }

    /**
     * A missing or empty value leaves the field as it was, 0 unless set earlier; text that is not
     * a number makes Long.parseLong throw.
     */
    public long getDeactivateUserId(Context c) {
        String deactivateUserIdString = PreferenceStore.getString2("deactivateUserId", c);
        if (!TextUtil.isEmpty(deactivateUserIdString)) {
            deactivateUserId = Long.parseLong(deactivateUserIdString);
        }
        return deactivateUserId;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so any other stored text
     * reads as false.
     */
    public boolean hasDeactivated(Context c) {
        String hasDeactivateString = PreferenceStore.getString2("hasDeactivate", c);
        if (!TextUtil.isEmpty(hasDeactivateString)) {
            hasDeactivate = Boolean.parseBoolean(hasDeactivateString);
        } else {
            hasDeactivate = false;
        }
        return hasDeactivate;
    }

    // The session's checks read the deactivation state stored by setHasDeactivate under these
    // names; setEnabled and setTimestamp write the two deactivation records.
    public boolean isDeactivated(Context c) {
        return hasDeactivated(c);
    }

    public boolean isSuspended(Context c) {
        return hasDeactivated(c);
    }

    public boolean isConnectionCheckDisabled(Context c) {
        return hasDeactivated(c);
    }

    public boolean isRunning(Context c) {
        return hasDeactivated(c);
    }

    public boolean isAvailable(Context c) {
        return hasDeactivated(c);
    }

    public void setEnabled(boolean deactivated, Context context) {
        setHasDeactivate(deactivated, context);
    }

    public void setTimestamp(long deactivateUserId, Context context) {
        setDeactivateUserId(deactivateUserId, context);
    }

    public Bitmap getPhotoBitmap() {
        Bitmap bitmap = null;
        if (!TextUtil.isEmpty(photoPath)) {
            CryptoFacade facade = new CryptoFacade();
            bitmap = facade.decodeBitmap(photoPath, 0, 0);
        }
        return bitmap;
    }

    public UserProfileInfo toUserProfileInfo() {
        UserProfileInfo info = new UserProfileInfo();
        info.userID = userId;
        info.publicUserId = publicUserId;
        info.fullName = nickName;
        // A null gender maps to 0; otherwise the string must parse as an integer, or
        // Integer.valueOf throws.
        if (gender == null) {
            info.enum_gender_type = 0;
        } else {
            info.enum_gender_type = Integer.valueOf(gender);
        }
        info.birthday = birthday;
        info.phone = mobile;
        info.email = email;
        // school is always sent empty, and address_country stays empty when region is null.
        info.school = "";
        info.company = company;
        info.address_country = "";
        // The region name follows the app language: "zh" selects chineseName, and any other value
        // selects englishName.
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            if (region != null) {
                info.address_country = region.chineseName;
            }
        } else {
            if (region != null) {
                info.address_country = region.englishName;
            }
        }
        info.address_state = state;
        info.address_city = city;
        info.aboutme = aboutMe;
        info.profileVersionCode = profileVersion;
        return info;
    }

    public void saveToDisk(Context context) {
        // the one stored profile row becomes this profile (its ids may have changed: a restored account)
        ProfileDb.clearProfile(context);
        ProfileDb.saveProfile(this, context);
    }

    public void saveToCache(Context context) {
        ProfileDb.loadProfileSummary(this, context);
    }

    public void setRegion(Country region) {
        this.region = region;
    }

    /**
     * Stored as decimal text, for example 42 becomes "42", which getDeactivateUserId parses back.
     */
    public void setDeactivateUserId(long deactivateUserId, Context context) {
        this.deactivateUserId = deactivateUserId;
        PreferenceStore.putString2("deactivateUserId", deactivateUserId + "", context);
    }

    /**
     * Stored as "true" or "false", the form hasDeactivated reads.
     */
    public void setHasDeactivate(boolean hasDeactivate, Context context) {
        this.hasDeactivate = hasDeactivate;
        PreferenceStore.putString2("hasDeactivate", hasDeactivate + "", context);
    }

    public void setHadLaunchDeactivate(boolean hadLaunchDeactivate, Context context) {
        this.hadLaunchDeactivate = hadLaunchDeactivate;
        PreferenceStore.putString2("hadLaunchDeactivate", hadLaunchDeactivate + "", context);
    }

    /**
     * On success, setPhotoPath deletes the previous file before the new path is recorded.
     */
    public boolean savePhoto(byte[] imageData, String photpPath, Context context) {
        try {
            // Null data or an empty path leaves the photo unchanged; exceptions are printed and
            // the result is false.
            if (imageData != null && !TextUtil.isEmpty(photpPath)) {
                CryptoFacade facade = new CryptoFacade();
                facade.verifySignature(imageData, photpPath);
                setPhotoPath(photpPath, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void reloadIfNeeded(Context c) {
        // Writes this profile only when the table has no rows, so an existing row is never
        // overwritten here.
        if (ProfileDb.countProfiles(c) == 0) {
            ProfileDb.saveProfile(this, c);
        }
    }

    public final void setPhotoPath(String path, Context context) {
        // delete old file
        if (!TextUtil.isEmpty(this.photoPath)) {
            File oldPortraitFile = new File(this.photoPath);
            // Only a regular file is deleted; a failed delete is ignored and the new path is still
            // stored.
            if (oldPortraitFile.isFile() && oldPortraitFile.exists())
                oldPortraitFile.delete();
        }
        // update new file path
        this.photoPath = path;
        ProfileDb.updateHeadPath(path, context);

    }

    /**
     * Returns ProfileDb.updateProfile's result for this profile.
     */
    public boolean isValid(Context context) {
        return ProfileDb.updateProfile(this, context);
    }

    /**
     * Same as isValid, but passes svrUserId to ProfileDb.updateProfileForUser.
     */
    public boolean isValidFor(Context context, long svrUserId) {
        return ProfileDb.updateProfileForUser(this, context, svrUserId);
    }

    @Override
    public String toString() {
        // Labels differ from field names: publicUserId prints as kexinId and photoPath as photoId.
        return "kexinId=" + publicUserId + "," + "photoId=" + photoPath + "," + "nickName=" + nickName + "," + "gender=" + gender + "," + "birthday=" + birthday + "," + "mobile=" + mobile + "," + "email="
                + email;
    }
}
