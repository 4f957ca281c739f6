/*
 * Works out cloud vault figures: free space, days to expiry, and days after another cycle or after
 * an upgrade. Used space is the sum of the sizes of active message backup records and of all media
 * file tasks, and it is subtracted from a fixed limit chosen by the stored product id. Expiry
 * compares the stored end time in seconds with the current time. Projections add a year, with
 * credit for unused days scaled by the pair of tiers. ExpiryStatus is a non-static inner class, so
 * it needs a StorageQuota instance.
 */
package app.cloud.quota;

import android.content.Context;

import app.backup.db.BackupTaskDao;
import app.backup.db.CloudPackageStore;
import app.backup.db.MsgCloudBclTable;
import app.chat.db.ChatFileTask;
import app.message.restore.CloudMsgRecord;
import app.session.UserSession;
import app.util.Logger;

import java.util.ArrayList;

public class StorageQuota {

    /**
     * Truncates without rounding. "00" is appended and the string is cut two places after the
     * point, so 1.5 becomes "1.500" and then "1.50", and 1.999 becomes "1.99".
     */
    public static String formatTwoDecimals(double value) {
        String str = String.valueOf(value);
        int index = str.indexOf(".");
        if(-1!=index)
        {
            str += "00";
            try{
                str = str.substring(0, index+3);
            }
            catch (Exception e){
            }
        }
        return str;
    }

    /**
     * spaceLeft is in bytes. Zero or less gives "0KB" and is logged. Values from 1 to 1023 keep
     * "<1KB". For example, 1,610,612,736 gives "1.50GB".
     */
    public static String formatSize(Context context, long spaceLeft) {
        String spaceLeftStr = "<1KB";
        if (spaceLeft <= 0) {
            spaceLeftStr = "0KB";
            Logger.logInfo("cloud space size", "spaceLeft = " + spaceLeft);
        } else {
            if (spaceLeft >= 1024 * 1024 * 1024) {
                spaceLeftStr = formatTwoDecimals(spaceLeft / 1024.0 / 1024 / 1024) + "GB";
            } else if (spaceLeft >= 1024 * 1024) {
                spaceLeftStr = formatTwoDecimals(spaceLeft / 1024.0 / 1024) + "MB";
            } else if (spaceLeft >= 1024) {
                spaceLeftStr = formatTwoDecimals(spaceLeft / 1024.0) + "KB";
            }
        }
        return spaceLeftStr;
    }

    public ExpiryStatus getRemainingDays() {
        ExpiryStatus status = getExpiryStatus();
        ExpiryStatus nextCycleStatus = new ExpiryStatus();
        if (status.expired) {
            // Expired daysLeft counts days already past, so one year of 364 days is added on top.
            // Expired 10 days gives 354 days left; expired 400 days gives -36, which is reported
            // as expired by 36 days. A status that has not expired with 20 days gives 384.
            long negativeDays = 364 + status.daysLeft * -1;
            if (negativeDays <= 0) {
                nextCycleStatus.expired = true;
                nextCycleStatus.daysLeft = negativeDays * -1;
            } else {
                nextCycleStatus.expired = false;
                nextCycleStatus.daysLeft = negativeDays;
            }
        } else {
            nextCycleStatus.expired = false;
            nextCycleStatus.daysLeft = 364 + status.daysLeft;
        }
        return nextCycleStatus;
    }

    public ExpiryStatus getRemainingDaysAfterUpgrade(String newProductId, Context context) {
        String productId = CloudPackageStore.getProductId(context);
        ExpiryStatus expiryStatus = getExpiryStatus();
        // The credit uses the current daysLeft even when it counts days past expiry.
        long proratedDays = getProratedCredit(productId, newProductId, expiryStatus.daysLeft);
        ExpiryStatus upgradedStatus = new ExpiryStatus();

        if (expiryStatus.expired) {
            // Uses 365 here, unlike the 364 in getRemainingDays. For example, basic to standard
            // with 100 days left gives a credit of 50 and 415 days.
            long negativeDays = 365 + proratedDays * -1;
            if (negativeDays <= 0) {
                upgradedStatus.expired = true;
                upgradedStatus.daysLeft = negativeDays * -1;
            } else {
                upgradedStatus.expired = false;
                upgradedStatus.daysLeft = negativeDays;
            }
        } else {
            upgradedStatus.expired = false;
            upgradedStatus.daysLeft = 365 + proratedDays;
        }
        return upgradedStatus;
    }

