/*
 * Turns a File into a Uri that other apps can open. Before Android 7.0 (API 24) this is a plain
 * file Uri; from then on it is a FileProvider content Uri whose authority is the package name plus
 * ".fileprovider". Null arguments give a null result, and getUriForFile uses the application
 * singleton as its Context.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import ws.cysano.im.ui.KexinApp;

public class FileUris {

    /**
     * Also returns null for an empty type. On API 24 and up, read and write grant flags let the
     * receiving app open the content Uri. The passed intent itself is changed and returned.
     */
    public static Intent attachFileIntent(Context context, File file, Intent intent, String type) {
        if(context == null || file == null || intent == null || TextUtils.isEmpty(type)) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(file), type);
        } else {
            Uri uri = FileProvider.getUriForFile(context, getAuthority(context), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(uri, type);
        }
        return intent;
    }

    public static Uri getFileUri(Context context, File file) {
        if (context == null || file == null) {
            return null;
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(context, getAuthority(context), file);
    }

    public static Uri getUriForFile(File file) {
        return  getFileUri(KexinApp.getInstance(), file);
    }

    public static String getAuthority(Context context) {
        return context != null ? context.getPackageName() + ".fileprovider" : null;
    }
}
