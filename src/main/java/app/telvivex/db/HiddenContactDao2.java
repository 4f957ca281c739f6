/*
 * Reads and writes private contact records held in the hiddencontacts table and their child rows
 * in hiddencontactsdetail, which point back to a parent through hcId. Name parts and sort_key go
 * through LocalCrypto.encryptText on write and decryptText on read, keyed by the account id stored
 * in authorityId, while the nickname (data1) and the data2 string are stored as given. Phone
 * lookups hash a number with Md5Hasher, search type 0 detail rows whose md5Value contains that
 * digest, and then load the parent row through one of several single-contact readers that differ
 * only in how they filter on account. List loaders run in two passes, first the parent rows and
 * then each contact's type 0 detail rows, so contact ids are known before numbers are attached.
 * The class has no fields of its own: each call gets a database from
 * DatabaseHelper.getInstanceForContext, and most calls hand it to DatabaseHelper.closeCursor when
 * they finish.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.crypto2.LocalCrypto;
import app.crypto2.Md5Hasher;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Every member is static, and each call is given the Context it needs to reach the database, so
 * calls can be made in any order and share nothing but the stored rows.
 */
public class HiddenContactDao2 {
    /**
     * 清空私密联系人的 data2 字段
     */
    public static void clearData(Context context, long contactId) {
        // A null context turns the call into a no-op instead of throwing.
        if (context == null)
            return;
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // After this, loadContactsForAuthority and getContactsForAuthority see an empty data2
        // string for this contact and set its modifyTime to 0; updateContact writes the same empty
        // value.
        db.execSQL("update hiddencontacts set data2=? where id=?",
                new Object[]{"", contactId});
    }

    /**
     * 删除私密联系人
     */
    public static boolean deleteContact(int contactId, Context context) {
        // Returns false only for a null context; otherwise it returns true whether or not any row
        // had this id.
        if (context == null)
            return false;
        Cursor cursor = null;
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        StringBuffer idCondition = new StringBuffer();
        idCondition.append("id").append("  = ?");
        // Removes the parent row first; the next delete removes every detail row whose hcId equals
        // the same id, so no numbers or other detail rows remain attached to a deleted id.
        db.delete("hiddencontacts", idCondition.toString(), new String[]{String.valueOf(contactId)});
        StringBuffer hcIdCondition = new StringBuffer();
        hcIdCondition.append("hcId").append("  = ?");
        db.delete("hiddencontactsdetail", hcIdCondition.toString(),
                new String[]{String.valueOf(contactId)});
        // cursor is still null at this point; it is passed along only so db can be handed to
        // closeCursor.
        DatabaseHelper.closeCursor(db, cursor);
        return true;
    }

    /**
     * 删除指定账户id下的私密联系人
     */
    public static boolean deleteByAuthority(int authId, Context context) {
        // Returns false only for a null context.
        if (context == null)
            return false;
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        StringBuffer condition = new StringBuffer();
        condition.append("authorityId").append("  = ?");
        // Deletes the hiddencontacts rows carrying this authorityId and returns true even when no
        // row matched.
        db.delete("hiddencontacts", condition.toString(), new String[]{String.valueOf(authId)});
        return true;
    }

