/*
 * Runs Android runtime permission requests through one shared instance. init records which of the
 * app's requested permissions are dangerous, and their groups. request stores the scene, source,
 * dialog flag and callback in instance fields, then asks the system only for permissions still
 * missing, using request code 12. The activity must pass its results to handleRequestResult, which
 * classifies each one, informs the global observer, calls the stored callback and may show a
 * dialog leading to the app's system settings. Since the state is shared, a new request replaces
 * an earlier one's scene and callback. Every step sends an analytics event labelled with the
 * scene.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.analytics.DtAnalytics;
import ws.cysano.burnerline.R;

/**
 * 权限管理
 */
public class PermissionManager {

	private static final String TAG = "PermissionMgr";
	/**
	 * Set true just before the system request is made, and set back to false only when a result
	 * with this manager's request code arrives.
	 */
	public static boolean requesting;
	/**
	 * Passed to requestPermissions; handleRequestResult ignores results carrying any other code.
	 */
	private static final int REQUEST_READ_SDCARD = 12;
	/**
	 * Replaced only by a non-null listener given to init, so init(ctx, null) keeps the earlier
	 * observer.
	 */
	public static PermissionObserver globalListener;


	/**
	 * Overwritten by each request call; it is the prefix of every analytics label sent by the log
	 * methods.
	 */
	public String scene = "";
	public boolean showDialog = false;
	public String source = "";

	public ResultCallback callback;
	/**
	 * request resets this to null, so it must be assigned after request is called to receive
	 * dialog events.
	 */
	public SettingsDialogListener dialogListener;

	/**
	 * Both maps are keyed by permission name and filled only by init; permissionGroups holds each
	 * dangerous permission's group, which may be null.
	 */
	public Map<String, PermissionInfo> declaredPermissions;
	public Map<String, String> permissionGroups;
	/**
	 * 想要请求的权限组
	 */
	public String[] requiredPermissions;
	/**
	 * 被拒绝的权限
	 */
	public String[] deniedPermissions;

	/**
	 * 获取全局单例
	 */
	public static PermissionManager getInstance() {
		return InstanceHolder.getInstance();
	}

	public static final class InstanceHolder {
		public static PermissionManager sInstance = new PermissionManager();

		public static PermissionManager getInstance() {
			return sInstance;
		}
	}

