/*
 * Uploads the local keys.txt to the user's cloud space on its own thread, first creating a space
 * root url and saving it when none is stored. Up to three upload attempts are made. Failure sets
 * the uploadCloud setting to true. Success registers the space url with the client under the MD5
 * of the email and the URL-encoded name, then stores the url again.
 */
package app.sync.tasks;

import android.content.Context;

import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.telvivex.db.SettingTable;
import app.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Uploads the cloud key file and registers the cloud space url.
 */
public class CloudKeyUploadThread extends Thread {
    public Context context;
    public String email;
    /**
     * Replaced by its URL-encoded form while run executes.
     */
    public String name;

    public CloudKeyUploadThread(Context context, String name, String email) {
        super();
        this.context = context;
        this.name = name;
        this.email = email;
    }

    @Override
    public void run() {
        super.run();
        String spaceUrl = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);
        // get emailMD5
        String emailMD5 = Jucore.getInstance().getClientInstance().MD5Digest(email);
        // get name ,encode use utf-8
        try {
            // Form encoding, so a space becomes a plus: "A B" turns into "A+B".
            name = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        boolean uploaded = false;
        if (TextUtil.isEmpty(spaceUrl)) {
            // The new url is stored before uploading, so it stays in settings even if every
            // attempt fails.
            spaceUrl = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(email);
            SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, spaceUrl, context);
        }
        for (int i = 0; i < 3; i++) {
            // completed is the only part of the upload result used.
            uploaded = Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud(StoragePaths.cloudKeyDirPath + "keys.txt", "keys.txt", null, null, null, "text/plain", email, spaceUrl).completed;
            if (uploaded) {
                break;
            }
        }
        if (!uploaded) {
            // The url saved above is kept; only this flag records the failure.
            SettingTable.saveBooleanSetting("uploadCloud", true, context);
        } else {
            // set cloud space url
            Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, emailMD5, name, spaceUrl, 0);
            SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, spaceUrl, context);
        }
    }
}
