/*
 * Names the keys of the app's "kexin" SharedPreferences file (private mode) and reads and writes
 * them with typed helpers. Each key is a public static String whose value, not the field name, is
 * what gets persisted, so changing a value cuts it off from data stored under the old string.
 * Writers use apply, while clearAll uses commit. The getters return different defaults for an
 * absent key, so the same key can read differently depending on the getter used.
 */
package app.telvivex.db;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	/**
	 * The key fields are not final, so assigning one at run time changes the key that every later
	 * caller uses.
	 */
	public static String cmnImageLoaded = "cmnImageLoaded";

	public static String hasUpdateCallLogDeclinedToMissed = "hasUpdateCallLogDeclinedToMissed";

	public static String silentUpdateCheck = "silentUpdateCheck";

	public static String isUsingFFmpegPIE = "isUsingFFmpegPIE";

	public static String isUsingDefenderPIE = "isUsingDefenderPIE";

	public static String selectedDialCountryCode = "selectedDialCountryCode";

	public static String selectedDialCountryRealCode = "selectedDialCountryRealCode";

	public static String needNoticeUpdateForChinese = "needNoticeUpdateForChinese";
	
	public static String credit_card_discount_8_alert = "credit_card_discount_8_alert";
	
	public static String dataMigrateTime = "dataMigrateTime";
	
	public static String dataMigrateCaller = "dataMigrateCaller";

	/* 是否需要显示引导页 */
	public static String cmnGuideShowned = "cmnGuideShowned";

	// 阅读到服务号消息的位置
	public static String cmnLastReadRssPos = "cmnLastReadRssPos";

	// 是否已经插入过系统消息
	public static String cmnSystemRssHasInsert = "cmnSystemRssHasInsert";

	public static String cmnOnlineSecretary = "CMNOnlineSecretary";

	public static String hasGetCirclePublicId = "hasGetCirclePublicId";

	public static String uploadState = "UploadState";

	public static String autoRestoreState = "AutoRestoreState";

	public static String autoRestoreStartTime = "AutoRestoreStartTime";

	public static String restoreState = "RestoreState";

	public static String restoreStartTime = "RestoreStartTime";

	public static String isAutoRestore = "IsAutoRestore";

	public static String msgBackupState = "MsgBackupState";

	public static String backupType = "BackupType";

	public static String autoBackupCheckboxState = "auto_backup_checkbox_state";

	public static String backupOn3g4gCheckboxState = "backup_on_3g4g_checkbox_state";

	// 当前用户的产品id
	public static String cloudProductId = "CloudProductId";

	// 登录页面 用户是否点击进入过账号页面
	public static String clickInAccountView = "clickInAccountView";

	public static String cloudExpiredProductId = "CloudExpiredProductId";

	public static String clickInCloudStorageView = "clickInCloudStorageView";

	// 产品使用周期开始时间
	public static String cloudPackageStartTime = "CloudPackageStartTime";

	public static String clickInDotLockView = "clickInDotLockView";

	// 产品使用周期结束时间
	public static String cloudPackageEndTime = "CloudPackageEndTime";

	// 绑定的邮箱
	public static String linkEmail = "linkEmail";

	// 产品使用周期剩余时长
	public static String cloudPackageLeftTime = "CloudPackageLeftTime";

	public static String isSettingSuperPassword = "isSettingSuperPassword";

	public static String multiCountryTelviVex = "multi_country_private_number";

	public static String sendSuperPasswordSettingUnfinishedMsg = "sendSuperPasswordSettingUnfinishedMsg";

	public static String masterPasswordClickDoNotCareTimes = "master_password_click_do_not_care_times";

	public static String masterPasswordGuideCountLauncherTimes = "master_password_guide_count_launcher_times";

	public static String isReSettingSuperPassword = "isReSettingSuperPassword";

	public static String masterPasswordAutoGuideShowed = "master_password_auto_guide_showed";

	public static String telviVexHelpUnreadCall = "private_number_help_unread_call";

	public static String isInRecoverCloudSuperAccount = "isInRecover_CloudSuperAccount";

	public static String passwordOnSettingSuperPassword = "passwordOnSettingSuperPassword";

	public static String cloudRecover = "cloudRecover";

	public static String telviVexHelpBuyTime = "private_number_help_buy_time";

	public static String telviVexHelpAlreadyNotice = "private_number_help_already_notice";

	public static String queryBindedEmail = "queryBindedEmail";
   	
	public static String loginBindEmailAccount = "LoginBindEmailAccount";
	
	public static String bindedEmail = "BindedEmail";
	
	public static String hasSuperPassword = "hasSuperPassword";
	
	public static String setSuperAccountAlertCount = "SetSuperAccountAlertCount";
	
	public static String lastSetSuperPasswordAlertTime = "LastSetSuperPasswordAlertTime";
	
	public static String totalSetSuperPasswordAlertCount = "TotalSetSuperPasswordAlertCount";
	
	public static String lockTime = "lockTime";//the last time to set the app in lock status
	
	public static String loginPasswordType = "loginPasswordType";
	
	public static String passwordAtMd5 = "passwordAtMd5";

	public static String aesEncryptSecureCookie = "AesEncryptSecureCookie";

	public static String photoStr = "PhotoStr";
	
	public static String emailContent = "EmailContent";
	
	public static String fileLoseTip = "FileLoseTip";
	
	public static String needOnline = "need_online";
	
	/**
	 * Reads a boolean with false as the default for an absent key. getBoolean2 reads the same key
	 * with true as the default, so an unset flag is false here but true there.
	 */
	public static boolean getFlag(String name,Context context) {
		SharedPreferences settings = context.getSharedPreferences("kexin",Context.MODE_PRIVATE);
		return settings.getBoolean(name, false);
	}

	/**
	 * Defaults to true for an absent key, so a switch that starts out on can be read without ever
	 * having been written.
	 */
	public static boolean getBoolean2(String name,Context context) {
		SharedPreferences settings = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
		return settings.getBoolean(name, true);
	}
	
	/**
	 * apply updates the in-memory values at once and writes to disk in the background, so a getter
	 * called next in the same process already sees the new value.
	 */
	public static void putBoolean2(String name, boolean b, Context context){
		context.getSharedPreferences("kexin", Context.MODE_PRIVATE).edit().putBoolean(name, b).apply();
	}
	
	/**
	 * Returns 0 for an absent key. A key stored with another type, for example by putLong2, makes
	 * getInt throw ClassCastException.
	 */
	public static int getInt2(String name, Context context){
		SharedPreferences settings = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
		return settings.getInt(name, 0);
	}
	
	/**
	 * Each put helper starts its own edit, so two calls are two separate writes rather than one
	 * atomic change.
	 */
	public static void putInt2(String name, int i, Context context){
		context.getSharedPreferences("kexin", Context.MODE_PRIVATE).edit().putInt(name, i).apply();
	}
	
	public static void putLong2(String name, long i, Context context){
		context.getSharedPreferences("kexin", Context.MODE_PRIVATE).edit().putLong(name, i).apply();
	}
	
	/**
	 * Returns 0 for an absent key; a key stored as an int throws ClassCastException here.
	 */
	public static long getLong2(String name, Context context){
		SharedPreferences settings = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
		return settings.getLong(name, 0);
	}	
	
	public static void putString2(String name, String i, Context context){
		context.getSharedPreferences("kexin", Context.MODE_PRIVATE).edit().putString(name, i).apply();
	}
	
	/**
	 * Returns the empty string, not null, for an absent key. Storing null through putString2
	 * removes the key, which then also reads as "" here.
	 */
	public static String getString2(String name, Context context){
		SharedPreferences settings = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
		return settings.getString(name, "");
	}	
	
	/**
	 * Removes every key in the file, not only those named here. A null context returns silently,
	 * whereas the other helpers throw NullPointerException on one.
	 */
	public static void clearAll(Context context){
		if(context == null){
			return;
		}		
		SharedPreferences settings = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
		// commit writes synchronously, so the file is already cleared on disk when clearAll
		// returns; its boolean result is ignored.
		settings.edit().clear().commit();
	}

	/** Whether the linked email is confirmed (a boolean in the setting table; linkEmail holds the address). */
	public static String isLinkEmail = "isLinkEmail";

	public static String skipAutoLogin = "skipAutoLogin";

	public static String emailConfirmPending = "emailConfirmPending";

	/** Key prefix of the stored multi-country plan parameters, followed by the plan id. */
	public static String KEY_MC_PARAMS_PREFIX = "mc_params_";

	/** The cloud package's remaining time, the value stored under cloudPackageLeftTime. */
	public static String cloudLeftTime = cloudPackageLeftTime;

	/** The auto backup switch, the value stored under autoBackupCheckboxState. */
	public static String AUTO_BACKUP = autoBackupCheckboxState;

	/** The backup-over-mobile-data switch, the value stored under backupOn3g4gCheckboxState. */
	public static String BACKUP_ON_CELLULAR = backupOn3g4gCheckboxState;

	/** The state of the cloud backup upload, the value stored under uploadState. */
	public static String BACKUP_STATE = uploadState;

	public static String BACKUP_ERROR_CODE = "BackupErrorCode";

	public static String CLOUD_ACCOUNT = "CloudAccount";

	// The names below store and read the same "kexin" preferences as the *2 methods above.

	public static void putBoolean(String name, boolean b, Context context) {
		putBoolean2(name, b, context);
	}

	/** Stored like putBoolean; getFlag reads it back (false when absent). */
	public static void putFlag(String name, boolean b, Context context) {
		putBoolean2(name, b, context);
	}

	public static void saveBooleanSetting(String name, boolean b, Context context) {
		putBoolean2(name, b, context);
	}

	/** An absent key reads as true, as with getBoolean2. */
	public static boolean getBoolean(String name, Context context) {
		return getBoolean2(name, context);
	}

	public static void putInt(String name, int i, Context context) {
		putInt2(name, i, context);
	}

	public static void putString(String name, String s, Context context) {
		putString2(name, s, context);
	}

	/**
	 * saveSetting, putString and putString2 perform the same write, so all three names share one
	 * stored value per key.
	 */
	public static void saveSetting(String name, String s, Context context) {
		putString2(name, s, context);
	}

	/** An absent key reads as the empty string, as with getString2. */
	public static String getString(String name, Context context) {
		return getString2(name, context);
	}
}
