/*
 * Looks for a newer APK and downloads it through Android's DownloadManager. checkSelfUpdate, when
 * ContactSearchUtils.isNotGooglePlay is true and enough space is free, starts a thread that
 * fetches a URL from DownloadHelper.getSimpleVersionUrl, fetches the JSON that URL names, and
 * takes the first entry whose channel equals the app's. For that entry it restarts a
 * finished-badly download, starts a new one when the listed version is newer, or deletes old APKs
 * when it is not. The download id and file name persist in PreferenceStore under "download_apk_id"
 * and "download_apk_name" so later checks can find them.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import app.contacts.search.ContactSearchUtils;
import app.telvivex.db.PreferenceStore;
import app.promo.DownloadHelper;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VersionUpdater {
    public static String TAG = "GetNewVersionUtils";
    public static VersionUpdater instance;

    /**
     * Creates the shared instance on first call and returns that same object afterwards.
     */
    public static VersionUpdater getInstance() {
        if (null == instance) {
            instance = new VersionUpdater();
        }
        return instance;
    }

    /**
     * 自升级检查 如果不是google版 就尝试自升级
     */
    public synchronized void checkSelfUpdate() {
        // Being synchronized covers only this check and the thread start; the fetching and
        // downloading run on the new thread after the method returns.
        boolean isNotGooglePlay = ContactSearchUtils.isNotGooglePlay(UserSession.getInstance().getAppContext());

        // 30L * 1024 * 1024 is 31,457,280 bytes, and the free space must be strictly larger; the
        // long literal keeps the product in long arithmetic.
        if (isNotGooglePlay && FileUtils.getAvailableSpace(UserSession.getInstance().getAppContext()) > (30L * 1024 * 1024)) {
            new Thread() {

                @Override
                public void run() {
                    String urlOne = DownloadHelper.getSimpleVersionUrl();
                    try {
                        // The first response is itself a URL, which the next line fetches to get
                        // the version JSON.
                        String urlData = FileUtils.fetchUrl(urlOne);
                        Logger.logInfo(TAG, " urlData:" + urlData);
                        if (TextUtil.isEmpty(urlData)) {
                            return;
                        }
                        String updateSelf = FileUtils.fetchUrl(urlData);
                        Logger.logInfo(TAG, " update self string.length : " + updateSelf.length());
                        // A response that lacks the array key read below is dropped before any
                        // JSON parsing.
                        if (TextUtil.isEmpty(updateSelf) || !updateSelf.contains("cysaNoVault")) {
                            return;
                        }
                        String curChannel = FileUtils.getChannel(UserSession.getInstance().getAppContext());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(updateSelf).nextValue();
                        JSONArray arr = jsonObject.getJSONArray("cysaNoVault");
                        // The folder is created before the loop because the file check and the
                        // listing below both read from it.
                        String folderName = DownloadHelper.getDownloadDir();
                        File f = new File(folderName);
                        if (!f.exists())
                            f.mkdirs();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject versionObj = (JSONObject) arr.get(i);
                            String channel = versionObj.optString("channel");
                            // Entries for other channels are skipped; only the first matching
                            // entry is handled, since every path after this ends in a return.
                            if (!curChannel.equals(channel)) {
                                // 只下载当前渠道的版本
                                continue;
                            }
                            Logger.logInfo(TAG, " update self channel  : " + channel);
                            final String curVersion = FileUtils.getCurrentVersion(UserSession.getInstance().getAppContext());
                            final String version = versionObj.optString("version");
                            String versionName = versionObj.optString("name");
                            long versionSize = versionObj.optLong("size");
                            String url = versionObj.optString("url");
                            // For name "app", version "2.3.1" and size 2048 this gives
                            // "app_2.3.1_2048"; the APK path is the folder string joined directly
                            // to it plus ".apk", so that string must end with a separator.
                            String fileName = "" + versionName + "_" + version + "_" + versionSize + "";
                            File apkFile = new File(folderName + fileName + ".apk");
                            Logger.logInfo(TAG, " update apkFile: " + apkFile);
                            if (apkFile.exists()) {
                                // 删除已有文件下载
                                Logger.logInfo(TAG, " update self apkFile.exists");
                                // An id of 0 or less means no download is recorded, and then an
                                // existing file is left as it is.
                                long localDownloadID = PreferenceStore.getLong2("download_apk_id", UserSession.getInstance().getAppContext());
                                if (localDownloadID > 0) {
                                    DownloadManager downManager = (DownloadManager) UserSession.getInstance().getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(localDownloadID);
                                    Cursor c = downManager.query(query);
                                    try {
                                    // If DownloadManager has no row for the id, moveToFirst is
                                    // false and nothing is downloaded.
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        // A successful, paused, pending or running download is
                                        // kept; any other status leads to deleting the file and
                                        // downloading it again.
                                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                                            Logger.logInfo(TAG, " update self localDownId status" + status);
                                            // 不重新下载
                                            return;
                                        }
                                        boolean result = apkFile.delete();
                                        long id = DownloadHelper.downloadApkInBackground(UserSession.getInstance().getAppContext(), url, fileName);
                                        Logger.logInfo(TAG, " update delete self result:" + result + ", downManager download id : " + id + ", status: " + status);
                                        PreferenceStore.putLong2("download_apk_id", id, UserSession.getInstance().getAppContext());
                                        PreferenceStore.putString2("download_apk_name", fileName, UserSession.getInstance().getAppContext());
                                    }
                                    } finally {
                                        // Runs on the early return above as well, so the cursor is
                                        // always closed.
                                        c.close();
                                    }
                                }

                            } else {
                                // A positive result means the listed version is newer, e.g. "2.10"
                                // against "2.9" compares 10 with 9.
                                if (compareVersion(version, curVersion) > 0) {
                                    // 启动下载
                                    if (TextUtil.isEmpty(url)) {
                                        return;
                                    }
                                    // The returned id is saved with the file name so the next
                                    // check can look up this download's status.
                                    long id = DownloadHelper.downloadApkInBackground(UserSession.getInstance().getAppContext(), url, fileName);
                                    Logger.logInfo(TAG, " update self downManager download id : " + id);
                                    PreferenceStore.putLong2("download_apk_id", id, UserSession.getInstance().getAppContext());
                                    PreferenceStore.putString2("download_apk_name", fileName, UserSession.getInstance().getAppContext());
                                } else {
                                    // When the listed version is not newer, each file in the
                                    // folder whose name starts with DownloadHelper.getAppPrefix is
                                    // deleted, and the stored id is set to 0 and the name cleared.
                                    Logger.logInfo(TAG, " update self del apk ");
                                    // 遍历文件夹删除旧版本的apk
                                    File folder = new File(folderName);
                                    File[] fList = folder.listFiles();
                                    for (File f2 : fList) {
                                        if (f2.getName().startsWith(DownloadHelper.getAppPrefix())) {
                                            f2.delete();
                                        }
                                    }
                                    PreferenceStore.putLong2("download_apk_id", 0l, UserSession.getInstance().getAppContext());
                                    PreferenceStore.putString2("download_apk_name", "", UserSession.getInstance().getAppContext());
                                }
                            }
                            return;
                        }
                    } catch (Throwable ex) {
                        // Any Throwable from fetching, parsing or downloading ends the thread
                        // after logging, leaving stored preferences as they were at that moment.
                        Logger.logInfo("open http", "failed with exception! " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Compares dot-separated parts left to right, treating a missing part as "0"; parts of 1 to 18
     * digits compare as numbers, which stays within long range, and other parts compare as text.
     * "1.2" against "1.2.0" gives 0, "1.10" against "1.9" is positive, and "1.2a" against "1.10"
     * compares "2a" with "10" as text, also positive.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int r;
            if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}")) {
                r = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else {
                r = x.compareTo(y);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }
}
