package app.util;

import java.util.LinkedList;

public class RecentKeyCache {

	public static LinkedList<String> recentKeys = new LinkedList<String>();

	private static final int RECENTCOUNT = 100;

	/**
	 * check whether the key is existed in cache(last 100 keys)
	 * 
	 * @param mobile
	 * @param msgId
	 * @return
	 */
	public static boolean checkAndRecord(long mobile, long msgId) {
		// The key joins both ids, e.g. 5 and 7 give "5_7". A repeat returns true and does not move
		// to the front.
		String key = mobile + "_" + msgId;
		if (recentKeys == null) {
			recentKeys = new LinkedList<String>();
		}

		if (recentKeys.contains(key)) {
			return true;
		} else {
			recentKeys.addFirst(key);

			// Dropping the oldest key caps the cache at 100 keys.
			if (recentKeys.size() > RECENTCOUNT) {
				recentKeys.removeLast();
			}
		}

		return false;
	}
}
