/*
 * Reads and writes rows of the BackupTaskList SQLite table, mapping its FIELD1 to FIELD10 columns
 * onto CloudMsgRecord fields. Each method with a non-null context first calls
 * BackupTaskTable.getInstance, then takes a writable database from the static
 * BackupTaskTable.helper, and passes that database, with its cursor or null, to
 * BackupTaskTable.closeCursor in a finally block. Queries pick rows by their FIELD9 and FIELD5
 * values and order them by FIELD1, which insertTask sets to one more than getMaxTaskId.
 * updateTaskStatus rewrites FIELD9 and so decides which of those queries a row shows up in.
 * Exceptions inside the try blocks are printed and turned into false, 0, null or a partial result,
 * not rethrown.
 */
package app.backup.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.db.helper.BackupTaskTable;
import app.message.restore.CloudMsgRecord;
import app.message.restore.CloudMsgRecordList;
import app.util.Logger;

public class BackupTaskDao {
    /**
     * Returns true when at least one row has FIELD9 equal to "5" and FIELD5 equal to "1". It
     * returns false for a null context, a null cursor, no matching rows, or an exception, because
     * count then stays 0.
     */
    public static boolean hasRunningTask(Context context) {
        boolean result = false;
        int count = 0;
        if (context == null) {
            return result;
        }
        Cursor cursor = null;
        // The return value is ignored. The call only has to run before the static helper field is
        // read on the next line.
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        try {
          cursor = db.query(
           "BackupTaskList", null, "FIELD9 = ? and FIELD5 = ? ", new String[] { "5", "1" }, null, null, null, null);
          if (cursor == null)
            return result; 
          // moveToNext succeeds only when the result has a row, so count is the full row count or
          // 0. For example, two matching rows give count 2 and result true.
          if (cursor.moveToNext())
            count = cursor.getCount(); 
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        if (count > 0)
          result = true; 
        return result;
      }
      
      /**
       * Deletes every row of the table in one transaction and returns true when the delete
       * completes.
       */
      public static boolean clearAll(Context context) {
        if (context == null)
          return false; 
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        try {
          // setTransactionSuccessful is reached only after delete returns. The finally block still
          // ends the transaction when the catch returns early.
          db.beginTransaction();
          db.delete("BackupTaskList", null, null);
          db.setTransactionSuccessful();
        } catch (Exception exception) {
          exception.printStackTrace();
          return false;
        } finally {
          db.endTransaction();
          BackupTaskTable.closeCursor(db, null);
        } 
        // Returns false when the delete threw. In that case the transaction ends without being
        // marked successful, so no rows are removed.
        return true;
      }
      
      /**
       * Looks up the row whose FIELD1 equals taskId, compared as text, and maps the first match.
       * Returns null when the context is null, no row matches, or the read throws.
       */
      public static CloudMsgRecord getTaskById(Context context, int taskId) {
        if (context == null)
          return null; 
        CloudMsgRecord cloudMsgRecord = null;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
          // The id is turned into a string by concatenation, so taskId 12 binds as "12".
          cursor = db.rawQuery("select * from BackupTaskList where FIELD1 = ? ", new String[] { "" + taskId });
          if (cursor != null) {
            int fileTypeIndex = cursor.getColumnIndex("FIELD1");
            int contentIndex = cursor.getColumnIndex("FIELD2");
            int pathIndex = cursor.getColumnIndex("FIELD3");
            int titleIndex = cursor.getColumnIndex("FIELD4");
            int flagIndex = cursor.getColumnIndex("FIELD5");
            int sizeIndex = cursor.getColumnIndex("FIELD6");
            int timestampIndex = cursor.getColumnIndex("FIELD7");
            int durationIndex = cursor.getColumnIndex("FIELD8");
            int statusIndex = cursor.getColumnIndex("FIELD9");
            int urlIndex = cursor.getColumnIndex("FIELD10");
            if (cursor.moveToNext()) {
              cloudMsgRecord = new CloudMsgRecord();
              // FIELD1 is the column matched against taskId and filled by insertTask with the new
              // id, so fileType here receives that id.
              cloudMsgRecord.fileType = cursor.getInt(fileTypeIndex);
              cloudMsgRecord.content = cursor.getString(contentIndex);
              cloudMsgRecord.path = cursor.getString(pathIndex);
              cloudMsgRecord.title = cursor.getString(titleIndex);
              cloudMsgRecord.flag = cursor.getInt(flagIndex);
              cloudMsgRecord.size = cursor.getLong(sizeIndex);
              // insertTask stores timestamp and duration as doubles, so they are read back with
              // getDouble and cast. A stored 1500.0 becomes 1500L, and any fraction is dropped.
              cloudMsgRecord.timestamp = (long)cursor.getDouble(timestampIndex);
              cloudMsgRecord.duration = (long)cursor.getDouble(durationIndex);
              cloudMsgRecord.status = cursor.getInt(statusIndex);
              cloudMsgRecord.url = cursor.getString(urlIndex);
            } 
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        return cloudMsgRecord;
      }
      
      /**
       * Collects every row whose FIELD9 is "5" or "7", with the highest FIELD1 first. Returns null
       * for a null context or a null cursor, and an empty list when nothing matches.
       */
      public static CloudMsgRecordList getActiveTasks(Context context) {
        if (context == null)
          return null; 
        CloudMsgRecordList cloudMsgRecordList = null;
        Cursor cursor = null;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        try {
          cursor = db.query("BackupTaskList", null, "FIELD9 in(?,?)", new String[] { "5", "7" }, null, null, "FIELD1 desc ", null);
          if (cursor == null)
            return cloudMsgRecordList; 
          // The list is created before the rows are read. If a read throws partway, the list is
          // still returned holding the records added before the exception.
          cloudMsgRecordList = new CloudMsgRecordList();
          int fileTypeIndex = cursor.getColumnIndex("FIELD1");
          int contentIndex = cursor.getColumnIndex("FIELD2");
          int pathIndex = cursor.getColumnIndex("FIELD3");
          int titleIndex = cursor.getColumnIndex("FIELD4");
          int flagIndex = cursor.getColumnIndex("FIELD5");
          int sizeIndex = cursor.getColumnIndex("FIELD6");
          int timestampIndex = cursor.getColumnIndex("FIELD7");
          int durationIndex = cursor.getColumnIndex("FIELD8");
          int statusIndex = cursor.getColumnIndex("FIELD9");
          int urlIndex = cursor.getColumnIndex("FIELD10");
          // Each row becomes a new CloudMsgRecord, added in cursor order. That keeps the
          // descending FIELD1 order, so ids 9, 4, 2 are listed in that order.
          while (cursor.moveToNext()) {
            CloudMsgRecord cloudMsgRecord = new CloudMsgRecord();
            cloudMsgRecord.fileType = cursor.getInt(fileTypeIndex);
            cloudMsgRecord.content = cursor.getString(contentIndex);
            cloudMsgRecord.path = cursor.getString(pathIndex);
            cloudMsgRecord.title = cursor.getString(titleIndex);
            cloudMsgRecord.flag = cursor.getInt(flagIndex);
            cloudMsgRecord.size = cursor.getLong(sizeIndex);
            cloudMsgRecord.timestamp = (long)cursor.getDouble(timestampIndex);
            cloudMsgRecord.duration = (long)cursor.getDouble(durationIndex);
            cloudMsgRecord.status = cursor.getInt(statusIndex);
            cloudMsgRecord.url = cursor.getString(urlIndex);
            cloudMsgRecordList.add(cloudMsgRecord);
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        return cloudMsgRecordList;
      }
      
      /**
       * Returns the row with the largest FIELD1, whatever its FIELD9 and FIELD5 values are.
       * Returns null when the table is empty.
       */
      public static CloudMsgRecord getLatestTask(Context context) {
        if (context == null)
          return null; 
        CloudMsgRecord cloudMsgRecord = null;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
          // The limit argument "1" makes the query return at most one row after the descending
          // sort.
          cursor = db.query("BackupTaskList", null, null, null, null, null, "FIELD1 desc ", "1");
          if (cursor != null) {
            int fileTypeIndex = cursor.getColumnIndex("FIELD1");
            int contentIndex = cursor.getColumnIndex("FIELD2");
            int pathIndex = cursor.getColumnIndex("FIELD3");
            int titleIndex = cursor.getColumnIndex("FIELD4");
            int flagIndex = cursor.getColumnIndex("FIELD5");
            int sizeIndex = cursor.getColumnIndex("FIELD6");
            int timestampIndex = cursor.getColumnIndex("FIELD7");
            int durationIndex = cursor.getColumnIndex("FIELD8");
            int statusIndex = cursor.getColumnIndex("FIELD9");
            int urlIndex = cursor.getColumnIndex("FIELD10");
            if (cursor.moveToNext()) {
              cloudMsgRecord = new CloudMsgRecord();
              cloudMsgRecord.fileType = cursor.getInt(fileTypeIndex);
              cloudMsgRecord.content = cursor.getString(contentIndex);
              cloudMsgRecord.path = cursor.getString(pathIndex);
              cloudMsgRecord.title = cursor.getString(titleIndex);
              cloudMsgRecord.flag = cursor.getInt(flagIndex);
              cloudMsgRecord.size = cursor.getLong(sizeIndex);
              cloudMsgRecord.timestamp = (long)cursor.getDouble(timestampIndex);
              cloudMsgRecord.duration = (long)cursor.getDouble(durationIndex);
              cloudMsgRecord.status = cursor.getInt(statusIndex);
              cloudMsgRecord.url = cursor.getString(urlIndex);
            } 
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        return cloudMsgRecord;
      }
      
      /**
       * Same as getLatestTask, but only rows with FIELD9 "5" and FIELD5 "0" count. hasRunningTask
       * asks for FIELD5 "1" with the same FIELD9 value.
       */
      public static CloudMsgRecord getLatestPendingTask(Context context) {
        if (context == null)
          return null; 
        CloudMsgRecord cloudMsgRecord = null;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
          // For example, with matching ids 3 and 8, the descending order and limit 1 return only
          // row 8.
          cursor = db.query("BackupTaskList", null, "FIELD9 = ? and FIELD5 = ? ", new String[] { "5", "0" }, null, null, "FIELD1 desc ", "1");
          if (cursor != null) {
            int fileTypeIndex = cursor.getColumnIndex("FIELD1");
            int contentIndex = cursor.getColumnIndex("FIELD2");
            int pathIndex = cursor.getColumnIndex("FIELD3");
            int titleIndex = cursor.getColumnIndex("FIELD4");
            int flagIndex = cursor.getColumnIndex("FIELD5");
            int sizeIndex = cursor.getColumnIndex("FIELD6");
            int timestampIndex = cursor.getColumnIndex("FIELD7");
            int durationIndex = cursor.getColumnIndex("FIELD8");
            int statusIndex = cursor.getColumnIndex("FIELD9");
            int urlIndex = cursor.getColumnIndex("FIELD10");
            if (cursor.moveToNext()) {
              cloudMsgRecord = new CloudMsgRecord();
              cloudMsgRecord.fileType = cursor.getInt(fileTypeIndex);
              cloudMsgRecord.content = cursor.getString(contentIndex);
              cloudMsgRecord.path = cursor.getString(pathIndex);
              cloudMsgRecord.title = cursor.getString(titleIndex);
              cloudMsgRecord.flag = cursor.getInt(flagIndex);
              cloudMsgRecord.size = cursor.getLong(sizeIndex);
              cloudMsgRecord.timestamp = (long)cursor.getDouble(timestampIndex);
              cloudMsgRecord.duration = (long)cursor.getDouble(durationIndex);
              cloudMsgRecord.status = cursor.getInt(statusIndex);
              cloudMsgRecord.url = cursor.getString(urlIndex);
            } 
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        return cloudMsgRecord;
      }
      
      /**
       * Returns the highest-FIELD1 row with FIELD9 "5", whatever its FIELD5 is, and logs each step
       * under the "btldb" tag. A null context is logged before returning null.
       */
      public static CloudMsgRecord getLatestRunningTask(Context context) {
        if (context == null) {
          Logger.logInfo("btldb", "context null");
          return null;
        } 
        CloudMsgRecord cloudMsgRecord = null;
        Cursor cursor = null;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        try {
          cursor = db.query("BackupTaskList", null, "FIELD9 = ? ", new String[] { "5" }, null, null, "FIELD1 desc ", "1");
          // The cursor's string form is logged before any row is read, so a query that comes back
          // with no rows still leaves a log line.
          Logger.logInfo("btldb", "cursor = " + cursor);
          if (cursor != null) {
            int fileTypeIndex = cursor.getColumnIndex("FIELD1");
            int contentIndex = cursor.getColumnIndex("FIELD2");
            int pathIndex = cursor.getColumnIndex("FIELD3");
            int titleIndex = cursor.getColumnIndex("FIELD4");
            int flagIndex = cursor.getColumnIndex("FIELD5");
            int sizeIndex = cursor.getColumnIndex("FIELD6");
            int timestampIndex = cursor.getColumnIndex("FIELD7");
            int durationIndex = cursor.getColumnIndex("FIELD8");
            int statusIndex = cursor.getColumnIndex("FIELD9");
            int urlIndex = cursor.getColumnIndex("FIELD10");
            if (cursor.moveToNext()) {
              cloudMsgRecord = new CloudMsgRecord();
              cloudMsgRecord.fileType = cursor.getInt(fileTypeIndex);
              cloudMsgRecord.content = cursor.getString(contentIndex);
              cloudMsgRecord.path = cursor.getString(pathIndex);
              cloudMsgRecord.title = cursor.getString(titleIndex);
              cloudMsgRecord.flag = cursor.getInt(flagIndex);
              cloudMsgRecord.size = cursor.getLong(sizeIndex);
              cloudMsgRecord.timestamp = (long)cursor.getDouble(timestampIndex);
              cloudMsgRecord.duration = (long)cursor.getDouble(durationIndex);
              cloudMsgRecord.status = cursor.getInt(statusIndex);
              cloudMsgRecord.url = cursor.getString(urlIndex);
              // Logs every mapped field in column order, separated by spaces, after the record is
              // filled.
              Logger.logInfo("btldb", "btb:" + cloudMsgRecord.fileType + " " + cloudMsgRecord.content + " " + cloudMsgRecord.path + " " + cloudMsgRecord.title + " " + cloudMsgRecord.flag + " " + cloudMsgRecord.size + " " + cloudMsgRecord.timestamp + " " + cloudMsgRecord.duration + " " + cloudMsgRecord.status + " " + cloudMsgRecord.url);
            } 
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
          Logger.logInfo("btldb", "e:" + exception.getLocalizedMessage());
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        return cloudMsgRecord;
      }
      
      /**
       * Returns the largest FIELD1 in the table, or 0 when the table is empty, the context is
       * null, or the query throws.
       */
      public static long getMaxTaskId(Context context) {
        if (context == null)
          return 0L; 
        long maxId = 0L;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
          // Sorting on FIELD1 descending with limit 1 leaves only the row holding the maximum. For
          // example, ids 1, 2 and 7 give 7.
          cursor = db.rawQuery("select * from BackupTaskList order by FIELD1 desc limit 1 ", null);
          if (cursor != null) {
            int idIndex = cursor.getColumnIndex("FIELD1");
            // The value is read with getInt and widened to the long result.
            if (cursor.moveToNext())
              maxId = cursor.getInt(idIndex); 
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, cursor);
        } 
        return maxId;
      }
      
      /**
       * Adds a row built from record and returns the value from SQLiteDatabase.insert, which is -1
       * when the insert fails. Returns 0 when context or record is null, or when building the
       * values throws.
       */
      public static long insertTask(Context context, CloudMsgRecord record) {
        if (context == null || record == null)
          return 0L; 
        long rowId = 0L;
        // The maximum is read in its own query before this method gets its database handle. With
        // stored ids 1 and 7 it is 7, so the new row gets FIELD1 8.
        long maxId = getMaxTaskId(context);
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try {
          // the new task takes the next id after the highest stored one
          contentValues.put("FIELD1", Long.valueOf(1L + maxId));
          // record.fileType is not written. FIELD1 holds the id computed above, so that id is what
          // the read methods put into fileType.
          contentValues.put("FIELD2", record.content);
          contentValues.put("FIELD3", record.path);
          contentValues.put("FIELD4", record.title);
          contentValues.put("FIELD5", Integer.valueOf(record.flag));
          contentValues.put("FIELD6", Long.valueOf(record.size));
          // Timestamp and duration are stored as Double, which matches the getDouble reads in the
          // query methods.
          contentValues.put("FIELD7", Double.valueOf(record.timestamp));
          contentValues.put("FIELD8", Double.valueOf(record.duration));
          contentValues.put("FIELD9", Integer.valueOf(record.status));
          contentValues.put("FIELD10", record.url);
          rowId = db.insert("BackupTaskList", null, contentValues);
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          BackupTaskTable.closeCursor(db, null);
        } 
        return rowId;
      }
      
      /**
       * Sets FIELD6, FIELD10 and FIELD8 on the row whose FIELD1 equals taskId. Returns true only
       * when the update touched at least one row, so an unknown taskId gives false.
       */
      public static boolean updateTaskDetails(Context context, Long size, String url, long duration, int taskId) {
        if (context == null)
          return false; 
        boolean result = false;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        // The transaction starts before the try block. The finally block ends it whether or not
        // the update succeeded.
        db.beginTransaction();
        ContentValues contentValues = new ContentValues();
        long l = 0L;
        try {
          contentValues.put("FIELD6", size);
          contentValues.put("FIELD10", url);
          // duration is stored as a Double, the same way insertTask stores it, so the getDouble
          // reads still match.
          contentValues.put("FIELD8", Double.valueOf(duration));
          l = db.update("BackupTaskList", contentValues, "FIELD1 = ? ", new String[] { "" + taskId });
          db.setTransactionSuccessful();
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          db.endTransaction();
          BackupTaskTable.closeCursor(db, null);
        } 
        // l is the number of rows the update changed. It stays 0 when the update throws or when no
        // FIELD1 matches.
        if (l > 0L)
          result = true; 
        return result;
      }
      
      /**
       * Writes status into FIELD9 for the row whose FIELD1 equals taskId. This changes which
       * queries return the row: for example, status 5 for taskId 3 makes row 3 eligible for
       * getLatestRunningTask. Returns true only when a row was changed.
       */
      public static boolean updateTaskStatus(Context context, int status, int taskId) {
        if (context == null)
          return false; 
        boolean result = false;
        BackupTaskTable.getInstance(context);
        SQLiteDatabase db = BackupTaskTable.helper.getWritableDatabase();
        long l = 0L;
        try {
          db.beginTransaction();
          ContentValues contentValues = new ContentValues();
          contentValues.put("FIELD9", Integer.valueOf(status));
          l = db.update("BackupTaskList", contentValues, "FIELD1 = ? ", new String[] { "" + taskId });
          db.setTransactionSuccessful();
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          // endTransaction has its own try block, so an exception from it is dropped and
          // closeCursor still runs.
          try {
            db.endTransaction();
          } catch (Exception exception) {}
          BackupTaskTable.closeCursor(db, null);
        } 
        if (l > 0L)
          result = true; 
        return result;
      }
}
