/*
 * Forwards download events from the content object loader to the download worker as Android
 * messages. Each callback obtains a message from DownloadWorker, sets what to 2 and uses arg1 to
 * mark the event: 4 start, 6 data, 7 close, 17 voice ready, 18 voice data over. Small values go in
 * arg2 and larger ones in a Bundle. Each message is posted with sendToTarget, which queues the
 * work to that message's handler, and every callback returns true.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.os.Bundle;
import android.os.Message;

import app.download.DownloadWorker;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;

public class ContentObjectDownloadCallback implements IContentObjectDownloadCallback
{

	public ContentObjectDownloadCallback()
	{
	}

	public boolean OnCloseDownload(long nTransferPos, long nContentLength)
	{
		Logger.logInfo("DOWNLOAD-OnCloseDownload", "nTransferPos:" + nTransferPos + " nContentLength:" + nContentLength);
		Message msg = DownloadWorker.obtainWorkerMessage();
		msg.what = 2;
		msg.arg1 = 7;
		// The transfer position is cast to int, so values above Integer.MAX_VALUE wrap; for
		// example, 3,000,000,000 arrives as -1,294,967,296. The content length is only logged.
		msg.arg2 = (int)nTransferPos;
		msg.sendToTarget();
		return true;
	}

	public boolean OnDataDownload(long nContentOffset, byte[] pData, long nDownContentLength)
	{
		Logger.logInfo("DOWNLOAD-OnDataDownload", "nContentOffset:" + nContentOffset + " nDown ContentLength:" + 
													nDownContentLength);		
		Message msg = DownloadWorker.obtainWorkerMessage();
		msg.what = 2;
		msg.arg1 = 6;
		Bundle bundle = new Bundle();
		// A null buffer is replaced by an empty array, so the Bundle always carries a data entry
		// next to offset and dataLen.
		if(pData == null) {
			pData = new byte[0];
		}
		bundle.putLong("offset", nContentOffset);
		bundle.putLong("dataLen", nDownContentLength);
		bundle.putByteArray("data", pData);
		msg.setData(bundle);
		msg.sendToTarget();
		return true;
	}

	public boolean OnStartDownload(int nResult, long nAckedContentLength, long nTotalContentLen)
	{
		Logger.logInfo("DOWNLOAD-OnStartDownload", "nAckedContentLength:" + nAckedContentLength + " totalContentLen:" + 
												nTotalContentLen);

		Message msg = DownloadWorker.obtainWorkerMessage();
		msg.what = 2;
		msg.arg1 = 4;
		// Only the result code is forwarded; the acknowledged and total lengths are logged but not
		// sent.
		msg.arg2 = nResult;
		msg.sendToTarget();	
		return true;
	}

	public boolean OnWTReceiveVoiceReadyToPlay() {
		Logger.logInfo("DOWNLOAD", "OnWTReceiveVoiceReadyToPlay");
		Message msg = DownloadWorker.obtainWorkerMessage();
		msg.what = 2;
		msg.arg1 = 17;
		msg.sendToTarget();
		return true;
	}

	public boolean OnWTReceiveVoiceDataOver(long nContentDataSize) {
		Logger.logInfo("DOWNLOAD", "OnWTReceiveVoiceDataOver");		
		Message msg = DownloadWorker.obtainWorkerMessage();
		Bundle bundle = new Bundle();
		msg.what = 2;
		msg.arg1 = 18;
		// The data size travels in the Bundle because it is a long and does not fit in arg2.
		bundle.putLong("dataSize", nContentDataSize);
		msg.setData(bundle);
		msg.sendToTarget();
		return true;
	}
}
