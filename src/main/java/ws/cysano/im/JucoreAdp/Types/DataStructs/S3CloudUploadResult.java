package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class S3CloudUploadResult {
	public boolean completed;
	public String contentType;
	public String eTag;
	public String uploadId;
	public String version;
}
