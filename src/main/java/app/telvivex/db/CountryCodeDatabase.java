/*
 * Copies a bundled SQLite file from the app assets into StoragePaths.dataDir and answers lookups
 * against its tb_private_code table. The constructor performs the copy, and getInstance keeps one
 * lazily created instance. Every query method follows the same cycle: openDatabase assigns a fresh
 * handle to the shared database field, rows are read through a Cursor, and the finally block
 * closes the cursor and then the database, so no connection is held between calls. Each row
 * becomes a CodeBean with country_code and area_code as ints, the state column in displayNumber
 * and the area column in formattedNumber, sometimes wrapped in a SelectRegionAdapter.RegionItem.
 */
package app.telvivex.db;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.phone.select.adapter.SelectRegionAdapter;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.plan.number.TrialNumberManager;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.telvivex.bean.CodeBean;

public class CountryCodeDatabase {
    /**
     * Reassigned by each openDatabase call and closed at the end of each query method;
     * closeDatabase does not null it, so between queries it refers to a closed database.
     */
    public SQLiteDatabase database;
    public static CountryCodeDatabase instance;
    /**
     * Serves as both the asset name and the file name under StoragePaths.dataDir, so
     * copyDatabaseFromAssets and openDatabase point at the same file.
     */
    private final static String DATABASE_FILENAME = "country_code_2002008.db";

    /**
     * Performs the asset copy on every construction; through getInstance that happens only on the
     * first call.
     */
    public CountryCodeDatabase() {
        copyDatabaseFromAssets();
    }

    public static CountryCodeDatabase getInstance() {
        if (instance == null) {
            instance = new CountryCodeDatabase();
        }
        return instance;
    }

    public static final void copyDatabaseFromAssets() {
        // Needs UserSession to already hold an application context, since the asset manager is
        // taken from it.
        AssetManager assets = UserSession.getInstance().getAppContext().getAssets();
        String source = DATABASE_FILENAME;
        String target = StoragePaths.dataDir + DATABASE_FILENAME;
        TelviVexUtil.copyAssetFile(assets, source, target);
    }

