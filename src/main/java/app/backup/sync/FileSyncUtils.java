/*
 * Moves note records between the app's note store and a backup, and converts between date-time
 * strings and second-based timestamp strings. syncAllFolders exports every raw note record to the
 * given database path. applyToFolder imports the records of one category under a safe file ID.
 */
package app.backup.sync;

import android.content.Context;

import j.a.a.g.model.RecordInfo;
import app.telvivex.db.NoteDao;
import album.db.NoteTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Locale;

public class FileSyncUtils {

    public static void syncAllFolders(Context context, String dbPath){
        List<RecordInfo> recordList = NoteDao.getRawNoteList2(context);
        for (RecordInfo recordinfo : recordList) {
            NoteTable.exportRecord(context, recordinfo, dbPath);
        }
    }

    /**
     * Tries the seconds pattern first and falls back to the minutes pattern, both read in the
     * default time zone. The result is seconds as a double string, so 1500 ms gives "1.5", and
     * real epoch values print in exponent form such as "1.7E9". If neither pattern parses, it
     * returns "".
     */
    public static String parseDateToTimestamp(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.ENGLISH);
        Date date = null;
        try {
            date= sdf.parse(dateStr);
        } catch (ParseException e) {
            try {
                date = sdf2.parse(dateStr);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        long timeStamp = 0l;
        if(null != date){
            timeStamp = date.getTime();
            return timeStamp/1000.0d + "" ;
        }
        return "";
    }

    /**
     * Reverses parseDateToTimestamp: "1.5" becomes 1500 ms, truncated to a long, and is formatted
     * with seconds precision. A null or non-numeric input is caught and returns null.
     */
    public static String formatTimestamp(String dateStr) {
        String mDate = null;
        try {
            double tt = Double.parseDouble(dateStr)*1000;
            long time = (long) tt;
            Date date = new Date(time);
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            mDate = sd.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDate;
    }

    public static void applyToFolder(Context context, String itemcategory, String safeFileID){
        ArrayList<RecordInfo> recordList = NoteTable.queryRecords(context,itemcategory);
        for (RecordInfo recordinfo : recordList) {
            NoteTable.importRecord(context, recordinfo, safeFileID);
        }
    }


}
