package com.dt.client.android.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dt.client.android.analytics.bean.DTEventBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件本地缓存: events wait here (oldest first) until they are reported.
 */
public class DTDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "dt_event";
    private static volatile DTDBHelper sInstance;

    private DTDBHelper(Context context) {
        super(context, DTConstant.DB_NAME, null, DTConstant.DB_VERSION);
    }

    private static DTDBHelper get() {
        if (sInstance == null) {
            synchronized (DTDBHelper.class) {
                if (sInstance == null)
                    sInstance = new DTDBHelper(DTEventManager.getInstance().getContext());
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, appName TEXT, userid INTEGER,"
                + " country TEXT, sign TEXT, bid TEXT, idfa TEXT, osVersion TEXT, appVersion TEXT, osType TEXT,"
                + " deviceid TEXT, sessionid TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public static synchronized void addEventData(DTEventBean bean) {
        ContentValues values = new ContentValues();
        values.put("appName", bean.getAppName());
        values.put("userid", bean.getUserid());
        values.put("country", bean.getCountry());
        values.put("sign", bean.getSign());
        values.put("bid", bean.getBid());
        values.put("idfa", bean.getIdfa());
        values.put("osVersion", bean.getOsVersion());
        values.put("appVersion", bean.getAppVersion());
        values.put("osType", bean.getOsType());
        values.put("deviceid", bean.getDeviceid());
        values.put("sessionid", bean.getSessionid());
        values.put("data", bean.getData());
        bean.setId(get().getWritableDatabase().insert(TABLE, null, values));
    }

    /**
     * The oldest events, at most limit.
     */
    public static synchronized List<DTEventBean> getEventData(int limit) {
        List<DTEventBean> list = new ArrayList<>();
        Cursor c = get().getReadableDatabase().query(TABLE, null, null, null, null, null, "_id ASC", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                DTEventBean bean = new DTEventBean();
                bean.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                bean.setAppName(c.getString(c.getColumnIndexOrThrow("appName")));
                bean.setUserid(c.getLong(c.getColumnIndexOrThrow("userid")));
                bean.setCountry(c.getString(c.getColumnIndexOrThrow("country")));
                bean.setSign(c.getString(c.getColumnIndexOrThrow("sign")));
                bean.setBid(c.getString(c.getColumnIndexOrThrow("bid")));
                bean.setIdfa(c.getString(c.getColumnIndexOrThrow("idfa")));
                bean.setOsVersion(c.getString(c.getColumnIndexOrThrow("osVersion")));
                bean.setAppVersion(c.getString(c.getColumnIndexOrThrow("appVersion")));
                bean.setOsType(c.getString(c.getColumnIndexOrThrow("osType")));
                bean.setDeviceid(c.getString(c.getColumnIndexOrThrow("deviceid")));
                bean.setSessionid(c.getString(c.getColumnIndexOrThrow("sessionid")));
                bean.setData(c.getString(c.getColumnIndexOrThrow("data")));
                list.add(bean);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static synchronized void deleteEventData(List<DTEventBean> beans) {
        SQLiteDatabase db = get().getWritableDatabase();
        for (DTEventBean bean : beans) {
            db.delete(TABLE, "_id = ?", new String[]{String.valueOf(bean.getId())});
        }
    }

    public static synchronized long getEventCount() {
        return DatabaseUtils.queryNumEntries(get().getReadableDatabase(), TABLE);
    }
}
