package app.premium;

public class PremiumFeatures {
	/**
	 * Entries are separated by commas with no spaces, and the last entry has no trailing comma.
	 */
	public static String premiumFeatureList = "CM_AND_IAP_PREMIUM_FEATURES,"
			+ "CM_AND_IAP_PREMIUM_FEATURES_PART1,"
			+ "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1,"
			+ "CM_AND_IAP_PREMIUM_FEATURES_PART2,"
			+ "CM_AND_IAP_NEW_PREMIUM_FEATURES,"
			+ "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT,"
			+ "CM_IAP_ADV_DOODLE_007,"
			+ "DA1_IAP_ADV_DOODLE_007";
}
