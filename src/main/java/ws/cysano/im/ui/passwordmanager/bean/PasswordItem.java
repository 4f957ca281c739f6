/*
 * Holds one password-manager entry as a bean with public fields, passed between screens as a
 * Parcelable. It carries the title, account, icon name, timestamps, category and a set of integer
 * flags. Only thirteen fields cross a Parcel, written and read in the same order, so every other
 * field comes back at its default after unparcelling. Helper methods wrap LocalCrypto to encrypt
 * single values under a caller's key, resolve the icon name to a drawable id, format the two
 * timestamps, and pick default labels for the category and icon. Equality and hashing rest on
 * itemId alone.
 */
package ws.cysano.im.ui.passwordmanager.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.crypto2.LocalCrypto;
import app.util.TextUtil;

import java.text.SimpleDateFormat;

import ws.cysano.burnerline.R;

public class PasswordItem implements Parcelable{
    public int itemId;
    /**
     * Name of a drawable resource; getIconResId looks it up at run time and getDefaultIconArray
     * matches it without regard to case.
     */
    public String iconName;
    public String title;
    public String account;
    public String remark;
    /**
     * Category code that getDefaultIconArray switches on; codes 2 to 7 have branches, and any
     * other code gets the common default labels.
     */
    public int category;
    public int subType;
    /**
     * createTime and modifyTime are epoch milliseconds; 0 means unset and makes the matching text
     * method return an empty string.
     */
    public long createTime;
    public long modifyTime;
    public int strength;
    public int lockLevel;
    public int sortIndex;
    public int usageCount;
    public int saveFlag;
    public int state;
    /**
     * Starts at 1 for every new instance, including ones built by CREATOR, because version is not
     * parcelled.
     */
    public int version = 1;
    public int syncState;
    public int valueT;
    public int flagO;
    public int valueW;
    public int valueU;
    public int valueV;
    public int flagM;
    /** Screen state only, not stored or parcelled: the template of the entry's columns. */
    public int templateId;
    /** Screen state only, not stored or parcelled: the built-in label index of a column row. */
    public int defaultIndex;
    /** Stored detail rows only, not parcelled: the field group of the row. */
    public int groupId;
    /** Stored rows only, not parcelled: the owner of the category. */
    public int userId;
    /** Stored rows only, not parcelled: the flat index of the emphasized detail row. */
    public int emphasisIndex;
    /** Stored folder rows only, not parcelled: the folder's position, its pid less 2. */
    public int parentIndex;
    /** Backup rows only, not parcelled: the main-password flag of a backed-up entry. */
    public int mainFlag;
    /** Backup rows only, not parcelled: 1 writes a property's order as it is, otherwise one higher. */
    public int keepOrder;

    /**
     * Returns an empty string for input TextUtil.isEmpty rejects, without calling LocalCrypto;
     * otherwise a new LocalCrypto encrypts res under CMKey, and decrypt needs that same key to get
     * res back.
     */
    public String encrypt(String CMKey, String res) {
        if (TextUtil.isEmpty(res))
            return "";
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.encryptTextWithKey(res, CMKey);
    }

    /**
     * Mirror of encrypt: empty input yields an empty string, and anything else is decrypted with
     * CMKey through a new LocalCrypto instance.
     */
    public String decrypt(String CMKey, String res) {
        if (TextUtil.isEmpty(res))
            return "";
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.decryptTextWithKey(res, CMKey);
    }

