/*
 * Forwards each upload operation to the adapter API from the Jucore singleton, fetched anew per
 * call, and returns the API's result unchanged. Both create methods trace the session ID and total
 * length under "UPLOAD" and register a TimeoutManager item first when the object ID is -1.
 * UploadData traces offset and length before passing the bytes through. No fields are kept, so
 * instances are interchangeable.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;

public class ContentObjectUploader implements IContentObjectUploader {

	@Override
	public boolean CloseUpload() {
		return Jucore.getInstance().getJucoreAdpApi().CloseUpload();
	}

	@Override
	public boolean CreateUpload(long ObjectID, long SessionID, int TotalLength) {
		CMJTracer.i("UPLOAD", "sessionID:" + SessionID + " totalLength:" + TotalLength);

        // The timeout item is added before the create request is issued, and only for an ObjectID
        // of -1; any other ID goes straight to the API.
        if (ObjectID == -1) {
            TimeoutManager.AddTimeoutItem(1000, 6000, 1101L, 1101);
        }

		return Jucore.getInstance().getJucoreAdpApi().CreateUpload(ObjectID, SessionID, TotalLength);
	}

    @Override
    public boolean CreateWalkieTalkieUpload(long ObjectID, long SessionID, int TotalLength) {
        CMJTracer.i("UPLOAD", "sessionID:" + SessionID + " totalLength:" + TotalLength);

        if (ObjectID == -1) {
            TimeoutManager.AddTimeoutItem(1000, 6000, 1101L, 1101);
        }

        return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkieUpload(ObjectID, SessionID, TotalLength);
    }

	@Override
	public long GetObjectID() {
		return Jucore.getInstance().getJucoreAdpApi().GetUploadObjectID();
	}

	@Override
	public long GetSessionID() {
		return Jucore.getInstance().getJucoreAdpApi().GetUploadSessionID();
	}

	@Override
	public boolean PauseTransfer() {
		return Jucore.getInstance().getJucoreAdpApi().PauseUploadTransfer();
	}

	@Override
	public boolean ResumeTransfer() {
		return Jucore.getInstance().getJucoreAdpApi().ResumeUploadTransfer();
	}

	@Override
	public boolean StartUpload() {
		return Jucore.getInstance().getJucoreAdpApi().StartUpload();
	}

	@Override
	public int UploadData(int nContentOffset, byte[] pData, int nDataLength) {
		CMJTracer.i("UPLOAD", "nContentOffset:" + nContentOffset + " nDataLength:" + nDataLength);
		return Jucore.getInstance().getJucoreAdpApi().UploadData(nContentOffset, pData, nDataLength);
	}

}
