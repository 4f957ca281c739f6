/*
 * Maps password items to list categories and card titles to string resources. applyCategoryFlags
 * turns the category number in PasswordItem.version into one of four flag fields set to 1.
 * getCategory reads those flags back into a category, checking them in a fixed priority order.
 * getCardTitleResources pairs each fixed English card title with its string resource id.
 */
package password.category;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/**
 * 密码管理分类
 *
 */
public class PasswordCategoryUtil {

    /**
     * 分类类型
     */
    public final static int PASSWORD_MY_FAVORITE = 2;
    public final static int PASSWORD_RECENTLY_USED = 3;
    public final static int PASSWORD_FREQUENTLY_USED = 4;
    public final static int PASSWORD_UPDATE_REMINDER = 6;
    /**
     * ALL is the fallback that getCategory returns when none of the four flags is 1.
     * applyCategoryFlags sets no flag for it, nor for 5 or any other unlisted value.
     */
    public final static int PASSWORD_ALL = 1;

    /**
     * These titles are the keys of the map below, and lookups are exact and case-sensitive. Any
     * other string gets null from Map.get, which throws a NullPointerException if unboxed straight
     * into an int.
     */
    public final static String ORDINAL_ID = "ID2";
    public final static String ORDINAL_DRIVING = "Driver License";
    public final static String ORDINAL_PASSPORT = "Passport";
    public final static String ORDINAL_SOCIAL = "Social Security Number";
    public final static String ORDINAL_GREEN_CARD = "Green Card";
    public final static String ORDINAL_INSURANCE = "Insurance Card";
    public final static String ORDINAL_MEMBERSHIP_CARD = "Membership Card";

    public final static String ORDINAL_DEBIT_CARD = "Debit Card";
    public final static String ORDINAL_BANK = "Bank Account";
    public final static String ORDINAL_SECURITIES = "Securities Account";
    public final static String ORDINAL_REWARD = "Reward Program";

    public final static String ORDINAL_SERVER = "Server";
    public final static String ORDINAL_INTERNET_PROVIDER = "Internet Provider";
    public final static String ORDINAL_WIRELESS_ROUTER = "Wireless Router";
    public final static String ORDINAL_GAME = "Game Account";

    public final static String ORDINAL_CORPORATE = "Corporate";

    /**
     * 标题对应的资源id，每次返回新的 Map
     */
    public static Map<String, Integer> getCardTitleResources() {
        // Holds 15 entries with distinct keys, so no put overwrites another.
        Map<String, Integer> cardTitleIdMap = new HashMap<>();
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_ID, R.string.array_password_idcard_1);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_DRIVING, R.string.array_password_idcard_2);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_PASSPORT, R.string.array_password_idcard_3);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_SOCIAL, R.string.array_password_idcard_4);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_GREEN_CARD, R.string.array_password_idcard_5);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_INSURANCE, R.string.array_password_idcard_6);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_MEMBERSHIP_CARD, R.string.array_password_idcard_7);

        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_DEBIT_CARD, R.string.array_password_wallet_2);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_BANK, R.string.array_password_wallet_3);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_SECURITIES, R.string.array_password_wallet_4);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_REWARD, R.string.array_password_wallet_7);

        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_SERVER, R.string.array_password_account_7);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_INTERNET_PROVIDER, R.string.array_password_account_8);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_WIRELESS_ROUTER, R.string.array_password_account_9);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_GAME, R.string.array_password_account_10);
        cardTitleIdMap.put(PasswordCategoryUtil.ORDINAL_CORPORATE, R.string.array_password_email_4);
        return cardTitleIdMap;
    }

    /**
     * Sets the flag for the category in version to 1 and leaves the other flags as they were, so
     * flags from earlier calls stay set. For example, version 3 sets usageCount to 1. A null item
     * throws a NullPointerException.
     */
    public static void applyCategoryFlags(PasswordItem passwordItem) {
        switch (passwordItem.version) {
            case PASSWORD_MY_FAVORITE:
                passwordItem.saveFlag = 1;
                break;
            case PASSWORD_RECENTLY_USED:
                passwordItem.usageCount = 1;
                break;
            case PASSWORD_FREQUENTLY_USED:
                passwordItem.sortIndex = 1;
                break;
            case PASSWORD_UPDATE_REMINDER:
                passwordItem.syncState = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Checks the flags in this order: favourite, update reminder, frequently used, recently used.
     * It returns the first one equal to 1, and only the value 1 counts. An item with both saveFlag
     * and usageCount at 1 yields 2, not 3. So applyCategoryFlags followed by getCategory gives
     * back the same number only when no higher flag is already set.
     */
    public static int getCategory(PasswordItem passwordItem) {
        if (passwordItem.saveFlag == 1) {
            return PASSWORD_MY_FAVORITE;
        } else if (passwordItem.syncState == 1) {
            return PASSWORD_UPDATE_REMINDER;
        } else if (passwordItem.sortIndex == 1) {
            return PASSWORD_FREQUENTLY_USED;
        } else if (passwordItem.usageCount == 1) {
            return PASSWORD_RECENTLY_USED;
        } else {
            return PASSWORD_ALL;
        }
    }

}
