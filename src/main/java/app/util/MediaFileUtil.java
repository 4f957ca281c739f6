package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * After the camera wrote a private photo to the path the app gave it, some camera apps also put a
 * copy in the public gallery; that copy (the same size, added in the last minute) is removed so the
 * photo stays private.
 */
public class MediaFileUtil {

    public static int scanAndDeleteDuplicate(Context context, String privatePath) {
        File file = privatePath == null ? null : new File(privatePath);
        if (file == null || !file.exists()) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long since = System.currentTimeMillis() / 1000L - 60L;
        int deleted = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(images, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.SIZE + "=? AND " + MediaStore.Images.Media.DATE_ADDED + ">=?",
                    new String[]{String.valueOf(file.length()), String.valueOf(since)}, null);
            while (cursor != null && cursor.moveToNext()) {
                Uri item = ContentUris.withAppendedId(images, cursor.getLong(0));
                deleted += resolver.delete(item, null, null);
            }
        } catch (Exception e) {
            Logger.logError("MediaFileUtil", "scan: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deleted;
    }
}
