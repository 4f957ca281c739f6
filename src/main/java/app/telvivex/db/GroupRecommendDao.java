/*
 * Static helpers that read and write the grouprecommend SQLite table, where each row links a group
 * and its owner to a recommender, a recommended user and that user's profile fields (gender,
 * photo, name, city, state, country). Every method gets the writable database through
 * DatabaseHelper, runs one query, insert, update or delete, and hands the database and any cursor
 * to DatabaseHelper.closeCursor in a finally block. Rows can be selected by row id, group id,
 * recommender, recommended user or authority id. Reads map each row's columns onto a GroupRequest,
 * and insert and update map its fields back into the same columns. The data1 column carries a read
 * flag: insert seeds it, countByGroup counts unread rows, and markReadByGroup marks a group's rows
 * as read.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.msg.GroupRequest;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;

/**
 * All members are static and the class keeps no state of its own; each call gets the database
 * through DatabaseHelper again, so calls need no set-up or order among themselves.
 */
public class GroupRecommendDao {
    /**
     * Row key used by getById and update; insert never writes it, and no method reads back the id
     * of a new row.
     */
    public static final String COLUMN_ID        = "id";

    public static final String COLUMN_GROUPID   = "groupid";

    public static final String COLUMN_GROUPOWNERID = "groupownerId";

    public static final String COLUMN_RECOMMENDERID = "recommenderId";

    public static final String COLUMN_RECOMMENDERPUBLICID = "recommenderpublicId";

    public static final String COLUMN_RECOMMENDEDID = "recommendedid";

    public static final String COLUMN_RECOMMENDEDPUBLICID = "recommendedpublicid";

    /**
     * Read and written as a String on every path, so its format is whatever the caller put into
     * GroupRequest.recommendTime.
     */
    public static final String COLUMN_RECOMMEND_TIME = "recommendTime";

    /**
     * Filter key for getRecommendedIdsByAuthority and getRecommendedPublicId.
     */
    public static final String COLUMN_AUTHORITYID = "authorityId";

    public static final String COLUMN_STATUS = "status";

    public static final String COLUMN_GENDER = "gender";

    public static final String COLUMN_HEADPHOTO = "headPhoto";

    public static final String COLUMN_NAME  = "name";

    public static final String COLUMN_ADDRESS_CITY = "address_city";

    public static final String COLUMN_ADDRESS_STATE = "address_state";

    public static final String COLUMN_ADDRESS_COUNTRY = "address_country";

    /**
     * Holds the read flag: insert fills it from readState, countByGroup filters on UNREAD, and
     * markReadByGroup sets READ; update leaves it alone.
     */
    public static final String COLUMN_DATA1     = "data1";

    public static final String TABLE_NAME       = "grouprecommend";

    /**
     * Value in data1 for a row not yet read; countByGroup counts only rows holding it.
     */
    public static final int    UNREAD           = 0;//未读

    /**
     * Value markReadByGroup writes into data1 for every row of a group.
     */
    public static final int    READ             = 1;//已读

