/*
 * Collects the names and relative paths used for local and cloud storage as public static fields:
 * zip file names, setting keys, a folder tree for pictures, messages, SMS and other media, upload
 * types, and the cloud account values. The paths are built at class load by joining a parent path,
 * a folder name and File.separator, so each ends in a separator and a child path extends its
 * parent. Because these are copied values, reassigning a parent or a key later changes none of the
 * fields already built from it. sdcardRoot, internalRoot and the account fields are not assigned
 * here and start null.
 */
package app.config2;

import java.io.File;

public class StorageConfig {
    /**
     * One of three size labels, with sizeMedium and sizeSmall further down.
     */
    public static String sizeBig = "big";

    /**
     * modeLocal, modeCloud and modeShared are 1, 2 and 3; modeCloudEncrySyncChange continues the
     * series at 4.
     */
    public static int modeLocal = 1;
    public static int modeCloud = 2;
    public static int modeShared = 3;
    public static String miliaoDbZipName = "miliao_db.zip";
    /**
     * Uses a literal slash, which is what File.separator is on Android, so it equals remoteDbDir +
     * dbZipName there.
     */
    public static String otherMiliaoDbZipName = "other/miliao_db.zip";
    public static String btlDbZipName = "btl_2015.zip";
    public static String bclZipName = "bcl.zip";

    /**
     * The stored setting names are exactly these strings, spelling included; renaming one would
     * stop reads from finding values already saved under it.
     */
    public static String cloudSpaceUrlKey = "CloudSpaceUrl";
    public static String cloudEncryptKeyName = "CloudEncyptKey";

    /**
     * Empty, so every path built from it starts with its folder name; on Android pictureDirPath is
     * "picture/" and pmDirPath is "pm/".
     */
    public static String emptyPrefix = "";
    public static String pictureDirPath = "" + "picture" + File.separator;
    public static String pmDirPath = emptyPrefix + "pm" + File.separator;
    public static String videoDirPath = emptyPrefix + "video" + File.separator;
    public static String contactDirPath = emptyPrefix + "contact" + File.separator;
    public static String otherDirPath = emptyPrefix + "other" + File.separator;
    public static String audioDirPath = emptyPrefix + "audio" + File.separator;
    public static String documentDirPath = emptyPrefix + "document" + File.separator;
    public static String messageDirPath = emptyPrefix + "message" + File.separator;
    public static String smsDirPath = emptyPrefix + "sms" + File.separator;
    public static String backupDirPath = emptyPrefix + "backup" + File.separator;

    public static String sdcardRoot;
    public static String internalRoot;
    /**
     * On Android this is "audio/audioMessage/", and audioBoxDirPath is "audio/audioBox/".
     */
    public static String audioMessageDirPath = audioDirPath + "audioMessage" + File.separator;
    public static String audioBoxDirPath = audioDirPath + "audioBox" + File.separator;

    /**
     * A copy of contactDirPath taken at class load, as messageRootDirPath is of messageDirPath.
     */
    public static String contactRootDirPath = contactDirPath;

    /**
     * On Android "message/sent/" and "message/received/"; the SMS pair below repeats this under
     * "sms/".
     */
    public static String messageSentDirPath = messageDirPath + "sent" + File.separator;
    public static String messageReceivedDirPath = messageDirPath + "received" + File.separator;

    public static String smsSentDirPath = smsDirPath + "sent" + File.separator;
    public static String smsReceivedDirPath = smsDirPath + "received" + File.separator;

    /**
     * Both big-file and small-file folders sit directly under the message folder, beside sent and
     * received.
     */
    public static String msgBigFileDirPath = messageDirPath + "msgBigFile" + File.separator;
    public static String msgSmallFileDirPath = messageDirPath + "msgSmallFile" + File.separator;

    public static String messageRootDirPath = messageDirPath;

