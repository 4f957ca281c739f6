package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DownloadHeadImageResponse {
	public long UserId;
	public String base64_ImgStr;
	public int errCode;
	public String errReason;
}
