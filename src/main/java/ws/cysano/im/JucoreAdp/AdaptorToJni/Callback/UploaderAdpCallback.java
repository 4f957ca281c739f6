/*
 * Receives upload events, logs each one under the UPLOAD tag, and forwards it to the uploader
 * callback held by the Jucore singleton, always returning true. OnCreateObject is the only event
 * checked against TimeoutManager. A response that is no longer valid is dropped without reaching
 * the handler, and a valid one first clears its pending timeout entry.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import android.util.Log;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;

public class UploaderAdpCallback {
	public boolean OnStartUpload (int nResult, long nAckedContentLength) {
		String s = String.format("OnStartUpload -- nResult: %d, nAckedContentLength: %d",
				nResult, nAckedContentLength);
		Log.i("UPLOAD", s);
		
		Jucore.getInstance().getUploaderCallback().OnStartUpload(nResult, nAckedContentLength);
		return true;
	}
	
	public boolean OnCloseUpload (long nTransferPos, long nContentLength) {
		String s = String.format("OnCloseUpload -- nTransferPos: %d, nContentLength: %d",
				nTransferPos, nContentLength);
		Log.i("UPLOAD", s);
	
		Jucore.getInstance().getUploaderCallback().OnCloseUpload(nTransferPos, nContentLength);
		return true;
	}
	
	public boolean OnUploadConfirm (long nContentOffset, int nAckedSize) {
		String s = String.format("OnUploadConfirm -- nContentOffset: %d, nAckedSize: %d",
				nContentOffset, nAckedSize);
		Log.i("UPLOAD", s);
	
		Jucore.getInstance().getUploaderCallback().OnUploadConfirm(nContentOffset, nAckedSize);
		return true;
	}
	
	/**
	 * The event is logged even when it is later dropped as invalid.
	 */
	public boolean OnCreateObject (int result, long nObjectID) {
		String s = String.format("OnCreateObject -- nResult: %d, nObjectID: %d", result, nObjectID);
		Log.i("UPLOAD", s);
		
		// responses arriving after the timeout are ignored
		if(TimeoutManager.isValidResponse(1101L) == false)
			return true;
		// This runs only after the validity check passes, and it removes the pending timeout entry
		// before the handler is called.
		TimeoutManager.DeleteTimeoutItem(1101L, 1101, 1000);
		
		Jucore.getInstance().getUploaderCallback().OnCreateObject(result, nObjectID);
		return true;
	}
	
	public boolean OnUploadReady () {
		String s = String.format("Upload Ready");
		Log.i("UPLOAD", s);
		
		Jucore.getInstance().getUploaderCallback().OnUploadReady();
		return true;
	}
	
	/**
	 * Unlike the other events, this one is forwarded without being logged.
	 */
	public boolean OnWTUploadDataAndTime(byte[] pData, long nBytes, int date){
		Jucore.getInstance().getUploaderCallback().OnWTUploadDataAndTime(pData, nBytes, date);
		return true;
	}
}