    /**
     * openOrCreateDatabase creates an empty file if the copy is not there, in which case the later
     * query on tb_private_code throws and the caller's catch returns whatever was collected,
     * usually an empty list.
     */
    public final void openDatabase() {
        this.database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.dataDir + DATABASE_FILENAME, null);
    }

    public final void closeDatabase() {
        if (this.database != null) {
            this.database.close();
        }
    }

    /**
     * Null-tolerant so the finally blocks can call it even when openDatabase or the query threw
     * before a cursor was assigned.
     */
    public final void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns one section entry per distinct area_code, in _id order. Because of the GROUP BY, the
     * other columns of each entry come from one row of that area_code's group as SQLite picks it.
     * On any exception the rows read so far are returned.
     */
    public ArrayList<SelectRegionAdapter.RegionItem> getAllCodeItems() {

        ArrayList<SelectRegionAdapter.RegionItem> list = new ArrayList<SelectRegionAdapter.RegionItem>();
        Cursor cursor = null;
        try {
            openDatabase();
            // Arguments are: all columns, no filter, group by area_code, no HAVING, order by _id
            // ascending.
            cursor = database.query("tb_private_code", null, null, null, "area_code", null, "_id asc");
            if (cursor != null) {
                //generate index
                int index_country_code = cursor.getColumnIndex("country_code");
                int index_area_code = cursor.getColumnIndex("area_code");
                int index_state = cursor.getColumnIndex("state");
                int index_area = cursor.getColumnIndex("area");

                while (cursor.moveToNext()) {
                    SelectRegionAdapter.RegionItem item = new SelectRegionAdapter.RegionItem();
                    CodeBean bean = new CodeBean();
                    bean.countryCode = cursor.getInt(index_country_code);
                    bean.areaCode = cursor.getInt(index_area_code);
                    // The state text goes into displayNumber and the area text into
                    // formattedNumber; every search method below uses this same mapping.
                    bean.displayNumber = cursor.getString(index_state);
                    bean.formattedNumber = cursor.getString(index_area);
                    item.code = bean;
                    item.type = SelectRegionAdapter.RegionItem.TYPE_SECTION;
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Returns every row whose area starts with search_key. A null or whitespace-only key returns
     * an empty list without opening the database, but a non-blank key is used untrimmed, so
     * leading spaces become part of the pattern.
     */
    public ArrayList<CodeBean> findCodesByAreaPrefix(String search_key) {
        ArrayList<CodeBean> list = new ArrayList<CodeBean>();
        if (null == search_key || search_key.trim().length() == 0) {
            return list;
        }
        Cursor cursor = null;
        try {
            openDatabase();

            String selection = "area like ?";
            // The key is bound as an argument with % appended, so "ab" becomes the pattern "ab%";
            // a % or _ inside the key still acts as a wildcard, and SQLite's LIKE ignores ASCII
            // letter case.
            cursor = database.query("tb_private_code", null, selection, new String[]{search_key + "%"}, null, null, "_id asc");
            if (cursor != null) {
                //generate index
                int index_country_code = cursor.getColumnIndex("country_code");
                int index_area_code = cursor.getColumnIndex("area_code");
                int index_state = cursor.getColumnIndex("state");
                int index_area = cursor.getColumnIndex("area");

                while (cursor.moveToNext()) {
                    CodeBean bean = new CodeBean();
                    bean.countryCode = cursor.getInt(index_country_code);
                    bean.areaCode = cursor.getInt(index_area_code);
                    bean.displayNumber = cursor.getString(index_state);
                    bean.formattedNumber = cursor.getString(index_area);
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Same as findCodesByAreaPrefix except that area must equal search_key exactly, with no
     * wildcard appended.
     */
    public ArrayList<CodeBean> findCodesByExactArea(String search_key) {
        ArrayList<CodeBean> list = new ArrayList<CodeBean>();
        if (null == search_key || search_key.trim().length() == 0) {
            return list;
        }
        Cursor cursor = null;
        try {
            openDatabase();

            String selection = "area = ?";
            cursor = database.query("tb_private_code", null, selection, new String[]{search_key}, null, null, "_id asc");
            if (cursor != null) {
                //generate index
                int index_country_code = cursor.getColumnIndex("country_code");
                int index_area_code = cursor.getColumnIndex("area_code");
                int index_state = cursor.getColumnIndex("state");
                int index_area = cursor.getColumnIndex("area");

                while (cursor.moveToNext()) {
                    CodeBean bean = new CodeBean();
                    bean.countryCode = cursor.getInt(index_country_code);
                    bean.areaCode = cursor.getInt(index_area_code);
                    bean.displayNumber = cursor.getString(index_state);
                    bean.formattedNumber = cursor.getString(index_area);
                    list.add(bean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Prefix search like findCodesByAreaPrefix, but each result is wrapped in a RegionItem. No
     * item.type is assigned here, so items keep RegionItem's default, unlike getAllCodeItems
     * (sections) and getCodeItemsForCurrentState (items).
     */
    public ArrayList<SelectRegionAdapter.RegionItem> findCodeItemsByAreaPrefix(String search_key) {
        ArrayList<SelectRegionAdapter.RegionItem> list = new ArrayList<SelectRegionAdapter.RegionItem>();
        if (null == search_key || search_key.trim().length() == 0) {
            return list;
        }
        Cursor cursor = null;
        try {
            openDatabase();

            String selection = "area like ?";
            cursor = database.query("tb_private_code", null, selection, new String[]{search_key + "%"}, null, null, "_id asc");
            if (cursor != null) {
                //generate index
                int index_country_code = cursor.getColumnIndex("country_code");
                int index_area_code = cursor.getColumnIndex("area_code");
                int index_state = cursor.getColumnIndex("state");
                int index_area = cursor.getColumnIndex("area");

                while (cursor.moveToNext()) {
                    SelectRegionAdapter.RegionItem item = new SelectRegionAdapter.RegionItem();
                    CodeBean bean = new CodeBean();
                    bean.countryCode = cursor.getInt(index_country_code);
                    bean.areaCode = cursor.getInt(index_area_code);
                    bean.displayNumber = cursor.getString(index_state);
                    bean.formattedNumber = cursor.getString(index_area);
                    item.code = bean;
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Lists the area codes whose state equals the text from TrialNumberManager.getPhoneNumberText,
     * one TYPE_ITEM entry per distinct area_code in _id order. When TextUtil.isEmpty reports that
     * text as empty, an empty list is returned without opening the database.
     */
    public ArrayList<SelectRegionAdapter.RegionItem> getCodeItemsForCurrentState() {
        ArrayList<SelectRegionAdapter.RegionItem> list = new ArrayList<SelectRegionAdapter.RegionItem>();
        String currentState = TrialNumberManager.getInstance().getPhoneNumberText();
        if (TextUtil.isEmpty(currentState)) {
            return list;
        }

        Cursor cursor = null;
        try {
            openDatabase();

            String selection = "state = ?";
            // Grouping by area_code collapses repeated area codes within the matched state into
            // one entry each.
            cursor = database.query("tb_private_code", null, selection, new String[]{currentState}, "area_code", null, "_id asc");
            if (cursor != null) {
                //generate index
                int index_country_code = cursor.getColumnIndex("country_code");
                int index_area_code = cursor.getColumnIndex("area_code");
                int index_state = cursor.getColumnIndex("state");
                int index_area = cursor.getColumnIndex("area");

                while (cursor.moveToNext()) {
                    SelectRegionAdapter.RegionItem item = new SelectRegionAdapter.RegionItem();
                    CodeBean bean = new CodeBean();
                    bean.countryCode = cursor.getInt(index_country_code);
                    bean.areaCode = cursor.getInt(index_area_code);
                    bean.displayNumber = cursor.getString(index_state);
                    bean.formattedNumber = cursor.getString(index_area);
                    item.code = bean;
                    item.type = SelectRegionAdapter.RegionItem.TYPE_ITEM;
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return list;
    }

    /**
     * Whether an area code is one of a fixed set of Canadian area codes.
     */
    public boolean isKnownCanadaAreaCode(int areaCode) {
        boolean isValid = false;

        // Decided from constants only, with no database access; any value outside these cases,
        // including zero and negatives, falls through to false.
        switch (areaCode) {
            case 204:
            case 250:
            case 289:
            case 306:
            case 403:
            case 416:
            case 418:
            case 450:
            case 506:
            case 514:
            case 519:
            case 604:
            case 613:
            case 647:
            case 705:
            case 709:
            case 778:
            case 780:
            case 807:
            case 819:
            case 867:
            case 902:
            case 905:
                isValid = true;
                break;
        }
        return isValid;
    }

    /**
     * Whether an area code belongs to Canada, looked up in the bundled database.
     */
    public boolean isCanadaAreaCode(int areaCode) {
        // isValid starts false and only becomes true once a matching row is found, so every
        // failure path, exceptions included, answers false.
        boolean isValid = false;
        ArrayList<CodeBean> canadas = new ArrayList<CodeBean>();
        // Values below 200 are rejected before the database is opened; for example 150 returns
        // false at once.
        if (areaCode < 200) {
            return isValid;
        }
        Cursor cursor = null;
        try {
            openDatabase();

            // The int is appended directly, so 416 gives the selection area_code=416 and no
            // selection arguments are needed.
            String selection = "area_code" + "=" + areaCode;
            cursor = database.query("tb_private_code", null, selection, null, null, null, null);
            if (cursor != null) {
                //generate index
                int index_country_code = cursor.getColumnIndex("country_code");
                int index_area_code = cursor.getColumnIndex("area_code");
                int index_state = cursor.getColumnIndex("state");
                int index_area = cursor.getColumnIndex("area");

                // Scans the rows for this area code and stops at the first whose state is exactly
                // "Canada"; the comparison is case-sensitive and a null state never matches.
                while (cursor.moveToNext()) {
                    CodeBean bean = new CodeBean();
                    bean.countryCode = cursor.getInt(index_country_code);
                    bean.areaCode = cursor.getInt(index_area_code);
                    bean.displayNumber = cursor.getString(index_state);
                    bean.formattedNumber = cursor.getString(index_area);
                    if (bean.displayNumber != null && bean.displayNumber.equals("Canada")) {
                        isValid = true;
                        break;
                    }
                }
            } else {
                closeDatabase();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return isValid;
    }
}