    /**
     * Rebuilds an item by reading the thirteen fields in exactly the order writeToParcel writes
     * them; changing one side without the other shifts every later read. Fields such as remark,
     * subType, state and the flag values stay at their defaults.
     */
    public static final Parcelable.Creator<PasswordItem> CREATOR = new Parcelable.Creator<PasswordItem>() {

        @Override
        public PasswordItem createFromParcel(Parcel source) {
            PasswordItem item = new PasswordItem();
            item.itemId = source.readInt();
            item.iconName = source.readString();
            item.title = source.readString();
            item.account = source.readString();
            item.createTime = source.readLong();
            item.modifyTime = source.readLong();
            item.category = source.readInt();
            item.strength = source.readInt();
            item.lockLevel = source.readInt();
            item.sortIndex = source.readInt();
            item.usageCount = source.readInt();
            item.saveFlag = source.readInt();
            item.syncState = source.readInt();
            return item;
        }

        @Override
        public PasswordItem[] newArray(int size) {
            return null;
        }
    };

    /**
     * Looks iconName up among this app's drawables; Resources.getIdentifier returns 0 when no
     * drawable of that name exists, so an unknown name yields 0 rather than an exception.
     */
    public int getIconResId(Context ctx) {
        int iconResId = ctx.getResources().getIdentifier(iconName, "drawable",
                ctx.getPackageName());
        return iconResId;
    }

    /**
     * Formats createTime with a year-month-day hour:minute pattern in the default time zone and
     * locale, building a new SimpleDateFormat on each call.
     */
    public String getCreateTimeText() {
        if (createTime == 0) {
            return "";
        }
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm"))
                .format(createTime);
    }

