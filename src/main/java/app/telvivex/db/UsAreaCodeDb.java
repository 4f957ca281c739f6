/*
 * Looks up the area codes listed as nearby to a given code, using a SQLite file that ships as an
 * app asset. getInstance creates one shared object, and its constructor copies the asset into
 * StoragePaths.dataDir if the file is not already there. Each lookup opens the file, queries the
 * usAreaCodeNearbyList table, and closes the cursor and the database in finally. Because the copy
 * reads assets through UserSession's app context, that context must be available before first use.
 */
package app.telvivex.db;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.config2.StoragePaths;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class UsAreaCodeDb {
    /**
     * Created lazily by getInstance on its first call.
     */
    public static UsAreaCodeDb instance = null;
    /**
     * Replaced by each openDatabase call and closed again after every lookup.
     */
    public SQLiteDatabase database;

    public UsAreaCodeDb() {
        copyDatabaseIfMissing();
    }

    /**
     * Copies only when us_area_code.db is missing, so a file that already exists is never replaced
     * from the asset.
     */
    public static final void copyDatabaseIfMissing() {
        File us_area_code_db = new File(StoragePaths.dataDir + "us_area_code.db");
        if (!us_area_code_db.exists()) {
            AssetManager assetManager = UserSession.getInstance().getAppContext().getAssets();
            TelviVexUtil.copyAssetFile(assetManager, "us_area_code.db", StoragePaths.dataDir + "us_area_code.db");
        }
    }

    public static UsAreaCodeDb getInstance() {
        if (instance == null) {
            instance = new UsAreaCodeDb();
        }
        return instance;
    }

    public final void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public final void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * openOrCreateDatabase creates an empty file when none exists; the later query then fails on
     * the missing table, and the catch block turns that into an empty result.
     */
    public final void openDatabase() {
        //open db
        database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.dataDir + "us_area_code.db", null);
    }

    /**
     * Returns the codes from the first matching row whose nearByCode value is non-empty, split on
     * "/". For example, "201/973" becomes two entries. The result is empty when no row qualifies
     * or when an exception is caught.
     */
    public Vector<String> findNearbyAreaCodes(String areaCode) {
        Vector<String> nearbyCodes = new Vector<>();
        Cursor cursor = null;
        openDatabase();
        try {
            // query db
            String[] columns = null;
            String orderBy = null;
            String groupBy = null;
            String having = null;
            cursor = database.query("usAreaCodeNearbyList", columns,
                    "areaCode=?", new String[]{areaCode}, groupBy,
                    having, orderBy);

            if (cursor == null) {
                closeDatabase();
                return nearbyCodes;
            }

            int column = cursor.getColumnIndex("nearByCode");
            while (cursor.moveToNext()) {
                String code = cursor.getString(column);
                if (!TextUtil.isEmpty(code)) {
                    String codeArray[] = code.split("/");
                    Collections.addAll(nearbyCodes, codeArray);
                    // Returning inside try still runs finally, so the cursor and the database are
                    // closed on this path too.
                    return nearbyCodes;
                }
            }

            return nearbyCodes;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // release cursor and db
            closeCursor(cursor);
            closeDatabase();
        }

        return nearbyCodes;
    }
}
