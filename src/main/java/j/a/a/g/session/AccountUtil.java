/*
 * Reads and writes an ad-flow flag in the settings table and derives a length-capped account name
 * from package configuration.
 */
package j.a.a.g.session;

import app.telvivex.db.SettingTable;
import app.config.PackageConfig;
import app.util.TextUtil;

import ws.cysano.im.ui.KexinApp;

public class AccountUtil {

    public static boolean isAdFlowUser(){

        KexinApp kx = KexinApp.getInstance();
        boolean hasSet = SettingTable.getBooleanSetting("ad_flow_user", kx);
        // Test builds count as flagged even without the stored setting, but isDefaultDp must hold
        // in every case.
        return (hasSet || kx.isTestBuild) && PackageConfig.getInstance().isDefaultDp();
    }

    public static void setAdFlowUser(boolean isAdFlowUser){
        KexinApp kx = KexinApp.getInstance();
        boolean hasSet = SettingTable.hasSetting("ad_flow_user", kx);
        // Write-once: after the first save, later calls leave the stored value alone, even when
        // passing a different value.
        if(!hasSet){
            SettingTable.saveBooleanSetting("ad_flow_user", isAdFlowUser, kx);
        }
    }

    public static String getAccountName(){
        String accountName = PackageConfig.getInstance().getAdrInfo();
        if(!TextUtil.isEmpty(accountName)){
            // Caps the name at 40 characters, so a 55-character value keeps its first 40.
            if(accountName.length() > 40)
                accountName = accountName.substring(0,40);
            return accountName;
        }

        return "normalUser";
    }
}
