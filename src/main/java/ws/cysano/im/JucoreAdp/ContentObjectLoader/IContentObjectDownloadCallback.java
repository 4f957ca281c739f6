package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectDownloadCallback {
	public boolean OnCloseDownload(long nTransferPos, long nContentLength);
	public boolean OnDataDownload(long nContentOffset, byte[] pData, long nDownContentLength);
	public boolean OnStartDownload(int nResult, long nAckedContentLength, long nTotalContentLen);
	public boolean OnWTReceiveVoiceReadyToPlay();
	public boolean OnWTReceiveVoiceDataOver(long nContentDataSize);
}
