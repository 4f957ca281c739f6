package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths as the databases keep them (relative to the storage base, see BurnerlinePathUtil) and as
 * the files are opened (full paths under the base of this device).
 */
public class PathUtil {

    public static String toRelativePath(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        return BurnerlinePathUtil.toRelativePath(path);
    }

    /** a stored path, relative or saved under another root, as a full path on this device */
    public static String toFullPath(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        return BurnerlinePathUtil.toBurnerlinePath(path);
    }

    public static String toAbsolutePath(String path) {
        return toFullPath(path);
    }

    public static String toLocalPath(String path) {
        return toFullPath(path);
    }

    /**
     * A file path for content the picker handed over: the path of a file: uri, otherwise a copy of
     * the content in the cache folder; null when it can't be read.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // no name: one is made below
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.length() == 0) {
            name = "import_" + System.currentTimeMillis();
        }
        File dest = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return dest.getPath();
        } catch (Exception e) {
            Logger.logError("PathUtil", "copy " + uri + ": " + e.getMessage());
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
