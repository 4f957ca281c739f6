package app.util;

import android.hardware.Camera;

public class CameraCallbacks {
	/**
	 * Both handlers are inner classes, so each one is bound to this instance.
	 */
	public CameraCallbacks() {
        pictureCallback = new PictureHandler();
        shutterCallback = new ShutterHandler();
	}
	
	
	// Saves the JPEG data of a taken picture.
	public class PictureHandler implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Logger.logInfo("Camera", "camera----------------onPictureTaken");
			// A null buffer is only logged and never saved.
			if(data != null){
				CameraHelper.savePicture(data);
			}
		}
	}
	
	// The shutterHandler is called when the shutter has been triggered.
	public class ShutterHandler implements Camera.ShutterCallback {
		@Override
		public void onShutter() {
			Logger.logInfo("Camera", "onShutter-------------");
		}
	}
	
	
	
	// Declare the two different callbacks
	public PictureHandler pictureCallback;
	public ShutterHandler shutterCallback;
}
