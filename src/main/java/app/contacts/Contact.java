/*
 * Models one contact that lives either in the Android contacts provider or, when local is true, in
 * the app's HiddenContactDao store, with photos kept as LocalCrypto-encrypted files. Most methods
 * branch on local: the system path checks SystemContacts.canReadContacts and then queries or
 * writes through the ContentResolver. The local path calls HiddenContactDao, or decrypts the
 * cached photo with the current user's id. readFromCursor fills the fields from a Contacts row,
 * loadNumbers appends PhoneNumber2 entries, and compareTo orders contacts by a normalised sortKey.
 * Equality and hashing use contactId plus local.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import app.crypto2.LocalCrypto;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.HiddenContactDao;
import app.session.UserSession;
import app.util.BitmapUtils2;
import app.util.Logger;
import app.util.PhotoUtil;
import app.util.TextCodec;
import app.util.TextUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;

public class Contact implements Comparable<Contact>, Serializable {

    private static final long serialVersionUID = 1L;

    public HashMap<Integer, String> labels;

    public long contactId;
    public String firstName;
    public String lastName;
    public String nickName;
    public String lookupKey;
    public String displayName;
    public long createTime;
    public long modifyTime;
    public String sortKey;
    /**
     * For system contacts, the _ID of the provider Data row that holds the photo. delete2,
     * loadPhotoBytes and the update branch of setPhoto address that row by this id, and the insert
     * branch of setPhoto stores the new row's id here.
     */
    public long photoId;
    public int groupId;
    /**
     * Selects the storage that the methods work against. True means the HiddenContactDao tables
     * and encrypted photo files. False means the Android contacts provider, and each system path
     * first guards the call with SystemContacts.canReadContacts.
     */
    public boolean local;
    public String email;
    /**
     * Set by getPrimaryNumber from the first entry of numbers; it keeps its last value while
     * numbers is empty.
     */
    public String primaryNumber;
    public List<PhoneNumber2> numbers;
    public int flags;
    public int accountId;
    /**
     * kID of the friend whose number matches one of this contact's numbers; 0 when none.
     */
    public long friendId;
    /** Raw contact row behind a system contact, carried along when a contact is split per number. */
    public long rawContactId;

    /**
     * Starts with an empty, mutable numbers list so loadNumbers and collectNumbers can append to
     * it, and with an empty nickName so getName falls through to displayName.
     */
    public Contact() {
        numbers = new ArrayList<PhoneNumber2>();
        local = false;
        createTime = 0;
        modifyTime = 0;
        nickName = "";
        labels = new HashMap<Integer, String>();
    }

    @Override
    public int compareTo(Contact contact) {
        // Both keys are upper-cased, "0" is put in front of any key whose first character is not a
        // letter, and characters that TextUtil.isChineseChar flags are dropped. Example: "abc"
        // becomes "ABC" and "#1" becomes "0#1", so "#1" sorts first because '0' precedes 'A'. A
        // null argument or a null argument key yields 1; this is checked before a null own key,
        // which yields -1.
        if (contact == null || contact.sortKey == null) {
            return 1;
        }

        if (sortKey == null) {
            return -1;
        }
        StringBuilder nameB = new StringBuilder();
        StringBuilder nameD = new StringBuilder();
        String sortkB = this.sortKey.toUpperCase();
        if (sortkB.length() > 0 && !Character.isLetter(sortkB.charAt(0))) {
            sortkB = "0" + sortkB;
        }
        if (!TextUtil.isEmpty(sortkB)) {
            for (int i = 0; i < sortkB.length(); i++) {
                if (TextUtil.isChineseChar(sortkB.charAt(i))) {
                    continue;
                }
                nameB.append(sortkB.charAt(i));
            }
        }
        String sortkD = contact.sortKey.toUpperCase();
        if (sortkD.length() > 0 && !Character.isLetter(sortkD.charAt(0))) {
            sortkD = "0" + sortkD;
        }
        if (!TextUtil.isEmpty(sortkD)) {
            for (int i = 0; i < sortkD.length(); i++) {
                if (TextUtil.isChineseChar(sortkD.charAt(i))) {
                    continue;
                }
                nameD.append(sortkD.charAt(i));
            }
        }

        return nameB.toString().compareTo(nameD.toString());
    }

    /**
     * 删除联系人的头像
     */
    public int delete2(Context context) {
        int rows = 0;
        // For a system contact, removes the Data row whose _ID is photoId and returns the
        // deleted-row count, or 0 without contacts permission; a local contact's photo is removed
        // through HiddenContactDao instead.
        if (!local) {
            if (SystemContacts.canReadContacts(context)) {
                String selection = Data._ID + " = ?";
                String[] args = {"" + photoId};
                rows = context.getContentResolver().delete(Data.CONTENT_URI, selection, args);
            }
        } else {
            rows = HiddenContactDao.deleteContactPhoto(contactId, context);
        }
        return rows;
    }


    public String getDisplayName() {
        // Built only when displayName is null or empty, then cached in the field, so later changes
        // to firstName or lastName are not picked up. Example: "Ann" and "Lee" give "Ann Lee",
        // "Ann" alone gives "Ann " with a trailing space, and neither gives "#".
        if (TextUtils.isEmpty(this.displayName)) {
            StringBuilder stringBuilder2 = new StringBuilder();

            if (!TextUtils.isEmpty(this.firstName)) {
                stringBuilder2.append(this.firstName);
                stringBuilder2.append(" ");
            }

            if (!TextUtils.isEmpty(this.lastName)) {
                stringBuilder2.append(this.lastName);
            }

            if (TextUtils.isEmpty(stringBuilder2.toString())) {
                stringBuilder2.append("#");
            }

            this.displayName = stringBuilder2.toString();
        }
        return this.displayName;
    }

    public Bitmap loadPhoto(String number) {
        // Decrypts the cached photo file for the given key using the current user's id. Returns
        // null when the file is absent or empty, so a zero-length file is never passed to
        // decryption.
        String photoPath = PhotoUtil.getCachedPhotoPath(number);

        Bitmap bitmap = null;
        File photoFile = new File(photoPath);
        if (photoFile.exists() && photoFile.length() > 0) {
            LocalCrypto crypto = new LocalCrypto();
            int currentAccountXtime = UserSession.getInstance().getCurrentUserId();
            bitmap = crypto.decryptBitmapWithKey(photoPath, 0, 0, currentAccountXtime);
        }
        return bitmap;
    }

    public String getName(Context context) {
        // The order is nickName, then displayName, then the no-name resource string; "" is
        // returned only when context is null. The name that getDisplayName derives is not
        // consulted here.
        if (!TextUtil.isEmpty(nickName)) {
            return nickName;
        } else if (!TextUtil.isEmpty(displayName)) {
            return displayName;
        } else if (context != null) {
            return context.getResources().getString(R.string.contacts_no_name);
        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is contactId plus the local flag, so a system contact and a local contact with
        // the same id differ; null gives false through Object.equals.
        if (obj == null) {
            return super.equals(obj);
        }
        Contact otherContact = (Contact) obj;
        return contactId == otherContact.contactId &&
                local == otherContact.local;
    }

    @Override
    public int hashCode() {
        // Folds the long id the same way Long.hashCode does, multiplies by 31 and adds 1 for
        // local, matching the fields that equals uses.
        return 31 * (int) (contactId ^ (contactId >>> 32)) + (local ? 1 : 0);
    }

    public void collectNumbers(Context context, List<PhoneNumber2> collector) {
        // Loads first, so the collector receives everything numbers holds afterwards, including
        // entries that were already present before the call.
        loadNumbers(context);
        for (PhoneNumber2 number : numbers) {
            collector.add(number);
        }
    }

    public boolean loadNumbers(Context context) {
        // Only system contacts are read; a local contact returns true without touching numbers.
        // Rows are appended to the existing list without clearing it, so each call adds the
        // provider's numbers again.
        if (!local) {
            if (!SystemContacts.canReadContacts(context)) {
                return false;
            }
            Cursor cursor = null;
            try {
                String[] columns = {Phone.NUMBER, Phone.TYPE};
                String selection = Data.CONTACT_ID + " = " + contactId;
                cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                        columns, selection, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        PhoneNumber2 phoneNumber = new PhoneNumber2();
                        int numColumn = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                        int typeColumn = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
                        int category = cursor.getInt(typeColumn);
                        // typeCode keeps the provider's Phone.TYPE value, which
                        // ContactList.getLabelText maps to a label; category is 0 for every number
                        // read here.
                        phoneNumber.category = 0;
                        phoneNumber.typeCode = category;
                        phoneNumber.number = cursor.getString(numColumn);

                        // Rows with a null or empty number are skipped.
                        if (!TextUtil.isEmpty(phoneNumber.number)) {
                            numbers.add(phoneNumber);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure returns false, and numbers appended before the failure stay in the
                // list.
                Logger.logError("Contacts", "contact.getNumbers error");
                return false;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return true;
    }

    public byte[] loadPhotoBytes(Context context) {
        byte[] photoBytes = null;

        final String[] photoColumns = new String[]{Data._ID, Photo.PHOTO};

        // System contacts read the blob from the Data row with _ID equal to photoId; index 1 is
        // Photo.PHOTO because of the projection order. Local contacts decrypt the photo cached
        // under the contact id and re-encode it as JPEG. The result is null when nothing is found
        // or permission is missing.
        if (!local) {
            if (!SystemContacts.canReadContacts(context)) {
                return null;
            }
            String where = Data._ID + " = ?";
            String[] selArgs = {"" + photoId};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Data.CONTENT_URI,
                        photoColumns, where, selArgs, null);

                if (cursor != null && cursor.moveToFirst()) {
                    photoBytes = cursor.getBlob(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (loadPhoto(String.valueOf(contactId)) != null) {
                photoBytes = BitmapUtils2.toJpegBytes(loadPhoto(String.valueOf(contactId)));
            }
        }

        return photoBytes;
    }

    /**
     * 查询当前联系人的photoId
     */
    public final long queryPhotoId(Context context, long contactId) {
        // Uses the contactId argument, not the field. Returns 0 for local contacts, without
        // permission, or when no Contacts row matches, and setPhoto treats 0 as no existing photo.
        long photoId = 0;
        if (!local) {
            if (!SystemContacts.canReadContacts(context)) {
                return photoId;
            }
            String[] columns = {Contacts._ID, Contacts.PHOTO_ID};
            String selection = Contacts._ID + " = ? ";
            String[] selArgs = {contactId + ""};
            Cursor cursor = context.getContentResolver().query(
                    Contacts.CONTENT_URI, columns, selection, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    photoId = cursor
                            .getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));
                }
                cursor.close();
            }
        }
        return photoId;
    }

    /**
     * Uses the same rule as getDisplayName, but recomputes the name on each call and never stores
     * it.
     */
    public String formatName() {
        StringBuilder stringBuilder2 = new StringBuilder();

        if (!TextUtils.isEmpty(this.firstName)) {
            stringBuilder2.append(this.firstName);
            stringBuilder2.append(" ");
        }

        if (!TextUtils.isEmpty(this.lastName)) {
            stringBuilder2.append(this.lastName);
        }

        if (TextUtils.isEmpty(stringBuilder2.toString())) {
            stringBuilder2.append("#");
        }
        return stringBuilder2.toString();
    }

    public String getPrimaryNumber() {
        // Refreshes primaryNumber from the first list entry whenever one exists. With an empty or
        // null list the stored value is returned, which may be null.
        if (numbers != null && numbers.size() > 0) {
            primaryNumber = numbers.get(0).number;
        }

        return primaryNumber;
    }

    public boolean readFromCursor(Cursor cursor) {
        // Expects a Contacts cursor with DISPLAY_NAME, _ID and PHOTO_ID columns; fields other than
        // these, firstName and sortKey keep their values.
        displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        photoId = cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));
        try {
            // getColumnIndex returns -1 when the cursor lacks SORT_KEY_PRIMARY, and the read then
            // throws, so the key is derived from the display name instead.
            sortKey = cursor.getString(cursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY));
        } catch (Exception e) {
            sortKey = TextCodec.encodeOrPlaceholder(displayName);
        }
        if (TextUtil.isEmpty(displayName)) {
            displayName = "";
        }
        // firstName takes the whole display name; lastName is left unchanged.
        firstName = displayName;
        // A sort key that is empty, or that just repeats the display name, is replaced by the
        // TextCodec form of the name, and compareTo then orders on that encoded text.
        if (firstName.equals(sortKey) || TextUtil.isEmpty(sortKey)) {
            sortKey = TextCodec.encodeOrPlaceholder(displayName);
        }

        return true;
    }

    public boolean clearLocal(Context context) {
        // Acts only on local contacts: marks this contact's call-log entries as read and resets
        // groupId to 0. Returns true either way.
        if (local) {
            CallLogDao.markReadByContact(context, this.contactId);
            this.groupId = 0;
        }
        return true;
    }

    public boolean savePhoto(byte[] photoBytes, String photoPath, Context context, int accountId) {
        try {
            // A null byte array or an empty path counts as nothing to save. The bytes are
            // encrypted into photoPath by LocalCrypto using accountId, and any exception is
            // printed and swallowed, so the result is true in every case.
            if (photoBytes == null || TextUtil.isEmpty(photoPath)) {
                return true;
            }
            LocalCrypto crypto = new LocalCrypto();
            crypto.encryptBytesToFile(photoBytes, photoPath, accountId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stores the given list object itself, so later changes to that list are seen by this contact.
     */
    public void setNumbers(List<PhoneNumber2> numbers) {
        this.numbers = numbers;
    }

    /**
     * 头像保存的逻辑：
     * 本地联系人，如果photo表中有值，则更新；没有，则是插入
     * 系统联系人，通过contact_id在raw_contact中查找到对应的raw_contact_id，
     * 已有头像则更新；没有，则是插入
     */
    public void setPhoto(byte[] photoBytes, Context context) {
        if (photoBytes == null || context == null) {
            return;
        }
        if (local) {
            byte[] photo = HiddenContactDao.loadPhoto(contactId, context);
            if (photo == null) {
                HiddenContactDao.insertPhoto(contactId, photoBytes, context);
            } else {
                HiddenContactDao.updatePhoto(contactId, photoBytes, context);
            }
        } else {
            if (!SystemContacts.canReadContacts(context)) {
                return;
            }
            // The current photo row id is fetched first; the update branch below targets that Data
            // row.
            long pId = queryPhotoId(context, contactId);

            long rawId = 0;
            String[] idArr = {contactId + ""};
            String[] rawproject = {RawContacts._ID};
            String selection = RawContacts.CONTACT_ID + " = ? ";
            Cursor cursor = context.getContentResolver().query(
                    RawContacts.CONTENT_URI, rawproject, selection, idArr, null);
            // Only the first raw contact returned is used; with none, rawId stays 0 and no photo
            // is written.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                rawId = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (rawId != 0) {
                String[] photoIdArr = {pId + ""};
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID,
                        rawId);
                values.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(
                        ContactsContract.CommonDataKinds.Photo.PHOTO,
                        photoBytes);
                // pId > 0 means a photo row already exists, so it is updated in place and the
                // photoId field is left unchanged. Otherwise a new Data row is inserted, and its
                // id, the last path segment of the returned URI, is stored in photoId.
                if (pId > 0) {
                    Logger.logDebug("Contacts", "update photoId:"+pId);
                    context.getContentResolver().update(Data.CONTENT_URI, values,
                            Data._ID + " = ? ", photoIdArr);
                } else {
                    Uri uri = context
                            .getContentResolver()
                            .insert(
                                    ContactsContract.Data.CONTENT_URI,
                                    values);
                    photoId = Long.parseLong(uri.getLastPathSegment());
                    Logger.logDebug("Contacts", "new photoId:"+photoId);
                }
            }
        }
    }
}
