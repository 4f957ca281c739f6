/*
 * Chooses which package configuration a user sees by bucketing the last two digits of the public
 * user id against thresholds stored in settings. getGroupPackage sets isAd first. findGroupIndex
 * and loadGroupProduct read it to choose between the normal and _ad setting keys, so they depend
 * on that call having run. Any missing setting, bad JSON or unmatched bucket falls back to
 * PackageConfig.loadPackages.
 */
package app.plan.number;

import android.content.Context;

import j.a.a.g.session.AccountUtil;
import app.config.PackageConfig;
import app.config.PackageConfig.PackageEntry;
import app.telvivex.db.SettingTable;
import user.profile.UserProfile;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import org.json.JSONArray;

import ws.cysano.im.ui.KexinApp;

public class PackageGroupManager {

	public static PackageGroupManager instance;
	public Context context;
	// 是否是广告
	public boolean isAd;

	public PackageGroupManager() {
		isAd = false;
		context = KexinApp.getInstance();
	}

	public static PackageGroupManager getInstance() {
		if (instance == null) {
			instance = new PackageGroupManager();
		}
		return instance;
	}

	/*
	 * 为产品ID追加用户分组序号
	 */
	public String appendGroupIndex(String productId) {
		Context context = KexinApp.getInstance();
		// With a stored group index of 1, the id X becomes X_2; without the setting the id is
		// returned as given.
		if (SettingTable.hasSetting("User_Package_Group_Count", context)) {
			int groupCount = SettingTable.getIntSetting("User_Package_Group_Count", context);
			productId = new StringBuffer(productId).append("_").append(groupCount + 1).toString();
		}

		return productId;
	}

	/*
	 * 读取指定分组的套餐配置
	 */
	public final PackageEntry loadGroupProduct(int groupCount) {
		Context context = KexinApp.getInstance();
		String key = "and_4_package_group_product";
		if (isAd) {
			key = "and_4_package_group_product_ad";
		}

		String packageString = SettingTable.getStringSetting(key, context);
		if (TextUtil.isEmpty(packageString)) {
			// An empty group product setting means the default packages.
			return PackageConfig.getInstance().loadPackages();
		}
		JSONArray jsonArrayPackage = null, groupArray = null;
		try {
			jsonArrayPackage = new JSONArray(packageString);
			if (jsonArrayPackage.length() > 0) {
				// groupCount selects one inner array. An index past the end throws, and the catch
				// falls back to the default packages.
				groupArray = jsonArrayPackage.getJSONArray(groupCount);
				return PackageConfig.getInstance().parsePackageArray(groupArray);
			}
		} catch (Exception e) {
		}

		return PackageConfig.getInstance().loadPackages();
	}

	public PackageEntry getGroupPackage() {
		
		// Sets the shared isAd flag read later by findGroupIndex and loadGroupProduct.
		isAd = AccountUtil.isAdFlowUser();
		
		String key = "and_4_package_group_rate";
		if (isAd) {
			key = "and_4_package_group_rate_ad";
		}
		
		String rate = SettingTable.getStringSetting(key, context);
		if (TextUtil.isEmpty(rate)) {
			return PackageConfig.getInstance().loadPackages();
		}

		UserProfile profile = UserSession.getInstance().getSettingsStore();
		if (profile != null) {
			long publicUserId = profile.publicUserId;
			String longUserId = String.valueOf(publicUserId);
			int length = longUserId.length();
			if (length >= 2) {
				// The bucket is the last two digits, 0 to 99; ids shorter than two digits get the
				// default packages.
				int last2Id = Integer.parseInt(longUserId.substring(length - 2, length));
				int userGroupCount = findGroupIndex(last2Id);
				// Only the first computed index is persisted, even -1, and appendGroupIndex reads
				// it. The lookup below uses the freshly computed index.
				if (!SettingTable.hasSetting("User_Package_Group_Count", KexinApp.getInstance())) {
					SettingTable.saveIntSetting("User_Package_Group_Count", userGroupCount, KexinApp.getInstance());
				}
				Logger.logInfo("Package4GroupSingleton", "userGroupCount:" + userGroupCount + " last2Id:" + last2Id);
				if (userGroupCount >= 0) {
					PackageEntry entry = loadGroupProduct(userGroupCount);
					PackageConfig.getInstance().fixPackageNames(entry);
					return entry;
				}
			}
		}

		return PackageConfig.getInstance().loadPackages();
	}

	public final int findGroupIndex(int userId) {
		String key = "and_4_package_group_rate";
		if (isAd) {
			key = "and_4_package_group_rate_ad";
		}
		
		// Returns the first index whose threshold exceeds userId. With thresholds [30,70,100], a
		// value of 45 gives 1 and a value of 100 gives -1. A non-integer entry throws and also
		// yields -1.
		String groupJson = SettingTable.getStringSetting(key, KexinApp.getInstance());
		if (TextUtil.isEmpty(groupJson)) {
			return -1;
		}
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(groupJson);
			for (int i = 0; i < jsonArray.length(); i++) {
				Integer entry = (Integer) jsonArray.opt(i);
				if (userId < entry) {
					return i;
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

}
