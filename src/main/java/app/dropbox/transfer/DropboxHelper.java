package app.dropbox.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import app.config2.CloudKeys;
import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.doc.PrivateDocUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.model.private_doc.PrivateDocData;

/**
 * The Dropbox account of each vault user: the session built from the app key and the user's
 * stored access token, the sign-in started and finished from the screens, and the conversion of
 * Dropbox entries into the document rows the lists show (folders with mimeType "folder", remark
 * the Dropbox path, docId the size in bytes, thumbPath the modification date text).
 */
public class DropboxHelper {

    public static final String PREFS_NAME = "dropbox_account";
    public static final String TOKEN_PREFIX = "access_token_";

    /** The user who started the sign-in that finishAuth completes. */
    public static int authUserId;

    public interface FolderInfoCallback {
        void onResult(DropboxAPI.Entry entry);
    }

    public interface SearchCallback {
        void onResult(List<DropboxAPI.Entry> entries);
    }

    public interface UploadCallback {
        /** result 2 on success, 1 on failure. */
        void onUploadFinished(int taskId, int result);

        void onUploadProgress(int taskId, int percent);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getToken(Context context, int userId) {
        return prefs(context).getString(TOKEN_PREFIX + userId, null);
    }

    /** Builds the API on the app key, signed in with the current user's stored token if any. */
    public static DropboxAPI<AndroidAuthSession> createApi(Context context) {
        AndroidAuthSession session = new AndroidAuthSession(
                new AppKeyPair(CloudKeys.dbSuffix, CloudKeys.dbAccessKey));
        String token = getToken(context, UserSession.getInstance().getCurrentUserId());
        if (token != null) {
            session.setOAuth2AccessToken(token);
        }
        return new DropboxAPI<AndroidAuthSession>(session);
    }

    public static boolean isLinked(Context context, int userId) {
        return getToken(context, userId) != null;
    }

    public static void startAuth(Context context, DropboxAPI<AndroidAuthSession> api, int userId) {
        authUserId = userId;
        api.getSession().startOAuth2Authentication(context);
    }

    /** Called on resume after startAuth: keeps the token when the sign-in succeeded. */
    public static boolean finishAuth(Context context, DropboxAPI<AndroidAuthSession> api) {
        AndroidAuthSession session = api.getSession();
        if (!session.authenticationSuccessful()) {
            return false;
        }
        session.finishAuthentication();
        String token = session.getOAuth2AccessToken();
        if (token == null) {
            return false;
        }
        prefs(context).edit().putString(TOKEN_PREFIX + authUserId, token).apply();
        return true;
    }

    /** Forgets the current user's Dropbox account. */
    public static void unlink(Context context) {
        prefs(context).edit()
                .remove(TOKEN_PREFIX + UserSession.getInstance().getCurrentUserId()).apply();
    }

    public static PrivateDocData toDocData(DropboxAPI.Entry entry) {
        PrivateDocData d = new PrivateDocData();
        d.name = entry.fileName();
        d.remark = entry.path;
        d.fileKey = entry.rev;
        d.thumbPath = formatModified(entry.modified);
        if (entry.isDir) {
            d.mimeType = "folder";
        } else {
            d.mimeType = entry.mimeType != null ? entry.mimeType : "application/octet-stream";
            d.docId = entry.bytes;
            d.fileSize = entry.bytes;
        }
        return d;
    }

    public static String formatModified(String modified) {
        if (modified == null) {
            return null;
        }
        try {
            Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(modified);
            return DateUtil.formatDateTime(date);
        } catch (ParseException e) {
            return modified;
        }
    }

    public static boolean isImage(DropboxAPI.Entry entry) {
        return entry.mimeType != null && entry.mimeType.startsWith("image/");
    }

    public static boolean isVideo(DropboxAPI.Entry entry) {
        return entry.mimeType != null && entry.mimeType.startsWith("video/");
    }

    /** Every folder and file of a listed folder. */
    public static void convertEntry(DropboxAPI.Entry folder, List<PrivateDocData> out) {
        if (folder == null || folder.contents == null) {
            return;
        }
        convertEntries(folder.contents, out);
    }

    public static void convertEntries(List<DropboxAPI.Entry> entries, List<PrivateDocData> out) {
        if (entries == null) {
            return;
        }
        for (DropboxAPI.Entry e : entries) {
            if (!e.isDeleted) {
                out.add(toDocData(e));
            }
        }
    }

    /** The folders and the images of a listed folder. */
    public static void fillImageEntries(DropboxAPI.Entry folder, List<PrivateDocData> out) {
        if (folder == null || folder.contents == null) {
            return;
        }
        for (DropboxAPI.Entry e : folder.contents) {
            if (!e.isDeleted && (e.isDir || isImage(e))) {
                out.add(toDocData(e));
            }
        }
    }

    /**
     * Queues the download of every image of a Dropbox folder into the vault photo album albumId,
     * each with a transfer log row of the given category.
     */
    public static void saveImage(DropboxAPI.Entry folder, Context context, int albumId, int maxSize,
            String category) {
        saveMedia(folder, context, albumId, maxSize, category, 3);
    }

    /** Same as saveImage for the videos of the folder, into the vault video album albumId. */
    public static void saveVideo(DropboxAPI.Entry folder, Context context, int albumId, String category) {
        saveMedia(folder, context, albumId, 0, category, 2);
    }

    public static void saveMedia(DropboxAPI.Entry folder, Context context, int albumId, int maxSize,
            String category, int mode) {
        if (folder == null || folder.contents == null) {
            return;
        }
        DropboxAPI<AndroidAuthSession> api = createApi(context);
        TransferManager tm = TransferManager.getInstance();
        for (DropboxAPI.Entry e : folder.contents) {
            if (e.isDir || e.isDeleted || (mode == 3 ? !isImage(e) : !isVideo(e))) {
                continue;
            }
            String tmpDir = StoragePaths.basePath + UserSession.getInstance().getCurrentUserId()
                    + "/temp/" + System.currentTimeMillis();
            int logId = PrivateDocUtils.insertDocument(e.path, tmpDir, true, e.bytes, e.rev, category);
            DownloadTask task = new DownloadTask(api, e.path, e.rev, logId, e.bytes, tmpDir, null);
            task.setMode(mode);
            task.setContext(context);
            task.setMaxSize(maxSize);
            task.setAlbumId(albumId);
            tm.addDownloadTask(task);
        }
    }
}
