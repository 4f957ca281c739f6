/*
 * Decides whether an automatic cloud backup is due and, if it is, starts the core service with a
 * backup start reason. startAutoBackupIfDue first loads the bound email and two other cloud
 * settings into StorageConfig's static fields, which the upload and download threads pass to the
 * storage calls. It then checks the recovery flag, the auto-backup checkbox and those three
 * values, and finally whether 24 hours have passed since the latest pending task.
 */
package app.cloud.quota;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.backup.db.BackupTaskDao;
import app.config2.StorageConfig;
import app.message.restore.CloudMsgRecord;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.service.CMCoreService;

public class AutoBackupUtil {
    public static void startAutoBackupIfDue(Context context) {
        // This is read before the recovery check. A null result means there is no pending task,
        // which makes the backup due at once.
        CloudMsgRecord cloudMsgRecord = BackupTaskDao.getLatestPendingTask(context);
        StorageConfig.bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
        StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);
        StorageConfig.sdcardRoot = SettingTable.getStringSetting(StorageConfig.cloudEncryptKeyName, context);
        // The StorageConfig fields above are updated even when this flag makes the method return
        // early.
        boolean hasRecoverRunning = SettingTable.getBooleanSetting(PreferenceStore.cloudRecover, context);
        if (hasRecoverRunning) {
            return;
        }
        boolean isCheckBackupChecked = SettingTable.getBooleanSetting(PreferenceStore.autoBackupCheckboxState, context);
        if (isCheckBackupChecked && !TextUtil.isEmpty(StorageConfig.bindedEmail) && !TextUtil.isEmpty(StorageConfig.emptyTextOne) && !TextUtil.isEmpty(StorageConfig.sdcardRoot)) {
            long currentTime = System.currentTimeMillis();
            if (cloudMsgRecord != null) {
                double disTime = currentTime - cloudMsgRecord.timestamp;
                // Milliseconds become hours. With 30 hours elapsed, 108,000,000 / 3,600,000 = 30,
                // which starts the backup; 23.5 hours does not.
                double distHours = disTime * 1.0 / (1000.0 * 3600);
                if (distHours >= 24f) {
                    startAutoBackupService(context);
                }
            } else {
                startAutoBackupService(context);
            }
        }

    }

    public static void startAutoBackupService(Context context) {
        // The intent is built against the session's application context but started through the
        // caller's context. The service receives the reason as the startReason extra.
        Intent intent = new Intent(UserSession.getInstance().getAppContext(), CMCoreService.class);
        Logger.logError("CloudAutoBackupUtil", "开始自动备份");
        Bundle data = new Bundle();
        data.putString("startReason", "startAutoBackup");
        intent.putExtras(data);
        context.startService(intent);
    }
}
