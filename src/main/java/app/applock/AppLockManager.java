/*
 * Keeps the app-lock state both in storage and in memory. Static helpers read and write single
 * flags through SettingTable, while an instance mirrors LockAppTable's locked apps in three
 * collections. reload fills them from the table. updateLockApp and resetLockData write to the
 * table first and then patch the collections to match. getLockedPackages and isPackageLocked
 * answer only from the collections, so table changes made by other code appear only after reload.
 */
package app.applock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.premium.util.PremiumFeatures;
import app.telvivex.db.LockAppTable;
import app.telvivex.db.SettingTable;
import app.util.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ws.cysano.im.model.applockmanager.LockAppData;

public class AppLockManager {
	/**
	 * Created on the first getInstance call; the constructor is public, so other instances can
	 * also exist.
	 */
	public static AppLockManager instance;
	public Context context;

	/**
	 * Keys under which the static helpers below store their values in SettingTable.
	 */
	public static String rootKey = "lockroot";
	public static String firstTimeKey = "lockfirsttime";
	public static String closePasswdKey = "lockclosepasswd";
	public static String rootTipKey = "lockroottipdlg";
	public static String secretaryKey = "applocksecretary";
	public static String secretaryTrialKey = "applocksecretarytrial";

	/**
	 * Package name to the last known record. Entries are added or replaced by reload and
	 * updateLockApp but never removed, so unlocked apps can remain here.
	 */
	public Map<String, LockAppData> lockAppMap = new HashMap<String, LockAppData>();
	/**
	 * Locked package names grouped by LockAppData position; callers pass that position as type.
	 */
	public HashMap<Integer, ArrayList<String>> lockedPackagesByType = new HashMap<Integer, ArrayList<String>>();
	/**
	 * Every locked package, in load order; its size is getLockedCount.
	 */
	public ArrayList<String> lockedPackageNames = new ArrayList<String>();

	@SuppressWarnings("serial")
	public static ArrayList<String> rootManagerPackages = new ArrayList<String>() {
		{
			add("com.kingroot.kinguser");
			add("com.qihoo.permmgr");
			add("com.zhiqupk.root");
		}
	};

	public AppLockManager(Context context) {
		this.context = context;
		reload();
	}

	/**
	 * Decodes a raw resource as RGB_565 (two bytes per pixel), scaled down by inSampleSize: with
	 * 2, a 400x300 image decodes to 200x150. Returns null when resId does not exist.
	 */
	public static Bitmap decodeBitmap(Context context, int resId, int inSampleSize)    {
		BitmapFactory.Options localOptions = new BitmapFactory.Options();
		localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		localOptions.inPurgeable = true;
		localOptions.inInputShareable = true;
		localOptions.inSampleSize = inSampleSize;
		InputStream is=null;
		try
		{
			is = context.getResources().openRawResource(resId);
		}
		catch (Resources.NotFoundException e)
		{
			return null;
		}
		// The stream is closed whether decoding succeeds or throws, and an error from close is
		// ignored.
		try {
			return BitmapFactory.decodeStream(is, null, localOptions);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only the first call's context is kept; later calls return that same instance whatever ctx
	 * is.
	 */
	public static AppLockManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppLockManager(ctx);
		}
		return instance;
	}

	public static long getFirstTime(Context ctx) {
		long firstTime = SettingTable.getLongSetting(firstTimeKey, ctx);
		return firstTime;
	}

	public static void setFirstTime(Context ctx, long seconds) {
		SettingTable.saveLongSetting(firstTimeKey, seconds, ctx);
	}

	public static boolean isSecretaryEnabled(Context ctx) {
		return SettingTable.getBooleanSetting(secretaryKey, ctx);
	}

	public static void setSecretaryEnabled(Context ctx, boolean enabled) {
		SettingTable.saveBooleanSetting(secretaryKey, enabled, ctx);
	}

	public static boolean isSecretaryTrial(Context ctx) {
		return SettingTable.getBooleanSetting(secretaryTrialKey, ctx);
	}

	public static void setSecretaryTrial(Context ctx, boolean enabled) {
		SettingTable.saveBooleanSetting(secretaryTrialKey, enabled, ctx);
	}

	public static int getLockRoot(Context ctx) {
		return SettingTable.getIntSetting(rootKey, ctx);
	}

	public static boolean isClosePasswdSet(Context ctx) {
		return SettingTable.getBooleanSetting(closePasswdKey, ctx);
	}

	public static boolean isRootTipShown(Context ctx) {
		return SettingTable.getBooleanSetting(rootTipKey, ctx);
	}

	public static void setRootTipShown(Context ctx, boolean v) {
		SettingTable.saveBooleanSetting(rootTipKey, v, ctx);
	}

