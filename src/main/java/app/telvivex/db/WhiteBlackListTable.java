/*
 * Keeps filter entries in the SQLite "pm_whiteblacklist" table, keyed by list type, owner phone
 * number and a specified number. The class offers lookups, a single insert, delete by row id, and
 * a batch sync that inserts or deletes entries according to each entry's status. Every method gets
 * its database from DatabaseHelper and hands it to DatabaseHelper.closeCursor when finished.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import j.a.a.g.r0.filter.entry.FilterEntry;
import app.util.Logger;

public class WhiteBlackListTable {
    
    /**
     * Deletes by the table's _id column. Nothing reports whether a row matched.
     */
    public static void deleteWhiteBlackById(long id) {
        SQLiteDatabase db = null;
        StringBuffer selection = new StringBuffer();
        selection.append("_id");
        selection.append("  = ?");
        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        db.delete("pm_whiteblacklist", selection.toString(), new String[] { id + "" });
        DatabaseHelper.closeCursor(db, null);
    }
    
    /**
     * Returns every entry of this list type stored for this phone number, or an empty list.
     */
    public static ArrayList<FilterEntry> getWhiteBlackList(int type, String phoneNumber) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;

        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        ArrayList<FilterEntry> allFilterList = new ArrayList<FilterEntry>();

        StringBuffer selection = new StringBuffer();
        selection.append("white_black_list_type");
        selection.append("  = ? and ");
        selection.append("phoneNumber");
        selection.append("  = ? ");

        queryCursor = db.query("pm_whiteblacklist", null, selection.toString(), new String[] {
                type + "", phoneNumber }, null, null, null);
        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            FilterEntry filterEntry = new FilterEntry(queryCursor);
            allFilterList.add(filterEntry);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);
        return allFilterList;
    }
    
    /**
     * Returns the first row matching all three values, or null. Any exception during the query is
     * dropped, so an error also shows up as null.
     */
    public static FilterEntry getWhiteBlackEntry(int type, String phoneNumber, String specifiedPhoneNumber) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;

        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();

        StringBuffer selection = new StringBuffer();
        selection.append("white_black_list_type");
        selection.append("  = ? and ");
        selection.append("phoneNumber");
        selection.append("  = ? and ");
        selection.append("specify_phoneNumber");
        selection.append("  = ? ");

        FilterEntry filterEntry = null;
        try {
            queryCursor = db.query("pm_whiteblacklist", null, selection.toString(), new String[] {
                    type + "", phoneNumber, specifiedPhoneNumber }, null, null, null);
            queryCursor.moveToFirst();
            // Only the first matching row is read, even if duplicates exist.
            if (!queryCursor.isAfterLast()) {
                filterEntry = new FilterEntry(queryCursor);
            }
        } catch (Exception e) {
        } finally {
            DatabaseHelper.closeCursor(db, queryCursor);
        }
        return filterEntry;
    }
    
    /**
     * Returns the new row id. It returns 0 for a null entry or when the insert throws, and -1 when
     * SQLite reports a failed insert.
     */
    public static long insertWhiteBlack(FilterEntry entry) {
        long id = 0;
        if (entry == null) {
            return id;
        }
        SQLiteDatabase db = null;
        ContentValues value = new ContentValues();
        value.put("phoneNumber", entry.getPhoneNumber());
        value.put("specify_phoneNumber", entry.getSpecifyPhoneNumber());
        value.put("white_black_list_type", entry.getListType());
        value.put("specify_phoneNumber_name", entry.getSpecifyPhoneNumberName());
        value.put("specify_countryCode", entry.getCountryCode());
        String tableName = "pm_whiteblacklist";
        DatabaseHelper.getInstance();
        try {
            db = DatabaseHelper.instance.getWritableDatabase();
            id = db.insert(tableName, null, value);
        } catch (Exception e) {
            Logger.logError("TelviVexWhiteBlackListTableOperation", e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return id;
    }

    /**
     * Applies a batch in one transaction. Entries with status 1 are inserted, and any other status
     * deletes rows matching phone number, specified number, country code and list type. A null
     * list does nothing.
     */
    public static void saveWhiteBlackList(ArrayList<FilterEntry> filterList) {
        if (null == filterList) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (FilterEntry filterEntry : filterList) {
                // A status-1 entry is inserted even if an identical row exists, so duplicates can
                // build up. A later delete removes all of them at once.
                if (1 == filterEntry.getStatus()) {
                    ContentValues value = new ContentValues();
                    value.put("phoneNumber", filterEntry.getPhoneNumber());
                    value.put("specify_phoneNumber", filterEntry.getSpecifyPhoneNumber());
                    value.put("white_black_list_type", filterEntry.getListType());
                    value.put("specify_phoneNumber_name", filterEntry.getSpecifyPhoneNumberName());
                    value.put("specify_countryCode", filterEntry.getCountryCode());
                    db.insert("pm_whiteblacklist", null, value);
                } else {
                    StringBuffer selection = new StringBuffer();
                    selection.append("phoneNumber");
                    selection.append("  = ? and ");
                    selection.append("specify_phoneNumber");
                    selection.append("  = ? and ");
                    selection.append("specify_countryCode");
                    selection.append("  = ? and ");
                    selection.append("white_black_list_type");
                    selection.append("  = ? ");
                    db.delete(
                            "pm_whiteblacklist",
                            selection.toString(),
                            new String[] { filterEntry.getPhoneNumber(),
                                    filterEntry.getSpecifyPhoneNumber(),
                                    filterEntry.getCountryCode(), filterEntry.getListType() + "" });
                }
            }
            // Marked successful only after every entry is handled. If any insert or delete throws,
            // endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /** See deleteWhiteBlackById. */
    public static void deleteWhiteBlockById(long id) {
        deleteWhiteBlackById(id);
    }
}
