/*
 * Answers questions about the app's runtime state: which activity is on top, whether the app's
 * process or task is in the foreground, whether the keyguard is up, and session-derived values
 * such as a friend's authority level. The top-activity checks all go through
 * getTopActivityClassName, which returns an empty string when it cannot read the task list, so the
 * class-name comparisons then yield false. The session methods read UserSession.getInstance() on
 * every call and keep no state of their own.
 */
package app.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;

import java.util.List;
import java.util.Locale;

import app.call.intercept.ShakeLockouter;
import app.config.SecuritySettings;
import app.friends.FriendList2;
import app.session.UserSession;
import ws.cysano.im.model.friends.Friend;

public class AppStateUtil {
    public static String TAG = "StateUtil";

    /**
     * Compares the current top activity against the four RSS screens; isRssPage holds the same
     * list for a class name already known, so both must change together.
     */
    public static boolean isRssPageOnTop(Context context) {
	String topClassName = getTopActivityClassName(context);
	if ("ws.cysano.im.ui.cmn.RssNewsListActivity".equals(topClassName) || "ws.cysano.im.ui.cmn.RssAddSourceActivity".equals(topClassName)
		|| "ws.cysano.im.ui.cmn.RssEditSourceActivity".equals(topClassName) || "ws.cysano.im.ui.cmn.RssNewsDetailActivity".equals(topClassName)) {
	    Logger.logInfo(TAG, "topClassName is:" + topClassName);
	    return true;
	}
	return false;
    }

    public static boolean isRssPage(String topClassName) {

	if ("ws.cysano.im.ui.cmn.RssNewsListActivity".equals(topClassName) || "ws.cysano.im.ui.cmn.RssAddSourceActivity".equals(topClassName)
		|| "ws.cysano.im.ui.cmn.RssEditSourceActivity".equals(topClassName) || "ws.cysano.im.ui.cmn.RssNewsDetailActivity".equals(topClassName)) {
	    Logger.logInfo(TAG, "topClassName is:" + topClassName);
	    return true;
	}
	return false;
    }

    /**
     * Searches own friends first, then waiting friends, so an id in both lists returns the
     * own-friends entry; null when found in neither or when both lists are null or empty.
     */
    public static Friend getFriendById(long calleeId) {
	FriendList2 friendList = UserSession.getInstance().getOwnFriends();
	FriendList2 friendListWaiting = UserSession.getInstance().getWaitingFriends();

	if (friendList != null && friendList.size() > 0) {
	    Friend friend = friendList.findByUserId(calleeId);
	    if (friend != null) {
		return friend;
	    }
	}

	if (friendListWaiting != null && friendListWaiting.size() > 0) {
	    Friend friend = friendListWaiting.findByUserId(calleeId);
	    if (friend != null) {
		return friend;
	    }
	}
	return null;
    }

    public static String getLanguage2() {
	Locale l = Locale.getDefault();
	return l.getLanguage();
    }

    public static int getSdkVersion() {
	Logger.logInfo("KexinData", "VERSION.SDK--------:" + android.os.Build.VERSION.SDK);
	int sdkInt = android.os.Build.VERSION.SDK_INT;
	Logger.logInfo("KexinData", "VERSION.SDK_INT-------:" + sdkInt);
	Logger.logInfo("KexinData", "VERSION.CODENAME--------:" + android.os.Build.VERSION.CODENAME);
	Logger.logInfo("KexinData", "VERSION.RELEASE--------:" + android.os.Build.VERSION.RELEASE);
	return sdkInt;
    }

    @SuppressWarnings("all")
    public static String getTopActivityClassName(Context context) {
	// get top activity class name
	List<RunningTaskInfo> taskList = null;
	// Asking for Integer.MAX_VALUE tasks takes every task the system will return; a
	// SecurityException leaves the list null, which yields the empty string below, and the first
	// entry is treated as the foreground task.
	try {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    taskList = am.getRunningTasks(Integer.MAX_VALUE);
	} catch (SecurityException e) {

	}

	if (taskList != null && taskList.size() > 0) {
	    return taskList.get(0).topActivity.getClassName();
	}
	return "";
    }

