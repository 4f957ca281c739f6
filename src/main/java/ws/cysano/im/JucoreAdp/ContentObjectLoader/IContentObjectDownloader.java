package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectDownloader {
	public boolean CloseDownload();
	public boolean CreateDownload(long ObjectID, long SessionID, int TotalLength);
	public boolean CreateWalkieTalkieDownload(long ObjectID, long SessionID, int TotalLength);
	public boolean DownloadData(long nContentOffset, int nBlockSize);
	public long GetObjectID();
	public long GetSessionID();
	public boolean PauseTransfer();
	public boolean ResumeTransfer();
	public boolean StartDownload(int nStartPos);
}