	/**
	 * A purchase means never expired. Otherwise, with first = 1,000,000 and now = 3,592,001, the
	 * elapsed 2,592,001 seconds are one past the limit, so the trial has expired. A first time of
	 * 0 or less never expires.
	 */
	public static boolean isTrialExpired(Context ctx) {
		boolean ret = false;
		boolean isPremiumPurchased = PremiumFeatures.isPremiumPurchased();
		long first = getFirstTime(ctx);
		if (!isPremiumPurchased) {
			long now = System.currentTimeMillis() / 1000;
			// 2592000 seconds = 30 days; a clock set back before the first use also counts as expired
			if (first > 0 && (now - first > 2592000L || now < first)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Rows have their sortOrder changed from 1 to 0 only when unlockAll succeeds. The two name
	 * lists are cleared and true is returned in either case.
	 */
	public boolean resetLockData() {
		boolean ok = LockAppTable.unlockAll();
		if (ok) {
			Iterator<Map.Entry<String, LockAppData>> itor = lockAppMap.entrySet().iterator();
			while (itor.hasNext()) {
				LockAppData la = itor.next().getValue();
				if (la.getSortOrder() == 1) {
					la.setSortOrder(0);
				}
			}
		}
		lockedPackagesByType.clear();
		lockedPackageNames.clear();
		return true;
	}

	/**
	 * For type 0 or below, this returns the cached lockedPackageNames list itself, so edits by the
	 * caller change the cache. A positive type with no locked apps returns null.
	 */
	public ArrayList<String> getLockedPackages(int type) {
		ArrayList<String> r = new ArrayList<String>();
		if (type <= 0) {
			return lockedPackageNames;
		}
		r = lockedPackagesByType.get(type);
		return r;
	}

	public int getLockedCount() {
		return lockedPackageNames.size();
	}

	/**
	 * Example: a at position 1, b at 2 and c at 1 give lockedPackageNames [a, b, c] and
	 * lockedPackagesByType {1: [a, c], 2: [b]}.
	 */
	public void reload() {
		ArrayList<LockAppData> lst = LockAppTable.getLockedApps();
		lockedPackagesByType.clear();
		lockedPackageNames.clear();
		ArrayList<String> tmp = null;
		if (lst != null && lst.size() > 0) {
			for (LockAppData d : lst) {
				int position = d.getPosition();
				String pn = d.getPackageName();
				lockedPackageNames.add(pn);
				lockAppMap.put(pn, d);

				if (lockedPackagesByType.containsKey(position)) {
					tmp = lockedPackagesByType.get(position);
					tmp.add(pn);
				} else {
					tmp = new ArrayList<String>();
					tmp.add(pn);
					lockedPackagesByType.put(position, tmp);
				}
			}
		}
	}

	public boolean isPackageLocked(int type, String pn) {
		boolean ret = false;
		ArrayList<String> list = getLockedPackages(type);
		if (list != null) {
			ret = list.contains(pn);
		}
		return ret;
	}

	public static boolean isRootLocked(Context ctx) {
		int ret = getLockRoot(ctx);
		return ret == 1;
	}

	public static boolean isRootManager(String packageName) {
		boolean ret = false;
		if (rootManagerPackages.contains(packageName)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns false if pn is empty, la is null, la names another package, the save fails, or type
	 * differs from la's position. In that last case the row is already saved but the caches stay
	 * unchanged. With sortOrder 1, pn is added to both lists; with 0 it is removed from both; any
	 * other value updates only lockAppMap.
	 */
	public boolean updateLockApp(int type, String pn, LockAppData la) {
		if (TextUtil.isEmpty(pn) || la == null) {
			return false;
		}
		String appPn = la.getPackageName();
		if (!appPn.equals(pn)) {
			return false;
		}
		int position = la.getPosition();
		int sortOrder = la.getSortOrder();
		boolean ret = LockAppTable.saveLockApp(la);
		if (ret == false) {
			return false;
		} else {
			if (type == position) {
				lockAppMap.put(pn, la);
				if (sortOrder == 1) {
					if (!lockedPackageNames.contains(pn)) {
						lockedPackageNames.add(pn);
					}
					ArrayList<String> pnlst = lockedPackagesByType.get(position);
					// A new group is stored in the map only when pn is actually added to it.
					if (pnlst == null) {
						pnlst = new ArrayList<String>();
					}
					if (!pnlst.contains(pn)) {
						pnlst.add(pn);
						lockedPackagesByType.put(position, pnlst);
					}
				} else if (sortOrder == 0) {
					if (lockedPackageNames.contains(pn)) {
						lockedPackageNames.remove(pn);
					}

					ArrayList<String> pnlst = lockedPackagesByType.get(position);
					if (pnlst == null) {
						pnlst = new ArrayList<String>();
					}
					if (pnlst.contains(pn)) {
						pnlst.remove(pn);
						lockedPackagesByType.put(position, pnlst);
					}
				}
			} else {
				return false;
			}
			return true;
		}
	}
}