    // days carried over when moving from the old vault tier to a higher one
    public final long getProratedCredit(String oldProductId, String newTierId, long daysLeft) {
        long requiredPayment = 0;
        if ("CM_AND_IAP_BASIC_VAULT".equals(oldProductId)) {
            if ("CM_AND_IAP_STANDARD_VAULT".equals(newTierId)) {
                requiredPayment = daysLeft / 2;
            } else if ("CM_AND_IAP_PREMIUM_VAULT".equals(newTierId)) {
                requiredPayment = daysLeft / 10;
            } else if ("CM_AND_IAP_SUPER_VAULT".equals(newTierId)) {
                requiredPayment = daysLeft / 20;
            }
        } else if ("CM_AND_IAP_STANDARD_VAULT".equals(oldProductId)) {
            if ("CM_AND_IAP_PREMIUM_VAULT".equals(newTierId)) {
                requiredPayment = daysLeft / 5;
            } else if ("CM_AND_IAP_SUPER_VAULT".equals(newTierId)) {
                requiredPayment = daysLeft / 10;
            }
        } else if ("CM_AND_IAP_PREMIUM_VAULT".equals(oldProductId)) {
            if ("CM_AND_IAP_SUPER_VAULT".equals(newTierId)) {
                requiredPayment = daysLeft / 2;
            }
        }
        return requiredPayment;
    }

    /**
     * Adds the size of each active message backup record to the file size of each media task. A
     * null list counts as zero.
     */
    public final long getUsedSpace(Context context) {
        ArrayList<CloudMsgRecord> backupList = BackupTaskDao.getActiveTasks(context);
        long messageBackupSize = 0;
        if (null != backupList) {
            for (CloudMsgRecord record : backupList) {
                messageBackupSize += record.size;
            }
        }

        ArrayList<ChatFileTask> mediaFileList = MsgCloudBclTable.queryAllBcl();
        long mediaFileSize = 0;
        if (null != mediaFileList) {
            for (ChatFileTask fileTask : mediaFileList) {
                mediaFileSize += fileTask.fileSize;
            }
        }
        return messageBackupSize + mediaFileSize;
    }

    public String formatSpaceLeftForVault(Context context, String vaultProductId) {
        long usedSize = getUsedSpace(context);
        long spaceLeft = 0;
        if ("CM_AND_IAP_BASIC_VAULT".equals(vaultProductId)) {
            // Limits are 1 GiB for basic, 4 GiB for standard and premium, and 16 GiB for super. An
            // unknown product leaves spaceLeft at 0, and usage over the limit gives a negative
            // value; formatSize shows both as "0KB".
            long quotaLimit = 1024 * 1024 * 1024;
            spaceLeft = quotaLimit - usedSize;
        } else if ("CM_AND_IAP_STANDARD_VAULT".equals(vaultProductId) || "CM_AND_IAP_PREMIUM_VAULT".equals(vaultProductId)) {
            // (long) 4.0 makes the whole product long arithmetic, so 4 GiB does not overflow an
            // int.
            long quotaLimit = (long) 4.0 * 1024 * 1024 * 1024;
            spaceLeft = quotaLimit - usedSize;
        } else if ("CM_AND_IAP_SUPER_VAULT".equals(vaultProductId)) {
            long quotaLimit = 16L * 1024 * 1024 * 1024;
            spaceLeft = quotaLimit - usedSize;
        }
        return formatSize(context, spaceLeft);
    }

    public ExpiryStatus getExpiryStatus() {
        ExpiryStatus status = new ExpiryStatus();
        UserSession session = UserSession.getInstance();
        // Without a session the default status is returned: not expired, with 0 days left.
        if (session == null) {
            return status;
        }
        
        long expiryTimestamp = CloudPackageStore.getEndTime(session.getAppContext());
        // The stored end time is in seconds, so the current milliseconds are divided by 1000
        // before the subtraction.
        long difference = expiryTimestamp - System.currentTimeMillis() / 1000;
        
        if (difference <= 0) {
            status.expired = true;
            // Whole days are rounded up by adding 1. Exactly at the end time the status is expired
            // with 1 day. 90,000 seconds remaining gives 1 + 1 = 2 days left.
            status.daysLeft = (1 + (difference * -1) / 60 / 60 / 24);
        } else {
            status.expired = false;
            status.daysLeft = (1 + (difference) / 60 / 60 / 24);
        }
        return status;
    }

    public String formatCurrentSpaceLeft(Context context) {
        // The space left is based on the stored product id, not on a tier given by the caller.
        String vaultProductId = CloudPackageStore.getProductId(context);
        return formatSpaceLeftForVault(context, vaultProductId);
    }

    /**
     * daysLeft counts days remaining when expired is false and days past the end time when it is
     * true.
     */
    public class ExpiryStatus {
        public boolean expired;
        public long daysLeft;
    }
}
