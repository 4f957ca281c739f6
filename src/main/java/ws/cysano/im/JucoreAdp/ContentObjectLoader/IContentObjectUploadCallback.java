package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectUploadCallback {
	public boolean OnUploadReady();
	public boolean OnStartUpload(int nResult, long nAckedContentLength);
	public boolean OnUploadConfirm(long nContentOffset, int nAckedSize);
	public boolean OnCloseUpload(long nTransferPos, long nContentLength);
	public boolean OnWTUploadDataAndTime(byte[] pData, long nContentLength, int n10Milliseconds);
	public boolean OnCreateObject(int nResult, long objectId);
}
