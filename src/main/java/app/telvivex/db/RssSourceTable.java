/*
 * Keeps the feed list in the rss table, where url identifies a row and the used and systemProvide
 * flags are the strings "1" and "0". Built-in feeds come from RssParser.loadRssByCountry and are
 * written through saveSource, guarded by the cmnSystemRssHasInsert setting that
 * insertBuildInSourcesIfNeeded and initBuildInSources share. disableSource and enableSource act
 * only on user-added rows (systemProvide "0"), while updateSystemSource acts only on built-in rows
 * (systemProvide "1").
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import rss.model.RssSource;
import rss.parse.RssParser;
import j.a.a.g.model.Country;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.PhoneCallUtil;

import java.util.ArrayList;
import java.util.List;

public class RssSourceTable {
    /**
     * Inserts the source when no row has its url. Otherwise the row is overwritten only when it is
     * both unused and user-added: a row with used "0" and systemProvide "0" is revived and true is
     * returned, while a row with used "1" or systemProvide "1" is left alone and false is
     * returned.
     */
    public static boolean saveSource(RssSource source, Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        // source.url must be non-null, since Android rejects a null bind argument with an
        // IllegalArgumentException.
        Cursor cursor = db.rawQuery("select * from rss where url = ?", new String[]{source.url});
        boolean isInserted = false;
        ContentValues values = new ContentValues();
        values.put("name", source.name);
        values.put("url", source.url);
        values.put("systemProvide", source.systemProvide);
        // Written rows are always marked used, whatever source.used says.
        values.put("used", "1");
        values.put("countryCode", source.countryCode);
        if (cursor == null || cursor.getCount() == 0) {
            db.insert("rss", null, values);
            isInserted = true;
        } else {
            // Only the first matching row is inspected, but the update below applies to every row
            // with this url.
            cursor.moveToFirst();
            String used = cursor.getString(cursor.getColumnIndex("used"));
            String systemProvide = cursor.getString(cursor.getColumnIndex("systemProvide"));
            if ("0".equals(used) && "0".equals(systemProvide)) {
                int count = db.update("rss", values, "url = ?", new String[]{source.url});
                if (count > 0) {
                    isInserted = true;
                }
            }
        }
        DatabaseHelper.closeCursor(db, cursor);
        return isInserted;
    }

    /**
     * Deletes by url regardless of systemProvide, so built-in rows can be removed too; returns
     * true if at least one row went.
     */
    public static boolean deleteSource(RssSource source, Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        int count = db.delete("rss", "url  = ?", new String[]{source.url});
        boolean deleted = false;
        if (count > 0) {
            deleted = true;
        }
        DatabaseHelper.closeCursor(db, null);
        return deleted;
    }

    /**
     * Returns every built-in row, used or not. The list is created before the query, so on an
     * error the caller gets the rows read so far rather than null.
     */
    public static List<RssSource> getSystemSources(Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        List<RssSource> list = null;
        Cursor cursor = null;
        try {
            list = new ArrayList<RssSource>();
            cursor = db.rawQuery("select * from rss where systemProvide = 1", null);
            while (cursor.moveToNext()) {
                RssSource source = new RssSource();
                source.name = cursor.getString(cursor.getColumnIndex("name"));
                source.url = cursor.getString(cursor.getColumnIndex("url"));
                source.used = cursor.getString(cursor.getColumnIndex("used"));
                source.systemProvide = cursor.getString(cursor.getColumnIndex("systemProvide"));
                source.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
                list.add(source);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return list;
    }

    /**
     * Returns used rows of both kinds; it has no try block, so a query error propagates to the
     * caller.
     */
    public static List<RssSource> getUsedSources(Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        List<RssSource> list = new ArrayList<RssSource>();
        Cursor cursor = db.rawQuery("select * from rss where used= ?", new String[]{"1"});
        while (cursor.moveToNext()) {
            RssSource source = new RssSource();
            source.name = cursor.getString(cursor.getColumnIndex("name"));
            source.url = cursor.getString(cursor.getColumnIndex("url"));
            source.used = cursor.getString(cursor.getColumnIndex("used"));
            source.systemProvide = cursor.getString(cursor.getColumnIndex("systemProvide"));
            source.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
            list.add(source);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Returns the user-added rows, used or not, with the same error handling as getSystemSources.
     */
    public static List<RssSource> getUserSources(Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        List<RssSource> list = null;
        Cursor cursor = null;
        try {
            list = new ArrayList<RssSource>();
            cursor = db.rawQuery("select * from rss where systemProvide = 0", null);
            while (cursor.moveToNext()) {
                RssSource source = new RssSource();
                source.name = cursor.getString(cursor.getColumnIndex("name"));
                source.url = cursor.getString(cursor.getColumnIndex("url"));
                source.used = cursor.getString(cursor.getColumnIndex("used"));
                source.systemProvide = cursor.getString(cursor.getColumnIndex("systemProvide"));
                source.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
                list.add(source);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return list;
    }

    /**
     * For a built-in source nothing is written and false is returned. Otherwise every column is
     * rewritten from source with used set to "0", and the result is true when a row matched the
     * url.
     */
    public static boolean disableSource(RssSource source, Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        int count = 0;
        if ("0".equals(source.systemProvide)) {
            final String where = "url = ?";
            final String[] whereArgs = {
                source.url
            };
            ContentValues values = new ContentValues();
            values.put("name", source.name);
            values.put("url", source.url);
            values.put("systemProvide", source.systemProvide);
            values.put("used", "0");
            values.put("countryCode", source.countryCode);
            count = db.update("rss", values, where, whereArgs);
        }
        DatabaseHelper.closeCursor(db, null);
        return count > 0;
    }

    /**
     * Runs its body at most once, on the first call where cmnGuideShowned is false; that flag is
     * set before any work, so a failure later on is not retried. Being static synchronized, it
     * also cannot overlap initBuildInSources.
     */
    public synchronized static void insertBuildInSourcesIfNeeded(Context context) {
        if (!SettingTable.getBooleanSetting(PreferenceStore.cmnGuideShowned, context)) {
            SettingTable.saveBooleanSetting(PreferenceStore.cmnGuideShowned, true, context);
        } else {
            return;
        }
        Country country = PhoneCallUtil.detectSimCountry(context);
        // The code passed to the parser is "86" only when the SIM's phone code is "86"; every
        // other case uses "1".
        String code = "1";
        if ("86".equals(country.phoneCode)) {
            code = "86";
        }

        // Because this flag is shared, only the first of this method and initBuildInSources to
        // reach here loads the built-in list.
        if (!SettingTable.getBooleanSetting(PreferenceStore.cmnSystemRssHasInsert, context)) {
            SettingTable.saveBooleanSetting(PreferenceStore.cmnSystemRssHasInsert, true, context);
            List<RssSource> rssList = RssParser.loadRssByCountry(context, code);
            for (RssSource source : rssList) {
                saveSource(source, context);
                Logger.logInfo("RssSourceTableOperation", "insertBuildInRss:" + source.toString());
            }
        }
    }

    /**
     * Does nothing when AppInstallUtil.hasOtherExApp is true or TelviVexTable already has rows.
     * Otherwise, the first time cmnSystemRssHasInsert is unset, it sets the flag and inserts the
     * built-in list unless built-in rows already exist.
     */
    public synchronized static void initBuildInSources(Context context) {
        int telviVexCount = TelviVexTable.countAll(context);
        boolean hasExApp = AppInstallUtil.hasOtherExApp(context);

        if (hasExApp || telviVexCount > 0) {
            return;
        }

        if (!SettingTable.getBooleanSetting(PreferenceStore.cmnSystemRssHasInsert, context)) {
            String code = "1";
            Country country = PhoneCallUtil.detectSimCountry(context);
            if ("86".equals(country.phoneCode)) {
                code = "86";
            }
            // The flag is saved before the existing-rows check, so an early return below still
            // counts as done.
            SettingTable.saveBooleanSetting(PreferenceStore.cmnSystemRssHasInsert, true, context);
            List<RssSource> localSystemRssList = getSystemSources(context);
            if (localSystemRssList != null && localSystemRssList.size() != 0) {
                return;
            }

            List<RssSource> rssList = RssParser.loadRssByCountry(context, code);
            for (RssSource source : rssList) {
                // One source, matched by exact name, is not saved but is still logged.
                if (!"CNN".equals(source.name)) {
                    saveSource(source, context);
                }
                Logger.logInfo("RssSourceTableOperation", "insertBuildInRss:" + source.toString());
            }
        }
    }

    /**
     * Changes url and name of the built-in row matched by the old url and systemProvide "1"; a
     * user-added row with the same url is untouched, and the number of changed rows is not
     * reported.
     */
    public static void updateSystemSource(RssSource source, RssSource sourceNew, Context context) {
        ContentValues values = new ContentValues();
        values.put("url", sourceNew.url);
        values.put("name", sourceNew.name);

        StringBuffer sbWhere = new StringBuffer();
        sbWhere.append("url");
        sbWhere.append(" = ? and ");
        sbWhere.append("systemProvide");
        sbWhere.append(" = ? ");
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        db.update("rss", values, sbWhere.toString(), new String[]{source.url, "1"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Mirror of disableSource: only user-added sources are changed, with used set to "1".
     */
    public static boolean enableSource(RssSource source, Context context) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        int count = 0;
        if ("0".equals(source.systemProvide)) {
            final String where = "url = ?";
            final String[] whereArgs = {
                source.url
            };
            ContentValues values = new ContentValues();
            values.put("name", source.name);
            values.put("url", source.url);
            values.put("systemProvide", source.systemProvide);
            values.put("used", "1");
            values.put("countryCode", source.countryCode);
            count = db.update("rss", values, where, whereArgs);
        }
        DatabaseHelper.closeCursor(db, null);
        return count > 0;
    }
}
