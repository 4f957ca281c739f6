/*
 * Static helpers around the media provider for video. They turn content or file Uris into file
 * paths, read a clip's duration and make video thumbnails. They also create timestamped capture
 * files and launch either the system camera or the in-app player. startVideoCapture gets its
 * output file from createMediaFile and returns that file with its Uri, so the caller can locate
 * the recording when the activity result arrives. Both launch helpers set the shared
 * UserSession.isWifiOnly flag to true before starting an activity. Most failures are logged and
 * reported as null or zero.
 */
package app.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.DeviceChecker;
import app.util.FileUris;
import app.util.Logger;
import app.util.PathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.PlayVideoActivity;

public class VideoUtil {

    /**
     * Type codes for createMediaFile: 0 makes an IMG_ .jpg name, 1 a VID_ .mp4 and 2 a VID_ .3gp;
     * any other value makes it return null.
     */
    public static int typeVideo = 1;
    public static int typeVideo3gp = 2;
    public static int typeImage = 0;

    /**
     * Uri strings that begin with "file" are read straight from the Uri path. Any other Uri is
     * queried through the content resolver for the media DATA column. Returns null when the query
     * yields no cursor or no rows.
     */
    public static String getFilePathFromUri(Uri uri, Context context) {
        String uriString = uri.toString();
        String path = null;
        Logger.logDebug("VideoUtil", "getFilePathFromURI uriString = " + uriString);
        if (uriString.startsWith("file")) {
            // The decoded path turns percent escapes back into characters, so "%20" becomes a space.
            path = uri.getPath();
        } else {
            String[] projection = {MediaStore.Video.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    Logger.logDebug("VideoUtil", "cursor count = " + cursor.getCount());
                    // Throws IllegalArgumentException if the provider lacks this column; the
                    // finally block still closes the cursor.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    // Only the first row is read.
                    if (cursor.moveToNext()) {
                        path = cursor.getString(columnIndex);
                        if (path == null) {
                            // A row whose DATA value is null falls back to PathUtil's lookup for
                            // the same Uri.
                            path = PathUtil.getFilePathFromUri(context, uri);
                        }
                    }
                } finally {
                    cursor.close();
                }

            } else {
                Logger.logError("VideoUtil", "getFilePathFromURI cursor is null");
            }
        }
        return path;

    }

    /**
     * Any Throwable from ThumbnailUtils is logged and yields null, and so does a video it cannot
     * decode.
     */
    public static Bitmap getMiniThumbnail(Context context, String videoPath) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Throwable ex) {
            Logger.logError("VideoUtil", "getVideoThumbnail error : " + ex.getMessage());

        }
        return bitmap;
    }

    /**
     * Returns null if external storage is not mounted, if the media directory cannot be created,
     * or if the type is unknown. Names have one-second resolution (prefix, yyyyMMdd_HHmmss,
     * extension), so two files of one type made in the same second share a path. Only the File
     * object is built; nothing is written to disk.
     */
    public static File createMediaFile(int type) {
        File mediaFile = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
            return null;

        File mediaStorageDir = new File(StoragePaths.mediaDir);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        if (type == typeImage) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                    + timeStamp + ".jpg");
        } else if (type == typeVideo) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
                    + timeStamp + ".mp4");
        } else if (type == typeVideo3gp) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
                    + timeStamp + ".3gp");
        } else {
            return null;
        }
        Logger.logDebug("jdoe", "mediaFile path:" + mediaFile.getAbsolutePath());

        return mediaFile;
    }

    /**
     * Returns null for a null uri. On API 17 and below it queries DATA itself and returns null for
     * a null context or any error. Newer versions delegate to getFilePathFromUri.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            Logger.logError("VideoUtil", "getPathFromUri param uri==null");
            return null;
        }
        Logger.logDebug("VideoUtil", "getPathFromUri uri=" + uri);
        String path = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentResolver cr;
            if (context == null) {
                return null;
            } else {
                cr = context.getContentResolver();
            }
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, new String[]{MediaStore.Video.Media.DATA},
                        null, null, "_id desc");
                if (cursor != null && cursor.moveToFirst())
                    path = cursor.getString(0);
            } catch (Throwable t) {
                Logger.logError("VideoUtil", "getPathFromUri failed, message:" + t.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (path == null) {
                Logger.logError("VideoUtil", "error occurs in getPathFromUri");
            } else {
                Logger.logDebug("VideoUtil", "getPathFromUri return path=" + path);
            }
            return path;
        } else {
            return VideoUtil.getFilePathFromUri(uri, context);
        }
    }

    /**
     * Prepares a MediaPlayer on the Uri and rounds its millisecond duration up to whole seconds:
     * 1500 ms becomes 2 and 3000 ms stays 3. Any failure leaves 0, and the player is released on
     * every path.
     */
    public static int getVideoDurationSeconds(Context context, Uri uri) {
        int duration = 0;

        if ((uri == null) || (context == null)) {
            return 0;
        } else {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(context, uri);
                mp.prepare();
                duration = (int) Math.ceil(((float) mp.getDuration()) / 1000);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                mp.release();
            }
        }
        return duration;
    }

    public static Bitmap getMicroThumbnail(String videoPath) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
        } catch (Throwable ex) {
            Logger.logError("VideoUtil", "getVideoThumbnail error : " + ex.getMessage());
        }
        return bitmap;
    }

    /**
     * Never returns null; for a null activity the pair comes back empty. Above API 17 the camera
     * is told to write into a new file from createMediaFile, and the pair carries that file and
     * its Uri. If no file can be made, nothing starts, no file is set and uri is null. On API 17
     * and below the camera starts without an output target, and uri stays null.
     */
    public static AlbumDataListActivity.UriFilePair startVideoCapture(Activity activity, int requestCode) {
        AlbumDataListActivity.UriFilePair uriFilePair = new AlbumDataListActivity.UriFilePair();
        if (activity == null) {
            return uriFilePair;
        }
        UserSession.getInstance().isWifiOnly = true;
        Uri fileUri = null;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 0 requests low quality, and the duration limit is in seconds.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);// 2min
        int SDKVersion = Build.VERSION.SDK_INT;
        if (SDKVersion > 17) {
            File file; // create a file to save the video
            // Devices flagged by this DeviceChecker check record to .3gp; all others record to
            // .mp4.
            if (DeviceChecker.isHtcDevice()) {

                file = VideoUtil.createMediaFile(typeVideo3gp);
            } else {
                file = VideoUtil.createMediaFile(typeVideo);
            }
            if (file != null) {
                uriFilePair.file = file;
                fileUri = FileUris.getFileUri(activity, file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the video file name
                // These flags let the camera app read and write the Uri produced by FileUris.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        uriFilePair.uri = fileUri;
        return uriFilePair;
    }

    /**
     * Does nothing unless the activity is non-null and the file exists. The player gets the file's
     * absolute path under the "path" extra. A failure to start the player is logged instead of
     * thrown.
     */
    public static void playVideo(Activity parentActivity, File videoFile, int requestCode) {

        if (parentActivity == null || videoFile == null || !videoFile.exists()) {
            return;
        }

        UserSession.getInstance().isWifiOnly = true;

        Intent video = new Intent(parentActivity, PlayVideoActivity.class);
        video.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        video.putExtra("path", videoFile.getAbsolutePath());
        try {
            parentActivity.startActivityForResult(video, requestCode);
        } catch (Throwable t) {
            Logger.logError("VideoUtil", "playvideo error, videoPath" + videoFile.toString());
            t.printStackTrace();
        }
    }
}
