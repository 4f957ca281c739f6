package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.billing.android.CallPlanState;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;
import java.util.Collection;
import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

    private static final String TAG = "TelviVexTableOperation";

    /**
     * Marks a private number of the user as read.
     *
     * @param userId      Current user id.
     * @param phoneNumber The phone number.
     * @return Whether a row was updated.
     */
    public static final boolean markPhoneNumberRead(String userId,
                                                    String phoneNumber) {
        boolean ret = false;
        // Empty arguments return false without opening the database.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber)) {
            return false;
        }
        Context context = UserSession.getInstance().getAppContext();
        SQLiteDatabase db = openDatabase(context);
        int result = 0;
        try {
            ContentValues cvalue = new ContentValues();
            cvalue.put("readFlag", 1);
            db.beginTransaction();
            // Every matching row is marked, not just one; the method returns true if at least one
            // row changed.
            result += db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                    new String[]{userId, phoneNumber});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception leaves result at 0, so the method reports false and the transaction is
            // not marked successful.
            e.printStackTrace();
        } finally {
            // The transaction is ended before the handle is passed to closeCursor, and this runs
            // on both the success and the exception path.
            db.endTransaction();
            DatabaseTables.closeCursor(db, null);
        }
        if (result > 0)
            ret = true;
        return ret;
    }

    /**
     * Reads the call plan of the current user with the highest plan id.
     */
    public static final Callplan queryLatestCallPlan() {
        Context context = UserSession.getInstance().getAppContext();
        Callplan callPlan = null;
        int userId = UserSession.getInstance().getCurrentUserId();

        SQLiteDatabase db = openDatabase(context);

        Cursor cur = null;
        try {
            // Sorting by planId descending makes the first row the plan with the highest id;
            // userId is an int, so putting it straight into the selection is plain digits.
            cur = db.query("tb_private_trialcall", null, "userId=" + userId, null, null, null, "planId desc");

            // The finally block still runs on this early return, so the database handle is still
            // passed to closeCursor.
            if (cur == null)
                return null;

            // The gift flag, gift sender and subscription receipt live in the generic short
            // columns 1 to 3. A column name missing from the table gives index -1, and reading it
            // throws into the catch below.
            int flagColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column1);
            int senderColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column2);
            int planidColumn = cur
                    .getColumnIndex("planId");
            int planTypeColumn = cur
                    .getColumnIndex("planType");
            int productidColumn = cur
                    .getColumnIndex("productId");
            int planNameColumn = cur
                    .getColumnIndex("planName");
            int useMinInColumn = cur
                    .getColumnIndex("usedMinutesIn");
            int useMinOutColumn = cur
                    .getColumnIndex("usedMinutesOut");
            int maxMinColumn = cur
                    .getColumnIndex("maxTotalMinutes");
            int useTxtInColumn = cur
                    .getColumnIndex("usedTextsIn");
            int useTxtOutColumn = cur
                    .getColumnIndex("usedTextsOut");
            int maxTxtColumn = cur
                    .getColumnIndex("maxTotalTexts");
            int expColumn = cur
                    .getColumnIndex("expiration");
            int startColumn = cur
                    .getColumnIndex("startTime");
            int endColumn = cur
                    .getColumnIndex("endTime");
            int phoneColumn = cur
                    .getColumnIndex("phoneNumber");

            int subscriptionReceiptColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column3);

            if (cur.moveToNext()) {
                // The plan is created before its fields are read; if a read below throws, the
                // catch keeps it, so a partly filled plan is returned instead of null.
                callPlan = new Callplan();
                callPlan.planId = cur.getInt(planidColumn);
                callPlan.planType = cur.getInt(planTypeColumn);
                callPlan.productId = cur.getString(productidColumn);
                callPlan.planName = cur.getString(planNameColumn);
                callPlan.usedMinutesIn = cur.getInt(useMinInColumn);
                callPlan.usedMinutesOut = cur.getInt(useMinOutColumn);
                callPlan.maxTotalMinutes = cur.getInt(maxMinColumn);
                callPlan.usedTextsIn = cur.getInt(useTxtInColumn);
                callPlan.usedTextsOut = cur.getInt(useTxtOutColumn);
                callPlan.maxTotalTexts = cur.getInt(maxTxtColumn);
                callPlan.expiration = cur.getInt(expColumn);
                callPlan.startTime = cur.getLong(startColumn);
                callPlan.endTime = cur.getLong(endColumn);
                callPlan.phoneNum = cur.getString(phoneColumn);
                callPlan.giftFlag = cur.getInt(flagColumn);
                callPlan.giftSender = cur.getLong(senderColumn);

                callPlan.subscriptionReceipt = cur.getString(subscriptionReceiptColumn);
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "queryCallPlan invalid: " + e.toString());
            e.printStackTrace();
        } finally {
            DatabaseTables.closeCursor(db, cur);
        }

        return callPlan;
    }

    /**
     * Sets the status of the user's phone number to pending (6).
     *
     * @param userId Current user id.
     * @param phone  The phone number.
     * @return The result.
     */
    public static final boolean markPhoneNumberPending(String userId, String phone) {
        boolean ret = false;

        // Only the phone number is checked; userId goes into the selection arguments as given.
        if (TextUtil.isEmpty(phone)) {
            Logger.logInfo(TAG, "updatePhoneNumberToPending==null");
            return false;
        }

        Context context = UserSession.getInstance().getAppContext();
        SQLiteDatabase db = openDatabase(context);
        int result = 0;
        try {

            ContentValues cvalue = new ContentValues();
            // Status 6 is the pending status this method is named for.
            cvalue.put("status", 6);
            db.beginTransaction();
            result += db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                    new String[]{userId, phone});

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
            DatabaseTables.closeCursor(db, null);
        }

        // The log line is written whether or not the update succeeded.
        Logger.logInfo(TAG, userId + ", updatePhoneNumberToPending==result:"
                + (result > 0) + ", phoneNumber:" + phone);
        if (result > 0)
            ret = true;

        return ret;
    }

    /**
     * Reads the call plan with the given plan id.
     */
    public static final Callplan queryCallPlanById(long planId) {
        Context context = UserSession.getInstance().getAppContext();
        Callplan callPlan = null;

        // Negative ids return null before the database is opened.
        if (planId < 0)
            return null;

        SQLiteDatabase db = TelviVexTableOperation.openDatabase(context);

        Cursor cur = null;
        try {
            // There is no ORDER BY, so if several rows share this planId, whichever one SQLite
            // returns first is used.
            cur = db.query("tb_private_trialcall", null, "planId=" + planId, null, null, null, null);

            if (cur == null)
                return null;

            int flagColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column1);
            int senderColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column2);
            int planidColumn = cur
                    .getColumnIndex("planId");
            int planTypeColumn = cur
                    .getColumnIndex("planType");
            int productidColumn = cur
                    .getColumnIndex("productId");
            int planNameColumn = cur
                    .getColumnIndex("planName");
            int useMinInColumn = cur
                    .getColumnIndex("usedMinutesIn");
            int useMinOutColumn = cur
                    .getColumnIndex("usedMinutesOut");
            int maxMinColumn = cur
                    .getColumnIndex("maxTotalMinutes");
            int useTxtInColumn = cur
                    .getColumnIndex("usedTextsIn");
            int useTxtOutColumn = cur
                    .getColumnIndex("usedTextsOut");
            int maxTxtColumn = cur
                    .getColumnIndex("maxTotalTexts");
            int expColumn = cur
                    .getColumnIndex("expiration");
            int startColumn = cur
                    .getColumnIndex("startTime");
            int endColumn = cur
                    .getColumnIndex("endTime");
            int phoneColumn = cur
                    .getColumnIndex("phoneNumber");

            int subscriptionReceiptColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column3);

            if (cur.moveToNext()) {
                // If a read below throws, the catch keeps this object, so a partly filled plan is
                // returned instead of null.
                callPlan = new Callplan();
                callPlan.planId = cur.getInt(planidColumn);
                callPlan.planType = cur.getInt(planTypeColumn);
                callPlan.productId = cur.getString(productidColumn);
                callPlan.planName = cur.getString(planNameColumn);
                callPlan.usedMinutesIn = cur.getInt(useMinInColumn);
                callPlan.usedMinutesOut = cur.getInt(useMinOutColumn);
                callPlan.maxTotalMinutes = cur.getInt(maxMinColumn);
                callPlan.usedTextsIn = cur.getInt(useTxtInColumn);
                callPlan.usedTextsOut = cur.getInt(useTxtOutColumn);
                callPlan.maxTotalTexts = cur.getInt(maxTxtColumn);
                callPlan.expiration = cur.getInt(expColumn);
                callPlan.startTime = cur.getLong(startColumn);
                callPlan.endTime = cur.getLong(endColumn);
                callPlan.phoneNum = cur.getString(phoneColumn);
                callPlan.giftFlag = cur.getInt(flagColumn);
                callPlan.giftSender = cur.getLong(senderColumn);

                callPlan.subscriptionReceipt = cur.getString(subscriptionReceiptColumn);

                Logger.logInfo(
                        TAG,
                        "phone callplan detail : callplan.productId:"
                                + callPlan.productId + ", callplan.phoneNum:"
                                + callPlan.phoneNum + ", callplan.planName:"
                                + callPlan.planName + ", callplan.usedMinutesIn:"
                                + callPlan.usedMinutesIn + ", callplan.usedMinutesout:"
                                + callPlan.usedMinutesOut + ", callplan.maxTotalMinutes:"
                                + callPlan.maxTotalMinutes + ", callplan.usedTextsIn:"
                                + callPlan.usedTextsIn + ", callplan.usedTextsOut:"
                                + callPlan.usedTextsOut + ", callplan.maxTotalTexts:"
                                + callPlan.maxTotalTexts + ", giftFlag:"
                                + callPlan.giftFlag + ", sender:"
                                + callPlan.giftSender);
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "callplan detail: " + e.toString());
            e.printStackTrace();
        } finally {
            DatabaseTables.closeCursor(db, cur);
        }

        return callPlan;
    }


    /**
     * Update voicemail setting, voicemailStatus, useVoicemail, voicemailId, forwardFlag,
     * forwardNumber, forwardCountryCode, forwardDestCode etc.
     *
     * @param userId      Current user id.
     * @param phoneBean   The phone bean to save.
     */
    public static final void updatePhoneNumberSettings(String userId, PhoneBean phoneBean) {
        // A null bean is logged and ignored, and the database is never opened.
        if (phoneBean == null) {
            Logger.logInfo(TAG, "updatePhoneNumber==null");
            return;
        }

        Context context = UserSession.getInstance().getAppContext();
        SQLiteDatabase db = openDatabase(context);
        try {

            // Every listed column is overwritten from the bean, so fields the bean leaves unset
            // overwrite the stored values too.
            ContentValues cvalue = new ContentValues();
            cvalue.put("defaultGreetings", phoneBean.defaultGreetings);
            cvalue.put("voicemailStatus", phoneBean.voicemailStatus);
            cvalue.put("useVoicemail", phoneBean.useVoicemail);
            // The voicemail id, region and priority are stored in the generic columns data4, data3
            // and data2.
            cvalue.put("data4", phoneBean.voicemailId);
            // The boolean forward flag is stored as 1 or 0.
            cvalue.put("callForwardFlag", phoneBean.callForwardFlag ? 1 : 0);
            cvalue.put("forwardNumber", phoneBean.forwardNumber);
            cvalue.put("forwardCountryCode", phoneBean.forwardCountryCode);
            cvalue.put("forwardDestCode", phoneBean.forwardDestCode);
            cvalue.put("data3", phoneBean.region);
            cvalue.put("data2", phoneBean.priority);

            db.beginTransaction();
            // The number of updated rows is not checked; a phone number with no matching row
            // changes nothing and reports nothing to the caller.
            db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                    new String[]{userId, phoneBean.phoneNumber});

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
            DatabaseTables.closeCursor(db, null);
        }
    }


    /**
     * Reads the call plan joined with the user's phone number.
     *
     * @param userId   Current user id.
     * @param phoneNum The phone number to query.
     * @return The callplan got.
     */
    public static final Callplan queryCallPlanByPhoneNumber(String userId,
                                                            String phoneNum) {
        Context context = UserSession.getInstance().getAppContext();
        Callplan callPlan = null;
        // Empty ids return null without opening the database.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNum)) {
            return null;
        }

        SQLiteDatabase db = TelviVexTableOperation.openDatabase(context);

        Cursor cur = null;
        try {

            Logger.logInfo(TAG, "queryCallPlan, pn:" + phoneNum + ", userId::"
                    + userId);
            // Arguments bind in order: phoneNum for phoneNumber, then userId. The query has no
            // ORDER BY, so the row read below is whichever one SQLite returns first.
            cur = db.rawQuery("select * from tb_private_trialcall pt LEFT JOIN (select planId planid from tb_private_number where phoneNumber = ?  and userId = ?  ) pn ON pt.planId=pn.planid ",
                    new String[]{phoneNum, userId + ""});

            if (cur == null)
                return null;

            // Unlike the other call plan reads, the gift flag and gift sender are not read here
            // and keep whatever Callplan starts with.
            int planidColumn = cur
                    .getColumnIndex("planId");
            int planTypeColumn = cur
                    .getColumnIndex("planType");
            int productidColumn = cur
                    .getColumnIndex("productId");
            int planNameColumn = cur
                    .getColumnIndex("planName");
            int useMinInColumn = cur
                    .getColumnIndex("usedMinutesIn");
            int useMinOutColumn = cur
                    .getColumnIndex("usedMinutesOut");
            int maxMinColumn = cur
                    .getColumnIndex("maxTotalMinutes");
            int useTxtInColumn = cur
                    .getColumnIndex("usedTextsIn");
            int useTxtOutColumn = cur
                    .getColumnIndex("usedTextsOut");
            int maxTxtColumn = cur
                    .getColumnIndex("maxTotalTexts");
            int expColumn = cur
                    .getColumnIndex("expiration");
            int startColumn = cur
                    .getColumnIndex("startTime");
            int endColumn = cur
                    .getColumnIndex("endTime");
            int subscriptionReceiptColumn = cur
                    .getColumnIndex(DatabaseTables.DataColumnsShort.column3);

            if (cur.moveToNext()) {
                callPlan = new Callplan();
                callPlan.planId = cur.getInt(planidColumn);
                callPlan.planType = cur.getInt(planTypeColumn);
                callPlan.productId = cur.getString(productidColumn);
                callPlan.planName = cur.getString(planNameColumn);
                callPlan.usedMinutesIn = cur.getInt(useMinInColumn);
                callPlan.usedMinutesOut = cur.getInt(useMinOutColumn);
                callPlan.maxTotalMinutes = cur.getInt(maxMinColumn);
                callPlan.usedTextsIn = cur.getInt(useTxtInColumn);
                callPlan.usedTextsOut = cur.getInt(useTxtOutColumn);
                callPlan.maxTotalTexts = cur.getInt(maxTxtColumn);
                callPlan.expiration = cur.getInt(expColumn);
                callPlan.startTime = cur.getLong(startColumn);
                callPlan.endTime = cur.getLong(endColumn);
                // The phone number is taken from the argument, not read from the cursor.
                callPlan.phoneNum = phoneNum;

                callPlan.subscriptionReceipt = cur.getString(subscriptionReceiptColumn);

                Logger.logInfo(
                        TAG,
                        "phone callplan detail : callplan.productId:"
                                + callPlan.productId + ", callplan.phoneNum:"
                                + callPlan.phoneNum + ", callplan.planName:"
                                + callPlan.planName + ", callplan.usedMinutesIn:"
                                + callPlan.usedMinutesIn + ", callplan.usedMinutesout:"
                                + callPlan.usedMinutesOut + ", callplan.maxTotalMinutes:"
                                + callPlan.maxTotalMinutes + ", callplan.usedTextsIn:"
                                + callPlan.usedTextsIn + ", callplan.usedTextsOut:"
                                + callPlan.usedTextsOut + ", callplan.maxTotalTexts:"
                                + callPlan.maxTotalTexts);
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "callplan detail: " + e.toString());
            e.printStackTrace();
        } finally {
            DatabaseTables.closeCursor(db, cur);
        }

        return callPlan;
    }


    /**
     * Sets the current plan id on the phone numbers of the first call plan.
     *
     * @param userId      Current user id.
     * @param callplanses The call plans; only the phone numbers of the first one are used.
     */
    public static final void updatePhoneNumbersCallPlanId(String userId,
                                                          Collection<Callplan> callplanses) {
        Context context = UserSession.getInstance().getAppContext();
        TelviVexTableOperation.openDatabase(context);

        SQLiteDatabase db = openDatabase(context);

        // The transaction begins before the try, so the finally block always has one to end, even
        // when the collection is null or empty.
        db.beginTransaction();
        try {
            if (callplanses != null && !callplanses.isEmpty()) {
                // The plan id comes from CallPlanState, not from the passed call plans; only their
                // phone numbers are used.
                int id = CallPlanState.getInstance().getPlanId();
                ContentValues cvalue = new ContentValues();
                cvalue.put("planId", id);

                Vector<String> phoneNums = null;
                // Only the first call plan in iteration order is used; the phone numbers of any
                // later plans are ignored.
                if (callplanses.iterator().hasNext()) {
                    phoneNums = callplanses.iterator().next().phoneNums;
                }

                if (phoneNums == null || phoneNums.isEmpty()) {
                    return;
                }

                int result = 0;
                for (String phoneNumber : phoneNums) {
                    result = db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                            new String[]{userId, phoneNumber});
                }

                // result is overwritten on each pass, so the logged count is that of the last
                // phone number's update only.
                Logger.logInfo(TAG, "update C" + result + " nowCId:" + id);
            }
            // A null or empty collection still reaches here and commits an empty transaction
            // without writing anything.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updatePhoneNumbersCallPlanId, e:"
                    + e.getMessage());

        } finally {
            db.endTransaction();
            DatabaseTables.closeCursor(db, null);
        }

    }
}
