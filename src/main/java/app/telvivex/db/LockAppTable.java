/*
 * Persists per-app lock settings in the appLock table, where rows are keyed by package name and
 * authorityId. saveLockApp upserts a row inside a transaction, unlockAll turns isLockOn off across
 * the table, and getLockedApps and getLockInfo read rows back into LockAppData. Each of these four
 * takes the writable database from getDatabase, using the application context held by UserSession.
 * Each then passes the database, with any cursor it opened, to DatabaseHelper.closeCursor in a
 * finally block.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.TextUtil;

import java.util.ArrayList;

import app.session.UserSession;
import app.util.Logger;
import ws.cysano.im.model.applockmanager.LockAppData;

public class LockAppTable {
    /**
     * Tag for this class's Logger lines; it is public and not final, so other code can reassign
     * it.
     */
    public static String TAG = "LockAppTableOperation";
    /**
     * Returns the shared writable database. Callers release it through DatabaseHelper.closeCursor.
     */
    public static final SQLiteDatabase getDatabase(Context context){
        // getInstanceForContext sets up the shared DatabaseHelper.instance that the next line
        // reads, so the two must stay in this order.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        return db;
    }

    /**
     * Tries an UPDATE keyed on the package name and the data's own authorityId, and inserts only
     * when that changed no row. The insert swaps authorityId for the current session user, so data
     * carrying another id is stored under the session user. Returns true when the update hit a row
     * or the insert produced a row ID; null data returns false.
     */
    public static boolean saveLockApp(LockAppData data){
        if(data==null){
            return false;
        }
        int userId = UserSession.getInstance().getCurrentUserId();
        ContentValues values = new ContentValues();
        values.put("packageName",data.getPackageName());
        values.put("appName",data.getAppName());
        values.put("imgPath",data.getImgPath());
        values.put("resId",data.getResId());
        values.put("imageType",data.getImageType());
        values.put("isLockOn",data.getIsLockOn());
        values.put("authorityId",data.getAuthorityId());
        values.put("showPwdInput",data.getShowPwdInput());
        SQLiteDatabase realDb = getDatabase(UserSession.getInstance().getAppContext());
        long count = 0;
        try {
            realDb.beginTransaction();
            count = realDb.update("appLock", values,
                    "packageName = ? and authorityId = ? ",
                    new String[]{
                            data.getPackageName(),
                            ""+data.getAuthorityId()
            });
            // update never returns a negative count, so count is 0 on this branch; after the += it
            // holds the insert's row ID, or -1 when the insert fails.
            if(count<=0){
                Logger.logInfo(TAG,"update applock data , packageName: "+data.getPackageName()+", userId:"+data.getAuthorityId()+",  count "+count+" , so need insert");
                values.put("authorityId", userId);
                count += realDb.insert("appLock", null, values);
            }else {
                Logger.logInfo(TAG,"update applock data , packageName: "+data.getPackageName()+", userId:"+data.getAuthorityId()+",  count "+count+" ,  update ok");
            }
            // Marking success commits both steps at endTransaction. If anything above throws, this
            // line is skipped and endTransaction rolls back, while the return value still reflects
            // count as it stood.
            realDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realDb.endTransaction();
            DatabaseHelper.closeCursor(realDb, null);
        }
        return count>0;
    }

    /**
     * Turns off the lock on every row with isLockOn = 1, for all authorityIds at once. It returns
     * true even when nothing changed or the update threw, so the result says nothing about
     * success.
     */
    public static boolean unlockAll(){
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        ContentValues values = new ContentValues();
        values.put("isLockOn",0);
        try {
            db.beginTransaction();
            long count = db.update("appLock",values, "isLockOn = ? ",
                    new String[]{"1"});
            Logger.logInfo(TAG, "off all locked app :" + (count > 0));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        return true;
    }


    /**
     * Returns every row with isLockOn = 1 across all authorityIds, not only the session user's.
     * The list is empty when none match, and null only if the query throws before the list is
     * created.
     */
    public static ArrayList<LockAppData> getLockedApps(){
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        ArrayList<LockAppData> appLockList = null;
        Cursor cursor = null;
        try{
            cursor = db.query("appLock",
                    null,
                    "isLockOn = ? ",
                    new String[]{"1"},
                    null,null,null);
            if(cursor!=null){
                appLockList = new ArrayList<LockAppData>();
                LockAppData data = null;
                // Column indexes are looked up once before the loop and reused for every row.
                int idIndex = cursor.getColumnIndex("id");
                int packageNameIndex = cursor.getColumnIndex("packageName");
                int appNameIndex = cursor.getColumnIndex("appName");
                int imgPathIndex = cursor.getColumnIndex("imgPath");
                int imgIdIndex = cursor.getColumnIndex("resId");
                int imgTypeIndex = cursor.getColumnIndex("imageType");
                int isOnIndex = cursor.getColumnIndex("isLockOn");
                int pwdInputIndex = cursor.getColumnIndex("showPwdInput");
                int userIdIndex = cursor.getColumnIndex("authorityId");
                while(cursor.moveToNext()){
                    data = new LockAppData();
                    data.setId(cursor.getInt(idIndex));
                    data.setPackageName(cursor.getString(packageNameIndex));
                    String appName = cursor.getString(appNameIndex);
                    // An appName that TextUtil.isEmpty reports as empty is replaced by "", so each
                    // entry gets a non-null name.
                    if(TextUtil.isEmpty(appName)){
                        appName = "";
                    }
                    data.setAppName(appName);
                    data.setImgPath(cursor.getString(imgPathIndex));
                    data.setResId(cursor.getInt(imgIdIndex));
                    data.setImageType(cursor.getInt(imgTypeIndex));
                    data.setIsLockOn(cursor.getInt(isOnIndex));
                    data.setShowPwdInput(cursor.getInt(pwdInputIndex));
                    data.setAuthorityId(cursor.getInt(userIdIndex));
                    appLockList.add(data);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            DatabaseHelper.closeCursor(db,cursor);
        }
        return appLockList;
    }

    /**
     * Unlike getLockedApps, this filters on the current session user's id and returns that user's
     * row for the package whether its lock is on or off. It returns null when no row matches or
     * the query throws, and reads only the first matching row.
     */
    public static LockAppData getLockInfo(String packageName){
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        LockAppData data = null;
        int realUserId = UserSession.getInstance().getCurrentUserId();
        Cursor cursor = null;
        try{
            cursor = db.query("appLock",
                    null,
                    "packageName = ? and authorityId = ? ",
                    new String[]{packageName,""+realUserId},
                    null, null, null);
            // On a fresh cursor, moveToNext lands on the first row, so here it works as
            // moveToFirst would.
            if(cursor!=null && cursor.moveToNext()){
                int idIndex = cursor.getColumnIndex("id");
                int packageNameIndex = cursor.getColumnIndex("packageName");
                int appNameIndex = cursor.getColumnIndex("appName");
                int imgPathIndex = cursor.getColumnIndex("imgPath");
                int imgIdIndex = cursor.getColumnIndex("resId");
                int imgTypeIndex = cursor.getColumnIndex("imageType");
                int isOnIndex = cursor.getColumnIndex("isLockOn");
                int pwdInputIndex = cursor.getColumnIndex("showPwdInput");
                int userIdIndex = cursor.getColumnIndex("authorityId");
                data = new LockAppData();
                data.setId(cursor.getInt(idIndex));
                data.setPackageName(cursor.getString(packageNameIndex));
                String appName = cursor.getString(appNameIndex);
                if(TextUtil.isEmpty(appName)){
                    appName = "";
                }
                data.setAppName(appName);
                data.setImgPath(cursor.getString(imgPathIndex));
                data.setResId(cursor.getInt(imgIdIndex));
                data.setImageType(cursor.getInt(imgTypeIndex));
                data.setIsLockOn(cursor.getInt(isOnIndex));
                data.setShowPwdInput(cursor.getInt(pwdInputIndex));
                data.setAuthorityId(cursor.getInt(userIdIndex));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return data;
    }
}
