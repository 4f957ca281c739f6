/*
 * Static helpers for an Android app's private phone-number feature. They format money and phone
 * numbers, check typed characters, read system contacts by id or number, size, copy and delete
 * files, and show dialogs about a number's state. They also build JSON payloads for purchases and
 * store bought numbers in the local phone table. The class keeps no instance state. Shared state
 * lives in the UserSession singleton (reference time, folder sizes, pending number, current user
 * id), plus one static pinyin output format configured once in a static block.
 */
package app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.phone.TelviVexDialogs;
import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

public class TelviVexUtil {

	/**
	 * Formats a value with two decimal places.
	 */
	public static String formatMoney(float value) {
		// Pads the text form of the float rather than rounding it. For example, 3.5f gives "3.5",
		// whose dot sits at length-2, so it becomes "3.50". A value such as 1.234f has more than
		// one decimal and is returned unchanged as "1.234".
		String str = String.valueOf(value);
		try {
			if (str.contains(".")) {
				int len = str.length();
				if (str.lastIndexOf(".") == len - 2) {
					str += "0";
				}
			} else {
				str += ".00";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	public static final void checkNetworkState(Activity activity, PhoneBean bean) {
		if (!TelviVexDialogs.checkNumberAndPrompt(activity)) {
		}
	}

	public static final boolean isFeatureSupported(Context context) {
		return false;
	}

	public static final boolean isExpired(Context context, PhoneBean bean) {
		return false;
	}

	/**
	 * Looks up a system contact's name by contact id.
	 */
	public static final HistoryBean getContactBean(Context context,
			long contactId) {
		// A non-positive id or missing contacts permission returns null before the provider is
		// touched, so callers must handle null.
		if (contactId <= 0)
			return null;
		if (!SystemContacts.canReadContacts(context)) {
			return null;
		}
		HistoryBean bean = null;
		Cursor cursor = null;
		try {
			Uri uri = ContentUris
					.withAppendedId(
							android.provider.ContactsContract.Contacts.CONTENT_URI,
							contactId);
			// Queries the single contact row addressed by the appended id. Only DISPLAY_NAME is
			// read, and it is stored in displayNumber, so that field holds the contact's name
			// here.
			cursor = context.getContentResolver().query(uri, null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				bean = new HistoryBean();
				bean.displayNumber = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				bean.historyId = contactId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when getColumnIndex or getString throws
			// inside the try.
			if (cursor != null)
				cursor.close();
		}
		return bean;
	}

	/**
	 * Returns the number of days by which tid is later than timeMillis, or -1
	 * if it is not later.
	 * 
	 * @param tid
	 * @param timeMillis
	 * @return
	 */
	public static int getDayDifference(long tid, long timeMillis) {
		// Counting decimal digits lets a tid stored with fewer digits be scaled to the same
		// magnitude as timeMillis. For example, a 10-digit seconds value against a 13-digit
		// millisecond value is multiplied by 10^3 before comparing.
		int bitLength = String.valueOf(timeMillis).length();
		int tidBitLength = String.valueOf(tid).length();
		// pad tid with trailing zeros to the same number of digits
		if (tidBitLength < bitLength) {
			tid = (long) (1.0 * tid * Math.pow(10, (bitLength - tidBitLength)));
		}
		int dayDefference = -1;
		// Only a tid at or after timeMillis is split; the first element of DateUtil's split is
		// taken as the day count, and an earlier tid keeps -1.
		if (tid >= timeMillis) {
			int del[] = DateUtil.splitHoursMinutesSeconds(tid - timeMillis);
			dayDefference = del[0];
		}
		return dayDefference;
	}

	/**
	 * Whether the given time lies 0 to 70 days after the session's reference
	 * time.
	 */
	public static boolean isWithinServiceDays(long time) {
		// The argument is passed as the later time, so a time 10 days after the session reference
		// gives 10 and returns true. A time before the reference gives -1 and returns false. A
		// zero on either side returns false without computing anything.
		long referenceTime = UserSession.getInstance().referenceTime;
		if (0L != referenceTime && 0L != time) {
			int days = getDayDifference(time, referenceTime);
			if (days >= 0 && days <= 70) {
				return true;
			}
		}
		return false;
	}

	public static void openUrl(String strUrl, Context context) {
		Intent intent;
		try {
			// Any failure is swallowed, including no app able to handle the URI, so the call then
			// does nothing visible.
			intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(strUrl));
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void ensureDirExists(String path) {
		File file = new File(path);
		// The result of mkdirs is ignored, so callers cannot tell whether the folder was created.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Computes the folder size (KB) in the background and stores it in the
	 * session.
	 * 
	 * @param path
	 */
	public static void updateDataSize(String path) {
		// Each call starts a new thread and returns at once. The size in KB lands in the session's
		// dataSize only when the walk finishes, so readers may still see the old value. When calls
		// overlap, the thread that finishes last sets the value.
		final File file = new File(path);
		new Thread() {
			@Override
			public void run() {
				try {
					long size = getFolderSize(file);
					UserSession.getInstance().dataSize = size;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Computes the folder size (KB) in the background and stores it in the
	 * session.
	 * 
	 * @param path
	 */
	public static void updateExtraDataSize(String path) {
		// Same as updateDataSize but writes extraDataSize; the two fields are filled by
		// independent threads.
		final File file = new File(path);
		new Thread() {
			@Override
			public void run() {
				try {
					long size = getFolderSize(file);
					UserSession.getInstance().extraDataSize = size;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * File.exists is also true for directories, so a folder path returns true here.
	 */
	public static boolean fileExists(String path) {
		if (TextUtil.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public static PhoneBean pickPhoneNumberByType(Context context,
			String queryType, int destType, String destPhoneNumber, String TAG) {
		// Returns a bean only when exactly one number exists and it is not restricted for the
		// requested use. In every other case the method starts the chooser activity, shows a
		// dialog or opens an SMS chat, and returns null. Null therefore means "handled elsewhere
		// or nothing to do". A queryType other than the two handled strings also returns null
		// after the list is loaded.
		PhoneBean bean = null;
		String currentUserId = String.valueOf(UserSession.getInstance()
				.getCurrentUserId());
		if (TelviVexDialogs.checkNumberAndPrompt(context)) {
			ArrayList<PhoneBean> phoneList = TelviVexTableOperation
					.getPhoneBeansForUserFlagged(currentUserId, queryType, true);
			Logger.logInfo("Utils", "QueNumByType,size:" + phoneList.size()
					+ ", queryType:" + queryType + ", TAG" + TAG);
			// This branch handles the call case; the restriction check below uses "use_to_call".
			if (queryType.equals("query_min")) {
				int size = phoneList.size();
				// With several numbers the user picks one in the chooser, which receives the
				// destination type, destination number and caller tag as extras.
				if (size > 1) {
					Intent rIntent = new Intent(context,
							PrivatePhoneNumberSelectToUseActivity.class);
					rIntent.putExtra("title", queryType);
					rIntent.putExtra("extra_dest_type", destType);
					rIntent.putParcelableArrayListExtra("phone_list",
							phoneList);
					rIntent.putExtra("extra_dest_phone_number",
							destPhoneNumber);
					rIntent.putExtra("from", TAG);
					context.startActivity(rIntent);
				} else if (size == 1) {
					PhoneBean tmpBean = phoneList.get(0);
					// A single number that is restricted for calling still goes to the chooser,
					// with a one-entry list, instead of being returned.
					if (CallSmsAccess.isServiceRestricted(1, tmpBean,
							"use_to_call")) {
						Intent rIntent = new Intent(context,
								PrivatePhoneNumberSelectToUseActivity.class);
						rIntent.putExtra("title", queryType);
						rIntent.putExtra("extra_dest_type", destType);
						rIntent.putParcelableArrayListExtra("phone_list",
								phoneList);
						rIntent.putExtra("extra_dest_phone_number",
								destPhoneNumber);
						rIntent.putExtra("from", TAG);
						context.startActivity(rIntent);
					} else
						bean = phoneList.get(0);
				} else {
					// With no numbers the dialog's positive button leads to region selection for
					// getting a new number; cancel only closes it.
					MessageDialog addNumberDlg = new MessageDialog(context);
					addNumberDlg.setTitle(R.string.info);
					addNumberDlg.setMessage(R.string.key_get_new_number_tip);
					addNumberDlg.setPositiveButton(
							R.string.Key_6331_get_now,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent rIntent = new Intent(context,
											PrivateSelectRegionActivity.class);
									context.startActivity(rIntent);
								}
							});
					addNumberDlg.setNegativeButton(R.string.cancel, null);
					addNumberDlg.show();
				}
			} else if (queryType.equals("query_text")) {
				// This branch handles SMS; unlike the call branch, its multi-number chooser also
				// receives is_show_sim from PhoneCallUtil.simEnabled.
				int size = phoneList.size();
				if (size > 1) {
					Intent rIntent = new Intent(context,
							PrivatePhoneNumberSelectToUseActivity.class);
					rIntent.putExtra("title", queryType);
					rIntent.putExtra("extra_dest_type", destType);
					rIntent.putParcelableArrayListExtra("phone_list",
							phoneList);
					rIntent.putExtra("from", TAG);
					rIntent.putExtra("extra_dest_phone_number",
							destPhoneNumber);
					rIntent.putExtra("is_show_sim",
							PhoneCallUtil.simEnabled ? true : false);
					context.startActivity(rIntent);
				} else if (size == 1) {
					PhoneBean tmpBean = phoneList.get(0);
					if (CallSmsAccess.isServiceRestricted(1, tmpBean,
							"use_to_sms")) {
						Intent rIntent = new Intent(context,
								PrivatePhoneNumberSelectToUseActivity.class);
						rIntent.putExtra("title", queryType);
						rIntent.putExtra("extra_dest_type", destType);
						rIntent.putParcelableArrayListExtra("phone_list",
								phoneList);
						rIntent.putExtra("extra_dest_phone_number",
								destPhoneNumber);
						rIntent.putExtra("from", TAG);
						context.startActivity(rIntent);
					} else
						bean = phoneList.get(0);
				} else {
					// With no private numbers but SIM use enabled, the SMS chat to the destination
					// opens directly and no dialog is shown.
					if (PhoneCallUtil.simEnabled) {
						PhoneCallUtil.openSmsChat(context, destPhoneNumber);
					} else {
						MessageDialog addNumberDlg = new MessageDialog(context);
						addNumberDlg.setTitle(R.string.info);
						addNumberDlg.setMessage(R.string.key_get_new_number_tip);
						addNumberDlg.setPositiveButton(
								R.string.Key_6331_get_now,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent rIntent = new Intent(context,
												PrivateSelectRegionActivity.class);
										context.startActivity(rIntent);
									}
								});
						addNumberDlg.setNegativeButton(R.string.cancel, null);
						addNumberDlg.show();
					}
				}
			}
		}
		return bean;
	}

	public static String maskPhoneNumber(String number) {
		// Each character accepted by Character.isDigit becomes '*' and all others stay, so "+1
		// 555" gives "+* ***". The string then gets a space and a resource suffix, read through
		// the application singleton rather than a passed context.
		StringBuffer sb = new StringBuffer();
		char[] cur = number.toCharArray();
		for (char c : cur) {
			if (Character.isDigit(c)) {
				sb.append("*");
			} else {
				sb.append(c);
			}
		}
		Context context = KexinApp.getInstance();
		final String suffix = context
				.getString(R.string.key_activate_code_msg_suffix);

		return sb.append(" ").append(suffix).toString();
	}

	public static boolean isAllDigits(String number) {
		// Only ASCII '0' to '9' count, and an empty string returns true because the loop never
		// runs.
		char[] cur = number.toCharArray();
		for (char c : cur) {
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	public static final boolean isValidLength5to11(String input) {
		if (input == null) {
			return false;
		}
		// Length is measured after trimming, so "  12345 " counts as 5 and passes.
		int len = input.trim().length();
		if (len < 5 || len > 11) {
			return false;
		}
		return true;
	}

	public static final boolean isValidLength5to13(String input) {
		if (input == null) {
			return false;
		}
		int len = input.trim().length();
		if (len < 5 || len > 13) {
			return false;
		}
		return true;
	}

	/**
	 * The digits need not be adjacent: "a1b2c3d4" returns true at the fourth digit, and the scan
	 * stops there.
	 */
	public static boolean hasFourDigits(String input) {
		char[] cur = input.toCharArray();
		int count = 0;
		for (char c : cur) {
			if (Character.isDigit(c)) {
				count++;
			}
			if (count >= 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A character counts as a symbol when isValidChar rejects it. A string made only of digits and
	 * spaces therefore returns false, while one ASCII letter or one punctuation mark returns true.
	 */
	public static boolean containsLetterOrSymbol(String input) {
		char[] cur = input.toCharArray();
		for (char c : cur) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				return true;
			} else if (!isValidChar(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of containsLetterOrSymbol: only ASCII letters and spaces give false; any ASCII digit
	 * or any character outside isValidChar gives true.
	 */
	public static boolean containsDigitOrSymbol(String input) {
		char[] cur = input.toCharArray();
		for (char c : cur) {
			if ((c >= '0' && c <= '9')) {
				return true;
			} else if (!isValidChar(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Digits, ASCII letters and space are valid.
	 */
	public static boolean isValidChar(char c) {
		if ((c >= '0' && c <= '9'))
			return true;
		else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			return true;
		else if (c == ' ')
			return true;
		return false;
	}

	public static boolean isDigitChar(char c) {
		if ((c >= '0' && c <= '9'))
			return true;
		return false;
	}

	public static boolean isLetter(char c) {
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			return true;
		return false;
	}

	/**
	 * A single shared, mutable format object; changing it affects every later toPinyin call.
	 */
	public static net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat format = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
	static {
		// Output is lowercase pinyin with tone marks and numbers left out.
		format.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * Converts the non-ASCII characters of a string to pinyin.
	 * 
	 * @param src
	 * @return
	 */
	public static final String toPinyin(String src) {
		if (src == null) {
			return "";
		}
		String target = "";
		char[] chars = null;
		// The input is lowercased first, so ASCII characters pass through in lowercase.
		chars = src.toLowerCase().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Characters above 128 are looked up and only the first reading is used. Any exception
			// from the lookup is caught, and that character adds nothing to the result.
			if (chars[i] > 128) {
				try {
					target += net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(chars[i], format)[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				target += chars[i];
			}
		}
		// When nothing was appended the original src is returned, not its lowercased form.
		return target.length() == 0 ? src : target;
	}

	public static final void toggleKeyboard(final Context context) {
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggling shows the keyboard when hidden and hides it when shown, so the outcome depends
		// on the current state.
		inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static final void hideKeyboard(final Context context, View view) {
		InputMethodManager im = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view supplies the window token, so it should be attached to a window for the hide to
		// take effect.
		im.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Returns true only after the whole channel transfer succeeds; every failure is logged with
	 * both paths and returns false.
	 */
	public static boolean copyFile(String sourcePath, String destPath) {
		FileChannel in = null;
		FileChannel out = null;
		File sourceFile = null;
		File destFile = null;
		try {
			sourceFile = new File(sourcePath);
			destFile = new File(destPath);
			FileInputStream inStream = new FileInputStream(sourceFile);
			FileOutputStream outStream;
			try {
				// If the destination cannot be opened, the already opened input stream is closed
				// before rethrowing, so it does not leak.
				outStream = new FileOutputStream(destFile);
			} catch (IOException e) {
				inStream.close();
				throw e;
			}
			in = inStream.getChannel();
			out = outStream.getChannel();
			if (!sourceFile.exists()) {
				Logger.logInfo("filecopy", "srf not exist :" + sourcePath);
				return false;
			}
			try {
				in.transferTo(0, in.size(), out);
			} catch (IOException e) {
				e.printStackTrace();
				Logger.logInfo("filecopy", "e1 :" + e.getLocalizedMessage()
						+ " t:" + destPath + " s:" + sourcePath);
				return false;
			} finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logInfo("filecopy",
					"e :" + e.getLocalizedMessage() + " t:" + destPath + " s:"
							+ sourcePath);
		}
		return false;
	}

	/**
	 * Deletes the files under a folder and its subdirectories; the folders
	 * themselves are kept.
	 * 
	 * @param dirName
	 * @return always false
	 */
	public static boolean deleteRecursively(String dirName) {
		// Directories are walked but only regular files are deleted, so the folder tree stays in
		// place.
		File dir = new File(dirName);

		if (!dir.exists()) {
			return false;
		}
		if (!dir.isDirectory()) {
			return false;
		}
		String[] tempList = dir.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// The child path is built with or without an added separator, depending on whether
			// dirName already ends with one.
			if (dirName.endsWith(File.separator)) {
				temp = new File(dirName + tempList[i]);
			} else {
				String fileName = dirName + File.separator;
				temp = new File(dirName + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				boolean boolDele = temp.delete();
				Logger.logInfo("DataMigrate",
						"delete " + temp.getAbsolutePath() + " " + boolDele);
			} else if (temp.isDirectory()) {
				// Recursion descends into each subdirectory; its return value is ignored here.
				deleteRecursively(temp.getPath());
			}
		}
		return false;
	}

	/**
	 * Delete the files under the folder and its subdirectories.
	 * 
	 * @param folder
	 */
	public static void deleteFolder(String folder) {
		// Exceptions from the walk are caught and printed, and the path is logged even when
		// deletion stopped partway.
		try {
			TelviVexUtil.deleteRecursively(folder);
			Logger.logInfo("delete folder", "folderPath\uff1a" + folder);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Get the size of a folder in KB.
	 * 
	 * @param folder
	 * @return
	 */
	public static long getFolderSize(File folder) {
		return computeFolderSize(folder);
	}

	/**
	 * Get a parent folder path of a folder path.
	 * 
	 * @param foldPath
	 * @return
	 */
	public static String getParentPath(String foldPath) {

		// Returns the text before the last '/'. "/a/b" gives "/a", and "/a" gives "". A path
		// without '/' makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int position = foldPath.lastIndexOf("/");
		return foldPath.substring(0, position);
	}

	/**
	 * Compute the size of files under a folder, in KB.
	 * 
	 * @param folder
	 * @return
	 */
	public static long computeFolderSize(File folder) {
		// The folder must be an existing, readable directory, because listFiles returns null
		// otherwise and reading its length throws.
		long size = 0;
		File[] childs;
		childs = (folder).listFiles();
		for (int i = 0; i < childs.length; i++) {
			// Sub-folders are summed in bytes by getFolderSizeByPath, and plain files add their
			// byte length.
			size += childs[i].isDirectory() ? getFolderSizeByPath(childs[i].getPath())
					: childs[i].length();
		}
		// The total is truncated to whole KB. For example, 1500 bytes gives 1 and 1000 bytes gives
		// 0. Sub-folders are added in bytes, so only the total is truncated.
		return (size / 1024);
	}

	/**
	 * Get the size of a folder in bytes.
	 * 
	 * @param path
	 * @return
	 */
	public static long getFolderSizeByPath(String path) {
		// Unlike computeFolderSize, a failure here is caught, so a missing folder yields 0 and an
		// error partway returns the bytes counted so far.
		long size = 0;
		try {
			File folder = new File(path);
			File[] files = folder.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					size = size + getFolderSizeByPath(file.getPath());
				} else {
					size = size + file.length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Get the file name(no path).
	 * 
	 * @param filePath
	 * @return
	 */
	public static String getFileName(String filePath) {
		// "a/b/c.txt" gives "c.txt", a path ending in '/' gives "", and a name without '/' is
		// returned as is.
		if (TextUtil.isEmpty(filePath)) {
			return "";
		}
		if (!filePath.contains("/")) {
			return filePath;
		}
		int position = filePath.lastIndexOf("/");
		return filePath.substring(position + 1);
	}

	/**
	 * Activity PendingIntent; on API 23 and later FLAG_IMMUTABLE is added.
	 */
	public static PendingIntent getActivityPendingIntent(Context context,
			int requestCode, Intent intent, int flags) {
		// From API 23 the immutable flag is OR-ed into the caller's flags, for example
		// FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Below that level the
		// flags pass through unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.getActivity(context, requestCode, intent,
					flags | PendingIntent.FLAG_IMMUTABLE);
		}
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}

	/**
	 * Broadcast PendingIntent; on API 23 and later FLAG_IMMUTABLE is added.
	 */
	public static PendingIntent getBroadcastPendingIntent(Context context,
			int requestCode, Intent intent, int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.getBroadcast(context, requestCode, intent,
					flags | PendingIntent.FLAG_IMMUTABLE);
		}
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}

	public static final Bitmap getContactPhoto(Context context, long contactId,
			boolean isSystemContact) {
		// System contacts are read from the contacts provider; other ids go to ImageLoader's
		// avatar store.
		if (contactId <= 0)
			return null;
		if (isSystemContact) {
			return loadContactPhoto(context, contactId);
		} else {
			return ImageLoader.loadAvatarBitmap(context, contactId);
		}
	}

	/**
	 * Returns null for a non-positive id, missing permission, or any exception while opening or
	 * decoding; the stream is closed in finally either way.
	 */
	public static final Bitmap loadContactPhoto(Context context, long contactId) {
		if (contactId <= 0 || !SystemContacts.canReadContacts(context))
			return null;
		Bitmap avatar = null;
		InputStream is = null;
		try {
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId);
			is = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), uri);
			avatar = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return avatar;
	}

	/**
	 * Same single-row lookup as getContactBean, but returns only the display name string.
	 */
	public static final String getContactName(Context context, long contactId) {
		if (contactId <= 0)
			return null;
		if (!SystemContacts.canReadContacts(context)) {
			return null;
		}
		String name = null;
		Cursor cursor = null;
		try {
			Uri uri = ContentUris
					.withAppendedId(
							android.provider.ContactsContract.Contacts.CONTENT_URI,
							contactId);
			cursor = context.getContentResolver().query(uri, null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return name;
	}

	/**
	 * The app's hidden-contact table is tried first, and a non-empty name there wins. Otherwise
	 * the number is looked up in the system contacts for an _id, which is then resolved to a name.
	 */
	public static final String getContactNameByNumber(Context context,
			String number) {
		if (TextUtil.isEmpty(number))
			return null;
		Contact contact = HiddenContactDao2.findCallContact(number, context);
		if (contact != null && !TextUtil.isEmpty(contact.displayName)) {
			return contact.displayName;
		}
		ContentResolver cResolver = UserSession.getInstance().getAppContext()
				.getContentResolver();
		String[] projection = { "_id" };
		Cursor cursor = null;
		try {
			// The number is URI-encoded so characters such as '+' or '#' do not break the path; if
			// this query throws, the older Contacts.Phones filter URL is tried.
			cursor = cResolver.query(Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number)), projection, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			DatabaseHelper.closeCursor(null, cursor);
			try {
				cursor = cResolver.query(Uri.withAppendedPath(
						Contacts.Phones.CONTENT_FILTER_URL,
						Uri.encode(number)), projection, null, null, null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (cursor != null) {
			long contactId = -1;
			// With no match, contactId stays -1, and getContactName returns null for any id of 0
			// or below, so an unknown number yields null.
			if (cursor.moveToFirst()) {
				try {
					contactId = cursor.getLong(0);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} finally {
					DatabaseHelper.closeCursor(null, cursor);
				}
			} else {
				DatabaseHelper.closeCursor(null, cursor);
			}
			return getContactName(context, contactId);
		}
		return null;
	}

	/**
	 * Returns true and shows an attention dialog when the table query returns any number for the
	 * current user under "query_min"; it returns false with no dialog when the list is empty.
	 */
	public static boolean warnSuspendedNumbers(Context context) {
		ArrayList<PhoneBean> phoneListWithAvailableMinButSuspend = TelviVexTableOperation
				.queryPhoneNumbersWithAvailableType(String.valueOf(UserSession.getInstance()
						.getCurrentUserId()), "query_min");
		Logger.logInfo("query valid but suspend",
				"phoneListWithAvailableMinButSuspend:"
						+ phoneListWithAvailableMinButSuspend.size());
		if (phoneListWithAvailableMinButSuspend.size() > 0) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(R.string.attention);
			dialog.setMessage(R.string.private_suspend_all_valid_phone_Number);
			dialog.setSingleButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Maps a day difference to 0, 30, 60 or 90. For example, 65 gives tier 3 and 90, 60 gives tier
	 * 2 and 60, 36 gives tier 1 and 30. Values of 12 or below, or above 70, give 0.
	 */
	public static int getTierDays(int days_diff) {
		int k = 0;
		if (days_diff <= 70 && days_diff > 60)
			k = 3;
		else if (days_diff <= 60 && days_diff > 36)
			k = 2;
		else if (days_diff <= 36 && days_diff > 12)
			k = 1;
		return k * 30;
	}

	/**
	 * sourceType 4 shows "expired" and 7 shows "not exists". Any other type with a positive
	 * expireTime counts as valid and returns false with no dialog. The remaining beans are treated
	 * as expired. The return value tells whether a dialog was shown.
	 */
	public static final boolean showExpiredDialog(Context context,
			PhoneBean bean, boolean adjustOrientationToPortrait) {
		if (bean != null) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitleText(bean.getFormattedPhoneNumber());
			if (bean.sourceType == 4)
				dialog.setMessage(R.string.private_text_has_expired);
			else if (bean.sourceType == 7)
				dialog.setMessage(R.string.private_text_not_exists);
			else if (bean.expireTime > 0)
				return false;
			else
				dialog.setMessage(R.string.private_text_has_expired);
			if (!adjustOrientationToPortrait) {
				dialog.setSingleButton(R.string.ok, null);
			} else {
				// When the flag is true the context is cast to Activity, so passing another
				// Context type throws ClassCastException.
				final Activity activity = (Activity) context;
				dialog.setCancelable(false);
				dialog.setSingleButton(R.string.ok,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						});
			}
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * The suspended check runs first and short-circuits, so at most one dialog appears. Both calls
	 * pass true, so the context must be an Activity.
	 */
	public static final boolean checkPhoneUnavailable(Context context,
			PhoneBean bean) {
		if (TelviVexUtil.showSuspendedDialog(context, bean, true)
				|| TelviVexUtil.showExpiredDialog(context, bean, true)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param context
	 * @param adjustOrientationToPortrait
	 *            if true, the dialog is not cancelable and OK finishes the
	 *            activity
	 */
	public static final boolean showSuspendedDialog(Context context,
			PhoneBean bean, boolean adjustOrientationToPortrait) {
		// A null bean or one without suspendFlag returns false and shows nothing.
		if (bean != null && bean.suspendFlag) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitleText(bean.getFormattedPhoneNumber());
			// A primary number gets its own message, since pausing it is described differently
			// from pausing a secondary number.
			if (bean.primaryFlag) {
				dialog.setMessage(R.string.private_pause_primary_number_message);
			} else
				dialog.setMessage(R.string.private_pause_message);
			if (!adjustOrientationToPortrait) {
				dialog.setSingleButton(R.string.ok, null);
			} else {
				final Activity activity = (Activity) context;
				dialog.setCancelable(false);
				dialog.setSingleButton(R.string.ok,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// In the non-cancelable mode, OK finishes the calling activity, so
								// the user cannot stay on the screen with a suspended number.
								activity.finish();
							}
						});
			}
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Shows a dialog when no primary phone number exists.
	 * 
	 * @param context
	 * @return true if the dialog was shown
	 */
	public static final boolean showNoPrimaryPhoneDialog(Context context) {
		// The dialog cannot be cancelled, so the user has to press OK to dismiss it.
		if (!TelviVexTableOperation.hasPrimaryPhone()) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.private_text_no_primary_phone);
			dialog.setCancelable(false);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Shows a network error dialog when the client is not online (connected and logged in).
	 * 
	 * @param context
	 * @return true if the dialog was shown
	 */
	public static final boolean checkNetworkAvailable(Context context) {
		// Only the session's hasVerifiedNumber flag is checked. A return of true means the error
		// dialog was shown, that is, the client is treated as not available.
		if (UserSession.getInstance().hasVerifiedNumber == false) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(R.string.net_error_title);
			dialog.setMessage(R.string.net_error2);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
			return true;
		}
		return false;

	}

	/**
	 * An empty display name sends nothing. The bean must not be null, because its fields are
	 * copied without a check.
	 */
	public static final void updateTelviVexSetting(PhoneBean bean,
			String displayName, long major, int minor) {
		if (TextUtil.isEmpty(displayName))
			return;
		TelviVexSettingParam settingParam = new TelviVexSettingParam();
		settingParam.phoneNumber = bean.phoneNumber;
		settingParam.displayName = displayName;
		// The native parameter uses ints for flags, so each boolean maps to 1 or 0.
		settingParam.primaryFlag = bean.primaryFlag ? 1 : 0;
		settingParam.silentFlag = bean.silentFlag ? 1 : 0;
		settingParam.suspendFlag = bean.suspendFlag ? 1 : 0;
		settingParam.callForwardFlag = bean.callForwardFlag ? 1 : 0;
		settingParam.forwardNumber = bean.forwardNumber;
		settingParam.forwardCountryCode = bean.forwardCountryCode;
		settingParam.forwardDestCode = bean.forwardDestCode;
		settingParam.useVoicemail = bean.useVoicemail;
		settingParam.defaultGreetings = bean.defaultGreetings;
		settingParam.autoSMSReply = bean.autoSMSReply;
		settingParam.voicemailId = bean.voicemailId;
		settingParam.autoSMSContent = bean.autoSMSContent;
		// The major and minor values are passed through unchanged to the TelviVexSetting call on
		// the client instance.
		Jucore.getInstance()
				.getBriveToInst()
				.TelviVexSetting(major, minor, settingParam);
	}

	/**
	 * Capitalizes the first letter of each word.
	 */
	public static String capitalizeWords(String str) {
		// Lowercases, trims and splits on runs of whitespace, then rejoins with single spaces. For
		// example, "hELLO   wORLD" becomes "Hello World". A null or empty input is returned as is.
		if (!TextUtil.isEmpty(str)) {
			String words[] = str.toLowerCase().trim().split("\\s+");
			if (str.length() > 0) {
				StringBuffer strbuf = new StringBuffer();
				for (int i = 0; i < words.length; i++) {
					if (!TextUtil.isEmpty(words[i])) {
						char c = words[i].charAt(0);
						c = Character.toUpperCase(c);
						words[i] = c + words[i].substring(1);
						strbuf.append(words[i]);
						strbuf.append(" ");
					}
				}
				return strbuf.toString().trim();
			}
		}
		return str;
	}

	public static final void showGiftFailedDialog(Context context) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitle(R.string.info);
		dialog.setMessageText(context.getResources().getString(
				R.string.gift_friend_failed));
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	public static final void showGiftAlreadyGotDialog(Context context) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.gift_friend_has_get_premium);
		dialog.setSingleButton(R.string.ok, null);
		dialog.show();
	}

	/**
	 * Copies the values of all fields declared by clazz and its superclasses
	 * from source to target.
	 */
	public static void copyFields(Object source, Object target, Class<?> clazz) {
		// Walks clazz and then each superclass, copying every declared field value from source to
		// target. Both objects must therefore have the fields of clazz and its superclasses.
		try {
			if (source == null || target == null) {
				throw new Exception("\u6e90\u5bf9\u8c61\u548c\u76ee\u6807\u5bf9\u8c61\u4e0d\u80fd\u4e3anull");
			}
			Field[] declaredFields = clazz.getDeclaredFields();
			for (int i = 0; i < declaredFields.length; i++) {
				declaredFields[i].setAccessible(true);
				Object value = declaredFields[i].get(source);
				declaredFields[i].set(target, value);
			}
			// The walk stops before Object, whose fields are not copied.
			if (clazz.getSuperclass() == Object.class) {
				return;
			}
			copyFields(source, target, clazz.getSuperclass());
		} catch (Throwable t) {
			// Any Throwable, including the exception for null arguments, is rethrown as is through
			// throwUnchecked, so callers see the original exception type.
			throw throwUnchecked(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable t) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates even if
		// checked. The RuntimeException return type lets callers write "throw throwUnchecked(t)"
		// so the compiler sees the branch end.
		throw (T) t;
	}

	/**
	 * Produces {"type":1,"args":{...}}. A renewal sends args type 2 and payFlag 22, and a new
	 * purchase sends the bean's phoneType and payFlag 21. On a JSON error the object built so far
	 * is returned, so "args" may be missing.
	 */
	public static final String buildActivateJson(CodeBean coe, boolean isRenew) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", 1);
			JSONObject subjson = new JSONObject();
			subjson.put("phoneNumber", coe.phoneNumber);
			subjson.put("countryCode", coe.countryCode);
			subjson.put("areaCode", coe.areaCode);
			subjson.put("type", isRenew ? 2 : coe.phoneType);
			subjson.put("payFlag", isRenew ? 22 : 21);
			subjson.put("deviceId", Jucore.getInstance().getClientInstance().GetDeviceID("", 0));
			subjson.put("providerId", coe.providerId);
			String countryCodeString = "";
			// For isoCountryName "CA" a fixed package service id replaces the bean's value;
			// otherwise a null packageServiceId becomes "".
			if (coe.isoCountryName != null && coe.isoCountryName.equals("CA"))
				countryCodeString = "CM00001";
			else
				countryCodeString = (coe.packageServiceId != null ? coe.packageServiceId : "");
			subjson.put("packageServiceId", countryCodeString);
			json.put("args", subjson);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("getJsonAction", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Same shape and renew rules as buildActivateJson, plus specialNumber set to 1 when the bean's
	 * expiredFlag is true.
	 */
	public static final String buildPayJson(CodeBean coe, boolean isRenew) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", 1);
			JSONObject subjson = new JSONObject();
			subjson.put("type", isRenew ? 2 : coe.phoneType);
			subjson.put("deviceId", Jucore.getInstance().getClientInstance()
					.GetDeviceID("", 0));
			subjson.put("payFlag", isRenew ? 22 : 21);
			subjson.put("countryCode", coe.countryCode);
			subjson.put("areaCode", coe.areaCode);
			subjson.put("phoneNumber", coe.phoneNumber);
			subjson.put("specialNumber", coe.expiredFlag ? 1 : 0);
			subjson.put("providerId", coe.providerId);
			String countryCodeString = "";
			if (coe.isoCountryName != null
					&& coe.isoCountryName.equals("CA"))
				countryCodeString = "CM00001";
			else
				countryCodeString = (coe.packageServiceId != null ? coe.packageServiceId
						: "");
			subjson.put("packageServiceId", countryCodeString);
			json.put("args", subjson);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("getJsonAction", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Any pending number held in the session is deleted from the table first. Renewals then record
	 * only the trade data, and new purchases insert a full row.
	 */
	public static final void insertPhone(String userId, CodeBean coe, long tradeNo, String productid,
			String orderNumber, int sourceType, String planName, int planType, int status, boolean isRenew)
	{
		Logger.logInfo("insertPhone", "isRenew:" + isRenew + ", phone:" + coe.phoneNumber);
		// delete the pending phone number first, if any
		if(!TextUtil.isEmpty(UserSession.getInstance().getPhoneNumber())){
			Logger.logInfo("insertPhone", "isRenew:"+isRenew +", getDeletePhoneNumber:" +UserSession.getInstance().getPhoneNumber());
			TelviVexTableOperation.deletePhoneNumber(userId,  UserSession.getInstance().getPhoneNumber());
		}else{
			Logger.logInfo("insertPhone", userId +", KexinData.getInstance().getDeletePhoneNumber()==null:"+ coe.phoneNumber);
		}
		// The pending number is cleared after the delete, so the next call does not delete it
		// again.
		UserSession.getInstance().setPhoneNumber(null);
		// The new-number path stores source type 5 and plan type 0, whatever sourceType and
		// planType were passed.
		if(isRenew)
			insertTradeNo(userId, coe.phoneNumber, tradeNo, productid, orderNumber);
		else
		    insertPhoneBean(userId, coe, tradeNo, productid, orderNumber, 5, planName, 0, status);
	}

	public static final void insertPhoneBean(String userId, CodeBean coe,
			long tradeNo, String productid, String orderNumber, int sourceType1,
			String planName, int planType, int status) {

		// Maps purchase data onto table fields. tradeNo goes to updateTime, productid to planCode,
		// orderNumber to planDescription, verifiedFlag to primaryFlag, expiredFlag to defaultFlag
		// and extraInfo to displayName.
		PhoneBean phoneBean = new PhoneBean();
		phoneBean.countryCode = coe.countryCode;
		phoneBean.areaCode = coe.areaCode;
		phoneBean.phoneNumber = coe.phoneNumber;
		phoneBean.payType = 1;
		phoneBean.primaryFlag = coe.verifiedFlag;
		phoneBean.displayName = coe.extraInfo;
		phoneBean.sourceType = sourceType1;
		phoneBean.updateTime = tradeNo;
		phoneBean.planName = planName;
		phoneBean.planCode = productid;
		phoneBean.planDescription = orderNumber;
		phoneBean.status = status;
		phoneBean.provision = 15;
		phoneBean.planType = planType;
		phoneBean.defaultFlag = coe.expiredFlag;
		phoneBean.lastSyncTime = System.currentTimeMillis();
		phoneBean.retryCount = 0;
		phoneBean.providerId = coe.providerId;
		// Same package service id rule as the JSON builders, so the stored row and the sent
		// payload agree.
		String countryCodeString = "";
		if (coe.isoCountryName != null
				&& coe.isoCountryName.equals("CA"))
			countryCodeString = "CM00001";
		else
			countryCodeString = (coe.packageServiceId != null ? coe.packageServiceId
					: "");
		phoneBean.packageServiceId = countryCodeString;

		// The insert result is only logged; callers get no indication of failure.
		boolean r = TelviVexTableOperation.insertPhoneBean(userId, phoneBean);
		Logger.logInfo("insertPhone", "phoneNumber:" +phoneBean.phoneNumber+", primaryFlag:" +coe.verifiedFlag+", success:"+r + ", tradeNo:" +tradeNo+ ",productId:" +productid+ ", paymentId:" +orderNumber);
	}

	/**
	 * Only the phone number and the three trade fields are set; every other field keeps the
	 * PhoneBean default when insertTradeNo2 receives it.
	 */
	public static final void insertTradeNo(String userId, String phoneNumber, long tradeNo, String productid, String orderNumber) {
		PhoneBean phoneBean = new PhoneBean();
		phoneBean.phoneNumber = phoneNumber;
		phoneBean.updateTime = tradeNo;
		phoneBean.planCode = productid;
		phoneBean.planDescription = orderNumber;
		TelviVexTableOperation.insertTradeNo2(userId, phoneBean);
		Logger.logInfo("insertTradeNo", "insertTradeNo2,tradeNo:"+tradeNo+", productId:"+productid+",paymentId:"+orderNumber);
	}

	public static SpannableString colorizeText(String message, int color,
			Context c) {
		// color is a color resource id, resolved through the context, not an ARGB value.
		SpannableString spannableString = new SpannableString(message);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				c.getResources().getColor(color));
		// INCLUSIVE_INCLUSIVE means text later inserted at either end of the span also takes the
		// color.
		spannableString.setSpan(foregroundColorSpan, 0, message.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return spannableString;
	}

	public static String getCurrentLanguage() {
		// Returns the language code of the default locale, for example "en", with no country part.
		Locale lc = Locale.getDefault();
		return lc.getLanguage();
	}

	public static String getCurrentTimeString() {
		long time = System.currentTimeMillis();
		return time + "";
	}

	/**
	 * Copies an asset to outFilePath unless a file of at least 1 MB already
	 * exists there.
	 * 
	 * @param assetManager
	 * @param inFileName
	 * @param outFilePath
	 */
	public static final void copyAssetFile(AssetManager assetManager,
			String inFileName, String outFilePath) {
		// An existing file of at least 1,048,576 bytes is taken as a finished copy and left alone.
		// A smaller one, such as a 500 KB partial copy, is deleted and copied again.
		int minsize = 1024 * 1024;
		File file = new File(outFilePath);
		if (file.exists()) {
			if (file.length() >= minsize) {
				return;
			} else
				file.delete();
		}
		// outFilePath must contain '/', because the parent folder is cut at its last slash and
		// created before writing.
		File toDir = new File(outFilePath.substring(0,outFilePath.lastIndexOf("/")));
		toDir.mkdirs();
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = assetManager.open(inFileName);
			out = new FileOutputStream(outFilePath);
			byte[] buff = new byte[1024 * 4];
			int read = 0;
			// Copies in 4 KB chunks until read returns 0 or less.
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy deletes the partial output, so the next call starts over instead of
			// keeping a short file.
			new File(outFilePath).delete();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only 1 and 2 show a dialog; any other value of from does nothing.
	 */
	public static final void showPendingTransDialog(Context context, int from) {
		if (from == 1) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.ali_transaction_pending);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
		} else if (from == 2) {
			MessageDialog dialog = new MessageDialog(context);
			dialog.setTitle(R.string.pn_pending_trans_title);
			dialog.setMessageText("");
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
		}
	}

	/**
	 * Loads a system contact's name and photo by contact id.
	 * 
	 * @param context
	 * @param contactId
	 * @return
	 */
	public static final HistoryBean loadContactHistory(Context context,
			long contactId) {
		// Combines getContactBean and loadContactPhoto in one query. The photo stream is opened
		// only when the contact row exists, and the cursor and stream are both closed in finally.
		if (contactId <= 0)
			return null;
		if (!SystemContacts.canReadContacts(context)) {
			return null;
		}
		Cursor cursor = null;
		HistoryBean bean = null;
		InputStream is = null;
		try {
			Uri uri = ContentUris
					.withAppendedId(
							android.provider.ContactsContract.Contacts.CONTENT_URI,
							contactId);
			cursor = context.getContentResolver().query(uri, null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				bean = new HistoryBean();
				bean.displayNumber = cursor.getString(cursor
						.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
				is = ContactsContract.Contacts
						.openContactPhotoInputStream(
								context.getContentResolver(), uri);
				bean.avatar = BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bean;
	}


	/**
	 * Finds the system contact for a phone number.
	 * 
	 * @return
	 */
	public static final HistoryBean findContactByNumber(Context context,
			String number) {
		// Same number lookup and fallback as getContactNameByNumber, without the hidden-contact
		// table. It returns a HistoryBean with the name and no photo, or null when nothing
		// matches.
		if (TextUtil.isEmpty(number))
			return null;
		ContentResolver cResolver = UserSession.getInstance().getAppContext()
				.getContentResolver();
		String[] projection = { "_id" };
		Cursor cursor = null;
		try {
			cursor = cResolver.query(Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number)), projection, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			DatabaseHelper.closeCursor(null, cursor);
			try {
				cursor = cResolver.query(Uri.withAppendedPath(
						Contacts.Phones.CONTENT_FILTER_URL,
						Uri.encode(number)), projection, null, null, null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (cursor != null) {
			long contactId = -1;
			if (cursor.moveToFirst()) {
				try {
					contactId = cursor.getLong(0);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} finally {
					DatabaseHelper.closeCursor(null, cursor);
				}
			} else {
				DatabaseHelper.closeCursor(null, cursor);
			}
			// When no row was found the id is still -1, and getContactBean returns null for it.
			return getContactBean(context, contactId);
		}
		return null;
	}

	/**
	 * Negating the Boolean comparison puts primary numbers first. Collections.sort is stable, so
	 * numbers with the same flag keep their relative order.
	 */
	public static final void sortByPrimaryFlag(List<PhoneBean> list) {
		if (list.size() > 1) {
			Collections.sort(list, new Comparator<PhoneBean>() {

				@Override
				public int compare(PhoneBean arg0, PhoneBean arg1) {
					return -(((Boolean) arg0.primaryFlag).compareTo(arg1.primaryFlag));
				}
			});
		}
	}

	public static final void sortByType(List<PhoneBean> list) {
		if (list.size() > 1) {
			Collections.sort(list, new Comparator<PhoneBean>() {
				@Override
				public int compare(PhoneBean p1, PhoneBean p2) {
					// Ascending by sourceType, so lower type codes come first.
					return p1.sourceType - p2.sourceType;
				}
			});
		}
	}

	/**
	 * Despite the name, this orders by alias. Null aliases sort before non-null ones, and two
	 * nulls are equal.
	 */
	public static final void sortByPhoneNumber(List<PhoneBean> list) {
		if (list.size() > 1) {
			Collections.sort(list, new Comparator<PhoneBean>() {

				@Override
				public int compare(PhoneBean arg0, PhoneBean arg1) {
					String curStr = arg0.alias;
					String preStr = arg1.alias;
					if(curStr == null && preStr == null)
						return 0;
					else if(curStr == null && preStr != null)
						return -1;
					else if(preStr == null && curStr != null)
						return 1;
					int retValue = 0;
					int len = Math.min(curStr.length(), preStr.length());
					for(int i = 0; i < len; ++i)
					{
						String cur = curStr.substring(i, i+1);
						String pre = preStr.substring(i, i+1);
						// When both characters at a position are digits and the aliases differ in
						// length, the shorter alias comes first. For example, "A2" against "A10"
						// reaches '2' and '1' at index 1, sees lengths 2 and 3, and returns -1, so
						// "A2" sorts first.
						if(isNumeric(cur) && isNumeric(pre))
						{
							if(curStr.length() != preStr.length())
							{
								return curStr.length() - preStr.length();
							}
							retValue = Integer.parseInt(cur) - Integer.parseInt(pre);
							if(retValue != 0)
								return retValue;
						}
						else
						{
							// Non-digit positions compare as one-character strings; for example
							// "B2" sorts after "A10" at index 0.
							retValue = cur.compareTo(pre);
							if(retValue != 0)
								return retValue;
						}
					}
					
					// With an equal common prefix, the shorter alias sorts first.
					return curStr.length() - preStr.length();
					
				}
			});
		}
	}

	public static String formatPhoneNumber(String phoneNumber,int countryCode){
		String v_phone = phoneNumber;
		if(isEmptyOrNull(v_phone)){
			return "";
		}
        // Country code 1, or a number starting with "11" or "+11", takes the grouped form. For
        // example, "15551234567" with code 1 gives cn "555" and num "1234567". Dashes are then
        // inserted every four digits from the end, giving "(555)123-4567". The number must have at
        // least four characters, or substring throws.
        if ((countryCode == 1 || phoneNumber.startsWith("11") || phoneNumber.startsWith("+11")) ) {
        	String cn = v_phone.substring(1, 4);
        	String num = v_phone.substring(String.valueOf(countryCode).length()+String.valueOf(cn).length());
        	StringBuilder resultBuilder = new StringBuilder(num);
        	for(int i=resultBuilder.length()-4;i>0;i-=4){
        		resultBuilder.insert(i, "-");
        	}
        	return "("+cn+")"+resultBuilder.toString();
        }else{
			// When isSpainOrUk reports true, the result is "+code " followed by the number with
			// its country prefix stripped.
			if (app.briveto.codec.PhoneNumberUtils.isSpainOrUk(countryCode)) {
			
				return "+" + countryCode
						+ " "
						+ app.briveto.codec.PhoneNumberUtils.stripCountryPrefix(v_phone,
								(short) countryCode);
			
			}else if(countryCode==86){
				if(phoneNumber.startsWith("86")){
					return "+86 "+phoneNumber.substring(2);
				}else if (phoneNumber.startsWith("+86")) {
					return "+86 "+phoneNumber.substring(3);
				} else {
					return phoneNumber;
				}
			}else{
				// A number starting with "86" or "+86" is shown with "+86 " whatever countryCode
				// says; any other number gets "+code " and the code stripped from its front.
				if(phoneNumber.startsWith("86")){
					return "+86 "+phoneNumber.substring(2);
				}else if (phoneNumber.startsWith("+86")) {
					return "+86 "+phoneNumber.substring(3);
				} else {
					return "+"+countryCode+" "+app.phone.PhoneNumberUtils.stripPrefix(phoneNumber, String.valueOf(countryCode));
				}
			}
        }
        
	}

	public static String formatPhoneNumberSimple(String phoneNumber,int countryCode){
		String v_phone = phoneNumber;
		if(isEmptyOrNull(v_phone)){
			return "";
		}
        // Same country rules as formatPhoneNumber, except that numbers outside the "86" cases are
        // returned unchanged instead of being prefixed with "+code ".
        if ((countryCode != 1 && !phoneNumber.startsWith("11") && !phoneNumber.startsWith("+11")) ) {
			if (app.briveto.codec.PhoneNumberUtils.isSpainOrUk(countryCode)) {
			
				return "+" + countryCode
						+ " "
						+ app.briveto.codec.PhoneNumberUtils.stripCountryPrefix(v_phone,
								(short) countryCode);
			
			}else if(countryCode==86){
				if(phoneNumber.startsWith("86")){
					return "+86 "+phoneNumber.substring(2);
				}else if (phoneNumber.startsWith("+86")) {
					return "+86 "+phoneNumber.substring(3);
				} else {
					return phoneNumber;
				}
			}else{
				if(phoneNumber.startsWith("86")){
					return "+86 "+phoneNumber.substring(2);
				}else if (phoneNumber.startsWith("+86")) {
					return "+86 "+phoneNumber.substring(3);
				} else {
					return phoneNumber;
				}
			}
        }else{ 
        	// For example, "15551234567" with code 1 gives cn "555" and num from index 4,
        	// "1234567", so the result is "+1 5551234567", with no dashes or parentheses.
        	String cn = v_phone.substring(1, 4);
        	String num = v_phone.substring(String.valueOf(cn).length()+String.valueOf(countryCode).length());
        	return "+1"+" "+cn+num;
        }
        
	}

    public static final boolean isNumeric(String s) {
        // One or more ASCII digits; an empty string returns false.
        return s.matches("^[0-9]+$");
    }

	public static boolean deleteFile(String path){

		if (TextUtil.isEmpty(path)) {
			return false;
		}

		File file = new File(path);
		// Only regular files are deleted; a directory path returns false.
		if(file.isFile() && file.exists()){
			return file.delete();
		}
		return false;

	}

	public static boolean isEmptyOrNull(String value) {

		if (value == null || TextUtil.isEmpty(value)) {
			return true;
		}
		return false;
	}

	/** the private-number entry is closed where the service is restricted */
	public static final boolean isEntryBlocked(Context context) {
		return FileUtils.isRestricted(context);
	}

	/** a phone or VoIP call is going on (the audio is in call mode) */
	public static final boolean isInCall(Context context) {
		// MODE_IN_CALL covers telephony calls and MODE_IN_COMMUNICATION covers VoIP; a missing
		// audio service counts as not in a call.
		android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) {
			return false;
		}
		int mode = am.getMode();
		return mode == android.media.AudioManager.MODE_IN_CALL
				|| mode == android.media.AudioManager.MODE_IN_COMMUNICATION;
	}

	/** tells the user when none of the numbers is the primary one */
	public static final void checkHasPrimaryPhone(Context context) {
		// Discards whether the dialog was shown.
		showNoPrimaryPhoneDialog(context);
	}

	/**
	 * Whether a plan ending at endTime (milliseconds, or seconds scaled up like the stored end
	 * times) ends within the next 3 days, which offers the one-year refill.
	 */
	public static boolean getRefill3DaysValue(long endTime) {
		// An endTime with fewer digits than the current time is scaled up as in getDayDifference.
		// For example, a 10-digit seconds value is multiplied by 10^3. The window is 3 ×
		// 86,400,000 = 259,200,000 ms. An end already passed, or a zero or negative endTime, gives
		// a negative remainder and returns false.
		long now = System.currentTimeMillis();
		int nowDigits = String.valueOf(now).length();
		int endDigits = String.valueOf(endTime).length();
		if (endTime > 0 && endDigits < nowDigits) {
			endTime = (long) (endTime * Math.pow(10, nowDigits - endDigits));
		}
		long left = endTime - now;
		return left >= 0 && left <= 3L * 24 * 60 * 60 * 1000;
	}
}
