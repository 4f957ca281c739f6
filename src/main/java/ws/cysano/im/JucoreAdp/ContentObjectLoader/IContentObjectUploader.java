package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectUploader {
	public boolean CloseUpload();
	public boolean CreateUpload(long ObjectID, long SessionID, int TotalLength);
	public boolean CreateWalkieTalkieUpload(long ObjectID, long SessionID, int TotalLength);
	public long GetObjectID();
	public long GetSessionID();
	public boolean PauseTransfer();
	public boolean ResumeTransfer();
	public boolean StartUpload();
	public int UploadData(int nContentOffset, byte[] pData, int nDataLength);
}
