package app.contacts;

import static android.provider.ContactsContract.Data.MIMETYPE;
import static android.provider.ContactsContract.Data.RAW_CONTACT_ID;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import app.call.intercept.ContactsWatcher;
import app.telvivex.db.HiddenContactDao;
import app.telvivex.db.HiddenContactDao2;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// One contact. Includes name, numbers, etc.
//
public class ContactDetails extends Contact {
  /**
   * Structured name parts; updateRawContact writes it on every save, and the delete branch there
   * runs only if this is set to null.
   */
  public ContactName name = new ContactName();

  /**
   * Every detail read from the provider, tagged by category: 1 email, 2 IM, 3 address, 4 note, 5
   * event. The read methods only append to this list, so reading twice lists each entry twice.
   */
  public List<PhoneNumber2> items = new ArrayList<PhoneNumber2>();

  /**
   * ContactRow is reused for postal rows: rowId holds the StructuredPostal type and firstName the
   * formatted address. insertRawContact also reads nickName, company, title, note and lastName as
   * country, region, city, street and postcode.
   */
  public List<ContactRow> addresses = new ArrayList<ContactRow>();
  /**
   * Here typeCode is the Email type and number is the address.
   */
  public List<PhoneNumber2> emails = new ArrayList<PhoneNumber2>();
  /**
   * Here typeCode is the Im protocol, not an Im type, and number is the handle. Only protocols
   * accepted by isValidImType are kept or written.
   */
  public List<PhoneNumber2> ims = new ArrayList<PhoneNumber2>();
  /**
   * Here typeCode is the Event type and number is the start date string.
   */
  public List<PhoneNumber2> events = new ArrayList<PhoneNumber2>();
  /**
   * A null or empty note makes updateRawContact delete the note rows of the raw contact.
   */
  public String note;

  private static final long serialVersionUID = 1L;

  /**
   * Local contacts are filled from HiddenContactDao. This always returns true, whatever the DAO
   * finds.
   */
  public final boolean updateContact(Context context) {
    HiddenContactDao.loadDetails(this, context);
    return true;
  }

