package app.telvivex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.telvivex.gateway.GatewaySendResult;
import app.telvivex.gateway.TelviVexGateway;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

/**
 * The briveToManagerInChat table: per private number, its SMS gateways (primary and backup
 * gateway ids with their pids), the last secretary alarm time (briveToPreviousAlarmTime), the
 * last expiry reminder time (data1) and, for gateways fetched for a pair of numbers, the own
 * number (data2). TelviVexGateway carries the primary gateway in gatewayTime / gatewayCode and
 * the backup in gatewayId / gatewayNumber. Listings come back as GatewaySendResult: text is the
 * number, count the row id, msgId the last expiry reminder and time the last secretary alarm.
 */
public class BriveToStore {

    private static final String TABLE = "briveToManagerInChat";
    private static final String MY_PHONE = DatabaseHelper.DataColumnsShort.column2;
    private static final String REMIND_TIME = DatabaseHelper.DataColumnsShort.column1;

    private static SQLiteDatabase openDatabase() {
        DatabaseHelper.getInstanceForContext(UserSession.getInstance().getAppContext());
        return DatabaseHelper.instance.getWritableDatabase();
    }

    private static String currentUser() {
        return String.valueOf(UserSession.getInstance().getCurrentUserId());
    }

    /** Adds a row for each of the user's numbers that has none yet. */
    public static void saveNumbers(Collection<PrivatePhoneItemOfMine> phones) {
        if (phones == null) {
            return;
        }
        SQLiteDatabase db = openDatabase();
        for (PrivatePhoneItemOfMine phone : phones) {
            Cursor cursor = db.query(TABLE, new String[]{"id"}, "phoneNumber=? and authorityId=?",
                    new String[]{phone.phoneNumber, currentUser()}, null, null, null);
            boolean exists = cursor.moveToFirst();
            DatabaseHelper.closeCursor(db, cursor);
            if (!exists) {
                ContentValues values = new ContentValues();
                values.put("phoneNumber", phone.phoneNumber);
                values.put("authorityId", currentUser());
                values.put("briveToPreviousAlarmTime", "0");
                values.put(REMIND_TIME, "0");
                db.insert(TABLE, null, values);
            }
        }
    }

    /** The user's numbers with their last expiry reminder time, for scheduling the reminders. */
    public static ArrayList<GatewaySendResult> listPendingNumbers() {
        return list("authorityId=?", new String[]{currentUser()});
    }

    /** The user's numbers with their last secretary alarm time. */
    public static ArrayList<GatewaySendResult> listNumbersForAuthority() {
        return list("authorityId=?", new String[]{currentUser()});
    }

    /** The row with this id, or null. */
    public static GatewaySendResult getById(int id) {
        ArrayList<GatewaySendResult> rows = list("id=?", new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Sets one column of the user's row for this number. */
    public static void updateColumn(String column, String value, String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        openDatabase().update(TABLE, values, "phoneNumber=? and authorityId=?",
                new String[]{phoneNumber, currentUser()});
    }

    /** Fills the gateway fields from the row of this number; leaves them as they are without one. */
    public static void loadGateway(String phoneNumber, TelviVexGateway gateway) {
        load("phoneNumber=?", new String[]{phoneNumber}, gateway);
    }

    /** Like loadGateway, for the row fetched for this pair of numbers. */
    public static void loadGatewayByData(String phoneNumber, TelviVexGateway gateway, String myPhone) {
        load("phoneNumber=? and " + MY_PHONE + "=?", new String[]{phoneNumber, myPhone}, gateway);
    }

    /** Stores the gateways of this number in its existing row; false when there is none. */
    public static boolean updateGateway(TelviVexGateway gateway, String phoneNumber) {
        return openDatabase().update(TABLE, gatewayValues(gateway), "phoneNumber=?",
                new String[]{phoneNumber}) > 0;
    }

    /** Stores the gateways of this pair of numbers in its existing row; false when there is none. */
    public static boolean updateGatewayByData(TelviVexGateway gateway, String phoneNumber, String myPhone) {
        return openDatabase().update(TABLE, gatewayValues(gateway), "phoneNumber=? and " + MY_PHONE + "=?",
                new String[]{phoneNumber, myPhone}) > 0;
    }

    /** A new row for this number; forCurrentUser ties it to the logged-in user. */
    public static long insertBriveTo(TelviVexGateway gateway, boolean forCurrentUser, String phoneNumber) {
        ContentValues values = gatewayValues(gateway);
        values.put("phoneNumber", phoneNumber);
        if (forCurrentUser) {
            values.put("authorityId", currentUser());
        }
        return openDatabase().insert(TABLE, null, values);
    }

    /** A new row for this pair of numbers; forCurrentUser ties it to the logged-in user. */
    public static long insertBriveToWithData(TelviVexGateway gateway, boolean forCurrentUser, String phoneNumber, String myPhone) {
        ContentValues values = gatewayValues(gateway);
        values.put("phoneNumber", phoneNumber);
        values.put(MY_PHONE, myPhone);
        if (forCurrentUser) {
            values.put("authorityId", currentUser());
        }
        return openDatabase().insert(TABLE, null, values);
    }

    private static ContentValues gatewayValues(TelviVexGateway gateway) {
        ContentValues values = new ContentValues();
        values.put("gatewayPrimary", String.valueOf(gateway.gatewayTime));
        values.put("gatewayPrimaryPids", gateway.gatewayCode);
        values.put("gatewayBackup", String.valueOf(gateway.gatewayId));
        values.put("gatewayBackupPids", gateway.gatewayNumber);
        return values;
    }

    private static void load(String where, String[] args, TelviVexGateway gateway) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, where, args, null, null, "id desc");
            if (cursor.moveToFirst()) {
                gateway.gatewayTime = toLong(cursor.getString(cursor.getColumnIndex("gatewayPrimary")));
                gateway.gatewayCode = cursor.getString(cursor.getColumnIndex("gatewayPrimaryPids"));
                gateway.gatewayId = toLong(cursor.getString(cursor.getColumnIndex("gatewayBackup")));
                gateway.gatewayNumber = cursor.getString(cursor.getColumnIndex("gatewayBackupPids"));
            }
        } catch (Exception e) {
            Logger.logError("BriveToStore", "load, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
    }

    private static ArrayList<GatewaySendResult> list(String where, String[] args) {
        ArrayList<GatewaySendResult> list = new ArrayList<GatewaySendResult>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, where, args, null, null, "id asc");
            while (cursor.moveToNext()) {
                GatewaySendResult row = new GatewaySendResult();
                row.setCount(cursor.getInt(cursor.getColumnIndex("id")));
                row.setText(cursor.getString(cursor.getColumnIndex("phoneNumber")));
                row.setMsgId(toLong(cursor.getString(cursor.getColumnIndex(REMIND_TIME))));
                row.setTime(toLong(cursor.getString(cursor.getColumnIndex("briveToPreviousAlarmTime"))));
                list.add(row);
            }
        } catch (Exception e) {
            Logger.logError("BriveToStore", "list, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return list;
    }

    private static long toLong(String text) {
        try {
            return text == null ? 0L : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
