package ws.cysano.im.JucoreAdp.S3Storage;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public interface IS3StorageInstance {
	public void CloudCancelDownload();
	public void CloudCancelUpload();
	public String CreateStorageSpaceRootUrl(String virtualSrcPath);
	public boolean DownloadFileFromCloud(String provider, String region, String virtualSrcPath, String key, String saveToLocalPath, String accessKeyID, String accessKeySecret);
	public void S3CancelUpload();
	public boolean S3Download(String bucket, String key, String saveToLocalPath, int timeout, boolean useSSL, boolean forcePathStyle);
	public String S3Upload(S3UploadParams params);
	public S3CloudUploadResult UploadLargeFileToCloud(String provider, String region, String virtualSrcPath, int accessKey, String credentialUserID, String bucket, String canonicalRequestPayload, String canonicalRequestURI, String canonicalRequestQueryParam, String regionServiceAuthorization, Vector<String> fileList);
	public S3CloudUploadResult UploadSmallFileToCloud(String provider, String region, String virtualSrcPath, String meta_object_id, String accessKeyId, String secretSignedKey, String uploadSimpleFileLocalPath, String domain);
}