  /**
   * Writes this object over the system provider rows of the raw contact behind contact id. It
   * returns false when context is null, when SystemContacts.lacksReadContacts returns false, or
   * when no raw contact is found. Exceptions from the writes after the raw contact lookup are not
   * caught here; save() catches them.
   */
  public final boolean updateRawContact(long id, Context context) {
    if (context != null && SystemContacts.lacksReadContacts(context)) {
      ContentValues values = new ContentValues();
      Cursor cursor = null;
      long rawContactsId = 0;
      try {
        // 取得联系人在raw_contact表中的id
        cursor = context.getContentResolver()
            .query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                    ContactsContract.RawContacts._ID
                },
                ContactsContract.RawContacts.CONTACT_ID + " = "
                    + id, null, null);
        // Only the first raw contact of the aggregate is updated; any others are left as they are.
        if (cursor != null && cursor.moveToFirst()) {
          rawContactsId = cursor.getLong(0);
        }
      } catch (Throwable e) {
        Logger.logError("ContactDetails",
            "updateOriDb error message:" + e.getMessage());
        return false;
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      // 0 is the "not found" marker, so nothing below runs without a real raw contact id.
      if (rawContactsId == 0) {
        return false;
      }
      // 准备基本数据
      String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? and "
          + ContactsContract.Data.MIMETYPE + " = ?";
      String[] whereArgs = new String[]{"" + rawContactsId,
          ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
      // The name row is updated when one exists and inserted otherwise, so there is at most one
      // write per save.
      if (name != null) {
        // 更新联系人名字
        values.clear();
        // 先看看数据库中存不存在对应的名字，如果有对应的名字则进行更新，如果没有，则新增！
        Cursor query = context.getContentResolver()
            .query(ContactsContract.Data.CONTENT_URI, null, where,
                whereArgs, null);
        if (query.getCount() == 0) {
          values.put(ContactsContract.Data.RAW_CONTACT_ID,
              rawContactsId);
          values.put(ContactsContract.Data.MIMETYPE,
              ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
          values.put(StructuredName.FAMILY_NAME, name.givenName);
          values.put(StructuredName.GIVEN_NAME, name.familyName);
          values.put(StructuredName.MIDDLE_NAME, name.middleName);
          values.put(StructuredName.PREFIX, name.prefix);
          context.getContentResolver().insert(
              ContactsContract.Data.CONTENT_URI, values);
        } else {
          values.put(StructuredName.FAMILY_NAME, name.givenName);
          values.put(StructuredName.GIVEN_NAME, name.familyName);
          values.put(StructuredName.MIDDLE_NAME, name.middleName);
          values.put(StructuredName.PREFIX, name.prefix);
          values.put(StructuredName.SUFFIX, name.suffix);
          context.getContentResolver().update(
              ContactsContract.Data.CONTENT_URI, values, where,
              whereArgs);
        }
        query.close();
      } else {
        // Name is null. Delete row in db.
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, null);
      }

      // Phone rows are cleared type by type for the types listed below, and then every entry of
      // numbers is inserted again. Phone rows of any type not in this list stay in place and are
      // not replaced.
      String where1;
      // 更新联系人号码
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_MOBILE;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = " + Phone.TYPE_HOME;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = " + Phone.TYPE_WORK;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      //传真电话
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_FAX_WORK;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_FAX_HOME;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_CAR;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_OTHER;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_ASSISTANT;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_CALLBACK;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_COMPANY_MAIN;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      //寻呼机
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = "
          + Phone.TYPE_PAGER;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = " + Phone.TYPE_RADIO;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/phone_v2' and "
          + Phone.TYPE + " = " + Phone.TYPE_CUSTOM;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      // insert number
      if (numbers != null) {
        // Entries are inserted as given, with no type filter and no duplicate check.
        for (PhoneNumber2 it : numbers) {
          values.clear();
          values.put(MIMETYPE, "vnd.android.cursor.item/phone_v2");
          values.put(RAW_CONTACT_ID, rawContactsId);
          values.put(ContactsContract.CommonDataKinds.Phone.TYPE, it.typeCode);
          values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, it.number);
          context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
      }

      // 更新Email
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/email_v2' and "
          + Email.TYPE + " = " + Email.TYPE_MOBILE;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/email_v2' and "
          + Email.TYPE + " = " + Email.TYPE_HOME;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/email_v2' and "
          + Email.TYPE + " = " + Email.TYPE_WORK;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/email_v2' and "
          + Email.TYPE + " = " + Email.TYPE_CUSTOM;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/email_v2' and "
          + Email.TYPE + " = " + Email.TYPE_OTHER;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      // 添加Email
      if (emails != null) {
        for (PhoneNumber2 it : emails) {
          values.clear();
          values.put(MIMETYPE, "vnd.android.cursor.item/email_v2");
          values.put(RAW_CONTACT_ID, rawContactsId);
          values.put(ContactsContract.CommonDataKinds.Email.TYPE, it.typeCode);
          values.put(ContactsContract.CommonDataKinds.Email.DATA, it.number);
          context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
      }
      // 更新addresses
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/postal-address_v2' and "
          + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = "
          + StructuredPostal.TYPE_HOME;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/postal-address_v2' and "
          + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = "
          + StructuredPostal.TYPE_WORK;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/postal-address_v2' and "
          + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = "
          + StructuredPostal.TYPE_OTHER;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      if (addresses != null) {
        for (ContactRow it : addresses) {
          values.clear();
          values.put(MIMETYPE, "vnd.android.cursor.item/postal-address_v2");
          values.put(RAW_CONTACT_ID, rawContactsId);
          // Only type and formatted address are written here; the split fields that
          // insertRawContact sets are not touched on update.
          values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, it.rowId);
          values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, it.firstName);
          context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
      }
      // 更新IMS
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_QQ;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_MSN;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_SKYPE;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_GOOGLE_TALK;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_JABBER;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_AIM;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_CUSTOM;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_ICQ;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_NETMEETING;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and " + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/im' and "
          + Im.PROTOCOL + " = " + Im.PROTOCOL_YAHOO;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      if (ims != null) {
        for (PhoneNumber2 it : ims) {
          // Unknown protocols are skipped, so they are never written to the provider.
          if (!isValidImType(it.typeCode)) {
            continue;
          }
          values.clear();
          values.put(MIMETYPE, "vnd.android.cursor.item/im");
          values.put(RAW_CONTACT_ID, rawContactsId);
          values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, it.typeCode);
          values.put(ContactsContract.CommonDataKinds.Im.DATA, it.number);
          context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
      }

      // 更新事件
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/contact_event' and "
          + CommonDataKinds.Event.TYPE + " = " + Event.TYPE_BIRTHDAY;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);

      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/contact_event' and "
          + CommonDataKinds.Event.TYPE + " = "
          + Event.TYPE_ANNIVERSARY;
      context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      if (events != null) {
        for (PhoneNumber2 it : events) {
          values.clear();
          values.put(MIMETYPE, "vnd.android.cursor.item/contact_event");
          values.put(RAW_CONTACT_ID, rawContactsId);
          values.put(Event.TYPE, it.typeCode);
          values.put(Event.START_DATE, it.number);
          context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
      }

      // 更新备注
      where1 = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsId
          + " and "
          + ContactsContract.Data.MIMETYPE
          + " = 'vnd.android.cursor.item/note'";
      // A null or empty note removes all note rows. Any other note updates every matching note
      // row, or inserts one when there is none.
      if (note == null || "".equals(note)) {
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where1, null);
      } else {
        values.clear();
        values.put(MIMETYPE, "vnd.android.cursor.item/note");
        values.put(RAW_CONTACT_ID, rawContactsId);
        values.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
        Cursor query = context.getContentResolver()
            .query(ContactsContract.Data.CONTENT_URI, null, where1,
                null, null);
        if (query.getCount() == 0) {// 新增
          context.getContentResolver()
              .insert(ContactsContract.Data.CONTENT_URI, values);
        } else {// 更新
          context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where1, null);
        }
        query.close();
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Returns false only when updateRawContact throws; a false result from it still gives true here.
   */
  public boolean save(Context context) {
    // Local contacts never touch the system provider. The stored entry is deleted first and then
    // saved again from this object.
    if (local) {
      HiddenContactDao.deleteContact(contactId, context);
      HiddenContactDao2.updateContact(firstName, "", lastName, nickName, this, context);
      HiddenContactDao.saveContact(contactId, this, context);
    } else {
      try {
        updateRawContact(contactId, context); // Update original db
      } catch (Throwable e) {
        Logger.logError("ContactDetails", "updateOriDb error message:" + e.getMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Creates a new raw contact with all the details in one batch and returns the aggregate contact
   * id it got, or 0 on any failure. On success contactId holds that id and local is false.
   */
  public final long insertRawContact(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return 0;
    }
    // The raw contact insert is the first operation, index 0. Every data row below back-references
    // that index for its RAW_CONTACT_ID, so it must stay first.
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    // 创建一个空的ContentProviderOperation集合
    int rawContactInsertIndex = operations.size();
    // 用来插入一个新联系人
    ContentProviderOperation.Builder builder = ContentProviderOperation
        .newInsert(ContactsContract.RawContacts.CONTENT_URI);
    // With both account columns null, the raw contact belongs to no account.
    operations.add(builder
        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
        .build());

    // 插入联系人姓名
    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
    // displayName goes into the family name column as one string; the other name parts are not
    // written on insert.
    operations.add(builder
        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
        .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, displayName)
        .build());

    // 插入一条号码
    int phoneCount = 0;
    // phoneCount is set inside the condition, so the loop runs only for a non-empty list.
    if (numbers != null && (phoneCount = numbers.size()) > 0) {
      for (int i = 0; i < phoneCount; i++) {
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        operations.add(builder
            .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            .withValue(Phone.NUMBER, numbers.get(i).number)
            .withValue(Phone.TYPE, numbers.get(i).typeCode)
            .build());
      }
    }
    // 添加邮箱
    int addCount = 0;
    if (emails != null && (addCount = emails.size()) > 0) {
      for (int i = 0; i < addCount; i++) {
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        operations.add(builder
            .withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
            .withValue(Email.DATA, emails.get(i).number)
            .withValue(Email.TYPE, emails.get(i).typeCode).build());
      }
    }
    // 添加IM
    if (ims != null && ims.size() > 0) {
      addCount = ims.size();
      if (addCount > 0) {
        for (int i = 0; i < addCount; i++) {
          // Same protocol filter as on update and read, so an unknown protocol never reaches the
          // provider.
          if (!isValidImType(ims.get(i).typeCode)) {
            continue;
          }
          builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
          operations.add(builder
              .withValueBackReference(Im.RAW_CONTACT_ID, rawContactInsertIndex)
              .withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
              .withValue(Im.PROTOCOL, ims.get(i).typeCode)
              .withValue(Im.DATA, ims.get(i).number).build());
        }
      }
    }
    // 添加地址
    if (addresses != null) {
      for (ContactRow it : addresses) {
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // ContactRow fields map to postal columns as described on the addresses field.
        operations.add(builder
            .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
            .withValue(Im.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
            .withValue(StructuredPostal.TYPE, it.rowId)
            .withValue(StructuredPostal.FORMATTED_ADDRESS, it.firstName)
            .withValue(StructuredPostal.COUNTRY, it.nickName)
            .withValue(StructuredPostal.REGION, it.company)
            .withValue(StructuredPostal.CITY, it.title)
            .withValue(StructuredPostal.STREET, it.note)
            .withValue(StructuredPostal.POSTCODE, it.lastName).build());
      }
    }
    //添加备注信息
    if (note != null) {
      builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
      operations.add(builder.withValueBackReference(
          ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(ContactsContract.CommonDataKinds.Note.MIMETYPE,
              ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
          .build());
    }
    // 事件
    if (events != null && events.size() > 0) {
      int eventCount = 0;
      if ((eventCount = events.size()) > 0) {
        for (int i = 0; i < eventCount; i++) {
          builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
          operations.add(builder
              .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
              .withValue(Im.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
              .withValue(Event.TYPE, events.get(i).typeCode)
              .withValue(Event.START_DATE, events.get(i).number).build());
        }
      }
    }
    // Reset before the batch, so every early return below leaves contactId at 0 and the object
    // marked as not local.
    contactId = 0;
    local = false;
    Cursor cursor = null;
    try {
      // 执行批量修改操作
      ContentProviderResult[] result = context.getContentResolver()
          .applyBatch(ContactsContract.AUTHORITY, operations);
      // result[0] belongs to the raw contact insert at index 0. Its uri ends in the raw contact
      // _id, which is then mapped to the aggregate CONTACT_ID.
      if (result[0] != null) {
        long rowid = ContentUris.parseId(result[0].uri);
        cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
            new String[]{
                ContactsContract.RawContacts.CONTACT_ID
            },
            ContactsContract.RawContacts._ID + " = " + rowid, null,
            null);
        // Only the first row is used. With no row, contactId stays 0 and 0 is returned.
        while (cursor != null && cursor.moveToNext()) {
          contactId = cursor.getLong(0);
          break;
        }
      } else {
        contactId = 0;
        return 0;
      }
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "writeOriDb error message:" + e.getMessage());
      return 0;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return contactId;
  }

  public long insertContact(Context context) {
    // The counter is set before the insert and stays set even when the insert returns 0.
    ContactsWatcher.instanceCount = 1;
    return insertRawContact(context);
  }

  /**
   * Reads postal addresses of contactId into addresses and items. It returns false on a missing
   * context, when SystemContacts.lacksReadContacts returns false, or on any error.
   */
  public boolean readAddresses(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return false;
    }
    Cursor query = null;
    String adressid = CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND "
        + CommonDataKinds.StructuredPostal.MIMETYPE + " = ?";

    String[] addids = new String[]{contactId + "",
        CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

    try {
      query = context.getContentResolver().query(
          CommonDataKinds.StructuredPostal.CONTENT_URI,
          new String[]{
              CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
              CommonDataKinds.StructuredPostal.TYPE},
          adressid, addids, null);
      if (query != null && query.moveToFirst()) {
        // The list is replaced only when at least one row exists; with no rows the previous list
        // is kept.
        addresses = new LinkedList<ContactRow>();
        do {
          PhoneNumber2 item = new PhoneNumber2();
          item.category = 3;
          // A null or non-numeric type throws here. The error is caught below and the method
          // returns false, keeping the rows already added.
          item.typeCode = Integer.parseInt(query.getString(query
              .getColumnIndex(CommonDataKinds.StructuredPostal.TYPE)));
          item.number = query.getString(query
              .getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
          items.add(item);
          ContactRow cr = new ContactRow();
          cr.rowId = item.typeCode;
          cr.firstName = item.number;
          addresses.add(cr);
        } while (query.moveToNext());
      }
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "getAdress error message:" + e.getMessage());
      return false;
    } finally {
      if (query != null && !query.isClosed()) {
        query.close();
      }
    }
    return true;
  }

  public boolean readEmails(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return false;
    }
    Cursor query = null;
    try {
      query = context.getContentResolver().query(
          CommonDataKinds.Email.CONTENT_URI, new String[]{
          CommonDataKinds.Email.TYPE, CommonDataKinds.Email.DATA},
          CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
      if (query != null && query.moveToFirst()) {
        // The list is replaced only when a row exists, even if every row is then skipped, so an
        // all-skipped read leaves emails empty.
        emails = new LinkedList<PhoneNumber2>();
        do {
          String typeStr = query.getString(query.getColumnIndex(CommonDataKinds.Email.TYPE));
          String value = query.getString(query.getColumnIndex(CommonDataKinds.Email.DATA));
          // In this do-while, continue still reaches moveToNext, so only the current row is
          // skipped.
          if (TextUtil.isEmpty(typeStr) || TextUtil.isEmpty(value)) {
            continue;
          }
          PhoneNumber2 item = new PhoneNumber2();
          item.category = 1;
          item.typeCode = Integer.parseInt(typeStr);
          item.number = value;
          items.add(item);
          emails.add(item);
        } while (query.moveToNext());
      }
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "getEmails error message:" + e.getMessage());
      return false;
    } finally {
      if (query != null && !query.isClosed()) {
        query.close();
      }
    }
    return true;
  }

  public boolean readEvents(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return false;
    }
    String eventWhere1 = ContactsContract.Data.CONTACT_ID
        + " = ? AND "
        + ContactsContract.CommonDataKinds.Event.MIMETYPE
        + " = ?";
    String[] eventWhereParams = new String[]{contactId + "",
        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
    Cursor query = null;
    try {
      query = context.getContentResolver().query(
          ContactsContract.Data.CONTENT_URI,
          new String[]{Event.START_DATE, Event.TYPE}, eventWhere1, eventWhereParams, null);
      if (query != null && query.moveToFirst()) {
        // The list is replaced only when at least one row exists.
        events = new LinkedList<PhoneNumber2>();
        do {
          PhoneNumber2 item = new PhoneNumber2();
          item.category = 5;
          // A null type throws NumberFormatException. The read stops with false and keeps the
          // events added so far.
          item.typeCode = Integer.parseInt(query.getString(query
              .getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)));
          item.number = query.getString(query
              .getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
          items.add(item);
          events.add(item);
        } while (query.moveToNext());
      }
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "getEvent error message:" + e.getMessage());
      return false;
    } finally {
      if (query != null && !query.isClosed()) {
        query.close();
      }
    }
    return true;
  }

  public boolean readIms(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return false;
    }
    String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
        + CommonDataKinds.Im.MIMETYPE + " = ?";
    String[] imWherreParams = new String[]{contactId + "",
        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
    Cursor query = null;
    try {
      query = context.getContentResolver()
          .query(ContactsContract.Data.CONTENT_URI, new String[]{CommonDataKinds.Im.PROTOCOL,
              CommonDataKinds.Im.DATA}, imWhere, imWherreParams, null);
      if (query != null && query.moveToFirst()) {
        // The list is replaced only when a row exists, even if every row is then skipped.
        ims = new LinkedList<PhoneNumber2>();
        do {
          PhoneNumber2 item = new PhoneNumber2();
          item.category = 2;
          String typeStr = query.getString(query
              .getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
          // A row with no protocol, or with one isValidImType rejects, is skipped; continue still
          // advances through moveToNext.
          if (TextUtil.isEmpty(typeStr)) {
            continue;
          }
          item.typeCode = Integer.parseInt(typeStr);
          if (!isValidImType(item.typeCode)) {
            continue;
          }
          item.number = query.getString(query
              .getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
          items.add(item);
          ims.add(item);
        } while (query.moveToNext());
      }
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "getIms error message:" + e.getMessage());
      return false;
    } finally {
      if (query != null && !query.isClosed()) {
        query.close();
      }
    }
    return true;
  }

  /**
   * The one list of accepted IM protocols, used on read, insert and update. It must match the
   * protocols updateRawContact clears.
   */
  public static boolean isValidImType(int typeCode) {
    switch (typeCode) {
      case Im.PROTOCOL_GOOGLE_TALK:
        return true;
      case Im.PROTOCOL_AIM:
        return true;
      case Im.PROTOCOL_MSN:
        return true;
      case Im.PROTOCOL_YAHOO:
        return true;
      case Im.PROTOCOL_SKYPE:
        return true;
      case Im.PROTOCOL_QQ:
        return true;
      case Im.PROTOCOL_ICQ:
        return true;
      case Im.PROTOCOL_JABBER:
        return true;
      case Im.PROTOCOL_NETMEETING:
        return true;
      case Im.PROTOCOL_CUSTOM:
        return true;
      default:
        return false;
    }
  }

  public boolean readNotes(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return false;
    }
    String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "
        + ContactsContract.Data.MIMETYPE + " = ?";
    String[] noteWhereParams = new String[]{contactId + "",
        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
    Cursor noteCur = null;
    try {
      noteCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
          new String[]{ContactsContract.CommonDataKinds.Note.NOTE},
          noteWhere, noteWhereParams, null);
      if (noteCur != null) {
        // Only the first note row is read; the break makes this loop run at most once.
        while (noteCur.moveToFirst()) {
          PhoneNumber2 item = new PhoneNumber2();
          item.category = 4;
          item.number = noteCur.getString(noteCur
              .getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
          items.add(item);
          note = noteCur.getString(noteCur
              .getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
          break;
        }
        noteCur.close();
      }
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "getNotes error message:" + e.getMessage());
      return false;
    } finally {
      if (noteCur != null && !noteCur.isClosed()) {
        noteCur.close();
      }
    }
    return true;
  }

  /**
   * contactId and local are set before anything else, so they change even when loading fails.
   */
  public final boolean load(long id, boolean isLocal, Context context) {
    if (context == null) {
      return false;
    }
    contactId = id;
    local = isLocal;
    if (isLocal) {
      // Local contacts come from the session contact list, not from the system provider.
      Contact item = UserSession.getOrCreate(context).getContacts().getById(id);
      if (item == null) {
        Logger.logError("ContactDetails", "contacts == null");
        return false;
      }
      displayName = item.displayName;
      nickName = item.nickName;
      lastName = item.lastName;
      firstName = item.firstName;
      createTime = item.createTime;
      photoId = item.photoId;
      accountId = item.accountId;
      // The number list is shared with the session contact, not copied.
      numbers = item.numbers;
      modifyTime = item.modifyTime;
      // Loads the remaining local details from HiddenContactDao.
      return (updateContact(context));
    } else {
      return (readFromDb(context));
    }
  }

  public boolean readFromDb(Context context) {
    if (context == null || !SystemContacts.lacksReadContacts(context)) {
      return false;
    }
    Cursor cona = null;
    try {
      cona = context.getContentResolver().query(
          ContactsContract.Contacts.CONTENT_URI, null,
          "_id = " + contactId, null,
          null);
      // When the id is not found in the contacts table, it is looked up again in
      // SystemContacts.phoneUri.
      if (cona == null || !cona.moveToFirst()) {
        cona = context.getContentResolver().query(SystemContacts.phoneUri, null,
            "_id = " + contactId, null, null);
      }
      // When neither query finds a row, this returns true and leaves all fields unchanged.
      if (cona != null && cona.moveToFirst()) {
        super.readFromCursor(cona);
        cona.close();
        super.collectNumbers(context, items);
      } else {
        // Nothing found: nothing more to read
        return true;
      }
      // Each read logs its own errors and returns false. The results are ignored here, so a
      // failure in one kind of detail does not stop the others.
      readEmails(context);
      readIms(context);
      readNotes(context);
      readAddresses(context);
      readEvents(context);
      return true;
    } catch (Throwable e) {
      Logger.logError("ContactsDetails", "readFromDb error message:" + e.getMessage());
      return false;
    } finally {
      if (cona != null && !cona.isClosed()) {
        cona.close();
      }
    }
  }

  public ContactDetails() {
  }

  /**
   * The result of load is dropped. A failed load leaves only contactId and local set.
   */
  public ContactDetails(long _id, boolean _local, Context context) {
    load(_id, _local, context);
  }

  /**
   * categoryId picks which list receives list: 0 numbers, 1 emails, 2 ims. Any other value leaves
   * every list at its default, and list is shared, not copied.
   */
  public ContactDetails(Contact contact, List<PhoneNumber2> list, int categoryId) {
    this.contactId = contact.contactId;
    this.local = contact.local;
    displayName = contact.displayName;
    photoId = contact.photoId;
    accountId = contact.accountId;
    sortKey = contact.sortKey;
    switch (categoryId) {
      case 0:
        this.numbers = list;
        break;
      case 1:
        this.emails = list;
        break;
      case 2:
        this.ims = list;
        break;
    }
  }

  /**
   * With a null src or context the object stays empty. In hideMode only the basic fields are
   * copied, and the rest comes from HiddenContactDao. Otherwise the contact is loaded through
   * load.
   */
  public ContactDetails(Contact src, Context context, boolean hideMode) {
    if (src != null && context != null) {
      if (hideMode) {
        this.contactId = src.contactId;
        this.local = src.local;
        displayName = src.displayName;
        photoId = src.photoId;
        accountId = src.accountId;
        HiddenContactDao.loadContact(src.contactId, this, context);
      } else {
        load(src.contactId, src.local, context);
      }
    }
  }
}
