/*
 * Uploads a local file through the Jucore S3 storage client and returns whatever URL string the
 * client gives back. The three upload methods differ only in their parameters: content type,
 * domain, public flag, URL lifetime and lifecycle. The instance methods synchronize on the shared
 * singleton, so calls on it run one at a time.
 */
package app.storage.s3;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public class S3Uploader {
    public static S3Uploader instance;

    public S3Uploader() {
    }

    /**
     * Synchronized on the class, so two threads cannot each create an instance.
     */
    public synchronized static S3Uploader getInstance() {
        if (instance  == null)
            instance = new S3Uploader();
        return instance;
    }

    public synchronized String uploadHtml(String fullPath, String fileName) {
        S3UploadParams params = new S3UploadParams();

        params.fullPath = fullPath;
        params.fileName = fileName;
        params.enum_storage_object_domain = 1;
        params.enum_storage_acl = 1;
        params.fileType = "text/html";
        params.bCDN = true;

        // urlLife is an absolute Unix time in seconds, 604800 (7 × 24 × 3600) after now. For a
        // current time of 1,000,000 s, it is "1604800".
        long timestamp = System.currentTimeMillis() / 1000 + 604800 ;
        params.urlLife = String.valueOf(timestamp); // 7 days later
        params.enum_storage_object_lifeCycle = 1;
        params.accessFlag = 0;
        // The HTML upload is the only one of the three that is marked public.
        params.bPublic = true;
        params.bHttps = false;

        // The client's result is passed through unchanged.
        String s3Url = Jucore.getInstance().getS3StorageInstance().S3Upload(params);
        return s3Url;
    }

    public synchronized String uploadImage(String fullPath, String fileName) {
        S3UploadParams params = new S3UploadParams();

        params.fullPath = fullPath;
        params.fileName = fileName;
        params.enum_storage_object_domain = 4;
        params.enum_storage_acl = 1;
        params.fileType = "image/png";
        params.bCDN = true;

        long timestamp = System.currentTimeMillis() / 1000 + 604800 ;
        params.urlLife = String.valueOf(timestamp); // 7 days later
        params.enum_storage_object_lifeCycle = 1;
        params.accessFlag = 0;
        params.bPublic = false;
        params.bHttps = false;

        String s3Url = Jucore.getInstance().getS3StorageInstance().S3Upload(params);
        return s3Url;
    }

    public synchronized String uploadFile(String fullPath, String fileName) {
        S3UploadParams params = new S3UploadParams();

        params.fullPath = fullPath;
        params.fileName = fileName;
        params.enum_storage_object_domain = 4;
        params.enum_storage_acl = 1;
        params.fileType = "application/octet-stream";
        params.bCDN = true;

        // 10 × 365 × 24 × 3600 = 315,360,000 seconds, which fits in an int before being added to
        // the long. Leap days are not counted.
        long timestamp = System.currentTimeMillis() / 1000 + 10 * 365 * 24 * 3600 ;
        params.urlLife = String.valueOf(timestamp); // 10 years
        params.enum_storage_object_lifeCycle = 5;
        params.accessFlag = 0;
        params.bPublic = false;
        params.bHttps = false;

        String s3Url = Jucore.getInstance().getS3StorageInstance().S3Upload(params);
        return s3Url;
    }
}
