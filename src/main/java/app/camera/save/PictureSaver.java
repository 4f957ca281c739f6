/*
 * Writes the bytes of a taken picture to the given stream, then flushes and closes it, so each
 * instance serves one picture; any exception is printed and dropped.
 */
package app.camera.save;

import android.hardware.Camera;

import java.io.OutputStream;

public class PictureSaver implements Camera.PictureCallback {
    public OutputStream output;

    public PictureSaver(OutputStream output) {
        this.output = output;
    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            output.write(data);
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
