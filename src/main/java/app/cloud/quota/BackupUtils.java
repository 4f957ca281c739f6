/*
 * Backup and restore helpers for the cloud screens. They start database backups, reversibly encode
 * text (Base64 plus a one-step printable-ASCII shift), and hand text encryption to
 * SecureMediaStore or FileCrypto. They also format durations, sizes and speeds for display, and
 * check free disk space, the network type and stored backup/restore state codes. Two static
 * fields, state and lastMessage, hold restore progress for the whole process, and
 * notifySpaceUrlSet resets them. Alert flags are written and read in pairs under the same
 * SettingTable keys, so a key changed in one method must be changed in its partner.
 */
package app.cloud.quota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import app.chat.util.DateTimeUtils;
import app.config2.StoragePaths;
import app.crypto.file.FileCrypto;
import app.crypto.file.SecureMediaStore;
import app.message.restore.CloudMsgRecord;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.ui.dialog.MessageDialog;
import app.util.FileUtils;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;

public class BackupUtils {

    /**
     * Shared by the whole process; notifySpaceUrlSet resets it to empty together with state.
     */
    public static String lastMessage = "";
    /**
     * Restore progress code for the whole process; notifySpaceUrlSet resets it to 0.
     */
    public static int state = 0;

    public static void showRestoreUnfinishedWarning(Context context) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.warning);
        dialog.setMessageText(context.getResources().getString(R.string.Key_6676_restore_not_finish));
        // The confirm button gets a null listener, so pressing it only closes the dialog.
        dialog.setSingleButton(R.string.pwd_confirm, null);
        dialog.show();
    }

    // shifts printable ASCII back by one, then decodes Base64
    public static String decodeShifted(String str) {
        if (TextUtil.isEmpty(str)) {
            return null;
        }
        byte[] b = str.getBytes();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (b[i] >= 32 && b[i] <= 126) {
                b[i] = (byte) (b[i] - (byte) 1);
                // Undoes the 0x7f to 0x20 wrap in encodeShifted, so that a tilde that became a
                // space turns back into a tilde.
                if (b[i] == 0x1f) {
                    b[i] = (byte) 0x7e;
                }
            }
        }
        byte[] decode = Base64.decode(b, Base64.NO_WRAP);
        str = new String(decode);
        return str;
    }

    /**
     * A new cloud space was set: the restore progress kept for the restore screen belonged to the
     * old one.
     */
    public static void notifySpaceUrlSet(Context context) {
        // Both fields are cleared together so the restore screen shows no stale progress or
        // message from the previous space.
        state = 0;
        lastMessage = "";
    }

    public static void markRestoreAlertShown(Context context) {
        // isRestoreAlertShown reads the same key, so the two strings must stay identical.
        SettingTable.saveBooleanSetting("Restore_In_More_For_Alert_Restore_First", true, context);
    }

    public static void markSuperPasswordRestoreAlertShown(Context context) {
        // isSuperPasswordRestoreAlertShown reads this exact key.
        SettingTable.saveBooleanSetting("Super_Password_login_Flow_Recover_For_Alert_Restore_First", true, context);
    }

    public static void startBackup(Context context, boolean feedback) {
        // The file name is the current time with hyphens in place of colons, so it is valid on the
        // file system and sorts by time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String filename = format.format(new Date());
        // A manual backup (feedback true) ends in ".s", and any other backup ends in "-T.s". For
        // example, "yyyy-MM-dd HH-mm-ss" becomes "yyyy-MM-dd HH-mm-ss-T.s".
        if (feedback) {
            filename = filename + ".s";
        } else {
            filename = filename + "-T.s";
        }
        // The backup directory has to exist before the task writes the file into it.
        TelviVexUtil.ensureDirExists(StoragePaths.backupDir);
        DatabaseBackupTask task = new DatabaseBackupTask(context);
        // The first argument names the operation for DatabaseBackupTask, and the second is the
        // file name built above.
        task.execute("backupDatabase", filename);
    }

    public static void startManualBackup(Context context) {
        startBackup(context, true);
    }

    // encodes Base64, then shifts printable ASCII forward by one
    public static String encodeShifted(String plainText) {
        if (TextUtil.isEmpty(plainText)) {
            return null;
        }
        String base64Encoded = Base64.encodeToString(plainText.getBytes(), Base64.NO_WRAP);
        byte[] charArray = base64Encoded.getBytes();
        int length = base64Encoded.length();
        for (int i = 0; i < length; i++) {
            if (charArray[i] >= 32 && charArray[i] <= 126) {
                charArray[i] = (byte) (charArray[i] + (byte) 1);
                if (charArray[i] == (byte) 0x7f) {
                    charArray[i] = (byte) 0x20;
                }
            }
        }
        return new String(charArray);
    }

    public static String decryptText(String text, int level) {
        // A new SecureMediaStore is created on each call. The level chooses which indexed secret
        // is used.
        SecureMediaStore secureCrypto = new SecureMediaStore();
        return secureCrypto.decryptSecretByIndex(text, level);
    }

    public static String encryptText(String text, int level) {
        SecureMediaStore secureCrypto = new SecureMediaStore();
        return secureCrypto.encryptTextByIndex(text, level);
    }

    public static String encodeBase64(String text) {
        // URL_SAFE alone, without NO_WRAP, lets Android's Base64 add line breaks to long output.
        // decodeBase64 accepts these.
        byte[] b = Base64.encode(text.getBytes(), Base64.URL_SAFE);
        return new String(b);
    }

    public static String decodeBase64(String text) {
        byte[] b = Base64.decode(text, Base64.URL_SAFE);
        return new String(b);
    }

    public static String formatDateTime(long dateTimeMillis) {
        Date dateTime = new Date(dateTimeMillis);
        String format = "yyyy-MM-dd HH:mm:ss";
        // A new SimpleDateFormat is built on each call, so callers on different threads do not
        // share formatter state.
        return new SimpleDateFormat(format).format(dateTime);
    }

    /**
     * Duration is in milliseconds. From 60 seconds up it shows whole minutes, truncated (150000 ms
     * gives 2 minutes). Below that it shows seconds, with a minimum of 1. dataSize is in bytes:
     * 5,000,000 bytes is about 4882.8 KB, which is over 1024, so it shows 4.77MB.
     */
    public static String formatDurationAndSize(Context context, long duration, long dataSize) {
        long durationSeconds = duration / (1000);
        String durationStr = null;
        if (durationSeconds >= 60) {
            int durationMins = (int) (durationSeconds / 60);
            durationStr = context.getString(R.string.Key_6259_duration)
                    + context.getString(R.string.private_text_mins, durationMins);
        } else {
            if (durationSeconds <= 0) {
                durationSeconds = 1;
            }
            durationStr = context.getString(R.string.Key_6259_duration)
                    + (int) durationSeconds + " "
                    + context.getString(R.string.slideshowsettings_interval_time_unit);
        }
        double fsize = dataSize;
        double kDataSize = fsize / 1024.0;
        String rsize = null;
        // The "#.00" pattern prints values under 1 without a leading zero, for example ".50".
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        if (kDataSize > (1024.0 * 1024.0)) {
            rsize = context.getString(R.string.Key_6260_data_size) + decimalFormat.format(kDataSize / 1024 / 1024) + "GB";
        } else if (kDataSize > 1024.0) {
            rsize = context.getString(R.string.Key_6260_data_size) + decimalFormat.format(kDataSize / 1024) + "MB";
        } else {
            rsize = context.getString(R.string.Key_6260_data_size) + (int) (kDataSize) + "KB";
        }

        return durationStr + " " + rsize;
    }


    /**
     * Inputs are taken as kilobytes: small values get "KB" appended as they are, and values are
     * divided by 1024 for MB and by 1024 twice for GB. For example, 2048 and 1048577 give
     * "2.00MB/1.00GB".
     */
    public static String formatSizeRatio(Context context, long sizeUsed, long sizeTotal) {

        DecimalFormat decimalFormat = new DecimalFormat("#.00");

        // sizeUsed can not > sizeTotal
        if (sizeUsed > sizeTotal) {
            sizeUsed = sizeTotal;
        }
        String rsizeTotal = null;
        if (sizeTotal > (1024.0 * 1024.0)) {
            rsizeTotal = decimalFormat.format((double) sizeTotal / 1024 / 1024) + "GB";
        } else if (sizeTotal > 1024.0) {
            rsizeTotal = decimalFormat.format((double) sizeTotal / 1024) + "MB";
        } else {
            rsizeTotal = sizeTotal + "KB";
        }

        String rsizeUsed = null;
        if (sizeUsed > (1024.0 * 1024.0)) {
            rsizeUsed = decimalFormat.format((double) sizeUsed / 1024 / 1024) + "GB";
        } else if (sizeUsed > 1024.0) {
            rsizeUsed = decimalFormat.format((double) sizeUsed / 1024) + "MB";
        } else {
            rsizeUsed = sizeUsed + "KB";
        }

        return rsizeUsed + "/" + rsizeTotal;
    }

    /**
     * Adds a margin of 104,857,600 bytes (100 MiB) and truncates to whole MiB. For example,
     * 52,428,800 bytes gives 157,286,400 / 1,048,576 = 150.
     */
    public static int getRequiredSpaceMb(Context context, long dataSize) {
        // add 100M
        double requiredSize = dataSize + 104857600L;
        return (int) (requiredSize / 1024.0 / 1024.0);
    }


    /**
     * Bytes are formatted with two decimals for GB and MB. Smaller values print the raw kilobyte
     * double, so 1536 bytes gives "1.5KB".
     */
    public static String formatSizeDecimal(Context context, long dataSize) {
        String rsize = null;
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        if (dataSize > (1024.0 * 1024.0 * 1024.0)) {
            rsize = decimalFormat.format((double) dataSize / 1024 / 1024 / 1024) + "GB";
        } else if (dataSize > (1024.0 * 1024.0)) {
            rsize = decimalFormat.format((double) dataSize / 1024 / 1024) + "MB";
        } else {
            double kDataSize = dataSize / 1024.0;
            int size = (int) (kDataSize / 1024.0);
            rsize = kDataSize + "KB";
        }
        return rsize;
    }

    /**
     * Reads keys "1" to maxCount in order and prefixes each value with its key, so
     * {"1":"a","2":"b"} gives "1_a" and "2_b". A missing key throws a JSONException that ends the
     * loop, and the entries already collected are returned. Empty text or a maxCount of 0 or less
     * gives an empty list.
     */
    public static Vector<String> parseIndexedJsonList(String text, int maxCount) {
        Vector<String> resultSet = new Vector<String>();
        if (TextUtil.isEmpty(text)) {
            return resultSet;
        }
        try {
            JSONObject jsonObject = new JSONObject(text);
            for (int i = 1;i < maxCount + 1; i++) {
                String value = jsonObject.getString("" + i);
                resultSet.add(i + "_" + value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultSet;
    }


    public static String decryptSegment(String text, int level) {
        SecureMediaStore secureCrypto = new SecureMediaStore();
        return secureCrypto.encryptSecretByIndex(text, level);
    }

    public static String decryptSegmentAlt(String text, int level) {
        // A new FileCrypto is created on each call. The level is passed to it as the id.
        FileCrypto crypto = new FileCrypto();
        return crypto.encryptTextWithId(text, level);
    }

    public static String getBackupStatusText(Context context, CloudMsgRecord record) {

        int progress = record.flag;
        long createTime = record.timestamp;
        int state = record.status;
        String statusText = null;
        switch (state) {
            case 5:
                statusText = context.getString(R.string.Key_6251_succeed);
                break;
            case 6:
                statusText = context.getString(R.string.Key_6238_paused);
                break;
            case 7:
                statusText = context.getString(R.string.Key_6252_canceled);
                break;
        }
        // The returned text is the record's timestamp, formatted by formatDateTime and then
        // shortened by DateTimeUtils.formatShortDate.
        statusText = DateTimeUtils.formatShortDate(BackupUtils.formatDateTime(createTime));
        return statusText;
    }

    public static String getLastBackupText(Context context, CloudMsgRecord recordInfo) {
        long createTime = recordInfo.timestamp;
        String lastBackupTime = DateTimeUtils.formatShortDateTimeLocalized(formatDateTime(createTime), context);

        // The localized last-backup label comes first, followed by a space and the localized date
        // and time.
        lastBackupTime = context.getString(R.string.Key_6266_last_backup) + " " + lastBackupTime;
        return lastBackupTime;
    }

    public static String getTransferSpeedText(Context context, long totalSize, long costTime) {
        int sizePerSec = 1;
        if (totalSize != 0 || costTime >= 0) {
            // costTime is in milliseconds and is cut to whole seconds. Zero seconds counts as one,
            // and the result is at least 1. For example, 3000 over 1500 ms gives 3000 / 1 =
            // "3000KB/S".
            costTime = costTime / 1000;
            costTime = costTime == 0 ? 1 : costTime;
            sizePerSec = (int) (totalSize / costTime);
            sizePerSec = sizePerSec <= 0 ? 1 : sizePerSec;
        }
        return (sizePerSec) + "KB/S";
    }

    public static boolean hasSpaceWithMargin(Context context, long dataSize) {
        double spaceAvailable = FileUtils.getAvailableSpace(context);
        // The margin of 1,048,576 is added to dataSize, and the available space must be strictly
        // greater than the sum.
        double marginSize = 1024 * 1024;
        if (spaceAvailable > (dataSize + marginSize)) {
            return true;
        }
        return false;
    }

    public static boolean hasSpaceWithLargeMargin(Context context, long dataSize) {
        // The margin is 104,857,600. The int product fits without overflow and is widened before
        // the addition.
        long marginSize = 1024 * 1024 * 100;
        if (FileUtils.getAvailableSpace(context) > (dataSize + marginSize)) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkAllowedForBackup(Context context) {

        // When backup over mobile data is enabled, the network type is not checked.
        boolean allowMobile = SettingTable.getBooleanSetting(PreferenceStore.backupOn3g4gCheckboxState, context);
        if (allowMobile) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true when there is no active network, when it is unavailable, or when its type
        // is anything other than TYPE_MOBILE.
        return netInfo == null || !netInfo.isAvailable() || netInfo.getType() == ConnectivityManager.TYPE_WIFI
                || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                || netInfo.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isAboveMinimumSize(long size) {
        // The threshold is 500 * 1024 = 512,000, inclusive.
        if (size >= (500L * 1024)) {
            return true;
        }
        return false;
    }

    public static boolean hasUnsyncedData(Context context) {

        // Each state counts as idle only at the listed codes. Any other value means work is still
        // in progress, and the first such value returns true without reading the rest.
        int backupMessageState = SettingTable.getIntSetting(PreferenceStore.uploadState, context);
        if (backupMessageState != 0 && backupMessageState != 5 &&
                backupMessageState != 7) {
            return true;
        }

        // Both photo restore states are read through the album database's SettingTable from the
        // kexin.db file, not from the app's own settings.
        int restorePhotoState = album.db.SettingTable.getIntSetting(PreferenceStore.restoreState,
                StoragePaths.databaseDir + "kexin.db");
        if (restorePhotoState != 0 && restorePhotoState != 6 &&
                restorePhotoState != 9) {
            return true;
        }

        int autoRestorePhotoState = album.db.SettingTable.getIntSetting(PreferenceStore.autoRestoreState,
                StoragePaths.databaseDir + "kexin.db");
        if (autoRestorePhotoState != 0 && autoRestorePhotoState != 6 &&
                autoRestorePhotoState != 9) {
            return true;
        }

        int restoreMessageState = SettingTable.getIntSetting(PreferenceStore.msgBackupState, context);
        if (restoreMessageState != 0 && restoreMessageState != 7 &&
                restoreMessageState != 6) {
            return true;
        }

        return false;
    }

    public static boolean isValidTimestamp(String timestamp) {
        try {
            // Only numeric strings greater than the fixed cutoff pass. A value too large for a
            // long throws and returns false.
            if (TextUtil.isNumeric(timestamp)) {
                if (Long.valueOf(timestamp) > 1325350860000L) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isRestoreAlertShown(Context context) {
        return SettingTable.getBooleanSetting("Restore_In_More_For_Alert_Restore_First", context);
    }

    public static boolean isSuperPasswordRestoreAlertShown(Context context) {
        return SettingTable.getBooleanSetting("Super_Password_login_Flow_Recover_For_Alert_Restore_First", context);
    }

}
