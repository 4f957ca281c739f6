/*
 * Declares the environment queries a platform implementation supplies: folders and temp files,
 * network addresses and type, carrier name and codes, locale, time zone, dates, session ID and app
 * paths; SystemContextForNative forwards each of its calls to one of them.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

public interface ISystemContext {
    boolean createFolder(String path);

    String CreateTempFile();

    boolean DeleteTempFile(String filePath);

    boolean isFileExist(String filePath);

    String getMacAddress();

    String getWifiBssid();

    String getLocalIpAddress();

    long getTimeIntervalFromReference();

    String getCarrierInfo();

    int getCarrierInfoMCC();

    int getCarrierInfoMNC();

    int getNetworkType();

    String GetISOLanguageCode();

    String getISOCode();

    String getTimeZone();

    String GetSessionID();

    String getLocalDateTime();

    String getLocalDate();

    String getAppShortName();

    String getDocumentHomeFolder();

    String getGMTDateTime();

    int getNetworkFlag();

    boolean isVpnFlag();
}
