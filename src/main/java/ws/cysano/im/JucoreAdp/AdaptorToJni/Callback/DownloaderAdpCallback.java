/*
 * Receives download events, logs each one under the DOWNLOAD tag, and forwards its arguments
 * unchanged to the downloader callback that the Jucore singleton returns at the time of the call.
 * Because that callback is looked up on every event, replacing it takes effect from the next
 * event. Every method returns true after forwarding, so the caller never sees the handler's
 * outcome.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import android.util.Log;

import ws.cysano.im.JucoreAdp.Jucore;

public class DownloaderAdpCallback {
	public boolean OnStartDownload (int nResult, long nAckedContentLength, long totalContentLen) {
		String s = String.format("OnStartDownload -- nResult: %d, nAckedContentLength: %d, totalContentLen: %d",
				nResult, nAckedContentLength, totalContentLen);
		Log.i("DOWNLOAD", s);
		
		Jucore.getInstance().getDownloaderCallback().OnStartDownload(nResult, nAckedContentLength, totalContentLen);
		return true;
	}
	
	public boolean OnCloseDownload (long nTransferPos, long nContentLength) {
		String s = String.format("OnCloseDownload -- nTransferPos: %d, nContentLength: %d",
				nTransferPos, nContentLength);
		Log.i("DOWNLOAD", s);
		
		Jucore.getInstance().getDownloaderCallback().OnCloseDownload(nTransferPos, nContentLength);
		return true;
	}

	public boolean OnDataDownload (long nContentOffset, byte[] pData, long nDataSize) {
		// The value logged as nContentLength is nDataSize, the size of this chunk, not the total
		// length.
		String s = String.format("OnDataDownload -- nContentOffset: %d, nContentLength: %d",
				nContentOffset, nDataSize);
		Log.i("DOWNLOAD", s);

		// The byte array is handed on as received, so the handler and the caller share the same
		// array.
		Jucore.getInstance().getDownloaderCallback().OnDataDownload(nContentOffset, pData, nDataSize);
		return true;
	}

	public boolean OnWTReceiveVoiceDataOver(long nObjLen) {
		// Only the event name is logged; nObjLen is forwarded but not printed.
		Log.i("DOWNLOAD", String.format("OnWTReceiveVoiceDataOver"));
		Jucore.getInstance().getDownloaderCallback().OnWTReceiveVoiceDataOver(nObjLen);
		return true;
	}
	public boolean OnWTReceiveVoiceReadyToPlay() {
		Log.i("DOWNLOAD", String.format("OnWTReceiveVoiceReadyToPlay"));
		Jucore.getInstance().getDownloaderCallback().OnWTReceiveVoiceReadyToPlay();
		return true;
	}
}
