package app.common.lib.model.cloud.restore;

import android.content.Context;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;

/**
 * The reminder to set a master password (AdPromptHelper) counts its hours from the last time it was
 * shown; marking it shown when the account is restored puts that time at now.
 */
public class SuperPasswordAlert {

    public static void markSuperPasswordAlertShown(Context context) {
        SettingTable.saveLongSetting(PreferenceStore.lastSetSuperPasswordAlertTime, System.currentTimeMillis(), context);
    }
}