    /**
     * Each of the ten message media paths adds a picture, video, audio, document or note folder
     * under the sent or received path.
     */
    public static String messageSentPictureDirPath = messageSentDirPath
            + File.separator + "picture" + File.separator;
    public static String messageSentVideoDirPath = messageSentDirPath
            + File.separator + "video" + File.separator;
    public static String messageSentAudioDirPath = messageSentDirPath
            + File.separator + "audio" + File.separator;
    public static String messageSentDocumentDirPath = messageSentDirPath
            + File.separator + "document" + File.separator;
    public static String messageSentNoteDirPath = messageSentDirPath
            + File.separator + "note" + File.separator;
    public static String messageReceivedPictureDirPath = messageReceivedDirPath
            + File.separator + "picture" + File.separator;
    public static String messageReceivedVideoDirPath = messageReceivedDirPath
            + File.separator + "video" + File.separator;
    public static String messageReceivedAudioDirPath = messageReceivedDirPath
            + File.separator + "audio" + File.separator;
    public static String messageReceivedDocumentDirPath = messageReceivedDirPath
            + File.separator + "document" + File.separator;
    public static String messageReceivedNoteDirPath = messageReceivedDirPath
            + File.separator + "note" + File.separator;

    /**
     * Built without emptyPrefix and separate from documentDirPath, so "doc/" and "document/" are
     * two folders.
     */
    public static String docDirPath = "doc" + File.separator;
    public static String sizeMedium = "medium";
    public static String sizeSmall = "small";
    public static int zeroValue = 0;
    public static int oneValue = 1;
    public static String videoType = "video";
    /**
     * Same text as sizeSmall, but a separate field, so reassigning one leaves the other unchanged.
     */
    public static String smallSize = "small";
    /**
     * platformKey names the field, and platformAndroid or platformIos is the value stored under
     * it.
     */
    public static String platformKey = "platform";
    public static String platformAndroid = "android";
    public static String platformIos = "ios";

    public static String space = " ";

    /**
     * Three separate empty strings.
     */
    public static String emptyTextOne = "";
    public static String emptyTextTwo = "";
    public static String emptyTextThree = "";

    /** Setting keys: one stored value under each key, whichever name reads it. */
    public static String CLOUD_SPACE_URL = cloudSpaceUrlKey;
    /**
     * Copied at class load, so these follow cloudSpaceUrlKey and cloudEncryptKeyName only as they
     * were then.
     */
    public static String spaceUrlPrefKey = cloudSpaceUrlKey;
    public static String aesKeyPrefKey = cloudEncryptKeyName;
    public static String BACKUP_KEY = cloudEncryptKeyName;

    /** The cloud account, filled from the settings when the cloud is set up; null until then. */
    public static String bindedEmail;
    public static String cloudEmail;
    public static String userEmail;
    public static String cloudAccessKey;
    public static String cloudAesKey;
    public static String cloudAesKeyHash;
    public static String internalKeyNameString;
    public static String secureCookie;
    public static String cloudSecureCookie;
    public static String spaceUrl;

    /** The zipped account database: "other/miliao_db.zip" in the cloud. */
    public static String dbZipName = miliaoDbZipName;
    public static String zipName = miliaoDbZipName;
    public static String dbEntryKey = miliaoDbZipName;
    /**
     * "other/" on Android, so remoteDbDir + dbZipName gives the cloud path the comment above
     * names.
     */
    public static String remoteDbDir = otherDirPath;
    public static String remoteAvatarDir = emptyPrefix + "avatar" + File.separator;

    /** Cloud file types in the upload meta. */
    public static String avatarType = "avatar";
    /**
     * These type strings match the folder names of audioBoxDirPath and audioMessageDirPath.
     */
    public static String typeAudioBox = "audioBox";
    public static String typeVoicemail = "audioMessage";

    /** Cloud actions of the exception broadcast ("cloud_action"), beside modeLocal, modeCloud, modeShared. */
    public static int modeCloudEncrySyncChange = 4;
    /**
     * Copies modeShared at class load, so it is 3 and does not follow later changes to modeShared.
     */
    public static int exceptionAction = modeShared;
}
