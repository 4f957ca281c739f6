/*
 * Holds the service identifiers and secrets the app uses as public static strings, each starting
 * with a default value, and applyRegionKeys overwrites some of them according to which install
 * package the Context belongs to. Reads made before applyRegionKeys runs see the defaults, so
 * callers need it done first. Its branches are tested in the order isExPackage, isExcmnPackage,
 * isVaultPackage, isSentryPackage, and only the first match applies; a package matching none keeps
 * every default.
 */
package app.config2;

import android.content.Context;

import app.util.AppInstallUtil;

/***
 * 各个应用版本使用的服务 key，applyRegionKeys 按安装包替换默认值。
 */
public class CloudKeys {
    /**
     * appId and appChannel are reassigned only in the isVaultPackage branch, and there to their
     * default strings.
     */
    public static String appId = "APP_ID_PLACEHOLDER";
    public static String appChannel = "APP_CHANNEL_PLACEHOLDER";

    public static String appUuid = "APP_UUID_PLACEHOLDER";
    public static String appSecret = "APP_SECRET_PLACEHOLDER";

    public static String appSecretAlt = "APP_SECRET_ALT_PLACEHOLDER";

    public static String appSecretExtra = "APP_SECRET_EXTRA_PLACEHOLDER";

    public static String mapApiKey = "MAP_API_KEY_PLACEHOLDER";
    public static String pushSenderId = "PUSH_SENDER_ID_PLACEHOLDER";


    public static String dbSuffix = "DB_APP_KEY_PLACEHOLDER";

    /**
     * dbName is built once at class load from dbSuffix; a later change to dbSuffix does not update
     * it, which is why every branch that sets dbSuffix recomputes dbName on the next line, e.g. a
     * suffix "X" gives "db-X".
     */
    public static String dbName = "db-" + dbSuffix;
    public static String dbAccessKey = "DB_ACCESS_KEY_PLACEHOLDER";
    public static String projectKey = "PROJECT_KEY_PLACEHOLDER";
    public static String clientSecret = "CLIENT_SECRET_PLACEHOLDER";
    public static String clientSecretAlt = "CLIENT_SECRET_ALT_PLACEHOLDER";
    public static String projectNumber = "PROJECT_NUMBER_PLACEHOLDER";
    public static String authSecret = "AUTH_SECRET_PLACEHOLDER";
    public static String authToken = "AUTH_TOKEN_PLACEHOLDER";

    public static void applyRegionKeys(Context context) {
        // Sets fifteen of the seventeen fields, leaving appId and appChannel alone; several get
        // the same strings as their defaults, so a repeated call still ends in the same state.
        if (AppInstallUtil.isExPackage(context)) {
            appUuid = "EX_APP_UUID_PLACEHOLDER";
            appSecret = "EX_APP_SECRET_PLACEHOLDER";
            appSecretAlt = "APP_SECRET_ALT_PLACEHOLDER";

            appSecretExtra = "APP_SECRET_EXTRA_PLACEHOLDER";

            mapApiKey = "MAP_API_KEY_PLACEHOLDER";
            pushSenderId = "PUSH_SENDER_ID_PLACEHOLDER";

            dbSuffix = "DB_APP_KEY_PLACEHOLDER";
            dbName = "db-" + dbSuffix;
            dbAccessKey = "DB_ACCESS_KEY_PLACEHOLDER";
            projectKey = "PROJECT_KEY_PLACEHOLDER";
            clientSecret = "CLIENT_SECRET_PLACEHOLDER";
            clientSecretAlt = "CLIENT_SECRET_ALT_PLACEHOLDER";
            projectNumber = "PROJECT_NUMBER_PLACEHOLDER";
            authSecret = "AUTH_SECRET_PLACEHOLDER";
            authToken = "AUTH_TOKEN_PLACEHOLDER";
        } else if (AppInstallUtil.isExcmnPackage(context)) {
            appUuid = "EX_APP_UUID_PLACEHOLDER";
            appSecret = "EX_APP_SECRET_PLACEHOLDER";
            appSecretAlt = "APP_SECRET_ALT_PLACEHOLDER";
            appSecretExtra = "EXCMN_APP_SECRET_EXTRA_PLACEHOLDER";

            mapApiKey = "EXCMN_MAP_API_KEY_PLACEHOLDER";
            pushSenderId = "";

            dbSuffix = "EXCMN_DB_APP_KEY_PLACEHOLDER";
            dbName = "db-" + dbSuffix;
            dbAccessKey = "EXCMN_DB_ACCESS_KEY_PLACEHOLDER";
            projectKey = "PROJECT_KEY_PLACEHOLDER";
            clientSecret = "EXCMN_CLIENT_SECRET_PLACEHOLDER";
            clientSecretAlt = "EXCMN_CLIENT_SECRET_ALT_PLACEHOLDER";
            projectNumber = "EXCMN_PROJECT_NUMBER_PLACEHOLDER";
            authSecret = "EXCMN_AUTH_SECRET_PLACEHOLDER";
            authToken = "EXCMN_AUTH_TOKEN_PLACEHOLDER";
        } else if (AppInstallUtil.isVaultPackage(context)) {
            appId = "APP_ID_PLACEHOLDER";
            appChannel = "APP_CHANNEL_PLACEHOLDER";
            appUuid = "APP_UUID_PLACEHOLDER";
            appSecret = "APP_SECRET_PLACEHOLDER";
            appSecretAlt = "VAULT_APP_SECRET_ALT_PLACEHOLDER";
            appSecretExtra = "";

            mapApiKey = "";
            pushSenderId = "";

            dbSuffix = "VAULT_DB_APP_KEY_PLACEHOLDER";
            dbName = "db-" + dbSuffix;
            dbAccessKey = "VAULT_DB_ACCESS_KEY_PLACEHOLDER";
            projectKey = "PROJECT_KEY_PLACEHOLDER";
            clientSecret = "CLIENT_SECRET_PLACEHOLDER";
            clientSecretAlt = "CLIENT_SECRET_ALT_PLACEHOLDER";
            projectNumber = "PROJECT_NUMBER_PLACEHOLDER";
            authSecret = "AUTH_SECRET_PLACEHOLDER";
            authToken = "AUTH_TOKEN_PLACEHOLDER";
        } else if (AppInstallUtil.isSentryPackage(context)) {
            dbSuffix = "SENTRY_DB_APP_KEY_PLACEHOLDER";
            dbName = "db-" + dbSuffix;
            dbAccessKey = "SENTRY_DB_ACCESS_KEY_PLACEHOLDER";
            appSecretAlt = "SENTRY_APP_SECRET_ALT_PLACEHOLDER";
        }

    }

}
