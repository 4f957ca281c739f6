/*
 * Passes each download operation straight to the adapter API that the Jucore singleton returns,
 * looking it up again on every call and returning its result unchanged. Create, data and start
 * calls first trace their numeric arguments under the "DOWNLOAD" tag, while close, pause, resume
 * and the two ID getters are not traced. With no fields of its own, any instance behaves the same
 * as any other.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;

public class ContentObjectDownloader implements IContentObjectDownloader {

	@Override
	public boolean CloseDownload() {
		return Jucore.getInstance().getJucoreAdpApi().CloseDownload();
	}

	@Override
	public boolean CreateDownload(long ObjectID, long SessionID, int TotalLength) {
		// Only the object ID and total length are traced; SessionID goes to the API without being
		// logged.
		CMJTracer.i("DOWNLOAD", "objid:" + ObjectID + " totalLength:" + TotalLength);
		return Jucore.getInstance().getJucoreAdpApi().CreateDownload(ObjectID, SessionID, TotalLength);
	}

	@Override
	public boolean CreateWalkieTalkieDownload(long ObjectID, long SessionID, int TotalLength) {
		CMJTracer.i("DOWNLOAD", "objid:" + ObjectID + " totalLength:" + TotalLength);
		return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkieDownload(ObjectID, SessionID, TotalLength);
	}

	@Override
	public boolean DownloadData(long nContentOffset, int nBlockSize) {
		CMJTracer.i("DOWNLOAD", "nContentOffset:" + nContentOffset + " nBlockSize:" + nBlockSize);
		return Jucore.getInstance().getJucoreAdpApi().DownloadData(nContentOffset, nBlockSize);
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
		return Jucore.getInstance().getJucoreAdpApi().PauseDownloadTransfer();
	}

	@Override
	public boolean ResumeTransfer() {
		return Jucore.getInstance().getJucoreAdpApi().ResumeDownloadTransfer();
	}

	@Override
	public boolean StartDownload(int nStartPos) {
		CMJTracer.i("DOWNLOAD", "nStartPos:" + nStartPos);
		return Jucore.getInstance().getJucoreAdpApi().StartDownload(nStartPos);
	}

}
