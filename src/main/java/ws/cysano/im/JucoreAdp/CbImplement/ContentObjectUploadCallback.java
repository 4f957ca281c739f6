/*
 * Forwards upload events from the content object loader to UploadController as Android messages.
 * what is set to 1, and arg1 marks the event: 5 object created, 7 start, 8 ready, 9 confirm, 10
 * close, 16 data and time. Result codes or acked sizes go in arg2 and long values in a Bundle.
 * Each callback posts its message with sendToTarget and returns true.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.os.Bundle;
import android.os.Message;

import app.download.UploadController;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;

public class ContentObjectUploadCallback  implements IContentObjectUploadCallback
{
	public ContentObjectUploadCallback()
	{
		
	}

	public boolean OnUploadReady()
	{
		Message msg = UploadController.obtainMessage2();
		msg.what = 1;
		msg.arg1 = 8;
		msg.sendToTarget();
		return true;
	}

	public boolean OnStartUpload(int nResult, long nAckedContentLength)
	{
		Logger.logInfo("UPLOAD", "nAckedContentLength:" + nAckedContentLength);
		
		Message msg = UploadController.obtainMessage2();
		msg.what = 1;
		msg.arg1 = 7;
		msg.arg2 = nResult;
		
		// The acknowledged length is attached only for result 0, so the receiver must check arg2
		// before reading nAckedContentLength.
		if(nResult == 0) {
			Bundle b = new Bundle();
			b.putLong("nAckedContentLength", nAckedContentLength);
			msg.setData(b);
		}
		msg.sendToTarget();
		return true;	
	}

	public boolean OnUploadConfirm(long nContentOffset, int nAckedSize)
	{
		Logger.logInfo("UPLOAD", "nContentOffset:" + nContentOffset + " nAckedSize:" + nAckedSize);
		
		Message msg = UploadController.obtainMessage2();
		msg.what = 1;
		msg.arg1 = 9;
		// Only the acked size is forwarded; the content offset is only logged.
		msg.arg2 = nAckedSize;
		msg.sendToTarget();
		return true;	
	}

	public boolean OnCloseUpload(long nTransferPos, long nContentLength)
	{
		Logger.logInfo("UPLOAD", "nTransferPos:" + nTransferPos + " nContentLength:" + nContentLength);
		Message msg = UploadController.obtainMessage2();
		msg.what = 1;
		// Position and length are only logged; the message carries just the event code.
		msg.arg1 = 10;
		msg.sendToTarget();
		return true;		
	}

	public boolean OnWTUploadDataAndTime(byte[] pData, long nContentLength, int n10Milliseconds)
	{	
		// This unbraced if guards only the log call. The message below is still sent for
		// zero-length data.
		if(nContentLength != 0)
		Logger.logInfo("UPLOAD", "OnWTUploadDataReady - nContentLength:" + 
				nContentLength + " ,timeLength:" + n10Milliseconds);
		Message msg = UploadController.obtainMessage2();
		msg.what = 1;
		msg.arg1 = 16;
		Bundle bundle = new Bundle();
		// A null buffer becomes an empty array, so data, dataLen and timeLength are always present
		// in the Bundle.
		if(pData == null) {
			pData = new byte[0];
		}
		bundle.putLong("dataLen", nContentLength);
		bundle.putByteArray("data", pData);
		bundle.putInt("timeLength", n10Milliseconds);
		msg.setData(bundle);
		msg.sendToTarget();
		return true;
	}

	/**
	 * @param nResult result code, 0 on success
	 * @param objectId id of the created upload object, passed on only on success
	 * @return always true
	 */
	public boolean OnCreateObject(int nResult, long objectId) {
		Message msg = UploadController.obtainMessage2();
		msg.what = 1;
		msg.arg1 = 5;
		msg.arg2 = nResult;
		// As in OnStartUpload, the Bundle is attached only for result 0, so the receiver must not
		// read objectId on failure.
		if(nResult == 0) {
			Bundle b = new Bundle();
			b.putLong("objectId", objectId);
			msg.setData(b);
		}
		msg.sendToTarget();
		return true;
	}
}