    /**
     *根据ID查询数据
     * @param id
     * @param context
     * @return
     */
    public static GroupRequest getById(int id, Context context) {
        // Stays null unless a first row is mapped, so no match and a null cursor both give null.
        GroupRequest data = null;
        SQLiteDatabase database = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        Cursor c = null;
        try {
            // A null projection fetches every column, which the mapping below needs.
            c = database.query(TABLE_NAME, null, COLUMN_ID + " = ? ", new String[] { id + "" }, null,
                    null, null);
            if (c != null) {
                // Returning here still runs the finally block, so the cursor is released on the
                // empty path too.
                if (c.getCount() == 0) {
                    return null;
                }
                // Indexes are looked up by name once, so the mapping does not depend on column
                // order; a missing column gives -1 and its getter throws, which ends in the catch
                // below.
                int columnIndexID = c.getColumnIndex(COLUMN_ID);
                int columnIndexGroupid = c.getColumnIndex(COLUMN_GROUPID);
                int columnIndexRecommendedid = c.getColumnIndex(COLUMN_RECOMMENDEDID);
                int columnIndexRecommendedpublicid = c.getColumnIndex(COLUMN_RECOMMENDEDPUBLICID);
                int columnIndexGroupownerId = c.getColumnIndex(COLUMN_GROUPOWNERID);
                int columnIndexRecommenderId = c.getColumnIndex(COLUMN_RECOMMENDERID);
                int columnIndexRecommenderpublicId = c.getColumnIndex(COLUMN_RECOMMENDERPUBLICID);
                int columnIndexRecommendTime = c.getColumnIndex(COLUMN_RECOMMEND_TIME);
                int columnIndexAuthorityId = c.getColumnIndex(COLUMN_AUTHORITYID);
                int columnIndexStatus = c.getColumnIndex(COLUMN_STATUS);
                int columnIndexGender = c.getColumnIndex(COLUMN_GENDER);
                int columnIndexHeadPhoto = c.getColumnIndex(COLUMN_HEADPHOTO);
                int columnIndexName = c.getColumnIndex(COLUMN_NAME);
                int columnIndexLocationCity = c.getColumnIndex(COLUMN_ADDRESS_CITY);
                int columnIndexLocationState = c.getColumnIndex(COLUMN_ADDRESS_STATE);
                int columnIndexLocationCountry = c.getColumnIndex(COLUMN_ADDRESS_COUNTRY);
                // Only the first row is mapped, even if more than one row matches.
                if (c.moveToFirst()) {
                    data = new GroupRequest();
                    data.id = c.getInt(columnIndexID);
                    data.groupId = c.getLong(columnIndexGroupid);
                    data.recommendedId = c.getLong(columnIndexRecommendedid);
                    data.recommendedPublicId = c.getLong(columnIndexRecommendedpublicid);
                    data.groupOwnerId = c.getLong(columnIndexGroupownerId);
                    data.recommenderId = c.getLong(columnIndexRecommenderId);
                    data.recommenderPublicId = c.getLong(columnIndexRecommenderpublicId);
                    data.recommendTime = c.getString(columnIndexRecommendTime);
                    data.authorityId = c.getInt(columnIndexAuthorityId);
                    data.status = c.getInt(columnIndexStatus);
                    data.gender = c.getInt(columnIndexGender);
                    data.headPhoto = c.getString(columnIndexHeadPhoto);
                    data.name = c.getString(columnIndexName);
                    data.addressCity = c.getString(columnIndexLocationCity);
                    data.addressState = c.getString(columnIndexLocationState);
                    data.addressCountry = c.getString(columnIndexLocationCountry);
                }
            }
        } catch (Exception e) {
            // Errors are printed, not rethrown; if a getter throws after data was created, the
            // partly filled GroupRequest is returned.
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, c);
        }
        return data;
    }
    
    /**
    * 根据群组ID、被推荐用户ID删除数据
    * @param groupid
    * @param recommendedid
    * @param context
    * @return
    */
    public static boolean deleteByGroupAndRecommended(long groupid, long recommendedid, Context context) {
        // A null context returns false before touching the database; any other call returns true,
        // even when no row matched or the delete threw, so the result does not tell whether
        // anything was removed.
        if (null == context) {
            return false;
        }

        // The returned helper is ignored and the next line reads the static
        // DatabaseHelper.instance field, so this call stays ahead of that read.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer whereClause = new StringBuffer();
        // Both ids are bound as arguments, giving "groupid = ? and recommendedid = ?"; for group 7
        // and user 42 only their shared rows go, while group 7's other recommendations and user
        // 42's rows in other groups stay.
        whereClause.append(COLUMN_GROUPID).append(" = ? and ").append(COLUMN_RECOMMENDEDID).append(" = ?");
        try {
            database.delete(TABLE_NAME, whereClause.toString(),
                    new String[] { groupid + "", recommendedid + "" });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A delete leaves no cursor, so null is passed alongside the database.
            DatabaseHelper.closeCursor(database, null);
        }

        return true;
    }
    
    /**
     * 根据群组ID、推荐用户ID删除数据
     * @param groupid
     * @param recommender
     * @param context
     * @return
     */
     public static boolean deleteByGroupAndRecommender(long groupid, long recommender, Context context) {
         if (null == context) {
             return false;
         }

         DatabaseHelper.getInstanceForContext(context);
         SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
         StringBuffer whereClause = new StringBuffer();
         // Same shape as deleteByGroupAndRecommended but matches the recommender column, removing
         // every recommendation that one user made in the group.
         whereClause.append(COLUMN_GROUPID).append(" = ? and ").append(COLUMN_RECOMMENDERID).append(" = ?");
         try {
             database.delete(TABLE_NAME, whereClause.toString(),
                     new String[] { groupid + "", recommender + "" });
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             DatabaseHelper.closeCursor(database, null);
         }

         return true;
     }
     
     /**
      * 根据群组ID删除数据
      * @param groupid
      * @param context
      * @return
      */
      public static boolean deleteByGroup(long groupid, Context context) {
          if (null == context) {
              return false;
          }

          DatabaseHelper.getInstanceForContext(context);
          SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
          StringBuffer selection = new StringBuffer();
          // Matches on group id alone, so every row of the group goes, whatever its recommender,
          // recommended user or read flag.
          selection.append(COLUMN_GROUPID).append("  = ? ");
          try {
              database.delete(TABLE_NAME, selection.toString(), new String[] { String.valueOf(groupid) });
          } catch (Exception e) {
              e.printStackTrace();
          } finally {
              DatabaseHelper.closeCursor(database, null);
          }

          return true;
      }

      /**
       * Get recommendedIds by authority
       * @param authority Authority Id
       * @param context
       * @return
       */
      public static ArrayList<Long> getRecommendedIdsByAuthority(int authority, Context context) {
          // A null context gives null, while no matches or a failed query give an empty list, so
          // callers see two different empty results.
          if (null == context) {
              return null;
          }

          ArrayList<Long> result = new ArrayList<Long>();

          
          DatabaseHelper.getInstanceForContext(context);
          SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
          Cursor c = null;
          StringBuffer selection = new StringBuffer();
          selection.append(COLUMN_AUTHORITYID).append("  = ?");
          try {
              // Only the recommended-id column is fetched; rows are not de-duplicated, so a user
              // recommended into two groups under the same authority appears twice.
              c = database.query(TABLE_NAME, new String[] { COLUMN_RECOMMENDEDID }, selection.toString(),
                      new String[] { String.valueOf(authority) }, null, null, null);
              if (c != null) {
                  int recommendedid = c.getColumnIndex(COLUMN_RECOMMENDEDID);
                  // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                  // loop runs zero times.
                  c.moveToFirst();
                  while (!c.isAfterLast()) {
                     
                      result.add(c.getLong(recommendedid));

                      c.moveToNext();
                  }
              }

          } catch (Exception e) {
              // If a read fails mid-loop, the ids gathered so far are still returned.
              e.printStackTrace();
          } finally {
              DatabaseHelper.closeCursor(database, c);
          }
          return result;
      }

     /**
     * 根据群组ID、被推荐用户ID获取数据
     * @param groupid
     * @param recommendedid
     * @param context
     * @return
     */
     public static GroupRequest getByGroupAndRecommended(long groupid, long recommendedid, Context context) {
         // Null covers no match, a null cursor and an error before mapping alike.
         GroupRequest data = null;
         SQLiteDatabase database = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
         Cursor c = null;
         try {
             // Same column mapping as getById but keyed on the group and recommended-user pair; if
             // several rows share that pair only the first is returned.
             c = database.query(TABLE_NAME, null, COLUMN_GROUPID + " = ? and " + COLUMN_RECOMMENDEDID + " = ?", new String[] { groupid + "", recommendedid + "" }, null,
                     null, null);
             if (c != null) {
                 if (c.getCount() == 0) {
                     return null;
                 }
                 int columnIndexID = c.getColumnIndex(COLUMN_ID);
                 int columnIndexGroupid = c.getColumnIndex(COLUMN_GROUPID);
                 int columnIndexRecommendedid = c.getColumnIndex(COLUMN_RECOMMENDEDID);
                 int columnIndexRecommendedpublicid = c.getColumnIndex(COLUMN_RECOMMENDEDPUBLICID);
                 int columnIndexGroupownerId = c.getColumnIndex(COLUMN_GROUPOWNERID);
                 int columnIndexRecommenderId = c.getColumnIndex(COLUMN_RECOMMENDERID);
                 int columnIndexRecommenderpublicId = c.getColumnIndex(COLUMN_RECOMMENDERPUBLICID);
                 int columnIndexRecommendTime = c.getColumnIndex(COLUMN_RECOMMEND_TIME);
                 int columnIndexAuthorityId = c.getColumnIndex(COLUMN_AUTHORITYID);
                 int columnIndexStatus = c.getColumnIndex(COLUMN_STATUS);
                 int columnIndexGender = c.getColumnIndex(COLUMN_GENDER);
                 int columnIndexHeadPhoto = c.getColumnIndex(COLUMN_HEADPHOTO);
                 int columnIndexName = c.getColumnIndex(COLUMN_NAME);
                 int columnIndexLocationCity = c.getColumnIndex(COLUMN_ADDRESS_CITY);
                 int columnIndexLocationState = c.getColumnIndex(COLUMN_ADDRESS_STATE);
                 int columnIndexLocationCountry = c.getColumnIndex(COLUMN_ADDRESS_COUNTRY);
                 if (c.moveToFirst()) {
                     data = new GroupRequest();
                     data.id = c.getInt(columnIndexID);
                     data.groupId = c.getLong(columnIndexGroupid);
                     data.recommendedId = c.getLong(columnIndexRecommendedid);
                     data.recommendedPublicId = c.getLong(columnIndexRecommendedpublicid);
                     data.groupOwnerId = c.getLong(columnIndexGroupownerId);
                     data.recommenderId = c.getLong(columnIndexRecommenderId);
                     data.recommenderPublicId = c.getLong(columnIndexRecommenderpublicId);
                     data.recommendTime = c.getString(columnIndexRecommendTime);
                     data.authorityId = c.getInt(columnIndexAuthorityId);
                     data.status = c.getInt(columnIndexStatus);
                     data.gender = c.getInt(columnIndexGender);
                     data.headPhoto = c.getString(columnIndexHeadPhoto);
                     data.name = c.getString(columnIndexName);
                     data.addressCity = c.getString(columnIndexLocationCity);
                     data.addressState = c.getString(columnIndexLocationState);
                     data.addressCountry = c.getString(columnIndexLocationCountry);
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             DatabaseHelper.closeCursor(database, c);
         }
         return data;
     }

    /**
     *<br>
     * 根据权限ID、被推荐用户ID获取被推荐用户PublicId
     * @param recommendedId
     * @param authorityId
     * @param context
     * @return
     */
    public static long getRecommendedPublicId(long recommendedId, int authorityId, Context context) {
        SQLiteDatabase database = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        Cursor c = null;
        try {
            // "limit 1" is appended to the selection after both placeholders, so only the first
            // matching row is read, and only its recommended public id column is used.
            c = database.query(TABLE_NAME, null, COLUMN_AUTHORITYID + " = ? and " + COLUMN_RECOMMENDEDID + " = ? limit 1", new String[] { authorityId + "",
                    recommendedId + "" }, null, null, null);
            // Zero is the result for a null cursor, no match and, through the fall-through at the
            // end, any exception, so a stored 0 and a missing row look the same to callers.
            if (c == null) {
                return 0;
            } else if (c.getCount() == 0) {
                return 0;
            } else if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(COLUMN_RECOMMENDEDPUBLICID);
                return c.getLong(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, c);
        }
        return 0;
    }

	/**
     * 根据群组ID获取未读推荐总数
     * @param groupId 群ID
     * @param context
     * @return
     */
    public static int countByGroup(long groupId, Context context) {
        int count = 0;
        if (context == null) {
            return count;
        }

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer selection = new StringBuffer();
        // Counts only the group's rows whose data1 flag equals UNREAD; a group with three rows
        // flagged 0, 0 and 1 gives 2.
        selection.append(COLUMN_GROUPID).append("  = ? and ").append(COLUMN_DATA1).append(" = ? ");
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, null, selection.toString(), new String[] { String.valueOf(groupId), UNREAD + "" }, null, null,
                    null);
            // moveToNext from the start position succeeds only when a row exists, so an empty
            // result leaves count at 0; otherwise getCount gives the number of all matching rows,
            // not just the first.
            if (c != null && c.moveToNext()) {
                count = c.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, c);
        }

        return count;

    }

    /**
     * 
     * 根据group获取Group Request
     * 
     * @param group
     *            the group
     * @param context
     *            the context
     * @return The GroupRequest
     */
    public static ArrayList<GroupRequest> getByGroup(long group, Context context) {
        // A null context gives null; otherwise the list is never null and is empty when the group
        // has no rows or the query fails.
        if (context == null) {
            return null;
        }

        ArrayList<GroupRequest> result = new ArrayList<GroupRequest>();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer selection = new StringBuffer();
        selection.append(COLUMN_GROUPID).append("  = ?");

        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, null, selection.toString(), new String[] { String.valueOf(group) }, null, null, null);
            if (c != null) {
                int columnIndexID = c.getColumnIndex(COLUMN_ID);
                int columnIndexGroupid = c.getColumnIndex(COLUMN_GROUPID);
                int columnIndexRecommendedid = c.getColumnIndex(COLUMN_RECOMMENDEDID);
                int columnIndexRecommendedpublicid = c.getColumnIndex(COLUMN_RECOMMENDEDPUBLICID);
                int columnIndexGroupownerId = c.getColumnIndex(COLUMN_GROUPOWNERID);
                int columnIndexRecommenderId = c.getColumnIndex(COLUMN_RECOMMENDERID);
                int columnIndexRecommenderpublicId = c.getColumnIndex(COLUMN_RECOMMENDERPUBLICID);
                int columnIndexRecommendTime = c.getColumnIndex(COLUMN_RECOMMEND_TIME);
                int columnIndexAuthorityId = c.getColumnIndex(COLUMN_AUTHORITYID);
                int columnIndexStatus = c.getColumnIndex(COLUMN_STATUS);
                int columnIndexGender = c.getColumnIndex(COLUMN_GENDER);
                int columnIndexHeadPhoto = c.getColumnIndex(COLUMN_HEADPHOTO);
                int columnIndexName = c.getColumnIndex(COLUMN_NAME);
                int columnIndexLocationCity = c.getColumnIndex(COLUMN_ADDRESS_CITY);
                int columnIndexLocationState = c.getColumnIndex(COLUMN_ADDRESS_STATE);
                int columnIndexLocationCountry = c.getColumnIndex(COLUMN_ADDRESS_COUNTRY);

                // The result of moveToFirst is ignored; on an empty cursor isAfterLast is true at
                // once, so the loop body never runs.
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    // A new GroupRequest per row, since each one is kept in the list.
                    GroupRequest data = new GroupRequest();
                    data.id = c.getInt(columnIndexID);
                    data.groupId = c.getLong(columnIndexGroupid);
                    data.recommendedId = c.getLong(columnIndexRecommendedid);
                    data.recommendedPublicId = c.getLong(columnIndexRecommendedpublicid);
                    data.groupOwnerId = c.getLong(columnIndexGroupownerId);
                    data.recommenderId = c.getLong(columnIndexRecommenderId);
                    data.recommenderPublicId = c.getLong(columnIndexRecommenderpublicId);
                    data.recommendTime = c.getString(columnIndexRecommendTime);
                    data.authorityId = c.getInt(columnIndexAuthorityId);
                    data.status = c.getInt(columnIndexStatus);
                    data.gender = c.getInt(columnIndexGender);
                    data.headPhoto = c.getString(columnIndexHeadPhoto);
                    data.name = c.getString(columnIndexName);
                    data.addressCity = c.getString(columnIndexLocationCity);
                    data.addressState = c.getString(columnIndexLocationState);
                    data.addressCountry = c.getString(columnIndexLocationCountry);
                    result.add(data);
                    // Advancing here is what moves the loop toward isAfterLast; without it the
                    // first row would be added again on every pass.
                    c.moveToNext();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, c);
        }
        return result;
    }

    /**
     * 插入数据
     * @param data
     * @param context
     * @return
     */
    public static boolean insert(GroupRequest data, Context context) {
        if (null == context) {
            return false;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();

        // Every column but id is set from data, and data.readState goes into data1, so a new row
        // starts with whatever read flag the caller set.
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(COLUMN_GROUPID, data.groupId);
            contentValues.put(COLUMN_GROUPOWNERID, data.groupOwnerId);
            contentValues.put(COLUMN_RECOMMENDERID, data.recommenderId);
            contentValues.put(COLUMN_RECOMMENDERPUBLICID, data.recommenderPublicId);
            contentValues.put(COLUMN_RECOMMENDEDID, data.recommendedId);
            contentValues.put(COLUMN_RECOMMENDEDPUBLICID, data.recommendedPublicId);
            contentValues.put(COLUMN_RECOMMEND_TIME, data.recommendTime);
            contentValues.put(COLUMN_AUTHORITYID, data.authorityId);

            contentValues.put(COLUMN_STATUS, data.status);

            contentValues.put(COLUMN_GENDER, data.gender);
            contentValues.put(COLUMN_HEADPHOTO, data.headPhoto);
            contentValues.put(COLUMN_NAME, data.name);
            contentValues.put(COLUMN_ADDRESS_CITY, data.addressCity);
            contentValues.put(COLUMN_ADDRESS_STATE, data.addressState);
            contentValues.put(COLUMN_ADDRESS_COUNTRY, data.addressCountry);
            contentValues.put(COLUMN_DATA1, data.readState);
            // The row id that insert returns is discarded and data.id is not filled in, so a
            // caller needs a later read such as getByGroup to learn it.
            database.insert(TABLE_NAME, null, contentValues);
        } catch (Exception e) {
            // A null data throws at the first put and lands here like a failed insert; both cases
            // still return true below.
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, null);
        }
        return true;

    }

    /**
     * 更新被推荐人性别、名称及地址
     * @param recommendedid
     * @param gender
     * @param name
     * @param city
     * @param state
     * @param country
     * @param context
     * @return
     */
    public static boolean updateRecommended(long recommendedid, int gender, String name, String city, String state, String country, Context context) {
        // An empty name is only logged; the update still runs and writes it.
        if (TextUtil.isEmpty(name)) {
        	Logger.logDebug("recommendedName", "updateGroupRecommend name is null-userid="+recommendedid );
        }
        if (null == context) {
            return false;
        }

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put(COLUMN_GENDER, gender);
            contentValues.put(COLUMN_NAME, name);
            contentValues.put(COLUMN_ADDRESS_CITY, city);
            contentValues.put(COLUMN_ADDRESS_STATE, state);
            contentValues.put(COLUMN_ADDRESS_COUNTRY, country);
         
            StringBuffer whereClause = new StringBuffer();
            // Matches on recommended id alone, so the new profile fields go to that user's rows in
            // every group at once.
            whereClause.append(COLUMN_RECOMMENDEDID).append("  = ? ");

            // setTransactionSuccessful must run before endTransaction in the finally, or the
            // change is rolled back; if update throws, that call is skipped and nothing is
            // written.
            database.beginTransaction();
            database.update(TABLE_NAME, contentValues, whereClause.toString(), new String[] { "" + recommendedid });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseHelper.closeCursor(database, null);
        }

        return true;
    }
    
    /**
     * 更新数据
     * @param data
     * @param context
     * @return
     */
    public static boolean update(GroupRequest data, Context context) {
        if (null == context) {
            return false;
        }

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        try {
            // Copies every key and profile column from data but leaves out data1, so an update
            // keeps the row's read flag as it was.
            contentValues.put(COLUMN_GROUPID, data.groupId);
            contentValues.put(COLUMN_GROUPOWNERID, data.groupOwnerId);
            contentValues.put(COLUMN_RECOMMENDERID, data.recommenderId);
            contentValues.put(COLUMN_RECOMMENDERPUBLICID, data.recommenderPublicId);
            contentValues.put(COLUMN_RECOMMENDEDID, data.recommendedId);
            contentValues.put(COLUMN_RECOMMENDEDPUBLICID, data.recommendedPublicId);
            contentValues.put(COLUMN_RECOMMEND_TIME, data.recommendTime);
            contentValues.put(COLUMN_AUTHORITYID, data.authorityId);
            contentValues.put(COLUMN_STATUS, data.status);
            contentValues.put(COLUMN_GENDER, data.gender);
            contentValues.put(COLUMN_HEADPHOTO, data.headPhoto);
            contentValues.put(COLUMN_NAME, data.name);
            contentValues.put(COLUMN_ADDRESS_CITY, data.addressCity);
            contentValues.put(COLUMN_ADDRESS_STATE, data.addressState);
            contentValues.put(COLUMN_ADDRESS_COUNTRY, data.addressCountry);
            StringBuffer whereClause = new StringBuffer();
            // The row is chosen by data.id, so data must carry an id from a read; an id that
            // matches nothing updates zero rows and still returns true.
            whereClause.append(COLUMN_ID).append("  = ? ");

            database.beginTransaction();
            database.update(TABLE_NAME, contentValues, whereClause.toString(), new String[] { String.valueOf(data.id) });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseHelper.closeCursor(database, null);
        }

        return true;
    }

    /**
     * 根据群组ID更新未读提醒
     * @param groupId
     * @param context
     */
    public static void markReadByGroup(long groupId, Context context) {
        // Group ids below 1 are ignored along with a null context, leaving the table untouched.
        if (groupId < 1 || null == context) {
            return;
        }

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // Only data1 changes, set to READ on every row of the group; afterwards countByGroup gives
        // 0 for that group until insert adds a row whose readState is UNREAD.
        contentValues.put(COLUMN_DATA1, READ);

        StringBuffer whereClause = new StringBuffer();
        whereClause.append(COLUMN_GROUPID).append(" = ?");
        try {
            database.beginTransaction();
            database.update(TABLE_NAME, contentValues, whereClause.toString(), new String[] { String.valueOf(groupId) });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseHelper.closeCursor(database, null);
        }

    }

    /** See getByGroup. */
    public static ArrayList<GroupRequest> getRequests(long groupId, Context context) {
        // Delegates directly, so a null context gives null and the rows match getByGroup.
        return getByGroup(groupId, context);
    }

    /** See deleteByGroup. */
    public static boolean deleteRequests(long groupId, Context context) {
        // Same result as deleteByGroup: false only for a null context, true otherwise.
        return deleteByGroup(groupId, context);
    }

    /** See countByGroup. */
    public static int getRequestCount(long groupId, Context context) {
        // Same count of unread rows as countByGroup, and 0 for a null context.
        return countByGroup(groupId, context);
    }
}
