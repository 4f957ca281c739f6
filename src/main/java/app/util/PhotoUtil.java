/*
 * Starts image flows for an activity: gallery pick, camera capture into a given file, and crop.
 * Each flow uses startActivityForResult with the caller's request code, so results arrive in that
 * activity's onActivityResult. Other helpers map a cache key to an MD5-named PNG path under the
 * cached-photo directory and build a timestamped zip path under the archive directory, creating
 * each directory on demand. The rest resolve a content Uri to a file path through the media store
 * and run a signature check over a byte array.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.config2.StoragePaths;
import app.crypto2.Md5Hasher;
import app.permission.PermissionManager;
import j.a.a.g.crypto.CryptoFacade;

public class PhotoUtil {

    /**
     * 从相册获取照片
     *
     * @param activity
     * @param requestCode
     */

    public static void pickPhotoFromAlbum(Activity activity, int requestCode) {
        try {
            // Before KitKat, the GET_CONTENT chooser is sent with crop extras asking for a 1:1,
            // 100x100 bitmap returned inline in the result data. From KitKat on, a plain
            // media-store pick is sent with no crop request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra("copy", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 100);
                intent.putExtra("outputY", 100);
                intent.putExtra("return-data", true);
                activity.startActivityForResult(intent, requestCode);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException ex) {
            // Only a missing handler activity is caught; the request is then logged and nothing is
            // launched.
            Logger.logInfo("PortraitUtil", "getPhotoFromAlbum error = " + ex.getCause());
        }
    }

    /**
     * 拍摄照片
     *
     * @param activity
     * @param filePath
     * @param requestCode
     */
    public static Uri captureImage(final Activity activity, final String filePath, final int requestCode) {
        String[] permissionList = new String[]{
                "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",

        };

        // When the check returns false this call returns null. If onAllowed later fires, the
        // recursive call launches the camera, but its returned Uri goes nowhere, so callers must
        // locate the photo by filePath.
        boolean permissionResult = PermissionManager.getInstance().checkAndRequest("ProtraitUtil", "camera", true, permissionList, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                captureImage(activity, filePath, requestCode);
            }

            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean displayEnabled) {

            }
        }, activity);

        if (permissionResult == false)
            return null;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = new File(filePath);

        // The camera writes the photo to this Uri, backed by filePath, rather than into the result
        // intent. The read and write grant flags let the camera app access it.
        Uri uri = FileUris.getFileUri(activity, file);
        intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return uri;
    }

    /**
     * 裁剪图象
     *
     * @param activity
     * @param uri
     * @param requestCode
     */
    public static void cropImage(final Activity activity, final Uri uri, final int requestCode) {
        // Asks for a 100x100 crop with scaling allowed, returned as bitmap data inside the result
        // intent instead of as a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        intent.putExtra("scale",true);
        intent.putExtra("noFaceDetection", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * delete cached img
     *
     * @param context
     * @param headIcon
     * @return
     */
    public static boolean deleteCachedPhoto(Context context, long headIcon) {
        // The id is hashed as its decimal string, so 42 maps to the MD5 of "42" plus ".png".
        // Returns false both when the file is absent and when deletion fails. The lookup also
        // creates the cache directory as a side effect.
        String path = PhotoUtil.getCachedPhotoPath("" + headIcon);
        File file = new File(path);
        if (file.exists()) {
            return FileUtils.deleteFile(file);
        }
        return false;
    }

    public static String getCachedPhotoPath(final String filename) {
        // The result is built by plain concatenation, so cachedPhotoDir must end with a separator
        // for the path to fall inside that directory.
        String path = StoragePaths.cachedPhotoDir;
        Md5Hasher md5Hasher = new Md5Hasher();
        // Hashing gives a fixed-length name made only of hex characters whatever the key contains.
        // getBytes uses the platform default charset.
        String fileMd5 = md5Hasher.md5Hex(filename.getBytes());
        fileMd5 = fileMd5 + ".png";

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File portrait = new File(path, fileMd5);

        return path + fileMd5;

    }

    public static String getRealPathFromUri(Activity context, Uri uri) {
        // A Uri whose path is an existing file is returned as is. Otherwise the DATA column of the
        // first media-store row is used. If the query returns null or no rows, the Uri's own path
        // comes back unchanged and may not name a real file.
        String path = uri.getPath();
        File file = new File(path);
        if (file.isFile()) {
            return path;
        }

        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    public static String createArchivePath() {
        String path = StoragePaths.archiveDir;
        // Names the archive with a 14-digit local-time stamp at one-second resolution, so two
        // calls within the same second return the same path.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = format.format(new Date()) + ".zip";

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File portrait = new File(path, fileName);
        String absolute = path + fileName;

        return absolute;
    }

    /**
     * No bytes are written here. The result is false only if verifySignature throws. It is true
     * when data is null, when TextUtil.isEmpty accepts the password (so no check runs), and when
     * the check completes.
     */
    public static boolean saveBytes(byte[] data, String password, Context context) {
        try {
            if (data != null) {
                if (!TextUtil.isEmpty(password)) {
                    new CryptoFacade().verifySignature(data, password);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
