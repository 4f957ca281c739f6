package app.util;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

import app.config2.StoragePaths;
import app.sync.tasks.OpenCameraThread;

/**
 * The front camera that photographs whoever signs in (intruder photos). asyncOpenCamera opens it
 * off the main thread and keeps the screen's handler; a picture taken is saved as a JPEG and its
 * path goes to that handler as message 2.
 */
public class CameraHelper {

    public static final int MSG_PICTURE_SAVED = 2;

    public static Camera camera;
    public static Handler handler;

    public static boolean hasFrontCamera() {
        return frontCameraId() >= 0;
    }

    private static int frontCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    /** opens the front camera; true when it is open */
    public static synchronized boolean openCamera(SurfaceHolder holder) {
        if (camera != null) {
            return true;
        }
        int id = frontCameraId();
        if (id < 0) {
            return false;
        }
        try {
            camera = Camera.open(id);
            return camera != null;
        } catch (RuntimeException e) {
            Logger.logError("CameraHelper", "open: " + e.getMessage());
            camera = null;
            return false;
        }
    }

    /** opens the camera on a worker thread, which reports to handler (message 65312) */
    public static void asyncOpenCamera(SurfaceHolder holder, Handler screenHandler, boolean openInBackground) {
        handler = screenHandler;
        new OpenCameraThread(holder, screenHandler, openInBackground).start();
    }

    /** sets JPEG pictures in portrait and starts the preview on holder; true when it runs */
    public static synchronized boolean configureCamera(SurfaceHolder holder) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(android.graphics.ImageFormat.JPEG);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            return true;
        } catch (Exception e) {
            Logger.logError("CameraHelper", "configure: " + e.getMessage());
            return false;
        }
    }

    public static synchronized boolean takePicture(Camera.PictureCallback pictureCallback,
                                                   Camera.ShutterCallback shutterCallback) {
        if (camera == null) {
            return false;
        }
        try {
            camera.takePicture(shutterCallback, null, pictureCallback);
            return true;
        } catch (RuntimeException e) {
            Logger.logError("CameraHelper", "takePicture: " + e.getMessage());
            return false;
        }
    }

    /** writes the JPEG into the temp folder and hands its path to the screen's handler */
    public static void savePicture(byte[] data) {
        String dir = StoragePaths.tempDir;
        if (dir == null || !FileUtils.ensureDirectory(dir)) {
            return;
        }
        File file = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.logError("CameraHelper", "save: " + e.getMessage());
            return;
        }
        Handler h = handler;
        if (h != null) {
            Message message = h.obtainMessage(MSG_PICTURE_SAVED, file.getPath());
            h.sendMessage(message);
        }
    }

    public static synchronized void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
    }
}