    /**
     * Same formatting as getCreateTimeText, applied to modifyTime, with 0 again giving an empty
     * string.
     */
    public String getModifyTimeText() {
        if (modifyTime == 0) {
            return "";
        }
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm"))
                .format(modifyTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same thirteen fields CREATOR reads, in a fixed order that forms the parcel
     * format: one int, three strings, two longs, then seven ints. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeString(iconName);
        dest.writeString(title);
        dest.writeString(account);
        dest.writeLong(createTime);
        dest.writeLong(modifyTime);
        dest.writeInt(category);
        dest.writeInt(strength);
        dest.writeInt(lockLevel);
        dest.writeInt(sortIndex);
        dest.writeInt(usageCount);
        dest.writeInt(saveFlag);
        dest.writeInt(syncState);

    }

    /**
     * Two items are equal only when they are the same reference or share a nonzero itemId. Two
     * unsaved items with itemId 0 never compare equal, so each stays distinct in sets and lists.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        PasswordItem item = (PasswordItem) o;
        if (this.itemId == 0 && item.itemId == 0) {
            return false;
        }
        return this.itemId == item.itemId;
    }

    /**
     * Derived from itemId alone so that equal items hash alike; for example, itemId 5 gives 1369 +
     * 5 = 1374.
     */
    @Override
    public int hashCode() {
        return 1369 + this.itemId;
    }

    /**
     * Chooses the string array of default labels for the entry's category, refined by iconName
     * where the category has per-icon arrays. Icon comparisons ignore case, and an icon a category
     * does not list falls back to a common or other-account array.
     */
    public String[] getDefaultIconArray(Context context) {
        switch (category) {
            // Category 2: each listed icon name maps to its own array, with the green card and
            // insurance icons sharing one; unlisted icons get the common array.
            case 2:// 证件
                if (iconName.equalsIgnoreCase("password_icon_zhengjiancustom")) {
                    return context.getResources().getStringArray(
                            R.array.password_idcard_other_default);
                } else if (iconName.equalsIgnoreCase("password_icon_id")) {
                    return context.getResources().getStringArray(
                            R.array.password_idcard_id_default);
                } else if (iconName
                        .equalsIgnoreCase("password_icon_driver_license")) {
                    return context.getResources().getStringArray(
                            R.array.password_idcard_driver_license_default);
                } else if (iconName.equalsIgnoreCase("password_icon_passport")) {
                    return context.getResources().getStringArray(
                            R.array.password_idcard_passport_default);
                } else if (iconName.equalsIgnoreCase("password_icon_social")) {
                    return context
                            .getResources()
                            .getStringArray(
                                    R.array.password_idcard_social_security_default);
                } else if (iconName.equalsIgnoreCase("password_icon_greencard")
                        || iconName.equalsIgnoreCase("password_icon_insurance")) {
                    return context.getResources().getStringArray(
                            R.array.password_idcard_greencard_default);
                } else if (iconName
                        .equalsIgnoreCase("password_icon_membership")) {
                    return context.getResources().getStringArray(
                            R.array.password_idcard_member_default);
                } else {
                    return context.getResources().getStringArray(
                            R.array.password_account_common_default);
                }
            // Category 3: the custom icon and the four icons listed after it share one array,
            // credit and debit share another, and bank account has its own.
            case 3:// 钱包
                if (iconName.equalsIgnoreCase("password_icon_qianbaocustom")
                        || iconName.equalsIgnoreCase("password_icon_securities")
                        || iconName.equalsIgnoreCase("password_icon_paypal")
                        || iconName.equalsIgnoreCase("password_icon_alipay")
                        || iconName.equalsIgnoreCase("password_icon_reward")) {
                    return context.getResources().getStringArray(
                            R.array.password_wallet_other_default);
                } else if (iconName.equalsIgnoreCase("password_icon_credit")
                        || iconName.equalsIgnoreCase("password_icon_debit")) {
                    return context.getResources().getStringArray(
                            R.array.password_wallet_credit_default);
                } else if (iconName
                        .equalsIgnoreCase("password_icon_bankaccount")) {
                    return context.getResources().getStringArray(
                            R.array.password_wallet_bank_account_default);
                } else {
                    return context.getResources().getStringArray(
                            R.array.password_account_common_default);
                }
            // Categories 4 and 6 ignore iconName and always return the other-account array.
            case 4:
                return context.getResources().getStringArray(
                        R.array.password_account_other_default);
            // Category 5: the custom icon gets the other-account array and the listed services get
            // the common array. The server, wireless and game icons each have their own array.
            case 5:// 账号
                if (iconName.equalsIgnoreCase("password_icon_zhanghaocustom")) {
                    return context.getResources().getStringArray(
                            R.array.password_account_other_default);
                } else if (iconName.equalsIgnoreCase("password_icon_qq")
                        || iconName.equalsIgnoreCase("password_icon_weixing")
                        || iconName.equalsIgnoreCase("password_icon_skype")
                        || iconName.equalsIgnoreCase("password_icon_itunes")
                        || iconName.equalsIgnoreCase("password_icon_dropbox")
                        || iconName.equalsIgnoreCase("password_icon_computer")
                        || iconName.equalsIgnoreCase("password_icon_internet")) {
                    return context.getResources().getStringArray(
                            R.array.password_account_common_default);
                } else if (iconName.equalsIgnoreCase("password_icon_server")) {
                    return context.getResources().getStringArray(
                            R.array.password_account_ip_default);
                } else if (iconName.equalsIgnoreCase("password_icon_wireless")) {
                    return context.getResources().getStringArray(
                            R.array.password_account_network_default);
                } else if (iconName.equalsIgnoreCase("password_icon_game")) {
                    return context.getResources().getStringArray(
                            R.array.password_account_game_default);
                } else {
                    return context.getResources().getStringArray(
                            R.array.password_account_common_default);
                }
            case 6:
                return context.getResources().getStringArray(
                        R.array.password_account_other_default);
            // Category 7: the telephone and software icons have their own arrays, and any other
            // icon falls through to the default branch below and gets the common array.
            case 7:// 其他
                if (iconName.equalsIgnoreCase("password_icon_calling")) {
                    return context.getResources().getStringArray(
                            R.array.password_other_telphone_default);
                } else if (iconName.equalsIgnoreCase("password_icon_software")) {
                    return context.getResources().getStringArray(
                            R.array.password_other_license_key_default);
                }
            // Reached for categories outside 2 to 7, and by fall-through from category 7.
            default:
                return context.getResources().getStringArray(
                        R.array.password_account_common_default);
        }
    }

}
