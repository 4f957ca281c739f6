/*
 * Opens the camera on a background thread only when background opening was requested and a front
 * camera exists. The result goes into opened, and message 65312 carrying the surface holder is
 * sent to the handler. Otherwise nothing happens.
 */
package app.sync.tasks;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import app.util.CameraHelper;
import app.util.Logger;

/**
 * A thread extends from Thread, used to open camera in background.
 */
public class OpenCameraThread extends Thread {
    public SurfaceHolder surfaceHolder;
    public Handler handler;
    public boolean opened;
    public boolean openInBackground;

    public OpenCameraThread(SurfaceHolder surfaceHolder, Handler handler, boolean openInBackground) {
        super();
        this.surfaceHolder = surfaceHolder;
        this.handler = handler;
        this.openInBackground = openInBackground;
    }

    @Override
    public void run() {
        if (openInBackground && CameraHelper.hasFrontCamera()) {
            Logger.logInfo("OpenCameraWorkThread", "open camera do in backgroud");
            opened = CameraHelper.openCamera(surfaceHolder);

            // The message is sent whether or not the camera opened, so the handler has to read
            // opened to tell.
            Message message = handler.obtainMessage();
            message.what = 65312;
            message.obj = surfaceHolder;
            handler.sendMessage(message);
        }

        // No Runnable was passed to super(), so this call does nothing.
        super.run();
    }
}