	/**
	 * 是否是安卓6.0以上系统
	 *
	 * @return true - 6.0以上 false - 6.0以下
	 */
	public static boolean isMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Below API 23 this always returns false, because permissions are granted at install time.
	 */
	public static boolean isPermissionDenied(Context context, String permission) {
		if (isMarshmallow() && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		return false;
	}

	/**
	 * 是否有未允许的权限
	 */
	public static boolean anyPermissionDenied(Context context, String[] permissions) {
		// Returns false for a null or empty array and on any system older than API 23.
		if (!isMarshmallow() || permissions == null || permissions.length <= 0) {
			return false;
		}

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Static wrapper so the dialog's anonymous listeners can log through the owning manager.
	 */
	public static void reportPermission(PermissionManager manager, Context context, String state) {
		manager.logPermission(context, state);
	}

	public final void logError(Context context) {
		DtAnalytics.trackValuedEvent("error", scene, source, 0L);
	}

	public final void logPermission(Context context, String state) {
		// The label is the scene followed by the state, so scene "call" with state
		// "_d_permission_dlg" is sent as "call_d_permission_dlg".
		DtAnalytics.trackValuedEvent("permission", new StringBuffer(scene).append(state).toString(), source, 0L);
	}

	public final void logSystemDialog(Activity activity) {
		DtAnalytics.trackValuedEvent("permission", new StringBuffer(scene).append("_sys_permission_dlg").toString(), source, 0L);
	}

	public final void logDialogEvent(Activity activity, String state) {
		DtAnalytics.trackValuedEvent("permission", new StringBuffer(scene).append(state).toString(), source, 0L);
	}

	/**
	 * 跳转到系统App设置界面
	 */
	public void openAppSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package-scheme URI makes the system open the details page of this app rather than a
		// general settings list.
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	/**
	 * 收集应用声明的危险权限及其所属权限组
	 */
	public void init(Context ctx, PermissionObserver listener) {
		if (listener != null) {
			globalListener = listener;
		}

		// Maps are reused and cleared, so repeated init calls reflect only the current package and
		// never keep stale entries.
		if (declaredPermissions == null) {
			declaredPermissions = new HashMap<String, PermissionInfo>();
			permissionGroups = new HashMap<String, String>();
		} else {
			declaredPermissions.clear();
			permissionGroups.clear();
		}
		PackageManager pm = ctx.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// If the lookup fails, packageInfo stays null and both maps stay empty, which makes
			// allDeclared reject every later request.
			packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			String[] pers = packageInfo.requestedPermissions;
			for (String permission : pers) {
				try {
					// Permissions the system does not know throw NameNotFoundException and are
					// skipped one by one, without ending the loop.
					PermissionInfo info = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
					if (info != null) {
						// Tests only the dangerous bit of protectionLevel, so extra flag bits do
						// not exclude a permission.
						boolean isDanger = (info.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) != 0;
						if (isDanger) {
							declaredPermissions.put(permission, info);
							permissionGroups.put(permission, info.group);
						}

					}
				} catch (PackageManager.NameNotFoundException ignored) {

				}
			}
		}
	}

	/**
	 * 权限是否均在应用声明的危险权限列表里
	 *
	 * @return true - 均在列表内 false - 不在
	 */
	public boolean allDeclared(String[] permissions) {
		// Returns false before init has run and true for an empty array.
		if (declaredPermissions == null) return false;
		for (String permission : permissions) {
			if (!declaredPermissions.containsKey(permission)) {
				return false;
			}
		}
		return true;

	}

	public static PermissionObserver getGlobalListener() {
		return globalListener;
	}

	/**
	 * 弹窗引导用户到系统设置里开启被拒绝的权限
	 */
	public final void showSettingsDialog(final Context context, final String[] permissions) {
		String des_open = "", des_permission = "";
		// The app name is looked up by resource name; when it is absent, getIdentifier returns 0
		// and the fallback text is kept.
		int id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		String app_name = "SampleApp";
		if (id > 0) {
			app_name = context.getString(id);
		}
		// The names array is indexed in the same order as the group list in buildDeniedNames, so
		// it needs at least seven entries in that order.
		String[] names = context.getResources().getStringArray(R.array.permission_setting_names);
		des_permission = buildDeniedNames(names, permissions);
		des_open = context.getString(R.string.permission_dialog_des_permission);
		// The denied names are passed twice to the format string, and lastIndexOf below bolds only
		// their last occurrence.
		String content = context.getString(R.string.permission_dialog_des_open, app_name, des_permission, des_open,
			des_permission);

		SpannableString msgSp = SpannableString.valueOf(content);

		// Empty texts are skipped so that no zero-length span is set.
		if (des_open.length() > 0) {
			int op_openIdx = content.lastIndexOf(des_open);
			msgSp.setSpan(new StyleSpan(Typeface.BOLD), op_openIdx, op_openIdx + des_open.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (des_permission.length() > 0) {
			int appIdx = content.lastIndexOf(des_permission);
			msgSp.setSpan(new StyleSpan(Typeface.BOLD), appIdx, appIdx + des_permission.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Because the dialog is not cancelable, the back key is handled by the key listener; the
		// only button is the negative one that opens settings.
		new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog)
			.setTitle(R.string.permission_dialog_des_title)
			.setMessage(msgSp)
			.setCancelable(false)
			.setNegativeButton(R.string.permission_dialog_op_open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logs first, then opens settings, then tells the global observer once per
					// denied permission, and finally tells dialogListener.
					PermissionManager.reportPermission(PermissionManager.this, context, "_d_permission_dlg_open_settings");
					openAppSettings(context);
					if (getGlobalListener() != null && permissions != null && permissions.length > 0) {
						for (String permission : permissions) {
							getGlobalListener().onPermissionSettings(scene, permission);
						}
					}
					if (dialogListener != null) {
						dialogListener.onOpenSettings();
					}
				}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					// Consumes the back key: informs dialogListener, dismisses the dialog and
					// logs; all other keys fall through to the default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (dialogListener != null) {
							dialogListener.onBackPressed();
						}

						dialog.dismiss();
						PermissionManager.reportPermission(PermissionManager.this,context, "_d_permission_dlg_back_press");
						return true;
					}
					return false;
				}
			})
			.show();
	}

	/**
	 * Returns true at the first permission whose protection level has bit 1 set; an unknown
	 * permission ends the whole loop through the catch, so the result is false even if later
	 * entries would match.
	 */
	public final boolean hasDangerousPermission(Context context, String[] permissions) {
		try {
			for (String permission : permissions) {
				PermissionInfo info = context.getPackageManager().getPermissionInfo(permission, 128);
				if ((info.protectionLevel & 1) != 0) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fixed fallback mapping used when a permission's group does not match; SMS has no entries and
	 * so always yields false, and LOCATION covers only fine location.
	 */
	public final boolean isPermissionInGroup(String permission, String group) {
		if ("STORAGE".equals(group)) {
			if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
				|| android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
				return true;
			}
		} else if ("LOCATION".equals(group)) {
			if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
				return true;
			}
		} else if ("MICROPHONE".equals(group)) {
			if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
				return true;
			}
		} else if ("PHONE".equals(group)) {
			if (android.Manifest.permission.READ_PHONE_STATE.equals(permission)
				|| android.Manifest.permission.CALL_PHONE.equals(permission)) {
				return true;
			}
		} else if ("CAMERA".equals(group)) {
			if (android.Manifest.permission.CAMERA.equals(permission)) {
				return true;
			}
		} else if ("SMS".equals(group)) {

		} else if ("CONTACTS".equals(group)) {
			if (android.Manifest.permission.READ_CONTACTS.equals(permission)
				|| android.Manifest.permission.WRITE_CONTACTS.equals(permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first pass matches each denied permission's recorded group by suffix against the group
	 * list; the second runs only if the first found nothing, for example when every group is null,
	 * and uses isPermissionInGroup instead. Only permissions recorded by init are considered, each
	 * contributes at most one name, and duplicates are dropped by substring test. For example,
	 * denied read and write storage, both in a storage group, give names[0] once.
	 */
	public final String buildDeniedNames(String[] names, String[] denied) {
		String[] groups = {
			"STORAGE",
			"LOCATION",
			"MICROPHONE",
			"PHONE",
			"CAMERA",
			"SMS",
			"CONTACTS"
		};
		StringBuffer buffer = new StringBuffer();
		if (denied != null && denied.length > 0) {
			for (String permission : denied) {
				if (permissionGroups.containsKey(permission)) {
					for (int i = 0; i < groups.length; i++) {
						if (permissionGroups.get(permission) != null && permissionGroups.get(permission).endsWith(groups[i])) {
							if (!buffer.toString().contains(names[i])) {
								if (buffer.length() > 0) {
									// Names are joined with a full-width comma.
									buffer.append("，");
								}
								buffer.append(names[i]);
							}
							break;
						}
					}
				}
			}
			if (buffer.length() == 0) {
				for (String permission : denied) {
					if (permissionGroups.containsKey(permission)) {
						for (int i = 0; i < groups.length; i++) {
							if (isPermissionInGroup(permission, groups[i])) {
								if (!buffer.toString().contains(names[i])) {
									if (buffer.length() > 0) {
										buffer.append("，");
									}
									buffer.append(names[i]);
								}
								break;
							}
						}
					}
				}
			}
		}

		if (buffer.length() > 0) {
			return buffer.toString();
		} else {
			// An empty result makes showSettingsDialog skip the bold span for permission names.
			return "";
		}
	}

	/**
	 * 处理请求系统权限结果
	 */
	public void handleRequestResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Results with another code are ignored and leave requesting unchanged.
		if (REQUEST_READ_SDCARD != requestCode) {
			return;
		}
		requesting = false;
		List<String> denied = new ArrayList<String>();
		boolean forever = false;
		boolean storageDenied = false;

		// A granted result gets 1. A denial for which the system would still show a rationale gets
		// 2. Any other denial, including every denial below API 23, gets 4 and is treated as
		// permanent. For example, results [granted, denied] with the rationale true for the second
		// give 1 and 2, and the callback receives onDenied(result, false).
		for (int i = 0; i < grantResults.length; i++) {
			int status;
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				status = 1;
			} else if (isMarshmallow() && activity.shouldShowRequestPermissionRationale(permissions[i])) {
				denied.add(permissions[i]);
				status = 2;

				if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
					|| Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
					storageDenied = true;
				}

			} else {
				denied.add(permissions[i]);
				status = 4;
				forever = true;

				if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
					|| Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
					storageDenied = true;
				}
			}
			if (getGlobalListener() != null) {
				getGlobalListener().onPermissionStatus(scene, permissions[i], status);
			}
		}
		// A single permanent denial is enough to make the whole outcome permanent.
		if (denied.size() > 0) {
			deniedPermissions = denied.toArray(new String[denied.size()]);
			if (!forever) {
				if (callback != null) {
					RequestResult result2 = new RequestResult();
					result2.storage = storageDenied;
					callback.onDenied(result2, false);
					logDialogEvent(activity, "_sys_permission_dlg_deny");
				}
			} else {
				// The settings dialog appears only when requested and on API 23 or higher; the
				// callback is still told of the denial after it.
				if (isMarshmallow() && showDialog) {
					showSettingsDialog(activity, deniedPermissions);
					logPermission(activity, "_d_permission_dlg");
				}
				if (callback != null) {
					RequestResult result2 = new RequestResult();
					result2.storage = storageDenied;
					callback.onDenied(result2, true);
					logDialogEvent(activity, "_sys_permission_dlg_deny_forever");
				}
			}
		} else {
			// With no results at all, which happens when the request is interrupted, the error is
			// logged and the callback receives a non-permanent denial with storage false.
			if (grantResults.length == 0) {
				logError(activity);
				if (callback != null) {
					RequestResult result = new RequestResult();
					callback.onDenied(result, false);
				}
				return;
			}
			if (callback != null) {
				// A full grant passes null as the result, so callbacks must not dereference it.
				callback.onAllowed(null);
				logDialogEvent(activity, "_sys_permission_dlg_allow");
			}
		}
	}

	/**
	 * 系统权限控件 -> 回调
	 *
	 * @param permissions  申请的权限
	 */
	public void request(String source, Activity activity, String scene, boolean showDialog, String[] permissions, ResultCallback callback) {
		// With any of these arguments null, nothing is stored and no callback fires.
		if (activity == null || scene == null || permissions == null || callback == null) {
			Log.i(TAG, "PermissionMgr===not null so return");
			return;
		}

		this.scene = scene;
		this.source = source;
		this.showDialog = showDialog;
		requiredPermissions = permissions;
		this.callback = callback;
		dialogListener = null;

		requestMissing(activity);
	}

	public final void requestMissing(Activity activity) {
		if (isMarshmallow()) {
			// If some required permission is not a dangerous permission declared by the app, the
			// request stops here. The callback receives onDenied(null, true) only when one of the
			// permissions is dangerous; otherwise it is never called.
			if (!allDeclared(requiredPermissions)) {
				Log.e(TAG, "err: find permission not belong to pkg");
				if (hasDangerousPermission(activity, requiredPermissions)) {
					if (showDialog) {
						showSettingsDialog(activity, requiredPermissions);
					}
					if (callback != null) {
						callback.onDenied(null, true);
					}
				}
				return;
			}
			List<String> arrayList = new ArrayList<String>();
			for (String permission : requiredPermissions) {
				// Only the permissions not yet granted are passed to the system;
				// Activity.checkSelfPermission needs API 23, which the enclosing check guarantees.
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					arrayList.add(permission);
				}
			}
			if (arrayList.size() > 0) {
				String[] deniedPermissions = arrayList.toArray(new String[arrayList.size()]);
				requesting = true;
				activity.requestPermissions(deniedPermissions, REQUEST_READ_SDCARD);
				logSystemDialog(activity);

				// The callback fires later, from handleRequestResult.
				return;
			}
		}
		// Below API 23, or when everything is already granted, onAllowed runs at once, before
		// request returns.
		if (callback != null) {
			callback.onAllowed(null);
		}
	}

	/**
	 * 回调接口
	 */
	public interface ResultCallback {
		/**
		 * 权限被拒绝
		 *
		 * @param isAlways    true - 被永久拒绝，不再提醒  false - 尚可提醒
		 */
		public void onDenied(RequestResult result, boolean isAlways);

		/**
		 * 权限已获取
		 */
		public void onAllowed(RequestResult result);
	}

	/**
	 * storage is true when read or write external storage was denied.
	 */
	@Deprecated
	public static class RequestResult {
		/**
		 * 存储权限是否被拒绝
		 */
		public boolean storage;
	}

	/**
	 * 对设置窗口的回调
	 */
	public interface SettingsDialogListener {
		/**
		 * 打开系统App详情界面设置权限
		 */
		void onOpenSettings();

		/**
		 * 在设置权限对话框中按下手机返回
		 */
		void onBackPressed();
	}

	/**
	 * 权限结果监听
	 */
	public interface PermissionObserver {
		/**
		 * 记录跳转设置开启权限的信息
		 */
		void onPermissionSettings(String scene, String permission);

		/**
		 * 记录当前权限状态信息
		 *
		 * @param status     1 - 权限允许 2 - 权限拒绝 4 - 拒绝且永不提示
		 */
		void onPermissionStatus(String scene, String permission, int status);
	}

	/**
	 * Returns true without calling the callback when nothing is missing, and always returns true
	 * below API 23; otherwise it starts a request and returns false, leaving the outcome to the
	 * callback.
	 */
	public boolean checkAndRequest(String source, String scene, boolean showDialog, String[] permissions,
	                               ResultCallback callback, Activity activity) {
		if (anyPermissionDenied(activity, permissions)) {
			request(source, activity, scene, showDialog, permissions, callback);
			return false;
		}
		return true;
	}

	/**
	 * 返回未授权的权限
	 */
	public List<String> getDeniedPermissions(Context context, String[] permissions) {
		// Never returns null; below API 23, or for null or empty input, the list is empty.
		List<String> arrayList = new ArrayList<String>();
		if (isMarshmallow() && permissions != null && permissions.length > 0) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					arrayList.add(permission);
				}
			}
		}
		return arrayList;
	}
}
