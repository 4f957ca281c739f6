/*
 * Writes formatted log lines either to the console logger or to a timestamped file in the log
 * directory, and deletes date-named files past an age limit. The constructor opens a file only
 * when logToConsole is false and no file is ready yet. It stores the writer in a static field that
 * write then uses from anywhere. While logToConsole stays true, its starting value, every message
 * goes to Logger. The expiry helpers list files by extension and read the name before the first
 * dot as a date in the given pattern. They then delete the first such file older than the given
 * number of days.
 */
package app.session;

import android.os.Environment;

import app.config2.StoragePaths;
import app.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FileLog {
    public static OutputStreamWriter writer;
    /**
     * Used for file names; unlike logFormat, which prefixes each line, it has no colons.
     */
    public static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");
    public static SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static boolean fileReady = false;
    public static String logTag = "FileLog";
    /**
     * Starts true, so by default the constructor returns at once and write never touches a file.
     */
    public static boolean logToConsole = true;
    /**
     * Set per instance to the reason no file was opened.
     */
    public String errorMessage = null;
    public String logFilePath = null;

    public FileLog() {
        if (logToConsole) {
            return;
        }

        // Static, so once one instance opens a file, later instances do not open another.
        if (fileReady) {
            return;
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            errorMessage = "sdcard not mounted! no log file!";
            fileReady = false;
            Logger.logInfo(logTag, errorMessage);
            return;
        }

        boolean isDirCreated = ensureDirectory(StoragePaths.logDirectory);
        if (!isDirCreated) {
            errorMessage = "log directory not created! no log file!";
            fileReady = false;
            Logger.logInfo(logTag, errorMessage);
            return;
        } else {
            String logFileName = fileNameFormat.format(new Date()) + ".log";
            // The name is appended to StoragePaths.logDirectory with no separator added, so that
            // path must end with one.
            logFilePath = StoragePaths.logDirectory + logFileName;
            boolean isfileOpen = openLogFile(logFilePath);
            if (!isfileOpen) {
                errorMessage = "log file not created! no log file!";
                fileReady = false;
                Logger.logInfo(logTag, errorMessage);
                return;
            }
        }

        fileReady = true;//set file ready
    }

    /**
     * delete one .s file whose name encodes a date older than the given days
     *
     * @param dir:  the directory of file
     * @param days: how many days back the file name's date must lie
     * @return whether a file was deleted
     */
    public static boolean deleteExpiredSFiles(String dir, String pattern, int days) {
        return deleteExpiredFiles(dir, ".s", pattern, days);
    }

    public static boolean deleteExpiredFiles(String dir, final String extension, final String pattern, int days) {
        boolean rst = false;
        File logDir = new File(dir);
        if (logDir.isDirectory()) {
            // Locale.US makes parsing independent of the device locale.
            SimpleDateFormat formater = new SimpleDateFormat(pattern, Locale.US);
            File[] cacheFiles = logDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(extension)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // listFiles returns null on an I/O error or if the directory cannot be read.
            if (cacheFiles == null)
                return false;
            for (File file : cacheFiles) {
                String extracted = stripExtension(file.getName());
                // Example: with pattern "yyyyMMdd" (8 characters), only names whose part before
                // the first dot is exactly 8 characters long are parsed; others are skipped.
                if (extracted == null || extracted.length() != pattern.length()) {
                    continue;
                }

                if (isExpired(extracted, formater, days)) {
                    Logger.logDebug(logTag, "one \"" + extension + "\" file expired, delete!");
                    file.delete();
                    // Returns after the first deletion, so each call removes at most one file; rst
                    // stays false otherwise.
                    return true;
                }
            }
        }
        return rst;
    }

    public static boolean deleteExpiredLogs(String dir, String pattern, int days) {
        return deleteExpiredFiles(dir, ".log", pattern, days);
    }

    public static String stripExtension(String str) {
        String result = null;
        try {
            // With no dot, indexOf gives -1 and substring throws, which the catch turns into null;
            // a name starting with '.' gives "".
            result = str.substring(0, str.indexOf("."));
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static void write(String format, Object... args) {
        if (format == null) {
            return;
        }

        // The message is formatted on every call, whether it ends up on the console or in the
        // file.
        String ret = String.format(format, args);

        if (logToConsole) {
            Logger.logInfo(logTag, ret);
            return;
        }

        // writer stays null when no file was opened, and the message then goes to Logger instead.
        if (writer != null) {
            Date date = new Date();
            try {
                // Each line is "<time> : <message>" ending in CRLF, flushed at once so it reaches
                // the file even if the process ends.
                writer.write(logFormat.format(date) + " : " + ret);
                writer.write("\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logInfo(logTag, ret);
        }
    }

    public static void logStackTrace() {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        StackTraceElement[] elements = map.get(Thread.currentThread());
        // Starts with a line break so the trace begins on its own line after the time prefix.
        String ret = "\r\n";
        if (elements != null) {
            if (elements.length > 0) {
                for (StackTraceElement element : elements) {
                    ret += element.toString();
                    ret += "\r\n";

                }
            }
        }
        // Goes through write, so it follows the same console-or-file choice.
        write(ret);
    }

    /**
     * check whether the date taken from a file name lies more than the given days back
     *
     * @param date the date part of the file name
     * @return
     */
    public static boolean isExpired(String date, SimpleDateFormat formater, int days) {
        Date expireDate;
        Calendar calendar = Calendar.getInstance();
        // Example: with days 7 the cutoff is now minus 7 days at the current time of day, and a
        // name parsed as midnight 7 days ago falls before it and counts as expired.
        calendar.add(Calendar.DATE, -days);
        Date deleteDate = calendar.getTime();

        boolean rst = false;
        try {
            expireDate = formater.parse(date);
            if (expireDate.before(deleteDate)) {
                rst = true;
            }
        } catch (ParseException e) {
            // An unparseable name is logged and treated as not expired.
            Logger.logError(logTag, e.getMessage());
        }

        return rst;
    }

    public final boolean ensureDirectory(String filePath) {
        File f = new File(filePath);
        if (!f.isDirectory()) {
            // mkdirs returns false when the directories could not be created.
            return f.mkdirs();
        } else {
            return true;
        }
    }

    public final boolean openLogFile(String filePath) {
        try {
            // Opened in append mode, so reopening an existing name adds to it.
            FileOutputStream fileOutputStream = new FileOutputStream(filePath, true);
            writer = new OutputStreamWriter(fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            writer = null;
            return false;
        }

        return true;
    }
}
