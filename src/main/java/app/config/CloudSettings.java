package app.config;

import app.config2.StorageConfig;

/**
 * The cloud account values held in memory while the app runs (read from the settings when the
 * cloud is set up).
 */
public class CloudSettings {
    /** Forgets them when the cloud data is cleared; the next cloud setup reads them anew. */
    public static void reset() {
        StorageConfig.bindedEmail = null;
        StorageConfig.cloudEmail = null;
        StorageConfig.cloudAesKey = null;
        StorageConfig.cloudAesKeyHash = null;
        StorageConfig.secureCookie = null;
        StorageConfig.cloudSecureCookie = null;
        StorageConfig.spaceUrl = null;
        StorageConfig.emptyTextOne = "";
    }
}
