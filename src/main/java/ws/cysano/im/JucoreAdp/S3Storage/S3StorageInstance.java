/*
 * Exposes cloud and S3 storage operations by forwarding each call to the adapter API returned by
 * Jucore.getInstance().getJucoreAdpApi(). That API is looked up again on every call, so the class
 * keeps no state of its own. Most methods pass their arguments through unchanged and return the
 * adapter's result as is. S3Upload spreads an S3UploadParams object into positional arguments. The
 * two cloud upload methods turn the adapter's JSON text reply into an S3CloudUploadResult.
 */
package ws.cysano.im.JucoreAdp.S3Storage;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public class S3StorageInstance implements IS3StorageInstance{

	@Override
	public void CloudCancelDownload() {
		Jucore.getInstance().getJucoreAdpApi().CloudCancelDownload();
	}

	@Override
	public void CloudCancelUpload() {
		Jucore.getInstance().getJucoreAdpApi().CloudCancelUpload();
	}

	@Override
	public String CreateStorageSpaceRootUrl(String virtualSrcPath) {
		return Jucore.getInstance().getJucoreAdpApi().CreateStorageSpaceRootUrl(virtualSrcPath);
	}

	@Override
	public boolean DownloadFileFromCloud(
			String provider, 
			String region, 
			String virtualSrcPath,
			String key, 
			String saveToLocalPath, 
			String accessKeyID,
			String accessKeySecret) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadFileFromCloud(
										provider, 
										region, 
										virtualSrcPath, 
										key, 
										saveToLocalPath, 
										accessKeyID,
										accessKeySecret);
	}

	@Override
	public void S3CancelUpload() {
		Jucore.getInstance().getJucoreAdpApi().S3CancelUpload();
	}

	@Override
	public boolean S3Download(
			String bucket, 
			String key,
			String saveToLocalPath, 
			int timeout, 
			boolean useSSL, 
			boolean forcePathStyle) {
		return Jucore.getInstance().getJucoreAdpApi().S3Download(
												bucket, 
												key,
												saveToLocalPath, 
												timeout, 
												useSSL, 
												forcePathStyle);
	}

	/**
	 * Passes the eleven S3UploadParams fields positionally in this exact order, so reordering them
	 * here or in the adapter signature swaps same-typed values such as the boolean flags bCDN,
	 * bPublic and bHttps without a compile error. A null params throws NullPointerException before
	 * any upload starts.
	 */
	@Override
	public String S3Upload(S3UploadParams params) {
		return Jucore.getInstance().getJucoreAdpApi().S3Upload(
				params.fullPath,
				params.fileName,
				params.enum_storage_object_domain, 
				params.enum_storage_acl, 
				params.fileType, 
				params.bCDN,
				params.urlLife,
				params.enum_storage_object_lifeCycle, 
				params.accessFlag,
				params.bPublic,
				params.bHttps);
	}

	@Override
	public S3CloudUploadResult UploadLargeFileToCloud(
			String provider, 
			String region,
			String virtualSrcPath,
			int accessKey, 
			String credentialUserID, 
			String bucket,
			String canonicalRequestPayload,
			String canonicalRequestURI, 
			String canonicalRequestQueryParam,
			String regionServiceAuthorization,
			Vector<String> fileList){
		// The result is created before the call, so an object is returned even when the reply
		// cannot be parsed.
		S3CloudUploadResult result = new S3CloudUploadResult();
		String  json_result= Jucore.getInstance().getJucoreAdpApi().UploadLargeFileToCloud(
				provider, 
				region,
				virtualSrcPath,
				accessKey, 
				credentialUserID, 
				bucket,
				canonicalRequestPayload,
				canonicalRequestURI, 
				canonicalRequestQueryParam,
				regionServiceAuthorization,
				fileList);
		// Fields are filled in the order shown, and getBoolean or getString throws JSONException
		// on a missing key or an unconvertible value. The catch only prints the trace, so a reply
		// lacking "eTag" yields an object whose completed, uploadId and version are set while eTag
		// and contentType keep their defaults. Text that is not JSON leaves every field at its
		// default.
		try {
			JSONObject jUploadResult = new JSONObject(json_result);
			result.completed = jUploadResult.getBoolean("completed");
			result.uploadId = jUploadResult.getString("uploadId");
			result.version = jUploadResult.getString("version");
			result.eTag = jUploadResult.getString("eTag");
			result.contentType = jUploadResult.getString("contentType");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    return result;
	}

	@Override
	public S3CloudUploadResult UploadSmallFileToCloud(
			String provider, 
			String region,
			String virtualSrcPath,
			String meta_object_id, 
			String accessKeyId, 
			String secretSignedKey,
			String uploadSimpleFileLocalPath, 
			String domain) {
		// Handles the reply the same way as UploadLargeFileToCloud: five keys are read in order,
		// and on any JSONException the trace is printed and the partly filled result is still
		// returned.
		S3CloudUploadResult result = new S3CloudUploadResult();
		String  json_result= Jucore.getInstance().getJucoreAdpApi().UploadSmallFileToCloud(
				provider, 
				region,
				virtualSrcPath,
				meta_object_id, 
				accessKeyId, 
				secretSignedKey,
				uploadSimpleFileLocalPath, 
				domain);
		try {
			JSONObject jUploadResult = new JSONObject(json_result);
			result.completed = jUploadResult.getBoolean("completed");
			result.uploadId = jUploadResult.getString("uploadId");
			result.version = jUploadResult.getString("version");
			result.eTag = jUploadResult.getString("eTag");
			result.contentType = jUploadResult.getString("contentType");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    return result;
	}
}