    /**
     * 获取私密联系人id
     *
     * @return long
     */
    public static long findIdByPhoneNumber(String phoneNumber, Context context) {
        // The number is hashed exactly as passed, with no digit extraction or country-code
        // stripping, so it matches only a stored digest made from the same string; a null
        // phoneNumber fails at getBytes.
        Md5Hasher md5Help = new Md5Hasher() ;
        String md5Value = md5Help.md5ToString(phoneNumber.getBytes());

        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // The digest is wrapped in % for LIKE, so any type 0 row whose md5Value contains it as a
        // substring matches; only the type is a bound argument, the digest is part of the SQL
        // text.
        Cursor cursor = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%" + md5Value + "%'",
                new String[]{String.valueOf(0)}, null, null, null);
        // 0 is returned when no detail row matches, so callers read 0 as a miss.
        long hcId = 0;
        if (cursor.getCount() > 0) {
            // With several matching rows only the first one's hcId is returned, and since the
            // query has no ORDER BY, which row comes first is up to SQLite.
            if (cursor.moveToFirst())
                hcId = cursor.getInt(cursor.getColumnIndex("hcId"));
        } else
            Logger.logInfo("", "查询数据库getHCIdByPhoneNumber时cursor为空");
        DatabaseHelper.closeCursor(db, cursor);
        return hcId;
    }

    /**
     * Loads one contact by id from any account, decrypting each name part and the sort key with
     * the row's own authorityId; returns null when no row has that id. The numbers list is created
     * empty, since only the list loaders fill it from detail rows, and local is set true.
     */
    public static Contact getContact(long contactId, Context context) {
        Contact contact = null;
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, "id = ? ",
                new String[]{"" + contactId}, null, null, null);

        // 指针放在首位
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            int accountId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));

            // 姓名
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            // The display name is first name, a space, then middle and last name with no
            // separator: first Ann, middle null, last Lee gives "Ann Lee", while middle Jo gives
            // "Ann JoLee".
            if (firstName != null) {
                firstName = localCrypto.decryptText(firstName, accountId);
                displayName.append(firstName);
                if (firstName != null) {
                    displayName.append(" ");
                }
            }
            if (middleName != null) {
                displayName.append(localCrypto.decryptText(middleName, accountId));
            }

            if (lastName != null) {
                displayName.append(localCrypto.decryptText(lastName, accountId));
            }

            // sortKey
            if (sortKey != null) {
                // sort_key is stored transformed like the names, so it is decrypted with the same
                // account id before it is set on the Contact.
                sortKey = localCrypto.decryptText(sortKey, accountId);
            }
            contact.displayName = displayName.toString();
            // data1 is used as read, with no decryption, because insertContact and updateContact
            // write the nickname unchanged.
            contact.nickName = nickName;
            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            contact.sortKey = sortKey;
            // accountId comes from the stored authorityId, so the Contact can later be decrypted
            // or re-saved under the same account.
            contact.accountId = accountId;
        }
        DatabaseHelper.closeCursor(db, cursor);
        return contact;
    }

    /**
     * Same read as getContact, but the row must also belong to the account that UserSession
     * reports as current, so a contact stored under another account yields null. Name parts are
     * joined with no separator at all: first Ann and last Lee give "AnnLee".
     */
    public static Contact getContactForOwnAuthority(long contactId, Context context) {
        Contact contact = null;
        // Read once per call, so each call follows whichever user is current at that moment.
        int currAccountId = UserSession.getInstance().getCurrentUserId();
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // Both id and authorityId must match; a contact id that exists only under another account
        // returns null.
        Cursor cursor = db.query("hiddencontacts", null, "id" + "  = ?" + " AND "
                        + "authorityId" + "  = ?",
                new String[]{"" + contactId, String.valueOf(currAccountId)}, null, null, null);

        // 指针放在首位
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            int accountId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));

            // 姓名
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null)
                displayName.append(localCrypto.decryptText(firstName, accountId));
            if (middleName != null)
                displayName.append(localCrypto.decryptText(middleName, accountId));
            if (lastName != null)
                displayName.append(localCrypto.decryptText(lastName, accountId));
            // sortKey
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, accountId);
            }
            contact.displayName = displayName.toString();
            contact.nickName = nickName;
            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            contact.sortKey = sortKey;
            contact.accountId = accountId;
        }
        DatabaseHelper.closeCursor(db, cursor);
        return contact;
    }

    /**
     * Like getContactForOwnAuthority, but the account to match is passed in rather than taken from
     * the session, which lets findCallContactByAuthority check any given account.
     */
    public static Contact getContactByAuthority(long contactId, int authorityId, Context context) {
        Contact contact = null;
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, "id" + "  = ?" + " AND "
                        + "authorityId" + "  = ?",
                new String[]{"" + contactId, String.valueOf(authorityId)}, null, null, null);

        // 指针放在首位
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            // accountId always equals the authorityId argument here because the query filters on
            // it; the stored value is used for decryption all the same.
            int accountId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));

            // 姓名
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null)
                displayName.append(localCrypto.decryptText(firstName, accountId));
            if (middleName != null)
                displayName.append(localCrypto.decryptText(middleName, accountId));
            if (lastName != null)
                displayName.append(localCrypto.decryptText(lastName, accountId));
            // sortKey
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, accountId);
            }
            contact.displayName = displayName.toString();
            contact.nickName = nickName;
            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            contact.sortKey = sortKey;
            contact.accountId = accountId;
        }
        DatabaseHelper.closeCursor(db, cursor);
        return contact;
    }

    /**
     * 根据电话号码获取匹配的私密联系人
     */
    public static Contact findContactByPhoneNumber(String phoneNumber, Context context) {
        // Returns null for an empty number or a null context before touching the database.
        Contact contact = null;
        if (TextUtil.isEmpty(phoneNumber) || context == null)
            return contact;
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // Only the digits-only form from extractDigits is hashed; if nothing remains the lookup
        // stops with null.
        phoneNumber = PhoneNumberHelper.extractDigits(phoneNumber);
        // 根据手机号遍历私密联系人表，获取到对应的Id，取得私密联系人
        if (TextUtil.isEmpty(phoneNumber))
            return null;

        Md5Hasher md5Help = new Md5Hasher();

        // 用接收到的号码去匹配
        Cursor cursorIncoming = db.query("hiddencontactsdetail", null,
                "type = ? and md5Value LIKE '%"
                        + md5Help.md5ToString(phoneNumber.getBytes())
                        + "%'", new String[]{String.valueOf(0)},
                null, null, null);

        // Only the first matching detail row is tried, and getContact applies no account filter,
        // so a hit can belong to any account.
        if (cursorIncoming.moveToFirst())
            contact = getContact(cursorIncoming.getLong(cursorIncoming
                    .getColumnIndex("hcId")), context);
        // Each attempt closes its own cursor before the next query reuses the variable.
        cursorIncoming.close();
        //该私密联系人不存在
        if (contact == null) {
            // 去掉国家码，在数据库中进行查询。
            phoneNumber = PhoneNumberHelper.stripCountryCode(phoneNumber, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber));
            // Second attempt: the number is hashed again after stripping the country code that the
            // parser reports for it, for rows whose digest was built without that code.
            cursorIncoming = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Help.md5ToString(phoneNumber.getBytes())
                            + "%'", new String[]{String.valueOf(0)},
                    null, null, null);
            if (cursorIncoming.moveToFirst())
                contact = getContact(cursorIncoming.getInt(cursorIncoming
                        .getColumnIndex("hcId")), context);
            cursorIncoming.close();
        }
        // Third attempt: the country code is looked up on the already stripped number from the
        // previous step, stripped again, and a leading 0 is added before hashing, so this covers
        // entries stored in a national form that starts with 0.
        if (contact == null) {
            // 再次去掉国家码并加前缀0后查询
            phoneNumber = "0" + PhoneNumberHelper.stripCountryCode(phoneNumber, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber));
            cursorIncoming = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Help.md5ToString(phoneNumber.getBytes())
                            + "%'", new String[]{String.valueOf(0)},
                    null, null, null);
            if (cursorIncoming.moveToFirst())
                contact = getContact(cursorIncoming.getInt(cursorIncoming
                        .getColumnIndex("hcId")), context);
            cursorIncoming.close();
        }
        // Null when all three attempts miss.
        return contact;
    }

    /**
     * Finds a contact of the current session user for a call's number by trying the number as
     * received and then with its country code removed. Returns null for an empty number or null
     * context, or when neither search finds a contact owned by the current user.
     */
    public static Contact findCallContact(String phoneNumber, Context context) {
        if (TextUtil.isEmpty(phoneNumber) || context == null)
            return null;
        Contact contact = null;
        // The plus check below runs on the extractDigits result, so the branch is chosen by
        // whether that result still starts with '+'.
        phoneNumber = PhoneNumberHelper.extractDigits(phoneNumber);
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Md5Hasher md5Helper = new Md5Hasher();

        //带加号来电。则从私密联系人中去加号查找
        if (phoneNumber.startsWith("+")) {
            // Example: "+447700900123" becomes "447700900123" for the first search.
            String withoutPlus = phoneNumber.substring(1, phoneNumber.length());
            Logger.logInfo("查询当前私密联系人来电带加号的情况:", withoutPlus);
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Helper.md5ToString(withoutPlus.getBytes())
                            + "%'", new String[]{String.valueOf(0)}, null, null, null);
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and contact stays null.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each matching row is tried in turn because a digest can match detail rows of
                // other accounts; getContactForOwnAuthority returns null for those, and the loop
                // stops at the first contact owned by the current user.
                contact = getContactForOwnAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                // 去掉加号和国家码后再查询
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                // The country code is turned into text only to measure how many leading digits it
                // covers.
                String xMD5 = "" + countryCode;
                // Skips the plus and the country code digits: with code 44, "+447700900123" is cut
                // from index 3 and gives "7700900123"; a code of 0 skips only the plus, which
                // repeats the first search.
                String localNumber = phoneNumber.substring(xMD5.equals("0") ? 1 : xMD5.length() + 1, phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%"
                                + md5Helper.md5ToString(localNumber.getBytes())
                                + "%'", new String[]{String.valueOf(0)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactForOwnAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // When the first search missed, this branch returns the second search's result
                // directly and skips the name log further down.
                Logger.logInfo("拦截电话", "未查到当前私密联系人");
                return contact;
            }

            // Reached only when the first search found a contact, so contact is non-null here.
            Logger.logInfo("查询当前私密联系人来电带加号的情况是联系人的名字：", contact.getName(context));
        } else {
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Helper.md5ToString(phoneNumber.getBytes())
                            + "%'", new String[]{String.valueOf(0)}, null, null, null);
            // The count is not used; the loop relies on moveToFirst and isAfterLast alone.
            cursor.getCount();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                contact = getContactForOwnAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // Without a plus the country code is taken to lead the digits: code 44 turns
                // "447700900123" into "7700900123", and a code of 0 leaves the number unchanged,
                // repeating the first search.
                phoneNumber = phoneNumber.substring(xMD5.equals("0") ? 0 : xMD5.length(), phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%"
                                + md5Helper.md5ToString(phoneNumber.getBytes())
                                + "%'", new String[]{String.valueOf(0)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactForOwnAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Only the log differs between found and not found; the result is returned either way.
            if (contact != null) {
                Logger.logInfo("查询当前私密联系人来电不带加号的情况是联系人的名字：", contact.getName(context));
            } else {
                Logger.logInfo("拦截电话", "未查到当前私密联系人");
            }
        }
        return contact;
    }

    /**
     * 根据电话号码获取指定账户下特定号码的私密联系人
     *
     * @return contact 私密联系人
     */
    public static Contact findCallContactByAuthority(String phoneNumber, int authority, Context context) {
        // Mirrors findCallContact step for step, except that each hit is checked against the
        // authority argument through getContactByAuthority instead of the session user.
        if (TextUtil.isEmpty(phoneNumber) || context == null)
            return null;
        Contact contact = null;
        phoneNumber = PhoneNumberHelper.extractDigits(phoneNumber);
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Md5Hasher md5Helper = new Md5Hasher();

        //带加号来电。则从私密联系人中去加号查找
        if (phoneNumber.startsWith("+")) {
            // Example: "+447700900123" is searched first as "447700900123".
            String withoutPlus = phoneNumber.substring(1, phoneNumber.length());
            Logger.logInfo("查询当前私密联系人来电带加号的情况:", withoutPlus);
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Helper.md5ToString(withoutPlus.getBytes())
                            + "%'", new String[]{String.valueOf(0)}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Keeps walking matching detail rows until one belongs to the given authority,
                // since rows of other accounts can carry the same digest.
                contact = getContactByAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), authority, context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                // 去掉加号和国家码后再查询
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // With code 44, "+447700900123" becomes "7700900123"; a code of 0 only drops the
                // plus.
                String localNumber = phoneNumber.substring(xMD5.equals("0") ? 1 : xMD5.length() + 1, phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%"
                                + md5Helper.md5ToString(localNumber.getBytes())
                                + "%'", new String[]{String.valueOf(0)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactByAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), authority, context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Unlike findCallContact, the plus branch falls through to a shared found or not-found
            // log after its second search.
            if (contact != null) {
                Logger.logInfo("查询当前私密联系人来电带加号的情况是联系人的名字：", contact.getName(context));
            } else {
                Logger.logInfo("拦截电话", "未查到当前私密联系人");
            }
        } else {
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Helper.md5ToString(phoneNumber.getBytes())
                            + "%'", new String[]{String.valueOf(0)}, null, null, null);
            cursor.getCount();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                contact = getContactByAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), authority, context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // With code 44, "447700900123" becomes "7700900123"; a code of 0 leaves the digits
                // unchanged.
                phoneNumber = phoneNumber.substring(xMD5.equals("0") ? 0 : xMD5.length(), phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%"
                                + md5Helper.md5ToString(phoneNumber.getBytes())
                                + "%'", new String[]{String.valueOf(0)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactByAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), authority, context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            if (contact != null) {
                Logger.logInfo("查询当前私密联系人来电不带加号的情况是联系人的名字：", contact.getName(context));
            } else {
                Logger.logInfo("拦截电话", "未查到当前私密联系人");
            }
        }
        return contact;
    }

    /**
     * 获取私密联系人的个数
     */
    public static int getContactCount(Context context) {
        // Counts rows of every account, not just the current one; stays 0 if the cursor is null or
        // empty.
        int count = 0;
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from hiddencontacts", null);
        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return count;
    }

    /**
     * 获取任一账户下的私密联系人
     */
    public static Contact getContactForAnyAuthority(long contactId, Context context) {
        // Same lookup as getContact, with no account filter, but the name parts are joined with no
        // space, so first Ann and last Lee give "AnnLee".
        Contact contact = null;
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, "id" + "  = ?", new String[]{"" + contactId}, null, null, null);
        // 指针放在首位
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            int accountId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));

            // 姓名
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null)
                displayName.append(localCrypto.decryptText(firstName, accountId));
            if (middleName != null)
                displayName.append(localCrypto.decryptText(middleName, accountId));
            if (lastName != null)
                displayName.append(localCrypto.decryptText(lastName, accountId));
            // sortKey
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, accountId);
            }
            contact.displayName = displayName.toString();
            contact.nickName = nickName;
            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            contact.sortKey = sortKey;
            contact.accountId = accountId;
        }
        DatabaseHelper.closeCursor(db, cursor);
        return contact;
    }

    /**
     * 通过电话号码获取任一账户下的私密联系人
     */
    public static Contact findCallContactAnyAuthority(String phoneNumber, Context context) {
        // Callers must pass a non-null number and context, as nothing is checked before
        // extractDigits and getInstanceForContext. The search order matches findCallContact, but
        // the first hit from any account is accepted and nothing is logged.
        Contact contact = null;
        phoneNumber = PhoneNumberHelper.extractDigits(phoneNumber);
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Md5Hasher md5Helper = new Md5Hasher();

        //带加号来电。则从私密联系人中去加号查找
        if (phoneNumber.startsWith("+")) {
            String withoutPlus = phoneNumber.substring(1, phoneNumber.length());
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Helper.md5ToString(withoutPlus.getBytes())
                            + "%'", new String[]{String.valueOf(0)}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // getContactForAnyAuthority returns null only when the parent row is missing, so
                // the loop normally stops at the first matching detail row.
                contact = getContactForAnyAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                // 去掉加号和国家码后再查询
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // With code 44, "+447700900123" becomes "7700900123"; a code of 0 only removes the
                // plus.
                String localNumber = phoneNumber.substring(xMD5.equals("0") ? 1 : xMD5.length() + 1, phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%"
                                + md5Helper.md5ToString(localNumber.getBytes())
                                + "%'", new String[]{String.valueOf(0)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactForAnyAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } else {
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%"
                            + md5Helper.md5ToString(phoneNumber.getBytes())
                            + "%'", new String[]{String.valueOf(0)}, null, null, null);
            cursor.getCount();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                contact = getContactForAnyAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // With code 44, "447700900123" becomes "7700900123"; a code of 0 keeps the number
                // as is.
                phoneNumber = phoneNumber.substring(xMD5.equals("0") ? 0 : xMD5.length(), phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%"
                                + md5Helper.md5ToString(phoneNumber.getBytes())
                                + "%'", new String[]{String.valueOf(0)}, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactForAnyAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * 获取非当前私密联系人
     */
    public static Contact getContactForOtherAuthority(long contactId, Context context) {
        // Returns the contact only when its row belongs to an account other than the current
        // session user; a contact of the current user, or an unknown id, gives null. Name parts
        // are joined with no separator.
        Contact contact = null;
        int currAccountId = UserSession.getInstance().getCurrentUserId();
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // The != test on authorityId is the only difference from getContactForOwnAuthority.
        Cursor cursor = db.query("hiddencontacts", null, "id" + "  = ?" + " AND "
                        + "authorityId" + "  != ?",
                new String[]{"" + contactId, String.valueOf(currAccountId)}, null, null, null);
        // 指针放在首位
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            int accountId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));

            // 姓名
            contact = new Contact();
            StringBuffer displayName = new StringBuffer();
            if (firstName != null)
                displayName.append(localCrypto.decryptText(firstName, accountId));
            if (middleName != null)
                displayName.append(localCrypto.decryptText(middleName, accountId));
            if (lastName != null)
                displayName.append(localCrypto.decryptText(lastName, accountId));
            // sortKey
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, accountId);
            }
            contact.displayName = displayName.toString();
            contact.nickName = nickName;
            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            contact.sortKey = sortKey;
            contact.accountId = accountId;
        }
        DatabaseHelper.closeCursor(db, cursor);
        return contact;
    }

    /**
     * 通过电话号码获取非当前私密联系人
     */
    public static Contact findOtherAuthorityContact(String phoneNumber, Context context) {
        // Same search order as findCallContact, but a hit counts only when
        // getContactForOtherAuthority accepts it, meaning its authorityId differs from the current
        // user's; returns null when no such contact is found.
        Logger.logInfo("拦截电话", "查询其他私密联系人来电");
        Contact contact = null;
        phoneNumber = PhoneNumberHelper.extractDigits(phoneNumber);
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Md5Hasher md5Helper = new Md5Hasher();

        //带加号来电。则从私密联系人中去加号查找
        if (phoneNumber.startsWith("+")) {
            String withoutPlus = phoneNumber.substring(1, phoneNumber.length());
            Logger.logInfo("查询其他私密联系人来电带加号的情况，去加号后来电号码：", withoutPlus);
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + md5Helper.md5ToString(withoutPlus.getBytes()) + "%'", new String[]{String.valueOf(0)},
                    null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Rows of the current user are skipped by the loop, since
                // getContactForOtherAuthority returns null for them.
                contact = getContactForOtherAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                // 去掉加号和国家码后再查询
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // With code 44, "+447700900123" becomes "7700900123"; a code of 0 only drops the
                // plus.
                String localNumber = phoneNumber.substring(xMD5.equals("0") ? 1 : xMD5.length() + 1, phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%" + md5Helper.md5ToString(localNumber.getBytes()) + "%'", new String[]{String.valueOf(0)},
                        null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactForOtherAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            if (contact != null) {
                Logger.logInfo("查询其他私密联系人来电带加号的情况，其他私密联系人的名称：", contact.getName(context));
            } else {
                Logger.logInfo("拦截电话", "未查到其他私密联系人");
            }

        } else {
            Cursor cursor = db.query("hiddencontactsdetail", null,
                    "type = ? and md5Value LIKE '%" + md5Helper.md5ToString(phoneNumber.getBytes()) + "%'", new String[]{String.valueOf(0)},
                    null, null, null);
            cursor.getCount();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                contact = getContactForOtherAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                if (contact != null) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (contact == null) {
                // 去掉国家码后再查询
                int countryCode = (int) Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
                String xMD5 = "" + countryCode;
                // With code 44, "447700900123" becomes "7700900123"; a code of 0 leaves the number
                // as it was.
                phoneNumber = phoneNumber.substring(xMD5.equals("0") ? 0 : xMD5.length(), phoneNumber.length());
                cursor = db.query("hiddencontactsdetail", null,
                        "type = ? and md5Value LIKE '%" + md5Helper.md5ToString(phoneNumber.getBytes()) + "%'", new String[]{String.valueOf(0)},
                        null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contact = getContactForOtherAuthority(cursor.getLong(cursor.getColumnIndex("hcId")), context);
                    if (contact != null) {
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            if (contact != null) {
                Logger.logInfo("查询其他私密联系人来电不带加号的情况，其他私密联系人的名称：", contact.getName(context));
            } else {
                Logger.logInfo("拦截电话", "未查到其他私密联系人");
            }

        }
        return contact;

    }

    /**
     * Whether there are some contacts for the user
     *
     * @param authId  用户账户id
     * @return true if contact exists, else false
     */
    public static boolean hasContactsForAuthority(Context context, int authId) {
        // Tests only presence: limit 1 caps the result at one row, so the count is 0 or 1.
        StringBuilder sql = null;
        Cursor cursor = null;
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase DB = databaseTables.getWritableDatabase();
        sql = new StringBuilder()
                .append("select ")
                .append("id")
                .append(" from ")
                .append("hiddencontacts")
                .append(" where ")
                .append("authorityId")
                .append(" = ")
                .append(authId + " limit 1 ");
        try {
            // authId is appended into the SQL text as its decimal form rather than passed as a
            // bound argument.
            cursor = DB.rawQuery(sql.toString(), null);
            int count = cursor.getCount();
            // The finally block still runs on this early return, closing the cursor before true
            // leaves the method.
            if (count > 0) return true;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
            // closeCursor gets a null cursor here, since the cursor was closed just above; only DB
            // is passed along.
            if (null != DB && DB.isOpen()) {
                DatabaseHelper.closeCursor(DB, null);
            }
        }
        return false;
    }

    /**
     * Appends every contact of authId to contacts and attaches their type 0 detail rows as
     * PhoneNumber2 entries. Returns false only when context or contacts is null, otherwise true
     * even if nothing was found. The second pass walks the whole list, so contacts already in it
     * before the call are queried for numbers too.
     */
    public static boolean loadContactsForAuthority(int authId, ContactList contacts, Context context) {
        boolean ret = false;

        if (context == null || contacts == null)
            return ret;
        LocalCrypto localCrypto = new LocalCrypto();
        // The account id is bound as a selection argument in its decimal text form.
        String authIdStr = "" + authId;
        String[] selectionArgs = {authIdStr};
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, "authorityId" + " = " + "?",
                selectionArgs, null, null, null);
        // 指针放在首位
        cursor.moveToFirst();
        // An empty result leaves isAfterLast true after moveToFirst, so no contact is added and
        // the second pass only sees entries already in the list.
        while (!cursor.isAfterLast()) {
            long contactId = cursor.getLong(cursor.getColumnIndex("id"));
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            String middleName = cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
            String modifyTimeStr = cursor.getString(cursor.getColumnIndex("data2"));

            Contact contact = new Contact();
            // data2 is parsed into modifyTime: a blank value gives 0, and text that is not a long
            // makes Long.parseLong throw NumberFormatException.
            if (TextUtil.isEmpty(modifyTimeStr)) {
                contact.modifyTime = 0;
            } else {
                contact.modifyTime = Long.parseLong(modifyTimeStr);
            }

            // 姓名
            StringBuffer displayName = new StringBuffer();
            if (firstName != null) {
                // Decryption uses the authId argument instead of the stored authorityId; the two
                // are equal because the query filters on it.
                firstName = localCrypto.decryptText(firstName, authId);
                displayName.append(firstName);
                if (firstName != null) {
                    displayName.append(" ");
                }

                // firstName and lastName are set on the Contact only when the decrypted text is
                // non-empty; otherwise the Contact keeps whatever default it has.
                if (!TextUtils.isEmpty(firstName)) {
                    contact.firstName = firstName;
                }
            }
            if (middleName != null) {
                displayName.append(localCrypto.decryptText(middleName, authId));
            }

            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authId);
                // As in getContact, the middle and last name follow each other with no separator
                // in the display name.
                displayName.append(lastName);

                if (!TextUtils.isEmpty(lastName)) {
                    contact.lastName = lastName;
                }
            }

            // sortKey
            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authId);
                // sortKey is set only when a stored value exists.
                contact.sortKey = sortKey;
            }
            contact.displayName = displayName.toString();
            contact.nickName = nickName;
            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            // accountId is the argument, matching every row returned by the filter.
            contact.accountId = authId;
            contacts.add(contact);
            cursor.moveToNext();
        }
        // The parent cursor is closed before the per-contact detail queries begin.
        DatabaseHelper.closeCursor(db, cursor);

        StringBuffer condition = new StringBuffer();
        condition.append("hcId").append("  = ?").append(" and ")
                .append("type").append("  = ? ");

        // One detail query per contact, each selecting that contact's type 0 rows by hcId.
        for (Contact contact : contacts) {
            // The return value is ignored. The call only has to run before DatabaseHelper.instance
            // is read on the next line.
            DatabaseHelper.getInstanceForContext(context);
            SQLiteDatabase DB = DatabaseHelper.instance.getWritableDatabase();
            Cursor cursor2 = DB.query("hiddencontactsdetail", null, condition.toString(),
                    new String[]{String.valueOf(contact.contactId), "0"}, null, null, null);
            // A contact with no type 0 rows keeps the empty numbers list created above.
            cursor2.moveToFirst();
            while (!cursor2.isAfterLast()) {
                int subType = cursor2.getInt(cursor2.getColumnIndex("subType"));
                String value = cursor2.getString(cursor2.getColumnIndex("value"));
                String md5Value = cursor2.getString(cursor2.getColumnIndex("md5Value"));
                PhoneNumber2 phoneNumber = new PhoneNumber2();
                phoneNumber.typeCode = subType;
                // Each stored number is decrypted with the owning contact's accountId and every
                // space is removed, so "770 0900 123" becomes "7700900123"; md5Value is copied
                // into searchKey as stored.
                phoneNumber.number = localCrypto.decryptText(value, contact.accountId).replace(" ", "");
                phoneNumber.searchKey = md5Value;
                contact.numbers.add(phoneNumber);
                cursor2.moveToNext();
            }
            // Each detail cursor is closed before the next contact is queried.
            DatabaseHelper.closeCursor(DB, cursor2);
        }
        // true means only that the inputs were non-null, not that any contact was loaded.
        return true;
    }

    /**
     * Loads contacts of every account into contacts, decrypting each row with its own authorityId,
     * then attaches type 0 detail rows as numbers. Returns false only for null inputs; read
     * failures are printed and the method still returns true.
     */
    public static boolean loadAllContacts(ContactList contacts, Context context) {
        boolean ret = false;
        if (context == null || contacts == null)
            return ret;
        LocalCrypto localCrypto = new LocalCrypto();
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("hiddencontacts", null, null, null, null, null, null);
            if (cursor != null) {
                // Column indexes are looked up once before the loop rather than for every row.
                int idIndex = cursor.getColumnIndex("id");
                int firstNameIndex = cursor.getColumnIndex("firstName");
                int middleNameIndex = cursor.getColumnIndex("middleName");
                int lastNameIndex = cursor.getColumnIndex("lastName");
                int nickNameIndex = cursor.getColumnIndex("data1");
                int photoIdIndex = cursor.getColumnIndex("photoId");
                int authorityIdIndex = cursor.getColumnIndex("authorityId");
                int sortKeyIndex = cursor.getColumnIndex("sort_key");

                // 指针放在首位
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int contactId = cursor.getInt(idIndex);
                    String firstName = cursor.getString(firstNameIndex);
                    String middleName = cursor.getString(middleNameIndex);
                    String lastName = cursor.getString(lastNameIndex);
                    String nickName = cursor.getString(nickNameIndex);
                    int photoId = cursor.getInt(photoIdIndex);
                    // Each row's own authorityId is the decryption key, since rows of different
                    // accounts are mixed in this result.
                    int accountId = cursor.getInt(authorityIdIndex);
                    String sortKey = cursor.getString(sortKeyIndex);

                    // 姓名
                    Contact contact = new Contact();
                    StringBuffer displayName = new StringBuffer();
                    // The display name follows the getContact rule: first name and a space, then
                    // middle and last name with no separator.
                    if (firstName != null) {
                        firstName = localCrypto.decryptText(firstName, accountId);
                        displayName.append(firstName);
                        if (firstName != null) {
                            displayName.append(" ");
                        }
                    }
                    if (middleName != null) {
                        displayName.append(localCrypto.decryptText(middleName, accountId));
                    }

                    if (lastName != null) {
                        lastName = localCrypto.decryptText(lastName, accountId);
                        displayName.append(lastName);
                    }

                    // sortKey
                    if (sortKey != null) {
                        sortKey = localCrypto.decryptText(sortKey, accountId);
                        contact.sortKey = sortKey;
                    }
                    contact.displayName = displayName.toString();
                    contact.nickName = nickName;
                    // Unlike loadContactsForAuthority, lastName is assigned even when null or
                    // empty, and firstName and modifyTime are left unset.
                    contact.lastName = lastName;
                    contact.numbers = new ArrayList<>();
                    contact.contactId = contactId;
                    contact.photoId = photoId;
                    contact.local = true;
                    contact.accountId = accountId;
                    contacts.add(contact);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // A failure while reading is printed and swallowed; contacts added before it stay in
            // the list and still get numbers in the next pass.
            e.printStackTrace();
        } finally {
            // closeCursor runs whether the read succeeded or threw.
            DatabaseHelper.closeCursor(db, cursor);
        }

        // The same hcId and type condition is reused for every contact's detail query.
        StringBuffer condition = new StringBuffer();
        condition.append("hcId").append("  = ?").append(" and ")
                .append("type").append("  = ? ");

        // Walks the full list, so contacts the caller added earlier are queried for numbers as
        // well.
        for (Contact contact : contacts) {
            DatabaseHelper.getInstanceForContext(context);
            SQLiteDatabase DB = DatabaseHelper.instance.getWritableDatabase();
            Cursor cursor2 = null;
            try {
                cursor2 = DB.query("hiddencontactsdetail", null, condition.toString(),
                        new String[]{String.valueOf(contact.contactId), "0"}, null, null, null);
                if (cursor != null) {
                    int subTypeIndex = cursor2.getColumnIndex("subType");
                    int valueIndex = cursor2.getColumnIndex("value");
                    int md5ValueIndex = cursor2.getColumnIndex("md5Value");
                    cursor2.moveToFirst();
                    while (!cursor2.isAfterLast()) {
                        int subType = cursor2.getInt(subTypeIndex);
                        String value = cursor2.getString(valueIndex);
                        String md5Value = cursor2.getString(md5ValueIndex);
                        PhoneNumber2 phoneNumber = new PhoneNumber2();
                        phoneNumber.typeCode = subType;
                        // Numbers are decrypted with the contact's accountId and every space is
                        // stripped; md5Value is kept as the searchKey.
                        phoneNumber.number = localCrypto.decryptText(value, contact.accountId).replace(" ", "");
                        phoneNumber.searchKey = md5Value;
                        contact.numbers.add(phoneNumber);
                        cursor2.moveToNext();
                    }
                }
            } catch (Exception e) {
                // A failure for one contact only ends that contact's numbers; the loop continues
                // with the next one.
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeCursor(DB, cursor2);
            }
        }
        return true;
    }

    /**
     * 根据账户Id获取私密联系人
     */
    public static ContactList getContactsForAuthority(int authId, Context context) {
        // Returns a newly built list of authId's contacts, or null when context is null, even
        // though the list is created first.
        ContactList contacts = new ContactList();

        if (context == null)
            return null;
        LocalCrypto localCrypto = new LocalCrypto();
        String authIdStr = "" + authId;
        String[] selectionArgs = {authIdStr};
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        Cursor cursor = db.query("hiddencontacts", null, "authorityId" + " = " + "?",
                selectionArgs, null, null, null);

        // 指针放在首位
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long contactId = cursor.getLong(cursor.getColumnIndex("id"));
            String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            cursor.getString(cursor.getColumnIndex("middleName"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            String nickName = cursor.getString(cursor.getColumnIndex("data1"));
            long photoId = cursor.getLong(cursor.getColumnIndex("photoId"));
            String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
            String modifyTimeStr = cursor.getString(cursor.getColumnIndex("data2"));

            // 姓名
            Contact contact = new Contact();
            // Blank data2 gives modifyTime 0; other text is parsed as a long, and text that is not
            // a long throws NumberFormatException.
            if (TextUtil.isEmpty(modifyTimeStr)) {
                contact.modifyTime = 0;
            } else {
                contact.modifyTime = Long.parseLong(modifyTimeStr);
            }

            if (firstName != null) {
                // First and last names and the sort key are decrypted with authId, which equals
                // each row's authorityId because of the filter.
                firstName = localCrypto.decryptText(firstName, authId);
            }

            if (lastName != null) {
                lastName = localCrypto.decryptText(lastName, authId);
            }

            if (sortKey != null) {
                sortKey = localCrypto.decryptText(sortKey, authId);
            }

            // The display name is first and last name joined directly, with no middle name and no
            // separator: Ann and Lee give "AnnLee".
            contact.displayName = firstName + lastName;
            contact.nickName = nickName;

            // An empty nickname is replaced by the same joined name, so the nickname shown matches
            // the display name.
            if (TextUtil.isEmpty(nickName)) {
                contact.nickName = firstName + lastName;
            }

            contact.numbers = new ArrayList<>();
            contact.contactId = contactId;
            contact.photoId = photoId;
            contact.local = true;
            contact.accountId = authId;
            contact.sortKey = sortKey;
            contacts.add(contact);
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);

        // 有头像记录的联系人设置头像文件名
        Md5Hasher hasher = new Md5Hasher();
        // A contact gets lookupKey only if it has at least one type 6 detail row; the key is
        // md5Hex of its decimal id followed by ".png", so id 12 yields md5Hex of "12" plus ".png".
        for (Contact mcontact : contacts) {
            DatabaseHelper.getInstanceForContext(context);
            SQLiteDatabase DB = DatabaseHelper.instance.getWritableDatabase();
            Cursor rsCursor = DB.query("hiddencontactsdetail", new String[]{"photo"},
                    "hcId = ? and type = ?", new String[]{String.valueOf(mcontact.contactId),
                            "6"}, null, null, null);
            // Only the count is checked; the photo column itself is not read here.
            if (rsCursor != null && rsCursor.getCount() > 0) {
                mcontact.lookupKey = hasher.md5Hex(("" + mcontact.contactId).getBytes()) + ".png";
            }
            // Each photo-check cursor is closed before the next contact's query.
            DatabaseHelper.closeCursor(DB, rsCursor);
        }

        StringBuffer condition = new StringBuffer();
        condition.append("hcId").append("  = ?").append(" and ")
                .append("type").append("  = ? ");


        // Third pass: attaches each contact's type 0 detail rows as PhoneNumber2 entries, just as
        // the other list loaders do.
        for (Contact mcontact : contacts) {
            DatabaseHelper.getInstanceForContext(context);
            SQLiteDatabase DB = DatabaseHelper.instance.getWritableDatabase();
            Cursor cursor2 = DB.query("hiddencontactsdetail", null, condition.toString(),
                    new String[]{String.valueOf(mcontact.contactId), "0"}, null, null, null);
            cursor2.moveToFirst();
            while (!cursor2.isAfterLast()) {
                int subType = cursor2.getInt(cursor2.getColumnIndex("subType"));
                String value = cursor2.getString(cursor2.getColumnIndex("value"));
                String md5Value = cursor2.getString(cursor2.getColumnIndex("md5Value"));
                PhoneNumber2 phoneNumber = new PhoneNumber2();
                phoneNumber.typeCode = subType;
                // Numbers are decrypted with the contact's accountId and every space is removed;
                // md5Value becomes searchKey unchanged.
                phoneNumber.number = localCrypto.decryptText(value, mcontact.accountId).replace(" ", "");
                phoneNumber.searchKey = md5Value;
                mcontact.numbers.add(phoneNumber);
                cursor2.moveToNext();
            }
            DatabaseHelper.closeCursor(DB, cursor2);
        }
        return contacts;
    }

    /**
     * 增加私密联系人
     *
     * @return 当前记录的id
     */
    public static long insertContact(String firstName, String middleName, String lastName, String nickName, Contact contact, Context context) {
        // Returns 0 for a null context; otherwise the row id returned by SQLiteDatabase.insert,
        // which is -1 when the insert fails.
        if (context == null)
            return 0;
        long currentId = 0;
        LocalCrypto localCrypto = new LocalCrypto();
        // contact.accountId is both the encryption key and the stored authorityId, so readers that
        // decrypt with authorityId get the original text back.
        int accountId = contact.accountId;
        // 混淆数据
        String firstName_temp = localCrypto.encryptText(firstName, accountId);
        String lastName_temp = localCrypto.encryptText(lastName, accountId);
        String middleName_temp = localCrypto.encryptText(middleName, accountId);
        // Names come from the arguments, but the sort key, photo and account come from contact;
        // contact.contactId is ignored because the new id is assigned by the insert.
        String sortKey = localCrypto.encryptText(contact.sortKey, accountId);

        ContentValues cv = new ContentValues();
        cv.put("firstName", firstName_temp);
        cv.put("lastName", lastName_temp);
        cv.put("middleName", middleName_temp);
        // The nickname is stored unencrypted, matching readers that use data1 as read.
        cv.put("data1", nickName);
        cv.put("sort_key", sortKey);
        cv.put("photoId", contact.photoId);
        cv.put("authorityId", contact.accountId);

        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // data2 is not part of the values, so the new row gets whatever the table gives that
        // column when it is left out.
        currentId = db.insert("hiddencontacts", null, cv);
        DatabaseHelper.closeCursor(db, null);

        return currentId;
    }

    /**
     * Overwrites the row whose id equals contact.contactId with the given names and the contact's
     * sort key, photo and account id; returns false only for a null context.
     */
    public static boolean updateContact(String firstName, String middleName, String lastName, String nickName, Contact contact, Context context) {
        if (context == null)
            return false;

        LocalCrypto localCrypto = new LocalCrypto();
        // If contact.accountId differs from the stored authorityId, every transformed field is
        // rewritten under the new account, keeping the key and authorityId consistent.
        int accountId = contact.accountId;
        // 混淆数据
        String firstName_temp = localCrypto.encryptText(firstName, accountId);
        String lastName_temp = localCrypto.encryptText(lastName, accountId);
        String middleName_temp = localCrypto.encryptText(middleName, accountId);
        String sortKey = localCrypto.encryptText(contact.sortKey, accountId);

        ContentValues cv = new ContentValues();
        cv.put("firstName", firstName_temp);
        cv.put("lastName", lastName_temp);
        cv.put("middleName", middleName_temp);
        // The nickname is stored as passed, without encryption, like in insertContact.
        cv.put("data1", nickName);
        cv.put("sort_key", sortKey);
        cv.put("photoId", contact.photoId);
        cv.put("authorityId", contact.accountId);
        // data2 is blanked on every update, so the list loaders report modifyTime 0 for an edited
        // contact, just as after clearData.
        cv.put("data2", "");

        StringBuffer whereClause = new StringBuffer();
        whereClause.append("id").append("  = ?");

        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // Returns true regardless of how many rows db.update changed, so an unknown contactId goes
        // unreported.
        db.update("hiddencontacts", cv, whereClause.toString(), new String[]{"" + contact.contactId});
        DatabaseHelper.closeCursor(db, null);

        return true;
    }
}