    public static int getAuthorityLevel(Friend friend) {
	// -1 marks a null friend. Zero is tested before the user-id match, so with current user id 0
	// and authorityId 0 the level is 0, not 1; with current id 42, authorityId 42 gives 1 and 7
	// gives 2.
	int authorityLevel = -1;
	int localAuthorityId = UserSession.getInstance().getCurrentUserId();
	if (friend != null) {
	    if (friend.authorityId == 0) {
		authorityLevel = 0;
	    }
	    // Otherwise, an id equal to the current user id gives 1, and any other id gives 2.
	    else if (friend.authorityId == localAuthorityId) {
		authorityLevel = 1;
	    } else if (friend.authorityId != localAuthorityId) {
		authorityLevel = 2;
	    }
	}
	return authorityLevel;
    }

    public static boolean isEmulator() {
	String model = android.os.Build.MODEL;
	// Exact, case-sensitive match of Build.MODEL against two names.
	if (model.equals("sdk") || model.equals("google_sdk")) {
	    return true;
	}
	return false;
    }

    public static boolean isProcessInBackground(Context context, String processName) {
	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	List<RunningAppProcessInfo> appProcessInfoLists = am.getRunningAppProcesses();
	if (appProcessInfoLists == null) {
	    Logger.logInfo(TAG, "get runningApps error!");
	    return false;
	}
	boolean result = false;

	String packageName = context.getPackageName();
	// Each process whose name equals this package is checked; with none found, or a null list, the
	// result is false.
	for (RunningAppProcessInfo appProcess : appProcessInfoLists) {
	    if (appProcess.processName.equals(packageName)) {
		Logger.logInfo(TAG, "processName " + appProcess.processName + ", " + appProcess.uid + ", state :" + appProcess.importance);
		// Foreground gives false and any importance other than visible or empty gives true, such
		// as a service or cached process; visible and empty keep the value from an earlier
		// matching entry, false by default.
		switch (appProcess.importance) {
		case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
		    result = false;
		    break;

		case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
		case RunningAppProcessInfo.IMPORTANCE_EMPTY:
		    break;

		default:
		    result = true;
		    break;
		}
	    }
	}
	return result;
    }

    public static boolean isKeyguardLocked(Context context) {
	KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	return km.inKeyguardRestrictedInputMode();
    }

    public static boolean isFeatureEnabled() {
	UserSession ks = UserSession.getInstance();
	SecuritySettings settings = ks.getChatSettings();
	boolean loaded = ks.isLoaded;

	// The result starts as ks.isLoaded and is forced true only when neither isWifiOnly nor
	// isPremium is set and either a refresh is running or, with autoLockInBackground on, an unlock
	// is in progress.
	if (!ks.isWifiOnly && !ks.isPremium) {
	    if (ks.isRefreshing) {
		loaded = true;
	    }

	    if (settings.autoLockInBackground) {
		if (ShakeLockouter.unlockInProgress) {
		    loaded = true;
		}
	    }
	}
	return loaded;
    }

    /**
     * 判断应用是否处于可见状态
     * 
     * @param context
     * @return true if app is currently visible
     */
    public static boolean isAppInForeground(Context context) {

	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	if (manager == null) {
	    return false;
	}
	// Only the top task is requested; the app counts as visible when that task's top activity
	// belongs to this package.
	List<RunningTaskInfo> tasks = manager.getRunningTasks(1);
	String mPackageName = context.getPackageName();

	if (tasks == null || tasks.size() <= 0) {
	    return false;
	}
	return mPackageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    /**
     * 监听到当前前台的页面是否处于autologin页或锁屏页
     * 
     * @param context
     * @return
     */
    public static boolean isLockoutOrSignInOnTop(Context context) {
	// look up top activity 
	String topClassName = getTopActivityClassName(context);
	// Same two class names as isLockoutOrSignInPage; keep the lists in step.
	if ("ws.cysano.im.ui.others.LockoutActivity".equals(topClassName) || "ws.cysano.im.ui.login_registe.SignInActivity".equals(topClassName)) {
	    Logger.logInfo(TAG, "topClassName is:" + topClassName);
	    return true;
	}
	return false;
    }

    /**
     * 监听到当前前台的页面是否处于autologin页或锁屏页
     * 
     * @param topClassName
     * @return
     */
    public static boolean isLockoutOrSignInPage(String topClassName) {
	if ("ws.cysano.im.ui.others.LockoutActivity".equals(topClassName) || "ws.cysano.im.ui.login_registe.SignInActivity".equals(topClassName)) {
	    Logger.logInfo(TAG, "topClassName is:" + topClassName);
	    return true;
	}
	return false;
    }

    /** whether this app's process has left the foreground (see isProcessInBackground) */
    public static boolean isAppInBackground(Context context, String tag) {
	return isProcessInBackground(context, tag);
    }
}
